/*
 * Exercises AliasDB against a live alias store whose URL and admin credentials come from
 * /unit-test.properties. The tests cover lookups by net id and employee id, creating and deleting
 * net ids and special mailboxes, enable and disable, owner and employee-id updates, and persistent
 * connections. Each test builds its own AliasDB through getAliasInstance. Most tests set a boolean
 * only after the call returns, catch any exception, then assert the flag, so a throwing call shows
 * as an assertion failure. The combo tests chain dependent steps on one entry, and several tests
 * expect fixed net id and employee id pairs to exist already.
 */
package unit.test;

import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.servers.AliasDisabledException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class AliasTest extends TestCase {

	/**
	 * Needs abc11 to exist. The test passes only when both the lookup and dump() on its result
	 * complete; a null result makes dump() throw, which is caught and leaves the flag false.
	 */
	public void lookupInfoByNetIdByPassSp() throws Exception {
		
		boolean bResult = false;
        String sNetId = "abc11";
		AliasDB as = this.getAliasInstance();
		
		try {
			AliasInfo ai = as.lookupInfoByNetIdByPassSp(sNetId);
			ai.dump();		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	@Test
	public void lookupLastMitLoginDateByNetid() {
		
		boolean bResult = false;
        String sNetId = "abc11";
		AliasDB as = this.getAliasInstance();
		
		try {
			// Only the absence of an exception is asserted; a null date is concatenated into the
			// log text as "null" and still passes.
			Date lastLogin = as.lookupLastMitLoginDateByNetid(sNetId);
			l.info("last mit login for "+sNetId+": "+lastLogin);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	@Test
	public void updateLastLoginByNetId() throws Exception {
		
		boolean bResult = false;
        String sNetId = "abc11";
        long lTimeMillis = System.currentTimeMillis();
        Timestamp tsNow = new Timestamp(lTimeMillis);
		AliasDB as = this.getAliasInstance();
		
		try {
			// Writes the current time as abc11's last login, so every run changes stored data.
			as.udpateLastLoginByNetId(sNetId, tsNow);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	@Test
	public void lookupNetIdByEmpIdEnabled() throws Exception {
		
		String sEmpId = "1026737";
		AliasDB as = this.getAliasInstance();
		
		try {	
			// Failures go to unexpectedException instead of a flag, and the returned net id is
			// only logged, not compared.
			String sNetId = as.lookupNetIdByEmpIdEnabled(sEmpId);
			l.info("NetId: "+ sNetId);	
		} catch (Exception e) {
			this.unexpectedException(e);
		}
	}
	
	@Test
	public void persistentTimingTest() throws Exception {
		
		String sEmpId = "1026737";
		// Two separate instances, so the first loop never runs over a persistent connection while
		// the second one does.
		AliasDB aliasNotPersistent = this.getAliasInstance();
		AliasDB aliasPersistent = this.getAliasInstance();
		Stopwatch timer = new Stopwatch();
		
		try {	
			// do some lookups without the persistent connection, and time it
	        int numLookups = 10;
	        String netid = null;
			l.info("Emplid: "+ sEmpId);
			// non-persistent lookups, timed
			timer.tic();
			for (int i=0; i<numLookups; i++) {
				netid = aliasNotPersistent.lookupNetIdByEmpIdEnabled(sEmpId);
			}
				// Elapsed time since the tic above, for the ten non-persistent lookups.
				int notPersistentTime = timer.toc();
			l.info(numLookups +" non-persistent lookups: " +notPersistentTime +" ms");
			// persistent lookups, timed
			aliasPersistent.persistentConnect();
			timer.tic();
			for (int i=0; i<numLookups; i++) {
				netid = aliasPersistent.lookupNetIdByEmpIdEnabled(sEmpId);
			}
			// The check below uses integer division. If the non-persistent loop took 900 ms, the
			// threshold is 450, so the persistent loop must take 449 ms or less. If the
			// non-persistent loop took 0 or 1 ms, the threshold is 0 and the check cannot pass.
			int persistentTime = timer.toc();
			l.info(numLookups +" persistent lookups: " +persistentTime +" ms"); 
			l.info("Netid: "+ netid);
			// We expect at least 2x speed up with persistent lookups
	        Assert.assertTrue(persistentTime < notPersistentTime / 2);

		} catch (Exception e) {
			this.unexpectedException(e);
		} finally {
			// Runs whether the loops finish or throw, so closing the persistent instance does not
			// depend on the assertion.
			aliasPersistent.persistentClose();
		}
	}


	@Test
	public void createNetId() {
		
		boolean bResult = false;
        String sNewNetId = "";
        String sNetIdMakingThisRequest = "abc11";
		AliasDB as = this.getAliasInstance();
		
		try {
			// Only three name arguments are non-empty, and the last argument names the requester.
			// Nothing here deletes the result, so each successful run leaves its entry in the
			// store.
			sNewNetId = as.createEntryNetId("", "", "ttt", "sss", "ttt", "", "", "", "", "", sNetIdMakingThisRequest);		
			l.info("New NetID is: "+sNewNetId);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Order matters: confirm def22 is in state "A", disable it, confirm lookupEmpIdByNetId throws
	 * AliasDisabledException, enable it, then confirm "A" again. Each assertion runs before the
	 * next step, so a failure after disabling returns before enableNetId and leaves def22
	 * disabled.
	 */
	public void disableEnableCombo() {
		
		boolean bResult = false;
        String sNetId = "def22";
        String sNetIdMakingThisRequest = "abc11";
		AliasDB as = this.getAliasInstance();
		
		try {
			
			AliasInfo ai = as.lookupInfoByNetId(sNetId);
			if (ai.getState().equals("A"))  bResult = true;
			
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {
			
			as.disableNetId(sNetId, sNetIdMakingThisRequest);
			bResult = true;
			
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {
			
			// A normal return or any other exception type leaves bResult false, so only the
			// disabled-specific exception counts as success.
			as.lookupEmpIdByNetId(sNetId);
			
		} catch (AliasDisabledException ade) {
			bResult = true;
		}
		catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;

		try {
			
			as.enableNetId(sNetId, sNetIdMakingThisRequest);
			bResult = true;
			
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {
			
			AliasInfo ai = as.lookupInfoByNetId(sNetId);
			if (ai.getState().equals("A"))  bResult = true;
			
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
	}
	
	@Test
	public void lookupInfoByNetId() throws Exception {
		
		boolean bResult = false;
        String sNetId = "ghi33";
		AliasDB as = this.getAliasInstance();
		
		try {
			AliasInfo ai = as.lookupInfoByNetId(sNetId);
			ai.dump();		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	@Test
	public void existsNetId() {
		
		boolean bResult = false;
        String sNetId = "def22";
		AliasDB as = this.getAliasInstance();
		
		try {	
			bResult = as.existsNetId(sNetId);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
		sNetId = "xyz00";
		// If this call throws, bResult still holds true from the def22 check and the assertion
		// below fails. It passes only when existsNetId returns false for xyz00.
		try {	
			bResult = as.existsNetId(sNetId);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bResult);
	}
	
	/**
	 * Three cases: tst12 must map to 1307160, hij34 must return an empty string rather than throw,
	 * and xyz00 must throw AliasNotFoundException. A null return makes equals throw, which is
	 * caught and leaves the flag false.
	 */
	public void lookupEmpIdByNetId() {
		
		boolean bResult = false;
        String sNetId = "tst12";
        String sValueReturnedShouldBe = "1307160";
		AliasDB as = this.getAliasInstance();
		
		try {	
			String sEmpId = as.lookupEmpIdByNetId(sNetId);
			if (sEmpId.equals(sValueReturnedShouldBe)) bResult=true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
        sValueReturnedShouldBe = "";
		bResult = false;
        sNetId = "hij34";
		
		try {	
			String sReturn = as.lookupEmpIdByNetId(sNetId);
			if (sReturn.equals(sValueReturnedShouldBe)) bResult=true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
		sNetId = "xyz00";
		bResult = false;
		
		try {	
			as.lookupEmpIdByNetId(sNetId);
		} catch (AliasNotFoundException ae) {
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Create, check existence, move the owner from tst12 to hij34, delete, then check absence, all
	 * on one mailbox name that existsNetId and deleteEntry take in place of a net id. Each step
	 * needs the previous one, and a failure before deleteEntry leaves the mailbox in the store.
	 */
	public void createDeleteSpecialMboxCombo() {
		
		boolean bResult = false;
        String sMbox = "wakaWaka-mailbox";
        String sSponsor = "tst12";
        String sNetIdMakingThisRequest = "adm56";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.createEntrySpecialMbox(sMbox, "Robin", "Lee", "Example", "", sSponsor, "Hi There!", sNetIdMakingThisRequest);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {	
			bResult = as.existsNetId(sMbox);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
	
        sSponsor = "hij34";
		
		try {	
			as.updateOwner(sMbox, sSponsor, sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {	
			as.deleteEntry(sMbox, sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {	
			bResult = as.existsNetId(sMbox);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bResult);
	}

	
	/**
	 * Inverse of lookupEmpIdByNetId: 1307160 must give tst12, and the unknown 9997160 must throw
	 * AliasNotFoundException.
	 */
	public void lookupNetIdByEmpId() {
		
		boolean bResult = false;
		String sEmpId = "1307160";
		String sValueReturnedShouldBe = "tst12";
		AliasDB as = this.getAliasInstance();
		
		try {	
			String sNetId = as.lookupNetIdByEmpId(sEmpId);
			if (sNetId.equals(sValueReturnedShouldBe)) bResult=true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
		sEmpId = "9997160";
		bResult = false;
		
		try {	
			as.lookupNetIdByEmpId(sEmpId);
		} catch (AliasNotFoundException ae) {
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * The existence check and deletion act on whatever id createEntryNetId returned, not on a
	 * fixed id, so each run cleans up only the entry it made.
	 */
	public void createDeleteNetIdCombo() {
		
		boolean bResult = false;
        String sNewNetId = "";
        String sNetIdMakingThisRequest = "adm56";
		AliasDB as = this.getAliasInstance();
		
		try {
			sNewNetId = as.createEntryNetId("9949399", "111322222", "Dana",	"Kay", "Tester", "", "", "", "AG", "", sNetIdMakingThisRequest);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		
		try {	
			bResult = as.existsNetId(sNewNetId);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
	
		try {	
			as.deleteEntry(sNewNetId, sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
		try {	
			bResult = as.existsNetId(sNewNetId);
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bResult);
		
	}
	
	/**
	 * Supplies the person as a PersonInfo holding one Name with First, Middle and Last keys,
	 * instead of separate string arguments.
	 */
	public void createNetIdViaSuperInfo() {
		
		boolean bResult = false;
        String sNewNetId = "";
        String sNetIdMakingThisRequest = "abc11";
		PersonInfo si = new PersonInfo();
		Name name = new Name();
		name.put("First","Pat");
		name.put("Middle","Q");
		name.put("Last", "Sample");
		si.addName(name);
		AliasDB as = this.getAliasInstance();
		
		try {
			sNewNetId = as.createEntryNetId(si,sNetIdMakingThisRequest);		
			l.info("New NetID is: "+sNewNetId);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Deletes del78 outright. After one successful run the entry is gone, so a repeat run depends
	 * on how deleteEntry treats a missing id.
	 */
	public void deleteAliasEntry() {
		
		boolean bResult = false;
        String sNetId = "del78";
        String sNetIdMakingThisRequest = "abc11";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.deleteEntry(sNetId, sNetIdMakingThisRequest);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Same create call as in createDeleteSpecialMboxCombo but without cleanup. updateOwner below
	 * acts on the same mailbox name.
	 */
	public void createSpecialMbox() {
		
		boolean bResult = false;
        String sMbox = "wakaWaka-mailbox";
        String sSponsor = "tst12";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.createEntrySpecialMbox(sMbox, "Robin", "Lee", "Example", "", sSponsor, "Hi There!", "adm56");		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void updateOwner() {
		
		boolean bResult = false;
        String sMbox = "wakaWaka-mailbox";
        String sSponsor = "hij34";
		AliasDB as = this.getAliasInstance();
		
		try {	
			as.updateOwner(sMbox, sSponsor, "adm56");
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Sets tst12's employee id to 2307160 and verifies it, then restores 1307160 and verifies
	 * again. The restore keeps the tst12/1307160 pairing that lookupNetIdByEmpId and
	 * lookupInfoEnabledByEmplid expect. A failure before the restore leaves tst12 on 2307160.
	 */
	public void updateEmpIdByNetId() {
		
		boolean bResult = false;
        String sNetId = "tst12";
        String sEmpId = "2307160";
        String sNetIdMakingThisRequest = "adm56";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.updateEmpIdByNetId(sNetId, sEmpId, sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;

		try {	
			String sEmpIdNew = as.lookupEmpIdByNetId(sNetId);
			if (sEmpIdNew.equals(sEmpId)) bResult=true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
		sEmpId = "1307160";
		bResult = false;
		
		try {
			as.updateEmpIdByNetId(sNetId, sEmpId, sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;	
		
		try {	
			String sEmpIdNew = as.lookupEmpIdByNetId(sNetId);
			if (sEmpIdNew.equals(sEmpId)) bResult=true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		
		bResult = false;
        sNetId = "tst9999";
        
		try {
			as.lookupEmpIdByNetId(sNetId);
		} catch (AliasNotFoundException anfe) {
			bResult = true;
		} catch (Exception e) {
			l.error(e);		
		}
		Assert.assertTrue(bResult);
	}
	
	/**
	 * Disables tst12, which enableAliasEntry reverses. The unknown tst9999 must throw
	 * AliasNotFoundException rather than return.
	 */
	public void disableAliasEntry() {
		
		boolean bResult = false;
        String sNetId = "tst12";
        String sNetIdMakingThisRequest = "adm56";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.disableNetId(sNetId, sNetIdMakingThisRequest);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
        sNetId = "tst9999";
        
		try {
			as.disableNetId(sNetId, sNetIdMakingThisRequest);
		} catch (AliasNotFoundException anfe) {
			bResult = true;
		} catch (Exception e) {
			l.error(e);		
		}
		Assert.assertTrue(bResult);
	}
	public void enableAliasEntry() {
		
		boolean bResult = false;
        String sNetId = "tst12";
        String sNetIdMakingThisRequest = "adm56";
		AliasDB as = this.getAliasInstance();
		
		try {
			as.enableNetId(sNetId, sNetIdMakingThisRequest);		
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
		bResult = false;
		
        sNetId = "tst9999";
        
		try {
			as.enableNetId(sNetId, sNetIdMakingThisRequest);
		} catch (AliasNotFoundException anfe) {
			bResult = true;
		} catch (Exception e) {
			l.error(e);		
		}
		Assert.assertTrue(bResult);
	}
	
	public void lookupInfoByEmpId() {
		
		AliasDB as = this.getAliasInstance();
		
		String sEmplId = "1026737";
		boolean bResult = false;
		
		try {
			AliasInfo res = as.lookupInfoByEmpId(sEmplId);
			res.dump();
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}		
		Assert.assertTrue(bResult);	
	}
	
	@Test
	public void lookupInfoEnabledByEmplid() {

		AliasDB as = this.getAliasInstance();
		String emplid = "1307160";
		String netid = "tst12";

		try {
			// emplid lookup
			AliasInfo byEmplid = as.lookupInfoEnabledByEmplid(emplid);
			Assert.assertEquals(emplid, byEmplid.getEmpId());
			Assert.assertEquals(netid, byEmplid.getNetId());
			// netid lookup
			AliasInfo byNetid = as.lookupInfoEnabledByNetid(netid);
			Assert.assertEquals(emplid, byNetid.getEmpId());
			Assert.assertEquals(netid, byNetid.getNetId());
		} catch (Exception e) {
			this.unexpectedException(e);
		}

	}

	/**
	 * Opens one persistent connection and shares it across every case. For each known emplid,
	 * lookupNetIdByEmpIdEnabled and lookupNetIdByEmpIdEnabledOld must agree. Any unexpected
	 * Exception goes to unexpectedException, and the connection is closed in finally.
	 */
	@Test
	public void lookupInfoEnabled() {

		AliasDB alias = null;
		try {

		alias = this.getAliasInstance();
		alias.persistentConnect();
		String emplid = null;
		String netid = null;
		String netidExpect = null;

		{
			emplid = "1000417";
			try {
				netid = alias.lookupNetIdByEmpIdEnabled(emplid);
				// Assert.fail throws AssertionError, an Error rather than an Exception. Neither
				// the AliasNotFoundException catch nor the outer Exception catch traps it, so a
				// returned net id fails the test.
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				l.info(emplid +" - correctly got exception: "+ anfe);
			}
		}

		{
			emplid = "1006218";			// emplid with only an enabled nis alias
			netidExpect = "enb45";
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabled(emplid));		// new one
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabledOld(emplid));	// old one
		}

		{
			emplid = "1620618";			// emplid with only a disabled nis alias
			// new one
			try {
				netid = alias.lookupNetIdByEmpIdEnabled(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				l.info(emplid +" - correctly got exception: "+ anfe);
			}
			// old one
			try {
				netid = alias.lookupNetIdByEmpIdEnabledOld(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				l.info(emplid +" - correctly got exception: "+ anfe);
			}
		}

		{
			emplid = "1061244";			// emplid with an enabled nis alias and two disabled nis aliases
			netidExpect = "mix67";
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabled(emplid));		// new one
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabledOld(emplid));	// old one
		}

		{
			emplid = "1000044";			// emplid with two enabled nis aliases, primary alias is enabled
			netidExpect = "prm89";
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabled(emplid));		// new one
			Assert.assertEquals(netidExpect, alias.lookupNetIdByEmpIdEnabledOld(emplid));	// old one
		}

		{
			// Here success is an exception other than AliasNotFoundException. That type is caught
			// first and fails the test, while any other Exception is only logged.
			emplid = "1032084";			// emplid with two enabled nis aliases, primary alias is disabled
			// new one
			try {
				netid = alias.lookupNetIdByEmpIdEnabled(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				Assert.fail(emplid +": got wrong kind of exception! - "+ anfe);
			}
			catch (Exception e) {
				l.info(emplid +" - correctly got exception: "+ e);
			}

			try {
				netid = alias.lookupNetIdByEmpIdEnabledOld(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				Assert.fail(emplid +": got wrong kind of exception! - "+ anfe);
			}
			catch (Exception e) {
				l.info(emplid +" - correctly got exception: "+ e);
			}
		}

		{
			emplid = "7777777";			// unknown emplid
			try {
				netid = alias.lookupNetIdByEmpIdEnabled(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				l.info(emplid +" - correctly got exception: "+ anfe);
			}

			try {
				netid = alias.lookupNetIdByEmpIdEnabledOld(emplid);
				Assert.fail(emplid +": got netid ["+ netid +"] when expected an exception!");
			}
			catch (AliasNotFoundException anfe) {
				l.info(emplid +" - correctly got exception: "+ anfe);
			}
		}

	} catch (Exception e) {
		this.unexpectedException(e);
	}
	finally {
		// alias stays null only when getAliasInstance threw, so the check skips closing when no
		// instance exists.
		if (alias != null) alias.persistentClose();
	}
}


	/**
	 * Reads the URL, admin id and password from /unit-test.properties on every call and returns a
	 * new AliasDB configured with them. No connection is opened here; callers that want one call
	 * persistentConnect themselves.
	 */
	public AliasDB getAliasInstance () { 
		
		Config c = new Config("/unit-test.properties");
		String sUrl = c.getAliasUrl();
		String sAdminId = c.getAliasAdminId();
		String sPwd = c.getAliasAdminPwd();
		
		AliasDB as = new AliasDB();
		
		as.setUrl(sUrl);
		as.setUser(sAdminId);
		as.setPassword(sPwd);
		
		return as;
	}	

}
