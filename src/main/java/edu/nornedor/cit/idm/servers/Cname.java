/*
 * Drives a line-oriented CNAME server over telnet. Each of add, delete, query and exist opens its
 * own connection to the configured host and port, waits for the OKEYDAY greeting, sends one
 * command and disconnects in a finally block. addRole and backOutAddRole build a mail cname from a
 * person's netid and call exist before add or delete, so the server is changed only when needed.
 * Host and port are the only shared state and must be set, through the Properties constructor or
 * the setters, before any call.
 */
package edu.nornedor.cit.idm.servers;

import de.mud.telnet.TelnetWrapper;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Cname implements CnameInterface
{
    String host;
    int port;
    
    protected final Log l = LogFactory.getLog(getClass());

    public Cname()
    {

    }// constructor
    /**
     * Reads cname.server and cname.port; a missing or non-numeric port makes Integer.parseInt
     * throw NumberFormatException.
     */
    public Cname(Properties p)
    {
        // get the connection info from the properties.
        this.setHost(p.getProperty("cname.server"));
        this.setPort(p.getProperty("cname.port"));
    }

    /**
     * Returns the wall-clock milliseconds of one exist round trip, narrowed to int; any connection
     * or protocol failure propagates instead of a time.
     */
    public int ping() throws Exception
    {
        // time a cname query round trip
        long lStart = System.currentTimeMillis();
        this.exist("se10.mail.campus.example");
        long lFinish = System.currentTimeMillis();
        long lElapsed = lFinish - lStart;
        int iElapsed = (int) lElapsed;

        return iElapsed;
    }

    public void delete(String sCname) throws Exception
    {
        String sCmd = new StringBuilder("DELCNAME ").append(sCname).toString();
        // The reply is read once into this 1024-byte buffer, so at most its first 1024 bytes are
        // inspected.
        byte[] btRead = new byte[1024];
        TelnetWrapper tn = new TelnetWrapper();

        tn.connect(host, port);
        try
        {
            tn.waitfor("OKEYDAY");
            tn.send(sCmd);
            tn.read(btRead);
        }
        finally
        {
            tn.disconnect();
        }
        String sRecv = new String(btRead);

        // A reply starting with ERROR: is thrown with the whole reply as its message; any other
        // reply counts as success.
        String sErrorCheck = sRecv.substring(0, 6);
        if (sErrorCheck.equals("ERROR:"))
        {
            throw new Exception(sRecv);
        }

    }
  
    public void add(String sCname, String sExitingFqdn) throws Exception
    {
        // The command has the form ADDCNAME name|target, for example ADDCNAME
        // jdoe.mail.campus.example|exchange.campus.example.
        String sCmd = new StringBuilder("ADDCNAME ").append(sCname).append("|")
        .append(sExitingFqdn).toString();
        byte[] btRead = new byte[1024];

        TelnetWrapper tn = new TelnetWrapper();
        tn.connect(host, port);
        try
        {
            tn.waitfor("OKEYDAY");
            tn.send(sCmd);
            tn.read(btRead);
        }
        finally
        {
            tn.disconnect();
        }
        String sRecv = new String(btRead);

        String sErrorCheck = sRecv.substring(0, 6);
        if (sErrorCheck.equals("ERROR:"))
        {
            // An ERROR: reply is tolerated when characters 6 to 19, lower-cased, contain "error 1
            // "; every other error is thrown with the full reply.
            sErrorCheck = sRecv.substring(6, 20);
            sErrorCheck = sErrorCheck.toLowerCase();
            if (!sErrorCheck.contains("error 1 "))
            {
                // real error
                throw new Exception(sRecv);
            }

        }

    }

    public String query(String sCname) throws Exception
    {
        String sCmd = new StringBuilder("QUERYCNAME ").append(sCname).toString();
        TelnetWrapper tn = new TelnetWrapper();

        tn.connect(host, port);
        String sRecv;
        try
        {
            tn.waitfor("OKEYDAY");
            tn.send(sCmd);
            // Everything the server sends up to the END OF RESULTS marker is returned unparsed.
            sRecv = tn.waitfor("END OF RESULTS");
        }
        finally
        {
            tn.disconnect();
        }
      
        return sRecv;
    }

    // sCname is the fqdn of the cname to look up.
    // returns true if the lower-cased query result contains sCname,
    // false otherwise
    public boolean exist(String sCname) throws Exception
    {
        boolean bReturn = false;
        String sCmd = new StringBuilder("QUERYCNAME ").append(sCname).toString();
        TelnetWrapper tn = new TelnetWrapper();

        tn.connect(host, port);
        String sRecv;
        try
        {
            tn.waitfor("OKEYDAY");
            tn.send(sCmd);
            sRecv = tn.waitfor("END OF RESULTS");
        }
        finally
        {
            tn.disconnect();
        }
        String sLower = sRecv.toLowerCase();

        // Both the reply and the name are lower-cased, so the match ignores case.
        if (sLower.contains(sCname.toLowerCase()))
        {
            bReturn = true;
        }
        return bReturn;
     
    }


    public String getHost()
    {
        return this.host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return this.port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setPort(String sPort)
    {
        // Delegates to setPort(int) after parsing; null or non-numeric input throws
        // NumberFormatException.
        int iPort = Integer.parseInt(sPort);
        this.setPort(iPort);
    }

    
    // A mail cname is netid + mailCnameSuffix and points at mailCnameOfWhat.
    // It is needed only for affiliations flagged as cname, and cannot be
    // computed when the netid is missing.
    private final String mailCnameSuffix = ".mail.campus.example";
    private final String mailCnameOfWhat = "exchange.campus.example";
    /**
     * Returns true only for a non-null affiliation whose isCname flag is set.
     */
    private boolean needMailCnameForAffiliation(Affiliation affil) {
    	if (affil == null) {
    		return false;
    	} else {
    		if (affil.isCname()) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	/**
	 * Ensures the person's mail cname exists when the added role or any existing affiliation needs
	 * one, and returns true only if this call created it. Example: netid jdoe gives
	 * jdoe.mail.campus.example. If exist reports it missing and roleToAdd.isCname() is true, it is
	 * added pointing at exchange.campus.example and true is returned. If it already exists,
	 * nothing is added and false is returned. A null or empty netid throws
	 * NotProvisionableException before any server call.
	 */
	public boolean addRole(PersonInfo pi, Affiliation roleToAdd,
			String netidMakingThisRequest)
			throws NotFoundException, NotProvisionableException,
			Exception {

		String netid = pi.getNetid();
		if (netid==null||netid.isEmpty()) {
			throw new NotProvisionableException("Cannot create mail cname for null netid!");
		}
		String mailCname = netid + mailCnameSuffix;
		boolean createdNew = false;
		// Existence is checked once up front, even for roles that need no cname, because the
		// affiliation scan below also relies on this result.
		boolean mailCnameAlreadyExists = this.exist(mailCname);
		
		if (roleToAdd!=null && roleToAdd.isCname()) {
			if (!mailCnameAlreadyExists) {
				
				this.add(mailCname,mailCnameOfWhat);
				l.info(pi + "mail cname created: " + mailCname + " -> " + mailCnameOfWhat);
				
				createdNew = true;
			} else {
				l.info(pi + "mail cname already exists: " + mailCname);
			}
		} else {
			l.info(pi+"role ["+roleToAdd+"] doesn't need cname, skipping cname check...");
		}
		
		// sanity check
		if ((!mailCnameAlreadyExists) && (!createdNew)) {
			for (Affiliation affil : pi.getAffiliations()) {
				if (affil.isCname()) {
					l.warn(pi+"noticed that one of his other affiliations ["+affil+"] is supposed to have a cname. Creating...");
					this.add(mailCname,mailCnameOfWhat);
					l.info(pi + "mail cname created: " + mailCname + " -> " + mailCnameOfWhat);
					createdNew = true;
					break;
				}
			}
		}
		
		return createdNew;

	}

	/**
	 * Removes the mail cname only when the backed-out role is flagged cname and exist finds the
	 * name; otherwise it returns without contacting the server. The netid is checked only inside
	 * the cname branch.
	 */
	public void backOutAddRole(PersonInfo pi, Affiliation roleToBackOut,
			String netidMakingThisRequest) throws Exception {
		
		if (roleToBackOut.isCname()) {
			String netid = pi.getNetid();
			if (netid==null||netid.isEmpty()) {
				throw new NotProvisionableException("Cannot reemove mail cname for null netid!");
			}
			String mailCname = netid + mailCnameSuffix;
			if (this.exist(mailCname)) {
				this.delete(mailCname);
				l.info(pi + "mail cname backed out (deleted): " + mailCname);
			}
		}
		
	}

	/**
	 * Both hooks are empty; every operation above opens and closes its own connection.
	 */
	public void persistentConnect() {
		
	}

	public void persistentClose() {
		
	}

}
