/*
 * Stands in for the Alias database in tests by answering from fixed netid and emplid constants,
 * with no connection. Both lookups return enabled records (state "A") built for the known pairs
 * and throw AliasNotFoundException for any other key. Creating a netid always returns newNetid,
 * and deleting always throws.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.AliasException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;

public class AliasDbMock implements AliasDbInterface {

	/**
	 * existsEmplid and existsNetid form one pair, so a lookup by either key returns the same
	 * record.
	 */
	public static final String existsEmplid = "9000001";
	public static final String existsNetid = "zzz9001";
	
	public static final String noExistsEmplid = "9000002";
	
	/**
	 * Two netids share dupeEmplid: looking up either netid returns a record, but looking up the
	 * emplid throws AliasException.
	 */
	public static final String dupeEmplid = "9000003";
	public static final String dupeNetid1 = "zzz9003";
	public static final String dupeNetid2 = "zzz9004";
	
	public static final String newNetid = "zzz9005";
	
	public static final String existsEmplidOnlyEmplid = "9000006";
	public static final String existsEmplidOnlyNetid = "zzz9006";
	
	public AliasDbMock() {
		super();
	}

	@Override
	public String createEntryNetId(PersonInfo pi, String sNetIdMakingThisRequest)
			throws Exception {
		
		// Ignores both arguments and stores nothing, so every call returns the same netid.
		return newNetid;
	}

	@Override
	public AliasInfo lookupInfoEnabledByNetid(String netid)
			throws AliasNotFoundException, Exception {
		if (existsNetid.equals(netid)) {
			return makeExistsAi();
		} else
		if (existsEmplidOnlyNetid.equals(netid)) {
			return makeExistsEmplidOnlyAi();
		} else
		if (dupeNetid1.equals(netid) || dupeNetid2.equals(netid)) {
			// The record echoes whichever of the two dupe netids was passed in.
			AliasInfo ai = new AliasInfo();
			ai.setNetId(netid);
			ai.setEmpId(dupeEmplid);
			ai.setState("A");
			return ai;
		} else
		{
			throw new AliasNotFoundException("mock: not found!");
		}
	}

	@Override
	public AliasInfo lookupInfoEnabledByEmplid(String emplid)
			throws AliasNotFoundException, Exception {
		if (existsEmplid.equals(emplid)) {
			return makeExistsAi();
		} else
		if (existsEmplidOnlyEmplid.equals(emplid)) {
			return makeExistsEmplidOnlyAi();
		} else
		if (dupeEmplid.equals(emplid)) {
			throw new AliasException("mock: more than one row!");
		} else
		{
			throw new AliasNotFoundException("mock: not found!");
		}
	}

	private AliasInfo makeExistsAi() {
		AliasInfo ans = new AliasInfo();
		ans.setEmpId(existsEmplid);
		ans.setNetId(existsNetid);
		ans.setState("A");
		return ans;
	}
	
	private AliasInfo makeExistsEmplidOnlyAi() {
		AliasInfo ans = new AliasInfo();
		ans.setEmpId(existsEmplidOnlyEmplid);
		ans.setNetId(existsEmplidOnlyNetid);
		ans.setState("A");
		return ans;
	}

	@Override
	public void deleteEntry(String netid, String netidMakingThisRequest) throws Exception {
		throw new Exception("mock: not implemented yet");
	}

}
