/*
 * Runs VerifyRefGroupGrad's process on a data file and a properties file; the test passes unless
 * it throws.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.VerifyRefGroupGrad;

import org.junit.Test;

public class VerifyRefGroupGradTest
{
	@Test
	public void testProcess()
	{
		VerifyRefGroupGrad p =
			new VerifyRefGroupGrad("/Users/testuser/grad.dat", "/Users/testuser/Provisioning.properties");

		p.process();
	}
}
