package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.RefGroupAlumRecord;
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
 * Batch job that checks each netid in a fixed-width feed file against Active Directory. It builds
 * the expected cuniv.<type> groups from the feed and compares them with the netid's AD reference
 * groups. Mismatches are counted, and a summary email is sent when any are found.
 */
public class VerifyRefGroupAlum extends BatchJob{

  public static final String DEFAULT_PROPERTIESFILE = "VerifyRefGroup.properties";
  public static final String  EMERITUSTRUSTEE = "emeritus trustee";
  public static final String  EMERITUS_TRUSTEE = "emeritus-trustee";
  public static final String  TRUSTEE = "trustee";
  public static final String  ALUM = "alum";
  public static final String  ASSOCIATE = "associate";

  private String    inFileName        = "input.txt";
  private BufferedReader inFile               = null;
  private int       lineNumber        = 0;    // line counter
  private int       readAttemptCnt    = 0;    // attempts to read
  private int       readCnt           = 0;    // number of records read
  private int       errCnt            = 0;    // number failing all validations
  private int       mismatchCnt       = 0;
  private ActiveDirectory ad = null;


  private boolean valid               = false;

  /**
   * Constructor, no parameters.
   * No connection is done.
   */
  public VerifyRefGroupAlum()
  {
    super(DEFAULT_PROPERTIESFILE);
    setApplicationCode("VR");
  }

  /**
   * Normal Constructor
   * Input file is passed
   */
  public VerifyRefGroupAlum(String inFileName)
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
  public VerifyRefGroupAlum(String inFileName, String propertiesFileName)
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
    boolean rs = true;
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
        if (inFile != null) inFile.close();
        inFile  = new BufferedReader(new FileReader(inFileName));
      }
      catch (IOException ioe)
      {
        ok = false;
        logger.error("Error opening input file " + inFileName, ioe);
      }
      
      // read through input file and build up the feed records per netid
      feed = readFeedFile(inFile);
      // Every distinct netid key of the feed map is checked once, in HashSet order, so mismatch
      // log lines come out in no fixed order.
      netidSet = RefGroupUtils.findNetids(feed);
      logger.debug("found " + netidSet.size() + " netids in feed file");
      
      // netidSet holds all the netids found in the feed file.
      // - feed set holds all the record data from feed for that netid
      // - next get list from AD for that netid
      
      // tally and report differences, count every attribute mismatch
      Iterator diffIt = netidSet.iterator(); 
      RefGroupAlumRecord record = new RefGroupAlumRecord();
      // Checking stops early once 20 errors have been counted. Netids not yet reached are then
      // neither compared nor counted.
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
              record = (RefGroupAlumRecord) feedIt.next();
              recordGetGroups(record, fgroups);
              feedgroups.addAll(fgroups);
              logger.debug("feedgroups now: " + feedgroups.toString());
            } // end while feeds for a given netid 
            
            // get list of groups from AD for this netid
            int[] errs = {0};
            ActiveDirectoryInfo adinfo = new ActiveDirectoryInfo();
            try {
              adinfo = ad.getAdInfo(netid);
              // Accounts whose DN contains "Inactive" (case-sensitive) are logged and left out of
              // the comparison and the mismatch count.
              if (!adinfo.getDn().contains("Inactive")){
                adrefgroups = RefGroupUtils.getADRefGroups(ad, netid, errs);
                errCnt += errs[0];

                adgroups = new ArrayList();
                adgroups.addAll(adrefgroups);
                adrefgroups = new ArrayList();
                Iterator adgrpit = adgroups.iterator();
                while (adgrpit.hasNext()) { 
                  String group = adgrpit.next().toString();
                  // don't want these groups in our list... 
                  if ((group.contains(".employee")) 	|| (group.contains(".outbound")) 
                      	|| (group.contains(".retiree")) || (group.contains(".student"))
                      		|| (group.equalsIgnoreCase("rg.cuniv.emeritus"))) continue;
                 // The first "rg." is removed so AD names take the feed's form, e.g. rg.cuniv.alum
                 // becomes cuniv.alum. Groups filtered out above are dropped so they never count
                 // as mismatches.
                 adrefgroups.add(group.replaceFirst("rg.",""));
                } // end while AD groups
                
                // Adds however many differences getFeedADDiffs returns for this netid.
                mismatchCnt += RefGroupUtils.getFeedADDiffs(netid, feedgroups, adrefgroups);
              } else {
            	  logger.info("Netid is in the AD Inactive ou: " + netid + " " + adinfo.getDn());
              }
              
            } catch (Exception adex) {
              // Any exception during the AD lookup or comparison skips only this netid. It is
              // logged at info level and does not add to errCnt.
              logger.info("Netid not found in Active Directory or some other AD Error: " + adex.getMessage());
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
    // The summary email carries only the count. Per-netid details are in the log.
    if (mismatchCnt > 0) {
      String body = new String();
      body = body +  programName + ": Job ran at " 
      + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName;
      body = body + "\n\n";
      body = body + "Please check the log file.";
      body = body + "\n\n";
      body = body + "Number of mismatches" + mismatchCnt;
      sendEmail(body);
    }
    
    logger.info("Total input lines read=" + lineNumber);
    logger.info("Total file read, db read, and AD read errors=" + errCnt);
    logger.info("Total mismatches between feed and AD=" + mismatchCnt);
 
    logger.info(method+"Finished at "+Common.getTimeStamp(new Date()));

    //FInalize
    logger.info(method+"Batch completed at "+Common.getTimeStamp(new Date())+", "+lineNumber+" records read, "+readCnt+" records written with "+errCnt+" errors");
    this.finish();
    return ( rs );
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
      RefGroupAlumRecord record = new RefGroupAlumRecord();

      parseFeedLineIntoRecord(line, record);

      // A non-empty ascode is appended to the type. For example, type "alum" with ascode "ag"
      // becomes "alum.ag", which yields group cuniv.alum.ag.
      if ((record.getAscode() != null) && (record.getAscode().length() > 0)){
        // append the ascode to the type
        String dept = String.valueOf(record.getType() + "." + record.getAscode()) ;
        record.setType(dept);
      }
      if ((!(record.getNetID().startsWith("disable"))   &&
           !(record.getNetID().startsWith("DISABLE"))  )) {
           // MultiValueMap keeps every record for a netid, so several lines for one netid each add
           // a group.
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

  private  boolean recordGetGroups(RefGroupAlumRecord record, ArrayList rgroups) {
    boolean rs = true;
    
    rs = getGroups(record, rgroups);
    return rs;
  }
  
  private boolean getGroups(RefGroupAlumRecord record, ArrayList refgroups) {
 
    // group name is cuniv.<type>
    if (record.getType().length() == 0){
      logger.error(programName + "Record has no type: " + record.toString());
      return true;
    }
    refgroups.add("cuniv." + record.getType());
    
    return true;
  }
 
  /**
   * parseLineIntoRecord
   *
   * @param line
   * @return the netid from the line
   */
  public static String parseLineIntoRecord(String line)
  {
    // The netid is read from columns 0-19. A line shorter than 20 characters throws
    // StringIndexOutOfBoundsException.
    return ( line.substring(0, 20).trim().toLowerCase() );
  }

  /**
   * parseFeedLineIntoRecord
   *
   * @param line
   * @param record
   */
  public static void parseFeedLineIntoRecord(String line, RefGroupAlumRecord record)
  {
    // Fixed-width layout: netid 0-19, emplid 20-30, type 31-60, ascode 62-71. Column 61 is not
    // read. A line shorter than 72 characters is first padded with spaces, so missing fields
    // read as empty.
    line = String.format("%-72s", line);
    record.setNetID			(line.substring(0, 20).trim().toLowerCase());
    record.setEmplID		(line.substring(20, 31).trim());
    record.setType			(line.substring(31, 61).trim().toLowerCase());
    record.setAscode		(line.substring(62, 72).trim().toLowerCase());
    // The spaced form of the type is turned into the hyphenated one, so the group becomes
    // cuniv.emeritus-trustee.
    if (record.getType().equals(EMERITUSTRUSTEE)) record.setType(EMERITUS_TRUSTEE);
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

    VerifyRefGroupAlum me = new VerifyRefGroupAlum(filename);

    me.process();

    System.out.println("VerifyRefGroupAlum All done.");
  }


}
