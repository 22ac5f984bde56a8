/*
 * Exercises the postal-history reads and writes of IdMgtDB against the database configured in
 * /unit-test.properties. Every method gets a new IdMgtDB from getInstance, makes one datastore
 * call, and sets bResult only if that call returns; a caught Exception is logged and the final
 * assertTrue then fails. The create and delete methods use the same netid, so entries written by
 * one are the ones the other removes.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalHistoryInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PostalHistoryTest {
	protected final Log l = LogFactory.getLog(getClass());

	public void lookupPostalHistory() {
		String sNetId =  "tu101";
		boolean bResult = false;
		IdMgtDB idm = PostalHistoryTest.this.getInstance();
		try {
			// Each entry is only dumped and no field is checked, so any lookup that returns
			// passes, including one that returns an empty list.
			ArrayList<PostalHistoryInfo> alEhi = idm.lookupPostalHistory(sNetId);
			Iterator<PostalHistoryInfo> it = alEhi.iterator();
			while(it.hasNext()){
				PostalHistoryInfo phi = it.next();
				phi.dump();
			}
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	@Test
	public void createPostalHistoryEntry() {
		String sNetId =  "tu102";
		String sNetIdMakingThisRequest = "tu102";
		String sTypeOfSend = "MQ";
		String sTerm = "2468";
		// The history entry is built from a PersonInfo holding the netid and one address of type
		// ADML with the activation flag set to true.
		PersonInfo si = new PersonInfo();
		si.put("Netid", sNetId);
			Address addr = new Address();
			addr.addAddrLine("187 Woo Hoo Drive");
			addr.put("City","YeeHaw");
			addr.put("State", "WY");
			addr.put("Postal Code", "66666");
			addr.put("Country Code","US");
			addr.put("Type", "ADML");
			addr.putBoolean("Admissions NetID Activation", true);
		si.addAddress(addr);
		boolean bResult = false;
		IdMgtDB idm = PostalHistoryTest.this.getInstance();
		try {
			// Arguments go in as person, term, send type "MQ", a literal "TBD", and the requesting
			// netid.
			idm.createStudentPostalHistoryEntry(si, sTerm, sTypeOfSend, "TBD", sNetIdMakingThisRequest);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	@Test
	public void lookupPostalHistorySince() {
		boolean bResult = false;
		IdMgtDB idm = PostalHistoryTest.this.getInstance();
		try {
			Date now = new Date();
			// 90*24*60*60 is 7,776,000, which fits in an int; multiplying by 1000L promotes to
			// long, giving 7,776,000,000 ms. Without the L the product would overflow int before
			// the subtraction.
			Date threeMonthsAgo = new Date(now.getTime()-90*24*60*60*1000L);
			
			Set<String> netidsWithRecentPostalHistory = idm.lookupPostalHistorySince(now);
			for (String netid : netidsWithRecentPostalHistory) {
				l.info(" since now: " + netid);
			}
			// Nothing should be dated after the moment just taken, so an empty set is expected. An
			// AssertionError here is not an Exception and escapes the catch below.
			Assert.assertEquals(netidsWithRecentPostalHistory.size(), 0);
			
			// The netids from the last 90 days are only logged; no count is required.
			netidsWithRecentPostalHistory = idm.lookupPostalHistorySince(threeMonthsAgo);
			for (String netid : netidsWithRecentPostalHistory) {
				l.info(" since three months ago: " + netid);
			}
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void deleteAllPostalHistoryEnties() {
		String sNetId =  "tu102";
		boolean bResult = false;
		IdMgtDB idm = PostalHistoryTest.this.getInstance();
		try {
			idm.deleteAllPostalHistoryEntriesForNetId(sNetId);
			bResult = true;
		} catch(Exception e) {
			this.l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	/**
	 * Builds a new IdMgtDB on every call from the unit-test properties; nothing in this class
	 * caches or reuses it between methods.
	 */
	public IdMgtDB getInstance() {
		Config c = new Config("/unit-test.properties");
		IdMgtDB idm = new IdMgtDB();
		idm.setProperties(c.getProperties());
		return(idm);
	}

}
