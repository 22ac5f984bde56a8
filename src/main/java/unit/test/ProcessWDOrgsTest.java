/*
 * Tests for the ProcessWDOrgs batch job. One test builds the job through getInstance and calls
 * enqueueResyncEventsForEmplids; the other runs the job's main entry point with the test
 * properties name. Both tests pass any exception to unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessWDOrgs;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ProcessWDOrgsTest extends TestCase {

	@Test
	public void enqueueResyncEventsForEmplids() {
        ProcessWDOrgs job = null;
        try {
            job = getInstance();
            Set<String> emplids = new HashSet<>(Arrays.asList("1026737"));
            // The call returns an error count; with the single emplid 1026737 the test expects 0.
            int errors = job.enqueueResyncEventsForEmplids(emplids);
            Assert.assertEquals(0, errors);
        } catch (Exception e) {
            unexpectedException(e);
        } finally {
            // Runs in finally, so persistentClose is reached even when getInstance or the enqueue
            // call throws. job is still null if getInstance failed, and tearDown checks for that.
            tearDown(job);
        }
	}

	@Test
	public void manuallyRunIt() {
		try {
			String[] args = { "unit-test.properties" };
            ProcessWDOrgs.main(args);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

	public ProcessWDOrgs getInstance() throws Exception {

        Config c = new Config("/unit-test.properties");
        ProcessWDOrgs job = new ProcessWDOrgs();
        job.setProperties(c.getProperties());
        boolean initResult = job.init();

        if (initResult!=true) {
			throw new Exception("job.init() returned false; aborting...");
		}

		return job;
    }

	private void tearDown(ProcessWDOrgs job) {
        if (job != null) {
			job.persistentClose();
		}
    }

}
