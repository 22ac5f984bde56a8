/*
 * Holds one org member's refid, emplid and name; setters store values unchecked, so null may
 * replace the empty-string defaults.
 */
package edu.nornedor.cit.idm.data;

public class WdOrgMemberInfo {
	String refid = "";
	String emplid = "";
	String name = "";
	
	public String getRefid() {
		return refid;
	}
	public String getEmplid() {
		return emplid;
	}
	public String getName() {
		return name;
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

	
}
