/*
 * Admin toolbox portlet that takes form actions and resource requests and hands each one, with its
 * request and response untouched, to a static helper in the utils package. Every action handler
 * takes the same two steps: it runs the helper, then sets the tabs render parameter. The render
 * phase that follows therefore gets a tabs value naming the area the action belongs to, such as
 * articles, pages, structures or database. Resource requests are routed by resource ID to export
 * and lookup helpers that write straight to the response. The only state held here is the logger.
 */
package as.asac.asacutils.portlet;

import as.asac.asacutils.utils.CalendarBookingUtils;
import as.asac.asacutils.utils.DDMStructureUtils;
import as.asac.asacutils.utils.DDMTemplateUtils;
import as.asac.asacutils.utils.DataBaseUtils;
import as.asac.asacutils.utils.DocumentsUtils;
import as.asac.asacutils.utils.IndexerUtils;
import as.asac.asacutils.utils.JournalUtils;
import as.asac.asacutils.utils.LayoutUtils;
import as.asac.asacutils.utils.MailUtils;
import as.asac.asacutils.utils.PortletUtils;
import as.asac.asacutils.utils.PreferencesUtil;
import as.asac.asacutils.utils.VocabulariesUtils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.ProcessAction;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Registers the class as an OSGi portlet service named AsacUtils, activated as soon as it can be,
 * which renders /view.jsp by default. The hidden display category keeps it out of the normal
 * application menu, and expiration-cache=0 turns off render caching. Preferences are owned by the
 * group and not unique per layout, so every page of a site that carries the portlet shares one
 * preference set. Only the power-user and user role refs are declared.
 */
@Component(
		immediate = true, 
		property = { 
				"com.liferay.portlet.add-default-resource=true", 
				"com.liferay.portlet.display-category=category.hidden",
				"com.liferay.portlet.layout-cacheable=true",
				"com.liferay.portlet.preferences-owned-by-group=true",
				"com.liferay.portlet.preferences-unique-per-layout=false",
				"com.liferay.portlet.private-request-attributes=false",
				"com.liferay.portlet.private-session-attributes=false",
				"com.liferay.portlet.render-weight=50",
				"com.liferay.portlet.use-default-template=true",
				"javax.portlet.display-name=Herramientas",
				"javax.portlet.expiration-cache=0",
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=/view.jsp",
				"javax.portlet.name=AsacUtils",
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user", 
				"javax.portlet.supports.mime-type=text/html",
				"com.liferay.portlet.header-portlet-css=/css/main.css"	
		},
		service = Portlet.class
	)
public class AsacUtilsPortlet extends MVCPortlet {

	// Per-instance logger, written only by layoutPermissionGuest and serveResource; the static
	// handlers below cannot reach it because it is not static.
	private Log log = LogFactoryUtil.getLog(AsacUtilsPortlet.class);

	// The name in @ProcessAction is what the submitted action name must match; the Java method
	// name plays no part in routing, so a handler may carry a different name from its action.
	@ProcessAction(name = "ddmStructureMove")
	public void ddmStructureMove(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// The helper does all the work and reads whatever parameters it needs from actionRequest;
		// if it throws, the exception propagates and the tabs parameter below is never set.
		DDMStructureUtils.ddmStructureMove(actionRequest, actionResponse);
		// Runs only after a normal return, so the render phase gets tabs=structures for this
		// action; each handler below repeats this pattern with its own tab value.
		actionResponse.setRenderParameter("tabs", "structures");
	}

	@ProcessAction(name = "vocabularyPermissionsGuest")
	public void vocabularyPermissionsGuest(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		VocabulariesUtils.vocabularyPermissionsGuest(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "vocabularies");
	}

	@ProcessAction(name = "updateArticlesDisplayPage")
	public void updateArticlesDisplayPage(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.updateArticlesDisplayPage(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// The action name is spelled chechkArticlesCategories, so the submitting form must use that
	// exact string, while the helper called is checkArticlesCategories.
	@ProcessAction(name = "chechkArticlesCategories")
	public void chechkArticlesCategories(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.checkArticlesCategories(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "cleanStylesFromJournalArticles")
	public void cleanStylesFromJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.cleanStylesFromJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "expirationJournalArticles")
	public void expirationJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.expirationJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "addPageToSites")
	public void addPageToSites(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// Every LayoutUtils action here, and layoutHidden, layoutTemplates and
		// layoutPermissionGuest further down, returns to the same pages tab.
		LayoutUtils.addPageToSites(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "removeSiteTemplateReference")
	public void removeSiteTemplateReference(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.removeSiteTemplateReference(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "layoutMenuSiteTemplates")
	public void layoutMenuSiteTemplates(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.layoutMenuSiteTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "layoutPermissions")
	public void layoutPermissions(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.layoutPermissions(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "deleteLayouts")
	public void deleteLayouts(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.deleteLayouts(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "permissionsJournalArticles")
	public void permissionsJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.permissionsJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// updatePortletPreferences and comparePreferences call two different helper classes,
	// PortletUtils and PreferencesUtil, but both return to the preferences tab.
	@ProcessAction(name = "updatePortletPreferences")
	public void updatePortletPreferences(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		PortletUtils.updatePortletPreferences(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "preferences");
	}

	// From here through getJournalArticles the handlers are static and declare no IOException, so
	// the helpers they call can throw no checked IOException, and they cannot use the instance
	// logger.
	@ProcessAction(name = "duplicateJournalArticles")
	public static void duplicateJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		JournalUtils.duplicateJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "updateArticlesDefaultTemplate")
	public static void updateArticlesDefaultTemplate(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		JournalUtils.updateArticlesDefaultTemplate(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	// This reindex lands on the indexer tab, whereas reindexJournalArticles and documentsReindex
	// go to the articles and documents tabs.
	@ProcessAction(name = "reindex")
	public static void reindex(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		IndexerUtils.reindex(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "indexer");
	}

	@ProcessAction(name = "ddmStructureDelete")
	public static void ddmStructureDelete(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		DDMStructureUtils.ddmStructureDelete(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "structures");
	}

	@ProcessAction(name = "deleteJournalArticle")
	public static void deleteJournalArticle(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		// Single-article deletion here and bulk deletion in deleteJournalArticles call separate
		// helpers, but both return to the articles tab.
		JournalUtils.deleteJournalArticle(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "comparePreferences")
	public static void comparePreferences(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		PreferencesUtil.comparePreferences(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "preferences");
	}

	// The sendMail action is handled by the method importUsers; forms must post the name sendMail,
	// and the result lands on the mail tab.
	@ProcessAction(name = "sendMail")
	public static void importUsers(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		MailUtils.sendMail(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "mail");
	}

	@ProcessAction(name = "deleteCalendar")
	public static void deleteCalendar(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		// deleteCalendar and deleteCalendarBookings both report back on the calendarbookings tab.
		CalendarBookingUtils.deleteCalendar(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "calendarbookings");
	}

	@ProcessAction(name = "ddmTemplatesADTMove")
	public static void ddmTemplatesADTMove(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		DDMTemplateUtils.ddmTemplatesADTMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name = "deleteJournalArticles")
	public static void deleteJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		JournalUtils.deleteJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "reindexJournalArticles")
	public static void reindexJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		JournalUtils.reindexJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "getJournalArticles")
	public static void getJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {
		// Even a lookup such as this runs as an action and returns nothing here, so the helper can
		// only hand results to the view through actionResponse.
		JournalUtils.getJournalArticles(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "deleteCalendarBookings")
	public void deleteCalendarBookings(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		CalendarBookingUtils.deleteCalendarBookings(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "calendarbookings");
	}

	@ProcessAction(name = "createDefaultContents")
	public void createDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		JournalUtils.createDefaultContents(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "articles");
	}

	@ProcessAction(name = "portletsSearch")
	public void portletsSearch(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// portletsSearch and deletePortletLayout both show on the portlets tab, although the
		// latter calls LayoutUtils rather than PortletUtils.
		PortletUtils.portletsSearch(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "portlets");
	}

	@ProcessAction(name = "deletePortletLayout")
	public void deletePortletLayout(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.deletePortletLayout(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "portlets");
	}

	@ProcessAction(name = "ddmTemplatesSearchTemplates")
	public void ddmTemplatesSearchTemplates(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		DDMTemplateUtils.searchTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name = "ddmTemplatesUpdateTemplatesView")
	public void ddmTemplatesUpdateTemplatesView(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		DDMTemplateUtils.updateTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "templates");
	}

	@ProcessAction(name = "update")
	public void update(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// This handler passes the request through without reading any parameter;
		// DataBaseUtils.update alone decides what is executed, and query below follows the same
		// path to the same database tab.
		DataBaseUtils.update(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "database");
	}

	@ProcessAction(name = "query")
	public void query(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		DataBaseUtils.query(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "database");
	}

	@ProcessAction(name = "layoutHidden")
	public void layoutHidden(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.layoutHidden(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "layoutTemplates")
	public void layoutTemplates(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		LayoutUtils.layoutTemplates(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "pages");
	}

	@ProcessAction(name = "layoutPermissionGuest")
	public void layoutPermissionGuest(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// Debug lines bracket the helper call, and the second is logged only if
		// layoutPermissionsGuest returns normally. An "Estableciendo permisos GUEST" entry with no
		// "Tarea FINALIZADA" after it therefore marks a run that threw.
		log.debug("Estableciendo permisos GUEST");
		LayoutUtils.layoutPermissionsGuest(actionRequest, actionResponse);
		log.debug("Tarea FINALIZADA");
		actionResponse.setRenderParameter("tabs", "pages");
	}
	
	
	// Documentos
	@ProcessAction(name = "documentsReindex")
	public void documentsReindex(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		DocumentsUtils.documentsReindex(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}
	
	@ProcessAction(name = "documentsPreview")
	public void documentsPreview(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// The documentsPreview action is served by the helper refreshThumbs, so the action name
		// and helper name differ.
		DocumentsUtils.refreshThumbs(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}
	
	@ProcessAction(name = "documentsPermissionView")
	public void documentsPermissionView(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		DocumentsUtils.documentsPermissionView(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "documents");
	}

	// Vocabulary
	@ProcessAction(name = "vocabularyMove")
	public void vocabularyMove(ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortalException, SystemException {
		// vocabularyMove and vocabularyPermissionsGuest both return to the vocabularies tab.
		VocabulariesUtils.vocabularyMove(actionRequest, actionResponse);
		actionResponse.setRenderParameter("tabs", "vocabularies");
	}

	// Overrides MVCPortlet's serveResource without calling super, so only the resource IDs listed
	// in the switch produce output. Resource requests have no render phase after them, which is
	// why no tabs parameter is set here.
	public void serveResource(ResourceRequest request, ResourceResponse response)
			throws PortletException, IOException {
		// A null resource ID would make the String switch below throw NullPointerException, since
		// a Java switch on a String dereferences the value.
		String resourceID = request.getResourceID();
		// Logged at info level on every resource request, including IDs that match no case.
		log.info("serveResource:" + resourceID);

		switch (resourceID) {
			case "export": DDMStructureUtils.export(request, response); break;
			// Public and private layout exports share one helper; the third argument is false for
			// public pages and true for private ones.
			case "exportPublicLayouts": LayoutUtils.exportLayouts(request, response, false); break;
			case "exportPrivateLayouts": LayoutUtils.exportLayouts(request, response, true); break;
			case "getTemplates": DDMTemplateUtils.getTemplates(request, response); break;
			case "getLayoutsByTheme": LayoutUtils.getLayoutsByTheme(request, response); break;
			case "getParentLayoutName": LayoutUtils.getParentLayoutName(request, response); break;
			// Unknown IDs end here, leaving the response empty with no error raised.
			default: break;
		}
	}

}
