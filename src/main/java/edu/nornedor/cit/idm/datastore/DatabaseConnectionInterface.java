package edu.nornedor.cit.idm.datastore;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Contract for a database holder that can run in one-shot mode (connect, work, closeAll) or in
 * persistent mode, where the closeAll methods keep the connection open until persistentClose().
 */
public interface DatabaseConnectionInterface {
	/**
	 * ping the database and wait a moment for the result
	 * @return the amount of time the ping took, in milliseconds
	 * @throws Exception describing why the ping did not work
	 */
	public int ping() throws Exception;
	//
	// state
	//
	/**
	 * the object holds the minimum configuration for connecting to a database,
	 * regardless of whether a connection has been established or not
	 * @return true if the minimum configuration is set, othwise false
	 */
	public boolean isValid();
	/**
	 * the object has established a connection to a database, through which
	 * it can execute SQL queries and updates
	 * @return true if a database connection has been established, otherwise false
	 */
	public boolean isConnected();
	//
	// connections
	//
	/**
	 * turn on persistent connection mode
	 * @throws Exception if there is a problem connecting
	 */
	public void persistentConnect() throws Exception ;
	/**
	 * turn off persistent connection mode; if currently connected, disconnect
	 */
	public void persistentClose();
	/**
	 * connect to the database using the url, user, and password data members
	 * @throws Exception if there is a problem connecting
	 */
	public void connect() throws Exception;
	//
	// close
	//
	/**
	 * 
	 * @param cs
	 * @throws Exception if there is a problem closing
	 */
	public void closeAllForWrite(CallableStatement cs) throws Exception;
	/**
	 * 
	 * @param statement
	 * @param rs
	 * @throws Exception if there is a problem closing
	 */
	public void closeAllForQuery(Statement statement, ResultSet rs) throws Exception;
	/**
	 * 
	 * @param cs
	 * @param rs
	 * @throws Exception if there is a problem closing
	 */
	public void closeAllForQuery(CallableStatement cs, ResultSet rs) throws Exception;
	/**
	 * 
	 * @param ps
	 * @throws Exception if there is a problem closing
	 */
	public void closeAllForWrite(PreparedStatement ps) throws Exception;
	/**
	 * 
	 * @param ps
	 * @param rs
	 * @throws Exception if there is a problem closing
	 */
	public void closeAllForQuery(PreparedStatement ps, ResultSet rs) throws Exception;
	/**
	 * close the connection; by convention, the implementation of this
	 * method should avoid throwing any kind of exception
	 */
	public void close() throws Exception;
	//
	// database configuration
	//
	public void setUrl (String url);
	/**
	 * isValid() is true only when the url, user and password set here are all non-null.
	 */
	public String getUrl();
	public void setUser (String user);
	public String getUser();
	public void setPassword (String password);
	public String getPassword();
}
