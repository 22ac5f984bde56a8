/*
 * Syncs directory users' proxy addresses into a database and copies each user's primary address
 * into a second directory. main() runs process() once per initial letter of cn, setting cnStart
 * before each call. process() calls init(), which does its setup only on the first successful
 * call. It then pages through an LDAP search, using parseControls() to get the cookie for the next
 * page. For each entry it compares the directory's non-x500 addresses with the stored ones and
 * adds, deletes or replaces them, then calls updateSunONE(). finish() closes the shared directory
 * context and database handle once, after all letters.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProxyAddress;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.util.Common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * State is shared across process() calls: main() sets cnStart before each call, and nothing resets
 * the counters or pageNum, so their totals build up across letters.
 */
public class ProcessAD extends BatchJob {
	
	/**
	 * The JDK's JNDI LDAP provider factory, passed as INITIAL_CONTEXT_FACTORY when init() builds
	 * the directory context.
	 */
	protected static final String CONTEXT_FACTORY_CLASS = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * Prefix for the cn search filter; with the empty default the filter becomes cn=* and matches
	 * every user under the search base.
	 */
	protected String cnStart = "";
	/**
	 * Opened once in init(), reused by every process() call, and closed in finish().
	 */
	protected LdapContext dirContext = null;
	/**
	 * Entries requested per page; init() lowers this to 10 for the dev config.
	 */
	protected int pageSize = 500;
	/**
	 * Counts pages across all letters and is only used in debug logging.
	 */
	protected int pageNum = 0;
	
	// Statistical counters
	protected int inCnt = 0;
	/**
	 * Add, replace and error counts go up once per NetID, not once per address, so one replaced
	 * list of five addresses adds 1 to proxyAddressReplaceCnt.
	 */
	protected int proxyAddressAddCnt = 0;
	protected int proxyAddressReplaceCnt = 0;
	protected int proxyAddressDeleteCnt = 0;
	protected int proxyAddressErrCnt = 0;
	protected int sunOneErrCnt = 0;
	/**
	 * In the code shown this only appears in the failure email body.
	 */
	protected int minimumRecordCount = 250;

	// Search base - set from the config in init()
	protected String AD_SEARCH_BASE = "ou=cuniv,dc=campus,dc=example";

	/**
	 * Both handles are built in init() from the loaded properties; finish() releases only idMgtDB.
	 */
	protected IdMgtDB idMgtDB = null;
	protected LdapDB ldapDB = null;

	/**
	 * Holds the result of the last full init(); once true, later init() calls return at once, and
	 * while false the next process() call repeats the whole setup.
	 */
	protected boolean valid = false;


	/**
	 * Uses Provisioning.properties as the properties file.
	 */
	public ProcessAD() {
		this("Provisioning.properties");
		this.applicationCode = "AD";		
	}

	/**
	 * applicationCode "AD" is later handed to IdMgtDB in init().
	 */
	public ProcessAD(String propertiesFile) {
		super(propertiesFile);
		this.applicationCode = "AD";		
	}
	
	/**
	 * Both branches build the same filter and differ only in logging; for cnStart "b" it is
	 * (&(cn=b*)(objectclass=user)(!(cn=ga.*))), which leaves out users whose cn starts with "ga.".
	 */
	protected String getSearchFilter() {
		String filter = "";		
		if (this.cnStart.trim().length() == 0) {
			this.logger.info("ProcessAD.getSearchFilter: No cnStart specified");
			filter = "(&(cn=" + cnStart + "*)(objectclass=user)(!(cn=ga.*)))";
		} else {
			this.logger.info("ProcessAD.getSearchFilter: cnStart=" + this.cnStart + ", adding CN to search filter");
			filter = "(&(cn=" + this.cnStart + "*)(objectclass=user)(!(cn=ga.*)))";
		}
		this.logger.info("ProcessAD.getSearchFilter: search filter=" + filter);
		return filter;
	}

	/**
	 * Runs in a fixed order: base setup, search base chosen by config, database handle, LDAP
	 * handle, then the directory context with a paging control. Each step after a failure is
	 * skipped, except the directory context, which is built anyway.
	 */
	public boolean init() {
		String method = this.programName + ".init: ";
		// Repeat calls return here without touching anything. In main() the directory context and
		// both database handles from the first call are reused for every letter; process() resets
		// the paging control.
		if (this.valid) {
			this.logger.warn(method + "Object has already been initialized");
			return this.valid;
		}
		boolean ok = super.init();
		if (ok) {
			this.logger.info(method + "Settings successfully loaded at " + Common.getTimeStamp(new Date()) + " for config=" + this.config);
			// Only "dev", "test" and "prod" are accepted; any other value, or none, fails init.
			if (this.config == null) {
				this.logger.error(method + "Config property not found, unable to determine search base");
				ok = false;
			} else if (this.config.equals("dev")) {
				this.AD_SEARCH_BASE = "ou=cuniv,dc=idm,dc=cit,dc=campus,dc=example";
				this.pageSize = 10;
			} else if (this.config.equals("test")) {
				this.AD_SEARCH_BASE = "ou=CUniv,dc=mtroot1,dc=campus,dc=example";
			} else if (this.config.equals("prod")) {
				this.AD_SEARCH_BASE = "ou=CUniv,dc=campus,dc=example";
			} else {
				this.logger.error(method + "Config is invalid, unable to determine search base");
				ok = false;
			}
			this.logger.info(method + "AD_SEARCH_BASE=" + this.AD_SEARCH_BASE + " pageSize=" + this.pageSize);
		}
		if (ok) {
			// Prep the database access
			this.idMgtDB = new IdMgtDB();
			this.idMgtDB.setApplicationCode(this.applicationCode);
			this.idMgtDB.setProperties(this.myProperties);
			if (!this.idMgtDB.isValid()) {
				this.logger.error(method + "IdMgtDB instantiation failed");
				ok = false;
			}
		}
		if (ok) {
			// Create a reference to our LDAP implementation
			this.ldapDB = new LdapDB(this.myProperties);
			if (!this.ldapDB.isValid()) {
				this.logger.error(method + "Instantiation of LdapDB failed");
				ok = false;
			}
		}
		// Prep the LDAP interface
	    Hashtable<String,String> ldapEnv = new Hashtable<String,String>();
	    ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_CLASS);
	    String adURL = this.myProperties.getProperty("ADURL", "");
	    ldapEnv.put(Context.PROVIDER_URL, adURL);
	    // An ldaps: URL also sets the security protocol to ssl.
	    if (adURL.contains("ldaps:")) {
		    ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
	    }
	    ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
	    // Hashtable does not accept null values, so if ADPrincipal or ADCredential is missing, put
	    // throws NullPointerException, which is not caught here.
	    ldapEnv.put(Context.SECURITY_PRINCIPAL, this.myProperties.getProperty("ADPrincipal"));
	    ldapEnv.put(Context.SECURITY_CREDENTIALS, this.myProperties.getProperty("ADCredential"));
	    try {
		    this.dirContext = new InitialLdapContext(ldapEnv, null);
		    // A critical paged-results control makes the server honour paging or reject the
		    // search.
		    Control[] ctls = {new PagedResultsControl(this.pageSize, true)};
		    this.dirContext.setRequestControls(ctls);
	    } catch (NamingException e) {
			this.logger.error(method + "instantiating the DirContext threw Exception", e);
			ok = false;
		} catch (IOException ioe) {
			this.logger.error(method + "Setting request controls on the DirContext threw IOException", ioe);
			ok = false;
		}
		// Stored so that only a successful init() is skipped on later calls.
		this.valid = ok;
		return ok;
	}

	/**
	 * Call once, after the last process() call, because it closes the context and drops idMgtDB.
	 */
	public boolean finish() {
		String method = this.programName + "finish: ";
		boolean valid = super.finish();
		this.closeDirContext();
		this.idMgtDB.finish();
		this.idMgtDB = null;
		return valid;
	}

	/**
	 * The null check means a second call does nothing, and the field is cleared even if close()
	 * throws.
	 */
	protected void closeDirContext() {
		if (this.dirContext != null) {
			try {
				this.dirContext.close();
			} catch (NamingException e) {
				this.logger.error(this.programName + ".closeDirContext: close() threw Exception", e);
			}
			this.dirContext = null;
		}
	}

	
	/**
	 * Handles one cn prefix: it searches page by page, reconciles each entry's addresses with the
	 * database, logs running totals, and sends email on failure.
	 */
	public boolean process() {
		String method = this.programName + ".process: ";
		this.logger.info(method);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date date = new Date();
		String currentTimeStamp = sdf.format(date);
		this.logger.info(method + "started at " + currentTimeStamp);
		String attrsToReturn[] = {"cn","proxyAddresses","modifyTimeStamp"};
		// After the first success this returns straight away and reuses the open context and
		// handles.
		boolean ok = this.init();
		if (!ok) 
			this.logger.error(method + "Initialization failed - processing terminated");
		if (ok) {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctls.setReturningAttributes(attrsToReturn);
			String filter = this.getSearchFilter();
			this.logger.debug(method + "AD_SEARCH_BASE=" + this.AD_SEARCH_BASE);
			this.logger.debug(method + "Filter=" + filter);
			this.logger.info(method + "Searching the Directory using filter " + filter + " against base " + this.AD_SEARCH_BASE);
	        SearchResult entry = null;
	        Attributes attrs = null;
	        Attribute attr = null;
	        
	        byte[] cookie = null;
			try {
				// Each letter's search starts at its first page, whatever cookie an earlier letter left.
				this.dirContext.setRequestControls(new Control[] {new PagedResultsControl(this.pageSize, Control.CRITICAL)});
				// The first page is always fetched; the loop goes on while the server returns a
				// non-empty cookie.
				do {
			        NamingEnumeration<SearchResult> nenum = this.dirContext.search(this.AD_SEARCH_BASE, filter, ctls);
			        this.pageNum++;
					this.logger.debug(method + "Processing search results, page number=" + this.pageNum);
			        while (nenum.hasMore()) {
			        	entry = nenum.next();
			        	this.inCnt++;
			        	this.logger.debug("Processing entry " + this.inCnt);
			        	String netID = null;
			        	String dirStatus = "";
			        	ArrayList<ProxyAddress> newProxyAddresses = new ArrayList<ProxyAddress>();
			        	ArrayList<ProxyAddress> oldProxyAddresses = new ArrayList<ProxyAddress>();
			        	ProxyAddress pa = null;
			        	String primaryProxy = "";

			        	// Get attributes
			        	attrs = entry.getAttributes();

			        	// Get NetID
			        	attr = attrs.get("cn");
			        	// If cn is missing, netID stays null and is passed as is to the database
			        	// and SunONE calls.
			        	if ( attr != null )
			        		netID = (String)attr.get();

			        	// Get ProxyAddresses
			        	attr = attrs.get("proxyAddresses");
			            if (attr != null) {
				        	NamingEnumeration ne = attr.getAll();
				        	if (ne != null) {
				        		while (ne.hasMore()) {
				        			String address = (String)ne.next();
				        			String protocol = "";
				        			String addr = "";
				        			// The value is split at the first colon: "SMTP:jdoe@x" gives
				        			// protocol "SMTP" and address "jdoe@x". With no colon both
				        			// stay empty, and the entry is still kept because "" is not
				        			// x500.
				        			int i = address.indexOf(":");
				        			if (i > -1) {
				        				addr = address.substring(i + 1);
				        				protocol = address.substring(0, i);
				        			}
				        			// x500 addresses are skipped
			        				if (!protocol.toLowerCase().equals("x500")) {
				        				pa = new ProxyAddress();
			        					pa.setNetID(netID);
				        				pa.setAddress(addr);
				        				// A protocol with any upper-case letter marks the primary:
				        				// "SMTP" is primary and "smtp" is not. If several are
				        				// upper case, primaryProxy ends up as the last one.
				        				if (!protocol.equals(protocol.toLowerCase())) {
				        					pa.setPrimary(true);	// The primary proxy has an upper case protocol prefix.
				        					primaryProxy = addr;
				        					this.logger.debug(method + "Found primary proxy address " + primaryProxy + " for NetID " + netID);
				        				}else {
				        					
				        					pa.setPrimary(false);
				        				}
				        				newProxyAddresses.add(pa);
				        			}
				        		}
				        	}
			            } else {
			            	this.logger.info(method + "No proxyAddresses attribute for " + netID + ", will delete any existing addresses from db");
			            }
		            	// If the lookup throws, oldProxyAddresses stays the empty list, so the
		            	// entry takes the add path below.
		            	try {
		            		oldProxyAddresses = this.idMgtDB.getProxyAddresses(netID);
		            	} catch (Exception ex) {
		            		this.logger.info(method + "Error getting proxy addresses from database, will attempt to write all", ex);
		            	}
		            	// Compare the directory's addresses with those in the database
		            	// and bring the database up to date.
		            	boolean dbok = true;
		            	// Old empty and new non-empty: write. Both empty: skip. Old non-empty and
		            	// new empty: delete. Same size: compare, then replace if they differ.
		            	// Different size: delete, then write.
		            	if (oldProxyAddresses.size() == 0) {
		            		// The old address list is empty.
		            		// Add to database.
		            		if(newProxyAddresses.size() > 0)
		            		{
			            		this.logger.info(method + "No old proxy addresses, adding proxy addresses for " + netID);
			            		try {
			            			dbok = this.idMgtDB.writeProxyAddresses(newProxyAddresses);
			            		} catch (Exception e) {
			            			this.logger.error(method + "Error writing proxy addresses for NetID " + netID, e);
			            			dbok = false;
			            		}
			            		if (dbok)
			            			this.proxyAddressAddCnt++;
			            		else
			            			this.proxyAddressErrCnt++;
		            		} else
		            		{
		            			this.logger.debug(method + "No new or old proxy addresses for " + netID + " - skipping");
		            		}
		            	} else {
			            	// Failures on this path are logged at info level and are not added to
			            	// proxyAddressErrCnt.
			            	if (newProxyAddresses.size() == 0) {
			            		// The new proxyAddresses attribute was empty.  
			            		// Delete anything existing in the database
			            		this.logger.info(method + "No new proxy addresses, deleting proxy addresses for " + netID);
			            		try {
			            			dbok = this.idMgtDB.deleteProxyAddresses(netID);
			            			// This counts any delete call that did not throw, whatever
			            			// value it returned.
			            			this.proxyAddressDeleteCnt++;
			            		} catch (Exception e) {
			            			dbok = false;
			            			this.logger.info(method + "Error deleting proxy addresses for NetID " + netID, e);
			            		}
			            	} else if (newProxyAddresses.size() == oldProxyAddresses.size()) {
			            		// We had an old set and a new one of the same size
			            		// Compare them to see if we are sure they are identical
			            		boolean same = true;
			            		Iterator<ProxyAddress> newIt = newProxyAddresses.iterator();
			            		while (newIt.hasNext()) {
			            			ProxyAddress newPA = newIt.next();
			            			boolean found = false;
			            			Iterator<ProxyAddress> oldIt = oldProxyAddresses.iterator();
			            			while (oldIt.hasNext()) {
			            				ProxyAddress oldPA = oldIt.next();
			            				if (newPA.getAddress().equals(oldPA.getAddress())) {
			            					// We found a match, no need to continue the loop hunting for it
			            					found = true;
			            					break;
			            				}
			            			}
			            			if (!found) {
			            				same = false;
			            				break;	// ... because we got a mismatch
			            			}
			            		}
			            		if (same) {
			            			// Since we found matches for all our new against the old one, we don't need to do anything
			            			this.logger.debug(method + "Proxy addresses exist and have not changed for " + netID);		            			
			            		} else {
			            			// Otherwise, we had changes, so we need to delete the old set and write the new one.
				            		try {
				            			this.logger.info(method + "Replacing proxy addresses for " + netID);		            			
				            			dbok = this.idMgtDB.deleteProxyAddresses(netID);
				            			// The write runs only after a successful delete, so a
				            			// failed delete leaves the old rows in place.
				            			if (dbok) {
				            				dbok = this.idMgtDB.writeProxyAddresses(newProxyAddresses);
				            			} else {
				            				this.logger.error(method + "Failed to delete proxy addresses for NetID " + netID);
				            			}
				            		} catch (Exception e) {
				            			dbok = false;
				            			this.logger.error(method + "Failed to replace proxy addresses for NetID " + netID, e);
				            		}
				            		if (dbok)
				            			this.proxyAddressReplaceCnt++;
					            	else
				            			this.proxyAddressErrCnt++;
			            		}
			            	} else {
			            		// The counts differ, so replace the old set with the new one
			            		this.logger.info(method + "Had " + oldProxyAddresses.size() + " proxyAddresses, now has " + newProxyAddresses.size() + ", replacing proxy addresses for " + netID);
			            		try {
			            			// Same delete-then-write order as the replace above; a false
			            			// delete skips the write and counts as an error.
			            			dbok = this.idMgtDB.deleteProxyAddresses(netID);
			            			if (dbok) {
			            				dbok = this.idMgtDB.writeProxyAddresses(newProxyAddresses);
			            			}
			            		} catch (Exception e) {
			            			this.logger.info(method + "Error writing proxy addresses for NetID " + netID, e);
			            			dbok = false;
			            		}
			            		if (dbok)
			            			this.proxyAddressReplaceCnt++;
			            		else
			            			this.proxyAddressErrCnt++;
			            	}		            	
		            	}
		            	
		            	// Called for every entry, whatever the database outcome, and with an empty
		            	// primaryProxy when no protocol was upper case.
		            	this.updateSunONE(netID, primaryProxy);
		  
			        }
			        // Examine the paged results control response
			        cookie = parseControls(this.dirContext.getResponseControls());
			        // Re-activate paged results
			        this.dirContext.setRequestControls(new Control[] {new PagedResultsControl(this.pageSize, cookie, Control.CRITICAL)});
			    } while (cookie != null && cookie.length > 0);
			} catch (NamingException ne) {
				// A naming or IO error ends this letter's paging; entries already handled stay
				// written and counted.
				this.logger.error(method + "NamingException while processing records from the Directory, inCnt=" + this.inCnt, ne);
				ne.printStackTrace(System.err);
				ok = false;
			} catch (IOException ioe) {
				this.logger.error(method + "Setting request controls on the DirContext threw IOException, inCnt=" + this.inCnt, ioe);
				ioe.printStackTrace(System.err);
				ok = false;
			}
			this.logger.debug(method + "Finished rocessing search results");
		}
		this.logger.info(method + "Batch completed at " + Common.getTimeStamp(new Date()) + ", " + this.inCnt + " records read");
		this.logger.info(method + "There were " + this.proxyAddressAddCnt + " ProxyAddress records added");
		this.logger.info(method + "There were " + this.proxyAddressReplaceCnt + " ProxyAddress records replaced");
		this.logger.info(method + "There were " + this.proxyAddressDeleteCnt + " ProxyAddress records deleted");
		this.logger.info(method + "There were " + this.proxyAddressErrCnt + " ProxyAddress write failures");
		this.logger.info(method + "There were " + this.sunOneErrCnt + " SunONE write failures");
		// Counters build up across letters, so a later letter's check uses totals; for example 40
		// reads in "a" and 40 failed writes in "b" make errors equal reads and trigger the email.
		if (!ok || 
			(this.inCnt > 0 && this.proxyAddressErrCnt == this.inCnt)) {
			StringBuffer body = new StringBuffer();
			body.append(this.programName + ": Job failed at " + Common.getTimeStamp(new Date()) + " for config=" + this.config);
			body.append("\n\n");
			body.append("Minimum record count setting=" + this.minimumRecordCount);
			body.append("\n\n");
			body.append("Number of lines read=" + this.inCnt);
			body.append("\n\n");
			body.append("Number of writes failed=" + this.proxyAddressErrCnt);
			this.sendEmail(body.toString());
		}
		
		return ok;
		
	}

	
	/**
	 * The primary address is written only if generateUIDKey(netID) names an existing entry; any
	 * exception, including one from the lookup, is logged and counted in sunOneErrCnt instead of
	 * stopping the batch.
	 */
	private void updateSunONE(String netID, String primaryProxy) {
		String method = this.programName + "updateSunONE: ";		
		try {
			if (this.ldapDB.exists(this.ldapDB.generateUIDKey(netID))) {
				// Replace the mail subdomain in the primary email with the main domain
				if(primaryProxy.endsWith("@mail.campus.example")) {
					primaryProxy = primaryProxy.replace("@mail.campus.example", "@campus.example");
				}
				
				this.ldapDB.update(this.ldapDB.generateUIDKey(netID), "cornelleduprimaryemail", primaryProxy);
			}else {
				this.logger.warn(method + "No entry in SunONE directory for NetID " + netID);
			}			
		} catch (Exception ne) {
			this.logger.error(method + "Failed to set " + "cornelleduprimaryemail" + " for " + netID + " in SunONE Directory", ne);
			this.sunOneErrCnt++;
		}
	}

	
	// Grab the cookie object from the paged results control response
	public static byte[] parseControls(Control[] controls) throws NamingException {

		// Uses the cookie of the first PagedResultsResponseControl. With no controls, no such
		// control, or a null cookie it returns an empty array, which ends process()'s paging loop.
		byte[] cookie = null;
		if (controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc =(PagedResultsResponseControl)controls[i];
					cookie = prrc.getCookie();
					break;
				}
			}
		}

		return (cookie == null) ? new byte[0] : cookie;
	}


	/**
	 * Optional args give the first and last letter, inclusive; only the first character is used,
	 * lower-cased, so "Cx" "F" runs c through f. An unknown first arg starts at a, an unknown last
	 * arg ends at z, and a last letter before the first runs nothing.
	 */
	public static void main(String[] args) {
		String method = "ProcessAD.main: ";
		String[] letters = new String[]{"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
		// Declare and instantiate once
		ProcessAD me = new ProcessAD();
		String firstLetter = "";
		String lastLetter = "";
		int startIndex = 0;
		int lastIndex = letters.length - 1;
		
		boolean found = false;
		if (args.length > 0) {
			firstLetter = args[0];
			if (firstLetter.length() > 1) {
				me.logger.warn(method + "arg 1 " + firstLetter + " is longer than 1 character, using only the first letter");
				firstLetter = firstLetter.substring(0, 1);
			}
			firstLetter = firstLetter.toLowerCase();
			me.logger.info(method + "Starting the alphabet at " + firstLetter);
			found = false;
			for (int i = 0; i < letters.length; i++) {
				if (letters[i].equals(firstLetter)) {
					startIndex = i;
					found = true;
					break;
				}
			}
			if (!found) {
				me.logger.error(method + "Arg 1 not found in alphabet, using startIndex of 0");
				startIndex = 0;
			}
			if (args.length > 1) {
				lastLetter = args[1];
				if (lastLetter.length() > 1) {
					me.logger.warn(method + "arg 2 " + lastLetter + " is longer than 1 character, using only the first letter");
					lastLetter = lastLetter.substring(0, 1);
				}
				lastLetter = lastLetter.toLowerCase();
				me.logger.info(method + "Ending the alphabet at " + lastLetter);
				found = false;
				for (int i = 0; i < letters.length; i++) {
					if (letters[i].equals(lastLetter)) {
						lastIndex = i;
						found = true;
						break;
					}
				}
				if (!found) {
					me.logger.error(method + "Arg 2 not found in alphabet, ignoring");
					lastIndex = letters.length - 1;
				}
			}
		}
		me.logger.info("First letter=" + firstLetter + ", startIndex=" + startIndex);
		me.logger.info("Last letter=" + lastLetter + ", lastIndex=" + lastIndex);
		for (int i = startIndex; i <= lastIndex; i++) {
			me.logger.info(method + "ProcessAD: Processing CNs beginning with " + letters[i]);
			me.cnStart = letters[i];
			me.process();
		}
		me.logger.info("All letters completed, calling finish.");
		// Runs once, after every letter, whether or not any process() call failed.
		me.finish();
		me.logger.info("All done.");
	}

	

}
