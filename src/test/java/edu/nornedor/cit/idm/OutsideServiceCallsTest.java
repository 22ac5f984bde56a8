/*
 * Exercises each outside-service client against the local services that JobRun starts once for the
 * whole class. start() loads unit-test.properties from the JobRun settings. It then derives the
 * Exchange, ADWS and facilities base URLs from the SMS URL and sets them as system properties
 * before any test runs. Every test reads its settings from the shared Properties. The AD tests
 * modify the one entry DD1 in the single directory that JobRun keeps for the class, and stop()
 * closes these services after the last test.
 */
package edu.nornedor.cit.idm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.recaptcha.InvalidResponseException;
import edu.nornedor.cit.idm.recaptcha.ReCaptcha;
import edu.nornedor.cit.idm.servers.Cname;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.PermitException;
import edu.nornedor.cit.idm.servers.PermitServer;
import edu.nornedor.cit.idm.servers.Sms;
import edu.nornedor.cit.idm.servers.SmsException;
import edu.nornedor.cit.idm.util.CampusBuildingList;
import edu.nornedor.cit.idm.util.ExchangeMail;
import edu.nornedor.cit.idm.util.PgpEncrypt;
import jobs.JobRun;

/**
 * The library calls that reach the outside services (SMS, CNAME, reCAPTCHA, permit scripts,
 * Exchange admin, ADWS, facilities), each through the project's class against its stand-in.
 */
public class OutsideServiceCallsTest {
	/**
	 * DN of dd1's AD entry; the Exchange and last-login tests both replace attributes on it.
	 */
	private static final String DD1 = "cn=dd1,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example";
	/**
	 * Filled once in start() from unit-test.properties and read by every test.
	 */
	private static final Properties p = new Properties();
	/**
	 * The services started in start(); the AD tests write through its ad field, and stop() closes
	 * them.
	 */
	private static JobRun standins;

	@BeforeClass
	public static void start() throws Exception {
		standins = new JobRun().standins().web();
		try (InputStream in = new FileInputStream(standins.settings("unit-test.properties"))) {
			p.load(in);
		}
		String http = p.getProperty("sms.url").replace("/sms/xml.jsp", "");
		// The tests build ExchangeMail, ActiveDirectory and CampusBuildingList without giving them
		// any of these URLs, so these properties are set here, before any test.
		System.setProperty("exchange.ws.url", http + "/exchangeAdmin");
		System.setProperty("adws.url", http + "/ADWS");
		System.setProperty("fws.url", http + "/facilities");
	}

	@AfterClass
	public static void stop() {
		// Closes the services that JobRun started, including the directory the tests modified.
		standins.close();
	}

	@Test
	public void smsIsSentOnlyWithTheGatewayCredentials() throws Exception {
		Sms sms = new Sms();
		sms.setUrl(p.getProperty("sms.url"));
		sms.setAdminId(p.getProperty("sms.adminid"));
		sms.setAdminPwd(p.getProperty("sms.adminpwd"));
		// A send with the configured gateway credentials must complete without throwing.
		sms.sendMessage("607 555 0100", "Your NetID activation code is 1234");
		// a national number's trunk zero goes when the country code is put before it
		assertEquals("44 20 7946 0000", Sms.formatNumberForSms("44", "020 7946 0000"));
		// The same Sms object with a wrong password must now fail with an SmsException.
		sms.setAdminPwd("wrong");
		try {
			sms.sendMessage("607 555 0100", "again");
			fail();
		} catch (SmsException e) {
			// the gateway's error reason, not the HTTP status or an unknown result
			assertTrue(e.getMessage(), e.getMessage().startsWith("Result is "));
		}
	}

	@Test
	public void cnameAddQueryDelete() throws Exception {
		Cname cname = new Cname(p);
		cname.add("xy12.mail.campus.example", "exchange.campus.example");
		assertTrue(cname.exist("xy12.mail.campus.example"));
		// Adding again is accepted; only deleting a record that is missing throws, as the last
		// step checks.
		cname.add("xy12.mail.campus.example", "exchange.campus.example"); // already there: no error
		cname.delete("xy12.mail.campus.example");
		assertFalse(cname.exist("xy12.mail.campus.example"));
		try {
			// The record is already gone, so this second delete must throw; any Exception type
			// passes.
			cname.delete("xy12.mail.campus.example");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void recaptchaPassesOnlyTheWordOfTheChallenge() throws Exception {
		ReCaptcha recaptcha = new ReCaptcha();
		recaptcha.setVerifyUrl(p.getProperty("recaptcha.verify_url"));
		recaptcha.setPrivateKey(p.getProperty("recaptcha.privatekey"));
		// Each fetch yields a new challenge, one item per line: index 0 is the challenge and index
		// 1 its word.
		String[] first = challenge(), second = challenge();
		recaptcha.checkAnswer("127.0.0.1", first[0], first[1]);
		try {
			// A fresh challenge is used here, so the failure can only come from the wrong word and
			// not from reusing a challenge.
			recaptcha.checkAnswer("127.0.0.1", second[0], "wrong");
			fail();
		} catch (InvalidResponseException expected) {
		}
	}

	private static String[] challenge() throws Exception {
		// Reads the whole response in the platform charset and splits it on newlines.
		return new String(new URL(p.getProperty("recaptcha.verify_url")).openStream().readAllBytes()).split("\n");
	}

	@Test
	public void permitScriptsAddListRemove() throws Exception {
		// The permit data is copied into a temp directory, so adds and removes never change the
		// file under stubs/data.
		File dir = Files.createTempDirectory("permits").toFile();
		File data = new File(dir, "permits.txt");
		Files.copy(new File("stubs/data/permits.txt").toPath(), data.toPath());
		String[] scripts = new String[4];
		String[] ops = { "list-permits", "list-netids", "add", "remove" };
		for (int i = 0; i < 4; i++) {
			File script = new File(dir, ops[i] + ".sh");
			// Each wrapper script points the shared permit.sh at the copied file through
			// STANDIN_PERMIT_FILE and passes its operation first. For example, add.sh called with
			// X Y runs permit.sh add X Y.
			Files.writeString(script.toPath(), "#!/bin/sh\nSTANDIN_PERMIT_FILE=" + data + " exec " + new File("stubs/permit/permit.sh").getAbsolutePath()
					+ " " + ops[i] + " \"$@\"\n");
			// Marked executable so that the script's path can be run directly as a program.
			script.setExecutable(true);
			scripts[i] = script.getPath();
		}
		PermitServer permits = new PermitServer();
		permits.setListPermitsForNetIdsScript(scripts[0]);
		permits.setListNetIdsForPermitScript(scripts[1]);
		permits.setAddNetIdtoPermitScript(scripts[2]);
		permits.setRemoveNetIdFromPermitScript(scripts[3]);
		// The equality checks that follow require dd1 to be the only NetID on cu.vpn and cu.vpn to
		// be dd1's only permit.
		permits.addNetIdToPermit("dd1", "cu.vpn");
		assertEquals(Arrays.asList("dd1"), permits.listNetIdsForPermit("cu.vpn"));
		assertEquals(Arrays.asList("cu.vpn"), permits.listPermitsForNetId("dd1"));
		permits.removeNetIdFromPermit("dd1", "cu.vpn");
		// Only the absence of cu.vpn is checked, so other permits dd1 might hold do not matter.
		assertFalse(permits.listPermitsForNetId("dd1").contains("cu.vpn"));
		try {
			// cu.nosuch is not in the copied data, so the list script exits with an error, which
			// must surface as a PermitException.
			permits.listNetIdsForPermit("cu.nosuch");
			fail();
		} catch (PermitException e) {
			// a script that ends with an error
			assertTrue(e.getMessage(), e.getMessage().startsWith("Return code: "));
		}
	}

	@Test
	public void exchangeMailboxIsTheOneActiveDirectoryHolds() throws Exception {
		// Gives dd1 a homeMDB mailbox database in AD; abc123 gets none and must report no mailbox.
		standins.ad.modify(DD1, new Modification(ModificationType.REPLACE, "homeMDB", "CN=Mailbox Database 01,CN=Databases"));
		assertTrue(new ExchangeMail().hasExchangeMailbox("dd1"));
		assertFalse(new ExchangeMail().hasExchangeMailbox("abc123"));
	}

	@Test
	public void lastLoginIsTheLaterOfTheAdTimestamps() throws Exception {
		// The date is parsed in the JVM's default time zone, and the same ms is the expected
		// Timestamp, so the time zone cancels out.
		long ms = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("01/22/2024 11:53:11").getTime();
		// AD counts time in 100-ns units since 1601. Adding the 11644473600000 ms between 1601 and
		// 1970 and then multiplying by 10000 converts epoch ms to that unit.
		long ad100ns = (ms + 11644473600000L) * 10000;
		// lastLogonTimestamp is set 36000000000 units, which is one hour, before lastLogon, so the
		// later value, lastLogon, must come back as exactly ms.
		standins.ad.modify(DD1, new Modification(ModificationType.REPLACE, "lastLogon", String.valueOf(ad100ns)),
				new Modification(ModificationType.REPLACE, "lastLogonTimestamp", String.valueOf(ad100ns - 36000000000L)));
		ActiveDirectory activeDirectory = new ActiveDirectory(p);
		assertEquals(new Timestamp(ms), activeDirectory.lookupLastLoginTimeStamp("dd1"));
		// abc123 must give null, unlike zz999, which has no entry at all and must throw
		// NotFoundException naming it.
		assertNull(activeDirectory.lookupLastLoginTimeStamp("abc123"));
		try {
			activeDirectory.lookupLastLoginTimeStamp("zz999");
			fail();
		} catch (NotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("zz999"));
		}
	}

	@Test
	public void campusBuildingsComeFromTheFacilitiesService() throws Exception {
		// the facilities the stand-in serves: facility.<code>=<location class>|<name>
		Properties given = new Properties();
		// The expected buildings are read from the file the facilities service answers from, so
		// the test follows that data.
		try (InputStream in = new FileInputStream("stubs/data/web-standin.properties")) {
			given.load(in);
		}
		CampusBuildingList buildings = new CampusBuildingList();
		buildings.setUsername(p.getProperty("fws.username"));
		buildings.setPassword(p.getProperty("fws.password"));
		// Only values that start with ONCAMPUS are counted, so the list's size must equal the
		// number of on-campus facilities.
		assertEquals(given.values().stream().filter(v -> v.toString().startsWith("ONCAMPUS|")).count(), buildings.getCampusBuildingList().size());
		for (String key : given.stringPropertyNames()) {
			if (key.startsWith("facility.")) {
				String[] facility = given.getProperty(key).split("\\|");
				String code = key.substring(9);
				// off campus: not in the list; asked of the service when there is no list
				assertEquals(facility[0].equals("ONCAMPUS") ? facility[1] : "", buildings.getBuildingName(code));
				// With the static list cleared, every facility, including one off campus, must get
				// its name from the service.
				CampusBuildingList.getBuildingList().clear();
				assertEquals(facility[1], buildings.getBuildingName(code));
				// Refills the static list cleared above, so the next key's first check again sees
				// the full on-campus list.
				buildings.getCampusBuildingList();
			}
		}
		buildings.setPassword("wrong");
		try {
			// With a wrong password, the direct service call must fail with a WebServiceException
			// whose message contains 401.
			buildings.getFacilityNameFromWS("3009");
			fail();
		} catch (javax.xml.ws.WebServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void postalFileForMailingServicesIsEncryptedWithAnIntegrityPacket() throws Exception {
		PgpEncrypt enc = new PgpEncrypt();
		java.security.KeyPairGenerator rsa = java.security.KeyPairGenerator.getInstance("RSA");
		rsa.initialize(1024);
		org.bouncycastle.openpgp.PGPPublicKey key = new org.bouncycastle.openpgp.PGPPublicKey(
				org.bouncycastle.openpgp.PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair().getPublic(), new java.util.Date(), "BC");
		File dir = Files.createTempDirectory("postal").toFile();
		File ring = new File(dir, "pubring.gpg"), postal = new File(dir, "employees.txt");
		// The public key is written alone as the key ring file, and encryptYeFile is given it
		// together with the key's id.
		Files.write(ring.toPath(), key.getEncoded());
		Files.writeString(postal.toPath(), "abc123\n");
		// The encrypted result is expected beside the input, under the same name with .pgp
		// appended.
		enc.encryptYeFile(postal.getPath(), ring.getPath(), key.getKeyID());
		try (InputStream in = new FileInputStream(postal.getPath() + ".pgp")) {
			org.bouncycastle.openpgp.PGPEncryptedDataList list = (org.bouncycastle.openpgp.PGPEncryptedDataList)
					new org.bouncycastle.openpgp.PGPObjectFactory(in).nextObject();
			// The first encrypted-data packet must carry integrity protection, the OpenPGP
			// modification detection code.
			assertTrue(((org.bouncycastle.openpgp.PGPEncryptedData) list.get(0)).isIntegrityProtected());
		}
	}
}
