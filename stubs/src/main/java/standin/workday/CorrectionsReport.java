// Part of the Workday stand-in (see WorkdayStandin): the CRINT148Q report, the workers' events
// with corrections made between the two moments, each with those corrections.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148q.BusinessProcessTypeObjectType;
import report.workday.com.crint148q.CommentObjectType;
import report.workday.com.crint148q.CorrectionType;
import report.workday.com.crint148q.EventObjectType;
import report.workday.com.crint148q.ReportEntryType;
import report.workday.com.crint148q.ReportParametersType;
import report.workday.com.crint148q.ReportPort;
import report.workday.com.crint148q.ResponseFilterType;
import report.workday.com.crint148q.StaffingBusinessProcessType;
import report.workday.com.crint148q.WorkerType;

@WebService(endpointInterface = "report.workday.com.crint148q.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148Q", serviceName = "ReportService", portName = "Report_Port")
public class CorrectionsReport implements ReportPort {
	private final WorkerData data;

	public CorrectionsReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			Date from = Reports.date(params.getFromDateTime());
			Date through = Reports.date(params.getThroughDateTime());
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			for (Rec worker : data.workers()) {
				for (Rec event : worker.list("event")) {
					ReportEntryType entry = Reports.fill(new ReportEntryType(), event, "");
					for (Rec correction : event.list("correction")) {
						if (Reports.within(correction.date("CorrectedDateTimeStamp"), from, through)) {
							CorrectionType out = Reports.fill(new CorrectionType(), correction, "");
							if (correction.get("Comment") != null) {
								CommentObjectType comment = new CommentObjectType();
								comment.setDescriptor(correction.get("Comment"));
								out.getComments().add(comment);
							}
							entry.getCorrection().add(out);
						}
					}
					if (!entry.getCorrection().isEmpty()) {
						entry.setWorker(new WorkerType());
						entry.getWorker().setEmployeeID(worker.get("EmployeeID"));
						entry.setBusinessProcessEvent(Reports.ref(EventObjectType.class, "WID", event.get("WID")));
						entry.setBusinessProcessType(Reports.ref(BusinessProcessTypeObjectType.class, "Business_Process_Type",
							event.get("BusinessProcessType")));
						if (event.get("EffectiveDate") != null) {
							entry.setStaffingBusinessProcess(Reports.fill(new StaffingBusinessProcessType(), event, ""));
						}
						entries.add(entry);
					}
				}
			}
			return entries;
		}
	}
}
