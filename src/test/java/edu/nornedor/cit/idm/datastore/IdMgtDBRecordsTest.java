package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IdMgtDB areas J to O (terms, postal queue, e-mail history, sponsored-NetID forms, name
 * overrides, job control) against the in-memory IdM database of the
 * Oracle stand-in (H2 in Oracle mode, built from sql/idm.sql).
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
    public void termsAndPeoplesoftDerivedData() throws Exception {
        execute("insert into ps_term_tbl (strm, descr, term_begin_dt, term_end_dt) "
                + "values ('2999', 'Fall 2099', sysdate - 10, sysdate + 100)");
        execute("insert into ps_acad_prog (emplid, prog_status, admit_term) values ('400', 'AC', '2999')");
        Assert.assertEquals("Fall 2099", idm.lookupRecentTermList().get(0).getLabel());
        Assert.assertEquals("Fall 2099", idm.lookupTerms().get("2999"));
        Assert.assertEquals("[400]", idm.lookupNewStudentList("2999").toString());
        Assert.assertEquals(1, idm.refreshStudentsCurrentPS());
        try {
            idm.lookupUndergradAdmitTypeByEmplid("400");
            Assert.fail();
        } catch (NotFoundException expected) { }
        Assert.assertEquals("", idm.lookupEmpIdProvForTermEntry("st4").getTerm());
        idm.createEmpIdProvForTermEntry("400", "2999", "st4");
        Assert.assertEquals("2999", idm.lookupEmpIdProvForTermEntry("st4").getTerm());
    }

    @Test
    public void postalQueueKeepsStudentEmployeeAndSponsoredApart() throws Exception {
        idm.createStudentPostalQEntry("pq1", "2999", "FB", "ut");
        idm.createEmployeePostalQEntry("pq2", "employee-x", "FB", "ut");
        idm.createSponsoredNetidPostalQEntry("pq3", "BA", "ut");
        List<PostalQInfo> students = idm.lookupStudentPostalQUnProcessedByTerm("2999");
        Assert.assertEquals(1, students.size());
        Assert.assertTrue(students.get(0).isProvAsStudent());
        Assert.assertEquals(1, idm.lookupEmployeePostalQUnProcessed().size());
        List<PostalQInfo> both = idm.lookupEmployeeAndSponsoredNetidPostalQUnProcessed();
        Assert.assertEquals(2, both.size());
        Assert.assertEquals(both, idm.lookupEmployeeAndSponsoredNetidPostalQUnProcessed());
        Assert.assertFalse(idm.userWasRecentlyProcessedFromPostalQueue("pq3"));
        idm.markEmployeeProcessedInPostalQ("pq3");
        Assert.assertTrue(idm.userWasRecentlyProcessedFromPostalQueue("pq3"));
        Assert.assertEquals(1, idm.lookupEmployeeAndSponsoredNetidPostalQUnProcessed().size());
        idm.markStudentProcessedInPostalQ("pq1");
        Assert.assertTrue(idm.lookupStudentPostalQUnProcessedByTerm("2999").isEmpty());

        Address address = new Address();
        address.addAddrLine("1 Main St");
        address.put(Address.CITY, "Ithaca");
        Date before = new Date(System.currentTimeMillis() - 2000);
        idm.createEmployeePostalHistoryEntry("pq2", address, "FB", "employee-x", "ut", false);
        Assert.assertEquals("Ithaca", idm.lookupPostalHistory("pq2").get(0).getCity());
        Assert.assertTrue(idm.lookupPostalHistorySince(before).contains("pq2"));
        Assert.assertTrue(idm.lookupPostalHistorySince(new Date()).isEmpty());
    }

    @Test
    public void emailHistoryRoundTrip() throws Exception {
        idm.createStudentEmailHistoryEntry("eh1", "eh1@mail.example", "SH", "2999", "ut");
        EmailHistoryInfo info = idm.lookupEmailHistory("eh1").get(0);
        Assert.assertEquals("SH", info.getType());
        Assert.assertEquals("2999", info.getTerm());
        idm.deleteAllEmailHistoryEntries("eh1");
        Assert.assertTrue(idm.lookupEmailHistory("eh1").isEmpty());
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

    @Test
    public void nameOverrideVisibleOnlyWhileInEffect() throws Exception {
        Name name = new Name("Robin", "", "Testerly");
        name.setLegalNameFlag(true);
        Date tomorrow = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        idm.addPriNameOverride("no1", "500", name, "ap", "test", tomorrow, null, "ut");
        try {
            idm.lookupPriNameOverride("no1");
            Assert.fail();
        } catch (NotFoundException expected) { }
        idm.addPriNameOverride("no1", "500", name, "ap", "test", new Date(), null, "ut");
        Name found = idm.lookupPriNameOverride("no1");
        Assert.assertEquals("Robin Testerly", found.getFullName());
        Assert.assertTrue(found.isLegalName());
        idm.expirePriNameOverride("no1", "ut");
        try {
            idm.lookupPriNameOverride("no1");
            Assert.fail();
        } catch (NotFoundException expected) { }
        idm.deletePriNameOverride("no1");
        try {
            idm.deletePriNameOverride("no1");
            Assert.fail();
        } catch (NotFoundException expected) { }
    }

    @Test
    public void jobControlNotFoundThenWrittenAndUpdated() throws Exception {
        try {
            idm.getJobControl("ZZ");
            Assert.fail();
        } catch (NotFoundException expected) { }
        idm.writeJobControl(new JobControl("ZZ", "20200101 00:00:00", "first", "2020/01/01 00:00:00", null));
        idm.writeJobControl(new JobControl("ZZ", "20200102 00:00:00", "second", "2020/01/02 00:00:00", null));
        JobControl jc = idm.getJobControl("ZZ");
        Assert.assertEquals("2020/01/02 00:00:00", jc.getRunTime());
        Assert.assertEquals("20200102 00:00:00", jc.getJobControl());
        Assert.assertNotNull(jc.getCurrentTime());
    }
}
