// Stands in for the Workday web-service client class that wsimport generated (package
// workday.com.bsvc.human_resources): the Human_Resources port type, only the operations this
// project calls. The Workday stand-in (standin.workday) publishes this same interface.

package workday.com.bsvc.human_resources;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import workday.com.bsvc.ChangeOtherIDsRequestType;
import workday.com.bsvc.EmployeePersonalInfoGetType;
import workday.com.bsvc.EmployeePersonalInfoType;
import workday.com.bsvc.GetWorkersRequestType;
import workday.com.bsvc.GetWorkersResponseType;
import workday.com.bsvc.MaintainContactInformationForPersonEventRequestType;
import workday.com.bsvc.WorkdayAccountForWorkerUpdateType;

@WebService(name = "Human_ResourcesPort", targetNamespace = "urn:com.workday/bsvc/Human_Resources")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface HumanResourcesPort {

    @WebMethod(operationName = "Get_Employee_Personal_Info")
    @WebResult(name = "Get_Employee_Personal_Info_Response", targetNamespace = "urn:com.workday/bsvc", partName = "body")
    EmployeePersonalInfoType getEmployeePersonalInfo(
        @WebParam(name = "Get_Employee_Personal_Info_Request", targetNamespace = "urn:com.workday/bsvc", partName = "body")
        EmployeePersonalInfoGetType body)
        throws ProcessingFaultMsg, ValidationFaultMsg;

    @WebMethod(operationName = "Get_Workers")
    @WebResult(name = "Get_Workers_Response", targetNamespace = "urn:com.workday/bsvc", partName = "body")
    GetWorkersResponseType getWorkers(
        @WebParam(name = "Get_Workers_Request", targetNamespace = "urn:com.workday/bsvc", partName = "body")
        GetWorkersRequestType body)
        throws ProcessingFaultMsg, ValidationFaultMsg;

    /**
     * Declared void in this stub, so callers get no reply object back, whereas the Workday service
     * answers this operation with a response document.
     */
    @WebMethod(operationName = "Maintain_Contact_Information")
    void maintainContactInformation(
        @WebParam(name = "Maintain_Contact_Information_for_Person_Event_Request", targetNamespace = "urn:com.workday/bsvc", partName = "body")
        MaintainContactInformationForPersonEventRequestType body)
        throws ProcessingFaultMsg, ValidationFaultMsg;

    @WebMethod(operationName = "Change_Other_IDs")
    void changeOtherIDs(
        @WebParam(name = "Change_Other_IDs_Request", targetNamespace = "urn:com.workday/bsvc", partName = "body")
        ChangeOtherIDsRequestType body)
        throws ProcessingFaultMsg, ValidationFaultMsg;

    @WebMethod(operationName = "Update_Workday_Account")
    void updateWorkdayAccount(
        @WebParam(name = "Workday_Account_for_Worker_Update", targetNamespace = "urn:com.workday/bsvc", partName = "body")
        WorkdayAccountForWorkerUpdateType body)
        throws ProcessingFaultMsg, ValidationFaultMsg;
}
