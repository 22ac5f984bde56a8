/*
 * Builds the bodies of activation and reminder notices sent by email and SMS. Plain-text messages
 * are assembled from string literals, the caller's NetID, token or code, and base URLs held in
 * settable fields. HTML messages follow a fixed path: loadMessageTextFromFile reads a UTF-8
 * classpath template, and replaceTagsInString swaps its {{KEY}} placeholders for HTML-escaped
 * values. That step throws if a supplied key is missing from the template or if any placeholder is
 * left over. The static htmlToText turns such HTML into plain text. The only state shared between
 * calls is the set of URL fields.
 */
package edu.nornedor.cit.idm.util;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Messages {

	private String emailUrl = "";
	/**
	 * Prefix of the text-message activation links; each such link appends /s.html?id= and the
	 * caller's token or UUID directly to it.
	 */
	private String tmaBaseUrl="https://netid.northfield.example/tma";
	/**
	 * Base for the applicant activation link, with /applidac appended, and the address quoted at
	 * the end of the SMS text.
	 */
	private String netidManUrl="https://netid.northfield.example";
	/**
	 * Prefix joined directly to whatever path the identity provider's getActivationURL returns; no
	 * separator is added here.
	 */
	private String netidAcBaseUrl="https://activate.netid.northfield.example";
	
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Fixed plain-text notice that a postal letter is on its way; it takes no arguments and reads
	 * no fields, so its text never changes.
	 */
	public String getEmailPostalLetter() {
		String sMsg = "The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
				"Northfield email, complete academic and administrative requirements, update addresses including emergency contacts, and view financial " +
				"information. You may need to do many of these things before you arrive on campus." +
				"\n\n" +
				"A letter with your NetID and activation code has been sent to you by postal mail.* Please allow four weeks for delivery to " +
				"international addresses and two weeks for domestic addresses. We send the letter to your admissions address. If you do not receive the letter, please contact the " +
				"Northfield Information Technologies Service Desk by email at itservicedesk@northfield.example or by telephone at 555 555-0100." +
				"\n\n" +
				"*If you are admitted close to the start of classes, a letter may not be sent to you. Please contact the Northfield Information Technologies (NIT) Service Desk when you arrive on campus.\n\nThank you." +
				"\n\n" +
				"Identity Management" + 
				"\n" +
				"Northfield Information Technologies" +
				"\n" +
				"555 555-0100" +
				"\n" +
				"itservicedesk@northfield.example" + 
				"\n" +
				"https://netid.northfield.example";
		
		return sMsg;
	}
	
	/**
	 * Returns the resource exactly as read, with no tag substitution, so any {{...}} placeholders
	 * in that file would be sent verbatim.
	 */
	public String getHtmlEmailPostalLetterEmployee() throws IOException {
		String sMsg = this.loadMessageTextFromFile("/email-employee-regular-postal.html");
		return sMsg;
	}
	
	/**
	 * Same as the previous method but reads the CCE postal template, also without substitution.
	 */
	public String getHtmlEmailPostalLetterCceEmployee() throws IOException {
		String sMsg = this.loadMessageTextFromFile("/email-employee-cce-postal.html");
		return sMsg;
	}
	
	/**
	 * The recipient uses the link built from tmaBaseUrl and sUuid to ask for the code by text.
	 * Both arguments are concatenated as given, so a null prints as the word null.
	 */
	public String getEmailTextMessage(String sNetId, String sUuid) {
		
		String sMsg = 
			"The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
			"Northfield email, complete academic and administrative requirements, update addresses including emergency contacts, and view financial " +
			"information. You may need to do many of these things before you arrive on campus." + 
			"\n\n" +
			"Your Northfield NetID is: " + sNetId + 
			"\n" + 
			"\n" +
			"To get started, you will need to activate your NetID using an activation code. Northfield can text you the activation code at the " +
			"text-enabled phone number on your Northfield application. To receive your activation code by text message, go to:" +
			"\n" +
			"\n" +
			tmaBaseUrl + "/s.html?id=" + sUuid +
			"\n" +
			"\n" +
			"(Please cut and paste the URL into your web browser if the entire URL is not clickable for you.)" +
			"\n" +
			"\n" +
			"If you decide you do not want Northfield to send your activation code by text message, do nothing and a letter will be sent via postal mail after 10 days. (If you are admitted close to the start of classes, a letter may not be sent to you. Please contact the Northfield Information Technologies (NIT) Service Desk when you arrive on campus.)" +
			"\n" +
			"\n" +
			"If you have any questions or concerns about this process, please contact the Northfield IT Service Desk by email at itservicedesk@northfield.example or by telephone at 555 555-0100." +
			"\n" +
			"\n" +
			"Thank you." +
			"\n" +
			"\n" +
			"Identity Management" + 
			"\n" +
			"Northfield Information Technologies" +
			"\n" +
			"555 555-0100" +
			"\n" +
			"itservicedesk@northfield.example" + 
			"\n" +
			"https://netid.northfield.example";
		
		return sMsg;
		
	}
	
	public String getEmailStudentShib(Name name, String netid, ShibNetidActivationIdentityProvider idp) {
		
		// The greeting stays empty when name is null, so the message then begins directly with the
		// body text.
		String nameString = "";
		if(name != null) {
			// Builds a greeting line from the first and last name parts, separated by a space and
			// ended by a colon and newline.
			nameString = name.get("First") + " " + name.get("Last") + ":\n";
		}
		
		// idp is dereferenced without a check, so unlike name it must not be null.
		String sMsg = 
			nameString + 
			"The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
			"Northfield email, complete academic and administrative requirements, update addresses including emergency contacts, and view financial " +
			"information. You may need to do many of these things before you arrive on campus." +
			"\n" +
			"\n" +
			"Your Northfield NetID is: " + netid +
			"\n" + 
			"\n" +
			"To get started, you need to activate your NetID. Click the link below and then enter your secure ApplyWeb username and password:\n" +
			"\n" + 
			netidAcBaseUrl + idp.getActivationURL() +
			"\n" +
			"\n" +
			"(Please cut and paste the URL into your web browser if the entire URL is not clickable for you.)\n" +
			"\n" +
			"If you have any questions or concerns about this process, please contact Northfield\u2019s Information Technologies Service Desk by email at itservicedesk@northfield.example\u00a0or by telephone at 555 555-0100.\n" +
			"\n" +
			"\n" +
			"Thank you.\n" +
			"\n" +
			"Identity Management\n" +
			"Northfield Information Technologies\n" +
			"555 555-0100\n" + 
			"itservicedesk@northfield.example\n" +
			"https://netid.northfield.example";
		
		return sMsg;
	}		
	
	/**
	 * Same text as getEmailStudentShib, but the link is always netidManUrl plus /applidac, so no
	 * identity provider is involved.
	 */
	public String getEmailStudentApplid(Name name, String netid) {
		
		String nameString = "";
		if(name != null) {
			nameString = name.get("First") + " " + name.get("Last") + ":\n";
		}
		
		String sMsg = 
			nameString + 
			"The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
			"Northfield email, complete academic and administrative requirements, update addresses including emergency contacts, and view financial " +
			"information. You may need to do many of these things before you arrive on campus." +
			"\n" +
			"\n" +
			"Your Northfield NetID is: " + netid +
			"\n" + 
			"\n" +
			"To get started, you need to activate your NetID. Click the link below and then enter your Northfield ApplicantID and password:\n" +
			"\n" + 
			this.netidManUrl + "/applidac\n" + 
			"\n" +
			"(Please cut and paste the URL into your web browser if the entire URL is not clickable for you.)\n" +
			"\n" +
			"If you have any questions or concerns about this process, please contact Northfield\u2019s Information Technologies Service Desk by email at itservicedesk@northfield.example\u00a0or by telephone at 555 555-0100.\n" +
			"\n" +
			"\n" +
			"Thank you.\n" +
			"\n" +
			"Identity Management\n" +
			"Northfield Information Technologies\n" +
			"555 555-0100\n" + 
			"itservicedesk@northfield.example\n" +
			"https://netid.northfield.example";
		
		return sMsg;
	}
	
	/**
	 * Fills the regular employee SMS-request template. The template must contain both {{NETID}}
	 * and {{TEXT_MESSAGE_ACTIVATION_URL}} and nothing else in braces, or replaceTagsInString
	 * throws.
	 */
	public String getHtmlEmailTextMessageEmployee(String sNetId, String sUuid) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-regular-sms.html");
		
		// A TreeMap makes substitution run in key order, so NETID is replaced before
		// TEXT_MESSAGE_ACTIVATION_URL.
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", sNetId);
		tags.put("TEXT_MESSAGE_ACTIVATION_URL", this.tmaBaseUrl + "/s.html?id=" + sUuid);
		
		String msg = replaceTagsInString(template, tags);
		return msg;
		
	}
	
	/**
	 * Identical to the previous method except that it reads the CCE template.
	 */
	public String getHtmlEmailTextMessageCceEmployee(String sNetId, String sUuid) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-cce-sms.html");
		
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", sNetId);
		tags.put("TEXT_MESSAGE_ACTIVATION_URL", this.tmaBaseUrl + "/s.html?id=" + sUuid);
		
		String msg = replaceTagsInString(template, tags);
		return msg;
		
	}
	
	/**
	 * Maps the decider's choice to an email body, and only EMAIL_AC_REGULAR yields text. A null
	 * return means either that no email is needed (UNNECESSARY) or an error (null or any other
	 * constant), so null alone does not tell the two apart.
	 */
	public String getHtmlEmailNetidEmailAcForEmployeeOfType(StaffProvisioningNotificationDecider.WhichEmail whichEmail, PersonInfo pi, ActivationCodeInfo aci) throws Exception {
		
		String emailBody = null;
		if (whichEmail == null) {
			this.log.error(pi + "null email type during email-netid-ac email: " + whichEmail);
			return null;
		}
		
		switch(whichEmail) {
		case UNNECESSARY:
			emailBody = null;
			break;
		case EMAIL_AC_REGULAR:
			// Requires pi to have a preferred name, because getFullName is called on it without a
			// null check.
			emailBody = this.getHtmlEmailNetidEmailAcEmployee(pi.getNetid(), pi.getEmplid(), pi.getPreferredName().getFullName(), aci);
			break;
		default:
			this.log.error(pi + "unrecognized email type during email-netid-ac email: " + whichEmail);
		}
		
		return emailBody;
	}
	
	/**
	 * The template must hold all five tags. AC_LIFETIME_DAYS is the expiry-days value turned into
	 * a string by concatenating it with an empty string.
	 */
	public String getHtmlEmailNetidEmailAcEmployee(String netid, String emplid, String name, ActivationCodeInfo aci) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-regular-email-ac.html");
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", netid);
		tags.put("NAME", name);
		tags.put("EMPLID", emplid);
		tags.put("ACTIVATION_CODE", aci.getActivationCode());
		tags.put("AC_LIFETIME_DAYS", aci.getExpireDaysFromNow() + "");
		
		String msg = replaceTagsInString(template, tags);
		return msg;
		
	}

	/**
	 * Reminder for a hire who has not yet activated. The provisioning date is rendered with
	 * Date.toString, whose fixed pattern uses the JVM default time zone rather than a localized
	 * format.
	 */
	public String getHtmlEmailEmployeeDidntActivateNetidYetReminder(PersonInfo newHire, Date provisionedOn) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-email-ac-didnt-activate-yet-reminder.html");
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", newHire.getNetid());
		tags.put("EMPLID", newHire.getEmplid());
		tags.put("NAME", newHire.getPreferredName().getFullName());
		tags.put("PROVISIONING_DATE", provisionedOn.toString());
		String msg = this.replaceTagsInString(template, tags);
		return msg;
		
	}
	
	/**
	 * Same pattern for the I-9 reminder. This template takes NAME, HIRE_INITIATOR_NAME and
	 * SCRAMBLE_DATE but no NETID or EMPLID, so it must not contain those placeholders.
	 */
	public String getHtmlEmailEmployeeI9NotCompletedYetReminder(PersonInfo newHire, String hireInitiatorName, Date willScrambleOn) throws Exception {
		String template = this.loadMessageTextFromFile("/email-employee-email-ac-didnt-complete-i9-yet-reminder.html");
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NAME", newHire.getPreferredName().getFullName());
		tags.put("HIRE_INITIATOR_NAME", hireInitiatorName);
		tags.put("SCRAMBLE_DATE", willScrambleOn.toString());
		String msg = this.replaceTagsInString(template, tags);
		return msg;
	}
	
	/**
	 * Reads a classpath resource whole as UTF-8 text. A leading slash makes the name absolute from
	 * the classpath root rather than relative to this class's package.
	 */
	public String loadMessageTextFromFile(String filename) throws IOException {
		InputStream ifstream = this.getClass().getResourceAsStream(filename);
		// A missing resource yields null rather than an exception, so it is turned into an
		// IOException naming the file.
		if (ifstream == null) {
			throw new IOException("Failed to open message text file: " + filename);
		}
		
		try {
			StringBuilder fileContents = new StringBuilder("");

			{ // reading the file
				// 500 is only the chunk size; content of any length is read because chunks are
				// appended until the end of the stream.
				char[] buf = new char[500];
				Reader reader = new InputStreamReader(ifstream, "UTF-8");
				int readSz = -1;
				// Reader.read blocks until at least one char is available or returns -1 at end of
				// stream, so with a non-empty buffer the > 0 test ends the loop only at end of
				// input.
				while ( (readSz = reader.read(buf, 0, buf.length)) > 0) {
					fileContents.append(buf, 0, readSz);
				}
			}

			return fileContents.toString();
			
		} finally {
			try {
				ifstream.close();
			} catch (Exception ex) {
				this.log.error("while trying to close message file instream: " + ex);
			}
		}
	}
	
	/**
	 * Each key must occur in message at least once, and after all replacements no {{ may remain;
	 * either breach logs the original template and throws. For example, the template Dear {{NAME}}
	 * with tags NAME and NETID throws because {{NETID}} is absent. The same template with only
	 * NAME returns Dear followed by the escaped name.
	 */
	public String replaceTagsInString(String message, Map<String,String> tagReplace) throws Exception {
		String out = message;
		
		for(Map.Entry<String, String> entry : tagReplace.entrySet()) {
			String thisTag = "{{" + entry.getKey() + "}}";
			if (!out.contains(thisTag)) {
				this.log.error("Message template is missing the tag " + thisTag + "; message template follows:\n" + message);
				throw new Exception("Error constructing message text.");
			}

			// prevent HTML injection by escaping only the substituted value
			String htmlEscapedValue = Escaper.escapeHtml(entry.getValue());
			// String.replace swaps every occurrence, so a tag that appears several times is filled
			// each time from the one entry.
			out = out.replace(thisTag, htmlEscapedValue);
		}
		
		// Catches placeholders in the template for which the caller supplied no key, such as a
		// misspelled tag.
		if (out.contains("{{")) {
			this.log.error("Message template has a replacement tag ({{) that we did't replace! we replaced these: " + tagReplace.keySet() + "; message template follows:\n" + message);
			throw new Exception("Error constructing message text");
		}
		
		return out;
	}
	
	/**
	 * Builds the short SMS with the code, its expiry and netidManUrl. The formatter is created per
	 * call because SimpleDateFormat is not thread-safe. The pattern gives the abbreviated month,
	 * day, four-digit year, the word at, 12-hour time with an AM/PM marker and the zone name,
	 * using the default locale and time zone.
	 */
	public String getSmsMessage(String sAc, Timestamp tsExpires) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy 'at' h:mm aaa z");
		String sExpires = sdf.format(tsExpires);
		
		String sMsg = "As requested, your Northfield NetID activation code is " + sAc + " and expires " + sExpires + ". Activate your NetID at " + this.netidManUrl;
		
		return sMsg;
	}
	
	/**
	 * Plain-text applicant email. bTestMode only swaps the production activation address for the
	 * test one, and sExpiration is inserted exactly as the caller formatted it.
	 */
	public String getEmailMessageAppId(String sAppId, String sFirstName, String sAc, String sExpiration, boolean bTestMode) {
		
		String sUrl = "https://applicantid.northfield.example/applidactivation/";
		if (bTestMode) {
			sUrl = "https://applicantid-test.northfield.example/applidactivation/";
		}

		String sMsg = "Dear " + sFirstName + ",\n" +
		"\n" +
		"Greetings from Northfield University!  The Undergraduate Admissions Office " +
		"has received your application." + "\n\n" +
		"Please read the following message, as it contains valuable information about your Northfield ApplicantID. " +
		"Your ApplicantID is a personal, unique identifier that allows you access to several of Northfield's online " +
		"services, including the application status and financial aid checklists. It is your responsibility to " +
		"monitor your checklist(s) to ensure that all required materials have been received. If admitted to Northfield, " +
		"you will also use your ApplicantID to access new-student services, such as housing and dining applications." + "\n\n" +
		"To provide yourself with maximum security, please create a password so that you will be the only person with " +
		"access to your information. To begin the process, use your ApplicantID and the provided activation code. This " +
		"activation code is valid until " + sExpiration + ", after which time it will expire. Even though you have until " +
		"that date, we strongly encourage you to activate your ApplicantID within the next few days." + "\n\n" +
		"To activate your ApplicantID and set your password, visit" + "\n\n" +
		sUrl + "\n\n" +
		"and use the following information to login:\n\n" +
		"Your ApplicantID is:  " + sAppId + "\n" + 
		"Your activation code is:  " + sAc + "\n\n" +
		"If you have any questions about your ApplicantID, please contact the Northfield University IT Service Desk " +
		"at itservicedesk@northfield.example or 555.555.0100." + "\n\n" +
		"Sincerely," + "\n" +
		"Identity Management" + "\n" +
		"Northfield Information Technologies";
		
		return sMsg;
		
	}
	
	/**
	 * Employee notice whose only tag is NETID, so the template must contain {{NETID}} and no other
	 * placeholder.
	 */
	public String getHtmlEmailOnlyRecentlyActiveEmployee(String netid) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-recently-active-no-netidac.html");
		
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", netid);
		
		String msg = replaceTagsInString(template, tags);
		return msg;
		
	}

	/**
	 * Same contract as the recently-active notice, using the retiree template.
	 */
	public String getHtmlEmailOnlyFormerRetireeEmployee(String netid) throws Exception {
		
		String template = this.loadMessageTextFromFile("/email-employee-retiree-no-netidac.html");
		
		Map<String,String> tags = new TreeMap<String,String>();
		tags.put("NETID", netid);
		
		String msg = replaceTagsInString(template, tags);
		return msg;
		
	}


	public static String htmlToText(String in) {
		// The steps depend on their order. Whitespace is collapsed before <p> and <br> become
		// newlines, so those newlines survive. Anchors are rewritten before the other tags are
		// stripped, so the href is kept, and the &lt; and &gt; they emit are decoded with the
		// other entities. For example, <a href="u">Go</a> becomes "Go <u>". Only <p>, <br>, <p/>
		// and <br/> without attributes or spaces become line breaks; </p> and <br /> are simply
		// removed.
		String out = in;

		// first collapse all runs of whitespace to a single space
		// html doesn't really care about these 
		out = out.replaceAll("[\n\r\t ]+", " ");

		// links (turn those into the link text followed by the href)
		out = out.replaceAll("(?i)<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>", "$2 &lt;$1&gt;");

		// newlines - assume all text is purely line-wrapping
		out = out.replaceAll("(?i)<(p|br)/?>", "\n");

		// all remaining html tags
		out = out.replaceAll("<[^>]*>", "");

		// html escapes
		out = out.replaceAll("&lt;", "<");
		out = out.replaceAll("&gt;", ">");
		out = out.replaceAll("&quot;", "\"");
		// &amp; is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
		out = out.replaceAll("&amp;", "&");

		// trim removes the spaces left by collapsing and any leading or trailing line breaks, then
		// one newline is appended, so even empty input returns a single newline.
		out = out.trim() + "\n";

		return out;
	}

	public String getEmailUrl() {
		return this.emailUrl;
	}

	public void setEmailUrl(String emailUrl) {
		this.emailUrl = emailUrl;
	}
	
	public String getTmaBaseUrl() {
		return this.tmaBaseUrl;
	}

	/**
	 * Each builder reads the URL fields at call time, so a setter affects every message built
	 * after it runs.
	 */
	public void setTmaBaseUrl(String tmaBaseUrl) {
		this.tmaBaseUrl = tmaBaseUrl;
	}

	public String getNetidManUrl() {
		return this.netidManUrl;
	}

	public void setNetidManUrl(String netidManUrl) {
		this.netidManUrl = netidManUrl;
	}

	public String getNetidAcBaseUrl() {
		return this.netidAcBaseUrl;
	}

	public void setNetidAcBaseUrl(String netidAcBaseUrl) {
		this.netidAcBaseUrl = netidAcBaseUrl;
	}
	
	/**
	 * Sponsored-NetID form of getEmailTextMessage: same link format built from token, but without
	 * the postal-letter fallback paragraph.
	 */
	public String getEmailTextMessageSponsoredNetid(String netid, String token) {
		String sMsg = 
				"The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
				"Northfield email, complete administrative requirements, update addresses including emergency contacts, etc. You may need to do many of these " +
				"things before you arrive on campus." + 
				"\n\n" +
				"Your Northfield NetID is: " + netid + 
				"\n" + 
				"\n" +
				"To get started, you will need to activate your NetID using an activation code. Northfield can text you the activation code at the " +
				"text-enabled phone number we have on file. To receive your activation code by text message, go to:" +
				"\n" +
				"\n" +
				tmaBaseUrl + "/s.html?id=" + token +
				"\n" +
				"\n" +
				"(Please cut and paste the URL into your web browser if the entire URL is not clickable for you.)" +
				"\n" +
				"\n" +
				"If you have any questions or concerns about this process, please contact the Northfield IT Service Desk by email at itservicedesk@northfield.example or by telephone at 555 555-0100." +
				"\n" +
				"\n" +
				"Thank you." +
				"\n" +
				"\n" +
				"Identity Management" + 
				"\n" +
				"Northfield Information Technologies" +
				"\n" +
				"555 555-0100" +
				"\n" +
				"itservicedesk@northfield.example" + 
				"\n" +
				"https://netid.northfield.example";	
		return sMsg;
		
	}
	
	/**
	 * Fixed sponsored-NetID postal notice; unlike getEmailPostalLetter, it leaves out the
	 * admissions-address sentence and the late-admission footnote.
	 */
	public String getEmailPostalLetterSponsoredNetid() {
		String sMsg = "The key to many of Northfield University's electronic resources is your Northfield Network ID (NetID). Your NetID lets you access " +
				"Northfield email, complete administrative requirements, update addresses including emergency contacts, etc. You may need to do many of these things before you arrive on campus."+
				"\n\n" +
				"A letter with your NetID and activation code has been sent to you by postal mail.* Please allow four weeks for delivery to " +
				"international addresses and two weeks for domestic addresses. If you do not receive the letter, please contact the " +
				"IT Service Desk by email at itservicedesk@northfield.example or by telephone at 555 555-0100." +
				"\n\n" +
				"Thank you." +
				"\n\n" +
				"Identity Management" + 
				"\n" +
				"Northfield Information Technologies" +
				"\n" +
				"555 555-0100" +
				"\n" +
				"itservicedesk@northfield.example" + 
				"\n" +
				"https://netid.northfield.example";
		
		return sMsg;
	}
	
}
