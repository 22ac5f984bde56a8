/*
 * Checks only that a new SrvRecord can be built and its biteMe method called without throwing; an
 * exception is logged and leaves the flag false, which fails the assertion.
 */
package unit.test;

import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.SrvRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class SrvRecordTest 
{
    protected final Log l = LogFactory.getLog(getClass());

  @Test
  public void lookupSrvRecord() {
      boolean bResult = false;
      try {
          SrvRecord srv = getInstance();
          srv.biteMe();
          bResult = true;
      } catch(Exception e) {
          l.error(e);
      }
      Assert.assertTrue(bResult);
  }

  /**
   * Returns a new SrvRecord on which no setters are called.
   */
  public SrvRecord getInstance() {
      Config c = new Config("/unit-test.properties");


      SrvRecord s = new SrvRecord();
      return s;
  }
}
