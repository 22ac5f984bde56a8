/*
 * Integration tests for an ActiveDirectory client, run against the live directory configured in
 * /unit-test.properties, plus one filter check that needs no server. setUp builds one static
 * connection, switches it to persistent mode and creates a throwaway user and group that many
 * tests share; tearDown deletes both and closes the persistent connection. Most tests that change
 * the directory read membership, change it, read it again and then undo the change, so the next
 * run starts from the same state. Other tests cover connection lifecycle, failover across a list
 * of server URLs, timing ratios, and threads sharing the one instance. Several tests depend on
 * groups, permits and netids that must already exist in the directory, and some assume the fake
 * user does not hold certain permits when they start.
 */
package unit.test;

import com.sun.jndi.ldap.LdapReferralException;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;
import edu.nornedor.cit.idm.util.RefGroupUtils;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveDirectoryAutomatedTests extends TestCase {

	static private ActiveDirectory ad = null;
	private final String netidMakingThisRequest = "unittest";

	// This is a 'fake' persona we create just for testing:
	public static final String fakeTestingUsername = "unittestusr01";
	/**
	 * setUp creates this group under RefGroupUtils.refGroupBase and tearDown deletes it. The
	 * DN-level add and remove tests find its DN with lookupDnByCn.
	 */
	public static final String fakeTestingRefGroup = "unittestusr01permit";
	/**
	 * setUp passes these first and last names to createEntryNetId when it creates the fake
	 * account.
	 */
	public static final String fakeTestingFirstname = "Samplefirstidmunittest";
	public static final String fakeTestingLastname = "Samplelastidmunittest";


	@Test
	public void ping() throws Exception {
		// There is no assertion, so this test passes whenever ping returns without throwing; the
		// label treats the return value as milliseconds.
		l.info("ping (ms): " + ad.ping());
	}

	/**
	 * Expects affiliations staff and alumni to give the cu.employee and cu.alumni permits and not
	 * cu.student. The test first strips any of those three that the account already holds, so the
	 * additions can be seen. Afterwards it removes only what was not in that cleaned baseline.
	 */
	@Test
	public void checkAndMaybeAddCentrallyManagedPermits() throws Exception {

		// check before
		List<String> originalPermits = ad.listGroupsByNetId(fakeTestingUsername);
		l.info("groups for "+fakeTestingUsername+": "+originalPermits);
		// Set only when a removal happened. The membership is then read again so the asserts below
		// see the directory and not the list fetched before the removals.
		boolean checkAgain = false;
		if (originalPermits.contains("cu.employee")) {
			ad.removeNetIdFromGroup(fakeTestingUsername, "cu.employee");
			checkAgain = true;
		}
		if (originalPermits.contains("cu.alumni")) {
			ad.removeNetIdFromGroup(fakeTestingUsername, "cu.alumni");
			checkAgain = true;
		}
		if (originalPermits.contains("cu.student")) {
			ad.removeNetIdFromGroup(fakeTestingUsername, "cu.student");
			checkAgain = true;
		}
		if (checkAgain) {
			originalPermits = ad.listGroupsByNetId(fakeTestingUsername);
			l.info("groups for "+fakeTestingUsername+": " + originalPermits);
		}
		// These confirm the removals took effect before the method under test runs; otherwise a
		// later true could come from the old state.
		assertEquals(false, originalPermits.contains("cu.employee"));
		assertEquals(false, originalPermits.contains("cu.alumni"));
		assertEquals(false, originalPermits.contains("cu.student"));

		// do it
		PersonInfo pi = new PersonInfo();
		// The netid key is the only identifying value set on the person, so it alone tells the
		// method which account to change.
		pi.put("Netid", fakeTestingUsername);
		pi.addAffiliation("staff");
		pi.addAffiliation("alumni");
		// Works from the affiliations added just above. The result is read back from the directory
		// below instead of being taken from any return value.
		ad.checkAndMaybeAddCentrallyManagedPermits(pi);
		List<String> afterCheck = ad.listGroupsByNetId(fakeTestingUsername);
		assertEquals(true, afterCheck.contains("cu.employee"));
		assertEquals(true, afterCheck.contains("cu.alumni"));
		assertEquals(false, afterCheck.contains("cu.student"));

		// undo for next runs, so permits stay like they were...
		for (String permit : afterCheck) {
			if (!originalPermits.contains(permit)) {
				ad.removeNetIdFromGroup(fakeTestingUsername, permit);
			}
		}
		List<String> afterRestore = ad.listGroupsByNetId(fakeTestingUsername);
		// Two-way containment, so order and duplicates in the two lists do not matter.
		assertTwoSetsAreTheSame(originalPermits, afterRestore);
	}

	/**
	 * Unlike the previous test, this one asserts the starting state instead of cleaning it. It
	 * passes only if the account begins without the three permits, which the other test leaves
	 * true when it finishes normally.
	 */
	@Test
	public void removePermitsForRoleUnlessExistingRolesNeedThem() throws Exception {

		// check before
		List<String> originalPermits = ad.listGroupsByNetId(fakeTestingUsername);
		assertEquals(false, originalPermits.contains("cu.employee"));
		assertEquals(false, originalPermits.contains("cu.alumni"));
		assertEquals(false, originalPermits.contains("cu.student"));

		// add several roles
		PersonInfo pi = new PersonInfo();
		pi.put("Netid", fakeTestingUsername);
		pi.addAffiliation("staff");
		pi.addAffiliation("academic");
		pi.addAffiliation("alumni");
		// Adds three roles at once. academic alone would not show up in the asserts, but it
		// matters later as a second role that keeps cu.employee alive.
		ad.checkAndMaybeAddCentrallyManagedPermits(pi);
		List<String> afterCheck = ad.listGroupsByNetId(fakeTestingUsername);
		assertEquals(true, afterCheck.contains("cu.employee"));
		assertEquals(true, afterCheck.contains("cu.alumni"));
		assertEquals(false, afterCheck.contains("cu.student"));

		// delete the roles 1 at a time and check permits stay/vanish accordingly
		pi.put("Affiliations", new Attribute());
		pi.addAffiliation("staff");
		pi.addAffiliation("academic");
		// Relies on the affiliation factory that setUp initialises from the properties; this test
		// cannot build an Affiliation without it.
		Affiliation affilToRemove = Affiliation.getAffiliationFactory().createFromDirectoryType("alumni");
		ad.removePermitsForRoleUnlessExistingRolesNeedThem(pi, affilToRemove, "unittest");
		List<String> afterRemove = ad.listGroupsByNetId(fakeTestingUsername);
		// Removing alumni while staff and academic remain drops cu.alumni but keeps cu.employee,
		// because a remaining role still needs it.
		assertEquals(true, afterRemove.contains("cu.employee"));
		assertEquals(false, afterRemove.contains("cu.alumni"));
		assertEquals(false, afterRemove.contains("cu.student"));

		pi.put("Affiliations", new Attribute());
		pi.addAffiliation("staff");
		affilToRemove = Affiliation.getAffiliationFactory().createFromDirectoryType("academic");
		// Second step: with only staff left, removing academic must still keep cu.employee.
		ad.removePermitsForRoleUnlessExistingRolesNeedThem(pi, affilToRemove, "unittest");
		List<String> afterMoreRemove = ad.listGroupsByNetId(fakeTestingUsername);
		assertEquals(true, afterMoreRemove.contains("cu.employee"));
		assertEquals(false, afterMoreRemove.contains("cu.alumni"));
		assertEquals(false, afterMoreRemove.contains("cu.student"));

		// delete all roles, should be back to the beginning
		pi.put("Affiliations", new Attribute());
		affilToRemove = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
		ad.removePermitsForRoleUnlessExistingRolesNeedThem(pi, affilToRemove, "unittest");
		List<String> afterEvenMoreRemove = ad.listGroupsByNetId(fakeTestingUsername);
		assertEquals(false, afterEvenMoreRemove.contains("cu.employee"));
		assertEquals(false, afterEvenMoreRemove.contains("cu.alumni"));
		assertEquals(false, afterEvenMoreRemove.contains("cu.student"));
		// After all three removals the account must match what it held when the test began, so
		// later runs find the same starting state.
		assertTwoSetsAreTheSame(originalPermits, afterEvenMoreRemove);

	}

	/**
	 * Checks membership in CIT-IDM-DeprovisionStaging. removeFromAdfsDeny must do nothing harmful
	 * when the user is not a member, and must remove the user once the user has been added
	 * directly. The test ends with the user outside the group, as it began.
	 */
	@Test
	public void adfsDenyGroupPrimitives() throws Exception {
		assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
		ad.removeFromAdfsDeny(fakeTestingUsername);
		assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
		ad.addNetIdToGroup(fakeTestingUsername, "CIT-IDM-DeprovisionStaging");
		assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
		ad.removeFromAdfsDeny(fakeTestingUsername);
		assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, "CIT-IDM-DeprovisionStaging"));
	}

	/**
	 * Builds two inner groups nested in one outer group, with two existing netids in each. It
	 * expects the outer group's expanded membership to include all four netids. The absence
	 * asserts make the test fail if groups of these names are left over from an earlier aborted
	 * run.
	 */
	@Test
	public void lookupGroupMembershipIncludingNestedGroups() throws Exception {
		// the guinea pig netids must exist in the directory for this test to work
		final String[] guineaPigs1 = {"usr01", "usr02"};
		final String[] guineaPigs2 = {"usr03", "usr04"};
		String innerGroupName1 = "usr01NestedTestInner1";
		String innerGroupName2 = "usr01NestedTestInner2";
		String outerGroupName = "usr01NestedTestOuter";
		try {
			// create a few test groups
			assertEquals(false, ad.groupExist(innerGroupName1));
			assertEquals(false, ad.groupExist(innerGroupName2));
			assertEquals(false, ad.groupExist(outerGroupName));
			// All three groups go under the same base the fake group uses in setUp.
			String base = RefGroupUtils.refGroupBase;
			ad.createEntryGroup(innerGroupName1, "usr01 unit test " + innerGroupName1, innerGroupName1, base);
			ad.createEntryGroup(innerGroupName2, "usr01 unit test " + innerGroupName2, innerGroupName2, base);
			ad.createEntryGroup(outerGroupName, "usr01 unit test " + outerGroupName, outerGroupName, base);
			assertEquals(true, ad.groupExist(innerGroupName1));
			assertEquals(true, ad.groupExist(innerGroupName2));
			assertEquals(true, ad.groupExist(outerGroupName));

			// add test users and set up groups
			ad.addGroupToGroup(innerGroupName1, outerGroupName);
			ad.addGroupToGroup(innerGroupName2, outerGroupName);
			for (String netid : guineaPigs1) ad.addNetIdToGroup(netid, innerGroupName1);
			for (String netid : guineaPigs2) ad.addNetIdToGroup(netid, innerGroupName2);

			// do the test and test
			Set<String> nestedMembers = ad.lookupGroupMembershipIncludingNestedGroups(outerGroupName);
			l.info("nestedMembers:" + nestedMembers);
			// Only containment is checked, so extra members in the result would not fail the test.
			// The netid is passed as the assertion message.
			for (String netid : guineaPigs1) assertEquals(netid, true, nestedMembers.contains(netid));
			for (String netid : guineaPigs2) assertEquals(netid, true, nestedMembers.contains(netid));

		} finally {
			// clean up
			ad.deleteRefGroupByCn(innerGroupName1);
			ad.deleteRefGroupByCn(innerGroupName2);
			ad.deleteRefGroupByCn(outerGroupName);
			assertEquals(false, ad.groupExist(innerGroupName1));
			assertEquals(false, ad.groupExist(innerGroupName2));
			assertEquals(false, ad.groupExist(outerGroupName));
		}
	}

	/**
	 * rg.cio.employee must exist with at least one member. The loop prints at most 11 names: count
	 * reaches 11 after index 10 and then the loop breaks. count > 0 therefore simply means the set
	 * was not empty.
	 */
	@Test
	public void lookupMembersOfRefGroupByCn() throws NotFoundException, Exception {
		String refGroupCn = "rg.cio.employee";
		Set<String> netids = ad.lookupMembersOfRefGroupByCn(refGroupCn);
		l.info("found [" + netids.size() + "] netids in ref group: " + refGroupCn);
		int count = 0;
		for (String netid : netids) {
			l.info(count + ": " + netid);
			count++;
			if (count > 10) break;
		}
		assertTrue(count > 0);
	}

	@Test
	public void lookupMembersOfRefGroupByCnNoExist() throws Exception {
		// Each name must raise NotFoundException from the ref-group lookup. This includes
		// cu.employee and cit.idm, which exist as legacy permits (see the filter data below), so a
		// match outside the ref groups must not count.
		String[] nonExistingRefGroups = {"rg.doesnt.exist", "cu.employee", "cit.idm"};
		for (String cn : nonExistingRefGroups) {
			try {
				Set<String> netids = ad.lookupMembersOfRefGroupByCn(cn);
				fail("unexpectedly found [" + netids.size() + "] members for nonexsiting ref group: " + cn);
			} catch (NotFoundException nfe) {
				l.info("correcly got expected exception: " + nfe);
			}
		}
	}

	/**
	 * Legacy-permit counterpart of the ref-group lookup. cit.idm must exist with members, and the
	 * same 11-entry print limit applies.
	 */
	@Test
	public void lookupNetIdsByPermit() throws NotFoundException, Exception {
		String permitCn = "cit.idm";
		ArrayList<String> netids = ad.lookupNetIdsByPermit(permitCn);
		l.info("found [" + netids.size() + "] netids in legacy permit: " + permitCn);
		int count = 0;
		for (String netid : netids) {
			l.info(count + ": " + netid);
			count++;
			if (count > 10) break;
		}
		assertTrue(count > 0);
	}

	/**
	 * Three rounds of the same two lookups let the first, possibly slower call be compared with
	 * later ones. Nothing is asserted.
	 */
	@Test
	public void timingTest() throws NotFoundException, Exception {
		String netid = "usr01";
		Stopwatch timer = new Stopwatch();
		for (int i = 0; i < 3; i++) {
			timer.tic();
			ad.lookupGroupDnsByNetid(netid);
			timer.tocToLog(i + " lookupGroupDnsByNetid()");

			timer.tic();
			ad.listGroupsByNetId(netid);
			timer.tocToLog(i + " listGroupsByNetId()");
		}
	}

	@Test
	public void lookupNetIdsByPermitNoExist() throws Exception {
		// Ref-group names and names that exist nowhere must both raise NotFoundException.
		// rg.cuniv.employee exists as a ref group (see refGroupExistsYes), so the permit lookup
		// must keep the two kinds apart.
		String[] nonExistingPermits = {"rg.cuniv.employee", "cu.doesnt-exist", "rg.cuniv"};
		for (String cn : nonExistingPermits) {
			try {
				ArrayList<String> netids = ad.lookupNetIdsByPermit(cn);
				fail("unexpectedly found [" + netids.size() + "] members for nonexsiting legacy permit: " + cn);
			} catch (NotFoundException nfe) {
				l.info("correcly got expected exception: " + nfe);
			}
		}
	}

	@Test
	public void permitExistsYes() throws Exception {
		String permit = "cu.employee";
		// cu.employee must exist as a permit in the directory for this test to pass.
		boolean exists = ad.permitExist(permit);
		assertTrue(exists);
	}


	@Test
	public void permitExistsNo() throws Exception {
		// rg.cuniv.employee is a real ref group, so this list checks that permitExist does not
		// answer true for ref groups as well as for missing names.
		String[] permitNoExistList = {"cu.employee.this.doesnt.really.exist", "rg.cuniv.employee"};
		for (String permit : permitNoExistList) {
			boolean exists = ad.permitExist(permit);
			if (exists) fail("code thinks nonexistant permit [" + permit + "] exists");
		}
	}

	@Test
	public void refGroupExistsYes() throws Exception {
		String rgcn = "rg.cuniv.employee";
		// Counterpart of permitExistsYes: rg.cuniv.employee is a ref group and must be found here.
		boolean exists = ad.refGroupExists(rgcn);
		assertTrue(exists);
	}


	@Test
	public void refGroupExistsNo() throws Exception {
		// Mirror of permitExistsNo: cu.employee and cit.idm are permits, not ref groups, so they
		// must come back false.
		String[] refGroupNoExistList = {"rg.doesnt-exist.employee", "cu.employee", "cit.idm"};
		for (String rgcn : refGroupNoExistList) {
			boolean exists = ad.refGroupExists(rgcn);
			if (exists) fail("code thinks nonexistant ref group [" + rgcn + "] exists");
		}
	}


	@Test
	public void addToPermitNoExist() throws Exception {
		// The ByCn add must throw NotFoundException both for a missing permit and for a name that
		// exists only as a ref group.
		String[] permitNoExistList = {"cu.employee.this.doesnt.really.exist", "rg.cuniv.employee"};
		for (String permit : permitNoExistList) {
			try {
				ad.addNetidToPermitByCn(fakeTestingUsername, permit);
				fail("added netid [" + fakeTestingUsername + "] to nonexistant permit [" + permit + "]");
			} catch (NotFoundException nfe) {
				l.info("correctly received exception when adding to nonexistant permit: " + nfe);
			}
		}
	}

	@Test
	public void removeFromPermitNoExist() throws Exception {
		// Same rule for the ByCn remove: both names must raise NotFoundException.
		String[] permitNoExistList = {"cu.employee.this.doesnt.really.exist", "rg.cuniv.employee"};
		for (String permit : permitNoExistList) {
			try {
				ad.removeNetidFromPermitByCn(fakeTestingUsername, permit);
				fail("removed netid [" + fakeTestingUsername + "] from nonexistant permit [" + permit + "]");
			} catch (NotFoundException nfe) {
				l.info("correctly received exception when removing from nonexistant permit: " + nfe);
			}
		}
	}


	@Test
	public void addToPermitNoExistButStevesFunctionSilentlyFailsInsteadOfThrowing() throws Exception {
		String permitNoExist = "cu.employee.this.doesnt.really.exist";
		// these functions silently fail if the permit group doesn't exist
		ad.addNetIdToPermit(fakeTestingUsername, permitNoExist);
		ad.removeNetIdFromPermit(fakeTestingUsername, permitNoExist);
	}


	/**
	 * cu.sponsored must exist. The add and remove round trip must leave the member count and every
	 * original member unchanged, so the test also fails if anyone else changes this permit while
	 * it runs.
	 */
	@Test
	public void addToPermitThenRemoveAgain() throws Exception {
		String permit = "cu.sponsored";
		Set<String> membersOriginal = ad.lookupMembersOfPermitByCn(permit);
		for (String orig : membersOriginal) {
			l.info("original member of [" + permit + "]: " + orig);
		}
		ad.addNetidToPermitByCn(fakeTestingUsername, permit);
		Set<String> membersAfterAdding = ad.lookupMembersOfPermitByCn(permit);
		assertTrue(membersAfterAdding.contains(fakeTestingUsername));
		ad.removeNetidFromPermitByCn(fakeTestingUsername, permit);
		Set<String> membersAfterRemoving = ad.lookupMembersOfPermitByCn(permit);
		// Read from the directory after the removal, not from a cached list.
		assertTrue(!membersAfterRemoving.contains(fakeTestingUsername));
		assertEquals(membersOriginal.size(), membersAfterRemoving.size());
		for (String orig : membersOriginal) {
			assertTrue(membersAfterRemoving.contains(orig));
		}
	}


	/**
	 * The first sync must create the group, which is asserted absent before and present after. The
	 * later syncs check a repeat with the same set, a removal and a re-addition. Each time the
	 * actual members must equal the wanted set exactly.
	 */
	@Test
	public void syncReferenceGroupMembershipTo() throws Exception {
		String refGroupCn = "rg-test.usr01.test";
		Set<String> members = new HashSet<String>();

		// The one member that is removed and then added back between syncs.
		String memberToMessWith = "usr01";
		members.add(memberToMessWith);
		members.add("usr05");
		try {
			assertTrue( ! ad.refGroupExists(refGroupCn) );  // make sure the group we're going to torture doesn't already exist
			RefGroupUtils.syncReferenceGroupMembershipTo(refGroupCn, members, ad);
			assertTrue(ad.refGroupExists(refGroupCn));
			Set<String> actualMembers = ad.lookupMembersOfRefGroupByCn(refGroupCn);
			assertTwoSetsAreTheSame(members, actualMembers);

			// A second sync with an unchanged set must leave membership exactly as it was.
			RefGroupUtils.syncReferenceGroupMembershipTo(refGroupCn, members, ad);
			Set<String> membersAfterSecondSync = ad.lookupMembersOfRefGroupByCn(refGroupCn);
			assertTwoSetsAreTheSame(members, membersAfterSecondSync);

			members.remove(memberToMessWith);  // 1 member deleted
			// Sync has to remove group members that are missing from the wanted set, not only add
			// the ones that are absent.
			RefGroupUtils.syncReferenceGroupMembershipTo(refGroupCn, members, ad);
			Set<String> membersAfterDeleting = ad.lookupMembersOfRefGroupByCn(refGroupCn);
			assertTwoSetsAreTheSame(members, membersAfterDeleting);

			members.add(memberToMessWith);  // 1 member added
			// Adding the netid back checks that sync adds a member it removed earlier.
			RefGroupUtils.syncReferenceGroupMembershipTo(refGroupCn, members, ad);
			Set<String> membersAfterAdding = ad.lookupMembersOfRefGroupByCn(refGroupCn);
			assertTwoSetsAreTheSame(members, membersAfterAdding);
		}
		finally {
			// Deletes the group whether or not the asserts passed, so the absence check at the
			// start of the next run holds.
			ad.deleteRefGroupByCn(refGroupCn);  // make sure to remove any evidence that we messed with the target group before test finishes
			assertTrue(! ad.refGroupExists(refGroupCn));
		}
	}




	/**
	 * There are no assertions. The test passes if pagedSearch returns a list without throwing for
	 * a subtree search on cn=je*. Only the cn attribute is requested, and at most 11 rows are
	 * printed.
	 */
	@Test
	public void pagedQuery() throws Exception {
		SearchControls sc = new SearchControls();
		sc.setReturningAttributes(new String[]{ "cn" });
		// In JNDI this flag asks for the bound object as well as the attributes in each
		// SearchResult.
		sc.setReturningObjFlag(true);
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);  // TODO actually probably smarter to only return netids?
		String filter = "cn=je*";
		List<SearchResult> results = ad.pagedSearch(filter, sc);
		int r = 0;
		for (SearchResult result : results) {
			if (r > 10) break;  // only 10 to screen
			l.info(r++ + " " + result.getAttributes().get("cn"));
		}
	}



	@Test
	public void rangedAttributesOfOneRecordQuery() throws Exception {
		try {
			String filter = "cn=rg.cuniv.employee";  // the 'filter' is kind of the same thing as the aldap "search base"
			// Active Directory hands out large multi-valued attributes such as member in ranges.
			// The result here is one set of member values for the single record matched by the
			// filter.
			Set<String> results = ad.rangedAttributesOfOneRecordQuery(filter, "member");
			int r = 0;
			for (String member : results) {
				if (r > 10) break;  // only 10 to screen
				l.info(r++ + " " + member);
			}
		} catch (LdapReferralException rfe) {
			l.info("ldap referral: " + rfe.getExplanation());
			l.info("ldap referral: " + rfe.getMessage());
			l.info("ldap referral: " + rfe.getReferralInfo());
			l.info("ldap referral: " + rfe.getRemainingName());
			l.info("ldap referral: " + rfe.getResolvedName());
			l.info("ldap referral: " + rfe.getReferralContext());
		}
	}




	/**
	 * Reads the same group's members two ways: the ranged member attribute with its DNs turned
	 * into netids, and lookupMembersOfGroupByFullDn. diffs counts names missing from either side,
	 * so both the size check and zero diffs must hold.
	 */
	@Test
	public void checkGroupMembershipQueryReturnsSameResultsBothWays() throws Exception {
		String groupName = "rg.cuniv.employee";
		// The DN comes from the CN by the naming rule in refGroupCnToDn, without a directory
		// lookup.
		String groupDn = ad.refGroupCnToDn(groupName);
		String filter = "cn=" + groupName;
		Set<String> resultsOneWayWithNetidDns = ad.rangedAttributesOfOneRecordQuery(filter, "member");

		// convert the member DNs to netids
		Set<String> resultsOneWay = new TreeSet<String>();
		// Converting into a TreeSet means two DNs with the same CN would collapse into one netid.
		// The size compared below is the size after conversion.
		for (String netidDn : resultsOneWayWithNetidDns) resultsOneWay.add(ad.netidDnToCn(netidDn));

		l.info("rangedAttributesOfOneRecordQuery() number of rows: "+resultsOneWayWithNetidDns.size());
		Set<String> resultsTheOtherWay = ad.lookupMembersOfGroupByFullDn(groupDn);
		l.info("lookupMembersOfGroupByFullDn() number of rows: "+resultsTheOtherWay.size());

		int diffs = 0;
		for (String netid : resultsOneWay) {
			if (!resultsTheOtherWay.contains(netid)) {
				diffs++;
				l.error("netid missing from lookupMembersOfGroupByFullDn: "+netid);
			}
		}
		for (String netid : resultsTheOtherWay) {
			if (!resultsOneWay.contains(netid)) {
				diffs++;
				l.error("netid missing from rangedAttributesOfOneRecordQuery: "+netid);
			}
		}
		// Sizes are compared as well as per-name differences, which also checks that neither side
		// returns a name the other lacks.
		assertEquals(resultsOneWay.size(), resultsTheOtherWay.size());
		assertEquals(0, diffs);
	}




	/**
	 * Repeated persistentClose and persistentConnect calls must not throw, and ping must work
	 * whether or not a persistent connection is open. The test ends connected, which is the state
	 * setUp leaves for the other tests.
	 */
	@Test
	public void redundantPersistentOpensOrClosesDontHurtAnything() throws Exception {

		ad.ping();

		ad.persistentClose();
		ad.ping();
		ad.persistentClose();
		ad.ping();
		ad.persistentClose();
		ad.ping();

		ad.persistentConnect();
		ad.ping();
		ad.persistentConnect();
		ad.ping();
		ad.persistentConnect();
		ad.ping();
	}


	@Test
	public void netidDnToCn() {
		// A fresh, unconfigured instance is enough, so netidDnToCn works on the string alone
		// without a server.
		ActiveDirectory ad = new ActiveDirectory();
		// The value of the leading CN component is returned whatever OU path follows. Characters
		// such as '/' and '-' are kept, as in "usr02/admin" and "app01-usr08".
		assertEquals("usr01", ad.netidDnToCn("CN=usr01,OU=CIO,OU=Staff,OU=NetIDs,OU=CUniv,DC=example,DC=edu"));
		assertEquals("usr02/admin", ad.netidDnToCn("CN=usr02/admin,OU=ServiceIDs,OU=Legacy,DC=example,DC=edu"));
		assertEquals("usr07", ad.netidDnToCn("CN=usr07,OU=PRES-DR,OU=Staff,OU=NetIDs,OU=CUniv,DC=example,DC=edu"));
		assertEquals("app01-usr08", ad.netidDnToCn("CN=app01-usr08,OU=ApplicantIDs,OU=CUniv,DC=example,DC=edu"));
	}




	/**
	 * Full account lifecycle. Create a disabled account, check that a password cannot be set yet,
	 * set the password and activate, bind as the user, check a wrong and a weak password, change
	 * the password, bind again, disable, and check that binding then fails. The finally block
	 * deletes the account.
	 */
	@Test
	public void monsterProvChangeLoginDeleteTest() throws Exception {

		// prepare fake testing values
		final String fakeNetid = "usr01test15";
		// Stays null unless lookupDnByCn returns a DN. The finally block uses it to decide whether
		// there is an account to delete.
		String fullDn = null;
		try {

			// Two separate random passwords, so the later bind with the second proves the change
			// really happened.
			String firstPassword = RandomPasswordGenerator.generateRandomPasswordString();
			String secondPassword = RandomPasswordGenerator.generateRandomPasswordString();

			// make sure the test entry doesn't exist yet
			try {
				// The account must not exist yet. ActiveDirectoryAccountNotFoundException is the
				// expected path, and a returned DN means the starting state is wrong.
				fullDn = ad.lookupDnByCn(fakeNetid);
				fail("bad initial state for test - testing account already exists? aborting...");
			}
			catch (ActiveDirectoryAccountNotFoundException e) {/* this is the expected behavior */}

			// create it
			ad.createEntryNetId(fakeNetid, "SampleUnitTestFirst", "SampleUnitTestLast");
			fullDn = ad.lookupDnByCn(fakeNetid);
			l.info("created: " + fullDn);

			// set password should FAIL while disabled
			try {
				ad.setPassword(fakeNetid, firstPassword);
				fail("expected first setPassword to fail because account is not active yet, but it didn't!");
			} catch (Exception ex) {
				// expected, because the account wasn't yet enabled
				l.info("failed to set password for disabled account: " + ex);
				// Only an exception whose message says the account is not active counts as
				// expected. Any other exception is thrown again so unrelated failures are not
				// hidden.
				if (!ex.getMessage().contains("Active Directory account not active")) throw ex;
			}

			// new password and activate entry
			ad.setPwdAndCheckActivation(fakeNetid, firstPassword);
			l.info("changed password and activated");

			// try logging in -- should SUCCEED
			ActiveDirectory logInAsUser = new ActiveDirectory();
			logInAsUser.setUrl(ad.getUrl());
			logInAsUser.setBindId(fullDn);
			logInAsUser.setBindPwd(firstPassword);
			logInAsUser.setBase(ad.getBase());
			logInAsUser.setUpnSuffix(ad.getUpnSuffix());
			logInAsUser.ping();
			l.info("logged in as user: " + fullDn);

			// try logging in with bad password -- should FAIL
			logInAsUser.setBindPwd("notReallyThePassword");
			try {
				logInAsUser.ping();
				fail("didn't get the expected error when trying to bind with bad password");
			} catch (Exception ex) {
				// expected, because the password is bad
				l.info("failed to log in with bad password: " + ex);
			}

			// attempt to reset to an uncomplex password; should fail
			try {
				// Any exception counts as the expected rejection here; the message is not checked
				// as it is earlier.
				ad.setPassword(fakeNetid, "simple");
				fail("expected setPassword to fail because it doesn't meet complexity requirements, but it didn't!");
			} catch (Exception ex) {
				// expected, because the password is uncomplex and prod AD requires complex passwords
				l.info("failed to set uncomplex password: " + ex);
			}

			// set a new password
			ad.setPassword(fakeNetid, secondPassword);
			l.info("changed password");

			// login AS the user using the 2nd connection -- should SUCCEED
			logInAsUser.setBindPwd(secondPassword);
			logInAsUser.ping();
			l.info("logged in as user: " + fullDn);

			// disable entry
			ad.disableEntry(fakeNetid);
			l.info("disabled account: " + fakeNetid);

			// try logging in as the user again using the closed 2nd connection -- should FAIL
			logInAsUser.close();
			try {
				l.info("ping (logged in as disabled user: " + logInAsUser.ping());
				fail("didn't get the expected error when trying to bind with disabled account");
			} catch (Exception ex) {
				// expected, because the account is disabled
				l.info("failed to log in with for disabled account: " + ex);
			}

		} finally {

			// teardown
			if (fullDn != null) ad.deleteEntry(fakeNetid);

		}
	}








	/**
	 * Times N pings in three modes and asserts their ratios. Example with N=10: if 10 pings
	 * without a persistent connection take 400 ms, the persistent run must take under 200 ms, the
	 * open-and-close run must take over 800 ms, and the persistent run must also average under 10
	 * ms per ping, under 100 ms in total.
	 */
	@Test
	public void performanceTest() throws Exception {

		final int N = 10;  // how many times to do the query
		Stopwatch timer = new Stopwatch();

		// warm up (force opening conn)
		ad.ping();

		// test without persistent connection (open and close each time)
		ad.persistentClose();
		timer.tic();
		for (int i = 0; i < N; i++) {
			ad.ping();
		}
		int noPersistentConnection = timer.toc();


		// test with persistent connection (kept open between the N calls)
		ad.persistentConnect();
		timer.tic();
		for (int i = 0; i < N; i++) {
			ad.ping();
		}
		int yesPersistentConnection = timer.toc();


		// test opening and closing connection each time for a baseline penalty
		ad.persistentClose();
		timer.tic();
		for (int i = 0; i < N; i++) {
			// connect and close are called around every ping, giving the slowest baseline the last
			// assert compares against.
			ad.connect();
			ad.ping();
			ad.close();
		}
		int openAndCloseEveryTime = timer.toc();

		l.info("test results:\n" +
				"  *    without persistent connection (N="+N+"):  "+noPersistentConnection+"ms ("+(noPersistentConnection*1.0/N)+" ms each)"+
				"\n  *    with persistent connection (N="+N+"):     "+yesPersistentConnection+"ms ("+(yesPersistentConnection*1.0/N)+" ms each)"+
				"\n  *    opening and closing every time (N="+N+"): "+openAndCloseEveryTime+"ms ("+(openAndCloseEveryTime*1.0/N)+" ms each)");

		// Reconnecting before the asserts means a failed ratio still leaves the shared connection
		// open for later tests.
		ad.persistentConnect();  // leave open for next test

		assertTrue(yesPersistentConnection < 0.5 * noPersistentConnection);
		assertTrue(noPersistentConnection < 0.5 * openAndCloseEveryTime);
		// Multiplying by 1.0 makes the division floating point, so a 95 ms total gives 9.5 ms and
		// not 9.
		assertTrue(yesPersistentConnection * 1.0 / N < 10);
	}








	/************************************************************************************************
	 * built-in data structure operations
	 */


	/**
	 * Check that all known-to-be-non-employee-related groups are properly filtered out.
	 */
	@Test
	public void filterGroupDnsIntoEmployeeRefGroupDnsOnly_unitTest() {

		// test input
		String[] beforeArr = {
				// sample group DNs (mostly non-employee groups, plus some ref groups like student refgroups)
				"CN=CIT-Commercial-Apps-IT-Services-WebPages,OU=Commercial Applications,OU=Applications,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=rg.cio.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-skillsoft-enterprise-users,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-IDM-TeamMail,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=Sharepoint-Rollout-Group,OU=Office365 Licensing,OU=CITExchangeObjects,DC=example,DC=edu",
				"CN=CIT-IDM-CUEmployeeWithoutRetiree,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-SharePoint-Users,OU=Messaging,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.OWNER.duo-alerts,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.DISTRIBUTION.duo-alerts,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.duo-alerts,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.duo-alerts,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.duo-alerts,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=LIB-EZProxy-employee-us,OU=Misc Groups,OU=CUL OU Admins,OU=UnitObjects,OU=LIBRARY,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=Lync-Rollout-Group,OU=Office365 Licensing,OU=CITExchangeObjects,DC=example,DC=edu",
				"CN=LIB-EZProxy-active-us,OU=Misc Groups,OU=CUL OU Admins,OU=UnitObjects,OU=LIBRARY,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=LIB-EZProxy-alumni-us,OU=Misc Groups,OU=CUL OU Admins,OU=UnitObjects,OU=LIBRARY,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=LIB-EZProxyTestGrp,OU=Misc Groups,OU=CUL OU Admins,OU=UnitObjects,OU=LIBRARY,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-idm-sharepoint-a2,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-workday-testers,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=SIG-helloGroup,OU=Groups,OU=UnitObjects,OU=ADSIG,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-Workday-Updates-Local,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-WorkDay-Updates-Team,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=SF-HUCKLEBERRY9-ADMGRP,OU=SF-Groups,OU=UnitObjects,OU=CITSF,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=OIT-IWS ALL,OU=SFS,OU=folder security,OU=UnitObjects,OU=OIT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-NETID-VPN,OU=Groups,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=OIT-Identity Management,OU=OIT-Users,OU=UnitObjects,OU=OIT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-webex-enterprise-users,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-all-doc-temp,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=OIT-CITFS-IWS All,OU=CITFS,OU=Groups,OU=UnitObjects,OU=OIT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-box-enterprise-users,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.ACCESS.idmgmt-automated,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.noreply-netid,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.cu-guestid-autom,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.cu-guestid-autom,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.cu-guestid-autom,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.noreply-netid,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.idmgmt-automated,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.noreply-netid,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.noreply-netid,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.idmgmt-automated,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.cu-guestid-autom,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.idmgmt-automated,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=OIT-IdentityManagement-Bomgar,OU=Bomgar Groups,OU=Groups,OU=UnitObjects,OU=OIT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=rg.cio.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-IDM-SFSAdmins,OU=IDM,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-CF.human-core,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-ITSO-PMP-USERS,OU=Security,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-Commonspot.landgrant,OU=Commonspot,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-MediaspaceBetaUsers,OU=Video,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.SENDAS.evaluationintran,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-Commonspot.publicaffairs,OU=Commonspot,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-Commonspot.pressoffice,OU=Commonspot,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-CF.career.cms,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-Commonspot.career,OU=Commonspot,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-CF.pressoffice.cms,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=cu.employee,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=CIT-CF.dfa.cms,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.OWNER.dir-upd-err-dev,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.dir-upd-err-test,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.dir-upd-err-test,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.dir-upd-err-dev,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.dir-upd-err-dev,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.dir-upd-err-test,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.dir-upd-err-test,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.dir-upd-err-dev,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-lamp.myhelp,OU=LAMP,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=rg.president.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.finaff.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.alum,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.president.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.finaff.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-CF.engineering,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-lamp.engineering,OU=LAMP,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=rg.cuniv.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-lamp.vetleadership,OU=LAMP,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=CIT-lamp.cibt,OU=LAMP,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=cit.iws.cs.che,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=CIT-CF.exampleedu,OU=CF,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.ADMIN.dir-upd-err-prod,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.dir-upd-err-prod,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.dir-upd-err-prod,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.dir-upd-err-prod,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.OWNER.kerberos-admin,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=CIT-lamp-fssdoc,OU=LAMP,OU=Hosting,OU=UnitObjects,OU=CIT-ENT,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=ga.ADMIN.evaluationintran,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ADMIN.kerberos-admin,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.kerberos-admin,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.evaluationintran,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.ACCESS.iws-support,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.SENDAS.kerberos-admin,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=cit.lamp.core,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cu.alumni_directory,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=ga.DISTRIBUTION.dir-upd-err-test,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.DISTRIBUTION.dir-upd-err-prod,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=cu.alumni,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=ga.DISTRIBUTION.kerberos-admin,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=ga.DISTRIBUTION.dir-upd-err-dev,OU=EGAs,OU=MessagingObjects,OU=CUniv,DC=example,DC=edu",
				"CN=cit.netid.cmailprov,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.realestate,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.dos,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.nsd,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.owc,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.superuser,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.orie,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ps.orb.Administrators.ColdFusion.cms.admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.staff,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ldap.guest.cuhelphero,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.web.helpdesk.publiccit,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ps.orb.Administrators.ColdFusion.cms.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.owc.dev,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.fss.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.is.coea.user.aux.prod,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.idm,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.idm.serviceid.manager.delegators,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.cheme,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.cit.atsus,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.id.hosting.static,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.pressoffice,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.bme,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.idm.serviceid.manager.kproxy.requesters,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.mse,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.avdb,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.tms,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.preview,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.govrelations,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.exampleedu,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.lamp.iws,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.omea,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ncs.eng.test,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.catc.networkstatus,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.idm.serviceid.manager,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.iws,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.reports,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.dfa,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ldap.cuhelphero.test,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.engr,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ldap.cuhelphero,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.lamp.cuinfo,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.dos,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.gannett,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.managed.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.cmailprov_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.superuser_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.atsus.admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.nsd_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cu.associate_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.authenticator_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.isca.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.idm.admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.idm.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.owc.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.coldfusion.atsus.developers,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cu.applicant_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.fss.developers_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.lamp.iws_upd,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ldap.cuhelphero_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.lamp.cuinfo_upd,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.aadactcode_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.web.helpdesk.publiccit_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.hrauthenticator_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.actcode_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.prodctl_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.password_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.ldap.cuhelphero.readonly_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.cs.engr_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.reports_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.iws.avdb_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=cit.netid.administrator_adm,OU=Admins,OU=Permits,OU=Legacy,DC=example,DC=edu",
				"CN=CIT-IDM-ADMGMT-Admins,OU=ADMGMT,OU=IDM,OU=UnitObjects,OU=CITSF,OU=DelegatedObjects,DC=example,DC=edu",
				"CN=rg.cuniv.student,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.retiree,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.emeritus,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.outbound,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.pre-arrival,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
		};

		// what we expect it to be after our filter runs
		String[] afterArr = {
				"CN=rg.cio.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cio.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.president.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.finaff.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.president.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.finaff.employee.staff,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.employee,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.retiree,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.emeritus,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.outbound,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
				"CN=rg.cuniv.pre-arrival,OU=ReferenceGroups,OU=CUniv,DC=example,DC=edu",
		};

		// verify that the filter works
		Set<String> before = new TreeSet<String>(Arrays.asList(beforeArr));
		// TreeSets make the comparison ignore order and any duplicate input lines.
		Set<String> afterExpect = new TreeSet<String>(Arrays.asList(afterArr));
		// The expected output keeps only ref-group DNs whose CN ends in employee or employee.staff
		// under any middle part, plus rg.cuniv retiree, emeritus, outbound and pre-arrival.
		// Permits such as CN=cu.employee, rg.cuniv.student, rg.cuniv.alum and all other groups are
		// dropped, even when their names contain employee.
		Set<String> afterActual = ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(before);
		// The size is compared first so a failure shows a plain count mismatch before the full set
		// comparison.
		assertEquals(afterExpect.size(), afterActual.size());
		assertEquals(afterExpect, afterActual);

		// empty in == empty out, though this should never happen
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(new ArrayList<String>()).size());
		// support sneaky case capitalization
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=rg.cuniv.employee,ou=stuff")).size());
		// Matching ignores case in both the attribute type and the CN value. The rest of the DN
		// need not be a real path, as ou=stuff shows.
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("CN=rg.CUNIV.employee,OU=stuff")).size());
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("CN=rg.cuniv.retiree,ou=stuff")).size());
		// emeritus is kept on its own, while the next checks show that a longer name starting with
		// a kept word is rejected.
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("CN=rg.cuniv.emeritus,ou=stuff")).size());
		// ignore ref groups that are NOT employee-correlated
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("CN=rg.cuniv.student,ou=stuff")).size());
		// emeritus-trustee starts like emeritus but must be rejected, so the match has to end at
		// the comma after the CN value.
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("CN=rg.cuniv.emeritus-trustee,ou=stuff")).size());
		// MAKE SURE WE CORRECTLY IGNORE LEGACY PERMITS AND WE CORRECTLY DON'T INTERPRET ANY WILD ROLE NAMES AS REF GROUP NAMES
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=cu.employee,ou=stuff")).size());
		// The CN must start with rg.; a prefix such as cit-idm- before rg.cuniv.employee makes it
		// a non-match.
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=cit-idm-employee,ou=stuff")).size());
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=cit-idm-rg.cuniv.employee,ou=stuff")).size());
		// The same prefix rule applies to the rg.cuniv-only names such as retiree.
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=cit-idm-rg.cuniv.retiree,ou=stuff")).size());
		// DON'T GET FOOLED BY ONES THAT START IN A PATTERN LIKE rg.cuniv. but probably aren't an employee ref group
		assertEquals(0, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=rg.cuniv.alum,ou=stuff")).size());
		// rg.cuniv.alum is rejected, while rg.alum.employee is accepted. The last segment decides,
		// and the middle segment can be anything, even alum.
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=rg.alum.employee,ou=stuff")).size());
		// faculty is accepted as an employee-type final segment, although no faculty DN appears in
		// the larger sample above.
		assertEquals(1, ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(Arrays.asList("cn=rg.alum.faculty,ou=stuff")).size());
	}

	/**
	 * Checks the filter against every live rg.* group. Each DN must either pass the filter or
	 * match one of the listed non-employee patterns, and anything else counts as an error. A new
	 * kind of ref group added to the directory makes this test fail until a pattern is added here.
	 */
	@Test
	public void filterGroupDnsIntoEmployeeRefGroupDnsOnly_vsAllRefGroups() throws Exception {
		// scrape all ref groups live, to see what our regex filter does with them
		String filter = "cn=rg.*";
		String attrsToReturn[] = {"dn"};
		// getNameInNamespace gives each result's full DN, which is the form the filter expects.
		NamingEnumeration<SearchResult> res = ad.search(filter, attrsToReturn);
		Set<String> allDns = new TreeSet<String>();
		while (res.hasMoreElements()) {
			allDns.add(res.next().getNameInNamespace());
		}
		Set<String> putativeEmplRefGroupDns = ActiveDirectory.filterGroupDnsIntoEmployeeRefGroupDnsOnly(allDns);

		// set the criteria for if we know/understand each ref group for not
		int errs = 0;
		// Three outcomes for each DN: kept by the filter, known and knowingly rejected, or
		// unexplained and counted in errs.
		for (String beforeDn : allDns) {
			if (putativeEmplRefGroupDns.contains(beforeDn)) { /* do nothing, we're sure this is good */ }
				// TODO some additional logic to separately identify REF GROUP DNs WE KNOW we don't understand versus ref group DNs we DON't know =< they are just surprises :D
			else if (
					// ill-behaved ones we are willing to ignore (must keep this list up to date)
					beforeDn.matches("(?i)cn=rg\\.cuniv\\.(student|alum|associate|emeritus-trustee|trustee),.*") ||
					beforeDn.matches("(?i)cn=rg\\.[a-z]*\\.student,.*") ||  // catch them by pattern: department level & schlevel level ones that apply to basically all students
					beforeDn.matches("(?i)cn=rg\\.cuniv\\.associate\\.ha,.*") ||
					beforeDn.matches("(?i)cn=rg\\.[a-z]*\\.student\\.(undergrad|grad|onleave),.*") ||
					beforeDn.matches("(?i)cn=rg\\.[a-z]*\\.student\\.(undergrad|grad)\\.onleave,.*") ||
					beforeDn.matches("(?i)cn=rg\\.[a-z]*\\.(undergrad|grad)\\.onleave,.*") ||
					beforeDn.matches("(?i)cn=rg\\.fake\\-usr01\\-test\\-.*")
					)	/* do nothing, we are expecting these and we know that we know that we don't understand these groups and that they're not employee groups */ {}
			else {
				// Each unexplained DN is printed before the count is checked, so a failure lists
				// every one and not just the first.
				l.error("un-understood ref group: "+beforeDn);
				errs++;
			}
		}

		// All unexplained DNs are reported before this single assertion fails.
		assertEquals(0, errs);  // no futzing around here: if it's not on the list, we gotta see at least some attempt made to understand or categorize what this ref group means ;)
		// The filter must keep some DNs and drop others; keeping none or keeping all both fail.
		assertTrue(allDns.size() > 0);
		assertTrue(putativeEmplRefGroupDns.size() > 0);
		assertTrue(putativeEmplRefGroupDns.size() < allDns.size());
	}



	/************************************************************************************************
	 * lookupEmployeeRefGroupDnsByNetid()
	 */

	@Test
	public void lookupEmployeeRefGroupDnsByNetid() throws Exception {

		// netid free and clear -- expect 0 results and not error out
		Set<String> empty = ad.lookupEmployeeRefGroupDnsByNetid("unittestusr01");
		// The fresh fake account has no employee ref groups. The result must be an empty set, not
		// an exception.
		assertEquals(0, empty.size());

		// netid has a non-employee-related permit -- expect 0 results and not error out
		ad.addNetIdToPermit("unittestusr01", "cu.sponsored");
		// A non-employee permit such as cu.sponsored must not appear in the result.
		Set<String> stillEmpty = ad.lookupEmployeeRefGroupDnsByNetid("unittestusr01");
		assertEquals(0, stillEmpty.size());

		// netid has the proper employee ref group membership -- expect a list with one ref group
		ad.addNetidToRefGroup("unittestusr01", "rg.cuniv.employee");
		// Membership in rg.cuniv.employee must give exactly one DN.
		Set<String> hasOne = ad.lookupEmployeeRefGroupDnsByNetid("unittestusr01");
		assertEquals(1, hasOne.size());
		// The returned DN is checked in lower case, so the method normalises case before
		// returning.
		assertEquals(true, hasOne.iterator().next().startsWith("cn=rg.cuniv.employee,ou=referencegroups,"));

		// remove the non-employee-related permit -- expect the same 1 result as last time
		ad.removeNetIdFromPermit("unittestusr01", "cu.sponsored");
		// Removing the unrelated permit must not change the employee result.
		Set<String> stillHasOne = ad.lookupEmployeeRefGroupDnsByNetid("unittestusr01");
		assertEquals(1, stillHasOne.size());
		assertEquals(true, stillHasOne.iterator().next().startsWith("cn=rg.cuniv.employee,ou=referencegroups,"));

		// remove employee ref group membership again: leaving netid in original state -- expect 0 results again
		ad.removeNetidFromRefGroup("unittestusr01", "rg.cuniv.employee");
		// The account is back to its starting state, so the test can be run again.
		Set<String> emptyAgain = ad.lookupEmployeeRefGroupDnsByNetid("unittestusr01");
		assertEquals(0, emptyAgain.size());
	}

	@Test
	public void lookupEmployeeRefGroupDnsByNetid_notFound() throws Exception {
		// A netid that does not exist must raise NotFoundException. This separates it from an
		// existing account with no groups, which gets an empty set.
		try {
			Set<String> bad = ad.lookupEmployeeRefGroupDnsByNetid("netidDoesntExist");
			l.error("expected exception, but instead got: " + bad);
			fail("didn't get expected NotFoundException during ref group lookup");
		} catch (NotFoundException nfe) {
			l.info("correctly got expected exception: " + nfe);
		}
	}




	/***
	 * Check that if the main active directory is unavailable it does failover to the next AD server specified in the config.
	 */
	@Test
	public void failoverToOtherLdapServer() throws Exception {
		// A new instance is used so that changing the URL does not affect the shared connection
		// used by other tests.
		Config c = new Config("/unit-test.properties");
		ActiveDirectory newAd = new ActiveDirectory(c);  // create a brand-new instance of ad connection, which will be initialized with the usual living ad urls

		// find out what urls we're plugging in...
		String origWorkingUrl = newAd.getUrl();
		// Hosts under the reserved .example domain do not resolve, so the first URL always fails.
		String newBadUrl = "ldaps://notexist.ad.example:636";
		// The URL setting holds several server URLs separated by spaces, tried in order; the bad
		// one is placed first.
		newAd.setUrl(newBadUrl + " " + origWorkingUrl);

		// test it
		Stopwatch timer = new Stopwatch();
		timer.tic();
		// Must succeed through the second URL. Any exception fails the test, because there is no
		// catch.
		newAd.ping();
		int failoverMillis = timer.toc();
		l.info("failover in ms: " + failoverMillis);
		// Upper bound of 10 × 60 × 1000 = 600000 ms, or ten minutes. The lower bound of 25 ms
		// rules out a result that skipped the bad server entirely.
		assertTrue(failoverMillis < 10 * 60 * 1000);  // shouldn't take longer max than 10 mins
		assertTrue(failoverMillis > 25);  // shouldn't failover instantly -- after a few tries to reconnect it should try a 2nd time

		// this should NOT throw an exception, because the failover should kick in
	}



	/***
	 * Check that if the main active directory is unavailable it does failover to the next AD server specified in the config.
	 * <p>
	 * This checks if the error does NOT appear immediately but only upon actually trying to connect.
	 * We need to be able to detect THAT kind of failure and still respond somehow.
	 */
	@Test
	public void failoverToOtherLdapServerDifferentOrigServerFailureMode() throws Exception {
		Config c = new Config("/unit-test.properties");
		// Same setup as the previous test, but the first URL differs, and the javadoc says this
		// failure only appears when a connection is actually tried.
		ActiveDirectory newAd = new ActiveDirectory(c);  // create a brand-new instance of ad connection, which will be initialized with the usual living ad urls

		// find out what urls we're plugging in...
		String origWorkingUrl = newAd.getUrl();
		String newBadUrl = "ldaps://ad10.example:636";
		newAd.setUrl(newBadUrl + " " + origWorkingUrl);

		// test it
		Stopwatch timer = new Stopwatch();
		timer.tic();
		newAd.ping();
		int failoverMillis = timer.toc();
		l.info("failover in ms: " + failoverMillis);
		assertTrue(failoverMillis < 10 * 60 * 1000);  // shouldn't take longer max than 10 mins
		// The lower bound is higher here, 100 ms, because this failure only shows when the
		// connection is attempted.
		assertTrue(failoverMillis > 100);  // shouldn't failover instantly -- after a few tries to reconnect it should try a 2nd time

		// this should NOT throw an exception, because the failover should kick in
	}




	/********************************************************************************************
	 * addNetidDnToGroupDn()
	 */

	@Test
	public void addNetidDnToGroupDn_userNoExist() throws Exception{
		// The group exists, but the user DN is built by hand under ou=netids,ou=cuniv plus the
		// base, for an account that does not exist; adding it must raise NotFoundException.
		String groupDn = ad.lookupDnByCn(fakeTestingRefGroup);
		String userDn = "cn=netidDoesntExist,ou=netids,ou=cuniv,"+ad.getBase();
		try {
			ad.addNetidDnToGroupDn(userDn, groupDn);
			fail("added nonexistent user to group?");
		} catch (NotFoundException nfe) {
			l.info("got expected exception: "+nfe);
		}
	}


	@Test
	public void addNetidDnToGroupDn_groupNoExist() throws Exception{
		String userDn = ad.lookupDnByCn(fakeTestingUsername);
		// refGroupCnToDn builds a DN for a ref group that does not exist without checking the
		// directory, so the failure must come from the add itself.
		String groupDn = ad.refGroupCnToDn("rg.noexist.usr01testing");
		try {
			ad.addNetidDnToGroupDn(userDn, groupDn);
			fail("added user to nonexistant group?");
		} catch (NotFoundException nfe) {
			l.info("got expected exception: "+nfe);
		}
	}

	@Test
	public void addAndRemoveNetidDnToGroupDn_alreadyInGroup() throws Exception {
		// Adding a user who is already a member must not throw. The user stays a member
		// afterwards, and tearDown's deletion of the group removes that.
		String userDn = ad.lookupDnByCn(fakeTestingUsername);
		String groupDn = ad.lookupDnByCn(fakeTestingRefGroup);
		ad.addNetidDnToGroupDn(userDn, groupDn);
		ad.addNetidDnToGroupDn(userDn, groupDn);
	}






	/********************************************************************************************
	 * removeNetidDnFromGroupDn()
	 */

	@Test
	public void removeNetidDnFromGroupDn_userNoExist() throws Exception{
		// Unlike the add, removing a user DN that does not exist must return quietly.
		String groupDn = ad.lookupDnByCn(fakeTestingRefGroup);
		String userDn = "cn=netidDoesntExist,ou=netids,ou=cuniv,"+ad.getBase();
		ad.removeNetidDnFromGroupDn(userDn, groupDn);
	}


	@Test
	public void removeNetidDnFromGroupDn_groupNoExist() throws Exception{
		// Removing from a group DN that does not exist must raise NotFoundException, even though
		// removing a missing user does not.
		String userDn = ad.lookupDnByCn(fakeTestingUsername);
		String groupDn = ad.refGroupCnToDn("rg.noexist.usr01testing");
		try {
			ad.removeNetidDnFromGroupDn(userDn, groupDn);
			fail("added user to nonexistant group?");
		} catch (NotFoundException nfe) {
			l.info("got expected exception: "+nfe);
		}
	}

	@Test
	public void removeNetidDnFromGroupDn_alreadyNotInGroup() throws Exception {
		// The second remove finds the user already outside the group and must not throw.
		String userDn = ad.lookupDnByCn(fakeTestingUsername);
		String groupDn = ad.lookupDnByCn(fakeTestingRefGroup);
		ad.removeNetidDnFromGroupDn(userDn, groupDn);
		ad.removeNetidDnFromGroupDn(userDn, groupDn);
	}



	/********************************************************************************************
	 * add+remove
	 */

	@Test
	public void addAndRemoveNetidDnToGroupDn() throws Exception {
		// The cycle ends with the user added, which deleting the group in tearDown clears.
		String userDn = ad.lookupDnByCn(fakeTestingUsername);
		String groupDn = ad.lookupDnByCn(fakeTestingRefGroup);

		// simple cycle
		ad.addNetidDnToGroupDn(userDn, groupDn);
		assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, fakeTestingRefGroup));
		ad.removeNetidDnFromGroupDn(userDn, groupDn);
		assertEquals(false, ad.isGroupMemberByCN(fakeTestingUsername, fakeTestingRefGroup));
		ad.addNetidDnToGroupDn(userDn, groupDn);
		assertEquals(true, ad.isGroupMemberByCN(fakeTestingUsername, fakeTestingRefGroup));
	}




	/********************************************************************************************
	 * synchronization primitives
	 */

	@Test
	public void noConcurrencyErrorsWithoutSharedConn() throws Exception {

		// With 5 threads × 5 operations the counter could reach 25. The asserts only require a
		// value between 1 and 25, so lost updates between threads are allowed; what must not
		// happen is a failed callable.
		int numThreads = 5;
		int opsPerThread = 5;  // 25 modifies to same attr -- should land at 25

		// preconditions
		String fakeNetidFullDn = ad.lookupDnByCn(fakeTestingUsername);
		try {
			// The info value on the fake account is reset to "0". It is read back and parsed with
			// Integer.parseInt at the end, so it must stay numeric.
			ad.setInfo("0", fakeNetidFullDn);
			// The persistent connection is closed before the threads start, so this variant runs
			// without it; the finally block reopens it.
			ad.persistentClose();

			// do it
			ExecutorService pool = Executors.newFixedThreadPool(numThreads);
			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			for (int i = 0; i < numThreads; i++) {
				// Every callable gets the same ad instance and the same operation count.
				Callable<Boolean> callable = new DoItInAThread(ad, opsPerThread);
				Future<Boolean> future = pool.submit(callable);
				results.add(future);
				l.info(" thread created: "+i);
			}

			boolean allSucceeded = true;
			for (int i = 0; i < numThreads; i++) {
				// get() throws ExecutionException when a callable threw, which fails the test. A
				// callable that returns false is caught by allSucceeded instead.
				Boolean result = results.get(i).get();  // blocks until this thread completes
				l.info(" thread joined: "+i+" -- success? "+result);
				// One false result makes the whole run false.
				allSucceeded &= result;
			}

			// Called after every future has completed, so it only releases the pool's threads.
			pool.shutdown();

			// check results
			int finalInfo = Integer.parseInt(ad.getAdInfo(fakeTestingUsername).getInfo());
			l.info(" final info for "+fakeTestingUsername+": "+ad.getAdInfo(fakeTestingUsername).getInfo()+" -- should maybe be "+(numThreads*opsPerThread));
			// Example: 25 possible increments, so any result from 1 to 25 passes.
			assertTrue(finalInfo <= numThreads*opsPerThread);
			assertTrue(finalInfo > 0);
			assertTrue(allSucceeded);
		}
		finally {
			// Reopens the persistent connection, which setUp left open and later tests expect.
			ad.persistentConnect();
		}
	}




	/**
	 * Same as the previous test but with the persistent connection left open, so all threads share
	 * it. Example: 5 × 10 = 50, so any result from 1 to 50 passes.
	 */
	@Test
	public void noConcurrencyErrorsWithSharedConn() throws Exception {

		int numThreads = 5;
		int opsPerThread = 10;  // 50  modifies to same attr -- should land at 50

		// preconditions
		String fakeNetidFullDn = ad.lookupDnByCn(fakeTestingUsername);
		// Resets the value before the threads start, so the result counts only this run's
		// operations.
		ad.setInfo("0", fakeNetidFullDn);

		// do it
		ExecutorService pool = Executors.newFixedThreadPool(numThreads);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < numThreads; i++) {
			Callable<Boolean> callable = new DoItInAThread(ad, opsPerThread);
			Future<Boolean> future = pool.submit(callable);
			results.add(future);
			l.info(" thread created: "+i);
		}

		boolean allSucceeded = true;
		for (int i = 0; i < numThreads; i++) {
			Boolean result = results.get(i).get();  // blocks until this thread completes
			l.info(" thread joined: "+i+" -- success? "+result);
			allSucceeded &= result;
		}

		pool.shutdown();

		// check results
		int finalInfo = Integer.parseInt(ad.getAdInfo(fakeTestingUsername).getInfo());
		l.info(" final info for "+fakeTestingUsername+": "+ad.getAdInfo(fakeTestingUsername).getInfo()+" -- should maybe be "+(numThreads*opsPerThread));
		assertTrue(finalInfo <= numThreads*opsPerThread);
		assertTrue(finalInfo > 0);
		assertTrue(allSucceeded);
	}



	/**
	 * Uses a different callable class with the shared persistent connection, and submissions are
	 * spaced 100 ms apart. The finally block reopens the persistent connection in case the
	 * callables closed it.
	 */
	@Test
	public void noConcurrencyErrorsWithSharedConnAndCloseItWhenDone() throws Exception {

		try {
		int numThreads = 5;
		int opsPerThread = 10;  // 50  modifies to same attr -- should land at 50

		// preconditions
		String fakeNetidFullDn = ad.lookupDnByCn(fakeTestingUsername);
		ad.setInfo("0", fakeNetidFullDn);

		// do it
		ExecutorService pool = Executors.newFixedThreadPool(numThreads);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < numThreads; i++) {
			Callable<Boolean> callable = new DoItAndThenCloseInAThread(ad, opsPerThread);
			Future<Boolean> future = pool.submit(callable);
			results.add(future);
			l.info(" thread created: "+i);
			// The 100 ms pause means the five callables start at different times instead of all at
			// once.
			Thread.sleep(100);
		}

		boolean allSucceeded = true;
		for (int i = 0; i < numThreads; i++) {
			Boolean result = results.get(i).get();  // blocks until this thread completes
			l.info(" thread joined: "+i+" -- success? "+result);
			allSucceeded &= result;
		}

		pool.shutdown();

		// check results
		int finalInfo = Integer.parseInt(ad.getAdInfo(fakeTestingUsername).getInfo());
		l.info("final info for "+fakeTestingUsername+": "+ad.getAdInfo(fakeTestingUsername).getInfo()+" -- should maybe be "+(numThreads*opsPerThread));
		assertTrue(finalInfo <= numThreads*opsPerThread);
		assertTrue(finalInfo > 0);
		assertTrue(allSucceeded);

		} finally {
			// clean up
			ad.persistentConnect();
		}
	}




	/**
	 * The persistent connection is closed before the threads start, and each callable is of a
	 * third class that takes the shared instance. As in the other tests, a result from 1 to 50
	 * passes.
	 */
	@Test
	public void noConcurrencyErrorsWithSharedConnAndSomeOpenAndCloseItWhenDone() throws Exception {

		try {

			int numThreads = 5;
			int opsPerThread = 10;  // 50  modifies to same attr -- should land at 50

			// preconditions
			String fakeNetidFullDn = ad.lookupDnByCn(fakeTestingUsername);
			ad.setInfo("0", fakeNetidFullDn);
			// Closed after the reset, so the reset itself still runs on the persistent connection.
			ad.persistentClose();

			// do it
			ExecutorService pool = Executors.newFixedThreadPool(numThreads);
			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			for (int i = 0; i < numThreads; i++) {
				Callable<Boolean> callable = new OpenItDoItAndThenCloseInAThread(ad, opsPerThread);
				Future<Boolean> future = pool.submit(callable);
				results.add(future);
				l.info(" thread created: "+i);
				Thread.sleep(100);
			}

			boolean allSucceeded = true;
			for (int i = 0; i < numThreads; i++) {
				Boolean result = results.get(i).get();  // blocks until this thread completes
				l.info(" thread joined: "+i+" -- success? "+result);
				allSucceeded &= result;
			}

			pool.shutdown();

			// check results
			int finalInfo = Integer.parseInt(ad.getAdInfo(fakeTestingUsername).getInfo());
			l.info(" final info for "+fakeTestingUsername+": "+ad.getAdInfo(fakeTestingUsername).getInfo()+" -- should maybe be "+(numThreads*opsPerThread));
			assertTrue(finalInfo <= numThreads*opsPerThread);
			assertTrue(finalInfo > 0);
			assertTrue(allSucceeded);

		} finally {
			// Reopens the connection for later tests, whether the asserts passed or not.
			ad.persistentConnect();  // clean up
		}

	}




	/********************************************************************************************
	 * exists()
	 */


	@Test
	public void existsYes() throws Exception {
		String cn = "cit.idm";
		// cit.idm must exist so that a real DN can be looked up.
		String dn = ad.lookupDnByCn(cn);
		assertEquals(true, ad.exists(dn));
	}


	@Test
	public void existsNo() throws Exception {
		String cn = "cit.idm";
		String dn = ad.lookupDnByCn(cn);
		// A DN built from a real one but pointing at a missing entry; exists must return false
		// rather than throw.
		dn = dn.replace("cit.idm", "cit.idm.this.doesnt.exist");
		assertEquals(false, ad.exists(dn));
	}







	/**
	 * Both collections must contain each other's elements. Order and repeats are ignored, so [a,
	 * a, b] and [b, a] pass, and an empty collection matches only another empty one.
	 */
	private void assertTwoSetsAreTheSame(Collection<String> thing1, Collection<String> thing2) {
		for (String checkMe : thing1) {
			assertEquals(true, thing2.contains(checkMe));
		}
		for (String checkMe : thing2) {
			assertEquals(true, thing1.contains(checkMe));
		}
	}





	@BeforeClass
	static public void setUp() throws Exception {
		// Builds the shared connection only once; a repeated call skips this block but still
		// creates the fake entries below.
		if (ad == null) {
			Config c = new Config("/unit-test.properties");
			ad = new ActiveDirectory(c);
			// The first ping runs before persistent mode is switched on; the existing comment says
			// it settles on the primary URL from the config.
			ad.ping();  // initialize to primary url specified in config
			// Needed before any test calls Affiliation.getAffiliationFactory(), such as
			// removePermitsForRoleUnlessExistingRolesNeedThem.
			Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());  // so we can truly test Role objects
			ad.persistentConnect();
		}
		// The fake account and fake group are created before any test runs. Tests that look them
		// up by CN depend on this.
		ad.createEntryNetId(fakeTestingUsername, fakeTestingFirstname, fakeTestingLastname);
		ad.createEntryGroup(fakeTestingRefGroup, "usr01 unit test fake permit", fakeTestingRefGroup, RefGroupUtils.refGroupBase);
	}

	@AfterClass
	static public void tearDown() throws Exception {
		// The persistent connection is closed in the finally block even if deleting either entry
		// throws.
		try {
			ad.deleteEntry(fakeTestingUsername);
			// The fake group is removed with deleteEntry here, while the tests delete their own
			// groups with deleteRefGroupByCn.
			ad.deleteEntry(fakeTestingRefGroup);
		}
		finally {
			ad.persistentClose();
		}
	}





}
