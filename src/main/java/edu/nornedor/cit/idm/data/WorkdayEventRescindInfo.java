/*
 * Records a rescinded business process event for one employee: process type, completion time and
 * event WID. emplid and process type go through the inherited noNullAndTrim, while the completion
 * date and WID are stored as given.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class WorkdayEventRescindInfo extends Info {
	private String emplid = null;
	private String businessProcessType = null;
	private Date dateTimeCompleted = null;
	private String eventWid = null;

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

	public String getEventWid() {
		return eventWid;
	}
	public void setEventWid(String wid) {
		this.eventWid = wid;
	}


	/**
	 * Unlike the correction record, this has no effective date; fields never set print as "null".
	 */
	public String toString() {
		return "[Rescind: " + emplid + " | " + businessProcessType + " | completed:" + dateTimeCompleted 
				 + " | eventWID:" + eventWid + "]";
	}

}
