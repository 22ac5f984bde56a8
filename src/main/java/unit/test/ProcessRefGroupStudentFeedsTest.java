/*
 * Unit tests for the reference-group student feed job. Each test gets a job from getInstance,
 * which loads unit-test.properties and requires init() to succeed, and then points the job at an
 * undergraduate feed file and a graduate feed file. The parsing test writes small fixed-width
 * feeds to /tmp, runs parseFeedFile and checks the resulting map from group name to a set of user
 * ids. setUp builds the shared job before each test, and tearDown calls finish on it afterwards.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.ProcessRefGroupStudentFeeds;
import edu.nornedor.cit.idm.util.Config;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

  public class ProcessRefGroupStudentFeedsTest extends TestCase
  {
	  /**
	   * A new instance is created in setUp for each test and released in tearDown;
	   * parsingOfFeedFiles works on this instance.
	   */
	  private ProcessRefGroupStudentFeeds job = null;

	  @Test
	  public void parsingOfFeedFiles() throws Exception
	  {
	     String ugradFileName = "/tmp/unit-test-file-ugrad.txt";
	     // There are six fixed-width lines, one per distinct id. The first column is the id stored
	     // in the sets, and, as the assertions below expect, the fourth field picks the per-school
	     // group: EN on aa533 and aa534 gives rg.en.student.undergrad.
	     String ugradContents =
	    	"aa525               2695388    undergrad                     CE   QATAR     AC   \n" +
	    	"aa533               2488378    undergrad                     EN   MENG-BS   AC   \n" +
	    	"aa534               2618911    undergrad                     EN   CENG-BS   AC   \n" +
	    	"aa652               2912324    undergrad                     IL   ILBR-BS   AC   \n" +
	    	"abs272              2567455    undergrad                     AG   ASCN-BS   LA  R\n" +
	    	"acb52               1786590    undergrad                     AS   GOVER-AB  LA  H\n";
	     this.writeToFile(ugradContents, ugradFileName);

	     String gradFileName = "/tmp/unit-test-file-grad.txt";	    
	     // Grad lines carry one more column than undergrad lines, and ids repeat: aa299 appears
	     // five times and aa488 twice. The ten lines therefore yield only five distinct ids once
	     // they are collected into sets.
	     String gradContents =
	    	"aa299               1314665    grad                          GR  DSCL DSCL-PHD  AC   \n" +
	    	 "aa299               1314665    grad                          GR  DSCL ICLR-CON  AC   \n" +
		     "aa299               1314665    grad                          GR  DSCL INTSTD-CONAC   \n"+
		     "aa299               1314665    grad                          GR  DSCL PDVL-CON  AC   \n"+
		     "aa299               1314665    grad                          GR  DSCL SECS-CON  AC   \n"+
		     "aa488               2008821    grad                          GR  STCH SSST-CON  AC   \n"+
		     "aa488               2008821    grad                          GR  STCH STCS-MA   AC   \n"+
		     "aa755               2530464    grad                          GR  CSCN PLANLO-CONAC   \n"+
		     "aa674               2334664    grad                          GR  GSTD PHILO-CON LA  H\n"+
		     "aa935               3482491    grad                          LA  LA   EXCINLA   AC   \n";	     	    	
	     this.writeToFile(gradContents, gradFileName);

	     // Both names must be set before parseFeedFile runs, because it reads both files into the
	     // map fetched next.
	     job.setInFileUgradName(ugradFileName);
	     job.setInFileGradName(gradFileName);

	     job.parseFeedFile();

	     Map<String, Set<String> > parsedData = job.getParsedFeedFileData();
	     l.debug (parsedData);
	     
	     // This counts group keys, not ids.
	     Assert.assertEquals(22, parsedData.size());
	     
	     // Every distinct id from either file is expected here: 6 undergrad ids plus 5 grad ids
	     // (aa299, aa488, aa755, aa674, aa935) gives 11.
	     Assert.assertEquals(11, parsedData.get("rg.cuniv.student").size());
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student").contains("aa525")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student").contains("aa299")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student").contains("abs272")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student").contains("aa674")) ;
	     
	     Assert.assertEquals(6, parsedData.get("rg.cuniv.student.undergrad").size());
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("aa525")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("aa533")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("aa534")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("aa652")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("abs272")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad").contains("acb52")) ;

	     // Only lines whose status column reads LA are expected in the onleave groups: abs272 and
	     // acb52 among undergrads here, and aa674 in the grad group below.
	     Assert.assertEquals(2, parsedData.get("rg.cuniv.student.undergrad.onleave").size());
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad.onleave").contains("abs272")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.undergrad.onleave").contains("acb52")) ;
	     
	     Assert.assertEquals(1, parsedData.get("rg.cuniv.student.grad.onleave").size());
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad.onleave").contains("aa674")) ;
	     
	     // aa674 stays in the plain grad group even though it is also in the grad onleave group,
	     // so the groups overlap rather than split the ids.
	     Assert.assertEquals(5, parsedData.get("rg.cuniv.student.grad").size());
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad").contains("aa299")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad").contains("aa488")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad").contains("aa755")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad").contains("aa674")) ;
	     Assert.assertEquals(true, parsedData.get("rg.cuniv.student.grad").contains("aa935")) ;

	     // Grad ids with GR in the fourth field go to rg.gr; aa935, which has LA there, is
	     // expected in rg.la below.
	     Assert.assertEquals(4, parsedData.get("rg.gr.student.grad").size());
	     Assert.assertEquals(true, parsedData.get("rg.gr.student.grad").contains("aa299")) ;
	     Assert.assertEquals(true, parsedData.get("rg.gr.student.grad").contains("aa488")) ;
	     Assert.assertEquals(true, parsedData.get("rg.gr.student.grad").contains("aa755")) ;
	     Assert.assertEquals(true, parsedData.get("rg.gr.student.grad").contains("aa674")) ;

	     Assert.assertEquals(1, parsedData.get("rg.la.student.grad").size());
	     Assert.assertEquals(true, parsedData.get("rg.la.student.grad").contains("aa935")) ;

	     Assert.assertEquals(2, parsedData.get("rg.en.student.undergrad").size());
	     Assert.assertEquals(true, parsedData.get("rg.en.student.undergrad").contains("aa533")) ;
	     Assert.assertEquals(true, parsedData.get("rg.en.student.undergrad").contains("aa534")) ;

	     Assert.assertEquals(1, parsedData.get("rg.il.student.undergrad").size());
	     Assert.assertEquals(true, parsedData.get("rg.il.student.undergrad").contains("aa652")) ;
      }
	  
	  @Test
	  public void dryRunIt()
	  throws Exception
	  {
	    // This test builds its own instance instead of using the one from setUp. It points that
	    // instance at dated feed files given by relative path, so those files must be reachable
	    // from the working directory.
	    ProcessRefGroupStudentFeeds it = getInstance();
	    it.setInFileGradName("refgrp_20160622_grad.dat");
	    it.setInFileUgradName("refgrp_20160622_ugrad.dat");
	    it.setDryRunMode(true);
	    it.process();
	 }


     @Before
	  public void setUp() throws Exception
     {
		 job = getInstance();
      }

     @After 
     public void tearDown()
     {
        // job stays null if getInstance threw in setUp, so this check avoids a
        // NullPointerException.
        if (job != null)
        {
            job.finish();
        }
      }

     /**
      * Loads settings through Config from /unit-test.properties and turns a false result from
      * init() into an exception, so a bad configuration fails the test at setup instead of
      * part-way through.
      */
     public static ProcessRefGroupStudentFeeds getInstance() throws Exception {
         Config c = new Config("/unit-test.properties");
         ProcessRefGroupStudentFeeds job = new ProcessRefGroupStudentFeeds();

         job.setProperties(c.getProperties());
         boolean initResult = job.init();

         if (initResult!=true) {
             throw new Exception("job.init() returned false; aborting...");
         }

         return job;
     }



  }
