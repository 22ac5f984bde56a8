/*
 * Checks Common.truncateString around a 10-character limit and calls the date helper toYYYYMMDD.
 */
package unit.test;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class CommonTest extends TestCase {
	
	@Test
	public void truncateString() {
		int max = 10;
		
		String tooLong = "12345678901234567890";
		
		String ok = "123456";
		
		String empty = "";
		
		String justSpace = " ";
		
		String sNull = null;
		
		String justRight = "1234567890";
		
		String justALittleTooBig = "12345678901";
		
		// Strings of up to 10 characters, including a lone space, come back unchanged; null and
		// empty both give "".
		Assert.assertEquals(ok, Common.truncateString(ok, max));
		Assert.assertEquals(justRight, Common.truncateString(justRight, max));
		Assert.assertEquals(justSpace, Common.truncateString(justSpace, max));
		Assert.assertEquals("", Common.truncateString(sNull, max));
		Assert.assertEquals("", Common.truncateString(empty, max));

		// Longer input keeps its first 10 characters, whether it is 20 characters long or just 11.
		Assert.assertEquals("1234567890", Common.truncateString(tooLong, max));
		Assert.assertEquals("1234567890", Common.truncateString(justALittleTooBig, max));
	}
	
	
	
	@Test
	public void toYYYYMMDD() {
		Date d = new Date();
		System.out.println("Current date is " + d);
		System.out.println("YYYYMMDD date is " + Common.toYYYYMMDD(d));
		// Only prints the formatted date; the test fails only if toYYYYMMDD throws.
		Assert.assertTrue(true);
	}

}
