package unit.test;

import edu.nornedor.cit.idm.batch.NewStudentNetid;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TextMessageInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.TextMessageNotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Unit and manual tests for processes around provisioning new students.
 */
public class NewStudentNetidTest extends TestCase {

	
	/**
	 * Only logs the round-trip time from ping(); any exception goes to unexpectedException.
	 */
	@Test
	public void ping () {
		try {
			NewStudentNetid obj = getInstance();
			int ms = obj.ping();
			l.info("ping: " + ms);
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * Find applicants who need to be provisioned, load them from the db and log them.
	 * The filtering and handling of various types of student are done later; they appear
	 * here as long as they have a term activated.
	 */
	@Test
	public void loadStudentEmplidsForTerm () {
		try {
			NewStudentNetid obj = getInstance();
			// Overrides the default term that getInstance() sets, so loading uses this term.
			obj.setTerm("2524");
			obj.loadStudentsWhoNeedProv();
			Set<String> list = obj.getEmplidsToProcess();
			l.info("Found " + list.size() + " emplids to prov for term " + obj.getTerm() + ": " + list);
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}


	/**
	 * No file -- log a warning but don't blow up.
	 */
	@Test
	public void emptyPostalFile () {
		try {
			NewStudentNetid obj = getInstance();
			// Passes as long as onPostalDataFile() returns without throwing, even when no postal
			// file is present.
			obj.onPostalDataFile();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * This would be used to send everyone on the postal queue to the postal queue.
	 * But don't add them twice.
	 */
	public void manuallyOnShibPostalFallbackToQueue () {
		try {
			NewStudentNetid obj = getInstance();
			obj.onShibPostalFallbackToQueue();
			// The listing uses the term the fallback ran with, so it shows that term's unprocessed
			// postal queue.
			String term = obj.getTerm();
			ArrayList<PostalQInfo> list = obj.getIdmForTesting().lookupStudentPostalQUnProcessedByTerm(term);
			l.info(list.size() + " found in postal queue:");
			for ( PostalQInfo thisOne : list ) {
				l.info(thisOne);
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	public void manuallyOnSecondShibEmailCheck () {
		try {
			NewStudentNetid obj = getInstance();
			obj.onSecondShibEmailCheck();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	public void manuallyOnSecondApplidEmailCheck () {
		try {
			NewStudentNetid obj = getInstance();
			obj.onSecondApplidEmailCheck();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}
	
	/**
	 * This would be used to send everyone on the postal queue to the postal queue.
	 * But don't add them twice.
	 */
	public void manuallyOnTenDayPostalFallbackToQueue () {
		try {
			NewStudentNetid obj = getInstance();
			obj.onTenDayPostalFallbackToQueue();
			String term = obj.getTerm();
			ArrayList<PostalQInfo> list = obj.getIdmForTesting().lookupStudentPostalQUnProcessedByTerm(term);
			l.info(list.size() + " found in postal queue:");
			for ( PostalQInfo thisOne : list ) {
				l.info(thisOne);
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}
	
	public void manuallyFlushPostalQueue () {
		try {
			NewStudentNetid obj = getInstance();
			obj.onPostalQ();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}


	@Test
	public void manuallyRunOnBadFileOfEmplids () {
		try {
			NewStudentNetid obj = getInstance();
			obj.setLoadFromFile("fileOfEmplids-doesntexist.txt");
			obj.setLoadFromFileMode(true);
			obj.process();
		} catch ( Exception e ) {
			unexpectedException(e);
		}		
	}
	
	/**
	 * Do the required initialization steps then call processEmplid() which does the actual work.
	 */
	public void manuallyRunOneEmplid () {
		String emplid = "1026737";
		String term = "2573";
		try {
			NewStudentNetid obj = getInstance();
			// The term is set before processEmplid so the emplid is handled under this term rather
			// than the default from getInstance().
			obj.setTerm(term);
			obj.processEmplid(emplid);
		} catch ( Exception e ) {
			unexpectedException(e);
		}		
	}
	
	/**
	 * To test the flow of provisioning someone then the next day adding or tweaking their
	 * Peoplesoft record so they have an applicant ID, we run processPersonInfo a second time,
	 * after creating or resetting the applicant ID.
	 */
	@Test
	public void fiddleARecordToTestApplicantidDelivery () {
		String emplid = "1026737";
		String netid = "abc123";
		String term = "2545";
		String applid = "app14-abc123";
		try {
			NewStudentNetid obj = getInstance();
			obj.setTerm(term);
			PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
			// An existing applid is kept and its map entry is reset by netid. Otherwise a new map
			// entry is created and put on pi, so processPersonInfo sees it.
			if ( pi.getApplid() != null && ! pi.getApplid().isEmpty() ) {
				applid = pi.getApplid();
				l.info(pi + " - resetting existing applid: " + applid);
				obj.getIdmForTesting().resetAppIdMapByNetId(netid);
			} else {
				l.info(emplid + " " + netid + " - creating applid: " + applid);
				obj.getIdmForTesting().createAppIdMapEntry(applid, emplid, netid, true);
				pi.put("Applid", applid);
			}
			// Replaces the affiliations with just "student" and swaps in an empty Netid attribute
			// before running processPersonInfo on the record again.
			pi.put("Affiliations", new Attribute());
			pi.addAffiliation("student");
			pi.put("Netid", new Attribute());
			obj.processPersonInfo(pi);
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Do the required initialization steps then call processEmplidsInQueue() which does the actual work.
	 */
	public void manuallyRunListOfEmplids () {
		final List<String> emplids =  Arrays.asList( "3679275" );
		String term = "2524";
		try {
			NewStudentNetid obj = getInstance();
			obj.setTerm(term);
			// The queue comes from this list instead of loadStudentsWhoNeedProv(), so only these
			// emplids are processed.
			obj.setEmplidsToProcess(emplids);
			obj.processEmplidsInQueue();
			l.info(" ");
			// The follow-up passes run on the same instance after the queue. Stats are logged
			// next, and the postal data file is written last.
			obj.onSecondShibEmailCheck();
			obj.onSecondApplidEmailCheck();
			l.info(" ");
			obj.onTenDayPostalFallbackToQueue();
			obj.onShibPostalFallbackToQueue();
			obj.onPostalQ();
			l.info(" ");
			obj.logStats();
			l.info(" ");
			obj.onPostalDataFile();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * Assumes person is already in idmgt DB as a shib netid activator. Just send them 
	 * the email that tells them their one-time jwt URL.
	 */
	public void manuallySendShibEmail () {
		try {
			NewStudentNetid obj = getInstance();
			String[] emplids = { "1026737" };
			obj.setTerm("2608");
			// Every emplid here gets the email with the COLLEGENET identity provider, not a
			// provider looked up per person.
			ShibNetidActivationIdentityProvider collegenet = obj.getIdmForTesting().lookupShibIdentityProviderInfoById("COLLEGENET");
			for ( String emplid : emplids ) {
				PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
				obj.sendShibEmail(pi.getName(), pi.getNetid(), pi.getAdmissionsNetidAcEmail().getAddress(), collegenet);
				l.info("obj.sendShibEmail( " + pi.getName().getFullName() + " , " + pi.getNetid() + " , " + pi.getAdmissionsNetidAcEmail().getAddress() + " , " + collegenet + " );");
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * Provision the people for Shibboleth and send them their email.
	 * Note: people who had a previous "CE" that was then cancelled will not get reactivated; they will 
	 * not show up in the shib set and will get an error from lookupShibNetidActivtionInfoFromPeoplesoft(); 
	 * just do these as one-off's the manual way.
	 */
	public void manuallyProvForShibAndSendEmail () {
		try {
			String admitTerm = "2608";
			NewStudentNetid obj = getInstance();
			obj.setTerm(admitTerm);
			String[] emplids = { "1026737" };
			for ( String emplid : emplids ) {
				PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
				// As the method comment says, a cancelled earlier CE makes this lookup fail. The
				// catch sits outside the loop, so the remaining emplids are skipped.
				ShibNetidActivationInfo shibInfo = obj.getIdmForTesting().lookupShibNetidActivtionInfoFromPeoplesoft(pi, admitTerm);
				l.info(shibInfo);
				obj.getIdmForTesting().enableForShibNetidActivation(pi.getNetid(), emplid, shibInfo.getExternalId(), shibInfo.getVendor(), admitTerm); 						
				obj.sendShibEmail(pi.getName(), pi.getNetid(), pi.getAdmissionsNetidAcEmail().getAddress(), shibInfo.getVendor());
				l.info("obj.sendShibEmail( " + pi.getName().getFullName() + " , " + pi.getNetid() + " , " + pi.getAdmissionsNetidAcEmail().getAddress() + " , " + shibInfo.getVendor() + " );");
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}
	
	public void manuallyProvSummerCollegeStudentsForShibAndSendEmail () {
		try {
			String admitTerm = "2559";
			NewStudentNetid obj = getInstance();
			obj.setTerm(admitTerm);
			String[] emplids = { "3489944" };
			for ( String emplid : emplids ) {
				PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
				// Overwrites career, program and plan on the in-memory record so it qualifies as a
				// continuing-ed shib student. If it does not qualify, the assert stops the run
				// before any provisioning.
				pi.put("Academic Career", "UG");
				pi.put("Academic Program", "CE");
				pi.put("Academic Plan", "SMOL-SPCL");
				Assert.assertEquals(true, pi.isContinuingEdShibStudent());
				ShibNetidActivationInfo shibInfo = obj.getIdmForTesting().lookupShibNetidActivtionInfoFromPeoplesoft(pi, admitTerm);
				l.info(shibInfo);
				obj.getIdmForTesting().enableForShibNetidActivation(pi.getNetid(), emplid, shibInfo.getExternalId(), shibInfo.getVendor(), admitTerm); 						
				obj.sendShibEmail(pi.getName(), pi.getNetid(), pi.getAdmissionsNetidAcEmail().getAddress(), shibInfo.getVendor());
				l.info("obj.sendShibEmail( " + pi.getName().getFullName() + " , " + pi.getNetid() + " , " + pi.getAdmissionsNetidAcEmail().getAddress() + " , " + shibInfo.getVendor() + " );");
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}
	
	/**
	 * Re-activates returning CE students who already have netids and sends each of them an email.
	 */
	public void manuallyReactivateReturningCeStudentsAndSendEmail () throws Exception {
		String admitTerm = "2657";
		NewStudentNetid obj = getInstance();
		obj.setTerm(admitTerm);
		String[] emplids = { "1026737" };
		// Each emplid has its own try, so a failure is counted in err and the loop goes on. The
		// final assert fails the run if any emplid failed.
		int prov = 0;
		int err = 0;
		for ( String emplid : emplids ) {
			try {
				PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
				String netid = pi.getNetid();
				// For returning students only: a missing or empty netid is an error for that
				// emplid.
				if ( netid == null || netid.isEmpty() ) {
					throw new Exception("this process only applies for returning students who already have netids");
				}
				// Check peoplesoft: must have an active CE acad_prog for the term.
				IdMgtDB idm = obj.getProvForTesting().getIdmDbForTestingOnly();
				PreparedStatement ps = null; ResultSet rs = null;
				try {
					idm.connect();
					ps = idm.getConnection().prepareStatement("select * from ps_acad_prog where emplid = ? and req_term = ? and acad_prog='CE' and prog_status='AC' ");
					ps.setString(1, emplid);
					ps.setString(2, admitTerm);
					rs = ps.executeQuery();
					// Only whether a matching row exists matters. Zero rows means there is no
					// active CE program for the term.
					int numRows = 0;
					while ( rs.next() ) {
						numRows++;
					}
					if ( numRows < 1 ) {
						throw new Exception("did not find the req_term with CE and AC in peoplesoft");
					}
				} finally {
					// Runs in finally, so the statement and result set are closed even when the
					// row check throws.
					idm.closeAllForQuery(ps, rs);
				}
				// OK, we're good
				obj.getProvForTesting().provisionStudent(pi, admitTerm, "abc123");
				String from = "noreply-netid@university.example"; 
				String subj = "Your Example University NetID status"; 
				String body = "Your Example University NetID, " + netid + ", has been re-activated. " + 
					"Your next steps:" +
					"\n\n1) If you still know your NetID password, skip to step 2. If you\u2019ve forgotten it, please visit https://netid.university.example and use the \"Forgot your Password\" link to reset it. " + 
					"\n\n2) Specify where your @university.example email should be delivered by visiting https://whoiam.university.example/ " +
					"\n\nIf you have any questions or concerns about this process, please contact the Example University Information Technologies Service Desk by email at servicedesk@university.example or by telephone at 555 555-0100. " +
					"\n\nThank you. " + 
					"\n\nIdentity Management " + 
					"\nExample University Information Technologies " +
					"\n555 555-0100 " + 
					"\nservicedesk@university.example " + 
					"\nhttps://netid.university.example\n";
				obj.getProvForTesting().getEmailForTesting().sendEmail(pi.getAdmissionsNetidAcEmail().getAddress(), subj, body, from);
				l.info("sent email: " + pi.getAdmissionsNetidAcEmail().getAddress() + " " + subj);
				prov++;
			} catch ( Exception ex ) {
				l.error(emplid + " - failed: " + ex, ex);
				err++;
			}
		}
		l.info("total: " + emplids.length); 
		l.info("provisioned: " + prov); 
		l.info("errors: " + err);
		Assert.assertEquals(0, err);
	}

	/**
	 * Attempt to insert a student email entry, to be used when running requests to send an sms or postal mail. 
	 * Presumes that the student has already been provisioned.
	 */
	@Test
	@Ignore("manual run only")
	public void manuallyProvForAdtxAndSendEmail () {
		// Annotated @Ignore, so it does not run with the suite. With debug false it creates entries and
		// sends email for each listed emplid.
		boolean debug = false;
		String[] emplids = { 
				"3302316"
				};
		String admitTerm = "2664";
		String netidMakingThisRequest = "abc123";
		try {
			// With debug true, the lookups, checks and logging still run, but no entries are
			// created, no email is sent and no history is recorded.
			if ( debug ) l.warn(" -- DEBUG MODE -- (not actually doing anything) ");
			NewStudentNetid obj = getInstance();
			obj.setTerm(admitTerm); 
			String sNetId = null;
			String sEmailMessage = null;
			String sEmailAddr = null;
			// This is 90 days back in milliseconds: 90 * 86400 * 1000 = 7,776,000,000. That is
			// above Integer.MAX_VALUE (2,147,483,647), so the factors are long.
			Date recently = new Date( (new Date()).getTime() - 90L * 86400L * 1000L );
			for ( String emplid : emplids ) {
				try {
					PersonInfo pi = obj.getProvForTesting().getLookup().lookupPersonInfoByEmplid(emplid);
					sNetId = pi.getNetid();
					if ( sNetId == null || sNetId.isEmpty() ) {
						throw new Exception(pi + "no netid!");
					}
					// The person passes if either the student flag or a student directory type
					// holds.
					if ( ! ( pi.isStudent() || ( pi.getDirectoryType() != null && pi.getDirectoryType().isStudentType() ) )) {
						throw new Exception(pi + "not a student -- " + pi.getDirectoryType() + " -- " + pi.isStudent() + " -- " + pi.getPrimaryAffiliation());
					}
					// don't send if user was active in last 90 days
					Date lastActivity = obj.getProvForTesting().getLookup().lookupLastUserActivityDateByNetid(pi.getNetid());
					// A null last-activity date counts as not recently active.
					if ( lastActivity != null && lastActivity.after(recently) ) {
						throw new Exception(pi + "active recently, probably don't need to communicate: " + lastActivity);
					}
					sEmailAddr = pi.getAdmissionsNetidAcTxtPhone().getNumberWithCountryCode();
					sEmailAddr = pi.getAdmissionsNetidAcEmail().getAddress();
					// The lifetime argument is 720 (2 x 360).
					if ( ! debug ) obj.getProvForTesting().getAcdbForTesting().createEntry(pi.getNetid(), /*2 x 360 days:*/ 360 * 2);
					
					// Create an entry for this netid in the text message db
					String sUuid = null;
					// An existing text-message entry's uuid is reused.
					// TextMessageNotFoundException means no entry exists, and only then is a fresh
					// random uuid created and stored with type "ADTX".
					try {
						// check to see if one already exists
						List<TextMessageInfo> existingTmdb = obj.getProvForTesting().getTmdbForTesting().lookupByNetId(sNetId);
						sUuid = existingTmdb.get(0).getUuid();
						l.info(pi + "Existning entry in Tm Db: " + sUuid);
					} catch ( TextMessageNotFoundException nfe ) {
						// create a uuid for this user number
						UUID uuidRockOn = UUID.randomUUID();
						sUuid = uuidRockOn.toString();
						// create a tmdb entry for this netid and uuid number
						if ( ! debug ) obj.getProvForTesting().getTmdbForTesting().createEntry(sNetId, sUuid, "ADTX");
						l.info(pi + "New entry in Tm Db: " + sUuid);
					}
					
					// Send an email with the individualized link/uuid
					sEmailMessage = obj.getProvForTesting().getMessageTexts().getEmailTextMessage(sNetId, sUuid);
					if ( ! debug ) obj.getEmailForTesting().sendEmail(sEmailAddr, "Important Information About Your Example University NetID",
							sEmailMessage, "noreply-netid@university.example");

					l.info(pi + " Sent text message email to: " + sEmailAddr);

					// Record it in the student email history
					if ( ! debug ) obj.getIdmForTesting().createStudentEmailHistoryEntry(sNetId, sEmailAddr, "TM", admitTerm, netidMakingThisRequest);

				} catch ( Exception e ) {
					// A failure for one emplid is logged and the loop moves on; nothing is counted
					// or asserted.
					l.error(emplid + " -- " + e);
				}
			}
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * Do the required initialization steps then call process() which does the actual work.
	 */
	public void manuallyRunOnFileOfEmplids () {
		try {
			NewStudentNetid obj = getInstance();
			obj.setTerm("2524");
			obj.setLoadFromFile("fileOfEmplids.txt");
			obj.setLoadFromFileMode(true);
			obj.process();
		} catch ( Exception e ) {
			unexpectedException(e);
		}
	}

	/**
	 * Because main() requires -term we aren't going to test this one.
	 */
	public void manuallyRunMainNoArgs () {
		String[] args = new String[0];
		// Calls main() with no args; the method comment notes that main() requires -term.
		NewStudentNetid.main(args);
	}

	public void manuallyRunMainUnrecognizedArgs () {
		String[] args = { "--foo" };
		NewStudentNetid.main(args);
	}

	public void manuallyRunMainNoTerm () {
		// Same options as the emplid-file run below, but without -term.
		String[] args = { "--no-postal", 
				"-limit", "1",
				"-emplidfile", "fileOfEmplids.txt" };
		NewStudentNetid.main(args);
	}

	public void manuallyRunMainWithEmplidFile () {
		String[] args = { "--no-postal", 
				"-limit", "1",
				"-term", "2524",
				"-emplidfile", "fileOfEmplids.txt" };
		NewStudentNetid.main(args);
	}

	// ---------------------------------------------
	// Support stuff:

	/**
	 * Automatically waits for init. 
	 *
	 * @return instance to be used for testing
	 */
	private NewStudentNetid getInstance () {
		try {
			Config c;
			// Properties come from /unit-test.properties and are set before init(). The default
			// term "2573" is also set before init, and callers override it afterwards.
			c = new Config("/unit-test.properties");
			NewStudentNetid obj = new NewStudentNetid();
			obj.setProperties(c.getProperties());
			obj.setTerm("2573");
			// A false return from init() is turned into an exception so it goes through
			// unexpectedException; the method then returns null.
			if ( ! obj.init() ) {
				throw new Exception("init returned false during test getInstance() ");
			}
			return obj;
		} catch ( Exception e ) {
			unexpectedException(e);
			return null;
		}
	}


}
