package edu.nornedor.cit.idm.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A Java class to send email messages, using the JavaMail API
 *
 */
public class Mailer
{
	/**
	 * Public mutable statics, read on every send, so a change affects all later messages.
	 */
	public static String HOST            = "adminapp.mail.university.example";
    public static String DEFAULT_FROM    = "NOREPLY@university.example";

    /**
     * Send a message to a single recipient
     *
     * @param to
     *        The String email address of the receiver
     * @param subject
     *        The subject line of the email
     * @param message
     *        message body (containing the actual message)
     */
    public static void sendMail(String to, String  subject, String message)
	throws Exception
    {
        sendMail(to, DEFAULT_FROM, subject, message);
    }

    public static void sendMail(String to, String from, String  subject, String message)
	throws Exception
    {
		// A new session for each message, with only the SMTP host set. JavaMail defaults apply to
		// port and authentication.
		Properties props = new Properties();
		// HOST may name a port as "host:port".
		String[] hostAndPort = HOST.split(":");
		props.put("mail.smtp.host", hostAndPort[0]);
		if (hostAndPort.length > 1) {
		    props.put("mail.smtp.port", hostAndPort[1]);
		}
		Session session = Session.getInstance(props);

		try {
		    // create a message
		    Message msg = new MimeMessage(session);
		    msg.setFrom(new InternetAddress(from));
		    // Exactly one recipient. A malformed address fails here with an AddressException, a
		    // kind of MessagingException.
		    InternetAddress[] address = {new InternetAddress(to)};
		    msg.setRecipients(Message.RecipientType.TO, address);
		    msg.setSubject(subject);
		    msg.setSentDate(new Date());
		    // setText sends the body as plain text.
		    msg.setText(message);

		    // send the message
		    Transport.send(msg);
		}
		catch (MessagingException mex) {
		    throw(mex);
		}
    }


    /**
     * Manual check that sends the same message twice, first with DEFAULT_FROM and then with an
     * explicit sender. Each failure is reported on its own.
     */
    public static void main(String[] args)
    {
        String to = "user1@university.example";
        String from = "undergradapp@university.example";
        String subject = "Test message from edu.nornedor.cit.netidadm.server.Mailer";
        String body = "Test message line 1\n" +
                      "Test message line 2\n" +
                      "Test message line 3";
        try {
            Mailer.sendMail(to, subject, body);
            System.out.println("Mail message successfully sent");
        }
        catch(Exception e) {
            System.err.println("Failed to send mail message");
            System.err.println("To: " + to + "  Subject: " + subject + "  Body: " + body);
            e.printStackTrace(System.err);
        }
        try {
            Mailer.sendMail(to, from, subject, body);
            System.out.println("Mail message successfully sent");
        }
        catch(Exception e) {
            System.err.println("Failed to send mail message");
            System.err.println("To: " + to + "  Subject: " + subject + "  Body: " + body);
            e.printStackTrace(System.err);
        }
    }
}
