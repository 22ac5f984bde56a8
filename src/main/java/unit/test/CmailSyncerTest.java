/*
 * Runs the cmail sync batch job against its two sources, the IdM database and Google, and logs
 * samples of what each holds; it also runs the job through main, both as a dry run and for real.
 * getInstance configures a job from /unit-test.properties and requires init to succeed before a
 * test uses it. Each load method must run before its matching getter returns data.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.CmailSyncer;
import edu.nornedor.cit.idm.data.CmailSyncInfo;
import edu.nornedor.cit.idm.util.Config;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class CmailSyncerTest extends TestCase {
	
	private final Log l = LogFactory.getLog(this.getClass());
	
	
	/**
	 * Tests whether this batch job can load from the local DB.
	 */
	@Test
	public void loadNetidsFromIdmDb() {
		try {
			CmailSyncer job = getInstance();
			
			job.loadFromIdmDb();
			Map<String,CmailSyncInfo> list = job.getInfoFromIdmDb();
			l.info("netids with cmail accounts according to idmdb: " + list.size());
			
			int i = 0;
			for (Map.Entry<String,CmailSyncInfo> pair : list.entrySet()) {
				i++;
				CmailSyncInfo info = pair.getValue();
				// Logs the first 19 entries (i starts at 1) plus every entry whose FERPA flag is
				// set.
				if (i < 20 || info.isFerpaFlag()) {
					l.info(info);
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	/**
	 * Tests whether this batch job can load from Google.
	 */
	@Test
	public void loadNetidsFromGoogle() {
		try {
			CmailSyncer job = getInstance();
			
			job.loadFromGoogle();
			Map<String,CmailSyncInfo> list = job.getInfoFromGoogle();
			l.info("netids with cmail accounts according to Google: " + list.size());
			l.info("first couple:");
			
			int count = 0;
			for (Map.Entry<String,CmailSyncInfo> foo : list.entrySet()) {
				l.info(count + " " + foo.getKey() + " " + foo.getValue());
				// The post-increment compares the old count, so entries 0 through 11, twelve in
				// all, are logged before the break.
				if (count++ > 10) {
					break;
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	/**
	 * Runs the sync job in dry-run mode.
	 */
	@Test
	public void manuallyDryRunIt() {
		try {
			String[] args = {"--dryrun", "-propertyfile", "/unit-test.properties"};
			CmailSyncer.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	/**
	 * Runs the sync job for real.
	 */
	public void manuallyReallyRunIt() {
		// Has no @Test, so it runs only by hand; it differs from the dry run only by leaving out
		// --dryrun.
		try {
			String[] args = {"-propertyfile", "/unit-test.properties"};
			CmailSyncer.main(args);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	public CmailSyncer getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		CmailSyncer job = new CmailSyncer();
		job.setProperties(c.getProperties());
		
		if (!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		
		return job;
	}
}
