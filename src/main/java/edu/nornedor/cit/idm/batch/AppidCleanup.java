package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.datastore.MitKdcInterface;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes AppIds from every store once their records agree. The counters add up across queues
 * until resetAggregates or loadProperties.
 */
public class AppidCleanup
   {
   // Logger
   private static final Log log = LogFactory.getLog(AppidCleanup.class);

   // Directory Server is the most basic
   private DirectoryServer ds = null;

   // Identity Store Database
   private IdMgtDB idm = null;

   // An Alias Database
   private AliasDB al = null;

   // People Soft
   private PeopleSoft ps = null;

   // KDC
   private MitKdcInterface nKdc = null;

   // Active Directory
   private ActiveDirectory ad = null;

   private int iCleanedUp = 0;

   private int iErrors = 0;

   private int iInNetIdKdc = 0;

   private int iAppIdOnly = 0;

   private int iTotalAttempts = 0;

   public int getCleanedUp()
      {
      return iCleanedUp;
      }

   public int getErrors()
      {
      return iErrors;
      }

   public int getInNetIdKdc()
      {
      return iInNetIdKdc;
      }

   public int getAppIdOnly()
      {
      return iAppIdOnly;
      }

   public int getTotalAttempts()
      {
      return iTotalAttempts;
      }

   /**
    * After any number of processAppidsInQueue calls, cleaned up plus errors equals total attempts.
    */
   public void resetAggregates()
      {
      iCleanedUp = 0;
      iErrors = 0;
      iInNetIdKdc = 0;
      iAppIdOnly = 0;
      iTotalAttempts = 0;
      }

   private List<String> appidQueue = new ArrayList<String>();

   public void loadPropertiesFile( String filename )
      throws BadConfigException
      {
      // Initialize
      Config c = new Config(filename);

      // Set it up
      loadProperties(c);

      }

   /**
    * Replaces every store, empties the queue and zeroes the counters. Calling it again starts
    * over.
    */
   public void loadProperties( Config c )
      throws BadConfigException
      {
      // Initialize Directory Server (used to find AppIDs)
      ds = new DirectoryServer(c);

      // Initialize the IdMgtDB (used to set and read map table)
      Properties p = c.getProperties();
      idm = new IdMgtDB();
      idm.setProperties(p);

      // This is an Alias Database
      al = new AliasDB();
      al.setProperties(p);

      ps = new PeopleSoft(c);
      
      ad = new ActiveDirectory(p);

      nKdc = new MitKdc(c);

      appidQueue = new ArrayList<String>();
      
      resetAggregates();

      }

   /**
    * Stores connect in this order. If one throws, the later ones stay unconnected and the
    * exception goes to the caller.
    */
   public void persistentConnect()
      throws Exception
      {

      // Best done here
      ds.persistentConnect();
      idm.persistentConnect();
      al.persistentConnect();
      ps.persistentConnect();
      ad.persistentConnect();

      }

   public void persistentClose()
      {

      // Best done here
      ds.persistentClose();
      idm.persistentClose();
      al.persistentClose();
      ps.persistentClose();
      ad.persistentClose();

      }

   public static final String sAlpha = "abcdefghijklmnopqrstuvwxyz";

   public ArrayList<String> lookupAppidsStartingWith( char ch )
      throws Exception
      {
      // For example, b gives uid=app16-b*. Only AppIds whose character after the prefix is a
      // lowercase letter are visited.
      String sExpression = "uid=app16-" + ch + "*";
      return (ds.lookupAppIds(sExpression));
      }

   public void setAppidQueue( List<String> q )
      {
      // Keeps the list passed in, not a copy.
      appidQueue = q;
      }

   public List<String> getAppidQueue()
      {
      return appidQueue;
      }

   public void setNetidKdc( MitKdcInterface k )
      {
      nKdc = k;
      }

   public ActiveDirectory getAd()
      {
      return ad;
      }

   public IdMgtDB getIdm()
      {
      return idm;
      }

   public PeopleSoft getPs()
      {
      return ps;
      }

   public DirectoryServer getDs()
      {
      return ds;
      }

   public static void main( String[] args )
      {
      AppidCleanup aic = new AppidCleanup();
      try
         {
         // Load properties
         aic.loadPropertiesFile("/appidcleanup.properties");

         // Leave these connected for speed
         aic.persistentConnect();

         // Go!
         int iLength = sAlpha.length();
         // One query per letter keeps each result set smaller. Any exception skips the remaining
         // letters, but finally still closes the stores and logs the totals.
         for ( int iIndex = 0; iIndex < iLength; iIndex++ )
            {
            // ch: a->z
            char ch = sAlpha.charAt(iIndex);

            // Gather the AppIds
            ArrayList<String> alAppIds = aic.lookupAppidsStartingWith(ch);

            // Put them in the queue
            aic.setAppidQueue(alAppIds);

            // Up to here loadProperties can be done once - the stuff below will
            // be repeated

            aic.processAppidsInQueue();
            }

         }
      catch ( Exception e )
         {
         log.error(e);
         }
      finally
         {
         try
            {
            aic.persistentClose();
            }
         catch ( Exception eClose )
            {
            log.error(eClose);
            }

         log.info(" ");
         log.info("-------------------------");
         log.info("Cleaned up: " + aic.getCleanedUp());
         log.info("Errors: " + aic.getErrors());
         log.info("AppId only: " + aic.getAppIdOnly());
         log.info("In NetID KDC: " + aic.getInNetIdKdc());
         }
      }

   public void processAppidsInQueue()
      {

      // Process each AppId in queue
      for ( String sAppId : appidQueue )
         {
         iTotalAttempts++;
         // A failure is logged and counted, and the next AppId is still tried.
         try
            {
            // Cleanup this AppId
            boolean bInNetIdKdc = OnAppId(sAppId);

            if (bInNetIdKdc)
               {
               iInNetIdKdc++;
               log.warn(sAppId + " NetID in KDC");
               }
            else
               {
               iAppIdOnly++;
               log.info(sAppId);
               }
            // Reached only when OnAppId returns, so in-KDC plus AppId-only always equals cleaned
            // up.
            iCleanedUp++;
            }
         catch ( Exception ex01 )
            {
            iErrors++;
            log.error(sAppId + " " + ex01);
            }

         } // for()

      }// end processAppidsInQueue()

   // Try for convergence
   public boolean OnAppId( String sAppId )
      throws Exception
      {

      // Get the AppId substring
      String sSubNetId = sAppId.substring(6);

      // AppIdMap Entry
      AppIdMapInfo ami = idm.lookupAppIdMapInfoByAppId(sAppId);
      String sAimEmpId = ami.getEmpId();
      String sAimNetId = ami.getNetId();

      String sAppIdOnly = ami.getAppIdOnly();
      boolean bAppIdOnly = true;
      // Only Y or N is accepted, in either case; anything else stops this AppId before anything is
      // deleted.
      if (sAppIdOnly.equalsIgnoreCase("N"))
         {
         bAppIdOnly = false;
         }
      else if (sAppIdOnly.equalsIgnoreCase("Y"))
         {
         bAppIdOnly = true;
         }
      else
         {
         throw (new Exception("AppIdOnly flag not valid: " + sAppIdOnly));
         }

      // Check NetId in AppIdMap entry for comfort
      if (sAimNetId.equalsIgnoreCase(sSubNetId) == false)
         {
         // The NetID is the AppId minus its first six characters, so app16-abc1 must map to abc1.
         throw (new Exception("AppIdMap Error. AppId: " + sAppId + ", NetId in Map: " + sAimNetId));
         }

      // Alias
      String sAlEmpId = al.lookupEmpIdByNetId(sAimNetId);

      // Check Alias EmpId has this AppId for comfort
      if (sAlEmpId.equalsIgnoreCase(sAimEmpId) == false)
         {
         throw (new Exception("Alias Error. Alias EmpId: " + sAlEmpId + ", AppIdMap EmpId: " + sAimEmpId));
         }

      // PeopleSoft Info
      PersonInfo si = ps.lookupInfoAppIdByAppId(sAppId);

      String sPsEmpId = si.getEmplid();
      String sPsNetId = si.getNetid();

      // Check PeopleSoft EmpId matches the AppIdMap for comfort
      if (sPsEmpId.equalsIgnoreCase(sAimEmpId) == false)
         {
         throw (new Exception("PeopleSoft Error. Ps EmpId: " + sPsEmpId + ", AppIdMap EmpId: " + sAimEmpId));
         }
      if (sPsNetId.length() <= 0)
         {
         // Ok, probably don't have NetID anymore
         }
      else if (sPsNetId.equalsIgnoreCase(sAimNetId) == false)
         {
         throw (new Exception("PeopleSoft Error. Ps NetId: " + sPsNetId + ", AppIdMap NetId: " + sAimNetId));
         }

      // Does NetId exist in KDC ?
      boolean bInNetIdKdc = false;
      // Only NotFoundException means the principal is absent; any other exception is passed on to
      // the caller.
      try 
         {
         nKdc.listInfoForPrinc(sAimNetId);
         bInNetIdKdc = true;
	 }
      catch (NotFoundException e) {}

      // Convergershaft
      if (bInNetIdKdc && bAppIdOnly)
         {
         // The AD entry is still in place; this throw stops the AD, PeopleSoft, map, alias and
         // directory removals.
         throw (new Exception(sAimNetId + " in KDC, but " + sAppId + " has AppIdOnly flag of " + bAppIdOnly));
         }
      else if (bInNetIdKdc)
         {
         // Valid
         }
      else
         {
         // Valid
         }

      // Remove the entry from AD
      try
         {
         // Every agreement check above throws before this point, so a mismatch deletes nothing. An
         // AD failure is only logged, and the removals go on.
         ad.deleteEntry(sAppId);
         }
      catch ( Exception exAd )
         {
         log.error(sAppId + " " + exAd);
         }

      // Null out the AppId in PeopleSoft
      ps.deleteAppIdFromExtSysTable(sAimEmpId, sAppId);

      // Remove the AppId map entry
      idm.deleteAppMapIdEntry(sAimNetId);

      // Remove principal from Alias if only AppId
      if (bInNetIdKdc == false)
         {
         // The alias is kept while the NetID still has a KDC principal. The directory entry
         // removed next goes last, so a run that throws midway leaves the AppId for the next
         // letter lookup to find.
         al.deleteEntry(sAimNetId, "se10");
         }

      // Last of all, remove the AppId Directory Entry
      ds.deleteEntryAppId(sAppId);

      // True means the NetID principal exists in the KDC.
      return bInNetIdKdc;
      }

   } // end class AppidCleanup()
