// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomIDType", propOrder = {"customIDData", "customIDSharedReference"})
public class CustomIDType {

    @XmlElement(name = "Custom_ID_Data")
    protected CustomIDDataType customIDData;

    @XmlElement(name = "Custom_ID_Shared_Reference")
    protected CustomIdentifierReferenceObjectType customIDSharedReference;

    @XmlAttribute(name = "Delete")
    protected Boolean _delete;

    public CustomIDDataType getCustomIDData() {
        return customIDData;
    }

    public void setCustomIDData(CustomIDDataType value) {
        this.customIDData = value;
    }

    public CustomIdentifierReferenceObjectType getCustomIDSharedReference() {
        return customIDSharedReference;
    }

    public void setCustomIDSharedReference(CustomIdentifierReferenceObjectType value) {
        this.customIDSharedReference = value;
    }

    public Boolean isDelete() {
        return _delete;
    }

    public void setDelete(Boolean value) {
        this._delete = value;
    }
}
