/*
 * Bulk maintenance actions for web content articles in one Liferay portal instance, each a static
 * method that takes a portlet action request and reads its own request parameters. Most methods
 * take the scope group from the theme display. They select that group's articles either by a
 * "structureKey" parameter or, when it is empty, all articles, then loop over them to change
 * display pages, report categories, strip inline styles, expire or approve, grant or revoke role
 * permissions, reassign templates, delete, reindex, filter by category and tag, or generate copies
 * and sample articles. Some writes run only when an "update" flag is true, so a run without it
 * just logs. The static logger is the only state the methods share, and getJournalArticles returns
 * its matches through the request attribute "articles".
 */
package as.asac.asacutils.utils;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.model.JournalFolderConstants;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class JournalUtils {

	/**
	 * Shared by every method, which makes the log level part of how a run is checked: dry runs
	 * show their per-article details at debug level.
	 */
	private static Log _log = LogFactoryUtil.getLog(JournalUtils.class);

	/**
	 * Points each selected article at the display page given by the "plid" parameter. It writes
	 * the page's layout UUID to both the asset entry and the article, then keeps the asset display
	 * page entry in step, deleting it when the UUID is empty and adding one when a UUID is set and
	 * none exists. With "update" false, it only logs each article's URL title.
	 */
	public static void updateArticlesDisplayPage(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("updateArticlesDisplayPage");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String portletId = (String)actionRequest.getAttribute("PORTLET_ID");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		// SERVICE_CONTEXT
		ServiceContext serviceContext = new ServiceContext();

		// VARIABLES
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		long plid = ParamUtil.getLong(actionRequest, "plid");
		// Returns null for a plid that is missing or unknown, which leaves layoutUuid empty below,
		// so an update run then clears the display page of every selected article.
		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		Map<String, Long> log = new HashMap<>();

		List<JournalArticle> journalArticles = Collections.emptyList();
		// An empty structure key widens the run to every article row in the scope group, which can
		// include several versions of the same article id.
		if (Validator.isNotNull(structureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		String layoutUuid = "";
		if (Validator.isNotNull(layout)) {
			layoutUuid = layout.getUuid();
		}

		_log.info("INICIO");
		_log.debug("layoutUuid: " + layoutUuid);
		for (JournalArticle journalArticle : journalArticles) {

			_log.debug("article: " + journalArticle.getUrlTitle());

			if (update) {

				// AssetEntry
				AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
				// The asset entry is shared by all versions of an article because it is looked up
				// by resourcePrimKey.
				assetEntry.setLayoutUuid(layoutUuid);
				AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);

				// JournalArticle
				journalArticle.setLayoutUuid(layoutUuid);
				// The article row stores its own layoutUuid as well, so both records are written
				// to keep them in agreement.
				JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

				// AssetDisplayPageEntry
				AssetDisplayPageEntry assetDisplayPageEntry = AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
				if (Validator.isNull(layoutUuid)) {
					if (Validator.isNotNull(assetDisplayPageEntry)) {
						AssetDisplayPageEntryLocalServiceUtil.deleteAssetDisplayPageEntry(journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
					}
				}
				else {

					// An existing entry is left untouched, and only a missing one is created. It
					// gets template id 0 with TYPE_SPECIFIC, so a specific page is used rather
					// than a page template.
					if (Validator.isNull(assetDisplayPageEntry)) {
						long layoutPageTemplateEntryId = 0;
						assetDisplayPageEntry = AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(userId, journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey(), layoutPageTemplateEntryId, AssetDisplayPageConstants.TYPE_SPECIFIC, serviceContext);
					}
				}
			}
		}

		_log.info("FIN");
	}


	/**
	 * Read-only report that gathers the categories of the selected articles, grouped first by the
	 * article's DDM structure and then by vocabulary. It logs each structure's name, and logs
	 * vocabulary and category lines only when the "showVocabularies" and "showCategories" flags
	 * are set.
	 */
	public static void checkArticlesCategories(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String portletId = (String)actionRequest.getAttribute("PORTLET_ID");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		// SERVICE_CONTEXT
		ServiceContext serviceContext = new ServiceContext();

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		boolean showVocabularies = ParamUtil.getBoolean(actionRequest, "showVocabularies");
		boolean showCategories = ParamUtil.getBoolean(actionRequest, "showCategories");

		Map<DDMStructure, Set<AssetCategory>> articlesCategoriesMap = new HashMap<>();
		List<JournalArticle> journalArticles = Collections.emptyList();
		if (Validator.isNotNull(structureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		for (JournalArticle journalArticle : journalArticles) {

			// DDMStructure
			DDMStructure ddmStructure = journalArticle.getDDMStructure();

			// AssetEntry
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
			// Articles with no asset entry are skipped entirely and add nothing to the report.
			if (Validator.isNotNull(assetEntry)) {

				// AssetCategory
				List<AssetCategory> assetCategories = assetEntry.getCategories();
				String[] categoryNames = new String[0];
				for (AssetCategory assetCategory : assetCategories) {
					categoryNames = ArrayUtil.append(categoryNames, assetCategory.getTitle(locale));
				}

				// Reuses the set already gathered for this structure, but stores it only when the
				// article has categories, so a structure whose articles have none never appears.
				// For example, articles of structure S with {A,B} and {B,C} leave S mapped to
				// {A,B,C}.
				Set<AssetCategory> assetCategoriesMap = articlesCategoriesMap.containsKey(ddmStructure) ? articlesCategoriesMap.get(ddmStructure) : new HashSet<AssetCategory>();

				if (Validator.isNotNull(assetCategories) && !assetCategories.isEmpty()) {

					// ASSET
					assetCategoriesMap.addAll(assetCategories);
					articlesCategoriesMap.put(ddmStructure, assetCategoriesMap);
				}
			}
		}

		for (Map.Entry<DDMStructure, Set<AssetCategory>> entry : articlesCategoriesMap.entrySet()) {
			Map<AssetVocabulary, Set<AssetCategory>> vocabularyCategoriesMap = new HashMap<>();

			DDMStructure ddmStructure = entry.getKey();
			Set<AssetCategory> assetCategories = entry.getValue();

			// Regroups one structure's categories by vocabulary id, creating a set the first time
			// a vocabulary is seen.
			for (AssetCategory assetCategory : assetCategories) {

				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(assetCategory.getVocabularyId());

				if (vocabularyCategoriesMap.containsKey(assetVocabulary)) {

					Set<AssetCategory> cats = vocabularyCategoriesMap.get(assetVocabulary);

					cats.add(assetCategory);
					vocabularyCategoriesMap.put(assetVocabulary, cats);
				}
				else {

					Set<AssetCategory> cats = new HashSet<>();
					cats.add(assetCategory);
					vocabularyCategoriesMap.put(assetVocabulary, cats);
				}
			}

			// One structure line is always logged per structure, even when both show flags are
			// off.
			_log.info("DDMStructure: " + ddmStructure.getName(locale));
			for (Map.Entry<AssetVocabulary, Set<AssetCategory>> vocabularyCategoriesMapEntry : vocabularyCategoriesMap.entrySet()) {

				AssetVocabulary assetVocabulary = vocabularyCategoriesMapEntry.getKey();
				Set<AssetCategory> cats = vocabularyCategoriesMapEntry.getValue();

				if (showVocabularies) {
					_log.info("VocabularyId: " + assetVocabulary.getVocabularyId() + ", name: " + assetVocabulary.getName() + ", title: " + assetVocabulary.getTitle(locale));
				}

				if (showCategories) {
					for (AssetCategory cat : cats) {
						_log.info("CategoryId: " + cat.getCategoryId() + ", name: " + cat.getName() + ", title: " + cat.getTitle(locale));
					}
				}
			}
		}
	}

	/**
	 * Removes inline style attributes from the content of the selected articles. The new content
	 * is written back only when "update" is true, and the before and after text is logged at debug
	 * level either way.
	 */
	public static void cleanStylesFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String portletId = (String)actionRequest.getAttribute("PORTLET_ID");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		// SERVICE_CONTEXT
		ServiceContext serviceContext = new ServiceContext();

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("ddmStructureKey: " + structureKey);
		_log.info("update: " + update);

		List<JournalArticle> journalArticles = Collections.emptyList();
		if (Validator.isNotNull(structureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}
		for (JournalArticle journalArticle : journalArticles) {

			_log.info("JournalArticle: " + journalArticle.getUrlTitle());

			String content = journalArticle.getContent();
			if (content.indexOf("style") > 0) {
				_log.debug("PRE: " + content);

				// Cuts out each style=" through the next quote, including the delimiters. For
				// example, <p style="color:red">x</p> becomes <p >x</p>.
				content = StringUtil.stripBetween(content, "style=\"", "\"");

				_log.debug("POS: " + content);

				if (update) {
					// Writes to the same version that was read, so no new article version is
					// created.
					JournalArticleLocalServiceUtil.updateContent(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion(), content);
				}
			}
		}
	}

	/**
	 * Sets every selected article to expired with the given expiration date, or back to approved
	 * when the "expiration" flag is false. No flag guards the run, so calling it always changes
	 * status.
	 */
	public static void expirationJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String portletId = (String)actionRequest.getAttribute("PORTLET_ID");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd", locale, timeZone);

		// SERVICE_CONTEXT
		ServiceContext serviceContext = new ServiceContext();

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		boolean expiration = ParamUtil.getBoolean(actionRequest, "expiration");
		// Parsed as yyyy-MM-dd in the user's locale and time zone, and falls back to the current
		// time when the parameter is absent or cannot be parsed.
		Date expirationDate = ParamUtil.getDate(actionRequest, "expirationDate", dateFormat, new Date());

		_log.debug("ddmStructureKey: " + structureKey);
		_log.debug("expiration: " + expiration);
		_log.debug("expirationDate: " + expirationDate);

		List<JournalArticle> journalArticles = Collections.emptyList();
		if (Validator.isNotNull(structureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}
		for (JournalArticle journalArticle : journalArticles) {

			_log.debug("JournalArticle: " + journalArticle.getUrlTitle());

			if (expiration) {

				// The date is set on the model that is passed to updateStatus, so it travels with
				// the status change. The approve branch does not touch the expiration date already
				// stored.
				journalArticle.setExpirationDate(expirationDate);
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
				JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_EXPIRED, null, serviceContext, null);
			}
			else {

				journalArticle.setStatus(WorkflowConstants.STATUS_APPROVED);
				JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_APPROVED, null, serviceContext, null);
			}
		}
	}

	/**
	 * Grants or revokes the listed action ids for one role on each selected article, at individual
	 * resource scope. Nothing changes unless the role exists, at least one action id is given and
	 * the selection is non-empty. The closing log line is written in every case.
	 */
	public static void permissionsJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		String portletId = (String)actionRequest.getAttribute("PORTLET_ID");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		String[] actionIds = ParamUtil.getStringValues(actionRequest, "actionIds");
		long roleId = ParamUtil.getLong(actionRequest, "roleId");
		boolean enabled = ParamUtil.getBoolean(actionRequest, "enabled");

		_log.debug("ddmStructureKey: " + structureKey);
		_log.info("actionIds: " + StringUtil.merge(actionIds));
		_log.info("roleId: " + roleId);
		_log.info("enabled: " + enabled);

		Role role = RoleLocalServiceUtil.fetchRole(roleId);

		List<JournalArticle> journalArticles = Collections.emptyList();
		if (Validator.isNotNull(structureKey)) {
			journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
		}
		else {
			journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		}

		if (Validator.isNotNull(role)
				&& !ArrayUtil.isEmpty(actionIds)
				&& !journalArticles.isEmpty())
		{

			for (JournalArticle journalArticle : journalArticles) {

				_log.debug("JournalArticle: " + journalArticle.getUrlTitle());

				String className = JournalArticle.class.getName();
				// The resource key is resourcePrimKey, which is shared by all versions, so
				// repeated versions in the list repeat the same permission write.
				String primKey = String.valueOf(journalArticle.getResourcePrimKey());
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;

				if (enabled) {

					// Sets the role's actions on this resource to exactly the given action ids.
					ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, role.getRoleId(), actionIds);
				}
				else {

					// Revoking goes one action at a time and leaves the role's other actions on
					// the resource as they are.
					for (String actionId : actionIds) {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, className, scope, primKey, roleId, actionId);
					}
				}
			}
		}

		_log.debug("Permisos refrescados");
	}

	/**
	 * Makes "total" copies of the article with the given articleId in the scope group. Each copy
	 * gets a generated id and a title in the user's locale made of the original title, a space and
	 * the copy number; for example, "News" with total 2 yields "News 1" and "News 2". An unknown
	 * id, or a total of zero or less, creates nothing.
	 */
	public static void duplicateJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("duplicateJournalArticles");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		// VARIABLES
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		int total = ParamUtil.getInteger(actionRequest, "total");

		// ARTICLE
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
		if (Validator.isNotNull(journalArticle)) {

			boolean autoArticleId = true;
			double version = journalArticle.getVersion();
			String newArticleId = "";

			for (int i = 1; i <= total ; i++) {

				// With autoArticleId true the service generates the id, so the empty newArticleId
				// is not used as a key. Each copy is taken from the source article's current
				// version.
				JournalArticle clone = JournalArticleLocalServiceUtil.copyArticle(userId, scopeGroupId, journalArticle.getArticleId(), newArticleId, autoArticleId, version);

				Map<Locale, String> titleMap = new HashMap<>();
				String title = journalArticle.getTitle(locale) + " " + i;
				titleMap.put(locale, title);

				clone.setTitleMap(titleMap);

				JournalArticleLocalServiceUtil.updateJournalArticle(clone);

				_log.info("Creando articulo: (" + i + " de " + total + ")");
			}
		}
	}

	/**
	 * Makes one template the template of every article of that template's structure, either in the
	 * current site or in every site of the company. It then deletes the templates listed in
	 * "deleteTemplateIds". Nothing happens when the template or its structure cannot be found.
	 */
	public static void updateArticlesDefaultTemplate(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.debug("updateArticlesDefaultTemplate ");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		Locale locale = themeDisplay.getLocale();

		// VARIABLES
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		long templateId = ParamUtil.getLong(actionRequest, "templateId");
		String scope = ParamUtil.getString(actionRequest, "scope");
		String[] deleteTemplateIds = ParamUtil.getStringValues(actionRequest, "deleteTemplateIds");

		// TEMPLATE
		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		// The template's classPK is read as the id of its structure, so a template not bound to a
		// structure gives a null structure and stops the method.
		DDMStructure ddmStructure = Validator.isNotNull(ddmTemplate) ? DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK()) : null;
		long classNameId =  ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);

		_log.debug("ddmStructure: " + (Validator.isNotNull(ddmStructure) ? ddmStructure.getStructureId() : null));
		_log.debug("ddmTemplate: " + (Validator.isNotNull(ddmTemplate) ? ddmTemplate.getTemplateId() : null));
		_log.debug("scope: " + scope);
		_log.debug("update: " + update);
		_log.debug("deleteTemplateIds: " + StringUtil.merge(deleteTemplateIds));

		if (Validator.isNotNull(ddmStructure) && Validator.isNotNull(ddmTemplate)) {

			if (Validator.equals(scope, "group")) {

				_log.debug("group: " + themeDisplay.getScopeGroup().getDescriptiveName(locale));

				updateArticlesDefaultTemplate(scopeGroupId, ddmStructure.getStructureKey(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
			}
			else {

				// Any scope value other than "group", including an empty one, goes company-wide.
				// Groups that are not sites are skipped.
				List<Group> groups = GroupLocalServiceUtil.getCompanyGroups(companyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
				for (Group group : groups) {

					if (group.isSite()) {

						_log.debug("group: " + group.getDescriptiveName(locale));

						updateArticlesDefaultTemplate(group.getGroupId(), ddmStructure.getStructureKey(), ddmTemplate.getTemplateKey(), ddmTemplate.getTemplateId(), classNameId, update);
					}
				}
			}

			// DELETE TEMPLATES
			if (Validator.isNotNull(deleteTemplateIds) && deleteTemplateIds.length > 0) {

				for (String deleteTemplateId : deleteTemplateIds) {
					// Deletion does not depend on the "update" flag, so a dry run still removes
					// the listed templates. Ids that are not numbers become 0 through GetterUtil.
					DDMTemplateLocalServiceUtil.deleteDDMTemplate(GetterUtil.getLong(deleteTemplateId));
				}
			}
		}
	}

	/**
	 * Per-group worker for the method above. With "update" true, it relinks every article row of
	 * the structure to templateId. Articles whose template key differs also get the new key saved
	 * and a progress line logged. With "update" false, it changes nothing and logs nothing per
	 * article.
	 */
	private static void updateArticlesDefaultTemplate(long groupId, String structureKey, String templateKey, long templateId, long classNameId, boolean update) {

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(groupId, structureKey);
		if (Validator.isNotNull(journalArticles) && journalArticles.size() > 0) {

			int count = journalArticles.size();
			int i = 1;
			for (JournalArticle journalArticle : journalArticles) {

				if (update) {

					// The counter advances only for articles that change. For example, with 10
					// articles of which 3 differ, the lines read 1, 2 and 3 "de" 10.
					if (!Validator.equals(journalArticle.getDDMTemplateKey(), templateKey)) {

						// TEMPLATE_LINK
						DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);

						// JOURNAL_ARTICLE
						journalArticle.setDDMTemplateKey(templateKey);
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

						_log.debug("Articulo [UPDATE]: {urlTitle: " + journalArticle.getUrlTitle() + "} (" + (i++) + "' de '" + count + ")");
					}
					else {

						// TEMPLATE_LINK
						DDMTemplateLinkLocalServiceUtil.updateTemplateLink(classNameId, journalArticle.getId(), templateId);
					}
				}
			}
		}
		else {
			_log.debug("No se han encontrado articulos para la estructura '" + structureKey + "'");
		}
	}

	/**
	 * Two independent deletions that can both run in one call. A non-empty "articleId" deletes
	 * that article id in the scope group through the service context built from the request. A
	 * non-zero "id" deletes the single article row with that primary key.
	 */
	public static void deleteJournalArticle(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("deleteJournalArticle");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		// SERVICE_CONTEXT
		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);

		// VARIABLES
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		long id = ParamUtil.getLong(actionRequest, "id");

		_log.info("articleId: " + articleId);
		_log.info("id: " + id);

		if (Validator.isNotNull(articleId)) {
			JournalArticleLocalServiceUtil.deleteArticle(scopeGroupId, articleId, serviceContext);
		}
		// An id of 0 is what ParamUtil returns when the parameter is absent, so 0 means no row was
		// requested.
		if (!Validator.equals(id, 0)) {
			JournalArticleLocalServiceUtil.deleteJournalArticle(id);
		}
	}

	/**
	 * Deletes articles without any update flag. With a structure key, each row of that structure
	 * in the scope group is deleted one by one; without one, every article in the scope group is
	 * deleted in a single service call.
	 */
	public static void deleteJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("deleteJournalArticles");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");

		if (Validator.isNotNull(structureKey)) {

			List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey);
			for (JournalArticle journalArticle : journalArticles) {

				// DELETE
				JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
			}
		}
		else {

			// DELETE
			JournalArticleLocalServiceUtil.deleteArticles(scopeGroupId);
		}
	}

	/**
	 * Rebuilds the search index for the scope group's articles, reindexing only a row that is the
	 * latest version of its article id. Older version rows in the list are skipped.
	 */
	public static void reindexJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("reindexJournalArticles");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
		for (JournalArticle journalArticle : journalArticles) {

			boolean isLatestVersion = JournalArticleLocalServiceUtil.isLatestVersion(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion());
			if (isLatestVersion) {
				indexer.reindex(journalArticle);
			}
		}
	}

	/**
	 * Filters the scope group's articles, optionally narrowed by structure key, by asset
	 * categories and tags, and stores the matches in the request attribute "articles". An article
	 * matches when it is the latest version, or is in the trash, and has an asset entry. It must
	 * also share at least one category with "assetCategoryIds" and at least one tag with
	 * "assetTagNames", where an empty filter list matches anything. For example, with categories
	 * {5} given and no tags, an article with categories {3,5} is kept.
	 */
	public static void getJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("getJournalArticles");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();

		// VARIABLES
		String structureKey = ParamUtil.getString(actionRequest, "structureKey");
		long[] assetCategoryIds = ParamUtil.getLongValues(actionRequest, "assetCategoryIds");
		String[] assetTagNames = ParamUtil.getStringValues(actionRequest, "assetTagNames");

		_log.info("structureKey: " + structureKey);
		_log.info("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));
		_log.info("assetTagNames: " + StringUtil.merge(assetTagNames));

		List<JournalArticle> results = new ArrayList<>();
		List<JournalArticle> journalArticles = Validator.isNotNull(structureKey)
				? JournalArticleLocalServiceUtil.getStructureArticles(scopeGroupId, structureKey)
				: JournalArticleLocalServiceUtil.getArticles(scopeGroupId);

		for (JournalArticle journalArticle : journalArticles) {

			try {
				boolean hasStructure = false;
				boolean hasCategory = false;
				boolean hasTag = false;
				boolean isLatestVersion = false;

				// Trashed articles skip the latest-version check and are treated as current.
				if (journalArticle.isInTrash()) {
					isLatestVersion = true;
				}
				else {
					isLatestVersion = JournalArticleLocalServiceUtil.isLatestVersion(scopeGroupId, journalArticle.getArticleId(), journalArticle.getVersion());
				}

				if (isLatestVersion){

					AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
					if (Validator.isNotNull(assetEntry)) {

						long[] categoryIds = assetEntry.getCategoryIds();
						String[] tagNames = assetEntry.getTagNames();

						// CATEGORIES
						if (Validator.isNotNull(assetCategoryIds) && assetCategoryIds.length > 0) {
							for (long categoryId : categoryIds) {
								if (ArrayUtil.contains(assetCategoryIds, categoryId)) {

									hasCategory = true;
									break;
								}
							}
						}
						else {
							hasCategory = true;
						}

						// TAGS
						if (Validator.isNotNull(assetTagNames) && assetTagNames.length > 0) {
							for (String tagName : tagNames) {
								if (ArrayUtil.contains(assetTagNames, tagName)) {

									hasTag = true;
									break;
								}
							}
						}
						else {
							hasTag = true;
						}

						if (hasCategory && hasTag) {

							results.add(journalArticle);
						}
					}
				}
				_log.debug(journalArticle.getUrlTitle() + "-" + hasStructure + "-" + hasCategory + "-" + hasTag);

			} catch (Exception e) {
				_log.error(e);
			}

		}

		if (_log.isDebugEnabled()) {
			for (JournalArticle article : results) {
				_log.debug(article.getUrlTitle());
			}
		}

		// Set even when nothing matched, so a reader of "articles" gets an empty list rather than
		// no attribute.
		actionRequest.setAttribute("articles", results);
	}


	/**
	 * Creates "total" sample articles in the scope group's root folder from the company group's
	 * BASIC-WEB-CONTENT structure and its first template, with guest permissions added. If the
	 * structure cannot be found, nothing is created.
	 */
	public static void createDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("journalGenerator");

		// THEME
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", siteDefaultLocale);
		format.setTimeZone(themeDisplay.getTimeZone());

		// SERVICE_CONTEXT
		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
		// The service context comes from the request, so request values such as permissions and
		// workflow apply to each new article.
		serviceContext.setAddGuestPermissions(true);

		// VARIABLES
		int total = ParamUtil.getInteger(actionRequest, "total");

		// Looked up in the company group, where shared structures live, by the JournalArticle
		// class name id and structure key.
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchStructure(companyGroupId, PortalUtil.getClassNameId(JournalArticle.class), "BASIC-WEB-CONTENT");

		if (Validator.isNotNull(ddmStructure) && Validator.isNotNull(ddmStructure.getTemplates())) {

			DDMTemplate ddmTemplate = ddmStructure.getTemplates().get(0);

			// STRUCTURE
			String structureKey = ddmStructure.getStructureKey();
			String templateKey = ddmTemplate.getTemplateKey();

			// MAPS
			Map<Locale, String> titleMap = new HashMap<>();
			Map<Locale, String> descriptionMap = new HashMap<>();
			descriptionMap.put(siteDefaultLocale, "Lorem Ipsum generator");

			// CONTENT
			String content = "<?xml version=\"1.0\"?>" +
			"<root available-locales=\""+LanguageUtil.getLanguageId(siteDefaultLocale)+"\" default-locale=\""+LanguageUtil.getLanguageId(siteDefaultLocale)+"\">"+
				"<dynamic-element name=\"content\" type=\"text_area\" index-type=\"text\" instance-id=\"mggl\">"+
					"<dynamic-content language-id=\""+LanguageUtil.getLanguageId(siteDefaultLocale)+"\"><![CDATA[<p>Lorem ipsum dolor sit amet, nutrix ignoras una civitatis intelligitur sicut autem est cum. Una in rei completo litus tuos sed, crescente mihi Tyrum ad suis caelo in. Tharsis ratio agens his domino nostrud exercitu necessitate sit dolor Jesus Circumdat. Credo puella ut libertatem petitiones. Iussit in fuerat est amet consensit cellula filia navem, sit in rei civibus nescis admonente iustum.</p>]]></dynamic-content>"+
				" </dynamic-element>"+
			"</root>";

			for (int i = 1; i <= total ; i++) {

				try {

					// For example, pass 3 gives the title "3 Lorem Ipsum generator".
					titleMap.put(siteDefaultLocale, i + " Lorem Ipsum generator");

					// CREATE
					JournalArticleLocalServiceUtil.addArticle(userId, scopeGroupId, JournalFolderConstants.DEFAULT_PARENT_FOLDER_ID, titleMap, descriptionMap, content, structureKey, templateKey, serviceContext);

					_log.info("Creando articulo: " + i + " de " + total);
				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
	}

}
