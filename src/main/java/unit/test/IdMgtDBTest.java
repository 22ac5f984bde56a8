/*
 * Runs IdMgtDB calls against the database named in /unit-test.properties, one call or a short
 * sequence per method, using fixed netids, emplids, terms and app ids. Every method gets the same
 * lazily built static IdMgtDB through getInstance; setUp builds it before the first test and
 * cleanUpAtEndOfTests calls finish on it after the last. Most methods set a boolean only once the
 * database call returns, log what came back, and assert that boolean, so they check that the call
 * completes rather than what it returns. Several methods insert, update or delete rows, so results
 * depend on the database's current contents and on earlier runs. Some wrap many calls between
 * persistentConnect and persistentClose.
 */
package unit.test;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.ProvTermInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdMgtDBTest extends TestCase {

	/**
	 * Shared by every method in the class and assigned only inside getInstance, so whatever one
	 * test leaves on this object, such as the timeouts set in checkConnectionAndCloseIfBad, is
	 * still there for later tests in the same run.
	 */
	private static IdMgtDB instance;
	/**
	 * The commons-logging logger for the runtime class, and the main place results are reported,
	 * since most tests assert only that their calls completed.
	 */
	private final Log l = LogFactory.getLog(getClass());

	@Test
	public void testGetJobControl() {
		// ok becomes true only after getJobControl returns and its toString succeeds; a null
		// JobControl makes jc.toString() throw, and the catch leaves ok false so the assertion
		// fails.
		boolean ok = false;
		IdMgtDB obj = null;
		// If getInstance fails it calls Assert.fail, and the resulting AssertionError is an Error,
		// not an Exception, so it passes this catch and ends the test directly.
		try {
			obj = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (obj != null) {
			try {
				JobControl jc = obj.getJobControl("WC");
				l.info("JobControl="+jc.toString());
				ok = true;
			} catch (Exception e) {
				l.error("getJobControl threw Exception", e);
				ok = false;
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void testWriteJobControl() {
		boolean ok = false;
		IdMgtDB obj = null;
		try {
			obj = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (obj != null) {
			try {
				// One Date feeds all three timestamp setters, so the current-time, job-control and
				// run-time fields all carry the same instant.
				Date now = new Date();
				JobControl jc = new JobControl();
				jc.setApp("WC");
				jc.setCurrentTime(Common.getJobControlTimestamp(now));
				jc.setJobControl(Common.getJobControlTimestamp(now));
				jc.setMessage("JUnit Testing");
				jc.setRunTime(Common.getJobControlTimestamp(now));

				l.info("JobControl="+jc.toString());
				// This write changes the stored job control row for "WC" on every run, and
				// testGetJobControl reads that same row.
				obj.writeJobControl(jc);

				// The read-back is only logged and never compared with jc, so the test passes
				// whenever both the write and the read complete without an exception.
				JobControl ret = obj.getJobControl("WC");
				l.info("Readback JobControl="+ret.toString());
				ok = true;
			} catch (Exception e) {
				l.error("getJobControl threw Exception", e);
				ok = false;
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void testGetNetid() {
		boolean ok = false;
		IdMgtDB db = null;
		try {
			db = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		// When isValid reports false, no lookup is made and ok stays false, so an unusable
		// connection fails the test instead of throwing inside it.
		if ( (db != null) && db.isValid()) {
			String emplid = "1004815";
			try {
				String netid = db.getNetid(emplid);
				// Success needs the exact expected netid for this emplid; a null or different
				// netid leaves ok false without any exception being logged.
				if ((netid != null) && (netid.equals("usra1"))) {
					l.info("Successfully retrieved netid:  "+netid);
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetNetid threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void testGetProvisioningRecord() {
		boolean ok = false;
		IdMgtDB db = null;
		ProvisioningRecord pr = null;
		try {
			db = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if ((db != null) && db.isValid()) {
			String netid = "usrb1";
			try {
				pr = db.getProvisioningRecord(netid);
				// getEmplID is called only after the null check; if the record is present but has
				// a null emplid, equals throws, and the catch logs the error and leaves ok false.
				if ((pr != null) && (pr.getEmplID().equals("1008609"))) {
					l.info("Successfully retrieved ProvisioningRecord: "+pr);
					ok = true;
				}
			} catch (Exception e) {
				l.error("testGetProvisioningRecord threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	/**
	 * This is really a mock test; we read and write the same data.
	 */
	@Test
	public void testWriteProvisioningRecord() {
		boolean ok = false;
		IdMgtDB db = null;
		ProvisioningRecord pr = null;
		try {
			db = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if ((db != null) && db.isValid()) {
			String netid = "usrb1";
			try {
				pr = db.getProvisioningRecord(netid);
				if ((pr != null) && (pr.getEmplID().equals("1008609"))) {
					l.info("Successfully retrieved ProvisioningRecord: "+pr);
					// ok takes the boolean returned by writeProvisioningRecord, so a false return
					// fails the test even though the next line still logs a successful write.
					ok = db.writeProvisioningRecord(pr);
					l.info("Successfully wrote ProvisioningRecord: "+pr);
				}
			} catch (Exception e) {
				ok = false;
				l.error("testWriteProvisioningRecord threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
	public void testLookupPriNameOverride() {
		boolean ok = false;
		IdMgtDB db = null;
		Name name = null;
		String netID = "usrc58";
		try {
			db = IdMgtDBTest.getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}

		if ((db != null) && (db.isValid())) {
			try {
				// First phase: a known netid must produce a non-null Name. The second phase below
				// runs only if this one passed.
				name = db.lookupPriNameOverride(netID);
				if (name == null) {
					ok = false;
				} else {
					l.info("Name for " + netID + ": " + name);
					ok = true;
				}
			} catch (Exception e) {
				l.error("testLookupPriNameOverride" + netID + " threw Exception", e);
				ok = false;
			}

			if (ok) {
				// repeat test with a non-existent netid, expect a NotFoundException
				netID = "abc00";
				try {
					name = db.lookupPriNameOverride(netID);
					// For the unknown netid, either a null Name or a NotFoundException counts as a
					// pass. Only a returned Name, or some other exception, fails the test.
					if (name == null) {
						ok = true;
					} else {
						l.error("Name for " + netID + ": " + name);
						ok = false;
					}
				} catch (NotFoundException e) {
					l.info("testLookupPriNameOverride"+netID+" correctly threw NotFoundException", e);
					ok = true;
				} catch (Exception e) {
					l.error("testLookupPriNameOverride("+ netID+") threw Exception", e);
					ok = false;
				}
			}
		}
		Assert.assertTrue(ok);
	}

	/**
	 * Not much more than a smoke test.
	 */
	public void manualLookupProvisioningPositions() {
		String netid = "usrd91";
		try {
			IdMgtDB idm = getInstance();
			// jobs.size() is read straight after the call, so a null list would throw and go to
			// unexpectedException.
			List<Job> jobs = idm.getProvisioningPositions(netid);
			l.info("Jobs found for [" + netid + "]: " + jobs.size());
			for (Job thisJob :  jobs) {
				l.info("\n" + thisJob.allToString());
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Meant to be run manually.
	 */
	public void manualDeleteProvisioningPositions() {
		String netid = "usre59";
		String netidMakingThisRequest = "usre59";
		try {
			IdMgtDB idm = getInstance();
			// Removes every provisioning position for usre59, with the same netid passed as the
			// requester. Run manualInsertProvisioningPosition afterward to restore a position.
			idm.deleteProvisioningPositionsByNetid(netid, netidMakingThisRequest);
			l.info("Jobs apparently deleted for [" + netid + "]");
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Inserts the sample dummy job as a provisioning position.
	 */
	public void manualInsertProvisioningPosition() {
		String netid = "usre59"; 
		String emplid = "1026737";
		String netidMakingThisRequest = "usre59";
		// Built before the try with today's dates, so each run inserts a position whose effective
		// and start dates are the day of the run.
		Job job = getSampleDummyJob();
		try {
			IdMgtDB idm = getInstance();
			idm.addProvisioningPosition(netid, emplid, job, netidMakingThisRequest);
			l.info("Job apparently inserted for [" + netid + "]");
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	/**
	 * This includes something like a drill down through
	 *   - deleting prov positions (if any)
	 *   - inserting basic position 
	 *   - deleting any related org member records
	 *   
	 *   The manual insert part is to confirm that org member add succeeds.
	 *   
	 *   WARNING: depending upon which IdM db is used, this can corrupt the database.
	 */
	public void manualInsertProvisioningPositionAndSeeWhatOrgMembersDoes() {
		String netidMakingThisRequest = "usre59";
		// The Netid and Emplid go into the job itself and are read back with job.get just below,
		// so each id is set in one place and used for the delete, insert and lookups.
		Job job = new Job();
		job.put("Netid", "usrf23");
		job.put("Emplid", "1287089");
		job.put("Position ID", "00180369");
		job.putDate("Effective Date", createDate(2014,4,28));
		job.putDate("Start Date", createDate(2014,4,28));
		job.putBoolean("Primary", true);
		job.put("Worker Type", "EE");
		job.put("Employee Type", "Fixed Term (With Benefits)");
		job.put("Job Code", "10016");
		job.put("Job Family", "ADMIN");
		job.put("Job Family Group", "Staff");
		job.put("Job Function", "NAS - Non-Exempt Admin Support (Job Function)");
		job.put("Position Title", "Administrative Asst IV");
		job.put("Business Title", "Administrative Assistant to the Charter Day Project");
		job.put("Org ID", "PM-00119333");
		
		// Order matters: positions and org member records are removed first so that any org member
		// record listed at the end must have come from addProvisioningPosition, not from an
		// earlier run.
		String netid = job.get("Netid");
		String emplid = job.get("Emplid");
		try {
			IdMgtDB idm = getInstance();
			// A new OrgDB is loaded from the shared idm instance before any org call. The member
			// lookups and deletes that follow run on this OrgDB, not on idm.
			OrgDB orgs = new OrgDB();
			orgs.loadPropertiesFromOtherIdmDbConnection(idm);

			// delete prov positions
			idm.deleteProvisioningPositionsByNetid(netid, netidMakingThisRequest);
			// delete any related org member records
			for (OrgMemberRecord foo : orgs.getOrgMemberRecs(emplid)) {
				l.info("deleting org member: " + foo);
				// Each record is deleted under the OrgDB's own application code, read through
				// orgs.getApplicationCode for each record in the loop.
				orgs.deleteOrgMember(foo, orgs.getApplicationCode());
			}
			// then create prov position
			idm.addProvisioningPosition(netid, emplid, job, netidMakingThisRequest);
			l.info("Job apparently inserted for [" + netid + "]");
			
			// as a spot check, verify we got what we believe we got
			for (Job foo : idm.getProvisioningPositions(netid)) {
				l.info(foo);
			}
			
			// finally, is there a new org member rec?
			for (OrgMemberRecord foo : orgs.getOrgMemberRecs(emplid)) {
				l.info(foo);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	@Test
	public void manualLookupProvisioningRecord() {
		String netid = "usre59"; 
		try {
			IdMgtDB idm = getInstance();
			ProvisioningRecord rec = idm.getProvisioningRecord(netid);
			l.info(rec);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	@Test
	public void manualLookupEntitlementsOptin() {
		try {
			IdMgtDB idm = getInstance();

			// Each opt-in entitlement is logged as netid, entitlement name and add date.
			ArrayList<Entitlement> foo = idm.lookupEntitlementsOptin("usre59");
			for (Entitlement ent : foo) {
				l.info(ent.getNetID()+", "+ent.getEntitlement()+", "+ent.getAddDate());
			}

		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Run by hand: writes an empty list of entitlements.
	 */
	public void manuallyWriteEntitlements() {
		String netid = "tst20140908002511";
		try {
			IdMgtDB idm = getInstance();
			List<String> newEntitlements = new ArrayList<String>();
			// Writes an empty list for this netid; what happens to entitlements already stored for
			// it depends on writeEntitlements.
			idm.writeEntitlements(netid,  newEntitlements);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void lookupAffiliations() {
		
		// Unlike the earlier tests, ok starts true and is cleared only when the lookup throws. The
		// list is set to an empty one beforehand so the logging loop still runs, doing nothing,
		// after a failure.
		boolean ok = true;
		String netID = "usrb1";
		ArrayList<AffiliationRecord> affiliations = new ArrayList<AffiliationRecord>();
		try {
			IdMgtDB idm = getInstance();
			affiliations = idm.lookupAffiliations(netID);
		} catch (Exception e) {
			unexpectedException(e);
			ok = false;
		}
    for (Iterator<AffiliationRecord> it = affiliations.iterator(); it.hasNext();) {
      l.info(it.next().getAffiliation());
    }
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupEntitlements() {
		
		boolean ok = true;
		String netID = "usrb1";
		ArrayList<Entitlement> entitlements = new ArrayList<Entitlement>();
		try {
			IdMgtDB idm = getInstance();
			entitlements = idm.lookupEntitlements(netID);
		} catch (Exception e) {
			unexpectedException(e);
			ok = false;
		}
    for (Iterator<Entitlement> it = entitlements.iterator(); it.hasNext();) {
      l.info(it.next().getEntitlement());
    }
		Assert.assertTrue(ok);
	}

	@Test
	public void lookupEntitlementsForAffiliation() {
		
		boolean ok = true;
		String affiliation = "academic";
		List<String> entitlements = new ArrayList<String>();
		try {
			IdMgtDB idm = getInstance();
			// The result is a list of entitlement name strings, logged as
			// "affiliation:entitlement" pairs.
			entitlements = idm.lookupEntitlementsForAffiliation (affiliation);
		} catch (Exception e) {
			unexpectedException(e);
			ok = false;
		}
    for (Iterator<String> it = entitlements.iterator(); it.hasNext();) {
      l.info(affiliation+":"+it.next());
    }
		Assert.assertTrue(ok);
	}

	@Test
	public void addAllEntitlements() {
		
		boolean ok = true;
		String netID = "usrb1";
		try {
			IdMgtDB idm = getInstance();
			// Writes entitlements for usrb1 without reading them back; only a thrown exception
			// fails this test.
			idm.addAllEntitlements(netID);
		} catch (Exception e) {
			unexpectedException(e);
			ok = false;
		}
		Assert.assertTrue(ok);
	}

	

	@Test
	public void lookupUndergradAdmitTypeByEmplid() {

		IdMgtDB idm = null;
		try {
			idm = getInstance();

			// Each emplid in this array is looked up in turn. Nothing is asserted; the admit types
			// are only logged.
			String [] emplidsToLookup = {
					"1026737",
					"2487174",
					"2678466",
					"2871227",
					"3064178",
					"3109405",
					"3115527",
					"3130628",
					"3139221",
					"3378207",
					"3527392",
					"3531878",
					"3645530",
					"3685515",
					"3694477",
					"3701938",
					"3709324",
					"3737160",
					"3754864",
					"3778652",
					"3812355",
					"3827136",
					"3830829",
					"3926320",
					"3937028",
					"3939077",
					"3939091",
					"3939117",
					"3939205",
					"3942189",
					"3942412",
					"3943700",
					"3954520",
					"3954551",
					"3954557",
					"3954566",
					"3955924",
					"3955926",
					"3955929",
					"3956158",
					"3956162",
					"3956165",
					"3956166",
					"3956167",
					"3956168",
					"3956177",
					"3956178",
					"3956181",
					"3957140",
					"3957141",
					"3957150",
					"3957151",
					"3957172",
					"3957176",
					"3957261",
					"3957262",
					"3957264",
					"3957266",
					"3957362",
					"3957377",
					"3957380"};
			String admitType;
			// One persistent connection is opened for the whole loop, and the finally block closes
			// it whether a lookup succeeds or throws.
			idm.persistentConnect();
			for (String emplid : emplidsToLookup) {
				admitType = idm.lookupUndergradAdmitTypeByEmplid(emplid);
				l.info(" "+emplid + " "+admitType);
			}
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			idm.persistentClose();
		}
	}

	public void lookupAppIdActivationDate() {
	
		boolean bResult = false;
		String sAppId = "app11-yyz9";
		IdMgtDB idm = getInstance();
		try {
			Timestamp sDate = idm.lookupAppIdActivationTs(sAppId);
			l.info(sAppId + " activated on: " + sDate);
			bResult = true;
		} catch (Exception e) {
			// The exception is passed to the logger as the message object, and bResult stays
			// false, so the assertion fails.
			l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}

	
	/**
	 * Lists the people due for an employee postal fallback.
	 */
	@Test
	public void lookupEmployeePostalFallbackPeople() {
  	boolean bResult = false;
  	IdMgtDB idm = getInstance();
		try {
			// The returned set holds netids only; its size is logged first and then each netid.
			Set<String> netids = idm.lookupEmployeePostalFallbackPeople();
			l.info("postal fallback list size: "+netids.size());
			for (String thisNetid : netids) {
				l.info(thisNetid);
			}
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
  /**
   * Tests the lookupPostalFallbackHistoryAll() function.
   */
  public void lookupPostalFallbackHistoryAll() {
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      HashSet<String> hsNetId = idm.lookupPostalFallbackHistoryAll();
      for (String sNetId : hsNetId) {
        l.info(sNetId);
      }
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the createStudentPostalQEntry function by creating an entry for testing.
   */
  @Test
  public void createPostalQEntry() {
    String sNetId = "usre59";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // Inserts a postal queue row for usre59 with fixed term and code strings and usre59 as the
      // requester, so each run adds or attempts another entry for that netid.
      idm.createStudentPostalQEntry(sNetId, "2489", "MQ", "usre59");
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the markStudentProcessedInPostalQ function.
   */
  public void markProcessedInPostalQ() {
    String sNetId = "usrn23";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // Marks usrn23 as processed in the postal queue; nothing is read back to confirm it.
      idm.markStudentProcessedInPostalQ(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the lookupStudentPostalQAll() function.
   */
  @Test
  public void lookupPostalQAll() {
    boolean bResult = false;
    ArrayList<PostalQInfo> entries = new ArrayList<PostalQInfo>();
    IdMgtDB idm = getInstance();
    try {
      // The returned list replaces the empty one, and each entry prints itself through dump.
      entries = idm.lookupStudentPostalQAll();
      l.info("Postal queue entries: "+entries.size());
      for (PostalQInfo info : entries) {
        info.dump();
      }
          
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the lookupStudentPostalQUnProcessedByTerm() function.
   */
  @Test
  public void lookupPostalQUnProcessed() {
    boolean bResult = false;
    String sTerm = "2489";
    ArrayList<PostalQInfo> entries = new ArrayList<PostalQInfo>();
    IdMgtDB idm = getInstance();
    try {
      // Only the unprocessed entries for term "2489" are returned, so entries added by
      // createPostalQEntry show up here until markStudentProcessedInPostalQ is run for them.
      entries = idm.lookupStudentPostalQUnProcessedByTerm(sTerm);
	  l.info("Unprocessed postal queue entries for term[" + sTerm + "]: "+entries.size());
      for (PostalQInfo info : entries) {
        info.dump();
      }
          
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the lookupStudentPostalQAllByNetId() function.
   */
  @Test
  public void lookupPostalQAllByNetId() {
    String sNetId = "usre59";
    boolean bResult = false;
    ArrayList<PostalQInfo> entries = new ArrayList<PostalQInfo>();
    IdMgtDB idm = getInstance();
    try {
      entries = idm.lookupStudentPostalQAllByNetId(sNetId);
      l.info("Postal queue entries for ["+sNetId+"]: "+entries.size());
      for (PostalQInfo info : entries) {
        info.dump();
      }
          
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the lookupTenDayFolksFromTmDb() function.
   */
  @Test
  public void lookupTenDayFolksFromTmDb() {
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // The set of netids comes back from one call; its size is logged before the individual
      // netids.
      Set<String> alNetId = idm.lookupTenDayFolksFromTmDb();
      l.info("Records: " + alNetId.size());
      for (String sNetId : alNetId) {
        l.info(sNetId);
      }
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  /**
   * Tests the lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm() function.
   */
  @Test
  public void lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm() {
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    String term = "2538";
    try {
      // Same pattern as lookupTenDayFolksFromTmDb, but filtered by the given term string.
      Set<String> alNetId = idm.lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm(term);
      l.info("Records: " + alNetId.size());
      for (String sNetId : alNetId) {
        l.info(sNetId);
      }
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }


  /**
   * Sorts each netid from lookupTenDayFolksFromTmDb through a chain of checks. For example, a
   * netid whose term is "2468", which is missing from the postal queue set and the fallback
   * history set and is not activated, is logged with Needs postal true.
   */
  public void lookupTenDayFallbackFolks() {
    boolean bResult = false, bInPostalQ = false, bInPostalFallback = false, bNeedsPostal = false, bActivated = false;
        
    String sTerm = "2468";
    IdMgtDB idm = getInstance();
    try {
      // Keeps one connection open across the many lookups below; the finally block closes it.
      idm.persistentConnect();

      // Collects every postal queue netid into a set once, so each check in the loop is a contains
      // call instead of another query.
      HashSet<String> hsNetId = new HashSet<String>();
      ArrayList<PostalQInfo> alPqi = idm.lookupStudentPostalQAll();
      for (Iterator<PostalQInfo> itPqi = alPqi.iterator(); itPqi.hasNext();) {
        PostalQInfo pqi = itPqi.next();
        hsNetId.add(pqi.getNetId());
     	l.info("PostalQ: " + pqi.getNetId());
      }
      
      // The fallback history set is also loaded once, before the loop.
      HashSet<String> hsNetIdPf = idm.lookupPostalFallbackHistoryAll();

      Set<String> alNetId = idm.lookupTenDayFolksFromTmDb();
      l.info("Checking NetIDs: " + alNetId.size());
      for (Iterator<String> it = alNetId.iterator(); it.hasNext();) {
        // All four flags are reset for each netid so values from the previous netid cannot appear
        // in this netid's log line.
        bInPostalQ = false; bInPostalFallback = false; bNeedsPostal = false; bActivated = false;

        String sNetId = it.next();
        // getTerm is called on the result straight away, so a null ProvTermInfo ends the whole
        // loop in the catch and leaves bResult false.
        ProvTermInfo pti = idm.lookupEmpIdProvForTermEntry(sNetId);
        String sTermQ = pti.getTerm();
        // Calling equals on the constant means a null term from ProvTermInfo takes the else branch
        // instead of throwing.
        if (sTerm.equals(sTermQ)) {
          bInPostalQ = hsNetId.contains(sNetId);
          if (!bInPostalQ) {
            bInPostalFallback = hsNetIdPf.contains(sNetId);
            if (!bInPostalFallback) {
              // Reached only when the netid is in neither set, so the activation query runs only
              // for netids that are still candidates.
              bActivated = idm.isActivatedFallOrSummer2010(sNetId);
              if (!bActivated) {
                bNeedsPostal = true;
              }
            }
          }
 			 l.info("NetId: " + sNetId + ", term: " + sTermQ + ", PostalQ: " + bInPostalQ + ", Postal fallback: " + bInPostalFallback + ", activated: " + bActivated + ", Needs postal: " + bNeedsPostal);
        } else {
          l.info("NetId: " + sNetId + ", term: " + sTermQ);
        }
      }
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    } finally {
      idm.persistentClose();
    }

    Assert.assertTrue(bResult);
  }

  public void createPostalFallbackHistoryEntry() {
    String sNetId = "usri729";
    String sTerm = "2433";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // Adds a fallback history row for this netid and term; lookupPostalFallbackHistoryAll should
      // then include the netid.
      idm.createPostalFallbackHistoryEntry(sNetId, sTerm);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  public void createGoogleAppsEmailStateRecord() {
    String sNetId = "usrh10";
    String sEmpId = "";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // Creates the email state record for usrh10; setGoogleAppsEmailState below then works on
      // that same netid.
      idm.createGoogleAppsEmailStateRecord(sNetId, sEmpId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  public void setGoogleAppsEmailState() {
    String sNetId = "usrh10";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      idm.setGoogleAppsEmailState(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  public void deleteGoogleAppsEmailStateRecord() {
    String sNetId = "usrj65";
    boolean bResult = false;
    IdMgtDB idm = getInstance();
    try {
      // Deletes the state record for usrj65, the netid that IsProvForGoogleApps checks, so running
      // this changes that test's logged result.
      idm.deleteGoogleAppsEmailStateRecord(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  public void lookupActivationDate() {
    boolean bResult = false;
    String sNetId = "usrk67";
    IdMgtDB idm = getInstance();
    try {
      // The activation date comes back as a String and is logged as returned.
      String sDate = idm.lookupActivationDate(sNetId);
      l.info(sNetId + " activated on: " + sDate);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }
	
  public void lookupAssociatesAll() {
    boolean bResult = false;
    int iTotal = 0;
    IdMgtDB idm = getInstance();
    try {
      // iTotal counts emplids as they are logged. The total is printed after the try, so a failed
      // lookup still reports 0 or a partial count.
      ArrayList<String> alPsi = idm.lookupAssociatesAll();
      String sEmpId;
      for (Iterator<String> it = alPsi.iterator(); it.hasNext();) {
        sEmpId = it.next();

        l.info(sEmpId); iTotal++;
      }
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }

    l.info("Total associates: " + iTotal );

    Assert.assertTrue(bResult);
  }

  public void createCmailProvEntry() {
    boolean bResult = false;
    String sNetId = "usrg22";
    String sEmpId = "1292853";
    String sFirstName = "Pat";
    String sLastName = "Sample";
    String sNetIdMakingThisRequest = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // Creates a provisioning record from fixed netid, emplid and name values, with usrh10
      // recorded as the requester.
      idm.createCmailProvRecord(sNetId, sEmpId, sFirstName, sLastName, sNetIdMakingThisRequest);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void deleteEmpIdProvForTermEntry() {
    boolean bResult = false;
    String sNetId = "usrl36";
    IdMgtDB idm = getInstance();
    try {
    				
      // Removes the term entries for usrl36, the plural counterpart of the single-entry lookup in
      // the next method.
      idm.deleteEmpIdProvForTermEntries(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void lookupEmpIdProvForTermEntry() {
    boolean bResult = false;
    String sNetId = "usrm77";
    IdMgtDB idm = getInstance();
    try {
      // dump is called on the result straight away, so a null ProvTermInfo fails the test through
      // the catch.
      ProvTermInfo pti = idm.lookupEmpIdProvForTermEntry(sNetId);
      pti.dump();
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void createEmpIdProvForTermEntry() {
    boolean bResult = false;
    String sEmpId = "1291006";
    String sTerm = "2447";
    String sNetId = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // Arguments go in the order emplid, term, netid, which differs from the netid-first order of
      // most other calls in this class.
      idm.createEmpIdProvForTermEntry(sEmpId, sTerm, sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void createNetIdHistoryEntry() {
    boolean bResult = false;
    String sEmailAddr = "yyz25@school.example";
	String sAdTx = "1-555-555-0100";
	String sTerm = "2412";

	// The PersonInfo is built before the try, so an exception from lookupInfoByEmpIdMock escapes
	// this method instead of being logged.
	PeopleSoft ps = new PeopleSoft();
	PersonInfo si = ps.lookupInfoByEmpIdMock("990000099");
    // Taken from the current clock, so each run writes a history entry with a different timestamp.
    Timestamp ts = new Timestamp(System.currentTimeMillis());

    IdMgtDB idm = getInstance();
    try {
      // The postal argument comes from the PersonInfo rather than a constant, so it depends on
      // what lookupInfoByEmpIdMock returns for that emplid.
      idm.createNetIdHistoryEntry("C", si, "unittest", "student", 
      		sTerm, sEmailAddr, si.getAdmissionsNetidAcPostal(), true, sAdTx, ts);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void lookupNetIdHistoryEntries() {
    boolean bResult = false;
    String sNetId = "usre59";
    IdMgtDB idm = getInstance();
    try {
      // Despite the method name, a single String is returned and logged.
      String sDate = idm.lookupNetIdHistoryEntry(sNetId);
      l.info(sNetId + ": " + sDate);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }
	
  public void deleteNetIdHistoryEntries() {
    boolean bResult = false;
    String sNetId = "yyz49";
    IdMgtDB idm = getInstance();
    try {
    				
      idm.deleteNetIdHistoryEntries(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void lookupAppIdByEmailPs() {
    boolean bResult = false;
    String sEmail = "applicant1@mail.example";
    IdMgtDB idm = getInstance();
    try {
      // Looks up the app id for an email address and logs it; any value, even null, counts as a
      // pass.
      String sAppId = idm.lookupAppIdByEmailPs(sEmail);
      l.info(sAppId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }


  public void lookupAppIdByEmail() {
    boolean bResult = false;
    String sEmail = "applicant2@mail.example";
    
    IdMgtDB idm = getInstance();
    try {
      String sAppId = idm.lookupAppIdByEmail(sEmail);
      // Stricter than the neighbouring tests: passing needs a non-null, non-empty app id, not just
      // a call that completes.
      if ((sAppId != null) && (sAppId.length() > 0)) {
      	l.info(sAppId);
      	bResult = true;
      }
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

	public void lookupAssociatesNew() {
	    boolean bResult = false;
	    int iTotal = 0;

	    IdMgtDB idm = getInstance();
	    try {
	        // Same counting pattern as lookupAssociatesAll, but here the total is logged inside
	        // the try, after the loop.
	        ArrayList<String> alEmpId = idm.lookupNewAssociateList();
	        for (String sEmpId : alEmpId) {
	        		iTotal++;
	            l.info(sEmpId);
	        }
	        bResult = true;
	        l.info("Total: " + iTotal);
	    } catch (Exception e) {
	        l.error(e);
	    }
	        
	    Assert.assertTrue(bResult);
	}
	
	@Test
	public void lookupNewStudentsAll() {
		boolean bResult = false;
		String sTerm = "2552";
		
		IdMgtDB idm = getInstance();
		try {
			// The list is for term "2552"; its size is logged, then each emplid through an
			// explicit Iterator.
			ArrayList<String> alEmplids = idm.lookupNewStudentList(sTerm);
			l.info("number of emplids found for term "+sTerm+": "+alEmplids.size());
			Iterator<String> it = alEmplids.iterator();
			while (it.hasNext()) {
				l.info(it.next());
			}
		    bResult = true;
		} catch (Exception e) {
		    l.error(e);
		}
		
		Assert.assertTrue(bResult);
	}

  @Test
  public void IsProvForGoogleApps() {
    boolean bResult = false;
    String sNetId = "usrj65";
    boolean bIsInCmailDb = false;
    
    IdMgtDB idm = getInstance();
    try {
      // Whether the netid is provisioned is only logged; the test passes for both true and false.
      bIsInCmailDb = idm.isProvisionedForGoogleApps(sNetId);
      l.info(sNetId+". Has entry in IdM Cmail DB? " + bIsInCmailDb);
      bResult = true;
    } catch (Exception e) {
        l.error(e);
    }

    Assert.assertTrue(bResult);
  }

  public void lookupAppIdHistoryTs() {
    boolean bResult = false;
    String sAppId = "app11-usrr35";

    IdMgtDB idm = getInstance();
    try {
      // The history timestamp is logged as returned, with no check for null.
      Timestamp ts = idm.lookupAppIdHistoryTs(sAppId);
        l.info(ts);
        bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
   		
    Assert.assertTrue(bResult);
  }

  @Test
  public void createAppIdActivationHistoryEntry() {
    boolean bResult = false;
    String sAppId = "app12-usrh10";
    IdMgtDB idm = getInstance();
    try {
      // Annotated @Test and writes an activation history row on every run for this app id.
      idm.createAppIdActivationHistoryEntry(sAppId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void createAppIdHistoryEntry() {
    boolean bResult = false;
    String sAppId = "app12-usrh10";
    String sEmpId = "1291006";
    String sEmailAddr = "staff1@mail.example";
    String sNetIdMakingThisRequest = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // Writes a history entry that links this app id, emplid and email, with usrh10 as the
      // requester.
      idm.createAppIdHistoryEntry(sAppId,sEmpId,sEmailAddr,sNetIdMakingThisRequest);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
      Assert.assertTrue(bResult);
  }

  public void deleteAppIdHistoryEntries() {
    boolean bResult = false;
    String sAppId = "app11-usrs10";
    IdMgtDB idm = getInstance();
    try {
      				
      // Removes every history entry for this app id.
      idm.deleteAppIdHistoryEntries(sAppId);
        bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  public void createAppIdMapEntry() {
    boolean bResult = false;
    String sAppId = "app10-usrq566";
    String sNetId = "usrq566";
    String sEmpId = "9102673";
    boolean bAppIdOnly = true;

    IdMgtDB idm = getInstance();
    try {
      // bAppIdOnly is passed as true; the map entry holds this app id, emplid and netid.
      idm.createAppIdMapEntry(sAppId, sEmpId, sNetId, bAppIdOnly);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  public void lookupAppIdInMapByAppId() {
    boolean bResult = false;
    String sAppId = "app10-usrh10";

    IdMgtDB idm = getInstance();
    try {
      AppIdMapInfo ami = idm.lookupAppIdMapInfoByAppId(sAppId);
      // dump is called on the result straight away, so a null AppIdMapInfo fails the test through
      // the catch.
      ami.dump();
      bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
   		
    Assert.assertTrue(bResult);
  }

  public void lookupAppIdInMapByNetId() {
    boolean bResult = false;
    String sNetId = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // The same map lookup keyed by netid; usrh10 matches the netid part of the app id used in
      // lookupAppIdInMapByAppId.
      AppIdMapInfo ami = idm.lookupAppIdMapInfoByNetId(sNetId);
      ami.dump();
      bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
   		
    Assert.assertTrue(bResult);
  }


  public void deleteAppIdMapEntry() {
    boolean bResult = false;
    String sNetId = "usrh10";
    IdMgtDB idm = getInstance();
    try {
      // Deletes the map entry by netid, so the two map lookups above fail afterward until
      // createAppIdMapEntry or another insert restores a row.
      idm.deleteAppMapIdEntry(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  public void updateAppIdMap() {
    boolean bResult = false;
    String sNetId = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // Updates the map by netid, and updateAppIdMapEntry below does the same by app id.
      idm.updateAppIdMapByNetId(sNetId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  public void updateAppIdMapEntry() {
    boolean bResult = false;
    String sAppId = "app10-usrh10";

    IdMgtDB idm = getInstance();
    try {
        idm.updateAppIdMapByAppId(sAppId);
        bResult = true;
    } catch (Exception e) {
        l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  public void createNetIdActivationLogEntry() {
    boolean bResult = false;
    String sNetId = "usrh10";

    IdMgtDB idm = getInstance();
    try {
      // Passes a boolean as the third argument, whereas createNetIdActivationLogEntryWithMethod
      // passes null and then an enum constant.
      idm.createNetIdActivationLogEntry(sNetId, true, true);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
    Assert.assertTrue(bResult);
  }

  /**
   * Must be run manually: hits the database issue insert method(s).
   */
  public void createNetIdActivationLogEntryWithMethod() {
    boolean bResult = false;
    String sNetId = "usre59";
    IdMgtDB idm = getInstance();
    try {
      // Two log entries are written per run, the first with no method and the second with the KBA
      // method.
      idm.createNetIdActivationLogEntry(sNetId, true, null);
      idm.createNetIdActivationLogEntry(sNetId, true, IdMgtDB.NetidActivationMethod.KBA);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
		
    Assert.assertTrue(bResult);
	}

	/**
	 * Confirm that lookupInternalAffiliations works.
	 * 
	 * @throws Exception
	 */
	@Test
	public void manuallyLookupInternalAffiliations() throws Exception {
		String netid = "usro17";
		IdMgtDB idm = getInstance();
		// Declares throws Exception and has no try, so any failure from the lookup fails the test
		// directly.
		ArrayList<AffiliationRecord> list = idm.lookupInternalAffiliations(netid);
		l.info("idmdb data of record affiliations for " + netid);
		for (AffiliationRecord foo : list) {
			l.info(foo);
		}
	}
	
	/**
	 * Meant to be run manually: confirms checking connection
	 * doesn't throw exception.
	 */
	public void checkConnectionAndCloseIfBad() {
		
		try {
			Stopwatch timer = new Stopwatch();
			IdMgtDB idm =  getInstance();
			// Each phase sleeps dt after each of n pings, so it takes at least 10 × 700 = 7000 ms;
			// time beyond that is the cost of the pings.
			long dt = 700L;
			int n   =  10;
			// Both timeouts are set before the first ping and stay on the shared instance for any
			// tests that run afterward.
			idm.setConnectTimeoutMillis(500L);
			idm.setReadTimeoutMillis(500L);

			timer.tic();
			for (int i=0; i<n; i++) {
				l.info("ping: " + idm.ping());
				Thread.sleep(dt);
			}
			l.info(n+" non-persistent pings in " + timer.toc() + " ms");


			// The middle phase runs between persistentConnect and persistentClose, so its total
			// can be compared with the two non-persistent phases around it.
			idm.persistentConnect();
			timer.tic();
			for (int i=0; i<n; i++) {
				l.info("ping: " + idm.ping());
				Thread.sleep(dt);
			}
			l.info(n+" persistent pings in " + timer.toc() + " ms");
			idm.persistentClose();
			
			timer.tic();
			for (int i=0; i<n; i++) {
				l.info("ping: " + idm.ping());
				Thread.sleep(dt);
			}
			l.info(n+" non-persistent pings in " + timer.toc() + " ms");
				
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	/**
	 * Package-visible and static so other code can reuse it. Each call makes new Date objects,
	 * which DateFormatConverter.truncate then processes, and End Date is stored explicitly as
	 * null.
	 */
	static Job getSampleDummyJob() {
		Job job = new Job();
		job.putBoolean("Primary", true);
		job.putDate("Effective Date", DateFormatConverter.truncate(new Date()));
		job.putDate("Start Date", DateFormatConverter.truncate(new Date()));
		job.putDate("End Date", null);
		job.put("Job Code", "99999");
		job.put("Job Family", "IT");
		job.put("Position ID", "00199999");
		job.put("Position Title", "Sisyphusian Rock Pusher III");
		job.put("Business Title", "Sisyphusian Rock Pusher III");
		job.put("Job Family Group", "Staff");
		job.put("Job Function", "JOB_CLASSIFICATION-6-297");
		job.put("Job Profile", "11492");
		job.put("Employee Type", "Regular");
		job.put("Worker Type", "EE");
		job.put("Org ID", "PM-00138829");
		job.put("Org Name", "CIO - CIT INFRASTRUCTURE");
		return job;
	}
	
	@Test
	public void lookupSponsoredNetidAppDbInfoByFormId() throws NotFoundException, Exception {
		// Uses the instance field directly instead of getInstance, so it depends on setUp having
		// built it; otherwise this line throws NullPointerException.
		PersonInfo info = instance.lookupSponsoredNetidAppDbInfoByFormId(146056);
		l.info(info.allToString());
	}
	
	@Test
	public void manuallyLookupSponsoredNetid() throws NotFoundException, Exception {
		PersonInfo info = instance.lookupSponsoredNetidAppDbInfoByNetid("usrp773");
		l.info(info.allToString());
	}

	/**
	 * Builds the shared instance before any test, so a configuration error shows up as a
	 * class-level failure from Assert.fail.
	 */
	@BeforeClass
	public static void setUp() {
		// called at the start of each test class
		// (here, test:  IdMgtDBTest)
		// this is a static method; needed by the 
		// @BeforeClass annotation
		getInstance();
	}
	
	/**
	 * Skips finish when no instance was ever built, for example when setUp failed.
	 */
	@AfterClass 
	public static void cleanUpAtEndOfTests() {
		// called at the very end of the last test in this test class
		// (here, test IdMgtDBTest)
		// this is a static method; needed by the
		// @AfterClass annotation
		
		if (instance != null) {
			instance.finish();
		}
	}
	
	/**
	 * The first call reads /unit-test.properties through Config and hands its properties to a new
	 * IdMgtDB; later calls return the same object. The instance is assigned before setProperties,
	 * so if setProperties throws, later calls return that object without retrying the setup.
	 */
	private static IdMgtDB getInstance() {
		if (instance == null) {

			try {
				Config c = new Config("/unit-test.properties");
				instance = new IdMgtDB();
				instance.setProperties(c.getProperties());
			} 
			catch (Exception ex) {
				Assert.fail("unable to getInstance(): " + ex);
			}

		}
		return instance;

	}
  
}
