/*
 * Rejects passwords that contain a word from a Dictionary, optionally after mapping lookalike
 * characters to letters and optionally also checking the reversed password. Set a rule up in
 * order: import one word source, build the dictionary, then call verifyPassword. Until
 * buildDictionary succeeds, every check fails. A forward match fails only when the word is a large
 * enough share of the password, while a reversed match fails at any length. The last failing word
 * stays in match, and getMatchingWord returns it.
 */
package edu.nornedor.cit.idm.password;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PasswordDictionaryRule extends PasswordRule {

	private Dictionary dictionary = null;

	private boolean dictionaryImported = false;
	private boolean dictionaryBuilt = false;
	private int length = 1;
	private boolean backwards = false;
	private String match = "";
	private boolean substituteText = false;
	/**
	 * Share of the password length that a forward match must exceed to fail. It stays 0 with the
	 * no-argument constructor, so there any forward match fails.
	 */
	private float fPassPhrasePercent;

	public PasswordDictionaryRule() {
		this.dictionary = new Dictionary();
	}

	public PasswordDictionaryRule( int niMinLen) {
		setNumberOfCharacters( niMinLen );
		setPassPhrasePercent( 40 );
		this.dictionary = new Dictionary();
	}

	public PasswordDictionaryRule(int iMinLen, int iPassPhrasePercent) {
		setNumberOfCharacters( iMinLen );
		setPassPhrasePercent(iPassPhrasePercent);
		this.dictionary = new Dictionary();
	}

	public void setNumberOfCharacters(int n) {
		if (n >= 1) this.length = n;
	}

	public void setPassPhrasePercent(int iPassPhrasePercent) {
		// Zero and negative values are ignored; 40 becomes 0.4.
		if (iPassPhrasePercent > 0) this.fPassPhrasePercent = iPassPhrasePercent / 100f;
	}

	public void performTextSubstitution() {
		this.substituteText = true;
	}

	public void importDictionary(File file) throws IOException {
		// Only one import is allowed per rule; a second call throws without touching the
		// dictionary.
		if (!dictionaryImported) {
			dictionary.insert(file);
			dictionaryImported = true;
		} else {
			throw new IOException("PasswordDictionaryRule: Dictionary has " + "already been imported");
		}
	}

	public void importDictionary(InputStream is) throws IOException {
		if (!dictionaryImported) {
			dictionary.insert(is);
			dictionaryImported = true;
		} else {
			throw new IOException("PasswordDictionaryRule: Dictionary has " + "already been imported");
		}
	}

	public void buildDictionary() throws Exception {
		if (dictionary.getCount() > 0) {
			dictionary.useMedian();
			dictionary.build();
			dictionaryBuilt = true;
		} else {
			throw new Exception("PasswordDictionaryRule: No words in " + "dictionary, must be imported before it can be built");
		}
	}

	public void ignoreCase() {
		dictionary.ignoreCase();
	}

	public void matchBackwards() {
		backwards = true;
	}

	public String getMatchingWord() {
		return match;
	}

	public boolean verifyPassword(PasswordInfo password) {
		if (!dictionaryBuilt) {
			setMessage("Dictionary has not been built for PasswordDictionaryRule");
			return dictionaryBuilt;
		}

		boolean bSuccess = true;
		if (password != null) {
			String sPwd = password.getPassword();
			// Maps lookalike characters to letters before matching, so p@$$w0rd is searched as
			// password.
			if( this.substituteText ) {
				sPwd = sPwd.replace( '0', 'o' );
				sPwd = sPwd.replace( '1', 'l' );
				sPwd = sPwd.replace( '!', 'l' );
				sPwd = sPwd.replace( '$', 's' );
				sPwd = sPwd.replace( '@', 'a' );
			}
			
			int iPwdLen = sPwd.length();
			
			// Tries every substring, shortest first from the minimum length and left to right
			// within each length, and stops at the first one that is a word and long enough.
			for (int iMinLenToMatch = length; iMinLenToMatch <= sPwd.length() && bSuccess; iMinLenToMatch++) {
				for (int j = 0; j + iMinLenToMatch <= iPwdLen && bSuccess; j++) {
					String s = sPwd.substring(j, j + iMinLenToMatch);
					if (dictionary.search(s)) {
						// With 0.4, a 5-letter word in a 10-character password gives 0.5 and
						// fails, while a 4-letter word gives exactly 0.4 and passes.
						float fPercent = (float)iMinLenToMatch / (float)iPwdLen;
						if(fPercent > fPassPhrasePercent){
							bSuccess = false;
							match = s;
							StringBuffer msg = new StringBuffer("Password contains the dictionary word '");
							msg.append(s);
							msg.append("'");
							setMessage(msg.toString());
						}
					}
				}
			}
			
			// Reversed matches skip the fPassPhrasePercent test, so any word of at least the
			// minimum length fails.
			if (backwards && bSuccess) {
				sPwd = new StringBuffer(sPwd).reverse().toString();
				for (int iMinLenToMatch = length; iMinLenToMatch <= sPwd.length() && bSuccess; iMinLenToMatch++) {
					for (int j = 0; j + iMinLenToMatch <= sPwd.length() && bSuccess; j++) {
						String s = sPwd.substring(j, j + iMinLenToMatch);
						if (dictionary.search(s)) {
							bSuccess = false;
							match = s;
							StringBuffer msg = new StringBuffer("Password contains the backwards dictionary word '");
							msg.append(s);
							msg.append("'");
							setMessage(msg.toString());
						}
					}
				}
			}
		} else {
			bSuccess = false;
			setMessage("Password cannot be null");
		}

		return bSuccess;
	}
}
