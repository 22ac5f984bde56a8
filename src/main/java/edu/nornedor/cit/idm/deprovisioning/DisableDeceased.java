/*
 * Disables NetIDs that the deprovisioning database lists as deceased but not yet disabled. process
 * fetches those candidates and looks up each one's provisioning record in the identity database.
 * It calls the inherited disable only when the recorded date of death is in the past, and skips
 * the rest. main picks the properties file, runs init and then process, and exits with 0 when all
 * went well or 2000 otherwise.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisableDeceased extends Deprovision {
	
	/**
	 * This class will disable the NetIDs of deceased individuals that have not yet been disabled
	 */
	
	protected String inputFileName = "";
	protected List<String> netIDsToProcess = new ArrayList<String>();
	protected String lastRunTime = "";
	protected Date lastRunTimeDate = null;
	
	public DisableDeceased() {
		setApplicationCode("DD");
	}

	public DisableDeceased(String propertiesFileName) {
		super(propertiesFileName);
		setApplicationCode("DD");
	}

	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		ok = super.init();
		return ok;
	}

	// Disables each deceased NetID whose date of death is in the past
	
	protected boolean process() {
		String method = programName + ".process: ";
		boolean ok = true;
		String netID = "";
		ArrayList<CleanupCandidate> candidates = null;
		ProvisioningRecord pr = null;
		int disabledCnt = 0;
		int skipCnt = 0;
		int errCnt = 0;
		
		try {
			// On failure candidates stays null, the loop is skipped, and the summary below reports
			// zero of zero.
			candidates = deprovisioningDB.getDeceasedNotDisabled();
		} catch (Exception e) {
			logger.error(method + "Failed to retrieve list of deceased to disable", e);
			ok = false;
		}
		
		if (ok) {
			logger.info(method + "There are " + candidates.size() + " deceased individuals to process");
			int recordCnt = 0;
			for (CleanupCandidate candidate : candidates) {
				recordCnt++;
				if ((recordCnt % 100) == 0) {
					System.out.println("Processing row " + recordCnt + " of " + candidates.size());
				}
				netID = candidate.getNetID();
				boolean disableThisNetID = true;
				try {
					pr = idMgtDB.getProvisioningRecord(netID);
					// Any exception from the record lookup or the date check counts as a skip
					// rather than an error, through the catch below.
					if (!Common.isPastDate(pr.getDate_of_death())) {
						logger.info(method + "NetID " + netID + " date of death " + pr.getDate_of_death() + " is null or future, skipping");
						disableThisNetID = false;
					}
				} catch (Exception e) {
					logger.info(method + "NetID " + netID + " - Failed to retrieve date of death from Provisioning_master, skipping");
					disableThisNetID = false;
				}
				if (disableThisNetID) {
					logger.info(method + "NetID " + netID + " has date of death " + Common.getTimeStamp(pr.getDate_of_death()) + ", disabling");
					boolean thisoneOK = true;
					try {
						// A false return marks the run as failed but still adds to disabledCnt;
						// only an exception adds to errCnt. No failure limit applies, so every
						// candidate is tried even after errors.
						thisoneOK = disable( netID );
						disabledCnt++;
					} catch (Exception e) {
						thisoneOK = false;
						logger.error(method + "Failed to disable NetID " + netID, e);
						errCnt++;
					}
					if (!thisoneOK) {
						ok = false;
					}
				} else {
					skipCnt++;
				}
			} // End for iterator
		}
		logger.info("Disabled " + disabledCnt + " of " + (candidates == null ? 0 : candidates.size()) + " netIDs");
		logger.info("Failed to disable " + errCnt + " netIDs");
		logger.info("Skipped " + skipCnt + " netIDs");
		return ok;
	}

	public static void main( String[] args ) {
		boolean ok = true;
		DisableDeceased me = null;

		// With no argument the default constructor is used, and with one argument it names a
		// properties file. More prints the usage and exits with 2000.
		if (args.length == 0) {
			me = new DisableDeceased();
		} else if (args.length == 1) {
			me = new DisableDeceased(args[0]);
		} else {
			System.err.println("Usage is " + DisableDeceased.class.getName() + " [propertiesFilePath]");
			ok = false;
		}
		if (ok) {
			ok = me.init( );			
		}
		if (ok) {
			ok = me.process( );
		} else {
			System.err.println("Initialization failed, see log for details");
		}
		System.out.println("All done, ok=" + ok);
		if (ok) {
			System.exit( 0 );
		} else {
			System.exit( 2000 );
		}
	}
}
