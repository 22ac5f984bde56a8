/*
 * Stands in for the housing database: every connection, close and setter method does nothing,
 * isValid and isConnected always report true, ping returns 0, and the URL, user and password
 * getters return null. Only the table name is kept, in a field that setTable writes and getTable
 * reads back. createHousingEntry just logs its two IDs at info level, so callers can run without a
 * database.
 */
package edu.nornedor.cit.idm.datastore;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HousingDBMock implements HousingDBInterface {

    /**
     * Starts null and is returned as is by getTable until setTable is called; no other method
     * reads it.
     */
    private String table;
    private final Log l = LogFactory.getLog(getClass());
    
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }
    
    @Override
    public void createHousingEntry(String sEmpId, String sNetId) throws Exception {
        // Nothing is written; this log line is the only trace that an entry would have been
        // created.
        l.info(" MOCK createHousingEntry(" + sEmpId + "," + sNetId + ")");
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public int ping() throws Exception {
        return 0;
    }

    @Override
    public void persistentConnect() throws Exception {
        // nop
    }

    @Override
    public void persistentClose() {
        // nop
    }

    @Override
    public void connect() throws Exception {
        // nop
    }

    @Override
    public void closeAllForWrite(CallableStatement cs) throws Exception {
        // nop
    }

    @Override
    public void closeAllForQuery(Statement cs, ResultSet rs) throws Exception {
        // nop
    }

    @Override
    public void closeAllForQuery(CallableStatement cs, ResultSet rs) throws Exception {
        // nop
    }

    @Override
    public void closeAllForWrite(PreparedStatement ps) throws Exception {
        // nop
    }

    @Override
    public void closeAllForQuery(PreparedStatement ps, ResultSet rs) throws Exception {
        // nop
    }

    @Override
    public void close() throws Exception {
        // nop
    }

    @Override
    public void setUrl(String sUrl) {
        // nop
    }

    @Override
    public String getUrl() {
        // nop
        return null;
    }

    @Override
    public void setUser(String sId) {
        // nop
    }

    @Override
    public String getUser() {
        // nop
        return null;
    }

    @Override
    public void setPassword(String sPwd) {
        // nop
    }

    @Override
    public String getPassword() {
        // nop
        return null;
    }
}
