// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomIdentificationDataType", propOrder = {"customID"})
public class CustomIdentificationDataType {

    @XmlElement(name = "Custom_ID")
    protected List<CustomIDType> customID;

    @XmlAttribute(name = "Replace_All")
    protected Boolean replaceAll;

    public List<CustomIDType> getCustomID() {
        if (customID == null) {
            customID = new ArrayList<CustomIDType>();
        }
        return this.customID;
    }

    public void setReplaceAll(Boolean value) {
        this.replaceAll = value;
    }
}
