/*
 * Base class for the portlet tests. Before each test it restarts Host with fresh sample data,
 * makes site 20011 current, and attaches a java.util.logging handler that collects messages.
 * Subclasses use the static helpers to run actions and resources, read entities and check
 * permissions.
 */
package as.asac.asacutils.portlet;

import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import standin.Host;
import standin.Store;

/**
 * Runs AsacUtilsPortlet in the stand-in for the Liferay portal, on a fresh copy of the sample data.
 */
public abstract class PortletTestCase {

	/**
	 * Each test fails if it runs longer than 120 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Before
	public void setUp() throws Exception {
		// Host is restarted before every test, so changes never leak into the next one.
		Host.start(null);
		Host.site = 20011;

		// The list is static and shared, so it is cleared here, and tests must not run in
		// parallel.
		_messages.clear();
		_logger.addHandler(_handler);
	}

	@After
	public void tearDown() {
		// The handler is removed after each test so that it is added only once per test and no
		// message is recorded twice.
		_logger.removeHandler(_handler);
	}

	protected static Host.Call action(String name, String... parameters) throws Exception {
		return Host.action(name, parameters);
	}

	protected static <T> T get(Class<T> type, long primaryKey) {
		return Store.get(type, primaryKey);
	}

	protected static List<String> log() {
		return _messages;
	}

	protected static boolean permitted(Class<?> type, long primKey, long roleId, String actionId)
		throws Exception {

		// Checks only individual-scope permissions in company 10100, keyed by the primary key as
		// text.
		return ResourcePermissionLocalServiceUtil.hasResourcePermission(
			10100, type.getName(), ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(primKey), roleId, actionId);
	}

	protected static Host.Call resource(String id, String... parameters) throws Exception {
		return Host.resource(id, parameters);
	}

	/**
	 * Role id used as the guest role in permission checks.
	 */
	protected static final long GUEST = 10201;

	private static final Handler _handler = new Handler() {

		@Override
		public void close() {
		}

		@Override
		public void flush() {
		}

		@Override
		public void publish(LogRecord logRecord) {
			// Stores the raw message without substituting its parameters.
			_messages.add(logRecord.getMessage());
		}

	};

	/**
	 * Handlers on this logger also receive records from its child loggers, such as those of the
	 * as.asac.asacutils classes.
	 */
	private static final Logger _logger = Logger.getLogger("as.asac");
	private static final List<String> _messages = new ArrayList<>();

}
