// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerReferenceType", propOrder = {"employeeReference"})
public class WorkerReferenceType {

    @XmlElement(name = "Employee_Reference")
    protected EmployeeReferenceType employeeReference;

    public EmployeeReferenceType getEmployeeReference() {
        return employeeReference;
    }

    public void setEmployeeReference(EmployeeReferenceType value) {
        this.employeeReference = value;
    }
}
