package edu.nornedor.cit.idm.batch;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import edu.nornedor.cit.idm.util.RefGroupUtils;
import standin.Standins;

/** Batch jobs on the sample people: what they write or compare on good input. */
public class BatchJobSlipsTest {
	@Test
	public void entitlementsFromTheDatabaseAreAddedToTheDirectoryOnes() throws Exception {
		Properties p = Standins.idm("entadd");
		p.setProperty("config", "test");
		try (Connection c = DriverManager.getConnection(p.getProperty("IdmgtUrl"), "netidmgr", "x")) {
			c.createStatement().execute("insert into prov_entitlements (netid, entitlement) values ('abc123', 'box')");
		}
		InMemoryDirectoryServer ds = Standins.directory(p);
		String abc123 = "uid=abc123,ou=People,o=cornell university,c=us";
		try {
			ds.modify(abc123, new Modification(ModificationType.ADD, "cornelleduentitlements", "lync"));
			LdapEntitlementsAddFromDB job = new LdapEntitlementsAddFromDB("*");
			job.setProperties(p);
			assertTrue(job.process());
			String[] now = ds.getEntry(abc123).getAttributeValues("cornelleduentitlements");
			Arrays.sort(now);
			assertArrayEquals(new String[] { "box", "exchange", "lync" }, now);
		} finally {
			ds.shutDown(true);
		}
	}

	@Test
	public void verifyRefGroupUgradSkipsDisabledFeedLines() throws Exception {
		Properties p = new Properties();
		p.setProperty("config", "test");
		InMemoryDirectoryServer ad = Standins.ad(p);
		File feed = File.createTempFile("ugrad", ".txt");
		Files.write(feed.toPath(), String.format("%-20s%-11s%-30s%-15s%-4s%s%n", "DISABLEab12", "1000009", "student", "as", "ac", "n").getBytes());
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(RefGroupUtils.class).addAppender(appender);
		try {
			VerifyRefGroupUgrad job = new VerifyRefGroupUgrad(feed.getPath());
			job.setProperties(p);
			assertTrue(job.process());
			assertFalse(log.toString(), log.toString().contains("disableab12"));
		} finally {
			Logger.getLogger(RefGroupUtils.class).removeAppender(appender);
			ad.shutDown(true);
			feed.delete();
		}
	}
}
