/*
 * Tests ProcessRefGroupAlumFeed, which parses a fixed-width feed into a map from group name to
 * netid set and syncs those sets into Active Directory group memberships. setUp builds and
 * initializes a job before each test, and tearDown calls finish() on it afterwards. The parsing
 * test writes a sample file and checks the resulting map. The sync tests put entries straight into
 * the map from getParsedFeedFileData() and call syncAllAdGroupMemberships(), so they rely on that
 * getter returning the job's live map. The logger l and writeToFile are inherited from the
 * superclass.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessRefGroupAlumFeed;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ProcessRefGroupAlumFeedTest extends TestCase
{
	/**
	 * Replaced before every test by setUp; it stays null only when getInstance threw.
	 */
	private ProcessRefGroupAlumFeed job = null;
	
	@Test
	public void lookupLargeGroup() throws Exception
	{
		String groupWithLotsOfMembers = "rg.cuniv.employee.staff";
		// Expects more than 5000 members for this group; the size is logged before the check.
		Set<String> members = job.lookupMembersOfGroup(groupWithLotsOfMembers);
		l.info("large group " + groupWithLotsOfMembers + " has this many members: " + members.size());
		Assert.assertTrue(members.size() > 5000);
	}

	
	@Test
	public void parsingOfAlumniFeedFile() throws Exception
	{
		String fileName = "/tmp/unit-test-file.txt";
		// Columns are netid, a seven-digit number, a type and a code. For alum lines the D or U
		// code makes no difference to the group, while for associate lines it picks the subgroup.
		String contents =
			"a1172               0000001    alum                          D          \n" +
			"aal10               0000002    alum                          D          \n" +
			"aaa13               0000003    alum                          D          \n" +
			"aaa1                0000004    alum                          D          \n" +
			"aaa1                0000004    alum                          U          \n" + // duplicate!
			"aaa47               0000006    alum                          D          \n" +
			"aaa2                0000007    alum                          D          \n" +
			"aaa99               0000008    trustee                                  \n" +
			"aaa92               0000015    emeritus trustee                         \n" +
			"aaa5                0000016    alum                          D          \n" +
			"aaa4                0000009    alum                          D          \n" +
			"aaa7                0000010    alum                          D          \n" +
			"bb436               0000011    associate                     FHA        \n" +
			"bb1                 0000012    associate                     FHA        \n" +
			"bb2                 0000013    associate                      other     \n" +
			"bb3                 0000014    associate                                \n" ;
		writeToFile(contents, fileName);
		
		job.setInFileName(fileName);
		job.parseFeedFile();
		Map<String, Set<String>> parsedData = job.getParsedFeedFileData();
		l.debug(parsedData);
		
		// Six groups are expected: alum, trustee, emeritus-trustee, associate, associate.ha and
		// associate.other.
		Assert.assertEquals(6, parsedData.size());
		
		// There are ten alum lines, but aaa1 appears twice (codes D and U) and the set keeps it
		// once: 10 - 1 = 9.
		Assert.assertEquals(9, parsedData.get("rg.cuniv.alum").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.alum").contains("aaa5"));
		Assert.assertEquals(true, parsedData.get("rg.cuniv.alum").contains("aaa7"));
		Assert.assertEquals(true, parsedData.get("rg.cuniv.alum").contains("a1172"));
		
		Assert.assertEquals(1, parsedData.get("rg.cuniv.trustee").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.trustee").contains("aaa99"));

		// The two-word type "emeritus trustee" maps to a hyphenated group name.
		Assert.assertEquals(1, parsedData.get("rg.cuniv.emeritus-trustee").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.emeritus-trustee").contains("aaa92"));

		// Only bb3, whose code column is blank, lands in the plain associate group.
		Assert.assertEquals(1, parsedData.get("rg.cuniv.associate").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.associate").contains("bb3"));

		// Code FHA maps to the ".ha" suffix, so bb436 and bb1 go there.
		Assert.assertEquals(2, parsedData.get("rg.cuniv.associate.ha").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.associate.ha").contains("bb1"));
		Assert.assertEquals(true, parsedData.get("rg.cuniv.associate.ha").contains("bb436"));

		// bb2's code "other" starts one column later than the other codes and still yields
		// associate.other.
		Assert.assertEquals(1, parsedData.get("rg.cuniv.associate.other").size());
		Assert.assertEquals(true, parsedData.get("rg.cuniv.associate.other").contains("bb2"));
	}


	@Test
	public void createsGroupIfDoesntExist() throws Exception
	{
		String nonexistantRefGroup = "rg.cuniv.thisdoesntexist";
		try
		{
			// First proves the group is absent: getDnForCn must throw
			// ActiveDirectoryAccountNotFoundException, and any returned DN fails the test.
			String dn = job.getAdForTesting().getDnForCn(nonexistantRefGroup);
			Assert.fail("nonexistent ref group exists: " + dn);
		}
		catch(ActiveDirectoryAccountNotFoundException nfe)
		{
			l.debug("nonexistant group correctly doesn't exist: " + nfe);
		}

		// Adding a group name to the parsed map is enough for the sync to create the group.
		job.getParsedFeedFileData().put(nonexistantRefGroup, new HashSet<String>(Arrays.asList("tu103")));
		try
		{
		job.syncAllAdGroupMemberships();
		
		// After the sync this lookup must succeed; a not-found exception here would fail the test.
		job.getAdForTesting().getDnForCn(nonexistantRefGroup); // no exception here

		Assert.assertEquals(true, job.getAdForTesting().lookupMembersOfGroupByCn(nonexistantRefGroup).contains("tu103"));

		}
		finally
		{
        // This cleanup runs even when a check above fails. A leftover group makes the absence
        // check in both tests fail on the next run.
        job.getAdForTesting().deleteRefGroupByCn(nonexistantRefGroup);
		}
	}

	@Test
	public void groupSyncWorks() throws Exception
	{
		String nonexistantRefGroup = "rg.cuniv.thisdoesntexist";
		try
		{
			String dn = job.getAdForTesting().getDnForCn(nonexistantRefGroup);
			Assert.fail("nonexistent ref group exists: " + dn);
		}
		catch(ActiveDirectoryAccountNotFoundException nfe)
		{
			l.debug("nonexistant group correctly doesn't exist: " + nfe);
		}

		// add the first mems to the ref group in AD
		job.getParsedFeedFileData().put(nonexistantRefGroup, new HashSet<String>(Arrays.asList("tu103", "tu105")));
		try
		{
		// Each sync sets the membership to exactly the mapped set: the count goes to 2, then to 3
		// by adding tu106, then to 2 by dropping tu103, then to 0.
		job.syncAllAdGroupMemberships();

		Set<String> group = job.getAdForTesting().lookupMembersOfGroupByCn(nonexistantRefGroup);
		Assert.assertEquals(2, group.size());
		Assert.assertEquals(true, group.contains("tu103"));
		Assert.assertEquals(true, group.contains("tu105"));

		// add a third mem to the ref group in AD
		job.getParsedFeedFileData().put(nonexistantRefGroup, new HashSet<String>(Arrays.asList("tu103", "tu105", "tu106")));
		job.syncAllAdGroupMemberships();

		group = job.getAdForTesting().lookupMembersOfGroupByCn(nonexistantRefGroup);
		Assert.assertEquals(3, group.size());
		Assert.assertEquals(true, group.contains("tu103"));
		Assert.assertEquals(true, group.contains("tu105"));
		Assert.assertEquals(true, group.contains("tu106"));
		
		// remove first mem from the ref group in AD
		job.getParsedFeedFileData().put(nonexistantRefGroup, new HashSet<String>(Arrays.asList("tu105", "tu106")));
		job.syncAllAdGroupMemberships();

		group = job.getAdForTesting().lookupMembersOfGroupByCn(nonexistantRefGroup);
		Assert.assertEquals(2, group.size());
		Assert.assertEquals(true, group.contains("tu106"));
		Assert.assertEquals(true, group.contains("tu105"));
		
		// remove all mems from the ref group in AD
		job.getParsedFeedFileData().put(nonexistantRefGroup, new HashSet<String>());
		job.syncAllAdGroupMemberships();

		group = job.getAdForTesting().lookupMembersOfGroupByCn(nonexistantRefGroup);
		Assert.assertEquals(0, group.size());

		}
		finally
		{
        job.getAdForTesting().deleteRefGroupByCn(nonexistantRefGroup);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		job = getInstance();
	}

	@After
	public void tearDown()
	{
		// JUnit makes a new test-class instance for each test, so job is null here when
		// getInstance threw in setUp, and finish() is skipped.
		if (job != null) job.finish();
	}

    /**
     * init() reports failure by returning false. That result is turned into an exception, so setUp
     * fails and no test body runs with a job that did not initialize.
     */
    public static ProcessRefGroupAlumFeed getInstance() throws Exception
    {
        Config c = new Config("/unit-test.properties");
        ProcessRefGroupAlumFeed job = new ProcessRefGroupAlumFeed();
        job.setProperties(c.getProperties());

        boolean inited = job.init();

        if (inited)
        {
            return job;
        }
        else
        {
            throw new Exception("job.init() returned false; aborting...");
        }
    }
}
