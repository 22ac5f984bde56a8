/*
 * Disables and removes special mailbox accounts whose uid ends in "-mailbox" in the
 * cuEmailSpecialMailboxes OU. process makes two passes over the shared ldapDB connection. The
 * first pass searches the OU, collects matching uids into netIDsToProcess, closes the connection
 * and sorts the list. The second pass reconnects and, for each uid in sorted order, disables it in
 * Alias and AD, expires its MIT KDC principal and deletes its directory entry. main chooses the
 * properties file, runs init and process, and exits with 0 on success or 2000 otherwise.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/* This class will delete or disable special mailboxes, i.e. any account whose name ends in '-mailbox'
 */

public class DeleteSpecials extends Deprovision {
	
	/**
	 * Filled during the search pass and read during the update pass; it is never cleared, so a
	 * second process call on the same object would add to the earlier entries.
	 */
	protected List<String> netIDsToProcess = new ArrayList<String>();
	
	public DeleteSpecials() {
		super("Deprovisioning.properties");
		setApplicationCode("DD");
	}

	public DeleteSpecials(String propertiesFileName) {
		super(propertiesFileName);
		setApplicationCode("DD");
	}

	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		ok = super.init();
		return ok;
	}

	// populates a list of -mailbox netIDs and disables/deletes each of them
	
	protected boolean process() {
		boolean ok = true;		
		
		String method = programName + ".process: ";
		String netID = "";
		int entryCnt = 0;
		int errCnt = 0;
		int deleteCnt = 0;
		NamingEnumeration<SearchResult> ne = null;
		SearchResult sr = null;
		Attributes attrs = null;
		
		// Matches every entry that has a uid; the "-mailbox" suffix is checked in Java below,
		// since the filter does not test it.
		String filter = "(uid=*)";
		
		try {
			// The search base is set before connect and search run.
			ldapDB.setSearchBase("ou=cuEmailSpecialMailboxes");
			ldapDB.connect();
			ne = ldapDB.search( filter );
			while (ne.hasMore()) {
				sr = ne.next();
				entryCnt++;
				attrs = sr.getAttributes();
				netID = DirectoryAttributes.getAttributeValue( attrs, "uid" );
				if (netID.endsWith("-mailbox")) {
					netIDsToProcess.add(netID);
					if (netIDsToProcess.size() % 100 == 0) {
						System.out.println("Added " + netIDsToProcess.size() + " to list, value is " + netID);
					}
				}
			}
		} catch (FailedToConnectException e) {
			logger.error(method + "Failed to connect to Directory", e);
			ok = false;
		} catch (NamingException ne2) {
			logger.error(method + "Error reading search results", ne2);
			ok = false;			
		} catch (Exception e) {
			logger.error(method + "Failed to retrieve list of UIDs from Directory search");
			ok = false;
		} finally {
			logger.info(method + "Search completed, closing ldapDB connection");
			ldapDB.close();
		}
		
		if (ok) {
			logger.info(method + "Number of entries in OU: " + entryCnt);
			logger.info(method + "Number of -mailbox UIDs to delete/disable: " + netIDsToProcess.size());
			logger.info(method + "Number of read errors: " + errCnt);
			System.out.println(method + "Number of entries in OU: " + entryCnt);
			System.out.println(method + "Number of -mailbox UIDs to deleting/disable: " + netIDsToProcess.size());
			// Sorting makes the update pass handle uids in alphabetical order.
			Collections.sort(netIDsToProcess);			
		} else {
			System.err.println(method + "Directory search failed, see log for errors");
		}
		
		if (ok) {
			logger.info(method + "Reconnecting to Directory");
			try {
				ldapDB.connect();
			} catch (FailedToConnectException e1) {
				logger.error(method + "Failed to reconnect to Directory", e1);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Deleting/disabling " + netIDsToProcess.size() + " UIDs");
			entryCnt = 0;
			for (String iteratingNetID : netIDsToProcess) {
				netID = iteratingNetID;
				entryCnt++;
				if (entryCnt % 100 == 0) {
					System.out.println("Processing " + entryCnt + " of " + netIDsToProcess.size());
				}
				boolean thisNetIDOK = true;
				
				// A uid counts as an error if the Alias, KDC or directory step fails; a failed AD
				// step only logs a warning and changes no counter.
				logger.info(method + "Disabling " + netID + " in Alias");
				try {
					aliasDB.disableNetId(netID, "wrt1");
				} catch (Exception e) {
					logger.error(method + "Failed to disable " + netID + " in Alias");
					thisNetIDOK = false;
				}

				logger.info(method + "Disabling " + netID + " in AD");
				try {
					activeDirectory.disableEntry(netID);
				} catch (Exception e) {
					logger.warn(method + "Failed to disable " + netID + " in AD - proceeding");
				}

				logger.info(method + "Expiring " + netID + " in MIT KDC");
				try {
					mitKdc.expirePrinc(netID);
				} catch (Exception e) {
					logger.error(method + "Failed to expire " + netID + " in MIT KDC");
					thisNetIDOK = false;
				}

				// The uid goes through LdapDB.escapeForDn before being placed in a DN under the
				// same OU that was searched.
				String dirKey = "uid=" + LdapDB.escapeForDn(netID) + ",ou=" + "cuEmailSpecialMailboxes";
				logger.info(method + "Deleting " + dirKey + " in the Directory");
				try {
					ldapDB.delete(dirKey);
				} catch (NamingException e) {
					logger.error(method + "Failed to disable/delete " + netID);
					thisNetIDOK = false;
				}
				if (thisNetIDOK) { deleteCnt++; } else { errCnt++; }
				// The run stops at the sixth failed uid, leaving later uids untouched; uids
				// already handled keep their changes.
				if (errCnt > 5) {
					logger.error(method + "Terminating run after 5 failures");
					ok = false;
					break;
				}
			}
			// Closed only when the update pass ran.
			ldapDB.close();
		}
		
		logger.info("Disabled/deleted " + deleteCnt + " of " + netIDsToProcess.size() + " netIDs");
		
		return ok;
	}

	public static void main( String[] args ) {
		boolean ok = true;
		DeleteSpecials me = null;

		// Zero arguments use the default properties file and one argument names another; more than
		// one prints the usage and exits with 2000 without running init.
		if (args.length == 1) {
			me = new DeleteSpecials(args[0]);
		} else if (args.length == 0) {
			me = new DeleteSpecials();
		} else {
			System.err.println("Usage is " + DeleteSpecials.class.getName() + " [propertiesFilePath]");
			ok = false;
		}
		if (ok) {
			ok = me.init( );			
		}
		if (ok) {
			ok = me.process( );
		} else {
			System.err.println("Initialization failed, see log for details");
		}
		System.out.println("All done. ok:" + ok);
		if (ok) {
			System.exit( 0 );
		} else {
			System.exit( 2000 );
		}
	}
}
