// Stands in for the single-facility reply type that xjc generated for the Boomi facilities web
// service (used by util/CampusBuildingList).
package edu.nornedor.xmlns.facilities.facility;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FacilityData", propOrder = {"rc", "rcMessage", "facility"})
public class FacilityData {
    protected String rc;
    protected String rcMessage;
    protected Facility facility;

    public String getRc() { return rc; }
    public void setRc(String value) { rc = value; }
    public String getRcMessage() { return rcMessage; }
    public void setRcMessage(String value) { rcMessage = value; }
    public Facility getFacility() { return facility; }
    public void setFacility(Facility value) { facility = value; }
}
