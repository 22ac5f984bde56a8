package unit.test;

import edu.nornedor.cit.idm.batch.DiffTwoWorkdays;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class DiffTwoWorkdaysTest {

	/**
	 * Builds a job configured to diff the wd1 tenant against the wd2 tenant.
	 */
	public DiffTwoWorkdays getInstance() throws Exception {
		// instantiate the batch job
		Config c = new Config("/unit-test.properties");
		DiffTwoWorkdays job = new DiffTwoWorkdays();
		job.setProperties(c.getProperties());
		
		// set up the wd1 connection info
		String wd1tenant = "cornell11";
		job.setWd1Domain("https://impl-cc.workday.com");
		// The login is qualified by the tenant, e.g. "<wd.username>@cornell11".
		job.setWd1Username(c.getProperty("wd.username") + '@' + wd1tenant);
		job.setWd1Password(c.getProperty("wd.password"));
		job.setWd1Tenant(wd1tenant);
		// Swaps the "/<wd.tenant>/" path segment for "/cornell11/", so wd1 reaches the same
		// service as wd2 on the other tenant. replaceAll reads the tenant value as a regular
		// expression.
		job.setWd1WorkerDataEndpoint( c.getProperty("wd.workerdata.endpoint_soap").replaceAll("/"+c.getProperty("wd.tenant")+"/", "/"+wd1tenant+"/") );

		// set up the wd2 connection info
		job.setWd2Domain("https://services1.myworkday.com");
		job.setWd2Username(c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		job.setWd2Password(c.getProperty("wd.password"));
		job.setWd2Tenant(c.getProperty("wd.tenant"));
		job.setWd2WorkerDataEndpoint(c.getProperty("wd.workerdata.endpoint_soap"));
		
		// Fail before any diff runs, so tests never report on a job that did not initialize.
		if( ! job.init() ) {
			throw new Exception("job.init() returned false; aborting...");
		}

		return job;
		
	}
	
	/* ----------------------------------------------------------------------------------
	 * 
	 * Diffs the workers for a fixed list of emplids between the two tenants.
	 * Besides asserting that no errors occurred, the reported differences
	 * need to be verified manually.
	 * 
	 */
	@Test
	public void runManuallyOnListOfEmplids() {
		try {
			DiffTwoWorkdays job = getInstance();
	
			String[] emplids = { 
					"1026737", "2666287", "1002274", "1031068", "1010072", "1009681", "1007212",
					"1310202", "1839200", "1000269", "1759338", "1007055", "1859898", "1006972", 
					"1009330", "1841665", "1306960", "2801695" };

			List<String> list = Arrays.asList(emplids);
			log.info("emplids to diff: " + list.size());
			job.setEmplidsToProcess( list );
			// The persistent connection must be open before the queue is processed and closed
			// after it.
			job.persistentConnect();
			job.processEmplidsInQueue();
			job.persistentClose();
			// Problems are counted, not thrown; the differences themselves are not asserted.
			Assert.assertEquals(0, job.getNumErrors());
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	public void manuallyRunIt() {
		try {
			// run the job manually
		    String[] args = new String[] { "unit-test.properties" };
		    DiffTwoWorkdays.main(args);
		} catch(Exception e) {
			unexpectedException(e);
		}		
	}
	
	public void manuallyRunItOnAFile() {
		try {
			// run the job manually on the ids listed in a file
		    String[] args = new String[] { "unit-test.properties", "listOfNetids.txt" };
		    DiffTwoWorkdays.main(args);
		} catch(Exception e) {
			unexpectedException(e);
		}	
	}
	
	/* -------------------------------------------------------------------------
	 * 
	 * 
	 * MECHANICS OF THIS UNIT TEST
	 * 
	 * 
	 * ----------------------------------------------------------------------- */
	
	/**
	 *  Abstracts boilerplate behavior to log the stack trace of an unexpected 
	 *  exception.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
    private void logDetailedErrorInfo(Exception e) {
		log.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for(int i = 0; i < trace.length; i++) {
			log.error(" -- " + trace[i]);
		}
	}

    // create log
 	private final Log log = LogFactory.getLog(this.getClass());

}
