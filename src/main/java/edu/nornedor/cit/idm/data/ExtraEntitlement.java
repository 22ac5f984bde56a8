package edu.nornedor.cit.idm.data;

import java.util.Date;

/**
 * An extra entitlement granted to a netid by request: who asked and why, when it takes effect and
 * when it expires (null dates mean no limit), and who created the row when.
 */
public class ExtraEntitlement extends Entitlement {

	private String requester = "";
	private String reason = "";
	private Date effectiveDate = null;
	private Date expirationDate = null;
	private String createdBy = "";
	private Date createdDate = null;

	public void setNetid(String netid) {
		setNetID(netid);
	}
	public String getRequester() {
		return requester;
	}
	public void setRequester(String requester) {
		this.requester = requester;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public Date getEffectiveDate() {
		return effectiveDate;
	}
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String toString() {
		return super.toString() + " Requester: " + requester + " Reason: " + reason + " Effective: " + effectiveDate
				+ " Expires: " + expirationDate + " Created by: " + createdBy + " on " + createdDate;
	}
}
