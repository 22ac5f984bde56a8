/*
 * Holds one alias row: NetID, employee ID, state code, owner and a last-login timestamp. The
 * NetID, employee ID and state setters pass values through the inherited noNullAndTrim, while
 * owner and timestamp are stored exactly as given. dump writes each field to the inherited logger.
 */
package edu.nornedor.cit.idm.data;

import java.sql.Timestamp;

public class AliasInfo extends Info 
{
	private String netId = "";
	private String empId = "";
	private String state = "";
	private String owner = "";
	private Timestamp tsLastMitLogin;

	// Helpers ////////////////////////////////////////////////////////////
	public boolean isEnabled() {
		// Enabled only when the state is exactly "A"; the match is case-sensitive, so "a" or the
		// initial "" reads as disabled.
		boolean bReturn = false;
		if ( state.equals("A"))
			bReturn = true;
		return bReturn;
	}
	
	// Getters ////////////////////////////////////////////////////////////
	public String getNetId() {return netId;}
	public String getEmpId() {return empId;}
	public String getState() {return state;}
	public String getOwner() {return owner;}
	public Timestamp getTsLastMitLogin() {return tsLastMitLogin;}

	// Setters ////////////////////////////////////////////////////////////
	public void setNetId(String netId) {this.netId = noNullAndTrim(netId);}
	public void setEmpId(String empId) {this.empId = noNullAndTrim(empId);}
	public void setState(String state) {this.state = noNullAndTrim(state);}
	/**
	 * Stored without normalizing, so owner can hold null and dump then prints "null".
	 */
	public void setOwner(String owner) {this.owner = owner;}
	public void setTsLastMitLogin(Timestamp tsLastMitLogin) {this.tsLastMitLogin = tsLastMitLogin;}

	// Debugging //////////////////////////////////////////////////////////
	public void dump()
	{
		l.info("NetId: " + netId);
		l.info("EmpId: " + empId);
		l.info("State: " + state);
		l.info("Owner: " + owner);
		l.info("tsLastMitLogin: " + tsLastMitLogin);
	}
}
