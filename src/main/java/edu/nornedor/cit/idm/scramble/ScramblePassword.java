/*
 * Replaces a person's passwords with random values across several account stores and records that
 * it did so. The constructors read configuration and build the MIT KDC (or a mock), Active
 * Directory, a permit handler that edits AD group membership, Google Apps, the identity-management
 * database and the security-questions database; setters let callers swap any of them. scramble
 * works in a fixed order: MIT, AD, Google Apps, security questions, doc accounts, then group
 * membership and a history entry. didUserChangePasswordSince compares AD and MIT change times with
 * a cutoff. persistentConnect, persistentClose and ping act on the stores together.
 */
package edu.nornedor.cit.idm.scramble;

import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.datastore.MitKdcInterface;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.datastore.SecurityQuestionsDB;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.PermitUpdateHandler;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class scrambles passwords on all managed servers
 */
public class ScramblePassword {

	private Config config = null;
	private boolean useMockServers = false;
	/**
	 * Null means no group is configured, and addUserToScrambledAdGroup then skips the group step.
	 */
	private String adGroupContainingScrambledPeople = null;
	
	private MitKdcInterface mit;
	private ActiveDirectory ad;
	private GoogleApps ga;
	private SecurityQuestionsDB sq;
	private IdMgtDB idm;
	private PermitUpdateHandler permit;

	private final Log log = LogFactory.getLog(getClass());
	
	public static final String PROP_AD_GROUP_CONTAINING_SCRAMBLED = "idm.scramble.ad_group";
	
	/**
	 * Loads the file into a Config only to get its Properties; the other constructor then builds
	 * its own Config from them.
	 */
	public ScramblePassword(String sPropertiesFile)
	throws BadConfigException, Exception {
		this(new Config(sPropertiesFile).getProperties());
	}

	public ScramblePassword(Properties p) 
	throws BadConfigException, Exception {
		config = new Config(p); // load properties

		useMockServers = config.getUseMockServers();
		if (useMockServers) {
			log.info("useMockServers is true; not talking to all servers!");
		}
		
		// Only the MIT store depends on useMockServers; the other stores are built as real
		// instances either way.
		setMit(useMockServers ? new MitKdcMock() : new MitKdc(config));

		setAd(new ActiveDirectory(p));
		
		// set ars server instance, copy ad pwd/connection parameters	
		PermitUpdateHandler aPermit = new PermitUpdateHandler();
		aPermit.setArsURL((String)p.get("permitUpdate.arsurl"));
		// The permit credentials are copied from the AD object, so setAd must run before this
		// line.
		aPermit.setUsernameAndPasswordFromAdObject(getAd());
		aPermit.setAd(getAd());
		// setPermit must come before the checks below, which read the permit field rather than
		// aPermit.
		setPermit(aPermit);
		
		// Construction fails if the URL or either credential is still null after copying, so a
		// misconfigured permit service shows up at startup rather than on the first scramble.
		if (permit.getArsURL() == null) throw new Exception("permit ars url is null");
		if (permit.getUpdaterID() == null) throw new Exception("permit ars id is null");
		if (permit.getUpdaterPassword() == null) throw new Exception("permit ars pwd is null");
		
		// set Google Apps server instance
		setGoogleApps(new GoogleApps(config.getProperties()));

		// set IdMgtDB server instance
		IdMgtDB anIdm = new IdMgtDB();
		anIdm.setProperties(p);
		setIdmDb(anIdm);

		// set Security Questions server instance
		SecurityQuestionsDB anSq = new SecurityQuestionsDB();
		anSq.setUrl(config.getSqUrl());
		anSq.setUser(config.getSqAdminId());
		anSq.setPassword(config.getSqAdminPwd());
		setSq(anSq);
		
		try {
			// A missing key surfaces as BadConfigException; catching it leaves the group null
			// instead of failing construction.
			setAdGroupContainingScrambledPeople(config.getProperty(PROP_AD_GROUP_CONTAINING_SCRAMBLED));
		} catch (BadConfigException ex) {
			// don't care really, this property is not required
			log.debug("not adding scrambled users to AD group because optional property was missing: " + PROP_AD_GROUP_CONTAINING_SCRAMBLED);
		}
	}

	/**
	 * Any exception from the MIT, AD, Google Apps, security-question or doc-account steps
	 * propagates at once and leaves the later stores unchanged. Only the group and history steps
	 * catch and log their errors, so their failure does not make the call fail after passwords are
	 * already changed.
	 */
	public void scramble(String netid, String emplid, String directoryType, String netidMakingThisRequest) throws Exception {
		// scramble MIT password
		mit.setPassword(netid, RandomPasswordGenerator.generateRandomPasswordString());
		log.info(netid + " MIT password scrambled");
		
		// scramble AD password if needed
		if (ad.accountExist(netid)) {
			ad.setPwdAndCheckActivation(netid, RandomPasswordGenerator.generateRandomPasswordString());
			log.info(netid + " AD password scrambled");
		} else {
			log.info(netid + " does not exist in AD, skipping AD scramble");		
		}
		
		// scramble GA password if needed
		if (ga.accountExists(netid)) {
			ga.setPwdForNetId(netid, RandomPasswordGenerator.generateRandomPasswordString());
			log.info(netid + " Google Apps password scrambled");
		} else {
			log.info(netid + " does not exist in Google Apps, skipping GA scramble");		
		}
		
		// erase existing security questions
		boolean bHasSecurityQuestions = sq.hasSecurityQuestions(netid);
		if (bHasSecurityQuestions) {
			sq.deleteSecurityQuestions(netid);
			log.info(netid + " security questions deleted");
		} else {
			log.info(netid + " does not have security questions, skipping security question delete");
		}

		// scramble doc account passwords if needed
		scramblePasswordForAllDocAccounts(netid);
		
		// add user to AD group to indicate password has been scrambled
		try {
			addUserToScrambledAdGroup(netid);
		} catch (Exception ex) {
			log.error(netid + " failed to add user to password-has-been-scrambled-ad-group: " + ex, ex);
		}
		
		// create IdMgtDB entry to indicate that we scrambled this user
		try {
			idm.createNetIdHistoryEntryForScramble(netid, emplid, directoryType, netidMakingThisRequest);
		} catch (Exception ex) {
			log.error(netid + " failed to mark user scrambled in idm db: " + ex, ex);
		}
	}

	/**
	 * Gives every doc account found for the netid its own new random password, passing its DN and
	 * account-control value to AD. A not-found lookup leaves alAdi null and only logs; an empty
	 * list changes and logs nothing.
	 */
	public void scramblePasswordForAllDocAccounts(String netid) 
	throws Exception {
		//gets all doc accounts from activedirectory
		List<ActiveDirectoryInfo> alAdi = null;
		try {
			alAdi = ad.lookupDocAccountsAllByNetId(netid);
		} catch (ActiveDirectoryAccountNotFoundException e) {
			// no doc accounts found; handled below
		}						
		if (alAdi != null) {

			//for each doc acount, call ad and set pwd / check activation
			for (ActiveDirectoryInfo thisDoc : alAdi) {
				ad.setPwdAndCheckActivationForDocAccount(
						thisDoc.getDn(), thisDoc.getUac(), RandomPasswordGenerator.generateRandomPasswordString());
				log.info(netid + " doc account password scrambled: " + thisDoc.getDn());
			}
		} else {
			//no doc accounts.. just some debugging
			log.info(netid + "\u00A0does not have doc accounts, skipping doc account password scrambles");
		}
	}


	/**
	 * With no group configured this does nothing; a false result from addPermit becomes an
	 * exception, which scramble catches and logs.
	 */
	public void addUserToScrambledAdGroup(String netid) throws Exception {
		if (adGroupContainingScrambledPeople != null) {
			if (permit.addPermit(netid, adGroupContainingScrambledPeople)) {
				log.info(netid + " added to password-has-been-scrambled-ad-group: " + adGroupContainingScrambledPeople);
			} else {
				throw new Exception("failed to add user to permit for unknown reason: false");
			}
		} else {		
			log.debug(netid + " skip adding to null password-has-been-scrambled-ad-group");
		}
	}

	/**
	 * returns true if user's AD and MIT password were changed after sinceWhen
	 */
	public boolean didUserChangePasswordSince(String netid, Date sinceWhen)
	throws Exception {
		boolean didChange = false;
		Date lastAdChange = null;
		Date lastMitChange = null;
		try {
			// Only the not-found exception is treated as a missing account; any other exception
			// from the lookup propagates to the caller.
			ActiveDirectoryInfo adi = ad.getAdInfo(netid);
			lastAdChange = adi.getPwdLastChange();
			log.info(netid + " last AD password change: " + lastAdChange);
		} catch (ActiveDirectoryAccountNotFoundException nfe) {
			log.info(netid + " not found in active directory: " + nfe);
		}
		try {
			lastMitChange = mit.lookupLastPasswordChangeDate(netid);
			log.info(netid + " last mit password change: " + lastMitChange);
		} catch (NotFoundException nfe) {
			log.info(netid + " not found in mit kdc: " + nfe);
		}
		// Both times must exist and be strictly after sinceWhen, so a person missing from either
		// store, or changed at exactly sinceWhen, gives false. For example, an AD change an hour
		// after the cutoff with an MIT change an hour before it returns false.
		if (lastMitChange != null && 
			lastAdChange != null && 
			lastMitChange.after(sinceWhen) && 
			lastAdChange.after(sinceWhen)) {
			didChange = true;
		}
		return didChange;
	}
	
	/**
	 * Connects AD, Google Apps, security questions and the IdM database in that order; an
	 * exception stops the sequence and leaves the later stores unconnected. The MIT store is not
	 * connected here.
	 */
	public void persistentConnect() throws Exception {
		ad.persistentConnect();
		ga.persistentConnect();
		sq.persistentConnect();
		idm.persistentConnect();
	}
	
	/**
	 * Closes the same four stores as persistentConnect; the MIT store is not closed here.
	 */
	public void persistentClose() {
		ad.persistentClose();
		ga.persistentClose();
		sq.persistentClose();
		idm.persistentClose();
	}
	
	/**
	 * Pings all five stores in order and returns the sum of their results; the first failing ping
	 * aborts with its exception. For example, pings of 5, 20, 3, 1 and 2 return 31.
	 */
	public int ping() throws Exception {
		int ms = 0;
		ms += ad.ping();
		ms += ga.ping();
		ms += mit.ping();
		ms += sq.ping();
		ms += idm.ping();
		return ms;
	}
	
	//--------------------------------------------------------------------------
	public String getAdGroupContainingScrambledPeople() {
		return adGroupContainingScrambledPeople;
	}

	public void setAdGroupContainingScrambledPeople(String x) {
		adGroupContainingScrambledPeople = x;
	}

	//--------------------------------------------------------------------------
	public MitKdcInterface getMit() {
		return mit;
	}

	/**
	 * Replacing a store here affects every later call, since all methods read these fields
	 * directly.
	 */
	public void setMit(MitKdcInterface x) {
		mit = x;
	}

	//--------------------------------------------------------------------------
	public ActiveDirectory getAd() {
		return ad;
	}

	public void setAd(ActiveDirectory x) {
		ad = x;
	}

	//--------------------------------------------------------------------------
	public GoogleApps getGoogleApps() {
		return ga;
	}

	public void setGoogleApps(GoogleApps x) {
		ga = x;
	}

	//--------------------------------------------------------------------------
	public SecurityQuestionsDB getSq() {
		return sq;
	}

	public void setSq(SecurityQuestionsDB x) {
		sq = x;
	}

	//--------------------------------------------------------------------------
	public IdMgtDB getIdmDb() {
		return idm;
	}

	public void setIdmDb(IdMgtDB x) {
		idm = x;
	}

	//--------------------------------------------------------------------------
	public PermitUpdateHandler getPermit() {
		return permit;
	}

	public void setPermit(PermitUpdateHandler x) {
		permit = x;
	}
	
}
