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
@XmlType(name = "Job_ProfileObjectType", propOrder = {"id"})
public class JobProfileObjectType {

    @XmlElement(name = "ID")
    protected List<JobProfileObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148J-Worker-Data")
    protected String descriptor;

    public List<JobProfileObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<JobProfileObjectIDType>();
        }
        return this.id;
    }

    // This stub has no setDescriptor, unlike xjc-generated classes, which pair each single-valued
    // attribute with a setter.
    public String getDescriptor() {
        return descriptor;
    }
}
