// Part of the Workday stand-in (see WorkdayStandin): the CRINT148J Worker Data report, one worker
// (Employee_ID) as of the effective date, from the worker data.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148j_worker_data.CommunicationUsageAccessObjectType;
import report.workday.com.crint148j_worker_data.CommunicationUsageTypeObjectType;
import report.workday.com.crint148j_worker_data.EMAILSType;
import report.workday.com.crint148j_worker_data.EmployeeTypeObjectType;
import report.workday.com.crint148j_worker_data.EventClassificationCategoryObjectType;
import report.workday.com.crint148j_worker_data.GenderObjectType;
import report.workday.com.crint148j_worker_data.HOMEADDRESSESType;
import report.workday.com.crint148j_worker_data.JobClassificationObjectType;
import report.workday.com.crint148j_worker_data.JobFamilyObjectType;
import report.workday.com.crint148j_worker_data.JobProfileObjectType;
import report.workday.com.crint148j_worker_data.PHONENUMBERSType;
import report.workday.com.crint148j_worker_data.POSITIONSType;
import report.workday.com.crint148j_worker_data.PayRateTypeObjectType;
import report.workday.com.crint148j_worker_data.PhoneDeviceTypeObjectType;
import report.workday.com.crint148j_worker_data.ReportEntryType;
import report.workday.com.crint148j_worker_data.ReportParametersType;
import report.workday.com.crint148j_worker_data.ReportPort;
import report.workday.com.crint148j_worker_data.ResponseFilterType;
import report.workday.com.crint148j_worker_data.WORKADDRESSESType;
import report.workday.com.crint148j_worker_data.WorkerTypeObjectType;

/**
 * Returns one entry for the worker with the given Employee_ID, or an empty list when none matches,
 * built under the shared data lock as of the effective date, or now when that is absent; the
 * filter argument is ignored.
 */
@WebService(endpointInterface = "report.workday.com.crint148j_worker_data.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148J-Worker-Data", serviceName = "ReportService", portName = "Report_Port")
public class WorkerDataReport implements ReportPort {
	private final WorkerData data;

	public WorkerDataReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			Rec worker = data.worker(params.getEmployeeID());
			if (worker == null) {
				return entries;
			}
			Date asOf = params.getEffectiveDate() == null ? new Date() : Reports.date(params.getEffectiveDate());
			ReportEntryType entry = Reports.fill(new ReportEntryType(), worker, "");
			List<Rec> netids = WorkerData.customIds(worker, "NetID", asOf);
			// The last NetID in force at the as-of date is reported.
			entry.setNetID(netids.isEmpty() ? null : netids.get(netids.size() - 1).get("ID"));
			entry.setGender(Reports.ref(GenderObjectType.class, "Gender_Code", worker.get("Gender")));
			entry.setTerminationCategory(Reports.ref(EventClassificationCategoryObjectType.class, "Termination_Category_ID",
				worker.get("TerminationCategory")));
			for (Rec address : worker.list("address")) {
				// Addresses and positions effective after the as-of date are skipped, while emails
				// and phones are reported regardless of date.
				if (address.date("EffectiveDate") != null && address.date("EffectiveDate").after(asOf)) {
					continue;
				}
				if ("WORK".equalsIgnoreCase(address.get("Kind"))) {
					WORKADDRESSESType out = Reports.fill(new WORKADDRESSESType(), address, "WorkAddress");
					usage(out.getWorkAddressVisibility(), out.getWorkAddressUsageType(), address);
					entry.getWORKADDRESSES().add(out);
				} else {
					HOMEADDRESSESType out = Reports.fill(new HOMEADDRESSESType(), address, "HomeAddress");
					usage(out.getHomeAddressVisibility(), out.getHomeAddressUsageType(), address);
					entry.getHOMEADDRESSES().add(out);
				}
			}
			for (Rec email : worker.list("email")) {
				EMAILSType out = Reports.fill(new EMAILSType(), email, "Email");
				usage(out.getEmailVisibility(), out.getEmailUsageType(), email);
				entry.getEMAILS().add(out);
			}
			for (Rec phone : worker.list("phone")) {
				PHONENUMBERSType out = Reports.fill(new PHONENUMBERSType(), phone, "Phone");
				out.setPhoneType(Reports.ref(PhoneDeviceTypeObjectType.class, "Phone_Device_Type_ID", phone.get("DeviceType")));
				usage(out.getPhoneVisibility(), out.getPhoneUsageType(), phone);
				entry.getPHONENUMBERS().add(out);
			}
			for (Rec position : worker.list("position")) {
				if (position.date("EffectiveDate") != null && position.date("EffectiveDate").after(asOf)) {
					continue;
				}
				POSITIONSType out = Reports.fill(new POSITIONSType(), position, "Position");
				out.setIsCornellPrimaryJob(position.bool("IsPrimaryJob"));
				out.setSupervisoryOrgName(Reports.orgName(data, position.get("SupervisoryOrgRefID")));
				out.setJobFamily(Reports.ref(JobFamilyObjectType.class, "Job_Family_ID", position.get("JobFamily")));
				if (position.get("JobFamilyGroup") != null) {
					out.getJobFamilyGroup().add(Reports.ref(JobFamilyObjectType.class, "Job_Family_ID", position.get("JobFamilyGroup")));
				}
				out.setJobClassificationJobFunction(Reports.ref(JobClassificationObjectType.class, "Job_Classification_Reference_ID",
					position.get("JobFunction")));
				out.setJobProfile(Reports.ref(JobProfileObjectType.class, "Job_Profile_ID", position.get("JobProfile")));
				if (position.get("EmployeeType") != null) {
					out.getEmployeeType().add(Reports.ref(EmployeeTypeObjectType.class, "Employee_Type_ID", position.get("EmployeeType")));
				}
				if (position.get("WorkerType") != null) {
					out.getWorkerType().add(Reports.ref(WorkerTypeObjectType.class, "Worker_Type_ID", position.get("WorkerType")));
				}
				out.setPayRateType(Reports.ref(PayRateTypeObjectType.class, "Pay_Rate_Type_ID", position.get("PayRateType")));
				entry.getPOSITIONS().add(out);
			}
			entries.add(entry);
			return entries;
		}
	}

	/** The record's Visibility (Communication_Usage_Access_ID) and UsageType (Communication_Usage_Type_ID), when it has them. */
	private static void usage(List<CommunicationUsageAccessObjectType> visibility, List<CommunicationUsageTypeObjectType> usage, Rec rec) {
		if (rec.get("Visibility") != null) {
			visibility.add(Reports.ref(CommunicationUsageAccessObjectType.class, "Communication_Usage_Access_ID", rec.get("Visibility")));
		}
		if (rec.get("UsageType") != null) {
			usage.add(Reports.ref(CommunicationUsageTypeObjectType.class, "Communication_Usage_Type_ID", rec.get("UsageType")));
		}
	}
}
