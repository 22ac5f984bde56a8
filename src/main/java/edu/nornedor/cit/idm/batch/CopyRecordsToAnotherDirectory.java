package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

/**
 * Copies records from one LDAP server to another
 * 
 * Only attributes that differ between the two directories are written;
 * records missing from the target directory are created first.
 */
public class CopyRecordsToAnotherDirectory extends BatchJob
{
	/**
	 * Source directory: entries are only read from here, never modified.
	 */
	protected DirectoryServer readFrom = new DirectoryServer();
	/**
	 * Target directory: missing entries are created here and differing attributes are written
	 * here.
	 */
	protected DirectoryServer writeTo = new DirectoryServer();
	
	protected java.util.Date startTime = null;
	protected int numAttempts = 0;
	protected int numCompleted = 0;
	protected int numSame = 0;
	protected int numDifferent = 0;
	protected int numErrors = 0;
	protected String loadFromFile = null;
	protected boolean loadFromFileMode = false;

	// the list of netids to process
	protected List<String> netidsToProcess = new ArrayList<String>();

	// lower-cased names of attributes expected to differ from server to server, e.g. timestamps, PIN changes, etc.
	protected Set<String> ldapAttributesToIgnoreLowerCase = new HashSet<String>();

	public CopyRecordsToAnotherDirectory()
	{
	}

	public CopyRecordsToAnotherDirectory(String propertiesFile)
	{
		super(propertiesFile);
	}
	
	/**
	 * Only this constructor turns on file mode, and process() aborts without it, so a run needs
	 * both a properties file and a netid file.
	 */
	public CopyRecordsToAnotherDirectory(String propertiesFile, String fileOfNetids)
	{
		this(propertiesFile);
		loadFromFile = fileOfNetids;
		loadFromFileMode = true;
	}

	public String getReadDsUrl()
	{
		return readFrom.getLdapURL();
	}
	public String getReadDsUsername()
	{
		return readFrom.getLdapPrincipal();
	}
	public String getReadDsPassword()
	{
		return readFrom.getLdapCredential();
	}
	public void setReadDsUrl(String url) throws BadConfigException
	{
		readFrom.setLdapURL(url);
	}
	public void setReadDsUsername(String user)
	{
		readFrom.setLdapPrincipal(user);
	}
	public void setReadDsPassword(String pass)
	{
		readFrom.setLdapCredential(pass);
	}
	public String getWriteDsUrl()
	{
		return writeTo.getLdapURL();
	}
	public String getWriteDsUsername()
	{
		return writeTo.getLdapPrincipal();
	}
	public String getWriteDsPassword()
	{
		return writeTo.getLdapCredential();
	}
	public void setWriteDsUrl(String url) throws BadConfigException
	{
		writeTo.setLdapURL(url);
	}
	public void setWriteDsUsername(String user)
	{
		writeTo.setLdapPrincipal(user);
	}
	public void setWriteDsPassword(String pass)
	{
		writeTo.setLdapCredential(pass);
	}
	
	public List<String> getNetidsToProcess()
	{
		return netidsToProcess;
	}
	
	public void setNetidsToProcess(List<String> newRecs)
	{
		netidsToProcess = newRecs;
		logger.info("loaded this many netids to process: "+(newRecs==null?null:newRecs.size()));
	}
	
	
	public Set<String> getldapAttributesToIgnoreLowerCase()
	{
		return ldapAttributesToIgnoreLowerCase;
	}
	
	/**
	 * Replaces the set of ignored attribute names, not the netid list.
	 */
	public void setNetidsToProcess(Set<String> newAttrs)
	{
		ldapAttributesToIgnoreLowerCase = newAttrs;
	}

	/**
	 * Any exception is logged and reported as false rather than thrown, so process() stops before
	 * opening any connection.
	 */
	public boolean init()
	{
		try
		{
			startTime = new java.util.Date();
			logger.info("Start time="+startTime+", propertiesFile="+propertiesFileName);
			if (!super.init())
				throw new Exception("super.init(): returned false");
			// a server that the setters left unset is read from the settings, under the setter's name
			if (getReadDsUrl().isEmpty())
				setReadDsUrl(getProperties().getProperty("readDsUrl", ""));
			if (getReadDsUsername().isEmpty())
				setReadDsUsername(getProperties().getProperty("readDsUsername", ""));
			if (getReadDsPassword().isEmpty())
				setReadDsPassword(getProperties().getProperty("readDsPassword", ""));
			if (getWriteDsUrl().isEmpty())
				setWriteDsUrl(getProperties().getProperty("writeDsUrl", ""));
			if (getWriteDsUsername().isEmpty())
				setWriteDsUsername(getProperties().getProperty("writeDsUsername", ""));
			if (getWriteDsPassword().isEmpty())
				setWriteDsPassword(getProperties().getProperty("writeDsPassword", ""));
			// Both servers must answer before any counters are reset or any work starts.
			readFrom.ping();
			writeTo.ping();
			numAttempts = 0;
			numCompleted = 0;
			numErrors = 0;
			numSame = 0;
			numDifferent = 0;
			// Any list set before init() is discarded, so the netids always come from the file
			// loaded in process().
			netidsToProcess = new ArrayList<String>();
			// lazy-init the affiliation factory from our java .properties file
			Affiliation.lazyInitAffiliationFactoryFromProperties(getProperties());
			// attributes to ignore, stored lower-cased and trimmed
			String[] attrsToIgnore = {"modifyTimeStamp", "photo", "cornelledueestatusdt", "cornelledurecordstatusdt", "cornelleduPIN", "cornelleduPINCreationDt", "cornelleduPINstatus"};
			for (String attrNameToIgnore : attrsToIgnore)
			{
				// The set is never cleared, so calling init() again only re-adds the same names.
				ldapAttributesToIgnoreLowerCase.add(attrNameToIgnore.toLowerCase().trim());
			}
		} catch (Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
		return true;
	}

	/**
	 * Order is init, connect, ping, then load the file. Returns false if anything throws or if any
	 * single netid failed, and sends an email in both cases.
	 */
	public boolean process()
	{
		boolean ok = true;
		try
		{
			if (!init())
				throw new Exception("init() returned false; aborting...");
			persistentConnect();
			ping();
			if (!loadFromFileMode)
			{
				throw new Exception("didn't load netids from file ... i don't have any netids to process!");
			}
			else
			{
				// load our work items from our queue file - only once the ldap connections are established
				logger.info("Load from file mode - loading netids from file: "+loadFromFile+" ... ");
				setNetidsToProcess(this.parseListOfNetidsFromFile(loadFromFile));
			}
			processNetidsInQueue();
			java.util.Date endTime = new java.util.Date();
			// Whole seconds, truncated: 90500 ms gives 90.
			long elapsedSeconds = (endTime.getTime()-startTime.getTime())/1000;
			logger.info("Completed at "+endTime+" ("+elapsedSeconds+" seconds)");
			logger.info("Number of netids in queue: "+netidsToProcess.size());
			logger.info("Number of attempts: "+numAttempts);
			logger.info("Number successfully completed: "+numCompleted);
			logger.info("Number with no change to OU: "+numSame);
			logger.info("Number with OU change: "+numDifferent);
			logger.info("Number of errors: "+numErrors);
			if (numErrors > 0)
			{
				logger.info("Errors detected, sending Email notification");
				this.sendEmail(getClass()+" completed, but with errors: "+numErrors);
				ok = false;
			}
			logger.info("Completed, ok="+ok);
		} catch (Exception e) {
			logger.error("Unhandled exception: ", e);
			logger.info("Failed, sending Email notification");
			this.sendEmail(getClass()+" error: "+e);
			ok = false;
		}
		finally
		{
			// Runs even when init() or persistentConnect() failed part way.
			persistentClose();
		}
		return ok;
	}
	
	/**
	 * Ping the ldap servers to ensure they're up. Throws an exception if either server is down.
	 * @throws Exception
	 */
	public void ping() throws Exception
	{
		readFrom.ping();
		writeTo.ping();
	}
	
	/**
	 * Opens persistent connections to both ldap servers.
	 * @throws Exception
	 */
	public void persistentConnect() throws Exception
	{
		readFrom.persistentConnect();
		writeTo.persistentConnect();
	}
	
	public void persistentClose()
	{
		readFrom.persistentClose();
		writeTo.persistentClose();
	}

	
	// ---------------------------------------------------------------------------------------------------------------------
	// the actual business logic is here: where we find the changes and write them
	// ---------------------------------------------------------------------------------------------------------------------
	
	public void processNetidsInQueue()
	{
		logger.info("write directory entry from "+readFrom.getLdapURL()+" into "+writeTo.getLdapURL());
		for (String netid : netidsToProcess)
		{
			processNetid(netid);
		}
	}
	
	
	/**
	 * Each netid is isolated: any exception is counted in numErrors and the batch goes on. A netid
	 * increments either numCompleted or numErrors, never both.
	 */
	public void processNetid(String netid)
	{
		try
		{
			numAttempts++;
			
			// step 1: talk to the ldap servers; lookup this netid
			Attributes readFromAttrs = null;
			// NotFoundException leaves the attributes null, meaning "absent". Any other lookup
			// failure goes to the outer catch.
			try
			{
				SearchResult readRes = readFrom.lookupByNetidToDirectorySearchResult(netid);
				readFromAttrs = readRes.getAttributes();
			}
			catch (NotFoundException e) {}
			Attributes writeToAttrs = null;
			try
			{
				SearchResult writeRes = writeTo.lookupByNetidToDirectorySearchResult(netid);
				writeToAttrs = writeRes.getAttributes();
			}
			catch (NotFoundException e) {}
			
			
			// step 2: if it's missing from both directories, log it and move on
			if (readFromAttrs == null && writeToAttrs == null) 
			{
				logger.debug(netid+": missing from both directories");
				numSame++;
			}
			else if (readFromAttrs == null) 
			{
				// Entries that exist only in the target are never deleted. They are counted as
				// different and left alone.
				logger.warn(netid+": missing from readFromDs - skipping (rather than deleting)");
				numDifferent++;
			}
			else {
				
				// step 3: create a new record in the writeTo ldap server if it's missing there
				logger.info("-------- "+netid+" -------- ("+numAttempts+" of "+netidsToProcess.size()+")");
				if (writeToAttrs == null)
				{
					logger.info(netid+": missing from writeToDs ("+writeTo.getLdapURL()+"), creating it ...");
					
					// create a new PersonInfo object so we can call DirectoryServer.createSkeletalEntryForNetid()
					PersonInfo personInfo = new PersonInfo();
					// Under this branch readFromAttrs is non-null, because the missing-from-source
					// cases were handled above.
					personInfo.put("Netid", netid);
					// The source entry must carry givenName and sn; cornelledumiddlename is optional.
					// Attributes.get() returns null for an absent one, so a missing given name or
					// surname makes the call fail, no entry is created, and the netid is counted as an error.
					personInfo.addName(new Name((String)readFromAttrs.get("givenName").get(), readFromAttrs.get("cornelledumiddlename") == null ? null : (String)readFromAttrs.get("cornelledumiddlename").get(), (String)readFromAttrs.get("sn").get()));
					
					// here's where we actually write to ldap: DirectoryServer.createSkeletalEntryForNetid() takes the person and App Code
					writeTo.createSkeletalEntryForNetid(personInfo, this.getApplicationCode());
					
					// re-read the newly created entry
					SearchResult writeRes = writeTo.lookupByNetidToDirectorySearchResult(netid);
					// The new entry is re-read so the diff below runs against what the server
					// actually stored, not against an empty record.
					writeToAttrs = writeRes.getAttributes();
				}
				
				// step 4: conditionally write records to ldap
				ModificationItem[] mods = writeTo.newAndOldAttributesToModificationItems(withoutIgnoredAttributes(readFromAttrs), withoutIgnoredAttributes(writeToAttrs));
				// An empty array means the entries already match, so nothing is written and the
				// netid counts as same.
				if (mods.length > 0)
				{
					logger.info(netid+" - record different ("+mods.length+" attributes written)");
					writeTo.writeModificationsForNetid(mods, netid);
					numDifferent++;
				}
				else
				{
					numSame++;
				}
			}
			numCompleted++;
		} catch (Exception e) {
			logger.error(netid+" - error processing; failed: "+e, e);
			numErrors++;
		}
	}

	private Attributes withoutIgnoredAttributes(Attributes attrs) throws NamingException
	{
		Attributes copy = (Attributes)attrs.clone();
		NamingEnumeration<String> ids = attrs.getIDs();
		while (ids.hasMore())
		{
			String id = ids.next();
			if (ldapAttributesToIgnoreLowerCase.contains(id.toLowerCase().trim()))
				copy.remove(id);
		}
		return copy;
	}

	public int getNumErrors()
	{
		return numErrors;
	}

	public int getNumAttempts()
	{
		return numAttempts;
	}

	public int getNumCompleted()
	{
		return numCompleted;
	}

	public int getNumSame()
	{
		return numSame;
	}

	public int getNumDifferent()
	{
		return numDifferent;
	}
	
	/**
	 * Arguments are the properties file, then the netid file. With fewer than two, process()
	 * returns false.
	 */
	public static void main(String[] args)
	{
		CopyRecordsToAnotherDirectory me = null;
		if (args.length > 1)
			me = new CopyRecordsToAnotherDirectory(args[0], args[1]);
		else if (args.length > 0)
			me = new CopyRecordsToAnotherDirectory(args[0]);
		else
			me = new CopyRecordsToAnotherDirectory();
		
		boolean ok = me.process();
		System.out.println("All done. ok:"+ok);
	}
}
