// Part of the Workday stand-in (see WorkdayStandin): the CRINT148W report, a worker's I-9 status
// with each of its hires (initiator NetID and effective date), one entry per hire.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148w_final.ReportEntryType;
import report.workday.com.crint148w_final.ReportParametersType;
import report.workday.com.crint148w_final.ReportPort;
import report.workday.com.crint148w_final.ResponseFilterType;
import report.workday.com.crint148w_final.WorkerType;

@WebService(endpointInterface = "report.workday.com.crint148w_final.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148W_Final", serviceName = "ReportService", portName = "Report_Port")
public class I9Report implements ReportPort {
	private final WorkerData data;

	public I9Report(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			Rec worker = data.worker(params.getEmployeeID());
			if (worker == null) {
				return entries;
			}
			for (Rec event : worker.list("event")) {
				if ("Hire".equalsIgnoreCase(event.get("BusinessProcessType"))) {
					entries.add(entry(worker, event));
				}
			}
			if (entries.isEmpty()) {
				entries.add(entry(worker, new Rec()));
			}
			return entries;
		}
	}

	private static ReportEntryType entry(Rec worker, Rec hire) {
		ReportEntryType entry = Reports.fill(new ReportEntryType(), hire, "");
		entry.setWorker(Reports.fill(new WorkerType(), worker, ""));
		return entry;
	}
}
