// Stand-in for the IdM database's PL/SQL package cu_wd_orgs (reads of the Workday supervisory
// orgs, tables org_master and org_members), see StandinDriver. get_org_member and get_ou
// raise ORA-20000 when nothing is found.
package standin.oracle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CuWdOrgs extends OraclePackage {
	static final String ORGS = "select refid, manager_emplid, manager_position, name, description, subtype, state,"
			+ " unit_code, level_from_top, superior_refid, refgroup_id, organization_code, init_org_code, update_app,"
			+ " update_time from org_master";
	static final String MEMBERS = "select refid, emplid, position, name, type, update_app, update_time from org_members";

	public CuWdOrgs(Connection c) {
		super(c);
	}

	public ResultSet getOrgs() throws SQLException {
		return cursor(ORGS + " order by refid");
	}

	public ResultSet getOrg(String refid) throws SQLException {
		return cursor(ORGS + " where refid = ?", refid);
	}

	public ResultSet getUpdatedOrgs(Date since) throws SQLException {
		return cursor(ORGS + " where update_time >= ? order by refid", since);
	}

	/** the orgs the person works in */
	public ResultSet getWorkerOrgs(String emplid) throws SQLException {
		return cursor(ORGS + " where refid in (select refid from org_members where emplid = ?) order by refid", emplid);
	}

	public ResultSet getOrgMembers(String refid) throws SQLException {
		return cursor(MEMBERS + " where refid = ? order by emplid", refid);
	}

	public ResultSet getOrgMembersAll() throws SQLException {
		return cursor(MEMBERS + " order by refid, emplid");
	}

	public ResultSet getOrgMember(String emplid) throws SQLException {
		if (count(MEMBERS + " where emplid = ?", emplid) == 0)
			throw error(20000, "no org member " + emplid);
		return cursor(MEMBERS + " where emplid = ? order by refid", emplid);
	}

	/**
	 * the OU of a position: the unit_code of the member's org, or of the nearest org above it that
	 * has one. The org is the one the person is a member of in that position, or else the org of
	 * the person's job in that position (members added without a position: all but org managers).
	 */
	public ResultSet getOu(String positionId, String emplid) throws SQLException {
		Object refid = value("select refid from org_members where position = ? and emplid = ?", positionId, emplid);
		if (refid == null)
			refid = value("select org_id from provisioning_position where position_id = ? and emplid = ?", positionId, emplid);
		for (int depth = 0; refid != null && depth < 100; depth++) {
			Object ou = value("select unit_code from org_master where refid = ?", refid);
			if (ou != null)
				return cursor("select unit_code from org_master where refid = ?", refid);
			refid = value("select superior_refid from org_master where refid = ?", refid);
		}
		throw error(20000, "no OU for position " + positionId + " of " + emplid);
	}
}
