/*
 * Runs live checks of PermitUpdateHandler, which is built with an ActiveDirectory instance and an
 * update URL and credentials read from the unit-test properties. Some tests only check the boolean
 * returned by addPermit or deletePermit. addAndRemoveAgain also reads group membership back
 * through the handler's ActiveDirectory, waiting after each change.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.PermitUpdateHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PermitUpdateTest {

	protected final Log l = LogFactory.getLog(getClass());


	@Test
	public void addNetIdToPermit() {
		PermitUpdateHandler p = getPermitUpdateHandlerInstance();
		String sPermit = "cit-optin-twofactor";
		String sNetId = "user03";
		boolean bWorked = false;
		try {
			// The result of addPermit becomes the flag; an exception is logged and leaves it
			// false.
			bWorked = p.addPermit(sNetId, sPermit);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	@Test
	public void removeNetIdFromPermit() {
		PermitUpdateHandler p = getPermitUpdateHandlerInstance();
		String sPermit = "cit-optin-twofactor";
		String sNetId = "user04";
		boolean bWorked = false;
		try {
			bWorked = p.deletePermit(sNetId, sPermit);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	@Test
	public void manuallyAddToNetidScrambledPermit() throws Exception {
		PermitUpdateHandler p = getPermitUpdateHandlerInstance();
		String sPermit = "cit-idm-kbatemp";
		String sNetId = "user05";
		boolean bWorked = p.addPermit(sNetId, sPermit);
		Assert.assertEquals(true, bWorked);
	}
	
	@Test
	public void addAndRemoveAgain() throws Exception {
		String netid = "user01";
		String group = "cit-optin-twofactor";
		// 1000 * 30 = 30000 ms is waited after each change before membership is read back, which
		// adds about 60 s to each run.
		long adPropagationTimeMs = 1000L * 30;
		
		PermitUpdateHandler p = getPermitUpdateHandlerInstance();
		
		// The branch follows the current membership so the test always changes the state and then
		// restores it; for a member it deletes, checks absence, adds, and checks presence.
		boolean initialState = p.getAd().isGroupMemberByCN(netid, group);
		l.info("initial state: " + netid + " is a member of " + group + "? " + initialState);
		if (initialState == true) {
			//if netid member of group, remove access:
			Assert.assertEquals(true, p.deletePermit(netid, group));
			Thread.sleep(adPropagationTimeMs);
			Assert.assertEquals(false, p.getAd().isGroupMemberByCN(netid, group));
			Assert.assertEquals(true, p.addPermit(netid, group));
			Thread.sleep(adPropagationTimeMs);
			Assert.assertEquals(true, p.getAd().isGroupMemberByCN(netid, group));
		} else {
			//if netid not member of group, add access:
			Assert.assertEquals(true, p.addPermit(netid, group));
			Thread.sleep(adPropagationTimeMs);
			Assert.assertEquals(true, p.getAd().isGroupMemberByCN(netid, group));
			Assert.assertEquals(true, p.deletePermit(netid, group));
			Thread.sleep(adPropagationTimeMs);
			Assert.assertEquals(false, p.getAd().isGroupMemberByCN(netid, group));
		}
		// Confirms the group membership ended where it started.
		Assert.assertEquals(initialState, p.getAd().isGroupMemberByCN(netid, group));
	}

	
	public PermitUpdateHandler getPermitUpdateHandlerInstance() {
		Config c = new Config("/unit-test.properties");
		PermitUpdateHandler p = new PermitUpdateHandler();

		// Any exception is wrapped in RuntimeException so this method needs no throws clause; the
		// tests call it outside their try blocks, so such a failure fails the test.
		try {
			ActiveDirectory ad = new ActiveDirectory(c);
			p.setAd(ad);
			p.setArsURL(c.getProperty("permitUpdate.arsurl"));
			p.setUpdaterPassword(c.getProperty("permitUpdate.arspwd"));
			p.setUpdaterID(c.getProperty("permitUpdate.arsuid"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return p;
	}

}
