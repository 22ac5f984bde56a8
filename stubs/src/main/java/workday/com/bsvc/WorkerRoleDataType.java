// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerRoleDataType", propOrder = {"organizationRoleData"})
public class WorkerRoleDataType {

    @XmlElement(name = "Organization_Role_Data")
    protected WorkerOrganizationRoleDataType organizationRoleData;

    public WorkerOrganizationRoleDataType getOrganizationRoleData() {
        return organizationRoleData;
    }

    public void setOrganizationRoleData(WorkerOrganizationRoleDataType value) {
        this.organizationRoleData = value;
    }
}
