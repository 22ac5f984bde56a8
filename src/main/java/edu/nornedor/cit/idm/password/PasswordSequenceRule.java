/*
 * Fails a password that contains three neighbouring characters from the listed alphabet ends or
 * keyboard rows, optionally also in reverse, or any character repeated three times in a row. The
 * constructor slices each row into every three-character window and stores them, with their
 * reversals, in static arrays. Each new instance therefore rebuilds lists shared by all instances.
 * verifyPassword checks forward windows first, reversed ones only if the forward pass succeeded,
 * then emptiness and repeats.
 */
package edu.nornedor.cit.idm.password;

import java.util.ArrayList;

public class PasswordSequenceRule extends PasswordRule {

	public static final int KEYBOARD_SEQUENCE_LENGTH = 3;
	public static final int REPEATS_ALLOWED = 2;

	private static final String[] KEYBOARD_SEQUENCES = {
			"abcd", "wxyz"
			, "`1234567890-="
			, "qwertyuiop[]\\"
			, "asdfghjkl;'\""
			, "zxcvbnm,./"
			, "~!@#$%^&*()_+"
	};
	
	private static String[] SEQUENCES = {""};
	private static String[] REVERSE_SEQUENCES;
	
	private boolean ignoreCase = false;
	private boolean backwards = false;

	public PasswordSequenceRule() {

		int iEndIndex = 0;
		int iLength = 0;
		String sKs = null;
		String sSeq = null;
		ArrayList seqs = new ArrayList(120);

		for (int iArrayIndex = 0; iArrayIndex < KEYBOARD_SEQUENCES.length; iArrayIndex++) {
			sKs = KEYBOARD_SEQUENCES[iArrayIndex];

			// A row of n characters gives n-2 windows: 'abcd' gives abc and bcd, and the
			// 13-character digit row gives 11.
			iLength = sKs.length() - KEYBOARD_SEQUENCE_LENGTH;

			for (int iStringIndex = 0; iStringIndex <= iLength; iStringIndex++) {
				iEndIndex = iStringIndex + KEYBOARD_SEQUENCE_LENGTH;
				sSeq = sKs.substring(iStringIndex, iEndIndex);
				seqs.add(sSeq);
			}
		}

		SEQUENCES = new String[seqs.size()];
		for( int i = 0; i < seqs.size(); i++ )
		{
			SEQUENCES[i] = (String)seqs.get( i );
		}

		REVERSE_SEQUENCES = new String[SEQUENCES.length];
		for (int i = 0; i < REVERSE_SEQUENCES.length; i++) {
			REVERSE_SEQUENCES[i] = new StringBuffer(SEQUENCES[i]).reverse().toString();
		}
	}

	public void ignoreCase() {
		ignoreCase = true;
	}

	public void matchBackwards() {
		backwards = true;
	}

	public boolean verifyPassword(PasswordInfo password) {
		boolean success = false;

		if (password != null) {
			String text = password.getPassword();
			// Only the password is lowercased. The windows hold no upper-case letters, so without
			// ignoreCase a password with 'ABC' is not caught.
			if (ignoreCase) {
				text = text.toLowerCase();
			}
			
			for (int i = 0; i < SEQUENCES.length; i++) {
				if (text.indexOf(SEQUENCES[i]) == -1) {
					// success becomes true only after the last window misses; the first hit breaks
					// out with success false.
					if (i == SEQUENCES.length - 1) success = true;
				} else {
					success = false;
					StringBuffer msg = new StringBuffer("Password contains the keyboard sequence '");
					msg.append(SEQUENCES[i]);
					msg.append("'");
                    setMessage(msg.toString());
					break;
				}
			}

			if (backwards && success) {
				for (int i = 0; i < REVERSE_SEQUENCES.length; i++) {
					if (text.indexOf(REVERSE_SEQUENCES[i]) != -1) {
						success = false;
						StringBuffer msg = new StringBuffer("Password contains the keyboard sequence '");
						msg.append(REVERSE_SEQUENCES[i]);
						msg.append("'");
					    setMessage(msg.toString());
						break;
					} else if (i == REVERSE_SEQUENCES.length - 1) {
						success = true;
					}
				}
			}

			// An empty password fails. This check runs even after a sequence failure and
			// can replace that message.
			if (text.length() == 0) {
				success = false;
				setMessage("Password cannot be empty");
			}
			char lastChar = text.length() > 0 ? text.charAt(0) : '\0';
			// Counts the current run of one character. With REPEATS_ALLOWED at 2, 'aab' passes and
			// 'aaab' fails at the third 'a'. This loop runs even after earlier failures and can
			// replace their message.
			int repeatCount = 1;
			for (int i = 1; i < text.length(); i++) {
				if (text.charAt(i) == lastChar) {
					repeatCount++;
					if (repeatCount > REPEATS_ALLOWED) {
						success = false;
						StringBuffer msg = new StringBuffer("Password contains the character '");
                        msg.append(lastChar);
						msg.append("' repeated ");
						msg.append(KEYBOARD_SEQUENCE_LENGTH);
						msg.append(" or more times");
						setMessage(msg.toString());
						break;
					}
				} else {
					lastChar = text.charAt(i);
					repeatCount = 1;
				}
			}
		} else {
			setMessage("Password cannot be null");
		}

		return success;
	}
}
