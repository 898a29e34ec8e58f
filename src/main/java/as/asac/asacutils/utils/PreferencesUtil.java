/*
 * Applies and compares portlet preference settings sent in portlet action requests.
 * updatePortletPreferences reads a portlet id and two semicolon-separated lists of names and
 * values. It uses getPortletPreferencesById to find each stored preferences row for that portlet
 * and its instance variants, then writes the name/value pairs into the rows that belong to the
 * current scope group. comparePreferences parses two portlet-preferences XML strings into maps and
 * logs which keys and values of the second differ from the first. The only state shared between
 * calls is the static logger.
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
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class PreferencesUtil {

    private static Log log = LogFactoryUtil.getLog(PreferencesUtil.class);

    /**
     * Names and values are paired by position: names "a;b" with values "1;2" set a=1 and b=2 on
     * every matching row. When the two counts differ, nothing is written. A failure on one row is
     * printed and the loop carries on, so rows already handled stay updated.
     */
    public static void updatePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();

        String portletId = ParamUtil.getString(actionRequest, "portletId");
        // Both lists are split on ";", so a value that contains a semicolon would shift every
        // later pair by one position.
        String[] portletPreferencesNames = StringUtil.split( ParamUtil.getString(actionRequest, "portletPreferencesNames") , ";");
        String[] portletPreferencesValues = StringUtil.split( ParamUtil.getString(actionRequest, "portletPreferencesValues") , ";");

        log.debug("portletId: " + portletId);
        log.debug("portletPreferencesNames: " + StringUtil.merge(portletPreferencesNames));
        log.debug("portletPreferencesValues: " + StringUtil.merge(portletPreferencesValues));

        log.debug("scopeGroupId: " + scopeGroupId);

        List<PortletPreferences> defaultPreferences = new ArrayList<>();

        // The equal-length check keeps index i valid in both arrays inside the inner loop below.
        if(Validator.isNotNull(portletPreferencesNames)
                && Validator.isNotNull(portletPreferencesValues)
                && Validator.equals(portletPreferencesNames.length, portletPreferencesValues.length)
                ) {

            // Only the current scope group qualifies. It is held as a string so that
            // ArrayUtil.contains can compare it with portletGroupId, which is also a string.
            String[] groupIds = {String.valueOf(scopeGroupId)};
            log.debug("groupIds: " + StringUtil.merge(groupIds));

            // This returns rows for the plain id and for its instance ids, for example "foo" and
            // "foo_INSTANCE_abc".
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

                    // A row whose plid resolves to no layout is matched by its owner id instead of
                    // a layout's group.
                    try {
                        portletLayout = LayoutLocalServiceUtil.getLayout(portletPlid);
                        portletGroupId = String.valueOf(portletLayout.getGroupId());
                    } catch(NoSuchLayoutException e) {
                        portletGroupId = String.valueOf(ownerId);
                    }

                    log.debug("portletGroupId: " + portletGroupId);

                    if (ArrayUtil.contains(groupIds, portletGroupId)) {

                        // This loads the editable javax.portlet view of the stored row, keyed by
                        // company, owner, owner type, plid and portlet id.
                        javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil
                                .getPreferences(themeDisplay.getCompanyId(), ownerId,
                                        ownerType, portletPlid, portletPortletId);

                        for (int i = 0; i < portletPreferencesNames.length; i++) {

                            log.debug("portletPreferencesName: " + portletPreferencesNames[i] + ", portletPreferencesValue:" + portletPreferencesValues[i]);

                            // setValue replaces any earlier value stored under this name.
                            // Preferences whose names are not in the list keep their current
                            // values.
                            prefs.setValue(portletPreferencesNames[i], portletPreferencesValues[i]);

                        }

                        // The edits exist only in memory until this call persists them under the
                        // same key the row was read with.
                        PortletPreferencesLocalServiceUtil.updatePreferences(ownerId,
                                ownerType, portletPlid, portletPortletId, prefs);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }


    /**
     * The query matches the exact portlet id, or ids that begin with it followed by "_INSTANCE_".
     * If the query throws SystemException, the error is logged and null is returned instead of a
     * list.
     */
    public static List<PortletPreferences> getPortletPreferencesById(String portletId) {
        DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(PortletPreferences.class, PortalClassLoaderUtil.getClassLoader());
        dynamicQuery.add(RestrictionsFactoryUtil.or(RestrictionsFactoryUtil.eq("portletId", portletId), RestrictionsFactoryUtil.like("portletId", portletId + "_INSTANCE_%")));

        List<PortletPreferences> results = null;

        try {
            results = PortletPreferencesLocalServiceUtil.dynamicQuery(dynamicQuery);
        } catch (SystemException e) {
            log.error(e);
        }

        return results;
    }

    // Otras utilidades

    public static void comparePreferences(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

        // preferences2 is treated as the target. Keys that appear only in preferences1 are never
        // reported.
        log.info("comparePreferences");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long userId = themeDisplay.getUserId();
        Locale locale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

        String preferences1 = ParamUtil.getString(actionRequest, "preferences1");
        String preferences2 = ParamUtil.getString(actionRequest, "preferences2");

        Map<String, String> preferencesMap1 = new HashMap<>();
        Map<String, String> preferencesMap2 = new HashMap<>();
        Map<String, String> preferencesMapKeyDiffs = new HashMap<>();
        Map<String, String> preferencesMapValueDiffs = new HashMap<>();

        try {
            Document document1 = SAXReaderUtil.read(preferences1);
            Document document2 = SAXReaderUtil.read(preferences2);

            // Each preference element directly under the portlet-preferences root is read.
            // selectSingleNode keeps only the first value element of a multi-valued preference,
            // and a preference with no value maps to null.
            List<Node> nodes1 = document1.selectNodes("/portlet-preferences/preference");

            for(Node node1 : nodes1) {
                Element elementNode1 = (Element) node1;
                Element name1 = (Element) elementNode1.selectSingleNode("name");
                Element value1 = (Element) elementNode1.selectSingleNode("value");

                // If a name appears twice, the later entry overwrites the earlier one in the map.
                preferencesMap1.put(name1.getText(), (value1 == null) ? null : value1.getTextTrim());
            }

            List<Node> nodes2 = document2.selectNodes("/portlet-preferences/preference");

            for(Node node2 : nodes2) {
                Element elementNode2 = (Element) node2;
                Element name2 = (Element) elementNode2.selectSingleNode("name");
                Element value2 = (Element) elementNode2.selectSingleNode("value");

                preferencesMap2.put(name2.getText(), (value2 == null) ? null : value2.getTextTrim());
            }

            // Example: map1 {a=1, b=2} and map2 {b=3, c=4} give value diffs {b=3} and key diffs
            // {c=4}, while a is ignored. Validator.equals treats two nulls as equal.
            for (Map.Entry<String, String> entrySet2 : preferencesMap2.entrySet()) {
                String key2 = entrySet2.getKey();
                String value2 = entrySet2.getValue();

                if (preferencesMap1.containsKey(key2)) {
                    if (!Validator.equals(preferencesMap1.get(key2), value2)) {
                        preferencesMapValueDiffs.put(key2, value2);
                    }
                }else {
                    preferencesMapKeyDiffs.put(key2, value2);
                }
            }

            log.info("KEYS no presentes");
            for (Map.Entry<String, String> entrySetKeys : preferencesMapKeyDiffs.entrySet()) {
                String key = entrySetKeys.getKey();
                String value = entrySetKeys.getValue();

                log.info("key: " + key + ", value: " + value);
            }

            log.info("VALUES diferentes");
            for (Map.Entry<String, String> entrySetValues : preferencesMapValueDiffs.entrySet()) {
                String key = entrySetValues.getKey();
                String value = entrySetValues.getValue();

                log.info("key: " + key + ", value: " + value);
            }
        } catch (DocumentException e) {
            // On a parse error, the stack trace is printed and no differences are logged.
            e.printStackTrace();
        }


    }
}
