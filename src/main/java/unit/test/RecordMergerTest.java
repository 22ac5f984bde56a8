/*
 * Checks how RecordMerger.dataToPersonInfo combines the per-source PersonInfo records in a
 * LookupResultBundle into one merged PersonInfo. The sources are workdayInfo, psInfo,
 * provMasterInfo, dirInfo and idmOverrideInfo. Each test fills a bundle by hand, merges it, and
 * asserts on dates, flags, affiliations, names and address slots of the result. setUp runs before
 * every test and initialises the Affiliation factory from the unit-test properties before any test
 * asks for it. Private helpers build legal names and a bundle of tagged addresses, whose first
 * line shows which source an address came from.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.WdAddress;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** Test the Data of Record merging code. */
public class RecordMergerTest extends TestCase {

	/**
	 * An empty bundle with no source records must still merge into a non-null PersonInfo whose
	 * Date of Death is null; a null merged record would make the assert throw instead.
	 */
	@Test
	public void dateOfDeathTest_nulls() {
		LookupResultBundle bundle = new LookupResultBundle();
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(null, merged.getDate("Date of Death"));
	}

	/**
	 * A living staff member known only through workdayInfo: an affiliation with no death date
	 * leaves Date of Death null.
	 */
	@Test
	public void dateOfDeathTest_existsWdOnlyNotDead() {
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.workdayInfo.addAffiliation("staff");
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(null, merged.getDate("Date of Death"));
	}
	
	/**
	 * When the only source has a death date, the date passes through unchanged and the merged
	 * record has no primary affiliation, even though workdayInfo lists staff.
	 */
	@Test
	public void dateOfDeathTest_existsWdOnlyDead() {
		Date theDate = new Date();
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.workdayInfo.addAffiliation("staff");
		bundle.workdayInfo.putDate("Date of Death", theDate);
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(theDate, merged.getDate("Date of Death"));
		Assert.assertEquals(null, merged.getPrimaryAffiliation());
	}
	
	/**
	 * The death date comes from a different source than the affiliation. First workdayInfo is dead
	 * while psInfo says student; then psInfo is dead while both sources carry affiliations. In
	 * both cases the date is carried over and no primary affiliation survives.
	 */
	@Test
	public void dateOfDeathTest_existsWrongDoR() {
		Date theDate = new Date();
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.psInfo = new PersonInfo();
		bundle.psInfo.addAffiliation("student");
		bundle.workdayInfo.putDate("Date of Death", theDate);
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(theDate, merged.getDate("Date of Death"));
		Assert.assertEquals(null, merged.getPrimaryAffiliation());
		
		// A fresh bundle is built so nothing from the first case carries into the second.
		bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.psInfo = new PersonInfo();
		bundle.psInfo.addAffiliation("alumni");
		bundle.workdayInfo.addAffiliation("staff");
		bundle.psInfo.putDate("Date of Death", theDate);
		merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(theDate, merged.getDate("Date of Death"));
		Assert.assertEquals(null, merged.getPrimaryAffiliation());
	}

	/**
	 * The death date can come from provMasterInfo alone, which has no affiliation of its own, and
	 * it still suppresses the staff affiliation from workdayInfo.
	 */
	@Test
	public void dateOfDeathTest_existsWdOnlyDeadInProvMaster() {
		Date theDate = new Date();
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.workdayInfo.addAffiliation("staff");
		bundle.provMasterInfo = new PersonInfo();
		bundle.provMasterInfo.putDate("Date of Death", theDate);
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(theDate, merged.getDate("Date of Death"));
		Assert.assertEquals(null, merged.getPrimaryAffiliation());		
	}
	
	/**
	 * Hide mobile in the merged record is the inverse of the mobile phone's Visible flag: Visible
	 * true gives false, and Visible false gives true.
	 */
	@Test	
	public void hideMobile() {
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		bundle.workdayInfo.addAffiliation("staff");
		PhoneNumber mobile = new PhoneNumber("607-555-0100", "Mobile");
		mobile.putBoolean("Visible", true);
		mobile.putBoolean("Mobile", true);
		bundle.workdayInfo.addPhone(mobile);
		PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(false, merged.getBoolean("Hide mobile"));
		
		// The same PhoneNumber object is changed and the Phones attribute is reset to an empty
		// Attribute before the phone is added again, so the second merge sees the phone marked not
		// visible.
		mobile.putBoolean("Visible", false);
		bundle.workdayInfo.put("Phones", new Attribute());
		bundle.workdayInfo.addPhone(mobile);
		merged = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(true, merged.getBoolean("Hide mobile"));
	}
	
	/**
	 * In every case here, the two activation addresses land in their own slots
	 * (getAdmissionsNetidAcPostal and getHrNetidAcPostal). Whether a home address appears in the
	 * general list depends on the affiliation and on which source holds a Home-flagged address.
	 */
	@Test
	public void netidActivationPostalsShowUpInRightPlace() {
		try {
			LookupResultBundle bundle = null;
			PersonInfo merged = null;
			Address homeAddr = null, localAddr = null;
			
			// No IDs, then all addresses should be in addresses, as per
			// the default rules set up in setUp().
			bundle = makeBundleWithLotsOfAddresses();
			// With no affiliation at all, the activation addresses are still routed, but neither
			// counts as Home or Local in getAddresses, even though the workdayInfo address has its
			// Home flag set.
			merged = RecordMerger.dataToPersonInfo(bundle);
			l.debug(merged.allToString());
			Assert.assertEquals("PS-ADML",merged.getAdmissionsNetidAcPostal().getAddr1());
			Assert.assertEquals("WD-HOME",merged.getHrNetidAcPostal().getAddr1());	    
			// "Home" and "Local" slots we assume to be empty  ...
			for (Address a: merged.getAddresses()) {
				if (a.isHome()) homeAddr = a;
				if (a.isLocal()) localAddr = a;
			}
			Assert.assertEquals(null,homeAddr);
			Assert.assertEquals(null,localAddr);

			// Is WD employee ...
			bundle = makeBundleWithLotsOfAddresses();
			// Adding staff to workdayInfo makes that source's Home-flagged address, tagged
			// WD-HOME, appear as the home entry in the general list.
			bundle.workdayInfo.addAffiliation("staff");
			merged = RecordMerger.dataToPersonInfo(bundle); // affils will be resolved
			// 1. The activation pc's should go into their own slots
			Assert.assertEquals("PS-ADML",merged.getAdmissionsNetidAcPostal().getAddr1());
			Assert.assertEquals("WD-HOME",merged.getHrNetidAcPostal().getAddr1());

			// 2. The home address should go into its slot
			homeAddr = null;
			localAddr = null;
			for (Address a: merged.getAddresses()) {
				if (a.isHome()) homeAddr = a;
				if (a.isLocal()) localAddr = a;
			}
			Assert.assertEquals("WD-HOME",homeAddr.getAddr1());
			Assert.assertEquals(null,localAddr);
			
			// Is PS student
			bundle = makeBundleWithLotsOfAddresses();
			// A student affiliation on psInfo alone does not promote the workdayInfo home address;
			// the ADML address has no Home flag, so the list has no home or local entry.
			bundle.psInfo.addAffiliation("student");
			merged = RecordMerger.dataToPersonInfo(bundle); // affils will be resolved
			// 1. The activation pc's should go into their own slots
			Assert.assertEquals("PS-ADML",merged.getAdmissionsNetidAcPostal().getAddr1());
			Assert.assertEquals("WD-HOME",merged.getHrNetidAcPostal().getAddr1());
			// 2. No home or local address in the general slots
			homeAddr = null;
			localAddr = null;
			for (Address a: merged.getAddresses()) {
				if (a.isHome()) homeAddr = a;
				if (a.isLocal()) localAddr = a;
			}
			Assert.assertEquals(null,homeAddr);
			Assert.assertEquals(null,localAddr);

			// Is affiliate 
			bundle = makeBundleWithLotsOfAddresses();
			// An affiliate coming from dirInfo, when dirInfo holds no address, also leaves the
			// general list without home or local entries.
			bundle.dirInfo = new PersonInfo();
			bundle.dirInfo.addAffiliation("affiliate");
			merged = RecordMerger.dataToPersonInfo(bundle); // affils will be resolved
			// 1. The activation pc's should go into their own slots
			Assert.assertEquals("PS-ADML",merged.getAdmissionsNetidAcPostal().getAddr1());
			Assert.assertEquals("WD-HOME",merged.getHrNetidAcPostal().getAddr1());
			// 2. The home address should go into its general slot-- doesn't exist in this case
			homeAddr = null;
			localAddr = null;
			for (Address a: merged.getAddresses()) {
				if (a.isHome()) homeAddr = a;
				if (a.isLocal()) localAddr = a;
			}
			Assert.assertEquals(null,homeAddr);
			Assert.assertEquals(null,localAddr);

			// Now, with a "Home" address added, that will be put in its slot ...
			bundle = makeBundleWithLotsOfAddresses();
			bundle.dirInfo = new PersonInfo();
			bundle.dirInfo.addAffiliation("affiliate");
			// Giving dirInfo its own Home-flagged address makes that address, tagged DIR-HOME, the
			// home entry rather than the WD-HOME address from workdayInfo.
			Address dirHomeAddr = new Address();
			fillAddressValues(dirHomeAddr,"DIR-HOME");
			dirHomeAddr.putBoolean("Home", true);
			bundle.dirInfo.addAddress(dirHomeAddr);
			merged = RecordMerger.dataToPersonInfo(bundle); // affils will be resolved
			// 1. The activation pc's should go into their own slots
			Assert.assertEquals("PS-ADML",merged.getAdmissionsNetidAcPostal().getAddr1());
			Assert.assertEquals("WD-HOME",merged.getHrNetidAcPostal().getAddr1());
			// 2. The home address should go into its general slot
			homeAddr = null;
			localAddr = null;
			for (Address a: merged.getAddresses()) {
				if (a.isHome()) homeAddr = a;
				if (a.isLocal()) localAddr = a;
			}
			// If no home entry was found, homeAddr is null and getAddr1 throws; the catch below
			// sends that, like any exception, to unexpectedException.
			Assert.assertEquals("DIR-HOME",homeAddr.getAddr1());
			Assert.assertEquals(null,localAddr);
			
		} catch (Exception e) { unexpectedException(e); }
	}
	
	/**
	 * When dirInfo and provMasterInfo both hold the same directory-style fields, the merged record
	 * must take every one of them from dirInfo. The two sources get differing values (DS: versus
	 * PM: prefixes, true versus false, different renewal dates and directory types), so any field
	 * taken from provMasterInfo fails its assert.
	 */
	@Test
	public void dataOfRecordMoveFromDirectoryToProvMaster() {
	    
	    try {
	        
	        Date now = new Date();
            // Five days ahead is 1000*60*60*24*5 = 432,000,000 ms. The ten-day product below is
            // 864,000,000, which still fits in int before it is added to the long time.
            Date dsDate = new Date(now.getTime() + 1000*60*60*24*5);
            Date pmDate = new Date(now.getTime() + 1000*60*60*24*10);
            // The two directory types differ so that the test can tell which source supplied
            // getDirectoryType.
            Affiliation dsAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("exception");
            Affiliation pmAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("exception - w/sponsor");            
            
            String[] stringFields = new String[] {
                "Exception Sponsor's Netid",
                "Email Routing",
                "Directory record status",
                "Labeled URI",
                "Email alternate",
                "Email aux",
                "Email published",
                "Campus address",
                "Campus Adress Room",
                "Campus Adress Facility Code",
                "Directory Nickname",
                "Project",
                "Working Title (override)",
                "Emergency mass notification text phone",
                "Emergency mass notification voice phone",
                "Local Emergency Contact Name",
                "Local Emergency Contact Phone Number",
                "Local Emergency Contact Relation",
                "Remote Emergency Contact Name",
                "Remote Emergency Contact Phone Number",
                "Remote Emergency Contact Relation",
            };
            
            String[] boolFields = new String[] {
                    "Hide local address",
                    "Hide home address",
                    "Hide name",
                    "Spam filtering out-out", 
            };
            
            PersonInfo dsRecord = new PersonInfo();
            dsRecord.putDate("Exception Renewal Date", dsDate);
            dsRecord.setDirectoryType(dsAffil);
            
            for (String key : stringFields) {
                dsRecord.put(key, "DS:" + key);
            }
            
            for (String key : boolFields) {
                dsRecord.putBoolean(key, true);
            }
            
            PersonInfo pmRecord = new PersonInfo();
            pmRecord.putDate("Exception Renewal Date", pmDate);
            pmRecord.setDirectoryType(pmAffil);
            
            for (String key : stringFields) {
                pmRecord.put(key, "PM:" + key);
            }
            
            for (String key : boolFields) {
                pmRecord.putBoolean(key, false);
            }
            
            LookupResultBundle bundle = new LookupResultBundle();
            bundle.provMasterInfo = pmRecord;
            bundle.dirInfo = dsRecord;
            
            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
            
            // dirInfo is the expected winner for every compared field.
            PersonInfo expected = dsRecord;
            
            Assert.assertEquals(expected.getDate("Exception Renewal Date"), merged.getDate("Exception Renewal Date"));
            Assert.assertEquals(expected.getDirectoryType().getType(), merged.getDirectoryType().getType());
            
            for (String key : stringFields) {
                // The key is passed as the assert message, so a failure names the field that came
                // from the wrong source.
                Assert.assertEquals(key, expected.get(key), merged.get(key));
            }
            
            for (String key : boolFields) {
                Assert.assertEquals(key, expected.getBoolean(key), merged.getBoolean(key));
            }
            
	    } catch(Exception e) {
            unexpectedException(e);
        }
	}

	/**
	 * idmOverrideInfo replaces only the attributes it sets. Before an override exists, the source
	 * values stand. Once the override sets Academic Career and a legal name, those change while
	 * Retired Employee and Termination Reason keep their workdayInfo values; once it sets those
	 * too, they change as well. The same bundle is merged three times and changed between merges.
	 */
	@Test
	public void overrideSomeAttributes() throws Exception {
		LookupResultBundle bundle = new LookupResultBundle();
		
		bundle.workdayInfo = new PersonInfo();
		bundle.workdayInfo.addAffiliation("staff");
		
		bundle.workdayInfo.putBoolean("Retired Employee", true);
		bundle.workdayInfo.put("Termination Reason", "unit test term reason before");
		// Both workdayInfo and psInfo supply legal names, and before any override the merge
		// reports the workdayInfo one, matching the staff primary affiliation.
		addLegalNameTo(bundle.workdayInfo,"AldenWD","BrooksWD","CarverWD");
		
		bundle.psInfo = new PersonInfo();
		bundle.psInfo.addAffiliation("student");
		bundle.psInfo.put("Academic Career", "unit test career before");
		addLegalNameTo(bundle.psInfo,"AldenPS","BrooksPS","CarverPS");
		
		PersonInfo mergedBefore = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(true,mergedBefore.getBoolean("Retired Employee"));
		Assert.assertEquals(false,mergedBefore.getBoolean("Terminated Employee"));
		Assert.assertEquals("staff",mergedBefore.getPrimaryAffiliation().getType());
		Assert.assertEquals("AldenWD BrooksWD CarverWD",mergedBefore.getName().getFullName());
		Assert.assertEquals("unit test term reason before",mergedBefore.get("Termination Reason"));
		Assert.assertEquals("unit test career before",mergedBefore.get("Academic Career"));

		bundle.idmOverrideInfo = new PersonInfo();
		bundle.idmOverrideInfo.put("Academic Career", "unit test career after");
		// An empty middle name is passed; the later assert expects the full name AlOV CarverOV
		// with a single space.
		addLegalNameTo(bundle.idmOverrideInfo,"AlOV","","CarverOV");

		PersonInfo mergedAfter = RecordMerger.dataToPersonInfo(bundle);
		Assert.assertEquals(true, mergedAfter.getBoolean("Retired Employee"));
		Assert.assertEquals(false,mergedAfter.getBoolean("Terminated Employee"));
		Assert.assertEquals("staff",mergedAfter.getPrimaryAffiliation().getType());
		Assert.assertEquals("AlOV CarverOV",mergedAfter.getName().getFullName());
		Assert.assertEquals("unit test term reason before",mergedAfter.get("Termination Reason"));
		Assert.assertEquals("unit test career after",mergedAfter.get("Academic Career"));

		// setting retired to false in the override takes effect
		bundle.idmOverrideInfo.putBoolean("Retired Employee", false);
		bundle.idmOverrideInfo.put("Termination Reason", "unit test term reason after");

		PersonInfo mergedAfterAfter = RecordMerger.dataToPersonInfo(bundle);
		// A false Retired Employee in the override beats the true value from workdayInfo, so
		// explicit false values are applied, not only true ones.
		Assert.assertEquals(false,mergedAfterAfter.getBoolean("Retired Employee"));
		Assert.assertEquals(false,mergedAfterAfter.getBoolean("Terminated Employee"));
		Assert.assertEquals("staff", mergedAfterAfter.getPrimaryAffiliation().getType());
		Assert.assertEquals("AlOV CarverOV",mergedAfterAfter.getName().getFullName());
		Assert.assertEquals("unit test term reason after",mergedAfterAfter.get("Termination Reason"));
		Assert.assertEquals("unit test career after",mergedAfterAfter.get("Academic Career"));
	}
	
	/**
	 * Runs before each test: reads /unit-test.properties through Config and hands its properties
	 * to Affiliation, so factory calls in the tests have a configuration.
	 */
	@Before
	public void setUp() throws Exception {
		Config c = new Config("/unit-test.properties");		
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
	}

	/*
	 * *************************************************************************
	 * helpers
	 * *************************************************************************
	 */	
	
	private void addLegalNameTo(PersonInfo pi, String first, String middle, String last) {
		// Builds a Name from the three parts and flags it as legal before adding it to the given
		// record; the override test compares these names through getFullName.
		Name n = new Name(first,middle,last);
		n.setLegalNameFlag(true);
		pi.addName(n);
	}
	
	/** return a bundle in which all addresses are in non-special slots */
	private LookupResultBundle makeBundleWithLotsOfAddresses() {
		// No affiliation is set on either record, so callers decide which one to add before
		// merging. The workdayInfo address carries the Home, Primary and HR NetID Activation
		// flags; the psInfo address carries only Admissions NetID Activation.
		LookupResultBundle bundle = new LookupResultBundle();
		bundle.workdayInfo = new PersonInfo();
		WdAddress wdHome = new WdAddress();
		fillAddressValues(wdHome,"WD-HOME");
		wdHome.put("Type","HOME");
		wdHome.putBoolean("Primary", true);
		wdHome.putBoolean("HR NetID Activation", true);
		wdHome.putBoolean("Home", true);
		bundle.workdayInfo.addAddress(wdHome);
		bundle.psInfo = new PersonInfo();
		Address psAdml = new Address();
		fillAddressValues(psAdml,"PS-ADML");
		psAdml.put("Type","ADML");
		psAdml.putBoolean("Admissions NetID Activation", true);
		bundle.psInfo.addAddress(psAdml);
		return bundle;
	}
	/**
	 * A fresh empty Attribute is put under Address lines before the tag is added, so the tag is
	 * the only line and getAddr1 returns it. City, state and postal code are the same for every
	 * test address.
	 */
	private void fillAddressValues(Address addr, String tag) {
		addr.put("Address lines", new Attribute());
		addr.addAddrLine(tag);
		addr.put("City","Ithaca");
		addr.put("State","NY");
		addr.put("Postal Code","14850");
	}

}
