/*
 * Bridges the identity store's provisioning tables and the in-memory PersonInfo model. Reading
 * gathers a provisioning record plus its positions, entitlements, mail delivery options and
 * affiliations and folds them into a PersonInfo; writing maps a PersonInfo back into a
 * ProvisioningRecord and a position list and stores them. Every database call goes through the
 * IdMgtDB and OrgDB held by the instance. Credentials and URL set after construction are pushed
 * into both, and lazyInit checks them and initialises the affiliation factory before the first
 * real database call. synchronizeWithoutDeletingMailbox is the main write path: it looks up or
 * creates the record, maps the PersonInfo in, adjusts exchange state, writes the record, then
 * syncs affiliations, positions and the department OU and deptid fields.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.ProvPositionsUpdateFailedException;
import edu.nornedor.cit.idm.util.Common;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class ProvisioningMaster implements Provisionable {
	/**
	 * Type labels given to the Address and PhoneNumber objects built in
	 * mapProvisioningRecordToPersonInfo; WORK and FAX are each shared by two record columns.
	 */
	public static final String LOCAL = "Prov Master local"; 
	public static final String HOME = "Prov Master home"; 
	public static final String PRIVATE_WORK = "Prov Master private work"; 
	public static final String WORK = "Prov Master work"; 
	public static final String FAX = "Prov Master fax"; 
	public static final String PAGER = "Prov Master pager"; 
	public static final String CELL = "Prov Master cell"; 
	public static final String TM_CELL = "Prov Master tm cell"; 
	public static final String VOICE = "Prov Master voice"; 
	public static final String CAMPUS = "Prov Master campus"; 

    /**
     * Single-letter source codes; none of them is read elsewhere in this class.
     */
    public static final String SOURCE_PEOPLESOFT = "P";
    public static final String SOURCE_WORKDAY =    "W";
    public static final String SOURCE_DIRECTORY =  "D";
    public static final String SOURCE_EXCEPTIONS = "E";
    public static final String SOURCE_ALIAS =      "A";
    public static final String SOURCE_MANUAL =     "M";

    /**
     * The last-update attribute uses the slash-separated year/month/day pattern; every other
     * attribute name passed to the two converters below gets the compact eight-digit form.
     */
    private static final SimpleDateFormat dateFormatLastUpdate = new SimpleDateFormat("yyyy/MM/dd");
    private static final SimpleDateFormat dateFormatDirectoryFields = new SimpleDateFormat("yyyyMMdd");
    
    /**
     * Chooses the pattern by attribute name, and only the exact name "Provisioning Master
     * last-update date" gets the slashed pattern. A null date gives an empty string, never null.
     * attributeName must be non-null whenever d is non-null, because equals is called on it.
     */
    public static final String toProvMasterDateString(Date d, String attributeName) {
    	String s = "";
    	if(null != d) {
    		if(attributeName.equals("Provisioning Master last-update date")) {
    			s = dateFormatLastUpdate.format(d);
    		}
    		else {
    			s = dateFormatDirectoryFields.format(d);
    		}
    	}
    	return s;
    }

    /**
     * Inverse of toProvMasterDateString, using the same name-based choice of pattern. Null or
     * empty input returns null without touching attributeName. A string that does not parse is
     * logged at warn level and also yields null, so callers cannot tell a bad value from a missing
     * one.
     */
    public static final Date fromProvMasterDateString(String s, String attributeName) {
    	Date d = null;
    	if(null != s && ! s.isEmpty()) {
    		try {
    			if(attributeName.equals("Provisioning Master last-update date")) {
    				d = dateFormatLastUpdate.parse(s);
    			}
    			else {
    				d = dateFormatDirectoryFields.parse(s);
    			}    			
    		} catch(ParseException pe) {
    			l.warn("Failed to parse provisioning master date string for attribute ["+attributeName+"]: "+s+" - "+pe);
    		}
    	}
    	return d;
    }
    
    /**
     * Parses the timestamp form used by name/value input to mapNameValuePairsToProvisioningRecord;
     * a new SimpleDateFormat is built on every call. Null, empty or unparseable input returns
     * null, the last after a warning that names the field.
     */
    private static Date myToDate(String s, String fieldName) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	Date d = null;
    	if(null != s && ! s.isEmpty()) {
    		try {
				d = sdf.parse(s);
			} catch(ParseException pe) {
				l.warn("Failed to parse date string: "+s+" for field [" + fieldName + "] - "+pe);
			}
    	}
    	return d;
    }
    
    /**
     * Boolean columns are stored as the strings "Y" or "N".
     */
    public static final String toProvMasterBooleanString(boolean b) {
    	return b ? "Y" : "N";
    }

    /**
     * Accepts "Y" in either case as true; everything else, including null, empty and "N", reads as
     * false.
     */
    public static final boolean fromProvMasterBooleanString(String s) {
    	if(s != null && s.equalsIgnoreCase("Y")) {return true;}
    	else {return false;}
    }
    
    
  /**
   * Both DB helpers start as default-constructed objects. The username, password and URL setters
   * configure them in place, and setIdmDb or lazyInit may replace them.
   */
  private IdMgtDB idmDb = new IdMgtDB();
  private OrgDB orgDb = new OrgDB();
  private String username = "";
  private String password = "";
  private String url = "";
  /**
   * Stamped into update_app on every record written through writeProvisioningRecord, and passed to
   * IdMgtDB when lazyInit has to build a new one.
   */
  private String applicationCode = "WP";
  /**
   * Set once lazyInit has validated configuration or setIdmDb has installed a shared connection;
   * from then on lazyInit does nothing, even if credentials change.
   */
  private boolean initDone = false;
  /**
   * Cache of Workday org refid to org code, filled on first use by refidToOrgCode and kept for the
   * life of this instance.
   */
  private Map<String,String> wdOrgRefidToOrgCode = null;
  
  protected static final Log l = LogFactory.getLog(ProvisioningMaster.class);  
  
  public ProvisioningMaster() {
  }
  
  /** 
   * Constructor using config information from the given properties.
   */
  public ProvisioningMaster(Properties p) {
    // Reads the IdmgtPrincipal, IdmgtCredential and IdmgtUrl properties; an absent key gives null,
    // which lazyInit rejects with an exception on the first database call.
    setUsername(p.getProperty("IdmgtPrincipal"));
    setPassword(p.getProperty("IdmgtCredential"));
    setUrl(p.getProperty("IdmgtUrl"));      
  }

  /** 
   * Sets the IdMgtDB object.  If another part of the application is taking care of 
   * connection management this must be called with the shared IdMgtDB object.
   */
  public void setIdmDb(IdMgtDB newDb){
    // A fresh OrgDB is built to borrow the shared connection's properties, and initDone is set so
    // that lazyInit skips its credential check. This lets a caller that owns the connection skip
    // the username, password and URL setters entirely.
    idmDb = newDb;
    orgDb = new OrgDB();
    orgDb.loadPropertiesFromOtherIdmDbConnection(idmDb);
    Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idmDb);
    initDone = true;
  }

  /** 
   * Retrieves the IdMgtDB object.
   */
  public IdMgtDB getIdmDb() {
    return idmDb;
  }
  
  /** 
   * Retrieves the OrgDB object.
   */
  public OrgDB getOrgDb() {
    return orgDb;
  }
  
  /**
   * Build person info from provisioning record and other tables.
   */
  public PersonInfo lookupByNetid(String netid) throws NotFoundException, Exception {
	// The record lookup must run first. Besides throwing NotFoundException when there is no
	// record, it triggers lazyInit, so the idmDb calls after it run against an initialised
	// connection.
	ProvisioningRecord record = lookupProvisioningRecordByNetid(netid);
	List<Job> jobs = lookupJobsByNetid(netid);
	// Each lookup result is reduced to a list of plain strings before mapping; the sticky list
	// comes from lookupAffiliations and the data-of-record list from lookupInternalAffiliations.
	List<String> entitlements = Entitlement.getEntitlementList(idmDb.lookupEntitlements(netid));
	List<String> entitlementsOptin = Entitlement.getEntitlementList(idmDb.lookupEntitlementsOptin(netid));
	List<String> maildelivery = Entitlement.getEntitlementList(idmDb.lookupMailDelivery(netid));
	List<String> stickyAffiliations = AffiliationRecord.getAffiliationList(idmDb.lookupAffiliations(netid));
	List<String> dataOfRecordAffiliations = AffiliationRecord.getAffiliationList(idmDb.lookupInternalAffiliations(netid));
    return mapProvisioningRecordToPersonInfo(record, jobs, entitlements, entitlementsOptin, maildelivery, stickyAffiliations, dataOfRecordAffiliations);
  }
  
  public void deleteByNetid(String netid, String netidMakingThisRequest) throws NotFoundException, Exception {
    lazyInit();
    // The record is deleted before its positions, so if the record delete fails the positions stay
    // in place. Database error code 20000 becomes NotFoundException; any other SQL error is
    // rethrown unchanged.
    try {
      idmDb.deleteProvisioningRecord(netid);
      idmDb.deleteProvisioningPositionsByNetid(netid, netidMakingThisRequest);
    } catch (SQLException sqle) {
      int iError = sqle.getErrorCode();
      String sError = sqle.getMessage();
      if (iError == 20000) {
        throw new NotFoundException("No provisioning record for: " + netid + ". " + iError + ": " + sError);
      } else {
        throw sqle;
      }
    }
  }

  public void deleteExchangeAccount(String sNetId, String sNetIdMakingThisRequest) throws Exception {
    try {
      // Setting exchange state NO also strips the exchange and mailforwarding entitlements. A
      // missing record is swallowed, so the call returns normally for an unknown netid.
      writeExchangeStateByNetid(sNetId, "NO", sNetIdMakingThisRequest);
    } catch (NotFoundException e) {
    }
  }

  public void addExchangeMailbox(String sNetId, String sNetIdMakingThisRequest) throws NotFoundException, Exception {
	  writeExchangeStateByNetid(sNetId, "MB", sNetIdMakingThisRequest); // sets exchange_state=MB aka "has mailbox". also adds exchange & mailforwarding entitlements.
  }

  public void writeExchangeStateByNetid(String netid, String newExchangeState
		  , String netidMakingThisRequest
		  ) throws Exception, NotFoundException {

	// get the current exchangeState
	ProvisioningRecord pr = lookupProvisioningRecordByNetid(netid);
	// The stored state is compared ignoring case, so asking for the current state returns at once,
	// without any entitlement adjustment. Otherwise the record is written first and entitlements
	// are adjusted afterwards from a snapshot read after the write: MB adds exchange and
	// mailforwarding, ME removes only exchange, NO removes both, and any other state is still
	// written to the record but leaves entitlements alone, with an error logged.
	String sExchangeState = pr.getExchange_state();

	// return early if no change
	if(sExchangeState.equalsIgnoreCase(newExchangeState)) {return;}
	  
	pr.setExchange_state(newExchangeState);
	pr.setUpdate_user(netidMakingThisRequest);
	writeProvisioningRecord(pr, netidMakingThisRequest);

	// add or remove entitlements depending on the new state
	List<Entitlement> entitlementsBefore = idmDb.lookupEntitlements(netid);

	if("MB".equals(newExchangeState)) { // has Mailbox; give 'exchange' and 'mailforwarding' entitlements
		// Both names are passed even if one is already held; how an existing entitlement is
		// treated is left to IdMgtDB.addEntitlements.
		idmDb.addEntitlements(netid, Arrays.asList(new String[]{"exchange","mailforwarding"}));
	}
	else if("ME".equals(newExchangeState)) { // Mail Enabled Only; remove 'exchange' entitlements
		// Removal goes per Entitlement object from the snapshot, so every stored row named
		// exchange is removed, not just the first one.
		for(Entitlement ent : entitlementsBefore) {
			if(ent.getEntitlement().equals("exchange")) {
				idmDb.removeEntitlement(ent);
			}	
		}
	}
	else if("NO".equals(newExchangeState)) { // No Services; remove 'exchange' and 'mailforwarding' entitlements
		for(Entitlement ent : entitlementsBefore) {
			if(ent.getEntitlement().equals("exchange") || ent.getEntitlement().equals("mailforwarding")) {
				idmDb.removeEntitlement(ent);
			}	
		}		
	}
	else {
		l.error("while updating exchange state for "+netid+" -- unrecognized exchange state, not updating entitlements: "+newExchangeState);  
	}
  }

  public void writeProvisioningRecord(ProvisioningRecord pr, String netidMakingThisRequest) throws Exception {
    lazyInit();
    // Overwrites update_user and update_app immediately before the write, so whatever the caller
    // or the mapping put there is replaced by the requesting netid and this instance's application
    // code.
    pr.setUpdate_user(netidMakingThisRequest);
    pr.setUpdate_app(applicationCode);
  	idmDb.writeProvisioningRecord(pr); 
  }
    
  public boolean hasExchangeMailbox(String netid) throws Exception {
	  // Only a stored state of MB, in any case, counts as a mailbox. A missing record gives false
	  // instead of an exception, while any other failure still propagates.
	  boolean hasMailbox = false;
	  try {
		  ProvisioningRecord rec = lookupProvisioningRecordByNetid(netid);
		  if("MB".equalsIgnoreCase(rec.getExchange_state())) {
			  hasMailbox = true;
		  }
	  }
	  catch(NotFoundException e) {}

	  return hasMailbox;
  }

  
  public ProvisioningRecord lookupProvisioningRecordByNetid(String netid) throws NotFoundException, Exception {
      ProvisioningRecord pr = null;
      // Returns a non-null record or throws. Two paths lead to NotFoundException: IdMgtDB
      // returning null, and a SQLException with error code 20000, whose code and message are
      // appended. lazyInit runs inside the try, so a configuration failure surfaces as a plain
      // Exception.
      try {
          lazyInit();
          pr = idmDb.getProvisioningRecord(netid);
          if  (pr == null) {
            throw new NotFoundException("No provisioning record for: " + netid + ".");
          }
	} catch (SQLException sqle) {
	  int iError = sqle.getErrorCode();
	  String sError = sqle.getMessage();
	  if (iError == 20000) {
	    throw new NotFoundException("No provisioning record for: " + netid + ". " + iError + ": " + sError);
	  } else {
	    throw sqle;
	  }
	}
	return pr;
  }
  
  public List<Job> lookupJobsByNetid(String netid) throws Exception {
    lazyInit();
    // Returns positions in the order IdMgtDB gives them; updateJobOusForNetid treats the first as
    // primary and the second as secondary, so that order matters.
    return idmDb.getProvisioningPositions(netid);
  }

  public boolean provisioningRecordExistsForNetid(String netid) throws Exception {
    // Existence test built on the lookup. NotFoundException means false; any other failure, such
    // as a lost connection, is thrown rather than reported as absence.
    boolean exists = false;
    try {
      lookupProvisioningRecordByNetid(netid);
      exists = true; // ...if no exception thrown thus far
    } catch (NotFoundException nfe) {
    }
    return exists;
  }
  
  /**
   * Write a PersonInfo back into provisioning master.  THIS METHOD DOES NOT AUTOMATICALLY MAIL DISABLE;
   * an existing exchange state of 'MB' is kept.
   * You must explicitly mail disable via writeExchangeStateByNetid().
   * 
   * @param pi
   * @return <code>true</code> if a new record was created; <code>false</code> if an exising record was updated.
   * @throws Exception 
   */
  public boolean synchronizeWithoutDeletingMailbox(PersonInfo pi, String netidMakingThisRequest) throws NotProvisionableException, Exception {
    boolean recordExists = false;
    lazyInit();
    String netid = pi.getNetid();
    // A null or empty netid cannot address a record, so it is rejected before any lookup or write.
    if (netid == null || netid.isEmpty()) {
      throw new NotProvisionableException(pi + "netid is null; that doesn't specify a provisioning_record!");
    }
    ProvisioningRecord pr = null;
    // recordExists decides both the return value and whether the two exchange-state special cases
    // below run, since those apply only to existing records.
    try {
      pr = lookupProvisioningRecordByNetid(netid);
      recordExists = true;
    } catch (NotFoundException nfe) {
      // A missing record is not an error here: a fresh ProvisioningRecord is filled in and
      // written, making this call an insert.
      l.info(pi + "creating provisioning master record");
      pr = new ProvisioningRecord();
    }
    
    // Captured before mapping, because mapPersonInfoIntoProvisioningRecord overwrites
    // exchange_state with the state calculated from the PersonInfo. For a new record this reads
    // whatever the ProvisioningRecord constructor left there.
    String currentExchangeState = pr.getExchange_state().trim();
        
    // pi -> pr
      mapPersonInfoIntoProvisioningRecord(pi, pr);
      // The same position list feeds both synchronizeProvisioningPositions and
      // updateJobOusForNetid below, so both see one ranking.
      List<Job> aboutToWriteJobs = mapPersonInfoToProvisioningPositionsList(pi);
    String aboutToWriteExchangeState = pr.getExchange_state().trim();
    String aboutToWriteMailRouting = pr.getMailRouting().trim();
            
    // special case - exchange_state=MB aka has mailbox is kept even if a different state was calculated
      if(recordExists) {
  		// Example: the stored state is MB and the calculated state is ME. The record keeps MB and
  		// aboutToWriteExchangeState becomes MB, so the NO check below cannot fire. A stored state
  		// other than MB is always replaced by the calculated one.
  		if(currentExchangeState.equalsIgnoreCase("MB") &&
  		 !(currentExchangeState.equalsIgnoreCase(aboutToWriteExchangeState))) {
  		  l.info(pi+"leave existing exchange_state ["+currentExchangeState+"] alone instead of writing ["+aboutToWriteExchangeState+"].");
  		  pr.setExchange_state(currentExchangeState);
  		  aboutToWriteExchangeState = currentExchangeState;
  		}
  		        
        // another special case - exchange state is 'NO' aka "no services" but the routing address is set
  		//   or the mail delivery options go outside exchange. must update exchange state to "ME" aka mailEnabled, 
  		//   otherwise the mail routing info won't be synchronized from prov master into the email architecture.
  		
  	    boolean mailDeliveryToOutsideExchange = pi.getMailDeliveryOptions().contains("cmail")
  	    								|| pi.getMailDeliveryOptions().contains("mailforwarding");	
  		// Example: the calculated state is NO, mailRouting is empty and the delivery options
  		// contain cmail, so the record is written as ME. With NO, empty routing and neither
  		// option, NO stays. The check sees the state after the MB rule, and because it runs only
  		// for existing records, a new record keeps a calculated NO.
  		if(
  		(   aboutToWriteMailRouting.length() > 0 // mailRoutingAddress nonempty
  		 || mailDeliveryToOutsideExchange // mail options contains cmail or forwarding
  		) 
  		&& aboutToWriteExchangeState.equals("NO")) {
  	  	  l.info(pi+"exchange state ["+aboutToWriteExchangeState+"], " +
  	  	  		"but the user has non-empty mailRouting, so we need to mail-enable him. " +
  	  	  		"Setting to ["+"ME"+"]"); 
  	  	  pr.setExchange_state("ME");
  	  	  aboutToWriteExchangeState = "ME";
  	  	}
      }
        
   // write out the provisioning record
   writeProvisioningRecord(pr, netidMakingThisRequest);
    
   // additive sync of affiliations and data of record affiliations
   idmDb.additiveSyncAffiliationsByNetid(netid, pi.getAffiliations());
   // Affiliations are first synced additively, then the current data-of-record set is written,
   // both from the same PersonInfo list. These calls sit outside the try, so a failure in them
   // aborts the sync after the record has already been written.
   idmDb.writeCurrentDataOfRecordAffiliations(netid, pi.getAffiliations());
   
   // generic sync of provisioning positions
   // this should be safe but we still must catch exceptions and just log them.
   try {
     // Failures here are downgraded. The exception is wrapped in
     // ProvPositionsUpdateFailedException carrying the original stack trace and logged at warn,
     // and the method still returns normally. If synchronizeProvisioningPositions throws,
     // updateJobOusForNetid is skipped.
     idmDb.synchronizeProvisioningPositions(pi.getNetid(), pi.getEmplid(), aboutToWriteJobs, netidMakingThisRequest);
     updateJobOusForNetid(netid, aboutToWriteJobs, netidMakingThisRequest);
   } catch (Exception e) {
     ProvPositionsUpdateFailedException e2 = new ProvPositionsUpdateFailedException(pi + "failed to update provisioning_position and org_members, i think this will eventually be corrected: " + e);
       e2.setStackTrace(e.getStackTrace());
       l.warn(e2);
   }    
    
    // true means this call created the record.
    return !recordExists;
  }
  
  public void updateJobOusForNetid(String netid, String netidMakingThisRequest) throws Exception {  
    // Recomputes the department fields from the positions already stored for netid rather than
    // from a PersonInfo.
    List<Job> jobs = lookupJobsByNetid(netid);
    updateJobOusForNetid(netid, jobs, netidMakingThisRequest);
  }
  
  public void updateJobOusForNetid(String netid, List<Job> jobList, String netidMakingThisRequest) throws Exception {  
    lazyInit();
    // Derives the primary and secondary OU and deptid from the first two jobs. The OU comes from
    // OrgDB by position ID and emplid. The deptid is the job's Org Code, or, when that is blank,
    // the code mapped from its Org ID. Lookup failures are logged and leave the value as it was,
    // so the write at the end always happens. Example: an empty list writes four blanks, and a
    // single job fills only the primary pair.
    String priJobOu = ""; 
    String priDeptid = ""; 
    String secJobOu = ""; 
    String secDeptid = ""; 
    String emplID = ""; 
    
    if (jobList.size() > 0) {
      Job priJob = jobList.get(0);
      // The emplid of the primary job is reused for the secondary OU lookup; with an empty list it
      // stays blank.
      emplID = priJob.get("Emplid");
      try {
        priJobOu = orgDb.lookupOuByPositionId(priJob.get("Position ID"), emplID);
      } catch (NotFoundException nfe) {
        l.warn(netid + "- for primary job: " + priJob + " -- failed to look up AD OU: " + nfe);
      }
      priDeptid = Common.noNulls(priJob.get("Org Code"));
      
      if(priDeptid.isEmpty()) {
        try {
          // Only reached when Org Code is blank. An Org ID that is absent from the mapping yields
          // null from the map rather than an exception.
          priDeptid = refidToOrgCode(priJob.get("Org ID"));
        } catch (Exception e) {
          l.warn(netid + " - for primary job: " + priJob + " -- failed to look up deptid (org_code): "+e);      
        }
      }
    }
    // Jobs after the second one are ignored.
    if (jobList.size() > 1) {
      Job secJob = jobList.get(1);    
      try {
        secJobOu = orgDb.lookupOuByPositionId(secJob.get("Position ID"), emplID);
      } catch (NotFoundException nfe) {
        l.warn(netid + "- for secondary job: " + secJob + " -- failed to look up AD OU: " + nfe);
      }
      secDeptid = Common.noNulls(secJob.get("Org Code"));

      if(secDeptid.isEmpty()) {
        try {
          secDeptid = refidToOrgCode(secJob.get("Org ID"));
        } catch (Exception e) {
          l.warn(netid + " - for secondary job: " + secJob + " -- failed to look up deptid (org_code): "+e);      
        }
      }
    }  

    // this operation is also ok even if these elements are blank; they are still written out.
    idmDb.writeProvMasterDeptNode4sAndDeptidsByNetid(netid, priJobOu, priDeptid, secJobOu, secDeptid, netidMakingThisRequest);  
  }

  // the Workday refid -> org code mapping is loaded once and cached
  private String refidToOrgCode(String refid) throws Exception {
	  // Loaded on first need and never refreshed, so org changes made after that are not seen by
	  // this instance.
	  if(null == wdOrgRefidToOrgCode) {
		  wdOrgRefidToOrgCode = orgDb.getWorkdayRefidToOrgCodeMapping();
	  }
	  return wdOrgRefidToOrgCode.get(refid);
  }
  
  /**
   * Builds a PersonInfo object from the records in provisioning master.  
   * It is NOT what you want if you want to do something to provisioning master.
   */
  public static PersonInfo mapProvisioningRecordToPersonInfo(
    ProvisioningRecord rec
  , Iterable<Job> provisioningPositionsList
  , Iterable<String> entitlements
  , Iterable<String> entitlementsOptin
  , Iterable<String> maildelivery
  , Iterable<String> stickyAffiliations
  , Iterable<String> dataOfRecordAffiliations
  )
  {
	// A null record yields an empty PersonInfo. Each list argument may be null on its own and is
	// then skipped.
	PersonInfo pi = new PersonInfo();
    if(null != rec) {
    	
      pi.put("Netid", rec.getNetID());
      pi.put("Emplid", rec.getEmplID());
      Name priName = new Name();
      priName.put("First", rec.getPri_first_name());
      priName.put("Middle", rec.getPri_middle_name());
      priName.put("Last", rec.getPri_last_name());
      priName.put("Suffix", rec.getPri_suffix());
      priName.setLegalNameFlag(true);
      // only add names if the fullname is nonempty
      if(!(priName.getFullName().trim().isEmpty())) {   	  
        pi.addName(priName);
      }      
      
      Name prefName = new Name();
      prefName.put("First", rec.getPref_first_name());
      prefName.put("Middle", rec.getPref_middle_name());
      prefName.put("Last", rec.getPref_last_name());
      prefName.put("Suffix", rec.getPref_suffix());
      prefName.setPreferredNameFlag(true);
      if(!(prefName.getFullName().trim().isEmpty())) {
        pi.addName(prefName);
      }
      
      pi.put("Provisioning Master person type", rec.getPerson_type());
      
      Address homeAddr = new Address();
      homeAddr.addAddrLine(rec.getHome_addr1());
      homeAddr.addAddrLine(rec.getHome_addr2());
      homeAddr.put("City", rec.getHome_city());
      homeAddr.put("State", rec.getHome_state());
      homeAddr.put("Postal Code", rec.getHome_postal());
      homeAddr.put("Country", rec.getHome_country());
      homeAddr.put("Type", HOME);
      homeAddr.putBoolean("Home", true);
      // Visibility is the inverse of suppress_addr, which is also copied onto the PersonInfo below
      // as Suppress address.
      homeAddr.putBoolean("Visible", ! fromProvMasterBooleanString(rec.getSuppress_addr()));
      // An address that isBlank reports as empty is not added.
      if(! homeAddr.isBlank()) {
    	  pi.addAddress(homeAddr);
      }
      pi.putBoolean("Suppress address",fromProvMasterBooleanString(rec.getSuppress_addr()));
      
      // add any and all jobs
	  if(null != provisioningPositionsList) {
		  // Jobs are added in the iteration order of the given list, without filtering.
		  for(Job thisProvMasterJob: provisioningPositionsList) {
			  pi.addJob(thisProvMasterJob);
		  }
	  }
      
      Address localAddr = new Address();
      localAddr.addAddrLine(rec.getLocal_addr1());
      localAddr.addAddrLine(rec.getLocal_addr2());
      localAddr.put("City", rec.getLocal_city());
      localAddr.put("State", rec.getLocal_state());
      localAddr.put("Postal Code", rec.getLocal_postal());
      localAddr.put("Type", LOCAL); 
      localAddr.putBoolean("Local", true);
      localAddr.putBoolean("Visible", ! fromProvMasterBooleanString(rec.getHideLocalAddress()));     
      if(! localAddr.isBlank()) {
          pi.addAddress(localAddr);
      }
      // prov master hides both local phone and local address simultaneously.
      if(notEmpty(rec.getLocal_phone())) {
        PhoneNumber localPhone = new PhoneNumber(rec.getLocal_phone(),LOCAL);
        localPhone.setVisible(! fromProvMasterBooleanString(rec.getHideLocalAddress()));
        localPhone.putBoolean("Local", true);
        pi.addPhone(localPhone);
      }
      
      // The college code is stored under two keys: the provisioning one and Academic Career.
      pi.put("Provisioning Master college code", rec.getStudent_college_code());
      pi.put("Academic Career", rec.getStudent_college_code());
      pi.put("College name", rec.getStudent_college_name());
      pi.put("Student status", rec.getStudent_status());
      // Student status date is read with the compact eight-digit pattern, since only the
      // last-update name selects the slashed one.
      pi.putDate("Student status date", fromProvMasterDateString(rec.getStudent_status_date(), "Student status date"));
      pi.putBoolean("Student suppression flag", fromProvMasterBooleanString(rec.getStudent_suppress_flag()));
      
      pi.put("Local Emergency Contact Name", rec.getLocal_contact_name());
      pi.put("Local Emergency Contact Relation", rec.getLocal_contact_relationship());
      pi.put("Local Emergency Contact Phone Number", rec.getLocal_contact_phone());
      pi.put("Remote Emergency Contact Name", rec.getOther_contact_name());      
      pi.put("Remote Emergency Contact Relation", rec.getOther_contact_relationship());
      pi.put("Remote Emergency Contact Phone Number", rec.getOther_contact_phone());
      
      pi.put("Emergency mass notification text phone", rec.getEmn_text());
      pi.put("Emergency mass notification voice phone", rec.getEmn_voice());
      
      if(notEmpty(rec.getHome_phone())) {
        PhoneNumber ph = new PhoneNumber(rec.getHome_phone(), HOME);
        ph.setVisible(! fromProvMasterBooleanString(rec.getHideHomeAddress())); 
        ph.putBoolean("Home", true);
        pi.addPhone(ph);
      }
      if(notEmpty(rec.getPrivate_work_phone())) {
        // Built with a third constructor argument of false and with Visible false. The reverse
        // mapping uses this work/visible split to route a work phone back to private_work_phone or
        // work_phone1.
        PhoneNumber ph = new PhoneNumber(rec.getPrivate_work_phone(), PRIVATE_WORK, false);
        ph.putBoolean("Visible", false); // private_work is hidden by definition
        ph.putBoolean("Work", true);
        pi.addPhone(ph);
      }
      // Both work columns become separate WORK phones. On the way back only the last visible work
      // phone reaches work_phone1, and mapPersonInfoIntoProvisioningRecord does not set
      // work_phone2.
      if(notEmpty(rec.getWork_phone1())) {
        PhoneNumber ph = new PhoneNumber(rec.getWork_phone1(), WORK);
        ph.putBoolean("Visible", true);
        ph.putBoolean("Work", true);
        pi.addPhone(ph);        
      }
      if(notEmpty(rec.getWork_phone2())) {
        PhoneNumber ph = new PhoneNumber(rec.getWork_phone2(), WORK);
        ph.putBoolean("Visible", true);
        ph.putBoolean("Work", true);
        pi.addPhone(ph);        
      }
      if(notEmpty(rec.getCell_phone())) {
        PhoneNumber ph = new PhoneNumber(rec.getCell_phone(), CELL); 
        // Mobile visibility comes from the boolean hide_mobile column rather than from a Y/N
        // string.
        ph.putBoolean("Visible", ! rec.getHide_mobile());
        ph.putBoolean("Mobile", true);
        pi.addPhone(ph);        
      }
           
      if(notEmpty(rec.getPager())) {
        PhoneNumber ph = new PhoneNumber(rec.getPager(), PAGER);
        ph.putBoolean("Visible", true);
        ph.putBoolean("Pager", true);
        pi.addPhone(ph);  
      }
      // Two fax columns become two FAX phones; the reverse mapping sends the first fax it meets to
      // fax1 and later ones to fax2.
      if(notEmpty(rec.getFax1())) {
        PhoneNumber ph = new PhoneNumber(rec.getFax1(), FAX);
        ph.putBoolean("Visible", true); 
        ph.putBoolean("Fax", true);
        l.debug("adding fax1: "+ph);
        pi.addPhone(ph);  
      }
      if(notEmpty(rec.getFax2())) {
        PhoneNumber ph = new PhoneNumber(rec.getFax2(), FAX);
        ph.putBoolean("Visible", true); 
        ph.putBoolean("Fax", true);
        l.debug("adding fax2: "+ph);
        pi.addPhone(ph);        
      }
            
      pi.put("Provisioning Master Primary Dept Node4", rec.getPri_dept_node4());
      pi.put("Provisioning Master Secondary Dept Node4", rec.getSec_dept_node4());
      
      pi.put("Provisioning Master alumni code", rec.getAlumni());
      pi.put("Provisioning Master other person type", rec.getOther_person_type());
      pi.put("Provisioning Master state", rec.getState());
      pi.put("Provisioning Master exchange state", rec.getExchange_state());
      pi.putBoolean("Retired Employee", rec.isRetired());
      pi.putBoolean("Emeritus", rec.isEmeritus());
      
      // The last-update string is parsed with the slashed pattern; an unparseable value is logged
      // and stored as a null date.
      pi.putDate("Provisioning Master last-update date", fromProvMasterDateString(rec.getLast_update(), "Provisioning Master last-update date"));
      pi.put("Provisioning Master last-update user", rec.getUpdate_user());
      pi.put("Provisioning Master last-update app", rec.getUpdate_app());
      pi.put("Provisioning Master source", rec.getSource());

      pi.put("Provisioning Master feed action", rec.getFeedAction()); 
      pi.put("Campus address", rec.getCampusAddress());
      // The campus phone is always visible, unlike the home, local and mobile phones, which follow
      // hide flags.
      if(notEmpty(rec.getCampusPhone())) {
        PhoneNumber campusPhone = new PhoneNumber(rec.getCampusPhone(), CAMPUS);
        campusPhone.setVisible(true); 
        campusPhone.putBoolean("Campus",true);
        pi.addPhone(campusPhone); 
      }
      pi.put("Exception Sponsor's Netid", rec.getProxy());      
      pi.putBoolean("Hide local address",fromProvMasterBooleanString(rec.getHideLocalAddress()));
      pi.putBoolean("Hide home address", fromProvMasterBooleanString(rec.getHideHomeAddress()));
      pi.putBoolean("Hide name",fromProvMasterBooleanString(rec.getHideName()));
      // Directory record status also decides, further down, whether dir_type is turned into a
      // directory type.
      pi.put("Directory record status", rec.getDirRecordStatus());
      pi.put("Labeled URI", rec.getLabeledUri());

      pi.put("Email Routing", rec.getMailRouting());
      pi.put("Email alternate", rec.getMailAlternate());
      pi.put("Email aux", rec.getMailAux());
      pi.put("Email published", rec.getMailPublished());
      pi.put("Email nickname",rec.getMailNickname());
      pi.putBoolean("Retired Employee", rec.isRetired()); 
      pi.putBoolean("Active Employee", rec.isActiveEmployee());
      pi.putBoolean("Emeritus", rec.isEmeritus()); 
      pi.putBoolean("On-Leave Employee", rec.isOnLeave()); 
      pi.putBoolean("Terminated Employee", rec.isTerminated()); 
      
      pi.putDate("Exception Renewal Date", rec.getProxy_renewal_date());
      pi.putDate("Workday Hire Date", rec.getHire_date());
      pi.putDate("Date of Death", rec.getDate_of_death());
      pi.putBoolean("Hide mobile", rec.getHide_mobile());
      pi.put("Campus Adress Building Name", rec.getCampus_building_name());
      pi.put("Campus Adress Facility Code", rec.getCampus_building_code());
      pi.put("Campus Adress Room", rec.getCampus_room());
      pi.putBoolean("Spam filtering out-out", rec.isSpam_optout());
      pi.put("Directory Nickname", rec.getDir_nickname());
      pi.put("Project", rec.getDescription());
      pi.putDate("NetID activation date", rec.getActivated_dt());
      pi.putDate("Unaffiliated date", rec.getUnaffiliated_dt());
      pi.putDate("Termination Date", rec.getTermination_dt());
      
      // compute Directory Type from the dir type field, only when there is no directory record status
      Affiliation directoryTypeAffil = null;
      try {
        // A directory type is only derived when dir_type is non-empty and there is no directory
        // record status; otherwise it stays null. If the factory throws, a plain Affiliation
        // holding the raw dir_type and dir_primary_aff is kept, so an unrecognised value still
        // reaches the PersonInfo.
        if(! rec.getDir_type().isEmpty() && rec.getDirRecordStatus().isEmpty()) { // dir type [primary aff] parseable
          directoryTypeAffil = Affiliation.getAffiliationFactory().createFromDirectoryType(rec.getDir_type());
        } 
      } catch (Exception e) { // warn of unrecognized dir type
        l.warn(pi + "unrecognized directory type: "+e);
        directoryTypeAffil = new Affiliation();
        directoryTypeAffil.setType(rec.getDir_type());
        directoryTypeAffil.setCornellPrimaryAffiliation(rec.getDir_primary_aff());
      } 

      pi.setDirectoryType(directoryTypeAffil);
      
      // affiliates carry their working title as an override
  	  if((directoryTypeAffil != null) && directoryTypeAffil.isAffiliate()) {
          // Only affiliates get the override. mapPersonInfoIntoProvisioningRecord writes it back
          // into pri_working_title when the person has no primary job.
          pi.put("Working Title (override)", rec.getPri_working_title());
  	   }
      
  	  // If the provisioning master has entitlements records available, proceed and add them in here.
  	  if(null != entitlements) {
  		  for(String str : entitlements) {
  			  pi.addCornellEntitlement(str);
  		  }
	  }

  	  // Add opt-in entitlements.
	  if(null != entitlementsOptin) {
		  for(String str : entitlementsOptin) {
			  pi.addCornellEntitlementOptin(str);
		  }
	  }

	  // Add mail delivery options
	  if(null != maildelivery) {
		  for(String str : maildelivery) {
			  pi.addMailDeliveryOption(str);
		  }
	  }
	  
	  // Add sticky affiliations
	  if(null != stickyAffiliations) {
		  for(String str : stickyAffiliations) {
			  pi.addStickyAffiliation(str);
		  }
	  }	  
	  
	  // Timestamps for updates
	  pi.putDate("Mailrouting date", rec.getMailrouting_dt());
	  pi.putDate("Entitlements date", rec.getEntitlements_dt());
	  pi.putDate("Entitlements Optin date", rec.getEntitlements_optin_dt());
	  	  
	  // Add data of record affiliations
	  if (null != dataOfRecordAffiliations) {
		  // Data-of-record affiliations become regular affiliations, while the sticky ones go
		  // through addStickyAffiliation. mapPersonInfoIntoProvisioningRecord writes neither set;
		  // synchronizeWithoutDeletingMailbox syncs them separately.
		  for(String str : dataOfRecordAffiliations) {
			  pi.addAffiliation(str);
		  }
	  }
    }
    return pi;
  }
  
  /*
   * Maps name/value pairs onto the matching ProvisioningRecord setters, found by name. 
   */
  public static ProvisioningRecord mapNameValuePairsToProvisioningRecord(Map<String,String> nvp) {
    // Builds a record by reflection. Each key is lowercased and trimmed, and mailalias goes
    // straight to setMailNickname. Otherwise non-alphanumerics are stripped and address is
    // shortened to addr, on the key and on every public method name alike, and the first setter
    // named set plus that key whose first parameter matches the value type is invoked. Example:
    // the key Home_Address1 becomes homeaddr1 and matches setHome_addr1, which reduces to
    // sethomeaddr1. Keys with no setter, and setters that throw, are logged and skipped, so the
    // result may be only partly filled.
    ProvisioningRecord pr = new ProvisioningRecord();
    Method[] prMethods = pr.getClass().getMethods();
    for(Map.Entry<String,String> pair: nvp.entrySet()) {
      String fieldName = pair.getKey().toLowerCase().trim();
      String fieldValue = pair.getValue();
      if (fieldName.equals("mailalias")) {
    	  pr.setMailNickname(fieldValue);
    	  continue;
      }
      
      // try to find a Method named set{fieldName}
      String fieldNameNoPunctuation = fieldName.replaceAll("[^a-z0-9]","").replace("address","addr");
      // Membership is tested on the lowercased, trimmed key with its underscores kept, so these
      // names must match keys in that form, not the stripped form.
      List<String> boolFields = Arrays.asList("hide_mobile", "student", "active_student", "affiliate", "pri_job_hidden", "spam_optout", "student");
      List<String> dateFields = Arrays.asList("proxy_renewal_date", "date_of_death", "hire_date", "activated_dt", "entitlements_dt", "entitlements_optin_dt", "mailrouting_dt", "unaffiliated_dt", "termination_dt");
      // where a setter is overloaded (setEmployee(String), setEmployee(boolean)), take the one whose parameter type the value is converted to below
      Class<?> valueType = boolFields.contains(fieldName) ? boolean.class : dateFields.contains(fieldName) ? Date.class : String.class;
      Method foundIt = null;
      for(Method checkIt : prMethods) {
        String lcMethodNameNoPunctuation = checkIt.getName().trim().toLowerCase().replaceAll("[^a-z0-9]","").replace("address","addr");
        if(lcMethodNameNoPunctuation.equals("set"+fieldNameNoPunctuation) && checkIt.getParameterTypes()[0] == valueType) {
          foundIt = checkIt;
          break;
        }
      }
      if(null != foundIt) {
        try {
    		if( boolFields.contains(fieldName)) {
     		// Boolean fields take Y in any case as true and anything else as false. Date fields go
     		// through myToDate, so a bad date invokes the setter with null.
     		foundIt.invoke(pr, fromProvMasterBooleanString(fieldValue));
    		} else if (dateFields.contains(fieldName)) {
    			foundIt.invoke(pr, myToDate(fieldValue, fieldName));
    		} else {
          foundIt.invoke(pr, fieldValue);
    		}
        } catch(Exception e) {
          l.warn("failed to invoke ProvisioningRecord." + foundIt.getName() + "(" + fieldValue + ") (" + fieldName + "): " + e);
        }
      }
      else {
        l.warn("setter corresponding to field name [" + pair.getKey() + "] not found in ProvisioningRecord, skipping...");
      }
    }
    return pr;
  }

  /**
   * Maps a PersonInfo object into the given ProvisioningRecord.
   * 
   * @param pi
   * @param pr
   * @throws Exception
   */
  public static void mapPersonInfoIntoProvisioningRecord(PersonInfo pi, ProvisioningRecord pr) throws Exception {    
    // gather data
    if(null != pi) {
    
    // Get names.
      Name priName = null;
      // A null pi leaves pr untouched. A PersonInfo without a name still produces a record, with
      // the primary name columns filled from an empty Name.
      try {
      	priName = pi.getName();
      } catch(NotFoundException nfe) {
      	l.warn("No name found for emplid: "+pi.getEmplid());
      	priName = new Name();
      }
      
      Name prefName = null;
      // With no preferred name, the preferred columns repeat the primary name.
      try {
      	prefName = pi.getPreferredName();
      } catch(NotFoundException nfe) {
      	prefName = priName;
      }
      
      pr.setNetID(pi.getNetid());
      pr.setEmplID(pi.getEmplid());
      pr.setPri_first_name(priName.get("First"));
      pr.setPri_middle_name(priName.get("Middle"));
      pr.setPri_last_name(priName.get("Last"));
      pr.setPri_suffix(priName.get("Suffix"));
      pr.setPri_name(priName.getFullName());     
      pr.setPref_first_name(prefName.get("First"));
      pr.setPref_middle_name(prefName.get("Middle"));
      pr.setPref_last_name(prefName.get("Last"));
      pr.setPref_suffix(prefName.get("Suffix"));
      pr.setPref_name(prefName.getFullName());
      

      // starts with the primary affiliation, possibly overridden by
      // the directory type, if it takes precedence over the primary aff.
      // Finally, look for staff|student type and put something if appropriate into personType;
      // other types (except alumni) go into other_person_type, otherwise empty.
      Affiliation affil = pi.getPrimaryAffiliation();
      // The directory type replaces the primary affiliation only when takesPrecedenceOver says so;
      // the chosen affiliation then drives person_type, other_person_type and state.
      Affiliation directoryType = pi.getDirectoryType();
      if(null != directoryType ) {
    	  if(directoryType.takesPrecedenceOver(affil )) {
    		  affil  = directoryType;
    	  }
      }        
      
      // person_type
      if(null != affil  && affil .isStaffType()) {
    	  pr.setPerson_type("E");
      }
      else if(null != affil && affil .isStudentType()) {
    	  pr.setPerson_type("S");
      }
      else {
    	  pr.setPerson_type("");
      }
          
      // other_person_type      
      pr.setOther_person_type("");
      if(null != affil && ! affil .isStaffType() &&  ! affil .isStudentType() && ! affil.isAlumni()) { 
        pr.setOther_person_type(affil .getType());
      }
      
      pr.setState(affil  == null ? "I" : "A");
      
    pr.setDirRecordStatus(pi.get("Directory record status"));
         
    // Home address      
      Address homeAddr = new Address();
      // The first home address wins. With none, the home columns and hide flags come from a fresh
      // Address instead of keeping the stored values.
      for(Address thisAddr : pi.getAddresses()) {
    	  if(thisAddr.isHome()) {
    		  homeAddr = thisAddr;
    		  break; // use the first one encountered
    	  }
      }
      pr.setHome_addr1(homeAddr.getAddr1());
      pr.setHome_addr2(homeAddr.getAddr2());
      pr.setHome_city(homeAddr.getCity());
      pr.setHome_state(homeAddr.getState());
      pr.setHome_postal(homeAddr.getPostal());
      pr.setHome_country(homeAddr.getCountry());

      // Both hide_home_address and suppress_addr follow the home address's own visibility, not a
      // PersonInfo flag.
      boolean hideHomeAddr = ! homeAddr.isVisible();
      pr.setHideHomeAddress(toProvMasterBooleanString(hideHomeAddr));
      pr.setSuppress_addr(toProvMasterBooleanString(hideHomeAddr));
      
    // find relevant copies of various phones; phones not found are blanked
      boolean foundHome = false;
      boolean foundLocal = false;
      boolean foundCampus = false;
      boolean foundWork = false;
      boolean foundPrivateWork = false;
      boolean foundFax1 = false;
      boolean foundFax2 = false;
      boolean foundPager = false;
      boolean foundMobile = false;
      // The checks are independent, so one phone with several flags fills several columns, and a
      // later phone of the same kind overwrites an earlier one. A work phone goes to work_phone1
      // if visible and to private_work_phone if not. Example with three fax phones: the first goes
      // to fax1, then the second and the third each go to fax2, leaving the third there.
      for(PhoneNumber thisPhone : pi.getPhones()) {        
    	 String ph = thisPhone.getFullNumber();
    	 if(thisPhone.isHome()) {
          pr.setHome_phone(ph);
          foundHome = true;
    	 }
         if(thisPhone.isLocal()) {
           pr.setLocal_phone(ph);
           foundLocal = true;
         }
         if(thisPhone.isCampus()) {
             pr.setCampusPhone(ph);
             foundCampus = true;
         }
         if(thisPhone.isWork() && thisPhone.isVisible()) {
           pr.setWork_phone1(ph);
           foundWork = true;
         }
         if(thisPhone.isWork() && ! thisPhone.isVisible()) {
           pr.setPrivate_work_phone(ph);
           foundPrivateWork = true;
         }
         if(thisPhone.isFax()) {
           if( ! foundFax1) {
             pr.setFax1(ph);
             foundFax1 = true;
           } else {
             pr.setFax2(ph);
             foundFax2 = true;
           }
         }
         if(thisPhone.isPager()) {
           pr.setPager(ph);
           foundPager = true;
         }
         if(thisPhone.isMobile()) {           
           pr.setCell_phone(ph);
           foundMobile = true;
         }
      }
      
      if( ! foundHome) {
        pr.setHome_phone("");
      }
      if( ! foundLocal) {
        pr.setLocal_phone("");
      }
      if( ! foundCampus) { 
    	  pr.setCampusPhone("");
      }
      
      if( ! foundWork) {
        pr.setWork_phone1("");
      }
      if( ! foundPrivateWork) {
        pr.setPrivate_work_phone("");
      }
      if( ! foundFax1) {
        pr.setFax1("");
      }
      if( ! foundFax2) {
        pr.setFax2("");
      }
      if( ! foundPager) {
        pr.setPager("");
      }
      if( ! foundMobile) {
        pr.setCell_phone("");
      }
      
      // Jobs
      Job primaryJob = null;
      Job secondaryJob = null;
      boolean foundPriJob = false;
      boolean foundSecJob = false;
      // first two jobs in ranked order
      for(Job thisJob : mapPersonInfoToProvisioningPositionsList(pi)) {
        if( ! foundPriJob) {
          primaryJob = thisJob;
          foundPriJob = true;
        } else {
          if(foundSecJob) {
            break;
          }
          secondaryJob = thisJob;
          foundSecJob = true;
        }
      }
      
      if(null != primaryJob) {
        // Any mapped primary job gets status A. pri_effdt uses the eight-digit date pattern, and a
        // missing effective date gives an empty string.
        pr.setPri_employee_type(primaryJob.getAssociatedPersonType());
        pr.setPri_job_status("A");
        pr.setPri_job_title(primaryJob.get("Position Title"));
        pr.setPri_working_title(primaryJob.get("Business Title"));
        pr.setPri_dept_name_long(primaryJob.get("Org Name"));
        pr.setPri_jobcode(primaryJob.get("Job Code"));
        pr.setPri_post_nbr(primaryJob.get("Position ID"));
        pr.setPri_effdt(toProvMasterDateString(primaryJob.getDate("Effective Date"), "Effective Date"));
        pr.setPri_deptid(primaryJob.get("Org Code"));
        pr.setPriJobHidden(primaryJob.isHiddenInDirectory());
      } else {
    	// With no primary job the fields are blanked, and then any affiliate working-title
    	// override on the PersonInfo is put back into pri_working_title.
    	blankPriJobFieldsIn(pr);
    	
        // carry through the working title override
        pr.setPri_working_title(pi.get("Working Title (override)"));
      }
      if(null != secondaryJob) {
        pr.setSec_employee_type(secondaryJob.getAssociatedPersonType());
        pr.setSec_job_status("A");
        pr.setSec_job_title(secondaryJob.get("Position Title"));
        pr.setSec_working_title(secondaryJob.get("Business Title"));
        pr.setSec_dept_name_long(secondaryJob.get("Org Name"));
        pr.setSec_jobcode(secondaryJob.get("Job Code"));
        pr.setSec_post_nbr(secondaryJob.get("Position ID"));
        pr.setSec_effdt(toProvMasterDateString(secondaryJob.getDate("Effective Date"), "Effective Date"));
        pr.setSec_deptid(secondaryJob.get("Org Code"));
      } else {
    	blankSecJobFieldsIn(pr);
      }
      
      // If person is retired with no current job then some extra attention is needed. We have
      // pri_job_status = R field for this.
      if (primaryJob == null && (pi.isRetired() || pi.isRetiree() || pi.isRetiredFaculty()) && !pi.isDeceased()) {
    	  // Only applies when there is no primary job. A living retiree, retired employee or
    	  // retired faculty member gets status R in place of the blank set above, with an employee
    	  // type of retired faculty or retiree. Example: a retired faculty member with no job gets
    	  // R and retired faculty, while the same person marked deceased keeps the blank status.
    	  pr.setPri_job_status("R");
    	  // Something sensible to put into the primary employee type
          if (pi.isRetiredFaculty()) {
        	  pr.setPri_employee_type("retired faculty");
          }
          else {
        	  pr.setPri_employee_type("retiree");
          }
      }
      
      // Local address
      Address localAddr = new Address();
      // The first local address wins; with none, the local columns come from an empty Address.
      for(Address thisAddr : pi.getAddresses()) {
    	  if(thisAddr.isLocal()) {
    		  localAddr = thisAddr;
    		  break; // use the first one encountered
    	  }
      }
      // A non-US local address is only logged. Its lines are still written, and no country column
      // is set for the local address.
      if( !(localAddr.isUnitedStatesAddress()) ) {
    	  l.warn(pi + "local address is not a US address (?): " + localAddr.getCountry());
      }
     
      pr.setHideLocalAddress(toProvMasterBooleanString(pi.getBoolean("Hide local address"))); 
      pr.setLocal_addr1(localAddr.getAddr1());
      pr.setLocal_addr2(localAddr.getAddr2());
      pr.setLocal_city(localAddr.getCity());
      pr.setLocal_state(localAddr.getState());
      pr.setLocal_postal(localAddr.getPostal());
      pr.setHideLocalAddress(toProvMasterBooleanString(!localAddr.isVisible()));
      
       // campus address
      pr.setCampusAddress(pi.get("Campus address"));

      // student-specific fields
      pr.setStudent_college_code(pi.get("Provisioning Master college code"));
      pr.setStudent_college_name(pi.get("College name"));
      pr.setStudent_status(pi.get("Student status"));
      // Written with the eight-digit pattern, which is the pattern
      // mapProvisioningRecordToPersonInfo uses to read it back.
      pr.setStudent_status_date(toProvMasterDateString(pi.getDate("Student status date"),"Student status date"));
      pr.setStudent_suppress_flag(toProvMasterBooleanString(pi.getBoolean("Student suppression flag")));
      
      pr.setLocal_contact_name(pi.get("Local Emergency Contact Name"));
      pr.setLocal_contact_relationship(pi.get("Local Emergency Contact Relation"));
      pr.setLocal_contact_phone(pi.get("Local Emergency Contact Phone Number"));
      pr.setOther_contact_name(pi.get("Remote Emergency Contact Name"));
      pr.setOther_contact_relationship(pi.get("Remote Emergency Contact Relation"));
      pr.setOther_contact_phone(pi.get("Remote Emergency Contact Phone Number"));
      
      pr.setEmn_text(pi.get("Emergency mass notification text phone"));
      pr.setEmn_voice(pi.get("Emergency mass notification voice phone"));
      
      // other person-related info
      pr.setExchange_state(pi.calculateExchangeState());
      // These update fields come from the PersonInfo, but writeProvisioningRecord overwrites
      // update_user and update_app before any write.
      pr.setLast_update(toProvMasterDateString(pi.getDate("Provisioning Master last-update date"), "Provisioning Master last-update date"));
      pr.setUpdate_user(pi.get("Provisioning Master last-update user"));
      pr.setUpdate_app(pi.get("Provisioning Master last-update app"));
      pr.setSource(pi.get("Provisioning Master source"));
      pr.setProxy(pi.get("Exception Sponsor's Netid"));
      pr.setHideName(toProvMasterBooleanString(pi.getBoolean("Hide name")));
      pr.setLabeledUri(pi.get("Labeled URI"));

      pr.setMailRouting(pi.get("Email Routing"));
      pr.setMailAlternate(pi.get("Email alternate"));
      pr.setMailAux(pi.get("Email aux"));
      pr.setMailPublished(pi.get("Email published"));
      pr.setMailNickname(pi.get("Email nickname"));
      pr.setDir_local_addr(pi.getLocalAddrAsString());
      pr.setDir_home_addr(pi.getHomePostalAddrAsString());
      
      Affiliation dirTypeAffil = pi.getDirectoryType();
      // Without a directory type, both directory columns are blanked.
      if(null != dirTypeAffil) {
        pr.setDir_type(dirTypeAffil.getType());
        pr.setDir_primary_aff(dirTypeAffil.getCornellEduPrimaryAffiliation());
      }
      else {
        pr.setDir_type("");
        pr.setDir_primary_aff("");
      }
            
      // Alumni is stored as a Y/N string, while retired, emeritus and the flags below use boolean
      // setters. Retired excludes the deceased; emeritus is true if either the PersonInfo method
      // or the stored Emeritus flag says so.
      pr.setAlumni(toProvMasterBooleanString(pi.isAlumni()));
      pr.setRetired((pi.isRetired() || pi.isRetiree()) && !pi.isDeceased());
      pr.setEmeritus((pi.isEmeritus()) || 
      				 (pi.getBoolean("Emeritus")));
      
      pr.setEmployee(pi.isEmployee());
      pr.setActiveEmployee(pi.isActiveEmployee());
      pr.setStaff(pi.isStaff());
      pr.setAcademic(pi.isAcademic());
      pr.setOnLeave(pi.isOnLeave());
      pr.setTerminated(pi.isTerminated());
      pr.setStudent(pi.isStudent());
      pr.setActiveStudent(pi.getBoolean("Active Student"));
      pr.setAffiliate(pi.isAffiliate());
      pr.setFaculty(pi.isFaculty());
      
      pr.setProxy_renewal_date(pi.getDate("Exception Renewal Date"));
      pr.setHire_date(pi.getDate("Workday Hire Date"));
      pr.setDate_of_death(pi.getDate("Date of Death"));
      pr.setHide_mobile(pi.getBoolean("Hide mobile"));
      pr.setCampus_building_name(pi.get("Campus Adress Building Name"));
      pr.setCampus_building_code(pi.get("Campus Adress Facility Code"));
      pr.setCampus_room(pi.get("Campus Adress Room"));
      pr.setSpam_optout(pi.getBoolean("Spam filtering out-out"));
      pr.setDir_nickname(pi.get("Directory Nickname"));
      pr.setDescription(pi.get("Project"));
      pr.setTermination_dt(pi.getDate("Termination Date"));
    }
  }
  
  // sets the fields to their blank values so it doesn't store an existing prov master pri job
  public static void blankPriJobFieldsIn(ProvisioningRecord pr) {
	    // Callers that want a working title or a retiree status must set it after this call, as
	    // mapPersonInfoIntoProvisioningRecord does.
	    pr.setPri_employee_type("");
	    pr.setPri_job_status("");
	    pr.setPri_job_title("");
	    pr.setPri_working_title("");
	    pr.setPri_dept_name_long("");
	    pr.setPri_jobcode("");
	    pr.setPri_post_nbr("");
	    pr.setPri_effdt("");
	    pr.setPri_deptid("");
	    pr.setPriJobHidden(false);
  }
  
  public static void blankSecJobFieldsIn(ProvisioningRecord pr) {
	    // Same reset as for the primary job, except that the secondary job has no hidden flag to
	    // clear.
	    pr.setSec_employee_type("");
	    pr.setSec_job_status("");
	    pr.setSec_job_title("");
	    pr.setSec_working_title("");
	    pr.setSec_dept_name_long("");
	    pr.setSec_jobcode("");
	    pr.setSec_post_nbr("");
	    pr.setSec_effdt("");
	    pr.setSec_deptid("");
  }
   
  public static List<Job> mapPersonInfoToProvisioningPositionsList(
    PersonInfo pi
  ) throws Exception {
    // Only non-student jobs in PersonInfo's ranking that are not hidden in provisioning go into
    // the list. Each is added as a copy stamped with the person's emplid and netid, and a null pi
    // gives an empty list. The list order decides which job is primary and which is secondary.
    List<Job> jobList = new ArrayList<Job>();
    
    if(null != pi) {
      for(Job thisJob : pi.getNonStudentJobsInRankedOrder()) { // note, nonstudent
    	// Filter out jobs that should not go into ProvMaster.
    	if (thisJob.isHiddenInProvMaster()) {
    	  continue;
    	}
        Job theCopy = (Job)thisJob.makeACopy();
        theCopy.put("Emplid",pi.getEmplid());
        theCopy.put("Netid",pi.getNetid());
        jobList.add(theCopy);
      }
    }
    return jobList;
  }
  
  
  private static boolean notEmpty(String s) {
    // True only for a non-null string that contains a non-whitespace character; used to skip empty
    // phone columns.
    if( ! (s == null)) {
      if( ! s.trim().isEmpty()) {
        return true;
      }
    }
    return false;
  }
  
  /** Sets the username for subsequently loaded info */
  public void setUsername(String u){
    this.username = u;
    // Applies the value to this instance and to both DB helpers at once, as the password and URL
    // setters also do. Changing these after initialisation does not rerun the lazyInit checks.
    idmDb.setUser(u);
    orgDb.setUser(u);
  }

  /** Gets the username for subsequently loaded info */
  public String getUsername(){
    return username;
  }

  /** Sets the password for subsequently loaded info */
  public void setPassword(String p){
    this.password = p;
    idmDb.setPassword(p);
    orgDb.setPassword(p);
  }

  /** Gets the password for subsequently loaded info */
  public String getPassword(){
    return password;
  }

  /** Sets the url for subsequently loaded info */
  public void setUrl(String u){
    this.url = u;
    idmDb.setUrl(u);
    orgDb.setUrl(u);
  }

  /** Gets the url for subsequently loaded info */
  public String getUrl(){
    return url;
  }

  /** Sets the application code for updates */
  public void setApplicationCode(String ac){
    // Affects only later writes; an IdMgtDB that lazyInit built earlier keeps the code it was
    // given.
    this.applicationCode = ac;
  }

  /** Gets the application code for updates */
  public String getApplicationCode(){
    return applicationCode;
  }

  @Override
  public void persistentConnect() throws Exception {
    // lazyInit runs first, so a missing configuration fails here before either connection is
    // opened.
    lazyInit();
    idmDb.persistentConnect();
    orgDb.persistentConnect();
  }

  @Override
  public void persistentClose() {
    idmDb.persistentClose();
    orgDb.persistentClose();
  }
  
  public boolean isInPersistentConnectMode() {
    // Reports IdMgtDB's mode only; persistentConnect and persistentClose switch OrgDB together
    // with it.
    return idmDb.isPersistentConnection();
  }

  public boolean isConnected() {
    // A null idmDb counts as not connected.
    if (idmDb != null && idmDb.isConnected()) {
      return true;
    } else {
      return false;
    }
  }
  /** 
   * Lazy init to allow construct followed by set<params>.
   */
  private void lazyInit() throws Exception {  
    // Does its work at most once per instance after success. Username, password and URL must all
    // be non-empty even when idmDb already exists. A new IdMgtDB and matching OrgDB are built only
    // when idmDb is null; otherwise the existing helpers, already configured by the setters, are
    // checked with isValid. The affiliation factory is initialised from the same connection, and
    // if the helper is already in persistent mode both connections are opened before initDone is
    // set.
    if (! initDone) {
      if (username == null || username.isEmpty() || password == null || password.isEmpty() || url == null || url.isEmpty()) {
        throw new Exception("failed to initialize IdMgtDB - missing config info");
      }
      if(idmDb==null) {
        idmDb = new IdMgtDB(url, username, password, applicationCode);
        orgDb = new OrgDB();
        orgDb.loadPropertiesFromOtherIdmDbConnection(idmDb);
       }
      if (!idmDb.isValid()) { // sanity check only
        throw new Exception("failed to initialize IdMgtDB - reports invalid after construction!");
      }
      Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idmDb);

      if (isInPersistentConnectMode()) {
        idmDb.persistentConnect();
        orgDb.persistentConnect();
      }
      initDone = true;
    }
  }
  
	@Override
	public int ping() throws Exception {
	  // just see if we _can_ look up something
      long start = System.currentTimeMillis();
      l.debug(this.getClass() + " ping ...");
      // Times one existence check on a fixed netid. A missing record is still a successful ping,
      // because provisioningRecordExistsForNetid returns false; only real failures throw.
      provisioningRecordExistsForNetid("xyz99");
      long done = System.currentTimeMillis();
      long lElapsed = done - start;
      // Elapsed milliseconds are narrowed to int for the interface's return type.
      int iElapsed = (int)lElapsed;
      l.debug(this.getClass() + " ping : " + iElapsed + "ms");
      return iElapsed;
	}

@Override
public boolean addRole(PersonInfo pi, Affiliation roleToAdd,
		String netidMakingThisRequest) throws NotFoundException,
		NotProvisionableException, Exception {

    // it suffices to just sync without deleting mailbox,
    //  for the purposes of *adding* a role
    boolean createdNewRecord = synchronizeWithoutDeletingMailbox(pi, netidMakingThisRequest);
	// roleToAdd is not read; the sync writes whatever affiliations pi holds. Returns true when the
	// sync created the record.
	return createdNewRecord;

}

@Override
public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded, String netidMakingThisRequest)
		throws Exception {
	String netid = pi.getNetid();
    // Backs out by deleting the whole record and its positions whenever a record exists, without
    // consulting roleThatWasAdded; otherwise it only logs.
    if(provisioningRecordExistsForNetid(netid)) {
    	deleteByNetid(pi.getNetid(), netidMakingThisRequest);   	
    	l.info(pi + "provisioning_master record deleted");
    }
    else {
    	l.info(pi + "provisioning_master record already doesn't exist");
    }
}

}
