package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * For each employee cleaned up last month, adds the NetID to the CIT-IDM-DeprovisionStaging group
 * in ActiveDirectory if the directory status is CS, or if the type is alumni or former postdoc
 * with no extra Exchange entitlement. Processing stops at the first error.
 */
public class StaffExchangeDeny extends Deprovision {

	public StaffExchangeDeny() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "employee";
	}
	public StaffExchangeDeny(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "DE";
		deprovisioningType = "employee";
	}

	@Override
	public boolean process() {
		final String method = programName + ".process: ";

		// Globals
		long start = System.currentTimeMillis();
		// Seventeen-digit timestamp: year through milliseconds with no separators.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date d = new Date();
		System.out.println(method + "Current timestamp is "+sdf.format(d));
		
		boolean success = true;
		
		// Data structures
		ArrayList<CleanupCandidate> cleanupCandidates = new ArrayList<CleanupCandidate>();
		ProvisioningRecord pr = null;
		List<Entitlement> entList = null;
		boolean foundExchange = false;
		
		// Counters for results section
		int recordCnt = 0, affiliatedNoExchangeCnt = 0, affiliatedDenyCnt = 0, affiliatedSkipCnt = 0, notAffiliatedCnt = 0, noChangeCnt = 0;
		
		// Find the employees cleaned up last month
		try {
			cleanupCandidates = deprovisioningDB.getEmployeesCleanedUpLastMonth();
			logger.info(method+"There are "+cleanupCandidates.size()+" cleanup candidates processed last month");
		} catch (Exception ex) {
			logger.error(method+"Failed to obtain list of cleanup candidates losing affilations", ex);
			success = false;
		}
		
		// If we got the list we can check each candidate now
		if (success) {
			for (CleanupCandidate candidate : cleanupCandidates) {
				boolean addToDenyGroup = false;
				// foundExchange is declared outside the loop, so it must be reset here. Otherwise
				// an entitlement found for one candidate would carry over to the next.
				foundExchange = false;
				recordCnt++;
				// Progress goes to stdout every 100 rows, e.g. "Processing row 200 of 450".
				if ((recordCnt % 100)==0) System.out.println("Processing row "+recordCnt+" of "+cleanupCandidates.size());
				logger.info(method+"Checking candidate "+candidate.getNetID()+" with processedDate "+candidate.getProcessed_dt());
				
				// Grab a ProvisioningRecord object
				try {
					pr = idMgtDB.getProvisioningRecord(candidate.getNetID());
					// Check for extra Exchange entitlement
					entList = idMgtDB.lookupExtraEntitlements(candidate.getNetID());
					for (Entitlement ent : entList) {
						// Only an exact, case-sensitive match on "exchange" counts. The first
						// match ends the scan.
						if (ent.getEntitlement().equals("exchange")) {
							foundExchange = true;
							logger.debug(method+candidate.getNetID()+" has extra Exchange entitlement");
							break;
						}
					}
					
				} catch (Exception ex) {
					logger.error(method+"Failed to obtain Provisioning_record and extra entitlements for "+candidate.getNetID());
					success = false;
				}
				
				// A failed lookup skips all classification for this candidate, and the check below
				// then ends the loop.
				if (success) {
					logger.info(method+pr.getNetID()+" has current directory status \""+pr.getDirRecordStatus()+"\" and is type \""+pr.getDir_type()+"\"");

					// If this candidate is CS deny right away
					if (pr.getDirRecordStatus().equals("CS")) {
						notAffiliatedCnt++;
						logger.debug(method+"NetID "+candidate.getNetID()+" is CS - deny Exchange");
						addToDenyGroup = true;
					}
					// Find out if this candidate is an alumni or former postdoc (the only affiliated types we deny)
					else if (pr.getDir_type().equals("alumni") 
						|| pr.getDir_type().equals("former postdoc")) 
					{
						// This counts every alumni and former postdoc, so it always equals
						// affiliatedDenyCnt plus affiliatedSkipCnt.
						affiliatedNoExchangeCnt++;
						// Determine if an extra exchange entitlement prohibits adding this NetID to the Deny group
						if (foundExchange) {
							logger.debug(method+"NetID "+candidate.getNetID()+" is "+pr.getDir_type()+" with extra Exchange entitlement - do not deny Exchange");
							addToDenyGroup = false;
							affiliatedSkipCnt++;
						} else {
							logger.debug(method+"NetID "+candidate.getNetID()+" is "+pr.getDir_type()+" - deny Exchange");
							addToDenyGroup = true;
							affiliatedDenyCnt++;
						}
					}
					// Everyone else who is neither CS, alumni nor former postdoc
					// These people should not be added to the Deny group
					else {
						logger.debug(method+"NetID "+candidate.getNetID()+" skipped as not CS, "+
							"alumni"+", or "+"former postdoc");
						addToDenyGroup = false;
						noChangeCnt++;
					}
					
					// Add the NetID to the CIT-IDM-DeprovisionStaging group in ActiveDirectory
					if (addToDenyGroup) {
						try {
							activeDirectory.addNetIdToGroup(candidate.getNetID(), "CIT-IDM-DeprovisionStaging");
							logger.debug(method+candidate.getNetID()+" added to group "+"CIT-IDM-DeprovisionStaging");
						} catch (Exception ex) {
							logger.error(method+"Failed to add "+candidate.getNetID()+" to group "+"CIT-IDM-DeprovisionStaging");
							success = false;
						}
					}
				}

				// The first failure ends the run. NetIDs already added to the group stay there,
				// and later candidates are never checked.
				if (! success) {
					logger.error("Terminating after "+candidate.getNetID()+" because of errors");
					break;
				}
			}
		}



		// Trying to make SURE the database is closed
		deprovisioningDB.persistentClose();
		
		// Logging information
		logger.info(method+"Processing complete, elapsed time: "+(System.currentTimeMillis() - start)+" ms.");
		// After an early stop, these counts cover only the candidates reached before it.
		logger.info(method+"Total records checked: "+recordCnt);
		logger.info(method+"Unaffiliated added to deny group: "+notAffiliatedCnt);
		logger.info(method+"Affiliated records found:"+affiliatedNoExchangeCnt);
		logger.info(method+"Affiliated and added to deny group:"+affiliatedDenyCnt);
		logger.info(method+"Affiiliated not added to deny group:"+affiliatedSkipCnt+"    (extra Exchange entitlement)");
		logger.info(method+"Candidates not checked: "+noChangeCnt+"    (not CS, "+"alumni"+", or "+"former postdoc"+")");
		return success;
	}
	

	/**
	 * Exits with status 16 only when init leaves the object invalid. A failed process() is
	 * reported only in the final stdout line.
	 */
	public static void main(String[] args) {
		StaffExchangeDeny me = new StaffExchangeDeny();
		me.init();
		if (! me.valid) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		boolean success = me.process();
		System.out.println("All done, success="+success);
	}
}
