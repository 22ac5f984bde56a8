/*
 * Checks the affiliation factory built from unit-test.properties on four things: repeated lookups
 * by directory type, rejection of an unknown type, fixed field values for a few types, and
 * consistency between each type's exchange state and its entitlements. Each test gets the factory
 * through getInstance, which initialises it before fetching it.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.datastore.AffiliationFactory;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;
import edu.nornedor.cit.idm.util.Config;

import org.junit.Assert;
import org.junit.Test;

public class DbAffiliationFactoryTest extends TestCase {

	@Test
	public void lookupSomeAffiliations() {

		boolean bResult = false;

		final AffiliationFactory fac = getInstance();

		try {
			// "staff" is requested three times between other types, so repeated lookups of one
			// type run alongside lookups of different ones.
			l.info( fac.createFromDirectoryType( "staff" ) );
			l.info( fac.createFromDirectoryType( "academic" ) );
			l.info( fac.createFromDirectoryType( "staff" ) );
			l.info( fac.createFromDirectoryType( "affiliate - BTI" ) );
			l.info( fac.createFromDirectoryType( "staff" ) );
			
			bResult = true;
		}
		catch (Exception e)	{ 

			l.error( e );
		}

		Assert.assertTrue( bResult );
	}

	@Test
	public void lookupNonExistantAffiliation() {

		boolean bResult = false;

		final AffiliationFactory fac = getInstance();

		try {
			Affiliation thisIsBad = fac.createFromDirectoryType( "this isn't a real affiliation" );
			l.error( "erroneously got an affiliation, when expected an exception - " + thisIsBad );
		}
		catch (UnrecognizedAffiliationException nfe) {
			l.info( "correctly got exception: " + nfe );
			bResult = true;
		}
		catch (Exception e)	{ 
			l.error( e );
		}

		Assert.assertTrue( bResult );
	}

	@Test
	public void spotCheckSomeAffiliationFields() {

		boolean bResult = false;

		final AffiliationFactory fac = getInstance();

		try {
			Affiliation staff = fac.createFromDirectoryType( "staff" );
			Affiliation student = fac.createFromDirectoryType( "student" );
			Affiliation bti = fac.createFromDirectoryType( "affiliate - BTI" );
			Affiliation alumni = fac.createFromDirectoryType( "alumni" );
			Affiliation associate = fac.createFromDirectoryType( "associate" );

			Assert.assertTrue( ! staff.isCmail() );
			Assert.assertTrue( ! bti.isCmail() );
			Assert.assertTrue( student.isCmail() );
			Assert.assertTrue( ! alumni.isCmail() );

			String exchangeCodeMeansYes = "MB";
			String exchangeCodeMeansNo = "NO";
			String exchangeCodeMeansForwardingOnly = "ME";

			Assert.assertTrue( staff.getExchangeState().equals(exchangeCodeMeansYes) );
			Assert.assertTrue( bti.getExchangeState().equals(exchangeCodeMeansYes) );
			Assert.assertTrue( student.getExchangeState().equals(exchangeCodeMeansYes) );
			Assert.assertTrue( alumni.getExchangeState().equals(exchangeCodeMeansForwardingOnly) );
			Assert.assertTrue( associate.getExchangeState().equals(exchangeCodeMeansNo) );

			Assert.assertEquals(alumni.getPermits().size(), 1);
			Assert.assertEquals( alumni.getPermits().get(0), "cu.alumni");
			
			bResult = true;
		}
		catch (Exception e)	{ 
			l.error( e );
		}
		
		Assert.assertTrue( bResult );		
	}

	@Test
	public void exchangeStateAndEntitlemetnsSelfConsistent() {

		try {
			final AffiliationFactory fac = this.getInstance();
			int count = 0;

			for (Affiliation affil : fac.listAllTypes()) { 
				
				// "special" and "pending" are left out of both consistency checks and out of the
				// count.
				if (affil.getType().equals("special") || affil
                        .getType()
                        .equals("pending") ) {
					continue;
				}
				count++;

				// The "exchange" entitlement must be present exactly when the state is "MB", and
				// "mailforwarding" exactly when it is "MB" or "ME". A type in "ME" therefore needs
				// mailforwarding but not exchange, and a type in any other state needs neither.
				Assert.assertEquals(affil.toString() + "exchange", affil.getExchangeState().equals("MB"), affil.getEntitlements().contains("exchange")); 
				Assert.assertEquals(affil.toString() + "mailforwarding", affil.getExchangeState().equals("MB") || affil.getExchangeState().equals("ME"), affil.getEntitlements().contains("mailforwarding"));
			}
			
			// At least six types must be checked, so an empty or nearly empty list fails even when
			// every type that was checked is consistent.
			Assert.assertTrue(count > 5);
		}
		catch(Exception e) {	unexpectedException( e ); }
	}
		
	/**
	 * Runs the lazy initialisation from the test properties on every call, then returns the
	 * factory from Affiliation's static getter.
	 */
	private AffiliationFactory getInstance() {

		try {
			final Config c = new Config( "/unit-test.properties" );
		
			Affiliation.lazyInitAffiliationFactoryFromProperties( c.getProperties() );					
		}
		catch (Exception e) {	unexpectedException( e ); }

		return Affiliation.getAffiliationFactory();
	}
	
}
