// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148S_University_Leave_Status report WSDL.
package report.workday.com.crint148s_university_leave_status;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganizationObjectType", propOrder = {"id"})
public class OrganizationObjectType {

    @XmlElement(name = "ID")
    protected List<OrganizationObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148S_University_Leave_Status")
    protected String descriptor;

    public List<OrganizationObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<OrganizationObjectIDType>();
        }
        return this.id;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String value) {
        this.descriptor = value;
    }
}
