/*
 * Manages membership of netids in permits by running one external script per operation; the script
 * paths come through the setters and must be set before the matching method is called. Every
 * operation goes through goForIt, which runs the command array and gathers stdout, the first
 * stderr line and the exit code into an ExecInfo. On exit code 0 the callers parse stdout as a
 * "MEMBER: " section followed by a "NON-MEMBER: " section, each a space-separated list. On a
 * non-zero exit, add, remove and list-permits raise ActiveDirectoryAccountNotFoundException when
 * stderr contains "Error: 5143" and PermitException otherwise.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.ExecInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermitServer
{
	/**
	 * Each marker includes its trailing space, so adding its length to the found index lands on
	 * the first list entry.
	 */
	private String sMember = "MEMBER: ";
	private String sNonMember = "NON-MEMBER: ";

	private String listPermitsForNetIdsScript;
	private String listNetIdsForPermitScript;
	
	private String addNetIdtoPermitScript;
	private String removeNetIdFromPermitScript;
	
    private final Log log = LogFactory.getLog(this.getClass());

	/**
	 * Times one run of the list-permits script for a fixed netid and returns the elapsed
	 * wall-clock milliseconds. Any exception the lookup throws propagates instead of a time.
	 */
	public int ping() throws Exception
	{
		long lStart = System.currentTimeMillis();
		listPermitsForNetId("xx00");
		long lFinish = System.currentTimeMillis();
		long lElapsed = lFinish - lStart;
		// Narrowing cast; elapsed times up to about 24 days fit in an int.
		int iElapsed = (int) lElapsed;
		return iElapsed;
	}

	public void removeNetIdFromPermit(String sNetId, String sPermit)
			throws Exception
	{
		int iRc = 0;
		String[] saPermits = null;
		String sError = "Error parsing return string: ";
		boolean bRockOn = false;
		// The array goes straight to Runtime.exec, so the netid and the permit arrive as separate
		// arguments and no shell parses them.
		String[] sCmd = new String[3];
		sCmd[0] = this.removeNetIdFromPermitScript;
		sCmd[1] = sNetId;
		sCmd[2] = sPermit;
		ExecInfo ei = goForIt(sCmd);
		iRc = ei.getExitValue();
		if (iRc == 0)
		{
			String sPermits = ei.getStdOut();
			int iIndexBegin = sPermits.indexOf(sNonMember);
			// The non-member marker must sit after position 0, that is after a member section, and
			// the text from its end to the end of stdout is taken as the non-member list.
			if (iIndexBegin > 0)
			{
				iIndexBegin = iIndexBegin + sNonMember.length();
				int iIndexEnd = sPermits.length();
				if (iIndexEnd > 0)
				{
					sPermits = sPermits.substring(iIndexBegin, sPermits.length());
					saPermits = sPermits.split(" ");
					// Expects sPermit to be the only non-member entry. For example, "MEMBER:
					// NON-MEMBER: perm1" with sPermit perm1 splits to [perm1] and matches;
					// anything else appends the raw stdout to sError.
					if (saPermits.length == 1 && saPermits[0].equals(sPermit))
					{
						bRockOn = true;
					}
					else
					{
						sError = sError + ei.getStdOut();
					}
				}
			}
		}
		else
		{
			String sStdErr = ei.getStdErr();
                        // Stderr is null when the script wrote nothing to it, hence the null
                        // check. This marker text is mapped to the AD-specific exception before
                        // the generic PermitException.
                        if (sStdErr != null && sStdErr.contains("Error: 5143"))
                        {
                              throw new ActiveDirectoryAccountNotFoundException(sNetId + " not found in AD");
                        }
			sError = "Return code: " + iRc + ". " + ei.getStdErr();
			throw new PermitException(sError);
		}
	}

	public void addNetIdToPermit(String sNetId, String sPermit) 
		throws Exception
	{
		int iRc = 0;
		String[] saPermits = null;
		String sError = "Error parsing return string: ";
		String[] sCmd = new String[3];
		sCmd[0] = this.addNetIdtoPermitScript;
		sCmd[1] = sNetId;
		sCmd[2] = sPermit;
		ExecInfo ei = goForIt(sCmd);
		iRc = ei.getExitValue();
		if (iRc == 0)
		{
			String sPermits = ei.getStdOut();
			int iIndexBegin = sPermits.indexOf(sMember);
			// Stdout must start with the member marker, and the member list runs up to the
			// non-member marker.
			if (iIndexBegin == 0)
			{
				iIndexBegin = iIndexBegin + sMember.length();
				int iIndexEnd = sPermits.indexOf(sNonMember);
				if (iIndexEnd > 0)
				{
					sPermits = sPermits.substring(iIndexBegin, iIndexEnd);
					saPermits = sPermits.split(" ");
					// A single member entry that differs from sPermit appends the raw stdout to
					// sError; lists with several entries are not compared.
					if (saPermits.length == 1 && !saPermits[0].equals(sPermit))
					{
						sError = sError + ei.getStdOut();
					}

				}
			}
		}
		else
		{
			String sStdErr = ei.getStdErr();
                        if (sStdErr != null && sStdErr.contains("Error: 5143"))
                        {
                              throw new ActiveDirectoryAccountNotFoundException(sNetId + " not found in AD");
                        }
                        sError = "Return code: " + iRc + ". " + ei.getStdErr();
			throw new PermitException(sError);
		}
	}

	public ArrayList<String>	listNetIdsForPermit(String	sPermit)
		throws
			Exception
	{
		ArrayList<String> alNetIds = null;
		int iRc = 0;
		String[] saNetIds = null;
		String sError = "Error parsing return string";
		// Set only once the output parses, and it decides whether the method returns the list or
		// throws.
		boolean bRockOn = false;
		String[] sCmd = new String[2];
		sCmd[0] = this.listNetIdsForPermitScript;
		sCmd[1] = sPermit;
		ExecInfo ei = goForIt(sCmd);
		iRc = ei.getExitValue();
		if (iRc == 0)
		{
			String sNetIds = ei.getStdOut();
			int iIndexBegin = sNetIds.indexOf(sMember);
			if (iIndexBegin == 0)
			{
				iIndexBegin = iIndexBegin + sMember.length();
				int iIndexEnd = sNetIds.indexOf(sNonMember);
                                if (iIndexEnd > 0)
                                {
                                        sNetIds = sNetIds.substring(iIndexBegin, iIndexEnd);
                                        // An empty member section yields an empty list, because
                                        // splitting an empty string would give one empty entry.
                                        // For example, stdout "MEMBER: ab1 cd2 NON-MEMBER: ef3"
                                        // gives the substring "ab1 cd2 " and the list [ab1, cd2],
                                        // since split drops trailing empty pieces.
                                        saNetIds = sNetIds.isEmpty() ? new String[0] : sNetIds.split(" ");
                                        List<String> quickList = Arrays.asList(saNetIds);
                                        // Copied into an ArrayList because Arrays.asList returns a
                                        // fixed-size view that callers could not add to.
                                        alNetIds = new ArrayList<String>(quickList);
                                        bRockOn = true;
                                }
			}
		}
		else
		{
			// Exit code 22 is reported as the permit not being found. This method does not check
			// stderr for the AD marker.
			if (iRc == 22)
			{
				sError = "Return code: " + iRc + ". Permit not found: " + sPermit;
			}
			else
			{
				sError = "Return code: " + iRc + ". " + ei.getStdErr();
			}
		}
		if (!bRockOn)
		{
			throw new PermitException(sError);
		}
		return alNetIds;
	}

	public ArrayList<String> listPermitsForNetId(String sNetId)
        throws ActiveDirectoryAccountNotFoundException,	Exception
	{
		int iRc = 0;
		ArrayList<String> alPermits = null;
		String sError = "Error parsing return string";
		String[] sCmd = new String[2];
		sCmd[0] = this.listPermitsForNetIdsScript;
		sCmd[1] = sNetId;
		ExecInfo ei = goForIt(sCmd);
		iRc = ei.getExitValue();
		// On exit 0, output that lacks either marker in the expected place leaves alPermits null,
		// and null is returned rather than an exception.
		if (iRc == 0)
		{
			String sPermits = ei.getStdOut();
			int iIndexBegin = sPermits.indexOf(sMember);
			if (iIndexBegin == 0)
			{
				iIndexBegin = iIndexBegin + sMember.length();
				int iIndexEnd = sPermits.indexOf(sNonMember);
				if (iIndexEnd > 0)
				{
					sPermits = sPermits.substring(iIndexBegin, iIndexEnd);
					String[] saPermits = sPermits.isEmpty() ? new String[0] : sPermits.split(" ");
					List<String> quickList = Arrays.asList(saPermits);
					alPermits = new ArrayList<String>(quickList);
				}
			}
		}
		else
		{
			String sStdErr = ei.getStdErr();
                        if (sStdErr != null && sStdErr.contains("Error: 5143"))
                        {
                              throw new ActiveDirectoryAccountNotFoundException(sNetId + " not found in AD");
                        }
                         
			sError = "Return code: " + iRc + ". " + ei.getStdErr();
			throw new PermitException(sError);
		}
		return alPermits;
	}

	/**
	 * Reads stdout to end of stream and joins the lines with no separator, so "MEMBER: a" and
	 * "NON-MEMBER: b" on two lines become "MEMBER: aNON-MEMBER: b"; the parsers rely only on
	 * marker positions. Only the first stderr line is kept, and it is null when stderr is empty.
	 */
	public ExecInfo goForIt(String[] sCmd) throws Exception
	{
		int iReturnW = -1;
		int iReturnE = -1;
		String sLine = null;
		String sStdErr = "";
        String sStdOut = "";
        ExecInfo ei = new ExecInfo();
		Runtime rt = Runtime.getRuntime();
		Process proc = rt.exec(sCmd);
		InputStream is = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		InputStream isStderr = proc.getErrorStream();
		InputStreamReader isrStderr = new InputStreamReader(isStderr);
		BufferedReader brStderr = new BufferedReader(isrStderr);
		while ((sLine = br.readLine()) != null)
		{
			sStdOut = sStdOut.concat(sLine);
		}
		sStdErr = brStderr.readLine();
		// waitFor blocks until the process exits; it and exitValue then give the same code, which
		// ExecInfo stores twice.
		iReturnW = proc.waitFor();
		iReturnE = proc.exitValue();
		ei.setWaitFor(iReturnW);
		ei.setExitValue(iReturnE);
        ei.setStdOut(sStdOut);
        ei.setStdErr(sStdErr);
		return ei;
	}

    /**
     * The script paths are the first element of each command array and stay null until set.
     */
    public String getListPermitsForNetIdsScript() {
		return listPermitsForNetIdsScript;
	}

	public void setListPermitsForNetIdsScript(String sListPermitsForNetIdsScript)
	{
		this.listPermitsForNetIdsScript = sListPermitsForNetIdsScript;
	}

	public String getListNetIdsForPermitScript() 
	{
		return listNetIdsForPermitScript;
	}

	public void setListNetIdsForPermitScript(String listNetIdsForPermitScript)
	{
		this.listNetIdsForPermitScript = listNetIdsForPermitScript;
	}

	public String getAddNetIdtoPermitScript()
	{
		return addNetIdtoPermitScript;
	}

	public void setAddNetIdtoPermitScript(String addNetIdtoPermitScript)
	{
		this.addNetIdtoPermitScript = addNetIdtoPermitScript;
	}

	public String getRemoveNetIdFromPermitScript()
	{
		return removeNetIdFromPermitScript;
	}

	public void setRemoveNetIdFromPermitScript(
			String removeNetIdFromPermitScript)
	{
		this.removeNetIdFromPermitScript = removeNetIdFromPermitScript;
	}
}
