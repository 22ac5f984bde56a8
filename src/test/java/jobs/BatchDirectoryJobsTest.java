/*
 * Runs the directory batch jobs through their main methods with JobRun and checks the LDAP
 * entries, database rows, report files or output they leave. A typical test opens a JobRun in
 * try-with-resources, seeds the directory or the databases, loads a properties file with
 * job.settings and runs the job class. It then asserts on job.out before reading the results back.
 * The ProcessAD test builds its own in-memory AD server, whose interceptor fails paged searches
 * partway, and shuts it down in its own finally block.
 */
package jobs;

import static jobs.BatchSyncJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import edu.nornedor.cit.idm.batch.AppidCleanup;
import edu.nornedor.cit.idm.batch.AuditGroupMembership;
import edu.nornedor.cit.idm.batch.DiffTwoPeoplesofts;
import edu.nornedor.cit.idm.batch.LdapAttributeAddition;
import edu.nornedor.cit.idm.batch.LdapAttributeConversion;
import edu.nornedor.cit.idm.batch.LdapAttributeDeletion;
import edu.nornedor.cit.idm.batch.LdapAttributeUpdateFromDB;
import edu.nornedor.cit.idm.batch.LdapDedupMailrouting;
import edu.nornedor.cit.idm.batch.LdapEntitlementsAddFromDB;
import edu.nornedor.cit.idm.batch.ProcessAD;

/** The batch jobs that rewrite or compare directory entries, each run from its main against the stand-ins. */
public class BatchDirectoryJobsTest {
	/**
	 * DN suffix for People entries: "uid=abc123" + PEOPLE gives the full DN of abc123.
	 */
	private static final String PEOPLE = ",ou=People,o=cornell university,c=us";

	@Test
	public void ldapAttributeDeletionStripsTheObsoleteAttributes() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// Gives abc123 a cornelledussn value first, so the deletion has something to remove.
			// sn is read afterwards to show the rest of the entry survives.
			job.directory.modify("uid=abc123" + PEOPLE, new Modification(ModificationType.ADD, "cornelledussn", "123456789"));
			job.settings("ProcessDirectoryChanges.properties");
			int exit = job.run(null, LdapAttributeDeletion.class);
			// job.out is the assertion message, so a failure prints the job's own output.
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("success=true"));
			Entry e = job.directory.getEntry("uid=abc123" + PEOPLE);
			assertNull(e.getAttribute("cornelledussn"));
			assertEquals("Cooper", e.getAttributeValue("sn"));
		}
	}

	/** The AD search of letter "a" fails on its second page (more than 500 "a" entries); letter "b" is still read whole. */
	@Test
	public void processADReadsTheNextLetterAfterOneFailsPartway() throws Exception {
		// Schema checking is turned off (null schema), so the entries added below need only
		// objectClass user and cn.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=mtroot1,dc=campus,dc=example");
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
				SimplePagedResultsControl page = (SimplePagedResultsControl) request.getRequest().getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
				// Throws BUSY only for searches whose filter mentions cn=a and that carry a
				// non-empty paged-results cookie. That cookie is present only on requests for a
				// second or later page, so the first "a" page still succeeds.
				if (request.getRequest().getFilter().toString().contains("cn=a") && page != null && page.getCookie().getValueLength() > 0)
					throw new LDAPException(ResultCode.BUSY);
			}
		});
		InMemoryDirectoryServer ad = new InMemoryDirectoryServer(config);
		try (JobRun job = new JobRun().standins()) {
			ad.importFromLDIF(false, new File("stubs/data/ad.ldif"));
			ad.startListening();
			job.settings("Provisioning.properties", "ADURL=ldap://localhost:" + ad.getListenPort());
			String staff = ",ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example";
			// The cn values a0 to a499 all match the "a" search, so that search needs more than
			// one page and reaches the failing request.
			for (int i = 0; i < 500; i++)
				ad.add("dn: cn=a" + i + staff, "objectClass: user", "cn: a" + i);
			// bf202 gets one SMTP proxy address. It can reach proxy_addresses only if the "b" pass
			// still runs after "a" fails.
			ad.modify("cn=bf202" + staff, new Modification(ModificationType.ADD, "proxyAddresses", "SMTP:bf202@campus.example"));
			// The exit code is not asserted; the test judges the run only by the row written for
			// bf202.
			job.run(null, ProcessAD.class, "a", "b");
			assertEquals(job.out, "1", value(job, "idm", "select count(*) from proxy_addresses where netid = 'bf202'"));
		} finally {
			// The AD server is not part of JobRun, so it is shut here even when an assertion above
			// fails.
			ad.shutDown(true);
		}
	}

	@Test
	public void ldapAttributeAdditionRecomputesAffiliationsFromEntryAndDatabase() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			// ar2, a student, also works
			job.sql("idm", "update provisioning_master set employee = 'Y', active_employee = 'Y' where netid = 'ar2'");
			job.settings("ProcessDirectoryChanges.properties");
			// job.file writes netids.txt into the job's directory and its return value becomes the
			// job's argument. Only abc123 and ar2 are recomputed.
			int exit = job.run(null, LdapAttributeAddition.class, job.file("netids.txt", "abc123\nar2\n"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("success=true"));
			Entry e = job.directory.getEntry("uid=abc123" + PEOPLE);
			// toLDIFString is the failure message, so a missing value shows the whole entry as it
			// stands.
			assertTrue(e.toLDIFString(), e.hasAttributeValue("edupersonscopedaffiliation", "staff@campus.example"));
			assertTrue(e.toLDIFString(), e.hasAttributeValue("edupersonaffiliation", "member"));
			e = job.directory.getEntry("uid=ar2" + PEOPLE);
			assertTrue(e.toLDIFString(), e.hasAttributeValue("edupersonaffiliation", "employee"));
			assertTrue(e.toLDIFString(), e.hasAttributeValue("edupersonaffiliation", "student"));
		}
	}

	@Test
	public void ldapAttributeConversionRewritesAffiliationsAndStoresThemInTheDatabase() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			// The alumni flag set in provisioning_master must come out three ways. It must appear
			// as alumni in cornelleduaffiliation, as the scoped alum value, and as a
			// prov_affiliations row.
			job.sql("idm", "update provisioning_master set alumni = 'Y' where netid = 'abc123'");
			job.settings("ProcessDirectoryChanges.properties");
			int exit = job.run(null, LdapAttributeConversion.class, job.file("netids.txt", "abc123\n"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("success=true"));
			Entry e = job.directory.getEntry("uid=abc123" + PEOPLE);
			assertTrue(e.toLDIFString(), e.hasAttributeValue("cornelleduaffiliation", "alumni"));
			assertTrue(e.toLDIFString(), e.hasAttributeValue("edupersonscopedaffiliation", "alum@university.example"));
			// BatchSyncJobsTest.value returns a one-value query result as a string, so the count
			// comes back as "1".
			assertEquals("1", value(job, "idm", "select count(*) from prov_affiliations where netid = 'abc123' and affiliation = 'alumni'"));
		}
	}

	@Test
	public void ldapAttributeUpdateFromDBSetsTheNamesOfRecord() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			// The preferred names from the database must become abc123's displayName, "Al Cooper".
			job.sql("idm", "update provisioning_master set pref_first_name = 'Al', pref_last_name = 'Cooper', pref_name = 'Al Cooper' where netid = 'abc123'");
			job.settings("LdapAttributeUpdateFromDB.properties");
			int exit = job.run(null, LdapAttributeUpdateFromDB.class);
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("success=true"));
			assertEquals("Al Cooper", job.directory.getEntry("uid=abc123" + PEOPLE).getAttributeValue("displayName"));
			assertEquals("Bob Faculty", job.directory.getEntry("uid=bf202" + PEOPLE).getAttributeValue("cn"));
		}
	}

	@Test
	public void ldapDedupMailroutingDropsRepeatedAddresses() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.directory.modify("uid=ar2" + PEOPLE, new Modification(ModificationType.REPLACE, "mailRoutingAddress", "ar2@a.example,ar2@b.example,ar2@a.example"));
			job.settings("LdapAttributeUpdateFromDB.properties");
			int exit = job.run(null, LdapDedupMailrouting.class, job.file("netids.txt", "ar2\n"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("success=true"));
			assertEquals("ar2@a.example,ar2@b.example", job.directory.getEntry("uid=ar2" + PEOPLE).getAttributeValue("mailRoutingAddress"));
		}
	}

	@Test
	public void ldapEntitlementsAddFromDBAddsTheDatabaseEntitlementsToStaff() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			// Gives every netid in alias a mailforwarding entitlement stamped with the current
			// time.
			job.sql("idm", "insert into prov_entitlements select netid, 'mailforwarding', sysdate from alias");
			job.settings("LdapEntitlementsAddFromDB.properties");
			// BatchSyncJobsTest.run replaces job.run here, with abc123 as its only argument.
			BatchSyncJobsTest.run(job, null, LdapEntitlementsAddFromDB.class, "abc123");
			assertTrue(job.out, job.out.contains("success=true"));
			Entry e = job.directory.getEntry("uid=abc123" + PEOPLE);
			// The entitlements are joined in the order the entry returns them; the expected order
			// is exchange, then mailforwarding. bf202 must end with no cornelleduentitlements
			// attribute at all.
			assertEquals(e.toLDIFString(), "exchange,mailforwarding", String.join(",", e.getAttributeValues("cornelleduentitlements")));
			assertNull(job.directory.getEntry("uid=bf202" + PEOPLE).getAttribute("cornelleduentitlements"));
		}
	}

	@Test
	public void auditGroupMembershipReportsTheMembersProvisioningData() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			job.settings("Deprovisioning.properties");
			// The argument names the group to audit. The report is written into job.dir under a
			// name starting with that group name and "-audit-".
			int exit = job.run(null, AuditGroupMembership.class, "cu.sponsored");
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("ok=true"));
			File[] report = job.dir.listFiles((d, n) -> n.startsWith("cu.sponsored-audit-"));
			assertEquals(1, report.length);
			// Report lines are tab-separated: netid, emplid, full name and affiliation.
			assertTrue(job.out, new String(Files.readAllBytes(report[0].toPath()), "UTF-8").contains("abc123\t1000001\tAlice B. Cooper\tstaff"));
		}
	}

	@Test
	public void appidCleanupRemovesTheAppidFromEveryStore() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// Seeds one appid in each store the job cleans up. These are an Applicants entry, plus
			// applid_map and an active alias row in idm. In peoplesoft they are a person and an AD
			// external_system row. Cleanup must undo all of them.
			job.directory.add("dn: uid=app16-ab1,ou=Applicants,o=cornell university,c=us", "objectClass: top", "objectClass: person", "uid: app16-ab1", "cn: Amy Bee", "sn: Bee");
			job.sql("idm", "insert into applid_map (seq_num, appid, emplid, netid, appid_only) values (1, 'app16-ab1', '1000009', 'ab1', 'Y')",
					"insert into alias (netid, emplid, state, first_name, last_name) values ('ab1', '1000009', 'A', 'Amy', 'Bee')");
			job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name, appl_code) values ('1000009', 'Bee', 'Amy', 'UG')",
					"insert into ps_external_system (emplid, external_system, effdt, external_system_id) values ('1000009', 'AD', sysdate, 'app16-ab1')");
			job.settings("appidcleanup.properties");
			int exit = job.run(null, AppidCleanup.class);
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("Cleaned up: 1"));
			assertNull(job.directory.getEntry("uid=app16-ab1,ou=Applicants,o=cornell university,c=us"));
			assertEquals("0", value(job, "idm", "select count(*) from applid_map"));
			// Only state 'A' rows are counted, so the test allows the alias row to remain in
			// another state.
			assertEquals("0", value(job, "idm", "select count(*) from alias where netid = 'ab1' and state = 'A'"));
			assertEquals("0", value(job, "peoplesoft", "select count(*) from ps_external_system"));
		}
	}

	@Test
	public void diffTwoPeoplesoftsReportsAChangedAndAMissingRecord() throws Exception {
		// No standins() here: only the two peoplesoft databases are used. Both are loaded from the
		// same script, then cssnap is changed. With emplids 1000001, 1000005 and 1000002 this
		// gives one record the same, one different and one missing from ps2.
		try (JobRun job = new JobRun()) {
			for (String ps : new String[] { "peoplesoft-att_pstst", "peoplesoft-cssnap" })
				job.script(ps, "stubs/data/peoplesoft-diff.sql");
			job.sql("peoplesoft-cssnap", "update ps_netidadm_person set acad_prog = 'ARTS' where emplid = '1000005'",
					"delete from ps_netidadm_person where emplid = '1000002'");
			// The settings file is passed as the first argument and the emplid list as the second.
			int exit = job.run(null, DiffTwoPeoplesofts.class, job.settings("DiffTwoPeoplesofts.properties"), job.file("emplids.txt", "1000001\n1000005\n1000002\n"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("1000005 - record different") && job.out.contains("1000002: missing from ps2")
					&& job.out.contains("Number the same in both: 1") && job.out.contains("ok:true"));
		}
	}
}
