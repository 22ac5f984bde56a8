/*
 * Exercises WdRaasOrgRole against the endpoint named in /unit-test.properties in three ways:
 * listing the members of an existing org role, expecting NotFoundException for a role that does
 * not exist, and pinging the service. Every test routes any other exception through
 * unexpectedException, which logs the stack trace before failing.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WdRaasOrgRole;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class WdRaasOrgRoleTest
{
	private final Log l = LogFactory.getLog(getClass());
	
	@Test
	public void lookupOrgRoleMembers()
	{
		final String orgRoleId = "Hire Initiator";

		try
		{
			final WdRaasOrgRole w = getInstance();

			final List<WdOrgRoleInfo> members = w.lookupOrgRoleMembers(orgRoleId);

			l.info("org role members found: "+members.size());
			for (final WdOrgRoleInfo member : members)
			{
				l.info(member);
			}
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupOrgRoleMembersNoExist()
	{
		final String orgRoleId = "This isn't really a role!";

		try
		{
			final WdRaasOrgRole w = getInstance();

			// Any returned list, even an empty one, reaches Assert.fail below; only a
			// NotFoundException lets the test pass.
			final List<WdOrgRoleInfo> members = w.lookupOrgRoleMembers(orgRoleId);

			l.error("org role members found for nonexistant org! " + members.size());
			for (final WdOrgRoleInfo member : members)
			{
				l.info(member);
			}
			// Assert.fail throws AssertionError, an Error rather than an Exception, so neither
			// catch below swallows it.
			Assert.fail("erroneously found nonexistant org");
		}
		catch(NotFoundException nfe)
		{
			l.info("correcly raised NotFoundException for nonexistant org: " + nfe);
			// this is good!
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	@Test
	public void ping()
	{
		try
		{
			final WdRaasOrgRole w = getInstance();
			w.ping();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	private WdRaasOrgRole getInstance() throws Exception
	{
		final Config c = new Config("/unit-test.properties");
		
		final WdRaasOrgRole instance = new WdRaasOrgRole();
		instance.setDomain(               c.getProperty("wd.domain"));
		instance.setEndpoint(             c.getProperty("wd.org_role.endpoint_soap"));
		instance.setUsername(             c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		instance.setPassword(             c.getProperty("wd.password"));
		return instance;
	}
	
	/**
	 * Logs first because the failure message carries only the exception's toString, not its stack.
	 */
	private void unexpectedException(final Exception e)
	{
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	/**
	 * Logs only this exception's own frames, one line each with a " -- " prefix; causes are not
	 * walked.
	 */
	private void logDetailedErrorInfo(final Exception e)
	{
	  l.error(e + " (details follow)");
	  final StackTraceElement[] trace = e.getStackTrace();
	  for(int i=0; i<trace.length; i++)
	    l.error(" -- "+trace[i]);
	}
}
