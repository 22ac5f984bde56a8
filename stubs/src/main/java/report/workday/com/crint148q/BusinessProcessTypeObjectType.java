// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q report WSDL.
package report.workday.com.crint148q;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The descriptor here has a getter but no setter, unlike wsimport output, where each attribute
 * gets both.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Business_Process_TypeObjectType", propOrder = {"id"})
public class BusinessProcessTypeObjectType {

    @XmlElement(name = "ID")
    protected List<BusinessProcessTypeObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148Q")
    protected String descriptor;

    public List<BusinessProcessTypeObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<BusinessProcessTypeObjectIDType>();
        }
        return this.id;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
