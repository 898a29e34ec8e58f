/*
 * Grants or revokes the guest role's VIEW permission on asset vocabularies and their categories,
 * and moves a vocabulary with its categories to another group. vocabularyPermissionsGuest picks
 * either the vocabulary named by the "vocabularyId" parameter or every vocabulary of the scope
 * group. It passes each one to assetVocabularyPermission together with the "enabled" flag.
 * vocabularyMove rewrites the groupId of one vocabulary and of each of its categories, then saves
 * each entity.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class VocabulariesUtils {

    private static Log log = LogFactoryUtil.getLog(VocabulariesUtils.class);


    /**
     * ParamUtil.getBoolean returns false when "enabled" is absent, so a request without it revokes
     * the permission. The guest role is looked up by name within the current company.
     */
    public static void vocabularyPermissionsGuest(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
        log.debug("vocabularyPermissionsGuest");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
        long company_id = themeDisplay.getCompanyId();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", siteDefaultLocale);
        sdf.setTimeZone(themeDisplay.getTimeZone());
        ServiceContext serviceContext = ServiceContextFactory.getInstance(AssetVocabulary.class.getName(), actionRequest);
        serviceContext.setAddGuestPermissions(true);
        String[] actions = new String[] { ActionKeys.VIEW};
        Role guestRole  = RoleLocalServiceUtil.getRole(company_id, RoleConstants.GUEST);
        long guestRoleId = guestRole.getRoleId();

        // A missing parameter yields 0. Validator.isNotNull treats 0 as null, so a vocabularyId of
        // 0 selects every vocabulary in the scope group.
        long vocabularyId = ParamUtil.getLong(actionRequest, "vocabularyId");
        boolean enabled = ParamUtil.getBoolean(actionRequest, "enabled");

        log.debug("vocabularyId: " + vocabularyId);
        log.debug("enabled: " + enabled);

        List<AssetVocabulary> assetVocabularies = new ArrayList<>();

        if (Validator.isNotNull(vocabularyId)) {
            // fetchAssetVocabulary returns null for an unknown id. assetVocabularyPermission skips
            // null entries, so an unknown id changes nothing.
            AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

            if (Validator.isNotNull(vocabularyId)) {
                assetVocabularies.add(assetVocabulary);
            }

        } else {
            assetVocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(scopeGroupId, false));
        }

        for (AssetVocabulary assetVocabulary : assetVocabularies) {

            assetVocabularyPermission(company_id, actions, guestRoleId, assetVocabulary, enabled);

        }


    }

    /**
     * The grant path replaces the role's actions on each individual-scope resource with the given
     * array. The revoke path removes the actions one at a time. The vocabulary is processed first,
     * then each of its categories in the same way, with the category id used as the primary key.
     */
    private static void assetVocabularyPermission(long companyId, String[] actions, long guestRoleId, AssetVocabulary assetVocabulary, boolean permissionEnabled) throws PortalException {
        if( Validator.isNotNull(assetVocabulary) ) {

            // Vocabulary Permission

            String classNameVoc = AssetVocabulary.class.getName();
            String primKeyVoc = String.valueOf(assetVocabulary.getVocabularyId());
            int scopeVoc = ResourceConstants.SCOPE_INDIVIDUAL;

            if(permissionEnabled) {
                ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, classNameVoc, scopeVoc, primKeyVoc, guestRoleId, actions);
            }else {
                for (String action : actions) {
                    ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, classNameVoc, scopeVoc, primKeyVoc, guestRoleId, action);
                }
            }

            //Category Permission

            List<AssetCategory> assetCategories = assetVocabulary.getCategories();

            // When the vocabulary has no categories, only the vocabulary's own permission is
            // changed.
            if(assetCategories.size() > 0) {

                for (AssetCategory assetCategory : assetCategories) {
                    String classNameCat = AssetCategory.class.getName();
                    String primKeyCat = String.valueOf(assetCategory.getCategoryId());
                    int scopeCat = ResourceConstants.SCOPE_INDIVIDUAL;

                    if(permissionEnabled) {
                        ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, classNameCat, scopeCat, primKeyCat, guestRoleId, actions);
                    }else {
                        for (String action : actions) {
                            ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, classNameCat, scopeCat, primKeyCat, guestRoleId, action);
                        }
                    }

                }

            }

        }
    }


    /**
     * "scopeId" is the target group id. If the vocabulary lookup fails, or if scopeId is 0, the
     * stack trace (if any) is printed and nothing is changed.
     */
    public static void vocabularyMove(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {
        log.debug("vocabularyMove");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

        long scopeGroupId = themeDisplay.getScopeGroupId();
        Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", siteDefaultLocale);
        sdf.setTimeZone(themeDisplay.getTimeZone());
        ServiceContext serviceContext = ServiceContextFactory.getInstance(AssetVocabulary.class.getName(), actionRequest);
        serviceContext.setAddGuestPermissions(true);


        long vocabularyId = ParamUtil.getLong(actionRequest, "vocabularyId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

        log.debug("vocabularyId: " + vocabularyId);
        log.debug("scopeId: " + scopeId);

        AssetVocabulary assetVocabulary = null;

        try {
            assetVocabulary = AssetVocabularyLocalServiceUtil.getAssetVocabulary(vocabularyId);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (Validator.isNotNull(assetVocabulary) && Validator.isNotNull(scopeId) ) {
            // The groupId is changed on the entity in memory and is stored only by the update call
            // that follows.
            assetVocabulary.setGroupId(scopeId);
            // The vocabulary is saved before its categories. If a later category update fails, the
            // vocabulary stays moved while some categories keep their old group.
            AssetVocabularyLocalServiceUtil.updateAssetVocabulary(assetVocabulary);

            List<AssetCategory> assetCategories = assetVocabulary.getCategories();

            if(assetCategories.size() > 0) {

                for (AssetCategory assetCategory : assetCategories) {
                    // Each category is saved separately with the same target group as the
                    // vocabulary.
                    assetCategory.setGroupId(scopeId);
                    AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
                }

            }

        }

    }



}
