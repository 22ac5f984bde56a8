/*
 * Exercises the batch job that scrambles passwords for a set of emplids, built by getInstance from
 * unit-test.properties and checked with init. Tests fill the set either from the job's own loader
 * or by hand, then call scrambleEmplidsInQueue and expect no errors. One test only loads and logs
 * the count, and manuallyRunIt goes through main. Unlike the netid jobs in this package, no
 * persistent connection is opened around the scramble, and every test turns an exception into a
 * logged stack trace and a JUnit failure.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ScrambleWorkdayPasswords;
import edu.nornedor.cit.idm.util.Config;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class ScrambleWorkdayPasswordsTest {
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void loadAllEmplidsFromWorkday() {
		try {
			ScrambleWorkdayPasswords job = getInstance();
			job.loadAllEmplidsFromWorkday();
			Set<String> list = job.getEmplidsWhosePasswordsToScramble();
			l.info("emplids loaded: " + list.size());
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void runManuallyOnSetOfNetids() {
		try {
			ScrambleWorkdayPasswords job = getInstance();
			String[] emplids = { "1000001", "1000002" };
			// A HashSet would collapse repeated emplids; the two given are distinct, so the size
			// is 2.
			Set<String> list = new HashSet<String>();
			for (String thisEmplid : emplids) { list.add(thisEmplid); }
			l.info("emplids whose passwords to scramble: " + list.size());
			job.setEmplidsWhosePasswordsToScramble(list);
			job.scrambleEmplidsInQueue();
			Assert.assertEquals(0,job.getNumErrors()); // should be no errors during process
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void runManuallyOnLimitedSubset() {
		final int maxSize = 10;

		try {
			ScrambleWorkdayPasswords job = getInstance();
			job.loadAllEmplidsFromWorkday();
			Set<String> longList = job.getEmplidsWhosePasswordsToScramble();
			Set<String> shortList = new HashSet<String>();
			for (String thisEntry : longList) {
				// Size is checked before each add, so the loop stops at exactly 10 entries, or
				// fewer if the loaded set is smaller; which entries are kept follows the loaded
				// set's iteration order.
				if (shortList.size() >= maxSize) { break; }
				shortList.add(thisEntry);
			}
			// Replaces the full loaded set, so the scramble below works only on this subset.
			job.setEmplidsWhosePasswordsToScramble(shortList);
			Set<String> list = job.getEmplidsWhosePasswordsToScramble();
			l.info("emplids to scramble: " + list.size());
			Assert.assertTrue(list.size() <= maxSize); // subset should be no bigger than max size
			job.scrambleEmplidsInQueue();
			Assert.assertEquals(0,job.getNumErrors()); // should be no errors during process
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void manuallyRunIt() {
		try {
			String[] args = { "unit-test.properties" };
			ScrambleWorkdayPasswords.main(args);
		}
		catch (Exception e) { unexpectedException(e); }
	}

	// helper methods:

	private void unexpectedException(Exception e) {
		// Logs the full trace first, then fails the test with the exception text.
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: "+ e);
	}

	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		// Each stack frame is written as its own error line prefixed with " -- ".
		for(int i=0; i<trace.length; i++) { l.error (" -- " + trace[i]); }
	}

	// create an instance that's configured for running unit tests
	public ScrambleWorkdayPasswords getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		ScrambleWorkdayPasswords job = new ScrambleWorkdayPasswords();
		job.setProperties(c.getProperties());
		// A false init becomes an exception, which each test's catch turns into a failure.
		if (! job.init()) { throw new Exception("job.init() returned false; aborting..."); }
		return job;
	}
}
