package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.servers.CurrentPasswordException;
import edu.nornedor.cit.idm.servers.PasswordRejectedException;

/** SERVICE ADAPTER to any Password Altering DOR 
 */
public interface PasswordSyncable {

    public boolean passwordCandidateMeetsRequirements(String pw);
    
    /* 
     * Changes the password for the netid
     * do not log the cleartext
     */
    public void changePassword(String netid, String pwHash, String newPw)
    		throws CurrentPasswordException, PasswordRejectedException, Exception;

	/**
	 * Takes no current password hash, unlike changePassword, so no CurrentPasswordException is
	 * declared.
	 */
	public void setPassword(String userNetid, String newAcsPassword)
			throws PasswordRejectedException, Exception;
}
