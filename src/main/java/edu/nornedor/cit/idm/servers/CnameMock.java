/*
 * Stands in for the telnet cname client without network access, with the argument string steering
 * each result. The name "exception" makes delete, add, exist and query throw, the name "false"
 * makes exist return false, and every other name succeeds. ping returns 0, and addRole always
 * returns false without doing anything.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;

public class CnameMock implements CnameInterface {

	public void delete(String sCname) throws Exception {

		if (sCname.equals("exception")) {
			throw new Exception("CnameMock: delete failed!");
		}

	}

	public void add(String sCname, String sExitingFqdn) throws Exception {

		if (sCname.equals("exception")) {
			throw new Exception("CnameMock: add failed!");
		}
	}

	/**
	 * Any name other than "exception" or "false" is reported as existing.
	 */
	public boolean exist(String sCname) throws Exception {

		boolean ans = true;
		if (sCname.equals("exception")) {
			throw new Exception("CnameMock: exist failed!");
		}

		if (sCname.equals("false")) {
			ans = false;
		}

		return ans;
	}

	public void setHost(String cnameServer) {

	}

	public void setPort(int cnamePort) {

	}

	public int ping() throws Exception {
		return 0;
	}

	public String query(String sCname) throws Exception {
		
		if (sCname.equals("exception")) {
			throw new Exception("CnameMock: query failed!");
		}
		return "CnameMock::Query()";
	}
	
	public boolean addRole(
			PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest)
			throws NotFoundException,
			NotProvisionableException, Exception {

		return false;
		
	}

	public void backOutAddRole(
			PersonInfo pi, Affiliation roleToBackOut, String netidMakingThisRequest)
			throws Exception {
		
	}

	public void persistentConnect() {
		
	}

	public void persistentClose() {
		
	}

}
