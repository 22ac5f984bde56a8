/*
 * Provisions and maintains user accounts through the Directory API, mapping each netid to the
 * primary address netid@domain. Configuration is loaded first by loadFromProperties, then init
 * builds a service-account credential and the shared Directory client. Account operations call
 * maybeCheckConnectionAndReconnect before using that client; it pings at most every 15 minutes and
 * rebuilds the client when the ping fails or the client is missing. Requests go through
 * executeWithRetries, which turns a 404 notFound answer into NotFoundException and retries other
 * failures a bounded number of times. The Provisionable and PasswordSyncable methods delegate to
 * create, accountExists and setPwdForNetId.
 */
package edu.nornedor.cit.idm.servers;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Alias;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.UserName;
import com.google.api.services.admin.directory.model.Users;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.CmailSyncInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.PasswordSyncable;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for interacting with the Google Apps Directory API.
 *
 * Authentication uses a service account (service id plus a P12 private key file) that
 * impersonates a domain administrator account (user id), with the
 * https://www.googleapis.com/auth/admin.directory.user scope.
 */
public class GoogleApps implements Provisionable, PasswordSyncable {

  /**
   * Keys read by loadFromProperties; the two timeout keys and the token and root URL keys are
   * optional and fall back to the field values below.
   */
  public static final String PROP_SERVICEID = "idm.googledir.serviceid";
  public static final String PROP_USERID = "idm.googledir.userid";
  public static final String PROP_KEYFILE = "idm.googledir.keyfile";
  public static final String PROP_DOMAIN = "idm.googledir.domain";
  public static final String PROP_CONNECT_TIMEOUT_MS = "idm.googledir.connect_timeout_ms";
  public static final String PROP_READ_TIMEOUT_MS = "idm.googledir.read_timeout_ms";
  public static final String PROP_TOKEN_URL = "idm.googledir.token_url";
  public static final String PROP_ROOT_URL = "idm.googledir.root_url";
  /**
   * Placeholders until loadFromProperties or the setters replace them; init reads the service id,
   * user id and key file path to build the credential, so they must be set before it runs.
   */
  private String keyFilePath = "undefined";
  private String serviceId = "undefined";
  private String userId = "undefined";
  private String domain = "undefined";
  /**
   * Timeouts in milliseconds, applied to each HTTP request by the initializer in init; that
   * initializer reads these fields at request time, so a setter call after init changes later
   * requests too.
   */
  private int connectTimeoutMs = 10000;
  private int readTimeoutMs = 10000;
  /**
   * Token endpoint and API root, overridable through properties so the credential and the client
   * can point at other endpoints.
   */
  private String tokenUrl = "https://oauth2.googleapis.com/token";
  private String rootUrl = "https://www.googleapis.com/";

  /**
   * Both are built by init and replaced on each re-init; while either is null,
   * maybeCheckConnectionAndReconnect treats the connection as needing a rebuild.
   */
  private GoogleCredential credential = null;
  private Directory service = null;

  /**
   * Leaves every setting at its placeholder; callers set values through the setters, and the first
   * account operation then runs init through maybeCheckConnectionAndReconnect.
   */
  public GoogleApps() {}

  /**
   * Primary constructor for this class. Loads the configuration from the given properties
   * and initializes the connection. The key file property must point to the P12 key file
   * of the service account.
   * @param props
   */
  public GoogleApps(final Properties props) throws GeneralSecurityException, IOException, URISyntaxException, BadConfigException {
		// Configuration must be loaded before init, since init builds the credential from the
		// loaded service id, user id and key file.
		loadFromProperties(props);
		init();
  }

  public String getKeyFilePath() {
	return keyFilePath;
  }

  public void setKeyFilePath(String keyFilePath) {
	this.keyFilePath = keyFilePath;
  }

  public String getServiceId() {
	return serviceId;
  }

  public void setServiceId(String serviceId) {
	this.serviceId = serviceId;
  }

  public String getUserId() {
	return userId;
  }

  public void setUserId(String userId) {
	this.userId = userId;
  }

  public String getDomain() {
	return domain;
  }

  public void setDomain(String domain) {
	this.domain = domain;
  }

  public int getReadTimeoutMs() {
	return readTimeoutMs;
  }

  public void setReadTimeoutMs(int readTimeoutMs) {
	this.readTimeoutMs = readTimeoutMs;
  }

  public int getConnectTimeoutMs() {
	return connectTimeoutMs;
  }

  public void setConnectTimeoutMs(int connectTimeoutMs) {
	this.connectTimeoutMs = connectTimeoutMs;
  }

	public void loadFromProperties(final Properties props) throws BadConfigException {

		final Config config = new Config(props);
		this.keyFilePath = config.getProperty(PROP_KEYFILE);
		this.serviceId = config.getProperty(PROP_SERVICEID);
		this.userId = config.getProperty(PROP_USERID);
		this.domain = config.getProperty(PROP_DOMAIN);

		// The current field values serve as defaults, so a missing timeout key keeps 10000 ms
		// unless a setter changed it earlier.
		connectTimeoutMs = config.getOptionalIntegerPropertyWithDefault(PROP_CONNECT_TIMEOUT_MS,
				connectTimeoutMs);
		readTimeoutMs = config.getOptionalIntegerPropertyWithDefault(PROP_READ_TIMEOUT_MS,
				readTimeoutMs);
		// Read straight from the underlying Properties, so an absent key keeps the current URL.
		tokenUrl = config.getProperties().getProperty(PROP_TOKEN_URL, tokenUrl);
		rootUrl = config.getProperties().getProperty(PROP_ROOT_URL, rootUrl);

		// sanity checks
		if (!userId.endsWith("@" + domain)) {
			// The impersonated admin must belong to the configured domain: userId admin@D passes
			// with domain D, while admin@E fails.
			throw new BadConfigException("Google API object misconfiguration: mismatch between domain of userId [" + userId + "] and domain [" + domain + "].");
		}

	}

  /**
   * Initialize the stateful parts of this object. Throws exceptions if something goes wrong.
   * @throws IOException
   * @throws GeneralSecurityException
   * @throws URISyntaxException
   */
  public void init() throws GeneralSecurityException, IOException, URISyntaxException {

    // One transport and one JSON factory are shared by the credential and the Directory client
    // built below.
    final NetHttpTransport httpTransport = new NetHttpTransport();
    final JacksonFactory jsonFactory = new JacksonFactory();

    // Build a service account credential.
    credential = new GoogleCredential.Builder()
            .setTransport(httpTransport)
            .setJsonFactory(jsonFactory)
            .setServiceAccountId(serviceId)
            .setServiceAccountScopes(Arrays.asList(new String[]{"https://www.googleapis.com/auth/admin.directory.user"}))
            .setServiceAccountUser(userId)
            .setServiceAccountPrivateKeyFromP12File(new File(keyFilePath))
            .setTokenServerEncodedUrl(tokenUrl)
            .build();
  
    // Set up global Directory service instance
    service = new Directory.Builder(httpTransport, jsonFactory, null)
            .setRootUrl(rootUrl)
            .setHttpRequestInitializer(new HttpRequestInitializer() {
                // Runs for each outgoing request: adds exponential backoff for unsuccessful
                // responses, applies the configured timeouts, then lets the credential attach its
                // access token. The credential field is read at each call, so the latest
                // credential built by init is the one used.
                @Override
                public void initialize(HttpRequest req) throws IOException {
                    req.setUnsuccessfulResponseHandler( new HttpBackOffUnsuccessfulResponseHandler(
                            new ExponentialBackOff()));
                    req.setConnectTimeout(connectTimeoutMs);
                    req.setReadTimeout(readTimeoutMs);
                    credential.initialize(req);
                }
	    })
            .setApplicationName("DirectoryCommandLine").build();

	
}


	/**
	 * Time of the last passing ping in epoch milliseconds; starting at zero makes the first check
	 * ping at once.
	 */
	private long lastSuccessfulCheckTs = 0;
	/**
	 * Time of the last init attempt, set before init runs so that a failing init still counts
	 * toward the wait.
	 */
	private long lastInitTs = 0;
	/**
	 * Fifteen minutes: 15 × 60 × 1000 = 900000 ms between pings of a connection believed good.
	 */
	private long checkEveryXMillis = 15L * 60L * 1000L;

	// after a re-connect attempt, don't try again for some time
	private long dontReinitMoreOftenThanOncePerMs = 10 * 1000;

 /**
  * Suspension reason written by suspendAccount; unsuspendAccount only lifts suspensions that carry
  * this same reason.
  */
 private static final String suspensionReasonAdmin = "ADMIN";

	/**
	 * Ensures the Directory client is usable before a call. A missing client forces a reconnect;
	 * otherwise, once more than 900000 ms have passed since the last good ping, pingInternal runs
	 * and any failure forces a reconnect. A reconnect calls init only if more than 10000 ms passed
	 * since the last attempt; within that window it only logs and returns, leaving the old client
	 * for the caller.
	 */
	private void maybeCheckConnectionAndReconnect() throws GeneralSecurityException, IOException, URISyntaxException {

		/*
		 * Check connection
		 */

		boolean needToReconnect = false;

		// check if there is anything in server object
		if (service == null || credential == null) {
			needToReconnect = true;
		}

		final long now = new Date().getTime();

		// check connection if it is time to and if it's not already known to be
		// bad
		if (!needToReconnect) {
			// Example: with the last good ping at t, a call at t + 900001 ms pings, while one at
			// exactly t + 900000 ms does not.
			final boolean needToCheck = now > lastSuccessfulCheckTs
					+ checkEveryXMillis;

			if (needToCheck) {
				try {
					log.debug("Validating existing connection with a ping...");
					pingInternal(); // don't use the global ping() since this would
									// be recursive
					lastSuccessfulCheckTs = now;
				} catch (final Exception e) {
					log.warn("Connection is no longer valid, need to re-connect: "
							+ e);
					needToReconnect = true;
				}
			}
		}

		/*
		 * Re-connect if necessary
		 */

		if (needToReconnect) {
			// Example: an init attempt at t blocks another until after t + 10000 ms, so a burst of
			// failing calls rebuilds the connection at most once per ten seconds. Any exception
			// from init propagates to the caller of the account operation.
			if (now > lastInitTs + dontReinitMoreOftenThanOncePerMs) {
				lastInitTs = now; // do this first rather than later so we don't
									// get in an infinite loop if init fails
				init(); // throws exception if it fails, and that's okay
			} else {
				log.error("Current connection is invalid, need to reconnect. But we just tried to reconnect recently, so not trying yet. We may try next time.");
			}
		}

	}


  /**
   * Logger named after the runtime class, so a subclass logs under its own name.
   */
  protected final Log log = LogFactory.getLog(getClass());

  @Override
  public void persistentConnect() throws Exception {
  	// Only validates or rebuilds the shared client; no separate session is opened here.
  	maybeCheckConnectionAndReconnect();
  }

  @Override
  public void persistentClose() {
  	// do nothing
  }

  	public ArrayList<String> lookupUsersAll() throws Exception {
  		final List<User> allUsers = listAllUsers();
  		log.info(allUsers.size());
  		final ArrayList<String> allNetids = new ArrayList<String>();
  		for (User user : allUsers) {
  			final String netid = emailAddressToNetid(user.getPrimaryEmail());
  			allNetids.add(netid);
  		}

  		return allNetids;
  	}

/**
 * Builds one CmailSyncInfo per account, keyed by netid in a TreeMap, so the result iterates in
 * sorted netid order; if two accounts map to the same netid, the later one in the listing replaces
 * the earlier.
 */
public Map<String, CmailSyncInfo> lookupInfoForAllUsers() throws Exception {
	final List<User> allUsers = listAllUsers();
	log.info(allUsers.size());

	final Map<String, CmailSyncInfo> allInfo = new TreeMap<String, CmailSyncInfo>();
	for (User user : allUsers) {
		final CmailSyncInfo info = makeCmailInfoFromGoogleUserObject(user);
		allInfo.put(info.getNetid(), info);
	}

	return allInfo;
}

/**
 * Converts one Directory user into the sync form: the netid and alias left parts come from the
 * same suffix stripping, names are null when the user has no name object, and the flag is the
 * inverse of the global address list setting.
 */
private CmailSyncInfo makeCmailInfoFromGoogleUserObject(User user) {
	final CmailSyncInfo info = new CmailSyncInfo();
	info.setNetid(emailAddressToNetid(user.getPrimaryEmail()));

	// Aliases may be absent from the response, hence the null check.
	final List<String> aliases = user.getAliases();
	if (aliases != null) {
		for (String alias : aliases) {
			info.addAliasLeftOfAtSign(emailAddressToNetid(alias));
		}
	}

	final UserName cmailName = user.getName();
	info.setFamilyName(cmailName == null ? null : cmailName.getFamilyName());
	info.setGivenName(cmailName == null ? null : cmailName.getGivenName());

	info.setFerpaFlag(false);
	if (! user.getIncludeInGlobalAddressList()) {
		// "Include in global address list" is interpreted as "is not FERPA'd"
		info.setFerpaFlag(true);
	}

	return info;
}


  	/**
  	 *
  	 * @return a list of all users in the domain
  	 * @throws Exception
  	 */
  	private List<User> listAllUsers() throws Exception {
  		// Pages through all users of the admin's own customer, following nextPageToken until it is
  		// null or empty; each page gets up to 9 attempts instead of the default 3, so one
  		// transient failure does not abort a long listing.
  		final List<User> allUsers = new ArrayList<User>();
  		maybeCheckConnectionAndReconnect();

  		Directory.Users.List request = service.users().list().setCustomer("my_customer");
  		int page = 1;
  		do {
  			final Users currentPage = executeWithRetries(request, "Cmail list users (page: "+page+") failed", 9);

  			allUsers.addAll(currentPage.getUsers());

  			request.setPageToken(currentPage.getNextPageToken());
  			// Progress is logged only on every 50th page, such as pages 50, 100 and 150.
  			if (page % 50 == 0) {
  				log.debug("Cmail list users (page: "+page+"); total user count: " + allUsers.size());
  			}
  			page++;
  		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

  		return allUsers;
  	}

  	/**
  	 * Adds a new email alias for the given netid.
  	 *
  	 * @param newEmailAlias The desired alias email address for the user
  	 * @param netid         The netid that should get the new alias
  	 */
  	public void insertEmailAliasByNetid(final String newEmailAlias, final String netid) throws NotFoundException, Exception {

  		// The owner is addressed by the primary address netid@domain, while the alias is passed
  		// through exactly as given, so it must already be a full address.
  		String userKey = netidToEmailAddress(netid);
  		Alias newAlias = new Alias();
  		newAlias.setAlias(newEmailAlias);
  		maybeCheckConnectionAndReconnect();

  		Directory.Users.Aliases.Insert req = service.users().aliases().insert(userKey, newAlias);

  		// A 404 notFound answer surfaces here as NotFoundException from executeWithRetries.
  		Alias updatedAlias = executeWithRetries(req, netid+" cmail alias insert failed");

  		log.info(netid + " cmail alias inserted: " + updatedAlias.getAlias());
  	}

  	/**
  	 * Attempts per request when a caller gives no count.
  	 */
  	public static final int DEFAULT_MAX_RETRIES = 3;
	private <R extends AbstractGoogleClientRequest<T>, T> T executeWithRetries(final R req, final String failMsgPrefix) throws NotFoundException, Exception {
		return executeWithRetries(req, failMsgPrefix, DEFAULT_MAX_RETRIES);
	}
	/**
	 * Runs the request up to maxRetries times and returns the first response. A Directory error
	 * with status 404 and reason notFound ends at once with NotFoundException; other Directory
	 * errors are logged and followed by a 3-second sleep, while other exceptions are logged and
	 * retried immediately. After the last attempt the most recent exception is rethrown unchanged,
	 * so callers can still catch GoogleJsonResponseException.
	 */
	private <R extends AbstractGoogleClientRequest<T>, T> T executeWithRetries(final R req, final String failMsgPrefix, final int maxRetries) throws NotFoundException, Exception {

		Exception lastException = null;
		// retry is incremented in the test, so with maxRetries 3 the body runs with retry 1, 2 and
		// 3, and the log shows try 1 of 3 through try 3 of 3.
		for (int retry = 0; retry++ < maxRetries; ) {
			try {
				final T response = req.execute();
				return response;
			} catch (GoogleJsonResponseException gex) {
				if (itMeansUserNotFound(gex)) {
					throw new NotFoundException("Record not found in cmail");
				}
				log.warn(failMsgPrefix + " (try " + retry + " of " + maxRetries + "): " + gex);
				Thread.sleep(3*1000);
				lastException = gex;
			} catch (Exception e) {
				log.warn(failMsgPrefix + " (try " + retry + " of " + maxRetries + "): " + e);
				lastException = e;
			}
		}
		throw lastException;
	}

  	/**
  	 * Uber command to update an existing account information.
  	 */
  	public void syncByNetid(CmailSyncInfo syncToThis) throws Exception {

  		String coeaLeftOfAt = null;
  		List<String> allAliases = syncToThis.getAliasesLeftOfAtSign();
  		if (allAliases.size() == 1) {
  			coeaLeftOfAt = allAliases.get(0);
  		} else if (allAliases.size() > 1) {
  			throw new Exception("expected 0 or 1 coea, but got: "+allAliases);
  		}

  		syncByNetid(syncToThis.getGivenName(), syncToThis.getFamilyName(),
  					coeaLeftOfAt, syncToThis.isFerpaFlag(), syncToThis.getNetid());
  	}

  	/**
  	 * Uber command to update an existing account information.
  	 */
  	public void syncByNetid(String firstName, String lastName, String coeaLeftOfAtSign, boolean ferpaFlag, final String netid) throws Exception {

  		// A set ferpa flag means the account is hidden from the global address list.
  		final boolean newIncludeInGlobalAddressList = ! ferpaFlag;

  		// Throws NotFoundException when the netid has no account, before any change is attempted.
  		User existingRecord = lookupUser(netid);

  		String existingGivenName = null;
  		String existingFamilyName = null;
  		if (existingRecord.getName() != null) {
  			existingGivenName = existingRecord.getName().getGivenName();
  			existingFamilyName = existingRecord.getName().getFamilyName();
  		}

		// A null first or last name never counts as a difference by itself. Example: existing Ann
		// Lee, called with Ann, null and ferpa false while the account is listed, sends nothing;
		// the same call with ferpa true changes visibility from listed to hidden and sends an
		// update carrying both name fields as given.
		if ((firstName != null && ! firstName.equals(existingGivenName)) ||
			(lastName != null && ! lastName.equals(existingFamilyName)) ||
			(newIncludeInGlobalAddressList != existingRecord.getIncludeInGlobalAddressList()))   {
			log.info(netid +" cmail name or ferpa mismatch, need to update: "+existingGivenName+" "+existingFamilyName + " includeInGlobalAddressList:"+existingRecord.getIncludeInGlobalAddressList()+ " -> "+firstName+" "+lastName  + " includeInGlobalAddressList:"+newIncludeInGlobalAddressList);

			final String userKey = netidToEmailAddress(netid);
			final User user = new User();
		    final UserName name = new UserName();
		    name.setGivenName(firstName);
		    name.setFamilyName(lastName);
		    user.setName(name);
		    user.setIncludeInGlobalAddressList(newIncludeInGlobalAddressList);

		    maybeCheckConnectionAndReconnect();

		    final Directory.Users.Update req = service.users().update(userKey, user);

		    final User updatedUser = executeWithRetries(req, netid+" cmail name update failed");

		    log.info(netid + " cmail name or includeInGlobalAddressList updated: " + updatedUser.getName().getGivenName() + " " + updatedUser.getName().getFamilyName()+ " includeInGlobalAddressList:"+newIncludeInGlobalAddressList);
		}

  		// The alias check uses the aliases read before any name update and compares them against
  		// the full address coea@domain.
  		if (coeaLeftOfAtSign != null) {
  			// we have a preferred coea
  			final String coea = netidToEmailAddress(coeaLeftOfAtSign);

  			List<String> aliases = existingRecord.getAliases();
  			if (aliases == null) {
  				aliases = new ArrayList<String>();
  			}
  			if (! aliases.contains(coea)) {
  				log.info(netid + " cmail aliases do not contain coea ("+coea+"), need to add it -- " + aliases);
  			    insertEmailAliasByNetid(coea, netid);
  			}
  		}
  	}

  	/**
  	 * Reads a single page of up to 100 users and logs each one; the request runs once, without the
  	 * retry wrapper.
  	 */
  	public void dumpFirst100Users() throws Exception {
  		maybeCheckConnectionAndReconnect();
  		final Directory.Users.List request = service.users().list().setCustomer("my_customer").setMaxResults(100);
  		final Users currentPage = request.execute();

  		for (final User user : currentPage.getUsers()) {
  			log.info(user);
  		}
  	}

	/**
	 * @param netid
	 * @return the user with the requested netid. Throws NotFoundException if
	 *         that user is not present in the directory.
	 */
  	private User lookupUser(final String netid) throws NotFoundException, Exception {

  		maybeCheckConnectionAndReconnect();

  		// Lookup uses the primary address netid@domain with the default three attempts.
  		final Directory.Users.Get request = service.users().get(netidToEmailAddress(netid));

  		try {
	  		final User user = executeWithRetries(request, netid+" lookup failed");
	  		log.debug(user);
	  		return user;
	  	} catch (GoogleJsonResponseException gex) {
	  		if (itMeansUserNotFound(gex)) {
	  			throw new NotFoundException("NetID not found in google apps: " + netid);
	  		} else {
	  			throw gex;
	  		}
	  	}
  	}


    /**
     * Example with domain D: jd1 becomes jd1@D.
     */
    private String netidToEmailAddress(final String netid) {
      return netid+"@"+domain;
    }

    private String emailAddressToNetid(final String emailAddress) {
      return emailAddress.replace("@"+domain, "");
    }

  	@Override
  	public int ping() throws Exception {
		// When the reconnect check decides to ping, the internal ping below runs a second time;
		// the returned value is the elapsed milliseconds of that second ping.
		maybeCheckConnectionAndReconnect(); // since we are checking connectivity after all...
		final int ping = pingInternal();
		return ping;
    }

	/**
	 * Measures a two-user list request in milliseconds, including any retries and their 3-second
	 * sleeps, so one retried Directory error adds at least 3000 ms. Fewer than two users, or none
	 * at all, counts as a failure. It does not call maybeCheckConnectionAndReconnect, which itself
	 * calls this method.
	 */
	private int pingInternal() throws Exception {

		final long lStart = System.currentTimeMillis();

		final Directory.Users.List request = service.users().list().setCustomer("my_customer").setMaxResults(2);
		final Users currentPage = executeWithRetries(request, "Cmail ping failed");

		// We expect at least 2 users back; this is mostly a check on the
		// sanity of the API calls rather than a robust check on anything.
		if (currentPage.getUsers() == null || currentPage.getUsers().size() < 2) {
			log.error("ping did not find at least 2 google users ("+currentPage.getUsers()+") -- indicates some kind of error!");
			throw new Exception("Google API ping failed.");
		}

		final long lFinish = System.currentTimeMillis();
		final int ms = (int)(lFinish-lStart);
		return ms;
	}

    /**
     * @param netid
     * @throws Exception
     */
    public void deleteAccount(final String netid) throws Exception {

  		// A missing account surfaces as NotFoundException from executeWithRetries; the log line
  		// runs only after a successful delete.
  		maybeCheckConnectionAndReconnect();

  		final String userKey = netidToEmailAddress(netid);
		final Directory.Users.Delete req = service.users().delete(userKey);

		executeWithRetries(req, netid+" cmail delete failed");
		log.info("Google Apps account deleted: " + userKey);
	}

    /**
     * Disables/suspends the account matching the given netid.
     *
     * @param netid
     * @throws Exception
     */
	public void suspendAccount(final String netid) throws NotFoundException, Exception {

  		// Sends a User carrying only the suspended flag and the ADMIN reason, which marks this
  		// suspension as one unsuspendAccount may later lift.
  		final String userKey = netidToEmailAddress(netid);
		final User user = new User();
	    user.setSuspended(true);
	    user.setSuspensionReason(suspensionReasonAdmin);
	    maybeCheckConnectionAndReconnect();

	    final Directory.Users.Update req = service.users().update(userKey, user);

		executeWithRetries(req, netid+" cmail account suspension failed");

	    log.info(netid + " cmail account suspended/disabled");
	}

	/**
	 * If the account is not suspended, this method just returns without doing
	 * anything. If the account is suspended but suspended for a reason other
	 * than suspensionReasonAdmin, we are going to leave it alone and give up
	 * (throwing CannotUnsuspendGmailAccountException).
	 * @param netid
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void unsuspendAccount(final String netid) throws NotFoundException, CannotUnsuspendGmailAccountException, Exception {

  		final String userKey = netidToEmailAddress(netid);

	  	// check if user is suspended. if so, we have more work to do.
	  	final User existingUser = lookupUser(netid);
	  	if (existingUser.getSuspended()) {

	  		final String suspensionReason = existingUser.getSuspensionReason();
	  		// Example: reason ADMIN goes on to unsuspend; any other reason, or a null one, throws
	  		// CannotUnsuspendGmailAccountException and leaves the account suspended.
	  		if (! suspensionReasonAdmin.equals(suspensionReason)) {
	  			log.warn(netid + "cmail account is suspended, but for a reason we cannot un-suspend: " + suspensionReason + " -- aborting!");
	  			throw new CannotUnsuspendGmailAccountException("Unable to unsuspend cmail account: " + netid);
	  		}

	  		// Only the suspended flag is sent; lookupUser already ran the reconnect check, and it
	  		// is repeated just before the update.
	  		final User user = new User();
		    user.setSuspended(false);
	  		maybeCheckConnectionAndReconnect();

		    final Directory.Users.Update req = service.users().update(userKey, user);

			executeWithRetries(req, netid+" cmail account suspension failed");

		    log.info(netid + " cmail account unsuspended/reenabled");

	  	} else {
	  		log.info(netid + " we were asked to unsuspend a cmail account, but it is already not suspended. I guess we are done!");
	  	}
	}

	/**
	 * Creates a new account. Throws an exception if it can't run to completion.
	 */
	public void createNewAccount(final String netid, final String firstName, final String lastName, final String password) throws Exception {

		// The new user gets primary address netid@domain, the hashed password and no forced
		// password change at first login.
		final String userKey = netidToEmailAddress(netid);

		final UserName name = new UserName();
	    name.setGivenName(firstName);
	    name.setFamilyName(lastName);

	    final User user = new User();
	    user.setName(name);
	    user.setChangePasswordAtNextLogin(false);
	    user.setPrimaryEmail(userKey);
	    addPasswordToUserObject(password, user);

	    maybeCheckConnectionAndReconnect();
	    final Directory.Users.Insert req = service.users().insert(user);

	    // A duplicate create is treated as success: a 409 answer with reason duplicate is retried
	    // by executeWithRetries, rethrown after the last attempt, and swallowed here; any other
	    // Directory error propagates.
	    try {
	    	final User insertedUser = executeWithRetries(req, netid+" cmail user create failed");
	    	log.info("cmail user created: " + insertedUser.getPrimaryEmail());
	    } catch (GoogleJsonResponseException gex) {

	    	// if it was already created, just move on and return!
	    	log.debug("cmail account already exists, not creating: " + netid);
	    	if (! itMeansUserAlreadyExists(gex)) {
	    		throw gex;
	    	}
	    }
	}

	/**
	 * Hashes the UTF-8 bytes of the password with SHA-1 and stores the 20-byte digest as 40 hex
	 * characters; setting hashFunction tells the Directory API that the password field holds a
	 * hash. One name is the label the API expects, the other the Java algorithm name.
	 */
	private void addPasswordToUserObject(String password, User user) throws Exception {
		// The password is sent to Google as an SHA-1 hash.
		final String myHashFunctionForGoogle = "SHA-1";
		final String myHashFunctionForJava = "SHA-1";
		try {
			final MessageDigest digest = MessageDigest.getInstance(myHashFunctionForJava);
			final byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
			// the password is set as hex, not as the raw bytes
			final String hashedPasswordAsHex = new String(Hex.encodeHex(hash));
			user.setPassword(hashedPasswordAsHex);
			user.setHashFunction(myHashFunctionForGoogle);
		} catch (NoSuchAlgorithmException ex) {
			log.error("(weird java error?) while hashing cmail password: " + ex);
			// The algorithm error is only logged; callers receive a generic exception.
			throw new Exception("An internal error has occurred.");
		}
	}


	/**
	 * @param gex
	 * @param reason
	 * @return true if any of the errors in gex has the given reason (case-insensitive)
	 */
	private boolean itContainsTheReason(GoogleJsonResponseException gex, final String reason) {
		for (GoogleJsonError.ErrorInfo ei : gex.getDetails().getErrors()) {
	        if (reason.equalsIgnoreCase(ei.getReason())) {
	            return true;
	        }
	    }
	    return false;
	}
	private static final String GERR_REASON_NOT_FOUND = "notFound";
	/**
	 * Requires both status 404 and a notFound reason; a 404 with another reason is treated as an
	 * ordinary failure and retried.
	 */
	private boolean itMeansUserNotFound(GoogleJsonResponseException gex) {
		if (gex.getStatusCode() == 404 && itContainsTheReason(gex, GERR_REASON_NOT_FOUND)) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
	private static final String GERR_REASON_ALREADY_EXISTS = "duplicate";
	/**
	 * Requires status 409 together with a duplicate reason.
	 */
	private boolean itMeansUserAlreadyExists(GoogleJsonResponseException gex) {
		if (gex.getStatusCode() == 409 && itContainsTheReason(gex, GERR_REASON_ALREADY_EXISTS)) {
	    	return true;
	    } else {
	    	return false;
	    }
	}


	/**
	 * Sets a new password for the given netid.
	 *
	 * @param netid
	 * @param password
	 * @throws NotFoundException - if the netid doesn't exist
	 * @throws Exception - for any other error
	 */
	public void setPwdForNetId(final String netid, final String password) throws NotFoundException, Exception {
  		// Sends a User with only the hashed password and the no-forced-change flag; a notFound
  		// answer arrives as NotFoundException from executeWithRetries, and other Directory errors
  		// are rethrown.
  		final String userKey = netidToEmailAddress(netid);

  		final User user = new User();
  		user.setChangePasswordAtNextLogin(false);
  		addPasswordToUserObject(password, user);
  		maybeCheckConnectionAndReconnect();

	    final Directory.Users.Update req = service.users().update(userKey, user);

	    try {

	    	final User updatedUser = executeWithRetries(req, netid+" cmail password change failed");

	    	log.info("cmail password changed: " + updatedUser.getPrimaryEmail());
	    } catch (GoogleJsonResponseException gex) {

	    	if (itMeansUserNotFound(gex)) {
	    		throw new NotFoundException("NetID not found in cmail for password change: " + netid);
	    	} else {
	    		throw gex;
	    	}
	    }
	}

	/**
	 * Builds a newline-separated report of the account's main fields; NotFoundException from
	 * lookupUser propagates.
	 */
	public String lookupInfoForUser(String netid) throws Exception {

		final User user = lookupUser(netid);
	  	final String result = "User Name: " + user.getPrimaryEmail() + "\n"
	  				+ "Agreed to terms? " + user.getAgreedToTerms() +"\n"
	                + "Is suspended? " + user.getSuspended() +"\n"
	                + "Is admin? " + user.getIsAdmin() +"\n"
	                + "GivenName: " + user.getName().getGivenName() +"\n"
	  		    	+ "FamilyName: " + user.getName().getFamilyName()+"\n"
	  		    	+ "includeInGlobalAddressList:" + user.getIncludeInGlobalAddressList()+"\n"
	  		    	+ "Aliases: " + user.getAliases();
	  	return result;
	}

	/**
	 * Only NotFoundException means absent; any other failure, such as a connection error,
	 * propagates instead of returning false.
	 */
	public boolean accountExists(String netid) throws Exception {
		boolean exists = false;
		try {
  			lookupUser(netid);
  			// if we didn't throw an exception, we must have a user
  			exists = true;
		} catch (NotFoundException nfe) {
			// ignore; 'exists' is already false
		}
		return exists;
	}

	public void create(String netid, String firstName, String lastName) throws Exception {
		// The initial password comes from RandomPasswordGenerator with argument 30 and is neither
		// returned nor logged.
		final String sInitialPwd = RandomPasswordGenerator.generateRandomPasswordString(30);
		createNewAccount(netid, firstName, lastName, sInitialPwd);
		log.info(netid + " Cmail created.");
	}

	////////////// Implement Provisionable

	@Override
	public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest)
			throws NotFoundException, NotProvisionableException, Exception {

		// Provisions when the role is a cmail role or the person already holds the cmail
		// entitlement. Example: a role without cmail plus the entitlement still creates the
		// account; a null role with no entitlement skips it. Returns true only when this call
		// created the account.
		boolean createdAccount = false;
		if ( (roleToAdd != null && roleToAdd.isCmail())
			|| (pi.getCornellEntitlements().contains("cmail"))) {
			final boolean cmailExists = accountExists(pi.getNetid());
			if (! cmailExists) {
				// Preferred name parts are read with the keys First and Last.
				final Name someName = pi.getPreferredName();
				create(pi.getNetid(), someName.get("First"), someName.get("Last"));
				createdAccount = true;
			} else {
				log.info(pi + " Already provisioned for Google Apps.");
			}
		} else {
			log.info(pi + "role [" + roleToAdd + "] doesn't need cmail, and no entitlement - skipping cmail prov");
		}
		return createdAccount;
	}

	@Override
	public void backOutAddRole(PersonInfo pi, Affiliation roleToBackOut, String netidMakingThisRequest) throws Exception {
		// Never deletes anything; at most it logs, and only for a cmail role.
		if (roleToBackOut != null && roleToBackOut.isCmail()) {
			// cmail is never backed out, since the account cannot be re-created for a week
			log.info(pi + "-- note: not backing out cmail because cannot re-create it for a week...");
		}
	}

	////////////// Implement PasswordSyncable

	@Override
	public boolean passwordCandidateMeetsRequirements(String passwordCandidateToCheck) {
		// Accepts every candidate; no local password rules are applied.
		return true;
	}

	/**
	 * The current password is intentionally ignored; this just calls the
	 * "administrative" method for setting a password.
	 */
	@Override
	public void changePassword(String username, String currentPassword, String newPassword)
			throws CurrentPasswordException, PasswordRejectedException, Exception {
		setPassword(username, newPassword);
	}

	@Override
	public void setPassword(String username, String newPassword)
			throws PasswordRejectedException, Exception {
		// Delegates to setPwdForNetId, so a missing account raises NotFoundException.
		setPwdForNetId(username, newPassword);
	}


}
