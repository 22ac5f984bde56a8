package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

/**
 * This is a handle/transfer object for email history information: which notification email
 * (type "TM", "EO", "PO", "EA", "SH", "AP"...) went to which address for a netid, and when.
 * Every string setter passes through noNullAndTrim from Info.
 */
public class EmailHistoryInfo extends Info {

	private String netId = "";
	private Timestamp createTime;
	private String type = "";
	private String term = "";
	private String email = "";
	private String adminNetId = "";

	public String getNetId() {
		return netId;
	}
	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = noNullAndTrim(type);
	}
	public String getTerm() {
		return term;
	}
	public void setTerm(String term) {
		this.term = noNullAndTrim(term);
	}
	public void setEmail(String email) {
		this.email = noNullAndTrim(email);
	}
	public void setAdminNetId(String adminNetId) {
		this.adminNetId = noNullAndTrim(adminNetId);
	}

	public void dump() {
		l.info("NetID: " + netId);
		l.info("Created: " + createTime);
		l.info("Type: " + type);
		l.info("Term: " + term);
		l.info("Email: " + email);
		l.info("NetID making this request: " + adminNetId);
	}
}
