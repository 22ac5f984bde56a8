package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * StudentCleanupFinal is used to complete cleanup_list_student after
 * StudentCleanupPrelim runs. The final cleanup list is prepared
 * by re-checking the status of all entries in cleanup_list_student.
 */
public class StudentCleanupFinal extends Deprovision {

	/**
	 * This is a field so that process can log the total gathered by updateStudentCleanupList. A
	 * read failure is counted here but does not stop the run.
	 */
	int provMasterReadFailures = 0;
	int totalCleanupCandidates = 0;
	/**
	 * Stays 0 when markCleanupListFinal throws.
	 */
	int finalCnt = 0;		// number of cleanup candidates marked as final
	
	/**
	 *  Construct the object 
	 */
	public StudentCleanupFinal() {
		super("Deprovisioning.properties");
		this.applicationCode     = "DE";
		this.deprovisioningType  = "student";
	}
	
	/**
	 * Process the request to clean up student entries in IDM.
	 *
	 * @return boolean true=success, false=error occurred
	 */
	public boolean process() {
		final String method = this.programName + ".process: ";
		boolean ok = true;
		long startTime = System.currentTimeMillis();
		
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
		Date d = new Date();
		System.out.println("Current timestamp is " + format.format(d));
		
		//
		// Count the cleanup candidates.
		//
		try {
			// Each step below runs only while ok is still true, so the first failure skips the
			// rest of the chain, including the final marking.
			totalCleanupCandidates = deprovisioningDB.getCandidateCount(deprovisioningType);
			logger.info(method + "Going to validate " + totalCleanupCandidates +
					" records in cleanup_list_student table");
		} catch (Exception e) {
			logger.error(method + "DeprovisioningDB.prepareCleanupList(" + deprovisioningType + ") threw Exception", e);
			ok = false;
		}
		
		//
		// Refresh the current student and alumni tables.
		//
		if (ok) {
			logger.info(method + "Refreshing Students_Curr_PS table");
			try {
				int total = idMgtDB.refreshStudentsCurrentPS();
				logger.info(method + "There are " + total + " students in table students_curr_ps");
			} catch (Exception e) {
				logger.error(method + "Exception from idMgtDB.refreshStudentsCurrentPS", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Refreshing Alumni_PS table");
			try {
				int total = idMgtDB.refreshAlumniPS();
				logger.info(method + "There are " + total + " alumni in table Alumni_PS");
			} catch (Exception e) {
				logger.error(method + "Exception from idMgtDB.refreshAlumniPS", e);
				ok = false;
			}
		}

		//
		// Prepare for final exclusion actions by excluding certain entries from
		// being processed or cleaned up.
		//
		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.excludeCurrentStudents");
			try {
				// The exclusions run after both refreshes, in this order: current students, alumni
				// marking, new students, then future term. StudentCleanupPrelim marks alumni last
				// instead.
				int total = deprovisioningDB.excludeCurrentStudents();
				logger.info(method + "Current students excluded: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.excludeCurrentStudents threw Exception", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.markAlumni(" + deprovisioningType + ")");
			try {
				int total = deprovisioningDB.markAlumni(deprovisioningType);
				logger.info(method + "Marked as alumni: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.markAlumni(" + deprovisioningType + ") threw Exception", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.exclude_new_student");
			try {
				int total = deprovisioningDB.excludeNewStudents();
				logger.info(method + "Newly provisioned students excluded: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.exclude_new_student threw Exception", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.exclude_future_term");
			try {
				int total = deprovisioningDB.excludeStudentsFutureTerm();
				logger.info(method + "Future term students excluded: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.exclude_future_term threw Exception", e);
				ok = false;
			}
		}

		//
		// Re-check each remaining candidate.
		//
		if (ok) {
			ok = updateStudentCleanupList();
		}

		//
		// Mark the remaining cleanup list entries as final.
		//
		if (ok) {
			try {
				// This runs only if the earlier steps succeeded. Whatever entries remain at
				// this point are marked final, and finalCnt reports them.
				finalCnt = deprovisioningDB.markCleanupListFinal(deprovisioningType);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.markCleanupListFinal(" + deprovisioningType + ") threw Exception", e);
				ok = false;
			}
		}
		
		logger.info(method + "Number of provisioning_master read failures: " + provMasterReadFailures);
		logger.info(method + "There are " + finalCnt + " rows in cleanup_list marked as final");
		logger.info(method + "Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
		System.out.println("Updated " + finalCnt + " rows in cleanup_list as final");
		System.out.println("Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
		return ok;
	}

	//
	// Update cleanup_list.
	// Refreshes mailRouting and sponsor information, and excludes people
	// who are active students or who have current student affiliation.
	// No data is inserted to cleanup_list; it just gets updated.
	//
	protected boolean updateStudentCleanupList() {
		final String method = programName + ".updateStudentCleanupList: ";
		boolean ok = true;			// overall processing status
		int total = 0;				// total number of entries we'll process
		ArrayList<CleanupCandidate> studentCleanupList = new ArrayList<CleanupCandidate>();
		try {
			 // On failure the method returns before any candidate is touched.
			 studentCleanupList = deprovisioningDB.getCleanupList(deprovisioningType);
		} catch (Exception e) {
			ok = false;
			logger.error(method + "getCleanupList failed.", e);
			return ok;
		}
		ProvisioningRecord provRec = null;
		total = studentCleanupList.size();
		int recordCnt = 0;
		int totalExcluded = 0;
		int mailroutingUpdated = 0;
		int sponsorUpdated = 0;
		boolean excluded;
		
		System.out.println(method + "Total cleanup candidates being checked:" + total);
		logger.info(method + "Total cleanup candidates being checked: " + total);
		// The ok test in the loop condition stops at the first failed lookup or update. Later
		// candidates are left as they are.
		for (Iterator<CleanupCandidate> it = studentCleanupList.iterator(); ok && it.hasNext();) {
			CleanupCandidate cc = it.next();
			excluded = false;
			recordCnt++;
			// A progress line is printed every 100 rows, e.g. rows 100 and 200 of 250.
			if ((recordCnt % 100) == 0) {
				System.out.println("Processing row " + recordCnt + " of " + total);
			}
			//
			// For this record, make a series of decisions to exclude when necessary.
			//
			// Reasons to exclude:
			//     is an active student
			//     has current student affiliation
			//
			// Then update:
			//     mailRouting destination (in cleanup_list)
			//     sponsor and renewal date (in cleanup_list)
			//

			// Reason to exclude:
			//     is an active student
			try {
				// This check comes first. A candidate excluded here skips the affiliation, mail
				// routing and sponsor checks.
				if (deprovisioningDB.isActiveStudent(cc.getEmplID())) {
					logger.info(method + "Excluding " + cc.getNetID() + " because is an active student.");
					try {
						deprovisioningDB.excludeNetid(cc.getNetID(), deprovisioningType);
						excluded = true;
						totalExcluded++;
					} catch (Exception e) {
						logger.error(method + "DeprovisioningDB.excludeNetID(" + cc.getNetID() + 
								"," + deprovisioningType + ") threw Exception", e);
						ok = false;
					}
				}
			} catch (Exception sqle) {
				logger.error(method + "DeprovisioningDB.isActiveStudent(" + cc.getEmplID() + ") threw Exception", sqle);
				ok = false;
			}
			
			// Reason to exclude:
			//     has current student affiliation
			if (ok && !excluded) {
				try {
					ArrayList<AffiliationRecord> currentAffiliations = idMgtDB.lookupCurrentAffiliations(cc.getNetID());
					// The loop breaks after the first student affiliation, so a candidate is
					// excluded at most once and totalExcluded counts candidates, not affiliations.
					// The match ignores case.
					for (Iterator aRecIt = currentAffiliations.iterator(); aRecIt.hasNext();) {
						AffiliationRecord affRec = (AffiliationRecord)aRecIt.next();
						if (affRec.getAffiliation().equalsIgnoreCase("student")) {
							logger.info(method + "Excluding " + cc.getNetID() + " because has current student affiliation.");
							try {
								deprovisioningDB.excludeNetid(cc.getNetID(), deprovisioningType);
								excluded = true;
								totalExcluded++;
							} catch (Exception e) {
								logger.error(method + "DeprovisioningDB.excludeNetID(" + cc.getNetID() + 
										"," + deprovisioningType + ") threw Exception", e);
								ok = false;
							}
							break;
						}
					}
				} catch (Exception e) {
					logger.error(method + "IdMgtDB.lookupCurrentAffiliations(" + cc.getNetID() + ") threw Exception", e);
					ok = false;
				}				
			}
			
			// If not excluded, check for mailRouting updates
			if (ok && !excluded) {
				try {
					// Exceptions not caught inside this block, including one from the entitlement
					// lookup, land in the catch below. There they are counted as a read failure
					// and do not clear ok, so the loop goes on.
					provRec = idMgtDB.getProvisioningRecord(cc.getNetID());

					// Take the mail routing from provisioning_master; if it is empty and the
					// person has an exchange entitlement, route to their netid at the
					// institution's mail domain.
					String currentMailrouting = provRec.getMailRouting().trim();
					if (currentMailrouting.length() == 0) {
						ArrayList<Entitlement> mailDelivery = idMgtDB.lookupMailDelivery(cc.getNetID());
						// There is no break, so any number of exchange entitlements gives the same
						// address. The entitlement match is case-sensitive, unlike the affiliation
						// match.
						for (Iterator rsRecIt = mailDelivery.iterator(); rsRecIt.hasNext();) {
							Entitlement thisEntitlement = (Entitlement) rsRecIt.next();
							if (thisEntitlement.getEntitlement().equals("exchange")) {
								currentMailrouting = cc.getNetID() + "@university.example";
							}
						}
					}
					// The row is updated only when the addresses differ after trimming and
					// ignoring case. For example, " Abc1@x " against "abc1@x" leaves the row
					// alone. The length test only short-circuits the comparison.
					if (currentMailrouting.length() != cc.getMailRouting().trim().length() ||
							! currentMailrouting.equalsIgnoreCase(cc.getMailRouting().trim()) ) {
						logger.info(method + "Updating mailRouting for netid " + cc.getNetID() + 
								" Old:" + cc.getMailRouting() + " New:" + currentMailrouting);
						try {
							// ok takes the returned value, so a false result skips the sponsor
							// check and ends the loop. mailroutingUpdated is counted only on success.
							ok = deprovisioningDB.updateMailRouting(cc.getNetID(), currentMailrouting, deprovisioningType);
							if (ok) {
								mailroutingUpdated++;
							}
						} catch (Exception e) {
							ok = false;
							logger.error(method + "Update mailRouting failed for netid " + cc.getNetID());
						}						
						
					}
					
					//
					// If not excluded, check for sponsor updates
					//
					if (ok && !excluded) {
						// The renewal date is passed through Common.toYYYYMMDD before it is
						// compared with the candidate's stored value.
						String currentRenewalDt = Common.toYYYYMMDD(provRec.getProxy_renewal_date());
						// Update when the renewal date or the sponsor is present on only one side,
						// or is present on both and differs ignoring case. Both empty counts as
						// equal. For example, proxy "abc1" against an empty sponsor triggers an
						// update.
						if (
								((currentRenewalDt.length() > 0) && (cc.getRenewalDt().length() == 0)) ||
								((currentRenewalDt.length() == 0) && (cc.getRenewalDt().length() > 0)) ||
								((provRec.getProxy().length() > 0) && (cc.getSponsor().length() == 0)) ||
								((provRec.getProxy().length() == 0) && (cc.getSponsor().length() > 0)) ||
								((currentRenewalDt.length() > 0) && (cc.getRenewalDt().length() > 0) &&
								 !currentRenewalDt.equalsIgnoreCase(cc.getRenewalDt()) ) ||
								((provRec.getProxy().length() > 0) && (cc.getSponsor().length() > 0) &&
								 !provRec.getProxy().equalsIgnoreCase(cc.getSponsor()) )
								) {
							logger.info(method + "Updating sponsor information for netid " + cc.getNetID());
							try {
								deprovisioningDB.updateSponsorInfo(cc.getNetID(), provRec.getProxy(),
										currentRenewalDt, deprovisioningType, "");
								sponsorUpdated++;
							} catch (Exception e) {
								ok = false;
								logger.error(method + "Update sponsor/renewal date failed for netid " + cc.getNetID());
							}						
						}
					}
				
				} catch (Exception e) {
					logger.error(method + "Failed to get ProvisioningRecord for " + cc.getNetID(), e);
					provMasterReadFailures++;
				}
			}
		}
		System.out.println("Number of records excluded: " + totalExcluded);
		logger.info(method + "Number of records excluded: " + totalExcluded);
		logger.info(method + "Number of records with mailrouting updated: " + mailroutingUpdated);
		logger.info(method + "Number of records with sponsor information updated: " + sponsorUpdated);
		logger.info(method + "ProvisioningMaster read errors: " + provMasterReadFailures);
		return ok;
	}
	
	/**
	 * Main is just a test driver -- initialize and call process
	 * @param args  run-time arguments from the command line
	 */
	public static void main(String[] args) {
		StudentCleanupFinal me = new StudentCleanupFinal();		
		me.init();
		if (! me.isValid()) {
			System.err.println("Terminating because object is not valid");
			// The exit status is 16 for an invalid setup or a failed run, and 0 on success.
			System.exit(16);
		}			
		boolean success = me.process();
		System.out.println("All done, success=" + success);
		if (success) {
			System.exit(0);
		} else {
			System.exit(16);
		}
	}
}
