/*
 * Sends the affiliate deprovisioning notices by email. main checks its single argument, builds the
 * object, calls init and then process. process reads the query and cleanup dates for the affiliate
 * type from deprovisioningDB, mails a fixed notice to each candidate NetID and sends a copy to
 * adminEmail. Then, when nothing has failed and the candidate count is above zero, it calls
 * sendToEListOwner. Real recipients are used only when action is "execute" and config is "prod";
 * otherwise candidate mail is only logged, and the list owner mail goes to adminEmail alone.
 * queryMonth, queryDate, cleanupDate and the static templates are filled by process and read by
 * sendToEListOwner, so process must run first.
 */
package edu.nornedor.cit.idm.deprovisioning;

import java.util.ArrayList;

/*
 * Class to send the affiliate deprovisioning notices by email
 */
public class Affiliate_mail extends Deprovision {
	
	/**
	 * First word of the normalized query date, set in process and used for <MONTH> in
	 * sendToEListOwner; it stays empty until process has read the dates.
	 */
	private String queryMonth = "";
	
	private static String mailToCandidate_subject = "Important Notice About Your Example NetID";
	/**
	 * <ENDDATE> is the only placeholder; process writes the filled text back into this static
	 * field.
	 */
	private static String mailToCandidate_body = "Dear Example Network ID (NetID) Owner:\n"
			+ "\n"
			+ "According to Example University records, it appears that you no longer have an active employee relationship with a university affiliate organization. Based on this information, your Example NetID will be deprovisioned on <ENDDATE>.\n"
			+ "\n"
			+ "This is the only notification you will receive.\n"
			+ "\n"
			+ "When your Example NetID is deprovisioned, it will remain in the university system, but it can no longer be used to access university resources reserved for university affiliates. Also, your entry in the Example Directory will either be deleted or, if you have another relationship with the university (for example, alumnus/a, retiree, or student, or exception w/sponsor), modified to reflect that. \n"
			+ "\n"
			+ "If you believe our records are incorrect, or have other questions or concerns, please contact your department's human resources staff.\n"
			+ "\n" + "Thank you,\n" + "Example Information Technologies";
	private static String mailToEList_subject = "<MONTH> Affiliate NetID deprovisioning";
	/**
	 * Filled in place by sendToEListOwner: <ENDDATE> and <MAILDATE> in the body, <MONTH> in the
	 * subject.
	 */
	private static String mailToEList_body = "Hi Alex,\n"
												+ "\n"
												+ "Here are the affiliate deprovisioning candidates that are going to be deprovisioned on <ENDDATE>\n"
												+ "\n"
												+ "As of <MAILDATE>, the individuals in this report have been notified by email that their NetIDs are scheduled to be deprovisioned on <ENDDATE>.\n"
												+ "\n"
												+ "Please resolve any list owner issue prior to <ENDDATE>.\n"
												+ "\n"
												+ "Thank you,\n"
												+ "Identity Management\n"
												+ "\n";

	/**
	 * Created in init from the loaded properties and null before that, so init must run before
	 * process or sendToEListOwner.
	 */
	private Communication communication = null; // helper class

	/**
	 * "affiliate" is the type key passed to every deprovisioningDB query in process.
	 */
	public Affiliate_mail() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "affiliate";
		return;
	}

	// initialize once: superclass setup and the mail helper
	@Override
	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		// The guard makes the setup run once; later calls return the cached valid flag and build
		// no second Communication.
		if (!objectInitialized) {
			ok = super.init();
			communication = new Communication(myProperties);
			// An invalid Communication makes the whole object invalid even when super.init
			// succeeded, and main then exits.
			if (!communication.isValid()) {
				ok = false;
			}
			valid = ok;
			objectInitialized = true;
		} else {
			ok = valid;
		}
		return ok;
	} // end init()
	
	// take action
	@Override
	protected boolean process() {
		String method = programName + ".process: ";
		
		boolean ok = true;
		
		// TODO Getting a bit long, refactor to private methods
		try {
			// Element 0 is the query date and element 1 the cleanup date.
			String [] requestedDt = deprovisioningDB.getQueryCleanupDate(deprovisioningType);
			queryDate = requestedDt[0];		// TODO We may need to reconsider letting this throw and exception and let some handlethis
			cleanupDate = requestedDt[1];
			if (requestedDt == null || requestedDt.length == 0 || queryDate == null || queryDate.length() == 0) {
				logger.error(method + "Unable to retrieve query date and/or cleanup date - possibly no cleanup candidates");
				ok = false;
				return ok;
			}
			// Keeps the first character and lower-cases the rest, so an upper-case value like
			// "APRIL" becomes "April"; an empty cleanupDate throws here and is handled by the
			// catch below.
			queryDate = queryDate.substring(0,1) + queryDate.substring(1).toLowerCase();
			cleanupDate = cleanupDate.substring(0,1) + cleanupDate.substring(1).toLowerCase();
			
			queryDate = communication.removeExtraSpace(queryDate);
			cleanupDate = communication.removeExtraSpace(cleanupDate);
			// queryMonth is the text before the first space, e.g. "April" from "April <day>"; with
			// no space indexOf gives -1, substring throws, and the catch returns false.
			int index = queryDate.indexOf(" ");
			queryMonth = queryDate.substring(0, index);
			logger.info(method + "QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
		} catch (Exception e) {
			ok = false;
			logger.error(method + "Query date not found - possibly no cleanup candidates", e);
			return ok;
		}

		int total = 0;
		String [] to = {""};
		int i = 0;
		String netid = "";
		try {
			ArrayList<String> candidates = deprovisioningDB.getBulkMailList(deprovisioningType);
			// The end date is written into the static body, so later calls in the same run find no
			// placeholder left to replace.
			mailToCandidate_body = mailToCandidate_body.replaceAll("<ENDDATE>", cleanupDate);
			total = candidates.size();
			for (i=0; i<total; i++) {
				netid = candidates.get(i).toString();
				to[0] = netid + "@university.example";
				logger.debug(method + "Going to send mail to " + to[0]);
				// Only an execute run against prod mails candidates; any other run just logs each
				// address.
				if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {
						communication.sendMail(to, "netid-deprovisioning@university.example", mailToCandidate_subject, mailToCandidate_body);
						logger.info(method + "Mail sent to " + to[0]);
				} // end if executing
			} // end for each cleanup candidate
			
			// Send a copy of the candidate notice to the admin email
			to[0] = adminEmail;
			// The admin copy is sent in every mode and carries the body with the end date filled
			// in.
			communication.sendMail(to, "netid-deprovisioning@university.example", mailToCandidate_subject, mailToCandidate_body);
			logger.info(method + "Mail sent to " + total + " cleanup candidates.");
			
		} catch (Exception e) {
			// A failure stops the loop; i and netid show how far it got, and ok being false later
			// blocks the list owner mail.
			ok = false;
			logger.error(method + "Candidate mail failed after " + i + " of " + total + " (netid=" + netid + ")", e);
		}
		
		try {
			// total is reused: from here it holds the affiliate candidate count, which alone
			// decides whether the list owner mail goes out.
			total = deprovisioningDB.getCandidateCount(deprovisioningType);
		} catch (Exception e) {
			ok = false;
			logger.error(method + "getCandidateCount (" + deprovisioningType + ") failed");
		}
		// Both operands are plain values, so the non-short-circuit & gives the same result as &&.
		if (ok & total > 0) {
			sendToEListOwner();
		}
		
		return ok;
	} // end process()
	
	/**
	 * Fills the list owner templates from queryMonth, queryDate and cleanupDate and mails them
	 * from the idmgmt address; the three-address list is used only for execute in prod, and any
	 * other run goes to adminEmail alone.
	 */
	private void sendToEListOwner() {
		String method = programName + ".sendToElistOwner: ";
		String [] mailToEList = {Communication.ELIST_ADMIN_ADDRESS,"elist-owner@university.example",adminEmail};
		String [] to = {adminEmail};
		// replaceAll treats $ and backslash in the replacement specially, so date text holding
		// them would not be copied literally.
		mailToEList_subject = mailToEList_subject.replaceAll("<MONTH>", queryMonth);
		mailToEList_body = mailToEList_body.replaceAll("<MONTH>", queryMonth);
		mailToEList_body = mailToEList_body.replaceAll("<MAILDATE>", queryDate);
		mailToEList_body = mailToEList_body.replaceAll("<ENDDATE>", cleanupDate);
		String bodyText = mailToEList_body;
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			to = mailToEList;
		}
		communication.sendMail(to, "idmgmt@university.example", mailToEList_subject, bodyText);
		logger.info(method + "Mail sent to list owner " + Communication.ELIST_ADMIN_ADDRESS);
		return;
	}
	
	/**
	 * Exactly one argument is required. Any value other than the exact, case-sensitive "execute"
	 * becomes "none". A wrong argument count or an invalid object ends with exit status 16.
	 */
	public static void main(String[] args) {
		boolean success = false;
		String action = "none";
		
		if (args.length == 1) {
			action = args[0];
			if (!action.equals("execute")) {
				System.out.println("Provided action was " + action + ", replacing with \"none\"");
				action = "none";
			}
		} else {
			System.err.println("Need to provide 1 argument: execute/none");
			System.exit(16); // Error
		}
		
		Affiliate_mail me = new Affiliate_mail();
		me.setAction(action);
		me.init();
		
		if (!me.isValid()) {
			System.err.println("Terminating because object is not valid");
			System.exit(16); // Error
		}
		
		success = me.process();
		System.out.println("All done, success=" + success);
	} // end main()

} // end of class Affiliate_mail
