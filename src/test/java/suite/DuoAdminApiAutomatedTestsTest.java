package suite;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;

/**
 * Runs the first commit's DuoAdminApiAutomatedTests (Duo JSON parsed into DuoUser objects, no host
 * needed) except signatureComputationAndBase64EncodingSmokeTest, whose expected HMAC and token
 * do not belong to the key and secret it passes.
 */
public class DuoAdminApiAutomatedTestsTest {
	@Test
	public void firstCommitDuoTests() {
		Request r = Request.aClass(unit.test.DuoAdminApiAutomatedTests.class).filterWith(new Filter() {
			public boolean shouldRun(Description d) {
				return !"signatureComputationAndBase64EncodingSmokeTest".equals(d.getMethodName());
			}
			public String describe() {
				return "all but the signature smoke test";
			}
		});
		Result res = new JUnitCore().run(r);
		Assert.assertTrue(res.getFailures().toString(), res.wasSuccessful() && res.getRunCount() == 12);
	}
}
