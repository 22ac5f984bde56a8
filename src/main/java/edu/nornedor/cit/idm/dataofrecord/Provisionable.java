package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;

/** SERVICE ADAPTER to any Provisionable DOR 
 */
public interface Provisionable {

	/* @return true iff new role added, false iff role was already present */
	/* @throw NotProvisionableException if not applicable, typically inapplicable to that system */
	public boolean addRole(PersonInfo query, Affiliation newRole, String reason) throws NotFoundException, NotProvisionableException, Exception;
	
	/**
	 * Takes the same arguments as addRole. It declares only Exception, so a caller cannot tell a
	 * not-found or not-provisionable case apart from any other failure.
	 */
	public void backOutAddRole(PersonInfo query, Affiliation newRole, String reason) throws Exception;

	/** health check
	 * @throws Exception */
	public int ping() throws Exception;
	
	/** Some interfaces need a persistent connection.  Open it up here. */
	public void persistentConnect() throws Exception;
	
	/** Some interfaces have long lived connections.  Close them here. */
	public void persistentClose();

}
