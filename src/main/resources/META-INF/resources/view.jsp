<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>

<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<%@ page import="java.util.List" %>

<portlet:defineObjects />

<%
String tabs = renderRequest.getParameter("tabs");

if (tabs == null) {
	tabs = "structures";
}

String[][] allTabs = {
	{"structures", "Estructuras"}, {"vocabularies", "Vocabularios"}, {"articles", "Contenidos"}, {"pages", "Páginas"},
	{"preferences", "Preferencias"}, {"indexer", "Indexación"}, {"mail", "Correo"}, {"calendarbookings", "Calendarios"},
	{"templates", "Plantillas"}, {"portlets", "Portlets"}, {"database", "Base de datos"}, {"documents", "Documentos"}
};
%>

<div class="asac-utils">
	<div class="tabs">

		<%
		for (String[] tab : allTabs) {
		%>

			<portlet:renderURL var="tabURL">
				<portlet:param name="tabs" value="<%= tab[0] %>" />
			</portlet:renderURL>

			<a class="<%= tab[0].equals(tabs) ? "selected" : "" %>" href="<%= tabURL %>"><%= tab[1] %></a>

		<%
		}
		%>

	</div>

	<%
	String ns = renderResponse.getNamespace();
	%>

	<% if (tabs.equals("structures")) { %>
		<form action="<portlet:actionURL name="ddmStructureMove" />" method="post">
			<h3>Mover estructura y sus plantillas a otro sitio</h3>
			<label>Id de la estructura <input name="<%= ns %>structureId" type="text" /></label>
			<label>Id del sitio destino <input name="<%= ns %>scopeId" type="text" /></label>
			<button type="submit">Mover</button>
		</form>

		<form action="<portlet:actionURL name="ddmStructureDelete" />" method="post">
			<h3>Eliminar estructura</h3>
			<label>Id de la estructura <input name="<%= ns %>structureId" type="text" /></label>
			<button type="submit">Eliminar</button>
		</form>

		<form action="<portlet:resourceURL id="export" />" method="post">
			<h3>Exportar la definición de una estructura (JSON)</h3>
			<label>Id de la estructura <input name="<%= ns %>structureId" type="text" /></label>
			<button type="submit">Exportar</button>
		</form>
	<% } %>

	<% if (tabs.equals("vocabularies")) { %>
		<form action="<portlet:actionURL name="vocabularyPermissionsGuest" />" method="post">
			<h3>Permiso de vista para Guest en vocabularios y categorías</h3>
			<label>Id del vocabulario (0 = todos los del sitio) <input name="<%= ns %>vocabularyId" type="text" value="0" /></label>
			<label><input name="<%= ns %>enabled" type="checkbox" value="true" /> Conceder (sin marcar: quitar)</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="vocabularyMove" />" method="post">
			<h3>Mover vocabulario y sus categorías a otro sitio</h3>
			<label>Id del vocabulario <input name="<%= ns %>vocabularyId" type="text" /></label>
			<label>Id del sitio destino <input name="<%= ns %>scopeId" type="text" /></label>
			<button type="submit">Mover</button>
		</form>
	<% } %>

	<% if (tabs.equals("articles")) { %>
		<form action="<portlet:actionURL name="getJournalArticles" />" method="post">
			<h3>Buscar contenidos</h3>
			<label>Clave de estructura <input name="<%= ns %>structureKey" type="text" /></label>
			<label>Ids de categorías (separados por comas) <input name="<%= ns %>assetCategoryIds" type="text" /></label>
			<label>Etiquetas (separadas por comas) <input name="<%= ns %>assetTagNames" type="text" /></label>
			<button type="submit">Buscar</button>
		</form>

		<%
		List<?> articles = (List<?>)request.getAttribute("articles");

		if (articles != null) {
		%>

			<table class="results">
				<tr><th>Id</th><th>ArticleId</th><th>Versión</th><th>Título</th></tr>

				<%
				for (Object object : articles) {
					com.liferay.journal.model.JournalArticle article = (com.liferay.journal.model.JournalArticle)object;
				%>

					<tr><td><%= article.getId() %></td><td><%= article.getArticleId() %></td><td><%= article.getVersion() %></td><td><%= article.getTitle(renderRequest.getLocale()) %></td></tr>

				<%
				}
				%>

			</table>

		<%
		}
		%>

		<form action="<portlet:actionURL name="updateArticlesDisplayPage" />" method="post">
			<h3>Asignar página de visualización</h3>
			<label>Clave de estructura (vacío = todos) <input name="<%= ns %>structureKey" type="text" /></label>
			<label>Plid de la página (sin página = quitar) <input name="<%= ns %>plid" type="text" /></label>
			<label><input name="<%= ns %>update" type="checkbox" value="true" /> Actualizar</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="chechkArticlesCategories" />" method="post">
			<h3>Revisar categorías de los contenidos (en el log)</h3>
			<label>Clave de estructura <input name="<%= ns %>structureKey" type="text" /></label>
			<label><input name="<%= ns %>showVocabularies" type="checkbox" value="true" /> Vocabularios</label>
			<label><input name="<%= ns %>showCategories" type="checkbox" value="true" /> Categorías</label>
			<button type="submit">Revisar</button>
		</form>

		<form action="<portlet:actionURL name="cleanStylesFromJournalArticles" />" method="post">
			<h3>Limpiar estilos en línea de los contenidos</h3>
			<label>Clave de estructura <input name="<%= ns %>structureKey" type="text" /></label>
			<label><input name="<%= ns %>update" type="checkbox" value="true" /> Actualizar</label>
			<button type="submit">Limpiar</button>
		</form>

		<form action="<portlet:actionURL name="expirationJournalArticles" />" method="post">
			<h3>Caducar o aprobar contenidos</h3>
			<label>Clave de estructura <input name="<%= ns %>structureKey" type="text" /></label>
			<label><input name="<%= ns %>expiration" type="checkbox" value="true" /> Caducar (sin marcar: aprobar)</label>
			<label>Fecha de caducidad <input name="<%= ns %>expirationDate" type="date" /></label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="permissionsJournalArticles" />" method="post">
			<h3>Permisos de los contenidos</h3>
			<label>Clave de estructura <input name="<%= ns %>structureKey" type="text" /></label>
			<label>Id del rol <input name="<%= ns %>roleId" type="text" /></label>
			<label><input name="<%= ns %>actionIds" type="checkbox" value="VIEW" /> VIEW</label>
			<label><input name="<%= ns %>actionIds" type="checkbox" value="UPDATE" /> UPDATE</label>
			<label><input name="<%= ns %>actionIds" type="checkbox" value="DELETE" /> DELETE</label>
			<label><input name="<%= ns %>actionIds" type="checkbox" value="PERMISSIONS" /> PERMISSIONS</label>
			<label><input name="<%= ns %>enabled" type="checkbox" value="true" /> Conceder (sin marcar: quitar)</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="duplicateJournalArticles" />" method="post">
			<h3>Duplicar contenido</h3>
			<label>ArticleId <input name="<%= ns %>articleId" type="text" /></label>
			<label>Copias <input name="<%= ns %>total" type="text" /></label>
			<button type="submit">Duplicar</button>
		</form>

		<form action="<portlet:actionURL name="updateArticlesDefaultTemplate" />" method="post">
			<h3>Plantilla por defecto de los contenidos de una estructura</h3>
			<label>Id de la plantilla <input name="<%= ns %>templateId" type="text" /></label>
			<label>Ámbito <select name="<%= ns %>scope"><option value="group">Este sitio</option><option value="all">Todos los sitios</option></select></label>
			<label>Ids de plantillas a eliminar (separados por comas) <input name="<%= ns %>deleteTemplateIds" type="text" /></label>
			<label><input name="<%= ns %>update" type="checkbox" value="true" /> Actualizar</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="deleteJournalArticle" />" method="post">
			<h3>Eliminar contenido</h3>
			<label>ArticleId (todas sus versiones) <input name="<%= ns %>articleId" type="text" /></label>
			<label>Id (una versión) <input name="<%= ns %>id" type="text" /></label>
			<button type="submit">Eliminar</button>
		</form>

		<form action="<portlet:actionURL name="deleteJournalArticles" />" method="post">
			<h3>Eliminar contenidos de una estructura</h3>
			<label>Clave de estructura (vacío = todos los del sitio) <input name="<%= ns %>structureKey" type="text" /></label>
			<button type="submit">Eliminar</button>
		</form>

		<form action="<portlet:actionURL name="reindexJournalArticles" />" method="post">
			<h3>Reindexar los contenidos del sitio</h3>
			<button type="submit">Reindexar</button>
		</form>

		<form action="<portlet:actionURL name="createDefaultContents" />" method="post">
			<h3>Generar contenidos de prueba</h3>
			<label>Número <input name="<%= ns %>total" type="text" /></label>
			<button type="submit">Generar</button>
		</form>

		<form action="<portlet:resourceURL id="getTemplates" />" method="post">
			<h3>Plantillas de una estructura (JSON)</h3>
			<label>Id de la estructura <input name="<%= ns %>structureId" type="text" /></label>
			<button type="submit">Consultar</button>
		</form>
	<% } %>

	<% if (tabs.equals("pages")) { %>
		<form action="<portlet:actionURL name="addPageToSites" />" method="post">
			<h3>Añadir página a los sitios de las organizaciones hijas</h3>
			<label>Nombre <input name="<%= ns %>name" type="text" /></label>
			<label>Descripción <input name="<%= ns %>description" type="text" /></label>
			<label>Tipo <select name="<%= ns %>layoutCreateType"><option value="portlet">portlet</option><option value="embedded">embedded</option><option value="url">url</option><option value="link_to_layout">link_to_layout</option></select></label>
			<label>Plantilla de diseño <input name="<%= ns %>layoutTemplate" type="text" /></label>
			<label>UUID de plantilla de página <input name="<%= ns %>layoutPrototypeUuid" type="text" /></label>
			<label><input name="<%= ns %>linkEnabled" type="checkbox" value="true" /> Vincular a la plantilla</label>
			<label><input name="<%= ns %>hiddenLayout" type="checkbox" value="true" /> Oculta</label>
			<label><input name="<%= ns %>privateLayout" type="checkbox" value="true" /> Privada</label>
			<label>Menús de navegación (separados por comas) <input name="<%= ns %>siteNavigationMenusNames" type="text" /></label>
			<button type="submit">Añadir</button>
		</form>

		<form action="<portlet:actionURL name="removeSiteTemplateReference" />" method="post">
			<h3>Desvincular la plantilla de sitio</h3>
			<label><input name="<%= ns %>privateLayout" type="checkbox" value="true" /> Páginas privadas</label>
			<button type="submit">Desvincular</button>
		</form>

		<form action="<portlet:actionURL name="layoutMenuSiteTemplates" />" method="post">
			<h3>Rellenar los menús con los de la plantilla de sitio</h3>
			<label>Id del grupo de la plantilla <input name="<%= ns %>siteTemplateGroupId" type="text" /></label>
			<button type="submit">Rellenar</button>
		</form>

		<form action="<portlet:actionURL name="layoutPermissions" />" method="post">
			<h3>Permiso de vista para Guest en las páginas</h3>
			<label><input name="<%= ns %>layoutSet" type="checkbox" value="true" /> Páginas privadas</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="layoutPermissionGuest" />" method="post">
			<h3>Permiso de vista para un rol en las páginas</h3>
			<label>Id del rol <input name="<%= ns %>roleId" type="text" /></label>
			<label><input name="<%= ns %>privateLayout" type="checkbox" value="true" /> Páginas privadas</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="deleteLayouts" />" method="post">
			<h3>Eliminar todas las páginas</h3>
			<label><select name="<%= ns %>layoutSet"><option value="public-pages">Páginas públicas</option><option value="private-pages">Páginas privadas</option></select></label>
			<button type="submit">Eliminar</button>
		</form>

		<form action="<portlet:actionURL name="layoutHidden" />" method="post">
			<h3>Ocultar o mostrar páginas</h3>
			<label><select name="<%= ns %>type"><option value="page">La página y las que cuelgan de ella</option><option value="all">Todas las públicas</option></select></label>
			<label>Plid <input name="<%= ns %>plid" type="text" /></label>
			<label><input name="<%= ns %>visible" type="checkbox" value="true" /> Visibles</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:actionURL name="layoutTemplates" />" method="post">
			<h3>Tema y plantilla de diseño de las páginas</h3>
			<label>LayoutId padre (-1 = todas) <input name="<%= ns %>parentLayoutId" type="text" value="-1" /></label>
			<label><input name="<%= ns %>level1" type="checkbox" value="true" /> Sólo el primer nivel</label>
			<label><input name="<%= ns %>privateLayout" type="checkbox" value="true" /> Páginas privadas</label>
			<label>Id del tema <input name="<%= ns %>themeId" type="text" /></label>
			<label>Id de la plantilla de diseño <input name="<%= ns %>layoutTemplateId" type="text" /></label>
			<label><input name="<%= ns %>update" type="checkbox" value="true" /> Actualizar</label>
			<button type="submit">Aplicar</button>
		</form>

		<form action="<portlet:resourceURL id="getLayoutsByTheme" />" method="post">
			<h3>Plantillas de diseño de un tema (JSON)</h3>
			<label>Id del tema <input name="<%= ns %>themeId" type="text" /></label>
			<button type="submit">Consultar</button>
		</form>

		<form action="<portlet:resourceURL id="getParentLayoutName" />" method="post">
			<h3>URL amigable de la página padre</h3>
			<label>Plid <input name="<%= ns %>plid" type="text" /></label>
			<button type="submit">Consultar</button>
		</form>

		<p>
			<a href="<portlet:resourceURL id="exportPublicLayouts" />">Exportar páginas públicas (CSV)</a>
			<a href="<portlet:resourceURL id="exportPrivateLayouts" />">Exportar páginas privadas (CSV)</a>
		</p>
	<% } %>

	<% if (tabs.equals("preferences")) { %>
		<form action="<portlet:actionURL name="updatePortletPreferences" />" method="post">
			<h3>Preferencias de un portlet</h3>
			<label>Id del portlet <input name="<%= ns %>portletId" type="text" /></label>
			<label>Nombres (a;b) <input name="<%= ns %>portletPreferencesNames" type="text" /></label>
			<label>Valores (1;2) <input name="<%= ns %>portletPreferencesValues" type="text" /></label>
			<label>Organizaciones hijas <select name="<%= ns %>updateChildren"><option value="">No</option><option value="updateChildren">También las hijas</option><option value="updateOnlyChildren">Sólo las hijas</option></select></label>
			<label><input name="<%= ns %>onlyHomePage" type="checkbox" value="true" /> Sólo en /home</label>
			<button type="submit">Actualizar</button>
		</form>

		<form action="<portlet:actionURL name="comparePreferences" />" method="post">
			<h3>Comparar preferencias (en el log)</h3>
			<label>Preferencias 1 <textarea name="<%= ns %>preferences1"></textarea></label>
			<label>Preferencias 2 <textarea name="<%= ns %>preferences2"></textarea></label>
			<button type="submit">Comparar</button>
		</form>
	<% } %>

	<% if (tabs.equals("indexer")) { %>
		<form action="<portlet:actionURL name="reindex" />" method="post">
			<h3>Reindexar</h3>

			<%
			for (String entity : new String[] {"all", "organizations", "users", "structures", "templates", "categories", "tags", "folders", "files", "articles", "events"}) {
			%>

				<label><input name="<%= ns %>entities" type="checkbox" value="<%= entity %>" /> <%= entity %></label>

			<%
			}
			%>

			<button type="submit">Reindexar</button>
		</form>
	<% } %>

	<% if (tabs.equals("mail")) { %>
		<form action="<portlet:actionURL name="sendMail" />" method="post">
			<h3>Enviar correo a los usuarios del sitio u organización</h3>
			<label>Remitente <input name="<%= ns %>fromAddress" type="text" /></label>
			<label>Nombre del remitente <input name="<%= ns %>fromName" type="text" /></label>
			<label>Asunto <input name="<%= ns %>subject" type="text" /></label>
			<label>Texto <textarea name="<%= ns %>text"></textarea></label>
			<label>Sólo usuarios con la contraseña <input name="<%= ns %>tempPassword" type="password" /></label>
			<label>Prueba: sólo a la dirección <input name="<%= ns %>test" type="text" /></label>
			<button type="submit">Enviar</button>
		</form>
	<% } %>

	<% if (tabs.equals("calendarbookings")) { %>
		<form action="<portlet:actionURL name="deleteCalendarBookings" />" method="post">
			<h3>Eliminar los eventos de un calendario</h3>
			<label>Id del calendario <input name="<%= ns %>calendarId" type="text" /></label>
			<button type="submit">Eliminar</button>
		</form>

		<form action="<portlet:actionURL name="deleteCalendar" />" method="post">
			<h3>Eliminar un calendario</h3>
			<label>Id del calendario <input name="<%= ns %>calendarId" type="text" /></label>
			<button type="submit">Eliminar</button>
		</form>
	<% } %>

	<% if (tabs.equals("templates")) { %>
		<form action="<portlet:actionURL name="ddmTemplatesSearchTemplates" />" method="post">
			<h3>Buscar texto en las plantillas</h3>
			<label>Texto <input name="<%= ns %>searchText" type="text" /></label>
			<label><input name="<%= ns %>adt" type="checkbox" value="true" /> También plantillas de visualización</label>
			<button type="submit">Buscar</button>
		</form>

		<%
		List<?> templates = (List<?>)request.getAttribute("templates");

		if (templates != null) {
		%>

			<table class="results">
				<tr><th>Id</th><th>Clave</th><th>Nombre</th></tr>

				<%
				for (Object object : templates) {
					com.liferay.dynamic.data.mapping.model.DDMTemplate template = (com.liferay.dynamic.data.mapping.model.DDMTemplate)object;
				%>

					<tr><td><%= template.getTemplateId() %></td><td><%= template.getTemplateKey() %></td><td><%= template.getName(renderRequest.getLocale()) %></td></tr>

				<%
				}
				%>

			</table>

		<%
		}
		%>

		<form action="<portlet:actionURL name="ddmTemplatesUpdateTemplatesView" />" method="post">
			<h3>Reemplazar texto en las plantillas</h3>
			<label>Id de la plantilla (-1 = todas las de estructuras) <input name="<%= ns %>templateId" type="text" value="-1" /></label>
			<label>Texto actual <input name="<%= ns %>actualText" type="text" /></label>
			<label>Texto nuevo <input name="<%= ns %>newText" type="text" /></label>
			<label><input name="<%= ns %>adt" type="checkbox" value="true" /> También plantillas de visualización</label>
			<button type="submit">Reemplazar</button>
		</form>

		<form action="<portlet:actionURL name="ddmTemplatesADTMove" />" method="post">
			<h3>Mover plantilla a otro sitio</h3>
			<label>Id de la plantilla <input name="<%= ns %>templateId" type="text" /></label>
			<label>Id del sitio destino <input name="<%= ns %>scopeId" type="text" /></label>
			<button type="submit">Mover</button>
		</form>
	<% } %>

	<% if (tabs.equals("portlets")) { %>
		<form action="<portlet:actionURL name="portletsSearch" />" method="post">
			<h3>Páginas que contienen un portlet</h3>
			<label>Id del portlet <input name="<%= ns %>portletId" type="text" /></label>
			<button type="submit">Buscar</button>
		</form>

		<%
		List<?> layouts = (List<?>)request.getAttribute("layouts");

		if (layouts != null) {
		%>

			<table class="results">
				<tr><th>Plid</th><th>URL amigable</th><th>Privada</th></tr>

				<%
				for (Object object : layouts) {
					com.liferay.portal.kernel.model.Layout layout = (com.liferay.portal.kernel.model.Layout)object;
				%>

					<tr><td><%= layout.getPlid() %></td><td><%= layout.getFriendlyURL() %></td><td><%= layout.isPrivateLayout() %></td></tr>

				<%
				}
				%>

			</table>

		<%
		}
		%>

		<form action="<portlet:actionURL name="deletePortletLayout" />" method="post">
			<h3>Quitar un portlet de una página</h3>
			<label>Plid <input name="<%= ns %>plid" type="text" /></label>
			<label>Id del portlet <input name="<%= ns %>portletId" type="text" /></label>
			<button type="submit">Quitar</button>
		</form>
	<% } %>

	<% if (tabs.equals("database")) { %>
		<form action="<portlet:actionURL name="query" />" method="post">
			<h3>Consulta</h3>
			<label>SQL <textarea name="<%= ns %>sql"></textarea></label>
			<button type="submit">Ejecutar</button>
		</form>

		<form action="<portlet:actionURL name="update" />" method="post">
			<h3>Actualización</h3>
			<label>SQL <textarea name="<%= ns %>sql"></textarea></label>
			<button type="submit">Ejecutar</button>
		</form>

		<% if (request.getAttribute("count") != null) { %>
			<p>Registros afectados: <%= request.getAttribute("count") %></p>
		<% } %>

		<%
		List<?> columns = (List<?>)request.getAttribute("columns");
		List<?> rows = (List<?>)request.getAttribute("rows");

		if ((columns != null) && (rows != null)) {
		%>

			<table class="results">
				<tr>

					<%
					for (Object column : columns) {
					%>

						<th><%= column %></th>

					<%
					}
					%>

				</tr>

				<%
				for (Object row : rows) {
				%>

					<tr>

						<%
						for (Object value : (List<?>)row) {
						%>

							<td><%= value %></td>

						<%
						}
						%>

					</tr>

				<%
				}
				%>

			</table>

		<%
		}
		%>

	<% } %>

	<% if (tabs.equals("documents")) { %>
		<form action="<portlet:actionURL name="documentsReindex" />" method="post">
			<h3>Reindexar documentos y carpetas</h3>
			<label>Id de la carpeta <input name="<%= ns %>folderId" type="text" /></label>
			<input name="<%= ns %>scopeGroupIdSelected" type="hidden" value="0" />
			<button type="submit">Reindexar</button>
		</form>

		<form action="<portlet:actionURL name="documentsPreview" />" method="post">
			<h3>Regenerar miniaturas de las imágenes</h3>
			<label>Id de la carpeta (0 = todas las del sitio) <input name="<%= ns %>folderId" type="text" value="0" /></label>
			<button type="submit">Regenerar</button>
		</form>

		<form action="<portlet:actionURL name="documentsPermissionView" />" method="post">
			<h3>Permiso de vista para Guest en carpetas y documentos</h3>
			<label>Id de la carpeta <input name="<%= ns %>folderId" type="text" /></label>
			<button type="submit">Aplicar</button>
		</form>
	<% } %>
</div>
