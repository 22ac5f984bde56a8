/*
 * Checked exception that carries only a message; its type marks a text-message failure.
 */
package edu.nornedor.cit.idm.servers;

public class TextMessageException extends Exception
{

	private static final long serialVersionUID = 385467981098051214L;

	public TextMessageException(String sMsg)
	{
		super(sMsg);
	}
}
