/*
 * Pins down, case by case, how StaffProvisioningNotificationDecider picks an activation method and
 * the matching email and postal texts for a new employee. Each test builds PersonInfo fixtures
 * through the private helpers at the bottom: an Emplid, then affiliations, jobs and contact
 * records. It passes them to set with an optional future-dated PersonInfo and two optional Dates,
 * then asserts the decider's flags and enum choices. As the asserts show, the third set argument
 * drives isActiveRecently, and a recent fourth one suppresses notification. setUp must initialize
 * the affiliation factory before any helper or test asks it for a directory type.
 */
package unit.test;

import static org.junit.Assert.assertEquals;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationAttribute;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider.Method;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider.WhichEmail;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider.WhichPostal;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test but the last creates its own decider, so no decider state carries between tests; the
 * only shared state is the static setupDone flag.
 */
public class StaffProvisioningNotificationDeciderTest extends TestCase {

	/**
	 * An empty PersonInfo holds only an Emplid, with no affiliation or job, so set must throw
	 * NotProvisionableAsEmployeeException; reaching Assert.fail means set accepted a person it
	 * should have rejected.
	 */
	@Test
	public void notProvisionableAsEmployeeThrows() throws Exception {
		try {
			PersonInfo pi = getEmptyPersonInfo();
			StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
			notif.set(pi, null, null, null);
			Assert.fail("didn't get the exception !");
		} catch (NotProvisionableAsEmployeeException npe) {
			l.info("got expected exception: " + npe);
		}
	}
	
	/**
	 * A future PersonInfo that is just as empty does not make the current one provisionable: with
	 * no affiliation or job on either record, set still throws.
	 */
	@Test
	public void futureNotProvisionableAsEmployeeThrows() throws Exception {
		try {
			PersonInfo pi = getEmptyPersonInfo();
			PersonInfo futurePi = getEmptyPersonInfo();
			StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
			notif.set(pi, futurePi, null, null);
			Assert.fail("didn't get the exception !");
		} catch (NotProvisionableAsEmployeeException npe) {
			l.info("got expected exception: " + npe);
		}
	}
	
	/**
	 * A retiree affiliation with no job is not enough to provision as an employee, so set must
	 * throw; in cceBeatsRetireeStudentEtc the same affiliation sits beside a CTYEXT job and set
	 * succeeds.
	 */
	@Test
	public void retireeNotProvisionableAsEmployeeThrows() throws Exception {
		try {
			PersonInfo pi = getEmptyPersonInfo();
			this.addRetireeTo(pi);
			StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
			notif.set(pi, null, null, null);
			Assert.fail("didn't get the exception !");
		} catch (NotProvisionableAsEmployeeException npe) {
			l.info("got expected exception: " + npe);
		}
	}
	
	/**
	 * Unpaid long-term temp with only a valid postal address: postal is the sole usable channel,
	 * so POSTAL with the REGULAR postal text is expected, and no email text is needed because
	 * there is no email.
	 */
	@Test
	public void justPostalTemp() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}
	
	/**
	 * Adding an email to the temp case above still leaves WhichEmail at UNNECESSARY, whereas
	 * postalAndEmailRegular expects POSTAL_REGULAR for staff with the same contacts; an enabled
	 * email does not by itself give an unpaid temp an email-based method.
	 */
	@Test
	public void postalAndEmailTempDontEmail() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addValidPostalTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}

	/**
	 * Staff counterpart of justPostalTemp; with postal as the only contact, staff and temp give
	 * identical answers.
	 */
	@Test
	public void justPostalRegular() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}	
	
	/**
	 * With an email present, staff differ from temps: the method is still POSTAL, but
	 * WhichEmail.POSTAL_REGULAR is expected, so an email text is chosen alongside the postal
	 * notice.
	 */
	@Test
	public void postalAndEmailRegular() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.POSTAL_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}		
	
	/**
	 * A last-active date 365 days back is not recent, so every answer matches justPostalRegular;
	 * since 30 days counts as recent in later tests, the cutoff lies somewhere between 30 and 365
	 * days.
	 */
	@Test
	public void justPostalActiveReallyLongTimeAgo() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(365), null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}	
	
	/**
	 * Activity seven days ago makes isActiveRecently true, which turns off the activation code;
	 * with no email for an email-only notice, the method and both texts are expected to be null
	 * while needsNotification stays true.
	 */
	@Test
	public void justPostalActiveRecentlyGetsError() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(7), null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.isActiveRecently());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isJobInfoFutureDated());
        // Null here means a notification is needed but no channel could be chosen; the UNNECESSARY
        // values appear instead when nothing is sent or when a text belongs to a channel not in
        // use.
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
	}
		
	/**
	 * addInvalidPostalTo leaves out City and State, and the test expects that to disable postal
	 * entirely; with no other channel every choice is null, yet a code and a notification are
	 * still needed.
	 */
	@Test
    public void postalInvalid() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addInvalidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());		
	}
	
	/**
	 * A text-enabled phone alone does not enable SMS: without an email address isSmsEnabled is
	 * expected to be false, while hrtxStaff shows the same phone plus an email turns it on.
	 */
	@Test
    public void smsMissingEmail() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());			
	}
	
	/**
	 * Unpaid staff with only an email: email is enabled, yet no method is expected, unlike
	 * emailButNothingElseEmailAc, where the same contacts with a paid job choose EMAIL_AC.
	 */
	@Test
    public void emailButNothingElse() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());			
	}	
	
	/**
	 * No contact records at all: every channel is off and every choice null, but
	 * needsActivationCode and needsNotification stay true, so a caller can face a needed
	 * notification with no method.
	 */
	@Test
	public void noContactInfoFails() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());			
	}
	
	/**
	 * Making the staff job paid changes nothing when there is no contact information; adding just
	 * an email, as in emailButNothingElseEmailAc, is what lets the paid case choose EMAIL_AC.
	 */
	@Test
	public void noContactInfoFailsPaid() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());			
	}		
	
	/**
	 * Paid staff with only an email: EMAIL_AC with the EMAIL_AC_REGULAR text and no postal notice.
	 * It differs from emailButNothingElse only in the paid flag passed to addStaffTo.
	 */
	@Test
    public void emailButNothingElseEmailAc() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.EMAIL_AC, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());			
	}	
	
	/**
	 * Unpaid staff with a text-enabled phone and an email select SMS with the SMS_REGULAR email
	 * text; the postal text is UNNECESSARY because no postal notice is sent.
	 */
	@Test
	public void hrtxStaff() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}
	
	/**
	 * Same as hrtxStaff for an unpaid long-term temp; unlike the postal-with-email cases, temps
	 * and staff share the SMS outcome and its email text.
	 */
	@Test
	public void hrtxTemp() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}	
	
	/**
	 * addInvalidHrtxTo differs from addHrtxTo only in a shorter Number, which is expected to
	 * disable SMS; the remaining email gives an unpaid temp no method, so every choice is null.
	 */
	@Test
	public void hrtxInvalid() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addInvalidHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
        assertEquals(null, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}		
	/**
	 * A record whose Directory Type is already staff needs nothing: method and both texts are
	 * UNNECESSARY and neither code nor notification is needed, even though SMS and email are
	 * available.
	 */
	@Test
	public void noNotifyAlreadyStaff() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addHrtxTo(pi);
		addEmailTo(pi);
		addStaffTo(pi, false);
		addOldDirTypeTo("staff", pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}
	
	/**
	 * The paid flag does not override an existing staff directory type; in emailAcRegular a paid
	 * staff job without that directory type leads to EMAIL_AC instead.
	 */
	@Test
	public void noNotifyAlreadyStaffPaid() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addHrtxTo(pi);
		addEmailTo(pi);
		addStaffTo(pi, true);
		addOldDirTypeTo("staff", pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}	
	
	/**
	 * An existing staff directory type decides the outcome even with no contact records: the
	 * answers are UNNECESSARY rather than the nulls of noContactInfoFails, so that check comes
	 * before channel selection.
	 */
	@Test
	public void noNotifyNoNothin() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addOldDirTypeTo("staff", pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(false, notif.isSmsEnabled());
        assertEquals(false, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}

	/**
	 * With postal, email and a text-enabled phone all present for unpaid staff, SMS is chosen and
	 * the postal text is UNNECESSARY, fixing SMS ahead of postal.
	 */
	@Test
	public void smsBeatsPostalIfBothPresent() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}

	/**
	 * A temp whose only job is the short-term one started two days ago needs nothing. The helper
	 * sets the End Date five days before the Start Date, so here both dates lie in the past.
	 */
	@Test()
	public void shortTimerTemp() throws Exception {		
		PersonInfo pi = getEmptyPersonInfo();
		addShortTimerTempTo(pi, getDaysAgo(2), false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}

	/**
	 * A staff job next to the same short-term temp job brings back the normal SMS outcome, so the
	 * temp job does not suppress notification for someone who also holds a staff job.
	 */
	@Test
	public void staffWhoAlsoHappensToHaveShortTimerTempJob() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addShortTimerTempTo(pi, getDaysAgo(2), false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
		assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}
	
	/**
	 * The only job is a temp job whose End Date was three days ago, and nothing is needed, the
	 * same answers as shortTimerTemp.
	 */
	@Test
	public void alreadyOverTemp() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addAlreadyEndedTempTo(pi, false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}


	/**
	 * As in the short-term case, a staff job beside the ended temp job keeps the SMS outcome and
	 * the need for a code.
	 */
	@Test
	public void staffWhoAlsoHappensToHaveAlreadyOverTempJob() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addAlreadyEndedTempTo(pi, false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		assertEquals(true, notif.needsActivationCode());
	    assertEquals(true, notif.needsNotification());	
	}
	
	
	/**
	 * The current record holds only contacts; the paid short-term temp job lives in futurePi.
	 * getDaysAgo(-10) puts its Start Date ten days ahead and the End Date five days ahead.
	 * isJobInfoFutureDated turns true, and the paid job makes EMAIL_AC win over SMS.
	 */
	@Test
	public void futureShortTimerTempJob_notCce() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addHrtxTo(pi);
		addEmailTo(pi);		
		PersonInfo futurePi = getEmptyPersonInfo();
		addShortTimerTempTo(futurePi, getDaysAgo(-10), true);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(Method.EMAIL_AC, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}

	/**
	 * Identical to the previous test except the future job is unpaid, which moves the choice from
	 * EMAIL_AC to SMS.
	 */
	@Test
	public void futureShortTimerTempJob_notCceUnpaid() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addHrtxTo(pi);
		addEmailTo(pi);		
		PersonInfo futurePi = getEmptyPersonInfo();
		addShortTimerTempTo(futurePi, getDaysAgo(-10), false);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}		
	
    /**
     * The same future short-term job, paid, but with the CTYEXT Job Family: this one needs no code
     * or notification at all, unlike the non-CTYEXT case that chose EMAIL_AC.
     */
    @Test
	public void futureShortTimerTempJob_cce() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addHrtxTo(pi);
		addEmailTo(pi);
		PersonInfo futurePi = getEmptyPersonInfo();
		addShortTimerCceTempTo(futurePi, getDaysAgo(-10), true);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(false, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());	
	}	
	
	/**
	 * Contacts sit on the current record and an unpaid staff job only on the future one; the
	 * future job makes the person provisionable, and SMS is chosen over postal as for current
	 * staff.
	 */
	@Test
	public void futureStaffJob() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		PersonInfo futurePi = getEmptyPersonInfo();
		addStaffTo(futurePi, false);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}	
	
	/**
	 * A retiree directory type on the current record combined with a future staff job gives
	 * EMAIL_ONLY with the former-retiree text and no activation code.
	 */
	@Test
	public void retireeWithFutureStaffJob() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retiree", pi);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		PersonInfo futurePi = getEmptyPersonInfo();
		addStaffTo(futurePi, false);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}		

	/**
	 * A future unpaid long-term temp job gets the same SMS result as futureStaffJob;
	 * isActiveRecently is false since no last-active Date is passed.
	 */
	@Test
	public void futureTempJob() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		PersonInfo futurePi = getEmptyPersonInfo();
		addLongTermTempTo(futurePi, false);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, futurePi, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(true, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());	
	}
	
	/**
	 * A student directory type plus a staff job gives EMAIL_ONLY with the
	 * EMAIL_ONLY_ACTIVE_RECENTLY text even though isActiveRecently is false, and no activation
	 * code is needed.
	 */
	@Test
	public void emailOnlyStudent() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("student", pi);
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
        notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_ACTIVE_RECENTLY, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}	
	
	/**
	 * Retiree directory type with activity 30 days ago: the record is recently active, but the
	 * former-retiree text is chosen over the active-recently text.
	 */
	@Test
	public void emailOnlyRetiree() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retiree", pi);
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(true, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}	
	
	/**
	 * The directory type string retired faculty is expected to behave exactly like retiree in
	 * emailOnlyRetiree.
	 */
	@Test
	public void retiredFacultyCountAsRetiree() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retired faculty", pi);
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(true, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}		
	
	/**
	 * emeritus is likewise expected to behave exactly like retiree.
	 */
	@Test
	public void emeritusCountAsRetiree() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("emeritus", pi);
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(true, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}	
	
	/**
	 * With no last-active Date, a retiree still gets EMAIL_ONLY and no code, so the retiree
	 * outcome does not hinge on recent activity.
	 */
	@Test
	public void retireesNotRecentlyActiveStillEmailOnly() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retiree", pi);
		addStaffTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}	
	
	/**
	 * Same no-recent-activity check for the retired faculty directory type.
	 */
	@Test
	public void retiredFacultyNotRecentlyActiveStillEmailOnly() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retired faculty", pi);
		addStaffTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}		
	
	/**
	 * A temp job in place of the staff job leaves the retiree outcome unchanged; by contrast,
	 * studentHiredIntoTempJobGetsNothing expects no notification at all for a student directory
	 * type with a temp job.
	 */
	@Test
	public void retireesTempStillEmailOnly() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addOldDirTypeTo("retiree", pi);
		addLongTermTempTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
        l.info(notif);
        assertEquals(true, notif.isSmsEnabled());
        assertEquals(true, notif.isEmailEnabled());
        assertEquals(true, notif.isPostalEnabled());
        assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_FORMER_RETIREE, notif.getWhichEmailText());
        assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}

	/**
	 * Unpaid temp active 30 days ago: isActiveRecently is true, but unlike staff in
	 * recentlyActiveRegularEmailOnly the temp still goes through SMS and needs a code.
	 */
	@Test
	public void recentlyActiveTempStillGetsHrtx() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(false, notif.isPostalEnabled());
		
        assertEquals(true, notif.needsActivationCode());  // not a * Student
        assertEquals(true, notif.needsNotification());    
		
		assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(true, notif.isActiveRecently());  // not no notification because of that
        
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}
	
	/**
	 * Unpaid staff active 30 days ago switch to EMAIL_ONLY with the active-recently text and need
	 * no code, although SMS and postal are both available.
	 */
	@Test
	public void recentlyActiveRegularEmailOnly() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		
        assertEquals(false, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());

		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(true, notif.isActiveRecently());
        
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_ACTIVE_RECENTLY, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}	
	
    /**
     * Paid staff active 30 days ago also get EMAIL_ONLY; recent activity takes precedence over the
     * paid EMAIL_AC route of emailAcRegular.
     */
    @Test
	public void recentlyActiveRegularPaidEmailOnly() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(30), null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		
        assertEquals(false, notif.needsActivationCode());  // not a * Student
        assertEquals(true, notif.needsNotification());    
		
		assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(true, notif.isActiveRecently());  // not no notification because of that
        
        assertEquals(Method.EMAIL_ONLY, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_ONLY_ACTIVE_RECENTLY, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
	}	
    
    /**
     * A student directory type with a temp job yields nothing at all, whereas emailOnlyStudent,
     * with a staff job and the same directory type, produces an EMAIL_ONLY notice.
     */
    @Test
	public void studentHiredIntoTempJobGetsNothing() throws Exception {
    	PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, false);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addEmailTo(pi);
		addOldDirTypeTo("student", pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		
        assertEquals(false, notif.needsActivationCode());  // is a Student
        assertEquals(false, notif.needsNotification());   // is student 

		assertEquals(false, notif.isJobInfoFutureDated());
        assertEquals(false, notif.isActiveRecently());
        
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
    }
    
    /**
     * Repeats emailButNothingElse while also asserting isActiveRecently false, fixing that the
     * null method there is not caused by recent activity.
     */
    @Test
    public void notRecentlyActiveRegularNoOtherContactInfoNull() throws Exception {
    	PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addEmailTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(false, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(false, notif.isPostalEnabled());
		
        assertEquals(true, notif.needsActivationCode());  // not a * Student
        assertEquals(true, notif.needsNotification());    
		
        assertEquals(false, notif.isJobInfoFutureDated());	
        assertEquals(false, notif.isActiveRecently());  
        
        assertEquals(null, notif.getActivationMethod());
        assertEquals(null, notif.getWhichEmailText());
		assertEquals(null, notif.getWhichPostalText());
    }
	
	/**
	 * A fourth set argument one day back suppresses everything: all choices UNNECESSARY and
	 * neither code nor notification, even with every channel available.
	 */
	@Test
	public void noNotifyIfRecentlyProvisionedStaff() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, getDaysAgo(1));
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.UNNECESSARY, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(false, notif.needsActivationCode());
        assertEquals(false, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
	
	/**
	 * With that Date fourteen days back the normal SMS outcome returns, so the suppressing window
	 * ends somewhere between one and fourteen days.
	 */
	@Test
	public void yesNotifyIfNotRecentlyProvisionedStaff() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, getDaysAgo(14));
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_REGULAR, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
	
	/**
	 * A staff affiliation with a CTYEXT job uses SMS with the SMS_CCE email text instead of
	 * SMS_REGULAR.
	 */
	@Test
	public void cceSms() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}	
	
	/**
	 * Activity five days ago sets isActiveRecently, but for the CTYEXT job it does not switch to
	 * EMAIL_ONLY as for regular staff; SMS and a code are still expected.
	 */
	@Test
	public void recentlyActiveCceStillSms() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, getDaysAgo(5), null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(true, notif.isActiveRecently());
	}	
	
	/**
	 * Without a phone the CTYEXT case falls back to postal, with CCE variants for both the email
	 * text and the postal text.
	 */
	@Test
	public void ccePostal() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(false, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.POSTAL_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.CCE, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}		
	/**
	 * A retiree affiliation and a student directory type added beside the CTYEXT job give neither
	 * EMAIL_ONLY nor UNNECESSARY; the SMS_CCE outcome is kept.
	 */
	@Test
	public void cceBeatsRetireeStudentEtc() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		addRetireeTo(pi);
		addOldDirTypeTo("student", pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}
	
	/**
	 * A temporary affiliation with a CTYEXT job is expected to give the same result as the
	 * staff-affiliated CTYEXT case in cceSms.
	 */
	@Test
	public void cceTempIsCce() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTempTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
	}	
	
	/**
	 * Paid staff with email, postal and phone: EMAIL_AC is chosen over both SMS and postal.
	 */
	@Test
	public void emailAcRegular() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.EMAIL_AC, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}	
	
	/**
	 * A paid long-term temp is expected to behave exactly like paid staff in emailAcRegular.
	 */
	@Test
	public void emailAcTemp() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, true);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.EMAIL_AC, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}		
	
	/**
	 * A paid CTYEXT job does not lead to EMAIL_AC; SMS with SMS_CCE is kept.
	 */
	@Test
	public void noEmailAcCce() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, true);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.SMS, notif.getActivationMethod());
        assertEquals(WhichEmail.SMS_CCE, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
	
	/**
	 * An extra unpaid temp job does not cancel the EMAIL_AC route that the paid staff job gives.
	 */
	@Test
	public void emailAcRegularAlsoHasUnpaidPosition() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		addLongTermTempTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(true, notif.isSmsEnabled());
		assertEquals(true, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.EMAIL_AC, notif.getActivationMethod());
        assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailText());
		assertEquals(WhichPostal.UNNECESSARY, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
	
	/**
	 * Paid staff without email cannot use EMAIL_AC and, lacking a phone, fall back to the REGULAR
	 * postal text; WhichEmail is UNNECESSARY since there is no email.
	 */
	@Test
	public void emailAcRegularMissingEmailFailsToPostal() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi, true);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(false, notif.isSmsEnabled());
		assertEquals(false, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
		assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
	
	/**
	 * The same postal fallback is expected for a paid long-term temp with no email.
	 */
	@Test
	public void emailAcTempMissingEmailFailsToPostal() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addLongTermTempTo(pi, true);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(false, notif.isSmsEnabled());
		assertEquals(false, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
		assertEquals(WhichPostal.REGULAR, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}

	/**
	 * A paid CTYEXT job without email falls back to the CCE postal text rather than REGULAR.
	 */
	@Test
	public void emailAcCceMissingEmailFailsToPostal() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTo(pi, true);
		addValidPostalTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
		assertEquals(false, notif.isSmsEnabled());
		assertEquals(false, notif.isEmailEnabled());
		assertEquals(true, notif.isPostalEnabled());
		assertEquals(false, notif.isJobInfoFutureDated());
		
        assertEquals(Method.POSTAL, notif.getActivationMethod());
        assertEquals(WhichEmail.UNNECESSARY, notif.getWhichEmailText());
		assertEquals(WhichPostal.CCE, notif.getWhichPostalText());
		
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        assertEquals(false, notif.isActiveRecently());
	}
    
    /**
     * Calls set, then replaces the Directory Type on the same PersonInfo with temporary and asks
     * again; both answers must be unchanged by that later change to the record.
     */
    @Test
	public void dirTypeChangeDoesntBreakIt() throws Exception {
		PersonInfo pi = getEmptyPersonInfo();
		addCceTempTo(pi, false);
		addEmailTo(pi);
		addValidPostalTo(pi);
		addHrtxTo(pi);
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		notif.set(pi, null, null, null);
		l.info(notif);
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());

        // Uses the affiliation factory, so it relies on setUp having initialized it.
        pi.setDirectoryType(Affiliation.getAffiliationFactory().createFromDirectoryType("temporary"));
        l.info(notif);
        assertEquals(true, notif.needsActivationCode());
        assertEquals(true, notif.needsNotification());
        
	}
	
	/**
	 * Reuses one decider for four set calls and checks
	 * getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail after each: a paid staff or paid
	 * long-term temp job, on either the current or the future record, gives EMAIL_AC_REGULAR.
	 */
	@Test
	public void getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail() throws Exception {
		StaffProvisioningNotificationDecider notif = new StaffProvisioningNotificationDecider();
		
		PersonInfo current = getEmptyPersonInfo();
		addStaffTo(current, true);
		PersonInfo future = null;
		
		notif.set(current, future, null, null);
		assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail());
		
		// An empty current record no longer makes set throw here, because the future record
		// carries a paid staff job.
		current = getEmptyPersonInfo();
		future = getEmptyPersonInfo();
		addStaffTo(future, true);
		notif.set(current, future, null, null);
		assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail());
		
		current = getEmptyPersonInfo();
		addLongTermTempTo(current, true);
		future = null;
		notif.set(current, future, null, null);
		assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail());
		
		current = getEmptyPersonInfo();
		future = getEmptyPersonInfo();
		addLongTermTempTo(future, true);
		notif.set(current, future, null, null);
		assertEquals(WhichEmail.EMAIL_AC_REGULAR, notif.getWhichEmailAcTextAssumingWeNeededToSendEmailAcEmail());
	}
	

	
	
	


	// helpers and fixtures
	
	private static boolean setupDone = false;
	
	/**
	 * setupDone is static because JUnit 4 creates a new test instance for each test method; the
	 * flag lets the affiliation factory be initialized only once per run, before any helper such
	 * as addOldDirTypeTo asks the factory for a directory type.
	 */
	@Before 
	public void setUp() throws Exception { 
		if (! setupDone) { 
			// The properties read here configure the affiliation factory used by addOldDirTypeTo
			// and dirTypeChangeDoesntBreakIt.
			Config c = new Config("/unit-test.properties");
			Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
			// Set only after initialization returns, so if it throws the flag stays false and the
			// next test tries again.
			setupDone = true;
		}
	}
	
	/**
	 * Every fixture starts here with the same Emplid and nothing else; as the first two tests
	 * show, set throws on such a record until the other helpers add an affiliation and job to it
	 * or to the future record.
	 */
	private PersonInfo getEmptyPersonInfo() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", "1026737");			
		return pi;
	}
	
	/**
	 * Has an address line, City, State, Postal Code and the HR NetID Activation flag; the tests
	 * expect isPostalEnabled true for this address.
	 */
	private void addValidPostalTo(PersonInfo pi) {
		Address addr = new Address();
		addr.addAddrLine("100 Sample Hall");
		addr.put("City", "Springfield");
		addr.put("State", "NY");
		addr.put("Postal Code", "12345");
		addr.putBoolean("HR NetID Activation", true);
		pi.addAddress(addr);
	}
	
	/**
	 * Same as addValidPostalTo minus City and State, which postalInvalid expects to disable
	 * postal.
	 */
	private void addInvalidPostalTo(PersonInfo pi) {
		Address addr = new Address();
		addr.addAddrLine("100 Sample Hall");
		addr.put("Postal Code", "12345");
		addr.putBoolean("HR NetID Activation", true);
		pi.addAddress(addr);
	}
	
	/**
	 * Text-enabled cell flagged for HR NetID Activation; together with an email from addEmailTo it
	 * enables SMS in the tests.
	 */
	private void addHrtxTo(PersonInfo pi) {
		PhoneNumber ph = new PhoneNumber();
		ph.put("Area Code", "607");
		ph.put("Number", "555-1212");
		ph.put("Type", "HOME");
		ph.put("Device", "Text-Enabled Cell");
		ph.putBoolean("HR NetID Activation", true);
		pi.addPhone(ph);		
	}
	
	/**
	 * Differs from addHrtxTo only in a shorter Number, which hrtxInvalid expects to leave SMS
	 * disabled.
	 */
	private void addInvalidHrtxTo(PersonInfo pi) {
		PhoneNumber ph = new PhoneNumber();
		ph.put("Area Code", "607");
		ph.put("Number", "555");
		ph.put("Type", "HOME");
		ph.put("Device", "Text-Enabled Cell");
		ph.putBoolean("HR NetID Activation", true);
		pi.addPhone(ph);		
	}
	
	/**
	 * Email marked Primary, Home and for activation; the tests need it before SMS or any
	 * email-based method can be chosen.
	 */
	private void addEmailTo(PersonInfo pi) {
		EmailAddress em = new EmailAddress();
		em.put("Email", "example@example.com");
		em.put("Type", "Home");
		em.putBoolean("Primary", true);
		em.putBoolean("Home", true);
		em.putBoolean("HR Netid Activation", true);
		pi.addEmail(em);
	}
	
	/**
	 * Pairs the staff affiliation with a Staff job; paid sets Pay Rate Type to Salary, which the
	 * tests tie to the EMAIL_AC route.
	 */
	private void addStaffTo(PersonInfo pi, boolean paid) {
		pi.addAffiliation("staff");
		addStaffJobTo(pi, paid);
	}
	
	/**
	 * Same staff affiliation, but the job also carries the CTYEXT Job Family, which moves results
	 * to the CCE variants.
	 */
	private void addCceTo(PersonInfo pi, boolean paid) {
		pi.addAffiliation("staff");
		addCceJobTo(pi, paid);
	}
	
	/**
	 * Temporary affiliation with the same CTYEXT job; cceTempIsCce expects it to match addCceTo.
	 */
	private void addCceTempTo(PersonInfo pi, boolean paid) {
		pi.addAffiliation("temporary");
		addCceJobTo(pi, paid);
	}
	
	/**
	 * The temp job gets no Start Date or End Date, unlike the short-term and already-ended
	 * helpers.
	 */
	private void addLongTermTempTo(PersonInfo pi, boolean paid) {
		pi.addAffiliation("temporary");
		addTempJobTo(pi, paid);
	}
	
	/**
	 * Temporary affiliation plus a dated temp job; startsOn may be in the past or, through a
	 * negative getDaysAgo, in the future.
	 */
	private void addShortTimerTempTo(PersonInfo pi, Date startsOn, boolean paid) {
		pi.addAffiliation("temporary");
		addShortTimerTempJobTo(pi, startsOn, paid); 	
	}
		
	/**
	 * As addShortTimerTempTo, but the job also carries the CTYEXT Job Family.
	 */
	private void addShortTimerCceTempTo(PersonInfo pi, Date startsOn, boolean paid) {
		pi.addAffiliation("temporary");
		addShortTimerTempJobTo(pi, startsOn, paid, true); 	
	}
  

	/**
	 * Temporary affiliation plus a temp job whose End Date is three days ago.
	 */
	private void addAlreadyEndedTempTo(PersonInfo pi, boolean paid) {
		pi.addAffiliation("temporary");
		addAlreadyEndedTempJobTo(pi, paid); 	
	}
	
	/**
	 * Adds only the affiliation and no job; on its own, set rejects such a record.
	 */
	private void addRetireeTo(PersonInfo pi) {
		pi.addAffiliation("retiree");
	}
	
	/**
	 * Positive d gives a past Date and negative d a future one. The 1000L keeps the product in
	 * long: a day is 86,400,000 ms, and d = 365 shifts by 31,536,000,000 ms, beyond int range.
	 * Example: d = -10 gives now plus 864,000,000 ms, ten days ahead.
	 */
	private Date getDaysAgo(int d) {
		Date now = new Date();
		long daysAgoAsMillis = (1000L * 60 * 60 * 24) * d;
		Date then = new Date(now.getTime() - daysAgoAsMillis);
		return then;
	}
	
	/**
	 * Stores a factory-built AffiliationAttribute under the Directory Type key, separate from the
	 * affiliations that addAffiliation adds; setUp must already have initialized the factory.
	 */
	private void addOldDirTypeTo(String dirTypeAsString, PersonInfo pi) throws UnrecognizedAffiliationException, Exception {
		Affiliation oldDirType = Affiliation.getAffiliationFactory().createFromDirectoryType(dirTypeAsString);
		pi.put("Directory Type", new AffiliationAttribute(oldDirType));
	}
	
	/**
	 * Non-CTYEXT form of the four-argument helper.
	 */
	private void addShortTimerTempJobTo(PersonInfo pi, Date startsOn, boolean paid) {
		addShortTimerTempJobTo(pi, startsOn, paid, false);
	}
	
	/**
	 * Builds the dated temp job, with the End Date set from startsOn minus five days.
	 */
	private void addShortTimerTempJobTo(PersonInfo pi, Date startsOn, boolean paid, boolean cce) {
		Job j = getPartialJob(paid);
		// Five days is 432,000,000 ms, which still fits in int. Example: startsOn two days ago
		// gives an End Date seven days ago; startsOn ten days ahead gives one five days ahead.
		Date endsOn = new Date(startsOn.getTime() - ((1000 * 60 * 60 * 24) * 5));
		j.put("Job Family Group", "Temporary");
		// Without cce, Job Family keeps the placeholder getPartialJob stored, which is the key
		// name itself.
		if (cce) {
			j.put("Job Family", "CTYEXT");	
		}
		j.putDate("Start Date", startsOn);
		j.putDate("End Date", endsOn);
		pi.addJob(j);
	}

	/**
	 * Sets only an End Date three days back and no Start Date.
	 */
	private void addAlreadyEndedTempJobTo(PersonInfo pi, boolean paid) {
		Job j = getPartialJob(paid);
		j.put("Job Family Group", "Temporary");
		j.putDate("End Date", getDaysAgo(3));
		pi.addJob(j);
	}	
	
	
	/**
	 * Undated staff job; only Job Family Group is changed from the placeholders.
	 */
	private void addStaffJobTo(PersonInfo pi, boolean paid) {
		Job j = getPartialJob(paid);
		j.put("Job Family Group", "Staff");
		pi.addJob(j);
	}	

	/**
	 * Undated temp job used by addLongTermTempTo.
	 */
	private void addTempJobTo(PersonInfo pi, boolean paid) {
		Job j = getPartialJob(paid);
		j.put("Job Family Group", "Temporary");
		pi.addJob(j);
	}
	
	/**
	 * Staff Job Family Group plus the CTYEXT Job Family, the value the CCE tests depend on.
	 */
	private void addCceJobTo(PersonInfo pi, boolean paid) {
		Job j = getPartialJob(paid);
		j.put("Job Family Group", "Staff");	
		j.put("Job Family", "CTYEXT");
		pi.addJob(j);
	}

	/**
	 * Fills each listed key with its own name as a placeholder, so every listed field is present
	 * and non-empty; callers then overwrite Job Family Group and sometimes Job Family. Pay Rate
	 * Type is Salary when paid and Non Paid otherwise.
	 */
	private Job getPartialJob(boolean paid) {
		Job j = new Job();
		for (String key : Arrays.asList("Job Code", "Job Family", "Position ID", "Position Title", "Business Title", "Org ID", "Org Name", "Org Code",
										"Job Family Group", "Job Function", "Job Profile", "Worker Type", "Employee Type")) {
			j.put(key, key);
		}
		j.put("Pay Rate Type", paid ? "Salary" : "Non Paid");
		return j;
	}
}
