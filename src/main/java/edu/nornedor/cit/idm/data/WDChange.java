/*
 * Extends ProvisioningChange with business-process details: type, reason, reason category,
 * completion date and an event wid. String fields start empty, the date starts null, and every
 * setter stores its argument as given. toString appends these details to the parent's text.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class WDChange extends ProvisioningChange {
	protected String businessProcessType="";
	protected String businessProcessReason="";
	protected String businessProcessReasonCategory="";
	protected Date dateCompleted;
	protected String workdayEventWid="";
	
	public WDChange() {
	}
	
	public String getBusinessProcessType() {
		return businessProcessType;
	}
	public String getBusinessProcessReason() {
		return businessProcessReason;
	}
	public String getBusinessProcessReasonCategory() {
		return businessProcessReasonCategory;
	}
	public void setBusinessProcessType(String businessProcessType) {
		this.businessProcessType = businessProcessType;
	}
	public void setBusinessProcessReason(String businessProcessReason) {
		this.businessProcessReason = businessProcessReason;
	}
	public void setBusinessProcessReasonCategory(String businessProcessReasonCategory) {
		this.businessProcessReasonCategory = businessProcessReasonCategory;
	}
    public void setDateCompleted(Date dateCompleted) { this.dateCompleted = dateCompleted; }
    public Date getDateCompleted() { return dateCompleted; }
	public void setWorkdayEventWid(String wid) { this.workdayEventWid = wid; }
	public String getWorkdayEventWid() { return this.workdayEventWid; }
	/**
	 * Fields follow super.toString(), separated by "|", in the order type, wid, reason, category,
	 * then "Date completed:" and the date, which prints null when unset; the wid comes second
	 * rather than in declaration order, so parsers must follow this sequence.
	 */
	public String toString() 
	{
		String delim = "|";
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(delim).append(getBusinessProcessType());
		sb.append(delim).append(getWorkdayEventWid());
		sb.append(delim).append(getBusinessProcessReason());
		sb.append(delim).append(getBusinessProcessReasonCategory());
		sb.append(delim).append("Date completed:").append(getDateCompleted());
		return(sb.toString());
	}
}
