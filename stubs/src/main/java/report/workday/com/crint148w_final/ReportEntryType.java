// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148W_Final report WSDL.
package report.workday.com.crint148w_final;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"worker", "initiatorNetID", "effectiveDate"})
public class ReportEntryType {

    @XmlElement(name = "Worker")
    protected WorkerType worker;
    @XmlElement(name = "Initiator_NetID")
    protected String initiatorNetID;
    @XmlElement(name = "Effective_Date")
    protected XMLGregorianCalendar effectiveDate;

    public WorkerType getWorker() {
        return worker;
    }

    public void setWorker(WorkerType value) {
        this.worker = value;
    }

    public String getInitiatorNetID() {
        return initiatorNetID;
    }

    public void setInitiatorNetID(String value) {
        this.initiatorNetID = value;
    }

    public XMLGregorianCalendar getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(XMLGregorianCalendar value) {
        this.effectiveDate = value;
    }
}
