/*
 * Exercises WdRaasRescinds against the endpoint named in /unit-test.properties, polling for
 * rescinds recorded at one fixed moment and timing the call with Stopwatch, and also pings the
 * service. Any exception is logged frame by frame through unexpectedException and fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.servers.WdRaasRescinds;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class WdRaasRescindsTest
{
	private final Log l = LogFactory.getLog(getClass());
	
	@Test
	public void lookupRescinds()
	{
		try
		{
			final WdRaasRescinds w = getInstance();

			final Stopwatch timer = new Stopwatch(getClass().getSimpleName());

			final Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so the month argument 1 selects the second month.
			// Seconds are zeroed, but the milliseconds of the current time remain, since set does
			// not touch that field.
			cal.set(2013, 1, 18, 14, 0, 0);
			final Date rescindedOn = cal.getTime();

			l.info("polling for rescinds on [" + rescindedOn + "]  ... ");

			// tic and toc bracket only the lookup, and toc's int result is logged as milliseconds.
			timer.tic();
			final List<WorkdayEventRescindInfo> rescinds = w.lookupRescinds(rescindedOn);
			final int elapsedMillis = timer.toc();

			// There is no assertion on the count, so an empty list passes too.
			l.info("found in "+elapsedMillis+"ms: "+rescinds.size()+" rescinds");
			for(final WorkdayEventRescindInfo rescind : rescinds)
			{
				l.info("  rescind  "+rescind);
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
			final WdRaasRescinds w = getInstance();
			w.ping();
		}
		catch(Exception e)
		{
			unexpectedException(e);
		}
	}

	private WdRaasRescinds getInstance() throws Exception
	{
		final Config c = new Config("/unit-test.properties");

		final WdRaasRescinds instance = new WdRaasRescinds();
		instance.setDomain(               c.getProperty("wd.domain"));
		instance.setEndpoint(             c.getProperty("wd.rescinds.endpoint_soap"));
		instance.setUsername(             c.getProperty("wd.username") + '@' + c.getProperty("wd.tenant"));
		instance.setPassword(             c.getProperty("wd.password"));
		return instance;
	}

	private void unexpectedException(final Exception e)
	{
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	private void logDetailedErrorInfo(final Exception e)
	{
		l.error(e + " (details follow)");
		final StackTraceElement[] trace = e.getStackTrace();
		for(int i=0; i<trace.length; i++)
			l.error(" -- "+trace[i]);
	}
}
