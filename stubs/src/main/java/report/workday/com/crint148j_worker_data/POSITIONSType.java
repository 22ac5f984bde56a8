// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POSITIONSType", propOrder = {"positionEffectiveDate", "positionStartDate", "positionAssignmentEndDate", "jobCode", "jobFamily", "positionID", "positionTitle", "businessTitle", "jobFamilyGroup", "jobClassificationJobFunction", "jobProfile", "isCornellPrimaryJob", "employeeType", "workerType", "supervisoryOrgRefID", "supervisoryOrgName", "payRateType"})
public class POSITIONSType {

    @XmlElement(name = "Position_Effective_Date")
    protected XMLGregorianCalendar positionEffectiveDate;
    @XmlElement(name = "Position_Start_Date")
    protected XMLGregorianCalendar positionStartDate;
    @XmlElement(name = "Position_Assignment_End_Date")
    protected XMLGregorianCalendar positionAssignmentEndDate;
    @XmlElement(name = "Job_Code")
    protected String jobCode;
    @XmlElement(name = "Job_Family")
    protected JobFamilyObjectType jobFamily;
    @XmlElement(name = "Position_ID")
    protected String positionID;
    @XmlElement(name = "Position_Title")
    protected String positionTitle;
    @XmlElement(name = "Business_Title")
    protected String businessTitle;
    @XmlElement(name = "Job_Family_Group")
    protected List<JobFamilyObjectType> jobFamilyGroup;
    @XmlElement(name = "Job_Classification_Job_Function")
    protected JobClassificationObjectType jobClassificationJobFunction;
    @XmlElement(name = "Job_Profile")
    protected JobProfileObjectType jobProfile;
    @XmlElement(name = "Is_Cornell_Primary_Job")
    protected Boolean isCornellPrimaryJob;
    @XmlElement(name = "Employee_Type")
    protected List<EmployeeTypeObjectType> employeeType;
    @XmlElement(name = "Worker_Type")
    protected List<WorkerTypeObjectType> workerType;
    @XmlElement(name = "Supervisory_Org_Ref_ID")
    protected String supervisoryOrgRefID;
    @XmlElement(name = "Supervisory_Org_Name")
    protected String supervisoryOrgName;
    @XmlElement(name = "Pay_Rate_Type")
    protected PayRateTypeObjectType payRateType;

    public XMLGregorianCalendar getPositionEffectiveDate() {
        return positionEffectiveDate;
    }

    public void setPositionEffectiveDate(XMLGregorianCalendar value) {
        this.positionEffectiveDate = value;
    }

    public XMLGregorianCalendar getPositionStartDate() {
        return positionStartDate;
    }

    public void setPositionStartDate(XMLGregorianCalendar value) {
        this.positionStartDate = value;
    }

    public XMLGregorianCalendar getPositionAssignmentEndDate() {
        return positionAssignmentEndDate;
    }

    public void setPositionAssignmentEndDate(XMLGregorianCalendar value) {
        this.positionAssignmentEndDate = value;
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String value) {
        this.jobCode = value;
    }

    public JobFamilyObjectType getJobFamily() {
        return jobFamily;
    }

    public void setJobFamily(JobFamilyObjectType value) {
        this.jobFamily = value;
    }

    public String getPositionID() {
        return positionID;
    }

    public void setPositionID(String value) {
        this.positionID = value;
    }

    public String getPositionTitle() {
        return positionTitle;
    }

    public void setPositionTitle(String value) {
        this.positionTitle = value;
    }

    public String getBusinessTitle() {
        return businessTitle;
    }

    public void setBusinessTitle(String value) {
        this.businessTitle = value;
    }

    public List<JobFamilyObjectType> getJobFamilyGroup() {
        if (jobFamilyGroup == null) {
            jobFamilyGroup = new ArrayList<JobFamilyObjectType>();
        }
        return this.jobFamilyGroup;
    }

    public JobClassificationObjectType getJobClassificationJobFunction() {
        return jobClassificationJobFunction;
    }

    public void setJobClassificationJobFunction(JobClassificationObjectType value) {
        this.jobClassificationJobFunction = value;
    }

    public JobProfileObjectType getJobProfile() {
        return jobProfile;
    }

    public void setJobProfile(JobProfileObjectType value) {
        this.jobProfile = value;
    }

    public Boolean isIsCornellPrimaryJob() {
        return isCornellPrimaryJob;
    }

    public void setIsCornellPrimaryJob(Boolean value) {
        this.isCornellPrimaryJob = value;
    }

    public List<EmployeeTypeObjectType> getEmployeeType() {
        if (employeeType == null) {
            employeeType = new ArrayList<EmployeeTypeObjectType>();
        }
        return this.employeeType;
    }

    public List<WorkerTypeObjectType> getWorkerType() {
        if (workerType == null) {
            workerType = new ArrayList<WorkerTypeObjectType>();
        }
        return this.workerType;
    }

    public String getSupervisoryOrgRefID() {
        return supervisoryOrgRefID;
    }

    public void setSupervisoryOrgRefID(String value) {
        this.supervisoryOrgRefID = value;
    }

    public String getSupervisoryOrgName() {
        return supervisoryOrgName;
    }

    public void setSupervisoryOrgName(String value) {
        this.supervisoryOrgName = value;
    }

    public PayRateTypeObjectType getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(PayRateTypeObjectType value) {
        this.payRateType = value;
    }
}
