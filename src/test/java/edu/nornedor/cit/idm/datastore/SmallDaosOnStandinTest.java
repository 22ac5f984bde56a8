package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Date;

import org.junit.Test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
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
	public void specialCaseJobsLoadFromTheShippedRows() throws Exception {
		IdMgtDBConnection idm = open(new IdMgtDBConnection(), "jdbc:standin:mem:idm-specialcase");
		assertTrue(new SpecialCaseJobTableLoader(idm).lookupSpecialCaseJobs().size() >= 2);
	}

	@Test
	public void emailActivationRecordGoesFromPendingToCompleted() throws Exception {
		IdMgtDBConnection idm = open(new IdMgtDBConnection(), "jdbc:standin:mem:idm-emailactivation");
		Affiliation.setAffiliationFactoryFromOtherIdmDbConnection(idm);
		EmailActivationDb db = new EmailActivationDb();
		db.setIdmDb(idm);
		db.createEmailActivationRecord("ea101", Affiliation.getAffiliationFactory().createFromDirectoryType("staff"), new Date());
		db.incrementNetidNotActivatedYetRemindersAttemptedByNetid("ea101");
		assertEquals(1, db.lookupPendingEmailActivationRecordByNetid("ea101").getNetidAcRemindersSent());
		db.markCompletedByNetid("ea101");
		assertEquals(0, db.lookupAllPendingEmailActivationRecords().size());
		assertEquals(EmailActivationInfo.Status.COMPLETED, db.lookupEmailActivationHistoryByNetid("ea101").get(0).getStatus());
	}

	@Test
	public void storedPersonInfoIsReadBack() throws Exception {
		PersonInfoStorer storer = new PersonInfoStorer();
		storer.setIdmDb(open(new IdMgtDBConnection(), "jdbc:standin:mem:idm-personinfostorer"));
		PersonInfo pi = new PersonInfo();
		pi.put("Netid", "pis101");
		pi.put("Emplid", "1000701");
		storer.storePersonInfoFromDatasource(PersonInfoStorer.DataSource.WORKDAY, pi);
		assertEquals("1000701", storer.lookupPersonInfoByNetidAndDatasource("pis101", PersonInfoStorer.DataSource.WORKDAY).getEmplid());
		storer.recordThatPersonDoesntExistInDatasource(PersonInfoStorer.DataSource.WORKDAY, "pis101");
		try {
			storer.lookupPersonInfoByNetidAndDatasource("pis101", PersonInfoStorer.DataSource.WORKDAY);
			fail("person recorded as absent was found");
		} catch (NotFoundException expected) {
		}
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
