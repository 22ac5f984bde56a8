/*
 * Publishes the Workday service in-process on a free local port, loaded with the worker data from
 * stubs/data, and points each report client at it. Expected values are computed from that same
 * data rather than from fixed emplids, so the tests follow changes to the file. publish() runs
 * once before the tests and stop() shuts the service down after them.
 */
package edu.nornedor.cit.idm.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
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
		// Port 0 lets the system choose a free port; the socket is then closed so the service can
		// bind that port.
		ServerSocket s = new ServerSocket(0);
		domain = "http://localhost:" + s.getLocalPort() + "/";
		s.close();
		Properties p = new Properties();
		p.setProperty("wd.domain", domain);
		p.setProperty("wd.username", "isu");
		p.setProperty("wd.tenant", "t");
		p.setProperty("wd.password", "pw");
		// Each report gets the endpoint path raas/ plus its key, the same path client() gives the
		// matching client.
		for (String key : new String[] {"workerdata", "layoff_status", "university_leave_status", "retired_faculty",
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
		// The client user is the username and tenant joined with @, matching wd.username and
		// wd.tenant.
		c.setUsername("isu@t");
		c.setPassword("pw");
		return c;
	}

	/** The workers of the data that have the field (with the value, when one is given). */
	private static List<Rec> workers(String field, String value) {
		// With a null value, any worker with the field matches; otherwise the field must equal the
		// value. The order follows the data, so get(0) is the first match in the file.
		return data.workers().stream().filter(w -> value == null ? w.get(field) != null : value.equals(w.get(field))).collect(Collectors.toList());
	}

	/** The org of the worker's first position. */
	private static String org(String emplid) {
		return data.worker(emplid).list("position").get(0).get("SupervisoryOrgRefID");
	}

	@Test
	public void unknownWorkerIsNotFound() throws Exception {
		try {
			// An emplid that is absent from the data must throw NotFoundException.
			client(new WdRaasWorkerData(), "workerdata").lookupWorkerDataWithoutAffiliationInfo("9999999", null);
			fail("unknown emplid");
		} catch (NotFoundException expected) {
		}
	}

	@Test
	public void staffCleanupReports() throws Exception {
		List<WdDelayedDeprovInfo> layoffs = client(new WdRaasLayoffStatus(), "layoff_status").lookupLayoffStatus();
		// The first worker with any LayoffDate must be the first row of the layoff report, under
		// the org of that worker's first position.
		String laidOff = workers("LayoffDate", null).get(0).get("EmployeeID");
		assertEquals(laidOff, layoffs.get(0).getEmplid());
		assertEquals(org(laidOff), layoffs.get(0).getOrgRefid());
		assertEquals(workers("OnLeave", "true").get(0).get("EmployeeID"), client(new WdRaasUniversityLeaveStatus(), "university_leave_status")
				.lookupUniversityLeaveStatus().get(0).getEmplid());
		List<WdRetiredFacultyInfo> retired = client(new WdRaasRetiredFaculty(), "retired_faculty").lookupRetiredFaculty();
		List<Rec> given = workers("IsRetired", "true");
		// Every retired worker must be reported, and the first one's emeritus flag must match its
		// HasEmeritus value.
		assertEquals(given.size(), retired.size());
		assertEquals(given.get(0).bool("HasEmeritus"), retired.get(0).isEmeritus());
	}

	@Test
	public void netidTheWorkerDoesNotHaveIsNotFound() throws Exception {
		try {
			// A real emplid paired with a NetID that worker does not hold must still be not found.
			client(new WdRaasNetidReferenceLookup(), "netid_reference_lookup")
					.lookupCustomIdentifierReferenceIdByEmplidAndNetid(data.workers().get(0).get("EmployeeID"), "zz999");
			fail("NetID the worker does not have");
		} catch (NotFoundException expected) {
		}
	}
}
