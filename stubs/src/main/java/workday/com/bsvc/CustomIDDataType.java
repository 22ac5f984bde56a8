// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomIDDataType", propOrder = {"ID", "IDTypeReference"})
public class CustomIDDataType {

    @XmlElement(name = "ID")
    protected String ID;

    @XmlElement(name = "ID_Type_Reference")
    protected CustomIDTypeObjectType IDTypeReference;

    public String getID() {
        return ID;
    }

    public void setID(String value) {
        this.ID = value;
    }

    public CustomIDTypeObjectType getIDTypeReference() {
        return IDTypeReference;
    }

    public void setIDTypeReference(CustomIDTypeObjectType value) {
        this.IDTypeReference = value;
    }
}
