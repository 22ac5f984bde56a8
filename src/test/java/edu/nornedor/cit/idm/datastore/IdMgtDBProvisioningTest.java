package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.ContactRecord;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IdMgtDB's provisioning master, positions and contacts against the IdM stand-in database built
 * from sql/idm.sql.
 */
public class IdMgtDBProvisioningTest {

    private static IdMgtDB idm;

    @BeforeClass
    public static void setUp() throws Exception {
        idm = new IdMgtDB("UT");
        idm.setUrl("jdbc:standin:mem:idm-provisioningtest");
        idm.setUser("netidmgr");
        idm.setPassword("x");
        for (String netid : new String[] { "tst101", "tst202" }) {
            ProvisioningRecord pr = new ProvisioningRecord();
            pr.setNetID(netid);
            pr.setEmplID(netid.equals("tst101") ? "9000001" : "9000002");
            pr.setEmployee(true);
            idm.writeProvisioningRecord(pr);
        }
    }

    private static void assertSqlNotFound(Exception e) {
        Assert.assertTrue(e instanceof SQLException);
        Assert.assertEquals(20000, ((SQLException) e).getErrorCode());
    }

    @Test
    public void provisioningRecordRoundTripAndNotFound() throws Exception {
        ProvisioningRecord pr = idm.getProvisioningRecord("tst101");
        pr.setMailRouting("tst101@example.com");
        pr.setActiveStudent(true);
        pr.setActiveEmployee(true);
        pr.setHire_date(new Date(1400000000000L));
        Assert.assertTrue(idm.writeProvisioningRecord(pr));
        ProvisioningRecord back = idm.getProvisioningRecord("tst101");
        Assert.assertEquals("9000001", back.getEmplID());
        Assert.assertEquals("tst101@example.com", back.getMailRouting());
        Assert.assertTrue(back.isActiveStudent() && back.isEmployee() && !back.isStaff());
        Assert.assertEquals(new Date(1400000000000L), back.getHire_date());

        // the name-value form maps back onto the same record (ProvMasterAttributeWriter)
        Map<String, String> nvp = idm.lookupProvMasterRecordAsNameValuePairs("tst101");
        Assert.assertEquals("tst101@example.com", nvp.get("mailrouting"));
        ProvisioningRecord mapped = ProvisioningMaster.mapNameValuePairsToProvisioningRecord(nvp);
        Assert.assertEquals(back.toString(), mapped.toString());
        Assert.assertTrue(mapped.isEmployee() && !mapped.isStaff());
        Assert.assertEquals(back.getHire_date(), mapped.getHire_date());

        Assert.assertEquals("tst101", idm.getNetid("9000001"));
        Assert.assertNull(idm.getNetid("0000000"));
        Assert.assertEquals("9000001", idm.lookupEmplidByNetid("tst101"));
        Assert.assertEquals("tst101", idm.lookupAllNetidsAndEmplidsOfEmployees().get("9000001"));
        try {
            idm.getProvisioningRecord("nobody");
            Assert.fail();
        } catch (Exception e) {
            assertSqlNotFound(e);
        }
        try {
            idm.deleteProvisioningRecord("nobody");
            Assert.fail();
        } catch (NotFoundException expected) {
        }
        try {
            idm.getPrimaryProxyAddressType("tst101");
            Assert.fail();
        } catch (Exception e) {
            assertSqlNotFound(e);
        }
        idm.setPrimaryProxyAddressType("tst202", "C");
        Assert.assertTrue(idm.isCoeaUser("tst202"));
        Assert.assertFalse(idm.isCoeaUser("tst101"));
        try {
            idm.lookupNetidByEmplid("0000000");
            Assert.fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void positionsSynchronizeToTheGivenJobs() throws Exception {
        Job job = new Job();
        job.setPrimary(true);
        job.setEffdt(new Date(1400000000000L));
        // a job as Workday gives it: every key, some of them empty
        for (String key : new String[] { Job.JOB_CODE, Job.JOB_FAMILY, Job.POSITION_ID, Job.POSITION_TITLE,
                Job.BUSINESS_TITLE, Job.JOB_FAMILY_GROUP, Job.JOB_FUNCTION, Job.JOB_PROFILE, Job.EMPLOYEE_TYPE,
                Job.WORKER_TYPE, Job.ORG_ID, Job.ORG_NAME }) {
            job.put(key, key.equals(Job.JOB_FAMILY) ? null : "v " + key);
        }
        idm.synchronizeProvisioningPositions("tst202", "9000002", Arrays.asList(job), "ut");
        List<Job> stored = idm.getProvisioningPositions("tst202");
        Assert.assertEquals(1, stored.size());
        Job expected = (Job) job.makeACopy();
        expected.put(Job.NETID, "tst202");
        expected.put(Job.EMPLID, "9000002");
        Assert.assertTrue(expected.isEquivalentTo(stored.get(0)));
        Assert.assertTrue(idm.lookupNetIDsWithPositions().contains("tst202"));
        idm.synchronizeProvisioningPositions("tst202", "9000002", new ArrayList<Job>(), "ut");
        Assert.assertEquals(0, idm.getProvisioningPositions("tst202").size());
    }

    @Test
    public void contactsWrittenAndDeletedByNetid() throws Exception {
        ContactRecord cr = new ContactRecord();
        cr.setNetID("tst202");
        cr.setTargetAddress("tst202@cmail.campus.example");
        idm.writeContactRecord(cr);
        Assert.assertEquals(Arrays.asList("tst202@cmail.campus.example"),
                idm.lookupContactTargetAddressesByNetid("tst202"));
        idm.deleteContactRefs("tst202");
        Assert.assertTrue(idm.lookupContactTargetAddressesByNetid("tst202").isEmpty());
    }
}
