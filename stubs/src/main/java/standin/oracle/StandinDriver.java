// Stand-in for the Oracle databases (IdM, PeopleSoft, alias, ...): a JDBC driver for URLs
// "jdbc:standin:<db>" that hands the SQL on to H2 in Oracle mode.
// jdbc:standin:<db> opens the H2 file database target/standin-data/<db> (relative to the working
// directory; the system property standin.data names another folder), whose TCP listener (H2's
// AUTO_SERVER) is bound to 127.0.0.1; a password other than "standin" (system property
// standin.password) is refused with ORA-01017. jdbc:standin:mem:<db> is an in-memory database
// that lives as long as the JVM (tests: a name "idm-xyz" gives a separate database with the idm
// schema), open to any user and password.
// A new database gets the schema script sql/<name>.sql from the classpath, where name is
// <db> up to the first '-'. Databases whose SQL names a schema (NETIDMGR, ADMSS, PSPROD) get it
// created and searched, so that both "netidmgr.x" and "x" resolve.
// The PL/SQL blocks the code sends become calls of the package classes in this package (see
// PlsqlCall); plain SQL goes to H2 as it is, but for the Oracle joins H2 cannot run (see
// h2Sql). The collection type NETIDMGR.VARCHAR_ARRAY is described to ojdbc's ArrayDescriptor as
// the server would, so that oracle.sql.ARRAY values can be bound to a call.
package standin.oracle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.oracore.OracleTypeCHAR;
import oracle.jdbc.oracore.OracleTypeCOLLECTION;
import oracle.sql.ArrayDescriptor;
import org.h2.tools.RunScript;
import org.h2.tools.SimpleResultSet;

public class StandinDriver implements Driver {
	public static final String PREFIX = "jdbc:standin:";
	// the Oracle schema each database's SQL names, searched besides PUBLIC
	private static final Map<String, String> SCHEMAS =
			Map.of("idm", "NETIDMGR", "admissions", "ADMSS", "datamart", "PSPROD");

	private static final String PASSWORD = System.getProperty("standin.password", "standin");
	// Oracle's character set AL32UTF8, in which the connection hands ojdbc the strings of an ARRAY
	private static final short AL32UTF8 = 873;

	static {
		if (System.getProperty("h2.bindAddress") == null)
			System.setProperty("h2.bindAddress", "127.0.0.1");
		try {
			DriverManager.registerDriver(new StandinDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String db = url.substring(PREFIX.length());
		boolean mem = db.startsWith("mem:");
		if (mem)
			db = db.substring(4);
		if (!db.matches("[A-Za-z0-9_-]+"))
			throw new SQLException("stand-in: bad database name in " + url);
		String script = db.replaceFirst("-.*", "").toLowerCase();
		String h2url;
		if (mem) {
			h2url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
		} else {
			if (!PASSWORD.equals(info.getProperty("password")))
				throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
			Path dir = Paths.get(System.getProperty("standin.data", "target/standin-data")).toAbsolutePath();
			try {
				Files.createDirectories(dir);
			} catch (java.io.IOException e) {
				throw new SQLException("stand-in: cannot create " + dir, e);
			}
			h2url = "jdbc:h2:file:" + dir.resolve(db) + ";AUTO_SERVER=TRUE";
		}
		// Oracle allows these words as column names (edupersonaffiliations.primary, ...)
		h2url += ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,PRIMARY,KEY,YEAR,MONTH,DAY";
		Connection h2;
		synchronized (StandinDriver.class) {
			h2 = org.h2.Driver.load().connect(h2url, new Properties());
			String schema = SCHEMAS.get(script);
			if (schema != null) {
				try (Statement st = h2.createStatement()) {
					st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
					st.execute("SET SCHEMA " + schema);
				}
			}
			createSchemaIfNew(h2, script);
			if (schema != null) {
				try (Statement st = h2.createStatement()) {
					st.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
				}
			}
		}
		return wrapConnection(h2);
	}

	/** runs sql/&lt;script&gt;.sql and creates the SQL functions once, marked by table STANDIN_SCHEMA */
	private static void createSchemaIfNew(Connection h2, String script) throws SQLException {
		try (Statement st = h2.createStatement();
			 ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_name = 'STANDIN_SCHEMA'")) {
			rs.next();
			if (rs.getInt(1) > 0)
				return;
		}
		try (Statement st = h2.createStatement()) {
			for (String[] f : SqlFunctions.ALIASES)
				st.execute("CREATE ALIAS IF NOT EXISTS " + f[0] + " FOR \"" + SqlFunctions.class.getName() + "." + f[1] + "\"");
			// Oracle calls a function without arguments without parentheses, H2 takes that for a
			// column: a view DUAL has one.
			st.execute("CREATE OR REPLACE VIEW DUAL AS SELECT 'X' AS DUMMY,"
					+ " FIRST_BUSINESS_DAY_NEXT_MONTH() AS FIRST_BUSINESS_DAY_NEXT_MONTH");
		}
		InputStream in = StandinDriver.class.getResourceAsStream("/sql/" + script + ".sql");
		if (in == null)
			throw new SQLException("stand-in: no schema script sql/" + script + ".sql on the classpath");
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			RunScript.execute(h2, r);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
		try (Statement st = h2.createStatement()) {
			st.execute("CREATE TABLE PUBLIC.STANDIN_SCHEMA (script VARCHAR(64))");
		}
	}

	static Connection wrapConnection(Connection h2) {
		return (Connection) Proxy.newProxyInstance(StandinDriver.class.getClassLoader(),
				new Class<?>[] { OracleConnection.class }, new ConnectionHandler(h2));
	}

	/**
	 * hands the JDBC calls to H2 except prepareCall of PL/SQL, and wraps the statements; of
	 * Oracle's own, answers those that ojdbc's ArrayDescriptor and ARRAY make
	 */
	static class ConnectionHandler implements InvocationHandler {
		final Connection h2;

		ConnectionHandler(Connection h2) {
			this.h2 = h2;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (name.equals("prepareCall")) {
				PlsqlCall call = PlsqlCall.parse((String) args[0]);
				if (call != null)
					return call.statement(h2);
			}
			if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy))
				return proxy;
			if (name.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(proxy))
				return true;
			switch (name) {
			case "getDescriptor":
				return varcharArray((String) args[0], (OracleConnection) proxy);
			case "physicalConnectionWithin":
				return proxy;
			case "isDescriptorSharable":
				return true;
			case "getStructAttrCsId":
				return AL32UTF8;
			}
			Method jdbc;
			try {
				jdbc = m.getDeclaringClass() == Object.class ? m : Connection.class.getMethod(name, m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new SQLFeatureNotSupportedException("stand-in connection: " + name + " not supported");
			}
			if (name.equals("prepareStatement"))
				args[0] = h2Sql((String) args[0]);
			if (name.equals("prepareStatement") && args.length == 3
					&& (Integer) args[2] == ResultSet.CONCUR_UPDATABLE)
				args[0] = withKeyColumns((String) args[0]);
			Object result;
			try {
				result = jdbc.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof CallableStatement)
				return wrapStatement(result, CallableStatement.class, (String) args[0]);
			if (result instanceof PreparedStatement)
				return wrapStatement(result, PreparedStatement.class, (String) args[0]);
			if (result instanceof Statement)
				return wrapStatement(result, Statement.class, null);
			return result;
		}

		/**
		 * Oracle can update any row of a result set (through its hidden ROWID); H2 only when the
		 * query selects a unique key. The table's primary-key columns are added at the end of the
		 * select list, so the columns the caller reads keep their positions.
		 */
		private String withKeyColumns(String sql) throws SQLException {
			Matcher m = UPDATABLE_SELECT.matcher(sql);
			if (!m.matches())
				return sql;
			String[] table = m.group(2).toUpperCase().split("\\.");
			StringBuilder keys = new StringBuilder();
			try (ResultSet rs = h2.getMetaData().getPrimaryKeys(null, table.length > 1 ? table[0] : null,
					table[table.length - 1])) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					if (!m.group(1).toUpperCase().matches("(?s).*\\b" + column + "\\b.*"))
						keys.append(", ").append(column);
				}
			}
			return m.group(1) + keys + m.group(3);
		}
	}

	/**
	 * The descriptor of NETIDMGR.VARCHAR_ARRAY (a table of varchar2), or null for another type.
	 * ojdbc builds the element type from the description the server sends; here it is set directly.
	 */
	static ArrayDescriptor varcharArray(String type, OracleConnection c) throws SQLException {
		if (!type.equalsIgnoreCase("NETIDMGR.VARCHAR_ARRAY"))
			return null;
		OracleTypeCOLLECTION collection = new OracleTypeCOLLECTION(null, 0, c);
		try {
			Field element = OracleTypeCOLLECTION.class.getDeclaredField("elementType");
			element.setAccessible(true);
			element.set(collection, new OracleTypeCHAR(c, Types.VARCHAR) {
			});
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
		return new ArrayDescriptor(collection, c);
	}

	// the from list and (+) joins of CrDataMartDB.lookupChsAffiliatesInNeedOfProv, and as ANSI joins
	private static final String PLUS_JOINS = "FROM psprod.cr_initiative_fact al1, psprod.cr_constituent_dim al10,"
			+ " psprod.cr_audience_dim al23 WHERE (al23.audience_sid(+) = al1.audience_sid"
			+ " AND al1.constituent_sid(+) = al10.constituent_sid) AND ";
	private static final String LEFT_JOINS = "FROM psprod.cr_constituent_dim al10 LEFT JOIN psprod.cr_initiative_fact al1"
			+ " ON al1.constituent_sid = al10.constituent_sid LEFT JOIN psprod.cr_audience_dim al23"
			+ " ON al23.audience_sid = al1.audience_sid WHERE ";
	// (select cols from table [alias] start with cond connect by prior x = y) name
	private static final Pattern CONNECT_BY = Pattern.compile("(?is)\\(\\s*select\\s+(.+?)\\s+from\\s+(\\w+)"
			+ "(\\s+(?!start\\b)\\w+)?\\s+start\\s+with\\s+(.+?)\\s+connect\\s+by\\s+prior\\s+(\\w+)\\s*=\\s*(\\w+)\\s*\\)\\s*(\\w+)");

	/**
	 * sql as H2 runs it: the (+) joins of the data mart's query become LEFT JOINs; a subquery
	 * walking a tree with START WITH / CONNECT BY PRIOR (OrgDB, SponsorDelegationLookup) becomes a
	 * subquery, named as it was, on a recursive query at the head of the statement that walks
	 * from every row (H2 walks only there, and loses the walk when the recursion holds a
	 * parameter); the start rows are chosen afterwards, LEVEL is the depth of the walk.
	 */
	static String h2Sql(String sql) {
		sql = sql.replace(PLUS_JOINS, LEFT_JOINS);
		Matcher m = CONNECT_BY.matcher(sql);
		if (!m.find())
			return sql;
		String table = m.group(2), alias = m.group(3) == null ? "" : m.group(3), prior = m.group(5), key = m.group(6);
		String name = alias.isEmpty() ? table : alias.trim();
		return "with recursive standin_tree (standin_start, standin_key, standin_prior, standin_level) as (select " + key
				+ ", " + key + ", " + prior + ", 1 from " + table + " union all select p.standin_start, c." + key + ", c." + prior
				+ ", p.standin_level + 1 from " + table + " c join standin_tree p on c." + key + " = p.standin_prior) "
				+ sql.substring(0, m.start()) + "(select " + m.group(1).replaceAll("(?i)\\blevel\\b", "standin_level") + " from "
				+ table + alias + " join standin_tree on " + name + "." + key + " = standin_tree.standin_key where standin_start in"
				+ " (select " + key + " from " + table + alias + " where " + m.group(4) + ")) " + m.group(7) + sql.substring(m.end());
	}

	private static final Pattern UPDATABLE_SELECT = Pattern.compile("(?is)(\\s*select\\s+.*?)(?=\\s+from\\s+([\\w.]+))(.*)");

	/**
	 * Oracle's driver lets executeQuery run a statement that returns no rows (an UPDATE, a PL/SQL
	 * block); H2 refuses. Such a statement runs with execute() and gets an empty result set.
	 * H2's parent-key error gets the Oracle code callers test (ORA-02291 parent key not found).
	 */
	static Object wrapStatement(Object statement, Class<?> type, String sql) {
		boolean query = sql == null
				|| sql.trim().toLowerCase().matches("(?s)^(\\(\\s*)?(select|with|values|table|call|show|explain)\\b.*");
		return Proxy.newProxyInstance(StandinDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> {
					try {
						if (!query && m.getName().equals("executeQuery") && m.getParameterCount() == 0) {
							((PreparedStatement) statement).execute();
							return new SimpleResultSet();
						}
						if (m.getName().equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy))
							return proxy;
						return m.invoke(statement, args);
					} catch (InvocationTargetException e) {
						throw oracleCode(e.getCause());
					} catch (SQLException e) {
						throw oracleCode(e);
					}
				});
	}

	static Throwable oracleCode(Throwable t) {
		if (!(t instanceof SQLException))
			return t;
		SQLException e = (SQLException) t;
		int code = e.getErrorCode() == 23506 ? 2291 : 0;
		if (code == 0)
			return e;
		return new SQLIntegrityConstraintViolationException(String.format("ORA-%05d: %s", code, e.getMessage()),
				e.getSQLState(), code, e);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
