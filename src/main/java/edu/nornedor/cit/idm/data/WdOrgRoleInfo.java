/*
 * Links an employee, by emplid and netid, to a role id within an org refid, with empty-string
 * defaults and setters that store values as given.
 */
package edu.nornedor.cit.idm.data;

public class WdOrgRoleInfo {
	private String emplid = "";
	private String netid = "";
	private String orgRoleId = ""; 
	private String orgRefId = "";

	public String getEmplid() {
		return emplid;
	}
	public void setEmplid(String emplid) {
		this.emplid = emplid;
	}

	public String getNetid() {
		return netid;
	}
	public void setNetid(String netid) {
		this.netid = netid;
	}

	public String getOrgRoleId() {
		return orgRoleId;
	}
	public void setOrgRoleId(String orgRoleId) {
		this.orgRoleId = orgRoleId;
	}

	public String getOrgRefId() {
		return orgRefId;
	}
	public void setOrgRefId(String orgRefId) {
		this.orgRefId = orgRefId;
	}

	//pipe delim
	public String toString() {
		// The order is emplid, netid, org refid, then role id, which differs from the field order,
		// e.g. "E1|jd1|R2|ROLE".
		return emplid + '|' + netid + '|' + orgRefId + '|' + orgRoleId;
	}
	
}
