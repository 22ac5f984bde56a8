/*
 * Calls WdRaasLayoffStatus against the endpoint configured in /unit-test.properties. One test
 * fetches the layoff status records and logs their count and each record, and the other pings the
 * service. Both build a fresh instance through getInstance and pass any exception to the inherited
 * unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.servers.WdRaasLayoffStatus;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.junit.Test;

public class WdRaasLayoffStatusTest extends TestCase {
    
    @Test
    public void lookupLayoffStatus() {
        try {
            WdRaasLayoffStatus w = getInstance();
            List<WdDelayedDeprovInfo> recs = w.lookupLayoffStatus();
            l.info("layoff status records found: "+recs.size());
            for (WdDelayedDeprovInfo rec : recs) {
                l.info(rec);
            }
        }
        catch (Exception e) { unexpectedException(e); }
    }
    
    @Test
    public void ping() {
        try {
            WdRaasLayoffStatus w = getInstance();
            w.ping();
        }
        catch (Exception e) { unexpectedException(e); }
    }
    
    private WdRaasLayoffStatus getInstance() throws Exception {
        Config c = new Config("/unit-test.properties");
        WdRaasLayoffStatus instance = new WdRaasLayoffStatus();
        instance.setDomain(c.getProperty("wd.domain"));
        // Uses the same user@tenant login format as the corrections test, but reads the
        // layoff-status endpoint property.
        instance.setEndpoint(c.getProperty("wd.layoff_status.endpoint_soap"));
        instance.setUsername(c.getProperty("wd.username")+"@"+c.getProperty("wd.tenant"));
        instance.setPassword(c.getProperty("wd.password"));
        return instance;
    }

}
