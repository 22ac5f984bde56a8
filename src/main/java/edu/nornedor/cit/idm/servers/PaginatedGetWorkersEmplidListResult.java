/*
 * Holds one page of emplid results plus page and result counts; toString summarises them on one
 * line for logging.
 */
package edu.nornedor.cit.idm.servers;

import java.util.HashSet;
import java.util.Set;

class PaginatedGetWorkersEmplidListResult
{
	public Set<String> emplids = new HashSet<String>();
	/**
	 * -1 marks a count that has not been filled in yet.
	 */
	public int thisPage = -1;
	public int totalPages = -1;
	public int thisResults = -1;
	public int totalResults = -1;
	
	public final String toString()
	{
		return "page " + thisPage + " of " + totalPages + "; " + "containing " + thisResults + " of " + totalResults + " results; " + 
		   emplids.size() + " emplids.";
	}
}
