/*
 * Runs the provisioning batch jobs through their main methods with JobRun and checks what they
 * produce. That covers new NetIDs and appids, directory and AD entries, database rows, sent mail
 * and written files. Tests seed the idm, peoplesoft, admissions and datamart databases with
 * job.sql, load the job's properties and run it. They then read rows back with
 * BatchSyncJobsTest.value. JobRun is configured by chaining standins(), web() and sample() as each
 * test needs, and closed by try-with-resources. The two NewApplid tests share the newApplicant
 * helper, which must run before the job.
 */
package jobs;

import static jobs.BatchSyncJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import edu.nornedor.cit.idm.batch.EmailNetidActivationFollowUpper;
import edu.nornedor.cit.idm.batch.MailTeamTestAccountProvisioner;
import edu.nornedor.cit.idm.batch.NewApplid;
import edu.nornedor.cit.idm.batch.NewAso;
import edu.nornedor.cit.idm.batch.NewSponsoredNetid;
import edu.nornedor.cit.idm.batch.NewStudentNetid;
import edu.nornedor.cit.idm.batch.PSRefresh;
import edu.nornedor.cit.idm.batch.ProcessEmployeePostal;
import edu.nornedor.cit.idm.batch.ProvisionBulkQatarStudents;

/** The batch jobs that provision NetIDs and keep their provisioning data, each run from its main against the stand-ins. */
public class BatchProvisioningJobsTest {
	@Test
	public void psRefreshReloadsCurrentStudentsAndAlumniFromPeoplesoft() throws Exception {
		try (JobRun job = new JobRun()) {
			// In ps_acad_prog, 1000002 is AC and 1000005 is DC. students_curr_ps starts out
			// holding 1000005, and the degree row makes 1000007 an alumnus. The refresh must leave
			// exactly 1000002 current and 1000007 as alumni, so the stale 1000005 row must be
			// gone.
			job.sql("idm", "insert into ps_acad_prog (emplid, prog_status) values ('1000002', 'AC')",
					"insert into ps_acad_prog (emplid, prog_status) values ('1000005', 'DC')",
					"insert into ps_acad_degr (emplid, degree) values ('1000007', 'BA')",
					"insert into students_curr_ps (emplid) values ('1000005')");
			job.settings("Provisioning.properties");
			int exit = job.run(null, PSRefresh.class);
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("Number of current students: 1") && job.out.contains("Number of alumni: 1"));
			// listagg joins every emplid with commas, so a bare "1000002" proves the table holds
			// that one row and nothing else.
			assertEquals("1000002", value(job, "idm", "select listagg(emplid, ',') from students_curr_ps"));
			assertEquals("1000007", value(job, "idm", "select listagg(emplid, ',') from alumni_ps"));
		}
	}

	@Test
	public void newApplidGivesTheNewApplicantAnApplicantIdInEveryStoreAndMailsIt() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			newApplicant(job);
			// "app16-" is the appid prefix. The expected "app16-za" matches the initials of Zed
			// Applicant set up by newApplicant.
			int exit = job.run(null, NewApplid.class, "app16-", "5");
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("New AppIDs created: 1"));
			String appid = value(job, "idm", "select appid from applid_map where emplid = '1000011'");
			assertTrue(appid, appid.startsWith("app16-za"));
			assertTrue(job.directory.getEntry("uid=" + appid + ",ou=Applicants,o=cornell university,c=us") != null);
			// getValue reads the first member of the cu.applicant permit group. Lower-cased, it
			// must be the new appid's DN.
			assertTrue(job.out, job.ad.getEntry("cn=cu.applicant,ou=permits,ou=Legacy,dc=mtroot1,dc=campus,dc=example")
					.getAttribute("member").getValue().toLowerCase().startsWith("cn=" + appid + ","));
			// Exactly one mail is sent, and the admissions row created by newApplicant receives
			// the new appid.
			assertEquals(1, job.smtp.getReceivedMessages().length);
			assertEquals(appid, value(job, "admissions", "select applicant_id from application_status"));
		}
	}

	@Test
	public void newApplidRefusesAnApplicantIdMapEntryOfAnotherPerson() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			newApplicant(job);
			// An active alias za7 for 1000011 sits beside an applid_map row app16-za7 that belongs
			// to emplid 1000099. The job must reject that map, create no appid and send no mail.
			job.sql("idm", "insert into alias (netid, emplid, state, first_name, last_name) values ('za7', '1000011', 'A', 'Zed', 'Applicant')",
					"insert into applid_map (seq_num, appid, emplid, netid, appid_only) values (1, 'app16-za7', '1000099', 'za7', 'Y')");
			job.run(null, NewApplid.class, "app16-", "5");
			assertTrue(job.out, job.out.contains("Existing AppID Map is invalid: app16-za7") && job.out.contains("New AppIDs created: 0"));
			assertEquals(0, job.smtp.getReceivedMessages().length);
		}
	}

	/** Applicant 1000011, with an application, ready for NewApplid. */
	private static void newApplicant(JobRun job) throws Exception {
		// Emplid 1000011 links the peoplesoft person (UG code plus mailing data) with the
		// admissions row that NewApplid fills. It also links the idm application data inserted
		// below.
		job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name, appl_code, email_addr, address1, city, state, postal, country)"
				+ " values ('1000011', 'Applicant', 'Zed', 'UG', 'zed@home.example', '1 Main St', 'Ithaca', 'NY', '14850', 'USA')");
		job.sql("admissions", "insert into application_status (emplid) values ('1000011')");
		job.sql("idm", "insert into ps_adm_appl_data (emplid, acad_career, adm_appl_nbr, admit_type) values ('1000011', 'UG', '1', 'FR')");
		job.settings("newappid.properties");
	}

	@Test
	public void newAsoProvisionsTheDataMartsParentsAndFriendsWithoutNetid() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// Audience 1 links constituents 11 and 12 through cr_initiative_fact. 11 is a Parent
			// and 12 is Alumni, and only the parent must become an associate. Hence one AsoID is
			// created and only 1000051 has dir_type 'associate'.
			job.sql("datamart", "insert into cr_audience_dim values (1, '091001')",
					"insert into cr_constituent_dim (constituent_sid, common_id, preferred_first_name, preferred_last_name, best_address1,"
					+ " best_city, best_state, best_postal, best_country_ldesc, mailable_living, primary_constituent_type) values"
					+ " (11, '1000051', 'Pat', 'Parent', '5 Elm St', 'Ithaca', 'NY', '14850', 'United States', 'Y', 'Parent'),"
					+ " (12, '1000052', 'Al', 'Alum', '7 Ash St', 'Ithaca', 'NY', '14850', 'United States', 'Y', 'Alumni')",
					"insert into cr_initiative_fact values (1, 11), (1, 12)");
			// Both constituents also exist in peoplesoft under the same emplids.
			job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name) values ('1000051', 'Parent', 'Pat'),"
					+ " ('1000052', 'Alum', 'Al')");
			job.settings("NewAso.properties");
			int exit = job.run(null, NewAso.class);
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("New AsoIDs created: 1"));
			assertEquals("1000051", value(job, "idm", "select listagg(emplid, ',') from provisioning_master where dir_type = 'associate'"));
		}
	}

	@Test
	public void newSponsoredNetidProvisionsTheFormsPersonAndMarksTheForm() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// Form 7 is sponsored by abc123, renews 200 days ahead and uses postal activation.
			job.sql("idm", "insert into sponsored_netid_form (form_id, first_name, last_name, sponsor_netid, renewal_date, activation_method,"
					+ " ac_email, ac_address1, ac_city, ac_state, ac_postal, ac_country)"
					+ " values (7, 'Sam', 'Visitor', 'abc123', sysdate + 200, 'postal', 'sam@home.example', '1 Main St', 'Ithaca', 'NY', '14850', 'USA')");
			job.settings("NewSponsoredNetid.properties");
			int exit = job.run(null, NewSponsoredNetid.class);
			assertEquals(job.out, 0, exit);
			// provisioned must be non-null and the netid column filled. The netid starts with
			// "sv", the initials of Sam Visitor.
			String netid = value(job, "idm", "select netid from sponsored_netid_form where form_id = 7 and provisioned is not null");
			assertTrue(job.out, netid != null && netid.startsWith("sv"));
			assertTrue(job.directory.getEntry("uid=" + netid + ",ou=People,o=cornell university,c=us") != null);
			// The postal activation method must queue the new netid in ns_postal_q.
			assertEquals(netid, value(job, "idm", "select netid from ns_postal_q where netid = '" + netid + "'"));
		}
	}

	@Test
	public void newStudentNetidProvisionsTheTermsNewStudentsAndTellsThem() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// Term 2258 began 10 days ago and ends in 100 days. Student 1000021 was admitted for
			// it with status AC.
			job.sql("idm", "insert into ps_term_tbl (institution, acad_career, strm, descr, term_begin_dt, term_end_dt) values ('CUNIV', 'UG', '2258', 'Fall 2025', sysdate - 10, sysdate + 100)",
					"insert into ps_acad_prog (emplid, acad_career, prog_status, admit_term) values ('1000021', 'UG', 'AC', '2258')");
			job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name, active_student_flag, admitted_flag, admit_term, acad_career,"
					+ " email_addr, address1, city, state, postal, country) values ('1000021', 'Student', 'Pat', 'Y', 'Y', '2258', 'UG', 'pat@home.example',"
					+ " '1 Main St', 'Ithaca', 'NY', '14850', 'USA')",
					"insert into ps_email_addresses (emplid, e_addr_type, email_addr, pref_email_flag) values ('1000021', 'ADML', 'pat@home.example', 'Y')",
					"insert into ps_external_system (emplid, external_system, effdt, external_system_id) values ('1000021', 'AD', sysdate, 'app16-pt9')");
			job.settings("NewStudentNetid.properties");
			// -term picks the term; --no-postal is passed on both runs.
			int exit = job.run(null, NewStudentNetid.class, "-term", "2258", "--no-postal");
			assertEquals(job.out, 0, exit);
			assertTrue(job.out, job.out.contains("New NetID created: 1") && job.out.contains("Errors: 0"));
			String netid = value(job, "idm", "select netid from provisioning_master where emplid = '1000021'");
			assertTrue(job.out, netid != null && netid.startsWith("ps"));
			assertTrue(job.directory.getEntry("uid=" + netid + ",ou=People,o=cornell university,c=us") != null);
			// An ns_email_history row of type AP records the mail to the new student.
			assertEquals("AP", value(job, "idm", "select type from ns_email_history where netid = '" + netid + "'"));
			// run again for the term: nothing new is sent
			assertEquals(0, job.run(null, NewStudentNetid.class, "-term", "2258", "--no-postal"));
			assertTrue(job.out, job.out.contains("Number of new students: 0") && job.out.contains("Errors: 0"));
			// The mail count covers both runs, so 1 means only the first run mailed.
			assertEquals(1, job.smtp.getReceivedMessages().length);
		}
	}

	@Test
	public void mailTeamTestAccountProvisionerMakesTheMailRoutingTestAccounts() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			job.settings("NewStudentNetid.properties");
			// The properties are passed as the resource path "/NewStudentNetid.properties". The
			// count uses ONE scope, so only entries directly under People with sn TestUser are
			// counted.
			int exit = job.run(null, MailTeamTestAccountProvisioner.class, "/NewStudentNetid.properties");
			assertEquals(job.out, 0, exit);
			assertEquals(job.out, 55, job.directory.search("ou=People,o=cornell university,c=us", com.unboundid.ldap.sdk.SearchScope.ONE, "(sn=TestUser)").getEntryCount());
		}
	}

	@Test
	public void emailNetidActivationFollowUpperCompletesTheNewHireWhoActivatedWithI9Done() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// abc123 activated yesterday and has a PENDING staff record from three days ago. The
			// job must move that record to COMPLETED.
			job.sql("idm", "insert into netid_activation_log (netid, effdt) values ('abc123', sysdate - 1)",
					"insert into email_netid_activ (netid, provisioning_date, job_start_date, affiliation, status)"
							+ " values ('abc123', sysdate - 3, sysdate - 3, 'staff', 'PENDING')");
			// BatchSyncJobsTest.peoplesoft adds its peoplesoft rows before the settings are
			// loaded.
			BatchSyncJobsTest.peoplesoft(job);
			job.settings("EmailNetidActivationFollowUpper.properties");
			int exit = job.run(null, EmailNetidActivationFollowUpper.class);
			assertEquals(job.out, 0, exit);
			assertEquals(job.out, "COMPLETED", value(job, "idm", "select status from email_netid_activ where netid = 'abc123'"));
		}
	}

	@Test
	public void processEmployeePostalWritesALetterLineForEachQueuedEmployeeAndMarksTheQueue() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			BatchSyncJobsTest.peoplesoft(job);
			// Queues one unprocessed ('N') employee letter for abc123, using history type MQ.
			job.sql("idm", "insert into ns_postal_q (netid, created, processed, admin_netid, prov_as, which_letter, postal_history_type)"
					+ " values ('abc123', sysdate - 1, 'N', 'EM', 'EMPLOYEE', 'employee-ntwkchng', 'MQ')");
			job.settings("employeepostal.properties");
			java.io.File archive = new java.io.File(job.dir, "postal_archive");
			// The archive folder is made beforehand so the test can show it stays empty.
			archive.mkdir();
			int exit = job.run(null, ProcessEmployeePostal.class);
			// no pubring.gpg here: the encryption fails, so the run fails and the letter file is not archived
			assertEquals(job.out, 1, exit);
			// The queue row is marked 'Y', a history row is written and an employees- file is left
			// holding abc123, all despite the failed exit. So these steps do not depend on the
			// encryption succeeding.
			assertEquals(job.out, "Y", value(job, "idm", "select processed from ns_postal_q where netid = 'abc123'"));
			assertEquals(job.out, "1", value(job, "idm", "select count(*) from ns_postal_history where netid = 'abc123' and type = 'MQ'"));
			assertEquals(job.out, 0, archive.listFiles().length);
			java.io.File[] files = job.dir.listFiles((d, n) -> n.startsWith("employees-"));
			assertEquals(job.out, 1, files.length);
			assertTrue(new String(java.nio.file.Files.readAllBytes(files[0].toPath())).contains("abc123"));
		}
	}

	@Test
	public void provisionBulkQatarStudentsGivesEachListedStudentANetidAndAPrintedActivationCode() throws Exception {
		try (JobRun job = new JobRun().standins().web().sample()) {
			// A student on the QATAR plan, admitted for term 2258.
			job.sql("peoplesoft", "insert into ps_netidadm_person (emplid, last_name, first_name, active_student_flag, admitted_flag, admit_term,"
					+ " acad_career, acad_plan, address1, city, country) values ('1000031', 'Qatari', 'Nour', 'Y', 'Y', '2258', 'UG', 'QATAR',"
					+ " '1 Corniche', 'Doha', 'QAT')");
			job.settings("NewStudentNetid.properties");
			job.file("emplids.txt", "1000031\n");
			// Only the relative name "emplids.txt" is passed here, not job.file's return value.
			int exit = job.run(null, ProvisionBulkQatarStudents.class, "-term", "2258", "-emplidfile", "emplids.txt");
			assertEquals(job.out, 0, exit);
			String netid = value(job, "idm", "select netid from provisioning_master where emplid = '1000031'");
			assertTrue(job.out, netid != null && job.directory.getEntry("uid=" + netid + ",ou=People,o=cornell university,c=us") != null);
			assertEquals("1", value(job, "idm", "select count(*) from activation_code where netid = '" + netid + "'"));
			// The printed page is named from emplid and last name, e.g. "1000031-Qatari.html" in
			// job.dir.
			String page = new String(java.nio.file.Files.readAllBytes(new java.io.File(job.dir, "1000031-Qatari.html").toPath()));
			// (?s) lets .* run across lines of the HTML. \w{8} requires exactly eight letters,
			// digits or underscores between the bold tags.
			assertTrue(page, page.contains("NetID: <b>" + netid + "</b>") && page.matches("(?s).*Activation Code: <b>\\w{8}</b>.*"));
		}
	}
}
