/*
 * Runs the portlet's page actions through the inherited action helper and reads the stored layouts
 * back. One test removes a portlet from a page's type settings columns, the other lists the pages
 * that hold a portlet. Both actions are expected to answer with the portlets tab.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.model.Layout;

import org.junit.Test;

import standin.Host;

public class PortletsTest extends PortletTestCase {

	@Test
	public void testDeletePortletLayout() throws Exception {
		assertEquals(
			"portlets",
			action(
				"deletePortletLayout", "plid=30001",
				"portletId=com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet").tabs());

		assertEquals(
			"com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_a1",
			get(Layout.class, 30001).getTypeSettingsProperty("column-1"));
		assertEquals(
			"com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_p1",
			get(Layout.class, 30001).getTypeSettingsProperty("column-2"));

		// A bare fragment of the portlet id removes nothing, as column-2 still shows below.
		action("deletePortletLayout", "plid=30001", "portletId=AssetPublisherPortlet");

		assertEquals(
			"com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_p1",
			get(Layout.class, 30001).getTypeSettingsProperty("column-2"));
	}

	@Test
	public void testPortletsSearch() throws Exception {
		// Unlike the delete above, the search matches on a fragment of the portlet id.
		Host.Call call = action("portletsSearch", "portletId=AssetPublisherPortlet");

		assertEquals("portlets", call.tabs());
		assertEquals("[Layout 30001 /home, Layout 30002 /noticias]", Host.describe(call.request.getAttribute("layouts")));
		assertEquals("[]", Host.describe(action("portletsSearch", "portletId=BlogsPortlet").request.getAttribute("layouts")));
	}

}
