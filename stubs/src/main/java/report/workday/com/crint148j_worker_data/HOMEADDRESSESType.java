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
@XmlType(name = "HOMEADDRESSESType", propOrder = {"homeAddressEffectiveDate", "homeAddressAddressLine1", "homeAddressAddressLine2", "homeAddressAddressLine3", "homeAddressAddressLine4", "homeAddressAddressLine5", "homeAddressAddressLine6", "homeAddressAddressLine7", "homeAddressAddressLine8", "homeAddressAddressLine9", "homeAddressCity", "homeAddressStateCode", "homeAddressPostalCode", "homeAddressCountryName", "homeAddressCountryCode", "homeAddressCitySubdivision1", "homeAddressCitySubdivision2", "homeAddressRegion", "homeAddressRegionSubdivision1", "homeAddressRegionSubdivision2", "homeAddressIsPrimary", "homeAddressVisibility", "homeAddressUsageType"})
public class HOMEADDRESSESType {

    @XmlElement(name = "Home_Address_Effective_Date")
    protected XMLGregorianCalendar homeAddressEffectiveDate;
    @XmlElement(name = "Home_Address_Address_Line_1")
    protected String homeAddressAddressLine1;
    @XmlElement(name = "Home_Address_Address_Line_2")
    protected String homeAddressAddressLine2;
    @XmlElement(name = "Home_Address_Address_Line_3")
    protected String homeAddressAddressLine3;
    @XmlElement(name = "Home_Address_Address_Line_4")
    protected String homeAddressAddressLine4;
    @XmlElement(name = "Home_Address_Address_Line_5")
    protected String homeAddressAddressLine5;
    @XmlElement(name = "Home_Address_Address_Line_6")
    protected String homeAddressAddressLine6;
    @XmlElement(name = "Home_Address_Address_Line_7")
    protected String homeAddressAddressLine7;
    @XmlElement(name = "Home_Address_Address_Line_8")
    protected String homeAddressAddressLine8;
    @XmlElement(name = "Home_Address_Address_Line_9")
    protected String homeAddressAddressLine9;
    @XmlElement(name = "Home_Address_City")
    protected String homeAddressCity;
    @XmlElement(name = "Home_Address_State_Code")
    protected String homeAddressStateCode;
    @XmlElement(name = "Home_Address_Postal_Code")
    protected String homeAddressPostalCode;
    @XmlElement(name = "Home_Address_Country_Name")
    protected String homeAddressCountryName;
    @XmlElement(name = "Home_Address_Country_Code")
    protected String homeAddressCountryCode;
    @XmlElement(name = "Home_Address_City_Subdivision_1")
    protected String homeAddressCitySubdivision1;
    @XmlElement(name = "Home_Address_City_Subdivision_2")
    protected String homeAddressCitySubdivision2;
    @XmlElement(name = "Home_Address_Region")
    protected String homeAddressRegion;
    @XmlElement(name = "Home_Address_Region_Subdivision_1")
    protected String homeAddressRegionSubdivision1;
    @XmlElement(name = "Home_Address_Region_Subdivision_2")
    protected String homeAddressRegionSubdivision2;
    @XmlElement(name = "Home_Address_Is_Primary")
    protected Boolean homeAddressIsPrimary;
    @XmlElement(name = "Home_Address_Visibility")
    protected List<CommunicationUsageAccessObjectType> homeAddressVisibility;
    @XmlElement(name = "Home_Address_Usage_Type")
    protected List<CommunicationUsageTypeObjectType> homeAddressUsageType;

    public XMLGregorianCalendar getHomeAddressEffectiveDate() {
        return homeAddressEffectiveDate;
    }

    public void setHomeAddressEffectiveDate(XMLGregorianCalendar value) {
        this.homeAddressEffectiveDate = value;
    }

    public String getHomeAddressAddressLine1() {
        return homeAddressAddressLine1;
    }

    public void setHomeAddressAddressLine1(String value) {
        this.homeAddressAddressLine1 = value;
    }

    public String getHomeAddressAddressLine2() {
        return homeAddressAddressLine2;
    }

    public void setHomeAddressAddressLine2(String value) {
        this.homeAddressAddressLine2 = value;
    }

    public String getHomeAddressAddressLine3() {
        return homeAddressAddressLine3;
    }

    public void setHomeAddressAddressLine3(String value) {
        this.homeAddressAddressLine3 = value;
    }

    public String getHomeAddressAddressLine4() {
        return homeAddressAddressLine4;
    }

    public void setHomeAddressAddressLine4(String value) {
        this.homeAddressAddressLine4 = value;
    }

    public String getHomeAddressAddressLine5() {
        return homeAddressAddressLine5;
    }

    public void setHomeAddressAddressLine5(String value) {
        this.homeAddressAddressLine5 = value;
    }

    public String getHomeAddressAddressLine6() {
        return homeAddressAddressLine6;
    }

    public void setHomeAddressAddressLine6(String value) {
        this.homeAddressAddressLine6 = value;
    }

    public String getHomeAddressAddressLine7() {
        return homeAddressAddressLine7;
    }

    public void setHomeAddressAddressLine7(String value) {
        this.homeAddressAddressLine7 = value;
    }

    public String getHomeAddressAddressLine8() {
        return homeAddressAddressLine8;
    }

    public void setHomeAddressAddressLine8(String value) {
        this.homeAddressAddressLine8 = value;
    }

    public String getHomeAddressAddressLine9() {
        return homeAddressAddressLine9;
    }

    public void setHomeAddressAddressLine9(String value) {
        this.homeAddressAddressLine9 = value;
    }

    public String getHomeAddressCity() {
        return homeAddressCity;
    }

    public void setHomeAddressCity(String value) {
        this.homeAddressCity = value;
    }

    public String getHomeAddressStateCode() {
        return homeAddressStateCode;
    }

    public void setHomeAddressStateCode(String value) {
        this.homeAddressStateCode = value;
    }

    public String getHomeAddressPostalCode() {
        return homeAddressPostalCode;
    }

    public void setHomeAddressPostalCode(String value) {
        this.homeAddressPostalCode = value;
    }

    public String getHomeAddressCountryName() {
        return homeAddressCountryName;
    }

    public void setHomeAddressCountryName(String value) {
        this.homeAddressCountryName = value;
    }

    public String getHomeAddressCountryCode() {
        return homeAddressCountryCode;
    }

    public void setHomeAddressCountryCode(String value) {
        this.homeAddressCountryCode = value;
    }

    public String getHomeAddressCitySubdivision1() {
        return homeAddressCitySubdivision1;
    }

    public void setHomeAddressCitySubdivision1(String value) {
        this.homeAddressCitySubdivision1 = value;
    }

    public String getHomeAddressCitySubdivision2() {
        return homeAddressCitySubdivision2;
    }

    public void setHomeAddressCitySubdivision2(String value) {
        this.homeAddressCitySubdivision2 = value;
    }

    public String getHomeAddressRegion() {
        return homeAddressRegion;
    }

    public void setHomeAddressRegion(String value) {
        this.homeAddressRegion = value;
    }

    public String getHomeAddressRegionSubdivision1() {
        return homeAddressRegionSubdivision1;
    }

    public void setHomeAddressRegionSubdivision1(String value) {
        this.homeAddressRegionSubdivision1 = value;
    }

    public String getHomeAddressRegionSubdivision2() {
        return homeAddressRegionSubdivision2;
    }

    public void setHomeAddressRegionSubdivision2(String value) {
        this.homeAddressRegionSubdivision2 = value;
    }

    public Boolean isHomeAddressIsPrimary() {
        return homeAddressIsPrimary;
    }

    public void setHomeAddressIsPrimary(Boolean value) {
        this.homeAddressIsPrimary = value;
    }

    public List<CommunicationUsageAccessObjectType> getHomeAddressVisibility() {
        if (homeAddressVisibility == null) {
            homeAddressVisibility = new ArrayList<CommunicationUsageAccessObjectType>();
        }
        return this.homeAddressVisibility;
    }

    public List<CommunicationUsageTypeObjectType> getHomeAddressUsageType() {
        if (homeAddressUsageType == null) {
            homeAddressUsageType = new ArrayList<CommunicationUsageTypeObjectType>();
        }
        return this.homeAddressUsageType;
    }
}
