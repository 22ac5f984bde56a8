// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148P report WSDL.
package report.workday.com.crint148p;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"worker", "businessProcessEvent", "businessProcessType", "statusDateTimeStamp", "dateRescinded", "status"})
public class ReportEntryType {

    @XmlElement(name = "Worker")
    protected WorkerType worker;
    @XmlElement(name = "Business_Process_Event")
    protected EventObjectType businessProcessEvent;
    @XmlElement(name = "Business_Process_Type")
    protected BusinessProcessTypeObjectType businessProcessType;
    @XmlElement(name = "Status_Date_Time_Stamp")
    protected XMLGregorianCalendar statusDateTimeStamp;
    @XmlElement(name = "Date_Rescinded")
    protected XMLGregorianCalendar dateRescinded;
    @XmlElement(name = "Status")
    protected String status;

    public WorkerType getWorker() {
        return worker;
    }

    public EventObjectType getBusinessProcessEvent() {
        return businessProcessEvent;
    }

    public BusinessProcessTypeObjectType getBusinessProcessType() {
        return businessProcessType;
    }

    public XMLGregorianCalendar getStatusDateTimeStamp() {
        return statusDateTimeStamp;
    }

    public XMLGregorianCalendar getDateRescinded() {
        return dateRescinded;
    }

    public String getStatus() {
        return status;
    }
}
