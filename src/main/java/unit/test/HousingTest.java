/*
 * Tests the housing datastore through an instance that getInstance configures with a URL, admin
 * credentials and table name from unit-test.properties. Only ping is annotated @Test; JUnit does
 * not run createHousingEntry automatically. Both tests use the same pattern: the flag becomes true
 * only if the call returns, and an exception is logged and then shows up as a failed assertTrue.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.HousingDB;
import edu.nornedor.cit.idm.datastore.HousingDBInterface;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class HousingTest {
	protected final Log l = LogFactory.getLog(getClass());

	@Test
	public void ping() {
		boolean bResult = false;
		HousingDB hs = getInstance();
	
		try {
			// ping returns the elapsed time in milliseconds as a long.
			long lElapsed = hs.ping();
			l.info("Is alive. " + lElapsed + " ms");
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void createHousingEntry() {
		
		// Parameters
		// --------------
		// Setup a test case
		String sNetId = "usr76";
		String sEmpId = "1000002";
		
		// Setup the flow control
		boolean bResult = false;
		// The variable has the interface type, so only methods declared on HousingDBInterface can
		// be called through it.
		HousingDBInterface hs = getInstance();
	
		try {
			// Perform the test
			// -----------------
			hs.createHousingEntry(sEmpId, sNetId);
			
			// If here - we are done 
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}

	/**
	 * All four setters run before the instance is returned, and no connect call is made here.
	 */
	public HousingDB getInstance() {
		
		// Get some basic information
		Config c = new Config("/unit-test.properties");
		String sUrl = c.getHousingUrl();
		String sAdminId = c.getHousingAdminId();
		String sAdminPwd = c.getHousingAdminPwd();
		String sTable = c.getHousingTable();
		
		// Create and return
		HousingDB hs = new HousingDB();
		hs.setUrl(sUrl);
		hs.setUser(sAdminId);
	    hs.setPassword(sAdminPwd);
		hs.setTable(sTable);
		
		return hs;
	}
	
}
