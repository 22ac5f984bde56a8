/*
 * Integration tests for PersonInfoStorer against the database configured in unit-test.properties.
 * All tests share one static storer, opened in setUp and closed in tearDown. Every test reuses the
 * same netid and data source, so each starts with failIfExists and requires a cache miss; a row
 * left behind by an earlier run makes it fail. The tests tell three lookup outcomes apart: a cache
 * miss for a netid never recorded, NotFoundException for a netid recorded as absent, and the
 * stored record itself.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.PersonInfoStorer;
import edu.nornedor.cit.idm.datastore.PersonInfoStorer.DataSource;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.PersonInfoStorerCacheMissException;
import edu.nornedor.cit.idm.util.Config;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersonInfoStorerTest extends TestCase {
	private static PersonInfoStorer storer = null;
	
	private static final String netid = "abc123test";
	private static final DataSource ds = DataSource.PEOPLESOFT;
	
	/**
	 * verify that a cache miss works the way it should
	 * @throws Exception
	 */
	@Test
	public void lookupForNonexistentGuy() throws Exception {
		try {
			PersonInfo thatsWeird = 
				storer.lookupPersonInfoByNetidAndDatasource("not really a netid", DataSource.WORKDAY);
			Assert.fail("expected NotFoundException but instead got: " + thatsWeird);		  
	    }
	    catch (PersonInfoStorerCacheMissException cme) {
		      l.info("got an expected/good cache-miss-exception: " + cme);
	    }
	}
	
	public void manuallyLookupNetid() throws Exception {
		PersonInfo pi = storer.lookupPersonInfoByNetidAndDatasource("xyz789", DataSource.WORKDAY);
		l.info(pi.allToString());
	}
	
	/**
	 * verify that a found bit of data works as intended
	 * @throws Exception
	 */
	@Test
	public void lookupForGuyWhoWasntThereLastTimeWeLooked() throws Exception {			
		failIfExists();
		// Recording the absence makes the next lookup throw NotFoundException instead of a cache
		// miss, and the catch below depends on that.
		storer.recordThatPersonDoesntExistInDatasource(ds, netid);
	    try {
	      PersonInfo thatsWeird = 
	    	  storer.lookupPersonInfoByNetidAndDatasource(netid, ds);
	      Assert.fail("expected NotFoundException but instead got: " + thatsWeird);
	    }
	    catch (NotFoundException nfe) {
	      l.info("got an expected/good not-found-exception: " + nfe);
	    }
	    
	    // delete the 'record' of this 'failed lookup'
	    storer.deleteByNetidAndDatasource(netid, ds);
	    // make sure it's not there
	    failIfExists();
	}
	
	@Test
	public void writePersonInfoAndReadBackAgain() throws Exception {
		PersonInfoTest pit = new PersonInfoTest();
		PersonInfo fakePersonInfoBefore = pit.makePersonInfoWithSomeStuffInIt();
		// set netid so storage function will know what to do
		fakePersonInfoBefore.put("Netid", netid);
		failIfExists();
		storer.storePersonInfoFromDatasource(ds, fakePersonInfoBefore);
		try {
			PersonInfo fakePersonInfoAfter = 
				storer.lookupPersonInfoByNetidAndDatasource(netid, ds);
			// A logDiff result of 0 is taken as no difference between the stored and read-back
			// records. The finally deletes the row even if this assertion fails, so later runs
			// still start from a cache miss.
			Assert.assertEquals(0L, fakePersonInfoBefore.logDiff(fakePersonInfoAfter));
		} finally {
			// delete it again so we don't have clutter
			storer.deleteByNetidAndDatasource(netid, ds);
		}
	    // make sure it's not there
	    failIfExists();
	}
	
	/**
	 * Passes only when the lookup throws PersonInfoStorerCacheMissException. A found record fails
	 * the test, and any other exception propagates out of the calling test.
	 */
	private void failIfExists(String netid, DataSource ds) throws Exception {
	    try {
	      PersonInfo thatsWeird = 
	    	  storer.lookupPersonInfoByNetidAndDatasource(netid, ds);
	      Assert.fail("expected NotFoundException but instead got: " + thatsWeird);
	    }
	    catch (PersonInfoStorerCacheMissException nfe) {
	      l.info("got an expected/good cache-miss-exception: " + nfe);
	    }
	}
	
	private void failIfExists() throws Exception {
		failIfExists(netid, ds);
	}

	@BeforeClass 
    public static void setUp() throws Exception {
		final Config c = new Config("/unit-test.properties");
		IdMgtDB idmDb = new IdMgtDB();
		idmDb.setProperties(c.getProperties());
		storer = new PersonInfoStorer();
		storer.setIdmDb(idmDb);
		// Properties must reach IdMgtDB before persistentConnect. Affiliation is handed the same
		// connection only after it is open.
		storer.getIdmDb().persistentConnect();
		// XXX -- slightly evil side-effect, the Affiliation module requires a DB connection
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idmDb);
	}
	  
	@AfterClass
	public static void tearDown() {
	   // Closes the connection shared by every test, once after the whole class has run.
	   storer.getIdmDb().persistentClose();
	}
	
}
