// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
package report.workday.com.crint148s_university_leave_status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"employeeID", "supervisoryOrganization", "layoffDate", "lastTerminationDate"})
public class ReportEntryType {

    @XmlElement(name = "Employee_ID")
    protected String employeeID;
    @XmlElement(name = "Supervisory_Organization")
    protected OrganizationObjectType supervisoryOrganization;
    @XmlElement(name = "Layoff_Date")
    protected XMLGregorianCalendar layoffDate;
    @XmlElement(name = "Last_Termination_Date")
    protected XMLGregorianCalendar lastTerminationDate;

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

    public XMLGregorianCalendar getLayoffDate() {
        return layoffDate;
    }

    public void setLayoffDate(XMLGregorianCalendar value) {
        this.layoffDate = value;
    }

    public XMLGregorianCalendar getLastTerminationDate() {
        return lastTerminationDate;
    }

    public void setLastTerminationDate(XMLGregorianCalendar value) {
        this.lastTerminationDate = value;
    }
}
