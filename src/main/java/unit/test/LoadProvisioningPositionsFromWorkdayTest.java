package unit.test;

import edu.nornedor.cit.idm.batch.LoadProvisioningPositionsFromWorkday;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 *  This class tests the LoadProvisioningPositionsFromWorkday job.
 */
public class LoadProvisioningPositionsFromWorkdayTest {
	
	private final Log l = LogFactory.getLog(this.getClass());
	
	
	@Test public void loadNetidsFromOrgMembers() {
		try {
			LoadProvisioningPositionsFromWorkday job = getInstance();
			// The emplid queue is filled here, and getEmplidsToProcess only returns what this load
			// put there.
			job.loadEmplidsWhoHavePositions();
			// the result changes over time, so only log the first few entries
			List<String> netids = job.getEmplidsToProcess();
			l.info("emplids who have positions: " + netids.size());
			
			int i = 0;
			for (String netid : netids) {
				// i is incremented before the log, so entries are numbered from 1 and at most 11
				// are logged.
				if (i++ > 10) break;
				l.info(i + ": " + netid);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * This is a convenience method for manually running a job on a list of emplids.
	 */
	@Test public void runManuallyOnListOfNetids() {
		try {
			LoadProvisioningPositionsFromWorkday job = getInstance();
					
			// 			below is list of emplids you can use to manually run the job on
			String[] netids = {
					"1000001"
			};
			// Arrays.asList returns a fixed-size list backed by the array.
			List<String> netidsOnly = Arrays.asList(netids);
			
			l.info("emplids to sync: " + netidsOnly.size());
			job.setEmplidsToProcess(netidsOnly);
			
			// now run the job
			job.persistentConnect();
			try {
				job.processEmplidsInQueue();
			} finally {
				job.persistentClose();
			}
			
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
		
	
	/**
	 * This is a convenience method for manually running a job on a subset list of emplids.
	 * This limits you to a max of howMany emplids, starting at startAt.
	 */
	public void runManuallyOnLimitedSubset() {
		// i counts from 1, so startAt = 10 takes the 10th entry first. With howMany = 100, that
		// covers entries 10 to 109.
		int startAt = 10;    // start at the nth EMPLID in the list
		int howMany = 100;   // run for at most this many subsequent EMPLIDs on the list
		
		try {
			LoadProvisioningPositionsFromWorkday job = getInstance();
			
			job.loadEmplidsWhoHavePositions();
			List<String> longList = job.getEmplidsToProcess();
			
			List<String> shortList = new ArrayList<String>();
			int i = 0;
			for (String thisNetid : longList) {
				i++;
				
				// did we get our fill?
				if (shortList.size() >= howMany) break;
				
				// skip ahead to the start position
				if (i < startAt) continue;
				
				shortList.add(thisNetid);
			}
			
			job.setEmplidsToProcess(shortList);

			List<String> netidsOnly = job.getEmplidsToProcess();
			
			l.info("netids to sync: " + netidsOnly.size());
			// The list is read back from the job to check what it will actually process, not the
			// local copy.
			Assert.assertTrue(netidsOnly.size() <= howMany);
			
			// now run the job
			job.persistentConnect();
			try {
				job.processEmplidsInQueue();
			} finally {
				job.persistentClose();
			}
			
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
		
	/**
	 * This is a convenience method for manually running the job through its main method.
	 */
	public void manuallyRunIt() {
		try {
			String[] args = new String[] { "unit-test.properties" };
			LoadProvisioningPositionsFromWorkday.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * This is a convenience method for manually running the job through its main method on a file of EMPLIDs.
	 */
	@Test
	public void manuallyRunItOnAFile() {
		try {
			// file of EMPLIDs, one per line
			String file = "listOfEmplids.txt";
			
			String[] args = new String[] { "unit-test.properties", file };
			// The arguments mirror the command line: first the properties file, then the EMPLID
			// file.
			LoadProvisioningPositionsFromWorkday.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
		
	//
	// =================================== helper methods
	//
	
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		// Assert.fail throws AssertionError, so nothing after the caller's catch block runs.
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	private void logDetailedErrorInfo(Exception e) {
		// log an error entry with the exception message
		l.error(e + " (details follow)");
		
		// but then print the stack trace...
		StackTraceElement[] trace = e.getStackTrace();
		// Each stack frame is logged as a separate error line because the logger is never given
		// the exception itself.
		for (int i = 0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}
	
	
	//
	// =================================== create properly instantiated job instances
	//
	
	public LoadProvisioningPositionsFromWorkday getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		LoadProvisioningPositionsFromWorkday job = new LoadProvisioningPositionsFromWorkday();
		job.setProperties(c.getProperties());
		
		// init signals failure by returning false. Throwing here sends that failure to each
		// caller's unexpectedException.
		if (!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		
		return job;
	}
	
}
