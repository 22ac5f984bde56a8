// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContactInformationForPersonEventDataType", propOrder = {"workerReference", "effectiveDate", "workerContactInformationData"})
public class ContactInformationForPersonEventDataType {

    @XmlElement(name = "Worker_Reference")
    protected WorkerObjectType workerReference;

    @XmlElement(name = "Effective_Date")
    protected XMLGregorianCalendar effectiveDate;

    @XmlElement(name = "Worker_Contact_Information_Data")
    protected ContactInformationDataType workerContactInformationData;

    public WorkerObjectType getWorkerReference() {
        return workerReference;
    }

    public void setWorkerReference(WorkerObjectType value) {
        this.workerReference = value;
    }

    // Unlike the JAXB-generated class, which pairs each setter with a getter, this stub has no
    // getter for Effective_Date.
    public void setEffectiveDate(XMLGregorianCalendar value) {
        this.effectiveDate = value;
    }

    public ContactInformationDataType getWorkerContactInformationData() {
        return workerContactInformationData;
    }

    public void setWorkerContactInformationData(ContactInformationDataType value) {
        this.workerContactInformationData = value;
    }
}
