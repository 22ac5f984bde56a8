/*
 * Exercises DuoAdminApi's JSON handling and DuoAdminApiCall's request signing using fixed inline
 * inputs, with no network involved. Each JSON test builds a fresh DuoAdminApi and a Jackson parser
 * over a literal string. It then hands the unadvanced parser straight to checkStatusAndMaybeThrow
 * or extractUserList and asserts on the result or on the exception thrown. The status tests cover
 * a failure body, malformed text, a missing stat, an empty object, empty input, and an OK stat
 * placed before or after the response. The list tests cover empty, one-user and four-user arrays,
 * again with stat first or last. The final test pins the request date, then compares the URL,
 * parameter string, signature and auth token against fixed expected strings.
 */
package unit.test;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import edu.nornedor.cit.idm.data.DuoUser;
import edu.nornedor.cit.idm.servers.DuoAdminApi;
import edu.nornedor.cit.idm.servers.DuoAdminApiCall;
import edu.nornedor.cit.idm.servers.WebServiceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test creates its own DuoAdminApi or DuoAdminApiCall and declares no fields, so no state
 * passes between tests and they can run in any order.
 */
public class DuoAdminApiAutomatedTests extends TestCase {

  /**
   * A body whose stat is FAIL must raise a WebServiceException whose message includes the FAIL
   * status. The code, message and message_detail fields are present, but only the status text is
   * asserted.
   */
  @Test
  public void extractStatusAndMaybeThrow_error() throws JsonParseException, IOException {
    // Nothing is configured on the object before the call, so the status check is expected to work
    // from the parser it is handed alone.
    DuoAdminApi duo = new DuoAdminApi();
    // The tab before stat is ordinary JSON whitespace and does not affect parsing.
    String sample = "{\n" + 
        "	\"stat\": \"FAIL\",\n" + 
        "  \"code\": 40002,\n" + 
        "  \"message\": \"Invalid request parameters\",\n" + 
        "  \"message_detail\": \"username\"\n" + 
        "}";
    // The new parser has not read any token yet, so checkStatusAndMaybeThrow has to advance it
    // itself, starting from the opening brace.
    JsonParser json = new JsonFactory().createParser(sample);
    try {
      duo.checkStatusAndMaybeThrow(json);
      // Assert.fail throws an AssertionError, which is not a WebServiceException, so it escapes
      // the catch below and fails the test when the call returns normally.
      Assert.fail("Expected an exception, but we didn't get one.");
    } catch (WebServiceException e) {
      l.info("Correctly got this exception: " + e);
      // Only a substring is checked, so the wording around FAIL can change without breaking this
      // test.
      Assert.assertTrue(e.getMessage().contains("FAIL"));
    }
  }

  /**
   * Broken JSON must come out as Jackson's JsonParseException rather than be wrapped in a
   * WebServiceException. WebServiceException is declared in the throws clause, so if one is thrown
   * instead it propagates and fails the test.
   */
  @Test
  public void extractStatusAndMaybeThrow_malformedJson() throws IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    // The text opens a valid object and the stat field name, then puts a second colon where a
    // value belongs, so parsing fails right after the field name, before any value is read.
    String sample = "{\n"
        + "	\"stat\": : \"\"\"\"\"::::: {{{{";
    JsonParser json = new JsonFactory().createParser(sample);
    try {
      duo.checkStatusAndMaybeThrow(json);
      Assert.fail("Expected an exception, but we didn't get one.");
    } catch (JsonParseException e) {
      l.info("Correctly got this exception: " + e);
      // Throwable.toString begins with the exception's class name, and JsonParseException's name
      // contains ParseException, so this holds for the parser's own exception.
      Assert.assertTrue(e.toString().contains("ParseException"));
    }
  }

  /**
   * With no stat field, the method must report it as missing. This holds even though code, message
   * and message_detail are present and otherwise look like an error body.
   */
  @Test
  public void extractStatusAndMaybeThrow_statusMissing() throws JsonParseException, IOException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = "{\n"
        + "  \"code\": 40002,\n"
        + "  \"message\": \"Invalid request parameters\",\n"
        + "  \"message_detail\": \"username\"\n"
        + "}";
    JsonParser json = new JsonFactory().createParser(sample);
    try {
      duo.checkStatusAndMaybeThrow(json);
      Assert.fail("Expected an exception, but we didn't get one.");
    } catch (WebServiceException e) {
      l.info("Correctly got this exception: " + e);
      // The same message fragment is asserted for the missing-field, empty-object and empty-input
      // cases, so all three must end in the same missing-stat report.
      Assert.assertTrue(e.getMessage().contains("did not have a \"stat\" element"));
    }
  }

  @Test
  public void extractStatusAndMaybeThrow_emptyJson() throws JsonParseException, IOException {
    DuoAdminApi duo = new DuoAdminApi();
    // An empty object yields only a start and an end token with no field names between them, so
    // any field scan ends without finding stat.
    String sample = "{}";
    JsonParser json = new JsonFactory().createParser(sample);
    try {
      duo.checkStatusAndMaybeThrow(json);
      Assert.fail("Expected an exception, but we didn't get one.");
    } catch (WebServiceException e) {
      l.info("Correctly got this exception: " + e);
      // This test expects a missing-stat WebServiceException rather than a parse exception,
      // because an empty object is well-formed JSON.
      Assert.assertTrue(e.getMessage().contains("did not have a \"stat\" element"));
    }
  }

  @Test
  public void extractStatusAndMaybeThrow_emptyString() throws JsonParseException, IOException {
    DuoAdminApi duo = new DuoAdminApi();
    // Empty input yields no tokens at all: the parser's first nextToken returns null. The test
    // requires that outcome to be reported as a missing stat, not as an end-of-input or
    // null-pointer failure.
    String sample = "";
    JsonParser json = new JsonFactory().createParser(sample);
    try {
      duo.checkStatusAndMaybeThrow(json);
      Assert.fail("Expected an exception, but we didn't get one.");
    } catch (WebServiceException e) {
      l.info("Correctly got this exception: " + e);
      Assert.assertTrue(e.getMessage().contains("did not have a \"stat\" element"));
    }
  }

  /**
   * A stat of OK must return normally. There is no assertion, so the test passes exactly when no
   * exception escapes the call.
   */
  @Test
  public void extractStatusAndMaybeThrow_okSoDontThrow() throws JsonParseException,
    IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    // Here stat is the first field, ahead of a nested response object that carries its own field
    // named key.
    String sample = "{\n" + 
                "			  \"stat\": \"OK\",\n" + 
                "			  \"response\": {\n" + 
                "			    \"key\": \"value\"\n" + 
                "			  }\n" + 
                "}";
    JsonParser json = new JsonFactory().createParser(sample);
    duo.checkStatusAndMaybeThrow(json);
  }

  /**
   * Here stat comes after a nested response object, so the check cannot stop at the first field.
   * It has to get past the whole nested object, including its inner key field, and keep reading
   * top-level fields until it reaches stat.
   */
  @Test
  public void extractStatusAndMaybeThrow_okSoDontThrowDifferentOrder() throws JsonParseException,
    IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = "{\n" +
        "\"response\": {\n" +
        "			    \"key\": \"value\"\n" +
        "			  } , \"stat\": \"OK\" \n" +
        "}";
    JsonParser json = new JsonFactory().createParser(sample);
    duo.checkStatusAndMaybeThrow(json);
  }

  /**
   * An empty response array must yield a list of size zero rather than null, because size() is
   * called directly on the result.
   */
  @Test
  public void extractUserList_emptyList() throws JsonParseException, IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = "{ \"stat\": \"OK\", \"response\": []}";
    JsonParser json = new JsonFactory().createParser(sample);
    List<DuoUser> list = duo.extractUserList(json);
    Assert.assertEquals(0, list.size());
  }
  
  /**
   * The user object nests arrays of groups, phones (each with a capabilities array) and tokens.
   * The extractor must get past all of these while still mapping the top-level fields asserted
   * below. JSON nulls and empty strings inside the phone entries must not interrupt parsing.
   */
  @Test
  public void extractUserList_oneUserDuoExample() throws JsonParseException, IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = ""
        + "{\n" + 
        "  \"stat\": \"OK\",\n" + 
        "  \"response\": [{\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N\",\n" + 
        "    \"username\": \"jsmith\",\n" + 
        "    \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "    \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921403,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  }]\n" + 
        "}";
    JsonParser json = new JsonFactory().createParser(sample);
    List<DuoUser> list = duo.extractUserList(json);
    l.debug(list);
    // The response array holds one object, so exactly one DuoUser is expected, with no extra
    // entries created from the nested phone, group or token objects.
    Assert.assertEquals(1, list.size());
    Assert.assertEquals("jsmith", list.get(0).getUsername());
    Assert.assertEquals("active", list.get(0).getStatus());
    // getDuoUserId returns the user_id field value unchanged, including its uppercase letters and
    // digits.
    Assert.assertEquals("DU3RP9I2WOC59VZX672N", list.get(0).getDuoUserId());
    // last_login arrives as whole seconds, while Date.getTime returns milliseconds. So 1343921403
    // is expected as 1343921403000, meaning the value is multiplied by 1000.
    Assert.assertEquals(1343921403000L, list.get(0).getLastLogin().getTime());
  }

  /**
   * This is the same single user, but stat comes last, after the entire response array. The users
   * are therefore read before the status is known, and every asserted value must match the
   * stat-first test.
   */
  @Test
  public void extractUserList_oneUserDuoExampleDifferentOrder() throws JsonParseException, IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = ""
        + "{\n" + 
        "  \"response\": [{\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N\",\n" + 
        "    \"username\": \"jsmith\",\n" + 
        "    \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "    \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921403,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  }]\n" + 
        " , \"stat\": \"OK\" }";
    JsonParser json = new JsonFactory().createParser(sample);
    // The result must be the same list as in the stat-first case. So the order of stat and
    // response inside the envelope has no effect on which users are returned.
    List<DuoUser> list = duo.extractUserList(json);
    l.debug(list);
    Assert.assertEquals(1, list.size());
    Assert.assertEquals("jsmith", list.get(0).getUsername());
    Assert.assertEquals("active", list.get(0).getStatus());
    Assert.assertEquals("DU3RP9I2WOC59VZX672N", list.get(0).getDuoUserId());
    Assert.assertEquals(1343921403000L, list.get(0).getLastLogin().getTime());
  }

  /**
   * Four users in one array, each differing in username, status or last_login, check two things.
   * The objects must be split correctly at each closing brace followed by an opening one, and
   * values from one user must not leak into the next.
   */
  @Test
  public void extractUserList_severalUsers() throws JsonParseException, IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = "" +
        "{\n" + 
        "  \"stat\": \"OK\",\n" + 
        "  \"response\": [   {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N\",\n" + 
        "    \"username\": \"jsmith\",\n" + 
        "    \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "     \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921403,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N2\",\n" + 
        "   \"username\": \"jsmith2\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"disabled\",\n" + 
        "   \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921333,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N3\",\n" + 
        "   \"username\": \"jsmith3\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"locked out\",\n" + 
        " \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": null,\n" + 
        "          \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N4\",\n" + 
        "   \"username\": \"jsmith4\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "     \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921401,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } ]\n" + 
        "}";
    JsonParser json = new JsonFactory().createParser(sample);
    List<DuoUser> list = duo.extractUserList(json);
    l.debug(list);
    // Exactly four entries are expected, in the same order as the objects appear in the response
    // array.
    Assert.assertEquals(4, list.size());
    Assert.assertEquals("jsmith", list.get(0).getUsername());
    Assert.assertEquals("active", list.get(0).getStatus());
    // A status of active sets neither flag, so isDisabled and isLockedOut both read false.
    Assert.assertEquals(false, list.get(0).isDisabled());
    Assert.assertEquals(false, list.get(0).isLockedOut());
    Assert.assertEquals("DU3RP9I2WOC59VZX672N", list.get(0).getDuoUserId());
    Assert.assertEquals(1343921403000L, list.get(0).getLastLogin().getTime());
    
    Assert.assertEquals("jsmith2", list.get(1).getUsername());
    Assert.assertEquals("disabled", list.get(1).getStatus());
    // A status of disabled sets only isDisabled. getStatus still returns the raw status text
    // unchanged alongside the flag.
    Assert.assertEquals(true, list.get(1).isDisabled());
    Assert.assertEquals(false, list.get(1).isLockedOut());
    Assert.assertEquals("DU3RP9I2WOC59VZX672N2", list.get(1).getDuoUserId());
    // 1343921333 seconds becomes 1343921333000 milliseconds, the same factor of 1000 applied to
    // the first user.
    Assert.assertEquals(1343921333000L, list.get(1).getLastLogin().getTime());
     
    Assert.assertEquals("jsmith3", list.get(2).getUsername());
    // The status text locked out contains a space and is kept verbatim in getStatus.
    Assert.assertEquals("locked out", list.get(2).getStatus());
    Assert.assertEquals("DU3RP9I2WOC59VZX672N3", list.get(2).getDuoUserId());
    Assert.assertEquals(false, list.get(2).isDisabled());
    // Only isLockedOut turns true for this status, and isDisabled stays false.
    Assert.assertEquals(true, list.get(2).isLockedOut());
    // A JSON null for last_login gives a null Date rather than a Date at epoch zero, so callers of
    // getLastLogin must handle null.
    Assert.assertEquals(null, list.get(2).getLastLogin());
    
    // The fourth user follows the null-login user yet gets its own timestamp. This shows the null
    // did not carry over into later users.
    Assert.assertEquals("jsmith4", list.get(3).getUsername());
    Assert.assertEquals("active", list.get(3).getStatus());
    Assert.assertEquals(false, list.get(3).isDisabled());
    Assert.assertEquals(false, list.get(3).isLockedOut());
    Assert.assertEquals("DU3RP9I2WOC59VZX672N4", list.get(3).getDuoUserId());
    // 1343921401 seconds becomes 1343921401000 milliseconds.
    Assert.assertEquals(1343921401000L, list.get(3).getLastLogin().getTime());
  }

  /**
   * The same four users are used, with stat placed after the closing bracket of response. The full
   * list must still come back in input order with identical field values.
   */
  @Test
  public void extractUserList_severalUsersStatAtEnd() throws JsonParseException, IOException, WebServiceException {
    DuoAdminApi duo = new DuoAdminApi();
    String sample = "" +
        "{\n" + 
        "  \"response\": [   {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N\",\n" + 
        "    \"username\": \"jsmith\",\n" + 
        "    \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "     \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921403,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N2\",\n" + 
        "   \"username\": \"jsmith2\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"disabled\",\n" + 
        "   \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921333,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N3\",\n" + 
        "   \"username\": \"jsmith3\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"locked out\",\n" + 
        " \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": null,\n" + 
        "          \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } , {\n" + 
        "    \"user_id\": \"DU3RP9I2WOC59VZX672N4\",\n" + 
        "   \"username\": \"jsmith4\",\n" + 
        "   \"realname\": \"Joe Smith\",\n" + 
        "    \"email\": \"jsmith@example.com\",\n" + 
        "    \"status\": \"active\",\n" + 
        "     \"groups\": [{\n" + 
        "      \"desc\": \"People with hardware tokens\",\n" + 
        "      \"name\": \"token_users\"\n" + 
        "    }],\n" + 
        "    \"last_login\": 1343921401,\n" + 
        "    \"notes\": \"\",\n" + 
        "    \"phones\": [{\n" + 
        "      \"phone_id\": \"DPFZRS9FB0D46QFTM899\",\n" + 
        "      \"number\": \"+15555550100\",\n" + 
        "      \"extension\": \"\",\n" + 
        "      \"name\": \"\", \n" + 
        "      \"postdelay\": null,\n" + 
        "      \"predelay\": null,\n" + 
        "      \"type\": \"Mobile\",\n" + 
        "      \"capabilities\": [\n" + 
        "        \"sms\",\n" + 
        "        \"phone\",\n" + 
        "        \"push\"\n" + 
        "      ],\n" + 
        "      \"platform\": \"Apple iOS\",\n" + 
        "      \"activated\": false,\n" + 
        "      \"sms_passcodes_sent\": false\n" + 
        "    }],\n" + 
        "    \"tokens\": [{\n" + 
        "      \"serial\": \"0\", \n" + 
        "      \"token_id\": \"DHIZ34ALBA2445ND4AI2\",\n" + 
        "      \"type\": \"d1\"\n" + 
        "    }]\n" + 
        "  } ] , \"stat\": \"OK\" \n" + 
        "}";
    JsonParser json = new JsonFactory().createParser(sample);
    List<DuoUser> list = duo.extractUserList(json);
      l.debug(list);
      // Four users are still expected even though stat is read only after the whole array, so the
      // list is kept and returned once OK is seen.
      Assert.assertEquals(4, list.size());
      Assert.assertEquals("jsmith", list.get(0).getUsername());
      Assert.assertEquals("active", list.get(0).getStatus());
      Assert.assertEquals(false, list.get(0).isDisabled());
      Assert.assertEquals(false, list.get(0).isLockedOut());
      Assert.assertEquals("DU3RP9I2WOC59VZX672N", list.get(0).getDuoUserId());
      Assert.assertEquals(1343921403000L, list.get(0).getLastLogin().getTime());

      Assert.assertEquals("jsmith2", list.get(1).getUsername());
      Assert.assertEquals("disabled", list.get(1).getStatus());
      Assert.assertEquals(true, list.get(1).isDisabled());
      Assert.assertEquals(false, list.get(1).isLockedOut());
      Assert.assertEquals("DU3RP9I2WOC59VZX672N2", list.get(1).getDuoUserId());
      Assert.assertEquals(1343921333000L, list.get(1).getLastLogin().getTime());
     
      Assert.assertEquals("jsmith3", list.get(2).getUsername());
      Assert.assertEquals("locked out", list.get(2).getStatus());
      Assert.assertEquals("DU3RP9I2WOC59VZX672N3", list.get(2).getDuoUserId());
      Assert.assertEquals(false, list.get(2).isDisabled());
      Assert.assertEquals(true, list.get(2).isLockedOut());
      // A null last_login stays null here too, independent of where stat sits in the envelope.
      Assert.assertEquals(null, list.get(2).getLastLogin());
    
      Assert.assertEquals("jsmith4", list.get(3).getUsername());
      Assert.assertEquals("active", list.get(3).getStatus());
      Assert.assertEquals(false, list.get(3).isDisabled());
      Assert.assertEquals(false, list.get(3).isLockedOut());
      Assert.assertEquals("DU3RP9I2WOC59VZX672N4", list.get(3).getDuoUserId());
      Assert.assertEquals(1343921401000L, list.get(3).getLastLogin().getTime());
  }
  
  /**
   * Checks request construction and signing end to end against fixed expected strings.
   * ParseException is declared because setting the date from a string can fail to parse.
   */
  @Test
  public void signatureComputationAndBase64EncodingSmokeTest() throws ParseException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    // The inputs are two fixed key strings, a host containing uppercase letters, the POST method
    // and the bare path users.
    DuoAdminApiCall call = new DuoAdminApiCall("DIWJ8X6AEYOR5OMC6TQ1", "Zh5rQsQg6rguCmnCSx1DW3dZhAIi6FBah1eGN2Zd",
        "api-XXXXXXXX.duosecurity.com", DuoAdminApiCall.Method.POST, "users");
    // Pinning the date makes the signed message, and so the signature and the token, identical on
    // every run. Without it, the current time would change both outputs.
    call.setDateForTestingOnly("Tue, 21 Aug 2012 17:29:18 -0000");
    // username is added before realname, which lets the next assertions show that the output order
    // does not follow insertion order.
    call.addParam("username", "root");
    call.addParam("realname", "First Last");
    
    // getFullUrl adds an https scheme, lowercases the host and places the path under /admin/v1/.
    Assert.assertEquals("https://api-xxxxxxxx.duosecurity.com/admin/v1/users", call.getFullUrl());
    // Parameters come out sorted by name, realname before username, whatever order they were added
    // in. The space is encoded as %20, not as a plus sign, and pairs are joined with ampersands.
    Assert.assertEquals("realname=First%20Last&username=root", call.getUrlEncodedParamString());
    // The expected message lists the date, the method, the lowercased host, the full path and the
    // encoded parameter string, one per line with no trailing newline. Changing any part's order,
    // case or separator would change the resulting signature.
    String msg = "Tue, 21 Aug 2012 17:29:18 -0000\n" + 
                                "POST\n" + 
                                "api-xxxxxxxx.duosecurity.com\n" + 
                                "/admin/v1/users\n"+
                                "realname=First%20Last&username=root";
    // The signature comes back as 40 lowercase hex characters, which is 20 bytes. Because it is
    // computed over the msg passed in, this checks the keyed hash separately from how the call
    // assembles its own message.
    Assert.assertEquals("c1ef43767c3eb3b3258dbddca6f8d0941e085b92", call.computeHmacSignatureStringOf(msg));
    // getBasicAuthToken takes no arguments, so everything it encodes comes from the call's own
    // state set above. That state includes the pinned date, which is why the expected value can be
    // a fixed string.
    Assert.assertEquals("RElXUidANqFYDC5NZL9LQvMUWLA0CcAyHaLyZgG1QeJwYuHgFwD2BGHbCPRnEHYoVZJeQXTaUJC5LWL7Bd==", call.getBasicAuthToken());
  }


}
