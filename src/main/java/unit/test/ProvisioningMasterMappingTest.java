package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests mapping into and out of PersonInfo to ProvisioningRecord
 * 
 */
public class ProvisioningMasterMappingTest extends TestCase {

	/**
	 * Built once in setUp. The mapping calls in the tests are static.
	 */
	private static ProvisioningMaster pm = null;
	
	/**
	 * Seeded in setUp. makeFakePhone relies on it being set before any test runs.
	 */
	private static Random rand = null;

	//tags for use in tests that loop through phones/addresses
	private static final String homeTag = "HOMETAG";
	private static final String localTag = "LOCALTAG";
	private static final String mobileTag = "MOBILETAG";
	private static final String campusTag = "CAMPUSTAG";
	/**
	 * Shares the "Work" flag with workTag. makeFakePhone marks only this one with Visible false.
	 */
	private static final String privateWorkTag = "PRIVATE_WORKTAG";
	private static final String workTag = "WORKTAG";
	/**
	 * fax1tag and fax2tag both map to "Fax". Their alphabetical order in the TreeMap decides which
	 * slot is filled first.
	 */
	private static final String fax1tag = "FAX1TAG";
	private static final String fax2tag = "FAX2TAG";
	private static final String pagerTag = "PAGERTAG";

	/**
	 * mapping between PersonInfo and ProvisioningRecord should be
	 * mostly symmetric
	 */
	@Test
	public void weakMappingTest() { 
		try {
		
			//1. Test symmetric maps
			String netid = "xyz12";
			String emplid = "1234";
			Date hireDt = new Date();
			// 604800000 ms is one week. Death falls a week before hire and renewal a week after,
			// so three distinct dates would expose any two columns being swapped.
			Date deathDt = new Date(hireDt.getTime() - 604800000L);
			Date renewDt = new Date(hireDt.getTime() + 604800000L);
			
			PersonInfo pi = new PersonInfo();
			pi.put("Netid", netid);
			pi.put("Emplid", emplid);
			pi.putDate("Exception Renewal Date", renewDt);
			// "Workday Hire Date" must land in hire_date and "Exception Renewal Date" in
			// proxy_renewal_date.
			pi.putDate("Workday Hire Date", hireDt);  //same column as Prov Master Hire date
			pi.putDate("Date of Death", deathDt);
			
			ProvisioningRecord mapped = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, mapped);
			//check values in mapped
			Assert.assertEquals(netid, mapped.getNetID());
			Assert.assertEquals(emplid, mapped.getEmplID());
			Assert.assertEquals(hireDt, mapped.getHire_date());
			Assert.assertEquals(deathDt, mapped.getDate_of_death());
			Assert.assertEquals(renewDt, mapped.getProxy_renewal_date());

			// The null arguments give no extra lists. The round trip relies on the record alone.
			PersonInfo mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(mapped, null, null, null, null, null, null);
			// Only fields set on pi are compared. Extra fields that appear in mappedBack are not
			// checked.
			for(Map.Entry<String, Attribute> thisField : pi.getChildrenEntrySet()) {
				String fieldName = thisField.getKey();
				Assert.assertEquals(fieldName, pi.get(fieldName), mappedBack.get(fieldName));
			}
		}
		catch(Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * map of sticky affiliations from ProvisioningRecord handles null, empty and populated lists
	 */
	@Test
	public void stickyAffiliationMappingTest() {
		try {
			String netid = "xyz12";
			String emplid = "1234";
			ProvisioningRecord rec = new ProvisioningRecord();
			rec.setNetID(netid);
			rec.setEmplID(emplid);
			
			List<String> empty = new ArrayList<String>();
			List<String> oneThing = Arrays.asList("alumni");
			List<String> severalThings = Arrays.asList("alumni", "staff", "student");
			
			PersonInfo mapped;
			
			//ok with no affiliation at all
			mapped = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertEquals(netid, mapped.getNetid());
			// A null sticky list gives zero sticky affiliations; the empty list below must give
			// the same.
			Assert.assertEquals(0, mapped.getStickyAffiliations().size());
			
			//ok with empty list
			mapped = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, empty, null);
			Assert.assertEquals(netid, mapped.getNetid());
			Assert.assertEquals(0, mapped.getStickyAffiliations().size());
			
			//ok with one thing
			mapped = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, oneThing, null);
			Assert.assertEquals(netid, mapped.getNetid());
			Assert.assertEquals(1, mapped.getStickyAffiliations().size());
			Assert.assertEquals( oneThing.get(0), true, (mapped.getStickyAffiliations().get(0).getType().equals(oneThing.get(0))) );
			
			//ok with several things
			mapped = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, severalThings, null);
			Assert.assertEquals(netid, mapped.getNetid());
			Assert.assertEquals(severalThings.size(), mapped.getStickyAffiliations().size());
			// Order is kept: the i-th string must become the i-th sticky affiliation's type.
			for(int i = 0; i < severalThings.size(); i++) {
				String affil = severalThings.get(i);
				Assert.assertEquals(affil, mapped.getStickyAffiliations().get(i).getType());
			}
		}
		catch(Exception e) { unexpectedException(e); }
	}

	/**
	 * a flag indicates whether the person is emeritus/retiree, but there is also
	 * a prov master job status field (used when mapping from prov master to
	 * dir) and a prov master affiliation field used when mapping from dir to prov master.
	 * Take care to be consistent with these fields.
	 */
	@Test
	public void emeritusRetireeMappingTest() {
		try {
			PersonInfo pi = new PersonInfo();
			ProvisioningRecord rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);

			//No properties set:
			Assert.assertEquals(false, rec.isEmeritus());
			Assert.assertEquals(false, rec.isRetired());
			// With nothing set, job status and employee type come out as "", not null.
			Assert.assertEquals("", rec.getPri_job_status());
			Assert.assertEquals("", rec.getPri_employee_type());
			
			PersonInfo mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertEquals(false, mappedBack.isEmeritus());
			Assert.assertEquals(false, mappedBack.isRetired());
			
			//Add emeritus affiliation:
			pi.addAffiliation("emeritus");
			// Emeritus alone must not set a job status or employee type; those are asserted only
			// for the retired cases.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			Assert.assertEquals(true, rec.isEmeritus());
			Assert.assertEquals(false, rec.isRetired());
			Assert.assertEquals("", rec.getPri_job_status());
			Assert.assertEquals("", rec.getPri_employee_type());

			mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			//note: properties of mapped back personinfo will be out of places for retired/emeritus
			Assert.assertEquals(true, mappedBack.getBoolean("Emeritus"));
			Assert.assertEquals(false, mappedBack.isRetired());
			
			//Add retiree property:
			pi.putBoolean("Retired Employee", true);
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			Assert.assertEquals(true, rec.isEmeritus());
			Assert.assertEquals(true, rec.isRetired());
			Assert.assertEquals("R", rec.getPri_job_status());
			Assert.assertEquals("retiree", rec.getPri_employee_type());

			mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			//note: properties of mapped back personinfo will be out of places for retired/emeritus
			Assert.assertEquals(true, mappedBack.getBoolean("Emeritus"));
			Assert.assertEquals(true, mappedBack.isRetired());

			//Remove Emeritus affiliation:
			pi.clearAffiliations();
			// Clearing affiliations drops emeritus only. "Retired Employee" is still true, so
			// retired, "R" and "retiree" must remain.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			Assert.assertEquals(false, rec.isEmeritus());
			Assert.assertEquals(true, rec.isRetired());
			Assert.assertEquals("R", rec.getPri_job_status());
			Assert.assertEquals("retiree", rec.getPri_employee_type());

			mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			//note: properties of mapped back personinfo will be out of places for retired/emeritus
			Assert.assertEquals(false, mappedBack.isEmeritus());
			Assert.assertEquals(true, mappedBack.isRetired());
			
			//Remove retiree property:
			pi.putBoolean("Retired Employee", false);
			// rec still carries "R" and "retiree" from the previous step. The asserts check that
			// turning retirement off writes "" back rather than leaving stale values.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			Assert.assertEquals(false, rec.isEmeritus());
			Assert.assertEquals(false, rec.isRetired());
			Assert.assertEquals("", rec.getPri_job_status());
			Assert.assertEquals("", rec.getPri_employee_type());

			mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			//note: properties of mapped back personinfo will be out of places for retired/emeritus
			Assert.assertEquals(false, mappedBack.isEmeritus());
			Assert.assertEquals(false, mappedBack.isRetired());

			//Back to retiree:
			pi.addAffiliation("retiree");
			// "Retired Employee" is false at this point, so the retiree affiliation alone has to
			// produce retired, "R" and "retiree".
			l.debug(pi.allToString());
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			//retiree affiliation -> retired
			Assert.assertEquals(false, rec.isEmeritus());
			Assert.assertEquals(true, rec.isRetired());
			Assert.assertEquals("R", rec.getPri_job_status());
			Assert.assertEquals("retiree", rec.getPri_employee_type());

			mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			//note: properties of mapped back personinfo will be out of places for retired/emeritus
			Assert.assertEquals(false, mappedBack.isEmeritus());
			Assert.assertEquals(true, mappedBack.isRetired());

			
			//do a final mapping -> provmaster will reject death date:
			pi = new PersonInfo();
			pi.addAffiliation("retiree");
			pi.putBoolean("Retired Employee", true);
			pi.putDate("Date of Death", new Date());
			// pi is new but rec is reused from the retiree step, where isRetired was true. A date
			// of death must turn retired off even with both the retiree affiliation and "Retired
			// Employee" set.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			Assert.assertEquals(false, rec.isRetired());
			
		}
		catch(Exception e) { unexpectedException(e); }
	}

	/**
	 * we need to keep track of hidden jobs for the primary and secondary
	 * job columns
	 */
	@Test
	public void hiddenInProvMasterTest() {
		try {
			PersonInfo pi = new PersonInfo();
			Job notHidden = new Job();
			notHidden.put("Job Code", "11492");
			notHidden.put("Job Family Group", "Staff");
			Job hidden = new Job();
			hidden.put("Job Code", "10239");
			hidden.put("Job Family Group", "Other");
			
			ProvisioningRecord rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			List<Job> provPositions;
			
			//empty: everything empty
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(0, provPositions.size());
			Assert.assertEquals("", rec.getPri_jobcode());
			Assert.assertEquals("", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
			
			//just hidden: everything empty
			pi.addJob(hidden);
			// A fresh record for every step, so columns left by an earlier mapping cannot satisfy
			// the asserts.
			rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			// With no affiliation, a lone job with job code 10239 and family group "Other"
			// produces no positions. Every job column stays empty.
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(0, provPositions.size());
			Assert.assertEquals("", rec.getPri_jobcode());
			Assert.assertEquals("", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
			
			//one notHidden: only pri job filled in
			pi.addJob(notHidden);
			rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(1, provPositions.size());
			// Job Family Group "Staff" comes out as lowercase "staff".
			Assert.assertEquals("11492", rec.getPri_jobcode());
			Assert.assertEquals("staff", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
		}
		catch(Exception e) { unexpectedException(e); }
	}

	/**
	 * This simulates the case where there were multiple non-staff types
	 * and none of them were starred. It led to other person type having
	 * e.g. "academic, retiree".
	 */
	@Test
	public void otherPersonTypeMappingTest() {
		try {
			PersonInfo pi = new PersonInfo();
			ProvisioningRecord rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			
			//no starred non-staff:
			PersonInfo mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			// With an empty pi, other person type maps back as "", not null.
			Assert.assertEquals("", mappedBack.get("Provisioning Master other person type"));

			//because mapPersonInfoToProvisioningRecord maintains contents of rec for
			//fields which aren't determined by the contents of pi, we need to keep
			//clearing rec.  All these types should map to no other person type
			String[] shouldHaveNoOtherPersonType = {"staff", "academic", "retiree",
					 "temporary", "student", "alumni"};
			
			//should be other person type for these as primary type:
			String[] shouldHaveOtherPersonType = {"exception", "affiliate",
					"exception - w/sponsor", "affiliate - Cornell Alumni Magazine", "affiliate - BTI",
					"this isn't a recognized affiliation"};
			
			// pi is reused across iterations, so Affiliations is emptied at the top of each one.
			// Otherwise earlier types would combine, e.g. "academic, retiree".
			for(String affil: shouldHaveOtherPersonType) {
				//first clear out existing properties:
				pi.put("Affiliations", new Attribute());
				Affiliation affilObj = null;
				try {
					// An unrecognized string makes the factory throw. The fallback keeps the test
					// going with a bare Affiliation of that type, as for "this isn't a recognized
					// affiliation".
					affilObj = Affiliation.getAffiliationFactory().createFromDirectoryType(affil);
				} catch (UnrecognizedAffiliationException ex) {
					//just make it an affiliation with "type" = "affil"
					affilObj = new Affiliation();
					affilObj.setType(affil);
				}
				pi.addAffiliation(affilObj);
				pi.setDirectoryType(affilObj);
				
				//clear out other person type field of rec:
				rec.setOther_person_type("");
				
				// The same object is both the only affiliation and the directory type, so it is
				// also the primary non-staff type.
				ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
				
				mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
				Assert.assertEquals("affil:" + affil, affil, mappedBack.get("Provisioning Master other person type"));
			}
			
			//try things which shouldn't lead to other-person-type:
			for(String affil: shouldHaveNoOtherPersonType) {
				//first clear out existing properties:
				pi.put("Affiliations", new Attribute());
				Affiliation affilObj = null;
				try {
					affilObj = Affiliation.getAffiliationFactory().createFromDirectoryType(affil);
				} catch (UnrecognizedAffiliationException ex) {
					//just make it an affiliation with "type" = "affil"
					affilObj = new Affiliation();
					affilObj.setType(affil);
				}
				pi.addAffiliation(affilObj);
				pi.setDirectoryType(affilObj);

				//clear out other person type field of rec:
				rec.setOther_person_type("");
				ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
				
				//assuming we don't have any non-staff affiliation, made "" instead of <whatever>, <whatever> 
				mappedBack = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
				Assert.assertEquals("affil:" + affil, "", mappedBack.get("Provisioning Master other person type"));		
			}
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/*
	 * "working title (override)" shouldn't be allowed for alumni
	 */
	@Test
	public void affiliatePriWorkingTitle() {
		try {
			String wt = "example working title";
			PersonInfo pi;
			ProvisioningRecord rec;
			
			//affiliate without working title:
			rec = new ProvisioningRecord();
			rec.setDir_type("affiliate");
			rec.setDir_primary_aff("affiliate");
			pi = new PersonInfo();
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAffiliate() );
			// An affiliate with no working title gets "" here, not null.
			Assert.assertEquals( "", pi.get("Working Title (override)") );

			//affiliate with working title -- should appear:
			rec = new ProvisioningRecord();
			rec.setDir_type("affiliate");
			rec.setDir_primary_aff("affiliate");
			rec.setPri_working_title(wt);
			pi = new PersonInfo();
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAffiliate() );
			Assert.assertEquals(pi.get("Working Title (override)"), wt);

			//shouldn't appear in directory:
			rec = new ProvisioningRecord();
			rec.setDir_type("alumni");
			rec.setDir_primary_aff("alumni");
			rec.setPri_working_title(wt);
			pi = new PersonInfo();
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAlumni() );
			// The alumni case expects null, not "". The attribute must be absent entirely, which
			// is distinct from the empty value in the first affiliate case.
			Assert.assertEquals(null, pi.get("Working Title (override)"));
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/*
	 * An exception with Sponsor, or an exception with a sponsor who is no longer here
	 * but still has a sponsor DN for no longer here will trigger a prov.master warning.
	 * We should ignore the sponsor DN when Prov Master's sponsor netid is blank (as it will
	 * be when the sponsor for the account no longer has a prov.master account)
	 */
	@Test
	public void determineSponsoredTypeCorrectly() {
		try {
			// 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week either side of now.
			Date notExpiredDate = new Date(new Date().getTime() + 604800000L);
			Date expiredDate = new Date(new Date().getTime() - 604800000L);
			PersonInfo pi = null;
			ProvisioningRecord rec;
			List<String> dorAffils;
			
			//Exception with sponsor
			rec = new ProvisioningRecord();
			rec.setDir_type("exception - w/sponsor");
			// Without the seventh argument there is no primary affiliation. The directory type is
			// still taken from dir_type.
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertTrue( ! pi.isException() ); //no affils
			Assert.assertTrue( pi.getPrimaryAffiliation() == null );
			//same DirectoryType as Prov. Master (though Prov. Master has its own copy)
			Assert.assertTrue( pi.getDirectoryType() != null);
			Assert.assertTrue( pi.getDirectoryType().isException());
			
			rec = new ProvisioningRecord();
			rec.setDir_type("exception - w/sponsor");
			dorAffils = Arrays.asList("exception - w/sponsor");
			// The seventh argument (dorAffils) supplies the primary affiliation; here it is
			// exception with sponsor.
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, dorAffils);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.getPrimaryAffiliation().isException());
			Assert.assertTrue( pi.getPrimaryAffiliation().isExceptionWithSponsor());
			Assert.assertTrue( pi.isException());
			Assert.assertEquals("exception - w/sponsor", pi.getPrimaryAffiliation().getType());
			Assert.assertTrue( pi.getDirectoryType() != null);
			Assert.assertTrue( pi.getDirectoryType().isException());
			
			//Regular (non-sponsored affil)
			rec = new ProvisioningRecord();
			// Directory type and primary affiliation come from different inputs. dir_type "staff"
			// gives a staff directory type, while the seventh argument (dorAffils, still the
			// exception list) still makes the person an exception.
			rec.setDir_type("staff");
			rec.setProxy_renewal_date(notExpiredDate);
			pi = new PersonInfo();
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, dorAffils);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.isException());
			Assert.assertTrue( pi.getDirectoryType() != null);
			Assert.assertTrue( pi.getDirectoryType().isStaffType());
			
			//No DoR record, but affiliation is exception w/ sponsor
			rec = new ProvisioningRecord();
			pi = new PersonInfo();
			// An empty record with dorAffils still yields the exception-with-sponsor primary
			// affiliation.
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, dorAffils);
			Assert.assertTrue( pi.getPrimaryAffiliation().getType().equals("exception - w/sponsor") );
			Assert.assertTrue( pi.isException() );
			
			//previously expired, but proxy_dor is now cleared:
			rec = new ProvisioningRecord();
			rec.setDir_type("exception - w/sponsor");
			// The renewal date is a week in the past and no dorAffils are passed. The result must
			// carry no primary affiliation.
			rec.setProxy_renewal_date(expiredDate);
			rec.setDirRecordStatus("CS");
			pi = new PersonInfo();
			pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(rec, null, null, null, null, null, null);
			Assert.assertTrue( pi.getPrimaryAffiliation() == null); //proxy cancelled because netid blank in dor
			Assert.assertTrue( ! pi.isException() ); //no affils
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * new colums are in dor and dim.  Just make sure they map correctly.
	 */
	@Test
	public void testMappingOfNewFormerlySunoneColumns() {
		try {
			String bldgCode = "campus building code";
			String bldgName = "campus building name";
			String bldgRoom = "campus building room";
			
			boolean spamOptOut = true;
			
			String dirNickname = "dir nickname";
			String dirProject = "dir project";
			
			String emnText = "emn text";
			String emnVoice = "emn voice";
			
			//prov master -> dir:
			ProvisioningRecord in = new ProvisioningRecord();
			in.setCampus_building_code(bldgCode);
			in.setCampus_building_name(bldgName);
			in.setCampus_room(bldgRoom);
			
			in.setSpam_optout(spamOptOut);
			
			in.setDir_nickname(dirNickname);
			in.setDescription(dirProject);
			
			in.setEmn_text(emnText);
			in.setEmn_voice(emnVoice);
			
			PersonInfo pi = ProvisioningMaster.mapProvisioningRecordToPersonInfo(in, null, null, null, null, null, null);
			
			// Attribute names are matched verbatim, spelling included. A renamed key would break
			// the mapping in both directions.
			Assert.assertEquals(bldgCode, pi.get("Campus Adress Facility Code"));
			Assert.assertEquals(bldgName, pi.get("Campus Adress Building Name"));
			Assert.assertEquals(bldgRoom, pi.get("Campus Adress Room"));
			
			Assert.assertEquals(spamOptOut, pi.getBoolean("Spam filtering out-out"));
			
			Assert.assertEquals(dirNickname, pi.get("Directory Nickname"));
			// The description column maps to "Project" and back.
			Assert.assertEquals(dirProject, pi.get("Project"));
			
			Assert.assertEquals(emnText, pi.get("Emergency mass notification text phone"));
			Assert.assertEquals(emnVoice, pi.get("Emergency mass notification voice phone"));
			
			//dir -> prov master:
			ProvisioningRecord out = new ProvisioningRecord();
			// Mapping the result back out must fill the same columns from those attribute names.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, out);
			
			Assert.assertEquals(bldgCode, out.getCampus_building_code());
			Assert.assertEquals(bldgName, out.getCampus_building_name());
			Assert.assertEquals(bldgRoom, out.getCampus_room());
			
			Assert.assertEquals(spamOptOut, out.isSpam_optout());
			
			Assert.assertEquals(dirNickname, out.getDir_nickname());
			Assert.assertEquals(dirProject, out.getDescription());
			
			Assert.assertEquals(emnText, out.getEmn_text());
			Assert.assertEquals(emnVoice, out.getEmn_voice());
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * craziness with mapping directory type strings to Affiliation and back
	 */
	@Test
	public void testMappingOfDrectoryTypeInfo() {
		try {
			String[] affilStrings = {
					"staff",
					"student",
					"academic",
					"alumni",
					"exception - w/sponsor",
					"exception",
					"retiree",
					"affiliate - Cornell Alumni Magazine",
					"affiliate - BTI",
			};
			PersonInfo pi1 = null;
			Affiliation affil;
			String dirType;
			String dirPrimaryAffiliation;
			ProvisioningRecord in1;
			ProvisioningRecord out1;
			
			for( String affilString: affilStrings ) {
				//prov master -> dir
				affil = Affiliation.getAffiliationFactory().createFromDirectoryType(affilString);
				dirType = affil.getType();
				dirPrimaryAffiliation = affil.getCornellEduPrimaryAffiliation();
				l.info(" ... " + affilString + " -- " + affil + " ... ");

				in1 = new ProvisioningRecord();
				in1.setDir_type(dirType);
				in1.setDir_primary_aff(dirPrimaryAffiliation);

				pi1 = ProvisioningMaster.mapProvisioningRecordToPersonInfo(in1, null, null, null, null, null, null);

				Assert.assertEquals(dirType, pi1.getDirectoryType().getType());
				Assert.assertEquals(dirPrimaryAffiliation, pi1.getDirectoryType().getCornellEduPrimaryAffiliation());

				//dir -> prov master
				out1 = new ProvisioningRecord();
				ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi1, out1);

				Assert.assertEquals(dirType, out1.getDir_type());
				Assert.assertEquals(dirPrimaryAffiliation, out1.getDir_primary_aff());


				//dir -> prov master -> dir, starting from a PersonInfo:
				PersonInfo in2 = new PersonInfo();
				// The second half starts from a PersonInfo that has only a directory type and
				// checks it survives dir -> prov master -> dir.
				in2.setDirectoryType(affil);
				ProvisioningRecord pr2 = new ProvisioningRecord();
				ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(in2, pr2);
				Assert.assertEquals(dirType, pr2.getDir_type());
				Assert.assertEquals(dirPrimaryAffiliation, pr2.getDir_primary_aff());
				PersonInfo out2 = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr2, null, null, null, null, null, null);
				Assert.assertEquals(dirType, out2.getDirectoryType().getType());
				Assert.assertEquals(dirPrimaryAffiliation, out2.getDirectoryType().getCornellEduPrimaryAffiliation());
			}
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * mapping of home and local addresses into prov master and back
	 */
	@Test
	public void testMappingOfAddresses() {
		try {
			PersonInfo pi = new PersonInfo();
			ProvisioningRecord pr = new ProvisioningRecord();
			PersonInfo piOut = new PersonInfo();
			
			//basic load -> no addresses:
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			// With no addresses, every address column, including the formatted dir columns, is ""
			// rather than null.
			Assert.assertEquals("", pr.getHome_addr1());
			Assert.assertEquals("", pr.getHome_city());
			Assert.assertEquals("", pr.getDir_home_addr());
			Assert.assertEquals("", pr.getLocal_addr1());
			Assert.assertEquals("", pr.getLocal_city());
			Assert.assertEquals("", pr.getDir_local_addr());
			
			//add home address:
			Address homeAddr = makeFakeAddress(homeTag);
			// The "Home" flag routes this address to the home columns.
			homeAddr.putBoolean("Home", true);
			pi.addAddress(homeAddr);
			pr = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			Assert.assertEquals(homeAddr.getAddrLineNumber(1), pr.getHome_addr1());
			Assert.assertEquals(homeAddr.getAddrLineNumber(2), pr.getHome_addr2());
			Assert.assertEquals(homeAddr.getCity(), pr.getHome_city());
			Assert.assertEquals(homeAddr.getState(), pr.getHome_state());
			Assert.assertEquals(homeAddr.getPostal(), pr.getHome_postal());
			Assert.assertEquals(homeAddr.getCountry(), pr.getHome_country());
			// dir_home_addr holds the same formatted string that PersonInfo builds.
			Assert.assertEquals(pi.getHomePostalAddrAsString(), pr.getDir_home_addr());
			//make sure the other address columns are empty:
			Assert.assertEquals("", pr.getLocal_addr1());
			Assert.assertEquals("", pr.getLocal_city());
			Assert.assertEquals("", pr.getDir_local_addr());
			
			piOut = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr, null, null, null, null, null, null);
			// Both formatted addresses must match after the round trip, including the still-empty
			// local one.
			Assert.assertEquals(pi.getHomePostalAddrAsString(), piOut.getHomePostalAddrAsString());
			Assert.assertEquals(pi.getLocalAddrAsString(), piOut.getLocalAddrAsString());
			
			//add local address:
			Address localAddr = makeFakeAddress(localTag);
			localAddr.putBoolean("Local", true);
			pi.addAddress(localAddr);
			pr = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			//make sure the first address is still where we wanted it:
			Assert.assertEquals(homeAddr.getAddrLineNumber(1), pr.getHome_addr1());
			Assert.assertEquals(homeAddr.getAddrLineNumber(2), pr.getHome_addr2());
			Assert.assertEquals(homeAddr.getCity(), pr.getHome_city());
			Assert.assertEquals(homeAddr.getState(), pr.getHome_state());
			Assert.assertEquals(homeAddr.getPostal(), pr.getHome_postal());
			Assert.assertEquals(homeAddr.getCountry(), pr.getHome_country());
			Assert.assertEquals(pi.getHomePostalAddrAsString(), pr.getDir_home_addr());
			//check second address is supplied: look for localAddr:
			Assert.assertEquals(localAddr.getAddrLineNumber(1), pr.getLocal_addr1());
			Assert.assertEquals(localAddr.getAddrLineNumber(2), pr.getLocal_addr2());
			Assert.assertEquals(localAddr.getCity(), pr.getLocal_city());
			Assert.assertEquals(localAddr.getState(), pr.getLocal_state());
			Assert.assertEquals(localAddr.getPostal(), pr.getLocal_postal());
			Assert.assertEquals(pi.getLocalAddrAsString(), pr.getDir_local_addr());
			
			piOut = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr, null, null, null, null, null, null);
			Assert.assertEquals(pi.getHomePostalAddrAsString(), piOut.getHomePostalAddrAsString());
			Assert.assertEquals(pi.getLocalAddrAsString(), piOut.getLocalAddrAsString());
			
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * mapping of phones and the hide home address, hide local address
	 * and hide mobile phone fields into prov master and back
	 */
	@Test
	public void testMappingOfPhones() {
		try {
			PersonInfo pi = new PersonInfo();
			ProvisioningRecord pr = new ProvisioningRecord();
			PersonInfo piOut = new PersonInfo();
			
			//basic load -> no phones:
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			Assert.assertEquals("", pr.getHome_phone());
			// With no phones, both hide-address columns are "Y" while hide_mobile is false.
			Assert.assertEquals("Y", pr.getHideHomeAddress());
			Assert.assertEquals("", pr.getLocal_phone());
			Assert.assertEquals("Y", pr.getHideLocalAddress());
			Assert.assertEquals("", pr.getCell_phone());
			Assert.assertEquals(false, pr.getHide_mobile());
			Assert.assertEquals("", pr.getCampusPhone());
			Assert.assertEquals("", pr.getPrivate_work_phone());
			Assert.assertEquals("", pr.getWork_phone1());
			Assert.assertEquals("", pr.getWork_phone2());
			Assert.assertEquals("", pr.getFax1());
			Assert.assertEquals("", pr.getFax2());
			Assert.assertEquals("", pr.getPager());
			
			//add all the phones at once:
			Map<String, PhoneNumber> expected = new TreeMap<String, PhoneNumber>();
			expected.put(homeTag, makeFakePhone(homeTag));
			expected.put(localTag, makeFakePhone(localTag));
			expected.put(mobileTag, makeFakePhone(mobileTag));
			expected.put(campusTag, makeFakePhone(campusTag));
			expected.put(workTag, makeFakePhone(workTag));
			expected.put(privateWorkTag, makeFakePhone(privateWorkTag));
			expected.put(fax1tag, makeFakePhone(fax1tag));
			expected.put(fax2tag, makeFakePhone(fax2tag));
			expected.put(pagerTag, makeFakePhone(pagerTag));
			for(Map.Entry<String, PhoneNumber> pair: expected.entrySet()) {
				pi.addPhone(pair.getValue());
			}
			
			l.info(pi.allToString());
			
			//map to prov master
			pr = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			//check that phones came through as expected
			
			Assert.assertEquals(expected.get(homeTag).getNumber(), pr.getHome_phone());
			// Adding phones leaves the hide-address columns at "Y".
			Assert.assertEquals("Y", pr.getHideHomeAddress());
			Assert.assertEquals(expected.get(localTag).getNumber(), pr.getLocal_phone());
			Assert.assertEquals("Y", pr.getHideLocalAddress());
			Assert.assertEquals(expected.get(mobileTag).getNumber(), pr.getCell_phone());
			Assert.assertEquals(false, pr.getHide_mobile());
			Assert.assertEquals(expected.get(campusTag).getNumber(), pr.getCampusPhone());
			Assert.assertEquals(expected.get(privateWorkTag).getNumber(), pr.getPrivate_work_phone());
			Assert.assertEquals(expected.get(workTag).getNumber(), pr.getWork_phone1());
			Assert.assertEquals(expected.get(fax1tag).getNumber(), pr.getFax1());
			Assert.assertEquals(expected.get(fax2tag).getNumber(), pr.getFax2());
			Assert.assertEquals(expected.get(pagerTag).getNumber(), pr.getPager());
			
			piOut = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr, null, null, null, null, null, null);
			l.info(piOut.allToString());
			
			//assign each mapped-back phone to the first tag it matches
			Map<String, PhoneNumber> afterAfter = new TreeMap<String, PhoneNumber>();
			// Each mapped-back phone is tried against the tags in TreeMap key order (CAMPUSTAG,
			// FAX1TAG, FAX2TAG, HOMETAG, LOCALTAG, MOBILETAG, PAGERTAG, PRIVATE_WORKTAG, WORKTAG).
			// The labelled continue moves to the next phone after the first match, so a phone
			// fills at most one tag.
			phone:
			for(PhoneNumber p: piOut.getPhones()) {
				for(Map.Entry<String, PhoneNumber> pair: expected.entrySet()) {
					String tag = pair.getKey();
					String flag = tagToFlag(tag);
					boolean thisTag = p.getBoolean(flag);
					if( thisTag ) {
						// FAX1TAG sorts before FAX2TAG and both test the same "Fax" flag. The
						// first fax phone therefore takes fax1, and a later one falls through to
						// fax2. A phone already held as fax1 is never counted again as fax2.
						if( tag.equals(fax2tag) && p == afterAfter.get(fax1tag) ) {
							//fax1 appears when we're mapping back -- but we only want to add it once
							continue;
						} else if( tag.equals(fax1tag) && afterAfter.get(fax1tag) != null) {
							//don't add fax1 twice
							continue;
						} else if( tag.equals(privateWorkTag) && p.isVisible() ) {
							//private work tag that should be work tag:
							continue;
						} else if( tag.equals(workTag) && ! p.isVisible() ) {
							//work tag that should be private-tag:
							continue;
						}
						
						l.info("adding: " + tag + " -- " + p);
						// A later phone with the same tag replaces the earlier entry, except for
						// fax1, which is guarded above.
						afterAfter.put(tag, p);
						continue phone;
					}
				}
			}
			
			// Every tag must have a phone with the original number, so all nine phones have to
			// survive the round trip to distinct slots.
			for(Map.Entry<String, PhoneNumber> pair: expected.entrySet()) {
				String tag = pair.getKey();
				Assert.assertTrue(tag, afterAfter.get(tag) != null);
				Assert.assertEquals(tag, expected.get(tag).getNumber(), afterAfter.get(tag).getNumber());
			}
			
			//map to prov master -- gets us back where we started
			pr = new ProvisioningRecord();
			// The original pi is mapped again into a fresh record; the asserts repeat the first
			// set of column checks.
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			
			//Prov Master mapping:
			Assert.assertEquals(expected.get(homeTag).getNumber(), pr.getHome_phone());
			Assert.assertEquals("Y", pr.getHideHomeAddress());
			Assert.assertEquals(expected.get(localTag).getNumber(), pr.getLocal_phone());
			Assert.assertEquals("Y", pr.getHideLocalAddress());
			Assert.assertEquals(expected.get(mobileTag).getNumber(), pr.getCell_phone());
			Assert.assertEquals(false, pr.getHide_mobile());
			Assert.assertEquals(expected.get(campusTag).getNumber(), pr.getCampusPhone());
			Assert.assertEquals(expected.get(privateWorkTag).getNumber(), pr.getPrivate_work_phone());
			Assert.assertEquals(expected.get(workTag).getNumber(), pr.getWork_phone1());
			Assert.assertEquals(expected.get(fax1tag).getNumber(), pr.getFax1());
			Assert.assertEquals(expected.get(fax2tag).getNumber(), pr.getFax2());
			Assert.assertEquals(expected.get(pagerTag).getNumber(), pr.getPager());
			
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * test mapping of cell phone from various combinations in prov master
	 */
	@Test
	public void cellPhoneVisibility() {
		try {
			PersonInfo pi = new PersonInfo();
			ProvisioningRecord pr = new ProvisioningRecord();
			PersonInfo piOut = new PersonInfo();
			
			//basic load -> no phones:
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			Assert.assertEquals("", pr.getCell_phone());
			Assert.assertEquals(false, pr.getHide_mobile());
			
			//add visible cell phone:
			PhoneNumber ph = makeFakePhone(mobileTag);
			// makeFakePhone marks every tag except privateWorkTag as visible, so this mobile phone
			// starts visible.
			Assert.assertEquals(true, ph.isVisible());
			Assert.assertEquals(true, ph.isMobile());
			pi.addPhone(ph);
			pr = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			Assert.assertEquals(ph.getNumber(), pr.getCell_phone());
			Assert.assertEquals(false, pr.getHide_mobile());
			
			//map into -- should be visible:
			piOut = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr, null, null, null, null, null, null);
			PhoneNumber phOut = null;
			for(PhoneNumber p: piOut.getPhones()) {
				if(p.isMobile()) {
					phOut = p;
					break;
				}
			}
			Assert.assertEquals(true, phOut.isMobile());
			Assert.assertEquals(true, phOut.isVisible());
			Assert.assertEquals(ph.getNumber(), phOut.getNumber());
			
			//hide cell phone via the "Hide mobile" property:
			pi.putBoolean("Hide mobile", true);
			// "Hide mobile" is set on pi, not on the phone. The cell number must still be written
			// and only hide_mobile changes.
			pr = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, pr);
			// The number must still be written even though hide_mobile is now true.
			Assert.assertEquals(ph.getNumber(), pr.getCell_phone());
			Assert.assertEquals(true, pr.getHide_mobile());
			Assert.assertEquals(ph.getNumber(), pr.getCell_phone());
			Assert.assertEquals(true, pr.getHide_mobile());
			
			//map into -- should be invisible:
			piOut = ProvisioningMaster.mapProvisioningRecordToPersonInfo(pr, null, null, null, null, null, null);
			phOut = null;
			for(PhoneNumber p: piOut.getPhones()) {
				if(p.isMobile()) {
					phOut = p;
					break;
				}
			}
			Assert.assertEquals(true, phOut.isMobile());
			Assert.assertEquals(false, phOut.isVisible());
			Assert.assertEquals(ph.getNumber(), phOut.getNumber());
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	/**
	 * a hidden job is flagged when it is the primary job, and a visible
	 * job takes precedence over it
	 */
	@Test
	public void testPriJobHidden() {
		try {
			PersonInfo pi = new PersonInfo();
			pi.put("Netid", "xyz12");
			pi.put("Emplid", "1000001");
			pi.addAffiliation("staff");
			Job notHidden = new Job();
			notHidden.put("Job Code", "11492");
			notHidden.put("Job Family Group", "Staff");
			Job hidden = new Job();
			hidden.put("Job Code", "10103");
			hidden.put("Job Family Group", "Other");
			
			ProvisioningRecord rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			List<Job> provPositions;
			
			//empty: everything empty
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(0, provPositions.size());
			Assert.assertEquals("", rec.getPri_jobcode());
			Assert.assertEquals("", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
			
			//just hidden: academic:
			pi.addJob(hidden);
			// Unlike hiddenInProvMasterTest, this pi has a staff affiliation and job code 10103.
			// Here the lone hidden job does count: one position, type "academic" and the hidden
			// flag set.
			rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(1, provPositions.size());
			Assert.assertEquals("10103", rec.getPri_jobcode());
			Assert.assertEquals("academic", rec.getPri_employee_type());
			Assert.assertEquals(true, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
			
			//add notHidden: it becomes pri job, hidden moves to sec job
			pi.addJob(notHidden);
			// notHidden is added after hidden yet takes the primary columns. hidden moves to the
			// secondary columns and the hidden flag goes back to false.
			rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(2, provPositions.size());
			Assert.assertEquals("11492", rec.getPri_jobcode());
			Assert.assertEquals("staff", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("10103", rec.getSec_jobcode());
			Assert.assertEquals("academic", rec.getSec_employee_type());
			
			//only notHidden: only pri job filled in
			pi.put("Jobs", new Attribute());
			// The empty "Jobs" attribute put above drops both earlier jobs, so pi now holds
			// notHidden alone.
			pi.addJob(notHidden);
			rec = new ProvisioningRecord();
			ProvisioningMaster.mapPersonInfoIntoProvisioningRecord(pi, rec);
			provPositions = ProvisioningMaster.mapPersonInfoToProvisioningPositionsList(pi);
			Assert.assertEquals(1, provPositions.size());
			Assert.assertEquals("11492", rec.getPri_jobcode());
			Assert.assertEquals("staff", rec.getPri_employee_type());
			Assert.assertEquals(false, rec.isPriJobHidden());
			Assert.assertEquals("", rec.getSec_jobcode());
			Assert.assertEquals("", rec.getSec_employee_type());
		}
		catch(Exception e) { unexpectedException(e); }
	}
	
	
	/*****************************************************/
	//Utilities
	
	//make address with known content for testing purposes
	private Address makeFakeAddress(String tag) {
		// Each value is the tag followed by its key, e.g. "HOMETAGCity" and "HOMETAGaddrline1". A
		// value that lands in the wrong column names where it came from.
		Address addr = new Address();
		for(String key: Arrays.asList("City", "State",
				"Postal Code", "Country", "Country Code")) {
			addr.put(key, tag + key);
		}
		addr.addAddrLine(tag + "addrline1");
		addr.addAddrLine(tag + "addrline2");
		return addr;
	}
	
	//make phones with known content for testing purposes
	private PhoneNumber makeFakePhone(String tag) {
		// Ten digits, each 0–9 from rand. With the seed of 0, the numbers repeat as long as phones
		// are made in the same order.
		String num = "";
		while(num.length() < 10) {
			//any ol' numbers
			num += Integer.toString(rand.nextInt(10));
		}
		PhoneNumber ph = new PhoneNumber(num, ("Type" + tag));
		for(String key: Arrays.asList("Device")) {
			ph.put(key, tag + key);
		}
		// The flag named by tagToFlag marks the phone's kind.
		ph.putBoolean(tagToFlag(tag), true);
		//private work phones are not visible
		if( privateWorkTag.equals(tag) ) {
			// The only thing that separates a private work phone from a work phone, since both
			// carry "Work".
			ph.putBoolean("Visible", false);
		} else {
			ph.putBoolean("Visible", true);
		}
		return ph;
	}
	
	//convenience for iterating through tags
	private String tagToFlag(String tag) {
		// An unknown tag yields "error(<tag>)" as the flag name, which makeFakePhone would then
		// set as a property.
		String flag = "error(" + tag + ")";
		if(homeTag.equals(tag)) {
			flag = "Home";
		} else if(localTag.equals(tag)) {
			flag = "Local";
		} else if(mobileTag.equals(tag)) {
			flag = "Mobile";
		} else if(campusTag.equals(tag)) {
			flag = "Campus";
		} else if(privateWorkTag.equals(tag)) {
			// privateWorkTag and workTag share this flag. Only the Visible property set in
			// makeFakePhone tells them apart.
			flag = "Work";
		} else if(workTag.equals(tag)) {
			flag = "Work";
		} else if(fax1tag.equals(tag)) {
			// fax1tag and fax2tag share this flag. The matching loop tells them apart by whether
			// fax1 is already filled.
			flag = "Fax";
		} else if(fax2tag.equals(tag)) {
			flag = "Fax";
		} else if(pagerTag.equals(tag)) {
			flag = "Pager";
		} else {
			l.error("no flag for tag: " + tag);
		}
		return flag;
	}	

	/**
	 * connect to db, etc.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// The guard keeps a second call from rebuilding pm, the affiliation factory or rand.
		if( pm == null ) {
			Config c = new Config("/unit-test.properties");
			pm = new ProvisioningMaster(c.getProperties());
			
			// Must run before any test calls createFromDirectoryType.
			Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());

			// A fixed seed so the fake phone numbers repeat from run to run for the same call
			// order.
			rand = new Random(0);
		}
	}
	

}
