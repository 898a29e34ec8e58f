/**
 * Part of the stand-in for the Liferay portal: the services of its modules (journal, dynamic data mapping,
 * calendar, asset display pages, site navigation), in memory, each with only the members that the project (or a
 * portal class that it uses) calls, doing what the portal's do. They are registered in the stand-in's OSGi
 * framework, where their *LocalServiceUtil find them.
 */
package standin;

import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalService;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceWrapper;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarBookingLocalServiceWrapper;
import com.liferay.calendar.service.CalendarLocalService;
import com.liferay.calendar.service.CalendarLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.exception.RequiredStructureException;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.model.DDMTemplateLink;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceWrapper;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portlet.asset.model.impl.AssetEntryImpl;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalService;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceWrapper;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalService;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceWrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Modules {

	public static void register() {
		Boot.register(AssetDisplayPageEntryLocalService.class, new AssetDisplayPageEntries());
		Boot.register(CalendarBookingLocalService.class, new CalendarBookings());
		Boot.register(CalendarLocalService.class, new Calendars());
		Boot.register(DDMStructureLocalService.class, new Structures());
		Boot.register(DDMTemplateLinkLocalService.class, new TemplateLinks());
		Boot.register(DDMTemplateLocalService.class, new Templates());
		Boot.register(JournalArticleLocalService.class, new Articles());
		Boot.register(SiteNavigationMenuItemLocalService.class, new SiteNavigationMenuItems());
		Boot.register(SiteNavigationMenuLocalService.class, new SiteNavigationMenus());
	}

	public static class Articles extends JournalArticleLocalServiceWrapper {

		/**
		 * The wrapped service is null, so any member not overridden in this class fails with a
		 * NullPointerException instead of doing the portal's work. The same holds for every
		 * service class in this file.
		 */
		public Articles() {
			super(null);
		}

		/**
		 * A new approved article, version 1.0 under a new article id, with its asset entry.
		 */
		@Override
		public JournalArticle addArticle(
			long userId, long groupId, long folderId, Map<Locale, String> titleMap,
			Map<Locale, String> descriptionMap, String content, String ddmStructureKey, String ddmTemplateKey,
			ServiceContext serviceContext) {

			JournalArticle article = Model.create(JournalArticle.class);

			article.setGroupId(groupId);
			article.setCompanyId(GroupLocalServiceUtil.fetchGroup(groupId).getCompanyId());
			article.setUserId(userId);
			article.setFolderId(folderId);
			article.setTitleMap(titleMap);
			article.setDescriptionMap(descriptionMap);
			article.setContent(content);
			article.setDDMStructureKey(ddmStructureKey);
			article.setDDMTemplateKey(ddmTemplateKey);

			// The service context is ignored and the article is stored as approved at once. The
			// portal takes the status from the service context's workflow action and starts the
			// workflow.
			return _add(article, true);
		}

		@Override
		public JournalArticle copyArticle(
				long userId, long groupId, String oldArticleId, String newArticleId, boolean autoArticleId,
				double version)
			throws PortalException {

			JournalArticle article = Services.found(
				fetchArticle(groupId, oldArticleId, version), JournalArticle.class,
				"the article id " + oldArticleId + " and version " + version);

			article.setUserId(userId);
			article.setArticleId(newArticleId);

			return _add(article, autoArticleId);
		}

		@Override
		public JournalArticle deleteArticle(JournalArticle article) {
			Store.delete(JournalArticle.class, article.getId());

			if (Store.find(JournalArticle.class, "resourcePrimKey", article.getResourcePrimKey()).isEmpty()) {
				AssetEntry assetEntry = Store.first(
					AssetEntry.class, "classNameId", PortalUtil.getClassNameId(JournalArticle.class), "classPK",
					article.getResourcePrimKey());

				if (assetEntry != null) {
					Store.delete(AssetEntry.class, assetEntry.getEntryId());
				}
			}

			return article;
		}

		@Override
		public void deleteArticle(long groupId, String articleId, ServiceContext serviceContext) {
			for (JournalArticle article : Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)) {
				deleteArticle(article);
			}
		}

		@Override
		public void deleteArticles(long groupId) {
			for (JournalArticle article : getArticles(groupId)) {
				deleteArticle(article);
			}
		}

		@Override
		public JournalArticle deleteJournalArticle(long id) throws PortalException {
			return deleteArticle(Services.require(JournalArticle.class, id));
		}

		@Override
		public JournalArticle fetchArticle(long groupId, String articleId) {
			JournalArticle latest = null;

			for (JournalArticle article : Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)) {
				if ((latest == null) || (article.getVersion() > latest.getVersion())) {
					latest = article;
				}
			}

			return latest;
		}

		@Override
		public JournalArticle fetchArticle(long groupId, String articleId, double version) {
			return Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version);
		}

		@Override
		public List<JournalArticle> getArticles(long groupId) {
			return Store.find(JournalArticle.class, "groupId", groupId);
		}

		@Override
		public List<JournalArticle> getJournalArticles(int start, int end) {
			// Start and end are ignored and every stored article is returned, where the portal
			// returns only the rows from start to end.
			return Store.find(JournalArticle.class);
		}

		@Override
		public List<JournalArticle> getStructureArticles(long groupId, String ddmStructureKey) {
			return Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureKey", ddmStructureKey);
		}

		@Override
		public boolean isLatestVersion(long groupId, String articleId, double version) {
			JournalArticle latest = fetchArticle(groupId, articleId);

			return (latest != null) && (latest.getVersion() == version);
		}

		@Override
		public JournalArticle updateContent(long groupId, String articleId, double version, String content)
			throws PortalException {

			JournalArticle article = fetchArticle(groupId, articleId, version);

			// An article that is not found gives a NullPointerException here, where the portal
			// throws NoSuchArticleException.
			article.setContent(content);

			return Store.update(article);
		}

		@Override
		public JournalArticle updateJournalArticle(JournalArticle article) {
			return Store.update(article);
		}

		@Override
		public JournalArticle updateStatus(
			long userId, JournalArticle article, int status, String articleURL, ServiceContext serviceContext,
			Map<String, Serializable> workflowContext) {

			article.setStatus(status);
			article.setStatusByUserId(userId);

			return Store.update(article);
		}

		private JournalArticle _add(JournalArticle article, boolean autoArticleId) {
			long resourcePrimKey = Store.nextId();

			if (autoArticleId) {
				article.setArticleId(String.valueOf(resourcePrimKey));
			}

			article.setId(resourcePrimKey);
			article.setResourcePrimKey(resourcePrimKey);
			article.setVersion(1.0);
			article.setStatus(WorkflowConstants.STATUS_APPROVED);

			String urlTitle = FriendlyURLNormalizerUtil.normalize(article.getTitle(LocaleUtil.getSiteDefault()));
			long groupId = article.getGroupId();

			article.setUrlTitle(urlTitle);

			for (int i = 1; Store.first(JournalArticle.class, "groupId", groupId, "urlTitle", article.getUrlTitle()) != null; i++) {
				article.setUrlTitle(urlTitle + "-" + i);
			}

			AssetEntry assetEntry = new AssetEntryImpl();

			assetEntry.setGroupId(article.getGroupId());
			assetEntry.setCompanyId(article.getCompanyId());
			assetEntry.setClassNameId(PortalUtil.getClassNameId(JournalArticle.class));
			assetEntry.setClassPK(resourcePrimKey);

			Store.add(assetEntry);

			return Store.add(article);
		}

	}

	public static class AssetDisplayPageEntries extends AssetDisplayPageEntryLocalServiceWrapper {

		public AssetDisplayPageEntries() {
			super(null);
		}

		@Override
		public AssetDisplayPageEntry addAssetDisplayPageEntry(
			long userId, long groupId, long classNameId, long classPK, long layoutPageTemplateEntryId, int type,
			ServiceContext serviceContext) {

			AssetDisplayPageEntry entry = Model.create(AssetDisplayPageEntry.class);

			entry.setUserId(userId);
			entry.setGroupId(groupId);
			entry.setClassNameId(classNameId);
			entry.setClassPK(classPK);
			entry.setLayoutPageTemplateEntryId(layoutPageTemplateEntryId);
			entry.setType(type);

			return Store.add(entry);
		}

		@Override
		public void deleteAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			AssetDisplayPageEntry entry = fetchAssetDisplayPageEntry(groupId, classNameId, classPK);

			// A missing entry gives a NullPointerException here, where the portal throws its
			// no-such-entry exception.
			Store.delete(AssetDisplayPageEntry.class, entry.getAssetDisplayPageEntryId());
		}

		@Override
		public AssetDisplayPageEntry fetchAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			return Store.first(
				AssetDisplayPageEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK);
		}

	}

	public static class CalendarBookings extends CalendarBookingLocalServiceWrapper {

		public CalendarBookings() {
			super(null);
		}

		@Override
		public CalendarBooking deleteCalendarBooking(CalendarBooking calendarBooking) {
			return Store.delete(CalendarBooking.class, calendarBooking.getCalendarBookingId());
		}

		@Override
		public List<CalendarBooking> getCalendarBookings(int start, int end) {
			// As in getJournalArticles, start and end are ignored here.
			return Store.find(CalendarBooking.class);
		}

		@Override
		public List<CalendarBooking> getCalendarBookings(long calendarId) {
			return Store.find(CalendarBooking.class, "calendarId", calendarId);
		}

	}

	public static class Calendars extends CalendarLocalServiceWrapper {

		public Calendars() {
			super(null);
		}

		@Override
		public Calendar deleteCalendar(long calendarId) throws PortalException {
			Calendar calendar = Services.require(Calendar.class, calendarId);

			for (CalendarBooking calendarBooking : CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId)) {
				CalendarBookingLocalServiceUtil.deleteCalendarBooking(calendarBooking);
			}

			return Store.delete(Calendar.class, calendar.getCalendarId());
		}

	}

	public static class SiteNavigationMenuItems extends SiteNavigationMenuItemLocalServiceWrapper {

		public SiteNavigationMenuItems() {
			super(null);
		}

		@Override
		public SiteNavigationMenuItem addSiteNavigationMenuItem(
			long userId, long groupId, long siteNavigationMenuId, long parentSiteNavigationMenuItemId, String type,
			int order, String typeSettings, ServiceContext serviceContext) {

			SiteNavigationMenuItem item = Model.create(SiteNavigationMenuItem.class);

			item.setUserId(userId);
			item.setGroupId(groupId);
			item.setSiteNavigationMenuId(siteNavigationMenuId);
			item.setParentSiteNavigationMenuItemId(parentSiteNavigationMenuItemId);
			item.setType(type);
			item.setOrder(order);
			item.setTypeSettings(typeSettings);

			return Store.add(item);
		}

		@Override
		public SiteNavigationMenuItem addSiteNavigationMenuItem(
			long userId, long groupId, long siteNavigationMenuId, long parentSiteNavigationMenuItemId, String type,
			String typeSettings, ServiceContext serviceContext) {

			return addSiteNavigationMenuItem(
				userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type,
				getSiteNavigationMenuItems(siteNavigationMenuId, parentSiteNavigationMenuItemId).size(), typeSettings,
				serviceContext);
		}

		@Override
		public List<SiteNavigationMenuItem> getSiteNavigationMenuItems(long siteNavigationMenuId) {
			return Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", siteNavigationMenuId);
		}

		@Override
		public List<SiteNavigationMenuItem> getSiteNavigationMenuItems(
			long siteNavigationMenuId, long parentSiteNavigationMenuItemId) {

			return Store.find(
				SiteNavigationMenuItem.class, "siteNavigationMenuId", siteNavigationMenuId,
				"parentSiteNavigationMenuItemId", parentSiteNavigationMenuItemId);
		}

	}

	public static class SiteNavigationMenus extends SiteNavigationMenuLocalServiceWrapper {

		public SiteNavigationMenus() {
			super(null);
		}

		@Override
		public List<SiteNavigationMenu> getSiteNavigationMenus(long groupId) {
			return Store.find(SiteNavigationMenu.class, "groupId", groupId);
		}

	}

	public static class Structures extends DDMStructureLocalServiceWrapper {

		public Structures() {
			super(null);
		}

		@Override
		public void deleteStructure(long structureId) throws PortalException {
			Services.require(DDMStructure.class, structureId);

			if (!Store.find(DDMTemplate.class, "classPK", structureId).isEmpty()) {
				throw new RequiredStructureException.MustNotDeleteStructureReferencedByTemplates(structureId);
			}

			Store.delete(DDMStructure.class, structureId);
		}

		@Override
		public DDMStructure fetchDDMStructure(long structureId) {
			return Store.get(DDMStructure.class, structureId);
		}

		@Override
		public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
			return Store.first(
				DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey);
		}

		/**
		 * With includeAncestorStructures, the structure of the site's company group when the site has none.
		 */
		@Override
		public DDMStructure fetchStructure(
			long groupId, long classNameId, String structureKey, boolean includeAncestorStructures) {

			DDMStructure structure = fetchStructure(groupId, classNameId, structureKey);

			Group group = GroupLocalServiceUtil.fetchGroup(groupId);

			if ((structure == null) && includeAncestorStructures && (group != null)) {
				// Only the company group is tried as a fallback. The portal also searches the
				// site's parent sites before the company group.
				structure = fetchStructure(
					GroupLocalServiceUtil.fetchCompanyGroup(group.getCompanyId()).getGroupId(), classNameId,
					structureKey);
			}

			return structure;
		}

		@Override
		public List<DDMStructure> getDDMStructures(int start, int end) {
			// As in getJournalArticles, start and end are ignored here.
			return Store.find(DDMStructure.class);
		}

		@Override
		public DDMStructure getStructure(long structureId) throws PortalException {
			return Services.require(DDMStructure.class, structureId);
		}

		@Override
		public DDMStructure updateDDMStructure(DDMStructure structure) {
			return Store.update(structure);
		}

	}

	public static class TemplateLinks extends DDMTemplateLinkLocalServiceWrapper {

		public TemplateLinks() {
			super(null);
		}

		@Override
		public DDMTemplateLink updateTemplateLink(long classNameId, long classPK, long templateId) {
			DDMTemplateLink link = Store.first(DDMTemplateLink.class, "classNameId", classNameId, "classPK", classPK);

			if (link == null) {
				link = Model.create(DDMTemplateLink.class);

				link.setClassNameId(classNameId);
				link.setClassPK(classPK);
				link.setTemplateId(templateId);

				return Store.add(link);
			}

			link.setTemplateId(templateId);

			return Store.update(link);
		}

	}

	public static class Templates extends DDMTemplateLocalServiceWrapper {

		public Templates() {
			super(null);
		}

		@Override
		public DDMTemplate deleteDDMTemplate(long templateId) throws PortalException {
			return Store.delete(DDMTemplate.class, Services.require(DDMTemplate.class, templateId).getTemplateId());
		}

		@Override
		public DDMTemplate fetchDDMTemplate(long templateId) {
			return Store.get(DDMTemplate.class, templateId);
		}

		@Override
		public DDMTemplate fetchTemplate(long templateId) {
			return fetchDDMTemplate(templateId);
		}

		@Override
		public DDMTemplate getDDMTemplate(long templateId) throws PortalException {
			return Services.require(DDMTemplate.class, templateId);
		}

		@Override
		public List<DDMTemplate> getDDMTemplates(int start, int end) {
			// As in getJournalArticles, start and end are ignored here.
			return Store.find(DDMTemplate.class);
		}

		@Override
		public List<DDMTemplate> getTemplates(long classPK) {
			return Store.find(DDMTemplate.class, "classPK", classPK);
		}

		@Override
		public List<DDMTemplate> getTemplates(long groupId, long classNameId) {
			return Store.find(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId);
		}

		@Override
		public List<DDMTemplate> getTemplatesByClassPK(long groupId, long classPK) {
			return Store.find(DDMTemplate.class, "groupId", groupId, "classPK", classPK);
		}

		@Override
		public DDMTemplate updateDDMTemplate(DDMTemplate template) {
			return Store.update(template);
		}

	}

}
