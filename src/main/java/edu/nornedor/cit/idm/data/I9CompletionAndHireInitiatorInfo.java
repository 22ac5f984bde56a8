package edu.nornedor.cit.idm.data;

import java.util.Date;

/**
 * What the Workday I-9 report says about an employee: whether the I-9 is completed (and when), and
 * who initiated the most recent hire (and its effective date). The initiator netid may be null.
 */
public class I9CompletionAndHireInitiatorInfo {

	private String emplid = "";
	private boolean completed = false;
	private Date completionDate = null;
	private Date hireEffectiveDate = null;
	private String hireInitiatorNetid = null;

	public void setEmplid(String emplid) {
		this.emplid = emplid;
	}
	public boolean isI9Completed() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}
	public void setHireEffectiveDate(Date hireEffectiveDate) {
		this.hireEffectiveDate = hireEffectiveDate;
	}
	public String getHireInitiatorNetid() {
		return hireInitiatorNetid;
	}
	public void setHireInitiatorNetid(String hireInitiatorNetid) {
		this.hireInitiatorNetid = hireInitiatorNetid;
	}

	public String toString() {
		return "emplid: " + emplid + " i9Completed: " + completed + " completionDate: " + completionDate
				+ " hireEffectiveDate: " + hireEffectiveDate + " hireInitiatorNetid: " + hireInitiatorNetid;
	}
}
