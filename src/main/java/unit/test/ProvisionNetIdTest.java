/*
 * Exercises the staff netid Provisioner against a test configuration. Most tests build a mock
 * PersonInfo, pass it to a provisioning call and assert which activation-code and notification
 * flags the returned NetidProvResult reports. One static Provisioner is created and connected
 * before the class runs and closed after it, so every test shares its connections and stored data.
 * The mock people are built in layers: a staff base, then text or postal contact data, then a job
 * and affiliation swap for the temporary or CCE cases. The remaining methods send sample
 * notification emails, rerun the notification decider on past hires, or write to the stores
 * directly.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.RecentlyProvisionedStaffInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.TextMessageInfo;
import edu.nornedor.cit.idm.data.WdAddress;
import edu.nornedor.cit.idm.dataofrecord.Lookupable;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProvisionNetIdTest extends TestCase {
	/**
	 * Requester netid for the calls that don't declare their own. Several methods declare a local
	 * of the same name, which hides this field inside them.
	 */
	String netidMakingThisRequest = "unittest";
	
	/**
	 * Static, so one instance serves every test method. setUp creates it only while it is still
	 * null, and tearDown closes it.
	 */
	private static Provisioner prov = null;

	/**
	 * Test netid provisioning from mock employee data, without notification, using the Provisioner.
	 */
	public void provStaffNetidNoNotify() {
		

		// Builds the plain staff mock and provisions it with an explicit staff affiliation. Only
		// the resulting netid is logged; no result flags are checked.
		PersonInfo provInfo = getMockStaffPersonInfo();
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			// The affiliation is created from its directory type string, so an unrecognized string
			// throws here and lands in the catch below.
			Affiliation affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			NetidProvResult res = prov.provisionStaffNoNotify(provInfo, affilStaff, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			l.info("New netid is: " + newNetid);
			
		} catch (Exception e) {
			// Any exception from the factory, the provisioning call or getNetid is handed to
			// unexpectedException instead of propagating out of the method.
			unexpectedException(e);
		}
	}	

	@Test
	public void provStaffNetidNoAcBecauseAlreadyNetidAdmHistory() {
		PersonInfo provInfo = getMockStaffPersonInfo();

		String sNetIdMakingThisRequest = "tst01";
		
		try {
			// Passes the current time as the fourth argument and null for the two before it. The
			// staff mock must then get no new activation code, no text-message provisioning and
			// neither an email nor a postal notice.
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, new Date(), sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			l.info("New netid is: " + newNetid);
			l.info("new AC? "       + res.isNewActivationCode());
			Assert.assertTrue (! res.isNewActivationCode() );
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
		
		} catch (Exception e) {
			unexpectedException(e);
		}

	}
	
	@Test
	public void provStaffNetidNoAcBecauseAlreadyStaff() {
		PersonInfo provInfo = getMockStaffPersonInfo();
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			// Setting the directory type to staff before provisioning describes a person who is
			// already staff. For that person all four result flags must be false.
			Affiliation affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			provInfo.setDirectoryType(affilStaff);
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			l.info("New netid is: " + newNetid);
			l.info("new AC? "       + res.isNewActivationCode());
			Assert.assertTrue (! res.isNewActivationCode() );
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
		
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	

	/**
	 * Provisions a netid, without notification, for a person looked up by emplid.
	 */
	@Test
	public void manualProvStaffNetid() {

		String sNetIdMakingThisRequest = "tst01";
		PersonDataOfRecordLookup lookup;
		Affiliation affilStaff;
		PersonInfo provInfo;
		
		{
			// This cast lies outside any try, so a lookup object of another type would throw
			// ClassCastException and fail the test directly.
			lookup = (PersonDataOfRecordLookup) prov.getLookup();
			try {
				affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			} catch (Exception e) {
				unexpectedException(e);
				return;
			}
		}

		{
			try {
				// Pulls the live person data of record for this emplid rather than a mock, so the
				// outcome depends on what the configured sources hold.
				provInfo = lookup.lookupPersonInfoByEmplid("1000001");
			} catch (Exception e) {
				unexpectedException(e);
				return;
			}
		}
		
		try {
			NetidProvResult res = prov.provisionStaffNoNotify(provInfo, affilStaff, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			l.info("New netid is: " + newNetid);
			
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}	
	
	@Test
	public void provStaffNetidWithNotification() {
		
		// The text-enabled mock adds a cell phone and a home email, both flagged for HR netid
		// activation. The test expects a new activation code, text-message provisioning and an
		// email, with no postal letter.
		PersonInfo provInfo = getMockStaffPersonInfoTxtEnabled();
		String netidMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, netidMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue ( res.isNewActivationCode() );
			Assert.assertTrue ( res.isProvForTm() );
			Assert.assertTrue ( res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
			
			// The newest email history entry for the new netid must be of type TM, which ties the
			// sent email to the text-message path.
			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("TM", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	@Test
	public void provStaffNetidWithNotificationPostal() {
		
		// The postal mock carries one home address flagged for HR netid activation and no phone or
		// email. Only the postal flag and a new activation code are expected.
		PersonInfo provInfo = getMockStaffPersonInfoPostalEnabled();
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (   res.isPostalSent() );
			Assert.assertTrue (   res.isNewActivationCode() );
			
			// The newest unprocessed postal queue entry must be of type BA and name the
			// employee-REGULAR letter, matching the Staff job family group.
			PostalQInfo postal = lookupMostRecentPostalQueueEntryByNetid(newNetid);
			Assert.assertEquals("BA", postal.getPostalHistoryType());
			Assert.assertEquals("employee-REGULAR", postal.getWhichLetter());

		} catch (Exception e) {
			unexpectedException(e);
		}

	}
	
	@Test
	public void provStaffNetidWithNotificationFailure() {
		PersonInfo provInfo = getMockStaffPersonInfoPostalEnabled();
		// Replacing Addresses with an empty Attribute removes the flagged address that was just
		// added, so the person has no usable channel. Provisioning still succeeds and issues a new
		// activation code, but no send flag is set.
		provInfo.put("Addresses", new Attribute());
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
			Assert.assertTrue (   res.isNewActivationCode() );
		
		} catch (Exception e) {
			unexpectedException(e);
		}
	
	}

	@Test
	public void provTempNetidWithNotificationPostal() {
		
		// Temporary variant of the postal mock: job family group Temporary and temporary as the
		// only affiliation. It must receive the employee-TEMP letter instead of the regular one.
		PersonInfo provInfo = getMockTempPersonInfoPostalEnabled();
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (   res.isPostalSent() );
			Assert.assertTrue (   res.isNewActivationCode() );
			
			PostalQInfo postal = lookupMostRecentPostalQueueEntryByNetid(newNetid);
			Assert.assertEquals("BA", postal.getPostalHistoryType());
			Assert.assertEquals("employee-TEMP", postal.getWhichLetter());

		} catch (Exception e) {
			unexpectedException(e);
		}

	}
	
	@Test
	public void provStudentToTempNoNotify() {
		
		PersonInfo provInfo = getMockTempPersonInfoPostalEnabled();
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			// A student directory type on the temporary postal mock must suppress everything: no
			// activation code and no notice of any kind.
			addStudentDirTypeTo(provInfo);
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (! res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
			Assert.assertTrue (! res.isNewActivationCode() );

		} catch (Exception e) {
			unexpectedException(e);
		}

	}
	
	@Test
	public void provRecentlyActiveRegularEmailOnly() {
		
		PersonInfo provInfo = getMockStaffPersonInfoPostalEnabled();
		// The postal mock gets a flagged home email as well, so both channels are available to the
		// decider.
		addEmailTo(provInfo);
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			// The third argument is a date 30 days in the past. With it the person gets an email
			// only, of type EO, with no new activation code and no letter.
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, getDaysAgo(30), null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (   res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
			Assert.assertTrue (! res.isNewActivationCode() );
			
			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("EO", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	@Test
	public void provCceNetidWithNotificationPostal() {
		
		// The CCE postal mock also gets an email. With both channels the test expects a PO email
		// plus an employee-CCE letter, and a new activation code.
		PersonInfo provInfo = getMockCcePersonInfoPostalEnabled();
		addEmailTo(provInfo);
		String sNetIdMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (res.isEmailSent()  );
			Assert.assertTrue (res.isPostalSent() );
			Assert.assertTrue (res.isNewActivationCode() );
			
			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("PO", lastEmail.getType());

			PostalQInfo postal = lookupMostRecentPostalQueueEntryByNetid(newNetid);
			Assert.assertEquals("BA", postal.getPostalHistoryType());
			Assert.assertEquals("employee-CCE", postal.getWhichLetter());

		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	/**
	 * Picks the newest unprocessed employee postal queue entry for one netid. It scans the whole
	 * unprocessed queue and keeps only entries whose netid matches. The current pick is replaced
	 * only when a candidate's create time is strictly later, so the first of two equal times
	 * stays. Example: matching entries at 10:05, 10:00 and 10:05 leave the first 10:05 entry. If
	 * nothing matches, it throws NotFoundException, which the calling tests pass to
	 * unexpectedException.
	 */
	private PostalQInfo lookupMostRecentPostalQueueEntryByNetid(String netid) throws Exception {
		PostalQInfo answer = null;
		
		List<PostalQInfo> all = prov.getIdmDbForTestingOnly().lookupEmployeePostalQUnProcessed();
		for (PostalQInfo checkMe : all)
		{
			if (checkMe.getNetId().equals(netid))
			{
				if (answer == null  ||  answer.getCreateTime().before(checkMe.getCreateTime()))
				{
					answer = checkMe;
				}
			}
		}
		
		if (answer != null)
		{
			return answer;
		}
		else
		{
			throw new NotFoundException("no postal queue entries found for " + netid);
		}
	}

	@Test
	public void provTempNetidWithNotification() {
		
		// Temporary text-enabled mock. Unlike the staff case, it expects email activation rather
		// than text-message provisioning, with an email history type of EA.
		PersonInfo provInfo = getMockTempPersonInfoTxtEnabled();
		String netidMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, netidMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (   res.isNewActivationCode() );
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (   res.isProvForEmailActivation() );
			Assert.assertTrue (   res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );

			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("EA", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	@Test
	public void provEmailOnlyRetireeNetidWithNotification() {
		
		PersonInfo provInfo = getMockStaffPersonInfoTxtEnabled();
		String netidMakingThisRequest = "tst01";
		
		try {
			// A retiree directory type on the text-enabled staff mock leads to an email-only
			// notice of type EO and no new activation code.
			addRetireeDirTypeTo(provInfo);
			
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, netidMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isNewActivationCode() );
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (   res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );

			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("EO", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	@Test
	public void provEmailOnlyStudentNetidWithNotification() {
		PersonInfo provInfo = getMockStaffPersonInfoTxtEnabled();
		String netidMakingThisRequest = "tst01";
		
		try {
			// The student directory type gives the same email-only EO outcome as the retiree case
			// above, again with no new activation code.
			addStudentDirTypeTo(provInfo);
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, netidMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (! res.isNewActivationCode() );
			Assert.assertTrue (! res.isProvForTm() );
			Assert.assertTrue (   res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );

			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("EO", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	@Test
	public void provCceNetidWithNotification() {
		
		// The CCE text-enabled mock keeps the staff affiliation. It expects the same outcome as
		// the staff text case: a new activation code, text-message provisioning and a TM email.
		PersonInfo provInfo = getMockCcePersonInfoTxtEnabled();
		String netidMakingThisRequest = "tst01";
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, netidMakingThisRequest);
			String newNetid = res.getNetid();		

			l.info("New netid is: " + newNetid);
			res.dump();
			Assert.assertTrue (   res.isNewActivationCode() );
			Assert.assertTrue (   res.isProvForTm() );
			Assert.assertTrue (   res.isEmailSent()  );
			Assert.assertTrue (! res.isPostalSent() );
			
			EmailHistoryInfo lastEmail = lookupMostRecentEmailHistoryEntryByNetid(newNetid);
			Assert.assertEquals("TM", lastEmail.getType());
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	/**
	 * Returns the email history entry with the latest create time for one netid. The store is
	 * already queried by netid, so no filtering happens here. As in the postal helper, a later
	 * entry wins only when it is strictly newer, and an empty history raises NotFoundException.
	 */
	private EmailHistoryInfo lookupMostRecentEmailHistoryEntryByNetid(String netid) throws Exception {
		EmailHistoryInfo answer = null;
		
		List<EmailHistoryInfo> all = prov.getIdmDbForTestingOnly().lookupEmailHistory(netid);
		for (EmailHistoryInfo checkMe : all)
		{
			if (answer == null  ||  answer.getCreateTime().before(checkMe.getCreateTime()))
			{
				answer = checkMe;
			}
		}
		
		if (answer != null)
		{
			return answer;
		}
		else
		{
			throw new NotFoundException("no email history entries found for " + netid);
		}
	}
	
	//----- negative tests/exceptions ---------------------------------------------------------------------
	
	@Test
	public void provStaffNetidNoEmplid() {
		String sNetIdMakingThisRequest = "tst01";
		PersonInfo provInfo = getMockStaffPersonInfo();
		// An empty emplid must be rejected with NotProvisionableException before any netid is
		// returned.
		provInfo.put("Emplid", "");
		
		try {
			Affiliation affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			NetidProvResult res = prov.provisionStaffNoNotify(provInfo, affilStaff, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			// Assert.fail throws an AssertionError, which is not an Exception, so it escapes both
			// catch clauses and fails the test. Reaching this line means provisioning succeeded
			// when it should have refused.
			Assert.fail("New netid is: " + newNetid + " - this is an error, expected NotProvisionableException");			
		} catch (NotProvisionableException e) {
			l.info("this is expected result: " + e);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void provStaffNotProvisionableAsEmployee() {
		String sNetIdMakingThisRequest = "tst01";
		PersonInfo provInfo = getMockStaffPersonInfo();
		// Emptying both Jobs and Affiliations leaves nothing to provision an employee from, so the
		// call must throw NotProvisionableAsEmployeeException.
		provInfo.put("Jobs", new Attribute());
		provInfo.put("Affiliations", new Attribute());
		
		try {
			NetidProvResult res = prov.provisionStaffWithPossibleNotification(provInfo, null, null, null, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			Assert.fail("New netid is: " + newNetid + " - this is an error, expected NotProvisionableAsEmployeeException");			
		} catch (NotProvisionableAsEmployeeException e) {
			l.info("this is expected result: " + e);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void provStaffNetidBadName() {
		String sNetIdMakingThisRequest = "tst01";
		PersonInfo provInfo = getMockStaffPersonInfo();
		
		try {
			Affiliation affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
		
			// A blank netid, an emplid absent from the alias data and a middle name of a single
			// hyphen must together make provisioning refuse with NotProvisionableException.
			provInfo.put("Netid", "");
			provInfo.put("Emplid", "notExistsInAlias");
			provInfo.getName().put("Middle", "-");
			
			NetidProvResult res = prov.provisionStaffNoNotify(provInfo, affilStaff, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			Assert.fail("New netid is: " + newNetid + " - this is an error, expected NotProvisionableException");			
		} catch (NotProvisionableException e) {
			l.info("this is expected result: " + e);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void provStaffAliasEmplidMismatch() {
		String sNetIdMakingThisRequest = "tst01";
		PersonInfo provInfo = getMockStaffPersonInfo();
		
		try {
			Affiliation affilStaff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
		
			// Keeps the mock netid but pairs it with an emplid not found in the alias data, so
			// netid and emplid disagree and provisioning must refuse.
			provInfo.put("Emplid", "notExistsInAlias");
			provInfo.getName().put("Middle", "-");
			
			NetidProvResult res = prov.provisionStaffNoNotify(provInfo, affilStaff, sNetIdMakingThisRequest);
			String newNetid = res.getNetid();		
			
			Assert.fail("New netid is: " + newNetid + " - this is an error, expected NotProvisionableException");			
		} catch (NotProvisionableException e) {
			l.info("this is expected result: " + e);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Test provisioning a skeletal netid into the Provisioning Master, using the Provisioner.
	 */	
	@Test
	public void provisionSkeletalNetid() {
			try {
				String netid = "tst01";
				// Looks up a live person by netid and uses that person's primary affiliation as
				// the role for the skeletal record. The requester is the class field value.
				PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
				
				Affiliation roleToCheck = pi.getPrimaryAffiliation();
	
				prov.provisionSkeletalNetid(pi, roleToCheck, netidMakingThisRequest);
			} catch (Exception e) {
				unexpectedException(e);
			}
	}	

	@Test
	public void additiveSyncIdmDataStores() {
			try {
				String netid = "tst01";
				PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
				
				// Runs the additive sync for the looked-up person. The only expectation is that
				// nothing throws.
				prov.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
			} catch (Exception e) {
				unexpectedException(e);
			}
	}	
	
	@Test
	public void additiveSyncIdmDataStoresNoNetid() {
			try {
				String netid = "tst01";
				PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
				
				// Blanking the netid after the lookup must make the additive sync throw
				// NotProvisionableException.
				pi.put("Netid", "");
				
				prov.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
				
				Assert.fail("expected a NotProvisionableException, but didn't get it!");
			} catch (NotProvisionableException npe) {
				l.info("correctly got expected exception: " + npe);
			} catch (Exception e) {
				unexpectedException(e);
			}
	}	
	
	/**
	 * Test that we correctly fail when the role to be added to the sync isn't specified.
	 */	
	@Test
	public void provisionSkeletalNetidNoRole() {
			try {
				String netid = "tst01";
				PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
				// A null role must be rejected with NotProvisionableException rather than
				// provisioned.
				Affiliation roleToCheck = null;
	
				prov.provisionSkeletalNetid(pi, roleToCheck, netidMakingThisRequest);
				
				Assert.fail("expected a NotProvisionableException, but didn't get it!");
			} catch (NotProvisionableException npe) {
				l.info("correctly got expected exception: " + npe);
			} catch (Exception e) {
				unexpectedException(e);
			}
	}	
	
	
	//----- deal with disasters and recovery ---------------------------------------------------------------
	
	
	/**
	 * Runs the staff provisioning notification decider for one emplid and logs the result.
	 */
	public void manuallyCheckDeciderForEmplid() {
		try {
			String emplid = "1000001";
			
			Lookupable lookup = prov.getLookup();
			IdMgtDB idm = prov.getIdmDbForTestingOnly();

			PersonInfo currentInfo = lookup.lookupPersonInfoByEmplid(emplid);
		
			PersonInfo futureJobInfo = null;
			// Future job data is fetched only for a future-effective hire; otherwise the decider
			// receives null for it.
			if (currentInfo.hasFutureEffectiveHire()) {
				futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(currentInfo);
			}
			
			Date lastUserActivityDate = lookup.lookupLastUserActivityDateByNetid(currentInfo.getNetid());
			Date mostRecentNetidAdm = idm.lookupMostRecentNetidAdmHistoryByEmplid(emplid);
			
			currentInfo.setDirectoryType(null);	// force us through to decider logic
			// Clearing the adm date as well means the decider sees neither a directory type nor a
			// prior netid adm, whatever the stores returned for this emplid.
			mostRecentNetidAdm = null;
			
			StaffProvisioningNotificationDecider decider = new StaffProvisioningNotificationDecider(currentInfo, futureJobInfo, lastUserActivityDate, mostRecentNetidAdm);
			l.info(decider);
			
			// add the affiliation the decider chose, update the type, and log the decider again
			currentInfo.addAffiliation(decider.getAffiliationToAdd());
			prov.updateToReflectNewTypeIfNecessaryWithoutDemoting(currentInfo);
			
			l.info(decider);
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Sends the employee text message email for one netid and records it in the email history.
	 */
	public void manuallySendEmployeeTextMessageEmail() {
		try {
			String netid = "tst01";
			PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
			
			// Takes the first text message record stored for the netid. If there is none, get(0)
			// throws and the catch reports it before anything is sent.
			TextMessageInfo tmdbi = prov.getTmdbForTesting().lookupByNetId(netid).get(0);
			String netidAcEmail = pi.getHrNetidAcEmail().getAddress();
			String emailBody = prov.getMessageTexts().getHtmlEmailTextMessageEmployee(netid, tmdbi.getUuid());
			
			prov.getEmailForTesting().sendEmailHtml(netidAcEmail, "Important Information About Your Example University NetID",
					emailBody, "noreply-netid@university.example");

			l.info(pi + "Email sent: TM (" + StaffProvisioningNotificationDecider.WhichEmail.SMS_REGULAR + ") to " + netidAcEmail);
			// The history entry is written only after the send returns, so a failed send leaves no
			// TM record behind.
			prov.getIdmDbForTestingOnly().createEmployeeEmailHistoryEntry(netid, netidAcEmail, "TM", netidMakingThisRequest);

		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// The finally block puts the Provisioner back in test mode whether the send succeeded
			// or not.
			prov.setTestMode(true);
		}
	}
	
	/**
	 * Sends every employee notification email, filled with placeholder values, to a test address.
	 */
	@Test
	public void manuallySendAllEmployeeEmailsToJerry() {
		try {
			// Sends each employee template once to a single test inbox. Bracketed placeholders
			// stand in for netid, emplid, token and names, so the layout can be checked by eye.
			String netidAcEmail              = "tst01@university.example";
			String netid                     = "[netid]";
			String emplid                    = "[emplid]";
			String uuid                      = "[long-token]";
			String subj                      = "Important Information About Your Example University NetID";
			
			String emplNotActivatedYetSubj   = "New Hire Hasn't Activated Their NetID";
			String emplNotI9YetSubj          = "NetID will be Disabled";

			String from                      = "noreply-netid@university.example";
			Date   provisionedOn             = new Date();
			// 86400000L is one day in milliseconds, so 18 days adds 1,555,200,000 ms to the
			// provisioning time. That date feeds the I-9 reminder.
			Date   willScrambleOn            = new Date(provisionedOn.getTime() + (86400000L * 18));
			
			ActivationCodeInfo aci = new ActivationCodeInfo();
			aci.setActivationCode("[activation-code]");
			aci.setNetId(netid);
			aci.setCreateTime(new Timestamp(provisionedOn.getTime()));
			// The activation code expires 5 days after creation: 5 * 86400000 = 432,000,000 ms
			// after provisionedOn.
			aci.setExpireTime(new Timestamp(provisionedOn.getTime() + (86400000L * 5)));
			
			PersonInfo newHire = new PersonInfo();
			newHire.addName(new Name("[first-name]", "[middle-name]", "[last-name]"));
			newHire.put("Netid", netid);
			newHire.put("Emplid", emplid);
			String name                      = newHire.getName().getFullName();
			String hireInitiatorName         = "[hire-initiator-name]";
			
			Email     eml = prov.getEmailForTesting();
			Messages  msg = prov.getMessageTexts();

			// Send the emails to ourselves...
			
			// --- employee emails -----------------------------------------------------------------------------
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailTextMessageEmployee(netid, uuid), from);				Thread.sleep(1100); // wait a bit between calls
			// Every send, seven employee templates and two reminders, is followed by a 1100 ms
			// sleep, so the nine messages go out at least that far apart.
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailTextMessageCceEmployee(netid, uuid), from);			Thread.sleep(1100); 
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailOnlyFormerRetireeEmployee(netid), from);				Thread.sleep(1100);
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailOnlyRecentlyActiveEmployee(netid), from);				Thread.sleep(1100); 
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailPostalLetterEmployee(), from); 						Thread.sleep(1100); 
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailPostalLetterCceEmployee(), from);						Thread.sleep(1100); 
			eml.sendEmailHtml(netidAcEmail, subj, msg.getHtmlEmailNetidEmailAcEmployee(netid, emplid, name, aci),from);	Thread.sleep(1100);

			// --- action-required letters ----------------------------------------------------------------------------------
			eml.sendEmailHtml(netidAcEmail, emplNotActivatedYetSubj, msg.getHtmlEmailEmployeeDidntActivateNetidYetReminder(newHire, provisionedOn), from); Thread.sleep(1100); 
			eml.sendEmailHtml(netidAcEmail, emplNotI9YetSubj, msg.getHtmlEmailEmployeeI9NotCompletedYetReminder(newHire, hireInitiatorName, willScrambleOn), from); Thread.sleep(1100); 
			
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// As in the single-send method, the finally block leaves the Provisioner in test mode
			// after the sends.
			prov.setTestMode(true);
		}
	}

	@Test
	public void manuallySendAllStudentEmailsToJerry() {
		try {
			// Student templates go through the plain sendEmail call rather than the HTML one, five
			// messages in all. Placeholders fill in name, netid, applicant id, token and
			// activation values.
			String netidAcEmail              = "tst01@university.example";
			String netid                     = "[netid]";
			String applid                    = "[applicantid]";
			Name   name                      = new Name("[first]","[middle]","[last]");
			String uuid                      = "[long-token]";
			String subj                      = "Important Information About Your Example University NetID";
			String from                      = "noreply-netid@university.example";
			String activationCode            = "[activation-code]";
			String expirationDate            = "[expiration-date]";
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider();
			idp.setActivationURL("[shib-activation-url]");
			
			Email     eml = prov.getEmailForTesting();
			Messages  msg = prov.getMessageTexts();
			
			// --- student emails -----------------------------------------------------------------------------------------------------

			// Send the emails to ourselves...
			eml.sendEmail(netidAcEmail, subj, msg.getEmailTextMessage(netid, uuid), from);															Thread.sleep(1100); 
			eml.sendEmail(netidAcEmail, subj, msg.getEmailPostalLetter(), from); 																	Thread.sleep(1100); 
			eml.sendEmail(netidAcEmail, subj, msg.getEmailStudentApplid(name, netid), from);														Thread.sleep(1100); 
			eml.sendEmail(netidAcEmail, subj, msg.getEmailStudentShib(name, netid, idp), from);														Thread.sleep(1100);
			eml.sendEmail(netidAcEmail, subj, msg.getEmailMessageAppId(applid, name.get("First"), activationCode, expirationDate, true), from); Thread.sleep(1100);
			
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			prov.setTestMode(true);
		}
	}
	
	/**
	 * Deletes a netid from the Provisioning Master and from the directory server.
	 */
	public void deleteNetidFromSunOneAndProvMaster() {
			try {
				// Deletes from the Provisioning Master first, then from the directory server. If
				// the first delete throws, the directory entry is left in place.
				String netid = "tst01";
				String netidMakingThisRequest = "tst01";
				
				PersonDataOfRecordLookup lookup = (PersonDataOfRecordLookup) prov.getLookup();
				
				lookup.getProvMaster().deleteByNetid(netid, netidMakingThisRequest);
				lookup.getDirectoryServer().deleteEntryNetId(netid);
				
			} catch (NotProvisionableException npe) {
				l.info("correctly got expected exception: " + npe);
			} catch (Exception e) {
				unexpectedException(e);
			}
	}	
	
	public void orgDB_lookupIfNetidIsInWorkdayRoleForAnyOfPersonsWorkdayOrgs() {
		try {
		
			// The OrgDB is reached through the lookup cast to PersonDataOfRecordLookup.
			OrgDB orgs = ((PersonDataOfRecordLookup) prov.getLookup()).getOrgDB();
			
			String[] workers = { "wrk101", "wrk102" };
			String[] initiators = { "ini201", "ini202" };
			String role = "Hire Initiator";
			
			// Checks every worker against every initiator for the Hire Initiator role, giving two
			// by two, four logged answers. The worker's PersonInfo is looked up again inside the
			// inner loop, once per pair.
			for (String netidBeingLookedUp : workers) {			
				for (String netidDoingTheLookingUp : initiators) {
					
					PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netidBeingLookedUp);
						
					boolean inRole = orgs.lookupIfNetidIsInWorkdayRoleForAnyOfPersonsWorkdayOrgs(netidDoingTheLookingUp, pi, role);	
					
					l.info("is [" + netidDoingTheLookingUp + "] a [" + role + "] for [" + pi + "]? " + inRole);
				}
			}
			
		
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	/**
	 * Grab the Workday hire info for all of the employees who were provisioned during the last X days, so we can test out the decider...
	 * 
	 * @throws Exception
	 */
	@Test
	public void rerunDeciderOnPastHires() throws Exception {
		
		// One decider instance is reused: set() reloads it with each hire's data before it is
		// logged.
		StaffProvisioningNotificationDecider decider = new StaffProvisioningNotificationDecider();
		// Keeps each emplid to one decider run per pass, however many recent rows carry it.
		Set<String> emplidsAlreadyLookedAt = new HashSet<String>();

		int lastXDays = 14;
		
		List<RecentlyProvisionedStaffInfo> recentEmployees = prov.getIdmDbForTestingOnly().lookupEmployeesProvisionedInThePastXdays(lastXDays);
		l.info("employees provisioned in the past " + lastXDays + " days: " + recentEmployees.size());

		for (RecentlyProvisionedStaffInfo info : recentEmployees) {
			String emplid = info.getEmplid();
		
			// Rows without an emplid are skipped, because the Workday lookup below is keyed on it.
			if (emplid == null || emplid.isEmpty()) {
				l.warn(info + " - emplid is missing...that's weird. skipping....");
				continue;
			}
			
			if (emplidsAlreadyLookedAt.contains(emplid)) {
				l.info(info + " - already looked at this person; skipping...");
				continue;
			}
			
			Date provDate = info.getProvDate();

			PersonInfo wdInfoAsOfProv;
			try {
				// Worker data is fetched as it stood on the provisioning date. A failure skips the
				// row before the emplid is recorded, so a later row for the same emplid is tried
				// again.
				wdInfoAsOfProv = ((Workday)prov.getWorkday()).lookupWorkerData(emplid, provDate);
			} catch (Exception ex) {
				l.warn(info + " -- workday error: " + ex);
				continue;
			}
			
			PersonInfo wdInfoJobStart = null;
			if (wdInfoAsOfProv.hasFutureEffectiveHire()) {
				// For a future-effective hire, a second snapshot is taken as of its Workday Hire
				// Date. This call is outside any try, so a failure here ends the whole test.
				wdInfoJobStart = ((Workday)prov.getWorkday()).lookupWorkerData(emplid, wdInfoAsOfProv.getDate("Workday Hire Date"));
			}
			
			// Both dates stay null, so the decider runs as if the person had no prior activity and
			// no netid adm history.
			Date newLastActivityDate = null;
			Date newLastNetidAdmHistoryCreateOrActivateDate = null;
			
			try {
				decider.set(wdInfoAsOfProv, wdInfoJobStart, newLastActivityDate, newLastNetidAdmHistoryCreateOrActivateDate);
				l.info(info + " - " + decider);
			} catch (NotProvisionableAsEmployeeException npex) {
				// A NotProvisionableAsEmployeeException from set is only logged. The emplid is
				// still marked as seen, so it is not retried.
				l.warn(info + " -- " + npex);
			}
			
			emplidsAlreadyLookedAt.add(emplid);
		}
	}
	

	/**
	 * Writes the most recent activation code for a netid into the directory server.
	 */
	public void manuallyWriteAcIntoSunoneForHrOnline() {
		String netid = "usr301";
		
		try {
			// Writes the most recent activation code stored for this netid into the directory
			// server entry for the same netid. A missing code or a failed write goes to
			// unexpectedException.
			ActivationCodeInfo aci = prov.getAcdbForTesting().lookupActivationCodeMostRecent(netid);
			prov.getDsForTestingOnly().writeActivationCodeNetId(netid, aci.getActivationCode());

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Provisions two skeletal netids with hidden names: one associate and one sponsored exception.
	 */
	public void makeSomeSaSbScNetidsForWth1() throws Exception {
		// Builds two people with Provisioning Master source M, the Hide name flag set and the same
		// exception sponsor. The associate is provisioned first, then the sponsored exception,
		// both requested as tst01.
		String exceptionNetid = "sa1e1";
		String assocNetid = "sa1e2";
		PersonInfo assocPi = new PersonInfo();
		assocPi.put("Netid", assocNetid);
		assocPi.addName(new Name("SaSbScTestB","","tst01140813"));
		assocPi.put("Provisioning Master source", "M");
		assocPi.putBoolean("Hide name", true);
		assocPi.put("Exception Sponsor's Netid", "tst01");

		PersonInfo exceptionPi = new PersonInfo();
		exceptionPi .put("Netid", exceptionNetid);
		exceptionPi .addName(new Name("SaSbScTestA","","tst01140813"));
		exceptionPi .put("Provisioning Master source", "M");
		exceptionPi .putBoolean("Hide name", true);
		exceptionPi .put("Exception Sponsor's Netid", "tst01");

		// Nothing is caught here, so if the first provisioning throws, the exception propagates
		// and the second person is never provisioned.
		prov.provisionSkeletalNetid(assocPi,     
				Affiliation.getAffiliationFactory().createFromDirectoryType("associate"),	
				"tst01");
		prov.provisionSkeletalNetid(exceptionPi,     
				Affiliation.getAffiliationFactory().createFromDirectoryType("exception - w/sponsor"),	
				"tst01");
	}
	
	@Test
	public void ping() {
		try {
			// Fails the test through unexpectedException on any exception from the Provisioner's
			// ping.
			prov.ping();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Additively re-syncs each of the listed netids.
	 */
	@Test
	public void manuallyAdditiveResyncNetids() throws Exception {
		// Each listed netid is looked up and additively synced in order. Nothing catches here, so
		// the first failure stops the loop and fails the test.
		final String[] netids = { "tst01" }; 
		for (String netid : netids) {
			PersonInfo pi = prov.getLookup().lookupPersonInfoByNetid(netid);
			prov.additiveSync(pi, netidMakingThisRequest);
		}
	}

	// ----- setUp/tearDown stuff ---------------------------------------------------------------------
	
	@BeforeClass
	public static void setUp() throws Exception {
		// The null check keeps a repeated call from replacing an instance that is already
		// connected.
		if (prov == null)
		{
			prov = new Provisioner("/unit-test.properties");
			// Test mode is switched on before the persistent connection opens, so it is in effect
			// for every call the tests make.
			prov.setTestMode(true);
			prov.persistentConnect();
		}
	}
	
	@AfterClass
	public static void tearDown()
	{
		if (prov != null)
		{
			// Closes the persistent connection opened in setUp. It is skipped when setUp never
			// created the Provisioner.
			prov.persistentClose();
		}
	}
	
	//----- private methods ------------------------------------------------------------------------------
	
	private PersonInfo getMockStaffPersonInfo() {
		// Base staff mock: emplid, netid, Provisioning Master source M, a legal name, one job with
		// job family group Staff and a single staff affiliation. Each call builds a new
		// PersonInfo, so a test can change its copy without affecting other tests.
		PersonInfo provInfo = new PersonInfo();
		provInfo.put     ( "Emplid"    , "1000001");
		provInfo.put     ( "Netid"     , "tst01"  );
		provInfo.put     ( "Provisioning Master source", "M");
		Name name        = new Name();
		name.put         ("First"      , "Alex");
		name.put         ("Last"       , "Sample" );
		name.put         ("Middle"     , "Quinn"  );
		name.setLegalNameFlag( true );
		provInfo.addName(name);
		Job j = getPartialJob();
		j.put            ("Job Family Group"   , "Staff");   // important for this test (vs. CCE, Temp...)
		provInfo.addJob  (j);
		// Affiliations is reset to an empty Attribute before staff is added, so staff ends up the
		// only affiliation.
		provInfo.put     ("Affiliations", new Attribute());
		provInfo.addAffiliation("staff");

		return provInfo;
	}
	
	private PersonInfo getMockStaffPersonInfoTxtEnabled() {
		PersonInfo provInfo = getMockStaffPersonInfo();
		
		PhoneNumber txt = new PhoneNumber();            
		txt.put      ("Area Code", "555");
		txt.put      ("Number"   , "555-0100");
		txt.put      ("Device"   , "Text-Enabled Cell");
		// The HR NetID Activation flag marks this phone as an activation channel. The text-enabled
		// mock also gets the flagged email from addEmailTo.
		txt.putBoolean("HR NetID Activation"  , true);
		provInfo.addPhone (txt);
		
		addEmailTo(provInfo);
		
		return provInfo;
	}
	
	private void addEmailTo(PersonInfo provInfo) {
		// Adds one primary home email with the Home and activation booleans set. Tests call it
		// both through the text-enabled builder and directly on postal mocks.
		EmailAddress email = new EmailAddress();
		email.put     ("Email"     , "test.person@mail.example");
		email.setPrimary(true);
		email.put     ("Type"      , "Home");
		email.putBoolean("Home"  , true);
		email.putBoolean("HR Netid Activation"    , true);
		provInfo.addEmail    (email);
	}

	private PersonInfo getMockStaffPersonInfoPostalEnabled() {
		PersonInfo provInfo = getMockStaffPersonInfo();
		
		WdAddress postal = new WdAddress();
		postal.addAddrLine ("100 State St.");
		postal.put         ("City"          , "Ithaca");
		postal.put         ("State"         , "NY");
		postal.put         ("Postal Code"   , "14850");
		postal.put         ("Type"          , "HOME");
		postal.setPrimary(true);
		// Marks this primary home address as the postal channel for HR netid activation.
		postal.putBoolean  ("HR NetID Activation" , true);
		provInfo.addAddress (postal); 
		
		return provInfo;
	}

	private PersonInfo getMockTempPersonInfoPostalEnabled() {
		// The temporary and CCE builders reuse the staff builders and then swap the job data, so
		// the contact data stays identical to the staff case.
		PersonInfo pi = getMockStaffPersonInfoPostalEnabled();
		
		deleteStaffAndAddTemp(pi);
			
		return pi;
	}

	private PersonInfo getMockCcePersonInfoPostalEnabled() {
		PersonInfo pi = getMockStaffPersonInfoPostalEnabled();
		
		deleteStaffAndAddCce(pi);
			
		return pi;
	}
	
	private PersonInfo getMockTempPersonInfoTxtEnabled() {
		PersonInfo pi = getMockStaffPersonInfoTxtEnabled();
		
		deleteStaffAndAddTemp(pi);
			
		return pi;
	}	

	private PersonInfo getMockCcePersonInfoTxtEnabled() {
		PersonInfo pi = getMockStaffPersonInfoTxtEnabled();
	
		deleteStaffAndAddCce(pi);
			
		return pi;
	}	

	private void deleteStaffAndAddTemp(PersonInfo pi) {
		// Replaces all jobs with one whose job family group is Temporary, and all affiliations
		// with temporary alone.
		pi.put     ( "Jobs", new Attribute());
		Job j = getPartialJob();
		j.put      ("Job Family Group", "Temporary");   
		pi.addJob  (j);
		
		pi.put     ( "Affiliations", new Attribute());
		pi.addAffiliation("temporary");
	}

	private void deleteStaffAndAddCce(PersonInfo pi) {
		// The CCE case differs from staff only in its job: the group stays Staff but Job Family
		// becomes CTYEXT, and the staff affiliation is kept.
		pi.put     ( "Jobs", new Attribute());
		Job j = getPartialJob();
		j.put      ("Job Family Group", "Staff");   
		j.put      ("Job Family", "CTYEXT");   
		pi.addJob  (j);
	}

	private void addRetireeDirTypeTo(PersonInfo pi) throws UnrecognizedAffiliationException, Exception {
		// Sets the directory type to retiree, leaving the jobs and affiliations as built.
		Affiliation prev = Affiliation.getAffiliationFactory().createFromDirectoryType("retiree");
		pi.setDirectoryType(prev);
	}

	private void addStudentDirTypeTo(PersonInfo pi) throws UnrecognizedAffiliationException, Exception {
		// Sets the directory type to student, leaving the jobs and affiliations as built.
		Affiliation prev = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
		pi.setDirectoryType(prev);
	}

	private Date getDaysAgo(int d) {
		Date now = new Date();
		// The L suffix makes the multiplication long. In int arithmetic, 30 days would be
		// 2,592,000,000 ms, past Integer.MAX_VALUE of 2,147,483,647, and would wrap to a negative
		// value.
		long daysAgoAsMillis = d * 86400000L;
		Date then = new Date(now.getTime() - daysAgoAsMillis);
		
		return then;
	}	
	
	private Job getPartialJob() {
		Job j = new Job();
		// Fills thirteen job keys, each with its own name as the value, so every field is
		// non-empty. Callers then overwrite the fields a test depends on, such as Job Family
		// Group.
		for (String key : Arrays.asList("Job Code", "Job Family", "Position ID", "Position Title",
				"Business Title", "Org ID", "Org Name", "Org Code", 
				"Job Family Group", "Job Function", "Job Profile", "Worker Type", "Employee Type")) {
			j.put(key, key);
		}
		return j;
	}
	
	
}
