/*
 * Exercises WdRaasRetiredFaculty against the endpoint under the wd.retired_faculty key in
 * /unit-test.properties, logging every retired-faculty record returned and pinging the service.
 * Exceptions are handed to the unexpectedException inherited from TestCase.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.servers.WdRaasRetiredFaculty;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.junit.Test;

public class WdRaasRetiredFacultyTest extends TestCase
{
	@Test
	public void lookupRetiredFaculty()
	{
		try
		{
			final WdRaasRetiredFaculty w = getInstance();

			// No assertion follows, so the test passes for any list the lookup returns, empty
			// included; the lookup takes no arguments.
			final List<WdRetiredFacultyInfo> recs = w.lookupRetiredFaculty();

			l.info("retired faculty records found: "+recs.size());
			for (final WdRetiredFacultyInfo rec : recs)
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
			final WdRaasRetiredFaculty w = getInstance();
			w.ping();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}
	
	private WdRaasRetiredFaculty getInstance() throws Exception
	{
		final Config c = new Config("/unit-test.properties");
		
		final WdRaasRetiredFaculty instance = new WdRaasRetiredFaculty();
		instance.setDomain(               c.getProperty("wd.domain"));
		instance.setEndpoint(             c.getProperty("wd.retired_faculty.endpoint_soap"));
		instance.setUsername(             c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		instance.setPassword(             c.getProperty("wd.password"));
		return instance;
	}
}
