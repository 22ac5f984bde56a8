/*
 * Exercises the ActiveDirectory data store against a live directory whose connection settings come
 * from /unit-test.properties. Every test method gets its own ActiveDirectory from
 * getActiveDirectoryInstance, calls one or a few operations with hard-coded ids, DNs, groups or
 * permits, and logs what comes back. Most tests pass when no exception escapes: a local flag turns
 * true only after the directory call returns, and any caught exception leaves it false for the
 * final assertion. Group tests bracket their work with persistentConnect and a persistentClose in
 * finally. Only methods annotated @Test are run by the JUnit runner; the rest are plain public
 * methods that do nothing unless called directly.
 */
package unit.test;

import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AffiliationFactory;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.ActiveDirectoryPasswordRejectedException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for ActiveDirectory data store class.
 */
public class ActiveDirectoryTest {

    // Logging
    private final Log l = LogFactory.getLog(this.getClass());

    /**
     * Calls setInfo with the value "1" and a fixed DN. The flag turns true only if setInfo returns
     * without throwing; any exception is logged and makes the closing assertTrue fail.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void writeInfo () {
        String sDn = "CN=OIT-usr01-doc,OU=Accounts,OU=DOC,DC=cornell,DC=edu";
        boolean bResult = false;
        ActiveDirectory ad = getActiveDirectoryInstance();

        try {
            ad.setInfo("1", sDn);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);

    }

    /**
     * A pure string check that never contacts the directory. It treats a DN as a service id only
     * when it sits under an OU named serviceids and does not contain "/admin".
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void isServiceIdOtherThanSlashAdmin () {
        String sDn = "CN=usr01/admin,OU=ServiceIDs,OU=Legacy,DC=mtroot1,DC=cornell,DC=edu";
        boolean bResult = false;

        try {
            // Lowercasing first makes both contains tests case-insensitive. The sample DN spells
            // "OU=ServiceIDs" in mixed case, so a match on "ou=serviceids" relies on this step.
            sDn = sDn.toLowerCase();
            if (sDn.contains("ou=serviceids") && !sDn.contains("/admin")) {
                bResult = true;
            }
            l.info(sDn);
            l.info(bResult);
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Plain substring test with no directory access. For "usr01/admin", contains("/admin") returns
     * true, and that becomes the result.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void isAdmin () {
        String sDn = "usr01/admin";
        boolean bResult = false;

        // Determine if admin
        try {
            l.info(sDn);
            bResult = sDn.contains("/admin");
            l.info(bResult);
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Builds a form of a DN in which every forward slash is preceded by a backslash. No directory
     * call is made, so the assertion only shows that the replace ran without throwing.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void escape () {
        String sDn = "CN=usr01/admin,OU=ServiceIDs,OU=Legacy,DC=mtroot1,DC=cornell,DC=edu";
        boolean bResult = false;

        // Escape slashes in the DN
        try {
            // The literal "\\/" is a backslash followed by a slash. For example,
            // "CN=usr01/admin,OU=..." becomes "CN=usr01\/admin,OU=...".
            sDn = sDn.replace("/","\\/");
            l.info(sDn);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Lists all DOC accounts for one netid, dumps each one, and logs its accountExpires date when
     * ad.hasExpirationDate reports that it has one. The test only logs the expiration result and
     * never asserts on it.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void hasExpirationDate () {

        // - - - - - - - - - -
        // USE THIS NETID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetIdDoc = "usr01";

        ArrayList<ActiveDirectoryInfo> alAdi = null;
        ActiveDirectory ad = getActiveDirectoryInstance();

        // Check each DOC objects (accounts)
        try {

            // An empty list skips the loop and still passes. A null list throws a
            // NullPointerException at the for-each, which is caught and fails the test.
            alAdi = ad.lookupDocAccountsAllByNetId(sNetIdDoc);
            for (ActiveDirectoryInfo adi : alAdi) {
                adi.dump();

                // Has expiration date?
                Date dt = adi.getAccountExpires();
                // The date comes from the entry just dumped, so each log line follows that
                // account's dump.
                if ( ad.hasExpirationDate(dt) ) {
                    l.info("Has expiration date: " + dt);
                }
                l.info(" ");
            }

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Calls writeAccountExpiresNever on the DN below. The test passes if the write returns without
     * an exception and does not read the value back.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void writeExpiresNever () {

        // - - - - - - - - - -
        // USE THIS DN
        // - - - - - - - - - -
        boolean bResult = false;
        String sDn = "CN=OIT-usr01-doc,OU=OtherIDs,OU=IDs,OU=OIT,OU=DelegatedObjects,DC=mtroot1,DC=cornell,DC=edu";

        ActiveDirectory ad = getActiveDirectoryInstance();

        // Write expiration value
        try {
            ad.writeAccountExpiresNever(sDn);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Disables the DOC account named by a full DN rather than by netid. Success means only that
     * disableEntryDoc did not throw.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void disableEntryDoc () {

        // - - - - - - - - - -
        // USE THIS DN
        // - - - - - - - - - -
        boolean bResult = false;
        String sDn = "CN=Test User Delegation,OU=Accounts,OU=DOC,DC=mtroot1,DC=cornell,DC=edu";

        ActiveDirectory ad = getActiveDirectoryInstance();

        // Disables the DOC account
        try {
            ad.disableEntryDoc(sDn);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Calls resetEntryDoc on a fixed DOC DN and passes when no exception is raised.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void resetEntryDoc () {

        // - - - - - - - - - -
        // USE THIS DN
        // - - - - - - - - - -
        boolean bResult = false;
        String sDn = "CN=CIT-usr03-doc,OU=OtherIDs,OU=IDs,OU=CIT-ENT,OU=DelegatedObjects,DC=cornell,DC=edu";

        ActiveDirectory ad = getActiveDirectoryInstance();

        // Resets the DOC account
        try {
            ad.resetEntryDoc(sDn);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Passes the DN, the UAC value and the password to setPwdAndCheckActivationForDocAccount
     * unchanged. The UAC goes in as the string "512", not as a number.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void setAdPwdAndCheckActivationForDocAccount () {

        // - - - - - - - - - -
        // USE THIS DN / UAC / PWD
        // - - - - - - - - - -
        boolean bResult = false;
        String sDn = "CN=CIT-usr02-doc,OU=DOCIDs,OU=IDs,OU=CIT-ENT,OU=DelegatedObjects,DC=mtroot1,DC=cornell,DC=edu";
        String sUac = "512";
        String sPwd = "";

        ActiveDirectory ad = getActiveDirectoryInstance();

        // Resets a password and checks activation
        try {
            ad.setPwdAndCheckActivationForDocAccount(sDn, sUac, sPwd);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Does the same lookup as hasExpirationDate but only dumps each entry. A blank log line
     * separates the accounts.
     */
    @Test
    public void lookupDocAccountAllByNetId () {

        // - - - - - - - - - -
        // USE THIS NETID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetIdDoc = "usr03";

        ArrayList<ActiveDirectoryInfo> alAdi = null;
        ActiveDirectory ad = getActiveDirectoryInstance();

        // Check each DOC objects (accounts)
        try {

            alAdi = ad.lookupDocAccountsAllByNetId(sNetIdDoc);
            for (ActiveDirectoryInfo adi : alAdi) {
                adi.dump();
                l.info(" ");
            }

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Logs each group name that listGroupsByNetId returns for the netid. An empty list still
     * passes.
     */
    @Test
    @SuppressWarnings({ "unused", "unchecked" })
    public void listGroupsByNetid () {

        // - - - - - - - - - -
        // USE THIS NETID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "usr02";
        
        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            // Get list of groups
            ArrayList<String> alGroups = dsAd.listGroupsByNetId(sNetId);
            for ( String sGroup : alGroups ) {
                l.info(sGroup);
            }

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Logs whether the permit exists but never asserts on it, so true and false both pass.
     * Exceptions are caught inside, so only the AssertionError from assertTrue can leave the
     * method.
     */
    @Test
    @SuppressWarnings({ "unused", "unchecked" })
    public void permitExist () throws Exception {

        // - - - - - - - - - -
        // USE THIS PERMIT
        // - - - - - - - - - -
        boolean bResult = false;
        String sPermit = "cu.student";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            boolean bIsAssigned = dsAd.permitExist(sPermit);
            l.info(sPermit + " exist: " + bIsAssigned);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);

        return;

    }

    /**
     * Same pattern as permitExist, applied to one netid and permit pair. The boolean is logged,
     * not checked.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void isPermitAssigned () {

        // - - - - - - - - - -
        // USE THESE NETID AND PERMIT
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "usr04";
        String sPermit = "CIT-IS-SF-PSROGrp";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            boolean bIsAssigned = dsAd.isPermitAssigned(sNetId, sPermit);
            l.info("Is " + sNetId + " assigned to " + sPermit + ": " + bIsAssigned);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);

        return;

    }

    /**
     * Changes directory state by adding the netid to the permit. The test passes whenever
     * addNetIdToPermit returns normally.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    @Test
    public void addNetIdToPermit () {

        // - - - - - - - - - -
        // USE THESE NETID AND PERMIT
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "usr05";
        String sPermit = "cit.news.post";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            dsAd.addNetIdToPermit(sNetId, sPermit);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);

        return;

    }

    /**
     * The reverse of addNetIdToPermit for a different netid and permit. It passes when the call
     * returns without throwing.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    @Test
    public void removeNetIdFromPermit () {

        // - - - - - - - - - -
        // USE THESE NETID AND PERMIT
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "tst20141118124403";
        String sPermit = "cu.employee";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            dsAd.removeNetIdFromPermit(sNetId, sPermit);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
        return;
    }

    /**
     * Enables the entry and then reads it back with getAdInfo. The read must come after the write
     * so the dump shows the state after the change.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void enableEntry () {

        // - - - - - - - - - -
        // USE THIS ID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app00-usr02";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            dsAd.enableEntry(sNetId);

            ActiveDirectoryInfo adi = dsAd.getAdInfo(sNetId);
            adi.dump();

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * The mirror of enableEntry: it disables the entry and dumps the record read after the change.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void disableEntry () {

        // - - - - - - - - - -
        // USE THIS ID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app00-usr02";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        ActiveDirectoryInfo adi;
        try {

            dsAd.disableEntry(sNetId);

            adi = dsAd.getAdInfo(sNetId);
            adi.dump();

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Dumps the entry before changing the password. If getAdInfo throws, setPassword is never
     * reached and the test fails.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void setPassword () {

        // - - - - - - - - - -
        // USE THIS ID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app12-usr01";
        String sPwd = "";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        ActiveDirectoryInfo adi;
        try {
            adi = dsAd.getAdInfo(sNetId);
            adi.dump();

            dsAd.setPassword(sNetId, sPwd);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Sets a password through setPwdAndCheckActivation and logs "Password set!" only when the call
     * returns.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    @Test
    public void setAdPwdAndCheckActivation () {

        // - - - - - - - - - -
        // USE THIS ID AND PASSWORD
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app00-usr02";
        String sPwd = "CHANGE_ME";
        // These assignments replace the first id and password, so only "app13-test1" and its
        // password reach the call.
        sNetId = "app13-test1";
        sPwd = "";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {
            dsAd.setPwdAndCheckActivation(sNetId, sPwd);

            bResult = true;
            l.info("Password set!");
        } catch (ActiveDirectoryPasswordRejectedException e) {
            l.error("ActiveDirectoryPasswordRejectedException: " + e);
        } catch (Exception e) {
            l.error("Exception: " + e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Creates an app-id entry from a netid, first name and last name. A repeat run against an
     * entry that already exists depends on how createEntryAppId handles that case.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    @Test
    public void createEntryAppId () {

        // - - - - - - - - - -
        // USE THESE IDs
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app00-usr02";
        String sFirst = "Firsttest";
        String sLast = "Lasttest";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {
            dsAd.createEntryAppId(sNetId, sFirst, sLast);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    @SuppressWarnings({ "unused", "unchecked" })
    public void createEntryNetId () {

        // - - - - - - - - - -
        // USE THESE IDs
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "app12-usr14";
        String sFirst = "Samplefirst";
        String sLast = "Samplelast";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {
            dsAd.createEntryNetId(sNetId, sFirst, sLast);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Unlike most tests here, this one checks content: it passes only when the returned CN equals
     * the netid, ignoring case. For example, "usr02" matches a CN of "USR02". A null from
     * getAdInfo throws at dump and fails the test.
     */
    @SuppressWarnings("unused")
    @Test
    public void getAdInfo () {

        // - - - - - - - - - -
        // USE THIS ID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "usr02";
        ActiveDirectoryInfo adi = null;

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {
            adi = dsAd.getAdInfo(sNetId);
            adi.dump();

            // CN should match the netid
            String sCn = sNetId;
            bResult = sCn.equalsIgnoreCase(adi.getCn());
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Deletes the entry for the netid, which removes state that other tests read.
     */
    @SuppressWarnings("unused")
    public void deleteEntry () {

        // - - - - - - - - - -
        // USE THIS ID
        // - - - - - - - - - -
        boolean bResult = false;
        String sNetId = "usr02";

        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            // Delete entry
            dsAd.deleteEntry(sNetId);

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Opens one persistent connection and deletes each listed legacy permit by CN, in order. The
     * first failure stops the loop, and unexpectedException fails the test.
     */
    public void deletePermit() {
        ActiveDirectory ad = null;
        try {
            // If construction fails, getActiveDirectoryInstance throws an AssertionError. That is
            // not an Exception, so the catch below is skipped, but finally still runs with ad
            // null, which is why it checks for null.
            ad = getActiveDirectoryInstance();
            ad.persistentConnect();
            for (String permit : Arrays.asList ("cit.ftp.get.corpsync","cit.LP.admin")) {
                l.info(permit);
                ad.deleteLegacyPermitByCn(permit);
            }
        } catch (Exception e) {
            unexpectedException(e);
        } finally {
            if (ad != null) ad.persistentClose();
        }
    }

    /**
     * Logs whether the account exists. The test passes for either answer and fails only on an
     * exception.
     */
    @Test
    @SuppressWarnings({ "unused", "unchecked" })
    public void accountExist () {

        // - - - - - - - - - -
        // USE THIS UPN
        // - - - - - - - - - -
        ActiveDirectory dsAd = getActiveDirectoryInstance();

        boolean bResult = false;
        String sNetId = "usr13";

        try {
            boolean bExist = dsAd.accountExist(sNetId);
            l.info(sNetId + " exists: " + bExist);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Passes the old and new passwords to changePasswordForAppId and asserts only that it returned
     * normally.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void changePassword () {

        // - - - - - - - - - -
        // USE THIS UPN
        // - - - - - - - - - -
        String sNetId = "app11-usr01";
        String sPwdOld = "";
        String sPwdNew = "";
        ActiveDirectory dsAd = getActiveDirectoryInstance();

        boolean bResult = false;
        try {
            dsAd.changePasswordForAppId(sNetId, sPwdOld, sPwdNew);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Logs the last-login Timestamp. A null value prints as "null" and still passes.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public void lookupLastLogin () {

        // - - - - - - - - - -
        // USE THIS UPN
        // - - - - - - - - - -
        String sNetId = "usr06";
        ActiveDirectory ad = getActiveDirectoryInstance();

        boolean bResult = false;
        try {
            Timestamp tsLastLogin = ad.lookupLastLoginTimeStamp(sNetId);
            l.info("Last AD login for " + sNetId + ": " + tsLastLogin);
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Looks up affiliations for several netids in sequence. An exception on one netid skips all
     * later ones, because the loop is inside the single try.
     */
    @Test
    @SuppressWarnings({ "unused", "unchecked" })
    public void lookupAffiliationsByNetid () {

        // - - - - - - - - - -
        // USE THESE NETIDS
        // - - - - - - - - - -
        ActiveDirectory ad = getActiveDirectoryInstance();
        String[] netids = {"usr02","usr07"};

        boolean bResult = false;
        try {
            for (String netid : netids) {
                l.info("lookup affiliations for: " + netid);
                PersonInfo pi = ad.lookupAffiliationsByNetid(netid);
                pi.dump();
            }
            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Builds a PersonInfo in memory holding staff and alumni affiliations. It then asks the store
     * to remove the permits tied to a staff role unless the person's existing roles still need
     * them.
     */
    @SuppressWarnings("unused")
    public void removePermitsForRoleUnlessOtherRolesNeedThem () {

        boolean bResult = false;
        ActiveDirectory dsAd = getActiveDirectoryInstance();

        try {

            AffiliationFactory af = Affiliation.getAffiliationFactory();

            //  make some person info
            PersonInfo pi = new PersonInfo ();
            pi.put("Netid","usr02");
            // The affiliations are made with createFromDirectoryType, the same way as the role
            // below, so both sides of the comparison come from one factory.
            pi.addAffiliation(af.createFromDirectoryType("staff"));
            pi.addAffiliation(af.createFromDirectoryType("alumni"));

            //  here's the role we'd like to remove permits for
            Affiliation roleToRemovePermitsFor =  af.createFromDirectoryType("staff");

            dsAd.removePermitsForRoleUnlessExistingRolesNeedThem(pi,roleToRemovePermitsFor,"usr02");

            bResult = true;
        } catch (Exception e) {
            l.error(e);
        }

        Assert.assertTrue(bResult);
        return;

    }

    /**
     * Uses the ByCn variant without opening a persistent connection first. A failure goes to
     * unexpectedException, which fails the test.
     */
    @SuppressWarnings({ "unused", "unused" })
    public void addNetidToPermit () {
        String netid = "app13-test3";
        String permit = "cu.applicant";
        try {
            ActiveDirectory ad = getActiveDirectoryInstance();
            ad.addNetidToPermitByCn(netid, permit);
            l.info("added netid ["+netid+"] to permit ["+permit+"]");
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Logs the bind id, URL, base and UPN suffix at debug level before connecting, so a failure
     * can be traced to its settings. The Assert.fail inside catch throws after the log, and
     * finally still closes the connection.
     */
    @Test
    public void testRemoveNetIdFromGroup() {
        ActiveDirectory ad = null;
        try {
            ad = getActiveDirectoryInstance();
            l.debug("ad connect as:" + ad.getBindId() + ":" + ad.getUrl() + ":" + ad.getBase() + ":" + ad.getUpnSuffix()  );
            ad.persistentConnect();
            String g = "cit.elp";
            ad.removeNetIdFromGroup("usr08", g);
        } catch (Exception e) {
            l.error("error talking to AD " + e);
            Assert.fail();
        } finally {
            if (ad != null) ad.persistentClose();
        }
    }

    /**
     * Covers three cases in order: the connection must open, adding to a group that does not exist
     * must fail with ActiveDirectoryAccountNotFoundException, and adding to a real group may
     * succeed or raise NamingException.
     */
    @Test
    public void testAddNetIdToGroup() {
        // ad is obtained outside the try. A construction failure throws before finally, so
        // persistentClose there never sees null.
        ActiveDirectory ad = getActiveDirectoryInstance();
        try {
            try {
                ad.persistentConnect();
            } catch (Exception e) {
                l.error("error talking to AD " + e);
                // The AssertionError thrown here is not caught by the later catch blocks because
                // they belong to other try statements. It leaves through the outer finally, which
                // closes the connection.
                Assert.fail();
            }
            String g = "xxxxcit.elp";
            try {
                ad.addNetIdToGroup("usr08", g);
                // Reaching this line means the bogus group was accepted. The AssertionError from
                // fail is an Error, so the catch (Exception) below does not swallow it.
                Assert.fail();
            } catch (ActiveDirectoryAccountNotFoundException e) {
                l.error("expected error on non existent group");
            } catch (Exception e) {
                l.error("unexpected error talking to ad" + e);
                Assert.fail();
            }
            g = "cit.elp";
            try {
                ad.addNetIdToGroup("usr08", g);
            } catch (NamingException e) {
                l.error("expected error membership already exists");
            } catch (Exception e) {
                l.error("error talking to AD " + e);
                Assert.fail();
            }
        } finally {
            ad.persistentClose();
        }
    }

    /**
     * Adds every listed netid to every listed group, with groups in the outer loop. With one of
     * each, exactly one add is made, and the first failure ends the run via unexpectedException.
     */
    public void manuallyAddNetidToSomeGroups() {
        ActiveDirectory ad = null;
        String[] netids = {"usr02"};
        String[] groups = {"rg.cuniv.student"};
        try {
            ad = getActiveDirectoryInstance();
            ad.persistentConnect();
            for (String group : groups) {
                for (String netid : netids) {
                    l.info("adding " + netid + " to group " + group + " ...");
                    ad.addNetIdToGroup(netid, group);
                }
            }
        } catch (Exception e) {
            unexpectedException(e);
        } finally {
            if (ad != null) ad.persistentClose();
        }
    }


    /**
     * Resolves four CNs to DNs and logs each one. Only the first is checked: success turns true
     * only when its DN exactly equals expectedDn0. This is a case-sensitive equals, so a DN with
     * different letter case fails.
     */
    @Test
    public void getDnForCn() {
        String[] cn = new String[] {"cit-idm-adfeed","usr09","cit.idm","ADProvLocalAdmins"};
        String expectedDn0 = "CN=cit-idm-adfeed,OU=OtherIDs,OU=IDs,OU=CIT-ENT,OU=DelegatedObjects,DC=cornell,DC=edu";
        boolean success = false;
        ActiveDirectory ad = null;
        try {
            ad = getActiveDirectoryInstance();
            l.debug("ad connect as:" + ad.getBindId() + ":" + ad.getUrl() + ":" + ad.getBase() + ":" + ad.getUpnSuffix()  );
            ad.persistentConnect();
            for (int i=0; i < cn.length; i++) {
                String dn = ad.getDnForCn(cn[i]);
                l.info("DN for cn: " + cn[i] + " is: " + dn);
                // A null DN for index 0 throws a NullPointerException here, which the catch turns
                // into Assert.fail. Null DNs for later indexes are just logged as "null".
                if (i == 0 && dn.equals(expectedDn0)) {
                    success = true;
                }
            }
            // This assertion sits inside the try, but its AssertionError is not an Exception, so
            // it passes straight through to finally without being logged by the catch.
            Assert.assertTrue(success);
        } catch (Exception e) {
            l.error("Error looking up DN for cn " + Arrays.toString(cn),e);
            Assert.fail();
        } finally {
            if (ad != null) ad.persistentClose();
        }
    }

    /**
     * Lists the members of two groups over one connection. The if/else separates an empty member
     * set from a non-empty one, and the count shows how many members were found.
     */
    @Test
    public void lookupMembersOfGroupByCn() {
        String cn = "cit.idm";

        int memberCnt = 0;
        ActiveDirectory ad = null;
        try {
            ad = getActiveDirectoryInstance();
            ad.persistentConnect();
            l.info("Looking up members of group " + cn);
            Set<String> members = ad.lookupMembersOfGroupByCn(cn);
            Iterator<String> it = members.iterator();
            if (it.hasNext()) {
                while (it.hasNext()) {
                    l.info("Group " + cn + " contains member " + it.next());
                    memberCnt++;
                }
            } else {
                l.info("Group " + cn + " exists but has no members.");
            }
            l.info("Group " + cn + " contains " + memberCnt + " members");

            // Reusing cn means the failure message in the catch names whichever group was being
            // processed when the exception happened.
            cn = "CIT-outgoing-cu.affiliate.bti";

            // The counter must be reset, or the second total would include the first group's
            // members.
            memberCnt = 0;
            l.info("Looking up members of group " + cn);
            members = ad.lookupMembersOfGroupByCn(cn);
            it = members.iterator();
            if (it.hasNext()) {
                while (it.hasNext()) {
                    l.info("Group " + cn + " contains member " + it.next());
                    memberCnt++;
                }
            } else {
                l.info("Group " + cn + " exists but has no members.");
            }
            l.info("Group " + cn + " contains " + memberCnt + " members");
        } catch (Exception e) {
            l.error("Test threw exception",e);
            Assert.fail("Error retrieving members of group for cn: " + cn + ": "+e);
        } finally {
            if (ad != null) ad.persistentClose();
        }
    }

    /**
     * ok starts true and turns false only on an exception. The assertion comes after finally, so
     * the connection is already closed when the test fails.
     */
    @Test
    public void addToADFSDeny() {
        boolean ok = true;
        ActiveDirectory ad = null;
        try {
            ad = getActiveDirectoryInstance();
            ad.persistentConnect();
            String netid = "usr09";
            l.info("Adding " + netid + " to CIT-IDM-DeprovisionStaging");
            ad.addNetIdToGroup(netid,"CIT-IDM-DeprovisionStaging");
        } catch (Exception e) {
            l.error("Test threw exception",e);
            ok = false;
       } finally {
            if (ad != null) ad.persistentClose();
        }
        Assert.assertTrue(ok);
    }

    /**
     * The counterpart of addToADFSDeny: it removes a netid from the same group with the same
     * close-then-assert order.
     */
    @Test
    public void removeFromADFSDeny() {
        boolean ok = true;
        ActiveDirectory ad = null;
        try {
            String netid = "usr10";
            ad = getActiveDirectoryInstance();
            ad.persistentConnect();
            l.info("Removing " + netid + " from " + "CIT-IDM-DeprovisionStaging");
            ad.removeNetIdFromGroup(netid,"CIT-IDM-DeprovisionStaging");
        } catch (Exception e) {
            l.error("Test threw exception",e);
            ok = false;
       } finally {
            if (ad != null) ad.persistentClose();
        }
        Assert.assertTrue(ok);
    }

    /**
     * Empties every group whose CN matches the wildcard pattern rg.*.outbound. It first reads all
     * matching group DNs from the search, then lists each group's members by full DN and removes
     * them one by one.
     */
    public void manuallyEmptyOutObsoleteOutboundGroups() throws Exception {
        Set<String> outboundRefGroupDns = new TreeSet<String>();

        ActiveDirectory ad = getActiveDirectoryInstance();
        // Connecting happens before the try, so a failed connect throws without reaching the
        // finally that closes the connection.
        ad.persistentConnect();
        NamingEnumeration<SearchResult> list = null;
        try {
            String[] attrsToLookup = {"member"};
            list =  ad.search("cn=rg.*.outbound", attrsToLookup);

            while (list.hasMoreElements()) {
                SearchResult res = list.nextElement();
                // getNameInNamespace gives the full DN, which lookupMembersOfGroupByFullDn needs.
                // The TreeSet sorts the DNs and drops duplicates, so each group is processed once
                // in DN order.
                outboundRefGroupDns.add(res.getNameInNamespace() );
            }

            // The search enumeration has been fully read into the set before any membership is
            // removed.
            for ( String outboundGroupDn : outboundRefGroupDns ) {
                Set<String> currentMembers = ad.lookupMembersOfGroupByFullDn(outboundGroupDn);
                for ( String netidCn : currentMembers) {
                    l.info("remove from group " + outboundGroupDn + ": " + netidCn);
                    ad.removeNetidFromGroupByGroupDn(netidCn, outboundGroupDn);
                }
            }
        } finally {
            // The nested finally runs persistentClose even if closing the enumeration throws.
            try {
                if (list != null) list.close();
            } finally {
                ad.persistentClose();
            }
        }
    }

    /**
     * Calls changePwdAndCheckActivation with a netid, an old password and a new password, and lets
     * any exception propagate to the caller.
     */
    @SuppressWarnings("null")
    public void changePwdAndCheckActivation() throws Exception {
        ActiveDirectory ad = getActiveDirectoryInstance();
        String netid = "";
        String oldPwd = "";
        String newPwd = "";
        ad.changePwdAndCheckActivation(netid, oldPwd,newPwd);
    }

    /**
     * Adds one netid to a run of numbered groups named rg.fake-usr02-test-N, over a persistent
     * connection.
     */
    public void makeABunchOfGroupsAndAddJerryToIt() throws Exception {
        ActiveDirectory ad = getActiveDirectoryInstance();
        ad.persistentConnect();
        String base = RefGroupUtils.refGroupBase;
        int startAt = 1000;
        int howMany = 300;
        String netid = "usr11";
        // The test uses seq before it is incremented, so seq=1000 passes and names group 1001. The
        // last pass has seq=1299 and names group 1300. That gives 300 groups numbered 1001 to
        // 1300.
        for (int seq=startAt; seq++ < startAt+howMany; ) {
            String groupName = "rg.fake-usr02-test-"+seq;
            l.debug(groupName);
            ad.addNetIdToGroup(netid,groupName);
        }
    }

    /**
     * Delegates to removeAllEmployeeRefGroupsByNetid for one netid and lets any exception reach
     * the caller.
     */
    public void manuallyRemoveAllEmployeeRefGroups() throws Exception {
        ActiveDirectory ad = getActiveDirectoryInstance();
        String netid = "usr12";
        ad.removeAllEmployeeRefGroupsByNetid(netid);
    }

    /**
     * Logs the exception with its stack trace and then fails. Assert.fail throws AssertionError,
     * which is not an Exception: it escapes the caller's catch (Exception) blocks, while the
     * caller's finally still runs.
     */
    private void unexpectedException(Exception e) {
        l.error("unexpected exception: "+e,e);
        Assert.fail("fail because of unexpected exception: "+e);
    }

    /**
     * Each call builds a new Config and a new ActiveDirectory, so tests share no connection or
     * state. If the constructor throws, Assert.fail throws, so this method never returns null.
     */
    public ActiveDirectory getActiveDirectoryInstance() {
        Config c = new Config("/unit-test.properties");
        ActiveDirectory dsAd = null;
        try {
            dsAd = new ActiveDirectory(c);
        } catch (Exception e) {
            Assert.fail("error initializing AD: "+e);
        }
        return dsAd;
    }



}
