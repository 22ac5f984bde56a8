/*
 * Integration tests that drive an IdmDatastoreSyncer against the provisioning database, directory
 * and group stores set up from the unit-test properties, then read each store back to check what
 * was written. One syncer, created and connected in setUpInstance before any test and closed in
 * tearDown, is shared by every method. A data-of-record lookup is created on first use by
 * getLookupInstance and closed in tearDown as well. Most tests build an in-memory PersonInfo with
 * the mock builders, or re-read an account from the data of record, pass it to a syncer write, and
 * compare the provisioning record, the directory attributes and the group list. Tests that change
 * the shared test account put it back afterwards, usually by resyncing from the data of record in
 * a finally block.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdmDatastoreSyncerTest extends TestCase {

    /**
     * Passed as the requester argument to the syncer calls in this class, so the changes these
     * tests make carry this one requester value.
     */
    private static final String netidMakingThisRequest = "unittest";

    /**
     * The account that most tests read, overwrite and restore; the mock builders also put it in
     * the "Netid" field, so mock syncs land on this account.
     */
    private static final String netidToUseForTesting = "xy123";
    /**
     * Two comma-separated addresses; the tests expect this exact string back from both the
     * provisioning record and the directory's routing attribute, so both stores must keep the
     * order and separator as given.
     */
    private static final String mailRoutingForTests = "xy123@exchange.university.example,test.routing@mail.example";

    /**
     * Stays null until setUpInstance runs, so only code that runs after class setup may call it.
     */
    private static Random rng = null;

    /**
     * Reads the test account's provisioning record and writes it straight back, which exercises
     * the write path without changing any field.
     */
    public void manuallyWriteSameProvisioningRecordByNetid() {
        String netid = netidToUseForTesting;
        try {
            ProvisioningRecord rec = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            syncer.getIdmDbForTestingOnly().writeProvisioningRecord(rec); // re-write in-place
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Pulls the test account from the data of record and runs an additive sync; the test passes
     * when no exception reaches the catch.
     */
    @Test
    public void manuallyResyncSomebodyByNetid() {
        String netid = netidToUseForTesting;
        try {
            resyncThisGuyFromDoR(netid);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Resyncs the accounts in array order; the first exception ends the loop, so accounts after it
     * are not attempted.
     */
    @Test
    public void manuallyResyncBunchOfGuys() {
        final String[] netids = {"xy123","ab1","cd2","ef3","gh4","ij5"};
        try {
            for (String netid : netids) {
                resyncThisGuyFromDoR(netid);
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Shared restore step: fetches the current data of record for the netid and pushes it through
     * the additive sync, so the stores return to what the data of record says. Several tests call
     * it in finally blocks to undo their own writes; it throws rather than catching, so each
     * caller decides how a failure is reported.
     */
    private void resyncThisGuyFromDoR(String netid) throws Exception {
        PersonDataOfRecordLookup lookup = getLookupInstance();
        PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
        syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
    }

    public void manuallyResyncThisGuyFromDoRButMessWithDataFirst() throws Exception {
        PersonDataOfRecordLookup lookup = getLookupInstance();
        String netid = "tst20141118124403";
        PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
        // The Emplid is replaced in memory after the lookup and before the sync, so the stores
        // receive an id that differs from the data of record.
        pi.put("Emplid", "9111803");
        syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
    }

    public void manuallyCleanUp() throws Exception {
        String netid = "tst20141118124403";
        // Puts the named account into cleanup status; the setCleanupStatusByNetid test below shows
        // which fields that clears.
        syncer.setCleanupStatusByNetid(netid, netidMakingThisRequest);
    }
    public void manuallyWipeOutMailRouting() throws Exception {
        String netid = "tst20141118124403";
        // Two empty lists mean no delivery options and no routing addresses; the
        // writeMailRoutingByNetid test expects this combination to blank the routing, the contacts
        // and the published address.
        syncer.writeMailRoutingByNetid(netid, new ArrayList<String>(), new ArrayList<String>(), netidMakingThisRequest, false);
    }
    public void manuallyWriteMailRouting() throws Exception {
        String netid = "tst20141118124403";
        // A single delivery option with an empty routing string, the same shape that the
        // writeMailRoutingByNetid test expects to leave routing empty.
        syncer.writeMailRoutingByNetid(netid, Arrays.asList("exchange"), "",netidMakingThisRequest,false);
    }

    public void manuallychangeRoutingOnMailTeamTestAccounts() throws Exception {
        // A TreeMap keeps the netids sorted, so the accounts are rewritten from routetest01
        // upward.
        Map<String,String> newRouting = new TreeMap<String,String>();
        newRouting.put("routetest01", "routing07@mail.example,routing08@mail.example");
        newRouting.put("routetest02", "routing06@mail.example");
        newRouting.put("routetest03", "routing05@mail.example");
        newRouting.put("routetest04", "routing04@mail.example");
        newRouting.put("routetest05", "routing03@mail.example");
        newRouting.put("routetest06", "routing02@mail.example");
        newRouting.put("routetest07",  "routing-testing@mail.example");
        newRouting.put("routetest08", "routing09@mail.example");
        newRouting.put("routetest09", "routing10@mail.example");
        for (Map.Entry<String,String> pair : newRouting.entrySet()) {
            String netid = pair.getKey();
            String routing = pair.getValue();
            // The account's current delivery options are read and passed back unchanged, so only
            // the routing list changes for each account.
            Collection<String> mailDeliveryOptions = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            syncer.writeMailRoutingByNetid(netid, mailDeliveryOptions, routing, netidMakingThisRequest, true);
        }
    }

    public void manuallyRemoveAffiliation() throws Exception {
        Affiliation affilToRemove = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
        PersonDataOfRecordLookup lookup = getLookupInstance();
        String[] netids = {
            "kl6"
        };
        // Each netid has its own try, so a failed lookup or removal is reported and the loop goes
        // on to the next netid.
        for (String netid : netids) {
            try {
                PersonInfo pi = lookup.lookupPersonInfoByNetid(netid);
                syncer.removeAffiliation(pi, affilToRemove, netidMakingThisRequest);
            } catch (Exception ex) {
                l.error("while removing affilaition for netid " + netid + " -- " + ex, ex);
            }
        }
    }

    public void testCreationAndAddDeleteOfRefGroups_neverRunThisInProd() throws Exception {
        String netid = "xy123";
        PersonDataOfRecordLookup lookup = getLookupInstance();
        ActiveDirectory ad = syncer.getAdForTestingOnly();

        // The resync comes first, so the starting group set reflects the current data of record
        // rather than leftovers from an earlier test.
        resyncThisGuyFromDoR(netid);
        Set<String> employeeRefGroupsOrig = ad.lookupEmployeeRefGroupDnsByNetid(netid);
        // The later steps need at least one ref group to pick and delete; this check demands at
        // least one.
        Assert.assertTrue(employeeRefGroupsOrig.size() > 0);
        PersonInfo dorRemoveJobs = lookup.lookupPersonInfoByNetid(netid);
        // An empty Jobs attribute replaces whatever jobs the data of record had. The next
        // assertion expects the sync to drop every employee ref group, unlike an empty
        // Affiliations attribute in additiveSyncIdmDataStores, which leaves the type and groups in
        // place.
        dorRemoveJobs.put("Jobs", new Attribute());
        syncer.additiveSyncIdmDataStores(dorRemoveJobs, netidMakingThisRequest);
        Set<String> employeeRefGroupsNoJobs = ad.lookupEmployeeRefGroupDnsByNetid(netid);
        Assert.assertEquals(0, employeeRefGroupsNoJobs.size());

        String findRefGroupDnToDelete = null;
        Set<String> refGroupToDeleteOrigMembers = null;
        // Picks the original group with the fewest members and keeps the earlier one on a tie. For
        // sizes 5, 2 and 7, the first group is taken because nothing is chosen yet, the second
        // replaces it since 2 < 5, and the third is skipped, so the two-member group is deleted.
        // Its member set is saved for the restore in finally.
        for (String refGroupDn : employeeRefGroupsOrig) {
            Set<String> members = ad.lookupMembersOfGroupByFullDn(refGroupDn);
            if ((findRefGroupDnToDelete == null) || (members.size() < refGroupToDeleteOrigMembers.size())) {
                findRefGroupDnToDelete = refGroupDn;
                refGroupToDeleteOrigMembers = members;
            }
        }
        // Guard before anything destructive: the chosen DN must contain this component, otherwise
        // the test stops here and no group is deleted.
        Assert.assertTrue(findRefGroupDnToDelete.contains(",dc=mtroot1,"));
        try {
            l.info("deleting ref group: " + findRefGroupDnToDelete + " with members: " + refGroupToDeleteOrigMembers.size());
            ad.delete(findRefGroupDnToDelete);
            // The resync is expected to recreate the deleted group and put the account back in it,
            // so the set afterwards must equal the set recorded before any change.
            resyncThisGuyFromDoR(netid);
            Set<String> employeeRefGroupsAfterRestore = ad.lookupEmployeeRefGroupDnsByNetid(netid);
            Assert.assertEquals(employeeRefGroupsOrig, employeeRefGroupsAfterRestore);
        } finally {
            l.info("attempting to restore ref group to original membership: " + findRefGroupDnToDelete + ": " + refGroupToDeleteOrigMembers);
            for (String netidToAdd : refGroupToDeleteOrigMembers) {
                l.info("adding netid to group (" + netidToAdd + "," + findRefGroupDnToDelete + ")");
                ad.addNetidToGroupByGroupDn(netidToAdd, findRefGroupDnToDelete);
            }
        }
    }

    /**
     * Syncs the mock staff account and checks the provisioning record, the directory and the
     * groups. It then syncs again with Affiliations emptied and expects every value unchanged,
     * since an additive sync is expected to keep what the input merely omits.
     */
    @Test
    public void additiveSyncIdmDataStores() {
        try {
            PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
            ProvisioningRecord pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            // The state "MB", the staff type and the empty record status all come straight from
            // the mock, so these lines confirm that the sync copies them as given.
            Assert.assertEquals("MB", pr.getExchange_state());
            Assert.assertEquals(mailRoutingForTests, pr.getMailRouting());
            Assert.assertEquals("staff", pr.getDir_type());
            Assert.assertEquals("", pr.getDirRecordStatus());

            PersonInfo sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            Assert.assertEquals(mailRoutingForTests, sunoneRec.get("mailRoutingAddress"));
            Assert.assertEquals("staff", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("", sunoneRec.get("cornelledurecordstatus"));

            // The staff mock is expected to give membership in cu.employee.
            List<String> permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(true, permits.contains("cu.employee"));

            // Replacing Affiliations with an empty Attribute leaves pi with no affiliation. The
            // assertions below repeat the ones above, showing that the additive sync kept the
            // earlier type, routing and group.
            pi.put("Affiliations", new Attribute());
            syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
            pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            Assert.assertEquals("MB", pr.getExchange_state());
            Assert.assertEquals(mailRoutingForTests, pr.getMailRouting());
            Assert.assertEquals("staff", pr.getDir_type());
            Assert.assertEquals("", pr.getDirRecordStatus());
            sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            Assert.assertEquals(mailRoutingForTests, sunoneRec.get("mailRoutingAddress"));
            Assert.assertEquals("staff", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("", sunoneRec.get("cornelledurecordstatus"));
            permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(true, permits.contains("cu.employee"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Removing the mock's only affiliation is expected to strip the account: record status "CS",
     * empty routing and type, getExchange_state "NO", and no cu.employee membership.
     */
    @Test
    public void syncIdmDataStoresWithTypeDemotionAndMailboxDemotion_NO() {
        try {
            PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            // The primary affiliation is captured before syncing because it is the one removed
            // later.
            Affiliation affil = pi.getPrimaryAffiliation();
            syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
            ProvisioningRecord pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            Assert.assertEquals("MB", pr.getExchange_state());
            Assert.assertEquals(mailRoutingForTests, pr.getMailRouting());
            Assert.assertEquals("staff", pr.getDir_type());
            Assert.assertEquals("", pr.getDirRecordStatus());

            PersonInfo sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            Assert.assertEquals(mailRoutingForTests, sunoneRec.get("mailRoutingAddress"));
            Assert.assertEquals("staff", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("", sunoneRec.get("cornelledurecordstatus"));

            List<String> permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(true, permits.contains("cu.employee"));

            // With staff as the only affiliation, the removal leaves nothing to fall back on; the
            // expected values below describe that fully removed case.
            syncer.removeAffiliation(pi, affil, netidMakingThisRequest);
            pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            Assert.assertEquals("CS", pr.getDirRecordStatus());
            Assert.assertEquals("", pr.getMailRouting());
            Assert.assertEquals("", pr.getDir_type());
            Assert.assertEquals("NO", pr.getExchange_state());

            sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            Assert.assertEquals("", sunoneRec.get("mailRoutingAddress"));
            Assert.assertEquals("", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("CS", sunoneRec.get("cornelledurecordstatus"));

            permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(false, permits.contains("cu.employee"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Same removal as the _NO test, except that an alumni affiliation is added first, so the
     * account still has one afterwards.
     */
    @Test
    public void syncIdmDataStoresWithTypeDemotionAndMailboxDemotion_ME() {
        try {
            PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            pi.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("alumni"));
            // Staff stays primary after alumni is added, as the "staff" assertions below confirm,
            // so staff is what removeAffiliation takes away.
            Affiliation affil = pi.getPrimaryAffiliation();
            syncer.additiveSyncIdmDataStores(pi, netidMakingThisRequest);
            ProvisioningRecord pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            Assert.assertEquals("MB", pr.getExchange_state());
            Assert.assertEquals(mailRoutingForTests, pr.getMailRouting());
            Assert.assertEquals("staff", pr.getDir_type());
            Assert.assertEquals("", pr.getDirRecordStatus());

            PersonInfo sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            Assert.assertEquals(mailRoutingForTests, sunoneRec.get("mailRoutingAddress"));
            Assert.assertEquals("staff", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("", sunoneRec.get("cornelledurecordstatus"));

            List<String> permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(true, permits.contains("cu.employee"));

            syncer.removeAffiliation(pi, affil, netidMakingThisRequest);
            pr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, pr.getNetID());
            // With alumni remaining, the account is expected to get state "ME" and type alumni,
            // keep a non-blank routing value and still lose cu.employee.
            Assert.assertEquals("ME", pr.getExchange_state());
            Assert.assertEquals("alumni", pr.getDir_type());
            Assert.assertEquals("", pr.getDirRecordStatus());

            sunoneRec = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netidToUseForTesting);
            Assert.assertEquals(netidToUseForTesting, sunoneRec.get("uid"));
            // Only some non-blank routing is required here; it is not compared with
            // mailRoutingForTests.
            Assert.assertEquals(true, (sunoneRec.get("mailRoutingAddress").trim().length() > 0));
            Assert.assertEquals("alumni", sunoneRec.get("cornelledutype"));
            Assert.assertEquals("", sunoneRec.get("cornelledurecordstatus"));

            permits = syncer.getAdForTestingOnly().listGroupsByNetId(netidToUseForTesting);
            Assert.assertEquals(false, permits.contains("cu.employee"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Walks the test account through four routing setups and checks the directory, the
     * provisioning record, the contact addresses and the delivery options after each one. It then
     * writes back the values captured at the start.
     */
    @Test
    public void writeMailRoutingByNetid() {
        try {
            final String netid = netidToUseForTesting;
            // The original state from all four sources is captured before any write; the last step
            // uses origMdo and the original "Email Routing" value to restore, and the original
            // counts to compare.
            final ProvisioningRecord origPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final PersonInfo origDsRec = syncer.getDsForTestingOnly().lookupByNetid(netid);
            final List<String> origContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            final List<String> origMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));

            final String ext1 = netid + "-ut-" + rng.nextInt() + "@example.com";
            final String ext2 = netid + "-ut-" + rng.nextInt() + "@example.com";
            final String publ = netid + "@university.example";
            final String cmail = netid + "@cmail.university.example";

            l.info(origDsRec.allToString());
            l.info(origMdo);

            // Two delivery options plus two external addresses. The expected routing is the
            // external addresses in the given order followed by the cmail address. The stored
            // options gain "mailforwarding", so two options given become three stored.
            syncer.writeMailRoutingByNetid(netid, Arrays.asList("exchange","cmail"), Arrays.asList(ext1,ext2), netidMakingThisRequest, true);
            final PersonInfo afterBig = syncer.getDsForTestingOnly().lookupByNetid(netid);
            Assert.assertEquals(ext1+","+ext2+","+cmail, afterBig.get("Email Routing"));
            Assert.assertEquals(3, afterBig.getMailDeliveryOptions().size());
            Assert.assertTrue(afterBig.getMailDeliveryOptions().contains("exchange"));
            Assert.assertTrue(afterBig.getMailDeliveryOptions().contains("cmail"));
            Assert.assertTrue(afterBig.getMailDeliveryOptions().contains("mailforwarding"));
            Assert.assertEquals(publ, afterBig.get("Email published"));
            final ProvisioningRecord afterBigPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final List<String> afterBigContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            l.info("afterBigContacts: " + afterBigContacts);
            final List<String> afterBigMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            Assert.assertEquals(ext1+","+ext2+","+cmail, afterBigPr.getMailRouting());
            // getExchange_state is checked to stay "MB" after the routing change.
            Assert.assertEquals("MB", afterBigPr.getExchange_state());
            // The contacts mirror the routing list, with one entry per address, so there are three
            // here.
            Assert.assertEquals(3, afterBigContacts.size());
            Assert.assertTrue(afterBigContacts.contains(ext1));
            Assert.assertTrue(afterBigContacts.contains(ext2));
            Assert.assertTrue(afterBigContacts.contains(cmail));
            Assert.assertEquals(3, afterBigMdo.size());
            Assert.assertTrue(afterBigMdo.contains("exchange"));
            Assert.assertTrue(afterBigMdo.contains("cmail"));
            Assert.assertTrue(afterBigMdo.contains("mailforwarding"));

            // One delivery option and no external addresses: the test expects empty routing, no
            // contacts and a single stored option, while the published address stays set.
            syncer.writeMailRoutingByNetid(netid, Arrays.asList("exchange"), new ArrayList<String>(), netidMakingThisRequest, true);
            final PersonInfo afterExch = syncer.getDsForTestingOnly().lookupByNetid(netid);
            Assert.assertEquals("", afterExch.get("Email Routing"));
            Assert.assertEquals(1, afterExch.getMailDeliveryOptions().size());
            Assert.assertTrue(afterExch.getMailDeliveryOptions().contains("exchange"));
            Assert.assertEquals(publ, afterExch.get("Email published"));
            final ProvisioningRecord afterExchPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final List<String> afterExchContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            final List<String> afterExchMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            Assert.assertEquals("", afterExchPr.getMailRouting());
            Assert.assertEquals("MB", afterExchPr.getExchange_state());
            Assert.assertEquals(0, afterExchContacts.size());
            Assert.assertEquals(1, afterExchMdo.size());
            Assert.assertTrue(afterExchMdo.contains("exchange"));

            // With cmail alone, the routing holds only the cmail address, which also becomes the
            // single contact.
            syncer.writeMailRoutingByNetid(netid, Arrays.asList("cmail"), new ArrayList<String>(), netidMakingThisRequest, true);
            final PersonInfo afterCmail = syncer.getDsForTestingOnly().lookupByNetid(netid);
            Assert.assertEquals(cmail, afterCmail.get("Email Routing"));
            Assert.assertEquals(1, afterCmail.getMailDeliveryOptions().size());
            Assert.assertTrue(afterCmail.getMailDeliveryOptions().contains("cmail"));
            Assert.assertEquals(publ, afterCmail.get("Email published"));
            final ProvisioningRecord afterCmailPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final List<String> afterCmailContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            final List<String> afterCmailMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            Assert.assertEquals(cmail, afterCmailPr.getMailRouting());
            Assert.assertEquals(1, afterCmailContacts.size());
            Assert.assertTrue(afterCmailContacts.contains(cmail));
            Assert.assertEquals(1, afterCmailMdo.size());
            Assert.assertTrue(afterCmailMdo.contains("cmail"));

            // With no options at all, even the published address is expected to become empty; this
            // is the only step that clears it.
            syncer.writeMailRoutingByNetid(netid, new ArrayList<String>(), new ArrayList<String>(), netidMakingThisRequest, true);
            final PersonInfo afterEmpty = syncer.getDsForTestingOnly().lookupByNetid(netid);
            Assert.assertEquals("", afterEmpty.get("Email Routing"));
            Assert.assertEquals(0, afterEmpty.getMailDeliveryOptions().size());
            Assert.assertEquals("", afterEmpty.get("Email published"));
            final ProvisioningRecord afterEmptyPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final List<String> afterEmptyContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            final List<String> afterEmptyMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            Assert.assertEquals("", afterEmptyPr.getMailRouting());
            Assert.assertEquals(0, afterEmptyContacts.size());
            Assert.assertEquals(0, afterEmptyMdo.size());

            l.info(netid+" - attempting to restore original state");
            // The restore uses the overload that takes the routing as one comma-separated string,
            // read from the directory record at the start. Afterwards only the sizes of the
            // options and contacts are compared, not their contents.
            syncer.writeMailRoutingByNetid(netid, origMdo, origDsRec.get("Email Routing"), netidMakingThisRequest, true);
            final PersonInfo afterAfter = syncer.getDsForTestingOnly().lookupByNetid(netid);
            Assert.assertEquals(origDsRec.get("Email Routing"), afterAfter.get("Email Routing"));
            Assert.assertEquals(origDsRec.getMailDeliveryOptions().size(), afterAfter.getMailDeliveryOptions().size());
            // The published address is expected back even though the previous step cleared it.
            Assert.assertEquals(publ, afterAfter.get("Email published"));
            final ProvisioningRecord afterAfterPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            final List<String> afterAfterContacts = syncer.getIdmDbForTestingOnly().lookupContactTargetAddressesByNetid(netid);
            final List<String> afterAfterMdo = Entitlement.getEntitlementList(syncer.getIdmDbForTestingOnly().lookupMailDelivery(netid));
            Assert.assertEquals(origPr.getMailRouting(), afterAfterPr.getMailRouting());
            Assert.assertEquals(origContacts.size(), afterAfterContacts.size());
            Assert.assertEquals(origMdo.size(), afterAfterMdo.size());

        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    @Test
    public void writeMailRoutingByNetid_notFound() {
        try {
            syncer.writeMailRoutingByNetid("notANetid", new ArrayList<String>(), "doesntMatter", netidMakingThisRequest, true);
            // Assert.fail throws AssertionError, which is not an Exception, so it escapes both
            // catch clauses and fails the test; only a NotFoundException counts as success.
            Assert.fail("did not get expected exception");
        } catch (NotFoundException nfe) {
            l.info("got the expected exception, this is good: " + nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Changes the test account's directory type to one that differs from its current type, checks
     * both stores, and writes the original type back in finally.
     */
    @Test
    public void writeDirectoryTypeByNetid() {
        try {
            final String netid = netidToUseForTesting;
            ProvisioningRecord origPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            // Built from the stored type string so the finally block can write the same
            // affiliation back.
            Affiliation origAffil = Affiliation.getAffiliationFactory().createFromDirectoryType(origPr.getDir_type());
            try {
                Affiliation newAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("alumni");
                // alumni is used unless the account already matches alumni, in which case student
                // is used, so the write always changes the type.
                if (newAffil.isSameAs(origAffil)) {
                    newAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
                }
                syncer.writeDirectoryTypeByNetid(netid, newAffil, netidMakingThisRequest);
                final ProvisioningRecord newPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
                final PersonInfo newDs = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netid);
                l.info(newDs.allToString());
                Assert.assertEquals(newAffil.getType(), newPr.getDir_type());
                Assert.assertEquals(newAffil.getCornellEduPrimaryAffiliation(), newPr.getDir_primary_aff());
                Assert.assertEquals(newAffil.getType(), newDs.get("cornelledutype"));
                Assert.assertEquals(newAffil.getCornellEduPrimaryAffiliation(), newDs.get("cornelleduprimaryaffiliation"));
                Assert.assertEquals(newAffil.getEduPersonPrimaryAffiliation(), newDs.get("edupersonprimaryaffiliation"));
                // The directory's multi-valued affiliation attributes must hold one child per
                // affiliation of the written type, in both the plain and the scoped form.
                Assert.assertEquals(newAffil.getEduPersonAffiliations().size(), newDs.getChild("edupersonaffiliation").getChildrenEntrySet().size());
                Assert.assertEquals(newAffil.getEduPersonAffiliations().size(), newDs.getChild("edupersonscopedaffiliation").getChildrenEntrySet().size());
            } finally {
                syncer.writeDirectoryTypeByNetid(netid, origAffil, netidMakingThisRequest); // reset
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void writeDirectoryTypeByNetid_notFound() {
        try {
            // Same pattern as the other _notFound tests: an unknown netid must make the syncer
            // throw NotFoundException.
            syncer.writeDirectoryTypeByNetid("notANetid", Affiliation.getAffiliationFactory().createFromDirectoryType("student"), netidMakingThisRequest);
            Assert.fail("did not get expected exception");
        } catch (NotFoundException nfe) {
            l.info("got the expected exception, this is good: " + nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * After cleanup, the type and primary affiliations must be empty strings, the multi-valued
     * affiliation attributes absent (getChild returns null), and the record status "CS" in both
     * stores.
     */
    @Test
    public void setCleanupStatusByNetid() {
        try {
            final String netid = netidToUseForTesting;
            // The lookup runs before the inner try, so if the account cannot be read, the test
            // ends without changing it and without reaching the resync in finally.
            syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            try {
                syncer.setCleanupStatusByNetid(netid, netidMakingThisRequest);
                final ProvisioningRecord newPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
                final PersonInfo newDs = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netid);

                Assert.assertEquals("", newPr.getDir_type());
                Assert.assertEquals("", newPr.getDir_primary_aff());
                Assert.assertEquals("CS", newPr.getDirRecordStatus());
                Assert.assertEquals("", newDs.get("cornelledutype"));
                Assert.assertEquals("", newDs.get("edupersonprimaryaffiliation"));
                Assert.assertEquals("", newDs.get("cornelleduprimaryaffiliation"));
                Assert.assertEquals(null, newDs.getChild("edupersonaffiliation"));
                Assert.assertEquals(null, newDs.getChild("edupersonscopedaffiliation"));
                Assert.assertEquals(null, newDs.getChild("cornelleduaffiliation"));
                Assert.assertEquals("CS", newDs.get("cornelledurecordstatus"));
            } finally {
                // The resync from the data of record undoes the cleanup whether or not the
                // assertions passed.
                resyncThisGuyFromDoR(netid); // reset
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void setCleanupStatusByNetid_notFound() {
        try {
            syncer.setCleanupStatusByNetid("notANetid", netidMakingThisRequest);
            Assert.fail("did not get expected exception");
        } catch (NotFoundException nfe) {
            l.info("got the expected exception, this is good: " + nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Deletes the directory record and expects both the provisioning lookup and the directory
     * lookup to throw NotFoundException; if either returns normally, Assert.fail ends the test.
     */
    @Test
    public void deleteDirectoryRecordByNetid() {
        try {
            final String netid = netidToUseForTesting;
            syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            try {
                syncer.deleteDirectoryRecordByNetid(netid, netidMakingThisRequest);
                try {
                    syncer.getPmForTestingOnly().lookupProvisioningRecordByNetid(netid);
                    Assert.fail("failed to get expected NotFoundException");
                } catch (NotFoundException nfe) {
                    l.info("got expected exception, this is good: "+nfe);
                }
                try {
                    syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netid);
                    Assert.fail("failed to get expected NotFoundException");
                } catch (NotFoundException nfe) {
                    l.info("got expected exception, this is good: "+nfe);
                }
            } finally {
                // This finally resync is what brings the deleted records back; it runs after the
                // assertions or after any failure.
                resyncThisGuyFromDoR(netid); // reset
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void deleteDirectoryRecordByNetid_notFound() {
        try {
            syncer.deleteDirectoryRecordByNetid("notANetid", netidMakingThisRequest);
            Assert.fail("did not get expected exception");
        } catch (NotFoundException nfe) {
            l.info("got the expected exception, this is good: " + nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * A "CS" record status on input is expected to be cleared to an empty string while the staff
     * type stays unchanged.
     */
    @Test
    public void updateToReflectNewTypeIfNecessaryWithoutDemoting_unCs() {
        try {
            PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            pi.put("Directory record status", "CS");
            Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            // Works only on the in-memory PersonInfo; these four tests read nothing back from the
            // stores.
            syncer.updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);
            Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            Assert.assertEquals("", pi.get("Directory record status"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Adding staff to a student makes staff primary, and the directory type is expected to follow
     * it upward.
     */
    @Test
    public void updateToReflectNewTypeIfNecessaryWithoutDemoting_promote() {
        try {
            final PersonInfo pi = getMockStudentPersonInfo();
            Assert.assertEquals("student", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("student", pi.getDirectoryType().getType());
            pi.addAffiliation("staff");
            syncer.updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);
            Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            Assert.assertEquals("", pi.get("Directory record status"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Emptying Affiliations and then adding student makes student primary while the directory type
     * is still staff. The call must leave staff in place, so this type is not replaced by student.
     */
    @Test
    public void updateToReflectNewTypeIfNecessaryWithoutDemoting_dontDemote() {
        try {
            final PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            pi.put("Affiliations", new Attribute());
            pi.addAffiliation("student");
            Assert.assertEquals("student", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            syncer.updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);
            Assert.assertEquals("student", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            Assert.assertEquals("", pi.get("Directory record status"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    /**
     * Staff to retiree is expected to be accepted: here the directory type follows the new primary
     * affiliation, unlike the student case above.
     */
    @Test
    public void updateToReflectNewTypeIfNecessaryWithoutDemoting_changingEmployeeTypesIsOk() {
        try {
            final PersonInfo pi = getMockStaffPersonInfoWithMailbox();
            Assert.assertEquals("staff", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            pi.put("Affiliations", new Attribute());
            pi.addAffiliation("retiree");
            Assert.assertEquals("retiree", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("staff", pi.getDirectoryType().getType());
            syncer.updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);
            Assert.assertEquals("retiree", pi.getPrimaryAffiliation().getType());
            Assert.assertEquals("retiree", pi.getDirectoryType().getType());
            Assert.assertEquals("", pi.get("Directory record status"));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Logs an activation for the test account and checks the resulting date in the provisioning
     * record, the activation log lookup and the directory.
     */
    @Test
    public void logNetidActivation() {
        final String netid = netidToUseForTesting;
        try {
            // Each checked activation date must lie strictly after a point one day back and
            // strictly before a point one day ahead, so a date written during the call passes at
            // any hour.
            Date yesterday = createDateXDaysFromNow(-1);
            Date tomorrow = createDateXDaysFromNow(1);
            PersonInfo origDsRecord = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netid);
            ProvisioningRecord origPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            String origNalDtString = syncer.getIdmDbForTestingOnly().lookupActivationDate(netid);
            String origDsActivatedDtString = origDsRecord.get("cornelleduactivateddt");
            Date origPmActivatedDt = origPr.getActivated_dt();
            l.info(netid+" - before: origNalDtString:" + origNalDtString + " origDsActivatedDtString:" + origDsActivatedDtString+" origPmActivatedDt:"+origPmActivatedDt);
            syncer.logNetidActivation(netid,true,null);
            PersonInfo afterDsRecord = syncer.getDsForTestingOnly().lookupSunOneAttributesByNetid(netid);
            ProvisioningRecord afterPr = syncer.getIdmDbForTestingOnly().getProvisioningRecord(netid);
            String afterNalDtString = syncer.getIdmDbForTestingOnly().lookupActivationDate(netid);
            String afterDsActivatedDtString = afterDsRecord.get("cornelleduactivateddt");
            Date afterPmActivatedDt = afterPr.getActivated_dt();
            l.info(netid+" - after: afterNalDtString:" + afterNalDtString + " afterDsActivatedDtString:" + afterDsActivatedDtString+" afterPmActivatedDt:"+afterPmActivatedDt);

            Assert.assertEquals(true, yesterday.before(afterPmActivatedDt));
            Assert.assertEquals(true, tomorrow.after(afterPmActivatedDt));

            // yes it's ok if this is not modified.
            Assert.assertEquals(true, (origNalDtString.compareTo(afterNalDtString) <= 0));
            // The strings compare lexicographically and equal strings pass. A null original or
            // after value throws NullPointerException, which lands in the catch below.
            Assert.assertEquals(true, (origDsActivatedDtString.compareTo(afterDsActivatedDtString) <= 0));

            // The directory's date string is converted by the directory helper before the window
            // check, since the raw string cannot be compared with a Date.
            Date afterDsActivatedDt = syncer.getDsForTestingOnly().dsDateStringToDate(afterDsActivatedDtString);
            Assert.assertEquals(true, yesterday.before(afterDsActivatedDt));
            Assert.assertEquals(true, tomorrow.after(afterDsActivatedDt));
        } catch (Exception e) {
            unexpectedException(e);
        }
    }
    @Test
    public void logNetidActivation_notFound() {
        try {
            // A netid that cannot exist must produce NotFoundException rather than a silent no-op.
            syncer.logNetidActivation("this is not a netid",true,null);
            Assert.fail("failed to get expected exception");
        } catch (NotFoundException nfe) {
            l.info("correctly received expected exception: "+nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * One-off repair for the listed accounts. For each one, it compares the stored directory type
     * with the primary affiliation derived from the stored affiliation list. When the stored type
     * is "staff" and differs from that primary, it rewrites the directory, then the provisioning
     * record, then removes the account from cu.employee.
     */
    public void manuallyFixStudentsProvedAsEmployees20160713() throws Exception {
        List<String> netids = Arrays.asList(netidToUseForTesting);
        PersonDataOfRecordLookup lookup = getLookupInstance();
        for (String netid : netids) {
            try {
                // The current type and the stored affiliations are read first, so the decision
                // uses the state at this moment.
                String currentDirType = lookup.getIdm().getProvisioningRecord(netid).getDir_type();
                List<String> affils = AffiliationRecord.getAffiliationList(lookup.getIdm().lookupAffiliations(netid));
                // collect the affiliations so the primary one can be picked from them
                PersonInfo sorter = new PersonInfo();
                for (String affil : affils) {
                    sorter.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType(affil));
                }
                Affiliation dirTypeShouldBe = sorter.getPrimaryAffiliation();
                l.info(netid + ": considering changing " + currentDirType + " -> " + dirTypeShouldBe.getType());
                // Only accounts currently typed staff are changed; any other type, including null,
                // is logged and skipped, because "staff".equals returns false for null.
                if (!"staff".equals(currentDirType)) {
                    l.warn(netid + " not staff, that's weird...skipping.");
                } else if (currentDirType.equals(dirTypeShouldBe.getType())) {
                    l.warn(netid + " dir types already match, that's weird...skipping.");
                } else {
                    l.info(netid + ": updating " + currentDirType + " -> " + dirTypeShouldBe.getType());
                    // The directory is written before the provisioning record and the group, so an
                    // exception here leaves the other two untouched.
                    lookup.getDirectoryServer().writeDirectoryTypeByNetid(netid, dirTypeShouldBe, netidToUseForTesting);
                    ProvisioningRecord pr = lookup.getIdm().getProvisioningRecord(netid);
                    pr.setDir_type(dirTypeShouldBe.getType());
                    lookup.getIdm().writeProvisioningRecord(pr);
                    l.info(netid + ": removing from cu.employee...");
                    // Removal from cu.employee comes last, after both stores hold the new type.
                    lookup.getActiveDirectory().removeNetIdFromPermit(netid, "cu.employee");
                }
            } catch (Exception ex) {
                // The catch is per netid: one failed account is reported and the loop continues.
                l.error(netid + ex, ex);
            }
        }
    }

    /// Utilities and setup/teardown crap:

    private static IdmDatastoreSyncer syncer = null;
    /**
     * Runs once before any test. It builds the syncer from the unit-test properties, opens its
     * persistent connections and seeds rng, so every test and helper can rely on both being ready.
     */
    @BeforeClass
    public static void setUpInstance() throws Exception {
        syncer = new IdmDatastoreSyncer("/unit-test.properties");
        syncer.persistentConnect();
        rng = new Random();
    }

    /**
     * Created on first use by getLookupInstance and shared by all later calls; it stays null if
     * nothing asked for it.
     */
    private static PersonDataOfRecordLookup lookup = null;
    private static PersonDataOfRecordLookup getLookupInstance() throws Exception {
        // The first call builds a Config from the same properties file as the syncer and connects;
        // later calls return the same instance without reconnecting.
        if (lookup == null) {
            Config c = new Config("/unit-test.properties");
            lookup = new PersonDataOfRecordLookup(c);
            lookup.persistentConnect();
        }
        return lookup;
    }

    /**
     * The null checks let teardown run even when setUpInstance failed before assigning the syncer,
     * or when no test created the lookup.
     */
    @AfterClass
    public static void tearDown() {
        if (lookup != null)
            lookup.persistentClose();
        if (syncer != null)
            syncer.persistentClose();
    }

    /**
     * Builds an in-memory staff person for the test account, with affiliation and directory type
     * both set to staff, so the primary affiliation and the directory type match at the start;
     * nothing is written to any store here.
     */
    static PersonInfo getMockStaffPersonInfoWithMailbox() throws Exception {
        PersonInfo pi = new PersonInfo();
        pi.put("Emplid", "1000001");
        pi.put("Netid", netidToUseForTesting);
        pi.put("Provisioning Master source", "M");

        Name name = new Name("Alex", "Sam", "Tester");
        name.setLegalNameFlag(true);
        pi.addName(name);

        Affiliation staffAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("staff");
        pi.addAffiliation(staffAffil);
        pi.setDirectoryType(staffAffil);
        // The mock carries the type both as an affiliation and as a plain type value, plus state
        // "MB", the test routing and an empty record status, which are the values the sync tests
        // read back.
        pi.put("cornelledutype", "staff");
        pi.put("Provisioning Master exchange state", "MB");
        pi.put("Email Routing", mailRoutingForTests);
        pi.put("Directory record status", "");

        return pi;
    }

    /**
     * Same fields as the staff mock except the type, which is student in all three places; the
     * promotion test starts from it.
     */
    static PersonInfo getMockStudentPersonInfo() throws Exception {
        PersonInfo pi = new PersonInfo();
        pi.put("Emplid", "1000001");
        pi.put("Netid", netidToUseForTesting);
        pi.put("Provisioning Master source", "M");
        Name name = new Name("Alex", "Sam", "Tester");
        name.setLegalNameFlag(true);
        pi.addName(name);
        Affiliation affil = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
        pi.addAffiliation(affil);
        pi.setDirectoryType(affil);
        pi.put("cornelledutype", "student");
        pi.put("Provisioning Master exchange state", "MB");
        pi.put("Email Routing", mailRoutingForTests);
        pi.put("Directory record status", "");
        return pi;
    }

    private String uniqueTag() {
        return Integer.toString((int)(10000000*Math.random()));
    }
}
