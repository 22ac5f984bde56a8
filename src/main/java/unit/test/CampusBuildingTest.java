/*
 * Checks the campus building list built from settings in a properties resource: both tests get a
 * fresh list from the private factory, look up facility code 3009 and expect a fixed building
 * name. The first test also logs each code and name pair, then fetches the list a second time and
 * expects the recorded creation time to stay the same. Any exception goes to a helper that logs
 * the exception and each stack frame, then fails the test.
 */
package unit.test;

import edu.nornedor.cit.idm.util.CampusBuilding;
import edu.nornedor.cit.idm.util.CampusBuildingList;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class CampusBuildingTest {
	private final Log l = LogFactory.getLog(this.getClass());
	
	@Test
	public void getBuildingList() {
		
		ArrayList <CampusBuilding> facilityList = null;
		
		try {
			CampusBuildingList buildingList = getInstance();
			
			facilityList = buildingList.getCampusBuildingList();
			
			for (CampusBuilding cb: facilityList) {
				l.info(cb.getFacilityCode() + ":" + cb.getBuildingName());
			}
			
			String buildingName = buildingList.getBuildingName("3009");
			Assert.assertEquals(buildingName,  "Balch Hall");
			
			// Recorded before the second fetch, so the assertion below shows whether fetching
			// again changed the list's creation time.
			Calendar listCreatedTime = buildingList.getListCreatedTime();
			
			facilityList = buildingList.getCampusBuildingList();
			Assert.assertEquals(buildingList.getListCreatedTime(),  listCreatedTime);
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void getBuildingName() {
		
		try {
			CampusBuildingList buildingList = getInstance();
			String buildingName = buildingList.getBuildingName("3009");
			Assert.assertEquals(buildingName,  "Balch Hall");
		
		} catch (Exception e) {
			unexpectedException(e);
		}
		
	}
	
	private CampusBuildingList getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		CampusBuildingList instance = new CampusBuildingList();
		instance.setDomain(c.getProperty("fws.domain"));
		instance.setEndpoint(c.getProperty("fws.endpoint"));
		instance.setUsername(c.getProperty("fws.username"));
		instance.setPassword(c.getProperty("fws.password"));
		// The refresh time property must hold an integer, or parseInt throws
		// NumberFormatException, which the tests route to unexpectedException.
		instance.setListRefreshTime(Integer.parseInt(c.getProperty("fws.refreshtime")));
		return instance;
	}
	
	
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	private void logDetailedErrorInfo(final Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}

}
