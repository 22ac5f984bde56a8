// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnerType", propOrder = {"ownerEmployeeID", "ownerName"})
public class OwnerType {

    @XmlElement(name = "Owner_Employee_ID")
    protected String ownerEmployeeID;
    @XmlElement(name = "Owner_Name")
    protected String ownerName;

    public String getOwnerEmployeeID() {
        return ownerEmployeeID;
    }

    public void setOwnerEmployeeID(String value) {
        this.ownerEmployeeID = value;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String value) {
        this.ownerName = value;
    }
}
