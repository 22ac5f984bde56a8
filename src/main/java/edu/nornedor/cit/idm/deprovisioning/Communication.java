/*
 * Wraps an Email instance to send plain and HTML mail and builds the fixed-format list mails for
 * the deprovisioning jobs. The Properties constructor sets the SMTP host, flags all mail for a
 * test address when config is not prod, and can turn on session debug. Each list method builds a
 * subject and a body with one NetID per line, then hands a recipient array to sendMail, which
 * calls Email.sendEmail once per address. Most list methods pick the wider recipient group only
 * when action is execute and config is prod. removeExtraSpace and getCurrentMonthName are text
 * helpers for dates and subjects.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.util.Email;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/*
 * Class to wrap Email
 */

public class Communication {
	
	/**
	 * Public and non-final; Affiliate_mail reads it, and it is the first address of the messaging
	 * group.
	 */
	public static String ELIST_ADMIN_ADDRESS = "listmgr-backline@university.example";
	
	protected static String DEFAULT_TEST_EMAIL_ADDRESS = "test-admin@university.example";

	private String config = "prod";
	private boolean sessionDebug = false;

	/**
	 * Mirrors the flag passed into Email; the Properties constructor sets it when config is not
	 * prod.
	 */
	private boolean sendAllEmailToTestEmailAddress = false;
	private String testEmailAddress = "";

	private Email email = null;
	
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Taken from Email.isValid in either constructor; callers check it before sending.
	 */
	private boolean valid = false;

	public Communication() {
		email = new Email();
		valid = email.isValid();
		if (!isValid()) {
			logger.error(this.getClass().getName() + ": Failed to instantiate Email object");
		}
	} // end constructor()

	/**
	 * Email.DEFAULT_HOST is static, so the host set here holds for every Email created later in
	 * the process. A missing config key leaves prod with no redirect; otherwise admin.email, or
	 * the default test address, becomes the redirect target.
	 */
	public Communication(Properties p) {
		// smtp.host, when set, replaces Email's fixed default host.
		Email.DEFAULT_HOST = p.getProperty("smtp.host", Email.DEFAULT_HOST);
		email = new Email();
		valid = email.isValid();
		if (!isValid()) {
			logger.error(this.getClass().getName() + ": Failed to instantiate Email object");
		}
		if (p.containsKey("config")) {
			config = p.getProperty("config");
			logger.info("Communication: property config=" + config);
			if (!config.equalsIgnoreCase("prod")) {
				setTestEmailAddress(p.getProperty("admin.email",DEFAULT_TEST_EMAIL_ADDRESS));
				setSendAllEmailToTestEmailAddress(true);
				logger.info("Communication: Sending all mail to test address " + testEmailAddress);
			}
		}
		if (p.containsKey("debug")) {
			String debug = p.getProperty("debug");
			// "true" or "Y" in any case turns debug on; any other value leaves it off.
			if (debug.equalsIgnoreCase("true") || debug.equalsIgnoreCase("Y")) {
					sessionDebug = true;
					email.setSessionDebug(sessionDebug);
			}
		}
	} // end constructor()
	
	public boolean isValid() {
		return this.valid;
	}
	
	/**
	 * Null or blank input falls back to DEFAULT_TEST_EMAIL_ADDRESS, and the chosen address is both
	 * kept here and passed to Email.
	 */
	public void setTestEmailAddress(String testEmailAddress) {
		if (testEmailAddress == null || testEmailAddress.trim().length() == 0) {
			testEmailAddress = DEFAULT_TEST_EMAIL_ADDRESS;
		}
		this.testEmailAddress = testEmailAddress;
		email.setTestEmailAdress(testEmailAddress);
		return;
	}

	/**
	 * Applies the flag both here and in Email.
	 */
	public void setSendAllEmailToTestEmailAddress(boolean b) {
		sendAllEmailToTestEmailAddress = b;
		if (b && testEmailAddress.length() == 0) {
			testEmailAddress = DEFAULT_TEST_EMAIL_ADDRESS; // fall back to the default test address
		}
		email.setSendAllEmailToTestEmailAddress(b);
		return;
	}

	/**
	 * Sends the same message to each address in order. The first exception stops the loop, so
	 * later addresses get nothing, and i in the catch names the failing address. An empty array
	 * sends nothing and returns true.
	 */
	public boolean sendMail(String [] mailTo, String from, String subject, String body) {
		boolean ok = true;
		int i = 0;
		try {
			for (i = 0; i < mailTo.length; i++) {
				logger.info("Communication.sendMail: sending to address " + i + ": " + mailTo[i]);
				email.sendEmail(mailTo[i], subject, body, from);
			}
		} catch (Exception e) {
			logger.error("sendMail(" + mailTo[i] + ") failed. Subject:" + subject, e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Same per-address loop and stop-on-first-failure rule as sendMail, with an HTML body next to
	 * the plain one and no per-address log line.
	 */
	public boolean sendMailHtml(String[] mailTo, String from, String subject, String body, String bodyHTML) {
		boolean ok = true;
		int i = 0;
		try {
			for (i = 0; i < mailTo.length; i++) {
				email.sendEmailHtml(mailTo[i], subject, body, bodyHTML, from);
			}
		} catch (Exception e) {
			logger.error("sendMail(" + mailTo[i] + ") failed. Subject:" + subject, e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Calendar.MONTH counts from 0 for January, matching the array index; the month follows the
	 * default time zone.
	 */
	public String getCurrentMonthName() {
		  String[] monthName = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October","November", "December" };

		  Calendar cal = Calendar.getInstance();
	      String month = monthName[cal.get(Calendar.MONTH )];
	      return month;
	}
	
	/**
	 * Splits on whitespace with StringTokenizer and rejoins with single spaces, so "  a \t b  "
	 * becomes "a b"; all-blank input gives an empty string.
	 */
	public String removeExtraSpace(String input) {
		StringBuffer output = new StringBuffer();
		StringTokenizer st = new StringTokenizer(input);
		while (st.hasMoreTokens() ){
			output.append(st.nextToken());
			output.append(" ");
		}
		return output.toString().trim();
	}
	
	/**
	 * Mails the list to the single emailto address. For type "hidden" and source "staff" in April,
	 * the subject becomes "April staff NetID deprovisioning - hidden", and the body states the
	 * total before listing one NetID per line.
	 */
	public boolean sendACopy(ArrayList<String> candidates,
							 String type,
							 String emailto,
							 String source)
	{
		String [] mailTo = {""};
		String mail_subject = "<MONTH> <SOURCE> NetID deprovisioning - <TYPE>";
		String mail_body = "Hi,\n\nHere is the list of NetIDs marked as <TYPE> in the Directory today. Total: <TOTAL> \n\n";
		boolean ok = true;
		int total = candidates.size();
		
		// replaceAll reads $ and backslash in the replacement specially, so type and source must
		// be free of them to appear literally.
		mail_subject = mail_subject.replaceAll("<MONTH>", getCurrentMonthName());
		mail_subject = mail_subject.replaceAll("<TYPE>", type);
		mail_subject = mail_subject.replaceAll("<SOURCE>", source);
		
		mail_body = mail_body.replaceAll("<TYPE>", type);
		mail_body = mail_body.replaceAll("<TOTAL>", Integer.toString(total));
		
		String netid = "";
		
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mail_body = mail_body + netid + "\n";
		}
		
		mailTo[0] = emailto;
		ok = sendMail(mailTo, "idmgmt@university.example", mail_subject, mail_body);
	  
		return ok;
	
	} // end sendACopy()
	
	/**
	 * The config parameter hides the field of the same name, so the caller's value, not the one
	 * from the properties, picks the recipients.
	 */
	public boolean sendToMessagingGroup(ArrayList<String> candidates,
							 String action,
							 String config,
							 String emailto,
							 String source)
	{
		
		String [] mailTo = {""};
		// In execute and prod the mail goes to three addresses: the list admin, messaging staff
		// and emailto; otherwise it goes only to emailto.
		String[] messagingGroup = {ELIST_ADMIN_ADDRESS,"messaging-staff@university.example", emailto};
		String mail_subject = "<MONTH> final <SOURCE> NetID cleanup list";
		String mail_body = "Here is the list of NetIDs cleaned up on <DATE> (marked as hidden or type changed to alumni in the Directory).   Total: <TOTAL> \n\n";
		
		String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date date = new Date();
		
		boolean ok = true;

		int total = candidates.size();
		
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			mailTo = messagingGroup;
			System.out.println("Sending final list to MessagingGroup");
		} else {
			mailTo[0] = emailto;
		}
		
		mail_subject = mail_subject.replaceAll("<MONTH>", getCurrentMonthName());
		mail_subject = mail_subject.replaceAll("<SOURCE>", source);
		
		mail_body = mail_body.replaceAll("<TOTAL>", Integer.toString(total));
		// <DATE> is today's date formatted as MM/dd/yyyy.
		mail_body = mail_body.replaceAll("<DATE>", sdf.format(date));
		String netid = "";
		
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mail_body = mail_body + netid + "\n";
		}
		ok = sendMail(mailTo, "idmgmt@university.example", mail_subject, mail_body);

		return ok;
	} // end sendToMessagingGroup()
	
	/**
	 * For execute in prod the list goes to the help desk address plus testMailto; any other run
	 * sends it only to testMailto. The subject has no placeholders.
	 */
	public boolean sendExceptionWarningList(ArrayList<String> candidates, 
											String action, 
											String testMailto,
											String config)
	{
		
		String[] mailTo = {""};
		String[] helpDesk = {"computer-access@university.example",testMailto};
		String mailToHelpDesk_subject = "NetID deprovisioning - Exception warning list";
		String mailToHelpDesk_body = "Hello,\n\nException deprovisioning is being executed. Here is the list of NetIDs that are Exception - w/sponsor who are being sent warning emails that their renewal date is expired or will soon expire. Please change the type, including permit changes, using NetID Admin.\n\n Thanks, Identity Management\n\nException Warning List:\n\n";

		boolean ok = true;
		
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			mailTo = helpDesk;
			System.out.println("Sending exception list to Service Desk");
		} else {
			mailTo[0] = testMailto;
		}
		 
		String netid = "";
		
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mailToHelpDesk_body = mailToHelpDesk_body + netid + "\n";
		}
		ok = sendMail(mailTo, "idmgmt@university.example", mailToHelpDesk_subject, mailToHelpDesk_body);

		return ok;
	
	} // end sendExceptionWarningList()
	
	/**
	 * Same recipient rule as sendExceptionWarningList, with emailto as the second or only address.
	 */
	public boolean sendExceptionWithSponsorList(ArrayList<String> candidates, 
											String action, 
											String emailto,
											String config)
	{
		
		String[] mailTo = {""};
		String[] helpDesk = {"computer-access@university.example",emailto};
		String mailToHelpDesk_subject = "Execute NetID deprovisioning - type changed to exception w/sponsor";
		String mailToHelpDesk_body = "Hello,\n\nStaff deprovisioning is being executed. Here is the list of NetIDs that have current sponsor renewal dates in the Directory, so are being changed to Exception - w/Sponsor. \n\n Thanks, Identity Management\n\nCleanup List:\n\n";

		boolean ok = true;
		
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			mailTo = helpDesk;
			System.out.println("Sending exception list to helpDesk");
		} else {
			mailTo[0] = emailto;
		}
		 
		String netid = "";
		
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mailToHelpDesk_body = mailToHelpDesk_body + netid + "\n";
		}
		ok = sendMail(mailTo, "idmgmt@university.example", mailToHelpDesk_subject, mailToHelpDesk_body);

		return ok;
	
	} // end sendExceptionWithSponsorList()
	
	/**
	 * Same recipient rule; only the subject has a placeholder, <MONTH>, filled with the current
	 * month name.
	 */
	public boolean sendTrustee(ArrayList<String> candidates, 
							   String action, 
							   String emailto,
							   String config)
	{
		
		String[] mailTo = {""};
		String[] helpDesk = {"computer-access@university.example",emailto};
		String mailToHelpDesk_subject = "Execute <MONTH> Employee NetID deprovisioning - Trustee";
		String mailToHelpDesk_body = "Hello,\n\nStaff deprovisioning is being executed. Here is the list of cleanup candidates who are identified as Trustee. Please make the necessary changes in the Directory and permits using NetID Admin.\n\n Thanks, Identity Management\n\nCleanup List:\n\n";

		boolean ok = true;
		
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			mailTo = helpDesk;
			System.out.println("Sending trustee list to helpDesk");
		} else {
			mailTo[0] = emailto;
		}
		 mailToHelpDesk_subject = mailToHelpDesk_subject.replaceAll("<MONTH>", getCurrentMonthName());
		String netid = "";
		
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mailToHelpDesk_body = mailToHelpDesk_body + netid + "\n";
		}
		ok = sendMail(mailTo, "idmgmt@university.example", mailToHelpDesk_subject, mailToHelpDesk_body);

		return ok;
	
	} // end sendTrustee()
	
	/**
	 * Unlike the other list methods, the execute-in-prod group here is the test address, when one
	 * is set, followed by emailto. type is concatenated into the body, not passed through
	 * replaceAll.
	 */
	public boolean sendAffiliateFixList(ArrayList<String> candidates, 
										String type, 
										String action, 
										String emailto,
										String config)
	{
		final String method = "Communication.sendAffilateFixList: ";
		logger.info(method + "type=" + type + ", action=" + action + ", emailto=" + emailto + ", config="+config);
		final String idmgmt = "idmgmt@university.example";
		String [] mailTo;
		ArrayList<String> mailTargets = new ArrayList<String>();
		String mailToHelpDesk_subject = "Execute affiliate NetID deprovisioning - Fix record";
		String mailToHelpDesk_body = "Here is the list of NetIDs that has deprovisioningType affiliate in directory, but are identified as "
									+ type + " in PS." + "These records need special attention.\n\n Thanks, Identity Management\n\nCleanup List:\n\n";

		boolean ok = true;
		
		if (action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){
			// testEmailAddress is empty unless a non-prod config or setTestEmailAddress filled it,
			// and in that case only emailto is added.
			if (testEmailAddress.length() > 0) {
				mailTargets.add(testEmailAddress);
			}
			mailTargets.add(emailto);
			logger.info(method + "Sending exception list to " + testEmailAddress + " and given address " + emailto);
		} else {
			mailTargets.add(emailto);
			logger.info(method + "Sending message only to " + emailto);
		}
		String netid;
		Iterator<String> it = candidates.iterator();
		while (it.hasNext()) {
			netid = it.next();
			mailToHelpDesk_body = mailToHelpDesk_body + netid + "\n";
		}
		logger.debug(method + "Calling sendMail(<array>," + idmgmt + "," + mailToHelpDesk_subject + ", <body>");
		// toArray with a zero-length array returns a new String array of exactly the collected
		// size.
		mailTo = mailTargets.toArray(new String[0]);
		ok = sendMail(mailTo, idmgmt, mailToHelpDesk_subject, mailToHelpDesk_body);
		return ok;
	
	} // end sendAffiliateFixList()
	
}
