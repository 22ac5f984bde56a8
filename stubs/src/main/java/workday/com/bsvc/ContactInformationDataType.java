// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContactInformationDataType", propOrder = {"emailAddressData"})
public class ContactInformationDataType {

    @XmlElement(name = "Email_Address_Data")
    protected List<EmailAddressInformationDataType> emailAddressData;

    public List<EmailAddressInformationDataType> getEmailAddressData() {
        if (emailAddressData == null) {
            emailAddressData = new ArrayList<EmailAddressInformationDataType>();
        }
        return this.emailAddressData;
    }
}
