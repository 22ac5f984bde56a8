/*
 * Checks the static phone-number helpers of Sms, which strip leading zeros, a leading one or a US
 * country code, decide whether a number is international, and join a country code to a number for
 * sending; a final test sends one real message. Two fixture builders feed both removeUsCountryCode
 * and looksLikeUsNumberWithLeadingOne, so one map of US numbers with a leading one and one list of
 * numbers to leave alone define both behaviours together. Each test asserts inside try and then
 * asserts a passed flag. Only getInstance and sendSms use configured credentials.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.Sms;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class SmsTest
{
    protected final Log l = LogFactory.getLog(getClass());

    @Test
    public void removeLeadingZeros() {
        // The flag turns true only after every assertion has run. A failed Assert throws
        // AssertionError, which is not an Exception, so it escapes the catch and fails the test
        // directly; any other exception is logged, leaves the flag false and fails the final
        // assertTrue.
        boolean bResult = false;
        try {
            Assert.assertEquals("100", Sms.removeLeadingZeros("0000000100"));
            Assert.assertEquals("10101010", Sms.removeLeadingZeros("000000010101010"));                        
            // Zeros are dropped only from the start of the string, including zeros that follow
            // leading spaces. Spaces, dashes and later zeros stay, so " 00100" gives " 100", "00
            // 100" gives " 100" and "001 0230" gives "1 0230".
            Assert.assertEquals(" 100", Sms.removeLeadingZeros(" 00100"));           
            Assert.assertEquals(" 100", Sms.removeLeadingZeros("00 100"));           
            Assert.assertEquals("-100", Sms.removeLeadingZeros("00-100"));           
            Assert.assertEquals("1-230", Sms.removeLeadingZeros("001-230"));           
            Assert.assertEquals("1 230", Sms.removeLeadingZeros("001 230"));           
            Assert.assertEquals("1-230", Sms.removeLeadingZeros("001-230"));           
            Assert.assertEquals("1 0230", Sms.removeLeadingZeros("001 0230"));           
            Assert.assertEquals(" 1 0230", Sms.removeLeadingZeros(" 01 0230"));           
            Assert.assertEquals("1 230", Sms.removeLeadingZeros("1 230"));           
            // Strings that already start with a non-zero digit must come back unchanged, even when
            // a zero follows a space.
            Assert.assertEquals("1 0230", Sms.removeLeadingZeros("1 0230"));           
            Assert.assertEquals("10 230", Sms.removeLeadingZeros("10 230"));           
            Assert.assertEquals("10230", Sms.removeLeadingZeros("10230"));           
            Assert.assertEquals("10230", Sms.removeLeadingZeros("010230"));           
            l.info("Passed all...");
            bResult = true;
        } catch (Exception e) { l.error(e); }
        Assert.assertTrue(bResult);
    }
    
    
    /**
     * Maps each input to the exact string removeUsCountryCode must return: only the leading 1 is
     * removed and every space, slash, dash or bracket after it is kept, so "1 607 555 1212"
     * becomes " 607 555 1212".
     */
    private HashMap<String,String> getUsNumbersLeadingOne() {
        HashMap<String,String> numbers = new HashMap<String,String>();
        numbers.put("1 607/555-1212", " 607/555-1212");
        numbers.put("1607/555-1212", "607/555-1212"); 
        numbers.put("1 607 555 1212", " 607 555 1212");
        numbers.put("16075551212", "6075551212");
        numbers.put("1 607-555-1212", " 607-555-1212");
        numbers.put("1(607)555-1212", "(607)555-1212");
        // The expected result shows that area code 123 is accepted in the same way as 607.
        numbers.put("1(123)555-1212", "(123)555-1212");
        return numbers; 
    }

    /**
     * Lists numbers that removeUsCountryCode must return unchanged and that
     * looksLikeUsNumberWithLeadingOne must reject: seven- or ten-digit numbers without a leading
     * one, short codes, and numbers starting with 011 even when a 1 follows.
     */
    private ArrayList<String> getNotUsNumbersLeadingOne() {
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add("5551212");
        numbers.add("607-555-1212");
        numbers.add(" 607/555-1212");
        numbers.add("607/555-1212");
        numbers.add("(607)555-1212");
        numbers.add("(607) 555-1212");
        numbers.add("1234");
        numbers.add("011 86 555 1212");
        numbers.add("011 0086 555 1212");
        numbers.add("011 1 607 555 0123");
        numbers.add("123-456-7890");                  
        // Ten digits starting with 1 must not be read as 1 plus a US number, so a leading one is
        // not enough by itself.
        numbers.add("1234567890");                  
        numbers.add("011 123 456 7890");                  
        numbers.add("01145678901");
        numbers.add("1212");                  
        // The null entry requires both methods to accept null, with removeUsCountryCode returning
        // null and looksLikeUsNumberWithLeadingOne returning false; a thrown NullPointerException
        // would be caught and fail the test.
        numbers.add(null);                  
        return numbers;        
    }
        
    
    @Test
    public void removeUsCountryCode() {
        boolean passed = false;
        try {
            Map<String,String> tests = getUsNumbersLeadingOne();
            // HashMap iteration order is unspecified, which does not matter here because each
            // entry is checked on its own.
            Iterator<Entry<String, String>> i = tests.entrySet().iterator();
            while (i.hasNext()) {
                Entry<String,String> entry = i.next();
                Assert.assertEquals(entry.getValue(), Sms.removeUsCountryCode(entry.getKey()));
            }
            ArrayList<String> unchanged = getNotUsNumbersLeadingOne();
            Iterator<String> j = unchanged.iterator();
            while (j.hasNext()) {
                String entry = j.next();
                // This also passes for the null entry, because assertEquals treats two nulls as
                // equal.
                Assert.assertEquals(entry, Sms.removeUsCountryCode(entry));
            }
            l.info("Passed all...");
            passed = true;
        } catch (Exception e) { l.error(e); }
        Assert.assertTrue(passed);
    }
    
    
    @Test
    public void looksLikeUsNumberWithLeadingOne() {
        boolean passed = false;
        try {
            Map<String,String> tests = getUsNumbersLeadingOne();
            Iterator<Entry<String, String>> i = tests.entrySet().iterator();
            while (i.hasNext()) {
                Entry<String,String> entry = i.next();
                Assert.assertTrue(Sms.looksLikeUsNumberWithLeadingOne(entry.getKey()));
            }
            ArrayList<String> unchanged = getNotUsNumbersLeadingOne();
            Iterator<String> j = unchanged.iterator();
            while (j.hasNext()) {
                String entry = j.next();
                // Every listed number, null included, must be rejected, so this and
                // removeUsCountryCode share one definition of which numbers carry a US leading
                // one.
                Assert.assertTrue(!Sms.looksLikeUsNumberWithLeadingOne(entry));
            }
            l.info("Passed all...");
            passed = true;
        } catch (Exception e) { l.error(e); }
        Assert.assertTrue(passed);
    }

        
    
    @Test
    public void removeLeadingOne() {
        boolean passed = false;
        try {
	    // A 1 is dropped when it is the first character after any leading spaces, with no check on
	    // what follows: "12345" gives "2345", and " 16075551212" keeps its space and gives "
	    // 6075551212".
	    Assert.assertEquals("2345", Sms.removeLeadingOne("12345"));

	    Assert.assertEquals("012345", Sms.removeLeadingOne("012345"));

	    Assert.assertEquals("6075551212", Sms.removeLeadingOne("16075551212"));

	    Assert.assertEquals(" 6075551212", Sms.removeLeadingOne(" 16075551212"));

	    // Separators after the 1 stay, so "1-607-555-1212" becomes "-607-555-1212", while
	    // "607-555-1212" has no leading one and passes through.
	    Assert.assertEquals("-607-555-1212", Sms.removeLeadingOne("1-607-555-1212"));

	    Assert.assertEquals(" 607-555-1212", Sms.removeLeadingOne("1 607-555-1212"));

	    Assert.assertEquals("607-555-1212", Sms.removeLeadingOne("607-555-1212"));

	    
	    l.info("Passed all...");
            passed = true;
        } catch (Exception e) { 
            l.error(e); 
            l.info(e);
        }
        Assert.assertTrue(passed);
    }    

        

    @Test
    public void formatNumberForSms() {
        boolean passed = false;
        try {

            // US numbers with leading 1
            Assert.assertEquals("607 255 1212", Sms.formatNumberForSms("1", "607 255 1212"));
            // A country code of "1", " 1" or "001", or an empty or null code, returns a number
            // without a leading one exactly as given, with its formatting intact.
            Assert.assertEquals("607/255-1212", Sms.formatNumberForSms("1", "607/255-1212"));
            Assert.assertEquals("607/255-1212", Sms.formatNumberForSms("", "607/255-1212"));
            Assert.assertEquals("607/255-1212", Sms.formatNumberForSms(null, "607/255-1212"));
            Assert.assertEquals("(607) 255-1212", Sms.formatNumberForSms("1", "(607) 255-1212"));
	    Assert.assertEquals("123 255 1212", Sms.formatNumberForSms("1", "123 255 1212"));

            // international with leading zero among digits of destination
            Assert.assertEquals("(607) 255-1212", Sms.formatNumberForSms("001", "(607) 255-1212"));
	    Assert.assertEquals("123 255 1212", Sms.formatNumberForSms("001", "123 255 1212"));

            // spaces
            Assert.assertEquals("(607) 255-1212", Sms.formatNumberForSms(" 1", "(607) 255-1212"));
	    Assert.assertEquals("123 255 1212", Sms.formatNumberForSms(" 1", "123 255 1212"));

            // normal US numbers
            Assert.assertEquals("607 255 1212", Sms.formatNumberForSms("", "607 255 1212"));
	    Assert.assertEquals("123 255 1212", Sms.formatNumberForSms("", "123 255 1212"));
            Assert.assertEquals("(607)255-1212", Sms.formatNumberForSms("", "(607)255-1212"));
            Assert.assertEquals("(123)255-1212", Sms.formatNumberForSms("", "(123)255-1212"));

            // US numbers with leading 1 no formatting
	    Assert.assertEquals("6072551212", Sms.formatNumberForSms("", "16072551212"));           
	    Assert.assertEquals("6072551212", Sms.formatNumberForSms("", "6072551212"));   
	    Assert.assertEquals("1232551212", Sms.formatNumberForSms("", "11232551212"));   

            // international with leading zeroes
            Assert.assertEquals("85 607-255-1212", Sms.formatNumberForSms("85", "607-255-1212"));
            // Any other code has its leading zeros stripped and is joined to the unchanged number
            // with one space: "0085" with "607-255-1212" gives "85 607-255-1212".
            Assert.assertEquals("85 607-255-1212", Sms.formatNumberForSms("0085", "607-255-1212"));
            Assert.assertEquals("85 (607)255-1212", Sms.formatNumberForSms("085", "(607)255-1212"));
            Assert.assertEquals("123 6072551212", Sms.formatNumberForSms("123", "6072551212"));
            Assert.assertEquals("123 6072551212", Sms.formatNumberForSms("0123", "6072551212"));

            l.info("Passed all...");
            passed = true;
        } catch (Exception e) { l.error(e); }
        Assert.assertTrue(passed);
    }


    @Test
    public void numberIsInternational() {
        boolean passed = false;
        try {
            // US numbers with leading 1
            Assert.assertTrue(!Sms.numberIsInternational("1", "607 255 1212"));
            Assert.assertTrue(!Sms.numberIsInternational("1", "(607) 255-1212"));

            // international with leading zero among digits of destination
            Assert.assertTrue(!Sms.numberIsInternational("001", "(607) 255-1212"));
	    Assert.assertTrue(!Sms.numberIsInternational("001", "123 255 1212"));

            // spaces
            Assert.assertTrue(!Sms.numberIsInternational(" 1", "(607) 255-1212"));
	    Assert.assertTrue(!Sms.numberIsInternational(" 1", "123 255 1212"));

            // normal US numbers
            Assert.assertTrue(!Sms.numberIsInternational("", "607 255 1212"));
	    Assert.assertTrue(!Sms.numberIsInternational("", "123 255 1212"));
            Assert.assertTrue(!Sms.numberIsInternational("", "(607)255-1212"));
            Assert.assertTrue(!Sms.numberIsInternational("", "(123)255-1212"));

            // US numbers with leading 1 no formatting
	    Assert.assertTrue(!Sms.numberIsInternational("", "16072551212"));           
	    Assert.assertTrue(!Sms.numberIsInternational("", "6072551212"));   
	    Assert.assertTrue(!Sms.numberIsInternational("", "11232551212"));   

            // us numbers having lengths that are legal for international but are formatted like us numbers
            Assert.assertTrue(!Sms.numberIsInternational("", " 13151234567")); 

            // international with leading zeroes
            Assert.assertTrue(Sms.numberIsInternational("85", "607-255-1212"));
            // Any code other than 1 makes the number international, whether or not the code has
            // leading zeros.
            Assert.assertTrue(Sms.numberIsInternational("0085", "607-255-1212"));
            Assert.assertTrue(Sms.numberIsInternational("085", "(607)255-1212"));
            Assert.assertTrue(Sms.numberIsInternational("123", "6072551212"));
            Assert.assertTrue(Sms.numberIsInternational("0123", "6072551212"));
            
            // With an empty code the number alone decides: numbers starting with 00, and numbers
            // of eleven or more digits that do not start with 1, such as "85291234567", count as
            // international.
            Assert.assertTrue(Sms.numberIsInternational("", "008612345678901"));           
            Assert.assertTrue(Sms.numberIsInternational("", "003360612345678"));           
            Assert.assertTrue(Sms.numberIsInternational("", "85291234567"));           
            Assert.assertTrue(Sms.numberIsInternational("", "0041712345678"));           
            Assert.assertTrue(Sms.numberIsInternational("", "8615812345678"));           

            l.info("Passed all...");
            passed = true;
        } catch (Exception e) { l.error(e); }
        Assert.assertTrue(passed);
    }



  @Test // This exercises the SMS API, so it may cost money
      public void sendSms()
  {
      boolean bResult = false;
      String sAdText = "6075550123";
      String sMsg = "Test via JUnit.";


      Sms s = getInstance();
      try {
          s.sendMessage(sAdText, sMsg);
          bResult = true;
      } catch(Exception e) {
          // Passing the exception as both message and throwable logs its stack trace before the
          // assertion fails.
          l.error(e,e);
      }

      Assert.assertTrue(bResult);
  }

  /**
   * Builds an Sms from the URL, admin id and admin password read through Config; no other setter
   * is called.
   */
  public Sms getInstance()
  {
      Config c = new Config("/unit-test.properties");
      String sUrl = c.getSmsUrl();
      String sAdminId = c.getSmsAdminId();
      String sAdminPwd = c.getSmsAdminPwd();
      Sms s = new Sms();
      s.setUrl(sUrl);
      s.setAdminId(sAdminId);
      s.setAdminPwd(sAdminPwd);
      return s;
  }
}
