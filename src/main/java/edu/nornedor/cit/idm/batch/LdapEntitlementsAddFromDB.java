/*
 * Adds database entitlements to Directory people entries that match a uid filter and have a staff
 * or faculty style primary affiliation. process() first calls init() to build the LdapDB and
 * IdMgtDB handles, then runs one Directory search and collects every matching uid into a sorted
 * set. It then reconnects and walks that set one NetID at a time: it reads the entry, checks for a
 * provisioning record and merges the database entitlements into the entry's entitlement attribute.
 * The merge only adds values and never removes them. Per-NetID failures are counted, and the run
 * stops early once fixed limits are passed.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Update LDAP entitlements from DB. 
 * Reads NetIDs from the Directory and adds entitlements to their records based on information that is currently
 * provided in the ProvisioningMaster.
 * All modified records are updated, regardless of when their last update occurred
 */

public class LdapEntitlementsAddFromDB extends BatchJob {
	/**
	 * Date-only pattern; process() formats its start and end times with TIME_FORMAT, not with this
	 * one.
	 */
	public static final String DATE_FORMAT = "yyyyMMdd";
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";
	protected LdapDB ldapDB;
	protected IdMgtDB idMgtDB;
	/**
	 * An LDAP filter fragment such as "(uid=*)", placed first inside the AND filter that process()
	 * builds.
	 */
	protected String uidSearchString;
	
	/**
	 * The argument is stored in uidSearchString. The Directory search in process() joins it with
	 * its affiliation filter.
	 */
	public LdapEntitlementsAddFromDB(String uidSearchString) {
		// The properties file loaded by the superclass is what init() passes to LdapDB and
		// IdMgtDB.
		super("LdapEntitlementsAddFromDB.properties");
		// It has to be set before init(), which passes applicationCode to the IdMgtDB constructor.
		applicationCode = "CV";  // required for constructing IdMgtDB
		this.uidSearchString = uidSearchString;
	}
	
	/**
	 * Instantiate LdapDB and IdMgtDB
	 */
	public boolean init () {
		// LdapDB is built only if super.init() succeeded, and IdMgtDB only if LdapDB reports
		// valid. The first failure leaves later handles unbuilt, and init() returns false.
		String method = programName + ".init: ";
		boolean ok = super.init();
		if (ok) {
			ldapDB = new LdapDB(myProperties);
			if (!ldapDB.isValid()) {
				logger.error(method + "Instantiation of LdapDB failed");
				ok = false;
			}
		}
		if (ok) {
			idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			if (!idMgtDB.isValid()) {
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
				ok = false;
			}
		}
		return ok;
	}
	
	/**
	 * Process the NetIDs in the Directory
	 */
	public boolean process() {
		String method = programName + ".process: ";
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
		String runTime = timeSDF.format(cal.getTime());
		System.out.println("Starting processing at timestamp " + runTime);
		logger.info("Starting processing at timestamp " + runTime);

		boolean ok = true;				
		// process() does its own initialization, so calling init() before process() builds a
		// second pair of datastore handles. When init() fails, process() returns at once and
		// prints no summary.
		ok = init();
		if (!ok) {
			System.err.println("Initialization failed - ending process method");
			logger.error("Initialization failed - ending process method");
			return ok;
		}

		TreeSet <String> dirNetIDs = new TreeSet <String> ();
		SearchResult entry;
		SearchControls ctls = new SearchControls();
		String netID;
		// The counters feed the summary and the stop rules. netidFailCnt, updateErrCnt and
		// noProvRecCnt drive the early exits in the loop. The others are only reported.
		int entryCnt = 0, processCnt = 0, attemptUpdCnt = 0, provRecCnt=0, noProvRecCnt=0, updateCnt=0, noChangeCnt=0, updateErrCnt=0, netidFailCnt=0;

		// With the default argument the filter becomes
		// (&(uid=*)(|(aff=academic)…(aff=temporary))), so an entry must match the uid fragment and
		// at least one of the seven affiliation values.
		String searchFilter = "(&" + uidSearchString + "(|" +
				"(cornelleduprimaryaffiliation=academic)" +
				"(cornelleduprimaryaffiliation=emeritus)" +
				"(cornelleduprimaryaffiliation=exception)" +
				"(cornelleduprimaryaffiliation=faculty)" +
				"(cornelleduprimaryaffiliation=retired faculty)" +
				"(cornelleduprimaryaffiliation=staff)" +
				"(cornelleduprimaryaffiliation=temporary)" +
				"))";

		try {
			logger.info(method + "Searching the Directory with filter " + searchFilter);
			System.out.println(method + "Searching the Directory with filter " + searchFilter);
			NamingEnumeration<SearchResult> nenum = ldapDB.search(DirectoryAttributes.getPeopleOU(), searchFilter, ctls);
			logger.info(method + "Search has completed, storing results");
			System.out.println(method + "Search has completed, storing results");
			// Every search result is counted, and its uid goes into a TreeSet. This sorts the
			// processing order and drops repeated uids.
			while (nenum.hasMore()){
				entry = nenum.next();
				entryCnt++;
				Attributes attrs = entry.getAttributes();
				netID = DirectoryAttributes.getAttributeValue(attrs, "uid");
				dirNetIDs.add(netID);
				if (entryCnt%1000 == 0) {
					System.out.println("Stored " + entryCnt + " NetIDs from the Directory");
				}
			}
			logger.info(method + "Retrieved " + entryCnt + " NetIDs from the Directory");
			System.out.println(method + "Retrieved " + entryCnt + " NetIDs from the Directory");
		} catch (Exception e) {
			ok = false;
			logger.error(method + "Directory search failed after retrieving " + entryCnt + " entries", e);
			System.err.println(method + "Directory search failed after retrieving " + entryCnt + "entries, terminating");
			System.err.println (e);
		}
		
		// A gap between the entry count and the set size means some uid was seen more than once.
		// The run then stops before any update. For example, 5000 entries giving 4998 distinct
		// uids stops the run.
		if (entryCnt != dirNetIDs.size()) {
			ok = false;
			logger.error(method + "entryCnt=" + entryCnt + " but dirNetIDs.size=" + dirNetIDs.size() + ", terminating");
			System.err.println (method + "entryCnt=" + entryCnt + " but dirNetIDs.size=" + dirNetIDs.size() + ", terminating");			
		}
			
		// The per-NetID reads and updates run on a fresh connection, opened after the search
		// enumeration has been used up.
		if (ok) {  // Close and reconnect to the Directory
			logger.info (method + "Closing and reconnecting ldapDB");
			try {
				ldapDB.close();
				ldapDB.connect();
			} catch (FailedToConnectException e) {
				ok = false;
				logger.error(method + "Directory close and reconnect failed", e);
				System.err.println(method + "Directory close and reconnect failed, terminating");
				System.err.println (e);
				e.printStackTrace();
			}			
		}

		Attributes attrs = null;
		LdapModifications mods = null;
		String timestamp;
		
		if (ok) {
			logger.info(method + "Processing " + dirNetIDs.size() + " NetIDs");
			boolean netidOK = false;
			Iterator <String> iter = dirNetIDs.iterator();
			while (iter.hasNext()) { 
			 	netID = iter.next();
		 		processCnt++;
		 		
		 		if (processCnt%100 == 0) {
		 			System.out.println("Processing entry " + processCnt + " of " + entryCnt + ", netID is " + netID);
		 		}
		 		
		 		// The per-NetID flags and handles are reset each time round, so a failure on one
		 		// NetID doesn't carry its state into the next.
		 		netidOK = true;  // until proven otherwise
		 		attrs = null;
		 		mods = null;
		 		ProvisioningRecord dbRec = null;
		 		String ldapKey = null;

				// Read the entry from the Directory
		 		try {
					ldapKey = ldapDB.generateUIDKey(netID);
					attrs = ldapDB.getEntry(ldapKey);
					mods = new LdapModifications (attrs);
				} catch (NamingException ne) {
					System.err.println("NamingException while retrieving record from the Directory for NetID " + netID);
					logger.error("NamingException while retrieving record from the Directory for NetID " + netID, ne);
					ne.printStackTrace(System.err);
					netidOK = false;
					netidFailCnt++;
				} catch (Exception e) {
					System.err.println("Exception while retrieving record for NetID " + netID);
					e.printStackTrace(System.err);
					logger.error("Exception while retrieving record from the Directory for NetID " + netID, e);
					ok = false;
				}
		 		
				if (ok && netidOK) {
					try {
						// Any exception from this lookup counts the NetID as having no
						// provisioning record and skips it. The returned record is not used
						// further.
						dbRec = idMgtDB.getProvisioningRecord(netID);  // only to verify that the netid is in the DB
						provRecCnt++;
					} catch (Exception e) {
						logger.warn(method + "Error doing ProvisioningMaster lookup for " + netID + ", record will not be processed", e);
						noProvRecCnt++;
						netidOK = false;
					}
				}

				if (ok && netidOK) {

					// Recalculate entitlements
					ArrayList<String> dbEntitlements = new ArrayList<String>();
					ArrayList<String> dirEntitlements = new ArrayList<String>();

					logger.info(method + "Recalculating entitlements for " + netID);

					// Pull all of the current entitlements from the database
					try {
						ArrayList<Entitlement> dbEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
						for (Entitlement entitlement : dbEntitlementsRecs) {
							dbEntitlements.add(entitlement.getEntitlement());
						}
						if (logger.isDebugEnabled()) {
							logger.debug(method + netID + ": DB entitlements are " + Common.listToString(dbEntitlements));
						}
					} catch (Exception e) {
						logger.error(method + "Failed to obtain current entitlements from database for " + netID);
						ok = false;
					}
										
					if (ok) {
						try {
							boolean updateThisRecord = false;
							
							// The entry is read again here, and mods is rebuilt from that fresh
							// copy. A missing entry at this point ends the run, unlike the counted
							// read failure above.
							if (ldapDB.exists(ldapDB.generateUIDKey(netID))) {  
								timestamp = DirectoryAttributes.getAttributeTimeStamp();
								attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
								mods = new LdapModifications (attrs);								
								dirEntitlements = DirectoryAttributes.getAttributeValues(attrs,"cornelleduentitlements");
								logger.debug(method + netID + ": Dir entitlements are " + Common.listToString(dirEntitlements));
								
								// dirEntitlements now contains the current DirectoryEntitlements
								// Add each of the new entitlements provided
								for (String dbEntitlement : dbEntitlements) {
									if (!dirEntitlements.contains(dbEntitlement)) {
										updateThisRecord = true;
										logger.debug(method + netID + ": Adding entitlement " + dbEntitlement + " from DB to Directory entitlements");
										dirEntitlements.add(dbEntitlement);
									}
								}
								
								// The flag is set only when at least one DB value was added, so
								// records with nothing new are not written at all.
								if (updateThisRecord) {
									// This creates an attribute which replaces all the old values by the new values
									mods.setModification("cornelleduentitlements", dirEntitlements, false);
																			
									logger.info(method + netID + ": Updating entitlements in the Directory");
									logger.debug(method + netID + ": New Directory entitlements are "+ Common.listToString(dirEntitlements));
									// Set the timestamp when there are entitlements, otherwise clear it
									if (dbEntitlements.size() > 0) {
										mods.setModification("cornelleduentitlementstime", timestamp, false);
									} else {
										mods.clearAttributeValue("cornelleduentitlementstime");
									}
									
									// attemptUpdCnt counts the attempt before the write. If
									// update() throws, the exception handler counts it in
									// updateErrCnt and updateCnt stays unchanged.
									attemptUpdCnt++;  // update being attempted
									ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
									updateCnt++;
									logger.info(method + "Updated " + netID + " in Directory");
								} else {
									logger.info("NetID " + netID + " is on the list but no attributes are being updated");
									noChangeCnt++;
								}
							} else {
								logger.error(method + "Directory entry does not exist for " + netID);
								System.err.println(method + "Directory entry does not exist for " + netID);
								ok = false;
							}
						} catch (Exception e) {
							logger.error(method + "Update of Directory failed for " + netID, e);
							netidOK = false;
							updateErrCnt++;
						}
					}
				}
				if (!ok) {
					System.err.println("Terminating because of errors");
					logger.error("Terminating because of errors");
					break;
				}
				
				// The limits are strict: the run ends on the 11th read failure or the 11th update
				// failure, whichever comes first.
				if (netidFailCnt > 10 || updateErrCnt > 10) {
					System.err.println("Terminating because of failures to read or update Directory records");
					logger.error("Terminating because of failures to read or update Directory records");
					ok = false;
					break;
				}
				
				// Once at least 100 records are processed, quit if more than half of them have no database record
				if (processCnt >= 100 && noProvRecCnt > processCnt/2) {
					System.err.println("Terminating because of the first " + processCnt + " records " + noProvRecCnt + " have no database record");
					logger.error("Terminating because of the first " + processCnt + " records " + noProvRecCnt + " have no database record");
					ok = false;
					break;				
				}
			}
		}

		// Display summary info
		cal = new GregorianCalendar();
		runTime = timeSDF.format(cal.getTime());
		System.out.println("Finished processing at timestamp " + runTime);
		System.out.println("Number of Directory records found: " + entryCnt);
		System.out.println("Number of Directory records attempted to process: " + processCnt);
		System.out.println("Number of Directory records unable to read back: " + netidFailCnt);
		System.out.println("Number of Directory records with DB record: " + provRecCnt);
		System.out.println("Number of Directory records with no DB record: " + noProvRecCnt);
		System.out.println("Number of Directory records with attempted update: " + attemptUpdCnt);
		System.out.println("Number of Directory records updated: " + updateCnt);
		System.out.println("Number of records with no changes: " + noChangeCnt);
		System.out.println("Number of serious errors: " + updateErrCnt);

		logger.info("Finished processing at timestamp " + runTime);
		logger.info("Number of Directory records found: " + entryCnt);
		logger.info("Number of Directory records attempted to process: " + processCnt);
		logger.info("Number of Directory records unable to read back: " + netidFailCnt);
		logger.info("Number of Directory records with DB record: " + provRecCnt);
		logger.info("Number of Directory records with no DB record: " + noProvRecCnt);
		logger.info("Number of Directory records with attempted update: " + attemptUpdCnt);
		logger.info("Number of Directory records updated: " + updateCnt);
		logger.info("Number of records with no changes: " + noChangeCnt);
		logger.info("Number of serious errors: " + updateErrCnt);
		return ok;
	}


	public static void main(String[] args) {
		System.out.println("LdapEntitlementsAddFromDB");
		String uidSearchString = "(uid=*)";
		// Only exactly one non-empty argument narrows the search: "ab12" gives "(uid=ab12)". No
		// argument, an empty one, or two or more all keep "(uid=*)".
		if (args.length == 1) {
			if (args[0].length() > 0) {
				System.out.println("Argument provided is " + args[0] + ", uidSearchString will be (uid=" + args[0] + ")");
				uidSearchString = "(uid=" + args[0] + ")";
			} else {
				System.out.println("No argument value provided, uidSearchString is " + uidSearchString);
			}
		} else {
			System.out.println("No argument provided, uidSearchString is " + uidSearchString);
		}
		LdapEntitlementsAddFromDB me = new LdapEntitlementsAddFromDB(uidSearchString);
		boolean success = me.process();
		System.out.println("All done, success=" + success);
	}

}
