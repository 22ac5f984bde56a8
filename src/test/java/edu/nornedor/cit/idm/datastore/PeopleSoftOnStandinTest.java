package edu.nornedor.cit.idm.datastore;

import static org.junit.Assert.*;

import java.sql.Statement;

import org.junit.Test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

/** PeopleSoft (packages cu_person_netidadm_6, cu_netidadm_psemail) on the Oracle stand-in. */
public class PeopleSoftOnStandinTest {
	@Test
	public void netidWrittenToPeopleSoftFindsThePerson() throws Exception {
		PeopleSoft ps = new PeopleSoft();
		ps.setUrl("jdbc:standin:mem:peoplesoft-test");
		ps.setUser("ps");
		ps.setPassword("x");
		ps.connect();
		try (Statement st = ps.getConnection().createStatement()) {
			st.execute("insert into ps_netidadm_person (emplid, last_name, first_name, national_id, birthdate)"
					+ " values ('1000201', 'Doe', 'Jane', '123456789', date '1990-07-15')");
			st.execute("insert into ps_netidadm_person (emplid, last_name, first_name, national_id)"
					+ " values ('1000202', 'Roe', 'Jim', '123456789')");
		}
		try {
			ps.lookupInfoByNetId("jd201");
			fail("unknown NetID found");
		} catch (NotFoundException expected) {
		}
		ps.addNetIdToExtSysTable("1000201", "jd201");
		PersonInfo pi = ps.lookupInfoByNetId("jd201");
		assertEquals("1000201", pi.getEmplid());
		assertEquals("jd201", pi.get("Netid"));
		assertNotNull(pi.getDob());

		assertTrue(ps.writeCuasPsEmailAddrByNetId("jd201"));
		assertEquals("jd201@university.example", ps.lookupEmailAddrsByEmpId("1000201").getEmails().get(0).get("Email"));
		try {
			ps.lookupInfoBySsn("123456789");
			fail("two people with one SSN not reported");
		} catch (NotFoundException e) {
			fail("several records reported as not found");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("Multiple"));
		}
	}
}
