package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These tests work against live Active Directory. setUp creates the account unittesttst42 once,
 * and tearDown deletes it. Each test expects the account outside CIT-IDM-DeprovisionStaging on
 * entry and must leave it out again, because group membership carries over between tests.
 */
public class IdmDatastoreSyncerAutomatedTests extends TestCase {
    private static IdmDatastoreSyncer syncer = null;
    private static PersonDataOfRecordLookup lookup = null;
    private static ActiveDirectory ad = null;
    
    private static final String fakeTestingUsername = "unittesttst42";
    private static final String fakeTestingFirstname = "Robinidmunittest";
    private static final String fakeTestingLastname = "Testerlyidmunittest";

    
    /* ----------------------------- unit tests ---------------------------------------- */

    @Test
    public void adfsDenyGroupNotRemovedWhenSyncedAsAlumni() throws Exception {
        // validate initial conditions
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));

        // put the fake user into the adfs deny group
        ad.addNetIdToGroup(fakeTestingUsername, "CIT-IDM-DeprovisionStaging");

        // validate initial conditions
        Assert.assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
        
        // process the fake input and invoke the actual tested method with it
        final PersonInfo pi = fakeExceptAdLookup();
        // Alumni with the exchange entitlement must keep the deny-group membership. For that
        // reason this test removes the membership itself afterwards.
        pi.addAffiliation("alumni");
        pi.addCornellEntitlement("exchange");
        syncer.checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi);
        
        // the affiliation is not staff so nothing should have change in ad
        Assert.assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));

        // cleanup
        ad.removeFromAdfsDeny(fakeTestingUsername);

        // ensure cleanup worked
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
    }

    /**
     * This test has no cleanup of its own and relies on the syncer to clear the membership. If the
     * syncer does not, the final assert fails and later tests fail their opening check.
     */
    @Test
    public void adfsDenyGroupIsRemovedWhenSyncedAsStaff() throws Exception {
        // validate initial conditions
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));

        // put the fake user into the adfs deny group
        ad.addNetIdToGroup(fakeTestingUsername, "CIT-IDM-DeprovisionStaging");

        // validate initial conditions
        Assert.assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
        
        // process the fake input and invoke the actual tested method with it
        final PersonInfo pi = fakeExceptAdLookup();
        // No exchange entitlement is added, yet the staff affiliation alone is expected to clear
        // the membership.
        pi.addAffiliation("staff");
        syncer.checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi);
        
        // the affiliation is staff so the deny group membership should be gone
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
    }

    @Test
    public void adfsDenyGroupIsRemovedWhenSyncedAsStudent() throws Exception {
        // validate initial conditions
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));

        // put the fake user into the adfs deny group
        ad.addNetIdToGroup(fakeTestingUsername, "CIT-IDM-DeprovisionStaging");

        // validate initial conditions
        Assert.assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
        
        // process the fake input and invoke the actual tested method with it
        final PersonInfo pi = fakeExceptAdLookup();
        pi.addAffiliation("student");
        syncer.checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi);
        
        // the affiliation is staff or student so back to normal
        Assert.assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
    }
    
    /* ----------------------------- helpers / internal logic ---------------------------------------- */
    
    /**
     * builds a person info from the real ad lookup plus a minimal idm db record for the fake user
     * 
     * @return the merged person info
     * @throws NotFoundException
     * @throws Exception
     */
    private PersonInfo fakeExceptAdLookup() throws NotFoundException, Exception {
        // Only the AD part and a netid are filled. RecordMerger builds the person from this
        // partial bundle.
        final LookupResultBundle bundle = new LookupResultBundle();
        bundle.adInfo = ad.lookupAffiliationsByNetid(fakeTestingUsername);
        bundle.idmDbInfo = new PersonInfo();
        bundle.idmDbInfo.put("Netid", fakeTestingUsername);
        final PersonInfo pi = RecordMerger.dataToPersonInfo(bundle);
        return pi;
    }
    
    /* ----------------------------- infrastructure ---------------------------------------- */
    
    /**
     * connects and creates the fake ad entry used by the tests
     */
    @BeforeClass
    public static void setUp() throws Exception {
        final Config c = new Config("/unit-test.properties");
        lookup = new PersonDataOfRecordLookup(c);
        lookup.persistentConnect();

        syncer = new IdmDatastoreSyncer(c);
        syncer.persistentConnect();
        // The tests make their group changes through the syncer's own AD handle.
        ad = syncer.getAdForTestingOnly();
        
        ad.createEntryNetId(fakeTestingUsername, fakeTestingFirstname, fakeTestingLastname);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // AD cleanup sits inside try so that both connections still close in finally if deleting
        // the entry throws.
        try {
            // cleanup AD first
            if( syncer != null ) syncer.getAdForTestingOnly().deleteEntry(fakeTestingUsername);
            
        } finally {
            // close locally established communication pipes
            if( lookup != null ) lookup.persistentClose();
            // The null checks cover setUp having thrown before these fields were assigned.
            if( syncer != null ) syncer.persistentClose();
        }
    }
}
