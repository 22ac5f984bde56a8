// Part of the Oracle stand-in (see StandinDriver): base of the stand-in package classes.
// Each instance runs one call on the caller's H2 connection, with parameterized SQL.
package standin.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public abstract class OraclePackage {
	protected final Connection c;

	protected OraclePackage(Connection c) {
		this.c = c;
	}

	/** the REF CURSOR of a query; it closes its statement when it is closed */
	protected ResultSet cursor(String sql, Object... args) throws SQLException {
		PreparedStatement ps = prepare(sql, args);
		ResultSet rs = ps.executeQuery();
		ps.closeOnCompletion();
		return rs;
	}

	/** runs an insert, update or delete, giving the row count */
	protected int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** the first column of the first row, or null */
	protected Object value(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** count(*) of a query's rows */
	protected int count(String sql, Object... args) throws SQLException {
		return ((Number) value("select count(*) from (" + sql + ")", args)).intValue();
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	/** the cursor of one (return code, message) row that the update packages answer with */
	protected static ResultSet rcMsg(int rc, String msg) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("RC", Types.INTEGER, 10, 0);
		rs.addColumn("MSG", Types.VARCHAR, 4000, 0);
		rs.addRow(rc, msg);
		return rs;
	}

	/** RAISE_APPLICATION_ERROR(code, msg) */
	protected static SQLException error(int code, String msg) {
		return new SQLException("ORA-" + code + ": " + msg, "72000", code);
	}
}
