package jobs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.ldap.LdapStandin;
import standin.web.WebStandin;
import standin.workday.WorkdayStandin;
import standin.workday.WorkerData;

/**
 * Runs one job from its main, as bin/run does, in a JVM of its own (the jobs end with System.exit):
 * in a working folder of its own, where the Oracle stand-in keeps the job's databases
 * (target/standin-data), with a settings folder first on the classpath that holds the stubs/config
 * files the job loads, their host keys pointed at the stand-ins this run started on free ports.
 * <pre>
 * try (JobRun job = new JobRun()) {
 *     job.sql("idm", "insert into ...");
 *     int exit = job.run(null, SomeJob.class, job.settings("Provisioning.properties"));
 *     assertEquals(job.out, 0, exit);
 *     assertTrue(job.out, job.out.contains("..."));
 * }
 * </pre>
 */
public class JobRun implements AutoCloseable {
	/** The repository root: the tests run there. */
	public static final File REPO = new File("").getAbsoluteFile();

	public final File dir;
	private final File settings;
	private final List<String> hostKeys = new ArrayList<String>();
	public InMemoryDirectoryServer directory, ad;
	public GreenMail smtp;
	private WorkdayStandin workday;
	/** The Workday stand-in's workers, with what the job wrote to them. */
	public WorkerData workers;
	private WebStandin web;
	private File trustStore;
	/** What the job printed, standard output and error. */
	public String out;

	public JobRun() throws Exception {
		dir = Files.createTempDirectory("job").toFile();
		settings = new File(dir, "settings");
		settings.mkdir();
	}

	/** Starts the directory, AD, SMTP and Workday stand-ins as stubs/start-standins does, on free ports. */
	public JobRun standins() throws Exception {
		directory = LdapStandin.start("--port", "0", "--base", "o=cornell university,c=us", "--base", "dc=authz,dc=cornell,dc=edu",
				"--relative-base", "o=cornell university,c=us", "--bind-dn", "cn=Directory Manager", "--bind-password", "standin",
				"--ldif", "stubs/data/directory.ldif");
		ad = LdapStandin.start("--port", "0", "--memberof", "--base", "dc=mtroot1,dc=campus,dc=example", "--ldif", "stubs/data/ad.ldif");
		int mail = freePort();
		smtp = new GreenMail(new ServerSetup(mail, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		String ldap = "ldap://localhost:" + directory.getListenPort("ldap"), adUrl = "ldap://localhost:" + ad.getListenPort("ldap");
		hostKeys.addAll(Arrays.asList("LdapURL=" + ldap, "ad.url=" + adUrl, "ADURL=" + adUrl,
				"mailer.host=localhost:" + mail, "smtp.host=localhost:" + mail,
				"wd.domain=http://localhost:" + freePort() + "/"));
		Properties wd = load(new File(REPO, "stubs/config/Provisioning.properties"));
		put(wd, hostKeys);
		workers = WorkerData.load(new File(REPO, "stubs/data/workday-workers.xml"));
		workday = new WorkdayStandin(wd, workers);
		return this;
	}

	/** The stand-ins' TLS key store (pin "standin"), made on the first call; the jobs run here trust it. */
	public File tls() throws Exception {
		if (trustStore == null) {
			trustStore = new File(dir, "standin-tls.p12");
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", trustStore.getPath(),
					"-storepass", "standin", "-keypass", "standin").inheritIO().start().waitFor();
		}
		return trustStore;
	}

	/**
	 * Starts the web stand-in (Google, Duo, ARS, ...: standin.web.WebStandin) as stubs/start-standins
	 * does, on free ports, its HTTPS with a new certificate that the jobs run here trust. Its AD
	 * calls need standins() first.
	 */
	public JobRun web() throws Exception {
		tls();
		Properties unitTest = load(new File(REPO, "stubs/config/unit-test.properties"));
		put(unitTest, hostKeys);
		unitTest.setProperty("cname.port", "0");
		web = new WebStandin(unitTest, load(new File(REPO, "stubs/data/web-standin.properties")), 0, 0,
				WebStandin.sslContext(trustStore.getPath(), "standin"));
		for (String key : unitTest.stringPropertyNames())
			if (unitTest.getProperty(key).matches(".*localhost:18(080|443).*"))
				hostKeys.add(key + "=" + unitTest.getProperty(key).replace(":18080", ":" + web.httpPort()).replace(":18443", ":" + web.httpsPort()));
		hostKeys.add("cname.port=" + web.cnamePort());
		return this;
	}

	/**
	 * Writes settings file name into the settings folder: stubs/config/name (if there is one), with its
	 * host keys pointed at the stand-ins started here, paths under stubs/ made absolute, then the given
	 * key=value pairs over it. Returns the file's path, for jobs that take it as an argument.
	 */
	public String settings(String name, String... keyValues) throws IOException {
		File from = new File(REPO, "stubs/config/" + name);
		Properties p = from.exists() ? load(from) : new Properties();
		for (String key : p.stringPropertyNames())
			if (p.getProperty(key).startsWith("stubs/"))
				p.setProperty(key, new File(REPO, p.getProperty(key)).getPath());
		put(p, hostKeys);
		put(p, Arrays.asList(keyValues));
		File to = new File(settings, name);
		to.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(to)) {
			p.store(o, null);
		}
		return to.getPath();
	}

	/** Writes text into file name in the job's folder; returns its path. */
	public String file(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/** A connection to the job's Oracle stand-in database db (idm, peoplesoft, ...). */
	public Connection db(String db) throws SQLException {
		System.setProperty("standin.data", new File(dir, "target/standin-data").getPath());
		return DriverManager.getConnection("jdbc:standin:" + db, "test", "standin");
	}

	/** The KDC stand-in's principals file of this run (copied from stubs/data when the first script runs). */
	public File kdc() {
		return new File(dir, "target/standin-data/kdc-principals.txt");
	}

	/** Runs each statement on the job's database db, to put records there before the job runs. */
	public JobRun sql(String db, String... statements) throws SQLException {
		try (Connection c = db(db); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
		return this;
	}

	/** Loads the sample people of stubs/data/idm-sample.sql (the LDIF's people) into the job's IdM database. */
	public JobRun sample() throws Exception {
		return script("idm", "stubs/data/idm-sample.sql");
	}

	/** Runs the SQL script file (relative to the repository) on the job's database db. */
	public JobRun script(String db, String file) throws Exception {
		try (Connection c = db(db); java.io.Reader r = new java.io.FileReader(new File(REPO, file))) {
			org.h2.tools.RunScript.execute(c, r);
		}
		return this;
	}

	/** Runs main with args, stdin (or null) on its standard input; returns its exit code, its output in out. */
	public int run(String stdin, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp",
				settings + File.pathSeparator + System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		if (trustStore != null)
			cmd.addAll(1, Arrays.asList("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=standin"));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("STANDIN_KDC_FILE", kdc().getPath());
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			if (stdin != null)
				in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			Assert.fail(main.getSimpleName() + " did not end:\n" + out);
		}
		return p.exitValue();
	}

	public void close() {
		if (workday != null)
			workday.stop();
		if (web != null)
			web.stop();
		if (smtp != null)
			smtp.stop();
		if (directory != null)
			directory.shutDown(true);
		if (ad != null)
			ad.shutDown(true);
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	private static void put(Properties p, List<String> keyValues) {
		for (String kv : keyValues) {
			int i = kv.indexOf('=');
			p.setProperty(kv.substring(0, i), kv.substring(i + 1));
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
