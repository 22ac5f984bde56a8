/*
 * Wraps JNDI LDAP access behind one object that holds a list of server URLs, bind settings and one
 * cached root context. Every directory call goes through getLdapContext. That call opens the
 * context lazily through lazyInitConnection and openContext, checks it again at most every few
 * minutes, and moves to the next URL when a connection attempt fails. In the default mode each
 * operation works on a fresh instance taken from the cached context and closes it in a finally
 * block. After persistentConnect all callers share the cached context, and close(DirContext)
 * leaves it open. Setters that change how the server is reached drop the cached context, so the
 * next call reconnects.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.DirectoryObject;
import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.DirectoryAttributeForUpdate;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.Escaper;
import edu.nornedor.cit.idm.util.LdapModifications;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.log4j.Logger;

/**
 * This class provides a standardized API for performing directory operations.
 */
public class LdapDB {
	protected static final String CONTEXT_FACTORY_CLASS = "com.sun.jndi.ldap.LdapCtxFactory";

	// JNDI LDAP provider properties for connect and read timeouts
	private static final String LDAP_CONNECT_TIMEOUT_PROP = "com.sun.jndi.ldap.connect.timeout";
	private static final String LDAP_READ_TIMEOUT_PROP = "com.sun.jndi.ldap.read.timeout";

	/**
	 * Prefix for log messages in exists; being protected and non-final, a subclass may assign its
	 * own value.
	 */
	protected String programName = "LdapDB";

	public static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";

	/**
	 * Failover list in the order given to setUrls; once setUrls has succeeded, currentUrl holds
	 * one of these entries.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private String currentUrl = null;
	private String ldapPrincipal = "";
	private String ldapCredential = "";
	private String domain = "";
	private String securityAuthentication = "simple";

	/**
	 * The one-element array is replaced by the full attribute name list in the no-argument
	 * constructor.
	 */
	protected String[] attributesToReturn=new String[1];
	protected String searchBase = "";
	/**
	 * Used only by the one-argument search(filter); its returning attributes are set only through
	 * setAttributesToReturn, not by the constructor.
	 */
	protected SearchControls searchControls = new SearchControls();
	
	private boolean loggingModifications = false;

	/**
	 * 20000 ms is 20 seconds, handed to the provider as a string in openContext.
	 */
	private int connectTimeoutMillis = 20000;
	private int readTimeoutMillis = 1200000; // 20 min.
	protected int pageSize = 1000;

	private boolean followLdapReferrals = true;
	
	/**
	 * Time of the last liveness probe; null forces a probe the next time lazyInitConnection finds
	 * a cached context.
	 */
	private Date lastCheckedPersistentConnection = null;
	/**
	 * 180000 ms, so the cached context is probed at most once every three minutes of use.
	 */
	private int minMillisBetweenConnectionChecks = 180000;

	/**
	 * Set by the URL constructor and by isValid, so it reflects only the most recent connection
	 * attempt.
	 */
	protected boolean valid = false;
	/**
	 * When true, getLdapContext hands out the cached context itself and close(DirContext) will not
	 * close it.
	 */
	private boolean sharedConnectionMode = false;
	/**
	 * The single cached root context; null means the next getLdapContext opens a new one.
	 */
	protected LdapContext initialContext = null;

	protected Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Defaults: request every name from DirectoryAttributes.allAttributeNames() and search under
	 * the relative base People.
	 */
	public LdapDB() {
		this.attributesToReturn = DirectoryAttributes.allAttributeNames();
		this.searchBase = "People";
	}

	public LdapDB(String ldapURL, String ldapPrincipal, String ldapCredential) {
		this();

		setLdapURL(ldapURL);
		setLdapPrincipal(ldapPrincipal);
		setLdapCredential(ldapCredential);
		try {
			// The connection is opened at once so that valid shows straight away whether the
			// server could be reached; a failure is logged, not thrown.
			lazyInitConnection();	// Build the ldap initial connection
			valid = true;
		}
		catch(Exception ex) {
			logger.error("error initializing ldap connection: "+ex, ex);
			valid=false;
		}
		logger.info("LdapDB instantiated for URL "+ldapURL+", valid="+valid);
	}

	public LdapDB(String ldapURL, String ldapPrincipal, String ldapCredential, String domain) {
		this(ldapURL, ldapPrincipal, ldapCredential);

		// Normalizes the suffix to start with @, so "example.edu" and "@example.edu" both store
		// "@example.edu"; the delegated constructor has already tried the connection by this
		// point.
		if (!domain.startsWith("@")) {
			setDomain("@"+domain);
		}
		else {
			setDomain(domain);
		}
		logger.info("LdapDB instantiated for URL "+ldapURL+", valid="+valid);
	}
	
	/**
	 * Missing properties become empty strings; an empty LdapURL makes setUrls throw, setLdapURL
	 * only logs that, no URL is chosen, and the constructor ends with valid false.
	 */
	public LdapDB(Properties properties) {
		this(properties.getProperty("LdapURL", ""),
			 properties.getProperty("LdapPrincipal", ""),
			 properties.getProperty("LdapCredential", ""));
	}

	/**
	 * Each call tries the connection again, which may also run the periodic liveness probe; the
	 * outcome overwrites valid.
	 */
	public boolean isValid() {
		try {
			lazyInitConnection();	// Build the ldap initial connection
			valid = true;
		}
		catch(Exception ex) {
			logger.error("error initializing ldap connection: "+ex, ex);
			valid=false;
		}
		return valid;
	}

	/**
	 * Affects only the one-argument search(filter) through searchControls; the other search
	 * overloads build their own controls.
	 */
	public void setAttributesToReturn(String[] attributesToReturn) {
		this.attributesToReturn = attributesToReturn;
		this.searchControls.setReturningAttributes(this.attributesToReturn);
	}

	public String getLdapURL() {
		String ans = "";
		for (String thisUrl : getUrls()) {
			if (!ans.isEmpty()) {
				ans += " ";
			}
			ans += thisUrl;
		}
		return ans;
	}

	/**
	 * Unlike setUrls and setUrl, a bad value is only logged here, and the URL list is left empty.
	 */
	public void setLdapURL(String ldapURL) {
		try {
			setUrls(ldapURL);
		}
		catch (BadConfigException bce) {
			logger.error("failed to set LDAP url(s): "+bce);
		}
	}

	public void setUrls(String u) throws BadConfigException {
		urls.clear();
		for (String checkIt : u.split(" ")) {
			checkIt = checkIt.trim();
			if (!checkIt.isEmpty()) {
				urls.add(checkIt);
			}
		}
		logger.debug("LDAP URLs loaded: "+urls);
		if (urls.size() > 0) {
			nextUrl();
		}
		else {
			throw new BadConfigException("Failed to load at least one LDAP URL.");
		}
	}
	/**
	 * Returns the field itself, so changes made through it alter the failover order directly.
	 */
	public List<String> getUrls() {
		return urls;
	}
	public String getCurrentUrl() {
		return currentUrl;
	}
	/**
	 * Round-robin advance: with [a, b, c], a null or unknown current URL gives a, a gives b, and c
	 * wraps to a. The cached context is dropped afterwards, so the next use connects to the newly
	 * chosen URL.
	 */
	public void nextUrl() {
		if (urls.size() > 0) {
			boolean done = false;
			for (int i=0; i<urls.size(); ++i) {
				if (urls.get(i).equals(getCurrentUrl()) && i < urls.size()-1) {
					currentUrl = urls.get(i+1);
					done = true;
					break;
				}
			}
			if (!done) {
				currentUrl = urls.get(0);
			}
			logger.debug("Currently using LDAP URL: "+getCurrentUrl());
		}
		else {
			logger.warn("No LDAP URLs to use!");
		}
		invalidateConnection();
	}

	/**
	 * Each credential or transport setter drops the cached context, so the next operation binds
	 * with the new value.
	 */
	public void setLdapPrincipal(String ldapPrincipal) {
		this.ldapPrincipal = ldapPrincipal;
		invalidateConnection();
	}
	public String getLdapPrincipal() {
		return ldapPrincipal;
	}

	public String getLdapCredential() {
		return ldapCredential;
	}
	public void setLdapCredential(String ldapCredential) {
		this.ldapCredential = ldapCredential;
		invalidateConnection();
	}

	public String getDomain() {
		return domain;
	}
	/**
	 * The domain is not part of the connection environment, so changing it keeps the cached
	 * context.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setSecurityAuthentication(String securityAuthentication) {
		this.securityAuthentication = securityAuthentication;
		invalidateConnection();
	}
	public String getSecurityAuthentication() {
		return securityAuthentication;
	}
	public void setSimpleAuthnMode() {
		setSecurityAuthentication("simple");
	}
	/**
	 * With "none", openContext leaves out the principal and credentials, giving an anonymous bind.
	 */
	public void setAnonymousBindMode() {
		setSecurityAuthentication("none");
	}

	/**
	 * The base is read on each search, so changing it needs no reconnect.
	 */
	public void setSearchBase(String base) {
		this.searchBase = base;
	}
	public String getSearchBase() {
		return this.searchBase;
	}

	public void setConnectTimeoutMillis(int i) {
		connectTimeoutMillis = i;
		invalidateConnection();
	}
	public int getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}
	public void setReadTimeoutMillis(int i) {
		readTimeoutMillis = i;
		invalidateConnection();
	}
	public int getReadTimeoutMillis() {
		return readTimeoutMillis;
	}

	/**
	 * Read only when openContext builds the environment, so a change takes effect only after the
	 * cached context is next reopened.
	 */
	public void setFollowLdapReferrals(boolean b) {
		followLdapReferrals = b;
	}
	public boolean getFollowLdapReferrals() {
		return followLdapReferrals;
	}
	
	/**
	 * When on, the new value of each ModificationItem sent through update is logged at info level.
	 */
	public void setLoggingModifications(boolean b) {
		loggingModifications = b;
	}
	public boolean isLoggingModifications() {
		return loggingModifications;
	}

	/**
	 * Wraps any failure, checked or unchecked, into FailedToConnectException carrying only the
	 * message.
	 */
	public void connect() throws FailedToConnectException {
		try {
			lazyInitConnection();
		}
		catch(Exception ex) {
			throw new FailedToConnectException(ex.getMessage());
		}
	}

	public synchronized void persistentConnect() throws FailedToConnectException {
		// The flag is set before connecting, so it stays set even when the connection attempt
		// throws.
		sharedConnectionMode = true;
		try {
			lazyInitConnection();
		}
		catch(Exception ex) {
			throw new FailedToConnectException(ex.getMessage());
		}
	}

	public void close() {
		// In shared mode this still closes the cached context, because invalidateConnection
		// detaches it before close(DirContext) compares it.
		invalidateConnection();
	}

	/**
	 * Clears the flag so later contexts are no longer shared, then closes the held connection.
	 */
	public synchronized void persistentClose() {
		sharedConnectionMode = false;
		invalidateConnection();
	}

	/**
	 * Unlike setLdapURL, lets BadConfigException reach the caller.
	 */
	public void setUrl(String ldapURL) throws BadConfigException {
		setUrls(ldapURL);
	}

	public void setBindId(String ldapPrincipal) {
		setLdapPrincipal(ldapPrincipal);
	}

	public void setBindPwd(String ldapCredential) {
		setLdapCredential(ldapCredential);
	}

	public void setBase(String base) {
		setSearchBase(base);
	}

	public String getBindId() {
		return getLdapPrincipal();
	}

	public String getBase() {
		return getSearchBase();
	}

	/**
	 * Returns only the URL in use, not the whole list that getLdapURL joins.
	 */
	public String getUrl() {
		return getCurrentUrl();
	}
	
	/**
	 * Per the JNDI Context contract, looking up the empty name returns a new context instance for
	 * the same root, which the caller closes. In shared mode the cached context is returned
	 * instead, and the matching close(DirContext) leaves it open.
	 */
	protected synchronized LdapContext getLdapContext() throws NamingException {
		lazyInitConnection();
		
		if (sharedConnectionMode) { // using shared connection
			return this.initialContext;
		}
		
		return (LdapContext)this.initialContext.lookup(""); // clone the shared connection
	}

	private LdapContext openContext() throws NamingException {
		// The environment is built once; only the provider URL changes between attempts.
		Properties ldapEnv = new Properties();
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_CLASS);
		ldapEnv.put(Context.SECURITY_AUTHENTICATION, this.securityAuthentication);
		if (this.followLdapReferrals) {
			ldapEnv.put(Context.REFERRAL, "follow");
		}
		else {
			ldapEnv.put(Context.REFERRAL, "ignore");
		}
		ldapEnv.put(LDAP_CONNECT_TIMEOUT_PROP, Integer.toString(this.connectTimeoutMillis));
		ldapEnv.put(LDAP_READ_TIMEOUT_PROP, Integer.toString(this.readTimeoutMillis));

		// switch to SSL if appropriate
		if (!this.getCurrentUrl().startsWith("ldap://")) {
			ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		// Principal and credentials are sent only in simple mode.
		if (this.securityAuthentication.equals("simple")) {
			ldapEnv.put(Context.SECURITY_PRINCIPAL,this.ldapPrincipal);
			ldapEnv.put(Context.SECURITY_CREDENTIALS,this.ldapCredential);
		}

		LdapContext context = null;
		NamingException lastException = null;
		int tries = 0;
		// Each URL gets at least one try, plus five more tries; with two URLs that is seven
		// attempts, alternating a, b, a, b, a, b, a.
		int maxTries = urls.size()+5;

		// tries is incremented in the condition, so the warning shows 1 for the first attempt and
		// maxTries for the last.
		while ((context == null) && (tries++ < maxTries)) {

			try {
				ldapEnv.put(Context.PROVIDER_URL, this.getCurrentUrl());

				context = new InitialLdapContext(ldapEnv, null);
			}
			catch (NamingException e) {
				logger.warn("Failed to create LDAP context using URL "+this.getCurrentUrl()+", retrying... (try "+tries+" of "+maxTries+"): "+e);
				lastException = e;
				// nextUrl also drops the cached context, which is already null whenever this runs
				// from lazyInitConnection.
				nextUrl();
			}

		}

		if (context == null) {
			logger.error("Failed to create LDAP context, aborting..."+lastException, lastException);
			// Only the last failure is rethrown; earlier ones appear only in the warnings.
			throw lastException;
		}

		logger.debug("opening ldap context: "+context);
		return context;
	}

	private void checkConnectionAndCloseIfBad() {
		// The probe runs on its own thread, so a hung server cannot hold the caller longer than
		// the six-second wait.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			if (this.initialContext != null) {
				logger.debug("re-verifying persistent LDAP connection...");
				Callable<Boolean> targetTask = new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						LdapDB.this.initialContext.getAttributes("");
						return true;
					}
				};
				Future<Boolean> future = executor.submit(targetTask);
				// A timeout, an interrupt or a failed read surfaces here as an exception and drops
				// the cached context.
				future.get(6, TimeUnit.SECONDS);
			}
		}
		catch (Exception ex) {
			logger.info("Persistent LDAP connection went away, attempting to close and re-connect... -- "+ex);
			invalidateConnection();
		}
		finally {
			// Stamped even after a failure, so the three-minute interval restarts from this probe.
			this.lastCheckedPersistentConnection = new Date();
			// shutdownNow requests interruption of a probe still running after the timeout, then
			// discards the executor.
			executor.shutdownNow();
		}
	}
	
	/**
	 * Probe first, then open: a failed probe leaves initialContext null, so the second check
	 * reconnects in the same call. With a probe at t, a use at t+100 s skips the probe and a use
	 * at t+200 s runs it.
	 */
	private synchronized void lazyInitConnection() throws NamingException {
		if (this.initialContext != null) {
			Date now = new Date();
			if (this.lastCheckedPersistentConnection == null || now.getTime() > this.lastCheckedPersistentConnection.getTime()+this.minMillisBetweenConnectionChecks) {
				checkConnectionAndCloseIfBad();				
			}
		}
		
		if (this.initialContext == null) {
			this.initialContext = openContext();
		}
	}

	/**
	 * The field is cleared before closing, so close(DirContext) no longer sees the shared context
	 * and really closes it, even in shared mode.
	 */
	private synchronized void invalidateConnection() {
		if (this.initialContext != null) {
			LdapContext oldContext = this.initialContext;
			this.initialContext = null;
			close(oldContext);
		}
	}

	/**
	 * Lets every operation close its context in finally whatever the mode: in shared mode the
	 * cached context is skipped, and any other context is closed. Null is ignored, and errors from
	 * close are logged, not thrown.
	 */
	protected synchronized void close(DirContext context) {
		try {
			if (sharedConnectionMode && this.initialContext == context) { // using shared connection
				return;
			}
			
			if (context != null) {
				context.close();
			}
		} catch (Exception ex) {
			logger.error("ignoring error while trying to close ldap context: " + ex);
		}
	}

	/**
	 * Builds a relative DN under ou=People with the id escaped for DN use; an id needing no
	 * escaping, such as jdoe, gives uid=jdoe,ou=People.
	 */
	public String generateUIDKey(String netID) {
		return ("uid=" + escapeForDn(netID) + ",ou=" + "People");
	}
	
	/**
	 * Any failure of ping, checked or not, yields false.
	 */
	public boolean isAlive() {
		boolean ok = false;
		try {
			ping();
			ok = true;
		}
		catch (Exception e) { }
		
		return ok;
	}
	
	/**
	 * Reads the root entry (the empty name) as a round trip and returns what Stopwatch.toc reports
	 * for it.
	 */
	public int ping() throws Exception {
		Stopwatch pingTimer = new Stopwatch();
		pingTimer.tic();
		getEntry("");
		return pingTimer.toc();
	}

	/**
	 * Only NameNotFoundException means absent; other naming errors are logged and rethrown.
	 */
	public boolean exists(String key) throws Exception {
		String method = programName+".exists: ";
		boolean found = false;
		LdapContext context = null;
		try {
			context = getLdapContext();
			context.getAttributes(key);
			found = true;
		}
		catch (NameNotFoundException e) {
			// boolean is already false
		}
		catch (NamingException ne) {
			logger.error(method+" search for key "+key+" threw Exception", ne);
			throw ne;
		}
		finally {
			close(context);
		}
		logger.debug(method+"Found="+found);
		return found;
	}

	/**
	 * A missing entry surfaces as a thrown NamingException rather than a null result.
	 */
	public Attributes getEntry(String key) throws NamingException {
		LdapContext context = null;
		try {
			context = getLdapContext();
			return context.getAttributes(key);
		}
		catch (NamingException e) {
			logger.error("LdapDB.getEntry("+key+") threw NamingException which will be propagated", e);
			throw e;
		}
		finally {
			close(context);
		}
	}

	public NamingEnumeration<SearchResult> search(String filter) throws Exception {
		return search(this.searchBase, filter, this.searchControls);
	}

	/**
	 * Every other search overload ends up here.
	 */
	public NamingEnumeration<SearchResult> search(String base, String filter,SearchControls sc) throws NamingException {
		LdapContext context = null;
		try {
			context = getLdapContext();
			NamingEnumeration<SearchResult> answer = context.search(base,filter,sc);
			return answer;
		}
		finally {
			close(context);
		}
	}

	/**
	 * createSubcontext adds a new entry named key with the given attributes.
	 */
	public void create(String key, Attributes attrs) throws NamingException {
		LdapContext context = null;
		try {
			context = getLdapContext();
			context.createSubcontext(key, attrs);
		}
		catch (NamingException e) {
			logger.error("LdapDB.create("+key+") threw Exception which will be propagated "+e);
			throw e;
		}
		finally {
			close(context);
		}
	}

	public void createRecordWithTheseAttributesAndDn(Attributes attrs,String sDn) throws Exception {
		this.create(sDn, attrs);
	}

	public void update(String key, ModificationItem[] mods) throws NamingException {
		String method = "LdapDB.update("+key+"): ";
		LdapContext context = null;
		try {
			context = getLdapContext();
			logger.debug(method+"Updating Directory record "+key);
			update(key,mods,context);
		}
		catch (NamingException e) {
			logger.error(method+" threw Exception which will be propagated"+e);
			throw e;
		}
		finally {
			close(context);
		}
	}

	/**
	 * Logging happens before the request, so with logging on, a change the server rejects is still
	 * logged.
	 */
	protected void update(String dn, ModificationItem[] mods, LdapContext context) throws NamingException {
		logModifications(dn,mods);
		context.modifyAttributes(dn,mods);
	}

	/**
	 * Only the attribute is logged, not whether the item adds, replaces or removes it.
	 */
	protected void logModifications(String sDn,ModificationItem[] changes) {
		if (loggingModifications) {
			for (ModificationItem thisMi: changes) {
				Attribute thisAttrbute = thisMi.getAttribute();
				logger.info("New Value ["+sDn+"]: "+thisAttrbute);
			}
		}
	}

	/**
	 * Reads the entry, compares the attribute's current value from
	 * DirectoryAttributes.getAttributeValue with value, and sends a change only when they differ.
	 * A missing entry is logged, not thrown. exists and getEntry each take their own context, so
	 * this makes two reads before the write.
	 */
	public void update(String key, String attribute, String value) throws Exception {
		String method = "LdapDB.update("+key+","+attribute+","+value+"): ";
		Attributes attrs = null;

		if (exists(key)) {
			logger.debug(method+"Updating Directory record");
			attrs = getEntry(key);
			String attrValue = DirectoryAttributes.getAttributeValue(attrs,attribute);
			if (!attrValue.equals(value)) {
				LdapModifications mods = new LdapModifications(attrs);
				mods.setModification(attribute, value, false);
				// LdapModifications may produce no items, in which case nothing is sent.
				if (mods.getModCount() > 0) {
					logger.debug(method+"Updating "+mods.getModCount()+" attributes in the Directory");
					ModificationItem[] allMods = mods.packModifications();
					update(key, allMods);
				}
			} else {
				logger.info(method + "New value is the same as old value, entry not updated");
			}
		} else {
			logger.error(method+"LDAP entry to be updated was not found");
		}
	}

	public void delete(String key) throws NamingException {
		String method = "LdapDB.delete("+key+"): ";
		LdapContext context = null;
		try {
			context = getLdapContext();
			// unbind removes the named entry from the directory.
			context.unbind(key);
			logger.debug(method+"Entry deleted");
		}
		catch (NamingException e) {
			logger.error(method+"Threw Exception which will be propagated:"+e);
			throw e;
		}
		finally {
			close(context);
		}
	}
	
	public NamingEnumeration<SearchResult> search(String searchBaseToUse, String filter) throws NamingException {
		// With null returning attributes, JNDI asks the server for all attributes.
		return search(searchBaseToUse, filter, (String[]) null);
	}
	
	public NamingEnumeration<SearchResult> search(String filter, String[] attrsToReturn) throws NamingException {
		return search(getSearchBase(), filter, attrsToReturn);
	}
	
	public NamingEnumeration<SearchResult> search(String searchBaseToUse, String filter, String[] attrsToReturn) throws NamingException {
		// Fresh controls with subtree scope and object return; the shared searchControls is
		// neither used nor changed.
		SearchControls sc = new SearchControls();
		sc.setReturningAttributes(attrsToReturn);
		sc.setReturningObjFlag(true);
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return search(searchBaseToUse, filter, sc);
	}

	public SearchResult searchReturnSingleResult(String filter) throws NotFoundException, NamingException, MultipleRecordsException {
		return searchReturnSingleResult(getSearchBase(), filter, null);
	}
	
	public SearchResult searchReturnSingleResult(String searchBaseToUse, String filter) throws NotFoundException, NamingException, MultipleRecordsException {
		return searchReturnSingleResult(searchBaseToUse, filter, null);
	}
	
	public SearchResult searchReturnSingleResult(String filter, String[] attrsToReturn) throws NotFoundException, NamingException, MultipleRecordsException {
		return searchReturnSingleResult(getSearchBase(), filter, attrsToReturn);
	}

	/**
	 * Zero results raise NotFoundException, and two or more raise MultipleRecordsException without
	 * reading past the second. The enumeration is closed in every case, and an error while closing
	 * is only logged.
	 */
	public SearchResult searchReturnSingleResult(String searchBaseToUse, String filter, String[] attrsToReturn) throws NotFoundException, NamingException, MultipleRecordsException {
		SearchResult sr = null;
		NamingEnumeration<SearchResult> neResp = search(searchBaseToUse, filter, attrsToReturn);
		try {
			if (neResp.hasMoreElements()) {
				sr = neResp.next();
				if (neResp.hasMoreElements()) {
					throw new MultipleRecordsException("More than the expected one search result found for: "+filter);	
				}
			}
		}
		finally {
			try {
				neResp.close();
			}
			catch (NamingException ne) {
				logger.error("ignoring error while closing search results: " + ne);
			}
		}

		if (sr == null) {
			throw new NotFoundException("No directory entry found for: " + filter);	
		}

		return sr;
	}

	public String lookupDnByCn(String cn) throws NotFoundException, Exception {
		String filter = "cn=" + Escaper.escapeForFilter(cn);
		// Only the dn attribute is requested, because the result's DN comes from
		// getNameInNamespace, the full name of the single match.
		String[] attrsToReturn = {"dn"};
		try {
			SearchResult sr = searchReturnSingleResult(filter, attrsToReturn);
			return sr.getNameInNamespace();
		}
		catch (NameNotFoundException nnfe) {
			throw new NotFoundException("CN not found: " + cn);
		}
	}
	
	/**
	 * Maps NameNotFoundException to NotFoundException; other naming errors propagate unchanged.
	 */
	public Attributes lookupAttributesByDn(String dn) throws NotFoundException, Exception {
		LdapContext context = null;
		try {
			context = getLdapContext();
			return context.getAttributes(dn);
		}
		catch (NameNotFoundException nnfe) {
			throw new NotFoundException("dn not found: " + dn);			
		}
		finally {
			close(context);
		}
	}

	/**
	 * Gathers every page into one list under this.searchBase using the caller's controls. With
	 * pageSize 1000 and 2500 matches, it makes three requests returning 1000, 1000 and 500
	 * entries.
	 */
	public List<SearchResult> pagedSearch(String filter, SearchControls sc) throws Exception {
		LdapContext context = null;
		Control[] oldRequestControls = null;
		List<SearchResult> allResults;
		try {
			context = getLdapContext();
			// Saved because in shared mode this is the cached context; restoring the controls in
			// finally keeps the paged control from carrying over into later operations on it.
			oldRequestControls = context.getRequestControls();
			allResults = new ArrayList<SearchResult>();

			// The boolean true marks the paged control as critical.
			context.setRequestControls(new Control[] {new PagedResultsControl(this.pageSize, true)});

			// Loop for paged results control
			byte[] paginationCookie = null;
			int pageNum = 0;
			do {
				pageNum++;

				NamingEnumeration<SearchResult> thisPageResults = context.search(this.searchBase, filter, sc);
				while (thisPageResults != null && thisPageResults.hasMoreElements()) {
					SearchResult sr = thisPageResults.next();
					allResults.add(sr);
				}

				// Reset on each page, so a response without a paged control ends the loop instead
				// of reusing the previous cookie.
				paginationCookie = new byte[0];
				Control[] controls = context.getResponseControls();
				for (Control c : controls) {
					if (c instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl ctrl = (PagedResultsResponseControl) c;
						paginationCookie = ctrl.getCookie();
						// Progress is logged only for long runs of more than ten pages.
						if (pageNum > 10) {
							logger.debug("pageNum:" + pageNum + " allResults.size():" + allResults.size());
						}
						break;
					}
				}

				// The next request carries the server's cookie; an empty or null cookie ends the
				// loop, and the old controls are restored in finally.
				context.setRequestControls(new Control[] {new PagedResultsControl(this.pageSize, paginationCookie, true)});
			} while (paginationCookie != null && paginationCookie.length!=0);
			
			return allResults;

		}
		catch (Throwable e) {
			throw e;
		}
		finally {
			try {
				context.setRequestControls(oldRequestControls);
			}
			catch (Exception ex) {
				logger.error("pagedQuery(): failed to restore ctx.requestControls to original value: "+ex);
			}
			close(context);
		}
	}
	
	/**
	 * Returns only the first value, cast to String; a missing attribute or a null value gives "",
	 * and a read error is logged and also gives "".
	 */
	public String getAttributeValue(Attributes attrs,String attrName) {
		String ret = "";
		try {
			Attribute attr = attrs.get(attrName);
			if (attr != null) {
				ret = (String)attr.get();
			}
			if (ret==null) { ret = ""; }
		}
		catch (NamingException ne) {
			logger.error("LdapDB.getAttributeValue(attrs,"+attrName+") error: ",ne);
		}
		return ret;
	}

	/**
	 * Collects all values as strings in enumeration order; a missing attribute gives an empty
	 * list, and after a read error the values read so far are returned.
	 */
	public ArrayList<String> getAttributeValues(Attributes attrs,String attrName) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			Attribute attr = attrs.get(attrName);
			if (attr != null) {
				NamingEnumeration e = attr.getAll();
				while (e.hasMore())
					ret.add((String)e.next());

			}
		}
		catch (NamingException ne) {
			logger.error("LdapDB.getAttributeValues(attrs,"+attrName+") error: ",ne);
		}
		return ret;
	}

	/**
	 * Picks by fixed priority: faculty, staff, trustee, student, affiliate, alum. For example,
	 * [student, staff] gives staff, and a list containing none of these gives "". Matching is
	 * exact and case-sensitive.
	 */
	public static String getEdupersonprimaryaffiliation(ArrayList<String> edupersonaffiliation) {
		String primary = "";
		if (edupersonaffiliation.contains("faculty")) {
			primary = "faculty";
		} else if (edupersonaffiliation.contains("staff")) {
			primary = "staff";
		} else if (edupersonaffiliation.contains("trustee")) {
			primary = "trustee";
		} else if (edupersonaffiliation.contains("student")) {
			primary = "student";
		} else if (edupersonaffiliation.contains("affiliate")) {
			primary = "affiliate";
		} else if (edupersonaffiliation.contains("alum")) {
			primary = "alum";
		}
		return primary;
	}
	public static ArrayList<String> getEdupersonscopedaffiliation(ArrayList<String> edupersonaffiliation) {
		ArrayList<String> scoped = new ArrayList<String>();
		for (String s: edupersonaffiliation) {
			scoped.add(s + "@university.example");
		}
		return scoped;
	}

	public boolean distinguishedNameExists(String dn) throws Exception {
		return exists(dn);
	}

	/**
	*	Searches the directory under the given base; returns an ArrayList of DirectoryObjects
	*/
	public ArrayList<DirectoryObject> searchDirectory(String sFilter, String[] returnAttrs, String base) throws Exception
	{
		// Each result becomes a DirectoryObject holding its full DN and every returned attribute,
		// with values turned into strings by toString.
		ArrayList<DirectoryObject> alDsi = new ArrayList<DirectoryObject>();
		NamingEnumeration<SearchResult> results = search(base, sFilter, returnAttrs);
		while (results.hasMoreElements()) {
			DirectoryObject dsi = new DirectoryObject();
			SearchResult entry = results.next();
			//Get all attributes for this entry
			Attributes attrs = entry.getAttributes();
			dsi.setDn(entry.getNameInNamespace());
			NamingEnumeration ae = attrs.getAll();
			while (ae.hasMore()) {
				javax.naming.directory.Attribute attr = (javax.naming.directory.Attribute) ae.next();
				// IDs are lowercased, so callers can look attributes up regardless of the case the
				// server reports.
				String name = attr.getID().toLowerCase();
				ArrayList<String> values = new ArrayList<String>();
				NamingEnumeration e = attr.getAll();
				while (e.hasMore()) {
					values.add(e.next().toString());
				}
				dsi.addAttributeValues(name, values);
			}
			alDsi.add(dsi);
		}

		return alDsi;
	}

	/**
	 * Each pair becomes a REPLACE of that attribute with its single value; the Hashtable decides
	 * the order, and all pairs go out in one modify request.
	 */
	public void updateDirectoryAttrs(String dn, Hashtable<String,String> attrs) throws Exception {
		int totalItem = attrs.size();
		ModificationItem[] mods = new ModificationItem[totalItem];
		String attribute = new String();
		String value = new String();

		int i = 0;
		Enumeration<String> keys = attrs.keys();
		while (keys.hasMoreElements()) {
			attribute = keys.nextElement();
			value = attrs.get(attribute);
			// REPLACE sets the attribute to exactly this one value, removing any other values it
			// had.
			mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attribute, value));
			i++;
		}

		update(dn, mods);
	}

	/**
	 * Keeps list order and uses each entry's own operation code, so adds, replaces and removes can
	 * be mixed in one request.
	 */
	public void updateDirectoryAttrs(String dn, ArrayList<DirectoryAttributeForUpdate> attrs) throws Exception {
		int totalItem = attrs.size();
		ModificationItem[] mods = new ModificationItem[totalItem];
		String attribute = new String();
		String value = new String();

		int i = 0;

		for(DirectoryAttributeForUpdate att : attrs) {
			attribute = att.getName();
			value = att.getValue();
			mods[i] = new ModificationItem(
			           att.getOperation(),
			           new BasicAttribute(attribute, value));
			i++;
		}
		update(dn, mods);		
	}
	
	public static String padString(String s, int n, char c) {
	 	return padString(s, n, c, false);
	}
	
	public static String padString(String s, int n) {
		 return padString(s, n, ' ', false);
	}
	
	/**
	 * Left padding inserts n minus the length copies of c at the front; right padding appends
	 * them. padString("ab", 5) gives "ab   ", and with '0' and paddingLeft gives "000ab". A string
	 * already n long or longer, or an n of zero or less, comes back unchanged.
	 */
	public static String padString(String s, int n, char c, boolean paddingLeft) {
	   StringBuffer str = new StringBuffer(s);
	   int strLength = str.length();
	   if (n > 0 && n > strLength) {
	      for (int i = 0; i <= n; i++) {
	         if (paddingLeft) {
	            if (i < n-strLength) {
	               str.insert(0, c);
	            }
	         } else {
	            if (i > strLength) {
	               str.append(c);
	            }
	         }
	      }
	   }
	   return str.toString();
	}
	
	public static String escapeForFilter(String raw) {
		return Escaper.escapeForFilter(raw);
	}
	
	public static String escapeForDn(String raw) {
		return Escaper.escapeForDn(raw);
	}

}
