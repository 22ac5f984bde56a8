// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkdayAccountForWorkerUpdateType", propOrder = {"workerReference", "workdayAccountForWorkerData"})
public class WorkdayAccountForWorkerUpdateType {

    @XmlElement(name = "Worker_Reference")
    protected WorkerReferenceType workerReference;

    @XmlElement(name = "Workday_Account_for_Worker_Data")
    protected WorkdayAccountForWorkerDataType workdayAccountForWorkerData;

    @XmlAttribute(name = "version")
    protected String version;

    public WorkerReferenceType getWorkerReference() {
        return workerReference;
    }

    public void setWorkerReference(WorkerReferenceType value) {
        this.workerReference = value;
    }

    public WorkdayAccountForWorkerDataType getWorkdayAccountForWorkerData() {
        return workdayAccountForWorkerData;
    }

    public void setWorkdayAccountForWorkerData(WorkdayAccountForWorkerDataType value) {
        this.workdayAccountForWorkerData = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
