/*
 * Integration tests that run against a live HR web service configured from unit-test.properties,
 * reading and writing the custom identifiers, CUAS email, account name and organization roles of
 * fixed worker ids. Each test gets a WdHumanResources client through getInstance, and the write
 * tests also use the Workday facade or the WdRaasWorkerData reader to check results. The write
 * tests follow one order: assert the starting value, write an intermediate value, read it back,
 * then write the starting value back and compare with the first state. They therefore depend on
 * the remote records already holding the expected values.
 */
package unit.test;

import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WdHumanResources;
import edu.nornedor.cit.idm.servers.WdRaasWorkerData;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayAccountMissingException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

import workday.com.bsvc.CustomIdentifierDataType;

public class WdHumanResourcesTest {
	
	/**
	 * Logger named after the runtime class; progress and found identifiers go to info, full
	 * custom-ID dumps to debug.
	 */
	private final Log l = LogFactory.getLog(this.getClass());
	
	/**
	 * Worker id whose record the custom-ID isolation test expects to hold exactly two custom IDs:
	 * NetID "xyz34" and one entry of another type. manuallyFixGuysRecord writes that NetID back.
	 */
	public static final String TESTING_CUSTOMID_EMPLID = "1304663";
	
	@Test
	public void ping() {
		// Any exception from building the client or pinging is turned into a test failure with a
		// logged stack trace.
		try {
			WdHumanResources w = getInstance();
			w.ping();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Expects the live record of this worker id to map to account name "abc12"; any exception,
	 * including a not-found one, fails the test through unexpectedException.
	 */
	@Test
	public void lookupAccountNameByEmplid() {
		String emplid = "1026737";
		String accountNameExpect = "abc12";
		
		try {
			WdHumanResources w = getInstance();
			String accountName = w.lookupAccountNameByEmplid(emplid);
			Assert.assertEquals(accountNameExpect, accountName);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Counts the custom IDs whose type name is exactly "NetID"; the test passes only with one such
	 * entry valued "abc12", so a second NetID entry fails it even if one matches.
	 */
	@Test
	public void lookupExistingCustomIdsByEmplid() {
		String emplid = "1026737";
		String netidExpect = "abc12";
		
		try {
			WdHumanResources w = getInstance();
			List<CustomIdentifierDataType> customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
			l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
			String netidFound = null;
			int numNetidsFound=0;
			for (CustomIdentifierDataType thisIdType : customIdList) {
				if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
					numNetidsFound++;
					netidFound = thisIdType.getCustomID(); 
					l.info(emplid + " found netid: " + netidFound);
				}
				// Type and value of every entry, NetID or not, are logged at debug level to show
				// the full list.
				l.debug(thisIdType.getCustomIDTypeReference().getCustomIDTypeName());
				l.debug(thisIdType.getCustomID());
			}
			Assert.assertEquals(netidExpect, netidFound);
			Assert.assertEquals(1, numNetidsFound);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Logs the count and each type/value pair of the worker's custom IDs; tryToManuallyDeleteNetid
	 * uses it to show the list before and after a delete.
	 */
	private void dumpExistingCustomIdsByEmplid(WdHumanResources w, String emplid) throws Exception {
		List<CustomIdentifierDataType> customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
		for (CustomIdentifierDataType thisIdType : customIdList) {
			l.debug(thisIdType.getCustomIDTypeReference().getCustomIDTypeName() + " -- " + thisIdType.getCustomID());
		}
	}
	
	
	/**
	 * Round trip on a live record: the NetID must start as "abc12", is rewritten through the
	 * facade to "abc12abc12", checked, then written back. With no try/catch, an exception
	 * propagates and JUnit reports it as an error.
	 */
	@Test
	public void writeNetidCustomId() throws Exception {
		String emplid = "1026737";
		String netid = "abc12";
		// Doubling the netid gives "abc12abc12", which differs from the original, so reading it
		// back proves the write took effect.
		String intermediateNetid = netid+netid;
		
		WdHumanResources w = getInstance();
		Workday f = getWdFacadeInstance();

		List<CustomIdentifierDataType> customIdListOrig = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdListOrig.size());
		String netidFound = null;
		int numNetidsFound=0;
		for (CustomIdentifierDataType thisIdType : customIdListOrig) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			}
		}
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(netid, netidFound);
		
		// Writes go through the Workday facade while reads use the WdHumanResources client, so
		// both are checked against the same remote record.
		f.writeNetidCustomIdByEmplid(intermediateNetid, emplid);
		
		List<CustomIdentifierDataType> customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
		netidFound = null;
		numNetidsFound=0;
		for (CustomIdentifierDataType thisIdType : customIdList) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			}
		}
		// Exactly one NetID after the write shows the value replaced the old entry rather than
		// adding a second one.
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(intermediateNetid, netidFound);



		// Restores the original NetID; if an assertion above fails, this line is not reached and
		// the record keeps the intermediate value.
		f.writeNetidCustomIdByEmplid(netid, emplid);

		customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
		netidFound = null;
		numNetidsFound=0;
		for (CustomIdentifierDataType thisIdType : customIdList) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			}
		}
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(netid, netidFound);
		// Comparing with the first list's size confirms the two writes left the number of custom
		// IDs unchanged.
		Assert.assertEquals(customIdListOrig.size(), customIdList.size());
	}
	
	
	/**
	 * Takes the CUAS email through three writes (replace with an intermediate address, inactivate
	 * it, restore the original), reading the worker through the report reader after each step.
	 */
	@Test
	public void writeCuasEmail() throws Exception {
		String emplid = "1026737";
		String cuas = "abc12@university.example";
		String intermediateCuas = "abc12abc12@university.example";

		WdRaasWorkerData lookup = getLookupInstance();
		WdHumanResources w = getInstance();
		
		// Each read passes the current time, so the lookup reflects the record as of that moment,
		// after the preceding write.
		PersonInfo infoOrig = lookup.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date());
		l.info("original email addresses: " + infoOrig.getEmails());
		EmailAddress cuasOrig = infoOrig.getCuasEmail();
		
		// Precondition: the live record must already hold this address as a visible CUAS email, or
		// the test fails before writing anything.
		Assert.assertEquals(cuas, cuasOrig.getAddress());
		Assert.assertEquals(true, cuasOrig.isCuas());
		Assert.assertEquals(true, cuasOrig.isVisible());
		
		
		w.writeCuasEmailByEmplid(intermediateCuas, emplid);

		PersonInfo infoAfter = lookup.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date());
		EmailAddress cuasAfter = infoAfter.getCuasEmail();
		
		Assert.assertEquals(intermediateCuas, cuasAfter.getAddress());
		Assert.assertEquals(true, cuasAfter.isCuas());
		Assert.assertEquals(true, cuasAfter.isVisible());
		
		// An equal count of addresses means the write changed the existing CUAS entry instead of
		// appending one.
		Assert.assertEquals(infoOrig.getEmails().size(), infoAfter.getEmails().size());
		
		
		// Inactivation is expected to keep the address and the CUAS flag but clear visibility, as
		// the assertions below require.
		w.inactivateCuasEmailByEmplid(intermediateCuas, emplid);

		PersonInfo infoAfterAfter = lookup.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date());
		EmailAddress cuasAfterAfter = infoAfterAfter.getCuasEmail();
		
		Assert.assertEquals(intermediateCuas, cuasAfterAfter.getAddress());
		Assert.assertEquals(true, cuasAfterAfter.isCuas());
		Assert.assertEquals(false, cuasAfterAfter.isVisible());
		
		Assert.assertEquals(infoOrig.getEmails().size(), infoAfterAfter.getEmails().size());


		
		// Writing the original address back must make it visible again, so a write also
		// reactivates an inactivated entry.
		w.writeCuasEmailByEmplid(cuas, emplid);

		PersonInfo infoAfterAfterAfter = lookup.lookupWorkerDataWithoutAffiliationInfo(emplid, new Date());
		l.info("end email addresses: " + infoAfterAfterAfter.getEmails());
		EmailAddress cuasAfterAfterAfter = infoAfterAfterAfter.getCuasEmail();
		
		Assert.assertEquals(cuas, cuasAfterAfterAfter.getAddress());
		Assert.assertEquals(true, cuasAfterAfterAfter.isCuas());
		Assert.assertEquals(true, cuasAfterAfterAfter.isVisible());
		
		Assert.assertEquals(infoOrig.getEmails().size(), infoAfterAfterAfter.getEmails().size());
	}
	
	
	
	/**
	 * Checks that rewriting the NetID leaves the worker's other custom ID untouched; the record
	 * must start with exactly two entries, NetID "xyz34" and one of any other type.
	 */
	@Test
	public void writingNetidCustomIdTypeDoesntAffectOtherCustomIdTypes() throws Exception {
		final String emplid = TESTING_CUSTOMID_EMPLID;
		final String netid = "xyz34";
		String intermediateNetid = "abc12abc12";
		// The type and value of the non-NetID entry are learned in the first scan and then used to
		// recognise it after each write.
		String otherIdType = null; // testing other custom id type--tracked during first phase of test
		String otherIdValue = null; // tracked during first phase of test
		
		Workday f = getWdFacadeInstance();
		WdHumanResources w = getInstance();

		List<CustomIdentifierDataType> customIdListOrig = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdListOrig.size());
		Assert.assertEquals(2, customIdListOrig.size());
		String netidFound = null;
		String thatOtherIdFound = null;
		int numNetidsFound=0;
		int numThatOtherIdFound=0;
		// Because exactly two entries were asserted above, the else branch sees only the single
		// non-NetID entry.
		for (CustomIdentifierDataType thisIdType : customIdListOrig) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			} else {
				numThatOtherIdFound++;
				otherIdType = thisIdType.getCustomIDTypeReference().getCustomIDTypeName();
				otherIdValue = thisIdType.getCustomID();
				thatOtherIdFound = thisIdType.getCustomID(); 
				l.info(emplid + " found " + otherIdType + ": " + thatOtherIdFound);
			}
		}
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(1, numThatOtherIdFound);
		Assert.assertEquals(netid, netidFound);
		
		
		f.writeNetidCustomIdByEmplid(intermediateNetid, emplid);
		
		
		List<CustomIdentifierDataType> customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
		netidFound = null;
		thatOtherIdFound = null;
		numNetidsFound=0;
		numThatOtherIdFound=0;
		for (CustomIdentifierDataType thisIdType : customIdList) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			} else if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals(otherIdType)){
				numThatOtherIdFound++;
				thatOtherIdFound = thisIdType.getCustomID(); 
				l.info(emplid + " found " + otherIdType + ": " + thatOtherIdFound);			
			}
		}
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(1, numThatOtherIdFound);
		Assert.assertEquals(intermediateNetid, netidFound);
		Assert.assertEquals(otherIdValue, thatOtherIdFound);
		Assert.assertEquals(customIdListOrig.size(), customIdList.size());

		f.writeNetidCustomIdByEmplid(netid, emplid);

		customIdList = w.lookupExistingCustomIdsByEmplid(emplid);
		l.info("custom IDs found for [" + emplid + "]: " + customIdList.size());
		netidFound = null;
		thatOtherIdFound = null;
		numNetidsFound=0;
		numThatOtherIdFound=0;
		// Counts entries of neither known type after the NetID is restored; any such entry fails
		// the test.
		int numUnexpectedThingsFound=0;
		for (CustomIdentifierDataType thisIdType : customIdList) {
			if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals("NetID")) {
				numNetidsFound++;
				netidFound = thisIdType.getCustomID(); 
				l.info(emplid + " found netid: " + netidFound);
			} else if (thisIdType.getCustomIDTypeReference().getCustomIDTypeName().equals(otherIdType)){
				numThatOtherIdFound++;
				thatOtherIdFound = thisIdType.getCustomID(); 
				l.info(emplid + " found " + otherIdType + ": " + thatOtherIdFound);
			} else {
				numUnexpectedThingsFound++;
				l.info(emplid + " found unexpected thing " + thisIdType.getCustomIDTypeReference().getCustomIDTypeName() + ": " + thisIdType.getCustomID());
			}
		}
		Assert.assertEquals(1, numNetidsFound);
		Assert.assertEquals(1, numThatOtherIdFound);
		Assert.assertEquals(0, numUnexpectedThingsFound);
		Assert.assertEquals(netid, netidFound);
		Assert.assertEquals(otherIdValue, thatOtherIdFound);
		Assert.assertEquals(customIdListOrig.size(), customIdList.size());
	}
	
	
	
	
	/**
	 * Expects no organization roles for the first worker and a "Hire Initiator" role among those
	 * of the second; each role is logged through its toString.
	 */
	@Test
	public void lookupAssignedOrgRolesByEmplid() {
		String emplidWithNothin = "1026737";
		String emplidWithHireInitiator = "2482220";
		
		try {
			WdHumanResources w = getInstance();
			
			List<WdOrgRoleInfo> nothinList = w.lookupAssignedOrgRolesByEmplid(emplidWithNothin);
			for (WdOrgRoleInfo thisRole : nothinList) {
				l.info(thisRole);
			}
			
			boolean foundHireInitiator=false;
			List<WdOrgRoleInfo> somethinList = w.lookupAssignedOrgRolesByEmplid(emplidWithHireInitiator);
			for (WdOrgRoleInfo thisRole : somethinList) {
				l.info(thisRole);
				if (thisRole.getOrgRoleId().equals("Hire Initiator"))
					foundHireInitiator = true;
			}

			Assert.assertTrue(foundHireInitiator);
			Assert.assertTrue(somethinList.size() > 0);
			Assert.assertEquals(0, nothinList.size());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
		
		
	}
	
	public void lookupEmplidsOfAllWorkdayUsers() {
		try {
			
			WdHumanResources w = getInstance();
			
			Stopwatch timer = new Stopwatch();
			timer.tic();
			Set<String> emplidList = w.lookupEmplidsOfAllWorkdayUsers();
			int elapsedMillis = timer.toc();
			// Converts milliseconds to minutes: 90000 ms becomes 90 s, then 1.5 minutes. The float
			// literal prevents truncation; int arithmetic would give 90000/1000/60 = 1.
			float elapsedMinutes = elapsedMillis/1000f/60;
			l.info("found " + emplidList.size() + " emplids in " + elapsedMinutes + " minutes");
			
			int count=0;
			int malformed=0;
			for (String emplid : emplidList) {
				count++;
				// Logs only the first nine ids, since count starts at 1 and the check is strict.
				if (count < 10)
					l.info("emplid #" + count + ": " + emplid);
				// Well formed means exactly seven digits: "1026737" passes, "102673" is logged as
				// malformed. Malformed ids are only counted; the sole assertion is that the set is
				// non-empty.
				if (!emplid.matches("^[0-9]{7}$")) {
					malformed++;
					l.info("malformed emplid? " + emplid);
				}
			}
			l.info("malformed emplids: " + malformed);
			
			Assert.assertTrue(emplidList.size() > 0);
			
		} catch (Exception e) {
			unexpectedException(e);
		}		
	}
	
	
	
	/**
	 * The worker is expected to exist without an account: the lookup must return null, and the
	 * write with the flag set must throw WorkdayAccountMissingException. A NotFoundException
	 * instead reaches the outer catch and fails the test.
	 */
	@Test
	public void writeAccountNameByEmplidMissingAccount() {
		String emplid = "1007968";  // makes sure emplid is real
		try {
			WdHumanResources w = getInstance();
			String existingAccountName = w.lookupAccountNameByEmplid(emplid);
			Assert.assertEquals(null, existingAccountName);
			
			try {
				w.writeAccountNameByEmplid("notARealAccountName", emplid, true);
				Assert.fail("we were erroneously able to write the account name " +
						"to a missing account for emplid " + 
						emplid);
			} catch (WorkdayAccountMissingException e) {
				l.info("correctly got expected exception: " + e);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	

	/**
	 * A non-numeric worker id must make the lookup throw NotFoundException. For the write, either
	 * NotFoundException or WorkdayAccountMissingException is accepted; any other exception fails
	 * the test.
	 */
	@Test
	public void writeAccountNameByEmplidNotFound() {
		String emplid = "notARealEmplid";
		
		try {
			WdHumanResources w = getInstance();
			
			try {
				String existingAccountName = w.lookupAccountNameByEmplid(emplid);
				// Assert.fail throws AssertionError, an Error rather than an Exception, so neither
				// catch block here swallows it.
				Assert.fail("we were erroneously able to look up account name (" + 
						existingAccountName + ") for supposedly nonexistant emplid " + 
						emplid);
			} catch (NotFoundException e) {
				// this was expected
			}
			
			try {
				w.writeAccountNameByEmplid("notARealAccountName", emplid, true);
				Assert.fail("we were erroneously able to write the account name " +
						"to a missing account for emplid " + 
						emplid);
			} catch (NotFoundException e) {
				l.info("correctly got expected exception: " + e);
			} catch (WorkdayAccountMissingException e) {
				l.info("got sorta-expected exception: " + e);
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	
	/**
	 * Writes NetID "abc12" for worker "1026737" directly through the client with no checks,
	 * setting the value the round-trip tests expect to find.
	 */
	@Test
	public void manuallyWriteNetidCustomId() throws Exception {
		WdHumanResources w = getInstance();
		w.writeNetidCustomIdByEmplid("abc12", "1026737");
	}
	
	/**
	 * A direct write of the CUAS address that writeCuasEmail expects at its start; it asserts
	 * nothing.
	 */
	public void manuallyWriteCuas() throws Exception {
		WdHumanResources w = getInstance();
		w.writeCuasEmailByEmplid("abc12@university.example", "1026737");		
	}
	
	
	/**
	 * Sends request to Workday to remove the NetID custom ID with the given reference id,
	 * logging the custom IDs before and after
	 * @throws Exception
	 */
	public void tryToManuallyDeleteNetid() throws Exception {
		String emplid = "1026737";
		// Deletion is addressed by this fixed reference id together with the worker id; the dumps
		// around the call show its effect.
		String refid = "CUSTOM_IDENTIFIER_REFERENCE-3-16309";
		
		WdHumanResources w = getInstance();
		
		l.info("custom ids before:");
		dumpExistingCustomIdsByEmplid(w, emplid);
		
		w.deleteNetidByEmplidAndRefid(emplid, refid);
		
		l.info("custom ids after:");
		dumpExistingCustomIdsByEmplid(w, emplid);
	}

	
	
	/**
	 * Logs the NetID values the client returns for the worker; it asserts nothing, so it passes
	 * whenever the lookup does not throw.
	 */
	@Test
	public void manuallyLookupNetidCustomIds() throws Exception {
		String emplid = "1026737";
		WdHumanResources wdhr = getInstance();
		List<String> list = wdhr.lookupExistingNetidsByEmplid(emplid);
		l.info("netid custom id(s) for emplid " + emplid + ": " + list);
	}
	
	
	@Test
	public void manuallyLookupCustomIds() throws Exception {
		// Same value as TESTING_CUSTOMID_EMPLID, written as a literal.
		String emplid = "1304663";
		WdHumanResources wdhr = getInstance();
		List<CustomIdentifierDataType> list = wdhr.lookupExistingCustomIdsByEmplid(emplid);
		for (CustomIdentifierDataType thisOne : list) {
			l.info("custom id for emplid " + emplid + ": " + thisOne.getCustomIDTypeReference().getCustomIDTypeName() + " " + thisOne.getCustomID());
		}
	}
	
	
	/**
	 * Rewrites NetID "xyz34" for the custom-ID test worker, the starting state
	 * writingNetidCustomIdTypeDoesntAffectOtherCustomIdTypes requires.
	 */
	@Test
	public void manuallyFixGuysRecord() throws Exception {
		// The returned client is discarded; the call only builds and caches it.
		getInstance();
		Workday f = getWdFacadeInstance();
		f.writeNetidCustomIdByEmplid("xyz34", TESTING_CUSTOMID_EMPLID);
	}
	
	/**
	 * The client is cached after the first call. JUnit 4 creates a new test object for each test
	 * method, so the cache lasts only for the calls within one test.
	 */
	private WdHumanResources instance = null;
	private WdHumanResources getInstance() throws Exception {
		if (instance == null) {
			Config c = new Config("/unit-test.properties");
			instance = new WdHumanResources();
			instance.setDomain( c.getProperty("wd.domain") );
			instance.setEndpoint( c.getProperty("wd.hr.endpoint_soap") );
			// The login name is the configured user name, '@' and the tenant; the char is appended
			// as text because the left operand is already a String.
			instance.setUsername( c.getProperty("wd.username")+'@'+c.getProperty("wd.tenant") );
			instance.setPassword( c.getProperty("wd.password") );
			// Only the HR client sets an API version; the report reader below is configured
			// without one.
			instance.setApiVersion( c.getProperty("wd.api_version") );
		}
		return instance;
	}
	
	/**
	 * Unlike the two cached getters, this builds a new report reader on every call, with its own
	 * worker-data endpoint and the same credentials.
	 */
	private WdRaasWorkerData getLookupInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		WdRaasWorkerData instance = new WdRaasWorkerData();
		instance.setDomain( c.getProperty("wd.domain") );
		instance.setEndpoint( c.getProperty("wd.workerdata.endpoint_soap") );
		instance.setUsername( c.getProperty("wd.username")+'@'+c.getProperty("wd.tenant") );
		instance.setPassword( c.getProperty("wd.password") );
		return instance;
	}

	/**
	 * The facade is built from the whole Config and cached like the client.
	 */
	private Workday facade = null;
	private Workday getWdFacadeInstance() throws Exception {
		if (facade == null) {
			Config c = new Config("/unit-test.properties");
			facade = new Workday(c);
			// Fails the test at first use when the facade reports itself invalid.
			Assert.assertTrue(facade.isValid());
		}
		return facade;
	}
	
	
	/**
	 * Logs the exception's details and fails the test
	 * @param e
	 */
	private void unexpectedException(Exception e) {
		// Logging comes first because Assert.fail throws at once and would skip it.
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	/**
	 * Logs the exception and its stack trace
	 * @param e
	 */
	private void logDetailedErrorInfo(Exception e) {
		// Logs the exception's toString, then each of its own stack frames on a separate error
		// line prefixed with " -- "; causes are not walked.
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for (int i=0; i<trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}
	
}
