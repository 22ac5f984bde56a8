package edu.nornedor.cit.idm.servers;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/** A Workday client built by WdSoapWebService.getPort sends the UsernameToken header. */
public class WdSoapSecurityHandlerTest {

	static final String NS = "urn:test:echo";

	@WebService(targetNamespace = NS)
	@SOAPBinding(style = SOAPBinding.Style.RPC)
	public interface Echo {
		String echo(String s);
	}

	@WebService(endpointInterface = "edu.nornedor.cit.idm.servers.WdSoapSecurityHandlerTest$Echo",
			targetNamespace = NS, serviceName = "EchoService", portName = "EchoPort")
	public static class EchoImpl implements Echo {
		public String echo(String s) { return s; }
	}

	/** Server side: keeps the Username and Password text of the request's Security header. */
	static class HeaderCatcher implements SOAPHandler<SOAPMessageContext> {
		volatile String seen;
		public boolean handleMessage(SOAPMessageContext c) {
			try {
				SOAPHeader h = c.getMessage().getSOAPHeader();
				if (!(Boolean) c.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY) && h != null) {
					Element t = (Element) h.getElementsByTagNameNS(WdSoapSecurityHandler.WSSE_NS, "UsernameToken").item(0);
					Element p = (Element) t.getElementsByTagNameNS(WdSoapSecurityHandler.WSSE_NS, "Password").item(0);
					seen = t.getElementsByTagNameNS(WdSoapSecurityHandler.WSSE_NS, "Username").item(0).getTextContent()
							+ "/" + p.getTextContent() + "/" + p.getAttribute("Type");
				}
			} catch (Exception e) {
				seen = "error: " + e;
			}
			return true;
		}
		public boolean handleFault(SOAPMessageContext c) { return true; }
		public void close(MessageContext c) { }
		public Set<QName> getHeaders() { return Collections.singleton(new QName(WdSoapSecurityHandler.WSSE_NS, "Security")); }
	}

	static class EchoClient extends WdSoapWebService {
		String call(String s) throws WebServiceException { return getPort(Echo.class).echo(s); }
	}

	@Test
	public void outgoingRequestCarriesUsernameToken() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Endpoint ep = Endpoint.create(new EchoImpl());
		HeaderCatcher catcher = new HeaderCatcher();
		@SuppressWarnings("rawtypes")
		List<Handler> chain = ep.getBinding().getHandlerChain();
		chain.add(catcher);
		ep.getBinding().setHandlerChain(chain);
		ep.publish("http://localhost:" + port + "/echo");
		try {
			EchoClient client = new EchoClient();
			client.setDomain("http://localhost:" + port);
			client.setEndpoint("/echo");
			client.setNamespace(NS);
			client.setServiceName("EchoService");
			client.setUsername("isu@tenant1");
			client.setPassword("s3cret");
			Assert.assertEquals("hi", client.call("hi"));
			Assert.assertEquals("isu@tenant1/s3cret/" + WdSoapSecurityHandler.PASSWORD_TEXT, catcher.seen);
		} finally {
			ep.stop();
		}
	}
}
