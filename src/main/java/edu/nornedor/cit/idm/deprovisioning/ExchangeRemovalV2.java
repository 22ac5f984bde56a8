/*
 * Reviews a list of deprovisioning candidates one at a time. Depending on the run type fixed at
 * construction, it recalculates the Exchange_state in the provisioning record, or recalculates
 * entitlements and syncs the directory, or does both. A caller constructs it and runs init to load
 * two affiliation-type lists from the identity database. The caller then passes candidates to
 * process, which sends each one to removeMailbox and/or removeEntitlement and stops after the
 * first candidate that returns false. The count fields are shared by these methods, are never
 * reset, and are summarised in the log at the end of each process call.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Recalculates the Exchange state and the entitlements of deprovisioning candidates.
 * 
 * The records to be reviewed are passed in as a list of CleanupCandidate objects. Depending on the run type,
 * each candidate has its mailbox state checked, its entitlements recalculated, or both.
 */

public abstract class ExchangeRemovalV2 extends Deprovision {

 /**
  * The three accepted run types; setRunType compares its lowercased argument against these.
  */
 public final static String RUNTYPE_MAILBOX = "mailbox";
 public final static String RUNTYPE_ENTITLEMENT = "entitlement";
 public final static String RUNTYPE_EVERYTHING = "everything";

 /**
  * Stays empty until setRunType accepts a value; while it is empty, process stops at the first
  * candidate.
  */
 private String runType = "";

 /**
  * Affiliation types that carry an Exchange mailbox and, below, those that carry mail forwarding;
  * init fills both and fails if either comes back empty.
  */
 private ArrayList<String> typesWithExchange = new ArrayList<String>();
 private ArrayList<String> typesWithMailforwarding = new ArrayList<String>();

 /**
  * Running totals across every process call on this instance; removeMailbox bumps the mailbox
  * counters and removeEntitlement the entitlement and directory ones.
  */
 private int recordCnt = 0;
 private int mailboxCheckCnt = 0;
 private int mailboxRemovedCnt = 0;
 private int mailboxNotRemovedCnt = 0;
 private int provMasterUpdErrCnt = 0;
 private int entitlementCheckCnt = 0;
 private int entitlementsUpdatedCnt = 0;
 private int entitlementsNoChangeCnt = 0;
 private int dirUpdErrCnt = 0;

 /**
  * Uses the default Deprovisioning.properties file. An invalid run type does not throw here; it
  * only marks the instance invalid.
  */
 public ExchangeRemovalV2(String deprovisioningType, String runType) {
  super("Deprovisioning.properties");
  applicationCode = "DE";
  this.deprovisioningType = deprovisioningType;
  setRunType(runType);
 }

 public ExchangeRemovalV2(String propertiesFileName, String deprovisioningType, String runType) {
  super(propertiesFileName);
  applicationCode = "DE";
  this.deprovisioningType = deprovisioningType;
  setRunType(runType);
 }

 /**
  * Lowercases the argument, so "MAILBOX" is accepted as the mailbox run type, and a null argument
  * throws NullPointerException. On a rejected value the previous runType is kept, the inherited
  * valid flag is set false, and false is returned.
  */
 protected boolean setRunType(String runType) {
  boolean ok = true;

  runType = runType.toLowerCase();
  if (!(runType.equals(RUNTYPE_MAILBOX) || runType.equals(RUNTYPE_ENTITLEMENT) || runType
    .equals(RUNTYPE_EVERYTHING))) {
   ok = false;
  }
  else {
   this.runType = runType;
  }

  if (ok) {
   logger.info(programName + ": Runtype is " + this.runType);
   System.out.println(programName + ": Runtype is " + this.runType);
  }
  else {
   System.err.println("Runtype of \"" + runType + "\" is invalid");
   valid = ok;
  }
  return ok;
 }

 @Override
 public boolean init() {
  String method = programName + ".init: ";

  boolean ok = super.init();

  if (ok) {
   try {
    typesWithExchange = idMgtDB.getTypesWithExchange();
    if (typesWithExchange.size() == 0) {
     logger.error(method + "Retrieving types with Exchange returned empty list");
     ok = false;
    }
   }
   catch (Exception e) {
    logger.error(method + "Failed to retrieve types with Exchange from IdMgtDB", e);
    ok = false;
   }
  }

  if (ok) {
   // Retrieve the list of affiliations with mail forwarding
   try {
    typesWithMailforwarding = idMgtDB.getTypesWithMailforwarding();
    if (typesWithMailforwarding.size() == 0) {
     logger.error(method + "Retrieving types with mailforwarding returned empty list");
     ok = false;
    }
   }
   catch (Exception e) {
    logger.error(method + "Failed to retrieve types with mailforwarding from IdMgtDB", e);
    ok = false;
   }
  }

  if (!ok) {
   valid = false;
  }

  return ok;
 }

 /**
  * @see edu.nornedor.cit.idm.deprovisioning.Deprovision#process()
  */
 public boolean process(List<CleanupCandidate> candidates) {
  // Handles candidates in list order. The summary is logged whether the loop finished or broke
  // early.
  String method = programName + ".process: ";

  long startTime = System.currentTimeMillis();

  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  Date date = new Date();
  System.out.println(method + "Current timestamp is " + sdf.format(date));
  logger.info(method + "There are " + candidates.size() + " cleanup candidates of type " + deprovisioningType
    + " to be processed");
  logger.info(method + "Run type is " + runType);

  boolean ok = true;

  // Check each record - if the primary affiliation type does not have an exchange mailbox and
  // there is no mailbox forwarding entitlement, remove the mailbox.
  if (ok) {
   for (CleanupCandidate cc : candidates) {
    // recordCnt is cumulative over calls, so after an earlier run the progress message every 100
    // rows continues from the earlier total rather than from this list's start.
    recordCnt++;

    if (recordCnt % 100 == 0) {
     System.out.println("Processing row " + recordCnt + " of " + candidates.size());
    }

    if (runType.equals(RUNTYPE_MAILBOX)) {
     ok = removeMailbox(cc);
    }
    else if (runType.equals(RUNTYPE_ENTITLEMENT)) {
     ok = removeEntitlement(cc);
    }
    else if (runType.equals(RUNTYPE_EVERYTHING)) {
     ok = removeMailbox(cc);
     // removeEntitlement is evaluated before the && so it still runs when removeMailbox failed;
     // the candidate counts as successful only if both succeed.
     ok = removeEntitlement(cc) && ok;
    }
    else {
     // Reached only when runType is still empty because setRunType rejected the constructor
     // argument.
     logger.error(method + "Run type is " + runType + " - terminating");
     break;
    }

    // Any failure leaves all remaining candidates unprocessed.
    if (!ok) {
     logger.error("Terminating after " + cc.getNetID() + " because of errors");
     break;
    }
   }
  }

  logger.info(method + "Processing complete, elapsed time: " + (System.currentTimeMillis() - startTime)
    + " ms.");
  logger.info(method + "Number of records processed: " + recordCnt);
  logger.info(method + "Number of records with maiboxes checked: " + mailboxCheckCnt);
  logger.info(method + "Users with mailboxes removed: " + mailboxRemovedCnt);
  logger.info(method + "Users with mailboxes left as is: " + mailboxNotRemovedCnt);
  logger.info(method + "Errors attempting to update Provisioning_master: " + provMasterUpdErrCnt);
  logger.info(method + "Number of records with entitlements checked: " + entitlementCheckCnt);
  logger.info(method + "Users with entitlements updated: " + entitlementsUpdatedCnt);
  logger.info(method + "Users with no entitlement changes: " + entitlementsNoChangeCnt);
  logger.info(method + "Errors attempting to update Directory: " + dirUpdErrCnt);

  return ok;
 }

 /**
  * If the directory status is not "CS" and the directory type has Exchange, the state is left
  * alone and counted as not removed. If the user holds an "exchange" entitlement or the primary
  * affiliation has Exchange, nothing is done or counted. Otherwise the state becomes "NO" for
  * status "CS", "NO" when there is neither a "mailforwarding" entitlement nor a forwarding primary
  * affiliation, and "ME" otherwise. Example: status "CS", no exchange entitlement, primary
  * affiliation without Exchange gives "NO".
  */
 protected boolean removeMailbox(CleanupCandidate candidate) {
  String method = programName + "removeMailbox";

  logger.info(method + "NetID: " + candidate.getNetID());
  mailboxCheckCnt++;

  boolean ok = true;
  ProvisioningRecord provisioningRecord = null;
  List<String> currentEntitlements = new ArrayList<String>();
  boolean hasCurrentExchangeEntitlement = false;

  try {
   provisioningRecord = idMgtDB.getProvisioningRecord(candidate.getNetID());
  }
  catch (Exception e) {
   logger.error(method + "Failed to obtain Provisioning_record for " + candidate.getNetID());
   ok = false;
  }

  // This lookup still runs after a failed record lookup, but ok is already false, so nothing gets
  // written.
  try {
   currentEntitlements = deprovisioningDB.getCurrentEntitlements(candidate.getNetID());
   if (currentEntitlements.contains("exchange")) {
    hasCurrentExchangeEntitlement = true;
   }
  }
  catch (Exception e) {
   logger.error(method + "Failed to obtain current entitlements for " + candidate.getNetID());
   ok = false;
  }

  if (ok) {
   // If user is not cleaned up and has a type with Exchange then leave the Exchange state alone.
   if (!"CS".equals(provisioningRecord.getDirRecordStatus())
     && typesWithExchange.contains(provisioningRecord.getDir_type())) {
    logger.info(method + provisioningRecord.getNetID() + " has current directory status \""
      + provisioningRecord.getDirRecordStatus() + "\", primary affiliation \""
      + provisioningRecord.getDir_primary_aff()
      + "\" is not cleaned up or has current Exchange entitlement - Exchange state left as is");
    mailboxNotRemovedCnt++;
   }
   else if (hasCurrentExchangeEntitlement
     || typesWithExchange.contains(provisioningRecord.getDir_primary_aff())) {
    // do nothing
   }
   else {
    // Does user type have Exchange? If none of their types have exchange, check if they have mail
    // forwarding
    // entitlement. If so, their Exchange_state should be ME, otherwise, it should be NO. This updates
    // the Exchange_state in Provisioning_record.

    // default to no change
    String newExchangeState = provisioningRecord.getExchange_state();

    logger.info(method + provisioningRecord.getNetID() + " has current directory status \""
      + provisioningRecord.getDirRecordStatus() + "\", primary affiliation \""
      + provisioningRecord.getDir_primary_aff() + "\" - recalcukating Excchange state");

    if ("CS".equals(provisioningRecord.getDirRecordStatus())) {
     newExchangeState = "NO";
    }
    else if (!currentEntitlements.contains("mailforwarding")
      && !typesWithMailforwarding.contains(provisioningRecord.getDir_primary_aff())) {
     newExchangeState = "NO";
    }
    else {
     newExchangeState = "ME";
    }

    // Update Provisioning_master if Exchange_state changed.
    if (!newExchangeState.equals(provisioningRecord.getExchange_state())) {
     logger.info(method + candidate.getNetID() + " has Exchange_state "
       + provisioningRecord.getExchange_state() + " - setting to " + newExchangeState);
     provisioningRecord.setExchange_state(newExchangeState);
     try {
      idMgtDB.writeProvisioningRecord(provisioningRecord);
      logger.info(method + candidate.getNetID() + " Provisioning_master row updated");
      mailboxRemovedCnt++;
     }
     catch (Exception e) {
      logger.error(method + "Failed to write Provisioning_record for " + candidate.getNetID());
      provMasterUpdErrCnt++;
      ok = false;
     }
    }
    else {
     logger.info(method + candidate.getNetID() + " Exchange_state "
       + provisioningRecord.getExchange_state() + " not changed");
    }
   }
  }

  return ok;
 }

 /**
  * Takes the user's entitlement names from the identity database before and after the final
  * recalculation. The directory is synced only when Common.areListsEqual reports the two lists as
  * different. If the record lookup fails, nothing else is attempted.
  */
 protected boolean removeEntitlement(CleanupCandidate candidate) {
  String method = programName + "removeEntitlement: ";

  logger.info(method + "NetID: " + candidate.getNetID());
  entitlementCheckCnt++;

  boolean ok = true;
  ProvisioningRecord provisioningRecord = null;
  ArrayList<String> oldEntitlements = new ArrayList<String>();
  ArrayList<String> newEntitlements = new ArrayList<String>();

  try {
   provisioningRecord = idMgtDB.getProvisioningRecord(candidate.getNetID());
  }
  catch (Exception e) {
   logger.error(method + "Failed to obtain Provisioning_record for " + candidate.getNetID());
   ok = false;
  }

  if (ok) {
   logger.info(method + provisioningRecord.getNetID() + " has current directory status \""
     + provisioningRecord.getDirRecordStatus() + "\" and is type \"" + provisioningRecord.getDir_type()
     + "\" - recalculating entitlements and checking Exchange state");

   try {
    // First get list of existing entitlements
    List<Entitlement> oldEntitlementRecs = idMgtDB.lookupEntitlements(candidate.getNetID());
    for (Entitlement ent : oldEntitlementRecs) {
     oldEntitlements.add(ent.getEntitlement());
    }

    // Must sit between the two lookups, because comparing those two lists decides whether the
    // directory needs a sync.
    deprovisioningDB.recalculateEntitlementsFinal(candidate.getNetID());

    // Now get list of updated entitlement records
    List<Entitlement> newEntitlementRecs = idMgtDB.lookupEntitlements(candidate.getNetID());
    for (Entitlement ent : newEntitlementRecs) {
     newEntitlements.add(ent.getEntitlement());
    }
   }
   catch (Exception e) {
    logger.error(method + "Failed to recalculate entitlements for " + candidate.getNetID());
    ok = false;
   }

   // If there is a change to the entitlement record, update Directory
   if (ok && !Common.areListsEqual(oldEntitlements, newEntitlements)) {
    logger.info(method + candidate.getNetID()
      + " entitlements have changed - synchronizing Directory from DB");
    try {
     // A sync failure is counted in dirUpdErrCnt and also blocks the group removal below.
     synchronizeDirectoryEntitlements(candidate.getNetID());
     entitlementsUpdatedCnt++;
    }
    catch (Exception e) {
     ok = false;
     logger.error(method + "Updating of Directory entitlements failed for " + candidate.getNetID());
     dirUpdErrCnt++;
    }
   }

   // Remove the user from the deprovisioning staging group
   if (ok) {
    // Runs whenever the earlier steps succeeded, including when entitlements were unchanged, so an
    // unchanged user still leaves the staging group.
    try {
     activeDirectory.removeNetIdFromGroup(candidate.getNetID(), "CIT-IDM-DeprovisionStaging");
     logger.info(method + candidate.getNetID() + " removed from group "
       + "CIT-IDM-DeprovisionStaging");
    }
    catch (Exception e) {
     logger.error(method + "Failed to remove " + candidate.getNetID() + " from group "
       + "CIT-IDM-DeprovisionStaging", e);
     ok = false;
    }
   }
  }

  return ok;
 }
}
