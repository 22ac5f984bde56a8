// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganizationRoleAssignmentForWorkerDataType", propOrder = {"roleAssignerReference", "assignmentFrom"})
public class OrganizationRoleAssignmentForWorkerDataType {

    @XmlElement(name = "Role_Assigner_Reference")
    protected RoleAssignerObjectType roleAssignerReference;

    @XmlElement(name = "Assignment_From")
    protected String assignmentFrom;

    public RoleAssignerObjectType getRoleAssignerReference() {
        return roleAssignerReference;
    }

    public void setRoleAssignerReference(RoleAssignerObjectType value) {
        this.roleAssignerReference = value;
    }

    public String getAssignmentFrom() {
        return assignmentFrom;
    }

    public void setAssignmentFrom(String value) {
        this.assignmentFrom = value;
    }
}
