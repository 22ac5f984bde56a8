/*
 * Checks that a PeopleSoft database after an upgrade returns the same data as the one before it,
 * and that writes still work on the upgraded one. setUp runs once and builds two PeopleSoft
 * instances from one Config, one per JDBC URL, and opens persistent connections. It also fills a
 * shared list of employee IDs from fixed values plus a query against the identity database. Most
 * tests read the same record or list from both instances and count mismatches. The write tests
 * change only psAfter and put each record back, and tearDown closes both connections.
 */
package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class PeoplesoftUpgradeParallelTest extends TestCase {

	/**
	 * The two URLs differ only in the service name at the end; setUp passes each to setUrl so two
	 * instances built from one Config reach different databases.
	 */
	public static final String beforeUpgradeJdbcString = "jdbc:oracle:thin:@ldap://oid.directory.example:389/cssnap,cn=OracleContext";
	public static final String afterUpgradeJdbcString = "jdbc:oracle:thin:@ldap://oid.directory.example:389/att_psb92,cn=OracleContext";
	
	/**
	 * Static so the static setUp can fill it once for every test; it holds four fixed IDs plus the
	 * IDs returned by the query in populateEmplidList.
	 */
	private static List<String> emplidsToCompare = new ArrayList<String>();
	/**
	 * Opened in setUp and closed in tearDown; every test goes through these shared instances, and
	 * only psAfter is ever written to.
	 */
	private static PeopleSoft psBefore = null;
	private static PeopleSoft psAfter = null;
	
	@Test
	public void ping() throws Exception {
		l.info("psBefore.ping(): " + psBefore.ping());
		l.info("psAfter.ping(): " + psAfter.ping());
	}
	
	@Test
	public void compareEmplidRecords() throws Exception {
		// Counts employees whose records differ, not fields, so one record with several differing
		// fields adds one.
		int recordsDifferent = 0;
		for (String emplid : emplidsToCompare) {
			l.info(" -- comparing emplid " + emplid + " ... ");
			PersonInfo before = psBefore.lookupInfoByEmpId(emplid);
			PersonInfo after = psAfter.lookupInfoByEmpId(emplid);
			// The loop keeps going after a mismatch so every differing ID is logged before the
			// single assertion at the end.
			int differences = before.logDiff(after);
			if (differences > 0) {
				l.error(emplid + " differences: " + differences);
				recordsDifferent++;
			}
		}
		Assert.assertEquals(0, recordsDifferent);
	}
	
	@Test
	public void lookupNewApplicantList() throws Exception {
		List<String> applicantsBeforeEmpls = psBefore.lookupNewApplicantList();
		l.info("applicant list before has rows: " + applicantsBeforeEmpls.size());
		List<String> applicantsAfterEmpls = psAfter.lookupNewApplicantList();
		l.info("applicant list after has rows: " + applicantsAfterEmpls.size());
		
		// TreeSet sorts and drops repeats, so IDs are compared as distinct values; for example
		// before [a, b] and after [b, a, a] give inBoth {a, b} and two empty one-sided sets.
		Set<String> inBoth = new TreeSet<String>();
		Set<String> beforeOnly = new TreeSet<String>();
		Set<String> afterOnly = new TreeSet<String>();
		for (String emplid : applicantsBeforeEmpls) {
			if (applicantsAfterEmpls.contains(emplid)) {
				inBoth.add(emplid);
			} else {
				beforeOnly.add(emplid);
			}
		}
		// This second pass is needed to find IDs present only after; IDs found in both are added
		// again, which the set ignores.
		for (String emplid : applicantsAfterEmpls) {
			if (applicantsBeforeEmpls.contains(emplid)) {
				inBoth.add(emplid);
			} else {
				afterOnly.add(emplid);
			}
		}
		
		l.info("applicants in both lists: " + inBoth.size());
		l.info("applicants in before only: "+ beforeOnly.size());
		l.info("applicants in after only: "+ afterOnly.size());
		
		// Together these require both lists to hold the same distinct IDs, and at least one of
		// them.
		Assert.assertTrue(inBoth.size() > 0);
		Assert.assertEquals(0, beforeOnly.size());
		Assert.assertEquals(0, afterOnly.size());
	}

	
	@Test
	public void emplidApplicantLookup() throws Exception {
		List<String> applicantsBeforeEmpls = psBefore.lookupNewApplicantList();
		List<String> applicantsAfterEmpls = psAfter.lookupNewApplicantList();
		
		// Only IDs found in both lists are compared here; IDs that appear in one list alone are
		// checked by lookupNewApplicantList instead.
		Set<String> inBoth = new TreeSet<String>();
		for (String emplid : applicantsBeforeEmpls) {
			if (applicantsAfterEmpls.contains(emplid)) {
				inBoth.add(emplid);
			}
		}
		// Stops the test passing when nothing is compared because the two lists share no ID.
		Assert.assertTrue(inBoth.size() > 0);
		
		int recordsDifferent = 0;
		for (String emplid : inBoth) {
			l.info(" -- comparing applicant emplid " + emplid + " ... ");
			PersonInfo before = psBefore.lookupInfoAppIdByEmpId(emplid);
			PersonInfo after = psAfter.lookupInfoAppIdByEmpId(emplid);
			int differences = before.logDiff(after);
			if (differences > 0) {
				l.error(emplid + " applicant differences: " + differences);
				recordsDifferent++;
			}
		}
		Assert.assertEquals(0, recordsDifferent);
	}
	
	
	@Test
	public void deleteAndAddCuasEmailStillWorksAfterUpgrade() throws Exception {
		String emplid = "1026737";
		String netid = "user01";
		
		// The original value is only logged; the restore below writes a value built from the
		// NetID, not origValue.
		String origValue = psAfter.lookupFullInfoByEmplid(emplid).getCuasEmail().getAddress();
		l.info(emplid + " original value for CUAS email: " + origValue);
		// The order is delete, expect NotFoundException, write again, check. Assert.fail throws an
		// AssertionError that this catch does not handle, so a failed check ends the test with the
		// address still deleted.
		psAfter.deleteCuasPsEmailAddrByNetId(netid);
		try {
			String deletedValue = psAfter.lookupFullInfoByEmplid(emplid).getCuasEmail().getAddress();
			Assert.fail("didn't get the expected exception; instead we got: " + deletedValue);
		} catch (NotFoundException nfe) {
			l.info("got expected exception: " + nfe);
		}
		psAfter.writeCuasPsEmailAddrByNetId(netid);
		String rewrittenValue = psAfter.lookupFullInfoByEmplid(emplid).getCuasEmail().getAddress();
		// The expected value is the NetID joined to a fixed domain suffix, so the rewrite must
		// build the address from the NetID alone.
		Assert.assertEquals(netid + "@university.example", rewrittenValue);
	}
	
	@Test
	public void deleteAndAddNetidWorksAfterUpgrade() throws Exception {
		String emplid = "1026737";
		String netid = "user01";
		
		String origValue = psAfter.lookupFullInfoByEmplid(emplid).getNetid();
		l.info(emplid + " original value for NetID: " + origValue);
		// Same pattern as the email test, but the delete takes both the employee ID and the NetID.
		psAfter.deleteNetIdFromExtSysTable(emplid, netid);
		try {
			String deletedValue = psAfter.lookupFullInfoByEmplid(emplid).getNetid();
			Assert.fail("didn't get the expected exception; instead we got: " + deletedValue);
		} catch (NotFoundException nfe) {
			l.info("got expected exception: " + nfe);
		}
		psAfter.addNetIdToExtSysTable(emplid, netid);
		String rewrittenValue = psAfter.lookupFullInfoByEmplid(emplid).getNetid();
		Assert.assertEquals(netid, rewrittenValue);
	}

	@Test
	public void addThenDeleteApplicantidWorksAfterUpgrade() throws Exception {
		String emplid = "1026737";
		String applicantid = "app17-user01";
		
		// Precondition: this employee must have no applicant ID, or the test fails here before
		// changing anything.
		try {
			String nonexistantOrigValue = psAfter.lookupFullInfoByEmplid(emplid).getApplid();
			Assert.fail("didn't get the expected exception; instead we got: " + nonexistantOrigValue);
		} catch (NotFoundException nfe) {
			l.info("got expected exception: " + nfe);
		}
		
		psAfter.addAppIdToExtSysTable(emplid, applicantid);
		String writtenValue = psAfter.lookupFullInfoByEmplid(emplid).getApplid();
		Assert.assertEquals(applicantid, writtenValue);

		// Deleting at the end returns the record to the state the first check needs; if the
		// assertion above fails, the added ID stays and the next run fails at that first check.
		psAfter.deleteAppIdFromExtSysTable(emplid, applicantid);
		try {
			String deletedValue = psAfter.lookupFullInfoByEmplid(emplid).getApplid();
			Assert.fail("didn't get the expected exception; instead we got: " + deletedValue);
		} catch (NotFoundException nfe) {
			l.info("got expected exception: " + nfe);
		}		
	}

	
	@Test
	public void getPhoto() throws Exception {
		String emplid = "1026737";
		
		byte[] photoBefore = psBefore.getPhoto(emplid);
		byte[] photoAfter = psAfter.getPhoto(emplid);
		// Arrays.equals also treats two null arrays as equal, so the test passes when neither
		// database returns a photo.
		Assert.assertTrue(Arrays.equals(photoBefore, photoAfter));
	}
	
	
	/**
	 * Counts the entire alumni view on both databases and checks that the
	 * row counts and the query times are similar.
	 */
	@Test
	public void checkAlumniViewCUMD0067TimingAndCountTest() throws Exception {
		String sql = "select count(*) from PS_CU_IDMT_ALUM_VW";
		
		Stopwatch timer = new Stopwatch();
		timer.tic();
		int countBefore = sqlToOneInt(sql, psBefore);
		int timeBefore = timer.toc();
		l.info("psBefore: " + countBefore + " PS_CU_IDMT_ALUM_VW rows in " + timeBefore + "ms");
		
		// The timer is started again before the second query so that each logged toc value covers
		// only one count.
		timer.tic();
		int countAfter = sqlToOneInt(sql, psAfter);
		int timeAfter = timer.toc();
		l.info("psAfter: " + countAfter + " PS_CU_IDMT_ALUM_VW rows in " + timeAfter + "ms");

		// Bounds are relative to the before values: with countBefore 10000 the counts may differ
		// by at most 499, and with timeBefore 200 ms the times must differ by less than 100 ms.
		// Because the test is strictly less-than, a countBefore of zero lets nothing pass.
		Assert.assertTrue(1f*Math.abs(countBefore-countAfter) < 1f*countBefore*0.05);
		Assert.assertTrue(1f*Math.abs(timeBefore-timeAfter) < 1f*timeBefore*0.5);
	}
	
	private int sqlToOneInt(String sql, PeopleSoft db) throws Exception {
		int answer = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			db.connect();
			ps = db.getConnection().prepareStatement(sql);
			rs = ps.executeQuery();
			// Only the first column of the first row is read and any more rows are ignored; an
			// empty result throws, so the starting -1 is never returned.
			if (rs.next()) {
				answer = rs.getInt(1);
			} else {
				throw new Exception("no rows, wanted one row");
			}
		} finally {
			// Runs on success or failure; ps or rs may still be null if connect or prepare threw.
			db.closeAllForQuery(ps, rs);
		}
		return answer;
	}
	
	@BeforeClass
	public static void setUp() throws Exception {
		// One Config serves both instances; setUrl is called on each before persistentConnect so
		// each opens its own database.
		Config c = new Config("/unit-test.properties");
		psBefore = new PeopleSoft(c);
		psBefore.setUrl(beforeUpgradeJdbcString);
		
		psAfter = new PeopleSoft(c);
		psAfter.setUrl(afterUpgradeJdbcString);

		psBefore.persistentConnect();
		psAfter.persistentConnect();
		
		// Called last so the ID list is complete before any test loops over it.
		populateEmplidList(c);
	}
	
	@AfterClass
	public static void tearDown() {
		psBefore.persistentClose();
		psAfter.persistentClose();
	}
	
	private static void populateEmplidList(Config c) throws Exception {
		
		// These fixed IDs are always compared, in addition to whatever the query returns.
		emplidsToCompare.add("1026737");
		emplidsToCompare.add("1031068");
		emplidsToCompare.add("1261576");
		emplidsToCompare.add("3123496");
		
		// let's add at least this many of each type to the list:
		int numCasesOfEachTypeToLoad = 10;

		// A separate connection to the identity database, set up from the same Config's
		// properties.
		IdMgtDB idmdb = new IdMgtDB();
		idmdb.setProperties(c.getProperties());
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try  {
			idmdb.connect();
			// Two branches joined by UNION, each limited by rownum < 11 to at most 10 rows: alias
			// rows with an academic career added between 365 and 120 days ago, and alumni
			// provisioning rows not updated in the last 120 days. UNION drops duplicates within
			// the query result.
			ps = idmdb.getConnection().prepareStatement(
					   "   select emplid from alias "
					+ "	  where emplid is not null and acad_career is not null "
					+ "     and add_date > sysdate-365 and add_date < sysdate-120 and rownum < " + (numCasesOfEachTypeToLoad+1) + " UNION"
					
					+ "   select emplid from provisioning_master "
					+ "     where emplid is not null and dir_type='alumni' and "
					+ "     last_update < sysdate-120 and rownum < " + (numCasesOfEachTypeToLoad+1)
			);
			rs = ps.executeQuery();
			while (rs.next()) {
				emplidsToCompare.add(rs.getString(1));
			}
			// The threshold of 2*10 = 20 counts the whole list, including the four fixed IDs, so
			// the query must return at least 16 rows; at most 20 can come back.
			if (emplidsToCompare.size() < 2*numCasesOfEachTypeToLoad) {
				throw new Exception("expected to find at least " + (2*numCasesOfEachTypeToLoad) + " student/alumni in idmdb records to compare, but found " + emplidsToCompare.size());
			}

		} finally {
			idmdb.closeAllForQuery(ps, rs);
		}
	}
	
}
