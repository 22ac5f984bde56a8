// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {"employeeID", "effectiveDate"})
public class ReportParametersType {

    @XmlElement(name = "Employee_ID")
    protected String employeeID;
    @XmlElement(name = "Effective_Date")
    protected XMLGregorianCalendar effectiveDate;

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String value) {
        this.employeeID = value;
    }

    public XMLGregorianCalendar getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(XMLGregorianCalendar value) {
        this.effectiveDate = value;
    }
}
