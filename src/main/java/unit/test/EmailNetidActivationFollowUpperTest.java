package unit.test;

import edu.nornedor.cit.idm.batch.EmailNetidActivationFollowUpper;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** 
 * Does a lot of manual testing to make sure the emails come out right.
 * 
 * @see EmailNetidActivationFollowUpper
 */
public class EmailNetidActivationFollowUpperTest extends TestCase {

	public final String NETID = "user01test";
	
	/**
	 * Null and empty arguments are skipped, and an argument may already hold several
	 * comma-separated addresses. The result keeps argument order, with no leading, trailing or
	 * doubled commas.
	 */
	@Test
	public void toCommaDelimitedRecipientList() {
		// no recipients
		Assert.assertEquals("", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList(null,  null,  null));
		Assert.assertEquals("", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("", "",  ""));
		
		// one recipient
		Assert.assertEquals("a", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a", "",  null));
		Assert.assertEquals("a", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("", "a",  ""));
		Assert.assertEquals("a", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("", "",  "a"));
		
		// two recipients
		Assert.assertEquals("a,b", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a,b",  null, ""));


		// 3 recipients, all sources active
		Assert.assertEquals("a,b,c", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a",  "b", "c"));
		Assert.assertEquals("a,b,c", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a",  "b", "c"));
		
		// 3 recipients, some sources empty
		Assert.assertEquals("a,b,c", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a,b,c",  "", ""));
		Assert.assertEquals("a,b,c", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a,b",  "", "c"));
		Assert.assertEquals("a,b,c", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a,b",  "c", ""));

		// 5 recipients
		Assert.assertEquals("a,b,c,d,e", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("a,b,c",  "d", "e"));
		// An empty first argument adds nothing, so the result starts with the second argument.
		Assert.assertEquals("a,b", EmailNetidActivationFollowUpper.toCommaDelimitedRecipientList("",  "a", "b"));

	}

	
	/**
	 * This is not a traditional unit test, as it requires external services
	 * to be available.
	 */
	@Test
	public void ping() throws Exception {
		EmailNetidActivationFollowUpper job = getInstance();
		int ms = job.ping();
		l.info("ping: " + ms);
		// Only a round trip strictly between 100 ms and 50,000 ms passes.
		Assert.assertTrue(ms > 100);
		Assert.assertTrue(ms < 50000);
	}
	
	/**
	 * This is not a traditional unit test, as it requires the IDM database to
	 * be available.
	 */
    @Test
	public void loadQueueFromDb() throws Exception {
    	EmailNetidActivationFollowUpper job = getInstance();
    	// Reads live queue rows. The test only logs them and asserts nothing about their content.
    	job.loadQueueFromDb();

    	List<EmailActivationInfo> list = job.getQueue();
    	l.info("EmailActivationInfo records in queue (" + list.size() + "):");
    	for (EmailActivationInfo row : list) {
    		l.info(row);
    	}
	}

	/**
	 * Resends the employee activation code and counts the emails sent,
	 * first without and then with an employee affiliation.
	 */
	@Test
	public void resendEmployeeNetidActivationCodeByEmail() throws Exception {
	

		EmailNetidActivationFollowUpper job = getInstance();
		
    	// no employee affiliation yet; expect this to throw an exception
		PersonInfo pi = new PersonInfo();
		pi.put("Netid", "user01");
		pi.put("Emplid", "1000001");
		pi.addName(new Name("Alex", "Q", "Sample"));
		EmailAddress email = new EmailAddress("user01@university.example");
		email.putBoolean("HR Netid Activation", true);
		pi.addEmail(email);
    	// The exception is the expected outcome here, and the empty catch lets the test continue.
    	try {
    		job.resendEmployeeNetidActivationCodeByEmail(pi);
    		Assert.fail("expected exception for non-employee, but didn't get it");
    	} catch (NotProvisionableAsEmployeeException e) {
    	}
    	
    	int sent = 0;
        // After the rejected attempt there is no EMAIL_AC_REGULAR count and the total is still 0.
        // This means the rejection must come before any email is sent.
        Assert.assertTrue(job.getEmailsSent().get(StaffProvisioningNotificationDecider.WhichEmail.EMAIL_AC_REGULAR.toString())==null);
        Assert.assertEquals(sent, job.getNumEmailsSent());

        // with an employee affiliation
    	pi.addAffiliation("staff");
		job.resendEmployeeNetidActivationCodeByEmail(pi);
		// Counts accumulate on the same job. The staff send brings the EMAIL_AC_REGULAR entry and
		// the total to 1, and the temporary send brings both to 2.
		Assert.assertTrue(1 == (Integer) job.getEmailsSent().get(StaffProvisioningNotificationDecider.WhichEmail.EMAIL_AC_REGULAR.toString()));
        sent++;
        Assert.assertEquals(sent, job.getNumEmailsSent());
        
		// Clearing first means the second send is accepted on the "temporary" affiliation alone.
		pi.clearAffiliations();
    	pi.addAffiliation("temporary");
		job.resendEmployeeNetidActivationCodeByEmail(pi);
		Assert.assertTrue(2 == (Integer) job.getEmailsSent().get(StaffProvisioningNotificationDecider.WhichEmail.EMAIL_AC_REGULAR.toString()));
        sent++;
        Assert.assertEquals(sent, job.getNumEmailsSent());
	}
	
	
	/**
	 * Makes sure that the scrambler code still works in the context of the Follow Upper.
	 */
	public void manuallyScramblePassword() throws Exception {
		
		EmailNetidActivationFollowUpper job = getInstance();

		// ensure the scrambler sees this user and does something
		String poorSap = "user01";
		PersonInfo pi = new PersonInfo();
		pi.put("Netid", poorSap);
		job.scramblePassword(pi);
		// After one scramble the counter must be 1 and the user must have no security questions.
		// The most recent netid admin history event must also equal "SC".
		Assert.assertEquals(1L, job.getScrambled());
		Assert.assertEquals(false, job.getScrambler().getSq().hasSecurityQuestions(poorSap));
		Assert.assertEquals("SC", job.getLookup().getIdm().lookupMostRecentNetidAdmHistoryEventByNetid(poorSap));
	}
	
	/**
	 * The target user must be in the email activation queue for this test to work.
	 */
	public void manuallyRunOnOneUserWhoIsInTheQueue() throws Exception {
		
		EmailNetidActivationFollowUpper job = getInstance();
		String netid = "user01";
		   	
    	// get the specific item we're looking for
		EmailActivationInfo rec = null;
		// The queue is loaded before searching. If the netid is absent, Assert.fail stops the
		// test, so processEmailActivationRecord never receives null.
		job.loadQueueFromDb();
    	List<EmailActivationInfo> list = job.getQueue();
    	for (EmailActivationInfo row : list) {
    		if (row.getNetid().equals(netid)) {
    			rec = row;
    			break;
    		}
    	}
    	if (rec==null) {
    		Assert.fail("netid not in the queue: " + netid);
    	}
    	
    	// run it!
    	job.processEmailActivationRecord(rec);
    	job.reportStats();
		
		
	}
	
	
	private EmailNetidActivationFollowUpper getInstance() throws Exception {

        Config c = new Config("/unit-test.properties");

		EmailNetidActivationFollowUpper job = new EmailNetidActivationFollowUpper();
		job.setProperties(c.getProperties());
		// A false return from init() becomes an exception, so no test uses a job whose init
		// failed.
		if (!job.init()) {
			throw new Exception("init() returned false");
		}
		return job;
	}
	
}
