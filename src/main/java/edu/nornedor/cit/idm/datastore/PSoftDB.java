/*
 * Calls a database stored function that looks up a person by netid, using the connection, logger,
 * programName and helpers inherited from DatabaseConnection. lookup builds the call text,
 * connects, binds the netid and executes. It then reads the returned cursor as a ResultSet and
 * logs its column count. Errors are logged rather than thrown, and the statement and result set
 * are closed in finally.
 */
package edu.nornedor.cit.idm.datastore;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class PSoftDB extends DatabaseConnection {

	// the netid is bound as the second parameter
	private String buildSQL () {
		String sql = "begin ? := cu_person_netidadm_6.lookup('NETID', ?); end;";
		return sql;
	}

	private void lookup(String netID) {
		// Prefix for log lines, built from the inherited programName.
		String method = programName + ".lookup: ";
		CallableStatement callableStatement = null;

		ResultSet rs = null;
		boolean ok = false;

		String sql = buildSQL();

		System.out.println(method + "SQL is " + sql);

		try {

			// Opens the connection before prepareCall uses it.
			persistentConnect();

			callableStatement = connection.prepareCall(sql);
			// register the type of the out param - an Oracle specific cursor type
			callableStatement.registerOutParameter(1, -10);
			callableStatement.setString(2, netID);

			// execute and retrieve the result set
			ok = callableStatement.execute();
			// The function's result comes back through out parameter 1 and is cast to ResultSet;
			// execute's return value is stored but not used.
			rs = (ResultSet) callableStatement.getObject(1);

			logger.debug(method + "Obtained ResultSet from database");

			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			logger.debug(method + "resultset has "+ columns + " columns");

		} catch (SQLException sqle) {
			// Errors are logged and swallowed, so the caller receives no failure signal.
			logger.error(method + "Exception executing stored procedure: " + sqle.getMessage(), sqle);
		} catch (Exception e) {
			logger.error(method + "Exception executing stored procedure: ", e);
		}
		finally {
			try {

				// Runs on every path; any exception from closing is discarded.
				closeAllForQuery(callableStatement, rs);
			}
			catch (Exception e) {}
		}

	}

}
