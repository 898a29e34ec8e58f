/*
 * Checks moving a vocabulary with its categories to another group, and switching guest VIEW
 * permission on vocabularies and their categories, read back through the inherited permitted
 * check.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;

import org.junit.Test;

public class VocabulariesTest extends PortletTestCase {

	@Test
	public void testMove() throws Exception {
		assertEquals("vocabularies", action("vocabularyMove", "vocabularyId=50001", "scopeId=20012").tabs());

		// Categories 50011 and 50012 follow vocabulary 50001 to group 20012, while 50021 stays in
		// 20011.
		assertEquals(20012, get(AssetVocabulary.class, 50001).getGroupId());
		assertEquals(20012, get(AssetCategory.class, 50011).getGroupId());
		assertEquals(20012, get(AssetCategory.class, 50012).getGroupId());
		assertEquals(20011, get(AssetCategory.class, 50021).getGroupId());
	}

	@Test
	public void testPermissionsGuest() throws Exception {
		assertEquals(
			"vocabularies", action("vocabularyPermissionsGuest", "vocabularyId=50001", "enabled=true").tabs());

		// Granting VIEW on vocabulary 50001 also grants it on its category 50012, but not on
		// vocabulary 50002.
		assertTrue(permitted(AssetVocabulary.class, 50001, GUEST, "VIEW"));
		assertTrue(permitted(AssetCategory.class, 50012, GUEST, "VIEW"));
		assertFalse(permitted(AssetVocabulary.class, 50002, GUEST, "VIEW"));

		// vocabularyId=0 widens the grant beyond 50001, making category 50022 visible.
		action("vocabularyPermissionsGuest", "vocabularyId=0", "enabled=true");

		assertTrue(permitted(AssetCategory.class, 50022, GUEST, "VIEW"));

		// Without enabled the permission is revoked, again across vocabularies.
		action("vocabularyPermissionsGuest", "vocabularyId=0");

		assertFalse(permitted(AssetVocabulary.class, 50001, GUEST, "VIEW"));
		assertFalse(permitted(AssetCategory.class, 50022, GUEST, "VIEW"));
	}

}
