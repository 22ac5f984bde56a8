// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148Q report WSDL.
package report.workday.com.crint148q;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Comment_ObjectType")
public class CommentObjectType {

    @XmlAttribute(name = "Descriptor", namespace = "urn:com.workday.report/CRINT148Q")
    protected String descriptor;

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String value) {
        this.descriptor = value;
    }
}
