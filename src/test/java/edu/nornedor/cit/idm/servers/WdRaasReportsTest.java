package edu.nornedor.cit.idm.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import standin.workday.WorkdayStandin;
import standin.workday.WorkerData;

/** The Workday report clients against the Workday stand-in, published in-process from stubs/data. */
public class WdRaasReportsTest {
	private static WorkdayStandin standin;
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
		standin = new WorkdayStandin(p, WorkerData.load(new File("stubs/data/workday-workers.xml")));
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

	@Test
	public void workerDataOfOneWorker() throws Exception {
		WdRaasWorkerData raas = client(new WdRaasWorkerData(), "workerdata");
		PersonInfo p = raas.lookupWorkerDataWithoutAffiliationInfo("1000001", null);
		assertEquals("abc123", p.getNetid());
		assertEquals("P0001", p.getJobs().get(0).get("Position ID"));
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
		assertEquals(2, changes.size());
		assertEquals("ORG-IT", changes.get(0).getOrgRefid());
		assertEquals("1000005", client(new WdRaasEmplidChanges(), "emplid_changes")
				.lookupEmplidChanges(at("2025-03-01 00:00"), at("2025-03-31 00:00")).get(0).getEmplid());
		List<WorkdayEventRescindInfo> rescinds = client(new WdRaasRescinds(), "rescinds").lookupRescinds(at("2025-03-05 12:00"));
		assertEquals("e0a1000002", rescinds.get(0).getEventWid());
		List<WorkdayEventCorrectionInfo> corrections = client(new WdRaasCorrections(), "corrections")
				.lookupCorrections(at("2025-03-01 00:00"), at("2025-03-31 00:00"));
		assertEquals(1, corrections.size());
		assertEquals("Corrected the effective date; ", corrections.get(0).getCorrectorComments());
	}

	@Test
	public void orgTreeAndRoleMembers() throws Exception {
		List<WdOrgInfo> orgs = client(new WdRaasSupervisoryOrg(), "supervisoryorg").lookupOrgData("PM-Cornell University");
		assertEquals(3, orgs.size());
		assertEquals("PM-Cornell University", orgs.get(1).getSuperior_refid());
		assertEquals(1, orgs.get(1).getMembers().size());
		assertEquals("1000003", orgs.get(1).getMembers().get(0).getEmplid());
		List<WdOrgRoleInfo> members = client(new WdRaasOrgRole(), "org_role").lookupOrgRoleMembers("Hire Initiator");
		assertEquals(2, members.size());
		assertEquals("1000001", members.get(0).getEmplid());
	}

	@Test
	public void staffCleanupReports() throws Exception {
		List<WdDelayedDeprovInfo> layoffs = client(new WdRaasLayoffStatus(), "layoff_status").lookupLayoffStatus();
		assertEquals("1000006", layoffs.get(0).getEmplid());
		assertEquals("ORG-IT", layoffs.get(0).getOrgRefid());
		assertEquals("1000005", client(new WdRaasUniversityLeaveStatus(), "university_leave_status")
				.lookupUniversityLeaveStatus().get(0).getEmplid());
		List<WdRetiredFacultyInfo> retired = client(new WdRaasRetiredFaculty(), "retired_faculty").lookupRetiredFaculty();
		assertEquals(1, retired.size());
		assertTrue(retired.get(0).isEmeritus());
	}

	@Test
	public void provisioningLookups() throws Exception {
		assertEquals("abc123", client(new WdRaasI9CompletionAndHireInitiator(), "i9_completed")
				.lookupI9CompletedForEmplid("1000003").getHireInitiatorNetid());
		assertFalse(client(new WdRaasI9CompletionAndHireInitiator(), "i9_completed").lookupI9CompletedForEmplid("1000005").isI9Completed());
		WdRaasNetidReferenceLookup netids = client(new WdRaasNetidReferenceLookup(), "netid_reference_lookup");
		assertEquals("CUSTOM_IDENTIFIER_REFERENCE_ID-101", netids.lookupCustomIdentifierReferenceIdByEmplidAndNetid("1000001", "abc123"));
		try {
			netids.lookupCustomIdentifierReferenceIdByEmplidAndNetid("1000001", "zz999");
			fail("NetID the worker does not have");
		} catch (NotFoundException expected) {
		}
	}
}
