// Part of the Workday stand-in (see WorkdayStandin): the CRINT148N NetID Reference Lookup report, a
// worker's NetID custom IDs now, each with its Custom_Identifier_Reference_ID.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148n_netid_reference_lookup.PublicOtherIDsType;
import report.workday.com.crint148n_netid_reference_lookup.ReportEntryType;
import report.workday.com.crint148n_netid_reference_lookup.ReportParametersType;
import report.workday.com.crint148n_netid_reference_lookup.ReportPort;
import report.workday.com.crint148n_netid_reference_lookup.ResponseFilterType;

@WebService(endpointInterface = "report.workday.com.crint148n_netid_reference_lookup.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148N_NetID_Reference_Lookup", serviceName = "ReportService", portName = "Report_Port")
public class NetidReferenceReport implements ReportPort {
	private final WorkerData data;

	public NetidReferenceReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			Rec worker = data.worker(params.getEmployeeID());
			if (worker != null) {
				ReportEntryType entry = new ReportEntryType();
				for (Rec id : WorkerData.customIds(worker, "NetID", new Date())) {
					PublicOtherIDsType out = new PublicOtherIDsType();
					out.setNetID(id.get("ID"));
					out.setNetIDReferenceID(id.get("RefID"));
					entry.getPublicOtherIDs().add(out);
				}
				entries.add(entry);
			}
			return entries;
		}
	}
}
