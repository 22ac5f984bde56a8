/*
 * Carries one new-hire row between the database layer and its callers. String setters turn null
 * into "" and trim, while the two ints, the effective date and the two timestamps are stored as
 * given, so they stay 0 or null until set. dump() writes every field to the logger inherited from
 * Info, one line each, and is the only way to read the fields that have setters but no getters.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of the HR new_hires table: the hire as the recruiting system (Taleo) sent it, and the
 * netid it got. Every string setter passes through noNullAndTrim from Info.
 */
public class HrNewHireInfo extends Info {

	/**
	 * Primitive, so an unset id reads as 0, and a reader cannot tell an unset id from a real 0;
	 * candidateId below works the same way.
	 */
	private int id;
	private String firstName = "";
	private String lastName = "";
	private String taleoUserName = "";
	private int candidateId;
	private String preferredEmail = "";
	/**
	 * This is java.sql.Date, from the import, not java.util.Date; the setter takes the same type,
	 * so a caller holding a java.util.Date must convert it first.
	 */
	private Date effectiveDate;
	private String netId = "";
	private String status = "";
	private Timestamp netIdUpdatedTs;
	private Timestamp netIdActivatedTs;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = noNullAndTrim(firstName);
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = noNullAndTrim(lastName);
	}
	public String getTaleoUserName() {
		return taleoUserName;
	}
	public void setTaleoUserName(String taleoUserName) {
		this.taleoUserName = noNullAndTrim(taleoUserName);
	}
	public int getCandidateId() {
		return candidateId;
	}
	public void setCandidateId(int candidateId) {
		this.candidateId = candidateId;
	}
	public String getPreferredEmail() {
		return preferredEmail;
	}
	public void setPreferredEmail(String preferredEmail) {
		this.preferredEmail = noNullAndTrim(preferredEmail);
	}
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}
	public void setStatus(String status) {
		this.status = noNullAndTrim(status);
	}
	public void setNetIdUpdatedTs(Timestamp netIdUpdatedTs) {
		this.netIdUpdatedTs = netIdUpdatedTs;
	}
	public void setNetIdActivatedTs(Timestamp netIdActivatedTs) {
		this.netIdActivatedTs = netIdActivatedTs;
	}

	/**
	 * Reaches effectiveDate, netId, status and both timestamps, which have no getters; a null date
	 * or timestamp prints as "null", and a string field never does, because its setter already
	 * replaced null with "".
	 */
	public void dump() {
		l.info("id: " + id);
		l.info("firstName: " + firstName);
		l.info("lastName: " + lastName);
		l.info("taleoUserName: " + taleoUserName);
		l.info("candidateId: " + candidateId);
		l.info("preferredEmail: " + preferredEmail);
		l.info("effectiveDate: " + effectiveDate);
		l.info("netId: " + netId);
		l.info("status: " + status);
		l.info("netIdUpdatedTs: " + netIdUpdatedTs);
		l.info("netIdActivatedTs: " + netIdActivatedTs);
	}
}
