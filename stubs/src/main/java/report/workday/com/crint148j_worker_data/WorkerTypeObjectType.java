// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148J-Worker-Data report WSDL.
package report.workday.com.crint148j_worker_data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Worker_TypeObjectType", propOrder = {"id"})
public class WorkerTypeObjectType {

    @XmlElement(name = "ID")
    protected List<WorkerTypeObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148J-Worker-Data")
    protected String descriptor;

    public List<WorkerTypeObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<WorkerTypeObjectIDType>();
        }
        return this.id;
    }

    // This stub gives Descriptor a getter only, while wsimport-generated classes give an attribute
    // property both a getter and a setter.
    public String getDescriptor() {
        return descriptor;
    }
}
