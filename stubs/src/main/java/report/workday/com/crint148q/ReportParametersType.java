// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q report WSDL.
package report.workday.com.crint148q;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_ParametersType", propOrder = {"fromDateTime", "throughDateTime"})
public class ReportParametersType {

    @XmlElement(name = "From_DateTime")
    protected XMLGregorianCalendar fromDateTime;
    @XmlElement(name = "Through_DateTime")
    protected XMLGregorianCalendar throughDateTime;

    public XMLGregorianCalendar getFromDateTime() {
        return fromDateTime;
    }

    public void setFromDateTime(XMLGregorianCalendar value) {
        this.fromDateTime = value;
    }

    public XMLGregorianCalendar getThroughDateTime() {
        return throughDateTime;
    }

    public void setThroughDateTime(XMLGregorianCalendar value) {
        this.throughDateTime = value;
    }
}
