/*
 * Exercises the email and SMS text builders of Messages and its two text helpers. Each message
 * test gets an instance from getInstance, whose base URLs are placeholder strings. It renders one
 * message, checks by substring that the expected values were substituted in, and logs the result
 * for reading. The htmlToText and replaceTagsInString tests instead pin down exact output: how
 * HTML becomes plain text, how {{TAG}} markers are filled, and when filling must fail. No test
 * shares a mutable Messages, because every test builds its own.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider.WhichEmail;
import edu.nornedor.cit.idm.util.Messages;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Test;

public class MessagesTest {

	/**
	 * Each placeholder is a distinctive string, so a contains() check on it shows that the value
	 * reached the rendered text rather than matching template wording by chance.
	 */
	private static final String AC = "activationcode";
	private static final String TMA_BASE_URL = "TmActivation_base_url_goes_here";
	private static final String NETID_AC_BASE_URL = "NetidActivation_base_url_goes_here";
	private static final String NETID_MAN_BASE_URL = "NetidMan_base_url_goes_here";
	private static final String UUID = "uuid_goes_here";
	private static final String NETID = "NetID_goes_here";
	private static final String EMPLID = "EmplID_goes_here";
	private static final Name NAME = new Name("firstname", "middlename", "lastname");
	/**
	 * DATE is fixed once when the class loads, and TIMESTAMP is built from the same milliseconds,
	 * so both name the same instant in every test of a run.
	 */
	private static final Date DATE = new Date();
	private static final Timestamp TIMESTAMP = new Timestamp(DATE.getTime());

	
	/**
	 * A commons-logging logger named after the runtime class; the rendered messages are written
	 * here so a person can read them in the test output.
	 */
	protected final Log l = LogFactory.getLog(getClass());
	
	@Test
	public void getEmailMessageAppId() {
		Messages msgs = getInstance();

		// No assertion follows, so this test passes whenever the call returns without throwing.
		String sMsg = msgs.getEmailMessageAppId("app12-tu101", "Terry", "Tester-77", "Saturday, October 8, 2011 at 11:03 a.m. EDT", false);
		l.info(sMsg);
	}

	@Test
	public void getEmailPostalLetter() {
		Messages msgs = getInstance();

		String sMsg = msgs.getEmailPostalLetter();
		l.info(sMsg);
	}

	@Test
	public void getEmailPostalLetterEmployee() throws IOException {
		Messages msgs = getInstance();

		String sMsg = msgs.getHtmlEmailPostalLetterEmployee();
		l.info(sMsg);
	}
	@Test
	public void getEmailTextMessage() {
		Messages msgs = getInstance();

		// Besides the two arguments, the result must embed the TMA base URL set in getInstance,
		// proving the builder reads that setter.
		String sMsg = msgs.getEmailTextMessage(NETID, UUID);

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(UUID));
		assertTrue(sMsg.contains(TMA_BASE_URL));

		l.info(sMsg);
	}

	@Test
	public void getEmailStudentShib() {
		Messages msgs = getInstance();

		// The provider's third argument is expected to be appended to the netid activation base
		// URL, giving "NetidActivation_base_url_goes_here/collegenet" in the text.
		String sMsg = msgs.getEmailStudentShib(NAME, NETID, new ShibNetidActivationIdentityProvider("COLLEGENET", "", "/collegenet"));

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NAME.get("First")));
		assertTrue(sMsg.contains(NAME.get("Last")));
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID_AC_BASE_URL+"/collegenet"));

		l.info(sMsg);
	}

	@Test
	public void getEmailStudentShib_nullName() {
		Messages msgs = getInstance();

		// With a null Name the call must still succeed; only the netid and the link are checked
		// because there is no name to look for.
		String sMsg = msgs.getEmailStudentShib(null, NETID, new ShibNetidActivationIdentityProvider("COLLEGENET", "", "/collegenet"));

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID_AC_BASE_URL+"/collegenet"));

		l.info(sMsg);
	}

	@Test
	public void getEmailStudentApplidNetidAc() {
		Messages msgs = getInstance();

		// This variant links to the NetidMan base URL plus "/applidac", not to the activation URL
		// used by the Shib variant.
		String sMsg = msgs.getEmailStudentApplid(NAME, NETID);

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NAME.get("First")));
		assertTrue(sMsg.contains(NAME.get("Last")));
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID_MAN_BASE_URL+"/applidac"));

		l.info(sMsg);
	}

	@Test
	public void getEmailStudentApplid_nullName() {
		Messages msgs = getInstance();

		String sMsg = msgs.getEmailStudentApplid(null, NETID);

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(NETID_MAN_BASE_URL+"/applidac"));

		l.info(sMsg);
	}

	@Test
	public void getEmailTextMessageEmployee() throws Exception {
		Messages msgs = getInstance();

		String sMsg = msgs.getHtmlEmailTextMessageEmployee(NETID, UUID);

		// confirm that different elements we expect to see actually get substituted in
		assertTrue(sMsg.contains(NETID));
		assertTrue(sMsg.contains(UUID));
		assertTrue(sMsg.contains(TMA_BASE_URL));

		l.info(sMsg);
	}
	
	@Test
	public void hackDisplayStaffEmailMessagesSoICanCutAndPasteThem() throws Exception {
		Messages msgs = getInstance();

		// Replaces the placeholder TMA URL with a realistic one, and the bracketed netid and uuid
		// below mark where real values would land, so the logged HTML reads as a recipient would
		// see it.
		msgs.setTmaBaseUrl("https://netid.example/tma");

		String netid = "[netid]";
		String uuid = "[a-long-code]";

		l.info(" -- employee (non-temp) text message method email -- ");		
		l.info(msgs.getHtmlEmailTextMessageEmployee(netid, uuid));
		
		l.info(" -- employee (non-temp) postal method email -- ");		
		l.info(msgs.getHtmlEmailPostalLetterEmployee());
		
		l.info(" -- employee who is already active netid -- ");		
		l.info(msgs.getHtmlEmailOnlyRecentlyActiveEmployee(netid));

		l.info(" -- employee who is already active netid -- ");		
		l.info(msgs.getHtmlEmailOnlyFormerRetireeEmployee(netid));

	}

	
	@Test
	public void htmlToText() {
		// Even empty input yields a single newline, so the converter appends a trailing line end
		// to whatever it produces.
		assertEquals("\n", Messages.htmlToText(""));
		assertEquals("No html in here!\n", Messages.htmlToText("No html in here!"));
		// Runs of whitespace, including newlines and tabs, collapse to one space when no tag
		// separates them.
		assertEquals("No html in here!\n", Messages.htmlToText("No html\nin\n\t    here!"));

		assertEquals("Whole thing tagged.\n", Messages.htmlToText("<b>Whole thing tagged.</b>"));
		// Inline tags are dropped without inserting spaces, so "<em>2</em>tagged" becomes
		// "2tagged".
		assertEquals("Whole thing 2tagged.\n", Messages.htmlToText("<p><b>Whole thing <em>2</em>tagged.</b></p>"));
		
		// concat possible due to messy html: lines absent their paragraph tags.
		assertEquals("Whole thing\n2tagged.\n", Messages.htmlToText("<p><b>Whole thing</p><p><em>2</em>tagged.</b></p>"));

		// we might be living in a br-tagged world.. 
		assertEquals("Whole thing\n2tagged.\n", Messages.htmlToText("<p><b>Whole thing<br/><em>2</em>tagged.</b></p>"));
		// A br break works outside any paragraph too.
		assertEquals("Whole thing\ntagged.\n", Messages.htmlToText("Whole thing<br/>tagged."));

		// most realistic. p's become newlines again
		assertEquals("One\nWord\nper\nLine\nand\nso\non.\n", Messages.htmlToText("<p>One<p>Word<br>per<br/>Line<p>and<p>so<p/>on."));
		
		// An anchor is replaced by its text followed by its href in angle brackets, and the
		// newline inside the paragraph collapses to a space.
		assertEquals("Links are preserved <http://www.example.com?foo=bar&another=var#fragment> in this example.\n", Messages.htmlToText("<p>Links are <a href=\"http://www.example.com?foo=bar&another=var#fragment\">preserved</a> in\nthis example.</p>"));
		
		// include html escapes
		assertEquals("Links are preserved <http://www.example.com?foo=bar&another=var#fragment> in this example.\n", Messages.htmlToText("<p>Links are <a href=\"http://www.example.com?foo=bar&amp;another=var#fragment\">preserved</a> in\nthis example.</p>"));

		// includes html escapes in tags, as well as a text entity
		assertEquals("They say that \"A&S > CALS\".\n", Messages.htmlToText("<p>They <b>say</b> that &quot;A&amp;S &gt; CALS&quot;.</p>"));

		
	}


	@Test
	public void replaceTagsInString() throws Exception {
		// Each {{KEY}} marker, braces included, is replaced by the map value stored under KEY.
		String in = "Hello {{FIRST_NAME}},\n\n" +
				"Your netid is {{NETID}}.\n\n";
		
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("FIRST_NAME", "Alex");
		tags.put("NETID", "abc123");

		// A bare Messages suffices here because tag replacement does not use the base URLs.
		Messages msgs = new Messages();
		String out = msgs.replaceTagsInString(in, tags);

		assertEquals("Hello Alex,\n\n" +
				"Your netid is abc123.\n\n", out);
	}

	@Test
	public void replaceTagsInString_notEnoughTags() {
		// The template names DATE, but the map has no DATE entry, so the call is expected to
		// throw.
		String in = "Hello {{FIRST_NAME}},\n\n" +
				"Your netid is {{NETID}}. Today is {{DATE}}.\n\n";
		
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("FIRST_NAME", "Alex");
		tags.put("NETID", "abc123");

		Messages msgs = new Messages();
		// fail() throws an AssertionError, which is an Error and not an Exception, so the catch
		// below does not swallow it and a missing exception still fails the test.
		try {
			String out = msgs.replaceTagsInString(in, tags);
			fail("did not receive expected exception. Instead we got this: " + out);
		} catch (Exception ex) {
			l.info("correctly received exception: " + ex);
		}
	}

	@Test
	public void replaceTagsInString_tooManyTags() {
		// The reverse case: the map holds a DATE entry the template never uses, and this mismatch
		// must also throw.
		String in = "Hello {{FIRST_NAME}},\n\n" +
				"Your netid is {{NETID}}.\n\n";
		
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("FIRST_NAME", "Alex");
		tags.put("NETID", "abc123");
		tags.put("DATE", new Date().toString());

		Messages msgs = new Messages();
		try {
			String out = msgs.replaceTagsInString(in, tags);
			fail("did not receive expected exception. Instead we got this: " + out);
		} catch (Exception ex) {
			l.info("correctly received exception: " + ex);
		}
	}
	
	@Test
	public void replaceTagsInString_htmlEscapingTest() throws Exception {
		String in = "Hello {{FIRST_NAME}},\n\n" +
				"Your netid is {{NETID}}.\n\n";
		
		Map<String, String> tags = new HashMap<String, String>();
		// The value contains <, >, double quotes and &, so the expected output below shows which
		// characters the substitution escapes.
		tags.put("FIRST_NAME", "Alex<script>alert('\"pwnt & whatnot!\"');</script>");
		tags.put("NETID", "abc123");

		Messages msgs = new Messages();
		String out = msgs.replaceTagsInString(in, tags);

		// <, >, " and & become entities while the single quotes stay as they are; the template's
		// own text is left unescaped.
		assertEquals("Hello Alex" +
				"&lt;script&gt;alert('&quot;pwnt &amp; whatnot!&quot;');" +
				"&lt;/script&gt;,\n\n" +
				"Your netid is abc123.\n\n", out);
	}

	@Test
	public void getHtmlEmailNetidEmailAcForEmployeeOfType() throws Exception
	{
		Messages msgs = getInstance();

		PersonInfo pi = new PersonInfo();
		pi.put("Netid", NETID);
		pi.addName(NAME);
		
		final String CODE = "123456";
		ActivationCodeInfo aci = new ActivationCodeInfo();
		aci.setActivationCode(CODE);
		aci.setExpireTime(TIMESTAMP);
		
		// For UNNECESSARY, a null type and POSTAL_CCE the method returns null instead of an email
		// body.
		assertEquals(null, msgs.getHtmlEmailNetidEmailAcForEmployeeOfType(WhichEmail.UNNECESSARY, pi, aci));
		assertEquals(null, msgs.getHtmlEmailNetidEmailAcForEmployeeOfType(null, pi, aci));
		assertEquals(null, msgs.getHtmlEmailNetidEmailAcForEmployeeOfType(WhichEmail.POSTAL_CCE, pi, aci));

		String emailText = null;
		emailText = msgs.getHtmlEmailNetidEmailAcForEmployeeOfType(WhichEmail.EMAIL_AC_REGULAR, pi, aci);
		l.info(emailText);
		// The regular variant must not carry the phrase checked here.
		assertTrue(!emailText.contains("Cooperative Extension"));
		assertTrue(emailText.contains(NETID));
		assertTrue(emailText.contains(NAME.get("Last")));
		assertTrue(emailText.contains(CODE)); // activation code
		// The expiry is compared as the plain decimal text of getExpireDaysFromNow, so the
		// template must print that same number.
		assertTrue(emailText.contains("" + aci.getExpireDaysFromNow())); // expiration time
		// This host is a literal, not one of the placeholder URLs set in getInstance.
		assertTrue(emailText.contains("https://netid.example")); // user to go here
	}

	@Test
	public void getHtmlEmailEmployeeDidntActivateNetidYetReminder() throws Exception
	{
		Messages msgs = getInstance();

		PersonInfo pi = new PersonInfo();
		pi.put("Netid", NETID);
		pi.put("Emplid", EMPLID);
		pi.addName(NAME);
		
		String emailText = msgs.getHtmlEmailEmployeeDidntActivateNetidYetReminder(pi, DATE);
		assertTrue(emailText.contains("activate"));
		// The reminder must speak of activating and must not mention disabling.
		assertTrue(!emailText.contains("disable"));
		assertTrue(emailText.contains(NETID));
		assertTrue(emailText.contains(EMPLID));
		assertTrue(emailText.contains(NAME.get("Last")));
		// The date is expected in Date's default toString form, so the template must render it
		// that way for this check to pass.
		assertTrue(emailText.contains(DATE.toString()));
	}

	@Test
	public void getHtmlEmailEmployeeI9NotCompletedYetReminder() throws Exception
	{
		Messages msgs = getInstance();

		PersonInfo pi = new PersonInfo();
		pi.put("Netid", NETID);
		pi.put("Emplid", EMPLID);
		pi.addName(NAME);
		
		String hireInitiatorName = "[hire-initiator-name]";

		String emailText = msgs.getHtmlEmailEmployeeI9NotCompletedYetReminder(pi, hireInitiatorName, DATE);
		// The leading space keeps "deactivate", which contains "activate", from tripping the
		// negative check, so only a standalone "activate" fails it.
		assertTrue(!emailText.contains(" activate"));
		assertTrue(emailText.contains("deactivate"));
		assertTrue(emailText.contains(hireInitiatorName));
		assertTrue(emailText.contains(NAME.get("Last")));
		assertTrue(emailText.contains(DATE.toString()));
	}

	
	
	@Test
	public void getSmsMessage() {
		Messages msgs = getInstance();

		String sMsg = msgs.getSmsMessage(AC, TIMESTAMP);
		l.info(sMsg);
		// Only the activation code is checked; the timestamp's rendering in the SMS is not
		// asserted.
		assertTrue(sMsg.contains(AC));
	}

	
	
	/**
	 * Sets all three base URLs to the placeholders; the tests that look for URL substrings depend
	 * on these exact values.
	 */
	private Messages getInstance() {
		Messages msgs = new Messages();
		msgs.setTmaBaseUrl(TMA_BASE_URL);
		msgs.setNetidAcBaseUrl(NETID_AC_BASE_URL);
		msgs.setNetidManUrl(NETID_MAN_BASE_URL);
		return msgs;
	}
}
