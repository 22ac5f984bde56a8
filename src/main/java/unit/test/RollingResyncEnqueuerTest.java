/*
 * Exercises the rolling resync batch job using the settings in unit-test.properties. getInstance
 * loads those properties and runs init, throwing if init reports failure, so every test starts
 * from a ready job. Two tests only load netids from a source and log the count plus a sample.
 * runManuallyOnListOfNetids processes a fixed list inside a persistent connection and expects no
 * errors, and manuallyRunIt goes through main with only the properties file.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.RollingResyncEnqueuer;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class RollingResyncEnqueuerTest extends TestCase {

	@Test
	public void loadNetidsFromOrgMembers() {
		try {
			RollingResyncEnqueuer job = getInstance();
			job.loadNetidsWhoHavePositions();
			Set<String> list = job.getNetidsToProcess();
			l.info("netids who have positions: " + list.size());

			// spot check the first few:
			int i = 0;
			for (String netid : list) {
				// i is incremented after the check, so entries 1 through 11 are logged before the
				// twelfth breaks the loop.
				if (i++ > 10) { break; }
				l.info(i + ": " + netid);
			}
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void loadNetidsOfProvMasterActiveEmployees() {
		try {
			RollingResyncEnqueuer job = getInstance();
			job.loadNetidsWhoAreProvMasterActiveEmployees();
			Set<String> list = job.getNetidsToProcess();
			l.info("netids who are prov master active employees: " + list.size());

			// spot check the first few:
			int i = 0;
			for (String netid : list) {
				if (i++ > 10) { break; }
				l.info(i + ": " + netid);
			}
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void runManuallyOnListOfNetids() {
		try {
			RollingResyncEnqueuer job = getInstance();
			// usr105, usr106, usr107 and usr114 each appear twice, so the logged size is 22
			// counting repeats, 18 distinct.
			Collection<String> list = Arrays.asList("usr101", "usr105", "usr106", "usr107", "usr108", "usr109", "usr110", "usr111", "usr105", "usr112", "usr113", "usr114", "usr106", "usr107", "usr115", "usr116", "usr114", "usr117", "usr118", "usr119", "usr120", "usr121");
			l.info("netids to sync: " + list.size());
			job.setNetidsToProcess(list);
			// processNetidsInQueue runs inside the persistent connection opened here and closed
			// right after.
			job.persistentConnect();
			job.processNetidsInQueue();
			job.persistentClose();
			Assert.assertEquals(0,job.getNumErrors()); // should be no errors during process
		}
		catch (Exception e) { unexpectedException(e); }
	}

	@Test
	public void manuallyRunIt() {
		try {
			String[] args = { "unit-test.properties" }; // don't specify a filename of netids to load, just run normally
			RollingResyncEnqueuer.main(args);
		}
		catch (Exception e) { unexpectedException(e); }
	}

	public void manuallyRunItOnAFile() {
		try {
			String[] args = { "unit-test.properties", "listOfNetids.txt" };
			RollingResyncEnqueuer.main(args);
		}
		catch (Exception e) { unexpectedException(e); }
	}

	// create an instance that's configured for running unit tests
	public RollingResyncEnqueuer getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		RollingResyncEnqueuer job = new RollingResyncEnqueuer();
		job.setProperties(c.getProperties());
		// A false init becomes an exception, which each test's catch turns into a failure.
		if (! job.init()) { throw new Exception("job.init() returned false; aborting..."); }
		return job;
	}
}
