package edu.nornedor.cit.idmutil;

/**
 * Looks up a Kerberos principal by running the configured lookup script with the principal as
 * its argument. The script's exit code says what it found: 0 the principal exists, 1 there is
 * no such principal, 4 the lookup failed.
 */
public class GetPrinc
{
	/** The exit code given when the lookup failed, also used when the script cannot be run. */
	public static final int LOOKUP_ERROR = 4;

	private String command;

	/**
	 * @param command path of the lookup script
	 */
	public GetPrinc(String command)
	{
		this.command = command;
	}

	public SystemExecResult getPrincipal(String principal)
	{
		return SystemExecResult.run(new String[] { command, principal }, LOOKUP_ERROR);
	}
}
