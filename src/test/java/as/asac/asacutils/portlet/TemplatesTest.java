/*
 * Covers the template tools: the JSON from the getTemplates resource, moving a display template
 * between groups, and searching and rewriting template scripts by text, where adt=true brings in
 * display templates. The rewrite test runs three updates in a row on the same data, so each check
 * depends on the updates before it.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;

import org.junit.Test;

import standin.Host;

public class TemplatesTest extends PortletTestCase {

	@Test
	public void testGetTemplates() throws Exception {
		JSONArray templates = JSONFactoryUtil.createJSONObject(
			resource("getTemplates", "structureId=51001").output()).getJSONArray("templates");

		assertEquals(2, templates.length());
		// The second of the two entries is template 51012, with its id, name and uuid as JSON
		// fields.
		assertEquals(51012, templates.getJSONObject(1).getLong("id"));
		assertEquals("Noticia detalle", templates.getJSONObject(1).getString("name"));
		assertEquals("t-51012", templates.getJSONObject(1).getString("uuid"));
	}

	@Test
	public void testMove() throws Exception {
		assertEquals("templates", action("ddmTemplatesADTMove", "templateId=51031", "scopeId=20012").tabs());

		assertEquals(20012, get(DDMTemplate.class, 51031).getGroupId());
	}

	@Test
	public void testSearchTemplates() throws Exception {
		Host.Call call = action("ddmTemplatesSearchTemplates", "searchText=titulo");

		assertEquals(
			"[DDMTemplate 51011 NOTICIA-LISTA, DDMTemplate 51012 NOTICIA-DETALLE]",
			Host.describe(call.request.getAttribute("templates")));

		// adt=true adds display template 51031 after the two templates found without it.
		call = action("ddmTemplatesSearchTemplates", "searchText=titulo", "adt=true");

		assertEquals(
			"[DDMTemplate 51011 NOTICIA-LISTA, DDMTemplate 51012 NOTICIA-DETALLE, DDMTemplate 51031 LISTA-TITULOS]",
			Host.describe(call.request.getAttribute("templates")));
	}

	@Test
	public void testUpdateTemplates() throws Exception {
		// A positive templateId rewrites only that template, so 51012 still reads titulo.
		action("ddmTemplatesUpdateTemplatesView", "templateId=51011", "actualText=titulo", "newText=cabecera");

		assertEquals("<h3>${cabecera.getData()}</h3>", get(DDMTemplate.class, 51011).getScript());
		assertEquals("<h1>${titulo.getData()}</h1>${cuerpo.getData()}", get(DDMTemplate.class, 51012).getScript());

		// templateId=-1 reaches the other templates too: 51011, 51012 and 51021 all switch to
		// getString().
		action("ddmTemplatesUpdateTemplatesView", "templateId=-1", "actualText=getData()", "newText=getString()");

		assertEquals("<h3>${cabecera.getString()}</h3>", get(DDMTemplate.class, 51011).getScript());
		assertEquals("<p>${fecha.getString()}</p>", get(DDMTemplate.class, 51021).getScript());
		assertEquals(
			"<#list entries as entry><li>${entry.getTitle(locale)} (titulo)</li></#list>",
			get(DDMTemplate.class, 51031).getScript());

		// templateId=0 with adt=true rewrites display template 51031, while 51012 keeps titulo.
		action("ddmTemplatesUpdateTemplatesView", "templateId=0", "actualText=titulo", "newText=title", "adt=true");

		assertEquals(
			"<#list entries as entry><li>${entry.getTitle(locale)} (title)</li></#list>",
			get(DDMTemplate.class, 51031).getScript());
		assertEquals("<h1>${titulo.getString()}</h1>${cuerpo.getString()}", get(DDMTemplate.class, 51012).getScript());
	}

}
