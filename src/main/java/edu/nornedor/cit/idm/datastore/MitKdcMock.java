/*
 * Stands in for the KDC without running anything. Most calls return fixed values or do nothing.
 * lookupLastPasswordChangeDate picks its result from the netid, so callers can test recent, old,
 * failing and typical cases. changePassword is the only place that rejects input.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.CurrentPasswordException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.PasswordRejectedException;

import java.util.Calendar;
import java.util.Date;

/**
 * Mock implementation of the MIT Kerberos KDC access.
 * 
 */
public class MitKdcMock implements MitKdcInterface {

	@Override
	public Date lookupLastPasswordChangeDate(String netid) throws Exception {

		Calendar cal = Calendar.getInstance();
		Date d = null;

		// "zzz9999" gives the current time, "xxx888" a fixed early date, "yyy777" an exception,
		// and any other netid six months before now.
		if (netid.equals("zzz9999")) {
			// current date
			d = new Date();

		}
		else if (netid.equals("xxx888")) {
			// ancient date
			cal.set(Calendar.DATE, 1);
			// Only day, month and year are set, so the time of day stays that of the current
			// moment.
			cal.set(Calendar.MONTH, Calendar.FEBRUARY);
			cal.set(Calendar.YEAR, 2001);
			d = cal.getTime();

		}// trigger an error via exception
		else if (netid.equals("yyy777")) {

			throw new Exception(this.getClass() + " - exception!");
		}
		else {
			// six months ago
			cal.add(Calendar.MONTH, -6);
			// add moves back six months, adjusting the year when needed, and keeps the current
			// time of day.
			d = cal.getTime();

		}

		return d;
	}

	@Override
	public void setGetPrincScript(String mitGetPrincScript) {

		
	}
	
	@Override
	public void setCreatePrincScript(String mitCreatePrincScript) {

		
	}

	@Override
	public void setDeletePrincScript(String mitDeletePrincScript) {

		
	}

	@Override
	public int ping() throws Exception {

		// Always reports zero milliseconds.
		return (0);
	}
	
	@Override
	public String deletePrinc(String sNetId) throws Exception {
		
		// These return a fixed label whatever the arguments.
		return ("MitKdcMock::deletePrinc()");
		
	}
	
	@Override
	public String listInfoForPrinc(String sNetId) throws Exception {
		
		return ("MitKdcMock::listInfoForPrinc()");
		
	}
	
	@Override
	public String createPrinc(String sNetId, String sPwd) throws Exception {
		
		return ("MitKdcMock::createPrinc()");
		
	}
	
	

	/**
	 * Provisionable interface
	 */

	@Override
	public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException,
			NotProvisionableException, Exception {

		// Never reports a newly made principal.
		boolean madeNew = false;
		return (madeNew);

	}


	@Override
	public void backOutAddRole(PersonInfo pi, Affiliation roleToBackOut, String netidMakingThisRequest) throws Exception {
		
	}
	
	
	@Override
	public boolean passwordCandidateMeetsRequirements(String passwordCandidateToCheck) {
		// to do
		return (true);
	}
	
	// PasswordSyncable interface
	@Override
	public void changePassword(String username, String currentPassword, String newPassword) throws CurrentPasswordException, PasswordRejectedException, Exception {
		
		// New passwords under eight characters are rejected; the username and current password are
		// ignored.
		if ( newPassword.length() < 8 ) {
			throw new PasswordRejectedException("mit mock: password too short!");
		}
	}
	
	/**
	 * Accepts every password.
	 */
	@Override
	public void setPassword(String username, String newPassword) throws PasswordRejectedException, Exception {
	}
	
	@Override
	public void persistentConnect() {
		
	}

	@Override
	public void persistentClose() {
		
	}
}
