package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Update the name attributes of Directory entries from the
 * provisioning records in the IdM database
 */
public class LdapAttributeUpdateFromDB extends BatchJob {

	public static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Fourteen digits, year down to seconds, with no separators; used for the start and end
	 * timestamps.
	 */
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";

	protected LdapDB ldapDB;
	protected IdMgtDB idMgtDB;

	/**
	 * Constructor - load the properties file and set the application code
	 *
	 */
	public LdapAttributeUpdateFromDB()
	{
		super("LdapAttributeUpdateFromDB.properties");
		applicationCode = "CV";
	}

	/**
	 * Create established DB connection objects, verify validity
	 @return true if all init steps succeed, false if fatal error
	*/
	@Override
	public boolean init()
	{
		String method = programName + ".init: ";

		// The LdapDB and IdMgtDB are built only if the base init succeeded. Both read their
		// settings from myProperties.
		boolean ok = super.init();

		if(ok)
		{
			ldapDB = new LdapDB(myProperties);
			if(!ldapDB.isValid())
			{
				logger.error(method + "Instantiation of LdapDB failed");
				ok=false;
			}
		}

		if(ok)
		{
			// The application code set in the constructor is passed on to the IdM database.
			idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			if(!idMgtDB.isValid())
			{
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
				ok=false;
			}
		}
		return ok;
	}

	@Override
	public boolean process()
	{
		String method = programName + ".process: ";

		// what is the current date and time?
		Calendar cal = new GregorianCalendar();
	    SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
	    String runTime = timeSDF.format(cal.getTime());
	    System.out.println("Starting processing at timestamp " + runTime);
	    logger.info("Starting processing at timestamp " + runTime);

		boolean ok = true;
		// init() is called here, so main only has to construct the job and call process().
		ok = init();

		if(!ok)
		{
			System.err.println("Initialization failed - ending process method");
			logger.error("Initialization failed - ending process method");
			return ok;
		}


		// code variables
		int entryCnt = 0;  // records retrieved from the Directory
		int processCnt = 0;  // records that are attempted to process
		int attemptUpdCnt = 0; // records that have attempted updates -
								// Modifications packaged up to be used in the update
		int provRecCnt = 0; // count records where we have found a DB entry for a NetID
		int noProvRecCnt = 0;	// count records where we can't find a DB entry for the NetID
		int updateCnt = 0;	// count records actually updated
		int noChangeCnt = 0; // count records where no update was attempted,
						// presumably because Directory attribute values match DB values
		int updateErrCnt = 0; // count serious errors
		int netidFailCnt = 0; // records where there is a problem read the existing Directory record

		/*
         * Query Directory for all NetID values
         */
    	TreeSet<String> dirNetIDs = new TreeSet<String>();
        SearchControls ctls = new SearchControls();
		String searchFilter = "uid=*";
		try {


			logger.info(method + "Searching the Directory with filter " + searchFilter);
			System.out.println(method + "Searching the Directory with filter " + searchFilter);
			NamingEnumeration<SearchResult> nenum
			                = ldapDB.search(DirectoryAttributes.getPeopleOU(), searchFilter, ctls);
			logger.info(method + "Search has completed," +
					" storing results");
			System.out.println(method + "Search has completed," +
					" storing results");

			while(nenum.hasMore())
			{
				SearchResult entry = nenum.next();
				entryCnt += 1;
				Attributes attrs = entry.getAttributes();
				String netID = DirectoryAttributes.getAttributeValue(attrs, "uid");
				dirNetIDs.add(netID);
				// A progress line every 1000 stored NetIDs, e.g. at 1000, 2000, 3000.
				if(entryCnt % 1000 == 0)
				{
					System.out.println("Stored " + entryCnt + " NetIDs from the Directory");
				}

			}
			logger.info(method + "Retrieved " + entryCnt + " NetIDs from the Directory");
			System.out.println(method + "Retrieved " + entryCnt + " NetIDs from the Directory");

		}
		catch (Exception e)
		{
			ok = false;
			logger.error(method + "Directory search failed after retrieving " + entryCnt + " entries", e);
			System.err.println(method + "Directory search failed after retrieving " + entryCnt + "entries, terminating");
 			System.err.println(e);
		}

		// The TreeSet collapses repeated uid values, so a size smaller than entryCnt means some
		// NetID came back on more than one entry. In that case the run stops before any entry is
		// updated.
		if(entryCnt != dirNetIDs.size())
		{
			ok = false;
			logger.error(method + "entryCnt=" + entryCnt +
					" but dirNetIDs.size=" + dirNetIDs.size() + ", terminating");
			System.err.println(method + "entryCnt=" + entryCnt +
					" but dirNetIDs.size=" + dirNetIDs.size() + ", terminating");
 		}

		/*
		 *  After retrieving entries, close ldapDB and reconnect
		 */
		if(ok)
		{
			logger.info(method + "Closing and reconnecting ldapDB");
			try {
				// The per-NetID reads and updates run on a fresh connection. If reconnecting
				// fails, no entry is read back or changed.
				ldapDB.close();
				ldapDB.connect();
			} catch (FailedToConnectException e) {
				ok = false;
				logger.error(method + "Directory close and reconnect failed", e);
				System.err.println(method + "Directory close and reconnect failed, terminating");
				System.err.println(e);
				e.printStackTrace();
			}
		}

		/*
		 * main process loop through the NetIDs found in the Directory
		 */
		if(ok)
		{
			// who is on the list?
			logger.info(method + "Processing " + dirNetIDs.size() + " NetIDs");

			boolean netidOK = false;

			Iterator<String> dirNetIDIter = dirNetIDs.iterator();
			while(dirNetIDIter.hasNext())
			{
				String netID = dirNetIDIter.next();
				processCnt+= 1;
				// A progress line every 100 NetIDs processed.
				if(processCnt % 100 == 0)
				{
					// The check at 158 ensures entryCnt equals the number of NetIDs, so it is the
					// correct total here.
					System.out.println("Processing entry " + processCnt + " of " + entryCnt + ", netID is " + netID);
				}

				netidOK = true;

				// pull the entry for the NetID from the Directory
                Attributes attrs = null;
                LdapModifications mods = null;
                ProvisioningRecord dbRec = null;

                String ldapKey = null;
                try
                {
					// The same key is passed to the update at 329, so the write goes to the entry
					// that was read here.
					ldapKey = ldapDB.generateUIDKey(netID);
					attrs = ldapDB.getEntry(ldapKey);
					// The modifications are staged against the attributes just read. When
					// getModCount() is zero, nothing is written for this NetID.
					mods = new LdapModifications(attrs);

                }
                catch (NamingException ne)
                {
                	System.err.println("NamingException while retrieving record from the Directory for NetID " + netID);
                	logger.error("NamingException while retrieving record from the Directory for NetID " + netID, ne);
					ne.printStackTrace(System.err);
					netidOK = false;
					netidFailCnt += 1;
                }
                catch(Exception e)
                {
                	System.err.println("Exception while retrieving record for NetID " + netID);
                	e.printStackTrace(System.err);
                	logger.error("Exception while retrieving record from the Directory for NetID " + netID, e);
                	// Only a NamingException is treated as a problem with this one NetID, which is
                	// skipped and counted. Any other exception clears ok and ends the whole run
                	// after this iteration.
                	ok = false;
                }

              	/*
              	 * Process if the reading of the directory entry did not hit any
              	 * serious exception and netidOk is true
              	 */
              	if(ok && netidOK)
              	{
        				/*
        				 * retrieve the provisioning record for this NetID
        				 */
        			try
        			{
        				dbRec = idMgtDB.getProvisioningRecord(netID);
        				provRecCnt +=1;
        			}
        			catch(Exception e)
        			{
        				// A failed lookup is counted as a missing provisioning record, so DB
        				// errors also feed the early stop when more than half have no record.
        				logger.warn(method + "Error doing DB lookup for " + netID, e);
        				noProvRecCnt +=1;
        				netidOK = false;
        			}

        			/*
        			 * If no provisioning record, there's nothing to do.
        			 * have a bona fide provisioning record from the database,
        			 * update the Directory record
        			 */
        			String attrName = null;
        			if(netidOK)
        			{
        				try
        				{
        					/*
        					 * Change displayName to dbRec.getPref_name()
        					 */
    						attrName = "displayName";
    						// displayName and cn both take the preferred full name.
    						mods.setModification(attrName, dbRec.getPref_name());


    						/*
    						 * For any person record, everyone should have a preferred name
    						 * or else we have a problem
    						 */

    						attrName = "cn";
    						mods.setModification(attrName, dbRec.getPref_name());
    						attrName = "cornelleduprefgivenname";
    						mods.setModification(attrName, dbRec.getPref_first_name());
    						attrName = "cornelleduprefmiddlename";
    						mods.setModification(attrName, dbRec.getPref_middle_name());
    						attrName = "cornelleduprefsn";
        					mods.setModification(attrName, dbRec.getPref_last_name());
        					attrName = "cornelleduprefnamesuffix";
        					mods.setModification(attrName, dbRec.getPref_suffix());
        					/*
        					 * For some persons, there is no primary or legal name in the provisioning
        					 * record.  Here is where we need to consider whether to null out the entry
        					 * or not do anything.
        					 * It would be nice to use the null Attribute trick in cases
        					 * of connection failure
        					 */

        					attrName = "cornelledulegalname";
            				// The legal-name attributes and givenName, sn and the rest take the
            				// primary name fields, not the preferred ones.
            				mods.setModification(attrName, dbRec.getPri_name());
            				attrName = "givenName";
        					mods.setModification(attrName, dbRec.getPri_first_name());
        					attrName = "cornelledumiddlename";
        					mods.setModification(attrName, dbRec.getPri_middle_name());
        					attrName = "sn";
        					mods.setModification(attrName, dbRec.getPri_last_name());
        					attrName = "cornelledunamesuffix";
        					mods.setModification(attrName, dbRec.getPri_suffix());
        				}

        				catch(NamingException e)
        				{
        					// A failure while staging any one attribute counts against this NetID
        					// and also clears ok. The loop then breaks, so no more entries are
        					// updated.
        					logger.error("Exception in setting modification for NetID " + netID + " attribute " + attrName, e);
        					netidFailCnt+= 1;
        					netidOK = false;
        					ok = false;
        				}
        			}

              		/*
              		 * Finally, write the modifications to the Directory
              		 */
               		if(ok && mods.getModCount() > 0)
              		{
               			logger.info("Setting " + mods.getModCount() +
               					" attributes for NetID " + netID);

               			try
               			{
               				attemptUpdCnt += 1;
   							ldapDB.update(ldapKey, mods.packModifications());
   							updateCnt+= 1;
              			}
              			catch (NamingException ne)
              			{
              				System.err.println("NamingException updating Directory entry for NetID " + netID);
              				logger.error("NamingException updating Directory entry for NetID " + netID, ne);
              				ne.printStackTrace(System.err);
              				updateErrCnt+= 1;
              				ok = false;
              			}
              			catch(Exception e)
              			{
              				System.err.println("Exception updating Directory entry for NetID " + netID);
              				e.printStackTrace(System.err);
              				logger.error("Exception updating Directory entry for NetID " + netID, e);
              				updateErrCnt+= 1;
              				ok = false;
              			}
              		}
               		else
               		{
               			logger.info("NetID " + netID + " is on the list but no attributes are being updated");
               			System.out.println("NetID " + netID + " is on the list but no attributes are being updated");
               			noChangeCnt+=1;
               		}
              	}
              	// ok is cleared only by errors that should end the run. A missing record or a
              	// per-NetID read failure leaves it true and the loop goes on.
              	if(!ok)
              	{
              		System.err.println("Terminating because of errors");
              		break;
              	}

				/*
				 * break out of loop if too many netidFailCnt
				 */
              	if(netidFailCnt > 10 || updateErrCnt > 10)
              	{
              		System.err.println("Terminating because of failures to read or update Directory records");
              		logger.error("Terminating because of failures to read or update Directory records");
              		ok = false;
              		break;
              	}

              	/*
              	 * Another early termination target, stop once at least 100 have been
              	 * processed and more than half of them have no provisioning record
              	 */
              	if(processCnt >= 100 && noProvRecCnt > processCnt / 2)
              	{
					System.err.println("Terminating because of the first " + processCnt +
							" records " + noProvRecCnt + " have no database record");

					logger.error("Terminating because of the first " + processCnt +
							" records " + noProvRecCnt + " have no database record");

					ok = false;
              		break;
              	}
			}
		}
		/*
		 * Wrap it up, report the last time and counts
		 */

	    cal = new GregorianCalendar();
	    runTime = timeSDF.format(cal.getTime());
	    System.out.println("Finished processing at timestamp " + runTime);
	    System.out.println("Number of Directory records found: " + entryCnt);
	    System.out.println("Number of Directory records attempted to process: " + processCnt);
	    System.out.println("Number of Directory records unable to read back: " + netidFailCnt );
	    System.out.println("Number of Directory records with DB record: " + provRecCnt);
	    System.out.println("Number of Directory records with no DB record: " + noProvRecCnt );
	    System.out.println("Number of Directory records with attempted update: " + attemptUpdCnt );
	    System.out.println("Number of Directory records updated: " + updateCnt );
	    System.out.println("Number of records with no changes: " + noChangeCnt );
	    System.out.println("Number of serious errors: " + updateErrCnt );

	    logger.info("Finished processing at timestamp " + runTime);
	    logger.info("Number of Directory records found: " + entryCnt);
	    logger.info("Number of Directory records attempted to process: " + processCnt);
	    logger.info("Number of Directory records unable to read back: " + netidFailCnt );
	    logger.info("Number of Directory records with DB record: " + provRecCnt);
	    logger.info("Number of Directory records with no DB record: " + noProvRecCnt );
	    logger.info("Number of Directory records with attempted update: " + attemptUpdCnt );
	    logger.info("Number of Directory records updated: " + updateCnt );
	    logger.info("Number of records with no changes: " + noChangeCnt );
	    logger.info("Number of serious errors: " + updateErrCnt );

	    // The result is false if init, the search, the reconnect or any stop condition failed,
	    // even when some entries were already updated.
	    return ok;
	}

	public static void main(String[] args)
	{
		System.out.println("LdapAttributeUpdateFromDB");
		LdapAttributeUpdateFromDB me = new LdapAttributeUpdateFromDB();
		boolean success = me.process();
		System.out.println("All done, success=" + success);
	}



}
