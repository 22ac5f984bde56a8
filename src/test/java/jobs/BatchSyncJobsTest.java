package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.batch.ProcessAD;
import edu.nornedor.cit.idm.batch.ProcessChanges;
import edu.nornedor.cit.idm.batch.ProcessDirectoryChanges;
import edu.nornedor.cit.idm.batch.ProcessADUpdates;
import edu.nornedor.cit.idm.batch.ProcessGroupAccounts;
import edu.nornedor.cit.idm.batch.ProcessPSFeed;
import edu.nornedor.cit.idm.batch.RecalculateAdOuForEmployees;
import edu.nornedor.cit.idm.batch.RollingResyncEnqueuer;
import edu.nornedor.cit.idm.batch.ScramblePasswordsForNetidsFromStdin;
import edu.nornedor.cit.idm.batch.SyncReferenceGroupsForNetidsFromStdin;
import edu.nornedor.cit.idm.batch.SyncReferenceGroupsForProvMasterEmployees;
import standin.ldap.LdapStandin;

/** The batch jobs that keep the IdM database, the directory and AD in step, each run from its main. */
public class BatchSyncJobsTest {
	static final String ABC123_AD = "cn=abc123,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example";

	/** Runs the job (as JobRun.run) and checks that it ended with exit code 0. */
	static void run(JobRun job, String stdin, Class<?> main, String... args) throws Exception {
		// job.run returns the job's exit code, and job.out, the captured output, is the assertion
		// message, so a failing run shows what the job printed.
		int rc = job.run(stdin, main, args);
		assertEquals(job.out, 0, rc);
	}

	/** The first column of the first row of query on the job's database db (null if none). */
	static String value(JobRun job, String db, String query) throws Exception {
		// Connection and result set both close when the try ends; only the first row's first
		// column is read, so a count(*) query yields a string such as "2", and a query with no
		// rows yields null.
		try (Connection c = job.db(db); ResultSet rs = c.createStatement().executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** abc123 (emplid 1000001) enabled in alias and in provisioning_master, working in position P0001 of org ORG-IT (AD OU "IT",
	 * reference group path cuniv.it). */
	static void employee(JobRun job) throws Exception {
		// One job.sql call runs all six inserts; the org tree has two levels, root cuniv at level
		// 1 and ORG-IT at level 2 with unit_code IT, and org_members ties emplid 1000001 to ORG-IT
		// through position P0001, which the position row flags as primary.
		job.sql("idm", "insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, state, employee, staff)"
				+ " values ('abc123', '1000001', 'Alice', 'Cooper', 'A', 'Y', 'Y')",
				"insert into provisioning_position (netid, emplid, position_id, primary_flag, effdt, start_date, job_code,"
						+ " org_id, job_family_group, worker_type, employee_type) values ('abc123', '1000001', 'P0001', 'Y', date '2015-07-01',"
						+ " date '2015-07-01', '20001', 'ORG-IT', 'Staff', 'Employee', 'Regular')",
				"insert into org_master (refid, name, description, subtype, state, level_from_top, refgroup_id) values ('cuniv',"
						+ " 'Example Institution', 'Example Institution', 'ROOT', 'A', 1, 'cuniv')",
				"insert into org_master (refid, name, description, subtype, state, unit_code, level_from_top, superior_refid, refgroup_id)"
						+ " values ('ORG-IT', 'Information Technologies', 'Information Technologies', 'Department', 'A', 'IT', 2, 'cuniv', 'it')",
				"insert into org_members (refid, emplid, position, name) values ('ORG-IT', '1000001', 'P0001', 'Alice Cooper')",
				"insert into alias (netid, emplid, state, first_name, last_name, add_date) values ('abc123', '1000001', 'A', 'Alice', 'Cooper', sysdate)");
	}

	@Test
	public void processADCopiesProxyAddressesToTheDatabaseAndThePrimaryOneToTheDirectory() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("Provisioning.properties");
			// Three values go on: one upper-case SMTP, one lower-case smtp and one X500; the
			// assertions below expect two proxy_addresses rows, so the X500 value is not among
			// them.
			job.ad.modify(ABC123_AD, new Modification(ModificationType.ADD, "proxyAddresses",
					"SMTP:alice.cooper@mail.campus.example", "smtp:abc123@campus.example", "X500:/o=ex/cn=abc123"));
			run(job, null, ProcessAD.class, "a", "a");
			assertEquals("2", value(job, "idm", "select count(*) from proxy_addresses where netid = 'abc123'"));
			// The expected primary email is the SMTP value with its mail subdomain dropped.
			assertEquals("alice.cooper@campus.example", job.directory.getEntry("uid=abc123,ou=People,o=cornell university,c=us")
					.getAttributeValue("cornelleduprimaryemail"));
		}
	}

	@Test
	public void processADUpdatesReadsTheEntriesChangedSinceItsLastRunAndAdvancesItsJobControl() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("Provisioning.properties");
			job.ad.modify(ABC123_AD, new Modification(ModificationType.ADD, "proxyAddresses", "SMTP:abc123@campus.example"));
			run(job, null, ProcessADUpdates.class);
			// The only value added is an upper-case SMTP one, so exactly one row flagged primary
			// is expected.
			assertEquals("1", value(job, "idm", "select count(*) from proxy_addresses where netid = 'abc123' and primary_flag = 'Y'"));
			assertNotEquals("20250301000000.0Z", value(job, "idm", "select job_control from job_control where app = 'AU'"));
		}
	}

	@Test
	public void processGroupAccountsCreatesTheDirectoryEntryAndKerberosPrincipalOfANewGroupAccount() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.sql("idm", "insert into ga_master (ga_key, name, display_name, sponsor, description, primary_address, state, last_update)"
					+ " values (1, 'ga.it-help', 'IT Help', 'abc123', 'IT help desk', 'it-help@campus.example', 'A', sysdate)");
			// job.settings returns a String, passed here as the job's only argument.
			run(job, null, ProcessGroupAccounts.class, job.settings("Provisioning.properties"));
			assertTrue(job.out, job.directory.getEntry("uid=ga.it-help,ou=cuEmailSpecialMailboxes,o=cornell university,c=us") != null);
			// The tab after the name makes the match a whole first field, so a longer principal
			// name that merely starts with ga.it-help would not satisfy it.
			assertTrue(job.out, new String(java.nio.file.Files.readAllBytes(job.kdc().toPath())).contains("ga.it-help\t"));
			assertNotEquals("20250301 00:00:00", value(job, "idm", "select job_control from job_control where app = 'GA'"));
		}
	}

	@Test
	public void recalculateAdOuWritesTheOuOfTheEmployeesPrimaryJob() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			employee(job);
			run(job, null, RecalculateAdOuForEmployees.class, job.settings("Provisioning.properties"));
			// IT is the unit_code of ORG-IT, the org of abc123's primary position P0001.
			assertEquals(job.out, "IT", value(job, "idm", "select pri_dept_node4 from provisioning_master where netid = 'abc123'"));
		}
	}

	@Test
	public void rollingResyncQueuesAResyncFromTomorrowForEachEmployee() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			employee(job);
			run(job, null, RollingResyncEnqueuer.class, job.settings("Provisioning.properties"));
			// trunc(sysdate) + 1 is midnight tomorrow in Oracle date arithmetic; a count of
			// exactly 1 means one queued change per employee, not one per position or org.
			assertEquals(job.out, "1", value(job, "idm", "select count(*) from provisioning_changes where netid = 'abc123'"
					+ " and source = 'M' and effdt = trunc(sysdate) + 1"));
		}
	}

	/** abc123 (emplid 1000001) in PeopleSoft, where the data of record takes the emplid from. */
	static void peoplesoft(JobRun job) throws Exception {
		// The second insert lists no columns, so it depends on the table's column order; its NETID
		// row is what maps emplid 1000001 to abc123.
		job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name) values ('1000001', 'Cooper', 'Alice')",
				"insert into ps_external_system values ('1000001', 'NETID', date '2015-01-01', 'abc123')");
	}

	@Test
	public void syncReferenceGroupsForProvMasterEmployeesPutsEachEmployeeIntoTheirOrgsEmployeeGroups() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			employee(job);
			peoplesoft(job);
			run(job, null, SyncReferenceGroupsForProvMasterEmployees.class, job.settings("Provisioning.properties"));
			// The root org's employee group must hold abc123's AD DN after the run.
			assertTrue(job.out, BatchRefGroupJobsTest.members(job, "rg.cuniv.employee").contains(ABC123_AD.toLowerCase()));
		}
	}

	@Test
	public void syncReferenceGroupsForNetidsFromStdinPutsTheNamedPeopleIntoTheirEmployeeGroups() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			employee(job);
			peoplesoft(job);
			// Standard input carries one NetID per line; here only abc123.
			run(job, "abc123\n", SyncReferenceGroupsForNetidsFromStdin.class, job.settings("Provisioning.properties"));
			assertTrue(job.out, BatchRefGroupJobsTest.members(job, "rg.cuniv.employee").contains(ABC123_AD.toLowerCase()));
		}
	}

	@Test
	public void processPSFeedWritesTheStudentFieldsOfTheFeedIntoProvisioningMaster() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("ProcessPSFeed.properties");
			job.sql("idm", "insert into provisioning_master (netid, emplid, state) values ('ar2', '1000002', 'A')");
			// Builds one fixed-width record of 1324 spaces and puts the NetID padded to 20 and the
			// emplid padded to 11 into characters 0 to 30; 20 + 11 = 31 characters replace 31, so
			// the length stays 1324.
			StringBuilder line = new StringBuilder(String.format("%-1324s", "")).replace(0, 31, String.format("%-20s%-11s", "ar2", "1000002"));
			// Characters 1021 to 1058 get a 4-wide college code, a 30-wide college name and a
			// 4-wide field: 4 + 30 + 4 = 38 characters replace 38, keeping the record at 1324.
			line.replace(1021, 1059, String.format("%-4s%-30s%-4s", "ENGR", "Engineering", "AC"));
			File feed = new File(job.dir, "feed.txt");
			// the feed ends in an empty line
			Files.write(feed.toPath(), (line + "\n\n").getBytes("UTF-8"));
			run(job, null, ProcessPSFeed.class, feed.getPath());
			// The name was padded to 30 in the feed but is expected as Engineering, so the stored
			// value must be trimmed; the || ' ' || join then gives ENGR Engineering.
			assertEquals(job.out, "ENGR Engineering", value(job, "idm", "select student_college_code || ' ' || student_college_name"
					+ " from provisioning_master where netid = 'ar2'"));
		}
	}

	@Test
	public void processDirectoryChangesQueuesAChangeForEachEntryModifiedSinceItsLastRun() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			InMemoryDirectoryServer ldaps = LdapStandin.start("--port", "0", "--ldaps-port", "0", "--keystore", job.tls().getPath(),
					"--keystore-pin", "standin", "--base", "o=cornell university,c=us", "--base", "dc=authz,dc=cornell,dc=edu", "--relative-base", "o=cornell university,c=us",
					"--bind-dn", "cn=Directory Manager", "--bind-password", "standin", "--ldif", "stubs/data/directory.ldif");
			// The finally shuts the server down even when an assertion fails; shutDown(true) also
			// closes connections still open.
			try {
				// The extra key=value argument overrides LdapURL so the job connects to the port
				// actually chosen.
				job.settings("ProcessDirectoryChanges.properties", "LdapURL=ldaps://localhost:" + ldaps.getListenPort("ldaps"));
				employee(job);
				run(job, null, ProcessDirectoryChanges.class);
				// Exactly one change from source D must be queued for emplid 1000001.
				assertEquals(job.out, "1", value(job, "idm", "select count(*) from provisioning_changes where emplid = '1000001' and source = 'D'"));
				assertNotEquals("20250301000000Z", value(job, "idm", "select job_control from job_control where app = 'DU'"));
			} finally {
				ldaps.shutDown(true);
			}
		}
	}

	@Test
	public void processChangesSyncsTheQueuedPeopleAndAdvancesItsJobControl() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			job.settings("ProcessWDOrgs.properties");
			peoplesoft(job);
			// The queued change is effective one day before now and has no processed_date yet.
			job.sql("idm", "insert into provisioning_changes (change_key, emplid, netid, effdt, source, create_app, create_date)"
					+ " values (901, '1000001', 'abc123', sysdate - 1, 'M', 'TE', sysdate)");
			run(job, null, ProcessChanges.class);
			// This title is in none of the rows this test inserts.
			assertEquals(job.out, "Systems Administrator", job.directory.getEntry("uid=abc123,ou=People,o=cornell university,c=us")
					.getAttributeValue("cornelleduunivtitle1"));
			// A set processed_date shows the queued change 901 was consumed.
			assertTrue(job.out, value(job, "idm", "select processed_date from provisioning_changes where change_key = 901") != null);
			assertNotEquals("2025/03/01 00:00:00", value(job, "idm", "select run_time from job_control where app = 'CH'"));
		}
	}

	@Test
	public void scramblePasswordsForNetidsFromStdinScramblesTheNamedNetidsAndRecordsIt() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// The second line is not a NetID; the run must still end with exit code 0.
			run(job, "abc123\nnot-a-netid\n", ScramblePasswordsForNetidsFromStdin.class, job.settings("Provisioning.properties"));
			assertTrue(job.out, job.out.contains("abc123 scrambled & removed security questions"));
			assertEquals(job.out, "1", value(job, "idm", "select count(*) from netidadm_history where action_code = 'SC'"));
			// The principal's KDC line must no longer have the form written for an untouched
			// principal.
			assertTrue(job.out, !new String(Files.readAllBytes(job.kdc().toPath())).contains("abc123\t-\t"));
		}
	}

	@Test
	public void processChangesClearsTheEmeritusFlagWorkdayNoLongerHas() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			job.settings("ProcessWDOrgs.properties");
			// bf202 (1000002) is faculty in Workday, not emeritus
			job.sql("idm", "update provisioning_master set emeritus = 'Y' where netid = 'bf202'");
			run(job, null, ProcessChanges.class);
			assertNotEquals(job.out, "Y", value(job, "idm", "select emeritus from provisioning_master where netid = 'bf202'"));
			// Any nonzero count passes: at least one change must be queued for emplid 1000002.
			assertNotEquals(job.out, "0", value(job, "idm", "select count(*) from provisioning_changes where emplid = '1000002'"));
		}
	}
}
