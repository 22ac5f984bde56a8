/*
 * Compares each listed netid's record in two LDAP directories and counts how many match, differ or
 * fail; it only reads from both servers. process() calls init() to fill unset connection settings
 * from the properties, check both servers and reset the counters. It then opens persistent
 * connections, loads netids from the file given to the two-argument constructor, and runs
 * processNetid() on each in list order. processNetid() sorts out records missing from one or both
 * sides and compares the rest attribute by attribute, skipping the ignore set. The counters are
 * logged at the end, any error sends an email and makes the result false, and both connections are
 * closed in a finally block.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiffTwoDirectories extends BatchJob
{
	protected DirectoryServer ds1 = new DirectoryServer();
	protected DirectoryServer ds2 = new DirectoryServer();
	
	protected java.util.Date startTime = null;
	/**
	 * Every processNetid() call adds one to numAttempts and then exactly one to numCompleted or
	 * numErrors; every completed call also adds exactly one to numSame or numDifferent, so numSame
	 * + numDifferent == numCompleted.
	 */
	protected int numAttempts = 0;
	protected int numCompleted = 0;
	protected int numSame = 0;
	protected int numDifferent = 0;
	protected int numErrors = 0;
	protected String loadFromFile = null;
	/**
	 * Only the two-argument constructor sets this; process() refuses to run without it.
	 */
	protected boolean loadFromFileMode = false;

	// the list of netids to process
	protected List<String> netidsToProcess = new ArrayList<String>();

	// these attributes differ from server to server, e.g. timestamps, PIN changes, etc.,
	// so they are left out of the comparison (names stored lower-cased)
	protected Set<String> ldapAttributesToIgnoreLowerCase = new HashSet<String>();

	public DiffTwoDirectories()
	{
	}

	public DiffTwoDirectories(String propertiesFile)
	{
		super(propertiesFile);
	}
	
	public DiffTwoDirectories(String propertiesFile, String fileOfNetids)
	{
		this(propertiesFile);
		loadFromFile = fileOfNetids;
		loadFromFileMode = true;
	}

	public String getDs1Url()
	{
		return ds1.getLdapURL();
	}
	public String getDs1Username()
	{
		return ds1.getLdapPrincipal();
	}
	public String getDs1Password()
	{
		return ds1.getLdapCredential();
	}
	public void setDs1Url(String url) throws BadConfigException
	{
		ds1.setLdapURL(url);
	}
	public void setDs1Username(String user)
	{
		ds1.setLdapPrincipal(user);
	}
	public void setDs1Password(String pass)
	{
		ds1.setLdapCredential(pass);
	}
	public void setDs1AnonBindMode()
	{
		ds1.setAnonymousBindMode();
	}
	
	public String getDs2Url()
	{
		return ds2.getLdapURL();
	}
	public String getDs2Username()
	{
		return ds2.getLdapPrincipal();
	}
	public String getDs2Password()
	{
		return ds2.getLdapCredential();
	}
	public void setDs2Url(String url) throws BadConfigException
	{
		ds2.setLdapURL(url);
	}
	public void setDs2Username(String user)
	{
		ds2.setLdapPrincipal(user);
	}
	public void setDs2Password(String pass)
	{
		ds2.setLdapCredential(pass);
	}
	public void setDs2AnonBindMode()
	{
		ds2.setAnonymousBindMode();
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
	 * Despite its name, this overload replaces the ignore set; processNetid() looks names up
	 * lower-cased, so entries must be lower case to match.
	 */
	public void setNetidsToProcess(Set<String> newAttrs)
	{
		ldapAttributesToIgnoreLowerCase = newAttrs;
	}

	public boolean init()
	{
		try
		{
			startTime = new java.util.Date();
			logger.info("Start time="+startTime+", propertiesFile="+propertiesFileName);
			// The base class must initialise first, because the fallbacks below read
			// getProperties().
			if (!super.init())
				throw new Exception("super.init(): returned false");
			// a server that the setters left unset is read from the settings, under the setter's name
			if (getDs1Url().isEmpty())
				setDs1Url(getProperties().getProperty("ds1Url", ""));
			if (getDs1Username().isEmpty())
				setDs1Username(getProperties().getProperty("ds1Username", ""));
			if (getDs1Password().isEmpty())
				setDs1Password(getProperties().getProperty("ds1Password", ""));
			if (getDs2Url().isEmpty())
				setDs2Url(getProperties().getProperty("ds2Url", ""));
			if (getDs2Username().isEmpty())
				setDs2Username(getProperties().getProperty("ds2Username", ""));
			if (getDs2Password().isEmpty())
				setDs2Password(getProperties().getProperty("ds2Password", ""));
			// A failed ping throws, so init() logs it and returns false before the counters are
			// reset.
			ds1.ping();
			ds2.ping();
			numAttempts = 0;
			numCompleted = 0;
			numErrors = 0;
			numSame = 0;
			numDifferent = 0;
			// Any list given to setNetidsToProcess() before process() is dropped here; process()
			// always reloads the list from the file afterwards.
			netidsToProcess = new ArrayList<String>();
			// lazy-init the affiliation factory from our java .properties file
			Affiliation.lazyInitAffiliationFactoryFromProperties(getProperties());
			// attributes to leave out of the comparison, stored lower-cased and trimmed
			String[] attrsToIgnore = {"modifyTimeStamp", "photo", "cornelledueestatusdt", "cornelledurecordstatusdt", "cornelleduPIN", "cornelleduPINCreationDt", "cornelleduPINstatus"};
			// The ignore set is not cleared, so names a caller has already added stay in it;
			// adding a name twice has no effect on a set.
			for (String attrNameToIgnore : attrsToIgnore)
			{
				ldapAttributesToIgnoreLowerCase.add(attrNameToIgnore.toLowerCase().trim());
			}
		} catch (Exception e) {
			logger.error("init failed: "+e);
			return false;
		}
		return true;
	}

	public boolean process()
	{
		boolean ok = true;
		try
		{
			if (!init())
				throw new Exception("init() returned false; aborting...");
			// Connections are opened and checked before the netid file is read, so a server outage
			// fails the run before any parsing work.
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
			// Integer division drops the remainder, e.g. 1999 ms elapsed is logged as 1 second.
			long elapsedSeconds = (endTime.getTime()-startTime.getTime())/1000;
			logger.info("Completed at "+endTime+" ("+elapsedSeconds+" seconds)");
			logger.info("Number of netids in queue: "+netidsToProcess.size());
			logger.info("Number of attempts: "+numAttempts);
			logger.info("Number successfully completed: "+numCompleted);
			logger.info("Number with no change to OU: "+numSame);
			logger.info("Number with OU change: "+numDifferent);
			logger.info("Number of errors: "+numErrors);
			// The run still processes every netid; any per-netid error turns the overall result
			// false and sends one summary email.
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
			// This runs even when init() failed, so persistentClose() may be called on connections
			// that were never opened.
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
		ds1.ping();
		ds2.ping();
	}
	
	/**
	 * Opens persistent connections to both ldap servers.
	 * @throws Exception
	 */
	public void persistentConnect() throws Exception
	{
		ds1.persistentConnect();
		ds2.persistentConnect();
	}
	
	public void persistentClose()
	{
		ds1.persistentClose();
		ds2.persistentClose();
	}

	
	// ---------------------------------------------------------------------------------------------------------------------
	// the actual business logic is here: where we compare the two directories' records
	// ---------------------------------------------------------------------------------------------------------------------
	
	public void processNetidsInQueue()
	{
		logger.info("directory comparison: "+ds1.getLdapURL()+" -vs- "+ds2.getLdapURL());
		for (String netid : netidsToProcess)
		{
			processNetid(netid);
		}
	}
	
	
	public void processNetid(String netid)
	{
		try
		{
			numAttempts++;
			PersonInfo rec1 = null;
			try
			{
				// NotFoundException leaves the record null to mean absent; any other lookup
				// failure reaches the outer catch and counts as an error.
				rec1 = ds1.lookupSunOneAttributesByNetid(netid);
			}
			catch (NotFoundException e) {}
			PersonInfo rec2 = null;
			try
			{
				rec2 = ds2.lookupSunOneAttributesByNetid(netid);
			}
			catch (NotFoundException e) {}
			
			// A netid absent from both sides counts as the same, not as an error.
			if (rec1 == null && rec2 == null) 
			{
				logger.debug(netid+": missing from both directories");
				numSame++;
			}
			else if (rec1 != null && rec2 == null) 
			{
				logger.warn(netid+": missing from ds2");
				numDifferent++;
			}
			else if (rec2 != null && rec1 == null) 
			{
				logger.warn(netid+": missing from ds1");
				numDifferent++;
			}
			else {
				logger.info("-------- "+netid+" -------- ("+numAttempts+" of "+netidsToProcess.size()+")");
				int thisRecDiffs = 0;
				// The union of both records' attribute names is compared, so an attribute present
				// on only one side is still checked.
				Set<String> attrsToCompare = new HashSet<String>();
				for (Map.Entry<String,Attribute> thisEntry : rec1.getChildrenEntrySet())
				{
					attrsToCompare.add(thisEntry.getKey());
				}
				for (Map.Entry<String,Attribute> thisEntry : rec2.getChildrenEntrySet())
				{
					attrsToCompare.add(thisEntry.getKey());
				}
				for (String thisKey : attrsToCompare)
				{
					// Only lower-casing is applied here, with no trimming, so a name with
					// surrounding spaces would not be skipped.
					if (ldapAttributesToIgnoreLowerCase.contains(thisKey.toLowerCase()))
						continue;
					Attribute attr1 = rec1.getChild(thisKey);
					Attribute attr2 = rec2.getChild(thisKey);
					// An absent attribute compares as an empty string, and values are trimmed. For
					// example, "Smith " in ds1 against no attribute in ds2 compares "Smith" with
					// "" and counts as a difference, while a whitespace-only value against an
					// absent one counts as equal.
					String value1 = (attr1==null?"":attr1.allToString().trim());
					String value2 = (attr2==null?"":attr2.allToString().trim());
					if ((value1 == null && value2 != null) 
							|| (value2 == null && value1 != null)
							|| (!value1.equals(value2))) 
					{
						thisRecDiffs++;
						logger.info(netid+" - "+thisKey+": "+value1+" -vs- "+value2);
					}
				}
				// A record adds one to numDifferent however many attributes differ; the
				// per-attribute count only goes into the log.
				if (thisRecDiffs > 0)
				{
					logger.warn(netid+" - record different ("+thisRecDiffs+" attributes changed)");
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
	 * The arguments are the properties file and the netid file. With fewer than two, process()
	 * throws its "didn't load netids" exception, sends the error email and prints ok:false.
	 */
	public static void main(String[] args)
	{
		DiffTwoDirectories me = null;
		if (args.length > 1)
			me = new DiffTwoDirectories(args[0], args[1]);
		else if (args.length > 0)
			me = new DiffTwoDirectories(args[0]);
		else
			me = new DiffTwoDirectories();
		
		boolean ok = me.process();
		System.out.println("All done. ok:"+ok);
	}
}
