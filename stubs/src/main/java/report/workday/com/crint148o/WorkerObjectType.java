// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148O report WSDL.
package report.workday.com.crint148o;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerObjectType", propOrder = {"id"})
public class WorkerObjectType {

    @XmlElement(name = "ID")
    protected List<WorkerObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148O")
    protected String descriptor;

    public List<WorkerObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<WorkerObjectIDType>();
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
