package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import edu.nornedor.cit.idm.servers.ActivationCodeLockedException;
import edu.nornedor.cit.idm.servers.ActivationCodeNotFoundException;

/** ActivationCodeDB on the Oracle stand-in: codes written and read back, the retry lockout. */
public class ActivationCodeDBOnStandinTest {
	private ActivationCodeDB db;

	@Before
	public void setUp() {
		db = new ActivationCodeDB();
		db.setUrl("jdbc:standin:mem:idm-activationcode");
		db.setUser("netidmgr");
		db.setPassword("x");
		db.setEncryptionPwd("test-secret");
	}

	@Test
	public void sixthWrongCodeLocksUntilReset() throws Exception {
		db.createEntry("ac102", 24);
		for (int i = 1; i <= 5; i++) {
			try {
				db.useAc("ac102", "wrong");
				fail("wrong code accepted");
			} catch (ActivationCodeNotFoundException expected) {
			}
		}
		assertFalse(db.isLocked("ac102"));
		try {
			db.useAc("ac102", "wrong");
			fail("sixth wrong code not locked");
		} catch (ActivationCodeLockedException expected) {
		}
		assertTrue(db.isLocked("ac102"));
		db.resetLocked("ac102");
		assertFalse(db.isLocked("ac102"));
	}
}
