// Stand-in for Google's directory API (admin/directory/v1: users list/get/insert/update/delete and
// aliases insert) and its OAuth token service, as servers/GoogleApps reaches them through the
// google-api-client library. The token service takes a service account's signed JWT, checks its
// signature against the certificate of the key file the settings name (idm.googledir.keyfile),
// its issuer (idm.googledir.serviceid), subject (idm.googledir.userid), audience (its own URL)
// and expiry, and hands out an access token that the API calls must then carry. Users are kept by
// primary address in the domain idm.googledir.domain, seeded from data lines
// google.user.<netid>=<given>|<family>[|alias,alias...].
package standin.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.services.admin.directory.model.Alias;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.UserName;
import com.google.api.services.admin.directory.model.Users;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

public class GoogleDirectory {
	private static final String JSON = "application/json; charset=UTF-8";
	private final JsonFactory json = new JacksonFactory();
	private final String serviceId;
	private final String adminUser;
	private final String domain;
	private final PublicKey serviceAccountKey;
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	/** users by lower-cased primary address */
	private final Map<String, User> users = new TreeMap<String, User>();
	private long lastId = 100000000000000000L;

	GoogleDirectory(Properties settings, Properties data) throws Exception {
		serviceId = settings.getProperty("idm.googledir.serviceid");
		adminUser = settings.getProperty("idm.googledir.userid");
		domain = settings.getProperty("idm.googledir.domain");
		// the P12 conventions GoogleCredential loads a service-account key file with
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(settings.getProperty("idm.googledir.keyfile"))) {
			ks.load(in, "notasecret".toCharArray());
		}
		serviceAccountKey = ks.getCertificate("privatekey").getPublicKey();
		for (String name : new TreeSet<String>(data.stringPropertyNames())) {
			if (name.startsWith("google.user.")) {
				String[] f = data.getProperty(name).split("\\|");
				User u = new User().setPrimaryEmail(name.substring(12) + "@" + domain)
						.setName(new UserName().setGivenName(f[0]).setFamilyName(f[1]));
				store(u);
				if (f.length > 2) {
					u.setAliases(new ArrayList<String>(Arrays.asList(f[2].split(","))));
				}
			}
		}
	}

	/** The OAuth token exchange for a service account's signed JWT (grant type jwt-bearer). */
	void token(HttpExchange ex) throws IOException {
		Map<String, String> p = WebStandin.form(WebStandin.body(ex));
		String tokenUrl = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		String problem = null;
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(p.get("grant_type"))) {
			problem = "unsupported grant type " + p.get("grant_type");
		} else {
			try {
				JsonWebSignature jwt = JsonWebSignature.parse(json, p.get("assertion"));
				JsonWebSignature.Payload claims = jwt.getPayload();
				Long exp = claims.getExpirationTimeSeconds();
				Object scope = claims.get("scope");
				problem = !jwt.verifySignature(serviceAccountKey) ? "Invalid JWT Signature."
						: !serviceId.equals(claims.getIssuer()) ? "Invalid issuer: " + claims.getIssuer()
						: !tokenUrl.equals(claims.getAudience()) ? "Invalid audience: " + claims.getAudience()
						: exp == null || exp * 1000 < System.currentTimeMillis() ? "Invalid JWT: token expired"
						: !adminUser.equals(claims.getSubject()) ? "Not a valid email: " + claims.getSubject()
						: scope == null || !scope.toString().contains("admin.directory.user") ? "Invalid scope: " + scope
						: null;
			} catch (Exception e) {
				problem = "Invalid JWT: " + e;
			}
		}
		if (problem != null) {
			WebStandin.l.warn("GoogleDirectory: token refused: " + problem);
			WebStandin.reply(ex, 400, JSON, "{\"error\":\"invalid_grant\",\"error_description\":" + WebStandin.q(problem) + "}");
			return;
		}
		String token = UUID.randomUUID().toString();
		accessTokens.add(token);
		WebStandin.reply(ex, 200, JSON, json.toString(new TokenResponse().setAccessToken(token).setTokenType("Bearer").setExpiresInSeconds(3600L)));
	}

	/** The users calls under .../admin/directory/v1/. */
	void api(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			error(ex, 401, "authError", "Invalid Credentials");
			return;
		}
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(path.indexOf("/admin/directory/v1/") + 20).split("/");
		String method = ex.getRequestMethod();
		synchronized (users) {
			if (!parts[0].equals("users")) {
				error(ex, 404, "notFound", "Not Found");
			} else if (parts.length == 1 && method.equals("GET")) {
				list(ex, WebStandin.form(ex.getRequestURI().getRawQuery()));
			} else if (parts.length == 1 && method.equals("POST")) {
				insert(ex, json.fromString(WebStandin.body(ex), User.class));
			} else if (find(parts[1]) == null) {
				error(ex, 404, "notFound", "Resource Not Found: userKey");
			} else if (parts.length == 2 && method.equals("GET")) {
				send(ex, 200, find(parts[1]));
			} else if (parts.length == 2 && method.equals("PUT")) {
				update(ex, find(parts[1]), json.fromString(WebStandin.body(ex), User.class));
			} else if (parts.length == 2 && method.equals("DELETE")) {
				users.remove(find(parts[1]).getPrimaryEmail().toLowerCase());
				WebStandin.l.info("GoogleDirectory: deleted " + parts[1]);
				WebStandin.reply(ex, 204, JSON, "");
			} else if (parts.length == 3 && parts[2].equals("aliases") && method.equals("POST")) {
				insertAlias(ex, find(parts[1]), json.fromString(WebStandin.body(ex), Alias.class));
			} else {
				// Listing or deleting a user's aliases falls through to this 400, unlike Google,
				// which serves both under users/<key>/aliases.
				error(ex, 400, "invalid", "Invalid request " + method + " " + path);
			}
		}
	}

	private void list(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!"my_customer".equals(q.get("customer")) && !domain.equals(q.get("domain"))) {
			error(ex, 400, "badRequest", "Bad Request");
			return;
		}
		List<User> all = new ArrayList<User>(users.values());
		// The page token is the plain index of the next user and maxResults has no upper limit,
		// unlike Google, whose page tokens are opaque and whose maxResults stops at 500; query and
		// orderBy parameters are ignored here.
		int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		int to = Math.min(all.size(), from + (q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100));
		List<User> page = new ArrayList<User>();
		for (User u : all.subList(from, to)) {
			page.add(withoutPassword(u));
		}
		send(ex, 200, new Users().setKind("admin#directory#users").setUsers(page).setNextPageToken(to < all.size() ? String.valueOf(to) : null));
	}

	private void insert(HttpExchange ex, User u) throws IOException {
		String email = u.getPrimaryEmail();
		if (email == null || u.getName() == null || u.getName().getGivenName() == null
				|| u.getName().getFamilyName() == null || u.getPassword() == null) {
			error(ex, 400, "required", "Missing required field");
		} else if (!email.toLowerCase().endsWith("@" + domain.toLowerCase())) {
			error(ex, 400, "invalid", "Invalid Input: primary_user_email " + email);
		} else if (find(email) != null) {
			error(ex, 409, "duplicate", "Entity already exists.");
		} else {
			store(u);
			WebStandin.l.info("GoogleDirectory: created " + email);
			send(ex, 200, u);
		}
	}

	private void update(HttpExchange ex, User existing, User changes) throws IOException {
		String newEmail = changes.getPrimaryEmail();
		if (newEmail != null && find(newEmail) != null && find(newEmail) != existing) {
			error(ex, 409, "duplicate", "Entity already exists.");
			return;
		}
		users.remove(existing.getPrimaryEmail().toLowerCase());
		for (Map.Entry<String, Object> field : changes.entrySet()) {
			existing.set(field.getKey(), field.getValue());
		}
		users.put(existing.getPrimaryEmail().toLowerCase(), existing);
		WebStandin.l.info("GoogleDirectory: updated " + existing.getPrimaryEmail() + " " + changes.keySet());
		send(ex, 200, existing);
	}

	private void insertAlias(HttpExchange ex, User u, Alias alias) throws IOException {
		String a = alias.getAlias();
		if (a == null || !a.toLowerCase().endsWith("@" + domain.toLowerCase())) {
			error(ex, 400, "invalid", "Invalid Input: alias " + a);
		} else if (find(a) != null) {
			error(ex, 409, "duplicate", "Entity already exists.");
		} else {
			List<String> aliases = u.getAliases() == null ? new ArrayList<String>() : new ArrayList<String>(u.getAliases());
			aliases.add(a);
			u.setAliases(aliases);
			WebStandin.l.info("GoogleDirectory: alias " + a + " for " + u.getPrimaryEmail());
			send(ex, 200, new Alias().setAlias(a).setPrimaryEmail(u.getPrimaryEmail()).setId(u.getId()).setKind("admin#directory#alias"));
		}
	}

	/** the user whose primary address, alias or id is key, or null */
	private User find(String key) {
		User u = users.get(key.toLowerCase());
		for (User other : users.values()) {
			if (u == null && (key.equals(other.getId()) || (other.getAliases() != null && other.getAliases().contains(key.toLowerCase())))) {
				u = other;
			}
		}
		return u;
	}

	/** a new user with the defaults Google gives */
	private void store(User u) {
		u.setId(String.valueOf(++lastId)).setKind("admin#directory#user").setIsAdmin(false).setSuspended(false)
				.setAgreedToTerms(false);
		if (u.getIncludeInGlobalAddressList() == null) {
			u.setIncludeInGlobalAddressList(true);
		}
		users.put(u.getPrimaryEmail().toLowerCase(), u);
	}

	private User withoutPassword(User u) {
		User copy = u.clone();
		copy.setPassword(null);
		copy.setHashFunction(null);
		return copy;
	}

	private void send(HttpExchange ex, int code, Object o) throws IOException {
		WebStandin.reply(ex, code, JSON, json.toString(o instanceof User ? withoutPassword((User) o) : o));
	}

	private void error(HttpExchange ex, int code, String reason, String message) throws IOException {
		GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
		info.setDomain("global");
		info.setReason(reason);
		info.setMessage(message);
		GoogleJsonError err = new GoogleJsonError();
		err.setCode(code);
		err.setMessage(message);
		err.setErrors(Collections.singletonList(info));
		GenericJson body = new GenericJson();
		body.set("error", err);
		WebStandin.reply(ex, code, JSON, json.toString(body));
	}
}
