package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import org.junit.Test;

/** PersonTypesDB (package cu_provisioning_types) on the Oracle stand-in's type catalogue. */
public class PersonTypesDBOnStandinTest {
	@Test
	public void catalogueLoads() throws Exception {
		PersonTypesDB db = new PersonTypesDB();
		db.setUrl("jdbc:standin:mem:idm-persontypes");
		db.setUser("netidmgr");
		db.setPassword("x");
		assertTrue(db.init());
		assertTrue(db.isStaffType("staff"));
		assertTrue(db.isStudentType("student"));
		assertEquals("MB", db.getExchangeStateForType("faculty"));
		assertEquals("faculty", db.getRankingType(new java.util.ArrayList<>(java.util.Arrays.asList("staff", "faculty"))));
		assertTrue(db.getPermits("staff").contains("cu.employee"));
		assertTrue(db.getTypesForUser("staff").contains("faculty"));
	}
}
