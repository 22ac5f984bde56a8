/*
 * Runs DiffTwoPeoplesofts comparisons and read/write checks, each on a job that getInstance builds
 * and initialises from unit-test.properties. Most tests assert only that the job's error count
 * stays at zero. diffNewStudentsForTerm and manuallyRunItWithAListOfEmplids assert nothing and
 * fail only if an exception escapes.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.DiffTwoPeoplesofts;
import edu.nornedor.cit.idm.util.Config;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class DiffTwoPeoplesoftsTest extends TestCase {


	private final Log l = LogFactory.getLog(getClass());

    /**
     * Fixed emplids shared by the queue-processing tests; Arrays.asList returns a fixed-size list,
     * so it cannot be added to or shortened.
     */
    private final List<String> emplidList = Arrays.asList("1026737","2666287","1002274","1031068","1010072","1009681","1007212","1310202","1839200","1000269","1759338","1007055","1859898","1006972","1009330","3683768","2346418","2793282","3824707","1841665","1306960","2801695");

	@Test
	public void runManuallyOnListOfEmplids() throws Exception {
		DiffTwoPeoplesofts job = getInstance();
        l.info("emplids to diff: " + emplidList.size());
        job.setEmplidsToProcess(emplidList);
        // Per-emplid processing runs between persistentConnect and persistentClose, and the
        // finally block closes even when processing throws.
        job.persistentConnect();
        try {
            job.processEmplidsInQueue();
        } finally {
            job.persistentClose();
        }
        Assert.assertEquals(0L, job.getNumErrors());
	}

	@Test
	public void diffApplidLists() throws Exception {
		DiffTwoPeoplesofts job = getInstance();
        job.diffApplidLists();
		Assert.assertEquals(0L, job.getNumErrors());
	}

	@Test
	public void diffTermLists() throws Exception {
		DiffTwoPeoplesofts job = getInstance();
        job.diffTermLists();
		Assert.assertEquals(0L, job.getNumErrors());
	}

	/**
	 * The three write checks share one persistent session, which is closed in finally before the
	 * error count is checked.
	 */
	@Test
	public void doReadAndWriteTests() throws Exception {
		DiffTwoPeoplesofts job = getInstance();
		job.persistentConnect();
		try {
        job.writingApplidWorks();
        job.writingNetidWorks();
        job.writingCuasEmailWorks();
		} finally {
		job.persistentClose();
		}
		Assert.assertEquals(0L, job.getNumErrors());
	}


	@Test
	public void diffNewStudentsForTerm() throws Exception {
		String strm = "2594";
		DiffTwoPeoplesofts job = getInstance();
        job.diffNewStudentListByTerm(strm);
	}


	public void manuallyRunIt() throws Exception {
		String[] args = {"unit-test.properties"};
		DiffTwoPeoplesofts.main(args);
	}

	public void manuallyRunItOnAFile() throws Exception {
		String[] args = {"unit-test.properties", "listOfEmplids.txt"};
		DiffTwoPeoplesofts.main(args);
	}

	@Test
	public void manuallyRunItWithAListOfEmplids() throws Exception  {
		DiffTwoPeoplesofts job = getInstance();
        job.setEmplidsToProcess(emplidList);
		job.process();
	}

					

	/**
	 * readProperties is called after setProperties and before init; a false return from init
	 * aborts with an Exception.
	 */
	public DiffTwoPeoplesofts getInstance() throws Exception {
		Config c = new Config("/unit-test.properties");
		DiffTwoPeoplesofts job = new DiffTwoPeoplesofts();
		job.setProperties(c.getProperties());
		job.readProperties();
		if(!job.init()) {
			throw new Exception("job.init() returned false; aborting...");
		}
		return job;
	}

}
