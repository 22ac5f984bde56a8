/*
 * Exercises WdRaasUniversityLeaveStatus against the endpoint under the wd.university_leave_status
 * key in /unit-test.properties, logging each WdDelayedDeprovInfo record the leave-status lookup
 * returns and pinging the service. Exceptions go to the unexpectedException inherited from
 * TestCase.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WdDelayedDeprovInfo;
import edu.nornedor.cit.idm.servers.WdRaasUniversityLeaveStatus;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.junit.Test;

public class WdRaasUniversityLeaveStatusTest extends TestCase
{
	@Test
	public void lookupUniversityLeaveStatus()
	{
		try
		{
			final WdRaasUniversityLeaveStatus w = getInstance();
			// The lookup takes no arguments, and the test logs the count and each record without
			// asserting anything, so only an exception makes it fail.
			final List<WdDelayedDeprovInfo> recs = w.lookupUniversityLeaveStatus();

			l.info("university leave status records found: "+recs.size());
			for (final WdDelayedDeprovInfo rec : recs)
			{
				l.info(rec);
			}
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
			final WdRaasUniversityLeaveStatus w = getInstance();
			w.ping();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	private WdRaasUniversityLeaveStatus getInstance() throws Exception
	{
		final Config c = new Config("/unit-test.properties");
		
		final WdRaasUniversityLeaveStatus instance = new WdRaasUniversityLeaveStatus();
		instance.setDomain(               c.getProperty("wd.domain"));
		instance.setEndpoint(             c.getProperty("wd.university_leave_status.endpoint_soap"));
		instance.setUsername(             c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		instance.setPassword(             c.getProperty("wd.password"));
		return instance;
	}
}
