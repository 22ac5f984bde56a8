// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmployeePersonalInfoGetType", propOrder = {"employeeReference", "asOfMoment"})
public class EmployeePersonalInfoGetType {

    @XmlElement(name = "Employee_Reference")
    protected EmployeeReferenceType employeeReference;

    @XmlElement(name = "As_Of_Moment")
    protected XMLGregorianCalendar asOfMoment;

    @XmlAttribute(name = "version")
    protected String version;

    public EmployeeReferenceType getEmployeeReference() {
        return employeeReference;
    }

    public void setEmployeeReference(EmployeeReferenceType value) {
        this.employeeReference = value;
    }

    public XMLGregorianCalendar getAsOfMoment() {
        return asOfMoment;
    }

    public void setAsOfMoment(XMLGregorianCalendar value) {
        this.asOfMoment = value;
    }

    // Only a setter exists for version in this stub, while the generated class also offers
    // getVersion to read the attribute back.
    public void setVersion(String value) {
        this.version = value;
    }
}
