/*
 * Tests for the deprovisioning jobs that act on single accounts or group accounts: each seeds the
 * idm database, the directory, AD or the KDC file, runs the job's main through ok or job.run, and
 * checks what was removed or changed. Seeding and reading use the helpers imported statically from
 * DeprovisioningCleanupJobsTest, plus the private entitlements and principal defined below.
 * File-driven jobs take as arguments the path job.file returns and then the settings String.
 */
package jobs;

import static jobs.DeprovisioningCleanupJobsTest.adAccount;
import static jobs.DeprovisioningCleanupJobsTest.candidate;
import static jobs.DeprovisioningCleanupJobsTest.ok;
import static jobs.DeprovisioningCleanupJobsTest.person;
import static jobs.DeprovisioningCleanupJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.deprovisioning.DeleteMITPrincsFromFile;
import edu.nornedor.cit.idm.deprovisioning.DeleteSpecials;
import edu.nornedor.cit.idm.deprovisioning.EgaDeleter;
import edu.nornedor.cit.idm.deprovisioning.ExchangeRemovalFromFile;
import edu.nornedor.cit.idm.deprovisioning.StaffExchangeDeny;
import edu.nornedor.cit.idm.deprovisioning.StaffExchangeRemoval;
import edu.nornedor.cit.idm.deprovisioning.SynchronizeDirectoryEntitlements;
import edu.nornedor.cit.idm.deprovisioning.SynchronizeDirectoryEntitlementsFromFile;

/** The deprovisioning jobs that change single accounts, each run from its main against the stand-ins. */
public class DeprovisioningAccountJobsTest {
	/**
	 * AD group DN whose member list the staging checks read.
	 */
	private static final String STAGING = "cn=CIT-IDM-DeprovisionStaging,ou=DelegatedObjects,dc=mtroot1,dc=campus,dc=example";

	@Test
	public void deleteMITPrincsFromFileDeletesTheListedPrincipals() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			String settings = job.settings("Deprovisioning.properties");
			// The input is one tab-separated line, principal first; the file path comes before the
			// settings argument.
			ok(job, DeleteMITPrincsFromFile.class, job.file("input.txt", "xyz9\tgone\n"), settings);
			assertFalse(Files.readString(job.kdc().toPath()).contains("xyz9"));
		}
	}

	@Test
	public void deleteSpecialsRetiresEveryMailboxAccount() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// The special mailbox account is seeded in all four places the job is checked against:
			// directory entry, AD account, KDC principal and alias row.
			job.directory.add("dn: uid=box-mailbox,ou=cuEmailSpecialMailboxes,o=cornell university,c=us", "objectClass: inetOrgPerson",
					"uid: box-mailbox", "cn: box", "sn: box");
			adAccount(job, "box-mailbox");
			principal(job, "box-mailbox");
			job.sql("idm", "insert into alias (netid, state) values ('box-mailbox', 'A')");
			ok(job, DeleteSpecials.class, job.settings("Deprovisioning.properties"));
			assertNull(job.directory.getEntry("uid=box-mailbox,ou=cuEmailSpecialMailboxes,o=cornell university,c=us"));
			// adAccount seeds userAccountControl as 512, so a value of 2 shows the job rewrote it.
			assertEquals("2", job.ad.getEntry("cn=box-mailbox,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example")
					.getAttributeValue("userAccountControl"));
			// rows renders the single alias row as [D].
			assertEquals("[D]", rows(job, "select state from alias"));
			// The exact line principal appended must be gone from the KDC file.
			assertFalse(Files.readString(job.kdc().toPath()).contains("box-mailbox\t-\t1700000000\t0"));
		}
	}

	@Test
	public void egaDeleterDeletesTheGroupAccountEverywhere() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.sql("idm", "insert into ga_master (ga_key, name) values (7, 'ga.team')", "insert into ga_owners values (7, 'abc123')",
					"insert into alias (netid, state) values ('ga.team', 'A')");
			job.directory.add("dn: cn=ga.team,ou=cuEmailSpecialMailboxes,o=cornell university,c=us", "objectClass: groupOfNames", "cn: ga.team");
			job.ad.add("dn: cn=ga.team,ou=EGAs,ou=MessagingObjects,ou=CUniv,dc=mtroot1,dc=campus,dc=example", "objectClass: user", "cn: ga.team");
			principal(job, "ga.team");
			job.settings("EgaDeleter.properties");
			// The group account to delete is named by the -egaToDelete flag, not read from a file.
			ok(job, EgaDeleter.class, "-egaToDelete", "ga.team");
			// One select from dual returns the three counts as one row, which rows renders as [0 0
			// 0].
			assertEquals("[0 0 0]", rows(job, "select (select count(*) from ga_master), (select count(*) from ga_owners),"
					+ " (select count(*) from alias) from dual"));
			assertNull(job.directory.getEntry("cn=ga.team,ou=cuEmailSpecialMailboxes,o=cornell university,c=us"));
			assertNull(job.ad.getEntry("cn=ga.team,ou=EGAs,ou=MessagingObjects,ou=CUniv,dc=mtroot1,dc=campus,dc=example"));
			assertFalse(Files.readString(job.kdc().toPath()).contains("ga.team"));
		}
	}

	@Test
	public void exchangeRemovalFromFileTakesTheMailboxOfTheListed() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "unaffiliated");
			// With no where clause the update hits every row, here only abc123's.
			job.sql("idm", "update provisioning_master set exchange_state = 'MB', dir_record_status = 'CS'");
			String settings = job.settings("Deprovisioning.properties");
			ok(job, ExchangeRemovalFromFile.class, job.file("input.txt", "abc123\n"), settings);
			assertEquals("[NO]", rows(job, "select exchange_state from provisioning_master"));
		}
	}

	@Test
	public void staffExchangeDenyStagesTheCleanedUpEmployeesWithoutExchange() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "unaffiliated");
			person(job, "bf202", "1000002", "unaffiliated");
			// Both people go on employee list E with status F, then every row gets a processed_dt.
			job.sql("idm", "update provisioning_master set dir_record_status = 'CS'", candidate("E", "abc123", "1000001", "F"),
					candidate("E", "bf202", "1000002", "F"), "update deprov_cleanup set processed_dt = sysdate");
			String staff = ",ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example";
			// abc123 as StaffCleanupExecute leaves them: adding them again, AD answers 68 (entry already exists)
			job.ad.modify(STAGING, new Modification(ModificationType.ADD, "member", "cn=abc123" + staff));
			job.settings("Deprovisioning.properties");
			ok(job, StaffExchangeDeny.class);
			assertTrue(job.out, job.out.contains("All done, success=true"));
			// The TreeSet sorts the member values so the comparison ignores their order; abc123
			// must appear once even though it was already a member before the run.
			assertEquals("[cn=abc123" + staff + ", cn=bf202" + staff + "]",
					new TreeSet<String>(Arrays.asList(job.ad.getEntry(STAGING).getAttributeValues("member"))).toString());
		}
	}

	@Test
	public void staffExchangeRemovalTakesTheMailboxOfThoseCleanedUp() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "alumni");
			// abc123 is seeded as alumni with no affiliations.
			job.sql("idm", "update provisioning_master set exchange_state = 'MB'", candidate("E", "abc123", "1000001", "F"),
					"update deprov_cleanup set processed_dt = sysdate");
			job.settings("Deprovisioning.properties");
			ok(job, StaffExchangeRemoval.class);
			assertEquals("[ME]", rows(job, "select exchange_state from provisioning_master"));
		}
	}

	@Test
	public void synchronizeDirectoryEntitlementsCopiesTheEntitlementsToTheDirectory() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "abc123", "1000001", "staff", "staff");
			job.sql("idm", "insert into prov_entitlements (netid, entitlement) values ('abc123', 'exchange')",
					"insert into prov_entitlements (netid, entitlement) values ('abc123', 'vpn')");
			job.settings("Deprovisioning.properties");
			// The NetID to sync is the job's only argument.
			ok(job, SynchronizeDirectoryEntitlements.class, "abc123");
			assertEquals("[exchange, vpn]", entitlements(job, "abc123"));
		}
	}

	@Test
	public void synchronizeDirectoryEntitlementsFromFileCopiesThoseOfTheListed() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			person(job, "ar2", "1000002", "student", "student");
			job.sql("idm", "insert into prov_entitlements (netid, entitlement) values ('ar2', 'exchange')");
			String settings = job.settings("Deprovisioning.properties");
			// the NetID is the second field of a line
			ok(job, SynchronizeDirectoryEntitlementsFromFile.class, job.file("input.txt", "1000002\tar2\n"), settings);
			assertEquals("[exchange]", entitlements(job, "ar2"));
		}
	}

	@Test
	public void synchronizeDirectoryEntitlementsFromFileEndsWithItsOwnMessageOnAMissingFileOrAOneFieldLine() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			String settings = job.settings("Deprovisioning.properties");
			// job.run is called directly, not through ok, because a missing input file must end
			// the run with exit code 16 rather than 0.
			assertEquals(job.out, 16, job.run(null, SynchronizeDirectoryEntitlementsFromFile.class, "missing.txt", settings));
			assertTrue(job.out, job.out.contains("Terminating because object is not valid"));
			// A line with a single field fails with the same exit code but its own message.
			assertEquals(job.out, 16, job.run(null, SynchronizeDirectoryEntitlementsFromFile.class, job.file("input.txt", "ar2\n"), settings));
			assertTrue(job.out, job.out.contains("Line 1 has less than 2 tokens"));
		}
	}

	/**
	 * Returns the entitlement values sorted in list form, for example [exchange, vpn];
	 * getAttributeValues gives null when the attribute is absent, which becomes [].
	 */
	private static String entitlements(JobRun job, String netid) throws Exception {
		String[] values = job.directory.getEntry("uid=" + netid + ",ou=People,o=cornell university,c=us")
				.getAttributeValues("cornelleduentitlements");
		return new TreeSet<String>(values == null ? Arrays.<String>asList() : Arrays.asList(values)).toString();
	}

	/** Adds principal to the run's KDC stand-in (its file starts as stubs/data/kdc-principals.txt). */
	private static void principal(JobRun job, String principal) throws Exception {
		// The KDC file's parent directory may not exist yet.
		job.kdc().getParentFile().mkdirs();
		// Files.copy without a replace option throws if the KDC file already exists, so principal
		// can run at most once per JobRun and only before anything else creates that file.
		Files.copy(new File(JobRun.REPO, "stubs/data/kdc-principals.txt").toPath(), job.kdc().toPath());
		// Appends one tab-separated line for the principal after the copied contents.
		Files.writeString(job.kdc().toPath(), principal + "\t-\t1700000000\t0\n", StandardOpenOption.APPEND);
	}
}
