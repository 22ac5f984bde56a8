package unit.test;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.AliasDbInterface;
import edu.nornedor.cit.idm.datastore.AliasDbMock;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.servers.AliasException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test Provisioner with the AliasDb interface replaced by a mock
 */
public class ProvisionerWithMocksTest extends TestCase {


    /**
     * This requester netid is passed on every call. The same string is also used as the candidate
     * netid in the first mismatch case.
     */
    final String netidMakingThisRequest = "abc123";

    @Test
    public void aliasLookupNetidOrCreateIfNew_exists() {
        try {
            Provisioner p = getAliasMockInstance();
            // test lookup by both netid and emplid
            PersonInfo pi = new PersonInfo();
            pi.put("Netid", "zzz9001");
            pi.put("Emplid", "9000001");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9001", pi.getNetid());
            // lookup by netid only
            pi = new PersonInfo();
            pi.put("Netid", "zzz9001");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9001", pi.getNetid());
            // lookup by emplid only
            pi = new PersonInfo();
            pi.put("Emplid", "9000001");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9001", pi.getNetid());
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void aliasLookupNetidOrCreateIfNew_emplidOnlyExists() {
        try {
            // One Provisioner serves all four lookups, so the earlier lookups must not use up
            // zzz9005 before the empty lookup below.
            Provisioner p = getAliasMockInstance();
            // test lookup by both true netid and dummy emplid
            PersonInfo pi = new PersonInfo();
            pi.put("Netid", "zzz9006");
            pi.put("Emplid", "9000006");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest)); // goes to alias because of real netid
            Assert.assertEquals("zzz9006", pi.getNetid());
            // test lookup by true netid only
            pi = new PersonInfo();
            pi.put("Netid", "zzz9006");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest)); // goes to alias because of real netid
            Assert.assertEquals("zzz9006", pi.getNetid());
            // test lookup by dummy emplid only
            pi = new PersonInfo();
            pi.put("Emplid", "9000006");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest)); // but here NEEDS TO GO TO ALIAS!!
            Assert.assertEquals("zzz9006", pi.getNetid());
            // now test with neither netid nor emplid set
            pi = new PersonInfo();
            // With neither key set, the person counts as new: the call returns true and the next
            // netid from the mock is assigned.
            Assert.assertEquals(true, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9005", pi.getNetid());  // and it also updates the netid
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void aliasLookupNetidOrCreateIfNew_newNetid() {
        try {
            Provisioner p = getAliasMockInstance();
            PersonInfo pi = new PersonInfo();
            pi.put("Emplid", "9000002");
            // An emplid the mock does not know is treated as new. A result of true signals that
            // the netid was created rather than found.
            Assert.assertEquals(true, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9005", pi.getNetid());  // reserved for us
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void aliasLookupNetidOrCreateIfNew_mismatchNetid() {
        try {
            Provisioner p = getAliasMockInstance();
            // Each case has its own try, so a correctly thrown exception does not skip the cases
            // after it.
            try {
                // netid doesn't match the emplid, so it must be rejected
                PersonInfo pi = new PersonInfo();
                pi.put("Netid", "abc123");
                pi.put("Emplid", "9000006");
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                // Assert.fail throws AssertionError, which is an Error, so the outer catch
                // (Exception) does not swallow it.
                Assert.fail("failed to receive expected exception!");
            } catch (NotProvisionableException npe) {
                l.info("correctly received anticipated exception: " + npe);  // expected
            }
            try {
                // netid not found in alias, but emplid found in alias, so it must be rejected
                PersonInfo pi = new PersonInfo();
                // An unknown netid with a known emplid is still rejected. The emplid match does
                // not outweigh the netid.
                pi.put("Netid", "abc123notInAlias");
                pi.put("Emplid", "9000006");
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                Assert.fail("failed to receive expected exception!");
            } catch (NotProvisionableException npe) {
                l.info("correctly received anticipated exception: " + npe);  // expected
            }
            try {
                // netid not found in alias for a new emplid, so it must be rejected
                PersonInfo pi = new PersonInfo();
                // A new emplid does not make an unknown supplied netid acceptable. Only a request
                // with no netid gets one created, as in aliasLookupNetidOrCreateIfNew_newNetid.
                pi.put("Netid", "abc123notInAlias");
                pi.put("Emplid", "9000002");
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                Assert.fail("failed to receive expected exception!");
            } catch (NotProvisionableException npe) {
                l.info("correctly received anticipated exception: " + npe);  // expected
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * a known netid paired with an emplid that doesn't match it must be rejected
     */
    @Test
    public void aliasLookupNetidOrCreateIfNew_mismatchEmplid() {
        try {
            Provisioner p = getAliasMockInstance();
            try {
                // correct netid, wrong emplid
                PersonInfo pi = new PersonInfo();
                pi.put("Netid", "zzz9001");
                pi.put("Emplid", "1234567");
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                Assert.fail("failed to receive expected exception!");
            } catch (NotProvisionableException npe) {
                l.info("correctly received anticipated exception: " + npe);  // expected
            }
            try {
                // netid and emplid belong to different alias entries
                PersonInfo pi = new PersonInfo();
                pi.put("Netid", "zzz9001");
                // Both values exist in the mock but belong to different entries. They must agree
                // with each other, not merely exist.
                pi.put("Emplid", "9000006");
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                Assert.fail("failed to receive expected exception!");
            } catch (NotProvisionableException npe) {
                l.info("correctly received anticipated exception: " + npe);  // expected
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * expect to have the same netid appear twice in Alias
     */
    @Test
    public void aliasLookupNetidOrCreateIfNew_dupeNetid() {
        try {
            Provisioner p = getAliasMockInstance();
            try {
                PersonInfo pi = new PersonInfo();
                pi.put("Emplid", "9000003");
                // This case must surface as AliasException, not NotProvisionableException, so the
                // catch is for a different type than in the mismatch tests.
                p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest);
                Assert.fail("failed to receive expected exception!");
            } catch (AliasException ae) {
                l.info("correctly received anticipated exception: " + ae);  // expected
            }
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void aliasLookupNetidOrCreateIfNew_dupeLookupByNetid() {
        // checking that we're not applying the multi-netid check when looking up by netid.
        try {
            Provisioner p = getAliasMockInstance();
            // real netid
            PersonInfo pi = new PersonInfo();
            // Lookup by netid alone must return false and keep the netid. A duplicate check on
            // this path would throw AliasException instead.
            pi.put("Netid", "zzz9003");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9003", pi.getNetid());
            // real netid
            pi = new PersonInfo();
            pi.put("Netid", "zzz9004");
            Assert.assertEquals(false, p.aliasLookupNetidOrCreateIfNew(pi, netidMakingThisRequest));
            Assert.assertEquals("zzz9004", pi.getNetid());
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    private Provisioner getAliasMockInstance() {
        // Each test gets a new Provisioner and mock, so both tests that create a netid can expect
        // zzz9005.
        Provisioner p = new Provisioner();
        AliasDbInterface aliasMock = new AliasDbMock();
        p.setAlias(aliasMock);
        return p;
    }


}
