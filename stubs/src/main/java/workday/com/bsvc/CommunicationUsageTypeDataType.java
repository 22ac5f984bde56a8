// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationUsageTypeDataType", propOrder = {"typeReference"})
public class CommunicationUsageTypeDataType {

    @XmlElement(name = "Type_Reference")
    protected CommunicationUsageTypeObjectType typeReference;

    @XmlAttribute(name = "Primary")
    protected Boolean primary;

    public CommunicationUsageTypeObjectType getTypeReference() {
        return typeReference;
    }

    public void setTypeReference(CommunicationUsageTypeObjectType value) {
        this.typeReference = value;
    }

    public void setPrimary(Boolean value) {
        this.primary = value;
    }
}
