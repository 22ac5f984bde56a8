/*
 * Checks LdapDB connectivity and entry retrieval with settings from unit-test.properties. It
 * compares a default instance with one whose URL has an organization suffix appended, and both
 * must resolve the same entry. An instance built with no properties must fail to ping.
 * searchPeopleOU chains its connect, search and compare stages through an ok flag, so a failed
 * stage skips the later ones, while both connections are still closed before the final assertion.
 */
package unit.test;

import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.junit.Assert;
import org.junit.Test;

public class LdapDbTest extends TestCase {

  @Test
  public void ping() {
    try {
      LdapDB ldap = getInstance();
      l.info("ldap.ping(): " + ldap.ping());
      LdapDB ldapWithOuInUrl = getInstanceWithOuInUrl();
      l.info("ldapWithOuInUrl.ping(): " + ldapWithOuInUrl.ping());
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void pingBadConnection() {
    try {
      LdapDB ldap = getBadInstance();
      try {
        // If ping returns, Assert.fail throws an AssertionError, which is an Error rather than an
        // Exception, so the inner catch does not swallow it and the test fails.
        l.error("ldap.ping(): " + ldap.ping()); // should be unreachable!
        Assert.fail("did not get expected exception");
      } catch (Exception e) {
        l.info("correctly got exception: " + e);
      }
    } catch (Exception e) {
      unexpectedException(e);
    }
  }

  @Test
  public void searchPeopleOU() {
    boolean ok = true;
    String uid = "jkl78";
    LdapDB ldap = getInstance();
    LdapDB ldapWithOuInUrl = getInstanceWithOuInUrl();
    Attributes attrs = null;
    Attributes attrsWithOuInUrl = null;

    ldap.setSearchBase(",o=Example%20Org,c=US");
    ldap.setSearchBase(DirectoryAttributes.getPeopleSearchBase());
    l.info("ldap search base is " + ldap.getSearchBase());
    try {
      ldap.persistentConnect();
      l.info("ldap.ping(): " + ldap.ping());
      ldapWithOuInUrl.persistentConnect();
      l.info("ldapWithOuInUrl.ping(): " + ldapWithOuInUrl.ping());
    } catch (Exception e) {
      l.error("LdapDB.persistentConnect failed", e);
      ok = false;
    }
    if (ok) {
      try {
        // The key is built once by ldap and reused for ldapWithOuInUrl, so the two searches differ
        // only in their URL.
        String key = ldap.generateUIDKey(uid);
        l.info("Searching for key " + key);
        attrs = ldap.getEntry(key);
        attrsWithOuInUrl = ldapWithOuInUrl.getEntry(key);
      } catch (NamingException e) {
        l.error("Failed to retrieve Directory entry for " + uid);
        ok = false;
      }
    }
    if (ok) {
      String netID = ldap.getAttributeValue(attrs, "cornelledunetid");
      // ok is reassigned here and then combined with && below, so both instances must return the
      // uid; a missing attribute gives false, because uid.equals(null) is false.
      ok = uid.equals(netID);
      l.info("NetID for uid " + uid + " is " + netID);
      netID = ldapWithOuInUrl.getAttributeValue(attrsWithOuInUrl, "cornelledunetid");
      ok = ok && uid.equals(netID);
      l.info("ldapWithOuInUrl: NetID for uid " + uid + " is " + netID);
    }
    // Both connections are closed before the assertion, so a failed check still releases them.
    ldap.persistentClose();
    ldapWithOuInUrl.persistentClose();
    Assert.assertTrue(ok);
  }

  private LdapDB getInstance() {
    Config c = new Config("/unit-test.properties");
    LdapDB ldap = new LdapDB(c.getProperties());
    return ldap;
  }

  private LdapDB getBadInstance() {
    return new LdapDB(); // no properties set
  }

  private LdapDB getInstanceWithOuInUrl() {
    Config c = new Config("/unit-test.properties");
    LdapDB ldap = new LdapDB(c.getProperties());
    // The suffix is appended after the configured URL, with %20 as the percent-encoded space that
    // LDAP URLs require.
    ldap.setLdapURL(ldap.getLdapURL() + "/o=Example%20Org,c=US");
    return ldap;
  }
}
