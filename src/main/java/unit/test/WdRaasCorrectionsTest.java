/*
 * Runs WdRaasCorrections against the endpoint and credentials named in /unit-test.properties in
 * three tests: a lookup of correction records over a two-hour window, a lookup that must time out,
 * and a ping. Each test builds a fresh instance through getInstance, so a setting such as the
 * timeout never carries over between tests. Any unexpected exception is logged frame by frame and
 * then turned into a test failure by unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.servers.WdRaasCorrections;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class WdRaasCorrectionsTest {

    private final Log l = LogFactory.getLog(this.getClass());
    
    @Test
    public void lookupCorrections() {
        try {
            WdRaasCorrections w = getInstance();
            Stopwatch timer = new Stopwatch(this.getClass().getSimpleName());
            
            // check for corrections in a 2-hr window
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so 1 is the second month. set leaves the current
            // milliseconds in place, but both bounds keep the same value, so the window is exactly
            // two hours, 14:00 to 16:00, in the default time zone.
            cal.set(2013,1,18,14,0,0);
            Date from = cal.getTime();
            cal.set(2013,1,18,16,0,0);
            Date until = cal.getTime();

            l.info("polling for corrections between ["+from+"] and ["+until+"] ... ");
            timer.tic();
            List<WorkdayEventCorrectionInfo> corrections = w.lookupCorrections(from, until);
            int elapsedMillis = timer.toc();

            l.info("found in "+elapsedMillis+"ms: "+corrections.size()+" corrections");
            for (WorkdayEventCorrectionInfo correction : corrections) {
                l.info("  correction  "+correction);
            }
        }
        catch (Exception e) { unexpectedException(e); }
    }

    @Test
    public void checkThatTimeoutWorks() {
        try {
            WdRaasCorrections w = getInstance();
            
            // set the timeout to 3 seconds
            int timeoutMs = 3000;
            // The test passes only if the lookup takes longer than these three seconds, so it
            // depends on how slowly the service answers.
            w.setTimeoutInMillis(timeoutMs);
            
            Stopwatch timer = new Stopwatch(this.getClass().getSimpleName());
            
            // check for corrections in a 2-hr window
            Calendar cal = Calendar.getInstance();
            cal.set(2013,1,18,14,0,0);
            Date from = cal.getTime();
            cal.set(2013,1,18,16,0,0);
            Date until = cal.getTime();

            l.info("polling for corrections between ["+from+"] and ["+until+"] ... ");
            timer.tic();
            w.lookupCorrections(from, until);
            int elapsedMillis = timer.toc();
            // Assert.fail throws AssertionError, which is an Error, so neither catch block below
            // intercepts it; a lookup that returns in time therefore fails the test with this
            // message.
            Assert.fail("expected timeout but didn't get it. elapsed millis: "+elapsedMillis+"; timeoutMillis:"+timeoutMs);
        }
        catch (WebServiceException wse) {
            // Only a WebServiceException whose message carries the socket read-timeout text counts
            // as success; any other WebServiceException fails the test.
            if (wse.getMessage().contains("java.net.SocketTimeoutException: Read timed out")) {
                l.info("got expected timeout exception: "+wse);
            }
            else {
                unexpectedException(wse); 
            }
        }
        catch (Exception e) { unexpectedException(e); }
    }

    @Test
    public void ping() {
        try {
            WdRaasCorrections w = getInstance();
            w.ping();
        }
        catch (Exception e) { unexpectedException(e); }
    }

    private WdRaasCorrections getInstance() throws Exception {
        Config c = new Config("/unit-test.properties");
        WdRaasCorrections instance = new WdRaasCorrections();
        instance.setDomain(c.getProperty("wd.domain"));
        instance.setEndpoint(c.getProperty("wd.corrections.endpoint_soap"));
        // The login is the user and the tenant joined with '@'; for example, user 'svc' and tenant
        // 't1' give 'svc@t1'.
        instance.setUsername(c.getProperty("wd.username")+"@"+c.getProperty("wd.tenant"));
        instance.setPassword(c.getProperty("wd.password"));
        return instance;
    }
    
    private void unexpectedException(Exception e) {
        logDetailedErrorInfo(e);
        // Logging comes first because Assert.fail throws and ends the test.
        Assert.fail("fail because of unexpected exception: "+e);
    }
    
    private void logDetailedErrorInfo(Exception e) {
        l.error(e+" (details follow)");
        StackTraceElement[] trace = e.getStackTrace();
        for (int i=0; i < trace.length; i++) {
            l.error(" -- "+trace[i]);
        }
    }

}
