/*
 * Runs a batch that strips outstanding affiliations from employee cleanup candidates and moves
 * each one to a new status. process first loads the trustee list, the cleanup candidates and eight
 * inherited detail lists of NetIDs (toEmployee, toRetiree and the rest), and stops at the first
 * load that fails. Each candidate who is not a trustee has affiliations removed, may be added to
 * one detail list based on what remains, and then gets the status change and permit update of the
 * first detail list that holds them. When action is execute, the messaging list is sent and admin
 * cleanup runs, and the processed NetIDs are marked only if every step succeeded.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Both constructors set the same applicationCode and deprovisioningType; deprovisioningType is
 * later passed to the messaging call, to getCandidatesToStudent-style queries by literal, and to
 * markProcessed.
 */
public class StaffCleanupExecute extends DeprovisionWithEmail {

	/**
	 * Uses the Deprovisioning.properties configuration; the other constructor takes the
	 * configuration name from the caller.
	 */
	public StaffCleanupExecute() {
		super ("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "employee";
	}
	
	public StaffCleanupExecute(String config) {
		super (config);
		applicationCode = "DE";
		deprovisioningType = "employee";
	}	
	
	@Override
	public boolean process() {
		// Prefix put on every log line from this method.
		String method = programName + ".process: ";
		long startTime = System.currentTimeMillis();
		// The pattern yields a 17-digit stamp, year down to milliseconds, printed once at start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date();
		System.out.println(method + "Current timestamp is " + sdf.format(date));
		// ok gates every later stage: once any step sets it false, the remaining loads, the
		// candidate loop, messaging, admin cleanup and markProcessed are all skipped.
		boolean ok = true;
		
		ArrayList<CleanupCandidate> cleanupCandidates = new ArrayList<CleanupCandidate>();
		// Holds only candidates that finished with ok still true; this is the exact list handed to
		// markProcessed at the end.
		ArrayList<String> netIDsProcessed = new ArrayList<String>();
		// These counters feed only the summary log at the end of process.
		int toEmployeeCnt = 0;
		int toRetireeCnt = 0;
		int toStudentCnt = 0;
		int toAffiliateCnt = 0;
		int toExceptionCnt = 0;
		int toAlumniCnt = 0;
		int toFormerPostdocCnt = 0;
		int toHiddenCnt = 0;
		int notInDetailListCnt = 0;
		System.out.println(method + "Action = " + action);
		
		// Trustee NetIDs are matched with contains, so a candidate is excluded only on an exact
		// string match.
		ArrayList<String> trustees = new ArrayList<String>();
		try {
			trustees = this.getTrustees();
			logger.info(method + "There are " + trustees.size() + " trustees");
		} catch (Exception e) {logger.error(method + " Failed to obtain list of trustees", e); ok = false;}
		if (ok) { 
			try {
				cleanupCandidates = deprovisioningDB.getCleanupList();
				logger.info(method + "There are " + cleanupCandidates.size() + " cleanup candidates");
			}
			catch (Exception e) {logger.error(method + " Failed to obtain list of cleanup candidates", e); ok = false;}
		}
		if (ok) {
			// Each load replaces an inherited detail list field; the sticky step below may append
			// to these same lists. The order of these loads has no effect on which status wins;
			// that is set by the dispatch order further down.
			try {toEmployee = deprovisioningDB.getCandidatesLosingAffiliations(); logger.info(method + "There are " + toEmployee.size() + " cleanup candidates to employee/emeritus/retired faculty");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates losing affilations", e); ok = false;}
		}
		if (ok) {
			try {toRetiree = deprovisioningDB.getCandidatesRetired(); logger.info(method + "There are " + toRetiree.size() + " cleanup candidates to retiree");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to retiree", e); ok = false;}
		}
		if (ok) {
			try {toStudent = deprovisioningDB.getCandidatesToStudent("employee"); logger.info(method + "There are " + toStudent.size() + " cleanup candidates to student");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to student", e); ok = false;}
		}
		if (ok) {
			try {toAffiliate = deprovisioningDB.getCandidatesToAffiliate(); logger.info(method + "There are " + toAffiliate.size() + " cleanup candidates to affiliate");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to affiliate", e); ok = false;}
		}
		if (ok) {
			try {toException = deprovisioningDB.getCandidatesToExceptionSponsor("employee"); logger.info(method + "There are " + toException.size() + " cleanup candidates to exception");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to exception w/sponsor", e); ok = false;}
		}
		if (ok) {
			try {toAlumni = deprovisioningDB.getCandidatesToAlumni("employee"); logger.info(method + "There are " + toAlumni.size() + " cleanup candidates to alumni");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to alumni", e); ok = false;}
		}
		if (ok) {
			try {toFormerPostdoc = deprovisioningDB.getCandidatesToFormerPostdoc("employee"); logger.info(method + "There are " + toFormerPostdoc.size() + " cleanup candidates to former postdoc");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to former postdoc", e); ok = false;}
		}
		if (ok) {
			try {toHidden = deprovisioningDB.getCandidatesToHide("employee"); logger.info(method + "There are " + toHidden.size() + " cleanup candidates to CS");}
			catch (Exception e) {logger.error(method + "Failed to obtain list of cleanup candidates to exception w/sponsor", e); ok = false;}
		}	
		
		if (ok) {
			int recordCnt = 0;
			// For each person to cleanup, remove all outstanding affiliations
			for (CleanupCandidate candidate : cleanupCandidates) {
				recordCnt++;
				// Prints progress to stdout at rows 100, 200, 300 and so on.
				if (recordCnt % 100 == 0) {System.out.println("Processing row " + recordCnt + " of " + cleanupCandidates.size());}
				
				// A trustee gets no change at all, yet ok is still true at the end of the
				// iteration, so the trustee's NetID is added to netIDsProcessed and marked.
				if (trustees.contains(candidate.getNetID())) {
					logger.info(method + "Excluding " + candidate.getNetID() + " who is a Trustee");
				} else {
					logger.info(method + "Cleaning up candidate " + candidate.getNetID());				
					
					try {
						ArrayList<String> affilsToRemove = deprovisioningDB.getAffiliationsToRemove(candidate.getNetID());
						logger.info(method + candidate.getNetID() + " has " + affilsToRemove.size() + " affiliations to remove: " + Common.listToString(affilsToRemove));
						
						// remove affiliations and recalculate entitlements
						ok = removeAffiliationsAndRecalculateEntitlements(candidate.getNetID(), affilsToRemove);
						// break leaves the whole candidate loop, not just this candidate, and ok
						// stays false so nothing after the loop but the close and the summary
						// runs.
						if (!ok) {logger.error(method + "Failure in removeAffiliationsAndRecalculateEntitlements for " + candidate.getNetID()); break;}
						
						// What remains? This is used to determine whether they retain permits
						List<AffiliationRecord> affiliationRecs = idMgtDB.lookupAffiliations(candidate.getNetID());
						boolean isStickyEmployee = false;
						boolean isStickyStudent = false;
						boolean isStickyAffiliate = false;
						boolean isStickyFormerPostdoc = false;
						ArrayList<String> newStickyAffiliations = new ArrayList<String> ();
						for (AffiliationRecord affiliationRec : affiliationRecs) {
							newStickyAffiliations.add(affiliationRec.getAffiliation());
							// Any affiliation starting with "affiliate" counts, while student and
							// former postdoc need an exact match.
							if (affiliationRec.getAffiliation().startsWith("affiliate")) {isStickyAffiliate=true;}
							if (affiliationRec.getAffiliation().equals("student"))       {isStickyStudent=true;}
							if (affiliationRec.getAffiliation().equals("former postdoc")) {isStickyFormerPostdoc=true;}
						}
						// One match against Common.TYPES_ACTIVE_EMPLOYEE is enough, so the scan
						// stops at the first.
						for (String type : Common.TYPES_ACTIVE_EMPLOYEE) {
							if (newStickyAffiliations.contains(type)) {isStickyEmployee=true;break;}
						}
					
						// At most one list gains the NetID, tried in the order employee, retiree,
						// student, affiliate, former postdoc. Example: remaining affiliations
						// "student" and "affiliate-x" with neither list holding the NetID adds it
						// to toStudent only. A category whose list already holds the NetID is
						// passed over and the next one is tried.
						if (isStickyEmployee && !toEmployee.contains(candidate.getNetID())) {
							logger.info(method + candidate.getNetID() + " has an employee sticky affiliation - adding to toEmployee");
							toEmployee.add(candidate.getNetID());
						} else if (newStickyAffiliations.contains("retiree") && !toRetiree.contains(candidate.getNetID())) {
							logger.info(method + candidate.getNetID() + " has a retiree sticky affiliation - adding to toRetiree");
							toRetiree.add(candidate.getNetID());
						} else if (isStickyStudent && !toStudent.contains(candidate.getNetID())) {
							logger.info(method + candidate.getNetID() + " has a student sticky affiliation - adding to toStudent");
							toStudent.add(candidate.getNetID());
						} else if (isStickyAffiliate && !toAffiliate.contains(candidate.getNetID())) {
							logger.info(method + candidate.getNetID() + " has an affiliate sticky affiliation - adding to toAffiliate");
							toAffiliate.add(candidate.getNetID());
						} else if (isStickyFormerPostdoc && !toFormerPostdoc.contains(candidate.getNetID())) {
							logger.info(method + candidate.getNetID() + " has a former postdoc sticky affiliation - adding to toFormerPostdoc");
							toFormerPostdoc.add(candidate.getNetID());
						}
							
						
			
					} catch (Exception e) {logger.error(method + "Failure obtaining list of affilations to remove for " + candidate.getNetID(), e); ok = false; break;}
	
					// Starts true so the employee branch and the not-on-any-list branch, which
					// never call managePermits, do not count as permit failures.
					boolean permitsOK = true;
					// The branch order sets priority: a NetID on both toRetiree and toStudent is
					// changed to retiree, and toHidden is used only when no other list holds it.
					if (toEmployee.contains(candidate.getNetID())) {
						logger.info(method + candidate.getNetID() + " remains an employee");
						// retain permits
						try {
							// Employees keep their permits, so only the eduPerson values are
							// recalculated and managePermits is not called.
							ok = recalculateEmployeeEduperson(candidate.getNetID());
							toEmployeeCnt++;
						} catch (Exception e) {logger.error(method + "Failed to recalculate Eduperson values for " + candidate.getNetID()); ok = false;};
					} else if (toRetiree.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to retiree");
						try {
							ok = changeToRetiree(candidate.getNetID());
							// managePermits gets the new status as a string; the hidden branch
							// passes "none".
							permitsOK = managePermits ("retiree",candidate.getNetID());
							if (ok) toRetireeCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to retiree"); ok = false;};
					} else if (toStudent.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to student");
						try {
							ok = changeToStudent(candidate.getNetID());
							permitsOK = managePermits ("student", candidate.getNetID());
							if (ok) toStudentCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to student"); ok = false;};
					} else if(toAffiliate.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to affiliate");
						try {
							ok = changeToAffiliate(candidate.getNetID());
							permitsOK = managePermits ("affiliate", candidate.getNetID());
							if (ok) toAffiliateCnt ++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to affilate"); ok = false;};
					} else if(toException.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to exception");
						try {
							ok = changeToException(candidate.getNetID());
							permitsOK = managePermits ("exception", candidate.getNetID());
							if (ok) toExceptionCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to exception"); ok = false;};
					} else if(toAlumni.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to alumni");
						try {
							ok = changeToAlumni(candidate.getNetID());
							permitsOK = managePermits ("alumni", candidate.getNetID());
							if (ok) toAlumniCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to alumni"); ok = false;};
					} else if(toFormerPostdoc.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to former postdoc");
						try {
							ok = changeToFormerPostdoc(candidate.getNetID());
							permitsOK = managePermits ("former postdoc", candidate.getNetID());
							if (ok) toFormerPostdocCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to former postdoc"); ok = false;};
					} else if(toHidden.contains(candidate.getNetID())) {
						logger.info(method + "Changing " + candidate.getNetID() + " to hidden/cleaned up");
						try {
							ok = changeToUnaffiliated(candidate.getNetID());
							permitsOK = managePermits ("none", candidate.getNetID());
							if (ok) toHiddenCnt++;
						} catch (Exception e) {logger.error(method + "Failed to change " + candidate.getNetID() + " to hidden"); ok = false;};
					} else {
						// should never happen!
						logger.warn(method + "Removed affiliations for NetID " + candidate.getNetID() + " who is not on any of the detail lists - need to check permits");
						// Also written to stderr so the case shows up outside the log file.
						System.err.println(method + "Removed affiliations for NetID " + candidate.getNetID() + " who is not on any of the detail lists - need to check permits");
						// Only counted; ok is left unchanged, so this candidate is still marked
						// processed.
						notInDetailListCnt++;
					}
					// A permit failure turns ok false even when the status change succeeded, which
					// ends the loop at the check below.
					if (!permitsOK) {logger.error(method + "Failed to update permits for NetID " + candidate.getNetID()); ok = false;}
				}				
				
				// Reached by trustees and processed candidates alike unless an earlier step broke
				// out of the loop.
				if (ok) {
					netIDsProcessed.add(candidate.getNetID());
				} else {
					// Candidates already changed in this run stay changed, but since ok is false
					// they are not marked processed.
					logger.error("Terminating after " + candidate.getNetID() + " because of errors");
					break;
				}
			}
		}
		
		// If events to generate and action is to execute, send list to Messaging
		if (ok && action.equalsIgnoreCase("execute") && listForMessaging.size()>0) {
			logger.info(method + "Sending list to Messaging");
			communication.sendToMessagingGroup(listForMessaging, action, config, adminEmail, deprovisioningType);
		}
		
		// Same guard as the messaging step, so admin cleanup works on the same listForMessaging;
		// the result of sendToMessagingGroup is not checked before it runs.
		if (ok && action.equalsIgnoreCase("execute") && listForMessaging.size()>0) {
			logger.info(method + "Doing admin principal cleanup");
			ok = netidAdminCleanup(listForMessaging);
			if (!ok) {logger.error(method + "netidAdminCleanup failed");}
		}
		
		// Do this only if batch step completed w/o errors
		if (ok) {
			try {
				// Marks the whole netIDsProcessed list in one call, under the employee
				// deprovisioningType.
				deprovisioningDB.markProcessed(netIDsProcessed, deprovisioningType);
			} catch (Exception e) {logger.error(method + "DeprovisioningDB.markProcessed failed", e); ok = false;}
		}
		
		// TERMINATE PROCESSING
		deprovisioningDB.persistentClose();
		// The close just before this line runs whether or not ok is true; the summary counts below
		// report whatever was reached before any stop.
		logger.info(method + "Processing complete, elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
		logger.info(method + "Candidates remaining employee: " + toEmployeeCnt);
		logger.info(method + "Candidates changed to retiree: " + toRetireeCnt);
		logger.info(method + "Candidates changed to student: " + toStudentCnt);
		logger.info(method + "Candidates changed to affiliate: " + toAffiliateCnt);
		logger.info(method + "Candidates changed to exception: " + toExceptionCnt);
		logger.info(method + "Candidates changed to alumni: " + toAlumniCnt);
		logger.info(method + "Candidates changed to former postdoc: " + toFormerPostdocCnt);
		logger.info(method + "Candidates changed to hidden (CS): " + toHiddenCnt);
		logger.info(method + "Candidates not on detail list: " + notInDetailListCnt);
	

		// true only when every load, every candidate, the admin cleanup and markProcessed
		// succeeded.
		return ok;
	}
	
	 /**
	  * Takes exactly one argument; with any other count it prints usage and exits with status 16.
	  */
	 public static void main(String[] args) {
		 // Initial configuration
			String action = null;
			if (args.length == 1) {
				action = args[0];
				// The comparison is case-sensitive, so "Execute" or "EXECUTE" becomes "none" and
				// no messaging or admin cleanup will run.
				if (!action.equals("execute")) {
					System.out.println("Provided action was " + action + ", replacing with \"none\"");
					action = "none";
				}
			} else {
				System.err.println("Need to provide 1 argument: execute/none");
				System.exit(16);
			}

			// Instantiate the object and run the process method
			StaffCleanupExecute me = new StaffCleanupExecute();
			// The action is set before init and process, since process reads it to decide on
			// messaging and admin cleanup.
			me.setAction(action);		
			me.init();			
			// process runs only when valid is true after init; otherwise the program exits with
			// status 16.
			if (!me.valid) {System.err.println("Terminating because object is not valid"); System.exit(16);}
			boolean success = me.process();
			// The outcome is only printed; a false result still ends the program normally rather
			// than with a nonzero exit status.
			System.out.println("All done, success=" + success);
	 }

}
