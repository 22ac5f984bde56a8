/*
 * Synchronizes supervisory organizations read from Workday into the org database. init builds and
 * validates three database connections and a Workday client from properties. process then reads
 * job control, loads every database org, and fetches Workday orgs under a synthetic root. It
 * deletes database orgs missing from Workday, then adds or updates each remaining org and
 * reconciles its members, collecting the emplids of touched members into one set that becomes
 * resync change records at the end. Job control and the monitor file are written only if every
 * stage leaves ok true; otherwise a failure email is sent, and process closes all connections
 * before returning.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.data.WdOrgInfo;
import edu.nornedor.cit.idm.data.WdOrgMemberInfo;
import edu.nornedor.cit.idm.data.WdOrgOwnerInfo;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.servers.WorkdayMock;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Result;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extends BatchJob, which supplies the logger, myProperties, programName, applicationCode and the
 * monitor-file, email and properties-file helpers used below.
 */
public class ProcessWDOrgs extends BatchJob {

    // Property keys
    public static final String OrgsToIgnoreKey = "orgsToIgnore";
    /**
     * Only the value "true", compared without regard to case, selects WorkdayMock; an absent
     * property or any other value selects the real Workday client.
     */
    public static final String UseWorkdayMockKey = "useWorkdayMock";
    public static final String NotificationEmailKey = "NotificationEmail";

    // Database interfaces
    protected IdMgtDB idMgtDB;
    /**
     * orgDB holds the org and org-member tables that this job reads, compares against Workday and
     * rewrites.
     */
    protected OrgDB orgDB;
    /**
     * changesDB receives one resync change record per affected emplid and borrows its connection
     * properties from idMgtDB.
     */
    protected ChangesDB changesDB;

    // Retrieves org data from Workday
    protected WorkdayInterface workday;

    // Orgs to ignore
    protected ArrayList<String>orgsToIgnore = new ArrayList<String>();

    // Date parser for input data
    protected SimpleDateFormat sdfIn = null;

    // Last runtime
    protected Date lastRun;
    // This run start time
    protected Date startTime = null;

    // Processing counts
    protected int wdOrgCnt = 0;
    /**
     * All counters start at zero per instance; they are only written to the log when the run
     * finishes with ok still true.
     */
    protected int orgsIgnoredCnt = 0;
    protected int dbOrgCnt = 0;
    protected int orgAddCnt = 0;
    protected int orgUpdCnt = 0;
    protected int orgDelCnt = 0;
    protected int memberAddCnt = 0;
    /**
     * Counts only error-level-3 results from adding members to orgs that already existed; level 3
     * for members of newly created orgs is logged as a warning but not counted here.
     */
    protected int memberAddWarnCnt = 0;
    protected int memberUpdCnt = 0;
    protected int memberDelCnt = 0;
    /**
     * Counts member writes that returned an unhandled error level, plus exceptions while adding
     * members to new orgs; on its own it is logged but does not fail the run.
     */
    protected int errCnt = 0;

    //
    // Constructors
    //

    public ProcessWDOrgs() {
        // Call super class, specifying properties file
        super("ProcessWDOrgs.properties");

        // Set application code
        applicationCode = "WO";
    }

    /**
     * Same as the default constructor but with a caller-chosen properties file; both set
     * application code "WO", which keys job control and is passed to every orgDB write.
     */
    public ProcessWDOrgs(String propertiesFile) {
        // Call super class, specifying properties file
        super(propertiesFile);

        // Set application code
        applicationCode = "WO";
    }

    //
    // Methods
    //

    /*
     * Initialize job
     */
    @Override
    public boolean init() {
        // Each stage below runs only while ok is still true, so the first failure skips all later
        // construction and leaves those fields null.
        boolean ok = true;
        String method = programName + ".init: ";
        // Captured before any data is read; process stores this time, not the end time, in job
        // control.
        startTime = new Date();

        logger.info(method + "Start time=" + startTime
        + ", propertiesFile=" + propertiesFileName);

        // Perform superclass initialization
        ok = super.init();
        // The ignore list is a comma-separated property with entries trimmed and blanks dropped,
        // e.g. " a, ,b " gives [a, b]; an absent property gives an empty list.
        for (String refid : this.myProperties.getProperty(OrgsToIgnoreKey, "").split(",")) {
            if (!refid.trim().isEmpty()) {
                orgsToIgnore.add(refid.trim());
            }
        }

        // Construct and initialize IdMgtDB
        if (ok) {
            // Construct IdMgtDB with this job's application code
            idMgtDB = new IdMgtDB(applicationCode );

            // Initialize
            idMgtDB.setProperties(this.myProperties);
            // A failed validation here leaves orgDB and changesDB unbuilt, which is why
            // persistentClose checks each field for null.
            ok = idMgtDB.isValid();
            if (!ok) {
                logger.error(method + "Instantiating and initializing IdMgtDB failed");
            }
        }

        // Construct and initialize OrgDB
        if (ok) {
            // Construct orgDB
            orgDB = new OrgDB();

            // Initialize
            orgDB.setProperties(this.myProperties);

            // Validate properties
            if (!orgDB.isValid()) {
                logger.error(method + "Instantiating and initializing OrgDB failed");
                ok =false;
            }
        }
        
        if (ok) {
            // Construct changesDB
            changesDB = new ChangesDB();

            // changesDB copies its connection settings from idMgtDB, so it can only be built after
            // idMgtDB has been created and validated.
            changesDB.loadPropertiesFromOtherIdmDbConnection(this.idMgtDB);

            // Validate properties
            if (!changesDB.isValid()) {
                logger.error(method + "Instantiating and initializing ChangesDB failed");
                ok = false;
            }
        }

        if (ok){
            logger.info(method + "Instantiating Workday object");
            //////////////////////////////////////////////////////////////
            // FIRST, determine right workdayService.
            String option = this.myProperties.getProperty(UseWorkdayMockKey);
            logger.info( method + "Property " + UseWorkdayMockKey + "=" + option);
            // A null check comes first so a missing property falls through to the real Workday
            // client rather than throwing.
            if( (option != null) && (option.equalsIgnoreCase("true")) ){
                logger.warn(method + "Using the WorkdayMock implementation of WorkdayInterface");
                this.workday = new WorkdayMock();
            }
            else {
                this.workday = new Workday();
            }

            //////////////////////////////////////////////////////////////
            // SECOND, take values out of properties file and feed that
            // to the workdayService object.
            this.workday.setDomain(this.myProperties.getProperty("wd.domain"));
            this.workday.setTenant(this.myProperties.getProperty("wd.tenant"));
            this.workday.setApiVersion(this.myProperties.getProperty("wd.api_version"));
            this.workday.setSupervisoryOrgEndpoint(this.myProperties.getProperty("wd.supervisoryorg.endpoint_soap"));
            // The login is the username joined to the tenant with "@", e.g. "svc" and "t1" give
            // "svc@t1"; a missing property shows up as the text "null" in the result.
            this.workday.setUsername(this.myProperties.getProperty("wd.username")+"@"+this.myProperties.getProperty("wd.tenant"));
            this.workday.setPassword(this.myProperties.getProperty("wd.password"));
        }


        // Retrieve connection
        if (ok) {
            try {
                // Connections are opened and then pinged once; the summed ping result is ignored,
                // and only a thrown exception makes init fail.
                persistentConnect();
                ping();
            } catch (Exception e) {
                logger.error(method + "error during connect or ping: " +  e , e);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Connects in a fixed order; if one connect throws, the ones after it stay unconnected and the
     * exception goes to the caller.
     */
    public void persistentConnect() throws Exception {
        idMgtDB.persistentConnect();
        orgDB.persistentConnect();
        changesDB.persistentConnect();
    }

    /**
     * Tolerates a partial init by closing only the connections whose objects were built.
     */
    public void persistentClose() {
        if (idMgtDB != null) {
            idMgtDB.persistentClose();
        }
        if (orgDB != null) {
            orgDB.persistentClose();
        }
        if (changesDB != null) {
            changesDB.persistentClose();
        }
    }

    /**
     * Returns the sum of the three ping results and logs each one separately; any exception from a
     * ping goes to the caller.
     */
    public int ping() throws Exception{
        int ret = 0;

        ret += idMgtDB.ping();
        logger.info("ping idMgtDB: "+ ret);

        int tmp = orgDB.ping();
        ret += tmp;
        logger.info("ping orgDB: "+ tmp);

        tmp = changesDB.ping();
        ret += tmp;
        logger.info("ping changesDB: "+ tmp);

        return ret;
    }

    /*
     * Main process
     */
    @Override
    public boolean process() {

        String method = programName + ".process: ";
        // process runs init itself, so main only sets the properties file before calling process.
        boolean ok = init();

        // Construct JobControl from super class, initialize it and read current runtime info
        if (ok) {
            logger.info(method + "Initialization succeessful, "
                    + "constructing job control information");
            logger.info(method + "Current start time is " + startTime);

            try {
                // In the code shown, the job control row is read only to log the last run time; a
                // read failure still fails the run.
                JobControl jobControl = idMgtDB.getJobControl(applicationCode);
                lastRun = jobControl.getRunTimeDate();
                logger.info(method + "Last runtime from JobControl is " + lastRun);
            } catch ( Exception w ) {
                logger.error(method + "Failed to read last runtime from JobControl", w);
                ok = false;                
            }
        }

        // Read org records from OrgDB
        HashMap<String, OrgRecord> dbOrgRecords = new HashMap<String, OrgRecord>(); 
        if (ok) {
            try {
                // The returned map is keyed by refid, matching the keys of wdOrgsUsed so the two
                // key sets can be compared directly.
                dbOrgRecords = orgDB.getOrgs();
                dbOrgCnt = dbOrgRecords.size();
            }
            catch (Exception e) {
                logger.error(method + "Exception reading Org records from OrgDB", e);
                ok = false;
            }
        }

        // Read org records from Workday;  treat them as a tree rooted in an implied 'cuniv' node
        ArrayList<WdOrgInfo> wdLookupResult = new ArrayList<WdOrgInfo>();
        // Both collections start empty even when init failed, so later stages skipped by ok see
        // empty data. The emplid set deduplicates, so a person touched by several orgs gets a
        // single resync record.
        HashMap<String, WdOrgInfo> wdOrgsUsed = new HashMap<String, WdOrgInfo>();
        Set<String> emplidsOfOrgMembersWhoNeedResynced = new HashSet<String>();
        
        if (ok) {
            logger.info(method + "Adding cuniv org as root to Workday search results");
            // The synthetic root is never fetched from Workday but always sits in wdOrgsUsed. It
            // therefore goes through the same add and update path as real orgs and is never chosen
            // for deletion. Its empty owner and member lists are needed because the sync loop
            // iterates both.
            WdOrgInfo root = new WdOrgInfo();
            root.setActive(true);
            root.setDescription("Example Institution");
            root.setLevel_from_top(0);
            root.setName("Example Institution");
            root.setRefid("cuniv");
            root.setOrgCode("cuniv");
            root.setSubtype("ROOT");
            root.setOwners(new ArrayList<WdOrgOwnerInfo>());
            root.setMembers(new ArrayList<WdOrgMemberInfo>());
            wdOrgsUsed.put(root.getRefid(), root);
            try {
                logger.info(method + "Invoking Workday.lookupSupervisoryOrg");
                wdLookupResult = workday.lookupSupervisoryOrg();
                wdOrgCnt = wdLookupResult.size();
                logger.info(method + "Workday contains " + wdOrgCnt + " orgs");

                Iterator<WdOrgInfo> it = wdLookupResult.iterator();
                int orgsProcessed = 0;
                int orgsMissingRefID = 0;
                int membersMissingEmplID = 0;
                int orgsWithMemberIssues = 0;
                
                // First pass only filters and validates the Workday orgs; no database writes
                // happen until the whole list has been checked.
                while (it.hasNext()){
                    WdOrgInfo orgInfo = it.next();
                    orgsProcessed ++;

                    // Orgs without a refid are logged and skipped; orgsMissingRefID is counted but
                    // not used to fail the run.
                    if ((orgInfo.getRefid() == null) || (orgInfo.getRefid().equals(""))){
                        orgsMissingRefID ++;
                        logger.error(method + "Org with name " + orgInfo.getName() + " has no RefID");
                        continue;
                    }
                    // else, Org has a RefID
                    else {

						// Don't use orgs in orgsToIgnore list
						if ( orgsToIgnore.contains(orgInfo.getRefid()) ){
							// An ignored org never reaches wdOrgsUsed, so if its refid already
							// exists in the database, the delete phase treats it as gone from
							// Workday and removes it.
							logger.info(method + "Org " + orgInfo.getRefid() + " ignored because it appears in the " + OrgsToIgnoreKey + " property");
							orgsIgnoredCnt ++;
							continue;
						}

                        // top-level orgs without a superior refid are attached to the root
                        if (orgInfo.getLevel_from_top() == 1
                            && (orgInfo.getSuperior_refid() == null
                                || orgInfo.getSuperior_refid().equals(""))) {
                            // Level-1 orgs with no superior are hung under the root, so every
                            // top-level org in the database gets "cuniv" as its parent.
                            orgInfo.setSuperior_refid(root.getRefid());
                        }

                        // Record it in wdOrgsUsed
                        wdOrgsUsed.put(orgInfo.getRefid(), orgInfo);
                                                
                        // Check for members with null emplids
                        ArrayList<WdOrgMemberInfo> members = orgInfo.getMembers();
                        // The missing-emplid counter is reset for each org, so the check that
                        // follows judges orgs one at a time.
                        Iterator<WdOrgMemberInfo> membersIt = members.iterator();
                        membersMissingEmplID = 0;
                        
                        while (membersIt.hasNext()) {
                            WdOrgMemberInfo member = membersIt.next();
                            if ((member.getEmplid() == null) || (member.getEmplid().equals(""))){
                                membersMissingEmplID ++;
                            }
                        }
                        // An org counts as having member issues only with more than one member and
                        // more than one blank emplid: 3 members with 2 blank counts, while 1
                        // member with 1 blank or 5 members with 1 blank do not.
                        if ((members.size() > 1) && (membersMissingEmplID > 1)){
                            logger.error(method + "Org " + orgInfo.getRefid() + " has " +  membersMissingEmplID + " members with no EmplID");
                            orgsWithMemberIssues ++;
                        }
                    }
                }  // end for each org

                // Limit on orgs with member errors
                if ((orgsWithMemberIssues > 3)){
                    // Checked only after every org is scanned: four or more problem orgs skip the
                    // whole sync, while exactly three still proceed.
                    logger.error(method + "Number of orgs with member issues: " + orgsWithMemberIssues);
                    ok = false;
                }
            }
            catch (WebServiceException wse) {
                // A web service failure leaves wdOrgsUsed holding just the root, but ok is false
                // so the sync below never acts on it.
                logger.error(method + "Failed to read Supervisory Orgs from Workday", wse);
                ok = false;
            }
        } // end if read wd orgs

        // Iterate wdOrgsUsed refids, checking off org/org members present in the database for particular Org
        if (ok) {
            // TreeSet copies give sorted iteration and let removeAll change the copy without
            // touching either map.
            Set<String> dbRefIDs = new TreeSet<String>(dbOrgRecords.keySet());
            Set<String> wdRefIDs = new TreeSet<String>(wdOrgsUsed.keySet());
            
            // Delete orgs from database that are not in workday
            dbRefIDs.removeAll(wdRefIDs);
            logger.info(method + "Database contains " + dbRefIDs.size()
                        + " orgs that are no longer in Workday");
            Iterator<String> deletes = dbRefIDs.iterator();
            // One failed delete sets ok false but the loop keeps going, and the add and update
            // phase below still runs; job control is then not updated.
            while (deletes.hasNext()) {
                String refID = deletes.next();
                try {
                    // snapshot members of this to-be-deleted org so they can be re-synced after the delete
                    ArrayList<OrgMemberRecord> membersOfDeletedOrg = orgDB.getOrgMembers(refID);
                    orgDB.deleteOrg(refID);
                    // Keeps the in-memory map consistent with the database; the add and update
                    // loop walks only Workday refids, so it never looks up these keys.
                    dbOrgRecords.remove(refID);
                    logger.info(method + "Successfully deleted org " + refID + " from database");
                    orgDelCnt ++;
                    logger.info(method + "enqueueing deleted org " + refID + " members for resync: " + membersOfDeletedOrg.size());
                    for (OrgMemberRecord aMember : membersOfDeletedOrg) {
                        emplidsOfOrgMembersWhoNeedResynced.add(aMember.getEmplid());
                    }
                }
                catch (Exception e) {
                    logger.error(method + "Failed to delete org " + refID, e);
                    ok = false;
                }
            }
            
            // Now, iterate the workday orgs tree and make database contain whatever differs from what Workday contains
            Iterator<String> wdLookupIt = wdRefIDs.iterator();
            logger.debug(method + "Processing Workday lookup results");
            while (wdLookupIt.hasNext()){
                String currentRefID = wdLookupIt.next();
                logger.debug(method + "Current RefID is " + currentRefID);
                WdOrgInfo wdOrgInfo = wdOrgsUsed.get(currentRefID);

                // Reset variables
                ArrayList<OrgMemberRecord> dbOrgMembers = new ArrayList<OrgMemberRecord>();
                HashMap<String, OrgMemberRecord> dbMembers = new HashMap<String, OrgMemberRecord>();

                // This is the org's own list, so appending the manager below also changes the
                // WdOrgInfo held in wdOrgsUsed.
                ArrayList<WdOrgMemberInfo> wdOrgMembers = wdOrgInfo.getMembers();

                // Add manager to this array (may have a manager, but have no direct reports)
                logger.debug(method + "WD Org " + currentRefID + " has " + wdOrgMembers.size() + " members not including manager");
                // The manager is added as an extra member carrying only refid and emplid, so an
                // org with a manager but no reports still gets one member row; a blank manager
                // emplid is dropped by the filter below.
                WdOrgMemberInfo manager = new WdOrgMemberInfo();
                manager.setRefid(currentRefID);
                manager.setEmplid(wdOrgsUsed.get(currentRefID).getManager_emplid());
                wdOrgMembers.add(manager);

                HashMap<String, WdOrgMemberInfo> wdMembers = new HashMap<String, WdOrgMemberInfo>();
                Iterator<WdOrgMemberInfo> wdOrgMembersIt = wdOrgMembers.iterator();
                // Keys by emplid, so a duplicate keeps the last entry; because the manager is
                // appended last, a member who is also the manager ends up as the nameless manager
                // entry.
                while ( wdOrgMembersIt.hasNext() ) {
                    WdOrgMemberInfo w = wdOrgMembersIt.next();
                    if ((w.getEmplid() != null) && (!w.getEmplid().equals(""))) {
                        logger.debug(method + "Adding member " + w.getEmplid() + " to wdMembers for org " + currentRefID);
                        wdMembers.put(w.getEmplid(), w);
                    } else {
                        logger.debug(method + "Did not add null member " + w.getEmplid() + " to org " + currentRefID);
                    } 
                }
                if (wdMembers.size()==0){
                    // With no usable emplid left, the list is emptied.
                    logger.debug(method + "Org " + currentRefID + " has no non-null members, clearing wdOrgMembers");
                    wdOrgMembers = new ArrayList<WdOrgMemberInfo>();
                }

                // Owners
                ArrayList<WdOrgOwnerInfo> wdOrgOwners = wdOrgInfo.getOwners();
                // Make owner list like member list
                HashMap<String, WdOrgOwnerInfo> wdOwners = new HashMap<String, WdOrgOwnerInfo>();
                Iterator<WdOrgOwnerInfo> wdOrgOwnersIt = wdOrgOwners.iterator();
                while (wdOrgOwnersIt.hasNext()) {
                    WdOrgOwnerInfo w = wdOrgOwnersIt.next();
                    if ((w.getEmplid() != null) && (!w.getEmplid().equals("")))
                        wdOwners.put(w.getEmplid(), w);
                }
                // if there's nothing valid, reset wdOrgOwners to be empty array list, rather than the non-null one that's full of null
                if (wdOwners.size() ==0) {
                    logger.debug(method + "Org " + currentRefID + " has no non-null owners, clearing wdOrgOwners");
                    wdOrgOwners = new ArrayList<WdOrgOwnerInfo>();
                }


                // direct members of any org need to go through resync if org record changes AT ALL (and by relation, if emplid is added, removed, or updated)
                boolean resyncDirectOrgMembersOfThisOrg = false; 
                
                // Orgs already in the database are compared field by field and members reconciled;
                // orgs not present are created with all their members.
                if (dbOrgRecords.containsKey(currentRefID)) {
                    // Org record exists in DB

                    // Update changed fields in database
                    OrgRecord dbOrg = dbOrgRecords.get(currentRefID);
                    OrgRecord resultOrg = null;
                    // Name and org code are truncated exactly as buildOrgRecord does, so a Workday
                    // name longer than 150 characters does not look like a change on every run.
                    // Any single difference rebuilds and writes the whole record.
                    if (
                            ( dbOrg.getRefid().equals(wdOrgInfo.getRefid()) &&
                                (dbOrg.getManager_emplid().equals(wdOrgInfo.getManager_emplid())) &&
                                (dbOrg.getManager_position().equals(wdOrgInfo.getManager_positionid())) &&
                                (dbOrg.getName().equals(Common.truncateString(wdOrgInfo.getName(),150))) &&

                                // TODO: workday null descr in db equiv to empty string?
                                (dbOrg.getDescription().equals(wdOrgInfo.getDescription())) &&

                                (dbOrg.getOrganization_code().equals(Common.truncateString(wdOrgInfo.getOrgCode(),20))) &&
                                // unit_code is not compared
                                (dbOrg.getSubtype().equals(wdOrgInfo.getSubtype())) &&
                                (dbOrg.getSuperior_refid().equals(wdOrgInfo.getSuperior_refid())) &&
                                (dbOrg.getLevel_from_top() == wdOrgInfo.getLevel_from_top())
                            )
                              ) {
                        // none of the checked fields differ, no db update needed
                        resultOrg = dbOrg;
                    } else {
                        // db orgRecord differs from orgInfo structure
                        // first build new OrgRecord
                        resultOrg = buildOrgRecord(wdOrgInfo);
                        // If the update throws, the resync flag stays false and ok turns false,
                        // but member reconciliation below still runs for this org.
                        try {
                            logger.debug(method + "Updating org " + resultOrg.toString());
                            orgDB.updateOrg(resultOrg, applicationCode );
                            logger.info(method + "Successfully updated org in database: " + resultOrg);
                            orgUpdCnt ++;
                            resyncDirectOrgMembersOfThisOrg = true;
                        }   catch (Exception e) {
                            logger.error(method + "Failed to update database for org " + resultOrg, e);
                            ok = false;
                        }
                    }

                    // Every exception not caught by an inner write handler lands in the catch at
                    // the end of this block, abandoning the rest of this org's member sync.
                    try {
                        // Now, get a list of dbmembers for the org, eliminating dbmembers no longer in wdmembers,
                        // and adding wdmembers not already appearing in dbmembers
                        
                        // read members of this org from the database
                        dbOrgMembers = orgDB.getOrgMembers(currentRefID);
                        logger.debug(method + "Org " + currentRefID + " has " + dbOrgMembers.size() + " members");
                        
                        // convert the resulting dbOrgMembers to a dbMembers map of {emplID->orgMemberRecord}
                        Iterator<OrgMemberRecord> dbOrgMembersIt = dbOrgMembers.iterator();
                        while (dbOrgMembersIt.hasNext()){
                            OrgMemberRecord om = dbOrgMembersIt.next();
                            // Keys database members by emplid so they can be set-compared with the
                            // Workday emplids.
                            dbMembers.put(om.getEmplid(), om);
                        }
                        
                        // dbEmplIDs contains emplids of members in org in orgMember table
                        Set<String> dbEmplIDs = new TreeSet<String>(dbMembers.keySet());

                        logger.debug(method + "Org " + currentRefID + " size of dbEmplIDs keyset is " + dbEmplIDs.size() );

                        // Queues members as read before any membership change, so members about to
                        // be removed are resynced too when the org record changed.
                        if (resyncDirectOrgMembersOfThisOrg) {
                            logger.info(method + "Org " + currentRefID + " changed; queueing member emplids for resync: " + dbEmplIDs.size());
                            emplidsOfOrgMembersWhoNeedResynced.addAll(dbEmplIDs);
                        }

                        // wdEmplIDs contains emplids from workday lookup on org
                        Set<String> wdEmplIDs = new TreeSet<String>(wdMembers.keySet());  // EmplIDs of WD Members
                        logger.debug(method + "Org " + currentRefID + " size of wdEmplIDs keyset is " + wdEmplIDs.size() );

                        // dbEmplIDs now contains only those members in db org not in Workday
                        dbEmplIDs.removeAll(wdEmplIDs);

                        // Now delete them from the database
                        OrgMemberRecord om = null;
                        WdOrgMemberInfo wm = null;
                        Iterator<String> emplIDDeletesIt = dbEmplIDs.iterator();
                        while (emplIDDeletesIt.hasNext()) {
                            String emplID = emplIDDeletesIt.next();
                            try {
                                om = dbMembers.get(emplID);
                                // Member deletions add nothing to the resync set, unlike org
                                // deletions above; a failed delete leaves the member in dbMembers.
                                orgDB.deleteOrgMember(om, applicationCode );
                                // TODO: See if pattern like org deletion can be used here, where memberInfo is collected but a queue event is NOT added
                                dbMembers.remove(emplID);
                                logger.info(method + "Successfully deleted org member from database: " + om);
                                memberDelCnt ++;
                            }   catch (Exception e) {
                                logger.error(method + "Failed to delete member " + om, e);
                                ok = false;
                            }
                        }

                        // Now add any members in wdEmplIDs not already in dbEmplIDs (updated list)
                        // Rebuild the dbEmplIDs since members may have been removed
                        dbEmplIDs = new TreeSet<String>(dbMembers.keySet());  // EmplIDs of Members
                        Iterator<String> wdEmplidIt = wdEmplIDs.iterator();
                        while ( wdEmplidIt.hasNext() ) {
                            String wdEmplID = wdEmplidIt.next();
                            // Continuing the example, D takes this add branch, while B and C go to
                            // the existing-member branch.
                            if (!dbMembers.containsKey(wdEmplID)){
                                // Need to add the member
                                wm = wdMembers.get(wdEmplID);
                                om = new OrgMemberRecord();
                                // For regular members the refid comes from Workday's member data;
                                // for the synthetic manager entry it is currentRefID.
                                om.setRefid(wm.getRefid());
                                om.setEmplid(wm.getEmplid());
                                om.setName(wm.getName());

                                // set position, if this member is the org's manager
                                // TODO: what about managers who are owners, or stuff like this?
                                if (om.getEmplid().equals(wdOrgInfo.getManager_emplid())) {
                                    om.setPosition(wdOrgInfo.getManager_positionid());
                                }

                                try {
                                    // The result's error level decides the outcome; an exception
                                    // from the call fails the whole run, unlike a bad error level.
                                    Result r = orgDB.addOrgMember(om, applicationCode );
                                    // Level 3 counts only as a warning. Levels 0 and 2 are logged
                                    // as processed and the member is queued for resync. Any other
                                    // level adds to errCnt.
                                    if(r.getErrLevel() == 3){
                                        // no matching provisioning_position, e.g. a student job; logged as info only
                                        logger.info("failed to add org member on account of missing provisioning_position; probably this is a student job. " + om + " -- " + r.getMessage());
                                        memberAddWarnCnt ++;
                                    }
                                    else if ((r.getErrLevel() == 0) || (r.getErrLevel() == 2)) {

                                        logger.info(method + "Successfully processed new org member against database: " + om);

                                        // queue the new member for resync
                                        emplidsOfOrgMembersWhoNeedResynced.add(om.getEmplid());
                                        memberAddCnt ++;
                                    }
                                    else {
                                        logger.error(method + "Failed to add member " + om.getEmplid() +
                                                " to database for org " + wdOrgInfo.getRefid() + 
                                                " - " + r.getMessage() );
                                        errCnt ++;
                                    }
                                } catch (Exception e) {
                                    logger.error(method + "Failed to add org member " + om, e);
                                    ok = false;
                                }
                            } 
                            else {
                                om = dbMembers.get(wdEmplID);
                                // if there's a null or empty position or orgrole, update it from whatever's present
                                if (om.getPosition() == null || (om.getPosition()!= null && om.getPosition().trim().equals("")) ||
                                    om.getType() == null || (om.getType() != null && om.getType().trim().equals("")))
                                {
                                    wm = wdMembers.get(wdEmplID);
                                    om.setRefid(wm.getRefid());
                                    om.setEmplid(wm.getEmplid());
                                    om.setName(wm.getName());
                                    
                                    // TODO: what about managers who are owners, or stuff like this?
                                    if (om.getEmplid().equals(wdOrgInfo.getManager_emplid())) {
                                        om.setPosition(wdOrgInfo.getManager_positionid());
                                    }
                                    try {
                                        Result ret = orgDB.updateOrgMember(om, applicationCode );
                                        // Levels 0 and 2 count as updated and level 3 only logs a
                                        // warning; any other level adds to errCnt without failing
                                        // the run.
                                        if ( (ret.getErrLevel() == 0) || (ret.getErrLevel() == 2) ) {
                                            logger.info(method + "Successfully updated org member in database: " + om);
                                            memberUpdCnt ++;
                                        } else if ( ret.getErrLevel() == 3) {
                                            logger.warn(method + "Failed to update member " + om.getEmplid() +
                                                    " in database for org " + wdOrgInfo.getRefid() + 
                                                    " - " + ret.getMessage() );
                                        } else {
                                            logger.error(method + "Failed to update member " + om.getEmplid() +
                                                    " in database for org " + wdOrgInfo.getRefid() + 
                                                    " - " + ret.getMessage() );
                                            errCnt ++;
                                        }
                                    } catch (Exception e) {
                                        logger.error(method + "Failed to update org member " + om, e);
                                        ok = false;
                                    }
                                }
                            }                           
                        } // end while adding members to dbMembers
                    } catch (Exception e) {
                        // Reached mainly when reading the database members fails, since each
                        // member write has its own handler.
                        logger.error(method + "Failed to read members from database for org " + wdOrgInfo.getRefid(), e);
                        ok = false;
                    }
                }
                // OrgRefID is not in database, Add org and members
                else  {
                    // Build OrgRecord
                    OrgRecord org = buildOrgRecord(wdOrgInfo);
                    boolean orgAdded = false;

                    // Try to add
                    try {
                        orgDB.createOrg(org, applicationCode);
                        logger.info(method + "Added org to database: " + org);
                        orgAddCnt ++;
                        orgAdded = true;
                    } catch (Exception e) {
                        logger.error(method + "Failed to add org to database: " + org, e);
                        ok = false;
                    }

                    // Process members if org add Successful
                    if (orgAdded) {
                        // If there are members, add them as well
                        logger.info(method + "New org " + org.getRefid() + " has " + wdMembers.size() + " members");

                        // Members for new org not yet present in database
                        Iterator<WdOrgMemberInfo> wdOrgmMembersIt = wdMembers.values().iterator();
                        // Members come from the filtered wdMembers map, manager included; on this
                        // path no position is set and refid is always the org's own.
                        while (wdOrgmMembersIt.hasNext()){
                            WdOrgMemberInfo wdMemberInfo = wdOrgmMembersIt.next();
                            OrgMemberRecord orgMember = new OrgMemberRecord();
                            orgMember.setRefid(wdOrgInfo.getRefid());
                            orgMember.setEmplid(wdMemberInfo.getEmplid());
                            orgMember.setName(wdMemberInfo.getName());

                            try {
                                Result ret = orgDB.addOrgMember(orgMember, applicationCode);
                                if ( (ret.getErrLevel() == 0) || (ret.getErrLevel() == 2) ) {
                                    logger.info(method + "Added new org member to database: " + orgMember);
                                    memberAddCnt ++;

                                    // Each newly added member of a new org is queued for resync.
                                    emplidsOfOrgMembersWhoNeedResynced.add(orgMember.getEmplid());
                                } else if ( ret.getErrLevel() == 3) {
                                    logger.warn(method + "Failed to add member " + orgMember.getEmplid() +
                                            " to database for org " + wdOrgInfo.getRefid() + 
                                            " - " + ret.getMessage() );
                                } else {
                                    logger.error(method + "Failed to add member " + orgMember.getEmplid() +
                                            " to database for org " + wdOrgInfo.getRefid() + 
                                            " - " + ret.getMessage() );
                                    errCnt ++;
                                }
                            } catch (Exception e) {
                                logger.error(method + "Failed to add member " + orgMember.getEmplid() +
                                        " to database for org " + wdOrgInfo.getRefid(), e);
                                // Unlike the existing-org path, an exception here both adds to
                                // errCnt and fails the run.
                                errCnt ++;
                                ok = false;
                            }
                        }
                    }
                }
                
            } // end while loop iterating following list of refids

            // queue up resync events for all emplids of org members of orgs which have changed
            if (emplidsOfOrgMembersWhoNeedResynced.size() > 0) {
                // Resync records are written once, after every org is processed; errors here are
                // logged but do not change ok, so job control can still advance.
                int errorsAddingResyncMemberEvents = enqueueResyncEventsForEmplids(emplidsOfOrgMembersWhoNeedResynced);
                if ((errorsAddingResyncMemberEvents) > 0) {
                    logger.error(method + "while trying to add provisioning_changes for emplids whose orgs changed, encountered errors: " + errorsAddingResyncMemberEvents);
                }
            }

        } // end if (ok) for iterating over the workday list

        // If processing successful, update JobControl
        if (ok) {
            logger.info(method + "Updating JobControl");

            // Job control is written only after a fully successful sync and carries this run's
            // start time, so a failed run leaves the previous time in place.
            JobControl jobControl = new JobControl();
            jobControl.setApp(this.applicationCode);
            jobControl.setRunTime(Common.getJobControlTimestamp(this.startTime));
            jobControl.setJobControl(Common.getTimeStamp(this.startTime));
            jobControl.setMessage(Common.ERRMESSAGE[0]);

            try {
                logger.info(method + "Attempting to write JobControl");
                this.idMgtDB.writeJobControl(jobControl);
                logger.info(method + "Successfully updated JobControl");
            }
            catch (Exception e) {
                logger.error(method + "Failed to update JobControl", e);
                ok = false;
            }
        }
        else {
            logger.info(method + " Processing failed, JobControl not updated");
        }

        // If all successful, write monitor file
        if (ok) {
            try {
                // The monitor file comes after job control, so its presence implies job control
                // was updated.
                writeMonitorFile(programName + " successfully completed at " + Common.getTimeStamp());
            } catch (Exception e) {
                logger.error(method + "Exception attempting to write monitor file", e);
                ok = false;
            }
        }

        // If successful, log job statistics
        if (ok) {
            logger.info(method + "Successfully completed");
            logger.info(method + "Number of orgs found in WD was " + wdOrgCnt);
            logger.info(method + "Number of orgs found in db was " + dbOrgCnt);
            logger.info(method + "Number of orgs added to db was " + orgAddCnt);
            logger.info(method + "Number of orgs updated in db was " + orgUpdCnt);
            logger.info(method + "Number of orgs deleted from db was " + orgDelCnt);
            logger.info(method + "Number of members added to db was " + memberAddCnt);
            logger.info(method + "Number of warnings while adding members (student jobs?) was " + memberAddWarnCnt);
            logger.info(method + "Number of members updated in db was " + memberUpdCnt);
            logger.info(method + "Number of members deleted from db was " + memberDelCnt);
            logger.info(method + "Number of write failures: " + errCnt);
        }
        // If not successful then send failure notification
        else {
            // Any failure, including a failed monitor-file write, leads to a single email naming
            // the config.
            logger.info(method + "Failed, sending Email notification");

            // Build email
            StringBuffer body = new StringBuffer();
            body.append(programName + ": Job failed at " + Common.getTimeStamp(new Date())
                    + " for config=" + this.getConfig());

            // Send
            sendEmail(body.toString());
        }
        // Connections are closed on success and failure alike; the null checks in persistentClose
        // cover a partial init.
        this.persistentClose();

        logger.info(method + "Completed, ok=" + ok);
        return ok;
    }

    /**
     * Builds one change record per emplid with source "W", a shared effective date and a fixed
     * business process type. Each failure is logged and counted rather than thrown, so one bad
     * emplid does not stop the rest; the count is returned.
     */
    public int enqueueResyncEventsForEmplids(Set<String> emplidsOfOrgMembersWhoNeedResynced) {
        logger.info("identified emplids who need sunOne to be resynced due to org change, about to enqueue provisioning_changes for them: " + emplidsOfOrgMembersWhoNeedResynced.size());
        Date now = new Date();
        int errorsAddingResyncMemberEvents = 0;

        for (String thisEmplid : emplidsOfOrgMembersWhoNeedResynced) {
            try {
                WDChange resyncThisMemberEvent = new WDChange();
                resyncThisMemberEvent.setEmplID(thisEmplid);
                resyncThisMemberEvent.setSource("W");
                resyncThisMemberEvent.setEffdt(now);
                resyncThisMemberEvent.setBusinessProcessType("IdM Orgs Resync");

                changesDB.tryToAddChange(resyncThisMemberEvent);
                logger.info("added resync event for member emplid " + thisEmplid);
            } catch (Exception e) {
                logger.error(" - Error trying to add a resync change for emplid: " + thisEmplid + " -- " + e, e);
                errorsAddingResyncMemberEvents++;
            }
        }

        return errorsAddingResyncMemberEvents;
    }

    /**
     * Copies Workday org fields into a new OrgRecord, truncating name to 150 and org code to 20
     * characters, deriving a unit code and marking the state "A".
     */
    public OrgRecord buildOrgRecord(WdOrgInfo wdOrgInfo){
        OrgRecord orgRecord = new OrgRecord();

        orgRecord.setRefid(wdOrgInfo.getRefid());
        orgRecord.setManager_emplid(wdOrgInfo.getManager_emplid());
        orgRecord.setManager_position(wdOrgInfo.getManager_positionid());

        // Name is limited to 150 characters
        if (wdOrgInfo.getName().length() > 150) {
            logger.error(wdOrgInfo.getRefid() + ": Org name exceeds maximum of 150, truncating");
            orgRecord.setName(Common.truncateString(wdOrgInfo.getName(), 150));
        } else {
            orgRecord.setName(wdOrgInfo.getName());
        }
        
        orgRecord.setDescription(wdOrgInfo.getDescription());
        
        if (wdOrgInfo.getOrgCode().length() > 20) {
            logger.error(wdOrgInfo.getRefid() + ": Org orgCode exceeds maximum of 20, truncating");
            orgRecord.setOrganization_code(Common.truncateString(wdOrgInfo.getOrgCode(), 20));
        } else {
            orgRecord.setOrganization_code(wdOrgInfo.getOrgCode());
        }

        // Derive unit code from the part of the name before the first " - " (or else "-"),
        // limited to 10 characters
        if (wdOrgInfo.getName() != null) {
            String work = wdOrgInfo.getName();
            String delim = null;
            if (work.contains(" - ")) {
                delim = " - ";
            }
            else if (work.contains("-")) {
                delim = "-";
            }
            
            if (delim != null) {
                int i = Math.min(work.indexOf(delim), work.length());
                // Unit code is the text before the delimiter capped at 10 characters: "ABC -
                // Finance" gives "ABC", and "Engineering-Dept" gives "Engineerin". A name starting
                // with the delimiter, or with no dash at all, leaves unit code unset.
                i = Math.min(i, 10); // max size
                if (i > 0)
                    orgRecord.setUnit_code(work.substring(0, i).trim());
            }
        }
        orgRecord.setSubtype(wdOrgInfo.getSubtype());
        orgRecord.setSuperior_refid(wdOrgInfo.getSuperior_refid());
        // Mark org active
        orgRecord.setState("A");
        orgRecord.setLevel_from_top(wdOrgInfo.getLevel_from_top());

        return orgRecord;
    }

    /*
     * Batch driver
     */
    public static void main(String[] args) {
        // Instantiate and run
        ProcessWDOrgs me = new ProcessWDOrgs();
        // An optional first argument replaces the default properties file before process runs.
        if (args.length>0) {
            me.setPropertiesFile(args[0]);
        }
        boolean ok = me.process();

        // All done
        me.logger.info(me.programName + " Start time: " + me.startTime);
        me.logger.info(me.programName + " End time:   " + (new Date()));
        System.out.println("All done.");
        // Exit status 0 reports success; 2000 reports any failure.
        if (ok) {
            System.exit(0);
        }
        else {
            System.exit(2000);
        }
    }
}
