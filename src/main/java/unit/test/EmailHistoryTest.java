/*
 * Exercises IdMgtDB email-history operations for fixed netids: it looks up and dumps the history
 * of user01, creates one student history entry for user02, and deletes all entries for user02.
 * Each method builds its own IdMgtDB through getInstance. Any exception is logged and leaves
 * bResult false, so assertTrue fails. Only lookupEmailHistory carries @Test.
 */
package unit.test;

import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class EmailHistoryTest {
	
        private final Log l = LogFactory.getLog(getClass());

	@Test
	public void lookupEmailHistory() {
		String sNetId = "user01";
		boolean bResult=false;
		IdMgtDB idm = getInstance();
		try {
			// An empty list passes; the test fails only when the lookup or a dump throws.
			ArrayList<EmailHistoryInfo> alEhi = idm.lookupEmailHistory(sNetId);
			Iterator<EmailHistoryInfo> it = alEhi.iterator();
			EmailHistoryInfo ehi;
			while (it.hasNext()) {
				ehi = it.next();
				ehi.dump();
			}
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void createEmailHistoryEntry() {
		String sNetId="user02";
		String sEmail="user02.alt@gmail.com";
		String sType="TM";
		String sTerm="2468";
		String sNetIdMakingThisRequest="user02";
		
		boolean bResult=false;
		IdMgtDB idm = getInstance();
		try {
			// Create and delete both target user02, so running the delete after the create removes
			// the entry just written.
			idm.createStudentEmailHistoryEntry(sNetId,
			                                   sEmail,
			                                   sType,
			                                   sTerm,
			                                   sNetIdMakingThisRequest);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}
	
	public void deleteAllEmailHistoryEnties() {
		String sNetId = "user02";
		boolean bResult=false;
		IdMgtDB idm = getInstance();
		try {
			idm.deleteAllEmailHistoryEntries(sNetId);
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}


	/**
	 * Only loads properties into the new IdMgtDB; no connect() call is made here.
	 */
	public IdMgtDB getInstance() {

              Config c = new Config("/unit-test.properties");

              IdMgtDB idm = new IdMgtDB();
              idm.setProperties(c.getProperties());
              return idm;
	}
	
}
