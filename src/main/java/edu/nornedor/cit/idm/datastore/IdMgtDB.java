package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.ApplidNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ApplidNetidActivationInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.PostalHistoryInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.ProvTermInfo;
import edu.nornedor.cit.idm.data.ShibNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TermInfo;
import edu.nornedor.cit.idm.servers.AlreadyActivatedException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The IdM database (schema NETIDMGR): provisioning master records, positions, affiliations,
 * entitlements, contacts, external accounts, NetID history and activation, applicant ids, terms,
 * the postal queue, e-mail history, sponsored-NetID forms, name overrides and job control.
 */
public class IdMgtDB extends IdMgtDBConnection
{
    public IdMgtDB()
    {
        super();
        // This name prefixes every log message from the methods below.
        programName = this.getClass().getSimpleName();
    }

    public IdMgtDB(final String applicationCode)
    {
        super(applicationCode);
        programName = this.getClass().getSimpleName();
    }

    public IdMgtDB(final String url, final String principal, final String credential, final String applicationCode)
    {
        super(url, principal, credential, applicationCode);
        programName = this.getClass().getSimpleName();
    }

    /** How a NetID was activated, as written to the activation log. */
    public enum NetidActivationMethod { AC, KBA }

    // ---- A. Person / provisioning_master / netid ----

    // ---- B. Provisioning positions (jobs) ----

    // ---- C. Affiliations ----

    // ---- D. Entitlements / opt-ins / mail delivery ----

    // ---- E. Contacts / proxy addresses / group accounts ----

    // ---- F. External accounts (cmail / Google) ----

    // ---- G. NetID admin history / activation log / KDC password date ----

    // ---- H. Shibboleth / applicant-id NetID activation ----

    /**
     * Makes the netid eligible for activation through the identity provider with the given
     * external id. Enabling the same netid, external id and provider again (for another admit
     * term) updates that one row rather than adding a second.
     */
    public void enableForShibNetidActivation(final String netid, final String emplid,
            final String externalId, final ShibNetidActivationIdentityProvider idp,
            final String admitTerm) throws Exception
    {
        final String method = programName + ".enableForShibNetidActivation: ";
        final int rows = writeWithValues(method,
                "update shib_netid_activ set emplid = ?, admit_term = ?, created = sysdate "
                + "where netid = ? and external_shib_id = ? and vendor_id = ?",
                emplid, admitTerm, netid, externalId, idp.getId());
        if (rows == 0) {
            writeWithValues(method,
                    "insert into shib_netid_activ (netid, emplid, external_shib_id, vendor_id, "
                    + "admit_term, created) values (?, ?, ?, ?, ?, sysdate)",
                    netid, emplid, externalId, idp.getId(), admitTerm);
        }
        logger.info(method + netid + " enabled for activation via " + idp.getId() + " id " + externalId);
    }

    /**
     * @throws NotFoundException no netid is enabled for this external id
     * @throws MultipleRecordsException several netids are enabled for it
     * @throws AlreadyActivatedException the netid was activated after it was enabled
     */
    public String lookupNetidByShibExternalIdForActivation(final String externalId,
            final ShibNetidActivationIdentityProvider idp)
            throws NotFoundException, MultipleRecordsException, AlreadyActivatedException, Exception
    {
        final String method = programName + ".lookupNetidByShibExternalIdForActivation: ";
        final ArrayList<ShibNetidActivationInfo> rows = readRows(method, SHIB_INFO_SELECT
                + "where a.external_shib_id = ? and a.vendor_id = ? order by a.created, a.netid",
                this::readShibInfo, externalId, idp.getId());
        if (rows.isEmpty()) {
            throw new NotFoundException("No netid enabled for activation via " + idp.getId() + " id " + externalId);
        }
        final Set<String> netids = new HashSet<String>();
        for (final ShibNetidActivationInfo info : rows) {
            netids.add(info.getNetid());
        }
        if (netids.size() > 1) {
            throw new MultipleRecordsException("Several netids " + netids + " enabled for activation via "
                    + idp.getId() + " id " + externalId);
        }
        final ShibNetidActivationInfo info = rows.get(rows.size() - 1);
        if (isActivatedSince(method, info.getNetid(), info.getCreated())) {
            throw new AlreadyActivatedException(info.getNetid() + " was activated after being enabled on " + info.getCreated());
        }
        return info.getNetid();
    }

    /**
     * @throws NotFoundException the netid is not enabled
     * @throws MultipleRecordsException it is enabled under several external ids
     * @throws AlreadyActivatedException it was activated after it was enabled
     */
    public ShibNetidActivationInfo lookupShibActivationEligibilityByNetid(final String netid)
            throws NotFoundException, MultipleRecordsException, AlreadyActivatedException, Exception
    {
        final String method = programName + ".lookupShibActivationEligibilityByNetid: ";
        final ArrayList<ShibNetidActivationInfo> rows = readRows(method, SHIB_INFO_SELECT
                + "where a.netid = ? order by a.created", this::readShibInfo, netid);
        if (rows.isEmpty()) {
            throw new NotFoundException(netid + " is not enabled for shibboleth activation");
        }
        final Set<String> externalIds = new HashSet<String>();
        for (final ShibNetidActivationInfo info : rows) {
            externalIds.add(info.getVendor().getId() + " " + info.getExternalId());
        }
        if (externalIds.size() > 1) {
            throw new MultipleRecordsException(netid + " is enabled under several external ids: " + externalIds);
        }
        final ShibNetidActivationInfo info = rows.get(rows.size() - 1);
        if (isActivatedSince(method, netid, info.getCreated())) {
            throw new AlreadyActivatedException(netid + " was activated after being enabled on " + info.getCreated());
        }
        return info;
    }

    public void deleteAllShibActivationEligibilityByNetid(final String netid) throws Exception
    {
        final String method = programName + ".deleteAllShibActivationEligibilityByNetid: ";
        writeWithValues(method, "delete from shib_netid_activ where netid = ?", netid);
    }

    /**
     * Netids enabled for the admit term on or before the given date that have not been activated
     * since they were enabled.
     */
    public List<ShibNetidActivationInfo> lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince(
            final String term, final Date enabledOnOrBefore) throws Exception
    {
        final String method = programName + ".lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince: ";
        return readRows(method, SHIB_INFO_SELECT + "where a.admit_term = ? and a.created <= ? "
                + "and not exists (select 1 from netid_activation_log l where l.netid = a.netid "
                + "and l.effdt >= a.created) order by a.netid",
                this::readShibInfo, term, enabledOnOrBefore);
    }

    public void recordShibNetidAuthentcation(final String netid, final String externalId,
            final ShibNetidActivationIdentityProvider idp) throws Exception
    {
        final String method = programName + ".recordShibNetidAuthentcation: ";
        writeWithValues(method, "insert into shib_netid_activ_authns (netid, external_shib_id, "
                + "vendor_id, created) values (?, ?, ?, sysdate)", netid, externalId, idp.getId());
    }

    /**
     * @return the netid's authentications, oldest first; empty when there are none
     */
    public List<ShibNetidAcAuthenticationInfo> lookupShibNetidAcAuthenticationHistory(final String netid)
            throws Exception
    {
        final String method = programName + ".lookupShibNetidAcAuthenticationHistory: ";
        return readRows(method, "select a.netid, a.external_shib_id, a.created, a.vendor_id, "
                + "v.entity_ID, v.activateURL from shib_netid_activ_authns a "
                + "left join shib_netid_activ_vendor v on v.id = a.vendor_id where a.netid = ? "
                + "order by a.created", rs -> {
                    final ShibNetidAcAuthenticationInfo info = new ShibNetidAcAuthenticationInfo();
                    info.setNetid(rs.getString(1));
                    info.setExternalId(rs.getString(2));
                    info.setCreated(toJavaUtilDate(rs.getTimestamp(3)));
                    info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(4),
                            rs.getString(5), rs.getString(6)));
                    return info;
                }, netid);
    }

    /**
     * @throws NotFoundException no active identity provider has this id
     */
    public ShibNetidActivationIdentityProvider lookupShibIdentityProviderInfoById(final String id)
            throws NotFoundException, Exception
    {
        final String method = programName + ".lookupShibIdentityProviderInfoById: ";
        final ArrayList<ShibNetidActivationIdentityProvider> rows = readRows(method,
                "select id, entity_ID, activateURL from shib_netid_activ_vendor where id = ? and state = ?",
                rs -> new ShibNetidActivationIdentityProvider(rs.getString(1), rs.getString(2), rs.getString(3)),
                id, "A");
        if (rows.isEmpty()) {
            throw new NotFoundException("No active shibboleth identity provider with id " + id);
        }
        return rows.get(0);
    }

    /**
     * The student's external id at an active identity provider, from PeopleSoft's external
     * system table (external_system = the provider's id). Only continuing-education summer
     * students on the shibboleth plans and grad students outside continuing education qualify.
     * @throws NotFoundException the student does not qualify or has no external id
     * @throws MultipleRecordsException the student has several external ids
     */
    public ShibNetidActivationInfo lookupShibNetidActivtionInfoFromPeoplesoft(final PersonInfo pi,
            final String admitTerm) throws NotFoundException, MultipleRecordsException, Exception
    {
        final String method = programName + ".lookupShibNetidActivtionInfoFromPeoplesoft: ";
        if (!pi.isContinuingEdShibStudent() && !pi.isNonContinuingEdGradStudent()) {
            throw new NotFoundException("Not a student in a program which makes use of shibboleth activation: "
                    + pi.getEmplid() + " " + pi.get(PersonInfo.ACAD_CAREER) + " "
                    + pi.get(PersonInfo.ACAD_PROG) + " " + pi.get(PersonInfo.ACAD_PLAN));
        }
        final ArrayList<ShibNetidActivationInfo> rows = readRows(method,
                "select distinct b.external_system_id, v.id, v.entity_ID, v.activateURL "
                + "from ps_external_system b, shib_netid_activ_vendor v where b.emplid = ? "
                + "and b.external_system = v.id and v.state = ? order by b.external_system_id",
                rs -> {
                    final ShibNetidActivationInfo info = new ShibNetidActivationInfo();
                    info.setEmplid(pi.getEmplid());
                    info.setNetid(pi.getNetid());
                    info.setAdmitTerm(admitTerm);
                    info.setExternalId(rs.getString(1));
                    info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(2),
                            rs.getString(3), rs.getString(4)));
                    return info;
                }, pi.getEmplid(), "A");
        if (rows.isEmpty()) {
            throw new NotFoundException("No shibboleth activation external id in PeopleSoft for emplid " + pi.getEmplid());
        }
        if (rows.size() > 1) {
            throw new MultipleRecordsException(rows.size() + " shibboleth activation external ids in PeopleSoft for emplid "
                    + pi.getEmplid());
        }
        return rows.get(0);
    }

    /**
     * Makes the netid eligible for activation with the applicant id. Enabling the same netid and
     * applicant id again (for another admit term) updates that one row.
     */
    public void enableForApplidNetidActivation(final String netid, final String emplid,
            final String applid, final String admitTerm) throws Exception
    {
        final String method = programName + ".enableForApplidNetidActivation: ";
        final int rows = writeWithValues(method,
                "update applid_netid_activ set emplid = ?, admit_term = ?, created = sysdate "
                + "where netid = ? and applid = ?", emplid, admitTerm, netid, applid);
        if (rows == 0) {
            writeWithValues(method, "insert into applid_netid_activ (netid, emplid, applid, "
                    + "admit_term, created) values (?, ?, ?, ?, sysdate)", netid, emplid, applid, admitTerm);
        }
        logger.info(method + netid + " enabled for activation with applicant id " + applid);
    }

    /**
     * @throws NotFoundException no netid is enabled for this applicant id
     * @throws AlreadyActivatedException the netid was activated after it was enabled
     */
    public String lookupNetidByApplidForActivation(final String applid)
            throws NotFoundException, AlreadyActivatedException, Exception
    {
        final String method = programName + ".lookupNetidByApplidForActivation: ";
        final ArrayList<ApplidNetidActivationInfo> rows = readRows(method, APPLID_INFO_SELECT
                + "where applid = ? order by created", this::readApplidInfo, applid);
        if (rows.isEmpty()) {
            throw new NotFoundException("No netid enabled for activation with applicant id " + applid);
        }
        final ApplidNetidActivationInfo info = rows.get(rows.size() - 1);
        if (isActivatedSince(method, info.getNetid(), info.getCreated())) {
            throw new AlreadyActivatedException(info.getNetid() + " was activated after being enabled on " + info.getCreated());
        }
        return info.getNetid();
    }

    /**
     * @throws NotFoundException the netid is not enabled
     * @throws AlreadyActivatedException it was activated after it was enabled
     */
    public ApplidNetidActivationInfo lookupApplidActivationEligibilityByNetid(final String netid)
            throws NotFoundException, AlreadyActivatedException, Exception
    {
        final String method = programName + ".lookupApplidActivationEligibilityByNetid: ";
        final ArrayList<ApplidNetidActivationInfo> rows = readRows(method, APPLID_INFO_SELECT
                + "where netid = ? order by created", this::readApplidInfo, netid);
        if (rows.isEmpty()) {
            throw new NotFoundException(netid + " is not enabled for applicant id activation");
        }
        final ApplidNetidActivationInfo info = rows.get(rows.size() - 1);
        if (isActivatedSince(method, netid, info.getCreated())) {
            throw new AlreadyActivatedException(netid + " was activated after being enabled on " + info.getCreated());
        }
        return info;
    }

    public List<ApplidNetidActivationInfo> lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince(
            final String term, final Date enabledOnOrBefore) throws Exception
    {
        final String method = programName + ".lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince: ";
        return readRows(method, APPLID_INFO_SELECT + "a where a.admit_term = ? and a.created <= ? "
                + "and not exists (select 1 from netid_activation_log l where l.netid = a.netid "
                + "and l.effdt >= a.created) order by a.netid",
                this::readApplidInfo, term, enabledOnOrBefore);
    }

    public void recordApplidNetidAuthentcation(final String netid, final String applid) throws Exception
    {
        final String method = programName + ".recordApplidNetidAuthentcation: ";
        writeWithValues(method, "insert into applid_netid_activ_authns (netid, applid, created) "
                + "values (?, ?, sysdate)", netid, applid);
    }

    /**
     * @return the netid's authentications, oldest first; empty when there are none
     */
    public List<ApplidNetidAcAuthenticationInfo> lookupApplidNetidAcAuthenticationHistory(final String netid)
            throws Exception
    {
        final String method = programName + ".lookupApplidNetidAcAuthenticationHistory: ";
        return readRows(method, "select netid, applid, created from applid_netid_activ_authns "
                + "where netid = ? order by created", rs -> {
                    final ApplidNetidAcAuthenticationInfo info = new ApplidNetidAcAuthenticationInfo();
                    info.setNetid(rs.getString(1));
                    info.setApplid(rs.getString(2));
                    info.setCreated(toJavaUtilDate(rs.getTimestamp(3)));
                    return info;
                }, netid);
    }

    private static final String SHIB_INFO_SELECT = "select a.netid, a.emplid, a.external_shib_id, "
            + "a.admit_term, a.created, a.vendor_id, v.entity_ID, v.activateURL from shib_netid_activ a "
            + "left join shib_netid_activ_vendor v on v.id = a.vendor_id ";

    private ShibNetidActivationInfo readShibInfo(final ResultSet rs) throws SQLException
    {
        final ShibNetidActivationInfo info = new ShibNetidActivationInfo();
        info.setNetid(rs.getString(1));
        info.setEmplid(rs.getString(2));
        info.setExternalId(rs.getString(3));
        info.setAdmitTerm(rs.getString(4));
        info.setCreated(toJavaUtilDate(rs.getTimestamp(5)));
        info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(6), rs.getString(7), rs.getString(8)));
        return info;
    }

    private static final String APPLID_INFO_SELECT =
            "select netid, emplid, applid, admit_term, created from applid_netid_activ ";

    private ApplidNetidActivationInfo readApplidInfo(final ResultSet rs) throws SQLException
    {
        final ApplidNetidActivationInfo info = new ApplidNetidActivationInfo();
        info.setNetid(rs.getString(1));
        info.setEmplid(rs.getString(2));
        info.setApplid(rs.getString(3));
        info.setAdmitTerm(rs.getString(4));
        info.setCreated(toJavaUtilDate(rs.getTimestamp(5)));
        return info;
    }

    /** True when the activation log has an entry for the netid dated on or after the given time. */
    private boolean isActivatedSince(final String method, final String netid, final Date since) throws Exception
    {
        return !readRows(method, "select netid from netid_activation_log where netid = ? and effdt >= ?",
                rs -> rs.getString(1), netid, since).isEmpty();
    }

    // ---- I. Applicant id map / history ----

    /**
     * @param appIdOnly true when the netid exists only as the applicant's placeholder
     */
    public void createAppIdMapEntry(final String appId, final String empId, final String netId,
            final boolean appIdOnly) throws Exception
    {
        final String method = programName + ".createAppIdMapEntry: ";
        writeWithValues(method, "insert into applid_map (seq_num, create_ts, appid, emplid, netid, "
                + "appid_only, update_ts) values (applid_map_seq.nextval, sysdate, ?, ?, ?, ?, sysdate)",
                appId, empId, netId, appIdOnly ? "Y" : "N");
    }

    /**
     * @throws NotFoundException the applicant id is not in the map
     */
    public AppIdMapInfo lookupAppIdMapInfoByAppId(final String appId) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupAppIdMapInfoByAppId: ";
        final ArrayList<AppIdMapInfo> rows = readRows(method, APPID_MAP_SELECT + "where appid = ? "
                + "order by seq_num desc", this::readAppIdMapInfo, appId);
        if (rows.isEmpty()) {
            throw new NotFoundException("Applicant id " + appId + " not found in the applicant id map");
        }
        return rows.get(0);
    }

    /**
     * @throws NotFoundException the netid is not in the map
     */
    public AppIdMapInfo lookupAppIdMapInfoByNetId(final String netId) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupAppIdMapInfoByNetId: ";
        final ArrayList<AppIdMapInfo> rows = readRows(method, APPID_MAP_SELECT + "where netid = ? "
                + "order by seq_num desc", this::readAppIdMapInfo, netId);
        if (rows.isEmpty()) {
            throw new NotFoundException("NetID " + netId + " not found in the applicant id map");
        }
        return rows.get(0);
    }

    /** Marks the applicant id's entry as a permanent netid (no longer applicant-id only). */
    public void updateAppIdMapByAppId(final String appId) throws Exception
    {
        final String method = programName + ".updateAppIdMapByAppId: ";
        writeWithValues(method, "update applid_map set appid_only = ?, update_ts = sysdate where appid = ?",
                "N", appId);
    }

    /**
     * Marks the netid's entry as a permanent netid (no longer applicant-id only).
     * @return the number of entries updated
     */
    public int updateAppIdMapByNetId(final String netId) throws Exception
    {
        final String method = programName + ".updateAppIdMapByNetId: ";
        return writeWithValues(method, "update applid_map set appid_only = ?, update_ts = sysdate where netid = ?",
                "N", netId);
    }

    /** Undoes updateAppIdMapByNetId: the netid's entry is applicant-id only again. */
    public void resetAppIdMapByNetId(final String netId) throws Exception
    {
        final String method = programName + ".resetAppIdMapByNetId: ";
        writeWithValues(method, "update applid_map set appid_only = ?, update_ts = sysdate where netid = ?",
                "Y", netId);
    }

    /** Deletes the map entries of the netid. */
    public void deleteAppMapIdEntry(final String netId) throws Exception
    {
        final String method = programName + ".deleteAppMapIdEntry: ";
        writeWithValues(method, "delete from applid_map where netid = ?", netId);
    }

    public void createAppIdHistoryEntry(final String appId, final String empId, final String email,
            final String netIdMakingThisRequest) throws Exception
    {
        final String method = programName + ".createAppIdHistoryEntry: ";
        writeWithValues(method, "insert into applidadm_history (applid, emplid, email, admin_netid, created) "
                + "values (?, ?, ?, ?, sysdate)", appId, empId, email, netIdMakingThisRequest);
    }

    public void deleteAppIdHistoryEntries(final String appId) throws Exception
    {
        final String method = programName + ".deleteAppIdHistoryEntries: ";
        writeWithValues(method, "delete from applidadm_history where applid = ?", appId);
    }

    /** @return when the applicant id was last provisioned, or null if never */
    public Timestamp lookupAppIdHistoryTs(final String appId) throws Exception
    {
        final String method = programName + ".lookupAppIdHistoryTs: ";
        return readRows(method, "select max(created) from applidadm_history where applid = ?",
                rs -> rs.getTimestamp(1), appId).get(0);
    }

    public void createAppIdActivationHistoryEntry(final String appId) throws Exception
    {
        final String method = programName + ".createAppIdActivationHistoryEntry: ";
        writeWithValues(method, "insert into applid_activation_history (applid, activated) values (?, sysdate)",
                appId);
    }

    /** @return when the applicant id was last activated, or null if never */
    public Timestamp lookupAppIdActivationTs(final String appId) throws Exception
    {
        final String method = programName + ".lookupAppIdActivationTs: ";
        return readRows(method, "select max(activated) from applid_activation_history where applid = ?",
                rs -> rs.getTimestamp(1), appId).get(0);
    }

    /**
     * @return the applicant id most recently provisioned with this e-mail address
     * @throws NotFoundException none was
     */
    public String lookupAppIdByEmail(final String email) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupAppIdByEmail: ";
        final ArrayList<String> rows = readRows(method, "select applid from applidadm_history "
                + "where lower(email) = lower(?) order by created desc", rs -> rs.getString(1), email);
        if (rows.isEmpty()) {
            throw new NotFoundException("No applicant id provisioned with e-mail " + email);
        }
        return rows.get(0);
    }

    /**
     * @return the applicant id (PeopleSoft external system "AD") of the person with this e-mail
     * @throws NotFoundException PeopleSoft has none
     */
    public String lookupAppIdByEmailPs(final String email) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupAppIdByEmailPs: ";
        final ArrayList<String> rows = readRows(method, "select b.external_system_id "
                + "from ps_email_addresses a, ps_external_system b where lower(a.email_addr) = lower(?) "
                + "and b.emplid = a.emplid and b.external_system = ? order by b.external_system_id",
                rs -> rs.getString(1), email, "AD");
        if (rows.isEmpty()) {
            throw new NotFoundException("No applicant id in PeopleSoft for e-mail " + email);
        }
        return rows.get(0);
    }

    private static final String APPID_MAP_SELECT =
            "select seq_num, create_ts, appid, emplid, netid, appid_only, update_ts from applid_map ";

    private AppIdMapInfo readAppIdMapInfo(final ResultSet rs) throws SQLException
    {
        final AppIdMapInfo info = new AppIdMapInfo();
        info.setSeqNum(rs.getInt(1));
        info.setCreateTs(rs.getTimestamp(2));
        info.setAppId(rs.getString(3));
        info.setEmpId(rs.getString(4));
        info.setNetId(rs.getString(5));
        info.setAppIdOnly(rs.getString(6));
        info.setUpdateTs(rs.getTimestamp(7));
        return info;
    }

    // ---- J. Students / terms ----

    /** @return emplids of students admitted for the term with an active program */
    public ArrayList<String> lookupNewStudentList(final String term) throws Exception
    {
        final String method = programName + ".lookupNewStudentList: ";
        return readRows(method, "select distinct emplid from ps_acad_prog where admit_term = ? "
                + "and prog_status = ? order by emplid", rs -> rs.getString(1), term, "AC");
    }

    /** @return every term (strm) with its label */
    public HashMap<String, String> lookupTerms() throws Exception
    {
        final String method = programName + ".lookupTerms: ";
        final HashMap<String, String> terms = new HashMap<String, String>();
        for (final TermInfo term : readRows(method, "select strm, max(descr), min(term_begin_dt), "
                + "max(term_end_dt) from ps_term_tbl group by strm", this::readTermInfo)) {
            terms.put(term.getStrm(), term.getLabel());
        }
        return terms;
    }

    /** @return the terms that ended within the last year or begin within the next, by strm */
    public ArrayList<TermInfo> lookupRecentTermList() throws Exception
    {
        final String method = programName + ".lookupRecentTermList: ";
        final long now = System.currentTimeMillis();
        final long year = 365L * 24L * 60L * 60L * 1000L;
        return readRows(method, "select strm, max(descr), min(term_begin_dt), max(term_end_dt) "
                + "from ps_term_tbl group by strm having max(term_end_dt) >= ? and min(term_begin_dt) <= ? "
                + "order by strm", this::readTermInfo, new Date(now - year), new Date(now + year));
    }

    /**
     * @return the admit type of the person's latest undergraduate application
     * @throws NotFoundException the person has no undergraduate application
     */
    public String lookupUndergradAdmitTypeByEmplid(final String emplid) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupUndergradAdmitTypeByEmplid: ";
        final ArrayList<String> rows = readRows(method, "select admit_type from ps_adm_appl_data "
                + "where emplid = ? and acad_career = ? order by adm_appl_nbr desc", rs -> rs.getString(1),
                emplid, "UG");
        if (rows.isEmpty()) {
            throw new NotFoundException("No undergraduate application for emplid " + emplid);
        }
        return rows.get(0);
    }

    public void createEmpIdProvForTermEntry(final String emplid, final String term, final String netid)
            throws Exception
    {
        final String method = programName + ".createEmpIdProvForTermEntry: ";
        writeWithValues(method, "insert into emplid_provisioned_for_term (emplid, term, netid, created) "
                + "values (?, ?, ?, sysdate)", emplid, term, netid);
    }

    /** @return the term the netid was last provisioned for; term and date are "" if never */
    public ProvTermInfo lookupEmpIdProvForTermEntry(final String netid) throws Exception
    {
        final String method = programName + ".lookupEmpIdProvForTermEntry: ";
        final ArrayList<ProvTermInfo> rows = readRows(method, "select term, created from "
                + "emplid_provisioned_for_term where netid = ? order by created desc", rs -> {
                    final ProvTermInfo info = new ProvTermInfo();
                    info.setTerm(rs.getString(1));
                    info.setDate(String.valueOf(rs.getTimestamp(2)));
                    return info;
                }, netid);
        return rows.isEmpty() ? new ProvTermInfo() : rows.get(0);
    }

    public void deleteEmpIdProvForTermEntries(final String netid) throws Exception
    {
        final String method = programName + ".deleteEmpIdProvForTermEntries: ";
        writeWithValues(method, "delete from emplid_provisioned_for_term where netid = ?", netid);
    }

    /**
     * Reloads alumni_ps with everyone PeopleSoft shows with a conferred degree.
     * @return the number of alumni now in the table
     */
    public int refreshAlumniPS() throws Exception
    {
        final String method = programName + ".refreshAlumniPS: ";
        writeWithValues(method, "delete from alumni_ps");
        writeWithValues(method, "insert into alumni_ps (emplid) select distinct emplid from ps_acad_degr");
        return readRows(method, "select count(*) from alumni_ps", rs -> rs.getInt(1)).get(0);
    }

    /**
     * Reloads students_curr_ps with everyone PeopleSoft shows in an active program.
     * @return the number of students now in the table
     */
    public int refreshStudentsCurrentPS() throws Exception
    {
        final String method = programName + ".refreshStudentsCurrentPS: ";
        writeWithValues(method, "delete from students_curr_ps");
        writeWithValues(method, "insert into students_curr_ps (emplid) select distinct emplid "
                + "from ps_acad_prog where prog_status = ?", "AC");
        return readRows(method, "select count(*) from students_curr_ps", rs -> rs.getInt(1)).get(0);
    }

    /** @return emplids of associates whose netid has not been activated */
    public ArrayList<String> lookupNewAssociateList() throws Exception
    {
        final String method = programName + ".lookupNewAssociateList: ";
        return readRows(method, "select emplid from provisioning_master where dir_type = ? "
                + "and activated_dt is null order by emplid", rs -> rs.getString(1), Common.TYPE_ASSOCIATE);
    }

    /** @return emplids of all associates */
    public ArrayList<String> lookupAssociatesAll() throws Exception
    {
        final String method = programName + ".lookupAssociatesAll: ";
        return readRows(method, "select emplid from provisioning_master where dir_type = ? order by emplid",
                rs -> rs.getString(1), Common.TYPE_ASSOCIATE);
    }

    /**
     * @return students given text-message activation ten to eleven days ago who have not
     *         activated since
     */
    public Set<String> lookupTenDayFolksFromTmDb() throws Exception
    {
        final String method = programName + ".lookupTenDayFolksFromTmDb: ";
        final long day = 24L * 60L * 60L * 1000L;
        final long now = System.currentTimeMillis();
        return new HashSet<String>(readRows(method, "select distinct t.netid from text_message t "
                + "where t.phone_type = ? and t.created > ? and t.created <= ? and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                rs -> rs.getString(1), "ADTX", new Date(now - 11 * day), new Date(now - 10 * day)));
    }

    /**
     * @return students provisioned for the term who were sent text messages at an Indian (+91)
     *         number and have not activated since
     */
    public Set<String> lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm(final String term)
            throws Exception
    {
        final String method = programName + ".lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm: ";
        return new HashSet<String>(readRows(method, "select distinct t.netid from text_message t, "
                + "emplid_provisioned_for_term e, text_message_history h where e.term = ? "
                + "and t.netid = e.netid and t.phone_type = ? and h.netid = t.netid "
                + "and (h.phone_num like ? or h.phone_num like ?) and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                rs -> rs.getString(1), term, "ADTX", "+91%", "91 %"));
    }

    private TermInfo readTermInfo(final ResultSet rs) throws SQLException
    {
        final TermInfo term = new TermInfo();
        term.setStrm(rs.getString(1));
        term.setLabel(rs.getString(2));
        term.setBeginDate(rs.getTimestamp(3));
        term.setEndDate(rs.getTimestamp(4));
        return term;
    }

    // ---- K. Postal queue / postal history ----

    /** @param postalHistoryType FB, SF, BA or MQ */
    public void createStudentPostalQEntry(final String netid, final String term,
            final String postalHistoryType, final String netidMakingThisRequest) throws Exception
    {
        createPostalQEntry(programName + ".createStudentPostalQEntry: ", netid, term, null,
                postalHistoryType, PROV_AS_STUDENT, netidMakingThisRequest);
    }

    public void createEmployeePostalQEntry(final String netid, final String whichLetter,
            final String postalHistoryType, final String netidMakingThisRequest) throws Exception
    {
        createPostalQEntry(programName + ".createEmployeePostalQEntry: ", netid, null, whichLetter,
                postalHistoryType, PROV_AS_EMPLOYEE, netidMakingThisRequest);
    }

    public void createSponsoredNetidPostalQEntry(final String netid, final String postalHistoryType,
            final String netidMakingThisRequest) throws Exception
    {
        createPostalQEntry(programName + ".createSponsoredNetidPostalQEntry: ", netid, null,
                SPONSORED_NETID_LETTER, postalHistoryType, PROV_AS_SPONSORED_NETID,
                netidMakingThisRequest);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQAll() throws Exception
    {
        final String method = programName + ".lookupStudentPostalQAll: ";
        return readRows(method, POSTAL_Q_SELECT + "where prov_as = ?" + POSTAL_Q_ORDER,
                this::readPostalQInfo, PROV_AS_STUDENT);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQAllByNetId(final String netid) throws Exception
    {
        final String method = programName + ".lookupStudentPostalQAllByNetId: ";
        return readRows(method, POSTAL_Q_SELECT + "where prov_as = ? and netid = ?" + POSTAL_Q_ORDER,
                this::readPostalQInfo, PROV_AS_STUDENT, netid);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQUnProcessedByTerm(final String term) throws Exception
    {
        final String method = programName + ".lookupStudentPostalQUnProcessedByTerm: ";
        return readRows(method, POSTAL_Q_SELECT + "where prov_as = ? and processed = ? and term = ?"
                + POSTAL_Q_ORDER, this::readPostalQInfo, PROV_AS_STUDENT, "N", term);
    }

    public ArrayList<PostalQInfo> lookupEmployeePostalQUnProcessed() throws Exception
    {
        final String method = programName + ".lookupEmployeePostalQUnProcessed: ";
        return readRows(method, POSTAL_Q_SELECT + "where prov_as = ? and processed = ?" + POSTAL_Q_ORDER,
                this::readPostalQInfo, PROV_AS_EMPLOYEE, "N");
    }

    public ArrayList<PostalQInfo> lookupEmployeeAndSponsoredNetidPostalQUnProcessed() throws Exception
    {
        final String method = programName + ".lookupEmployeeAndSponsoredNetidPostalQUnProcessed: ";
        return readRows(method, POSTAL_Q_SELECT + "where prov_as in (?, ?) and processed = ?" + POSTAL_Q_ORDER,
                this::readPostalQInfo, PROV_AS_EMPLOYEE, PROV_AS_SPONSORED_NETID, "N");
    }

    public void markStudentProcessedInPostalQ(final String netid) throws Exception
    {
        final String method = programName + ".markStudentProcessedInPostalQ: ";
        writeWithValues(method, "update ns_postal_q set processed = ?, processed_time = sysdate "
                + "where netid = ? and prov_as = ? and processed = ?", "Y", netid, PROV_AS_STUDENT, "N");
    }

    /** Marks the netid's employee and sponsored-netid entries processed. */
    public void markEmployeeProcessedInPostalQ(final String netid) throws Exception
    {
        final String method = programName + ".markEmployeeProcessedInPostalQ: ";
        writeWithValues(method, "update ns_postal_q set processed = ?, processed_time = sysdate "
                + "where netid = ? and prov_as in (?, ?) and processed = ?",
                "Y", netid, PROV_AS_EMPLOYEE, PROV_AS_SPONSORED_NETID, "N");
    }

    public void deletePostalQEntryForNetId(final String netid) throws Exception
    {
        final String method = programName + ".deletePostalQEntryForNetId: ";
        writeWithValues(method, "delete from ns_postal_q where netid = ?", netid);
    }

    /** @return true if an entry of the netid was processed within the last 30 days */
    public boolean userWasRecentlyProcessedFromPostalQueue(final String netid) throws Exception
    {
        final String method = programName + ".userWasRecentlyProcessedFromPostalQueue: ";
        return !readRows(method, "select netid from ns_postal_q where netid = ? and processed = ? "
                + "and processed_time >= ?", rs -> rs.getString(1), netid, "Y",
                new Date(System.currentTimeMillis() - POSTAL_FALLBACK_WINDOW_DAYS * DAY_MILLIS)).isEmpty();
    }

    /**
     * @return employees sent a text-message activation 10 to 30 days ago who have not activated
     *         since, and so are due a fallback letter
     */
    public Set<String> lookupEmployeePostalFallbackPeople() throws Exception
    {
        final String method = programName + ".lookupEmployeePostalFallbackPeople: ";
        final long now = System.currentTimeMillis();
        return new HashSet<String>(readRows(method, "select distinct t.netid from text_message t "
                + "where t.phone_type = ? and t.created > ? and t.created <= ? and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                rs -> rs.getString(1), "TEXT", new Date(now - POSTAL_FALLBACK_WINDOW_DAYS * DAY_MILLIS),
                new Date(now - 10 * DAY_MILLIS)));
    }

    /**
     * Records the letter sent to the student's admissions activation address.
     * @throws NotFoundException the person has no such address
     */
    public void createStudentPostalHistoryEntry(final PersonInfo pi, final String term,
            final String type, final String whichLetter, final String netidMakingThisRequest)
            throws NotFoundException, Exception
    {
        createPostalHistoryEntry(programName + ".createStudentPostalHistoryEntry: ", pi.getNetid(),
                pi.getAdmissionsNetidAcPostal(), type, term, whichLetter, PROV_AS_STUDENT,
                netidMakingThisRequest);
    }

    public void createEmployeePostalHistoryEntry(final String netid, final Address address,
            final String type, final String whichLetter, final String netidMakingThisRequest,
            final boolean sponsoredNetid) throws Exception
    {
        createPostalHistoryEntry(programName + ".createEmployeePostalHistoryEntry: ", netid, address,
                type, null, whichLetter, sponsoredNetid ? PROV_AS_SPONSORED_NETID : PROV_AS_EMPLOYEE,
                netidMakingThisRequest);
    }

    public ArrayList<PostalHistoryInfo> lookupPostalHistory(final String netid) throws Exception
    {
        final String method = programName + ".lookupPostalHistory: ";
        return readRows(method, "select netid, created, type, term, address1, address2, address3, "
                + "address4, city, state, postal, country, admin_netid, prov_as, which_letter "
                + "from ns_postal_history where netid = ? order by created", rs -> {
                    final PostalHistoryInfo info = new PostalHistoryInfo();
                    info.setNetId(rs.getString(1));
                    info.setCreateTime(rs.getTimestamp(2));
                    info.setType(rs.getString(3));
                    info.setTerm(rs.getString(4));
                    info.setAddress1(rs.getString(5));
                    info.setAddress2(rs.getString(6));
                    info.setAddress3(rs.getString(7));
                    info.setAddress4(rs.getString(8));
                    info.setCity(rs.getString(9));
                    info.setState(rs.getString(10));
                    info.setPostal(rs.getString(11));
                    info.setCountry(rs.getString(12));
                    info.setAdminNetId(rs.getString(13));
                    info.setProvAsType(rs.getString(14));
                    info.setWhichLetter(rs.getString(15));
                    return info;
                }, netid);
    }

    /** @return netids sent a letter after the given time */
    public Set<String> lookupPostalHistorySince(final Date since) throws Exception
    {
        final String method = programName + ".lookupPostalHistorySince: ";
        return new HashSet<String>(readRows(method, "select distinct netid from ns_postal_history "
                + "where created > ?", rs -> rs.getString(1), since));
    }

    public void deleteAllPostalHistoryEntriesForNetId(final String netid) throws Exception
    {
        final String method = programName + ".deleteAllPostalHistoryEntriesForNetId: ";
        writeWithValues(method, "delete from ns_postal_history where netid = ?", netid);
    }

    public void createPostalFallbackHistoryEntry(final String netid, final String term) throws Exception
    {
        final String method = programName + ".createPostalFallbackHistoryEntry: ";
        writeWithValues(method, "insert into ns_postal_fallback_history (netid, term, created) "
                + "values (?, ?, sysdate)", netid, term);
    }

    public HashSet<String> lookupPostalFallbackHistoryAll() throws SQLException, Exception
    {
        final String method = programName + ".lookupPostalFallbackHistoryAll: ";
        return new HashSet<String>(readRows(method, "select distinct netid from ns_postal_fallback_history",
                rs -> rs.getString(1)));
    }

    private static final String PROV_AS_STUDENT = "STUDENT";
    private static final String PROV_AS_EMPLOYEE = "EMPLOYEE";
    private static final String PROV_AS_SPONSORED_NETID = "SPONSORED_NETID";
    /** The letter for sponsored netids; the employee letters are named "employee-...". */
    private static final String SPONSORED_NETID_LETTER = "sponsored-netid";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /** Days after a text message within which a fallback letter is sent, and not sent twice. */
    private static final long POSTAL_FALLBACK_WINDOW_DAYS = 30L;

    private static final String POSTAL_Q_SELECT = "select netid, term, created, processed, "
            + "processed_time, admin_netid, prov_as, which_letter, postal_history_type from ns_postal_q ";
    private static final String POSTAL_Q_ORDER =
            " order by created, netid, prov_as, which_letter, postal_history_type";

    private void createPostalQEntry(final String method, final String netid, final String term,
            final String whichLetter, final String postalHistoryType, final String provAs,
            final String netidMakingThisRequest) throws Exception
    {
        writeWithValues(method, "insert into ns_postal_q (netid, term, created, processed, admin_netid, "
                + "prov_as, which_letter, postal_history_type) values (?, ?, sysdate, ?, ?, ?, ?, ?)",
                netid, term, "N", netidMakingThisRequest, provAs, whichLetter, postalHistoryType);
        logger.info(method + netid + " queued (" + provAs + ", " + postalHistoryType + ")");
    }

    private PostalQInfo readPostalQInfo(final ResultSet rs) throws SQLException
    {
        final PostalQInfo info = new PostalQInfo();
        info.setNetId(rs.getString(1));
        info.setTerm(rs.getString(2));
        info.setCreateTime(rs.getTimestamp(3));
        info.setProcessed(rs.getString(4));
        info.setProcessedTime(rs.getTimestamp(5));
        info.setAdminNetId(rs.getString(6));
        info.setProvAsType(rs.getString(7));
        info.setWhichLetter(rs.getString(8));
        info.setPostalHistoryType(rs.getString(9));
        return info;
    }

    private void createPostalHistoryEntry(final String method, final String netid, final Address address,
            final String type, final String term, final String whichLetter, final String provAs,
            final String netidMakingThisRequest) throws Exception
    {
        writeWithValues(method, "insert into ns_postal_history (netid, created, type, term, address1, "
                + "address2, address3, address4, city, state, postal, country, admin_netid, prov_as, "
                + "which_letter) values (?, sysdate, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                netid, type, term, address.getAddrLineNumber(1), address.getAddrLineNumber(2),
                address.getAddrLineNumber(3), address.getAddrLineNumber(4), address.getCity(),
                address.getState(), address.getPostal(), address.getCountry(), netidMakingThisRequest,
                provAs, whichLetter);
    }

    // ---- L. E-mail history ----

    /** @param type TM, PO, SH or AP */
    public void createStudentEmailHistoryEntry(final String netid, final String email, final String type,
            final String term, final String netidMakingThisRequest) throws Exception
    {
        createEmailHistoryEntry(programName + ".createStudentEmailHistoryEntry: ", netid, email, type,
                term, PROV_AS_STUDENT, netidMakingThisRequest);
    }

    /** @param type EO, TM, PO or EA */
    public void createEmployeeEmailHistoryEntry(final String netid, final String email, final String type,
            final String netidMakingThisRequest) throws Exception
    {
        createEmailHistoryEntry(programName + ".createEmployeeEmailHistoryEntry: ", netid, email, type,
                null, PROV_AS_EMPLOYEE, netidMakingThisRequest);
    }

    /** @param type TM or PO */
    public void createSponsoredNetidEmailHistoryEntry(final String netid, final String email,
            final String type, final String netidMakingThisRequest) throws Exception
    {
        createEmailHistoryEntry(programName + ".createSponsoredNetidEmailHistoryEntry: ", netid, email,
                type, null, PROV_AS_SPONSORED_NETID, netidMakingThisRequest);
    }

    /** @return the e-mails sent to the netid, oldest first */
    public ArrayList<EmailHistoryInfo> lookupEmailHistory(final String netid) throws Exception
    {
        final String method = programName + ".lookupEmailHistory: ";
        return readRows(method, "select netid, created, type, term, email, admin_netid "
                + "from ns_email_history where netid = ? order by created", rs -> {
                    final EmailHistoryInfo info = new EmailHistoryInfo();
                    info.setNetId(rs.getString(1));
                    info.setCreateTime(rs.getTimestamp(2));
                    info.setType(rs.getString(3));
                    info.setTerm(rs.getString(4));
                    info.setEmail(rs.getString(5));
                    info.setAdminNetId(rs.getString(6));
                    return info;
                }, netid);
    }

    public void deleteAllEmailHistoryEntries(final String netid) throws Exception
    {
        final String method = programName + ".deleteAllEmailHistoryEntries: ";
        writeWithValues(method, "delete from ns_email_history where netid = ?", netid);
    }

    private void createEmailHistoryEntry(final String method, final String netid, final String email,
            final String type, final String term, final String provAs, final String netidMakingThisRequest)
            throws Exception
    {
        writeWithValues(method, "insert into ns_email_history (netid, email, type, term, admin_netid, "
                + "prov_as, created) values (?, ?, ?, ?, ?, ?, sysdate)",
                netid, email, type, term, netidMakingThisRequest, provAs);
    }

    // ---- M. Sponsored-NetID application forms ----

    /** @return ids of the forms whose NetID has not been provisioned yet, oldest first */
    public List<Integer> lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning() throws Exception
    {
        final String method = programName + ".lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning: ";
        return readRows(method, "select form_id from sponsored_netid_form where provisioned is null "
                + "order by form_id", rs -> rs.getInt(1));
    }

    /**
     * @return the form as a person: netid and emplid if known, legal name, sponsor, renewal date,
     *         requested activation method and the activation e-mail, phone and postal address
     * @throws NotFoundException there is no such form
     */
    public PersonInfo lookupSponsoredNetidAppDbInfoByFormId(final int formId) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupSponsoredNetidAppDbInfoByFormId: ";
        final ArrayList<PersonInfo> rows = readRows(method, SPONSORED_FORM_SELECT + "where form_id = ?",
                this::readSponsoredForm, formId);
        if (rows.isEmpty()) {
            throw new NotFoundException("No sponsored NetID form " + formId);
        }
        return rows.get(0);
    }

    /**
     * @return the netid's latest form as a person, as lookupSponsoredNetidAppDbInfoByFormId
     * @throws NotFoundException no form names the netid
     */
    public PersonInfo lookupSponsoredNetidAppDbInfoByNetid(final String netid) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupSponsoredNetidAppDbInfoByNetid: ";
        final ArrayList<PersonInfo> rows = readRows(method, SPONSORED_FORM_SELECT + "where netid = ? "
                + "order by form_id desc", this::readSponsoredForm, netid);
        if (rows.isEmpty()) {
            throw new NotFoundException("No sponsored NetID form for netid " + netid);
        }
        return rows.get(0);
    }

    /**
     * Writes the provisioned netid to the form and marks it provisioned.
     * @throws NotFoundException there is no such form
     */
    public void updateSponsoredNetidAppDbWithNetid(final int formId, final String netid)
            throws NotFoundException, Exception
    {
        final String method = programName + ".updateSponsoredNetidAppDbWithNetid: ";
        if (writeWithValues(method, "update sponsored_netid_form set netid = ?, provisioned = sysdate "
                + "where form_id = ?", netid, formId) == 0) {
            throw new NotFoundException("No sponsored NetID form " + formId);
        }
    }

    /**
     * @return the activation postal address on the netid's latest form
     * @throws NotFoundException no form names the netid, or its address is blank
     */
    public Address lookupSponsoredNetidAcPostalByNetid(final String netid) throws NotFoundException, Exception
    {
        return lookupSponsoredNetidAppDbInfoByNetid(netid).getSponsoredNetidAcPostal();
    }

    private static final String SPONSORED_FORM_SELECT = "select form_id, netid, emplid, first_name, "
            + "middle_name, last_name, suffix, sponsor_netid, renewal_date, activation_method, ac_email, "
            + "ac_phone, ac_address1, ac_address2, ac_address3, ac_address4, ac_city, ac_state, ac_postal, "
            + "ac_country from sponsored_netid_form ";

    private PersonInfo readSponsoredForm(final ResultSet rs) throws SQLException
    {
        final PersonInfo pi = new PersonInfo();
        pi.put(PersonInfo.NETID, Common.noNulls(rs.getString(2)));
        pi.put(PersonInfo.EMPLID, Common.noNulls(rs.getString(3)));
        final Name name = new Name(Common.noNulls(rs.getString(4)), Common.noNulls(rs.getString(5)),
                Common.noNulls(rs.getString(6)), Common.noNulls(rs.getString(7)));
        name.setLegalNameFlag(true);
        pi.addName(name);
        if (rs.getString(8) != null) {
            pi.put(PersonInfo.EXCEPTION_SPONSOR_NETID, rs.getString(8));
        }
        pi.putDate(PersonInfo.EXCEPTION_RENEWAL_DATE, toJavaUtilDate(rs.getTimestamp(9)));
        pi.put(PersonInfo.SPONSORED_NETID_ACTIVATION_METHOD, Common.noNulls(rs.getString(10)));
        if (rs.getString(11) != null) {
            final EmailAddress email = new EmailAddress(rs.getString(11));
            email.putBoolean(EmailAddress.SPONSNETID_ACTIVATION_FLAG, true);
            pi.addEmail(email);
        }
        if (rs.getString(12) != null) {
            final PhoneNumber phone = new PhoneNumber(rs.getString(12), "mobile");
            phone.putBoolean(PhoneNumber.MOBILE_FLAG, true);
            phone.putBoolean(PhoneNumber.SPONSNETID_ACTIVATION_FLAG, true);
            pi.addPhone(phone);
        }
        final Address address = new Address();
        for (int column = 13; column <= 16; column++) {
            if (rs.getString(column) != null) {
                address.addAddrLine(rs.getString(column));
            }
        }
        address.put(Address.CITY, Common.noNulls(rs.getString(17)));
        address.put(Address.STATE, Common.noNulls(rs.getString(18)));
        address.put(Address.POSTAL_CODE, Common.noNulls(rs.getString(19)));
        address.put(Address.COUNTRY, Common.noNulls(rs.getString(20)));
        address.putBoolean(Address.SPONSNETID_ACTIVATION_FLAG, true);
        if (!address.isBlank()) {
            pi.addAddress(address);
        }
        return pi;
    }

    // ---- N. Primary-name overrides ----

    /**
     * @return the netid's override in effect now
     * @throws NotFoundException none is in effect
     */
    public Name lookupPriNameOverride(final String netid) throws NotFoundException, Exception
    {
        final String method = programName + ".lookupPriNameOverride: ";
        final Date now = new Date();
        final ArrayList<Name> rows = readRows(method, "select prefix, first_name, middle_name, last_name, "
                + "suffix, full_name, legal_flag from pri_name_override where netid = ? and effective_dt <= ? "
                + "and (expiration_dt is null or expiration_dt > ?) order by effective_dt desc", rs -> {
                    final Name name = new Name(Common.noNulls(rs.getString(2)), Common.noNulls(rs.getString(3)),
                            Common.noNulls(rs.getString(4)), Common.noNulls(rs.getString(5)),
                            Common.noNulls(rs.getString(6)));
                    name.put(Name.PREFIX, Common.noNulls(rs.getString(1)));
                    name.setLegalNameFlag("Y".equals(rs.getString(7)));
                    return name;
                }, netid, now, now);
        if (rows.isEmpty()) {
            throw new NotFoundException("No primary name override in effect for " + netid);
        }
        return rows.get(0);
    }

    /**
     * @param expirationDate null for an override that stays until expired or deleted
     */
    public void addPriNameOverride(final String netid, final String emplid, final Name name,
            final String approver, final String reason, final Date effectiveDate, final Date expirationDate,
            final String netidMakingThisRequest) throws Exception
    {
        final String method = programName + ".addPriNameOverride: ";
        writeWithValues(method, "insert into pri_name_override (netid, emplid, prefix, first_name, "
                + "middle_name, last_name, suffix, full_name, legal_flag, approver, reason, effective_dt, "
                + "expiration_dt, requester, created) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, sysdate)",
                netid, emplid, name.get(Name.PREFIX), name.get(Name.FIRST), name.get(Name.MIDDLE),
                name.get(Name.LAST), name.get(Name.SUFFIX), name.get(Name.FULL), name.isLegalName() ? "Y" : "N",
                approver, reason, effectiveDate, expirationDate, netidMakingThisRequest);
        logger.info(method + netid + " primary name override [" + name + "] added by " + netidMakingThisRequest);
    }

    /**
     * Ends the netid's override in effect now.
     * @throws NotFoundException none is in effect
     */
    public void expirePriNameOverride(final String netid, final String netidMakingThisRequest)
            throws NotFoundException, Exception
    {
        final String method = programName + ".expirePriNameOverride: ";
        final Date now = new Date();
        if (writeWithValues(method, "update pri_name_override set expiration_dt = ?, expired_by = ? "
                + "where netid = ? and effective_dt <= ? and (expiration_dt is null or expiration_dt > ?)",
                now, netidMakingThisRequest, netid, now, now) == 0) {
            throw new NotFoundException("No primary name override in effect for " + netid);
        }
    }

    /**
     * Deletes all the netid's overrides, past, present and future.
     * @throws NotFoundException it had none
     */
    public void deletePriNameOverride(final String netid) throws NotFoundException, Exception
    {
        final String method = programName + ".deletePriNameOverride: ";
        if (writeWithValues(method, "delete from pri_name_override where netid = ?", netid) == 0) {
            throw new NotFoundException("No primary name override for " + netid);
        }
    }

    // ---- O. Job control ----

    /**
     * @return the application's job control; currentTime is the database's time now
     * @throws NotFoundException the application has no job control
     */
    public JobControl getJobControl(final String app) throws NotFoundException, Exception
    {
        final String method = programName + ".getJobControl: ";
        final ArrayList<JobControl> rows = readRows(method, "select app, job_control, message, run_time, "
                + "sysdate from job_control where app = ?", rs -> new JobControl(rs.getString(1),
                        Common.noNulls(rs.getString(2)), Common.noNulls(rs.getString(3)), rs.getString(4),
                        JobControl.getJobControlTimestamp(rs.getTimestamp(5))), app);
        if (rows.isEmpty()) {
            throw new NotFoundException("No job control for application " + app);
        }
        return rows.get(0);
    }

    /** Stores the job control of its application, adding it if it is new. */
    public void writeJobControl(final JobControl jobControl) throws Exception
    {
        final String method = programName + ".writeJobControl: ";
        if (writeWithValues(method, "update job_control set job_control = ?, message = ?, run_time = ? "
                + "where app = ?", jobControl.getJobControl(), jobControl.getMessage(),
                jobControl.getRunTime(), jobControl.getApp()) == 0) {
            writeWithValues(method, "insert into job_control (app, job_control, message, run_time) "
                    + "values (?, ?, ?, ?)", jobControl.getApp(), jobControl.getJobControl(),
                    jobControl.getMessage(), jobControl.getRunTime());
        }
        logger.info(method + jobControl);
    }

    /** Leaves persistent-connection mode and closes the connection. */
    public void finish()
    {
        persistentClose();
    }

    // Statement helpers for the members of sections H-O.

    /** Reads one result row into an object. */
    private interface RowReader<T>
    {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Binds each value to its parameter in order: a java.util.Date as a Timestamp, an Integer as
     * an int, anything else (null included) as a String.
     */
    private void bindValues(final PreparedStatement ps, final Object... values) throws SQLException
    {
        for (int i = 0; i < values.length; i++) {
            final Object value = values[i];
            if (value instanceof Date) {
                ps.setTimestamp(i + 1, toJavaSqlTimestamp((Date) value));
            } else if (value instanceof Integer) {
                ps.setInt(i + 1, (Integer) value);
            } else {
                ps.setString(i + 1, (String) value);
            }
        }
    }

    /** @return the number of rows the statement changed */
    private int writeWithValues(final String method, final String sql, final Object... values) throws Exception
    {
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sql);
            bindValues(ps, values);
            return ps.executeUpdate();
        } catch (final SQLException sqle) {
            logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw sqle;
        } finally {
            closeAllForWrite(ps);
        }
    }

    /** @return the rows of the query, read in order; empty when there are none */
    private <T> ArrayList<T> readRows(final String method, final String sql, final RowReader<T> reader,
            final Object... values) throws Exception
    {
        final ArrayList<T> rows = new ArrayList<T>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement(sql);
            bindValues(ps, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                rows.add(reader.read(rs));
            }
        } catch (final SQLException sqle) {
            logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw sqle;
        } finally {
            closeAllForQuery(ps, rs);
        }
        return rows;
    }
}
