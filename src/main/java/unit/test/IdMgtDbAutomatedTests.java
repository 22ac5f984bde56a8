/*
 * Integration tests that run the IdMgtDB data-access class against a live database whose settings
 * come from /unit-test.properties. One IdMgtDB is built and persistently connected in setUp before
 * any test, held in the static field, and released in cleanUpAtEndOfTests after the last test. The
 * two timeout tests build their own instance through getInstance, so their tiny timeouts never
 * reach the shared connection. Most write tests read the current rows for a fixed test netid or
 * emplid, change them, assert the new state and then write the originals back. They therefore need
 * those records to exist and no other writer to touch them during a run.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ExtraEntitlement;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.NetidAdminHistoryEvent;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.RecentlyProvisionedStaffInfo;
import edu.nornedor.cit.idm.data.TermInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdMgtDbAutomatedTests extends TestCase
{
	/**
	 * Shared by every test except the two timeout tests; assigned once by setUp and closed by
	 * cleanUpAtEndOfTests. It stays null if setUp throws before the assignment.
	 */
	private static IdMgtDB instance = null;
	
	@Test
	public void setConnectTimeoutMillis() throws Exception
	{
		// A separate instance rather than the shared one, so the 1 ms connect timeout set below
		// cannot break later tests. The finally block closes it on both the passing and the
		// failing path.
		IdMgtDB idm = getInstance();
		idm.setConnectTimeoutMillis( 1 );
		try
		{
			l.info("ping: " + idm.ping() );
			// Assert.fail throws an AssertionError, which the SQLException catch below does not
			// intercept, so the test fails when ping returns within the timeout. A SQLException is
			// the passing outcome.
			Assert.fail("didn't get expected timeout");
		}
		catch(SQLException e)
		{
			l.info("got expected timeout: " + e);
			return;
		}
		finally
		{
			idm.close();
		}
	}
	
	@Test
	public void setReadTimeoutMillis() throws Exception
	{
		// Like the connect-timeout test, this uses its own instance so the 1 ms read timeout stays
		// off the shared connection.
		IdMgtDB idm = getInstance();
		idm.setReadTimeoutMillis( 1 );
		try
		{
			// The query has to take longer than 1 ms for the read timeout to trip here and surface
			// as a SQLException.
			Set<String> foo = idm.lookupPostalFallbackHistoryAll();
			l.info("foo has records: " + foo.size() );
			Assert.fail("didn't get expected timeout");
		}
		catch(SQLException e)
		{
			l.info("got expected timeout: " + e);
			return;
		}
		finally
		{
			idm.close();
		}
	}
	
	@Test
	public void lookupEmployeesProvisionedInThePastXdays() throws Exception
	{
		// Only logs what comes back. With no assertion the test passes whenever the lookup returns
		// without throwing, including with an empty list.
		int numDaysAgo = 1;
		List<RecentlyProvisionedStaffInfo> recentlyProvdStaff = instance.lookupEmployeesProvisionedInThePastXdays( numDaysAgo );
		l.info("netidadmin_history staff prov in the past " + numDaysAgo + " days: " + recentlyProvdStaff.size() );
		for(RecentlyProvisionedStaffInfo info : recentlyProvdStaff)
		{
			l.info( info );
		}
		
	}
	
	@Test
	public void lookupProvMasterRecordAsNameValuePairs() throws Exception
	{
		String netid = "tst101";
		l.info("lookup: " + netid);
		Map<String,String> nvp = instance.lookupProvMasterRecordAsNameValuePairs( netid );
		for(Entry<String, String> pair : nvp.entrySet())
		{
			l.info(pair.getKey() + ": " + pair.getValue());
		}
		// The map is keyed by column name; the only requirement is that its "netid" entry echoes
		// the netid looked up.
		Assert.assertEquals( netid, nvp.get("netid") );		
	}
	
	@Test
	public void lookupContactTargetAddressesByNetid() throws Exception
	{
		String netid = "tst202";
		l.info("lookup: " + netid);
		// No assertion: the result is only logged, so an empty list also passes.
		List<String> addrs = instance.lookupContactTargetAddressesByNetid( netid );
		l.info("targetAddrs for contacts for netid: " + netid + " -- " + addrs);
	}
	
	@Test
	public void lookupNewNetidAdmHistorySince() throws Exception
	{
		int numDaysAgo = 30;
		// The L suffixes force long arithmetic: 30 * 86,400,000 = 2,592,000,000 ms, which exceeds
		// Integer.MAX_VALUE (2,147,483,647). In int math it would wrap to a negative value and
		// push sinceWhen into the future.
		Date sinceWhen = new Date( new Date().getTime() - ( numDaysAgo * 24L * 60L * 60L * 1000L ) );
		List<NetidAdminHistoryEvent> newNetids = instance.lookupNewNetidAdmHistorySince( sinceWhen );
		l.info("netidadmin_history creation events since " + sinceWhen + ": " + newNetids.size() );
		for(NetidAdminHistoryEvent ev : newNetids)
		{
			l.info( ev );
			// Every returned event must be a creation event, action code "AC" or "C", dated no
			// earlier than sinceWhen. An empty result passes trivially.
			Assert.assertTrue( ev.getActionCode().equals("AC") || ev.getActionCode().equals("C") );
			Assert.assertTrue( ev.getEffdt().getTime() >= sinceWhen.getTime() );
		}
	}
	
	@Test
	public void lookupRecentTermList() throws Exception
	{
		List<TermInfo> terms = instance.lookupRecentTermList();
		l.info( "Term; Label; BeginDate(ts); EndDate(ts) - ("+terms.size()+" terms)" );
		for (TermInfo thisTerm : terms)
		{
			l.info( 
					thisTerm.getStrm() + "; " + 
					thisTerm.getLabel() + "; " + 
					thisTerm.getBeginDateAsString() + " (" + thisTerm.getBeginDate() + "); " + 
					thisTerm.getEndDateAsString() + " (" + thisTerm.getEndDate() + ") "
					);
		}
		// The only hard check is that at least one term exists. The log line shows each date both
		// formatted and as the raw value.
		Assert.assertTrue( terms.size() > 0 );
	}
	
	@Test
	public void lookupTerms() throws Exception
	{
		Map<String, String> hmTerms = instance.lookupTerms();
		for(Entry<String,String> pair : hmTerms.entrySet())
		{
			l.info("Term: " + pair.getKey() + ", Label: " + pair.getValue() );
		}
		Assert.assertTrue( hmTerms.size() > 0 );
	}
	
	@Test
	public void lookupMostRecentNetidAdmHistoryByEmplidNotFound() throws Exception
	{
		String emplid = "notreal";
		// For an unknown emplid this lookup must return null rather than throw NotFoundException,
		// unlike lookupEmplidByNetid further down.
		Date d = instance.lookupMostRecentNetidAdmHistoryByEmplid( emplid );
		l.info(emplid+": "+d);
		Assert.assertEquals( null, d );
	}
	
	@Test
	public void hasActivatedNetidSince() throws Exception
	{
		String netid = "tst101";
		Date now = new Date();
		Date january2012 = createDate(2012,1,1);
		// Brackets the activation time: false for a cutoff of the current moment, true for the
		// earlier date built by createDate. The test netid must therefore have an activation
		// recorded between the two.
		Assert.assertTrue( ! instance.hasActivatedNetidSince( netid, now ) );
		Assert.assertTrue( instance.hasActivatedNetidSince( netid, january2012 ) );
	}
	
	@Test
	public void lookupMostRecentNetidAdmHistoryByEmplid() throws Exception
	{
		// The same fixed test record that lookupEmplidByNetid and
		// lookupAllNetidsAndEmplidsOfEmployees map to the test netid, so history is expected to
		// exist for it.
		String emplid = "9000001";
		Date d = instance.lookupMostRecentNetidAdmHistoryByEmplid( emplid );
		l.info(emplid+": "+d);
		Assert.assertTrue( d != null );
	}
	
	
	@Test
	public void userWasRecentlyProcessedFromPostalQueue() throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Date now = new Date();
		String ts = formatter.format( now );
		// Ids carry a 12-digit yyMMddHHmmss suffix, so runs at least a second apart use netids
		// that no earlier run can have queued. The "no" id is never queued and serves as the
		// control.
		String fakeNetidNo = "no"+ts;
		String fakeNetidYes = "yes"+ts;
		
		// test before add
		Assert.assertEquals( false, instance.userWasRecentlyProcessedFromPostalQueue( fakeNetidNo ) );
		// Sequence checked: neither id counts as processed at first. The "yes" id still does not
		// once it is queued but unprocessed, and it counts only after
		// markEmployeeProcessedInPostalQ.
		Assert.assertEquals( false, instance.userWasRecentlyProcessedFromPostalQueue( fakeNetidYes ) );
		
		// add to queue
		instance.createEmployeePostalQEntry( fakeNetidYes, "lettertype", "FB", "unittest");
		
		// test after add
		Assert.assertEquals( false, instance.userWasRecentlyProcessedFromPostalQueue( fakeNetidYes ) );
		
		// mark as processed ...
		instance.markEmployeeProcessedInPostalQ( fakeNetidYes );
		
		// test after mark as processed.
		Assert.assertEquals( true, instance.userWasRecentlyProcessedFromPostalQueue( fakeNetidYes ) );
	}
	
	@Test
	public void postalQueueTypesWorkTheWayIThinkTheyDo() throws Exception
	{
		// Student entries are looked up per term, so the student entry is created and queried with
		// this same term value.
		String term = "1701";
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Date now = new Date();
		String ts = formatter.format( now );
		// Three fresh ids, one per queue type, made unique with the same timestamp suffix as in
		// the previous test.
		String student = "stu"+ts;
		String employee = "emp"+ts;
		String sponsored = "spo"+ts;
		
		// Each TreeMap is one snapshot of the three unprocessed-queue lookups, keyed by view name.
		// Every later step takes a new snapshot and compares it with an earlier one.
		Map<String,ArrayList<PostalQInfo>> initial = new TreeMap<String,ArrayList<PostalQInfo>>();
		initial.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		initial.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		initial.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		// Precondition: none of the fresh ids may already appear in any view, or the +1 size
		// checks below would be off.
		for (Entry<String, ArrayList<PostalQInfo>> pair : initial.entrySet() )
		{
			l.info("initial postal queue: " + pair.getKey() + ": " + pair.getValue().size() );
			for(PostalQInfo pqi : pair.getValue())
			{
				Assert.assertFalse( pqi.getNetId().equals(student) );
				Assert.assertFalse( pqi.getNetId().equals(employee) );
				Assert.assertFalse( pqi.getNetId().equals(sponsored) );
			}
		}
		
		instance.createStudentPostalQEntry( student, term, "BA", "unittest" );
		
		Map<String,ArrayList<PostalQInfo>> afterAddStudent = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterAddStudent.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterAddStudent.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterAddStudent.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		// Whole-list assertEquals compares the ArrayLists element by element in order. Each lookup
		// must therefore return the same rows in the same order between calls, with no other
		// writer on the queue during the test.
		Assert.assertEquals( initial.get("empl"), afterAddStudent.get("empl") );
		Assert.assertEquals( initial.get("emplAndSpons"), afterAddStudent.get("emplAndSpons") );
		// With starting sizes E, S and T for empl, emplAndSpons and student, queuing the student
		// must give E, S, T+1. The student entry appears only in the per-term student view.
		Assert.assertEquals( initial.get("student").size() + 1, afterAddStudent.get("student").size() );
		boolean foundStudent = false;
		for(PostalQInfo pqi : afterAddStudent.get("student") )
		{
			if(pqi.getNetId().equals(student))
			{
				foundStudent = true;
				// The flags on the returned entry must mark it as a student entry and nothing
				// else.
				Assert.assertEquals( true, pqi.isProvAsStudent() );
				Assert.assertEquals( false, pqi.isProvAsEmployee() );
				Assert.assertEquals( false, pqi.isProvAsSponsoredNetid() );
			}
		}
		Assert.assertTrue( foundStudent );
		
		instance.createSponsoredNetidPostalQEntry( sponsored, "BA", "unittest" );
		
		Map<String,ArrayList<PostalQInfo>> afterAddSponsored = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterAddSponsored.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterAddSponsored.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterAddSponsored.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		Assert.assertEquals( afterAddStudent.get("empl"), afterAddSponsored.get("empl") );
		Assert.assertEquals( afterAddStudent.get("student"), afterAddSponsored.get("student") );
		// Queuing the sponsored netid must leave empl and student unchanged and raise emplAndSpons
		// to S+1. Sponsored entries appear only in the combined view.
		Assert.assertEquals( afterAddStudent.get("emplAndSpons").size() + 1, afterAddSponsored.get("emplAndSpons").size() );
		boolean foundSpons = false;
		for(PostalQInfo pqi : afterAddSponsored.get("emplAndSpons") )
		{
			if(pqi.getNetId().equals(sponsored))
			{
				foundSpons = true;
				Assert.assertEquals( false, pqi.isProvAsStudent() );
				Assert.assertEquals( false, pqi.isProvAsEmployee() );
				Assert.assertEquals( true, pqi.isProvAsSponsoredNetid() );
			}
		}
		Assert.assertTrue( foundSpons );
		
		instance.createEmployeePostalQEntry( employee, "whichLetter", "BA", "unittest" );
		
		Map<String,ArrayList<PostalQInfo>> afterAddEmpl = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterAddEmpl.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterAddEmpl.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterAddEmpl.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		// An employee entry appears in both employee views: sizes become E+1 and S+2, while
		// student stays at T+1.
		Assert.assertEquals( afterAddSponsored.get("empl").size() + 1, afterAddEmpl.get("empl").size() );
		Assert.assertEquals( afterAddSponsored.get("student"), afterAddEmpl.get("student") );
		Assert.assertEquals( afterAddSponsored.get("emplAndSpons").size() + 1, afterAddEmpl.get("emplAndSpons").size() );
		boolean foundEmpl = false;
		for(PostalQInfo pqi : afterAddEmpl.get("empl") )
		{
			if(pqi.getNetId().equals(employee))
			{
				foundEmpl = true;
				Assert.assertEquals( false, pqi.isProvAsStudent() );
				Assert.assertEquals( true, pqi.isProvAsEmployee() );
				Assert.assertEquals( false, pqi.isProvAsSponsoredNetid() );
			}
		}
		Assert.assertTrue( foundEmpl );
		// Reset before scanning the combined view, so this second search cannot pass on the result
		// of the first.
		foundEmpl = false;
		for(PostalQInfo pqi : afterAddEmpl.get("emplAndSpons") )
		{
			if(pqi.getNetId().equals(employee))
			{
				foundEmpl = true;
				Assert.assertEquals( false, pqi.isProvAsStudent() );
				Assert.assertEquals( true, pqi.isProvAsEmployee() );
				Assert.assertEquals( false, pqi.isProvAsSponsoredNetid() );
			}
		}
		Assert.assertTrue( foundEmpl );
		
		instance.markStudentProcessedInPostalQ( student );
		
		Map<String,ArrayList<PostalQInfo>> afterMarkStudent = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterMarkStudent.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterMarkStudent.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterMarkStudent.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		Assert.assertEquals( afterAddEmpl.get("empl"), afterMarkStudent.get("empl") );
		// Marking the student processed drops it from the student view, which then equals the very
		// first snapshot. Both employee views keep their E+1 and S+2 contents.
		Assert.assertEquals( initial.get("student"), afterMarkStudent.get("student") );
		Assert.assertEquals( afterAddEmpl.get("emplAndSpons"), afterMarkStudent.get("emplAndSpons") );
		
		instance.markEmployeeProcessedInPostalQ( employee );
		
		Map<String,ArrayList<PostalQInfo>> afterMarkEmpl = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterMarkEmpl.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterMarkEmpl.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterMarkEmpl.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		// Marking the employee processed returns empl to E and emplAndSpons to the S+1 snapshot,
		// which still holds the sponsored entry.
		Assert.assertEquals( initial.get("empl"), afterMarkEmpl.get("empl") );
		Assert.assertEquals( initial.get("student"), afterMarkEmpl.get("student") );
		Assert.assertEquals( afterAddSponsored.get("emplAndSpons"), afterMarkEmpl.get("emplAndSpons") );
		
		// The sponsored entry is cleared with the employee marking method. Afterwards all three
		// views must match the initial snapshot, so this method has to cover sponsored entries
		// too.
		instance.markEmployeeProcessedInPostalQ( sponsored );
		
		Map<String,ArrayList<PostalQInfo>> afterMarkSpons = new TreeMap<String,ArrayList<PostalQInfo>>();
		afterMarkSpons.put( "empl", instance.lookupEmployeePostalQUnProcessed() );
		afterMarkSpons.put( "emplAndSpons", instance.lookupEmployeeAndSponsoredNetidPostalQUnProcessed() );
		afterMarkSpons.put( "student", instance.lookupStudentPostalQUnProcessedByTerm(term) );
		Assert.assertEquals( initial.get("empl"), afterMarkSpons.get("empl") );
		Assert.assertEquals( initial.get("student"), afterMarkSpons.get("student") );
		Assert.assertEquals( initial.get("emplAndSpons"), afterMarkSpons.get("emplAndSpons") );
	}
	

	
	@Test
	public void ping() throws Exception
	{		
		// The log reports the result in milliseconds. The test needs 0 < elapsed < 10000, so a
		// reply measured at 0 ms would fail.
		long lElapsed = instance.ping();
		l.info("Is alive. Elapsed: "+lElapsed+" ms");
		
		Assert.assertTrue( lElapsed > 0);
		Assert.assertTrue( lElapsed < 10000);
	}
	
	@Test
	public void writeMailDelivery() throws Exception
	{
		String netid = "tst101";
		// The current mail delivery entitlements are kept so the last step can write them back.
		ArrayList<Entitlement> origMd = instance.lookupMailDelivery( netid );
		l.info("origMd: "+origMd);
		
		// push to a test state
		instance.writeMailDelivery( netid, Arrays.asList("cmail") );
		ArrayList<Entitlement> afterCmail = instance.lookupMailDelivery( netid );
		l.info("afterCmail: "+afterCmail);
		// A single row after writing only "cmail" shows that the write sets the list outright
		// rather than appending to what was there.
		Assert.assertEquals( 1, afterCmail.size() );
		Assert.assertEquals( "cmail", afterCmail.get(0).getEntitlement() );
		
		// push to a test state
		instance.writeMailDelivery( netid, new ArrayList<String>() );
		ArrayList<Entitlement> afterNull = instance.lookupMailDelivery( netid );
		l.info("afterNull: "+afterNull);
		// Writing an empty list must clear every mail delivery entitlement for the netid.
		Assert.assertEquals( 0, afterNull.size() );

		// push to a test state
		instance.writeMailDelivery( netid, Arrays.asList("cmail","exchange","mailforwarding") );
		ArrayList<Entitlement> afterFullHouse = instance.lookupMailDelivery( netid );
		l.info("afterFullHouse: "+afterFullHouse);
		Assert.assertEquals( 3, afterFullHouse.size() );
		// Entitlement.getEntitlementList turns the records into plain names. Membership checks
		// plus the size make the comparison independent of row order.
		Assert.assertEquals( true, Entitlement.getEntitlementList(afterFullHouse).contains("cmail") );
		Assert.assertEquals( true, Entitlement.getEntitlementList(afterFullHouse).contains("exchange") );
		Assert.assertEquals( true, Entitlement.getEntitlementList(afterFullHouse).contains("mailforwarding") );
		
		// restore initial state
		instance.writeMailDelivery( netid, Entitlement.getEntitlementList(origMd) );
		ArrayList<Entitlement> afterRestore = instance.lookupMailDelivery( netid );
		l.info("afterRestore: "+afterRestore);
		
		// verify that worked.
		Assert.assertEquals( origMd.size(), afterRestore.size() );
		// The restore is verified by size plus containment of every original name, so the order of
		// rows does not matter.
		for(String orig : Entitlement.getEntitlementList(origMd))
		{
			Assert.assertEquals("checking "+orig+" ... ",  true, Entitlement.getEntitlementList(afterRestore).contains(orig) );
		}		
	}
	
	@Test
	public void writeEmailRelatedEntitlementsOptin() throws Exception
	{
		String netid = "tst101";
		// "box" stands for an opt-in outside the email group. The three names in emailRelatedEnts
		// are the ones writeEmailRelatedEntitlementsOptin is expected to replace while leaving
		// other opt-ins alone. The original opt-ins are saved as names so the final step can
		// re-add them.
		List<String> nonEmailRelatedEnts = Arrays.asList("box"); 
		List<String> emailRelatedEnts = Arrays.asList("exchange", "cmail", "mailforwarding"); 
		
		// store original values
		List<String> origOptins = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		l.info("origOptins: "+origOptins);
		
		// push to a test state
		List<String> allEnts = new ArrayList<String>();
		allEnts.addAll(nonEmailRelatedEnts);
		allEnts.addAll(emailRelatedEnts);
		instance.addEntitlementsOptin(netid, allEnts);
		List<String> checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		for(String foo : allEnts)
		{
			Assert.assertTrue( "checkMe.contains("+foo+"): ", checkMe.contains(foo) );
		}
		// An exact count of four requires that any opt-ins the netid already had are among these
		// four names.
		Assert.assertEquals( allEnts.size(), checkMe.size() );
		
		// test adding one
		instance.writeEmailRelatedEntitlementsOptin( netid, Arrays.asList( emailRelatedEnts.get(0) ) );
		checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		for(String foo : nonEmailRelatedEnts)
		{
			Assert.assertTrue( "checkMe.contains("+foo+"): ", checkMe.contains(foo) );
		}
		Assert.assertTrue( checkMe.contains( emailRelatedEnts.get(0) ) );
		// After writing only "exchange", the email group holds just that name and "box" is kept: 1
		// + 1 = 2 opt-ins.
		Assert.assertEquals( nonEmailRelatedEnts.size() + 1, checkMe.size() );
		
		// test adding same one
		instance.writeEmailRelatedEntitlementsOptin( netid, Arrays.asList( emailRelatedEnts.get(0) ) );
		checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		for(String foo : nonEmailRelatedEnts)
		{
			Assert.assertTrue( "checkMe.contains("+foo+"): ", checkMe.contains(foo) );
		}
		Assert.assertTrue( checkMe.contains( emailRelatedEnts.get(0) ) );
		// Writing the same single name again must not add a duplicate row, so the count stays at
		// 2.
		Assert.assertEquals( nonEmailRelatedEnts.size() + 1, checkMe.size() );
		
		// test removing all
		instance.writeEmailRelatedEntitlementsOptin( netid, new ArrayList<String>() );
		checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		for(String foo : nonEmailRelatedEnts)
		{
			Assert.assertTrue( "checkMe.contains("+foo+"): ", checkMe.contains(foo) );
		}
		// An empty list must remove every email-related opt-in and leave only "box", so the count
		// is 1.
		Assert.assertEquals( nonEmailRelatedEnts.size(), checkMe.size() );
		
		// restore initial state
		instance.removeEntitlementsOptin( netid, nonEmailRelatedEnts );
		checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		// With "box" removed, the netid must have no opt-ins at all before the saved originals are
		// added back. The restore check below can then compare against exactly the saved list.
		Assert.assertEquals( 0, checkMe.size() );
		instance.addEntitlementsOptin(netid, origOptins);
		checkMe = Entitlement.getEntitlementList( instance.lookupEntitlementsOptin( netid ) );
		for(String foo : origOptins)
		{
			Assert.assertTrue( "checkMe.contains("+foo+"): ", checkMe.contains(foo) );
		}
		Assert.assertEquals( origOptins.size(), checkMe.size() );
		
	}
	
	
	@Test
	public void addCheckSyncBackCheckAgain() throws Exception
	{
		// The emplid must belong to this netid; lookupEmplidByNetid asserts the same pair.
		String netid = "tst101";
		String emplid = "9000001";
		String netidMakingThisRequest = "tst101";
		
		// get original positions
		List<Job> originalJobs = instance.getProvisioningPositions(netid);
		l.info( originalJobs );
		
		// add a new Dummy job
		Job jobToAdd = IdMgtDBTest.getSampleDummyJob();
		jobToAdd.put("Netid", netid);
		jobToAdd.put("Emplid", emplid);
		instance.addProvisioningPosition(netid, emplid, jobToAdd, netidMakingThisRequest);
		l.info( jobToAdd );
		List<Job> jobsAfterAdding = instance.getProvisioningPositions(netid);
		l.info( "after add: " + jobsAfterAdding );
		int found = 0;
		for(Job checkThisJob : jobsAfterAdding)
		{
			l.info(checkThisJob);
			if(jobToAdd.isEquivalentTo(checkThisJob)) found++;
		}
		// Matching uses isEquivalentTo rather than equals, and exactly one match is required, so
		// the add must not produce a duplicate.
		Assert.assertEquals(1, found);
		
		// fill in original jobs
		instance.synchronizeProvisioningPositions(netid, emplid, originalJobs, netidMakingThisRequest);
		// The sync just above was given the original list. The stored positions must now be
		// exactly those, which means the dummy job is gone.
		List<Job> jobsAfterSyncingBack = instance.getProvisioningPositions(netid);
		l.info( "after syncing back: " + jobsAfterSyncingBack );
		// Equal sizes plus a match for each original job together stand in for set equality.
		Assert.assertEquals( originalJobs.size(), jobsAfterSyncingBack.size() );
		for(Job i : originalJobs)
		{
			boolean foundIt = false;
			for(Job j : jobsAfterSyncingBack)
			{
				if(i.isEquivalentTo(j))
				{
					foundIt = true;
					break;
				}
			}
			Assert.assertTrue( foundIt );
		}
		
		// change a position
		Job changeToThis = (Job) originalJobs.get(0).makeACopy();
		changeToThis.put( "Position Title", "This is a test!" );
		// A new title and an effective date of today, truncated by DateFormatConverter, make the
		// copy differ from the original it came from.
		changeToThis.putDate( "Effective Date", DateFormatConverter.truncate(new Date()) );
		List<Job> newJobList = Arrays.asList(changeToThis);
		// Syncing to a one-element list must leave exactly one stored position matching the
		// changed copy.
		instance.synchronizeProvisioningPositions(netid, emplid, newJobList, netidMakingThisRequest);
		List<Job> jobsAfterChanging = instance.getProvisioningPositions(netid);
		l.info( "after change: " + jobsAfterChanging );
		found = 0;
		for(Job checkThisJob : jobsAfterChanging)
		{
			l.info(checkThisJob);
			if(changeToThis.isEquivalentTo(checkThisJob)) found++;
		}
		Assert.assertEquals(1, found);
		
		// empty them all
		List<Job> emptyJobList = new ArrayList<Job>();
		// Syncing to an empty list must remove every position, so the size afterwards is 0.
		instance.synchronizeProvisioningPositions(netid, emplid, emptyJobList, netidMakingThisRequest);
		List<Job> jobsAfterEmptying = instance.getProvisioningPositions(netid);
		l.info( "after emptying: " + jobsAfterEmptying );
		Assert.assertEquals( 0, jobsAfterEmptying.size() );
		
		// restore to a filled state
		instance.synchronizeProvisioningPositions(netid, emplid, originalJobs, netidMakingThisRequest);
		// Syncs back to the originals; the same size-and-match check as before confirms the
		// starting state is back.
		List<Job> jobsAfterAfterSyncingBack = instance.getProvisioningPositions(netid);
		Assert.assertEquals( originalJobs.size(), jobsAfterAfterSyncingBack.size() );
		for(Job i : originalJobs)
		{
			boolean foundIt = false;
			for(Job j : jobsAfterAfterSyncingBack)
			{
				if(i.isEquivalentTo(j))
				{
					foundIt = true;
					break;
				}
			}
			Assert.assertTrue( foundIt );
		}

		
	}
	
	
	@Test
	public void testWriteReadEntitlements(){
		// ok starts false and is set true only when both names are read back. Any exception is
		// logged and leaves it false, so every failure ends at the single assertTrue.
		boolean ok = false;
		String netid = "tst505";
		ArrayList<String> entitlements = new ArrayList<String>();

		entitlements.add( "cmail" );
		entitlements.add( "exchange" );
		
		//add entitlement
		try {
			// The entitlements written here are not removed afterwards. testRemoveEntitlement uses
			// the same netid but adds "cmail" itself before removing it, so the two tests give the
			// same result in either order.
			instance.addEntitlements( netid, entitlements );
			
			//read entitlement
			ArrayList<Entitlement> userEntitlements = instance.lookupEntitlements( netid );
					
			ArrayList<String> el = Entitlement.getEntitlementList( userEntitlements );
			
			// The null check guards the converted list before contains is called.
			if( el != null && el.contains( "exchange" ) && el.contains("cmail") )
			{
				l.info("Successfully retrieved entitlements for " + netid);
				ok = true;
			}		
		}catch(Exception e)
		{
			ok = false;
			l.error( "testWriteReadEntitlement threw Exception", e );

		}
		
		Assert.assertTrue( ok );
	}
	
	@Test
	public void testRemoveEntitlement(){
		boolean ok = false;
		String netID = "tst505";
		String entitlement = "cmail";
		
		ArrayList<String> entitlements = new ArrayList<String>();
		entitlements.add( entitlement );
		
		// Only the netid and entitlement name are set on this record, so removeEntitlement has to
		// locate the row from those two values.
		Entitlement en = new Entitlement();
		en.setNetID( netID );
		en.setEntitlement( entitlement );
		
		try {
			//add entitilement
			instance.addEntitlements( netID, entitlements );
			//remove entitlement
			instance.removeEntitlement( en );

			//read entitlements
			ArrayList<Entitlement> userEntitlements = instance.lookupEntitlements( netID );
			
			// The entitlements variable is reused to hold the names read back, replacing the list
			// that was added.
			entitlements = Entitlement.getEntitlementList( userEntitlements );
			
			// Success means "cmail" is absent after the removal, whatever other entitlements
			// remain.
			if( !entitlements.contains( "cmail" ))
			{
				l.info("Successfully removed entitlement " + entitlement +
						" for " + netID);
				ok = true;
			}		
		}catch(Exception e)
		{
			ok = false;
			l.error( "testRemoveEntitlement threw Exception", e );

		}
		
		Assert.assertTrue( ok );
	}
	
	@Test
	public void lookupEmplidByNetid() throws Exception
	{
		String netid = "tst101";
		String expectEmplid = "9000001";
		String gotEmplid = instance.lookupEmplidByNetid( netid );
		l.info("idmdb says emplid for " + netid + " is: " + gotEmplid );
		// The expected pair is the fixed test record that other tests in this class also use.
		Assert.assertEquals( expectEmplid, gotEmplid );
	}
	
	@Test
	public void lookupEmplidByNetidNotFound() throws Exception
	{
		String netid = "tst101notReallyNetid";
		try
		{
			// An unknown netid must throw NotFoundException; any return, even null, reaches
			// Assert.fail.
			String gotEmplid = instance.lookupEmplidByNetid( netid );
			Assert.fail("idmdb says emplid for " + netid + " is: " + gotEmplid );
		}
		catch(NotFoundException nfe)
		{
			l.info("got expected exception for nonexistant netid("+netid+"): " + nfe);
		}
	}
	
	@Test
	public void isCoeaUser() throws Exception
	{
		String[] peopleUsingNetidAtCornellEdu = { "tst101", "tst303" };
		String[] peopleUsingCoea = { "tst202", "tst404" };
		// Mismatches are counted instead of asserted one by one, so every netid is checked and
		// logged before the single assertion.
		int errors = 0;
		for(String netid : peopleUsingNetidAtCornellEdu)
		{
			boolean isCoeaUser = instance.isCoeaUser( netid );
			// The ternary only tests equality: ok is true when the result is false, for this first
			// group.
			boolean ok = ( isCoeaUser == false ? true : false );
			l.info(netid + " " + isCoeaUser + " - "+(ok?"pass":"FAIL"));
			if(!ok) { errors++; }
		}
		for(String netid : peopleUsingCoea)
		{
			boolean isCoeaUser = instance.isCoeaUser( netid );
			// For the second group, ok requires isCoeaUser to return true.
			boolean ok = ( isCoeaUser == true ? true : false );
			l.info(netid + " " + isCoeaUser + " - "+(ok?"pass":"FAIL"));
			if(!ok) { errors++; }
		}
		Assert.assertEquals( 0, errors );
	}
      
	@Test
	public void readWriteCornellAffiliations() throws Exception
	{
		String netid = "tst101";
		// Clears every affiliation the netid has, so the counts below start from a known baseline.
		// The netid ends the test holding only the two baseline affiliations.
		for (AffiliationRecord aff : instance.lookupAffiliations(netid))
		{
			instance.removeAffiliation(aff);
		}
		
		// Two baseline affiliations. originalAffils is read back from the store rather than taken
		// from the literal list.
		instance.addAffiliations(netid, Arrays.asList("staff", "alumni") );
		List<AffiliationRecord> originalAffils = instance.lookupAffiliations(netid);
		l.info(netid + " - originalAffils: " + originalAffils);
		
		List<String> toAdd = Arrays.asList("student", "associate");
		instance.addAffiliations(netid, toAdd );
		List<AffiliationRecord> afterAdd = instance.lookupAffiliations(netid);
		l.info(netid + " - afterAdd: " + afterAdd);
		// Adding two affiliations not in the baseline gives 2 + 2 = 4, and every baseline entry
		// must still be present.
		Assert.assertEquals(originalAffils.size() + 2, afterAdd.size());
		for(String affilStr : toAdd)
		{
			boolean foundIt = false;
			for(AffiliationRecord checkIt : afterAdd)
			{
				if(checkIt.getAffiliation().equals(affilStr)) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affilStr, foundIt);
		}
		for(AffiliationRecord affil : originalAffils)
		{
			boolean foundIt = false;
			for(AffiliationRecord checkIt : afterAdd)
			{
				if(checkIt.getAffiliation().equals(affil.getAffiliation())) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affil, foundIt);
		}
		
		instance.addAffiliations(netid, Arrays.asList("student") );
		List<AffiliationRecord> afterAfterAdd = instance.lookupAffiliations(netid);
		// Re-adding "student" must not create a second row, so the count stays at baseline + 2.
		Assert.assertEquals(originalAffils.size() + 2, afterAfterAdd.size());

		// The record built here carries only netid and affiliation, and removeAffiliation has to
		// find the row from those.
		instance.removeAffiliation( makeAffiliationRecordFromNetidAndAffiliation(netid,"student") );
		List<AffiliationRecord> afterRemoveOne = instance.lookupAffiliations(netid);
		l.info(netid + " - afterRemoveOne: " + afterRemoveOne);
		// One fewer gives baseline + 1 = 3, with "associate" and all baseline entries still
		// present.
		Assert.assertEquals(originalAffils.size() + 1, afterRemoveOne.size());
		boolean foundIt = false;
		for(AffiliationRecord checkIt : afterRemoveOne)
		{
			if(checkIt.getAffiliation().equals("associate")) foundIt = true;
		}
		Assert.assertTrue(foundIt);		
		for(AffiliationRecord affil : originalAffils)
		{
			foundIt = false;
			for(AffiliationRecord checkIt : afterRemoveOne)
			{
				if(checkIt.getAffiliation().equals(affil.getAffiliation())) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affil, foundIt);
		}		
		
		// Collects the added affiliations other than "student", which was already removed. With
		// the current toAdd that is just "associate".
		List<String> toRemove = new ArrayList<String>();
		for(String maybeAddIt : toAdd)
		{
			if(!maybeAddIt.equals("student"))
			{
				toRemove.add(maybeAddIt);
			}
		}
		instance.removeAffiliations(netid, toRemove);
		List<AffiliationRecord> afterRemoveAllAdded = instance.lookupAffiliations(netid);
		l.info(netid + " - afterRemoveAllAdded: " + afterRemoveAllAdded);
		// After that removal the count equals the baseline again, and every baseline affiliation
		// remains.
		Assert.assertEquals(originalAffils.size(), afterRemoveAllAdded.size());
		for(AffiliationRecord affil : originalAffils)
		{
			foundIt = false;
			for(AffiliationRecord checkIt : afterRemoveAllAdded)
			{
				if(checkIt.getAffiliation().equals(affil.getAffiliation())) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affil, foundIt);
		}		

	}
	
	@Test
	public void additiveSyncAffiliationsByNetid_notFound()  throws Exception
	{
		try
		{
			// The factory was initialized in setUp from the shared connection. The affiliation
			// itself is ordinary, so only the netid should trigger the exception.
			Affiliation addMe = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			// An unknown netid must throw NotFoundException; returning normally reaches
			// Assert.fail.
			instance.additiveSyncAffiliationsByNetid( "thisIsNotReallyANetid", Arrays.asList(addMe) );
			Assert.fail( "did not get expected exception" );
		}
		catch(NotFoundException nfe)
		{
			l.info( "got expected exception (this is good): "+nfe );
		}
	}
	
	
	@Test
	public void additiveSyncAffiliationsByNetid_ReadWriteCheckItDoesntDeleteAny()  throws Exception
	{
		String netid = "tst101";
		
		List<AffiliationRecord> originalAffils = instance.lookupAffiliations(netid);
		l.info(netid + " - origAffils: " + originalAffils);
		// Requires at least one existing affiliation, so a sync that deleted rows would show up as
		// a smaller count.
		Assert.assertTrue("sanity check on initial state", originalAffils.size() > 0);
				
		// An additive sync with an empty list must not delete anything, so the count stays the
		// same.
		instance.additiveSyncAffiliationsByNetid( netid, new ArrayList<Affiliation>() );
		List<AffiliationRecord> afterAddZero = instance.lookupAffiliations(netid);
		l.info(netid + " - afterAddZero: " + afterAddZero);
		Assert.assertEquals(originalAffils.size(), afterAddZero.size());
		
		Affiliation fakeAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("affiliate - Cornell Alumni Magazine");
		// The stored affiliation string is the factory's getType() value, not the text passed in.
		// Later matching and the removal therefore use fakeAffilStr.
		String fakeAffilStr = fakeAffil.getType();
		instance.additiveSyncAffiliationsByNetid( netid, Arrays.asList(fakeAffil) );
		List<AffiliationRecord> afterAddOne = instance.lookupAffiliations(netid);
		l.info(netid + " - afterAddOne: " + afterAddOne);
		// One new affiliation gives original + 1, and every original entry must still be there.
		Assert.assertEquals(originalAffils.size()+1, afterAddOne.size());
		for(AffiliationRecord affil : originalAffils)
		{
			boolean foundIt = false;
			for(AffiliationRecord checkIt : afterAddOne)
			{
				if(checkIt.getAffiliation().equals(affil.getAffiliation())) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affil, foundIt);
		}
		boolean foundIt = false;
		for(AffiliationRecord checkIt : afterAddOne)
		{
			if(checkIt.getAffiliation().equals(fakeAffilStr)) foundIt = true;
		}
		Assert.assertTrue("expected to find: "+fakeAffilStr, foundIt);
		
		instance.additiveSyncAffiliationsByNetid( netid, Arrays.asList(fakeAffil) );
		List<AffiliationRecord> afterAddOneASecondTime = instance.lookupAffiliations(netid);
		l.info(netid + " - afterAddOneASecondTime: " + afterAddOneASecondTime);
		// Syncing the same affiliation a second time must not add a row.
		Assert.assertEquals(afterAddOne.size(), afterAddOneASecondTime.size());
		
		// Removes only the added affiliation; the check below expects the exact original count and
		// entries back.
		instance.removeAffiliation( makeAffiliationRecordFromNetidAndAffiliation(netid,fakeAffilStr) );
		List<AffiliationRecord> afterRestore = instance.lookupAffiliations(netid);
		l.info(netid + " - afterRestore: " + afterRestore);
		Assert.assertEquals( originalAffils.size(), afterRestore.size() );
		for(AffiliationRecord affil : originalAffils)
		{
			foundIt = false;
			for(AffiliationRecord checkIt : afterRestore)
			{
				if(checkIt.getAffiliation().equals(affil.getAffiliation())) foundIt = true;
			}
			Assert.assertTrue("expected to find: "+affil, foundIt);
		}

	}
	
	@Test
	public void extraEntitlementsNoExpiry() throws Exception
	{
		String netidMakingThisRequest = "unittest";
		String netid = "tst101";
		
		// Precondition shared by all three extra-entitlement tests on this netid: no active extra
		// entitlements at the start. Each test deletes its rows at the end to restore this. If an
		// assertion fails before that delete, leftover active rows can make the next of these
		// tests fail at this first check.
		List<ExtraEntitlement> extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 0, extras.size() );
		
		ExtraEntitlement ee = new ExtraEntitlement();
		ee.setNetid( netid );
		ee.setEntitlement( "cmail" );
		ee.setRequester( netidMakingThisRequest );
		ee.setReason( "In order to test the ExtraEntitlements code!" );
		// The requester is given twice, once on the record and once as the caller. Both come back
		// below, as requester and as createdBy.
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 1, extras.size() );
		Assert.assertEquals( "cmail", extras.get(0).getEntitlement() );
		// With no dates set, both dates are returned as null, and the entry still counts as
		// active.
		Assert.assertEquals( null, extras.get(0).getExpirationDate() );
		Assert.assertEquals( null, extras.get(0).getEffectiveDate() );
		Assert.assertEquals( netidMakingThisRequest, extras.get(0).getRequester() );
		Assert.assertEquals( netidMakingThisRequest, extras.get(0).getCreatedBy() );
		// Both sides go through DateFormatConverter.truncate, so only the truncated created date
		// has to equal today's truncated date.
		Assert.assertEquals( DateFormatConverter.truncate(new Date()), DateFormatConverter.truncate(extras.get(0).getCreatedDate()) );
		
		// The same record object is reused with a new entitlement name, giving a second row: 2
		// active.
		ee.setEntitlement("mailforwarding");
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 2, extras.size() );
		
		// delete all ...
		instance.deleteAllExtraPrivsByNetidForTestingOnly( netid );
		// After the delete, no active rows may remain for the netid.
		Assert.assertEquals( 0, instance.lookupActiveExtraEntitlementsByNetid( netid ).size() );
	}
	
	@Test
	public void extraEntitlementsCheckExpiry() throws Exception
	{
		String netidMakingThisRequest = "unittest";
		String netid = "tst101";
		
		List<ExtraEntitlement> extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 0, extras.size() );
		
		ExtraEntitlement ee = new ExtraEntitlement();
		ee.setNetid( netid );
		ee.setEntitlement( "cmail" );
		ee.setRequester( netidMakingThisRequest );
		// createDateXDaysFromNow(-2) lies two days back, so this row is already expired and must
		// not be returned as active.
		ee.setExpirationDate( createDateXDaysFromNow(-2) );
		ee.setReason( "In order to test the ExtraEntitlements code!" );
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 0, extras.size() );
		
		ee.setExpirationDate( createDateXDaysFromNow(3) );
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		// Three days ahead has not expired. Only this second row is active, so the count is 1 even
		// though two rows were inserted.
		Assert.assertEquals( 1, extras.size() );
		
		// delete all ...
		instance.deleteAllExtraPrivsByNetidForTestingOnly( netid );
		Assert.assertEquals( 0, instance.lookupActiveExtraEntitlementsByNetid( netid ).size() );
	}
	
	@Test
	public void extraEntitlementsCheckEffective() throws Exception
	{
		String netidMakingThisRequest = "unittest";
		String netid = "tst101";
		
		List<ExtraEntitlement> extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 0, extras.size() );
		
		ExtraEntitlement ee = new ExtraEntitlement();
		ee.setNetid( netid );
		ee.setEntitlement( "cmail" );
		ee.setRequester( netidMakingThisRequest );
		// An effective date two days ahead has not started yet, so the row must not be active.
		ee.setEffectiveDate( createDateXDaysFromNow(2) );
		ee.setReason( "In order to test the ExtraEntitlements code!" );
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		Assert.assertEquals( 0, extras.size() );
		
		ee.setEffectiveDate( createDateXDaysFromNow(-1) );
		instance.insertExtraEntitlement(ee, netidMakingThisRequest);
		
		extras = instance.lookupActiveExtraEntitlementsByNetid( netid );
		// One day back has started: 1 active row out of 2 inserted.
		Assert.assertEquals( 1, extras.size() );
		
		// delete all ...
		instance.deleteAllExtraPrivsByNetidForTestingOnly( netid );
		Assert.assertEquals( 0, instance.lookupActiveExtraEntitlementsByNetid( netid ).size() );
	}
	
	@Test
	public void encryptionWorks() throws Exception
	{
		// connect comes first because getConnection is read right away for the driver metadata.
		instance.connect();
		String driverVersion = instance.getConnection().getMetaData().getDriverVersion();
		l.info("Driver version: " + driverVersion);
		
		l.info("encryption not required...");
		// No assertions: the test passes when ping returns both with and without required
		// encryption. persistentClose comes before each change of the flag.
		instance.persistentClose();
		instance.setEncryptedConnectionRequired(false);
		l.info(instance.ping());
		
		l.info("encryption required...");
		instance.persistentClose();
		instance.setEncryptedConnectionRequired(true);
		l.info(instance.ping());
		
	}
	
	@Test
	public void lookupEmplidsOfRetiredFaculty() throws Exception
	{
		Set<String> set = instance.lookupEmplidsOfRetiredFaculty();
		l.info("retired faculty found in provisioning_master: "+set.size());
		// Sanity bounds only: strict 200 < n < 10000 catches an empty or runaway result without
		// fixing an exact count.
		Assert.assertTrue(set.size() > 200 );
		Assert.assertTrue(set.size() < 10000 );		
	}
	
	@Test
	public void lookupEmplidsOfEmeritus() throws Exception
	{
		Set<String> set = instance.lookupEmplidsOfEmeritus();
		l.info("emeritus faculty found in provisioning_master: "+set.size());
		// The same style of range check, with 50 < n < 5000.
		Assert.assertTrue(set.size() > 50 );
		Assert.assertTrue(set.size() < 5000 );		
	}
	
	@Test
	public void lookupAllNetidsAndEmplidsOfEmployees() throws Exception
	{
		Map<String,String> emplidNetidMap = instance.lookupAllNetidsAndEmplidsOfEmployees();
		l.info("number of employees in IdmDB: "+emplidNetidMap.size());
		Assert.assertTrue(emplidNetidMap.size() > 10 );
		Assert.assertTrue(emplidNetidMap.size() < 100000 );
		// As the get shows, the map is keyed by emplid with netid values: the fixed test emplid
		// must map to the test netid.
		Assert.assertEquals("tst101", emplidNetidMap.get("9000001") );
	}
	
	@Test
	public void aliasPasswordChangeDateSmokeTest() throws Exception
	{
		// Read before the delete below and written back at the end, so the test leaves the
		// original date in place.
		String netid = "tst101";
		
		// get original
		Date originalLookupDate = instance.getKdcPwChangeDate( netid );		
				
		// clear 
		instance.connect();
		// Deletes the row directly with SQL on the shared connection opened by connect just above,
		// so the lookup below should find nothing.
		PreparedStatement ps = instance.getConnection().prepareStatement(
				"delete from alias_pw_change where netid = ?"
				);
		ps.setString(1, netid);
		ps.execute();
		instance.closeAllForWrite(ps);
		try
		{
			// With the row gone, the lookup must throw NotFoundException; the empty catch is the
			// passing path.
			Date thingThatShouldNotBe = instance.getKdcPwChangeDate(netid);
			Assert.fail("expected netid " + netid + " not found, but got date:" + thingThatShouldNotBe);
		}
		catch( NotFoundException e )
		{ }
		
		// set to now, get back
		instance.updateLastPasswordChangeDateByNetid( netid );
		// After the one-argument update, the stored date must be within a few minutes of now.
		// datesAreWithinFewMinutesOfOneAnother is used instead of exact equality.
		Date lookup = instance.getKdcPwChangeDate(netid);
		l.info(netid + " " + lookup);
		Assert.assertEquals( true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(lookup, new Date()) );
		
		// set something else, get back
		Date otherTime = createDate(2,17,2014,11,22,33);
		// The two-argument form must store the given date, which createDate builds from the listed
		// parts.
		instance.updateLastPasswordChangeDateByNetid( netid, otherTime );
		lookup = instance.getKdcPwChangeDate(netid);
		l.info(netid + " " + lookup);
		Assert.assertEquals( true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(lookup, otherTime) );
		
		// reset current pw change date, get back
		instance.updateLastPasswordChangeDateByNetid( netid );
		lookup = instance.getKdcPwChangeDate(netid);
		l.info(netid + " " + lookup);
		Assert.assertEquals( true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(lookup, new Date()) );
		
		// restore original, get back
		instance.updateLastPasswordChangeDateByNetid( netid, originalLookupDate );
		// After writing back the date saved at the start, the lookup is checked with the same
		// tolerance.
		lookup = instance.getKdcPwChangeDate( netid );				
		l.info(netid + " " + lookup);
		Assert.assertEquals( true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(lookup, originalLookupDate) );
		
	}

	@Test
	public void markNetidAsHavingExternalAccountFailureModeForStringTooBigToBeNetid() throws Exception
	{
		try
		{
			// A string longer than any netid must be answered with NotFoundException.
			instance.markNetidAsHavingExternalAccount("thisiswaytoobigtobeanetidasdsadsadsadsadsadsasaddsadsadsadsadsadsadsadsadasdsadsa", "cmail");
			Assert.fail("did not get expected NotFoundException");
		}
		catch(NotFoundException nfe)
		{
			l.info("got expected NotFoundException when trying to mark external account for non-netid (too big to possibly be a netid): " + nfe);
		}
	}

	private AffiliationRecord makeAffiliationRecordFromNetidAndAffiliation(String netid, String affiliation)
	{
		// Only netid and affiliation are set; the removal calls in this class rely on just these
		// two fields.
		AffiliationRecord foo = new AffiliationRecord();
		foo.setNetID(netid);
		foo.setAffiliation(affiliation);
		return foo;
	}
	
	@AfterClass
	public static void cleanUpAtEndOfTests()
	{
		// instance is null when setUp failed before assigning it. persistentClose runs before
		// finish.
		if(instance != null)
		{
			instance.persistentClose();
			instance.finish();
		}		
	}
	
	@BeforeClass
	public static void setUp() throws Exception
	{
		// Runs once before any test. The affiliation factory must be initialized from this
		// connection before tests call Affiliation.getAffiliationFactory.
		instance = getInstance();
		instance.persistentConnect();
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(instance);
	}
	
	private static IdMgtDB getInstance() throws Exception
	{
		// Each call reads /unit-test.properties again and returns a new IdMgtDB without connecting
		// it. setUp connects the shared one with persistentConnect.
		Config c = new Config("/unit-test.properties");
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		return idm;
	}

	
	private static final String netidMakingThisRequest = "unittest";

}
