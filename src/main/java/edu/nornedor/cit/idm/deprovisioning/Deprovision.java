/*
 * Provides the shared groundwork for deprovisioning batch jobs: it connects to the identity
 * management, deprovisioning, LDAP, Active Directory, Kerberos KDC, alias and peopleSoft stores,
 * then offers per-NetID operations. These operations strip permits, rewrite provisioning and
 * directory records to a lesser status, resynchronize entitlements and disable accounts. init must
 * succeed before the NetID operations run, because they use the store fields and the currentDate
 * and queryDate values it sets. Many operations return a boolean and log failures, while several
 * let lookup or update exceptions propagate to the caller. NetIDs moved to unaffiliated, alumni or
 * former postdoc status can be queued in listForMessaging for a later email.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.batch.BatchJob;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DeprovisioningDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Abstract base for deprovisioning jobs built on BatchJob, so concrete jobs inherit the logger,
 * properties, programName and validity flags used throughout. State is per instance: the store
 * connections, the run dates and the NetID lists all live in fields that the helper methods read
 * and append to.
 */
public abstract class Deprovision extends BatchJob{
	
	/**
	 * A SimpleDateFormat pattern running from year down to milliseconds, which yields 17-digit
	 * timestamps with no separators.
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";
	/**
	 * Type names that callers pass to managePermits; that method compares only the student and
	 * exception values, ignoring case.
	 */
	public static final String DEPROVISIONING_TYPE_AFFILIATE = "affiliate";
	public static final String DEPROVISIONING_TYPE_EXCEPTION = "exception";
	public static final String DEPROVISIONING_TYPE_STUDENT = "student";
	public static final String DEPROVISIONING_TYPE_EMPLOYEE = "employee";
	public static final String TYPE_NONE = "none";
	/**
	 * Record status code that both unaffiliated conversions write, both to the provisioning record
	 * and to the directory record status attribute.
	 */
	public static final String DIR_STATUS_CLEANUP = "CS";
	
	/**
	 * Set once by init from the deprovisioning database and stays null until then. It becomes the
	 * unaffiliated date in the provisioning record and, formatted as yyyyMMdd, in the directory.
	 */
	protected Date currentDate = null;
	/**
	 * Taken from the deprovisioning database during init and empty before that. The status
	 * changing methods write it unchanged as the directory record status date.
	 */
	protected String queryDate = "";
	protected String cleanupDate = "";
	protected String deprovisioningType = "";
	
	/**
	 * Permits that the fallback branch of managePermits removes. init copies them into
	 * managedPermitList, which is the list that method actually checks.
	 */
	public static String[] managedPermits = {"cu.employee", "cit.news.read.clari", "cit.news.read",
		"cit.news.post", "cu.student", "cu.sponsored"};
	/**
	 * Stays empty until init runs, so before then the fallback branch of managePermits finds no
	 * permit to remove.
	 */
	protected ArrayList<String> managedPermitList = new ArrayList<String>();
	/**
	 * NetIDs gathered for the deprovisioning email. Entries are only appended here, with no
	 * duplicate check, so a NetID processed twice appears twice.
	 */
	protected ArrayList<String> listForMessaging = new ArrayList<String>();
	protected ArrayList<String> toEmployee = new ArrayList<String>();
	protected ArrayList<String> toRetiree = new ArrayList<String>();
	protected ArrayList<String> toStudent = new ArrayList<String>();
	protected ArrayList<String> toAffiliate = new ArrayList<String>();
	protected ArrayList<String> toException = new ArrayList<String>();
	protected ArrayList<String> toAlumni = new ArrayList<String>();
	protected ArrayList<String> toFormerPostdoc = new ArrayList<String>();
	protected ArrayList<String> toHidden = new ArrayList<String>();
	protected ArrayList<String> trustees = new ArrayList<String>();
    /**
     * Only the value "execute", in any letter case, lets netidAdminCleanup change anything; any
     * other value turns that method into a logging-only dry run.
     */
    protected String action = "execute";
	/**
	 * Filled from the admin.email property during init; init fails if that property is absent.
	 */
	protected String adminEmail = "";
    /**
     * The store handles are created and connected by init in a fixed order and stay null if init
     * stops before reaching them.
     */
    protected LdapDB ldapDB;
	protected IdMgtDB idMgtDB;
	protected DeprovisioningDB deprovisioningDB;
    protected ActiveDirectory activeDirectory;
    protected MitKdc mitKdc;
    protected PeopleSoft peopleSoft;
    protected AliasDB aliasDB;
	
    /**
     * Loads Deprovisioning.properties through BatchJob. The application code "DE" is later passed
     * to the IdMgtDB and DeprovisioningDB constructors and to aliasDB.disableNetId.
     */
    public Deprovision() {
        super("Deprovisioning.properties");
        applicationCode = "DE";
    }
    
    /**
     * Same as the default constructor but reads the named properties file; the application code is
     * still "DE".
     */
    public Deprovision(String propertiesFile) {
        super(propertiesFile);
        applicationCode = "DE";
    }
   
	/**
	 * Logs each change, so the run log shows whether a run was live or a dry run.
	 */
	public void setAction(String action) {
		this.action = action;
		logger.info(new StringBuilder().append("Action has been set to ").append(action).toString());
	}
	
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}
	
	/**
	 * Connects every store in sequence and returns true only if all steps succeed. Each step runs
	 * only while ok is still true, so the first failure leaves the later store fields null. The
	 * outcome is cached: later calls skip all the work and return the stored valid flag.
	 */
	public boolean init() {
    	final String method = programName + ".init: ";
		boolean ok = true;
		Config config = null;
		
		// objectInitialized guards against running the setup twice; a repeat call returns the
		// earlier result without reconnecting or retrying.
		if(!objectInitialized) {
			// myProperties is read only after the inherited setup succeeds; otherwise config stays
			// null, and the blocks that would use it are skipped because ok is false.
			ok = super.init();			
			if(ok) {
				config = new Config(myProperties);
				
				// A missing admin.email is fatal: ok becomes false and every connection step below
				// is skipped.
				if(myProperties.containsKey("admin.email")) {
					setAdminEmail((String)myProperties.getProperty("admin.email"));
					logger.info(new StringBuilder().append(method).append("admin.email").append("=").append(adminEmail).toString());
				} else {
					logger.error(new StringBuilder().append(method).append("Properties does not contain value for ").append("admin.email").toString());
					ok = false;
				}
			}
			// This loop runs even when ok is already false. Because the objectInitialized guard
			// runs it once per instance, the list never holds duplicates.
			for(String permit : managedPermits) {
				managedPermitList.add(permit);
			}
			
			if(ok) {
				idMgtDB = new IdMgtDB(applicationCode);
				idMgtDB.setProperties(myProperties);			
				if(idMgtDB.isValid()) {
					// 600 * 1000 = 600,000 ms, a ten-minute read timeout, which lets long queries
					// run to completion.
					idMgtDB.setReadTimeoutMillis(600*1000);
					try {
						idMgtDB.persistentConnect();
						// The affiliation factory and the special-case job codes both reuse this
						// connection, so they can be set only after persistentConnect succeeds. An
						// exception from either one fails init.
						Affiliation.setAffiliationFactoryFromOtherIdmDbConnection(idMgtDB);		
						int time = idMgtDB.ping();
						SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idMgtDB);

						logger.info(new StringBuilder().append(method).append("IdMgtDB ping time is ").append(time).toString());
					} catch(Exception e) {
						logger.error(new StringBuilder().append(method).append("Exception connecting to IdmgtDB").toString(), e);
						ok = false;
					}
				} else {
					logger.error(new StringBuilder().append(method).append("Instantiating and initializing IdMgtDB failed").toString());				
					ok = false;
				}
			}

			if(ok){
				deprovisioningDB = new DeprovisioningDB(applicationCode);
				deprovisioningDB.setProperties(myProperties);			
				if(deprovisioningDB.isValid()) {
					deprovisioningDB.setReadTimeoutMillis(600*1000);
					try {
						deprovisioningDB.persistentConnect();
						int result = deprovisioningDB.ping();
						logger.info(new StringBuilder().append(method).append("DeprovisioningDB.ping elapsed time is ").append(result).toString());
					} catch(Exception e) {
						logger.error(new StringBuilder().append(method).append("Exception connecting to DeprovisioningDB").toString(), e);
						ok = false;
					}
				} else {
					logger.error(new StringBuilder().append(method).append("Instantiating and initializing DeprovisioningDB failed").toString());				
					ok = false;
				}				
			}
			if(ok) {
				try{
					// Both dates come from the deprovisioning database rather than the local
					// clock, so every NetID handled in the run gets the same values. Any exception
					// here stops init before LDAP is opened.
					currentDate = deprovisioningDB.getCurrentDate();
					queryDate = deprovisioningDB.getQueryDate();
					logger.info(new StringBuilder().append(method).append("Current date is ").append(queryDate).toString());
				} catch(Exception e) {
					logger.error(new StringBuilder().append(method).append("Failed to obtain first business day of next month from database").toString());
					ok = false;
				}
			}			
			if(ok) {
				// LdapDB is built from the raw properties, unlike MitKdc, AliasDB and PeopleSoft,
				// which take the Config. The people search base is set before connecting so later
				// lookups by UID key search under it.
				ldapDB = new LdapDB(myProperties);
				ok = ldapDB.isValid();
				if(ok) {
					try {
						ldapDB.setSearchBase(DirectoryAttributes.getPeopleSearchBase());
						ldapDB.persistentConnect();						
						int time = ldapDB.ping();
						logger.info(new StringBuilder().append(method).append("LdapDB ping time is ").append(time).toString());
					} catch (Exception e) {
						logger.error(new StringBuilder().append(method).append("Exception from LdapDB.persistentConnect").toString(), e);
						ok = false;
					}
				} else {
					logger.error(new StringBuilder().append(method).append("Instantiating and initializing LdapDB failed").toString());
					ok = false;
				}
			}
			if(ok) {
				try {
					// Construction sits inside the try, so a BadConfigException from the
					// constructor gets its own log message, separate from connection failures.
					activeDirectory = new ActiveDirectory(myProperties);
					activeDirectory.persistentConnect();
					int time = activeDirectory.ping();
					logger.info(new StringBuilder().append(method).append("ActiveDirectory ping time is ").append(time).toString());
				} catch(BadConfigException e) {
					logger.error(new StringBuilder().append(method).append("Exception from ActiveDirectory constructor").toString(), e);
					ok = false;
				} catch(Exception e) {
					logger.error(new StringBuilder().append(method).append("Exception connecting to Active Directory").toString(), e);
					ok = false;
				}
			}
			if(ok) {
				// The KDC is pinged but not persistently connected; later calls such as
				// expirePrinc and listInfoForPrinc go through this same object.
				mitKdc = new MitKdc(config);
				try {
					int time = mitKdc.ping();
					logger.info(new StringBuilder().append(method).append("MitKdc ping time is ").append(time).toString());
				} catch (BadConfigException e) {
					logger.error(new StringBuilder().append(method).append("Instantiation of MitKdc object failed").toString(), e);
					ok = false;
				} catch (Exception e) {
					logger.error(new StringBuilder().append(method).append("Exception from MitKdc.ping").toString(), e);
					ok = false;
				}
			}
			if(ok) {
				// AliasDB reports a bad configuration through isValid rather than an exception, so
				// it gets an explicit else branch.
				aliasDB = new AliasDB(config);
				if(aliasDB.isValid()) {
					try {
							aliasDB.persistentConnect();
							int time = aliasDB.ping();
							logger.info(new StringBuilder().append(method).append("AliasDB ping time is ").append(time).toString());
					} catch(Exception e) {
						logger.error(new StringBuilder().append(method).append("Exception connecting to AliasDB").toString(), e);
						ok = false;
					}
				} else {
					logger.error(new StringBuilder().append(method).append("Instantiating and initializing AliasDB failed").toString());				
					ok = false;
				}
			}
            if (ok) {
    			try {
    	            // As with ActiveDirectory, a BadConfigException from construction is logged
    	            // separately from failures to connect or ping.
    	            peopleSoft = new PeopleSoft(config);
    	            peopleSoft.persistentConnect();    	            
    	            int time = peopleSoft.ping();
    	            logger.info(new StringBuilder().append(method).append("PeopleSoft ping time is ").append(time).toString());
    			} catch (BadConfigException e) {
    				logger.error(new StringBuilder().append(method).append("Instantiation of PeopleSoft object failed").toString(), e);
    				ok = false;
    			} catch (Exception e) {
    				logger.error(new StringBuilder().append(method).append("Exception from PeopleSoft.ping").toString(), e);
    				ok = false;
    			}
            }
			// objectInitialized is set even when ok is false, so a failed init is not retried
			// within this instance; the next call just returns false.
			valid = ok;
			objectInitialized = true;
			
		} else {
			ok = valid;
		}
		
		return ok;
	}
    
    /**
     * Remove all cit.netid.* permits and expire the corresponding /admin principal for
     * the NetIDs in the list passed in as a parameter.
     * 
     * @param netIDs
     *            Input list containing the NetIDs to process
     * 
     * @return Boolean success value where true = success
     */
    protected boolean netidAdminCleanup(ArrayList<String> netIDs) {
    	// Works NetID by NetID in two independent try blocks, one for the regular principal and
    	// one for its /admin principal. A failure in either block sets ok to false but neither
    	// stops the other or the next NetID. permitsRemoved counts removals from both principals.
    	// For example, a NetID holding two cit.netid. permits whose admin principal holds one more
    	// adds 3.
    	final String method = programName + ".netidAdminCleanup: ";
		boolean ok = true;
		
		int total = netIDs.size();
		int permitsRemoved = 0;
		ArrayList<String> adminPermits;
		
		// In a dry run nothing is changed, the count stays 0 and the method returns true.
		if(action.equalsIgnoreCase("execute")) {
			for(String netID : netIDs) {
				
				// Remove admin permits from the regular principal
				try {
					adminPermits = activeDirectory.listGroupsByNetId(netID);									
					for(String permit : adminPermits) {
						// Matching is by prefix, so any group whose name begins with cit.netid. is
						// removed and every other group is left alone.
						if(permit.startsWith("cit.netid.")) {
							activeDirectory.removeNetIdFromPermit(netID, permit);
							permitsRemoved++;
						}
					}
				} catch(Exception e) {
					logger.error(new StringBuilder().append(method).append("Failed to delete NetID permits for ").append(netID).toString(), e);					
					ok = false;
				}
				
				// Process admin principals
				String adminID = netID.concat("/admin");
				// The admin principal is handled only if the KDC reports it exists. Because
				// chkPrincipalInKerberos also returns false when the lookup fails, an unreachable
				// KDC makes this block skip the principal without setting ok to false.
				try {
					boolean inKerb = chkPrincipalInKerberos(adminID);				
					if(inKerb) {
						adminPermits = activeDirectory.listGroupsByNetId(adminID);
						for(String permit : adminPermits) {
							if(permit.startsWith("cit.netid.")) {
								activeDirectory.removeNetIdFromPermit(adminID, permit);
								permitsRemoved++;
							}
						}
						logger.info(new StringBuilder().append(method).append("Expiring principal ").append(adminID).toString());
						// The principal is expired only after its permits have been removed, so a
						// failed permit removal jumps to the catch and leaves the principal
						// unexpired.
						mitKdc.expirePrinc(adminID);
					}
				} catch(Exception e) {
					logger.error(new StringBuilder().append(method).append("Failed to delete permits or principal for admin principal ").append(adminID).toString(), e);
					ok = false;
				}
			}							
		} else {
			logger.info(new StringBuilder().append(method).append("Action is not execute so no permits removed").toString());
		}
		logger.info(new StringBuilder().append(method).append("Checked ").append(total).append(" people and removed ").append(permitsRemoved).append(" NetIDAdmin permits").toString());
		return ok;
    }

    
    /**
     * Checks for the existence of the NetID principal in the MIT KDC
     * 
     * @param principal
     *            NetID to check for
     *            
     * @return Boolean indicating whether the NetID exists
     */
    protected boolean chkPrincipalInKerberos(String principal) {
    	// Any normal return from listInfoForPrinc counts as present, and its text is only logged.
    	// A NotFoundException gives false without logging, and any other exception gives false
    	// with an error log, so callers cannot tell absent from unreachable.
    	final String method = programName + ".chkPrincipalInKerberos: ";
    	boolean inKDC = true;

		try {
			String result = mitKdc.listInfoForPrinc(principal);
			logger.debug(new StringBuilder().append(method).append("mitKdc.listInfoForPrinc(").append(principal).append(") returned ").append(result).toString());
		} catch (NotFoundException nfe) {
			inKDC = false;
		} catch (Exception e) {
			logger.error(new StringBuilder().append(method).append("Kerberos lookup for ").append(principal).append("failed").toString(), e);
			inKDC = false;
		}
    	
    	return inKDC;
    }
    
    /**
     * Failures are swallowed and logged at info level only, and the method returns nothing, so
     * callers cannot learn whether the expiry took effect.
     */
    protected void expireAdminPrincipal(String principal) {
    	final String method = programName + ".expireAdminPrincipal ";
    	logger.info(new StringBuilder().append(method).append("Expire admin principal ").append(principal).toString());
    	try {
    		mitKdc.expirePrinc(principal);
    	} catch(Exception err) {
    		logger.info(new StringBuilder().append(method).append("Expire ").append("principal").append(" failed.").toString());
    	}    	
    }

    
    /**
     * Create new ArrayList from the contents of the candidates parameter omitting
     * all elements with a value specified in the trustees parameter.
     * 
     * @param trustees
     *            NetIDs to be omitted
     * @param candidates
     *            Input list containing the NetIDs to process
     *            
     * @return New list of the candidates that are not trustees
     */
    protected ArrayList<String> excludeTrustee(ArrayList<String> trustees, ArrayList<String> candidates) {
    	// Keeps the candidates' order and any duplicates among them, and leaves both input lists
    	// unchanged. Each contains check scans trustees linearly. For example, candidates [a, b,
    	// c, b] with trustees [b] give [a, c].
    	String netid = "";
    	Iterator it;

    	ArrayList<String> newList = new ArrayList<String>();

    	for(it = candidates.iterator(); it.hasNext();) {
    		netid = (String)it.next();
    		
    		if(!trustees.contains(netid)) {
    			newList.add(netid);
    		}
    	}    	
    	return newList;
    }
    
    /**
     * Add one netID to an Arraylist to be processed for the alert email.
     * 
     * @param netID
     *            Input String representing one NetID to process
     */
    protected void addToListForMessaging(String netID) {
    	// No duplicate check is made, so a NetID added twice is messaged twice unless the consumer
    	// of the list removes repeats.
    	listForMessaging.add(netID);
    }
    
    /**
     * Add the contents of an ArrayList to an Arraylist to be processed for the alert email.
     * 
     * @param candidates
     *            Input list containing the NetIDs to add to the Arraylist to be processed for the alert email
     */
    protected void addToListForMessaging(ArrayList<String> candidates) {
    	// Appends in the candidates' iteration order; an empty list adds nothing.
    	Iterator it;
    	String netid;
    	
    	for(it = candidates.iterator(); it.hasNext();) {
    		netid = (String)it.next();
    		listForMessaging.add(netid);
    	} 	
    }

    /**
     * Retrieve the contents of cu.trustee permit group
     * 
     * @return NetIDs holding the cu.trustee permit
     */
    protected ArrayList<String> getTrustees() throws Exception {
    	// Both catch branches log and then rethrow, so the caller must handle the failure; a
    	// missing cu.trustee permit gets its own message but is not treated as an empty list.
    	final String method = programName + ".getTrustees";
    	ArrayList<String> trustees = new ArrayList<String>();
    	
    	try {
    		// The list created above is replaced by this lookup's result rather than filled.
    		trustees = activeDirectory.lookupNetIdsByPermit("cu.trustee");   		
    		return trustees;    		
    	} catch (NotFoundException e) {
    		logger.error(new StringBuilder().append(method).append("Permit cu.trustee not found").toString(), e);
    		throw e;
    	} catch (Exception e) {
    		logger.error(new StringBuilder().append(method).append("Exception from activeDirectory.lookupNetIdsByPermit(cu.trustee)").toString(), e);
    		throw e;
    	}    	
    }
    
    
    /**
     * Manage cu.student, cu.sponsored or cu.employee permits for one NetID. For type
     * student, cu.employee is replaced by cu.student; for type exception, cu.employee
     * and cu.student are replaced by cu.sponsored. For any other type all managed
     * permits are removed, and alumni additionally get cu.alumni.
     * 
     * @param type
     *            Input data used to determine which permits to add and remove
     *            
     * @param netID
     *            NetID for which permits are to be managed
     * 
     * @return Boolean where true=success
     */
    protected boolean managePermits(String type, String netID) {
    	// Branches on type ignoring case. For the student and exception branches, the first
    	// failing call jumps to the catch and skips the rest, so cu.student or cu.sponsored may
    	// not be added. A NetID missing from Active Directory only gets a warning and still
    	// returns true; every other exception returns false.
    	final String method = programName + ".managePermits: ";
		boolean ok = true;

		try {
			if(type.equalsIgnoreCase(DEPROVISIONING_TYPE_STUDENT)) {
				activeDirectory.removeNetIdFromPermit(netID, "cu.employee");
				activeDirectory.addNetIdToPermit(netID, "cu.student");
			} else if(type.equalsIgnoreCase(DEPROVISIONING_TYPE_EXCEPTION)) {
				activeDirectory.removeNetIdFromPermit(netID, "cu.employee");
				activeDirectory.removeNetIdFromPermit(netID, "cu.student");
				activeDirectory.addNetIdToPermit(netID, "cu.sponsored");
			} else {
				// Fallback for all other types: it lists the NetID's groups and removes those
				// found in managedPermitList. For example, groups [cu.employee, cit.news.read, x]
				// lose the first two and keep x.
				ArrayList<String> userPermits = activeDirectory.listGroupsByNetId(netID);
				if(userPermits.size()>0) {
					for(Iterator<String> it = userPermits.iterator(); it.hasNext();) {
						String permit = it.next();
						if(managedPermitList.contains(permit)) {
							activeDirectory.removeNetIdFromPermit(netID, permit);
						}	
					}
				}
				// cu.alumni is added after the removals, and because it is not a managed permit,
				// the loop above does not take it away.
				if(type.equalsIgnoreCase("alumni")) {
					activeDirectory.addNetIdToPermit(netID, "cu.alumni");
				}
			}
		} catch (NotFoundException nfe) {
			logger.warn(new StringBuilder().append(method).append("NetID ").append(netID).append(" not found in Active Directory").toString());
		} catch (Exception e) {
			logger.error(new StringBuilder().append(method).append("Failed to remove/set permits for NetID ").append(netID).toString(), e);
			ok = false;
		}
		
		return ok;
    }
    
    
    /**
     * Manage cu.student, cu.sponsored or cu.employee permits for a list of NetIDs.
     * 
     * @param type
     *            Input data used to determine which permits to add and remove
     *            
     * @param candidates
     *            NetIDs for which permits are to be managed
     * 
     * @return Boolean where true=success
     */
    protected boolean managePermits(String type, ArrayList<String> candidates) {
    	// Keeps going after a failed NetID and returns false if any call failed; an empty list
    	// returns true.
    	Iterator it;
    	boolean ok = true;
    	String netID = "";
    	
    	for(it = candidates.iterator(); it.hasNext();) {
    		netID = (String)it.next();
    		boolean attempt = managePermits(type, netID);
    		if(!attempt) {
    			ok = false;
    		}
    	}   	
    	
    	return ok;
    }
    
    
    /**
     * Remove a permit for each NetID in the list passed in
     * 
     * @param candidates
     *            Input list containing the NetIDs to process
     * @param permit
     *            Permit to be removed
     */
    protected boolean deletePermitForList(ArrayList<String> candidates, String permit) {
    	// Each failure is logged with its NetID and the loop moves on, so one bad NetID does not
    	// stop the removals for the rest; the result is false if any removal failed.
    	final String method = programName + ".deletePermitForList: ";
    	boolean ok = true;
    	Iterator it;
    	
    	for(it = candidates.iterator(); it.hasNext();) {
        	String netid = (String)it.next();    		
            
            try {
            	activeDirectory.removeNetIdFromPermit(netid, permit);
            } catch (Exception e) {
            	logger.error(new StringBuilder().append(method).append("Failed to remove permit ").append(permit).append(" for NetID ").append(netid).toString(), e);
            	ok = false;
            }    		
    	}
    	
    	return ok;
    }
    
    /**
     * Mirror of deletePermitForList: it adds the permit for each NetID, logs failures without
     * stopping, and returns false if any add failed.
     */
    protected boolean addPermitForList(ArrayList<String> candidates, String permit) {
    	final String method = programName + ".addPermitForList: ";
    	boolean ok = true;
    	Iterator it;
    	
     	for(it = candidates.iterator(); it.hasNext();) {
        	String netid = (String)it.next();    		
            
            try {
            	activeDirectory.addNetIdToPermit(netid, permit);
            } catch (Exception e) {
            	logger.error(new StringBuilder().append(method).append("Failed to add permit ").append(permit).append(" for NetID ").append(netid).toString(), e);
            	ok = false;
            }    		
    	}
    	
    	return ok;
   	}
    
    /**
     * The staging group named here is the one the status-changing methods below also add NetIDs
     * to.
     */
    protected boolean addToADFSDeny(String netID) {
	   	final String method = programName + ".addToADFSDeny: ";
    	boolean ok = true;
     	final String adfsDenyStagingGroup = "CIT-IDM-DeprovisionStaging";
        try {
           	activeDirectory.addNetIdToGroup(netID, adfsDenyStagingGroup);
        } catch (Exception e) {
            logger.error(new StringBuilder().append(method).append("Failed to add group ").append(adfsDenyStagingGroup).append(" for NetID ").append(netID).toString(), e);
            ok = false;
        }    		
    	return ok;
    }
    
    /**
     * Undoes addToADFSDeny by removing the NetID from that same staging group; a failure is logged
     * and returns false.
     */
    protected boolean removeFromADFSDeny(String netID) {
	   	final String method = programName + ".removeFromADFSDeny: ";
    	boolean ok = true;
     	final String adfsAllowStagingGroup = "CIT-IDM-DeprovisionStaging";
        try {
           	activeDirectory.removeNetIdFromGroup(netID, adfsAllowStagingGroup);
        } catch (Exception e) {
            logger.error(new StringBuilder().append(method).append("Failed to remove group ").append(adfsAllowStagingGroup).append(" for NetID ").append(netID).toString(), e);
            ok = false;
        }    		
    	return ok;
    }    
    
    
    /**
     * Remove contact data attributes from the LDAP entry.
     * 
     * @param mods
     *             Input LdapModifications parameter used to set mods for LDAP directory
     *            
     * @throws Exception
     *             If a modification cannot be set
     */
    protected void clearContactInfo(LdapModifications mods) throws Exception {
    	
    	// Only queues removals on mods; nothing reaches the directory until the caller packs the
    	// modifications and calls ldapDB.update. The first group covers address attributes.
    	mods.removeAttribute("cornelledunvhomeaddress");
    	mods.removeAttribute("cornelledunvlocaladdress");
    	mods.removeAttribute("homePostalAddress");
    	mods.removeAttribute("cornelledulocaladdress");

    	// Campus location and phone attributes.
    	mods.removeAttribute("cornelleducampusaddress");
    	mods.removeAttribute("cornelleducampusaddressroom");
    	mods.removeAttribute("cornelledufacilitycd");
    	mods.removeAttribute("cornelledulocalphone");
    	mods.removeAttribute("cornelleducampusphone");
    	mods.removeAttribute("homePhone");

    	// Other contact attributes: fax, pager, mobile, description and labeled URI.
    	mods.removeAttribute("facsimileTelephoneNumber");
    	mods.removeAttribute("pager");
    	mods.removeAttribute("mobile");
    	mods.removeAttribute("description");
    	mods.removeAttribute("labeledUri");

    }

    /**
     * Queues removal of the student status, its date and the academic college; like the other
     * clear helpers, it writes nothing itself.
     */
    protected void clearStudentInfo(LdapModifications mods) throws Exception {

    	mods.removeAttribute("cornelledustustatus");
    	mods.removeAttribute("cornelledustustatusdt");
    	mods.removeAttribute("cornelleduacadcollege");

    }
    
    /**
     * Remove all job data attributes from the LDAP entry.
     * 
     * @param mods
     *             Input LdapModifications parameter used to set mods for LDAP directory
     *            
     * @throws Exception
     *             If a modification cannot be set
     */
    protected void clearJobData(LdapModifications mods) throws Exception {
    	
    	// Job attributes come in pairs with suffixes 1 and 2, one per job slot, and both slots are
    	// cleared; the employee status and its date follow.
    	mods.removeAttribute("cornelledudeptid1");
    	mods.removeAttribute("cornelledudeptid2");
    	mods.removeAttribute("cornelledudeptname1");
    	mods.removeAttribute("cornelledudeptname2");
    	mods.removeAttribute("cornelleduemplrcdn1");
    	mods.removeAttribute("cornelleduemplrcdn2");
    	mods.removeAttribute("cornelledueffdt1");
    	mods.removeAttribute("cornelledueffdt2");
    	mods.removeAttribute("cornelleduwrkngtitle1");
    	mods.removeAttribute("cornelleduwrkngtitle2");
    	mods.removeAttribute("cornelleduunivtitle1");
    	mods.removeAttribute("cornelleduunivtitle2");
    	mods.removeAttribute("cornelledujobcode1");
    	mods.removeAttribute("cornelledujobcode2");
    	mods.removeAttribute("cornelledupositionnumber1");
    	mods.removeAttribute("cornelledupositionnumber2");
    	mods.removeAttribute("cornelleduregtemp1");
    	mods.removeAttribute("cornelleduregtemp2");
    	mods.removeAttribute("cornelledueestatus");
    	mods.removeAttribute("cornelledueestatusdt");
    }
    
    /**
     * Recalculate edupersonaffiliation and edupersonprimaryaffiliation attributes
     * for one NetID and write them out to the LDAP directory.
     * 
     * @param netID
     *             Input parameter containing NetID to be processed
     *            
     * @throws Exception
     *             On lookup or update failure
     */
    protected boolean recalculateEmployeeEduperson(String netID) throws Exception {
	   	// Reads the affiliation list from idMgtDB, derives the primary affiliation from it with
	   	// LdapDB.getEdupersonprimaryaffiliation, and writes both to the directory in one update.
	   	// ok is never set to false, so the method returns true unless an exception propagates; a
	   	// missing directory entry gives only a warning.
	   	final String method = programName + ".recalculateEduperson: ";
	   	logger.debug(new StringBuilder().append(method).append(netID).toString());
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
			
		if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
			attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
			mods = new LdapModifications(attrs);
			
			ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);				
			mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
			mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);						

			ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());			
			logger.debug(new StringBuilder().append(method).append("Changed edupersonaffiliation for ").append(netID).append(" in Directory").toString());
		} else {
			logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Recalculated eduperson for ").append(netID).toString());
		}
		return ok;
    	
    }
    
    /**
     * Change one NetID to unaffiliated status in the databases and the LDAP directory.
     * This removes all affiliations, entitlements, mail delivery settings and identity
     * data; an extra Exchange entitlement is kept.
     * 
     * @param netID
     *             Input parameter containing NetID to be processed
     *            
     * @throws Exception
     *             On lookup or update failure
     */
    protected boolean clearEverythingAndMakeUnaffiliated(String netID) throws Exception {
	   	// Runs in order: remove all affiliations and entitlements in idMgtDB, restore an extra
	   	// "exchange" entitlement if present, remove opt-in entitlements and mail delivery, reset
	   	// the provisioning record, rewrite the directory entry, then delete the CUAS address from
	   	// peopleSoft. Each step runs only if the earlier ones succeeded. Provisioning and
	   	// directory calls sit outside any try, so their exceptions propagate.
	   	final String method = programName + ".clearEverything: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());
		boolean hasExtraExchangeEntitlement = false;

	try {
		// If either removal throws, ok becomes false and every later step is skipped, but the
		// NetID is still queued for the email at the end.
		idMgtDB.removeAllAffiliations(netID);
		idMgtDB.removeAllEntitlements(netID);
	} catch (Exception e) {
		logger.error(new StringBuilder().append(method).append("Failed to remove affiliations and entitlements for ").append(netID).toString(), e);
		ok = false;
	}
	if(ok) {
			try {
				// Extra entitlements are looked up after removeAllEntitlements ran, so this list
				// survives that removal. The match is an exact, case-sensitive "exchange", and the
				// loop stops at the first hit.
				List<Entitlement> extraEntitlements = idMgtDB.lookupExtraEntitlements(netID);
				for(Entitlement ent : extraEntitlements) {
					if(ent.getEntitlement().equals("exchange")){
						hasExtraExchangeEntitlement = true;
						break;
					}
				}
				if(hasExtraExchangeEntitlement) {
					logger.info(new StringBuilder().append(method).append(netID).append(" has extra Exchange entitlement - restoring entitlement and adding to Deny ADFS group").toString());
					try {
						// A NetID that keeps the "exchange" entitlement is put in the staging
						// group and has that entitlement re-added in idMgtDB. Either failure sets
						// ok to false and skips the remaining steps.
						activeDirectory.addNetIdToGroup(netID, "CIT-IDM-DeprovisionStaging");
						ArrayList<String> newEntitlement = new ArrayList<String>();
						newEntitlement.add("exchange");
						idMgtDB.addEntitlements(netID, newEntitlement);
						logger.info(new StringBuilder().append(method).append(netID).append(" with extra Exchange entitlement added to group ").
								append("CIT-IDM-DeprovisionStaging").append(" because now unaffilated").toString());						
					} catch (Exception e) {
						logger.error(new StringBuilder().append(method).append(netID).
								append(" Failed to add to Deny ADFS group and ").
								append("re-add Exchange entitlement for user with extra Exchange entitlement").toString(), e);
						ok = false;
					}
				}
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Failed to check extra entitlements for ").append(netID).toString(), e);
				ok = false;
			}
	}
		if(ok) {
			try {
				idMgtDB.removeAllEntitlementsOptin(netID);
				idMgtDB.removeAllMailDelivery(netID);
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Failed to remove entitlementsOptin and maildelivery for ").append(netID).toString(), e);
				ok = false;
			}
		}
		if(ok) {
			// getProvisioningRecord and writeProvisioningRecord are outside a try, so their
			// exceptions leave the method without reaching the directory step or the messaging
			// list. Status-related fields are blanked, the status becomes the cleanup code,
			// exchange_state becomes NO, and the unaffiliated date becomes currentDate.
			ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);
			pr.setDir_primary_aff("");
			pr.setDir_type("");
			pr.setOther_person_type("");
			pr.setProxy("");
			pr.setProxy_renewal_date(null);
			pr.setDirRecordStatus(DIR_STATUS_CLEANUP);
			pr.setExchange_state("NO");
			pr.setMailRouting("");
			pr.setMailrouting_dt(null);
			pr.setEntitlements_dt(null);
			pr.setEntitlements_optin_dt(null);
			pr.setActivated_dt(null);
			pr.setUnaffiliated_dt(currentDate);
			idMgtDB.writeProvisioningRecord(pr);
		}
		if(ok) {		
    		// The directory entry is rewritten in one update. The status date uses queryDate, and
    		// the unaffiliated date is currentDate formatted as eight digits, yyyyMMdd.
    		if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
    			attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
    			mods = new LdapModifications(attrs);
				mods.setModification("cornelledurecordstatus", DIR_STATUS_CLEANUP);
      			mods.setModification("cornelledurecordstatusdt", queryDate);
      			mods.setModification("cornelleduunaffiliateddt", new SimpleDateFormat("yyyyMMdd").format(currentDate));
				mods.clearAttributeValue("cornelledutype");   
				mods.clearAttributeValue("cornelleduaffiliation");
				mods.clearAttributeValue("cornelleduprimaryaffiliation");
				// Mirrors the database step: a NetID that kept "exchange" ends with exactly that
				// one directory entitlement and a fresh timestamp; otherwise both the entitlements
				// and their time are cleared.
				if(hasExtraExchangeEntitlement) {
					ArrayList<String> newEntitlements = new ArrayList<String>();
					newEntitlements.add("exchange");
					mods.setModification("cornelleduentitlements", newEntitlements, false);
					mods.setModification("cornelleduentitlementstime", Common.getDirectoryAttributeTimeStamp());
				} else {
					mods.clearAttributeValue("cornelleduentitlements");	
					mods.clearAttributeValue("cornelleduentitlementstime");
				}
				mods.clearAttributeValue("cornelleduentitlementsoptin");
				mods.clearAttributeValue("cornelleduentitlementsoptintime");
				mods.clearAttributeValue("mail");
				mods.clearAttributeValue("cornelledupublishedemail");
				mods.clearAttributeValue("mailRoutingAddress");
				mods.clearAttributeValue("cornelledumaildelivery");
				mods.clearAttributeValue("cornelledumailroutingtime");
				mods.clearAttributeValue("cornelleduactivateddt");
				mods.clearAttributeValue("edupersonprimaryaffiliation");
				mods.clearAttributeValue("edupersonaffiliation");
				mods.clearAttributeValue("edupersonscopedaffiliation");
				clearJobData(mods);
				clearContactInfo(mods);
				clearStudentInfo(mods);
				mods.removeAttribute("cornelleduproxy");
				mods.removeAttribute("cornelledurenewaldt");
				// The spam opt-out flag is reset to N as part of the cleanup.
				mods.setModification("cornelleduspamoverninetyoptout", "N");

      			ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.debug(new StringBuilder().append(method).append("Changed ").append(netID).append(" to unaffiliated/").append(DIR_STATUS_CLEANUP).append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist").toString());
			}
		}
		if(ok){
			try {
		        // Removal from peopleSoft is best effort: a failure logs a warning, without the
		        // exception, and leaves ok unchanged.
		        peopleSoft.deleteCuasPsEmailAddrByNetId(netID);
			} catch (Exception e) {
	        	logger.warn(new StringBuilder().append(method).append("Failed to remove CUAS address from PS for NetID ").append(netID).toString());
			}
		}		
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to unaffiliated").toString());
		}
		
		// Add this NetID to the list to have deprovisioning email sent
		addToListForMessaging(netID);
		
		// By this point the NetID has been queued for the email whatever the value of ok, unless
		// an exception has already propagated.
		return ok;    	
    }
    
    /**
     * Change one NetID to unaffiliated status in the databases and the LDAP directory.
     * This adds the NetID to the deprovision staging group, removes entitlementsOptin,
     * mail delivery settings and identity data, and removes the CUAS address from PeopleSoft.
     * 
     * @param netID
     *             Input parameter containing NetID to be processed
     *            
     * @throws Exception
     *             On lookup or update failure
     */
    protected boolean changeToUnaffiliated(String netID) throws Exception {
    	// Differs from clearEverythingAndMakeUnaffiliated: affiliations and entitlements stay in
    	// idMgtDB and in the directory, exchange_state is not touched, and every NetID goes into
    	// the staging group, since the extra "exchange" check here only changes the log message.
    	// The later steps match that method.
    	final String method = programName + ".changeToUnaffilated: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());
		boolean hasExtraExchangeEntitlement = false;
		
		try {
			List<Entitlement> extraEntitlements = idMgtDB.lookupExtraEntitlements(netID);
			for(Entitlement ent : extraEntitlements) {
				if(ent.getEntitlement().equals("exchange")){
					hasExtraExchangeEntitlement = true;
					break;
				}
			}
			// The group add shares a try with the entitlement lookup, so a lookup failure also
			// skips the add and sets ok to false.
			activeDirectory.addNetIdToGroup(netID, "CIT-IDM-DeprovisionStaging");
			if(hasExtraExchangeEntitlement) {
				logger.info(new StringBuilder().append(method).append(netID).append(" with extra Exchange entitlement added to group ").
						append("CIT-IDM-DeprovisionStaging").append(" because now unaffilated").toString());
			}
		} catch (Exception e) {
			logger.error(new StringBuilder().append(method).append("Failed to check extra entitlements or add ").append(netID).append(" to group ").append("CIT-IDM-DeprovisionStaging").toString(), e);
			ok = false;
		}
		if(ok) {
			try {
				idMgtDB.removeAllEntitlementsOptin(netID);
				idMgtDB.removeAllMailDelivery(netID);
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Failed to remove entitlementsOptin and maildelivery for ").append(netID).toString(), e);
				ok = false;
			}
		}
		if(ok) {
			// The same resets as in clearEverythingAndMakeUnaffiliated except exchange_state.
			// These calls are not in a try, so a failure propagates before the directory is
			// touched.
			ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);
			pr.setDir_primary_aff("");
			pr.setDir_type("");
			pr.setOther_person_type("");
			pr.setProxy("");
			pr.setProxy_renewal_date(null);
			pr.setDirRecordStatus(DIR_STATUS_CLEANUP);
			pr.setMailRouting("");
			pr.setMailrouting_dt(null);
			pr.setEntitlements_dt(null);
			pr.setEntitlements_optin_dt(null);
			pr.setActivated_dt(null);
			pr.setUnaffiliated_dt(currentDate);
			idMgtDB.writeProvisioningRecord(pr);
		}
		if(ok) {		
    		// Directory clears match the other unaffiliated path except that the entitlements and
    		// entitlement time attributes are kept.
    		if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
    			attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
    			mods = new LdapModifications(attrs);
				mods.setModification("cornelledurecordstatus", DIR_STATUS_CLEANUP);
      			mods.setModification("cornelledurecordstatusdt", queryDate);
      			mods.setModification("cornelleduunaffiliateddt", new SimpleDateFormat("yyyyMMdd").format(currentDate));
				mods.clearAttributeValue("cornelledutype");    
				mods.clearAttributeValue("cornelleduaffiliation");
				mods.clearAttributeValue("cornelleduprimaryaffiliation");
				mods.clearAttributeValue("cornelleduentitlementsoptin");
				mods.clearAttributeValue("cornelleduentitlementsoptintime");
				mods.clearAttributeValue("mail");
				mods.clearAttributeValue("cornelledupublishedemail");
				mods.clearAttributeValue("mailRoutingAddress");
				mods.clearAttributeValue("cornelledumaildelivery");
				mods.clearAttributeValue("cornelledumailroutingtime");
				mods.clearAttributeValue("cornelleduactivateddt");
				mods.clearAttributeValue("edupersonprimaryaffiliation");
				mods.clearAttributeValue("edupersonaffiliation");
				mods.clearAttributeValue("edupersonscopedaffiliation");
				clearJobData(mods);
				clearContactInfo(mods);
				clearStudentInfo(mods);
				
				mods.removeAttribute("cornelleduproxy");
				mods.removeAttribute("cornelledurenewaldt");
				mods.setModification("cornelleduspamoverninetyoptout", "N");

				
				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.debug(new StringBuilder().append(method).append("Changed ").append(netID).append(" to unaffiliated/").append(DIR_STATUS_CLEANUP).append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist").toString());
			}
		}

		if(ok){
			try {
		        // As in the other unaffiliated path, a peopleSoft failure is only a warning and
		        // does not change the result.
		        peopleSoft.deleteCuasPsEmailAddrByNetId(netID);
			} catch (Exception e) {
	        	logger.warn(new StringBuilder().append(method).append("Failed to remove CUAS address from PS for NetID ").append(netID).toString());
			}
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to unaffiliated").toString());
		}
		
		// Add this NetID to the list to have deprovisioning email sent
		addToListForMessaging(netID);
		
		// The NetID has been queued for the email even if ok is false, unless an exception has
		// already propagated.
		return ok;    	
    }
    
    
    /**
     * Sets the provisioning type and primary affiliation to alumni, puts the NetID in the staging
     * group only when it has no extra "exchange" entitlement, and then rewrites the directory
     * entry. The CUAS address is deleted and the NetID queued for email only when a directory
     * entry exists. LDAP and idMgtDB calls in the directory step are outside a try and propagate.
     */
    protected boolean changeToAlumni(String netID) throws Exception {
       	final String method = programName + ".changeToAlumni: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());

		// If the provisioning type change fails, ok stays false and neither the staging group nor
		// the directory is touched.
		ok = changeProvMasterType(netID, "alumni", "alumni");
		if(!ok) {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}
		if(ok) {
			boolean hasExtraExchangeEntitlement = false;
			try {
				List<Entitlement> extraEntitlements = idMgtDB.lookupExtraEntitlements(netID);
				for(Entitlement ent : extraEntitlements) {
					if(ent.getEntitlement().equals("exchange")){
						hasExtraExchangeEntitlement = true;
						break;
					}
				}
				// This is the reverse of clearEverythingAndMakeUnaffiliated, which adds "exchange"
				// holders to the staging group; here they are the ones left out.
				if(!hasExtraExchangeEntitlement) {
					activeDirectory.addNetIdToGroup(netID, "CIT-IDM-DeprovisionStaging");
				} else {
					logger.info(new StringBuilder().append(method).append(netID).
							append(" not added to ").append("CIT-IDM-DeprovisionStaging").
							append(" because of extra Exchange entitlement").toString());
				}
			
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Failed to check extra entitlements or add ").
						append(netID).append(" to group ").
						append("CIT-IDM-DeprovisionStaging").toString());
				ok = false;
			}
		}
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				// The eduperson affiliations are recomputed from the database, which already holds
				// the alumni type written above, and then both eduperson attributes are replaced.
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);
				mods.setModification("cornelledutype", "alumni");
				mods.setModification("cornelleduprimaryaffiliation", "alumni");
				clearJobData(mods);
				clearContactInfo(mods);
				clearStudentInfo(mods);
					
				// The record status is set to empty and its date to queryDate, which clears any
				// earlier cleanup status.
				mods.setModification("cornelledurecordstatus", "", false);
				mods.setModification("cornelledurecordstatusdt", queryDate, false);
				mods.removeAttribute("cornelleduproxy");
				mods.removeAttribute("cornelledurenewaldt");
				mods.setModification("cornelleduspamoverninetyoptout", "N");

				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("alumni").append(" in Directory").toString());
				// attrs was fetched before the update, so this reads the routing address the entry
				// had before this change. Only an empty value leads to the CUAS address being
				// removed from peopleSoft, and that removal failing is just a warning.
				String mailRouting = ldapDB.getAttributeValue(attrs, "mailRoutingAddress");
				if(mailRouting.length()==0) {
					try {
						peopleSoft.deleteCuasPsEmailAddrByNetId(netID);
					} catch (Exception e) {
						logger.warn(new StringBuilder().append(method).append("Failed to remove CUAS address from PS for NetID ").append(netID).toString());
					}
	            }
				// Add this NetID to the list to have deprovisioning email sent
				addToListForMessaging(netID);
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("alumni").toString());
		}
		return ok;    	
    }

    
    /**
     * Same sequence as changeToAlumni with the type and primary affiliation "former postdoc":
     * provisioning type first, then the staging group unless an extra "exchange" entitlement
     * exists, then the directory rewrite, the conditional peopleSoft removal and email queuing.
     */
    protected boolean changeToFormerPostdoc(String netID) throws Exception {
       	final String method = programName + ".changeToFormerPostdoc: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());

		// Both the provisioning type and the primary affiliation get the same string, including
		// its space.
		ok = changeProvMasterType(netID, "former postdoc", "former postdoc");
		if(!ok) {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}

		if(ok) {
			boolean hasExtraExchangeEntitlement = false;
			try {
				List<Entitlement> extraEntitlements = idMgtDB.lookupExtraEntitlements(netID);
				for(Entitlement ent : extraEntitlements) {
					if(ent.getEntitlement().equals("exchange")){
						hasExtraExchangeEntitlement = true;
						break;
					}
				}
				// As for alumni, holders of the extra "exchange" entitlement stay out of the
				// staging group, and only a log line records why.
				if(!hasExtraExchangeEntitlement) {
					activeDirectory.addNetIdToGroup(netID, "CIT-IDM-DeprovisionStaging");
				} else {
					logger.info(new StringBuilder().append(method).append(netID).
							append(" not added to ").append("CIT-IDM-DeprovisionStaging").
							append(" because of extra Exchange entitlement").toString());
				}
			
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Failed to check extra entitlements or add ").
						append(netID).append(" to group ").
						append("CIT-IDM-DeprovisionStaging").toString());
				ok = false;
			}
		}
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);
				mods.setModification("cornelledutype", "former postdoc");
				mods.setModification("cornelleduprimaryaffiliation", "former postdoc");
				clearJobData(mods);
				clearContactInfo(mods);
				clearStudentInfo(mods);

				// Clears the record status and dates it with queryDate, just as the alumni path
				// does.
				mods.setModification("cornelledurecordstatus", "", false);
				mods.setModification("cornelledurecordstatusdt", queryDate, false);
				mods.removeAttribute("cornelleduproxy");
				mods.removeAttribute("cornelledurenewaldt");
				mods.setModification("cornelleduspamoverninetyoptout", "N");

				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("former postdoc").append(" in Directory").toString());
				// Read from the pre-update attributes; only an entry without a routing address has
				// its CUAS address removed.
				String mailRouting = ldapDB.getAttributeValue(attrs, "mailRoutingAddress");
				if(mailRouting.length()==0) {
					try {
						peopleSoft.deleteCuasPsEmailAddrByNetId(netID);
					} catch (Exception e) {
						logger.warn(new StringBuilder().append(method).append("Failed to remove CUAS address from PS for NetID ").append(netID).toString());
					}
	            }
				// Add this NetID to the list to have deprovisioning email sent
				addToListForMessaging(netID);
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("former postdoc").toString());
		}
		return ok;    	
    }

    
    /**
     * The lightest conversion: no staging group, no peopleSoft removal and no email queuing. In
     * the directory only the eduperson attributes, the type and the job data change, while the
     * primary affiliation and the record status are left as they were.
     */
    protected boolean changeToRetiree(String netID) throws Exception {
       	final String method = programName + ".changeToRetiree: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());

		// A false result from changeProvMasterType skips the directory step and goes to the error
		// log in the else branch.
		ok = changeProvMasterType(netID, "retiree", "retiree");
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);
				
				mods.setModification("cornelledutype", "retiree");
				// Contact and student data are kept for retirees
				clearJobData(mods);
				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("retiree").append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		} else {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("retiree").toString());
		}
		return ok;    	
    }

    
    /**
     * Like the retiree path, it does not use the staging group, peopleSoft or the messaging list.
     * Contact and student data are kept and only job data is cleared.
     */
    protected boolean changeToStudent(String netID) throws Exception {
       	final String method = programName + ".changeToStudent: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;

		ok = changeProvMasterType(netID, "student", "student");
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);						

				// Resetting the record status to empty and setting its date to queryDate clears
				// any cleanup status a NetID may carry.
				mods.setModification("cornelledurecordstatus", "", false);
				mods.setModification("cornelledurecordstatusdt", queryDate);
				mods.setModification("cornelledutype", "student");
				mods.setModification("cornelleduprimaryaffiliation", "student");
				clearJobData(mods);
				
				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.debug(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("student").append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		} else {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("student").toString());
		}
		return ok;    	
    }
    
    
    /**
     * Change one NetID to affiliate status in the databases and the LDAP directory.  
     * 
     * @param netID
     *             Input parameter containing NetID to be processed
     *            
     * @throws Exception
     *             On lookup or update failure
     */
    protected boolean changeToAffiliate(String netID) throws Exception {
       	// Clears job and student data but keeps contact information; no staging group, peopleSoft
       	// or messaging step is involved.
       	final String method = programName + ".changeToAffiliate: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());

		// Type and primary affiliation both become "affiliate", and the directory step mirrors the
		// same values.
		ok = changeProvMasterType(netID, "affiliate", "affiliate");
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);						

				clearJobData(mods);
				clearStudentInfo(mods);
				mods.setModification("cornelledurecordstatus", "", false);
				mods.setModification("cornelledurecordstatusdt", queryDate);
				mods.setModification("cornelledutype", "affiliate");
				mods.setModification("cornelleduprimaryaffiliation", "affiliate");
                
				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.debug(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("affiliate").append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		} else {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("affiliate").toString());
		}
		return ok;    	
    }

    
    /**
     * Change one NetID to exception status in the databases and the LDAP directory.  
     * 
     * @param netID
     *             Input parameter containing NetID to be processed
     *            
     * @throws Exception
     *             On lookup or update failure
     */
    protected boolean changeToException(String netID) throws Exception {
       	// The provisioning record and the directory both get the type "exception - w/sponsor" and
       	// the primary affiliation "exception". All three groups of data are cleared, since job,
       	// contact and student data are removed before the eduperson attributes are set.
       	final String method = programName + ".changeToException: ";
    	boolean ok = true;
    	Attributes attrs;
		LdapModifications mods;
		logger.debug(new StringBuilder().append(method).append(netID).toString());

		// The primary affiliation argument differs from the type, so changeProvMasterType writes
		// whenever either one differs from what is stored.
		ok = changeProvMasterType(netID, "exception - w/sponsor", "exception");
		if(ok){
			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
				mods = new LdapModifications(attrs);
				clearJobData(mods);
				clearContactInfo(mods);
				clearStudentInfo(mods);
				ArrayList<String> edupersonAffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
				logger.debug(new StringBuilder().append(method).append(netID).append(" has edupersonaffiliations in DB of ").append(Common.listToString(edupersonAffiliation)).toString());
				mods.setModification("edupersonaffiliation", edupersonAffiliation, false);
				mods.setModification("edupersonprimaryaffiliation", LdapDB.getEdupersonprimaryaffiliation(edupersonAffiliation), false);						
				mods.setModification("cornelledurecordstatus", "", false);
				mods.setModification("cornelledurecordstatusdt", queryDate);
				mods.setModification("cornelledutype", "exception - w/sponsor");				
				mods.setModification("cornelleduprimaryaffiliation", "exception");
				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
				logger.debug(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("exception").append(" in Directory").toString());
			} else {
				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
			}
		} else {
			logger.error(new StringBuilder().append(method).append("Failed to change Provisioning_master type for ").append(netID).toString());
		}
		if(ok) {
			logger.info(new StringBuilder().append(method).append("Changed ").append(netID).append(" to ").append("exception").toString());
		}
		return ok;    	
    }

    
    /**
     * Recalculate entitlements in the database and synchronize affiliations and
     * entitlements to the LDAP directory.
     * 
     * @param netID
     *            Input NetID for which entitlements are to be recalculated
     *            
     * @return Boolean where true=success
     */
    protected boolean recalculateAndSynchronizeEntitlements(String netID) {
    	
       	// Snapshots the database entitlements, opt-in entitlements and mail delivery, runs the
       	// database recalculation, then snapshots them again. The directory is compared with the
       	// new database values, not the old ones, so drift in the directory is repaired even when
       	// the recalculation changed nothing. Each stage runs only if the earlier ones succeeded.
       	final String method = programName + ".recalculateAndSynchronizeEntitlements: ";
    	boolean ok = true;
    	ArrayList<String> affiliations = new ArrayList<String>();
    	ArrayList<String> oldEntitlements = new ArrayList<String>();
    	ArrayList<String> oldEntitlementsOptin = new ArrayList<String>();
    	ArrayList<String> oldMailDelivery = new ArrayList<String>();
    	ArrayList<String> newEntitlements = new ArrayList<String>();
    	ArrayList<String> newEntitlementsOptin = new ArrayList<String>();
    	ArrayList<String> newMailDelivery = new ArrayList<String>();
    	
    	logger.info(new StringBuilder().append(method).append("Recalculating entitlements for ").append(netID).toString());
    	
    	try {
    		// Affiliations are read only here, before the recalculation, and this
    		// pre-recalculation list is what later gets compared with and written to the
    		// directory.
    		ArrayList<AffiliationRecord> affiliationRecs = idMgtDB.lookupAffiliations(netID);
    		ArrayList<Entitlement> oldEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
    		ArrayList<Entitlement> oldEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
    		ArrayList<Entitlement> oldMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);
    		
    		for(AffiliationRecord affRec : affiliationRecs) {
    			affiliations.add(affRec.getAffiliation());
    		}
    		for(Entitlement entitlement : oldEntitlementsRecs) {
    			oldEntitlements.add(entitlement.getEntitlement());
    		}
    		for(Entitlement entitlement : oldEntitlementsOptinRecs) {
    			oldEntitlementsOptin.add(entitlement.getEntitlement());
    		}
    		for(Entitlement entitlement : oldMailDeliveryRecs) {
    			oldMailDelivery.add(entitlement.getEntitlement());
    		}
        	if(logger.isDebugEnabled()) {
        		logger.debug(new StringBuilder().append(method).append(netID).append(": Affiliations are ").append(Common.listToString(affiliations)).toString());
        		logger.debug(new StringBuilder().append(method).append(netID).append(": Old entitlements were ").append(Common.listToString(oldEntitlements)).toString());
        		logger.debug(new StringBuilder().append(method).append(netID).append(": Old entitlementsOptin were ").append(Common.listToString(oldEntitlementsOptin)).toString());
        		logger.debug(new StringBuilder().append(method).append(netID).append(": Old maildelivery was ").append(Common.listToString(oldMailDelivery)).toString());
        	}
    	} catch(Exception e) {
    		logger.error(new StringBuilder().append(method).append("Failed to obtain current affiliations and entitlements from database for ").append(netID).toString());
    		ok = false;
    	}
    	if(ok) {
    		try {
    			// The recalculation itself happens inside the deprovisioning database; this method
    			// only reads its effects through the lookups that follow.
    			deprovisioningDB.recalculateEntitlements(netID);
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Failed to add all entitlements in database for ").append(netID).toString());
        		ok = false;
    		}
    	}
    	if(ok) {
    		try {
    			ArrayList<Entitlement> newEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
    			ArrayList<Entitlement> newEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
    			ArrayList<Entitlement> newMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);

    			for(Entitlement entitlement : newEntitlementsRecs) {
    				newEntitlements.add(entitlement.getEntitlement());
    			}
    			for(Entitlement entitlement : newEntitlementsOptinRecs) {
    				newEntitlementsOptin.add(entitlement.getEntitlement());
    			}
    			for(Entitlement entitlement : newMailDeliveryRecs) {
    				newMailDelivery.add(entitlement.getEntitlement());
    			}
        		logger.debug(new StringBuilder().append(method).append(netID).append(": New entitlements are ").append(Common.listToString(newEntitlements)).toString());
        		logger.debug(new StringBuilder().append(method).append(netID).append(": New entitlementsOptin are ").append(Common.listToString(newEntitlementsOptin)).toString());
        		logger.debug(new StringBuilder().append(method).append(netID).append(": New maildelivery is ").append(Common.listToString(newMailDelivery)).toString());
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Failed to obtain new entitlements from database for ").append(netID).toString());
        		ok = false;
    		}
    	}
    	// This comparison only decides whether to log the change at info level; it does not decide
    	// the directory update.
    	if(!Common.areListsEqual(oldEntitlements, newEntitlements)) {
    		logger.info(new StringBuilder().append(method).append(netID).append(": Entitlements were changed in the database").toString());
    		logger.info(new StringBuilder().append(method).append(netID).append(": Old entitlements are ").append(Common.listToString(oldEntitlements)).toString());
    		logger.info(new StringBuilder().append(method).append(netID).append(": New entitlements are ").append(Common.listToString(newEntitlements)).toString());
    	}	
    	if(ok) {
    		try {
    			Attributes attrs;
    			LdapModifications mods;
    			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
    				boolean updateThisRecord = false; 
    				String timestamp = DirectoryAttributes.getAttributeTimeStamp();
    				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
    				mods = new LdapModifications(attrs);
    				
    				// Each of the four attributes is compared separately and replaced only if it
    				// differs. For example, database affiliations [a, b] against directory [a]
    				// replaces the attribute with [a, b].
    				ArrayList<String> dirAffiliations = DirectoryAttributes.getAttributeValues(attrs, "cornelleduaffiliation");    				
    				if(!Common.areListsEqual(affiliations, dirAffiliations)) {
    					updateThisRecord = true;
    					mods.setModification("cornelleduaffiliation", affiliations, false);
    					logger.info(new StringBuilder().append(method).append(netID).append(": Updating affiliations in the Directory").toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": Old Dir affiliations were ").append(Common.listToString(dirAffiliations)).toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": New affiliations are ").append(Common.listToString(affiliations)).toString());
    				}
    				
    				ArrayList<String> dirEntitlements = DirectoryAttributes.getAttributeValues(attrs, "cornelleduentitlements");    				
    				if(!Common.areListsEqual(newEntitlements, dirEntitlements)) {
    					updateThisRecord = true;
    					mods.setModification("cornelleduentitlements", newEntitlements, false);
    					logger.info(new StringBuilder().append(method).append(netID).append(": Updating entitlements in the Directory").toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": Old Dir entitlements were ").append(Common.listToString(dirEntitlements)).toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": New entitlements are ").append(Common.listToString(newEntitlements)).toString());
    					// A non-empty list gets the shared timestamp and an empty one has its time
    					// attribute cleared. For example, going from [x] to [] removes both the
    					// values and the time.
    					if(newEntitlements.size() != 0) {
    						mods.setModification("cornelleduentitlementstime", timestamp, false);
    					} else {
    						mods.clearAttributeValue("cornelleduentitlementstime");
    					}
    				}

    				ArrayList<String> dirEntitlementsOptin = DirectoryAttributes.getAttributeValues(attrs, "cornelleduentitlementsoptin");    				
    				if(!Common.areListsEqual(newEntitlementsOptin, dirEntitlementsOptin)) {
    					updateThisRecord = true;
    					mods.setModification("cornelleduentitlementsoptin", newEntitlementsOptin, false);
    					logger.info(new StringBuilder().append(method).append(netID).append(": Updating entitlementsOptin in the Directory").toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": Old Dir entitlementsOptin were ").append(Common.listToString(dirEntitlementsOptin)).toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": New entitlementsOptin are ").append(Common.listToString(newEntitlementsOptin)).toString());
    					if(newEntitlementsOptin.size() != 0) {
    						mods.setModification("cornelleduentitlementsoptintime", timestamp, false);
    					} else {
    						mods.clearAttributeValue("cornelleduentitlementsoptintime");
    					}
    				}
    				
    				ArrayList<String> dirMailDelivery = DirectoryAttributes.getAttributeValues(attrs, "cornelledumaildelivery");    				
    				if(!Common.areListsEqual(newMailDelivery, dirMailDelivery)) {
    					updateThisRecord = true;
    					mods.setModification("cornelledumaildelivery", newMailDelivery, false);
    					logger.info(new StringBuilder().append(method).append(netID).append(": Updating mailDelivery in the Directory").toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": Old Dir mailDelivery was ").append(Common.listToString(dirMailDelivery)).toString());
    					logger.debug(new StringBuilder().append(method).append(netID).append(": New entitlements are ").append(Common.listToString(newMailDelivery)).toString());
    					if(newMailDelivery.size() != 0) {
    						mods.setModification("cornelledumailroutingtime", timestamp, false);
    					} else {
    						mods.clearAttributeValue("cornelledumailroutingtime");
    					}
    				}

    				// One update covers all changed attributes; if none differ, no LDAP write
    				// happens.
    				if(updateThisRecord) {
    					ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
    					logger.debug(new StringBuilder().append(method).append("Updated ").append(netID).append(" in Directory").toString());				
    				}
    			} else {
    				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());				
    			}
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Update of Directory failed for ").append(netID).toString());
        		ok = false;    			
    		}
    	} 
		// The provisioning record is looked at only when the database entitlements or mail
		// delivery changed. Its opt-in date or routing date is cleared only when the matching new
		// list is empty and the date is set, and ok takes the result of the write.
		if(ok && (!Common.areListsEqual(oldEntitlements, newEntitlements) ||
				  !Common.areListsEqual(oldMailDelivery, newMailDelivery))) {
			boolean writePR = false;
    		try {
    			ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);
    		
    			if(newEntitlementsOptin.size() == 0 && pr.getEntitlements_optin_dt() != null) {
    				pr.setEntitlements_optin_dt(null);
    				writePR = true;
    			}
    			if(newMailDelivery.size() == 0 && pr.getMailrouting_dt() != null) {
    				pr.setMailrouting_dt(null);
    				writePR = true;
    			}
    			if(writePR) {
    				ok = idMgtDB.writeProvisioningRecord(pr);
        			logger.info(new StringBuilder().append(method).append("Cleared entitlementsOptinDt and/or mailRoutingDt in Provisioning_master for ").append(netID).toString());
    			}
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Update of Provisioning_master failed for ").append(netID).toString());
    			ok = false;
    		}
    	}
    	if(ok) {
			logger.info(new StringBuilder().append(method).append("Successfully recalculated and synced entitlements for ").append(netID).toString());
    	}
    	return ok;
    }
    
    /**
     * Remove the given affiliations from the database, recalculating all
     * entitlements after each removal.
     * 
     * @param netID
     *            Input NetID for which entitlements are to be recalculated
     * @param affiliationsToRemove
     * 			   The affiliations to be removed
     *            
     * @return Boolean where true=success
     */
    protected boolean removeAffiliationsAndRecalculateEntitlements(String netID, List<String> affiliationsToRemove) {
    	
       	// Removes each listed affiliation and reruns the entitlement recalculation after every
       	// removal, so two affiliations mean two recalculations. It then reads the new state,
       	// writes it to the directory, and clears provisioning dates as needed. Unlike
       	// recalculateAndSynchronizeEntitlements, the provisioning step here depends on changes to
       	// opt-in entitlements or mail delivery.
       	final String method = programName + ".removeAffiliationAndRecalculateEntitlements: ";
    	boolean ok = true;
    	ArrayList<String> oldEntitlements = new ArrayList<String>();
    	ArrayList<String> oldEntitlementsOptin = new ArrayList<String>();
    	ArrayList<String> oldMailDelivery = new ArrayList<String>();
    	ArrayList<String> newAffiliations = new ArrayList<String>();
    	ArrayList<String> newEntitlements = new ArrayList<String>();
    	ArrayList<String> newEntitlementsOptin = new ArrayList<String>();
    	ArrayList<String> newMailDelivery = new ArrayList<String>();
    	boolean entitlementsOptinChanged = false;
    	boolean mailDeliveryChanged = false;
    	
    	logger.info(new StringBuilder().append(method).append("Removing affiliations ").append(Common.listToString(affiliationsToRemove)).append(" for ").append(netID).toString());
    	
    	try {
    		ArrayList<Entitlement> oldEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
    		ArrayList<Entitlement> oldEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
    		ArrayList<Entitlement> oldMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);
    		
    		for(Entitlement entitlement : oldEntitlementsRecs) {
    			oldEntitlements.add(entitlement.getEntitlement());
    		}
    		for(Entitlement entitlement : oldEntitlementsOptinRecs) {
    			oldEntitlementsOptin.add(entitlement.getEntitlement());
    		}
    		for(Entitlement entitlement : oldMailDeliveryRecs) {
    			oldMailDelivery.add(entitlement.getEntitlement());
    		}
    	} catch(Exception e) {
    		logger.error(new StringBuilder().append(method).append("Failed to obtain current affiliations and entitlements from database for ").append(netID).toString());
    		ok = false;
    	}
    	
    	if(ok) {
    		logger.info(new StringBuilder().append(method).append(netID).append(": Old entitlements were ").append(Common.listToString(oldEntitlements)).toString());
    		logger.info(new StringBuilder().append(method).append(netID).append(": Old entitlementsOptin were ").append(Common.listToString(oldEntitlementsOptin)).toString());
    		logger.info(new StringBuilder().append(method).append(netID).append(": Old maildelivery was ").append(Common.listToString(oldMailDelivery)).toString());

    		// The loop keeps going after a failed removal, so later affiliations are still tried
    		// even though ok is already false.
    		for(String affiliationToRemove : affiliationsToRemove) {
        		logger.debug(new StringBuilder().append(method).append(netID).append(": Removing affiliation ").append(affiliationToRemove).toString());
        		AffiliationRecord affiliationRecordToRemove = new AffiliationRecord();
        		affiliationRecordToRemove.setNetID(netID);
        		affiliationRecordToRemove.setAffiliation(affiliationToRemove);        		
        		try {
        			idMgtDB.removeAffiliation(affiliationRecordToRemove);
        			deprovisioningDB.recalculateEntitlements(netID);
        			logger.info(new StringBuilder().append(method).append("Successfully removed affiliation ").append(affiliationToRemove).append(" for ").append(netID).toString());
        		} catch(SQLException sqle) {
        			// Error codes 20000 and 20002, with either sign, are logged as "not found" and
        			// leave ok unchanged; any other SQL error fails the method.
        			if(sqle.getErrorCode() == 20000 ||
        					sqle.getErrorCode() == -20000 ||
            				sqle.getErrorCode() == 20002 ||
            				sqle.getErrorCode() == -20002) {
            			logger.info(new StringBuilder().append(method).append("Affiliation ").append(affiliationToRemove).append(" not found for ").append(netID).toString());        				
        			} else {
        				logger.error(new StringBuilder().append(method).append("Failed to remove affiliation ").append(affiliationToRemove).append(" and recalculate for ").append(netID).toString());        				
                		ok = false;        				
        			}
        		} catch(Exception e) {
        			logger.error(new StringBuilder().append(method).append("Failed to remove affiliation ").append(affiliationToRemove).append(" and recalculate for ").append(netID).toString());        				
            		ok = false;
        		}
    		}
    	}

    	if(ok) {
    		try {
    			ArrayList<AffiliationRecord> newAffiliationRecs = idMgtDB.lookupAffiliations(netID);
    			ArrayList<Entitlement> newEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
    			ArrayList<Entitlement> newEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
    			ArrayList<Entitlement> newMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);

    			for(AffiliationRecord affiliationRec : newAffiliationRecs) {
    				newAffiliations.add(affiliationRec.getAffiliation());
    			}    			
    			for(Entitlement entitlement : newEntitlementsRecs) {
    				newEntitlements.add(entitlement.getEntitlement());
    			}
    			for(Entitlement entitlement : newEntitlementsOptinRecs) {
    				newEntitlementsOptin.add(entitlement.getEntitlement());
    			}
    			for(Entitlement entitlement : newMailDeliveryRecs) {
    				newMailDelivery.add(entitlement.getEntitlement());
    			}
    			// These flags compare the database before and after the removals, not the
    			// directory, and they decide the provisioning step below.
    			entitlementsOptinChanged = !Common.areListsEqual(oldEntitlementsOptin, newEntitlementsOptin);
    			mailDeliveryChanged = !Common.areListsEqual(oldMailDelivery, newMailDelivery);
        		logger.info(new StringBuilder().append(method).append(netID).append(": New affiliations are ").append(Common.listToString(newAffiliations)).toString());
        		logger.info(new StringBuilder().append(method).append(netID).append(": New entitlements are ").append(Common.listToString(newEntitlements)).toString());
        		logger.info(new StringBuilder().append(method).append(netID).append(": New entitlementsOptin are ").append(Common.listToString(newEntitlementsOptin)).toString());
        		logger.info(new StringBuilder().append(method).append(netID).append(": New maildelivery is ").append(Common.listToString(newMailDelivery)).toString());
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Failed to obtain new entitlements from database for ").append(netID).toString());
        		ok = false;
    		}
    	}

    	if(ok) {
    		try {
    			Attributes attrs;
    			LdapModifications mods;
    			if(ldapDB.exists(ldapDB.generateUIDKey(netID))) {
    				// Uses Common.getDirectoryAttributeTimeStamp, whereas the two other
    				// synchronizing methods take theirs from
    				// DirectoryAttributes.getAttributeTimeStamp.
    				String timestamp = Common.getDirectoryAttributeTimeStamp();
    				attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
    				mods = new LdapModifications(attrs);
    				

    				// Affiliations, opt-in entitlements and mail delivery are replaced without
    				// comparing them first, so the update runs whenever the entry exists.
    				mods.setModification("cornelleduaffiliation", newAffiliations, false);

    				// Entitlements and their time change only when the database list changed
    				// across the removals.
    				if(!Common.areListsEqual(oldEntitlements, newEntitlements)) {
    					mods.setModification("cornelleduentitlements", newEntitlements, false);
    					mods.setModification("cornelleduentitlementstime", timestamp, false);
    				}
    				
    			
    				// Opt-in values are always replaced, and the time follows the list: a
    				// timestamp when it is non-empty, cleared when it is empty.
    				mods.setModification("cornelleduentitlementsoptin", newEntitlementsOptin, false);
    				if(newEntitlementsOptin.size() != 0) {
    					mods.setModification("cornelleduentitlementsoptintime", timestamp, false);
    				} else {
    					mods.clearAttributeValue("cornelleduentitlementsoptintime");
    				}
    				
    				mods.setModification("cornelledumaildelivery", newMailDelivery, false);
    				if(newMailDelivery.size() != 0) {
    					mods.setModification("cornelledumailroutingtime", timestamp, false);
    				} else {
    					mods.clearAttributeValue("cornelledumailroutingtime");
    				}

		
    				ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
    				logger.debug(new StringBuilder().append(method).append("Updated ").append(netID).append(" in Directory").toString());				
    			} else {
    				logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());				
    			}
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Update of Directory failed for ").append(netID).toString());
        		ok = false;    			
    		}
    	} 
		// Only an empty new list clears its provisioning date, and only when that date is set; the
		// record is written if anything was cleared.
		if(ok && (entitlementsOptinChanged || mailDeliveryChanged)) {
			boolean writePR = false;
    		try {
    			ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);
    		
    			if(newEntitlementsOptin.size() == 0 && pr.getEntitlements_optin_dt() != null) {
    				pr.setEntitlements_optin_dt(null);
    				writePR = true;
    			}
    			if(newMailDelivery.size() == 0 && pr.getMailrouting_dt() != null) {
    				pr.setMailrouting_dt(null);
    				writePR = true;
    			}
    			if(writePR) {
    				ok = idMgtDB.writeProvisioningRecord(pr);
        			logger.info(new StringBuilder().append(method).append("Cleared entitlementsOptinDt and/or mailRoutingDt in Provisioning_master for ").append(netID).toString());
    			}
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Update of Provisioning_master failed for ").append(netID).toString());
    			ok = false;
    		}
    	}
    	if(ok) {
			logger.info(new StringBuilder().append(method).append("Successfully removed affiliation ").append(Common.listToString(affiliationsToRemove)).append(" and recalculated entitlements for ").append(netID).toString());
    	}
    	return ok;
    }
    
    /**
     * Synchronize the entitlements, entitlementsOptin and maildelivery attributes of one
     * NetID in the LDAP directory with the values in the database.
     * 
     * @param netID
     *            Input NetID to process
     *            
     * @return true if the Directory entry was updated
     */
    protected boolean synchronizeDirectoryEntitlements(String netID) throws Exception {
    	
       	// Copies the database entitlements, opt-in entitlements and mail delivery into the
       	// directory entry, writing only the attributes that differ. It returns true only when an
       	// update was sent. A missing entry gives false with a warning, while lookup, comparison or
       	// update failures are logged and rethrown rather than turned into false.
       	final String method = programName + ".synchronizeDirectoryEntitlements: ";
       	boolean entryExists = false;
       	boolean updateThisEntry = false;
       	boolean updated = false;
    	Attributes attrs = null;
    	LdapModifications mods = null;
    	
    	ArrayList<String> newEntitlements = new ArrayList<String>();
    	ArrayList<String> newEntitlementsOptin = new ArrayList<String>();
    	ArrayList<String> newMailDelivery = new ArrayList<String>();

    	// One timestamp is taken up front and shared by every time attribute written in this call.
    	String timestamp = DirectoryAttributes.getAttributeTimeStamp();

    	logger.info(new StringBuilder().append(method).append("NetID is ").append(netID).toString());
    	
    	// Retrieve entitlements from the database
    	try {
			ArrayList<Entitlement> newEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
			ArrayList<Entitlement> newEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
			ArrayList<Entitlement> newMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);

			for(Entitlement entitlement : newEntitlementsRecs) {
				newEntitlements.add(entitlement.getEntitlement());
			}
			for(Entitlement entitlement : newEntitlementsOptinRecs) {
				newEntitlementsOptin.add(entitlement.getEntitlement());
			}
			for(Entitlement entitlement : newMailDeliveryRecs) {
				newMailDelivery.add(entitlement.getEntitlement());
			}
    	} catch(Exception e) {
    		logger.error(new StringBuilder().append(method).append("Failed to obtain new entitlements from database for ").append(netID).toString(), e);
    		throw e;
    	}

    	
    	// Get directory entry
    	try {
    		entryExists = ldapDB.exists(ldapDB.generateUIDKey(netID));
    		if(entryExists) {
    			attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
    		} else {
    			logger.warn(new StringBuilder().append(method).append("Directory entry does not exist for ").append(netID).toString());
    		}
    	} catch (Exception e) {
   			logger.error(new StringBuilder().append(method).append("Retrieval of Directory entry failed for ").append(netID).toString(), e);
    		entryExists = false;
    		throw e;
    	}

    	// Compare old and new attribute values to determine if we need to update
    	if(entryExists) {
			mods = new LdapModifications(attrs);
			updateThisEntry = false;
			try {
				ArrayList<String> oldEntitlements = DirectoryAttributes.getAttributeValues(attrs, "cornelleduentitlements");
				// Unlike opt-in and mail delivery, the entitlement time is set to the timestamp
				// even when the new entitlement list is empty.
				if(!Common.areListsEqual(oldEntitlements, newEntitlements)) {
					updateThisEntry = true;
					logger.info(new StringBuilder().append(method).append(netID).append(": Replacing entitlements in Directory").toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": Old entitlements are ").append(Common.listToString(oldEntitlements)).toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": New entitlements from DB are ").append(Common.listToString(newEntitlements)).toString());
					mods.setModification("cornelleduentitlements", newEntitlements, false);
					mods.setModification("cornelleduentitlementstime", timestamp, false);
				}

				ArrayList<String> oldEntitlementsOptin = DirectoryAttributes.getAttributeValues(attrs, "cornelleduentitlementsoptin");
				if(!Common.areListsEqual(oldEntitlementsOptin, newEntitlementsOptin)) {
					updateThisEntry = true;
					logger.info(new StringBuilder().append(method).append(netID).append(": Replacing entitlementsOptin in Directory").toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": Old entitlementsOptin are ").append(Common.listToString(oldEntitlementsOptin)).toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": New entitlementsOptin from DB are ").append(Common.listToString(newEntitlementsOptin)).toString());
					mods.setModification("cornelleduentitlementsoptin", newEntitlementsOptin, false);
					if(newEntitlementsOptin.size() != 0) {
						mods.setModification("cornelleduentitlementsoptintime", timestamp, false);
					} else {
						mods.clearAttributeValue("cornelleduentitlementsoptintime");
					}
				}

				ArrayList<String> oldMailDelivery = DirectoryAttributes.getAttributeValues(attrs, "cornelledumaildelivery");
				// Mail delivery is compared in the same way, and its routing time is set when the
				// new list has values or cleared when it is empty.
				if(!Common.areListsEqual(oldMailDelivery, newMailDelivery)) {
					updateThisEntry = true;
					logger.info(new StringBuilder().append(method).append(netID).append(": Replacing maildelivery in Directory").toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": Old maildelivery is ").append(Common.listToString(oldMailDelivery)).toString());
					logger.info(new StringBuilder().append(method).append(netID).append(": New maildelivery from DB is ").append(Common.listToString(newMailDelivery)).toString());
					mods.setModification("cornelledumaildelivery", newMailDelivery, false);
					if(newMailDelivery.size() != 0) {
						mods.setModification("cornelledumailroutingtime", timestamp, false);
					} else {
						mods.clearAttributeValue("cornelledumailroutingtime");
					}
				}
				
			} catch (Exception e) {
				logger.error(new StringBuilder().append(method).append("Attribute value comparison and calculation failed for ").append(netID).toString(), e);
				updateThisEntry = false;	
				throw e;
			}
    	}
    	
    	// Don't update the Directory if there are no changes to any of the entitlement-related attributes
    	if(updateThisEntry) {
    		// mods is non-null here, because updateThisEntry can become true only inside the
    		// branch that built it.
    		try {
    			ldapDB.update(ldapDB.generateUIDKey(netID), mods.packModifications());
    			logger.info(new StringBuilder().append(method).append("Updated entitlement attributes for ").append(netID).append(" in Directory").toString());
    			updated = true;
    		} catch(Exception e) {
    			logger.error(new StringBuilder().append(method).append("Update of Directory entry failed for ").append(netID).toString(), e);
    			updated = false;
    			throw e;
    		} 
    	} else {
    		logger.info(new StringBuilder().append(method).append("No changes to ").append(netID).append(" in Directory so no update").toString());
    	}

     	return updated;
    }
    
    /**
     * Change the member type and primary affiliation in Provisioning_master
     * 
     * @param netID
     * @param type
     * @param primaryAffiliation
     * 
     * @return ok
     */
    protected boolean changeProvMasterType(String netID, String type, String primaryAffiliation) {
    	// Reads the provisioning record and writes it back only when the stored type or primary
    	// affiliation differs. For example, a record already holding alumni/alumni asked for
    	// alumni/alumni causes no write and returns true. Any exception returns false, and the
    	// return value of writeProvisioningRecord is not checked.
    	final String method = programName + ".changeProvMasterType: ";
    	boolean ok = true;
		boolean writePR = false;
    			
    	try {
    		ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);			
    		// String.equals is case-sensitive, so a stored "Alumni" differs from "alumni" and is
    		// rewritten.
    		if(!type.equals(pr.getDir_type()) || !primaryAffiliation.equals(pr.getDir_primary_aff())) {    				
    			pr.setDir_type(type);
    			pr.setDir_primary_aff(primaryAffiliation);
    			writePR = true;
    		}
    		if(writePR) {
    			idMgtDB.writeProvisioningRecord(pr);
    			logger.debug(new StringBuilder().append(method).append("Updated type and affiliation in Provisioning_master for ").append(netID).toString());
    		} else {
    			logger.debug(new StringBuilder().append(method).append(netID).append(" already is ").append(type).append("/").append(primaryAffiliation).append(" in Provisioning_master").toString());    			
    		}
    	} catch (Exception e) {
			logger.error(new StringBuilder().append(method).append("Update of Provisioning_master failed for ").append(netID).toString());
			ok = false;
		}
    	
    	return ok;
    }
    	
	protected boolean disable(String netID) throws Exception {
		
		// Steps run in order: expire the Kerberos principal, disable the Active Directory entry,
		// disable the alias with application code DE, expire any /admin principal, then set the
		// provisioning state to D. Only the last step has a try. An exception from an earlier step
		// leaves the method at once, with the steps before it done and the later ones not done.
		final String method = programName + ".disable: ";
    	boolean ok = true;
			
			// Expire in MIT KDC
			if(chkPrincipalInKerberos(netID)) {
				// The principal is expired only if the KDC reports it exists; a failed KDC lookup
				// also counts as absent, so expiry is skipped without an error.
				mitKdc.expirePrinc(netID);
				logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" expired in MIT KDC").toString());
			} else {
				logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" does not exist in MIT KDC").toString());
			}
			
			// Expire in AD
			activeDirectory.disableEntry(netID);
			logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" disabled in AD").toString());
			
			// Disable in Alias
			aliasDB.disableNetId(netID, applicationCode);
			logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" disabled in Alias").toString());
			
			// Expire admin principal in MIT KDC if one exists
            String adminPrincipal = netID + "/admin";
			// The /admin principal name is the NetID plus "/admin", as in netidAdminCleanup; it is
			// expired only when the KDC lists it.
			if(chkPrincipalInKerberos(adminPrincipal)) {
				logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" has admin principal ").append(adminPrincipal).append(" to be expired").toString());
				mitKdc.expirePrinc(adminPrincipal);
				logger.debug(new StringBuilder().append(method).append("NetID ").append(netID).append(" admin principal ").append(adminPrincipal).append(" expired").toString());				
			}
	
			// Change state to D (disabled) in Provisioning_master
			try {
	       		// Marks the NetID disabled in the provisioning record as the last step, after the
	       		// external stores have been changed.
	       		ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netID);
	       		pr.setState("D");
	       		idMgtDB.writeProvisioningRecord(pr);
			} catch(Exception e) {
	    		logger.error(new StringBuilder().append(method).append("NetID ").append(netID).append(" - Failed to change state to disabled in Provisioning_master").toString());
	    		ok = false;
	    		// The failure is rethrown after being logged, so the method never returns false
	    		// and returns true whenever it finishes.
	    		throw e;
	    	}
			
			logger.info(new StringBuilder().append(method).append("NetID ").append(netID).append(" disabled").toString());
			
		return ok;    	
    }

}
