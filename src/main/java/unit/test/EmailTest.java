/*
 * Sends real mail through the SMTP host named in /unit-test.properties. It covers plain text,
 * HTML, an attachment, HTML to two recipients built from a Messages template, a text-message body,
 * and a test-mode redirect. Success means only that no exception was thrown; delivery has to be
 * checked in the mailboxes. getInstance and getMessagesInstance reload the config on every call,
 * so no state is shared between tests.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class EmailTest {
	
        private final Log l = LogFactory.getLog(getClass());

        /**
         * Formats the current date as the full month name, the day without padding and a
         * four-digit year, and only logs it; nothing is asserted.
         */
        public void getDate() {
              Date dt = new Date();
              SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy"); 
              String sCurrentDate = sdf.format(dt);
              l.info(sCurrentDate);
        }

	public void sendEmailMsgWithAttachment() {
		boolean bResult=false;
		String sEmailAddr = "user02@university.example";
		String sMsg = "Hi There!";
		// An absolute local path, so this method can succeed only on a machine where that file
		// exists.
		String sAttachmentFileName = "/Users/user02/Desktop/hi.txt.zip";
		String sAttachmentName = "Yowsa.zip";
		try {
			Email em = getInstance();
			em.sendEmailWithAttachment(sEmailAddr,"Yee Haw",sMsg,"noreply@university.example",sAttachmentFileName,sAttachmentName);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	@Test
	public void sendEmailMsg() {
		boolean bResult=false;
		String sEmailAddr = "user01@university.example";
		String sMsg = "Hi There!";
		try {
			Email em = getInstance();
			em.sendEmail(sEmailAddr,"Yee Haw",sMsg,"noreply@university.example");
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void sendHtmlEmail() {
		boolean bResult=false;
		String sEmailAddr = "user01@university.example";
		String sMsg = "Hi There!";
		try {
			Email em = getInstance();
			em.sendEmailHtml(sEmailAddr,"Yee Haw",sMsg,"noreply@university.example");
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	/**
	 * Sends one HTML message to a comma-delimited list of recipients;
	 * delivery has to be checked by hand.
	 */
    @Test
	public void sendHtmlEmailToMultipleRecipients() throws Exception {
	
		// Both recipients travel in one comma-delimited string passed as the single address
		// argument of sendEmailHtml.
		String sEmailAddr = "user01@university.example,alex.sample@gmail.com";
		
		ActivationCodeInfo aci = new ActivationCodeInfo();
		// The expiry is the current moment and the code is a literal; these go with literal netid,
		// emplid and name values into the HTML template.
		aci.setExpireTime(new Timestamp(new Date().getTime()));
		aci.setActivationCode("code");
		
		String sMsg = getMessagesInstance().getHtmlEmailNetidEmailAcEmployee("netid",
				                                                             "emplid",
				                                                             "first middle last",
				                                                             aci);
		
		Email em = getInstance();
		// No try/catch here: the method declares throws Exception, so JUnit reports a send failure
		// directly instead of through a flag.
		em.sendEmailHtml(sEmailAddr,"Yee Haw",sMsg,"noreply@university.example");
	}

	@Test
	public void sendTextMessageEmail() {
		boolean bResult=false;

		try {
			Email em = getInstance();
			Messages msgs = getMessagesInstance();
			
			String to="sampletest@hotmail.com";
			String subject="Important Information About Your University NetID";
			String from="noreply-netid@university.example";
			String netid="user01";
			String uuid="notreallyauuid";
			
			// Messages builds the body from the netid and uuid alone; recipient, subject and
			// sender are set separately above.
			String body = msgs.getEmailTextMessage(netid, uuid);

			em.sendEmail(to,subject,body,from);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

        @Test
        public void sendEmailMsgWithTestModeOverride() {
                boolean bResult=false;
                String sEmailAddr = "yyzzz99@university.example";
                String sMsg = "Hi There!";
                try {
                        Email em = getInstance();
                        // Both override setters run before sendEmail, so the redirect settings are
                        // already in place when the message to the yyzzz99 address is sent.
                        em.setTestEmailAdress("user01@university.example");
                        em.setSendAllEmailToTestEmailAddress(true);
                        em.sendEmail(sEmailAddr,"Yee Haw",sMsg,"noreply@university.example");
                        bResult = true;
                } catch (Exception e) {
                        l.error(e);
                }
                Assert.assertTrue(bResult);
        }


	private Email getInstance() throws Exception {

	      // A fresh Config is read on each call; the Email gets the configured SMTP host and the
	      // flag true.
	      Config c = new Config("/unit-test.properties");
	      String sSmptHost = c.getSmtpHost();
	      Email em = new Email(sSmptHost,true);
	      return em;
	}
	
	private Messages getMessagesInstance() {
		Config c = new Config("/unit-test.properties");
        Messages msgs = new Messages();
        // Copies the configured TMA base URL into Messages before handing it back.
        msgs.setTmaBaseUrl(c.getTmaBaseUrl());
        return msgs;
	}
}
