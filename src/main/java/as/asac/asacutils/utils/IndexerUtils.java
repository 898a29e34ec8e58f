/*
 * Rebuilds the search index for chosen kinds of portal content within one company. The public
 * reindex action reads the requested entity names from the request and dispatches each one to a
 * private helper. Every helper asks IndexerRegistryUtil for the indexer registered for its model
 * class, loads all rows of that model through its local service, and reindexes only the rows whose
 * company matches the caller's. The helpers share nothing but the class logger, so they can run in
 * any order. A search failure inside one helper ends only that helper's loop.
 */
package as.asac.asacutils.utils;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class IndexerUtils {
	
	/**
	 * Shared by every helper. A SearchException is logged here rather than rethrown, so a caller
	 * of reindex never sees it.
	 */
	private static Log log = LogFactoryUtil.getLog(IndexerUtils.class);

	/**
	 * Reindexes the groups of one company. Like the other helpers, it returns nothing and reports
	 * failures only through the log.
	 */
	private static void reindexGroups(long companyId) {

		try {
            
        	// The indexer is looked up in the registry by model class, and every object passed to
        	// it in the loop below is of that class.
        	Indexer indexer = IndexerRegistryUtil.getIndexer(Group.class);

            // ALL_POS for both start and end disables paging, so the whole table, for every
            // company, is loaded into memory before any filtering.
            List<Group> groups = GroupLocalServiceUtil.getGroups(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (Group result : groups) {
        		
                // Validator.equals compares the two long values, so an object is kept only when
                // its company id equals the argument, for example 20116 and 20116. Rows of other
                // companies are skipped without being touched.
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same load, filter and reindex pattern as the group helper, applied to organizations.
	 */
	private static void reindexOrganizations(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(Organization.class);

            List<Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (Organization result : organizations) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for users. The full user table is read before the company filter is applied.
	 */
	private static void reindexUsers(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);

            List<User> users = UserLocalServiceUtil.getUsers(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (User result : users) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for layouts, the portal pages of every site in the company.
	 */
	private static void reindexLayouts(long companyId) {

		try {

	    	Indexer indexer = IndexerRegistryUtil.getIndexer(Layout.class);

	        List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
	        
	        for (Layout result : layouts) {
	    		
	            if (Validator.equals(result.getCompanyId(), companyId)) {
	            
	            	indexer.reindex(result);
	            }
	        }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for dynamic data mapping structures of the company.
	 */
	private static void reindexStructures(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(DDMStructure.class);

            List<DDMStructure> structures = DDMStructureLocalServiceUtil.getDDMStructures(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (DDMStructure result : structures) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for dynamic data mapping templates of the company.
	 */
	private static void reindexTemplates(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(DDMTemplate.class);

            List<DDMTemplate> templates = DDMTemplateLocalServiceUtil.getDDMTemplates(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (DDMTemplate result : templates) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for asset categories. In the all case it runs before structures, templates and
	 * documents are reindexed.
	 */
	private static void reindexCategories(long companyId) {

    	try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(AssetCategory.class);

            List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getAssetCategories(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (AssetCategory result : assetCategories) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for asset tags of the company.
	 */
	private static void reindexTags(long companyId) {

    	try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(AssetTag.class);

            List<AssetTag> assetTags = AssetTagLocalServiceUtil.getAssetTags(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (AssetTag result : assetTags) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for document library folders. In the all case it runs before the file entries
	 * are reindexed.
	 */
	private static void reindexFolders(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(DLFolder.class);

            List<DLFolder> folders = DLFolderLocalServiceUtil.getDLFolders(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (DLFolder result : folders) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for document library file entries of the company.
	 */
	private static void reindexFiles(long companyId) {

		try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);

            List<DLFileEntry> files = DLFileEntryLocalServiceUtil.getFileEntries(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (DLFileEntry result : files) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for journal articles. getJournalArticles returns every stored row, so each
	 * stored version of an article in the company is passed to the indexer.
	 */
	private static void reindexArticles(long companyId) {

    	try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);

            List<JournalArticle> articles = JournalArticleLocalServiceUtil.getJournalArticles(QueryUtil.ALL_POS, QueryUtil.ALL_POS);
            
            for (JournalArticle result : articles) {
            	
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Same pattern for calendar bookings of the company.
	 */
	private static void reindexEvents(long companyId) {

    	try {
            
        	Indexer indexer = IndexerRegistryUtil.getIndexer(CalendarBooking.class);

            List<CalendarBooking> bookings = CalendarBookingLocalServiceUtil.getCalendarBookings(QueryUtil.ALL_POS, QueryUtil.ALL_POS);

            for (CalendarBooking result : bookings) {
        		
                if (Validator.equals(result.getCompanyId(), companyId)) {
                
                	indexer.reindex(result);
                }
            }
        }
        catch (SearchException e) {
        	
            log.error(e);
        }
	}
	
	/**
	 * Entry point for a portlet action. It expects the ThemeDisplay request attribute the portal
	 * sets on portlet requests. The company id is taken from it, not from a parameter, so only the
	 * current company's content is reindexed.
	 */
	public static void reindex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		log.debug("reindex");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", defaultLocale);
		dateFormat.setTimeZone(themeDisplay.getTimeZone());

		ServiceContext serviceContext = ServiceContextFactory.getInstance(JournalArticle.class.getName(), actionRequest);
		serviceContext.setAddGuestPermissions(true);

		// Multi-valued parameter, and each submitted value is handled in the order it arrives.
		// With no values the array is empty and nothing is reindexed. Values may repeat, so
		// entities=users and entities=all together reindex users twice.
		String[] entities = ParamUtil.getStringValues(actionRequest, "entities");
		log.info("entities: " + StringUtil.merge(entities));

		for (String entity : entities) {

			// LanguageUtil.get returns the key itself when no translation exists, so the log shows
			// at least the raw entity name.
			log.info("Reindexando [INICIO]: " + LanguageUtil.get(locale, entity));
			switch (entity) {
			// Runs ten helpers in sequence. Each helper catches its own SearchException, so a
			// failure in one does not skip the ones after it.
			case "all":
				reindexOrganizations(companyId);
				reindexUsers(companyId);
				reindexCategories(companyId);
				reindexTags(companyId);
				reindexStructures(companyId);
				reindexTemplates(companyId);
				reindexFolders(companyId);
				reindexFiles(companyId);
				reindexArticles(companyId);
				reindexEvents(companyId);
				break;
			case "organizations":
				reindexOrganizations(companyId);
				break;
			case "users":
				reindexUsers(companyId);
				break;
			case "structures":
				reindexStructures(companyId);
				break;
			case "templates":
				reindexTemplates(companyId);
				break;
			case "categories":
				reindexCategories(companyId);
				break;
			case "tags":
				reindexTags(companyId);
				break;
			case "folders":
				reindexFolders(companyId);
				break;
			case "files":
				reindexFiles(companyId);
				break;
			case "articles":
				reindexArticles(companyId);
				break;
			case "events":
				reindexEvents(companyId);
				break;
			// Unknown entity names are ignored without an error, but their start and end lines are
			// still logged.
			default:
				break;
			}
			log.info("Reindexando [FIN]" + LanguageUtil.get(locale, entity));
		}
	}
}
