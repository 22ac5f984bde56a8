// Stands in for the Workday web-service client class that wsimport generated (package
// workday.com.bsvc.human_resources): the Processing_Fault of the Human_Resources service.

package workday.com.bsvc.human_resources;

import javax.xml.ws.WebFault;

import workday.com.bsvc.ProcessingFaultType;

@WebFault(name = "Processing_Fault", targetNamespace = "urn:com.workday/bsvc")
public class ProcessingFaultMsg extends Exception {

    private ProcessingFaultType faultInfo;

    public ProcessingFaultMsg(String message, ProcessingFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ProcessingFaultMsg(String message, ProcessingFaultType faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ProcessingFaultType getFaultInfo() {
        return faultInfo;
    }
}
