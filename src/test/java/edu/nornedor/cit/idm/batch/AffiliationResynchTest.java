package edu.nornedor.cit.idm.batch;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.Standins;

/** AffiliationResynch, as its main runs it, on the sample people (ar2's entry is behind the database). */
public class AffiliationResynchTest {
	@Test
	public void rewritesTheEntriesThatDifferFromTheDatabase() throws Exception {
		Properties p = Standins.idm("resynch");
		p.setProperty("config", "test");
		InMemoryDirectoryServer ds = Standins.directory(p);
		try {
			AffiliationResynch job = new AffiliationResynch();
			job.setProperties(p);
			assertTrue(job.init());
			assertTrue(job.process());
			String ar2 = "uid=ar2,ou=People,o=cornell university,c=us";
			assertArrayEquals(new String[] { "staff", "student" }, ds.getEntry(ar2).getAttributeValues("cornelleduaffiliation"));
			assertEquals("staff", ds.getEntry(ar2).getAttributeValue("edupersonprimaryaffiliation"));
			assertEquals("ar2@exchange.cornell.edu", ds.getEntry(ar2).getAttributeValue("mailRoutingAddress"));
			assertNull(ds.getEntry("uid=abc123,ou=People,o=cornell university,c=us").getAttributeValue("cornelleduentitlementstime"));
		} finally {
			ds.shutDown(true);
		}
	}
}
