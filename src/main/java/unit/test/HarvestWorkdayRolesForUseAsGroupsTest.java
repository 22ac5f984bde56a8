/*
 * Exercises a role-harvest batch job against the settings in unit-test.properties. One test loads
 * the roles and logs them. A second loads the roles, harvests the queue and requires zero errors.
 * A third runs the job through its main entry point. Each test that needs a job gets it from
 * getInstance, which refuses to hand back a job whose init() fails. Any exception goes to
 * unexpectedException, which logs every stack frame and then fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.HarvestWorkdayRolesForUseAsGroups;
import edu.nornedor.cit.idm.util.Config;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class HarvestWorkdayRolesForUseAsGroupsTest {
    /**
     * Logger shared by the tests and by logDetailedErrorInfo.
     */
    private final Log l = LogFactory.getLog( getClass() );

    @Test
    public void loadRolesToHarvest() {
        try {
            final HarvestWorkdayRolesForUseAsGroups job = getInstance();
            // Roles are loaded before the set is read, and both tests that read the set keep this
            // order.
            job.loadRolesToHarvest();
            final Set<String> list = job.getRolesToHarvest();
            l.info("roles we have to harvest according to idmdb: " +list.size());
            for( final String role : list ) l.info("  " +role);

        } catch( final Exception e ) {
            unexpectedException(e);
        }
    }

    @Test
    public void manuallyRunWithNoJobControlUpdate() {
        try {
            final HarvestWorkdayRolesForUseAsGroups job = getInstance();
            job.loadRolesToHarvest();
            final Set<String> list = job.getRolesToHarvest();
            l.info("roles we have to harvest according to idmdb: " +list.size());
            // Processes every role loaded above; the error count read next comes from this call.
            job.harvestAllRolesInQueue();
            // The expected value is the long 0L, so assertEquals compares two longs rather than an
            // int with a long.
            Assert.assertEquals(0L, job.getNumErrors());

        } catch( final Exception e ) {
            unexpectedException(e);
        }
    }

    @Test
    public void manuallyRunIt() {
        try {
            // main gets the properties name without the leading slash that getInstance passes to
            // Config.
            final String[] args = {"unit-test.properties"};
            HarvestWorkdayRolesForUseAsGroups.main(args);

        } catch( final Exception e ) {
            unexpectedException(e);
        }
    }



    private void unexpectedException(final Exception e) {
        logDetailedErrorInfo(e);
        // The exception's toString goes into the failure message, so the cause also shows in the
        // test report.
        Assert.fail("fail because of unexpected exception: " +e);
    }

    private void logDetailedErrorInfo(final Exception e) {
        l.error(e + " (details follow)");
        final StackTraceElement[] trace = e.getStackTrace();
        // Each stack frame is logged on its own error line, after the summary line above.
        for( int i=0; i<trace.length; i++ )
            l.error(" -- " +trace[i]);
    }

    /**
     * Properties are set before init(); a false return becomes an exception, which the calling
     * test turns into a failure.
     */
    public HarvestWorkdayRolesForUseAsGroups getInstance() throws Exception {
        final Config c = new Config("/unit-test.properties");
        final HarvestWorkdayRolesForUseAsGroups job = new HarvestWorkdayRolesForUseAsGroups();
        job.setProperties(c.getProperties());
        if( !job.init() )
            throw new Exception("job.init() returned false; aborting...");
        return job;
    }
}
