package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Generates the exception warning list: sets the cleanup date 10 business days ahead,
 * adds the preliminary exception candidates to the exception cleanup list,
 * removes anyone already in the final exception list and reports exceptions
 * with no renewal date by email.
 */
public class ExceptionWarningList extends DeprovisionWithEmail {

	public ExceptionWarningList() {
		super("Deprovisioning.properties"); // to read in properties file
		
		applicationCode = "DE";
		deprovisioningType = "exception";
	}
	
	@Override
	public boolean process()
	{
		String method = programName + ".process: ";
		
		long iStartTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = new Date();
		logger.info(method+"Current timestamp is "+sdf.format(date));
		
		// Each step runs only while ok is still true, so the first failure skips every later step
		// and process returns false.
		boolean ok = true;
		
		// 1. add 10 business days to cleanupDate
		if (ok) {
			try {
				// Overwrites the cleanupDate field that step 3 passes to generateExceptionList, so
				// this must run first.
				cleanupDate = deprovisioningDB.addBusinessDays(10);
			} catch (Exception e) {
				logger.error(method+"deprovisioningDB.addBusinessDays error", e);
				ok = false;
			}
		}
		
		// 2. Prepare the warning cleanup list
		if (ok) {
			try {
				ok = deprovisioningDB.prepareCleanupList("warning");
			} catch (Exception e) {
				logger.error(method+"deprovisioningDB.prepareCleanupList(warning) error", e);
				ok = false;
			}
		}
		// 3. Generate exception warning list from the preliminary list
		if (ok) {
			logger.info(method+"Generating cleanup list...");
			ok = generateExceptionList(queryDate, cleanupDate);
		}
		
		// 4. Remove anyone from warning list already in the final exception list
		if (ok) {
			logger.info(method+"Remove any exceptions who are already in the final list.");
			try {
				int removeCount = deprovisioningDB.removeFinalException();
				logger.info(method+"Removed exceptions already in final list: "+ removeCount);
			} catch (Exception e) {
				logger.error(method+"deprovisioningDB.removeFinalException error", e);
				ok = false;
			}
		}
		
		// 5. Report exceptions with no renewal date
		if (ok) {
			try {
				ArrayList<CleanupCandidate> noRenewalDate = deprovisioningDB.getExceptionList("noRenewalDate");
				// No email is sent when the list is empty, and ok stays true.
				if (noRenewalDate.size() > 0) {
					ok = sendExceptionWNoRenewalDt(noRenewalDate);
				}
			} catch (Exception e) {
				logger.error(method+"deprovisioningDB.getExceptionList(noRenewalDate) error", e);
				ok = false;
			}
		}
		
		// Logged even when a step failed.
		logger.info(method+"Elapsed time: "+ (System.currentTimeMillis() - iStartTime) +" ms.");

		return ok;
	}// end process
	
	/* Generate Exception Warning List
	 * Takes the preliminary list and adds each candidate to the exception cleanup list
	 * @param queryDate
	 *            date the cleanup list generation was run
	 * @param cleanupDate
	 *            date calculated to become cleanupDate
	 */
	public boolean generateExceptionList(String queryDate, String cleanupDate) 
	{
		String method = programName + ".generateExceptionList: ";
		int addCnt = 0;
		boolean ok = true;
		
		logger.info(method+"queryDate="+queryDate+", cleanupDate="+cleanupDate);
		
		// Starts as an empty list so the size in the final log is 0, not a null dereference, when
		// retrieval fails.
		List<CleanupCandidate> prelimList = new ArrayList<CleanupCandidate>();
		
		try {
			// get preliminary cleanup list. 
			prelimList = deprovisioningDB.getPrelimExceptionCleanupList();
			logger.info(method+"Retrieved "+ prelimList.size() +" individuals with expired exception affiliations");
		} catch (Exception e) {
			logger.error(method+"Failed to retrieve preliminary list from database", e);
			ok = false;
		}
		
		if (ok) { // ok is true if the preliminary list was read
			// Stops at the first failed insert and returns false. Candidates added before the
			// failure are not removed here.
			for (CleanupCandidate candidate : prelimList) {
				try {
					deprovisioningDB.addToExceptionCleanupList(candidate, queryDate, cleanupDate);
					logger.info(method+"Added "+candidate.getNetID()+" to exception cleanup list");
					addCnt++;
				} catch (Exception e) {
					logger.error(method+"Failed to add NetID "+candidate.getNetID()+" to cleanup list - terminating", e);
					ok = false;
					break;
				}
			}
		}
		// Logged whether or not the loop finished; a failure on the 4th of 10 candidates logs
		// "Added 3 of 10".
		logger.info(method+"Added "+addCnt+" of "+prelimList.size()+" to exception cleanup list table");
		return ok;
	} // end generateExceptionList
	
	
	/**
	 * Send an email listing the exceptions that have no renewal date in the
	 * directory; to Service Desk when executing in prod, otherwise to the admin
	 */
	public boolean sendExceptionWNoRenewalDt(ArrayList<CleanupCandidate> noRenewalDate) {
		String method = programName + ".sendExceptionWNoRenewalDt: ";
		String[] mailTo = { "" };
		String[] helpDesk = { "service-desk@university.example", adminEmail };
		String mailToHelpDesk_subject = "Exception w/sponsor - no renewal date in directory";
		String mailToHelpDesk_body = "Hell, ServiceDesk,\n\n"
				+ "While generating the exception w/sponsor cleanup list, the following exceptions were found with no renewal date. Please fix their records.\n\n"
				+ " Thanks, Identity Management\n\n" + "Exception w/sponsor without renewal date:\n\n";
		boolean ok = true;

		// Only "execute" in the "prod" config reaches the Service Desk. Any other action or config
		// sends to adminEmail alone.
		if (action.equalsIgnoreCase("execute")) {
			if (config.equalsIgnoreCase("prod")) { // prod
				// Replaces the one-slot array, so prod mail goes to both the Service Desk and the
				// admin.
				mailTo = helpDesk;
				logger.info(method + "Sending exception with no renewal date to Service Desk");
			} else {
				mailTo[0] = adminEmail;
			}
		} else {
			mailTo[0] = adminEmail;
		}

		String netid = "";
		// One NetID per line is appended after the fixed body text.
		for (int i = 0; i < noRenewalDate.size(); i++) {
			CleanupCandidate cc = noRenewalDate.get(i);
			netid = cc.getNetID();
			mailToHelpDesk_body += netid + "\n"; // netid
		}

		// The send result becomes the method's return value and so decides step 5 in process.
		ok = communication.sendMail(mailTo, "identity-team@university.example",
				mailToHelpDesk_subject, mailToHelpDesk_body);

		return ok;
	} // end sendExceptionWNoRenewalDt

	
	public static void main(String[] args) {
		String action = "";

		// Exactly one argument is required. Any value other than "execute", in any case, is turned
		// into "none".
		if (args.length == 1) {
			action = args[0];
			if (!action.equalsIgnoreCase("execute")) {
				System.out.println("Provided action was "+action+", replacing with \"none\"");
				action = "none";
			}
		} else {
			System.err.println("Need to provide 1 argument: execute/none");
			// Exit code 16 is used both for a wrong argument count and for an invalid object.
			System.exit(16);
		}

		ExceptionWarningList me = new ExceptionWarningList();
		me.setAction(action);
		me.init();

		if (!me.isValid()) { // class loaded properly
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}

		boolean success = me.process();
		System.out.println("All done, success="+success);
	}
	
}
