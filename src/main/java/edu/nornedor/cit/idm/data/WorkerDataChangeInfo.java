/*
 * Records one worker data change event, keyed by emplid: process type, reason and reason category,
 * completion and effective dates, org refid and event WID. Every string setter except setEventWid
 * passes its value through the inherited noNullAndTrim, and the dates are stored as given.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class WorkerDataChangeInfo extends Info {
	/**
	 * Every field starts null, including those with no initializer, so a field never set prints as
	 * "null" in toString.
	 */
	private String emplid;
	private String businessProcessType = null;
	private String businessProcessReason = null;
	private String businessProcessReasonCategory = null;
	private Date dateTimeCompleted;
	private Date effdt;
	private String orgRefid;
	private String eventWid = null;

	public String getEmplid() {
		return emplid;
	}
	public String getBusinessProcessType() {
		return businessProcessType;
	}
	public Date getDateTimeCompleted() {
		return dateTimeCompleted;
	}
	public Date getEffdt() {
		return effdt;
	}
	public String getOrgRefid() {
		return orgRefid;
	}


	public void setEmplid(String emplid) {
		this.emplid = noNullAndTrim(emplid);
	}
	public void setBusinessProcessType(String businessProcessType) {
		this.businessProcessType = noNullAndTrim(businessProcessType);
	}
	public void setDateTimeCompleted(Date dateTimeCompleted) {
		this.dateTimeCompleted = dateTimeCompleted;
	}
	public void setEffdt(Date effdt) {
		this.effdt = effdt;
	}
	public void setOrgRefid(String orgRefid) {
		this.orgRefid = noNullAndTrim(orgRefid);
	}


	public String getBusinessProcessReason() {
		return businessProcessReason;
	}
	public void setBusinessProcessReason(String businessProcessReason) {
		this.businessProcessReason = noNullAndTrim(businessProcessReason);
	}
	
	public String getBusinessProcessReasonCategory() {
		return businessProcessReasonCategory;
	}
	public void setBusinessProcessReasonCategory(
			String businessProcessReasonCategory) {
		this.businessProcessReasonCategory = noNullAndTrim(businessProcessReasonCategory);
	}
	
	public String getEventWid() {
		return eventWid;
	}
	public void setEventWid(String wid) {
		this.eventWid = wid;
	}

	
	/**
	 * Type, reason and category are joined by slashes, e.g. "E1 - Hire/New/Cat - [completed:...]
	 * [effective:...] [orgRefid:R1] [eventWID:W1]".
	 */
	public String toString() {
		String s = emplid  + " - " + businessProcessType + "/" + businessProcessReason + "/" + businessProcessReasonCategory 
				+ " - [completed:" + dateTimeCompleted + "] [effective:" + effdt + 
				"] [orgRefid:" + orgRefid + "] [eventWID:" + eventWid + "]";
		return s;
	}
}
