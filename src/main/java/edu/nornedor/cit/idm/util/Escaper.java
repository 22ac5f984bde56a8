package edu.nornedor.cit.idm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escapes values before they are put into HTML, LDAP filters, LDAP DNs, SQL literals or
 * form-encoded bodies. Every method returns null for null.
 */
public final class Escaper
{
	private Escaper()
	{
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and the double quote for HTML text and double-quoted attributes.
	 * Single quotes and whitespace are left as they are.
	 */
	public static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for an LDAP search filter (RFC 4515): ( ) * \ and control characters
	 * become a backslash and two upper-case hex digits.
	 */
	public static String escapeForFilter(String s)
	{
		return hexEscape(s, "()*\\");
	}

	/**
	 * Escapes a value for an LDAP DN: , " \ + ; &lt; &gt; and control characters become a
	 * backslash and two upper-case hex digits. ( ) * and spaces are left as they are.
	 */
	public static String escapeForDn(String s)
	{
		return hexEscape(s, ",\"\\+;<>");
	}

	private static String hexEscape(String s, String special)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			if (c < 0x20 || c == 0x7F || special.indexOf(c) >= 0)
				sb.append(String.format("\\%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the string with each single quote doubled, for use inside an SQL string literal.
	 */
	public static String escapeDBQuotes(String s)
	{
		if (s == null)
			return null;
		return s.replace("'", "''");
	}

	/**
	 * Returns the string with all single and double quotes removed.
	 */
	public static String noQuotes(String s)
	{
		if (s == null)
			return null;
		return s.replace("'", "").replace("\"", "");
	}

	/**
	 * Encodes a value for an application/x-www-form-urlencoded body or query string (UTF-8).
	 */
	public static String urlEncode(String s)
	{
		if (s == null)
			return null;
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
