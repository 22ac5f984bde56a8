// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148O report WSDL.
package report.workday.com.crint148o;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Validation_ErrorType", propOrder = {"message"})
public class ValidationErrorType {

    @XmlElement(name = "Message")
    protected String message;

    public void setMessage(String value) {
        this.message = value;
    }
}
