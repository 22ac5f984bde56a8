package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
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

	private static OrgRecord org(String refid, String superior, String unit) {
		OrgRecord o = new OrgRecord();
		o.setRefid(refid);
		o.setName("Org " + refid);
		o.setSuperior_refid(superior);
		o.setUnit_code(unit);
		o.setLevel_from_top(superior == null ? 1 : 2);
		return o;
	}

	private static OrgMemberRecord member(String refid, String emplid, String position) {
		OrgMemberRecord m = new OrgMemberRecord();
		m.setRefid(refid);
		m.setEmplid(emplid);
		m.setPosition(position);
		m.setName("Member " + emplid);
		return m;
	}

	@Test
	public void orgsAndMembersWrittenAreReadBack() throws Exception {
		assertTrue(db.createOrg(org("TOP", null, "OU=Top"), "WO").isSuccess());
		assertTrue(db.createOrg(org("SUB", "TOP", null), "WO").isSuccess());
		assertTrue(db.addOrgMember(member("SUB", "1000501", "P501"), "WO").isSuccess());
		// an org IdM does not track is a warning (3), not an error
		assertEquals(3, db.addOrgMember(member("NONE", "1000501", "P502"), "WO").getErrLevel());
		assertEquals(1, db.setOrgRefgroup("NONE", "rg", "WO").getErrLevel());

		assertEquals("TOP", db.getOrg("SUB").getSuperior_refid());
		assertEquals("SUB", db.getWorkerOrgs("1000501").get(0).getRefid());
		assertEquals("P501", db.getOrgMembers("SUB").get(0).getPosition());
		assertEquals("OU=Top", db.lookupOuByPositionId("P501", "1000501"));
		assertTrue(db.deleteOrgMember(member("SUB", "1000501", null), "WO").isSuccess());
		assertEquals(0, db.getOrgMemberRecs("1000501").size());
	}

	@Test
	public void roleMembershipsOfUntrackedOrgsAreSkipped() throws Exception {
		assertTrue(db.createOrg(org("ROLEORG", null, null), "WO").isSuccess());
		db.connect();
		try (Statement st = db.getConnection().createStatement()) {
			st.execute("insert into alias (netid, emplid, state) values ('orm1', '1000511', 'A')");
			st.execute("insert into org_roles_to_group (role, group_name) values ('HR-PARTNER', 'hr.partners')");
		}
		WdOrgRoleInfo tracked = new WdOrgRoleInfo(), untracked = new WdOrgRoleInfo();
		for (WdOrgRoleInfo i : Arrays.asList(tracked, untracked)) {
			i.setEmplid("1000511");
			i.setNetid("orm1");
			i.setOrgRoleId("HR-PARTNER");
		}
		tracked.setOrgRefId("ROLEORG");
		untracked.setOrgRefId("DUMMYORG");
		db.syncOrgRoleMembershipsForOrgRole(Arrays.asList(tracked, untracked), "HR-PARTNER");
		assertEquals("ROLEORG", db.lookupOrgRoleMembersByRole("HR-PARTNER").get(0).getOrgRefId());
		assertEquals(1, db.lookupOrgRoleMembersByRole("HR-PARTNER").size());
	}

	@Test
	public void sponsorIsTheHeadOfTheLowestUnitAboveTheOrg() throws Exception {
		db.setUrl("jdbc:standin:mem:idm-hierarchy");
		db.connect();
		try (Statement st = db.getConnection().createStatement()) {
			st.execute("insert into org_master (refid, subtype, manager_emplid, level_from_top, superior_refid, unit_code) values"
					+ " ('U', 'UNIV', '1000601', 1, null, 'OU=U'), ('C', 'COLL', '1000602', 2, 'U', 'OU=C'),"
					+ " ('D', 'DEPT', '1000603', 3, 'C', null), ('C2', 'COLL', '1000604', 2, 'U', null)");
			st.execute("insert into provisioning_master (netid, emplid, pri_first_name, pri_last_name) values"
					+ " ('uh1', '1000601', 'Una', 'Head'), ('ch1', '1000602', 'Cal', 'Head'), ('dh1', '1000603', 'Dee', 'Head'),"
					+ " ('ch2', '1000604', 'Cy', 'Other')");
		}
		SponsorDelegationLookup lookup = new SponsorDelegationLookup();
		lookup.setIdmDb(new IdMgtDB("jdbc:standin:mem:idm-hierarchy", "netidmgr", "x", "WO"));
		SponsorOrDelegateInfo sponsor = lookup.lookupSponsorshipInfoByOrg(db.getOrg("D")).getSponsorAndDelegates().get(0);
		assertEquals("ch1 Cal C OU=C", sponsor.getNetid() + " " + sponsor.getFirstName() + " " + sponsor.getOrgRefidOfUnit() + " " + sponsor.getUnit());
	}

	@Test
	public void hierarchyWalksLeaveTheFileDatabaseUsable() throws Exception {
		db.setUrl("jdbc:standin:idm-walk");
		db.setPassword("standin");
		// each walk closes the file database, the next one opens it again
		for (int i = 0; i < 3; i++)
			assertEquals(0, db.lookupOrgRoleMembersByRoleAndOrgRefId("R", "X").size());
	}
}
