/*
 * Tests the PeopleSoft datastore client against live data, keyed by fixed emplids, netids and app
 * ids. Every test gets a new client through getPsInstance, which reads /unit-test.properties and
 * fails the test if construction throws. Most tests set a bResult flag only after the call returns
 * and then assert it, so they check that no exception occurred rather than what was returned;
 * others route exceptions to unexpectedException or compare values directly. Several call add,
 * write and delete operations, so their outcome depends on the current state of those rows. Only
 * methods annotated with @Test are run by the JUnit runner.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class PeopleSoftTest extends TestCase {
    /**
     * The result is dumped inside the try, so a failed lookup, or a null result that would throw
     * at dump, leaves bResult false and fails the assertion.
     */
    @Test
    public void lookupInfoAppIdByAppId() {
        boolean bResult = false;
        String sAppId = "app13-tst101";
        PeopleSoft ps = getPsInstance();
        try {
            PersonInfo si = ps.lookupInfoAppIdByAppId(sAppId);
            si.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }
    /**
     * No value is asserted; the outcome turns only on whether an exception reaches
     * unexpectedException.
     */
    @Test
    public void lookupInfoAppIdByEmpId() {
        String emplid = "1026737";
        try {
            PeopleSoft ps = getPsInstance();
            PersonInfo info = ps.lookupInfoAppIdByEmpId( emplid );
            l.info(info.allToString());
        } catch(Exception e) { unexpectedException(e); }
    }

    /**
     * Passes the same emplid and app id pair that deleteAppIdFromExtSysTable hands to its delete
     * call.
     */
    public void addAppIdtoExtSysTable() {
        boolean bResult = false;
        String sEmpId = "1026737";
        String sNetId = "app13-tst101";
        PeopleSoft ps = getPsInstance();

        try {
            ps.addAppIdToExtSysTable(sEmpId, sNetId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * bResult becomes true as soon as the delete call returns; whether a matching row existed is
     * not checked.
     */
    public void deleteAppIdFromExtSysTable() {
        boolean bResult = false;
        String sEmpId = "1026737";
        String sAppId = "app13-tst101";
        PeopleSoft ps = getPsInstance();

        try {
            ps.deleteAppIdFromExtSysTable(sEmpId, sAppId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * ping returns an elapsed time, logged in milliseconds; only the absence of an exception is
     * asserted.
     */
    public void ping() throws Exception {
        boolean bResult = false;
        try {
            PeopleSoft ps = getPsInstance();
            long lElapsed = ps.ping();
            l.info("Is alive. " + lElapsed + " ms");

            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * No PeopleSoft call is made: a PhoneNumber is filled with a number and country code, and its
     * left and right sides are logged, so only PhoneNumber's own splitting is exercised.
     */
    public void lookupLast4Digits() throws Exception {
        String sNumber = "555-555-0100";
        boolean bResult = false;

        try {
            PhoneNumber psp = new PhoneNumber();
            psp.put("Number", sNumber);
            psp.put("Country Code", "91"); // India
            String sRight = psp.getRightSide();
            String sLeft = psp.getLeftSide();
            l.info(sLeft + ", " + sRight);

            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * The address returned for emplid 1756502 is logged, not compared against anything.
     */
    public void lookupEmailBestAddrVeridByEmpId() {
        boolean bResult = false;
        String sEmpId = "1756502";
        PeopleSoft ps = getPsInstance();

        try {
            String sEmail = ps.lookupEmailAddrBestVeridByEmpId(sEmpId);
            l.info(sEmail);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * alPse is assigned only inside the try; if the lookup throws, the dump is skipped and the
     * assertion fails.
     */
    public void lookupEmailAddrsByEmpId() {
        boolean bResult = false;
        String sEmpId = "1026737";
        PersonInfo alPse = null;
        PeopleSoft ps = getPsInstance();

        try {
            alPse = ps.lookupEmailAddrsByEmpId(sEmpId);
            alPse.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * iCount ends equal to the list's size; an empty list still passes with a count of 0, while a
     * null list would throw at iterator() and fail the assertion.
     */
    public void lookupNewApplicantsSp() {
        boolean bResult = false;
        int iCount = 0;
        PeopleSoft ps = getPsInstance();
        try {
            ArrayList<String> alEmpId = ps.lookupNewApplicantListSp();
            Iterator<String> it = alEmpId.iterator();
            while (it.hasNext()) {
                String sEmpId = it.next();
                iCount++;
                l.info(sEmpId);
            }
            l.info("Number of new applicants: " + iCount);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * Success means only that the add call returned without an exception; the row is not read back
     * afterwards.
     */
    public void addNetIdtoExtSysTable() {
        boolean bResult = false;
        // First double-check that this is the case by running the query:
        // select * from RTG_PS.PS_CUWV_PY_EXT_SYS where EMPLID = '2364728'
        String sEmpId = "2364728";
        String sNetId = "tst106";
        PeopleSoft ps = getPsInstance();

        try {
            ps.addNetIdToExtSysTable(sEmpId, sNetId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * The assertion cannot tell a first run from a repeated one, since it only records that the
     * delete call returned.
     */
    @Test
    public void deleteNetIdFromExtSysTable() {
        boolean bResult = false;

        // This requires a very particular data condition.
        // The target netid must be deleted from the target user's PS ext sys table.
        // First double-check that this is the case by running the query:
        // select * from RTG_PS.PS_CUWV_PY_EXT_SYS where EMPLID = '1372213'
        String  sEmpId = "1372213";
        String sNetId = "tst105";
        PeopleSoft ps = getPsInstance();

        try {
            ps.deleteNetIdFromExtSysTable(sEmpId, sNetId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * Looks up emplid 4377216 and dumps the record; any exception, including one from dump, fails
     * the assertion.
     */
    @Test
    public void lookupInfoByEmpId() {
        boolean bResult = false;
        String sEmpId = "4377216";
        PeopleSoft ps = getPsInstance();
        try {
            PersonInfo si = ps.lookupInfoByEmpId(sEmpId);
            si.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);

    }

    /**
     * The returned value is logged beside the netid with nothing asserted on it, so any string,
     * empty included, passes.
     */
    @Test
    public void manualLookupSsnForKbaByNetid() {
        String netid = "tst101";
        PeopleSoft ps = getPsInstance();
        try {
            String ssn = ps.lookupSsnByNetidForKba( netid );
            l.info( netid+" - "+ssn );
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Assert.fail throws an AssertionError, which is an Error and so passes both catch blocks and
     * fails the test when no exception arrives. NotFoundException is caught before the general
     * handler so the expected case is logged instead of reaching unexpectedException.
     */
    @Test
    public void lookupSsnForKbaByNetidNotFound() {
        String netid = "tst101ThisIsNotANetid";
        PeopleSoft ps = getPsInstance();
        try {
            ps.lookupSsnByNetidForKba( netid );
            Assert.fail("expected an exception but didn't get it, for netid "+netid);
        } catch (NotFoundException nfe) {
            l.info("got an expected exception, this is a good thing: "+nfe);
        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Netid lookup for tst103; passes whenever lookupInfoByNetId and dump both return normally.
     */
    @Test
    public void lookupInfoByNetId() {
        boolean bResult = false;
        String sNetId = "tst103";
        PeopleSoft ps = getPsInstance();
        try {
            PersonInfo psi = ps.lookupInfoByNetId(sNetId);
            psi.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);

    }

    /**
     * Full-record lookup for tst104; like the plain netid lookup, only exceptions cause failure.
     */
    @Test
    public void lookupFullInfoByNetid() {
        boolean bResult = false;
        String sNetId = "tst104";
        PeopleSoft ps = getPsInstance();
        try {
            PersonInfo psi = ps.lookupFullInfoByNetid(sNetId);
            psi.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);

    }

    /**
     * The phone lookup yields a PersonInfo, which is dumped; the assertion records only that no
     * exception occurred.
     */
    public void lookupPhonesByEmpId() {
        boolean bResult = false;
        String sEmpId = "1026737";
        PersonInfo alPsp = null;
        PeopleSoft ps = getPsInstance();

        try {
            alPsp = ps.lookupPhonesByEmpId(sEmpId);
            alPsp.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * isValid is logged but does not affect the assertion, so an invalid best address still
     * passes.
     */
    public void lookupPostalAddrBestVeridByEmpId() {
        boolean bResult = false;
        String sEmpId = "1026737";
        Address psa = null;
        PeopleSoft ps = getPsInstance();

        try {
            psa = ps.lookupPostalAddrBestVeridByEmpId(sEmpId);
            psa.dump();
            l.info("Is valid postal: " + psa.isValid());
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * Every postal address for the emplid comes back in one PersonInfo and is dumped.
     */
    public void lookupPostalAddrAllByEmpId() {
        boolean bResult = false;
        String sEmpId = "1026737";
        PeopleSoft ps = getPsInstance();

        try {
            PersonInfo alPsa = ps.lookupPostalAddrAllByEmpId(sEmpId);
            alPsa.dump();
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * Uses netid tst101, the same one deleteCuasPsEmailAddrByNetId passes to its delete call.
     */
    public void writeCuasPsEmailAddrByNetId() {
        boolean bResult = false;
        String sNetId = "tst101";
        PeopleSoft ps = getPsInstance();
        try {
            ps.writeCuasPsEmailAddrByNetId(sNetId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);

    }

    /**
     * bResult records only that the delete call returned without throwing.
     */
    public void deleteCuasPsEmailAddrByNetId() {
        boolean bResult = false;
        String sNetId = "tst101";
        PeopleSoft ps = getPsInstance();
        try {
            ps.deleteCuasPsEmailAddrByNetId(sNetId);
            bResult = true;
        }
        catch(Exception e) {
            l.error(e);
        }
        Assert.assertTrue(bResult);
    }

    /**
     * Worked sequence for tst101 and emplid 1026737: the current netid must already be tst101, and
     * addRole must then return false. After deleteNetIdFromExtSysTable the looked-up netid must be
     * the empty string, and a second addRole must return true and bring back tst101. The delete
     * has to come before the second addRole for the true result and final netid check to match.
     * Only Emplid and Netid are put on pi, and null is passed as the second addRole argument.
     */
    public void addRole() {
        String netidMakingThisRequest = "tst101";

        String netid = "tst101"; String emplid = "1026737";

        PersonInfo pi = new PersonInfo();
        pi.put("Emplid", emplid);
        pi.put("Netid", netid);
        String role = "DISABLE "+netid;

        PeopleSoft ps = getPsInstance();

        try {
            String origNetid = ps.lookupInfoByEmpId(emplid).getNetid();
            l.info(emplid+" "+netid+" - original netid was: "+origNetid);
            Assert.assertEquals(netid, origNetid);
            Assert.assertEquals(false, ps.addRole(pi, null, netidMakingThisRequest));

            ps.deleteNetIdFromExtSysTable( emplid, netid );
            Assert.assertEquals("", ps.lookupInfoByEmpId(emplid).getNetid());

            Assert.assertEquals(true, ps.addRole(pi, null, netidMakingThisRequest));
            Assert.assertEquals(netid, ps.lookupInfoByEmpId(emplid).getNetid());

        } catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * Each emplid is paired with expected isJgsm, isJgsmResidential and isJgsmCq results, labelled
     * by the trailing comments. A failed assertion throws AssertionError, which the Exception
     * catch does not take, so it fails the test directly; only lookup exceptions set
     * error_encountered. The last case expects residential to be true for a non-degree record that
     * also has a graduate career, unlike 2969067.
     */
    public void isJgsmResidential() {
        boolean error_encountered = false;
        PeopleSoft ps = getPsInstance();
        try {
            PersonInfo checkStudent = ps.lookupInfoByEmpId("1026737"); // non-JGSM
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsm());
            Assert.assertTrue(!checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsmCq());

            checkStudent = ps.lookupInfoByEmpId("2667687"); // residential
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsmCq());

            checkStudent = ps.lookupInfoByEmpId("2954274"); // residential
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsmCq());

            checkStudent = ps.lookupInfoByEmpId("2966218"); // CQ
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsm());
            Assert.assertTrue(!checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsmCq());

            checkStudent = ps.lookupInfoByEmpId("2969067"); // non-degree JGSM
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsm());
            Assert.assertTrue(!checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsmCq());

            // non-degree JGSM which also has a graduate career
            checkStudent = ps.lookupInfoByEmpId("2963188");
            l.info(checkStudent.getEmplid()+" - "+checkStudent.get("Academic Career")+":"+checkStudent.get("Academic Plan")+" - "+checkStudent.isJgsmResidential());
            Assert.assertTrue(checkStudent.isJgsm());
            Assert.assertTrue(checkStudent.isJgsmResidential());
            Assert.assertTrue(!checkStudent.isJgsmCq());

        } catch(Exception e) { l.error(e); error_encountered=true; }
        Assert.assertTrue(!error_encountered);
    }

    /**
     * One persistent connection is opened before the loop, reused for every netid and closed in
     * finally. If getPsInstance fails, its Assert.fail throws before ps is assigned, and the null
     * check keeps finally from calling persistentClose on null. Each netid appends a line,
     * starting with a newline, holding the PersonInfo, full name and admissions email.
     */
    public void manuallyLookupSomeGuysAdml() {
        PeopleSoft ps = null;
        String[] netids = new String[] {"tst101"};
        StringBuffer output = new StringBuffer("");
        try {
            ps = getPsInstance();
            ps.persistentConnect();
            for (String netid : netids) {
                PersonInfo pi = ps.lookupFullInfoByNetid(netid);
                String name = pi.getName().getFullName();
                String admissionsEmail = pi.getAdmissionsNetidAcEmail().getAddress();
                output.append("\n" + pi + name + " " + admissionsEmail);
            }
            l.info(output);
        } catch (Exception e) { unexpectedException(e);
        } finally {
            if(ps!=null)
                ps.persistentClose();
        }
    }

    /**
     * Round trip: the record is written in the internal CSV format, parsed back through
     * Attribute.createFromCrummyInternalCsvFormat and cast to PersonInfo. allToString, the CSV
     * text and the XML text must all match. A parsed object of another type throws
     * ClassCastException, which goes to unexpectedException.
     */
    @Test
    public void manualDumpRecordInCrummyInternalFormat() {
        try {
            String emplid = "1026737";
            PeopleSoft ps = getPsInstance();
            PersonInfo pi = ps.lookupFullInfoByEmplid(emplid);
            l.info(emplid+" peoplesoft:");
            l.info(pi.toCrummyInternalCsvFormat());
            PersonInfo pi2 = (PersonInfo)Attribute.createFromCrummyInternalCsvFormat(pi.toCrummyInternalCsvFormat());
            Assert.assertEquals(pi.allToString(), pi2.allToString());
            Assert.assertEquals(pi.toCrummyInternalCsvFormat(), pi2.toCrummyInternalCsvFormat());
            Assert.assertEquals(pi.toXml().toString(), pi2.toXml().toString());
        } catch (Exception e) { unexpectedException(e); }
    }

    /**
     * Declared to throw Exception, so any lookup failure goes straight to JUnit; a null
     * getCuasEmail() result would throw NullPointerException at the final get("Email").
     */
    @Test
    public void cuasEmailLookup() throws Exception {
        String emplid = "1026737";
        PeopleSoft ps = getPsInstance();
        PersonInfo pi = ps.lookupFullInfoByEmplid(emplid);
        l.info(pi.allToString());
        l.info(pi.getCuasEmail());
        l.info(pi.getCuasEmail().get("Email"));
    }

    /**
     * Logs the email entries for emplid 1089596 and their count; nothing is asserted.
     */
    @Test
    public void manualEmplidLookup() throws Exception {
        String emplid = "1089596";
        PeopleSoft ps = getPsInstance();
        PersonInfo pi = ps.lookupFullInfoByEmplid(emplid);
        l.info(pi.allToString());
        l.info(pi.getEmails());
        l.info(pi.getEmails().size());
    }

    /** If we can't even open the connection, then we can't run any tests. */
    private PeopleSoft getPsInstance() {
        // A new Config and client are built on every call, so nothing is shared between tests. If
        // the constructor throws, Assert.fail throws an AssertionError, so no caller ever receives
        // the null return.
        Config c = new Config("/unit-test.properties");
        PeopleSoft ps = null;
        try {
            ps = new PeopleSoft(c);
        } catch (Exception e) {
            l.error("while initializing ps object: "+e);
            Assert.fail("while initializing ps object: "+e);
        }
        return ps;
    }

}
