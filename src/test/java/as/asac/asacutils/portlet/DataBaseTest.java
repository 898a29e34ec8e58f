/*
 * JUnit tests for the SQL query and update actions, run through action(...) against the sample
 * database.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import standin.Host;

public class DataBaseTest extends PortletTestCase {

	@Test
	public void testMisspeltStatement() throws Exception {
		// Invalid SQL must not set rows, and the database error text must reach the log captured
		// by PortletTestCase.
		Host.Call call = action("query", "sql=SELEC * FROM T");

		assertNull(call.request.getAttribute("rows"));
		assertTrue(log().contains("unexpected token: SELEC"));
	}

	@Test
	public void testUpdateAndQuery() throws Exception {
		// A table created in one action stays available to later actions of the same test; DDL
		// reports 0 rows and each INSERT reports 1.
		assertEquals(0, action("update", "sql=CREATE TABLE T (ID INT, NAME VARCHAR(20))").request.getAttribute("count"));
		assertEquals(1, action("update", "sql=INSERT INTO T VALUES (1, 'uno')").request.getAttribute("count"));
		assertEquals(1, action("update", "sql=INSERT INTO T VALUES (2, 'dos')").request.getAttribute("count"));

		Host.Call call = action("query", "sql=SELECT * FROM T ORDER BY ID");

		assertEquals("database", call.tabs());
		// Columns come back as labels and every value as a string, so ID 1 is "1".
		assertEquals(Arrays.asList("ID", "NAME"), call.request.getAttribute("columns"));
		assertEquals(
			Arrays.asList(Arrays.asList("1", "uno"), Arrays.asList("2", "dos")), call.request.getAttribute("rows"));
	}

}
