// Stand-in for the IdM database's PL/SQL package cu_alias (the NetID registry, table alias), see
// StandinDriver. The update functions answer with a (return code, message) cursor, 20000
// when the NetID is not there; alias_lookup_all raises ORA-20000 when nothing matches.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class CuAlias extends OraclePackage {
	public CuAlias(Connection c) {
		super(c);
	}

	/** a new NetID: the person's initials and the lowest number not taken; cursor (rc, netid, msg) */
	public ResultSet aliasCreate(String emplid, String ssn, String first, String middle, String last,
			String suffix, String dept, String acadCareer, String acadProg, String sponsor, String requester)
			throws SQLException {
		String initials = (initial(first) + initial(middle) + initial(last));
		if (initials.isEmpty())
			return created(20003, null, "no initials in the name to make a NetID from");
		int n = 1;
		while (count("select netid from alias where netid = ?", initials + n) > 0)
			n++;
		String netid = initials + n;
		update("insert into alias (netid, emplid, state, first_name, middle_name, last_name, suffix_name,"
				+ " dept, acad_career, acad_prog, sponsor, add_id, add_date) values (?,?,'A',?,?,?,?,?,?,?,?,?,sysdate)",
				netid, emplid, first, middle, last, suffix, dept, acadCareer, acadProg, sponsor, requester);
		return created(0, netid, "NetID " + netid + " created");
	}

	private static String initial(String name) {
		String letters = name == null ? "" : name.toLowerCase().replaceAll("[^a-z]", "");
		return letters.isEmpty() ? "" : letters.substring(0, 1);
	}

	private static ResultSet created(int rc, String netid, String msg) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("RC", Types.INTEGER, 10, 0);
		rs.addColumn("NETID", Types.VARCHAR, 80, 0);
		rs.addColumn("MSG", Types.VARCHAR, 4000, 0);
		rs.addRow(rc, netid, msg);
		return rs;
	}

	public ResultSet aliasCreateSpecial(String mbox, String first, String middle, String last, String suffix,
			String owner, String notes, String requester) throws SQLException {
		if (count("select netid from alias where netid = ?", mbox) > 0)
			return rcMsg(20001, mbox + " already exists");
		update("insert into alias (netid, state, first_name, middle_name, last_name, suffix_name, owner, notes,"
				+ " add_id, add_date) values (?,'A',?,?,?,?,?,?,?,sysdate)",
				mbox, first, middle, last, suffix, owner, notes, requester);
		return rcMsg(0, mbox + " created");
	}

	/** sets field (EMPLID, OWNER or STATE) of the entry whose keyType (NETID or EMPLID) is key */
	public ResultSet aliasUpdate(String keyType, String key, String field, String value, String requester)
			throws SQLException {
		String column = column(field), keyColumn = column(keyType);
		if (column == null || keyColumn == null)
			return rcMsg(20010, "cannot update " + field + " by " + keyType);
		int n = update("update alias set " + column + " = ?, update_id = ?, update_date = sysdate where "
				+ keyColumn + " = ?", value, requester, key);
		return n == 0 ? rcMsg(20000, keyType + " " + key + " not found") : rcMsg(0, n + " updated");
	}

	private static String column(String field) {
		switch (String.valueOf(field).toUpperCase()) {
		case "NETID": return "netid";
		case "EMPLID": return "emplid";
		case "OWNER": return "owner";
		case "STATE": return "state";
		default: return null;
		}
	}

	public ResultSet aliasUpdateOwner(String netid, String owner, String requester) throws SQLException {
		return aliasUpdate("NETID", netid, "OWNER", owner, requester);
	}

	public ResultSet aliasEnableNetid(String netid, String requester) throws SQLException {
		return aliasUpdate("NETID", netid, "STATE", "A", requester);
	}

	public ResultSet aliasDisableNetid(String netid, String requester) throws SQLException {
		return aliasUpdate("NETID", netid, "STATE", "D", requester);
	}

	public ResultSet aliasDeleteNetid(String netid, String requester) throws SQLException {
		int n = update("delete from alias where netid = ?", netid);
		return n == 0 ? rcMsg(20000, "NETID " + netid + " not found") : rcMsg(0, netid + " deleted");
	}

	/** cursor (netid, emplid, add_date, state, owner) of the entries whose keyType is key */
	public ResultSet aliasLookupAll(String keyType, String key) throws SQLException {
		String keyColumn = column(keyType);
		if (keyColumn == null)
			throw error(20010, "unknown key type " + keyType);
		String sql = "select netid, emplid, add_date, state, owner from alias where " + keyColumn + " = ?";
		if (count(sql, key) == 0)
			throw error(20000, keyType + " " + key + " not found");
		return cursor(sql + " order by netid", key);
	}
}
