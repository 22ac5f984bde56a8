// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EMAILSType", propOrder = {"emailAddress", "emailIsPrimary", "emailVisibility", "emailUsageType"})
public class EMAILSType {

    @XmlElement(name = "Email_Address")
    protected String emailAddress;
    @XmlElement(name = "Email_Is_Primary")
    protected Boolean emailIsPrimary;
    @XmlElement(name = "Email_Visibility")
    protected List<CommunicationUsageAccessObjectType> emailVisibility;
    @XmlElement(name = "Email_Usage_Type")
    protected List<CommunicationUsageTypeObjectType> emailUsageType;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String value) {
        this.emailAddress = value;
    }

    public Boolean isEmailIsPrimary() {
        return emailIsPrimary;
    }

    public void setEmailIsPrimary(Boolean value) {
        this.emailIsPrimary = value;
    }

    public List<CommunicationUsageAccessObjectType> getEmailVisibility() {
        if (emailVisibility == null) {
            emailVisibility = new ArrayList<CommunicationUsageAccessObjectType>();
        }
        return this.emailVisibility;
    }

    public List<CommunicationUsageTypeObjectType> getEmailUsageType() {
        if (emailUsageType == null) {
            emailUsageType = new ArrayList<CommunicationUsageTypeObjectType>();
        }
        return this.emailUsageType;
    }
}
