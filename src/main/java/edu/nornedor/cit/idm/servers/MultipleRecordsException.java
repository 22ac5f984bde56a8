/*
 * Checked exception that carries only a message; its type marks the multiple-records case.
 */
package edu.nornedor.cit.idm.servers;

public class MultipleRecordsException extends Exception
{
	private static final long serialVersionUID = -7078452097797876264L;

	public MultipleRecordsException(String sMsg)
	{
		super(sMsg);
	}
}
