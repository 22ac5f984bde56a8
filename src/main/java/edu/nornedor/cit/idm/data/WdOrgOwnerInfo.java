package edu.nornedor.cit.idm.data;

/**
 * An owner of a Workday supervisory org, the sibling of WdOrgMemberInfo. Fields start as "", but
 * the setters store values as given, so null can be set.
 */
public class WdOrgOwnerInfo {
	String refid = "";
	String emplid = "";
	String name = "";
	String role = "";

	public String getEmplid() {
		return emplid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}
	public void setEmplid(String emplid) {
		this.emplid = emplid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRole(String role) {
		this.role = role;
	}
}
