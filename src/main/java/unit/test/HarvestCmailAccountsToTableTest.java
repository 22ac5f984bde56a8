/*
 * JUnit tests that build a HarvestCmailAccountsToTable job from /unit-test.properties, load its
 * netid sets from the IdM database and from Google, and log their sizes. manuallyRunIt instead
 * drives the job through main. Each test passes any exception to unexpectedException rather than
 * letting it escape.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.HarvestCmailAccountsToTable;
import edu.nornedor.cit.idm.util.Config;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * Tests for HarvestCmailAccountsToTable, configured from /unit-test.properties.
 */
public class HarvestCmailAccountsToTableTest extends TestCase {
	/**
	 * This logger belongs to this class alone; the size reports below go through it.
	 */
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void loadNetidsFromIdmDb() {
		try {
			
			HarvestCmailAccountsToTable job = getInstance();
			job.loadNetidsFromIdmDb();
			Set<String> list = job.getNetidsFromIdmDb();
			l.info("netids with cmail accounts according to idmdb: " + list.size());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void loadNetidsFromGoogle() {
		try {
			
			HarvestCmailAccountsToTable job = getInstance();
			job.loadNetidsFromGoogle();
			Set<String> list = job.getNetidsFromGoogle();
			l.info("netids with cmail accounts according to Google: " + list.size());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void manuallyRunIt() {
		try {
			
			String[] args = new String[] {
				"-propertyfile",
				"/unit-test.properties",
			};
			// Runs the whole job through its command-line entry point, with the property file
			// given by the -propertyfile option.
			HarvestCmailAccountsToTable.main( args );
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public HarvestCmailAccountsToTable getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		HarvestCmailAccountsToTable job = new HarvestCmailAccountsToTable(); 
		job.setProperties(c.getProperties());
		// init() signals failure by returning false, which becomes an exception so that callers
		// stop before using a half-set-up job.
		if (! job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		return job;
	}
}
