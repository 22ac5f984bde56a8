/*
 * Checks how StudentProvisioningNotificationDecider classifies a new person's activation options.
 * Each test starts from a PersonInfo holding only an emplid. It adds contact data, affiliations or
 * academic fields through the private helpers, and may also build a Shib activation record. It
 * passes both to one set call and then reads the results. The assertions fix which channels count
 * as enabled, which Method wins when several qualify, and when activation and an activation code
 * are needed. The decider is queried only after set has run, and setUp loads the affiliation
 * configuration once for the whole run through a static flag.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.newnetid.StudentProvisioningNotificationDecider;
import edu.nornedor.cit.idm.newnetid.StudentProvisioningNotificationDecider.Method;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test builds its own decider and PersonInfo, so the tests share nothing except the one-time
 * configuration load done in setUp.
 */
public class StudentProvisioningNotificationDeciderTest extends TestCase{

	/**
	 * A valid postal address flagged for activation is the only channel, so POSTAL is chosen and
	 * an activation code is still needed.
	 */
	@Test
	public void justPostal() {
		PersonInfo pi = getEmptyPersonInfo();
		addValidPostalTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(true, notif.isPostalEnabled());
		Assert.assertEquals(Method.POSTAL,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}

	/**
	 * With no channels at all the decider reports a null method yet still says activation and a
	 * code are needed, so a null method means something different from UNNECESSARY.
	 */
	@Test
	public void nothing() {
		PersonInfo pi = getEmptyPersonInfo();
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(null, notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}

	/**
	 * The address lacks city and state, so postal is not enabled and the outcome matches the empty
	 * case. The decider therefore checks that the address is complete, not just its activation
	 * flag.
	 */
	@Test
	public void postalInvalid() {
		PersonInfo pi = getEmptyPersonInfo();
		addInvalidPostalTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(null, notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	/**
	 * An ADTX phone without any email leaves ADTX disabled, so in these expectations the SMS
	 * channel depends on an email also being present.
	 */
	@Test
	public void adtxMissingEmail() {
		PersonInfo pi = getEmptyPersonInfo();
		addAdtxTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(null,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	/**
	 * Email alone enables the email channel but yields a null method, so email counts only as a
	 * notification channel here, not as an activation method.
	 */
	@Test
	public void email() {
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(null,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	/**
	 * An ADTX phone plus an email enables ADTX and selects SMS.
	 */
	@Test
	public void adtx() {
		PersonInfo pi = getEmptyPersonInfo();
		addAdtxTo(pi);
		addEmailTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(Method.SMS,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	/**
	 * A staff affiliation overrides working channels: the method becomes UNNECESSARY and neither
	 * activation nor a code is needed. The channel flags still report what the record contains.
	 */
	@Test
	public void noNotify() {
		PersonInfo pi = getEmptyPersonInfo();
		addAdtxTo(pi);
		addEmailTo(pi);
		addStaffTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(Method.UNNECESSARY,
				notif.getActivationMethod());
		Assert.assertEquals(false, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(false, notif.needsActivationCode());
	}
	/**
	 * Staff with no contact data still gets UNNECESSARY, so that result does not depend on any
	 * channel being enabled.
	 */
	@Test
	public void noNotifyNoNothin() {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(Method.UNNECESSARY,
				notif.getActivationMethod());
		Assert.assertEquals(false, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(false, notif.needsActivationCode());
	}
	/**
	 * A Shib record plus an email selects SHIB. Among the methods chosen in these tests, SHIB is
	 * the only one that needs no activation code.
	 */
	@Test
	public void shib() {
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		ShibNetidActivationInfo shib = getMockShibId();
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, shib);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(true, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(Method.SHIB,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(false, notif.needsActivationCode());
	}

	/**
	 * Without an email the Shib record is not used: shib stays disabled and the result matches the
	 * empty case, so Shib needs an email just as ADTX does.
	 */
	@Test
	public void shibNoEmail() {
		PersonInfo pi = getEmptyPersonInfo();
		ShibNetidActivationInfo shib = getMockShibId();
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, shib);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(false, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(null, notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}

	/**
	 * With every channel present SHIB still wins, while all four channel flags remain true;
	 * precedence changes only the chosen method, not the flags.
	 */
	@Test
	public void shibBeatsEverything() {
		PersonInfo pi = getEmptyPersonInfo();
		ShibNetidActivationInfo shib = getMockShibId();
		addEmailTo(pi);
		addValidPostalTo(pi);
		addAdtxTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, shib);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(true, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(true, notif.isPostalEnabled());
		Assert.assertEquals(Method.SHIB,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(false, notif.needsActivationCode());
	}
	/**
	 * With email, postal and ADTX but no Shib record, SMS is chosen over POSTAL.
	 */
	@Test
	public void adtxBeatsPostal() {
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addValidPostalTo(pi);
		addAdtxTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(true, notif.isPostalEnabled());
		Assert.assertEquals(Method.SMS,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	/**
	 * A staff affiliation disables Shib even when a Shib record and an email are supplied, and the
	 * result is UNNECESSARY.
	 */
	@Test
	public void noShibForEmployees() {
		PersonInfo pi = getEmptyPersonInfo();
		addStaffTo(pi);
		addEmailTo(pi);
		ShibNetidActivationInfo shib = getMockShibId();
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi, shib);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(Method.UNNECESSARY,
				notif.getActivationMethod());
		Assert.assertEquals(false, notif.needsActivationAndNotification());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(false, notif.needsActivationCode());
	}

	/**
	 * An applicant id on a non-continuing-education undergraduate (career UG, program other than
	 * CE) enables the applicant-id channel and selects APPLICANTID, which still needs a code.
	 */
	@Test
	public void applidAndNoNetid(){
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addApplidTo(pi);
		addNonContinuingEdUndergradTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(true, notif.isApplidEnabled());
		Assert.assertEquals(Method.APPLICANTID,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	
	//if it has a netid it can't receive applicant ids.
	@Test
	public void alreadyHasNetidApplidMethodNotOption(){
		// With the applicant id ruled out and no ADTX, postal or Shib channel, no method remains,
		// so the result is null even though email is enabled.
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addApplidTo(pi);
		addNetidTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(false, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(null,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	
	/**
	 * When ADTX and an eligible applicant id both qualify, APPLICANTID is chosen over SMS.
	 */
	@Test
	public void applidWinsOverAdtx(){
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addApplidTo(pi);
		addAdtxTo(pi);
		addNonContinuingEdUndergradTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(true, notif.isApplidEnabled());
		Assert.assertEquals(Method.APPLICANTID,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	
	/**
	 * A graduate career (GR) makes the applicant id ineligible, so the decider falls back to the
	 * ADTX phone and picks SMS.
	 */
	@Test
	public void nonUndergradNoApplid(){
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addApplidTo(pi);
		addAdtxTo(pi);
		addGradTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(Method.SMS,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	
	/**
	 * An undergraduate career with program CE is also excluded from applicant ids, so SMS is
	 * chosen, as in the graduate case.
	 */
	@Test
	public void continuingEdUndergradNoApplid(){
		PersonInfo pi = getEmptyPersonInfo();
		addEmailTo(pi);
		addApplidTo(pi);
		addAdtxTo(pi);
		addContinuingEdUndergradTo(pi);
		StudentProvisioningNotificationDecider notif = new StudentProvisioningNotificationDecider();
		notif.set(pi,null);
		l.info(notif);
		Assert.assertEquals(true, notif.isAdtxEnabled());
		Assert.assertEquals(false, notif.isShibEnabled());
		Assert.assertEquals(true, notif.isEmailEnabled());
		Assert.assertEquals(false, notif.isPostalEnabled());
		Assert.assertEquals(false, notif.isApplidEnabled());
		Assert.assertEquals(Method.SMS,
				notif.getActivationMethod());
		Assert.assertEquals(true, notif.needsActivationAndNotification());
		Assert.assertEquals(true, notif.needsActivationCode());
	}
	
	/**
	 * The flag is static so it survives across test instances. JUnit creates a fresh instance for
	 * each test method, so an instance field would reset every time and the configuration would be
	 * reloaded before every test.
	 */
	private static boolean setupDone = false;
	@Before
	public void setUp() throws Exception {
		// @Before runs before each test, and the flag turns that into a single load per run. The
		// flag is set only after initialization returns, so a failed load is retried before the
		// next test.
		if(!setupDone){
			// Loads the unit-test properties resource and initializes Affiliation from its
			// properties before any test builds a PersonInfo.
			Config c = new Config("/unit-test.properties");
			Affiliation.lazyInitAffiliationFactoryFromProperties(c
					.getProperties());
			setupDone = true;
		}
	}

	/**
	 * The emplid matches the one set in getMockShibId, so the person and the Shib record describe
	 * the same emplid.
	 */
	private PersonInfo getEmptyPersonInfo() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", "0000001");
		return pi;
	}

	/**
	 * Builds a Shib activation record with a fixed emplid, admit term, external id and vendor,
	 * stamped with the current time. Tests pass it as the second argument to set, and pass null
	 * there when there is no Shib record.
	 */
	private ShibNetidActivationInfo getMockShibId() {
		ShibNetidActivationInfo shib = new ShibNetidActivationInfo();
		shib.setEmplid("0000001");
		shib.setAdmitTerm("2503");
		shib.setCreated(new Date());
		shib.setExternalId("1234");
		shib.setVendor(new ShibNetidActivationIdentityProvider("COLLEGENET", "", ""));
		return shib;
	}
	
	/**
	 * A complete address with a line, city, state and postal code, flagged for admissions
	 * activation; the tests expect this to enable postal.
	 */
	private void addValidPostalTo(PersonInfo pi){
		Address addr = new Address();
		addr.addAddrLine("100 Sample Hall");
		addr.put("City", "Anytown");
		addr.put("State", "NY");
		addr.put("Postal Code", "12345");
		addr.putBoolean("Admissions NetID Activation", true);
		pi.addAddress(addr);
	}

	// address without city and state
	private void addInvalidPostalTo(PersonInfo pi){
		Address addr = new Address();
		addr.addAddrLine("100 Sample Hall");
		addr.put("Postal Code", "12345");
		// The address is still flagged for activation, so only the missing city and state keep
		// postal from being enabled.
		addr.putBoolean("Admissions NetID Activation", true);
		pi.addAddress(addr);
	}
	
	/**
	 * A phone of type ADTX flagged for activation; the tests expect it to enable SMS only when an
	 * email is also present.
	 */
	private void addAdtxTo(PersonInfo pi){
		PhoneNumber ph = new PhoneNumber();
		ph.put("Area Code", "607");
		ph.put("Number", "555-1212");
		ph.put("Type", "ADTX");
		ph.putBoolean("Admissions NetID Activation", true);
		pi.addPhone(ph);
	}

	/**
	 * An ADML email flagged for activation; in the tests it is needed for both the ADTX and the
	 * Shib channels.
	 */
	private void addEmailTo(PersonInfo pi){
		EmailAddress em = new EmailAddress();
		em.put("Email","example@example.com");
		em.put("Type", "ADML");
		em.putBoolean("Admissions Netid Activation", true);
		pi.addEmail(em);
	}
	
	/**
	 * The affiliation string "staff" is what makes the tests expect UNNECESSARY.
	 */
	private void addStaffTo(PersonInfo pi){
		pi.addAffiliation("staff");
	}
	
	/**
	 * An applicant id alone does not enable APPLICANTID; the tests also require an undergraduate
	 * career, a non-CE program and no netid.
	 */
	private void addApplidTo(PersonInfo pi){
		pi.put("Applid","app14-xyz99");
	}

	/**
	 * In the tests, the presence of a netid disables the applicant-id channel.
	 */
	private void addNetidTo(PersonInfo pi){
		pi.put("Netid","xyz99");
	}

	/**
	 * Career UG with any program other than CE makes an applicant id eligible.
	 */
	private void addNonContinuingEdUndergradTo(PersonInfo pi){
		pi.put("Academic Career","UG");
		pi.put("Academic Program","Something");
	}
	/**
	 * Program CE excludes the record from applicant ids even though the career is UG.
	 */
	private void addContinuingEdUndergradTo(PersonInfo pi){
		pi.put("Academic Career","UG");
		pi.put("Academic Program","CE");
	}
	/**
	 * Career GR excludes the record from applicant ids whatever the program.
	 */
	private void addGradTo(PersonInfo pi){
		pi.put("Academic Career","GR");
		pi.put("Academic Program","Something");
	}

}
