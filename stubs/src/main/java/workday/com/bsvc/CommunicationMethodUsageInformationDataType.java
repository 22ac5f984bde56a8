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
@XmlType(name = "CommunicationMethodUsageInformationDataType", propOrder = {"typeData"})
public class CommunicationMethodUsageInformationDataType {

    @XmlElement(name = "Type_Data")
    protected List<CommunicationUsageTypeDataType> typeData;

    @XmlAttribute(name = "Public")
    protected Boolean _public;

    public List<CommunicationUsageTypeDataType> getTypeData() {
        if (typeData == null) {
            typeData = new ArrayList<CommunicationUsageTypeDataType>();
        }
        return this.typeData;
    }

    public Boolean isPublic() {
        return _public;
    }

    public void setPublic(Boolean value) {
        this._public = value;
    }
}
