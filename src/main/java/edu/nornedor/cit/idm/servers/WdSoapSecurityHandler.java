/*
 * Adds WS-Security credentials to outbound SOAP calls as a JAX-WS handler: handleMessage checks
 * the direction, finds or creates the envelope header, then appends a Security block whose
 * UsernameToken carries the current username and password fields. Faults and inbound messages are
 * let through, and getHeaders declares Security to the runtime.
 */
package edu.nornedor.cit.idm.servers;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authenticates each outgoing Workday request: puts a WS-Security UsernameToken header
 * (username and plain-text password, as set) on the SOAP message. Incoming messages pass
 * through unchanged.
 */
public class WdSoapSecurityHandler implements SOAPHandler<SOAPMessageContext> {

    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * Type attribute value marking the password as clear text, not a digest.
     */
    public static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    private static final QName SECURITY = new QName(WSSE_NS, "Security", "wsse");

    /**
     * Read at send time, so the setters must run before the first outbound message.
     */
    private String username = null;
    private String password = null;

    private final Log l = LogFactory.getLog(getClass());

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        // A missing direction property is treated as inbound, so nothing is added.
        if (outbound == null || !outbound.booleanValue()) {
            return true;
        }
        try {
            SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
            SOAPHeader header = envelope.getHeader();
            // A message may lack a Header element; one is created to hold the Security block.
            if (header == null) {
                header = envelope.addHeader();
            }
            SOAPElement token = header.addHeaderElement(SECURITY).addChildElement("UsernameToken", "wsse");
            token.addChildElement("Username", "wsse").addTextNode(username);
            SOAPElement pwd = token.addChildElement("Password", "wsse");
            pwd.setAttribute("Type", PASSWORD_TEXT);
            pwd.addTextNode(password);
        } catch (SOAPException e) {
            // handleMessage cannot throw SOAPException, so the failure is logged and rethrown
            // unchecked, which propagates to the caller.
            l.error("handleMessage(): could not add the WS-Security header: " + e);
            throw new javax.xml.ws.WebServiceException("could not add the WS-Security header", e);
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    /** The Security header is the one this handler deals with. */
    @Override
    public Set<QName> getHeaders() {
        // Declaring Security tells the runtime this handler understands it, so mustUnderstand
        // checks on that header pass.
        return Collections.singleton(SECURITY);
    }
}
