// Stand-in for the IdM database's PL/SQL package cu_provisioning_refgroup (reference-group
// memberships, table prov_refgroups), see StandinDriver. set/delete answer with a
// (return code, message) cursor, 20000 = not found; lookup_refgroups raises ORA-20000 for a
// NetID without groups.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CuProvisioningRefgroup extends OraclePackage {
	public CuProvisioningRefgroup(Connection c) {
		super(c);
	}

	/** adds or replaces a membership; written says whether it is in the directory yet ('NO') */
	public ResultSet setRefgroup(String netid, String emplid, String refgroupId, String displayname,
			String description, String written) throws SQLException {
		int n = update("update prov_refgroups set emplid = ?, displayname = ?, description = ?, written = ?,"
				+ " update_date = sysdate where netid = ? and refgroup_id = ?",
				emplid, displayname, description, written, netid, refgroupId);
		if (n == 0)
			update("insert into prov_refgroups (netid, emplid, refgroup_id, displayname, description, written,"
					+ " update_date) values (?,?,?,?,?,?, sysdate)", netid, emplid, refgroupId, displayname, description, written);
		return rcMsg(0, netid + " in " + refgroupId);
	}

	public ResultSet deleteRefgroup(String netid, String refgroupId) throws SQLException {
		int n = update("delete from prov_refgroups where netid = ? and refgroup_id = ?", netid, refgroupId);
		return n == 0 ? rcMsg(20000, netid + " is not in " + refgroupId) : rcMsg(0, netid + " removed from " + refgroupId);
	}

	/** (netid, refgroup id) of the NetID's groups */
	public ResultSet lookupRefgroups(String netid) throws SQLException {
		String sql = "select netid, refgroup_id from prov_refgroups where netid = ?";
		if (count(sql, netid) == 0)
			throw error(20000, "no reference groups for " + netid);
		return cursor(sql + " order by refgroup_id", netid);
	}

	/** (netid, emplid) of the group's members */
	public ResultSet getRefgroupMembers(String refgroupId) throws SQLException {
		return cursor("select netid, emplid from prov_refgroups where refgroup_id = ? order by netid", refgroupId);
	}

	/** (netid, emplid) of the members not written to the directory yet */
	public ResultSet getRefgroupMembersnotwrittenyet(String refgroupId) throws SQLException {
		return cursor("select netid, emplid from prov_refgroups where refgroup_id = ? and written = 'NO'"
				+ " order by netid", refgroupId);
	}
}
