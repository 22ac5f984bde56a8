/*
 * Keeps Active Directory reference-group membership in step with a feed-file target, where a
 * subclass's parseFeedFile fills groupMembershipsInFeedFile with each group name and the netids it
 * should hold. process runs init, which builds the ActiveDirectory client and opens a persistent
 * connection, then parseFeedFile, then syncAllAdGroupMemberships, and finally finish, which closes
 * the connection. For each group, the sync computes two set differences against AD's current
 * members, removes the extras and then adds the missing ones. Add, remove, error and not-found
 * counters are shared across all groups and reported by getStatus. Once errors pass maxErrors, the
 * run aborts.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class ProcessRefGroupFeedFileBase extends BatchJob 

{
    public static final String DEFAULT_PROPERTIESFILE = "ProcessRefGroup.properties";
    public static final String ASSOCIATE = "associate";
    public static final String RGPREFIX = "rg.";

    /**
     * Protected so subclasses can advance it while parsing; process treats zero as "no input".
     */
    protected int lineNumber = 0;
    private int addCount = 0;
    private int removeCount = 0;
    private int errorCount = 0;
    private int adNotFoundCount = 0;
    /**
     * The abort happens only when errorCount exceeds this, so with 15 it is the 16th error that
     * throws.
     */
    private int maxErrors = 15;
    /**
     * In dry-run mode AD writes are skipped, but the add and remove counters still increase as if
     * the writes had happened.
     */
    private boolean dryRunMode = false;


    public ProcessRefGroupFeedFileBase()
    {
        super();
    }

    public ProcessRefGroupFeedFileBase(String propertiesFileName)
    {
        super(propertiesFileName);
    }

    // Maps reference group name to a feed-file-specified "correct" set of netids that should take up membership therein.
    protected Map<String,Set<String>> groupMembershipsInFeedFile = new TreeMap<String,Set<String>>();

    /**
     * Stays null until init gets past super.init, so finish must check it.
     */
    private ActiveDirectory ad = null;


    public void setMaxErrors(int maxErrors)
    {
        this.maxErrors = maxErrors;
    }

    public int getMaxErrors()
    {
        return this.maxErrors;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getAddCount()
    {
        return addCount;
    }

    public int getRemoveCount()
    {
        return removeCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public int getAdNotFoundCount()
    {
        return adNotFoundCount;
    }

    public boolean isDryRunMode() {
        return dryRunMode;
    }

    public void setDryRunMode(boolean dryRunMode) {
        this.dryRunMode = dryRunMode;
    }

    /**
     * The dry-run prefix appears only when the flag is true, e.g. "LineNumber:120; Adds:3;
     * Removes:1; NetidsNotInAd:0; Errors:0".
     */
    public String getStatus()
    {
        return   (dryRunMode ? "DryRunMode: " + dryRunMode + "; " : "")
               + "LineNumber:" + lineNumber + "; "
               + "Adds:" + addCount + "; "
               + "Removes:" + removeCount + "; "
               + "NetidsNotInAd:" + adNotFoundCount + "; "
               + "Errors:" + errorCount;
    }

    /**
     * Call super's initialization First
     * Then do local void initailization
     *
     * @return is Init ok or not
     */
    public boolean init()
    {
        try
        {
            // If super.init fails, the exception is caught below, no AD connection is opened and
            // init returns false.
            if (!super.init())
            {
                throw new Exception("super.init() returned false" + "m, aborting!");
            }

            // Depends on myProperties, which super.init has just loaded, so the two steps cannot
            // be swapped.
            this.ad = new ActiveDirectory(myProperties);
            logger.debug("ad connect as:" + ad.getBindId() + ":" + ad.getUrl() + ":" + ad.getBase() + ":" + ad.getUpnSuffix());
            this.ad.persistentConnect();

            // valid is set only on this path; the catch leaves it unchanged.
            valid = true;
            return true;
        }
        catch (Exception e)
        {
            logger.error("Failure during init(): " + e, e);
            return false;
        }
    }

    /**
     * Clean up
     *
     * @return boolean, true if finish ok
     */
    public boolean finish()
    {
        // init may have failed before ad was assigned, and process calls finish regardless.
        if (this.ad != null)
        {
            this.ad.persistentClose();
        }

        super.finish();
        return true;
    }

    /**
     * Parse the input file into the groupMembershipsInFeedFile table.
     * @throws Exception
     */
    public abstract void parseFeedFile() throws Exception;

    public Map<String,Set<String>> getParsedFeedFileData() { return groupMembershipsInFeedFile; }

    /**
     * syncAdGroupMembershipTo reads current membership through this method rather than calling ad
     * directly.
     */
    public Set<String> lookupMembersOfGroup(String groupName) throws Exception
    {
        return this.ad.lookupMembersOfGroupByCn(groupName);
    }

    public void syncAdGroupMembershipTo(String groupName, Set<String> members) throws Exception
    {
        // Only for diagnostic/info purposes
        logger.info("NetIDs in feed file for ref group " + groupName + ": " + members.size());

        String dryRunTag = "";
        if (dryRunMode)
        {
            dryRunTag = "DryRunMode - not really: ";
        }

        // In dry-run mode a missing group is never created, so groupDn stays null; the writes that
        // would use it are skipped in that mode.
        String groupDn = null;
        try
        {
            groupDn = this.ad.getDnForCn(groupName);
        }
        catch (ActiveDirectoryAccountNotFoundException nfe)
        {
            logger.warn(dryRunTag + "Reference group " + groupName + " did not exist in AD, creating it... -- " + nfe);
            if (! dryRunMode)
            {
                // The group name fills all three name arguments, and the group is created under
                // RefGroupUtils.refGroupBase; its DN is then looked up again because creation does
                // not return it.
                this.ad.createEntryGroup(groupName, groupName, groupName, RefGroupUtils.refGroupBase);
                groupDn = this.ad.getDnForCn(groupName);
            }
        }

        Set<String> currentAdGroupMembership = lookupMembersOfGroup(groupName);
        logger.info("NetIDs currently in AD for ref group " + groupName + ": " + currentAdGroupMembership.size());

        // Example: AD has {a,b} and the file has {b,c}, so a is removed and c is added. Matching
        // is exact string comparison, so netids must be cased the same in the feed and in AD.
        Set<String> needToRemove = new HashSet<String>();
        for (String inAd : currentAdGroupMembership)
        {
            if (! members.contains(inAd))
            {
                needToRemove.add(inAd);
            }
        }
        logger.info("Need to remove " + needToRemove.size() + " NetIDs from group " + groupName);

        Set<String> needToAdd = new HashSet<String>();
        for (String inFile : members)
        {
            if (! currentAdGroupMembership.contains(inFile))
            {
                needToAdd.add(inFile);
            }
        }
        logger.info("Need to add " + needToAdd.size() + " NetIDs to group " + groupName);

        // Removals run before additions. A failure on one netid is counted and the loop goes on,
        // unless the error limit is passed.
        for (String removeMe : needToRemove)
        {
            try
            {
                logger.info(dryRunTag + "Removing netid " + removeMe + " from reference group " + groupName);
                if (! dryRunMode)
                {
                    this.ad.removeNetidFromGroupByGroupDn(removeMe, groupDn);
                }
                removeCount++;
            }
            catch (Exception e)
            {
                errorCount++;
                logger.error("While attempting to remove " + removeMe + " from " + groupName + ": " + e);
                // The exception leaves this method and syncAllAdGroupMemberships, so the remaining
                // groups are not processed.
                throwIfMaxErrorsReached();
            }
        }

        for (String addMe : needToAdd)
        {
            try
            {
                logger.info(dryRunTag + "Adding netid " + addMe + " to reference group " + groupName);
                if (! dryRunMode)
                {
                    this.ad.addNetidToGroupByGroupDn(addMe, groupDn);
                }
                addCount++;
            }
            catch (ActiveDirectoryAccountNotFoundException nfe)
            {
                // A missing AD account counts separately from errors and does not count toward
                // maxErrors.
                adNotFoundCount++;
                logger.warn("While attempting to add " + addMe + " to " + groupName + ": AD account not found.");
            }
            catch (Exception e)
            {
                errorCount++;
                logger.error("While attempting to add " + addMe + " to " + groupName + ": " + e);
                throwIfMaxErrorsReached();
            }
        }
    }

    private void throwIfMaxErrorsReached() throws Exception
    {
        if (errorCount > maxErrors)
        {
            throw new Exception("Maximum number of errors (" + maxErrors + ") reached, aborting...");
        }
    }

    public void syncAllAdGroupMemberships() throws Exception
    {
        // groupMembershipsInFeedFile is a TreeMap, so groups are synced in sorted name order.
        for (Map.Entry<String,Set<String>> pair : groupMembershipsInFeedFile.entrySet())
        {
            String groupName = pair.getKey();
            Set<String> members = pair.getValue();
            syncAdGroupMembershipTo(groupName, members);
        }
    }

    /**** the batch job (what we came to do today) ******************/
    /**
     * Sequence
     * 1. Initialize (init)
     * 2. parseFeedFile
     * 3. determine all of the users who should be in each group.  Store in Groupname, List<userRecord>
     * 4. For each groupname, List<userRecord> run utility to sync with AD
     * 5. All Done!
     * 6. Cleanup (finish)
     *
     * @return boolean
     */
    public boolean process()
    {
        boolean success = false;
        long startedAtMs = System.currentTimeMillis();

        try
        {
            logger.info("Started processing at " + Common.getTimeStamp(new Date()) + " for config=" + config);

            // process calls init itself, so callers should not call init beforehand.
            if (!this.init())
            {
                throw new Exception("init() failed, aborting!");
            }

            this.parseFeedFile();

            this.syncAllAdGroupMemberships();

            // The run fails when no line was read, or when errorCount exactly equals lineNumber,
            // e.g. 10 lines and 10 errors. errorCount counts failed AD operations, not lines.
            if (lineNumber == 0 || lineNumber > 0 && errorCount == lineNumber)
            {
                throw new Exception("No input file or all records failed updates.");
            }

            success = true;
        }
        catch (Exception e)
        {
            logger.error("Processing failed: " + e, e);
            success = false;  // redundant
            // The failure email carries the counters as they stood when the exception hit, taken
            // from getStatus.
            sendEmail(programName + " failed for config=" + config + ". " + getStatus() + " -- " + e);
        }
        finally
        {
            // Runs on success and on every failure path, including a failed init, so the AD
            // connection and any subclass resources are released.
            this.finish();
        }

        long finishedAtMs = System.currentTimeMillis();
        // Elapsed time is cut down to whole seconds, e.g. 2999 ms gives 2s.
        int elapsedSec = (int) ((finishedAtMs-startedAtMs) / 1000L);
        logger.info("Finished at " + Common.getTimeStamp(new Date()) + "; " + getStatus() + "; processing time: " + elapsedSec + "s");
        return success;
    }

    public ActiveDirectory getAdForTesting()
    {
        return this.ad;
    }
}
