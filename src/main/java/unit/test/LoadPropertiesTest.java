/*
 * Tests LoadProperties reading Provisioning.properties: that it can log its properties, that it
 * loads at least one key, and that IdmgtUrl has a non-blank value. Each test records success in an
 * ok flag, logs any exception, and asserts once at the end. getInstance caches the loader in a
 * field.
 */
package unit.test;

import edu.nornedor.cit.idm.util.LoadProperties;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class LoadPropertiesTest {

    private final Log l = LogFactory.getLog(getClass());

    /**
     * JUnit makes a new instance for each test method, so this cache is reused only within one
     * test, never across tests.
     */
    private LoadProperties instance = null;

    @Test
    public void testLogProperties()
    {
	boolean ok = false;
	try {
	    getInstance().logProperties();
	    ok = true;
	} catch (Exception e) {
	    l.error("getInstance threw Exception",e);
	}
	// The Java assert statement only checks when the JVM runs with -ea, so this test
	// uses Assert.assertTrue, which always checks.
	Assert.assertTrue(ok);
    }

    @Test
    public void testGetProperties()
    {
	boolean ok = false;
	try {
	    LoadProperties lp = getInstance();
	    Properties p = lp.getProperties();
	    if (p.keySet().size() >0) {
		ok = true;
	    }
	} catch (Exception e) {
	    l.error("getInstance threw Exception",e);
	}
	Assert.assertTrue(ok);
    }

    @Test
    public void testLoadProperties()
    {
	boolean ok = false;
	try {
	    LoadProperties lp = getInstance();
	    Properties p = lp.getProperties();
	    String s = p.getProperty("IdmgtUrl");
	    // getProperty returns null for an absent key, and trim rejects a whitespace-only value
	    // such as "  ", so both count as missing.
	    if (s != null && s.trim().length() != 0) {
		ok = true;
		l.info("IdmgtUrl" + "=" + s);
	    } else {
		l.error("Property " + "IdmgtUrl" + " not found in Properties object");
	    }
	} catch (Exception e) {
	    l.error("getInstance threw Exception",e);
	}
	Assert.assertTrue(ok);
    }

    //
    // Utility methods
    //

    private LoadProperties getInstance()
	throws Exception
    {
	if (instance == null) {
	    instance = getFreshInstance();
	}
	return instance;
    }

    private LoadProperties getFreshInstance()
	throws Exception
    {
	LoadProperties ret = new LoadProperties();
	ret.setPropertiesFileName("Provisioning.properties");
	return ret;
    }
}
