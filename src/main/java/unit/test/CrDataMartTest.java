/*
 * Runs two live checks against the data mart through CrDataMartDB, each on a fresh instance that
 * getInstance configures from unit-test.properties. A test passes only when its call returns
 * without throwing; any exception is logged and leaves the result flag false, so the final
 * assertion fails.
 */
package unit.test;

import edu.nornedor.cit.idm.data.CrDataMartInfo;
import edu.nornedor.cit.idm.datastore.CrDataMartDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class CrDataMartTest {

	private final Log l = LogFactory.getLog(this.getClass());

	@Test
	public void ping() {

		boolean bResult = false;

		CrDataMartDB crdm = getInstance();

		try {
			int iCrDm = crdm.ping();

			l.info( "Cr Data Mart is alive: " + iCrDm );
			bResult = true;
		}
		catch (Exception e) {

			l.error( e );
		}

		Assert.assertTrue( bResult );
	}

	@Test
	public void lookupChsAffiliatesInNeedOfProv() {

		boolean bResult = false;

		CrDataMartDB crdm = getInstance();

		try {
			ArrayList<CrDataMartInfo> alCrDmi = crdm.lookupChsAffiliatesInNeedOfProv();

			Set<String> emplids = new TreeSet<String>();

			for ( CrDataMartInfo crDmi : alCrDmi ) {

				// The TreeSet drops duplicate employee ids and keeps the rest sorted, so three
				// rows for two employees log 3 and then "2: [...]" below.
				emplids.add( crDmi.getEmpId() );
				crDmi.dump();
			}

			l.info( alCrDmi.size() );
			l.info( emplids.size() + ": " + emplids);
			
			bResult = true;
		}
		catch (Exception e) {

			l.error( e );
		}

		Assert.assertTrue( bResult );
	}

	/**
	 * Reads the URL, admin id and password from unit-test.properties on every call and sets them
	 * on a new CrDataMartDB, so the two tests never share an instance.
	 */
	public CrDataMartDB getInstance() {

		Config c = new Config( "/unit-test.properties" );
		String sUrl = c.getCrDmUrl();
		String sAdminId = c.getCrDmAdminId();
		String sPwd = c.getCrDmAdminPwd();

		CrDataMartDB crdm = new CrDataMartDB();
		crdm.setUrl( sUrl );
		crdm.setUser( sAdminId );
		crdm.setPassword( sPwd );
		
		return crdm;
	}

}
