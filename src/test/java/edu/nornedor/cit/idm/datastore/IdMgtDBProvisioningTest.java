/*
 * Runs IdMgtDB's provisioning calls on an in-memory database named for this class. setUp writes
 * two employee records, tst101 and tst202, once for all the tests. The tests then check lookups of
 * missing records, positions that follow a given job list, and contacts written and deleted by
 * NetID. The tests share those rows, so the position and contact tests both use tst202 and each
 * removes what it added.
 */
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
        // Each NetID gets its own fixed emplid; the positions test passes tst202's emplid back.
        for (String netid : new String[] { "tst101", "tst202" }) {
            ProvisioningRecord pr = new ProvisioningRecord();
            pr.setNetID(netid);
            pr.setEmplID(netid.equals("tst101") ? "9000001" : "9000002");
            pr.setEmployee(true);
            idm.writeProvisioningRecord(pr);
        }
    }

    /**
     * Some lookups pass the database error straight through: an SQLException with error code
     * 20000, not a NotFoundException.
     */
    private static void assertSqlNotFound(Exception e) {
        Assert.assertTrue(e instanceof SQLException);
        Assert.assertEquals(20000, ((SQLException) e).getErrorCode());
    }

    @Test
    public void unknownRecordsAreNotFound() throws Exception {
        // Missing records fail in two ways: getProvisioningRecord and getPrimaryProxyAddressType
        // throw the SQL error, while deleteProvisioningRecord and lookupNetidByEmplid throw
        // NotFoundException.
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
            // tst101 exists, but setUp gave it no proxy address, so this lookup also fails with
            // the SQL error.
            idm.getPrimaryProxyAddressType("tst101");
            Assert.fail();
        } catch (Exception e) {
            assertSqlNotFound(e);
        }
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
            // JOB_FAMILY is null and every other key holds v plus the key name, so the round trip
            // is also checked for a null field.
            job.put(key, key.equals(Job.JOB_FAMILY) ? null : "v " + key);
        }
        // Syncing to a one-job list must store exactly that job for tst202.
        idm.synchronizeProvisioningPositions("tst202", "9000002", Arrays.asList(job), "ut");
        List<Job> stored = idm.getProvisioningPositions("tst202");
        Assert.assertEquals(1, stored.size());
        // A stored position also carries the NetID and emplid, so the copy gets both before the
        // comparison.
        Job expected = (Job) job.makeACopy();
        expected.put(Job.NETID, "tst202");
        expected.put(Job.EMPLID, "9000002");
        Assert.assertTrue(expected.isEquivalentTo(stored.get(0)));
        // Syncing to an empty list removes every stored position for the NetID.
        idm.synchronizeProvisioningPositions("tst202", "9000002", new ArrayList<Job>(), "ut");
        Assert.assertEquals(0, idm.getProvisioningPositions("tst202").size());
    }

    @Test
    public void contactsWrittenAndDeletedByNetid() throws Exception {
        ContactRecord cr = new ContactRecord();
        cr.setNetID("tst202");
        cr.setTargetAddress("tst202@cmail.campus.example");
        // The record carries only the NetID and the target address.
        idm.writeContactRecord(cr);
        Assert.assertEquals(Arrays.asList("tst202@cmail.campus.example"),
                idm.lookupContactTargetAddressesByNetid("tst202"));
        // Deleting by NetID must leave an empty list, not null, since isEmpty is called on it.
        idm.deleteContactRefs("tst202");
        Assert.assertTrue(idm.lookupContactTargetAddressesByNetid("tst202").isEmpty());
    }
}
