/*
 * Exercises the ref-group batch job ProcessWDRefGroups against live configuration and data. Most
 * tests build a job in one of two ways: from a properties path followed by init(), or through
 * getInstance(), which loads unit-test properties and aborts when init() returns false. Each test
 * then calls one job method and checks its boolean result, a returned set size or an elapsed time,
 * and finally releases the job with finish() or persistentClose(). Several tests load the job's
 * netidsToProcess set, read it back with getNetidsToProcess and reset it with setNetidsToProcess.
 * Unexpected exceptions are logged with their stack trace and turned into JUnit failures by
 * unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessWDRefGroups;
import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class ProcessWDRefGroupsTest {

	private OrgDB instance;
	private IdMgtDB idmdb;
	/**
	 * Shared logger for test output and for the helpers' exception traces.
	 */
	private final Log l = LogFactory.getLog(getClass());

	/**
	 * Test method for {@link edu.nornedor.cit.idm.batch.ProcessWDRefGroups#process()}.
	 */
	@Test
	public void testProcess() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testUpdateRefGroupsForRefid() {
		Assert.fail("Not yet implemented");
	}

	/**
	 * Test method for {@link edu.nornedor.cit.idm.batch.ProcessWDRefGroups#deleteRefGroups(java.lang.String)}.
	 */
	@Test
	public void testDeleteRefGroups() {
		// Built from an absolute properties path and then init(), unlike the tests that use
		// getInstance().
		ProcessWDRefGroups p = new ProcessWDRefGroups("/Users/someuser/Provisioning.properties");
		// ok starts false, so an exception before the tested call returns leaves it false. The
		// checks below use Assert.assertTrue, which checks ok whether or not assertions are enabled.
		boolean ok = false;
		try { 
			// Constructor just made the object, do more setup & the job's actual work
			p.init(); 
			String emplid = new String();
			emplid = "1298497";
			ok = p.deleteRefGroups(emplid);
		} catch (Exception e) {
			l.error("testDeleteRefGroups threw Exception", e);
			// Any exception leaves ok false, so this assertion fails the test once the error is
			// logged; the finally block still calls finish().
			Assert.assertTrue(ok);
		} finally {
			p.finish();
		}
		Assert.assertTrue(ok);

	}

	/**
	 * Test method for {@link edu.nornedor.cit.idm.batch.ProcessWDRefGroups#process()}.
	 */
	@Test
	public void testProcessEveryone() {
		ProcessWDRefGroups p = new ProcessWDRefGroups("/Users/someuser/Provisioning.properties");
		boolean ok = false;
		try { 
			// Constructor just made the object, do more setup & the job's actual work
			p.init(); 
			p.process();
			// finish() sits inside the try, so it runs only when init() and process() both
			// complete.
			p.finish();
			ok=true;
		} catch (Exception e) {
			l.error("testProcessEveryone threw Exception", e);
			// Assert.fail throws, so the final assertTrue is reached only on the success path,
			// where ok is already true.
			Assert.fail("testProcessEveryone threw Exception: " + e);
		}
		Assert.assertTrue(ok);

	}

	/**
	 * Test method for {@link edu.nornedor.cit.idm.batch.ProcessWDRefGroups#addRefGroups(java.lang.String)}.
	 */
	@Test
	public void testAddRefGroups() {
		ProcessWDRefGroups p = new ProcessWDRefGroups("/Users/someuser/Provisioning.properties");
		boolean ok = false;
		try { 
			// Constructor just made the object, do more setup & the job's actual work
			p.init(); 
			String emplid = new String();
			emplid = "1001879";
			// Each call's result is combined into ok, so a false result for any emplid reaches
			// the final check.
			ok = p.addRefGroups(emplid);
			emplid = "1000374";
			// The call is written before && ok, so it always runs; a false result for an earlier
			// emplid does not skip the later ones.
			ok = p.addRefGroups(emplid) && ok;
			emplid = "1013367";

			ok = p.addRefGroups(emplid) && ok;
			p.finish();
		} catch (Exception e) {
			l.error("testAddRefGroups threw Exception", e);
			Assert.fail("testAddRefGroups threw Exception: " + e);
		}
		Assert.assertTrue(ok);

	}

	/**
	 * Test method for {@link edu.nornedor.cit.idm.batch.ProcessWDRefGroups#updateRefGroupsForEmplid(java.lang.String)}.
	 */
	@Test
	public void testUpdateRefGroups() {
		ProcessWDRefGroups p = new ProcessWDRefGroups("/Users/someuser/Provisioning.properties");
		boolean ok = false;
		try { 
			// Constructor just made the object, do more setup & the job's actual work
			p.init(); 
			String emplid = new String();
			emplid = "1001879";
			ok = p.updateRefGroupsForEmplid(emplid);
			emplid = "1000374";
			// The same ordering as in testAddRefGroups: every emplid is updated, and ok ends true
			// only if all three calls return true.
			ok = p.updateRefGroupsForEmplid(emplid) && ok;
			emplid = "1013367";
			ok = p.updateRefGroupsForEmplid(emplid) && ok;
			p.finish();
		} catch (Exception e) {
			l.error("updateAddRefGroups threw Exception", e);
			Assert.fail("updateAddRefGroups threw Exception: " + e);
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void updateRefGroupsForEmplidAndNetid() {
		String emplid = "1026737";
		String netid = "abc123";
		
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			// Runs the same sync three times in a row and logs each duration, so the first run can
			// be compared with the repeats; no result is asserted.
			Stopwatch timer = new Stopwatch();
			
			timer.tic(); // review the kind of timing we get
			p.updateRefGroupsForEmplidAndNetid(emplid, netid);
			timer.tocToLog("first ref group sync");
			
			timer.tic(); // review the kind of timing we get
			p.updateRefGroupsForEmplidAndNetid(emplid, netid);
			timer.tocToLog("second ref group sync");
			
			timer.tic(); // review the kind of timing we get
			p.updateRefGroupsForEmplidAndNetid(emplid, netid);
			timer.tocToLog("third ref group sync");
			
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void retireeOrEmeritus() {
		String netid = "def45";
		
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			ArrayList<RefGroupRecord> list = p.retireeOrEmeritus(netid);
			l.info("output of retireeOrEmeritus(" + netid + "): " + list);
			// Expects exactly one record for this netid.
			Assert.assertEquals(1, list.size());
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void updateRefGroupsForNetid() {
		String netid = "abc123";
		
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.updateRefGroupsForNetid(netid);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void updateRefGroupsForNetidButNoEmplid() {
		String netid = "ghi67";
		
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			// Same call as updateRefGroupsForNetid with a different netid; the test passes as long
			// as nothing is thrown.
			p.updateRefGroupsForNetid(netid);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void loadAllNetidsFromOrgMembers() {
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.loadAllNetidsFromOrgMembers();
			Set<String> netidsLoaded = p.getNetidsToProcess();
			l.info(" loaded " + netidsLoaded.size() + " netids from org members, here are a few: ");
			logFirstXFromCollection(netidsLoaded, 10);
			// Only a lower bound is checked: more than 10 netids must be loaded.
			Assert.assertTrue(netidsLoaded.size() > 10);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void loadAllNetidsFromEmployeeRefGroup() {
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.loadAllNetidsFromEmployeeRefGroup();
			Set<String> netidsLoaded = p.getNetidsToProcess();
			l.info(" loaded " + netidsLoaded.size() + " netids from employee ref group, here are a few: ");
			logFirstXFromCollection(netidsLoaded, 10);
			// Expects more than 1001 members, a tighter bound than the org-members load.
			Assert.assertTrue(netidsLoaded.size() > 1001);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	/** Compares the netids of the top level employee ref group to org members and
	 * idm provisioning position, in both directions.
	 * 
	 * This test doesn't validate anything - it only logs the differences for review.
	 */
	@Test
	public void compareTopLevelEmplRefGroupToIdmDb() {
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.loadAllNetidsFromEmployeeRefGroup();
			Set<String> emplRefGroupMembers = p.getNetidsToProcess();
			l.info("emplRefGroupMembers: " + emplRefGroupMembers.size());
			
			// Puts an empty set in place before the next load, so each of the three loads is read
			// back from its own set and not from the one already held in emplRefGroupMembers.
			p.setNetidsToProcess(new HashSet<String>());
			p.loadAllNetidsFromOrgMembers();
			Set<String> orgMembers = p.getNetidsToProcess();
			l.info("orgMembers: " + orgMembers.size());

			p.setNetidsToProcess(new HashSet<String>());
			p.loadAllNetidsFromProvisioningPosition();
			Set<String> provPosMembers = p.getNetidsToProcess();
			l.info("provPosMembers: " + provPosMembers.size());
			
			// Differences are taken in both directions. Sets missing from org members or
			// provisioning position are logged at error level, and the reverse differences at info
			// level.
			Set<String> inRefGroupButNotOrgMembers = membersOfFirstNotAlsoInSecond(emplRefGroupMembers, orgMembers);
			Set<String> inRefGroupButNotProvPos = membersOfFirstNotAlsoInSecond(emplRefGroupMembers, provPosMembers);
			
			Set<String> inProvPosButNotRefGroup = membersOfFirstNotAlsoInSecond(provPosMembers, emplRefGroupMembers);
			Set<String> inOrgMembersButNotRefGroup = membersOfFirstNotAlsoInSecond(orgMembers, emplRefGroupMembers);
			
			l.error("inRefGroupButNotOrgMembers(" + inRefGroupButNotOrgMembers.size() + "):" + inRefGroupButNotOrgMembers);
			l.info("inOrgMembersButNotRefGroup(" + inOrgMembersButNotRefGroup.size() + "):" + inOrgMembersButNotRefGroup);
			
			l.error("inRefGroupButNotProvPos(" + inRefGroupButNotProvPos.size() + "):" + inRefGroupButNotProvPos);
			l.info("inProvPosButNotRefGroup(" + inProvPosButNotRefGroup.size() + "):" + inProvPosButNotRefGroup);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}

	/**
	 * Returns the members of one that are absent from two, in a TreeSet so the logged output is
	 * sorted. For example, one = {c, a, b} and two = {b} gives [a, c]. Each missing netid is also
	 * logged as it is found.
	 */
	private Set<String> membersOfFirstNotAlsoInSecond(Set<String> one, Set<String> two) {
		Set<String> inOneButNotTwo = new TreeSet<String>();
		for (String netid : one) {
			if (! two.contains(netid)) {
				inOneButNotTwo.add(netid);
				l.error("netid missing from provPosMembers: " + netid);
			}
		}
		
		return inOneButNotTwo;
	}
	
	@Test
	public void orgTableCacheLifetimeTest() throws Exception {
		// getInstance() is called outside the try, so an init failure propagates as this method's
		// exception and persistentClose() is not attempted.
		ProcessWDRefGroups p = getInstance();
		try {
			p.persistentConnect();
			Stopwatch timer = new Stopwatch();
			
			String emplid = "1026737";
			String netid = "abc123";
			int elapsedMs = 0;
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			// tocToLog returns the elapsed milliseconds as well as logging them; the test compares
			// that value against the limits.
			elapsedMs = timer.tocToLog("1, should be fast");
			Assert.assertTrue(elapsedMs < 200);
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			elapsedMs = timer.tocToLog("2, should be fast");
			Assert.assertTrue(elapsedMs < 200);
		
			// With a 1 ms lifetime, the test expects calls 3 and 4 to take over 500 ms each.
			p.setOrgTableCacheLifetimeMs(1);
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			elapsedMs = timer.tocToLog("3, should be slow");
			Assert.assertTrue(elapsedMs > 500);
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			elapsedMs = timer.tocToLog("4, should be slow");
			Assert.assertTrue(elapsedMs > 500);
			
			// 60 * 60 * 1000 = 3,600,000 ms (one hour). After this, calls 5 and 6 are again
			// expected to finish under 200 ms.
			p.setOrgTableCacheLifetimeMs(60 * 60 * 1000);
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			elapsedMs = timer.tocToLog("5, should be fast");
			Assert.assertTrue(elapsedMs < 200);
			
			timer.tic();
			p.calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
			elapsedMs = timer.tocToLog("6, should be fast");
			Assert.assertTrue(elapsedMs < 200);
		} finally {
			p.persistentClose();
		}
	}
	
	@Test
	public void loadAllNetidsForFullSync() {
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.loadAllNetidsForFullSync();
			Set<String> netidsLoaded = p.getNetidsToProcess();
			l.info(" loaded " + netidsLoaded.size() + " netids for full sync, here are a few: ");
			logFirstXFromCollection(netidsLoaded, 10);
			Assert.assertTrue(netidsLoaded.size() > 10);
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void processListOfNetids() {
		ProcessWDRefGroups p = null;
		try {
			// Arrays.asList gives a fixed-size two-element list; setNetidsToProcess takes it here
			// and a HashSet elsewhere.
			List<String> netidsToProcess = Arrays.asList("abc123", "jkl89");
			p = getInstance();
			p.setNetidsToProcess(netidsToProcess);
			Set<String> netidsFromObject = p.getNetidsToProcess();
			// Both sizes must be 2. Duplicate netids in the list would collapse in the set and
			// fail this check.
			Assert.assertEquals(netidsToProcess.size(), netidsFromObject.size());
			p.processNetids();

		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	@Test
	public void manuallyResyncNameOfRefGroup() throws Exception {
		ProcessWDRefGroups p = null;
		try {
			p = getInstance();
			p.resyncDisplayNameFor("extallegny");
		} finally {
			if (p != null)
				p.finish();
		}
	}
	
	/** helper function; logs details on an exception and does a Junit fail with a summary.
	 * 
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		// Assert.fail throws AssertionError, so a catch block that calls this helper ends the test
		// there.
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	/**
	 * Logs the exception together with its stack trace.
	 * @param e
	 */
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)", e);
	}
	
	/**
	 * Logs at most x elements. i is incremented before the check, so with x = 10 elements 1 to 10
	 * are logged and the loop breaks on the 11th. Which elements appear follows the collection's
	 * iteration order.
	 */
	private void logFirstXFromCollection(Collection<? extends Object> c, int x) {
		int i = 0;
		for (Object foo : c) {
			i++;
			if (i > x) break;
			l.info(foo.toString());
		}
	}
	
	/** Builds a job from the unit test properties and initializes it.
	 * 
	 * @return the initialized job
	 * @throws Exception if init() fails
	 */
	public ProcessWDRefGroups getInstance() throws Exception { 
		Config c = new Config("/unit-test.properties");
		//Constructor just made the object, create DB objects & do more setup
		ProcessWDRefGroups job = new ProcessWDRefGroups();
		job.setProperties(c.getProperties());
		// init() reports failure by returning false. That result is turned into an exception so
		// callers' catch blocks report it through unexpectedException.
		if (! job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		
		return job;
	}
}
