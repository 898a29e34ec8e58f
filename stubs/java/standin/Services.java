/**
 * Part of the stand-in for the Liferay portal: the portal-kernel services (companies, groups, organizations,
 * users, roles and permissions, pages and page sets, page and layout templates, portlet preferences), in memory,
 * each with only the members that the project (or a portal class that it uses) calls, and the registration of
 * every stand-in service. A user's sites and organizations are the links "groupIds" and "organizationIds" that
 * the data file gives it.
 */
package standin;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Account;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Image;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.LayoutTemplate;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.portal.kernel.service.AccountLocalService;
import com.liferay.portal.kernel.service.AccountLocalServiceWrapper;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceWrapper;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.CompanyLocalServiceWrapper;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceWrapper;
import com.liferay.portal.kernel.service.ImageLocalService;
import com.liferay.portal.kernel.service.ImageLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalService;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutSetLocalService;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceWrapper;
import com.liferay.portal.kernel.service.LayoutTemplateLocalService;
import com.liferay.portal.kernel.service.LayoutTemplateLocalServiceWrapper;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.OrganizationLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceWrapper;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceWrapper;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceWrapper;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceWrapper;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceWrapper;
import com.liferay.portal.kernel.service.VirtualHostLocalService;
import com.liferay.portal.kernel.service.VirtualHostLocalServiceWrapper;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.model.impl.ClassNameImpl;
import com.liferay.portal.model.impl.LayoutImpl;
import com.liferay.portal.model.impl.LayoutTemplateImpl;
import com.liferay.portal.model.impl.PortletAppImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.mock.web.portlet.MockPortletPreferences;

/**
 * Provides in-memory versions of the portal's local services, each overriding only the calls it
 * needs and reading and writing models through Store, so lookups hand back copies. register puts
 * each service into Boot's bean map under its interface name, then registers Assets, Modules and
 * Utilities. Lookups that must find a model go through found and require, which build the entity's
 * NoSuch...Exception by reflection and fall back to a plain PortalException. A user's sites and
 * organizations are read from Store links rather than from tables.
 */
public class Services {

	public static void register() {
		bean(AccountLocalService.class, new Accounts());
		bean(ClassNameLocalService.class, new ClassNames());
		bean(CompanyLocalService.class, new Companies());
		bean(GroupLocalService.class, new Groups());
		bean(ImageLocalService.class, new Images());
		bean(LayoutLocalService.class, new Layouts());
		bean(LayoutPrototypeLocalService.class, new LayoutPrototypes());
		bean(LayoutSetLocalService.class, new LayoutSets());
		bean(LayoutTemplateLocalService.class, new LayoutTemplates());
		bean(OrganizationLocalService.class, new Organizations());
		bean(PortletLocalService.class, new Portlets());
		bean(PortletPreferencesLocalService.class, new Preferences());
		bean(ResourcePermissionLocalService.class, new ResourcePermissions());
		bean(RoleLocalService.class, new Roles());
		bean(UserLocalService.class, new Users());
		bean(VirtualHostLocalService.class, new VirtualHosts());

		Assets.register();
		Modules.register();
		Utilities.register();
	}

	public static <T> void bean(Class<T> type, T service) {
		Boot.Beans.beans.put(type.getName(), service);
	}

	/**
	 * The model, or the portal's NoSuch...Exception for its entity when there is none.
	 */
	public static <T> T found(T model, Class<T> type, String key) throws PortalException {
		if (model != null) {
			return model;
		}

		String message = "No " + type.getSimpleName() + " exists with " + key;

		try {
			throw (PortalException)Class.forName(
				"com.liferay.portal.kernel.exception.NoSuch" + type.getSimpleName() + "Exception").getConstructor(
					String.class).newInstance(message);
		}
		catch (ReflectiveOperationException roe) {
			throw new PortalException(message);
		}
	}

	/**
	 * The model with that primary key, or the portal's NoSuch...Exception for its entity.
	 */
	public static <T> T require(Class<T> type, Serializable primaryKey) throws PortalException {
		return found(Store.get(type, primaryKey), type, "the primary key " + primaryKey);
	}

	public static class Accounts extends AccountLocalServiceWrapper {

		public Accounts() {
			super(null);
		}

		@Override
		public Account getAccount(long companyId, long accountId) throws PortalException {
			return require(Account.class, accountId);
		}

	}

	public static class ClassNames extends ClassNameLocalServiceWrapper {

		public ClassNames() {
			super(null);
		}

		@Override
		public ClassName fetchClassName(String value) {
			ClassName className = Store.first(ClassName.class, "value", value);

			if (className == null) {
				className = new ClassNameImpl();

				className.setValue(value);

				className = Store.add(className);
			}

			return className;
		}

		@Override
		public long getClassNameId(Class<?> clazz) {
			return getClassNameId(clazz.getName());
		}

		@Override
		public long getClassNameId(String value) {
			return fetchClassName(value).getClassNameId();
		}

	}

	public static class Companies extends CompanyLocalServiceWrapper {

		public Companies() {
			super(null);
		}

		@Override
		public Company getCompany(long companyId) throws PortalException {
			return require(Company.class, companyId);
		}

	}

	public static class Groups extends GroupLocalServiceWrapper {

		public Groups() {
			super(null);
		}

		@Override
		public Group fetchCompanyGroup(long companyId) {
			return Store.first(
				Group.class, "companyId", companyId, "classNameId", PortalUtil.getClassNameId(Company.class));
		}

		@Override
		public Group fetchGroup(long groupId) {
			return Store.get(Group.class, groupId);
		}

		/**
		 * This gives null when the company has no group, where the portal's getCompanyGroup throws
		 * NoSuchGroupException.
		 */
		@Override
		public Group getCompanyGroup(long companyId) {
			return fetchCompanyGroup(companyId);
		}

		/**
		 * The start and end arguments are ignored and every group of the company comes back, where
		 * the portal returns only that range.
		 */
		@Override
		public List<Group> getCompanyGroups(long companyId, int start, int end) {
			return Store.find(Group.class, "companyId", companyId);
		}

		@Override
		public Group getGroup(long groupId) throws PortalException {
			return require(Group.class, groupId);
		}

		@Override
		public Group getOrganizationGroup(long companyId, long organizationId) throws PortalException {
			Group group = Store.first(
				Group.class, "companyId", companyId, "classNameId", PortalUtil.getClassNameId(Organization.class),
				"classPK", organizationId);

			return found(group, Group.class, "the organization " + organizationId);
		}

		@Override
		public List<Group> getOrganizationsGroups(List<Organization> organizations) {
			List<Group> groups = new ArrayList<>();

			for (Organization organization : organizations) {
				groups.add(organization.getGroup());
			}

			return groups;
		}

	}

	public static class Images extends ImageLocalServiceWrapper {

		public Images() {
			super(null);
		}

		@Override
		public Image fetchImage(long imageId) {
			return Store.get(Image.class, imageId);
		}

	}

	public static class Layouts extends LayoutLocalServiceWrapper {

		public Layouts() {
			super(null);
		}

		/**
		 * A new page at the end of its parent's children, with the next layout id of its page set.
		 */
		@Override
		public Layout addLayout(
				long userId, long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> nameMap,
				Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap,
				Map<Locale, String> robotsMap, String type, String typeSettings, boolean hidden,
				Map<Locale, String> friendlyURLMap, ServiceContext serviceContext)
			throws PortalException {

			Layout layout = new LayoutImpl();

			long layoutId = 0;

			for (Layout sibling : getLayouts(groupId, privateLayout)) {
				layoutId = Math.max(layoutId, sibling.getLayoutId());
			}

			layout.setUuid(PortalUUIDUtil.generate());
			layout.setGroupId(groupId);
			layout.setCompanyId(require(Group.class, groupId).getCompanyId());
			layout.setUserId(userId);
			layout.setPrivateLayout(privateLayout);
			layout.setLayoutId(layoutId + 1);
			layout.setParentLayoutId(parentLayoutId);
			layout.setNameMap(nameMap);
			layout.setTitleMap(titleMap);
			layout.setDescriptionMap(descriptionMap);
			layout.setKeywordsMap(keywordsMap);
			layout.setRobotsMap(robotsMap);
			layout.setType(type);
			layout.setTypeSettings(typeSettings);
			layout.setHidden(hidden);
			layout.setFriendlyURL(friendlyURLMap.get(LocaleUtil.getSiteDefault()));
			layout.setPriority(getLayouts(groupId, privateLayout, parentLayoutId).size());

			return Store.add(layout);
		}

		@Override
		public void deleteLayouts(long groupId, boolean privateLayout, ServiceContext serviceContext) {
			for (Layout layout : getLayouts(groupId, privateLayout)) {
				Store.delete(Layout.class, layout.getPlid());
			}
		}

		@Override
		public Layout fetchLayout(long plid) {
			return Store.get(Layout.class, plid);
		}

		@Override
		public Layout fetchLayout(long groupId, boolean privateLayout, long layoutId) {
			return Store.first(
				Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
		}

		@Override
		public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
			return Store.first(
				Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL);
		}

		/**
		 * The first top page of the public pages, else of the private ones.
		 */
		@Override
		public long getDefaultPlid(long groupId) {
			for (boolean privateLayout : new boolean[] {false, true}) {
				List<Layout> layouts = getLayouts(groupId, privateLayout, 0);

				layouts.sort((layout1, layout2) -> layout1.getPriority() - layout2.getPriority());

				if (!layouts.isEmpty()) {
					return layouts.get(0).getPlid();
				}
			}

			return 0;
		}

		@Override
		public Layout getLayout(long plid) throws PortalException {
			return require(Layout.class, plid);
		}

		@Override
		public Layout getLayout(long groupId, boolean privateLayout, long layoutId) throws PortalException {
			return found(fetchLayout(groupId, privateLayout, layoutId), Layout.class, "the layout id " + layoutId);
		}

		@Override
		public int getLayoutsCount(Group group, boolean privateLayout) {
			return getLayouts(group.getGroupId(), privateLayout).size();
		}

		@Override
		public List<Layout> getLayouts(long groupId, boolean privateLayout) {
			return Store.find(Layout.class, "groupId", groupId, "privateLayout", privateLayout);
		}

		@Override
		public List<Layout> getLayouts(long groupId, boolean privateLayout, long parentLayoutId) {
			return Store.find(
				Layout.class, "groupId", groupId, "privateLayout", privateLayout, "parentLayoutId", parentLayoutId);
		}

		@Override
		public Layout updateLayout(Layout layout) {
			return Store.update(layout);
		}

	}

	public static class LayoutPrototypes extends LayoutPrototypeLocalServiceWrapper {

		public LayoutPrototypes() {
			super(null);
		}

		@Override
		public LayoutPrototype fetchLayoutPrototypeByUuidAndCompanyId(String uuid, long companyId) {
			return Store.first(LayoutPrototype.class, "uuid", uuid, "companyId", companyId);
		}

	}

	public static class LayoutSets extends LayoutSetLocalServiceWrapper {

		public LayoutSets() {
			super(null);
		}

		@Override
		public LayoutSet fetchLayoutSet(long groupId, boolean privateLayout) {
			return Store.first(LayoutSet.class, "groupId", groupId, "privateLayout", privateLayout);
		}

		@Override
		public LayoutSet getLayoutSet(long groupId, boolean privateLayout) throws PortalException {
			return found(fetchLayoutSet(groupId, privateLayout), LayoutSet.class, "the group " + groupId);
		}

		@Override
		public LayoutSet updateLayoutSet(LayoutSet layoutSet) {
			return Store.update(layoutSet);
		}

	}

	/**
	 * The layout templates of the themes that the data file describes: {"themes": {themeId: {id: name}}}.
	 */
	public static class LayoutTemplates extends LayoutTemplateLocalServiceWrapper {

		public static final Map<String, Map<String, String>> themes = new HashMap<>();

		public LayoutTemplates() {
			super(null);
		}

		@Override
		public List<LayoutTemplate> getLayoutTemplates(String themeId) {
			List<LayoutTemplate> layoutTemplates = new ArrayList<>();

			for (Map.Entry<String, String> entry : themes.getOrDefault(themeId, Collections.emptyMap()).entrySet()) {
				LayoutTemplate layoutTemplate = new LayoutTemplateImpl(entry.getKey(), entry.getValue());

				layoutTemplate.setThemeId(themeId);

				layoutTemplates.add(layoutTemplate);
			}

			return layoutTemplates;
		}

	}

	public static class Organizations extends OrganizationLocalServiceWrapper {

		public Organizations() {
			super(null);
		}

		@Override
		public Organization getOrganization(long organizationId) throws PortalException {
			return require(Organization.class, organizationId);
		}

		/**
		 * The start and end arguments are ignored and the organizations of every company come
		 * back, where the portal returns only that range.
		 */
		@Override
		public List<Organization> getOrganizations(int start, int end) {
			return Store.find(Organization.class);
		}

		@Override
		public List<Organization> getOrganizations(long companyId, long parentOrganizationId) {
			return Store.find(
				Organization.class, "companyId", companyId, "parentOrganizationId", parentOrganizationId);
		}

	}

	public static class Portlets extends PortletLocalServiceWrapper {

		public Portlets() {
			super(null);
		}

		@Override
		public PortletApp getPortletApp(String servletContextName) {
			// A new portlet app is built on each call, where the portal returns the one it keeps
			// for that servlet context.
			return new PortletAppImpl(servletContextName);
		}

	}

	/**
	 * Portlet preferences: each row keeps the portlet-preferences XML, read and written as the portal does.
	 */
	public static class Preferences extends PortletPreferencesLocalServiceWrapper {

		public Preferences() {
			super(null);
		}

		@Override
		public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
			return Utilities.Query.list(dynamicQuery);
		}

		@Override
		public javax.portlet.PortletPreferences getPreferences(
			long companyId, long ownerId, int ownerType, long plid, String portletId) {

			MockPortletPreferences preferences = new MockPortletPreferences();

			try {
				// With no stored row the lookup fails and an IllegalStateException is thrown,
				// whereas the portal adds a preferences row when none exists.
				Document document = SAXReaderUtil.read(_fetch(ownerId, ownerType, plid, portletId).getPreferences());

				for (Element element : document.getRootElement().elements("preference")) {
					List<String> values = new ArrayList<>();

					for (Element value : element.elements("value")) {
						values.add(value.getText());
					}

					preferences.setValues(element.elementText("name"), values.toArray(new String[0]));
				}
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}

			return preferences;
		}

		@Override
		public PortletPreferences updatePreferences(
			long ownerId, int ownerType, long plid, String portletId, javax.portlet.PortletPreferences preferences) {

			Document document = SAXReaderUtil.createDocument();

			Element root = document.addElement("portlet-preferences");

			for (Map.Entry<String, String[]> entry : preferences.getMap().entrySet()) {
				Element element = root.addElement("preference");

				element.addElement("name").setText(entry.getKey());

				for (String value : entry.getValue()) {
					element.addElement("value").setText(value);
				}
			}

			PortletPreferences portletPreferences = _fetch(ownerId, ownerType, plid, portletId);

			portletPreferences.setPreferences(root.asXML());

			return Store.update(portletPreferences);
		}

		private PortletPreferences _fetch(long ownerId, int ownerType, long plid, String portletId) {
			return Store.first(
				PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId",
				portletId);
		}

	}

	/**
	 * Resource permissions: the actions that each role has on each resource.
	 */
	public static class ResourcePermissions extends ResourcePermissionLocalServiceWrapper {

		public static void clear() {
			_permissions.clear();
		}

		public ResourcePermissions() {
			super(null);
		}

		@Override
		public boolean hasResourcePermission(
			long companyId, String name, int scope, String primKey, long roleId, String actionId) {

			return _actions(companyId, name, scope, primKey, roleId).contains(actionId);
		}

		@Override
		public void removeResourcePermission(
			long companyId, String name, int scope, String primKey, long roleId, String actionId) {

			_actions(companyId, name, scope, primKey, roleId).remove(actionId);

			Store.log("permission removed: " + _key(companyId, name, scope, primKey, roleId) + " " + actionId);
		}

		@Override
		public void setResourcePermissions(
			long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {

			Set<String> actions = _actions(companyId, name, scope, primKey, roleId);

			actions.clear();
			actions.addAll(Arrays.asList(actionIds));

			Store.log(
				"permission set: " + _key(companyId, name, scope, primKey, roleId) + " " +
					StringUtil.merge(actionIds));
		}

		private Set<String> _actions(long companyId, String name, int scope, String primKey, long roleId) {
			return _permissions.computeIfAbsent(
				_key(companyId, name, scope, primKey, roleId), key -> new LinkedHashSet<>());
		}

		/**
		 * Neither companyId nor scope is part of the key, so permissions set under one company or
		 * scope are seen under all of them, unlike the portal, which keeps them apart.
		 */
		private String _key(long companyId, String name, int scope, String primKey, long roleId) {
			return name.substring(name.lastIndexOf('.') + 1) + " " + primKey + " role " + roleId;
		}

		private static final Map<String, Set<String>> _permissions = new HashMap<>();

	}

	public static class Roles extends RoleLocalServiceWrapper {

		public Roles() {
			super(null);
		}

		@Override
		public Role fetchRole(long roleId) {
			return Store.get(Role.class, roleId);
		}

		@Override
		public Role fetchRole(long companyId, String name) {
			return Store.first(Role.class, "companyId", companyId, "name", name);
		}

		@Override
		public Role getRole(long companyId, String name) throws PortalException {
			return found(fetchRole(companyId, name), Role.class, "the name " + name);
		}

	}

	public static class VirtualHosts extends VirtualHostLocalServiceWrapper {

		public VirtualHosts() {
			super(null);
		}

		@Override
		public VirtualHost fetchVirtualHost(long companyId, long layoutSetId) {
			return Store.first(VirtualHost.class, "companyId", companyId, "layoutSetId", layoutSetId);
		}

	}

	public static class Users extends UserLocalServiceWrapper {

		public Users() {
			super(null);
		}

		@Override
		public User fetchUserByEmailAddress(long companyId, String emailAddress) {
			return Store.first(User.class, "companyId", companyId, "emailAddress", emailAddress);
		}

		@Override
		public List<User> getGroupUsers(long groupId) {
			return _linked("groupIds", groupId);
		}

		@Override
		public List<User> getOrganizationUsers(long organizationId) {
			return _linked("organizationIds", organizationId);
		}

		@Override
		public User getUser(long userId) throws PortalException {
			return require(User.class, userId);
		}

		@Override
		public User getUserByEmailAddress(long companyId, String emailAddress) throws PortalException {
			return found(
				fetchUserByEmailAddress(companyId, emailAddress), User.class, "the email address " + emailAddress);
		}

		/**
		 * The start and end arguments are ignored and every user comes back, where the portal
		 * returns only that range.
		 */
		@Override
		public List<User> getUsers(int start, int end) {
			return Store.find(User.class);
		}

		private List<User> _linked(String link, long id) {
			List<User> users = new ArrayList<>();

			for (User user : Store.find(User.class)) {
				for (Object linkedId : Store.links(User.class, user.getUserId(), link)) {
					if (((Number)linkedId).longValue() == id) {
						users.add(user);
					}
				}
			}

			return users;
		}

	}

}
