/*
 * Checks RandomPasswordGenerator's output: passwords differ from each other, a requested length is
 * kept, a short request comes back longer than asked, and every password has a lowercase letter,
 * an uppercase letter, a digit and a symbol. The character-class strings below define what counts
 * as each class, and hasOneOf tests a password against one of them.
 */
package unit.test;

import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class RandomPasswordGeneratorTest {

	private final Log l = LogFactory.getLog(getClass());

	private static final String lowercaseChars = "abcdefghijklmnopqrstuvwxyz";
	private static final String uppercaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String numberChars    = "0123456789";
	/**
	 * The backslash is escaped, so this set holds a single backslash character among its symbols.
	 */
	private static final String symbolChars    = "-=_+`~!@#$%^*()[]{}/\\|?,.";
	
	@Test
	public void passwordsDifferent() {
		
		ArrayList<String> passwords = new ArrayList<String>();

		boolean allDifferent = true;
		
		for (int i=0; i<10; i++) {
			String s = RandomPasswordGenerator.generateRandomPasswordString();
			passwords.add(s);
			l.info("new password: " + s);
			
			// Each new password is compared with all earlier ones, so 10 passwords take 45
			// comparisons; a length mismatch only logs a warning.
			for (int j=0; j<i; j++) {
				if (passwords.get(j).equals(s)) {
					l.error("new password is same as password at index "+j);
					allDifferent = false;
				}
				if (passwords.get(j).length() != s.length()) {
					l.warn("lengths different");
				}
			}
			
		}
		Assert.assertTrue(allDifferent);
	}
	
	
	@Test
	public void passwordsWithSettableLength() {
		int length = 15;
		for (int i=0; i<10; i++) {
			String s = RandomPasswordGenerator.generateRandomPasswordString(length);
			
			l.info(length + "-char password: " + s);
			Assert.assertTrue(s.length() == length);
		}
	}
	

	
	
	@Test
	public void passwordHasMinLength() {
		int length = 5;
		String s = RandomPasswordGenerator.generateRandomPasswordString(length);
		
		l.info("min-length password: " + s);
		// Asking for 5 must give more than 5 characters, so the generator is expected to raise a
		// length this short.
		Assert.assertTrue(s.length() > length);
	}
	
	
	@Test
	public void passwordsHaveAllCharClasses() {
	
		boolean allDifferent = true;
		
		// Repeated 1000 times, since a random password might miss a class only now and then.
		for (int i=0; i<1000; i++) {
			String s = RandomPasswordGenerator.generateRandomPasswordString();

			boolean hasLower  = hasOneOf(s, lowercaseChars);
			boolean hasUpper  = hasOneOf(s, uppercaseChars);
			boolean hasNumber = hasOneOf(s, numberChars);
			boolean hasSymbol = hasOneOf(s, symbolChars);

			if (!hasLower || !hasUpper || !hasNumber || !hasSymbol) {
				l.error("password missing one of the character classes: " + s);
			}
			Assert.assertTrue(hasLower);
			Assert.assertTrue(hasUpper);
			Assert.assertTrue(hasNumber);
			Assert.assertTrue(hasSymbol);
		}
		Assert.assertTrue(allDifferent);
	}


	/**
	 * Returns true at the first character of password found in charSet; an empty password or empty
	 * set gives false.
	 */
	private boolean hasOneOf(String password, String charSet) {
		for (int i=0; i<password.length(); i++) {
			for (int j=0; j<charSet.length(); j++) {
				if (password.charAt(i) == charSet.charAt(j)) {
					return true;
				}
			}
		}
		return false;
	}
}
