package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;

import org.junit.Test;

import edu.nornedor.cit.idm.servers.NotFoundException;

/** ServiceGroupDB (package cu_servicegroups) on the Oracle stand-in. */
public class ServiceGroupDBOnStandinTest {
	@Test
	public void serviceGroupOfANetid() throws Exception {
		ServiceGroupDB db = new ServiceGroupDB("SG");
		db.setUrl("jdbc:standin:mem:idm-servicegroup");
		db.setUser("netidmgr");
		db.setPassword("x");
		db.connect();
		try (Statement st = db.getConnection().createStatement()) {
			st.execute("insert into servicegroup_members (netid, ou_code, ou_name, service_group, last_name,"
					+ " manager_netid, last_update) values ('sg101', 'CIT', 'Information Technologies', 'CIT-SG',"
					+ " 'Smith', 'mgr1', sysdate)");
		}
		assertEquals("CIT-SG", db.lookupItServiceGroupInfoNetid("sg101").getServiceGroup());
		assertEquals(1, db.lookupAllItsgs().size());
		assertEquals("mgr1", db.lookupManagerNetidByEmployeeNetid("sg101"));
		try {
			db.lookupItServiceGroupInfoNetid("nobody");
			fail("unknown NetID found");
		} catch (NotFoundException expected) {
		}
	}
}
