/**
 * Part of the stand-in for the Liferay portal: its database, in memory. A read hands out a copy; only add, update
 * and delete change what is held, and each change is printed as one line.
 */
package standin;

import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.model.ClassName;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Store {

	/**
	 * Forgets every model but the class names, whose ids the portal's classes keep once read.
	 */
	public static void clear() {
		_data.keySet().removeIf(type -> type != ClassName.class);
		_links.clear();
	}

	/**
	 * The values that the data file links to the model under that name, such as the categoryIds of an asset entry.
	 */
	public static List<Object> links(Class<?> type, Serializable primaryKey, String name) {
		return _links.getOrDefault(type.getSimpleName() + " " + primaryKey + " " + name, new ArrayList<>());
	}

	/**
	 * The models of the given type whose ids the data file links to the model under that name.
	 */
	public static <T> List<T> linked(Class<T> linkedType, Class<?> type, Serializable primaryKey, String name) {
		List<T> models = new ArrayList<>();

		for (Object id : links(type, primaryKey, name)) {
			models.add(get(linkedType, ((Number)id).longValue()));
		}

		return models;
	}

	public static void link(Class<?> type, Serializable primaryKey, String name, List<Object> values) {
		_links.put(type.getSimpleName() + " " + primaryKey + " " + name, values);
	}

	public static long nextId() {
		return ++_counter;
	}

	public static void log(String change) {
		if (!loading) {
			System.out.println("* " + change);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T add(T model) {
		BaseModel<?> baseModel = (BaseModel<?>)model;

		long primaryKey = ((Number)baseModel.getPrimaryKeyObj()).longValue();

		if (primaryKey == 0) {
			baseModel.setPrimaryKeyObj(nextId());
		}
		else if (loading) {
			_counter = Math.max(_counter, primaryKey);
		}

		_table(baseModel.getModelClass()).put(baseModel.getPrimaryKeyObj(), (BaseModel<?>)baseModel.clone());

		log("added " + _name(baseModel) + " " + baseModel.getPrimaryKeyObj());

		return (T)baseModel.clone();
	}

	public static <T> T update(T model) {
		BaseModel<?> baseModel = (BaseModel<?>)model;

		_table(baseModel.getModelClass()).put(baseModel.getPrimaryKeyObj(), (BaseModel<?>)baseModel.clone());

		log("updated " + _name(baseModel) + " " + baseModel.getPrimaryKeyObj());

		return model;
	}

	@SuppressWarnings("unchecked")
	public static <T> T delete(Class<T> type, Serializable primaryKey) {
		BaseModel<?> baseModel = _table(type).remove(primaryKey);

		if (baseModel != null) {
			log("deleted " + _name(baseModel) + " " + primaryKey);
		}

		return (T)baseModel;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Class<T> type, Serializable primaryKey) {
		BaseModel<?> baseModel = _table(type).get(primaryKey);

		return (baseModel == null) ? null : (T)baseModel.clone();
	}

	/**
	 * The copies of the models of that type whose properties have the given values: find(Layout.class, "groupId",
	 * groupId, "privateLayout", false).
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Class<T> type, Object... propertyValues) {
		List<T> models = new ArrayList<>();

		for (BaseModel<?> baseModel : _table(type).values()) {
			boolean matches = true;

			for (int i = 0; i < propertyValues.length; i += 2) {
				matches &= _equals(property(baseModel, (String)propertyValues[i]), propertyValues[i + 1]);
			}

			if (matches) {
				models.add((T)baseModel.clone());
			}
		}

		return models;
	}

	public static <T> T first(Class<T> type, Object... propertyValues) {
		List<T> models = find(type, propertyValues);

		return models.isEmpty() ? null : models.get(0);
	}

	public static Object property(Object model, String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);

		try {
			Method method = ((BaseModel<?>)model).getModelClass().getMethod("get" + suffix);

			return method.invoke(model);
		}
		catch (NoSuchMethodException nsme) {
			try {
				return ((BaseModel<?>)model).getModelClass().getMethod("is" + suffix).invoke(model);
			}
			catch (ReflectiveOperationException roe) {
				throw new IllegalArgumentException(name, roe);
			}
		}
		catch (ReflectiveOperationException roe) {
			throw new IllegalArgumentException(name, roe);
		}
	}

	public static boolean loading;

	private static boolean _equals(Object value1, Object value2) {
		if ((value1 instanceof Number) && (value2 instanceof Number)) {
			return ((Number)value1).doubleValue() == ((Number)value2).doubleValue();
		}

		return Objects.equals(value1, value2);
	}

	private static String _name(BaseModel<?> baseModel) {
		return baseModel.getModelClass().getSimpleName();
	}

	private static Map<Serializable, BaseModel<?>> _table(Class<?> type) {
		return _data.computeIfAbsent(type, key -> new LinkedHashMap<>());
	}

	private static long _counter = 100000;
	private static final Map<Class<?>, Map<Serializable, BaseModel<?>>> _data = new LinkedHashMap<>();
	private static final Map<String, List<Object>> _links = new LinkedHashMap<>();

}
