// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmployeePersonalInfoDataType", propOrder = {"personalInfoData"})
public class EmployeePersonalInfoDataType {

    @XmlElement(name = "Personal_Info_Data")
    protected PersonalInfoDataType personalInfoData;

    public PersonalInfoDataType getPersonalInfoData() {
        return personalInfoData;
    }

    public void setPersonalInfoData(PersonalInfoDataType value) {
        this.personalInfoData = value;
    }
}
