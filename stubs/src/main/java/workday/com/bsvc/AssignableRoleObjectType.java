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
@XmlType(name = "AssignableRoleObjectType", propOrder = {"ID"})
public class AssignableRoleObjectType {

    @XmlElement(name = "ID")
    protected List<AssignableRoleObjectIDType> ID;

    @XmlAttribute(name = "Descriptor")
    protected String descriptor;

    public List<AssignableRoleObjectIDType> getID() {
        if (ID == null) {
            ID = new ArrayList<AssignableRoleObjectIDType>();
        }
        return this.ID;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String value) {
        this.descriptor = value;
    }
}
