// Part of the Workday stand-in (see WorkdayStandin): the CRINT148D Worker Data Changes report, the
// workers' events completed between the two moments, grouped by worker.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148d_worker_data_changes.BusinessProcessTypeObjectType;
import report.workday.com.crint148d_worker_data_changes.OrganizationObjectType;
import report.workday.com.crint148d_worker_data_changes.ReportEntryType;
import report.workday.com.crint148d_worker_data_changes.ReportParametersType;
import report.workday.com.crint148d_worker_data_changes.ReportPort;
import report.workday.com.crint148d_worker_data_changes.ResponseFilterType;
import report.workday.com.crint148d_worker_data_changes.WORKEREVENTType;

/**
 * Holding the shared data lock, gathers each worker's events whose DateTimeCompleted falls within
 * the From and Through moments, giving one entry per worker with at least one such event; the
 * filter argument is ignored.
 */
@WebService(endpointInterface = "report.workday.com.crint148d_worker_data_changes.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148D-Worker-Data-Changes", serviceName = "ReportService", portName = "Report_Port")
public class WorkerDataChangesReport implements ReportPort {
	private final WorkerData data;

	public WorkerDataChangesReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			Date from = Reports.date(params.getFromDateTime());
			Date through = Reports.date(params.getThroughDateTime());
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				ReportEntryType entry = new ReportEntryType();
				for (Rec event : worker.list("event")) {
					if (Reports.within(event.date("DateTimeCompleted"), from, through)) {
						WORKEREVENTType out = Reports.fill(new WORKEREVENTType(), event, "");
						out.setBusinessProcessType(Reports.ref(BusinessProcessTypeObjectType.class, "Business_Process_Type",
							event.get("BusinessProcessType")));
						entry.getWORKEREVENT().add(out);
					}
				}
				if (!entry.getWORKEREVENT().isEmpty()) {
					entry.setEmployeeID(worker.get("EmployeeID"));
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
