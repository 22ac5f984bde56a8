package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import edu.nornedor.cit.idm.data.CleanupCandidate;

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

	private void sql(String... statements) throws Exception {
		db.persistentConnect();
		try (Statement st = db.getConnection().createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	@Test
	public void exceptionGoesFromWarningToFinalToProcessed() throws Exception {
		sql("insert into provisioning_master (netid, emplid, pri_name, dir_type, proxy, proxy_renewal_date)"
				+ " values ('exc1', '9000001', 'Ex Ception', 'exception - w/sponsor', 'spn1', sysdate + 10)");
		assertTrue(db.prepareCleanupList("warning"));
		List<CleanupCandidate> prelim = db.getPrelimExceptionCleanupList();
		assertEquals(1, prelim.size());
		String cleanupDate = db.addBusinessDays(10);
		db.addToExceptionCleanupList(prelim.get(0), db.getQueryDate(), cleanupDate);

		assertEquals("exc1", db.getExceptionList("warning").get(0).getNetID());
		assertEquals(Arrays.asList("spn1"), db.getExceptionSponsorList("warning"));
		assertEquals(1, db.getSponsoredNetids("spn1", "warning").size());
		assertEquals(1, db.markExceptionFinal(cleanupDate));
		assertEquals(0, db.getExceptionList("warning").size());
		assertEquals("exc1", db.getExceptionList("final").get(0).getNetID());
		assertEquals(cleanupDate, db.getQueryCleanupDate("exception")[1]);

		assertTrue(db.markProcessed(new ArrayList<>(Arrays.asList("exc1")), "exception"));
		assertEquals(0, db.getExceptionList("final").size());
		assertEquals(1, db.markExceptionHistorical());
		assertEquals(1, db.getExceptionsCleanedUpLastMonth().size());
	}

	@Test
	public void entitlementsFollowAffiliations() throws Exception {
		// the seed grants staff exchange and mailforwarding
		sql("insert into affiliation_entitlements (affiliation, entitlement) values ('staff', 'vpn')",
				"insert into prov_affiliations (netid, affiliation) values ('ent1', 'staff')",
				"insert into prov_entitlements (netid, entitlement) values ('ent1', 'old')");
		assertTrue(db.recalculateEntitlements("ent1"));
		assertEquals(Arrays.asList("exchange", "mailforwarding", "vpn"), db.getCurrentEntitlements("ent1"));
	}
}
