/*
 * Integration tests that run ProvisioningMaster against the database configured in
 * unit-test.properties, mostly for the single netid zq901. The static pm is built once in setUp
 * before any test runs and closed in tearDown after all of them, so every test shares the same
 * instance and its IdMgtDB. Most tests that change a record first read the current values, then
 * write them back in a finally block, so a failed assertion still tries to leave the record as it
 * was. Read-only tests just log what the lookups return.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProvisioningMasterTest extends TestCase {
	/**
	 * Netid passed as the requester on the writes that take one; updateJobOusForNetid declares a
	 * local of the same name that shadows it.
	 */
	private final String netidMakingThisRequest = "unittest";
	
	@Test
	public void lookupProvisioningRecordByNetid() {
		try {
			String netid = "zq901";
			ProvisioningRecord rec = pm.lookupProvisioningRecordByNetid(netid);
			// There is no assertion here: the record is only looked up and written to the log.
			l.info(rec);
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupJobsByNetid() {
		try {
			String netid = "zq901";
			List<Job> jobs = pm.lookupJobsByNetid(netid);
			// Each job is logged through allToString; an empty list logs nothing.
			for (Job thisJob : jobs) {
				l.info(thisJob.allToString());
			}
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupByNetid() {
		try {
			String netid = "zq901";
			PersonInfo info = pm.lookupByNetid(netid);
			l.info(info.allToString());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Round-trips a mailrouting date through writeProvisioningRecord, then checks that both the
	 * stored Date and its toJavaSqlDate form stay within one second of the value taken before the
	 * writes. The value is read both from ProvisioningRecord and from PersonInfo, and each is
	 * logged beside its converted form so the getTime() values can be compared.
	 */
	public void checkOutDateFormat() {
		try {
			String netid = "zq901";

			// now is taken 1.5 seconds before any write, so a stored value that came from the time
			// of the write would be at least 1500 ms off and fail the 1000 ms checks at the end.
			Date now = new Date();
			
			// delay between taking "now" and writing it out
			Thread.sleep(1500);
			
			// Method A.
			ProvisioningRecord recForSetup = pm.lookupProvisioningRecordByNetid(netid);
			// Only the mailrouting date is changed; the rest of the looked-up record is written
			// back as read.
			recForSetup.setMailrouting_dt(now);
		    pm.writeProvisioningRecord(recForSetup, netid);
			
			// Method A, round 2.
			ProvisioningRecord rec = pm.lookupProvisioningRecordByNetid(netid);
			Date fromPr = rec.getMailrouting_dt();
			l.info("fromPr: " + fromPr);
			l.info("toJsd(fromPr): " + IdMgtDB.toJavaSqlDate(fromPr));
			// Logs the millisecond value before and after toJavaSqlDate, so any difference the
			// conversion makes shows up side by side.
			l.info("getTime(): "+fromPr.getTime()+" vs "+IdMgtDB.toJavaSqlDate(fromPr).getTime());
			
			// Method B.
			PersonInfo info = pm.lookupByNetid(netid);
			// Reads the same date through PersonInfo's getDate under the "Mailrouting date" key,
			// to compare with the ProvisioningRecord value.
			Date fromPi = info.getDate("Mailrouting date");
			l.info("fromPi: " + fromPi);
			l.info("toJsd(fromPi): " + IdMgtDB.toJavaSqlDate(fromPi));
			l.info("getTime(): "+fromPi.getTime()+" vs "+IdMgtDB.toJavaSqlDate(fromPi).getTime());
			
			

			// Now we write out the prov record version.
			pm.writeProvisioningRecord(rec, netid);
			
			
			// Now we read the original "now" value back.
			ProvisioningRecord recAfter = pm.lookupProvisioningRecordByNetid(netid);
			
			// Read after the second write, so this checks that writing back a value that was just
			// read does not move it.
			Date fromPrAfter = recAfter.getMailrouting_dt();
			l.info("fromPrAfter: " + fromPrAfter);
			l.info("toJsd(fromPrAfter): " + IdMgtDB.toJavaSqlDate(fromPrAfter));
			l.info("getTime(): "+fromPrAfter.getTime()+" vs "+IdMgtDB.toJavaSqlDate(fromPrAfter).getTime());
			
			// The bound is under 1000 ms: with the 1500 ms sleep, a write-time value can't pass,
			// while losing only the milliseconds still passes, e.g. now ending in 12345 ms stored
			// as 12000 is 345 ms off.
			Assert.assertTrue(Math.abs(now.getTime()-fromPrAfter.getTime())<1000);
			Assert.assertTrue(Math.abs(now.getTime()-IdMgtDB.toJavaSqlDate(fromPrAfter).getTime())<1000);  // should pass
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupAllNetidsOfPeopleInOrgMembers() {
		try {
			// The query goes straight to the IdMgtDB held by pm rather than through a
			// ProvisioningMaster method.
			Set<String> netids = pm.getIdmDb().lookupAllNetidsOfPeopleInOrgMembers();
			l.info("netids found corresponding to the emplids in org_members: "+netids.size());
			int count=0;
			// Raw Iterator with a cast to String; count is incremented before the check, so the
			// 11th netid is logged and then the loop breaks.
			for (Iterator iterator = netids.iterator(); iterator.hasNext();) {
				String netid = (String) iterator.next();
				l.info((++count) + ": " + netid);
				if (count > 10) { break; }
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	public void lookupAllNetidsOfPeopleInProvMasterProdButNotOrgMembers() {
		try {
			// Same logging pattern as the org_members listing, applied to the set this IdMgtDB
			// query returns.
			Set<String> netids = 
				pm.getIdmDb().lookupAllNetidsOfPeopleInProvMasterProdButNotOrgMembers();
			l.info("netids found corresponding to the staff emplids in prov master prod but not org_members: "+netids.size());
			int count=0;
			// Same 11-entry cap on the log as above.
			for (Iterator iterator = netids.iterator(); iterator.hasNext();) {
				String netid = (String) iterator.next();
				l.info((++count) + ": " + netid);
				if (count > 10) { break; }
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	public void lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd() {
		try {
			Set<String> netids = 
				pm.getIdmDb().lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd();
			l.info("netids found corresponding to the staff emplids in prov master prod or in org_members: "+netids.size());
			int count=0;
			// Same 11-entry cap on the log as above.
			for (Iterator iterator = netids.iterator(); iterator.hasNext();) {
				String netid = (String) iterator.next();
				l.info((++count) + ": " + netid);
				if (count > 10) { break; }
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}



	@Test
	public void updateJobOusForNetid() {
		String netid = "zq901";
		// This local shadows the field, so the update is requested in the name of the same netid
		// it changes rather than "unittest".
		String netidMakingThisRequest = "zq901";
		
		try {
			// Nothing is asserted or restored afterwards; the job OUs are left as the update set
			// them.
			pm.updateJobOusForNetid(netid, netidMakingThisRequest);
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	

	
	@Test
	public void mapNameValuePairsToProvisioningRecord() {
		// Get a prov record two different ways (via name-value pairs
		// and directly) and compare them.
		
		try {
			String netid = "zq901";
			// The mapper is static, so the mapped record depends only on this map; it must equal
			// what the normal lookup builds, in both toString and state.
			Map<String,String> nvps = pm.getIdmDb().lookupProvMasterRecordAsNameValuePairs("zq901");
			ProvisioningRecord mapped = ProvisioningMaster.mapNameValuePairsToProvisioningRecord(nvps);
			
			ProvisioningRecord direct = pm.lookupProvisioningRecordByNetid("zq901");
			Assert.assertEquals(direct.toString(), mapped.toString());
			Assert.assertEquals(direct.getState(), mapped.getState());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	
	/**
	 * Needs the netid to start with exactly one job, and its emplid to have exactly one
	 * org_members record whose position, emplid and refid match that job; any other starting state
	 * fails the first assertions before anything is changed.
	 */
	public void doesOrgMembersUpdateOnDeleteAndAdd() {
		// Tests that org_members updates when a new
		// provisioning_position record is inserted for a person.

		String netid = "zq901";
		String newFakePositionNumber = "fake1234";

		try {
			// Find the org member record entry for this netid,
			// delete it and re-add it, verify it matches the
			// org-members-db, and restore what we saved.
			List<Job> origJobsLookup = pm.lookupJobsByNetid(netid);
			Assert.assertEquals(1, origJobsLookup.size());
			Job job = origJobsLookup.get(0);
			String originalPositionNumber = job.get("Position ID");
			// Guards against a starting position that already equals the fake one, which would let
			// the later check pass without any update.
			Assert.assertEquals(false, "fake1234".equals(originalPositionNumber));
			String emplid = job.get("Emplid");
			// Checked for null first, so the isEmpty check after it can't throw.
			Assert.assertEquals(false, emplid == null);
			Assert.assertEquals(false, emplid.isEmpty());
			ArrayList<OrgMemberRecord> orgMemberRecs = pm.getOrgDb().getOrgMemberRecs(emplid);
			Assert.assertEquals(1, orgMemberRecs.size());
			OrgMemberRecord orgMembership = orgMemberRecs.get(0);
			Assert.assertEquals(job.get("Position ID"), orgMembership.getPosition());
			Assert.assertEquals(job.get("Emplid"),      orgMembership.getEmplid());
			Assert.assertEquals(job.get("Org ID"), orgMembership.getRefid());
			
			l.info(
				"initial state: "+netid+" "+emplid+" "+originalPositionNumber+" -- " +
				job				
			);

			// Delete the position and re-add with a new position number.

			pm.getIdmDb().deleteProvisioningPositionsByNetid(netid, netidMakingThisRequest);
			// The old positions are deleted first; the same Job object is then changed and
			// re-added, so every other field of the original position goes into the new row.
			job.put("Position ID", newFakePositionNumber);
			pm.getIdmDb().addProvisioningPosition(netid, emplid, job, netidMakingThisRequest);
			try {
				l.info("attempting to verify position id updated in provisioning_position ...");
				List<Job> jobs = pm.lookupJobsByNetid(netid);
				// Takes the first job, since only the one just added should be left after the
				// delete.
				Job pos = jobs.get(0);
				l.info(pos);
				Assert.assertEquals(newFakePositionNumber, pos.get("Position ID"));
				l.info("attempting to verify position id updated in org_members ...");
				ArrayList<OrgMemberRecord> orgMembs = pm.getOrgDb().getOrgMemberRecs(emplid);
				OrgMemberRecord gotIt = null;
				// Scans every org_members record for the emplid, as the old one may still sit
				// beside the new one; gotIt keeps the last record whose position is the fake
				// number.
				for (OrgMemberRecord orgMemb : orgMembs) { 
					l.info("looking at org membership: "+orgMemb);
					if (newFakePositionNumber.equals(orgMemb.getPosition())) {
						gotIt = orgMemb;
					}
				}
				Assert.assertEquals(false, gotIt == null);
			} finally {
				l.info("attempting to restore original position id state ...");

				// The restore clears both tables, positions by netid and then every org_members
				// record for the emplid, so after the original position is re-added, the get(0)
				// check sees only the record that the add produced.
				pm.getIdmDb().deleteProvisioningPositionsByNetid(netid, netidMakingThisRequest);
				for (OrgMemberRecord rec : pm.getOrgDb().getOrgMemberRecs(emplid)) {
					pm.getOrgDb().deleteOrgMember(rec, pm.getApplicationCode());
				}
			
				// originalPositionNumber was saved before the Job was changed, so putting it back
				// returns the Job to its starting values.
				job.put("Position ID", originalPositionNumber);
				pm.getIdmDb().addProvisioningPosition(netid, emplid, job, netidMakingThisRequest);
				Assert.assertEquals(originalPositionNumber, pm.lookupJobsByNetid(netid).get(0).get("Position ID"));
				Assert.assertEquals(originalPositionNumber, pm.getOrgDb().getOrgMemberRecs(emplid).get(0).getPosition());
				l.info("restored successfully");
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Turns the raw entitlements lookup into a List<String> through
	 * Entitlement.getEntitlementList, so callers can use contains and List equality.
	 */
	private List<String> lookupEntitlements(String netid) throws Exception {
		return Entitlement.getEntitlementList(pm.getIdmDb().lookupEntitlements(netid));
	}
	
	@Test
	public void writeExchangeStateByNetid() {
		// We don't have an independent record of what the original
		// exchange state was, so the only way to revert is with an
		// extra call.
		String netid = "zq901";

		try {
			// First we lookup so that we can set it back at the end
			ProvisioningRecord originalRecord = pm.lookupProvisioningRecordByNetid("zq901");
			// Saved so the finally block can write it back; the entitlements are saved only to
			// compare after the restore, since they are expected to follow from the state.
			String originalExchangeState = originalRecord.getExchange_state();

			List<String> originalEntitlements = lookupEntitlements("zq901");
			
			l.info(netid + " - original exchange state: " + originalExchangeState);
			l.info(netid + " - original entitlements: " + originalEntitlements);

			// Each state written is checked against the entitlements it should produce: ME gives
			// mailforwarding without exchange, NO gives neither, and MB gives both.
			try {
				// Call it forwarding only
				pm.writeExchangeStateByNetid("zq901", "ME", netidMakingThisRequest);

				// Get it, make sure it was written
				Assert.assertEquals("ME",
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements updated too.
				Assert.assertEquals(true,
					lookupEntitlements("zq901").contains("mailforwarding"));
				Assert.assertEquals(false, 
					lookupEntitlements("zq901").contains("exchange"));

				// Call it no mailbox
				pm.writeExchangeStateByNetid("zq901", "NO", netidMakingThisRequest);

				// Verify we set it correctly
				Assert.assertEquals("NO",
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements updated too.
				Assert.assertEquals(false, 
					lookupEntitlements("zq901").contains("mailforwarding"));
				Assert.assertEquals(false, 
					lookupEntitlements("zq901").contains("exchange"));

				// Call it "MB" (exchange mailbox)
				pm.writeExchangeStateByNetid("zq901", "MB", netidMakingThisRequest);

				// Verify we set it correctly
				Assert.assertEquals("MB",
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements updated too.
				Assert.assertEquals(true, 
					lookupEntitlements("zq901").contains("mailforwarding"));
				Assert.assertEquals(true, 
					lookupEntitlements("zq901").contains("exchange"));

				// Remove the exchange mailbox
				pm.deleteExchangeAccount("zq901", netidMakingThisRequest);

				// Verify exchange mailbox updated
				Assert.assertEquals("NO",
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements updated too.
				Assert.assertEquals(false, 
					lookupEntitlements("zq901").contains("mailforwarding"));
				// deleteExchangeAccount must end in the same NO state and entitlements as writing
				// NO directly.
				Assert.assertEquals(false, 
					lookupEntitlements("zq901").contains("exchange"));

				// Add the exchange mailbox back
				pm.addExchangeMailbox("zq901", netidMakingThisRequest);

				// Verify exchange mailbox updated
				Assert.assertEquals("MB",
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements updated too.
				Assert.assertEquals(true, 
					lookupEntitlements("zq901").contains("mailforwarding"));
				// addExchangeMailbox must likewise match writing MB directly.
				Assert.assertEquals(true, 
					lookupEntitlements("zq901").contains("exchange"));

				
			} finally {
				// The restore goes only through writeExchangeStateByNetid, then the entitlements
				// must equal the saved list; List equality also requires the same order.
				l.info("attempting to restore original state...");
				// Do the restore
				pm.writeExchangeStateByNetid("zq901", originalExchangeState, netidMakingThisRequest);

				// Verify original state was restored
				Assert.assertEquals(originalExchangeState,
					pm.lookupProvisioningRecordByNetid("zq901").getExchange_state());

				// Verify entitlements are correct.
				Assert.assertEquals(originalEntitlements,
					lookupEntitlements("zq901"));
			}
		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	@Test
	public void testReadAndWriteNewFields20140203() {
		try {
			// A value from 0 to 99999 appended to each string, so the written values are very
			// unlikely to be left over from an earlier run.
			int uniqueTag = (int)(100000*Math.random());

			String netid = "zq901";
			
			// Looked up twice: working receives the changes, while original is kept for the
			// restore in finally.
			ProvisioningRecord original = pm.lookupProvisioningRecordByNetid(netid);
			ProvisioningRecord working = pm.lookupProvisioningRecordByNetid(netid);
			working.setCampus_building_name("cbn"+uniqueTag);
			working.setCampus_building_code("cbc"+uniqueTag);
			working.setCampus_room("cbr"+uniqueTag);
			// Flipping the flag makes the change visible whatever it started as, e.g. false is
			// written as true.
			working.setSpam_optout(!original.isSpam_optout());
			working.setDir_nickname("dn"+uniqueTag);
			
			try {
				pm.writeProvisioningRecord(working, "unittest");
				
				// lookup and verify each change
				ProvisioningRecord verify = pm.lookupProvisioningRecordByNetid(netid);
				
				Assert.assertEquals("cbn"+uniqueTag, verify.getCampus_building_name());
				Assert.assertEquals("cbc"+uniqueTag, verify.getCampus_building_code());
				Assert.assertEquals("cbr"+uniqueTag, verify.getCampus_room());
				Assert.assertEquals(!original.isSpam_optout(), verify.isSpam_optout());
				Assert.assertEquals("dn"+uniqueTag, verify.getDir_nickname());
				
			}
			finally {
				l.info("attempting to restore original values...");
				// Writing the whole original record back undoes all five changes at once.
				pm.writeProvisioningRecord(original, "unittest");
			}

		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	@Test
	public void testReadAndWriteEntitlementsDates() {
		// Test the ability to read entitlements dates and optin date
		// and ability to set them.
		try {
			String netid = "zq901";
			
			ProvisioningRecord original = pm.lookupProvisioningRecordByNetid(netid);
			// Three distinct dates, so a date stored in the wrong column fails its check.
			Date newEnt     = createDate(2015, 02, 17);
			Date newOptin   = createDate(2015, 01, 17);
			Date newRouting = createDate(2015, 03, 17);
			
			ProvisioningRecord working = pm.lookupProvisioningRecordByNetid(netid);
			working.setEntitlements_dt(newEnt);
			working.setEntitlements_optin_dt(newOptin);
			working.setMailrouting_dt(newRouting);
			
			try {
				pm.writeProvisioningRecord(working, "unittest");
				
				// lookup and verify each change
				ProvisioningRecord verify = pm.lookupProvisioningRecordByNetid(netid);
				
				// getTime() is compared exactly, so the store must keep the full millisecond value
				// of each date.
				Assert.assertEquals(newEnt.getTime(), verify.getEntitlements_dt().getTime());
				Assert.assertEquals(newOptin.getTime(), verify.getEntitlements_optin_dt().getTime());
				Assert.assertEquals(newRouting.getTime(), verify.getMailrouting_dt().getTime());
			}
			finally {
				l.info("attempting to restore original values...");
				pm.writeProvisioningRecord(original, "unittest");
			}

		} catch (Exception e) {
			unexpectedException(e);
		}

	}

	

	
	
	/**
	 * Static, so the one instance built in setUp serves every test method.
	 */
	private static ProvisioningMaster pm = null;
    @BeforeClass
    public static void setUp() throws Exception {
		// The IdMgtDB gets its properties before it is attached to pm and before persistentConnect
		// runs.
		Config c = new Config("/unit-test.properties");
		pm = new ProvisioningMaster();
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		pm.setIdmDb(idm);
		pm.persistentConnect();
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
    }
    @AfterClass
    public static void tearDown() throws Exception {
		// Runs once after all tests, closing what persistentConnect opened.
		pm.persistentClose();
	}

}
