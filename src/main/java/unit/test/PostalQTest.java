/*
 * Exercises the postal queue operations of IdMgtDB: listing all or unprocessed student entries,
 * listing unprocessed employee entries, creating student and employee entries, marking a student
 * processed and deleting an entry. Each method gets a fresh IdMgtDB from getInstance, makes one
 * call, and passes only if that call returns without an Exception. The lookups dump every returned
 * entry but check none of their contents.
 */
package unit.test;

import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PostalQTest {
	protected final Log l = LogFactory.getLog(getClass());

	public void lookupPostalQAll() {
		boolean bResult = false;
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			// Every entry is dumped without checks, so an empty queue also passes.
			ArrayList<PostalQInfo> alPqi = idm.lookupStudentPostalQAll();
			Iterator<PostalQInfo> it = alPqi.iterator();
			while(it.hasNext()){
				PostalQInfo pqi = it.next();
				pqi.dump();
			}
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void lookupPostalQUnProcessed() {
		boolean bResult = false;
		String sTerm = "2419";
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			// Narrows the unprocessed student entries to the given term string.
			ArrayList<PostalQInfo> alPqi = idm.lookupStudentPostalQUnProcessedByTerm(sTerm);
			Iterator<PostalQInfo> it = alPqi.iterator();
			while(it.hasNext()){
				PostalQInfo pqi = it.next();
				pqi.dump();
			}
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	@Test
	public void lookupPostalQUnProcessedEmployee() {
		boolean bResult = false;
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			ArrayList<PostalQInfo> alPqi = idm.lookupEmployeePostalQUnProcessed();
			Iterator<PostalQInfo> it = alPqi.iterator();
			while(it.hasNext()){
				PostalQInfo pqi = it.next();
				pqi.dump();
				// Logs each entry through the logger in addition to dump(), so the entry's
				// toString() also reaches the test log.
				l.info(pqi);
		
			}
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void markProcessed() {
		boolean bResult = false;
		String sNetId = "tu102";
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			// Marks this netid's queue entry as processed; the test checks only that the call
			// returns.
			idm.markStudentProcessedInPostalQ(sNetId);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void createPostalQEntry() {
		String sNetId =  "tu103";
		String sTerm = "2482";
		String sNetIdMakingThisRequest = "tu103";
		boolean bResult = false;
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			// Student entry arguments are netid, term, send type "MQ" and the requesting netid.
			idm.createStudentPostalQEntry(sNetId, sTerm, "MQ", sNetIdMakingThisRequest);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	@Test
	public void createPostalQEntryEmployee() {
		String sNetId =  "tu103";
		String sNetIdMakingThisRequest = "tu103";
		boolean bResult = false;
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			// The employee variant takes a literal "TBD" in the position where the student variant
			// takes the term.
			idm.createEmployeePostalQEntry(sNetId, "TBD", "MQ", sNetIdMakingThisRequest);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void deletePostalQEntry() {
		String sNetId =  "tu104";
		boolean bResult = false;
		IdMgtDB idm = PostalQTest.this.getInstance();
		try {
			idm.deletePostalQEntryForNetId(sNetId);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	/**
	 * Same construction as in PostalHistoryTest: a new IdMgtDB configured from
	 * /unit-test.properties on each call.
	 */
	public IdMgtDB getInstance() {
		Config c = new Config("/unit-test.properties");
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		return(idm);
	}

}
