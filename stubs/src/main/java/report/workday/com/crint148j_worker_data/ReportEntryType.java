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
@XmlType(name = "Report_EntryType", propOrder = {"employeeID", "netID", "gender", "birthDate", "legalNamePrefix", "legalFirstName", "legalMiddleName", "legalLastName", "legalNameSuffix", "preferredFirstName", "preferredMiddleName", "preferredLastName", "preferredNameSuffix", "homeaddresses", "workaddresses", "emails", "phonenumbers", "positions", "isActive", "isTerminated", "isRetired", "onLeave", "hasEmeritus", "terminationCategory", "terminationReason", "terminationDate", "hireDate", "originalHireDate", "benefitServiceDate", "dateOfDeath"})
public class ReportEntryType {

    @XmlElement(name = "Employee_ID")
    protected String employeeID;
    @XmlElement(name = "NetID")
    protected String netID;
    @XmlElement(name = "Gender")
    protected GenderObjectType gender;
    @XmlElement(name = "Birth_Date")
    protected XMLGregorianCalendar birthDate;
    @XmlElement(name = "Legal_Name_Prefix")
    protected String legalNamePrefix;
    @XmlElement(name = "Legal_First_Name")
    protected String legalFirstName;
    @XmlElement(name = "Legal_Middle_Name")
    protected String legalMiddleName;
    @XmlElement(name = "Legal_Last_Name")
    protected String legalLastName;
    @XmlElement(name = "Legal_Name_Suffix")
    protected String legalNameSuffix;
    @XmlElement(name = "Preferred_First_Name")
    protected String preferredFirstName;
    @XmlElement(name = "Preferred_Middle_Name")
    protected String preferredMiddleName;
    @XmlElement(name = "Preferred_Last_Name")
    protected String preferredLastName;
    @XmlElement(name = "Preferred_Name_Suffix")
    protected String preferredNameSuffix;
    @XmlElement(name = "HOME_ADDRESSES")
    protected List<HOMEADDRESSESType> homeaddresses;
    @XmlElement(name = "WORK_ADDRESSES")
    protected List<WORKADDRESSESType> workaddresses;
    @XmlElement(name = "EMAILS")
    protected List<EMAILSType> emails;
    @XmlElement(name = "PHONE_NUMBERS")
    protected List<PHONENUMBERSType> phonenumbers;
    @XmlElement(name = "POSITIONS")
    protected List<POSITIONSType> positions;
    @XmlElement(name = "Is_Active")
    protected Boolean isActive;
    @XmlElement(name = "Is_Terminated")
    protected Boolean isTerminated;
    @XmlElement(name = "Is_Retired")
    protected Boolean isRetired;
    @XmlElement(name = "On_Leave")
    protected Boolean onLeave;
    @XmlElement(name = "Has_Emeritus")
    protected Boolean hasEmeritus;
    @XmlElement(name = "Termination_Category")
    protected EventClassificationCategoryObjectType terminationCategory;
    @XmlElement(name = "Termination_Reason")
    protected String terminationReason;
    @XmlElement(name = "Termination_Date")
    protected XMLGregorianCalendar terminationDate;
    @XmlElement(name = "Hire_Date")
    protected XMLGregorianCalendar hireDate;
    @XmlElement(name = "Original_Hire_Date")
    protected XMLGregorianCalendar originalHireDate;
    @XmlElement(name = "Benefit_Service_Date")
    protected XMLGregorianCalendar benefitServiceDate;
    @XmlElement(name = "Date_Of_Death")
    protected XMLGregorianCalendar dateOfDeath;

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String value) {
        this.employeeID = value;
    }

    public String getNetID() {
        return netID;
    }

    public void setNetID(String value) {
        this.netID = value;
    }

    public GenderObjectType getGender() {
        return gender;
    }

    public void setGender(GenderObjectType value) {
        this.gender = value;
    }

    public XMLGregorianCalendar getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(XMLGregorianCalendar value) {
        this.birthDate = value;
    }

    public String getLegalNamePrefix() {
        return legalNamePrefix;
    }

    public void setLegalNamePrefix(String value) {
        this.legalNamePrefix = value;
    }

    public String getLegalFirstName() {
        return legalFirstName;
    }

    public void setLegalFirstName(String value) {
        this.legalFirstName = value;
    }

    public String getLegalMiddleName() {
        return legalMiddleName;
    }

    public void setLegalMiddleName(String value) {
        this.legalMiddleName = value;
    }

    public String getLegalLastName() {
        return legalLastName;
    }

    public void setLegalLastName(String value) {
        this.legalLastName = value;
    }

    public String getLegalNameSuffix() {
        return legalNameSuffix;
    }

    public void setLegalNameSuffix(String value) {
        this.legalNameSuffix = value;
    }

    public String getPreferredFirstName() {
        return preferredFirstName;
    }

    public void setPreferredFirstName(String value) {
        this.preferredFirstName = value;
    }

    public String getPreferredMiddleName() {
        return preferredMiddleName;
    }

    public void setPreferredMiddleName(String value) {
        this.preferredMiddleName = value;
    }

    public String getPreferredLastName() {
        return preferredLastName;
    }

    public void setPreferredLastName(String value) {
        this.preferredLastName = value;
    }

    public String getPreferredNameSuffix() {
        return preferredNameSuffix;
    }

    public void setPreferredNameSuffix(String value) {
        this.preferredNameSuffix = value;
    }

    public List<HOMEADDRESSESType> getHOMEADDRESSES() {
        if (homeaddresses == null) {
            homeaddresses = new ArrayList<HOMEADDRESSESType>();
        }
        return this.homeaddresses;
    }

    public List<WORKADDRESSESType> getWORKADDRESSES() {
        if (workaddresses == null) {
            workaddresses = new ArrayList<WORKADDRESSESType>();
        }
        return this.workaddresses;
    }

    public List<EMAILSType> getEMAILS() {
        if (emails == null) {
            emails = new ArrayList<EMAILSType>();
        }
        return this.emails;
    }

    public List<PHONENUMBERSType> getPHONENUMBERS() {
        if (phonenumbers == null) {
            phonenumbers = new ArrayList<PHONENUMBERSType>();
        }
        return this.phonenumbers;
    }

    public List<POSITIONSType> getPOSITIONS() {
        if (positions == null) {
            positions = new ArrayList<POSITIONSType>();
        }
        return this.positions;
    }

    public Boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean value) {
        this.isActive = value;
    }

    public Boolean isIsTerminated() {
        return isTerminated;
    }

    public void setIsTerminated(Boolean value) {
        this.isTerminated = value;
    }

    public Boolean isIsRetired() {
        return isRetired;
    }

    public void setIsRetired(Boolean value) {
        this.isRetired = value;
    }

    public Boolean isOnLeave() {
        return onLeave;
    }

    public void setOnLeave(Boolean value) {
        this.onLeave = value;
    }

    public Boolean isHasEmeritus() {
        return hasEmeritus;
    }

    public void setHasEmeritus(Boolean value) {
        this.hasEmeritus = value;
    }

    public EventClassificationCategoryObjectType getTerminationCategory() {
        return terminationCategory;
    }

    public void setTerminationCategory(EventClassificationCategoryObjectType value) {
        this.terminationCategory = value;
    }

    public String getTerminationReason() {
        return terminationReason;
    }

    public void setTerminationReason(String value) {
        this.terminationReason = value;
    }

    public XMLGregorianCalendar getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(XMLGregorianCalendar value) {
        this.terminationDate = value;
    }

    public XMLGregorianCalendar getHireDate() {
        return hireDate;
    }

    public void setHireDate(XMLGregorianCalendar value) {
        this.hireDate = value;
    }

    public XMLGregorianCalendar getOriginalHireDate() {
        return originalHireDate;
    }

    public void setOriginalHireDate(XMLGregorianCalendar value) {
        this.originalHireDate = value;
    }

    public XMLGregorianCalendar getBenefitServiceDate() {
        return benefitServiceDate;
    }

    public void setBenefitServiceDate(XMLGregorianCalendar value) {
        this.benefitServiceDate = value;
    }

    public XMLGregorianCalendar getDateOfDeath() {
        return dateOfDeath;
    }

    public void setDateOfDeath(XMLGregorianCalendar value) {
        this.dateOfDeath = value;
    }
}
