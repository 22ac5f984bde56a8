// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148P report WSDL.
package report.workday.com.crint148p;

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
@XmlType(name = "EventObjectType", propOrder = {"id"})
public class EventObjectType {

    @XmlElement(name = "ID")
    protected List<EventObjectIDType> id;
    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148P")
    protected String descriptor;

    public List<EventObjectIDType> getID() {
        if (id == null) {
            id = new ArrayList<EventObjectIDType>();
        }
        return this.id;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
