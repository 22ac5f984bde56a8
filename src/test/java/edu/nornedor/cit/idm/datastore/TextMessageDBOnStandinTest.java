package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import org.junit.Test;

/** TextMessageDB on the Oracle stand-in, with its updatable result set. */
public class TextMessageDBOnStandinTest {
	@Test
	public void entriesWrittenAreReadBack() throws Exception {
		TextMessageDB db = new TextMessageDB();
		db.setUrl("jdbc:standin:mem:idm-textmessage");
		db.setUser("netidmgr");
		db.setPassword("x");
		db.createEntry("tm101", "uuid-101", TextMessageDB.STUDENT_PHONE_CODE);
		assertTrue(db.lookupAllNoSmsSent().contains("tm101"));
		db.writeSmsSentNum("uuid-101", 1);
		assertEquals(1, db.lookupByUuid("uuid-101").getSmsSentNum());
		assertNull(db.lookupByUuid("uuid-101").getLastVisitTs());
		db.lookupByUuidAndWriteLastVisit("uuid-101");
		assertNotNull(db.lookupByUuid("uuid-101").getLastVisitTs());
		assertEquals("uuid-101", db.lookupByNetId("tm101").get(0).getUuid());

		db.createHistoryEntry("tm101", "AC", TextMessageDB.STUDENT_PHONE_CODE, "6075550101", "adm1");
		assertEquals("6075550101", db.lookupHistory("tm101").get(0).getPhoneNumber());
		assertEquals(1, db.deleteAllEntriesForNetId("tm101"));
	}
}
