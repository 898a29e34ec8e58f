/**
 * Part of the stand-in for the Liferay portal: its asset (entries, vocabularies, categories, tags) and document
 * library (folders, file entries and versions) services, in memory, with only the members that are called. An
 * entry's categories and tags are the links "categoryIds" and "tagIds" that the data file gives it.
 */
package standin;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalService;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetTagLocalService;
import com.liferay.asset.kernel.service.AssetTagLocalServiceWrapper;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceWrapper;
import com.liferay.document.library.kernel.exception.RequiredFileEntryTypeException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFolderConstants;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFileVersionLocalService;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFolderLocalService;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.repository.liferayrepository.model.LiferayFileVersion;
import com.liferay.portal.repository.liferayrepository.model.LiferayFolder;

import java.util.ArrayList;
import java.util.List;

public class Assets {

	public static void register() {
		Services.bean(AssetCategoryLocalService.class, new Categories());
		Services.bean(AssetEntryLocalService.class, new Entries());
		Services.bean(AssetTagLocalService.class, new Tags());
		Services.bean(AssetVocabularyLocalService.class, new Vocabularies());
		Services.bean(DLAppLocalService.class, new DLApp());
		Services.bean(DLFileEntryLocalService.class, new FileEntries());
		Services.bean(DLFileVersionLocalService.class, new FileVersions());
		Services.bean(DLFolderLocalService.class, new Folders());
	}

	public static class Categories extends AssetCategoryLocalServiceWrapper {

		/**
		 * The wrapped service is null, so any method not overridden here fails with a
		 * NullPointerException instead of doing the portal's work; the same holds for each wrapper
		 * in this file.
		 */
		public Categories() {
			super(null);
		}

		/**
		 * start and end are ignored: every category comes back, where the portal returns only that
		 * range.
		 */
		@Override
		public List<AssetCategory> getAssetCategories(int start, int end) {
			return Store.find(AssetCategory.class);
		}

		@Override
		public List<AssetCategory> getEntryCategories(long entryId) {
			return Store.linked(AssetCategory.class, AssetEntry.class, entryId, "categoryIds");
		}

		/**
		 * start, end and the comparator are ignored, so all categories of the vocabulary come
		 * back, unsorted by the comparator.
		 */
		@Override
		public List<AssetCategory> getVocabularyCategories(
			long vocabularyId, int start, int end, OrderByComparator<AssetCategory> orderByComparator) {

			return Store.find(AssetCategory.class, "vocabularyId", vocabularyId);
		}

		@Override
		public AssetCategory updateAssetCategory(AssetCategory category) {
			return Store.update(category);
		}

	}

	public static class DLApp extends DLAppLocalServiceWrapper {

		public DLApp() {
			super(null);
		}

		@Override
		public FileVersion getFileVersion(long fileVersionId) throws PortalException {
			return new LiferayFileVersion(Services.require(DLFileVersion.class, fileVersionId));
		}

		@Override
		public Folder updateFolder(
				long folderId, long parentFolderId, String name, String description, ServiceContext serviceContext)
			throws PortalException {

			DLFolder folder = Services.require(DLFolder.class, folderId);

			// As the portal's repository does, the document types and their restriction come from the context

			long[] fileEntryTypeIds = StringUtil.split(
				ParamUtil.getString(serviceContext, "dlFileEntryTypesSearchContainerPrimaryKeys"), 0L);
			int restrictionType = ParamUtil.getInteger(serviceContext, "restrictionType");

			if ((restrictionType == DLFolderConstants.RESTRICTION_TYPE_FILE_ENTRY_TYPES_AND_WORKFLOW) &&
				(fileEntryTypeIds.length == 0)) {

				throw new RequiredFileEntryTypeException("File entry type IDs is empty");
			}

			folder.setParentFolderId(parentFolderId);
			folder.setName(name);
			folder.setDescription(description);
			folder.setDefaultFileEntryTypeId(ParamUtil.getLong(serviceContext, "defaultFileEntryTypeId"));
			folder.setRestrictionType(restrictionType);
			folder.setModifiedDate(new java.util.Date());

			Store.link(
				DLFolder.class, folderId, "fileEntryTypeIds", new ArrayList<Object>(ListUtil.toList(fileEntryTypeIds)));

			return new LiferayFolder(Store.update(folder));
		}

	}

	public static class Entries extends AssetEntryLocalServiceWrapper {

		public Entries() {
			super(null);
		}

		@Override
		public AssetEntry fetchEntry(String className, long classPK) {
			return Store.first(
				AssetEntry.class, "classNameId", PortalUtil.getClassNameId(className), "classPK", classPK);
		}

		@Override
		public AssetEntry updateAssetEntry(AssetEntry entry) {
			return Store.update(entry);
		}

	}

	public static class FileEntries extends DLFileEntryLocalServiceWrapper {

		public FileEntries() {
			super(null);
		}

		@Override
		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return Store.first(DLFileEntry.class, "uuid", uuid, "groupId", groupId);
		}

		@Override
		public List<DLFileEntry> getFileEntries(int start, int end) {
			return Store.find(DLFileEntry.class);
		}

		@Override
		public List<DLFileEntry> getFileEntries(long groupId, long folderId) {
			return Store.find(DLFileEntry.class, "groupId", groupId, "folderId", folderId);
		}

		/**
		 * Paging and ordering are ignored here, unlike the portal.
		 */
		@Override
		public List<DLFileEntry> getFileEntries(
			long groupId, long folderId, int start, int end, OrderByComparator<DLFileEntry> orderByComparator) {

			return getFileEntries(groupId, folderId);
		}

		/**
		 * start and end are ignored, unlike the portal.
		 */
		@Override
		public List<DLFileEntry> getGroupFileEntries(long groupId, int start, int end) {
			return Store.find(DLFileEntry.class, "groupId", groupId);
		}

	}

	public static class FileVersions extends DLFileVersionLocalServiceWrapper {

		public FileVersions() {
			super(null);
		}

		@Override
		public DLFileVersion getFileVersion(long fileEntryId, String version) throws PortalException {
			return Services.found(
				Store.first(DLFileVersion.class, "fileEntryId", fileEntryId, "version", version), DLFileVersion.class,
				"the version " + version + " of the file entry " + fileEntryId);
		}

	}

	public static class Folders extends DLFolderLocalServiceWrapper {

		public Folders() {
			super(null);
		}

		@Override
		public DLFolder fetchDLFolder(long folderId) {
			return Store.get(DLFolder.class, folderId);
		}

		@Override
		public List<DLFolder> getDLFolders(int start, int end) {
			return Store.find(DLFolder.class);
		}

		@Override
		public long[] getDLFileEntryTypePrimaryKeys(long folderId) {
			return Store.links(DLFolder.class, folderId, "fileEntryTypeIds").stream().mapToLong(
				id -> ((Number)id).longValue()).toArray();
		}

		@Override
		public DLFolder getFolder(long folderId) throws PortalException {
			return Services.require(DLFolder.class, folderId);
		}

		/**
		 * Adds the ids of every folder below the folder, at any depth.
		 */
		@Override
		public void getSubfolderIds(List<Long> folderIds, long groupId, long folderId) {
			for (DLFolder folder : Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", folderId)) {
				folderIds.add(folder.getFolderId());

				getSubfolderIds(folderIds, groupId, folder.getFolderId());
			}
		}

	}

	public static class Tags extends AssetTagLocalServiceWrapper {

		public Tags() {
			super(null);
		}

		@Override
		public List<AssetTag> getAssetTags(int start, int end) {
			return Store.find(AssetTag.class);
		}

		@Override
		public List<AssetTag> getEntryTags(long entryId) {
			return Store.linked(AssetTag.class, AssetEntry.class, entryId, "tagIds");
		}

	}

	public static class Vocabularies extends AssetVocabularyLocalServiceWrapper {

		public Vocabularies() {
			super(null);
		}

		@Override
		public AssetVocabulary fetchAssetVocabulary(long vocabularyId) {
			return Store.get(AssetVocabulary.class, vocabularyId);
		}

		@Override
		public AssetVocabulary getAssetVocabulary(long vocabularyId) throws PortalException {
			return Services.require(AssetVocabulary.class, vocabularyId);
		}

		/**
		 * addDefaultVocabulary is ignored, so a group without vocabularies gets none created,
		 * unlike the portal.
		 */
		@Override
		public List<AssetVocabulary> getGroupVocabularies(long groupId, boolean addDefaultVocabulary) {
			return Store.find(AssetVocabulary.class, "groupId", groupId);
		}

		@Override
		public AssetVocabulary updateAssetVocabulary(AssetVocabulary vocabulary) {
			return Store.update(vocabulary);
		}

	}

}
