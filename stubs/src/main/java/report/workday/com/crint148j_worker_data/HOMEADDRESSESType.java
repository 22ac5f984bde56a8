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

    public String getHomeAddressAddressLine1() {
        return homeAddressAddressLine1;
    }

    public String getHomeAddressAddressLine2() {
        return homeAddressAddressLine2;
    }

    public String getHomeAddressAddressLine3() {
        return homeAddressAddressLine3;
    }

    public String getHomeAddressAddressLine4() {
        return homeAddressAddressLine4;
    }

    public String getHomeAddressAddressLine5() {
        return homeAddressAddressLine5;
    }

    public String getHomeAddressAddressLine6() {
        return homeAddressAddressLine6;
    }

    public String getHomeAddressAddressLine7() {
        return homeAddressAddressLine7;
    }

    public String getHomeAddressAddressLine8() {
        return homeAddressAddressLine8;
    }

    public String getHomeAddressAddressLine9() {
        return homeAddressAddressLine9;
    }

    public String getHomeAddressCity() {
        return homeAddressCity;
    }

    public String getHomeAddressStateCode() {
        return homeAddressStateCode;
    }

    public String getHomeAddressPostalCode() {
        return homeAddressPostalCode;
    }

    public String getHomeAddressCountryName() {
        return homeAddressCountryName;
    }

    public String getHomeAddressCountryCode() {
        return homeAddressCountryCode;
    }

    public String getHomeAddressCitySubdivision1() {
        return homeAddressCitySubdivision1;
    }

    public String getHomeAddressCitySubdivision2() {
        return homeAddressCitySubdivision2;
    }

    public String getHomeAddressRegion() {
        return homeAddressRegion;
    }

    public String getHomeAddressRegionSubdivision1() {
        return homeAddressRegionSubdivision1;
    }

    public String getHomeAddressRegionSubdivision2() {
        return homeAddressRegionSubdivision2;
    }

    public Boolean isHomeAddressIsPrimary() {
        return homeAddressIsPrimary;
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
