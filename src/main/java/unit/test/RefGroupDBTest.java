/*
 * Exercises RefgroupDB against a live database: two tests read refgroup members, and two write or
 * delete eight group memberships for one test netid. Every test takes the shared RefgroupDB from
 * getInstance and works only if it exists and reports isValid. Each records success in a flag, so
 * an unreachable or invalid database fails the final assertTrue rather than erroring. The add and
 * delete tests use the same eight group ids, and JUnit does not guarantee which of them runs
 * first.
 */
package unit.test;

import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.RefgroupDB;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/** Test the RefGroup database access. */
public class RefGroupDBTest {

	/**
	 * Passes only when the lookup returns more than one member, that is at least two; an exception
	 * is logged and leaves ok false.
	 */
	@Test
	public void testGetRefGroupMembers() { 
	        boolean ok = false;
		RefgroupDB db = null;
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			HashMap<String,String> members = new HashMap<String,String>();
			try {
				// hardcoded refgroup. TODO configure this externally
				String refgroup = "cio-vp.employee";

    				members = db.getRefGroupMembers(refgroup);
    				l.info("Successfully retrieved refgroup members for refgroup:  " + refgroup + members.toString());
                                // TODO make test more robust than a count
				if (members.size() > 1) {
				    ok = true;
				}
			} catch (Exception e) {
				l.error("testGetRefGroupMembers threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	    }

	    /**
	     * Same shape as testGetRefGroupMembers but calls getRefGroupMembersEmpls for the same
	     * group, so both read paths are checked against one group.
	     */
	    @Test
            public void testGetRefGroupMembersEmpls() { 
	        boolean ok = false;
		RefgroupDB db = null;
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			HashMap<String,String> members = new HashMap<String,String>();
			try {
				// hardcoded refgroup. TODO configure this externally
				String refgroup = "cio-vp.employee";

    				members = db.getRefGroupMembersEmpls(refgroup);
    				l.info("Successfully retrieved refgroup members for refgroup:  " + refgroup + members.toString());
                                // TODO make test more robust than a count
				if (members.size() > 1) {
				    ok = true;
				}
			} catch (Exception e) {
				l.error("testGetRefGroupMembers threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	    }

	    /**
	     * Builds eight records, the first inline and seven through newRefGroupRecord, and uses the
	     * writeRefGroups result directly as the test outcome.
	     */
	    @Test
            public void testAddRefGroupRecords() { 
	        boolean ok = false;
		RefgroupDB db = null;
		try {
			db = getInstance();
		} catch (Exception e) {
			l.error("getInstance threw Exception", e);
		}
		if (db != null && db.isValid()) {
			ArrayList<RefGroupRecord> groups = new ArrayList<RefGroupRecord>();
			RefGroupRecord rgr = new RefGroupRecord();
			rgr.setDisplayname("long test display name");
			rgr.setDesc("long description");
			rgr.setRefgroupid("cit-inf.employee");
			groups.add(rgr);
                        rgr = newRefGroupRecord("cit-inf.employee.staff");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("CIT.employee");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("oit.employee.staff");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("cuniv.employee.staff");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("CIT.employee.staff");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("oit.employee");
                        groups.add(rgr);
                        rgr = newRefGroupRecord("cuniv.employee");
                        groups.add(rgr);

			String netid = "zz999";
			String emplid =  "1000001";
			try {
				ok = db.writeRefGroups( groups, netid, emplid );
			} catch (Exception e) {
				l.error("testGetRefGroupMembers threw Exception", e);
			}
		}
		Assert.assertTrue(ok);
	}

	@Test
        public void testDelRefGroupRecords() {
	        boolean ok = false;
            RefgroupDB db = null;
            try {
                db = getInstance();
            } catch (Exception e) {
                l.error("getInstance threw Exception", e);
            }
            if (db != null && db.isValid()) {
                ArrayList<String> groups = new ArrayList<String>();
                groups.add("cit-inf.employee");
                groups.add("cit-inf.employee.staff");
                groups.add("CIT.employee");
                groups.add("oit.employee.staff");
                groups.add("cuniv.employee.staff");
                groups.add("CIT.employee.staff");
                groups.add("oit.employee");
                groups.add("cuniv.employee");
                
                String netid = "zz999";
                try {
                    // The Boolean result is unboxed in the if, so a null would throw a
                    // NullPointerException; the catch logs it and ok stays false.
                    Boolean b = db.delRefGroups( groups, netid );
                    if (b) {
                        l.info("Successfully deleted refgroup memberships for:  " + netid + ":" + groups.toString());
                        ok = true;
                    }
                } catch (Exception e) {
                    l.error("testDelRefGroupMembers threw Exception", e);
                }
            }
            Assert.assertTrue(ok);
        }

	/**
	 * Creates the instance only on first use and sets its properties file once. The field is
	 * static, so later test objects, which JUnit creates per test method, reuse the same
	 * RefgroupDB.
	 */
	private RefgroupDB getInstance() throws Exception {
		if (instance == null) {
			instance = new RefgroupDB(APPLICATION_CODE);
			instance.setPropertiesFile("/Users/zz999/Provisioning.properties");
		}
		return instance;
	}
	
	/** For convenient unit testing. */
	private void unexpectedException(Exception e) {
		// Logs the full trace first, then fails the test with a message that includes the
		// exception's toString.
		logDetailedErrorInfo(e);
		Assert.fail("fail because of unexpected exception: " + e);
	}
	
	/** For convenient unit testing, with an Exception we weren't expecting. */
	private void logDetailedErrorInfo(Exception e) {
		// Writes the exception line, then one error line per stack frame prefixed with --.
		l.error(e + " (details follow)");
		StackTraceElement[] trace =  e.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			l.error(" -- " + trace[i]);
		}	
	}

	/** Builds a separate test record for the given refgroup id. */
	private RefGroupRecord newRefGroupRecord(String refgroupid) {
		RefGroupRecord r = new RefGroupRecord();
		r.setDisplayname("long test display name");
		r.setDesc("long description");
		r.setRefgroupid(refgroupid);
		return r;
	}

	/**
	 * Application code passed to the RefgroupDB constructor when the shared instance is first
	 * built.
	 */
	public static final String APPLICATION_CODE = "RG";
	private static RefgroupDB instance;
	/**
	 * Per-instance logger named after the runtime class.
	 */
	private final Log l = LogFactory.getLog(getClass());
}
