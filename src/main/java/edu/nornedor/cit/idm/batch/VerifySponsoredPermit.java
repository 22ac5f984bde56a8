/*
 * Checks every member of an Active Directory group, so no input file is needed. init opens
 * persistent connections to the IdMgt database, LDAP and Active Directory, and fixes a comparison
 * date at the first day of the current month. process lists the group's members, then looks up
 * each member's provisioning record and directory entry. It flags members whose proxy or renewal
 * date is missing, or whose renewal date falls before the comparison date. Results go to standard
 * output and standard error.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
* Perform a verification of the members of the sponsored permit group.
* Each member must have a cornelledu proxy and a renewal date that has not expired.
*
* This looks at all members of the sponsored permit group - so it is NOT necessary to submit a file
* for verification
*/
public class VerifySponsoredPermit extends BatchJob {
  /**
   * A fixed-width, year-first format, so two dates in this form compare correctly as plain
   * strings.
   */
  public static final String DATE_FORMAT = "yyyyMMdd";
 
  protected SimpleDateFormat sdf = null;
  protected String comparisonDate = "";

  protected LdapDB ldapDB;
  protected IdMgtDB idMgtDB;
  protected ActiveDirectory activeDirectory;
  /**
   * Common name of the AD group whose members are checked.
   */
  protected String sponsoredPermit = "cu.sponsored";
  
  public VerifySponsoredPermit(String propertiesFileName) {
    super(propertiesFileName);
  }

  /**
  * initialize needed objects
  */
  public boolean init() {
    String method = programName + ".init: ";
    boolean ok = true;
    // Guards against repeated setup; a second call returns the cached valid flag instead of
    // reconnecting.
    if (!this.objectInitialized) {
      ok = super.init();
      if (ok) {
        // setup for access to IdMgtDB
        this.idMgtDB = new IdMgtDB(this.applicationCode);
        this.idMgtDB.setProperties(this.myProperties);
        if (!this.idMgtDB.isValid()) {
          logger.error(method + "Instantiating and initializing IdMgtDB failed");
          ok = false;
        } else {
          // create persistent db connection
          try {
            this.idMgtDB.persistentConnect();
          } catch (Exception e) {
            logger.error(method + "Exception connecting to IdmgtDB", e);
            ok = false;
          }
        }
      }

      if (ok) {
        // setup for access to LDAP DB
        this.ldapDB = new LdapDB(this.myProperties);
        ok = this.ldapDB.isValid();
        if (ok) {
          try {
            this.ldapDB.setSearchBase(DirectoryAttributes.getPeopleSearchBase());
            this.ldapDB.persistentConnect();
          } catch (Exception e) {
            logger.error(method + "Exception from LdapDB.persistentConnect", e);
            ok = false;
          }
        } else {
          logger.error(method + "Instantiating and initializing LdapDB failed");
          ok = false;
        }
      }

      if (ok) {
        try {
          this.activeDirectory = new ActiveDirectory(this.myProperties);
          this.activeDirectory.persistentConnect();
        } catch (BadConfigException e) {
          logger.error(method + "Exception from ActiveDirectory constructor", e);
          ok = false;
        } catch (Exception e) {
          logger.error(method + "Exception connecting to Active Directory", e);
          ok = false;
        }
      }

      // renewal dates are compared against the first day of the current month
      Calendar cal = new GregorianCalendar();
      // Moving the calendar to day 1 of the month means a renewal dated any time in the current
      // month still counts as current.
      cal.set(Calendar.DATE, 1);
      this.sdf = new SimpleDateFormat(DATE_FORMAT);
      // The date is computed even when setup failed, and valid and objectInitialized are set in
      // either case.
      this.comparisonDate = this.sdf.format(cal.getTime());
      System.out.println("Comparison date=" + this.comparisonDate);

      this.valid = ok;
      this.objectInitialized = true;
    } else {
      // everything is already initialized
      ok = this.valid;
    }
    return ok;
  }

  /**
   * Returns false only if init failed or the group lookup failed; flagged members are counted but
   * do not change the result.
   */
  protected boolean process() {
    Set<String> permitLookupResult = null;
    ProvisioningRecord pr = null;
    String netID;
    Attributes attrs = null;
    int cnt = 0;
    int badCnt = 0;
    boolean personOK;

    // main has already called init, so this call just returns the cached flag.
    boolean ok = init();
    
    if (ok) {
      try {
        permitLookupResult = this.activeDirectory.lookupMembersOfGroupByCn(this.sponsoredPermit);
      } catch (NotFoundException e) {
        System.err.println("Failed to find AD group " + this.sponsoredPermit);
        ok = false;
      } catch (Exception e) {
        System.err.println("AD lookup failed");
        e.printStackTrace();
        ok = false;
      }
      
      if (ok) {
        // Copies the member set into a list for iteration.
        ArrayList<String>sponsoredPermitMembers = new ArrayList(permitLookupResult);
        System.out.println("Group " + this.sponsoredPermit + " has " + sponsoredPermitMembers.size() + " members");
        Iterator<String> it = sponsoredPermitMembers.iterator();
        personOK = true;
        // for each netid in group
        while (it.hasNext()) {
          netID = it.next();
          personOK = true;
          cnt++;
          // get ProvisioningRecord and directory entry
          try {
            pr = idMgtDB.getProvisioningRecord(netID);
          } catch (Exception e) {
            System.err.println(netID + ": Error retrieving ProvisioningRecord");
            personOK = false;
          }

          try {
            attrs = ldapDB.getEntry(ldapDB.generateUIDKey(netID));
          } catch (NamingException e) {
            System.err.println(netID + ": Error retrieving Directory attributes");
            personOK = false;
          }

          // A member whose provisioning record or directory entry could not be read is counted as
          // bad without any attribute checks.
          if (personOK) {
            // flag the person if cornelledu-proxy or the renewal date is missing,
            // or if the renewal date is before the comparison date

            String currPrimaryAff = ldapDB.getAttributeValue(attrs, "edupersonprimaryaffiliation");
            String currType       = ldapDB.getAttributeValue(attrs, "cornelledutype");
            String currProxy      = ldapDB.getAttributeValue(attrs, "cornelleduproxy");
            String currRenewalDt  = ldapDB.getAttributeValue(attrs, "cornelledurenewaldt");

            // The string comparison flags any renewal date earlier than the first of the month; a
            // date exactly equal passes. The comparison is chronological only when the stored
            // value has the same eight-digit yyyyMMdd form.
            if ((currProxy == null) || (currProxy.trim().length() == 0) ||
                (currRenewalDt == null) || (currRenewalDt.trim().length() == 0) || (comparisonDate.compareTo(currRenewalDt) > 0)) { 
              badCnt++;
              System.err.println(netID + " is in group but has no proxy, no renewal date, or an expired renewal date");
              System.err.println(netID + ": " + pr.getEmplID() + "|" + pr.getPri_job_status() + "|" + pr.getStudent_status() + "|" +
                                 pr.getStudent_status_date() + "|" + currPrimaryAff + "|" + currType + "|" + currProxy + "|" + currRenewalDt);
            }
          } else {
            badCnt++;
            System.err.println(netID + " is in group but is missing Provisioning_master and/or Directory record");
          }
        }

        System.out.println("Processing finished");
        System.out.println("Group members checked: " + cnt);
        System.out.println("Group members incorrect: " + badCnt);
      }
    }

    return ok;
  }


  /**
   * Exits with status 16 when setup fails, so process runs only against fully connected data
   * stores.
   */
  public static void main(String[] args) {
    VerifySponsoredPermit me = new VerifySponsoredPermit("VerifySponsoredPermit.properties");
    me.init();
    if (!me.valid) {
      System.err.println("Terminating because object is not valid");
      System.exit(16);
    }
    boolean success = me.process();
    System.out.println("All done, success=" + success);
  }
}
