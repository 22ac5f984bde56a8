/*
 * Smoke test that builds a TestAccountDeleter from unit-test.properties, feeds it one id through
 * an in-memory stream and runs process(). It asserts nothing, so it passes as long as no exception
 * reaches unexpectedException.
 */
package unit.test;

import edu.nornedor.cit.idm.fimtest.TestAccountDeleter;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class FimTestAccountDeleterTest extends TestCase {
  
  @Test
  public void smokeTest() { 

    try {

      TestAccountDeleter obj = getInstance(); 

      // The id has the "tst" prefix plus 14 digits, the same shape generateUniqueFakeNetid
      // produces in the initializer test.
      String stringThatWillBeAStream = "tst20130821110537";
      InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
      obj.setInputStream(stream);
      obj.process();

    } catch (Exception e) { unexpectedException(e); }

  } // end smoketest


  private TestAccountDeleter getInstance() {
    
    TestAccountDeleter obj = null;
    
    
    try { 
      
      LoadProperties loader = new LoadProperties();
      loader.setPropertiesFileName("unit-test.properties"); 
      obj = new TestAccountDeleter(loader.getProperties()); 

    } catch (Exception e) { unexpectedException(e); } 
    
    
    return obj;
    
  }

 
   
}
