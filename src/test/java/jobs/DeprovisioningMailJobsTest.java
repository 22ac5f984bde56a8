package jobs;

import static jobs.DeprovisioningCleanupJobsTest.candidate;
import static jobs.DeprovisioningCleanupJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import edu.nornedor.cit.idm.deprovisioning.Student_mail;

/** The deprovisioning notices (*_mail), each run from its main against the stand-ins; config=test sends every mail to admin.email. */
public class DeprovisioningMailJobsTest {
	@Test
	public void studentMailNotifiesTheCandidatesAndTheListOwner() throws Exception {
		try (JobRun job = new JobRun().standins()) {
			job.sql("idm", candidate("S", "ar2", "1000002", "F"));
			job.settings("Deprovisioning.properties");
			ok(job, Student_mail.class, "execute");
			List<String> mails = mails(job);
			// the candidate's notice, its copy to the admin, the list to each of the two list owners
			assertEquals(mails.toString(), 4, mails.size());
			assertTrue(mails.get(0), mails.get(0).matches("(?s).*deprovisioned on \\w+ \\d\\d, \\d{4}\\..*"));
			assertTrue(mails.get(3), mails.get(3).trim().endsWith("(total: 1)\n\nar2"));
		}
	}

	/** Subject and body of each mail sent, in order. */
	static List<String> mails(JobRun job) throws Exception {
		List<String> mails = new ArrayList<String>();
		for (MimeMessage m : job.smtp.getReceivedMessages())
			mails.add(m.getSubject() + "\n" + GreenMailUtil.getBody(m).replace("\r\n", "\n"));
		return mails;
	}
}
