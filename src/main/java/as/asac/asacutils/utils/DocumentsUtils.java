/*
 * Document Library admin actions for the current site: reindexing folders and files, giving the
 * Guest role view permission on a folder tree, and regenerating image thumbnails and previews.
 * Each action gets the scope group and company from ThemeDisplay and reads a "folderId" parameter.
 * It usually expands that folder to the folder plus its subfolders with getSubfolderIds, then
 * works on each folder and its file entries. Each action ends by setting the "tabs" render
 * parameter to "tabs-documents". For every entry, refreshThumbs calls the deleteFiles helpers,
 * which build store paths with getPathSegment and remove the stored preview and thumbnail
 * directories, and then asks ImageProcessorUtil to generate the images again.
 */
package as.asac.asacutils.utils;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.store.DLStoreUtil;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.ImageProcessorUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;

public class DocumentsUtils {

	private static Log log = LogFactoryUtil.getLog(DocumentsUtils.class);

	/**
	 * This value is passed as the repositoryId in every DLStoreUtil.deleteDirectory call in this
	 * class.
	 */
	public static final long REPOSITORY_ID = 0;
	/**
	 * Store path prefixes that getPathSegment picks from. The trailing slash separates the prefix
	 * from the groupId that follows it.
	 */
	public static final String THUMBNAIL_PATH = "document_thumbnail/";
	public static final String PREVIEW_PATH = "document_preview/";
	
	/**
	 * Reindexes the file entries and the folder for folderId and each of its subfolders. Before a
	 * folder is reindexed, it is saved again with its own current values.
	 */
	public static void documentsReindex(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String)actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long currentGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		javax.portlet.PortletPreferences jxPreferences;
		UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String> map = new HashMap<String, String>();

		jxPreferences = actionRequest.getPreferences();

		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		long scopeGroupIdSelected = ParamUtil.getLong(actionRequest, "scopeGroupIdSelected");
		log.debug("folderId: " + folderId);
		log.debug("scopeGroupIdSelected: " + scopeGroupIdSelected);

		PortletURL redirectURL = PortletURLFactoryUtil.create(PortalUtil.getHttpServletRequest(actionRequest), portletId,
				themeDisplay.getLayout().getPlid(), PortletRequest.RENDER_PHASE);

		redirectURL.setParameter("jspPage", "/html/importadminportlet/view.jsp");
		redirectURL.setParameter("tabs2", "import-refresh");

		Indexer dlFileEntryIndexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
		Indexer dlFolderIndexer = IndexerRegistryUtil.getIndexer(DLFolder.class);

		DLFolder dlFolder;
		List<DLFileEntry> dlFileEntries;
		ServiceContext serviceContext = ServiceContextFactory.getInstance( actionRequest );
		//Recorre las carpetas en las que quiere refrescar los ficheros

		if(Validator.isNull(scopeGroupIdSelected)) {
			// This branch runs only when scopeGroupIdSelected is missing or 0. Otherwise nothing
			// is reindexed, but the tab render parameter is still set.
			List<Long> subFolders = new ArrayList<Long>();

			DLFolderLocalServiceUtil.getSubfolderIds(subFolders, currentGroupId, folderId);

			// The starting folder is added after its subfolders, so it is handled last.
			subFolders.add(folderId);

			for (Long dlFolderId	: subFolders) {

				// An id with no DLFolder row, such as a folderId of 0, fetches null and is
				// skipped, files included.
				dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(dlFolderId); 

				if(Validator.isNotNull(dlFolder)) {

					log.debug("Reindexando documentos y carpeta: " + dlFolder.getName());

					dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(currentGroupId, dlFolderId);
											
					for (DLFileEntry dlFileEntry : dlFileEntries) {
						log.debug("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId() );
						dlFileEntryIndexer.reindex(dlFileEntry);
					}	

					// The folder's own name, description, parent and type settings are passed back
					// to updateFolder, so the folder keeps its values while it is saved again.
					String name = dlFolder.getName();
					String description = dlFolder.getDescription();
					long defaultFileEntryTypeId = dlFolder.getDefaultFileEntryTypeId();
					
					int restrictionType = dlFolder.getRestrictionType();
					long parentFolderId = dlFolder.getParentFolderId();

					// The same serviceContext is reused for every folder. These attributes are
					// overwritten on each pass, so no folder's settings carry over to the next.
					serviceContext.setAttribute("defaultFileEntryTypeId", defaultFileEntryTypeId);
					// StringUtil.merge joins the folder's file entry type keys into one
					// comma-separated string.
					serviceContext.setAttribute("dlFileEntryTypesSearchContainerPrimaryKeys", StringUtil.merge(DLFolderLocalServiceUtil.getDLFileEntryTypePrimaryKeys(dlFolderId)));
					serviceContext.setAttribute("restrictionType", restrictionType);
					
					DLAppLocalServiceUtil.updateFolder(dlFolderId, parentFolderId, name, description, serviceContext);
					dlFolderIndexer.reindex(dlFolder);
				}
			}
		}

		log.debug("Documentos y carpetas reindexados");

		actionResponse.setRenderParameter("tabs", "tabs-documents");

	}

	/**
	 * documentsPermissionView
	 * Recorre las carpetas y los ficheros para asignar el permiso de vista al rol Guest
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void documentsPermissionView(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = (String)actionRequest.getAttribute(WebKeys.PORTLET_ID);

		long currentGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		javax.portlet.PortletPreferences jxPreferences;
		UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		Map<String, String> map = new HashMap<String, String>();

		jxPreferences = actionRequest.getPreferences();

		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		log.debug("folderId: " + folderId);

		// getRole throws if the company has no "Guest" role. It is outside the try, so the error
		// leaves the method before any permission is set.
		Role guest = RoleLocalServiceUtil.getRole(companyId,"Guest");

		List<Long> subFolders = new ArrayList<Long>();

		DLFolderLocalServiceUtil.getSubfolderIds(subFolders, currentGroupId,folderId);

		try {
			// The starting folder is added after its subfolders, so it is handled last.
			subFolders.add(folderId);

			for (Long dlFolderId	: subFolders) {

				// A folder id of 0 has no folder resource, so that step is skipped. The id is
				// still used below to set permissions on the files at that level.
				if(Validator.isNotNull(dlFolderId)	) {

					DLFolder folder = DLFolderLocalServiceUtil.getFolder(dlFolderId);

					log.debug("Reasignando permisos a la carpeta: " + folder.getName() + " folderId: " + dlFolderId);


					String className = DLFolder.class.getName();
					String[] actionIds = new String[] {
							ActionKeys.VIEW, ActionKeys.ACCESS
					};
					long roleId = guest.getRoleId();
					String primKey = String.valueOf(folder.getPrimaryKey());
					int scope = ResourceConstants.SCOPE_INDIVIDUAL;

					// setResourcePermissions replaces the Guest role's actions on this single
					// folder with exactly VIEW and ACCESS.
					ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, actionIds);
				}

				log.debug("Reasignando permisos a los ficheros de la carpeta con folderId: " + dlFolderId);

				// ALL_POS for both start and end returns every entry in the folder without paging.
				// The null argument means no ordering comparator.
				List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(currentGroupId, dlFolderId,QueryUtil.ALL_POS,QueryUtil.ALL_POS,null);

				for (DLFileEntry dlFileEntry : dlFileEntries) {

					log.debug("Fichero: " + dlFileEntry.getTitle() + " fileEntryId: " + dlFileEntry.getFileEntryId() );

					String className = DLFileEntry.class.getName();
					String[] actionIds = new String[] {
							ActionKeys.VIEW
					};
					long roleId = guest.getRoleId();
					String primKey = String.valueOf(dlFileEntry.getPrimaryKey());
					int scope = ResourceConstants.SCOPE_INDIVIDUAL;

					ResourcePermissionLocalServiceUtil.setResourcePermissions(companyId, className, scope, primKey, roleId, actionIds);

				}
			}

		}catch (Exception e) {		
			log.error(e);
		}

		log.debug("Permisos refrescados");

		actionResponse.setRenderParameter("tabs", "tabs-documents");

	}

	public static void refreshThumbs(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();

		String [] extensions = new String [] {"png","jpg","jpeg","gif","bmp","apng"}; 

		long folderId = ParamUtil.getLong(actionRequest, "folderId");

		List<DLFileEntry> dlFileEntries =  new ArrayList<DLFileEntry> ();

		// A folderId of 0 or a missing folderId makes the method work on every file entry of the
		// group instead of one folder tree.
		if (Validator.isNotNull(folderId)) {

			List<Long> folderIds = new ArrayList<Long> ();
			// Here the starting folder is added first, before its subfolders.
			folderIds.add(folderId);
			DLFolderLocalServiceUtil.getSubfolderIds(folderIds, groupId, folderId);

			for (Long id : folderIds) {
				dlFileEntries.addAll( DLFileEntryLocalServiceUtil.getFileEntries(groupId, id));
			}

		}else {
			dlFileEntries = 	DLFileEntryLocalServiceUtil.getGroupFileEntries(groupId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
		}
		
		if (Validator.isNotNull(dlFileEntries) && dlFileEntries.size() > 0) {
			
			int total = dlFileEntries.size();
			int count = 1;
	
			log.debug("Regerando los ficheros (" + total + ") del groupId: " + groupId);
			
			for (DLFileEntry dlFileEntry : dlFileEntries) {
	
				// These two lines are outside the try. A failure here leaves the method and stops
				// the loop, while failures inside the try are printed and the loop continues.
				long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
				FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
	
					try {
						log.debug("Regerando fichero : " + dlFileEntry.getTitle() + " (" + count +" de " + total + ")" );
						
						// The stored images for this version are removed before generateImages is
						// called.
						deleteFiles(fileVersion, ImageProcessorUtil.getThumbnailType(fileVersion));
						
						ImageProcessorUtil.generateImages(null, fileVersion);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The counter only feeds the "n of total" progress message.
					count ++;
				}
	
				log.debug("FIN :: Regeneraci\u00ef\u00bf\u00bdn de ficheros: ");
			}

		actionResponse.setRenderParameter("tabs", "tabs-documents");

	}

	/**
	 * Passes -1 as the version id, so the paths have no version segment and no thumbnail-type
	 * suffix.
	 */
	public static void deleteFiles(FileEntry fileEntry, String thumbnailType) {
		deleteFiles(
				fileEntry.getCompanyId(), fileEntry.getGroupId(), fileEntry.getFileEntryId(), -1, thumbnailType);
	}

	public static void deleteFiles(FileVersion fileVersion, String thumbnailType) {
		deleteFiles(
				fileVersion.getCompanyId(), fileVersion.getGroupId(), fileVersion.getFileEntryId(), fileVersion.getFileVersionId(), thumbnailType);
	}

	/**
	 * The two deletions are in separate try blocks and their errors are ignored, so a failure
	 * deleting the preview still lets the thumbnail deletion run.
	 */
	protected static void deleteFiles(long companyId, long groupId, long fileEntryId, long fileVersionId, String thumbnailType) {
		try {
			DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, getPathSegment(groupId, fileEntryId, fileVersionId, true));
		}
		catch (Exception e) {
		}

		try {
			String dirName = getPathSegment(groupId, fileEntryId, fileVersionId, false);

			// For a real version, the "-1" and "-2" variants are deleted, then the plain one. For
			// example, thumbnail type "jpg" and a dirName ending in "/5" remove ".../5-1.jpg",
			// ".../5-2.jpg" and ".../5.jpg".
			if (fileVersionId > 0) {
				DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName + "-1" + "." + thumbnailType);
				DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName + "-2" + "." + thumbnailType);
				dirName = dirName.concat(StringPool.PERIOD);
				dirName = dirName.concat(thumbnailType);
			}

			DLStoreUtil.deleteDirectory(companyId, REPOSITORY_ID, dirName);			
		}
		catch (Exception e) {
		}
	}
	
	protected static String getPathSegment(FileVersion fileVersion, boolean preview) {
		return getPathSegment(fileVersion.getGroupId(), fileVersion.getFileEntryId(), fileVersion.getFileVersionId(), preview);
	}

	/**
	 * Builds the store path as prefix, then groupId, then the divided path of the entry id, then
	 * "/" and the version id when the id is above 0. For example, preview=true, groupId 20 and
	 * version 5 give "document_preview/20" followed by the divided path and "/5".
	 */
	protected static String getPathSegment(long groupId, long fileEntryId, long fileVersionId, boolean preview) {
		StringBundler sb = null;

		if (fileVersionId > 0) {
			// The capacity matches the number of appends: 5 with a version segment, 3 without.
			sb = new StringBundler(5);
		}
		else {
			sb = new StringBundler(3);
		}

		if (preview) {
			sb.append(PREVIEW_PATH);
		}
		else {
			sb.append(THUMBNAIL_PATH);
		}

		sb.append(groupId);
		sb.append(DLUtil.getDividedPath(fileEntryId));

		if (fileVersionId > 0) {
			sb.append(StringPool.SLASH);
			sb.append(fileVersionId);
		}

		return sb.toString();
	}

}
