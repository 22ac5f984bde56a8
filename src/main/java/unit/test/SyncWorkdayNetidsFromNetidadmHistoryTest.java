package unit.test;

import edu.nornedor.cit.idm.batch.SyncWorkdayNetidsFromNetidadmHistory;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class SyncWorkdayNetidsFromNetidadmHistoryTest {

	private final Log l = LogFactory.getLog(this.getClass());
	
	@Test
	public void lookupEmplidsTouchedSince() {
		try {
			SyncWorkdayNetidsFromNetidadmHistory job = getInstance();
			// Only loads and counts the emplids; nothing is processed in this test.
			Date sinceWhen = dateFromNumberOfDaysAgo(1);
			job.loadEmplidsTouchedBySoa(sinceWhen);
			// also see what emplids Workday changes trigger for people we may care about that have not been 
			// 'touched' by the SOA during that window due to the batch job lag
			job.loadBusinessProcessEventsSince(sinceWhen);
			Set<String> list = job.getEmplidsToBeProcessed();
			l.info("emplids from workday since "+sinceWhen+": "+list.size());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void noJobControlUpdate() {
		try {
			SyncWorkdayNetidsFromNetidadmHistory job = getInstance();
			// Both loads must run before processEmplidsFromWorkday, which works from the set they
			// fill, as setEmplidsToBeProcessed shows below.
			Date sinceWhen = dateFromNumberOfDaysAgo(14);
			job.loadEmplidsTouchedBySoa(sinceWhen);
			// also see what emplids Workday changes trigger for people we may care about that have not been 
			// 'touched' by the SOA during that window due to the batch job lag
			job.loadBusinessProcessEventsSince(sinceWhen);
			Set<String> list = job.getEmplidsToBeProcessed();
			l.info("netids activated since "+sinceWhen+": "+list.size());
			job.processEmplidsFromWorkday();
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	@Test
	public void runManuallyOnSetOfEmplidsNoJobControlUpdate() {
		try {
			SyncWorkdayNetidsFromNetidadmHistory job = getInstance();
			String[] emplidsToCheck = { "1026737" };
			Set<String> list = new HashSet<>();
			for (String thisEmplid : emplidsToCheck) {
				list.add(thisEmplid);
			}
			l.info("emplids to sync: "+list.size());
			// Replaces loading from history, so only this emplid is processed.
			job.setEmplidsToBeProcessed(list);
			job.processEmplidsFromWorkday();
			Assert.assertEquals(0, job.getNumErrors());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void manuallyRunIt() {
		try {
			String[] args = {"unit-test.properties"};
			SyncWorkdayNetidsFromNetidadmHistory.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	// utility methods

	private Date dateFromNumberOfDaysAgo(int daysAgo) {
		// 1000L makes the product a long. One day is 86,400,000 ms; in int arithmetic 25 days
		// (2,160,000,000 ms) would overflow.
		return new Date(new Date().getTime() - (1000L * 60 * 60 * 24 * daysAgo));
	}
	
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: "+e);
	}

    private void logDetailedErrorInfo(Exception e) {
    	l.error(e + " (details follow)");
    	StackTraceElement[] trace = e.getStackTrace();
    	for (int i=0; i < trace.length; i++)
    		l.error(" -- " + trace[i]);
    }
	
	
	public SyncWorkdayNetidsFromNetidadmHistory getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		SyncWorkdayNetidsFromNetidadmHistory job = new SyncWorkdayNetidsFromNetidadmHistory();
		job.setProperties(c.getProperties());
		// init() reports failure by its return value; it is turned into an exception so the test's
		// catch fails the test.
		if (!job.init())
			throw new Exception("job.init() returned false; aborting...");
		return job;
	}
	
	
}
