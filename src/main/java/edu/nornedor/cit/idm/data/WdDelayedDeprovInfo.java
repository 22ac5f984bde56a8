/*
 * Holds one employee's org refid with layoff-or-leave and last-termination dates; setters store
 * values unchecked, so null may replace the empty-string defaults.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class WdDelayedDeprovInfo {
	private String emplid =""; 
	private String orgRefid = ""; 
	private Date layoffOrLeaveDate = null; 
	private Date lastTerminationDate = null; 

	public String getEmplid() {
		return emplid;
	}
	public void setEmplid(String emplid) {
		this.emplid = emplid;
	}

	public String getOrgRefid() {
		return orgRefid;
	}
	public void setOrgRefid(String orgRefid) {
		this.orgRefid = orgRefid;
	}

	
	public Date getLayoffOrLeaveDate() {
		return layoffOrLeaveDate;
	}
	public void setLayoffOrLeaveDate(Date layoffDate) {
		this.layoffOrLeaveDate = layoffDate;
	}


	public Date getLastTerminationDate() {
		return lastTerminationDate;
	}
	public void setLastTerminationDate(Date lastTerminationDate) {
		this.lastTerminationDate = lastTerminationDate;
	}


	/**
	 * Prints emplid, org refid and the layoff-or-leave date; the last termination date is not
	 * included.
	 */
	@Override
	public String toString() {
		return emplid + "; " + orgRefid + "; layoffOrLeaveDate:" + layoffOrLeaveDate ;
	}

}
