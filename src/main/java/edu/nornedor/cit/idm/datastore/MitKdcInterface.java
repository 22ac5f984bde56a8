/*
 * Declares the KDC operations beyond provisioning and password sync: setting the lookup, create
 * and delete script paths, timing a ping, and listing, creating and deleting principals, plus
 * reading the last password-change date. MitKdc runs real scripts for these, and MitKdcMock
 * returns canned answers.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.dataofrecord.PasswordSyncable;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;

import java.util.Date;

public interface MitKdcInterface extends Provisionable, PasswordSyncable {

	public void setGetPrincScript(String mitGetPrincScript);

	public void setCreatePrincScript(String mitCreatePrincScript);

	public void setDeletePrincScript(String mitDeletePrincScript);

	@Override
	public int ping() throws Exception;

		
	public String deletePrinc(String sPrinc) throws Exception;

	public String listInfoForPrinc(String sPrinc) throws Exception;

	public String createPrinc(String sPrinc, String sPwd) throws Exception;

	
	/**
	 * Lookup last password change date. If the principal does not exist an exception will be
	 * thrown.
	 */
	public Date lookupLastPasswordChangeDate(String sNetId) throws Exception;
	

}
