/*
 * Exercises MitKdc against a real environment. getInstance reads the script paths and the krb5
 * configuration from /unit-test.properties through Config and installs them on a new MitKdc. Each
 * method then calls one KDC operation and logs what comes back. Every method sets a flag only
 * after its calls finish and asserts that flag, so an exception is logged and then fails the
 * assertion rather than propagating. getPrinc, setPassword and changePassword build MitKdc
 * directly and set just the single script path they use.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.util.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class MitTest {
	protected final Log l = LogFactory.getLog(getClass());

	public void ping() throws Exception {
		boolean bResult = false;
		try {
			MitKdc mit = getInstance();
			// ping returns the elapsed time in milliseconds, logged as proof the KDC answered.
			long lElapsed = mit.ping();
			l.info("Is alive. "+lElapsed+" ms");
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bResult);
	}

	public void expirePrinc() {
		String sNetId = "app11-zz100";
		boolean bWorked = false;
		MitKdc mit = getInstance();
		mit.dump();
		try {
			mit.expirePrinc(sNetId);
			l.info(sNetId+": now expired");
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}

	public void lookupLastPasswordChangeDate() {
		String sDatePwdComplexity = "Tue Apr 25 16:47:13 EST 2005";
		// The pattern must match the literal above field for field. Day and month names are parsed
		// in English.
		String sDateFormat = "EEE MMM dd HH:mm:ss zzz yyyy";
		String sNetId = "zz100";
		boolean bWorked = false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat, Locale.ENGLISH);
			// The reference instant that later password changes are compared against.
			Date dtPwdComplexity = sdf.parse(sDatePwdComplexity);
			l.info("Pwd Complexity: "+dtPwdComplexity);
			
			MitKdc mit = getInstance();
			Date dtLastPwdChange = mit.lookupLastPasswordChangeDate(sNetId);
			l.info("MIT Last pwd change: "+dtLastPwdChange);
			boolean bIsComplex = false;
			// A password counts as complex only when it was changed strictly after the reference
			// instant; an equal time gives false. A null date throws here, is caught, and leaves
			// bWorked false.
			if (dtLastPwdChange.after(dtPwdComplexity)) {
				bIsComplex = true;
			}
			l.info(dtLastPwdChange);
			l.info("bIsComplex: "+bIsComplex);
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}

	@Test
	public void isExpired() {
		String sNetId = "qq999";
		boolean bWorked = false;
		MitKdc mit = getInstance();
		try {
			// The expiry result is only logged; the test asserts just that the lookup completed.
			boolean bExpired = mit.isExpired(sNetId);
			l.info("Is "+sNetId+" expired: "+bExpired);
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}
	
	@Test
	public void getPrinc() 
	{
		String sPrinc = "abc123";
		boolean bWorked = false;
		try {
			MitKdc mit = new MitKdc();
			// Only the get-princ script is configured, so both calls below must succeed with it
			// alone for the test to pass.
			mit.setGetPrincScript("/app/scripts/kadmin/GetPrinc.sh");
			String sInfo = mit.listInfoForPrinc(sPrinc);
			l.info(sInfo);
			
			Date lastPwChange = mit.lookupLastPasswordChangeDate(sPrinc);
			l.info("last pw change: " + lastPwChange);
			
			
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}
	public void setPassword() {
		boolean bWorked = false;
		try {
			MitKdc mit = new MitKdc();
			mit.setSetPwdScript("/global/netidmanager/scripts/netidmanagement/SetPwdForPrinc.sh");
			mit.setPassword("zz100", "password_goes_here");
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}

	public void changePassword() {
		boolean bWorked = false;
		try {
			MitKdc mit = new MitKdc();
			mit.setChangePwdScript("/global/netidmanager/scripts/kpasswd_cgi");
			mit.changePassword("zz100", "x", "y");
			bWorked = true;
		} catch (Exception e) {
			l.error(e);
		}
		assertTrue(bWorked);
	}
	
	public MitKdc getInstance() {
		// Every script path and the krb5 configuration come from this one properties file, so the
		// tests using getInstance depend on its contents.
		Config c = new Config("/unit-test.properties");

		// sets Kerberos/KDC configuration
		MitKdc mit = new MitKdc();
		mit.setChangePwdScript(c.getMitChangePwdScript());
		mit.setSetPwdScript(c.getMitSetPwdScript());
		mit.setGetPrincScript(c.getMitGetPrincScript());
		mit.setCreatePrincScript(c.getMitCreatePrincScript());
		mit.setDeletePrincScript(c.getMitDeletePrincScript());
		mit.setExpirePrincScript(c.getMitExpirePrincScript());
		mit.setKrb5Conf(c.getKrb5Conf());
		return mit;
	}
	
}
