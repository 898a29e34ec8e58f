/*
 * Exercises the structure actions and the export resource on the loaded data: deleting a
 * structure, downloading its definition, and moving a structure with its templates to another
 * group. It also covers move calls that must change nothing.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;

import org.junit.Test;

import standin.Host;

public class StructuresTest extends PortletTestCase {

	@Test
	public void testDelete() throws Exception {
		assertEquals("structures", action("ddmStructureDelete", "structureId=51003").tabs());

		assertNull(get(DDMStructure.class, 51003));
		assertNotNull(get(DDMStructure.class, 51001));
	}

	@Test
	public void testExport() throws Exception {
		Host.Call call = resource("export", "structureId=51001");

		assertEquals(get(DDMStructure.class, 51001).getDefinition(), call.output());
		// The download is named after structure 51001, as NOTICIA.json.
		assertTrue(call.httpResponse.getHeader("Content-Disposition").contains("NOTICIA.json"));
	}

	@Test
	public void testMove() throws Exception {
		assertEquals("structures", action("ddmStructureMove", "structureId=51001", "scopeId=20012").tabs());

		// The move carries templates 51011 and 51012 along, while 51021 stays in group 20011.
		assertEquals(20012, get(DDMStructure.class, 51001).getGroupId());
		assertEquals(20012, get(DDMTemplate.class, 51011).getGroupId());
		assertEquals(20012, get(DDMTemplate.class, 51012).getGroupId());
		assertEquals(20011, get(DDMTemplate.class, 51021).getGroupId());
	}

	@Test
	public void testMoveWithoutStructure() throws Exception {
		// An unknown structure and a missing scopeId must both return without throwing and move
		// nothing.
		action("ddmStructureMove", "structureId=99999", "scopeId=20012");
		action("ddmStructureMove", "structureId=51001");

		assertEquals(20011, get(DDMStructure.class, 51001).getGroupId());
		assertEquals(20011, get(DDMTemplate.class, 51011).getGroupId());
	}

}
