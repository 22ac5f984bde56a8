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
@XmlType(name = "WORKADDRESSESType", propOrder = {"workAddressEffectiveDate", "workAddressAddressLine1", "workAddressAddressLine2", "workAddressAddressLine3", "workAddressAddressLine4", "workAddressAddressLine5", "workAddressAddressLine6", "workAddressAddressLine7", "workAddressAddressLine8", "workAddressAddressLine9", "workAddressCity", "workAddressStateCode", "workAddressPostalCode", "workAddressCountryName", "workAddressCountryCode", "workAddressCitySubdivision1", "workAddressCitySubdivision2", "workAddressRegion", "workAddressRegionSubdivision1", "workAddressRegionSubdivision2", "workAddressIsPrimary", "workAddressVisibility", "workAddressUsageType"})
public class WORKADDRESSESType {

    @XmlElement(name = "Work_Address_Effective_Date")
    protected XMLGregorianCalendar workAddressEffectiveDate;
    @XmlElement(name = "Work_Address_Address_Line_1")
    protected String workAddressAddressLine1;
    @XmlElement(name = "Work_Address_Address_Line_2")
    protected String workAddressAddressLine2;
    @XmlElement(name = "Work_Address_Address_Line_3")
    protected String workAddressAddressLine3;
    @XmlElement(name = "Work_Address_Address_Line_4")
    protected String workAddressAddressLine4;
    @XmlElement(name = "Work_Address_Address_Line_5")
    protected String workAddressAddressLine5;
    @XmlElement(name = "Work_Address_Address_Line_6")
    protected String workAddressAddressLine6;
    @XmlElement(name = "Work_Address_Address_Line_7")
    protected String workAddressAddressLine7;
    @XmlElement(name = "Work_Address_Address_Line_8")
    protected String workAddressAddressLine8;
    @XmlElement(name = "Work_Address_Address_Line_9")
    protected String workAddressAddressLine9;
    @XmlElement(name = "Work_Address_City")
    protected String workAddressCity;
    @XmlElement(name = "Work_Address_State_Code")
    protected String workAddressStateCode;
    @XmlElement(name = "Work_Address_Postal_Code")
    protected String workAddressPostalCode;
    @XmlElement(name = "Work_Address_Country_Name")
    protected String workAddressCountryName;
    @XmlElement(name = "Work_Address_Country_Code")
    protected String workAddressCountryCode;
    @XmlElement(name = "Work_Address_City_Subdivision_1")
    protected String workAddressCitySubdivision1;
    @XmlElement(name = "Work_Address_City_Subdivision_2")
    protected String workAddressCitySubdivision2;
    @XmlElement(name = "Work_Address_Region")
    protected String workAddressRegion;
    @XmlElement(name = "Work_Address_Region_Subdivision_1")
    protected String workAddressRegionSubdivision1;
    @XmlElement(name = "Work_Address_Region_Subdivision_2")
    protected String workAddressRegionSubdivision2;
    @XmlElement(name = "Work_Address_Is_Primary")
    protected Boolean workAddressIsPrimary;
    @XmlElement(name = "Work_Address_Visibility")
    protected List<CommunicationUsageAccessObjectType> workAddressVisibility;
    @XmlElement(name = "Work_Address_Usage_Type")
    protected List<CommunicationUsageTypeObjectType> workAddressUsageType;

    public XMLGregorianCalendar getWorkAddressEffectiveDate() {
        return workAddressEffectiveDate;
    }

    public void setWorkAddressEffectiveDate(XMLGregorianCalendar value) {
        this.workAddressEffectiveDate = value;
    }

    public String getWorkAddressAddressLine1() {
        return workAddressAddressLine1;
    }

    public void setWorkAddressAddressLine1(String value) {
        this.workAddressAddressLine1 = value;
    }

    public String getWorkAddressAddressLine2() {
        return workAddressAddressLine2;
    }

    public void setWorkAddressAddressLine2(String value) {
        this.workAddressAddressLine2 = value;
    }

    public String getWorkAddressAddressLine3() {
        return workAddressAddressLine3;
    }

    public void setWorkAddressAddressLine3(String value) {
        this.workAddressAddressLine3 = value;
    }

    public String getWorkAddressAddressLine4() {
        return workAddressAddressLine4;
    }

    public void setWorkAddressAddressLine4(String value) {
        this.workAddressAddressLine4 = value;
    }

    public String getWorkAddressAddressLine5() {
        return workAddressAddressLine5;
    }

    public void setWorkAddressAddressLine5(String value) {
        this.workAddressAddressLine5 = value;
    }

    public String getWorkAddressAddressLine6() {
        return workAddressAddressLine6;
    }

    public void setWorkAddressAddressLine6(String value) {
        this.workAddressAddressLine6 = value;
    }

    public String getWorkAddressAddressLine7() {
        return workAddressAddressLine7;
    }

    public void setWorkAddressAddressLine7(String value) {
        this.workAddressAddressLine7 = value;
    }

    public String getWorkAddressAddressLine8() {
        return workAddressAddressLine8;
    }

    public void setWorkAddressAddressLine8(String value) {
        this.workAddressAddressLine8 = value;
    }

    public String getWorkAddressAddressLine9() {
        return workAddressAddressLine9;
    }

    public void setWorkAddressAddressLine9(String value) {
        this.workAddressAddressLine9 = value;
    }

    public String getWorkAddressCity() {
        return workAddressCity;
    }

    public void setWorkAddressCity(String value) {
        this.workAddressCity = value;
    }

    public String getWorkAddressStateCode() {
        return workAddressStateCode;
    }

    public void setWorkAddressStateCode(String value) {
        this.workAddressStateCode = value;
    }

    public String getWorkAddressPostalCode() {
        return workAddressPostalCode;
    }

    public void setWorkAddressPostalCode(String value) {
        this.workAddressPostalCode = value;
    }

    public String getWorkAddressCountryName() {
        return workAddressCountryName;
    }

    public void setWorkAddressCountryName(String value) {
        this.workAddressCountryName = value;
    }

    public String getWorkAddressCountryCode() {
        return workAddressCountryCode;
    }

    public void setWorkAddressCountryCode(String value) {
        this.workAddressCountryCode = value;
    }

    public String getWorkAddressCitySubdivision1() {
        return workAddressCitySubdivision1;
    }

    public void setWorkAddressCitySubdivision1(String value) {
        this.workAddressCitySubdivision1 = value;
    }

    public String getWorkAddressCitySubdivision2() {
        return workAddressCitySubdivision2;
    }

    public void setWorkAddressCitySubdivision2(String value) {
        this.workAddressCitySubdivision2 = value;
    }

    public String getWorkAddressRegion() {
        return workAddressRegion;
    }

    public void setWorkAddressRegion(String value) {
        this.workAddressRegion = value;
    }

    public String getWorkAddressRegionSubdivision1() {
        return workAddressRegionSubdivision1;
    }

    public void setWorkAddressRegionSubdivision1(String value) {
        this.workAddressRegionSubdivision1 = value;
    }

    public String getWorkAddressRegionSubdivision2() {
        return workAddressRegionSubdivision2;
    }

    public void setWorkAddressRegionSubdivision2(String value) {
        this.workAddressRegionSubdivision2 = value;
    }

    public Boolean isWorkAddressIsPrimary() {
        return workAddressIsPrimary;
    }

    public void setWorkAddressIsPrimary(Boolean value) {
        this.workAddressIsPrimary = value;
    }

    public List<CommunicationUsageAccessObjectType> getWorkAddressVisibility() {
        if (workAddressVisibility == null) {
            workAddressVisibility = new ArrayList<CommunicationUsageAccessObjectType>();
        }
        return this.workAddressVisibility;
    }

    public List<CommunicationUsageTypeObjectType> getWorkAddressUsageType() {
        if (workAddressUsageType == null) {
            workAddressUsageType = new ArrayList<CommunicationUsageTypeObjectType>();
        }
        return this.workAddressUsageType;
    }
}
