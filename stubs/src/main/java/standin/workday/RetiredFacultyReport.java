// Part of the Workday stand-in (see WorkdayStandin): the CRINT148U Retiree Faculty report, every
// retired worker with a faculty position, and whether they hold emeritus status.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148u_retiree_faculty.ReportEntryType;
import report.workday.com.crint148u_retiree_faculty.ReportParametersType;
import report.workday.com.crint148u_retiree_faculty.ReportPort;
import report.workday.com.crint148u_retiree_faculty.ResponseFilterType;

@WebService(endpointInterface = "report.workday.com.crint148u_retiree_faculty.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148U_Retiree_Faculty", serviceName = "ReportService", portName = "Report_Port")
public class RetiredFacultyReport implements ReportPort {
	private final WorkerData data;

	public RetiredFacultyReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				if (Boolean.TRUE.equals(worker.bool("IsRetired"))
					&& WorkerData.find(worker.list("position"), "JobFamilyGroup", "Faculty") != null) {
					ReportEntryType entry = new ReportEntryType();
					entry.setEmployeeID(worker.get("EmployeeID"));
					entry.setEmeritus(Boolean.TRUE.equals(worker.bool("HasEmeritus")));
					entries.add(entry);
				}
			}
			return entries;
		}
	}
}
