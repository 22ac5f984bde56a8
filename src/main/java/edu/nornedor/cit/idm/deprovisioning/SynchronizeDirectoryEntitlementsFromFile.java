/*
 * Updates Directory entitlements per NetID, taking each NetID from the second tab-separated column
 * of an input file. init opens the file only after the parent setup succeeds, and process reads it
 * line by line. It counts updates, successes and errors and stops on the same error thresholds as
 * the search-driven run. A read failure on the first line, or a line with fewer than two fields,
 * ends the program at once with status 16. closeFiles is called before each such exit and at the
 * end of process.
 */
package edu.nornedor.cit.idm.deprovisioning;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class SynchronizeDirectoryEntitlementsFromFile extends Deprovision
{
  public static final String TAB = "\t";

  private String inFileName = "";
  /**
   * Reader owned by this object; closeFiles sets it back to null, so a second close does nothing.
   */
  private BufferedReader inFile = null;

  /**
   * Without an explicit super call, this constructor runs the parent's no-argument constructor.
   */
  public SynchronizeDirectoryEntitlementsFromFile(String fileName)
  {
    inFileName = fileName;
    applicationCode = "CV";
    deprovisioningType = "employee";
  }

  public SynchronizeDirectoryEntitlementsFromFile(String fileName, String propertiesFile)
  {
    super(propertiesFile);
    inFileName = fileName;
    applicationCode = "CV";
    deprovisioningType = "employee";
  }

  private boolean openFiles()
  {
    boolean ok = true;
    System.out.println("Opening file " + inFileName + " for input");
    try
    {
      inFile = new BufferedReader(new FileReader(inFileName));
    }
    catch ( IOException ioe )
    {
      ok = false;
      System.err.println("Error opening input file " + inFileName);
      ioe.printStackTrace();
    }
    return ok;
  }

  private void closeFiles()
  {
    if ( inFile != null )
    {
      try
      {
        inFile.close();
      }
      catch ( IOException e )
      {
        System.err.println("Failed to close input file " + inFileName);
        e.printStackTrace();
      }
      inFile = null;
    }
  }

  /**
   * The input file is opened only after base init succeeds. A failure to open makes this return
   * false and clears valid, which main checks rather than this return value.
   */
  public boolean init()
  {
    boolean ok = super.init();
    if ( ok ) ok = openFiles();
    if ( !ok ) valid = false;
    return ok;
  }

  protected boolean process()
  {
    String method = programName + ".process: ";
    boolean ok = true;

    int lineNumber = 0;
    int tryCnt = 0;
    int errCnt = 0;
    int processedCnt = 0;
    int updatedCnt = 0;
    String line = null;

    try
    {
      // A failure on the first read closes the file and ends the program with status 16 rather
      // than returning.
      line = inFile.readLine();
    }
    catch ( IOException ioe )
    {
      System.err.println("Read failure reading first line from input file");
      ioe.printStackTrace();
      closeFiles();
      ok = false;
      System.exit(16);
    }

    while ( ok && line != null )
    {
      lineNumber++;

      String[] tokens = parse(line);

      // Exits immediately with status 16; the counters gathered so far are not logged.
      if ( tokens.length < 2 )
      {
        System.err.println("Line " + lineNumber + " has less than 2 tokens - terminating");
        System.err.println("Line=" + line);
        closeFiles();
        System.exit(16);
      }

      // Column 2 holds the NetID; the first column is not read.
      String netID = tokens[1];
      boolean netidOK = true;
      tryCnt++;

      try
      {
        // Any exception is counted as an error for this NetID, and the loop moves on.
        boolean updated = synchronizeDirectoryEntitlements(netID);
        if ( updated )
        {
          logger.info(method + "NetID " + netID + " was updated in the Directory");
          updatedCnt++;
        }
        netidOK = true;
      }
      catch ( Exception e )
      {
        netidOK = false;
        logger.error(method + "Updating of Directory entitlements failed for " + netID);
      }

      if ( netidOK )
      {
        processedCnt++;
      }
      else
      {
        errCnt++;
      }

      // Three failures on the first three lines stop the run, as does the 11th error overall.
      if ( tryCnt == 3 && errCnt == 3 )
      {
        logger.error(method + "First 3 tries failed, terminating");
        System.err.println(method + "First 3 tries failed, terminating");
        ok = false;
        break;
      }
      else if ( errCnt > 10 )
      {
        logger.error(method + "Error count is > 10, terminating");
        System.err.println(method + "Error count is > 10, terminating");
        ok = false;
        break;
      }

      // Advance to the next input line
      try
      {
        line = inFile.readLine();
      }
      catch ( IOException ioe )
      {
        System.err.println("Read failure reading input file");
        ioe.printStackTrace();
        // Ends the loop with false; the totals and closeFiles below still run.
        ok = false;
      }
    }

    logger.info(method + "Total input lines read from file: " + lineNumber);
    logger.info(method + "Total entries with processing attempted: " + tryCnt);
    logger.info(method + "Total NetIDs successfully processed: " + processedCnt);
    logger.info(method + "Total Directory entries updated: " + updatedCnt);
    logger.info(method + "Total entries with errors on processing: " + errCnt);

    System.out.println(method + "Total input lines read from file: " + lineNumber);
    System.out.println(method + "Total entries with processing attempted: " + tryCnt);
    System.out.println(method + "Total NetIDs successfully processed: " + processedCnt);
    System.out.println(method + "Total Directory entries updated: " + updatedCnt);
    System.out.println(method + "Total entries with errors on processing: " + errCnt);

    closeFiles();
    return ok;
  }

  /**
   * Splits on tab characters and trims each field; empty fields at the start, between tabs or
   * after a final tab are kept.
   */
  public String[] parse(String s)
  {
    ArrayList<String> al = new ArrayList<String>();
    int start = 0;
    int end = s.length();
    final int increment = 1;

    for ( int i = s.indexOf(TAB); i > -1; i = s.indexOf(TAB, start) )
    {
      // For "a<TAB>b", this adds "a" and the code after the loop adds "b", giving two tokens.
      al.add(s.substring(start, i).trim());
      start = i + increment;
    }
    if ( start < end )
    {
      al.add(s.substring(start).trim());
    }
    else if ( start == end )
    {
      // start equals end only for an empty string or one ending in a tab. start > 0 separates
      // those cases, so "" yields no tokens and "a<TAB>" yields "a" and "".
      if ( start > 0 && s.substring(start - 1).equals(TAB) )
      {
        al.add("");
      }
    }

    return (al.toArray(new String[al.size()]));
  }

  public static void main(String[] args)
  {
    String inFile = "";
    // Used unless a second argument names another properties file.
    String propertiesFile = "Deprovisioning.properties";

    System.out.println("Number of input arguments provided: " + args.length);
    if ( args.length == 1 )
    {
      inFile = args[0];
    }
    else if ( args.length == 2 )
    {
      inFile = args[0];
      propertiesFile = args[1];
    }
    else
    {
      System.err.println("Requires input argument of path to input file, optional properties file name");
      System.exit(16);
    }
    SynchronizeDirectoryEntitlementsFromFile me = new SynchronizeDirectoryEntitlementsFromFile(inFile,
        propertiesFile);

    me.init();
    if ( !me.valid )
    {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }

    boolean success = me.process();
    // main ends without an exit call after process, so the printed success flag is the only report
    // of a failed run.
    System.out.println("All done, success=" + success);
  }

}
