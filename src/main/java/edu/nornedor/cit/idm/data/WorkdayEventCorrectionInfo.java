/*
 * Records a corrected business process event for one employee: process type, completion and
 * effective dates, event WID and corrector comments. emplid and process type pass through the
 * inherited noNullAndTrim, and the other setters store values as given.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class WorkdayEventCorrectionInfo extends Info {
	/**
	 * Every field starts null except correctorComments, so an unset value prints as "null" in
	 * toString.
	 */
	private String emplid = null;
	private String businessProcessType = null;
	private Date dateTimeCompleted = null;
	private Date effdt = null;
	private String eventWid = null;
	private String correctorComments = "";


	public String getEmplid() {
		return emplid;
	}
	public void setEmplid(String emplid) {
		this.emplid = noNullAndTrim(emplid);
	}

	public String getBusinessProcessType() {
		return businessProcessType;
	}
	public void setBusinessProcessType(String businessProcessType) {
		this.businessProcessType = noNullAndTrim(businessProcessType);
	}

	public Date getDateTimeCompleted() {
		return dateTimeCompleted;
	}
	public void setDateTimeCompleted(Date dateTimeCompleted) {
		this.dateTimeCompleted = dateTimeCompleted;
	}

	public Date getEffdt() {
		return effdt;
	}
	public void setEffdt(Date effdt) {
		this.effdt = effdt;
	}

	public String getEventWid() {
		return eventWid;
	}
	public void setEventWid(String wid) {
		this.eventWid = wid;
	}


	public String getCorrectorComments() {
		return correctorComments;
	}
	public void setCorrectorComments(String comments) {
		this.correctorComments = comments;
	}
	/**
	 * Bracketed, pipe-separated summary of every field, e.g. "[Correction: E1 | Hire |
	 * completed:... | effective:... | eventWID:W1 | CorrectorComments:  ]" when the comments are
	 * empty.
	 */
	public String toString() {
		return "[Correction: " + emplid + " | " + businessProcessType + " | completed:" + dateTimeCompleted 
				+ " | effective:" + effdt + " | eventWID:" + eventWid 
				+ " | CorrectorComments: " +  correctorComments + " ]";
	}

}
