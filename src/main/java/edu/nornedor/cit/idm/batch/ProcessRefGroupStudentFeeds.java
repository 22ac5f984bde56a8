/*
 * Builds the reference-group target from two fixed-width student feeds, read undergraduate file
 * first and then graduate file, for the base class to sync with AD. Each line is cut into a record
 * by column position. The record's netid is added, lowercased, to the set of each group the record
 * names, with group names also lowercased so both files merge into one map. Records whose netid
 * starts with "disable" are left out. main reads a dryrun flag and the two file paths, then runs
 * the inherited process.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.RefGroupGradRecord;
import edu.nornedor.cit.idm.data.RefGroupUgradRecord;
import edu.nornedor.cit.idm.util.ArgParse;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class ProcessRefGroupStudentFeeds extends ProcessRefGroupFeedFileBase
{
    // Grad file and undergrad file
    private String inFileUgradName = "undergrad.txt";
    /**
     * Readers are kept in fields so finish can close them even when parsing throws partway
     * through.
     */
    private BufferedReader inFileUgrad = null;
    private String inFileGradName = "grad.txt";
    private BufferedReader inFileGrad = null;

    public ProcessRefGroupStudentFeeds(String propertiesFileName)
    {
        super(propertiesFileName);
        this.setApplicationCode("UG");
    }

    public ProcessRefGroupStudentFeeds()
    {
        this(ProcessRefGroupFeedFileBase.DEFAULT_PROPERTIESFILE);
    }


    public String getInFileGradName()
    {
        return inFileGradName;
    }

    public void setInFileGradName(String inFileGradName)
    {
        this.inFileGradName = inFileGradName;
    }

    public String getInFileUgradName()
    {
        return inFileUgradName;
    }

    public void setInFileUgradName(String inFileUgradName)
    {
        this.inFileUgradName = inFileUgradName;
    }



    public void parseFeedFile() throws Exception
    {
        try
        {
            logger.info("Opening ugrad file " + this.inFileUgradName + " for input");
            this.inFileUgrad = new BufferedReader(new FileReader(this.inFileUgradName));

            String line = this.inFileUgrad.readLine();
            while (line != null)
            {
                // lineNumber is shared and never reset between files, so after 100 undergraduate
                // lines the first graduate line is numbered 101, in logs and in process's
                // empty-input check.
                lineNumber++;
                RefGroupUgradRecord record = new RefGroupUgradRecord();

                // A line shorter than 81 characters makes substring throw; the catch below logs it
                // and rethrows, so the whole parse aborts.
                this.parseLineIntoRecord(line, record);

                // Skip accounts whose netid starts with "disable"
                if (! record.getNetID().toLowerCase().startsWith("disable"))
                {
                    // Build up map of reference groups with the set of netids each one should have in it
                    for (String groupNameAnyCase : record.getGroupNames())
                    {
                        // Lowercasing merges names that differ only in case into one entry.
                        String groupName = groupNameAnyCase.toLowerCase();
                        // Creates the set the first time a group is seen; the HashSet drops netids
                        // that appear more than once.
                        if (!groupMembershipsInFeedFile.containsKey(groupName))
                        {
                            groupMembershipsInFeedFile.put(groupName, new HashSet<String>());
                        }
                        groupMembershipsInFeedFile.get(groupName).add(record.getNetID().toLowerCase());
                    }
                }
                else
                {
                    logger.debug("skipping disabled netid record: " + record);
                }

                line = this.inFileUgrad.readLine();
            }
        }
        catch (Exception e)
        {
            logger.error("error while reading ugrad feed file " + this.inFileUgradName + ", at line " + lineNumber + " -- " + e);
            // Rethrown so process fails the run; the graduate file is then never opened.
            throw e;
        }

        try
        {
            logger.info("Opening grad file " + this.inFileGradName + " for input");
            // Opened only after the undergraduate file has been read without error.
            this.inFileGrad = new BufferedReader(new FileReader(this.inFileGradName));

            String line = this.inFileGrad.readLine();
            while (line != null)
            {
                lineNumber++;
                RefGroupGradRecord record = new RefGroupGradRecord();

                this.parseLineIntoRecord(line, record);

                // Skip accounts whose netid starts with "disable"
                if (! record.getNetID().toLowerCase().startsWith("disable"))
                {
                    // Build up map of reference groups with the set of netids each one should have in it
                    for (String groupNameAnyCase : record.getGroupNames())
                    {
                        String groupName = groupNameAnyCase.toLowerCase();
                        if (!groupMembershipsInFeedFile.containsKey(groupName))
                        {
                            groupMembershipsInFeedFile.put(groupName, new HashSet<String>());
                        }
                        groupMembershipsInFeedFile.get(groupName).add(record.getNetID().toLowerCase());
                    }
                }
                else
                {
                    logger.debug("skipping disabled netid record: " + record);
                }

                line = this.inFileGrad.readLine();
            }
        }
        catch (Exception e)
        {
            logger.error("error while reading grad feed file " + this.inFileGradName + ", at line " + lineNumber + " -- " + e);
            throw e;
        }
    }

    public void parseLineIntoRecord(String line, RefGroupUgradRecord record)
    {
        // Undergraduate layout: netid in columns 0-19, emplid 20-30, person type 31-60, deptid
        // 61-65, status 76-79, leave status 80. Columns 66-75 are not read.
        record.setNetID(line.substring(0,20).trim().toLowerCase());
        record.setEmplID(line.substring(20, 31).trim());
        record.setPersonType(line.substring(31,61).trim().toLowerCase());
        record.setDeptid(line.substring(61,66).trim().toLowerCase());
        record.setStatus(line.substring(76,80).trim().toLowerCase());
        record.setLeaveStatus(line.substring(80,81).trim().toLowerCase());
    }

    public void parseLineIntoRecord(String line, RefGroupGradRecord record)
    {
        // The graduate layout differs: deptid is only 61-64, status is 80-83, and leave status is
        // 84, so lines need at least 85 characters.
        record.setNetID(line.substring(0,20).trim().toLowerCase());
        record.setEmplID(line.substring(20, 31).trim());
        record.setPersonType(line.substring(31,61).trim().toLowerCase());
        record.setDeptid(line.substring(61,65).trim().toLowerCase());
        record.setStatus(line.substring(80,84).trim().toLowerCase());
        record.setLeaveStatus(line.substring(84,85).trim().toLowerCase());
    }

    public boolean finish()
    {
        // The base finish closes the AD connection before the readers are closed here.
        super.finish();

        if (inFileGrad != null)
        {
            try
            {
                inFileGrad.close();
            }
            catch (IOException e)
            {
                logger.error("Failed to close inFileGrad " + this.inFileGradName + e, e);
            }
            finally
            {
                // Nulling the field in finally means a second finish call skips the close, even if
                // this close failed.
                this.inFileGrad = null;
            }
        }

        if (inFileUgrad != null)
        {
            try
            {
                inFileUgrad.close();
            }
            catch (IOException e)
            {
                logger.error("Failed to close inFileUgrad " + this.inFileUgradName + e, e);
            }
            finally
            {
                this.inFileUgrad = null;
            }
        }

        return true;
    }

    public static void main(String[] args)
    {
        ProcessRefGroupStudentFeeds me = new ProcessRefGroupStudentFeeds();
        try
        {
            ArgParse ap = new ArgParse(args);
            // Accepts only the dryrun flag and the gradfile and undergradfile options; anything
            // else throws before process runs.
            ap.throwIfUnrecognizedFlagOrOption(Arrays.asList(new String[] {"dryrun"}),
                    Arrays.asList(new String[] {"gradfile", "undergradfile"}));
            me.setDryRunMode(ap.isFlagSet("dryrun"));
            me.setInFileUgradName(ap.getArgForOpt("undergradfile"));
            me.setInFileGradName (ap.getArgForOpt("gradfile"));
            // process catches its own failures and returns false, and that result is ignored here;
            // "All done" prints either way. Only exceptions raised in this block reach the catch.
            me.process();
            System.out.println(new Date() + " ProcessRefGroupStudentFeeds All done.");
        }
        catch (Exception ex)
        {
            String message = "ProcessRefGroupStudentFeeds: Error: " + ex;
            me.logger.error(message, ex);
            System.err.println(message);
            // Exits with status 2000 only for errors in argument handling or other exceptions
            // raised in this block.
            System.exit(2000);
        }
    }
}
