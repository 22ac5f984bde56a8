package unit.test;

import edu.nornedor.cit.idm.data.RoleChangeInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.RoleChangeLoader;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoleChangeLoaderTest extends TestCase {

	// save these objects between tests, since we have to connect to the db:
	private static RoleChangeLoader loader = null;

	@Test
	public void pastSeveralDays() throws Exception {
		final int pastXDays = 5;
		// Range runs from 5 days ago up to now; the negative offset moves the start date back.
		List<RoleChangeInfo> list = loader.lookupRoleChangesByDateRange(createDateXDaysFromNow(-1 * pastXDays), createDateXDaysFromNow(0));
		l.info("role changes in the past " + pastXDays + " days: " + list.size());
		for (RoleChangeInfo foo : list) { // print out each result
			l.info(foo);
		}
		// Depends on live data in the test database.
		Assert.assertTrue(list.size()>10); // arbitrary guess on the bare minimum we should expect to find
	}

	@Test
	public void chrisWasHired() throws Exception {
		Set<String> listOfNetids = new TreeSet<String>(Arrays.asList("usr101", "usr102", "usr103", "usr104")); // only 'usr104' is expected to have a role change during 5/2016
		// The result depends on the role change data stored in the test database.
		List<RoleChangeInfo> list = loader.lookupRoleChangesByDateRange(listOfNetids, createDate(2016, 5, 1), createDate(2016, 6, 1));
		l.info("role changes for set " + listOfNetids + " during 5/2016: " + list.size());
		for (RoleChangeInfo foo : list) { // print out each result
			l.info(foo);
		}
		Assert.assertEquals(1, list.size()); // should only find one role change
		Assert.assertEquals("usr104", list.get(0).getNetid()); // make sure it's the one we expect to find
	}

	// maintain connection to db during tests since we need it to load role changes
	@BeforeClass
	public static void setUp() throws Exception {
		Config c = new Config("/unit-test.properties");
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		// The loader is static so the connection opened once here is shared by every test and
		// closed in tearDown.
		loader = new RoleChangeLoader(idm);
		loader.getIdMgtDBConnection().persistentConnect();
	}

	@AfterClass
	public static void tearDown() {
		loader.getIdMgtDBConnection().persistentClose();
	}

}
