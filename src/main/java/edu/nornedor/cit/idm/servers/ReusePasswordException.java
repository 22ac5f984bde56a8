/*
 * Password rejection with a fixed user-facing message; handlers of PasswordRejectedException also
 * catch it.
 */
package edu.nornedor.cit.idm.servers;

public class ReusePasswordException extends PasswordRejectedException
{
	private static final long serialVersionUID = -7781552913478758795L;
	public ReusePasswordException()
	{
		super("You can not reuse a previously used password. Please choose a new password.");
	}
}
