/**
 * Part of the stand-in for the Liferay portal: boots it, loads its data and hosts AsacUtilsPortlet as the portal
 * does: init from the portlet's @Component properties, then processAction or serveResource on a request that
 * carries the parameters, the ThemeDisplay of the chosen site and user, and the portlet id.
 *
 * Start: Host [data=FILE] [site=GROUP_ID] [user=USER_ID] ACTION|resource:ID [name=value ...] [-- ACTION ...]: the
 * jobs run one after the other on the same data, as in a running portal.
 */
package standin;

import as.asac.asacutils.portlet.AsacUtilsPortlet;
import com.liferay.petra.string.StringPool;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class Host {

	public static long site;
	public static long user;

	/**
	 * Boots the stand-in once and loads the fresh portal and the given data file (the sample one when null).
	 */
	public static void start(String dataFile) throws Exception {
		Boot.boot();

		Store.clear();
		Utilities.clear();
		Store.loading = true;

		try {
			_load(Host.class.getResourceAsStream("/standin/portal.json"));
			_load((dataFile == null) ? Host.class.getResourceAsStream("/standin/sample-data.json") :
				new FileInputStream(dataFile));
		}
		finally {
			Store.loading = false;
		}

		_portlet = new AsacUtilsPortlet();

		_portlet.init(Boot.duck(LiferayPortletConfig.class, new PortletConfig()));
	}

	public static Call action(String name, String... parameters) throws Exception {
		Call call = new Call(new MockActionRequest(name), new MockActionResponse(), parameters);

		// Only processAction runs; no render phase follows as in the portal, so results are read
		// from the action response and request.
		_portlet.processAction((MockActionRequest)call.request, (MockActionResponse)call.response);

		return call;
	}

	public static Call resource(String id, String... parameters) throws Exception {
		MockResourceRequest resourceRequest = new MockResourceRequest(id);

		Call call = new Call(resourceRequest, new MockResourceResponse(), parameters);

		_portlet.serveResource(resourceRequest, (MockResourceResponse)call.response);

		return call;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		List<List<String>> jobs = new ArrayList<>();

		for (String arg : args) {
			if (jobs.isEmpty() && arg.matches("(data|site|user)=.*")) {
				options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
			else if (jobs.isEmpty() || arg.equals("--")) {
				jobs.add(new ArrayList<>());

				if (!arg.equals("--")) {
					jobs.get(0).add(arg);
				}
			}
			else {
				jobs.get(jobs.size() - 1).add(arg);
			}
		}

		if (jobs.isEmpty()) {
			System.out.println(
				"Usage: stubs/run [data=FILE] [site=GROUP_ID] [user=USER_ID] ACTION|resource:ID [name=value ...] " +
					"[-- ACTION|resource:ID [name=value ...] ...]");

			return;
		}

		try {
			start(options.get("data"));

			if (options.containsKey("site")) {
				site = Long.parseLong(options.get("site"));
			}

			if (options.containsKey("user")) {
				user = Long.parseLong(options.get("user"));
			}

			for (List<String> job : jobs) {
				_run(job.get(0), job.subList(1, job.size()).toArray(new String[0]));
			}
		}
		catch (Throwable t) {
			t.printStackTrace();

			System.exit(1);
		}

		System.exit(0);
	}

	private static void _run(String job, String[] values) throws Exception {
		System.out.println("== " + job);

		Call call = job.startsWith("resource:") ? resource(job.substring(9), values) : action(job, values);

		System.out.println("tabs: " + call.tabs());

		for (String key : SessionErrors.keySet(call.request)) {
			Object error = SessionErrors.get(call.request, key);

			System.out.println(
				"error: " + key + ((error instanceof Throwable) ? ": " + ((Throwable)error).getMessage() : ""));
		}

		for (String name : call.attributes()) {
			System.out.println(name + ": " + describe(call.request.getAttribute(name)));
		}

		if (!call.output().isEmpty()) {
			String disposition = call.httpResponse.getHeader("Content-Disposition");

			System.out.println((disposition == null) ? "output:" : "output (" + disposition + "):");
			System.out.println(call.output());
		}
	}

	public static String describe(Object value) {
		if (value instanceof List) {
			List<String> descriptions = new ArrayList<>();

			for (Object element : (List<?>)value) {
				descriptions.add(describe(element));
			}

			return descriptions.toString();
		}

		if (!(value instanceof BaseModel)) {
			return String.valueOf(value);
		}

		String description = ((BaseModel<?>)value).getModelClass().getSimpleName() + " " +
			((BaseModel<?>)value).getPrimaryKeyObj();

		for (String property : new String[] {"friendlyURL", "urlTitle", "templateKey"}) {
			try {
				return description + " " + Store.property(value, property);
			}
			catch (IllegalArgumentException iae) {
			}
		}

		return description;
	}

	/**
	 * One request to the portlet: its request and response, and the servlet request and response beneath them.
	 */
	public static class Call {

		public final MockHttpServletRequest httpRequest = new MockHttpServletRequest();
		public final MockHttpServletResponse httpResponse = new MockHttpServletResponse();
		public final PortletRequest request;
		public final PortletResponse response;

		public List<String> attributes() {
			List<String> names = Collections.list(request.getAttributeNames());

			names.removeAll(_hostAttributes);

			return names;
		}

		public String output() throws Exception {
			String output = httpResponse.getContentAsString();

			if (response instanceof MockResourceResponse) {
				output += ((MockResourceResponse)response).getContentAsString();
			}

			return output;
		}

		public String tabs() {
			return (response instanceof MockActionResponse) ?
				((MockActionResponse)response).getRenderParameter("tabs") : null;
		}

		private Call(PortletRequest request, PortletResponse response, String... parameters) throws Exception {
			this.request = request;
			this.response = response;

			httpResponse.setCharacterEncoding(StringPool.UTF8);

			if (response instanceof MockResourceResponse) {
				((MockResourceResponse)response).setCharacterEncoding(StringPool.UTF8);
			}

			_current = this;

			for (String parameter : parameters) {
				String name = parameter.substring(0, parameter.indexOf('='));
				String value = parameter.substring(parameter.indexOf('=') + 1);

				if (request instanceof MockActionRequest) {
					((MockActionRequest)request).addParameter(name, value);
				}
				else {
					((MockResourceRequest)request).addParameter(name, value);
				}

				httpRequest.addParameter(name, value);
			}

			ThemeDisplay themeDisplay = new ThemeDisplay();

			Company company = CompanyLocalServiceUtil.getCompany(
				GroupLocalServiceUtil.getGroup(site).getCompanyId());

			themeDisplay.setCompany(company);
			themeDisplay.setScopeGroupId(site);
			themeDisplay.setSiteGroupId(site);
			themeDisplay.setUser(UserLocalServiceUtil.getUser(user));
			// The locale is the portal default that Boot sets to es_ES, not the user's language as
			// in the portal.
			themeDisplay.setLocale(LocaleUtil.getDefault());
			themeDisplay.setLanguageId(LocaleUtil.toLanguageId(LocaleUtil.getDefault()));
			// The time zone is always UTC, whereas the portal takes it from the user.
			themeDisplay.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Every call counts as signed in, whichever user is set, unlike the portal's default
			// user.
			themeDisplay.setSignedIn(true);
			// The portal URL is a fixed value rather than one built from the servlet request.
			themeDisplay.setPortalURL("http://localhost:8080");

			// The page is the site's first public layout, not the page the request targets as in
			// the portal; a site with no public layouts leaves layout and plid unset.
			List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(site, false);

			if (!layouts.isEmpty()) {
				themeDisplay.setLayout(layouts.get(0));
				themeDisplay.setPlid(layouts.get(0).getPlid());
			}

			request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
			// The portlet id is the fixed name AsacUtils, not taken from the PortletConfig's
			// javax.portlet.name.
			request.setAttribute(WebKeys.PORTLET_ID, _portletName);

			_hostAttributes = Collections.list(request.getAttributeNames());
		}

		private List<String> _hostAttributes;

	}

	/**
	 * The LiferayPortletConfig that the portal makes from the portlet's @Component properties, as bnd wrote them.
	 */
	public static class PortletConfig {

		public PortletConfig() throws Exception {
			Document document = SAXReaderUtil.read(
				Host.class.getResourceAsStream("/OSGI-INF/" + AsacUtilsPortlet.class.getName() + ".xml"));

			for (Node node : document.selectNodes("//property")) {
				String name = ((Element)node).attributeValue("name");
				String value = ((Element)node).attributeValue("value");

				if (name.startsWith("javax.portlet.init-param.")) {
					_initParameters.put(name.substring(25), value);
				}
				else {
					_properties.put(name, value);
				}
			}
		}

		public String getInitParameter(String name) {
			return _initParameters.get(name);
		}

		public PortletContext getPortletContext() {
			return _portletContext;
		}

		public String getPortletId() {
			return getPortletName();
		}

		public String getPortletName() {
			return _properties.get("javax.portlet.name");
		}

		private final Map<String, String> _initParameters = new HashMap<>();
		private final PortletContext _portletContext = new MockPortletContext();
		private final Map<String, String> _properties = new HashMap<>();

	}

	static Call current() {
		return _current;
	}

	/**
	 * Reads a data file: {"about": text, "site": groupId, "user": userId, "<Entity>": [{"<property>": value, ...}, ...], ...,
	 * "themes": {themeId: {layoutTemplateId: name}}, "files": {path: base64 bytes}}. Each entity is made with the
	 * API jar's own implementation (LayoutImpl, ...) or, for a module entity, with the stand-in Model, and each
	 * property is set through its setter; an object value {"es_ES": "..."} sets the localized map of the
	 * property, an array of strings is joined by lines, and an array for which there is no setter links the
	 * values to the model (an asset entry's categoryIds).
	 */
	private static void _load(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		byte[] buffer = new byte[8192];

		for (int length; (length = inputStream.read(buffer)) > 0;) {
			bytes.write(buffer, 0, length);
		}

		inputStream.close();

		JSONObject data = JSONFactoryUtil.createJSONObject(new String(bytes.toByteArray(), "UTF-8"));

		for (Iterator<String> iterator = data.keys(); iterator.hasNext();) {
			String entity = iterator.next();

			if (entity.equals("about")) {
				continue;
			}
			else if (entity.equals("site")) {
				site = data.getLong(entity);

				continue;
			}
			else if (entity.equals("user")) {
				user = data.getLong(entity);

				continue;
			}
			else if (entity.equals("themes")) {
				JSONObject themes = data.getJSONObject(entity);

				for (Iterator<String> themeIds = themes.keys(); themeIds.hasNext();) {
					String themeId = themeIds.next();

					Map<String, String> layoutTemplates = new LinkedHashMap<>();

					for (Iterator<String> ids = themes.getJSONObject(themeId).keys(); ids.hasNext();) {
						String id = ids.next();

						layoutTemplates.put(id, themes.getJSONObject(themeId).getString(id));
					}

					Services.LayoutTemplates.themes.put(themeId, layoutTemplates);
				}

				continue;
			}
			else if (entity.equals("files")) {
				JSONObject files = data.getJSONObject(entity);

				for (Iterator<String> paths = files.keys(); paths.hasNext();) {
					String path = paths.next();

					Utilities.FileStore.files.put(path, Base64.getDecoder().decode(files.getString(path)));
				}

				continue;
			}

			JSONArray models = data.getJSONArray(entity);

			for (int i = 0; i < models.length(); i++) {
				Object model = Boot.newModel(entity);

				JSONObject values = models.getJSONObject(i);

				_links.clear();

				for (Iterator<String> keys = values.keys(); keys.hasNext();) {
					String key = keys.next();

					_set(model, key, values.get(key));
				}

				Store.add(model);

				for (Map.Entry<String, List<Object>> link : _links.entrySet()) {
					Store.link(
						((BaseModel<?>)model).getModelClass(), ((BaseModel<?>)model).getPrimaryKeyObj(), link.getKey(),
						link.getValue());
				}
			}
		}
	}

	private static void _set(Object model, String property, Object value) throws Exception {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

		if (value instanceof JSONObject) {
			Map<Locale, String> map = new HashMap<>();

			for (Iterator<String> keys = ((JSONObject)value).keys(); keys.hasNext();) {
				String languageId = keys.next();

				map.put(LocaleUtil.fromLanguageId(languageId), ((JSONObject)value).getString(languageId));
			}

			((BaseModel<?>)model).getModelClass().getMethod(setter + "Map", Map.class).invoke(model, map);

			return;
		}

		for (Method method : ((BaseModel<?>)model).getModelClass().getMethods()) {
			if (!method.getName().equals(setter) || (method.getParameterCount() != 1)) {
				continue;
			}

			Class<?> type = method.getParameterTypes()[0];
			String text = String.valueOf(value);

			if (type == long.class) {
				method.invoke(model, Long.parseLong(text));
			}
			else if (type == int.class) {
				method.invoke(model, Integer.parseInt(text));
			}
			else if (type == double.class) {
				method.invoke(model, Double.parseDouble(text));
			}
			else if (type == boolean.class) {
				method.invoke(model, Boolean.parseBoolean(text));
			}
			else if (type == java.util.Date.class) {
				method.invoke(model, new SimpleDateFormat("yyyy-MM-dd").parse(text));
			}
			else if (type == String.class) {
				method.invoke(model, (value instanceof JSONArray) ? StringUtil.merge(_strings((JSONArray)value), "\n") : text);
			}
			else {
				continue;
			}

			return;
		}

		if (!(value instanceof JSONArray)) {
			throw new IllegalArgumentException(((BaseModel<?>)model).getModelClass().getSimpleName() + "." + property);
		}

		List<Object> values = new ArrayList<>();

		for (int i = 0; i < ((JSONArray)value).length(); i++) {
			values.add(((JSONArray)value).get(i));
		}

		_links.put(property, values);
	}

	private static String[] _strings(JSONArray array) {
		String[] strings = new String[array.length()];

		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}

		return strings;
	}

	private static Call _current;
	private static final Map<String, List<Object>> _links = new LinkedHashMap<>();
	private static AsacUtilsPortlet _portlet;
	private static final String _portletName = "AsacUtils";

}
