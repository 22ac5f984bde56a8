/*
 * Inserts one pair of employee id and netid into a configurable table. It uses the connection
 * setup and close logic inherited from DatabaseConnection.
 */
package edu.nornedor.cit.idm.datastore;

import java.sql.PreparedStatement;

public class HousingDB extends DatabaseConnection 
implements HousingDBInterface {
	private String table;

	public boolean isValid() {
		// A table name is also required, because createHousingEntry builds its SQL from it.
		if (super.isValid() && table != null) return true;
		return false;
	}
    public void createHousingEntry(String sEmpId, String sNetId) throws Exception {
    	String sSql = "INSERT into " + table + " (cornellid, netid) VALUES (?, ?)";
    	PreparedStatement ps = null;    	
    	try {
    		connect();
        	ps = this.connection.prepareStatement(sSql);
        	ps.setString(1, sEmpId);
        	ps.setString(2, sNetId);
        	ps.executeUpdate();
    	} finally {
    		if (ps != null) ps.close();
    		// close() leaves the connection open in persistent mode, so repeated inserts can share
    		// it.
    		close();
    	}    	
    }
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}

}
