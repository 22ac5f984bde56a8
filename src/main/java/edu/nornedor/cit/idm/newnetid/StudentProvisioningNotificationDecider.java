/*
 * Decides how a newly provisioned student receives their netid activation, using a PersonInfo and
 * optional shib activation info supplied through set(). set() must come before any query, because
 * every predicate reads pi, which starts null. The predicates check which contact channels the
 * admissions data supplies. getActivationMethod combines them in a fixed priority order, and
 * needsActivationCode derives from that choice. Warning flags make each problem log once per
 * person until the next reset().
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StudentProvisioningNotificationDecider {

	private final Log l = LogFactory.getLog(getClass());

	private PersonInfo pi;
	/**
	 * A null shibId means no shib match was found for this person, which rules out the SHIB
	 * method.
	 */
	private ShibNetidActivationInfo shibId;
	//used to log each warning only once:
	private boolean warnedMalformedAddr;
	private boolean warnedMissingEmail;
	private boolean warnedApplidNotUndergrad;
	
	public enum Method {
		//employees don't need notification:
		UNNECESSARY,
		SHIB,
		SMS, //cell phone
		POSTAL,
		APPLICANTID //applicant id
	};

	public StudentProvisioningNotificationDecider(){
		reset();
	}
	/**
	 * Clearing the flags lets the next person's problems be warned about again.
	 */
	public void reset(){
		pi = null;
		shibId = null;
		warnedMalformedAddr = false;
		warnedMissingEmail = false;
		warnedApplidNotUndergrad = false;
	}

	public void set(PersonInfo newPi, ShibNetidActivationInfo newShib){
		reset();
		pi = newPi;
		shibId = newShib;
	}

	/**
	 * Presence is judged only by whether the getter throws NotFoundException; the email value
	 * itself is never inspected.
	 */
	public boolean isEmailEnabled(){
		boolean answer = false;

		try {
			pi.getAdmissionsNetidAcEmail();
			answer = true;
		} catch (NotFoundException e){
		}
		if(answer == false && warnedMissingEmail == false){
			l.warn(pi + "no email address found.");
			warnedMissingEmail = true;
		}

		return answer;
	}
	
	/**
	 * SMS needs both an email and a text phone, so a phone without an email still answers false.
	 */
	public boolean isAdtxEnabled(){
		boolean answer = false;
		
		if (isEmailEnabled()){
			try {
				pi.getAdmissionsNetidAcTxtPhone().getNumberWithCountryCode();
				answer = true;
			} catch (NotFoundException e){
			}
		}
		
		return answer;
	}
	
	/**
	 * Shib requires an email, shib info and a non-employee; employees with a shib match fall
	 * through to false.
	 */
	public boolean isShibEnabled(){
		boolean answer = false;
		
		if (
			isEmailEnabled() &&  //must have email
			shibId != null //must have shib info
		){
			if(pi.isEmployee()){
				//only honor shib matches for non-employees.
			} else {
				answer = true;
			}
		}

		return answer;
	}
	
	public boolean isApplidEnabled(){
		boolean answer = false;
		
		// Compared with "UG".equals so that a missing career value gives false rather than
		// throwing.
		boolean isUndergrad = "UG".equals(pi.get("Academic Career"));
		
		//student has applid:
		if(    isEmailEnabled() && 
				//not already netid'd:
			   (pi.getNetid() == null || pi.getNetid().isEmpty()) && 
			   //has an applid:
			   (pi.getApplid() != null && pi.getApplid().isEmpty() == false)
		){
			if(isUndergrad && pi.isContinuingEd() == false){
				answer = true;
			} else {
				if(warnedApplidNotUndergrad == false){
					l.warn(pi + "Incoming student has an applicantid, " + 
							"but is CE student. Not enabling for applid activation. " +
							"(acad_career:"  + pi.get("Academic Career") +
							"; acad_prog:"   + pi.get("Academic Program") + 
							"; acad_plan: "  + pi.get("Academic Plan")    +
							")");
					warnedApplidNotUndergrad = true;
				}
			}
		}
		
		return answer;
	}
	
	/**
	 * An address that exists but fails isValid() is treated the same as no address.
	 */
	public boolean isPostalEnabled(){
		boolean answer = false;
		
		try {
			Address postal = pi.getAdmissionsNetidAcPostal();
			if(postal.isValid()){
				answer = true;
			} else {
				if(warnedMalformedAddr == false){
					l.warn(pi + "postal address exists but fails validation, ignoring ... ");
					warnedMalformedAddr = true;				
				}
			}
		} catch(NotFoundException e) { //no postal address
		}

		return answer;
	}
	
	/**
	 * basically "is this person not an employee?"
	 */
	public boolean needsActivationAndNotification(){
		return pi.isEmployee() == false;
	}
	
	/**
	 * Order matters: a non-employee with an email, an applicant id and a text phone gets
	 * APPLICANTID, not SMS. Null means no channel qualifies, and StudentProvisioner aborts on it.
	 */
	public Method getActivationMethod(){
		if( needsActivationAndNotification() == false){
			return Method.UNNECESSARY; //employees
		}
		
		if(isShibEnabled())
			return Method.SHIB;
		if(isApplidEnabled())
			return Method.APPLICANTID;
		if(isAdtxEnabled())
			return Method.SMS;
		if(isPostalEnabled())
			return Method.POSTAL;
		
		return null;
	}
	
	/**
	 * A non-employee with no usable method still answers true here, since only the SHIB choice is
	 * excluded.
	 */
	public boolean needsActivationCode(){
		if(needsActivationAndNotification() == false ||
		   Method.SHIB.equals(getActivationMethod())
		){
			//employees and shib activation need no code
			return false;
		}

		return true;
	}
	
	@Override
	public String toString(){
		// Each predicate called below can emit its one-time warning, so logging this object
		// triggers them early.
		String acadInfo =    pi.get("Academic Career")
				+ "," + pi.get("Academic Plan")
                + "," + pi.get("Academic Program");
		
		return pi 
				+ (shibId == null ? "" : "; shibId: " + shibId)
				+ "; activationMethod: " + getActivationMethod()
				+ "; needsNotify: " + needsActivationAndNotification()
				+ "; needsActivationCode: " + needsActivationCode()
				+ "; academicInfo: " + acadInfo
				+ "; emailEnabled: " + isEmailEnabled()
				+ "; shibEnabled: " + isShibEnabled()
				+ "; applidEnabled: " + isApplidEnabled()
				+ "; adtxEnabled: " + isAdtxEnabled()
				+ "; postalEnabled: " + isPostalEnabled()
		;
	}
	
}
