package edu.nornedor.cit.idmutil;

/**
 * Creates a Kerberos principal by running the configured create script with the principal and
 * its password as arguments. Exit code 0 means it was created.
 */
public class CreatePrinc
{
	private String command;

	/**
	 * @param command path of the create script
	 */
	public CreatePrinc(String command)
	{
		this.command = command;
	}

	/**
	 * When the script cannot be run the result carries exit code -1.
	 */
	public SystemExecResult createPrincipal(String principal, String password)
	{
		return SystemExecResult.run(new String[] { command, principal, password }, -1);
	}
}
