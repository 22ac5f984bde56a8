/*
 * Creates an applicant id map entry linking app9 to am9, promotes it by NetID, then resets it,
 * checking the app-id-only flag after each step.
 */
package edu.nornedor.cit.idm.datastore;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IdMgtDB's applicant id map against an in-memory IdM database of the Oracle stand-in (H2 in
 * Oracle mode, built from sql/idm.sql).
 */
public class IdMgtDBActivationTest {

    private static IdMgtDB idm;

    @BeforeClass
    public static void openDatabase() throws Exception {
        idm = new IdMgtDB("UT");
        idm.setUrl("jdbc:standin:mem:idm-activation");
        idm.setUser("netidmgr");
        idm.setPassword("x");
        // A single persistent connection serves the whole class, and finish() in closeDatabase
        // releases it.
        idm.persistentConnect();
    }

    @AfterClass
    public static void closeDatabase() {
        idm.finish();
    }

    @Test
    public void appIdMapPromoteAndReset() throws Exception {
        idm.createAppIdMapEntry("app9", "900", "am9", true);
        // Exactly one row, the entry just created, is updated for am9, which turns its app-id-only
        // flag off.
        Assert.assertEquals(1, idm.updateAppIdMapByNetId("am9"));
        Assert.assertFalse(idm.lookupAppIdMapInfoByAppId("app9").isAppIdOnly());
        // Resetting by NetID turns the flag back on for the same entry.
        idm.resetAppIdMapByNetId("am9");
        Assert.assertTrue(idm.lookupAppIdMapInfoByAppId("app9").isAppIdOnly());
    }
}
