package unit.test;

import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.newnetid.NewNetIdInfo;
import edu.nornedor.cit.idm.newnetid.StudentProvisioner;

import org.junit.Assert;
import org.junit.Test;

public class StudentProvisionerTest extends TestCase {

	// configured user making requests from external batch interface,
	// defined here for use in all tests
	final String netidMakingThisRequest = "unittest";

	@Test
	public void provJerryWhoIsStaff() {
		String emplid = "1026737";
		// setting our effective/registration term to a future term shouldn't matter for this student, because
		// in addition to being marked as a student he's also staff, so he should start getting full affiliations now
		String sTerm = "2545";
		try {
			StudentProvisioner p = getInstance();
			PersonInfo pi = p.getLookup().lookupPersonInfoByEmplid(emplid);
			// Every test passes the shared requester netid except manuallyProvStudent, which uses
			// its own.
			NewNetIdInfo ni = p.provisionStudent(pi, sTerm, netidMakingThisRequest);
			ni.dump();
			// Same emplid and term as provJerryWhoIsTmaStudent; only the affiliations differ, so
			// no notification and no activation code here depend on the staff affiliation being
			// present.
			Assert.assertEquals(false, ni.isNotify());
			Assert.assertEquals(true, ni.isTmEnabled());
			Assert.assertEquals(true, ni.isEmailEnabled());
			Assert.assertEquals(false, ni.isShibEnabled());
			Assert.assertEquals(null, ni.getActivationCodeInfo());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void provJerryWhoIsTmaStudent() {
		String emplid = "1026737";
		// setting our effective/registration term to a future term shouldn't matter for this student, because
		// in addition to being marked as a student he's also staff, so he should start getting full affiliations now
		String sTerm = "2545";
		try {
			StudentProvisioner p = getInstance();
			PersonInfo pi = p.getLookup().lookupPersonInfoByEmplid(emplid);
			// this user is a staff member, so blow away their affiliations and replace them with a student affiliation
			pi.put("Affiliations", new Attribute());
			pi.addAffiliation("student");			
			NewNetIdInfo ni = p.provisionStudent(pi, sTerm, netidMakingThisRequest);
			ni.dump();
			// With staff removed, the same person now expects a notification, a uuid longer than
			// one character and an activation code.
			Assert.assertEquals(true, ni.isNotify());
			Assert.assertEquals(true, ni.isTmEnabled());
			Assert.assertTrue(ni.getUuid().length() > 1);
			Assert.assertEquals(true, ni.isEmailEnabled());
			Assert.assertEquals(false, ni.isShibEnabled());
			Assert.assertTrue(ni.getActivationCodeInfo() != null);
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public void provShibStudent() {
		String emplidOfSomeoneWhoHasShibIdInPs = "3473600";
		String thatGuysShibId = "51441011";
		String sTerm = "2524";
		try {
			StudentProvisioner p = getInstance();
			PersonInfo pi = p.getLookup().lookupPersonInfoByEmplid(emplidOfSomeoneWhoHasShibIdInPs);
			NewNetIdInfo ni = p.provisionStudent(pi, sTerm, netidMakingThisRequest);
			String netid = pi.getNetid();
			try {
			ni.dump();
			// Built only so its getId() can be compared with the provider picked for the student.
			ShibNetidActivationIdentityProvider collegeNetIDP = new ShibNetidActivationIdentityProvider("COLLEGENET","","");
			Assert.assertEquals(true, ni.isNotify());
			Assert.assertEquals(true, ni.isShibEnabled());
			Assert.assertEquals(collegeNetIDP.getId(), ni.getShibIdp().getId());
			Assert.assertEquals(true, ni.isEmailEnabled());
			// The Shib path expects an empty uuid and no activation code, the reverse of the
			// student path above.
			Assert.assertEquals(0, ni.getUuid().length());
			Assert.assertEquals(null, ni.getActivationCodeInfo());
			// If any assertion fails, the AssertionError is not caught by the Exception handler,
			// but the finally block below still removes the eligibility row.
			Assert.assertEquals(thatGuysShibId, p.getIdmDbForTestingOnly().lookupShibActivationEligibilityByNetid(netid).getExternalId());
			} finally {
			// remove that student record we added so this test will continue to pass when run repeatedly on the same data
			p.getIdmDbForTestingOnly().deleteAllShibActivationEligibilityByNetid(netid);
			}
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public void provStudentOrig() {
		String sEmpId="1026737";
		String sTerm="2489";
		
		try {
			StudentProvisioner p = getInstance();
			p.setTestMode(true);
			PersonInfo pi = p.getLookup().lookupPersonInfoByEmplid(sEmpId);
			NewNetIdInfo ni = p.provisionStudent(pi, sTerm, netidMakingThisRequest);
			ni.dump();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	

	public void manuallyProvStudent() {
		String emplid = "1026737";
		// setting our effective/registration term to a future term shouldn't matter for this student, because
		// in addition to being marked as a student he's also staff, so he should start getting full affiliations now
		String sTerm = "2545";
		String sNetIdMakingThisRequest = "usr59";
		try {
			StudentProvisioner p = getInstance();
			PersonInfo pi = p.getLookup().lookupPersonInfoByEmplid(emplid);
			NewNetIdInfo ni = p.provisionStudent(pi, sTerm, sNetIdMakingThisRequest);
			ni.dump();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}

	
	@Test
	public void pingAll() {
		try {
			StudentProvisioner p = getInstance();
			p.ping();
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void lookupPostalOverrideInfo() {
		try {
			StudentProvisioner p = getInstance();
			String netid = "tst40"; // has postal address override
			NewNetIdInfo nni = p.lookupPostalOverrideInfo(netid);
			PersonInfo pi = nni.getSuperInfo();
			l.info(pi.allToString());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	public StudentProvisioner getInstance() {
		try {
			StudentProvisioner p = new StudentProvisioner("/unit-test.properties");
			// Every instance from this helper runs in test mode; provStudentOrig sets it again.
			p.setTestMode(true);
			return p;
		} catch (Exception e) {
			unexpectedException(e);
			// Reached only if construction throws and the call above returns normally; callers
			// then get null and fail on their first method call.
			return null;
		}
	}
	
}
