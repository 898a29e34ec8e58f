/*
 * Checks the portlet's preference tools against stored PortletPreferences rows. One tool logs the
 * differences between two preference documents; the other writes named values into the rows of one
 * portlet, with updateChildren and onlyHomePage deciding which further rows change. _xml builds
 * the expected documents in the stored form, so each check is a plain string comparison.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.model.PortletPreferences;

import java.util.Arrays;

import org.junit.Test;

public class PreferencesTest extends PortletTestCase {

	@Test
	public void testComparePreferences() throws Exception {
		assertEquals(
			"preferences",
			action(
				"comparePreferences", "preferences1=" + _xml("a", "1", "b", "2", "d", "5"),
				"preferences2=" + _xml("a", "1", "b", "3", "c", "4")).tabs());

		// Only keys new in the second document (c) and keys whose values differ (b, 2 against 3)
		// are logged; d, present only in the first, is not.
		assertEquals(
			Arrays.asList("comparePreferences", "KEYS no presentes", "key: c, value: 4", "VALUES diferentes", "key: b, value: 3"),
			log());
	}

	@Test
	public void testUpdatePortletPreferences() throws Exception {
		action(
			"updatePortletPreferences", "portletId=" + _ASSET_PUBLISHER, "portletPreferencesNames=delta;displayStyle",
			"portletPreferencesValues=20;table");

		// Names and values are split on semicolons and paired by position, giving delta=20 and
		// displayStyle=table.
		assertEquals(_xml("delta", "20", "displayStyle", "table"), _preferences(61001));
		assertEquals(_xml("delta", "20", "displayStyle", "table"), _preferences(61002));
		assertEquals("<portlet-preferences/>", _preferences(61003));

		action(
			"updatePortletPreferences", "portletId=" + _ASSET_PUBLISHER, "portletPreferencesNames=delta",
			"portletPreferencesValues=30", "updateChildren=updateChildren");

		// Naming only delta keeps displayStyle in 61001; updateChildren brings in 61003 and 61004
		// but not 61005.
		assertEquals(_xml("delta", "30", "displayStyle", "table"), _preferences(61001));
		assertEquals(_xml("delta", "30"), _preferences(61003));
		assertEquals(_xml("delta", "30"), _preferences(61004));
		assertEquals("<portlet-preferences/>", _preferences(61005));
	}

	@Test
	public void testUpdatePortletPreferencesOnlyChildrenHomePages() throws Exception {
		action(
			"updatePortletPreferences", "portletId=" + _ASSET_PUBLISHER, "portletPreferencesNames=delta",
			"portletPreferencesValues=40", "updateChildren=updateOnlyChildren", "onlyHomePage=true");

		// updateOnlyChildren leaves 61001 at 5, and onlyHomePage narrows the child rows to 61003.
		assertEquals(_xml("delta", "5"), _preferences(61001));
		assertEquals(_xml("delta", "40"), _preferences(61003));
		assertEquals("<portlet-preferences/>", _preferences(61004));
	}

	private static String _preferences(long portletPreferencesId) {
		return get(PortletPreferences.class, portletPreferencesId).getPreferences();
	}

	/**
	 * Takes names and values in alternating order; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last name.
	 */
	private static String _xml(String... namesAndValues) {
		StringBuilder sb = new StringBuilder("<portlet-preferences>");

		for (int i = 0; i < namesAndValues.length; i += 2) {
			sb.append("<preference><name>" + namesAndValues[i] + "</name><value>" + namesAndValues[i + 1] + "</value></preference>");
		}

		return sb.append("</portlet-preferences>").toString();
	}

	private static final String _ASSET_PUBLISHER = "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet";

}
