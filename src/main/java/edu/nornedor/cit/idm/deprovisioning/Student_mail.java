/*
 * Sends deprovisioning notices for student NetIDs and then a summary to the list owners. process
 * reads the query and cleanup dates for the type and derives queryMonth from the query date. It
 * then mails each NetID on the bulk mail list plus one copy to adminEmail. Only when that succeeds
 * does it call sendToEListOwner, which reads queryMonth, queryDate and cleanupDate set earlier.
 * Candidate mail, and owner mail to the configured list, go out only when action is "execute";
 * otherwise owner mail goes to adminEmail.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This program sends email to those student cleanup candidates and the email list owner
 * indicating that their NetID will be deprovisioned on a given date.
 */
public class Student_mail extends DeprovisionWithEmail
{
  /**
   * Text of queryDate before its first space; filled by process and read by sendToEListOwner, so
   * process must run first.
   */
  private String queryMonth = "";

  // UPDATE THESE VARIABLES TO FIT THE CURRENT SITUATION
  private static String mailToCandidate_subject = "Important Notice About Your Lakeside NetID";

  private static String mailToCandidate_body = "Dear Lakeside Network ID (NetID) Owner:\n\n" +
  "According to Lakeside University records, it appears that you no longer have an active student relationship " +
  "with the university. Based on this information, your Lakeside NetID will be deprovisioned on <ENDDATE>.\n\n" +
  "Thank you,\n\nLakeside Information Technologies\n";

  // Recipients of the cleanup list when running in execute mode
  private static String[] mailToEList = { "owner1@lakeside.example", "owner2@lakeside.example" };

  private static String mailToEList_subject = "Student NetID deprovisioning";
  private static String mailToEList_body = "Hi Alex,\n\n" +
  "Lakeside Information Technologies (LIT) has produced the student cleanup list." +
  "As of <MAILDATE>, the individuals in this report have been notified by email that their NetIDs are scheduled to be deprovisioned on <ENDDATE>.\n\n" + 
  "Please resolve any list owner issue prior to <ENDDATE>.\n\n" +
  "Thank you,\n" +
  "Identity Management\n\n" +
  "Cleanup candidates (total: <TOTAL>)\n\n";

  public Student_mail()
  {
    super("Deprovisioning.properties");
    applicationCode = "DE";
    deprovisioningType = "student";
  }

  protected boolean process()
  {
    String method = programName + ".process: ";
    boolean ok = true;

    try
    {
      // Element 0 is the query date and element 1 the cleanup date; a null or empty value makes
      // the substring calls below throw, and the catch turns that into a false result.
      String requestedDt[] = deprovisioningDB.getQueryCleanupDate(deprovisioningType);
      queryDate = requestedDt[0];
      cleanupDate = requestedDt[1];
      logger.info(method + "QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
      // Keeps the first character and lower-cases the rest, so "ABC DEF" becomes "Abc def".
      queryDate = queryDate.substring(0, 1) + queryDate.substring(1).toLowerCase();
      cleanupDate = cleanupDate.substring(0, 1) + cleanupDate.substring(1).toLowerCase();
      logger.info(method + "QueryDate=" + queryDate + "  cleanupDate=" + cleanupDate);
    }
    catch ( Exception e )
    {
      ok = false;
    }
    // These run after the ok check, so they are skipped when the date lookup above failed.
    if ( !ok ) return ok;
    queryDate = communication.removeExtraSpace(queryDate);
    cleanupDate = communication.removeExtraSpace(cleanupDate);

    // After removeExtraSpace, a query date with no space has no month part, and process returns
    // false before any mail is sent.
    int index = queryDate.indexOf(" ");
    if ( index < 0 ) return false;
    queryMonth = queryDate.substring(0, index);
    // ********** Start processing **********

    ArrayList<String> candidates = new ArrayList<String>();
    int total = 0;
    // One-element recipient array, reused for every message by overwriting its single slot.
    String[] to = { "" };

    // ********** Send e-mail to candidates **********
    String netid = "";
    try
    {
      candidates = deprovisioningDB.getBulkMailList(deprovisioningType);
      // Fills the cleanup date into the shared static body before the loop, so every candidate
      // gets the same text.
      mailToCandidate_body = mailToCandidate_body.replaceAll("<ENDDATE>", cleanupDate);

      total = candidates.size();
      Iterator<String> it = candidates.iterator();

      while ( it.hasNext() )
      {
        netid = it.next();
        to[0] = netid + "@lakeside.example";
        // In any mode other than execute the loop only walks the list; no candidate mail is sent.
        if ( action.equalsIgnoreCase("execute") )
        {
          communication.sendMail(to, "netid-deprovisioning@lakeside.example", mailToCandidate_subject, mailToCandidate_body);
          logger.info(method + "mail sent to " + to[0]);
        }

      }
      // One copy of the candidate notice goes to adminEmail in every mode, after the loop.
      to[0] = adminEmail;
      communication.sendMail(to, "netid-deprovisioning@lakeside.example", mailToCandidate_subject, mailToCandidate_body);
      logger.info(method + "Mail sent to " + total + " cleanup candidates.");
    }
    catch ( Exception e )
    {
      ok = false;
      logger.error(method + "Failed to send cleanup candidate email", e);
    }

    // Owner mail follows only a fully successful candidate step; its own failures are logged
    // inside it and do not change the returned value.
    if ( ok ) sendToEListOwner(action);
    return ok;
  }

  /**
   * This program sends email to list owner who can take actions before cleanup date, if applicable.
   */
  protected void sendToEListOwner(String action)
  {
    String method = programName + ".sendToEListOwner: ";

    // Defaults to adminEmail; only execute mode swaps in the owner list below.
    String[] to = { adminEmail };
    int total = 0;
    String netid = "";
    mailToEList_subject = mailToEList_subject.replaceAll("<MONTH>", queryMonth);

    try
    {
      ArrayList<CleanupCandidate> candidates = deprovisioningDB.getCleanupList(deprovisioningType);

      total = candidates.size();
      Iterator<CleanupCandidate> it = candidates.iterator();

      while ( it.hasNext() )
      {
        CleanupCandidate cc = it.next();
        netid = cc.getNetID();
        // Appends one NetID per line after the body's header, so the list follows the "Cleanup
        // candidates" heading.
        mailToEList_body += netid + "\n";
      }
    }
    catch ( Exception e )
    {
      // A failed lookup leaves total at 0, so no owner mail is sent.
      logger.error(method + "Failed at get student cleanup list");
    }

    // Placeholders are filled only after the NetIDs are appended, and only when at least one
    // candidate was found.
    if ( total > 0 )
    {
      mailToEList_body = mailToEList_body.replaceAll("<MONTH>", queryMonth);
      mailToEList_body = mailToEList_body.replaceAll("<MAILDATE>", queryDate);
      mailToEList_body = mailToEList_body.replaceAll("<ENDDATE>", cleanupDate);
      mailToEList_body = mailToEList_body.replaceAll("<TOTAL>", Integer.toString(total));

      if ( action.equalsIgnoreCase("execute") )
        to = mailToEList;
      communication.sendMail(to, "sender@lakeside.example", mailToEList_subject, mailToEList_body);
      logger.info(method + "mail sent to list owner.");
    }
  }

  public static void main(String[] args)
  {
    boolean success = false;
    String action = "none";

    // Provide processing mode, execute or none ("" also none).
    if ( args.length == 1 )
    {
      // Exactly one argument is required. Any value other than the exact lowercase "execute" is
      // replaced with "none", so process never sees another spelling.
      action = args[0];
      if ( !action.equals("execute") )
      {
        System.out.println("Provided action was " + action + ", replacing with \"none\"");
        action = "none";
      }
    }
    else
    {
      System.err.println("Need to provide 1 argument: execute/none");
      System.exit(16);
    }

    Student_mail me = new Student_mail();
    me.setAction(action);
    me.init();

    if ( !me.valid )
    {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }

    success = me.process();
    System.out.println("All done, success=" + success);
    // Exit status is 0 on success and 16 on failure, the same code used for an invalid setup.
    if ( success )
      System.exit(0);
    else
      System.exit(16);
  }
}
