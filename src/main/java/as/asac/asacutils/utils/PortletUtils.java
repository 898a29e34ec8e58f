/*
 * Finds and edits portlet placements across pages. One action lists the pages of the current scope
 * group whose layout columns mention a portlet id, and publishes them as the "layouts" request
 * attribute. Another action queries every stored preference record for a portlet id, including its
 * instances. It then writes a set of name/value pairs into the records belonging to the scope
 * group, to the scope group plus its child organization groups, or to the children only. The
 * private search helper serves the first action and the public preference query serves the second.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.lang3.StringUtils;

public class PortletUtils {
	
	private static Log log = LogFactoryUtil.getLog(PortletUtils.class);

	/**
	 * Public pages are scanned before private ones, so the resulting list holds public layouts
	 * first.
	 */
	public static void portletsSearch(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		
		String portletId = ParamUtil.getString(actionRequest, "portletId");
		
		List<Layout> publicLayouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, false);
		
		List<Layout> privateLayouts = LayoutLocalServiceUtil.getLayouts(scopeGroupId, true);
		
		List<Layout> layouts = new ArrayList<Layout>();
		
		// Both calls append to the same list, which the view reads from the request attribute set
		// below.
		search(portletId, publicLayouts, layouts);
		
		search(portletId, privateLayouts, layouts);
		
		actionRequest.setAttribute("layouts", layouts);
	}

	public static void updatePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException,
			SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		String portletId = ParamUtil.getString(actionRequest, "portletId");
		// Names and values arrive as semicolon-separated strings and are paired by position, so
		// "a;b" with "1;2" sets a=1 and b=2.
		String[] portletPreferencesNames	= StringUtil.split(ParamUtil.getString(actionRequest, "portletPreferencesNames"), ";");
		String[] portletPreferencesValues = StringUtil.split(ParamUtil.getString(actionRequest, "portletPreferencesValues"), ";");
		String updateChildren = ParamUtil.getString(actionRequest, "updateChildren");
		boolean onlyHomePage = ParamUtil.getBoolean(actionRequest, "onlyHomePage");

		log.debug("portletId: " + portletId);
		log.debug("portletPreferencesNames: " + StringUtil.merge(portletPreferencesNames));
		log.debug("portletPreferencesValues: " + StringUtil.merge(portletPreferencesValues));
		log.debug("updateChildren: " + updateChildren);
		log.debug("scopeGroupId: " + scopeGroupId);

		List<Group> groups = new ArrayList<Group>();

		// When the two lists differ in length, for example two names and one value, nothing is
		// updated at all.
		if (Validator.isNotNull(portletPreferencesNames) && Validator.isNotNull(portletPreferencesValues)
				&& Validator.equals(portletPreferencesNames.length, portletPreferencesValues.length)) {

			// Group ids are kept as strings so they can be compared with the string built for each
			// preference record below.
			String[] groupIds = {String.valueOf(scopeGroupId)};
			
			// Child groups are added only when the scope is an organization and updateChildren has
			// any value. On a site scope, updateChildren has no effect.
			if (themeDisplay.getScopeGroup().isOrganization() && Validator.isNotNull(updateChildren)) {

				List<Organization> organizations = new ArrayList<>();
				// getOrganizations with a parent organization id returns the suborganizations
				// directly under the scope organization.
				organizations.addAll(OrganizationLocalServiceUtil
						.getOrganizations(companyId, themeDisplay.getScopeGroup().getOrganizationId()));
				groups = GroupLocalServiceUtil.getOrganizationsGroups(organizations);
				
				// ListUtil.toString joins the group ids with commas and StringUtil.split breaks
				// them apart again. With scope 20123 and children 30001 and 30002, the array
				// becomes 20123, 30001, 30002.
				groupIds = ArrayUtil.append(groupIds, StringUtil.split(ListUtil.toString(groups, "groupId")));	
				
				// updateOnlyChildren drops the scope group itself, leaving 30001 and 30002 in that
				// example. Any other non-empty value keeps the scope group.
				if (Validator.equals(updateChildren, "updateOnlyChildren")) {
					
					groupIds = ArrayUtil.remove(groupIds, String.valueOf(scopeGroupId));
				}
			}
			
			log.debug("groupIds: " + StringUtil.merge(groupIds));
			
			List<PortletPreferences> portletPreferences = getPortletPreferencesById(portletId);
			for (PortletPreferences portletPreference : portletPreferences) {
				
				long portletPlid = portletPreference.getPlid();
				long ownerId = portletPreference.getOwnerId();
				int ownerType = portletPreference.getOwnerType();				
				String portletPortletId = portletPreference.getPortletId();
				
				log.debug("portletPreference: {plid: " + portletPlid + ", portletId: " + portletPortletId + "}");
				
				try {
					
					Layout portletLayout = null;
					String portletGroupId = "";
					
					// When the plid names no layout, the record's owner id is used as the group id
					// to match, and portletLayout stays null.
					try {
						
						portletLayout = LayoutLocalServiceUtil.getLayout(portletPlid);
						portletGroupId = String.valueOf(portletLayout.getGroupId());
						
					} catch (NoSuchLayoutException e) {
						
						portletGroupId = String.valueOf(ownerId);
					}
					
					log.debug("portletGroupId: " + portletGroupId);
					
					if (ArrayUtil.contains(groupIds, portletGroupId)) {
						
						// The home page filter applies only when a layout was found, so records
						// without a layout are still updated when onlyHomePage is true.
						if (onlyHomePage && Validator.isNotNull(portletLayout) 
								&& !Validator.equals(portletLayout.getFriendlyURL(), "/home")) {
							
							continue;
						}
						else {
							
							// Loads the stored preferences for this exact owner, owner type, page
							// and portlet instance. New values overwrite existing ones of the same
							// name, and names not listed keep their values.
							javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil.
									getPreferences(themeDisplay.getCompanyId(), ownerId, ownerType, portletPlid, portletPortletId);
							
							for (int i = 0; i < portletPreferencesNames.length; i++) {
								
								log.debug("portletPreferencesName: " + portletPreferencesNames[i] + ", portletPreferencesValue:" + portletPreferencesValues[i]);
								
								prefs.setValue(portletPreferencesNames[i], portletPreferencesValues[i]);
							}
							
							// Nothing is persisted until this call. Each record is written
							// separately, so an exception here or earlier is printed and only this
							// record is skipped.
							PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType, portletPlid, portletPortletId, prefs);
						}
					}
				}
				catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}

		return;
	}

	/**
	 * Matches the plain id and every instance id formed from portletId plus "_INSTANCE_" and a
	 * suffix, across all companies, owners and pages.
	 */
	public static List<PortletPreferences> getPortletPreferencesById(String portletId) {

		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(PortletPreferences.class,
				PortalClassLoaderUtil.getClassLoader());

		dynamicQuery.add(RestrictionsFactoryUtil.or(RestrictionsFactoryUtil.eq("portletId", portletId), RestrictionsFactoryUtil.like("portletId", portletId + "_INSTANCE_%")));

		List<PortletPreferences> results = null;

		try {

			results = PortletPreferencesLocalServiceUtil.dynamicQuery(dynamicQuery);

		} catch (SystemException e) {

			log.error(e);
		}

		return results;
	}
	
	/**
	 * Adds to results each layout that has a key starting with "column" whose value contains
	 * portletId. Matching is by substring, so "foo" also matches a column holding
	 * "foo_INSTANCE_ab12".
	 */
	private static void search(String portletId, List<Layout> layouts, List<Layout> results) {
		
		for (Layout layout : layouts) {
			
	        UnicodeProperties typeSettings = layout.getTypeSettingsProperties();

	        for (String key : typeSettings.keySet()) {
	        	
	        	if (StringUtil.startsWith(key, "column")) {
	        		
		            String value = typeSettings.get(key);
		            
		            if (StringUtils.contains(value, portletId)) {
		            	
		            	results.add(layout);
		            	// Stops scanning this layout's keys after the first match, so the layout
		            	// is added only once.
		            	break;
		            }
	        	}
	        }
		}
	}
}
