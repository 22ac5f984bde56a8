// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerDataType", propOrder = {"userID", "roleData"})
public class WorkerDataType {

    @XmlElement(name = "User_ID")
    protected String userID;

    @XmlElement(name = "Role_Data")
    protected WorkerRoleDataType roleData;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String value) {
        this.userID = value;
    }

    public WorkerRoleDataType getRoleData() {
        return roleData;
    }

    public void setRoleData(WorkerRoleDataType value) {
        this.roleData = value;
    }
}
