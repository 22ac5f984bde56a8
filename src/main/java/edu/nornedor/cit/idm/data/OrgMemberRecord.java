/*
 * Holds one member of an organization: the reference id, employee id, name, type and position,
 * plus the application and time of the last update. Callers fill it through the setters and read
 * it back through the getters, and toString gives a one-line form for logging.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class OrgMemberRecord {
	/**
	 * String fields start as "" and their setters pass values through Common.noNulls; update_time
	 * has no initializer and its setter stores the argument as given, so it may be null.
	 */
	private String	refid = "";
	private String	emplid = "";
	private String	name = "";
	private String	type = "";
	private String	position = "";
	private String	update_app = "";
	private Date	update_time;
	
	public String getRefid() {
		return refid;
	}
	public String getEmplid() {
		return emplid;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getPosition() {
		return position;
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
	public void setEmplid(String emplid) {
		this.emplid = Common.noNulls(emplid);
	}
	public void setName(String name) {
		this.name = Common.noNulls(name);
	}
	public void setType(String type) {
		this.type = Common.noNulls(type);
	}
	public void setPosition(String position) {
		this.position = Common.noNulls(position);
	}
	public void setUpdate_app(String update_app) {
		this.update_app = Common.noNulls(update_app);
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	@Override
	public String toString() {
		// 100 is only the initial capacity and the buffer grows as needed; the result ends with "
		// | ".
		StringBuffer sb = new StringBuffer(100);
		sb.append("refid: "			+ getRefid());
		sb.append(" | ");
		sb.append("emplid: " 		+ getEmplid());
		sb.append(" | ");
		sb.append("name: " 			+ getName());
		sb.append(" | ");
		sb.append("type: " 			+ getType());
		sb.append(" | ");
		sb.append("position: " 			+ getPosition());
		sb.append(" | ");
		sb.append("update_app: " 	+ getUpdate_app());
		sb.append(" | ");
		// When update_time is null, both its label and its separator are left out.
		if (getUpdate_time() != null) {
			sb.append("update_time: "	+ getUpdate_time());
			sb.append(" | ");
		}
		return sb.toString();
	}

}
