package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import edu.nornedor.cit.idm.data.RefGroupRecord;

/** RefgroupDB (package cu_provisioning_refgroup) on the Oracle stand-in. */
public class RefgroupDBOnStandinTest {
	@Test
	public void groupsWrittenAreLookedUpAndDeleted() throws Exception {
		RefgroupDB db = new RefgroupDB("RG");
		db.setUrl("jdbc:standin:mem:idm-refgroup");
		db.setUser("netidmgr");
		db.setPassword("x");
		ArrayList<RefGroupRecord> groups = new ArrayList<>();
		for (String id : new String[] { "cit.employee", "cit.employee.staff" }) {
			RefGroupRecord r = new RefGroupRecord();
			r.setRefgroupid(id);
			r.setDisplayname(id);
			r.setDesc("test group");
			groups.add(r);
		}
		assertTrue(db.writeRefGroups(groups, "rg101", "1000101"));

		ArrayList<String> found = new ArrayList<>();
		db.lookupRefGroupRecords("rg101", found);
		assertEquals(Arrays.asList("cit.employee", "cit.employee.staff"), found);
		assertEquals("1000101", db.getRefGroupMembers("cit.employee").get("rg101"));
		assertEquals(1, db.getRefGroupMembersEmpls("cit.employee.staff").size());

		db.delRefGroups(new ArrayList<>(found), "rg101");
		try {
			db.lookupRefGroupRecords("rg101", new ArrayList<>());
			fail("groups still there");
		} catch (SQLException e) {
			// TempTestRefGroupJob reads 20000 as "no groups in Oracle"
			assertEquals(20000, e.getErrorCode());
		}
	}
}
