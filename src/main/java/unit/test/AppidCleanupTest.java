/*
 * Exercises AppidCleanup against the datastores configured in /unit-test.properties. getInstance
 * builds and loads an instance, and getInstanceWithSomeMocks swaps only its netid KDC for
 * MitKdcMock. The tests list appids starting with a letter, run a one-entry queue and check its
 * counters, and create, delete or inspect one fixed fake appid in AD, the appid map, PS and the
 * datastore behind getDs(). The create, delete and inspect methods share the same netid, emplid
 * and appid literals, so one can undo or examine what another wrote.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.AppidCleanup;
import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class AppidCleanupTest extends TestCase {
    
    @Test
    public void lookupApplids() {
        AppidCleanup aic = getInstance();
        try {
            char ch = 'a';
            l.info("looking up all applicants beginning with '" + ch + "' ... ");
            ArrayList<String> foo = aic.lookupAppidsStartingWith(ch);
            l.info("found: " + foo.size());
            int count = 0;
            for (String appid : foo) {
                // Pre-increment before the comparison logs entries 1 to 10 and breaks on the 11th,
                // so large result sets stay short in the log.
                if (++count > 10) break;
                l.info(count + ": " + appid);
            }
        } 
        catch (Exception e) {
            unexpectedException(e);
        }
    }
    
    public void processOneApplidWithSomeMocks() {
        AppidCleanup aic = getInstanceWithSomeMocks();
        try {
            String appid = "app13-qq77";
            l.info("process appid: " + appid + " ... ");
            // The queue holds exactly one appid, which is why each counter below is asserted as 0
            // or 1.
            aic.setAppidQueue(Arrays.asList(appid));
            aic.processAppidsInQueue();
            // The history cleanup runs before the assertions, so history rows are removed even if
            // an assertion then fails.
            if (aic.getCleanedUp() > 0) {
                aic.getIdm().deleteAppIdHistoryEntries(appid);
            }
            Assert.assertEquals(1, aic.getTotalAttempts());
            Assert.assertEquals(0, aic.getErrors());
            Assert.assertEquals(1, aic.getCleanedUp());
            // The KDC counted here is the MitKdcMock installed by getInstanceWithSomeMocks, not a
            // configured server.
            Assert.assertEquals(1, aic.getInNetIdKdc());
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }
    
    public void manuallyCreateRecordForFakeAppid() {
        // These three values must stay identical to those in manuallyDeleteRecordForFakeAppid and
        // manuallyLookAtDatastores; appid resolves to "app13-tst42".
        String netid = "tst42"; // set once
        String emplid = "9999999"; // set once
        String appid = "app13-" + netid; // set once
        try {
            AppidCleanup aic = getInstance();
            aic.getAd().createEntryAppId(appid, "pat", "tester");
            aic.getIdm().createAppIdMapEntry(appid, emplid, netid, false);
            aic.getPs().addAppIdToExtSysTable(emplid, appid);
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }
    
    public void manuallyDeleteRecordForFakeAppid() {
        String netid = "tst42"; // set once
        String emplid = "9999999"; // set once
        String appid = "app13-" + netid; // set once
        try {
            AppidCleanup aic = getInstance();
            aic.getAd().deleteEntry(appid);
            // The map entry is removed by netid, while every other delete here is keyed by appid.
            aic.getIdm().deleteAppMapIdEntry(netid);
            aic.getIdm().deleteAppIdHistoryEntries(appid);
            aic.getPs().deleteAppIdFromExtSysTable(emplid, appid);
            aic.getDs().deleteEntryAppId(appid);
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }
    
    public void manuallyLookAtDatastores() {
        String appid = "app13-tst42"; // set once
        try {
            AppidCleanup aic = getInstance();
            // Each store gets its own try, so a record missing from one store is logged and the
            // lookup moves on to the next store.
            try {
                ActiveDirectoryInfo adi = aic.getAd().getAdInfo(appid);
                adi.dump();
            }
            catch (ActiveDirectoryAccountNotFoundException nfe) {
                l.info("not found in AD: " + appid);
            }
            try {
                AppIdMapInfo ami = aic.getIdm().lookupAppIdMapInfoByAppId(appid);
                ami.dump();
            }
            catch (NotFoundException nfe) {
                l.info("not found in appid map: " + appid);
            }
            try {
                PersonInfo pi = aic.getPs().lookupInfoAppIdByAppId(appid);
                pi.dump();
            }
            catch (Exception nfe) {
                l.info("not found in PS: " + appid);
            }
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }
    
    private AppidCleanup getInstanceWithSomeMocks() {
        AppidCleanup aic = getInstance();
        // Only the netid KDC is replaced; AD, the appid map and PS stay the real ones from the
        // properties file.
        aic.setNetidKdc(new MitKdcMock());
        return aic;
    }

    private AppidCleanup getInstance() {
        AppidCleanup aic = new AppidCleanup();
        Config c = new Config("/unit-test.properties");
        try {
            aic.loadProperties(c);
        }
        catch (Exception e) {
            l.error("Exception during getInstance(): " + e, e);
            // Assert.fail throws AssertionError, so a failed load ends the test here and never
            // returns a half-configured instance.
            Assert.fail("failed during initialization");
        }
        return aic;
    }

}
