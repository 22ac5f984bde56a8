// Part of the Workday stand-in (see WorkdayStandin): the CRINT148E Worker Employee ID Changes
// report, the workers whose Employee ID changed between the two moments.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148e_worker_employeeid_changes.ReportEntryType;
import report.workday.com.crint148e_worker_employeeid_changes.ReportParametersType;
import report.workday.com.crint148e_worker_employeeid_changes.ReportPort;
import report.workday.com.crint148e_worker_employeeid_changes.ResponseFilterType;

@WebService(endpointInterface = "report.workday.com.crint148e_worker_employeeid_changes.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148E-Worker-EmployeeID-Changes", serviceName = "ReportService", portName = "Report_Port")
public class EmplidChangesReport implements ReportPort {
	private final WorkerData data;

	public EmplidChangesReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				if (Reports.within(worker.date("EmployeeIDChanged"), Reports.date(params.getFromDateTime()), Reports.date(params.getThroughDateTime()))) {
					ReportEntryType entry = new ReportEntryType();
					entry.setEmployeeID(worker.get("EmployeeID"));
					entries.add(entry);
				}
			}
			return entries;
		}
	}
}
