// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148D-Worker-Data-Changes report WSDL.
package report.workday.com.crint148d_worker_data_changes;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"employeeID", "supervisoryOrganization", "workerevent"})
public class ReportEntryType {

    @XmlElement(name = "Employee_ID")
    protected String employeeID;
    @XmlElement(name = "Supervisory_Organization")
    protected OrganizationObjectType supervisoryOrganization;
    @XmlElement(name = "WORKER_EVENT")
    protected List<WORKEREVENTType> workerevent;

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String value) {
        this.employeeID = value;
    }

    public OrganizationObjectType getSupervisoryOrganization() {
        return supervisoryOrganization;
    }

    public void setSupervisoryOrganization(OrganizationObjectType value) {
        this.supervisoryOrganization = value;
    }

    public List<WORKEREVENTType> getWORKEREVENT() {
        if (workerevent == null) {
            workerevent = new ArrayList<WORKEREVENTType>();
        }
        return this.workerevent;
    }
}
