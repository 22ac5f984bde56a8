package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Escaper;

import java.util.Date;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DirectoryServerMappingTest extends TestCase {
	static DirectoryServer ds = null;
		
	/**
	 * The affiliation factory is configured from the properties before the shared DirectoryServer
	 * is built. Every test relies on it through mapResults and createFromDirectoryType.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
		Config c = new Config("/unit-test.properties");
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties()) ;
		ds = new DirectoryServer();
	}

	/* --------------------------------------------------------------------------------
	 *  TESTS FOR FILTER ESCAPING
	 */
	
	/* Purpose: make sure filter escaping handles various cases */
	@Test
	public void escapeForFilter() {
		/* These require no escaping, apart from control characters */
		Assert.assertEquals("", Escaper.escapeForFilter(""));
		Assert.assertEquals(" ", Escaper.escapeForFilter(" "));
		Assert.assertEquals("abc12", Escaper.escapeForFilter("abc12"));
		Assert.assertEquals("app12-abc12", Escaper.escapeForFilter("app12-abc12"));
		Assert.assertEquals("admin/abc12", Escaper.escapeForFilter("admin/abc12"));
		Assert.assertEquals("Pat Sample", Escaper.escapeForFilter("Pat Sample"));
		// Control characters become a backslash and two hex digits: newline is \0A and tab is \09.
		Assert.assertEquals("Pat Sample\\0Anewline\\09tab!", Escaper.escapeForFilter("Pat Sample\nnewline\ttab!"));
		
		/* These should involve escaping */
		Assert.assertEquals("\\28abc12\\29 Pat Sample",  Escaper.escapeForFilter("(abc12) Pat Sample"));
		// Filter-special characters become hex escapes: ( is \28, ) is \29, * is \2A and \ is \5C.
		Assert.assertEquals("Asterisk\\2A", Escaper.escapeForFilter("Asterisk*"));
		Assert.assertEquals("abc12\\5CPat Sample", Escaper.escapeForFilter("abc12\\Pat Sample"));
	}

	/* -------------------------------------------------------------------------------
	 *  TESTS FOR LDAP RDN/DN ESCAPING
	 */
	
	/* Purpose: make sure RDN escaping handles various cases */
	@Test
	public void escapeForDn() {
		/* These should require no escaping */
		Assert.assertEquals("", Escaper.escapeForDn(""));
		Assert.assertEquals(" ", Escaper.escapeForDn(" "));
		Assert.assertEquals("abc12", Escaper.escapeForDn("abc12"));
		Assert.assertEquals("app12-abc12", Escaper.escapeForDn("app12-abc12"));
		Assert.assertEquals("admin/abc12", Escaper.escapeForDn("admin/abc12"));
		
		/* Special characters; only some of them need escaping in a DN */
		Assert.assertEquals("Pat\\2CSample", Escaper.escapeForDn("Pat,Sample"));
		// In a DN, a comma becomes \2C and a double quote \22. Control characters are escaped as
		// in filters.
		Assert.assertEquals("Pat \\22Sample\\22\\0Anewline\\09tab!", Escaper.escapeForDn("Pat \"Sample\"\nnewline\ttab!"));
		// Parentheses and asterisks pass through in a DN, unlike escapeForFilter, which escapes
		// them.
		Assert.assertEquals("(abc12) Pat Sample",  Escaper.escapeForDn("(abc12) Pat Sample"));
		Assert.assertEquals("Asterisk*", Escaper.escapeForDn("Asterisk*"));
		Assert.assertEquals("abc12\\5CPat Sample", Escaper.escapeForDn("abc12\\Pat Sample"));
	}

	/* -------------------------------------------------------------------------------
	 * 
	 * TESTS THAT DIRECTORY SERVER IS CORRECTLY DETERMINING CORNELL EDUPERSONS
	 * 
	 */
	
	/* sponsored exceptions only get a primary affiliation while their
	 * renewal date lies in the future */
	@Test
	public void determineSponsoredTypeCorrectly() {
		try {
			// 604800000 ms = 7 × 24 × 3600 × 1000, one week. Dates are relative to now, so these
			// cases never go stale.
			String notExpiredDate = ds.dateToDsDateString(new Date(new Date().getTime() + 604800000)); // one week in the future
			String expiredDate = ds.dateToDsDateString(new Date(new Date().getTime() - 604800000)); // one week ago
	
			// just sponsored type, no expiration date given
			Attributes attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception - w/sponsor");
			PersonInfo pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			// A sponsored exception without a renewal date gets no primary affiliation and is not
			// an exception. Its directory type is still an exception.
			Assert.assertTrue( ! pi.isException() );
			Assert.assertTrue( pi.getPrimaryAffiliation() == null );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );
	
			// sponsored with unexpired date should not be null
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception - w/sponsor");
			attrs.put("cornelledurenewaldt", notExpiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.getPrimaryAffiliation().isException() );
			Assert.assertTrue( pi.getPrimaryAffiliation().isExceptionWithSponsor() );
			Assert.assertTrue( pi.isException() );
			Assert.assertEquals("exception - w/sponsor", pi.getPrimaryAffiliation().getType());
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );

			// expired sponsored should be null
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception - w/sponsor");
			attrs.put("cornelledurenewaldt", expiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			// Once the renewal date passes, the sponsored primary affiliation is dropped. The
			// directory type is kept.
			Assert.assertTrue( pi.getPrimaryAffiliation() == null );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );

			// unexpired staff should NOT be null and counts as an exception
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "staff");
			attrs.put("cornelledurenewaldt", notExpiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			// isException follows the unexpired renewal date here, not the type: a staff entry
			// counts as an exception.
			Assert.assertTrue( pi.isException() );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isStaffType() );
	
			// expired staff should not count as an exception
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "staff");
			attrs.put("cornelledurenewaldt", expiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			// The same staff entry with a past renewal date is not an exception.
			Assert.assertTrue( ! pi.isException());
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isStaffType() );

			// no cornelledutype specified at all -- no primary affiliation
			attrs = new BasicAttributes(true);
			attrs.put("cornelledurenewaldt", expiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			// A renewal date alone, past or future, yields no primary affiliation.
			Assert.assertTrue( pi.getPrimaryAffiliation() == null ); 
			Assert.assertTrue( ! pi.isException() );

			// try this again, with a non-expired date -- same deal
			attrs = new BasicAttributes(true);
			attrs.put("cornelledurenewaldt", notExpiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() == null ); 
			Assert.assertTrue( ! pi.isException() );

			// a ceased record status (CS) clears the primary affiliation,
			// whether or not the renewal date is expired
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception - w/sponsor");
			attrs.put("cornelledurenewaldt", expiredDate);
			// Record status CS clears the primary affiliation. The expired date is not what clears
			// it; the unsponsored case below clears it with no date at all.
			attrs.put("cornelledurecordstatus", "CS");
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() == null );
			Assert.assertTrue( ! pi.isException() );
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	/* an unsponsored exception keeps its primary affiliation whether its
	 * renewal date lies in the past or future */
	@Test
	public void determineOtherExceptionTypeCorrectly() {
		try {
			String notExpiredDate = ds.dateToDsDateString(new Date(new Date().getTime() + 604800000)); // one week in the future
			String expiredDate = ds.dateToDsDateString(new Date(new Date().getTime() - 604800000)); // one week ago
	
			// just unsponsored type, no expiration date given
			Attributes attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception");
			PersonInfo pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			// Unlike the sponsored type, an unsponsored exception keeps its primary affiliation
			// with no date, a future date or a past date.
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.getPrimaryAffiliation().isException() );
			Assert.assertTrue( ! pi.getPrimaryAffiliation().isExceptionWithSponsor() );
			Assert.assertTrue( pi.isException() );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );
	
			// unsponsored with unexpired date should be unsponsored (eg, not null)
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception");
			attrs.put("cornelledurenewaldt", notExpiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.getPrimaryAffiliation().isException() );
			Assert.assertTrue( ! pi.getPrimaryAffiliation().isExceptionWithSponsor() );
			Assert.assertTrue( pi.isException() );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );
			
			// unsponsored with expired date should be unsponsored (eg, not null)
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception");
			attrs.put("cornelledurenewaldt", expiredDate);
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() != null );
			Assert.assertTrue( pi.getPrimaryAffiliation().isException() );
			Assert.assertTrue( ! pi.getPrimaryAffiliation().isExceptionWithSponsor() );
			Assert.assertTrue( pi.isException() );
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isException() );
			
			// a ceased record status (CS) clears the primary affiliation,
			// even for non-sponsored exceptions
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "exception");
			// With no renewal date, only the CS status can be what clears the primary affiliation.
			attrs.put("cornelledurecordstatus", "CS");
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getPrimaryAffiliation() == null );
			Assert.assertTrue( ! pi.isException() );
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	/* ----------------------------------------------------------------------------------
	 * 
	 * TEST THAT WORKING TITLE RULES ARE BEING FOLLOWED
	 * 
	 * An affiliate gets the working title from the directory (empty if none is set),
	 * while an alumnus gets no working title even if the directory has one.
	 */
	@Test
	public void affiliatePriWorkingTitle() {
		try {
			String workingTitle = "example working title";
			
			// affiliate without a working title in the directory
			Attributes attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "affiliate");
			attrs.put("edupersonprimaryaffiliation", "affiliate");
			PersonInfo pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAffiliate() );
			// An affiliate without a directory title maps to the empty string, not null.
			Assert.assertEquals("", pi.get("Working Title (override)"));
	
			// here is an affiliate that HAS working title, so it should be preserved
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "affiliate");
			attrs.put("edupersonprimaryaffiliation", "affiliate");
			attrs.put("cornelleduwrkngtitle1", "example working title");
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAffiliate() );
			Assert.assertEquals(pi.get("Working Title (override)"), "example working title");
			
			// even if LDAP has a working title, it is discarded for alumni
			attrs = new BasicAttributes(true);
			attrs.put("cornelledutype", "alumni");
			attrs.put("edupersonprimaryaffiliation", "alumni");
			attrs.put("cornelleduwrkngtitle1", "example working title");
			pi = new PersonInfo();
			ds.mapResults(attrs, pi);
			Assert.assertTrue( pi.getDirectoryType() != null );
			Assert.assertTrue( pi.getDirectoryType().isAlumni() );
			// An alumnus maps to null, not "", even though a title is present.
			Assert.assertEquals(null, pi.get("Working Title (override)"));
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	/* ----------------------------------------------------------------------------------
	 * 
	 * MULTI-AFFILIATIONS TESTS
	 * 
	 */
	
	@Test
	public void multipleAffiliationsMappingTest() {
		try {
			// create a person with staff and alumni affiliations
			PersonInfo pi = new PersonInfo();
			pi.put("Netid", "abc12");
			pi.addAffiliation("staff");
			pi.addAffiliation("alumni");
			// Affiliations and sticky affiliations are added in the same order.
			pi.addStickyAffiliation("staff");
			pi.addStickyAffiliation("alumni");
			
			// map the person to directory server attributes
			Attributes attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
			
			// primary affiliation
			Assert.assertEquals(1, attrs.get("cornelledutype").size());
			// staff was added first and becomes the single-valued primary in all three primary
			// attributes.
			Assert.assertEquals("staff", attrs.get("cornelledutype").get());
			Assert.assertEquals(1, attrs.get("cornelleduprimaryaffiliation").size());
			Assert.assertEquals("staff", attrs.get("cornelleduprimaryaffiliation").get());
			Assert.assertEquals(1, attrs.get("edupersonprimaryaffiliation").size());
			Assert.assertEquals("staff", attrs.get("edupersonprimaryaffiliation").get());
	
			// edupersonaffiliation
			Assert.assertEquals(4, attrs.get("edupersonaffiliation").size());
			// The eduPerson values are staff, member and employee, from staff, plus alum, from
			// "alumni". That makes four.
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("staff") );
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("member") );
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("employee") );
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("alum") );
			
			// edupersonscopedaffiliation
			Assert.assertEquals(4, attrs.get("edupersonscopedaffiliation").size());
			// Each scoped value is an edupersonaffiliation value plus "@nornedor.edu".
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("staff@nornedor.edu") );
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("member@nornedor.edu") );
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("employee@nornedor.edu") );
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("alum@nornedor.edu") );
	
			// cornelleduaffiliation
			Assert.assertEquals(2, attrs.get("cornelleduaffiliation").size());
			// cornelleduaffiliation keeps the directory names in the order added ("alumni", not
			// "alum").
			Assert.assertEquals( "staff", attrs.get("cornelleduaffiliation").get(0) );
			Assert.assertEquals( "alumni", attrs.get("cornelleduaffiliation").get(1) );
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void multipleAffiliationsMappingTest_nulls() {
		try {
			// create a person without affiliations
			PersonInfo pi = new PersonInfo();
			pi.put("Netid", "abc12");
			
			// map the person to directory server attributes
			Attributes attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
			
			// primary affiliation
			Assert.assertEquals(1, attrs.get("cornelledutype").size());
			// With no affiliations, the primary attributes are still present with a single ""
			// value. The multi-valued attributes below are present but empty, not absent.
			Assert.assertEquals("", attrs.get("cornelledutype").get());
			Assert.assertEquals(1, attrs.get("cornelleduprimaryaffiliation").size());
			Assert.assertEquals("", attrs.get("cornelleduprimaryaffiliation").get());
			Assert.assertEquals(1, attrs.get("edupersonprimaryaffiliation").size());
			Assert.assertEquals("", attrs.get("edupersonprimaryaffiliation").get());
	
			// edupersonaffiliation
			Assert.assertEquals(0, attrs.get("edupersonaffiliation").size());
			
			// edupersonscopedaffiliation
			Assert.assertEquals(0, attrs.get("edupersonscopedaffiliation").size());
	
			// cornelleduaffiliation
			Assert.assertEquals(0, attrs.get("cornelleduaffiliation").size());
		} catch(Exception e) {
			unexpectedException(e);
		}
	}

	@Test
	public void multipleAffiliationsMappingTest_noDorTypesButPendingDeprov() {
		try {
			// create a person with only a directory type and a sticky affiliation
			PersonInfo pi = new PersonInfo();
			pi.put("Netid", "abc12");
			// No affiliation is added. Only a staff directory type and a staff sticky affiliation
			// are set, and the mapping gets true as its second argument.
			pi.setDirectoryType(Affiliation.getAffiliationFactory().createFromDirectoryType("staff"));
			pi.addStickyAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("staff"));
			
			// map the person to directory server attributes
			Attributes attrs = ds.mapPersonInfoToLdapAttributes(pi, true);
			
			// primary affiliation
			Assert.assertEquals(1, attrs.get("cornelledutype").size());
			// staff still becomes the primary, so the outcome matches the staff-only parts of the
			// multi-affiliation case.
			Assert.assertEquals("staff", attrs.get("cornelledutype").get());
			Assert.assertEquals(1, attrs.get("cornelleduprimaryaffiliation").size());
			Assert.assertEquals("staff", attrs.get("cornelleduprimaryaffiliation").get());
			Assert.assertEquals(1, attrs.get("edupersonprimaryaffiliation").size());
			Assert.assertEquals("staff", attrs.get("edupersonprimaryaffiliation").get());
	
			// edupersonaffiliation
			Assert.assertEquals(3, attrs.get("edupersonaffiliation").size());
			// staff alone expands to three eduPerson values: staff, member and employee.
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("staff") );
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("member") );
			Assert.assertEquals( true, attrs.get("edupersonaffiliation").contains("employee") );
			
			// edupersonscopedaffiliation
			Assert.assertEquals(3, attrs.get("edupersonscopedaffiliation").size());
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("staff@nornedor.edu") );
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("member@nornedor.edu") );
			Assert.assertEquals( true, attrs.get("edupersonscopedaffiliation").contains("employee@nornedor.edu") );
	
			// cornelleduaffiliation
			Assert.assertEquals(1, attrs.get("cornelleduaffiliation").size());
			Assert.assertEquals( "staff", attrs.get("cornelleduaffiliation").get(0) );
		} catch(Exception e) {
			unexpectedException(e);
		}
	}
}
