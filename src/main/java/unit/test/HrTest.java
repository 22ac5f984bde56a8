/*
 * Tests an HR datastore that getInstance configures with a URL and admin credentials from
 * unit-test.properties. Only lookupByEmailTxtMsg is annotated @Test. The other methods run only
 * when invoked by hand, and several of them create, update or delete rows. Every method follows
 * the same pattern: a flag is set true after the call returns, any exception is logged rather than
 * rethrown, and a final assertTrue fails when the flag stayed false.
 */
package unit.test;

import edu.nornedor.cit.idm.data.HrNewHireInfo;
import edu.nornedor.cit.idm.data.HrNewHireTxtMsgInfo;
import edu.nornedor.cit.idm.datastore.HrDB;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class HrTest {
	private final Log l = LogFactory.getLog( getClass() );

	public void whackUpdatedFieldsByNetIdTxtMsg() {
		// Resource(s) and other information
		String sNetId = "usr10";
		
		// Stays false unless the call below completes, so a caught exception fails the assertTrue
		// at the end.
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.whackUpdatedFieldsByNetIdTxtMsg(sNetId);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void udpateNetIdByEmailTxtMsg() {
		// Resource(s) and other information
		String sNetId = "tst42";
		// The UUID is passed together with the net id and the email in a single call.
		String sUuid = "00000000-0000-4000-8000-000000000001";
		String sEmail = "robin.testerly@mail.example";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.udpateNetIdByEmailTxtMsg(sNetId, sUuid, sEmail);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void createEntryTxtMsg() {
		// Resource(s) and other information
		int iId = 7;
		String sPrefEmail = "robin.testerly@mail.example";
		String sFirstName = "Robin";
		String sLastName = "Testerly";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			// The record id is an int here, while the net ids elsewhere in this class are strings.
			hr.createEntryTxtMsg(iId, sPrefEmail, sFirstName, sLastName);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	@Test
	public void lookupByEmailTxtMsg() {
		// Resource(s) and other information
		String sPrefEmail = "newhire@mail.example";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			HrNewHireTxtMsgInfo nhTmi = hr.lookupByEmailTxtMsg(sPrefEmail);
			// If the lookup returned null, dump() would throw a NullPointerException; the catch
			// below logs it and the test fails.
			nhTmi.dump();
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void createEntry() {
		// Resource(s) and other information
		HrNewHireInfo nh = new HrNewHireInfo();
		nh.setId(2);
		nh.setFirstName("Casey");
		nh.setLastName("Sampleton");
		nh.setTaleoUserName("caseyS");
		nh.setCandidateId(12345);
		nh.setPreferredEmail("cs12@university.example");
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.createEntry(nh);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void lookupByNetId() {
		// Resource(s) and other information
		String sNetId = "usr102";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			HrNewHireInfo nh = hr.lookupByNetId(sNetId);
			// As with the text-message lookup, a null result fails here through the caught
			// exception.
			nh.dump();
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void lookupByEmail() {
		// Resource(s) and other information
		String sEmail = "1000003@invalidemail.example";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			HrNewHireInfo nh = hr.lookupByEmail(sEmail);
			nh.dump();
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	/**
	 * This method works on the same net id as lookupByNetId and the update and whack methods
	 * below, so running it changes what those find.
	 */
	public void deleteLatestEntryByNetId() {
		// Resource(s) and other information
		String sNetId = "usr102";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.deleteLatestEntryByNetId(sNetId);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void udpateNetIdByEmail() {
		// Resource(s) and other information
		String sNetId = "usr325";
		String sEmail = "1000004@invalidemailzzzz.example";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.udpateNetIdByEmail(sNetId, sEmail);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void udpateActivatedByNetId() {
		// Resource(s) and other information
		String sNetId = "usr102";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.udpateActivatedByNetId(sNetId);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	public void whackUpdatedAndActivatedByNetId() {
		// Resource(s) and other information
		String sNetId = "usr102";
		
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			hr.whackUpdatedAndActivatedByNetId(sNetId);
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	
	public void ping() {
		boolean bResult = false;
		HrDB hr = getInstance();
		
		try {
			// HR ping reports its time as an int in milliseconds.
			int iTime = hr.ping();
			l.info(iTime + " ms");
			
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Unlike the housing setup, no table is set. Each call builds a new Config and a new HrDB.
	 */
	public HrDB getInstance() {
		// Setup config(s)
		final Config c = new Config("/unit-test.properties");
		
		String sUrl = c.getHrUrl();
		String sAdminId = c.getHrAdminId();
		String sAdminPwd = c.getHrAdminPwd();
		
		// Create an instance of HrDb
		HrDB hr = new HrDB();
		hr.setUrl(sUrl);
		hr.setUser(sAdminId);
		hr.setPassword(sAdminPwd);
		
		return hr;
	}
	
}
