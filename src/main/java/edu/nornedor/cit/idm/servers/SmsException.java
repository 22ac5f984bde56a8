/*
 * Checked exception carrying a message, thrown by Sms.sendMessage for over-long texts and for
 * rejected or unrecognised replies.
 */
package edu.nornedor.cit.idm.servers;

public class SmsException extends Exception
{
	private static final long serialVersionUID = 1729002641796811859L;
	
	public SmsException(String sMsg)
	{
		super(sMsg);
	}

}
