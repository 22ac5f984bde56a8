/*
 * Runs the CopyRecordsToAnotherDirectory batch job against a read directory and a separate write
 * directory, for a fixed list of netids or for one netid, and asserts that the job counted no
 * errors. getInstance supplies both directory URLs and the shared bind credentials from
 * /unit-test.properties and requires init to succeed. The two methods without @Test instead start
 * the DiffTwoDirectories batch through main.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.CopyRecordsToAnotherDirectory;
import edu.nornedor.cit.idm.batch.DiffTwoDirectories;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class CopyRecordsToAnotherDirectoryTest {
	
	private final Log l = LogFactory.getLog(this.getClass());
	
	@Test
	public void runManuallyOnListOfNetids() {
		try {
			CopyRecordsToAnotherDirectory job = getInstance();
			
			String[] netids = {"tst01", "usr02", "usr03", "usr04", "usr05", "usr06", "usr07", "usr08", "usr09", "usr10", "usr11", "usr12",
					"usr13", "usr14", "usr15", "usr16", "usr17", "usr18", "usr19", "usr20", "usr21", "usr22", "usr23", "usr24", "usr25", "usr26", "usr27",
					"usr28", "usr29", "usr30", "usr31", "usr32", "usr33", "usr34", "usr35", "usr36", "usr37", "usr38", "usr39", "usr40", "usr41"};
			
			// 41 netids: tst01 plus usr02 through usr41.
			List<String> list = Arrays.asList(netids);
			l.info("netids to sync: " + list.size());
			
			job.setNetidsToProcess(list);
			// The connection opened here is closed in finally even if processing throws.
			job.persistentConnect();
			try {
				job.processNetidsInQueue();
			} finally {
				job.persistentClose();
			}

			Assert.assertEquals(0L, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	@Test
	public void runManuallyOnOneNetid() {
		try {
			CopyRecordsToAnotherDirectory job = getInstance();
			String netid = "usr42";
			job.persistentConnect();
			job.processNetid(netid);
			job.persistentClose();
			
			Assert.assertEquals(0L, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public void manuallyRunIt() {
		try {
			String[] args = {"unit-test.properties"};
			DiffTwoDirectories.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public void manuallyRunItOnAFile() {
		try {
			String[] args = {"unit-test.properties", "listOfNetids.txt"};
			DiffTwoDirectories.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	/**
	 * Logs the exception and each of its stack frames on separate lines, then fails the test with
	 * the exception's text.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}
	
	public CopyRecordsToAnotherDirectory getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		CopyRecordsToAnotherDirectory job = new CopyRecordsToAnotherDirectory();
		job.setProperties(c.getProperties());

		// Reads from the query directory and writes to the test directory, both bound with the
		// same id and password from the config.
		job.setReadDsUrl("ldaps://query.directory.campus.example");
		job.setReadDsUsername(c.getDsBindId());
		job.setReadDsPassword(c.getDsPwd());
		
		job.setWriteDsUrl("ldaps://testds2.directory.campus.example");
		job.setWriteDsUsername(c.getDsBindId());
		job.setWriteDsPassword(c.getDsPwd());
		
		// A false return from init becomes an exception, which each caller turns into a test
		// failure through unexpectedException.
		if (!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		
		return job;
	}
}
