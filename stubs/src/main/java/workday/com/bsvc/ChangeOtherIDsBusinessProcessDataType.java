// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeOtherIDsBusinessProcessDataType", propOrder = {"workerReference", "customIdentificationData"})
public class ChangeOtherIDsBusinessProcessDataType {

    @XmlElement(name = "Worker_Reference")
    protected WorkerObjectType workerReference;

    @XmlElement(name = "Custom_Identification_Data")
    protected CustomIdentificationDataType customIdentificationData;

    public WorkerObjectType getWorkerReference() {
        return workerReference;
    }

    public void setWorkerReference(WorkerObjectType value) {
        this.workerReference = value;
    }

    public CustomIdentificationDataType getCustomIdentificationData() {
        return customIdentificationData;
    }

    public void setCustomIdentificationData(CustomIdentificationDataType value) {
        this.customIdentificationData = value;
    }
}
