/*
 * Runs the affiliate deprovisioning batch. For each cleanup candidate it removes the matching
 * affiliation, takes the person out of the permit named by their outgoing group, sorts them by
 * what they have become, then removes them from the outgoing group. Each handled person goes into
 * one of the inherited lists toEmployee, toStudent, toAffiliate, toException, toAlumni or
 * toHidden, and after the loop these lists drive the notification emails and netidAdminCleanup.
 * One ok flag gates every step, and the first failure stops the loop and skips everything after
 * it, including markProcessed. main needs exactly one argument and calls setAction, init and then
 * process.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AffiliateCleanupExecute extends DeprovisionWithEmail {

  /**
   * The prefix values are never checked against the group name; only their lengths are skipped.
   * For example, "CIT-outgoing-cu.affiliate.visitor" becomes the permit "cu.affiliate.visitor" and
   * the type "affiliate - visitor", and a group name that is too short makes substring throw.
   */
  private static String outgoingGroupPrefix = "CIT-outgoing-";
  private static String permitPrefix = "cu.affiliate.";
  private static String affiliateTypePrefix = "affiliate - ";
  
  /**
   * Sets deprovisioningType to "affiliate". That value selects the candidates, labels the emails
   * and is used again when marking rows processed.
   */
  public AffiliateCleanupExecute() {
    super("Deprovisioning.properties");
    this.applicationCode = "DE";
    this.deprovisioningType = "affiliate";
  }
  
  public AffiliateCleanupExecute(String propertiesFile) {
    super(propertiesFile);
    this.applicationCode = "DE";
    this.deprovisioningType = "affiliate";
  }
  
  
  /**
   * Stores the action unchanged. main passes only "execute" or "none", and process forwards the
   * value to the fix-list and messaging emails.
   */
  @Override
  public void setAction(String action) {
    this.action = action;
  }
  
  
  /**
   * Returns true only when every step succeeds and the outgoing-group removals also succeed. Any
   * false result from a step or any caught exception ends the candidate loop.
   */
  @Override
  public boolean process() {
    final String method = programName + ".process: ";
    long startTime = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    Date date = new Date();
    logger.info(method + "Action = " + action + ", config=" + config + 
        ", current timestamp is " + sdf.format(date) + ", adminEmail=" + adminEmail);
    ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
    ArrayList<String> netIDsProcessed = new ArrayList<String>();
    // ok stops all further work when it turns false. warnButContinue only records outgoing-group
    // failures, which let the run go on but make the final result false.
    boolean ok = true;
    boolean warnButContinue = false;
    
    // Get the list of candidates for cleanup
    try {
      // If the fetch fails, the loop, emails, cleanup and markProcessed are all skipped.
      candidates = deprovisioningDB.getCleanupList(deprovisioningType);
      logger.info(method + "Processing " + candidates.size() + " affiliate cleanup candidates");
    }
    catch (Exception e) {
      logger.error(method + "DeprovisioningDB.getCleanupList(" + deprovisioningType + ") threw Exception", e);
      ok = false;
    }
    
    
    // Process each one
    if (ok) {
      for (CleanupCandidate candidate: candidates) {
        // The netid is recorded before any work is done. This list is only used by markProcessed,
        // which runs only if no candidate failed.
        netIDsProcessed.add(candidate.getNetID());

        // find out which affiliation will be removed
        String permitToDelete = candidate.getOutgoingGroup().substring(outgoingGroupPrefix.length()); 
        String affiliateType = affiliateTypePrefix + permitToDelete.substring(permitPrefix.length());
        ArrayList<String> affiliationsToRemove = new ArrayList<String>();

        // Exactly one case-insensitive match is required. With zero or several matches, no
        // affiliation is removed, but the permit removal and classification below still run.
        boolean hasAffiliationsToRemove = true;
        // Go through their affiliations, and see which ones are going to drop off.
        // with luck, it's just one
        try {
          List<AffiliationRecord> affRecs = idMgtDB.lookupAffiliations(candidate.getNetID());
          for (AffiliationRecord affRec: affRecs) {
            if (affiliateType.equalsIgnoreCase(affRec.getAffiliation())) {
              affiliationsToRemove.add(affRec.getAffiliation());
              logger.info(method + candidate.getNetID() + " will lose affiliation " + affRec.getAffiliation());
            }
          }
          if (affiliationsToRemove.size() != 1) {
            logger.warn(method + "Looking for affiliation " + affiliateType + 
                " for " + candidate.getNetID() + " - found " + affiliationsToRemove.size());
            hasAffiliationsToRemove = false;
          }
        }
        catch (Exception e) {
          logger.error(method + "lookupAffiliations for " + candidate.getNetID() + " threw Exception", e);
          // ok turns false while hasAffiliationsToRemove stays true, so every later step for this
          // candidate is skipped.
          ok = false;
        }
        
        // There may just be nothing to do...
        if (ok && hasAffiliationsToRemove) {
         ok = removeAffiliationsAndRecalculateEntitlements(candidate.getNetID(), affiliationsToRemove);
        }
        if (ok) {
          // remove them from the permit
          try {
            activeDirectory.removeNetIdFromPermit(candidate.getNetID(), permitToDelete);
            logger.info(method + "Removed " + candidate.getNetID() + " from permit " + permitToDelete);
          }
          catch (Exception e) {
            logger.error(method + "ActiveDirectory.removeNetIdFromPermit(" + candidate.getNetID() + "," + permitToDelete + ") threw Exception", e);
            ok = false;
          }
        }
        if (ok) {
          
          // We take slightly different paths, depending on whether they have transitioned to something else
          if (Common.isEmployeeType(candidate.getType())) {
            toEmployee.add(candidate.getNetID());
            logger.info(method + "Affiliate " + candidate.getNetID() + " has changed to staff");
          }
          else if (Common.isStudentType(candidate.getType()) || (candidate.getStudent().equalsIgnoreCase("S"))) {
            toStudent.add(candidate.getNetID());
            logger.info(method + "Affiliate " + candidate.getNetID() + " has changed to student");
          }
          else if (Common.isAffilateType(candidate.getType()) && (!affiliateType.equalsIgnoreCase(candidate.getType()))) {
            toAffiliate.add(candidate.getNetID());
            logger.info(method + "Affiliate " + candidate.getNetID() + " has changed affiliation from " + 
                affiliateType + " to " + candidate.getType());
          }
          else if (!((candidate.getSponsor()).isEmpty()) && (candidate.getRenewalDt().compareTo(queryDate) > 0)) {
            try {
              // The change method's result replaces ok. On false the netid is not listed, and the
              // loop stops after this candidate.
              ok = changeToException(candidate.getNetID());
              if (ok) {
                toException.add(candidate.getNetID());
                logger.info(method + "Affiliate " + candidate.getNetID() + " changed to exception -  w/sponsor");
              }
            }
            catch (Exception e) {
              logger.error(method + "changeToException failed for " + candidate.getNetID(), e);
              ok = false;
            }
          }
          else if (candidate.getAlumni().equalsIgnoreCase("A")) {
            try {
              ok = changeToAlumni(candidate.getNetID());
              if (ok) {
                toAlumni.add(candidate.getNetID());
                logger.info(method + "Affiliate " + candidate.getNetID() + " changed to alumni");
              }
            }
            catch (Exception e) {
              logger.error(method + "changeToAlumni failed for " + candidate.getNetID(), e);
              ok = false;
            }
          }
          else { // must be unaffiliated now
            try {
              ok = clearEverythingAndMakeUnaffiliated(candidate.getNetID());
              if (ok) {
                toHidden.add(candidate.getNetID());
                logger.info(method + "Affiliate " + candidate.getNetID() + " has been cleaned up");
              }
            }
            catch (Exception e) {
              logger.error(method + "markToHidden failed for " + candidate.getNetID(), e);
              ok = false;
            }
          }

        }
        if (ok) {
          // remove from outgoing group
          try {
            // A failure here sets only warnButContinue, so the loop goes on with the next
            // candidate and this candidate is still marked processed at the end.
            activeDirectory.removeNetIdFromGroup(candidate.getNetID(), candidate.getOutgoingGroup());
            logger.info(method + "Removed " + candidate.getNetID() + " from outgoing group " + candidate.getOutgoingGroup());
          }
          catch (Exception e) {
            logger.error(method + "Failed to remove " + candidate.getNetID() + " from outgoing group " + candidate.getOutgoingGroup() +
                " - correct manually", e);
            warnButContinue = true;
          }
        }
        if (!ok) {
          logger.error("Terminating after " + candidate.getNetID() + " because of errors");
          break;
        }
        
      }
    }
    
    
    // Send messages to email recipients with lists of people not handled
    // Only send them if there were some who are being handled differently
    if (ok && (toEmployee.size() > 0)) {
      logger.info(method + "Sending fixup list for " + toEmployee.size() + " employees to " + adminEmail + " for config=" + config);
      ok = communication.sendAffiliateFixList(toEmployee, "employee", action, adminEmail, config);
    }
    
    if (ok && (toStudent.size() > 0)) {
      logger.info(method + "Sending fixup list for " + toStudent.size() + " students to " + adminEmail + " for config=" + config);
      ok = communication.sendAffiliateFixList(toStudent, "student", action, adminEmail, config);
    }

    if (ok && (toException.size() > 0)) {
      logger.info(method + "Sending fixup list for " + toException.size() + " exceptions to " + adminEmail + " for config=" + config);
      ok = communication.sendExceptionWithSponsorList(toException, action, adminEmail, config);
    }
    
    if (ok && (toAlumni.size() > 0)) {
      logger.info(method + "Sending fixup list for " + toAlumni.size() + " alumni to " + adminEmail + " for config=" + config);
      ok = communication.sendACopy(toAlumni, "alumni", adminEmail, deprovisioningType);
    }

    if (ok && (toHidden.size() > 0)) {
      logger.info(method + "Sending fixup list for " + toHidden.size() + " hidden to " + adminEmail + " for config=" + config);
      ok = communication.sendACopy(toHidden, "hidden", adminEmail, deprovisioningType);
    }

    // Send information about affiliates changed to alumni or cleaned up to the messaging group
    if (ok && (listForMessaging.size() > 0)) {
      logger.info(method + "Sending fixup list for " + listForMessaging.size() + " cleaned up affiliates to " + 
        adminEmail + " for config=" + config);
      ok = communication.sendToMessagingGroup(listForMessaging, action, config, adminEmail, deprovisioningType);
    }
      

    /* At the end:
     * Call netidAdmin cleanup for the NetIDs changed to alumni or cleaned up
     */
    if (ok && (toAlumni.size() > 0)) {
      try {
        netidAdminCleanup(toAlumni);
      }
      catch (Exception e) {
        logger.error(method + "netidAdminCleanup failed for one or more NetIDs changing to alumni", e);
        ok = false;
      }
    }
    
    if (ok && (toHidden.size() > 0)) {
      try {
        netidAdminCleanup(toHidden);
      }
      catch (Exception e) {
        logger.error(method + "netidAdminCleanup failed for one or more NetIDs being hidden", e);
        ok = false;
      }
    }

    
    // Marks every candidate taken from the list in this run, including those only reported for
    // manual fix-up.
    if (ok) {
      try {
        deprovisioningDB.markProcessed(netIDsProcessed, deprovisioningType);
        logger.info(method + netIDsProcessed.size() + " affilates were marked as processed in database");
      }
      catch (Exception e) {
        logger.error(method + "DeprovisioningDB.markProcessed failed", e);
        ok = false;
      }
    }

    // These counts are logged even after a failure, and they then cover only the candidates
    // handled before the loop stopped.
    logger.info(method + "Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
    logger.info(method + toEmployee.size() + " affilates were changed to staff");
    logger.info(method + toStudent.size() + " affilates were changed to student");
    logger.info(method + toAffiliate.size() + " affilates were changed to a different affiliation");
    logger.info(method + toException.size() + " affilates were changed to exception w/Sponsor");
    logger.info(method + toAlumni.size() + " affilates were changed to alumni");
    logger.info(method + toHidden.size() + " affilates were cleaned up");
    
    // Outgoing-group failures leave the rest of the run complete but still report the run as
    // unsuccessful.
    if (ok && warnButContinue) {
      ok = false;
    }
    return ok; 
  }

  
  // Just runs it
  public static void main(String[] args) {
    
    // Any single argument other than "execute" becomes "none". Any other argument count exits with
    // status 16 before the object is built.
    String action = null;  

    // Set action to execute or none
    if (args.length == 1) {
      action = args[0];
      if (!(action.equals("execute"))) {
        System.out.println("Provided action was " + action + ", replacing with \"none\"");
        action = "none";
      } 
    }
    else {
      System.err.println("Need to provide 1 argument: execute/none");
      System.exit(16);
    }
    
    
    AffiliateCleanupExecute me = new AffiliateCleanupExecute();
    me.setAction(action);
    // init must run before process, and process is skipped with exit status 16 when init leaves
    // valid false.
    me.init();
    if (!me.valid) {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }
    // The result is only printed; it does not become the exit status.
    boolean success = me.process();
    System.out.println("All done, success=" + success);
  }
}
