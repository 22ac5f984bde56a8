/*
 * Checks ExchangeMail.hasExchangeMailbox for one account expected to have a mailbox and one
 * expected not to, using the domain and endpoint taken from /unit-test.properties. Any exception
 * goes to unexpectedException, which logs the stack frame by frame and then fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.ExchangeMail;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * Requires the Exchange web service configured in unit-test.properties to be available.
 */
public class ExchangeMailTest {

    private final Log l = LogFactory.getLog(getClass());

    @Test
	public void hasExchangeMailbox() {
    	try {
    		ExchangeMail ex = getInstance();
    		Assert.assertEquals(ex.hasExchangeMailbox("user03"), true);
    		Assert.assertEquals(ex.hasExchangeMailbox("test"), false);
    	} catch (Exception e) {
    		unexpectedException(e);
    	}
	}
    private ExchangeMail getInstance() throws Exception {
	      Config c = new Config("/unit-test.properties");
	      ExchangeMail instance = new ExchangeMail();
	      instance.setDomain(c.getProperty("exchange.ws.domain"));
	      instance.setEndpoint(c.getProperty("exchange.ws.endpoint"));
	      return instance;
	}
    
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		// Logs the stack one frame per line before Assert.fail throws, because the failure message
		// carries only the exception's toString.
		StackTraceElement[] trace = e.getStackTrace();
		for (int i=0; i<trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}
}
