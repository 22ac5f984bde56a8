/*
 * Tests servers.Workday against a WorkdayStandin that is published once for the whole class and
 * shut after the last test. publish builds the standin from the wd.* properties and the worker
 * records in stubs/data/workday-workers.xml. It then points the client at the same domain,
 * endpoint names and credentials, so the client's SOAP calls reach that standin.
 */
package edu.nornedor.cit.idm.servers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.workday.WorkdayStandin;
import standin.workday.WorkerData;

/** servers/Workday against the Workday stand-in, published in-process on a free port. */
public class WorkdayOnStandinTest {
	private static WorkdayStandin standin;
	private static Workday workday;

	@BeforeClass
	public static void publish() throws Exception {
		// Port 0 makes the system choose a free port. The socket is closed at once so the standin
		// can bind the same port, which the domain string now carries.
		ServerSocket free = new ServerSocket(0);
		String domain = "http://localhost:" + free.getLocalPort() + "/";
		free.close();
		Properties p = new Properties();
		p.setProperty("wd.domain", domain);
		p.setProperty("wd.tenant", "t");
		p.setProperty("wd.username", "idm");
		p.setProperty("wd.password", "pw");
		p.setProperty("wd.hr.endpoint_soap", "hr");
		p.setProperty("wd.netid_reference_lookup.endpoint_soap", "netidref");
		standin = new WorkdayStandin(p, WorkerData.load(new File("stubs/data/workday-workers.xml")));
		workday = new Workday();
		workday.setDomain(domain);
		workday.setHrEndpoint("hr");
		workday.setNetidReferenceLookupEndpoint("netidref");
		workday.setApiVersion("v30.0");
		// The user name is wd.username "idm" and wd.tenant "t" joined as "idm@t"; the password
		// matches wd.password.
		workday.setUsername("idm@t");
		workday.setPassword("pw");
	}

	@AfterClass
	public static void stop() {
		standin.stop();
	}

	/** Workday's validation fault for an unknown emplid comes back as NotFoundException. */
	@Test(expected = NotFoundException.class)
	public void unknownEmplidIsNotFound() throws Exception {
		workday.lookupAccountNameByEmplid("999");
	}
}
