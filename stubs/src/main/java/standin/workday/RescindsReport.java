// Part of the Workday stand-in (see WorkdayStandin): the CRINT148P report, the workers' events
// rescinded on the given day.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148p.BusinessProcessTypeObjectType;
import report.workday.com.crint148p.EventObjectType;
import report.workday.com.crint148p.ReportEntryType;
import report.workday.com.crint148p.ReportParametersType;
import report.workday.com.crint148p.ReportPort;
import report.workday.com.crint148p.ResponseFilterType;
import report.workday.com.crint148p.WorkerType;

@WebService(endpointInterface = "report.workday.com.crint148p.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148P", serviceName = "ReportService", portName = "Report_Port")
public class RescindsReport implements ReportPort {
	private final WorkerData data;

	public RescindsReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			Date day = Reports.date(params.getDateRescinded());
			for (Rec worker : data.workers()) {
				for (Rec event : worker.list("event")) {
					if (Reports.sameDay(event.date("DateRescinded"), day)) {
						ReportEntryType entry = Reports.fill(new ReportEntryType(), event, "");
						entry.setWorker(new WorkerType());
						entry.getWorker().setEmployeeID(worker.get("EmployeeID"));
						entry.setBusinessProcessEvent(Reports.ref(EventObjectType.class, "WID", event.get("WID")));
						entry.setBusinessProcessType(Reports.ref(BusinessProcessTypeObjectType.class, "Business_Process_Type",
							event.get("BusinessProcessType")));
						entries.add(entry);
					}
				}
			}
			return entries;
		}
	}
}
