/*
 * Pins down the three outputs of DefaultEmailRoutingDecider: the default routing value, whether
 * that routing needs setting, and whether the entitlement opt-in needs setting. The tests vary
 * affiliation, academic career, program and plan, and whether routing already exists. Each test
 * builds a fresh PersonInfo, fills it, passes it to the decider's constructor and asserts on the
 * three getters. The shared Affiliation objects come from the factory configured in setUp, which
 * JUnit runs once before any test, so every test depends on the affiliation settings read from
 * unit-test.properties.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.newnetid.DefaultEmailRoutingDecider;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultEmailRoutingDeciderTest extends TestCase {


	/**
	 * Built once in setUp from the directory types "staff", "student" and "alumni"; null until
	 * setUp runs, then shared by every test in the class.
	 */
	private static Affiliation staff = null;
	private static Affiliation student = null;	
	private static Affiliation alumni = null;	

	/**
	 * Plain staff with no routing yet: the decider picks "exchange", asks for it to be set, and
	 * needs no opt-in.
	 */
	@Test
	public void employeeDoesntAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(staff);
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("exchange", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}
	
	@Test
	public void employeeDoesAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(staff);
		// An existing Email Routing value plus a mailforwarding delivery option is the "already
		// has" case; in every such test the decider returns null and both flags false, whatever
		// the affiliation or academic data.
		pi.put("Email Routing", "existing@example.com");
		pi.addMailDeliveryOption("mailforwarding");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}

	/**
	 * Plain student with no routing yet gets "cmail" instead of the staff "exchange", still
	 * without an opt-in.
	 */
	@Test
	public void studentDoesntAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("cmail", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}
	
	@Test
	public void studentDoesAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.put("Email Routing", "existing@example.com");
		pi.addMailDeliveryOption("mailforwarding");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}

	/**
	 * Alumni alone gets no default at all: null routing and neither flag, the same result as when
	 * routing already exists.
	 */
	@Test
	public void alumniDoesntAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(alumni);
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}
	
	@Test
	public void alumniDoesAlreadyHave() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(alumni);
		pi.put("Email Routing", "existing@example.com");
		pi.addMailDeliveryOption("mailforwarding");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}

	/**
	 * With both student and staff affiliations the staff result "exchange" wins, even though the
	 * student affiliation is added first.
	 */
	@Test
	public void exchangeBeatsCmail() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.addAffiliation(staff);
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("exchange", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}
	
	
	/**
	 * Student whose career and program are both GM: the plans AMBA-MBA, BADM-MBA and EXCINGM each
	 * give "exchange" and, unlike a plain student, also require the entitlement opt-in.
	 */
	@Test
	public void jgsmStudentResidential() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.put("Academic Career", "GM");
		pi.put("Academic Program", "GM");
		pi.put("Academic Plan", "AMBA-MBA");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("exchange", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
		
		// Only Academic Plan is overwritten between rounds; career and program stay GM, and a new
		// decider is built from the same PersonInfo each time.
		pi.put("Academic Plan", "BADM-MBA");
		decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("exchange", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
		
		pi.put("Academic Plan", "EXCINGM");
		decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("exchange", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
	}
	
	/**
	 * Existing routing outweighs the GM rules as well: the opt-in flag drops to false along with
	 * the routing.
	 */
	@Test
	public void jgsmStudentResidentialAlreadyHas() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.put("Academic Career", "GM");
		pi.put("Academic Program", "GM");
		pi.put("Academic Plan", "AMBA-MBA");
		pi.put("Email Routing", "existing@example.com");
		pi.addMailDeliveryOption("mailforwarding");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}
	
	/**
	 * Plans CQEMBA-MBA, EMBA-MBA and CTEMBA-MBA keep the plain student routing "cmail" yet still
	 * require the opt-in, so within GM the plan picks the routing while the opt-in stays true for
	 * all six plans tested.
	 */
	@Test
	public void jgsmStudentNonResidential() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.put("Academic Career", "GM");
		pi.put("Academic Program", "GM");
		pi.put("Academic Plan", "CQEMBA-MBA");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("cmail", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
		
		pi.put("Academic Plan", "EMBA-MBA");
		decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("cmail", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
		
		pi.put("Academic Plan", "CTEMBA-MBA");
		decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals("cmail", decider.getDefaultRouting());
		Assert.assertEquals(true, decider.needToSetDefaultRouting());
		Assert.assertEquals(true,decider.needToSetEntitlementOptin());
	}
	
	@Test
	public void jgsmStudentNonResidentialAlreadyHas() throws Exception {
		PersonInfo pi = new PersonInfo();
		pi.addAffiliation(student);
		pi.put("Academic Career", "GM");
		pi.put("Academic Program", "GM");
		pi.put("Academic Plan", "CQEMBA-MBA");
		pi.put("Email Routing", "existing@example.com");
		pi.addMailDeliveryOption("mailforwarding");
		DefaultEmailRoutingDecider decider = new DefaultEmailRoutingDecider(pi);
		Assert.assertEquals(null, decider.getDefaultRouting());
		Assert.assertEquals(false, decider.needToSetDefaultRouting());
		Assert.assertEquals(false,decider.needToSetEntitlementOptin());
	}




	
	@BeforeClass
	public static void setUp() throws Exception {
		Config c = new Config("/unit-test.properties");
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
		staff = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
		student = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
		alumni = Affiliation.getAffiliationFactory().createFromDirectoryType("alumni");
	}
	
	

}
