package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;

import org.junit.Test;

import edu.nornedor.cit.idm.servers.NotFoundException;

/** The smaller DAOs on the Oracle stand-in databases. */
public class SmallDaosOnStandinTest {
	private static <T extends DatabaseConnection> T open(T db, String url) {
		db.setUrl(url);
		db.setUser("u");
		db.setPassword("x");
		return db;
	}

	@Test
	public void applicantIdWrittenToAdmissionsIsFound() throws Exception {
		AdmSsDB db = open(new AdmSsDB(), "jdbc:standin:mem:admissions-test");
		db.connect();
		try (Statement st = db.getConnection().createStatement()) {
			st.execute("insert into admss.application_status (emplid) values ('1000601')");
		}
		assertEquals(1, db.writeAppIdByEmpId("A601", "1000601"));
		assertEquals("1000601", db.lookupEmpIdByAppId("A601"));
		try {
			db.lookupAppIdByEmpId("1000602");
			fail("unknown emplid found");
		} catch (NotFoundException expected) {
		}
	}
}
