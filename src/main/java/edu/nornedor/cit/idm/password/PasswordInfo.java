/*
 * Carries the identity fields and the password that rules check, and records which character
 * classes the password holds when it is set. Name and NetID setters go through noNullAndTrim,
 * while the password goes through noNull only. dump logs every field except the password.
 */
package edu.nornedor.cit.idm.password;

import edu.nornedor.cit.idm.data.Info;

public class PasswordInfo
	extends Info
{
	private String netId = "";
	private String password = "";
	private String firstname = "";
	private String lastname = "";
	private String displayName = "";
	
	private boolean digits = false;
	private boolean nonAlphanumeric = false;
	private boolean uppercase = false;
	private boolean lowercase = false;
	private boolean whitespace = false;
	
	public int length() {
		return password.length();
	}
	
	public boolean containsDigits() {
		return digits;
	}
	
	public boolean containsNonAlphanumeric() {
		return nonAlphanumeric;
	}
	
	public boolean containsUppercase() {
		return uppercase;
	}
	
	public boolean containsLowercase() {
		return lowercase;
	}
	
	public boolean containsWhitespace() {
		return whitespace;
	}
	

	public void setFirstName(String sFirstName){
		this.firstname = noNullAndTrim(sFirstName);
	}
	
	public String getFirstName(){
		return this.firstname;
	}
	
	public void setLastName(String sLastName){
		this.lastname = noNullAndTrim(sLastName);
	}
	
	public String getLastName(){
		return this.lastname;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = noNullAndTrim(displayName);
	}	
	
	
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String sPassword) {
		this.password = noNull(sPassword);
		// Class flags are only ever set to true here, never cleared, so calling setPassword twice
		// keeps the flags from the earlier value.
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			// Digits are tested first. A letter that is neither upper nor lower case sets no flag,
			// and anything that is not a digit, letter or whitespace, such as '#' or '_', counts
			// as non-alphanumeric.
			if (Character.isDigit(c)) {
				digits = true;
			} else if (Character.isLetter(c)) {
				if (Character.isUpperCase(c)) {
					uppercase = true;
				} else if (Character.isLowerCase(c)) {
					lowercase = true;
				}
			} else if (Character.isWhitespace(c)) {
				whitespace = true;
			} else {
				nonAlphanumeric = true;
			}
		}
	}

	public String getNetId() {
		return netId;
	}
	
	public void setNetId(String netId) {
		this.netId = noNullAndTrim(netId);
	}

	public void dump(){
		l.info("netId: " + this.netId);
		// The password itself is never written to the log
		l.info("password: ********");
		l.info("firstname: " + this.firstname);
		l.info("lastname: " + this.lastname);
		l.info("displayName: " + this.displayName);
	}
	
}
