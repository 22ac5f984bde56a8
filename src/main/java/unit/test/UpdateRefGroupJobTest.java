/*
 * Loads the organization table through OrgDB, which is configured from a properties file. It
 * checks that the table has more than 100 entries and that its root is a fixed name, then logs the
 * superior orgs of one org id. ok is never changed from false, so each assertTrue(ok) acts as an
 * unconditional failure for its branch.
 */
package unit.test;

import edu.nornedor.cit.idm.data.OrgTable;
import edu.nornedor.cit.idm.datastore.OrgDB;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class UpdateRefGroupJobTest {

    /**
     * This field caches the OrgDB, so getInstance builds it only once per test object.
     */
    private OrgDB instance;
    private final Log log = LogFactory.getLog(getClass());

    @Test
    public void testOrgTable()
    {
        boolean ok = false;
        OrgDB db = null;
        OrgTable orgInfoTable = new OrgTable();
        try
        {

            db = getInstance();
        }
        catch (Exception e)
        {
            log.error("getInstance threw Exception", e);
        }
        // If getInstance threw or isValid returns false, none of the checks below run and the
        // method ends without asserting.
        if (db != null && db.isValid())
        {

            try
            {
                orgInfoTable = db.getOrgTable();
            }
            catch (Exception ex)
            {
                log.error("testgetorgtable Failed to load orgInfoTable" + ex.getMessage());
            }
            if (null != orgInfoTable && orgInfoTable.size() > 100)
            {
                log.info("OrgTable is: " + orgInfoTable.toString());
            }
            else
            {
                // ok is never set true, so every Assert.assertTrue(ok) fails.
                Assert.assertTrue(ok);
            }
            String root = orgInfoTable.getRoot();
            if (root != null && root.length() > 0)
            {
                log.info("root is: " + root);
                // check for specific
                if (!root.equals("PM-Example University"))
                {
                    log.info("root should be  PM-Example University");
                    Assert.assertTrue(ok);
                }
            }
            else
            {
                Assert.assertTrue(ok);
            }

            // now test the get superior orgs logic
            ArrayList<String> superiorOrgs = new ArrayList<String>();
            // The list is passed in empty and logged after the call, so it shows whatever
            // getSuperiorOrgs collected for that org.
            orgInfoTable.getSuperiorOrgs("PM-00133900", superiorOrgs);
            if (superiorOrgs != null)
            {
                log.info("superior orgs for PM-00133900 " + superiorOrgs.toString());
            }
            else
            {
                Assert.assertTrue(ok);
            }
        }
    }

    private OrgDB getInstance() throws Exception
    {
        if (null == instance)
        {
            instance = getFreshInstance();
        }
        return instance;
    }

    private OrgDB getFreshInstance() throws Exception
    {
        OrgDB ret = new OrgDB();
        ret.setPropertiesFile("/Users/testuser/Provisioning.properties");
        return ret;
    }
}
