/*
 * Drives VerifyWDRefGroupJob in two ways: through its constructor that takes a properties path, or
 * through getInstance, which loads /unit-test.properties and needs init() to succeed. Two tests
 * run the whole job, and one checks a single netid.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.VerifyWDRefGroupJob;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class VerifyRefWDGroupJobTest extends TestCase
{
	@Test
	public void testProcess()
	{
		VerifyWDRefGroupJob p = new VerifyWDRefGroupJob("/Users/testuser/Provisioning.properties");
		p.process();
	}
	
	@Test
	public void manuallyVerifyOneGuy() throws Exception
	{
		String netid = "tst101";
		VerifyWDRefGroupJob p = getInstance();
		String emplid = p.getIdm().lookupEmplidByNetid(netid);
		StringBuffer errBody = new StringBuffer();
		// errBody is passed in empty and logged afterwards, so whatever the verification appends
		// to it appears in the log.
		p.verifyAndMaybeQueueResyncFor(netid, emplid, errBody);
		log.info("contents of errBody:\n" + errBody);
	}
	
	@Test
	public void dnListToCnString()
	{
		// The expected results are: an empty list gives "", one DN gives its cn value, and two DNs
		// give their cn values joined by one space.
		Assert.assertEquals("", VerifyWDRefGroupJob.dnListToCnString(new ArrayList<String>()));
		Assert.assertEquals("rg.aem.employee", VerifyWDRefGroupJob.dnListToCnString(
				Arrays.asList("cn=rg.aem.employee,ou=referencegroups,ou=cuniv,dc=university,dc=example")));
		Assert.assertEquals("rg.aem.employee rg.cuniv.employee", VerifyWDRefGroupJob.dnListToCnString(
				Arrays.asList("cn=rg.aem.employee,ou=referencegroups,ou=cuniv,dc=university,dc=example",
						"cn=rg.cuniv.employee,ou=referencegroups,ou=cuniv,dc=university,dc=example")));
	}
	
	@Test
	public void manuallyRunIt() throws Exception
	{
		VerifyWDRefGroupJob p = getInstance();
		p.process();
	}
	
	private VerifyWDRefGroupJob getInstance() throws Exception
	{
		VerifyWDRefGroupJob p = new VerifyWDRefGroupJob();
		Config c = new Config("/unit-test.properties");
		p.setProperties(c.getProperties());
		// If init returns false, the test stops with an exception instead of running a job that
		// was only partly set up.
		if(!p.init())
		{
			throw new Exception("init() failed!");
		}
		return p;
	}
}
