// Stand-in for the PeopleSoft database's PL/SQL package cu_netidadm_psemail, which keeps the
// university ("CUAS") e-mail address of a NetID's person in ps_email_addresses, see
// StandinDriver. Answers with a (return code, message) cursor, 20000 = NetID unknown.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CuNetidadmPsemail extends OraclePackage {
	static final String DOMAIN = "@university.example";

	public CuNetidadmPsemail(Connection c) {
		super(c);
	}

	public ResultSet insertCuas(String netid) throws SQLException {
		Object emplid = emplid(netid);
		if (emplid == null)
			return rcMsg(20000, "NetID " + netid + " not in PeopleSoft");
		update("delete from ps_email_addresses where emplid = ? and e_addr_type = 'CUAS'", emplid);
		update("insert into ps_email_addresses (emplid, e_addr_type, email_addr, pref_email_flag)"
				+ " values (?, 'CUAS', ?, 'N')", emplid, netid + DOMAIN);
		return rcMsg(0, "CUAS address of " + netid + " written");
	}

	public ResultSet deleteCuas(String netid) throws SQLException {
		Object emplid = emplid(netid);
		if (emplid == null)
			return rcMsg(20000, "NetID " + netid + " not in PeopleSoft");
		update("delete from ps_email_addresses where emplid = ? and e_addr_type = 'CUAS'", emplid);
		return rcMsg(0, "CUAS address of " + netid + " deleted");
	}

	private Object emplid(String netid) throws SQLException {
		return value("select emplid from ps_external_system where external_system = 'NETID'"
				+ " and external_system_id = ?", netid);
	}
}
