/*
 * Holds a retired faculty member's emplid and whether they are emeritus.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

public class WdRetiredFacultyInfo {
	private String emplid = "";
	private boolean emeritus = false;
	
	/**
	 * Goes through the setters, so the emplid is always passed through Common.noNulls.
	 */
	public WdRetiredFacultyInfo(String empl, boolean emer) {
		setEmplid(empl);
		setEmeritus(emer);
	}
	
	public void setEmplid(String empl) {
		emplid = Common.noNulls(empl);
	}
	
	public void setEmeritus(boolean emeritus) {
		this.emeritus = emeritus;
	}
	
	public String getEmplid() {
		return emplid;
	}
	
	public boolean isEmeritus() {
		return emeritus;
	}
	
	/**
	 * E.g. "[RetiredFaculty:123:emeritus]", or the same without ":emeritus" when the flag is
	 * false.
	 */
	public String toString() {
		return "[RetiredFaculty:" + emplid + (emeritus?":emeritus":"") + "]";
	}
}
