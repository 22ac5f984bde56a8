// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PHONENUMBERSType", propOrder = {"phoneCountryCode", "phoneAreaCode", "phoneNumber", "phoneExtension", "phoneType", "phoneIsPrimary", "phoneVisibility", "phoneUsageType"})
public class PHONENUMBERSType {

    @XmlElement(name = "Phone_Country_Code")
    protected String phoneCountryCode;
    @XmlElement(name = "Phone_Area_Code")
    protected String phoneAreaCode;
    @XmlElement(name = "Phone_Number")
    protected String phoneNumber;
    @XmlElement(name = "Phone_Extension")
    protected String phoneExtension;
    @XmlElement(name = "Phone_Type")
    protected PhoneDeviceTypeObjectType phoneType;
    @XmlElement(name = "Phone_Is_Primary")
    protected Boolean phoneIsPrimary;
    @XmlElement(name = "Phone_Visibility")
    protected List<CommunicationUsageAccessObjectType> phoneVisibility;
    @XmlElement(name = "Phone_Usage_Type")
    protected List<CommunicationUsageTypeObjectType> phoneUsageType;

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String value) {
        this.phoneCountryCode = value;
    }

    public String getPhoneAreaCode() {
        return phoneAreaCode;
    }

    public void setPhoneAreaCode(String value) {
        this.phoneAreaCode = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }

    public String getPhoneExtension() {
        return phoneExtension;
    }

    public void setPhoneExtension(String value) {
        this.phoneExtension = value;
    }

    public PhoneDeviceTypeObjectType getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(PhoneDeviceTypeObjectType value) {
        this.phoneType = value;
    }

    public Boolean isPhoneIsPrimary() {
        return phoneIsPrimary;
    }

    public void setPhoneIsPrimary(Boolean value) {
        this.phoneIsPrimary = value;
    }

    public List<CommunicationUsageAccessObjectType> getPhoneVisibility() {
        if (phoneVisibility == null) {
            phoneVisibility = new ArrayList<CommunicationUsageAccessObjectType>();
        }
        return this.phoneVisibility;
    }

    public List<CommunicationUsageTypeObjectType> getPhoneUsageType() {
        if (phoneUsageType == null) {
            phoneUsageType = new ArrayList<CommunicationUsageTypeObjectType>();
        }
        return this.phoneUsageType;
    }
}
