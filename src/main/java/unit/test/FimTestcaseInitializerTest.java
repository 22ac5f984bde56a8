/*
 * Smoke test for FimTestcaseInitializer. It makes a fresh id from the clock and writes a script of
 * comma-separated lines using that id, each led by a PM, AD or DS prefix. It wraps the script in a
 * byte stream and runs process(). Passing means only that setInputStream and process raised no
 * exception, because no result is asserted.
 */
package unit.test;

import edu.nornedor.cit.idm.fimtest.FimTestcaseInitializer;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class FimTestcaseInitializerTest extends TestCase {
  
  @Test
  public void smokeTest() { 

    try {
      
      // The id is generated once, before the script is built, so every line that embeds it (netid,
      // distinguishedName, cn, samAccountName, uid and the principal names) carries the same
      // value.
      String netid = generateUniqueFakeNetid();

      FimTestcaseInitializer obj = getInstance(); 

      // Each line reads prefix, attribute, value. A repeated attribute such as objectClass gets
      // one line per value, and the leading "\n" makes the first line empty.
      String stringThatWillBeAStream = 
          "\n" +
          "PM, netid, " + netid + "\n" + 
          "PM, pri_first_name, Robintest" + "\n" +
          "PM, pri_last_name, Carvertest" + "\n" +
          "PM, source, M" + "\n" +
          "PM, update_app, M" + "\n" +
          "PM, state, A" + "\n" +
          "PM, exchange_state, MB" + "\n" +
          "AD, distinguishedName, CN=" + netid + ",OU=Staging,OU=NetIDs,OU=CUniv,DC=mtroot1,DC=university,DC=example" + "\n" +
          "AD, givenName, robintest" + "\n" +
          "AD, sn, carvertest" + "\n" +
          "AD, objectClass, person" + "\n" +
          "AD, objectClass, organizationalPerson" + "\n" +
          "AD, objectClass, top" + "\n" +
          "AD, objectClass, user" + "\n" +
          "AD, cn, " + netid + "\n" +
          "AD, samAccountName, " + netid + "\n" +
          "AD, displayName, robintest carvertest" + "\n" +
          "AD, userPrincipalName, " + netid + "@university.example" + "\n" +
          "DS, cornelledunetid, " + netid + "\n" +
          "DS, uid, " + netid + "\n" +
          "DS, eduPersonPrincipalName, " + netid + "@university.example" + "\n" +
          "DS, objectClass, top" + "\n" +
          "DS, objectClass, person" + "\n" +
          "DS, objectClass, organizationalperson" + "\n" +
          "DS, objectClass, inetOrgPerson" + "\n" +
          "DS, objectClass, mailrecipient" + "\n" +
          "DS, objectClass, eduperson" + "\n" +
          "DS, objectClass, cornelleduperson" + "\n" +
          "DS, objectClass, mailgroup" + "\n" +
          "DS, givenName, robintest" + "\n" +
          "DS, sn, carvertest" + "\n" +
          "DS, displayName, robintest carvertest" + "\n" +
          "DS, cn, robintest carvertest" + "\n" +
          "DS, O, O" + "\n" +
          "DS, C, C" + "\n" +
          "DS, eduPersonOrgDn, o=Example University, c=US";

      // getBytes() uses the platform default charset, and the script is plain ASCII, so the bytes
      // don't depend on that choice.
      InputStream stream = new ByteArrayInputStream(stringThatWillBeAStream.getBytes());
      obj.setInputStream(stream);
      obj.process();

    } catch (Exception e) { unexpectedException(e); }

  } // end smoketest

  
  /**
   * Formats the current time down to the second, year first, giving "tst" plus 14 digits. Two
   * calls within the same second return the same id, so runs less than a second apart would reuse
   * an account name.
   */
  private String generateUniqueFakeNetid() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    return "tst" + sdf.format(new Date()); 
  }
  
  
  private FimTestcaseInitializer getInstance() {
    
    FimTestcaseInitializer obj = null;
    
    
    try { 
      
      LoadProperties loader = new LoadProperties();
      loader.setPropertiesFileName("unit-test.properties"); 
      obj = new FimTestcaseInitializer(loader.getProperties()); 

    } catch (Exception e) { unexpectedException(e); } 
    
    
    // Still null if loading the properties or constructing the initializer threw. smokeTest's next
    // call on it then fails inside its own try.
    return obj;
    
  }

 
   
}
