/*
 * Exercises ChangesDB against the database named in a properties file: reading pending changes,
 * marking them processed, adding changes and rescinding them. The older tests share one cached
 * instance built from Provisioning.properties through getInstance. They record success in an ok
 * flag that is set only after every call returns, so a null or invalid instance or any swallowed
 * exception leaves it false and the final assertTrue fails. The newer tests build a fresh instance
 * from unit-test.properties on each call and send every exception to unexpectedException, which
 * logs it and fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class ChangesDBTest {

	/**
	 * Filled lazily by getInstance and reused by later calls on the same test object.
	 */
	private ChangesDB instance;
	private final Log l = LogFactory.getLog(this.getClass());

	@Test
	public void testGetWDChanges() {
		boolean ok = false;
		ChangesDB db = null;
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		// When isValid is false, nothing is queried and ok stays false, so the test fails.
		if (db != null && db.isValid()) {
			try {
				ArrayList<ProvisioningChange> changes = db.getChanges();
				l.info("Successfully retrieved changes, number of changes is " + changes.size());
				
				// Numbering starts at 1 because i is bumped before logging, so the third change
				// logs as "Change 3".
				Iterator<ProvisioningChange> it = changes.iterator();
				int i = 0;
				while (it.hasNext()) {
					i++;
					l.info("Change " + i + ": " + it.next().toString());
				}
				ok = true;
			} catch (Exception e) {
				l.error("getWDChanges threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void testGetWDChangesDate() {
		boolean ok = false;
		ChangesDB db = null;
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			try {
				ArrayList<ProvisioningChange> changes = db.getChanges(new Date());
				l.info("Successfully retrieved changes, number of changes is " + changes.size());
				
				Iterator<ProvisioningChange> it = changes.iterator();
				int i = 0;
				while (it.hasNext()) {
					i++;
					l.info("Change " + i + ": " + it.next().toString());
				}
				ok = true;
			} catch (Exception e) {
				l.error("getWDChanges threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testSetWDChangeProcessed () {
		boolean ok = false;
		ChangesDB db = null;
		ArrayList<ProvisioningChange> changes = null;
		ProvisioningChange change = null;
		Result result;
		
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			try {
				changes = db.getChanges();
			} catch (Exception e) {
				l.error("getWDChanges threw Exception", e);
			}
		}
		// changes is non-null only if db was valid and getChanges returned, so db is non-null
		// inside this block.
		if (changes != null) {
			try {
				Iterator<ProvisioningChange> it = changes.iterator();
				if (it.hasNext()) {
					change = it.next();
					l.info("Have a change to be set processed: " + change.toString());
					result = db.setChangeProcessed(change, "WU");
					l.info("Result is " + result.toString());
				}
				// Reached even when the list is empty, so an empty queue passes without marking
				// anything.
				ok = true;
			} catch (Exception e) {
				l.error("setWDChangeProcessed threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testSetWDChangesProcessed () {
		boolean ok = false;
		ChangesDB db = null;
		ArrayList<ProvisioningChange> changes = null;
		ProvisioningChange change = null;
		Result result;
		
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			try {
				changes = db.getChanges();
			} catch (Exception e) {
				l.error("getWDChanges threw Exception", e);
			}
		}
		if (changes != null) {
			try {
				Iterator<ProvisioningChange> it = changes.iterator();
				if (it.hasNext()) {
					change = it.next();
					l.info("Have a change to be set processed: " + change.toString());
					// Unlike the test above, this passes only the first change's emplid, not the
					// change object.
					result = db.setChangesProcessed(change.getEmplID(), "WU");
					l.info("Result is " + result.toString());
				}
				ok = true;
			} catch (Exception e) {
				l.error("setWDChangesProcessed threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}	
	
	@Test
	public void testAddWDChange() {
		boolean ok = false;
		ChangesDB db = null;
		Result result;
		WDChange change = new WDChange();
		change.setEmplID("1008609");
		change.setEffdt(new Date());
		change.setBusinessProcessType("Change Job");
		change.setDateCompleted(new Date());
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			try {
				// ok is set once the call returns, whatever the Result says.
				result = db.addChange(change, "WC");
				l.info("Result of adding change " + change.toString() + " is " + result.toString());
				ok = true;
			} catch (Exception e) {
				l.error("addWDChange threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void rescindChangeByWid() {
		// The current-millisecond suffix keeps the wid from matching an existing one, which the
		// first rescind relies on to get NotFoundException.
		String myFakeWid = "tst01-testing-fake-wid-" + System.currentTimeMillis();
		// One week earlier: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in int before it
		// is subtracted from the long timestamp.
		Date timeInThePast = new Date(new Date().getTime() - 7 * 24 * 60 * 60 * 1000);
		
		ChangesDB db;
		try {
			db = getJerryInstance();
			
			try {
				db.rescindChangeByWid(myFakeWid);
				// Assert.fail throws AssertionError, an Error, so neither the NotFoundException
				// catch nor the outer Exception catch intercepts it, and the test fails.
				Assert.fail("failed to get expected NotFoundException when rescinding nonexistant thing");
			} catch (NotFoundException nfe) {
				l.info("correctly got expected NotFoundException for rescinding nonexistant thing: " + nfe);
			}
			
			WDChange fakeWdChange = new WDChange();
			fakeWdChange.setEmplID("1026737");
			fakeWdChange.setBusinessProcessType("Contact Information Event");
			fakeWdChange.setDateCompleted(timeInThePast);
			fakeWdChange.setEffdt(timeInThePast);
			fakeWdChange.setWorkdayEventWid(myFakeWid);
			fakeWdChange.setSource("W");
			
			// After this add, the rescind must find the wid, so a NotFoundException here fails the
			// test through the outer catch.
			db.tryToAddChange(fakeWdChange);
			db.rescindChangeByWid(myFakeWid);
			
			// can rescind more than once?
			db.tryToAddChange(fakeWdChange);
			db.rescindChangeByWid(myFakeWid);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void addChange() {
		try {
			ChangesDB db = getJerryInstance();
			
			String emplid = "1312002";
			ProvisioningChange change = new ProvisioningChange();
			change.setEmplID(emplid);
			
			Result ret = db.addChange(change, "M");
			
			l.info("result from inserting [" + change + "] : " + ret);
			
			// A nonzero errLevel is turned into an exception so that the catch below reports it
			// through the same failure path.
			if (ret.getErrLevel() != 0) {
				throw new Exception("db indicates something other than success: " + ret);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}	
	}
	
	public void manuallyAddHiringChange() {
		try {
			ChangesDB db = getJerryInstance();
			
			String emplid = "1026737";
			WDChange change = new WDChange();
			change.setEmplID(emplid);
			change.setBusinessProcessType("IdM EmplID Change");
			change.setEffdt(new Date());
			change.setDateCompleted(new Date());
			change.setSource("M");
			
			Result ret = db.addChange(change, "M");
			
			l.info("result from inserting [" + change + "] : " + ret);
			
			if (ret.getErrLevel() != 0) {
				throw new Exception("db indicates something other than success: " + ret);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}	
	}
	
	@Test
	public void addChangeForListOfNetids() {
		ChangesDB db = null;
		try {
			db = getJerryInstance();
			
			// One connection is kept open across the loop's addChange calls, and the finally block
			// closes it even when an insert fails.
			db.persistentConnect();
			
			String[] netids = {"usr43"};
			Date effDate = new Date(new Date().getTime() + 24*60*60*1000); // plus a day
				
			for (String netid : netids) {
				ProvisioningChange change = new ProvisioningChange();
				change.setNetID(netid);
				
				Result ret = db.addChange(change, "M");
				
				l.info("result from inserting [" + change + "] : " + ret);
				
				if (ret.getErrLevel() != 0) {
					throw new Exception("db indicates something other than success: " + ret);
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}	finally {
			// db stays null if getJerryInstance threw, in which case there is nothing to close.
			if (db != null) {
				db.persistentClose();
			}
		}
	}
	
	
	public void addChangeForListOfEmplids() {
		ChangesDB db = null;
		try {
			db = getJerryInstance();
			
			db.persistentConnect();
			
			String[] emplids = {"1026737"};
				
			for (String emplid : emplids) {
				ProvisioningChange change = new ProvisioningChange();
				change.setEmplID(emplid);
				
				Result ret = db.addChange(change, "M");
				
				l.info("result from inserting [" + change + "] : " + ret);
				
				if (ret.getErrLevel() != 0) {
					throw new Exception("db indicates something other than success: " + ret);
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}	finally {
			if (db != null) {
				db.persistentClose();
			}
		}
	}
	
	
	@Test
	public void tryToSetChangesProcessedForEmplid() {
		try {
			ChangesDB db = getJerryInstance();
			
			String emplid = "1005969";
			
			// Any return value is ignored; the test passes unless the call throws.
			db.tryToSetChangesProcessedForEmplid(emplid);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void setChangesProcessed() {
		try {
			ChangesDB db = getJerryInstance();
			
			String emplid = "1026737";
			
			// The Result is only logged, so a nonzero errLevel still passes.
			Result ret = db.setChangesProcessed(emplid, "M");
			l.info(ret);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	private void unexpectedException(Exception e) {
		l.error("fail because of unexpected exception", e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	private ChangesDB getInstance() throws Exception {
		// JUnit 4 creates a new test object for each test method, so this cache only saves work
		// within a single test.
		if (instance == null) {
			instance = getFreshInstance();
		}
		return instance;
	}
	
	private ChangesDB getFreshInstance() throws Exception {
		ChangesDB ret = new ChangesDB();
		ret.setPropertiesFile("Provisioning.properties");
		return ret;
	}
	
	/**
	 * Returns a new, uncached instance on every call.
	 */
	private ChangesDB getJerryInstance() throws Exception {
		ChangesDB ret = new ChangesDB();
		ret.setPropertiesFile("unit-test.properties");
		return ret;
	}
}
