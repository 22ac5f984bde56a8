/**
 * Stand-in for the SMTP hosts (util/Mailer, util/Email): GreenMail on localhost, SMTP on the given
 * port and IMAP on the next one (any user name and password reads that user's mail). Prints one
 * line for each message it receives.
 * <pre>
 * standin.smtp.SmtpStandin [smtpPort]      (default 3025)
 * </pre>
 */
package standin.smtp;

import java.util.Arrays;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SmtpStandin
	{
	public static void main(String[] args) throws Exception
		{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(port + 1, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		System.out.println("SmtpStandin: SMTP on port " + port + ", IMAP on port " + (port + 1));
		int seen = 0;
		while (true)
			{
			Thread.sleep(1000);
			MimeMessage[] received = mail.getReceivedMessages();
			for (; seen < received.length; seen++)
				{
				Address[] to = received[seen].getAllRecipients();
				System.out.println("SmtpStandin: mail to " + (to == null ? "-" : Arrays.toString(to))
						+ ", subject: " + received[seen].getSubject());
				}
			}
		}
	}
