// Stands in for the facility type that xjc generated for the Boomi facilities web service (used
// by util/CampusBuildingList through FacilityData.getFacility()).
package edu.nornedor.xmlns.facilities.facility;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Facility", propOrder = {"facilityCode", "facilityName"})
public class Facility {
    protected String facilityCode;
    protected String facilityName;

    public String getFacilityName() { return facilityName; }
    public void setFacilityName(String value) { facilityName = value; }
    public void setFacilityCode(String value) { facilityCode = value; }
}
