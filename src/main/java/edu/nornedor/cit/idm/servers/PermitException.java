/*
 * Checked exception that carries only a message, thrown by PermitServer on failed scripts and
 * unparsed output.
 */
package edu.nornedor.cit.idm.servers;

public	 class	PermitException
	extends
		Exception
{
	private static final long	serialVersionUID	=	9064650305001251122L;

	public	 PermitException(String	sMsg)
	{
	        super(sMsg);
	}

}
