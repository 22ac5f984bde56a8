package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.Date;

/** SERVICE ADAPTER Interface for any Service that can provide lookup of Cornell Person data:
 * authoritative-essential qualities of a person: their name, their title, their departmental affiliations 
 */
public interface Lookupable {

	/** lookup claimed netid in external data source, returning PersonInfo object
	 *  
	 * @throws Exception 
	 * @throws NotFoundException 
	 */
	public PersonInfo lookupPersonInfoByNetid(String netid) throws NotFoundException, Exception;
	/**
	 * NotFoundException is declared apart from Exception, so a caller can handle a missing person
	 * separately from a failed lookup.
	 */
	public PersonInfo lookupPersonInfoByEmplid(String emplid) throws NotFoundException, Exception;

	/**
	 * Looks at Cornell lookup sources and tries to ferret out some details about a future hire
	 * 
	 * @param pinfo
	 * @throws Exception
	 * @throws NotFoundException
	 */
	public PersonInfo tryToFigureOutFutureJobInfoForPerson( PersonInfo pinfo ) throws NotFoundException, Exception;
	
	
	/** Bundle Lookup by emplid */
	public LookupResultBundle lookupBundleByEmplid( String emplid ) throws NotFoundException, Exception;



	/**
	 * A bundle from either bundle lookup can hold values and per-source exceptions together. Check
	 * isIncompleteLookup before relying on any value in it.
	 */
	public LookupResultBundle lookupBundleByEmplidThrowOnError( String emplid ) throws NotFoundException, Exception;

	/** This tells us when they've last used their UserNetid
	 * @throws Exception */
	public Date lookupLastUserActivityDateByNetid(String userNetid) throws Exception;



	/** health check
	 * @throws Exception */
	public int ping() throws Exception;
	
	/** Some interfaces need a persistent connection.  Open it up here. */
	public void persistentConnect() throws Exception;
	
	/** Some interfaces have long lived connections.  Close them here. */
	public void persistentClose();


}
