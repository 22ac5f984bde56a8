/*
 * Base for deprovisioning jobs that send mail: init adds a Communication object built from the
 * loaded properties, and htmlToText turns simple HTML message text into plain text.
 */
package edu.nornedor.cit.idm.deprovisioning;

public abstract class DeprovisionWithEmail extends Deprovision {
	
	protected Communication communication;
	
	public DeprovisionWithEmail() {
		super("Deprovisioning.properties");
		applicationCode = "DE";
	}

	public DeprovisionWithEmail(String propertiesFileName) {
		super(propertiesFileName);
		applicationCode = "DE";
	}

	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		// Setup runs only once; later calls return the stored valid flag.
		if (!objectInitialized) {
			ok = super.init();
			if (ok) {
				communication = new Communication(myProperties);
				if (!communication.isValid()) { ok = false; logger.error(method + "Failed to initialize Communication object"); }				
			}
			valid = ok;
			objectInitialized = true;
		} else {
			ok = valid;
		}
		return ok;
	}

	/**
	 * Handles only exact lowercase "<br>", "<br/>", "<strong>" and "</strong>", e.g.
	 * "Hi<br/><strong>Bob</strong>" becomes "Hi\nBob"; other tags stay.
	 */
	public String htmlToText(String htmlText) {
		String ret = htmlText.replaceAll("<br>", "\n");
		ret = ret.replaceAll("<br/>", "\n");
		ret = ret.replaceAll("<strong>", "");
		ret = ret.replaceAll("</strong>", "");
		return ret;
	}
}
