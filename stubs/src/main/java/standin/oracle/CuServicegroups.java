// Stand-in for the IdM database's PL/SQL package cu_servicegroups (IT service-group data per
// person, table servicegroup_members), see StandinDriver. get_servicegroup raises
// ORA-20000 for an unknown NetID.
package standin.oracle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CuServicegroups extends OraclePackage {
	private static final String COLUMNS = "select netid, ou_code, ou_name, service_group, first_name, middle_name,"
			+ " last_name, dir_type, working_title, nickname, campus_phone, mail_published, cell_phone, fax, pager,"
			+ " building_room, building_name, primary_email, hr_org_code, hr_org_name, manager_netid"
			+ " from servicegroup_members";

	public CuServicegroups(Connection c) {
		super(c);
	}

	public ResultSet getServicegroup(String netid) throws SQLException {
		if (count(COLUMNS + " where netid = ?", netid) == 0)
			throw error(20000, "no service group for " + netid);
		return cursor(COLUMNS + " where netid = ?", netid);
	}

	public ResultSet getServicegroupChanges(Date since) throws SQLException {
		return cursor(COLUMNS + " where last_update >= ? order by netid", since);
	}

	public ResultSet getServicegroups() throws SQLException {
		return cursor(COLUMNS + " order by netid");
	}
}
