/**
 * Part of the stand-in for the Liferay portal: its utilities and the servers it talks to. Where the API jar's own
 * implementation runs without a portal it is handed over (LocalizationImpl, SAXReaderImpl, ...); else a stand-in
 * below answers the members that are called: the portal itself, its language keys, dynamic queries, the sites
 * utility, the search engine (an index that records each document reindexed), the mail server (prints each
 * mail), the message bus, the document file store (bytes by path), the image processor (thumbnails made with
 * javax.imageio) and the portal database (an in-memory HSQLDB).
 */
package standin;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.store.DLStore;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.document.library.kernel.util.DLProcessorRegistry;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.document.library.kernel.util.ImageProcessor;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailService;
import com.liferay.mail.kernel.template.MailTemplate;
import com.liferay.mail.kernel.template.MailTemplateContext;
import com.liferay.mail.kernel.template.MailTemplateContextBuilder;
import com.liferay.mail.kernel.template.MailTemplateFactory;
import com.liferay.portal.bean.BeanPropertiesImpl;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageBus;
import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.notifications.UserNotificationHandler;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.auth.DefaultFullNameGenerator;
import com.liferay.portal.kernel.security.auth.FullNameGenerator;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DigesterUtil;
import com.liferay.portal.kernel.util.EscapableLocalizableFunction;
import com.liferay.portal.kernel.util.EscapableObject;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.SubscriptionSender;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.security.xml.SecureXMLFactoryProviderImpl;
import com.liferay.portal.servlet.BrowserSnifferImpl;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.DigesterImpl;
import com.liferay.portal.util.FriendlyURLNormalizerImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.portal.util.LocalizationImpl;
import com.liferay.portal.uuid.PortalUUIDImpl;
import com.liferay.portal.xml.SAXReaderImpl;
import com.liferay.portlet.documentlibrary.util.DLImpl;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;
import com.liferay.sites.kernel.util.Sites;
import com.liferay.sites.kernel.util.SitesUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hsqldb.jdbc.JDBCDataSource;

import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletURL;

public class Utilities {

	public static void register() {

		// The API jar lists an image reader that it does not carry: the image readers are found without it

		Thread thread = Thread.currentThread();

		ClassLoader classLoader = thread.getContextClassLoader();

		thread.setContextClassLoader(ClassLoader.getSystemClassLoader().getParent());

		ImageIO.scanForPlugins();

		thread.setContextClassLoader(classLoader);

		new BeanPropertiesUtil().setBeanProperties(new BeanPropertiesImpl());
		new BrowserSnifferUtil().setBrowserSniffer(new BrowserSnifferImpl());
		new DateFormatFactoryUtil().setDateFormatFactory(new DateFormatFactoryImpl());
		new DigesterUtil().setDigester(new DigesterImpl());
		new DLUtil().setDL(new DLImpl());
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(Boot.duck(DynamicQueryFactory.class, new Query()));
		new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(
			Boot.duck(ExpandoBridgeFactory.class, new NoCustomFields()));
		new FileUtil().setFile(Boot.duck(com.liferay.portal.kernel.util.File.class, new MimeTypesStandIn()));
		new HtmlUtil().setHtml(new HtmlImpl());
		new LanguageUtil().setLanguage(Boot.duck(Language.class, new LanguageStandIn()));
		new LocalizationUtil().setLocalization(new LocalizationImpl());
		new MimeTypesUtil().setMimeTypes(Boot.duck(MimeTypes.class, new MimeTypesStandIn()));
		new PortalUtil().setPortal(Boot.duck(Portal.class, new PortalStandIn()));
		new PortalUUIDUtil().setPortalUUID(new PortalUUIDImpl());
		new PortletURLFactoryUtil().setPortletURLFactory(Boot.duck(PortletURLFactory.class, new PortletURLs()));
		new RestrictionsFactoryUtil().setRestrictionsFactory(Boot.duck(RestrictionsFactory.class, new Query()));
		new ResourceActionsUtil().setResourceActions(Boot.duck(ResourceActions.class, new ResourceActionsStandIn()));
		new SAXReaderUtil().setSAXReader(new SAXReaderImpl());
		new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(new SecureXMLFactoryProviderImpl());
		new SitesUtil().setSites(Boot.duck(Sites.class, new SitesStandIn()));
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(
			Boot.duck(ServiceTrackerMapFactory.class, new ServiceTrackerMaps()));

		Services.bean(DLStore.class, Boot.duck(DLStore.class, new FileStore()));
		Services.bean(MailService.class, Boot.duck(MailService.class, new MailServer()));

		Boot.registerInRegistry(
			DLProcessorRegistry.class, Boot.duck(DLProcessorRegistry.class, new ImageProcessorStandIn()));
		Boot.registerInRegistry(FriendlyURLNormalizer.class, new FriendlyURLNormalizerImpl());
		Boot.registerInRegistry(FullNameGenerator.class, new DefaultFullNameGenerator());
		Boot.registerInRegistry(IndexerRegistry.class, Boot.duck(IndexerRegistry.class, new SearchIndex()));
		Boot.registerInRegistry(MailTemplateFactory.class, Boot.duck(MailTemplateFactory.class, new MailTemplates()));
		Boot.registerInRegistry(MessageBus.class, Boot.duck(MessageBus.class, new MessageBusStandIn()));
		Boot.registerInRegistry(
			UserNotificationHandler.class, Boot.duck(UserNotificationHandler.class, new AnnouncementsNotifications()));

		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl("jdbc:hsqldb:mem:lportal");
		dataSource.setUser("SA");

		new InfrastructureUtil().setDataSource(dataSource);
	}

	/**
	 * Forgets what the servers hold: indexed documents, mails, files, the portal database's tables.
	 */
	public static void clear() throws Exception {
		FileStore.files.clear();
		MailServer.mails.clear();
		SearchIndex.documents.clear();
		Services.LayoutTemplates.themes.clear();
		Services.ResourcePermissions.clear();

		try (Connection connection = InfrastructureUtil.getDataSource().getConnection();
			Statement statement = connection.createStatement()) {

			statement.execute("DROP SCHEMA PUBLIC CASCADE");
		}
	}

	/**
	 * The notification handler of the portal's announcements portlet: users are notified of announcements on the
	 * web site; other portlets' notifications go by mail, as the portal's UserNotificationManagerUtil decides.
	 */
	public static class AnnouncementsNotifications {

		public String getPortletId() {
			return "com_liferay_announcements_web_portlet_AnnouncementsPortlet";
		}

		public String getSelector() {
			return "";
		}

	}

	/**
	 * The document file store: the bytes of each file by its path.
	 */
	public static class FileStore {

		public static final Map<String, byte[]> files = new LinkedHashMap<>();

		public static String path(long companyId, long repositoryId, String fileName) {
			return companyId + "/" + repositoryId + "/" + fileName;
		}

		public void addFile(long companyId, long repositoryId, String fileName, byte[] bytes) {
			files.put(path(companyId, repositoryId, fileName), bytes);

			Store.log("file stored " + path(companyId, repositoryId, fileName));
		}

		public void deleteDirectory(long companyId, long repositoryId, String dirName) {
			String path = path(companyId, repositoryId, dirName);

			for (String key : new ArrayList<>(files.keySet())) {
				if (key.equals(path) || key.startsWith(path + "/")) {
					files.remove(key);

					Store.log("file deleted " + key);
				}
			}
		}

		public byte[] getFileAsBytes(long companyId, long repositoryId, String fileName, String versionLabel) {
			return files.get(path(companyId, repositoryId, fileName + "/" + versionLabel));
		}

	}

	/**
	 * The image processor: a thumbnail of at most 128 pixels made from the image's bytes, stored where the
	 * portal's own processor keeps it (document_thumbnail/groupId/divided fileEntryId/fileVersionId.type).
	 */
	public static class ImageProcessorStandIn {

		public Object getDLProcessor(String dlProcessorType) {
			return Boot.duck(ImageProcessor.class, this, DLProcessor.class);
		}

		public void generateImages(FileVersion sourceFileVersion, FileVersion destinationFileVersion)
			throws Exception {

			FileVersion fileVersion = destinationFileVersion;

			DLFileEntry fileEntry = Store.get(DLFileEntry.class, fileVersion.getFileEntryId());

			byte[] bytes = new FileStore().getFileAsBytes(
				fileVersion.getCompanyId(), fileEntry.getRepositoryId(), fileEntry.getName(), fileVersion.getVersion());

			BufferedImage image = (bytes == null) ? null : ImageIO.read(new ByteArrayInputStream(bytes));

			if (image == null) {
				return;
			}

			double scale = Math.min(1, 128.0 / Math.max(image.getWidth(), image.getHeight()));

			String type = getThumbnailType(fileVersion);

			BufferedImage thumbnail = new BufferedImage(
				Math.max(1, (int)(image.getWidth() * scale)), Math.max(1, (int)(image.getHeight() * scale)),
				type.equals("jpg") || type.equals("bmp") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);

			thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			ImageIO.write(thumbnail, type, outputStream);

			new FileStore().addFile(
				fileVersion.getCompanyId(), 0,
				"document_thumbnail/" + fileVersion.getGroupId() + DLUtil.getDividedPath(fileVersion.getFileEntryId()) +
					"/" + fileVersion.getFileVersionId() + "." + type,
				outputStream.toByteArray());
		}

		public String getThumbnailType(FileVersion fileVersion) {
			switch (fileVersion.getMimeType()) {
				case "image/bmp":
					return "bmp";
				case "image/gif":
					return "gif";
				case "image/jpeg":
					return "jpg";
				default:
					return "png";
			}
		}

	}

	/**
	 * Language: the portal's keys are those of the portlet's resource bundle, content.Language.
	 */
	public static class LanguageStandIn {

		public String get(HttpServletRequest request, String key) {
			return get(LocaleUtil.getDefault(), key);
		}

		public String get(Locale locale, String key) {
			return get(locale, key, key);
		}

		public String get(Locale locale, String key, String defaultValue) {
			try {
				return ResourceBundle.getBundle("content.Language", locale).getString(key);
			}
			catch (MissingResourceException mre) {
				return defaultValue;
			}
		}

		/**
		 * A fixed pair of locales, Spanish (Spain) and US English, instead of the locales that the
		 * portal's configuration makes available.
		 */
		public Set<Locale> getAvailableLocales() {
			return new HashSet<>(Arrays.asList(new Locale("es", "ES"), Locale.US));
		}

		public String getLanguageId(Locale locale) {
			return LocaleUtil.toLanguageId(locale);
		}

		public boolean isAvailableLocale(Locale locale) {
			return getAvailableLocales().contains(locale);
		}

		/**
		 * This always answers false, where the portal reports whether more than one available
		 * locale shares the language code.
		 */
		public boolean isDuplicateLanguageCode(String languageCode) {
			return false;
		}

	}

	/**
	 * The mail server: each mail that the portal hands over is printed and kept.
	 */
	public static class MailServer {

		public static final List<MailMessage> mails = new ArrayList<>();

		public void sendEmail(MailMessage mailMessage) {
			mails.add(mailMessage);

			Store.log(
				"mail sent from " + mailMessage.getFrom().toUnicodeString() + " to " +
					mailMessage.getTo()[0].toUnicodeString() +
					", subject: " + mailMessage.getSubject() + ", body: " + mailMessage.getBody());
		}

	}

	/**
	 * Mail templates: the [$KEY$] placeholders of a subject or body take the context's values, escaped for HTML
	 * where the template asks for it.
	 */
	public static class MailTemplates {

		public MailTemplate createMailTemplate(String template, boolean escapeHTML) {
			return Boot.duck(MailTemplate.class, new Object() {

				public String renderAsString(Locale locale, MailTemplateContext mailTemplateContext) {
					String text = template;

					for (Map.Entry<String, EscapableLocalizableFunction> entry :
							mailTemplateContext.getReplacements().entrySet()) {

						EscapableLocalizableFunction function = entry.getValue();

						text = StringUtil.replace(
							text, entry.getKey(),
							escapeHTML ? function.getEscapedValue(locale) : function.getOriginalValue(locale));
					}

					return text;
				}

			});
		}

		public MailTemplateContextBuilder createMailTemplateContextBuilder() {
			Map<String, EscapableLocalizableFunction> replacements = new LinkedHashMap<>();

			return Boot.duck(MailTemplateContextBuilder.class, new Object() {

				public MailTemplateContext build() {
					return _context(replacements);
				}

				public Object put(String key, EscapableLocalizableFunction function) {
					replacements.put(key, function);

					return null;
				}

				public Object put(String key, EscapableObject<String> escapableObject) {
					return put(
						key, new EscapableLocalizableFunction(
							locale -> escapableObject.getOriginalValue(), escapableObject.isEscape()));
				}

				public Object put(String key, String value) {
					return put(key, new EscapableLocalizableFunction(locale -> value));
				}

			});
		}

		private static MailTemplateContext _context(Map<String, EscapableLocalizableFunction> replacements) {
			return Boot.duck(MailTemplateContext.class, new Object() {

				public MailTemplateContext aggregateWith(MailTemplateContext mailTemplateContext) {
					Map<String, EscapableLocalizableFunction> aggregate = new LinkedHashMap<>(replacements);

					aggregate.putAll(mailTemplateContext.getReplacements());

					return _context(aggregate);
				}

				public Map<String, EscapableLocalizableFunction> getReplacements() {
					return replacements;
				}

			});
		}

	}

	/**
	 * The message bus: a subscription sender sent to it is flushed, as the portal's listener does.
	 */
	public static class MessageBusStandIn {

		/**
		 * Only a SubscriptionSender payload is acted on, flushed at once in the caller's thread;
		 * any other message is dropped, where the portal delivers each message to its
		 * destination's listeners.
		 */
		public void sendMessage(String destinationName, Message message) throws Exception {
			if (message.getPayload() instanceof SubscriptionSender) {
				((SubscriptionSender)message.getPayload()).flushNotifications();
			}
		}

	}

	/**
	 * MimeTypes, and the file names that it reads.
	 */
	public static class MimeTypesStandIn {

		public String getContentType(String fileName) {
			String contentType = URLConnection.guessContentTypeFromName(fileName);

			if (fileName.endsWith(".json")) {
				return "application/json";
			}

			return (contentType != null) ? contentType : "application/octet-stream";
		}

		public String getExtension(String fileName) {
			return fileName.substring(fileName.lastIndexOf('.') + 1);
		}

	}

	/**
	 * Custom fields: the stand-in's entities have none.
	 */
	public static class NoCustomFields {

		/**
		 * No expando bridge is returned and callers get null, where the portal's factory builds a
		 * bridge for the class.
		 */
		public Object getExpandoBridge(long companyId, String className) {
			return null;
		}

	}

	/**
	 * Portal: the portlet request's servlet request and response are those of the stand-in's current call.
	 */
	public static class PortalStandIn {

		public void copyRequestParameters(ActionRequest actionRequest, ActionResponse actionResponse) {
			for (Map.Entry<String, String[]> entry : actionRequest.getParameterMap().entrySet()) {
				if (!actionResponse.getRenderParameterMap().containsKey(entry.getKey())) {
					actionResponse.setRenderParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		public long getClassNameId(Class<?> clazz) {
			return getClassNameId(clazz.getName());
		}

		public long getClassNameId(String value) {
			return com.liferay.portal.kernel.service.ClassNameLocalServiceUtil.getClassNameId(value);
		}

		/**
		 * This is always the root path whatever the request, where the portal builds the request's
		 * current URL.
		 */
		public String getCurrentURL(PortletRequest portletRequest) {
			return "/";
		}

		public Map<String, Serializable> getExpandoBridgeAttributes(
			com.liferay.expando.kernel.model.ExpandoBridge expandoBridge, PortletRequest portletRequest) {

			return Collections.emptyMap();
		}

		public HttpServletRequest getHttpServletRequest(PortletRequest portletRequest) {
			return Host.current().httpRequest;
		}

		public HttpServletResponse getHttpServletResponse(PortletResponse portletResponse) {
			return Host.current().httpResponse;
		}

		public LiferayPortletRequest getLiferayPortletRequest(PortletRequest portletRequest) {
			return Boot.duck(LiferayPortletRequest.class, new Object() {

				public long getPlid() {
					return ((ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY)).getPlid();
				}

				public String getPortletName() {
					return getPortletId(portletRequest);
				}

			});
		}

		public String getLayoutFullURL(ThemeDisplay themeDisplay) {
			return themeDisplay.getPortalURL() + getLayoutURL(themeDisplay);
		}

		public String getLayoutURL(ThemeDisplay themeDisplay) {
			Layout layout = themeDisplay.getLayout();

			return (layout == null) ? getPathMain() :
				(layout.isPrivateLayout() ? getPathFriendlyURLPrivateGroup() : getPathFriendlyURLPublic()) +
					themeDisplay.getScopeGroup().getFriendlyURL() + layout.getFriendlyURL();
		}

		/**
		 * The request comes back as given, where the portal unwraps it to the original servlet
		 * request.
		 */
		public HttpServletRequest getOriginalServletRequest(HttpServletRequest request) {
			return request;
		}

		public String getPathFriendlyURLPrivateGroup() {
			return "/group";
		}

		public String getPathFriendlyURLPrivateUser() {
			return "/user";
		}

		public String getPathFriendlyURLPublic() {
			return "/web";
		}

		public String getPathMain() {
			return "/c";
		}

		public String getMailId(String mx, String popPortletPrefix, Object... ids) {
			return "<" + popPortletPrefix + "." + StringUtil.merge(ids, ".") + "@" + mx + ">";
		}

		/**
		 * This is fixed at 8080 whether secure or not, where the portal reads the configured port.
		 */
		public int getPortalServerPort(boolean secure) {
			return 8080;
		}

		public String getPortalURL(String serverName, int serverPort, boolean secure) {
			return "http://" + serverName + ":" + serverPort;
		}

		public String getPortalURL(PortletRequest portletRequest) {
			return ((ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY)).getPortalURL();
		}

		public String getPortletId(PortletRequest portletRequest) {
			return (String)portletRequest.getAttribute(WebKeys.PORTLET_ID);
		}

		public Locale getSiteDefaultLocale(long groupId) throws PortalException {
			String languageId = GroupLocalServiceUtil.getGroup(groupId).getTypeSettingsProperty("languageId");

			return Validator.isNull(languageId) ? LocaleUtil.getSiteDefault() : LocaleUtil.fromLanguageId(languageId);
		}

		/**
		 * The stand-in's requests carry no multipart body.
		 */
		public Object getUploadPortletRequest(PortletRequest portletRequest) {
			// This returns null, whereas the portal wraps the request in an upload request.
			return null;
		}

	}

	public static class PortletURLs {

		/**
		 * The request, portlet id and plid are ignored, so the URL is a mock with only the
		 * lifecycle set.
		 */
		public LiferayPortletURL create(HttpServletRequest request, String portletId, long plid, String lifecycle) {
			return Boot.duck(LiferayPortletURL.class, new MockPortletURL(new MockPortalContext(), lifecycle));
		}

	}

	/**
	 * Dynamic queries: a query is its entity and the restrictions that its rows must meet; "like" takes % as any
	 * text.
	 */
	public static class Query {

		@SuppressWarnings("unchecked")
		public static <T> List<T> list(DynamicQuery dynamicQuery) {
			Query query = (Query)Boot.target(dynamicQuery);

			List<T> rows = new ArrayList<>();

			for (Object row : Store.find(query._entity)) {
				if (query._restrictions.stream().allMatch(restriction -> restriction.test(row))) {
					rows.add((T)row);
				}
			}

			return rows;
		}

		public DynamicQuery add(Criterion criterion) {
			_restrictions.add((Predicate<Object>)Boot.target(criterion));

			return Boot.duck(DynamicQuery.class, this);
		}

		public DynamicQuery forClass(Class<?> clazz, ClassLoader classLoader) {
			Query query = new Query();

			query._entity = clazz;

			return Boot.duck(DynamicQuery.class, query);
		}

		public Criterion eq(String propertyName, Object value) {
			return Boot.duck(
				Criterion.class, (Predicate<Object>)row -> Objects.equals(Store.property(row, propertyName), value));
		}

		public Criterion like(String propertyName, Object value) {
			String regex = "\\Q" + String.valueOf(value).replace("%", "\\E.*\\Q") + "\\E";

			return Boot.duck(
				Criterion.class,
				(Predicate<Object>)row -> String.valueOf(Store.property(row, propertyName)).matches(regex));
		}

		public Criterion or(Criterion criterion1, Criterion criterion2) {
			Predicate<Object> predicate = (Predicate<Object>)Boot.target(criterion1);

			return Boot.duck(Criterion.class, predicate.or((Predicate<Object>)Boot.target(criterion2)));
		}

		private Class<?> _entity;
		private final List<Predicate<Object>> _restrictions = new ArrayList<>();

	}

	/**
	 * The resource actions of the models: site members and guests may VIEW a new model by default.
	 */
	public static class ResourceActionsStandIn {

		/**
		 * Every model gets VIEW as its default group and guest action whatever its name, where the
		 * portal reads each model's defaults from its resource-action definitions.
		 */
		public List<String> getModelResourceGroupDefaultActions(String name) {
			return Collections.singletonList(ActionKeys.VIEW);
		}

		public List<String> getModelResourceGuestDefaultActions(String name) {
			return Collections.singletonList(ActionKeys.VIEW);
		}

	}

	/**
	 * The search engine: each document reindexed, by entity and primary key.
	 */
	public static class SearchIndex {

		public static final Set<String> documents = new LinkedHashSet<>();

		public Indexer<?> getIndexer(Class<?> clazz) {
			return getIndexer(clazz.getName());
		}

		public Indexer<?> getIndexer(String className) {
			return Boot.duck(Indexer.class, new Object() {

				public void reindex(Object object) {
					BaseModel<?> baseModel = (BaseModel<?>)object;

					String document = baseModel.getModelClass().getSimpleName() + " " + baseModel.getPrimaryKeyObj();

					documents.add(document);

					Store.log("indexed " + document);
				}

			});
		}

	}

	/**
	 * Sites: applying a page template gives the page the type and settings of the template's page, and links it
	 * to the template.
	 */
	public static class SitesStandIn {

		public void applyLayoutPrototype(LayoutPrototype layoutPrototype, Layout layout, boolean linkEnabled)
			throws Exception {

			Group group = Store.first(
				Group.class, "classNameId", PortalUtil.getClassNameId(LayoutPrototype.class), "classPK",
				layoutPrototype.getLayoutPrototypeId());

			Layout prototypeLayout = LayoutLocalServiceUtil.getLayouts(group.getGroupId(), true).get(0);

			layout.setType(prototypeLayout.getType());
			layout.setTypeSettings(prototypeLayout.getTypeSettings());
			layout.setLayoutPrototypeUuid(layoutPrototype.getUuid());
			layout.setLayoutPrototypeLinkEnabled(linkEnabled);

			LayoutLocalServiceUtil.updateLayout(layout);
		}

	}

	/**
	 * ServiceTrackerMapFactory: a map of the registry's services that match the filter, by their property that
	 * the filter names last (MVCPortlet's commands by mvc.command.name).
	 */
	public static class ServiceTrackerMaps {

		/**
		 * The notification definitions of the portlets, which nothing in the stand-in reads.
		 */
		public <S> ServiceTrackerMap<String, List<S>> openMultiValueMap(Class<S> clazz, String propertyKey) {
			return Boot.duck(ServiceTrackerMap.class, new Object());
		}

		public <K, S> ServiceTrackerMap<K, S> openSingleValueMap(
			Class<S> clazz, String filterString, ServiceReferenceMapper<K, ? super S> serviceReferenceMapper) {

			String property = filterString.replaceAll(".*\\((.+?)=\\*\\)\\)$", "$1");

			return Boot.duck(ServiceTrackerMap.class, new Object() {

				public Object getService(Object key) throws Exception {
					for (S service : RegistryUtil.getRegistry().getServices(
							clazz, "(&" + filterString + "(" + property + "=" + key + "))")) {

						return service;
					}

					return null;
				}

			});
		}

	}

}
