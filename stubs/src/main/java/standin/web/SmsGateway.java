// Stand-in for the 2sms XML SMS gateway (servers/Sms): takes the posted <Request>, checks the
// UserID/Password (sms.adminid / sms.adminpwd), the service, the destination number, the text
// length and that the GUID is new, keeps and logs each message it accepts, and answers with the
// <ErrorReason> Sms reads ("OK" when sent).
package standin.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SmsGateway implements HttpHandler {
	private final String user;
	private final String password;
	private final Set<String> guids = new HashSet<String>();
	/** "destination: text" of each message sent */
	private final List<String> sent = new ArrayList<String>();

	SmsGateway(Properties settings) {
		user = settings.getProperty("sms.adminid");
		password = settings.getProperty("sms.adminpwd");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Document request;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			request = f.newDocumentBuilder().parse(new ByteArrayInputStream(WebStandin.body(ex).trim().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			WebStandin.reply(ex, 200, "text/xml", "<exception><description>Malformed request: " + e.getMessage() + "</description></exception>");
			return;
		}
		String destination = text(request, "Destination");
		String message = text(request, "Text");
		String reason;
		synchronized (sent) {
			reason = !user.equals(text(request, "UserID")) || !password.equals(text(request, "Password")) ? "Invalid UserID or Password"
					: !"SendMessage".equals(text(request, "ServiceName")) ? "Unknown service"
					: !destination.matches("\\+?[0-9 ()-]+") || !destination.replaceAll("[^0-9]", "").matches("[0-9]{10,15}") ? "Invalid destination"
					: message.length() > 160 ? "Message too long"
					: !guids.add(text(request, "GUID")) ? "Duplicate GUID"
					: "OK";
			if (reason.equals("OK")) {
				sent.add(destination + ": " + message);
				WebStandin.l.info("SmsGateway: message " + sent.size() + " to " + destination + ": " + message);
			}
		}
		WebStandin.reply(ex, 200, "text/xml", "<Response><Result><ErrorCode>" + (reason.equals("OK") ? 0 : 1) + "</ErrorCode><ErrorReason>"
				+ reason + "</ErrorReason><MessageID>" + sent.size() + "</MessageID></Result></Response>");
	}

	private static String text(Document d, String element) {
		return d.getElementsByTagName(element).getLength() == 0 ? "" : d.getElementsByTagName(element).item(0).getTextContent();
	}
}
