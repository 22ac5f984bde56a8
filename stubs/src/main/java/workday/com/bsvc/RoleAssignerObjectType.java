// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleAssignerObjectType", propOrder = {"ID"})
public class RoleAssignerObjectType {

    @XmlElement(name = "ID")
    protected List<RoleAssignerObjectIDType> ID;

    public List<RoleAssignerObjectIDType> getID() {
        if (ID == null) {
            ID = new ArrayList<RoleAssignerObjectIDType>();
        }
        return this.ID;
    }
}
