/*
 * Runs three lookups through one SponsorDelegationLookup that is wired to an IdMgtDB and an OrgDB,
 * both given the same test properties, and checks how many records come back for fixed ids. The
 * static lookup is built once in setUp before any test runs, and persistentClose is called on both
 * database objects in tearDown after all the tests. The test methods do not catch exceptions, so
 * any thrown exception fails its test directly.
 */
package unit.test;

import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.sponsordelegationlookup.OrgHierarchyInfo;
import edu.nornedor.cit.idm.sponsordelegationlookup.SponsorDelegationLookup;
import edu.nornedor.cit.idm.sponsordelegationlookup.SponsorshipInfo;
import edu.nornedor.cit.idm.util.Config;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SponsoredDelegationLookupTest extends TestCase {
	@Test
	public void lookupOrgHierarchyForNetidAndPosition() throws Exception {
		String refid="PM-00138829";
		List<OrgHierarchyInfo> heirarchy= lookup.lookupOrgHierarchyByRefid(refid);
		for (OrgHierarchyInfo level : heirarchy) {
			l.info(level);
		}
		// The expected counts depend on the data in the configured databases for these ids.
		Assert.assertEquals(8, heirarchy.size());
	}
	
	@Test
	public void lookupOrgsWithNonTempJobsByNetid() throws Exception {
		String netid="cd456";
		List<OrgRecord> orgs = lookup.lookupOrgsWithNonTempJobsByNetid(netid);
		for (OrgRecord org : orgs) {
			l.info(org);
		}
		Assert.assertEquals(1, orgs.size());
	}
	
	@Test
	public void lookupSponsorshipInfoByInitiatorNetid() throws Exception {
		String initiatorNetid="ef789";
		List<SponsorshipInfo> list = lookup.lookupSponsorshipInfoByInitiatorNetid(initiatorNetid);
		for (SponsorshipInfo info : list) {
			l.info(info);
		}
		Assert.assertEquals(1, list.size());
	}

	private static SponsorDelegationLookup lookup = null;
	@BeforeClass
	public static void setUp() throws Exception {
		// The null check keeps a repeated setUp call from replacing the database objects already
		// wired in.
		if (lookup == null){
			Config c = new Config("/unit-test.properties");
			lookup = new SponsorDelegationLookup();
			IdMgtDB idm = new IdMgtDB();
			idm.setProperties(c.getProperties());
			lookup.setIdmDb(idm);
			OrgDB org = new OrgDB();
			org.setProperties(c.getProperties());
			lookup.setOrgDb(org);
		}
	}
	
	@AfterClass
	public static void tearDown(){
		if (lookup != null){
			lookup.getIdmDb().persistentClose();
			lookup.getOrgDb().persistentClose();
		}
	}

}
