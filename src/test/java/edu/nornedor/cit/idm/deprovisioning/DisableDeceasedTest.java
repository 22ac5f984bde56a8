/*
 * Runs DisableDeceased's main on the sample data and checks that dd1 is disabled in AD, gone from
 * the KDC file and marked D in the IdM database.
 */
package edu.nornedor.cit.idm.deprovisioning;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import jobs.JobRun;

/** DisableDeceased, as its main runs it, on the sample people: dd1 died a month ago. */
public class DisableDeceasedTest {
	@Test
	public void disablesTheDeceasedEverywhere() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			// The job reads Deprovisioning.properties; it must exit with 0 and its output must
			// contain ok=true.
			assertEquals(job.out, 0, job.run(null, DisableDeceased.class, job.settings("Deprovisioning.properties")));
			assertTrue(job.out, job.out.contains("ok=true"));
			// A userAccountControl of 2 is AD's account-disabled flag with no other flag set.
			assertEquals("2", job.ad.getEntry("cn=dd1,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example")
					.getAttributeValue("userAccountControl"));
			// The line the KDC file held for dd1 must no longer be there.
			assertFalse(Files.readString(job.kdc().toPath()).contains("dd1\t-\t1700000000\t0"));
			// Both provisioning_master and alias must show state D for dd1.
			try (Connection c = job.db("idm"); ResultSet r = c.createStatement().executeQuery(
					"select p.state, a.state from provisioning_master p join alias a on a.netid = p.netid where p.netid = 'dd1'")) {
				assertTrue(r.next());
				assertEquals("D", r.getString(1));
				assertEquals("D", r.getString(2));
			}
		}
	}
}
