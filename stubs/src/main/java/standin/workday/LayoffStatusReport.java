// Part of the Workday stand-in (see WorkdayStandin): the CRINT148Q Layoff Status report, every
// worker with a layoff date.

package standin.workday;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148q_layoff_status.OrganizationObjectType;
import report.workday.com.crint148q_layoff_status.ReportEntryType;
import report.workday.com.crint148q_layoff_status.ReportParametersType;
import report.workday.com.crint148q_layoff_status.ReportPort;
import report.workday.com.crint148q_layoff_status.ResponseFilterType;

@WebService(endpointInterface = "report.workday.com.crint148q_layoff_status.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148Q_Layoff_Status", serviceName = "ReportService", portName = "Report_Port")
public class LayoffStatusReport implements ReportPort {
	private final WorkerData data;

	public LayoffStatusReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				if (worker.get("LayoffDate") != null) {
					ReportEntryType entry = Reports.fill(new ReportEntryType(), worker, "");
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
