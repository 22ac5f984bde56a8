/*
 * Holds the result of one provisioning run: a person record, an activation code record and a flag
 * for whether an email address was usable, set and read through plain accessors.
 */
package edu.nornedor.cit.idm.newappid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.PersonInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Encapsulates PersonInfo, Activation Code, and whether email is enabled

public class NewAppIdInfo {
	private PersonInfo superInfo;
	/**
	 * Stays false until a setter changes it.
	 */
	private boolean emailEnabled = false;
	private ActivationCodeInfo aci;
	private final Log l = LogFactory.getLog(this.getClass());
	
	public PersonInfo getPersonInfo() {
		return superInfo;
	}
	
	public void setPersonInfo(PersonInfo superInfo) {
		this.superInfo = superInfo;
	}
	
	public boolean isEmailEnabled() {
		return emailEnabled;
	}
	
	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}
	
	public ActivationCodeInfo getAci() {
		return aci;
	}
	
	public void setAci(ActivationCodeInfo aci) {
		this.aci = aci;
	}
	
	/**
	 * Skips either record when it is null, so a partly filled holder can still be dumped. The
	 * email flag is always logged.
	 */
	public void dump() {
		if (superInfo != null) {
			superInfo.dump();
		}
		
		if (aci != null) {
			aci.dump();
		}
		
		l.info("emailEnabled: " + emailEnabled);
	}
}
