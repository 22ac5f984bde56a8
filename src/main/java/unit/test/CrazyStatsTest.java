/*
 * Checks the statistics queries of CrazyStatsDB against a live database over one shared
 * connection. setUp opens it once before any test runs and tearDown closes it after all of them,
 * so every test method reads the static cs rather than opening its own. Most tests run one count
 * query, either for the fixed term or across all terms, and require a positive result, so an empty
 * result fails them; exceptions are handed to the inherited unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.data.CrazyStatsInfo;
import edu.nornedor.cit.idm.datastore.CrazyStatsDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CrazyStatsTest extends TestCase {

	private static CrazyStatsDB cs = null;
	/**
	 * Passed unchanged to every term-scoped query and echoed in the log messages.
	 */
	private final String term = "2559";

	@Test
	public void lookupNumberOfAppIdsActivated() {

		try {
			int iActivated = cs.lookupAppIdsActivated();
			l.info( "Number if AppIDs activated: " + iActivated );
			// A successful query that returns zero still fails the test through this assertion.
			Assert.assertTrue( iActivated > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupNumberOfAppIdsProvisioned() {

		try {
			int iProvisioned = cs.lookupAppIdsProvisioned();
			l.info( "Number if AppIDs provisionined: " + iProvisioned );
			Assert.assertTrue( iProvisioned > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupNewVsExistingStats() {

		try {
			// Unlike the other term tests, this returns a stats object; only its existing-NetID
			// count is asserted, and the rest is just dumped.
			CrazyStatsInfo csi = cs.lookupNewAndExistingStats( term );
			csi.dump();
			Assert.assertTrue( csi.getNetIdsExisting() > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupMegaCollegeStats() {

		// Thirteen codes, each queried separately for the same term.
		final String[] saCollegeCodes = { "AG", "AR", "AS", "CE", "EN", "GM",
				"GR", "HA", "HE", "IL", "LA", "VM", "UN" };
		final List<CrazyStatsInfo> alCsi = new ArrayList<CrazyStatsInfo>();

		try {
			// All lookups finish before anything is dumped, so an exception from any code skips
			// every dump, including the results already fetched.
			for ( int i = 0; i < saCollegeCodes.length; i++ )
				alCsi.add( cs.lookupCollegeStats( term, saCollegeCodes[i] ) );

			// No assertion is made on the returned stats; they are only dumped.
			for ( CrazyStatsInfo csi : alCsi )
				csi.dump();
		}
		catch (Exception e) {
			unexpectedException( e );
		}

	}

	/**
	 * Pairs with lookupPostalQForTerm below: same term, the Activated query variant, and both must
	 * be positive on their own.
	 */
	@Test
	public void lookupPostalQForTermActivated() {

		try {
			int iTotal = cs.lookupPostalQForTermActivated( term );
			l.info( "In postal Q for term " + term + " and have activated: " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupPostalQForTerm() {

		try {
			// A query returning 0 fails through the assertion, while a thrown exception goes to
			// unexpectedException instead.
			int iTotal = cs.lookupPostalQForTerm( term );
			l.info( "Postal Q for term " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupPostalFallbackForTermActivated() {

		try {
			int iTotal = cs.lookupPostalFallbackForTermActivated( term );
			l.info( "In postal fallback for term " + term + " and have activated : " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupPostalFallbackForTerm() {

		try {
			int iTotal = cs.lookupPostalFallbackForTerm( term );
			l.info( "Postal fallback for term " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupShibPostalFallbackForTerm() {

		try {
			// Shib variant of the postal fallback count, with the same term and the same
			// positive-count rule.
			int iTotal = cs.lookupShibPostalFallbackForTerm( term );
			l.info( "Postal shib fallback for term " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupSentSecondShibEmailForTerm() {

		try {
			int iTotal = cs.lookupSentSecondShibEmailForTerm( term );
			l.info( "Sent second shib email for term " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupSentSecondApplidEmailForTerm() {

		try {
			int iTotal = cs.lookupSentSecondApplidEmailForTerm( term );
			l.info( "Sent second applid email for term " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupPrivisionedForAdtxButHaveNotVisitedTmaAndAreNotNew() {

		try {
			// Takes no term, so this test and the Tma tests after it count across all terms rather
			// than for the term field.
			int iTotal = cs.lookupPrivisionedForAdtxButHaveNotVisitedTmaAndAreNotNew();
			l.info( "All who are provisioned for ADTX but have not visted Tma and to not havea new NetID: " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupPrivisionedForAdtxButHaveNotVisitedTma() {

		try {
			int iTotal = cs.lookupPrivisionedForAdtxButHaveNotVisitedTma();
			l.info( "All who are provisioned for ADTX but have not visted Tma: " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupVisitedTmaButNoTm() {

		try {
			int iTotal = cs.lookupTmaVisitedButNoTmSent();
			l.info( "All who have visited Tma but did not send a text message: " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupSentAtLeastXTmAll() {

		// Threshold passed to the query; with 2 the log reads "sent at least 2 text message(s)".
		final int iNumSent = 2;

		try {
			int iTotal = cs.lookupSentAtLeastXTmAll( iNumSent );
			l.info( "All who have visited Tma and sent at least " + iNumSent + " text message(s): " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupTmaVisitedAll() {

		try {
			int iTotal = cs.lookupTmaVisitedAll();
			l.info( "All who have visited Tma: " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupActivatedForTermAdtx() {

		try {
			// The term tests from here on form a grid of activated and provisioned counts per
			// channel (ADTX, postal, applid, shib), plus an all-channel provisioned total. Each
			// count is asserted positive on its own, and no test compares them with one another.
			int iTotal = cs.lookupActivatedForTermAdtx( term );
			l.info( "Total ADTX activated for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupActivatedForTermPostal() {

		try {
			int iTotal = cs.lookupActivatedForTermPostal( term );
			l.info( "Total postal activated for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermAdtx() {

		try {
			int iTotal = cs.lookupProvisionedForTermAdtx( term );
			l.info( "Total ADTX provisioned for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermApplid() {

		try {
			int iTotal = cs.lookupProvisionedForTermApplid( term );
			l.info( "Total applid provisioned for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermShib() {

		try {
			int iTotal = cs.lookupProvisionedForTermShib( term );
			l.info( "Total shib provisioned for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupActivatedForTermApplid() {

		try {
			int iTotal = cs.lookupActivatedForTermApplid( term );
			l.info( "Total applid activated for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupActivatedForTermShib() {

		try {
			int iTotal = cs.lookupActivatedForTermShib( term );
			l.info( "Total shib activated for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermPostal() {

		try {
			int iTotal = cs.lookupProvisionedForTermPostal( term );
			l.info( "Total postal provisioned for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermAll() {

		try {
			int iTotal = cs.lookupProvisionedForTermAll( term );
			l.info( "Total provisioned for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermApplidNeverVisited() {

		try {
			// The three NeverVisited variants use the same term and likewise fail on a zero count.
			int iTotal = cs.lookupProvisionedForTermApplidNeverVisited( term );
			l.info( "Total provisioned for applid, but never visited, for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermShibNeverVisited() {

		try {
			int iTotal = cs.lookupProvisionedForTermShibNeverVisited( term );
			l.info( "Total provisioned for shib, but never visited, for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@Test
	public void lookupProvisionedForTermAdtxNeverVisited() {

		try {
			int iTotal = cs.lookupProvisionedForTermAdtxNeverVisited( term );
			l.info( "Total provisioned for adtx, but never visited, for " + term + ": " + iTotal );
			Assert.assertTrue( iTotal > 0 );
		}
		catch (Exception e) {
			unexpectedException( e );
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {

		// With the null guard, a second call reuses the existing instance instead of building
		// another one.
		if ( cs == null ) {

			Config c = new Config( "/unit-test.properties" );

			cs = new CrazyStatsDB();

			// The whole property set from unit-test.properties is passed on, rather than single
			// keys as the getters in CrDataMartTest fetch.
			cs.setProperties( c.getProperties() );

			cs.persistentConnect();
		}
	}

	@AfterClass
	public static void tearDown() {

		// cs is null only when setUp failed before the assignment, for example when the Config
		// constructor threw. If persistentConnect threw instead, cs is already set and
		// persistentClose is still called.
		if ( cs != null )
			cs.persistentClose();;
	}
}
