/*
 * Runs the reference-group batch jobs with JobRun and checks AD group members, mail, output counts
 * and database rows. Feed-driven jobs read fixed-width lines built by String.format from the ALUM,
 * UGRAD and GRAD constants. members returns a group's member values lower-cased, so containment
 * checks use ABC123_AD lower-cased too. The three feed verifiers run through verify, which adds a
 * disabled-NetID line. One test drives RefgroupDB directly against an in-memory JDBC URL, without
 * JobRun.
 */
package jobs;

import static jobs.BatchSyncJobsTest.ABC123_AD;
import static jobs.BatchSyncJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.batch.ProcessRefGroupAlumFeed;
import edu.nornedor.cit.idm.batch.ProcessRefGroupStudentFeeds;
import edu.nornedor.cit.idm.batch.ProcessWDRefGroups;
import edu.nornedor.cit.idm.batch.PushWorkdayRolesToAdGroups;
import edu.nornedor.cit.idm.batch.TempTestRefGroupJob;
import edu.nornedor.cit.idm.batch.VerifyRefGroupAlum;
import edu.nornedor.cit.idm.batch.VerifyRefGroupGrad;
import edu.nornedor.cit.idm.batch.VerifyRefGroupUgrad;
import edu.nornedor.cit.idm.batch.VerifySponsoredPermit;
import edu.nornedor.cit.idm.batch.VerifyWDRefGroupJob;
import edu.nornedor.cit.idm.data.DeptInfoRecord;
import edu.nornedor.cit.idm.data.DeptInfoTable;
import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.RefgroupDB;

/** The batch jobs that keep the AD reference groups, each run from its main against the stand-ins. */
public class BatchRefGroupJobsTest {
	/**
	 * DN suffix of the reference groups: "cn=" + group + REFGROUPS names one group.
	 */
	static final String REFGROUPS = ",ou=ReferenceGroups,ou=CUniv,dc=mtroot1,dc=campus,dc=example";
	/** Feed lines: netid 0-20, emplid 20-31, person type 31-61, then (alumni) ascode 62-72 or (students) deptid 61-, status, leave. */
	static final String ALUM = String.format("%-20s%-11s%-30s %-10s", "abc123", "1000001", "alumni", "");
	/**
	 * After column 61, UGRAD adds dept "EN" in 15, status "AC" in 4 and leave "N" in 1, 81
	 * characters in all. GRAD uses "GRAD" in 19, for 85.
	 */
	static final String UGRAD = String.format("%-20s%-11s%-30s%-15s%-4s%-1s", "abc123", "1000001", "ugrad", "EN", "AC", "N");
	static final String GRAD = String.format("%-20s%-11s%-30s%-19s%-4s%-1s", "abc123", "1000001", "grad", "GRAD", "AC", "N");

	/** The members of the AD group cn (under the reference groups), lower case. */
	static String members(JobRun job, String cn) throws Exception {
		// Arrays.toString gives "[dn1, dn2]". Lower-casing lets contains match a DN whatever case
		// AD returns.
		return Arrays.toString(job.ad.getEntry("cn=" + cn + REFGROUPS).getAttributeValues("member")).toLowerCase();
	}

	@Test
	public void processRefGroupAlumFeedPutsTheAlumniIntoTheirReferenceGroup() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("ProcessRefGroup.properties");
			// Uses BatchSyncJobsTest.run, imported statically, in place of job.run.
			run(job, null, ProcessRefGroupAlumFeed.class, job.file("alum.txt", ALUM + "\n"));
			assertTrue(job.out, members(job, "rg.cuniv.alumni").contains(ABC123_AD.toLowerCase()));
		}
	}

	@Test
	public void processRefGroupStudentFeedsPutsStudentsIntoTheirUniversityAndCollegeGroups() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("ProcessRefGroup.properties");
			// The undergrad and grad feeds are passed as named -undergradfile and -gradfile
			// arguments. abc123 must land in the EN undergrad group and in the university grad
			// group.
			run(job, null, ProcessRefGroupStudentFeeds.class, "-undergradfile", job.file("ugrad.txt", UGRAD + "\n"), "-gradfile",
					job.file("grad.txt", GRAD + "\n"));
			assertTrue(job.out, members(job, "rg.en.student.undergrad").contains(ABC123_AD.toLowerCase()));
			assertTrue(job.out, members(job, "rg.cuniv.student.grad").contains(ABC123_AD.toLowerCase()));
		}
	}

	@Test
	public void verifyRefGroupJobsMailTheNumberMissingFromTheirGroupsAndSkipDisabledNetids() throws Exception {
		verify(VerifyRefGroupAlum.class, ALUM);
		verify(VerifyRefGroupGrad.class, GRAD);
		verify(VerifyRefGroupUgrad.class, UGRAD);
	}

	/** Runs main on the feed line and on the same line for a disabled NetID, which it must skip. */
	private static void verify(Class<?> main, String line) throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("VerifyRefGroup.properties");
			// The second line keeps the first line after column 20 but puts "DISABLEab12", padded
			// to 20, in the netid field. Output is searched in lower case for "disableab12", which
			// must not appear.
			run(job, null, main, job.file("feed.txt", line + "\n" + String.format("%-20s", "DISABLEab12") + line.substring(20) + "\n"));
			assertEquals(job.out, 1, job.smtp.getReceivedMessages().length);
			String body = GreenMailUtil.getBody(job.smtp.getReceivedMessages()[0]);
			// The count must start with 1 to 9, so a report of zero mismatches fails.
			assertTrue(body, body.matches("(?s).*Number of mismatches ?[1-9].*"));
			assertFalse(job.out, job.out.contains("disableab12"));
		}
	}

	/** A student in every group of the feed line: no mismatch (a college code holding a name it filters out, such as gr.student, gives one). */
	@Test
	public void verifyRefGroupUgradFindsNoMismatchForAStudentInTheGroupsOfTheFeed() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("VerifyRefGroup.properties");
			// Membership is written on both sides, group member and user memberOf, for all four
			// groups of the UGRAD line.
			for (String g : new String[] {"cuniv.student", "cuniv.student.undergrad", "en.student", "en.student.undergrad"}) {
				job.ad.modify("cn=rg." + g + REFGROUPS, new Modification(ModificationType.ADD, "member", ABC123_AD));
				job.ad.modify(ABC123_AD, new Modification(ModificationType.ADD, "memberOf", "cn=rg." + g + REFGROUPS));
			}
			run(job, null, VerifyRefGroupUgrad.class, job.file("feed.txt", UGRAD + "\n"));
			assertTrue(job.out, job.out.contains("Total mismatches between feed and AD= 0"));
		}
	}

	/** AD is down: the failed lookup of the one netid counts as an error, so all records failed. */
	@Test
	public void verifyRefGroupJobsCountAFailedAdLookupAsAnError() throws Exception {
		for (Object[] jobAndLine : new Object[][] {{VerifyRefGroupGrad.class, GRAD}, {VerifyRefGroupUgrad.class, UGRAD}}) {
			try (JobRun job = new JobRun().standins()) {
				job.settings("VerifyRefGroup.properties");
				// AD is shut before the run, so looking up abc123 fails. The alumni verifier is
				// not in this loop.
				job.ad.shutDown(true);
				run(job, null, (Class<?>) jobAndLine[0], job.file("feed.txt", jobAndLine[1] + "\n"));
				assertTrue(job.out, job.out.contains("AD read errors= 1"));
			}
		}
	}

	/** RefgroupDB (the prov_refgroups table TempTestRefGroupJob reads): a list of group names is written, with the dept info names; a failed write is reported. */
	@Test
	public void refgroupDbWritesAListOfGroupNamesAndReportsAFailedWrite() throws Exception {
		// RefgroupDB is given the in-memory JDBC URL and credentials directly. The DeptInfoTable
		// entry below supplies the display name written beside "it.employee".
		RefgroupDB db = new RefgroupDB("RG");
		db.setUrl("jdbc:standin:mem:idm-refgroups");
		db.setUser("netidmgr");
		db.setPassword("x");
		DeptInfoTable dit = new DeptInfoTable();
		DeptInfoRecord info = new DeptInfoRecord();
		info.setDisplayname("IT employee");
		dit.setInfo("it.employee", info);
		assertTrue(db.writeRefGroupRecords(new ArrayList<String>(Arrays.asList("it.employee")), "abc123", "1000001", "staff", dit));
		try (ResultSet rs = db.getConnection().createStatement().executeQuery("select refgroup_id, displayname from prov_refgroups")) {
			assertTrue(rs.next());
			// The written row joins both: refgroup_id "it.employee" and displayname "IT employee".
			assertEquals("it.employee IT employee", rs.getString(1) + " " + rs.getString(2));
		}
		// a record without a group id cannot be written
		assertFalse(db.writeRefGroups(new ArrayList<RefGroupRecord>(Arrays.asList(new RefGroupRecord())), "abc123", "1000001"));
	}

	@Test
	public void pushWorkdayRolesPutsTheRoleHoldersIntoTheRolesAdGroup() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			BatchSyncJobsTest.employee(job);
			// The org_roles row gives abc123 the Hire Initiator role; the settings path is the
			// job's argument.
			job.sql("idm", "insert into org_roles (emplid, netid, refid, role) values ('1000001', 'abc123', 'ORG-IT', 'Hire Initiator')");
			run(job, null, PushWorkdayRolesToAdGroups.class, job.settings("Provisioning.properties"));
			assertTrue(job.out, members(job, "wd-hire-initiators").contains(ABC123_AD.toLowerCase()));
		}
	}

	@Test
	public void processWDRefGroupsPutsTheEmployeesIntoTheEmployeeGroupsOfTheirOrgs() throws Exception {
		try (JobRun job = new JobRun().standins().sample()) {
			job.settings("ProcessRefGroupJobFeed.properties");
			run(job, null, ProcessWDRefGroups.class);
			assertTrue(job.out, members(job, "rg.cuniv.employee").contains(ABC123_AD.toLowerCase()));
			// bf202's DN is spelled out in lower case because members lower-cases every value.
			assertTrue(job.out, members(job, "rg.en.employee").contains("cn=bf202,ou=staff,ou=netids,ou=cuniv,dc=mtroot1,dc=campus,dc=example"));
		}
	}

	@Test
	public void tempTestRefGroupJobCountsThePeopleWhoseDatabaseAndAdRefGroupsDiffer() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("VerifyRefGroupJob.properties");
			BatchSyncJobsTest.employee(job);
			// The database says rg.it.employee while AD holds only rg.cuniv.employee, so abc123
			// counts as one mismatch.
			job.sql("idm", "insert into prov_refgroups (netid, emplid, refgroup_id, written) values ('abc123', '1000001', 'rg.it.employee', 'YES')");
			job.ad.modify("cn=rg.cuniv.employee" + REFGROUPS, new Modification(ModificationType.ADD, "member", ABC123_AD));
			job.ad.modify(ABC123_AD, new Modification(ModificationType.ADD, "memberOf", "cn=rg.cuniv.employee" + REFGROUPS));
			run(job, null, TempTestRefGroupJob.class);
			assertTrue(job.out, job.out.contains("Total mismatches between orgmember table and AD=1"));
		}
	}

	@Test
	public void verifyWDRefGroupJobQueuesAResyncForEmployeesWhoseAdGroupsDiffer() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("VerifyRefGroup.properties");
			BatchSyncJobsTest.employee(job);
			run(job, null, VerifyWDRefGroupJob.class);
			// One provisioning_changes row for 1000001 is the queued resync.
			assertEquals(job.out, "1", BatchSyncJobsTest.value(job, "idm", "select count(*) from provisioning_changes where emplid = '1000001'"));
		}
	}

	@Test
	public void verifySponsoredPermitListsGroupMembersWithoutAProxyOrRenewalDate() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.settings("VerifySponsoredPermit.properties");
			BatchSyncJobsTest.employee(job);
			// abc123 is a group member with none of proxy or renewal date, so it is the one
			// incorrect member.
			run(job, null, VerifySponsoredPermit.class);
			assertTrue(job.out, job.out.contains("abc123 is in group but has no proxy, no renewal date, or an expired renewal date"));
			assertTrue(job.out, job.out.contains("Group members incorrect: 1"));
		}
	}

	/** A feed that ends in a blank line: each job still compares the lines before it and mails the mismatches. */
	@Test
	public void verifyRefGroupJobsReadAFeedEndingInABlankLine() throws Exception {
		for (Object[] jobAndLine : new Object[][] {{VerifyRefGroupAlum.class, ALUM}, {VerifyRefGroupGrad.class, GRAD}, {VerifyRefGroupUgrad.class, UGRAD}}) {
			try (JobRun job = new JobRun().standins()) {
				job.settings("VerifyRefGroup.properties");
				// "\n\n" ends the feed in a blank line after the record.
				run(job, null, (Class<?>) jobAndLine[0], job.file("feed.txt", jobAndLine[1] + "\n\n"));
				assertEquals(job.out, 1, job.smtp.getReceivedMessages().length);
			}
		}
	}
}
