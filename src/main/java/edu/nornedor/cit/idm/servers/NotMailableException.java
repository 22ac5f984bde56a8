/*
 * Checked exception that carries only a message; its type marks the not-mailable case.
 */
package edu.nornedor.cit.idm.servers;

public class NotMailableException extends Exception
{
	public NotMailableException(String msg)
	{
		super(msg);
	}
}
