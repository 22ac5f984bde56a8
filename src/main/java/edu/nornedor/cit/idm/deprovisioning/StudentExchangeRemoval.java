/*
 * Runs Exchange removal for student NetIDs. process fetches the students handled in the last
 * cleanup run from the deprovisioning database and hands that list to the parent's process(List).
 * main builds the object and calls init, stops with status 16 if it is not valid, then runs
 * process.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.util.ArrayList;
import java.util.List;

public class StudentExchangeRemoval extends ExchangeRemoval
{

  public StudentExchangeRemoval()
  {
    super("Deprovisioning.properties", "student");
  }

  public StudentExchangeRemoval(String propertiesFile)
  {
    super(propertiesFile, "student");
  }

  public boolean process()
  {
    String method = programName + ".process: ";
    List<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
    boolean ok = true;

    // Get the list of students processed in the last cleanup.
    try
    {
      // If this lookup throws, ok becomes false and the parent step is skipped, so nothing is
      // removed from an empty or partial list.
      candidates = deprovisioningDB.getStudentsCleanedUpLast();
      logger.info(method + "There are " + candidates.size() + " cleanup candidates of type " + 
          "student" + " processed last cleanup");
    }
    catch ( Exception e )
    {
      logger.error(method + "Failed to obtain list of student cleanup candidates processed last cleanup", e);
      ok = false;
    }

    // ********** Look in Exchange **********
    if ( ok )
      ok = super.process(candidates);
    if ( !ok ) logger.error(method + "Terminated due to errors");
    return ok;
  }

  public static void main(String[] args)
  {
    StudentExchangeRemoval me = new StudentExchangeRemoval();
    me.init();
    if ( !me.valid )
    {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }

    boolean success = me.process();
    System.out.println("All done, success=" + success);
  }
}
