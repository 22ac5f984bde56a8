/*
 * Holds one org record: its identity, manager, descriptive text, active flag, depth, superior org,
 * and member and owner lists. Every string setter except setManager_positionid passes its value
 * through noNulls, so those getters return "" rather than null. The fields are package-private, so
 * code in the same package can set them directly and skip that step. toString sums up the record
 * on one pipe-delimited line.
 */
package edu.nornedor.cit.idm.data;

import java.util.ArrayList;

public class WdOrgInfo {
	String refid = "";
	String manager_emplid = "";
	String manager_positionid = "";
	String name = "";
	String description = "";
	String subtype = "";
	String orgCode = "";
	boolean active = false;
	int level_from_top = 0;
	String superior_refid = "";
	/**
	 * Both lists start empty, and getMembers and getOwners return the live list, so a caller that
	 * adds to it changes this object.
	 */
	ArrayList<WdOrgMemberInfo> members = new ArrayList<WdOrgMemberInfo>();
	ArrayList<WdOrgOwnerInfo> owners = new ArrayList<WdOrgOwnerInfo>();
	
	public String getRefid() {
		return refid;
	}

	public String getManager_emplid() {
		return manager_emplid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSubtype() {
		return subtype;
	}

	public boolean isActive() {
		return active;
	}

	public int getLevel_from_top() {
		return level_from_top;
	}

	public String getSuperior_refid() {
		return superior_refid;
	}

	public ArrayList<WdOrgMemberInfo> getMembers() {
		return members;
	}
	
	public ArrayList<WdOrgOwnerInfo> getOwners() {
		return owners;
	}
	
	public void setRefid(String refid) {
		this.refid = noNulls(refid);
	}

	public void setManager_emplid(String manager_emplid) {
		this.manager_emplid = noNulls(manager_emplid);
	}

	public void setName(String name) {
		this.name = noNulls(name);
	}

	public void setDescription(String description) {
		this.description = noNulls(description);
	}

	public void setSubtype(String subtype) {
		this.subtype = noNulls(subtype);
	}

	/**
	 * setInactive and setActive write the same flag, so setInactive(true) equals setActive(false).
	 */
	public void setInactive(boolean inactive) {
		this.active = !inactive;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	public void setLevel_from_top(int level_from_top) {
		this.level_from_top = level_from_top;
	}

	public void setSuperior_refid(String superior_refid) {
		this.superior_refid = noNulls(superior_refid);
	}

	/**
	 * A null list is replaced by a new empty one; otherwise the caller's list itself is kept, not
	 * a copy.
	 */
	public void setMembers(ArrayList<WdOrgMemberInfo> members) {
		if (members == null) this.members = new ArrayList<WdOrgMemberInfo>();
		else this.members = members;
	}
	
	public void setOwners(ArrayList<WdOrgOwnerInfo> owners) {
		if (owners == null)
			this.owners = new ArrayList<WdOrgOwnerInfo>();
		else
			this.owners = owners;
	}
	
	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = noNulls(orgCode);
	}

	/**
	 * Unlike the other string setters, this stores null as given.
	 */
	public void setManager_positionid(String pos) {
		manager_positionid = pos;		
	}

	public String getManager_positionid() {
		return manager_positionid;
	}
	
	/**
	 * Fields appear in getter order with the flag as A or I; owners are left out and only the
	 * member count is shown, e.g. "R1|E9|Manager position id:P3|Ops|Desc|Sub|C1|A|Level from
	 * top:2|Superior org RefID:R0|Number of members:3".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String delim = "|";
		sb.append(this.getRefid());
		sb.append(delim);
		sb.append(this.getManager_emplid());
		sb.append(delim);
		sb.append("Manager position id:"+ this.getManager_positionid());
		sb.append(delim);
		sb.append(this.getName());
		sb.append(delim);
		sb.append(this.getDescription());
		sb.append(delim);
		sb.append(this.getSubtype());
		sb.append(delim);
		sb.append(this.getOrgCode());
		sb.append(delim);
		sb.append(this.isActive()?"A":"I");
		sb.append(delim);
		sb.append("Level from top:");
		sb.append(this.getLevel_from_top());
		sb.append(delim);
		sb.append("Superior org RefID:");
		sb.append(this.getSuperior_refid());
		sb.append(delim);
		sb.append("Number of members:");
		sb.append(this.getMembers().size());
		return sb.toString();
	}
	
	private String noNulls(String s) {
		if (s == null)
			return "";
		else
			return s;
	}
}
