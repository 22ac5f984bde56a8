package edu.nornedor.cit.idm.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts between java.util.Date and the XMLGregorianCalendar values of the Workday web
 * services, and compares dates. Every conversion returns null for null.
 */
public final class DateFormatConverter
{
	/** How far apart two dates may be and still count as "within a few minutes": 5 minutes. */
	private static final long FEW_MINUTES_MS = 5 * 60 * 1000L;

	private DateFormatConverter()
	{
	}

	/**
	 * The date and time as an XMLGregorianCalendar in the local time zone, for xs:date and
	 * xs:dateTime request parameters.
	 */
	public static XMLGregorianCalendar toXmlGregorianCalendar(Date d)
	{
		if (d == null)
			return null;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		try
		{
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		}
		catch (DatatypeConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An xs:date value as midnight of that calendar day in the local time zone, whatever
	 * zone the value carries.
	 */
	public static Date toDate(XMLGregorianCalendar x)
	{
		if (x == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(x.getYear(), x.getMonth() - 1, x.getDay());
		return cal.getTime();
	}

	/**
	 * An xs:dateTime value as the instant it names; a value without a time zone is read in the
	 * local one, and one without a time of day as midnight.
	 */
	public static Date toDateTime(XMLGregorianCalendar x)
	{
		if (x == null)
			return null;
		if (x.getHour() == DatatypeConstants.FIELD_UNDEFINED)
			return toDate(x);
		return x.toGregorianCalendar().getTime();
	}

	/**
	 * The same day at 00:00:00.000 local time.
	 */
	public static Date truncate(Date d)
	{
		if (d == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * True if the two dates are at most a few (5) minutes apart, in either order. Two nulls
	 * count as close; a single null never does.
	 */
	public static boolean datesAreWithinFewMinutesOfOneAnother(Date a, Date b)
	{
		if (a == null || b == null)
			return a == b;
		return Math.abs(a.getTime() - b.getTime()) <= FEW_MINUTES_MS;
	}
}
