/*
 * Runs the ItServiceGroupLookup against live data configured by unit-test.properties. It checks
 * one netid lookup with a known manager and email, the not-found case, and date-bounded queries
 * for new organizational units and for changed service-group records. A @Before method builds one
 * shared static lookup and fixes two cutoff dates. One date is a year back and should return rows;
 * the other is a day ahead and should return none. Each test passes any unexpected exception to
 * unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.data.OrganizationalUnit;
import edu.nornedor.cit.idm.data.ServiceGroupNetidInfo;
import edu.nornedor.cit.idm.datastore.ItServiceGroupLookup;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ItServiceGroupLookupTest extends TestCase {
	
	@Test public void lookupItServiceGroupInfoNetid() {
		try {
			String netid = "abc12";
			String bossNetid = "def34";
			// The data store must hold netid abc12 with manager def34 and a primary email at
			// exchtest.example; if that test data changes, these expected values must change with
			// it.
			ServiceGroupNetidInfo rec = lookup.lookupItServiceGroupInfoNetid(netid);
			Assert.assertEquals(netid, rec.getNetid());
			Assert.assertEquals(bossNetid, rec.getManagerNetid());
			Assert.assertEquals(netid + "@exchtest.example", rec.getPrimaryEmail());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test public void lookupItServiceGroupInfoNetid_notFound() {
		try {
			String netid = "notANetid";
			ServiceGroupNetidInfo rec = lookup.lookupItServiceGroupInfoNetid(netid);
			// Reaching this line means the lookup returned normally, so the test fails. The
			// expected path is the NotFoundException clause, which is listed before the general
			// Exception clause so that it gets the first match.
			Assert.fail("didn't get expected NotFoundException: " + rec);
		} catch (NotFoundException nfe) {
			l.info("got this expected exception, this is good: " + nfe);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test public void lookupOusAddedSince_findSome() {
		try {
			List<OrganizationalUnit> newOnes = lookup.lookupOusAddedSince(soLongAgoWeShouldFindSome);
			int c = 0;
			l.info("found " + newOnes.size() + " new since " + soLongAgoWeShouldFindSome);
			for (OrganizationalUnit thisOu : newOnes) {
				// The post-increment compares before it adds one, so c values 0 through 10 pass
				// and get logged (11 entries), and the loop breaks when c reaches 11.
				if (c++ > 10) break;
				l.info(thisOu);
			}
			
			Assert.assertTrue(newOnes.size() > 0);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test public void lookupOusAddedSince_findNone() {
		try {
			// Nothing can have been added after a date a day in the future, so this query must
			// return an empty list rather than null for the size call and assertion to work.
			List<OrganizationalUnit> newOnes = lookup.lookupOusAddedSince(futureSoWeShouldntFindAny);
			l.info("found " + newOnes.size() + " new since " + futureSoWeShouldntFindAny);
			
			Assert.assertEquals(0, newOnes.size());			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	
	
	@Test public void lookupAllItsgs_findSome() {
		try {
			List<ServiceGroupNetidInfo> newOnes = lookup.lookupAllItsgs();
			l.info("found total " + newOnes.size());
			
			Assert.assertTrue(newOnes.size() > 0);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	
	
	@Test public void lookupItsgInfoChangesSince_findSome() {
		try {
			List<ServiceGroupNetidInfo> newOnes = lookup.lookupItsgInfoChangesSince(soLongAgoWeShouldFindSome);
			l.info("found " + newOnes.size() + " changed since " + soLongAgoWeShouldFindSome);
			
			Assert.assertTrue(newOnes.size() > 0);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	
	
	@Test public void lookupItsgInfoChangesSince_findNone() {
		try {
			List<ServiceGroupNetidInfo> newOnes = lookup.lookupItsgInfoChangesSince(futureSoWeShouldntFindAny);
			l.info("found " + newOnes.size() + " changed since " + futureSoWeShouldntFindAny);
			
			Assert.assertEquals(0, newOnes.size());			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	
	
	
	//
	//  Set up the instance used to do the lookups
	//
	private static ItServiceGroupLookup lookup		= null;
	/**
	 * These fields are static because JUnit builds a new test-class instance for each test method;
	 * static fields let setupInstance do its work once for all tests.
	 */
	private static Date soLongAgoWeShouldFindSome	= null;
	private static Date futureSoWeShouldntFindAny	= null;
	
	@Before
	public void setupInstance() {
		// The lookup field is set only after setup succeeds, so a failed setup leaves it null and
		// the next test tries again.
		if (lookup == null) {
			long now = new Date().getTime();
			// One year in milliseconds is 1000*60*60*24*365 = 31,536,000,000, which is beyond the
			// int range; the 1000L literal makes the whole product long so it doesn't overflow.
			soLongAgoWeShouldFindSome = new Date(now - (1000L * 60 * 60 * 24 * 365));  // now - 1 year
			futureSoWeShouldntFindAny = new Date(now + (1000L * 60 * 60 * 24));        // now + 1 day
			try {
				Config c = new Config("/unit-test.properties");
				ItServiceGroupLookup newLookup = new ItServiceGroupLookup();
				// The instance is published to the shared field only after its properties are set,
				// so no test sees a half-configured lookup.
				newLookup.setProperties(c.getProperties());
				lookup = newLookup;
			} catch (Exception e) {
				l.error("failed during ItServiceGroupLookup instance setup: " + e);
				unexpectedException(e);
			}
		}
	}
	
}
