// Stand-in for the web and telnet hosts the code reaches besides Workday, the directories and the
// databases: Google's directory API with its OAuth token service, Duo's admin API, the
// permit-update (ARS) and sponsored-NetID web services, the SMS gateway, reCAPTCHA verify, the
// Exchange admin, ADWS and Boomi facilities SOAP services, and the CNAME server. One process:
// plain HTTP on one port, HTTPS on another, the CNAME line protocol on cname.port. Each service
// answers at the address and checks the credentials that the settings give the project's code
// (the same keys), starts from the data file and keeps what it is sent in memory until it stops.
//
// Run: bin/run standin.web.WebStandin <settings.properties> <data.properties> <httpPort> <httpsPort> <keystore.p12> <pin>

package standin.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.boomi.connector.wss.WebServiceProvider;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import edu.nornedor.cit.idm.adws.ADWS;
import edu.nornedor.exchange.ExchangeAdmin;

public class WebStandin {
	static final Log l = LogFactory.getLog(WebStandin.class);
	private final HttpServer http;
	private final HttpsServer https;
	private final CnameServer cname;
	private final Properties settings;

	/** Starts every service; httpsPort is not used when ssl is null (no HTTPS services then). */
	public WebStandin(Properties settings, Properties data, int httpPort, int httpsPort, SSLContext ssl) throws Exception {
		this.settings = settings;
		InetAddress local = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		https = ssl == null ? null : HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
		if (https != null) {
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.setExecutor(Executors.newCachedThreadPool());
		}
		ActiveDirectoryLink ad = new ActiveDirectoryLink(settings);
		GoogleDirectory google = new GoogleDirectory(settings, data);
		mount("idm.googledir.token_url", "", google::token);
		mount("idm.googledir.root_url", "admin/directory/v1/", google::api);
		if (settings.getProperty("idm.duo.admin.host") != null) {
			mount("https://" + settings.getProperty("idm.duo.admin.host") + "/admin/v1/", new DuoAdmin(settings, data));
		}
		mount("permitUpdate.arsurl", new PermitUpdateService(settings, ad));
		mount("idm.sponsnetid.provisioned.ws.endpoint", new SponsoredNetidService(settings));
		mount("sms.url", new SmsGateway(settings));
		mount("recaptcha.verify_url", new ReCaptchaVerify(settings));
		publish(ExchangeAdmin.DEFAULT_ADDRESS, new ExchangeAdminService(ad), null);
		publish(ADWS.DEFAULT_ADDRESS, new AdwsService(ad), null);
		publish(WebServiceProvider.DEFAULT_ADDRESS, new FacilitiesService(data),
				basicAuth("facilities", settings.getProperty("fws.username"), settings.getProperty("fws.password")));
		http.start();
		if (https != null) {
			https.start();
		}
		cname = new CnameServer(Integer.parseInt(settings.getProperty("cname.port", "0")));
		l.info("WebStandin: HTTP on port " + httpPort() + (https == null ? "" : ", HTTPS on port " + https.getAddress().getPort())
				+ ", CNAME server on port " + cnamePort());
	}

	/** Serves handler at the path of the URL the settings key names (or of the URL itself) + suffix. */
	private void mount(String keyOrUrl, String suffix, HttpHandler handler) throws IOException {
		String address = keyOrUrl.contains("://") ? keyOrUrl : settings.getProperty(keyOrUrl);
		if (address == null) {
			l.warn("WebStandin: " + keyOrUrl + " is not set; not serving it");
			return;
		}
		URL url = new URL(address);
		String path = url.getPath() + suffix;
		HttpServer server = url.getProtocol().equals("https") ? https : http;
		if (server == null) {
			l.warn("WebStandin: no HTTPS here; not serving " + address);
			return;
		}
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				l.error("WebStandin: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e, e);
				reply(ex, 500, "text/plain", e.toString());
			}
		});
		l.info("WebStandin: " + keyOrUrl + " served at " + url.getProtocol() + " " + path);
	}

	private void mount(String keyOrUrl, HttpHandler handler) throws IOException {
		mount(keyOrUrl, "", handler);
	}

	/** Publishes a SOAP service on the HTTP port at the path of the client's default address. */
	private void publish(String address, Object implementor, Authenticator auth) throws IOException {
		HttpContext context = http.createContext(new URL(address).getPath());
		if (auth != null) {
			context.setAuthenticator(auth);
		}
		Endpoint.create(implementor).publish(context);
		l.info("WebStandin: " + implementor.getClass().getSimpleName() + " at http " + context.getPath());
	}

	/** HTTP basic authentication for requests that carry data (POST); the WSDL stays readable. */
	static Authenticator basicAuth(String realm, final String user, final String password) {
		final BasicAuthenticator basic = new BasicAuthenticator(realm) {
			@Override
			public boolean checkCredentials(String u, String p) {
				return u.equals(user) && p.equals(password);
			}
		};
		return new Authenticator() {
			@Override
			public Result authenticate(HttpExchange ex) {
				return ex.getRequestMethod().equals("GET") ? new Success(null) : basic.authenticate(ex);
			}
		};
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public int cnamePort() {
		return cname.port();
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
		cname.stop();
	}

	// ---- helpers for the services

	/** the request body as text (google-http-client sends it gzipped) */
	static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The parameters of a query string or form body, decoded, sorted by name. */
	static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	static String urlEncode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The user and password of an HTTP basic Authorization header, or null. */
	static String[] basicCredentials(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
	}

	static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	/** a JSON string literal */
	static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	public static SSLContext sslContext(String keystore, String pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pin.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pin.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	static Properties load(String file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("usage: WebStandin <settings.properties> <data.properties> <httpPort> <httpsPort> <keystore.p12> <pin>");
			System.exit(2);
		}
		new WebStandin(load(args[0]), load(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), sslContext(args[4], args[5]));
	}
}
