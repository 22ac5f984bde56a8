// Part of the Workday stand-in (see WorkdayStandin): the CRINT148H Supervisory Organizations
// report, the organization named by the parameter and every organization below it, with manager,
// owner and the workers holding a position in it now.

package standin.workday;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import report.workday.com.crint148h_supervisory_organizations.ManagerType;
import report.workday.com.crint148h_supervisory_organizations.ManagersAssignedPositionType;
import report.workday.com.crint148h_supervisory_organizations.MemberType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationObjectType;
import report.workday.com.crint148h_supervisory_organizations.OrganizationSubtypeObjectType;
import report.workday.com.crint148h_supervisory_organizations.OwnerType;
import report.workday.com.crint148h_supervisory_organizations.ReportEntryType;
import report.workday.com.crint148h_supervisory_organizations.ReportParametersType;
import report.workday.com.crint148h_supervisory_organizations.ReportPort;
import report.workday.com.crint148h_supervisory_organizations.ResponseFilterType;
import report.workday.com.crint148h_supervisory_organizations.SuperiorOrgType;

/**
 * Answers from the shared worker data while holding its lock. It starts from the parameter's
 * organization and returns nothing if that is missing or unknown. Then it adds each organization
 * whose Superior is that one, depth first. Each entry lists the workers holding a position there
 * now, except its manager. The filter argument is ignored.
 */
@WebService(endpointInterface = "report.workday.com.crint148h_supervisory_organizations.ReportPort",
	targetNamespace = "urn:com.workday.report/CRINT148H-Supervisory-Organizations", serviceName = "ReportService", portName = "Report_Port")
public class SupervisoryOrgReport implements ReportPort {
	private final WorkerData data;

	public SupervisoryOrgReport(WorkerData data) {
		this.data = data;
	}

	public List<ReportEntryType> executeReport(ReportParametersType params, ResponseFilterType filter) {
		synchronized (data) {
			List<ReportEntryType> entries = new ArrayList<ReportEntryType>();
			String root = params.getOrganization() == null ? null
				: Reports.id(params.getOrganization().getID(), "Organization_Reference_ID");
			Rec org = data.org(root);
			if (org != null) {
				addTree(org, entries, new Date());
			}
			return entries;
		}
	}

	/** The org's entry, then those of the orgs whose superior it is, depth first. */
	private void addTree(Rec org, List<ReportEntryType> entries, Date now) {
		String refid = org.get("RefID");
		ReportEntryType entry = new ReportEntryType();
		entry.setOrganizationReferenceID(refid);
		entry.setOrganizationName(org.get("Name"));
		entry.setOrganizationCode(org.get("Code"));
		entry.setInactive(Boolean.TRUE.equals(org.bool("Inactive")));
		entry.setOrganizationLevelFromTop(new BigDecimal(org.get("Level") == null ? "1" : org.get("Level")));
		entry.setOrganizationSubtype(Reports.ref(OrganizationSubtypeObjectType.class, "Organization_Subtype_ID", org.get("Subtype")));
		OrganizationObjectType description = Reports.ref(OrganizationObjectType.class, "Organization_Reference_ID", refid);
		description.setDescriptor(org.get("Name"));
		entry.setOrganizationDescription(description);
		if (org.get("Superior") != null) {
			entry.setSuperiorOrg(new SuperiorOrgType());
			entry.getSuperiorOrg().setSuperiorOrgRefID(org.get("Superior"));
		}
		if (org.get("ManagerEmployeeID") != null) {
			entry.setManager(new ManagerType());
			entry.getManager().setManagerEmployeeID(org.get("ManagerEmployeeID"));
		}
		if (org.get("ManagerPositionID") != null) {
			ManagersAssignedPositionType position = new ManagersAssignedPositionType();
			position.setManagerPositionID(org.get("ManagerPositionID"));
			entry.getManagersAssignedPosition().add(position);
		}
		Rec owner = data.worker(org.get("OwnerEmployeeID"));
		if (owner != null) {
			entry.setOwner(new OwnerType());
			entry.getOwner().setOwnerEmployeeID(owner.get("EmployeeID"));
			entry.getOwner().setOwnerName(Reports.name(owner));
		}
		for (Rec worker : data.workers()) {
			// the members are the org's workers but its manager (ProcessWDOrgs adds the manager itself)
			if (worker.get("EmployeeID").equals(org.get("ManagerEmployeeID"))) {
				continue;
			}
			for (Rec position : worker.list("position")) {
				if (refid.equals(position.get("SupervisoryOrgRefID")) && Reports.held(position, now)) {
					MemberType member = new MemberType();
					member.setMemberEmployeeID(worker.get("EmployeeID"));
					member.setMemberName(Reports.name(worker));
					entry.getMember().add(member);
					break;
				}
			}
		}
		entries.add(entry);
		for (Rec child : data.orgs()) {
			if (refid.equals(child.get("Superior"))) {
				addTree(child, entries, now);
			}
		}
	}
}
