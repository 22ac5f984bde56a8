/*
 * Drains a queue of person-change events by syncing or provisioning each affected person, then
 * marks their queued changes processed. process() first buckets the loaded events into shared sets
 * by emplid or netid. It handles the emplids, then the netids, then the emplids rejected by the
 * format check. One attempt counter and one error counter limit the whole run. Future hire dates,
 * future job end dates and retired-faculty or emeritus flag changes are turned into new resync
 * events in the changes store. The store, provisioner and cached lookup are opened at the start of
 * each run and closed in its finally block.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.data.WdRetiredFacultyInfo;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.Lookupable;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayRecordLockedException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the queued WDChanges records that need syncing and calls the provisioner
 * for each one, even if not actually needing provisioning.
 */
public class PersonRecordChangeQueueSyncer {

  /**
   * Does the provisioning and additive sync, and supplies the live lookup used when cached Workday
   * data is not wanted.
   */
  private Provisioner prov = null;
  
  /**
   * Comes from the provisioner, so both share its lookup configuration.
   */
  private Lookupable lookup = null; //for looking up records without using cached workday data
  private Lookupable lookupWithWorkdayCached = null; //for looking up records using cached workday data
  
  /**
   * Writes netid and cuas values back into Workday after a successful emplid sync.
   */
  private Workday workday = null;  
  //provisioning db, used to write the retired faculty/emeritus flags
  private IdMgtDB idm = null;
  /**
   * Source of the queued changes and target of every "mark processed" and "add resync event" call.
   */
  private ChangesDB changesDb = null;
  /**
   * Taken from the IdM database and passed as the requester to the provisioning, sync and
   * mark-processed calls in process().
   */
  private String idmAppCode = "";
 
  /**
   * Must be set, directly or from the DB queue, before process() runs, because process() iterates
   * it without a null check.
   */
  private List<WDChange> changesToProcess = null;
  
  /**
   * Caps emplid and netid attempts together, because both loops increment the same numAttempts
   * counter.
   */
  private int maxChangesToProcess = 50000;
  /**
   * Processing aborts with an exception once numErrors goes above this value, so at most eleven
   * errors are logged with the default of 10.
   */
  private int maxErrorsBeforeAborting = 10;  
  
  /**
   * Read by the lookups and by connect and ping, so changing it between persistentConnect() and
   * process() can leave the cached lookup unopened.
   */
  private boolean tryingToUseCachedWorkdayRecordsWhenAppropriate = false;
  
  //status values
  private int numSynced = 0;
  private int numErrors = 0;
  private int numAttempts = 0;
  private int numSkipped = 0;
  private int numLockedWorkdayRecords = 0;
  private int numRemovedFromQueueBecauseWorkdayRecordLockedTooLong = 0;
  
  /**
   * These five sets are the run state that process() clears at the start of each run and fills
   * while bucketing events; duplicate events for one person collapse to one entry.
   */
  Set<String> emplidsNeedingSync = new HashSet<String>();
  Set<String> netidsNeedingSync = new HashSet<String>();
  Set<String> emplidsWhoMightNeedProvisioningAndNotification = new HashSet<String>();
  Set<String> emplidsWhoMightNeedUncachedWorkdayLookup = new HashSet<String>();
  Set<String> emplidsToMarkProcessedWithoutSyncing = new HashSet<String>();
  
  /**
   * Age limit for changes whose Workday record is locked; older ones are marked processed instead
   * of retried.
   */
  private int ifWorkdayRecordLockedForThisManyDaysGiveUp = 30;
  
  private final Log l = LogFactory.getLog(getClass());

  public PersonRecordChangeQueueSyncer(Config c) throws Exception {
    this(c.getProperties());
  }

  /**
   * The cached lookup is always built, but it is only opened and pinged when the cached-records
   * property is true; that property defaults to false.
   */
  public PersonRecordChangeQueueSyncer(Properties p) throws Exception {
    this.prov = new Provisioner(p);
    this.lookup = prov.getLookup();
    this.lookupWithWorkdayCached = new PersonDataOfRecordLookup(p);    
    //this lookup uses the cached workday records instead of live workday lookups
    ((PersonDataOfRecordLookup)lookupWithWorkdayCached).setUsingCachedWdLookup(true);

    this.idm = new IdMgtDB();
    this.idm.setProperties(p);
    this.idmAppCode = idm.getApplicationCode();
    
    this.changesDb = new ChangesDB();
    this.changesDb.setProperties(p);
    
    this.workday = new Workday(p);
    
    Config c = new Config(p);
    setTryingToUseCachedWorkdayRecordsWhenAppropriate(c.getOptionalBooleanPropertyWithDefault(
        "idm.syncer.try_to_use_cached_workday_records", false));
  }

  public ChangesDB getChangesDb() {
    return changesDb;
  }

  public IdMgtDB getIdmDb() {
    return idm;
  }

  public Provisioner getProvisioner() {
    return prov;
  }

  public int getNumSynced() {
    return numSynced;
  }

  public int getNumErrors() {
    return numErrors;
  }

  public int getNumAttempts() {
    return numAttempts;
  }

  public int getNumSkipped() {
    return numSkipped;
  }
  
  public int getNumLockedWorkdayRecords() {
    return numLockedWorkdayRecords; 
  }

  public int getNumRemovedFromQueueBecauseWorkdayRecordLockedTooLong() {
    return numRemovedFromQueueBecauseWorkdayRecordLockedTooLong;
  }
  
  public void setChangesToProcess(List<WDChange> changes) {
    changesToProcess = changes;
  }

  public List<WDChange> getChangesToProcess() {
    return changesToProcess;
  }

  /**
   * Replaces any list given through setChangesToProcess.
   */
  public void loadChangesToProcessFromDbQueue() throws SQLException, Exception {            
    changesToProcess = changesDb.getWDChanges();
    l.info("changes loaded from DB queue: " + changesToProcess.size());
  }

  /**
   * @param max
   *          Set the maximum rows to process at once, by default this is 50000
   */
  public void setMaxEmplidsToProcess(int max) {
    maxChangesToProcess = max;
  }

  /**
   * @return Get the maximum rows to process at once, by default this is 50000
   */
  public int getMaxEmplidsToProcess() {
    return maxChangesToProcess;
  }

  public int getMaxErrorsBeforeAborting() {
    return maxErrorsBeforeAborting;
  }

  public void setMaxErrorsBeforeAborting(int maxErrorsBeforeAborting) {
    this.maxErrorsBeforeAborting = maxErrorsBeforeAborting;
  }
  
  public void setTryingToUseCachedWorkdayRecordsWhenAppropriate(boolean b) {
    //if true, use cached workday records to get data where appropriate, instead of
    //looking up workday records at runtime
    tryingToUseCachedWorkdayRecordsWhenAppropriate = b;
  }

  public boolean isTryingToUseCachedWorkdayRecordsWhenAppropriate() {
    return tryingToUseCachedWorkdayRecordsWhenAppropriate;
  }
  
  /**
   * Loads the whole DB queue and then runs one processing pass over it.
   */
  public void loadDbQueueAndProcess() throws Exception {
    loadChangesToProcessFromDbQueue();
    process();
  }
  
  /**
   * Counters are reset here, so the getters report only the most recent run.
   */
  public void process() throws Exception {

    //prepare for a complete set of attempts to sync the changes
    numSynced = 0;
    numErrors = 0;
    numAttempts = 0;
    numSkipped = 0;
    numLockedWorkdayRecords = 0;
    numRemovedFromQueueBecauseWorkdayRecordLockedTooLong = 0;
    emplidsNeedingSync.clear();
    netidsNeedingSync.clear();
    emplidsWhoMightNeedProvisioningAndNotification.clear();
    emplidsWhoMightNeedUncachedWorkdayLookup.clear();
    emplidsToMarkProcessedWithoutSyncing.clear();
    
    String netidMakingThisRequest = idmAppCode;
    
    try {
      
      // Connections must be open before the ping and the lookups; the finally block closes them
      // even when the run aborts.
      persistentConnect();
      ping();
      
      l.info(" ");
      l.info("New Run - Limit: " + maxChangesToProcess);
      l.info("______________________________________________");
      
      // Each event goes into one bucket. An emplid wins over a netid, and events with neither are
      // only logged.
      for (WDChange event : changesToProcess) {        
        l.info("new event: " + event);        
        String emplid = event.getEmplID();
        String netid = event.getNetID();
        // An all-whitespace emplid counts as missing, so such an event falls through to the netid
        // check.
        if (emplid != null && !emplid.trim().isEmpty()) {
          // Emplids failing the seven-digit check are not synced in this loop; they are marked
          // processed after both sync loops.
          if (isObviouslyNotAnEmplid(emplid)) {
            l.info(emplid + " - doesn't look like a \"real\" emplid (probably a temporary, pre-search/match workday faux-emplid?); skipping...");
            emplidsToMarkProcessedWithoutSyncing.add(emplid);
            continue;
          }
          emplidsNeedingSync.add(emplid);          
          // Flags are per emplid, so one "C" event anywhere in the batch sends that emplid down
          // the provision-with-notification path.
          if (eventMightNeedProvisioningAndNotification(event)) {
            l.info("Event [" + event + "] is a type that might need a staff user/activation-code communication"); 
            emplidsWhoMightNeedProvisioningAndNotification.add(emplid);
          }
          // One event from a creator other than "DU" or "PS" is enough to force a live Workday
          // lookup for that emplid.
          if (eventMightNeedUncachedWorkdayLookup(event)) {
            l.info("Event [" + event + "] is a type that might need an uncached workday lookup");
            emplidsWhoMightNeedUncachedWorkdayLookup .add(emplid);
          } 
        } else if (netid != null && !netid.isEmpty()) {
          netidsNeedingSync.add(netid);
        } else {
          l.warn("skipping change that is missing both netid and emplid: " + event);
        }
      }
      
      //check to see if some of the emplids we intend to just skip/mark processed
      //are actually getting synced under some other event
      for (String emplid : emplidsToMarkProcessedWithoutSyncing) {
        if (emplidsNeedingSync.contains(emplid)) {
          //we need to sync these on account of some other event, so don't just
          //mark them processed, rather sync them
          emplidsToMarkProcessedWithoutSyncing.remove(emplid);
        }
      }
      
      l.info("______________________________________________");
      l.debug("emplidsNeedingSync ("+emplidsNeedingSync.size()+"): " + emplidsNeedingSync);
      l.debug("emplidsToMarkProcessedWithoutSyncing ("+emplidsToMarkProcessedWithoutSyncing.size()+"): " + emplidsToMarkProcessedWithoutSyncing);            
      l.debug("netidsNeedingSync ("+netidsNeedingSync.size()+"): " + netidsNeedingSync);      

      // The limit is checked after incrementing, so with a limit of 3 the fourth emplid stops the
      // loop and no further emplids are tried.
      for (String emplidToSync : emplidsNeedingSync) {
        
        //stop processing once we hit the limit
        numAttempts++;
        if (numAttempts <= maxChangesToProcess) {

          try {               
            // Defaults to a plain sync; only a successful staff provisioning turns it off.
            boolean needToSync = true;
            if (emplidsWhoMightNeedProvisioningAndNotification.contains(emplidToSync)) {
              //try to provision with notification (for example, we got a "C" 
              //action emplid) - if not provisionable as staff then just sync instead
              NetidProvResult provResult = null;
              try {
                // On success this call replaces the sync for this emplid, and the result may carry
                // a future hire date.
                provResult = prov.provisionStaffFromDataOfRecordWithPossibleNotification(emplidToSync, netidMakingThisRequest);
                needToSync = false;
                
                Date futureHireDateIfAny = provResult.getFutureHireDate();
                // A hire date in the future gets its own resync change, dated on that day and
                // tagged with source "W".
                if (futureHireDateIfAny != null) {
                  try {
                    //schedule a resync of this person on the future hire date
                    ProvisioningChange resyncOnFutureDate = new ProvisioningChange();
                    resyncOnFutureDate.setEmplID(emplidToSync);
                    resyncOnFutureDate.setEffdt(futureHireDateIfAny);
                    //W for "workday"
                    resyncOnFutureDate.setSource("W"); 
                    // A failure to queue the resync counts as an error but does not stop the
                    // emplid from being marked processed below.
                    changesDb.tryToAddChange(resyncOnFutureDate);
                    l.info(emplidToSync+" - inserted resync event for future hire date: " + futureHireDateIfAny);
                  } catch (Exception e) {
                    numErrors++;
                    l.error(emplidToSync + " - failed to insert the 'resync this person' event for the future hire date "
                        + netidsNeedingSync + " - " + e, e);
                  }
                }
                
              } catch (NotFoundException nfe) {
                //emplid was deduped probably?
                throw new ProbablyEmplidWasDedupedInPeoplesoftException(emplidToSync
                    + " - emplid not found. Probably this emplid was de-duped? - " + nfe);
              } catch (NotProvisionableAsEmployeeException notEmpEx) {
                // Not being provisionable as staff is expected here, so it is neither an error nor
                // a skip; the emplid simply goes through the normal sync.
                l.info(emplidToSync + " - had a potential-prov-as-staff event, but not provisionable as staff, just sync instead: " + notEmpEx);
                //fall back to the sync method
                needToSync = true;
              }
            } 
            
            if (needToSync) {

              // Lookup failures here can be the dedupe exception, the Workday-locked exception or
              // any other error, and each is handled by the catches below.
              LookupResultBundle lookupResultBundle = doLookupByEmplid(emplidToSync);
              // Merges the per-source lookup results into one PersonInfo, whose netid decides
              // whether a sync can happen.
              PersonInfo personInfo = RecordMerger.dataToPersonInfo(lookupResultBundle);
              String netid = personInfo.getNetid();
              // Without a netid nothing is synced, but the emplid is still marked processed and
              // counted as synced below.
              if (netid != null && !netid.isEmpty()) {

                prov.additiveSync(personInfo, netidMakingThisRequest);
                
                //keep the netid and cuas in workday in sync too
                if (lookupResultBundle.workdayInfo != null) {
                  // Runs only when the lookup returned Workday data.
                  workday.syncWorkdayNetidAndCuas(personInfo, lookupResultBundle.workdayInfo);
                  
                  // Each non-student job ending after now, and not hidden in provisioning_master,
                  // queues a resync on its end date. Two such jobs give two queued changes.
                  for (Job job : lookupResultBundle.workdayInfo.getNonStudentJobsInRankedOrder()) {                    
                    Date endDate = job.getEndDate();
                    //if there is an end date in the future, and the job is not hidden in
                    //provisioning_master, resync this person when the job ends
                    if (endDate != null && endDate.after(new Date()) && !job.isHiddenInProvMaster()) {
                      // Failure here is counted per job, and the loop goes on to the next job.
                      try {
                        ProvisioningChange resyncOnFutureDate = new ProvisioningChange();
                        resyncOnFutureDate.setEmplID(emplidToSync);
                        resyncOnFutureDate.setEffdt(endDate);
                        //W for "workday"
                        resyncOnFutureDate.setSource("W"); 
                        changesDb.tryToAddChange(resyncOnFutureDate);
                        l.info(emplidToSync+" - inserted resync event for future job end date: " + endDate);
                      } catch (Exception e) {
                        numErrors++;
                        l.error(emplidToSync + " - failed to insert the 'resync this person' event for the future job end date "
                            + netidsNeedingSync + " - " + e, e);
                      }
                    }
                  }
                }
              } else {
                l.warn(personInfo + " - skipping idm info sync request for record without a netid");
              }
            }
            // Reached on both the provision path and the sync path, so every queued change for
            // this emplid leaves the queue.
            changesDb.tryToSetChangesProcessedForEmplid(emplidToSync);
            l.info(emplidToSync + " marked processed");
            numSynced++;
          } catch (ProbablyEmplidWasDedupedInPeoplesoftException dedup) {
            l.warn(emplidToSync
                + " emplid not found in peoplesoft, probably it was deleted during a de-dupe. skipping and removing from queue: "
                + dedup);
            // A failure to dequeue is only logged and not counted, so a deduped emplid may show up
            // again on the next run.
            try {
              changesDb.tryToSetChangesProcessedForEmplid(emplidToSync);
            } catch (Exception e) {
              l.error(emplidToSync + " - failed to mark changes processed (to remove them from queue): " + e);
            }
            // Counts the emplid as skipped even if removing it from the queue failed.
            numSkipped++;
          } catch (WorkdayRecordLockedException le) {
            //this record is currently locked in workday, so leave its changes in the queue
            //to process at a later time, after logging a warning.
            //if a change for this emplid has been sitting in the queue with a locked workday
            //record for too long, give up and remove it from the queue instead
            boolean someAreLeftInQueue = false;
            // Checks every loaded event for this emplid, so each stuck change is judged on its
            // own.
            for (WDChange change : changesToProcess) {
              if (emplidToSync.equals(change.getEmplID())) {
                
                // Holds the later of the change's create date and effective date.
                Date beenSittingSince = null;
                // For example, created 10 days ago with an effective date 40 days ago gives 10
                // days, which is under the 30-day limit, so the change is kept.
                if (change.getCreateDate() != null) {
                  if (beenSittingSince == null || beenSittingSince.before(change.getCreateDate())) {
                    beenSittingSince = change.getCreateDate();
                  }
                }
                // A future effective date makes the age negative, so that change always stays
                // queued.
                if (change.getEffdt() != null) {
                  if (beenSittingSince == null || beenSittingSince.before(change.getEffdt())) {
                    beenSittingSince = change.getEffdt();
                  }
                }
                // A change with neither date can never age out and is always left queued.
                if (beenSittingSince != null) {
                  //has this been sitting in the queue for longer than the give-up limit?
                  long beenSittingMs = new Date().getTime() - beenSittingSince.getTime();
                  // The long literal keeps the arithmetic from overflowing, since 30 days is
                  // 2,592,000,000 ms, more than an int can hold.
                  if (beenSittingMs > (1000L*60*60*24*ifWorkdayRecordLockedForThisManyDaysGiveUp)) {
                    l.warn(emplidToSync
                        + " - change was stuck in queue with locked workday record for more than " + 
                        ifWorkdayRecordLockedForThisManyDaysGiveUp + " days, giving up and removing it from queue: "
                        + change);
                    // Marks just this one change, not all changes for the emplid. It is outside
                    // any nested try, so an exception here ends the whole run.
                    changesDb.setChangeProcessed(change, changesDb.getApplicationCode());
                    numRemovedFromQueueBecauseWorkdayRecordLockedTooLong++;
                  } else {
                    // A newer change for the same emplid keeps the emplid counted as locked, even
                    // if older changes were removed.
                    someAreLeftInQueue = true;
                  }
                } else {
                  someAreLeftInQueue = true;
                }
              }
            }
            // The locked count goes up at most once per emplid, and only when some of its changes
            // remain queued.
            if (someAreLeftInQueue) {
              l.warn(emplidToSync
                  + " - locked workday record, skipping for now, leaving in the queue for next time: "
                  + le);
              numLockedWorkdayRecords++;
            }
          } catch (Exception e) {
            // Other failures leave the emplid's changes queued for the next run, until the error
            // limit is passed.
            l.error("While processing [" + emplidToSync + "]: " + e, e);
            numErrors++;
            if (numErrors > maxErrorsBeforeAborting) {
              throw new Exception("maximum number of errors reached [" + numErrors + "], aborting ...");
            }
          }
        } else {
          // Only this loop is stopped; the netid loop still runs, but its first attempt also
          // exceeds the limit, so it stops at once.
          l.info("maxRows [" + maxChangesToProcess + "] reached, stopping processing");
          break;
        }
      }
      
      // Shares numAttempts with the emplid loop. With a limit of 5, three emplids and four netids,
      // only two netids are tried.
      for (String netidToSync : netidsNeedingSync) {        
        //stop processing once we hit the limit
        numAttempts++;
        if (numAttempts <= maxChangesToProcess) {
          try { 
            
            //look up the person first; a netid that is no longer found
            //(for example after a de-dupe) is removed from the queue
            PersonInfo personInfo = doLookupByNetid(netidToSync);            
            // No netid-presence check is needed here, because the lookup was by netid.
            prov.additiveSync(personInfo, netidMakingThisRequest);
            // Runs only after a successful sync, so a failed sync leaves the netid's changes
            // queued.
            changesDb.tryToSetChangesProcessedForNetid(netidToSync);
            l.info(netidToSync + " marked processed");
            numSynced++;
          } catch (NotFoundException nfe) {            
            l.warn(netidToSync
                + " netid not found (or inactive) in alias, probably it was deleted during a de-dupe. skipping and removing from queue: "
                + nfe);
            // As with deduped emplids, a failed dequeue is only logged.
            try {
              changesDb.tryToSetChangesProcessedForNetid(netidToSync);
            } catch (Exception e) {
              l.error(netidToSync + " - failed to mark changes processed (to remove them from queue): " + e);
            }
            numSkipped++;
          } catch (Exception e) {
            l.error("While processing [" + netidToSync + "]: " + e, e);
            numErrors++;
            if (numErrors > maxErrorsBeforeAborting) {
              throw new Exception("maximum number of errors reached [" + numErrors + "], aborting ...");
            }
          }
        } else {
          l.info("maxRows [" + maxChangesToProcess + "] reached, stopping processing");
          break;
        }
      } 
      
      //mark malformed emplids processed
      for (String emplidSkipped : emplidsToMarkProcessedWithoutSyncing) {
        // These run after the limit checks and are not counted as attempts. This call is not
        // wrapped, so a failure here aborts the run before the summary.
        changesDb.setChangesProcessed(emplidSkipped, netidMakingThisRequest);
        l.info(emplidSkipped + " marked processed (on account of malformed emplid)");
        numSkipped++;
      }
      
      l.info(" ");
      l.info(" -- Summary -- ");

      l.info("Total events to process: " + changesToProcess.size());
      // Rejected and synced emplids are separate sets, so their sizes add up to the distinct
      // emplids seen.
      l.info("Total distinct emplids: " + (emplidsToMarkProcessedWithoutSyncing.size() + emplidsNeedingSync.size()));
      l.info("  Emplids to sync: " + emplidsNeedingSync.size());
      l.info("  Emplids to skip: " + emplidsToMarkProcessedWithoutSyncing.size());
      l.info("  Netids to sync: " + netidsNeedingSync.size());
      l.info("  Emplids who might need communication: " + emplidsWhoMightNeedProvisioningAndNotification.size());
      
      l.info("Max-to-process-at-one-time limit: " + maxChangesToProcess);
      l.info("Total attempts made: " + numAttempts);
      l.info("  Num Synced: " + numSynced);
      l.info("  Num Errors: " + numErrors);
      l.info("  Num Skipped: " + numSkipped);
      l.info("  Num Locked Workday Records Skipped: " + numLockedWorkdayRecords);
      l.info("  Num Locked Workday Records removed from queue: " + 
          numRemovedFromQueueBecauseWorkdayRecordLockedTooLong);
             
      l.info(" ");

    } catch (Exception e) {
      l.error("Unhandled exception: " + e, e);
      throw e;
    } finally {
      // Closing the persistent connections in finally frees them whether the run finished, hit the
      // error limit or threw.
      persistentClose();
    }
  }
    
  /**
  * Looks up the current list of retired faculty and emeriti in workday, updates
  * provisioning_master to match, and then inserts a resync event per emplid for which
  * a change was made, to get a full sync later.
  * @throws Exception 
  */
  public void resyncRetiredFacultyAndEmeritusFromWorkday() throws Exception {        
    //first, fetch the data from workday
    Workday wd = (Workday) getProvisioner().getWorkday();
          
    // Times only the Workday call that fetches retired faculty.
    Stopwatch timer = new Stopwatch();
    timer.tic();
    List<WdRetiredFacultyInfo> retiredFacultyList = wd.lookupRetiredFaculty();
    timer.tocToLog("Retired faculty list lookup form workday");
    
    // Every retired-faculty entry is counted as retired faculty; only those flagged as emeritus
    // also go into the emeritus set.
    Set<String> wdEmplsOfRetiredFaculty = new TreeSet<String>();
    Set<String> wdEmplsOfEmeritus = new TreeSet<String>();
    for (WdRetiredFacultyInfo thisWdInfo : retiredFacultyList) {
      wdEmplsOfRetiredFaculty.add(thisWdInfo.getEmplid());
      if (thisWdInfo.isEmeritus()) {
        wdEmplsOfEmeritus.add(thisWdInfo.getEmplid());
      }
    }
    l.info("retired faculty emplids found in workday: " + wdEmplsOfRetiredFaculty.size());
    l.info("emeritus emplids found in workday: " + wdEmplsOfEmeritus.size());

    // The two current flag sets from provisioning_master serve as the baseline for the diff.
    Set<String> pmEmplsOfRetiredFaculty = idm.lookupEmplidsOfRetiredFaculty();
    l.info("retired faculty emplids found in provisioning_master: " + pmEmplsOfRetiredFaculty.size());
    
    Set<String> pmEmplsOfEmeritus = idm.lookupEmplidsOfEmeritus();
    l.info("emeritus emplids found in provisioning_master: " + pmEmplsOfEmeritus.size());
              
    //second, compare data from provisioning_master to this
    Set<String> emplidsNeedingResync = new TreeSet<String>();
    
    // The four loops diff each flag in both directions. For example, Workday {A,B} against
    // provisioning_master {B,C} sets A to true and C to false, and both are queued for resync.
    for (String wdEmpl : wdEmplsOfRetiredFaculty) {
      if (!pmEmplsOfRetiredFaculty.contains(wdEmpl)) {
        //out of date
        setInProvisioningMaster(wdEmpl,true,true);
        emplidsNeedingResync.add(wdEmpl); 
      }
    }
    for (String pmEmpl : pmEmplsOfRetiredFaculty) {
      if (!wdEmplsOfRetiredFaculty.contains(pmEmpl)) {
        //out of date
        setInProvisioningMaster(pmEmpl,false,true);
        emplidsNeedingResync.add(pmEmpl);
      }
    }    
    
    for (String wdEmpl : wdEmplsOfEmeritus) {
      if (!pmEmplsOfEmeritus.contains(wdEmpl)) {
        //out of date
        setInProvisioningMaster(wdEmpl,true,false);
        emplidsNeedingResync.add(wdEmpl);
      }
    }
    for (String pmEmpl : pmEmplsOfEmeritus) {
      if (!wdEmplsOfEmeritus.contains(pmEmpl)) {
        //out of date
        setInProvisioningMaster(pmEmpl,false,false);
        emplidsNeedingResync.add(pmEmpl);
      }
    }
    
    //third, if any changes happened, insert "sync again" events for those people so we know
    //to grab their full record from workday
    if (emplidsNeedingResync.size() > 0) {
      // A person changed in both flags appears once, because the resync set is a set.
      l.info("Inserting resync events for " + emplidsNeedingResync.size() + " emplids whose retired_faculty/emeritus status in workday changed...");
      for (String emplidToSync : emplidsNeedingResync) {
        try {
          // The resync is effective now and tagged "W", so the next queue run syncs the person in
          // full.
          ProvisioningChange resync = new ProvisioningChange();
          resync.setEmplID(emplidToSync);
          // These errors add to numErrors, which process() resets at its start.
          resync.setEffdt(new Date());
          resync.setSource("W");
          changesDb.tryToAddChange(resync);
          l.info(emplidToSync+" - inserted resync event due to retired/emeritus state change");
        } catch (Exception e) {
          numErrors++;
          l.error(emplidToSync + " - failed to insert the 'resync this person' event for the retired/emeritus state change - " + e, e);
        }
      }
    }
    
  }
  
  /**
   * When the third argument is true the retired-faculty flag is set, and when it is false the
   * emeritus flag is set. Errors are logged and counted, never thrown.
   */
  private void setInProvisioningMaster(String emplid, boolean value, boolean falseMeansEmeritusTrueMeansRetiredFaculty) {    
    String message = emplid + " updating provisioning_master to match workday, setting flag: " +
        (falseMeansEmeritusTrueMeansRetiredFaculty ? "retired_faculty" : "emeritus") + "=" + value;
    try {
      // An emplid with no netid has no provisioning record to update, but it is still queued for
      // resync by the caller.
      String netid = getIdmDb().getNetid(emplid);
      // Returns before the read-modify-write, so nothing is written for this emplid.
      if (netid == null) {
        l.info(emplid + " no netid found for this emplid. Skipping provisioning_master update.");
        return;
      }
      message = netid + " " + message;
      // Reads the full record and changes one flag before writing it back, so the other fields are
      // kept as read.
      ProvisioningRecord rec = getIdmDb().getProvisioningRecord(netid);
      if (falseMeansEmeritusTrueMeansRetiredFaculty) {
        rec.setRetiredFaculty(value);
      } else {
        rec.setEmeritus(value);
      }
      getIdmDb().writeProvisioningRecord(rec);
      l.info(message);
    } catch (Exception ex) {
      l.error(message + " -- error: " + ex, ex);
      numErrors++;
    }
  }

  /**
   * Turns a not-found result into the dedupe exception, so the caller removes the emplid from the
   * queue instead of counting an error.
   */
  private LookupResultBundle doLookupByEmplid(String emplidToSync) throws ProbablyEmplidWasDedupedInPeoplesoftException, Exception {
    LookupResultBundle lookupResultBundle = null;
    try {
      // The cached lookup is used only when the option is on and no event for this emplid asked
      // for a live lookup.
      if (tryingToUseCachedWorkdayRecordsWhenAppropriate
            && !(emplidsWhoMightNeedUncachedWorkdayLookup.contains(emplidToSync))) {
        l.info(emplidToSync + " - attempting to use cached workday lookup");
        lookupResultBundle = lookupWithWorkdayCached.lookupBundleByEmplidThrowOnError(emplidToSync);
      } else {
        lookupResultBundle = lookup.lookupBundleByEmplidThrowOnError(emplidToSync);
      }
      return lookupResultBundle;
    } catch (NotFoundException nfe) {
      //probably this emplid was deduped in peoplesoft
      throw new ProbablyEmplidWasDedupedInPeoplesoftException(emplidToSync
          + " - emplid not found. Probably this emplid was de-duped? - " + nfe);
    }    
  }
  
  /**
   * Netid lookups ignore the per-emplid live-lookup set, so with the option on they always use the
   * cached data. A NotFoundException passes straight to the caller.
   */
  private PersonInfo doLookupByNetid(String netidToSync) throws Exception {
    PersonInfo pi = null;
    if (tryingToUseCachedWorkdayRecordsWhenAppropriate) {
      l.info(netidToSync + " - attempting to use cached workday lookup");
      pi = lookupWithWorkdayCached.lookupPersonInfoByNetid(netidToSync);
    } else {
      pi = lookup.lookupPersonInfoByNetid(netidToSync);
    }
    return pi;
  }
  
  /**
   * Matches the provisioning action "C" ignoring case; a null action gives false.
   */
  private static boolean eventMightNeedProvisioningAndNotification(WDChange event) {
    boolean eventMightNeedNotification = false;
    //"C" for "change" events are the trigger
    if ("C".equalsIgnoreCase(event.getProvisioningAction())) {
      eventMightNeedNotification = true;
    }
    return eventMightNeedNotification;
  }
  
  private static boolean eventMightNeedUncachedWorkdayLookup(WDChange event) {
    String eventWasCreatedBy = event.getCreateApp();
    // The creator check is case-sensitive, so "du" does not match and is treated as needing a live
    // lookup; a null creator also needs one.
    if ("DU".equals(eventWasCreatedBy) || "PS".equals(eventWasCreatedBy)) {
      //events created by a de-dupe or by peoplesoft don't need an uncached workday lookup
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * True for anything that is not exactly seven ASCII digits: "1234567" passes, while "123456" and
   * "A123456" are rejected.
   */
  private static boolean isObviouslyNotAnEmplid(String emplid) {
    String emplidRegex = "^[0-9]{7}$";
    if (emplid.matches(emplidRegex)) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * The cached lookup is connected only when the cached-records option is on, and its use must
   * match this choice.
   */
  public void persistentConnect() throws Exception {
    prov.persistentConnect();
    changesDb.persistentConnect();    
    if (tryingToUseCachedWorkdayRecordsWhenAppropriate) {
      lookupWithWorkdayCached.persistentConnect();
    }
  }

  /**
   * Closes the cached lookup even if persistentConnect skipped it.
   */
  public void persistentClose() {
    prov.persistentClose();
    changesDb.persistentClose();    
    lookupWithWorkdayCached.persistentClose();
  }
  
  /**
   * Returns the sum of the component ping times in milliseconds, and includes the cached lookup
   * only when that option is on.
   */
  public int ping() throws Exception {
    
    int provPing = prov.ping();
    l.info("Provision total ping (ms): " + provPing);
    
    int wdChangesPing = changesDb.ping();
    l.info("WDChangesDB ping (ms): " + wdChangesPing);
    
    int total = provPing + wdChangesPing;

    if (tryingToUseCachedWorkdayRecordsWhenAppropriate) {
      int lookupCachedPing = lookupWithWorkdayCached.ping();
      l.info("lookupWithWorkdayCached ping (ms): " + lookupCachedPing);
      total = total + lookupCachedPing;
    }
    
    return total;
    
  }
  
  /**
   * Lets outside callers add to the same counter, so their errors count toward the abort limit of
   * a run already in progress.
   */
  public void incrementErrors() {
    numErrors++;
  }

}
