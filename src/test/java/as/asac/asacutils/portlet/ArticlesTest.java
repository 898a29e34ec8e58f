/*
 * JUnit tests for the portlet's journal article actions. Each test runs actions through
 * action(...) against fresh sample data, then checks the store, the permission service, the search
 * index or captured log messages. Parameters are passed as key=value strings. Assertions use fixed
 * primary keys from the sample data, so changing that data, or the order in which Store.find
 * returns entities, breaks these expectations.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.model.DDMTemplateLink;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import standin.Host;
import standin.Store;
import standin.Utilities;

public class ArticlesTest extends PortletTestCase {

	@Test
	public void testCheckArticlesCategories() throws Exception {
		// The action name is used as spelled, and the call must report the articles tab.
		assertEquals(
			"articles",
			action("chechkArticlesCategories", "showVocabularies=true", "showCategories=true").tabs());

		// Only log lines from the first Evento structure message onward are checked; if that
		// message is missing, indexOf gives -1 and subList throws.
		List<String> lines = log().subList(log().indexOf("DDMStructure: Evento"), log().size());

		// Within that section, category 50011 and vocabulary 50001 must be listed, while 50012 and
		// 50002 must not.
		assertTrue(lines.contains("CategoryId: 50011, name: Economía, title: Economía"));
		assertTrue(lines.contains("VocabularyId: 50001, name: Temas, title: Temas"));
		assertFalse(lines.contains("CategoryId: 50012, name: Deportes, title: Deportes"));
		assertFalse(lines.contains("VocabularyId: 50002, name: Regiones, title: Regiones"));
		// Category 50021 is checked against the whole log, not just that section.
		assertTrue(log().contains("CategoryId: 50021, name: Norte, title: Norte"));
	}

	@Test
	public void testCleanStyles() throws Exception {
		String content = get(JournalArticle.class, 52002).getContent();

		// update=false must leave the content untouched.
		action("cleanStylesFromJournalArticles", "structureKey=NOTICIA", "update=false");

		assertEquals(content, get(JournalArticle.class, 52002).getContent());

		action("cleanStylesFromJournalArticles", "structureKey=NOTICIA", "update=true");

		assertFalse(get(JournalArticle.class, 52001).getContent().contains("style="));
		// Removing the attribute keeps the space before the closing bracket, which gives "<span
		// >".
		assertTrue(get(JournalArticle.class, 52002).getContent().contains("<span >a todos</span>"));
	}

	@Test
	public void testCreateDefaultContents() throws Exception {
		// Creates two default articles in the current site, which setUp sets to 20011.
		action("createDefaultContents", "total=2");

		List<String> titles = new ArrayList<>();

		for (JournalArticle article : Store.find(JournalArticle.class, "DDMStructureKey", "BASIC-WEB-CONTENT")) {
			// Only articles in the current site count; articles of the same structure elsewhere
			// are ignored.
			if (article.getGroupId() == 20011) {
				titles.add(article.getTitle(new Locale("es", "ES")));

				assertEquals("BASIC-WEB-CONTENT", article.getDDMTemplateKey());
				assertNotNull(Store.first(AssetEntry.class, "classPK", article.getResourcePrimKey()));
			}
		}

		// Titles are numbered from 1 in creation order.
		assertEquals(Arrays.asList("1 Lorem Ipsum generator", "2 Lorem Ipsum generator"), titles);
	}

	@Test
	public void testDeleteJournalArticle() throws Exception {
		// Deleting by articleId must remove every row with that articleId.
		action("deleteJournalArticle", "articleId=A1");

		assertTrue(Store.find(JournalArticle.class, "articleId", "A1").isEmpty());

		// Deleting by primary key removes just that row, so 52004 remains.
		action("deleteJournalArticle", "id=52003");

		assertNull(get(JournalArticle.class, 52003));
		assertNotNull(get(JournalArticle.class, 52004));
	}

	@Test
	public void testDeleteJournalArticles() throws Exception {
		action("deleteJournalArticles", "structureKey=NOTICIA");

		// Filtering by structure key leaves one article in the site.
		assertEquals(1, Store.find(JournalArticle.class, "groupId", 20011L).size());

		// An empty structure key removes all remaining articles in the site, yet article 52005
		// survives.
		action("deleteJournalArticles", "structureKey=");

		assertTrue(Store.find(JournalArticle.class, "groupId", 20011L).isEmpty());
		assertNotNull(get(JournalArticle.class, 52005));
	}

	@Test
	public void testDuplicateJournalArticles() throws Exception {
		// Three copies of article A2 must be added after the existing articles, titled with the
		// suffixes 1 to 3.
		action("duplicateJournalArticles", "articleId=A2", "total=3");

		List<String> titles = new ArrayList<>();

		for (JournalArticle article : Store.find(JournalArticle.class, "groupId", 20011L)) {
			titles.add(article.getTitle(new Locale("es", "ES")));
		}

		assertEquals(
			Arrays.asList(
				"Noticia uno", "Noticia uno", "Noticia dos", "Evento uno", "Noticia dos 1", "Noticia dos 2",
				"Noticia dos 3"),
			titles);
	}

	@Test
	public void testExpirationJournalArticles() throws Exception {
		// Only NOTICIA articles are expired and given the requested expiration date; 52004 stays
		// approved.
		action("expirationJournalArticles", "structureKey=NOTICIA", "expiration=true", "expirationDate=2020-01-31");

		JournalArticle article = get(JournalArticle.class, 52003);

		assertEquals(WorkflowConstants.STATUS_EXPIRED, article.getStatus());
		assertEquals("2020-01-31", new SimpleDateFormat("yyyy-MM-dd").format(article.getExpirationDate()));
		assertEquals(WorkflowConstants.STATUS_APPROVED, get(JournalArticle.class, 52004).getStatus());

		// expiration=false brings article 52003 back to approved.
		action("expirationJournalArticles", "structureKey=NOTICIA", "expiration=false");

		assertEquals(WorkflowConstants.STATUS_APPROVED, get(JournalArticle.class, 52003).getStatus());
	}

	@Test
	public void testGetJournalArticles() throws Exception {
		// Both the category and the tag filter apply, and the result must be article 52002 alone.
		Host.Call call = action("getJournalArticles", "assetCategoryIds=50011", "assetTagNames=destacado");

		assertEquals("[JournalArticle 52002 noticia-uno]", Host.describe(call.request.getAttribute("articles")));

		// Without filters, the three articles listed are returned in this order.
		call = action("getJournalArticles");

		assertEquals(
			"[JournalArticle 52002 noticia-uno, JournalArticle 52003 noticia-dos, JournalArticle 52004 evento-uno]",
			Host.describe(call.request.getAttribute("articles")));
	}

	@Test
	public void testPermissionsJournalArticles() throws Exception {
		// With enabled=true, role 10204 gains VIEW on resources 52100 and 52200 but not on 52300.
		action("permissionsJournalArticles", "structureKey=NOTICIA", "actionIds=VIEW", "roleId=10204", "enabled=true");

		assertTrue(permitted(JournalArticle.class, 52100, 10204, "VIEW"));
		assertTrue(permitted(JournalArticle.class, 52200, 10204, "VIEW"));
		assertFalse(permitted(JournalArticle.class, 52300, 10204, "VIEW"));

		// Leaving out enabled revokes the permission.
		action("permissionsJournalArticles", "structureKey=NOTICIA", "actionIds=VIEW", "roleId=10204");

		assertFalse(permitted(JournalArticle.class, 52100, 10204, "VIEW"));
	}

	@Test
	public void testReindexJournalArticles() throws Exception {
		// The action runs twice on purpose; the index must still hold each article once.
		action("reindexJournalArticles");
		action("reindexJournalArticles");

		assertEquals(
			"[JournalArticle 52002, JournalArticle 52003, JournalArticle 52004]",
			Utilities.SearchIndex.documents.toString());
	}

	@Test
	public void testUpdateArticlesDefaultTemplate() throws Exception {
		// scope=group limits the change to the current site, so 52005 keeps its template;
		// deleteTemplateIds removes template 51011.
		action(
			"updateArticlesDefaultTemplate", "templateId=51012", "scope=group", "update=true", "deleteTemplateIds=51011");

		assertEquals("NOTICIA-DETALLE", get(JournalArticle.class, 52001).getDDMTemplateKey());
		// The template link must point at the new template, as well as the article's template key.
		assertEquals(51012, Store.first(DDMTemplateLink.class, "classPK", 52001L).getTemplateId());
		assertEquals("NOTICIA-LISTA", get(JournalArticle.class, 52005).getDDMTemplateKey());
		assertNull(get(DDMTemplate.class, 51011));

		// scope=all then reaches 52005 too.
		action("updateArticlesDefaultTemplate", "templateId=51012", "scope=all", "update=true");

		assertEquals("NOTICIA-DETALLE", get(JournalArticle.class, 52005).getDDMTemplateKey());
	}

	@Test
	public void testUpdateArticlesDisplayPage() throws Exception {
		// plid 30002 must be stored as a layout UUID on the article and on its asset entry, and a
		// display page entry of type 2 must be created; 52004 is not touched.
		action("updateArticlesDisplayPage", "structureKey=NOTICIA", "update=true", "plid=30002");

		assertEquals("l-30002", get(JournalArticle.class, 52001).getLayoutUuid());
		assertEquals("l-30002", get(AssetEntry.class, 52201).getLayoutUuid());
		assertEquals(2, Store.first(AssetDisplayPageEntry.class, "classPK", 52100L).getType());
		assertTrue(get(JournalArticle.class, 52004).getLayoutUuid().isEmpty());

		// plid=0 clears the UUID and removes every display page entry.
		action("updateArticlesDisplayPage", "structureKey=NOTICIA", "update=true", "plid=0");

		assertTrue(get(JournalArticle.class, 52001).getLayoutUuid().isEmpty());
		assertTrue(Store.find(AssetDisplayPageEntry.class).isEmpty());
	}

}
