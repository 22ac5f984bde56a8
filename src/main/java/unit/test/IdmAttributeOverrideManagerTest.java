/*
 * Tests an attribute-override manager against a database connection that setUp opens once and
 * tearDown closes. The manager is held in the static ov and shared by every test. Each test starts
 * and ends with failIfExists, so the test net id must have no visible override on both sides. An
 * override left over from a failed run makes the following tests fail at their first check. A
 * typical test writes a primary-name override, checks the PersonInfo that lookupOverridesForNetid
 * returns, and then removes it by expiring or deleting it. Two unannotated methods are there for
 * manual runs.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.IdmAttributeOverrideManager;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdmAttributeOverrideManagerTest extends TestCase {
    private static IdmAttributeOverrideManager ov = null;

    /**
     * The tests also pass these same values as literals, so these constants and those literals
     * must be changed together.
     */
    private static final String netid = "tst42";
    private static final String emplid = "1000001";
    private static final String netidMakingThisRequest = "unittest";
    
    
    /* ----------------------------- unit tests ---------------------------------------- */
    
    
    @Test
    public void expiredOverridesArentVisible() throws Exception {
        failIfExists(netid);
        
        // create an override
        final Name overrideName = new Name();
        overrideName.put("First", "Robin");
        overrideName.put("Last", "Testerly");
        // Arguments in order are name, net id, emplid, approver, reason, expiration (null) and
        // requester, matching the named variables in manuallyOverrideLegalName.
        ov.overridePriNameByNetid(
                overrideName, "tst42", "1000001", "tst42", "unit test", null, "unittest");
        
        // lookup the person and validate the override info is there
        final PersonInfo override = ov.lookupOverridesForNetid(netid);
        // The override record carries an empty net id, so the net id is not read back from it.
        Assert.assertEquals("", override.getNetid());
        Assert.assertEquals("Robin Testerly", override.getName().getFullName());
        Assert.assertEquals("Robin", override.getName().get("First"));
        // Middle was never put, yet get returns an empty string rather than null.
        Assert.assertEquals("", override.getName().get("Middle"));
        Assert.assertEquals("Testerly", override.getName().get("Last"));

        // An override written through overridePriNameByNetid reads back as a legal name and not as
        // a preferred name.
        Assert.assertEquals(true, override.getName().isLegalName());
        Assert.assertEquals(false, override.getName().isPreferredName());
        
        // Expires instead of deleting; the check that follows shows that an expired override is no
        // longer returned by the lookup.
        ov.expireOverridesForNetid("tst42", "unittest");
        
        failIfExists(netid);
    }

    @Test
    public void overrideLegalName() throws Exception {
        failIfExists(netid);
        
        final Name overrideName = new Name();
        overrideName.put("First", "Robin");
        overrideName.put("Last", "Testerly");
        ov.overridePriNameByNetid(
                overrideName, "tst42", "1000001", "tst42", "unit test", null, "unittest");
        
        // lookup the person
        final PersonInfo override = ov.lookupOverridesForNetid(netid);
        Assert.assertEquals("", override.getNetid());
        Assert.assertEquals("Robin Testerly", override.getName().getFullName());
        Assert.assertEquals("Robin", override.getName().get("First"));
        Assert.assertEquals("", override.getName().get("Middle"));
        Assert.assertEquals("Testerly", override.getName().get("Last"));
        Assert.assertEquals("", override.getName().get("Suffix"));

        Assert.assertEquals(true, override.getName().isLegalName());
        Assert.assertEquals(false, override.getName().isPreferredName());
        
        ov.deleteOverridesForNetid(netid, "unittest");
        
        failIfExists(netid);
    }

    @Test
    public void overrideLegalNameWithDisplayFullDifferentThoughGodKnowsWhyYouWouldDoThat() throws Exception {
        failIfExists(netid);
        
        // Five-argument constructor; as asserted below, the fifth value becomes getFullName
        // instead of First and Last joined with a space, as in overrideLegalName.
        final Name overrideName = new Name("Robin", "", "Testerly", "", "Emperor of Mankind");
        ov.overridePriNameByNetid(
                overrideName, "tst42", "1000001", "tst42", "unit test", null, "unittest");

        // lookup the person
        final PersonInfo override = ov.lookupOverridesForNetid(netid);;
        Assert.assertEquals("", override.getNetid());
        Assert.assertEquals("Emperor of Mankind", override.getName().getFullName());
        Assert.assertEquals("Robin", override.getName().get("First"));
        Assert.assertEquals("", override.getName().get("Middle"));
        Assert.assertEquals("Testerly", override.getName().get("Last"));
        Assert.assertEquals("", override.getName().get("Suffix"));

        Assert.assertEquals(true, override.getName().isLegalName());
        Assert.assertEquals(false, override.getName().isPreferredName());
        
        ov.deleteOverridesForNetid(netid, "unittest");
        
        failIfExists(netid);
    }

    @Test
    public void futureEffectiveIsntVisibleYet() throws Exception {
        // One day after the current time, used as a date argument that is still in the future.
        final Date tomorrow = createDateXDaysFromNow(1);
        failIfExists(netid);
        
        // create an override who's effective starting tomorrow
        final Name overrideName = new Name();
        overrideName.put("First", "Robin");
        overrideName.put("Last", "Testerly");
        // Writes straight through the database handle, passing tomorrow as one of the date
        // arguments, so the manager's own override method is bypassed.
        ov.getIdmDb().addPriNameOverride(
                netid, emplid, overrideName, netid, "unit test", tomorrow, null, "unittest");
        
        // lookup the person and expect we dont have any overrides..
        failIfExists(netid);
        
        // The row was written even though the lookup could not see it, so it is deleted before the
        // closing check.
        ov.deleteOverridesForNetid(netid, "unittest");

        failIfExists(netid);
    }

    @Test
    public void expiringNonexistantDoesntThrow() throws Exception {
        failIfExists(netid);
        // Expiring when nothing exists must not throw; any exception fails the test through the
        // throws clause.
        ov.expireOverridesForNetid(netid, "unittest");
        failIfExists(netid);
    }

    @Test
    public void deletingNonexistantDoesntThrow() throws Exception {
        failIfExists(netid);
        // Same check as above, for delete.
        ov.deleteOverridesForNetid(netid, "unittest");
        failIfExists(netid);
    }
    
    /* ----------------------------- these are a good place to manually plug in stuff as necesary ---------------------------------------- */
    
    /**
     * use this to manually override a legal name... or whatever else you want...
     *
     * @throws Exception
     */
    public void manuallyOverrideLegalName() throws Exception {
        // These locals hide the static fields of the same names.
        final String netid = "tst42";
        final String emplid = "1000001";
        
        // change the legal name of whatever u want to this
        final Name useThisAsTheLegalName = new Name("Robin", "", "Testerlee");
        
        // TODO: setup proper requester and approver information who are humans with net ids in idmdb
        final String requester = "tst42";
        final String approver = "tst42";
        
        final String reason = "unit test of override stuff";
        final Date expiration = null;
        
        // Arguments follow the same order as the calls in the tests: approver comes before reason
        // and expiration, and requester comes last.
        ov.overridePriNameByNetid(useThisAsTheLegalName, netid, emplid, approver, reason, expiration, requester);
    }
    
    /**
     * use this to manually kill overrides for a given net id
     *
     * @throws Exception
     */
    public void manuallyDeleteOverrides() throws Exception {
        final String netid = "tst42";
        
        ov.deleteOverridesForNetid(netid, "unittest");
    }
    
    
    /* ----------------------------- helpers and set up ---------------------------------------- */

    /**
     * for counting purposes / consistency when running lots of tests
     * fail the test if given guy has an override.
     * 
     * @param netid
     */
    private void failIfExists(final String netid) throws Exception {
        // The check is inverted: the lookup must throw NotFoundException. Assert.fail throws an
        // AssertionError, which this catch does not take, and any other exception passes up to the
        // test.
        try {
            final PersonInfo thatsWeird = ov.lookupOverridesForNetid(netid);
            Assert.fail("expected NotFoundException but instead got: " +thatsWeird);
            
        } catch( final NotFoundException nfe ) {
            // Uses the logger l, which this class inherits.
            l.info("got an expected/good not-found-exception: " +nfe);
        }
    }
    
    /* ----------------------------- infrastructure ---------------------------------------- */
    
    @BeforeClass
    public static void setUp() throws Exception {
        // get a handle to the idm db
        final Config c = new Config("/unit-test.properties");
        final IdMgtDB idmDb = new IdMgtDB();
        // Properties go to the database handle before any connection is opened.
        idmDb.setProperties(c.getProperties());
        
        // get a connection
        ov = new IdmAttributeOverrideManager();
        ov.setIdmDb(idmDb);
        // Opens one connection for the whole class; Affiliation then loads its types through this
        // same handle, so this call must come first.
        ov.getIdmDb().persistentConnect();

        // loading types for Affiliation class
        Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idmDb);
    }

    @AfterClass
    public static void tearDown() {
        // Closes the connection that setUp opened, after all tests have run.
        ov.getIdmDb().persistentClose();
    }
}
