/*
 * Sends plain-text, attachment and multipart text/HTML mail over SMTP, using one JavaMail Session
 * and Transport per instance. Both constructors call setSmtpHost, which builds the session and
 * transport and marks the object valid. Each send method builds a MimeMessage and, in test mode,
 * redirects it to the test address. It then connects, sends and closes the shared transport. The
 * plain and HTML senders make up to three attempts, while the attachment sender tries once.
 */
package edu.nornedor.cit.idm.util;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class Email {
    public static String DEFAULT_HOST = "smtp.mail.example";

    /**
     * Set true only once setSmtpHost has obtained a transport. When that fails, the no-argument
     * constructor logs the error and leaves this false instead of throwing.
     */
    private boolean valid = false;
    private Session mailSession;
    private Transport trans;
    private boolean sessionDebug = false;
    /**
     * When true, every send method swaps the requested recipients for testEmailAdress before
     * parsing. The real addresses then appear only in the log.
     */
    private boolean sendAllEmailToTestEmailAddress = false;
    private String testEmailAdress = "";
    private final Logger l = Logger.getLogger(getClass().getName());

    public Email() {
	sessionDebug = false;
	try {
	    setSmtpHost(DEFAULT_HOST);
	} catch (NoSuchProviderException e) {
	    l.error("Email transport instantiation failed", e);
	    valid = false;
	}
    }

    public Email(String sSmtpHost, boolean bDebug)
	    throws NoSuchProviderException {
	sessionDebug = bDebug;
	setSmtpHost(sSmtpHost);
    }

    public void setSmtpHost(String smtpHost) throws NoSuchProviderException {
	Properties p = new Properties();

	p.setProperty("mail.transport.protocol", "smtp");
	// smtpHost may name a port as "host:port".
	String[] hostAndPort = smtpHost.split(":");
	// For "relay:2525" the host is "relay" and the port "2525". Without a colon only mail.host is
	// set, and JavaMail uses its default SMTP port.
	p.setProperty("mail.host", hostAndPort[0]);
	if (hostAndPort.length > 1) {
	    p.setProperty("mail.smtp.port", hostAndPort[1]);
	}
	// getInstance creates a new session, so these properties apply to this object's session only.
	mailSession = Session.getInstance(p, null);
	// The session belongs to this object, so this debug flag affects only this session.
	mailSession.setDebug(sessionDebug);
	// getTransport picks the provider named by mail.transport.protocol and throws
	// NoSuchProviderException if none exists. The session is already assigned by then, so
	// setSessionDebug still works after that failure.
	trans = mailSession.getTransport();
	valid = true;
    }

    public boolean isValid() {
	return valid;
    }

    public void sendEmailWithAttachment(String sToEmailAddr, String sSubject,
	    String sMsg, String sFromAddress, String sAttachmentPathSpec,
	    String sAttachmentName) throws Exception {

	String method = "Email.sendEmailWithAttachment: ";
	MimeMessage msg = new MimeMessage(mailSession);

	if (sendAllEmailToTestEmailAddress) {
	    l.info(method + "Test  mode override. Sending to "
		    + testEmailAdress + ", actual To: address is "
		    + sToEmailAddr);
	    // The swap happens before the address is parsed, so an unparsable test address fails on
	    // the next line with an AddressException.
	    sToEmailAddr = testEmailAdress;
	}
	InternetAddress addrTo = new InternetAddress(sToEmailAddr);
	InternetAddress addrFrom = new InternetAddress(sFromAddress);

	msg.setFrom(addrFrom);
	msg.setSubject(sSubject);
	msg.addRecipient(Message.RecipientType.TO, addrTo);

	// Create the message part
	BodyPart messageBodyPart = new MimeBodyPart();

	sMsg = sMsg + "\n";
	// Fill the message
	messageBodyPart.setText(sMsg);

	Multipart multipart = new MimeMultipart();
	multipart.addBodyPart(messageBodyPart);

	// Part two is attachment
	messageBodyPart = new MimeBodyPart();
	DataSource source = new FileDataSource(sAttachmentPathSpec);

	messageBodyPart.setDataHandler(new DataHandler(source));
	messageBodyPart.setFileName(sAttachmentName);
	multipart.addBodyPart(messageBodyPart);

	// Put parts in message
	msg.setContent(multipart);

	// Single attempt: a connect or send failure goes straight to the caller. The finally closes
	// the transport only once connect has succeeded.
	trans.connect();
	try {
	    trans.sendMessage(msg, msg.getRecipients(Message.RecipientType.TO));
	} finally {
	    trans.close();
	}

    }

    /**
     * 
     * @param sToEmailAddr - email address
     * @param sSubject - subject
     * @param sMsg - message string
     * @param sFromAddress - from address
     * @throws Exception
     */
    public void sendEmail(String sToEmailAddr, String sSubject, String sMsg,
	    String sFromAddress) throws Exception {

	String method = "Email.sendEmail: ";
	MimeMessage msg = new MimeMessage(mailSession);

	if (sendAllEmailToTestEmailAddress) {
	    l.info(method + "Test mode override. Sending to "
		    + testEmailAdress + ", actual To: address is "
		    + sToEmailAddr);
	    sToEmailAddr = testEmailAdress;
	}
	InternetAddress addrTo = new InternetAddress(sToEmailAddr);
	InternetAddress addrFrom = new InternetAddress(sFromAddress);

	msg.setFrom(addrFrom);
	msg.setSubject(sSubject);
	msg.setContent(sMsg, "text/plain");
	msg.addRecipient(Message.RecipientType.TO, addrTo);

	boolean bConnected = false;
	int iRetry = 1;
	// At most three attempts: iRetry takes the values 1, 2 and 3. The third failure (3 > 2)
	// rethrows, wrapped with the recipient, so the loop condition never ends the loop by itself.
	while (iRetry < 4) {
	    try {
		trans.connect();
		bConnected = true;
		trans.sendMessage(msg,
			msg.getRecipients(Message.RecipientType.TO));
		// Leaves the loop after a successful send. The finally still runs first and closes the
		// connection.
		break;
	    } catch (Exception e) {
		if (iRetry > 2) {
		    throw new Exception(sToEmailAddr + " " + e);
		}
		l.warn(method + sToEmailAddr + " Retry sending email. " + e);
		iRetry++;
	    } finally {
		// Closing after each attempt means the next attempt connects again from scratch.
		if (bConnected) {
		    trans.close();
		}
	    }
	}
    }

    /**
     * 
     * @param sToEmailAddr - comma separated email addresses
     * @param sSubject - subject
     * @param htmlMsg - message string (html)
     * @param sFromAddress - from address
     * @throws Exception
     */
    public void sendEmailHtml(String sToEmailAddr, String sSubject,
	    String htmlMsg, String sFromAddress) throws Exception {

	// Derives the text alternative from the HTML with Messages.htmlToText, then delegates to the
	// five-argument overload.
	String plainTextVersion = Messages.htmlToText(htmlMsg);
	sendEmailHtml(sToEmailAddr, sSubject, plainTextVersion, htmlMsg,
		sFromAddress);

    }

    /**
     * 
     * @param sToEmailAddr - comma separated email addresses
     * @param sSubject - subject
     * @param sMsg - message string (text)
     * @param htmlMsg - message string (html)
     * @param sFromAddress - from address
     * @throws Exception
     */
    public void sendEmailHtml(String sToEmailAddr, String sSubject,
	    String sMsg, String htmlMsg, String sFromAddress) throws Exception {

	String method = "Email.sendEmailHtml: ";
	MimeMessage msg = new MimeMessage(mailSession);
	// The parts of a multipart/alternative are versions of the same content, ordered from plainest
	// to richest. Clients that render HTML show the last part; others fall back to the text part.
	Multipart multiPart = new MimeMultipart("alternative");

	if (sendAllEmailToTestEmailAddress) {
	    l.info(method + "Test mode override. Sending to "
		    + testEmailAdress + ", actual To: address is "
		    + sToEmailAddr);
	    // The whole comma list is replaced, so the message goes only to the addresses in
	    // testEmailAdress.
	    sToEmailAddr = testEmailAdress;
	}
	// Iterate thru email addrs
	for (String thisToAddr : sToEmailAddr.split(",")) {

	    // Each comma-separated piece is parsed on its own, so one malformed address fails the send
	    // before any connect.
	    InternetAddress addrTo = new InternetAddress(thisToAddr);
	    msg.addRecipient(Message.RecipientType.TO, addrTo);
	}

	InternetAddress addrFrom = new InternetAddress(sFromAddress);

	msg.setFrom(addrFrom);
	msg.setSubject(sSubject);
	msg.setContent(sMsg, "text/plain");

	MimeBodyPart textPart = new MimeBodyPart();
	textPart.setText(sMsg, "utf-8");

	MimeBodyPart htmlPart = new MimeBodyPart();
	htmlPart.setContent(htmlMsg, "text/html; charset=utf-8");

	multiPart.addBodyPart(textPart);
	multiPart.addBodyPart(htmlPart);
	// Replaces the plain-text content set above, so the message goes out as the two-part
	// alternative.
	msg.setContent(multiPart);

	boolean bConnected = false;
	int iRetry = 1;
	// Same three-attempt loop as sendEmail.
	while (iRetry < 4) {
	    try {
		trans.connect();
		bConnected = true;
		trans.sendMessage(msg,
			msg.getRecipients(Message.RecipientType.TO));
		break;
	    } catch (Exception e) {
		if (iRetry > 2) {
		    throw new Exception(sToEmailAddr + " " + e);
		}
		l.warn(method + sToEmailAddr + " Retry sending email. " + e);
		iRetry++;
	    } finally {
		if (bConnected) {
		    trans.close();
		}
	    }
	}
    }

    public boolean isSessionDebug() {
	return sessionDebug;
    }

    public void setSessionDebug(boolean sessionDebug) {
	this.sessionDebug = sessionDebug;
	// Applies to the existing session at once. The constructor's flag, by contrast, takes effect
	// only when setSmtpHost builds a session.
	mailSession.setDebug(sessionDebug);
    }

    public boolean isSendAllEmailToTestEmailAddress() {
	return sendAllEmailToTestEmailAddress;
    }

    public void setSendAllEmailToTestEmailAddress(
	    boolean sendAllEmailToTestEmailAddress) {
	this.sendAllEmailToTestEmailAddress = sendAllEmailToTestEmailAddress;
    }

    public String getTestEmailAdress() {
	return testEmailAdress;
    }

    public void setTestEmailAdress(String testEmailAdress) {
	this.testEmailAdress = testEmailAdress;
    }
}
