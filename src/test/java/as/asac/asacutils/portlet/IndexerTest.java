/*
 * JUnit tests for the reindex action and its entity selection.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Utilities;

public class IndexerTest extends PortletTestCase {

	@Test
	public void testReindexAll() throws Exception {
		// entities=all must index at least these entity kinds; contains allows other documents as
		// well.
		action("reindex", "entities=all");

		for (String document : new String[] {
				"Organization 20003", "User 10106", "AssetCategory 50022", "AssetTag 50032", "DDMStructure 51002",
				"DDMTemplate 51031", "DLFolder 53003", "DLFileEntry 53104", "JournalArticle 52005",
				"CalendarBooking 54104"
			}) {

			assertTrue(document, Utilities.SearchIndex.documents.contains(document));
		}
	}

	@Test
	public void testReindexArticles() throws Exception {
		assertEquals("indexer", action("reindex", "entities=articles").tabs());

		// entities=articles must index exactly the five articles, in key order.
		assertEquals(
			"[JournalArticle 52001, JournalArticle 52002, JournalArticle 52003, JournalArticle 52004, " +
				"JournalArticle 52005]",
			Utilities.SearchIndex.documents.toString());
	}

}
