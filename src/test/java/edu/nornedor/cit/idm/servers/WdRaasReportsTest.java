package edu.nornedor.cit.idm.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgMemberInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import standin.workday.Rec;
import standin.workday.WorkdayStandin;
import standin.workday.WorkerData;

/** The Workday report clients against the Workday stand-in, published in-process from stubs/data. */
public class WdRaasReportsTest {
	private static WorkdayStandin standin;
	/** The worker data the stand-in answers from: the expected values are taken from it. */
	private static WorkerData data;
	private static String domain;

	@BeforeClass
	public static void publish() throws Exception {
		ServerSocket s = new ServerSocket(0);
		domain = "http://localhost:" + s.getLocalPort() + "/";
		s.close();
		Properties p = new Properties();
		p.setProperty("wd.domain", domain);
		p.setProperty("wd.username", "isu");
		p.setProperty("wd.tenant", "t");
		p.setProperty("wd.password", "pw");
		for (String key : new String[] {"workerdata", "workerdata_changes", "emplid_changes", "rescinds", "corrections",
				"supervisoryorg", "org_role", "layoff_status", "university_leave_status", "retired_faculty", "i9_completed",
				"netid_reference_lookup"}) {
			p.setProperty("wd." + key + ".endpoint_soap", "raas/" + key);
		}
		data = WorkerData.load(new File("stubs/data/workday-workers.xml"));
		standin = new WorkdayStandin(p, data);
	}

	@AfterClass
	public static void stop() {
		standin.stop();
	}

	private static <T extends WdSoapWebService> T client(T c, String key) {
		c.setDomain(domain);
		c.setEndpoint("raas/" + key);
		c.setUsername("isu@t");
		c.setPassword("pw");
		return c;
	}

	private static Date at(String when) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when);
	}

	/** The workers of the data that have the field (with the value, when one is given). */
	private static List<Rec> workers(String field, String value) {
		return data.workers().stream().filter(w -> value == null ? w.get(field) != null : value.equals(w.get(field))).collect(Collectors.toList());
	}

	/** The first event of the data that the test accepts. */
	private static Rec event(Predicate<Rec> test) {
		return data.workers().stream().flatMap(w -> w.list("event").stream()).filter(test).findFirst().get();
	}

	/** The org of the worker's first position. */
	private static String org(String emplid) {
		return data.worker(emplid).list("position").get(0).get("SupervisoryOrgRefID");
	}

	@Test
	public void workerDataOfOneWorker() throws Exception {
		WdRaasWorkerData raas = client(new WdRaasWorkerData(), "workerdata");
		Rec w = data.workers().get(0);
		PersonInfo p = raas.lookupWorkerDataWithoutAffiliationInfo(w.get("EmployeeID"), null);
		assertEquals(WorkerData.netid(w), p.getNetid());
		assertEquals(w.list("position").get(0).get("PositionID"), p.getJobs().get(0).get("Position ID"));
		int cuas = 0;
		for (EmailAddress e : p.getEmails()) {
			cuas += e.isCuas() ? 1 : 0;
		}
		assertEquals(1, cuas);
		try {
			raas.lookupWorkerDataWithoutAffiliationInfo("9999999", null);
			fail("unknown emplid");
		} catch (NotFoundException expected) {
		}
	}

	@Test
	public void changesRescindsAndCorrectionsInAWindow() throws Exception {
		List<WorkerDataChangeInfo> changes = client(new WdRaasWorkerDataChanges(), "workerdata_changes")
				.lookupWorkerDataChanges(at("2025-03-03 00:00"), at("2025-03-31 00:00"));
		assertFalse(changes.isEmpty());
		for (WorkerDataChangeInfo change : changes) {
			assertEquals(org(change.getEmplid()), change.getOrgRefid());
		}
		assertEquals(workers("EmployeeIDChanged", null).get(0).get("EmployeeID"), client(new WdRaasEmplidChanges(), "emplid_changes")
				.lookupEmplidChanges(at("2025-03-01 00:00"), at("2025-03-31 00:00")).get(0).getEmplid());
		List<WorkdayEventRescindInfo> rescinds = client(new WdRaasRescinds(), "rescinds").lookupRescinds(at("2025-03-05 12:00"));
		assertEquals(event(e -> e.get("DateRescinded") != null).get("WID"), rescinds.get(0).getEventWid());
		List<WorkdayEventCorrectionInfo> corrections = client(new WdRaasCorrections(), "corrections")
				.lookupCorrections(at("2025-03-01 00:00"), at("2025-03-31 00:00"));
		Rec corrected = event(e -> !e.list("correction").isEmpty());
		assertEquals(1, corrections.size());
		assertEquals(corrected.get("WID"), corrections.get(0).getEventWid());
		// the comments of a correction, each followed by "; "
		assertEquals(corrected.list("correction").get(0).get("Comment") + "; ", corrections.get(0).getCorrectorComments());
	}

	@Test
	public void orgTreeAndRoleMembers() throws Exception {
		List<WdOrgInfo> orgs = client(new WdRaasSupervisoryOrg(), "supervisoryorg").lookupOrgData("PM-Cornell University");
		assertEquals(data.orgs().size(), orgs.size());
		for (WdOrgInfo o : orgs) {
			// a root has no superior: ""
			String superior = data.org(o.getRefid()).get("Superior");
			assertEquals(superior == null ? "" : superior, o.getSuperior_refid());
			for (WdOrgMemberInfo m : o.getMembers()) {
				assertEquals(o.getRefid(), org(m.getEmplid()));
			}
		}
		List<WdOrgRoleInfo> members = client(new WdRaasOrgRole(), "org_role").lookupOrgRoleMembers("Hire Initiator");
		List<Rec> holders = data.workers().stream().filter(w -> w.list("role").stream()
				.anyMatch(r -> r.get("OrganizationRoleID").equals("Hire Initiator"))).collect(Collectors.toList());
		assertEquals(holders.size(), members.size());
		assertEquals(holders.get(0).get("EmployeeID"), members.get(0).getEmplid());
	}

	@Test
	public void staffCleanupReports() throws Exception {
		List<WdDelayedDeprovInfo> layoffs = client(new WdRaasLayoffStatus(), "layoff_status").lookupLayoffStatus();
		String laidOff = workers("LayoffDate", null).get(0).get("EmployeeID");
		assertEquals(laidOff, layoffs.get(0).getEmplid());
		assertEquals(org(laidOff), layoffs.get(0).getOrgRefid());
		assertEquals(workers("OnLeave", "true").get(0).get("EmployeeID"), client(new WdRaasUniversityLeaveStatus(), "university_leave_status")
				.lookupUniversityLeaveStatus().get(0).getEmplid());
		List<WdRetiredFacultyInfo> retired = client(new WdRaasRetiredFaculty(), "retired_faculty").lookupRetiredFaculty();
		List<Rec> given = workers("IsRetired", "true");
		assertEquals(given.size(), retired.size());
		assertEquals(given.get(0).bool("HasEmeritus"), retired.get(0).isEmeritus());
	}

	@Test
	public void provisioningLookups() throws Exception {
		WdRaasI9CompletionAndHireInitiator i9 = client(new WdRaasI9CompletionAndHireInitiator(), "i9_completed");
		Rec hire = event(e -> e.get("InitiatorNetID") != null);
		String hired = workers("EmployeeID", null).stream().filter(w -> w.list("event").contains(hire)).findFirst().get().get("EmployeeID");
		assertEquals(hire.get("InitiatorNetID"), i9.lookupI9CompletedForEmplid(hired).getHireInitiatorNetid());
		assertFalse(i9.lookupI9CompletedForEmplid(workers("I9IsBlank", "true").get(0).get("EmployeeID")).isI9Completed());
		WdRaasNetidReferenceLookup netids = client(new WdRaasNetidReferenceLookup(), "netid_reference_lookup");
		Rec w = data.workers().get(0);
		assertEquals(w.list("customId").get(0).get("RefID"), netids.lookupCustomIdentifierReferenceIdByEmplidAndNetid(w.get("EmployeeID"), WorkerData.netid(w)));
		try {
			netids.lookupCustomIdentifierReferenceIdByEmplidAndNetid(w.get("EmployeeID"), "zz999");
			fail("NetID the worker does not have");
		} catch (NotFoundException expected) {
		}
	}
}
