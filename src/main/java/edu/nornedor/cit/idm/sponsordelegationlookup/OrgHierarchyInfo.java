/*
 * Holds one row of an org's ancestry as read by SponsorDelegationLookup: the org, its unit code,
 * subtype, depth and manager's netid. isUnitHeadLevel classifies the row by subtype, and
 * SponsorshipInfo combines that with levelFromTop to pick the sponsoring org.
 */
package edu.nornedor.cit.idm.sponsordelegationlookup;

import java.util.Arrays;
import java.util.List;

public class OrgHierarchyInfo {
	
	private String managerNetid = "";
	private String orgRefid = "";
	private String orgName = "";		
	private String orgDescription = "";	
	private String orgSubtype = "";
	private String unit = "";		
	/**
	 * Stays -1 until a query row sets it; SponsorshipInfo's search starts from -1 with a strict
	 * greater-than, so a row left at -1 is never chosen.
	 */
	private int levelFromTop = -1;
	
	public boolean isUnitHeadLevel() {
		// Exact, case-sensitive match against five subtype codes; a null or unlisted subtype gives
		// false.
		List<String> subtypesThatCountAsCollegeUnit = Arrays.asList("SUBU", "VP", "UNIV", "COLL", "PROV");
		return subtypesThatCountAsCollegeUnit.contains(orgSubtype);
	}

	public String getManagerNetid() {
		return managerNetid;
	}

	public void setManagerNetid(String managerNetid) {
		this.managerNetid = managerNetid;
	}

	public String getOrgRefid() {
		return orgRefid;
	}

	public void setOrgRefid(String orgRefid) {
		this.orgRefid = orgRefid;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgDescription() {
		return orgDescription;
	}

	public void setOrgDescription(String orgDescription) {
		this.orgDescription = orgDescription;
	}

	public String getOrgSubtype() {
		return orgSubtype;
	}

	public void setOrgSubtype(String orgSubtype) {
		this.orgSubtype = orgSubtype;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getLevelFromTop() {
		return levelFromTop;
	}

	public void setLevelFromTop(int levelFromTop) {
		this.levelFromTop = levelFromTop;
	}
	
	@Override
	public String toString() {
		return orgRefid + " " + unit + " " + orgName + " isUnitHeadLevel?" + isUnitHeadLevel() + " (" + levelFromTop + " from top) " + orgDescription + "(" + managerNetid + ")";
	}

}
