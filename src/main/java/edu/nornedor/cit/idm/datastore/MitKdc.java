/*
 * Manages principals and passwords in an MIT Kerberos KDC by running external scripts whose paths
 * are held in fields, usually filled from Config in the constructor. Each operation builds a
 * command array of a script path plus the principal and any values, runs it through goForIt, and
 * judges the returned ExecInfo. A non-zero exit becomes an exception, and known message texts
 * become not-found or password exceptions. The date and expiry checks parse the text returned by
 * listInfoForPrinc. addRole creates a principal with a random password when the lookup fails.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.ExecInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.CurrentPasswordException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.servers.PasswordRejectedException;
import edu.nornedor.cit.idm.servers.ReusePasswordException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide access to MIT Kerberos KDC.
 * 
 */
public class MitKdc implements MitKdcInterface {

	/**
	 * Paths of the external scripts, one per operation; each is used as element zero of the
	 * command array passed to Runtime.exec.
	 */
	private String changePwdScript;
	private String setPwdScript;
	private String getPrincScript;
	private String deletePrincScript;
	private String createPrincScript;
 	private String expirePrincScript;
 	/**
 	 * Optional path given to the child process as KRB5_CONFIG; the Config constructor does not set
 	 * it, so it stays null unless setKrb5Conf is called.
 	 */
 	private String krb5Conf;

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Leaves every script path null, so the setters must be called before any operation;
	 * Runtime.exec rejects a null command element.
	 */
	public MitKdc() {
	}
	
	/**
	 * Sets six of the seven settings from Config; krb5Conf is left null, so commands run with this
	 * process's environment.
	 */
	public MitKdc(Config c) {
		// go reaching into the object to get interesting configuration data
		
		setGetPrincScript(c.getMitGetPrincScript());
		setCreatePrincScript(c.getMitCreatePrincScript());
		setDeletePrincScript(c.getMitDeletePrincScript());
		setExpirePrincScript(c.getMitExpirePrincScript());
		setChangePwdScript(c.getMitChangePwdScript());
		setSetPwdScript(c.getMitSetPwdScript());
		
	}

	/**
	 * In the event of an error an exception will be thrown. The time spent, in milliseconds, will
	 * be returned.
	 */
	@Override
	public int ping() throws Exception {
		// The result is wall-clock milliseconds for one principal lookup, truncated from long to
		// int.
		long lStart = System.currentTimeMillis();

		// Any failure of this lookup propagates as the ping error, including the principal not
		// existing or its listing lacking a last-change line, so ping succeeds only when this
		// fixed principal can be read.
		lookupLastPasswordChangeDate("abc123");

		long lFinish = System.currentTimeMillis();

		long lElapsed = lFinish - lStart;

		int iElapsed = (int) lElapsed;

		return iElapsed;
	}

	/**
	 * Lookup last password change date. If the principal does not exist an exception will be
	 * thrown.
	 */
	@Override
	public Date lookupLastPasswordChangeDate(String sNetId) throws Exception {
		String sInfo;
		String sDateFormat;
		String sExp;
		String sExpDate;
		Date expDate;
		boolean bGotDate = false;

		// The pattern reads a weekday, month, day, time, zone and four-digit year; Locale.ENGLISH
		// makes the day and month names parse whatever the JVM default locale is.
		sDateFormat = "EEE MMM dd HH:mm:ss zzz yyyy";
		sExp = "Last password change: ";

		expDate = null;

		sInfo = listInfoForPrinc(sNetId);

		// The value runs from just after the label to the next newline; goForIt ends every
		// captured line with a newline, so a label on the last line still has an end.
		int iStart = sInfo.indexOf(sExp);

		if (iStart != -1) {
			iStart += sExp.length();
			int iEnd = sInfo.indexOf("\n", iStart);

			if (iEnd != -1) {
				bGotDate = true;
				sExpDate = sInfo.substring(iStart, iEnd);
				SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat, Locale.ENGLISH);
				expDate = sdf.parse(sExpDate);
			}
		}

		// A missing label or a missing newline both end here with a plain Exception, while a value
		// that does not fit the pattern has already failed with ParseException from parse.
		if (!bGotDate) {
			throw new Exception("No expiration date found.");
		}

		return expDate;
	}

	/**
	 * Reads the "Expiration date: " line of the principal listing. A value containing "never"
	 * gives false; otherwise the parsed date is compared with the current time, and only a date
	 * strictly before now gives true.
	 */
	public boolean isExpired(String sNetId) throws Exception {
		String sInfo;
		String sDateFormat;
		String sExp;
		String sExpDate;
		Date expDate;
		Date nowDate;
		boolean bExpired = false;
		boolean bGotDate = false;

		sDateFormat = "EEE MMM dd HH:mm:ss zzz yyyy";
		sExp = "Expiration date: ";

		expDate = null;

		sInfo = listInfoForPrinc(sNetId);

		int iStart = sInfo.indexOf(sExp);

		if (iStart != -1) {
			iStart += sExp.length();
			int iEnd = sInfo.indexOf("\n", iStart);

			if (iEnd != -1) {
				bGotDate = true;
				sExpDate = sInfo.substring(iStart, iEnd);

				if (!sExpDate.contains("never")) {

					// No Locale is passed here, so the day and month names must match the JVM
					// default locale.
					SimpleDateFormat sdf = new SimpleDateFormat(sDateFormat);
					expDate = sdf.parse(sExpDate);

					nowDate = new Date();
					bExpired = expDate.before(nowDate);
				}
			}
		}

		if (!bGotDate) {
			throw new Exception("No expiration date found.");
		}

		return bExpired;
	}

	@Override
	public String createPrinc(String sPrinc, String sPwd) throws Exception {
		String sStdOut;
		String[] sCmd;
		int iExitValue;
		String sStdErr;

		// Arguments go in the order script, principal, password, so the script receives the
		// password as a command-line argument.
		sCmd = new String[3];
		sCmd[0] = createPrincScript;
		sCmd[1] = sPrinc;
		sCmd[2] = sPwd;

		ExecInfo ei = goForIt(sCmd);

		iExitValue = ei.getExitValue();
		sStdOut = ei.getStdOut();
		sStdErr = ei.getStdErr();

		// Success needs both a zero exit and empty stderr. Any stderr text fails the call even
		// when the exit is zero, and stdout is returned only on success.
		if (iExitValue != 0) {
			throw new Exception("Error: " + sStdErr);
		}

		if (null != sStdErr && sStdErr.length() > 0) {
			throw new Exception("Error: " + sStdErr);
		}

		return sStdOut;
	}

	public String expirePrinc(String sPrinc) throws Exception {
		String sStdOut;
		String[] sCmd;
		int iExitValue;
		String sStdErr;

		sCmd = new String[2];
		sCmd[0] = expirePrincScript;
		sCmd[1] = sPrinc;

		ExecInfo ei = goForIt(sCmd);

		// ei.dump() runs on every call, before the exit code and stderr are checked.
		ei.dump();

		iExitValue = ei.getExitValue();
		sStdOut = ei.getStdOut();
		sStdErr = ei.getStdErr();

		if (iExitValue != 0) {
			throw new Exception("Error: " + sStdErr);
		}

		if (null != sStdErr && sStdErr.length() > 0) {
			throw new Exception("Error: " + sStdErr);
		}

		return sStdOut;
	}

	@Override
	public String deletePrinc(String sPrinc) throws Exception {
		String sStdOut;
		String[] sCmd;
		int iExitValue;
		String sStdErr;

		sCmd = new String[2];
		sCmd[0] = deletePrincScript;
		sCmd[1] = sPrinc;

		ExecInfo ei = goForIt(sCmd);

		ei.dump();

		iExitValue = ei.getExitValue();
		sStdOut = ei.getStdOut();
		sStdErr = ei.getStdErr();

		if (iExitValue != 0) {
			throw new Exception("Error: " + sStdErr);
		}

		if (null != sStdErr && sStdErr.length() > 0) {
			throw new Exception("Error: " + sStdErr);
		}

		return sStdOut;
	}

	@Override
	public String listInfoForPrinc(String sPrinc) throws Exception {
		String sStdOut;
		String[] sCmd;
		int iExitValue;
		String sStdErr;

		sCmd = new String[2];
		sCmd[0] = getPrincScript;
		sCmd[1] = sPrinc;

		ExecInfo ei = goForIt(sCmd);

		iExitValue = ei.getExitValue();
		sStdOut = ei.getStdOut();
		sStdErr = ei.getStdErr();

		// The exit code is checked first, so a non-zero exit gives a plain Exception even when
		// stderr says the principal does not exist. NotFoundException arises only when the script
		// exits 0 but writes that text to stderr.
		if (iExitValue != 0) {
			throw new Exception("Error: " + sStdErr);
		}

		if (null != sStdErr && sStdErr.length() > 0) {
			if (sStdErr.contains("Principal does not exist")) {
				throw new NotFoundException("Error: " + sStdErr);
			} else {
				throw new Exception("Error: " + sStdErr);
			}
		}

		return sStdOut;
	}

	/**
	 * If old password and new password are identical an exception will be thrown.
	 */
	@Override
	public void changePassword(String sNetId, String sCurrentPwd, String sPwd) throws CurrentPasswordException,
			ReusePasswordException, PasswordRejectedException, Exception {

		String[] sCmd;
		int iExitValue = 0;

		// Arguments go in the order script, netid, current password, new password.
		sCmd = new String[4];
		sCmd[0] = changePwdScript;
		sCmd[1] = sNetId;
		sCmd[2] = sCurrentPwd;
		sCmd[3] = sPwd;

		ExecInfo ei;
		// Launch failures are logged and rethrown unchanged, so ei is always assigned once past
		// this block.
		try {
			ei = goForIt(sCmd);
			iExitValue = ei.getExitValue();
		} catch (Exception e) {
			log.warn("error while trying to run MIT kadmin: " + e);
			throw e;
		}


		// Failure messages are matched in stdout, not stderr, in this order: wrong current
		// password, reuse, too short, too few character classes. Any other non-zero result is
		// logged and raised as a plain Exception carrying the stdout text. A zero exit returns
		// without looking at the output.
		if (iExitValue != 0) {
			String sStdOut = ei.getStdOut();
			if ( sStdOut.contains("Incorrect password") ) {
				throw new CurrentPasswordException();
			} else if ( sStdOut.contains("Cannot reuse password") ) {
				throw new ReusePasswordException();
			} else if ( sStdOut.contains("Password is too short") ) {
				throw new PasswordRejectedException("The password does not meet the length requirement (is too short).");
			} else if ( sStdOut.contains("Password does not contain enough character classes") ) {
				throw new PasswordRejectedException("The password does not meet the complexity requirement (does not contain enough character classes).");
			}
			log.warn("unhandled return code while changing MIT password: " + iExitValue + " " + sStdOut);
			Exception ex = new Exception("Error: " + sStdOut);
			throw ex;
		}
	}

	@Override
	public void setPassword(String sNetId, String sPwd) throws ReusePasswordException, Exception {
		String[] sCmd;
		int iExitValue;
		String sStdOut;
		String sStdErr;

		sCmd = new String[3];
		sCmd[0] = setPwdScript;
		sCmd[1] = sNetId;
		sCmd[2] = sPwd;

		ExecInfo ei = goForIt(sCmd);
		iExitValue = ei.getExitValue();
		sStdOut = ei.getStdOut();
		sStdErr = ei.getStdErr();

		// A non-zero exit fails at once; the message names only the script path, with no output
		// text.
		if (iExitValue != 0) {
			throw new Exception("Error running script:  " + setPwdScript);
		}
		// Success is recognised only by "changed." in stdout. Otherwise a non-null stderr is
		// matched against the reuse, length and complexity messages, and anything else, including
		// empty stderr, is logged and raised as a generic error. A null stderr returns without
		// error.
		if (sStdOut != null && sStdOut.contains("changed.")) {
			// success
		} else if (sStdErr != null) {
			if (sStdErr.contains("Cannot reuse password")) {
				throw new ReusePasswordException();
			} else if ( sStdErr.contains("Password is too short") ) {
				throw new PasswordRejectedException("The password does not meet the length requirement (is too short).");
			} else if ( sStdErr.contains("Password does not contain enough character classes") ) {
				throw new PasswordRejectedException("The password does not meet the complexity requirement (does not contain enough character classes).");
				
			}
			log.warn(sNetId + " - unhandled error while changing MIT password: " + sStdErr); 
			Exception ex = new Exception("Unknown error while changing password.");
			throw ex;
			
		}
	}

	/**
	 * Execute command.
	 */
	private ExecInfo goForIt(String[] sCmd) throws Exception {
		// Runs the command and reads its stdout, then its stderr, line by line, appending a
		// newline to each line. It then waits for exit and packs the exit code and both texts into
		// an ExecInfo.
		String sLine;
		int iReturnW;
		int iReturnE;
		String sStdOut;
		String sStdErr;
		Process proc;
		Runtime rt;

		iReturnW = -1;
		iReturnE = -1;
		sStdOut = "";
		sStdErr = "";

		proc = null;

		ExecInfo ei = new ExecInfo();

		rt = Runtime.getRuntime();

		String[] sEnv = new String[1];

		if (null != krb5Conf) {
			sEnv[0] = "KRB5_CONFIG=" + krb5Conf;
			// An environment array given to exec becomes the child's whole environment, so the
			// child sees only KRB5_CONFIG and none of this process's variables.
			proc = rt.exec(sCmd, sEnv);
		} else {
			proc = rt.exec(sCmd);
		}

		InputStream is = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		InputStream isStderr = proc.getErrorStream();
		InputStreamReader isrStderr = new InputStreamReader(isStderr);
		BufferedReader brStderr = new BufferedReader(isrStderr);

		// Stdout is read to its end before stderr is read, and both are read before waitFor.
		while ((sLine = br.readLine()) != null) {
			sStdOut += sLine + "\n";
		}

		while ((sLine = brStderr.readLine()) != null) {
			sStdErr += sLine + "\n";
		}

		// waitFor already returns the exit code, so both ExecInfo fields get the same value;
		// exitValue cannot throw here because the process has ended.
		iReturnW = proc.waitFor(); // -1 default
		iReturnE = proc.exitValue(); // -1 default

		ei.setWaitFor(iReturnW);
		ei.setExitValue(iReturnE);
		ei.setStdOut(sStdOut);
		ei.setStdErr(sStdErr);

		// The child's three streams are closed after the result has been stored.
		proc.getInputStream().close();
		proc.getErrorStream().close();
		proc.getOutputStream().close();

		return ei;
	}

	/**
	 * Basics.
	 */
	public void setChangePwdScript(String sScript) {
		changePwdScript = sScript;
	}

	public String getChangePwdScript() {
		return changePwdScript;
	}

	public void setSetPwdScript(String sScript) {
		setPwdScript = sScript;
	}

	public String getSetPwdScript() {
		return setPwdScript;
	}

	public String getGetPrincScript() {
		return getPrincScript;
	}

	@Override
	public void setGetPrincScript(String getPrincScript) {
		this.getPrincScript = getPrincScript;
	}

	public String getDeletePrincScript() {
		return deletePrincScript;
	}

	@Override
	public void setDeletePrincScript(String delPrincScript) {
		this.deletePrincScript = delPrincScript;
	}

	public String getCreatePrincScript() {
		return createPrincScript;
	}

	@Override
	public void setCreatePrincScript(String createPrincScript) {
		this.createPrincScript = createPrincScript;
	}

	public String getKrb5Conf() {
		return krb5Conf;
	}

	public void setKrb5Conf(String krb5Conf) {
		this.krb5Conf = krb5Conf;
	}

	public String getExpirePrincScript() {
		return expirePrincScript;
	}

	public void setExpirePrincScript(String expirePrincScript) {
		this.expirePrincScript = expirePrincScript;
	}
	
	/**
	 * Logs every script path and krb5Conf at info level.
	 */
	public void dump() {
		log.info("changePwdScript: " + changePwdScript);
		log.info("setPwdScript: " + setPwdScript);
		log.info("getPrincScript: " + getPrincScript);
		log.info("deletePrincScript: " + deletePrincScript);
		log.info("createPrincScript: " + createPrincScript);
		log.info("expirePrincScript: " + expirePrincScript);
		log.info("krb5Conf: " + krb5Conf);
	}

	/**
	 * Provisionable interface
	 */

	@Override
	public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException, NotProvisionableException, Exception {

		boolean madeNew = false;
		
		String netid = pi.getNetid();
		
		try {

			// Any exception from the lookup, not only NotFoundException, is taken to mean the
			// principal is absent and leads to creation.
			listInfoForPrinc(netid);
			log.info(pi + "MIT principal exists");
		}
		catch (Exception ex) {

			// look up a principal and create a random password if not exists

			String sPwd = RandomPasswordGenerator.generateRandomPasswordString();
			
			// The random password is neither returned nor logged. Failures from createPrinc
			// propagate, so true is returned only after a principal was created here.
			createPrinc(netid, sPwd);
			madeNew = true;
			log.info(pi + "New MIT principal");
		}
		
		return (madeNew);

	}


	@Override
	public void backOutAddRole(PersonInfo pi, Affiliation roleToBackOut, String netidMakingThisRequest) throws Exception {
		
		// No undo is attempted; a principal created by addRole stays in the KDC.
		log.info(pi + "Cannot backout from MIT KDC, skipping...");
		
	}
	
	
	/**
	 * Every candidate is accepted.
	 */
	@Override
	public boolean passwordCandidateMeetsRequirements(String passwordCandidateToCheck) {
		// to do
		return (true);
	}
	
	/**
	 * Each operation starts a new process, so these hooks have nothing to open or close.
	 */
	@Override
	public void persistentConnect() {
	}

	@Override
	public void persistentClose() {
	}
}
