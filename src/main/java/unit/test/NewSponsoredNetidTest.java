/*
 * Exercises the NewSponsoredNetid batch job against the services and data named in
 * unit-test.properties. One static job is built, initialised and connected in setUp before the
 * tests and closed in tearDown after them, so every test shares that job and its connection. Most
 * tests pass when the call does not throw. The negative tests expect a NotFoundException or a web
 * service failure message. Methods without @Test act on fixed form ids and run only when invoked
 * by hand.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.NewSponsoredNetid;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class NewSponsoredNetidTest
    extends TestCase
{
    private static NewSponsoredNetid job = null;

    /**
     * Passed as the requesting netid to the calls that take one.
     */
    private static String netidMakingThisRequest = "unittest";


    @Test
    public void ping()
        throws Exception
    {
        // Only an exception fails this test; the returned time is just logged in milliseconds.
        l.info("ping: " + job.ping() + "ms");
    }

    @Test
    public void loadSponsoredNetidsInNeedOfProv()
        throws Exception
    {
        // The queue is loaded before getFormIdsNeedingProvisioning is read, the same order
        // verboseDumpInfoForAllPeopleInQueue uses.
        job.loadSponsoredNetidsInNeedOfProv();

        // simple bare bones smoke test
        List<Integer> list = job.getFormIdsNeedingProvisioning();
        l.info("found " + list.size() + " form_id's: " + list);
    }

    @Test
    public void sendTextMessageActivationEmail()
        throws Exception
    {
        String toAddress = "abc12@mail.example";
        String netid = "abc12";
        // Uses a placeholder token; the test passes when the send returns without throwing.
        job.sendTextMessageActivationEmail(toAddress, netid, "some-fake-token", netidMakingThisRequest);
    }

     
    @Test
    public void provForTextMessageActivation_missingPhone()
        throws Exception
    {
        PersonInfo pi = new PersonInfo();
        pi.put("Netid", "abc12");
 
        EmailAddress email = new EmailAddress("abc12@mail.example");
        // The email flag key is spelled "Sponsored Netid Activation", while the phone flag uses
        // "Sponsored NetID Activation"; every test here keeps both spellings as they are.
        email.putBoolean("Sponsored Netid Activation", true);
        pi.addEmail(email);

        try
        {
            // Only a NotFoundException counts as a pass. Any other exception propagates, and the
            // AssertionError from Assert.fail is not caught by this catch.
            job.provForTextMessageActivation(pi, netidMakingThisRequest);
            Assert.fail("didn't get the expected exception for missing phone");
        }
        catch (NotFoundException nfe)
        {
            l.info("got the expected exception: " + nfe);
        }
    }

     
    @Test
    public void provForTextMessageActivation_missingEmail()
        throws Exception
    {
        PersonInfo pi = new PersonInfo();
        pi.put("Netid", "abc12");
        
        PhoneNumber cellNumber = new PhoneNumber();
        cellNumber.put("Country Code", "001");
        cellNumber.put("Area Code", "555");
        cellNumber.put("Number", "555-0100");
        cellNumber.putBoolean("Sponsored NetID Activation", true);
        pi.addPhone(cellNumber);

        try
        {
            // The phone is present and the email is absent, so a NotFoundException is expected
            // here.
            job.provForTextMessageActivation(pi, netidMakingThisRequest);
            Assert.fail("didn't get the expected exception for missing phone");
        }
        catch (NotFoundException nfe)
        {
            l.info("got the expected exception: " + nfe);
        }
    }

    
    @Test
    public void provForTextMessageActivation()
        throws Exception
    {
        PersonInfo pi = new PersonInfo();
        pi.put("Netid", "abc12");
        
        EmailAddress email = new EmailAddress("abc12@mail.example");
        email.putBoolean("Sponsored Netid Activation", true);
        pi.addEmail(email);

        PhoneNumber cellNumber = new PhoneNumber();
        cellNumber.put("Country Code", "001");
        cellNumber.put("Area Code", "555");
        cellNumber.put("Number", "555-0100");
        cellNumber.putBoolean("Sponsored NetID Activation", true);
        pi.addPhone(cellNumber);

        // With both an email and a phone flagged for activation, the call is expected to finish
        // without throwing.
        job.provForTextMessageActivation(pi, netidMakingThisRequest);
    }

    // run by hand against an existing form
    public void manuallyProvForTextMessageActivation()
        throws Exception
    {
        // Form 24062 has to exist in the configured data; the person found for it is then
        // provisioned for text message activation.
        int formId = 24062;
        PersonInfo pi = job.lookupPersonInfoByFormId(formId);
        job.provForTextMessageActivation(pi, netidMakingThisRequest);
    }


    @Test
    public void lookupPersonInfoByFormId()
        throws Exception
    {
        // Form id 1 has to exist, since a NotFoundException here fails the test.
        PersonInfo info = job.lookupPersonInfoByFormId(1);
        l.info(info.allToString());
    }

    @Test
    public void lookupPersonInfoByFormId_notFound()
        throws Exception
    {
        try
        {
            // A negative form id serves as one with no match, so a NotFoundException is required.
            PersonInfo info = job.lookupPersonInfoByFormId(-1);
            Assert.fail("expected exception but got: " + info);
        }
        catch (NotFoundException nfe)
        {
            l.info("correctly got expected exception: " + nfe);
        }
    }


    @Test
    public void verboseDumpInfoForAllPeopleInQueue()
        throws Exception
    {
        job.loadSponsoredNetidsInNeedOfProv();
        List<Integer> list = job.getFormIdsNeedingProvisioning();
        l.info("found " + list.size() + " form_id's: " + list);

        int doneSoFar = 0;
        int alreadyHaveNetids = 0;
        int automatedTestUsers = 0;
        for (Integer formId : list)
        {
            // The post-increment logs a zero-based index: with three forms the lines read 0, 1 and
            // 2 of 3, and doneSoFar ends at 3.
            l.info("formId " + doneSoFar++ + " of " + list.size() + " ...");
            PersonInfo info = job.lookupPersonInfoByFormId(formId);

            l.info(info.allToString());
            // A form counts as already having a netid only when the value is non-null and
            // non-empty.
            if (info.getNetid() != null &&
                 !info.getNetid().isEmpty())
            {
                alreadyHaveNetids ++;
            }
            // The full name must match exactly, so a name differing only in case or spacing is not
            // counted.
            if (info.getName().getFullName().equals("Automated Test User"))
            	automatedTestUsers ++;
        }
        l.info("total number: " + doneSoFar);
        l.info("already have netids:" + alreadyHaveNetids);
        l.info("automated test users:" + automatedTestUsers);

        // none of the queued forms should belong to automated test users
        Assert.assertEquals(0, automatedTestUsers);
    }


    // run by hand to provision a single form
    public void manuallyProvisionByFormId()
        throws Exception
    {
        // Provisions the fixed form 146056 through the form-id overload of provisionNetidFor.
        int formId = 146056;
        job.provisionNetidFor(formId);
    }




    @Test
    public void provisionMockPerson()
        throws Exception
    {
        // create mock rendition of a person we'd be provisioning
        PersonInfo mock = new PersonInfo();

        Name name = new Name();
        name.put("First", "firstTest");
        name.put("Middle", "middleTest");
        name.put("Last", "lastTest");
        mock.addName(name);

        mock.put("Exception Sponsor's Netid", "abc12");
        // The renewal date is the moment the test runs.
        mock.putDate("Exception Renewal Date", new Date());

        PhoneNumber cellNumber = new PhoneNumber();
        cellNumber.put("Country Code", "001");
        cellNumber.put("Area Code", "555");
        cellNumber.put("Number", "555-0100");
        cellNumber.putBoolean("Sponsored NetID Activation", true);
        mock.addPhone(cellNumber);

        Address postalAddr = new Address();
        postalAddr.addAddrLine("Room 100");
        postalAddr.addAddrLine("1 Example Ave");
        postalAddr.put("City", "Sampletown");
        postalAddr.put("State", "NY");
        postalAddr.put("Postal Code", "00000");
        postalAddr.put("Country Code", "USA");
        postalAddr.putBoolean("Sponsored NetID Activation", true);
        mock.addAddress(postalAddr);

        EmailAddress email = new EmailAddress("abc12@mail.example");
        email.putBoolean("Sponsored Netid Activation", true);
        mock.addEmail(email);
        mock.put("Provisioning Master source", "M");

        // No netid is set on the mock beforehand; the log line shows whatever netid the PersonInfo
        // holds once provisioning returns.
        job.provisionNetidFor(mock);


        l.info("got netid: " + mock.getNetid());
    }


    @Test
    public void invokeSponsoredNetidProvisioningCompletedWebService_badOneFails()
        throws Exception
    {
        try
        {
            // an obviously bad one will fail
            // and the test will pass because it fails
            job.invokeSponsoredNetidProvisioningCompletedWebService(-1, "abc12");
            Assert.fail("didn't get the expected exception for bad id");
        }
        catch (Exception ex)
        {
            l.info("failed with exception: " + ex);

            // verify it failed because the web service reported failure,
            // not because of some other exception
            Assert.assertTrue(ex.getMessage().contains("web service failed to return successful"));
        }
    }

    @Test
    public void invokeSponsoredNetidProvisioningCompletedWebService()
        throws Exception
    {
        job.invokeSponsoredNetidProvisioningCompletedWebService(-1, "abc12");
    }

    // BOILERPLATE
    @BeforeClass
    static public void setUp()
        throws Exception
    {
        // If init returns false, getFreshInstance throws before persistentConnect is reached, and
        // the tests in the class do not run.
        job = getFreshInstance();
        job.persistentConnect();
    }

    @AfterClass
    public static void tearDown()
    {
        job.persistentClose();
    }

    private static NewSponsoredNetid getFreshInstance()
        throws Exception
    {
        Config c = new Config("/unit-test.properties");
        NewSponsoredNetid obj;

        obj = new NewSponsoredNetid();
        // Properties are set before init is called, and a false return from init becomes an
        // exception, so callers never get a job whose init failed.
        obj.setProperties(c.getProperties());

        if (obj.init() == false)
            throw new Exception("init returned false during test getInstance() ");
        return obj;
    }
}
