// Part of the Workday stand-in (see WorkdayStandin): checks the WS-Security UsernameToken of each
// request (what servers/WdSoapSecurityHandler sends) against the stand-in's settings and refuses
// any other with a SOAP fault.

package standin.workday;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.NodeList;

/**
 * Inbound requests pass only when the SOAP header holds exactly one WS-Security Username and one
 * Password element whose trimmed text equals the configured values; any other request gets a
 * Client fault, and outbound messages pass unchecked.
 */
public class SecurityCheck implements SOAPHandler<SOAPMessageContext> {
	static final QName SECURITY = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
	private final String username;
	private final String password;

	public SecurityCheck(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public Set<QName> getHeaders() {
		return Collections.singleton(SECURITY);
	}

	public boolean handleMessage(SOAPMessageContext context) {
		if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
			return true;
		}
		try {
			SOAPHeader header = context.getMessage().getSOAPHeader();
			if (header == null || !username.equals(text(header.getElementsByTagNameNS(SECURITY.getNamespaceURI(), "Username")))
				|| !password.equals(text(header.getElementsByTagNameNS(SECURITY.getNamespaceURI(), "Password")))) {
				throw new SOAPFaultException(SOAPFactory.newInstance().createFault("invalid username or password",
					new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client")));
			}
			return true;
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(NodeList nodes) {
		return nodes.getLength() == 1 ? nodes.item(0).getTextContent().trim() : null;
	}

	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	public void close(MessageContext context) {
	}
}
