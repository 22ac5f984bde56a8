/*
 * Exercises DuoAccountDeprovisioner against the settings in /unit-test.properties, either by
 * calling its load, determine and report steps directly or by running its main method with
 * command-line arguments. Every instance from getInstance has dont-delete mode on and has passed
 * init(). The tests only log sizes and contents rather than asserting on them. Two methods lack
 * @Test, so JUnit skips them.
 */
package unit.test;

import edu.nornedor.cit.idm.data.DuoUser;
import edu.nornedor.cit.idm.deprovisioning.DuoAccountDeprovisioner;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class DuoAccountDeprovisionerTest extends TestCase
{
    /**
     * Declares its own logger, which hides within this class the l that other tests use from
     * TestCase.
     */
    private final Log l = LogFactory.getLog( getClass());

    @Test
    public void loadDuoAccounts()
    {
        try
        {
            DuoAccountDeprovisioner job = getInstance();

            job.loadDuoUserList();
            List<DuoUser> list = job.getDuoUserList();
            l.info("number of duo accounts: "+list.size());
        }

        catch (Exception e)
        {
            unexpectedException( e);
        }
    }

    @Test
    public void loadMembersOfPermit()
    {
        try
        {
            DuoAccountDeprovisioner job = getInstance();

            job.loadMembersOfPermit();
            Set<String> list = job.getMembersOfPermit();
            l.info("number of netids in allow-twofactor permit: "+list.size());
        }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    @Test
    public void loadMembersOfOptinPermit()
    {
        try
        {
            DuoAccountDeprovisioner job = getInstance();

            job.loadMembersOfOptinPermit();
            Set<String> list = job.getNetidsInOptinPermit();
            l.info("number of netids in optin twofactor permit: "+list.size());
            for( String netid: list) {
                l.info( netid);
            }
        }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    @Test
    public void reportButDontDelete()
    {
        try
        {
            DuoAccountDeprovisioner job = getInstance();
            job.setDontDeleteAnythingMode( true);

            job.loadMembersOfPermit();
            job.loadDuoUserList();
            // All three lists are loaded before determineAccountsToRemove, and reportToLog follows
            // it.
            job.loadMembersOfOptinPermit();

            job.determineAccountsToRemove();
            job.reportToLog();
            Set<String> needToDelete = job.getNetidsOfDuoUsersToDelete();
            // Logs the full set only when it holds fewer than 500 netids, keeping the log line
            // bounded.
            if( needToDelete.size() < 500) {
                l.info("need to delete: "+needToDelete);
            }
        }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    public void manuallyDeleteJerry()
    {
        try
        {
            DuoAccountDeprovisioner job = getInstance();
            job.setDontDeleteAnythingMode( true);

            job.loadMembersOfOptinPermit();
            job.getNetidsOfDuoUsersToDelete().add( "tst01");  // dont-delete mode is on, so nothing is actually deleted
            job.removeUnallowedAccounts();
            job.reportToLog();
        }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    @Test
    public void manuallyRunItWithoutDeletingAnything()
    {
        try
        {
            // Uses the same flags a command-line run would take: --dontDeleteAnything, plus
            // -propertyfile naming the test settings.
            String[] args = new String[]{ "--dontDeleteAnything", "-propertyfile", "/unit-test.properties"};
            DuoAccountDeprovisioner.main( args);
         }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    public void manuallyRunIt()  // annotate with @Test when we're ready for real
    {
        try
        {
            // Omits --dontDeleteAnything, so unlike the test above, this run is not told to skip
            // deletions.
            String[] args = new String[]{ "-propertyfile", "/unit-test.properties"};
            DuoAccountDeprovisioner.main( args);
        }

        catch( Exception e)
        {
            unexpectedException( e);
        }
    }

    /**
     * Loads the test properties into a new job and switches on dont-delete mode before init(). A
     * false from init() is turned into an exception, so callers never receive a job whose init()
     * failed.
     */
    public DuoAccountDeprovisioner getInstance() throws Exception
    {
        Config c = new Config("/unit-test.properties");
        DuoAccountDeprovisioner job = new DuoAccountDeprovisioner();

        job.setProperties( c.getProperties());
        job.setDontDeleteAnythingMode( true);

        if( !job.init()) {
            throw new Exception("job.init() returned false; aborting...");
        }
        return job;
    }
}
