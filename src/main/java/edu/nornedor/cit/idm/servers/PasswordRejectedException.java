/*
 * Checked exception that carries only a message, and the parent of ReusePasswordException.
 */
package edu.nornedor.cit.idm.servers;

public class PasswordRejectedException extends Exception
{
	public PasswordRejectedException(String msg)
	{
		super(msg);
	}
}
