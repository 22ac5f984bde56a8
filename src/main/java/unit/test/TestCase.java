package unit.test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;

/**
 * Base for the tests below: a logger named after the concrete subclass, plus date helpers.
 */
public abstract class TestCase
{
	protected final Log log = LogFactory.getLog(getClass());
	protected final Log l = log;

	protected void unexpectedException(Exception e)
	{
		// Logs the full stack trace before failing, since the assertion message carries only the
		// exception's text.
		log.error("fail because of unexpected exception: " + e, e);
		Assert.fail("unexpected exception: " + e);
	}
	
	protected Date createDate(int y, int m, int d)
	{
		return createDate(y, m, d, 0, 0, 0);
	}
	
	/* month is expected to go from 1 to 12, not 0 to 11 as Calendar
	wants it, so it is shifted by one here */
	
	protected Date createDate(int year, int month, int day, int hour, int min, int sec)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(year, (month-1), day, hour, min, sec);
		Date d = cal.getTime();
		// Calendar.getInstance keeps the current milliseconds, so they are cut off here, e.g.
		// 12:00:00.734 becomes 12:00:00.000; two calls with the same fields then give equal Dates.
		d.setTime(1000 * (d.getTime() / 1000));
		return d;
	}
	
	/* each day added is counted as exactly 24 hours
	from the current time */
	
	protected Date createDateXDaysFromNow(int x)
	{
		// The long literal keeps 86400000 * x from overflowing int for large x; across a daylight
		// saving change the wall-clock hour shifts.
		Date now = new Date();
		// find the ms that represent 24 hours then add
		// to ms of today
		Date then = new Date(now.getTime() + (86400000L * x));
		
		return then;
				
	}
	

	protected boolean datesArePrettyClose(Date a, Date b)
	{
		if (a == null && b == null)
			return true;

		if (a == null || b == null)
			return false;

		// 15 minutes, 900000 ms, and the bound is inclusive; two nulls count as close, one null
		// never does.
		long epsilon = 1000 * 60 * 15;

		long delta = a.getTime() - b.getTime();
		if (delta < 0)
			delta *= -1;

		if (delta <= epsilon)
			return true;
		else
			return false;
	}
	
	/* math 86400000ms in a day so /2 is half a day. 
	very liberal, only checks that the date is right.
	*/
	
	protected boolean datesAreWithinHalfADay(Date a, Date b)
	{
		if (a == null && b == null)
			return true;

		if (a == null || b == null)
			return false;

		long epsilon = 86400000 / 2; // even though it says epsilon it really is half a day

		long delta = a.getTime() - b.getTime();
		if (delta < 0)
			delta *= -1;

		if (delta <= epsilon)
			return true;
		else
			return false;
	}

	protected void writeToFile(String contents, String filename)
			throws IOException
	{
		BufferedWriter w = null;
		try
		{
			w = new BufferedWriter(new FileWriter(filename));
			w.write(contents);
		}
		finally
		{
			try
			{
				// If the FileWriter could not be opened, w is null; the resulting exception is
				// only logged here and the original IOException still propagates.
				w.close();
			}
			catch (Exception ex)
			{
				log.error("failed to close " + filename + ": " + ex);
			}
		}
	}

}
