/*
 * Parses a fixed stream holding records from two sources with MockExternalDataOfRecordLookup and
 * checks that each source's lines end up in their own record of the bundle. The lookup is built
 * from unit-test.properties. The stream is set, readFromStream parses it, and getBundle is read
 * afterwards. The netids differ by source, abc12wd for the WD block and abc12ps for the PS block,
 * so if the two records were swapped or merged, the netid assertions would fail.
 */
package unit.test;

import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.fimtest.MockExternalDataOfRecordLookup;
import edu.nornedor.cit.idm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class MockExternalDataOfRecordLookupTest
    extends TestCase
{
    @Test
    public void smallObjectSmokeTest()
    {
        try
        {
            MockExternalDataOfRecordLookup obj = getInstance();

            // create a bogus stream that will look exactly
            // like the return from external data of record system
            InputStream inStream = null;
            try
            {
                // The lines use the same layout as the provisioner test's stream (source, type,
                // path, value) but with fixed ids; both blocks share emplid 1026737, which is not
                // asserted.
                String stringThatWillBeAStream = "";
                stringThatWillBeAStream += "WD,PERSONINFO,_ROOT_,\n";
                stringThatWillBeAStream += "WD,STRING,_ROOT_/Netid,abc12wd\n";
                stringThatWillBeAStream += "WD,STRING,_ROOT_/Emplid,1026737\n";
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
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Netid,abc12ps\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Emplid,1026737\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Affiliations," + "\n";
                stringThatWillBeAStream += "PS,AFFILIATION,_ROOT_/Affiliations/_noname_1,alumni" + "\n";
                stringThatWillBeAStream += "PS,AFFILIATION,_ROOT_/Directory Type," + "\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Names," + "\n";
                stringThatWillBeAStream += "PS,NAME,_ROOT_/Names/_noname_1," + "\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Prefix," + "\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/First,Alexps" + "\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Middle,Morganps" + "\n";
                stringThatWillBeAStream += "PS,STRING,_ROOT_/Names/_noname_1/Last,Sampleps" + "\n";

                inStream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());

                // The bundle is read only after readFromStream has parsed the stream set here.
                obj.setInputStream(inStream);
                obj.readFromStream();
                
                LookupResultBundle bundle = obj.getBundle();
                Assert.assertEquals("abc12wd", bundle.workdayInfo.getNetid());
                Assert.assertEquals("abc12ps", bundle.psInfo.getNetid());
                // The expected full names join First, Middle and Last with single spaces, and the
                // empty Prefix adds nothing.
                Assert.assertEquals("Alexwd Morganwd Samplewd", bundle.workdayInfo.getName().getFullName());
                Assert.assertEquals("Alexps Morganps Sampleps", bundle.psInfo.getName().getFullName());
            }
            finally
            {
                // Closes the stream even when an assertion above has failed.
                if (inStream != null)
                    inStream.close();
            }
        }
        catch (Exception e)
        {
            unexpectedException(e);
        }
    }

    private MockExternalDataOfRecordLookup getInstance()
        throws Exception
    {
        // Config is given the path with a leading slash, and a new lookup is built on each call.
        Config c = new Config("/unit-test.properties");
        MockExternalDataOfRecordLookup obj;
        obj = new MockExternalDataOfRecordLookup(c.getProperties());
        return obj;
    }
}
