// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmployeePersonalInfoType", propOrder = {"employeePersonalInfoData"})
public class EmployeePersonalInfoType {

    @XmlElement(name = "Employee_Personal_Info_Data")
    protected EmployeePersonalInfoDataType employeePersonalInfoData;

    public EmployeePersonalInfoDataType getEmployeePersonalInfoData() {
        return employeePersonalInfoData;
    }

    public void setEmployeePersonalInfoData(EmployeePersonalInfoDataType value) {
        this.employeePersonalInfoData = value;
    }
}
