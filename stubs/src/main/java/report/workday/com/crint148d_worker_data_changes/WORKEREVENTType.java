// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148D-Worker-Data-Changes report WSDL.
package report.workday.com.crint148d_worker_data_changes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WORKEREVENTType", propOrder = {"businessProcessType", "dateTimeCompleted", "effectiveDate", "businessProcessReason", "businessProcessReasonCategory", "wid"})
public class WORKEREVENTType {

    @XmlElement(name = "Business_Process_Type")
    protected BusinessProcessTypeObjectType businessProcessType;
    @XmlElement(name = "Date_Time_Completed")
    protected XMLGregorianCalendar dateTimeCompleted;
    @XmlElement(name = "Effective_Date")
    protected XMLGregorianCalendar effectiveDate;
    @XmlElement(name = "Business_Process_Reason")
    protected String businessProcessReason;
    @XmlElement(name = "Business_Process_Reason_Category")
    protected String businessProcessReasonCategory;
    @XmlElement(name = "WID")
    protected String wid;

    public BusinessProcessTypeObjectType getBusinessProcessType() {
        return businessProcessType;
    }

    public void setBusinessProcessType(BusinessProcessTypeObjectType value) {
        this.businessProcessType = value;
    }

    public XMLGregorianCalendar getDateTimeCompleted() {
        return dateTimeCompleted;
    }

    public void setDateTimeCompleted(XMLGregorianCalendar value) {
        this.dateTimeCompleted = value;
    }

    public XMLGregorianCalendar getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(XMLGregorianCalendar value) {
        this.effectiveDate = value;
    }

    public String getBusinessProcessReason() {
        return businessProcessReason;
    }

    public void setBusinessProcessReason(String value) {
        this.businessProcessReason = value;
    }

    public String getBusinessProcessReasonCategory() {
        return businessProcessReasonCategory;
    }

    public void setBusinessProcessReasonCategory(String value) {
        this.businessProcessReasonCategory = value;
    }

    public String getWID() {
        return wid;
    }

    public void setWID(String value) {
        this.wid = value;
    }
}
