/*
 * JUnit tests that run a shared GoogleApps instance, built once from /unit-test.properties,
 * against live accounts. Most tests make a netid with a random suffix, confirm it is absent,
 * create it, change it through sync, password, suspend or timeout calls, and then delete it and
 * confirm it is gone. Results are checked by searching the text report from lookupInfoForUser for
 * labelled substrings, so the assertions depend on that report's exact wording. Methods without
 * @Test are helpers that JUnit skips and that are only run when invoked by hand.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for the GoogleApps account operations.
 * For all the api commands, see:
 *    https://developers.google.com/admin-sdk/directory/v1/guides
 */
public class GoogleAppsTest extends TestCase {
	private static GoogleApps gapi = null;
	
	// pause for this long after a change before looking it up again
	private static final long waitThisLongAfterWriteBeforeLookup = 5 * 1000;
	
	@Test
	public void accountExists() throws Exception {
		// Passes only while an account with this netid exists in the configured domain.
		String netid = "ab12";
		boolean exists = gapi.accountExists( netid );
		Assert.assertEquals( true, exists );
	}
	
	@Test
	public void accountExists_noExistsShouldFail() throws Exception {
		// A made-up netid that must not exist, so accountExists has to return false instead of
		// throwing.
		String netid = "notreallyanaccount12321";
		boolean exists = gapi.accountExists( netid );
		Assert.assertEquals( false, exists );
	}
	
	@Test
	public void lookupUsersAll() throws Exception {
		List<String> netids = gapi.lookupUsersAll();
		l.info("this many netids found in google apps: " + netids.size() );
		l.info("the first couple are: ");
		int count = 0;
		for (String netid : netids) {
			// count++ compares before it increments, so count 0 through 10 pass and log as 1
			// through 11; at 11 the check 11 > 10 breaks, so at most eleven netids are logged.
			if (count++ > 10) break;
			l.info( count + ": " + netid );
		}
	}
	
	@Test
	public void dumpFirst100Users() throws Exception {
		// There is no assertion; the test passes as long as the call does not throw.
		gapi.dumpFirst100Users();
	}
	
	@Test
	public void createChangePasswordAndThenDeleteUser() throws Exception {
		String firstName = "robinTest";
		String lastName = "quarryTest";
		// The Math.random() suffix gives netids like "xyz99test0.42…", so repeated runs are
		// unlikely to collide; the next line still requires the netid to be absent first.
		String netid = "xyz99test" + Math.random();
		String password = RandomPasswordGenerator.generateRandomPasswordString(30);
		Assert.assertEquals( false, gapi.accountExists( netid ));
		l.info("creating cmail user: " + netid + " ... " );
		gapi.createNewAccount(netid, firstName, lastName, password);
		Assert.assertEquals( true, gapi.accountExists( netid ));
		
		l.info("changing password for cmail user: " + netid + " ... " );
		String newPassword = RandomPasswordGenerator.generateRandomPasswordString(30);
		// changePassword takes the old password as well as the new one; no assertion follows, so
		// success means the call did not throw.
		gapi.changePassword(netid, password, newPassword);
		
		// clean up
		l.info("deleting cmail user: " + netid + " ... " );
		gapi.deleteAccount(netid);
		// If an earlier assertion fails, this delete never runs and the test account is left
		// behind; manuallyDeleteAccount handles such accounts.
		Assert.assertEquals( false, gapi.accountExists( netid ));
	}

	@Test
	public void createSetPasswordAndThenDeleteUser() throws Exception {
		String firstName = "robinTest";
		String lastName = "quarryTest";
		String netid = "xyz99test" + Math.random();
		Assert.assertEquals( false, gapi.accountExists( netid ));
		l.info("creating cmail user: " + netid + " ... " );
		// create takes no password, unlike createNewAccount, so setPassword below sets one without
		// supplying an old password.
		gapi.create(netid, firstName, lastName);
		Assert.assertEquals( true, gapi.accountExists( netid ));
		
		l.info("changing password for cmail user: " + netid + " ... " );
		String newPassword = RandomPasswordGenerator.generateRandomPasswordString(30);
		gapi.setPassword(netid, newPassword);
		
		// clean up
		l.info("deleting cmail user: " + netid + " ... " );
		gapi.deleteAccount(netid);
		Assert.assertEquals( false, gapi.accountExists( netid ));
	}

	@Test
	public void createThenSyncThenDeleteUser() throws Exception {
		String firstName = "robinTest";
		String lastName = "quarryTest";
		String netid = "xyz99test" + Math.random();
		Assert.assertEquals( false, gapi.accountExists( netid ));
		l.info("creating cmail user: " + netid + " ... " );
		gapi.create(netid, firstName, lastName);
		Assert.assertEquals( true, gapi.accountExists( netid ));
		
		// check its personalized bits
		String lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		// Labels such as "GivenName: " and "includeInGlobalAddressList:true" (no space after the
		// colon) must match the report text exactly.
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains("Aliases: null"));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));

		// sync simple first name change
		l.info("changing first name cmail user: " + netid + " ... " );
		firstName = "newFirstName";
		// Argument order is first name, last name, alias, ferpa flag, then netid; a null alias
		// must leave the report showing "Aliases: null".
		gapi.syncByNetid(firstName, lastName, null, false, netid);
		// A fixed 5000 ms pause before reading the account back after each sync.
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains("Aliases: null"));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));
		
		// sync simple last name change
		l.info("changing last name cmail user: " + netid + " ... " );
		lastName = "newLastName";
		gapi.syncByNetid(firstName, lastName, null, false, netid);
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains("Aliases: null"));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));
		
		// sync simple one coea
		l.info("adding coea cmail user: " + netid + " ... " );
		String coea = "coea";
		gapi.syncByNetid(firstName, lastName, coea, false, netid);
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		// A single alias is expected in the report as "[coea@<domain>]", using the domain that
		// gapi reports.
		Assert.assertEquals( true, lameInfoString.contains("Aliases: [" + coea + "@" + gapi.getDomain() + "]"));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));
		
		// more changes
		l.info("changing everything cmail user, adding second coea: " + netid + " ... " );
		firstName = "newNewFirst";
		lastName = "newNewLast";
		String newCoea = "newCoea";
		// The assertions after this call expect both the earlier alias and the new one, so the
		// report must hold both after this sync.
		gapi.syncByNetid(firstName, lastName, newCoea, false, netid);
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains(coea + "@" + gapi.getDomain()));
		Assert.assertEquals( true, lameInfoString.contains(newCoea + "@" + gapi.getDomain()));
		Assert.assertEquals( true, lameInfoString.contains(newCoea + "@" + gapi.getDomain()));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));
		
		// And again with ferpa=true
		l.info("changing ferpa cmail user: " + netid + " ... " );
		// With the ferpa flag true, the report must show includeInGlobalAddressList:false.
		gapi.syncByNetid(firstName, lastName, coea, true, netid);
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains(coea + "@" + gapi.getDomain()));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:false"));
		
		// And again with ferpa false
		l.info("changing ferpa back cmail user: " + netid + " ... " );
		// Setting the flag back to false must restore includeInGlobalAddressList:true.
		gapi.syncByNetid(firstName, lastName, coea, false, netid);
		Thread.sleep(waitThisLongAfterWriteBeforeLookup); // let prop catch up
		
		lameInfoString = gapi.lookupInfoForUser(netid);
		l.info(lameInfoString);
		Assert.assertEquals( true, lameInfoString.contains("GivenName: " + firstName ));
		Assert.assertEquals( true, lameInfoString.contains("FamilyName: " + lastName ));
		Assert.assertEquals( true, lameInfoString.contains(coea + "@" + gapi.getDomain()));
		Assert.assertEquals( true, lameInfoString.contains("includeInGlobalAddressList:true"));


		// clean up
		l.info("deleting cmail user: " + netid + " ... " );
		gapi.deleteAccount(netid);
		Assert.assertEquals( false, gapi.accountExists( netid ));

	}
	
	@Test
	public void createSuspendThenUnsuspendThenDeleteUser() throws Exception {
		String firstName = "robinTest";
		String lastName = "quarryTest";
		String netid = "xyz99test" + Math.random();
		Assert.assertEquals( false, gapi.accountExists( netid ));
		l.info("creating cmail user: " + netid + " ... " );
		// Unlike the sync test, nothing pauses between a change and its lookup here.
		gapi.create(netid, firstName, lastName);
		
		// should start unsuspended
		String lameInfoString = gapi.lookupInfoForUser(netid);
		// The report must contain the exact text "Is suspended? false" or "Is suspended? true".
		Assert.assertEquals( true, lameInfoString.contains("Is suspended? false"));

		// suspend
		l.info("suspending cmail user: " + netid + " ... " );
		gapi.suspendAccount(netid);		
		lameInfoString = gapi.lookupInfoForUser(netid);
		Assert.assertEquals( true, lameInfoString.contains("Is suspended? true"));

		// unsuspend
		l.info("unsuspending cmail user: " + netid + " ... " );
		gapi.unsuspendAccount(netid);
		lameInfoString = gapi.lookupInfoForUser(netid);
		Assert.assertEquals( true, lameInfoString.contains("Is suspended? false"));
		
		// clean up
		l.info("deleting cmail user: " + netid + " ... " );
		gapi.deleteAccount(netid);
		Assert.assertEquals( false, gapi.accountExists( netid ));
	}

	@Test
	public void createAccount_alreadyExists() throws Exception {
		// Depends on an existing account whose report contains a known surname and does not
		// contain "quarry".
		String netid = "ab12";
		Assert.assertEquals( true, gapi.accountExists( netid ));
		String origInfo = gapi.lookupInfoForUser(netid);
		Assert.assertEquals( true, origInfo.contains("Morgan") );
		Assert.assertEquals( false, origInfo.contains("quarry") );
		
		// now try to create
		String firstName = "robinTest";
		String lastName = "quarryTest";
		String password = RandomPasswordGenerator.generateRandomPasswordString(30);
		// createNewAccount on an existing netid must not throw and must leave the stored names
		// unchanged, which the checks below confirm.
		gapi.createNewAccount(netid, firstName, lastName, password);

		// hopefully, it did nothing
		String afterInfo = gapi.lookupInfoForUser(netid);
		Assert.assertEquals( true, afterInfo.contains("Morgan") );
		Assert.assertEquals( false, afterInfo.contains("quarry") );
	}
	
	/**
	 * Helper to both learn how this works and to verify connection and netid is as expected.
	 */
	public void manuallyLookupInfo() throws Exception {
		// A netid from an earlier random run; edit it before running this helper by hand.
		String netid = "xyz99test0.8598081720718067";
		l.info( gapi.lookupInfoForUser(netid) );
	}
	
	/**
	 * Helper to manually delete orphaned accounts
	 */
	public void manuallyDeleteAccount() throws Exception {
		// Fill this array by hand with netids left behind by failed tests.
		String[] netids = { 
			"xyz99test0.5884892815296802",
		};
		for (String netid : netids) {
			gapi.deleteAccount(netid);
		}
	}
	
	/**
	 * Helper to manually set a known password; edit netid and password as necessary.
	 */
	public void manuallyChangePassword() throws Exception {
		String netid = "xyz99";
		String password = "";
		gapi.setPassword(netid, password);
	}
	
	@Test
	public void changePassword_userNoExist() throws Exception {
		String netid = "notreallyanaccount12321";
		String password = RandomPasswordGenerator.generateRandomPasswordString(30);
		Assert.assertEquals( false, gapi.accountExists( netid ));
		try {
			// Only NotFoundException is caught; any other exception escapes and fails the test,
			// and a call that returns normally reaches Assert.fail.
			gapi.changePassword(netid, "", password);
			Assert.fail("did not get expected exception when updating password for nonexistant user!");
		} catch (NotFoundException nfe) {
			l.info("Got the expected exception, that's good: " + nfe );
		}
	}
	
	/**
	 * Checks that the read and connect timeouts work
	 */
	@Test
	public void timeoutWorks() throws Exception {
		// A baseline ping on the shared instance with its configured timeouts.
		l.info("ping w/ timeout=" + gapi.getConnectTimeoutMs() + "," + gapi.getReadTimeoutMs() + ": " + gapi.ping() );

		// A separate instance is used so the 1 ms timeouts do not affect the shared gapi that
		// other tests use.
		GoogleApps ga = getNewInstance();
		// The timeout is set before init(), and a 1 ms read timeout must make ping throw
		// SocketTimeoutException.
		ga.setReadTimeoutMs(1);
		ga.init();
		try {
			l.info("ping w/ timeout=" + ga.getConnectTimeoutMs() + "," + ga.getReadTimeoutMs() + ": " + ga.ping() );
			Assert.fail("expected read timeout didn't happen");
		} catch (SocketTimeoutException e) {
			l.info("correctly got expected exception: " + e);
			// expected; nothing to do
		}
		
		// The 1 ms read timeout still applies here; init() is inside the try, so a timeout thrown
		// by init() or by ping both satisfy the test.
		ga.setConnectTimeoutMs(1);
		try {
			ga.init();
			l.info("ping w/ timeout=" + ga.getConnectTimeoutMs() + "," + ga.getReadTimeoutMs() + ": " + ga.ping() );
			Assert.fail("expected connect timeout didn't happen");
		} catch (SocketTimeoutException e) {
			l.info("correctly got expected exception: " + e);
			// expected; nothing to do
		}
	}
	
	public void multiPing() throws Exception {
		int totalPings = 100;
		long totalTime = 0;
		// The int elapsed times are summed into a long, so the running total cannot overflow over
		// 100 pings.
		for ( int i = 1; i <= totalPings; i++ ) {
			int elapsed = gapi.ping();
			totalTime += elapsed;
			l.info("Persistent (" + i + " of " + totalPings + 
					") - Is alive. Elapsed: " + elapsed + " ms; total: " + totalTime);
		}
	}

	/*
	Does changing a password work? Try to change a bunch of times now.
	*/
	public void setPwdLoopPersistent() {

	// Each pass sets sPwd plus the loop index, so all 200 passwords on the same account differ.
	final int MAX = 200;

		int i = 0;
		String sNetId = "xyz99";
		String sPwd = RandomPasswordGenerator.generateRandomPasswordString(30);
		// Stays false if any setPassword throws; the catch logs how many changes finished, and the
		// assertion fails only after the elapsed time is logged.
		boolean bResult = false;
		long lStart = System.currentTimeMillis();
		try {

			for ( i = 0; i < MAX; i++ ) {

				l.info( i + " of " + MAX + " ... " );
				gapi.setPassword( sNetId, sPwd + i );

			}

			l.info( "Completed " + i + " password changes for " + sNetId + "." );
			bResult = true;

		} catch ( Exception e ) {

			l.error( "Error after completing " + i +
				" password changes for " + sNetId +
				": " + e );
		}

		l.info( "Elapsed Time: " + ( System.currentTimeMillis() - lStart ) );

		Assert.assertTrue(bResult);
	}

	public void hackManuallyCreateABunchOfAccounts() throws Exception {
		
		// The constructor takes netid, first, last in that order, which differs from the order the
		// fields are declared in.
		class WrathOf {
			String first = "";
			String last = "";
			String netid = "";
			WrathOf(String n, String f, String l) {
				first = f; last = l; netid = n;
			}
			@Override
			public String toString() {
				return netid + ":" + first + ":" + last;
			}
			
		}
		
		List<WrathOf> list = Arrays.asList(
			new WrathOf("aa11", "Alice", "Example")
			,new WrathOf("bb22", "Bob", "Sample-Person")
		);
		int count = 0;
		int errs = 0;
		// Each account's failure is caught and counted, so the rest of the list is still tried
		// before the final check requires zero errors.
		for (WrathOf account : list) {
			try {
				count++;
				String password = RandomPasswordGenerator.generateRandomPasswordString(30);
				gapi.createNewAccount(account.netid, account.first, account.last, password);
				l.info("provisioned ( " + count + " of " + list.size() + " ): " + account);
			} catch (Exception ex) {
				errs++;
				l.error("error (" + account + "): " + ex, ex);
			}
		}
		Assert.assertEquals(0, errs);
	}
	
	@BeforeClass
	public static void setUp() throws Exception {
		// The null check keeps an existing instance from being replaced.
		if (gapi == null) {
			gapi = getNewInstance();
		}
	}
	
	/**
	 * Used both by setUp and by timeoutWorks, so each call builds a fresh instance from the same
	 * properties.
	 */
	private static GoogleApps getNewInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		return new GoogleApps(c.getProperties());
	}
}
