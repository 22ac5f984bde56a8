/*
 * Exercises AdAccountActivator against the directory returned by its own getAd, configured from
 * unit-test.properties. Each test gets a fresh activator from getInstance, sets a netid, calls
 * process and then reads the account's UAC string back from the directory. smokeTest needs a fixed
 * order: disable, activate, a second activation that must throw AlreadyActiveException, then
 * disable again so the account ends as it began.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.fimtest.AdAccountActivator;
import edu.nornedor.cit.idm.fimtest.AlreadyActiveException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import org.junit.Assert;
import org.junit.Test;

public class AdAccountActivatorTest extends TestCase {

	@Test
	public void smokeTest(){
		try{
			String netid = "ab0001";
			AdAccountActivator obj = getInstance();
			ActiveDirectory ad = obj.getAd();

			obj.setNetid(netid);			
			// Disabling first gives process something to activate; if the account were already
			// active, the first process call would throw AlreadyActiveException.
			ad.disableEntry(netid);
			Assert.assertEquals("514",ad.getAdInfo(netid).getUac());
			
			obj.process();
			Assert.assertEquals("512",ad.getAdInfo(netid).getUac());
			
			try{
				// Same object and netid as before, so the account is already active when this
				// runs.
				obj.process();
				Assert.fail("was erroneously able to activate it a second time even though it is already active");
			} catch (AlreadyActiveException aa){
				l.info("got expected exception when trying to activate already-active: " + aa);
			}
			Assert.assertEquals("512",ad.getAdInfo(netid).getUac());
			// Leaves the account disabled, which manuallyActivateOne relies on because it calls
			// process without disabling first.
			ad.disableEntry(netid);			
			Assert.assertEquals("514",ad.getAdInfo(netid).getUac());
			
		}catch(Exception e){
			unexpectedException(e);
		}
	}
	

	@Test
	public void manuallyActivateOne(){
		try{
			String netid = "ab0001";
			AdAccountActivator obj = getInstance();
			ActiveDirectory ad = obj.getAd();

			obj.setNetid(netid);			
			obj.process();
			Assert.assertEquals("512",ad.getAdInfo(netid).getUac());
			
		}catch(Exception e){
			unexpectedException(e);
		}
	}

	
	@Test
	public void notFoundTest(){
		try{
			String netid = "NotReallyANetidOrAnAdAccount";
			AdAccountActivator obj = getInstance();

			obj.setNetid(netid);			
			try{
				// A netid with no account must end in NotFoundException; any other exception
				// reaches the outer catch and fails the test.
				obj.process();
				Assert.fail("was erroneously able to activate a non-existant netid");
			} catch (NotFoundException nfe){
				l.info("got expected exception when trying to activate non-existing: " + nfe);
			}
			
		}catch(Exception e){
			unexpectedException(e);
		}
	}
	
	
	/**
	 * Any failure while loading the properties or building the activator is passed to
	 * unexpectedException, and obj stays null up to that point.
	 */
	private AdAccountActivator getInstance(){
		AdAccountActivator obj = null;
		try{
			LoadProperties loader = new LoadProperties();
			loader.setPropertiesFileName("unit-test.properties");
		
			obj = new AdAccountActivator(loader.getProperties());
		} catch (Exception e){
			unexpectedException(e);
		}
		return obj;
	}
	

}
