package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

/**
 * One row of the HR new-hire text message table: a new hire reached by email with a link (uuid)
 * for the text message activation, and the netid it got. Every string setter passes through
 * noNullAndTrim from Info.
 */
public class HrNewHireTxtMsgInfo extends Info {

	private int id;
	private String preferredEmail = "";
	private String uuid = "";
	private String netId = "";
	private Timestamp netIdUpdated;
	private String status = "";
	private Timestamp emailSent;
	private String firstName = "";
	private String lastName = "";
	private Timestamp created;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setPreferredEmail(String preferredEmail) {
		this.preferredEmail = noNullAndTrim(preferredEmail);
	}
	public void setUuid(String uuid) {
		this.uuid = noNullAndTrim(uuid);
	}
	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}
	public void setNetIdUpdated(Timestamp netIdUpdated) {
		this.netIdUpdated = netIdUpdated;
	}
	public void setStatus(String status) {
		this.status = noNullAndTrim(status);
	}
	public void setEmailSent(Timestamp emailSent) {
		this.emailSent = emailSent;
	}
	public void setFirstName(String firstName) {
		this.firstName = noNullAndTrim(firstName);
	}
	public void setLastName(String lastName) {
		this.lastName = noNullAndTrim(lastName);
	}
	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public void dump() {
		l.info("id: " + id);
		l.info("preferredEmail: " + preferredEmail);
		l.info("uuid: " + uuid);
		l.info("netId: " + netId);
		l.info("netIdUpdated: " + netIdUpdated);
		l.info("status: " + status);
		l.info("emailSent: " + emailSent);
		l.info("firstName: " + firstName);
		l.info("lastName: " + lastName);
		l.info("created: " + created);
	}
}
