/*
 * Static helpers that portlet action and resource handlers call to manage pages (layouts) in bulk
 * for the current scope site. They create one page in the site of each child organization, detach
 * site and page template links, copy navigation menu items from a site template, grant VIEW
 * permissions, delete, hide or restyle pages, remove a portlet from a page, export a CSV, and
 * answer small JSON or text lookups. Each public method reads the ThemeDisplay request attribute
 * and request parameters, then works directly through Liferay local services. The methods share no
 * state except the logger. exportLayouts builds its bytes with exportCSV, and getNextLayoutId keys
 * its counter by getCounterName. No call order between the methods is required.
 */
package as.asac.asacutils.utils;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.LayoutTemplate;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ImageLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutTemplateLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.util.comparator.LayoutComparator;
import com.liferay.portal.service.impl.LayoutLocalServiceHelper;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceUtil;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;
import com.liferay.sites.kernel.util.SitesUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every member is static and nothing is kept between calls, so handlers call the methods directly
 * without creating an instance.
 */
@SuppressWarnings("deprecation")
public class LayoutUtils {
	/**
	 * The single logger for all methods; most of them log their request parameters at info or
	 * debug level before acting.
	 */
	private static Log log = LogFactoryUtil.getLog(LayoutUtils.class);
	
	
	
	/**
	 * Inserta paginas en las sociedades de la organizacion
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 */
	public static void addPageToSites(
			ActionRequest actionRequest, ActionResponse actionResponse) 
					throws PortalException {
		// The portal stores ThemeDisplay as a request attribute; it supplies the scope site, that
		// site's organization and company, the acting user and the locale.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		long groupId = themeDisplay.getScopeGroupId();
		long organizationId = themeDisplay.getScopeGroup().getOrganizationId();
		long companyId = themeDisplay.getScopeGroup().getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		// A parent layout id of 0 puts every new page at the root of each organization site's page
		// tree.
		int parentLayoutId = 0;
		String userName = themeDisplay.getUser().getScreenName();
		
		// layoutCreateType is passed to addLayout as the layout type; layoutTemplate and
		// layoutPrototypeUuid decide whether anything is created at all.
		String layoutCreateType = ParamUtil.getString(actionRequest, "layoutCreateType");
		String name_input = ParamUtil.getString(actionRequest, "name");
		String description_input = ParamUtil.getString(actionRequest, "description");
		String layoutTemplate = ParamUtil.getString(actionRequest, "layoutTemplate");
		String layoutPrototypeUuid = ParamUtil.getString(actionRequest, "layoutPrototypeUuid");
		boolean hiddenLayout = ParamUtil.getBoolean(actionRequest, "hiddenLayout", false);
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout", false);
		boolean linkEnabled = ParamUtil.getBoolean(actionRequest, "linkEnabled", false);
		String[] siteNavigationMenusNames = ParamUtil.getStringValues(actionRequest, "siteNavigationMenusNames");
		
		// The friendly URL comes from the normalized name, so a name such as "Contact Us" gives
		// something like "/contact-us". The same URL is later used to detect an existing page in
		// each site.
		String friendlyURL_input = "/"+FriendlyURLNormalizerUtil.normalize(name_input);
		
		// Only the site default locale gets a name, description and friendly URL; the title,
		// keywords and robots maps stay empty.
		Map<Locale,String> nameMap = new HashMap<Locale,String>();
		nameMap.put(LocaleUtil.getSiteDefault(), name_input);
		Map<Locale,String> titleMap = new HashMap<Locale,String>();
		Map<Locale,String> descriptionMap = new HashMap<Locale,String>();
		descriptionMap.put(LocaleUtil.getSiteDefault(), description_input);
		Map<Locale,String> keywordsMap = new HashMap<Locale,String>();
		Map<Locale,String> robotsMap = new HashMap<Locale,String>();
		Map<Locale,String> friendlyURLMap = new HashMap<Locale,String>();
		friendlyURLMap.put(LocaleUtil.getSiteDefault(), friendlyURL_input);
		
		// One ServiceContext is built from the request and reused for every organization's
		// addLayout and menu item call.
		ServiceContext serviceContext = ServiceContextFactory.getInstance(Layout.class.getName(), actionRequest);
	
		LayoutLocalServiceHelper _layoutLocalServiceHelper = new LayoutLocalServiceHelper();
		
		// These are the organizations whose parent is the scope site's organization; one page is
		// attempted per organization site.
		List<Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(companyId,organizationId);
		// fetch returns null when the uuid is empty or matches no prototype in the company; that
		// null feeds the check below.
		LayoutPrototype layoutPrototype = LayoutPrototypeLocalServiceUtil.fetchLayoutPrototypeByUuidAndCompanyId(layoutPrototypeUuid, companyId);
		Date now = new Date();
		// This object is created once and reused across iterations; each iteration puts the same
		// three keys with the same values, so every addLayout receives identical type settings.
		UnicodeProperties typeSettingsProperties = new UnicodeProperties();
		
		log.info("name: "+name_input);
		log.info("hiddenLayout: "+hiddenLayout);
		log.info("privateLayout: "+privateLayout);
		log.info("linkEnabled: "+linkEnabled);
		log.info("layoutTemplate: "+layoutTemplate);
		log.info("layoutPrototypeUuid: "+layoutPrototypeUuid);
		if(Validator.isNotNull(layoutPrototype)) {
			log.info("layoutPrototype: "+layoutPrototype.getName(themeDisplay.getLocale()));	
		}
		log.info("parent organization: "+themeDisplay.getScopeGroup().getName(themeDisplay.getLocale()));
		log.info("siteNavigationMenusNames: "+StringUtil.merge(siteNavigationMenusNames));
		
		// Pages are created only when a layout template id was given or a prototype was found;
		// otherwise the method ends after logging.
		if(Validator.isNotNull(layoutTemplate) || Validator.isNotNull(layoutPrototype)) {
			
			for(Organization organization:organizations) {
				Layout layout = null;
				try {
					log.info("organization: "+organization.getName());
					long groupIdOrganization = organization.getGroupId();
					// A page with the same friendly URL in the same public or private set causes a
					// skip. Because continue sits inside try, the finally block still runs with
					// that existing page and sets its Guest permission again.
					layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupIdOrganization, privateLayout, friendlyURL_input);
					if(Validator.isNotNull(layout)) {
						continue;
					}
					//Si tiene una plantilla añadimos la pagina con el estilo de la plantilla
					if(Validator.isNotNull(layoutTemplate)) {
						// layout-template-id chooses the column layout of the new page; without a
						// template the type settings string stays empty.
						typeSettingsProperties.put("layout-template-id", layoutTemplate);
						typeSettingsProperties.put("privateLayout", String.valueOf(privateLayout));
						typeSettingsProperties.put("layoutPageTemplateEntryId", String.valueOf(0));
					}
					
					// addLayout creates the page at the root of this organization's site. If it
					// throws, layout stays null and the finally block does nothing.
					layout = LayoutLocalServiceUtil.addLayout(
							userId, 
							groupIdOrganization, 
							privateLayout, 
							parentLayoutId, 
							nameMap,
							titleMap,
							descriptionMap, 
							keywordsMap,
							robotsMap,
							layoutCreateType,
							typeSettingsProperties.toString(), 
							hiddenLayout, 
							friendlyURLMap, 
							serviceContext);
		
					//Si tiene prototipo vinculamos la pagina al mismo y la referenciamos
					if(Validator.isNotNull(layoutPrototypeUuid)) {
						// applyLayoutPrototype links the page to the chosen page template;
						// linkEnabled decides whether the page keeps following later changes to
						// that template.
						SitesUtil.applyLayoutPrototype(layoutPrototype, layout, linkEnabled);
					}
					
					// Menus are matched by exact name. Each menu in the organization site whose
					// name was requested gets a new top-level item pointing to the new page.
					if(Validator.isNotNull(siteNavigationMenusNames) && siteNavigationMenusNames.length>0) {
						
						List<SiteNavigationMenu> siteNavigationMenus = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(groupIdOrganization);
						for(SiteNavigationMenu sitenavigationMenu:siteNavigationMenus) {
							log.info("SiteNavigation: "+sitenavigationMenu.getName());
							if(ArrayUtil.contains(siteNavigationMenusNames, sitenavigationMenu.getName())) {
								log.info("Addlayout from SiteNavigation");
								long siteNavigationMenuId = sitenavigationMenu.getSiteNavigationMenuId();
								// A parent item id of 0 places the new menu item at the top level
								// of the menu.
								long parentSiteNavigationMenuItemId = 0;
								String type = "layout";
								// A menu item of type "layout" finds its page through these
								// settings: the site id, the page uuid, the public or private
								// flag, and the display title in the current locale.
								UnicodeProperties typeSettings = new UnicodeProperties();
								typeSettings.setProperty("groupId", String.valueOf(groupIdOrganization));
								typeSettings.setProperty("layoutUuid", layout.getUuid());
								typeSettings.setProperty("privateLayout", String.valueOf(layout.isPrivateLayout()));
								typeSettings.setProperty("title", layout.getName(locale));
								
								
								SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(
										userId, groupIdOrganization, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, String.valueOf(typeSettings), serviceContext);
							}
						}
					}
				}catch(Exception e){
					// A failure for one organization is logged and the loop goes on to the next
					// organization; the caller sees no exception.
					log.error("No se pudo insertar la pagina "+name_input+" en la organizacion "+organization.getName());
					log.error(e);
					
				}finally {
					//Añadimos permisos a la pagina
					if(Validator.isNotNull(layout)) {
						String className = Layout.class.getName(); 
						String primKey = String.valueOf(layout.getPlid());
						String actionIds[] = {ActionKeys.VIEW};
						// The Guest role is looked up by name in the company.
						// setResourcePermissions replaces that role's individual actions on the
						// page with exactly VIEW.
						Role guestRole = RoleLocalServiceUtil.fetchRole(companyId, "Guest");
						long roleId = guestRole.getRoleId();
						int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						
						ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, actionIds);
					}
					
				}
			}
			
		}
		
		
		
				
	}
	
	/**
	 * Desvincula la plantilla de sociedades y paginas
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 */
	public static void removeSiteTemplateReference(
			ActionRequest actionRequest, 
			ActionResponse actionResponse) throws PortalException {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		// A missing parameter reads as false, so the public page set is the default.
		boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout");
		LayoutSet layoutSet;
		
		log.info("groupId: "+groupId);
		log.info("privateLayout: "+privateLayout);
		
		// If the site has no layout set of that kind, nothing is changed.
		layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);
		
		if(Validator.isNotNull(layoutSet)) {
			log.info("layoutSetUuid: "+layoutSet.getLayoutSetPrototypeUuid());
			// An empty site template uuid breaks the layout set's link to its site template; the
			// set is saved before the pages are touched.
			layoutSet.setLayoutSetPrototypeUuid("");
			layoutSet = LayoutSetLocalServiceUtil.updateLayoutSet(layoutSet);
			// Every page in the same set also loses its page template uuid, so no page stays tied
			// to a template either.
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
			for(Layout layout:layouts) {
				log.info("layout: "+layout.getFriendlyURL());
				layout.setLayoutPrototypeUuid("");
				layout = LayoutLocalServiceUtil.updateLayout(layout);
			}
		}
		
	}
	
	
	/**
	 * Rellena el menu de site templates con la paginas correspondientes a una template
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void layoutMenuSiteTemplates(
			ActionRequest actionRequest, ActionResponse actionResponse)
					throws PortalException, SystemException {
		
		// This is the site template's group, used as the source of the menus; the scope site is
		// the target.
		long siteTemplateGroupId = ParamUtil.getLong(actionRequest, "siteTemplateGroupId");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		List<SiteNavigationMenu> menusSiteTemplate = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(siteTemplateGroupId);
		List<SiteNavigationMenu> menusCurrentSite = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(groupId);
		List<SiteNavigationMenuItem> menuItemsSiteTemplate = null;
		List<SiteNavigationMenuItem> menuItemsCurrentSiteList = null;
		List<SiteNavigationMenuItem> menuItemsCurrentSite = null;
		
		log.info("siteTemplateGroupId: "+siteTemplateGroupId);
		log.info("groupId: "+groupId);
		
		// Menus are paired by exact name across the two sites; every template menu is compared
		// with every current-site menu.
		for(SiteNavigationMenu menuSiteTemplate:menusSiteTemplate) {
			for(SiteNavigationMenu menuCurrentSite:menusCurrentSite) {
				if(menuSiteTemplate.getName().equals(menuCurrentSite.getName())) {
					menuItemsSiteTemplate = SiteNavigationMenuItemLocalServiceUtil.getSiteNavigationMenuItems(menuSiteTemplate.getSiteNavigationMenuId());
					menuItemsCurrentSiteList = SiteNavigationMenuItemLocalServiceUtil.getSiteNavigationMenuItems(menuCurrentSite.getSiteNavigationMenuId());
					// The service result is copied into a new list so that removeIf filters only
					// the copy.
					menuItemsCurrentSite = new ArrayList<SiteNavigationMenuItem>(menuItemsCurrentSiteList);
					// Only items of type "layout" count, so non-page items already in the current
					// menu do not block copying.
					menuItemsCurrentSite.removeIf(item -> !item.getType().equals("layout"));
					
					
					log.info("coincide menuSiteTemplate: "+menuSiteTemplate.getName()+" ---> menuCurrentSite: "+menuCurrentSite.getName());
					
					log.info("menuItemsCurrentSite size: "+menuItemsCurrentSite.size());
					
					// A menu is filled only when its current-site counterpart has no page items
					// yet, so running the method again does not duplicate items.
					if(menuItemsCurrentSite.size()==0) {
						// This map goes from the template item id to the new item id and is used
						// to rebuild the parent–child structure in the copy.
						Map<Long, Long> newMenuItemIds = new HashMap<>();
						for(SiteNavigationMenuItem menuItemSiteTemplate:menuItemsSiteTemplate) {
							
							if(menuItemSiteTemplate.getType().equals("layout")) {
								long siteNavigationMenuId = menuCurrentSite.getSiteNavigationMenuId();
								// The new item is owned by the user of the template item, not by
								// the user who sent the request.
								long userId = menuItemSiteTemplate.getUserId();
								// The parent is found only if it was copied earlier in this loop,
								// so parents must come before their children in the returned list;
								// otherwise the item falls back to 0, the top level. For example,
								// template item 101 with parent 0 is copied as 5001, and item 102
								// with parent 101 then gets parent 5001.
								long parentSiteNavigationMenuItemId = newMenuItemIds.getOrDefault(menuItemSiteTemplate.getParentSiteNavigationMenuItemId(), 0L);
								String type = menuItemSiteTemplate.getType();
								int order = menuItemSiteTemplate.getOrder();
								ServiceContext serviceContext = new ServiceContext();
								UnicodeProperties typeSettings = new UnicodeProperties();
								// fastLoad copies every template setting, including layoutUuid;
								// then groupId is replaced with the current site and privateLayout
								// is forced to false, so the copied uuid is looked up among the
								// current site's public pages.
								typeSettings.fastLoad(menuItemSiteTemplate.getTypeSettings());
								typeSettings.setProperty("groupId", String.valueOf(groupId));
								typeSettings.setProperty("privateLayout", String.valueOf(false));
								
								
								// This overload takes the template item's order, so the copied
								// items keep the template's ordering.
								SiteNavigationMenuItem menuItem = SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, order, String.valueOf(typeSettings), serviceContext);
								newMenuItemIds.put(menuItemSiteTemplate.getSiteNavigationMenuItemId(), menuItem.getSiteNavigationMenuItemId());
								log.info("menu item: "+typeSettings.get("title"));
							}
							
						}
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Añade permisos de vista al rol Guest en las paginas del sitio
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void layoutPermissions(
			ActionRequest actionRequest, ActionResponse actionResponse)
					throws PortalException, SystemException {
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		// getRole throws if the company has no Guest role, and the method stops before any page is
		// changed.
		Role guestRole = RoleLocalServiceUtil.getRole(companyId, "Guest");
		// Despite its name, this flag selects the page set: true means private pages, and the
		// default false means public pages.
		boolean layoutSet = ParamUtil.getBoolean(actionRequest, "layoutSet", false);
		
		log.info("layoutPermissions");
		log.info("groupId: "+groupId);
		log.info("layoutSet: "+layoutSet);
		List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, layoutSet);
		
		String className = Layout.class.getName(); 
		String[] actionIds = {ActionKeys.VIEW};
		long roleId = guestRole.getRoleId();
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		for(Layout layout:layouts) {
			log.info("Asignando permisos a la pagina: "+layout.getFriendlyURL());
			String primKey = String.valueOf(layout.getPlid());
			// The Guest role's individual actions on each page are replaced with VIEW only.
			ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, actionIds);
		}
				
	}
	
	
	/**
	 * Eliminacion de todas las paginas del sitio
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
		public static void deleteLayouts(
				ActionRequest actionRequest, ActionResponse actionResponse) {
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			long userId = themeDisplay.getUserId();
			Locale locale = themeDisplay.getLocale();
			String layoutSet = ParamUtil.getString(actionRequest, "layoutSet");
			boolean privateLayouts;
			// Only the exact value "private-pages" selects private pages; any other value,
			// including a missing parameter, deletes the public pages.
			privateLayouts = Validator.equals(layoutSet, "private-pages");
			try {
				ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
				// Every page in the chosen set of the scope site is deleted.
				LayoutLocalServiceUtil.deleteLayouts(groupId, privateLayouts, serviceContext);
				
			}catch(PortalException e) {
				// A failure is only logged; the action request itself still completes.
				log.error(e);
			}
		}
	
	
		/**
		 * Exportacion de paginas en formato CSV 
		 * 
		 * @param resourceRequest
		 * @param resourceResponse
		 * @param privateLayout
		 */
		public static void exportLayouts(
				ResourceRequest resourceRequest, ResourceResponse resourceResponse,
				boolean privateLayout) {
			ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			long userId = themeDisplay.getUserId();
			Locale locale = themeDisplay.getLocale();
			HttpServletRequest httpSR = PortalUtil.getHttpServletRequest(resourceRequest);
			HttpServletResponse httpSResponse = PortalUtil.getHttpServletResponse(resourceResponse);
			String type = ParamUtil.getString(resourceRequest, "type");
			byte[] data = new byte[0];
			log.info("type: "+type);
			log.info("privateLayout: "+privateLayout);
			log.info("groupId: "+groupId);
			try {
				// The download name is built as the site name followed by the localized page set
				// label in brackets, for example "Site (Public Pages)", and then the extension.
				String file = themeDisplay.getScopeGroup().getDescriptiveName()+" (";
				file+= privateLayout?LanguageUtil.get(httpSR, "private-pages"):LanguageUtil.get(httpSR, "public-pages");
				file+=")";
				List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
				// The switch has only a default branch, so every value of "type", including an
				// empty one, produces CSV.
				switch (type) {
	
				default:
					data = exportCSV(groupId, locale, layouts);
					file+=".csv";
	
					break;
				}
				
				InputStream is = new ByteArrayInputStream(data);
				// The MIME type comes from the ".csv" extension of the file name, and sendFile
				// writes the bytes as a download with that name.
				String mimeType = MimeTypesUtil.getContentType(file);
				ServletResponseUtil.sendFile(httpSR, httpSResponse, file, is, mimeType);
			}catch (Exception e) {
				// On failure nothing is sent and the error is only logged.
				log.error(e);
			}
			
		}
		
		
		/**
		 * Elimina un portlet individual mediante id y plid
		 * 
		 * @param actionRequest
		 * @param actionResponse
		 * @throws PortalException
		 * @throws SystemException
		 */
		public static void deletePortletLayout(
				ActionRequest actionRequest, ActionResponse actionResponse)
						throws PortalException, SystemException {
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			long userId = themeDisplay.getUserId();
			Locale locale = themeDisplay.getLocale();
			long plid = ParamUtil.getLong(actionRequest, "plid");
			String portletId = ParamUtil.getString(actionRequest, "portletId");
		
			log.debug("plid: "+plid);
			log.debug("portletId: "+portletId);
			try {
				Layout layout = LayoutLocalServiceUtil.getLayout(plid);
				UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
				boolean flag = false;
				// Page columns are stored as type settings keys that start with "column", each
				// holding a comma-separated list of portlet ids.
				Set<String> keys = typeSettingsProperties.keySet();
				for(String key:keys) {
					log.debug("key: "+key);
					if(StringUtil.startsWith(key, "column")) {
						boolean flagColumn = false;
						String[] values = StringUtil.split(typeSettingsProperties.getProperty(key));
						String[] replace = new String[] {};
						for(String value:values) {
							// A value matches either the exact id or its decoded portlet name, so
							// giving a bare portlet name removes all of its instances, such as
							// "X_INSTANCE_abc" when portletId is "X".
							if(value.equals(portletId) || PortletIdCodec.decodePortletName(value).equals(portletId)) {
								flagColumn = true;
								flag = true;
								continue;
							}else {
								replace = ArrayUtil.append(replace, value);
							}
						}
						// Only columns that lost an entry are rewritten, and setProperty only
						// changes the value of a key that already exists.
						if(flagColumn) {
							typeSettingsProperties.setProperty(key, StringUtil.merge(replace));
						}
					}
				}
				
				log.debug("flag: "+flag);
				// The page is saved only when at least one portlet was removed, so an id that is
				// not on the page causes no write.
				if(flag) {
					layout.setTypeSettingsProperties(typeSettingsProperties);
					layout = LayoutLocalServiceUtil.updateLayout(layout);
				}
				
				
			} catch (Exception e) {
				// Errors such as an unknown plid are printed and not thrown, so the action ends
				// normally.
				e.printStackTrace();
			}
		
		}
	
		
		/**
		 * Ocultar paginas con un check
		 * 
		 * @param actionRequest
		 * @param actionResponse
		 * @throws PortalException
		 * @throws SystemException
		 */
		public static void layoutHidden(
				ActionRequest actionRequest, ActionResponse actionResponse)
						throws PortalException, SystemException {
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			String type = ParamUtil.getString(actionRequest, "type");
			long plid = ParamUtil.getLong(actionRequest,"plid");
			boolean visible = ParamUtil.getBoolean(actionRequest,"visible");
			
			log.info("groupId: "+groupId);
			log.info("plid: "+plid);
			log.info("visible: "+visible);
			
			// "all" applies to every public page of the scope site, because false selects the
			// public set.
			if(Validator.equals(type, "all")) {
				List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, false);
				for(Layout l:layouts) {
					log.info("Actualizando pagina: "+l.getFriendlyURL());
					// The page is hidden when visible is false and shown when it is true.
					l.setHidden(!visible);
					LayoutLocalServiceUtil.updateLayout(l);
				}
			}else if (Validator.isNotNull(plid)) {
				Layout layout = LayoutLocalServiceUtil.getLayout(plid);
				// Every descendant of the page gets the same hidden flag first, and then the page
				// itself.
				List<Layout> layouts = layout.getAllChildren();
				for(Layout l:layouts) {
					log.info("Actualizando pagina: "+l.getFriendlyURL());
					l.setHidden(!visible);
					LayoutLocalServiceUtil.updateLayout(l);
				}
				layout.setHidden(!visible);
				LayoutLocalServiceUtil.updateLayout(layout);
			}
			
		}
		
		
		/**
		 * Modificar el diseño de las paginas
		 * 
		 * @param actionRequest
		 * @param actionResponse
		 * @throws PortalException
		 * @throws SystemException
		 */
		public static void layoutTemplates(
				ActionRequest actionRequest, ActionResponse actionResponse)
						throws PortalException, SystemException {
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			long parentLayoutId = ParamUtil.getLong(actionRequest, "parentLayoutId");
			String themeId = ParamUtil.getString(actionRequest, "themeId");
			String layoutTemplateId = ParamUtil.getString(actionRequest, "layoutTemplateId");
			boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout",false);
			boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
			boolean level1 = ParamUtil.getBoolean(actionRequest, "level1", false);
			// -1 means no parent. An id that does not exist in the chosen set also yields null,
			// and both cases fall back to the whole page set.
			Layout parent = Validator.equals(parentLayoutId, -1L)?null:LayoutLocalServiceUtil.fetchLayout(groupId, privateLayout, parentLayoutId);
			List<Layout> layouts = new ArrayList<>();
			if(Validator.isNotNull(parent)) {
				// level1 limits the change to direct children; otherwise all descendants are
				// changed. The parent itself is never included.
				if(level1) {
					layouts = parent.getChildren();
				}else {
					layouts = parent.getAllChildren();
				}
			}else {
				layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
			}
			
			// The page returned as the site's default plid is skipped, so its theme and layout
			// template stay as they are.
			long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(groupId);
			
			for(Layout l:layouts) {
				log.info("friendlyURL: "+l.getFriendlyURL());
				if(Validator.equals(l.getPlid(), defaultPlid)) {
					continue;
				}
				// An empty themeId or layoutTemplateId leaves that setting on the page unchanged.
				if(Validator.isNotNull(themeId)) {
					l.setThemeId(themeId);
				}
				if(Validator.isNotNull(layoutTemplateId)) {
					 UnicodeProperties typeSettings = l.getTypeSettingsProperties();
					 typeSettings.setProperty("layout-template-id",layoutTemplateId);
					 l.setTypeSettingsProperties(typeSettings);
				}
				
				// Without update the changes stay on the in-memory objects and are not saved; only
				// the friendly URLs get logged.
				if(update) {
					l = LayoutLocalServiceUtil.updateLayout(l);
				}
			}
			
		}
		
		/**
		 * Asignacion de permisos a invitado u otroso roles para ver las paginas
		 * 
		 * @param actionRequest
		 * @param actionResponse
		 * @throws SystemException
		 * @throws PortalException
		 */
		public static void layoutPermissionsGuest(
				ActionRequest actionRequest, ActionResponse actionResponse)
						throws SystemException, PortalException {
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long companyId = themeDisplay.getCompanyId();
			
			// The role comes from the request, so any role, not only Guest, can be given VIEW.
			long userRoleId = ParamUtil.getLong(actionRequest, "roleId");
			boolean privateLayout = ParamUtil.getBoolean(actionRequest, "privateLayout");
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, privateLayout);
			for(Layout l:layouts) {
				// For that role, each page's individual permissions are replaced with VIEW only.
				ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, Layout.class.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(l.getPlid()), userRoleId, new String[] {"VIEW"});
				log.debug("Estableciendo permisos a la pagina "+l.getFriendlyURL());
				LayoutLocalServiceUtil.updateLayout(l);
			}
		}
		
		/**
		 * Obtiene las plantillas de diseño mediante el id del tema
		 * 
		 * @param request
		 * @param response
		 * @throws IOException
		 */
		public static void getLayoutsByTheme(
				ResourceRequest request, ResourceResponse response) throws IOException {
			PrintWriter writer = response.getWriter();
			response.setContentType("text/html");
			List<LayoutTemplate> templates = null;
			String themeId = ParamUtil.getString(request, "themeId");
			// Returns the layout templates registered for the given theme id; each one becomes an
			// entry with "id" and "name".
			templates = LayoutTemplateLocalServiceUtil.getLayoutTemplates(themeId);
			JSONObject jsonTemplates = JSONFactoryUtil.createJSONObject();
			JSONArray jsonTemplateEntries = JSONFactoryUtil.createJSONArray();
			for(LayoutTemplate template:templates) {
				String templateThemeId = template.getThemeId();
				String layoutTemplateId = template.getLayoutTemplateId();
				String name = template.getName();
				JSONObject jsonTemplate = JSONFactoryUtil.createJSONObject();
				jsonTemplate.put("id", layoutTemplateId);
				jsonTemplate.put("name", name);
				jsonTemplateEntries.put(jsonTemplate);
			}
			jsonTemplates.put("templates", jsonTemplateEntries);
		
			// The response body has the form {"templates":[{"id":...,"name":...}]}.
			writer.print(jsonTemplates.toString());
			
		}
		
	
		/**
		 * Escribe la URL amigable de la pagina padre de la pagina indicada por el plid
		 * 
		 * @param request
		 * @param response
		 * @throws IOException
		 */
		public static void getParentLayoutName(
				ResourceRequest request, ResourceResponse response) throws IOException {
			ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
			long groupId = themeDisplay.getScopeGroupId();
			long plid = ParamUtil.getLong(request, "plid");
			log.debug("plid:"+plid);
			
			PrintWriter writer = response.getWriter();
			try {
				Layout layout = LayoutLocalServiceUtil.getLayout(plid);
				// The parent is found by group, page set and parent layout id. For a root page the
				// parent id is 0, the lookup throws, and nothing is written.
				Layout parentLayout = LayoutLocalServiceUtil.getLayout(layout.getGroupId(), layout.isPrivateLayout(),layout.getParentLayoutId());
				String friendlyURL = parentLayout.getFriendlyURL();
				log.debug("friendlyURL:"+friendlyURL);
				// The friendly URL is written as the plain response body with no wrapping.
				writer.print(friendlyURL);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
			
		
			/**
			 * Devolver un archivo csv para crear los campos de excel al exportar unas paginas
			 * 
			 * @param groupId
			 * @param locale
			 * @param layouts
			 * @return
			 */
			private static byte[] exportCSV(
					long groupId, Locale locale, List<Layout> layouts) {
				// The CSV uses semicolons; the header has thirteen columns, and the header and
				// each row end with a trailing semicolon and a newline.
				StringBuffer _data = new StringBuffer();
				//CABECERA
				_data.append("layoutId;");
				_data.append("parentLayoutId;");
				_data.append("Name;");
				_data.append("Title;");
				_data.append("Description;");
				_data.append("FriendlyUrl;");
				_data.append("Type;");
				_data.append("layout-template-id;");
				_data.append("Visible;");
				_data.append("PrivateLayout;");
				_data.append("Icon;");
				_data.append("Image;");
				_data.append("Background;");
				_data.append("\n");
				
				for(Layout layout:layouts) {
					log.debug(layout.getName(locale));
					_data.append(layout.getLayoutId()+";");
					// A parent layout id of 0, meaning a root page, is written as an empty cell;
					// for example, page 3 under page 1 starts its row with "3;1;".
					_data.append((Validator.isNotNull(layout.getParentLayoutId())?layout.getParentLayoutId():"")+";");
					_data.append(layout.getName(locale)+";");
					_data.append(layout.getTitle(locale)+";");
					_data.append(layout.getDescription(locale)+";");
					_data.append(layout.getFriendlyURL()+";");
					_data.append(layout.getType()+";");
					_data.append(layout.getTypeSettingsProperty("layout-template-id")+";");
					// The Visible column is the inverse of the hidden flag.
					_data.append(!layout.isHidden()+";");
					_data.append(layout.isPrivateLayout()+";");
					long iconImageId = layout.getIconImageId();
					// The icon image is looked up, but the Icon column is always written as an
					// empty string.
					ImageLocalServiceUtil.fetchImage(iconImageId);
					String layoutIcon = "";
					_data.append(layoutIcon+";");
					String layoutImageUuid = layout.getTypeSettingsProperty("image");
					// The "image" type setting holds a document uuid, which is resolved to a
					// document library entry in the same group; if no entry is found, the cell is
					// empty.
					DLFileEntry imageDLFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(layoutImageUuid, groupId);	
					String layoutImage = Validator.isNotNull(imageDLFileEntry)?imageDLFileEntry.getFileName():"";
					_data.append(layoutImage+";");
					// The background column is resolved the same way, from the
					// "layoutBackgroundUuid" type setting.
					String layoutBackgroundUuid = layout.getTypeSettingsProperty("layoutBackgroundUuid");
					DLFileEntry backgroundDLFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(layoutBackgroundUuid, groupId);	
					String layoutBackground = Validator.isNotNull(backgroundDLFileEntry)?backgroundDLFileEntry.getFileName():"";
					_data.append(layoutBackground+";");
					_data.append("\n");
				}
				
				// getBytes uses the platform's default character set to encode the text.
				return _data.toString().getBytes();
			}
			
	
	
	
	/**
	 * Recoger el valor del ultimo registro del layout
	 * 
	 * @param groupId
	 * @param privateLayout
	 * @return
	 */
	private static long getNextLayoutId(long groupId, boolean privateLayout) {
		
		// Each site and page set has its own counter, and increment returns its next value.
		long nextLayoutId = CounterLocalServiceUtil.increment(getCounterName(groupId, privateLayout));
		
		// A result of 1 means the counter has just started, so it is brought in line with the
		// existing pages instead of reusing low ids.
		if(nextLayoutId == 1) {
			
			List<Layout> layouts = 
					LayoutLocalServiceUtil.getLayouts(
							groupId, privateLayout, 0, 1, 
							new LayoutComparator());
			
			if(!layouts.isEmpty()) {
				
				// This is the first page in LayoutComparator order, taken from a one-row query; if
				// its id is 7, the method returns 8 and resets the counter to 8, so the next
				// increment gives 9.
				Layout lastLayout = layouts.get(0);
				
				nextLayoutId = lastLayout.getLayoutId() + 1;
				
				CounterLocalServiceUtil.reset(
						getCounterName(groupId, privateLayout), nextLayoutId);
				
			}
		}
		
		return nextLayoutId;
	}
	
	/**
	 * Obtiene el nombre del contador de paginas del grupo
	 * 
	 * @param groupId
	 * @param privateLayout
	 * @return
	 */
	private static String getCounterName(
			long groupId, boolean privateLayout) {
		
		// Capacity 5 matches the five appends, which give a name such as
		// "com.liferay.portal.kernel.model.Layout#20123#false".
		StringBundler sb = new StringBundler(5);
		
		sb.append(Layout.class.getName());
		
		sb.append("#");
		sb.append(groupId);
		
		sb.append("#");
		sb.append(privateLayout);
		
		return sb.toString();
	}

}
