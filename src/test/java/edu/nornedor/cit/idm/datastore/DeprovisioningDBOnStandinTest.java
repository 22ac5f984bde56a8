/*
 * Checks DeprovisioningDB.recalculateEntitlements on an in-memory database: a NetID's entitlements
 * are rebuilt from its affiliations, replacing what it held.
 */
package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** DeprovisioningDB (package cu_deprovisioning) on the Oracle stand-in. */
public class DeprovisioningDBOnStandinTest {
	private DeprovisioningDB db;

	@Before
	public void setUp() throws Exception {
		db = new DeprovisioningDB("DP");
		db.setUrl("jdbc:standin:mem:idm-deprovisioning");
		db.setUser("netidmgr");
		db.setPassword("x");
	}

	/**
	 * Runs raw SQL on the DB's own persistent connection, so the rows land in the same in-memory
	 * database its methods use.
	 */
	private void sql(String... statements) throws Exception {
		db.persistentConnect();
		try (Statement st = db.getConnection().createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	@Test
	public void entitlementsFollowAffiliations() throws Exception {
		// the seed grants staff exchange and mailforwarding
		sql("insert into affiliation_entitlements (affiliation, entitlement) values ('staff', 'vpn')",
				"insert into prov_affiliations (netid, affiliation) values ('ent1', 'staff')",
				"insert into prov_entitlements (netid, entitlement) values ('ent1', 'old')");
		assertTrue(db.recalculateEntitlements("ent1"));
		// The stale entitlement old is gone; what remains is the two seeded staff entitlements
		// plus the added vpn, in this order.
		assertEquals(Arrays.asList("exchange", "mailforwarding", "vpn"), db.getCurrentEntitlements("ent1"));
	}
}
