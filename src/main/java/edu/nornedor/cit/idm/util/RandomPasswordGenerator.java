package edu.nornedor.cit.idm.util;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Random password generator
 *
 */
public class RandomPasswordGenerator {

	private static Log log = LogFactory.getLog(RandomPasswordGenerator.class);
	private static Random rand = new SecureRandom();

	private static final String lowercaseChars = "abcdefghijklmnopqrstuvwxyz";
	private static final String uppercaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String numberChars = "0123456789";
	/**
	 * The backslash is escaped, so it is one character. These symbols are also part of allChars.
	 */
	private static final String symbolChars = "-=_+`~!@#$%^*()[]{}/\\|?,.";
	private static final String allChars = lowercaseChars + uppercaseChars + numberChars + symbolChars;

	/**
	 * Gets a random character from along a string
	 * 
	 * @param s - input string
	 * @return random char from s
	 */
	private static final char getRandCharFromString(String s) {
		return s.charAt(rand.nextInt(s.length()));
	}

	/**
	 * Generates a random password of length 'length', ensuring that
	 * there are at least one each of lowercase, uppercase, numbers, 
	 * and symbols.  Symbols are chosen from the symbolChars set.
	 * 
	 * @param length
	 * @return
	 */
	public static String generateRandomPasswordString(int length) {

		// The minimum of 8 also gives at least four distinct positions for the replacements below.
		if (length < 8) {
			log.warn(RandomPasswordGenerator.class + ".generateRandomPasswordString(int): length (" + length + ") was below minumum, increasing to 8.");
			length = 8;
		}
		
		StringBuffer password = new StringBuffer("");
		for (int i = 0; i < length; i++) {
			password.append(getRandCharFromString(allChars));
		}
		
		// The four positions are consecutive and wrap around modulo length. For example, length 8
		// and index 6 give 6, 7, 0, 1. Because length is at least 8, they never collide, so each
		// character class appears.
		int replaceAtIndex = rand.nextInt(length);
		password.setCharAt(replaceAtIndex, getRandCharFromString(lowercaseChars));
		password.setCharAt(((replaceAtIndex + 1) % length), getRandCharFromString(uppercaseChars));
		password.setCharAt(((replaceAtIndex + 2) % length), getRandCharFromString(numberChars));
		password.setCharAt(((replaceAtIndex + 3) % length), getRandCharFromString(symbolChars));

		return password.toString();
	}

	public static String generateRandomPasswordString() {
		return generateRandomPasswordString(30);
	}

}
