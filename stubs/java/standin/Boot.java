/**
 * Part of the stand-in for the Liferay portal: starts it. Module services are registered in the system bundle of
 * an Apache Felix framework, which FrameworkUtil hands to their *LocalServiceUtil; portal-kernel services are
 * located through PortalBeanLocatorUtil; registry services through RegistryUtil's BasicRegistryImpl; utilities
 * get the portal's own implementation from the API jar where it runs without a portal, else a stand-in.
 */
package standin;

import com.liferay.portal.json.JSONFactoryImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptorUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.security.pwd.PBKDF2PasswordEncryptor;
import com.liferay.portal.util.PropsImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.LogManager;

import org.apache.felix.framework.Felix;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class Boot implements FrameworkUtilHelper {

	public static synchronized void boot() throws Exception {
		if (_context != null) {
			return;
		}

		// Liferay 7.2's ReflectionUtil reads Field.modifiers, which Java 12 and later hide from reflection

		Method method = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);

		method.setAccessible(true);

		for (Field field : (Field[])method.invoke(Class.forName("jdk.internal.reflect.Reflection"), false)) {
			if (field.getName().equals("fieldFilterMap")) {
				field.setAccessible(true);
				field.set(null, new HashMap<>());
			}
		}

		PropsUtil.setProps(new PropsImpl());
		LocaleUtil.setDefault("es", "ES", "");

		PropsUtil.get("company.default.locale");

		// The portal's properties, once read, reset the JDK log: its configuration comes after

		LogManager.getLogManager().readConfiguration(Boot.class.getResourceAsStream("/standin/logging.properties"));
		RegistryUtil.setRegistry(new BasicRegistryImpl());
		new JSONFactoryUtil().setJSONFactory(new JSONFactoryImpl());
		new PasswordEncryptorUtil().setPasswordEncryptor(new PBKDF2PasswordEncryptor());

		Map<String, String> configuration = new HashMap<>();

		File storage = Files.createTempDirectory("felix").toFile();

		storage.deleteOnExit();

		configuration.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

		Felix felix = new Felix(configuration);

		felix.start();

		_context = felix.getBundleContext();

		PortalBeanLocatorUtil.setBeanLocator(duck(BeanLocator.class, new Beans()));

		Services.register();
	}

	/**
	 * A proxy of the interface whose calls go to the target's public method of the same name and parameters, for
	 * the portal's large interfaces of which the project reaches only a few members.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T duck(Class<T> type, Object target, Class<?>... moreTypes) {
		Class<?>[] types = new Class<?>[moreTypes.length + 1];

		types[0] = type;

		System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);

		return (T)Proxy.newProxyInstance(type.getClassLoader(), types, new Duck(type, target));
	}

	/**
	 * The object that a proxy made by duck hands its calls to.
	 */
	public static Object target(Object proxy) {
		return ((Duck)Proxy.getInvocationHandler(proxy))._target;
	}

	/**
	 * A new model of that entity: the API jar's implementation class where it has one, else a stand-in Model.
	 */
	public static Object newModel(String entity) throws Exception {
		for (String pkg : _IMPL_PACKAGES) {
			try {
				return Class.forName(pkg + "." + entity + "Impl").newInstance();
			}
			catch (ClassNotFoundException cnfe) {
			}
		}

		for (String pkg : _MODULE_PACKAGES) {
			try {
				return Model.create(Class.forName(pkg + "." + entity));
			}
			catch (ClassNotFoundException cnfe) {
			}
		}

		throw new IllegalArgumentException(entity);
	}

	public static <T> void register(Class<T> type, T service) {
		_context.registerService(type, service, null);
	}

	public static <T> void registerInRegistry(Class<T> type, T service) {
		Registry registry = RegistryUtil.getRegistry();

		registry.registerService(type, service);
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {
		return Optional.ofNullable((_context == null) ? null : _context.getBundle());
	}

	/**
	 * The portal's Spring context: the portal-kernel services by interface name.
	 */
	public static class Beans {

		public static final Map<String, Object> beans = new HashMap<>();

		public ClassLoader getClassLoader() {
			return Boot.class.getClassLoader();
		}

		public Object locate(String name) {
			return beans.get(name);
		}

	}

	private static class Duck implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				Method targetMethod = _target.getClass().getMethod(method.getName(), method.getParameterTypes());

				targetMethod.setAccessible(true);

				return targetMethod.invoke(_target, args);
			}
			catch (NoSuchMethodException nsme) {
				throw new UnsupportedOperationException(_type.getSimpleName() + "." + method.getName());
			}
			catch (InvocationTargetException ite) {
				throw ite.getCause();
			}
		}

		private Duck(Class<?> type, Object target) {
			_type = type;
			_target = target;
		}

		private final Object _target;
		private final Class<?> _type;

	}

	private static final String[] _IMPL_PACKAGES = {
		"com.liferay.portal.model.impl", "com.liferay.portlet.asset.model.impl",
		"com.liferay.portlet.documentlibrary.model.impl"
	};

	private static final String[] _MODULE_PACKAGES = {
		"com.liferay.journal.model", "com.liferay.dynamic.data.mapping.model", "com.liferay.calendar.model",
		"com.liferay.asset.display.page.model", "com.liferay.site.navigation.model"
	};

	private static BundleContext _context;

}
