/*
 * JUnit tests for the document library actions: guest view permissions over a folder tree,
 * thumbnail generation, and reindexing. Results are checked through the permission service, the
 * files held by Utilities.FileStore, and the search index.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import standin.Utilities;

public class DocumentsTest extends PortletTestCase {

	@Test
	public void testDocumentsPermissionView() throws Exception {
		assertEquals("documents", action("documentsPermissionView", "folderId=53001").tabs());

		// Folder 53002 needs ACCESS rather than VIEW, while folder 53003 and file 53103 must stay
		// hidden.
		assertTrue(permitted(DLFolder.class, 53002, GUEST, "ACCESS"));
		assertTrue(permitted(DLFolder.class, 53001, GUEST, "VIEW"));
		assertTrue(permitted(DLFileEntry.class, 53102, GUEST, "VIEW"));
		assertTrue(permitted(DLFileEntry.class, 53104, GUEST, "VIEW"));
		assertFalse(permitted(DLFolder.class, 53003, GUEST, "VIEW"));
		assertFalse(permitted(DLFileEntry.class, 53103, GUEST, "VIEW"));
	}

	@Test
	public void testDocumentsPreview() throws Exception {
		action("documentsPreview", "folderId=53001");

		// Regenerated thumbnails must be 128 by 64 images.
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(_thumbnail("109/53101/53201.png")));

		assertEquals(128, thumbnail.getWidth());
		assertEquals(64, thumbnail.getHeight());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(_thumbnail("110/53102/53202.png"))));
		// This thumbnail keeps its old bytes when folder 53001 is processed, and only the run with
		// folderId=0 regenerates it.
		assertEquals("old", new String(_thumbnail("111/53103/53203.png")));

		action("documentsPreview", "folderId=0");

		assertNotNull(ImageIO.read(new ByteArrayInputStream(_thumbnail("111/53103/53203.png"))));
	}

	@Test
	public void testDocumentsReindex() throws Exception {
		action("documentsReindex", "folderId=53001");

		// The index order is asserted exactly, so changing the traversal order breaks this test.
		assertEquals(
			"[DLFileEntry 53102, DLFolder 53002, DLFileEntry 53101, DLFileEntry 53104, DLFolder 53001]",
			Utilities.SearchIndex.documents.toString());
		// Reindexing also saves folder 53002 with restriction type 1 and with file entry type
		// 53501 as both its default and its only linked type.
		assertNotNull(get(DLFolder.class, 53002).getModifiedDate());
		assertEquals(1, get(DLFolder.class, 53002).getRestrictionType());
		assertEquals(53501, get(DLFolder.class, 53002).getDefaultFileEntryTypeId());
		assertArrayEquals(new long[] {53501}, DLFolderLocalServiceUtil.getDLFileEntryTypePrimaryKeys(53002));
	}

	private static byte[] _thumbnail(String path) {
		// Reads the stored bytes under the thumbnail key built from the given relative path.
		return Utilities.FileStore.files.get("10100/0/document_thumbnail/20011/" + path);
	}

}
