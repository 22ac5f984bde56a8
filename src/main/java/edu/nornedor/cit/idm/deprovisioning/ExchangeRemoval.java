/*
 * Revokes Exchange access for a batch of deprovisioning candidates, relying on the database,
 * logger and directory handles inherited from Deprovision. For each NetID, process looks up the
 * provisioning record. For status CS or type alumni or former postdoc, it recalculates
 * entitlements and decides whether to keep Exchange or change Exchange_state. It then writes any
 * change, pushes changed entitlements to the directory and removes the NetID from the
 * CIT-IDM-DeprovisionStaging group. The first failure stops the loop, so later candidates are left
 * untouched, and the per-outcome counters are logged at the end.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is the superclass of all classes that require synchronous revocation 
 * of Exchange access.
 */
public abstract class ExchangeRemoval extends Deprovision {


    /**
     * Constructor
     */
    public ExchangeRemoval(String deprovisioningType) {
        // Both constructors set the same application code and keep the caller's deprovisioning
        // type, which is used only in the log messages of process.
        super("Deprovisioning.properties");
        applicationCode = "DE";
        this.deprovisioningType = deprovisioningType;
    }
    /**
     * Constructor that accepts a properties file name
     * @param propertiesFileName
     * @param deprovisioningType
     */
    public ExchangeRemoval(String propertiesFileName,String deprovisioningType) {
            // Same as the one-argument constructor, except that the superclass loads the given
            // properties file.
            super(propertiesFileName);
            applicationCode = "DE";
            this.deprovisioningType = deprovisioningType;
    }


    /**
     * Carry out the business logic.
     * 
     * @param candidates List containing deprovisioning candidates
     * 
     * @return true if successful, otherwise false.
     */
    public boolean process(List<CleanupCandidate> candidates) {
        // Every log line from this method is prefixed with the program name and method so that
        // batch logs can be traced back to it.
        String method = programName + ".process: ";
        long startTime = System.currentTimeMillis();
        // The pattern gives a 17-digit timestamp down to milliseconds, printed to standard output
        // to mark the start of the run.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        System.out.println(method + "Current timestamp is " + sdf.format(date));
        // One flag tracks failure for the whole batch; once it is false the current candidate
        // stops early and the loop breaks.
        boolean ok = true;
        logger.info(method + "There are "+candidates.size() +" cleanup candidates of type "+deprovisioningType+" to be processed");

        // Status variables
        ProvisioningRecord provisioningRecord = null;
        // These flags are declared outside the loop; hasExchangeEntitlement and removeFromDeny are
        // reset for each candidate below.
        boolean hasExchangeEntitlement = false;
        boolean writeProvisioningRec = false;
        boolean removeFromDeny = false;
        int recordCnt= 0;
        int alumniCnt = 0;
        int skipCnt = 0;
        int unaffiliatedCnt = 0;
        int noChangeCnt = 0;

        // Main processing loop
        for (CleanupCandidate candidate : candidates) {
            // Increment row counter and reinitialize boolean values
            recordCnt++;
            hasExchangeEntitlement = false;
            // Defaults to true, so a CS or alumni candidate whose Exchange_state already has its
            // target value is still removed from the staging group.
            removeFromDeny = true;
            ArrayList<String> oldEntitlements = new ArrayList<String>();
            ArrayList<String> newEntitlements = new ArrayList<String>();
            // Prints progress on rows 100, 200 and so on; a batch of 250 prints two progress
            // lines.
            if (recordCnt % 100 == 0) {
                System.out.println("Processing row " + recordCnt + " of " + candidates.size());
            }
            logger.info(method+"Checking candidate "+candidate.getNetID()+" with processedDate "+candidate.getProcessed_dt());

            // Get the Provisioning_master record
            try {
                // If this lookup throws, ok becomes false and the loop ends after this candidate
                // without touching it.
                provisioningRecord = idMgtDB.getProvisioningRecord(candidate.getNetID());
            } catch (Exception e) {
                logger.error(method + "Failed to obtain Provisioning_record for " + candidate.getNetID());
                ok = false;
            }

            // Alumni and former postdocs are matched by directory type, while CS is matched by
            // directory record status; one candidate can match both.
            if (ok) {
                // Determine what needs to be done for this user.  If the user is not
                // CS, alumni or former postdoc then NetID will simply be removed from the "DeprovisionStaging" group.
                // Otherwise, entitlements are recalculated and Exchange status may be changed
                // to "ME" for alumni or former postdoc, or "NO" for CS.
                if("CS".equals(provisioningRecord.getDirRecordStatus()) || 
                        "alumni".equals(provisioningRecord.getDir_type()) || 
                        "former postdoc".equals(provisioningRecord.getDir_type())) {
                    logger.info(method +provisioningRecord.getNetID() + " has current directory status \"" + 
                            provisioningRecord.getDirRecordStatus()+"\" and is type \"" +
                            provisioningRecord.getDir_type() + "\" - recalculating entitlements and checking Exchange state");

                    // Recalculate the entitlements
                    try {
                        // Get old entitlements before recalculation
                        List<Entitlement> oldEntitlementRecs = idMgtDB.lookupEntitlements(candidate.getNetID());
                        // Snapshot of the entitlement names before recalculation, compared later
                        // to decide whether the directory needs a sync.
                        for(Entitlement ent: oldEntitlementRecs) {
                            oldEntitlements.add(ent.getEntitlement());
                        }

                        // Recalculate entitlements
                        deprovisioningDB.recalculateEntitlementsFinal(candidate.getNetID());

                        // Record the new entitlements
                        List<Entitlement> newEntitlementRecs = idMgtDB.lookupEntitlements(candidate.getNetID());
                        // The same lookup after recalculateEntitlementsFinal, so the two lists
                        // differ only by what recalculation changed.
                        for(Entitlement ent: newEntitlementRecs) {
                            newEntitlements.add(ent.getEntitlement());
                        }                        
                        // Exact, case-sensitive match on the entitlement name "exchange".
                        if(newEntitlements.contains("exchange")) {
                            hasExchangeEntitlement = true;
                        }
                    } catch (Exception e) {
                        logger.error(method + "Failed to recalculate entitlements for " + candidate.getNetID());
                        ok = false;
                    }

                    if(ok) {
                        // Keeping the entitlement means the mailbox stays and Exchange_state is
                        // not changed; only skipCnt records this outcome.
                        if(hasExchangeEntitlement) {
                            // Entitlements include "exchange"
                            // Don't change Provisioning_master or Exchange state
                            logger.info(method + candidate.getNetID() + " still has Exchange entitlement - not removing mailbox");
                            writeProvisioningRec = false;
                            skipCnt++;

                            // Remove from DeprovisionStaging only if status isn't CS
                            if("CS".equals(provisioningRecord.getDirRecordStatus())) {
                                removeFromDeny = false;
                            } else {
                                removeFromDeny = true;
                            }
                        } else {
                            // Entitlements don't include "exchange"
                            // Update Exchange_state: "NO" for CS, "ME" otherwise
                            if ("CS".equals(provisioningRecord.getDirRecordStatus())) {
                                // Status is CS
                                if(!"NO".equals(provisioningRecord.getExchange_state())) {
                                    logger.info(method + candidate.getNetID() + " is CS and has Exchange_state " +
                                            provisioningRecord.getExchange_state() + " - setting to " + "NO");
                                    provisioningRecord.setExchange_state("NO");
                                    writeProvisioningRec = true;
                                    removeFromDeny = true;
                                    unaffiliatedCnt++;
                                }
                            } else {
                                // Status is "alumni" or "former postdoc"
                                if(!"ME".equals(provisioningRecord.getExchange_state())) {
                                    logger.info(method + candidate.getNetID() + " is type " + provisioningRecord.getDir_type() + 
                                            " and has Exchange_state " + provisioningRecord.getExchange_state() + " - setting to " + "ME");
                                    provisioningRecord.setExchange_state("ME");
                                    writeProvisioningRec = true;
                                    removeFromDeny = true;
                                    alumniCnt++;
                                }
                            }
                        }

                        // Write provisioning record to DB if Exchange_state has changed
                        if(writeProvisioningRec) {
                            try {
                                idMgtDB.writeProvisioningRecord(provisioningRecord);
                                logger.info(method + candidate.getNetID() + " Provisioning_master row updated");
                            } catch (Exception e) {
                                logger.error(method + "Failed to write Provisioning_record for " + candidate.getNetID());
                                ok = false;
                            }
                        }

                        // Synchronize AD entitlements if changed
                        if(ok && !Common.areListsEqual(oldEntitlements, newEntitlements)) {
                            logger.info(method + candidate.getNetID() + " entitlements have changed - synchronizing Directory from DB");
                            try {
                                synchronizeDirectoryEntitlements(candidate.getNetID());
                            } catch (Exception e) {
                                ok = false;
                                logger.error(method + "Updating of Directory entitlements failed for " + candidate.getNetID());
                            }
                        }

                    }
                } else {
                    // Not CS or alumni, so no change to entitlements or state
                    noChangeCnt++;
                    // Logged at debug level because this is the common path for candidates outside
                    // the three handled groups.
                    logger.debug(method + candidate.getNetID() + " is neither CS nor alumni so entitlements and Exchange state not changed");
                    removeFromDeny = true;
                }

                // Remove from DeprovisionStaging group if required
                if(ok && removeFromDeny) {
                    try {
                        activeDirectory.removeNetIdFromGroup(candidate.getNetID(),"CIT-IDM-DeprovisionStaging");
                        logger.info(method + candidate.getNetID() + " removed from group " + "CIT-IDM-DeprovisionStaging");
                    } catch (Exception e) {
                        logger.error(method + "Failed to remove " + candidate.getNetID() + " from group " + "CIT-IDM-DeprovisionStaging", e);
                        ok = false;
                    }
                } 

            }
            // Terminate loop if failure has occurred
            if (!ok) {
                // Stops at the first failing candidate; the counters below reflect only the
                // candidates reached so far, including the one that failed.
                logger.error("Terminating after " + candidate.getNetID() + " because of errors");
                break;
            }
        }

        // Final messages
        long elapsedTime = System.currentTimeMillis() - startTime;
        logger.info(method + "Processing complete, elapsed time: " + elapsedTime + " ms.");
        // recordCnt counts every candidate looked at, so it can be larger than the sum of the
        // outcome counters, for example when a state already matched.
        logger.info(method + "Number of records processed: " + recordCnt);
        logger.info(method + "Records skipped because of persistent Exchange entitlement: " + skipCnt);
        logger.info(method + "Alumni/former postdocs changed to mail users: "+ alumniCnt);
        logger.info(method + "Unaffiliated candidates changed to no Exchange: " + unaffiliatedCnt);
        logger.info(method + "Candidates with entitlements and Exchange state unchanged: "+ noChangeCnt);
        // False means that some candidate failed and the rest of the list was not processed.
        return ok;
    }




}
