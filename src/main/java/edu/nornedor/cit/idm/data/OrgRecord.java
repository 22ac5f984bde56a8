/*
 * Holds one organizational unit: its refid, the manager's employee id and position, its name,
 * description, subtype, state and unit code, its depth from the top, the refid of its superior
 * unit, a refgroup id, two organization codes, and the last update's application and time. The
 * superior_refid link is what OrgTable follows to find the root and to walk up a chain of units,
 * and OrgTable also collects refgroup_id from every record. toString lists every field on one
 * line.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class OrgRecord {
	/**
	 * String fields start as "" and their setters pass values through Common.noNulls; update_time
	 * alone starts as null.
	 */
	private String	refid = "";
	private String	manager_emplid = "";
	private String	manager_position = "";
	private String	name = "";
	private String  description = "";
	private String	subtype = "";
	private String	state = "";
	private String	unit_code = "";
	/**
	 * Starts at 0 and the setter stores any int without checking it.
	 */
	private int 	level_from_top = 0;
	/**
	 * An empty value here is what OrgTable.getRoot and getSuperiorOrgs treat as "no superior", so
	 * a top unit keeps the "" default.
	 */
	private String	superior_refid = "";
	private String	refgroup_id = "";
	private String	organization_code = "";
	private String	init_org_code = "";
	private String	update_app = "";
	private Date	update_time;
	
	public String getRefid() {
		return refid;
	}
	public String getManager_emplid() {
		return manager_emplid;
	}
	public String getManager_position() {
		return manager_position;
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
	public String getState() {
		return state;
	}
	public String getUnit_code() {
		return unit_code;
	}
	public int getLevel_from_top() {
		return level_from_top;
	}
	public String getSuperior_refid() {
		return superior_refid;
	}

	/**
	 * Returns the same field as getSuperior_refid; there is no separate parent value to keep in
	 * sync.
	 */
	public String getParent() {
		return superior_refid;
	}

	public String getRefgroup_id() {
		return refgroup_id;
	}
	public String getOrganization_code() {
		return organization_code;
	}
	public String getInit_org_code() {
		return init_org_code;
	}
	public String getUpdate_app() {
		return update_app;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setRefid(String refid) {
		this.refid = Common.noNulls(refid);
	}
	public void setManager_emplid(String manager_emplid) {
		this.manager_emplid = Common.noNulls(manager_emplid);
	}
	public void setManager_position(String manager_position) {
		this.manager_position = Common.noNulls(manager_position);
	}
	public void setName(String name) {
		this.name = Common.noNulls(name);
	}
	public void setDescription(String description) {
		this.description = Common.noNulls(description);
	}
	public void setSubtype(String subtype) {
		this.subtype = Common.noNulls(subtype);
	}
	public void setState(String state) {
		this.state = Common.noNulls(state);
	}
	public void setUnit_code(String unit_code) {
		this.unit_code = Common.noNulls(unit_code);
	}
	/**
	 * Stored as given; nothing here relates this number to the actual length of the superior_refid
	 * chain.
	 */
	public void setLevel_from_top(int level_from_top) {
		this.level_from_top = level_from_top;
	}
	public void setSuperior_refid(String superior_refid) {
		this.superior_refid = Common.noNulls(superior_refid);
	}
	public void setRefgroup_id(String refgroup_id) {
		this.refgroup_id = Common.noNulls(refgroup_id);
	}
	public void setOrganization_code(String organization_code) {
		this.organization_code = Common.noNulls(organization_code);
	}
	public void setInit_org_code(String init_org_code) {
		this.init_org_code = Common.noNulls(init_org_code);
	}
	public void setUpdate_app(String update_app) {
		this.update_app = Common.noNulls(update_app);
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	@Override
	public String toString() {
		// Every field is printed, with level_from_top written as a decimal number, and each pair
		// is followed by delim; only update_time is left out when it is null.
		String delim = " | ";
		StringBuffer sb = new StringBuffer();
		sb.append("refid: "		   		+ getRefid());
		sb.append(delim);
		sb.append("manager_emplid: " 	+ getManager_emplid());
		sb.append(delim);
		sb.append("manager_position: " 	+ getManager_position());
		sb.append(delim);
		sb.append("name: "		   		+ getName());
		sb.append(delim);
		sb.append("description: " 		+ getDescription());
		sb.append(delim);
		sb.append("subtype: "	   		+ getSubtype());
		sb.append(delim);
		sb.append("state: " 		   	+ getState());
		sb.append(delim);
		sb.append("unit_code: " 		+ getUnit_code());
		sb.append(delim);
		sb.append("level_from_top: "  	+ getLevel_from_top());
		sb.append(delim);
		sb.append("superior_refid: " 	+ getSuperior_refid());
		sb.append(delim);
		sb.append("refgroup_id: " 		+ getRefgroup_id());
		sb.append(delim);
		sb.append("organization_code: " 	+ getOrganization_code());
		sb.append(delim);
		sb.append("init_org_code: " 	+ getInit_org_code());
		sb.append(delim);
		sb.append("update_app: " 		+ getUpdate_app());
		sb.append(delim);
		if (getUpdate_time() != null) {
			sb.append("Update_time: " 	+ getUpdate_time());
			sb.append(delim);
		}
		return sb.toString();
	}
}
