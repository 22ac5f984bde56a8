// Part of the Workday stand-in (see WorkdayStandin): the CRINT148O report, the workers holding each
// requested organization role (Organization_Role_ID); a role no worker holds is refused as Workday
// refuses an unknown ID.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148o.AssignableRoleObjectType;
import report.workday.com.crint148o.ReportEntryType;
import report.workday.com.crint148o.ReportParametersType;
import report.workday.com.crint148o.ReportPort;
import report.workday.com.crint148o.ResponseFilterType;
import report.workday.com.crint148o.ValidationErrorType;
import report.workday.com.crint148o.ValidationFaultMsg;
import report.workday.com.crint148o.ValidationFaultType;
import report.workday.com.crint148o.WorkerObjectType;

@WebService(endpointInterface = "report.workday.com.crint148o.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148O", serviceName = "ReportService", portName = "Report_Port")
public class OrgRoleReport implements ReportPort {
	private final WorkerData data;

	public OrgRoleReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) throws ValidationFaultMsg {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (AssignableRoleObjectType role : params.getRole()) {
				String roleId = Reports.id(role.getID(), "Organization_Role_ID");
				ReportEntryType entry = new ReportEntryType();
				entry.setOrganizationRoleID(roleId);
				for (Rec worker : data.workers()) {
					if (WorkerData.find(worker.list("role"), "OrganizationRoleID", roleId) != null) {
						WorkerObjectType member = Reports.ref(WorkerObjectType.class, "Employee_ID", worker.get("EmployeeID"));
						member.setDescriptor(Reports.name(worker));
						entry.getMember().add(member);
					}
				}
				if (entry.getMember().isEmpty()) {
					String message = "Invalid ID value. '" + roleId + "' is not a valid ID value for type = 'Organization_Role_ID'";
					ValidationErrorType error = new ValidationErrorType();
					error.setMessage(message);
					ValidationFaultType fault = new ValidationFaultType();
					fault.getValidationError().add(error);
					throw new ValidationFaultMsg("Validation error occurred. " + message, fault);
				}
				entries.add(entry);
			}
			return entries;
		}
	}
}
