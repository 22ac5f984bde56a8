// Stands in for the facilities-list data type that xjc generated for the Boomi facilities web
// service (used by util/CampusBuildingList).
package edu.nornedor.xmlns.facilities.list;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FacilitiesList", propOrder = {"rc", "rcMessage", "facilCount", "facilityListDataContainer"})
public class FacilitiesList {
    protected String rc;
    protected String rcMessage;
    protected String facilCount;
    @XmlElement(name = "FacilityListData")
    protected List<FacilityListData> facilityListDataContainer;

    public String getRc() { return rc; }
    public void setRc(String value) { rc = value; }
    public String getRcMessage() { return rcMessage; }
    public void setRcMessage(String value) { rcMessage = value; }
    public String getFacilCount() { return facilCount; }
    public void setFacilCount(String value) { facilCount = value; }

    public List<FacilityListData> getFacilityListDataContainer() {
        if (facilityListDataContainer == null) {
            facilityListDataContainer = new ArrayList<FacilityListData>();
        }
        return facilityListDataContainer;
    }
}
