// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomIdentifierDataType", propOrder = {"customID", "customIDTypeReference"})
public class CustomIdentifierDataType {

    @XmlElement(name = "Custom_ID")
    protected String customID;

    @XmlElement(name = "Custom_ID_Type_Reference")
    protected CustomIDTypeReferenceType customIDTypeReference;

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String value) {
        this.customID = value;
    }

    public CustomIDTypeReferenceType getCustomIDTypeReference() {
        return customIDTypeReference;
    }

    public void setCustomIDTypeReference(CustomIDTypeReferenceType value) {
        this.customIDTypeReference = value;
    }
}
