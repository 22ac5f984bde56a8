/*
 * Finds every directory entry under the people OU that still carries any of a fixed list of
 * obsolete attributes and strips those attributes. `process` calls `init` to open the `LdapDB`,
 * then gathers the matching uids into a sorted set, then reconnects, then reads and updates each
 * entry in turn. Each phase runs only if the previous ones left `ok` true. Updating stops at the
 * first error or at the fourth entry that has nothing to remove. Counts are logged and printed
 * whether or not the run succeeded.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapAttributeDeletion extends BatchJob {

	public static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Fourteen digits, year down to second, used to stamp the start and finish of a run.
	 */
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Null until `init` succeeds; it is used for both the search and the updates.
	 */
	protected LdapDB ldapDB;
	
	public LdapAttributeDeletion() {
		super( "ProcessDirectoryChanges.properties" );
		applicationCode = "CV";
	}

	@Override
	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = super.init();
		if ( ok ) {
			// `ldapDB` is only created when the base initialisation succeeded, so a failed
			// `super.init()` leaves it null.
			ldapDB = new LdapDB( myProperties );
			if ( ! ldapDB.isValid() ) {
				logger.error( method + "Instantiation of LdapDB failed" );
				ok = false;
			}
		}
		return ok;
	}

	@Override
	public boolean process() {
		String method = programName + ".process: ";
		
		SimpleDateFormat dateSDF = new SimpleDateFormat( DATE_FORMAT );
		Calendar cal = new GregorianCalendar();
		dateSDF.format( cal.getTime() );

		SimpleDateFormat timeSDF = new SimpleDateFormat( TIME_FORMAT );
		String runTime = timeSDF.format( cal.getTime() );
		System.out.println( "Starting processing at timestamp " + runTime );
		logger.info( "Starting processing at timestamp " + runTime );
		
		boolean ok = true;

		// obsolete attributes to strip from every entry that still has them
		String[] attributesToRemove = { 
				"cornelleduPolicyAgreement",
				"cornelleduTARmessage",
				"cornelleduTARreturndt",
				"cornelleduacctdept1",
				"cornelleduacctdept2",
				"cornelleduactionreason1",
				"cornelleduactionreason2",
				"cornelleduaffilstatus",
				"cornelleduaffilstatusdt",
				"cornelledualumstatus",
				"cornelledualumstatusdt",
				"cornelledudefaultpo",
				"cornelledudeptdn1",
				"cornelledudeptdn2",
				"cornelleduemplclass1",
				"cornelleduemplclass2",
				"cornelleduemplrcdn1",
				"cornelleduemplrcdn2",
				"cornelleduemplstatus1",
				"cornelleduemplstatus2",
				"cornelledunamedtitle1",
				"cornelledunamedtitle2",
				"cornelledunamesuffixprofnl",
				"cornelledushowphoto",
				"cornelledushowphotodept",
				"cornelleduslip",
				"cornelledusoftfield1",
				"cornelledusrrsid",
				"cornelledussn",
				"cornelledutext"
		};
	
		// `process` runs `init` itself, so `main` only constructs the job and calls `process`.
		ok = init();
		if ( ! ok ) {
            System.err.println( "Initialization failed - ending process method" );
            logger.error( "Initialization failed - ending process method" );
            return ok;
		}

		TreeSet<String> dirNetIDs = new TreeSet<String>();

		// A default `SearchControls` returns all attributes with no count limit, using one-level
		// scope under the OU.
		SearchControls ctls = new SearchControls();

		NamingEnumeration<SearchResult> nenum;
		SearchResult entry;
		Attributes attrs;
		int entryCnt = 0;
		int tryCnt = 0;
		int updateCnt = 0;
		int noChangeCnt = 0;
		int errCnt = 0;

		// match any entry that has at least one of the attributes
    	StringBuffer sb = new StringBuffer();
    	// Builds an OR filter with one presence test per attribute, e.g. two attributes a and b
    	// give "(|(a=*)(b=*))".
    	sb.append( "(|");
    	for( int i=0; i<attributesToRemove.length; i++ ) {
    		sb.append( "(" );
    		sb.append( attributesToRemove[i] );
    		sb.append( "=*)" );
    	}
    	sb.append( ")");
    	String searchFilter = sb.toString();
		
		try {

			logger.info( method + "Searching the Directory with filter " + searchFilter );
			System.out.println( method + "Searching the Directory with filter " + searchFilter );
			nenum = ldapDB.search( DirectoryAttributes.getPeopleOU(), searchFilter, ctls );
			logger.info( method + "Search has completed, storing results" );
			System.out.println( method + "Search has completed, storing results" );
			// The whole result set is read into the sorted set before any entry is changed, so
			// updates never run while the search enumeration is still open.
			while ( nenum.hasMore() ) {
				entry = nenum.next();
				entryCnt += 1;
				attrs = entry.getAttributes();
				String netID = DirectoryAttributes.getAttributeValue( attrs, "uid" );
				dirNetIDs.add( netID );
				if ( entryCnt % 1000 == 0 ) {
					System.out.println( "Stored " + entryCnt + " NetIDs from the Directory" );
				}
			}
			logger.info( method + "Retrieved " + entryCnt + " NetIDs from the Directory" );
			System.out.println( method + "Retrieved " + entryCnt + " NetIDs from the Directory" );
		
		} catch ( Exception e ) {
		    ok = false;
            logger.error( method + "Directory search failed after retrieving " + entryCnt + " entries", e );
            System.err.println( method + "Directory search failed after retrieving " + entryCnt + "entries" + ", terminating" );
			System.err.println( e );
		}

		// A mismatch means some uid appeared on more than one entry, since the set keeps one copy.
		// For example, 10 entries with 9 distinct uids stops the run.
		if ( entryCnt != dirNetIDs.size() ) {
		    ok = false;
            logger.error( method + "entryCnt=" + entryCnt + " but dirNetIDs.size=" + dirNetIDs.size() + ", terminating" );
            System.err.println( method + "entryCnt=" + entryCnt + " but dirNetIDs.size=" + dirNetIDs.size() + ", terminating" );
		}
		
		if ( ok ) {
			logger.info( method + "Closing and reconnecting ldapDB" );
		    try {
				// The search connection is closed and reopened so the update phase starts on a new
				// connection. A connect failure ends the run before any change is made.
				ldapDB.close();
				ldapDB.connect();
			} catch ( FailedToConnectException e ) {
			    ok = false;
	            logger.error( method + "Directory close and reconnect failed", e );
	            System.err.println( method + "Directory close and reconnect failed" + ", terminating" );
				System.err.println( e );
				e.printStackTrace();
			}
		}

		String ldapKey = null;
		
		if ( ok ) {
		    logger.info( method + "Processing " + dirNetIDs.size() + " NetIDs" );
			boolean netidOK = false;
			// Entries are processed in the set's alphabetical uid order, not in search order.
			for ( String netID : dirNetIDs ) {

				tryCnt += 1;

				if ( tryCnt % 100 == 0 ) 
					System.out.println( "Processing entry " + tryCnt + " of " + entryCnt + ", netID is " + netID );

				try {
					ldapKey = ldapDB.generateUIDKey( netID );
					// The entry is re-read by its uid key, so removals are based on its current
					// attributes rather than the search snapshot.
					attrs = ldapDB.getEntry( ldapKey );

					LdapModifications mods = new LdapModifications( attrs );

					// set up the attributes to remove
					for( int i=0; i<attributesToRemove.length; i++ ) {
						// A removal is queued only for attributes the entry still has.
						Attribute attr = attrs.get( attributesToRemove[i] );
						if ( attr != null ) {
							mods.removeAttribute( attributesToRemove[i] );
						}
					}

					if ( mods.getModCount() > 0 ) {

						logger.info( "Removing " + mods.getModCount() + " attributes for NetID: " + netID );
						ldapDB.update( ldapKey, mods.packModifications() );
						updateCnt += 1;

					} else {
						// This entry matched the filter during the search but no longer has any
						// listed attribute, so it is counted as unchanged.
						logger.info( "NetID: " + netID + " is on the list but no attributes are being removed" );
						System.err.println( "NetID: " + netID + " is on the list but no attributes are being removed" );
						noChangeCnt += 1;
					}

				} catch ( NamingException ne ) {
	    			System.err.println( "NamingException while processing record from the Directory for NetID " + netID );
	    			logger.error( "NamingException while processing record from the Directory for NetID " + netID, ne );
	    			ne.printStackTrace( System.err );
	    			ok = false;
				} catch ( Exception e ) {
					System.err.println( "Exception while processing record for NetID " + netID );
					e.printStackTrace( System.err );
					logger.error( "Exception while processing record from the Directory for NetID " + netID, e );
		    		ok = false;
				}
			
				// A fourth unchanged entry stops the loop; up to three are tolerated.
				if ( noChangeCnt > 3 ) {
					System.err.println( "Terminating after " + tryCnt + " entries because noChangeCnt=" + noChangeCnt + ", should be 0" );
					break;
				}

				// A single failed read or update ends the run, and the entries after it in the set
				// are left untouched.
				if ( !ok ) {
					System.err.println( "Terminating because of errors" );
					break;
				}

			}
		}
		// The summary below is printed for failed and partial runs too. `entryCnt` counts search
		// matches, while `updateCnt` plus `noChangeCnt` counts only the entries actually reached.
		cal = new GregorianCalendar();
		runTime = timeSDF.format( cal.getTime() );
		System.out.println( "Finished processing at timestamp " + runTime );
		System.out.println( "Number of Directory records found with obsolete attributes: " + entryCnt );
		System.out.println( "Number of records updated: " + updateCnt );
		System.out.println( "Number of records not updated: " + noChangeCnt );
		logger.info( "Finished processing at timestamp " + runTime );
		logger.info( "Number of Directory records found with obsolete attributes: " + entryCnt );
		logger.info( "Number of records updated: " + updateCnt );
		logger.info( "Number of records not updated: " + noChangeCnt );
		return ok;
	}

	public static void main( String[] args) {
		System.out.println( "LdapAttributeDeletion" );
		LdapAttributeDeletion me = new LdapAttributeDeletion();
		// The result is only printed; it does not set the process exit status.
		boolean success = me.process();
		System.out.println( "All done, success=" + success );
	}
}
