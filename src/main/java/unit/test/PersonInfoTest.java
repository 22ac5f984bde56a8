/*
 * Exercises PersonInfo, which holds a person's names, affiliations, addresses, jobs, and academic
 * and hire fields, through JUnit tests. One group writes an object to XML or to the internal CSV
 * format, reads it back into a second object, and compares the string forms of both. The remaining
 * tests fill fields with put, putDate and the add methods, then check derived answers such as
 * exchange state, academic college, job ranking and the chosen address. setUp runs once before the
 * class and loads the affiliation factory and the special-case job codes from a database
 * configured by a properties resource. makePersonInfoWithSomeStuffInIt builds the shared sample
 * object.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Each test builds its own PersonInfo, so no object state passes between tests; only the tables
 * that setUp loads are shared.
 */
public class PersonInfoTest extends TestCase 
{
	@Test
	public void emptyObjectToXmlAndBack() {
		// pass becomes true only as the last step of the try block. The closing assertTrue
		// therefore fails the test whenever an exception skipped that step, even if
		// unexpectedException itself returns normally.
		boolean pass = false;
		try {
			PersonInfo pi1 = new PersonInfo();
			// Even a freshly built object with nothing added must produce a Document, and the
			// round trip below checks that reading it back gives the same state.
			Document pi1Xml = pi1.toXml();
			
			PersonInfo pi2 = new PersonInfo();
			pi2.loadFromXml(pi1Xml);
			
			Assert.assertTrue(pi1.allToString() != null);
			Assert.assertTrue(!pi1.allToString().isEmpty());
			// Matching allToString output shows that the loaded object agrees with the original as
			// allToString renders it; the serialized-string check further down covers writing out
			// a second time.
			Assert.assertEquals(pi1.allToString(),pi2.allToString());
			
			Document pi2Xml = pi2.toXml();
			
			// xmlDocumentToString turns each Document into text so the two trees can be compared
			// with plain string equality.
			String pi1XmlString = Attribute.xmlDocumentToString(pi1Xml);
			String pi2XmlString = Attribute.xmlDocumentToString(pi2Xml);
			Assert.assertTrue(pi1XmlString != null);
			Assert.assertTrue(!pi1XmlString.isEmpty());
			Assert.assertEquals(pi1XmlString,pi2XmlString);
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void emptyObjectToCrummyInternalCsvFormatAndBack() {
		boolean pass = false;
		try {
			PersonInfo pi1 = new PersonInfo();
			String pi1csv = pi1.toCrummyInternalCsvFormat();
			
			l.info(pi1csv);
			
			// If the factory returns another type, the cast throws ClassCastException, which ends
			// in unexpectedException like any other error.
			PersonInfo pi2 = (PersonInfo)PersonInfo.createFromCrummyInternalCsvFormat(pi1csv);
			String pi2csv = pi2.toCrummyInternalCsvFormat();
			
			
			Assert.assertTrue(pi1.allToString() != null);
			Assert.assertTrue(!pi1.allToString().isEmpty());
			Assert.assertEquals(pi1.allToString(),pi2.allToString());
			Assert.assertTrue(pi1csv != null);
			Assert.assertTrue(!pi1csv.isEmpty());
			// Equal CSV strings before and after show that parsing and re-emitting keeps
			// everything the format carries, even for the empty object.
			Assert.assertEquals(pi1csv,pi2csv);
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void smallObjectToXmlAndBack() {
		boolean pass = false;
		try {
			// The sample holds one name, two affiliations and one address, so this round trip
			// covers nested values that the empty case cannot.
			PersonInfo pi1 = makePersonInfoWithSomeStuffInIt();
			Document pi1Xml = pi1.toXml();
			
			PersonInfo pi2 = new PersonInfo();
			pi2.loadFromXml(pi1Xml);
			
			Assert.assertTrue(pi1.allToString() != null);
			Assert.assertTrue(!pi1.allToString().isEmpty());
			Assert.assertEquals(pi1.allToString(),pi2.allToString());
			
			Document pi2Xml = pi2.toXml();
			
			String pi1XmlString = Attribute.xmlDocumentToString(pi1Xml);
			String pi2XmlString = Attribute.xmlDocumentToString(pi2Xml);
			Assert.assertTrue(pi1XmlString != null);
			Assert.assertTrue(!pi1XmlString.isEmpty());
			Assert.assertEquals(pi1XmlString,pi2XmlString);
			
			// logDiff is expected to return zero, compared as a long, when the original and the
			// reloaded copy match.
			Assert.assertEquals(0L, pi1.logDiff(pi2));
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void smallObjectToCrummyInternalFormatAndBack() {
		boolean pass = false;
		try {
			PersonInfo pi1 = makePersonInfoWithSomeStuffInIt();
			String pi1csv = pi1.toCrummyInternalCsvFormat();
			
			l.info(pi1csv);
			
			PersonInfo pi2 = (PersonInfo)PersonInfo.createFromCrummyInternalCsvFormat(pi1csv);
			String pi2csv = pi2.toCrummyInternalCsvFormat();
			
			l.info(pi2csv);
			// Here logDiff runs only for its logged output; its return value is not checked,
			// unlike in the XML test.
			pi1.logDiff(pi2);
			
			Assert.assertTrue(pi1.allToString() != null);
			Assert.assertTrue(!pi1.allToString().isEmpty());
			Assert.assertEquals(pi1.allToString(),pi2.allToString());
			Assert.assertTrue(pi1csv != null);
			Assert.assertTrue(!pi1csv.isEmpty());
			Assert.assertEquals(pi1csv,pi2csv);
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void smallObjectSomeFunctionsWork() {
		boolean pass = false;
		try {
			PersonInfo pi = makePersonInfoWithSomeStuffInIt();
			
			Name n = pi.getName();
			Assert.assertTrue(n != null);
			Assert.assertTrue(!n.allToString().isEmpty());
			
			Affiliation primary = pi.getPrimaryAffiliation(); //"staff" was added first; there's no recency info to use so the first one is picked
			Assert.assertTrue(primary != null);
			// The primary affiliation is staff, yet isStudent is still true, so the is-checks look
			// at every affiliation and not only the primary one.
			Assert.assertTrue(primary.getType().equals("staff"));
			Assert.assertTrue(primary.isStaffType());
			Assert.assertTrue(pi.isStudent());
			Assert.assertTrue(pi.isStaff());
			
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void calculateExchangeState() {
		boolean pass = false;
		try {
			PersonInfo pi = makePersonInfoWithSomeStuffInIt();
			// Putting a fresh empty Attribute under Affiliations replaces the list, which this
			// test uses to clear affiliations; with none left, the expected state is NO.
			pi.put("Affiliations", new Attribute());
			
			Assert.assertEquals("NO", pi.calculateExchangeState());
			
			// With only alumni present, the result turns on Email Routing: empty gives NO and a
			// non-empty value gives ME, as the next three checks show.
			pi.addAffiliation("alumni");
			pi.put("Email Routing", "");
			
			Assert.assertEquals("NO", pi.calculateExchangeState());
			pi.put("Email Routing", "example@example.com");
			
			Assert.assertEquals("ME", pi.calculateExchangeState());
			pi.put("Email Routing", "");
			
			Assert.assertEquals("NO", pi.calculateExchangeState());
			// Once staff is present the state is MB whether Email Routing is empty or set. Later
			// checks give the same result with staff alone and with staff plus alumni, so staff
			// outranks the alumni rule.
			pi.addAffiliation("staff");
			pi.put("Email Routing", "");
			
			Assert.assertEquals("MB", pi.calculateExchangeState());
			pi.put("Email Routing", "example@example.com");
			
			Assert.assertEquals("MB", pi.calculateExchangeState());
			pi.put("Affiliations", new Attribute());
			pi.addAffiliation("staff");
			
			Assert.assertEquals("MB", pi.calculateExchangeState());
			pi.addAffiliation("alumni");
			
			Assert.assertEquals("MB", pi.calculateExchangeState());
			pi.put("Email Routing", "");
			
			Assert.assertEquals("MB", pi.calculateExchangeState());
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void getAcadCollege() {
		boolean pass = false;
		try {
			// An object with no academic fields gives an empty string, not null, and every student
			// and JGSM check is false.
			PersonInfo pi = new PersonInfo();
			Assert.assertEquals(pi.getAcadCollege(), "");
			Assert.assertTrue(!pi.isStudent());
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());
			
			// Affiliation objects come from the factory that setUp loads from the database, so
			// this call needs setUp to have run first.
			Affiliation student = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
			pi.addAffiliation(student);
			Assert.assertTrue(pi.isStudent());
			Assert.assertEquals(pi.getAcadCollege(), "");
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());

			//test borderline case in between career and program
			pi.put("Academic Career", "UG");
			// A UG career with no program still yields an empty string, so for UG the program, not
			// the career, supplies the college.
			Assert.assertEquals(pi.getAcadCollege(), "");
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());

			pi.put("Academic Career", "GR");
			pi.put("Academic Program", "Something");
			// For GR the career code itself is returned and the program Something is ignored.
			Assert.assertEquals(pi.getAcadCollege(), "GR");
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());
			
			//undergrad program
			pi.put("Academic Career", "UG");
			pi.put("Academic Program", "Something Else");
			// For UG the program text is returned as is.
			Assert.assertEquals(pi.getAcadCollege(), "Something Else");
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());		
			
			//jgsm case overrides user program
			pi.put("Academic Career", "GM");
			pi.put("Academic Program", "foo");
			// GM returns the career code as GR does and also makes isJgsm true; the Academic Plan
			// checks that follow decide which JGSM subtype applies.
			Assert.assertEquals(pi.getAcadCollege(), "GM");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());		

			// Of the plans tried, only CQEMBA-MBA sets isJgsmCq, and it leaves isJgsmResidential
			// false; BADM-MBA, AMBA-MBA, EXCINGM and NYMBA-MBA all count as residential.
			pi.put("Academic Plan", "BADM-MBA");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(pi.isJgsmResidential());		

			pi.put("Academic Plan", "AMBA-MBA");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(pi.isJgsmResidential());		

			pi.put("Academic Plan", "EXCINGM");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(pi.isJgsmResidential());		

			pi.put("Academic Plan", "CQEMBA-MBA");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());		

			pi.put("Academic Plan", "NYMBA-MBA");
			Assert.assertTrue(pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(pi.isJgsmResidential());		


			// Empty career, program and plan reset every check to its empty or false result.
			pi.put("Academic Career", "");
			pi.put("Academic Program", "");
			pi.put("Academic Plan", "");
			Assert.assertEquals(pi.getAcadCollege(), "");
			Assert.assertTrue(!pi.isJgsm());
			Assert.assertTrue(!pi.isJgsmCq());
			Assert.assertTrue(!pi.isJgsmResidential());		
			
			// The cast selects the String overload of put, since put also accepts an Attribute;
			// with null values getAcadCollege still returns an empty string rather than null.
			pi.put("Academic Career", (String)null);
			pi.put("Academic Program", (String)null);
			Assert.assertEquals(pi.getAcadCollege(), "");

			// Switching back from null to empty values must also give an empty college.
			pi.put("Academic Career", "");
			pi.put("Academic Program", "");
			Assert.assertEquals(pi.getAcadCollege(), "");
			
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void lookForWeirdBehaviorWithNulls() {
		boolean pass = false;
		try {
			PersonInfo pi = new PersonInfo();
			
			try {
				// With no names, getName throws NotFoundException instead of returning null, so
				// callers must catch it.
				pi.getName();
				Assert.fail("got name, expected NotFoundException");
			} catch (NotFoundException e) {
				//expected;
			}
			
			try {
				// A missing email is reported the same way, by NotFoundException.
				pi.getHrNetidAcEmail();
				Assert.fail("got email, expected NotFoundException");
			} catch (NotFoundException e) {
				//expected;
			}
			
			// The loop body fails if it is ever entered, so this checks that getPhones returns an
			// empty iterable; a null would throw NullPointerException here and end in
			// unexpectedException.
			for(@SuppressWarnings("unused") PhoneNumber thingThatShouldNotBe : pi.getPhones()) {
				Assert.fail("iterating over nonexistant phone numbers");
			}
			
			for(@SuppressWarnings("unused") Affiliation thingThatShouldNotBe : pi.getAffiliations()) {
				Assert.fail("iterating over nonexistant affiliations");
			}
			
			// Unlike getName, these lookups report absence with null or false rather than with an
			// exception.
			Assert.assertTrue(pi.getDirectoryType() == null);
			Assert.assertTrue(pi.getPrimaryAffiliation() == null);
			Assert.assertTrue(!pi.isStudent());
			Assert.assertTrue(!pi.isStaff());	
			pass = true;
		} catch (Exception e) {
			unexpectedException(e);
		}
		Assert.assertTrue(pass);
	}
	
	@Test
	public void getNonStudentJobsInRankedOrder() {
		try {
			// setUp is also called directly here because the job that has only a Job Code is
			// ranked through the special-case job codes table that setUp loads.
			PersonInfoTest.setUp();
	
			PersonInfo pi = new PersonInfo();
			Job j;
			
			j = new Job();
			j.put("Job Family Group", "Temporary");
			j.putBoolean("Primary", false);
			j.put("Position Title", "temp job");
			// Each job's sorting score is logged as it is built, which helps trace a wrong ranking
			// back to its score.
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
	
			j = new Job();
			j.put("Job Family Group", "Faculty");
			j.putBoolean("Primary", false);
			j.put("Position Title", "academic job");
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
	
			j = new Job();
			// This Student job goes in but is left out of the result, so six jobs are added and
			// five come back.
			j.put("Job Family Group", "Student");
			j.putBoolean("Primary", false);
			j.put("Position Title", "student job");
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
			
			j = new Job();
			j.put("Job Code", "11083"); //no family group; classified only through the special-case job codes table
			j.putBoolean("Primary", false);
			j.put("Position Title", "affiliate job");
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
			
			j = new Job();
			j.put("Job Family Group", "Staff");
			j.putBoolean("Primary", true);
			j.put("Position Title", "primary staff job");
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
			
			j = new Job();
			j.put("Job Family Group", "Staff");
			j.putBoolean("Primary", false);
			j.put("Position Title", "staff job");
			l.info(j + ": " +j.getSortingScore());
			pi.addJob(j);
			
			List<Job> sorted = pi.getNonStudentJobsInRankedOrder();
			l.info("sorted: "+sorted);
			
			// Expected order: the primary staff job first, then Faculty, then non-primary Staff,
			// then Temporary, and last the job classified only by its code.
			Assert.assertEquals(5, sorted.size());
			Assert.assertEquals("primary staff job", sorted.get(0).get("Position Title"));
			Assert.assertEquals("academic job", sorted.get(1).get("Position Title"));
			Assert.assertEquals("staff job", sorted.get(2).get("Position Title"));
			Assert.assertEquals("temp job", sorted.get(3).get("Position Title"));
			Assert.assertEquals("affiliate job",sorted.get(4).get("Position Title"));
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void admissionsPostal() {
		try {
			// decoy has neither a Type nor any flag, and none of the lookups below may ever return
			// it.
			Address decoy = new Address();
			decoy.addAddrLine("decoy");
			
			Address psHome = new Address();
			psHome.put("Type", "HOME");
			psHome.putBoolean("Home", true);
			psHome.addAddrLine("PS HOME");
			
			Address psAdml = new Address();
			psAdml.put("Type", "ADML");
			psAdml.addAddrLine("PS ADML");
			psAdml.putBoolean("Admissions NetID Activation", true);
			
			PersonInfo pi = new PersonInfo();
			pi.addAddress(decoy);
			pi.addAddress(psHome);
			pi.addAddress(psAdml);
			
			Address testIt = null;
			// With no academic fields set, the address flagged for Admissions NetID activation
			// wins over the home address.
			testIt = pi.getAdmissionsNetidAcPostal();
			Assert.assertEquals("PS ADML", testIt.getAddr1());
			
			pi.put("Academic Career", "UG");
			pi.put("Academic Program", "CE");
			// A UG career with a CE program, and below a GR career with a CEGR program, selects
			// the home address instead.
			testIt = pi.getAdmissionsNetidAcPostal();
			Assert.assertEquals("PS HOME", testIt.getAddr1());
			
			pi.put("Academic Career", "GR");
			pi.put("Academic Program", "CEGR");
			testIt = pi.getAdmissionsNetidAcPostal();
			Assert.assertEquals("PS HOME", testIt.getAddr1());

			pi.put("Academic Career", "UG");
			pi.put("Academic Program", "SomethinElse");
			testIt = pi.getAdmissionsNetidAcPostal();
			// Any other program goes back to the flagged admissions address.
			Assert.assertEquals("PS ADML", testIt.getAddr1());
			
			// Replacing Addresses with an empty Attribute clears the list; with no flagged address
			// left, the home address is the fallback.
			pi.put("Addresses", new Attribute());
			pi.addAddress(decoy);
			pi.addAddress(psHome);
			testIt = pi.getAdmissionsNetidAcPostal();
			Assert.assertEquals("PS HOME", testIt.getAddr1());
			
			// With only the decoy there is nothing to pick, so NotFoundException is expected
			// rather than a null result.
			pi.put("Addresses", new Attribute());
			pi.addAddress(decoy);
			try {
				testIt = pi.getAdmissionsNetidAcPostal();
				Assert.fail("expected NotFoundException, but got: "+testIt.toAddressFormat());
			} catch (NotFoundException e) {
				//expected
			}

			// For GR with CEGR only the home address qualifies, so the flagged admissions address
			// alone is not enough and the lookup throws.
			pi.put("Academic Career", "GR");
			pi.put("Academic Program", "CEGR");
			
			pi.put("Addresses", new Attribute());
			pi.addAddress(decoy);
			pi.addAddress(psAdml);
			try {
				testIt = pi.getAdmissionsNetidAcPostal();
				Assert.fail("expected NotFoundException, but got: "+testIt.toAddressFormat());
			} catch (NotFoundException e) {
				//expected
			}
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	
	
	
	
	/**
	 * Builds the shared sample: one legal, non-preferred name, staff then student affiliations in
	 * that order, and one address. On any exception it reports the error and returns null, so a
	 * caller would then fail on its first use of the result.
	 */
	PersonInfo makePersonInfoWithSomeStuffInIt() {
		PersonInfo pi;
		try {
			pi = new PersonInfo();
			Name name = new Name();
			name.put("First", "Pat");
			name.put("Last", "Sample-Legal");
			name.setLegalNameFlag(true);
			name.setPreferredNameFlag(false);
			pi.addName(name);
			// Staff is added before student because smallObjectSomeFunctionsWork expects the first
			// affiliation added to be the primary one.
			Affiliation staff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
			pi.addAffiliation(staff);
			Affiliation student = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
			pi.addAffiliation(student);
			Address addr = new Address();
			addr.addAddrLine("100 Sample Hall");
			addr.put("City", "Ithaca");
			addr.put("State", "NY");
			addr.put("Postal Code", "14850");
			pi.addAddress(addr);
		} catch (Exception e) {
			unexpectedException(e);
			return null;
		}
		return pi;
	}
	
	@Test
	public void isNonRetireeEmployee() {
		// isNonRetireeEmployee is true only when a staff affiliation is present. Student, retiree,
		// retired faculty and emeritus alone all give false, while staff alongside retiree or
		// emeritus still gives true.
		PersonInfo pi = new PersonInfo();
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("student");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("retiree");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("staff");
		Assert.assertEquals(true, pi.isNonRetireeEmployee());

		// Each put of an empty Attribute clears the affiliations so the next case starts from
		// none.
		pi.put("Affiliations", new Attribute());
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("staff");
		Assert.assertEquals(true, pi.isNonRetireeEmployee());
		pi.put("Affiliations", new Attribute());
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("retiree");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());

		pi.put("Affiliations", new Attribute());
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("retired faculty");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.put("Affiliations", new Attribute());
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("emeritus");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());

		pi.put("Affiliations", new Attribute());
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("emeritus");
		Assert.assertEquals(false, pi.isNonRetireeEmployee());
		pi.addAffiliation("staff");
		Assert.assertEquals(true, pi.isNonRetireeEmployee());
	}
	
	@Test
	public void getNameTest() {
		try {
			PersonInfo pi = new PersonInfo();
			
			try {
				Name foo = pi.getName();
				Assert.fail("expected no names (NotFoundException) but instead received name ["+foo+"]");
			} catch (NotFoundException e) {
				//expected
			}
			
			// Only the preferred flag is set, so this name is not legal, and as the sole name
			// getName returns it.
			Name prefName = new Name("pref_first", "pref_middle", "pref_last");
			prefName.setPreferredNameFlag(true);
			pi.addName(prefName);
			Assert.assertEquals("pref_first", pi.getName().get("First"));
			Assert.assertEquals(false, pi.getName().isLegalName());
			Assert.assertEquals(true, pi.getName().isPreferredName());

			
			// Once a legal name exists, getName returns it over the preferred name, and adding
			// alumni or staff affiliations leaves that choice unchanged.
			Name legalName = new Name("legal_first", "legal_middle", "legal_last");
			legalName.setLegalNameFlag(true);
			pi.addName(legalName );
			Assert.assertEquals("legal_first", pi.getName().get("First"));
			Assert.assertEquals(true, pi.getName().isLegalName());
			Assert.assertEquals(false, pi.getName().isPreferredName());
			
			pi.addAffiliation("alumni");
			Assert.assertEquals("legal_first", pi.getName().get("First"));
			Assert.assertEquals(true, pi.getName().isLegalName());
			Assert.assertEquals(false, pi.getName().isPreferredName());
			
			pi.addAffiliation("staff");
			Assert.assertEquals("legal_first", pi.getName().get("First"));
			Assert.assertEquals(true, pi.getName().isLegalName());
			Assert.assertEquals(false, pi.getName().isPreferredName());
			
			Assert.assertEquals("pref_first", pi.getPreferredName().get("First")); //get raw preferred name
			Assert.assertEquals(false, pi.getPreferredName().isLegalName());
			Assert.assertEquals(true, pi.getPreferredName().isPreferredName());
			
			// Clearing the affiliations back to staff alone still returns the legal name.
			pi.put("Affiliations", new Attribute());
			pi.addAffiliation("staff");
			Assert.assertEquals("legal_first", pi.getName().get("First"));
			Assert.assertEquals(true, pi.getName().isLegalName());
			Assert.assertEquals(false, pi.getName().isPreferredName());
		} catch (Exception e) {
			unexpectedException(e);
		}
	}	
	
	@Test
	public void hasJobThatCouldPossiblyNeedNewHireCommunication() {
		PersonInfo pi = makePersonInfoWithSomeStuffInIt();
		// The sample has no jobs, so the answer starts out false.
		Assert.assertEquals(false, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
		
		Job staffJob = new Job();
		staffJob.put("Job Family Group", "Staff");
		staffJob.putBoolean("Primary", true);
		staffJob.put("Position Title", "primary staff job");
		
		Job noNotifyJob = new Job();
		noNotifyJob.put("Job Family Group", "Staff");
		noNotifyJob.putBoolean("Primary", true);
		noNotifyJob.put("Position Title", "primary staff job");
		noNotifyJob.put("Job Code", "11581");			//job code that needs no new-hire communication
		
		pi.addJob(staffJob);
		Assert.assertEquals(true, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
		
		pi.put("Jobs", new Attribute());
		// With only the exempt job the answer is false; adding the plain staff job makes it true,
		// so one qualifying job among several is enough.
		pi.addJob(noNotifyJob);
		Assert.assertEquals(false, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
		
		pi.addJob(staffJob);
		Assert.assertEquals(true, pi.hasJobThatCouldPossiblyNeedNewHireCommunication());
	}
	
	@Test
	public void hasFutureEffectiveHire() {
		Date today = new Date();
		// A day is 86400 * 1000 = 86,400,000 milliseconds, and a week, 604,800,000, still fits in
		// an int. A year, 31,536,000,000, does not, so the 86400L literal makes that product long;
		// without it the int multiplication would overflow before being added to getTime().
		Date yesterday = new Date(today.getTime() - 86400 * 1000);
		Date tomorrow = new Date(today.getTime() + 86400 * 1000);
		Date aWeekFromNow = new Date(today.getTime() + 86400 * 1000 * 7);
		Date aWeekAgo = new Date(today.getTime() - 86400 * 1000 * 7);
		Date aYearFromNow = new Date(today.getTime() + 86400L * 1000 * 365);
		
		PersonInfo pi = new PersonInfo();
		// As the cases below show, the answer is true only when both dates are set and the hire
		// date is strictly after the lookup effective date, wherever today falls. For example, a
		// lookup a week ago with a hire yesterday gives true, while equal dates give false.
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		// A null lookup date gives false even with a hire date of tomorrow.
		pi.putDate("Workday lookup effective date", null);
		pi.putDate("Workday Hire Date", tomorrow);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());

		pi.putDate("Workday lookup effective date", null);
		pi.putDate("Workday Hire Date", null);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());

		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", null);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());

		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", yesterday);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", aWeekAgo);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", today);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", yesterday);
		pi.putDate("Workday Hire Date", yesterday);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", tomorrow);
		pi.putDate("Workday Hire Date", tomorrow);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", aWeekFromNow);
		pi.putDate("Workday Hire Date", tomorrow);
		Assert.assertEquals(false, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", tomorrow);
		Assert.assertEquals(true, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", yesterday);
		pi.putDate("Workday Hire Date", tomorrow);
		Assert.assertEquals(true, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", aWeekFromNow);
		Assert.assertEquals(true, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", aWeekAgo);
		pi.putDate("Workday Hire Date", yesterday);
		Assert.assertEquals(true, pi.hasFutureEffectiveHire());
		
		pi.putDate("Workday lookup effective date", today);
		pi.putDate("Workday Hire Date", aYearFromNow);
		Assert.assertEquals(true, pi.hasFutureEffectiveHire());
	}
	
	@Test
	public void isContinuingEdShibStudent() {
		PersonInfo pi = new PersonInfo();
		// Only a UG career with the CE program and one of the plans CCCPP-NON, CCUSP-NON,
		// CCUSP3-NON or SMOL-SPCL gives true. GR with CEGR or CE, UG with EN, and UG CE with plan
		// FOO all give false.
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "GR");
		pi.put("Academic Program", "CEGR");
		pi.put("Academic Plan", "FOO");
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "GR");
		pi.put("Academic Program", "CEGR");
		pi.put("Academic Plan", "CCCPP-NON");
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "GR");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "CCCPP-NON");
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "EN");
		pi.put("Academic Plan", "CCCPP-NON");
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "CCCPP-NON");
		Assert.assertEquals(true, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "CCUSP-NON");
		Assert.assertEquals(true, pi.isContinuingEdShibStudent());
		
		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "CCUSP3-NON");
		Assert.assertEquals(true, pi.isContinuingEdShibStudent());

		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "SMOL-SPCL");
		Assert.assertEquals(true, pi.isContinuingEdShibStudent());

		pi.put("Academic Career", "UG");
		pi.put("Academic Program", "CE");
		pi.put("Academic Plan", "FOO");
		Assert.assertEquals(false, pi.isContinuingEdShibStudent());
	}
	
	/**
	 * Runs once before any test in the class, and getNonStudentJobsInRankedOrder also calls it
	 * directly; an exception here fails the class's tests.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		//set up db connection
		Config c = new Config("/unit-test.properties");
		// The properties read by Config configure the one IdMgtDB connection that both loaders
		// below use.
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		
		// The Affiliation factory must be initialized before any test calls getAffiliationFactory,
		// and the special-case job codes before jobs that rely on them are ranked.
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
		SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
	}
	
}
