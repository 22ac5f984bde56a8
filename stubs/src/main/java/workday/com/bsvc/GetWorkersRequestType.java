// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetWorkersRequestType", propOrder = {"requestReferences", "responseFilter", "responseGroup"})
public class GetWorkersRequestType {

    @XmlElement(name = "Request_References")
    protected WorkerRequestReferencesType requestReferences;

    @XmlElement(name = "Response_Filter")
    protected ResponseFilterType responseFilter;

    @XmlElement(name = "Response_Group")
    protected WorkerResponseGroupType responseGroup;

    @XmlAttribute(name = "version")
    protected String version;

    public WorkerRequestReferencesType getRequestReferences() {
        return requestReferences;
    }

    public void setRequestReferences(WorkerRequestReferencesType value) {
        this.requestReferences = value;
    }

    public ResponseFilterType getResponseFilter() {
        return responseFilter;
    }

    public void setResponseFilter(ResponseFilterType value) {
        this.responseFilter = value;
    }

    public WorkerResponseGroupType getResponseGroup() {
        return responseGroup;
    }

    public void setResponseGroup(WorkerResponseGroupType value) {
        this.responseGroup = value;
    }

    // This stub gives version a setter alone, whereas the generated class also has getVersion, so
    // the attribute cannot be read back here.
    public void setVersion(String value) {
        this.version = value;
    }
}
