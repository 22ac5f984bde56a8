/*
 * Runs a password scramble on a throwaway account and checks its effects across the connected
 * stores. setUp builds one shared ScramblePassword from unit-test.properties, gives its
 * security-question store a random encryption password, opens persistent connections and then
 * creates the test account with three security answers. tearDown deletes that account and closes
 * the connections even if deletion throws. scrambleTestAccount checks the account before and after
 * scramble, sleeping between steps. The methods without @Test are helpers for scrambling or
 * managing the scrambled group by hand and are not run by JUnit.
 */
package unit.test;

import edu.nornedor.cit.idm.data.SecurityAnswerInfo;
import edu.nornedor.cit.idm.scramble.ScramblePassword;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScramblePasswordTest extends TestCase {
	/**
	 * Static and shared by all tests and helpers; it is set in setUp, so createTestAccount and
	 * deleteTestAccount rely on setUp having run first.
	 */
	private static ScramblePassword sp = null;

	// test account info:
	private static String testAccountNetid = "usr101unittest";
	private static String testAccountFirstName = "usr101unittestfirst";
	private static String testAccountLastName = "usr101unittestlast";
	private static String netidMakingThisRequest = "usr101test";

	// handy method to run whenever you like:
	public void manuallyScramblePassword() throws Exception {
		String sNetId = "usr103";
		boolean bResult = false;
		try {
			// bResult turns true only if scramble returns without throwing; the exception is
			// logged, not rethrown, so the assertion below reports the failure.
			sp.scramble(sNetId, null, null, null);
			bResult = true;
		}
		catch (Exception e) { l.error(e); }
		Assert.assertTrue(bResult);
	}

	@Test
	public void scrambleTestAccount() throws Exception {
		Thread.sleep(2 * 1000);
		// Sleeping 2 seconds on each side of checkIt keeps any earlier password change and the
		// coming scramble clearly on opposite sides of it for the after() comparisons.
		Date checkIt = new Date();
		Thread.sleep(2 * 1000);

		// pre-requisites to scramble a netid:
		Assert.assertEquals(true, sp.getSq().hasSecurityQuestions(testAccountNetid)); // should be true

		// make sure pwdLastChange is *not* after checkIt:
		Assert.assertEquals(false, sp.getAd().getAdInfo(testAccountNetid).getPwdLastChange().after(checkIt));
		// Before scrambling, the account must not yet be in the scrambled group.
		Assert.assertEquals(false, sp.getAd().isGroupMemberByCN(testAccountNetid, sp.getAdGroupContainingScrambledPeople()));

		l.info("// allow some AD propagation time since we don't know which DC the Quest server was talking to...");
		Thread.sleep(10 * 1000);

		// scramble 'em:
		sp.scramble(testAccountNetid, null, null, netidMakingThisRequest);
		// Short wait before reading back the password change time and the security questions.
		Thread.sleep(2 * 1000);

		// pwdLastChange should be after checkIt:
		Assert.assertEquals(true, sp.getAd().getAdInfo(testAccountNetid).getPwdLastChange().after(checkIt));
		Assert.assertEquals(false, sp.getSq().hasSecurityQuestions(testAccountNetid)); // should be false

		l.info("// allow some AD propagation time since we don't know which DC the Quest server was talking to...");
		Thread.sleep(10 * 1000);
		Assert.assertEquals(true, sp.getAd().isGroupMemberByCN(testAccountNetid, sp.getAdGroupContainingScrambledPeople()));
	}

	// handy method to run whenever you like:
	public void manuallyClearOutScrambledGroup() throws NotFoundException, Exception {
		String groupCn = sp.getAdGroupContainingScrambledPeople();
		Set<String> netidsInScrambledGroup = sp.getAd().lookupMembersOfGroupByCn(groupCn);
		l.info("netids in scrambled group (" + groupCn + "): " + netidsInScrambledGroup.size());
		for (String netid : netidsInScrambledGroup) {
			// The boolean result is only logged, so a failed removal does not stop the loop over
			// the remaining members.
			boolean rc = sp.getPermit().deletePermit(netid, groupCn);
			l.info(netid + " removing from scrambled group (" + groupCn + ") ... " + rc);
		}
	}

	// handy method to run whenever you like:
	public void manuallyAddToScrambledGroup() throws NotFoundException, Exception {
		String netid = "usr101";
		String groupCn = sp.getAdGroupContainingScrambledPeople();
		boolean rc = sp.getPermit().addPermit(netid, groupCn);
		l.info(netid + " added to scrambled group (" + groupCn + ") ... " + rc);
	}

	/**
	 * Creates the same netid in each store and writes answers to challenges 1 to 3, which makes
	 * hasSecurityQuestions true before the scramble test runs; sp must already be built and
	 * connected.
	 */
	public static void createTestAccount() throws Exception {
		// temp password is just a random string:
		String tempPassword = RandomPasswordGenerator.generateRandomPasswordString();
		sp.getMit().createPrinc(testAccountNetid, tempPassword);
		sp.getAd().createEntryNetId(testAccountNetid, testAccountFirstName, testAccountLastName);
		sp.getGoogleApps().create(testAccountNetid, testAccountFirstName, testAccountLastName);

		ArrayList<SecurityAnswerInfo> securityQuestionsList = new ArrayList<SecurityAnswerInfo>();
		for (int i = 1; i <= 3; i++) {
			SecurityAnswerInfo anInfo = new SecurityAnswerInfo();
			anInfo.setChallengeId(i); // security questions 1, 2 & 3
			anInfo.setNetId(testAccountNetid);
			anInfo.setResponse("answer to question " + i);
			securityQuestionsList.add(anInfo);
		}
		sp.getSq().writeAllAnswers(securityQuestionsList);
	}
	/**
	 * A throw from any call skips the deletions after it.
	 */
	public static void deleteTestAccount() throws Exception {
		sp.getMit().deletePrinc(testAccountNetid);
		sp.getAd().deleteEntry(testAccountNetid);
		sp.getGoogleApps().deleteAccount(testAccountNetid);
		sp.getSq().deleteSecurityQuestions(testAccountNetid);
	}

	// maintain connections to ldap and db during testing:
	@BeforeClass
	public static void setUp() throws Exception {
		sp = new ScramblePassword("/unit-test.properties");
		// Set before createTestAccount writes the security answers.
		sp.getSq().setEncryptionPwd(RandomPasswordGenerator.generateRandomPasswordString());
		sp.persistentConnect();

		// Runs only after the connections are open, since it writes to every store.
		createTestAccount();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			deleteTestAccount();
		}
		finally { // always close connections:
			sp.persistentClose();
		}
	}
}
