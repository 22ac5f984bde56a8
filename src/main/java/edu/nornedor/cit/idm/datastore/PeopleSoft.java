package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;

import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * PeopleSoft data store. Each method calls connect() and closes its statement and result set
 * itself through closeAllForQuery or closeAllForWrite.
 */
public class PeopleSoft extends DatabaseConnection implements Provisionable {
    
    /**
     * Phone type codes as PeopleSoft returns them in the phone cursor.
     */
    public static final String ADTX_PHONE_TYPE = "ADTX";
    public static final String HRTX_PHONE_TYPE = "TEXT";
    public static final String FAX1_PHONE_TYPE = "FAX1";
    public static final String FAX2_PHONE_TYPE = "FAX2";
    public static final String MOBILE_PHONE_TYPE = "CEL1";
    public static final String HOME_PHONE_TYPE = "HOME";
    public static final String LOCAL_PHONE_TYPE = "RESI";
    
    public static final String HOME_EMAIL_TYPE = "HOME";
    public static final String ADML_EMAIL_TYPE = "ADML";
    
    public static final String CUAS_EMAIL_TYPE = "CUAS";
    
    /**
     * RESI and HOME are the same codes used for phone types.
     */
    public static final String LOCAL_ADDR_TYPE = "RESI";
    public static final String HOME_ADDR_TYPE = "HOME";
    public static final String ADML_ADDR_TYPE = "ADML";
    
    
    public PeopleSoft() {
        super();
        // This is set in the no-argument constructor so the Config constructor, which chains to
        // it, also requires encryption.
        setEncryptedConnectionRequired(true);
    }
    
    public PeopleSoft(Config c) throws BadConfigException {
        this();
        setUrl(c.getPsUrl());
        setUser(c.getPsAdminId());
        setPassword(c.getPsAdminPwd());
        try {
			// lookupInfo later calls Affiliation.getAffiliationFactory(), so the factory is set up
			// here. Any failure becomes BadConfigException carrying only the cause's text.
			Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
		} catch (Exception e) {
			throw new BadConfigException("failed to initialize affiliation factory: "+e);
		}
    }
    
    /**
     * "APPLID" and "EMPLID" tell the stored procedure which key the value is.
     */
    public PersonInfo lookupInfoAppIdByAppId (String sAppId) throws Exception {
        return lookupInfoAppId("APPLID", sAppId);
    }
    
    public PersonInfo lookupInfoAppIdByEmpId(String sEmpId) throws Exception {
        return lookupInfoAppId("EMPLID", sEmpId);
    }
    
    /**
     * PS stored proc. lookup applicant
     * @param field application id, or empl id
     * @param value the value (application id, or empl id)
     */
    private PersonInfo lookupInfoAppId(String field, String value) throws Exception {
        String sCall =
                "begin :1 := cu_person_netidadm_6.lookup_applicant( :2 , :3 ); end;";
        CallableStatement cs = null;
        ResultSet rs = null;
        int iNumRecords;
        PersonInfo psi = new PersonInfo();
        Name name;
        Address addr;
        
        
        try{
            connect();
            
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, field);
            cs.setString(3, value);
            
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            iNumRecords = 0;
            while(rs.next()) {
                // The counter is pre-incremented, so the second row throws before any of its
                // values overwrite the first row's.
                if( ++iNumRecords != 1 ) {
                    throw new Exception("Multiple records found");
                }
                
                psi.put("Emplid", noNullAndTrim(rs.getString(1)));
                
                name = new Name();
                name.put("Last", noNullAndTrim(rs.getString(3)));
                name.put("First", noNullAndTrim(rs.getString(4)));
                name.put("Middle", noNullAndTrim(rs.getString(5)));
                name.put("Suffix", noNullAndTrim(rs.getString(6)));
                
                psi.addName(name);
                
                String applCode = noNullAndTrim(rs.getString(7));
                
                // Any non-empty code marks the person as an applicant. A code other than APPL
                // still counts and is only logged as a warning.
                if (applCode != null && !applCode.isEmpty()) {
                    psi.setApplicant(true);
                    
                    if (!applCode.trim().equalsIgnoreCase("APPL")) {
                        logger.warn("applicant with " + field + "=" + value
                                + ": unrecognized applicant code: " + applCode);
                    }
                }
                
                psi.put("Applid", noNullAndTrim(rs.getString(8)));
                psi.put("Netid", noNullAndTrim(rs.getString(9)));
                psi.addEmail(new EmailAddress(noNullAndTrim(rs.getString(10))));
                
                addr = new Address();
                addr.addAddrLine(noNullAndTrim(rs.getString(11)));
                addr.addAddrLine(noNullAndTrim(rs.getString(12)));
                addr.put("City", noNullAndTrim(rs.getString(13)));
                addr.put("State", noNullAndTrim(rs.getString(14)));
                addr.put("Postal Code", noNullAndTrim(rs.getString(15)));
                addr.put("Country Code", noNullAndTrim(rs.getString(16)));
                addTypeFlagsTo(addr);
                psi.addAddress(addr);
                
                psi.put("PS Date", noNullAndTrim(rs.getString(17)));
            }
            // Zero rows return an empty PersonInfo here; only error 20000 from the procedure
            // signals not found.
            return psi;
            
        } catch (SQLException sqle) {
            
            int iError = sqle.getErrorCode();
            
            // The procedure reports not-found as 20000 and duplicates as 20002. Here both become a
            // plain Exception, unlike lookupInfo, which throws NotFoundException, so callers
            // catching NotFoundException do not see this case.
            if (iError == 20000) {
                throw new Exception("Record not found in PeopleSoft");
                
            } else if (iError == 20002) {
                throw new Exception("Multiple records found.");
                
            } else {
                throw sqle;
            }
        } finally {
            closeAllForQuery(cs, rs);
        }
    }  // lookupInfoAppId
    
    /** PS query. Get list of employee ids of new applicants
     *
     * @return ArrayList of strings, which are employee ids.
     * @throws Exception
     */
    public ArrayList<String> lookupNewApplicantList() throws Exception {
        
        // For each application program, only the latest row effective by today (max EFFDT, then
        // max EFFSEQ on that date) is used. Terms must begin today or later, people with a death
        // date are left out, and so are people who already have a non-blank AD external system id
        // in effect. DISTINCT is needed because one emplid can match several applications.
        String sSql = "SELECT DISTINCT(A.EMPLID) " +
                "FROM PS_ADM_APPL_PROG A, PS_TERM_TBL T, PS_PERSON P " +
                "WHERE A.PROG_STATUS IN " +
                "('AP','AD') " +            // Accepted, or admitted.
                "AND A.ACAD_CAREER = 'UG' " +      // undergraduate only
                "AND A.APPL_PROG_NBR = 0 " +     // first program only (multiple applications may exist)
                "AND A.ADMIT_TERM = T.STRM " +
                "AND A.ACAD_CAREER = T.ACAD_CAREER " +
                "AND A.INSTITUTION = T.INSTITUTION " +
                "AND T.TERM_BEGIN_DT >= SYSDATE " +
                "AND A. EMPLID = P. EMPLID " +
                "AND P. DT_OF_DEATH IS NULL " +
                "AND A.EFFDT = " +
                "(SELECT MAX(A_ED.EFFDT) FROM PS_ADM_APPL_PROG A_ED " +
                "WHERE A.EMPLID = A_ED.EMPLID " +
                "AND A_ED.ACAD_CAREER = A.ACAD_CAREER " +
                "AND A_ED.STDNT_CAR_NBR = A.STDNT_CAR_NBR " +
                "AND A_ED.ADM_APPL_NBR = A.ADM_APPL_NBR " +
                "AND A_ED.APPL_PROG_NBR = A.APPL_PROG_NBR " +
                "AND A_ED.EFFDT <= SYSDATE) " +
                "AND A.EFFSEQ = " +
                "(SELECT MAX(EFFSEQ) FROM PS_ADM_APPL_PROG A_ED2 " +
                "WHERE A.EMPLID = A_ED2.EMPLID " +
                "AND A_ED2.ACAD_CAREER = A.ACAD_CAREER " +
                "AND A_ED2.STDNT_CAR_NBR = A.STDNT_CAR_NBR " +
                "AND A_ED2.ADM_APPL_NBR = A.ADM_APPL_NBR " +
                "AND A_ED2.APPL_PROG_NBR = A.APPL_PROG_NBR " +
                "AND A_ED2.EFFDT = A.EFFDT) " +
                "AND NOT EXISTS (SELECT 'X' FROM PS_EXTERNAL_SYSTEM B " +
                "WHERE A.EMPLID = B.EMPLID " +
                "AND B.EXTERNAL_SYSTEM = 'AD' " +
                "AND B.EXTERNAL_SYSTEM_ID <> ' ' " +
                "AND B.EFFDT <= SYSDATE ) " +
                "ORDER BY A.EMPLID";
        
        ArrayList<String> alEmpId = new ArrayList<String>();
        String sEmpId;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            connect();
            ps = connection.prepareStatement(sSql);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                sEmpId = rs.getString(1);
                alEmpId.add(sEmpId);
            }
            return alEmpId;
            
        } finally {
            closeAllForQuery(ps, rs);
        }
    }  // lookupNewApplicantList
    
    
    /** PS stored proc. Get list of employee ids of new applicants
     * lacking an application id in the ext sys table.
     *
     * @return ArrayList of strings, which are employee ids.
     * @throws Exception
     */
    public ArrayList<String> lookupNewApplicantListSp() throws Exception {
        
        String sCall = "begin :1 := cu_person_netidadm_6.find_applicants_noapplid; end;";
        ArrayList<String> alEmpId = new ArrayList<String>();
        CallableStatement cs = null;
        ResultSet rs = null;
        
        connect();
        
        try{
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            while(rs.next()) {
                alEmpId.add(rs.getString(1));
            }
            return alEmpId;
            
        } finally {
            closeAllForQuery(cs, rs);
        }
    }  // lookupNewApplicantListSp
    
    
    /** Given the employee id, return mock PersonInfo for this person,
     * prior to accessing Peoplesoft.
     */
    public PersonInfo lookupInfoByEmpIdMock(String sEmpId) {
        
        // No database access; the emplid given is the only input.
        PersonInfo psi = lookupInfoNoDb(sEmpId);
        
        return psi;
    }
    /** Given the employee id, return PersonInfo for this person,
     * which is like the PersonInfo we get from PS
     *
     * Obviously this does not acces the db -- it's to help use this object
     *  when we can't access the database while developing.
     */
    private PersonInfo lookupInfoNoDb(String sEmpId) {
        
        PersonInfo pi = new PersonInfo();
        
        String sFirst = "Sample";
        String sMiddle = "Test";
        String sLast = "Person";
        String sNetId = "tst123";
        String sAppId = "";
        String sEmail = "";
        
        pi.put("Emplid", sEmpId);
        pi.put("Netid", sNetId);
        
        Name name = new Name();
        name.put("First", sFirst);
        name.put("Middle", sMiddle);
        name.put("Last", sLast);
        
        pi.addName(name);
        
        Name prefName = new Name();
        
        prefName.put("First", sFirst);
        prefName.put("Middle", sMiddle);
        prefName.put("Last", sLast);
        
        prefName.setPreferredNameFlag(true);
        
        pi.addName(prefName);
        
        if (!sAppId.isEmpty()) {
            pi.setApplicant(true);
            pi.put("Applid", sAppId);
            
            if (!sEmail.isEmpty()) {
                pi.addEmail(new EmailAddress(sEmail));
            }
        }
        return pi;
    }
    
    /** PS stored proc. insert applicant application id
     * into PS external system table
     */
    public void addAppIdToExtSysTable(String sEmpId, String sAppId) throws Exception {
        
        String sCall =
                "begin :1 := cu_person_netidadm_6.insert_applid( :2 , :3 ); end;";
        CallableStatement cs = null;

        try{
            connect();
            cs = connection.prepareCall(sCall);
            // The function result is registered as VARCHAR; the method returns nothing.
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, sEmpId);
            cs.setString(3, sAppId);
            cs.execute();
            
        } finally {
            closeAllForWrite(cs);
        }
    }  // addAppIdToExtSysTable
    
    /** PS stored proc. delete applicant application id from
     * PS external system table
     */
    public void deleteAppIdFromExtSysTable(String sEmpId, String sAppId)
            throws Exception {
        
        String sCall =
                "begin :1 := cu_person_netidadm_6.delete_applid( :2 , :3 ); end;";
        CallableStatement cs = null;
        
        try{
            connect();
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, sEmpId);
            cs.setString(3, sAppId);
            cs.execute();
            
        } finally {
            closeAllForWrite(cs);
        }
    }  // deleteAppIdFromExtSysTable
    
    
    /** PS stored proc. insert netid
     * into PS external system table
     */
    public void addNetIdToExtSysTable(String sEmpId, String sNetId) throws Exception {
        
        String sCall =
                "begin :1 := cu_person_netidadm_6.insert_netid( :2 , :3 ); end;";
        CallableStatement cs = null;
        
        connect();
        
        try{
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, sEmpId);
            cs.setString(3, sNetId);
            cs.execute();
            
        } finally {
            closeAllForWrite(cs);
        }
    }  // addNetIdToExtSysTable
    
    
    /** PS stored proc. delete netid from
     * PS external system table
     */
    public void deleteNetIdFromExtSysTable(String sEmpId, String sNetId) throws Exception {
        
        String sCall =
                "begin :1 := cu_person_netidadm_6.delete_netid( :2 , :3 ); end;";
        CallableStatement cs = null;
        
        connect();
        try{
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, sEmpId);
            cs.setString(3, sNetId);
            cs.execute();
            
        } finally {
            closeAllForWrite(cs);
        }
    }  // deleteNetIdFromExtSysTable
    
    /**
     * PS stored proc. lookup email addresses
     *
     * @param sEmpId the employee id of the person whose email addresses we want
     *              to fill in the PersonInfo with
     */
    public PersonInfo lookupEmailAddrsByEmpId(String sEmpId) throws Exception {
        String sErrorMsg = "";
        String sCall = "begin :1 := cu_person_netidadm_6.lookup_email( :2 ); end;";
        CallableStatement cs = null;
        ResultSet rs = null;
        PersonInfo emailsOnly = new PersonInfo();
        
        connect();
        
        try {
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, sEmpId);
            
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            while(rs.next()) {
                
                EmailAddress pse = new EmailAddress();
                pse.put("Type", noNullAndTrim(rs.getString(2)));
                pse.put("Email", noNullAndTrim(rs.getString(3)));
                pse.setPrimary(ynToBoolean(rs.getString(4)));
                
                // Types are compared ignoring case. Each of the three constants differs, so a row
                // gets at most one of these flags.
                if (HOME_EMAIL_TYPE.equalsIgnoreCase(pse.get("Type"))) {
                    pse.putBoolean("Home", true);
                }
                
                if (CUAS_EMAIL_TYPE.equalsIgnoreCase(pse.get("Type"))) {
                    pse.putBoolean("Cornell-Assigned", true);
                }
                
                if (ADML_EMAIL_TYPE.equalsIgnoreCase(pse.get("Type"))) {
                    pse.putBoolean("Admissions Netid Activation", true);
                }
                
                emailsOnly.addEmail(pse);
            }
        } catch (SQLException sqle) {
            
            // The connection is closed on any SQL error before the code is mapped; the finally
            // block then still runs closeAllForQuery.
            close();
            int iError = sqle.getErrorCode();
            
            if (iError == 20000) {
                sErrorMsg = sEmpId + ": Not found in PeopleSoft";
                throw new NotFoundException(sErrorMsg);
                
            } else {
                throw sqle;
            }
            
        } finally {
            closeAllForQuery(cs, rs);
        }
        // An employee with no email rows gets an empty PersonInfo; NotFoundException comes only
        // from procedure error 20000.
        return emailsOnly;
    }
    
    /**
     * PS stored proc. lookup postal addresses as of system date
     *
     * @param sEmpId the employee id of the person whose postal addresses we want
     *              to fill in the PersonInfo with
     */
    public PersonInfo lookupPostalAddrAllByEmpId(String sEmpId) throws Exception {
        
        boolean bGotOne = false;
        String sCall = "begin :1 := cu_person_netidadm_6.lookup_addresses( :2 ); end;";
        CallableStatement cs = null;
        ResultSet rs = null;
        PersonInfo addressesOnly = new PersonInfo();
        
        try {
            connect();
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, sEmpId);
            
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            while(rs.next()) {
                
                Address psa = new Address();
                // Type is stored as returned, without trimming, and addTypeFlagsTo compares it as
                // is.
                psa.put("Type", rs.getString(2));
                psa.addAddrLine(noNullAndTrim(rs.getString(4)));
                psa.addAddrLine(noNullAndTrim(rs.getString(5)));
                psa.addAddrLine(noNullAndTrim(rs.getString(6)));
                psa.addAddrLine(noNullAndTrim(rs.getString(7)));
                psa.put("City", noNullAndTrim(rs.getString(8)));
                psa.put("State", noNullAndTrim(rs.getString(9)));
                psa.put("Postal Code", noNullAndTrim(rs.getString(10)));
                // Column 11 is stored under both Country and Country Code.
                psa.put("Country", noNullAndTrim(rs.getString(11)));
                
                psa.put("Country Code", noNullAndTrim(rs.getString(11)));
                
                addTypeFlagsTo(psa);
                addressesOnly.addAddress(psa);
                bGotOne = true;
            }
            
        } finally {
            closeAllForQuery(cs, rs);
        }
        
        // Unlike the email and phone lookups, zero rows here throw NotFoundException instead of
        // returning an empty PersonInfo; fillPhonesEmailsAddrsIntoPersonInfoByEmplid relies on
        // catching it.
        if (!bGotOne) {
            throw new NotFoundException("No postal address found for EmpID: "
                    + sEmpId);
        }
        return addressesOnly;
    }
    
    /**
     * Lookup the first postal address returned by PS as of system date.
     *
     * @param sEmpId the employee id of the person whose postal address
     *               we want to return
     */
    public Address lookupPostalAddrBestVeridByEmpId(String sEmpId) throws Exception {
        
        PersonInfo addrList = lookupPostalAddrAllByEmpId(sEmpId);
        // lookupPostalAddrAllByEmpId throws when no row came back, so at least one address has
        // been added before the first child is taken.
        Address psa = (Address) addrList.getChild("Addresses").getFirstChild();
        return psa;
    }
    
/**
 * Pick the most "viable" email address from those in PS.
 * @param sEmpId the employee id of the person whose most "viable" email address we want
 * @return the email address
 * @throws Exception
 */
    public String lookupEmailAddrBestVeridByEmpId(String sEmpId) throws Exception {
        
        // Priority: the first primary address, then the first one for which isCuas is true, then
        // the first for which isHome is true, then simply the first. With no emails at all the
        // result is the empty string. Example: [HOME a, CUAS b], neither primary, gives b.
        boolean bGotIt =false;
        String sEmailBest = "";
        
        PersonInfo emailsOnly = lookupEmailAddrsByEmpId(sEmpId);
        
        //1. the primary email address if it exists.
        for (EmailAddress pse : emailsOnly.getEmails()) { //for each of the email addresses:
            
            if (pse.isPrimary()) {
                bGotIt = true;
                sEmailBest = pse.get("Email");
                break;
            }
        }
        
        if (!bGotIt) {
            //2. CUAS address
            for (EmailAddress pse : emailsOnly.getEmails()) {
                
                if (pse.isCuas()) {
                    bGotIt = true;
                    sEmailBest = pse.get("Email");
                    break;
                }
            }
        }
        
        if (!bGotIt) {
            //3. HOME address
            for (EmailAddress pse : emailsOnly.getEmails()) {
                
                if (pse.isHome()) {
                    bGotIt = true;
                    sEmailBest = pse.get("Email");
                    break;
                }
            }
        }
        
        if (!bGotIt) {
            // The loop only takes the first element; on an empty list it never runs and the result
            // stays "".
            for (EmailAddress pse : emailsOnly.getEmails()) {
                
                //4. Anything else: the first one.
                bGotIt = true;
                sEmailBest = pse.get("Email");
                break;
            }
        }
        
        return sEmailBest;
    }
    
    /**
     * PS stored proc. lookup phones
     *
     * @param sEmpId the employee id of the person whose phones we want
     *              to fill in the PersonInfo with
     */
    public PersonInfo lookupPhonesByEmpId(String sEmpId) throws Exception {
        PhoneNumber psp;
        String sErrorMsg = "";
        String sCall = "begin :1 := cu_person_netidadm_6.lookup_phones( :2 ); end;";
        CallableStatement cs = null;
        ResultSet rs = null;
        PersonInfo phonesOnly = new PersonInfo();
        
        connect();
        
        try {
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, sEmpId);
            
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            while(rs.next()) {
                
                psp = new PhoneNumber();
                
                // Columns 2 to 5 are trimmed directly, so each must be non-null; a null here
                // throws NullPointerException, which the SQLException handler does not catch.
                psp.put("Type", rs.getString(2).trim());
                psp.put("Country Code", rs.getString(3).trim());
                psp.put("Number", rs.getString(4).trim());
                psp.put("Extension", rs.getString(5).trim());
                psp.setPrimary(ynToBoolean(rs.getString(6)));
                // Every phone from PeopleSoft is marked visible; no column controls this.
                psp.setVisible(true);
                
                // Phone types are matched exactly and case-sensitively, while email and address
                // types are compared ignoring case.
                if (psp.get("Type").equals(HOME_PHONE_TYPE)) {
                    psp.putBoolean("Home", true);
                }
                
                if (psp.get("Type").equals(FAX1_PHONE_TYPE)
                        || psp.get("Type").equals(FAX2_PHONE_TYPE)) {
                    psp.putBoolean("Fax", true);
                }
                
                if (psp.get("Type").equals(MOBILE_PHONE_TYPE)) {
                    psp.putBoolean("Mobile", true);
                }
                
                if (psp.get("Type").equals(ADTX_PHONE_TYPE)) {
                    psp.putBoolean("Admissions NetID Activation", true);
                }
                
                if (psp.get("Type").equals(LOCAL_PHONE_TYPE )) {
                    psp.putBoolean("Local", true);
                }
                
                
                phonesOnly.addPhone(psp);
            }
        } catch (SQLException sqle) {
            // The connection is closed on any SQL error before the code is mapped; the finally
            // block then still runs closeAllForQuery.
            close();
            
            int iError = sqle.getErrorCode();
            
            if (iError == 20000) {
                sErrorMsg = sEmpId + ": Not found in PeopleSoft";
                throw new NotFoundException(sErrorMsg);
                
            } else {
                throw sqle;
            }
        } finally {
            closeAllForQuery(cs, rs);
        }
        return phonesOnly;
    }
    
    /** Do an existence lookup in PS, returning information on the
     * person with the specified net id -- or not
     *
     * @throws NotFoundException if the stored procedure reports no record
     * @throws Exception if the stored procedure reports multiple records
     */
    public PersonInfo lookupInfoByNetId(String sNetId)
            throws Exception {
        
        PersonInfo psi = lookupInfo("NETID", sNetId);
        return psi;
    }
    
    /** Do an existence lookup in PS, returning information on the
     * person with the specified ssn -- or not
     *
     * @throws NotFoundException if the stored procedure reports no record
     * @throws Exception if the stored procedure reports multiple records
     */
    public PersonInfo lookupInfoBySsn(String ssn) throws Exception {
        PersonInfo psi = lookupInfo("SSN", ssn);
        return psi;
    }
    
    /**
     * Do a lookup in PS for ALL information including demographic information,
     * phones, email addresses, and postal addresses, by netid.
     *
     * @param netid the netid of the person to be looked up
     * @return PersonInfo containing all the available info
     * @throws Exception
     */
    public PersonInfo lookupFullInfoByNetid(String netid) throws Exception {
        PersonInfo pi = lookupInfoByNetId(netid);
        // The lookup was keyed by netid, so the emplid for the follow-up lookups comes from its
        // result.
        String emplid = pi.getEmplid();
        
        fillPhonesEmailsAddrsIntoPersonInfoByEmplid(pi, emplid);
        return pi;
    }
    
    /**
     * Do a lookup in PS for ALL information including demographic information,
     * phones, email addresses, and postal addresses, by emplid.
     *
     * @param emplid the emplid of the person to be looked up
     * @return PersonInfo containing all the available info
     * @throws Exception
     */
    public PersonInfo lookupFullInfoByEmplid(String emplid) throws Exception {
        PersonInfo pi = lookupInfoByEmpId(emplid);
        fillPhonesEmailsAddrsIntoPersonInfoByEmplid(pi, emplid);
        return pi;
    }
    
    public PersonInfo lookupFullInfoBySsn(String ssn) throws Exception {
        PersonInfo pi = lookupInfoBySsn(ssn);
        String emplid = pi.getEmplid();
        fillPhonesEmailsAddrsIntoPersonInfoByEmplid(pi, emplid);
        return pi;
    }
    
    private void fillPhonesEmailsAddrsIntoPersonInfoByEmplid(PersonInfo pi, String emplid)
            throws Exception {
        try {
            // The three lookups are independent. NotFoundException from one leaves that child
            // unset and the others still run. Any other error stops here, so a failure in
            // addresses skips phones and emails.
            pi.put("Addresses", lookupPostalAddrAllByEmpId(emplid).getChild("Addresses"));
        } catch (NotFoundException e) {
            // if not found, no problem;
            // other errors are still thrown
        }
        
        try {
            pi.put("Phones", lookupPhonesByEmpId(emplid).getChild("Phones"));
        } catch (NotFoundException e) {
            // if not found, no problem;
            // other errors are still thrown
        }
        try {
            pi.put("Emails", lookupEmailAddrsByEmpId(emplid).getChild("Emails"));
        } catch (NotFoundException e) {
            // if not found, no problem;
            // other errors are still thrown
        }
    }
    
    /**
     * Do an existence lookup in pS, returning information on the
     * person with the specified empl id -- or not
     *
     * @throws NotFoundException if the stored procedure reports no record
     * @throws Exception if the stored procedure reports multiple records
     */
    public PersonInfo lookupInfoByEmpId(String sEmpId) throws Exception {
        PersonInfo psi = lookupInfo("EMPLID", sEmpId);
        return psi;
    }
    
    public String lookupSsnByNetidForKba(String netid)
            throws Exception {
        
        ResultSet rs = null;
        CallableStatement cs = null;
        String sCall = "begin :1 := cu_person_netidadm_6.lookup( :2 , :3 ); end;";
        
        try {
            connect();
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, "NETID");
            cs.setString(3, netid);
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            // Zero rows return "" rather than throwing. Only the first row is read, and extra rows
            // are not checked here.
            if (!rs.next()) {
                return "";  // No record
            }
            
            // Column 7 of the lookup cursor holds the SSN.
            return noNullAndTrim(rs.getString(7)); // otherwise SSN
            
        } catch (SQLException sqle) {
            int iError = sqle.getErrorCode();
            
            if (iError == 20000) {
                throw new NotFoundException("Record not found in PeopleSoft");
            } else if (iError == 20002) {
                throw new Exception("Multiple records found.");
            }
            throw sqle;
        }
        finally {
            closeAllForQuery(cs, rs);
        }
    }
    
    /** PS stored proc lookup of personal info.
     *
     * @param field field specifier for the type of key (SSN, EMPLID, NETID)
     * @param value the key value
     * @return a PersonInfo object (value object, a "hash table")
     */
    private PersonInfo lookupInfo(String field, String value) throws Exception {
        String sCall = "begin :1 := cu_person_netidadm_6.lookup( :2 , :3 ); end;";
        ResultSet rs = null;
        PersonInfo psi = new PersonInfo();
        
        connect();
        CallableStatement cs = connection.prepareCall(sCall);
        cs.registerOutParameter(1, OracleTypes.CURSOR);
        
        try {
            cs.setString(2, field);
            cs.setString(3, value);
            
            cs.execute();
            
            rs = (ResultSet) cs.getObject(1);
            
            int iNumRecords = 0;
            while(rs.next()) {
                // The counter is pre-incremented, so the second row throws before any of its
                // values are written; the values already copied from the first row are dropped
                // with the exception.
                if( ++iNumRecords != 1 ) {
                    throw new Exception("Multiple records found");
                }
                
                boolean needToAddStudentAffiliation = false;
                
                ResultSetMetaData rsmd = rs.getMetaData();
                int iNumCols = rsmd.getColumnCount();
                
                // Column 1 is the emplid; the later columns depend on the cursor width checked
                // through iNumCols.
                psi.put("Emplid", noNullAndTrim(rs.getString(1)));
                
                {   //legal name
                    Name legalName = new Name();
                    legalName.setLegalNameFlag(true);
                    legalName.put("Last", rs.getString(3));
                    legalName.put("First", rs.getString(4));
                    legalName.put("Middle", rs.getString(5));
                    legalName.put("Suffix", rs.getString(6));
                    // A name is added only when its full name is not blank, so an all-empty name
                    // row is left out.
                    if (!legalName.getFullName().trim().isEmpty()) {
                        psi.addName(legalName);
                    }
                }
                // These columns are stored as returned, without noNullAndTrim, so they may hold
                // null or padding.
                psi.put("PS Ext Sys Key", rs.getString(9));
                psi.put("Netid", noNullAndTrim(rs.getString(10)));
                psi.put("PS NetID Effective Date", rs.getString(11));
                psi.put("PS SID", rs.getString(12));
                psi.put("PS SRRS ID", rs.getString(13));
                psi.put("PS Date", rs.getString(16));
                
                // Any non-blank value in column 17 adds the alumni affiliation; its content is not
                // inspected.
                if (iNumCols > 16 && notEmpty(rs.getString(17))) {
                    psi.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("alumni"));
                }
                
                if (iNumCols > 17) {
                    //preferred name (if applicable)
                    Name prefName = new Name();
                    prefName.setPreferredNameFlag(true);
                    prefName.put("Last", rs.getString(19));
                    prefName.put("First", rs.getString(20));
                    prefName.put("Middle", rs.getString(21));
                    prefName.put("Suffix", rs.getString(22));
                    if (!prefName.getFullName().trim().isEmpty()) {
                        psi.addName(prefName);
                    }
                }
                
                // Each column group is read only when the cursor has more columns than its guard
                // value, so a narrower cursor skips the later groups.
                if (iNumCols > 22) {
                    psi.put("PS Duplicate Emplid", noNullAndTrim(rs.getString(23)));
                    psi.setApplicant(notEmpty(rs.getString(24)));
                    psi.put("Applid", noNullAndTrim(rs.getString(25)));
                }
                
                if (iNumCols > 25) {
                    if (notEmpty(rs.getString(26))) {
                        psi.putBoolean("Admitted Student", true);
                        needToAddStudentAffiliation = true;
                    }
                    
                    if (notEmpty(rs.getString(27))) {
                        psi.putBoolean("Active Student", true);
                        needToAddStudentAffiliation = true;
                    }
                    
                    psi.put("Admit Term", noNullAndTrim(rs.getString(28)));
                    psi.put("Admit Term Description", noNullAndTrim(rs.getString(29)));
                    psi.put("Academic Career", noNullAndTrim(rs.getString(30)));
                    psi.put("Academic Program", noNullAndTrim(rs.getString(31)));
                    psi.put("Academic Plan", noNullAndTrim(rs.getString(32)));
                    
                    //addr info.
                    Address mysteryAddr = new Address();
                    mysteryAddr.addAddrLine(rs.getString(33));
                    mysteryAddr.addAddrLine(rs.getString(34));
                    mysteryAddr.addAddrLine(rs.getString(35));
                    mysteryAddr.addAddrLine(rs.getString(36));
                    mysteryAddr.put("City", rs.getString(37));
                    mysteryAddr.put("State", rs.getString(38));
                    mysteryAddr.put("Postal Code", rs.getString(39));
                    // Column 40 fills both Country and Country Code, as in
                    // lookupPostalAddrAllByEmpId.
                    mysteryAddr.put("Country", rs.getString(40));
                    mysteryAddr.put("Country Code", rs.getString(40));
                    addTypeFlagsTo(mysteryAddr);
                    psi.addAddress(mysteryAddr);
                }
                if (iNumCols > 42) {
                    //potentially adding an associate affiliation
                    if (notEmpty(rs.getString(43))) {
                        // Any non-blank value in column 43 adds the associate affiliation.
                        psi.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("associate"));
                    }
                }

                if (iNumCols > 44) {
                    //potentially setting dob
                    String dobAsString = noNullAndTrim(rs.getString(45));
                    if (notEmpty(dobAsString)) {
                        try {
                            // A new parser is built on each use, so no SimpleDateFormat instance
                            // is shared between threads. Example: "1990/07/15" parses to 15 July
                            // 1990. The default parser is lenient, so "1990/13/01" rolls over to 1
                            // January 1991 rather than failing.
                            SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd");
                            psi.setDob(parser.parse(dobAsString));
                        } catch (ParseException pe) {
                            logger.warn("failed to parse PS date string [" + dobAsString + "] into date: " + pe);
                        }
                    }
                }
                
                // Admitted and Active Student set the same local flag, so a person who is both
                // still gets a single student affiliation, added once after all columns are read.
                if (needToAddStudentAffiliation) {
                    psi.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("student"));
                }
            }
            return psi;
        } catch (SQLException sqle) {
            int iError = sqle.getErrorCode();
            if (iError == 20000) {
                throw new NotFoundException("Record not found in PeopleSoft");
            } else if (iError == 20002) {
                throw new Exception("Multiple records found.");
            }
            throw sqle;
        } finally {
            closeAllForQuery(cs, rs);
        }
    }
    
    /**
     * Types are compared ignoring case. HOME and RESI are shared with the phone type constants,
     * and RESI maps to Local. When Type was never put on the address, no flag is set.
     */
    private void addTypeFlagsTo(Address addr) {
        if (HOME_ADDR_TYPE.equalsIgnoreCase(addr.get("Type"))) {
            addr.putBoolean("Home", true);
        }
        
        if (LOCAL_ADDR_TYPE.equalsIgnoreCase(addr.get("Type"))) {
            addr.putBoolean("Local", true);
        }
        
        if (ADML_ADDR_TYPE.equalsIgnoreCase(addr.get("Type"))) {
            addr.putBoolean("Admissions NetID Activation", true);
        }
    }
    
    /**
     * Insert "CUAS" email address into PeopleSoft
     *
     * @param sNetID the netid
     * @return true if successful
     * @throws Exception
     */
    public boolean  writeCuasPsEmailAddrByNetId(String sNetID)
            throws Exception {
        
        boolean bReturn = false;
        CallableStatement cs = null;
        ResultSet rs = null;
        
        try{
            connect();
            String sCall = "begin :1 := cu_netidadm_psemail.insert_cuas( :2 ); end;";
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, sNetID);
            
            cs.execute();
            
            rs = (ResultSet) cs.getObject(1);
            
            // Any row with code 0 makes the result true. With no rows the result stays false.
            while(rs.next()) {
                int iReturn = rs.getInt(1);
                
                if (iReturn == 0) {
                    bReturn = true;
                }
                // Column 2 is read but not kept; deleteCuasPsEmailAddrByNetId logs the same
                // column.
                rs.getString(2);
            }
        } finally {
            closeAllForQuery(cs, rs);
        }
        return bReturn;
    }
    
    /** Delete CUAS email address in PS
     *
     * @return true if successful.
     */
    public boolean deleteCuasPsEmailAddrByNetId(String sNetID) throws Exception {
        boolean bReturn = false;
        CallableStatement cs = null;
        ResultSet rs = null;
        
        try{
            connect();
            String sCall = "begin :1 := cu_netidadm_psemail.delete_cuas( :2 ); end;";
            logger.debug(sCall);
            cs = connection.prepareCall(sCall);
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, sNetID);
            
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            
            while(rs.next()) {
                int iReturn = rs.getInt(1);
                
                if (iReturn == 0) {
                    bReturn = true;
                }
                String sMsg = rs.getString(2);
                logger.debug("Returns: " + iReturn + ", " + sMsg);
            }
        } finally {
            closeAllForQuery(cs, rs);
        }
        return bReturn;
    }
    
    /**
     * Fetch the employee photo from PS
     *
     * @param emplid the employee ID (ID number) key to find the photo
     * @return byte array containing the image data, null if not found
     * @throws Exception
     */
    public byte[] getPhoto(String emplid) throws Exception {
        
        String query = "SELECT EMPLOYEE_PHOTO FROM PS_EMPL_PHOTO WHERE EMPLID =?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        byte[] buffer = null;
        
        try{
            connect();
            ps = connection.prepareStatement(query);
            ps.setString(1, emplid);
            
            rs = ps.executeQuery();
            
            // Only the first row is used; with no row the method returns null.
            if(rs.next()){
                buffer = rs.getBytes(1);
            }
        } finally{
            closeAllForQuery(ps, rs);
        }
        return buffer;
    }
    
    /**
     * add a new role (affiliation) into PeopleSoft
     *
     * @param pi the PersonInfo of the entry we want to update in PeopleSoft
     * @param roleToAdd the only thing being added (this is only an add operation)
     * @param netidMakingThisRequest the netid of the user that asked for this
     * @return true if the netid was written to PeopleSoft
     * @throws NotFoundException if provided netid can't be found
     * @throws NotProvisionableException if a op prohibited by the state of the provisionable is requested
     * @throws Exception
     */
    @Override
    public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest) throws NotFoundException, NotProvisionableException, Exception {
        boolean wroteNetid = false;
        String emplid = pi.getEmplid();
        if (emplid != null && !emplid.isEmpty()) {
            PersonInfo psInfo = lookupInfoByEmpId(emplid);
            String netidInPeoplesoft = psInfo.getNetid();
            boolean existingNetidIsDisabled = false;
            
            // A netid that starts with "disa", after trim and ignoring case, counts as disabled
            // and is overwritten just like an empty one.
            if (netidInPeoplesoft.trim().toLowerCase().startsWith("disa")) {
                existingNetidIsDisabled = true;
            }
            
            if (netidInPeoplesoft.isEmpty() || existingNetidIsDisabled) {
                addNetIdToExtSysTable(pi.getEmplid(), pi.getNetid());
                logger.info(pi + "wrote netid to peoplesoft");
                wroteNetid = true;
            } else if (!netidInPeoplesoft.equalsIgnoreCase(pi.getNetid())) {
                logger.warn(pi + "peoplesoft - existing netid [" + netidInPeoplesoft + "] for this emplid does not match!");
                throw new NotProvisionableException("Existing PeopleSoft netid ["
                        + netidInPeoplesoft + "] does not match ["
                        + pi.getNetid() + "], aborting...");
            } else {
                logger.info(pi + "netid exists in peoplesoft");
            }
        } else {
            // Without an emplid there is no PeopleSoft key, so nothing is looked up or written.
            logger.info(pi + "note: netid [" + pi.getNetid() + "] has no emplid, so not updating that netid into peoplesoft.");
        }
        // True only when a netid was written. An existing match and a missing emplid both return
        // false.
        return wroteNetid;
    }
    
    /**
     * back out a mass affiliation-add operation as part of rolling back a partially-finished request.
     *
     * @param pi the PersonInfo of the entry we were trying to update in PeopleSoft
     * @param roleThatWasAdded the role that was being added when the error occurred
     * @param netidMakingThisRequest the netid of the user who requested this operation
     * @throws Exception
     */
    @Override
    public void backOutAddRole(PersonInfo pi, Affiliation roleThatWasAdded, String netidMakingThisRequest) throws Exception {
        String emplid = pi.getEmplid();
        if (emplid != null && !emplid.isEmpty()) {
            deleteNetIdFromExtSysTable(pi.getEmplid(), pi.getNetid());
            logger.info(pi+"netid removed from ps external system table");
        }
    }
    
    /**
     * Null and whitespace-only strings both count as empty.
     */
    private static boolean notEmpty(String s) {
        if (s == null || s.trim().isEmpty()) {
            return false;
        }
        return true;
    }
} // PeopleSoft
