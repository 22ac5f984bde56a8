package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PersonInfoFieldRow;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.PersonInfoStorerCacheMissException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides functions to store and retrieve PersonInfo objects in the database. 
 * Additionally, it can store a marker that indicates that record does not exist in 
 * a particular system in order to avoid the need to look it up repeatedly.
 * 
 *
 */
public class PersonInfoStorer {

  private IdMgtDBConnection  db = null;
  protected static final Log log =
      LogFactory.getLog(PersonInfoStorer.class);
  /**
   * The marker is stored as a single row under this key. A lookup that returns exactly one row
   * with this key is read as "person does not exist in this datasource", not as a cache miss.
   */
  private static final String recordNotExistsKey = "_RecordDoesNotExist_";
  private static final String recordNotExistsValue = "This is a positive indicator that no record was found in this datasource for this netid at this time.";


  /**
   * Look up the PersonInfo object that is currently stored for a given netid and datasource
   *
   * @param netid
   * @param ds
   * @return PersonInfo object 
   * @throws NotFoundException if a record exists, but indicates that person does not exist in storage
   * @throws PersonInfoStorerCacheMissException if nothing is found stored at all
   * @throws Exception
   */
  public PersonInfo lookupPersonInfoByNetidAndDatasource(String netid, DataSource ds) throws NotFoundException, PersonInfoStorerCacheMissException, Exception {
    // Throws NotFoundException when only the marker row is stored, and
    // PersonInfoStorerCacheMissException when no rows are stored.
    List<PersonInfoFieldRow> fieldList = lookupFieldListByNetidAndDatasource(netid, ds);
    PersonInfo pi = (PersonInfo)Attribute.createFromFieldList(fieldList);
    return pi;
  }

  /**
   * Look up the PersonInfo object that is currently stored for a given emplid and datasource
   *
   * @param emplid
   * @param ds
   * @return PersonInfo object 
   * @throws NotFoundException if a record exists, but indicates that person does not exist in storage
   * @throws PersonInfoStorerCacheMissException if nothing is found stored at all, or if emplid is unknown.
   * @throws Exception
   */
  public PersonInfo lookupPersonInfoByEmplidAndDatasource(String emplid, DataSource ds) throws NotFoundException, PersonInfoStorerCacheMissException, Exception {
    String netid;
    try {
      netid = translateEmplidToNetid(emplid);
    } catch (NotFoundException nfe) {
      log.debug("Could not find a netid corresponding to emplid: " + emplid );
      throw new PersonInfoStorerCacheMissException("Could not find a netid corresponding to emplid: " + emplid );
    }
      
    return lookupPersonInfoByNetidAndDatasource(netid,ds);
  }
    
  /**
   * Delete any record that is currently stored for a give netid and datasource
   *
   * @param netid
   * @param ds
   * @throws Exception
   */
  public void deleteByNetidAndDatasource(String netid, DataSource ds) throws Exception {
    log.info("Deleting stored record for netid "+ netid +" and datasource " + ds);
    deleteByNetidAndDatasourceInternal(netid, ds);
  }

  /**
   * Store a PersonInfo object in the database.  If a record in exists in storage for the given netid and datasource
   * it will be replaced.
   *
   * @param ds
   * @throws Exception
   */
  public void storePersonInfoFromDatasource(DataSource ds, PersonInfo pi) throws Exception {
    String netid = pi.getNetid();
    // A null netid fails here with NullPointerException. An empty netid is rejected because rows
    // are keyed by netid.
    if (netid.isEmpty()) {throw new Exception("NetID is required to store a record.");}
    log.info("Storing or replacing record for person "+ pi +" and datasource " + ds);
    // The delete must come before the insert. storeFieldListByNetidAndDatasource only appends, so
    // otherwise old and new rows would both be read back, with duplicate row_order values.
    deleteByNetidAndDatasourceInternal(netid, ds);
    storeFieldListByNetidAndDatasource(netid, ds, pi.toFieldList());
  }
  
  
  /**
   * Store a record indicating that no record for person with that netid exists in
   * the given datasource.  It will be replace any existing record.
   *
   * @param ds
   * @param netid
   * @throws Exception
   */
  public void recordThatPersonDoesntExistInDatasource(DataSource ds, String netid) throws Exception {
    if (netid.isEmpty()) {throw new Exception("NetID is required to store a record.");}
    log.info("Storing positive indication that no record exists for person "+ netid +" in datasource " + ds);
    deleteByNetidAndDatasourceInternal(netid, ds);
    // Replaces any stored record with the single marker row that
    // lookupFieldListByNetidAndDatasource recognises.
    PersonInfoFieldRow noExistsRow = new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, recordNotExistsKey, recordNotExistsValue);
    List<PersonInfoFieldRow> noExistsList = Arrays.asList(noExistsRow);
    storeFieldListByNetidAndDatasource(netid, ds, noExistsList);
  }


  // Private helper methods  
  
  /**
   * Look up the Netid corresponding to the provided emplid.  
   *
   * @param emplid
   * @return netid
   * @throws NotFoundException if a record is not found for the emplid
   */
  private String translateEmplidToNetid(String emplid) throws NotFoundException, Exception {
    // Here we're going to look for the person with this EMPLID in the
    // provisioning master table to translate the emplid into
    // netid.
  
    String netid;
    PreparedStatement ps = null;
    ResultSet rs=null;
  
    try{
      db.connect();
      ps = db.getConnection().prepareStatement("select netid from provisioning_master where emplid=?"); 
  
      ps.setString(1, emplid);
      rs = ps.executeQuery();
      // Only the first matching row is used. A row whose netid column is null counts as not found.
      if(rs.next()) {
        netid = rs.getString(1);
        if (netid != null) {
          return netid;
        }
      }
      throw new NotFoundException("Could not find netid for emplid " + emplid);
    } finally {
      db.closeAllForQuery(ps,rs);
    }
    
  }
  
  /**
   * Maps each DataSource to the code stored in the data_source column. A new enum constant needs a
   * case here, or every read and write for it throws IllegalArgumentException.
   */
  private static String dataSourceToDbCode(DataSource ds) {
    switch (ds) {
      case PEOPLESOFT:
        return "P";
      case WORKDAY:
        return "W";
      default:
        log.error("Unknown PersonInfoStorer.DataSource: " + ds);
        throw new IllegalArgumentException("Unknown PersonInfoStorer.DataSource: " + ds);
    }
  }

  private List<PersonInfoFieldRow> lookupFieldListByNetidAndDatasource(String netid, DataSource ds) throws NotFoundException, PersonInfoStorerCacheMissException, Exception {
    List<PersonInfoFieldRow> list = new ArrayList<PersonInfoFieldRow>();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try{
      db.connect();
      // row_order restores the order in which the field list was stored.
      ps = db.getConnection().prepareStatement(" select data_type , path , value  from prov_person_info_storage " +
                                                   " where netid=? and data_source=?  order by row_order asc ");
      ps.setString(1, netid);
      ps.setString(2, dataSourceToDbCode(ds));
  
      rs = ps.executeQuery();
      while (rs.next()) {
        String dataTypeAsString = rs.getString(1);
        String pathToAttr = rs.getString(2);
        String valueAsString = rs.getString(3);
        PersonInfoFieldRow.DataType dataType = PersonInfoFieldRow.dataTypeStringToDataType(dataTypeAsString);
        PersonInfoFieldRow info = new PersonInfoFieldRow(dataType, pathToAttr, valueAsString);
        list.add(info);
      }
      // The marker is honoured only when it is the sole row. A real record that happens to contain
      // this key among other rows is returned as data.
      if (list.size() == 1 && list.get(0).getKey().equals(recordNotExistsKey)) {
        throw new NotFoundException("PersonInfoStorer db indicates that netid "+ netid +" does not exist in datasource " + ds);
      } 
      // Zero rows means nothing was ever stored for this netid and datasource.
      if (list.size() == 0) {
        throw new PersonInfoStorerCacheMissException(netid, ds);
      } 
      return list;
    } finally {
      db.closeAllForQuery(ps,rs);
    }
  }
  
  private void deleteByNetidAndDatasourceInternal(String netid, DataSource ds) throws Exception {
    PreparedStatement ps = null;
    try{
      db.connect();
      ps = db.getConnection().prepareStatement(" delete from prov_person_info_storage " +
                                                   "where netid=? and data_source=? ");
      ps.setString(1, netid);
      ps.setString(2, dataSourceToDbCode(ds));
  
      ps.executeUpdate();
      return;
    } finally {
      db.closeAllForWrite(ps);
    }
  }

  /**
   * Store database rows.
   * Caller must delete any pre-existing records before calling this method.
   *
   *
   * @param netid
   * @param ds
   * @param fieldList
   * @throws Exception
   */
  void storeFieldListByNetidAndDatasource(String netid, DataSource ds, List<PersonInfoFieldRow> fieldList) throws Exception {
    PreparedStatement ps = null;
  
    try {
      // All rows of one store share a single last_update timestamp.
      Date now = new Date();
      // row_order is zero-based in list order: a three-field list is stored with row_order 0, 1
      // and 2.
      int row_number=0;
      db.connect();
      ps = db.getConnection().prepareStatement(" insert into prov_person_info_storage "
          + "(   netid , data_source , last_update , update_app , data_type , path , value , row_order  ) "
          + "values "
          + "(   ? , ? , ? , ? , ? , ? , ? , ?  ) ");
  
      for (PersonInfoFieldRow thisRow : fieldList) {
        ps.setString(1, netid);
        ps.setString(2, dataSourceToDbCode(ds));
        ps.setTimestamp(3, DatabaseConnection.toJavaSqlTimestamp(now));
        ps.setString(4, db.getApplicationCode());
        ps.setString(5, thisRow.getDataTypeAsString());
        ps.setString(6, thisRow.getPath());
        ps.setString(7, thisRow.getValueAsString());
        ps.setInt(8, row_number++);
        ps.addBatch();
      }
      // With an empty field list no rows are added, so nothing is stored, and a later lookup
      // reports a cache miss.
      ps.executeBatch();
    } finally {
      db.closeAllForWrite(ps);
    }
  }

  
  // Maintenance methods
  
  public void setIdmDb(IdMgtDBConnection newDb) { this.db = newDb;}

  public IdMgtDBConnection getIdmDb() { return this.db;}


  // Supporting Classes
  
  /**
   * The datasources whose records can be stored; each one maps to a code in the database.
   */
  public static enum DataSource {PEOPLESOFT, WORKDAY};
  
  
}
