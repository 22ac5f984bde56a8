package jobs;

import static jobs.BatchSyncJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import edu.nornedor.cit.idm.batch.GetWDChanges;
import edu.nornedor.cit.idm.batch.HarvestWorkdayRolesForUseAsGroups;
import edu.nornedor.cit.idm.batch.LoadProvisioningPositionsFromWorkday;
import edu.nornedor.cit.idm.batch.LoadWDPositions;
import edu.nornedor.cit.idm.batch.ProcessWDOrgTreeWebPage;
import edu.nornedor.cit.idm.batch.ProcessWDOrgs;
import edu.nornedor.cit.idm.batch.ScrambleWorkdayPasswords;
import edu.nornedor.cit.idm.batch.SyncWorkdayNetidsFromNetidadmHistory;

/** The batch jobs that read Workday, each run from its main against the stand-ins. */
public class WorkdayJobsTest {
	@Test
	public void getWDChangesQueuesTheChangesSinceItsLastRun() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			int exit = job.run(null, GetWDChanges.class, job.settings("Provisioning.properties"));
			assertEquals(job.out, 0, exit);
			// the emplid change and the three worker events of the stand-in's data
			assertEquals(job.out, "4", value(job, "idm", "select count(*) from provisioning_changes"));
		}
	}

	@Test
	public void harvestWorkdayRolesStoresTheRoleMembersInOrgDB() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// Maps NetID abc123 to emplid 1000001 and refid ORG-IT to the org name IT, so the job
			// can store the role member with its org. With one matching row, listagg yields
			// exactly "1000001 ORG-IT".
			job.sql("idm", "insert into alias (netid, emplid, state) values ('abc123', '1000001', 'A')", "insert into org_master (refid, name) values ('ORG-IT', 'IT')");
			int exit = job.run(null, HarvestWorkdayRolesForUseAsGroups.class, job.settings("Provisioning.properties"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("ok:true"));
			assertEquals(job.out, "1000001 ORG-IT", value(job, "idm",
					"select listagg(emplid || ' ' || refid, ',') within group (order by emplid) from org_roles where role = 'Hire Initiator'"));
		}
	}

	@Test
	public void harvestWorkdayRolesLogsAnUnknownRoleAsNotFound() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// The mapping names a role the Workday data has no entry for. The exit code is not
			// asserted, because the job ends with ok:false.
			job.sql("idm", "insert into org_roles_to_group values ('No Such Role', 'wd-no-such-role', null, 'Y')");
			job.run(null, HarvestWorkdayRolesForUseAsGroups.class, job.settings("Provisioning.properties"));
			// (?s) spans the multi-line log entry, and \S+ matches the exception's
			// package-qualified class name.
			assertTrue(job.out, job.out.matches("(?s).*No Such Role error processing; failed: \\s+\\S+NotFoundException: The role was not found.*"));
			assertTrue(job.out, job.out.contains("ok:false"));
		}
	}

	@Test
	public void loadProvisioningPositionsFromWorkdayStoresTheWorkersPositions() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// Seeds the provisioning_master row for abc123/1000001 whose positions positions()
			// reads back.
			job.sql("idm", ABC123);
			// The emplids file lists only 1000001, so only that worker's positions are loaded.
			int exit = job.run(null, LoadProvisioningPositionsFromWorkday.class, job.settings("Provisioning.properties"), job.file("emplids.txt", "1000001\n"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("ok:true"));
			assertEquals("P0001 ORG-IT", positions(job));
		}
	}

	@Test
	public void loadWDPositionsStoresTheActiveEmployeesPositions() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.sql("idm", ABC123);
			// This job uses its own settings file and takes no emplid list. "All done." is the
			// line it prints when it finishes.
			int exit = job.run(null, LoadWDPositions.class, job.settings("LoadWDPositions.properties"));
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("All done."));
			assertEquals("P0001 ORG-IT", positions(job));
		}
	}

	/**
	 * One active staff employee: state A, with the employee, active_employee and staff flags set
	 * to Y.
	 */
	private static final String ABC123 = "insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name, state, "
			+ "dir_type, employee, active_employee, staff, pri_job_status) values ('abc123', '1000001', 'Alice', 'Cooper', 'A', 'staff', 'Y', 'Y', 'Y', 'A')";

	/**
	 * listagg here has no ordering clause. That is fine for the single expected row, but with
	 * several rows their order would not be fixed.
	 */
	private static String positions(JobRun job) throws Exception {
		return value(job, "idm", "select listagg(position_id || ' ' || org_id, ',') from provisioning_position where netid = 'abc123'");
	}

	@Test
	public void processWDOrgsCopiesTheSupervisoryOrgsAndTheirMembersAndQueuesResyncs() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			BatchSyncJobsTest.run(job, null, ProcessWDOrgs.class, job.settings("ProcessWDOrgs.properties"));
			assertEquals("ORG-ENG", BatchSyncJobsTest.value(job, "idm", "select refid from org_members where emplid = '1000005'"));
			// superior_refid and unit_code are joined with one space, so the expected value holds
			// both columns.
			assertEquals("PM-Cornell University IT", BatchSyncJobsTest.value(job, "idm", "select superior_refid || ' ' || unit_code from org_master where refid = 'ORG-IT'"));
			assertEquals("5", BatchSyncJobsTest.value(job, "idm", "select count(distinct emplid) from provisioning_changes"));
		}
	}

	@Test
	public void processWDOrgTreeWebPageWritesTheOrgTreeAsNestedLists() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// The settings path is not passed to the job. ProcessWDOrgTreeWebPage only receives
			// the output file name and finds Provisioning.properties through the settings folder,
			// which is first on its classpath.
			job.settings("Provisioning.properties");
			BatchSyncJobsTest.employee(job);
			BatchSyncJobsTest.run(job, null, ProcessWDOrgTreeWebPage.class, "tree.html");
			String html = new String(Files.readAllBytes(new File(job.dir, "tree.html").toPath()));
			// Expects the root unit's list to open with ORG-IT as its first nested item.
			assertTrue(html, html.contains("<li>cuniv<ul><li>Information Technologies (ORG-IT, it)"));
		}
	}

	@Test
	public void scrambleWorkdayPasswordsGivesEveryWorkdayAccountANewPassword() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			BatchSyncJobsTest.run(job, null, ScrambleWorkdayPasswords.class, job.settings("Provisioning.properties"));
			String password = job.workers.worker("1000001").get("Password");
			assertTrue(job.out, password != null && password.length() > 0);
		}
	}

	@Test
	public void syncWorkdayNetidsWritesTheIdmNetidAsTheAccountNameOfWorkersChangedSinceItsLastRun() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// The IdM NetID at999 for emplid 1000001 is what the job must write into that worker's
			// UserID.
			job.sql("idm", "insert into provisioning_master (netid, emplid, state) values ('at999', '1000001', 'A')");
			BatchSyncJobsTest.run(job, null, SyncWorkdayNetidsFromNetidadmHistory.class, job.settings("Provisioning.properties"));
			assertEquals(job.out, "at999", job.workers.worker("1000001").get("UserID"));
			// The WS run_time must have moved off its starting value, showing that the job
			// recorded this run for the next "since last run" window.
			assertNotEquals("2025/03/01 00:00:00", value(job, "idm", "select run_time from job_control where app = 'WS'"));
		}
	}

	/** A new org whose Workday record has no manager: only its members get org member rows. */
	@Test
	public void processWDOrgsAddsNoMemberWithoutAnEmplidForANewOrgWithoutAManager() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// Both manager fields of ORG-ENG are cleared in the shared WorkerData before the job
			// reads it.
			job.workers.org("ORG-ENG").set("ManagerEmployeeID", null);
			job.workers.org("ORG-ENG").set("ManagerPositionID", null);
			BatchSyncJobsTest.run(job, null, ProcessWDOrgs.class, job.settings("ProcessWDOrgs.properties"));
			assertEquals(job.out, "ORG-ENG", value(job, "idm", "select refid from org_members where emplid = '1000005'"));
			// An org without a manager must yield no member row whose emplid is null or empty.
			assertEquals(job.out, "0", value(job, "idm", "select count(*) from org_members where emplid is null or emplid = ''"));
		}
	}
}
