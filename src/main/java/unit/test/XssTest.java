/*
 * Checks only that Xss.containsSomeXssChars runs without throwing on a plain hyphenated
 * alphanumeric string; its result is logged, not asserted.
 */
package unit.test;

import edu.nornedor.cit.idm.util.Xss;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class XssTest {

	private final Log l = LogFactory.getLog(getClass());

	@Test
  public void containsXssChars() {
    String sInput = "Ji-There15";
    
    boolean bResult = false;

  	Xss xss = new Xss();

		try {
	    boolean bXss = xss.containsSomeXssChars( sInput );
	    l.info(bXss);
			// Set only when the call returns normally.
			bResult = true;
		} catch (Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);
  }
	
}
