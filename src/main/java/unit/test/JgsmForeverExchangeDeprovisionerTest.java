package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.deprovisioning.JgsmForeverExchangeDeprovisioner;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * @see JgsmForeverExchangeDeprovisioner
 */
public class JgsmForeverExchangeDeprovisionerTest extends TestCase {
	
	/**
	 * Test mode walks through every step for a real netid without changing it.
	 */
	@Test public void runOneNetidInTestMode() {
		JgsmForeverExchangeDeprovisioner deprov = getInstance();
		deprov.setDontActuallyDoAnythingMode(true); // don't actually do anything, just go through the steps
		
		String netid = "abc12"; // some random netid, UPDATE AS NECESSARY
		try {
			deprov.processNetid("abc12");
			deprov.logSummaryStats();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test public void runOneNetidInTestModeNotEligible() {
		JgsmForeverExchangeDeprovisioner deprov = getInstance();
		deprov.setDontActuallyDoAnythingMode(true); // don't actually do anything, just go through the steps
		
		String netid = "ghi56"; // some random netid, UPDATE AS NECESSARY
		try {
			try {
				deprov.processNetid("ghi56");
				// AssertionError is not an Exception, so if no exception is thrown this failure
				// escapes both catch blocks.
				Assert.fail("did not get expected exception");
			} catch (Exception e) {
				l.info("got expected exception: " + e);
			}
			deprov.logSummaryStats();
			// The not-alumni counter is expected to count this netid even though processNetid
			// threw.
			Assert.assertEquals(1, deprov.getNumNotAlumni());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test public void runTwoNetidsInTestMode() {
		JgsmForeverExchangeDeprovisioner deprov = getInstance();
		deprov.setDontActuallyDoAnythingMode(true); // don't actually do anything, just go through the steps
		
		// One eligible and one ineligible netid give 2 processed, 1 deprovisioned, 1 not alumni, 1
		// not eligible and 0 errors.
		List<String> netids = Arrays.asList("abc12", "ghi56");
		try {
			deprov.persistentConnect();
			deprov.setNetidsToProcess(netids);
			deprov.processNetidsInQueue();
			deprov.logSummaryStats();
			Assert.assertEquals(2, deprov.getNumProcessed());
			Assert.assertEquals(1, deprov.getNumDeprovisioned());
			Assert.assertEquals(1, deprov.getNumNotAlumni());
			Assert.assertEquals(1, deprov.getNumNotEligibleForDeprovisioning());
			Assert.assertEquals(0, deprov.getNumErrors());
			Assert.assertEquals(1, deprov.getDeprovedToAffiliationCounts().size());

			// expect only the staff (not student) affiliation after we strip exchange user entitlement
			Affiliation staff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff"); 
			// The map lookup depends on a factory-built Affiliation being equal to the key the
			// deprovisioner stored.
			Assert.assertEquals(Integer.valueOf(1), deprov.getDeprovedToAffiliationCounts().get(staff));
			
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// The persistent connection is closed even when processing or an assertion fails.
			deprov.persistentClose();
		}
	}
	
	
	public void manuallyRunListOfNetids() {
		JgsmForeverExchangeDeprovisioner deprov = getInstance();
		deprov.setDontActuallyDoAnythingMode(true); // don't actually do anything, just go through the steps
		
		// EDIT THIS LIST OF NETIDS AS NEEDED!
		List<String> netids = Arrays.asList("abc12");
		try {
			deprov.persistentConnect();
			deprov.setNetidsToProcess(netids);
			deprov.processNetidsInQueue();
			deprov.logSummaryStats();
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			deprov.persistentClose();
		}
	}
	
	
	private JgsmForeverExchangeDeprovisioner getInstance() {
		JgsmForeverExchangeDeprovisioner deprov = null;
		try {
			deprov = new JgsmForeverExchangeDeprovisioner("unit-test.properties");
			// init runs here, so callers receive an instance that is ready to process.
			deprov.init();
		} catch (Exception e) {
			unexpectedException(e);
		}
		return deprov;
	}

}
