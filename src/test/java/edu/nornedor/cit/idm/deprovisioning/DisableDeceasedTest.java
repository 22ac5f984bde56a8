package edu.nornedor.cit.idm.deprovisioning;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.Standins;

/** DisableDeceased, as its main runs it, on the sample people: dd1 died a month ago. */
public class DisableDeceasedTest {
	@Test
	public void disablesTheDeceasedEverywhere() throws Exception {
		Properties p = Standins.idm("deceased");
		p.setProperty("config", "test");
		p.setProperty("admin.email", "idm-admin@localhost");
		p.setProperty("alias.url", p.getProperty("IdmgtUrl"));
		p.setProperty("ps.url", "jdbc:standin:mem:peoplesoft-deceased");
		File principals = Standins.kdc(p);
		InMemoryDirectoryServer ds = Standins.directory(p), ad = Standins.ad(p);
		try {
			File settings = File.createTempFile("Deprovisioning", ".properties");
			p.store(new FileOutputStream(settings), null);
			DisableDeceased job = new DisableDeceased(settings.getPath());
			assertTrue(job.init());
			assertTrue(job.process());
			assertEquals("2", ad.getEntry("cn=dd1,ou=Staff,ou=NetIDs,ou=CUniv,dc=mtroot1,dc=campus,dc=example")
					.getAttributeValue("userAccountControl"));
			assertFalse(Files.readString(principals.toPath()).contains("dd1\t-\t1700000000\t0"));
			try (Connection c = DriverManager.getConnection(p.getProperty("IdmgtUrl"), "x", "x");
					ResultSet r = c.createStatement().executeQuery(
							"select p.state, a.state from provisioning_master p join alias a on a.netid = p.netid where p.netid = 'dd1'")) {
				assertTrue(r.next());
				assertEquals("D", r.getString(1));
				assertEquals("D", r.getString(2));
			}
		} finally {
			ds.shutDown(true);
			ad.shutDown(true);
		}
	}
}
