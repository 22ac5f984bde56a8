// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MaintainContactInformationForPersonEventRequestType", propOrder = {"businessProcessParameters", "maintainContactInformationData"})
public class MaintainContactInformationForPersonEventRequestType {

    @XmlElement(name = "Business_Process_Parameters")
    protected BusinessProcessParametersType businessProcessParameters;

    @XmlElement(name = "Maintain_Contact_Information_Data")
    protected ContactInformationForPersonEventDataType maintainContactInformationData;

    @XmlAttribute(name = "Add_Only")
    protected Boolean addOnly;

    @XmlAttribute(name = "version")
    protected String version;

    // Business_Process_Parameters, Add_Only and version are write-only in this stub, whereas the
    // generated class pairs each of their setters with a getter.
    public void setBusinessProcessParameters(BusinessProcessParametersType value) {
        this.businessProcessParameters = value;
    }

    public ContactInformationForPersonEventDataType getMaintainContactInformationData() {
        return maintainContactInformationData;
    }

    public void setMaintainContactInformationData(ContactInformationForPersonEventDataType value) {
        this.maintainContactInformationData = value;
    }

    public void setAddOnly(Boolean value) {
        this.addOnly = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
