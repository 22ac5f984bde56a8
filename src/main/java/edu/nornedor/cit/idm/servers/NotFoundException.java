/*
 * Checked exception that carries only a message; its type marks a lookup that found nothing.
 */
package edu.nornedor.cit.idm.servers;

public class NotFoundException extends Exception 
{

	private static final long serialVersionUID = -4653403603920937762L;

	public NotFoundException(String sMsg)
	{
		super(sMsg);
	}

}
