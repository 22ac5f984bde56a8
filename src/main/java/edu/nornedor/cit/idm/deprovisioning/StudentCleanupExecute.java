/*
 * Removes the student affiliation from each NetID on the student cleanup list, changes its
 * directory type according to whichever detail list holds it, then cleans up NetIDAdmin privileges
 * and marks the batch processed. process first loads the cleanup list and the four detail lists
 * into inherited fields, walks the candidates in order, and stops at the first candidate that
 * fails; admin cleanup and the database marking run only if every candidate succeeded. main
 * requires one argument, treats anything other than execute as none, and sets the action before
 * init.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StudentCleanupExecute extends DeprovisionWithEmail {

	public StudentCleanupExecute() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "student";
	}


	@Override
	public boolean process() {
		final String method = programName + ".process: ";

		// Globals
		long start = System.currentTimeMillis();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	    Date d = new Date();
	    System.out.println("Current timestamp is "+sdf.format(d));
	    
	    //Boolean success
	    boolean ok = true;
	    
	    // Data structures
	    ArrayList<CleanupCandidate> cleanupCandidates = new ArrayList<CleanupCandidate>();
	    // Gets a NetID only once its whole chain of steps succeeded; it is the list later marked
	    // processed.
	    ArrayList<String> netIDsProcessed = new ArrayList<String>();
	    // Collects NetIDs moved to alumni, former postdoc or hidden; exception NetIDs are never
	    // added, so they are not passed to netidAdminCleanup.
	    ArrayList<String> removeAdmin = new ArrayList<String>();
	    ArrayList<String> affiliationsToRemove = new ArrayList<String>();
	    // Only the deprovisioning type, student, is removed from each candidate; the detail lists
	    // decide what the NetID becomes afterwards.
	    affiliationsToRemove.add(deprovisioningType);

	    // Counters
	    int removedStudentAffilCnt = 0, toExceptionCnt = 0, toAlumniCnt = 0, toFormerPostdocCnt = 0, toHiddenCnt = 0, notInDetailListCnt = 0, recordCnt = 0;
	    
		logger.info(method+"Action="+action);
/*
 ================================================================================================================
 Read list of candidates for affiliation removal, call routine that performs eduperson removal and calculation
  ================================================================================================================ 
 */
	    if (ok) {
			try {
			    // All five lists are fetched in one try block, so a failure on any of them leaves
			    // ok false and skips the loop and every later step.
			    cleanupCandidates = deprovisioningDB.getCleanupList(deprovisioningType);
			    toException = deprovisioningDB.getCandidatesToExceptionSponsor(deprovisioningType);
			    toAlumni = deprovisioningDB.getCandidatesToAlumni(deprovisioningType);
			    toFormerPostdoc = deprovisioningDB.getCandidatesToFormerPostdoc(deprovisioningType);
			    toHidden = deprovisioningDB.getCandidatesToHide(deprovisioningType);
				logger.info(method+"There are "+cleanupCandidates.size()+" cleanup candidates");
				logger.info(method+"There are "+toException.size()+" being changed to exception");
				logger.info(method+"There are "+toAlumni.size()+" being changed to alumni");
				logger.info(method+"There are "+toFormerPostdoc.size()+" being changed to former postdoc");
				logger.info(method+"There are "+toHidden.size()+" being changed to hidden");
			} catch (Exception ex) {
				logger.error(method+" Failed to obtain lists of cleanup candidates", ex);
				ok = false;
			}
	    }
		
	    if (ok) {
			for (CleanupCandidate candidate : cleanupCandidates) {
				recordCnt++;
				// Progress goes to standard output every 100 rows; with 250 candidates it prints
				// at rows 100 and 200.
				if ((recordCnt % 100)==0) System.out.println("Processing row "+recordCnt+" of "+cleanupCandidates.size());

				boolean permitsOK = true;
				logger.info(method+"Removing student affiliation for "+candidate.getNetID());
				// A failure here ends the loop at once through the else branch at the bottom,
				// without trying any type change for this NetID.
				ok = removeAffiliationsAndRecalculateEntitlements(candidate.getNetID(), affiliationsToRemove);
				if (ok) {
					removedStudentAffilCnt++;
					
					
					// The detail lists are checked in a fixed order, exception, alumni, former
					// postdoc, hidden, so a NetID on several of them only gets the first matching
					// change.
					if (toException.contains(candidate.getNetID())) {
						logger.info(method+"Changing "+candidate.getNetID()+" to exception");
						try {
							// Exception NetIDs are not queued for admin cleanup.
							ok = changeToException(candidate.getNetID());
							// Permits are updated even when the type change returned false; either
							// failure ends processing after this candidate.
							permitsOK = managePermits("exception",candidate.getNetID());
							if (ok) toExceptionCnt++;
						} catch (Exception ex) {
							logger.error(method+"Failed to change "+candidate.getNetID()+" to exception");
							ok = false;
						}
					}
					else if (toAlumni.contains(candidate.getNetID())) {
						logger.info(method+"Changing "+candidate.getNetID()+" to alumni");
						try {
							// Even if this returns false, permits are still managed and the NetID
							// is queued for admin cleanup, but not counted. The loop then stops
							// after this candidate.
							ok = changeToAlumni(candidate.getNetID());
							permitsOK = managePermits("alumni",candidate.getNetID());
							if (ok) toAlumniCnt++;
							removeAdmin.add(candidate.getNetID());
						} catch (Exception ex) {
							logger.error(method+"Failed to change "+candidate.getNetID()+" to alumni");
							ok = false;
						}
					}
					else if (toFormerPostdoc.contains(candidate.getNetID())) {
						logger.info(method+"Changing "+candidate.getNetID()+" to former postdoc");
						try {
							ok = changeToFormerPostdoc(candidate.getNetID());
							permitsOK = managePermits("former postdoc", candidate.getNetID());
							if (ok) toFormerPostdocCnt++;
							removeAdmin.add(candidate.getNetID());
						} catch (Exception ex) {
							logger.error(method+"Failed to change "+candidate.getNetID()+" to former postdoc");
							ok = false;
						}
					}
					else if (toHidden.contains(candidate.getNetID())) {
						logger.info(method+"Changing "+candidate.getNetID()+" to hidden/cleaned up");
						try {
							ok = changeToUnaffiliated(candidate.getNetID());
							permitsOK = managePermits("none",candidate.getNetID());
							if (ok) toHiddenCnt++;
							removeAdmin.add(candidate.getNetID());
						} catch (Exception ex) {
							logger.error(method+"Failed to change "+candidate.getNetID()+" to hidden");
							ok = false;
						}
					}
					else { // If none of the above apply it is OK to remove student permit, student affiliation was removed
						logger.info(method+"Did not change type for "+candidate.getNetID()+" who is not in any detail list, removing from student permit and recalculating eduperson");
						notInDetailListCnt++;
						try {
							// Any exception from the permit removal is swallowed here and only
							// recorded in permitsOK, which the check below turns into a failure.
							activeDirectory.removeNetIdFromPermit(candidate.getNetID(), "cu.student");
							permitsOK = true;
						}
						catch (Exception ex) {
							permitsOK = false;
						}
						if (ok) {
							try {
								// The recalculation result becomes ok, so a false return stops the
								// loop after this NetID even though its permit was already
								// removed.
								ok = recalculateEmployeeEduperson(candidate.getNetID());
							} catch (Exception ex) {
								logger.error(method+"Failed to recalculate Eduperson values for "+candidate.getNetID());
								ok = false;
							}
						}
						
					}
					// A permit failure overrides a successful type change: the NetID is not added
					// to the processed list and the loop stops.
					if (! permitsOK) {
						logger.error(method+"Failed to update permits for NetID "+candidate.getNetID());
						ok = false;
					}

					if (ok) {
						netIDsProcessed.add(candidate.getNetID());
					} else {
						logger.error("Terminating after "+candidate.getNetID()+" because of errors");
						break;
					}
				} else {
					logger.error(method+"Failure in removeAffiliationsAndRecalculateEntitlements for "+candidate.getNetID());
					break;
				}
			}
	    }

// Remove admin privileges for any hidden or changed to alumni/former postdoc NetIDs
	if (ok) {
		logger.info(method+removeAdmin.size()+" records marked as hidden or changed to alumni; removing any NetIDAdmin privileges");
		// Runs once for the whole batch, only if the loop finished without error; a false result
		// also blocks the database marking below.
		ok = netidAdminCleanup(removeAdmin);
		if (! ok) {
			logger.error(method+"netidAdminCleanup failed for one or more NetIDs being hidden/changed to alumni");
		}
	}

/*
================================================================================
 Handle database updates
================================================================================
*/		
		if (ok) {
			// Mark the processed NetIDs, taking them off the cleanup list
			try {
				logger.info(method+"Processing complete, marking cleanup list as processed");
				// Marking happens only when every candidate succeeded, so nothing is marked after
				// a partial run: if 300 candidates are loaded and the 150th fails, the first 149
				// are not marked either.
				ok = deprovisioningDB.markProcessed(netIDsProcessed,deprovisioningType);
			} catch (Exception ex) {
				ok = false;
				logger.error(method+"Marking alumni as processed failed", ex);
			}
			
		}

	    // These counters cover only the candidates reached before any stop, and are logged whether
	    // or not the run succeeded.
	    logger.info(method+"Number of NetIDs processed: "+netIDsProcessed.size());
	    logger.info(method+"Number of NetIDs with student affiliation removed: "+removedStudentAffilCnt);
	    logger.info(method+"Number of NetIDs changed to exception: "+toExceptionCnt);
	    logger.info(method+"Number of NetIDs changed to alumni: "+toAlumniCnt);
	    logger.info(method+"Number of NetIDs changed to hidden: "+toHiddenCnt);
	    logger.info(method+"Number of NetIDs not in detail list so type not changed: "+notInDetailListCnt);
		logger.info(method+"Elapsed time: "+(System.currentTimeMillis() - start)+" ms.");
	    return ok;
	}
	
	
	
	public static void main(String[] args) {
		String action = null;
		// Exactly one argument is required; any value other than execute is replaced by none
		// rather than rejected.
		if (args.length == 1) {
			action = args[0];
			if (! action.equals("execute")) {
				System.out.println("Provided action was "+action+", replacing with \"none\"");
				action = "none";
			}
		} else {
			System.err.println("Need to provide 1 argument: "+"execute"+"/"+"none");
			System.exit(16);
		}
		
		StudentCleanupExecute me = new StudentCleanupExecute();
		// The action is set before init and process, and process logs it when it starts.
		me.setAction(action);
		me.init();
		if (! me.isValid()) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		boolean success = me.process();
		System.out.println("All done, success="+success);
		// Unlike the validity check, this exit code reports the run's result: 0 on success, 16 on
		// failure.
		if (success) System.exit(0);
		else System.exit(16);
	}
}
