package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;

import java.sql.Timestamp;

import org.junit.Assert;
import org.junit.Test;

public class ActivationCodeInfoTest extends TestCase {
	
	// following are black box tests of the ActivationCodeInfo class
	// as regards its getExpireDaysFromNow() method.
	
	// in our use the range is a few days or weeks.
	// everything's in the scale of milliseconds, of course.
	
	// -- no set value -- should toss a null-pointer exception.
	@Test
	public void getExpireDaysFromNow_null() {
		final ActivationCodeInfo aci = new ActivationCodeInfo();
		
		int ans = 0;
		try {
			// Returning from the catch is the pass. An unset expire time must make this call throw
			// a NullPointerException.
			ans = aci.getExpireDaysFromNow();
		}
		catch(final java.lang.NullPointerException e) {
			return;
		}
		Assert.fail("expected to get an exception, got: "+ ans);
	}
	
	@Test
	public void getExpireDaysFromNow() {
		// The expected values show rounding to the nearest whole day. For example, 5 days minus 13
		// hours is 4 days 11 hours, and that gives 4.
		final ActivationCodeInfo aci = new ActivationCodeInfo();
		
		// whole days ahead, behind and now
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime()));
		Assert.assertEquals(5L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(-5).getTime()));
		Assert.assertEquals(-5L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(0).getTime()));
		Assert.assertEquals(0L, aci.getExpireDaysFromNow());
		
		// shifted by 5, 11 and 13 hours: under half a day keeps the day count,
		//  over half a day rounds to the next one
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() + (1000L * 60L * 60L * 5L)));
		Assert.assertEquals(5L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() - (1000L * 60L * 60L * 5L)));
		Assert.assertEquals(5L, aci.getExpireDaysFromNow());
		
		// The 11 and 13 hour offsets stay an hour clear of the half-day mark, so milliseconds
		// passing between building the time and the call cannot change the result.
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() + (1000L * 60L * 60L * 11L)));
		Assert.assertEquals(5L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() - (1000L * 60L * 60L * 11L)));
		Assert.assertEquals(5L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() + (1000L * 60L * 60L * 13L)));
		Assert.assertEquals(6L, aci.getExpireDaysFromNow());
		
		aci.setExpireTime(new Timestamp(createDateXDaysFromNow(5).getTime() - (1000L * 60L * 60L * 13L)));
		Assert.assertEquals(4L, aci.getExpireDaysFromNow());
	}
	
}
