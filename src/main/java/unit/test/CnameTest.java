/*
 * Drives a Cname client against the server and port named in /unit-test.properties, checking that
 * names can be added, found, queried and deleted. None of these methods has @Test, so they run
 * only when called directly. Each step sets a flag if the call returns without throwing (for
 * exist, the flag is set to its result), logs any exception, then asserts on the flag, so a method
 * stops at its first failing assert.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.Cname;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;

/**
 *  Unit test for `edu.nornedor.cit.idm.servers.Cname` class
 * @see edu.nornedor.cit.idm.servers.Cname
 */
public class CnameTest  {
	protected final Log l = LogFactory.getLog(this.getClass());

	
	public void ping() {
		boolean bResult = false;
		Cname cn = getCnameInstance();
		try {
			long lElapsed = cn.ping();
			l.info("Is alive. Elapsed: " + lElapsed + " ms");
			bResult = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
	}

	public void doubleAdd() {
		Cname cn = getCnameInstance();
		String sCname = "usr44.mail.campus.example";
		boolean bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		// Precondition: the name must be absent, so a record left by an interrupted earlier run
		// fails here.
		Assert.assertTrue(!bWorked);
		
		bWorked = false;
		try {
			cn.add(sCname, "exchange.campus.example");
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);

		// The second add of the same name is not asserted; the flag is reset right after it, so
		// only the later lookup decides the outcome.
		bWorked = false;
		try {
			cn.add(sCname, "exchange.campus.example");
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		
		bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);

		bWorked = false;
		try {
			cn.delete(sCname);
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
		
		bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bWorked);
	}
	
	/**
	 * The sequence absent, add, present, delete, absent leaves the server as it was found, so the
	 * method can be rerun.
	 */
	public void bigCombo() {
		Cname cn = getCnameInstance();
		String sCname = "usr44.mail.campus.example";
		boolean bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bWorked);
		
		bWorked = false;
		try {
			cn.add(sCname, "exchange.campus.example");
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);

		bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);

		bWorked = false;
		try {
			cn.delete(sCname);
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
		
		bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(!bWorked);
	}
	
	public void exists() {
		Cname cn = getCnameInstance();
		String sCname = "usr45.mail.campus.example";
		boolean bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		// Passes only if the name already exists on the server; nothing here creates it.
		Assert.assertTrue(bWorked);
	}
	
	public void queryCname() {
		Cname cn = getCnameInstance();
		String sCname = "usr44.mail.campus.example";
		boolean bWorked = false;
		try {
			// The returned string is only logged; any value that comes back without an exception
			// passes.
			String sResult = cn.query(sCname);
			l.info(sResult);
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	public void exist() {
		Cname cn = getCnameInstance();
		String sCname = "usr44.mail.campus.example";
		boolean bWorked = false;
		try {
			bWorked = cn.exist(sCname);
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	public void deleteCname() {
		Cname cn = getCnameInstance();
		String sCname = "usr46.mail.campus.example";
		boolean bWorked = false;
		try {
			cn.delete(sCname);
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	public void addCname() {
		Cname cn = getCnameInstance();
		String sCname = "usr47.mail.campus.example";
		boolean bWorked = false;
		try {
			cn.add(sCname, "exchange.campus.example");
			bWorked = true;
		}
		catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bWorked);
	}

	/**
	 * Builds a new client and rereads the properties file on every call.
	 */
	public Cname getCnameInstance() {
		Config c = new Config("/unit-test.properties");
		String sServer = c.getCnameServer();
		int iPort = c.getCnamePort();
		
		Cname cn = new Cname();
		cn.setHost(sServer);
		cn.setPort(iPort);
		return cn;
	}
	
}
