/*
 * Checks each undergraduate's reference groups in Active Directory against the groups implied by a
 * fixed-width feed file, and emails any mismatches. process drives the whole run: it calls init to
 * open the file and an AD connection, then readFeedFile to build a map from netid to that netid's
 * records. For each netid it derives the expected groups with getGroups, fetches and filters the
 * AD groups, and compares the two lists. finish then closes the file and the connection. The
 * counters lineNumber and errCnt are shared across these methods and decide the final alert
 * emails.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.RefGroupUgradRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

public class VerifyRefGroupUgrad extends BatchJob {

    /**
     * Properties file used by the no-argument and single-argument constructors; the two-argument
     * constructor takes its own.
     */
    public static final String DEFAULT_PROPERTIESFILE = "VerifyRefGroup.properties";

    private String inFileName = "input.txt";
    private BufferedReader inFile = null;
  	
    /**
     * Counts every line read from the feed, including short lines and disabled netids that are
     * skipped; the final "no input" check relies on this total.
     */
    private int lineNumber   = 0;
    private int readAttemptCnt = 0;
 
    private int readCnt     = 0;
    /**
     * Sum of AD lookup errors over all netids; it stops the netid loop at 20 and is compared with
     * lineNumber to detect a run where everything failed.
     */
    private int errCnt      = 0;

    private ActiveDirectory ad = null;

    /**
     * Set from the result of init, so it stays false until init has run.
     */
    private boolean valid = false;

    public VerifyRefGroupUgrad() {
        super(DEFAULT_PROPERTIESFILE);
        super.setApplicationCode("VR");
    }

    /**
     * Used to manually provide filenames
     */
    public VerifyRefGroupUgrad(String inFileName) {
        super(DEFAULT_PROPERTIESFILE);
        this.inFileName = inFileName;
        super.setApplicationCode("VR");
    }

    /**
     * Used to manually provide filenames
     */
    public VerifyRefGroupUgrad(String inFileName, String propertiesFileName) {
        super(propertiesFileName);
        this.inFileName = inFileName;
        super.setApplicationCode("VR");
    }

    public boolean isValid() {
        return valid;
    }
	
    /**
     * Opens the input reader and builds the ActiveDirectory object from the job properties; a
     * failure in either step makes the result false, but both steps are still attempted.
     */
    public boolean init() {
        String methodName = programName + ".init: ";
        boolean ok = super.init();
        logger.info(methodName + "Opening file " + inFileName + " for input");
        try {
            inFile = new BufferedReader(new FileReader(inFileName));
        } catch (IOException ioe) {
            ok = false;
            logger.error("Error opening input file " + inFileName, ioe);
        }
        
        try {
        	this.ad = new ActiveDirectory(this.myProperties);
        } catch (BadConfigException e) {
        	logger.error("failed to initialize ActiveDirectory object: " + e);
        	ok = false;
        }
        
        if (this.ad != null) {
            logger.debug("ad connect as:" + this.ad.getBindId() + ":" + this.ad.getUrl() + ":" + this.ad.getBase() + ":" + this.ad.getUpnSuffix());
        }

        // establish a persistent connection to ad
        try {
        	// A failed persistent connect is only logged and does not change the returned result.
        	this.ad.persistentConnect();
        } catch (Exception e) {
        	logger.error("error establishing persistent connection to AD " + e);
        }
        
        valid = ok;
        return ok;
    }

    /**
     * Closes the reader and the persistent AD connection; only a failure to close the file makes
     * the result false.
     */
    public boolean finish() {
        String method = programName + ".finish: ";
        boolean ok = true;
        if (inFile != null) {
            try {
                inFile.close();
            } catch (IOException e) {
                logger.error(method + "Failed to close input file " + inFileName, e);
                ok = false;
            }
        }
        // Nulling the reader means a later call skips the close.
        inFile = null;

        // shut down persistent connection
        try {
		        this.ad.persistentClose();
        } catch (Exception e) {
        	logger.error("error closing persistent connection to AD " + e);
        }
        
        return ok;
    }


    /**
     * Runs the whole verification and returns init's result, or false if reopening the file fails;
     * mismatches do not change the return value.
     */
    public boolean process() {
        StringBuffer errBody = new StringBuffer();
        errBody.append(programName + ": Job ran at " + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName);
        errBody.append("\n");
        boolean rs = true;

        int mismatchCnt = 0;

        // initialize standard method header
        String method = programName + ".process: ";

        // hashset of unique netids from feed file
        Set netidSet = new HashSet();
 
        // feed file of all records
        MultiValueMap feed = new MultiValueMap();
        
        // print out initial status message
        logger.info(method + "Started processing file " + inFileName + " at " + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName);
        		
        // init opens the file itself, so process must not open it beforehand.
        boolean ok = init();
        if (!ok) {
            logger.error(method + "Initialization failed - processing terminated");
        }

        if (ok) {
            try {
                // Replaces the reader that init opened with a fresh one positioned at the start of
                // the file.
                inFile.close();
                inFile = new BufferedReader(new FileReader(inFileName));
            } catch (IOException ioe) {
                ok = false;
                logger.error("Error opening input file " + inFileName, ioe);
            }
        	
            // read the feed file
            feed = readFeedFile(inFile);

            // get unique netids
            netidSet = RefGroupUtils.findNetids(feed);

            logger.debug("found " + netidSet.size() + " netids in feed file");

            // get refernce groups from AD group store
            // for each netid in hashset
            Iterator diffIt = netidSet.iterator();
				
            RefGroupUgradRecord record = new RefGroupUgradRecord();
            // Stops early once 20 AD lookup errors have accumulated, leaving the remaining netids
            // unchecked.
            while (diffIt.hasNext() && (errCnt < 20)) {
                // create arraylists
                ArrayList<String> feedgroups  = new ArrayList();
                ArrayList<String> addriftgroups = new ArrayList();
                ArrayList<String> adgroups = new ArrayList();
                ArrayList<String> adrefgroups = new ArrayList();

                // process all of the records for the netid
                String netid = diffIt.next().toString();
				
                // if there are some records..
                if (netidSet.size() > 0) {						
                    // get the feed records for this netid
                    ArrayList feedrecs = (ArrayList) feed.get(netid);

                    // check to make sure there are some feed records for this netid
                    if ((feedrecs != null) && (feedrecs.size() > 0)) {
                        // get groups listed in feed records for this netid
                        Iterator feedIt = feedrecs.iterator();
                        while (feedIt.hasNext()) {	
                            ArrayList<String>fgroups = new ArrayList();
                            	
                            // Each netid can have several feed records; the groups from all of
                            // them are pooled, so feedgroups may contain duplicates.
                            record = (RefGroupUgradRecord) feedIt.next();
                            recordGetGroups(record, fgroups);
                            feedgroups.addAll(fgroups);
                            logger.debug("feedgroups now: " + feedgroups.toString());
                        }

                        // get latest refgroups listed in directory ad for this netid
                        int[] errs = {0};
                        // The one-element array acts as an out-parameter through which the utility
                        // reports this netid's AD error count.
                        adrefgroups = RefGroupUtils.getADRefGroups(this.ad, netid, errs);
                        errCnt = errCnt + errs[0];
                        adgroups = new ArrayList<String>();
                        adgroups.addAll(adrefgroups);
                        // adgroups now holds the raw AD list, and adrefgroups is rebuilt below
                        // with only the groups that take part in the comparison.
                        adrefgroups = new ArrayList<String>();
                        // to adrefgroups add all of the adgroups that are reference groups
                        Iterator adgrpit = adgroups.iterator();
                        while (adgrpit.hasNext()) {
                            // Groups whose names contain any of the listed primary-attribute
                            // markers are left out, so only groups the feed can produce are
                            // compared.
                            String group = adgrpit.next().toString();
                            // if the ad group is in the primary-attribute groups, then exclude it from comparison
                            if ((!group.contains(".employee")) && (!group.contains(".alum")) && (!group.contains(".outbound")) && (!group.contains(".retiree")) &&
                                    (!group.contains("vm.student")) && (!group.contains("gr.student")) && (!group.contains("gm.student")) &&
                                    (!group.contains("la.student")) && (!group.contains(".grad")) && (!group.contains(".trustee"))) {
                                // first remove the leading rg. for comparison
                                adrefgroups.add(group.replaceFirst("rg.", ""));
                            }
                        }

		                    int errcount = 0;
                        // compare both arrlists, send notice of errors (i.e.- differences)
                        errcount = errcount + RefGroupUtils.getFeedADDiffs(netid, feedgroups, adrefgroups);
                        // errcount starts at zero for each netid, so this adds exactly that
                        // netid's difference count to the run total.
                        mismatchCnt = mismatchCnt + errcount;
		                    if (errcount > 0) {
                          	// Only mismatched netids are written to the report, each with the
                          	// de-duplicated feed and AD lists side by side.
                          	errBody.append("\nNetID: " + netid + "\nFeed: " + RefGroupUtils.getUniqueValues(feedgroups) + "\n  AD: " + RefGroupUtils.getUniqueValues(adrefgroups) + "\n");
                        }
                    } 
                }
            }
        }	

        // Runs even when init failed, so it also releases whatever init managed to open.
        finish();

        // ensure that there were records
        if ((lineNumber == 0) || ((lineNumber > 0) && (errCnt == lineNumber))) {
            sendEmail("no input - or all records failed! LineNumber, errcnt: " + lineNumber + ", " + errCnt);
        }

        // send email about groups/reference group differences
        if (mismatchCnt > 0) {
		        errBody.append("\n\n");
	          errBody.append("Number of mismatches " + mismatchCnt);
	          sendEmail(errBody.toString());
        }				
		
        logger.info("Total input lines read=" + lineNumber);
        logger.info("Total file read, db read, and AD read errors= " + errCnt);
        logger.info("Total mismatches between feed and AD= " + mismatchCnt);

        logger.info(method + "Finished at " + Common.getTimeStamp(new Date()));
        logger.info(method + "Batch completed at " + Common.getTimeStamp(new Date()) + ", " + lineNumber + " records read, " + readCnt + " records written with " + errCnt + " errors");
        return ok;
    }

    /**
     * Reads the feed to its end and keys each usable record by netid; MultiValueMap keeps every
     * record put under the same key, so get later returns all of that netid's records.
     */
    private MultiValueMap readFeedFile(BufferedReader file) {
        boolean rs = true;
        String line = null;
        MultiValueMap feed = new MultiValueMap(); 
        String method = programName + ".readFeedFile: ";

        // read first line from input file
        try {
            line = file.readLine();
        } catch (IOException ioe) {
            logger.error(method + "Read failure reading first line from input file");
            ioe.printStackTrace();
            line = null;
        }

        while (line != null && rs) {
            // Incremented before parsing, so skipped lines still count toward the total.
            lineNumber++;
            RefGroupUgradRecord record = new RefGroupUgradRecord();
            boolean parsed = true;
            try {
                VerifyRefGroupUgrad.parseFeedLineIntoRecord(line, record);
            } catch (StringIndexOutOfBoundsException e) {
                logger.error(method + "Skipping short input line " + lineNumber);
                parsed = false;
            }
            // Lines too short to parse and netids beginning with "disable" are left out of the map
            // but still counted in lineNumber.
            if (!parsed || record.getNetID().startsWith("disable") || record.getNetID().startsWith("DISABLE")){
                // dont do anything
            } else {
                // for each netid, put the netid as the key, and the record as the value
                feed.put(record.getNetID(), record );
            }
            try {
                line = file.readLine();
            } catch (IOException ioe) {
                logger.error(method + "Read failure reading first line from input file");
                ioe.printStackTrace();
                line = null;
            }
        }
        return feed;
    }

    /**
     * Fills rgroups with the groups expected for one feed record; the result is always true.
     */
    private boolean recordGetGroups(RefGroupUgradRecord record, ArrayList<String> rgroups) {
        boolean rs = true;

	      rs = getGroups(record, rgroups);
        return rs;
    }

    
    // record values:
    // person type: staff (.employee), alumni (.alum), outbound (.outbound), retiree (applied separately)
    // student

    private boolean getGroups(RefGroupUgradRecord record, ArrayList<String> refgroups) {

    	  // always add this group for all students
        refgroups.add("cuniv.student");
    	  // Every record yields the two campus-wide student groups, whatever its department.
    	  refgroups.add("cuniv.student.undergrad");

        if (record.getStatus().equalsIgnoreCase("la")) {
            refgroups.add("cuniv.student.undergrad.onleave");
        }

        // by deptid
        // add appropriate group names 
        // students
        refgroups.add(record.getDeptid() + ".student");
        refgroups.add(record.getDeptid() + ".student.undergrad");
        // For example, deptid "as" with status "la" gives six groups: cuniv.student,
        // cuniv.student.undergrad, cuniv.student.undergrad.onleave, as.student,
        // as.student.undergrad and as.student.undergrad.onleave; any other status gives only the
        // four groups without "onleave".
        if (record.getStatus().equalsIgnoreCase("la")) {
            refgroups.add(record.getDeptid() + ".student.undergrad.onleave");
        }

        return true;
    }

    
    /**
     * Returns just the netid field (columns 0 to 19), trimmed and lowercased, using the same
     * layout as parseFeedLineIntoRecord.
     */
    public static String parseLineIntoRecord(String line) {
        return line.substring(0, 20).trim().toLowerCase();
    }

    /**
     * Fixed-width layout: netid 0-19, emplid 20-30, person type 31-60, deptid 61-65, status 76-79
     * and leave status 80; columns 66-75 are not read. A line shorter than 81 characters throws
     * StringIndexOutOfBoundsException, which readFeedFile catches in order to skip that line.
     */
    public static void parseFeedLineIntoRecord(String line, RefGroupUgradRecord record) {
        record.setNetID(line.substring( 0, 20).trim().toLowerCase());
        record.setEmplID(           line.substring(20, 31).trim());
        record.setPersonType(       line.substring(31, 61).trim().toLowerCase());
        record.setDeptid(           line.substring(61, 66).trim().toLowerCase());
        record.setStatus(           line.substring(76, 80).trim().toLowerCase());
        record.setLeaveStatus(      line.substring(80, 81).trim().toLowerCase());
    }

    public static void main(String[] args) {
        String filename = "";
        String method   = "VerifyRefGroupUgrad:main: ";
        // The feed file path is required as the first argument; without it the job exits with
        // status 2000 before anything is opened.
        if (args.length == 0) {
            String message = method + ": No feed file specified, terminating";
            System.err.println(message);
            System.exit(2000);
        } else {
            filename = args[0];
        }

        if (args.length < 1) {
            String message = method + ": Need feed file specified, terminating";
            System.err.println(message);
            System.exit(2000);
        }

        VerifyRefGroupUgrad me = new VerifyRefGroupUgrad(filename);
        me.process();

        System.out.println("VerifyRefGroupUGrad All done.");
    }

}
