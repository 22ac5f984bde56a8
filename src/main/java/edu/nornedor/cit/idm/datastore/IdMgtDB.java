package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.ApplidNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ApplidNetidActivationInfo;
import edu.nornedor.cit.idm.data.CmailSyncInfo;
import edu.nornedor.cit.idm.data.ContactRecord;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.ExtraEntitlement;
import edu.nornedor.cit.idm.data.GroupAccount;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.NetidAdminHistoryEvent;
import edu.nornedor.cit.idm.data.OrganizationalUnit;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.PostalHistoryInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.data.ProvTermInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.data.ProxyAddress;
import edu.nornedor.cit.idm.data.RecentlyProvisionedStaffInfo;
import edu.nornedor.cit.idm.data.ShibNetidAcAuthenticationInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TermInfo;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.servers.AlreadyActivatedException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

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

    /** Oracle error code the callers read as "no row" (RAISE_APPLICATION_ERROR -20000). */
    private static final int ORA_NOT_FOUND = 20000;

    /** Format of provisioning_master dates given out as text (ProvisioningMaster reads it back). */
    private static final String PM_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * One provisioning_master column: its name, its kind ('S' text, 'B' flag stored as Y/N,
     * 'D' date) and the ProvisioningRecord accessors it maps to.
     */
    private static final class PmColumn {
        final String name;
        final char kind;
        final Function<ProvisioningRecord, Object> get;
        final BiConsumer<ProvisioningRecord, Object> set;

        PmColumn(String name, char kind, Function<ProvisioningRecord, Object> get,
                BiConsumer<ProvisioningRecord, Object> set) {
            this.name = name;
            this.kind = kind;
            this.get = get;
            this.set = set;
        }
    }

    private static PmColumn pmText(String name, Function<ProvisioningRecord, String> get,
            BiConsumer<ProvisioningRecord, String> set) {
        return new PmColumn(name, 'S', r -> get.apply(r), (r, v) -> set.accept(r, (String) v));
    }

    private static PmColumn pmFlag(String name, Function<ProvisioningRecord, Boolean> get,
            BiConsumer<ProvisioningRecord, Boolean> set) {
        return new PmColumn(name, 'B', r -> get.apply(r), (r, v) -> set.accept(r, (Boolean) v));
    }

    private static PmColumn pmDate(String name, Function<ProvisioningRecord, Date> get,
            BiConsumer<ProvisioningRecord, Date> set) {
        return new PmColumn(name, 'D', r -> get.apply(r), (r, v) -> set.accept(r, (Date) v));
    }

    /**
     * The provisioning_master columns other than netid and last_update. The names are the ones
     * ProvisioningMaster.mapNameValuePairsToProvisioningRecord maps back onto the setters.
     */
    private static final List<PmColumn> PM_COLUMNS = Arrays.asList(
        pmText("emplid", ProvisioningRecord::getEmplID, ProvisioningRecord::setEmplID),
        pmText("pri_first_name", ProvisioningRecord::getPri_first_name, ProvisioningRecord::setPri_first_name),
        pmText("pri_middle_name", ProvisioningRecord::getPri_middle_name, ProvisioningRecord::setPri_middle_name),
        pmText("pri_last_name", ProvisioningRecord::getPri_last_name, ProvisioningRecord::setPri_last_name),
        pmText("pri_suffix", ProvisioningRecord::getPri_suffix, ProvisioningRecord::setPri_suffix),
        pmText("pri_name", ProvisioningRecord::getPri_name, ProvisioningRecord::setPri_name),
        pmText("pref_first_name", ProvisioningRecord::getPref_first_name, ProvisioningRecord::setPref_first_name),
        pmText("pref_middle_name", ProvisioningRecord::getPref_middle_name, ProvisioningRecord::setPref_middle_name),
        pmText("pref_last_name", ProvisioningRecord::getPref_last_name, ProvisioningRecord::setPref_last_name),
        pmText("pref_suffix", ProvisioningRecord::getPref_suffix, ProvisioningRecord::setPref_suffix),
        pmText("pref_name", ProvisioningRecord::getPref_name, ProvisioningRecord::setPref_name),
        pmText("person_type", ProvisioningRecord::getPerson_type, ProvisioningRecord::setPerson_type),
        pmText("home_addr1", ProvisioningRecord::getHome_addr1, ProvisioningRecord::setHome_addr1),
        pmText("home_addr2", ProvisioningRecord::getHome_addr2, ProvisioningRecord::setHome_addr2),
        pmText("home_city", ProvisioningRecord::getHome_city, ProvisioningRecord::setHome_city),
        pmText("home_state", ProvisioningRecord::getHome_state, ProvisioningRecord::setHome_state),
        pmText("home_postal", ProvisioningRecord::getHome_postal, ProvisioningRecord::setHome_postal),
        pmText("home_phone", ProvisioningRecord::getHome_phone, ProvisioningRecord::setHome_phone),
        pmText("home_country", ProvisioningRecord::getHome_country, ProvisioningRecord::setHome_country),
        pmText("suppress_addr", ProvisioningRecord::getSuppress_addr, ProvisioningRecord::setSuppress_addr),
        pmText("pri_employee_type", ProvisioningRecord::getPri_employee_type, ProvisioningRecord::setPri_employee_type),
        pmText("pri_job_status", ProvisioningRecord::getPri_job_status, ProvisioningRecord::setPri_job_status),
        pmText("pri_job_title", ProvisioningRecord::getPri_job_title, ProvisioningRecord::setPri_job_title),
        pmText("pri_working_title", ProvisioningRecord::getPri_working_title, ProvisioningRecord::setPri_working_title),
        pmText("pri_dept_name_long", ProvisioningRecord::getPri_dept_name_long, ProvisioningRecord::setPri_dept_name_long),
        pmText("pri_jobcode", ProvisioningRecord::getPri_jobcode, ProvisioningRecord::setPri_jobcode),
        pmText("pri_post_nbr", ProvisioningRecord::getPri_post_nbr, ProvisioningRecord::setPri_post_nbr),
        pmText("pri_deptid", ProvisioningRecord::getPri_deptid, ProvisioningRecord::setPri_deptid),
        pmText("pri_effdt", ProvisioningRecord::getPri_effdt, ProvisioningRecord::setPri_effdt),
        pmText("sec_employee_type", ProvisioningRecord::getSec_employee_type, ProvisioningRecord::setSec_employee_type),
        pmText("sec_job_status", ProvisioningRecord::getSec_job_status, ProvisioningRecord::setSec_job_status),
        pmText("sec_job_title", ProvisioningRecord::getSec_job_title, ProvisioningRecord::setSec_job_title),
        pmText("sec_working_title", ProvisioningRecord::getSec_working_title, ProvisioningRecord::setSec_working_title),
        pmText("sec_dept_name_long", ProvisioningRecord::getSec_dept_name_long, ProvisioningRecord::setSec_dept_name_long),
        pmText("sec_jobcode", ProvisioningRecord::getSec_jobcode, ProvisioningRecord::setSec_jobcode),
        pmText("sec_post_nbr", ProvisioningRecord::getSec_post_nbr, ProvisioningRecord::setSec_post_nbr),
        pmText("sec_deptid", ProvisioningRecord::getSec_deptid, ProvisioningRecord::setSec_deptid),
        pmText("sec_effdt", ProvisioningRecord::getSec_effdt, ProvisioningRecord::setSec_effdt),
        pmText("local_addr1", ProvisioningRecord::getLocal_addr1, ProvisioningRecord::setLocal_addr1),
        pmText("local_addr2", ProvisioningRecord::getLocal_addr2, ProvisioningRecord::setLocal_addr2),
        pmText("local_city", ProvisioningRecord::getLocal_city, ProvisioningRecord::setLocal_city),
        pmText("local_state", ProvisioningRecord::getLocal_state, ProvisioningRecord::setLocal_state),
        pmText("local_postal", ProvisioningRecord::getLocal_postal, ProvisioningRecord::setLocal_postal),
        pmText("local_phone", ProvisioningRecord::getLocal_phone, ProvisioningRecord::setLocal_phone),
        pmText("student_college_code", ProvisioningRecord::getStudent_college_code, ProvisioningRecord::setStudent_college_code),
        pmText("student_college_name", ProvisioningRecord::getStudent_college_name, ProvisioningRecord::setStudent_college_name),
        pmText("student_status", ProvisioningRecord::getStudent_status, ProvisioningRecord::setStudent_status),
        pmText("student_status_date", ProvisioningRecord::getStudent_status_date, ProvisioningRecord::setStudent_status_date),
        pmText("student_suppress_flag", ProvisioningRecord::getStudent_suppress_flag, ProvisioningRecord::setStudent_suppress_flag),
        pmText("local_contact_name", ProvisioningRecord::getLocal_contact_name, ProvisioningRecord::setLocal_contact_name),
        pmText("local_contact_relationship", ProvisioningRecord::getLocal_contact_relationship, ProvisioningRecord::setLocal_contact_relationship),
        pmText("local_contact_phone", ProvisioningRecord::getLocal_contact_phone, ProvisioningRecord::setLocal_contact_phone),
        pmText("other_contact_name", ProvisioningRecord::getOther_contact_name, ProvisioningRecord::setOther_contact_name),
        pmText("other_contact_relationship", ProvisioningRecord::getOther_contact_relationship, ProvisioningRecord::setOther_contact_relationship),
        pmText("other_contact_phone", ProvisioningRecord::getOther_contact_phone, ProvisioningRecord::setOther_contact_phone),
        pmText("private_work_phone", ProvisioningRecord::getPrivate_work_phone, ProvisioningRecord::setPrivate_work_phone),
        pmText("work_phone1", ProvisioningRecord::getWork_phone1, ProvisioningRecord::setWork_phone1),
        pmText("work_phone2", ProvisioningRecord::getWork_phone2, ProvisioningRecord::setWork_phone2),
        pmText("cell_phone", ProvisioningRecord::getCell_phone, ProvisioningRecord::setCell_phone),
        pmText("pager", ProvisioningRecord::getPager, ProvisioningRecord::setPager),
        pmText("fax1", ProvisioningRecord::getFax1, ProvisioningRecord::setFax1),
        pmText("fax2", ProvisioningRecord::getFax2, ProvisioningRecord::setFax2),
        pmText("pri_dept_node4", ProvisioningRecord::getPri_dept_node4, ProvisioningRecord::setPri_dept_node4),
        pmText("sec_dept_node4", ProvisioningRecord::getSec_dept_node4, ProvisioningRecord::setSec_dept_node4),
        pmText("alumni", ProvisioningRecord::getAlumni, ProvisioningRecord::setAlumni),
        pmText("other_person_type", ProvisioningRecord::getOther_person_type, ProvisioningRecord::setOther_person_type),
        pmText("state", ProvisioningRecord::getState, ProvisioningRecord::setState),
        pmText("exchange_state", ProvisioningRecord::getExchange_state, ProvisioningRecord::setExchange_state),
        pmText("update_user", ProvisioningRecord::getUpdate_user, ProvisioningRecord::setUpdate_user),
        pmText("update_app", ProvisioningRecord::getUpdate_app, ProvisioningRecord::setUpdate_app),
        pmText("source", ProvisioningRecord::getSource, ProvisioningRecord::setSource),
        pmText("description", ProvisioningRecord::getDescription, ProvisioningRecord::setDescription),
        pmText("campus_address", ProvisioningRecord::getCampusAddress, ProvisioningRecord::setCampusAddress),
        pmText("campus_phone", ProvisioningRecord::getCampusPhone, ProvisioningRecord::setCampusPhone),
        pmText("proxy", ProvisioningRecord::getProxy, ProvisioningRecord::setProxy),
        pmText("hide_local_address", ProvisioningRecord::getHideLocalAddress, ProvisioningRecord::setHideLocalAddress),
        pmText("hide_home_address", ProvisioningRecord::getHideHomeAddress, ProvisioningRecord::setHideHomeAddress),
        pmText("hide_name", ProvisioningRecord::getHideName, ProvisioningRecord::setHideName),
        pmText("dir_record_status", ProvisioningRecord::getDirRecordStatus, ProvisioningRecord::setDirRecordStatus),
        pmText("labeled_uri", ProvisioningRecord::getLabeledUri, ProvisioningRecord::setLabeledUri),
        pmText("mailrouting", ProvisioningRecord::getMailRouting, ProvisioningRecord::setMailRouting),
        pmText("mailalternate", ProvisioningRecord::getMailAlternate, ProvisioningRecord::setMailAlternate),
        pmText("mailaux", ProvisioningRecord::getMailAux, ProvisioningRecord::setMailAux),
        pmText("mailpublished", ProvisioningRecord::getMailPublished, ProvisioningRecord::setMailPublished),
        pmText("mailalias", ProvisioningRecord::getMailNickname, ProvisioningRecord::setMailNickname),
        pmText("dir_type", ProvisioningRecord::getDir_type, ProvisioningRecord::setDir_type),
        pmText("dir_primary_aff", ProvisioningRecord::getDir_primary_aff, ProvisioningRecord::setDir_primary_aff),
        pmText("dir_local_addr", ProvisioningRecord::getDir_local_addr, ProvisioningRecord::setDir_local_addr),
        pmText("dir_home_addr", ProvisioningRecord::getDir_home_addr, ProvisioningRecord::setDir_home_addr),
        pmFlag("employee", ProvisioningRecord::isEmployee, ProvisioningRecord::setEmployee),
        pmFlag("active_employee", ProvisioningRecord::isActiveEmployee, ProvisioningRecord::setActiveEmployee),
        pmFlag("staff", ProvisioningRecord::isStaff, ProvisioningRecord::setStaff),
        pmFlag("academic", ProvisioningRecord::isAcademic, ProvisioningRecord::setAcademic),
        pmFlag("emeritus", ProvisioningRecord::isEmeritus, ProvisioningRecord::setEmeritus),
        pmFlag("faculty", ProvisioningRecord::isFaculty, ProvisioningRecord::setFaculty),
        pmFlag("affiliate", ProvisioningRecord::isAffiliate, ProvisioningRecord::setAffiliate),
        pmFlag("retired", ProvisioningRecord::isRetired, ProvisioningRecord::setRetired),
        pmFlag("on_leave", ProvisioningRecord::isOnLeave, ProvisioningRecord::setOnLeave),
        pmFlag("terminated", ProvisioningRecord::isTerminated, ProvisioningRecord::setTerminated),
        pmFlag("student", ProvisioningRecord::isStudent, ProvisioningRecord::setStudent),
        pmFlag("active_student", ProvisioningRecord::isActiveStudent, ProvisioningRecord::setActiveStudent),
        pmFlag("pri_job_hidden", ProvisioningRecord::isPriJobHidden, ProvisioningRecord::setPriJobHidden),
        pmFlag("hide_mobile", ProvisioningRecord::getHide_mobile, ProvisioningRecord::setHide_mobile),
        pmFlag("spam_optout", ProvisioningRecord::isSpam_optout, ProvisioningRecord::setSpam_optout),
        pmFlag("retired_faculty", ProvisioningRecord::isRetiredFaculty, ProvisioningRecord::setRetiredFaculty),
        pmDate("proxy_renewal_date", ProvisioningRecord::getProxy_renewal_date, ProvisioningRecord::setProxy_renewal_date),
        pmDate("hire_date", ProvisioningRecord::getHire_date, ProvisioningRecord::setHire_date),
        pmDate("date_of_death", ProvisioningRecord::getDate_of_death, ProvisioningRecord::setDate_of_death),
        pmDate("entitlements_dt", ProvisioningRecord::getEntitlements_dt, ProvisioningRecord::setEntitlements_dt),
        pmDate("entitlements_optin_dt", ProvisioningRecord::getEntitlements_optin_dt, ProvisioningRecord::setEntitlements_optin_dt),
        pmDate("mailrouting_dt", ProvisioningRecord::getMailrouting_dt, ProvisioningRecord::setMailrouting_dt),
        pmDate("activated_dt", ProvisioningRecord::getActivated_dt, ProvisioningRecord::setActivated_dt),
        pmDate("unaffiliated_dt", ProvisioningRecord::getUnaffiliated_dt, ProvisioningRecord::setUnaffiliated_dt),
        pmDate("termination_dt", ProvisioningRecord::getTermination_dt, ProvisioningRecord::setTermination_dt),
        pmText("campus_building_name", ProvisioningRecord::getCampus_building_name, ProvisioningRecord::setCampus_building_name),
        pmText("campus_building_code", ProvisioningRecord::getCampus_building_code, ProvisioningRecord::setCampus_building_code),
        pmText("campus_room", ProvisioningRecord::getCampus_room, ProvisioningRecord::setCampus_room),
        pmText("dir_nickname", ProvisioningRecord::getDir_nickname, ProvisioningRecord::setDir_nickname),
        pmText("emn_voice", ProvisioningRecord::getEmn_voice, ProvisioningRecord::setEmn_voice),
        pmText("emn_text", ProvisioningRecord::getEmn_text, ProvisioningRecord::setEmn_text));

    /** An SQLException carrying the Oracle error code the callers test for a missing row. */
    private static SQLException notFoundSqlException(String message) {
        return new SQLException("ORA-20000: " + message, "72000", ORA_NOT_FOUND);
    }

    /** Runs a query and returns the first column of every row, nulls left out. */
    private ArrayList<String> queryFirstColumn(String method, String sql, Object... values) throws Exception {
        ArrayList<String> list = readRows(method, sql, rs -> rs.getString(1), values);
        list.removeIf(value -> value == null);
        return list;
    }

    /** Runs a query and returns the first column of the first row as a Date, or null. */
    private Date queryFirstDate(String method, String sql, Object... values) throws Exception {
        List<Date> dates = readRows(method, sql, rs -> toJavaUtilDate(rs.getTimestamp(1)), values);
        return dates.isEmpty() ? null : dates.get(0);
    }

    /**
     * Reads the provisioning_master row of the NetID.
     * @throws SQLException with error code 20000 when there is no such row
     */
    public ProvisioningRecord getProvisioningRecord(String netid) throws SQLException, Exception {
        final String method = programName + ".getProvisioningRecord: ";
        ProvisioningRecord pr = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement("select * from provisioning_master where netid = ?");
            ps.setString(1, netid);
            rs = ps.executeQuery();
            if (rs.next()) {
                pr = new ProvisioningRecord();
                pr.setNetID(rs.getString("netid"));
                Timestamp lastUpdate = rs.getTimestamp("last_update");
                // ProvisioningMaster reads this one as "yyyy/MM/dd"
                pr.setLast_update(lastUpdate == null ? "" : new SimpleDateFormat("yyyy/MM/dd").format(lastUpdate));
                for (PmColumn c : PM_COLUMNS) {
                    if (c.kind == 'S') {
                        c.set.accept(pr, rs.getString(c.name));
                    } else if (c.kind == 'B') {
                        c.set.accept(pr, "Y".equalsIgnoreCase(rs.getString(c.name)));
                    } else {
                        c.set.accept(pr, toJavaUtilDate(rs.getTimestamp(c.name)));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(method + "SQLException with error code " + e.getErrorCode(), e);
            throw e;
        } finally {
            closeAllForQuery(ps, rs);
        }
        if (pr == null) {
            throw notFoundSqlException("no provisioning_master record for netid " + netid);
        }
        return pr;
    }

    /**
     * Updates the NetID's provisioning_master row from the record, or inserts it when there is
     * none. last_update is set to now; update_user and update_app come from the record.
     * @return true when the row was written
     */
    public boolean writeProvisioningRecord(ProvisioningRecord pr) throws Exception {
        final String method = programName + ".writeProvisioningRecord: ";
        StringBuilder update = new StringBuilder("update provisioning_master set last_update = ?");
        StringBuilder insertCols = new StringBuilder("insert into provisioning_master (netid, last_update");
        StringBuilder insertVals = new StringBuilder(") values (?, ?");
        Object[] values = new Object[PM_COLUMNS.size() + 2];
        values[0] = new Date();
        for (int i = 0; i < PM_COLUMNS.size(); i++) {
            PmColumn c = PM_COLUMNS.get(i);
            update.append(", ").append(c.name).append(" = ?");
            insertCols.append(", ").append(c.name);
            insertVals.append(", ?");
            Object v = c.get.apply(pr);
            values[i + 1] = (c.kind == 'B') ? (((Boolean) v) ? "Y" : "N") : v;
        }
        values[values.length - 1] = pr.getNetID();
        update.append(" where netid = ?");
        int rows = writeWithValues(method, update.toString(), values);
        if (rows == 0) {
            // same values, netid first
            Object[] insertValues = new Object[values.length];
            insertValues[0] = pr.getNetID();
            System.arraycopy(values, 0, insertValues, 1, values.length - 1);
            writeWithValues(method, insertCols.append(insertVals).append(")").toString(), insertValues);
            logger.info(method + "inserted provisioning_master record for " + pr.getNetID());
        } else {
            logger.debug(method + "updated provisioning_master record for " + pr.getNetID());
        }
        return true;
    }

    /**
     * Deletes the NetID's provisioning_master row.
     * @throws NotFoundException when there is no such row
     */
    public void deleteProvisioningRecord(String netid) throws NotFoundException, Exception {
        final String method = programName + ".deleteProvisioningRecord: ";
        if (writeWithValues(method, "delete from provisioning_master where netid = ?", netid) == 0) {
            throw new NotFoundException(method + "no provisioning_master record for netid " + netid);
        }
        logger.info(method + "deleted provisioning_master record for " + netid);
    }

    /**
     * The NetID's provisioning_master row as lower-case column name to value, dates as
     * "yyyy-MM-dd HH:mm:ss" and null as "".
     * @throws NotFoundException when there is no such row
     */
    public Map<String, String> lookupProvMasterRecordAsNameValuePairs(String netid) throws NotFoundException, Exception {
        final String method = programName + ".lookupProvMasterRecordAsNameValuePairs: ";
        Map<String, String> nvp = new TreeMap<String, String>();
        SimpleDateFormat sdf = new SimpleDateFormat(PM_DATE_FORMAT);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement("select * from provisioning_master where netid = ?");
            ps.setString(1, netid);
            rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value;
                    int type = md.getColumnType(i);
                    if (type == Types.DATE || type == Types.TIMESTAMP) {
                        Timestamp ts = rs.getTimestamp(i);
                        value = (ts == null) ? "" : sdf.format(ts);
                    } else {
                        value = noNullAndTrim(rs.getString(i));
                    }
                    nvp.put(md.getColumnName(i).toLowerCase(), value);
                }
            }
        } catch (SQLException e) {
            logger.error(method + "SQLException with error code " + e.getErrorCode(), e);
            throw e;
        } finally {
            closeAllForQuery(ps, rs);
        }
        if (nvp.isEmpty()) {
            throw new NotFoundException(method + "no provisioning_master record for netid " + netid);
        }
        return nvp;
    }

    /** The NetID of the emplid's provisioning_master row, or null when there is none. */
    public String getNetid(String emplid) throws Exception {
        final String method = programName + ".getNetid: ";
        List<String> netids = queryFirstColumn(method,
                "select netid from provisioning_master where emplid = ? order by netid", emplid);
        return netids.isEmpty() ? null : netids.get(0);
    }

    /** @throws NotFoundException when the NetID has no provisioning_master row with an emplid */
    public String lookupEmplidByNetid(String netid) throws NotFoundException, Exception {
        final String method = programName + ".lookupEmplidByNetid: ";
        List<String> emplids = queryFirstColumn(method, "select emplid from provisioning_master where netid = ?", netid);
        if (emplids.isEmpty()) {
            throw new NotFoundException(method + "no emplid for netid " + netid);
        }
        return emplids.get(0);
    }

    /** @throws NotFoundException when no provisioning_master row has the emplid */
    public String lookupNetidByEmplid(String emplid) throws NotFoundException, Exception {
        String netid = getNetid(emplid);
        if (netid == null) {
            throw new NotFoundException(programName + ".lookupNetidByEmplid: no netid for emplid " + emplid);
        }
        return netid;
    }

    public List<String> lookupAllNetidsInProvisioningMaster() throws Exception {
        return queryFirstColumn(programName + ".lookupAllNetidsInProvisioningMaster: ",
                "select netid from provisioning_master order by netid");
    }

    /** Employees in provisioning_master, emplid to NetID. */
    public Map<String, String> lookupAllNetidsAndEmplidsOfEmployees() throws Exception {
        final String method = programName + ".lookupAllNetidsAndEmplidsOfEmployees: ";
        Map<String, String> map = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement("select emplid, netid from provisioning_master where employee = 'Y' and emplid is not null");
            rs = ps.executeQuery();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            logger.error(method + "SQLException with error code " + e.getErrorCode(), e);
            throw e;
        } finally {
            closeAllForQuery(ps, rs);
        }
        return map;
    }

    public Set<String> lookupEmplidsOfEmeritus() throws Exception {
        return new HashSet<String>(queryFirstColumn(programName + ".lookupEmplidsOfEmeritus: ",
                "select emplid from provisioning_master where emeritus = 'Y'"));
    }

    public Set<String> lookupEmplidsOfRetiredFaculty() throws Exception {
        return new HashSet<String>(queryFirstColumn(programName + ".lookupEmplidsOfRetiredFaculty: ",
                "select emplid from provisioning_master where retired_faculty = 'Y'"));
    }

    public Collection<String> lookupNetIDsWithActiveEmployeeFlag() throws Exception {
        return queryFirstColumn(programName + ".lookupNetIDsWithActiveEmployeeFlag: ",
                "select netid from provisioning_master where active_employee = 'Y' order by netid");
    }

    /** Writes the AD OUs (dept node4) and deptids of the primary and secondary job. */
    public void writeProvMasterDeptNode4sAndDeptidsByNetid(String netid, String priDeptNode4, String priDeptid,
            String secDeptNode4, String secDeptid, String netidMakingThisRequest) throws Exception {
        final String method = programName + ".writeProvMasterDeptNode4sAndDeptidsByNetid: ";
        writeWithValues(method, "update provisioning_master set pri_dept_node4 = ?, pri_deptid = ?, sec_dept_node4 = ?,"
                + " sec_deptid = ?, update_user = ?, update_app = ?, last_update = ? where netid = ?",
                priDeptNode4, priDeptid, secDeptNode4, secDeptid, netidMakingThisRequest, getApplicationCode(),
                new Date(), netid);
    }

    /** Writes the AD OUs (dept node4) of the primary and secondary job. */
    public void writeProvMasterDeptNode4sByNetid(String netid, String priDeptNode4, String secDeptNode4,
            String netidMakingThisRequest) throws Exception {
        final String method = programName + ".writeProvMasterDeptNode4sByNetid: ";
        writeWithValues(method, "update provisioning_master set pri_dept_node4 = ?, sec_dept_node4 = ?, update_user = ?,"
                + " update_app = ?, last_update = ? where netid = ?",
                priDeptNode4, secDeptNode4, netidMakingThisRequest, getApplicationCode(), new Date(), netid);
    }

    /**
     * The type of the NetID's primary proxy address: "N" (netid) or "C" (custom e-mail alias).
     * @throws SQLException with error code 20000 when none is set
     */
    public String getPrimaryProxyAddressType(String netid) throws SQLException, Exception {
        final String method = programName + ".getPrimaryProxyAddressType: ";
        List<String> types = queryFirstColumn(method, "select primary_type from idm_proxy_address where netid = ?", netid);
        if (types.isEmpty()) {
            throw notFoundSqlException("no primary proxy address type for netid " + netid);
        }
        return types.get(0);
    }

    public void setPrimaryProxyAddressType(String netid, String type) throws Exception {
        final String method = programName + ".setPrimaryProxyAddressType: ";
        if (writeWithValues(method, "update idm_proxy_address set primary_type = ? where netid = ?", type, netid) == 0) {
            writeWithValues(method, "insert into idm_proxy_address (netid, primary_type) values (?, ?)", netid, type);
        }
    }

    /** True when the NetID's primary proxy address is its custom e-mail alias (COEA). */
    public boolean isCoeaUser(String netid) throws Exception {
        return !queryFirstColumn(programName + ".isCoeaUser: ",
                "select netid from idm_proxy_address where netid = ? and primary_type = ?",
                netid, Common.PROXYADDRESS_TYPE_COEA).isEmpty();
    }

    /** NetIDs of the people (emplids) in org_members. */
    public Set<String> lookupAllNetidsOfPeopleInOrgMembers() throws Exception {
        return new HashSet<String>(queryFirstColumn(programName + ".lookupAllNetidsOfPeopleInOrgMembers: ",
                "select distinct pm.netid from provisioning_master pm join org_members om on om.emplid = pm.emplid"));
    }

    /** NetIDs of the people in org_members, and of the staff in provisioning_master_prod. */
    public Set<String> lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd() throws Exception {
        Set<String> netids = lookupAllNetidsOfPeopleInOrgMembers();
        netids.addAll(queryFirstColumn(programName + ".lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd: ",
                "select netid from provisioning_master_prod where staff = 'Y'"));
        return netids;
    }

    /** NetIDs of the staff in provisioning_master_prod who are not in org_members. */
    public Set<String> lookupAllNetidsOfPeopleInProvMasterProdButNotOrgMembers() throws Exception {
        return new HashSet<String>(queryFirstColumn(programName + ".lookupAllNetidsOfPeopleInProvMasterProdButNotOrgMembers: ",
                "select netid from provisioning_master_prod pmp where staff = 'Y'"
                + " and not exists (select 1 from org_members om where om.emplid = pmp.emplid)"));
    }

    /** Emplids in org_members that have a NetID. */
    public Collection<String> lookupAllEmplidsOfPeopleInOrgMembersWhoHaveNetids() throws Exception {
        return queryFirstColumn(programName + ".lookupAllEmplidsOfPeopleInOrgMembersWhoHaveNetids: ",
                "select distinct om.emplid from org_members om join provisioning_master pm on pm.emplid = om.emplid"
                + " order by om.emplid");
    }

    /** Organizational units added on or after the date. */
    public List<OrganizationalUnit> lookupOusAddedSince(Date since) throws Exception {
        final String method = programName + ".lookupOusAddedSince: ";
        return readRows(method, "select ou_code, ou_name from ou_master where created >= ? order by ou_code", rs -> {
            OrganizationalUnit ou = new OrganizationalUnit();
            ou.setCode(rs.getString(1));
            ou.setName(rs.getString(2));
            return ou;
        }, since);
    }

    /** Directory types whose affiliation grants the "exchange" entitlement. */
    public ArrayList<String> getTypesWithExchange() throws Exception {
        return queryFirstColumn(programName + ".getTypesWithExchange: ",
                "select distinct affiliation from affiliation_entitlements where entitlement = 'exchange'");
    }

    /** Directory types whose affiliation grants the "mailforwarding" entitlement. */
    public ArrayList<String> getTypesWithMailforwarding() throws Exception {
        return queryFirstColumn(programName + ".getTypesWithMailforwarding: ",
                "select distinct affiliation from affiliation_entitlements where entitlement = 'mailforwarding'");
    }

    /** The cmail domain setting. */
    public String lookupCmailDomain() throws Exception {
        final String method = programName + ".lookupCmailDomain: ";
        List<String> values = queryFirstColumn(method,
                "select setting_value from idm_settings where setting_name = 'cmail.domain'");
        if (values.isEmpty()) {
            throw new NotFoundException(method + "no cmail.domain setting in idm_settings");
        }
        return values.get(0);
    }

    // ---- B. Provisioning positions (jobs) ----

    private static final String INSERT_POSITION_SQL = "insert into provisioning_position (netid, emplid,"
            + " position_id, primary_flag, effdt, start_date, end_date, job_code, job_family, position_title,"
            + " business_title, org_id, org_name, org_code, job_family_group, job_function, job_profile,"
            + " worker_type, employee_type, pay_rate_type, update_user, update_app, update_date)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** The values of INSERT_POSITION_SQL for one job. */
    private Object[] positionValues(String netid, String emplid, Job job, String netidMakingThisRequest) {
        return new Object[] { netid, emplid, job.get(Job.POSITION_ID), job.isPrimary() ? "Y" : "N",
                job.getEffdt(), job.getStartDate(), job.getEndDate(), job.get(Job.JOB_CODE), job.get(Job.JOB_FAMILY),
                job.get(Job.POSITION_TITLE), job.get(Job.BUSINESS_TITLE), job.get(Job.ORG_ID), job.get(Job.ORG_NAME),
                job.get(Job.ORG_CODE), job.get(Job.JOB_FAMILY_GROUP), job.get(Job.JOB_FUNCTION),
                job.get(Job.JOB_PROFILE), job.get(Job.WORKER_TYPE), job.get(Job.EMPLOYEE_TYPE),
                job.get(Job.PAY_RATE_TYPE), netidMakingThisRequest, getApplicationCode(), new Date() };
    }

    /** The NetID's provisioning_position rows as jobs, primary first, newest first. */
    public ArrayList<Job> getProvisioningPositions(String netid) throws Exception {
        final String method = programName + ".getProvisioningPositions: ";
        return readRows(method, "select * from provisioning_position where netid = ?"
                + " order by primary_flag desc, effdt desc, position_id", rs -> {
            Job job = new Job();
            job.put(Job.NETID, rs.getString("netid"));
            job.put(Job.EMPLID, rs.getString("emplid"));
            job.put(Job.POSITION_ID, rs.getString("position_id"));
            job.setPrimary("Y".equals(rs.getString("primary_flag")));
            job.setEffdt(toJavaUtilDate(rs.getTimestamp("effdt")));
            job.setStartDate(toJavaUtilDate(rs.getTimestamp("start_date")));
            job.setEndDate(toJavaUtilDate(rs.getTimestamp("end_date")));
            job.put(Job.JOB_CODE, rs.getString("job_code"));
            job.put(Job.JOB_FAMILY, rs.getString("job_family"));
            job.put(Job.POSITION_TITLE, rs.getString("position_title"));
            job.put(Job.BUSINESS_TITLE, rs.getString("business_title"));
            job.put(Job.ORG_ID, rs.getString("org_id"));
            job.put(Job.ORG_NAME, rs.getString("org_name"));
            job.put(Job.JOB_FAMILY_GROUP, rs.getString("job_family_group"));
            job.put(Job.JOB_FUNCTION, rs.getString("job_function"));
            job.put(Job.JOB_PROFILE, rs.getString("job_profile"));
            job.put(Job.WORKER_TYPE, rs.getString("worker_type"));
            job.put(Job.EMPLOYEE_TYPE, rs.getString("employee_type"));
            // like the Workday jobs, these two are only there when they have a value
            if (rs.getString("org_code") != null) {
                job.put(Job.ORG_CODE, rs.getString("org_code"));
            }
            if (rs.getString("pay_rate_type") != null) {
                job.put(Job.PAY_RATE_TYPE, rs.getString("pay_rate_type"));
            }
            job.put(Job.UPDATE_APP, rs.getString("update_app"));
            job.setUpdateDate(toJavaUtilDate(rs.getTimestamp("update_date")));
            return job;
        }, netid);
    }

    public void addProvisioningPosition(String netid, String emplid, Job job, String netidMakingThisRequest)
            throws Exception {
        final String method = programName + ".addProvisioningPosition: ";
        writeWithValues(method, INSERT_POSITION_SQL, positionValues(netid, emplid, job, netidMakingThisRequest));
        logger.info(method + netid + " position " + job.get(Job.POSITION_ID) + " added");
    }

    public void deleteProvisioningPositionsByNetid(String netid, String netidMakingThisRequest) throws Exception {
        final String method = programName + ".deleteProvisioningPositionsByNetid: ";
        int rows = writeWithValues(method, "delete from provisioning_position where netid = ?", netid);
        logger.info(method + netid + " " + rows + " position(s) deleted per request by " + netidMakingThisRequest);
    }

    /**
     * Makes the NetID's provisioning_position rows equal the jobs: when they differ (compared with
     * Job.isEquivalentTo, the NetID and emplid given here counting as the jobs'), all rows are
     * replaced. An empty list deletes them all.
     */
    public void synchronizeProvisioningPositions(String netid, String emplid, List<Job> jobs,
            String netidMakingThisRequest) throws Exception {
        final String method = programName + ".synchronizeProvisioningPositions: ";
        List<Job> stored = getProvisioningPositions(netid);
        boolean same = stored.size() == jobs.size();
        for (Job job : jobs) {
            if (!same) {
                break;
            }
            Job wanted = (Job) job.makeACopy();
            wanted.put(Job.NETID, netid);
            wanted.put(Job.EMPLID, emplid);
            same = false;
            for (Iterator<Job> it = stored.iterator(); it.hasNext();) {
                if (wanted.isEquivalentTo(it.next())) {
                    it.remove();
                    same = true;
                    break;
                }
            }
        }
        if (same) {
            logger.debug(method + netid + " positions unchanged");
            return;
        }
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement("delete from provisioning_position where netid = ?");
            ps.setString(1, netid);
            ps.executeUpdate();
            ps.close();
            ps = connection.prepareStatement(INSERT_POSITION_SQL);
            for (Job job : jobs) {
                bindValues(ps, positionValues(netid, emplid, job, netidMakingThisRequest));
                ps.executeUpdate();
            }
            logger.info(method + netid + " positions replaced with " + jobs.size() + " job(s)");
        } catch (SQLException e) {
            logger.error(method + "SQLException with error code " + e.getErrorCode(), e);
            throw e;
        } finally {
            closeAllForWrite(ps);
        }
    }

    /** NetIDs that have a provisioning_position row. */
    public List<String> lookupNetIDsWithPositions() throws Exception {
        return queryFirstColumn(programName + ".lookupNetIDsWithPositions: ",
                "select distinct netid from provisioning_position order by netid");
    }

    public Set<String> lookupAllNetidsOfPeopleInProvisioningPosition() throws Exception {
        return new HashSet<String>(lookupNetIDsWithPositions());
    }

    // ---- C. Affiliations ----

    /*
     * prov_affiliations, prov_affiliations_current, prov_entitlements, prov_entitlements_optin and
     * prov_maildelivery each hold (netid, value, add_date) rows; the helpers below serve them all.
     * Table and column names are this class's constants, values are parameters.
     */

    /** The NetID's values in the table, oldest first. */
    private ArrayList<String> lookupNetidValues(String method, String table, String column, String netid)
            throws Exception {
        return queryFirstColumn(method, "select " + column + " from " + table + " where netid = ? order by add_date, "
                + column, netid);
    }

    /** Adds the values the NetID does not have yet; blank values are skipped. */
    private void addNetidValues(String method, String table, String column, String netid, Collection<String> values)
            throws Exception {
        List<String> have = lookupNetidValues(method, table, column, netid);
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !have.contains(value)) {
                writeWithValues(method, "insert into " + table + " (netid, " + column + ", add_date) values (?, ?, ?)",
                        netid, value, new Date());
                have.add(value);
                logger.info(method + netid + " added " + column + " " + value);
            }
        }
    }

    private void removeNetidValues(String method, String table, String column, String netid, Collection<String> values)
            throws Exception {
        for (String value : values) {
            writeWithValues(method, "delete from " + table + " where netid = ? and " + column + " = ?", netid, value);
            logger.info(method + netid + " removed " + column + " " + value);
        }
    }

    private void removeAllNetidValues(String method, String table, String netid) throws Exception {
        int rows = writeWithValues(method, "delete from " + table + " where netid = ?", netid);
        logger.info(method + netid + " " + rows + " row(s) removed from " + table);
    }

    /** Makes the NetID's values in the table equal the given ones. */
    private void replaceNetidValues(String method, String table, String column, String netid, Collection<String> values)
            throws Exception {
        List<String> have = lookupNetidValues(method, table, column, netid);
        List<String> drop = new ArrayList<String>(have);
        drop.removeAll(values);
        removeNetidValues(method, table, column, netid, drop);
        addNetidValues(method, table, column, netid, values);
    }

    private static List<String> affiliationTypes(Collection<Affiliation> affiliations) {
        List<String> types = new ArrayList<String>();
        for (Affiliation a : affiliations) {
            types.add(a.getType());
        }
        return types;
    }

    private ArrayList<AffiliationRecord> toAffiliationRecords(String netid, List<String> affiliations) {
        ArrayList<AffiliationRecord> records = new ArrayList<AffiliationRecord>();
        for (String a : affiliations) {
            AffiliationRecord r = new AffiliationRecord();
            r.setNetID(netid);
            r.setAffiliation(a);
            records.add(r);
        }
        return records;
    }

    /** The NetID's sticky affiliations (prov_affiliations). */
    public ArrayList<AffiliationRecord> lookupAffiliations(String netid) throws Exception {
        return toAffiliationRecords(netid, lookupNetidValues(programName + ".lookupAffiliations: ",
                "prov_affiliations", "affiliation", netid));
    }

    /** The NetID's current data-of-record affiliations (prov_affiliations_current). */
    public ArrayList<AffiliationRecord> lookupCurrentAffiliations(String netid) throws Exception {
        return toAffiliationRecords(netid, lookupNetidValues(programName + ".lookupCurrentAffiliations: ",
                "prov_affiliations_current", "affiliation", netid));
    }

    /** The NetID's data-of-record affiliations, as written by writeCurrentDataOfRecordAffiliations. */
    public ArrayList<AffiliationRecord> lookupInternalAffiliations(String netid) throws Exception {
        return lookupCurrentAffiliations(netid);
    }

    public void addAffiliations(String netid, Collection<String> affiliations) throws Exception {
        addNetidValues(programName + ".addAffiliations: ", "prov_affiliations", "affiliation", netid, affiliations);
    }

    /**
     * Adds the type of each affiliation to the NetID's sticky affiliations; never removes any.
     * @throws NotFoundException when the NetID has no provisioning_master record
     */
    public void additiveSyncAffiliationsByNetid(String netid, Collection<Affiliation> affiliations)
            throws NotFoundException, Exception {
        final String method = programName + ".additiveSyncAffiliationsByNetid: ";
        if (queryFirstColumn(method, "select netid from provisioning_master where netid = ?", netid).isEmpty()) {
            throw new NotFoundException(method + "no provisioning_master record for netid " + netid);
        }
        addNetidValues(method, "prov_affiliations", "affiliation", netid, affiliationTypes(affiliations));
    }

    /** Replaces the NetID's current data-of-record affiliations with the types of these. */
    public void writeCurrentDataOfRecordAffiliations(String netid, Collection<Affiliation> affiliations)
            throws Exception {
        replaceNetidValues(programName + ".writeCurrentDataOfRecordAffiliations: ", "prov_affiliations_current",
                "affiliation", netid, affiliationTypes(affiliations));
    }

    public void removeAffiliation(AffiliationRecord affiliation) throws Exception {
        removeAffiliations(affiliation.getNetID(), Arrays.asList(affiliation.getAffiliation()));
    }

    public void removeAffiliation(String netid, Affiliation affiliation) throws Exception {
        removeAffiliations(netid, Arrays.asList(affiliation.getType()));
    }

    public void removeAffiliations(String netid, Collection<String> affiliations) throws Exception {
        removeNetidValues(programName + ".removeAffiliations: ", "prov_affiliations", "affiliation", netid,
                affiliations);
    }

    public void removeAllAffiliations(String netid) throws Exception {
        removeAllNetidValues(programName + ".removeAllAffiliations: ", "prov_affiliations", netid);
    }

    /** The eduPersonAffiliation values that the NetID's sticky affiliations map to. */
    public ArrayList<String> lookupEdupersonaffiliations(String netid) throws Exception {
        return queryFirstColumn(programName + ".lookupEdupersonaffiliations: ",
                "select distinct e.affiliation from edupersonaffiliations e join prov_affiliations p"
                + " on p.affiliation = e.cornelleduprimary where p.netid = ? order by e.affiliation", netid);
    }

    // ---- D. Entitlements / opt-ins / mail delivery ----

    /** The NetID's rows of an entitlement table as Entitlement objects, oldest first. */
    private ArrayList<Entitlement> lookupEntitlementRows(String method, String table, String column, String netid)
            throws Exception {
        return readRows(method, "select " + column + ", add_date from " + table
                + " where netid = ? order by add_date, " + column, rs -> {
            Entitlement e = new Entitlement();
            e.setNetID(netid);
            e.setEntitlement(rs.getString(1));
            e.setAddDate(toJavaUtilDate(rs.getTimestamp(2)));
            return e;
        }, netid);
    }

    public ArrayList<Entitlement> lookupEntitlements(String netid) throws Exception {
        return lookupEntitlementRows(programName + ".lookupEntitlements: ", "prov_entitlements", "entitlement", netid);
    }

    public ArrayList<Entitlement> lookupEntitlementsOptin(String netid) throws Exception {
        return lookupEntitlementRows(programName + ".lookupEntitlementsOptin: ", "prov_entitlements_optin",
                "entitlement", netid);
    }

    /** The NetID's mail delivery options (prov_maildelivery.mailstore) as Entitlement objects. */
    public ArrayList<Entitlement> lookupMailDelivery(String netid) throws Exception {
        return lookupEntitlementRows(programName + ".lookupMailDelivery: ", "prov_maildelivery", "mailstore", netid);
    }

    /**
     * The NetID's extra (hand-granted) entitlements that are active now: effective date unset or
     * past, expiration date unset or still ahead.
     */
    public List<ExtraEntitlement> lookupActiveExtraEntitlementsByNetid(String netid) throws Exception {
        final String method = programName + ".lookupActiveExtraEntitlementsByNetid: ";
        Date now = new Date();
        return readRows(method, "select entitlement, effective_date, expiration_date, requester, reason,"
                + " created_by, created_date from extra_entitlements where netid = ?"
                + " and (effective_date is null or effective_date <= ?)"
                + " and (expiration_date is null or expiration_date > ?) order by created_date, entitlement", rs -> {
            ExtraEntitlement e = new ExtraEntitlement();
            e.setNetid(netid);
            e.setEntitlement(rs.getString(1));
            e.setEffectiveDate(toJavaUtilDate(rs.getTimestamp(2)));
            e.setExpirationDate(toJavaUtilDate(rs.getTimestamp(3)));
            e.setRequester(rs.getString(4));
            e.setReason(rs.getString(5));
            e.setCreatedBy(rs.getString(6));
            e.setCreatedDate(toJavaUtilDate(rs.getTimestamp(7)));
            e.setAddDate(e.getCreatedDate());
            return e;
        }, netid, now, now);
    }

    /** The NetID's active extra entitlements (see lookupActiveExtraEntitlementsByNetid). */
    public List<Entitlement> lookupExtraEntitlements(String netid) throws Exception {
        return new ArrayList<Entitlement>(lookupActiveExtraEntitlementsByNetid(netid));
    }

    /** Stores the extra entitlement, created now by the given NetID. */
    public void insertExtraEntitlement(ExtraEntitlement e, String netidMakingThisRequest) throws Exception {
        final String method = programName + ".insertExtraEntitlement: ";
        writeWithValues(method, "insert into extra_entitlements (netid, entitlement, effective_date, expiration_date,"
                + " requester, reason, created_by, created_date) values (?, ?, ?, ?, ?, ?, ?, ?)",
                e.getNetID(), e.getEntitlement(), e.getEffectiveDate(), e.getExpirationDate(), e.getRequester(),
                e.getReason(), netidMakingThisRequest, new Date());
        logger.info(method + e);
    }

    public void deleteAllExtraPrivsByNetidForTestingOnly(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteAllExtraPrivsByNetidForTestingOnly: ", "extra_entitlements", netid);
    }

    /** The entitlements the affiliation (directory type) grants. */
    public List<String> lookupEntitlementsForAffiliation(String affiliation) throws Exception {
        return queryFirstColumn(programName + ".lookupEntitlementsForAffiliation: ",
                "select entitlement from affiliation_entitlements where affiliation = ? order by entitlement",
                affiliation);
    }

    public void addEntitlements(String netid, Collection<String> entitlements) throws Exception {
        addNetidValues(programName + ".addEntitlements: ", "prov_entitlements", "entitlement", netid, entitlements);
    }

    /** Adds every entitlement that the NetID's sticky affiliations grant. */
    public void addAllEntitlements(String netid) throws Exception {
        final String method = programName + ".addAllEntitlements: ";
        addNetidValues(method, "prov_entitlements", "entitlement", netid, queryFirstColumn(method,
                "select distinct ae.entitlement from affiliation_entitlements ae join prov_affiliations pa"
                + " on pa.affiliation = ae.affiliation where pa.netid = ? order by ae.entitlement", netid));
    }

    public void addEntitlementsOptin(String netid, Collection<String> entitlements) throws Exception {
        addNetidValues(programName + ".addEntitlementsOptin: ", "prov_entitlements_optin", "entitlement", netid,
                entitlements);
    }

    /** Makes the NetID's entitlements equal the given ones. */
    public void writeEntitlements(String netid, Collection<String> entitlements) throws Exception {
        replaceNetidValues(programName + ".writeEntitlements: ", "prov_entitlements", "entitlement", netid,
                entitlements);
    }

    /**
     * Makes the NetID's e-mail related opt-ins (Entitlement.isEmailRelated) equal the given ones;
     * the other opt-ins stay.
     */
    public void writeEmailRelatedEntitlementsOptin(String netid, Collection<String> entitlements) throws Exception {
        final String method = programName + ".writeEmailRelatedEntitlementsOptin: ";
        List<String> drop = new ArrayList<String>();
        for (Entitlement e : lookupEntitlementsOptin(netid)) {
            if (e.isEmailRelated() && !entitlements.contains(e.getEntitlement())) {
                drop.add(e.getEntitlement());
            }
        }
        removeNetidValues(method, "prov_entitlements_optin", "entitlement", netid, drop);
        addNetidValues(method, "prov_entitlements_optin", "entitlement", netid, entitlements);
    }

    /** Makes the NetID's mail delivery options equal the given ones. */
    public void writeMailDelivery(String netid, Collection<String> mailDelivery) throws Exception {
        replaceNetidValues(programName + ".writeMailDelivery: ", "prov_maildelivery", "mailstore", netid,
                mailDelivery);
    }

    public void removeEntitlement(Entitlement e) throws Exception {
        removeEntitlements(e.getNetID(), Arrays.asList(e.getEntitlement()));
    }

    public void removeEntitlements(String netid, Collection<String> entitlements) throws Exception {
        removeNetidValues(programName + ".removeEntitlements: ", "prov_entitlements", "entitlement", netid,
                entitlements);
    }

    public void removeEntitlementsOptin(String netid, Collection<String> entitlements) throws Exception {
        removeNetidValues(programName + ".removeEntitlementsOptin: ", "prov_entitlements_optin", "entitlement",
                netid, entitlements);
    }

    public void removeAllEntitlements(String netid) throws Exception {
        removeAllNetidValues(programName + ".removeAllEntitlements: ", "prov_entitlements", netid);
    }

    public void removeAllEntitlementsOptin(String netid) throws Exception {
        removeAllNetidValues(programName + ".removeAllEntitlementsOptin: ", "prov_entitlements_optin", netid);
    }

    public void removeAllMailDelivery(String netid) throws Exception {
        removeAllNetidValues(programName + ".removeAllMailDelivery: ", "prov_maildelivery", netid);
    }

    // ---- E. Contacts / proxy addresses / group accounts ----

    /** Stores the contact; a contact key of 0 gets the next key from contact_master_seq. */
    public void writeContactRecord(ContactRecord cr) throws Exception {
        final String method = programName + ".writeContactRecord: ";
        String key = (cr.getContactKey() == 0) ? "contact_master_seq.nextval" : "?";
        List<Object> values = new ArrayList<Object>();
        if (cr.getContactKey() != 0) {
            values.add(Long.toString(cr.getContactKey()));
        }
        values.addAll(Arrays.asList(cr.getTargetAddress(), cr.getHideFromAddressLists(), cr.getList(),
                Long.toString(cr.getParent()), cr.getCn(), cr.getDisplayName(), cr.getDescription(), cr.getManager(),
                cr.getNotes(), cr.getNetID()));
        writeWithValues(method, "insert into contact_master (contact_key, target_address, hide_from_address_lists, list,"
                + " parent, cn, display_name, description, manager, notes, netid) values (" + key
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
        logger.info(method + "contact written: " + cr);
    }

    /** Deletes the contacts of the NetID. */
    public void deleteContactRefs(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteContactRefs: ", "contact_master", netid);
    }

    public List<String> lookupContactTargetAddressesByNetid(String netid) throws Exception {
        return queryFirstColumn(programName + ".lookupContactTargetAddressesByNetid: ",
                "select target_address from contact_master where netid = ? order by contact_key", netid);
    }

    /** The NetID's AD proxy addresses. */
    public ArrayList<ProxyAddress> getProxyAddresses(String netid) throws Exception {
        final String method = programName + ".getProxyAddresses: ";
        return readRows(method, "select netid, address, primary_flag from proxy_addresses where netid = ?"
                + " order by address", rs -> {
            ProxyAddress pa = new ProxyAddress();
            pa.setNetID(rs.getString(1));
            pa.setAddress(rs.getString(2));
            pa.setPrimary("Y".equals(rs.getString(3)));
            return pa;
        }, netid);
    }

    /** Inserts the proxy addresses; returns true when all were written. */
    public boolean writeProxyAddresses(List<ProxyAddress> addresses) throws Exception {
        final String method = programName + ".writeProxyAddresses: ";
        for (ProxyAddress pa : addresses) {
            writeWithValues(method, "insert into proxy_addresses (netid, address, primary_flag) values (?, ?, ?)",
                    pa.getNetID(), pa.getAddress(), pa.isPrimary() ? "Y" : "N");
        }
        return true;
    }

    /** Deletes the NetID's proxy addresses; returns true when that worked. */
    public boolean deleteProxyAddresses(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteProxyAddresses: ", "proxy_addresses", netid);
        return true;
    }

    /**
     * Group (special mail) accounts changed since the time, given as "yyyyMMdd HH:mm:ss"
     * (Common.TIMESTAMP_FORMAT); all of them when the time is blank.
     */
    public ArrayList<GroupAccount> getGroupAccounts(String lastRunTime) throws Exception {
        final String method = programName + ".getGroupAccounts: ";
        Date since = noNullAndTrim(lastRunTime).isEmpty() ? new Date(0)
                : new SimpleDateFormat(Common.TIMESTAMP_FORMAT).parse(lastRunTime.trim());
        return readRows(method, "select name, display_name, sponsor, description, primary_address,"
                + " special_mailbox, state from ga_master where last_update >= ? order by name", rs -> {
            GroupAccount ga = new GroupAccount();
            ga.setName(rs.getString(1));
            ga.setDisplayName(noNullAndTrim(rs.getString(2)));
            ga.setSponsor(noNullAndTrim(rs.getString(3)));
            ga.setDescription(noNullAndTrim(rs.getString(4)));
            ga.setPrimaryAddress(noNullAndTrim(rs.getString(5)));
            ga.setSpecialMailbox(noNullAndTrim(rs.getString(6)));
            ga.setState(rs.getString(7) == null ? "A" : rs.getString(7));
            return ga;
        }, since);
    }

    // ---- F. External accounts (cmail / Google) ----

    /**
     * Records that the NetID has an account in the outside system (e.g. "cmail").
     * @throws NotFoundException when the NetID has no provisioning_master record
     */
    public void markNetidAsHavingExternalAccount(String netid, String system) throws NotFoundException, Exception {
        final String method = programName + ".markNetidAsHavingExternalAccount: ";
        if (queryFirstColumn(method, "select netid from provisioning_master where netid = ?", netid).isEmpty()) {
            throw new NotFoundException(method + "not a netid: " + netid);
        }
        if (!doesNetidHaveExternalAccount(netid, system)) {
            writeWithValues(method, "insert into external_accounts (netid, system_name, created) values (?, ?, ?)",
                    netid, system, new Date());
            logger.info(method + netid + " has " + system + " account");
        }
    }

    public void markNetidAsNotHavingExternalAccount(String netid, String system) throws Exception {
        final String method = programName + ".markNetidAsNotHavingExternalAccount: ";
        writeWithValues(method, "delete from external_accounts where netid = ? and system_name = ?", netid, system);
        logger.info(method + netid + " has no " + system + " account");
    }

    public boolean doesNetidHaveExternalAccount(String netid, String system) throws Exception {
        return !queryFirstColumn(programName + ".doesNetidHaveExternalAccount: ",
                "select netid from external_accounts where netid = ? and system_name = ?", netid, system).isEmpty();
    }

    public Set<String> lookupNetidsWhoHaveExternalAccount(String system) throws Exception {
        return new HashSet<String>(queryFirstColumn(programName + ".lookupNetidsWhoHaveExternalAccount: ",
                "select netid from external_accounts where system_name = ?", system));
    }

    /**
     * NetID to cmail data (preferred or else primary name, the custom e-mail alias left of the @
     * for COEA users, the student suppression flag as FERPA flag) for everyone with cmail.
     */
    public Map<String, CmailSyncInfo> lookupCmailSyncInfoOfAllWhoHaveCmail() throws Exception {
        final String method = programName + ".lookupCmailSyncInfoOfAllWhoHaveCmail: ";
        Map<String, CmailSyncInfo> map = new TreeMap<String, CmailSyncInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement("select ea.netid, pm.pref_first_name, pm.pri_first_name,"
                    + " pm.pref_last_name, pm.pri_last_name, pm.mailalternate, pa.primary_type, pm.student_suppress_flag"
                    + " from external_accounts ea left join provisioning_master pm on pm.netid = ea.netid"
                    + " left join idm_proxy_address pa on pa.netid = ea.netid where ea.system_name = 'cmail'");
            rs = ps.executeQuery();
            while (rs.next()) {
                CmailSyncInfo info = new CmailSyncInfo();
                info.setNetid(rs.getString(1));
                info.setGivenName(noNullAndTrim(rs.getString(2)).isEmpty() ? noNullAndTrim(rs.getString(3))
                        : noNullAndTrim(rs.getString(2)));
                info.setFamilyName(noNullAndTrim(rs.getString(4)).isEmpty() ? noNullAndTrim(rs.getString(5))
                        : noNullAndTrim(rs.getString(4)));
                String alternate = noNullAndTrim(rs.getString(6));
                if (Common.PROXYADDRESS_TYPE_COEA.equals(rs.getString(7)) && alternate.contains("@")) {
                    info.addAliasLeftOfAtSign(alternate.substring(0, alternate.indexOf('@')));
                }
                info.setFerpaFlag("Y".equalsIgnoreCase(rs.getString(8)));
                map.put(info.getNetid(), info);
            }
        } catch (SQLException e) {
            logger.error(method + "SQLException with error code " + e.getErrorCode(), e);
            throw e;
        } finally {
            closeAllForQuery(ps, rs);
        }
        return map;
    }

    /** Records a request to provision cmail for the NetID. */
    public void createCmailProvRecord(String netid, String emplid, String firstName, String lastName,
            String netidMakingThisRequest) throws Exception {
        writeWithValues(programName + ".createCmailProvRecord: ", "insert into cmail_prov (netid, emplid, first_name,"
                + " last_name, requester, created) values (?, ?, ?, ?, ?, ?)",
                netid, emplid, firstName, lastName, netidMakingThisRequest, new Date());
    }

    /** True when cmail was requested for the NetID (cmail_prov). */
    public boolean isProvisionedForGoogleApps(String netid) throws Exception {
        return !queryFirstColumn(programName + ".isProvisionedForGoogleApps: ",
                "select netid from cmail_prov where netid = ?", netid).isEmpty();
    }

    /** Starts the NetID's Google Apps e-mail state record, state "N" (not set). */
    public void createGoogleAppsEmailStateRecord(String netid, String emplid) throws Exception {
        writeWithValues(programName + ".createGoogleAppsEmailStateRecord: ", "insert into google_apps_email_state"
                + " (netid, emplid, state, updated) values (?, ?, 'N', ?)", netid, emplid, new Date());
    }

    /** Sets the NetID's Google Apps e-mail state to "Y". */
    public void setGoogleAppsEmailState(String netid) throws Exception {
        writeWithValues(programName + ".setGoogleAppsEmailState: ",
                "update google_apps_email_state set state = 'Y', updated = ? where netid = ?", new Date(), netid);
    }

    public void deleteGoogleAppsEmailStateRecord(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteGoogleAppsEmailStateRecord: ", "google_apps_email_state", netid);
    }

    // ---- G. NetID admin history / activation log / KDC password date ----

    private static final String INSERT_NETIDADM_HISTORY_SQL = "insert into netidadm_history (netid, emplid, effdt,"
            + " action_code, prov_type, term, acad_career, acad_prog, acad_plan, email_address, email_sent, postal_sent,"
            + " addr1, addr2, city, state, postal, country, prov_for_tm, prov_for_email_ac, adtx, requester)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    /** Address lines 1 and 2, city, state, postal code and country of the address (nulls if none). */
    private static Object[] addressValues(Address a) {
        if (a == null) {
            return new Object[6];
        }
        return new Object[] { a.getAddr1(), a.getAddr2(), a.get(Address.CITY), a.get(Address.STATE),
                a.get(Address.POSTAL_CODE), a.get(Address.COUNTRY) };
    }

    private void insertNetidAdmHistory(String method, Object[] head, Address address, Object[] tail) throws Exception {
        Object[] values = new Object[22];
        System.arraycopy(head, 0, values, 0, 12);
        System.arraycopy(addressValues(address), 0, values, 12, 6);
        System.arraycopy(tail, 0, values, 18, 4);
        writeWithValues(method, INSERT_NETIDADM_HISTORY_SQL, values);
        logger.info(method + "netidadm_history " + values[3] + " entry written for " + values[0]);
    }

    /** Writes the netidadm_history row of a NetID provisioning. */
    public void createNetIdHistoryEntry(NetidProvResult r, String netidMakingThisRequest) throws Exception {
        String type = (r.getPrimaryAffiliation() == null) ? null : r.getPrimaryAffiliation().getType();
        insertNetidAdmHistory(programName + ".createNetIdHistoryEntry: ",
                new Object[] { r.getNetid(), r.getEmplid(), new Date(), r.getActionCode(), type, r.getTerm(),
                        r.getAcadCareer(), r.getAcadProg(), r.getAcadPlan(), r.getEmailAddress(),
                        yn(r.isEmailSent()), yn(r.isPostalSent()) },
                r.getAddress(),
                new Object[] { yn(r.isProvForTm()), yn(r.isProvForEmailActivation()), r.getAdtx(),
                        netidMakingThisRequest });
    }

    /** Writes a netidadm_history row for the person, e.g. action "C" for a new student NetID. */
    public void createNetIdHistoryEntry(String actionCode, PersonInfo pi, String netidMakingThisRequest, String type,
            String term, String email, Address address, boolean provForTm, String adtx, Timestamp effdt)
            throws Exception {
        insertNetidAdmHistory(programName + ".createNetIdHistoryEntry: ",
                new Object[] { pi.getNetid(), pi.getEmplid(), effdt, actionCode, type, term,
                        pi.get(PersonInfo.ACAD_CAREER), pi.get(PersonInfo.ACAD_PROG), pi.get(PersonInfo.ACAD_PLAN),
                        email, yn(email != null && !email.isEmpty()), yn(address != null) },
                address,
                new Object[] { yn(provForTm), "N", adtx, netidMakingThisRequest });
    }

    /** Writes the netidadm_history row (action "SC") of a password scramble. */
    public void createNetIdHistoryEntryForScramble(String netid, String emplid, String type,
            String netidMakingThisRequest) throws Exception {
        insertNetidAdmHistory(programName + ".createNetIdHistoryEntryForScramble: ",
                new Object[] { netid, emplid, new Date(), "SC", type, null, null, null, null, null, "N", "N" },
                null, new Object[] { "N", "N", null, netidMakingThisRequest });
    }

    public void deleteNetIdHistoryEntries(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteNetIdHistoryEntries: ", "netidadm_history", netid);
    }

    /** The date of the NetID's latest netidadm_history row as "yyyy-MM-dd HH:mm:ss", "" if none. */
    public String lookupNetIdHistoryEntry(String netid) throws Exception {
        Date d = lookupMostRecentNetidAdmHistoryByNetid(netid);
        return (d == null) ? "" : new SimpleDateFormat(PM_DATE_FORMAT).format(d);
    }

    /** The date of the emplid's latest netidadm_history row, null if none. */
    public Date lookupMostRecentNetidAdmHistoryByEmplid(String emplid) throws Exception {
        return queryFirstDate(programName + ".lookupMostRecentNetidAdmHistoryByEmplid: ",
                "select max(effdt) from netidadm_history where emplid = ?", emplid);
    }

    /** The date of the NetID's latest netidadm_history row, null if none. */
    public Date lookupMostRecentNetidAdmHistoryByNetid(String netid) throws Exception {
        return queryFirstDate(programName + ".lookupMostRecentNetidAdmHistoryByNetid: ",
                "select max(effdt) from netidadm_history where netid = ?", netid);
    }

    /** The action code of the NetID's latest netidadm_history row, null if none. */
    public String lookupMostRecentNetidAdmHistoryEventByNetid(String netid) throws Exception {
        List<String> codes = queryFirstColumn(programName + ".lookupMostRecentNetidAdmHistoryEventByNetid: ",
                "select action_code from netidadm_history where netid = ? order by effdt desc", netid);
        return codes.isEmpty() ? null : codes.get(0);
    }

    /** NetID creations (action "C" or "AC") on or after the date, oldest first. */
    public List<NetidAdminHistoryEvent> lookupNewNetidAdmHistorySince(Date since) throws Exception {
        final String method = programName + ".lookupNewNetidAdmHistorySince: ";
        return readRows(method, "select netid, action_code, effdt from netidadm_history"
                + " where action_code in ('C', 'AC') and effdt >= ? order by effdt", rs -> {
            NetidAdminHistoryEvent ev = new NetidAdminHistoryEvent();
            ev.setNetid(rs.getString(1));
            ev.setActionCode(rs.getString(2));
            ev.setEffdt(toJavaUtilDate(rs.getTimestamp(3)));
            return ev;
        }, since);
    }

    /** Employees whose NetID was created (action "C") in the past days, newest first. */
    public List<RecentlyProvisionedStaffInfo> lookupEmployeesProvisionedInThePastXdays(int days) throws Exception {
        final String method = programName + ".lookupEmployeesProvisionedInThePastXdays: ";
        return readRows(method, "select h.netid, h.emplid, pm.pri_first_name, pm.pri_last_name,"
                + " pm.mailrouting_dt, pm.pri_employee_type, h.effdt, pm.activated_dt, pm.hire_date"
                + " from netidadm_history h join provisioning_master pm on pm.netid = h.netid"
                + " where h.action_code = 'C' and h.effdt >= ? and pm.employee = 'Y' order by h.effdt desc", rs -> {
            RecentlyProvisionedStaffInfo info = new RecentlyProvisionedStaffInfo();
            info.setNetid(rs.getString(1));
            info.setEmplid(rs.getString(2));
            info.setFirstName(rs.getString(3));
            info.setLastName(rs.getString(4));
            info.setMailRoutingDt(toJavaUtilDate(rs.getTimestamp(5)));
            info.setEmployeeType(rs.getString(6));
            info.setProvDate(toJavaUtilDate(rs.getTimestamp(7)));
            info.setActivationDate(toJavaUtilDate(rs.getTimestamp(8)));
            info.setHireEffectiveDate(toJavaUtilDate(rs.getTimestamp(9)));
            return info;
        }, new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L));
    }

    /** Logs a NetID activation now, with how it was done (the method may be null). */
    public void createNetIdActivationLogEntry(String netid, boolean secQuestionsSet, NetidActivationMethod how)
            throws Exception {
        final String method = programName + ".createNetIdActivationLogEntry: ";
        writeWithValues(method, "insert into netid_activation_log (netid, effdt, sec_questions_set, activation_method)"
                + " values (?, ?, ?, ?)", netid, new Date(), yn(secQuestionsSet), (how == null) ? null : how.name());
        logger.info(method + netid + " activation logged (method " + how + ")");
    }

    /** Older form: the third argument tells whether the NetID was activated by KBA. */
    public void createNetIdActivationLogEntry(String netid, boolean secQuestionsSet, boolean byKba) throws Exception {
        createNetIdActivationLogEntry(netid, secQuestionsSet, byKba ? NetidActivationMethod.KBA : null);
    }

    /** The time of the NetID's latest activation, null if never. */
    public Date lookupNetidActivation(String netid) throws Exception {
        return queryFirstDate(programName + ".lookupNetidActivation: ",
                "select max(effdt) from netid_activation_log where netid = ?", netid);
    }

    /** @throws NotFoundException when the NetID was never activated */
    public Date lookupActivationDateAsDate(String netid) throws NotFoundException, Exception {
        Date d = lookupNetidActivation(netid);
        if (d == null) {
            throw new NotFoundException(programName + ".lookupActivationDateAsDate: no activation of " + netid);
        }
        return d;
    }

    /** The time of the NetID's latest activation as "yyyy-MM-dd HH:mm:ss", "" if never. */
    public String lookupActivationDate(String netid) throws Exception {
        Date d = lookupNetidActivation(netid);
        return (d == null) ? "" : new SimpleDateFormat(PM_DATE_FORMAT).format(d);
    }

    public boolean hasActivatedNetidSince(String netid, Date since) throws Exception {
        return !queryFirstColumn(programName + ".hasActivatedNetidSince: ",
                "select netid from netid_activation_log where netid = ? and effdt >= ?", netid, since).isEmpty();
    }

    /** True when the NetID was activated in summer or fall 2010 (May through December). */
    public boolean isActivatedFallOrSummer2010(String netid) throws Exception {
        return !queryFirstColumn(programName + ".isActivatedFallOrSummer2010: ",
                "select netid from netid_activation_log where netid = ? and effdt >= ? and effdt < ?", netid,
                new GregorianCalendar(2010, Calendar.MAY, 1).getTime(),
                new GregorianCalendar(2011, Calendar.JANUARY, 1).getTime()).isEmpty();
    }

    /**
     * When the NetID's Kerberos password was last changed.
     * @throws NotFoundException when there is no alias_pw_change row
     */
    public Date getKdcPwChangeDate(String netid) throws NotFoundException, Exception {
        final String method = programName + ".getKdcPwChangeDate: ";
        Date d = queryFirstDate(method, "select pw_change_date from alias_pw_change where netid = ?", netid);
        if (d == null) {
            throw new NotFoundException(method + "no password change date for " + netid);
        }
        return d;
    }

    public void updateLastPasswordChangeDateByNetid(String netid) throws Exception {
        updateLastPasswordChangeDateByNetid(netid, new Date());
    }

    public void updateLastPasswordChangeDateByNetid(String netid, Date when) throws Exception {
        final String method = programName + ".updateLastPasswordChangeDateByNetid: ";
        if (writeWithValues(method, "update alias_pw_change set pw_change_date = ? where netid = ?", when, netid) == 0) {
            writeWithValues(method, "insert into alias_pw_change (netid, pw_change_date) values (?, ?)", netid, when);
        }
    }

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

    /**
     * @return emplids of students admitted for the term with an active program who have not been
     *         provisioned for it yet (no emplid_provisioned_for_term row)
     */
    public ArrayList<String> lookupNewStudentList(final String term) throws Exception
    {
        final String method = programName + ".lookupNewStudentList: ";
        return readRows(method, "select distinct emplid from ps_acad_prog p where admit_term = ? "
                + "and prog_status = ? and not exists (select 1 from emplid_provisioned_for_term e "
                + "where e.emplid = p.emplid and e.term = ?) order by emplid", rs -> rs.getString(1), term, "AC", term);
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

    // Statement helpers.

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
