// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148P report WSDL.
package report.workday.com.crint148p;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {"dateRescinded"})
public class ReportParametersType {

    @XmlElement(name = "Date_Rescinded")
    protected XMLGregorianCalendar dateRescinded;

    public XMLGregorianCalendar getDateRescinded() {
        return dateRescinded;
    }

    public void setDateRescinded(XMLGregorianCalendar value) {
        this.dateRescinded = value;
    }
}
