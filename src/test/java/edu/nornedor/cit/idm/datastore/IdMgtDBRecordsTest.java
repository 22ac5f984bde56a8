package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IdMgtDB's sponsored-NetID forms against the in-memory IdM database of the Oracle stand-in (H2 in Oracle mode, built from sql/idm.sql).
 */
public class IdMgtDBRecordsTest {

    private static IdMgtDB idm;

    @BeforeClass
    public static void openDatabase() throws Exception {
        idm = new IdMgtDB("UT");
        idm.setUrl("jdbc:standin:mem:idm-records");
        idm.setUser("netidmgr");
        idm.setPassword("x");
        idm.persistentConnect();
    }

    @AfterClass
    public static void closeDatabase() {
        idm.finish();
    }

    private static void execute(String sql) throws Exception {
        try (Statement st = idm.getConnection().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    @Test
    public void sponsoredNetidFormToPersonAndProvisioned() throws Exception {
        try {
            idm.lookupSponsoredNetidAppDbInfoByFormId(7);
            Assert.fail();
        } catch (NotFoundException expected) { }
        execute("insert into sponsored_netid_form (form_id, first_name, last_name, sponsor_netid, "
                + "activation_method, ac_address1, ac_city) values (7, 'Pat', 'Doe', 'sp1', 'Postal', "
                + "'2 Elm St', 'Ithaca')");
        Assert.assertEquals("[7]", idm.lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning().toString());
        PersonInfo pi = idm.lookupSponsoredNetidAppDbInfoByFormId(7);
        Assert.assertEquals("Pat Doe", pi.getName().getFullName());
        Assert.assertEquals("sp1", pi.get(PersonInfo.EXCEPTION_SPONSOR_NETID));
        Assert.assertEquals("2 Elm St", pi.getSponsoredNetidAcPostal().getAddr1());
        idm.updateSponsoredNetidAppDbWithNetid(7, "pd7");
        Assert.assertTrue(idm.lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning().isEmpty());
        Assert.assertEquals("Ithaca", idm.lookupSponsoredNetidAcPostalByNetid("pd7").getCity());
        try {
            idm.lookupSponsoredNetidAcPostalByNetid("nobody");
            Assert.fail();
        } catch (NotFoundException expected) { }
    }
}
