/*
 * Runs live checks against PermitServer, which is configured with script paths and used to add,
 * remove and list permit memberships for a NetID. Every test gets a fresh server from
 * getPermitServerInstance. Each step catches its exception, logs it and leaves a boolean flag
 * false, so failures show up as assertion failures rather than thrown exceptions.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.PermitServer;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PermitTest  {

    /**
     * Named after the runtime class, so log lines show which test class wrote them.
     */
    protected final Log l = LogFactory.getLog(getClass());

    @Test
    public void ping() throws Exception {
	// The flag becomes true only after ping returns, so any exception leads to the failing
	// assertion below.
	boolean bResult = false;
	
	try {
	    PermitServer p = getPermitServerInstance();
	    long lElapsed = p.ping();
	    l.info("Is alive. " + lElapsed + " ms");
	    bResult = true;
	} catch (Exception e) {
	    l.error(e);
	}
	
	Assert.assertTrue(bResult);
    }

    @Test
    public void addRemoveCombo() {
	PermitServer p = getPermitServerInstance();
	String sPermit = "man.fred";
	String sNetId = "user02";
	boolean bWorked = false;


	try {
	    // The steps run in order: add, confirm the permit is listed, remove, confirm it is gone,
	    // then add again so the NetID ends as a member.
	    p.addNetIdToPermit(sNetId, sPermit);
	    bWorked = true;
	} catch (Exception e) {
	    	    l.error(e);
	}
	Assert.assertTrue(bWorked);
	// The flag is reset before each step so a true left from the previous step cannot carry over.
	bWorked = false;
	try {
	    ArrayList<String> alPermits = p.listPermitsForNetId(sNetId);
	    bWorked = alPermits.contains(sPermit);
	} catch (Exception e) {
	    	    l.error(e);
	}
	Assert.assertTrue(bWorked);
	bWorked = false;

	try {
	    p.removeNetIdFromPermit(sNetId, sPermit);
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);
	bWorked = false;
	try {
	    ArrayList<String> alPermits = p.listPermitsForNetId(sNetId);
	    bWorked = alPermits.contains(sPermit);
	} catch (Exception e) {
	    l.error(e);
	}
	// Negated, so this step passes when the permit is no longer listed for the NetID.
	Assert.assertTrue(!bWorked);

	// Now put it back
	try {
	    p.addNetIdToPermit(sNetId, sPermit);
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);

	
    }
    
    @Test
    public void addNetIdToPermit() {
	PermitServer p = getPermitServerInstance();
	String sPermit = "man.fred";
	String sNetId = "user02";
	boolean bWorked = false;

	try {
	    p.addNetIdToPermit(sNetId, sPermit);
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);
    }
    
    @Test
    public void removeNetIdFromPermit() {
	PermitServer p = getPermitServerInstance();
	String sPermit = "man.fred";
	String sNetId = "user02";
	boolean bWorked = false;

	try {
	    p.removeNetIdFromPermit(sNetId, sPermit);
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);
    }

    @Test
    public void listNetIdsForPermit() {
	PermitServer p = getPermitServerInstance();
	String sPermit = "man.fred";
	boolean bWorked = false;

	try {
	    l.info("List NetIDs for " + sPermit);
	    ArrayList<String> alNetIds = p.listNetIdsForPermit(sPermit);
	    for (Iterator<String> it = alNetIds.iterator(); it.hasNext();) {
		l.info(it.next());
	    }    
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);

	// Negative test
	sPermit = "cit.WooHoo";
	bWorked = false;
	try {
	    l.info("List NetIDs for " + sPermit);
	    p.listNetIdsForPermit(sPermit);
	} catch (Exception e) {
	    l.error(e);
	    bWorked = true;
	}
	Assert.assertTrue(bWorked);

    }

    @Test
    public void listPermitsForNetId() {
	PermitServer p = getPermitServerInstance();
	String sNetId = "user02";
	boolean bWorked = false;

	try {
	    l.info("List permits for " + sNetId);
	    ArrayList<String> alPermits = p.listPermitsForNetId(sNetId);
	    for (Iterator<String> it = alPermits.iterator(); it.hasNext();) {
		l.info(it.next());
	    }    
	    bWorked = true;
	} catch (Exception e) {
	    l.error(e);
	}
	Assert.assertTrue(bWorked);

    }

    public PermitServer getPermitServerInstance() {
	// A new Config and server are built on every call, so tests share no server object. The
	// list-NetIDs script path is fixed here, and the other three scripts come from the Config.
	Config c = new Config("/unit-test.properties");
	PermitServer p = new PermitServer();
	p.setListNetIdsForPermitScript("/app/scripts/modpermit/ListNetIDsForPermit.sh");
	p.setListPermitsForNetIdsScript(c.getPermitListScript());
	p.setAddNetIdtoPermitScript(c.getPermitAddScript());
	p.setRemoveNetIdFromPermitScript(c.getPermitRemoveScript());

	return p;
    }

}
