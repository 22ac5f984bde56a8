/*
 * Exercises a DirectoryServer client against a live directory set up from /unit-test.properties.
 * setUp builds one shared authenticated instance, and each method then looks up, creates, deletes
 * or rewrites entries for fixed netids and app ids. Most checks set a flag only when the call
 * returns without an exception, log any failure and assert the flag at the end. A few read values
 * back after a write, compare them and then restore the originals. Only methods marked @Test are
 * run by the JUnit 4 runner; the others change live data such as types, proxies, renewal dates and
 * mail attributes.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.DirectoryServerInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The logger l and unexpectedException are not declared here, so they are inherited from TestCase.
 */
public class DirectoryServerTest extends TestCase {

  /**
   * Static because JUnit creates a fresh instance for every test method; setUp fills this once and
   * every test then shares the same connection object.
   */
  private static DirectoryServer ds = null;
  /**
   * Used only by setUp; getInstanceAnonymousBind reads its own Config into a local of the same
   * name.
   */
  private static Config c = null;
  
  /**
   * Supplies random suffixes for the mail test so each run writes addresses that differ from
   * whatever is already stored.
   */
  private static Random rng = null;

  @Test public void ping() throws Exception {
    ds.ping();
    // Builds a second, anonymous-bind client on every call, so both bind modes must reach the
    // server for the test to pass.
    this.getInstanceAnonymousBind().ping();
  }

  @Test
  public void lookupServiceIdOwner() throws NotFoundException, Exception {
    String serviceId = "cuwl/twofactor";
    boolean bResult = false;

    l.info("lookup owner of serviceid ["+serviceId+"] ...");
    // Any exception from these first two lookups leaves the method and fails the test. Only the
    // third lookup is expected to throw.
    String ownerNetid = ds.lookupServiceIdOwner(serviceId);
    l.info("... owner is: ["+ownerNetid+"]");

    // same lookup, this time with the realm suffix
    serviceId = serviceId + "@IT.UNIVERSITY.EXAMPLE";
    l.info("lookup owner of serviceid ["+serviceId+"] ...");
    ownerNetid = ds.lookupServiceIdOwner(serviceId);
    l.info("... owner is: ["+ownerNetid+"]");

    // look up a serviceid that doesn't exist
    serviceId = "thisDoesntExist@foo";
    l.info("lookup owner of nonexistent serviceid ["+serviceId+"] ...");
    try {
      // If this returns normally, bResult stays false and the assertion below fails. Only a
      // NotFoundException makes the test pass; any other exception propagates and also fails it.
      ownerNetid = ds.lookupServiceIdOwner(serviceId);
      // if we found a netid for a serviceid that doesn't exist, that is a problem.
      l.error("... erroneously found an owner for nonexistent serviceid: ["+ownerNetid+"]");
    }
    catch (NotFoundException nfe) {
      l.info("... correctly determined that the serviceId doesn't exist: "+nfe);
      bResult = true;
    }

    Assert.assertTrue(bResult);
  }

  public void deleteEntryAppId() {
    boolean bResult = false;
    String sAppId = "app11-abc61";
    try {
      // Same pattern as the methods below: an exception is logged and swallowed, so bResult stays
      // false and the assertion fails instead of the exception.
      ds.deleteEntryAppId(sAppId);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Create an emplid/netid based account with no particular sponsorship info
   */
  public void createEntryStudent() {
    boolean bResult = false;

    // The mock's netid contains a comma, so this creation also goes through DN escaping.
    PersonInfo si = this.returnMockSi();

    try {
      ds.createSkeletalEntryForNetid( si, "xyz11" );
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }
  
  /**
   * Creates a skeletal entry from a hand-built personinfo
   */
  public void createSkeletalEntryForNetid() {
    
    boolean bResult = false;
    PersonInfo pi = new PersonInfo();
    pi.addName( new Name("Pat", "", "Example" ) );
        
    pi.put("Netid", "abc31");
    // Passes the affiliation as a directory type string, while activateEntryStudent passes an
    // Affiliation object built by the factory.
    pi.addAffiliation( "exception - w/sponsor" );
    try {
      ds.createSkeletalEntryForNetid( pi, "xyz11" );
      bResult = true;
    } catch ( Exception e ){
      l.error( e );
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Creates ten 'exception - w/sponsor' with dummy names and 
   * sets cornelleduproxy to the test sponsor. RenewalDt for these entries is
   * set for some past and some future times. 
   */
  public void makeJerrySponsorABunchOfGuys() {
    try {
      ArrayList<PersonInfo> dummies = this.getDummyAccounts();
      // Captured once so every expiration date is offset from the same instant.
      long today = new Date().getTime();
      // interval for renewal dates (between past and future ones):
      // 180 days in millis, spread over the dummy accounts
      long variance = 15552000000L / dummies.size();
      for (int i = 0; i < dummies.size(); i++ ) 
      {
        PersonInfo si = dummies.get(i);
        l.info("creating " + si.getNetid() + " ...");
        ds.addRole( si, 
            Affiliation.getAffiliationFactory().createFromDirectoryType("exception - w/sponsor"), 
            "xyz11");

        // pick a date that is variance*i milliseconds from today.
        // if i is even,  + variance*i 
        // if i is odd,   - variance*i
        Date thisGuysExpirationDate = new Date();
        // (long)Math.pow(-1,i) is +1 or -1. With the 18-day variance, i=0 gives today, i=1 gives
        // 18 days ago, i=2 gives 36 days ahead, and i=9 gives 162 days ago.
        thisGuysExpirationDate.setTime( today + (long)Math.pow(-1,i) * variance * i );
        
        l.info("Setting to exception, expiration: " + thisGuysExpirationDate ); 
        ds.setCornelleduproxyAttr( si.getNetid(), "xyz11" );
        ds.setCornelledurenewaldtAttr( si.getNetid(), thisGuysExpirationDate );

        // Runs after the proxy and renewal date are set. One failure anywhere in the loop lands in
        // the single catch, which ends the loop for the remaining accounts.
        ds.setTypeForTestingOnlyDontUseThis( si.getNetid(), "exception - w/sponsor" );
      }

    } catch ( Exception e ){
      l.error( e );
    }
  }

  public void cleanupJerrySponsoredGuys() {
    try {
      // getDummyAccounts is deterministic, so this regenerates the same ten netids the creation
      // method used and deletes exactly those.
      ArrayList<PersonInfo> dummies = this.getDummyAccounts();
      for (int i = 0; i < dummies.size(); i++ ) 
      {
        PersonInfo si = dummies.get(i);
        l.info("deleting " + si.getNetid() + " ...");
        ds.deleteEntryNetId( si.getNetid() );
      }

    } catch ( Exception e ){
      l.error( e );
    }
  }

  private ArrayList<PersonInfo> getDummyAccounts()
  {
      ArrayList<PersonInfo> dummies = new ArrayList<PersonInfo>();

      // how many entries will we make?
      int howmany = 10;
      for (int i = 0; i < howmany; i++) {
        // build db fields
        PersonInfo si = new PersonInfo();
        // Zero-padded to three digits, giving test000 through test009.
        si.put("Netid", String.format("test%03d", i));

        // build name sub-object
        Name name = new Name();
        name.put("First", "Test"+i);
        name.put("Last", "Byxyz11");
        // Each dummy gets only a preferred name; returnMockSi adds both a legal and a preferred
        // name.
        name.setPreferredNameFlag(true);
        si.addName(name);

        dummies.add( si );
      }
      return dummies;
  }

  private PersonInfo returnMockSi() {
    PersonInfo si = new PersonInfo();

    si.put("Academic Career", "GM");
    si.put("Emplid", "2969067");
    // allows testing of dn chars escaping
    si.put("Netid", "escaping,test"); 
    si.put("Academic Plan", "EMBA-MBA");

    Name name = new Name();
    name.put("First", "Bob");
    name.put("Last", "Testcase");
    name.setLegalNameFlag(true);
    si.addName(name);

    Name prefName = new Name();
    prefName.put("First", "Bob");
    prefName.put("Last", "Testcase");
    prefName.setPreferredNameFlag(true);
    si.addName(prefName);

    return si;

  }
  
  public void createEntryAppId() {
    String sEmpId = "1001879";
    boolean bResult = false;
    PeopleSoft ps = new PeopleSoft();
    // Builds the applicant from a PeopleSoft mock rather than from a directory read.
    PersonInfo si = ps.lookupInfoByEmpIdMock(sEmpId); // mock lookup

    try {
      ds.createEntryApplicant(si);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  public void displayEntryAppId() {
    boolean bResult = false;
    String sAppId = "app13-abc71";
    try {
      DirectoryServerInfo dsi = ds.getDsInfoAppId(sAppId);
      dsi.dump();
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Given a person with a netid, activate their account
   * by adding the student role
   */
  public void activateEntryStudent()
  {
    boolean bResult = false;
    String sNetId = "xyz11";

    PersonInfo si = new PersonInfo();
    si.put( "Netid", sNetId );

    try {
      // Depends on setUp having initialized the affiliation factory from the test properties.
      Affiliation student = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
      si.addAffiliation(student);
      ds.addRole( si, student, "xyz11" );
      bResult = true;
    } catch (Exception e) {
      // Here the failure is routed through unexpectedException instead of only being logged,
      // before the flag is asserted.
      unexpectedException(e);
    }
    Assert.assertTrue(bResult);
  }

  public void deleteEntryNetId() {
    boolean bResult = false;
    String sNetId = "abc41";
    try {
      ds.deleteEntryNetId( sNetId );
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Use this method to set a record to an odd type
   * to test other scenarios
   */
  public void setTypeForTestingOnlyDontUseThis()
  {
    try {
      String sNetId = "escaping,test"; // just testing escaping
      ds.setTypeForTestingOnlyDontUseThis( sNetId, "exception - w/sponsor");
      // The Java literal holds a backslash, a comma and parentheses, all characters that must be
      // escaped in LDAP names or filters.
      ds.setCornelleduproxyAttr( sNetId, "xyz\\11,(test)"); // just testing escaping
    } catch ( Exception e ) {
      unexpectedException( e );
    }
  }

  /**
   * Use this method to test setting expiration date attribute
   */
  @Test
  public void setCornelledurenewaldtAttr() {
    // True means some bad date was accepted. The test asserts it is still false at the end.
    boolean didntGetExpectedException = false;
    try {
      String sNetId = "escaping,test"; // just testing escaping
      // The four string forms are yyyyMMdd, including one with leading spaces, and all are
      // expected to be accepted. Any exception here reaches the outer catch and fails the test.
      ds.setCornelledurenewaldtAttr( sNetId, "20120320");
      ds.setCornelledurenewaldtAttr( sNetId, "19000101");
      ds.setCornelledurenewaldtAttr( sNetId, "  19500101");
      ds.setCornelledurenewaldtAttr( sNetId, "20151231");

      // Date overloads
      ds.setCornelledurenewaldtAttr( sNetId, new GregorianCalendar(2012, 0, 1).getTime());
      ds.setCornelledurenewaldtAttr( sNetId, new GregorianCalendar(1900, 0, 1).getTime());
      ds.setCornelledurenewaldtAttr( sNetId, new GregorianCalendar(2015, 11, 30).getTime());

      ArrayList<String> badDates = new ArrayList<String>();
      badDates.add("this isn't a date!");
      badDates.add("");
      badDates.add("1/2/3456"); 
      badDates.add("1234-56-78"); 
      badDates.add("1234567"); 
      // A null entry checks that a missing value is rejected like a malformed one.
      badDates.add(null);
      for (String entry : badDates) {
        try {
          // Each bad date must throw. Returning normally logs a failure and sets the flag, and the
          // loop continues so every bad input is reported.
          ds.setCornelledurenewaldtAttr( sNetId, entry );
          l.error("FAIL - acceped bad date ["+entry+"] when i expected an exception!");
          didntGetExpectedException = true;
        } catch (Exception e) {
          l.info("OK - for bad date ["+entry+"] got exception:"+e);
          continue;
        }
      }

    } catch ( Exception e ) {
      l.error("Unhandled exception: "+e);
      Assert.assertTrue(false);
    }
    Assert.assertTrue(!didntGetExpectedException);
  }
  
  /**
   * Lets the dev check an entry exists on the dev server
   * and dumps its DirectoryServerInfo
   */
  @Test public void displayEntryNetId() {
    boolean bResult = false;
    String sNetId = "xyz11";
    try {
      DirectoryServerInfo dsi = ds.getDsInfoNetId(sNetId);
      dsi.dump();
      String sType = dsi.getCornelledutype();
      l.info( "type: " + sType );
      // If the entry has no type, sType is null and this line throws. That is caught below and
      // makes the test fail.
      l.info( "sType.startsWith(\"staff\"): " + sType.startsWith("staff")); 
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Make sure a lookup by netid returns a result.
   */
  @Test public void lookupByNetid() {
    boolean bResult = false;
    String netid = "abc51";
    try {
      PersonInfo pi = ds.lookupByNetid( netid );
      pi.dump();
      bResult = true;
    } catch (Exception e) {
      unexpectedException(e);
    }
    Assert.assertTrue( bResult );
  }

  /**
   * Lets the dev check an entry exists on the dev server using anonymous bind
   * and dumps its DirectoryServerInfo
   */
  @Test
  public void displayAnonymousInfoByNetId() throws BadConfigException {
    boolean bResult = false;
    String sNetId = "abc61";
    // This local shadows the static ds, so the lookup below runs over the anonymous-bind
    // connection and not the authenticated one.
    DirectoryServer ds = getInstanceAnonymousBind();
    try {
      DirectoryServerInfo dsi = ds.getDsInfoNetId(sNetId);
      dsi.dump();
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }

  @Test public void entryExistAppId() {
    boolean bResult = false;
    String sAppId = "app11-abc61";
    try {
      // Passes whether the entry exists or not; it only checks that the existence query completes.
      boolean bExist = ds.entryExistAppId( sAppId ); 
      l.info(sAppId + " exist: " + bExist);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue(bResult);
  }

  @Test public void entryExist() {
    boolean bResult = false;
    String sNetId = "abc62";
    try {
      boolean bExist = ds.entryExistNetId( sNetId ); 
      l.info(sNetId + " exist: " + bExist);
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue(bResult);
  }

  public void lookupAppId() {
    boolean bResult = false;
    String sAppId = "app11-abc61";
    try {
      DirectoryServerInfo dsi = ds.getDsInfoAppId(sAppId);
      dsi.dump();
      bResult = true;
    } catch (Exception e) {
      l.error(e);
    }
    Assert.assertTrue( bResult );
  }
 
  public void lookupAppIds() {
    boolean bResult = false;
    // A filter expression with a trailing wildcard, matching every uid that starts with app10-.
    String sExpression = "uid=app10-*";
    try {
      ArrayList<String> alAppIds = ds.lookupAppIds(sExpression);
      int iSize = alAppIds.size();
      l.info("Size: " + iSize);
      Iterator<String> it = alAppIds.iterator();
      while (it.hasNext()) {
        String s = it.next();
        l.info(s);
      }
      bResult = true;
    } catch (Exception e) {
       unexpectedException(e);
    }
    Assert.assertTrue( bResult);
  }

  @Test
  public void lookupSunOneAttributesByNetid() {
    String netid = "abc81";
    try {
      // Exceptions are passed to unexpectedException, and no assertion follows, so the outcome
      // depends on how that helper fails.
      PersonInfo attrs = ds.lookupSunOneAttributesByNetid( netid );
      l.info(attrs.allToString());
    } catch ( Exception e ) {
      unexpectedException( e );
    }
  }

  /**
   * One time: blank cornelledutype, primary affiliation and renewal date
   * for these users and set their record status to CS.
   */
  public void blankDirectoryType() {
    try {
      String[] netids = {"xyz11"};
      // Opened so the four writes per netid share one connection. The finally block closes it even
      // when a write throws.
      ds.persistentConnect();
      for ( String netid : netids )
      {
        ds.setSingleAttr( netid, "cornelledutype", "" );
        ds.setSingleAttr( netid, "edupersonprimaryaffiliation", "" );
        ds.setSingleAttr( netid, "cornelledurenewaldt", "" );
        ds.setSingleAttr( netid, "cornelledurecordstatus", "CS" );
      }
    } catch ( Exception e ) {
      unexpectedException( e );
    } finally {
      if ( ds != null ) { ds.persistentClose(); }
    }
  }

  /**
   * Restores deprovisioned 'exception - w/sponsor' accounts,
   * logging their old attribute values first.
   */
  public void fixExceptionWithSponsorsWeDeprovd() {
    try {
      List<FixExceptionRecord> recs = new ArrayList<FixExceptionRecord>();
      recs.add(new FixExceptionRecord( "xyz11", "abc21", "20130701", "xyz11@exchange.university.example" ));
      ds.persistentConnect();
      String[] oldAttrsToLog = {"cornelledutype", "edupersonprimaryaffiliation", "cornelledurecordstatus", "cornelleduproxy", "cornelledurenewaldt", "mailRoutingAddress"};
      for (FixExceptionRecord r : recs )
      {
        // record the old values
        PersonInfo currRec = ds.lookupSunOneAttributesByNetid( r.netid );
        // Builds a single log line of attribute:value pairs. A missing attribute appears as the
        // text null through string concatenation.
        String oldValues = "";
        for ( String attr : oldAttrsToLog ){
          oldValues += ";  "+attr+":"+currRec.get(attr);
        }
        l.info("Orig values - "+r.netid+" -"+oldValues);

        // this is the data that should be set
        ds.setSingleAttr( r.netid, "cornelledutype", "exception - w/sponsor" );
        ds.setSingleAttr( r.netid, "edupersonprimaryaffiliation", "exception" );
        ds.setSingleAttr( r.netid, "cornelledurecordstatus", "" );
        ds.setSingleAttr( r.netid, "cornelleduproxy", r.proxy ); 
        ds.setSingleAttr( r.netid, "cornelledurenewaldt", r.renewalDt ); 
        ds.setSingleAttr( r.netid, "mailRoutingAddress", r.mailRouting ); 
      }
    } catch ( Exception e ) {
      unexpectedException( e );
    } finally {
      if ( ds != null ) { ds.persistentClose(); }
    }
  }

  public void writeDirectoryTypeForTesting()
  {
    try {
      String netid = "xyz11";
      ds.setSingleAttr( netid, "cornelledutype", "alumni" );
      ds.setSingleAttr( netid, "edupersonprimaryaffiliation", "alumni" );
    } catch ( Exception e ){
      unexpectedException( e );
    }
  }
  
  /**
   * Change the user's FERPA flag and FERPA date to 
   * fixed values.
   */
  public void changeFerpaFlag() {
    try {
      String netid = "abc91";
      String newValue = "N";
      String newDate = "20130731";
      ds.setSingleAttr( netid, "cornelleduferpaelect", newValue );
      ds.setSingleAttr( netid, "cornelleduferpaelectdt", newDate);
    } catch ( Exception e ) {
      unexpectedException( e );
    }
  }

  /**
   * Blanks out the cornelleduproxy attribute of a non-exception account.
   */
  public void blankOutProxyOfNonException()
  {
    try {
      String netid = "abd11";
      ds.setSingleAttr( netid, "cornelleduproxy", "" );
    } catch ( Exception e ) {
      unexpectedException( e );
    }
  }
 
  /**
   * Test updating an entry's activation code
   */
  @Test
  public void writeActivationCodeNetId() 
  {
    String netid = "xyz11";
    String dummyNewCode = "12345678";

    // getting date as a string that i can use a comparator on, 
    // e.g. if (thisdate.compare(lowerbound) >= 0) { ok }

    try {
      // AssertionError is an Error, not an Exception, so a failed assertion below escapes the
      // catch and fails the test directly.
      PersonInfo origDsInfo = ds.lookupByNetid( netid );
      String origActivationCode = origDsInfo.get("cornelleduPIN");
      String origDate = origDsInfo.get("cornelleduPINCreationDt");
      l.info( "before: "+netid+" : "+origActivationCode+" : "+origDate);

      // Taken just before the write, while the top bracket is taken just after. The stored
      // creation date must fall between them.
      String dateBracketBottom = DirectoryServer.pinCreationDateFormat.format(new Date()); 

      // this is the actual test
      ds.writeActivationCodeNetId( netid, dummyNewCode );

      String dateBracketTop = DirectoryServer.pinCreationDateFormat.format(new Date()); 

      // now if i compare these dates it should work
      PersonInfo newDsInfo = ds.lookupByNetid( netid );
      String newActivationCode = newDsInfo.get("cornelleduPIN");
      String newDate = newDsInfo.get("cornelleduPINCreationDt");
      l.info( "after: "+netid+" : "+newActivationCode+" : "+newDate);
      Assert.assertEquals( dummyNewCode, newActivationCode );
      // Compared as strings, which works only if pinCreationDateFormat gives a fixed-width value
      // with the most significant field first. The >= and <= allow equal timestamps when the write
      // happens within the format's resolution.
      Assert.assertTrue( newDate.compareTo(dateBracketBottom) >= 0);
      Assert.assertTrue( newDate.compareTo(dateBracketTop) <= 0);

      // restore, check it was restored
      ds.setSingleAttr( netid, "cornelleduPIN", origActivationCode );
      ds.setSingleAttr( netid, "cornelleduPINCreationDt", origDate );
      PersonInfo afterAfterDsInfo = ds.lookupByNetid( netid );
      String afterAfterActivationCode = afterAfterDsInfo.get("cornelleduPIN");
      String afterAfterDate = afterAfterDsInfo.get("cornelleduPINCreationDt");
      l.info( "after after: "+netid+" : "+afterAfterActivationCode+" : "+afterAfterDate);
      Assert.assertEquals( origActivationCode, afterAfterActivationCode );
      Assert.assertEquals( origDate, afterAfterDate );
    } catch ( Exception e ) {
      unexpectedException( e );
    }
  }

  /**
   * Tests the full writeMailAndRoutingAttrs method,
   * then calls it with a subset of mail delivery options,
   * then clears them all, then restores the original values.
   */
  @Test
  public void writeMailAndRoutingAttrs() 
  {
    String netid, ext1, ext2, publ; // test cases
    netid = "xyz11";
    // The random suffixes keep a stale value from a previous run from satisfying the assertions
    // below.
    ext1 = "xyz11-ut-" + rng.nextInt() + "@example.com";
    ext2 = "xyz11-ut-" + rng.nextInt() + "@example.com";
    publ = "xyz11-ut-" + rng.nextInt() + "@university.example";
    try {
      // The connection is not closed in this method; tearDown calls persistentClose after all
      // tests.
      ds.persistentConnect();

      // store orig values
      PersonInfo origDsRec = ds.lookupByNetid( netid );

      l.info(origDsRec.allToString());

      try {
        // Test setting several delivery options
        ds.writeMailAndRoutingAttrs(netid, Arrays.asList("exchange", "cmail"), Arrays.asList(ext1, ext2), publ, true); 
        PersonInfo afterBig = ds.lookupByNetid( netid );
        // The two routing addresses are expected back as one comma-joined string, in the order
        // they were passed.
        Assert.assertEquals(ext1 + "," + ext2, afterBig.get("Email Routing"));
        Assert.assertEquals(2, afterBig.getMailDeliveryOptions().size());
        Assert.assertTrue(afterBig.getMailDeliveryOptions().contains("exchange"));
        Assert.assertTrue(afterBig.getMailDeliveryOptions().contains("cmail"));
        Assert.assertEquals(publ, afterBig.get("Email published"));

        // Test suppressing one option
        ds.writeMailAndRoutingAttrs(netid, Arrays.asList("exchange"), new ArrayList<String>(), publ, true); 
        PersonInfo afterExch = ds.lookupByNetid( netid );
        // An empty routing list is expected to read back as an empty string, not as a missing
        // value.
        Assert.assertEquals("", afterExch.get("Email Routing"));
        Assert.assertEquals(1, afterExch.getMailDeliveryOptions().size());
        Assert.assertTrue(afterExch.getMailDeliveryOptions().contains("exchange"));
        Assert.assertEquals(publ, afterExch.get("Email published"));

        // Test suppressing all options
        ds.writeMailAndRoutingAttrs(netid, new ArrayList<String>(), new ArrayList<String>(), "", true); 
        PersonInfo afterEmpty = ds.lookupByNetid( netid );
        Assert.assertEquals("", afterEmpty.get("Email Routing"));
        Assert.assertEquals(0, afterEmpty.getMailDeliveryOptions().size());
        Assert.assertEquals("", afterEmpty.get("Email published"));
      } finally {
        // restore the original values
        ds.writeMailAndRoutingAttrs(netid, origDsRec.getMailDeliveryOptions(), origDsRec.get("Email Routing"), origDsRec.get("Email published"), true);
        PersonInfo afterAfter = ds.lookupByNetid( netid );
        Assert.assertEquals( origDsRec.get("Email Routing"),     afterAfter.get("Email Routing")     );
        Assert.assertEquals( origDsRec.getMailDeliveryOptions().size(), afterAfter.getMailDeliveryOptions().size() );
        Assert.assertEquals( origDsRec.get("Email published"),   afterAfter.get("Email published")   );
      }
    } catch (Exception e) { unexpectedException(e);
    }
  }

  /**
   * Will check for combinations of cornelledumaildelivery and "mail" attribute
   */
  public void fixMailAttributeIfItsObviouslyWrong()
    throws NotFoundException, Exception 
  {
    String[] netids = {"xyz11"};
    // Each netid increments exactly one of the three counters, so their sum always equals
    // netids.length.
    int set = 0, alreadyHasMail = 0, deliveryIsBlank = 0;
    for (String netid: netids)
    {
      PersonInfo attrs = ds.lookupByNetid(netid);
      String oldMail = Common.noNulls(attrs.get("mail"));
      // Writes a mail value only when none is present and the entry has a cornelledumaildelivery
      // attribute; an existing mail value is never overwritten.
      if ("".equals(oldMail))
      {
        if (attrs.containsKey("cornelledumaildelivery"))
        {
          // The new address is built from the netid plus a fixed domain.
          ds.setSingleAttr(netid, "mail", netid+"@university.example");
          l.info(netid+"set mail attribute");
          set++;
        } else {
          l.info(netid+" - skipping, it does not have any maildelivery");
          deliveryIsBlank++;
        }
      } else {
        l.info(netid+" - skipping, it already has mail attribute: "+oldMail);
        alreadyHasMail++;
      }
    }
    l.info("total: "+netids.length+"; set:"+set+"; alreadyHasMail:"+alreadyHasMail+"; deliveryIsBlank:"+deliveryIsBlank);
  }

  public void jerryFigureOutMultiValuedAttrs() throws Exception
  {
    List<String> entitlements = new ArrayList<String>();
    // Writes an empty entitlement list for the entry.
    ds.writeEntitlements("xyz11", entitlements);
  }

  public DirectoryServer getInstanceAnonymousBind() throws BadConfigException {
    // Reads the same properties file as setUp but uses only the directory URL, so this client gets
    // no bind credentials and is put into anonymous mode.
    Config c = new Config("/unit-test.properties");
    String sDsUrl = c.getDsUrl();
    DirectoryServer ds = new DirectoryServer();
    ds.setLdapURL(sDsUrl);
    ds.setAnonymousBindMode();
    return ds;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // The null check makes repeated calls keep the existing shared client instead of building
    // another.
    if (ds == null)
    {
      c = new Config("/unit-test.properties");
      ds = new DirectoryServer(c);
      // Must run before any createFromDirectoryType call, so the factory is built from the same
      // properties as the client.
      Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());

      rng = new Random();
    }
  }

  @AfterClass
  public static void tearDown() {
    // Runs once after all tests in the class, closing whatever persistent connection the tests
    // left open.
    if (ds != null) ds.persistentClose();
  }

}
