// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148O report WSDL.
package report.workday.com.crint148o;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Validation_FaultType", propOrder = {"validationError"})
public class ValidationFaultType {

    @XmlElement(name = "Validation_Error")
    protected List<ValidationErrorType> validationError;

    public List<ValidationErrorType> getValidationError() {
        if (validationError == null) {
            validationError = new ArrayList<ValidationErrorType>();
        }
        return this.validationError;
    }
}
