// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Managers_Assigned_PositionType", propOrder = {"managerPositionID"})
public class ManagersAssignedPositionType {

    @XmlElement(name = "Manager_Position_ID")
    protected String managerPositionID;

    public String getManagerPositionID() {
        return managerPositionID;
    }

    public void setManagerPositionID(String value) {
        this.managerPositionID = value;
    }
}
