/*
 * Exercises DeprovisioningDB against the database configured in unit-test.properties, mostly by
 * calling its list queries and logging what comes back. The three list tests pass when the call
 * completes without an exception; the number and contents of the candidates are only logged, never
 * checked. All tests share one static instance that getInstance creates lazily and that the
 * @AfterClass hook closes once after the last test.
 */
package unit.test;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.datastore.DeprovisioningDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link DeprovisioningDB}
 *
 */
public class DeprovisioningDBTest extends TestCase {

	/**
	 * Static because JUnit creates a new test object for each test method, so getInstance
	 * configures the database object only once per class run.
	 */
	private static DeprovisioningDB instance;

	private final Log l = LogFactory.getLog(getClass());


	@Test
	public void testGetPrelimExceptionCleanupList() {

		boolean ok = false;
		DeprovisioningDB obj = null;

		// getInstance reports setup failures through Assert.fail, whose AssertionError is not an
		// Exception; it passes this catch and fails the test directly.
		try {
			obj = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}

		if (obj != null) {

			try {
				List<CleanupCandidate> candidates = instance.getPrelimExceptionCleanupList();
				l.info("getPrelimExceptionCleanupList returned " + candidates.size() + " CleanupCandidates");
				for (CleanupCandidate cc : candidates) {
					l.info(cc.toString());
				}
				ok = true;

			} catch (Exception e) {
				l.error("getPrelimExceptionCleanupList threw Exception", e);
				ok = false;
			}
		}

		Assert.assertTrue(ok);
	}

	@Test
	public void testGetExceptionListWarning() {

		boolean ok = false;
		DeprovisioningDB obj = null;

		try {
			obj = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}

		if (obj != null) {

			try {
				// The strings "warning" and "final" select which exception list is read; this test
				// and the next differ only in that argument.
				List<CleanupCandidate> candidates = instance.getExceptionList("warning");
				l.info("getExceptionList(warning) returned " + candidates.size() + " CleanupCandidates");
				for (CleanupCandidate cc : candidates) {
					l.info(cc.toString());
				}
				ok = true;

			} catch (Exception e) {
				l.error("getExceptionList(warning) threw Exception", e);
				ok = false;
			}
		}

		Assert.assertTrue(ok);
	}

	@Test
	public void testGetExceptionListFinal() {

		boolean ok = false;
		DeprovisioningDB obj = null;

		try {
			obj = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}

		if (obj != null) {

			try {
				List<CleanupCandidate> candidates = instance.getExceptionList("final");
				l.info("getExceptionList(final) returned " + candidates.size() + " CleanupCandidates");
				for (CleanupCandidate cc : candidates) {
					l.info(cc.toString());
				}
				ok = true;

			} catch (Exception e) {
				l.error("getExceptionList(final) threw Exception", e);
				ok = false;
			}
		}

		Assert.assertTrue(ok);
	}


	/**
	 * No assertion here: the result for a fixed emplid is only logged, so the test fails only if
	 * getInstance or isActiveStudent throws.
	 */
	@Test
	public void manuallyLookupIsActiveStudent() throws Exception {
		 String emplid = "2048056";
		 getInstance();
		 boolean answer = instance.isActiveStudent(emplid);
		 l.info(" isActiveStudent("+emplid+"): " + answer);
	}


	/**
	 * Runs once after all tests; the null check covers a run in which no test ever created the
	 * instance.
	 */
	@AfterClass
	public static void cleanUpAtEndOfTests() {
		if (instance != null) {
			instance.close();
		}
	}


	/**
	 * Builds the shared instance from unit-test.properties on the first call and returns that same
	 * object on later calls; the debug line records the configured deprovisioning URL.
	 */
	private DeprovisioningDB getInstance() {
		if (instance == null) {
			try {
				Config c = new Config("/unit-test.properties");
				DeprovisioningDB db = new DeprovisioningDB();
				db.setProperties(c.getProperties());
				instance = db;
				l.debug("db url="+c.getDeprovUrl());
				
			} catch (Exception ex) {
                Assert.fail("unable to getInstance(): " + ex);
				
			}
		}
		return instance;
	}

}
