package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Loads the person (affiliation) types and their settings from the provisioning database
 *
 *
 */
public class PersonTypesDB extends IdMgtDBConnection {

  /**
   * Starting rank for getRankingType. A type whose priority is 999 or higher can never be chosen.
   */
  public static final int TYPE_NOT_FOUND = 999;

  // JDBC type code of an Oracle REF CURSOR out parameter
  private static final int CURSOR_TYPE = -10;

  /**
   * TreeMap keeps types sorted by name, so getTypes and the permit and entitlement loops in init
   * all run in that order.
   */
  private TreeMap<String,Affiliation> typeDB = null;
  /**
   * Hashtable rejects null keys and values, so a null type read from the usedBy cursor makes init
   * throw NullPointerException.
   */
  private Hashtable<String,ArrayList<String>> usedBy = null;
  private boolean valid = false;
  private boolean loadAttempted = false;
  private boolean typesLoaded = false;

  // Helpful constants
  private static final String PROVISIONING_TYPES_LOOKUP_SPCALL =
      "begin ? := cu_provisioning_types.get_types; end;";
  private static final String PROVISIONING_TYPE_PERMITS_SPCALL =
      "begin ? := cu_provisioning_types.get_type_permits(?); end;";
  private static final String PROVISIONING_TYPES_USEDBY_TYPES_SPCALL =
      "begin ? := cu_provisioning_types.get_usedby_types; end;";
  private static final String PROVISIONING_TYPES_USEDBY_SPCALL =
      "begin ? := cu_provisioning_types.get_usedby_types(?); end;";


  public PersonTypesDB () {
    super();
    this.programName = this.getClass().getSimpleName();
    this.typeDB = new TreeMap<String,Affiliation>();
    this.usedBy = new Hashtable<String, ArrayList<String>>();
    return;
  }

  @Override
  public boolean isValid() {
    // Validity is recomputed from url, user and password on every call. Once set to true, it is
    // never set back to false.
    checkValid();
    return this.valid;
  }

  /**
   * Loads types, their permits, entitlements, eduPerson affiliations and the usedBy map. It
   * returns false without querying if a previous attempt did not load the types. It throws
   * SQLException if the connection parameters are missing.
   */
  public boolean init() throws Exception {
    String method = programName + ".init: ";
    if (this.loadAttempted && !this.typesLoaded) {
      // Let's not waste time trying to do this again
      return false;
    }

    if (!isValid())

      throw new java.sql.SQLException (method +
                "Object has not been correctly initialized");


    boolean ok=true;

    CallableStatement callableStatement = null;
    ResultSet resultSet = null;
    String type = "";
    try {
      // Set before connecting, so a failed connection also counts as an attempt for the check
      // above.
      this.loadAttempted = true;
      // Make database connection
      persistentConnect();

      // Now fill in the tree of Types

      callableStatement = connection.prepareCall(PROVISIONING_TYPES_LOOKUP_SPCALL);
      // Each stored-procedure call returns its rows as a REF CURSOR through out parameter 1.
      callableStatement.registerOutParameter(1, CURSOR_TYPE);
      callableStatement.execute();
      resultSet = (ResultSet)callableStatement.getObject(1);
      while (resultSet.next()) {
        type = resultSet.getString(1);
        Affiliation newAffiliation = new Affiliation();

        newAffiliation.setType(type);
        newAffiliation.setCornellPrimaryAffiliation(resultSet.getString(2));
        newAffiliation.setPriority(resultSet.getInt(3));
        newAffiliation.setExchangeState(resultSet.getString(4));
        // Only "Y" in any case gives true. A null in columns 5, 6, 7, 9 or 10 throws
        // NullPointerException and aborts the whole load.
        newAffiliation.setCmail(resultSet.getString(5).equalsIgnoreCase("Y"));
        newAffiliation.setCname(resultSet.getString(6).equalsIgnoreCase("Y"));
        newAffiliation.setSponsored(resultSet.getString(7).equalsIgnoreCase("Y"));
        newAffiliation.setAclifetime(resultSet.getInt(8));
        newAffiliation.setStaffType(resultSet.getString(9).equalsIgnoreCase("Y"));
        newAffiliation.setStudentType(resultSet.getString(10).equalsIgnoreCase("Y"));

        // A later row with the same type replaces the earlier one.
        this.typeDB.put(type, newAffiliation);
      } // of while we have a type row
      this.typesLoaded = true;

      // Close failures are ignored so that the remaining loads still run.
      try {
        this.closeAllForQuery (callableStatement, resultSet);
      } catch (Exception nesq) {
        // We don't care
      }

      // Now add permissions for each type

      Affiliation myAffiliate;
      ArrayList<String> current;
      // One prepared call is reused for every type. The out parameter is registered again before
      // each execution, and column 2 of the cursor holds the permitted type.
      callableStatement = connection.prepareCall(PROVISIONING_TYPE_PERMITS_SPCALL);
      for(Map.Entry<String,Affiliation> entry : this.typeDB.entrySet()) {

        type = entry.getKey();
        myAffiliate = entry.getValue();
        current = new ArrayList<String>();
        callableStatement.registerOutParameter(1, CURSOR_TYPE);
        callableStatement.setString(2, type);
        callableStatement.execute();
        resultSet = (ResultSet)callableStatement.getObject(1);

        while (resultSet.next()) {
          current.add(resultSet.getString(2));
        }
        // Each cursor is closed before the next execution reuses the statement.
        resultSet.close();
        myAffiliate.setPermits(current);
      } // of while we have an affiliate
      callableStatement.close();

      // Now add entitlements and eduPerson affiliations
      for (Map.Entry<String, Affiliation> mapEntry : typeDB.entrySet()) {
        Affiliation thisAffil = mapEntry.getValue();
        // Both loaders look up rows by the type's primary affiliation. They append to the
        // affiliation's lists, so running them twice adds duplicates.
        loadCornellEntitlementsInto(thisAffil);
        loadEduPersonAffiliationsInto(thisAffil);
      }

      // Now load who can use these types
      //
      // * First load the array of usedBy types;

      callableStatement = connection.prepareCall(PROVISIONING_TYPES_USEDBY_TYPES_SPCALL);
      ArrayList<String> currentUsedbyType = new ArrayList<String>();

      callableStatement.registerOutParameter(1, CURSOR_TYPE);
      callableStatement.execute();
      resultSet = (ResultSet)callableStatement.getObject(1);

      while (resultSet.next()) {
        currentUsedbyType.add(resultSet.getString(1));
      }
      try {
        this.closeAllForQuery (callableStatement, resultSet);
      } catch (Exception nesq) {
        // We don't care
      }

      // Now that we have the array of usedby types, loop through and get the
      // types that can be used for each one
      Iterator<String> typeIt  = currentUsedbyType.iterator();
      // Column 2 of this cursor holds the affiliation type usable by the user type passed as
      // parameter 2.
      callableStatement = connection.prepareCall(PROVISIONING_TYPES_USEDBY_SPCALL);
      while (typeIt.hasNext()) {
        type = typeIt.next();
        current = new ArrayList<String>();
        callableStatement.registerOutParameter(1, CURSOR_TYPE);
        callableStatement.setString(2, type);
        callableStatement.execute();
        resultSet = (ResultSet)callableStatement.getObject(1);

        while (resultSet.next()) {
          current.add(resultSet.getString(2));
        }
        resultSet.close();
        this.usedBy.put(type, current);
      }
      callableStatement.close();

    } catch (SQLException sqle) {
      // Only the vendor error code is logged here. The exception itself is rethrown unchanged to
      // the caller.
      logger.error(method + "SQLException with error code " + sqle.getErrorCode());
      throw sqle;

    } catch (Exception e) {
      logger.error(method + "Exception reading values from database",e);
      throw e;

    } finally {
      // Persistent mode is switched off on every exit path, after success or failure.
      this.setPersistentConnection(false);
      try {
        this.closeAllForQuery (callableStatement, resultSet);
      } catch (Exception nesq) {
        // We don't care
      }
    }
    // Always true when reached, since every failure leaves by an exception.
    return ok;
  }

  /**
   * Tests whether a particular type is in the database
   *
   * @param type - the type we wish to know about
   * @return true if it exists, else false
   */
  public boolean typeExists(String type) {
    return this.typeDB.containsKey(type);
  }

  /**
   * Get all of the eligible types that have been loaded
   *
   * @return As an ArrayList
   */
  public ArrayList<String> getTypes() {

    // A copy, sorted by type name, so callers cannot change the loaded keys.
    return new ArrayList<String>(this.typeDB.keySet());
  }

  /**
   * Get the priority associated with a particular type
   *
   * The priority is an integer set in the database with 1 the
   * highest priority
   *
   * @param type - which type we want to check
   * @return an integer; -1 if the type can't be found
   */
  public int getPriorityForType(String type) {

    // -1 is returned for a type that is not loaded.
    int ret = -1;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.getPriority();

    return ret;
  }

  /**
   * Get the primary affiliation associated with a particular type
   *
   * @param type - which type we want to check
   * @return an string; empty if the type can't be found
   */
  public String getPrimaryForType(String type) {

    String s = "";
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      s = thisAffiliation.getCornellEduPrimaryAffiliation();

    return s;
  }

  /**
   * Should the provisioner turn on the Post Office service?
   *
   * @param type - which type we want to check
   * @return true if the exchange state of the type is MB, else false (also if type not found)
   */
  public boolean getPostofficeSettingForType(String type) {

    boolean ret = false;
    String s = null;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      s = thisAffiliation.getExchangeState();

    // Matching is case-insensitive, so "mb" also turns the service on.
    if (s != null && s.equalsIgnoreCase("MB"))
      ret = true;

    return ret;
  }

  /**
   * Determine the state of the exchange server associated with this type
   *
   * @param type - which type we want to check
   * @return MBX will be MB, CER will be CER and if type not found, will be NO
   */
  public String getExchangeStateForType(String type) {

    // "NO" is returned only for an unknown type. A known type with no exchange state returns null.
    String s = "NO";
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      s = thisAffiliation.getExchangeState();

    return s;
  }

  /************************************************************************
   * Get the desired setting for a cmail account for a give affiliation type
   *
   * @param type - which type we want to check
   * @return true if YES, else false (also if type not found)
   ************************************************************************/
  public boolean getCmailSettingForType(String type) {

    boolean ret = false;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.isCmail();

    return ret;
  }

  /************************************************************************
   * Get the desired setting for a cname account for a give affiliation type
   *
   * @param type - which type we want to check
   * @return true if YES, else false (also if type not found)
   ************************************************************************/
  public boolean getCnameSettingForType(String type) {

    boolean ret = false;
  Affiliation thisAffiliation;

  thisAffiliation = this.typeDB.get(type);
  if (thisAffiliation != null)

    ret = thisAffiliation.isCname();

  return ret;
  }

  /**
   * Get the AUTHENTICATION CREDENTIAL (AC) lifetime associated with this AFFILIATION
   *
   * @return the lifetime in hours
   */
  public int getAclifetimeSettingForType (String type) {

    // The default of 720 hours (30 days) applies only when the type is not loaded.
    int iLifetimeInHours = 720;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      iLifetimeInHours = thisAffiliation.getAclifetime();

    return iLifetimeInHours;
  }

  /**
   *
   * Determine if an affiliation is a sponsored affiliation
   *
   * @param type - which type we want to check
   * @return true if Y else false
   */
  public boolean isSponsoredType (String type) {

    boolean ret = false;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.isSponsored();

    return ret;
  }

  /**
   *
   * Determine if an affiliation is a staff affiliation
   *
   * @param type - which type we want to check
   * @return true if Y else false
   */
  public boolean isStaffType (String type) {

    boolean ret = false;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.isStaffType();

    return ret;
  }

  /**
   *
   * Determine if an affiliation is a student affiliation
   *
   * @param type - which type we want to check
   * @return true if Y else false
   */
  public boolean isStudentType (String type) {

    boolean ret = false;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.isStudentType();

    return ret;
  }

  /**
   * Get the transitions to which an AFFILIATION can itself be transitioned
   *
   * @param type - which type we want to check
   * @return an ArrayList of permitted affiliations
   */
  public ArrayList<String> getPermits(String type) {

    ArrayList<String> ret = null;
    Affiliation thisAffiliation;

    thisAffiliation = this.typeDB.get(type);
    if (thisAffiliation != null)
      ret = thisAffiliation.getPermits();

    // An unknown type, or one with no permits list, gives a new empty list rather than null.
    if (ret == null)
      ret = new ArrayList<String>();

    return ret;
  }

  /**
   * Get all of the affiliation types that can be used by this user type
   *
   * @param userType - the user type we wish to know about
   * @return the affiliation types, as an ArrayList
   */
  public ArrayList<String> getTypesForUser(String userType) {

    ArrayList<String> ret = null;

    // The stored list itself is returned, not a copy, so a caller that modifies it changes the
    // loaded data until the next init.
    ret = this.usedBy.get(userType);
    if (ret == null)
      ret = new ArrayList<String>();
    return ret;
  }

  /**
   * Get the user types associated with all the affiliations
   *
   * @return type - the ArrayList of which user types we have affiliations for
   */
  public ArrayList<String> getUserTypes() {

    return new ArrayList<String>(this.usedBy.keySet());
  }

  /************************************************************************
   * Given a list of types, get the one with the highest ranking.
   *
   * The lowest priority number ranks highest.
   *
   * @param types - ArrayList of types to check
   * @return the highest priority type; will be empty if can't be found
   ************************************************************************/
  public String getRankingType(ArrayList<String> types) {

    // An empty list, or one where no type has a priority below 999, returns an empty string.
    String ret = "";
    String type;
    int currentRank;
    int rank = TYPE_NOT_FOUND;

    Iterator<String> it = types.iterator();
    while (it.hasNext()) {
      type = it.next();
      currentRank = getPriorityForType(type);
      // The strict comparison keeps the earlier type on ties: for priorities A=3, B=1, C=1 the
      // result is B.
      if (currentRank < rank) {
        ret = type;
        rank = currentRank;
      }
    }
    return ret;
  }

  public Affiliation getAffiliationForType(String type) {

    return this.typeDB.get(type);
  }

  /********* LOCAL METHODS ***************************************************/

  /**
   * Make sure we have the parameters to be valid
   */
  private void checkValid() {

    // All three connection parameters must be non-null. Their contents are not checked.
    if (this.getUrl() != null &&
        this.getUser() != null &&
        this.getPassword() != null) {
      logger.info("Database url, user, and password have been set");
      this.valid = true;
    }
    return;
  } // of checkValid

  public void loadCornellEntitlementsInto(Affiliation affil)
      throws Exception {

    PreparedStatement callableStatement = null;
    ResultSet resultSet = null;
    try {
      this.connect();

      callableStatement = connection.prepareCall("select entitlement from netidmgr.affiliation_entitlements where affiliation=?");

      callableStatement.setString(1, affil.getCornellEduPrimaryAffiliation());
      resultSet = callableStatement.executeQuery();

      while (resultSet.next()) {
        affil.getEntitlements().add(resultSet.getString(1));
      }
    } finally {
      this.closeAllForQuery (callableStatement, resultSet);
    }
  }

  public void loadEduPersonAffiliationsInto(Affiliation affil)
      throws Exception {

    PreparedStatement callableStatement = null;
    ResultSet resultSet = null;
    String epa;
    try {
      this.connect();

      callableStatement = connection.prepareCall("select affiliation,primary from netidmgr.edupersonaffiliations where cornelleduprimary=?");

      callableStatement.setString(1, affil.getCornellEduPrimaryAffiliation());
      resultSet = callableStatement.executeQuery();

      while (resultSet.next()) {
        epa = resultSet.getString(1);
        affil.getEduPersonAffiliations().add(epa);
        // Each row flagged by ynToBoolean overwrites the primary, so the last flagged row read
        // wins.
        if (ynToBoolean(resultSet.getString(2))) {
          affil.setEduPersonPrimaryAffiliation(epa);
        }
      }
    } finally {
      this.closeAllForQuery (callableStatement, resultSet);
    }
  }

  /*
   * Test this program
   */
  @SuppressWarnings("static-access")
  public static void main(String args[]) {

    LoadProperties lp = new LoadProperties();
    Properties myProperties=null;

    try {
      myProperties = lp.setPropertiesFileName("Provisioning.properties");
      lp.logProperties();
    } catch (Exception e) {
      System.err.println("Failed to load properties");
      e.printStackTrace();
      // Exit status 16 signals a failed properties load, and the same status is used below for a
      // failed database load.
      System.exit(16);
    }

    PersonTypesDB me = new PersonTypesDB();
    // Now that we've instantiated, set the loaded properties
    me.setProperties(myProperties);

    // Read in the types from the database
    try {
      me.init();
    } catch (Exception e) {
      System.err.println("Exception thrown attempting to read persontype info from database");
      e.printStackTrace();
      System.exit(16);
    }
    ArrayList<String> types = me.getTypes();
    Iterator<String> typeIterator = types.iterator();
    while (typeIterator.hasNext()) {
      String type = typeIterator.next();
      // Non-null for every name from getTypes, since both come from the same map.
      System.out.println(me.getAffiliationForType(type).toString());
    }
    System.out.println("Type with top priority is " + me.getRankingType(types));
    return;
  }
}
