/*
 * Checks EmailAddressValidator.assertValid against four fixed lists of addresses. Two lists must
 * pass and two must throw UserInputValidationException, and any mismatch goes through myfail,
 * which logs and then fails the test. A second method runs the validator over every distinct
 * target_address in contact_master, using the database configured by /unit-test.properties. It
 * only logs counts and rejected addresses; it asserts nothing about them.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.UserInputValidationException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.EmailAddressValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class EmailAddressValidatorTest extends TestCase {

	/**
	 * Covers mixed case in both the local part and the domain, hyphens, a two-level country
	 * suffix, and many labels, some of them containing digits; assertValid must accept every
	 * entry.
	 */
	List<String> shouldCertainlyPass = Arrays.asList(
			"user01@university.example",
			"User01@University.example",
			"alex.sample@gmail.com",
			"alex.Sample@Gmail.com",
			"Alex.Sample@Gmail.Com",
			"ALEXSAMPLE@GMAIL.COM",
			"user01@exchange.university.example",
			"some-person@example.com",
			"example@example.co.uk",
			"foo@some-example.example.com",
			"user01@foo.bar.some.way2crazy.2.stuff.exchange.university.example"
		);

	/**
	 * Every entry must make assertValid throw: empty and blank strings, missing local part, domain
	 * or dot, embedded spaces, a second '@', a stray '<', and domains that start or end with '-'
	 * or '.'.
	 */
	List<String> shouldCertainlyFail = Arrays.asList(
			"",
			"   ",
			"@",
			".",
			"university.example",
			"@university.example",
			"a@b",
			"foo",
			"alex sample@gmail.com",
			"alex.sample@gmail com",
			"alex.sample@gmail",       // bogus because no tld
			"alex.sample@gmailcom",
			"alex.sample@gmail@gmail.com", // multiple @s
			"alex.sample.gmail.com",
			"alex.sample@gmail.com<",
			"alex.sample@-gmail.com",
			"alex.sample@.gmail.com",
			"alex.sample@gmail.com-",
			"alex.sample@gmail.com.",
			"alex.sample@gmail. com"
		);
	
	// malformed addresses of the kind found in the contacts data; these must be rejected
	List<String> exampleBadContactsShouldFail = Arrays.asList(
			"value@onid.orst.edu<",
			"value @gmail.com",
			"value@gmail. com",
			"value@gmail com",
			"value@yahoo@yahoo.com",
			"value@gmail..com",
			"value@gmail..co",
			"value @queensu.ca"
			);
	
	// unusual addresses that are valid according to RFC 5322 and are expected to pass
	List<String> shouldPassPerRfc = Arrays.asList(
			"Abc\\@def@example.com",
			"Fred\\ Bloggs@example.com", // contains escaped space
			"Joe.\\\\Blow@example.com" ,     // contains escaped backslash
			"\"Abc@def\"@example.com",
			"\"Fred Bloggs\"@example.com",   // contains quoted spaces
			"user+mailbox@example.com",
			"ustomer/department=shipping@example.com",
			"$A12345@example.com",
			"!def!xyz%abc@example.com",
			"_somename@example.com"
		);

	@Test
	public void doesItWork() {
		// One validator instance serves all four loops, so each result relies on assertValid not
		// depending on earlier calls.
		EmailAddressValidator v = new EmailAddressValidator();
		
		for (String addr : shouldCertainlyPass) {
			try {
				v.assertValid(addr);
			} catch (UserInputValidationException e) {
				// Assert.fail throws, so the first rejected address ends the test and the entries
				// after it go unchecked.
				myfail(addr + " - expected valid, received invalid: " + e);
			}
		}
		
		for (String addr : shouldPassPerRfc) {
			try {
				v.assertValid(addr);
			} catch (UserInputValidationException e) {
				myfail(addr + " - expected valid per rfc, received invalid: " + e);
			}
		}


		for (String addr : shouldCertainlyFail) {
			try {
				v.assertValid(addr);
				// Reached only when assertValid returned normally; the AssertionError from
				// Assert.fail is not a UserInputValidationException, so the catch below does not
				// swallow it.
				myfail(addr + " - expected INvalid, no excpetion was thrown. ");
			} catch (UserInputValidationException e) {
				l.debug(addr + " - correctly received exception: " + e);
			}
		}
		
		for (String addr : exampleBadContactsShouldFail) {
			try {
				v.assertValid(addr);
				myfail(addr + " - expected INvalid, no excpetion was thrown. ");
			} catch (UserInputValidationException e) {
				l.debug(addr + " - correctly received exception: " + e);
			}
		}
	}
	
	/**
	 * Logs at error level before Assert.fail throws, so the offending address shows up in the log
	 * as well as in the test report.
	 */
	void myfail(String s) {
		l.error(s);
		Assert.fail(s);
	}
	
	/**
	 * Reports rather than asserts, so any number of invalid stored addresses still passes; only
	 * non-validation exceptions, such as connection or SQL errors, fail through
	 * unexpectedException.
	 */
	public void testAgainstContactsDatabase() {
		EmailAddressValidator v = new EmailAddressValidator();
		IdMgtDB db = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			db = new IdMgtDB();
			db.setProperties(new Config("/unit-test.properties").getProperties());
			db.connect();
			Connection conn = db.getConnection();
			// distinct counts each stored address once, so total always equals valid plus invalid.
			ps = conn.prepareStatement(" select distinct target_address from contact_master ");
			rs = ps.executeQuery();
			
			List<String> badAddrs = new ArrayList<String>();
			int valid = 0;
			int invalid = 0;
			int total = 0;
			while (rs.next()) {
				total++;
				String addr = rs.getString(1);
				try {
					v.assertValid(addr);
					valid++;
				} catch (UserInputValidationException e) {
					badAddrs.add(addr);
					invalid++;
				}
			}
			
			l.info(total + " emails checked from contact_master: " + valid + " valid; " + invalid + " invalid; list of invalids follows:");
			l.info(badAddrs);

			
		} catch (Exception e) {
			unexpectedException(e);
		} finally {
			// db is null only if the IdMgtDB constructor threw; ps and rs may still be null when
			// connect or prepareStatement failed, and they are handed to closeAllForQuery as they
			// are.
			if (db!=null) {
				db.closeAllForQuery(ps, rs);
				db.persistentClose();
			}
		}
	}
	
}
