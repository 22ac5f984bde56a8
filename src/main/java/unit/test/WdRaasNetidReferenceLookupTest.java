/*
 * Runs a WdRaasNetidReferenceLookup, configured from /unit-test.properties, against the endpoint
 * those properties name. It checks that a lookup by emplid and netid either returns a reference id
 * or throws NotFoundException when either value does not match, and it pings the service. Each
 * test builds its own client through getInstance, and the logger l is inherited from TestCase.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WdRaasNetidReferenceLookup;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Assert;
import org.junit.Test;

public class WdRaasNetidReferenceLookupTest extends TestCase
{
	
	@Test
	public void lookupCustomIdentifierReferenceIdByNetid() throws Exception
	{
		final WdRaasNetidReferenceLookup w = getInstance();

		final String emplid = "1026737";
		final String netid = "tst42";

		// No assertion follows, so the test passes whenever the lookup returns, null included, and
		// fails only on an exception.
		final String refid = w.lookupCustomIdentifierReferenceIdByEmplidAndNetid(emplid, netid);
		l.info("refid for emplid " + emplid + " / netid " + netid + ": " + refid);
	}
	
	@Test
	public void emplidDoesntExist() throws Exception
	{
		final WdRaasNetidReferenceLookup w = getInstance();

		final String emplid = "1026737ThisDoesntExist";
		final String netid = "tst42";

		try
		{
			// If the lookup returns, Assert.fail throws AssertionError, which the
			// NotFoundException catch below does not intercept, so the test fails.
			final String refid = w.lookupCustomIdentifierReferenceIdByEmplidAndNetid(emplid, netid);
			Assert.fail("expected exception, but instead got reference id: " + refid);
		}
		catch(NotFoundException nfe)
		{
			l.info("got the expected exception: " + nfe);
			// good!
		}
	}
	
	@Test
	public void netidDoesntExistOnThatEmplid() throws Exception
	{
		final WdRaasNetidReferenceLookup w = getInstance();

		final String emplid = "1026737";
		final String netid = "tst42ThisDoesntExist";

		try
		{
			final String refid = w.lookupCustomIdentifierReferenceIdByEmplidAndNetid(emplid, netid);
			Assert.fail("expected exception, but instead got reference id: " + refid);
		}
		catch(NotFoundException nfe)
		{
			l.info("got the expected exception: " + nfe);
			// good!
		}
	}
	
	@Test
	public void manuallyLookup() throws Exception
	{
		final WdRaasNetidReferenceLookup w = getInstance();
		
		final String emplid = "1304663";
		
		try
		{
			// Only NotFoundException is caught, so the test passes whether or not the lookup
			// matches, and fails only on other exceptions.
			w.lookupCustomIdentifierReferenceIdByEmplidAndNetid(emplid, "not it");
		}
		catch(NotFoundException e)
		{
			//the requested netid "not it" is expected not to match
		}
	}
	
	@Test
	public void ping() throws Exception
	{
		final WdRaasNetidReferenceLookup w = getInstance();
		w.ping();
	}
	
	private WdRaasNetidReferenceLookup getInstance() throws Exception
	{
		final Config c = new Config("/unit-test.properties");
		
		final WdRaasNetidReferenceLookup instance = new WdRaasNetidReferenceLookup();
		instance.setDomain(               c.getProperty("wd.domain"));
		instance.setEndpoint(             c.getProperty("wd.netid_reference_lookup.endpoint_soap"));
		// The login is the username and tenant joined by '@', so username svc and tenant t1 give
		// svc@t1.
		instance.setUsername(             c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		instance.setPassword(             c.getProperty("wd.password"));
		return instance;
	}
}
