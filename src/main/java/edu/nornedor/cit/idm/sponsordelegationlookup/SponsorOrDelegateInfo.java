/*
 * Describes one person in a sponsorship result, either the sponsor or a delegate, with the unit
 * and org they were found through. SponsorDelegationLookup fills it; every string field defaults
 * to empty rather than null.
 */
package edu.nornedor.cit.idm.sponsordelegationlookup;

public class SponsorOrDelegateInfo {
	
	private String netid = "";
	private String firstName = "";
	private String lastName = "";
	private boolean isDelegate = false;
	/**
	 * Netid of the sponsor this person serves under; SponsorDelegationLookup sets it to the
	 * sponsor's own netid when isDelegate is false.
	 */
	private String isDelegateOfWhichSponsor = "";
	private String unit = "";
	private String orgRefidOfUnit = "";

	public String getNetid() {
		return netid;
	}
	public void setNetid(String netid) {
		this.netid = netid;
	}
	
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public boolean isDelegate() {
		return isDelegate;
	}
	public void setDelegate(boolean isDelegate) {
		this.isDelegate = isDelegate;
	}

	public String getIsDelegateOfWhichSponsor() {
		return isDelegateOfWhichSponsor;
	}
	public void setIsDelegateOfWhichSponsor(String isDelegateOfWhichSponsor) {
		this.isDelegateOfWhichSponsor = isDelegateOfWhichSponsor;
	}
	
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getOrgRefidOfUnit() {
		return orgRefidOfUnit;
	}
	public void setOrgRefidOfUnit(String orgRefidOfUnit) {
		this.orgRefidOfUnit = orgRefidOfUnit;
	}
	
	@Override
	public String toString() {
		// Delegates print with the sponsor netid in parentheses; sponsors print a fixed
		// "(sponsor)" tag, then the unit.
		return netid 
				+ (isDelegate ? " (delgate of "+isDelegateOfWhichSponsor+")" : "(sponsor)" )
				+ " " + unit;
	}
}
