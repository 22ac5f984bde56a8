/*
 * Plain holder pairing a facility code with a building name; both stay null until set, and
 * CampusBuildingList fills one per fetched facility.
 */
package edu.nornedor.cit.idm.util;

public class CampusBuilding {
	
	private String facilityCode;
	private String buildingName;
	
	public String getFacilityCode() {
		return facilityCode;
	}
	public void setFacilityCode(String facilityCode) {
		this.facilityCode = facilityCode;
	}
	public String getBuildingName() {
		return buildingName;
	}
	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}
	
	
}
