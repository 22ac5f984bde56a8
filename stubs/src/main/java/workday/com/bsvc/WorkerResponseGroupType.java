// Stands in for the Workday web-service client class that wsimport generated (package workday.com.bsvc):
// only the members this project and its Workday stand-in call.

package workday.com.bsvc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerResponseGroupType", propOrder = {"includeReference", "includeRoles", "includeAccountProvisioning"})
public class WorkerResponseGroupType {

    @XmlElement(name = "Include_Reference")
    protected Boolean includeReference;

    @XmlElement(name = "Include_Roles")
    protected Boolean includeRoles;

    @XmlElement(name = "Include_Account_Provisioning")
    protected Boolean includeAccountProvisioning;

    public Boolean isIncludeReference() {
        return includeReference;
    }

    public void setIncludeReference(Boolean value) {
        this.includeReference = value;
    }

    public Boolean isIncludeRoles() {
        return includeRoles;
    }

    public void setIncludeRoles(Boolean value) {
        this.includeRoles = value;
    }

    public Boolean isIncludeAccountProvisioning() {
        return includeAccountProvisioning;
    }

    public void setIncludeAccountProvisioning(Boolean value) {
        this.includeAccountProvisioning = value;
    }
}
