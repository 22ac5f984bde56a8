package unit.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.dataofrecord.LookupResultBundle;
import edu.nornedor.cit.idm.dataofrecord.RecordMerger;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;

/**
 * Make sure phone numbers are added, removed, and retained
 * as they should be.
 */
public class PhoneNumberMergingTest {

	private final Log log = LogFactory.getLog(getClass());

    private static boolean init = false;

    //
    // TESTS FOR WORK PHONE
    //

    @Test
    public void workPhone() {

        LookupResultBundle bundle = getBundleWithPhones();  // "work" from every source
        Stopwatch timer = new Stopwatch();
        timer.tic();
        // Only the Workday record gets an affiliation here; the timer just logs how long adding it
        // took and asserts nothing.
        bundle.workdayInfo.addAffiliation("staff");
        timer.tocToLog("added affiliation");

        PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

        PhoneNumber pri = null;
        PhoneNumber sec = null;

        for(PhoneNumber num : merged.getPhones() ) {
            if (num.isWork()) {
                if (num.isPrimary()) {
                    pri = num;

                    // name of the primary phone tells us it came from wd
                    assertEquals("priwdwork", pri.getType());
                }
                else {
                    sec = num;

                    // name of the secondary phone tells us it came from wd
                    assertEquals("wdwork", sec.getType());
                }
            }
        }

        assertTrue(pri != null );
        assertTrue(sec != null );
    }

    //
    // TESTS FOR HOME PHONE
    //
    @Test
    public void homePhone() {

        // Key is the affiliation.  Value is the type tag we expect
        // as a prefix in the (non-normalized, user-friendly) type like "pshome".
        // Value is null when the affiliation blocks the phone.

        Map<String,String> testsAffilToTag = new HashMap<String,String>(); {
            testsAffilToTag.put("student", "ps");
            testsAffilToTag.put("alumni", null);
            testsAffilToTag.put("staff", "wd");
            testsAffilToTag.put("retiree", "wd");
            testsAffilToTag.put("academic", "wd");
            testsAffilToTag.put("temporary", "wd");
            testsAffilToTag.put("affiliate", "ds");
            testsAffilToTag.put("exception", "ds");
        }

        // HashMap order is unspecified, but each case builds its own bundle, so cases do not
        // depend on one another or on their order. The affiliation is passed as the assertion
        // message to show which case failed.
        for (Map.Entry<String, String> test : testsAffilToTag.entrySet()) {

            String affil = test.getKey();    // {student, alumni, staff ... }
            String tag = test.getValue();    // {ps, wd, ds, null}

            LookupResultBundle bundle = getBundleWithPhones();
            // The affiliation goes to all three sources so the expected tag depends only on the
            // affiliation, not on which source carried it.
            bundle.workdayInfo.addAffiliation(affil);
            bundle.psInfo.addAffiliation(affil);
            bundle.dirInfo.addAffiliation(affil);

            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            PhoneNumber pri = null;
            PhoneNumber sec = null;

            for (PhoneNumber num : merged.getPhones()) {
                if (num.isHome()) {
                    if (num.isPrimary()) {
                        pri = num;

                        // name of the primary phone tells us it came from desired source
                        assertEquals(affil, "pri" + tag + "home", pri.getType());
                    } else {
                        sec = num;

                        // name of the sec phone tells us it came from desired source
                        assertEquals(affil, tag + "home", sec.getType());
                    }
                }
            }

            if (tag == null) {   // the affiliation blocks the phone
                assertTrue(affil, pri == null);
                assertTrue(affil, sec == null);
            } else {
                assertTrue(affil, pri != null);
                assertTrue(affil, sec != null);
            }
        }
    }

    //
    // TESTS FOR CAMPUS PHONE
    //
    @Test
    public void campusPhone() {

        // Key is the affiliation.  Value is the type tag we expect
        // like "wdcampus".  Value is null when the affiliation
        // blocks the phone.

        Map<String,String> testsAffilToTag = new HashMap<String,String>(); {

            testsAffilToTag.put("student", null);
            testsAffilToTag.put("alumni", null);
            testsAffilToTag.put("staff", "wd");
            testsAffilToTag.put("retiree", "wd");
            testsAffilToTag.put("academic", "wd");
            testsAffilToTag.put("temporary", "wd");
            testsAffilToTag.put("affiliate", "ds");
            testsAffilToTag.put("exception", "ds");
        }

        for (Map.Entry<String, String> test : testsAffilToTag.entrySet()) {

            String affil = test.getKey();    // {student, alumni, staff ... }
            String tag = test.getValue();    // {wd, ds, null}

            LookupResultBundle bundle = getBundleWithPhones();
            bundle.workdayInfo.addAffiliation(affil);
            bundle.psInfo.addAffiliation(affil);
            bundle.dirInfo.addAffiliation(affil);

            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            PhoneNumber pri = null;
            PhoneNumber sec = null;

            for (PhoneNumber num : merged.getPhones()) {
                if (num.isCampus()) {
                    if (num.isPrimary()) {
                        pri = num;

                        // name of the primary phone tells us it came from desired source
                        assertEquals(affil, "pri" + tag + "campus", pri.getType());
                    } else {
                        sec = num;

                        // name of the sec phone tells us it came from desired source
                        assertEquals(affil, tag + "campus", sec.getType());
                    }
                }
            }

            if (tag == null) {   // the affiliation blocks the phone
                assertTrue(affil, pri == null);
                assertTrue(affil, sec == null);
            } else {
                assertTrue(affil, pri != null);
                assertTrue(affil, sec != null);
            }

        }
    }

    /*
     * What if they're not work, home, or campus?
     *
     * The unflagged phones from both PS and WD should survive the merge.
     */
    @Test
    public void unSpecialPhone() {

        String[] testsAffil = {"student", "alumni", "staff", "retiree", "academic", "temporary", "affiliate", "exception"};

        for (String affil : testsAffil) {

            LookupResultBundle bundle = getBundleWithPhones();
            bundle.workdayInfo.addAffiliation(affil);
            bundle.psInfo.addAffiliation(affil);
            bundle.dirInfo.addAffiliation(affil);

            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            log.info(merged.allToString());

            PhoneNumber psUnspecial = null;
            PhoneNumber wdUnspecial = null;

            for (PhoneNumber num : merged.getPhones()) {
                String thisType = num.getType();

                // Only the prefix is matched because addPhoneTo appends per-source digits and
                // "null" to the unflagged type.
                if (thisType.startsWith("psnoflags")) {
                    psUnspecial = num;
                }
                else if (thisType.startsWith("wdnoflags")) {
                    wdUnspecial = num;
                }
            }

            assertTrue(affil, psUnspecial != null);
            assertTrue(affil, wdUnspecial != null);
        }
    }

    //
    // TESTS FOR ADMISSION TEXT PHONE...
    //
    // Here we merely want to prove the right phone gets carried over.
    //
    @Test
    public void admissionText() {

        // Assertion failures are AssertionError, not Exception, so this catch only turns
        // unexpected exceptions into a logged failure and lets assertion failures through
        // unchanged.
        try {
            LookupResultBundle bundle = getBundleWithPhones();
            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            PhoneNumber adtx = merged.getAdmissionsNetidAcTxtPhone();
            assertTrue(adtx != null);
            assertEquals("GoodPsAdtx", adtx.get("Number"));
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    //
    // TESTS FOR HR TEXT PHONE...
    //
    // Here we merely want to prove the right phone gets carried over.
    //
    @Test
    public void hrText() {

        try {
            LookupResultBundle bundle = getBundleWithPhones();
            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            PhoneNumber hrtx = merged.getHrNetidAcTxtPhone();
            assertTrue(hrtx != null);
            assertEquals("GoodWdHrtx", hrtx.get("Number"));
        }
        catch (Exception e) {
            unexpectedException(e);
        }


    }

    //
    // Tests for overrides
    //
    // Test first the non-override.  Then test with the override.
    //

    @Test
    public void overrides() {
        try {
            LookupResultBundle bundle = getBundleWithPhones();
            bundle.workdayInfo.addAffiliation("staff");
            PersonInfo mergedOrig = RecordMerger.dataToPersonInfo(bundle);

            PhoneNumber home = null;
            boolean foundOldWdPhone = false;
            for(PhoneNumber ph : mergedOrig.getPhones()) {
                log.debug(ph);
                if ("Pri WD Home".equals(ph.getNumber())) {
                    foundOldWdPhone = true;
                }
                if (ph.isHome()) {
                    // home keeps the last home phone seen, so the check below holds only if that
                    // one is the primary WD phone.
                    home = ph;
                }
            }
            assertTrue(home != null);
            assertEquals("Pri WD Home", home.get("Number"));
            assertTrue(foundOldWdPhone);

            // Now override
            bundle.idmOverrideInfo = new PersonInfo();
            addPhoneTo("overridden", bundle.idmOverrideInfo, "Home", true, false);

            // The same bundle is merged again with only the override added, so any change in the
            // result comes from idmOverrideInfo.
            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);

            home = null;
            foundOldWdPhone = false;
            for(PhoneNumber ph : merged.getPhones()) {
                log.debug(ph);
                if ("Pri WD Home".equals(ph.getNumber())) {
                    foundOldWdPhone = true;
                }
                if (ph.isHome()) {
                    home = ph;
                }
            }

            assertTrue(home != null);
            assertEquals("overridden Home", home.get("Number"));
            // The override must replace the WD home phone, not sit beside it.
            assertTrue(! foundOldWdPhone);
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    /**
     * In this case we test by removing the WD Home phones before
     * merging, so that no Home phone is in the original merge and the
     * only way to get one afterwards is from the override.
     */
    @Test
    public void overridesWhenItWasntInTheOriginal() {
        try {
            LookupResultBundle bundle = getBundleWithPhones();
            bundle.workdayInfo.addAffiliation("staff");

            // Delete the WD Home phones.
            Iterator<Attribute> iter = bundle.workdayInfo.getChild("Phones").iterator();
            // Removal goes through the iterator while walking the list. The cast expects every
            // child of "Phones" to be a PhoneNumber.
            while(iter.hasNext()) {
                PhoneNumber ph = (PhoneNumber) iter.next();
                // Only the WD home phones go; PS, DS and PM keep theirs, yet the assertions below
                // expect no home phone in the merge.
                if (ph.isHome()) {
                    iter.remove();
                }
            }

            PersonInfo mergedOrig = RecordMerger.dataToPersonInfo(bundle);
            PhoneNumber home = null;
            boolean foundOldWdPhone = false;
            for(PhoneNumber ph : mergedOrig.getPhones()) {
                log.debug(ph);
                if ("Pri WD Home".equals(ph.getNumber())) {
                    foundOldWdPhone = true;
                }
                if (ph.isHome()) {
                    home = ph;
                }
            }
            assertTrue(home == null);
            assertTrue(! foundOldWdPhone);

            // Now override
            bundle.idmOverrideInfo = new PersonInfo();
            addPhoneTo("overridden", bundle.idmOverrideInfo, "Home", true, false);

            PersonInfo merged = RecordMerger.dataToPersonInfo(bundle);
            home = null;
            foundOldWdPhone = false;
            for(PhoneNumber ph : merged.getPhones()) {
                log.debug(ph);
                if ("Pri WD Home".equals(ph.getNumber())) {
                    foundOldWdPhone = true;
                }
                if (ph.isHome()) {
                    home = ph;
                }
            }
            assertTrue(home != null);
            assertEquals("overridden Home", home.get("Number"));
            assertTrue(! foundOldWdPhone);
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    //
    // TESTS FOR MAPPING PHONES BETWEEN LDAP FORMAT ATTRIBUTES
    // AND PERSONINFO
    //
    // Verify that the merged phones end up in the expected
    // LDAP attributes, and the LDAP attributes in the expected
    // kinds of phones.
    //

    @Test
    public void phoneToDirectoryMappingTest() {
        try {
            LookupResultBundle bundle = getBundleWithPhones();

            bundle.workdayInfo.addAffiliation("staff");
            PersonInfo pi = RecordMerger.dataToPersonInfo(bundle);

            DirectoryServer ds = new DirectoryServer();
            Attributes attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
            assertEquals("Pri WD Home", ds.attrToStringNoNull(attrs, "homePhone"));
            assertEquals("Pri WD Local", ds.attrToStringNoNull(attrs, "cornelledulocalphone"));
            assertEquals("Pri WD Campus", ds.attrToStringNoNull(attrs, "cornelleducampusphone"));
            // Every fixture phone is created not visible, and the primary WD work phone is
            // expected in the confidential work attribute.
            assertEquals("Pri WD Work", ds.attrToStringNoNull(attrs, "cornelleduconfidentialworkphone"));
            // The pager is expected from DS even though the affiliation is staff.
            assertEquals("Pri DS Pager", ds.attrToStringNoNull(attrs, "pager"));
            assertEquals("Pri WD Mobile", ds.attrToStringNoNull(attrs, "mobile"));

            // fax phone number is the comma delimited list of the fax numbers
            assertTrue(ds.attrToStringNoNull(attrs, "facsimileTelephoneNumber").contains("Pri WD Fax"));
            assertTrue(ds.attrToStringNoNull(attrs, "facsimileTelephoneNumber").replace("Pri WD Fax", "").contains("WD Fax"));
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    @Test
    public void phoneToDirectoryMappingTest_hideMobileAttribute() {
        LookupResultBundle bundle = getBundleWithPhones();

        DirectoryServer ds = new DirectoryServer();
        boolean foundIt = false;
        Attributes attrs = null;
        PersonInfo pi = null; 
        
        // Putting an empty Affiliations attribute clears the affiliations, so each block sees only
        // the ones added right after it.
        bundle.workdayInfo.put("Affiliations", new Attribute());
        bundle.workdayInfo.addAffiliation("staff");
        foundIt = false; 
        // foundIt makes sure the fixture holds a mobile phone, so the visibility change cannot be
        // silently skipped.
        for (PhoneNumber pn : bundle.workdayInfo.getPhones()) {
            if (pn.isMobile()) {
                pn.putBoolean("Visible", true);
                foundIt = true; 
            }
        }
        assertEquals(true, foundIt);
        pi = RecordMerger.dataToPersonInfo(bundle);
        attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
        assertEquals("Pri WD Mobile", ds.attrToStringNoNull(attrs, "mobile"));
        // A visible mobile maps to "N" and a hidden one to "Y"; the number is published either
        // way.
        assertEquals("N", ds.attrToStringNoNull(attrs, "cornelleduhidemobile"));
        
        bundle.workdayInfo.put("Affiliations", new Attribute());
        bundle.workdayInfo.addAffiliation("staff");
        foundIt = false; 
        for (PhoneNumber pn : bundle.workdayInfo.getPhones()) {
            if (pn.isMobile()) {
                pn.putBoolean("Visible", false);
                foundIt = true; 
            }
        }
        assertEquals(true, foundIt);
        pi = RecordMerger.dataToPersonInfo(bundle);
        attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
        assertEquals("Pri WD Mobile", ds.attrToStringNoNull(attrs, "mobile"));
        assertEquals("Y", ds.attrToStringNoNull(attrs, "cornelleduhidemobile"));
        
        // Clearing the WD affiliations and giving PS "student" makes the mobile come from PS. The
        // WD mobile keeps the Visible value set above, since the bundle is reused.
        bundle.workdayInfo.put("Affiliations", new Attribute());
        bundle.psInfo.put("Affiliations", new Attribute());
        bundle.psInfo.addAffiliation("student");
        foundIt = false; 
        for (PhoneNumber pn : bundle.psInfo.getPhones()) {
            if (pn.isMobile()) {
                pn.putBoolean("Visible", true);
                foundIt = true; 
            }
        }
        assertEquals(true, foundIt);
        pi = RecordMerger.dataToPersonInfo(bundle);
        attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
        assertEquals("Pri PS Mobile", ds.attrToStringNoNull(attrs, "mobile"));
        assertEquals("N", ds.attrToStringNoNull(attrs, "cornelleduhidemobile"));
        
        bundle.workdayInfo.put("Affiliations", new Attribute());
        bundle.psInfo.put("Affiliations", new Attribute());
        bundle.psInfo.addAffiliation("student");
        foundIt = false; 
        for (PhoneNumber pn : bundle.psInfo.getPhones()) {
            if (pn.isMobile()) {
                pn.putBoolean("Visible", false);
                foundIt = true; 
            }
        }
        assertEquals(true, foundIt);
        pi = RecordMerger.dataToPersonInfo(bundle);
        attrs = ds.mapPersonInfoToLdapAttributes(pi, false);
        assertEquals("Pri PS Mobile", ds.attrToStringNoNull(attrs, "mobile"));
        assertEquals("Y", ds.attrToStringNoNull(attrs, "cornelleduhidemobile"));
    }
    
    
    @Test
    public void directoryToPhoneMappingTest() {

        try {
            // BasicAttributes(true) ignores case in attribute IDs.
            Attributes attrs = new BasicAttributes(true);

            attrs.put("homePhone", "dshome");
            attrs.put("cornelledulocalphone", "dslocal");
            attrs.put("cornelleducampusphone", "dscampus");
            attrs.put("cornelleduconfidentialworkphone", "dsconfidentialwork");
            attrs.put("pager", "dspager");
            attrs.put("mobile", "dsmobile");

            // Multiple fax numbers.
            attrs.put("facsimileTelephoneNumber", "dsfax1,dsfax2");

            DirectoryServer ds = new DirectoryServer();
            PersonInfo pi = new PersonInfo();
            ds.mapResults(attrs, pi);

            log.debug(pi.allToString());

            PhoneNumber home = null;
            PhoneNumber local = null;
            PhoneNumber campus = null;
            PhoneNumber confidentialWork = null;
            PhoneNumber pager = null;
            PhoneNumber mobile = null;
            PhoneNumber fax1 = null;
            PhoneNumber fax2 = null;

            boolean foundAfax = false;

            for(PhoneNumber thisPhone : pi.getPhones()) {
                if (thisPhone.isHome()) {
                    home = thisPhone;
                }
                if (thisPhone.isLocal()) {
                    local = thisPhone;
                }
                if (thisPhone.isCampus()) {
                    campus  = thisPhone;          
                }
                if (thisPhone.isPager()) {
                    pager  = thisPhone;
                }
                if (thisPhone.isMobile()) {
                    mobile  = thisPhone;
                }

                // Fax phones are taken in list order, so the comma-separated value is expected to
                // yield dsfax1 first and dsfax2 second.
                if (thisPhone.isFax()) {
                    if (foundAfax) {
                        fax2 = thisPhone;
                    }
                    else {
                        fax1 = thisPhone;
                        foundAfax = true;
                    }
                }

                // The confidential work attribute is expected back as a work phone that is not
                // visible.
                if (thisPhone.isWork() && ! thisPhone.isVisible()) { 
                    confidentialWork = thisPhone;
                }
            }

            // Each phone is null-checked so a missing one fails as a mismatch against null rather
            // than with a NullPointerException.
            assertEquals("dshome", home == null ? null : home.getNumber());
            assertEquals("dslocal", local == null ? null : local.getNumber());
            assertEquals("dscampus", campus  == null ? null : campus .getNumber()); 
            assertEquals("dsconfidentialwork", confidentialWork  == null ? null : confidentialWork .getNumber());
            assertEquals("dspager", pager == null ? null : pager.getNumber());
            assertEquals("dsmobile", mobile == null ? null : mobile.getNumber());
            assertEquals("dsfax1", fax1 == null ? null : fax1.getNumber());
            assertEquals("dsfax2", fax2 == null ? null : fax2.getNumber());
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    //
    // helpers
    //


    /**
     * Create 4 PersonInfo objects (PS, WD, DS and PM) having phones
     * annotated with where they came from.
     *
     * Include the Admission and HR NetID activation text phones.
     */
    private LookupResultBundle getBundleWithPhones() {

        LookupResultBundle bundle = new LookupResultBundle();

        // Every source gets a fresh PersonInfo, so tests never share state through the fixture.
        bundle.psInfo = new PersonInfo();
        bundle.workdayInfo = new PersonInfo();
        bundle.dirInfo = new PersonInfo();
        bundle.provMasterInfo = new PersonInfo();

        addAllPhonesTo("PS", bundle.psInfo);
        addAllPhonesTo("WD", bundle.workdayInfo);
        addAllPhonesTo("DS", bundle.dirInfo);
        addAllPhonesTo("PM", bundle.provMasterInfo);

        // The admissions text phone exists only in PS.
        PhoneNumber adtx = new PhoneNumber();
        adtx.put("Type", "ADTX");
        adtx.put("Number", "GoodPsAdtx");
        adtx.putBoolean("Admissions NetID Activation", true);
        bundle.psInfo.addPhone(adtx);

        // bad PS hrtx that should never show up anywhere
        PhoneNumber badHrtx = new PhoneNumber();
        badHrtx.put("Type", "TEXT");
        badHrtx.put("Number", "BadPsHrtx");
        badHrtx.putBoolean("HR NetID Activation", true);
        // This PS phone carries the HR flag as well, so hrText shows the HR text phone is taken
        // from WD rather than from whichever source has the flag.
        bundle.psInfo.addPhone(badHrtx);

        PhoneNumber hrtx = new PhoneNumber();
        // the WD HR text phone is marked by its Device rather than its Type
        hrtx.put("Device", "Text-Enabled Cell");
        hrtx.put("Number", "GoodWdHrtx");
        hrtx.putBoolean("HR NetID Activation", true);
        bundle.workdayInfo.addPhone(hrtx);

        return bundle;
    }

    /**
     * Add fixed set of phones to the destination PersonInfo.
     * When done, there will be a primary and non-primary instance of all of:
     *
     * <Tag> Home
     * <Tag> Local
     * <Tag> Fax
     * <Tag> Mobile
     * <Tag> Pager
     * <Tag> Work
     * <Tag> Campus
     *
     * ...plus one phone without flags, where tag is either "PS", "WD", "DS" or "PM".
     */
    private void addAllPhonesTo(String tag, PersonInfo pi) {

        // Each flag gets one non-primary and one primary phone, so every source holds 15 phones: 7
        // flags times 2, plus the unflagged one.
        String[] phoneFlags = {"Home", "Local", "Fax", "Mobile", "Pager", "Work", "Campus"};
        for(String flag : phoneFlags) {
            addPhoneTo(tag, pi, flag, false, false);  // create non-primary one of each type
            addPhoneTo("Pri " + tag, pi, flag, true, false);  // create primary one of each type
        }

        // Keep a phone in the returned PersonInfo that would
        // never collide with anything to make sure in the test(s)
        // that we see the unique one in the answer.

        String digits="";
        // Each tag character becomes its offset from '0' written in decimal. "PS" gives 32 and 35,
        // so digits "3235", and "WD" gives "3920"; the unflagged type therefore differs per
        // source, as in "psnoflags3235null".
        for (int i=0; i< tag.length(); i++) {
            char c = tag.charAt(i);
            int charAsInt = c - '0';
            digits += charAsInt;
        }

        addPhoneTo(tag + " Noflags"+digits, pi, null, false, false);
    }

    /**
     * Add the specified phone to the given person info.
     *
     * @param prefix string to prefix the number and the type
     * @param pi person info the phone is added to
     * @param flag "Home", "Work", etc.  Or null for no flag.
     * @param primary true if should be primary
     * @param visible true if should be visible
     */
    private void addPhoneTo(String prefix, PersonInfo pi, String flag, boolean primary, boolean visible) {
        // The number is prefix, a space and the flag, and the type is the same text lowercased
        // with spaces removed. Prefix "Pri WD" with flag "Work" gives number "Pri WD Work" and
        // type "priwdwork", which is how the tests read source and primacy from the type alone. A
        // null flag is concatenated as "null", so the unflagged phone's number and type end in
        // "null".
        PhoneNumber phone = new PhoneNumber(prefix + " " + flag,
                (prefix + flag).toLowerCase().replaceAll(" ",""));
        if (flag != null) {
            phone.putBoolean(flag, true);
        }
        phone.setVisible(visible);
        phone.putBoolean("Primary", primary);
        pi.addPhone(phone);
    }

    @Before
    public void setUp() {
        try {
            // @Before runs before every test; the static flag loads the affiliation factory from
            // the properties only once per class load.
            if (! init) {
                Config c = new Config("/unit-test.properties");
                Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
                init = true;
            }
        }
        catch (Exception e) {
            unexpectedException(e);
        }
    }

    private void unexpectedException(Exception e) {
        // Logs the full stack trace, then fails the test with the exception text.
        log.error("unexpected exception: " + e, e);
        fail("fail because of unexpected exception: " + e);
    }
}
