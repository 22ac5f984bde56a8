/*
 * Pairs a department ID with its list of group names; the list is stored and returned by
 * reference, not copied.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;

public class DeptTreeRecord {
	
	private ArrayList<String> groups = new ArrayList<String>();
	private String deptid = "";

	public ArrayList<String> getGroups() {
		return groups;
	}
	public String getDeptid() {
		return deptid;
	}
	public void setDeptid(String deptid) {
		this.deptid = Common.noNulls(deptid);
	}
	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}
	
	/**
	 * Renders the list's text and then the ID, each followed by a pipe, e.g. "[g1, g2]|d1|".
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer(100);
		sb.append(this.getGroups().toString());
		sb.append("|");
		
		sb.append(this.getDeptid());
		sb.append("|");

		
		return sb.toString();
	}

}
