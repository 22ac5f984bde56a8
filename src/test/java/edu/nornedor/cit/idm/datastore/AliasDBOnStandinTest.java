package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import org.junit.Test;

import edu.nornedor.cit.idm.servers.AliasDisabledException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;

/** AliasDB (package cu_alias) on the Oracle stand-in. */
public class AliasDBOnStandinTest {
	@Test
	public void netidLifecycle() throws Exception {
		AliasDB db = new AliasDB();
		db.setUrl("jdbc:standin:mem:idm-alias");
		db.setUser("netidmgr");
		db.setPassword("x");
		String first = db.createEntryNetId("1000301", "", "Ada", "B", "Cole", "", "CIT", "", "", "", "adm1");
		String second = db.createEntryNetId("1000302", "", "Al", "Ben", "Carr", "", "CIT", "", "", "", "adm1");
		assertEquals("abc1", first);
		assertEquals("abc2", second);
		assertEquals("1000301", db.lookupEmpIdByNetId(first));
		assertEquals(first, db.lookupNetIdByEmpIdEnabled("1000301"));

		db.updateOwner(first, "own1", "adm1");
		assertEquals("own1", db.lookupInfoByNetId(first).getOwner());
		db.disableNetId(first, "adm1");
		try {
			db.lookupEmpIdByNetId(first);
			fail("disabled NetID looked up");
		} catch (AliasDisabledException expected) {
		}
		db.deleteEntry(first, "adm1");
		assertFalse(db.existsNetId(first));
		try {
			db.enableNetId(first, "adm1");
			fail("deleted NetID enabled");
		} catch (AliasNotFoundException expected) {
		}
	}
}
