// Stand-in for the IdM database's PL/SQL package cu_wd_orgs_update (changes to the Workday
// supervisory orgs, tables org_master, org_members, org_owners), see StandinDriver. Each
// function answers with a (return code, message) cursor: 20000 not found, 20001 already there,
// 20015 the org is not in org_master.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs each org change as parameterized SQL on the caller's H2 connection through the
 * OraclePackage helpers, and answers with a one-row (RC, MSG) cursor instead of throwing. Inserts
 * first check the org with a count, deleteOrg clears member, owner and role rows before the
 * org_master row, and an update or delete that touches no row reports 20000.
 */
public class CuWdOrgsUpdate extends OraclePackage {
	public CuWdOrgsUpdate(Connection c) {
		super(c);
	}

	public ResultSet createOrg(String refid, String managerEmplid, String managerPosition, String name,
			String description, String subtype, String state, String unitCode, int levelFromTop,
			String superiorRefid, String organizationCode, String app) throws SQLException {
		if (orgExists(refid))
			return rcMsg(20001, "org " + refid + " already exists");
		update("insert into org_master (refid, manager_emplid, manager_position, name, description, subtype, state,"
				+ " unit_code, level_from_top, superior_refid, organization_code, init_org_code, update_app, update_time,"
				+ " created) values (?,?,?,?,?,?,?,?,?,?,?,?,?, sysdate, sysdate)",
				refid, managerEmplid, managerPosition, name, description, subtype, state, unitCode, levelFromTop,
				superiorRefid, organizationCode, organizationCode, app);
		return rcMsg(0, "org " + refid + " created");
	}

	public ResultSet updateOrg(String refid, String managerEmplid, String managerPosition, String name,
			String description, String subtype, String state, String unitCode, int levelFromTop,
			String superiorRefid, String organizationCode, String app) throws SQLException {
		int n = update("update org_master set manager_emplid = ?, manager_position = ?, name = ?, description = ?,"
				+ " subtype = ?, state = ?, unit_code = ?, level_from_top = ?, superior_refid = ?, organization_code = ?,"
				+ " update_app = ?, update_time = sysdate where refid = ?",
				managerEmplid, managerPosition, name, description, subtype, state, unitCode, levelFromTop,
				superiorRefid, organizationCode, app, refid);
		return done(n, "org " + refid);
	}

	public ResultSet setOrgRefgroup(String refid, String refgroupId, String app) throws SQLException {
		return done(update("update org_master set refgroup_id = ?, update_app = ?, update_time = sysdate where refid = ?",
				refgroupId, app, refid), "org " + refid);
	}

	public ResultSet deleteOrg(String refid) throws SQLException {
		if (!orgExists(refid))
			return rcMsg(20000, "org " + refid + " not found");
		update("delete from org_members where refid = ?", refid);
		update("delete from org_owners where refid = ?", refid);
		update("delete from org_roles where refid = ?", refid);
		update("delete from org_master where refid = ?", refid);
		return rcMsg(0, "org " + refid + " deleted");
	}

	public ResultSet addOrgMember(String refid, String emplid, String position, String name, String type, String app)
			throws SQLException {
		if (!orgExists(refid))
			return rcMsg(20015, "org " + refid + " is not in org_master");
		if (count("select emplid from org_members where refid = ? and emplid = ? and decode(position, ?, 1, 0) = 1",
				refid, emplid, position) > 0)
			return rcMsg(20001, emplid + " is already a member of " + refid);
		update("insert into org_members (refid, emplid, position, name, type, update_app, update_time)"
				+ " values (?,?,?,?,?,?, systimestamp)", refid, emplid, position, name, type, app);
		return rcMsg(0, emplid + " added to " + refid);
	}

	public ResultSet addOrgMember(String refid, String emplid, String name, String app) throws SQLException {
		return addOrgMember(refid, emplid, null, name, null, app);
	}

	public ResultSet updateOrgMember(String refid, String emplid, String position, String type, String app)
			throws SQLException {
		return done(update("update org_members set position = ?, type = ?, update_app = ?, update_time = systimestamp"
				+ " where refid = ? and emplid = ?", position, type, app, refid, emplid), emplid + " in " + refid);
	}

	public ResultSet deleteOrgMember(String refid, String emplid, String app) throws SQLException {
		return done(update("delete from org_members where refid = ? and emplid = ?", refid, emplid),
				emplid + " in " + refid);
	}

	public ResultSet addOrgOwner(String refid, String emplid, String name, String app) throws SQLException {
		if (!orgExists(refid))
			return rcMsg(20015, "org " + refid + " is not in org_master");
		update("delete from org_owners where refid = ? and emplid = ?", refid, emplid);
		update("insert into org_owners (refid, emplid, name, update_app, update_time) values (?,?,?,?, systimestamp)",
				refid, emplid, name, app);
		return rcMsg(0, emplid + " owns " + refid);
	}

	public ResultSet deleteOrgOwner(String refid, String emplid, String app) throws SQLException {
		return done(update("delete from org_owners where refid = ? and emplid = ?", refid, emplid),
				"owner " + emplid + " of " + refid);
	}

	private boolean orgExists(String refid) throws SQLException {
		return count("select refid from org_master where refid = ?", refid) > 0;
	}

	private static ResultSet done(int rows, String what) {
		return rows == 0 ? rcMsg(20000, what + " not found") : rcMsg(0, what + " updated");
	}
}
