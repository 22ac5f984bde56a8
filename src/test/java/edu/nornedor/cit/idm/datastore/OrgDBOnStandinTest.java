/*
 * Checks OrgDB on separate in-memory databases. It covers the error levels for an org IdM does not
 * track, the sponsor found by walking up the org hierarchy, and repeated role lookups on a file
 * database. setUp gives each test a fresh OrgDB on one database; the tests that need other data
 * change the URL before connecting.
 */
package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.sponsordelegationlookup.SponsorDelegationLookup;
import edu.nornedor.cit.idm.sponsordelegationlookup.SponsorOrDelegateInfo;

/** OrgDB (packages cu_wd_orgs, cu_wd_orgs_update, table org_roles) on the Oracle stand-in. */
public class OrgDBOnStandinTest {
	private OrgDB db;

	@Before
	public void setUp() throws Exception {
		db = new OrgDB("WO");
		db.setUrl("jdbc:standin:mem:idm-org");
		db.setUser("netidmgr");
		db.setPassword("x");
	}

	/**
	 * Builds a member with the given org, emplid and position, and a name made from the emplid.
	 */
	private static OrgMemberRecord member(String refid, String emplid, String position) {
		OrgMemberRecord m = new OrgMemberRecord();
		m.setRefid(refid);
		m.setEmplid(emplid);
		m.setPosition(position);
		m.setName("Member " + emplid);
		return m;
	}

	@Test
	public void aMemberOfAnUntrackedOrgIsAWarningItsRefgroupAnError() throws Exception {
		// an org IdM does not track is a warning (3), not an error
		assertEquals(3, db.addOrgMember(member("NONE", "1000501", "P502"), "WO").getErrLevel());
		// Setting a refgroup on the same untracked org is an error (1), unlike adding a member to
		// it.
		assertEquals(1, db.setOrgRefgroup("NONE", "rg", "WO").getErrLevel());
	}

	@Test
	public void sponsorIsTheHeadOfTheLowestUnitAboveTheOrg() throws Exception {
		db.setUrl("jdbc:standin:mem:idm-hierarchy");
		// Connects to the hierarchy database first, so the raw inserts below go through the
		// OrgDB's own connection.
		db.connect();
		try (Statement st = db.getConnection().createStatement()) {
			// A chain of org levels: U at the top, college C under U, department D under C with no
			// unit code, and a second college C2 under U. Each manager emplid belongs to a person
			// inserted next.
			st.execute("insert into org_master (refid, subtype, manager_emplid, level_from_top, superior_refid, unit_code) values"
					+ " ('U', 'UNIV', '1000601', 1, null, 'OU=U'), ('C', 'COLL', '1000602', 2, 'U', 'OU=C'),"
					+ " ('D', 'DEPT', '1000603', 3, 'C', null), ('C2', 'COLL', '1000604', 2, 'U', null)");
			st.execute("insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name) values"
					+ " ('uh1', '1000601', 'Una', 'Head'), ('ch1', '1000602', 'Cal', 'Head'), ('dh1', '1000603', 'Dee', 'Head'),"
					+ " ('ch2', '1000604', 'Cy', 'Other')");
		}
		SponsorDelegationLookup lookup = new SponsorDelegationLookup();
		// The lookup reads people through its own IdMgtDB on the same hierarchy database.
		lookup.setIdmDb(new IdMgtDB("jdbc:standin:mem:idm-hierarchy", "netidmgr", "x", "WO"));
		// D has no unit code, so the sponsor must be ch1, the head of C, the nearest org above D
		// that has one. C2 is not on D's path.
		SponsorOrDelegateInfo sponsor = lookup.lookupSponsorshipInfoByOrg(db.getOrg("D")).getSponsorAndDelegates().get(0);
		assertEquals("ch1 Cal C OU=C", sponsor.getNetid() + " " + sponsor.getFirstName() + " " + sponsor.getOrgRefidOfUnit() + " " + sponsor.getUnit());
	}

	@Test
	public void hierarchyWalksLeaveTheFileDatabaseUsable() throws Exception {
		// A URL without mem: names a file database rather than an in-memory one, and it is given
		// its own password.
		db.setUrl("jdbc:standin:idm-walk");
		db.setPassword("standin");
		// each walk closes the file database, the next one opens it again
		for (int i = 0; i < 3; i++)
			assertEquals(0, db.lookupOrgRoleMembersByRoleAndOrgRefId("R", "X").size());
	}
}
