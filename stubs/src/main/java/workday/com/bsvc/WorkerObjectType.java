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
@XmlType(name = "WorkerObjectType", propOrder = {"ID"})
public class WorkerObjectType {

    @XmlElement(name = "ID")
    protected List<WorkerObjectIDType> ID;

    public List<WorkerObjectIDType> getID() {
        if (ID == null) {
            ID = new ArrayList<WorkerObjectIDType>();
        }
        return this.ID;
    }
}
