/*
 * Runs AffiliationResynch's main on the sample data. It checks that ar2's directory entry is
 * rewritten from the database with both affiliations, staff as the primary one and the Exchange
 * routing address. abc123's entry is left without an entitlements time.
 */
package edu.nornedor.cit.idm.batch;

import static org.junit.Assert.*;

import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;

import jobs.JobRun;

/** AffiliationResynch, as its main runs it, on the sample people (ar2's entry is behind the database). */
public class AffiliationResynchTest {
	@Test
	public void rewritesTheEntriesThatDifferFromTheDatabase() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			job.settings("ProcessDirectoryChanges.properties");
			// An exit code of 0 is not enough on its own; the job's output must also report
			// success=true.
			assertEquals(job.out, 0, job.run(null, AffiliationResynch.class));
			assertTrue(job.out, job.out.contains("success=true"));
			Entry ar2 = job.directory.getEntry("uid=ar2,ou=People,o=cornell university,c=us");
			assertArrayEquals(new String[] { "staff", "student" }, ar2.getAttributeValues("cornelleduaffiliation"));
			assertEquals("staff", ar2.getAttributeValue("edupersonprimaryaffiliation"));
			assertEquals("ar2@exchange.cornell.edu", ar2.getAttributeValue("mailRoutingAddress"));
			assertNull(job.directory.getEntry("uid=abc123,ou=People,o=cornell university,c=us").getAttributeValue("cornelleduentitlementstime"));
		}
	}
}
