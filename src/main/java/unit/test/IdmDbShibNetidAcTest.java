/*
 * Exercises the Shibboleth netid-activation queries of IdMgtDB against the database named in
 * /unit-test.properties, through one static IdMgtDB that setUpInstance builds before the first
 * test. Most tests follow the same order: both lookups (by external id plus provider, and by
 * netid) must first throw NotFoundException, then enableForShibNetidActivation writes rows, then
 * the lookups are checked again. Variants add an activation log entry, duplicate rows or empty
 * fields to reach AlreadyActivatedException, MultipleRecordsException or the returned record's
 * fields. Tests prefixed "manual" only log results and assert nothing.
 */
package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.AlreadyActivatedException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Relies on the inherited logger l and the inherited unexpectedException helper, which the outer
 * catch of every test method here calls.
 */
public class IdmDbShibNetidAcTest extends TestCase {
	
	/**
	 * Static because JUnit builds a new instance per test method; with the null check in
	 * setUpInstance this gives one IdMgtDB for the whole class run.
	 */
	private static IdMgtDB idm = null;

	
	/**
	 * Checks only the external-id lookup, before and after enabling.
	 */
	@Test
	public void manuallyEnableForShibNetidActivationAndLookup() {
		try {

			// Seconds since the epoch make the netid and external id unique per run, so the
			// "should not be found" check does not meet a row enabled by an earlier run.
			String netid = "man"+System.currentTimeMillis() / 1000;
			String emplid = "3669377";
			String externalId = "ext-"+netid;
			String admitTerm = "2559";

			// Only the first argument is the provider id; later tests compare idp.getId() with
			// info.getVendor().getId() on the stored record.
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found


			try {
				// Assert.fail throws AssertionError, an Error rather than an Exception, so it
				// passes through the outer catch (Exception) and fails the test instead of
				// reaching unexpectedException.
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
			}

			// Writes the eligibility row linking netid, emplid, external id, provider and admit
			// term; both lookups below read it back.
			idm.enableForShibNetidActivation(netid, emplid, externalId, idp, admitTerm);

			Assert.assertEquals(netid, idm.lookupNetidByShibExternalIdForActivation(externalId, idp));


		} catch (Exception e) {
			unexpectedException(e);
		}

	}
	
	/**
	 * Beyond the netid round trip, checks that the netid-keyed lookup returns every stored field
	 * plus a creation time set by the store.
	 */
	@Test
	public void enableForShibNetidActivationAndLookup() {
		try {

			String netid = "tst"+System.currentTimeMillis() / 1000;
			String externalId = "ext-"+netid;
			String emplid = "123456";
			String admitTerm = "1234";
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found

			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
				
			}

			// Second absence check, keyed by netid, so a stale row under either key stops the test
			// before anything is written.
			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}
			
			idm.enableForShibNetidActivation(netid, "123456", externalId, 
					idp, "1234");

			Assert.assertEquals(netid, idm.lookupNetidByShibExternalIdForActivation(externalId, idp));
			
			ShibNetidActivationInfo info = idm.lookupShibActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, info.getNetid());
			Assert.assertEquals("123456", info.getEmplid());
			Assert.assertEquals(externalId, info.getExternalId());
			Assert.assertEquals("1234", info.getAdmitTerm());
			Assert.assertTrue(info.getCreated() != null);
			// The creation time must be strictly earlier than a Date taken after the lookup; a row
			// created in the same millisecond as new Date() would fail this.
			Assert.assertTrue(info.getCreated().before(new Date()));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	/**
	 * Same round trip with empty emplid and admit term; the assertions require the empty strings
	 * to come back as empty strings, since assertEquals("", null) fails.
	 */
	@Test
	public void enableForShibNetidActivationAndLookup_noEmplidNoAdmitTerm() {
		try {

			String netid = "tst2"+System.currentTimeMillis() / 1000;
			String externalId = "ext2-"+netid;
			String emplid = "";
			String admitTerm = "";
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found

			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
				
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}

			idm.enableForShibNetidActivation(netid, emplid, externalId, idp, admitTerm);

			Assert.assertEquals(netid, idm.lookupNetidByShibExternalIdForActivation(externalId, idp));
			

			ShibNetidActivationInfo info = idm.lookupShibActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, info.getNetid());
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(externalId, info.getExternalId());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			// The vendor on the returned record must carry the same id as the provider passed when
			// enabling.
			Assert.assertEquals(idp.getId(), info.getVendor().getId());
			Assert.assertTrue(info.getCreated() != null);
			Assert.assertTrue(info.getCreated().before(new Date()));

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Once an activation is logged for the netid, both lookups must throw
	 * AlreadyActivatedException instead of returning the row enabled just before.
	 */
	@Test
	public void enableForShibNetidActivationAndLookup_alreadyActive() {
		try {

			String netid = "already"+System.currentTimeMillis() / 1000;
			String externalId = "ext-"+netid;
			String emplid = "";
			String admitTerm = "";
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found

			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
				
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}

			idm.enableForShibNetidActivation(netid, emplid, externalId, idp, admitTerm);

			Assert.assertEquals(netid, idm.lookupNetidByShibExternalIdForActivation(externalId, idp));
			
			// Logs a successful activation by the AC method; this entry, not any change to the
			// eligibility row, is what turns the later lookups into AlreadyActivatedException.
			idm.createNetIdActivationLogEntry(netid, true, IdMgtDB.NetidActivationMethod.AC);
			
			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo
						+" when we expected an AlreadyActiveException!");
			} catch (AlreadyActivatedException e) { // good!				
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a AlreadyActiveException!");
			} catch (AlreadyActivatedException e) { // good!				
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Two rows share a netid but differ in external id: the external-id lookup still finds exactly
	 * one, while the netid lookup must throw MultipleRecordsException.
	 */
	@Test
	public void lookupNetidByShibExternalIdForActivationAmbiguous_tooManyExternalIds() {
		try {

			String netid = "ambig"+System.currentTimeMillis() / 1000;
			String externalId = "ext-"+netid;
			String emplid = "";
			String admitTerm = "";
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found

			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
				
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}

			idm.enableForShibNetidActivation(netid, emplid, externalId, idp, admitTerm);

			// ambiguous

			idm.enableForShibNetidActivation(netid, emplid, externalId + "2", idp, admitTerm);

			// The lookup by the first external id still matches only one row, so it returns the
			// netid despite the second row.
			Assert.assertEquals(netid, idm.lookupNetidByShibExternalIdForActivation(externalId, idp));
			
			// Keyed by netid, both rows match, so a second row under a new external id is enough
			// to make this lookup ambiguous.
			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected an ambiguous identity error!");
			} catch (MultipleRecordsException e) { // good!				
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Mirror of the previous test: two netids share one external id, so the external-id lookup is
	 * ambiguous while the netid lookup stays unique.
	 */
	@Test
	public void lookupNetidByShibExternalIdForActivationAmbiguous_tooManyNetids() {
		try {

			String netid = "ambign"+System.currentTimeMillis() / 1000;
			String externalId = "ext-"+netid;
			String emplid = "";
			String admitTerm = "";
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			// should not be found
			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
				
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}

			idm.enableForShibNetidActivation(netid, emplid, externalId, idp, admitTerm);

			// ambiguous

			idm.enableForShibNetidActivation(netid+"2", emplid, externalId, idp, admitTerm);

			// Both rows, netid and netid plus "2", carry the same external id and provider, so
			// this lookup matches two rows.
			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo
						+" when we expected an ambiguous identity error!");
			} catch (MultipleRecordsException e) { // good!				
			}
			
			
			// Keyed by the first netid, only one row matches, and its fields must be the ones
			// written first.
			ShibNetidActivationInfo info = idm.lookupShibActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, info.getNetid());
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(idp.getId(), info.getVendor().getId());
			Assert.assertEquals(externalId, info.getExternalId());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertTrue(info.getCreated() != null);
			Assert.assertTrue(info.getCreated().before(new Date()));
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Neither lookup may find identifiers that were never enabled.
	 */
	@Test
	public void lookupNetidByShibExternalIdForActivationNotFound() {
		try {

			String externalId = "notfound-"+System.currentTimeMillis() / 1000;

			String netid = "nf"+System.currentTimeMillis() / 1000;
			
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");

			try {
				String foo = idm.lookupNetidByShibExternalIdForActivation(externalId, idp);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!
			}

			try {
				ShibNetidActivationInfo info 
					= idm.lookupShibActivationEligibilityByNetid(netid);
				Assert.fail("found shib activation "+info
						+" when we expected a NotFoundException!");
			} catch (NotFoundException e) { // good!				
			}


		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	
	
	
	/**
	 * History for a fresh netid starts empty and holds exactly one row after one recorded
	 * authentication.
	 */
	@Test
	public void recordShibNetidAuthentcation() {
		try {
			String netid = "hist-"+System.currentTimeMillis() / 1000;
			String externalId = "unit-test";
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");
			List<ShibNetidAcAuthenticationInfo> list 
				= idm.lookupShibNetidAcAuthenticationHistory(netid);
			// size() is an int widened to long to match 0L, so assertEquals(long, long) is the
			// overload used.
			Assert.assertEquals(0L, list.size());
			idm.recordShibNetidAuthentcation(netid, "unit-test", idp);
			list = idm.lookupShibNetidAcAuthenticationHistory(netid);
			Assert.assertEquals(1L, list.size());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	/**
	 * Logs only: reports students provisioned for the term on or before the cutoff who have not
	 * activated.
	 */
	@Test
	public void manualLookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince() {
		String term = "1234";
		// Eleven days back: 1000 * 60 * 60 * 24 = 86,400,000 ms per day, times 11 = 950,400,000
		// ms. The L keeps the product in long; 25 days (2,160,000,000 ms) would overflow int
		// without it.
		Date howFarBack = new Date(new Date().getTime() - (1000L * 60 * 60 * 24 * 11));
		
		try {
			List<ShibNetidActivationInfo> list 
				= idm.lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince(term, howFarBack);
			l.info(list.size()+" netids prov'd for shib for term "+term+" on or before "+
					howFarBack+" who haven't activated yet:");
			for (ShibNetidActivationInfo shibInfo : list) {
				l.info(shibInfo);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}		
		
	}
	
	/**
	 * Logs only: for each emplid a fake person record is looked up with the fixed admit term.
	 */
	@Test
	public void manuallyLookupShibNetidActivtionInfoFromPeoplesoft() {
		
		try {
			String[] emplids = new String[]{"4825312", "4825313", "4825311", "3778638", "4825318"};
			String admitTerm = "2678";
			for (String emplid : emplids) {
				try {
					PersonInfo pi = emplidToFakeSummerCollegeStudentPersonInfo(emplid);
					ShibNetidActivationInfo info 
						= idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, admitTerm);
					l.info(info);
				} catch (NotFoundException nfe) {
					// A NotFoundException is logged and the loop moves on to the next emplid; any
					// other exception leaves the loop for the outer catch.
					l.error(emplid+" "+nfe);
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Builds the minimal person record the activation lookup takes, with career, program and plan
	 * fixed to the summer-college values; only the emplid varies.
	 */
	private PersonInfo emplidToFakeSummerCollegeStudentPersonInfo(String emplid) {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", emplid);
		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "SMOL-SPCL");
		return pi;
	}
	
	/**
	 * Graduate variant: career GR with placeholder program and plan;
	 * studentNotInEligibleProgramDuringPsLookup overrides the program to reach a different
	 * outcome.
	 */
	private PersonInfo emplidToFakeGradStudentPersonInfo(String emplid) {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid", emplid);
		pi.put("Academic Career", "GR");
		pi.put("Academic Program", "something");
		pi.put("Academic Plan", "something");
		return pi;
	}

	@Test
	public void lookupShibNetidActivtionInfoFromPeoplesoft() {
		// Declared outside the try so each case below can reassign them; the vendor id stays fixed
		// for every case.
		ShibNetidActivationInfo info = null;
		String emplid = null;
		String admitTerm = null;
		String expectExt = null;
		String expectVendor = "COLLEGENET";

		try {
			// Keeps one connection open across the series of lookups; the finally block closes it
			// even when an assertion fails.
			idm.persistentConnect();

			emplid = "3302114";
			admitTerm = "2524";
			expectExt = "50249775";

			// summer

			info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeSummerCollegeStudentPersonInfo(emplid), admitTerm);

			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertEquals(expectVendor, info.getVendor().getId());
			Assert.assertEquals(expectExt, info.getExternalId());

			emplid = "3473600";
			admitTerm = "2524";
			expectExt = "51441011";

			info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeSummerCollegeStudentPersonInfo(emplid), admitTerm);
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertEquals(expectVendor, info.getVendor().getId());
			Assert.assertEquals(expectExt, info.getExternalId());

			// coe grad students / cp

			emplid = "3679279";
			admitTerm = "2573";
			expectExt = "50621509";
			
			info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertEquals(expectVendor, info.getVendor().getId());
			Assert.assertEquals(expectExt, info.getExternalId());

			emplid = "3679280";
			admitTerm = "2573";
			expectExt = "52478183";

			info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertEquals(expectVendor, info.getVendor().getId());
			Assert.assertEquals(expectExt, info.getExternalId());

			// coe grad students / 1-yr masters

			emplid = "2030571";
			admitTerm = "2559";
			expectExt = "52629983";
			
			info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertEquals(expectVendor, info.getVendor().getId());
			Assert.assertEquals(expectExt, info.getExternalId());
			
			// bus grad students

			emplid = "3679283";
			admitTerm = "2559";

			// no student which makes use of shibolleth activation #1
			
			try {
				// This emplid must yield NotFoundException; any other exception goes to the outer
				// catch and Assert.fail fails the test.
				info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
				Assert.fail("did not get the expected Exception! got: "+info);
			} catch (NotFoundException e) {
				// yay
			}

			// coe grad student without external id
			
			emplid = "1026737";
			admitTerm = "2559";
			

			
			try {
				// A graduate record for this emplid without an external id must also yield
				// NotFoundException.
				info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
				Assert.fail("did not get the expected Exception!");
			} catch (NotFoundException e) {
				// yay
			}

			
			emplid = "3679281";
			admitTerm = "2552";

			// multiple external ids
			try {
				// Here the lookup must throw MultipleRecordsException; a NotFoundException would
				// instead reach the outer catch.
				info = idm.lookupShibNetidActivtionInfoFromPeoplesoft(emplidToFakeGradStudentPersonInfo(emplid), admitTerm);
				Assert.fail("did not get the expected Exception!");
			} catch (MultipleRecordsException pp) {
				// yay
			}

		} catch(Exception e) {
			unexpectedException(e);
		} finally {
			// The null check guards against setUpInstance having failed to build the shared
			// instance.
			if (idm != null) idm.persistentClose();
		}

	}
	
	
	/**
	 * Repeats the same provider lookup ten times and logs each result, so later calls return the
	 * same answer as the first.
	 */
	@Test
	public void lookupShibIdentityProviderInfoById() {
		try {
			String vendorId = "COLLEGENET";
			for (int i = 0 ; i < 10 ; i++ ) {
				l.info(idm.lookupShibIdentityProviderInfoById(vendorId));
			}
		} catch (Exception e) {
			unexpectedException(e);
		}		
	}
	
	
	/**
	 * Each of ten lookups of an unknown provider id must throw NotFoundException, so a failed
	 * lookup stays a failure on later calls.
	 */
	@Test
	public void lookupShibIdentityProviderInfoById_notfound() {
		
		try {
			String vendorId = "not an idp";
			for (int i = 0 ; i < 10 ; i++ ) {
				try {
					l.info(idm.lookupShibIdentityProviderInfoById(vendorId));
					Assert.fail("didn't get the NotFoundException we expected");
				} catch (NotFoundException nfe) {
					l.info(nfe);
				}
			}
		}  catch (Exception e) {
			unexpectedException(e);
		}
		
	}

	/**
	 * Changes only the program on an otherwise valid graduate record, then requires a
	 * NotFoundException whose message identifies the program rejection.
	 */
	@Test
	/**
	 * The student does satisfy the basic criteria, but his program 
	 * has not been set up to support activation via shib, so the
	 * check should fail.
	 */
	public void studentNotInEligibleProgramDuringPsLookup() {
		
		try {
			String emplid = "1026737";
			String admitTerm = "2559";
			PersonInfo pi = emplidToFakeGradStudentPersonInfo(emplid);
			pi.put("Academic Program", "CEGR");
			try {
				ShibNetidActivationInfo foo = idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, admitTerm);
				Assert.fail("expected notfoundexception but got: "+foo);
			} catch (NotFoundException nfe) {
				l.info("got expected exception, this is good: "+nfe);
				// Matching only the start of the message lets detail be appended after it, but a
				// NotFoundException raised for another reason fails here.
				Assert.assertTrue(nfe.getMessage().startsWith("Not a student in a program which makes use of shibboleth activation"));
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Logs only: lists the authentication history rows for a fixed netid.
	 */
	@Test
	public void manualLookupShibNetidAcAuthenticationHistory() {
		String netid = "zz99";
		try {
			List<ShibNetidAcAuthenticationInfo> list 
				= idm.lookupShibNetidAcAuthenticationHistory(netid);
			l.info("lookupShibNetidAcAuthenticationHistory("+netid+") - rows found: "+list.size());
			for (ShibNetidAcAuthenticationInfo foo : list) {
				l.info(foo);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	

	
	/**
	 * A synthetic scenario where we enabled a netid for shibboleth activation
	 * in more than one term.
	 */
	@Test
	public void eligibilityWhenHappenToHaveTwoAdmitTerms() {
		
		// Two rows differ only in admit term; unlike two external ids in
		// lookupNetidByShibExternalIdForActivationAmbiguous_tooManyExternalIds, this must not make
		// the netid lookup ambiguous.
		try {
			String netid = "h2t-"+System.currentTimeMillis() / 1000;
			// Takes the last four characters of the netid, so netid h2t-...5678 gives emplid
			// h2t5678.
			String emplid = "h2t" + netid.substring(netid.length()-4);
			String externalId = "ext-"+netid;
			ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider("COLLEGENET", "", "");
			for (String term : new String[] {"1001", "1002"}) {
				idm.enableForShibNetidActivation(netid, emplid, externalId, idp, term);
			}
			// Must return one record rather than MultipleRecordsException; the admit term of the
			// returned record is not asserted.
			ShibNetidActivationInfo foo = idm.lookupShibActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, foo.getNetid());
			Assert.assertEquals(externalId, foo.getExternalId());
			Assert.assertEquals(emplid, foo.getEmplid());
			Assert.assertEquals(idp.getId(), foo.getVendor().getId());
		} catch (Exception e) {
			unexpectedException(e);
		}
		
		
	}
	
	/**
	 * Runs before every test, but the null check means only the first call builds the IdMgtDB and
	 * loads its properties.
	 */
	@Before
	public void setUpInstance() {
		
		if (idm  == null) {
			Config c = new Config("/unit-test.properties");
			idm = new IdMgtDB();
			idm.setProperties(c.getProperties());
		}
		
	}
	
	


}
