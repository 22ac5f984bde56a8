// Stands in for the Workday web-service client class that wsimport generated (package
// workday.com.bsvc.human_resources): the Validation_Fault of the Human_Resources service.

package workday.com.bsvc.human_resources;

import javax.xml.ws.WebFault;

import workday.com.bsvc.ValidationFaultType;

@WebFault(name = "Validation_Fault", targetNamespace = "urn:com.workday/bsvc")
public class ValidationFaultMsg extends Exception {

    private ValidationFaultType faultInfo;

    public ValidationFaultMsg(String message, ValidationFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ValidationFaultMsg(String message, ValidationFaultType faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ValidationFaultType getFaultInfo() {
        return faultInfo;
    }
}
