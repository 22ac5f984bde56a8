/*
 * Drives the applicant-id Provision, Display and Delete classes against settings from
 * /unit-test.properties, plus two manual routines: one creates an applicant id from a cleaned-up
 * name, and one resends the creation email. Only isInAdmss and provApplicant carry @Test, so JUnit
 * 4 runs just those two; the other public methods must be invoked by hand. The flag-style tests
 * log any exception, and the flag then stays false so the final assertion fails. The three factory
 * methods turn a BadConfigException into an immediate Assert.fail.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.newappid.Delete;
import edu.nornedor.cit.idm.newappid.Display;
import edu.nornedor.cit.idm.newappid.Provision;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import org.junit.Assert;
import org.junit.Test;

public class ProvisionAppIdTest extends TestCase {

	@Test
	public void isInAdmss() {
		boolean bResult = false;
		String sEmpId = "2024275";
		Provision p = getProvisionInstance();
		try {
			// The result is only logged, so the test passes whether the lookup returns true or
			// false.
			boolean bInAdmss = p.isInAdmss(sEmpId);
			l.info("In Admss: " + bInAdmss);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	
	@Test
	public void provApplicant() {
		boolean bResult = false;
		String sEmpId = "1026737";
		String sNetIdMakingThisRequest = "abc123";

		Provision p = getProvisionInstance();
		try {
			p.provisionAppId(sEmpId, sNetIdMakingThisRequest, true, "abc123@mail.example");
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	/** Makes an applicant id from the PS record after stripping everything that's
	 * not a letter from the first, middle and last names.  Fails if a NetID already
	 * exists for the emplid.
	 */
	public void manuallyMakeApplicantidFromPsRecordButStripNonAlphaFromName() throws Exception {
		String emplid = "4452991";
		
		String applidPrefix = "app16-";
		String netidMakingThisRequest = "abc123";

		Provision p = getProvisionInstance();
		// Looked up outside the try, so a failure here propagates out of the method instead of
		// being handled.
		PersonInfo psRecord = p.getPsForTestingPurposes().lookupInfoAppIdByEmpId(emplid);
		// Finding an enabled NetID is the failure case and throws. Creation happens only in the
		// AliasNotFoundException branch.
		try {
			String existingNetid = p.getAlias().lookupNetIdByEmpIdEnabled(emplid);
			throw new Exception("NetID already exists: " + existingNetid);
		} catch (AliasNotFoundException e) {
			l.info(psRecord + "name before: " + psRecord.getName());
			Name name = psRecord.getName();
			// The regex removes every character outside A–Z and a–z, e.g. "O'Neil-Smith" becomes
			// "ONeilSmith". The cleaned names are put back into the Name taken from psRecord,
			// which is then passed to createEntryNetId.
			name.put("First", name.get("First").replaceAll("[^a-zA-Z]", ""));
			name.put("Middle", name.get("Middle").replaceAll("[^a-zA-Z]", ""));
			name.put("Last", name.get("Last").replaceAll("[^a-zA-Z]", ""));
			l.info(psRecord + "name after: " + psRecord.getName());
			String netid = p.getAlias().createEntryNetId(psRecord, netidMakingThisRequest);
			// For example, prefix "app16-" with netid "xy12" gives "app16-xy12".
			String applid = applidPrefix + netid;
			
			p.getIdm().createAppIdMapEntry(applid, emplid, netid, true);
		}
	}
	
	public void displayByAppId() {
		boolean bResult = false;
		String sAppId = "app11-stz4";  // test4appid
		Display d = getDisplayInstance();
		try {
			d.displayByAppId(sAppId);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void displayByEmpId() {
		boolean bResult = false;
		String sEmpId = "2681347";  // Emp id for IdM Dev 4, always unique
		Display d = getDisplayInstance();
		try {
			d.displayInfoByEmpId(sEmpId);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void deleteByAppId() {
		boolean bResult = false;
		String sAppId = "app11-stz4";  // test4appid
		Delete del = getDeleteInstance();
		try {
			del.deleteAllByAppId(sAppId, true);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void manuallyResendApplidProvEmailToSomeApplicants() {
		try {
			String sSubject = "Example University ApplicantID Created";
			String sReturnAddr = "applicantid-distribution@mail.example";
			Provision p = getProvisionInstance();
			Messages msgs = new Messages();
			Email em = new Email("appsmtp.mail.example", false);
			String[] applids = new String[] {
				"app14-abc123"
			};

			for (String applid : applids) {
				PersonInfo si = p.getPsForTestingPurposes().lookupInfoAppIdByAppId(applid);
				// Uses only the first email address on the record as the recipient.
				String sEmailAddr = ((EmailAddress) si.getEmails().get(0)).get("Email");
				// activation code valid for 720 hours
				ActivationCodeInfo aci = p.getAcForTestingPurposes().createEntry(applid, 720);
				String sAc = aci.getActivationCode();
				String sExpiration = aci.getExpireTsAsString();
				String sMsg = msgs.getEmailMessageAppId(applid, si.getName().get("First"), sAc, sExpiration, false);
				em.sendEmail(sEmailAddr, sSubject, sMsg, sReturnAddr);
				l.info("mail sent: " + sEmailAddr + "; " + sSubject);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	

	public Provision getProvisionInstance() {
		Provision p = null;
		try {
			// Assert.fail throws, so the return below is reached only with a constructed instance.
			p = new Provision("/unit-test.properties");
		} catch (BadConfigException e) {
			Assert.fail("getProvisionInstance(): " + e);
		}
		
		return p;
	}

	public Display getDisplayInstance() {
		Display d = null;
		try {
			d = new Display("/unit-test.properties");
		} catch (BadConfigException e) {
			Assert.fail("getDisplayInstance(): " + e);
		}
		
		return d;
	}
	
	public Delete getDeleteInstance() {
		Delete del = null;
		try {
			del = new Delete("/unit-test.properties");
		} catch (BadConfigException e) {
			Assert.fail("getDeleteInstance(): " + e);
		}
		
		return del;
	}
}
