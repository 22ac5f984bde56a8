package edu.nornedor.cit.idm.data;

import java.util.Date;

/**
 * One recorded authentication of a netid activation through an applicant id, the sibling of
 * ShibNetidAcAuthenticationInfo. Setters store values as given.
 */
public class ApplidNetidAcAuthenticationInfo extends Info {
	private String netid = "";
	private String applid = "";
	private Date created = null;

	public void setNetid(String netid) {
		this.netid = netid;
	}
	public void setApplid(String applid) {
		this.applid = applid;
	}
	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public String toString() {
		return netid + ":" + applid + ":" + created;
	}
}
