// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomIDTypeReferenceType", propOrder = {"customIDTypeName"})
public class CustomIDTypeReferenceType {

    @XmlElement(name = "Custom_ID_Type_Name")
    protected String customIDTypeName;

    public String getCustomIDTypeName() {
        return customIDTypeName;
    }

    public void setCustomIDTypeName(String value) {
        this.customIDTypeName = value;
    }
}
