/*
 * JUnit tests for the page, menu and template actions, using action(...) for state changes and
 * resource(...) for exports and lookups. Results are checked on Layout, LayoutSet and
 * SiteNavigationMenuItem rows in Store, on guest permissions, and on the text or JSON that
 * resource calls write. The site set in setUp stays current unless a test reassigns Host.site.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import standin.Host;
import standin.Store;

public class PagesTest extends PortletTestCase {

	@Test
	public void testAddPageToSites() throws Exception {
		// Runs twice, so the second run must not create duplicate pages or menu items.
		for (int i = 0; i < 2; i++) {
			assertEquals(
				"pages",
				action(
					"addPageToSites", "name=Página nueva", "layoutTemplate=1_column", "layoutCreateType=portlet",
					"siteNavigationMenusNames=Menú principal").tabs());
		}

		for (long groupId : new long[] {20012, 20013}) {
			// Each of sites 20012 and 20013 must hold exactly one page at the friendly URL built
			// from the name.
			List<Layout> layouts = Store.find(Layout.class, "groupId", groupId, "friendlyURL", "/pagina-nueva");

			assertEquals(1, layouts.size());

			Layout layout = layouts.get(0);

			assertEquals("portlet", layout.getType());
			assertEquals("1_column", layout.getTypeSettingsProperty("layout-template-id"));
			assertTrue(permitted(Layout.class, layout.getPlid(), GUEST, "VIEW"));
			// The menu item is matched on its whole typeSettings text, as built by _menuItem.
			assertEquals(
				1, Store.find(SiteNavigationMenuItem.class, "groupId", groupId, "typeSettings", _menuItem(layout)).size());
		}

		// The current site gets no page, and menu 60004 gets no item.
		assertTrue(Store.find(Layout.class, "groupId", 20011L, "friendlyURL", "/pagina-nueva").isEmpty());
		assertTrue(Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", 60004L).isEmpty());
	}

	@Test
	public void testAddPageToSitesFromPageTemplate() throws Exception {
		action("addPageToSites", "name=Landing", "layoutPrototypeUuid=b3c5e0a8-landing", "layoutCreateType=portlet");

		Layout layout = Store.first(Layout.class, "groupId", 20013L, "friendlyURL", "/landing");

		// A page created from a page template keeps the prototype UUID and copies its typeSettings
		// from layout 30041.
		assertEquals("b3c5e0a8-landing", layout.getLayoutPrototypeUuid());
		assertEquals(get(Layout.class, 30041).getTypeSettings(), layout.getTypeSettings());
	}

	@Test
	public void testDeleteLayouts() throws Exception {
		// Only private pages are removed; the four public pages remain until the next call.
		action("deleteLayouts", "layoutSet=private-pages");

		assertTrue(LayoutLocalServiceUtil.getLayouts(20011, true).isEmpty());
		assertEquals(4, LayoutLocalServiceUtil.getLayouts(20011, false).size());

		action("deleteLayouts", "layoutSet=public-pages");

		assertTrue(LayoutLocalServiceUtil.getLayouts(20011, false).isEmpty());
	}

	@Test
	public void testExportLayouts() throws Exception {
		Host.Call call = resource("exportPublicLayouts");

		String[] lines = call.output().split("\n");

		// The header plus four public pages, with fields separated by semicolons.
		assertEquals(5, lines.length);
		assertTrue(lines[0].startsWith("layoutId;parentLayoutId;Name;Title;"));
		assertEquals("3;2;Archivo;;;/noticias/archivo;portlet;1_column;true;false;;;;", lines[3]);
		assertTrue(call.httpResponse.getHeader("Content-Disposition").contains(".csv"));

		// The private export gives the header and one page.
		lines = resource("exportPrivateLayouts").output().split("\n");

		assertEquals(2, lines.length);
		assertTrue(lines[1].contains(";/intranet;"));
	}

	@Test
	public void testGetLayoutsByTheme() throws Exception {
		JSONArray templates = JSONFactoryUtil.createJSONObject(
			resource("getLayoutsByTheme", "themeId=asac_WAR_asactheme").output()).getJSONArray("templates");

		Map<String, String> names = new HashMap<>();

		for (int i = 0; i < templates.length(); i++) {
			names.put(templates.getJSONObject(i).getString("id"), templates.getJSONObject(i).getString("name"));
		}

		// A TreeMap sorts the ids, so the comparison does not depend on JSON order.
		assertEquals("{1_column=1 columna, 2_columns_ii=2 columnas (30/70)}", new TreeMap<>(names).toString());
	}

	@Test
	public void testGetParentLayoutName() throws Exception {
		// The parent's friendly URL is written as plain text.
		assertEquals("/noticias", resource("getParentLayoutName", "plid=30003").output());
	}

	@Test
	public void testLayoutHidden() throws Exception {
		// Hiding 30002 must also hide 30005 but leave 30001 visible.
		action("layoutHidden", "plid=30002", "visible=false");

		assertTrue(get(Layout.class, 30002).isHidden());
		assertTrue(get(Layout.class, 30005).isHidden());
		assertFalse(get(Layout.class, 30001).isHidden());

		// type=all with visible=true shows every page again.
		action("layoutHidden", "type=all", "visible=true");

		assertFalse(get(Layout.class, 30005).isHidden());
	}

	@Test
	public void testLayoutMenuSiteTemplates() throws Exception {
		Host.site = 20012;

		// Copies the menu of the site template group into menu 60002 of site 20012: three layout
		// items, the second titled Servicios with groupId 20012 and set as parent of the third.
		action("layoutMenuSiteTemplates", "siteTemplateGroupId=20021");

		List<SiteNavigationMenuItem> items = Store.find(
			SiteNavigationMenuItem.class, "siteNavigationMenuId", 60002L, "type", "layout");

		assertEquals(3, items.size());
		assertTrue(items.get(1).getTypeSettings().contains("title=Servicios"));
		assertTrue(items.get(1).getTypeSettings().contains("groupId=20012"));
		assertEquals(items.get(1).getSiteNavigationMenuItemId(), items.get(2).getParentSiteNavigationMenuItemId());
		assertTrue(Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", 60004L).isEmpty());

		Host.site = 20013;

		// In site 20013, the same call must leave menu 60003 with one item.
		action("layoutMenuSiteTemplates", "siteTemplateGroupId=20021");

		assertEquals(1, Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", 60003L).size());
	}

	@Test
	public void testLayoutPermissions() throws Exception {
		// Guests get VIEW on 30005 but not on 30004.
		action("layoutPermissions", "layoutSet=false");

		assertTrue(permitted(Layout.class, 30005, GUEST, "VIEW"));
		assertFalse(permitted(Layout.class, 30004, GUEST, "VIEW"));

		// The role gains VIEW on private page 30004 but not on 30001.
		action("layoutPermissionGuest", "roleId=10204", "privateLayout=true");

		assertTrue(permitted(Layout.class, 30004, 10204, "VIEW"));
		assertFalse(permitted(Layout.class, 30001, 10204, "VIEW"));
	}

	@Test
	public void testLayoutTemplates() throws Exception {
		// Without update=true nothing is saved, so 30002 keeps 1_column.
		action("layoutTemplates", "parentLayoutId=-1", "themeId=classic_WAR_classictheme", "layoutTemplateId=2_columns_ii");

		assertEquals("1_column", get(Layout.class, 30002).getTypeSettingsProperty("layout-template-id"));

		// With update=true and parentLayoutId=-1, the template is set on 30005 and the theme on
		// 30002, while 30001 keeps an empty theme id.
		action(
			"layoutTemplates", "parentLayoutId=-1", "themeId=classic_WAR_classictheme", "layoutTemplateId=2_columns_ii",
			"update=true");

		assertEquals("2_columns_ii", get(Layout.class, 30005).getTypeSettingsProperty("layout-template-id"));
		assertEquals("classic_WAR_classictheme", get(Layout.class, 30002).getThemeId());
		assertEquals("", get(Layout.class, 30001).getThemeId());

		// Restricted to parent 2 with level1, only 30003 switches back; 30005 keeps 2_columns_ii.
		action("layoutTemplates", "parentLayoutId=2", "level1=true", "layoutTemplateId=1_column", "update=true");

		assertEquals("1_column", get(Layout.class, 30003).getTypeSettingsProperty("layout-template-id"));
		assertEquals("2_columns_ii", get(Layout.class, 30005).getTypeSettingsProperty("layout-template-id"));
	}

	@Test
	public void testRemoveSiteTemplateReference() throws Exception {
		// Only layout set 20041 loses its template UUID, while 20042 keeps its own; page 30002
		// loses its page template UUID.
		action("removeSiteTemplateReference", "privateLayout=false");

		assertEquals("", get(LayoutSet.class, 20041).getLayoutSetPrototypeUuid());
		assertEquals("a9f1d2c4-sociedad", get(LayoutSet.class, 20042).getLayoutSetPrototypeUuid());
		assertEquals("", get(Layout.class, 30002).getLayoutPrototypeUuid());
	}

	private static String _menuItem(Layout layout) {
		// The typeSettings text exactly as stored for a menu item, including privateLayout=false
		// and the trailing newline.
		return "groupId=" + layout.getGroupId() + "\nlayoutUuid=" + layout.getUuid() + "\nprivateLayout=false\ntitle=Página nueva\n";
	}

}
