// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148H-Supervisory-Organizations report WSDL.
package report.workday.com.crint148h_supervisory_organizations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagerType", propOrder = {"managerEmployeeID"})
public class ManagerType {

    @XmlElement(name = "Manager_Employee_ID")
    protected String managerEmployeeID;

    public String getManagerEmployeeID() {
        return managerEmployeeID;
    }

    public void setManagerEmployeeID(String value) {
        this.managerEmployeeID = value;
    }
}
