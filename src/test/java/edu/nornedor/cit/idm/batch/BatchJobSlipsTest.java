package edu.nornedor.cit.idm.batch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import jobs.JobRun;

/** Batch jobs on the sample people: what they write or compare on good input. */
public class BatchJobSlipsTest {
	@Test
	public void entitlementsFromTheDatabaseAreAddedToTheDirectoryOnes() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			job.sql("idm", "insert into prov_entitlements (netid, entitlement) values ('abc123', 'box')");
			String abc123 = "uid=abc123,ou=People,o=cornell university,c=us";
			job.directory.modify(abc123, new Modification(ModificationType.ADD, "cornelleduentitlements", "lync"));
			job.settings("LdapEntitlementsAddFromDB.properties");
			assertEquals(job.out, 0, job.run(null, LdapEntitlementsAddFromDB.class));
			String[] now = job.directory.getEntry(abc123).getAttributeValues("cornelleduentitlements");
			Arrays.sort(now);
			assertArrayEquals(new String[] { "box", "exchange", "lync" }, now);
		}
	}

	@Test
	public void verifyRefGroupUgradSkipsDisabledFeedLines() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			File feed = new File(job.dir, "ugrad.txt");
			Files.write(feed.toPath(), String.format("%-20s%-11s%-30s%-15s%-4s%s%n", "DISABLEab12", "1000009", "student", "as", "ac", "n").getBytes());
			job.settings("VerifyRefGroup.properties");
			assertEquals(job.out, 0, job.run(null, VerifyRefGroupUgrad.class, feed.getPath()));
			assertTrue(job.out, job.out.contains("VerifyRefGroupUGrad All done."));
			assertFalse(job.out, job.out.contains("disableab12"));
		}
	}
}
