/*
 * Runs account provisioning and netid deletion against settings read from /unit-test.properties.
 * Each test gets its worker from a helper that fails the test if construction throws, then calls
 * the operation and counts any exception as failure. No method carries @Test, so these run only
 * when called directly.
 */
package unit.test;

import edu.nornedor.cit.idm.newnetid.AsoProvisioner;
import edu.nornedor.cit.idm.newnetid.Delete;
import edu.nornedor.cit.idm.newnetid.NewAsoInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;

public class ProvisionAsoTest {

    /**
     * Caught exceptions are logged here instead of rethrown, so the final assertion reports the
     * failure.
     */
    private final Log l = LogFactory.getLog(getClass());

    public void provisionAso()  {
        boolean bResult = false;
        String sNetIdMakingThisRequest = "newaso";      // <--- EDIT !!!
        String sEmpId = "2625724";                      // <--- EDIT !!!
        AsoProvisioner p = getProvisionInstance();
        try {
            NewAsoInfo nai = p.provisionAso(sEmpId, sNetIdMakingThisRequest);
            nai.dump();
            // Reached only if both provisionAso and dump finish without throwing.
            bResult = true; // yay -- didn't throw exception
        } catch (Exception e) {
            l.error(e); // BOO HOO -- threw exception
        }
        Assert.assertTrue(bResult);
    }

    public void deleteNetid()  {
        boolean bResult = false;
        String netid = "sbaaaaa123";      // <--- EDIT !!!
        Delete p = getDeleteInstance();
        try {
            p.deleteAllByNetId(netid);
            bResult = true; // yay -- didn't throw exception
        } catch (Exception e) {
            l.error(e); // BOO HOO -- threw exception
        }
        Assert.assertTrue(bResult);
    }

    public void deleteABunchOfNetids() {
        int success = 0;
        int fail = 0;
        String [] netids = {"mrt222","mrt223","mrt224","mrt225","mrt226","mrt227","mrt228","mrt229","mrt232","mrt233","mrt234","mrt235","mrt236","mrt237","mrt238","mrt239","mrt242","mrt243","mrt244","mrt245","mrt246","mrt247","mrt248","mrt249","mrt252","mrt253","mrt254","mrt255","mrt256","mrt257","mrt258","mrt259","mrt262","mrt263","mrt264","mrt265","mrt266","mrt267","mrt268","mrt269","mrt272","mrt273","mrt274","mrt275","mrt276","mrt277","mrt278","mrt279","mrt282","mrt283","mrt284","mrt96","mrt97","mrt98","mrt99"};

        Delete p = getDeleteInstance();
        // A throwing netid does not stop the loop, so every remaining netid is still attempted.
        for (String nid : netids) {
            try {
                p.deleteAllByNetId(nid);
                success++;
            } catch (Exception e) {
                l.error(e); // BOO HOO -- threw exception
                fail++;
            }
        }
        // For example, if 2 of the 55 netids throw, fail is 2 and the assertion fails after all
        // deletions are tried.
        Assert.assertEquals(0,fail); // all must succeed
    }

    /**
     * build an instance from the unit test properties
     */
    public AsoProvisioner getProvisionInstance() {
        AsoProvisioner p = null;
        try {
            p = new AsoProvisioner("/unit-test.properties");
        } catch (Exception e) {
            // Assert.fail throws AssertionError, so a caller never receives the null left in p.
            Assert.fail("getProvisionInstance(): " + e);
        }
        return p;
    }

    /**
     * build an instance from the unit test properties
     */
    public Delete getDeleteInstance() {
        Delete p = null;
        try {
            p = new Delete("/unit-test.properties");
        } catch (Exception e) {
            // Same as above: a constructor failure ends the test before a null Delete is returned.
            Assert.fail("getDeleteInstance(): " + e);
        }
        return p;
    }
}
