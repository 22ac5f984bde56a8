package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.ldap.LdapStandin;
import standin.web.WebStandin;

/**
 * Starts in this JVM the stand-ins a job test needs, with the sample data of stubs/data (as
 * stubs/start-standins does, on free ports), and gives the settings that point at them.
 */
public class Standins {
	/** IdM settings for a new in-memory IdM database holding stubs/data/idm-sample.sql. */
	public static Properties idm(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("IdmgtUrl", "jdbc:standin:mem:idm-" + name);
		p.setProperty("IdmgtPrincipal", "netidmgr");
		p.setProperty("IdmgtCredential", "x");
		try (Connection c = DriverManager.getConnection(p.getProperty("IdmgtUrl"), "netidmgr", "x")) {
			RunScript.execute(c, new FileReader("stubs/data/idm-sample.sql"));
		}
		return p;
	}

	/** The person directory; sets LdapURL and its bind settings in p. */
	public static InMemoryDirectoryServer directory(Properties p) throws Exception {
		InMemoryDirectoryServer ds = LdapStandin.start("--port", "0", "--base", "o=cornell university,c=us", "--base", "dc=authz,dc=cornell,dc=edu",
				"--relative-base", "o=cornell university,c=us", "--bind-dn", "cn=Directory Manager",
				"--bind-password", "standin", "--ldif", "stubs/data/directory.ldif");
		p.setProperty("LdapURL", "ldap://localhost:" + ds.getListenPort("ldap"));
		p.setProperty("LdapPrincipal", "cn=Directory Manager");
		p.setProperty("LdapCredential", "standin");
		return ds;
	}

	/** Active Directory; sets the ad.* settings in p. */
	public static InMemoryDirectoryServer ad(Properties p) throws Exception {
		InMemoryDirectoryServer ad = LdapStandin.start("--port", "0", "--memberof",
				"--base", "dc=mtroot1,dc=campus,dc=example", "--ldif", "stubs/data/ad.ldif");
		p.setProperty("ad.url", "ldap://localhost:" + ad.getListenPort("ldap"));
		p.setProperty("ad.bindid", "cn=standin-admin,ou=ServiceIDs,ou=Legacy,dc=mtroot1,dc=campus,dc=example");
		p.setProperty("ad.password", "standin");
		p.setProperty("ad.base", "dc=mtroot1,dc=campus,dc=example");
		p.setProperty("ad.upnsuffix", "campus.example");
		return ad;
	}

	/**
	 * A copy of the KDC scripts in a new directory, keeping their principals in its own
	 * target/standin-data/kdc-principals.txt (returned); sets the mit.* settings in p.
	 */
	public static File kdc(Properties p) throws Exception {
		File root = Files.createTempDirectory("kdc").toFile();
		File scripts = new File(root, "stubs/kdc");
		scripts.mkdirs();
		for (File f : new File("stubs/kdc").listFiles()) {
			Files.copy(f.toPath(), new File(scripts, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		File principals = new File(root, "target/standin-data/kdc-principals.txt");
		principals.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/kdc-principals.txt").toPath(), principals.toPath());
		String[][] keys = { { "get", "getprinc" }, { "create", "createprinc" }, { "delete", "deleteprinc" },
				{ "expire", "expireprinc" }, { "change", "changepw" }, { "set", "setpw" } };
		for (String[] k : keys) {
			p.setProperty("mit." + k[0], new File(scripts, k[1] + ".sh").getPath());
		}
		return principals;
	}

	/**
	 * The web stand-in (standin.web.WebStandin) on free ports, without HTTPS: the settings of
	 * stubs/config/unit-test.properties not already in p are put in p, pointed there, and the
	 * addresses of the Exchange, ADWS and facilities SOAP clients set. Needs ad(p) for the AD calls.
	 */
	public static WebStandin web(Properties p) throws Exception {
		Properties unitTest = new Properties(), data = new Properties();
		try (InputStream u = new FileInputStream("stubs/config/unit-test.properties");
				InputStream d = new FileInputStream("stubs/data/web-standin.properties")) {
			unitTest.load(u);
			data.load(d);
		}
		for (String key : unitTest.stringPropertyNames())
			p.putIfAbsent(key, unitTest.getProperty(key));
		p.setProperty("cname.port", "0");
		WebStandin web = new WebStandin(p, data, 0, 0, null);
		String http = "http://localhost:" + web.httpPort();
		for (String key : p.stringPropertyNames())
			p.setProperty(key, p.getProperty(key).replace("http://localhost:18080", http));
		p.setProperty("cname.port", String.valueOf(web.cnamePort()));
		System.setProperty("exchange.ws.url", http + "/exchangeAdmin");
		System.setProperty("adws.url", http + "/ADWS");
		System.setProperty("fws.url", http + "/facilities");
		return web;
	}
}
