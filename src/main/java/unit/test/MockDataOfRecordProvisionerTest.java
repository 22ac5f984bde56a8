/*
 * Tests MockDataOfRecordProvisioner by building a fresh instance from unit-test.properties through
 * getInstance and feeding it a text stream made by makeFakeStream. The tests then check the parsed
 * bundle, run the full process path, or insert and remove alias records. Netids and emplids come
 * from timestamp formats, so each run uses ids not seen in earlier runs. The two helper methods
 * without @Test provision skeletal netids or a fixed alias record, and run only when called
 * directly. The fields are the only state the methods share: two date formats and the requester
 * name used for deletes.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.fimtest.MockDataOfRecordProvisioner;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MockDataOfRecordProvisionerTest
    extends TestCase
{
    /**
     * Yields "tst" followed by fourteen digits, year through second, so netids made in different
     * seconds differ.
     */
    private SimpleDateFormat netidFmt = new SimpleDateFormat("'tst'yyyyMMddHHmmss");
    /**
     * Yields "9" followed by two digits each for the day of month, the minute (lowercase mm) and
     * the second, giving a seven-character emplid.
     */
    private SimpleDateFormat emplidFmt = new SimpleDateFormat("'9'ddmmss");
    /**
     * Passed as the requesting netid when the alias tests delete the record they created.
     */
    private String netidMakingThisRequest = "unittest";

    @Test
    public void readIntoLookupBundle()
    {
        try
        {
            // move to a new clock tick before generating the ids
            Thread.sleep(1);
            // Each test builds its own provisioner, so no parsed state carries from one test to
            // the next.
            MockDataOfRecordProvisioner obj = getInstance();

            String emplid = emplidFmt.format(new Date());
            String netid = netidFmt.format(new Date());

            // create a bogus stream that will look exactly
            // like the return from external data of record system
            InputStream inStream = null;
            try
            {
                // The same netid and emplid go into both the WD and the PS block, so each pair of
                // assertions below expects one value from both records.
                inStream = makeFakeStream(netid, emplid);

                // The stream is set first, then readIntoLookupBundle parses it, and only after
                // that is getBundle read.
                obj.setInputStream(inStream);
                obj.readIntoLookupBundle();
                
                LookupResultBundle bundle = obj.getBundle();
                Assert.assertEquals(netid, bundle.workdayInfo.getNetid());
                Assert.assertEquals(netid, bundle.psInfo.getNetid());
                Assert.assertEquals(emplid, bundle.workdayInfo.getEmplid());
                Assert.assertEquals(emplid, bundle.psInfo.getEmplid());
                // The expected full name joins First, Middle and Last with single spaces, and the
                // empty Prefix line adds nothing.
                Assert.assertEquals("Alexwd Morganwd Samplewd", bundle.workdayInfo.getName().getFullName());
                Assert.assertEquals("Alexps Morganps Sampleps", bundle.psInfo.getName().getFullName());
            }
            finally
            {
                // The null check covers makeFakeStream not having returned; the stream is closed
                // whether or not an assertion fails.
                if (inStream != null)
                    inStream.close();
            }
        }
        catch (Exception e)
        {
            unexpectedException(e);
        }
    }


    @Test
    public void wholeShebangSmokeTest()
    {
        try
        {
            // move to a new clock tick before generating the ids
            Thread.sleep(1);
            MockDataOfRecordProvisioner obj = getInstance();

            String emplid = emplidFmt.format(new Date());
            String netid = netidFmt.format(new Date());

            // create a bogus stream that will look exactly
            // like the return from external data of record system
            InputStream inStream = null;
            try
            {
                inStream = makeFakeStream(netid, emplid);

                obj.setInputStream(inStream);
                // process() runs the whole path on the stream; there are no assertions, so the
                // test passes as long as nothing throws.
                obj.process();
            }
            finally
            {
                if (inStream != null)
                    inStream.close();
            }
        }
        catch (Exception e)
        {
            unexpectedException(e);
        }
    }


    // sa026 through sa030 are provisioned as exceptions;
    // the associate list is currently empty
    public void makeSomeSaSbScNetidsForWth1()
    	throws Exception
    {
        // Without @Test, and with a throws clause in place of a catch, this method runs only when
        // called directly, and any failure goes to its caller.
        List<String> exceptionNetids = new ArrayList<String>();
    	for (int i=26; i<=30; i++)
    	{
    	    // %03d pads to three digits and %n appends a line separator that trim() removes, so
    	    // i=26 gives "026" and the netid "sa026".
    	    exceptionNetids.add("sa" + String.format("%03d%n", i).trim());
    	}

        List<String> associateNetids = new ArrayList<String>();

        MockDataOfRecordProvisioner obj = getInstance();

        l.info("exceptions: " + exceptionNetids);
        l.info("associates: " + associateNetids);

        for (String exceptionNetid : exceptionNetids)
        {
            PersonInfo exceptionPi = new PersonInfo();
            exceptionPi.put("Netid", exceptionNetid);
            exceptionPi.addName(new Name("SaSbScTestA", "", "abc12140902"));
            exceptionPi.put("Provisioning Master source", "M");
            
            // ask mock to enter the alias record in the alias class
            obj.insertIntoAliasIfNotAlreadyThere(exceptionPi.getNetid(), "", exceptionPi.getName());

            // In each pass, provisioning follows the alias insert for the same netid.
            obj.getProvForTesting().provisionSkeletalNetid(
                                             exceptionPi,
                                             Affiliation.getAffiliationFactory()
                                                        .createFromDirectoryType("exception - w/sponsor"),
                                             "abc12");
        }

        // The list is empty, so this loop does not run; netids added to the list would be
        // provisioned the same way under the "associate" directory type.
        for (String associateNetid : associateNetids)
        {
            PersonInfo associatePi = new PersonInfo();
            associatePi.put("Netid", associateNetid);
            associatePi.addName(new Name("SaSbScTestB", "", "abc12140902"));
            associatePi.put("Provisioning Master source", "M");

            // ask mock to enter the alias record in the alias class
            obj.insertIntoAliasIfNotAlreadyThere(associatePi.getNetid(), "", associatePi.getName());

            obj.getProvForTesting().provisionSkeletalNetid(
                                             associatePi,
                                             Affiliation.getAffiliationFactory()
                                                        .createFromDirectoryType("associate"),
                                             "abc12");
        }
    }

    @Test
    public void insertIntoAliasIfNotAlreadyThere()
    {
        try
        {
            // move to a new clock tick before generating the ids
            Thread.sleep(1);
            MockDataOfRecordProvisioner obj = getInstance();

            String emplid = emplidFmt.format(new Date());
            String netid = netidFmt.format(new Date());

            // The timestamp ids make it unlikely that the netid already exists, so this call is
            // expected to create a new alias record.
            obj.insertIntoAliasIfNotAlreadyThere(netid, emplid, new Name("abc12test", "fimtest", "harnesstest"));

            // look up the alias record that was just created
            AliasInfo aliasRecord = obj.getProvForTesting().getAlias().lookupInfoEnabledByNetid(netid);
            l.info("created alias: " + aliasRecord.getNetId());
            Assert.assertEquals(netid, aliasRecord.getNetId());
            Assert.assertEquals(emplid, aliasRecord.getEmpId());

            l.info("deleting from alias: " + aliasRecord.getNetId());
            // Deleting the record keeps repeated runs apart. A failed assertion above throws an
            // Error, which skips this delete and is not caught by the catch below, so the record
            // then remains.
            obj.getProvForTesting().getAlias().deleteEntry(netid, netidMakingThisRequest);
        }
        catch (Exception e)
        {
            unexpectedException(e);
        }
    }

    
    // not annotated as a test, so it only runs when invoked by hand
    public void manuallyMakeSherifsNetidInTest()
    {
        try
        {
            // move to a new clock tick before generating the ids
            Thread.sleep(1);
            MockDataOfRecordProvisioner obj = getInstance();

            String emplid = "";
            // A fixed netid makes this method act on the same alias record every time it runs,
            // unlike the timestamp ids of the annotated tests.
            String netid = "pd266";

            obj.insertIntoAliasIfNotAlreadyThere(netid, emplid, new Name("Pat", "", "Doe"));

            // look up the alias record that was just created
            AliasInfo aliasRecord = obj.getProvForTesting().getAlias().lookupInfoEnabledByNetid(netid);
            l.info("created alias: " + aliasRecord.getNetId());
            Assert.assertEquals(netid, aliasRecord.getNetId());
            Assert.assertEquals(emplid, aliasRecord.getEmpId());

            l.info("deleting from alias: " + aliasRecord.getNetId());
            obj.getProvForTesting().getAlias().deleteEntry(netid, netidMakingThisRequest);
        }
        catch (Exception e)
        {
            unexpectedException(e);
        }
    }

    private InputStream makeFakeStream(String netid, String emplid)
    {
        // Each line has four comma-separated fields: source, type, path and value. Each of the WD
        // and PS blocks starts with a PERSONINFO row at _ROOT_. Child paths such as
        // _ROOT_/Names/_noname_1/First nest under that row.
        String stringThatWillBeAStream = "";
        stringThatWillBeAStream += "WD,PERSONINFO,_ROOT_,\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Netid," + netid + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Emplid," + emplid + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Affiliations," + "\n";
        stringThatWillBeAStream += "WD,AFFILIATION,_ROOT_/Affiliations/_noname_1,staff" + "\n";
        stringThatWillBeAStream += "WD,AFFILIATION,_ROOT_/Directory Type," + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Names," + "\n";
        stringThatWillBeAStream += "WD,NAME,_ROOT_/Names/_noname_1," + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Names/_noname_1/Prefix," + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Names/_noname_1/First,Alexwd" + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Names/_noname_1/Middle,Morganwd" + "\n";
        stringThatWillBeAStream += "WD,STRING,_ROOT_/Names/_noname_1/Last,Samplewd" + "\n";
        stringThatWillBeAStream += "PS,PERSONINFO,_ROOT_,\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Netid," + netid + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Emplid," + emplid + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Affiliations," + "\n";
        stringThatWillBeAStream += "PS,AFFILIATION,_ROOT_/Affiliations/_noname_1,alumni" + "\n";
        stringThatWillBeAStream += "PS,AFFILIATION,_ROOT_/Directory Type," + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Names," + "\n";
        stringThatWillBeAStream += "PS,NAME,_ROOT_/Names/_noname_1," + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Prefix," + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/First,Alexps" + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Middle,Morganps" + "\n";
        stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Last,Sampleps" + "\n";

        // getBytes() uses the platform default charset; the content is plain ASCII, so it encodes
        // the same way under the common charsets.
        InputStream inStream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
        return inStream;
    }

    private MockDataOfRecordProvisioner getInstance()
        throws Exception
    {
        MockDataOfRecordProvisioner obj = null;

        // Reads unit-test.properties through LoadProperties and passes the result to the
        // constructor, so every call returns a new instance.
        LoadProperties loader = new LoadProperties();
        loader.setPropertiesFileName("unit-test.properties");
        obj = new MockDataOfRecordProvisioner(loader.getProperties());

        return obj;
    }
}
