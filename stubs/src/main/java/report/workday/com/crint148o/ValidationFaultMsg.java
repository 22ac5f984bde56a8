// Stands in for the Workday report (RaaS) client class that wsimport generated from the CRINT148O report WSDL:
// the Validation_Fault the report answers for an ID it does not have.
package report.workday.com.crint148o;

import javax.xml.ws.WebFault;

@WebFault(name = "Validation_Fault", targetNamespace = "urn:com.workday.report/CRINT148O")
public class ValidationFaultMsg extends Exception {

    private ValidationFaultType faultInfo;

    public ValidationFaultMsg(String message, ValidationFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ValidationFaultType getFaultInfo() {
        return faultInfo;
    }
}
