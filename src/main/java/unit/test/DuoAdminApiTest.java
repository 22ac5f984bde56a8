package unit.test;

import edu.nornedor.cit.idm.data.DuoUser;
import edu.nornedor.cit.idm.servers.DuoAdminApi;
import edu.nornedor.cit.idm.servers.DuoAdminApiCall;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These tests call the live Duo Admin API with the unit-test properties. They depend on account
 * state: tst01 must exist, be active, not disabled, not locked out, and have a last login.
 * tst01unittest must not exist.
 */
public class DuoAdminApiTest extends TestCase
{
    private static DuoAdminApi duo = null;  // initialized exactly once from setUp()
    public static final String EXISTING_NETID_TO_MESS_WITH = "tst01";
    /**
     * If createAndDelete fails between create and delete, this user is left behind and later runs
     * fail their precondition checks until it is removed.
     */
    public static final String NONEXISTANT_NETID = "tst01unittest";

    @Test
    public void ping() throws Exception {
        int ms = duo.ping();
        l.info("ping: "+ms);
        // A ping reported as 0 or 1 fails the test.
        Assert.assertTrue( ms > 1);
    }

    @Test
    public void lookupUser_exists() throws NotFoundException, MultipleRecordsException, WebServiceException
    {
        DuoUser user = duo.lookupUser( EXISTING_NETID_TO_MESS_WITH);
        l.info(user);
        Assert.assertEquals( EXISTING_NETID_TO_MESS_WITH, user.getUsername());
        Assert.assertEquals( "active", user.getStatus());
        Assert.assertEquals( false, user.isDisabled());
        Assert.assertEquals( false, user.isLockedOut());
        Assert.assertTrue( user.getLastLogin() != null);
        Assert.assertTrue( user.getDuoUserId().length() > 5);
    }

    @Test
    public void lookupUser_noExists() throws MultipleRecordsException, WebServiceException
    {
        try
        {
            DuoUser user = duo.lookupUser( NONEXISTANT_NETID);
            l.error(user);
            Assert.fail("expected a NotFoundException, but we found something instead: "+user);
        }

        catch ( NotFoundException nfe) {
            l.info("correctly received an exception: "+nfe);
        }
    }

    @Test
    public void lookupAllUsers() throws NotFoundException, MultipleRecordsException, WebServiceException
    {
        List<DuoUser> list = duo.lookupAllUsers();
        l.info("users found: "+list.size());
        // Needs at least 102 users in the account; a smaller account fails here.
        Assert.assertTrue( list.size() > 101);

        boolean foundExistingNetidInTheList = false;
        // Starts true and is cleared only if the absent netid shows up in the list.
        boolean didntFindNonexistantNetidInTheList = true;
        int count=0;
        for( DuoUser user: list)
        {
            // count++ is a post-increment, so only the first ten users are logged, numbered 1 to
            // 10.
            if( count++ < 10) {
                l.info(""+count+" of "+list.size()+": "+user);
            }
            if( EXISTING_NETID_TO_MESS_WITH.equals(user.getUsername()))
            {
                foundExistingNetidInTheList = true;
            }
            if( NONEXISTANT_NETID.equals(user.getUsername()))
            {
                didntFindNonexistantNetidInTheList = false;
            }
        }
        Assert.assertEquals( true, foundExistingNetidInTheList);
        Assert.assertEquals( true, didntFindNonexistantNetidInTheList);
    }

    @Test
    public void createAndDelete() throws MultipleRecordsException, WebServiceException, NotFoundException
    {
        // Checks the precondition first, so a leftover account is not mistaken for a successful
        // create.
        try {
            DuoUser shouldntExist = duo.lookupUser(NONEXISTANT_NETID);
            Assert.fail("nonexistant user exists, so we can't test account creation! "+shouldntExist);
        }
        catch (NotFoundException e) { /* yes we ARE hoping for this exception. in fact we WANT it to be thrown! */ }
        // note that it's ugly to expect exceptions, i.e. to parse the return value, except you as the caller of the method know that "none" is a valid return

        duo.createUser(NONEXISTANT_NETID);
        DuoUser shouldExist = duo.lookupUser(NONEXISTANT_NETID);
        l.info(shouldExist);
        Assert.assertEquals( NONEXISTANT_NETID, shouldExist.getUsername());
        Assert.assertEquals( "active", shouldExist.getStatus());
        Assert.assertEquals( false, shouldExist.isDisabled());
        Assert.assertEquals( false, shouldExist.isLockedOut());

        // Deleting in the same test leaves the account absent for the next run; a failed assertion
        // above skips this.
        duo.deleteUser(NONEXISTANT_NETID);
        try {
            DuoUser shouldntExist = duo.lookupUser(NONEXISTANT_NETID);
            Assert.fail("nonexistant user still exists after deletion! "+shouldntExist);
        }
        catch (NotFoundException e) { /* yes we ARE hoping for this exception. in fact we WANT it to be thrown! */ }
    }

    @Test
    public void deleteNonexistantUserThrows() throws MultipleRecordsException, WebServiceException, NotFoundException
    {
        try {
            DuoUser shouldntExist = duo.lookupUser(NONEXISTANT_NETID);
            Assert.fail("nonexistant user exists, so we can't test account creation! "+shouldntExist);
        }
        catch (NotFoundException e) { /* yes we ARE hoping for this exception. in fact we WANT it to be thrown! */ }
        // note that it's ugly to expect exceptions, i.e. to parse the return value, except you as the caller of the method know that "none" is a valid return

        try {
            // deleteUser on a missing user must throw NotFoundException; a silent return fails the
            // test.
            duo.deleteUser(NONEXISTANT_NETID);
            Assert.fail("deleting nonexistant user did not throw the expected exception!");
        }
        catch( NotFoundException nfe)       { l.info("correctly received exception: "+nfe); }
    }

    // dump a user as text for debugging purposes.
    @Test
    public void manualLookupUserAndDumpToText() throws InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        Map<String,String> params = new HashMap<>();
        params.put("username", EXISTING_NETID_TO_MESS_WITH);  // modify this to dump a different user
        // Prints the raw response of a GET on "users" with the username parameter; nothing is
        // asserted.
        l.info( duo.doCallAndReturnRawResultForDebuggingPurposes(DuoAdminApiCall.Method.GET, "users", params));
    }

    // this can be turned on ad-hoc when just using this class as a command line util
    public void manuallyDeleteUser() throws InvalidKeyException, NoSuchAlgorithmException, IOException, NotFoundException,
            WebServiceException, MultipleRecordsException
    {
        // Removes a leftover tst01unittest, e.g. after createAndDelete stops midway.
        duo.deleteUser(NONEXISTANT_NETID);
    }

    /**
     * Runs once before any test, so all tests share one client; a bad config fails the whole
     * class.
     */
    @BeforeClass
    public static void setUp() throws BadConfigException
    {
        Config c = new Config( "/unit-test.properties");
        duo = new DuoAdminApi( c.getProperties());
    }
}
