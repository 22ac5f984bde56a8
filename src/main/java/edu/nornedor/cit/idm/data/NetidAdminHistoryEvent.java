package edu.nornedor.cit.idm.data;

import java.util.Date;

/**
 * One event of the netid admin history: the netid, the action code ("C" created, "AC"...) and its
 * effective date.
 */
public class NetidAdminHistoryEvent {

	private String netid = "";
	private String actionCode = "";
	private Date effdt = null;

	public void setNetid(String netid) {
		this.netid = netid;
	}
	public String getActionCode() {
		return actionCode;
	}
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	public Date getEffdt() {
		return effdt;
	}
	public void setEffdt(Date effdt) {
		this.effdt = effdt;
	}

	public String toString() {
		return netid + ":" + actionCode + ":" + effdt;
	}
}
