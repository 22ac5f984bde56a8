/*
 * Runs the monthly employee NetID deprovisioning notice. process reads the query and cleanup dates
 * and fills them into the candidate letter templates. It then sorts each NetID on the bulk mail
 * list into one role group, mails the matching letter, and reports the run to the HR community
 * list and to the e-list owners. The dates and queryMonth set in process are shared through fields
 * with sendToHrCommunity and sendToEListOwner, so those two must run after process has set them.
 * Candidate and summary mail reaches the real recipients only when action is execute and config is
 * prod; otherwise summaries go to adminEmail alone and candidate letters are only logged.
 */
package edu.nornedor.cit.idm.deprovisioning;

import java.util.ArrayList;

/**
 * Fields used here but not declared, such as logger, deprovisioningDB, communication, action,
 * config, adminEmail and the toStudent through toHidden candidate sets, are inherited from
 * DeprovisionWithEmail.
 */
public class Staff_mail extends DeprovisionWithEmail {

	/**
	 * Month word split from queryDate in process; it stays empty until then, so either send method
	 * called earlier would fill <MONTH> with an empty string.
	 */
	private String	queryMonth = "";
	/**
	 * Placeholders in angle brackets are filled by replaceAll in sendToHrCommunity, which assigns
	 * the result back into this static field, so the filled text persists and a later call in the
	 * same process finds no <MONTH> left to replace.
	 */
	protected static String mailToHR_subject = "<MONTH> Employee NetID deprovisioning";
	protected static String mailToHR_body = 
			"Hi," +
			"\n\n" +
			"Example Information Technologies (EIT) has produced the <MONTH> report listing the names and NetIDs of employees who, according to Workday records, are no longer employed by the university, or whose role has changed (for example, from staff to retiree). This report is now available through HR-Online and covers staff, faculty, and sponsored exceptions: https://hronline.hr.university.example/security/netidCleanup.cfm" +
			"\n\n" +
			"As of <MAILDATE>, the individuals in this report have been notified by email that their NetIDs are scheduled to be deprovisioned on <ENDDATE>." +
			"\n\n" +
			"Prior to <ENDDATE>, please verify whether these NetIDs should, in fact, be deprovisioned and update the Workday records for individuals who were included in the report in error." +
			"\n\n" +
			"On <ENDDATE>, EIT will run a final query to identify NetIDs that qualify for deprovisioning based on Workday records, and deprovision them at that time." +
			"\n\n" +
			"NOTES:" +
			"\n\n" +
			"1) Deprovisioning a NetID means adjusting access to university resources according to current affiliations and changing or hiding its Example Directory entry. Deprovisioned NetIDs remain in the university system and are reprovisioned as the individual's affiliation with the university changes. Individuals who are no longer employed by the University can still use deprovisioned NetIDs to view electronic paystubs through the links on the Payroll web site. By default, a deprovisioned employee does not have access to any other campus services requiring use of a NetID." +
			"\n\n" +
			"2) When someone is no longer employed by the university, he or she may acquire, or continue to hold, an affiliation such as Retiree, Student, Alumni, Exception with Sponsor. Each of these affiliations offer specific online service entitlements." +
			"\n\n" +
			"3) The email that EIT sends to individuals will direct them to contact their department HR staff with concerns and questions and will include a link to this web page: http://www.eit.university.example/catc/services/netid/leave/employee.cfm" +
			"\n\n" +
			"Questions for EIT can be directed to computer_access@university.example." +
			"\n\n" +
			"Thank you." +
			"\n\n" +
			"Jordan Miller" +
			"\nDirector of HR Information Systems" +
			"\nMain Office Building" +
			"\n100 Example Rd. Suite 200" +
			"\nExampletown, New York 00000" +
			"\nhr.director@university.example" +
			"\n\n" +
			"Casey Rivera" +
			"\nAssistant Director, EIT Support" +			
			"\nComputing & Communications Ctr, Room 100" +
			"\nExample University" +
			"\nExampletown, New York 00000" +
			"\nit.support@university.example";

	
	/**
	 * Shared subject for every candidate letter; each admin copy appends the NetID and the group
	 * name to it.
	 */
	protected static String mailToCandidate_subject = "Important Notice about Your Access to Example Services";
	/**
	 * Letter for employees moving to another role: <NEWROLE> is filled per candidate with Student,
	 * Affiliate, Sponsored exception or Former postdoc, and <ENDDATE> is filled once in process
	 * before the loop.
	 */
	String staffWithNewRole_HTML_body = 
			"Dear former Example employee:<br/><br/>" +
			
			"Because you are no longer an active employee of Example University, beginning <ENDDATE> your Example NetID will authorize you to use only those services associated with your current role at the university: <NEWROLE>." +
			
			"<br/><br/>Your Example NetID will remain in the university system and you will have full access to appropriate services, but your NetID will no longer provide access to university resources reserved for employees." +
			
			"<br/><br/>This is the only notification you will receive." +
			
			"<br/><br/>Learn more about changes that occur when employees leave the university at What Happens When Employees Leave "
			+ "http://www.it.university.example/services/netid/leave/employee.cfm. This page also explains which university services you will still "
			+ "be able to use. " + 

			"<br/><br/>Please pay particular attention to information that is associated with your NetID exclusively, such as Box folders, and OneDrive for Business documents. <strong>This data will be deleted within a certain period of time if you are no longer eligible for the service and is not retrievable after that.</strong>" +
			
			"<br/><br/>If you believe the university's records are incorrect, or have other questions or concerns, please contact your department's "
			+ "Human Resources staff. If you do not know who those individuals are, please see College and Research Centers HR Leaders "
			+ "https://hr.university.example/about/hr_leaders.html or HR Contacts for Administrative Units and Academic Programs https://hr.university.example/about/admin_hr.pdf." +
			
			"<br/><br/>Thank you," +
			
			"<br/><br/>Example Information Technologies" +
			"<br/>Example University Division of Human Resources";

	/**
	 * Used only for the alumni group with <NEWROLE> set to Alumni; process does not pre-fill its
	 * <ENDDATE>, so that date is filled by the per-candidate replacement after the group is
	 * chosen.
	 */
	String staffAlumnus_HTML_body = 
			"Dear former Example employee:<br/><br/>" +
			
			"Because you are no longer an active employee of Example University, beginning <ENDDATE> your Example NetID will authorize you to use only those services associated with your current role at the university: <NEWROLE>." +
			
			"<br/><br/>Your Example NetID will remain in the university system and you will have full access to appropriate services, but your NetID will no longer provide access to university resources reserved for employees." +
			
			"<br/><br/>This is the only notification you will receive." +
			
			"<br/><br/>Learn more about changes that occur when employees leave the university at What Happens When Employees Leave "
			+ "http://www.it.university.example/services/netid/leave/employee.cfm. This page also explains which university services you will still "
			+ "be able to use. " + 

			"<br/><br/>Please pay particular attention to information that is associated with your NetID exclusively, such as your email, Box folders, and OneDrive for Business documents. <strong>This data will be deleted within a certain period of time if you are no longer eligible for the service and is not retrievable after that.</strong>" +
			
			"<br/><br/>If you believe the university's records are incorrect, or have other questions or concerns, please contact your department's "
			+ "Human Resources staff. If you do not know who those individuals are, please see College and Research Centers HR Leaders "
			+ "https://hr.university.example/about/hr_leaders.html or HR Contacts for Administrative Units and Academic Programs https://hr.university.example/about/admin_hr.pdf." +
			
			"<br/><br/>Thank you," +
			
			"<br/><br/>Example Information Technologies" +
			"<br/>Example University Division of Human Resources";

	/**
	 * Retiree letter, checked first in the group order; it has no <NEWROLE> placeholder.
	 */
	String staffRetiree_HTML_body = 
			"Dear Example retiree:<br/><br/>" +

			"Because you are no longer an active employee of Example University, beginning <ENDDATE> your Example NetID will authorize you to use only those services associated with your retiree status. " +
			
			"<br/><br/>Your Example NetID will remain in the university system and you will have full access to appropriate services, but your NetID will no longer provide access to university resources reserved for employees." +
			
			"<br/><br/>This is the only notification you will receive." +

			"<br/><br/>Learn more about changes that occur when employees leave the university at What Happens When Employees Leave "
			+ "http://www.it.university.example/services/netid/leave/employee.cfm. This page also explains which university services you will still "
			+ "be able to use. " +

			"<br/><br/>Please pay particular attention to information that is associated with your NetID exclusively, such as Box folders, "
			+ "and OneDrive for Business documents. <strong>This data will be deleted within a certain period of time if you are no longer eligible for the service and is not retrievable after that. </strong>" +

			"<br/><br/>If you believe the university's records are incorrect, or have other questions or concerns, please contact your department's "
			+ "Human Resources staff. If you do not know who those individuals are, please see College and Research Centers HR Leaders "
			+ "https://hr.university.example/about/hr_leaders.html or HR Contacts for Administrative Units and Academic Programs https://hr.university.example/about/admin_hr.pdf." +
			
			"<br/><br/>Thank you," +
			
			"<br/><br/>Example Information Technologies" +
			"<br/>Example University Division of Human Resources";

	/**
	 * Letter for candidates found in toHidden, who keep no role; it has no <NEWROLE> placeholder.
	 */
	String staffWithNoRole_HTML_body =
			"Dear former Example employee:<br/><br/>" +
			
			"Because you are no longer an active employee of Example University, effective <ENDDATE> you will no longer be able to use "
			+ "university services reserved for employees." +
			
			"<br/><br/>Your NetID will not give you access to university services for employees, and your entry in the Example Directory "
			+ "will be deleted. However, your Example NetID will remain in the university system. Should you return to Example in any role, "
			+ "you will have the same NetID." +
			
			"<br/><br/>This is the only notification you will receive." +
			
			"<br/><br/>You can learn more about changes that occur when employees leave the university and what it means for you at What Happens "
			+ "When Employees Leave http://www.it.university.example/services/netid/leave/employee.cfm. " +

			"<br/><br/>Please pay particular attention to information that is associated with your NetID exclusively, such as your email, "
			+ "Box folders, and OneDrive for Business documents. <strong>This data will be deleted within a certain period of time and is not retrievable after that.</strong> " +

			"<br/><br/>If you believe the university's records are incorrect, or have other questions or concerns, please contact your department's "
			+ "Human Resources staff. If you do not know who those individuals are, please see College and Research Centers HR Leaders "
			+ "https://hr.university.example/about/hr_leaders.html or HR Contacts for Administrative Units and Academic Programs https://hr.university.example/about/admin_hr.pdf." +

			"<br/><br/>Thank you," +
			
			"<br/><br/>Example Information Technologies" +
			"<br/>Example University Division of Human Resources";

	/**
	 * Subject and body for the e-list owner notice, filled in sendToEListOwner the same way the HR
	 * pair is filled.
	 */
	private static String mailToEList_subject = "<MONTH> Employee NetID deprovisioning";
	private static String mailToEList_body = 
			"Hi Sam," +
			"\n\n" +
			"Example Information Technologies (EIT) has produced the <MONTH> report listing the names and NetIDs of employees who, according to "
			+ "Workday records, are no longer employed by the university. This report is now available for download through HR-Online and covers staff, "
			+ "faculty, and sponsored exceptions: https://hronline.hr.university.example/security/netidCleanup.cfm" +
			"\n\n" +
			"As of <MAILDATE>, the individuals in this report have been notified by email that their NetIDs are scheduled to be deprovisioned on <ENDDATE>." +
			"\n\n" +
			"Please resolve any list owner issue prior to <ENDDATE>."+
			"\n\n" +
			"Thank you," +
			"\nIdentity Management" +
			"\n\n"; 

	/**
	 * Sent in place of the full HR or e-list body when total is zero or less, with only <MONTH>
	 * filled. Both send methods write into this same static field, so the second replacement finds
	 * nothing left and leaves the text unchanged.
	 */
	private static String no_candidate_body = 
			"Example Information Technologies (EIT) has produced the <MONTH> report listing the names and NetIDs of "
			+ "employees who, according to Workday records, are no longer employed by the university."
			+ "There are no cleanup candidates found this time."
			+ "\n\nThank you,"
			+ "\n\nExample Information Technologies"
			+ "\nExample University Division of Human Resources";

	/**
	 * The type string employee set here is passed to each deprovisioningDB lookup below that takes
	 * a type.
	 */
	public Staff_mail() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
		deprovisioningType = "employee";
	}

	@Override
	protected boolean process() {
		String method = programName + ".process: ";
		boolean ok = true;
		// One-element recipient array reused for every message: slot 0 holds the candidate
		// address, then adminEmail for the admin copy.
		String[] to = {""};
		String netid = "";
		boolean sendMessage = false;
		// The is flags mark the group of the current candidate and are all reset at the top of
		// each iteration.
		boolean isStudentMessage = false;
		// Each sentAdmin flag stays true once set for the rest of the loop, so adminEmail gets one
		// sample copy per group, taken from the first candidate in that group.
		boolean sentAdminStudentMessage = false;
		boolean isAffiliateMessage = false;
		boolean sentAdminAffiliateMessage = false;
		boolean isExceptionMessage = false;
		boolean sentAdminExceptionMessage = false;
		boolean isRetireeMessage = false;
		boolean sentAdminRetireeMessage = false;
		boolean isAlumniMessage = false;
		boolean sentAdminAlumniMessage = false;
		boolean isFormerPostdocMessage = false;
		boolean sentAdminFormerPostdocMessage = false;
		boolean isNoRoleMessage = false;
		boolean sentAdminNoRoleMessage = false;
		boolean isLosingAffilsMessage = false;
		boolean sentAdminLosingAffilsMessage = false;

		try {
			// Element 0 is the query date and element 1 is the cleanup date. Any exception here
			// is logged and sets ok to false, and the method returns before the template setup below.
			String[] requestedDt = deprovisioningDB.getQueryCleanupDate(deprovisioningType);
			queryDate = requestedDt[0];
			cleanupDate = requestedDt[1];

			logger.info(method + "QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
			// Keeps the first character and lowercases the rest, so "XYZ 9" becomes "Xyz 9". An
			// empty or null date makes this line throw, which lands in the catch below and ends
			// the run.
			queryDate = queryDate.substring(0, 1) + queryDate.substring(1).toLowerCase();
			cleanupDate = cleanupDate.substring(0, 1) + cleanupDate.substring(1).toLowerCase();

			logger.info(method + "QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
		} catch (Exception e) {
			logger.error(method + "Obtaining query and cleanup dates from database failed", e);
			ok = false;
		}
		// Nothing below can be filled without both dates.
		if (!ok) return ok;

		// Runs before indexOf, so the month is split from the cleaned text.
		queryDate = communication.removeExtraSpace(queryDate);
		cleanupDate = communication.removeExtraSpace(cleanupDate);
		// queryMonth is the text before the first space, so "Abc def" gives "Abc". If queryDate
		// has no space, indexOf returns -1 and the method returns false.
		int index = queryDate.indexOf(" ");
		if (index < 0) {
			logger.error(method + "QueryDate has no space: " + queryDate);
			return false;
		}
	    // With "Xyz 9", index is 3 and queryMonth becomes "Xyz".
	    queryMonth = queryDate.substring(0, index);	
	    
		// Fills the cleanup date once into three of the four candidate templates by reassigning
		// the instance fields, so calling process again on the same instance finds these
		// placeholders already filled.
		staffWithNewRole_HTML_body = staffWithNewRole_HTML_body.replaceAll("<ENDDATE>", cleanupDate);
		staffRetiree_HTML_body = staffRetiree_HTML_body.replaceAll("<ENDDATE>", cleanupDate);
		staffWithNoRole_HTML_body = staffWithNoRole_HTML_body.replaceAll("<ENDDATE>", cleanupDate);

		if (!ok) return ok;

		ArrayList<String> candidates = new ArrayList<String> ();
		ArrayList<String> candidatesLosingAffils = new ArrayList<String> ();
		int total = 0;
		int mailSent = 0;
		int i = 0;
		String mailBody = "";
		String mailBodyHTML = "";
		try {
			// candidates drives the loop, and the other lists are only checked with contains to
			// pick a group, so a NetID that appears in a group list but not in candidates gets no
			// letter. Any failure in these lookups skips the whole mailing stage.
			candidates = deprovisioningDB.getBulkMailList(deprovisioningType);
			logger.info(method + "There are " + candidates.size() + " employee candidates for deprovisioning who have mailrouting");

			toStudent = deprovisioningDB.getCandidatesToStudent(deprovisioningType);
			logger.info(method + "There are " + toStudent.size() + " employee candidates for deprovisioning to student");

			// This lookup, the retiree lookup and the losing-affiliations lookup take no type
			// argument, unlike the others.
			toAffiliate = deprovisioningDB.getCandidatesToAffiliate();
			logger.info(method + "There are " + toAffiliate.size() + " employee candidates for deprovisioning to affilate");

			toException = deprovisioningDB.getCandidatesToExceptionSponsor(deprovisioningType);
			logger.info(method + "There are " + toException.size() + " employee candidates for deprovisioning to exception");

			toRetiree = deprovisioningDB.getCandidatesRetired();
			logger.info(method + "There are " + toRetiree.size() + " employee candidates for deprovisioning to retiree");

			toAlumni = deprovisioningDB.getCandidatesToAlumni(deprovisioningType);
			logger.info(method + "There are " + toAlumni.size() + " employee candidates for deprovisioning to alumni");

			toFormerPostdoc = deprovisioningDB.getCandidatesToFormerPostdoc(deprovisioningType);
			logger.info(method + "There are " + toFormerPostdoc.size() + " employee candidates for deprovisioning to former postdoc");

			toHidden = deprovisioningDB.getCandidatesToHide(deprovisioningType);
			logger.info(method + "There are " + toHidden.size() + " employee candidates for deprovisioning to no role");

			candidatesLosingAffils = deprovisioningDB.getCandidatesLosingAffiliations();
			logger.info(method + "There are " + candidatesLosingAffils.size() + " employee candidates losing affiliations");

		} catch (Exception e) {
			logger.error(method + "Obtaining candidate lists from database failed",e);
			ok = false;
		}
		if (ok) {
			try {

				// total first counts the candidates to mail, for the final log line; it is
				// overwritten with the full candidate count after the loop.
				total = candidates.size();
				for (i = 0; i < total; ++i) {
					netid = candidates.get(i).toString();
					logger.info(method + "Processing candidate " + netid);
					sendMessage = false;
					isStudentMessage = false;
					isExceptionMessage = false;
					isRetireeMessage = false;
					isAlumniMessage = false;
					isFormerPostdocMessage = false;
					isNoRoleMessage = false;
					isAffiliateMessage = false;
					// Groups are checked in a fixed order and the first match wins, so a NetID in
					// both toRetiree and toStudent gets only the retiree letter. Reordering these
					// branches changes which letter an overlapping candidate receives.
					if (toRetiree.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffRetiree_HTML_body;
						// htmlToText gives the plain-text part that is sent alongside the HTML
						// part.
						mailBody = htmlToText(mailBodyHTML);
						isRetireeMessage = true;
						logger.info(method + "Sending retiree message to " + netid);
					} else if (toStudent.contains(netid)) {
						sendMessage = true;
						// replaceAll returns a new string, so the shared template keeps its
						// <NEWROLE> placeholder for the next candidate.
						mailBodyHTML = staffWithNewRole_HTML_body.replaceAll("<NEWROLE>", "Student");
						mailBody = htmlToText(mailBodyHTML);
						isStudentMessage = true;
						logger.info(method + "Sending student message to " + netid);
					} else if (toAffiliate.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffWithNewRole_HTML_body.replaceAll("<NEWROLE>", "Affiliate");
						mailBody = htmlToText(mailBodyHTML);
						isAffiliateMessage = true;
						logger.info(method + "Sending affiliate message to " + netid);
					} else if (toException.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffWithNewRole_HTML_body.replaceAll("<NEWROLE>", "Sponsored exception");
						mailBody = htmlToText(mailBodyHTML);
						isExceptionMessage = true;
						logger.info(method + "Sending exception message to " + netid);
					} else if (toAlumni.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffAlumnus_HTML_body.replaceAll("<NEWROLE>", "Alumni");
						mailBody = htmlToText(mailBodyHTML);
						isAlumniMessage = true;
						logger.info(method + "Sending alumni message to " + netid);
					} else if (toFormerPostdoc.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffWithNewRole_HTML_body.replaceAll("<NEWROLE>", "Former postdoc");
						mailBody = htmlToText(mailBodyHTML);
						isFormerPostdocMessage = true;
						logger.info(method + "Sending former postdoc message to " + netid);
					} else if (toHidden.contains(netid)) {
						sendMessage = true;
						mailBodyHTML = staffWithNoRole_HTML_body;
						mailBody = htmlToText(mailBodyHTML);
						isNoRoleMessage = true;
						logger.info(method + "Sending norole message to " + netid);
					} else if (candidatesLosingAffils.contains(netid)) {
						sendMessage = false;
						logger.info(method + "No message for " + netid + " who is losing affiliations");
					} else {
						sendMessage = false;
						logger.warn(method + "No message for " + netid + " who is not in any detail group");
						System.out.println(method + "No message for " + netid + " who is not in any detail group");
					}

					if (sendMessage) {
						// Fills <ENDDATE> in templates that process did not pre-fill, such as the
						// alumni letter; in the others it matches nothing and returns the text
						// unchanged.
						mailBody = mailBody.replaceAll("<ENDDATE>", cleanupDate);
						mailBodyHTML = mailBodyHTML.replaceAll("<ENDDATE>", cleanupDate);
						to[0] = netid + "@university.example";
						// Candidate mail goes out only when action is execute and config is prod,
						// in any letter case, and mailSent counts only these sends.
						if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {
							communication.sendMailHtml(to, "netid-deprovisioning@university.example", mailToCandidate_subject, mailBody, mailBodyHTML);
							logger.info(method + "Mail sent to " + to[0]);
							++mailSent;
						} else {
							logger.debug(method + "No mail sent to " + netid + " because action is not execute and/or config is not prod");
						}
					} else {
						logger.debug(method + "No mail sent to " + netid + " because sendMessage is false");
					}

					// Runs whether or not the candidate letter was sent, so a non-prod run still
					// mails adminEmail one sample per group. With three retirees and then one
					// student, adminEmail gets two copies: one carrying the first retiree's NetID
					// and one carrying the student's.
					if ((isRetireeMessage && !sentAdminRetireeMessage) 
							||(isStudentMessage && !sentAdminStudentMessage) 
							||(isAffiliateMessage && !sentAdminAffiliateMessage) 
							||(isExceptionMessage && !sentAdminExceptionMessage) 
							||(isAlumniMessage && !sentAdminAlumniMessage) 
							||(isFormerPostdocMessage && !sentAdminFormerPostdocMessage) 
							||(isNoRoleMessage && !sentAdminNoRoleMessage))  {
						// Overwrites the candidate address in slot 0; the next iteration sets it
						// again before sending.
						to[0] = adminEmail;
						String admin_subject = mailToCandidate_subject + " - " + netid + " - ";
						if (isRetireeMessage) {
							admin_subject += "retiree";
							sentAdminRetireeMessage = true;
							logger.info(method + "Sending admin retiree message to " + adminEmail);
						} else if (isStudentMessage) { 
							admin_subject += "student";
							sentAdminStudentMessage = true;
							logger.info(method + "Sending admin student message to " + adminEmail);
						} else if (isAffiliateMessage) { 
							admin_subject += "affiliate";
							sentAdminAffiliateMessage = true;
							logger.info(method + "Sending admin affiliate message to " + adminEmail);
						} else if (isExceptionMessage) {
							admin_subject += "exception";
							sentAdminExceptionMessage = true;
							logger.info(method + "Sending admin exception message to " + adminEmail);
						} else if (isAlumniMessage) {
							admin_subject += "alumni";
							sentAdminAlumniMessage = true;
							logger.info(method + "Sending admin alumni message to " + adminEmail);
						} else if (isFormerPostdocMessage) {
							admin_subject += "former postdoc";
							sentAdminFormerPostdocMessage = true;
							logger.info(method + "Sending admin former postdoc message to " + adminEmail);
						} else if (isNoRoleMessage) {
							admin_subject += "norole";
							sentAdminNoRoleMessage = true;
							logger.info(method + "Sending admin norole message to " + adminEmail);
						} else if (isLosingAffilsMessage) {
							admin_subject += "losing affils";
							sentAdminLosingAffilsMessage = true;
							logger.info("Sending losing affils message to " + adminEmail);
						} else {
							logger.error(method + "Error in logic determining message type");
							ok = false;
						}
						// The admin copy carries this candidate's own filled body, so it shows
						// exactly what the candidate received or would have received.
						communication.sendMailHtml(to, "netid-deprovisioning@university.example", admin_subject, mailBody, mailBodyHTML);
						logger.info(method + "Admin message sent");
					}
				}
				logger.info(method + "Mail sent to " + mailSent + " of " + total + " total cleanup candidates.");
			} catch (Exception e) {
				logger.error(method + "Sending email failed for netid=" + netid,e);
				ok = false;
			}
		}

		if (ok) {	// get count of all possible cleanups and drop through to logic that sends to both HR community and list owner
			try {
				// total now holds the full candidate count for the type rather than the size of
				// the mailing list, and the summary methods only check whether it is above zero.
				total = deprovisioningDB.getCandidateCount(deprovisioningType);
			} catch (Exception e) {
				ok = false;
				logger.error(method + "getCandidateCount(employee) failed", e);
			}
		}

		if (ok) {
			// HR is notified before the e-list owners; if the HR mail fails, the e-list mail is
			// not sent.
			ok = sendToHrCommunity(total);
		}

		if (ok) {
			ok = sendToEListOwner(total);
		}

		return ok;
	}

	/**
	 * Sends the plain-text summary to HR, using the full report body when total is positive and
	 * the no-candidate body otherwise.
	 */
	private boolean sendToHrCommunity(int total) {
		boolean ok = true;
		String method = programName + ".sendToHrCommunity: ";
		String bodyText = "";
		// Real recipients, used only in an execute run with prod config; any other run sends to
		// adminEmail alone.
		String[] mailToHR = {"hrcommunity-l@university.example", adminEmail};
		String[] to = {adminEmail};
		// The filled subject is assigned back into the static field, and it is filled even when
		// total is zero.
		mailToHR_subject = mailToHR_subject.replaceAll("<MONTH>", queryMonth);
		if (total > 0) {
			mailToHR_body = mailToHR_body.replaceAll("<MONTH>", queryMonth);
			mailToHR_body = mailToHR_body.replaceAll("<MAILDATE>", queryDate);
			mailToHR_body = mailToHR_body.replaceAll("<ENDDATE>", cleanupDate);

			bodyText = mailToHR_body;
		} else {
			no_candidate_body = no_candidate_body.replaceAll("<MONTH>", queryMonth);
			bodyText = no_candidate_body;
		}

		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {
			to = mailToHR;
		}

		// The result of sendMail becomes this method's result, and process returns it as its own.
		ok = communication.sendMail(to, "netid-deprovisioning@university.example", mailToHR_subject, bodyText);
		if (ok) {
			logger.info(method + "Email sent to HR community");
		} else {
			logger.error(method + "Sending email failed");
		}
		return ok;
	}

	/**
	 * Follows the same flow as sendToHrCommunity, but sends to the e-list admin address, the list
	 * owner address and adminEmail, with a body asking for list owner issues to be resolved before
	 * the cleanup date.
	 */
	protected boolean sendToEListOwner(int total) {
		boolean ok = true;
		String method = programName + ".sendToEListOwner: ";
		String bodyText = "";
		String[] mailToEList = {Communication.ELIST_ADMIN_ADDRESS, "listowner@university.example", adminEmail};
		String[] to = {adminEmail};
		mailToEList_subject = mailToEList_subject.replaceAll("<MONTH>", queryMonth);
		if (total > 0) {
			mailToEList_body = mailToEList_body.replaceAll("<MONTH>", queryMonth);
			mailToEList_body = mailToEList_body.replaceAll("<MAILDATE>", queryDate);
			mailToEList_body = mailToEList_body.replaceAll("<ENDDATE>", cleanupDate);

			bodyText = mailToEList_body;
		} else {
			// If sendToHrCommunity already filled this shared body, this replacement matches
			// nothing and returns the text unchanged.
			no_candidate_body = no_candidate_body.replaceAll("<MONTH>", queryMonth);
			bodyText = no_candidate_body;
		}

		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")) {
			to = mailToEList;
		}

		ok = communication.sendMail(to, "netid-deprovisioning@university.example", mailToEList_subject, bodyText);
		if (ok) {
			logger.info(method + "Email sent to list owner.");
		} else {
			logger.error(method + "Sending email failed");
		}

		return ok;
	}


	/**
	 * Exactly one argument is required. Any value other than execute or none, compared
	 * case-sensitively here, falls back to none, so no candidate letters go out. Exit status 16
	 * marks a wrong argument count or a failed init.
	 */
	public static void main(String[] args) {
		boolean success = false;
		String action = "none";
		if (args.length == 1) {
			action = args[0];
			if (!action.equals("execute") && !action.equals("none")) {
				System.out.println("Provided action was " + action + ", replacing with \"none\"");
				action = "none";
			}
		} else {
			System.err.println("Need to provide 1 argument: execute/none");
			System.exit(16);
		}

		Staff_mail me = new Staff_mail();
		// init must succeed before setAction and process run; process reads the action set here.
		success = me.init();
		if (!success) {
			System.err.println("Terminating because initialization failed - see log");
			System.exit(16);
		}
		me.setAction(action);
		success = me.process();
		// A false result is only printed; main makes no System.exit call for it.
		System.out.println("All done, success=" + success);
	}

}
