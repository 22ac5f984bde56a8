// Part of the Workday stand-in (see WorkdayStandin): the CRINT148S University Leave Status report,
// every worker on leave, with the leave's start in the report's Layoff_Date field.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148s_university_leave_status.OrganizationObjectType;
import report.workday.com.crint148s_university_leave_status.ReportEntryType;
import report.workday.com.crint148s_university_leave_status.ReportParametersType;
import report.workday.com.crint148s_university_leave_status.ReportPort;
import report.workday.com.crint148s_university_leave_status.ResponseFilterType;

/**
 * Lists every worker whose OnLeave is true, holding the shared data lock and ignoring both the
 * parameters and the filter; the worker's LeaveDate goes into Layoff_Date.
 */
@WebService(endpointInterface = "report.workday.com.crint148s_university_leave_status.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148S_University_Leave_Status", serviceName = "ReportService", portName = "Report_Port")
public class UniversityLeaveStatusReport implements ReportPort {
	private final WorkerData data;

	public UniversityLeaveStatusReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				if (Boolean.TRUE.equals(worker.bool("OnLeave"))) {
					ReportEntryType entry = Reports.fill(new ReportEntryType(), worker, "");
					entry.setLayoffDate(worker.cal("LeaveDate"));
					String org = Reports.orgRefid(worker);
					entry.setSupervisoryOrganization(Reports.ref(OrganizationObjectType.class, "Organization_Reference_ID", org));
					if (org != null) {
						entry.getSupervisoryOrganization().setDescriptor(Reports.orgName(data, org));
					}
					entries.add(entry);
				}
			}
			return entries;
		}
	}
}
