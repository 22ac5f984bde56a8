/*
 * A Callable that, opsPerThread times, reads the info attribute of one fixed account, adds one and
 * writes the result back to that account's DN through the ActiveDirectory it was given.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * repeatedly reads the info attribute of a test account and writes it back incremented by one.
 */
class DoItInAThread implements Callable<Boolean>
{
    ActiveDirectory ad;
    int opsPerThread;
    Log l = LogFactory.getLog(getClass());

    DoItInAThread(ActiveDirectory a, int o) { ad=a; opsPerThread=o; }
    @Override
    public Boolean call() throws Exception
    {
        boolean success = false;
        for (int i=0; i<opsPerThread; i++) {
            ActiveDirectoryInfo adi = ad.getAdInfo("unittesttst01");
            String dn = adi.getDn();
            // The info value must parse as an int; for example "41" is written back as "42", and
            // anything non-numeric throws NumberFormatException out of call().
            int newInfo = Integer.parseInt( adi.getInfo())+1;
            ad.setInfo( Integer.toString( newInfo), dn);
            l.info( "completed query "+i+" of "+opsPerThread);
        }
        // Any exception propagates instead of returning false; with zero ops the loop is skipped
        // and true is returned.
        success = true;
        return success;
    }
}
