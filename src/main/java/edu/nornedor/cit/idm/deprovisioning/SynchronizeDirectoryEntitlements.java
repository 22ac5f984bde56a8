/*
 * Brings Directory entitlements in line for every NetID matched by searchFilter in the people OU.
 * process runs in three stages. It drains the search into a sorted set of uid values, then closes
 * and reconnects ldapDB. It then calls the inherited synchronizeDirectoryEntitlements on each
 * NetID, counting updates, successes and errors, and stops early on error thresholds. Totals are
 * logged and printed whatever the outcome, and main exits with 16 on an invalid setup or a failed
 * run.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.servers.FailedToConnectException;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import java.util.Iterator;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SynchronizeDirectoryEntitlements extends Deprovision
{

  /**
   * Default filter matching every entry that has a uid; main narrows it to one NetID when given an
   * argument.
   */
  private String searchFilter = "uid=*";

  public SynchronizeDirectoryEntitlements()
  {
    // Uses default properties file name
    super("Deprovisioning.properties");
    applicationCode = "CV";
    deprovisioningType = "employee";
  }

  // Need to supply deprovisioningType
  public SynchronizeDirectoryEntitlements(String deprovisioningType)
  {
    // Uses default properties file name
    super("Deprovisioning.properties");
    applicationCode = "CV";
    this.deprovisioningType = deprovisioningType;
  }

  public SynchronizeDirectoryEntitlements(String propertiesFileName, String deprovisioningType)
  {
    super(propertiesFileName);
    applicationCode = "CV";
    this.deprovisioningType = deprovisioningType;
  }

  // Restricts which NetIDs are processed.
  public void setSearchFilter(String s)
  {
    searchFilter = s;
  }

  public String getSearchFilter()
  {
    return searchFilter;
  }

  protected boolean process()
  {
    String method = programName + ".process: ";
    boolean ok = true;

    // A TreeSet sorts the NetIDs and drops duplicates, so its size can be smaller than entryCnt.
    TreeSet<String> dirNetIDs = new TreeSet<String>();
    SearchControls ctls = new SearchControls();
    // Only uid is requested, since it is the single attribute read from each result.
    String[] attrsToReturn = { "uid" };
    ctls.setReturningAttributes(attrsToReturn);
    // entryCnt counts search results. tryCnt, errCnt, processedCnt and updatedCnt track the
    // per-NetID stage, with tryCnt equal to processedCnt plus errCnt.
    int entryCnt = 0;
    int tryCnt = 0;
    int errCnt = 0;
    int processedCnt = 0;
    int updatedCnt = 0;

    // Search the people OU of the Directory, returning uid.
    try
    {
      logger.info(method + "Searching the Directory with filter " + searchFilter);
      NamingEnumeration<SearchResult> nenum =
          ldapDB.search(DirectoryAttributes.getPeopleOU(), searchFilter, ctls);
      SearchResult entry = null;
      logger.info(method + "Search has completed, storing results");
      System.out.println(method + "Search has completed, storing results");

      while ( nenum.hasMore() )
      {
        entry = nenum.next();
        entryCnt++;

        Attributes attrs = entry.getAttributes();
        String netID = DirectoryAttributes.getAttributeValue(attrs, "uid");
        dirNetIDs.add(netID);

        // Prints a progress line on each 1000th entry, e.g. after entries 1000 and 2000.
        if ( entryCnt % 1000 == 0 )
        {
          System.out.println("Stored " + entryCnt + " NetIDs from the Directory");
        }
      }

      logger.info(method + "Retrieved " + entryCnt + " NetIDs from the Directory");
      System.out.println(method + "Retrieved " + entryCnt + " NetIDs from the Directory");
    }
    catch ( Exception e )
    {
      // A failed search leaves ok false, so the collected NetIDs are not processed and only the
      // totals are reported.
      ok = false;
      logger.error(method + "Directory search failed after retrieving " + entryCnt + " entries",
          e);
      System.err.println(method + "Directory search failed after retrieving " + entryCnt
          + "entries, terminating");
      System.err.println(e);
    }

    if ( ok )
    {
      // Close and reconnect to the Directory before processing.
      logger.info(method + "Closing and reconnecting ldapDB");
      // Only FailedToConnectException is caught here; on that failure no NetID is processed.
      try
      {
        ldapDB.close();
        ldapDB.connect();
      }
      catch ( FailedToConnectException e )
      {
        ok = false;
        logger.error(method + "Directory close and reconnect failed", e);
        System.err.println(method + "Directory close and reconnect failed, terminating");
        System.err.println(e);
        e.printStackTrace();
      }
    }

    if ( ok )
    {
      logger.info(method + "Processing " + dirNetIDs.size() + " NetIDs");
      boolean netidOK = false;
      Iterator it = dirNetIDs.iterator();
      while ( it.hasNext() )
      {
        // The raw Iterator needs this cast; the set holds only String values.
        String netID = (String) it.next();

        tryCnt++;
        // Prints every 100th try against entryCnt, the raw entry count, not the size of the
        // deduplicated set.
        if ( tryCnt % 100 == 0 )
        {
          System.out.println("Processing entry " + tryCnt + " of " + entryCnt + ", netID is "
              + netID);
        }

        try
        {
          // Returns whether the Directory entry was changed; any exception counts the NetID as an
          // error, but the loop continues.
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

        // Abort the run if the first 3 entries fail.
        // Also abort if the error count is > 10.
        if ( tryCnt == 3 && errCnt == 3 )
        {
          // Reached only when tries 1, 2 and 3 all failed; two failures followed by a success let
          // the run continue.
          logger.error(method + "First 3 tries failed, terminating");
          System.err.println(method + "First 3 tries failed, terminating");
          ok = false;
          break;
        }
        else if ( errCnt > 10 )
        {
          // Reached on the 11th error, counted across the whole run rather than in a row.
          logger.error(method + "Error count is > 10, terminating");
          System.err.println(method + "Error count is > 10, terminating");
          ok = false;
          break;
        }
      }
    }

    // Totals are written in every case, including after an early stop or a failed search.
    logger.info(method + "Total entries retrieved from the Directory: " + entryCnt);
    logger.info(method + "Total entries with processing attempted: " + tryCnt);
    logger.info(method + "Total NetIDs successfully processed: " + processedCnt);
    logger.info(method + "Total Directory entries updated: " + updatedCnt);
    logger.info(method + "Total entries with errors on processing: " + errCnt);

    System.out.println(method + "Total entries retrieved from the Directory: " + entryCnt);
    System.out.println(method + "Total entries with processing attempted: " + tryCnt);
    System.out.println(method + "Total NetIDs successfully processed: " + processedCnt);
    System.out.println(method + "Total Directory entries updated: " + updatedCnt);
    System.out.println(method + "Total entries with errors on processing: " + errCnt);

    return ok;
  }

  public static void main(String[] args)
  {

    SynchronizeDirectoryEntitlements me = new SynchronizeDirectoryEntitlements();

    // Provide a netID to restrict processing to that one specific netID.
    if ( args.length == 1 )
    {
      // A single argument becomes an exact uid filter, limiting the run to that NetID; any other
      // number of arguments leaves the default filter.
      String filter = "uid=" + args[0];
      me.setSearchFilter(filter);
      System.out.println("Argument is " + args[0] + ", set search filter to " + filter);
    }

    me.init();
    if ( !me.valid )
    {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }

    // A failed run exits with the same non-zero status as an invalid setup.
    boolean success = me.process();
    System.out.println("All done, success=" + success);
    if ( !success )
    {
      System.exit(16);
    }
  }
}
