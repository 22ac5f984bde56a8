// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148W_Final report WSDL.
package report.workday.com.crint148w_final;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerType", propOrder = {"i9IsBlank", "electronicI9EmployeeSignatureDate"})
public class WorkerType {

    @XmlElement(name = "I9_Is_Blank")
    protected Boolean i9IsBlank;
    @XmlElement(name = "Electronic_I9_Employee_Signature_Date")
    protected XMLGregorianCalendar electronicI9EmployeeSignatureDate;

    public Boolean isI9IsBlank() {
        return i9IsBlank;
    }

    public void setI9IsBlank(Boolean value) {
        this.i9IsBlank = value;
    }

    public XMLGregorianCalendar getElectronicI9EmployeeSignatureDate() {
        return electronicI9EmployeeSignatureDate;
    }

    public void setElectronicI9EmployeeSignatureDate(XMLGregorianCalendar value) {
        this.electronicI9EmployeeSignatureDate = value;
    }
}
