package edu.nornedor.cit.idm.data;

/**
 * The result of running a command: what waitFor() and exitValue() gave, and everything it wrote
 * to stdout and stderr.
 */
public class ExecInfo extends Info {

	private int waitFor = -1;
	private int exitValue = -1;
	private String stdOut = "";
	private String stdErr = "";

	public void setWaitFor(int waitFor) {
		this.waitFor = waitFor;
	}
	public int getExitValue() {
		return exitValue;
	}
	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}
	public String getStdOut() {
		return stdOut;
	}
	public void setStdOut(String stdOut) {
		this.stdOut = stdOut;
	}
	public String getStdErr() {
		return stdErr;
	}
	public void setStdErr(String stdErr) {
		this.stdErr = stdErr;
	}

	public void dump() {
		l.info("waitFor: " + waitFor);
		l.info("exitValue: " + exitValue);
		l.info("stdOut: " + stdOut);
		l.info("stdErr: " + stdErr);
	}
}
