/*
 * Checks StrengthCheck against a two-word dictionary: a long mixed password passes with a NetID
 * and with null, and each weak password throws a PasswordException naming its rule.
 */
package edu.nornedor.cit.idm.password;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/** StrengthCheck runs its rules through PasswordChecker: the first rule a password fails throws. */
public class StrengthCheckTest {

	@Test
	public void weakPasswordsThrowWithTheFirstFailedRule() throws Exception {
		File dict = File.createTempFile("dict", ".txt");
		dict.deleteOnExit();
		// The dictionary holds Transcendent with a capital T, yet 56transcendent@ must fail the
		// dictionary rule, so the match ignores case.
		Files.write(dict.toPath(), "example\nTranscendent\n".getBytes());
		StrengthCheck sc = new StrengthCheck();
		sc.setDictionaryFile(dict.getPath());

		Assert.assertTrue(sc.isPasswordStrong("tst101", "mANs28S&8d23hduyADS7a", "Morgan Example"));
		Assert.assertTrue(sc.isPasswordStrong(null, "mANs28S&8d23hduyADS7a", "Morgan Example"));
		// H2Gs9:: has seven characters, so the length rule must be the first to fail.
		String[][] bad = {
			{ "H2Gs9::", "at least 8" },
			{ "56transcendent@", "dictionary word" },
			{ "Q7#xq-tst101", "NetID" },
		};
		for (String[] b : bad) {
			try {
				sc.isPasswordStrong("tst101", b[0], "Morgan Example");
				Assert.fail("accepted " + b[0]);
			} catch (PasswordException e) {
				Assert.assertTrue(b[0] + ": " + e.getMessage(), e.getMessage().contains(b[1]));
			}
		}
	}
}
