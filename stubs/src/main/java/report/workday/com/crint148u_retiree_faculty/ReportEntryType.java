// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148U_Retiree_Faculty report WSDL.
package report.workday.com.crint148u_retiree_faculty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"employeeID", "emeritus"})
public class ReportEntryType {

    @XmlElement(name = "Employee_ID")
    protected String employeeID;
    @XmlElement(name = "Emeritus")
    protected Boolean emeritus;

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String value) {
        this.employeeID = value;
    }

    public Boolean isEmeritus() {
        return emeritus;
    }

    public void setEmeritus(Boolean value) {
        this.emeritus = value;
    }
}
