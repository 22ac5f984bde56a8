/*
 * Sends one SMS text by POSTing an XML request to a configurable HTTP endpoint. The request holds
 * account credentials, the destination, the text and a fresh GUID; the XML reply is then parsed,
 * and SmsException is thrown unless it reports OK. adminId and adminPwd must be set before
 * sendMessage, because they become text nodes in the request. Static helpers normalise phone
 * numbers: formatNumberForSms combines numberIsInternational, removeLeadingOne and
 * removeLeadingZeros to produce either a bare number or "code number", and country code 1 is
 * treated as domestic and dropped.
 */
package edu.nornedor.cit.idm.servers;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sms 
{
	/**
	 * Default endpoint; setUrl replaces it for every later sendMessage call.
	 */
	private String url = "https://www.2sms.com/xml/xml.jsp";
    private String adminId;
    private String adminPwd;
	
    public void sendMessage(String sMobileNumber, String sMessage) 
    	throws Exception
    {
    	// Length is checked before any XML or network work, and a null message fails here with a
    	// NullPointerException.
    	if (sMessage.length() > 160)
    	{
    		throw new SmsException("SMS length can not exceed 160 characters.");
    	}
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    doc = builder.newDocument();
	    // Elements are created first and assembled below into Request holding Identification
	    // (UserID, Password) and Service (ServiceName, ServiceDetail with SingleMessage of
	    // Destination, Text, GUID).
	    Element eRoot = doc.createElement("Request");
	    
	    Element eIdentification = doc.createElement("Identification");
	    Element eUserId = doc.createElement("UserID");
	    Element ePwd = doc.createElement("Password");
	    Element eService = doc.createElement("Service");
	    Element eServiceName = doc.createElement("ServiceName");
	    Element eServiceDetail = doc.createElement("ServiceDetail");
	    Element eSingleMessage = doc.createElement("SingleMessage");
	    Element eDestination = doc.createElement("Destination");
	    Element eText = doc.createElement("Text");
	    Element eGUID = doc.createElement("GUID");

	    // <Request xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="http://schema.2sms.com/1.0/0410_RequestSendMessage.xsd" Version="1.0">";
	    eRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	    eRoot.setAttribute("xsi:noNamespaceSchemaLocation", "http://schema.2sms.com/1.0/0410_RequestSendMessage.xsd");
	    eRoot.setAttribute("Version", "1.0");
	    // <UserID>${ADMIN.ID}</UserID>";
	    eUserId.appendChild(doc.createTextNode(this.adminId));    
	    // <Password>${ADMIN.PASSWORD}</Password>";
	    ePwd.appendChild(doc.createTextNode(this.adminPwd));    
	    // <ServiceName>SendMessage</ServiceName>";
	    eServiceName.appendChild(doc.createTextNode("SendMessage"));
	    // <Destination>${DESTINATION}</Destination>";
	    eDestination.appendChild(doc.createTextNode(sMobileNumber));
	    // Need to generate a GUID for each call
        UUID guid = UUID.randomUUID();
        // UUID.toString gives the 36-character hyphenated form that is sent as the GUID text.
        String sGuid = guid.toString();
	    eGUID.appendChild(doc.createTextNode(sGuid));

	    // <Text>${MESSAGE}</Text>';
	    eText.appendChild(doc.createTextNode(sMessage));
	    
	    // The order of the appends fixes the child order in the serialized XML, such as
	    // Destination, Text, GUID inside SingleMessage.
	    doc.appendChild(eRoot);	    
	    eRoot.appendChild(eIdentification);
	    eIdentification.appendChild(eUserId);
	    eIdentification.appendChild(ePwd);
	    eRoot.appendChild(eService);
	    eService.appendChild(eServiceName);
	    eService.appendChild(eServiceDetail);
	    eServiceDetail.appendChild(eSingleMessage);
	    eSingleMessage.appendChild(eDestination);
	    eSingleMessage.appendChild(eText);
	    eSingleMessage.appendChild(eGUID);

    	// Serialized before the connection opens; the body is then written as UTF-8 with a line
    	// break added by println.
    	String stringOut = xmlDocumentToString(doc);
        URL urlSms = new URL(this.url);
	    HttpURLConnection conn = (HttpURLConnection) urlSms.openConnection();
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("Content-type", "text/xml");
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    PrintWriter out = new PrintWriter (new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
	    out.println(stringOut);
	    // Closing the writer flushes and ends the request body before the response is read.
	    out.close();
	    try
	    {
	    // Compares the HTTP reason phrase, not the numeric status, with "OK"; any other phrase
	    // leads to the else branch and an SmsException quoting it.
	    String httpcode = conn.getResponseMessage();
	    if (httpcode.compareTo("OK") == 0)
	    {
		    // The response comes from the network; keep external entities out of the parse.
		    DocumentBuilderFactory outFactory = DocumentBuilderFactory.newInstance();
		    outFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    outFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    outFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    outFactory.setExpandEntityReferences(false);
		    InputStream in = conn.getInputStream();
		    Document outdoc;
		    try
		    {
		    	// The stream is closed in the finally block even when parsing throws.
		    	outdoc = outFactory.newDocumentBuilder().parse(in);
		    }
		    finally
		    {
		    	in.close();
		    }
		    // The first child node of the reply picks the path. An element named exception means
		    // the service rejected the request, and the text under its first child becomes the
		    // error description.
		    Node node = outdoc.getFirstChild();
		    if (node.getNodeName().compareTo("exception") == 0)
		    {
		    	Node description = node.getFirstChild();
		    	throw new SmsException("Error handling request '" +  description.getFirstChild().getNodeValue() + "'. The request failed.");
		    }
		    else
		    {
				// Otherwise the first ErrorReason element anywhere in the reply must have the text
				// OK exactly. Another value throws, and so does a reply with no such element, so
				// success needs that element to be present.
				NodeList nodes = outdoc.getElementsByTagName("ErrorReason");
				node = nodes.item(0);
				
				if (node != null)
				{
					if (!node.getFirstChild().getNodeValue().equals("OK"))
					{
						throw new SmsException("Result is " + node.getFirstChild().getNodeValue());
					}
				}
				else
				{
					throw new SmsException("Result unknown - message probably not sent");
				}    	
		    }
	    }
	    else
	    {
	    	throw new SmsException("RESPONSE ='" + conn.getResponseMessage() + "'");
	    }
	    }
	    finally
	    {
	    	// disconnect runs on every path through the response handling, including each
	    	// SmsException throw.
	    	conn.disconnect();
	    }
    }
    
	/**
	 * Serializes the DOM document into a String with a default identity Transformer.
	 */
	public static String xmlDocumentToString(Document xmlDoc) throws Exception
	{
	    TransformerFactory tfFactory = TransformerFactory.newInstance();
	    Transformer transformer = tfFactory.newTransformer();
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    DOMSource source = new DOMSource(xmlDoc);
	    transformer.transform(source, result);
	    return writer.toString();
	}
	
	/**
	 * Keeps only the characters Character.isDigit accepts; for example "+1 (555) 010-0000" becomes
	 * "15550100000". Null gives an empty string, never null.
	 */
	public static String getOnlyDigits(String s)
	{
		StringBuffer sb = new StringBuffer();
		if (s != null)
		{
			for (int i=0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (Character.isDigit(c))
				{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Drops every zero digit met before the first nonzero digit, while non-digit characters are
	 * kept and do not end the dropping. So "00 44" gives " 44" and "0 07" gives " 7"; null gives
	 * an empty string.
	 */
	public static String removeLeadingZeros(String s)
	{
		boolean bIsLeading = true;
		StringBuffer sb = new StringBuffer();
		if (s != null)
		{
			for (int i=0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (Character.isDigit(c))
				{
					if (bIsLeading)
					{
						if (c != '0')
						{
							bIsLeading = false;
							sb.append(c);
						}
					}
					else
					{
						sb.append(c);
					}							
				}
				else
				{
					// Any non numeric character ends the leading zeros
					// and is added to the buffer.
					sb.append(c);
				}					
			}
		}
		return sb.toString();
	}
	
	/**
	 * True only when the string holds exactly 11 digits, other characters ignored, and the first
	 * is 1. For example "1-555-010-0000" qualifies and "555-010-0000" does not.
	 */
	public static boolean looksLikeUsNumberWithLeadingOne(String s)
	{
		boolean answer = false;
		String digitsOnly = getOnlyDigits(s);
		if (digitsOnly != null &&
				digitsOnly.length() == 11)
		{
			char digit1 = digitsOnly.charAt(0);
			if (digit1 == '1')
			{
				answer = true;
			}
		}									
		return answer;
	}
	
	public static String removeUsCountryCode(String s)
	{
		// It may be that US was explicitly specified or entered as part of the phone number.

		if (s != null && looksLikeUsNumberWithLeadingOne(s))
		{
			// Null, or any string that does not match that pattern, is returned unchanged.
			return removeLeadingOne(s);
		}
		return s;
	}
	
	/**
	 * Removes the first digit only if it is 1 and leaves separators in place, so "+1 555" becomes
	 * "+ 555". "2 1" is unchanged because the loop stops at the first digit. Reading answer with
	 * the same index as s works because at most one deletion happens and the loop ends right after
	 * it.
	 */
	public static String removeLeadingOne(String s)
	{
		if (s == null)
		{
			return s;
		}
		StringBuffer answer = new StringBuffer(s);
		boolean foundFirstDigit = false;
		for (int i=0; !foundFirstDigit && i < s.length(); i++)
		{
			char c = answer.charAt(i);
			if (Character.isDigit(c))
			{
				foundFirstDigit = true;
				if (c == '1')
				{
					answer.deleteCharAt(i);
				}
			}
		}
		return answer.toString();
	}


	/**
	 * Example: country code "044" with "020 1234 5678" is international, the code parses to 44,
	 * the number loses its leading zero, and the result is "44 20 1234 5678". With no country
	 * code, "1 555 010 0000" is domestic and comes back as " 555 010 0000".
	 */
	public static String formatNumberForSms(String countryCode, String phoneNumber)
	{
		String txtPhone = "";
		int iCcLen = 0;
		if (countryCode == null)
		{
			countryCode = "";
		}
		countryCode = countryCode.trim();
		// Decided from the trimmed code before it is rewritten below, so "001" parses to 1 and
		// still counts as domestic.
		boolean bInternational = numberIsInternational(countryCode, phoneNumber);

		iCcLen = countryCode.length();
		if (iCcLen > 0)
		{
			// remove leading zeroes
			int iCc = Integer.parseInt(countryCode);
			if (iCc == 1)
			{
				// It may be that US was explicitly specified or entered as part of the phone number(1 xxx xxx
				// as opposed to "+1 " xxx xxx)
				countryCode = "";
			}
			else
			{
				countryCode = Integer.toString(iCc);
			}		
		}

		// Applies whenever the number is not international, including when code 1 was given and
		// already cleared above.
		if (!bInternational && looksLikeUsNumberWithLeadingOne(phoneNumber))
		{
			phoneNumber = removeLeadingOne(phoneNumber);
		}
		// If phone number is USA number, and it has a leading one, get rid of it.
		
		iCcLen = countryCode.length();
		if (iCcLen > 0)
		{
			txtPhone = countryCode + " " + removeLeadingZeros(phoneNumber);
		}
		else
		{
			txtPhone = phoneNumber;
		}
		
		// Phone number still needs any leading zeros removed
		// if it is international.
		if (bInternational)
		{
			txtPhone = removeLeadingZeros(txtPhone);
		}
		return txtPhone;
	}
	
	
	/**
	 * A given country code decides alone: above 1 is international, and 1 or 0 is domestic
	 * whatever the number; a non-numeric code throws NumberFormatException. Only with no code does
	 * the number count: more than 11 digits, or exactly 11 not starting with 1, is international.
	 * Ten digits or fewer, or a null number, count as domestic.
	 */
	public static boolean numberIsInternational(String countryCode, String phoneNumber)
	{
		if (countryCode != null)
		{
			countryCode = countryCode.trim();
		}
		boolean bInternational = false;
		if (countryCode != null && countryCode.length() > 0)
		{
			int iCc = Integer.parseInt(countryCode);
			if (iCc > 1)
			{
				bInternational = true;
			}
		}
		else
		{
			String digits = getOnlyDigits(phoneNumber);
			if (digits.length() > 11)
			{
				// If longer then 11 digits, then it is definitely a non-US number.
				bInternational = true;
			}
			else if (digits.length() == 11)
			{
				char firstDigit = digits.charAt(0);
				if (firstDigit != '1')
				{
					// If US number, that will have a leading digit of 1
					// (country code)
					bInternational = true;
				}
			}
		}
		return bInternational;
	}

    
	public void setUrl(String sUrl)
	{
		this.url = sUrl;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	/**
	 * The id and the password are read when sendMessage builds its request and are sent as plain
	 * text nodes in the XML body.
	 */
	public void setAdminId(String sId)
	{
		this.adminId = sId;
	}
	
	public String getAdminId()
	{
		return this.adminId;
	}
	
	public void setAdminPwd(String sPwd)
	{
		this.adminPwd = sPwd;
	}
	
	public String getAdminPwd()
	{
		return this.adminPwd;
	}

}
