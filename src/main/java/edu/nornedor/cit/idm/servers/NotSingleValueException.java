/*
 * Checked exception that carries only a message; its type marks the not-single-value case.
 */
package edu.nornedor.cit.idm.servers;

public class NotSingleValueException extends Exception
{

	private static final long serialVersionUID = 4918389338564154173L;

	public NotSingleValueException(String sMsg)
	{
		super(sMsg);
	}
}
