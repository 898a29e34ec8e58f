/*
 * Runs SQL text from the sql request parameter on the portal data source through plain JDBC and
 * publishes the outcome as request attributes for rendering. query stores column labels and rows
 * of strings; update stores the affected-row count. Each method opens its own connection from
 * DataAccess, logs SQLExceptions instead of throwing them, and releases its resources in finally.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class DataBaseUtils {

	private static Log log = LogFactoryUtil.getLog(DataBaseUtils.class);

	/**
	 * Ejecuta la consulta indicada y deja sus columnas y filas en la request
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void query(ActionRequest actionRequest, ActionResponse actionResponse) {

		// A missing parameter gives an empty string.
		String sql = ParamUtil.getString(actionRequest, "sql");

		log.info("sql: " + sql);

		Connection con = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			con = DataAccess.getConnection();
			statement = con.createStatement();
			rs = statement.executeQuery(sql);

			ResultSetMetaData metaData = rs.getMetaData();
			List<String> columns = new ArrayList<String>();
			// JDBC columns are 1-based, so the loop runs from 1 to the column count; labels honour
			// SELECT aliases.
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				columns.add(metaData.getColumnLabel(i));
			}

			List<List<String>> rows = new ArrayList<List<String>>();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= columns.size(); i++) {
					// Every value is read as a string, so an INT 1 becomes "1" and SQL NULL
					// becomes a null element.
					row.add(rs.getString(i));
				}
				rows.add(row);
			}

			log.info("rows: " + rows.size());

			// Attributes are set only after all rows are read, so neither is set when an
			// SQLException occurs.
			actionRequest.setAttribute("columns", columns);
			actionRequest.setAttribute("rows", rows);
		}catch (SQLException e) {
			log.error(e);
		}finally {
			// Closes the result set, statement and connection whether or not the query succeeded.
			DataAccess.cleanUp(con, statement, rs);
		}
	}

	/**
	 * Ejecuta la sentencia indicada y deja el numero de registros afectados en la request
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void update(ActionRequest actionRequest, ActionResponse actionResponse) {

		String sql = ParamUtil.getString(actionRequest, "sql");

		log.info("sql: " + sql);

		Connection con = null;
		Statement statement = null;

		try {
			con = DataAccess.getConnection();
			statement = con.createStatement();

			// Returns the affected-row count, or 0 for statements such as CREATE TABLE that return
			// no rows.
			int count = statement.executeUpdate(sql);

			log.info("count: " + count);

			// Stored as a boxed Integer and left unset when the statement fails.
			actionRequest.setAttribute("count", count);
		}catch (SQLException e) {
			log.error(e);
		}finally {
			DataAccess.cleanUp(con, statement);
		}
	}

}
