/*
 * Reads the business process types table once and then answers whether a type exists and whether
 * identity management uses it. Callers pass connection settings through setProperties, which marks
 * the object valid once url, user and password are all set. They then call init, which reads every
 * row into three collections: types keeps names as stored, while searchTypes and idmgmtUses use
 * lower-case names, so lookups ignore case.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.util.LoadProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BusinessProcessTypesDB extends DatabaseConnection {
	public final static String KEY_IDMGT_URL = "IdmgtUrl";
	public final static String KEY_IDMGT_PRINCIPAL = "IdmgtPrincipal";
	public final static String KEY_IDMGT_CREDENTIAL = "IdmgtCredential";
	public final static int TYPE_NOT_FOUND = 999;
	
	private String programName = null;
	protected Logger logger = Logger.getLogger(this.getClass().getName());
	private ArrayList<String> types = null;
	private ArrayList<String> searchTypes = null;
	/**
	 * Maps each lower-case type to true only when its idmgmt_uses column equals "Y" in any case;
	 * any other value, including null, maps to false.
	 */
	private Hashtable<String, Boolean> idmgmtUses = null;

	private boolean valid = false;
	private boolean loadAttempted = false;
	private boolean typesLoaded = false;
	
	private final static String BUSINESS_PROCESS_TYPES_LOOKUP_SQL = 
		"select business_process_type, idmgmt_uses " +
		"from wd_business_process_types";
		
	public BusinessProcessTypesDB () {
		programName = this.getClass().getSimpleName();
		types = new ArrayList<String>();
		searchTypes = new ArrayList<String>();
		idmgmtUses = new Hashtable<String, Boolean>();
	}
	
	public ArrayList<String> getTypes() {
		return types;
	}
	@Override
	public  boolean isValid() {
		return valid;
	}
	/**
	 * An absent property leaves the earlier setting unchanged, so a partial properties object is
	 * accepted, and validity is rechecked at the end.
	 */
	public void setProperties(Properties p) {
		String value = null;
		value = p.getProperty(KEY_IDMGT_URL);
		if (value != null) {
			setUrl(value);
		}
		value = p.getProperty(KEY_IDMGT_PRINCIPAL);
		if (value != null) {
			setUser(value);
		}
		value = p.getProperty(KEY_IDMGT_CREDENTIAL);
		if (value != null) {
			setPassword(value);
		}
		checkValid();
		if (isValid()) {
			logger.info("Successfully read database properties from properties object");
		} else {
			logger.error("Failed to read database properties from properties object");
		}
	}
	
	public boolean init() throws Exception { // initialize object for use
		String method = programName + ".init: ";
		// typesLoaded stays false in this class, so any call after the first returns false without
		// querying again and the lists are not filled twice.
		if (loadAttempted && !typesLoaded) {
			return false; // a load was already attempted, don't try again
		}
		if (!isValid()) {
			throw new SQLException(method + "Object has not been correctly initialized");
		}
		loadAttempted = true;
		boolean ok = true;
		
		Statement statement = null;
		ResultSet resultSet = null;
		String type = "";
		// connect runs before the try, so if it fails there is nothing to close.
		connect();
		try {
		statement = connection.createStatement();
		statement.execute(BUSINESS_PROCESS_TYPES_LOOKUP_SQL);
		resultSet = statement.getResultSet();
		while (resultSet.next()) {
			type = resultSet.getString(1);
			types.add(type);
			// For example, a row ("Hire", "y") adds "Hire" to types, maps "hire" to true and adds
			// "hire" to searchTypes.
			idmgmtUses.put(type.toLowerCase(),
					("Y".equalsIgnoreCase(resultSet.getString(2))? new Boolean(true): new Boolean(false)));
			searchTypes.add(type.toLowerCase());
		}
		} finally {
		// Close errors are ignored so they neither hide a query exception nor turn a completed
		// load into a failure.
		try {closeAllForQuery(statement, resultSet);} catch (Exception ignore) {}
		}
		// ok is never changed, so a load that finishes returns true and failures come back as
		// exceptions.
		return ok;
	}
	
	public boolean typeExists(String type) {
		// Lower-cases the argument to match the stored form, so typeExists("HIRE") finds a row
		// loaded as "Hire".
		return searchTypes.contains(type.toLowerCase());
	}
	
	public ArrayList<String> getIdmgmtUsesTypes() {
		ArrayList<String> ret = new ArrayList<String>();
		String type = null;
		Iterator<String> types = this.types.iterator();
		while (types.hasNext()) {
			type = types.next();
			// Passes the stored name to idmgmtUsesType, which looks it up by its lower-case form.
			if (this.idmgmtUsesType(type.toLowerCase())) {
				ret.add(type);
			}
		}
		return ret;
	}
	
	public boolean idmgmtUsesType(String type) {
		boolean ret = false;
		Boolean setting = idmgmtUses.get(type.toLowerCase());
		if (setting != null) {
			ret = setting.booleanValue();
		}
		return ret;
	}
	
	/**
	 * valid only ever changes from false to true; nothing here resets it.
	 */
	private void checkValid() {
		if (getUrl() != null &&
			getUser() != null &&
			getPassword() != null
				) {
			logger.info("Database url, user, and password have been set");
			valid = true;
		}
		
	}
	
	/**
	 * Loads Provisioning.properties, runs init and prints for each type whether identity
	 * management uses it, exiting with status 16 if either step fails.
	 */
	public static void main (String[] args) {
		LoadProperties lp = new LoadProperties();
		Properties myProperties = null;
		try {
			myProperties = lp.setPropertiesFileName("Provisioning.properties");
			lp.logProperties();
		} catch (Exception e) {
			System.err.println("Failed to load properties");
			e.printStackTrace();
			System.exit(16);
		}
		
		BusinessProcessTypesDB me = new BusinessProcessTypesDB();
		me.setProperties(myProperties);
		try {
			me.init();
		} catch (Exception e) {
			System.err.println("Exception thrown attempting to read type info from database");
			e.printStackTrace();
			System.exit(16);
		}
		ArrayList<String> types = me.getTypes();
		Iterator<String> typeIterator = types.iterator();
		while (typeIterator.hasNext()) {
			String type = typeIterator.next();
			System.out.println("Type " + type + (me.idmgmtUsesType(type)?" is": " is not") + " used by Identity Management");
		}
	}
}
