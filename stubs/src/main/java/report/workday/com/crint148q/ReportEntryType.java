// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q report WSDL.
package report.workday.com.crint148q;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report_EntryType", propOrder = {"worker", "businessProcessEvent", "businessProcessType", "statusDateTimeStamp", "status", "staffingBusinessProcess", "correction"})
public class ReportEntryType {

    @XmlElement(name = "Worker")
    protected WorkerType worker;
    @XmlElement(name = "Business_Process_Event")
    protected EventObjectType businessProcessEvent;
    @XmlElement(name = "Business_Process_Type")
    protected BusinessProcessTypeObjectType businessProcessType;
    @XmlElement(name = "Status_Date_Time_Stamp")
    protected XMLGregorianCalendar statusDateTimeStamp;
    @XmlElement(name = "Status")
    protected String status;
    @XmlElement(name = "Staffing_Business_Process")
    protected StaffingBusinessProcessType staffingBusinessProcess;
    @XmlElement(name = "Correction")
    protected List<CorrectionType> correction;

    public WorkerType getWorker() {
        return worker;
    }

    public void setWorker(WorkerType value) {
        this.worker = value;
    }

    public EventObjectType getBusinessProcessEvent() {
        return businessProcessEvent;
    }

    public void setBusinessProcessEvent(EventObjectType value) {
        this.businessProcessEvent = value;
    }

    public BusinessProcessTypeObjectType getBusinessProcessType() {
        return businessProcessType;
    }

    public void setBusinessProcessType(BusinessProcessTypeObjectType value) {
        this.businessProcessType = value;
    }

    public XMLGregorianCalendar getStatusDateTimeStamp() {
        return statusDateTimeStamp;
    }

    public void setStatusDateTimeStamp(XMLGregorianCalendar value) {
        this.statusDateTimeStamp = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public StaffingBusinessProcessType getStaffingBusinessProcess() {
        return staffingBusinessProcess;
    }

    public void setStaffingBusinessProcess(StaffingBusinessProcessType value) {
        this.staffingBusinessProcess = value;
    }

    public List<CorrectionType> getCorrection() {
        if (correction == null) {
            correction = new ArrayList<CorrectionType>();
        }
        return this.correction;
    }
}
