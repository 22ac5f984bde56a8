/*
 * Runs each deprovisioning mail job through its main and checks the mails it sends. Each test
 * seeds IdM rows with the candidate and person helpers shared from DeprovisioningCleanupJobsTest,
 * loads Deprovisioning.properties, and runs the job class via ok with its arguments. It then reads
 * what the SMTP server set up by JobRun.standins() received, through mails(). Assertions index
 * that list, so they rely on the order in which the job sends. The exception helper seeds the
 * sponsor and exception row that the two exception-mail tests share.
 */
package jobs;

import static jobs.DeprovisioningCleanupJobsTest.candidate;
import static jobs.DeprovisioningCleanupJobsTest.ok;
import static jobs.DeprovisioningCleanupJobsTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import edu.nornedor.cit.idm.deprovisioning.Affiliate_mail;
import edu.nornedor.cit.idm.deprovisioning.Exception_mail;
import edu.nornedor.cit.idm.deprovisioning.Exception_mail_sponsors_only;
import edu.nornedor.cit.idm.deprovisioning.Staff_mail;
import edu.nornedor.cit.idm.deprovisioning.Student_mail;

/** The deprovisioning notices (*_mail), each run from its main against the stand-ins; config=test sends every mail to admin.email. */
public class DeprovisioningMailJobsTest {
	@Test
	public void studentMailNotifiesTheCandidatesAndTheListOwner() throws Exception {
		// A fresh JobRun per test, closed by try-with-resources, so no seeded rows or received
		// mails leak into the next test.
		try (JobRun job = new JobRun().standins()) {
			// The fourth argument of candidate is the status, as the exception helper's P or F use
			// shows.
			job.sql("idm", candidate("S", "ar2", "1000002", "F"));
			job.settings("Deprovisioning.properties");
			ok(job, Student_mail.class, "execute");
			List<String> mails = mails(job);
			// the candidate's notice, its copy to the admin, the list to each of the two list owners
			assertEquals(mails.toString(), 4, mails.size());
			// (?s) lets .* cross newlines, so the date may sit anywhere in the first mail; the
			// pattern needs a two-digit day and four-digit year, as in "January 05, 2027".
			assertTrue(mails.get(0), mails.get(0).matches("(?s).*deprovisioned on \\w+ \\d\\d, \\d{4}\\..*"));
			// trim drops trailing whitespace so endsWith can see the count line followed by the
			// single NetID as the very end of the list mail.
			assertTrue(mails.get(3), mails.get(3).trim().endsWith("(total: 1)\n\nar2"));
		}
	}

	@Test
	public void exceptionMailSendsTheFinalNoticesToOwnersAndSponsors() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			exception(job, "F");
			// The final notices are selected by the "final" argument and match the F status seeded
			// by exception(job, "F").
			ok(job, Exception_mail.class, "final", "execute");
			List<String> mails = mails(job);
			assertEquals(mails.toString(), 2, mails.size());
			// The seeded cleanup_date 'JANUARY   05, 2027' comes out as "January 05, 2027", so the
			// job normalises case and the run of spaces before putting the date into the owner's
			// notice.
			assertTrue(mails.get(0), mails.get(0).contains("deprovisioned on January 05, 2027.\n\nYour sponsor is: abc123 F L"));
			assertTrue(mails.get(1), mails.get(1).contains("Dear Cornell Network ID (NetID) Sponsor:") && mails.get(1).contains("\nex1 F L\n"));
		}
	}

	@Test
	public void exceptionMailSponsorsOnlyWarnsTheSponsors() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			exception(job, "P");
			// The "warning" run pairs with status P; only sponsors get mail, so the expected count
			// is two rather than an owner notice plus a sponsor mail.
			ok(job, Exception_mail_sponsors_only.class, "warning", "execute");
			List<String> mails = mails(job);
			// the sponsor's warning, then the warning list
			assertEquals(mails.toString(), 2, mails.size());
			assertTrue(mails.get(0), mails.get(0).contains("sponsor of a NetID for the following individual(s):\n\nex1 F L\n"));
			assertTrue(mails.get(1), mails.get(1).trim().endsWith("Exception Warning List:\n\nex1"));
		}
	}

	@Test
	public void affiliateMailSendsTheNoticeAndTellsTheListOwner() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			// The update has no where clause, so it sets the cleanup date on every deprov_cleanup
			// row; here that is only af1.
			job.sql("idm", candidate("A", "af1", "1000031", "F"), "update deprov_cleanup set cleanup_date = 'JANUARY   05, 2027'");
			job.settings("Deprovisioning.properties");
			ok(job, Affiliate_mail.class, "execute");
			List<String> mails = mails(job);
			// outside prod: the notice's copy to the admin, then the list owner's mail, to the admin
			assertEquals(mails.toString(), 2, mails.size());
			assertTrue(mails.get(0), mails.get(0).contains("January 05, 2027"));
			assertTrue(mails.get(1), mails.get(1).contains("January 05, 2027"));
		}
	}

	@Test
	public void staffMailNotifiesTheEmployeesByTheirNewRole() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.sql("idm", candidate("E", "ee1", "1000041", "F"), candidate("E", "ee2", "1000042", "F"),
					"update deprov_cleanup set new_role = 'unaffiliated' where netid = 'ee1'",
					"update deprov_cleanup set new_role = 'alumni' where netid = 'ee2'");
			job.settings("Deprovisioning.properties");
			ok(job, Staff_mail.class, "execute");
			List<String> mails = mails(job);
			// a notice each, then the HR community's and the list owner's summaries
			assertEquals(mails.toString(), 4, mails.size());
			// ee1 was given new_role 'unaffiliated', yet its subject ends in "norole", so the job
			// maps that role to a different label in the subject.
			assertTrue(mails.get(0), mails.get(0).startsWith("Important Notice about Your Access to Example Services - ee1 - norole"));
			// The lower-case 'alumni' role appears capitalised as "Alumni." in the body, while the
			// subject keeps it as stored.
			assertTrue(mails.get(1), mails.get(1).startsWith("Important Notice about Your Access to Example Services - ee2 - alumni")
					&& mails.get(1).contains("current role at the university: Alumni.")
					&& mails.get(1).contains("such as your email, Box folders") && mails.get(1).matches("(?s).*beginning \\w+ \\d+, \\d{4} your.*"));
			// The mail at index 2, the HR community summary, is counted but not inspected.
			assertTrue(mails.get(3), mails.get(3).contains("Employee NetID deprovisioning"));
		}
	}

	/** ex1, sponsored by abc123, on the exception list with status P (warning) or F (final). */
	private static void exception(JobRun job, String status) throws Exception {
		// The sponsor abc123 needs a person row of its own so the notices can print the sponsor's
		// name next to the NetID.
		person(job, "abc123", "1000001", "staff", "staff");
		person(job, "ex1", "1000021", "exception - w/sponsor", "exception - w/sponsor");
		// renewal_dt is ten days after the database's current date, written as yyyymmdd text; the
		// fixed cleanup_date keeps the asserted date text stable.
		job.sql("idm", candidate("X", "ex1", "1000021", status), "update deprov_cleanup set sponsor = 'abc123',"
				+ " renewal_dt = to_char(sysdate + 10, 'yyyymmdd'), type = 'exception - w/sponsor',"
				+ " cleanup_date = 'JANUARY   05, 2027'");
		job.settings("Deprovisioning.properties");
	}

	/** Subject and body of each mail sent, in order. */
	static List<String> mails(JobRun job) throws Exception {
		// Each entry is the subject, a newline, then the body with CRLF turned into LF, so tests
		// can match with plain \n and use startsWith on the subject.
		List<String> mails = new ArrayList<String>();
		for (MimeMessage m : job.smtp.getReceivedMessages())
			mails.add(m.getSubject() + "\n" + GreenMailUtil.getBody(m).replace("\r\n", "\n"));
		return mails;
	}
}
