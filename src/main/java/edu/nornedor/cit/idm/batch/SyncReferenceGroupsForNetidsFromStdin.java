package edu.nornedor.cit.idm.batch;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class SyncReferenceGroupsForNetidsFromStdin extends  SyncReferenceGroupsForProvMasterEmployees {

	/**
	 * Accepts one to three letters followed by one to four digits; String.matches needs the whole
	 * token to fit, so "ab12" passes while "abcd1" and "ab12x" do not.
	 */
	public static final String plausibleNetidPattern = "^[a-zA-Z]{1,3}[0-9]{1,4}$";  // pre-filter input before trying to look anything up
	
	public SyncReferenceGroupsForNetidsFromStdin() {
		super();
	}

	public SyncReferenceGroupsForNetidsFromStdin(String propertiesFile) {
		super(propertiesFile);
	}

	public SyncReferenceGroupsForNetidsFromStdin(String propertiesFile,
			String onlyProcessNetidsMatchingThisRegex) {
		super(propertiesFile, onlyProcessNetidsMatchingThisRegex);
	}

	/**
	 * Runs inside process() after init() has zeroed numErrors, so one malformed token is enough to
	 * make the run return false and send the error email.
	 */
	public void loadNetidsFromIstream(InputStream in) throws Exception {
		Scanner scanner = new Scanner(in);
		Set<String> newList = new HashSet<String>();

		// netids are whitespace-separated; however they're laid out across lines,
		// scanner.next() (a.k.a. loop) gets them all.
		while(scanner.hasNext()) {
			String netid = scanner.next();
			if (netid!=null && netid.matches(plausibleNetidPattern)  ) {  
				newList.add(netid);
			} else {
				// anything that doesn't look like a netid is skipped and counted
				// as an error instead of throwing an exception.
				logger.error("skipping malformed-looking netid: " + netid);
				numErrors++;
			}
		}

		// The job's filter regex, if set, is applied here, after the plausibility check.
		setNetidsToBeProcessed(newList);
		
	}
	
	public void loadNetidsFromStdin() throws Exception {
		
		loadNetidsFromIstream(new BufferedInputStream(System.in));
		
		// after this, the caller could call getNetidsToBeProcessed() to pass them back to us later, or we'll just
		// process them in a lump sum (memory willing) w/ the (super) class.
		
		if (this.netidsToProcess.size() == 0) {
			throw new Exception("we didn't load anything! (netidsToProcess.size() == 0)");
		}
	}

	
	/**
	 * Overrides the database query so that process() reads netids from stdin instead.
	 */
	public void loadNetids() throws Exception {
		loadNetidsFromStdin();
	}
	
	
	/**
	 * args[0] is the properties file and args[1] the optional filter regex; the boolean that
	 * process() returns is not printed.
	 */
	public static void main(String[] args) {
		SyncReferenceGroupsForNetidsFromStdin me = null;
		
		// obviously, if we ever need to invoke this back in a batch-job style that runs on its own, 
		// with no redirection of stdin to a bulk file, then we'd argue the options differently.
		if (args.length > 1) {
			me = new SyncReferenceGroupsForNetidsFromStdin(args[0], args[1]);
		} else if (args.length > 0) {
			me = new SyncReferenceGroupsForNetidsFromStdin(args[0]);
		} else {
			 me = new SyncReferenceGroupsForNetidsFromStdin();
		}
		
		me.process();

		System.out.println("All done.");
	}

}
