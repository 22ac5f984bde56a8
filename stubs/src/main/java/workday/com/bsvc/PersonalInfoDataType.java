// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonalInfoDataType", propOrder = {"personData"})
public class PersonalInfoDataType {

    @XmlElement(name = "Person_Data")
    protected PersonDataType personData;

    public PersonDataType getPersonData() {
        return personData;
    }

    public void setPersonData(PersonDataType value) {
        this.personData = value;
    }
}
