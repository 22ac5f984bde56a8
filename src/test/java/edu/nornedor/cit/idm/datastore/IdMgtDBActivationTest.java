package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.servers.AlreadyActivatedException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IdMgtDB areas H and I (NetID activation eligibility, applicant id map) against an in-memory
 * IdM database of the Oracle stand-in (H2 in Oracle mode, built from sql/idm.sql).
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
        try (Statement st = idm.getConnection().createStatement()) {
            st.executeUpdate("insert into shib_netid_activ_vendor (id, entity_id, activateurl, state) "
                    + "values ('COLLEGENET', 'https://idp.example/shibboleth', '/collegenet', 'A')");
        }
    }

    @AfterClass
    public static void closeDatabase() {
        idm.finish();
    }

    private static void logActivation(String netid) throws Exception {
        try (Statement st = idm.getConnection().createStatement()) {
            st.executeUpdate("insert into netid_activation_log (netid, effdt) values ('" + netid + "', sysdate)");
        }
    }

    @Test
    public void shibEligibilityNotFoundAmbiguousAndAlreadyActivated() throws Exception {
        ShibNetidActivationIdentityProvider idp = idm.lookupShibIdentityProviderInfoById("COLLEGENET");
        try {
            idm.lookupShibIdentityProviderInfoById("nope");
            Assert.fail();
        } catch (NotFoundException expected) { }
        try {
            idm.lookupNetidByShibExternalIdForActivation("ext1", idp);
            Assert.fail();
        } catch (NotFoundException expected) { }
        // a second admit term updates the one row
        idm.enableForShibNetidActivation("sa1", "100", "ext1", idp, "1001");
        idm.enableForShibNetidActivation("sa1", "100", "ext1", idp, "1002");
        Assert.assertEquals("sa1", idm.lookupNetidByShibExternalIdForActivation("ext1", idp));
        Assert.assertEquals("1002", idm.lookupShibActivationEligibilityByNetid("sa1").getAdmitTerm());
        idm.enableForShibNetidActivation("sa2", "", "ext1", idp, "");
        try {
            idm.lookupNetidByShibExternalIdForActivation("ext1", idp);
            Assert.fail();
        } catch (MultipleRecordsException expected) { }
        logActivation("sa1");
        try {
            idm.lookupShibActivationEligibilityByNetid("sa1");
            Assert.fail();
        } catch (AlreadyActivatedException expected) { }
        Assert.assertEquals("", idm.lookupShibActivationEligibilityByNetid("sa2").getEmplid());
    }

    @Test
    public void shibInfoFromPeoplesoftNeedsAnEligibleProgramAndOneExternalId() throws Exception {
        PersonInfo pi = new PersonInfo();
        pi.put("Emplid", "200");
        pi.put("Academic Career", "GR");
        pi.put("Academic Program", "CEGR");
        try {
            idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, "2559");
            Assert.fail();
        } catch (NotFoundException expected) {
            Assert.assertTrue(expected.getMessage().startsWith(
                    "Not a student in a program which makes use of shibboleth activation"));
        }
        pi.put("Academic Program", "ENGR");
        try {
            idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, "2559");
            Assert.fail();
        } catch (NotFoundException expected) { }
        try (Statement st = idm.getConnection().createStatement()) {
            st.executeUpdate("insert into ps_external_system (emplid, external_system, external_system_id) "
                    + "values ('200', 'COLLEGENET', '5001')");
            Assert.assertEquals("5001", idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, "2559").getExternalId());
            st.executeUpdate("insert into ps_external_system (emplid, external_system, external_system_id) "
                    + "values ('200', 'COLLEGENET', '5002')");
        }
        try {
            idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, "2559");
            Assert.fail();
        } catch (MultipleRecordsException expected) { }
    }

    @Test
    public void applidEligibilityNotFoundAndAlreadyActivated() throws Exception {
        try {
            idm.lookupApplidActivationEligibilityByNetid("aa1");
            Assert.fail();
        } catch (NotFoundException expected) { }
        idm.enableForApplidNetidActivation("aa1", "300", "app1", "1001");
        idm.enableForApplidNetidActivation("aa1", "300", "app1", "1002");
        Assert.assertEquals("aa1", idm.lookupNetidByApplidForActivation("app1"));
        Assert.assertEquals(1, idm.lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince("1002",
                new java.util.Date(System.currentTimeMillis() + 1000)).size());
        logActivation("aa1");
        try {
            idm.lookupNetidByApplidForActivation("app1");
            Assert.fail();
        } catch (AlreadyActivatedException expected) { }
        idm.recordApplidNetidAuthentcation("aa1", "app1");
        Assert.assertEquals(1, idm.lookupApplidNetidAcAuthenticationHistory("aa1").size());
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
