package unit.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.PersonInfoStorer;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.PersonInfoStorerCacheMissException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PersonDataOfRecordLookupTest {

	private final Log l = LogFactory.getLog(this.getClass());
	private PersonDataOfRecordLookup instance;

	@Test
	public void lookupPrimaryAffiliationByNetid() throws Exception {
		// Errors are counted instead of asserted one by one, so every netid in the map gets looked
		// up and logged before the single assertion at the end.
		int errors = 0;

		PersonDataOfRecordLookup lookup = this.getInstance();

		Map<String, String> tests = this.getTestMap();
		Iterator i = tests.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> thisTest = (Map.Entry<String, String>) i.next();
			String netid = thisTest.getKey();
			String expectType = thisTest.getValue();
			l.info(" -- Looking up ... " + netid);
			PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
			Affiliation affil = pi.getPrimaryAffiliation();
			l.info(netid + " " + affil + " (expect: " + expectType + ") -- " + affil);
			l.info(netid + " all affils: " + pi.getAffiliations());
			// A null expected type means the netid should have no primary affiliation. A null
			// affiliation where a type was expected is counted as an error.
			if (affil == null) {
				if (expectType == null) {
					// no affil is what was expected
					continue;
				}
				errors++;
				l.error(netid + " expected " + expectType + " but got " + affil);
				continue;
			}
			// When the expected type is null but an affiliation comes back, equals(null) is false
			// and this is counted as an error.
			if (!affil.getType().equals(expectType)) {
				errors++;
				l.error(netid + " expected " + expectType + " but got " + affil);
			}
		}
		assertEquals(0, errors);
	}

	@Test
	public void lookupHrNetidAcTxtPhoneByEmplid() {
		boolean ok = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PhoneNumber ph = lookup.lookupHrNetidAcTxtPhoneByEmplid("1026737");
			ph.dump();
			l.info(ph.getNumber());
			// The comparison uses the digits without the country code, so the expected value is
			// ten digits.
			Assert.assertTrue(ph.getDigitsNoCc().equals("5555550100"));
			ok = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupHrNetidAcPhoneByEmplidNotFound() {
		boolean ok = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			// An emplid with no record must raise NotFoundException. Any other exception, or a
			// normal return, fails the test.
			PhoneNumber ph = lookup.lookupHrNetidAcTxtPhoneByEmplid("NoExist");
			l.error("expected NotFoundException, but didn't get it!");
			ok = false;
		} catch (NotFoundException nfe) {
			l.info("expected result: " + nfe);
			ok = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupAdmissionsNetidAcPhoneByEmplid() {
		boolean ok = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PhoneNumber ph = lookup.lookupAdmissionsNetidAcTxtPhoneByEmplid("1026737");
			ph.dump();
			Assert.assertTrue(ph.getDigitsNoCc().equals("5555550100"));
			ok = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupAdmissionsNetidAcPhoneByEmplidNotFound() {
		boolean ok = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PhoneNumber ph = lookup.lookupAdmissionsNetidAcTxtPhoneByEmplid("NoExist");
			l.error("expected NotFoundException, but didn't get it!");
			ok = false;
		} catch (NotFoundException nfe) {
			l.info("expected result: " + nfe);
			ok = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupByDifferentKeysMatches() {
		String emplid = "1026737";
		PersonDataOfRecordLookup lookup = null;;

		try {
			lookup = getInstance();
			lookup.persistentConnect();
			PersonInfo byEmplid = lookup.lookupPersonInfoByEmplid(emplid);
			PersonInfo byNetid = lookup.lookupPersonInfoByNetid(byEmplid.getNetid());

			// clear the effective date on both before comparing
			byEmplid.putDate("Workday lookup effective date", null);
			byNetid.putDate("Workday lookup effective date", null);

			assertEquals(byEmplid.allToString(), byNetid.allToString());
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// lookup stays null if getInstance throws. The persistent connection is closed on
			// every path where it was obtained.
			if (lookup != null) {
				lookup.persistentClose();
			}
		}
	}

	@Test
	public void lookupPersonInfoByNetid() {
		boolean ok = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();

			Map<String, String> tests = this.getTestMap();
			Iterator i = tests.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> thisTest = (Map.Entry<String, String>) i.next();
				String netid = thisTest.getKey();
				String expectType = thisTest.getValue();
				l.info(" -- Looking up ... " + netid);
				try {
					PersonInfo info = lookup.lookupPersonInfoByNetid(netid);
					info.dump();
					l.info(netid + " " + info + " (expect: " + expectType + ")");
					Affiliation affil = info.getPrimaryAffiliation();
					if (affil == null) {
						// An assertion failure here is an AssertionError, so it passes through
						// both the NotFoundException catch and the outer catch(Exception) and
						// fails the test at once.
						Assert.assertTrue("while checking netid: " + netid + ", expected: " + expectType + ", got: " + affil, (expectType == null));
						continue;
					}
					Assert.assertTrue("while checking netid: " + netid + ", expected: " + expectType + ", got: " + affil, affil.getType().equals(expectType));
				} catch (NotFoundException nfe) {
					l.error(nfe);
					Assert.fail("while checking netid: " + netid + ", expected: " + expectType + ", got: " + nfe);
				}
			}
			ok = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupByEmplidNotFound() {
		String emplid = "NotARealEmpId";
		boolean pass = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo pi = lookup.lookupPersonInfoByEmplid(emplid);
			// Assert.fail throws AssertionError, which is an Error and not an Exception. The catch
			// blocks below never swallow it, so reaching this line always fails the test.
			Assert.fail("failed to get expected NotFoundException for nonexistant emplid [" + emplid + "]");
		} catch (NotFoundException nfe) {
			l.info("Correctly got expected exception: " + nfe);
			pass = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.fail("failed because of unexpected exception");
		}
		Assert.assertTrue(pass);
	}

	@Test
	public void lookupByNetidNotFound() {
		String netid = "NotARealNetId";
		boolean pass = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
			// As in the emplid case, the AssertionError from fail escapes the catch(Exception)
			// below and fails the test directly.
			Assert.fail("failed to get expected NotFoundException for nonexistant netid [" + netid + "]");
		} catch (NotFoundException nfe) {
			l.info("Correctly got expected exception: " + nfe);
			pass = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.fail("failed because of unexpected exception");
		}
		Assert.assertTrue(pass);
	}

	@Test
	public void lookupByNetidFailsWhenNetidDisabledInAlias() throws Exception {
		String netid = "tu113"; // deprovisioned
		try {
			// lookupBundleByNetid must refuse a netid that is inactive in alias, throwing
			// NotFoundException.
			LookupResultBundle ans = getInstance().lookupBundleByNetid(netid);
			Assert.fail("expected notfoundexception for netid disabled in alias, but got: " + ans);
		} catch (NotFoundException nfe) {
			l.info("got expected nfe: " + nfe);
		}
	}

	@Test
	public void lookupByNetidDisabledInAlias() throws Exception {
		String netid = "tu113"; // deprovisioned
		// The including-disabled variant returns the same netid but flags it inactive. The merge
		// must carry that flag over to the PersonInfo.
		LookupResultBundle ans = getInstance().lookupBundleByNetidIncludingDisabledInAlias(netid);
		Assert.assertEquals("tu113", ans.idmDbInfo.getNetid());
		Assert.assertEquals(false, ans.idmDbInfo.isNetidActiveInAlias());

		PersonInfo merged = RecordMerger.dataToPersonInfo(ans);
		l.info(merged.allToString());
		Assert.assertEquals("Testerson", merged.getName().get("Last"));
		Assert.assertEquals(false, merged.isNetidActiveInAlias());
	}


	@Test
	public void lookupEmplidOfPersonDisabledInAlias() throws Exception {
		String emplid = "1006340";

		// No assertions are made; the test passes as long as the lookup and the merge finish
		// without throwing.
		LookupResultBundle ans = getInstance().lookupBundleByEmplid(emplid);

		PersonInfo merged = RecordMerger.dataToPersonInfo(ans);
		l.info(merged.allToString());
	}

	@Test
	public void lookupByNetidDisabledInAliasOkIfNotDisabled() throws Exception {
		String netid = "tu114"; // not deprovisioned
		// For a netid that is active in alias, the including-disabled variant must behave like a
		// normal lookup and report it as active.
		LookupResultBundle ans = getInstance().lookupBundleByNetidIncludingDisabledInAlias(netid);
		Assert.assertEquals("tu114", ans.idmDbInfo.getNetid());
		Assert.assertEquals(true, ans.idmDbInfo.isNetidActiveInAlias());

		PersonInfo merged = RecordMerger.dataToPersonInfo(ans);
		l.info(merged.allToString());
		Assert.assertEquals("Samplesen", merged.getName().get("Last"));
		Assert.assertEquals(true, merged.isNetidActiveInAlias());
	}

	public void lookupByNetidNotFoundAppidOnly() {
		String netid = "tu115";
		boolean pass = false;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
			Assert.fail("failed to get expected NotFoundException for applid-only placeholder netid [" + netid + "]");
		} catch (NotFoundException nfe) {
			l.info("Correctly got expected exception: " + nfe);
			pass = true;
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.fail("failed because of unexpected exception");
		}
		Assert.assertTrue(pass);
	}



	@Test
	public void manualLookupPersonInfoByEmplid() {

		String emplid = null;
		emplid = "4283703";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo info = lookup.lookupPersonInfoByEmplid(emplid);
			info.dump();
			l.info(info.getAdmissionsNetidAcEmail());
			l.info(info.getAdmissionsNetidAcTxtPhone());
			l.info(info.getAdmissionsNetidAcPostal());
			l.info(info.getHrNetidAcPostal());
			l.info(info.getHrNetidAcEmail());
			l.info(info.getHrNetidAcTxtPhone());
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.assertTrue(false);
		}
	}



	@Test
	public void manualLookupPersonInfoByNetid() {
		String netid = "tu116";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo info = lookup.lookupPersonInfoByNetid(netid);
			info.dump();
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.assertTrue(false);
		}
	}
	@Test
	public void writingPsWdRecordToLocalCacheTest() throws Exception {
		String netid = "tu114";

		PersonDataOfRecordLookup lookup = getInstance();

		PersonInfoStorer cache = new PersonInfoStorer();
		cache.setIdmDb(lookup.getIdm());

		// Only the effective date is ignored, because every WD lookup stamps it anew. PS
		// comparisons below use a plain logDiff and must match in every field.
		Set<String> ignoreTheseFieldsDuringWdCompare = new TreeSet<>( Arrays.asList( new String[] { "Workday lookup effective date" }));

		// delete any existing record (set things to a fresh state prior to the test)
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// check the state of the cache prior to the start of the test
		try {
			// Assert.fail is inside the try, but its AssertionError is not a
			// PersonInfoStorerCacheMissException. It escapes and fails the test whenever a cached
			// row is found.
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass --nothing wrong here :)
		}


		// test case: tell the code not to cache stuff:
		lookup.setCachingWorkdayInfoToDb(false);
		lookup.setCachingPeoplesoftInfoToDb(false);

		// do a lookup with caching disabled
		lookup.lookupPersonInfoByNetid(netid);

		// verify that, after making the call, we still have cacheMissExceptions, since we told the system not to cache anything it retrieved
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass--nothing wrong here
		}


		// new test:
		// enable ps caching (but not wd)
		// this should cause only the ps data to be in the cache after the lookup makes the call
		lookup.setCachingWorkdayInfoToDb(false);
		lookup.setCachingPeoplesoftInfoToDb(true);
		// Only the PS write flag is on, so only the PS row may appear.
		LookupResultBundle dorBundle = lookup.lookupBundleByNetid(netid);
		PersonInfo afterAfterCachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		try {
			// check that there is no workday record in the cache
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass--nothing wrong here :)
		}
		// check that the ps data in the cache matches the data returned from the person data lookup by netid
		assertEquals(0, afterAfterCachedPs.logDiff(dorBundle.psInfo));


		// delete the cached ps record
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);

		// enable the wd caching, but disable the ps caching
		// it's the opposite of the last test - we should expect to get data cached from workday, but not from psoft
		lookup.setCachingWorkdayInfoToDb(true);
		// This is the reverse of the previous step: only the WD row may appear.
		lookup.setCachingPeoplesoftInfoToDb(false);
		dorBundle = lookup.lookupBundleByNetid(netid);
		try {
			// check that there is NO ps record in the cache
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass--nothing wrong here :)
		}
		// check that the Workday record in the cache matches what was returned from the lookup command
		PersonInfo afterAfterCachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
		assertEquals(0, afterAfterCachedWd.logDiffIgnoringSomeAttributes(dorBundle.workdayInfo, ignoreTheseFieldsDuringWdCompare));


		// delete the cached wd record
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// now check to see that if both are enabled, we can correctly save both things into the local cache, and get them back out
		lookup.setCachingWorkdayInfoToDb(true);
		lookup.setCachingPeoplesoftInfoToDb(true);

		dorBundle = lookup.lookupBundleByNetid(netid);
		afterAfterCachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		afterAfterCachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// check the results & validate

		assertEquals(0, afterAfterCachedPs.logDiff(dorBundle.psInfo)); // the saved ps
		assertEquals(0, afterAfterCachedWd.logDiffIgnoringSomeAttributes(dorBundle.workdayInfo, ignoreTheseFieldsDuringWdCompare)); // the saved wd


		// now test again (a second lookup after already existing data exists in the cache):
		dorBundle = lookup.lookupBundleByNetid(netid);
		afterAfterCachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		afterAfterCachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
		assertEquals(0, afterAfterCachedPs.logDiff(dorBundle.psInfo)); // the saved ps
		assertEquals(0, afterAfterCachedWd.logDiffIgnoringSomeAttributes(dorBundle.workdayInfo, ignoreTheseFieldsDuringWdCompare)); // the saved wd

	}


	@Test
	public void cachedLookupGivesSameDataAsUncached() throws Exception {
		String netid = "tu114";

		PersonDataOfRecordLookup lookup = getInstance();

		PersonInfoStorer cache = new PersonInfoStorer();
		cache.setIdmDb(lookup.getIdm());

		Set<String> ignoreTheseFieldsDuringWdCompare = new TreeSet<>( Arrays.asList( new String[] { "Workday lookup effective date" }));

		// delete any existing record (set things to a fresh state prior to the test)
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// verify that the cache was cleared
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass --nothing wrong here :)
		}


		// test with the cache off:
		lookup.setUsingCachedWdLookup(false);
		lookup.setUsingCachedPsLookup(false);
		// but tell the code to save stuff when it does the lookups 
		lookup.setCachingPeoplesoftInfoToDb(true);
		lookup.setCachingWorkdayInfoToDb(true);

		LookupResultBundle dorBundle1 = lookup.lookupBundleByNetid(netid);


		// now test with the cache on and using the data that was put into it

		lookup.setUsingCachedWdLookup(true);
		lookup.setUsingCachedPsLookup(true);

		LookupResultBundle cachedBundle1 = lookup.lookupBundleByNetid(netid);

		assertEquals(0, cachedBundle1.psInfo.logDiff(dorBundle1.psInfo));
		assertEquals(0, cachedBundle1.workdayInfo.logDiffIgnoringSomeAttributes(dorBundle1.workdayInfo, ignoreTheseFieldsDuringWdCompare));


		// test again with the cache off, to compare with the next test:

		lookup.setUsingCachedWdLookup(false);
		lookup.setUsingCachedPsLookup(false);

		LookupResultBundle dorBundle2 = lookup.lookupBundleByNetid(netid);

		// test again with the cache on, to compare with the last test:

		lookup.setUsingCachedWdLookup(true);
		lookup.setUsingCachedPsLookup(true);

		LookupResultBundle cachedBundle2 = lookup.lookupBundleByNetid(netid);

		// compare each time with fresh retrieval to the other ...
		assertEquals(0, cachedBundle2.psInfo.logDiff(dorBundle2.psInfo));
		assertEquals(0, cachedBundle2.workdayInfo.logDiffIgnoringSomeAttributes(dorBundle2.workdayInfo, ignoreTheseFieldsDuringWdCompare));


		// compare first fresh to second fresh
		assertEquals(0, dorBundle1.psInfo.logDiff(dorBundle2.psInfo));
		assertEquals(0, dorBundle1.workdayInfo.logDiffIgnoringSomeAttributes(dorBundle2.workdayInfo, ignoreTheseFieldsDuringWdCompare));
	}


	@Test
	public void cachedLookupFailsOverToUncachedLookup() throws Exception {
		String netid = "tu114";

		PersonDataOfRecordLookup lookup = getInstance();

		PersonInfoStorer cache = new PersonInfoStorer();
		cache.setIdmDb(lookup.getIdm());

		// delete any existing record (set things to a fresh state prior to the test)
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// verify that the cache was cleared
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass --nothing wrong here :)
		}

		// read from the (empty) cache and write back to it
		lookup.setUsingCachedWdLookup(true);
		lookup.setUsingCachedPsLookup(true);
		lookup.setCachingPeoplesoftInfoToDb(true);
		lookup.setCachingWorkdayInfoToDb(true);


		// Both using-cached flags are on while the cache is empty. The lookup must still return
		// data from the sources and write both rows back, and the reads below depend on that.
		LookupResultBundle dorBundle = lookup.lookupBundleByNetid(netid);
		// check that psoft and wd data was properly saved into the local cache	

		PersonInfo cachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		PersonInfo cachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		assertEquals(0, cachedPs.logDiff(dorBundle.psInfo));
		// This is a plain logDiff, effective date included. The cached WD row is expected to have
		// been written from this very lookup, so even the stamped date has to match.
		assertEquals(0, cachedWd.logDiff(dorBundle.workdayInfo));
	}


	@Test
	public void writingPsWdRecordToLocalCacheTestWhenRecordNotInWorkday() throws Exception {

		String netid = "tu106"; // has a PS record, but no WD record

		PersonDataOfRecordLookup lookup = getInstance();

		PersonInfoStorer cache = new PersonInfoStorer();
		cache.setIdmDb(lookup.getIdm());

		// delete any existing record (set things to a fresh state prior to the test)
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// check the state of the cache prior to the start of the test
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass --nothing wrong here :)
		}

		// enable caching of both sources
		lookup.setCachingWorkdayInfoToDb(true);
		lookup.setCachingPeoplesoftInfoToDb(true);


		LookupResultBundle dorBundle = lookup.lookupBundleByNetid(netid);

		// test the contents of the cache AFTER doing the lookup

		// verify that there is no workday record in the cache (since the workday lookup should not have returned any data)
		PersonInfo afterCachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		PersonInfo afterCachedWd = null;
		try {
			afterCachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			// After a lookup for a netid with no WD record, a cache read for WD must throw
			// NotFoundException. Before the lookup, the expected exception is
			// PersonInfoStorerCacheMissException.
			Assert.fail("expected exception but instead got: " + afterCachedWd);
		} catch (NotFoundException e) {
			// the correct behavior expected when data is not found
		}

		assertEquals(0, afterCachedPs.logDiff(dorBundle.psInfo)); // the saved ps


		// now test again (a second lookup after already existing data exists in the cache)
		// we expect a second lookup to return the same results as the first lookup	
		dorBundle = lookup.lookupBundleByNetid(netid);
		// same checks as previous block
		afterCachedPs = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		afterCachedWd = null;
		try {
			afterCachedWd = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("expected exception but instead got: " + afterCachedWd);
		} catch (NotFoundException e) {
			// the correct behavior expected when data is not found
		}

		assertEquals(0, afterCachedPs.logDiff(dorBundle.psInfo)); // the saved ps


	}


	@Test
	public void writingPsWdRecordToLocalCacheTestWhenRecordInNeitherPsNorWd() throws Exception {

		String netid = "tu117"; // test subject has neither a PS record nor a WD record
		PersonInfo info = null;

		PersonDataOfRecordLookup lookup = getInstance();

		PersonInfoStorer cache = new PersonInfoStorer();
		cache.setIdmDb(lookup.getIdm());

		// delete any existing record (set things to a fresh state prior to the test)
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
		cache.deleteByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);

		// check the state of the cache prior to the start of the test
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected cacheMissException - instead, got: " + thingThatShouldNotBe);
		} catch (PersonInfoStorerCacheMissException e) {
			//pass --nothing wrong here :)
		}

		// enable caching of both sources
		lookup.setCachingWorkdayInfoToDb(true);
		lookup.setCachingPeoplesoftInfoToDb(true);


		info = lookup.lookupPersonInfoByNetid(netid);

		// check both cache items, make sure both are not found:
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			// The subject has no record in either source. After the lookup, both cache reads must
			// throw NotFoundException, and the second lookup below must leave that unchanged.
			Assert.fail("PS: didn't get the expected notFoundException - instead, got: " + thingThatShouldNotBe);
		} catch (NotFoundException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected notFoundException - instead, got: " + thingThatShouldNotBe);
		} catch (NotFoundException e) {
			//pass --nothing wrong here :)
		}


		// repeat with another lookup.  
		// make sure that we get the expected NotFound exceptions

		info = lookup.lookupPersonInfoByNetid(netid);

		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.PEOPLESOFT);
			Assert.fail("PS: didn't get the expected notFoundException - instead, got: " + thingThatShouldNotBe);
		} catch (NotFoundException e) {
			//pass -- nothing wrong here :)
		}
		try {
			PersonInfo thingThatShouldNotBe = cache.lookupPersonInfoByNetidAndDatasource(netid, PersonInfoStorer.DataSource.WORKDAY);
			Assert.fail("WD: didn't get the expected notFoundException - instead, got: " + thingThatShouldNotBe);
		} catch (NotFoundException e) {
			//pass --nothing wrong here :)
		}

	}


	@Test
	public void lookupBundleByNetid() {

		String netid = "tu118";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			LookupResultBundle bundle = lookup.lookupBundleByNetid(netid);
			PersonInfo info = RecordMerger.dataToPersonInfo(bundle);

			info.dump();
			// Failures of the individual sources are held in the bundle and only logged here. The
			// test fails only if the lookup or the merge throws.
			l.info("bad? " + bundle.isIncompleteLookup());
			l.info("wd: " + bundle.workdayLookupFailedWithThisException);
			l.info("ad: " + bundle.adLookupFailedWithThisException);
			l.info("ps: " + bundle.psLookupFailedWithThisException);
			l.info("ds: " + bundle.dirLookupFailedWithThisException);
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.assertTrue(false);
		}
	}


	public void manualCheckDeprovisionignListOddballs() {

		// logs each emplid in the list that has no billing-and-benefits job

		String[] emplids = new String[] {
				"1263261",
				"1006840",
				"1759338",
				"1845428",
				"1014638",
				"2028357",
				"2009309",
				"1000269",
				"3380641",
				"3478013",
				"1015917",
				"1005969",
				"1287469",
				"1287007",
				"1003018",
				"1006764",
				"3262810",
				"1011119",
				"1010562",
				"2836392",
				"1011944",
				"1473213",
				"1022969",
				"1002176",
				"1014561",
				"1299498",
				"1513665",
				"1010100",
				"1005089",
				"1226767",
				"1595568",
				"1578039",
				"1469841",
				"1009648",
				"1000063",
				"1133816",
				"1019585",
				"1043652",
				"1004478",
				"1271027",
				"1015943",
				"1077836",
				"1070774",
				"1759284",
				"1513583"
		};
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			for (String emplid : emplids) {
				PersonInfo info = lookup.lookupPersonInfoByEmplid(emplid);

				String affil = "no-affil";
				// "no-affil" is logged when the person has no primary affiliation.
				if (info.getPrimaryAffiliation() != null) {
					affil = info.getPrimaryAffiliation().getType();
				}

				boolean isBillingBenefits = false;

				// check if billing and benefits
				Iterator jobIterator = info.getJobs().iterator();
				while (jobIterator.hasNext()) {
					Job j = (Job) jobIterator.next();
					if (j.isBenefitsBillingJob()) {
						isBillingBenefits = true;
					}
				}

				// Only emplids with no benefits-billing job among their jobs are logged.
				if (!isBillingBenefits) {
					l.info(emplid + " " + info.getNetid() + " " + affil + " BB:" + isBillingBenefits + " term:" + info.isTerminated() + " DoD:" + info.getDate("Date of Death") + " termDate:" + info.getDate("Termination Date"));
				}

			}
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.assertTrue(false);
		}
	}


	@Test
	public void tryToFigureOutFutureJobInfoForPerson() {
		String emplid = "3472588"; // past record: awaiting hire,  future record: hired
		String expectType = "staff";
		Date notHiredYetAsOf = createDate(2013, 4, 1);
		Date realHireEffdt = createDate(2013, 4, 8);

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			// start with a pretend-did-not-show-up-yet version of the Person
			LookupResultBundle notHiredYetBundle = lookup.lookupBundleByEmplid(emplid);
			// This replaces the current WD data with data as of the earlier date, so the merge
			// below sees the person as not yet hired.
			notHiredYetBundle.workdayInfo = lookup.getWorkday().lookupWorkerData(emplid, notHiredYetAsOf);
			PersonInfo notHiredYet = RecordMerger.dataToPersonInfo(notHiredYetBundle);

			assertEquals(null, notHiredYet.getPrimaryAffiliation());
			// The as-of lookup is meant to simulate the person before the hire, so the merged
			// record must have no primary affiliation. Its effective date must lie within 60000 ms
			// (one minute) of the as-of date. The margin is needed because createDate keeps the
			// current milliseconds.
			assertTrue(Math.abs(notHiredYetAsOf.getTime() - notHiredYet.getDate("Workday lookup effective date").getTime()) < 60000);

			// and then call the method in question
			PersonInfo futureDatedJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(notHiredYet);

			// and finally, check that the answer returned was the correct future answer
			Affiliation gotType = futureDatedJobInfo.getPrimaryAffiliation();
			assertTrue(gotType != null);
			assertEquals(expectType, gotType.getType());

			// the effective date should be the date when the person was actually hired
			assertTrue(Math.abs(realHireEffdt.getTime() - futureDatedJobInfo.getDate("Workday lookup effective date").getTime()) < 60000);

		} catch (Exception e) {
			unexpectedException(e);
		}

	}


	@Test
	public void tryToFigureOutFutureJobInfoForPersonNotEmployee() {
		String emplid = "2126607"; // student
		Date notHiredYetAsOf = createDate(2013, 4, 1);

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			// start with a pretend-did-not-show-up-yet version of the Person
			LookupResultBundle notHiredYetBundle = lookup.lookupBundleByEmplid(emplid);
			notHiredYetBundle.workdayInfo = lookup.getWorkday().lookupWorkerData(emplid, notHiredYetAsOf);
			PersonInfo notHiredYet = RecordMerger.dataToPersonInfo(notHiredYetBundle);

			assertEquals("student", notHiredYet.getPrimaryAffiliation().getType());
			assertTrue(Math.abs(notHiredYetAsOf.getTime() - notHiredYet.getDate("Workday lookup effective date").getTime()) < 60000);

			// and then call the method in question
			PersonInfo futureDatedJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(notHiredYet);

			// and finally, check that no future affiliation was found

			Affiliation emptyAffil = futureDatedJobInfo.getPrimaryAffiliation();
			assertEquals(null, emptyAffil);

			// the effective date should be in the future:
			assertTrue(futureDatedJobInfo.getDate("Workday lookup effective date").getTime() - notHiredYetAsOf.getTime() > 1000l * 60l * 60l * 24l * 5l); // more than 5 full days in the future

			// and the jobs list should not be empty
			assertTrue(futureDatedJobInfo.getJobs().size() > 0);


		} catch (Exception e) {
			unexpectedException(e);
		}

	}


	@Test
	public void tryToFigureOutFutureJobInfoForPersonAlreadyHasOne() {
		String emplid = "1026737"; // staff

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			PersonInfo actuallyIsHiredYet = lookup.lookupPersonInfoByEmplid(emplid);
			assertTrue(actuallyIsHiredYet.getPrimaryAffiliation().isStaffType());

			// and then call the method in question
			PersonInfo futureDatedJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(actuallyIsHiredYet);

			// the affiliation should be unchanged
			Affiliation gotType = futureDatedJobInfo.getPrimaryAffiliation();
			assertTrue(actuallyIsHiredYet.getPrimaryAffiliation().isSameAs(gotType));

			// we expect to see the same date that came from the non-future method parameter:
			assertEquals(actuallyIsHiredYet.getDate("Workday lookup effective date"), futureDatedJobInfo.getDate("Workday lookup effective date"));

		} catch (Exception e) {
			unexpectedException(e);
		}

	}


	@Test
	public void timingTestLookupPersonInfoByNetid() {
		String netid = "tu114";
		int doHowMany = 5; // number of repeats of the lookup we'll do while seeing how fast it is;
		PersonDataOfRecordLookup lookup = null;
		try {
			Stopwatch timer = new Stopwatch();
			timer.tic();
			lookup = getInstance();
			lookup.setCachingPeoplesoftInfoToDb(true);
			lookup.setCachingWorkdayInfoToDb(true);
			int setupTimeMillis = timer.toc();

			timer.tic();
			PersonInfo info = lookup.lookupPersonInfoByNetid(netid);
			int firstLookupTime = timer.toc();

			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			int totalTimeForLookups = timer.toc();


			lookup.persistentConnect();

			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			int totalTimeForPersistentLookups = timer.toc();
			PersonInfo allDor = info;


			lookup.setCachingPeoplesoftInfoToDb(false);
			lookup.setCachingWorkdayInfoToDb(false);
			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			int totalTimeForPersistentLookupsNoCacheWrites = timer.toc();


			lookup.setCachingPeoplesoftInfoToDb(true);
			lookup.setCachingWorkdayInfoToDb(true);
			lookup.setUsingCachedPsLookup(true);
			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			PersonInfo psCached = info;
			int totalTimeForPsCached = timer.toc();


			lookup.setUsingCachedPsLookup(false);
			lookup.setUsingCachedWdLookup(true);
			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			PersonInfo wdCached = info;
			int totalTimeForWdCached = timer.toc();

			lookup.setUsingCachedPsLookup(true);
			lookup.setUsingCachedWdLookup(true);
			timer.tic();
			for (int i = 0; i < doHowMany; i++) {
				info = lookup.lookupPersonInfoByNetid(netid);
			}
			PersonInfo allCached = info;
			int totalTimeForAllCached = timer.toc();


			// The using-cached flags are reset before reporting. The instance then no longer holds
			// them while the results are logged and compared.
			lookup.setUsingCachedPsLookup(false);
			lookup.setUsingCachedWdLookup(false);

			l.info("time to instantiate the lookup object: " + setupTimeMillis + " ms");
			l.info("time to do the first lookup: " + firstLookupTime + " ms");
			// These averages use integer division and are truncated. For example, 12 ms over 5
			// lookups logs as 2 ms.
			l.info("average time for each of " + doHowMany + " subsequent lookups: " + (totalTimeForLookups / doHowMany) + " ms");
			l.info("average time for each of " + doHowMany + " subsequent lookups with persistent connection: " + (totalTimeForPersistentLookups / doHowMany) + " ms");
			l.info("average time for each of " + doHowMany + " subsequent lookups with persistent connection, no cache writes: " + (totalTimeForPersistentLookupsNoCacheWrites / doHowMany) + " ms");
			l.info("average time for each of " + doHowMany + " subsequent lookups with persistent connection & ps cached: " + (totalTimeForPsCached / doHowMany) + " ms");
			l.info("average time for each of " + doHowMany + " subsequent lookups with persistent connection & wd cached: " + (totalTimeForWdCached / doHowMany) + " ms");
			l.info("average time for each of " + doHowMany + " subsequent lookups with persistent connection & both cached: " + (totalTimeForAllCached / doHowMany) + " ms");

			// Every cached variant must return the same data as the uncached lookup with a
			// persistent connection, apart from the effective date.
			assertEquals(0,allDor.logDiffIgnoringSomeAttributes(psCached, new TreeSet<String>( Arrays.asList( new String[] { "Workday lookup effective date" }))));
			assertEquals(0,allDor.logDiffIgnoringSomeAttributes(wdCached, new TreeSet<String>( Arrays.asList( new String[] { "Workday lookup effective date" }))));
			assertEquals(0,allDor.logDiffIgnoringSomeAttributes(allCached, new TreeSet<String>( Arrays.asList( new String[] { "Workday lookup effective date" }))));
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (lookup != null) {
				lookup.persistentClose();
			}
		}
	}

	@Test
	public void timingTestJustToEvaluateCachedLookupTime() throws Exception {
		// as opposed to the test called "cachedLookupGivesSameDataAsUncached", this one is only for timing the cached lookups, not for validation

		String netid = "tu114";

		Stopwatch timer = new Stopwatch();
		PersonInfo info = null;
		timer.tic();
		PersonDataOfRecordLookup lookup = getInstance();
		lookup.persistentConnect();
		try {
		int setupTime = timer.toc();
		String report = "\nsetup time (ms): " + setupTime;

		lookup.setCachingPeoplesoftInfoToDb(true);
		lookup.setCachingWorkdayInfoToDb(true);
		lookup.setUsingCachedPsLookup(true);
		lookup.setUsingCachedWdLookup(true);

		timer.tic();
		info = lookup.lookupPersonInfoByNetid(netid);
		int firstLookupTime = timer.toc();
		report += "\nfirst lookup time (ms): " + firstLookupTime;

		int doHowMany = 10; // number of repeats of the lookup we'll do while seeing how fast it is;
		timer.tic();
		for (int i = 0; i < doHowMany; i++) {
			info = lookup.lookupPersonInfoByNetid(netid);
		}
		int cachedLookupsTime10 = timer.toc();
		// Multiplying by 1.0 keeps the fraction in the average: 37 ms over 10 lookups logs as 3.7.
		report += "\naverage time to do each of " + doHowMany + " lookups (ms): " + ( (1.0 * cachedLookupsTime10) / doHowMany );

		doHowMany = 100; // number of repeats of the lookup we'll do while seeing how fast it is;
		timer.tic();
		for (int i = 0; i < doHowMany; i++) {
			info = lookup.lookupPersonInfoByNetid(netid);
		}
		int cachedLookupsTime100 = timer.toc();
		report += "\naverage time to do each of " + doHowMany + " lookups (ms): " + ( (1.0 * cachedLookupsTime100) / doHowMany );

		
		l.info(info+report);
		} finally {
			lookup.persistentClose();
		}
	}



	@Test
	public void manualLookupLastUserActivityDateByNetid() {
		String netid = "tu114";
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			Date lastActivity = lookup.lookupLastUserActivityDateByNetid(netid);
			l.info("last activity for " + netid + ": " + lastActivity);
			// A null date is turned into an exception so that it fails the test through the same
			// logging path as a lookup error.
			if (lastActivity == null) {
				throw new Exception("last activity was null (expected a date)");
			}
		} catch (Exception e) {
			logDetailedErrorInfo(e);
			Assert.assertTrue(false);
		}
	}


	@Test
	public void checkProvMasterMappings() {

		// print out a comparison of the data of record vs the data in the provmaster db

		String[] netids = new String[] {
				"tu114",
		};

		try {
			for (String netid : netids) {
				l.info(" -- " + netid + " -- ");
				PersonDataOfRecordLookup lookup = getInstance();
				ProvisioningMaster pm = lookup.getProvMaster();

				PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
				ProvisioningRecord dorProvRecord = pm.lookupProvisioningRecordByNetid(netid);
				List<Job> dorProvPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(dataOfRecord);
				// This overwrites the record just read with the data-of-record values. The current
				// stored record is read again at the later lookup so the two can be compared.
				ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(dataOfRecord, dorProvRecord);
				// now the prov record holds the data of record
				// map that data into a PersonInfo for easy comparison
				PersonInfo dorAsPi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(dorProvRecord, dorProvPositions, null, null, null, null, null);
				ProvisioningRecord currentProvRecord = pm.lookupProvisioningRecordByNetid(netid);
				List<Job> currentProvPositions = pm.lookupJobsByNetid(netid);
				PersonInfo currentAsPi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(currentProvRecord, currentProvPositions, null, null, null, null, null);

				// The diff is only logged and its count is not asserted, so this test fails only
				// when a lookup or mapping throws.
				dorAsPi.logDiff(currentAsPi);
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	@Test
	public void checkProvMasterJobMappings() {

		// print the workday jobs of the data of record next to their prov_positions mapping

		String netid = "tu114";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			
			PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
			List<Job> workdayJobs = dataOfRecord.getJobs();
			List<Job> provPositionsJobs = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(dataOfRecord);

			l.info(dataOfRecord + " workday jobs: ");
			for (Job j : workdayJobs) {
				l.info(j.allToString());
			}

			l.info(dataOfRecord + " mapped to prov_positions: ");
			for (Job j : provPositionsJobs) {
				l.info(j.allToString());
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	@Test
	public void checkSunOneMappings() {

		// print out a comparison of the data of record vs the data in sun one

		String[] netids = new String[] {
				"tu119",
				"tu108",
				"tu106",
				"tu120",
				"tu114",
				"tu107",
				"tu102",
				"tu109",
				"tu121",
				"tu122",
				"tu123",

		};

		DirectoryServer ds = null;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			ds = lookup.getDirectoryServer();
			ds.persistentConnect();

			for (String netid : netids) {
				l.info(" -- " + netid + " -- ");
				SearchResult currentRecord = ds.lookupByNetidToDirectorySearchResult(netid);
				Attributes currentAttributes = currentRecord.getAttributes();
				PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
				Attributes dorAttributes = ds.mapPersonInfoToLdapAttributes(dataOfRecord, false /* do not include source elements */);

				// Only attributes whose values differ between the data of record and the directory
				// come back as modifications. Nothing is written to the directory here.
				ModificationItem[] changes = ds.newAndOldAttributesToModificationItems(dorAttributes, currentAttributes);

				for (ModificationItem thisMi : changes) {

					String thisKey = thisMi.getAttribute().getID();
					Object thisValue = thisMi.getAttribute().get();

					// now get the old attribute that it would replace
					Attribute oldAttr = currentAttributes.get(thisKey);
					// The directory entry may lack an attribute that the data of record adds, so
					// the old value is logged as null in that case. Attribute.get() yields a
					// single value, so only one value of a multi-valued attribute is shown.
					Object oldValue = (oldAttr == null) ? null : oldAttr.get();

					l.info("Modification -- key[" + thisKey + "] -- old[" + oldValue + "] -- new[" + thisValue + "] ");

				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// ds stays null if getInstance or getDirectoryServer throws, so the close is guarded.
			if (ds != null) {
				ds.persistentClose();
			}
		}

	}

	@Test
	public void syncSunOneRecord() {

		// write the data of record into sun one

		String netid = "tu114";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			DirectoryServer ds = lookup.getDirectoryServer();

			PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
			l.info(dataOfRecord.allToString());
			ds.synchronizeWithoutDemotingDirectoryType(dataOfRecord, /* makingThisRequest */"tu114");

		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	@Test
	public void syncSunOneRecordWeirdCornelledutype() {

		// check that syncing without affiliations keeps a custom directory type, and that a full sync replaces it

		String netid = "tu114";
		String netidMakingThisRequest = "tu114";

		// set the cornelledutype and cpa to something weird-but-valid
		Affiliation setItToThis = new Affiliation();
		setItToThis.setType("exceptional tu114 exception");
		setItToThis.setCornellPrimaryAffiliation("exception");

		DirectoryServer ds = null;
		Affiliation origAffil = null;
		try {
			PersonDataOfRecordLookup lookup = getInstance();
			ds = lookup.getDirectoryServer();

			// remember what the current one was so we can restore
			PersonInfo origDsInfo = ds.lookupByNetid(netid);
			String origCornellEduType = origDsInfo.get("cornelledutype");
			String origCpa = origDsInfo.get("cornelleduprimaryaffiliation");
			l.info("orig - " + netid + ": origCornellEduType:" + origCornellEduType + " origCpa:" + origCpa);
			origAffil = new Affiliation();
			origAffil.setType(origCornellEduType);
			origAffil.setCornellPrimaryAffiliation(origCpa);

			// set to the weird value
			ds.writeDirectoryTypeByNetid(netid, setItToThis, /* makingThisRequest */netidMakingThisRequest);

			// look up the data of record and strip its affiliations
			PersonInfo dataOfRecordMinusAffiliation = lookup.lookupPersonInfoByNetid(netid);
			// The data of record must have an affiliation before it is stripped. Otherwise the
			// check that the sync did not demote the type would prove nothing.
			assertTrue(dataOfRecordMinusAffiliation.getPrimaryAffiliation() != null);
			// An empty attribute under "Affiliations" leaves the data of record with no primary
			// affiliation. The sync below must then keep the directory type that was written just
			// before.
			dataOfRecordMinusAffiliation.put("Affiliations", new edu.nornedor.cit.idm.data.Attribute());


			// check that the sync did not overwrite the weird cornell edu type
			ds.synchronizeWithoutDemotingDirectoryType(dataOfRecordMinusAffiliation, /* makingThisRequest */netidMakingThisRequest);
			PersonInfo afterDsInfo = ds.lookupByNetid(netid);
			String afterCornellEduType = afterDsInfo.get("cornelledutype");
			String afterCpa = afterDsInfo.get("cornelleduprimaryaffiliation");
			l.info("after - " + netid + ": afterCornellEduType:" + afterCornellEduType + " afterCpa:" + afterCpa);

			// verify the weird thing is still there
			assertEquals(setItToThis.getType(), afterCornellEduType);
			assertEquals(setItToThis.getCornellEduPrimaryAffiliation(), afterCpa);


			// sync again from the full data of record
			PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
			ds.synchronizeWithoutDemotingDirectoryType(dataOfRecord, /* makingThisRequest */netidMakingThisRequest);
			PersonInfo afterAfterDsInfo = ds.lookupByNetid(netid);
			String afterAfterCornellEduType = afterAfterDsInfo.get("cornelledutype");
			String afterAfterCpa = afterAfterDsInfo.get("cornelleduprimaryaffiliation");
			l.info("after after - " + netid + ": afterAfterCornellEduType:" + afterAfterCornellEduType + " afterAfterCpa:" + afterAfterCpa);

			// verify that the directory type now matches the data of record

			assertEquals(dataOfRecord.getPrimaryAffiliation().getType(), afterAfterCornellEduType);
			assertEquals(dataOfRecord.getPrimaryAffiliation().getCornellEduPrimaryAffiliation(), afterAfterCpa);

		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// and finally, undo the damage (restore from the orig values)
			if (origAffil != null) {
				try {
					ds.writeDirectoryTypeByNetid(netid, origAffil, /* makingThisRequest */netidMakingThisRequest);
				} catch (Exception e) {
					unexpectedException(e);
				}
			}
		}

	}


	@Test
	public void syncProvMasterRecord() {

		// add the primary affiliation of the data of record as a role in the provmaster

		String netid = "tu114";

		try {
			PersonDataOfRecordLookup lookup = getInstance();
			ProvisioningMaster pm = lookup.getProvMaster();

			PersonInfo dataOfRecord = lookup.lookupPersonInfoByNetid(netid);
			pm.addRole(dataOfRecord, dataOfRecord.getPrimaryAffiliation(), "tu114");

		} catch (Exception e) {
			unexpectedException(e);
		}
	}


	/**
	 * The TreeMap keeps entries in netid order, so lookups run in that order. A null value stands
	 * for no primary affiliation and is accepted by TreeMap.
	 */
	private Map getTestMap() {
		Map<String, String> tests = new TreeMap<String, String>();
		tests.put("tu101", "staff");
		tests.put("tu102", "faculty");
		tests.put("tu103", "academic");
		tests.put("tu104", "exception - w/sponsor");
		tests.put("tu105", "affiliate - BTI");
		tests.put("tu106", "alumni");
		tests.put("tu107", "alumni");
		tests.put("tu108", "emeritus");
		tests.put("tu109", "retiree");
		tests.put("tu110", "student");
		tests.put("tu111", "retired faculty");
		tests.put("tu112", null); // has no affiliation
		return tests;
	}

	/**
	 * JUnit 4 builds a new test-class object for each test method, so this cached instance is
	 * shared only by calls within one test. Caching and using-cached flags set earlier in a test
	 * stay in effect for every later lookup in that same test.
	 */
	private PersonDataOfRecordLookup getInstance() throws Exception {
		if (instance == null) {
			instance = getFreshInstance();
		}
		return instance;
	}

	private PersonDataOfRecordLookup getFreshInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		PersonDataOfRecordLookup lookup = new PersonDataOfRecordLookup(c);
		return lookup;
	}

	/**
	 * The failure is logged in detail before the test is failed, so the stack trace appears in the
	 * log and not only in the assertion message.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}

	/**
	 * Only this exception's own stack frames are logged; a cause chain is not printed.
	 */
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for (int i=0; i<trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}


	private Date createDate(int y, int m, int d) {
		return createDate(y, m, d, 0, 0, 0);
	}

	/**
	 * Calendar months are zero-based, so the month is shifted down by one: createDate(2013, 4, 1)
	 * sets Calendar month 3, which is April. set() leaves the milliseconds field as it was in
	 * Calendar.getInstance(), so the result carries the current sub-second part, and the time is
	 * in the JVM's default time zone.
	 */
	private Date createDate(int year, int month, int day, int hour, int min, int sec) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, hour, min, sec);
		return cal.getTime();
	}

}
