// Stand-in for Duo's admin API (HTTPS, /admin/v1/users: list, lookup by username, create, delete
// by user_id), as servers/DuoAdminApi and DuoAdminApiCall call it. Every request must carry the
// Date header and the HTTP basic Authorization of ikey and the hex HMAC-SHA1, keyed with skey, of
// date, method, host, path and sorted encoded parameters (idm.duo.admin.ikey/.skey); anything else
// gets Duo's 401. Users are seeded from data lines duo.user.<username>=<status>.
package standin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DuoAdmin implements HttpHandler {
	private static final String JSON = "application/json";
	private final String ikey;
	private final String skey;
	/** username -> {user_id, status} */
	private final Map<String, String[]> users = new TreeMap<String, String[]>();
	private final Random random = new Random();

	DuoAdmin(Properties settings, Properties data) {
		ikey = settings.getProperty("idm.duo.admin.ikey");
		skey = settings.getProperty("idm.duo.admin.skey");
		for (String name : data.stringPropertyNames()) {
			if (name.startsWith("duo.user.")) {
				users.put(name.substring(9), new String[] {newId(), data.getProperty(name)});
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String params = method.equals("POST") ? WebStandin.body(ex) : ex.getRequestURI().getRawQuery();
		Map<String, String> p = WebStandin.form(params);
		String path = ex.getRequestURI().getRawPath();
		if (!signedWithOurKeys(ex, method, path, p)) {
			fail(ex, 401, 40103, "Invalid signature in request credentials");
			return;
		}
		String[] parts = path.substring("/admin/v1/".length()).split("/");
		synchronized (users) {
			if (!parts[0].equals("users")) {
				fail(ex, 404, 40401, "Resource not found");
			} else if (parts.length == 1 && method.equals("GET")) {
				StringBuilder list = new StringBuilder();
				for (Map.Entry<String, String[]> u : users.entrySet()) {
					if (!p.containsKey("username") || u.getKey().equalsIgnoreCase(p.get("username"))) {
						list.append(list.length() == 0 ? "" : ",").append(json(u.getKey(), u.getValue()));
					}
				}
				ok(ex, "[" + list + "]");
			} else if (parts.length == 1 && method.equals("POST")) {
				String username = p.get("username");
				if (username == null || username.isEmpty()) {
					fail(ex, 400, 40002, "Missing required request parameters");
				} else if (users.containsKey(username.toLowerCase())) {
					fail(ex, 400, 40003, "Duplicate resource");
				} else {
					// Only username is taken from the request; realname, email and status are
					// ignored and the status is always active, unlike Duo, which stores those
					// fields on create.
					users.put(username.toLowerCase(), new String[] {newId(), "active"});
					WebStandin.l.info("DuoAdmin: created " + username);
					ok(ex, json(username.toLowerCase(), users.get(username.toLowerCase())));
				}
			} else if (parts.length == 2 && method.equals("DELETE") && username(parts[1]) != null) {
				WebStandin.l.info("DuoAdmin: deleted " + username(parts[1]));
				users.remove(username(parts[1]));
				ok(ex, "\"\"");
			} else {
				// A GET or POST on /users/<user_id> also ends here with 404, unlike Duo, which
				// reads or changes that user.
				fail(ex, 404, 40401, "Resource not found");
			}
		}
	}

	/** Duo's request signature, computed again from what was received. */
	private boolean signedWithOurKeys(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
		String date = ex.getRequestHeaders().getFirst("Date");
		String[] auth = WebStandin.basicCredentials(ex);
		if (date == null || auth == null || !auth[0].equals(ikey)) {
			return false;
		}
		StringBuilder canon = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			canon.append(canon.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase();
		String signed = date + "\n" + method + "\n" + host + "\n" + path + "\n" + canon;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(skey.getBytes(StandardCharsets.UTF_8), "RAW"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equals(auth[1]);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Duo's URL encoding: RFC 3986 unreserved characters stay, all else is %XX */
	private static String encode(String s) throws IOException {
		return WebStandin.urlEncode(s).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private String username(String userId) {
		for (Map.Entry<String, String[]> u : users.entrySet()) {
			if (u.getValue()[0].equals(userId)) {
				return u.getKey();
			}
		}
		return null;
	}

	private String newId() {
		StringBuilder id = new StringBuilder("DU");
		while (id.length() < 20) {
			id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
		}
		return id.toString();
	}

	private static String json(String username, String[] u) {
		return "{\"user_id\":" + WebStandin.q(u[0]) + ",\"username\":" + WebStandin.q(username) + ",\"realname\":\"\",\"email\":\"\""
				+ ",\"status\":" + WebStandin.q(u[1]) + ",\"last_login\":null,\"phones\":[],\"groups\":[],\"tokens\":[]}";
	}

	private static void ok(HttpExchange ex, String response) throws IOException {
		WebStandin.reply(ex, 200, JSON, "{\"stat\":\"OK\",\"response\":" + response + "}");
	}

	private static void fail(HttpExchange ex, int httpCode, int code, String message) throws IOException {
		WebStandin.reply(ex, httpCode, JSON, "{\"stat\":\"FAIL\",\"code\":" + code + ",\"message\":" + WebStandin.q(message) + "}");
	}
}
