package edu.nornedor.cit.idm.password;

import java.io.File;

public class StrengthCheck {

	private String dictionaryFile;
	private int minPasswordLength = 8;

	/**
	 * Builds every rule and reloads the dictionary on each call, so setDictionaryFile must have
	 * been called first.
	 */
	public boolean isPasswordStrong( String sNetId, String sPwd, String sDisplayName ) throws Exception {
		boolean bReturn = false;

		// Create password dictionary rule
		PasswordDictionaryRule dictRule = new PasswordDictionaryRule( 5, 40 );
		dictRule.ignoreCase();
		// Repeats the minimum length already passed to the constructor.
		dictRule.setNumberOfCharacters( 5 ); // Each dictionary word must be at
												// least 5 characters long
		dictRule.performTextSubstitution();

		// Add dictionary file to check
		dictRule.importDictionary( new File( this.dictionaryFile ) );
		dictRule.buildDictionary();	// Build dictionary

		// Add rule to check minimum password length

		// Min minPasswordLength - Max 255 characters
		PasswordLengthRule lengthRule = new PasswordLengthRule( this.minPasswordLength, 255 );

		PasswordWhitespaceRule whitespaceRule = new PasswordWhitespaceRule();
		// Whitespace is allowed, so this rule passes any non-null password.
		whitespaceRule.allowWhitespace();

		// Add rule for checking character combinations
		PasswordCharacterRule charRule = new PasswordCharacterRule();
		charRule.setNumberOfCharacterClasses( 3 );

		// Add the sequence rule
		PasswordSequenceRule seqRule = new PasswordSequenceRule();
		seqRule.ignoreCase();
		seqRule.matchBackwards();

		// Add rule for checking the NetID
		PasswordNetIDRule netIDRule = new PasswordNetIDRule();
		
		// check for first and last name
		PasswordNoNameRule nnRule = new PasswordNoNameRule();

		// Create Password Checker
		PasswordChecker pc = new PasswordChecker();
		pc.addPasswordRule( lengthRule );
		pc.addPasswordRule( whitespaceRule );
		pc.addPasswordRule( charRule );
		pc.addPasswordRule( nnRule );
		pc.addPasswordRule( dictRule );
		pc.addPasswordRule( seqRule );
		pc.addPasswordRule( netIDRule );

		// Verify strength of passed in password
		PasswordInfo pi = new PasswordInfo();
		// No first or last name is set, so the name rule checks only the display name.
		pi.setNetId( sNetId );
		pi.setPassword( sPwd );
		pi.setDisplayName( sDisplayName );
		pc.checkPassword( pi );

		bReturn = true;
		return bReturn;
	}

	public void setDictionaryFile(String sDict){
		this.dictionaryFile = sDict;
	}

	public String getDictionaryFile(){
		return this.dictionaryFile;
	}
	
	public int getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(int minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}
	
}
