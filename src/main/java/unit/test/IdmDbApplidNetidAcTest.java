/*
 * Exercises the IdMgtDB features that link an applicant id to a netid for activation, running
 * against the database that the properties file loaded in setUpInstance configures. Most tests
 * build fresh ids from the current epoch second, so rows written by earlier runs do not collide
 * with them. They check that lookups by applid and by netid throw NotFoundException first, then
 * enable the pair, then check both lookup directions again. The manual methods use fixed ids and
 * mostly log results instead of asserting, so their outcome depends on what the database already
 * holds.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ApplidNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ApplidNetidActivationInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.AlreadyActivatedException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class IdmDbApplidNetidAcTest extends TestCase {
	/**
	 * Static, so one IdMgtDB is shared by every test instance: JUnit 4 creates a new instance for
	 * each test method, and an instance field would be rebuilt each time.
	 */
	private static IdMgtDB idm = null;
	
	public void manuallyEnableForApplidNetidActivationAndLookup() {
		String netid = "abc12";
		String emplid = "1000001";
		String applid = "app00-abc12";
		String admitTerm = "2524";
		try {
			try {
				String foo = idm.lookupNetidByApplidForActivation(applid);
				// Reaching this line means the lookup returned instead of throwing, so the test
				// fails; a NotFoundException skips it and is swallowed by the empty catch.
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			idm.enableForApplidNetidActivation(netid, emplid, applid, admitTerm);
			Assert.assertEquals(netid, idm.lookupNetidByApplidForActivation(applid));
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	public void manualLookupApplidNetidAcAuthenticationHistory() {
		String netid = "abc12";
		try {
			List<ApplidNetidAcAuthenticationInfo> list = idm.lookupApplidNetidAcAuthenticationHistory(netid); 
			l.info("lookupApplidNetidAcAuthenticationHistory("+netid+") - rows found: "+list.size());
			for(ApplidNetidAcAuthenticationInfo ap: list) l.info(ap);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Unlike the other manual methods, this one is annotated, and it expects the fixed applid to
	 * resolve; any exception, including NotFoundException, goes to unexpectedException.
	 */
	@Test
	public void manualLookupNetidByApplidForActivation() {
		String applid = "app14-abc12";
		try {
			String netid = idm.lookupNetidByApplidForActivation(applid);
			l.info("lookupNetidByApplidForActivation("+applid+") - netid found: "+netid);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void enableForApplidNetidActivationAndLookup() {
		try {
			// Dividing milliseconds by 1000 gives epoch seconds, for example 1700000000, which
			// yields netid "tst1700000000" and applid "ext-tst1700000000".
			String netid = "tst"+(System.currentTimeMillis()/1000L);
			String applid = "ext-"+netid;
			String emplid = "123456";
			String admitTerm = "1234";
			try { // this one least is there or not already before we enable it
				String foo = idm.lookupNetidByApplidForActivation(applid);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			try { // now same in other direction
				ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
				Assert.fail("found Applid activation "+info+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			
			// The literals equal emplid and admitTerm above, which is why the assertions below
			// compare against those variables.
			idm.enableForApplidNetidActivation(netid, "123456", applid, "1234");
			Assert.assertEquals(netid, idm.lookupNetidByApplidForActivation(applid));
			ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, info.getNetid());
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(applid, info.getApplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertTrue(info.getCreated()!=null);
			// The creation timestamp must already lie in the past when compared with the clock at
			// assertion time.
			Assert.assertTrue(info.getCreated().before(new Date()));
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void enableForApplidNetidActivationAndLookup_noEmplidNoAdmitTerm() {
		try {
			String netid = "tst2"+(System.currentTimeMillis()/1000L);
			String applid = "ext2-"+netid;
			// Empty strings are passed through and must come back as empty strings, not null, for
			// the equality asserts below to pass.
			String emplid = "";
			String admitTerm = "";
			try { // this one least is there or not already before we enable it
				String foo = idm.lookupNetidByApplidForActivation(applid);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			try { // now same in other direction
				ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
				Assert.fail("found Applid activation "+info+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			
			idm.enableForApplidNetidActivation(netid, emplid, applid, admitTerm);
			Assert.assertEquals(netid, idm.lookupNetidByApplidForActivation(applid));
			ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, info.getNetid());
			Assert.assertEquals(emplid, info.getEmplid());
			Assert.assertEquals(applid, info.getApplid());
			Assert.assertEquals(admitTerm, info.getAdmitTerm());
			Assert.assertTrue(info.getCreated()!=null);
			Assert.assertTrue(info.getCreated().before(new Date()));
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void enableForApplidNetidActivationAndLookup_alreadyActive() {
		try {
			String netid = "alrd"+(System.currentTimeMillis()/1000L);
			String applid = "ext-"+netid;
			String emplid = "";
			String admitTerm = "";
			try { // this one least is there or not already before we enable it
				String foo = idm.lookupNetidByApplidForActivation(applid);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			try { // now same in other direction
				ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
				Assert.fail("found Applid activation "+info+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			
			idm.enableForApplidNetidActivation(netid, emplid, applid, admitTerm);
			Assert.assertEquals(netid, idm.lookupNetidByApplidForActivation(applid));
			
			// Logs a successful activation by the AC method. After this, both lookups must throw
			// AlreadyActivatedException instead of returning the eligibility.
			idm.createNetIdActivationLogEntry(netid, true, IdMgtDB.NetidActivationMethod.AC);
			try { // b/c this is now activated and we don't want an applid user to re-do it? test it
				String foo = idm.lookupNetidByApplidForActivation(applid);
				Assert.fail("found netid "+foo+" when we expected an AlreadyActiveException!");
			} catch (AlreadyActivatedException e) {}
			try { 
				ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
				Assert.fail("found Applid activation "+info+" when we expected a AlreadyActiveException!");
			} catch (AlreadyActivatedException e) {}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupNetidByApplidForActivationNotFound() {
		try {
			// Both ids carry the current second, so neither should exist in the database and both
			// directions must report NotFoundException.
			String applid = "notfound-"+(System.currentTimeMillis()/1000L);
			String netid = "nf"+(System.currentTimeMillis()/1000L);
			try {
				String foo = idm.lookupNetidByApplidForActivation(applid);
				Assert.fail("found netid "+foo+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
			try {
				ApplidNetidActivationInfo info = idm.lookupApplidActivationEligibilityByNetid(netid);
				Assert.fail("found applid activation "+info+" when we expected a NotFoundException!");
			} catch (NotFoundException e) {}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void recordApplidNetidAuthentcation() {
		try {
			String netid = "hist-"+(System.currentTimeMillis()/1000L);
			String applid = "unit-test";
			// A netid built from the current second has no history, so the list starts empty; one
			// recorded authentication must then yield exactly one row.
			List<ApplidNetidAcAuthenticationInfo> list = idm.lookupApplidNetidAcAuthenticationHistory(netid); 
			Assert.assertEquals(0, list.size());
			idm.recordApplidNetidAuthentcation(netid, applid);
			list = idm.lookupApplidNetidAcAuthenticationHistory(netid); 
			Assert.assertEquals(1, list.size());
		}  catch (Exception e) {
			unexpectedException(e);
		}
	}
	

	@Test
	public void eligibilityWhenHappenToHaveTwoAdmitTerms() {
		try {
			String netid = "h2t-"+(System.currentTimeMillis()/1000L);
			String applid = "app-"+netid;
			// Takes the last four characters of the netid, for example "h2t-1700000000" gives
			// "0000", so emplid becomes "h2t0000".
			String emplid = "h2t"+netid.substring(netid.length()-4);
			// Enables the same netid and applid twice with different admit terms. The eligibility
			// lookup must still return a single info with the shared fields, and the admit term is
			// deliberately left unchecked.
			for(String term: new String[]{"1001", "1002"}) 
				idm.enableForApplidNetidActivation(netid, emplid, applid, term);
			ApplidNetidActivationInfo foo = idm.lookupApplidActivationEligibilityByNetid(netid);
			Assert.assertEquals(netid, foo.getNetid());
			Assert.assertEquals(applid, foo.getApplid());
			Assert.assertEquals(emplid, foo.getEmplid());
		}  catch (Exception e) {
			unexpectedException(e);
		}
	}


	@Test
	public void manualLookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince() {
		String term = "2573";
		// five days back
		Date howFarBack = new Date((new Date()).getTime() - (5L * 24L * 60L * 60L * 1000L));
		try {
			// Only logs the count and each row; nothing is asserted, so an empty list also passes.
			List<ApplidNetidActivationInfo> list = idm.lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince(term, howFarBack);
			l.info(list.size() + " netids prov'd for applid for term " + term + " on or before " + howFarBack +   
					" who haven't activated yet:");
			for(ApplidNetidActivationInfo applacInfo: list) { l.info(applacInfo); }
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	@Before
	public void setUpInstance() {
		// Lazily builds the shared IdMgtDB before the first test and reuses it afterwards. The
		// properties must be set before any test calls into idm.
		if (idm == null) {
			Config c = new Config("/unit-test.properties");
			idm = new IdMgtDB();
			idm.setProperties(c.getProperties());
		}
	}

}
