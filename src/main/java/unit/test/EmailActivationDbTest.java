package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.datastore.EmailActivationDb;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("ThrowablePrintedToSystemOut")
public class EmailActivationDbTest extends TestCase
{
    /**
     * Each run of bigWholeLifecycleTest adds one history row for this netid, while the pending
     * table ends where it started.
     */
    private static final String netid = "tst01test";
    private static EmailActivationDb db = null;
    
    @Test
    public void bigWholeLifecycleTest()
        throws Exception
    {
        // fails if the test netid somehow already has a pending record
        try
        {
            // If an earlier run stopped before markCompletedByNetid, its pending record is still
            // there and this test fails until it is cleared.
            EmailActivationInfo thingThatShouldNotBe = db.lookupPendingEmailActivationRecordByNetid( netid);
            Assert.fail("expected there to be no pending records, but we found: "+thingThatShouldNotBe);
        }

        catch( NotFoundException e) { /* good */ }

        // Sizes are snapshotted first so later checks compare deltas, not absolute counts; rows
        // written by others meanwhile break the +1 checks.
        List<EmailActivationInfo> origHistory = db.lookupEmailActivationHistoryByNetid( netid);
        List<EmailActivationInfo> origPending = db.lookupAllPendingEmailActivationRecords();

        db.createEmailActivationRecord( netid, Affiliation.getAffiliationFactory().createFromDirectoryType("staff"), new Date());

        // read back the record we just wrote.  make sure all columns are as expected.
        EmailActivationInfo newRec = db.lookupPendingEmailActivationRecordByNetid( netid);

        Assert.assertEquals( netid, newRec.getNetid());
        Assert.assertEquals( "staff", newRec.getAffiliation().getType());
        Assert.assertEquals( EmailActivationInfo.Status.PENDING, newRec.getStatus());
        // Both sides go through DateFormatConverter.truncate, so only what truncate keeps has to
        // match the run time.
        Assert.assertEquals( DateFormatConverter.truncate( new Date()), DateFormatConverter.truncate( newRec.getProvisioningDate()));
        // Expects the scramble date 14 days after creation, e.g. a record made on the 3rd of a
        // month is due on the 17th.
        Assert.assertEquals( DateFormatConverter.truncate( createDateXDaysFromNow(14)), DateFormatConverter.truncate( newRec.getDateOnWhichWillScrableIfI9NotDone()));

        // read back the list of pending records, assert that the table size has been incremented by 1
        List<EmailActivationInfo> newPending = db.lookupAllPendingEmailActivationRecords();
        Assert.assertEquals( origPending.size()+1, newPending.size());
        // Assumes the new record sorts last in the pending list; comparing toString checks every
        // field at once.
        Assert.assertEquals( newPending.get( newPending.size()-1).toString(), newRec.toString());
        Assert.assertEquals( netid, newPending.get( newPending.size()-1).getNetid());

        // read back the history table for this netid, assert that it has a new record
        List<EmailActivationInfo> newHistory = db.lookupEmailActivationHistoryByNetid( netid);
        Assert.assertEquals( origHistory.size()+1, newHistory.size());
        // The new record is also expected to be the last history entry.
        Assert.assertEquals( newHistory.get( newHistory.size()-1).toString(), newRec.toString());

        // mark the record we made completed
        db.markCompletedByNetid( netid);

        // read back from the pending table again, assert that there are no pending records
        try
        {
            EmailActivationInfo thingThatShouldNotBe = db.lookupPendingEmailActivationRecordByNetid( netid);
            Assert.fail("expected there to be no pending records, but we found: "+thingThatShouldNotBe);
        }

        catch( NotFoundException e) { /* good */ }

        // read back the list of pending records, assert that the table size is back to original
        List<EmailActivationInfo> afterAfterPending = db.lookupAllPendingEmailActivationRecords();
        Assert.assertEquals( origPending.size(), afterAfterPending.size());

        // read back the history table, assert that we have a record with "COMPLETED" status
        List<EmailActivationInfo> afterAfterHistory = db.lookupEmailActivationHistoryByNetid( netid);
        // Completing changes the status of the existing history row instead of adding one, so the
        // count stays at the original plus one.
        Assert.assertEquals( origHistory.size()+1, afterAfterHistory.size());
        EmailActivationInfo newestHistory = afterAfterHistory.get( afterAfterHistory.size()-1);
        Assert.assertEquals( netid, newestHistory.getNetid());
        Assert.assertEquals( "staff", newestHistory.getAffiliation().getType());
        Assert.assertEquals( EmailActivationInfo.Status.COMPLETED, newestHistory.getStatus());
        Assert.assertEquals( DateFormatConverter.truncate( new Date()), DateFormatConverter.truncate( newestHistory.getProvisioningDate()));
        Assert.assertEquals( DateFormatConverter.truncate( createDateXDaysFromNow(14)), DateFormatConverter.truncate( newestHistory.getDateOnWhichWillScrableIfI9NotDone()));
    }

    @Test
    public void lookupAllPendingEmailActivationRecords() throws Exception
    {
        List<EmailActivationInfo> list = db.lookupAllPendingEmailActivationRecords();
        l.info("EmailActivationInfo records in pending status ("+list.size()+"):");
        for( EmailActivationInfo row: list) {
            l.info( row);
        }
    }

    @SuppressWarnings("JUnitTestMethodWithNoAssertions")
    public void manuallyProvisionOrCancelForEmailActivation() throws Exception  // annotate with @Test to use
    {
        String netid = "tst01";
        Affiliation affiliation = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
        db.createEmailActivationRecord( netid, affiliation, new Date());
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        Config c = new Config("/unit-test.properties");
        IdMgtDB idmdb = new IdMgtDB();
        idmdb.setProperties( c.getProperties());
        db = new EmailActivationDb();
        db.setIdmDb( idmdb);
        // One persistent connection serves every test; it is opened once here and closed in
        // tearDown.
        db.getIdmDb().persistentConnect();
    }

    @AfterClass
    public static void tearDown()
    {
        // Runs after all tests, even failed ones, so the connection is always released.
        db.getIdmDb().persistentClose();
    }
}
