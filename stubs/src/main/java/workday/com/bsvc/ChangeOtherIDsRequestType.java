// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeOtherIDsRequestType", propOrder = {"businessProcessParameters", "changeOtherIDsData"})
public class ChangeOtherIDsRequestType {

    @XmlElement(name = "Business_Process_Parameters")
    protected BusinessProcessParametersType businessProcessParameters;

    @XmlElement(name = "Change_Other_IDs_Data")
    protected ChangeOtherIDsBusinessProcessDataType changeOtherIDsData;

    @XmlAttribute(name = "version")
    protected String version;

    // Unlike the JAXB-generated class, which gives each property a getter, this stub has no getter
    // for Business_Process_Parameters or version.
    public void setBusinessProcessParameters(BusinessProcessParametersType value) {
        this.businessProcessParameters = value;
    }

    public ChangeOtherIDsBusinessProcessDataType getChangeOtherIDsData() {
        return changeOtherIDsData;
    }

    public void setChangeOtherIDsData(ChangeOtherIDsBusinessProcessDataType value) {
        this.changeOtherIDsData = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
