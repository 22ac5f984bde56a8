/*
 * Batch job that reads every NetID in the provisioning master table and brings each person's
 * directory entry in line with the affiliation, entitlement, opt-in entitlement, mail delivery and
 * mail routing values held in the identity database. init builds the LDAP and database handles
 * that process then uses. process loops over the NetIDs, gathers the database values, fetches the
 * directory entry and compares it attribute by attribute, then writes one packed modification only
 * when something differs. Counters shared across the loop feed the summary printed at the end.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.DirectoryAttributes;
import edu.nornedor.cit.idm.util.EmailAddressValidator;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.Attributes;

public class AffiliationResynch extends
      BatchJob
   {
   // Constants
   public static final String TIME_FORMAT = "yyyyMMddHHmmss";
   public static final String TAB = "\t";

   // Local variables
   protected IdMgtDB idMgtDB;
   protected LdapDB ldapDB;
   protected EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
   /**
    * Counts every NetID taken from the list, including ones that later fail or have no directory
    * entry; printed as the number read from the database.
    */
   private int lineNumber = 0;
   private int dirUpdateCnt = 0;
   private int noChangeCnt = 0;
   private int dirUpdateErrCnt = 0;
   private int noDirEntryCnt = 0;

   // Constructors
   public AffiliationResynch()
      {
      // init reads applicationCode when it builds IdMgtDB, so the code has to be set here, before
      // init runs.
      super("ProcessDirectoryChanges.properties");
      applicationCode = "CV";
      }

   // Initialize the program
   public boolean init()
      {
      String method = programName + ".init: ";
      // Each later step runs only if every earlier one succeeded, so a failed LdapDB leaves
      // idMgtDB unbuilt and init returns false.
      boolean ok = super.init();
      if (ok)
         {
         this.ldapDB = new LdapDB(myProperties);
         if (!this.ldapDB.isValid())
            {
            logger.error(method + "Instantiation of LdapDB failed");
            ok = false;
            }
         }

      if (ok)
         {
         idMgtDB = new IdMgtDB(applicationCode);
         idMgtDB.setProperties(myProperties);
         if (!idMgtDB.isValid())
            {
            logger.error(method + "Instantiating and initializing IdMgtDB failed");
            ok = false;
            }
         }

      return ok;
      }
   
   // Resynchronize the Directory affiliation data for every NetID in the database
   public boolean process()
      {
      String method = programName + ".process: ";
      Calendar cal = new GregorianCalendar();
      SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
      // With TIME_FORMAT the stamp is 14 digits: four-digit year, then month, day, 24-hour hour,
      // minute and second.
      String runTime = timeSDF.format(cal.getTime());
      System.out.println("Starting processing at timestamp " + runTime);
      logger.info("Starting processing at timestamp " + runTime);
      
      List<String> allNetIDs = new ArrayList<String>();
      boolean hasDirectoryEntry = false;
      String netID = "";
      
	   boolean ok = true;
	   // process runs init itself and returns false at once if it fails; each run replaces ldapDB
	   // and idMgtDB with new instances.
	   ok = this.init();
	   if (!ok)
	      {
          System.err.println("Initialization failed - ending process method");
		  logger.error("Initialization failed - ending process method");
          return ok;
          }
	   
	   // Get all NetIDs in ProvisioningMaster
	   if (ok)
	      {
	      try
            {
            // If this throws, ok becomes false, the loop below is skipped and only the summary
            // prints.
            allNetIDs = idMgtDB.lookupAllNetidsInProvisioningMaster();
            }
         catch (Exception e)
            {
            logger.error(method + "Failed to retrieve NetIDs from ProvisioningMaster", e);
            ok = false;
            }
         }
	   
	   // Loop through each NetID and write an updated record to the Directory
	   if (ok)
	      {
	      Iterator<String> it = allNetIDs.iterator();
	      // The loop stops at the first NetID whose database lookup, provisioning lookup or
	      // directory update throws, since each of these sets ok to false; a missing directory
	      // entry does not stop it.
	      while (ok && it.hasNext())
  	         {
	         netID = it.next();
	         this.lineNumber++;
	         
	         String ldapKey = ldapDB.generateUIDKey(netID);
	         ArrayList<String> newAffiliations = new ArrayList<String>();
	         ArrayList<String> newEntitlements = new ArrayList<String>();
	         ArrayList<String> newEntitlementsOptin = new ArrayList<String>();
	         ArrayList<String> newMailDelivery = new ArrayList<String>();
	         ArrayList<String> newEdupersonaffiliation = new ArrayList<String>();
	         
	         // Get the new affiliation info for this person from the database
	         try
	            {
		         ArrayList<AffiliationRecord> newAffiliationRecs = idMgtDB.lookupAffiliations(netID);
      	      ArrayList<Entitlement> newEntitlementsRecs = idMgtDB.lookupEntitlements(netID);
               ArrayList<Entitlement> newEntitlementsOptinRecs = idMgtDB.lookupEntitlementsOptin(netID);
               ArrayList<Entitlement> newMailDeliveryRecs = idMgtDB.lookupMailDelivery(netID);
               // The edupersonaffiliation values come back as plain strings, while the other four
               // lookups return records whose single value is pulled out in the loops below.
               newEdupersonaffiliation = idMgtDB.lookupEdupersonaffiliations(netID);
               
               Iterator<AffiliationRecord> x = newAffiliationRecs.iterator();
               while (x.hasNext())
                  {
                  AffiliationRecord affiliationRec = x.next();
                  newAffiliations.add(affiliationRec.getAffiliation());
                  }
               
               Iterator<Entitlement> e1 = newEntitlementsRecs.iterator();
               while (e1.hasNext())
                  {
                  Entitlement entitlement = (Entitlement)e1.next();
               	newEntitlements.add(entitlement.getEntitlement());
                  }
               
               Iterator<Entitlement> e2 = newEntitlementsOptinRecs.iterator();
               while (e2.hasNext())
                  {
                  Entitlement entitlement = (Entitlement)e2.next();
               	newEntitlementsOptin.add(entitlement.getEntitlement());
                  }
               
               Iterator<Entitlement> e3 = newMailDeliveryRecs.iterator();
               while (e3.hasNext())
                  {
                  Entitlement entitlement = (Entitlement)e3.next();
               	newMailDelivery.add(entitlement.getEntitlement());
                  }
               
               logger.info(method + netID + ": New affiliations are " + Common.listToString(newAffiliations));
               logger.info(method + netID + ": New entitlements are " + Common.listToString(newEntitlements));
               logger.info(method + netID + ": New entitlementsOptin are " + Common.listToString(newEntitlementsOptin));
               logger.info(method + netID + ": New maildelivery is " + Common.listToString(newMailDelivery));
	            }
	         catch (Exception e)
	            {
	            // With ok now false, the provisioning lookup still runs, but the directory steps
	            // are skipped and the loop ends after this NetID.
	            logger.error(method + "Failed to obtain new values from database for " + netID);
	            ok = false;
	            }
	         
	         // Get the person's provisioning record from the database
	         Attributes attrs = null;
	         ProvisioningRecord dbRec = null;
	         try
	            {
	            dbRec = idMgtDB.getProvisioningRecord(netID);
	            }
	         catch (Exception e)
	            {
	            logger.error(method + "Error doing DB lookup for " + netID, e);
	            ok = false;
	            // need this to set up default values
	            dbRec = new ProvisioningRecord();
	            dbRec.setNetID(netID);
	            }
	         
	         if (ok)
	            {
	            // Look for the entry in the Directory
	            // If the entry is there we update, otherwise
	            // we skip to the next NetID
	            try
		            {
		            // A throw from getEntry is taken to mean the entry is absent: the NetID is
		            // counted and skipped without a log entry, and ok stays true so the loop goes
		            // on.
		            attrs = ldapDB.getEntry(ldapKey);
		            hasDirectoryEntry = true;
		            }
		         catch (Exception e)
		            {
		            // don't write error log entry, only update counter
		            hasDirectoryEntry = false;
		            noDirEntryCnt++;
		            }
	            }
	         
	         if (ok && hasDirectoryEntry)
	            {
	            // mods starts from the entry's current attributes and collects only the attributes
	            // whose values differ; getModCount later decides whether anything is written.
	            LdapModifications mods = new LdapModifications(attrs);
	            
	            logger.info(method + "Updating " + mods.getModCount() + " attributes for NetID: " + netID);
		         try
		            {
		            // Compare the two affiliation lists, and update if they are different
		            if (!Common.areListsEqual(newAffiliations, ldapDB.getAttributeValues(attrs, "cornelleduaffiliation")))
		               {
		               logger.debug(method + "Setting affilations for " + netID + " to " + Common.listToString(newAffiliations));
		               mods.setModification("cornelleduaffiliation", newAffiliations, true);
		               }
		            
		            // A changed eduPerson affiliation list also rewrites the scoped and primary
		            // attributes derived from it, so all three stay consistent; for example
		            // [staff, student] gives two scoped values with the suffix appended and a
		            // primary value of staff.
		            if (!Common.areListsEqual(newEdupersonaffiliation, ldapDB.getAttributeValues(attrs, "edupersonaffiliation")))
		               {
		               logger.debug(method + "Setting edupersonaffilation for " + netID + " to " + Common.listToString(newEdupersonaffiliation));
		               mods.setModification("edupersonaffiliation", newEdupersonaffiliation, true);
                     mods.setModification("edupersonscopedaffiliation", getEdupersonscopedaffiliation(newEdupersonaffiliation), true);
                     mods.setModification("edupersonprimaryaffiliation", getEdupersonprimaryaffiliation(newEdupersonaffiliation), true);
                     }
		            
		            // Compare the two entitlements lists, and update if they are different
		            if (!Common.areListsEqual(newEntitlements, ldapDB.getAttributeValues(attrs, "cornelleduentitlements")))
		               {
		               logger.debug(method + "Setting entitlements for " + netID + " to " + Common.listToString(newEntitlements));
		               // When the new list is empty, the time attribute is cleared instead of set;
		               // otherwise it gets the entitlements date from the provisioning record.
		               mods.setModification("cornelleduentitlements", newEntitlements, true);

		               // The time stamp comes from the database, not the current time
		               if (newEntitlements.size() != 0)
		                  {
		                  mods.setModification("cornelleduentitlementstime",
                          DirectoryAttributes.getAttributeTimeStamp(dbRec.getEntitlements_dt()));
		                  }
		               else
		                  mods.clearAttributeValue("cornelleduentitlementstime");
		               }
		            
		            // Compare the two entitlements-optin lists, and update if they are different
		            if (!Common.areListsEqual(newEntitlementsOptin, ldapDB.getAttributeValues(attrs, "cornelleduentitlementsoptin")))
		               {
		               logger.debug(method + "Setting entitlementsOptin for " + netID + " to " + Common.listToString(newEntitlementsOptin));
		               mods.setModification("cornelleduentitlementsoptin", newEntitlementsOptin, true);

		               // Same pattern as entitlements: a non-empty list sets the time from the
		               // opt-in date on the provisioning record, and an empty one clears it.
		               if (newEntitlementsOptin.size() > 0)
		                  {
		                  mods.setModification("cornelleduentitlementsoptintime",
                         DirectoryAttributes.getAttributeTimeStamp(dbRec.getEntitlements_optin_dt()));
		                  }
		               else
		                  mods.clearAttributeValue("cornelleduentitlementsoptintime");
		               }
		            
		            // Compare the two maildelivery lists, and update if they are different
		            if (!Common.areListsEqual(newMailDelivery, ldapDB.getAttributeValues(attrs, "cornelledumaildelivery")))
		               {
		               logger.debug(method + "Setting maildelivery for " + netID + " to " + Common.listToString(newMailDelivery));
		               mods.setModification("cornelledumaildelivery", newMailDelivery, true);
		               
		               // For mail delivery, the time attribute written is the mail routing time,
		               // taken from the record's mail routing date.
		               if (newMailDelivery.size() > 0)
		                  mods.setModification("cornelledumailroutingtime",
		                     DirectoryAttributes.getAttributeTimeStamp(dbRec.getMailrouting_dt()));
		               else
		                  mods.clearAttributeValue("cornelledumailroutingtime");
		               }
		            
		            // Compare the two mail-routing strings, and update if different
		            if (!dbRec.getMailRouting().equals(ldapDB.getAttributeValue(attrs, "mailRoutingAddress")))
		               {
		               logger.debug(method + "Setting mailrouting for " + netID + " to " + dbRec.getMailRouting());
		               // An empty routing string from the database clears mailRoutingAddress
		               // rather than writing an empty value.
		               if (dbRec.getMailRouting().length()>0)
		                  mods.setModification("mailRoutingAddress", dbRec.getMailRouting());
		               else
		                  // Value to clear attribute
		                  mods.clearAttributeValue("mailRoutingAddress");
		               }
		            
		            // Only update the Directory if there are changes
		            if (mods.getModCount() > 0)
		               {
		               // All collected changes go to the entry in one update call; a throw here or
		               // from any comparison above counts as an update error and ends the loop.
		               ldapDB.update(ldapKey, mods.packModifications());
		               dirUpdateCnt++;
		               }
		            else
		               noChangeCnt++;
		            }
		         catch (Exception e)
		            {
		            logger.error(method + "Failed to update Directory entry for NetID " + netID);
		            dirUpdateErrCnt++;
		            ok = false;
		            }
	            }
  	         } // end while
      	   } // end if
	   
      // The summary prints whether or not the loop ended early, so the counts cover only the
      // NetIDs reached.
      cal = new GregorianCalendar();
      runTime = timeSDF.format(cal.getTime());
      System.out.println("Finished processing at timestamp " + runTime);
      System.out.println("Number of NetIDs read from database: " + this.lineNumber);
      System.out.println("Number of records updated in Directory: " + dirUpdateCnt);
      System.out.println("Number of records with no Directory entry: " + noDirEntryCnt);
      System.out.println("Number of records with no Directory changes: " + noChangeCnt);
      logger.info("Finished processing at timestamp " + runTime);
      return ok;
      }
   
   /**
    * Appends the fixed scope suffix to each value, keeping list order; an empty list gives an
    * empty list, and [faculty] gives one value, faculty followed by the suffix.
    */
   public ArrayList<String> getEdupersonscopedaffiliation (ArrayList<String> edupersonaffiliation)
      {
      ArrayList<String> values = new ArrayList<String>();
      Iterator<String> it = edupersonaffiliation.iterator();
      while(it.hasNext())
         {
         String aff = it.next();
         values.add(aff + "@nornedor.edu");
         }

      return values;
      }
      
   /**
    * Picks the first value present in the fixed order faculty, staff, trustee, student, affiliate,
    * alum, whatever the list order; [student, staff] gives staff, and a list with none of these
    * gives the empty string.
    */
   public String getEdupersonprimaryaffiliation (ArrayList<String> edupersonaffiliation)
      {
      String primary = "";
      if (edupersonaffiliation.contains("faculty"))
         primary = "faculty";
      else if (edupersonaffiliation.contains("staff"))
         primary = "staff";
      else if (edupersonaffiliation.contains("trustee"))
         primary = "trustee";
      else if (edupersonaffiliation.contains("student"))
         primary = "student";
      else if (edupersonaffiliation.contains("affiliate"))
         primary = "affiliate";
      else if (edupersonaffiliation.contains("alum"))
         primary = "alum";
      
      return primary;
      }

   public static void main(String[] args)
      {
      AffiliationResynch me = new AffiliationResynch();
      // process is called only after this init succeeds, and it runs init again itself; success
      // ends up as the result of the last step reached.
      boolean success = me.init();
      if (success)
         {
         success = me.process();
         }
      System.out.println("All done, success=" + success);
      }
   }
