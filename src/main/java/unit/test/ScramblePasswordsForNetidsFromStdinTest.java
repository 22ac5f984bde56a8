/*
 * Drives the batch job that scrambles passwords for a list of netids, given directly or read from
 * a stream. getInstance loads unit-test.properties and runs init, throwing if init fails. Each
 * test catches any exception and turns it into a logged stack trace and a JUnit failure. Two tests
 * process a one-netid list inside a persistent connection, one with a cutoff date, and expect zero
 * errors. loadNetidsFromStream parses a string with mixed separators and checks exactly which
 * netids were kept and that one token was counted as an error.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ScramblePasswordsForNetidsFromStdin;
import edu.nornedor.cit.idm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class ScramblePasswordsForNetidsFromStdinTest {
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void runManuallyOnSetOfNetids() {
		try {
			ScramblePasswordsForNetidsFromStdin job = getInstance();
			String[] netids = { "usr101" };
			List<String> list = new ArrayList<String>();
			for (String thisNetid : netids) { list.add(thisNetid); }
			l.info("netids to sync: " + list.size());
			// The hand-built list replaces whatever queue the job held; processNetidsInQueue then
			// works only on it.
			job.setNetidsToBeProcessed(list);
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
			Assert.assertEquals(0,job.getNumErrors()); // should be no errors during process
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void runManuallyOnSetOfNetidsWithDate() { // only scramble them if it's more than 7 days since they changed their pwds:
		try {
			ScramblePasswordsForNetidsFromStdin job = getInstance();
			String[] netids = { "usr101" };
			// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix makes the product long. The
			// cutoff is seven days before now.
			Date dontScrambleIfChangedSince = new Date(new Date().getTime() - (7 * 24 * 60 * 60 * 1000L));
			job.setDontScrambleIfTheyAlreadyChangedItSince(dontScrambleIfChangedSince);
			List<String> list = new ArrayList<String>();
			for (String thisNetid : netids) { list.add(thisNetid); }
			l.info("netids to sync: " + list.size());
			job.setNetidsToBeProcessed(list);
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
			Assert.assertEquals(0,job.getNumErrors()); // should be no errors during process
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void loadNetidsFromStream() {
		try {
			ScramblePasswordsForNetidsFromStdin job = getInstance();
			// Separators include space, tab, \n, \r, \r\n and \n\r, with leading and trailing
			// spaces around some tokens; abc1 to abc12 must all come through and NotANetid must
			// not.
			String stringThatWillBeAStream = "abc1 abc2\tabc3\nabc4\rabc5\r\nabc6\n\rabc7\nabc8 \nNotANetid\n abc9 \nabc10 abc11\n abc12";
			InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
			job.loadNetidsFromIstream(stream);
			List<String> list = job.getNetidsToBeProcessed();
			l.info("netids from istream: " + list.size());
			l.info(" istream was made from this string: " + stringThatWillBeAStream);
			l.info(" set we loaded (" + list.size() + "): " + list);
			int numValidNetids = 12;
			for (int i = 1; i <= numValidNetids; i++) { Assert.assertTrue(list.contains("abc" + i)); }
			// Exactly 12, so doubled separators or surrounding spaces must not add empty or padded
			// entries.
			Assert.assertEquals(numValidNetids,list.size()); // no extra netids should have snuck in
			Assert.assertEquals(1,job.getNumErrors()); // should be one error, 'NotANetid'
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
		// Each stack frame is written as its own error line prefixed with " -- ".
		StackTraceElement[] trace = e.getStackTrace();
		for(int i=0; i<trace.length; i++) { l.error (" -- " + trace[i]); }
	}

	// create an instance that's configured for running unit tests
	public ScramblePasswordsForNetidsFromStdin getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		ScramblePasswordsForNetidsFromStdin job = new ScramblePasswordsForNetidsFromStdin();
		job.setProperties(c.getProperties());
		// A false init becomes an exception, which each test's catch turns into a failure.
		if (! job.init()) { throw new Exception("job.init() returned false; aborting..."); }
		return job;
	}
}
