package unit.test;

import edu.nornedor.cit.idm.datastore.AdmSsDB;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;

/**
 * These methods hit the database set in unit-test.properties, so results depend on its current
 * rows.
 */
public class AdmSsTest {
	// for writing messages to the logfile while testing
	private final Log l = LogFactory.getLog(this.getClass());
    

	/**
     * This test does a live (non-mocked) test of the writeAppIdByEmpId method
     * 
     */
    public void writeAppIdByEmpId(){
		String sAppId = "app15-ab123";
		String sEmpId = "1234567";
		// A test passes when the call does not throw; the flag records that, and the values are
		// only logged.
		boolean bResult = false;
		
		AdmSsDB adm = getInstance();
		try{
			adm.writeAppIdByEmpId(sAppId, sEmpId);
			l.info("Write AppId: " + sAppId + "for sEmpId: " + sEmpId );
			bResult = true;
		}catch(Exception e){
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
    }
	
	
	/**
     * This test does a live (non-mocked) test of the lookupEmpIdByAppId method
     * 
     */
    public void lookupEmpIdByAppId(){
		String sAppId = "app11-cd456";
		boolean bResult = false;
		
		AdmSsDB adm = getInstance();
		try{
			// Any returned value, null included, counts as success.
			String sEmpId = adm.lookupEmpIdByAppId(sAppId);
			l.info("AppId: " + sAppId + ", sEmpId: " + sEmpId);
			bResult = true;
		}catch(Exception e){
			l.error(e);
		}
		Assert.assertTrue(bResult);
    }
	
	/**
     * This test does a live (non-mocked) test of the lookupAppIdByEmpId method
     * 
     */
    public void lookupAppIdByEmpId(){
		String sEmpId = "1234567";
		boolean bResult = false;
		
		AdmSsDB adm = getInstance();
		try{
			String sAppId = adm.lookupAppIdByEmpId(sEmpId);
			l.info("EmpId: " + sEmpId + ", AppId: " + sAppId);
			bResult = true;
		}catch(Exception e){
			l.error(e);
		}
		Assert.assertTrue(bResult);
    }
	
	/**
     * This test does a live (non-mocked) test of the ping method
     * 
     */
    public void ping(){
		boolean bResult = false;
		
		AdmSsDB adm = getInstance();
		try{
			// The logged value is in milliseconds.
			long lElapsed = adm.ping();
			l.info("Is alive. Elapsed: " + lElapsed + " ms");
			bResult = true;
		}catch(Exception e){
			l.error(e);
		}
		Assert.assertTrue(bResult);
    }
	
	public AdmSsDB getInstance(){
	    // Settings are reread from unit-test.properties and a new AdmSsDB is built on every call.
	    Config c = new Config("/unit-test.properties");    
	    AdmSsDB adm = new AdmSsDB();
		adm.setUrl(c.getAdmSsUrl());
		adm.setUser(c.getAdmSsAdminId());
		adm.setPassword(c.getAdmSsAdminPwd());
	
		return adm;
	}

}
