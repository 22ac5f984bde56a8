package suite;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/**
 * The two tests of the first commit's DirectoryServerMappingTest that need nothing outside (LDAP
 * filter and DN escaping by util.Escaper); its other tests need the IdM affiliation tables.
 */
public class DirectoryServerMappingEscapesTest {

	@Test
	public void escapeForFilterAndDn() {
		for (String method : new String[] { "escapeForFilter", "escapeForDn" }) {
			Result r = new JUnitCore().run(Request.method(unit.test.DirectoryServerMappingTest.class, method));
			Assert.assertTrue(method + ": " + r.getFailures(), r.wasSuccessful() && r.getRunCount() == 1);
		}
	}
}
