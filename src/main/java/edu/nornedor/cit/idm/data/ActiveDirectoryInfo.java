/*
 * Holds one directory account's attributes as plain fields with getters and setters, plus dump()
 * to log them through the logger l inherited from Info. String fields start as "" rather than
 * null, so their getters return an empty string until a setter stores something else; the two
 * dates start null. Only the two DN getters and setInfo transform values; every other accessor
 * passes values through unchanged.
 */
package edu.nornedor.cit.idm.data;

import java.util.Date;

public class ActiveDirectoryInfo extends Info {
	private String firstName = "";
	private String lastName = "";
	private String uac = "";
	private String dn = "";
	private String cn = "";
	private String sAMAccountName = "";
	private String displayName = "";
	private java.util.Date pwdLastChange;
	private java.util.Date accountExpires;
	private String upn = "";
	private String submissionContLength = "";
	private String info = "";
	private String distinguishedName = "";

	public void setFirstName(String sFirstName){
		firstName = sFirstName;
	}
	
	public String getFirstName(){
		return firstName;
	}
	
	public void setLastName(String sLastName){
		lastName = sLastName;
	}
	
	public String getLastName(){
		return lastName;
	}
	
	public void setUac(String sUac){
		uac = sUac;
	}
	
	public String getUac(){
		return uac;
	}
	

	public void setDn(String sDn){
		dn = sDn;
	}
	
	/**
	 * Escapes each forward slash in the stored DN with a backslash on every read, leaving the
	 * field itself unchanged, so "cn=a/b,ou=x" comes back as "cn=a\/b,ou=x". A null set through
	 * setDn makes this call throw.
	 */
	public String getDn(){
		String sDn = dn;
		sDn = sDn.replace("/", "\\/");
		return sDn;
	}

	public void setDistinguishedName(String sDn){
		distinguishedName = sDn;
	}
	
	/**
	 * Same slash escaping as getDn, applied to the separate distinguishedName field; the two
	 * fields are set independently and are not kept in step.
	 */
	public String getDistinguishedName(){
		String sDn = distinguishedName;
		sDn = sDn.replace("/", "\\/");
		return sDn;
	}


	
	public void setCn(String sCn){
		cn = sCn;
	}
	
	public String getCn(){
		return cn;
	}

	public String getsAMAccountName() {
		return sAMAccountName;
	}

	public void setsAMAccountName(String sAMAccountName) {
		this.sAMAccountName = sAMAccountName;
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	public String getDisplayName(){
		return displayName;
	}

	public java.util.Date getPwdLastChange() {
		return pwdLastChange;
	}

	public void setPwdLastChange(java.util.Date pwdLastChange) {
		this.pwdLastChange = pwdLastChange;
	}

	public java.util.Date getAccountExpires() {
		return accountExpires;
	}

	public void setAccountExpires(java.util.Date accountExpires) {
		this.accountExpires = accountExpires;
	}
	public String getUpn() {
		return upn;
	}

	public void setUpn(String upn) {
		this.upn = upn;
	}

	/**
	 * @return the submissionContLength
	 */
	public String getSubmissionContLength() {
		return submissionContLength;
	}

	/**
	 * @param submissionContLength the submissionContLength to set
	 */
	public void setSubmissionContLength(String submissionContLength) {
		this.submissionContLength = submissionContLength;
	}

	/**
	 * @return the info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(String info) {
	    // Unlike the other setters, routes the value through the inherited noNullAndTrim helper
	    // before storing it.
	    this.info = noNullAndTrim(info);
	}

	/**
	 * Logs dn as stored, without the slash escaping that getDn adds, and skips the two dates when
	 * they are null.
	 */
	public void dump(){
		l.info("First name: " + firstName);
		l.info("Last name: " + lastName);
		l.info("userAccountControl: " + uac);
		l.info("DN: " + dn);
		l.info("sAMAccountName: " + sAMAccountName);
		l.info("displayName: " + displayName);
		l.info("userPrincipalName: " + upn);
		l.info("info: " + info);
		l.info("submissionContLength: " + submissionContLength);
		if(pwdLastChange != null){
			l.info("pwdLastChange: " + pwdLastChange);
		}
		if (accountExpires != null){
			l.info("accountExpires: " + accountExpires);
		}
	}

}
