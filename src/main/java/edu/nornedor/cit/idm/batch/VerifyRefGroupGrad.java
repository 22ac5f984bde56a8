package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.RefGroupGradRecord;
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

/**
 * Batch job that checks graduate-student reference groups. The expected groups are built from each
 * feed record's deptid and status, compared with the netid's AD groups, and per-netid differences
 * are emailed.
 */
public class VerifyRefGroupGrad extends BatchJob{

  public static final String DEFAULT_PROPERTIESFILE = "VerifyRefGroup.properties";

  private String    inFileName        = "input.txt";
  private BufferedReader inFile               = null;
  private int       lineNumber        = 0;    // line counter
  private int       readAttemptCnt    = 0;    // attempts to read
  private int       readCnt           = 0;    // number of records read
  private int       errCnt            = 0;    // number failing all validations
  private ActiveDirectory ad = null;


  private boolean valid               = false;

  /**
   * Constructor, no parameters.
   * No connection is done.
   */
  public VerifyRefGroupGrad()
  {
    super(DEFAULT_PROPERTIESFILE);
    setApplicationCode("VR");
  }

  /**
   * Normal Constructor
   * Input file is passed
   */
  public VerifyRefGroupGrad(String inFileName)
  {
    super(DEFAULT_PROPERTIESFILE);
    this.inFileName = inFileName;
    setApplicationCode("VR");
  }

  /**
   * Normal Constructor with config overwrite possiblity
   * Input file is passed
   * Configuration is overwritten.
   */
  public VerifyRefGroupGrad(String inFileName, String propertiesFileName)
  {
    super(propertiesFileName);
    this.inFileName = inFileName;
    setApplicationCode("VR");
  }

  /**
   * Method to return valid for this class
   * @return boolean true if class initialized correctly, else false
   */
  public boolean isValid()
  {
    return ( valid );
  }

  /**
   * Opens the input file, builds the AD object from the loaded properties and opens a persistent
   * connection. Only a file-open failure or a BadConfigException makes this return false. A failed
   * persistent connect is only logged.
   */
  public boolean init()
  {
    String methodName = programName + ".init: ";
    boolean ok = super.init();
    
    logger.info(methodName + "Opening file " + inFileName + " for input");
    try {
      inFile = new BufferedReader(new FileReader(inFileName));
    } catch (IOException ioe) {
      ok = false;
      logger.error("Error opening input file " + inFileName, ioe);
    }
    
    try
    {
      ad = new ActiveDirectory(myProperties);
    } catch (BadConfigException e) {
      logger.error("failed to initialize ActiveDirectory object: " + e );
      ok = false;
    }
    // ad stays null only when its constructor threw, so the connect is skipped in that case.
    if (ad != null) {
      logger.debug("ad connect as:" + ad.getBindId() + ":" +  ad.getUrl() + ":"  + ad.getBase() + ":" + ad.getUpnSuffix());
      try {
      	ad.persistentConnect();
      } catch (Exception e){
      	logger.error("error establishing persistent connection to AD " + e);
      }
    }

    // isValid() reports the outcome of the last init call.
    valid = ok;
    return ( ok );
  }

  /**
   * Close the input file and the persistent AD connection.
   */
  public boolean finish()
  {
    String method = programName + ".finish: ";
    boolean ok = true;
    
    if (null != inFile)
    {
      try
      {
        inFile.close();
      }
      catch (IOException e)
      {
        logger.error(method + "Failed to close input file " + inFileName, e);
        ok = false;
      }
    }
    inFile = null;
    
    try {
      // A failure while closing the AD connection is logged and does not change the returned
      // value.
      ad.persistentClose();
    } catch (Exception e){
      logger.error("error closing persistent connection to AD " + e);
    }

    return ( ok );
  }

  /**
   * Main processing module for class
   * Read file, compare feed groups with AD groups, report mismatches.
   */
  public boolean process()
  {
	// The header is built up front, and one block per mismatching netid is appended below. It is
	// emailed only when mismatchCnt ends above zero.
	StringBuffer errBody = new StringBuffer();  
    errBody.append(programName + ": Job ran at " + Common.getTimeStamp(new Date()) + 
            " for config=" + propertiesFileName);
    errBody.append("\n");

    boolean rs = true;
    int mismatchCnt = 0;
    String method = programName + ".process: ";
    Set<String> netidSet = new HashSet<String>();
    MultiValueMap feed = new MultiValueMap() ;

    logger.info(method+"Started processing file "+inFileName+" at "+Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName);
    
    //Initialize
    boolean ok = init();
    if (!ok)
    {
      logger.error(method + "Initialization failed - processing terminated");
    }
    
    // open input file
    if ( ok ) 
    {
      try
      {
        if (inFile == null) inFile  = new BufferedReader(new FileReader(inFileName));
      }
      catch (IOException ioe)
      {
        ok = false;
        logger.error("Error opening input file " + inFileName, ioe);
      }
      
      // read through input file and build up the feed records per netid
      feed = readFeedFile(inFile);
      // Every distinct netid key of the feed map is checked once, in HashSet order.
      netidSet = RefGroupUtils.findNetids(feed);
      logger.debug("found " + netidSet.size() + " netids in feed file");
      
      // netidSet holds all the netids found in the feed file.
      // - feed set holds all the record data from feed for that netid
      // - next get list from AD for that netid
      
      // tally and report differences, count every attribute mismatch
      Iterator diffIt = netidSet.iterator(); 
      RefGroupGradRecord record = new RefGroupGradRecord();
      // Checking stops early once 20 errors have been counted. Netids not yet reached are neither
      // compared nor reported.
      while ((diffIt.hasNext()) && (errCnt < 20)) {
        ArrayList feedgroups = new ArrayList();
        ArrayList othergroups = new ArrayList();
        ArrayList adgroups = new ArrayList();
        ArrayList adrefgroups = new ArrayList();
          
        // iterate through netidSet netids
        String netid = diffIt.next().toString();
        
        if (netidSet.size() > 0 ){
          // pick up all feed entries for this netid
          ArrayList feedrecs = (ArrayList) feed.get(netid);
          if (feedrecs != null && feedrecs.size() >0) {
            Iterator feedIt = feedrecs.iterator();  
            while (feedIt.hasNext()) {
              ArrayList fgroups = new ArrayList();
              record = (RefGroupGradRecord) feedIt.next();
              recordGetGroups(record, fgroups);
              feedgroups.addAll(fgroups);
              logger.debug("feedgroups now: " + feedgroups.toString());
            } // end while feeds for a given netid 
            
            // get list of groups from AD for this netid
            int[] errs = {0};
            adrefgroups = RefGroupUtils.getADRefGroups(ad, netid, errs);
            errCnt += errs[0];
            
            adgroups = new ArrayList();
            adgroups.addAll(adrefgroups);
            adrefgroups = new ArrayList();
            Iterator adgrpit = adgroups.iterator();
            while (adgrpit.hasNext()) { 
              String group = adgrpit.next().toString();
              // don't want these groups in our list... 
              if ((group.contains(".employee")) 	|| (group.contains(".alum")) || (group.contains(".outbound")) 
                  	|| (group.contains(".retiree")) || (group.contains(".trustee"))
                  		|| (group.contains(".emeritus"))  || (group.contains(".undergrad")) ) continue;
              // skip a .student group when AD also has its .undergrad subgroup, except rg.cuniv.student
              if ((group.contains(".student")) && (adgroups.contains(group+".undergrad"))){
            	// For example, with rg.cuniv.student and rg.cuniv.student.undergrad both in AD,
            	// cuniv.student is still kept. A department .student group in the same situation
            	// is dropped.
            	if (group.equalsIgnoreCase("rg.cuniv.student")) adrefgroups.add(group.replaceFirst("rg.",""));
            	continue;
              }
             // The first "rg." is removed so AD names take the feed's form, e.g.
             // rg.cuniv.student.grad becomes cuniv.student.grad.
             adrefgroups.add(group.replaceFirst("rg.",""));
            } // end while
            
            int errcount = 0;
            // The count of differences for this netid decides whether its feed and AD groups are
            // added to the email body.
            errcount = RefGroupUtils.getFeedADDiffs(netid, feedgroups, adrefgroups);
            mismatchCnt += errcount;
            if (errcount > 0) {
            	errBody.append("\nNetID: " + netid 
            			+" \nFeed: "+RefGroupUtils.getUniqueValues(feedgroups)
            			+"\n  AD: "+RefGroupUtils.getUniqueValues(adrefgroups)
            			+"\n");
            }
          } // end if length > 0
        }
      } // end while 2 for differences
    } // end if ok

    // A warning email goes out when the file had no lines, or when the error count equals the
    // number of lines read.
    if ((lineNumber == 0)  // no input lines to read
    		|| ((lineNumber > 0) && (errCnt == lineNumber))){ // all records failed to process
      sendEmail("no input - or all records failed! LineNumber, errcnt: " + lineNumber + ", " + errCnt );
    }
    if (mismatchCnt > 0) {
      errBody.append("\n\n");
      errBody.append("Number of mismatches "+mismatchCnt);
      sendEmail(errBody.toString());
    }
    
    logger.info("Total input lines read= " + lineNumber);
    logger.info("Total file read, db read, and AD read errors= " + errCnt);
    logger.info("Total mismatches between feed and AD= " + mismatchCnt);
 
    logger.info(method+"Finished at "+Common.getTimeStamp(new Date()));

    //FInalize
    logger.info(method+"Batch completed at "+Common.getTimeStamp(new Date())+", "+lineNumber+" records read, "+readCnt+" records written with "+errCnt+" errors");
    this.finish();
    // Returns false when init or the second file open failed. Mismatches do not make it false.
    return ( ok );
  }  

  /**
   * Read all the records from the input file and construct a 
   * hash of key to attributes 
   * 
   * @param file
   * @return MultiValueMap    key is netid, multivalues are feed records
   */
  private  MultiValueMap readFeedFile(BufferedReader file) {
    boolean rs = true;
    String line = null;
    MultiValueMap feed = new MultiValueMap();
    String method = programName + ".readFeedFile: ";

    try {
      line = file.readLine();
    } catch (IOException ioe) {
      logger.error(method + "Read failure reading first line from input file");
      ioe.printStackTrace();
      line = null;
    }
    // A read error is treated like end of file. Records collected before it are still returned.
    while ((line != null) && (rs)) {
      // Counts every line read, including lines left out of the map below.
      lineNumber++;
      RefGroupGradRecord record = new RefGroupGradRecord();

      boolean parsed = true;
      try {
        parseFeedLineIntoRecord(line, record);
      } catch (StringIndexOutOfBoundsException e) {
        logger.error(method + "Line " + lineNumber + " is too short, skipped");
        parsed = false;
      }

      if (parsed && (!(record.getNetID().startsWith("disable"))   &&
           !(record.getNetID().startsWith("DISABLE"))  )) {
           // MultiValueMap keeps every record for a netid, so each line for that netid adds its
           // own set of groups.
           feed.put(record.getNetID(), record);
      }
      try {
        line = file.readLine();
      } catch (IOException ioe) {
        logger.error(method + "Read failure reading first line from input file");
        ioe.printStackTrace();
        line = null;
      }
      
    } // end while 2

    return feed;
  }

  private  boolean recordGetGroups(RefGroupGradRecord record, ArrayList rgroups) {
    boolean rs = true;
    
    rs = getGroups(record, rgroups);
    return rs;
  }
  
  /**
   * Example: deptid "abcd" with status "la" gives cuniv.student, cuniv.student.grad,
   * cuniv.student.grad.onleave, abcd.student, abcd.student.grad and abcd.student.grad.onleave. Any
   * other status gives the first two of each set. An empty deptid yields names such as ".student".
   * Always returns true.
   */
  private boolean getGroups(RefGroupGradRecord record, ArrayList refgroups) {
 
    // university-wide grad groups, then the same groups under the record's deptid;
    // the .onleave groups only for status "la"
	  refgroups.add("cuniv.student");
	  refgroups.add("cuniv.student.grad");
	  if (record.getStatus().equalsIgnoreCase("la")) refgroups.add("cuniv.student.grad.onleave");
	  refgroups.add(record.getDeptid()+".student");
	  refgroups.add(record.getDeptid()+".student.grad");
	  if (record.getStatus().equalsIgnoreCase("la")) refgroups.add(record.getDeptid()+".student.grad.onleave");
	
	    return true;
  }
 
  /**
   * The netid is read from columns 0-19. A line shorter than 20 characters throws
   * StringIndexOutOfBoundsException.
   */
  public static String parseLineIntoRecord(String line)
  {
    return ( line.substring(0, 20).trim().toLowerCase() );
  }

  /**
   * parseFeedLineIntoRecord
   *
   * @param line
   * @param record
   */
  public static void parseFeedLineIntoRecord(String line, RefGroupGradRecord record)
  {
    // Fixed-width layout: netid 0-19, emplid 20-30, person type 31-60, deptid 61-64, status 80-83,
    // leave status 84. Columns 65-79 are not read. A line shorter than 85 characters throws
    // StringIndexOutOfBoundsException, which readFeedFile catches, skipping that line.
    record.setNetID			(line.substring(0, 20).trim().toLowerCase());
    record.setEmplID		(line.substring(20, 31).trim());
    record.setPersonType	(line.substring(31, 61).trim().toLowerCase());
    record.setDeptid(line.substring(61, 65).trim().toLowerCase());
    record.setStatus	(line.substring(80, 84).trim().toLowerCase());
    record.setLeaveStatus		(line.substring(84, 85).trim().toLowerCase());
  }



  /**
   * Entry point.
   *
   * @param args command line arguments.
   */
  public static void main(String[] args)
  {
    String filename = "";
    String method = "VerifyRefGroupAlum:main: ";

    // On Unix-like systems the exit status is taken modulo 256, so 2000 is seen as 208.
    if (args.length == 0) {
      String message = method
          + ": No feed file specified, terminating";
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

    VerifyRefGroupGrad me = new VerifyRefGroupGrad(filename);

    me.process();

    System.out.println("VerifyRefGroupGrad All done.");
  }


}
