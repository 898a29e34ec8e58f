/**
 * Part of the stand-in for the Liferay portal: the models of the portal's modules (JournalArticle, DDMStructure,
 * DDMTemplate, DDMTemplateLink, Calendar, CalendarBooking, AssetDisplayPageEntry, SiteNavigationMenu,
 * SiteNavigationMenuItem), whose implementations are not served. Each is one map of property values behind its
 * interface: getX, isX and setX read and write the property, getX(Locale) reads the localized value of xMap, and
 * the few derived members that are called are written out below.
 */
package standin;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Any call with no fixed answer here goes through the property map; getX(Locale) and the members
 * with a fixed case below differ from the portal's models as noted.
 */
public class Model implements InvocationHandler {

	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> type) {
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Model(type, new HashMap<>()));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		int count = (args == null) ? 0 : args.length;

		switch (name) {
			case "getPrimaryKey":
			case "getPrimaryKeyObj":
				return _get(_primaryKey, long.class);
			case "setPrimaryKey":
			case "setPrimaryKeyObj":
				_values.put(_primaryKey, ((Number)args[0]).longValue());
				return null;
			case "getModelClass":
				return _type;
			case "getModelClassName":
				return _type.getName();
			case "clone":
				Map<String, Object> values = new HashMap<>();

				_values.forEach(
					(key, value) -> values.put(key, (value instanceof Map) ? new HashMap<>((Map<?, ?>)value) : value));

				return Proxy.newProxyInstance(_type.getClassLoader(), new Class<?>[] {_type}, new Model(_type, values));
			case "equals":
				return (args[0] != null) && Proxy.isProxyClass(args[0].getClass()) &&
					toString().equals(Proxy.getInvocationHandler(args[0]).toString());
			case "hashCode":
				return toString().hashCode();
			case "toString":
				return toString();
			case "getDDMStructure":
				return DDMStructureLocalServiceUtil.fetchStructure(
					(Long)_get("GroupId", long.class), PortalUtil.getClassNameId(JournalArticle.class),
					(String)_get("DDMStructureKey", String.class), true);
			case "getTemplates":
				if (_type == DDMStructure.class) {
					return DDMTemplateLocalServiceUtil.getTemplates((Long)_get(_primaryKey, long.class));
				}

				break;
			case "isInTrash":
				return _get("Status", int.class).equals(WorkflowConstants.STATUS_IN_TRASH);
			default:
				break;
		}

		String property = name.replaceFirst("^(get|set|is)", "");

		if (name.startsWith("set") && (count == 1)) {
			_values.put(property, args[0]);

			return null;
		}

		if (count == 0) {
			return _get(property, method.getReturnType());
		}

		if ((count == 1) && (args[0] instanceof Locale)) {
			Map<Object, Object> map = (Map<Object, Object>)_values.get(property + "Map");

			if (map == null) {
				return _get(property, String.class);
			}

			Object value = map.get(args[0]);

			// A locale with no value gives whichever value the map yields first, where the portal
			// falls back to the value of the default language.
			return (value != null) ? value : map.values().stream().findFirst().orElse("");
		}

		// Any other member that takes arguments throws here, where the portal's model
		// implementation carries it out.
		throw new UnsupportedOperationException(_type.getSimpleName() + "." + name);
	}

	@Override
	public String toString() {
		// This gives only the simple type name and the primary key, where the portal's models list
		// every field. Because equals and hashCode above go through this string, they compare only
		// type and key.
		return _type.getSimpleName() + " " + _values.get(_primaryKey);
	}

	private Model(Class<?> type, Map<String, Object> values) {
		_type = type;
		_values = values;

		String simpleName = type.getSimpleName().replaceFirst("^DDM", "");

		_primaryKey = (type == JournalArticle.class) ? "Id" : simpleName + "Id";
	}

	private Object _get(String property, Class<?> type) {
		Object value = _values.get(property);

		if (value != null) {
			return value;
		}

		if (type == String.class) {
			return "";
		}
		else if ((type == long.class) || (type == Long.class)) {
			return 0L;
		}
		else if (type == int.class) {
			return 0;
		}
		else if (type == double.class) {
			return 0D;
		}
		else if (type == boolean.class) {
			return false;
		}
		else if (type == Map.class) {
			return new HashMap<>();
		}

		return null;
	}

	private final String _primaryKey;
	private final Class<?> _type;
	private final Map<String, Object> _values;

}
