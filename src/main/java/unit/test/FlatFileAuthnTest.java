/*
 * Tests FlatFileAuthn loaded from a colon-separated user:pass string. authWorks loads two pairs
 * and checks that only the exact pairs are accepted, while swapped, suffixed, empty and null
 * credentials are rejected. badInit feeds malformed strings and requires each one to raise
 * BadConfigException. Its failures go into one flag, so every bad input is logged before the
 * single assertion.
 */
package unit.test;

import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.FlatFileAuthn;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class FlatFileAuthnTest { 

  protected final Log l = LogFactory.getLog(getClass());


  @Test 
  public void authWorks() { 
      
    FlatFileAuthn auth = getInstance();
  
    Assert.assertTrue( auth.isUserPassPairValid( "user1", "pass1" ));
    Assert.assertTrue( auth.isUserPassPairValid( "user2", "pass2" ));
    
    // One user's name with the other user's password must fail, which shows that pairs are matched
    // together and not as separate lists of names and passwords.
    Assert.assertTrue( ! auth.isUserPassPairValid( "user2", "pass1" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "user1", "pass2" ));
    // Near misses with an extra character check that matching is exact, not by prefix.
    Assert.assertTrue( ! auth.isUserPassPairValid( "user1", "pass11" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "user1a", "pass1" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "user2a", "pass2" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "foo", "bar" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "user2a", "pass2" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "", "pass1" ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "user1", "" ));
    // Null inputs must return false rather than throw, since an exception here fails the test.
    Assert.assertTrue( ! auth.isUserPassPairValid( null, null ));
    Assert.assertTrue( ! auth.isUserPassPairValid( "", "" ));

    Assert.assertTrue( ! auth.isUserPassPairValid( "", "" ));

  }

  
  @Test 
  public void badInit() { 

    boolean ok = true;
    FlatFileAuthn foo =  new FlatFileAuthn();

    ArrayList<String> badInits = new ArrayList<String>(); 
    // Each entry is malformed: a user with no password, trailing empty fields, or empty or null
    // input.
    badInits.add("user1:pass1:user2:");
    badInits.add("user1:pass1:user2");
    badInits.add("user1:pass1:user2:::::");
    badInits.add("user1:pass1:");
    badInits.add("user1:pass1:::::");
    badInits.add("user1:pass1:user2");
    badInits.add("");
    badInits.add(null);
    badInits.add("user1:");

    for( String thisBadInit : badInits ) { 

      try { 
 
        // One instance is reused for all inputs. Reaching the next line means the load succeeded,
        // which counts as a failure.
        foo.loadFromRawParse(thisBadInit); 
        ok = false;
        l.error("failed to get the expected exception for: " + thisBadInit);
      } 
      catch( BadConfigException ex ) { 
        l.info("got expected exception (this is ok): " + ex + " -- for: " + thisBadInit);
      } catch( Exception ex ) { 
        // Any exception other than BadConfigException also fails the test, and its top stack
        // frames are logged.
        ok = false; 
        logDetailedErrorInfo(ex);
      } 
    } 

    Assert.assertTrue(ok);

  } 


  private FlatFileAuthn getInstance() {
                                                                                                                  
    try {

      FlatFileAuthn auth = new FlatFileAuthn();
      auth.loadFromRawParse("user1:pass1:user2:pass2");
      return auth;  

    } catch (Exception ex) { l.error(ex); Assert.assertTrue(false); return null; }
  }


 private void logDetailedErrorInfo(Exception e) {
                                                                                                                  
        l.error(e + " (details follow)");
        StackTraceElement[] trace=e.getStackTrace();
        // Math.min caps the output at five frames and also handles traces shorter than five.
        for ( int i=0; i<Math.min(5,trace.length); i++) l.error(" -- "+trace[i]);
 }


}
