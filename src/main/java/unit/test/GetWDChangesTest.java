/*
 * Runs process() on a default-constructed GetWDChanges and asserts it returns true. If
 * construction throws, the error is logged, ok stays false and the test fails.
 */
package unit.test;

import edu.nornedor.cit.idm.batch.GetWDChanges;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class GetWDChangesTest {

  private GetWDChanges instance;
  private final Log l = LogFactory.getLog(getClass());

  @Test
  public void testProcess() { 

    boolean ok = false;

    GetWDChanges obj = null;

    try {

      obj = getInstance();

    } catch (Exception e) {

      l.error("getInstance threw Exception", e);
    }

    if (obj != null) {

      ok = obj.process();
    }

    Assert.assertTrue(ok);

  } 


  private GetWDChanges getInstance()
      throws Exception {

    // Creates the instance on first use and returns the same one on later calls from this test
    // object.
    if (instance == null) {

      instance = getFreshInstance();
    }

    return instance;

  }


  private GetWDChanges getFreshInstance()
      throws Exception {

    GetWDChanges ret =  new GetWDChanges();
    return ret;

  }

 
}
