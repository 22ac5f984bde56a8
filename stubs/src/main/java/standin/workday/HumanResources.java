// Part of the Workday stand-in (see WorkdayStandin): the Human_Resources service, answering the
// five operations the project calls from the worker data and keeping what they write (work e-mail,
// custom IDs such as the NetID, Workday account name and password).

package standin.workday;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import workday.com.bsvc.AssignableRoleObjectIDType;
import workday.com.bsvc.AssignableRoleObjectType;
import workday.com.bsvc.ChangeOtherIDsRequestType;
import workday.com.bsvc.CommunicationMethodUsageInformationDataType;
import workday.com.bsvc.CommunicationUsageTypeDataType;
import workday.com.bsvc.CommunicationUsageTypeObjectIDType;
import workday.com.bsvc.CustomIDType;
import workday.com.bsvc.CustomIDTypeObjectIDType;
import workday.com.bsvc.CustomIDTypeReferenceType;
import workday.com.bsvc.CustomIdentifierDataType;
import workday.com.bsvc.CustomIdentifierReferenceObjectIDType;
import workday.com.bsvc.EmailAddressInformationDataType;
import workday.com.bsvc.EmployeePersonalInfoDataType;
import workday.com.bsvc.EmployeePersonalInfoGetType;
import workday.com.bsvc.EmployeePersonalInfoType;
import workday.com.bsvc.EmployeeReferenceType;
import workday.com.bsvc.GetWorkersRequestType;
import workday.com.bsvc.GetWorkersResponseType;
import workday.com.bsvc.MaintainContactInformationForPersonEventRequestType;
import workday.com.bsvc.OrganizationRoleAssignmentForWorkerDataType;
import workday.com.bsvc.OrganizationRoleForWorkerDataType;
import workday.com.bsvc.PersonDataType;
import workday.com.bsvc.PersonalInfoDataType;
import workday.com.bsvc.ResponseResultsType;
import workday.com.bsvc.RoleAssignerObjectIDType;
import workday.com.bsvc.RoleAssignerObjectType;
import workday.com.bsvc.ValidationErrorType;
import workday.com.bsvc.ValidationFaultType;
import workday.com.bsvc.WorkdayAccountForWorkerDataType;
import workday.com.bsvc.WorkdayAccountForWorkerUpdateType;
import workday.com.bsvc.WorkerDataType;
import workday.com.bsvc.WorkerObjectIDType;
import workday.com.bsvc.WorkerObjectType;
import workday.com.bsvc.WorkerOrganizationRoleDataType;
import workday.com.bsvc.WorkerResponseGroupType;
import workday.com.bsvc.WorkerRoleDataType;
import workday.com.bsvc.WorkerType;
import workday.com.bsvc.WorkersResponseDataType;
import workday.com.bsvc.human_resources.HumanResourcesPort;
import workday.com.bsvc.human_resources.ValidationFaultMsg;

@WebService(endpointInterface = "workday.com.bsvc.human_resources.HumanResourcesPort",
	targetNamespace = "urn:com.workday/bsvc/Human_Resources", serviceName = "Human_ResourcesService", portName = "Human_Resources")
public class HumanResources implements HumanResourcesPort {
	private static final String EMAIL_PATTERN = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private final WorkerData data;

	public HumanResources(WorkerData data) {
		this.data = data;
	}

	public EmployeePersonalInfoType getEmployeePersonalInfo(EmployeePersonalInfoGetType body) throws ValidationFaultMsg {
		synchronized (data) {
			Rec worker = employee(body.getEmployeeReference(), "/bsvc:Get_Employee_Personal_Info_Request[1]/bsvc:Employee_Reference[1]");
			Date asOf = body.getAsOfMoment() == null ? new Date() : body.getAsOfMoment().toGregorianCalendar().getTime();
			// The answer holds only the custom IDs that are current at the as-of moment. Workday's
			// personal info also carries name, contact, birth and other personal data, which this
			// stub leaves out.
			PersonDataType person = new PersonDataType();
			for (Rec id : WorkerData.customIds(worker, null, asOf)) {
				CustomIdentifierDataType out = new CustomIdentifierDataType();
				out.setCustomID(id.get("ID"));
				out.setCustomIDTypeReference(new CustomIDTypeReferenceType());
				out.getCustomIDTypeReference().setCustomIDTypeName(id.get("Type"));
				person.getCustomIDData().add(out);
			}
			PersonalInfoDataType personal = new PersonalInfoDataType();
			personal.setPersonData(person);
			EmployeePersonalInfoType answer = new EmployeePersonalInfoType();
			answer.setEmployeePersonalInfoData(new EmployeePersonalInfoDataType());
			answer.getEmployeePersonalInfoData().setPersonalInfoData(personal);
			return answer;
		}
	}

	public GetWorkersResponseType getWorkers(GetWorkersRequestType body) throws ValidationFaultMsg {
		synchronized (data) {
			List<Rec> workers = new ArrayList<Rec>(data.workers());
			if (body.getRequestReferences() != null && !body.getRequestReferences().getWorkerReference().isEmpty()) {
				workers.clear();
				int i = 0;
				for (WorkerObjectType ref : body.getRequestReferences().getWorkerReference()) {
					workers.add(worker(ref, "/bsvc:Get_Workers_Request[1]/bsvc:Request_References[1]/bsvc:Worker_Reference[" + (++i) + "]"));
				}
			}
			int count = 100;
			int page = 1;
			// Only Count and Page are read from the response filter. Workday also takes
			// As_Of_Effective_Date and As_Of_Entry_DateTime from it, but this stub ignores both
			// and always pages over the current data.
			if (body.getResponseFilter() != null) {
				count = body.getResponseFilter().getCount() == null ? count : body.getResponseFilter().getCount().intValue();
				page = body.getResponseFilter().getPage() == null ? page : body.getResponseFilter().getPage().intValue();
			}
			List<Rec> onPage = workers.subList(Math.min(workers.size(), (page - 1) * count), Math.min(workers.size(), page * count));
			WorkerResponseGroupType group = body.getResponseGroup();
			boolean roles = group != null && Boolean.TRUE.equals(group.isIncludeRoles());

			GetWorkersResponseType answer = new GetWorkersResponseType();
			answer.setResponseResults(new ResponseResultsType());
			answer.getResponseResults().setTotalResults(new BigDecimal(workers.size()));
			answer.getResponseResults().setTotalPages(new BigDecimal((workers.size() + count - 1) / count));
			answer.getResponseResults().setPageResults(new BigDecimal(onPage.size()));
			answer.getResponseResults().setPage(new BigDecimal(page));
			answer.setResponseData(new WorkersResponseDataType());
			for (Rec w : onPage) {
				// Each returned worker's reference holds only an Employee_ID, and its data holds
				// only the user ID plus roles when they are requested. Workday also gives a WID in
				// the reference, along with the personal, employment and other data that the
				// response group selects.
				WorkerType out = new WorkerType();
				out.setWorkerReference(new WorkerObjectType());
				WorkerObjectIDType emplid = new WorkerObjectIDType();
				emplid.setType("Employee_ID");
				emplid.setValue(w.get("EmployeeID"));
				out.getWorkerReference().getID().add(emplid);
				out.setWorkerData(new WorkerDataType());
				out.getWorkerData().setUserID(w.get("UserID"));
				if (roles) {
					out.getWorkerData().setRoleData(roleData(w));
				}
				answer.getResponseData().getWorker().add(out);
			}
			return answer;
		}
	}

	/** The worker's role assignments, grouped by role. */
	private static WorkerRoleDataType roleData(Rec worker) {
		Map<String, OrganizationRoleForWorkerDataType> byRole = new LinkedHashMap<String, OrganizationRoleForWorkerDataType>();
		for (Rec role : worker.list("role")) {
			String roleId = role.get("OrganizationRoleID");
			OrganizationRoleForWorkerDataType out = byRole.get(roleId);
			if (out == null) {
				out = new OrganizationRoleForWorkerDataType();
				out.setOrganizationRoleReference(new AssignableRoleObjectType());
				out.getOrganizationRoleReference().setDescriptor(roleId);
				AssignableRoleObjectIDType id = new AssignableRoleObjectIDType();
				id.setType("Organization_Role_ID");
				id.setValue(roleId);
				out.getOrganizationRoleReference().getID().add(id);
				byRole.put(roleId, out);
			}
			OrganizationRoleAssignmentForWorkerDataType assignment = new OrganizationRoleAssignmentForWorkerDataType();
			assignment.setAssignmentFrom(role.get("AssignmentFrom"));
			assignment.setRoleAssignerReference(new RoleAssignerObjectType());
			RoleAssignerObjectIDType org = new RoleAssignerObjectIDType();
			org.setType("Organization_Reference_ID");
			org.setValue(role.get("Organization"));
			assignment.getRoleAssignerReference().getID().add(org);
			out.getOrganizationRoleData().add(assignment);
		}
		WorkerRoleDataType roleData = new WorkerRoleDataType();
		roleData.setOrganizationRoleData(new WorkerOrganizationRoleDataType());
		roleData.getOrganizationRoleData().getOrganizationRole().addAll(byRole.values());
		return roleData;
	}

	public void maintainContactInformation(MaintainContactInformationForPersonEventRequestType body) throws ValidationFaultMsg {
		synchronized (data) {
			String xpath = "/bsvc:Maintain_Contact_Information_for_Person_Event_Request[1]/bsvc:Maintain_Contact_Information_Data[1]";
			Rec worker = worker(body.getMaintainContactInformationData().getWorkerReference(), xpath + "/bsvc:Worker_Reference[1]");
			for (EmailAddressInformationDataType email : body.getMaintainContactInformationData().getWorkerContactInformationData().getEmailAddressData()) {
				String address = email.getEmailAddress();
				if (address == null || !address.matches(EMAIL_PATTERN)) {
					throw invalid("Email addresses must be in the format 'xxx@yy.com'", xpath + "/bsvc:Worker_Contact_Information_Data[1]/bsvc:Email_Address_Data[1]/bsvc:Email_Address[1]");
				}
				for (CommunicationMethodUsageInformationDataType usage : email.getUsageData()) {
					for (CommunicationUsageTypeDataType type : usage.getTypeData()) {
						String usageType = null;
						for (CommunicationUsageTypeObjectIDType id : type.getTypeReference().getID()) {
							usageType = "Communication_Usage_Type_ID".equals(id.getType()) ? id.getValue() : usageType;
						}
						writeEmail(worker, address, usageType, Boolean.TRUE.equals(usage.isPublic()));
					}
				}
			}
		}
	}

	/** Adds the address under the usage type, or updates it when the worker has it: it becomes that type's primary address. */
	private static void writeEmail(Rec worker, String address, String usageType, boolean visible) {
		Rec kept = null;
		for (Rec email : worker.list("email")) {
			if (usageType != null && usageType.equalsIgnoreCase(email.get("UsageType"))) {
				email.set("IsPrimary", "false");
			}
			if (address.equalsIgnoreCase(email.get("EmailAddress"))) {
				kept = email;
			}
		}
		if (kept == null) {
			kept = worker.add("email");
			kept.set("EmailAddress", address);
		}
		kept.set("UsageType", usageType);
		kept.set("IsPrimary", "true");
		kept.set("Visibility", visible ? "PUBLIC" : "PRIVATE");
	}

	public void changeOtherIDs(ChangeOtherIDsRequestType body) throws ValidationFaultMsg {
		synchronized (data) {
			String xpath = "/bsvc:Change_Other_IDs_Request[1]/bsvc:Change_Other_IDs_Data[1]";
			Rec worker = worker(body.getChangeOtherIDsData().getWorkerReference(), xpath + "/bsvc:Worker_Reference[1]");
			String now = Rec.lexical(new Date());
			for (CustomIDType change : body.getChangeOtherIDsData().getCustomIdentificationData().getCustomID()) {
				if (Boolean.TRUE.equals(change.isDelete())) {
					String refid = null;
					for (CustomIdentifierReferenceObjectIDType id : change.getCustomIDSharedReference().getID()) {
						refid = "Custom_Identifier_Reference_ID".equals(id.getType()) ? id.getValue() : refid;
					}
					Rec existing = WorkerData.find(WorkerData.customIds(worker, null, new Date()), "RefID", refid);
					if (existing == null) {
						throw invalid("Invalid ID value. '" + refid + "' is not a valid ID value for type = 'Custom_Identifier_Reference_ID'",
							xpath + "/bsvc:Custom_Identification_Data[1]/bsvc:Custom_ID[1]/bsvc:Custom_ID_Shared_Reference[1]");
					}
					existing.set("Deleted", now);
				} else {
					String type = null;
					for (CustomIDTypeObjectIDType id : change.getCustomIDData().getIDTypeReference().getID()) {
						type = "Custom_ID_Type_ID".equals(id.getType()) ? id.getValue() : type;
					}
					Rec added = worker.add("customId");
					added.set("Type", type);
					added.set("ID", change.getCustomIDData().getID());
					added.set("RefID", data.newCustomIdRefid());
					added.set("Added", now);
				}
			}
		}
	}

	public void updateWorkdayAccount(WorkdayAccountForWorkerUpdateType body) throws ValidationFaultMsg {
		synchronized (data) {
			String xpath = "/bsvc:Workday_Account_for_Worker_Update[1]/bsvc:Worker_Reference[1]/bsvc:Employee_Reference[1]";
			Rec worker = employee(body.getWorkerReference().getEmployeeReference(), xpath);
			if (worker.get("UserID") == null) {
				throw invalid("No Workday Account found for referenced Worker.", xpath);
			}
			WorkdayAccountForWorkerDataType account = body.getWorkdayAccountForWorkerData();
			worker.set("UserID", account.getUserName());
			if (account.getPassword() != null) {
				worker.set("Password", account.getPassword());
			}
		}
	}

	/** The worker an employee reference (integration ID of system WD-EMPLID) names. */
	private Rec employee(EmployeeReferenceType ref, String xpath) throws ValidationFaultMsg {
		Rec worker = null;
		if (ref != null && ref.getIntegrationIDReference() != null && ref.getIntegrationIDReference().getID() != null
			&& "WD-EMPLID".equals(ref.getIntegrationIDReference().getID().getSystemID())) {
			worker = data.worker(ref.getIntegrationIDReference().getID().getValue());
		}
		if (worker == null) {
			throw invalid("Employee Reference Integration ID does not exist!", xpath);
		}
		return worker;
	}

	/** The worker a worker reference (ID of type Employee_ID) names. */
	private Rec worker(WorkerObjectType ref, String xpath) throws ValidationFaultMsg {
		String emplid = null;
		for (WorkerObjectIDType id : ref.getID()) {
			emplid = "Employee_ID".equals(id.getType()) ? id.getValue() : emplid;
		}
		Rec worker = data.worker(emplid);
		if (worker == null) {
			throw invalid("Invalid ID value. '" + emplid + "' is not a valid ID value for type = 'Employee_ID'", xpath);
		}
		return worker;
	}

	private static ValidationFaultMsg invalid(String message, String xpath) {
		ValidationErrorType error = new ValidationErrorType();
		error.setMessage(message);
		error.setDetailMessage(message);
		error.setXpath(xpath);
		ValidationFaultType fault = new ValidationFaultType();
		fault.getValidationError().add(error);
		return new ValidationFaultMsg("Validation error occurred. " + message, fault);
	}
}
