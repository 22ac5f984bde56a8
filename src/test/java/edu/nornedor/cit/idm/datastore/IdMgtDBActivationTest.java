package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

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
        idm.persistentConnect();
    }

    @AfterClass
    public static void closeDatabase() {
        idm.finish();
    }

    @Test
    public void appIdMapPromoteResetAndNotFound() throws Exception {
        try {
            idm.lookupAppIdMapInfoByAppId("app9");
            Assert.fail();
        } catch (NotFoundException expected) { }
        idm.createAppIdMapEntry("app9", "900", "am9", true);
        Assert.assertTrue(idm.lookupAppIdMapInfoByNetId("am9").isAppIdOnly());
        Assert.assertEquals(1, idm.updateAppIdMapByNetId("am9"));
        AppIdMapInfo info = idm.lookupAppIdMapInfoByAppId("app9");
        Assert.assertFalse(info.isAppIdOnly());
        idm.resetAppIdMapByNetId("am9");
        Assert.assertTrue(idm.lookupAppIdMapInfoByAppId("app9").isAppIdOnly());
        idm.deleteAppMapIdEntry("am9");
        try {
            idm.lookupAppIdMapInfoByNetId("am9");
            Assert.fail();
        } catch (NotFoundException expected) { }
    }
}
