/*
 * Stands in for a provisioning target by logging each role add and back-out call and doing nothing
 * else. ping reports 0 and the persistent connect and close methods do nothing.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MockProvisionable implements Provisionable
{
	private String name = null;
	private Log log = null;
	
	public MockProvisionable(String name)
	{
		this.name = name;
		// The log category carries the instance name, so output from several mocks can be told
		// apart in one log.
		this.log = LogFactory.getLog(this.getClass().getName() + "(" + this.name + ")");
	}

	public MockProvisionable()
	{
		this("Unnamed MockProvisioner");
	}

	public boolean addRole(PersonInfo pi, Affiliation roleToAdd,
			String netidMakingThisRequest) throws NotFoundException,
			NotProvisionableException, Exception
	{
		log.info("addRole( " + pi + " , " + roleToAdd + " , " + netidMakingThisRequest + " )");
		// Always reports false after logging, and no role is recorded anywhere.
		return false;
	}

	public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded,
			String netidMakingThisRequest) throws Exception
	{
		log.info("backOutAddRole( " + pi + " , " + roleThatWasAdded + " , " + netidMakingThisRequest + " )");
	}

	public int ping() throws Exception
	{
		return 0;
	}

	public void persistentConnect() throws Exception
	{
		
	}

	public void persistentClose()
	{
		
	}
}
