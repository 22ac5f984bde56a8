/*
 * Runs VerifyRefGroupUgrad's process on a data file and a properties file; the test passes unless
 * process throws.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.VerifyRefGroupUgrad;

import org.junit.Test;

public class VerifyRefGroupUGradTest
{
	@Test
	public void testProcess()
	{
		VerifyRefGroupUgrad p =
			new VerifyRefGroupUgrad("/Users/testuser/ugrad.dat", "/Users/testuser/Provisioning.properties");

		p.process();
	}
}
