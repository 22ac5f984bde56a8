/*
 * Holds one membership change for an employee: a change key, the employee id, effective and
 * completion dates, a business process type with its reason and reason category, and the creating
 * application and time. Callers fill it through the setters and read it back through the getters.
 * toString renders it as one line for logging.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class OrgMemberChangeRecord { 
	/**
	 * String fields start as empty strings, so reading an unset one gives "" and not null; the
	 * Date fields have no initializer and stay null until set.
	 */
	private String	change_key = "";
	private String	emplid = "";
	private Date	effdt;
	private String	business_process_type = "";
	private String	bp_reason = "";
	private String	bp_reason_category = "";
	private Date	date_completed;
	private String	create_app = "";
	private Date	create_dt;

	public String getChange_key() {
		return change_key;
	}
	public String getEmplid() {
		return emplid;
	}
	public Date getEffdt() {
		return effdt;
	}
	public String getBusiness_process_type() {
		return business_process_type;
	}
	public String getBp_reason() {
		return bp_reason;
	}
	public String getBp_reason_category() {
		return bp_reason_category;
	}
	public Date getDate_completed() {
		return date_completed;
	}
	public String getCreate_app() {
		return create_app;
	}
	public Date getCreate_dt() {
		return create_dt;
	}
	public void setChange_key(String change_key) {
		// String setters route their argument through Common.noNulls, while the Date setters below
		// store their argument exactly as given, so effdt, date_completed and create_dt can hold
		// null.
		this.change_key = Common.noNulls(change_key);
	}
	public void setEmplid(String emplid) {
		this.emplid = Common.noNulls(emplid);
	}
	public void setEffdt(Date effdt) {
		this.effdt = effdt;
	}
	public void setBusiness_process_type(String business_process_type) {
		this.business_process_type = Common.noNulls(business_process_type);
	}
	public void setBp_reason(String bp_reason) {
		this.bp_reason = Common.noNulls(bp_reason);
	}
	public void setBp_reason_category(String bp_reason_category) {
		this.bp_reason_category = Common.noNulls(bp_reason_category);
	}
	public void setDate_completed(Date date_completed) {
		this.date_completed = date_completed;
	}
	public void setCreate_app(String create_app) {
		this.create_app = Common.noNulls(create_app);
	}
	public void setCreate_dt(Date create_dt) {
		this.create_dt = create_dt;
	}

	@Override
	public String toString() {
		// Emits "label: value" pairs in field order, each followed by " | ", so the text ends with
		// a trailing separator; with no dates set it reads "change_key: K | emplid: E |
		// business_process_type: T | bp_reason: R | bp_reason_category: C | create_app: A | ".
		StringBuffer sb = new StringBuffer();
		sb.append("change_key: " 			+ getChange_key());
		sb.append(" | ");
		sb.append("emplid: " 				+ getEmplid());
		sb.append(" | ");
		// A null date drops its label and separator together instead of printing "null"; the same
		// test guards date_completed and create_dt.
		if (getEffdt() != null) {
			sb.append("effdt: " 			+ getEffdt());
			sb.append(" | ");
		}
		sb.append("business_process_type: " + getBusiness_process_type());
		sb.append(" | ");
		sb.append("bp_reason: " 			+ getBp_reason());
		sb.append(" | ");
		sb.append("bp_reason_category: " 	+ getBp_reason_category());
		sb.append(" | ");
		if (getDate_completed() != null) {
			sb.append("date_completed: " 	+ getDate_completed());
			sb.append(" | ");
		}
		sb.append("create_app: " 			+ getCreate_app());
		sb.append(" | ");
		if (getCreate_dt() != null) {
			sb.append("create_dt: " 		+ getCreate_dt());
			sb.append(" | ");
		}
		return sb.toString();
	}
}
