/*
 * Tests for the org tree web page job, which is constructed with an output path and a properties
 * file path. convertOrgTableToChildrenTest first uses setup to check that an OrgDB can be created
 * from the same properties file; only then does it run init, convertOrgTableToChildren and finish,
 * in that order. processTest calls process directly.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessWDOrgTreeWebPage;
import edu.nornedor.cit.idm.datastore.OrgDB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class ProcessWDOrgTreeWebPageTest {
    
	private OrgDB instance;
    private final Log l = LogFactory.getLog(getClass());

    @Test
	public void convertOrgTableToChildrenTest() {

		ProcessWDOrgTreeWebPage p = new ProcessWDOrgTreeWebPage("/tmp/output.txt", "/Users/devuser/Provisioning.properties");
		
		boolean ok = false;
		boolean dbs = setup();
		// When setup fails, the else branch asserts ok, which is still false, so the test fails
		// instead of passing silently.
		if (dbs) {
			p.init();
			p.convertOrgTableToChildren();
			p.finish();
		} else
			org.junit.Assert.assertTrue(ok);
	}

	@Test
	public void processTest() {

		ProcessWDOrgTreeWebPage p = new ProcessWDOrgTreeWebPage("/tmp/output.txt", "/Users/devuser/Provisioning.properties");
		
		boolean ok = false;
		p.process();
	}
	
	private boolean setup()
	{
		boolean ok = false;
		try {
			instance = getInstance();
			ok = true;
		} catch (Exception e)
		{
			l.error("org getInstance threw Exception", e);
		}
		return ok;
		
	}
	
	private OrgDB getInstance() throws Exception {
		// Creates the OrgDB lazily and caches it in instance, so repeated calls within one test
		// object share it.
		if (instance == null) {
			instance = getFreshInstance();
		}
		return instance;
	}

	private OrgDB getFreshInstance() throws Exception {
		OrgDB ret = new OrgDB ();
		ret.setPropertiesFile("/Users/devuser/Provisioning.properties");
		return ret;
	}
}
