/*
 * Sends sponsors of sponsored exception NetIDs either a warning or a final deprovisioning notice,
 * chosen by the notice type given on the command line. main checks the two arguments, builds the
 * object, calls init, stops if the object is not valid, then sets action and notice type and calls
 * process, which hands off to send_warning or send_final. Each path reads the database for
 * sponsors and, per sponsor, their sponsored NetIDs, then builds one message per sponsor from
 * static text templates whose placeholders are filled with month names or the cleanup date. Mail
 * goes to sponsors only when action is execute and config is prod, while a copy of a built message
 * is also mailed to the administrator in any mode.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * send mail to sponsors of exception NetIDs (owners are not mailed)
 */
public class Exception_mail_sponsors_only extends DeprovisionWithEmail {


	/** Text of email for reminding sponsors of pending cleanup */	 
	private static String sponsor_warning_body1 = "Dear Halverton NetID sponsor:\n\n" +
			"According to our records, you are the designated sponsor of a NetID " + 
			"for the following individual(s):\n\n";
			
	/**
	 * The mail methods fill <MONTH> and <NEXTMONTH> by calling replaceAll on this static field and
	 * storing the result back, so once replaced the placeholders are gone and later calls in the
	 * same run keep the month names written first. The final notice also appends this text to its
	 * own body.
	 */
	private static String sponsor_warning_body2 = "\nIn support of University Policy 5.8, " +
			"Authentication of Information Technologies Resources " +
			"(http://www.dfa.halverton.example/dfa/treasurer/policyoffice/policies/volumes/informationtech/authentication.cfm) "
			+ "and as part of good IT security practice on campus, we are making a "
			+ "periodic check of all sponsored NetIDs currently in use at Halverton." +
			"\n\nAccording to our records this individual's NetID is due to expire by the end of " +
			"<MONTH>. If there is a need for " +
			"continued NetID privileges please renew your sponsorship by the last business day of <MONTH>. If " +
			"you do nothing you will receive a final notification in <NEXTMONTH> and the NetID will expire " +
			"within two weeks of the notification.\n" +
			"\nTo continue your sponsorship, please provide a printed letter of sponsorship" +
			" on the unit's office letterhead, signed by a university official (the sponsor). The " +
			"letter must state the following:\n" +
			"  a. User's name\n" +
			"  b. Verification of the validity of the work being performed for Halverton and " +
			"the business reason\n" +
			"  c. Necessity of a sponsored NetID to do that work\n" +
			"  d. The expiration date, up to one year (may be renewed again upon expiration)\n" + 
			"  e. Certification that the sponsor will facilitate resolution of misconduct " + 
			"associated with the use of the NetID under his or her sponsorship.\n" +
			"\nThe individual listed above has been notified as part of this process and will be required " +
			"to seek alternate sponsorship, if you do NOT wish to continue your sponsorship." +
			"\n\nPlease contact CIT Customer Service via netid-deprovisioning@halverton.example"
			+ " if you have questions." +
			 "\n\nThanks," + 
			 "\n\nCIT Customer Service" +
			 "\nComputer Access Administration" +
			 "\n100 Example Hall" +
			 "\nSpringfield, NY  00000" +
			 "\ne-mail: netid-deprovisioning@halverton.example";
	/**
	 * Used both for the mail to each sponsor and for the copy sent to the administrator.
	 */
	private static String exception_warning_subject = "Exception w/Sponsor NetID deprovisioning";		
			 
			 
	/** Text of email for reminding exception owners of pending cleanup	 */	 
		 	private static String owner_warning_body1 =   
			 	"Dear Halverton Network ID (NetID) Owner:\n" +
			 	"\nOur records indicate that you are currently the owner of a sponsored NetID. "
			 	+ "Sponsored NetIDs are granted to those who are not entitled to receive a "
			 	+ "NetID through formal affiliation with Halverton University (e.g. student, "
			 	+ "staff or faculty) and yet require a NetID to conduct university business. "
			 	+ "All sponsored NetIDs require a named University official as sponsor and an "
			 	+ "expiration date. The list of sponsored NetIDs is periodically checked for accuracy "
			 	+ "and continued eligibility. The following message has been sent to the "
			 	+ "sponsor of your Halverton NetID for the purpose of reviewing your sponsorship "
			 	+ "and continuance of your NetID. If sponsorship is not renewed, your NetID will " +
			 	"be discontinued on the 11th business day of <MONTH>.\n" +
			 	"\nYour sponsor is: ";
			 
			 	private static String owner_warning_body2 = "" +
			 	"\n\n-------------------------------------------\n";
	
	/** Subject of final notice email to exception sponsors	 */				 	
	private static String exception_final_subject = "Exception w/Sponsor NetID deprovisioning final notice";		
				 	
	/** Text of final notice email for exception owners */
	 	private static String owner_final_body1 = 
			 	"Dear Halverton Network ID (NetID) Owner:\n" +
			 	"\nAccording to our records, your sponsored NetID has expired. " +
			 	"Based on this information, your Halverton NetID will be deprovisioned on <DATE>.\n" +
			 	"\nYour sponsor is: ";

	 	private static String owner_final_body2 = "" + 
			 	"\n\nThis is the second and final notification you will receive.\n" +
			 	"\nWhen your Halverton NetID is deprovisioned, it will remain in the university system, but it " +
			 	"can no longer be used to access university resources associated only with your sponsored role." +
			 	" Your entry in the Halverton Directory will either be deleted or, if you have another relationship " +
			 	"with the university (for example, alumnus/a, retiree, or student), modified to reflect that." +
			 	"\n\nYou can obtain more information about NetID deprovisioning and what it means for you at " +
			 	"http://www.cit.halverton.example/services/netid/leave/." +
			 	"If you have another relationship with Halverton this page also explains which university resources " +
			 	"you will still be able to use." +
			 	"\n\nIf you believe our records are incorrect, or have other questions or concerns, please contact CIT " +
			 	"Customer Service at netid-deprovisioning@halverton.example." +
			 	"\n\nThank you.\n" +
			 	"\nCIT Customer Service" +
			 	"\nComputer Access Administration" +
			 	"\n100 Example Hall" +
			 	"\nSpringfield, NY  00000" +
			 	"\ne-mail: netid-deprovisioning@halverton.example";
				 	
	/** Text of final notice email for sponsors	 */
		private static String sponsor_final_body1 = "Dear Halverton Network ID (NetID) Sponsor:\n" +
				"\nAccording to our records, you are the designated sponsor of a NetID that has expired for the " +
		 		"following individual(s):\n\n";

		/**
		 * <DATE> is replaced with cleanupDate in sendExceptionSponsorFinalMail, so send_final must
		 * set cleanupDate before that call. The closing rule line separates this notice from the
		 * warning text that is appended after it.
		 */
		private static String sponsor_final_body2 = "\nBased on this information, the NetID(s) will "
		 		+ "be deprovisioned on <DATE>." +
			 	"\n\nThis is the second and final notification you will receive.\n" +
			 	"\nWhen the Halverton NetID is deprovisioned, it will remain in the university system, " +
			 	"but it can no longer be used to access university resources associated only with the sponsored " +
			 	"role. The entry in the Halverton Directory will either be deleted or, if the individual has " +
			 	"another relationship with the university (for example, alumnus/a, retiree, or student), modified " +
			 	"to reflect that.\n\n The text of the warning notification sent last month is included below." +
			 	"\n\nIf you believe our records are incorrect, or have other questions or concerns, please contact CIT " +
			 	"Customer Service at netid-deprovisioning@halverton.example." +
			 	"\n\nThank you.\n" +
			 	"\nCIT Customer Service" +
			 	"\nComputer Access Administration" +
			 	"\n100 Example Hall" +
			 	"\nSpringfield, NY  00000" +
			 	"\ne-mail: netid-deprovisioning@halverton.example\n" +
				"\n==========================================================\n";
	 
	// Fields ----------------------
	/** What type of notice to send - warning vs final */
	protected String noticeType = "";
	
	/** Candidate type whose sponsors are notified */ 
	protected static final String dirTypeException = "exception - w/sponsor";
	
	
	// Constructor ---------------------------------------------------------------------------
	public Exception_mail_sponsors_only() {
		// The parent is built from this properties file. applicationCode and deprovisioningType
		// are assigned after super, so these values are the ones in effect; deprovisioningType
		// also selects the dates read by getQueryCleanupDate in send_final.
		super("Deprovisioning.properties");

		applicationCode = "DE";
		deprovisioningType = "exception";
	}

	// Methods ------------------------------------------------------------------------


	/**
	 * @param type the type of notice to set (warning or final)
	 */
	protected void setNoticeType(String type) {
		// process compares this with equals, so any value other than exactly warning, including
		// the empty default, takes the final path.
		this.noticeType = type;
	}
	
	/**
	 * Adds one month to now before formatting, so a run in December rolls into the next year and
	 * returns January. The name comes from the default locale because SimpleDateFormat is built
	 * without one.
	 */
	public String getNextMonth() {
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, 1);	
		String nextMonthAsString = df.format(cal.getTime());
		return nextMonthAsString;
	}
	
	/**
	 * Full month name of the current date in the default locale, e.g. March.
	 */
	public String getCurrentMonth() {
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		String monthAsString = df.format(cal.getTime());
		return monthAsString;
	}
	
	/**
	 * Subtracts one month, so a run in January rolls back to December of the previous year.
	 */
	public String getPrevMonth() {
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -1);	
		String monthAsString = df.format(cal.getTime());
		return monthAsString;
	}
	
	
	/**
	 * Process based on noticeType to use - warning vs final.
	 * @return boolean success/failure
	 */
	@Override
	protected boolean process() {
		String method = programName + ".process: "; 

		logger.info(method + "action=" + action + " config=" + config + " noticeType=" + noticeType);
		
		boolean ok = false;
		
		// The comparison is case-sensitive; main only lets the exact values warning and final
		// through, so the else branch here means final in normal runs.
		if (noticeType.equals("warning")){
			logger.info(method + "Sending warning notices");
			ok = this.send_warning();
		} else {
			logger.info(method + "Sending final notices");
			ok = this.send_final();
		}

		return ok;
	}


	/**
	 * 1. Get list of exceptions for warning notices.
	 * 2. Send email to sponsors.
	 * 3. Send list of all exception NetIDs to the administrator.
	 * @return boolean success/failure
	 */
	public boolean send_warning(){
		String method = programName + ".send_warning: ";
		
		logger.info(method + "action=" + action + " config=" + config);
		
		boolean ok = true;
		
		// Get exception list of candidates
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		try {
			// If this throws, candidates stays the empty list created above and ok is false, so
			// neither the sponsor mail nor the administrator list is sent.
			candidates = deprovisioningDB.getExceptionList("warning");
			logger.info(method + "Number of exceptions: " + candidates.size());
		} catch (Exception e){
			logger.error(method + "Failed to retrieve list of candidates for warning notices", e);
			ok = false;
		}
		if (ok) {
			logger.info(method + "THIS VERSION DOES NOT SEND OWNER WARNING NOTICES");
		}
		
		if (ok) {
			logger.info(method + "Sending exception sponsors warning notice");
			// Sponsors are mailed from their own database queries; the candidates read above are
			// used only for the administrator's list below.
			ok = this.sendExceptionSponsorWarningMail();
			if (!ok) logger.error(method + "Sending exception owner final notices failed");
		} // end if
		
		// The administrator list holds the NetID of every candidate on the warning list, whatever
		// its type, and is sent only when the sponsor mail step returned true.
		if (ok) {
			// create list of candidateNetIDs
			ArrayList<String> candidateNetIDs = new ArrayList<String>();
			Iterator<CleanupCandidate> it = candidates.iterator();
			while (it.hasNext()) {
				CleanupCandidate cc = it.next();
				candidateNetIDs.add(cc.getNetID());
			}
			communication.sendExceptionWarningList(candidateNetIDs, action, adminEmail, config);
		}
		
		return ok;
	}
	
	/**
	 * Reads and normalises the query and cleanup dates, reads the final exception list, then mails
	 * sponsors. An exception in either read returns false before any mail is built.
	 */
	public boolean send_final(){

		String method = programName + ".send_final: ";

		boolean ok = true;
		
		try {
		
			// Get month we're doing
			String[] requestedDt = deprovisioningDB.getQueryCleanupDate(deprovisioningType);
			// Element 0 is the query date and element 1 the cleanup date; a shorter array throws
			// here and is caught as a failed run.
			queryDate = requestedDt[0];
			cleanupDate = requestedDt[1];
			logger.info("QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
			// Make sure month is capitalized
			queryDate = queryDate.substring(0,1) + queryDate.substring(1).toLowerCase();
			cleanupDate = cleanupDate.substring(0,1) + cleanupDate.substring(1).toLowerCase();
			logger.info("QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
		} catch (Exception e){
			logger.error(method + "Preparing cleanup date threw Exception", e);
			ok = false;
		}
		if (!ok) return ok;
		// Remove extra spaces so no problem comparing to table values
		queryDate = communication.removeExtraSpace(queryDate);
		cleanupDate = communication.removeExtraSpace(cleanupDate);
		
		// Send final notices
		try {
			// The list is only read and counted here; the mail method queries sponsors and their
			// NetIDs itself, but a failure in this read still stops the mail step.
			ArrayList<CleanupCandidate> candidates = deprovisioningDB.getExceptionList("final");
			logger.info(method + "Number of exceptions: " + candidates.size());
			logger.info(method + "THIS VERSION DOES NOT SEND OWNER FINAL NOTICES");
		} catch (Exception e){
			logger.error(method + "Retrieving final exception cleanup list threw Exception", e);
			ok = false;
		}
		
		if (ok) {
			logger.info(method + "Sending exception sponsors final notices");
			ok = this.sendExceptionSponsorFinalMail();
			if (!ok) logger.error(method + "Sending exception sponsors final notices failed");
		} // end if
		
		return ok;
	}
	
	
	/**
	 * @return boolean success/failure
	 */
	public boolean sendExceptionSponsorWarningMail(){
		// Sponsors come from getExceptionSponsorList, and each sponsor's NetIDs are fetched again
		// with getSponsoredNetids. Only candidates whose type matches dirTypeException, ignoring
		// case, are listed, and a sponsor with none of them gets no message.
		String method = programName + ".sendExceptionSponsorWarningMail: ";
		
		logger.info(method + "action=" + action + " config=" + config);
		
		int totalSent = 0;
		String body = "";
		boolean ok = true;
		boolean sendSponsorMessage;
		ArrayList<String> sponsorList = new ArrayList<String>();
		ArrayList<CleanupCandidate> candidates;
		// One-element recipient array, reused for the sponsor and then for the administrator copy.
		String[] to = { "" };
		
		// Fill in the template values
		sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<MONTH>", getCurrentMonth());
		sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<NEXTMONTH>", getNextMonth());
		
		try {
			sponsorList = deprovisioningDB.getExceptionSponsorList("warning");
			logger.info(method + "Generating email for " + sponsorList.size() + " sponsors");
		} catch (Exception e){
			ok = false;
			logger.error(method + "Preparing list of sponsors FAILED", e);
		}

		if (ok) {
			String sponsor = "";
			Iterator<String> sponsorIt = sponsorList.iterator();
			boolean adminEmailSent = false;
		
			// Generate exception list for each sponsor
			while (sponsorIt.hasNext()) {
				sponsor = sponsorIt.next();
				sendSponsorMessage = false;
				body = sponsor_warning_body1;
				try {
					// A failed lookup leaves the loop with break, so later sponsors get no message
					// and the method returns false.
					candidates = deprovisioningDB.getSponsoredNetids(sponsor, "warning");
				} catch (Exception e){
					logger.error(method + "Lookup of sponsored NetIDs for " + sponsor + " failed", e);
					ok = false;
					break;
				}
				logger.info(method + "Preparing message for sponsor " + sponsor);
				Iterator<CleanupCandidate> it = candidates.iterator();
				CleanupCandidate cc = null;
				while (ok && it.hasNext()) {
					cc = it.next();
					if (cc.getType().equalsIgnoreCase(dirTypeException)) {
						sendSponsorMessage = true;
						// Each listed line is the NetID, a space, then the candidate's name.
						body += cc.getNetID() + " " + cc.getName() + "\n";
						logger.info(method + "  Owner " + cc.getNetID());
					} else {
						logger.info(method + "  Owner " + cc.getNetID() + " is type " + cc.getType() + " so sponsor not notified");
					}
				} // end of while
				
				if (sendSponsorMessage) {
					// Email to the sponsor
					logger.debug(method + "Sponsor " + sponsor + " has candidates of type exception who are expired - sending notice");
					body += sponsor_warning_body2;
					// Only execute together with prod, both ignoring case, mails the sponsor, at
					// the sponsor id with the fixed mail domain appended. A failed send sets ok
					// false; the outer loop still fetches later sponsors, but the inner loop tests
					// ok, so nothing more is listed or sent.
					if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {	
						to[0] = sponsor + "@halverton.example";
						boolean sent = communication.sendMail(to, "netid-deprovisioning@halverton.example", exception_warning_subject, body);
						
						if (sent){
							logger.info(method + "Mail sent to sponsor: " + to[0]);
							totalSent++;
						} else {
							ok = sent;
							logger.error(method + "Mail sending FAILED to sponsor: " + to[0]);
						}
					} else {		
						logger.info("Running as test - no email sent to sponsor: " + sponsor);
					}
					
					// Email to the administrator
					if (!adminEmailSent) { 
						to[0] = adminEmail;
						adminEmailSent = communication.sendMail(to, sponsor + "@halverton.example", exception_warning_subject, body);
					} 
				 } // end if
			} // end while
		} // end if
		
		// totalSent counts only sends in execute with prod, so a test run always logs 0.
		logger.info(method + "Total notices sent to sponsors: " + totalSent);
		
		return ok;
		
	}
	
	
	/**
	 * @return boolean success/failure
	 */
	public boolean sendExceptionSponsorFinalMail(){
		// Same shape as the warning mail, but the outer loop stops once ok is false. Each message
		// is the final text with the cleanup date, followed by the warning text with the same
		// NetIDs listed again.
		String method = programName + ".sendExceptionSponsorFinalMail: ";
		
		logger.info(method + "action=" + action + " config=" + config);
		
		int totalSent = 0;
		String body = "";
		boolean ok = true;
		boolean sendSponsorMessage;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		ArrayList<String> sponsorList = new ArrayList<String>();
		String[] to = { "" };
		
		// Fill in the template values
		sponsor_final_body2 = sponsor_final_body2.replaceAll("<DATE>", cleanupDate);
		sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<MONTH>", getPrevMonth());
		sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<NEXTMONTH>", getCurrentMonth());
		
		try {
			sponsorList = deprovisioningDB.getExceptionSponsorList("final");
			logger.info(method + "Generating email for " + sponsorList.size() + " sponsors");
		} catch (Exception e){
			ok = false;
			logger.error(method + "Retrieving final exception list thew Exception", e);
		}

		if (ok) {
			boolean adminEmailSent = false;			
			// Generate exception list for each sponsor - retrieve the candidates again
			Iterator<String> sponsorIt = sponsorList.iterator();
			while (ok && sponsorIt.hasNext()) {
				String sponsor = sponsorIt.next();
				logger.info(method + "Preparing message for sponsor " + sponsor);
				sendSponsorMessage = false;
				body = sponsor_final_body1;		
				try {
					// A failed lookup sets ok false, which skips this sponsor's message and ends
					// the outer loop after this pass.
					candidates = deprovisioningDB.getSponsoredNetids(sponsor, "final");
				} catch (Exception e){
					ok = false;
					logger.error(method + "Retrieving final exception list for sponsor " + sponsor + " thew Exception", e);
				}
				if (ok){
					Iterator<CleanupCandidate> it = candidates.iterator();
					CleanupCandidate cc = null;
					// Collect the exception candidates of this sponsor
					while (it.hasNext()) {
						cc = it.next();
						// Only exception candidates are listed; any one of them triggers the message
						if (cc.getType().equalsIgnoreCase(dirTypeException)) {
							sendSponsorMessage = true;
							body += cc.getNetID() + " " + cc.getName() + "\n";
							logger.info(method + "  Owner: " + cc.getNetID());
						} else {
							logger.info(method + "  Owner " + cc.getNetID() + " is type " + cc.getType() + " so sponsor not notified");
						}
					} // end of while
					
					if (sendSponsorMessage) {
						// Email to the sponsor
						logger.debug(method + "Sponsor " + sponsor + " has candidates of type exception who are expired - sending notice");
						// Body order is the opening and NetID list, the final text, then the
						// warning opening, and the warning NetID list follows below.
						body += sponsor_final_body2 + sponsor_warning_body1;
						// List the exception candidates again for the included warning text
						Iterator<CleanupCandidate> it2 = candidates.iterator();
						while (it2.hasNext()) {
							cc = (CleanupCandidate) it2.next();
							if (cc.getType().equalsIgnoreCase(dirTypeException)) {
								sendSponsorMessage = true;
								body += cc.getNetID() + " " + cc.getName() + "\n";
							}	
						} // end of while
						body += sponsor_warning_body2;
						if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {	
							to[0] = sponsor + "@halverton.example";
							boolean sent = communication.sendMail(to, "netid-deprovisioning@halverton.example", exception_final_subject, body);
							
							if (sent){
								logger.info(method + "Mail sent to sponsor:" + to[0]);
								totalSent++;
							} else {
								ok = sent;
								logger.error(method + "Mail sending FAILED to sponsor:" + to[0]);
							}
						} else {		
							logger.info("Running as test - no email sent to sponsor: " + sponsor);
						} // end of else
						// Unlike the warning path, the administrator copy is sent only while ok is
						// true, so no copy goes out after a failed sponsor send.
						if (ok && !adminEmailSent) {
							to[0] = adminEmail;
							adminEmailSent = communication.sendMail(to, sponsor + "@halverton.example", exception_final_subject, body);
						}
					 } // end if
				}
			} // end of while
		}
		logger.info(method + "Total emails sent to sponsors: " + totalSent);
		return ok;
	}

	
	/**
	 * main controls process.
	 */
	public static void main(String[] args) {

		// Exactly two arguments are needed: the notice type, which must be warning or final in
		// that exact case, and the action. Any action other than execute, in any case, becomes
		// none. Every argument or init failure exits with status 16.
		boolean success = false;
		String action = "none";
		String noticeType = "";
		
		if (args.length == 2) {
			noticeType = args[0];
			action = args[1]; 
			
			// 1. Check notice deprovisioningType
			if (noticeType.equals("warning") || noticeType.equals("final")) {
				// valid notice type
			} else {
				System.err.println("Provided notice deprovisioningType was \"" + noticeType + 
						"\", must be \"warning\" or \"final\"");
				System.exit(16);
			}
			
			// 2. Check action
			if (action.equalsIgnoreCase("execute")) {
				System.out.println("Provided action was " + action + ", email will be sent");
			} else { // default to none
				System.out.println("Provided action was " + action + ", using \"none\"");
				action = "none";
			}
			
		} else {
			System.err.println("Need to provide 2 arguments: warning/final, execute/none");
			System.exit(16);
		}
		
		Exception_mail_sponsors_only me = new Exception_mail_sponsors_only();
		// init runs first and sets valid, which is checked before action and notice type are set
		// on the object.
		me.init();
		if (!me.valid) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		me.setAction(action);
		me.setNoticeType(noticeType);
		
		System.out.println("About to process with action=" + me.action + ", noticeType=" + me.noticeType);

		// start the run
		success = me.process(); 
		
		System.out.println("All done, success=" + success);
		
	}

	

}
