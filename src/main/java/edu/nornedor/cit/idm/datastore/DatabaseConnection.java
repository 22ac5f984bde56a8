package edu.nornedor.cit.idm.datastore;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base for Oracle access. It holds the connection settings and one shared Connection. Outside
 * persistent mode, every closeAll helper drops the connection, so each unit of work opens a new
 * one.
 */
public abstract class DatabaseConnection
implements DatabaseConnectionInterface {
	//
	// constants
	//
	public static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
	//
	// data members
	//
	// name of the program, for error messages
	protected String programName;
	// url, username, and password for the database
	protected String url;
	protected String user;
	protected String password;
	// if true, require encrypted Oracle connections
	protected boolean encryptedConnectionRequired = true;
	// Oracle encryption/checksum types for encrypted connections
	protected String oracleEncrytpionTypes =
			"( AES256 , RC4_256 , 3DES168 , 3DES112 )";
	protected String oracleCryptoChecksumTypes = "( SHA1 , MD5 )";
	// connection object
	protected Connection connection = null;
	// persistent connection mode
	protected boolean persistentConnection = false;
	// log4j logger
	protected final Logger logger = Logger.getLogger(getClass().getName());
	// log4j timer logger
	protected Logger timerLogger = Logger.getLogger("TIMER");
	// Oracle JDBC connect timeout, in milliseconds
	protected String connectTimeoutMillisAsString = "10000";
	/**
	 * The value is kept as a string because it goes straight into the connection Properties. It
	 * only affects connections opened later.
	 */
	public void setConnectTimeoutMillis(long ms) {
		this.connectTimeoutMillisAsString = Long.toString(ms);
	}
	// Oracle JDBC read timeout, in milliseconds
	protected String readTimeoutMillisAsString = "60000";
	public void setReadTimeoutMillis(long ms) {
		readTimeoutMillisAsString = Long.toString(ms);
	}
	//
	// overridable methods and implementations of methods
	// declared in the DatabaseConnectionInterface
	//
	public void setEncryptedConnectionRequired(boolean b) {
		this.encryptedConnectionRequired = b;
	}
	public boolean isEncryptedConnectionRequired() {
		return this.encryptedConnectionRequired;
	}
	public void setOracleEncryptionTypes (String s) {
		this.oracleEncrytpionTypes = s;
	}
	public String getOracleEncryptionTpes() {
		return this.oracleEncrytpionTypes;
	}
	public void setOracleCryptoChecksumTypes (String s) {
		this.oracleCryptoChecksumTypes = s;
	}
	public String getOracleCryptoChecksumTypes() {
		return this.oracleCryptoChecksumTypes;
	}
	/**
	 * This checks only for null, not for empty values.
	 */
	public boolean isValid() {
		if (this.url != null && this.user != null && this.password != null)
			return true;
		return false;
	}
	/**
	 * This does not ask the driver whether the connection has been closed.
	 */
	public boolean isConnected() {
		if (isValid() && this.connection != null)
			return true;
		return false;
	}
	public Connection getConnection() {
		return this.connection;
	}
	protected Date lastCheckedDbConnection = null;
	/**
	 * Default is 5*60*1000 = 300000 ms, so connect() runs the test query at most once every five
	 * minutes.
	 */
	protected long minMillisBetweenDbConnectionChecks = 5*60L * 1000L;
	/**
	 * Runs a test query on the open connection. On any SQLException the connection is closed and
	 * nulled, so the caller's next null check in connect() reopens it. SQLRecoverableException is
	 * a subclass of SQLException, so both branches behave the same.
	 */
	protected void checkConnectionAndCloseIfBad() throws Exception {
		logger.debug("re-verifying DB connection...");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = this.connection.prepareStatement("select sysdate from dual");
			rs = ps.executeQuery();
		} catch (SQLRecoverableException recoverableEx) {
			logger.info("DB connection went away, attempting to re-connect... -- " + recoverableEx);
			//
			// temporarily leave persistent mode so the bad connection really gets closed
			//
			boolean oldPersistentConnectMode = this.persistentConnection;
			// close() does nothing while persistentConnection is true, so the flag must be false
			// for the dead connection to be released.
			this.persistentConnection = false;
			closeAllForQuery(ps, rs);
			this.persistentConnection = oldPersistentConnectMode;
			return;
		} catch (SQLException sqlEx) {
			logger.info("DB connection went away, attempting to re-connect... -- " + sqlEx);
			//
			// temporarily leave persistent mode so the bad connection really gets closed
			//
			boolean oldPersistentConnectMode = this.persistentConnection;
			this.persistentConnection = false;
			closeAllForQuery(ps, rs);
			this.persistentConnection = oldPersistentConnectMode;
			return;        	
		} finally {
			// The check time is recorded whether the query passed or failed.
			lastCheckedDbConnection = new Date();
			closeAllForQuery(ps, rs);
		} 
	}
	/**
	 * Sets the interval that connect() waits between connection checks.
	 */
	public void setMaxMillisBetweenDbConnectionChecks (long millis) {
		this.minMillisBetweenDbConnectionChecks = millis;
	}
	/**
	 * connect to the database using the url, user, and password data members
	 *
	 * this method is safe to call repeatedly without calling close()
	 * in between; if the database connection already exists, it will be reused
	 *
	 * this method is designed to be fast when it is safe to re-use a previously 
	 * opened database connection; because a connection opened much earlier
	 * may have gone away, we occasionally ping
	 * the DB for a quick check to see if a connection we opened much earlier needs
	 * to be terminated and re-connected to transparently restore it
	 */
	public void connect() throws Exception {
		// Only an open connection is checked. A null lastCheckedDbConnection means it has never
		// been checked.
		if (this.connection != null && this.connection.isClosed() == false) {
			Date now = new Date();
			if (lastCheckedDbConnection == null ||
				now.getTime() > lastCheckedDbConnection.getTime() + minMillisBetweenDbConnectionChecks)
				checkConnectionAndCloseIfBad();
		}
		// This is tested after the check on purpose, because the check may just have set
		// connection to null.
		if (this.connection == null || this.connection.isClosed() == true) {
			// The same three fields that isValid() requires. Empty strings pass this test.
			if (this.url == null || this.user == null || this.password == null) {
				logger.error(this.programName + ": connect method called but url, user, password not all set");
				throw new Exception(this.programName + ": connect method called but url, user, and password not all set" );
			}
			try {
				Properties props = new Properties();
				props.setProperty("user",this.user);
				props.setProperty("password",this.password);
				// connection and read timeout
				// (in milliseconds; zero means no limit)
				props.setProperty("oracle.net.CONNECT_TIMEOUT", this.connectTimeoutMillisAsString);
				props.setProperty("oracle.jdbc.ReadTimeout", this.readTimeoutMillisAsString);
				// connection encryption on our side
				props.setProperty("oracle.net.encryption_client",
						this.encryptedConnectionRequired ?  "REQUIRED" : "REQUESTED");
				props.setProperty("oracle.net.encryption_types_client",
						this.oracleEncrytpionTypes);
				props.setProperty("oracle.net.crypto_checksum_client",
						this.encryptedConnectionRequired ? "REQUIRED" : "REQUESTED");
				props.setProperty("oracle.net.crypto_checksum_types_client",
						this.oracleCryptoChecksumTypes);
				// load the Oracle driver
				Class.forName(ORACLE_DRIVER);  
				// make the connection
				this.connection = DriverManager.getConnection(this.url, props);
			} catch (ClassNotFoundException e) {
				logger.error(this.programName + ": Attempt to load Oracle driver threw ClassNotFoundException", e);
				throw e;
			} catch (SQLException sqle) {
				logger.error(this.programName + ": Attempt to connect threw SQLException", sqle);
				throw sqle;
			}
		}
	}
	/**
	 * ping the database and wait a moment for the result
	 * @return the amount of time the ping took, in milliseconds
	 * @throws Exception if the ping takes too long and a timeout occurs
	 * @throws Exception if the configuration parameters are not valid
	 * @throws Exception if the JDBC driver could not be loaded
	 * @throws Exception if the JDBC driver failed to connect
	 * @throws Exception if the ping did not complete successfully
	 */
	public int ping() throws Exception {
		// lightweight test query to ping the database
		String theSql = "select sysdate from dual";
		// The timing starts before connect(), so the result can include the time to open a
		// connection.
		long startTime = System.currentTimeMillis();
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean ok = false;
		try {
			// connect
			connect();
			// prepare query
			ps = this.connection.prepareStatement(theSql);
			rs = ps.executeQuery();
			// expect only one result
			if (rs.next())
				ok = true;
		} catch (Exception e) {
			logger.error(this.programName +  ": ping threw Exception", e);
			throw e;
		} finally {
			// This also closes the connection unless persistent mode is on.
			closeAllForQuery(ps, rs);
		}
		// Tested after the finally block, so the statement and connection are released before this
		// exception is thrown.
		if (ok == false)
			throw new Exception(this.programName + ": ping returned no result from database" );
		long endTime = System.currentTimeMillis();
		int elapsedTime = (int)(endTime - startTime);
		return elapsedTime;
	}
	// turn on persistent connection mode
	public void persistentConnect() throws Exception {
		if (this.persistentConnection == false) {
			logger.debug(this.getClass().getSimpleName() + ": entering persistent connect mode");
		}
		// The flag stays true even if connect() throws.
		this.persistentConnection = true;
		this.connect();
	}
	public void persistentClose() {
		if (this.persistentConnection == true) {
			logger.debug(this.getClass().getSimpleName() + ": leaving persistent connect mode");
		}
		this.persistentConnection = false;
		// The flag is cleared first because close() is a no-op while persistent.
		this.close();
	}
	// close CallableStatement used for writing
	// use this in your "finally" block when using a CallableStatement for writing.
	// this is designed to hide logging/boiler-plate error cleanup and should help keep
	// the code a little more readable
	public void closeAllForWrite(CallableStatement cs) throws Exception {
		if (cs != null) {
			try {
				cs.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close CallableStatement threw SQLException", e);
			} 
		}
		// In persistent mode this leaves the connection open.
		this.close();
	}
	// close PreparedStatemement or Statement and ResultSet used for queries
	// use this in your "finally" block when doing queries.
	// this is designed to hide logging/boiler-plate error cleanup and should help keep
	// the code a little more readable
	public void closeAllForQuery(Statement statement, ResultSet rs) throws Exception {
		// close() runs here and again at the end. The second call finds connection null and does
		// nothing. In persistent mode both calls are no-ops.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close ResultSet threw SQLException", e);
			} finally {
				this.close();
			}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close CallableStatement threw SQLException", e);
			} 
		}
		this.close();
	}     
	/**
	 * Same order as the Statement overload, but close failures are only logged, never thrown.
	 */
	public void closeAllForQuery(CallableStatement cs, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close ResultSet threw SQLException", e);
			} finally {
				this.close();
			}
		}
		if (cs != null) {
			try {
				cs.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close CallableStatement threw SQLException", e);
			} 
		}
		this.close();
	}
	public void closeAllForWrite(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close PreparedStatement threw SQLException", e);
			} 
		}
		this.close();
	}
	public void closeAllForQuery(PreparedStatement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close ResultSet threw SQLException", e);
			} finally {
				this.close();
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close PreparedStatement threw SQLException", e);
			} 
		}
		this.close();
	}
	// close the connection. this generally should not be called directly. instead, use
	// the closeAllForWrite() and closeAllForQuery() methods for consistent, more readable
	// error handling.
	//
	// this close connection method should only be called by the above
	// "closeAll" methods so that the closing of the CallableStatements and ResultSets
	// is close to this point here, the closing of their parent connection.
	public void close() {
		// The field is nulled even if close throws, so connect() always opens a fresh connection
		// afterwards.
		if (this.persistentConnection == false && this.connection != null) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				logger.error(this.programName + ": Attempt to close connection threw SQLException", e);
			} finally {
				this.connection = null;
			}
		}
	}
	//
	// static methods
	//
	public static String noNullAndTrim (String s) {
		// Null becomes the empty string, and anything else is trimmed. For example, "  Y " becomes
		// "Y".
		if (s == null) {
			s = "";
		} else {
			s = s.trim();
		}
		return s;
	}
	//
	// accessors
	//
	public void setUrl (String url) {
		this.url = url;
	}
	public String getUrl () {
		return this.url;
	}
	public String getUser () {
		return user;
	}
	public String getPassword () {
		return password;
	}
	public void setUser (String user) {
		this.user = user;
	}
	public void setPassword (String password) {
		this.password = password;
	}
	public boolean isPersistentConnection() {
		return persistentConnection;
	}
	public void setPersistentConnection(boolean persistentConnection) {
		this.persistentConnection = persistentConnection;
	}
	/**
	 * Null passes through unchanged, and the millisecond value is kept as is.
	 */
	public static Date toJavaUtilDate (java.sql.Date jsd) {
	  if (jsd == null) { return null; }
	  return new Date(jsd.getTime());
	}
	public static Date toJavaUtilDate (Timestamp jst) {
	  if (jst == null) { return null; }
	  return new Date(jst.getTime());
	}
	public static java.sql.Date toJavaSqlDate (Date jud) {
		if (jud == null) { return null; }
		return new java.sql.Date(jud.getTime());
	}
	public static Timestamp toJavaSqlTimestamp (Date jud) {
		if (jud == null) { return null; }
		return new Timestamp(jud.getTime());
	}
	/**
	 * Null, blank, "N" and "n" give false, and "Y" and "y" give true, all after trimming. So " y "
	 * gives true, while "yes" throws.
	 */
	public static boolean ynToBoolean(String yOrN) throws IllegalArgumentException {
		yOrN = noNullAndTrim(yOrN);
		if (yOrN.isEmpty() || yOrN.equals("N") || yOrN.equals("n")) {
			return false;
		} else if (yOrN.equals("Y") || yOrN.equals("y")) {
			return true;
		} else {
			throw new IllegalArgumentException(
					"failed to convert string [" + yOrN + "] to boolean; expected 'Y' or 'N'"); 
		}
	}
}
