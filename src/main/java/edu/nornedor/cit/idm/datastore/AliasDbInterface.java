package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;

/**
 *Interface for the methods that the Alias classes support. Implemented by
 *AliasDB which is a database access class to access the Alias database,
 *and by AliasDbMock for testing.
 *
 */
public interface AliasDbInterface {

	String createEntryNetId(PersonInfo pi, String netIdMakingThisRequest) throws Exception;

	/**
	 * Throws AliasNotFoundException when no enabled entry matches. AliasDB throws AliasException
	 * when several enabled entries match.
	 */
	AliasInfo lookupInfoEnabledByNetid(String netid) throws AliasNotFoundException, Exception;

	AliasInfo lookupInfoEnabledByEmplid(String emplid) throws AliasNotFoundException, Exception;

	void deleteEntry(String netid, String netidMakingThisRequest) throws Exception;

}
