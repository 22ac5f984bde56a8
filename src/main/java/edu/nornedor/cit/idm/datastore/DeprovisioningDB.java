/*
 * Wraps calls to the cu_deprovisioning database package and a few date queries behind one method
 * per operation, used to build, filter, read and finalise deprovisioning clean-up lists. Most
 * methods follow one shape: call persistentConnect so the inherited connection is open, prepare a
 * statement, bind inputs, execute, then read an integer out parameter or a returned cursor. The
 * statement and result set are closed through closeAllForQuery in a finally block. Many methods
 * take a type string such as student, employee, exception, affiliate, warning or final, matched
 * case-insensitively, to choose which package function runs. Cursor rows become CleanupCandidate
 * objects or lists of strings, and database errors are logged and then rethrown or rewrapped for
 * the caller.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Escaper;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
* This will encapsulate the database access for the IdM database for deprovisioning
* actions.
*
*/
public class DeprovisioningDB extends IdMgtDBConnection {
	
	/**
	 * Relies entirely on the parent's no-argument constructor and opens no connection; each method
	 * calls persistentConnect itself before it touches the inherited connection field, so creating
	 * an instance costs no database round trip.
	 */
	public DeprovisioningDB() {
		super();
		// Nothing special to do
	}
	
	/**
	 * Chains to the no-argument constructor first, so the parent setup has run before the
	 * application code is stored through setApplicationCode.
	 */
	public DeprovisioningDB(String applicationCode) {
		this();
		setApplicationCode(applicationCode);
	}

	/**
	 * Hands URL, principal, credential and application code straight to the parent; this is the
	 * route for callers that supply their own connection settings instead of relying on the parent
	 * defaults.
	 */
	public DeprovisioningDB(String url, String principal, String credential, String applicationCode) {
		super(url, principal, credential, applicationCode);
	}

	/** This retrieves the current date from the database. */
	public Date getCurrentDate() throws Exception {
		// The label used in log lines reads getDate rather than getCurrentDate, so log searches
		// for this method must use that text.
		String method = programName + ".getDate: ";
		Statement statement = null;
		ResultSet resultSet = null;
		Date today = null;
		
		try {
			// persistentConnect is called on every entry so that the inherited connection field is
			// usable before createStatement; every database method in the class repeats this step
			// rather than connecting once at construction.
			persistentConnect();
			statement = connection.createStatement();
			// SYSDATE is evaluated on the database server, so the result follows the database
			// clock and not the JVM's; DUAL yields a single row, which is why only one next call
			// is made.
			resultSet = statement.executeQuery("SELECT SYSDATE FROM DUAL");
			if (resultSet.next()) {
				// getDate returns a java.sql.Date, a subclass of java.util.Date, so it can be
				// returned through the wider declared type without conversion.
				today = resultSet.getDate(1);
				logger.info(method + "Current date from the database is " + today);		
			}
			else {
				// With no row the method only logs and then returns null, so callers must be ready
				// for a null date instead of an exception.
				logger.error(method + "Failed to retrieve current date from the database");
			}
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			// Exceptions from closing are swallowed so a close failure cannot replace the
			// exception already travelling out of the try block, nor block the normal return of
			// the value.
			try {
				closeAllForQuery(statement, resultSet);
			} catch (Exception e) {}
		}

		return today;
	} // getCurrentDate
	/** This retrieves the current date from the database as yyyymmdd. */
	public String getQueryDate() throws Exception {
		String method = programName + ".getQueryDate: ";
		Statement statement = null;
		ResultSet resultSet = null;
		// Starts as the empty string rather than null, so when the query yields no row the caller
		// gets "" and can still concatenate or compare it without a null check.
		String queryDate = "";
		
		try {
			persistentConnect();
			statement = connection.createStatement();
			// TO_CHAR with the yyyymmdd mask renders the server date as eight digits with no
			// separators: four for the year, two for the month, two for the day, in that order.
			resultSet = statement.executeQuery("SELECT TO_CHAR(SYSDATE, 'yyyymmdd') FROM DUAL");
			if (resultSet.next()) {
				queryDate = resultSet.getString(1);
				logger.info(method + "Current date from the database is " + queryDate);		
			}
			else {
				logger.error(method + "Failed to retrieve current date from the database");
			}
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(statement, resultSet);
			} catch (Exception e) {}
		}

		return queryDate;
		
	} // getQueryDate

	public String addBusinessDays(int days) throws Exception {
		String method = programName + ".addBusinessDays: ";
		Statement statement = null;
		ResultSet resultSet = null;
		String futureDate = "";
		// The count is an int concatenated into the query text, so only digits and a possible
		// minus sign reach the SQL; for days = 5 the text becomes SELECT ADD_BUSINESS_DAYS(5) FROM
		// DUAL. The business-day rules live wholly in that database function.
		String sql = "SELECT ADD_BUSINESS_DAYS(" + days + ") FROM DUAL";
		
		try {
			persistentConnect();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			if (resultSet.next()) {
				// The function result is read with getString, so whatever text the database
				// renders for it is returned unchanged; when no row arrives the method returns the
				// initial empty string.
				futureDate = resultSet.getString(1);
				logger.info(method + days + " Business days later is " + futureDate);		
			}
			else {
				logger.error(method + "Failed to retrieve addBusiness date from the database");
			}
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(statement, resultSet);
			} catch (Exception e) {}
		}
		return futureDate;
	} // addBusinessDays
	
	public String getFirstBusinessDayNextMonth() throws Exception {
		String method = programName + ".firstBusinessDayNextMonth: ";
		Statement statement = null;
		ResultSet resultSet = null;
		String futureDate = "";
		// FIRST_BUSINESS_DAY_NEXT_MONTH is selected from DUAL without parentheses, so it is
		// evaluated as a parameterless database function; as with addBusinessDays, all calendar
		// logic stays on the server.
		String sql = "SELECT FIRST_BUSINESS_DAY_NEXT_MONTH FROM DUAL";
		
		try {
			persistentConnect();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			if (resultSet.next()) {
				futureDate = resultSet.getString(1);
				logger.info(method + "First business day of next month is " + futureDate);		
			}
			else {
				logger.error(method + "Failed to retrieve first_business_day_next_month from the database");
			}
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(statement, resultSet);
			} catch (Exception e) {}
		}
		return futureDate;
	} // getFirstBusinessDayNextMonth
	
	/**
	 * This prepares the clean-up list for the given type and logs the messages
	 * returned by the stored procedure.
	 * @param type
	 * @return boolean false if any returned code is not 0
	 * @throws Exception
	 */
	public boolean prepareCleanupList(String type) throws Exception {
		String method = programName + ".prepareCleanupList: ";
		// The four call texts share one shape: a package function whose return, a cursor, is bound
		// to placeholder 1. The type check below picks exactly one of them.
		String sql = "begin :1 := cu_deprovisioning.prepare_cleanupList;end;";
		String sql_student = "begin :1 := cu_deprovisioning.prepare_student_cleanupList;end;";
		String sql_exception_warn = "begin :1 := cu_deprovisioning.prepare_exception_warn;end;";
		String sql_affiliate = "begin :1 := cu_deprovisioning.prepare_affiliate;end;";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int returnCode = 0;
		String returnMsg = "";
		boolean ok = true;
		
		// Matching ignores case, so Student and STUDENT both select the student list, and employee
		// maps to the plain prepare_cleanupList function. A null type fails here with
		// NullPointerException before any database work.
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = sql_student;
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = sql;
		}
		else if (type.equalsIgnoreCase("warning")) {
			sqlStatement = sql_exception_warn;
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = sql_affiliate;
		}
		else {
			// Unknown types are rejected before persistentConnect, so no database call is made for
			// them and nothing needs closing.
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
   			callableStatement = connection.prepareCall(sqlStatement);
			// Placeholder 1 is registered with driver type code -10 and read back below through
			// getObject and a cast to ResultSet, so the package function must return a cursor for
			// this call to work.
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			// Rows are taken from the cursor held in out parameter 1, not from the object
			// executeQuery returned; after this assignment the finally block closes the cursor.
			resultSet = (ResultSet)callableStatement.getObject(1);
			// Each row carries a numeric code in column 1 and a message in column 2. Every message
			// is logged, and any non-zero code sets ok to false without ending the loop: for codes
			// 0, 0, 7 all three messages are logged, one extra error line is written for 7, and
			// false is returned.
			while (resultSet.next()) {
				returnCode = resultSet.getInt(1);
				returnMsg = resultSet.getString(2);
				logger.info(method + returnMsg);
				if (returnCode != 0 ) {
					ok = false;
					logger.error(method + "SQL execution returned error:" + returnCode + ": " + returnMsg);
				}
			}
						
			// An empty cursor leaves ok at true, so a function that reports nothing counts as
			// success.
			return ok;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;		
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // prepareCleanupList
	
	/**
	 * Inserts one candidate into the employee clean-up list through add_to_cleanup, binding
	 * candidate fields, two dates and an array of affiliations to remove as the thirteen inputs
	 * after the return placeholder.
	 */
	public void addToCleanupList(CleanupCandidate candidate, String queryDate, String cleanupDate, List<String> affiliationsToRemove) throws Exception {
		String method = programName + ".addToCleanupList: ";
		String spCall = "begin ? := cu_deprovisioning.add_to_cleanup(?,?,?,?,?,?,?,?,?,?,?,?,?); end;";
		OracleCallableStatement callableStatement = null;
		ResultSet resultSet = null;
		// The list is copied into an array presized to its length, which toArray fills in place;
		// an empty list gives a zero-length array, so an empty collection is sent to the database.
		// A null list fails here with NullPointerException.
		String[] affArray = new String[affiliationsToRemove.size()];
		affArray = affiliationsToRemove.toArray(affArray);

		// The candidate object itself is changed, so the caller sees the shortened routing
		// afterwards. A routing of 180 characters is cut to its first 149, while one of exactly
		// 150 characters is left untouched.
		if (candidate.getMailRouting() != null && candidate.getMailRouting().length() > 150) {
			candidate.setMailRouting(candidate.getMailRouting().substring(0, 149));
		}

		try {
			persistentConnect();
			
			// The descriptor ties the Java array to the database collection type
			// NETIDMGR.VARCHAR_ARRAY and needs the live connection, which is why it is built only
			// after persistentConnect. ArrayDescriptor and ARRAY are Oracle driver classes, so
			// this path requires an Oracle connection.
			ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor("NETIDMGR.VARCHAR_ARRAY", connection);
	        ARRAY array_to_pass = new ARRAY(descriptor, connection, affArray);

	        // The cast to OracleCallableStatement is what gives access to setARRAY below; a
	        // statement from another driver would fail here with ClassCastException.
	        callableStatement = (OracleCallableStatement)connection.prepareCall(spCall);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, candidate.getNetID());
			callableStatement.setString(3, candidate.getEmplID());
			callableStatement.setString(4, candidate.getName());
			// Position 5 receives an empty string on every call from this method, regardless of
			// the candidate's contents.
			callableStatement.setString(5, "");
			callableStatement.setString(6, candidate.getType());
			callableStatement.setString(7, candidate.getPrimaryAff());
			callableStatement.setString(8, candidate.getPrimaryDept());
			callableStatement.setString(9, candidate.getMailRouting());
			callableStatement.setString(10, candidate.getSponsor());
			callableStatement.setString(11, candidate.getRenewalDt());
			// Both dates are passed as strings exactly as received; no parsing or format check
			// happens here, so their form is whatever the caller built.
			callableStatement.setString(12, queryDate);
			callableStatement.setString(13, cleanupDate);
			callableStatement.setARRAY(14, array_to_pass);
			// Executing the anonymous block performs the insert; nothing is read from the result,
			// which is kept only so the finally block can close it.
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // addToCleanupList
	

	/**
	 * This will exclude new netids.
	 * @return total count of netids excluded
	 * @throws Exception
	 */
	public int excludeNewNetIDs() throws Exception {
		// Runs exclude_new_netIDs once with no arguments; the database decides which records are
		// excluded, and only the count comes back.
		String method = programName + ".excludeNewNetIDs: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_new_netIDs;end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			// The single placeholder receives the function's return, read with getInt as the
			// number of excluded records; the same pattern serves every count-returning method
			// below.
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			// getInt yields 0 for an SQL NULL, so a function returning null looks the same to the
			// caller as one that excluded nothing.
			total = callableStatement.getInt(1);
			logger.info(method + total + " records were excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeNewNetIDs
	/**
	 * This will add the former department to the candidates.
	 * @return int total number of candidates updated
	 * @throws Exception
	 */
	public int addFormerDept() throws Exception {
		// The function alone decides which candidates get a former department; the integer it
		// returns is logged and passed to the caller as the number of rows updated.
		String method = programName + ".addFormerDept: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.add_former_dept; end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records were updated with former department.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // addFormerDept
	/**
	 * This will exclude candidates with current affiliations.
	 * @return total count of netids excluded
	 * @throws Exception
	 */
	public int excludeCurrentAffiliations() throws Exception {
		// The log label reads excludeCurrentEntitlements, so log lines from this method carry that
		// name rather than the method's own.
		String method = programName + ".excludeCurrentEntitlements: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_current_affiliations; end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records were excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeCurrentAffiliations
	/**
	 * This will exclude netids from the exception list.
	 * @return total count of netids excluded
	 * @throws Exception
	 */
	public int excludeExceptions() throws Exception {
		// Runs exclude_exceptions with no inputs; the returned count is logged at info and handed
		// back unchanged, including 0 when nothing matched.
		String method = programName + ".excludeExceptions: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_exceptions;end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records are excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeExceptions

	/**
	 * Accepts student, employee, exception and affiliate, each mapped to its own mark_alumni
	 * function; warning, which prepareCleanupList accepts, is rejected here.
	 */
	public int markAlumni(String type) throws Exception {
		String method = programName + ".markAlumni: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;

		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_alumni_for_student;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_alumni;end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_alumni_for_exception;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_alumni_for_affiliate;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			// The count from the chosen function is logged and returned; it tells how many rows
			// that function marked, not how many candidates exist.
			total = callableStatement.getInt(1);
			logger.info(method + total + " records are marked as alumni.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markAlumni

	/**
	 * Accepts only exception, affiliate and employee; a call with student throws before
	 * connecting. The error text names the class directly instead of using programName.
	 */
	public int markStudents(String type) throws Exception {
		String method = programName + ".markStudents: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;

		if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_students_for_exception;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_students_for_affiliate;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_students;end;";
		}
		else {
			throw new Exception("Type for DeprovisioningDB.markStudents(" + type + ") is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records are marked as student.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markStudents
	
	/**
	 * Returns column 1 of every row of the chosen cursor in cursor order, one string per row;
	 * nothing here removes duplicates or nulls.
	 */
	public ArrayList<String> getBulkMailList(String type) throws Exception {
		String method = programName + ".getBulkMailList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_bulk_mail_list;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_affiliate_bulk_mail_list;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_bulk_mail_list;end;";
		}
		else {
			throw new Exception("Type for DeprovisioningDB.getBulkMailList(" + type + ") is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);
			
			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}			
			
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getBulkMailList
	
	/**
	 * Returns a two-element string array taken from the two columns of a cursor chosen by type,
	 * one of student, exception, affiliate or employee.
	 */
	public String[] getQueryCleanupDate(String type) throws Exception {
		String method = programName + ".getQueryCleanupDate: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		// Starts as two empty strings, so a cursor with no rows returns {"", ""} rather than null
		// or an empty array.
		String[] returnDt = {"", ""};
		
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_query_cleanup_date;end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_cleanup_date;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_affiliate_cleanup_date;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_query_cleanup_date;end;";
		}
		else {
			throw new Exception("Type for DeprovisioningDB.getQueryCleanupDate(" + type + ") is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);
			
			// Each row overwrites both slots, so with several rows only the last one survives;
			// with one row slot 0 holds column 1 and slot 1 holds column 2.
			while (resultSet.next()) {
				returnDt[0] = resultSet.getString(1);
				returnDt[1] = resultSet.getString(2);
			}			
			return returnDt;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getQueryCleanupDate 
	
	public int getCandidateCount(String type) throws Exception {
		String method = programName + ".getCandidateCount: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;

		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_candidate_count;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_affiliate_candidate_count;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidate_count;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		// The resolved call text is logged at debug before connecting, which shows which package
		// function a given type string led to.
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);			
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // getCandidateCount
	
	/**
	 * Builds one CleanupCandidate per row of a seventeen-column cursor; column positions are
	 * fixed, so any change in the order of get_prelim_emp_cleanup_list columns must be mirrored in
	 * the reads below.
	 */
	public ArrayList<CleanupCandidate> getInitialEmployeeCleanupList() throws Exception {
		String method = programName + ".getInitialEmployeeCleanupList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		CleanupCandidate candidate = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		// retrieve the clean-up list
		sqlStatement = "begin :1 := cu_deprovisioning.get_prelim_emp_cleanup_list; end;";
				
		try { 
			persistentConnect();
 			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while(resultSet.next()) {
 				candidate = new CleanupCandidate();
 				// Unlike getCleanupList, values here are stored without Common.noNulls, so string
 				// fields receive exactly what the cursor holds, null included.
 				candidate.setNetID(resultSet.getString(1));
 				candidate.setEmplID(resultSet.getString(2));
 				candidate.setName(resultSet.getString(3));
 				candidate.setSponsor(resultSet.getString(4));
 				
 				// The renewal date comes as a date and is turned into text through
 				// Common.toYYYYMMDD; when it is null the setter is skipped and the candidate keeps
 				// its default for that field.
 				java.sql.Date renewalDt = resultSet.getDate(5);
 				if (renewalDt != null) {
 					candidate.setRenewalDt(Common.toYYYYMMDD(renewalDt));
 				}

 				candidate.setAlumni(resultSet.getString(6));
 				candidate.setStudent(resultSet.getString(7));
 				candidate.setRetiree(resultSet.getString(8));
 				candidate.setType(resultSet.getString(9));
 				candidate.setDirStatus(resultSet.getString(10));
 				candidate.setPrimaryAff(resultSet.getString(11));
 				candidate.setMailRouting(resultSet.getString(12));
 				candidate.setHireDate(resultSet.getDate(13));
 				candidate.setTerminationDate(resultSet.getDate(14));
 				candidate.setDateOfDeath(resultSet.getDate(15));
 				candidate.setAffiliationToRemove(resultSet.getString(16));
 				candidate.setEmeritus(resultSet.getString(17));
 				// The outgoing group is set to an empty string for every row, as this cursor has
 				// no column for it.
 				candidate.setOutgoingGroup("");

 				candidates.add(candidate);
 			}

			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;		
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getInitialEmployeeCleanupList
	
	public ArrayList<CleanupCandidate> getCleanupList() throws Exception {
		String method = programName + ".getCleanupList: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_cleanup_list; end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		try {
			persistentConnect();
			
 			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			// The column count is read once from the cursor metadata so that the optional
 			// fifteenth column can be tested per row without calling getString on an index that
 			// does not exist.
 			ResultSetMetaData rsMetaData = resultSet.getMetaData();
			int numberOfColumns = rsMetaData.getColumnCount();

 			while(resultSet.next()) {
 				CleanupCandidate candidate = new CleanupCandidate();
 				// Each string column passes through Common.noNulls before it is stored; the three
 				// date columns, 10 to 12, are stored as returned and may be null.
 				candidate.setNetID(Common.noNulls(resultSet.getString(1)));
 				candidate.setEmplID(Common.noNulls(resultSet.getString(2)));
 				candidate.setSponsor(Common.noNulls(resultSet.getString(3)));
 				candidate.setRenewalDt(Common.noNulls(resultSet.getString(4)));
 				candidate.setAlumni(Common.noNulls(resultSet.getString(5)));
 				candidate.setStudent(Common.noNulls(resultSet.getString(6)));
 				candidate.setType(Common.noNulls(resultSet.getString(7)));
 				candidate.setEmployee(Common.noNulls(resultSet.getString(8)));
 				candidate.setRetiree(Common.noNulls(resultSet.getString(9)));
 				candidate.setHireDate(resultSet.getDate(10));
 				candidate.setTerminationDate(resultSet.getDate(11));
 				candidate.setDateOfDeath(resultSet.getDate(12));
 				candidate.setEmeritus(Common.noNulls(resultSet.getString(13)));
 				candidate.setNewRole(Common.noNulls(resultSet.getString(14)));
 				// With exactly 14 columns the retired-faculty field is left unset; with 15 or more
 				// it is read from column 15.
 				if (numberOfColumns > 14)									// Check if this column is there
 					candidate.setRetiredFaculty(Common.noNulls(resultSet.getString(15)));

 				candidates.add(candidate);
 			}
 			return candidates;
 		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database" , e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}		
	} // getCleanupList()
	
	/**
	 * Reads the same first fourteen columns as getCleanupList, then processed date, historical
	 * flag and exclude flag from columns 15, 16 and 17.
	 */
	public ArrayList<CleanupCandidate> getEmployeesCleanedUpLastMonth() throws Exception {
		String method = programName + ".getEmployeesCleanedUpLastMonth: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_cleanedup_lastmonth; end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while(resultSet.next()) {
 				CleanupCandidate candidate = new CleanupCandidate();
 				candidate.setNetID(Common.noNulls(resultSet.getString(1)));
 				candidate.setEmplID(Common.noNulls(resultSet.getString(2)));    // emplid
 				candidate.setSponsor(Common.noNulls(resultSet.getString(3)));   // sponsor id
 				candidate.setRenewalDt(Common.noNulls(resultSet.getString(4)));   // sponsor renewal_dt
 				candidate.setAlumni(Common.noNulls(resultSet.getString(5)));
 				candidate.setStudent(Common.noNulls(resultSet.getString(6)));
 				candidate.setType(Common.noNulls(resultSet.getString(7)));
 				candidate.setEmployee(Common.noNulls(resultSet.getString(8)));
 				candidate.setRetiree(Common.noNulls(resultSet.getString(9)));
 				candidate.setHireDate(resultSet.getDate(10));
 				candidate.setTerminationDate(resultSet.getDate(11));
 				candidate.setDateOfDeath(resultSet.getDate(12));
 				candidate.setEmeritus(Common.noNulls(resultSet.getString(13)));
 				candidate.setNewRole(Common.noNulls(resultSet.getString(14)));
				// The processed date is a date column and bypasses Common.noNulls, so it may be
				// null when the row has none.
				candidate.setProcessed_dt(resultSet.getDate(15));
				candidate.setHistorical(Common.noNulls(resultSet.getString(16)));
				candidate.setExclude(Common.noNulls(resultSet.getString(17)));

 				candidates.add(candidate);
 			}
			
 			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getEmployeesCleanedUpLastMonth
	/*
	 * This returns the students who were cleaned up last, with their mail routing.
	 */	
	public ArrayList<CleanupCandidate> getStudentsCleanedUpLast() throws Exception {
		// Reads an eight-column cursor where column 6 holds mail routing and column 8 the
		// processed date, a narrower layout than the employee version.
		String method = programName + ".getStudentsCleanedUpLast: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_students_cleanedup_last; end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while(resultSet.next()) {
 				CleanupCandidate candidate = new CleanupCandidate();
 				candidate.setNetID(Common.noNulls(resultSet.getString(1)));
 				candidate.setEmplID(Common.noNulls(resultSet.getString(2)));    // emplid
 				candidate.setSponsor(Common.noNulls(resultSet.getString(3)));   // sponsor id
 				candidate.setRenewalDt(Common.noNulls(resultSet.getString(4)));   // sponsor renewal_dt
 				candidate.setAlumni(Common.noNulls(resultSet.getString(5)));
 				candidate.setMailRouting(Common.noNulls(resultSet.getString(6)));
 				candidate.setType(Common.noNulls(resultSet.getString(7)));
  				candidate.setProcessed_dt(resultSet.getDate(8));  // processed date
 				// The student flag is fixed to "S" for every row, because this cursor carries no
 				// student column.
 				candidate.setStudent("S");

 				candidates.add(candidate);
 			}
			
 			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getStudentsCleanedUpLast
	
	/**
	 * Mirrors getEmployeesCleanedUpLastMonth except that column 7 fills the primary affiliation
	 * rather than the type and there is no new-role column, which shifts processed date,
	 * historical and exclude to columns 14, 15 and 16.
	 */
	public ArrayList<CleanupCandidate> getExceptionsCleanedUpLastMonth() throws Exception {
		String method = programName + ".getExceptionsCleanedUpLastMonth: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_exc_cleanedup_lastmonth; end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while(resultSet.next()) {
 				CleanupCandidate candidate = new CleanupCandidate();
 				candidate.setNetID(Common.noNulls(resultSet.getString(1)));
 				candidate.setEmplID(Common.noNulls(resultSet.getString(2)));    // emplid
 				candidate.setSponsor(Common.noNulls(resultSet.getString(3)));   // sponsor id
 				candidate.setRenewalDt(Common.noNulls(resultSet.getString(4)));   // sponsor renewal_dt
 				candidate.setAlumni(Common.noNulls(resultSet.getString(5)));
 				candidate.setStudent(Common.noNulls(resultSet.getString(6)));
 				candidate.setPrimaryAff(Common.noNulls(resultSet.getString(7)));
 				candidate.setEmployee(Common.noNulls(resultSet.getString(8)));
 				candidate.setRetiree(Common.noNulls(resultSet.getString(9)));
 				candidate.setHireDate(resultSet.getDate(10));
 				candidate.setTerminationDate(resultSet.getDate(11));
 				candidate.setDateOfDeath(resultSet.getDate(12));
 				candidate.setEmeritus(Common.noNulls(resultSet.getString(13)));
				candidate.setProcessed_dt(resultSet.getDate(14));   // processed date
				candidate.setHistorical(Common.noNulls(resultSet.getString(15)));   // historical
				candidate.setExclude(Common.noNulls(resultSet.getString(16)));   // exclude

 				candidates.add(candidate);
 			}
			
 			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getExceptionsCleanedUpLastMonth
	/*
	 * This returns the netIDs of exceptions mailed through the webapp.
	 */	
	public ArrayList<String> getExceptionsWebappMailed() throws Exception {
		String method = programName + ".getExceptionsWebappMailed: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_exceptions_webapp_mailed; end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<String> netIDs = new ArrayList<String>();

		try {
			persistentConnect();
 			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while (resultSet.next()) {
 				// Every netID passes through Common.noNulls before it is added, and the list keeps
 				// cursor order.
 				netIDs.add(Common.noNulls(resultSet.getString(1)));
 			}
			
 			return netIDs;
 		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getExceptionsWebappMailed
	
	/**
	 * Builds candidates for the student or affiliate clean-up list; column 6 onwards means
	 * different things for each type, so the loop picks the layout per row.
	 */
	public ArrayList<CleanupCandidate> getCleanupList(String type) throws Exception {
		String method = programName + ".getCleanupList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		String emplID = "";
		String dirType = "";
		String sponsor = "";
		String renewalDt = "";
		String alumni = "";
		String student = "";
		String outgroup = "";
		String mailrouting = "";
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		// retrieve the clean-up list
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_cleanup_list; end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_affiliate_cleanup_list; end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);
	
			// Columns 1 to 5 are shared. For student, column 6 is mail routing, column 7 the
			// directory type, the student flag is forced to "S" and the outgoing group to "". For
			// affiliate, column 6 is the student flag, 7 the directory type, 8 the outgoing group,
			// and mail routing is "".
			while (resultSet.next()) {
				netID = resultSet.getString(1);
				emplID = resultSet.getString(2);
				sponsor = resultSet.getString(3);
				renewalDt = resultSet.getString(4);
				alumni = resultSet.getString(5);
				if (type.equalsIgnoreCase("student")) {
					mailrouting = resultSet.getString(6);
					dirType = resultSet.getString(7);
					student = "S";
					outgroup = "";
				}
				else if (type.equalsIgnoreCase("affiliate")) {
					student = resultSet.getString(6);
					dirType = resultSet.getString(7);
					outgroup = resultSet.getString(8);
					mailrouting = "";
				}
				else if (type.equalsIgnoreCase("exception")) {
					student = resultSet.getString(6);
					dirType = resultSet.getString(7);
					mailrouting = resultSet.getString(8);
					outgroup = "";
				}
				else {
					student = resultSet.getString(6);
					dirType = resultSet.getString(7);
					mailrouting = "";
					outgroup = "";
				}
				
				// Values are stored without Common.noNulls, so a null column stays null in the
				// candidate, apart from the fields set to literal strings above.
				CleanupCandidate cc = new CleanupCandidate();
				cc.setNetID(netID);
				cc.setEmplID(emplID);
				cc.setType(dirType);
				cc.setSponsor(sponsor);
				cc.setRenewalDt(renewalDt);
				cc.setAlumni(alumni);
				cc.setStudent(student);
				cc.setMailRouting(mailrouting);
				cc.setOutgoingGroup(outgroup);

				candidates.add(cc);
			}
			
			return candidates;		
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}	
	} // getCleanupList(String)
	
	/**
	 * Excludes one netID from the clean-up list of the given type, one of student, exception,
	 * affiliate or employee.
	 */
	public boolean excludeNetid(String netID, String type) throws Exception {
		String method = programName + ".excludeNetid: ";
		boolean rc = true;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin ? := cu_deprovisioning.exclude_student_netID(?);end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin ? := cu_deprovisioning.exclude_exception_netID(?);end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin ? := cu_deprovisioning.exclude_affiliate_netID(?);end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin ? := cu_deprovisioning.exclude_netID(?);end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			// The return placeholder is registered but not read, and rc is never changed, so a
			// normal return means only that the call ran; any failure reaches the caller as an
			// exception.
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return rc;
	} // excludeNetid
	
	public boolean updateSponsorInfo(String netID, String sponsor, String renewalDt, String type, String mailRouting) throws Exception {
		String method = programName + ".updateSponsorInfo: ";
		boolean rc = true;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin ? := cu_deprovisioning.update_student_sponsor(?,?,?);end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			// The exception variant takes a fourth argument, mail routing, while the student and
			// employee calls take three.
			sqlStatement = "begin ? := cu_deprovisioning.update_exception_sponsor(?,?,?,?);end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin ? := cu_deprovisioning.update_sponsor(?,?,?);end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, sponsor);
			callableStatement.setString(4, renewalDt);
			// mailRouting is bound only for exception, matching its extra placeholder; binding it
			// for the other two calls would target a position their text does not have. For
			// student and employee the argument is ignored.
			if (type.equalsIgnoreCase("exception")) {
				callableStatement.setString(5, mailRouting);
			}
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return rc;
	} // updateSponsorInfo
	
	public boolean updateMailRouting(String netID, String mailRouting, String type) throws Exception {
		String method = programName + ".updateMailRouting: ";
		boolean rc = true;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		// Runs before the type check, so a null mailRouting fails with NullPointerException even
		// for a type that would be rejected. A 151-character routing becomes its first 149
		// characters; one of 150 stays as is.
		if (mailRouting.length() > 150) {
			mailRouting = mailRouting.substring(0, 149);
		}
		
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin ? := cu_deprovisioning.update_student_mailrouting(?,?);end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin ? := cu_deprovisioning.update_mailrouting(?,?);end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, mailRouting);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return rc;
	} // updateMailRouting
	
	/**
	 * Marks the student, affiliate or employee clean-up list as final and returns the count
	 * reported by the chosen function.
	 */
	public int markCleanupListFinal(String type) throws Exception {
		String method = programName + ".markCleanupListFinal: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;

		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_student_cleanup_final;end;";
		}
		else if (type.equalsIgnoreCase("affiliate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_affiliate_cleanup_final;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.mark_cleanup_list_final;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markCleanupListFinal
	
	public boolean calculateNewRoles() throws Exception {
		String method = programName + ".calculateNewRoles: ";
		// The call invokes a procedure with no return placeholder, so no out parameter is
		// registered; ok stays true and failures arrive only as exceptions.
		String sqlStatement = "begin cu_deprovisioning.calculate_new_roles;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		boolean ok = true;
		
		try {
			persistentConnect();
 			callableStatement = connection.prepareCall(sqlStatement);
 			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;		
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return ok;
	} // calculateNewRoles()
	
	/**
	 * Accepts student, exception and employee, each mapped to its own to_hide function, and
	 * returns column 1 of each row as a netID.
	 */
	public ArrayList<String> getCandidatesToHide(String type) throws Exception {
		String method = programName + ".getCandidatesToHide: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_to_hide;end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_to_hide;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_hide;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getCandidatesToHide
	
	/**
	 * Uses the same three types as getCandidatesToHide, mapped to the to_alumni functions;
	 * affiliate is rejected.
	 */
	public ArrayList<String> getCandidatesToAlumni(String type) throws Exception {
		String method = programName + ".getCandidatesToAlumni: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_to_alumni;end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_to_alumni;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_alumni;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getCandidatesToAlumni

	/**
	 * Uses the same three types, mapped to functions whose names abbreviate former postdoc as
	 * form_postdoc.
	 */
	public ArrayList<String> getCandidatesToFormerPostdoc(String type) throws Exception {
		String method = programName + ".getCandidatesToFormerPostdoc: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_to_form_postdoc;end;";
		}
		else if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_to_form_postdoc;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_form_postdoc;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getCandidatesToFormerPostdoc
	
	/**
	 * Accepts only exception and employee; student is rejected here even though the sibling
	 * methods above accept it.
	 */
	public ArrayList<String> getCandidatesToStudent(String type) throws Exception {
		String method = programName + ".getCandidatesToStudent: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		if (type.equalsIgnoreCase("exception")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_to_student;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_student;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getCandidatesToStudent
	
	/**
	 * Takes no type; it always calls get_candidates_to_affiliate and returns column 1 of each row.
	 */
	public ArrayList<String> getCandidatesToAffiliate() throws Exception {
		String method = programName + ".getCandidatesToAffiliate: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_affiliate;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<String> candidates = new ArrayList<String>();

		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				candidates.add(resultSet.getString(1));
			}
			return candidates;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "getCandidatesToAffiliate return code:" + code + " return message:" + exceptionText);
			sqle.printStackTrace();
			throw new Exception("getCandidatesToException failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getCandidatesToAffiliate


	/**
	 * Accepts student and employee, mapped to the to_exception functions; SQL errors are logged
	 * and replaced by a plain Exception, as in getCandidatesToAffiliate.
	 */
	public ArrayList<String> getCandidatesToExceptionSponsor(String type) throws Exception {
		String method = programName + ".getCandidatesToExceptionSponsor: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();

		if (type.equalsIgnoreCase("student")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_student_to_exception;end;";
		}
		else if (type.equalsIgnoreCase("employee")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_to_exception;end;";
		}
		else {
			throw new Exception("Type for " + method + type + " is invalid");
		}
		
		logger.debug(method + "Type is " + type + ", SQL is " + sqlStatement);
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText);
			sqle.printStackTrace();
			throw new Exception("getCandidatesToExceptionSponsor failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getCandidatesToExceptionSponsor
	
	/**
	 * Calls get_candidates_retired with no inputs and returns column 1 of each row.
	 */
	public ArrayList<String> getCandidatesRetired() throws Exception {
		String method = programName + ".getCandidatesRetired: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();

		sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_retired;end;";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			// The SQLException is given to the logger, so its stack trace is logged as well as
			// printed; the replacement Exception carries the method label but not the original
			// exception.
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText, sqle);
			sqle.printStackTrace();
			throw new Exception(method + "SQL call failed failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getCandidatesRetired
	

	/**
	 * Same shape as getCandidatesRetired, reading the cursor from get_candidates_losing_affils.
	 */
	public ArrayList<String> getCandidatesLosingAffiliations() throws Exception {
		String method = programName + ".getCandidatesLosingAffiliations: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();

		sqlStatement = "begin :1 := cu_deprovisioning.get_candidates_losing_affils;end;";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			return candidates;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText, sqle);
			sqle.printStackTrace();
			throw new Exception(method + "SQL call failed failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getCandidatesLosingAffiliations
	
	public ArrayList<String> getAffiliationsToRemove(String netID) throws Exception {
		String method = programName + ".getAffiliationsToRemove: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<String> affiliations = new ArrayList<String>();

		// The function takes the netID as its one input, bound to placeholder 2, and returns a
		// cursor through placeholder 1.
		sqlStatement = "begin ? := cu_deprovisioning.get_affils_to_remove(?);end;";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			callableStatement.setString(2, netID);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				// Only column 3 is collected, so each row contributes one affiliation string and
				// columns 1 and 2 go unread.
				affiliations.add(resultSet.getString(3));
			}
			return affiliations;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText, sqle);
			throw new Exception(method + "SQL call failed failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getAffiliationsToRemove
	
	public int excludeAffiliationToRemove(String netID, String affiliation) throws Exception {
		String method = programName + ".excludeAffiliationToRemove: ";
		String sqlStatement = "begin ? := cu_deprovisioning.exclude_affil_to_remove(?,?);end;";
		// The fixed call text is logged at debug on every call, before any connection is made.
		logger.debug(method + "SQL statement is " + sqlStatement);
				
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int rowsRemoved = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, affiliation);
			resultSet = callableStatement.executeQuery();
			// The integer the function returns is passed back unchanged as the count of removed
			// rows; an SQL NULL reads as 0.
			rowsRemoved = callableStatement.getInt(1);
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText, sqle);
			throw new Exception(method + "SQL call failed failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
		return rowsRemoved;
	} // excludeAffiliationToRemove
	
	/**
	 * Same shape as getAffiliationsToRemove: the netID goes to placeholder 2, and column 3 of each
	 * returned row is collected.
	 */
	public ArrayList<String> getCurrentEntitlements(String netID) throws Exception {
		String method = programName + ".getCurrentEntitlements: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<String> entitlements = new ArrayList<String>();
		
		sqlStatement = "begin ? := cu_deprovisioning.get_curr_entitlements(?);end;";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			callableStatement.setString(2, netID);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				entitlements.add(resultSet.getString(3));
			}
			return entitlements;
		} catch(SQLException sqle) {		
			String exceptionText = sqle.toString();
			int code = sqle.getErrorCode();
			logger.error(method + "SQL return code:" + code + " return message:" + exceptionText, sqle);
			throw new Exception(method + "SQL call failed failed.");
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
	} // getCurrentEntitlements
	
	public boolean recalculateEntitlements(String netID) throws Exception {
		String method = programName + ".recalculateEntitlements: ";
		boolean rc = true;
		// A procedure call with the netID as placeholder 1 and no return value; success means only
		// that no exception was raised.
		String sqlStatement = "begin cu_deprovisioning.recalculate_entitlements(?);end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.setString(1, netID);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			// The netID is included in both failure messages, which is the only per-id record left
			// when the list version below swallows the exception.
			logger.debug(method + "for NetID " + netID + " threw SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database for NetID " + netID, e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
		return rc;
	} // recalculateEntitlements()

	public boolean recalculateEntitlements(ArrayList<String> candidates) throws Exception {
		// Do NOT throw exceptions in this module, because the loop should be able to continue
		boolean ok = true;
		
		// Each id is tried whatever happened to earlier ones: for ids a, b, c where b fails, all
		// three are attempted and false is returned. A null list throws NullPointerException from
		// the loop itself.
		for (String netID : candidates) {
			try {
				recalculateEntitlements(netID);
			} catch (Exception e) {
				ok = false;
			}
		}		
		return ok;
	} // recalculateEntitlements(ArrayList)
	
	public boolean recalculateEntitlementsFinal(String netID) throws Exception {
		String method = programName + ".recalculateEntitlementsFinal: ";
		boolean rc = true;
		// Same shape as recalculateEntitlements, calling recalculate_entitlements_final for the
		// given netID.
		String sqlStatement = "begin cu_deprovisioning.recalculate_entitlements_final(?);end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.setString(1, netID);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "for NetID " + netID + " threw SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database for NetID " + netID, e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}			
		return rc;
	} // recalculateEntitlementsFinal()
	
	public boolean recalculateEntitlementsFinal(ArrayList<String> candidates) throws Exception {
		// Do NOT throw exceptions in this module, because the loop should be able to continue
		boolean ok = true;
		
		// Same continue-on-failure loop as the non-final list version: every id is attempted and
		// any failure makes the result false.
		for (String netID : candidates) {
			try {
				recalculateEntitlementsFinal(netID);
			} catch (Exception e) {
				ok = false;
			}
		}		
		return ok;
	} // recalculateEntitlementsFinal(ArrayList)

	/**
	 * This will mark the netIDs from the ArrayList as processed.
	 * 
	 */
	public boolean markProcessed(ArrayList<String> candidates, String type) throws Exception {
		String method = programName + ".markProcessed: ";
		String statement = "";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		boolean ok = true;
		ResultSet resultSet = null;
		String netID = "";
		
		if (type.equalsIgnoreCase("student")) {
			statement = "begin ? := cu_deprovisioning.mark_student_cleanup_processed";
		}
		else if (type.equalsIgnoreCase("exception")) {
			statement = "begin ? := cu_deprovisioning.mark_exception_processed";
		} 
		else if (type.equalsIgnoreCase("affiliate")) {
			statement = "begin ? := cu_deprovisioning.mark_affiliate_processed";
			logger.info(method + "Mark affiliate processed");
		}
		else if (type.equalsIgnoreCase("employee")) {
			statement = "begin ? := cu_deprovisioning.mark_cleanup_processed";
		}
		else {
			throw new Exception("Type for DeprovisioningDB.markAlumni(" + type + ") is invalid");
		}
		
		// One call per netID, each with its own statement that is closed before the next; the
		// first failure is rethrown and later ids are not attempted, while earlier ids have
		// already been sent.
		for (int i = 0; i < candidates.size(); i++) {
			// toString on a String element returns that same string; a null element throws
			// NullPointerException here.
			netID = candidates.get(i).toString();
			
			try {
				persistentConnect();
				// The call text is rebuilt on each pass by appending the argument list to the
				// prefix chosen above, giving the same text every time.
				sqlStatement = statement + "(?);end;";
				callableStatement = connection.prepareCall(sqlStatement);
				callableStatement.registerOutParameter(1, 4);
				callableStatement.setString(2, netID);
				resultSet = callableStatement.executeQuery();
			} catch (SQLException sqle) {
				logger.debug(method + "SQLException with error code " +
						sqle.getErrorCode(), sqle);
				throw sqle;
			} catch (Exception e) {
				logger.error(method + "Exception communicating with database" , e);
				throw e;			
			} finally {
				try {
					closeAllForQuery(callableStatement, resultSet);
				} catch (Exception e) {}
			}
		}
		// ok is never changed, so a normal return yields true; failures surface only as
		// exceptions.
		return ok;
	} // markProcessed
	
	/** 
	 * This will check whether the person associated with emplID is an active student.
	 * If so, return true otherwise return false
	 * 
	 */
	public boolean isActiveStudent(String emplID) throws Exception {
		String method = programName + ".isActiveStudent: ";
		StringBuffer sql = new StringBuffer(200);
		boolean isStudent = false;
		int returnResult = 0;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;

		if (emplID != null) {
			sql.append("begin ? := cu_deprovisioning.is_active_student(?); end;");
		}
		sqlStatement = sql.toString();
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			callableStatement.setString(2, emplID);
			resultSet = callableStatement.executeQuery();
			// Any positive result counts as an active student: 2 gives true, while 0 or a negative
			// value gives false.
			returnResult = callableStatement.getInt(1);
			if (returnResult > 0) {
				isStudent = true;
			}
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}				
		return isStudent;
	} // isActiveStudent
	
	/** 
	 * This will prepare the preliminary student clean-up list by calling the
	 * prelim_student_cleanuplist stored procedure.
	 * 
	 */	
	public boolean prelimStudentCleanupList() throws Exception {
		// Runs prelim_student_cleanuplist and reads its cursor of code and message rows like
		// prepareCleanupList, returning false if any code is non-zero.
		String method = programName + ".prelimStudentCleanupList: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.prelim_student_cleanuplist; end;";
		boolean ok = true;
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int returnCode = 0;
		String returnMsg = "";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);
			// A row with code 0 has its message written to the info log twice, once before the
			// check and once in the else branch; a non-zero code adds an error line.
			while(resultSet.next()) {
				returnCode = resultSet.getInt(1);
				returnMsg = resultSet.getString(2);
				logger.info(method + returnMsg);
				if (returnCode != 0 ) {
					ok = false;
					logger.error(method + "SQL execution returned error:" + returnCode + ": " + returnMsg);
				}
				else {
					logger.info(method + returnMsg);
				}
			}			
			
			return ok;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}				
	} // prelimStudentCleanupList

	/** 
	 * This will add a person to the student sponsored cleanup list.
	 * 
	 */
	public void addToStudentCleanupList(String netID, String emplID, String first_name, String middle_name, String last_name,
			String stustatus, String stustatusdt, String college, String mailrouting, String sponsor, String renewal_dt,
			String queryDate) throws Exception {
		String method = programName + ".addToStudentCleanupList: ";
		StringBuffer sql = new StringBuffer(800);
		ResultSet resultSet = null;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		
		// mailrouting is read before anything else, so null fails with NullPointerException;
		// values over 150 characters keep their first 149.
		if (mailrouting.length() > 150) {
			mailrouting = mailrouting.substring(0, 149);
		}
		if (netID != null) {
			sql.append("begin ? := cu_deprovisioning.add_to_student_cleanup(?,?,?,?,?,?,?,?,?,?,?,?); end;");
		}

		sqlStatement = sql.toString();
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 12);
			// Twelve inputs follow the return placeholder in the order netID, emplID, the three
			// name parts, status, status date, college, mail routing, sponsor, renewal date and
			// query date.
			callableStatement.setString(2, netID);
			callableStatement.setString(3, emplID);
			callableStatement.setString(4, first_name);
			callableStatement.setString(5, middle_name);
			callableStatement.setString(6, last_name);
			callableStatement.setString(7, stustatus);
			callableStatement.setString(8, stustatusdt);
			callableStatement.setString(9, college);
			callableStatement.setString(10, mailrouting);
			callableStatement.setString(11, sponsor);
			callableStatement.setString(12, renewal_dt);
			callableStatement.setString(13, queryDate);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			// On SQL failure the name parts and mail routing are logged at error level to identify
			// the record, along with the error code and message, and the original exception is
			// rethrown.
			int code = sqle.getErrorCode();
			logger.error(method + "Failed: first_name=" + first_name + " middle=" + middle_name
					+ " last=" + last_name + " mailRouting=" + mailrouting);
			logger.error(method + "addToStudentCleanupList failed, return code:" + code + " return message:" + sqle.getMessage());
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Failed: first_name=" + first_name + " middle=" + middle_name
					+ " last=" + last_name + " mailRouting=" + mailrouting);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}	
	} // addToStudentCleanupList

	/**
	 * This uses a stored procedure to exclude newly created student netIDs. 
	 * 
	 * @return int
	 */
	public int excludeNewStudents() throws Exception {
		// The log label reads exclude_new_student; the count of newly created netIDs excluded is
		// logged and returned.
		String method = programName + ".exclude_new_student: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_new_student_netIDs;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int total = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " newly created netIDs are excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeNewStudents
	/**
	 * This will exclude current student netIDs.
	 * 
	 * @return int
	 */
	public int excludeCurrentStudents() throws Exception {
		// Uses the same exclude_new_student label as excludeNewStudents, so log lines from the two
		// are told apart only by their message text.
		String method = programName + ".exclude_new_student: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_students_current;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int total = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " current student netIDs are excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeCurrentStudents
	
	/**
	 * This will exclude students activated for a future term.
	 * @return int total number of netIDs excluded
	 * @throws Exception
	 */
	public int excludeStudentsFutureTerm() throws Exception {
		// Calls exclude_future_term and returns the number of netIDs excluded for activation in a
		// future term.
		String method = programName + ".exclude_future_term: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.exclude_future_term;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int total = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " future term activated netIDs are excluded.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // excludeStudentsFutureTerm

	/**
	 * This will return the preliminary exception clean-up list.
	 * 
	 * @return ArrayList<CleanupCandidate>
	 */
	public ArrayList<CleanupCandidate> getPrelimExceptionCleanupList() throws Exception {
		// Maps a seventeen-column cursor from get_prelim_exception_warn whose order differs from
		// the employee list: employee, retiree and emeritus flags come in columns 6 to 8 before
		// student and alumni.
		String method = programName + ".getPrelimExceptionCleanupList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		CleanupCandidate candidate = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		// retrieve the clean-up list
		sqlStatement = "begin :1 := cu_deprovisioning.get_prelim_exception_warn; end;";
			
		try {
 			persistentConnect();
 			
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

 			while (resultSet.next()) {
 				candidate = new CleanupCandidate();
 				candidate.setNetID(resultSet.getString(1));
 				candidate.setEmplID(resultSet.getString(2));
 				candidate.setName(resultSet.getString(3));
 				candidate.setSponsor(resultSet.getString(4));
 				
 				// As in the employee list, the renewal date is converted through Common.toYYYYMMDD
 				// only when present and otherwise left at the candidate's default.
 				java.sql.Date renewalDt = resultSet.getDate(5);
 				if (renewalDt != null) {
 					candidate.setRenewalDt(Common.toYYYYMMDD(renewalDt));
 				}
  				
 				candidate.setEmployee(resultSet.getString(6));
 				candidate.setRetiree(resultSet.getString(7));
 				candidate.setEmeritus(resultSet.getString(8));
 				candidate.setStudent(resultSet.getString(9));
 				candidate.setAlumni(resultSet.getString(10));
 				candidate.setType(resultSet.getString(11));
 				candidate.setDirStatus(resultSet.getString(12));
 				candidate.setPrimaryAff(resultSet.getString(13));
 				candidate.setMailRouting(resultSet.getString(14));
 				candidate.setHireDate(resultSet.getDate(15));
 				candidate.setTerminationDate(resultSet.getDate(16));
 				candidate.setDateOfDeath(resultSet.getDate(17));
 				
 				candidates.add(candidate);
 			}
 			
			return candidates;
		} catch (SQLException sqle) {
			// SQL failures here are logged at error level rather than debug, unlike most methods
			// in the class.
			logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;		
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getPrelimExceptionCleanupList()
		
	/*
	 * This will return deceased netIDs that are not disabled.
	 */
	public ArrayList<CleanupCandidate> getDeceasedNotDisabled() throws Exception {
		// Returns deceased netIDs not yet disabled; the date of death sits in column 4 and the
		// renewal date in column 6, which is converted through Common.toYYYYMMDD when present.
		String method = programName + ".getDeceasedNotDisabled: ";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		CleanupCandidate candidate = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		String sqlStatement = "begin :1 := cu_deprovisioning.get_deceased_not_disabled; end;";
 	
		try {
 			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

    		while (resultSet.next()) {
 				candidate = new CleanupCandidate();
 				candidate.setNetID(resultSet.getString(1));
 				candidate.setEmplID(resultSet.getString(2));
 				candidate.setName(resultSet.getString(3));
 				candidate.setDateOfDeath(resultSet.getDate(4));
 				candidate.setSponsor(resultSet.getString(5));

 				java.sql.Date renewalDt = resultSet.getDate(6);
 				if (renewalDt != null) {
 					candidate.setRenewalDt(Common.toYYYYMMDD(renewalDt));
 				}
 				
    	    	candidate.setEmployee(resultSet.getString(7));
 				candidate.setRetiree(resultSet.getString(8));
 				candidate.setEmeritus(resultSet.getString(9));
 				candidate.setStudent(resultSet.getString(10));
 				candidate.setAlumni(resultSet.getString(11));
 				candidate.setType(resultSet.getString(12));
 				candidate.setDirStatus(resultSet.getString(13));
 				candidate.setPrimaryAff(resultSet.getString(14));
 				candidate.setMailRouting(resultSet.getString(15));
 				candidate.setHireDate(resultSet.getDate(16));
 				candidate.setTerminationDate(resultSet.getDate(17));
   				candidates.add(candidate);
			}

			return candidates;
		} catch (SQLException sqle) {
			logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;		
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getDeceasedNotDisabled

	/**
	 * Takes the person's fields one by one, full name as well as its three parts, and binds eleven
	 * inputs to add_to_exception_cleanup.
	 */
	public void addToExceptionCleanupList(String netID, String emplID, String name, String first_name, String middle_name, String last_name,
			String mailrouting, String sponsor, String sponsorRenewalDt,
			String queryDate, String cleanupDate) throws Exception {
		String method = programName + ".addToExceptionCleanuplist: ";
		StringBuffer sql = new StringBuffer(800);
		ResultSet resultSet = null;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		
		// A null mailrouting fails here with NullPointerException; longer values keep their first
		// 149 characters.
		if (mailrouting.length() > 150) {
			mailrouting = mailrouting.substring(0, 149);
		}
		if (netID != null) {
			sql.append("begin ? := cu_deprovisioning.add_to_exception_cleanup(?,?,?,?,?,?,?,?,?,?,?); end;");
		}

		sqlStatement = sql.toString();
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, emplID);
			callableStatement.setString(4, name);
			callableStatement.setString(5, first_name);
			callableStatement.setString(6, middle_name);
			callableStatement.setString(7, last_name);
			callableStatement.setString(8, mailrouting);
			callableStatement.setString(9, sponsor);
			callableStatement.setString(10, sponsorRenewalDt);
			callableStatement.setString(11, queryDate);
			callableStatement.setString(12, cleanupDate);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}	
	} // addToExceptionCleanupList

	/**
	 * This will add a candidate to the exception clean-up list.
	 * 
	 * @param CleanupCandidate candidate
	 * @param String queryDate
	 * @param String cleanupDate
	 * @return void
	 * @throws Exception
	 */
	public void addToExceptionCleanupList(CleanupCandidate candidate, String queryDate, String cleanupDate) throws Exception {
		String method = programName + ".addToExceptionCleanuplist: ";
		String spCall = "begin ? := cu_deprovisioning.add_to_exception_cleanup(?,?,?,?,?,?,?,?,?,?,?); end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		// Works on a local copy of the routing, so unlike addToCleanupList the candidate object is
		// not changed; a null routing still fails at the length check.
		String mailrouting = candidate.getMailRouting();
		if (mailrouting.length() > 150) {
			mailrouting = mailrouting.substring(0, 149);
		}

		try {
			persistentConnect();
			callableStatement = connection.prepareCall(spCall);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, candidate.getNetID());
			callableStatement.setString(3, candidate.getEmplID());
			callableStatement.setString(4, candidate.getName());
			// The first, middle and last name positions receive empty strings, as the candidate
			// supplies only a single name field to this call.
			callableStatement.setString(5, "");
			callableStatement.setString(6, "");
			callableStatement.setString(7, "");
			callableStatement.setString(8, mailrouting);
			callableStatement.setString(9, candidate.getSponsor());
			callableStatement.setString(10, candidate.getRenewalDt());
			callableStatement.setString(11, queryDate);
			callableStatement.setString(12, cleanupDate);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}	
	} // addToExceptionCleanupList

	/**
	 * This removes active exceptions.
	 * 
	 * @return int
	 */
	public int removeActiveException() throws Exception {
		// Calls remove_active_exception and returns its integer result as the count removed.
		String method = programName + ".removeActiveException: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.remove_active_exception;end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // removeActiveException

	/**
	 * This removes final exceptions.
	 * 
	 * @return int
	 */
	public int removeFinalException() throws Exception {
		// Calls remove_final_exception and returns its integer result as the count removed.
		String method = programName + ".removeFinalException: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.remove_final_exception;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int total = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		
		return total;
	} // removeFinalException

	public ArrayList<CleanupCandidate> getExceptionList(String type) throws Exception {
		String method = programName + ".getExceptionList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();

		// Accepts all, noRenewalDate, warning and final, ignoring case; other values throw before
		// connecting, with the type in the message.
		if (type.equalsIgnoreCase("all")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_cleanup_list; end;";
		}
		else if (type.equalsIgnoreCase("noRenewalDate")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_no_renewalDt;end;";
		}
		else if (type.equalsIgnoreCase("warning")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_warning;end;";
		}
		else if (type.equalsIgnoreCase("final")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_exception_expired;end;";
		}
		else {
			throw new Exception(method + "Invalid type: " + type);
		}
		
		logger.debug(method + "type=" + type + ", SQL is " + sqlStatement);
				
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			// Reads an eighteen-column layout where column 5 is the sponsor's name; string columns
			// pass through Common.noNulls and the three dates in columns 16 to 18 may be null.
			while (resultSet.next()) {
				CleanupCandidate cc = new CleanupCandidate();
				cc.setNetID(Common.noNulls(resultSet.getString(1)));
				cc.setEmplID(Common.noNulls(resultSet.getString(2)));
				cc.setName(Common.noNulls(resultSet.getString(3)));
				cc.setSponsor(Common.noNulls(resultSet.getString(4)));
				cc.setSponsorName(Common.noNulls(resultSet.getString(5)));
				cc.setRenewalDt(Common.noNulls(resultSet.getString(6)));
				cc.setAlumni(Common.noNulls(resultSet.getString(7)));
				cc.setStudent(Common.noNulls(resultSet.getString(8)));
				cc.setMailRouting(Common.noNulls(resultSet.getString(9)));
				cc.setEmployee(Common.noNulls(resultSet.getString(10)));
				cc.setRetiree(Common.noNulls(resultSet.getString(11)));
				cc.setEmeritus(Common.noNulls(resultSet.getString(12)));
				cc.setType(Common.noNulls(resultSet.getString(13)));
				cc.setDirStatus(Common.noNulls(resultSet.getString(14)));
				cc.setPrimaryAff(Common.noNulls(resultSet.getString(15)));
				cc.setHireDate(resultSet.getDate(16));
				cc.setTerminationDate(resultSet.getDate(17));
				cc.setDateOfDeath(resultSet.getDate(18));

				candidates.add(cc);
			}						
		} catch (SQLException sqle) {
			logger.error(method + "SQLException with error code " +
					sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database" , e);
			throw e;			
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}		
		
		// Runs only when the try block completed, since exceptions are rethrown above; an empty
		// cursor logs and returns zero candidates.
		logger.info(method + "Returning " + candidates.size() + " candidates for type " + type);
		return candidates;
	} // getExceptionList

	/*
	 * This will return all sponsor ids.
	 * 
	 */
	public ArrayList<String> getSponsorList() throws Exception {
		// The log label reads getSponsorLists; the method returns column 1 of every row from
		// get_all_sponsor.
		String method = this.programName + ".getSponsorLists: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> candidates = new ArrayList<String>();
		
		sqlStatement = "begin :1 := cu_deprovisioning.get_all_sponsor;end;";
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);
			while (resultSet.next()) {
				netID = resultSet.getString(1);
				candidates.add(netID);
			}
			
			return candidates;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
	} // getSponsorList
	
	/*
	 * This will return the sponsors of the exception warning or final list.
	 */
	public ArrayList<String> getExceptionSponsorList(String type) throws Exception {
		String method = this.programName + ".getExceptionSponsorList: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		String netID = "";
		ArrayList<String> sponsors = new ArrayList<String>();

		logger.info(method + "getExceptionSponsorList for " + type);
		
		// Accepts warning or final only; the error text for any other type does not include the
		// value received.
		if (type.equalsIgnoreCase("warning")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_sponsor_warning;end;";
		}
		else if (type.equalsIgnoreCase("final")) {
			sqlStatement = "begin :1 := cu_deprovisioning.get_sponsor_expired;end;";
		}
		else {
			throw new Exception("wrong type in getExceptionSponsorList");
		}
 
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				netID = resultSet.getString(1);
				sponsors.add(netID);
			}
			return sponsors;
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}		
	} // getExceptionSponsorList
	
	/*
	 * This will return array of CleanupCandidate objects sponsored by the same sponsor.
	 */
	public ArrayList<CleanupCandidate> getSponsoredNetids(String sponsor, String type) throws Exception {
		// Uses the same eighteen-column layout as getExceptionList, limited to one sponsor, who is
		// bound as the function's single input in placeholder 2.
		String method = programName + ".getSponsoredNetids: ";
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		if (type.equalsIgnoreCase("warning")) {
			sqlStatement = "begin ? := cu_deprovisioning.get_sponsoredID_warning(?);end;";
		}
		else if (type.equalsIgnoreCase("final")) {
			sqlStatement = "begin ? := cu_deprovisioning.get_sponsoredID_expired(?);end;";
		}
		else {
			throw new Exception("wrong type in getSponsoredNetids");
		}

		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, -10);
			callableStatement.setString(2, sponsor);
			resultSet = callableStatement.executeQuery();
			resultSet = (ResultSet)callableStatement.getObject(1);

			while (resultSet.next()) {
				CleanupCandidate cc = new CleanupCandidate();
				cc.setNetID(Common.noNulls(resultSet.getString(1)));
				cc.setEmplID(Common.noNulls(resultSet.getString(2)));
				cc.setName(Common.noNulls(resultSet.getString(3)));
				cc.setSponsor(Common.noNulls(resultSet.getString(4)));
				cc.setSponsorName(Common.noNulls(resultSet.getString(5)));
				cc.setRenewalDt(Common.noNulls(resultSet.getString(6)));
				cc.setAlumni(Common.noNulls(resultSet.getString(7)));
				cc.setStudent(Common.noNulls(resultSet.getString(8)));
				cc.setMailRouting(Common.noNulls(resultSet.getString(9)));
				cc.setEmployee(Common.noNulls(resultSet.getString(10)));
				cc.setRetiree(Common.noNulls(resultSet.getString(11)));
				cc.setEmeritus(Common.noNulls(resultSet.getString(12)));
				cc.setType(Common.noNulls(resultSet.getString(13)));
				cc.setDirStatus(Common.noNulls(resultSet.getString(14)));
				cc.setPrimaryAff(Common.noNulls(resultSet.getString(15)));
				cc.setHireDate(resultSet.getDate(16));
				cc.setTerminationDate(resultSet.getDate(17));
				cc.setDateOfDeath(resultSet.getDate(18));
				candidates.add(cc);
			}						
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return candidates;
	} // getSponsoredNetids
	
	
	/**
	 * This will mark the exception cleanup list entries as final for the given clean-up date.
	 * 
	 * @return int
	 */
	public int markExceptionFinal(String cleanupDt) throws Exception {
		String method = programName + ".markExceptionFinal: ";
		String sqlStatement = "begin ? := cu_deprovisioning.mark_exception_final(?);end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			// The clean-up date is passed as a string unchanged and the function's integer result
			// is logged and returned as the number marked final.
			callableStatement.setString(2, cleanupDt);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records are marked as final");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markExceptionFinal
	
	/**
	 * Calls mark_exception_historical with no inputs and returns its integer result without
	 * logging it.
	 */
	public int markExceptionHistorical() throws Exception {
		String method = programName + ".markExceptionHistorical: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.mark_exception_historical;end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int total = 0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markExceptionHistorical

	public void addToAffiliateCleanupList(String netID, String emplID, String name, String first_name,
			String middle_name, String last_name, String mailrouting, String sponsor, String sponsorRenewalDt,
			String dirType, String outGroup, String queryDate, String cleanupDate) throws Exception {
		String method = programName + ".addToAffiliateCleanupList: ";
		StringBuffer sql = new StringBuffer(800);
		ResultSet resultSet = null;
		String sqlStatement = "";
		CallableStatement callableStatement = null;
		
		// A null mailrouting fails here with NullPointerException; longer values keep their first
		// 149 characters.
		if (mailrouting.length() > 150) {
			mailrouting = mailrouting.substring(0, 149);
		}
		if (netID != null) {
			sql.append("begin ? := cu_deprovisioning.add_to_affiliate_cleanup(?,?,?,?,?,?,?,?,?,?,?,?,?); end;");
		}

		sqlStatement = sql.toString();
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			// Thirteen inputs follow the return placeholder, adding directory type and outgoing
			// group to the fields used for the exception list.
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, emplID);
			callableStatement.setString(4, name);
			callableStatement.setString(5, first_name);
			callableStatement.setString(6, middle_name);
			callableStatement.setString(7, last_name);
			callableStatement.setString(8, mailrouting);
			callableStatement.setString(9, sponsor);
			callableStatement.setString(10, sponsorRenewalDt);
			callableStatement.setString(11, dirType);
			callableStatement.setString(12, outGroup);
			callableStatement.setString(13, queryDate);
			callableStatement.setString(14, cleanupDate);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}		
	} // addToAffiliateCleanupList
	
	/**
	 * This will mark employees among the affiliate candidates.
	 * 
	 * @return int
	 */
	public int markEmployeeForAffiliate() throws Exception {
		// Calls mark_employee_for_affiliate and logs and returns the number of affiliate
		// candidates it marked as employees.
		String method = programName + ".markEmployeeForAffiliate: ";
		String sqlStatement = "begin :1 := cu_deprovisioning.mark_employee_for_affiliate;end;";
		CallableStatement callableStatement = null;
		int total = 0;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 4);
			resultSet = callableStatement.executeQuery();
			total = callableStatement.getInt(1);
			logger.info(method + total + " records are marked as employee.");
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return total;
	} // markEmployeeForAffiliate

	/**
	 * This updates the tables with sponsor information.
	 * 
	 * @param netID String
	 * @param sponsor String
	 * @param renewalDt String
	 * @param type String indicating what type of candidates.
	 * @return boolean true if executed ok
	 * @throws Exception database exceptions
	 */
	public boolean updateAffiliateInfo(String netID, String sponsor, String renewalDt, String type) throws Exception {
		String method = programName + ".updateAffiliateInfo: ";
		boolean rc = true;
		String sqlStatement = "begin ? := cu_deprovisioning.update_affiliate_info(?,?,?,?);end;";
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(sqlStatement);
			callableStatement.registerOutParameter(1, 12);
			callableStatement.setString(2, netID);
			callableStatement.setString(3, sponsor);
			callableStatement.setString(4, renewalDt);
			// The type is passed through as the fourth argument with no check here, unlike
			// updateSponsorInfo, so any string reaches the database function.
			callableStatement.setString(5, type);
			resultSet = callableStatement.executeQuery();
		} catch (SQLException sqle) {
			logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			logger.error(method + "Exception communicating with database", e);
			throw e;
		} finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			} catch (Exception e) {}
		}
		return rc;
	} // updateAffiliateInfo
	

} // end DeprovisioningDB class
