/*
 * Checks how PhoneNumber splits a free-form string into country code, area code and local number,
 * and how it rebuilds them. Each case builds a fresh object from a number string and a type label,
 * reads the parts with get(key), then compares the two formatted forms, getNumberWithCountryCode()
 * and get() with no argument. Any exception from the constructors or getters goes to
 * unexpectedException, which logs a stack trace and fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.data.PhoneNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PhoneNumberTest {
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void constructors() {
		try {
			// The no-argument constructor leaves every part, and both formatted forms, as empty
			// strings rather than null.
			PhoneNumber p = new PhoneNumber();
			Assert.assertEquals("", p.getNumberWithCountryCode());
			Assert.assertEquals("", p.get("Number"));
			Assert.assertEquals("", p.get("Area Code"));
			Assert.assertEquals("", p.get("Type"));
			Assert.assertEquals("", p.get());

			// A slash separates area code from number, and both formatted forms rebuild it as
			// area/number.
			p = new PhoneNumber("607/555-0100", "some type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("555-0100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("607/555-0100", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555-0100", p.get());
			
			// Parentheses around the area code are dropped and the output uses the slash form, so
			// "(607)555-0199" becomes "607/555-0199".
			p = new PhoneNumber("(607)555-0199", "some other type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("555-0199", p.get("Number"));
			Assert.assertEquals("some other type", p.get("Type"));
			Assert.assertEquals("607/555-0199", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555-0199", p.get());

			// The leading blank is trimmed, but the space inside the local part is kept: Number is
			// "555 0199".
			p = new PhoneNumber(" (607) 555 0199", "some other type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("555 0199", p.get("Number"));
			Assert.assertEquals("some other type", p.get("Type"));
			Assert.assertEquals("607/555 0199", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555 0199", p.get());

			// Here the first dash ends the area code, while the later space stays in the number.
			p = new PhoneNumber(" 607-555 0199", "some other type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("555 0199", p.get("Number"));
			Assert.assertEquals("some other type", p.get("Type"));
			Assert.assertEquals("607/555 0199", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555 0199", p.get());

			// A leading "1 " becomes the Country Code; getNumberWithCountryCode() keeps it and
			// get() leaves it out.
			p = new PhoneNumber("1 607/555-0100", "some type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("1", p.get("Country Code"));
			Assert.assertEquals("555-0100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("1 607/555-0100", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555-0100", p.get());

			p = new PhoneNumber("1 607 / 555-0100", "some type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("1", p.get("Country Code"));
			Assert.assertEquals("555-0100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("1 607/555-0100", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555-0100", p.get());

			// Unlike "1", country code "86" is kept by get() as well, so both forms read "86
			// 607/555-0100".
			p = new PhoneNumber("86 607 / 555-0100", "some type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("86", p.get("Country Code"));
			Assert.assertEquals("555-0100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("86 607/555-0100", p.getNumberWithCountryCode());
			Assert.assertEquals("86 607/555-0100", p.get());

			// Ten digits with no separator are not split: the whole string lands in Number and the
			// area and country codes stay empty.
			p = new PhoneNumber("6075550100", "some type");
			Assert.assertEquals("", p.get("Area Code"));
			Assert.assertEquals("", p.get("Country Code"));
			Assert.assertEquals("6075550100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("6075550100", p.getNumberWithCountryCode());
			Assert.assertEquals("6075550100", p.get());

			p = new PhoneNumber("555-0100", "some type");
			Assert.assertEquals("", p.get("Area Code"));
			Assert.assertEquals("555-0100", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("555-0100", p.getNumberWithCountryCode());
			Assert.assertEquals("555-0100", p.get());

			p = new PhoneNumber("607 555-0100-", "some type");
			Assert.assertEquals("607", p.get("Area Code"));
			Assert.assertEquals("555-0100-", p.get("Number"));
			Assert.assertEquals("some type", p.get("Type"));
			Assert.assertEquals("607/555-0100-", p.getNumberWithCountryCode());
			Assert.assertEquals("607/555-0100-", p.get());
			
		} catch(Exception e) {
			// Only Exception subclasses reach here; a failed Assert throws AssertionError, which
			// is an Error, so it skips this catch and fails the test directly.
			unexpectedException(e);
		}
	}

	/**
	 * Logs before failing, so the full trace is in the log even though the failure message carries
	 * only the exception's toString().
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("unexpected exception: " + e);
	}

	/**
	 * Writes the exception, then one error line per stack frame, from the throwing frame outward.
	 */
	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++)
			l.error(" -- " + trace[i]);
	}
}
