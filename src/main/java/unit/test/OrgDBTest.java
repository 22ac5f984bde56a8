/*
 * Integration tests that run OrgDB against a live database set up from a properties file. They
 * cover org lookups, creating, updating and deleting orgs and members, owner changes, the
 * refid-to-group map, OU lookup by position, and org-role membership. Each test gets an OrgDB,
 * calls it with fixed ids and asserts on counts, Result flags or returned values. The older tests
 * catch every exception, log it and leave a false flag so the final assertTrue fails; the newer
 * ones send unexpected exceptions to unexpectedException. Several write tests share refid
 * PM-00999999 or emplid 0099999, so their outcome depends on rows left by the others.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRoleBasedGroupRecord;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Result;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class OrgDBTest {

	/**
	 * Cached OrgDB for getInstance. JUnit 4 builds a new test-class object for each test method,
	 * so this cache lasts only within one test.
	 */
	private OrgDB instance;
	
	private final Log l = LogFactory.getLog(getClass());
	
	/**
	 * Test of getOrg method, of class OrgDB.
	 */
	@Test
	public void testGetOrg(){
		// Assume failure
		boolean ok = false;
		// Stays null if getInstance throws, which skips the body and leaves ok false so the
		// assertion fails.
		OrgDB db = null;
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		// Both checks gate the calls; an instance whose isValid returns false fails the test
		// without any exception being logged.
		if (db != null && db.isValid()){
			OrgRecord or = new OrgRecord();		
			try {
				String refid = "PM-00116939";
				or = db.getOrg(refid);
				l.info("Successfully retrieved org, org info is: " + or.toString());
				if (or != null){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetOrg threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetOrgs(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			HashMap<String,OrgRecord> ort = new HashMap<String,OrgRecord>();
			try {
				// getOrgTable returns a map, so each key contributes one record to the count.
				ort = db.getOrgTable();
				l.info("Successfully retrieved org, org info is: ");
				for (Iterator<OrgRecord> it = ort.values().iterator();it.hasNext();){
					recs++;
					OrgRecord or = it.next();
					l.info(or.toString());
				}
				// Needs at least 101 records; exactly 100 still fails.
				if (recs > 100){ // Is that over 100 yet?
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetOrgs threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetUpdatedOrgs(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		Calendar cal = Calendar.getInstance();
		// The window starts one month before now. Calendar clamps the day, so starting from March
		// 31 it lands on the last day of February.
		cal.add(Calendar.MONTH, -1); // go back 1 month
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			ArrayList<OrgRecord> ort = new ArrayList<OrgRecord>();
			try {
				Date date = cal.getTime();
				ort = db.getUpdatedOrgs(date);
				l.info("Successfully retrieved org changes since " + date + ", org info is: ");
				for (Iterator<OrgRecord> it = ort.iterator();it.hasNext();){
					recs++;
					OrgRecord or = it.next();
					l.info(or.toString());
				}
				// Needs two or more changed orgs in the window; a single change still fails.
				if (recs > 1){ // Is that over one change yet?
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetUpdatedOrgs threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetWorkerOrgs(){
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				ArrayList<OrgRecord> ort = new ArrayList<OrgRecord>();
				String emplid = "1310659";
				// Same emplid as testGetManagerOrgs and testGetOrgMemberRecs, so one employee row
				// must satisfy all three.
				ort = db.getWorkerOrgs(emplid);
				for (Iterator<OrgRecord> it = ort.iterator();it.hasNext();){
					recs++;
					OrgRecord or = it.next();
					l.info(or.toString());
				}
				// Passes on one or more orgs for the employee.
				if (recs > 0){ // Any orgs yet?
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetWorkerOrgs threw Exception",e);
			}			
		}		
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetManagerOrgs(){
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				ArrayList<OrgRecord> ort = new ArrayList<OrgRecord>();
				String emplid = "1310659";
				ort = db.getManagerOrgs(emplid);
				for (Iterator<OrgRecord> it = ort.iterator();it.hasNext();){
					recs++;
					OrgRecord or = it.next();
					l.info(or.toString());
				}
				if (recs > 0){ // Any orgs yet?
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetManagerOrgs threw Exception",e);
			}			
		}		
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetOrgMembersForRefid(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db!= null && db.isValid()){
			try {
				ArrayList<OrgMemberRecord> omr = new ArrayList<OrgMemberRecord>();
				String refid = "PM-00139216";
				// This one-argument overload limits the members to one org; testGetOrgMembersAll
				// uses the no-argument form to read the whole table.
				omr = db.getOrgMembers(refid);
				for (Iterator<OrgMemberRecord> it = omr.iterator();it.hasNext();){
					recs++;
					OrgMemberRecord or = it.next();
					l.info(or.toString());
				}
				if (recs > 0){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetOrgMembers threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetOrgMembersAll(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db!= null && db.isValid()){
			try {
				ArrayList<OrgMemberRecord> omr = new ArrayList<OrgMemberRecord>();
				omr = db.getOrgMembers();
				l.info("got this many org members from table: " + omr.size());
				// Counts by size() instead of iterating, so the records themselves are not logged.
				recs = omr.size();
				if (recs > 0){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetOrgMembers threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testGetOrgMemberRecs(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Integer recs = 0;
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				ArrayList<OrgMemberRecord> omr = new ArrayList<OrgMemberRecord>();
				String emplid = "1310659";
				omr = db.getOrgMemberRecs(emplid);
				for (Iterator<OrgMemberRecord> it = omr.iterator();it.hasNext();){
					recs++;
					OrgMemberRecord or = it.next();
					l.info(or.toString());
				}
				if (recs > 0){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetOrgMemberRecs threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testCreateOrg(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		// Replaced by createOrg's Result. The initial value matters only if createOrg throws, and
		// then ok is already false.
		Result res = new Result();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				OrgRecord or = new OrgRecord();
				String app = "";
				// Creates the row that testUpdateOrg, testSetOrgRefgroupid and testDeleteOrg
				// address by the same refid. JUnit 4 does not fix method order, so each result
				// depends on whether that row exists when the test runs.
				or.setRefid("PM-00999999");
				or.setManager_emplid("1007707");
				or.setName("A test org");
				or.setDescription("its just a test");
				or.setSubtype("SUBD");
				or.setState("A");
				or.setUnit_code("LIBR");
				or.setLevel_from_top(6);
				or.setSuperior_refid("PM-0117084");
				or.setOrganization_code("7506-T-333");
				// Every write call in these tests passes the same app value.
				app = "WP";
				res = db.createOrg(or,app);
				if (res.isSuccess()){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
			} catch (Exception e) {
				l.error("testCreateOrg threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}

	@Test
	public void testUpdateOrg(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				OrgRecord or = new OrgRecord();
				String app = "";
				or.setRefid("PM-00999999");
				or.setManager_emplid("1007707");
				or.setName("A test org");
				or.setDescription("its just a test");
				or.setSubtype("SUBD");
				or.setState("A");
				or.setUnit_code("LIBR");
				// Unlike testCreateOrg, this sets an init org code and a different level and
				// organization code, so the update carries values that differ from the created
				// row.
				or.setInit_org_code("7506-T-444");
				or.setLevel_from_top(5);
				or.setSuperior_refid("PM-0117084");
				or.setOrganization_code("7506-T-444");
				app = "WP";
				res = db.updateOrg(or,app);
				if (res.isSuccess()){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
			} catch (Exception e) {
				l.error("testUpdateOrg threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}

	@Test
	public void testSetOrgRefgroupid(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				String refid = "";
				String refgroupid = "";
				String app = "";
				refid = "PM-00999999";
				refgroupid = "cit-ohr";
				app = "WP";
				res = db.setOrgRefgroup(refid, refgroupid, app);
				// Compares getErrLevel with 1 instead of calling isSuccess; any other level is
				// logged and fails.
				if (res.getErrLevel() == 1){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
			} catch (Exception e) {
				l.error("testUpdateOrg threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testAddOrgMemberPos(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		OrgMemberRecord omr = new OrgMemberRecord();		
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db!= null && db.isValid()){
			try {
				String app = "";
				omr.setRefid("PM-00117144");
				// A member with a position; testDeleteOrgMember removes this same refid, emplid
				// and position.
				omr.setEmplid("0099999");
				omr.setPosition("00101632");
				omr.setName("John Q Test");
				omr.setType("staff");
				app = "WP";
				res = db.addOrgMember(omr, app);
				if (res.isSuccess()){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
				
			} catch (Exception e) {
				l.error("testAddOrgMemberPos threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testAddOrgMemberNoPos(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		OrgMemberRecord omr = new OrgMemberRecord();		
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db!= null && db.isValid()){
			try {
				String app = "";
				omr.setRefid("PM-00117144");
				// No position or type is set. testDeleteOrgMember deletes this emplid second, and
				// passes a position when it does.
				omr.setEmplid("0099998");
				omr.setName("John Q Test2");
				app = "WP";
				res = db.addOrgMember(omr, app);
				if (res.isSuccess()){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
				
			} catch (Exception e) {
				l.error("testAddOrgMemberNoPos threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testDeleteOrgMember(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		OrgMemberRecord omr = new OrgMemberRecord();		
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db!= null && db.isValid()){
			try {
				String app = "";
				omr.setRefid("PM-00117144");
				omr.setEmplid("0099999");
				omr.setPosition("00101632");
				app = "WP";
				res = db.deleteOrgMember(omr, app);
				// Accepts either isSuccess or an error level of 20000; any other outcome is
				// logged.
				if (res.isSuccess() || res.getErrLevel() == 20000){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
				// The same OrgMemberRecord is reused, so all three fields are set again before the
				// second delete.
				omr.setRefid("PM-00117144");
				omr.setEmplid("0099998");
				omr.setPosition("00101632");
				res = db.deleteOrgMember(omr, app);
				// ok is only ever set to true, so the test passes if either delete is accepted; a
				// rejected delete is only logged.
				if (res.isSuccess() || res.getErrLevel() == 20000){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
				
			} catch (Exception e) {
				l.error("testDeleteOrgMember threw Exception",e);
			}
		}
		Assert.assertTrue(ok);
		
	}
	
	@Test
	public void testDeleteOrg(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				String refid = "";
				refid = "PM-00999999";
				res = db.deleteOrg(refid);
				// Accepts either isSuccess or an error level of 1.
				if (res.isSuccess() || res.getErrLevel() == 1){
					ok = true;
				}
				else {
					l.error(res.getDisplayMessage());
				}
			} catch (Exception e) {
				l.error("testDeleteOrg threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testAddOrgOwner(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		OrgMemberRecord omr = new OrgMemberRecord();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				String app = "";
				omr.setRefid("PM-00117144");
				omr.setEmplid("0099999");
				omr.setName("The Boss");
				app = "WP";
				// Unlike the member tests, a failed Result is not logged here, so only the
				// assertion reports it.
				res = db.addOrgOwner(omr, app);
				if (res.isSuccess()){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testaddorgowner threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}
	
	@Test
	public void testDeleteOrgOwner(){
		// Assume failure
		boolean ok = false;
		OrgDB db = null;
		Result res = new Result();
		OrgMemberRecord omr = new OrgMemberRecord();
		try {			
			db = getInstance();
		}
		catch (Exception e) {
			l.error("getInstance threw Exception",e);
		}
		if (db != null && db.isValid()){
			try {
				String app = "";
				omr.setRefid("PM-00117144");
				omr.setEmplid("0099999");
				app = "WP";
				res = db.deleteOrgOwner(omr, app);
				// Accepts either isSuccess or an error level of 20000; a failed Result is not
				// logged.
				if (res.isSuccess() || res.getErrLevel() == 20000){
					ok = true;
				}
			} catch (Exception e) {
				l.error("testDeleteOrgOwner threw Exception",e);
			}
		}	
		Assert.assertTrue(ok);
	}
	
	@Test
	public void getWorkdayRefidToIdmRefGroupIdMapping(){
		try {
			OrgDB db = getJerryInstance();
			// get returns null for a refid missing from the map, and assertEquals then reports it
			// as a mismatch with the expected group.
			Map<String,String> wd2idm = db.getWorkdayRefidToIdmRefGroupIdMapping();
			String refid = "PM-00133796";
			String group = wd2idm.get(refid);
			l.info(refid + " " + group);
			Assert.assertEquals("PHYS", group);
			refid = "PM-00138829";
			group = wd2idm.get(refid);
			l.info(refid + " " + group);
			Assert.assertEquals("idmgmt", group);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupOuByOrgRefid(){
		try {
			OrgDB db = getJerryInstance();
			String positionId = "00140935";
			String emplID = "1026737";
			String expectedOu = "CIO";
			// Called three times with the same arguments and only the last result is asserted, so
			// repeated calls must keep returning the expected OU.
			String gotOu = db.lookupOuByPositionId(positionId, emplID);
			l.info("OU for position_id [" + positionId + "] is: " + gotOu);
			gotOu = db.lookupOuByPositionId(positionId, emplID);
			gotOu = db.lookupOuByPositionId(positionId, emplID);
			l.info("OU for position_id [" + positionId + "] is: " + gotOu);
			Assert.assertEquals(expectedOu,gotOu);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupOuByOrgRefidNotFound(){
		try {
			OrgDB db = getJerryInstance();
			String positionId = "badmojo";
			String emplID = "1026737";
			String gotOu = db.lookupOuByPositionId(positionId, emplID);
			// Assert.fail throws AssertionError, an Error, so it passes both catch clauses and
			// fails the test. Only a NotFoundException from the lookup lets the test pass.
			Assert.fail("erroneously got OU [" + gotOu + "] for nonexistant position_id [" + positionId + "]");
		} catch (NotFoundException nfe) {
			l.info("got expected exception for nonexistant refid: " + nfe);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupOrgRoleMembersByRole(){
		String orgRoleId = "Hire Initiator";
		try {
			OrgDB db = getJerryInstance();
			// Nothing is asserted; the test logs the count and members and fails only if an
			// exception is thrown.
			List<WdOrgRoleInfo> gotMembers = db.lookupOrgRoleMembersByRole(orgRoleId);
			l.info("members in [" + orgRoleId + "]: " + gotMembers.size());
			for (WdOrgRoleInfo member : gotMembers) {
				l.info("    " + member);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupOrgRoleMembersByRoleAndOrgRefId(){
		String orgRoleId = "Hire Initiator";
		String orgRefId = "PM-00138829";
		try {
			OrgDB db = getJerryInstance();
			// Like the role-only lookup, but narrowed to one org; it also asserts nothing beyond
			// the absence of an exception.
			List<WdOrgRoleInfo> gotMembers = db.lookupOrgRoleMembersByRoleAndOrgRefId(orgRoleId, orgRefId);
			l.info("members in [" + orgRoleId + "] for [" + orgRefId + "]: " + gotMembers.size());
			for (WdOrgRoleInfo member : gotMembers) {
				l.info("    " + member);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupIfNetidIsInWorkdayRoleForOrgRefid(){
		String orgRoleId = "Hire Initiator";
		String orgRefId = "PM-00138829";		
		try {
			// Expects true for one netid and false for another against the same org and role, so
			// the database must hold exactly that membership split.
			OrgDB db = getJerryInstance();
			// positive case
			Assert.assertEquals(true,db.lookupIfNetidIsInWorkdayRoleForOrgRefid("usr22",orgRefId,orgRoleId));
			// negative case
			Assert.assertEquals(false,db.lookupIfNetidIsInWorkdayRoleForOrgRefid("usr11",orgRefId,orgRoleId));
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupOrgRoleMembersByRoleNotFound(){
		String bogusOrgRoleId = "badmojo";
		try {
			OrgDB db = getJerryInstance();
			List<WdOrgRoleInfo> gotMembers = db.lookupOrgRoleMembersByRole(bogusOrgRoleId);
			for (WdOrgRoleInfo member : gotMembers) {
				l.error("didn't expect this: " + member);
			}
			// Reached whenever the lookup returns, even with an empty list; an unknown role must
			// throw NotFoundException instead of returning no members.
			Assert.fail("erroneously got member list for nonexistant orgRoleId [" + bogusOrgRoleId + "]");
		} catch (NotFoundException nfe) {
			l.info("got expected exception for nonexistant orgRoleId: " + bogusOrgRoleId + " -- " + nfe);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupWorkdayRolesForMappingToGroups(){
		try {
			OrgDB db = getJerryInstance();
			List<WdRoleBasedGroupRecord> roleList = db.lookupWorkdayRolesForMappingToGroups();
			for (WdRoleBasedGroupRecord role : roleList) {
				l.info(role);
			}
			// Passes when at least one role record comes back.
			Assert.assertTrue(roleList.size() > 0);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void addAndRemoveMembership(){
		WdOrgRoleInfo testingInfo = new WdOrgRoleInfo();
		testingInfo.setOrgRefId("PM-00138829");
		testingInfo.setOrgRoleId("usr11_dummy_org_role_id_for_unit_testing");
		testingInfo.setEmplid("1026737");
		testingInfo.setNetid("usr11"); // this needs to exist otherwise the add-membership will fail with a NotFoundException
		String orgRoleId = testingInfo.getOrgRoleId();
		try {
			OrgDB db = getJerryInstance();
			// The role must have no rows before the test starts; otherwise the first assertion
			// fails and nothing is inserted.
			List<WdOrgRoleInfo> membersOrig = db.lookupOrgRoleMembersByRoleNoRecognitionCheck(orgRoleId);
			Assert.assertEquals("dummy role [" + testingInfo + "] should be empty to start with", 0, membersOrig.size());
			db.insertOrgRoleMembership(testingInfo);
			List<WdOrgRoleInfo> membersAfterAdding = db.lookupOrgRoleMembersByRoleNoRecognitionCheck(orgRoleId);
			Assert.assertEquals("dummy role [" + testingInfo + "] should have 1 row after adding", 1, membersAfterAdding.size());
			// Exactly one row is expected, so get(0) is the inserted membership; emplid, role and
			// org ref id are compared, but netid is not.
			WdOrgRoleInfo afterAddingInfo = membersAfterAdding.get(0);
			Assert.assertEquals(testingInfo.getEmplid(), afterAddingInfo.getEmplid());
			Assert.assertEquals(testingInfo.getOrgRoleId(), afterAddingInfo.getOrgRoleId());
			Assert.assertEquals(testingInfo.getOrgRefId(), afterAddingInfo.getOrgRefId());
			// Removal runs only after the post-insert assertions pass. A failure between insert
			// and removal skips it and leaves the row, so the next run fails the empty-start
			// check.
			db.removeOrgRoleMembership(testingInfo);
			List<WdOrgRoleInfo> membersAfterRemoving = db.lookupOrgRoleMembersByRoleNoRecognitionCheck(orgRoleId);
			Assert.assertEquals("dummy role [" + testingInfo + "] should be empty at the end, but isn't. " +
					"This is bad because it leaves the DB in a different state than it was when we started - " +
					"you need to go clean out the row we added!", 0, membersAfterRemoving.size());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void insertOrgRoleMembershipNetidNotFound(){
		WdOrgRoleInfo testingInfo = new WdOrgRoleInfo();
		testingInfo.setOrgRefId("PM-00138829");
		testingInfo.setOrgRoleId("usr11_dummy_org_role_id_for_unit_testing");
		testingInfo.setEmplid("1026737");
		// This netid is replaced by each loop value before any insert.
		testingInfo.setNetid("TBD");
		String[] badNetidList = { "usr11thisIsntANetid", "", "a", null }; // each of these should be rejected as not found
		try {
			OrgDB db = getJerryInstance();
			// The inner catch takes only NotFoundException, so the loop moves on to the next
			// value. Any other exception ends the loop through the outer catch, and the
			// AssertionError from Assert.fail escapes both catches.
			for (String badNetid : badNetidList) {
				try {
					testingInfo.setNetid(badNetid);
					db.insertOrgRoleMembership(testingInfo);
					Assert.fail("inserted row with bad netid: " + testingInfo);
				} catch (NotFoundException nfe) {
					l.info("correctly received exception for nonexistant netid: " + nfe);
					// this is what we expect
				}
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void manualLookupOuByPositionId(){
		try {
			OrgDB db = getJerryInstance();
			// Asserts nothing; it logs the OU and fails only on an exception.
			String positionId = "00140811";
			String emplID = "4508123";
			String gotOu = db.lookupOuByPositionId(positionId, emplID);
			l.info("OU for position_id [" + positionId + "] is: " + gotOu);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Shared failure path for the newer tests: it logs the exception and its stack, then fails
	 * with the exception text.
	 */
	private void unexpectedException(Exception e) {
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}

	private void logDetailedErrorInfo(Exception e) {
		l.error(e + " (details follow)");
		StackTraceElement[] trace = e.getStackTrace();
		// Logs one frame per line. Only this exception's own frames are written; its cause chain
		// is not walked.
		for (int i = 0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}
	}

	/**
	 * Builds a PersonInfo with one name and one job. Its emplid, position id and org id match
	 * values used by lookupOuByOrgRefid and the role-membership tests.
	 */
	private PersonInfo getMockJerryPersonInfo() {
		PersonInfo pi = new PersonInfo();
		pi.put("Emplid","1026737");
		Name name = new Name();
		name.put("First", "Alex");
		name.put("Middle", "Sam");
		name.put("Last", "Testperson");
		pi.addName(name);
		Job job = new Job();
		job.put("Job Family Group", "staff");
		job.put("Position ID", "00140935");
		job.put("Org ID", "PM-00138829");
		pi.addJob(job);
		return pi;
	}

	/**
	 * Creates the instance on the first call and returns the cached one after that. An exception
	 * from getFreshInstance propagates and leaves instance null, so the next call tries again.
	 */
	private OrgDB getInstance() throws Exception {
		if (instance == null) {
			instance = getFreshInstance();
		}
		return instance;
	}

	/**
	 * Reads settings from an absolute path on the local file system, so tests using getInstance
	 * depend on that file being present on the machine that runs them.
	 */
	private OrgDB getFreshInstance() throws Exception {
		OrgDB ret = new OrgDB();
		ret.setPropertiesFile("/Users/devuser/Provisioning.properties");
		return ret;
	}

	/**
	 * Creates a new OrgDB from unit-test.properties on every call and caches nothing, unlike
	 * getInstance; each test using it gets its own instance.
	 */
	private OrgDB getJerryInstance() throws Exception {
		OrgDB ret = new OrgDB();
		ret.setPropertiesFile("unit-test.properties");
		return ret;
	}
}
