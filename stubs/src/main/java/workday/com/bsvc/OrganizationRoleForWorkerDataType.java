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
@XmlType(name = "OrganizationRoleForWorkerDataType", propOrder = {"organizationRoleReference", "organizationRoleData"})
public class OrganizationRoleForWorkerDataType {

    @XmlElement(name = "Organization_Role_Reference")
    protected AssignableRoleObjectType organizationRoleReference;

    @XmlElement(name = "Organization_Role_Data")
    protected List<OrganizationRoleAssignmentForWorkerDataType> organizationRoleData;

    public AssignableRoleObjectType getOrganizationRoleReference() {
        return organizationRoleReference;
    }

    public void setOrganizationRoleReference(AssignableRoleObjectType value) {
        this.organizationRoleReference = value;
    }

    public List<OrganizationRoleAssignmentForWorkerDataType> getOrganizationRoleData() {
        if (organizationRoleData == null) {
            organizationRoleData = new ArrayList<OrganizationRoleAssignmentForWorkerDataType>();
        }
        return this.organizationRoleData;
    }
}
