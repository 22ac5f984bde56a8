// Stands in for the facilities-list entry type that xjc generated for the Boomi facilities web
// service (used by util/CampusBuildingList).
package edu.nornedor.xmlns.facilities.list;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FacilityListData", propOrder = {"facilityCode", "facilityName"})
public class FacilityListData {
    protected String facilityCode;
    protected String facilityName;

    public String getFacilityCode() { return facilityCode; }
    public void setFacilityCode(String value) { facilityCode = value; }
    public String getFacilityName() { return facilityName; }
    public void setFacilityName(String value) { facilityName = value; }
}
