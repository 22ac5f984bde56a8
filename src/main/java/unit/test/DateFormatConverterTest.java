/*
 * Checks DateFormatConverter.datesAreWithinFewMinutesOfOneAnother on dates offset from the current
 * time, in both argument orders and with nulls.
 */
package unit.test;

import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class DateFormatConverterTest extends TestCase {

	@Test
	public void datesAreWithinFewMinutesOfOneAnother() {
		Date today = new Date();
		// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in int before the
		// subtraction widens it to long.
		Date yesterday = new Date(today.getTime() - 24 * 60 * 60 * 1000);
		Date tomorrow = new Date(today.getTime() + 24 * 60 * 60 * 1000);
		// 3 * 60 * 1000 is 180,000 ms; since three minutes must give true and a day must give
		// false, the method's window lies somewhere between the two.
		Date threeMinutesAgo = new Date(today.getTime() - 3 * 60 * 1000);
		Date threeMinutesFromNow = new Date(today.getTime() + 3 * 60 * 1000);
		
		Assert.assertEquals(true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, today));
		Assert.assertEquals(true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, threeMinutesAgo));
		Assert.assertEquals(true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, threeMinutesFromNow));

		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, tomorrow));
		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, yesterday));
		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(yesterday, tomorrow));
		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(tomorrow, yesterday));
		
		// A single null gives false, while two nulls count as within range.
		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(today, null));
		Assert.assertEquals(false, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(null, today));
		Assert.assertEquals(true, DateFormatConverter.datesAreWithinFewMinutesOfOneAnother(null, null));
	}
}
