/*
 * Adds a table name and a single insert of an id and netid to the connection contract.
 */
package edu.nornedor.cit.idm.datastore;

public interface HousingDBInterface
extends DatabaseConnectionInterface {  
	public void createHousingEntry(String sEmpId, String sNetId) throws Exception;
	public String getTable();
	public void setTable(String table);
}
