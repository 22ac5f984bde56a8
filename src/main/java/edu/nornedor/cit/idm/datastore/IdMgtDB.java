/*
 * Reads and writes the identity-management tables over JDBC, one short statement per call on the
 * connection inherited from IdMgtDBConnection. Most statements go through prepare, which connects
 * and binds each parameter by its Java type, and then through write, queryStrings, queryTimestamp
 * or a row-mapping loop that closes the statement in a finally block. Several writes are upserts
 * that update first and insert only when no row matched, and the per-NetID value tables share add,
 * remove and replace helpers that compare against the stored rows. Lookups that must find a row
 * report absence with NotFoundException or an SQLException with error code 20000. The activation
 * checks compare each enablement time with the activation log.
 */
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

/**
 * The IdM database (schema NETIDMGR): provisioning master records, positions, affiliations,
 * entitlements, contacts, external accounts, NetID history and activation, applicant ids, terms,
 * the postal queue, e-mail history, sponsored-NetID forms, name overrides and job control.
 */
public class IdMgtDB extends IdMgtDBConnection {
    public IdMgtDB() {
    }

    /**
     * Connection settings and the application code are passed up to IdMgtDBConnection unchanged;
     * the update_app values written below come from its getApplicationCode().
     */
    public IdMgtDB(String applicationCode) {
        super(applicationCode);
    }

    public IdMgtDB(String url, String principal, String credential, String applicationCode) {
        super(url, principal, credential, applicationCode);
    }

    /** How a NetID was activated, as written to the activation log. */
    public enum NetidActivationMethod { AC, KBA }

    /** Oracle error code the callers read as "no row" (RAISE_APPLICATION_ERROR -20000). */
    private static final int ORA_NOT_FOUND = 20000;

    /** Format of provisioning_master dates given out as text (ProvisioningMaster reads it back). */
    private static final String PM_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The provisioning_master columns other than netid and last_update, in the order of
     * provisioningRecordValues. The names are the ones
     * ProvisioningMaster.mapNameValuePairsToProvisioningRecord maps back onto the setters.
     */
    private static final String PM_COLUMNS =
            "emplid, pri_first_name, pri_middle_name, pri_last_name, pri_suffix, pri_name, pref_first_name,"
            + " pref_middle_name, pref_last_name, pref_suffix, pref_name, person_type, home_addr1,"
            + " home_addr2, home_city, home_state, home_postal, home_phone, home_country, suppress_addr,"
            + " pri_employee_type, pri_job_status, pri_job_title, pri_working_title, pri_dept_name_long,"
            + " pri_jobcode, pri_post_nbr, pri_deptid, pri_effdt, sec_employee_type, sec_job_status,"
            + " sec_job_title, sec_working_title, sec_dept_name_long, sec_jobcode, sec_post_nbr, sec_deptid,"
            + " sec_effdt, local_addr1, local_addr2, local_city, local_state, local_postal, local_phone,"
            + " student_college_code, student_college_name, student_status, student_status_date,"
            + " student_suppress_flag, local_contact_name, local_contact_relationship, local_contact_phone,"
            + " other_contact_name, other_contact_relationship, other_contact_phone, private_work_phone,"
            + " work_phone1, work_phone2, cell_phone, pager, fax1, fax2, pri_dept_node4, sec_dept_node4,"
            + " alumni, other_person_type, state, exchange_state, update_user, update_app, source,"
            + " description, campus_address, campus_phone, proxy, hide_local_address, hide_home_address,"
            + " hide_name, dir_record_status, labeled_uri, mailrouting, mailalternate, mailaux,"
            + " mailpublished, mailalias, dir_type, dir_primary_aff, dir_local_addr, dir_home_addr,"
            + " employee, active_employee, staff, academic, emeritus, faculty, affiliate, retired, on_leave,"
            + " terminated, student, active_student, pri_job_hidden, hide_mobile, spam_optout,"
            + " retired_faculty, proxy_renewal_date, hire_date, date_of_death, entitlements_dt,"
            + " entitlements_optin_dt, mailrouting_dt, activated_dt, unaffiliated_dt, termination_dt,"
            + " campus_building_name, campus_building_code, campus_room, dir_nickname, emn_voice, emn_text";

    /** The values of the PM_COLUMNS of the record, flags as Y/N. */
    private static Object[] provisioningRecordValues(ProvisioningRecord pr) {
        // Element i binds to column i of PM_COLUMNS, in both the update and the insert of
        // writeProvisioningRecord. A column added there needs its value at the same position here,
        // or every later value lands in the wrong column. Booleans go through yn because prepare
        // binds only String, Integer and Date. The date getters bind as Timestamps, and null
        // values bind as a null string.
        return new Object[] {
            pr.getEmplID(), pr.getPri_first_name(), pr.getPri_middle_name(), pr.getPri_last_name(),
            pr.getPri_suffix(), pr.getPri_name(), pr.getPref_first_name(), pr.getPref_middle_name(),
            pr.getPref_last_name(), pr.getPref_suffix(), pr.getPref_name(), pr.getPerson_type(),
            pr.getHome_addr1(), pr.getHome_addr2(), pr.getHome_city(), pr.getHome_state(),
            pr.getHome_postal(), pr.getHome_phone(), pr.getHome_country(), pr.getSuppress_addr(),
            pr.getPri_employee_type(), pr.getPri_job_status(), pr.getPri_job_title(),
            pr.getPri_working_title(), pr.getPri_dept_name_long(), pr.getPri_jobcode(), pr.getPri_post_nbr(),
            pr.getPri_deptid(), pr.getPri_effdt(), pr.getSec_employee_type(), pr.getSec_job_status(),
            pr.getSec_job_title(), pr.getSec_working_title(), pr.getSec_dept_name_long(),
            pr.getSec_jobcode(), pr.getSec_post_nbr(), pr.getSec_deptid(), pr.getSec_effdt(),
            pr.getLocal_addr1(), pr.getLocal_addr2(), pr.getLocal_city(), pr.getLocal_state(),
            pr.getLocal_postal(), pr.getLocal_phone(), pr.getStudent_college_code(),
            pr.getStudent_college_name(), pr.getStudent_status(), pr.getStudent_status_date(),
            pr.getStudent_suppress_flag(), pr.getLocal_contact_name(), pr.getLocal_contact_relationship(),
            pr.getLocal_contact_phone(), pr.getOther_contact_name(), pr.getOther_contact_relationship(),
            pr.getOther_contact_phone(), pr.getPrivate_work_phone(), pr.getWork_phone1(),
            pr.getWork_phone2(), pr.getCell_phone(), pr.getPager(), pr.getFax1(), pr.getFax2(),
            pr.getPri_dept_node4(), pr.getSec_dept_node4(), pr.getAlumni(), pr.getOther_person_type(),
            pr.getState(), pr.getExchange_state(), pr.getUpdate_user(), pr.getUpdate_app(), pr.getSource(),
            pr.getDescription(), pr.getCampusAddress(), pr.getCampusPhone(), pr.getProxy(),
            pr.getHideLocalAddress(), pr.getHideHomeAddress(), pr.getHideName(), pr.getDirRecordStatus(),
            pr.getLabeledUri(), pr.getMailRouting(), pr.getMailAlternate(), pr.getMailAux(),
            pr.getMailPublished(), pr.getMailNickname(), pr.getDir_type(), pr.getDir_primary_aff(),
            pr.getDir_local_addr(), pr.getDir_home_addr(), yn(pr.isEmployee()), yn(pr.isActiveEmployee()),
            yn(pr.isStaff()), yn(pr.isAcademic()), yn(pr.isEmeritus()), yn(pr.isFaculty()),
            yn(pr.isAffiliate()), yn(pr.isRetired()), yn(pr.isOnLeave()), yn(pr.isTerminated()),
            yn(pr.isStudent()), yn(pr.isActiveStudent()), yn(pr.isPriJobHidden()), yn(pr.getHide_mobile()),
            yn(pr.isSpam_optout()), yn(pr.isRetiredFaculty()), pr.getProxy_renewal_date(), pr.getHire_date(),
            pr.getDate_of_death(), pr.getEntitlements_dt(), pr.getEntitlements_optin_dt(),
            pr.getMailrouting_dt(), pr.getActivated_dt(), pr.getUnaffiliated_dt(), pr.getTermination_dt(),
            pr.getCampus_building_name(), pr.getCampus_building_code(), pr.getCampus_room(),
            pr.getDir_nickname(), pr.getEmn_voice(), pr.getEmn_text() };
    }

    /** An SQLException carrying the Oracle error code the callers test for a missing row. */
    private static SQLException notFoundSqlException(String message) {
        // getErrorCode() on the result returns 20000 and getSQLState() returns "72000". A caller
        // that catches SQLException can therefore tell a missing row from a real database failure
        // by the code alone.
        return new SQLException("ORA-20000: " + message, "72000", ORA_NOT_FOUND);
    }

    /**
     * Reads the provisioning_master row of the NetID.
     * @throws SQLException with error code 20000 when there is no such row
     */
    public ProvisioningRecord getProvisioningRecord(String netid) throws SQLException, Exception {
        // pr stays null unless the query returns a row. The null test after the finally block
        // turns that into the code-20000 exception, but only once the statement and result set
        // have been handed to closeAllForQuery.
        ProvisioningRecord pr = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Calls the inherited connection directly rather than going through prepare, so the
            // netid is bound here with setString.
            connect();
            ps = connection.prepareStatement("select * from provisioning_master where netid = ?");
            ps.setString(1, netid);
            rs = ps.executeQuery();
            // Only the first row is read. netid is the lookup key, so any further rows would be
            // ignored.
            if (rs.next()) {
                pr = new ProvisioningRecord();
                pr.setNetID(rs.getString("netid"));
                // last_update is the only column turned into text, and it loses its time of day; a
                // null column gives "" rather than null.
                Timestamp lastUpdate = rs.getTimestamp("last_update");
                // ProvisioningMaster reads this one as "yyyy/MM/dd"
                pr.setLast_update(lastUpdate == null ? "" : new SimpleDateFormat("yyyy/MM/dd").format(lastUpdate));
                pr.setEmplID(rs.getString("emplid"));
                pr.setPri_first_name(rs.getString("pri_first_name"));
                pr.setPri_middle_name(rs.getString("pri_middle_name"));
                pr.setPri_last_name(rs.getString("pri_last_name"));
                pr.setPri_suffix(rs.getString("pri_suffix"));
                pr.setPri_name(rs.getString("pri_name"));
                pr.setPref_first_name(rs.getString("pref_first_name"));
                pr.setPref_middle_name(rs.getString("pref_middle_name"));
                pr.setPref_last_name(rs.getString("pref_last_name"));
                pr.setPref_suffix(rs.getString("pref_suffix"));
                pr.setPref_name(rs.getString("pref_name"));
                pr.setPerson_type(rs.getString("person_type"));
                pr.setHome_addr1(rs.getString("home_addr1"));
                pr.setHome_addr2(rs.getString("home_addr2"));
                pr.setHome_city(rs.getString("home_city"));
                pr.setHome_state(rs.getString("home_state"));
                pr.setHome_postal(rs.getString("home_postal"));
                pr.setHome_phone(rs.getString("home_phone"));
                pr.setHome_country(rs.getString("home_country"));
                pr.setSuppress_addr(rs.getString("suppress_addr"));
                pr.setPri_employee_type(rs.getString("pri_employee_type"));
                pr.setPri_job_status(rs.getString("pri_job_status"));
                pr.setPri_job_title(rs.getString("pri_job_title"));
                pr.setPri_working_title(rs.getString("pri_working_title"));
                pr.setPri_dept_name_long(rs.getString("pri_dept_name_long"));
                pr.setPri_jobcode(rs.getString("pri_jobcode"));
                pr.setPri_post_nbr(rs.getString("pri_post_nbr"));
                pr.setPri_deptid(rs.getString("pri_deptid"));
                pr.setPri_effdt(rs.getString("pri_effdt"));
                pr.setSec_employee_type(rs.getString("sec_employee_type"));
                pr.setSec_job_status(rs.getString("sec_job_status"));
                pr.setSec_job_title(rs.getString("sec_job_title"));
                pr.setSec_working_title(rs.getString("sec_working_title"));
                pr.setSec_dept_name_long(rs.getString("sec_dept_name_long"));
                pr.setSec_jobcode(rs.getString("sec_jobcode"));
                pr.setSec_post_nbr(rs.getString("sec_post_nbr"));
                pr.setSec_deptid(rs.getString("sec_deptid"));
                pr.setSec_effdt(rs.getString("sec_effdt"));
                pr.setLocal_addr1(rs.getString("local_addr1"));
                pr.setLocal_addr2(rs.getString("local_addr2"));
                pr.setLocal_city(rs.getString("local_city"));
                pr.setLocal_state(rs.getString("local_state"));
                pr.setLocal_postal(rs.getString("local_postal"));
                pr.setLocal_phone(rs.getString("local_phone"));
                pr.setStudent_college_code(rs.getString("student_college_code"));
                pr.setStudent_college_name(rs.getString("student_college_name"));
                pr.setStudent_status(rs.getString("student_status"));
                pr.setStudent_status_date(rs.getString("student_status_date"));
                pr.setStudent_suppress_flag(rs.getString("student_suppress_flag"));
                pr.setLocal_contact_name(rs.getString("local_contact_name"));
                pr.setLocal_contact_relationship(rs.getString("local_contact_relationship"));
                pr.setLocal_contact_phone(rs.getString("local_contact_phone"));
                pr.setOther_contact_name(rs.getString("other_contact_name"));
                pr.setOther_contact_relationship(rs.getString("other_contact_relationship"));
                pr.setOther_contact_phone(rs.getString("other_contact_phone"));
                pr.setPrivate_work_phone(rs.getString("private_work_phone"));
                pr.setWork_phone1(rs.getString("work_phone1"));
                pr.setWork_phone2(rs.getString("work_phone2"));
                pr.setCell_phone(rs.getString("cell_phone"));
                pr.setPager(rs.getString("pager"));
                pr.setFax1(rs.getString("fax1"));
                pr.setFax2(rs.getString("fax2"));
                pr.setPri_dept_node4(rs.getString("pri_dept_node4"));
                pr.setSec_dept_node4(rs.getString("sec_dept_node4"));
                pr.setAlumni(rs.getString("alumni"));
                pr.setOther_person_type(rs.getString("other_person_type"));
                pr.setState(rs.getString("state"));
                pr.setExchange_state(rs.getString("exchange_state"));
                pr.setUpdate_user(rs.getString("update_user"));
                pr.setUpdate_app(rs.getString("update_app"));
                pr.setSource(rs.getString("source"));
                pr.setDescription(rs.getString("description"));
                pr.setCampusAddress(rs.getString("campus_address"));
                pr.setCampusPhone(rs.getString("campus_phone"));
                pr.setProxy(rs.getString("proxy"));
                pr.setHideLocalAddress(rs.getString("hide_local_address"));
                pr.setHideHomeAddress(rs.getString("hide_home_address"));
                pr.setHideName(rs.getString("hide_name"));
                pr.setDirRecordStatus(rs.getString("dir_record_status"));
                pr.setLabeledUri(rs.getString("labeled_uri"));
                pr.setMailRouting(rs.getString("mailrouting"));
                pr.setMailAlternate(rs.getString("mailalternate"));
                pr.setMailAux(rs.getString("mailaux"));
                pr.setMailPublished(rs.getString("mailpublished"));
                pr.setMailNickname(rs.getString("mailalias"));
                pr.setDir_type(rs.getString("dir_type"));
                pr.setDir_primary_aff(rs.getString("dir_primary_aff"));
                pr.setDir_local_addr(rs.getString("dir_local_addr"));
                pr.setDir_home_addr(rs.getString("dir_home_addr"));
                // Each flag is true only for "Y" in either case; null, "N" or any other text reads
                // as false. So a record read here and written back by writeProvisioningRecord
                // stores "N" where the column was null.
                pr.setEmployee("Y".equalsIgnoreCase(rs.getString("employee")));
                pr.setActiveEmployee("Y".equalsIgnoreCase(rs.getString("active_employee")));
                pr.setStaff("Y".equalsIgnoreCase(rs.getString("staff")));
                pr.setAcademic("Y".equalsIgnoreCase(rs.getString("academic")));
                pr.setEmeritus("Y".equalsIgnoreCase(rs.getString("emeritus")));
                pr.setFaculty("Y".equalsIgnoreCase(rs.getString("faculty")));
                pr.setAffiliate("Y".equalsIgnoreCase(rs.getString("affiliate")));
                pr.setRetired("Y".equalsIgnoreCase(rs.getString("retired")));
                pr.setOnLeave("Y".equalsIgnoreCase(rs.getString("on_leave")));
                pr.setTerminated("Y".equalsIgnoreCase(rs.getString("terminated")));
                pr.setStudent("Y".equalsIgnoreCase(rs.getString("student")));
                pr.setActiveStudent("Y".equalsIgnoreCase(rs.getString("active_student")));
                pr.setPriJobHidden("Y".equalsIgnoreCase(rs.getString("pri_job_hidden")));
                pr.setHide_mobile("Y".equalsIgnoreCase(rs.getString("hide_mobile")));
                pr.setSpam_optout("Y".equalsIgnoreCase(rs.getString("spam_optout")));
                pr.setRetiredFaculty("Y".equalsIgnoreCase(rs.getString("retired_faculty")));
                // Date columns are read as Timestamps and passed through the inherited
                // toJavaUtilDate. These are the same columns that provisioningRecordValues binds
                // back as Timestamps on write.
                pr.setProxy_renewal_date(toJavaUtilDate(rs.getTimestamp("proxy_renewal_date")));
                pr.setHire_date(toJavaUtilDate(rs.getTimestamp("hire_date")));
                pr.setDate_of_death(toJavaUtilDate(rs.getTimestamp("date_of_death")));
                pr.setEntitlements_dt(toJavaUtilDate(rs.getTimestamp("entitlements_dt")));
                pr.setEntitlements_optin_dt(toJavaUtilDate(rs.getTimestamp("entitlements_optin_dt")));
                pr.setMailrouting_dt(toJavaUtilDate(rs.getTimestamp("mailrouting_dt")));
                pr.setActivated_dt(toJavaUtilDate(rs.getTimestamp("activated_dt")));
                pr.setUnaffiliated_dt(toJavaUtilDate(rs.getTimestamp("unaffiliated_dt")));
                pr.setTermination_dt(toJavaUtilDate(rs.getTimestamp("termination_dt")));
                pr.setCampus_building_name(rs.getString("campus_building_name"));
                pr.setCampus_building_code(rs.getString("campus_building_code"));
                pr.setCampus_room(rs.getString("campus_room"));
                pr.setDir_nickname(rs.getString("dir_nickname"));
                pr.setEmn_voice(rs.getString("emn_voice"));
                pr.setEmn_text(rs.getString("emn_text"));
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        // Tested after finally, so the statement and result set are closed before the exception
        // leaves the method.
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
        String method = programName + ".writeProvisioningRecord: ";
        // The column values come first, then last_update and netid. That tail order fits both
        // statements: the update ends "last_update = ? where netid = ?", and the insert lists
        // "last_update, netid" last. One array therefore serves both.
        Object[] columns = provisioningRecordValues(pr);
        // Arrays.copyOf pads the two extra slots with null; they are filled on the next two lines.
        Object[] values = Arrays.copyOf(columns, columns.length + 2);
        values[columns.length] = new Date();
        values[columns.length + 1] = pr.getNetID();
        // replace turns each comma into " = ?,", so "emplid, pri_first_name" becomes "emplid = ?,
        // pri_first_name", and the appended " = ?" closes the last column. A count of 0 means no
        // row has this netid yet, so the insert runs.
        if (write("update provisioning_master set " + PM_COLUMNS.replace(",", " = ?,")
                + " = ?, last_update = ? where netid = ?", values) == 0) {
            // replaceAll swaps every word, that is every column name, for "?" and keeps the commas
            // and spaces, so "emplid, pri_first_name" becomes "?, ?". The same values array binds
            // without reordering.
            write("insert into provisioning_master (" + PM_COLUMNS + ", last_update, netid) values ("
                    + PM_COLUMNS.replaceAll("\\w+", "?") + ", ?, ?)", values);
            logger.info(method + "inserted provisioning_master record for " + pr.getNetID());
        } else {
            logger.debug(method + "updated provisioning_master record for " + pr.getNetID());
        }
        // Always true once no exception was thrown, because a failed update or insert surfaces as
        // an exception, not as false.
        return true;
    }

    /**
     * Deletes the NetID's provisioning_master row.
     * @throws NotFoundException when there is no such row
     */
    public void deleteProvisioningRecord(String netid) throws NotFoundException, Exception {
        String method = programName + ".deleteProvisioningRecord: ";
        // write returns the number of rows changed, so 0 means the netid had no row to delete.
        if (write("delete from provisioning_master where netid = ?", netid) == 0) {
            throw new NotFoundException(method + "no provisioning_master record for netid " + netid);
        }
        logger.info(method + "deleted provisioning_master record for " + netid);
    }

    /**
     * The NetID's provisioning_master row as lower-case column name to value, dates as
     * "yyyy-MM-dd HH:mm:ss" and null as "".
     * @throws NotFoundException when there is no such row
     */
    public Map<String, String> lookupProvMasterRecordAsNameValuePairs(String netid) throws NotFoundException,
            Exception {
        String method = programName + ".lookupProvMasterRecordAsNameValuePairs: ";
        // TreeMap keeps the column names sorted, so callers that iterate get them alphabetically.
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
                // JDBC columns are 1-based, so i runs from 1 up to and including the column count.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value;
                    int type = md.getColumnType(i);
                    // The column's type decides the form. DATE and TIMESTAMP columns are formatted
                    // with the time kept, even for DATE. All other types are read as strings and
                    // trimmed.
                    if (type == Types.DATE || type == Types.TIMESTAMP) {
                        Timestamp ts = rs.getTimestamp(i);
                        value = (ts == null) ? "" : sdf.format(ts);
                    } else {
                        value = noNullAndTrim(rs.getString(i));
                    }
                    // Lower-cased so that callers can look up "netid" or "emplid" whatever case
                    // the driver reports.
                    nvp.put(md.getColumnName(i).toLowerCase(), value);
                }
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        // An empty map can only mean there was no row, because a row always adds at least one
        // column.
        if (nvp.isEmpty()) {
            throw new NotFoundException(method + "no provisioning_master record for netid " + netid);
        }
        return nvp;
    }

    /** The NetID of the emplid's provisioning_master row, or null when there is none. */
    public String getNetid(String emplid) throws Exception {
        // With several rows for one emplid, order by netid makes the choice repeatable: the
        // alphabetically first NetID wins. A null netid is dropped by queryStrings, so such rows
        // count as absent.
        List<String> netids = queryStrings("select netid from provisioning_master where emplid = ? order by netid",
                emplid);
        return netids.isEmpty() ? null : netids.get(0);
    }

    /** @throws NotFoundException when the NetID has no provisioning_master row with an emplid */
    public String lookupEmplidByNetid(String netid) throws NotFoundException, Exception {
        String method = programName + ".lookupEmplidByNetid: ";
        // A row whose emplid is null is dropped by queryStrings. That is why a NetID with such a
        // row still raises NotFoundException.
        List<String> emplids = queryStrings("select emplid from provisioning_master where netid = ?", netid);
        if (emplids.isEmpty()) {
            throw new NotFoundException(method + "no emplid for netid " + netid);
        }
        return emplids.get(0);
    }

    /** @throws NotFoundException when no provisioning_master row has the emplid */
    public String lookupNetidByEmplid(String emplid) throws NotFoundException, Exception {
        // Follows getNetid's rule when several rows share the emplid; only the null result is
        // turned into an exception.
        String netid = getNetid(emplid);
        if (netid == null) {
            throw new NotFoundException(programName + ".lookupNetidByEmplid: no netid for emplid " + emplid);
        }
        return netid;
    }

    /**
     * Null netids are dropped, and the sort gives a stable order for batch runs.
     */
    public List<String> lookupAllNetidsInProvisioningMaster() throws Exception {
        return queryStrings("select netid from provisioning_master order by netid");
    }

    /** Employees in provisioning_master, emplid to NetID. */
    public Map<String, String> lookupAllNetidsAndEmplidsOfEmployees() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            ps = connection.prepareStatement("select emplid, netid from provisioning_master where employee"
                    + " = 'Y' and emplid is not null");
            rs = ps.executeQuery();
            // A duplicate emplid keeps whichever of its rows the driver returns last, because put
            // overwrites.
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return map;
    }

    /**
     * Returned as a set, so duplicate emplids collapse; null emplids are left out by queryStrings.
     */
    public Set<String> lookupEmplidsOfEmeritus() throws Exception {
        return new HashSet<String>(queryStrings("select emplid from provisioning_master where emeritus = 'Y'"));
    }

    public Set<String> lookupEmplidsOfRetiredFaculty() throws Exception {
        return new HashSet<String>(queryStrings("select emplid from provisioning_master where"
                + " retired_faculty = 'Y'"));
    }

    public Collection<String> lookupNetIDsWithActiveEmployeeFlag() throws Exception {
        return queryStrings("select netid from provisioning_master where active_employee = 'Y' order by netid");
    }

    /** Writes the AD OUs (dept node4) and deptids of the primary and secondary job. */
    public void writeProvMasterDeptNode4sAndDeptidsByNetid(String netid, String priDeptNode4, String priDeptid,
            String secDeptNode4, String secDeptid, String netidMakingThisRequest) throws Exception {
        // Stamps update_user, update_app and last_update on each write. When no row has the netid,
        // nothing changes and no error is raised, because the row count is not checked.
        write("update provisioning_master set pri_dept_node4 = ?, pri_deptid = ?, sec_dept_node4 = ?,"
                + " sec_deptid = ?, update_user = ?, update_app = ?, last_update = ? where netid = ?",
                priDeptNode4, priDeptid, secDeptNode4, secDeptid, netidMakingThisRequest, getApplicationCode(),
                new Date(), netid);
    }

    /** Writes the AD OUs (dept node4) of the primary and secondary job. */
    public void writeProvMasterDeptNode4sByNetid(String netid, String priDeptNode4, String secDeptNode4,
            String netidMakingThisRequest) throws Exception {
        // Same as the method above, but pri_deptid and sec_deptid keep their stored values.
        write("update provisioning_master set pri_dept_node4 = ?, sec_dept_node4 = ?, update_user = ?,"
                + " update_app = ?, last_update = ? where netid = ?",
                priDeptNode4, secDeptNode4, netidMakingThisRequest, getApplicationCode(), new Date(), netid);
    }

    /**
     * The type of the NetID's primary proxy address: "N" (netid) or "C" (custom e-mail alias).
     * @throws SQLException with error code 20000 when none is set
     */
    public String getPrimaryProxyAddressType(String netid) throws SQLException, Exception {
        // A row whose primary_type is null is dropped by queryStrings, so it counts as no type set
        // and raises the code-20000 exception.
        List<String> types = queryStrings("select primary_type from idm_proxy_address where netid = ?", netid);
        if (types.isEmpty()) {
            throw notFoundSqlException("no primary proxy address type for netid " + netid);
        }
        return types.get(0);
    }

    public void setPrimaryProxyAddressType(String netid, String type) throws Exception {
        // Updates first and inserts only when no row has the netid, so repeated calls keep a
        // single idm_proxy_address row per NetID.
        if (write("update idm_proxy_address set primary_type = ? where netid = ?", type, netid) == 0) {
            write("insert into idm_proxy_address (netid, primary_type) values (?, ?)", netid, type);
        }
    }

    /** True when the NetID's primary proxy address is its custom e-mail alias (COEA). */
    public boolean isCoeaUser(String netid) throws Exception {
        // Matches only when the stored type equals Common.PROXYADDRESS_TYPE_COEA exactly. A NetID
        // with no idm_proxy_address row is not a COEA user.
        return !queryStrings("select netid from idm_proxy_address where netid = ? and primary_type = ?",
                netid, Common.PROXYADDRESS_TYPE_COEA).isEmpty();
    }

    /** NetIDs of the people (emplids) in org_members. */
    public Set<String> lookupAllNetidsOfPeopleInOrgMembers() throws Exception {
        return new HashSet<String>(queryStrings("select distinct pm.netid from provisioning_master pm join"
                + " org_members om on om.emplid = pm.emplid"));
    }

    /** NetIDs of the people in org_members, and of the staff in provisioning_master_prod. */
    public Set<String> lookupAllNetidsOfPeopleInOrgMembersOrProvMasterProd() throws Exception {
        // The set returned above is a new HashSet, so the provisioning_master_prod NetIDs can be
        // added to it directly, and duplicates between the two sources collapse.
        Set<String> netids = lookupAllNetidsOfPeopleInOrgMembers();
        netids.addAll(queryStrings("select netid from provisioning_master_prod where staff = 'Y'"));
        return netids;
    }

    /** NetIDs of the staff in provisioning_master_prod who are not in org_members. */
    public Set<String> lookupAllNetidsOfPeopleInProvMasterProdButNotOrgMembers() throws Exception {
        // not exists keeps staff rows whose emplid has no org_members row. That includes staff
        // with a null emplid, since no row's emplid equals null.
        return new HashSet<String>(queryStrings("select netid from provisioning_master_prod pmp where staff = 'Y'"
                + " and not exists (select 1 from org_members om where om.emplid = pmp.emplid)"));
    }

    /** Emplids in org_members that have a NetID. */
    public Collection<String> lookupAllEmplidsOfPeopleInOrgMembersWhoHaveNetids() throws Exception {
        return queryStrings("select distinct om.emplid from org_members om join provisioning_master pm"
                + " on pm.emplid = om.emplid order by om.emplid");
    }

    /** Organizational units added on or after the date. */
    public List<OrganizationalUnit> lookupOusAddedSince(Date since) throws Exception {
        ArrayList<OrganizationalUnit> list = new ArrayList<OrganizationalUnit>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // since is a java.util.Date, so prepare binds it as a Timestamp. The comparison is
            // inclusive, so a unit created at exactly that instant is returned.
            ps = prepare("select ou_code, ou_name from ou_master where created >= ? order by ou_code", since);
            rs = ps.executeQuery();
            while (rs.next()) {
                OrganizationalUnit ou = new OrganizationalUnit();
                ou.setCode(rs.getString(1));
                ou.setName(rs.getString(2));
                list.add(ou);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** Directory types whose affiliation grants the "exchange" entitlement. */
    public ArrayList<String> getTypesWithExchange() throws Exception {
        // The entitlement name is written into the SQL text. Affiliations are distinct, and a null
        // affiliation is left out by queryStrings.
        return queryStrings("select distinct affiliation from affiliation_entitlements where"
                + " entitlement = 'exchange'");
    }

    /** Directory types whose affiliation grants the "mailforwarding" entitlement. */
    public ArrayList<String> getTypesWithMailforwarding() throws Exception {
        return queryStrings("select distinct affiliation from affiliation_entitlements where"
                + " entitlement = 'mailforwarding'");
    }

    /** The cmail domain setting. */
    public String lookupCmailDomain() throws Exception {
        String method = programName + ".lookupCmailDomain: ";
        // Only the first non-null setting_value is used. A missing row and a row whose value is
        // null both raise NotFoundException.
        List<String> values = queryStrings("select setting_value from idm_settings where"
                + " setting_name = 'cmail.domain'");
        if (values.isEmpty()) {
            throw new NotFoundException(method + "no cmail.domain setting in idm_settings");
        }
        return values.get(0);
    }

    /**
     * 23 columns; positionValues supplies 23 values in the same order, so a column added here
     * needs its value added there at the same position.
     */
    private static final String INSERT_POSITION_SQL = "insert into provisioning_position (netid, emplid,"
            + " position_id, primary_flag, effdt, start_date, end_date, job_code, job_family, position_title,"
            + " business_title, org_id, org_name, org_code, job_family_group, job_function, job_profile,"
            + " worker_type, employee_type, pay_rate_type, update_user, update_app, update_date)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** The values of INSERT_POSITION_SQL for one job. */
    private Object[] positionValues(String netid, String emplid, Job job, String netidMakingThisRequest) {
        // The primary flag becomes "Y" or "N" text. The three job dates and update_date bind as
        // Timestamps through prepare. update_user is the requesting NetID, not a value taken from
        // the job.
        return new Object[] { netid, emplid, job.get(Job.POSITION_ID), job.isPrimary() ? "Y" : "N",
                job.getEffdt(), job.getStartDate(), job.getEndDate(), job.get(Job.JOB_CODE), job.get(Job.JOB_FAMILY),
                job.get(Job.POSITION_TITLE), job.get(Job.BUSINESS_TITLE), job.get(Job.ORG_ID), job.get(Job.ORG_NAME),
                job.get(Job.ORG_CODE), job.get(Job.JOB_FAMILY_GROUP), job.get(Job.JOB_FUNCTION),
                job.get(Job.JOB_PROFILE), job.get(Job.WORKER_TYPE), job.get(Job.EMPLOYEE_TYPE),
                job.get(Job.PAY_RATE_TYPE), netidMakingThisRequest, getApplicationCode(), new Date() };
    }

    /** The NetID's provisioning_position rows as jobs, primary first, newest first. */
    public ArrayList<Job> getProvisioningPositions(String netid) throws Exception {
        ArrayList<Job> list = new ArrayList<Job>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // primary_flag desc puts "Y" before "N", then a newer effdt comes first, and
            // position_id breaks any remaining ties so the order is repeatable.
            ps = prepare("select * from provisioning_position where netid = ? order by primary_flag desc,"
                    + " effdt desc, position_id", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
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
                // Of the audit columns, only update_app and update_date come back into the job;
                // update_user is not read.
                job.put(Job.UPDATE_APP, rs.getString("update_app"));
                job.setUpdateDate(toJavaUtilDate(rs.getTimestamp("update_date")));
                list.add(job);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    public void addProvisioningPosition(String netid, String emplid, Job job, String netidMakingThisRequest)
            throws Exception {
        String method = programName + ".addProvisioningPosition: ";
        write(INSERT_POSITION_SQL, positionValues(netid, emplid, job, netidMakingThisRequest));
        logger.info(method + netid + " position " + job.get(Job.POSITION_ID) + " added");
    }

    public void deleteProvisioningPositionsByNetid(String netid, String netidMakingThisRequest) throws Exception {
        String method = programName + ".deleteProvisioningPositionsByNetid: ";
        // The deleted row count is logged, and zero rows is not an error.
        int rows = write("delete from provisioning_position where netid = ?", netid);
        logger.info(method + netid + " " + rows + " position(s) deleted per request by " + netidMakingThisRequest);
    }

    /**
     * Makes the NetID's provisioning_position rows equal the jobs: when they differ (compared with
     * Job.isEquivalentTo, the NetID and emplid given here counting as the jobs'), all rows are
     * replaced. An empty list deletes them all.
     */
    public void synchronizeProvisioningPositions(String netid, String emplid, List<Job> jobs,
            String netidMakingThisRequest) throws Exception {
        String method = programName + ".synchronizeProvisioningPositions: ";
        // stored is a working list: as rows pair up with jobs they are removed from it, so it ends
        // empty when every row was matched.
        List<Job> stored = getProvisioningPositions(netid);
        // Different counts decide the question at once: same is false, and the loop breaks on its
        // first pass.
        boolean same = stored.size() == jobs.size();
        for (Job job : jobs) {
            if (!same) {
                break;
            }
            // A copy is compared, so the caller's job is not changed when this netid and emplid
            // are written into it. The stored rows already carry both, so the copy must too before
            // isEquivalentTo can match.
            Job wanted = (Job) job.makeACopy();
            wanted.put(Job.NETID, netid);
            wanted.put(Job.EMPLID, emplid);
            // Reset for each job; it turns true again only if an unmatched stored row is
            // equivalent, and it stays false, ending the loop, otherwise.
            same = false;
            for (Iterator<Job> it = stored.iterator(); it.hasNext();) {
                if (wanted.isEquivalentTo(it.next())) {
                    // Removing the match stops one stored row from answering for two jobs. With
                    // stored [A, B] and jobs [A, A], the second A finds only B, so same ends false
                    // and the rows are replaced.
                    it.remove();
                    same = true;
                    break;
                }
            }
        }
        // Equal counts with every job matched means a one-to-one pairing, so nothing is written.
        // Two empty lists also end here.
        if (same) {
            logger.debug(method + netid + " positions unchanged");
            return;
        }
        // The delete-then-insert rewrites every row with a fresh update_date and update_user,
        // including the jobs that did match.
        write("delete from provisioning_position where netid = ?", netid);
        for (Job job : jobs) {
            write(INSERT_POSITION_SQL, positionValues(netid, emplid, job, netidMakingThisRequest));
        }
        logger.info(method + netid + " positions replaced with " + jobs.size() + " job(s)");
    }

    /** NetIDs that have a provisioning_position row. */
    public List<String> lookupNetIDsWithPositions() throws Exception {
        // distinct gives each NetID once, and nulls are dropped by queryStrings.
        return queryStrings("select distinct netid from provisioning_position order by netid");
    }

    public Set<String> lookupAllNetidsOfPeopleInProvisioningPosition() throws Exception {
        return new HashSet<String>(lookupNetIDsWithPositions());
    }

    /*
     * prov_affiliations, prov_affiliations_current, prov_entitlements, prov_entitlements_optin and
     * prov_maildelivery each hold (netid, value, add_date) rows; the helpers below serve them all.
     * Table and column names are this class's constants, values are parameters.
     */

    /** The NetID's values in the table, oldest first. */
    private ArrayList<String> lookupNetidValues(String table, String column, String netid) throws Exception {
        // Sorted by add_date and then by value, so values with the same add_date still come in a
        // fixed order. Null values are dropped by queryStrings.
        return queryStrings("select " + column + " from " + table + " where netid = ? order by add_date, "
                + column, netid);
    }

    /** Adds the values the NetID does not have yet; blank values are skipped. */
    private void addNetidValues(String method, String table, String column, String netid, Collection<String> values)
            throws Exception {
        // have starts as the stored list and grows as rows are inserted, so a value repeated in
        // the input is inserted once. With stored [a] and input [a, b, b], one b is inserted.
        List<String> have = lookupNetidValues(table, column, netid);
        for (String value : values) {
            // Blank means null, empty or whitespace only. contains is exact and case-sensitive, so
            // "Box" and "box" are different values and both can be stored.
            if (value != null && !value.trim().isEmpty() && !have.contains(value)) {
                // Each row gets its own new Date, with milliseconds kept, bound as a Timestamp.
                write("insert into " + table + " (netid, " + column + ", add_date) values (?, ?, ?)",
                        netid, value, new Date());
                have.add(value);
                logger.info(method + netid + " added " + column + " " + value);
            }
        }
    }

    private void removeNetidValues(String method, String table, String column, String netid,
            Collection<String> values) throws Exception {
        for (String value : values) {
            // One delete per value. The log line is written whether or not a row matched, since
            // the count is not checked, so a value the NetID never had is still logged as removed.
            write("delete from " + table + " where netid = ? and " + column + " = ?", netid, value);
            logger.info(method + netid + " removed " + column + " " + value);
        }
    }

    private void removeAllNetidValues(String method, String table, String netid) throws Exception {
        // Removes every row of the netid in the table; the count is only logged, so zero is not an
        // error.
        int rows = write("delete from " + table + " where netid = ?", netid);
        logger.info(method + netid + " " + rows + " row(s) removed from " + table);
    }

    /** Makes the NetID's values in the table equal the given ones. */
    private void replaceNetidValues(String method, String table, String column, String netid,
            Collection<String> values) throws Exception {
        List<String> have = lookupNetidValues(table, column, netid);
        // drop is what is stored but not wanted. With stored [a, b] and wanted [b, c], a is
        // deleted, c is added, and b is untouched, keeping its add_date.
        List<String> drop = new ArrayList<String>(have);
        drop.removeAll(values);
        // Removal runs first. addNetidValues then reads the table again, so it sees the state
        // after the deletes and adds only what is still missing.
        removeNetidValues(method, table, column, netid, drop);
        addNetidValues(method, table, column, netid, values);
    }

    private static List<String> affiliationTypes(Collection<Affiliation> affiliations) {
        // Keeps the order and any duplicates of the affiliations; addNetidValues and
        // replaceNetidValues deal with repeats later.
        List<String> types = new ArrayList<String>();
        for (Affiliation a : affiliations) {
            types.add(a.getType());
        }
        return types;
    }

    /**
     * Only the netid and affiliation are set on each record; add_date is not carried over from the
     * table.
     */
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
        return toAffiliationRecords(netid, lookupNetidValues("prov_affiliations", "affiliation", netid));
    }

    /** The NetID's current data-of-record affiliations (prov_affiliations_current). */
    public ArrayList<AffiliationRecord> lookupCurrentAffiliations(String netid) throws Exception {
        return toAffiliationRecords(netid, lookupNetidValues("prov_affiliations_current", "affiliation", netid));
    }

    /** The NetID's data-of-record affiliations, as written by writeCurrentDataOfRecordAffiliations. */
    public ArrayList<AffiliationRecord> lookupInternalAffiliations(String netid) throws Exception {
        // Delegates, so both method names read prov_affiliations_current and give identical
        // results.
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
        String method = programName + ".additiveSyncAffiliationsByNetid: ";
        // A netid without a provisioning_master row is refused before anything is written.
        if (queryStrings("select netid from provisioning_master where netid = ?", netid).isEmpty()) {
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
        // Arrays.asList wraps the single value so that the collection-based removal can handle it.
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
        // distinct and the sort give each mapped eduPersonAffiliation value once, alphabetically.
        // A NetID without sticky affiliations gets an empty list.
        return queryStrings("select distinct e.affiliation from edupersonaffiliations e join prov_affiliations p"
                + " on p.affiliation = e.cornelleduprimary where p.netid = ? order by e.affiliation", netid);
    }

    /** The NetID's rows of an entitlement table as Entitlement objects, oldest first. */
    private ArrayList<Entitlement> lookupEntitlementRows(String table, String column, String netid) throws Exception {
        ArrayList<Entitlement> list = new ArrayList<Entitlement>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Same ordering as lookupNetidValues. Here null values are kept, because rows are
            // mapped directly rather than through queryStrings.
            ps = prepare("select " + column + ", add_date from " + table
                    + " where netid = ? order by add_date, " + column, netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                Entitlement e = new Entitlement();
                // Each record gets the netid parameter rather than a column read back from the
                // row.
                e.setNetID(netid);
                e.setEntitlement(rs.getString(1));
                e.setAddDate(toJavaUtilDate(rs.getTimestamp(2)));
                list.add(e);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    public ArrayList<Entitlement> lookupEntitlements(String netid) throws Exception {
        return lookupEntitlementRows("prov_entitlements", "entitlement", netid);
    }

    public ArrayList<Entitlement> lookupEntitlementsOptin(String netid) throws Exception {
        return lookupEntitlementRows("prov_entitlements_optin",
                "entitlement", netid);
    }

    /** The NetID's mail delivery options (prov_maildelivery.mailstore) as Entitlement objects. */
    public ArrayList<Entitlement> lookupMailDelivery(String netid) throws Exception {
        return lookupEntitlementRows("prov_maildelivery", "mailstore", netid);
    }

    /**
     * The NetID's extra (hand-granted) entitlements that are active now: effective date unset or
     * past, expiration date unset or still ahead.
     */
    public List<ExtraEntitlement> lookupActiveExtraEntitlementsByNetid(String netid) throws Exception {
        // One instant is bound twice, so both date tests use the same time. A row expiring exactly
        // now is excluded, and one becoming effective exactly now is included.
        Date now = new Date();
        ArrayList<ExtraEntitlement> list = new ArrayList<ExtraEntitlement>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select entitlement, effective_date, expiration_date, requester, reason,"
                    + " created_by, created_date from extra_entitlements where netid = ?"
                    + " and (effective_date is null or effective_date <= ?)"
                    + " and (expiration_date is null or expiration_date > ?) order by created_date, entitlement",
                    netid, now, now);
            rs = ps.executeQuery();
            while (rs.next()) {
                ExtraEntitlement e = new ExtraEntitlement();
                e.setNetid(netid);
                e.setEntitlement(rs.getString(1));
                e.setEffectiveDate(toJavaUtilDate(rs.getTimestamp(2)));
                e.setExpirationDate(toJavaUtilDate(rs.getTimestamp(3)));
                e.setRequester(rs.getString(4));
                e.setReason(rs.getString(5));
                e.setCreatedBy(rs.getString(6));
                e.setCreatedDate(toJavaUtilDate(rs.getTimestamp(7)));
                // addDate mirrors createdDate, so code that reads Entitlement.getAddDate sees when
                // the grant was created.
                e.setAddDate(e.getCreatedDate());
                list.add(e);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** The NetID's active extra entitlements (see lookupActiveExtraEntitlementsByNetid). */
    public List<Entitlement> lookupExtraEntitlements(String netid) throws Exception {
        // The copy widens List<ExtraEntitlement> to List<Entitlement>, which generics do not allow
        // by plain assignment; the elements are the same objects.
        return new ArrayList<Entitlement>(lookupActiveExtraEntitlementsByNetid(netid));
    }

    /** Stores the extra entitlement, created now by the given NetID. */
    public void insertExtraEntitlement(ExtraEntitlement e, String netidMakingThisRequest) throws Exception {
        String method = programName + ".insertExtraEntitlement: ";
        // created_by is the requesting NetID and created_date is the current time. Any createdBy
        // or createdDate already set on e is ignored.
        write("insert into extra_entitlements (netid, entitlement, effective_date, expiration_date,"
                + " requester, reason, created_by, created_date) values (?, ?, ?, ?, ?, ?, ?, ?)",
                e.getNetID(), e.getEntitlement(), e.getEffectiveDate(), e.getExpirationDate(), e.getRequester(),
                e.getReason(), netidMakingThisRequest, new Date());
        logger.info(method + e);
    }

    /**
     * Deletes every extra_entitlements row of the netid, whether active, expired or not yet
     * effective.
     */
    public void deleteAllExtraPrivsByNetidForTestingOnly(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteAllExtraPrivsByNetidForTestingOnly: ", "extra_entitlements",
                netid);
    }

    /** The entitlements the affiliation (directory type) grants. */
    public List<String> lookupEntitlementsForAffiliation(String affiliation) throws Exception {
        // Null entitlements are dropped by queryStrings. An unknown affiliation gives an empty
        // list.
        return queryStrings("select entitlement from affiliation_entitlements where affiliation = ?"
                + " order by entitlement", affiliation);
    }

    public void addEntitlements(String netid, Collection<String> entitlements) throws Exception {
        addNetidValues(programName + ".addEntitlements: ", "prov_entitlements", "entitlement", netid, entitlements);
    }

    /** Adds every entitlement that the NetID's sticky affiliations grant. */
    public void addAllEntitlements(String netid) throws Exception {
        String method = programName + ".addAllEntitlements: ";
        // Reads the entitlements that the sticky affiliations grant, then adds the missing ones.
        // Entitlements no longer granted stay, because nothing is removed here.
        addNetidValues(method, "prov_entitlements", "entitlement", netid,
                queryStrings("select distinct ae.entitlement from affiliation_entitlements ae join"
                        + " prov_affiliations pa"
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
        String method = programName + ".writeEmailRelatedEntitlementsOptin: ";
        // Only e-mail related opt-ins that are not wanted go into drop. With opt-ins [cmail, box]
        // and wanted [exchange], cmail is removed, box stays, and exchange is added.
        List<String> drop = new ArrayList<String>();
        for (Entitlement e : lookupEntitlementsOptin(netid)) {
            if (e.isEmailRelated() && !entitlements.contains(e.getEntitlement())) {
                drop.add(e.getEntitlement());
            }
        }
        removeNetidValues(method, "prov_entitlements_optin", "entitlement", netid, drop);
        // Every given value is added if missing, including values that are not e-mail related.
        addNetidValues(method, "prov_entitlements_optin", "entitlement", netid, entitlements);
    }

    /** Makes the NetID's mail delivery options equal the given ones. */
    public void writeMailDelivery(String netid, Collection<String> mailDelivery) throws Exception {
        // Same diff as writeEntitlements but on prov_maildelivery's mailstore column: stored
        // values not given are deleted, given values not stored are inserted.
        replaceNetidValues(programName + ".writeMailDelivery: ", "prov_maildelivery", "mailstore", netid,
                mailDelivery);
    }

    public void removeEntitlement(Entitlement e) throws Exception {
        // The entitlement's own netid decides which rows are touched.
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

    /** Stores the contact; a contact key of 0 gets the next key from contact_master_seq. */
    public void writeContactRecord(ContactRecord cr) throws Exception {
        String method = programName + ".writeContactRecord: ";
        // With key 0, nextval is written into the SQL and the key parameter is left out, so the
        // statement has 10 placeholders. With key 42 it has 11, and "42" binds first.
        String key = (cr.getContactKey() == 0) ? "contact_master_seq.nextval" : "?";
        List<Object> values = new ArrayList<Object>();
        if (cr.getContactKey() != 0) {
            // Long values are passed as text because prepare casts anything that is not a Date or
            // Integer to String, and a Long would fail that cast; getParent below is converted the
            // same way.
            values.add(Long.toString(cr.getContactKey()));
        }
        values.addAll(Arrays.asList(cr.getTargetAddress(), cr.getHideFromAddressLists(), cr.getList(),
                Long.toString(cr.getParent()), cr.getCn(), cr.getDisplayName(), cr.getDescription(), cr.getManager(),
                cr.getNotes(), cr.getNetID()));
        write("insert into contact_master (contact_key, target_address, hide_from_address_lists, list,"
                + " parent, cn, display_name, description, manager, notes, netid) values (" + key
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
        logger.info(method + "contact written: " + cr);
    }

    /** Deletes the contacts of the NetID. */
    public void deleteContactRefs(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteContactRefs: ", "contact_master", netid);
    }

    public List<String> lookupContactTargetAddressesByNetid(String netid) throws Exception {
        // Contacts come in contact_key order, and null target addresses are dropped.
        return queryStrings("select target_address from contact_master where netid = ? order by contact_key", netid);
    }

    /** The NetID's AD proxy addresses. */
    public ArrayList<ProxyAddress> getProxyAddresses(String netid) throws Exception {
        ArrayList<ProxyAddress> list = new ArrayList<ProxyAddress>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only primary_flag "Y" marks a primary; null or any other text reads as false.
            ps = prepare("select netid, address, primary_flag from proxy_addresses where netid = ?"
                    + " order by address", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                ProxyAddress pa = new ProxyAddress();
                pa.setNetID(rs.getString(1));
                pa.setAddress(rs.getString(2));
                pa.setPrimary("Y".equals(rs.getString(3)));
                list.add(pa);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** Inserts the proxy addresses; returns true when all were written. */
    public boolean writeProxyAddresses(List<ProxyAddress> addresses) throws Exception {
        // Plain inserts with no check for addresses already stored. An empty list writes nothing
        // and still returns true.
        for (ProxyAddress pa : addresses) {
            write("insert into proxy_addresses (netid, address, primary_flag) values (?, ?, ?)",
                    pa.getNetID(), pa.getAddress(), pa.isPrimary() ? "Y" : "N");
        }
        return true;
    }

    /** Deletes the NetID's proxy addresses; returns true when that worked. */
    public boolean deleteProxyAddresses(String netid) throws Exception {
        // Always true once no exception was thrown; the deleted count is only logged.
        removeAllNetidValues(programName + ".deleteProxyAddresses: ", "proxy_addresses", netid);
        return true;
    }

    /**
     * Group (special mail) accounts changed since the time, given as "yyyyMMdd HH:mm:ss"
     * (Common.TIMESTAMP_FORMAT); all of them when the time is blank.
     */
    public ArrayList<GroupAccount> getGroupAccounts(String lastRunTime) throws Exception {
        // A blank or null time gives the epoch, which selects every row whose last_update is not
        // null. Otherwise the trimmed text is parsed, and a wrong format throws ParseException
        // before any query runs.
        Date since = noNullAndTrim(lastRunTime).isEmpty() ? new Date(0)
                : new SimpleDateFormat(Common.TIMESTAMP_FORMAT).parse(lastRunTime.trim());
        ArrayList<GroupAccount> list = new ArrayList<GroupAccount>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select name, display_name, sponsor, description, primary_address,"
                    + " special_mailbox, state from ga_master where last_update >= ? order by name", since);
            rs = ps.executeQuery();
            while (rs.next()) {
                GroupAccount ga = new GroupAccount();
                ga.setName(rs.getString(1));
                // Every text column except name is trimmed with null turned into "". A null state
                // becomes "A", the same default a new GroupAccount starts with.
                ga.setDisplayName(noNullAndTrim(rs.getString(2)));
                ga.setSponsor(noNullAndTrim(rs.getString(3)));
                ga.setDescription(noNullAndTrim(rs.getString(4)));
                ga.setPrimaryAddress(noNullAndTrim(rs.getString(5)));
                ga.setSpecialMailbox(noNullAndTrim(rs.getString(6)));
                ga.setState(rs.getString(7) == null ? "A" : rs.getString(7));
                list.add(ga);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * Records that the NetID has an account in the outside system (e.g. "cmail").
     * @throws NotFoundException when the NetID has no provisioning_master record
     */
    public void markNetidAsHavingExternalAccount(String netid, String system) throws NotFoundException, Exception {
        String method = programName + ".markNetidAsHavingExternalAccount: ";
        if (queryStrings("select netid from provisioning_master where netid = ?", netid).isEmpty()) {
            throw new NotFoundException(method + "not a netid: " + netid);
        }
        // Checked first, so a repeated call inserts no second row and logs nothing.
        if (!doesNetidHaveExternalAccount(netid, system)) {
            write("insert into external_accounts (netid, system_name, created) values (?, ?, ?)",
                    netid, system, new Date());
            logger.info(method + netid + " has " + system + " account");
        }
    }

    public void markNetidAsNotHavingExternalAccount(String netid, String system) throws Exception {
        String method = programName + ".markNetidAsNotHavingExternalAccount: ";
        // Deletes without checking the count, so marking a NetID that had no account is not an
        // error.
        write("delete from external_accounts where netid = ? and system_name = ?", netid, system);
        logger.info(method + netid + " has no " + system + " account");
    }

    public boolean doesNetidHaveExternalAccount(String netid, String system) throws Exception {
        return !queryStrings("select netid from external_accounts where netid = ? and system_name = ?", netid,
                system).isEmpty();
    }

    public Set<String> lookupNetidsWhoHaveExternalAccount(String system) throws Exception {
        // One entry per NetID however many rows it has; null netids are dropped.
        return new HashSet<String>(queryStrings("select netid from external_accounts where system_name = ?", system));
    }

    /**
     * NetID to cmail data (preferred or else primary name, the custom e-mail alias left of the @
     * for COEA users, the student suppression flag as FERPA flag) for everyone with cmail.
     */
    public Map<String, CmailSyncInfo> lookupCmailSyncInfoOfAllWhoHaveCmail() throws Exception {
        Map<String, CmailSyncInfo> map = new TreeMap<String, CmailSyncInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connect();
            // Both joins are left joins, so a cmail account whose NetID has no provisioning_master
            // or idm_proxy_address row still appears. It then has blank names, no alias and a
            // false FERPA flag.
            ps = connection.prepareStatement("select ea.netid, pm.pref_first_name, pm.pri_first_name,"
                    + " pm.pref_last_name, pm.pri_last_name, pm.mailalternate, pa.primary_type,"
                    + " pm.student_suppress_flag"
                    + " from external_accounts ea left join provisioning_master pm on pm.netid = ea.netid"
                    + " left join idm_proxy_address pa on pa.netid = ea.netid where ea.system_name = 'cmail'");
            rs = ps.executeQuery();
            while (rs.next()) {
                CmailSyncInfo info = new CmailSyncInfo();
                info.setNetid(rs.getString(1));
                // The preferred name is used when it is not blank after trimming, otherwise the
                // primary name; if both are blank the result is "". The family name below follows
                // the same rule.
                info.setGivenName(noNullAndTrim(rs.getString(2)).isEmpty() ? noNullAndTrim(rs.getString(3))
                        : noNullAndTrim(rs.getString(2)));
                info.setFamilyName(noNullAndTrim(rs.getString(4)).isEmpty() ? noNullAndTrim(rs.getString(5))
                        : noNullAndTrim(rs.getString(4)));
                String alternate = noNullAndTrim(rs.getString(6));
                // An alias is added only for COEA users whose mailalternate contains "@". The part
                // before the first "@" is used, so "x@y" gives "x", and a value without "@" adds
                // nothing.
                if (Common.PROXYADDRESS_TYPE_COEA.equals(rs.getString(7)) && alternate.contains("@")) {
                    info.addAliasLeftOfAtSign(alternate.substring(0, alternate.indexOf('@')));
                }
                // Only "Y", in either case, sets the FERPA flag; null or any other value leaves it
                // false.
                info.setFerpaFlag("Y".equalsIgnoreCase(rs.getString(8)));
                // Keyed by netid in a TreeMap, so the result is sorted, and a later row for the
                // same netid replaces an earlier one.
                map.put(info.getNetid(), info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return map;
    }

    /** Records a request to provision cmail for the NetID. */
    public void createCmailProvRecord(String netid, String emplid, String firstName, String lastName,
            String netidMakingThisRequest) throws Exception {
        write("insert into cmail_prov (netid, emplid, first_name,"
                + " last_name, requester, created) values (?, ?, ?, ?, ?, ?)",
                netid, emplid, firstName, lastName, netidMakingThisRequest, new Date());
    }

    /** True when cmail was requested for the NetID (cmail_prov). */
    public boolean isProvisionedForGoogleApps(String netid) throws Exception {
        // Any cmail_prov row counts, whatever its date or requester.
        return !queryStrings("select netid from cmail_prov where netid = ?", netid).isEmpty();
    }

    /** Starts the NetID's Google Apps e-mail state record, state "N" (not set). */
    public void createGoogleAppsEmailStateRecord(String netid, String emplid) throws Exception {
        // The state starts as the literal 'N' in the SQL; setGoogleAppsEmailState later changes it
        // to 'Y'.
        write("insert into google_apps_email_state"
                + " (netid, emplid, state, updated) values (?, ?, 'N', ?)", netid, emplid, new Date());
    }

    /** Sets the NetID's Google Apps e-mail state to "Y". */
    public void setGoogleAppsEmailState(String netid) throws Exception {
        // The count is not checked, so a NetID without a state record stays without one; no row is
        // created here.
        write("update google_apps_email_state set state = 'Y', updated = ? where netid = ?", new Date(), netid);
    }

    public void deleteGoogleAppsEmailStateRecord(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteGoogleAppsEmailStateRecord: ", "google_apps_email_state", netid);
    }

    /**
     * 22 columns; insertNetidAdmHistory assembles exactly 22 values in this order.
     */
    private static final String INSERT_NETIDADM_HISTORY_SQL = "insert into netidadm_history (netid, emplid, effdt,"
            + " action_code, prov_type, term, acad_career, acad_prog, acad_plan, email_address, email_sent,"
            + " postal_sent, addr1, addr2, city, state, postal, country, prov_for_tm, prov_for_email_ac, adtx, requester)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Booleans are stored as "Y" or "N" text, which prepare binds as strings.
     */
    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    /** Address lines 1 and 2, city, state, postal code and country of the address (nulls if none). */
    private static Object[] addressValues(Address a) {
        // No address gives six nulls, so the address columns are stored null and the later values
        // keep their positions.
        if (a == null) {
            return new Object[6];
        }
        return new Object[] { a.getAddr1(), a.getAddr2(), a.get(Address.CITY), a.get(Address.STATE),
                a.get(Address.POSTAL_CODE), a.get(Address.COUNTRY) };
    }

    private void insertNetidAdmHistory(String method, Object[] head, Address address,
            Object[] tail) throws Exception {
        // Slots 0 to 11 take the first twelve head values, netid through postal_sent; slots 12 to
        // 17 take the address, and slots 18 to 21 the four tail values. A shorter head or tail
        // makes arraycopy throw IndexOutOfBoundsException; extra values are ignored.
        Object[] values = new Object[22];
        System.arraycopy(head, 0, values, 0, 12);
        System.arraycopy(addressValues(address), 0, values, 12, 6);
        System.arraycopy(tail, 0, values, 18, 4);
        write(INSERT_NETIDADM_HISTORY_SQL, values);
        // By the head layout, values[3] is the action code and values[0] the netid.
        logger.info(method + "netidadm_history " + values[3] + " entry written for " + values[0]);
    }

    /** Writes the netidadm_history row of a NetID provisioning. */
    public void createNetIdHistoryEntry(NetidProvResult r, String netidMakingThisRequest) throws Exception {
        // With no primary affiliation, prov_type is stored null instead of the call throwing.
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
        // Unlike the NetidProvResult form, effdt comes from the caller. email_sent is "Y" for a
        // non-empty e-mail and postal_sent "Y" for a non-null address, while prov_for_email_ac is
        // always "N".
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
        // Only netid, emplid, type and requester carry data. effdt is now, the action is "SC",
        // every flag is "N", and the address columns are null.
        insertNetidAdmHistory(programName + ".createNetIdHistoryEntryForScramble: ",
                new Object[] { netid, emplid, new Date(), "SC", type, null, null, null, null, null, "N", "N" },
                null, new Object[] { "N", "N", null, netidMakingThisRequest });
    }

    /**
     * Deletes every history row of the netid; zero rows is logged, not an error.
     */
    public void deleteNetIdHistoryEntries(String netid) throws Exception {
        removeAllNetidValues(programName + ".deleteNetIdHistoryEntries: ", "netidadm_history", netid);
    }

    /** The date of the NetID's latest netidadm_history row as "yyyy-MM-dd HH:mm:ss", "" if none. */
    public String lookupNetIdHistoryEntry(String netid) throws Exception {
        // Delegates to the by-netid lookup, so a NetID without history gives "".
        Date d = lookupMostRecentNetidAdmHistoryByNetid(netid);
        return (d == null) ? "" : new SimpleDateFormat(PM_DATE_FORMAT).format(d);
    }

    /** The date of the emplid's latest netidadm_history row, null if none. */
    public Date lookupMostRecentNetidAdmHistoryByEmplid(String emplid) throws Exception {
        // max over no matching rows still returns one row, holding null, so queryTimestamp hands
        // back null rather than finding no row.
        return toJavaUtilDate(queryTimestamp("select max(effdt) from netidadm_history where emplid = ?", emplid));
    }

    /** The date of the NetID's latest netidadm_history row, null if none. */
    public Date lookupMostRecentNetidAdmHistoryByNetid(String netid) throws Exception {
        return toJavaUtilDate(queryTimestamp("select max(effdt) from netidadm_history where netid = ?", netid));
    }

    /** The action code of the NetID's latest netidadm_history row, null if none. */
    public String lookupMostRecentNetidAdmHistoryEventByNetid(String netid) throws Exception {
        // Sorted newest first, and the first non-null code is taken. Rows with the same effdt come
        // back in no defined order.
        List<String> codes = queryStrings("select action_code from netidadm_history where netid = ?"
                + " order by effdt desc", netid);
        return codes.isEmpty() ? null : codes.get(0);
    }

    /** NetID creations (action "C" or "AC") on or after the date, oldest first. */
    public List<NetidAdminHistoryEvent> lookupNewNetidAdmHistorySince(Date since) throws Exception {
        ArrayList<NetidAdminHistoryEvent> list = new ArrayList<NetidAdminHistoryEvent>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The lower bound is inclusive of since, and rows with action codes other than C and
            // AC are skipped.
            ps = prepare("select netid, action_code, effdt from netidadm_history where action_code in"
                    + " ('C', 'AC') and effdt >= ? order by effdt", since);
            rs = ps.executeQuery();
            while (rs.next()) {
                NetidAdminHistoryEvent ev = new NetidAdminHistoryEvent();
                ev.setNetid(rs.getString(1));
                ev.setActionCode(rs.getString(2));
                ev.setEffdt(toJavaUtilDate(rs.getTimestamp(3)));
                list.add(ev);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** Employees whose NetID was created (action "C") in the past days, newest first. */
    public List<RecentlyProvisionedStaffInfo> lookupEmployeesProvisionedInThePastXdays(int days) throws Exception {
        ArrayList<RecentlyProvisionedStaffInfo> list = new ArrayList<RecentlyProvisionedStaffInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The cutoff is now minus days times DAY_MILLIS. days is an int but DAY_MILLIS is
            // long, so the product is long: 30 days is 2,592,000,000 ms, more than an int can
            // hold. The join keeps only NetIDs that still have an employee 'Y' row.
            ps = prepare("select h.netid, h.emplid, pm.pri_first_name, pm.pri_last_name,"
                    + " pm.mailrouting_dt, pm.pri_employee_type, h.effdt, pm.activated_dt, pm.hire_date"
                    + " from netidadm_history h join provisioning_master pm on pm.netid = h.netid where"
                    + " h.action_code = 'C' and h.effdt >= ? and pm.employee = 'Y' order by h.effdt desc",
                    new Date(System.currentTimeMillis() - days * DAY_MILLIS));
            rs = ps.executeQuery();
            while (rs.next()) {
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
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** Logs a NetID activation now, with how it was done (the method may be null). */
    public void createNetIdActivationLogEntry(String netid, boolean secQuestionsSet, NetidActivationMethod how)
            throws Exception {
        String method = programName + ".createNetIdActivationLogEntry: ";
        // The enum name, "AC" or "KBA", is stored, and a null method stores null.
        // sec_questions_set is "Y" or "N".
        write("insert into netid_activation_log (netid, effdt, sec_questions_set, activation_method)"
                + " values (?, ?, ?, ?)", netid, new Date(), yn(secQuestionsSet), (how == null) ? null : how.name());
        logger.info(method + netid + " activation logged (method " + how + ")");
    }

    /** Older form: the third argument tells whether the NetID was activated by KBA. */
    public void createNetIdActivationLogEntry(String netid, boolean secQuestionsSet, boolean byKba) throws Exception {
        // false maps to a null method, not to AC, so this form can log KBA or nothing.
        createNetIdActivationLogEntry(netid, secQuestionsSet, byKba ? NetidActivationMethod.KBA : null);
    }

    /** The time of the NetID's latest activation, null if never. */
    public Date lookupNetidActivation(String netid) throws Exception {
        // max over the whole log, so repeated activations give the most recent one.
        return toJavaUtilDate(queryTimestamp("select max(effdt) from netid_activation_log where netid = ?", netid));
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
        // Same formatting as lookupNetIdHistoryEntry, so both dates read alike.
        return (d == null) ? "" : new SimpleDateFormat(PM_DATE_FORMAT).format(d);
    }

    public boolean hasActivatedNetidSince(String netid, Date since) throws Exception {
        // effdt >= since is inclusive. A null since binds as a null string, and a comparison with
        // null matches no row, so the answer is then false.
        return !queryStrings("select netid from netid_activation_log where netid = ? and effdt >= ?", netid,
                since).isEmpty();
    }

    /** True when the NetID was activated in summer or fall 2010 (May through December). */
    public boolean isActivatedFallOrSummer2010(String netid) throws Exception {
        // Both GregorianCalendar dates use Calendar month constants, which count from zero, and
        // the JVM's default time zone. The lower bound is inclusive and the upper exclusive.
        return !queryStrings("select netid from netid_activation_log where netid = ? and effdt >= ?"
                + " and effdt < ?", netid,
                new GregorianCalendar(2010, Calendar.MAY, 1).getTime(),
                new GregorianCalendar(2011, Calendar.JANUARY, 1).getTime()).isEmpty();
    }

    /**
     * When the NetID's Kerberos password was last changed.
     * @throws NotFoundException when there is no alias_pw_change row
     */
    public Date getKdcPwChangeDate(String netid) throws NotFoundException, Exception {
        String method = programName + ".getKdcPwChangeDate: ";
        // With several rows, the first one the driver returns is used. A null pw_change_date is
        // treated the same as no row.
        Date d = toJavaUtilDate(queryTimestamp("select pw_change_date from alias_pw_change where netid = ?", netid));
        if (d == null) {
            throw new NotFoundException(method + "no password change date for " + netid);
        }
        return d;
    }

    public void updateLastPasswordChangeDateByNetid(String netid) throws Exception {
        // Uses new Date() rather than now(), so milliseconds are kept.
        updateLastPasswordChangeDateByNetid(netid, new Date());
    }

    public void updateLastPasswordChangeDateByNetid(String netid, Date when) throws Exception {
        // Updates first and inserts only when no row exists, so each NetID keeps a single
        // alias_pw_change row.
        if (write("update alias_pw_change set pw_change_date = ? where netid = ?", when, netid) == 0) {
            write("insert into alias_pw_change (netid, pw_change_date) values (?, ?)", netid, when);
        }
    }

    /**
     * Makes the netid eligible for activation through the identity provider with the given
     * external id. Enabling the same netid, external id and provider again (for another admit
     * term) updates that one row rather than adding a second.
     */
    public void enableForShibNetidActivation(String netid, String emplid,
            String externalId, ShibNetidActivationIdentityProvider idp,
            String admitTerm) throws Exception {
        String method = programName + ".enableForShibNetidActivation: ";
        // A row is identified by netid, external id and vendor; a match is refreshed with the new
        // emplid, term and created time. Refreshing created matters because eligibility is judged
        // by activations at or after it, so a NetID activated before re-enabling counts as not
        // activated again.
        int rows = write("update shib_netid_activ set emplid = ?, admit_term = ?, created = ? "
                + "where netid = ? and external_shib_id = ? and vendor_id = ?",
                emplid, admitTerm, now(), netid, externalId, idp.getId());
        if (rows == 0) {
            write("insert into shib_netid_activ (netid, emplid, external_shib_id, vendor_id, "
                    + "admit_term, created) values (?, ?, ?, ?, ?, ?)",
                    netid, emplid, externalId, idp.getId(), admitTerm, now());
        }
        logger.info(method + netid + " enabled for activation via " + idp.getId() + " id " + externalId);
    }

    /**
     * @throws NotFoundException no netid is enabled for this external id
     * @throws MultipleRecordsException several netids are enabled for it
     * @throws AlreadyActivatedException the netid was activated after it was enabled
     */
    public String lookupNetidByShibExternalIdForActivation(String externalId,
            ShibNetidActivationIdentityProvider idp)
            throws NotFoundException, MultipleRecordsException, AlreadyActivatedException, Exception {
        // Rows come oldest first, so the last one is the most recent enablement for this id at
        // this vendor.
        ArrayList<ShibNetidActivationInfo> rows = lookupShibInfos(SHIB_INFO_SELECT
                + "where a.external_shib_id = ? and a.vendor_id = ? order by a.created, a.netid", externalId,
                idp.getId());
        if (rows.isEmpty()) {
            throw new NotFoundException("No netid enabled for activation via " + idp.getId() + " id " + externalId);
        }
        // Several rows for one netid are allowed, since re-enabling adds them; only distinct
        // netids matter. Rows (n, t1) and (n, t2) give the single netid n.
        Set<String> netids = new HashSet<String>();
        for (ShibNetidActivationInfo info : rows) {
            netids.add(info.getNetid());
        }
        if (netids.size() > 1) {
            throw new MultipleRecordsException("Several netids " + netids + " enabled for activation via "
                    + idp.getId() + " id " + externalId);
        }
        // The latest enablement is the reference. With enablements at t1 and t2 and an activation
        // between them, no activation exists at or after t2, so the netid is returned.
        ShibNetidActivationInfo info = rows.get(rows.size() - 1);
        if (hasActivatedNetidSince(info.getNetid(), info.getCreated())) {
            throw new AlreadyActivatedException(info.getNetid() + " was activated after being enabled on "
                    + info.getCreated());
        }
        return info.getNetid();
    }

    /**
     * @throws NotFoundException the netid is not enabled
     * @throws MultipleRecordsException it is enabled under several external ids
     * @throws AlreadyActivatedException it was activated after it was enabled
     */
    public ShibNetidActivationInfo lookupShibActivationEligibilityByNetid(String netid)
            throws NotFoundException, MultipleRecordsException, AlreadyActivatedException, Exception {
        ArrayList<ShibNetidActivationInfo> rows = lookupShibInfos(SHIB_INFO_SELECT
                + "where a.netid = ? order by a.created", netid);
        if (rows.isEmpty()) {
            throw new NotFoundException(netid + " is not enabled for shibboleth activation");
        }
        // Vendor id and external id are joined with a space, so the same external id under two
        // vendors counts twice. getVendor never returns null here, because lookupShibInfos always
        // builds one, though its fields may be null.
        Set<String> externalIds = new HashSet<String>();
        for (ShibNetidActivationInfo info : rows) {
            externalIds.add(info.getVendor().getId() + " " + info.getExternalId());
        }
        if (externalIds.size() > 1) {
            throw new MultipleRecordsException(netid + " is enabled under several external ids: " + externalIds);
        }
        // As in the external-id lookup, the latest enablement's created time decides whether a
        // later activation exists.
        ShibNetidActivationInfo info = rows.get(rows.size() - 1);
        if (hasActivatedNetidSince(netid, info.getCreated())) {
            throw new AlreadyActivatedException(netid + " was activated after being enabled on " + info.getCreated());
        }
        return info;
    }

    public void deleteAllShibActivationEligibilityByNetid(String netid) throws Exception {
        // Removes every enablement of the netid, for all vendors and terms; a netid with none is
        // not an error.
        write("delete from shib_netid_activ where netid = ?", netid);
    }

    /**
     * Netids enabled for the admit term on or before the given date that have not been activated
     * since they were enabled.
     */
    public List<ShibNetidActivationInfo> lookupShibInfoOfStudentsWhoHaventActivatedProvdForTermSince(
            String term, Date enabledOnOrBefore) throws Exception {
        // The subquery keeps a row only when the activation log has no entry at or after that
        // row's created time, the test hasActivatedNetidSince makes for one netid. created <=
        // enabledOnOrBefore is inclusive.
        return lookupShibInfos(SHIB_INFO_SELECT + "where a.admit_term = ? and a.created <= ? "
                + "and not exists (select 1 from netid_activation_log l where l.netid = a.netid "
                + "and l.effdt >= a.created) order by a.netid", term, enabledOnOrBefore);
    }

    public void recordShibNetidAuthentcation(String netid, String externalId,
            ShibNetidActivationIdentityProvider idp) throws Exception {
        // created is now(), the current second; nothing is checked against the activation table.
        write("insert into shib_netid_activ_authns (netid, external_shib_id, "
                + "vendor_id, created) values (?, ?, ?, ?)", netid, externalId, idp.getId(), now());
    }

    /**
     * @return the netid's authentications, oldest first; empty when there are none
     */
    public List<ShibNetidAcAuthenticationInfo> lookupShibNetidAcAuthenticationHistory(String netid) throws Exception {
        ArrayList<ShibNetidAcAuthenticationInfo> list = new ArrayList<ShibNetidAcAuthenticationInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The left join keeps authentications whose vendor has no vendor row; their provider
            // then has the vendor id but a null entity ID and URL.
            ps = prepare("select a.netid, a.external_shib_id, a.created, a.vendor_id, v.entity_ID,"
                    + " v.activateURL from shib_netid_activ_authns a left join shib_netid_activ_vendor v"
                    + " on v.id = a.vendor_id where a.netid = ? order by a.created", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                ShibNetidAcAuthenticationInfo info = new ShibNetidAcAuthenticationInfo();
                info.setNetid(rs.getString(1));
                info.setExternalId(rs.getString(2));
                info.setCreated(toJavaUtilDate(rs.getTimestamp(3)));
                info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(4),
                rs.getString(5), rs.getString(6)));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * @throws NotFoundException no active identity provider has this id
     */
    public ShibNetidActivationIdentityProvider lookupShibIdentityProviderInfoById(String id)
            throws NotFoundException, Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only providers in state "A" are found; an inactive provider raises
            // NotFoundException, just as an unknown id does.
            ps = prepare("select id, entity_ID, activateURL from shib_netid_activ_vendor where id = ? and state = ?",
                    id, "A");
            rs = ps.executeQuery();
            if (rs.next()) {
                // The finally block still closes the statement after this provider has been built
                // and returned.
                return new ShibNetidActivationIdentityProvider(rs.getString(1), rs.getString(2), rs.getString(3));
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        throw new NotFoundException("No active shibboleth identity provider with id " + id);
    }

    /**
     * The student's external id at an active identity provider, from PeopleSoft's external
     * system table (external_system = the provider's id). Only continuing-education summer
     * students on the shibboleth plans and grad students outside continuing education qualify.
     * @throws NotFoundException the student does not qualify or has no external id
     * @throws MultipleRecordsException the student has several external ids
     */
    public ShibNetidActivationInfo lookupShibNetidActivtionInfoFromPeoplesoft(PersonInfo pi,
            String admitTerm) throws NotFoundException, MultipleRecordsException, Exception {
        // Rejected before any query when the person is in neither group. The message carries
        // career, program and plan for diagnosis.
        if (!pi.isContinuingEdShibStudent() && !pi.isNonContinuingEdGradStudent()) {
            throw new NotFoundException("Not a student in a program which makes use of shibboleth activation: "
                    + pi.getEmplid() + " " + pi.get(PersonInfo.ACAD_CAREER) + " "
                    + pi.get(PersonInfo.ACAD_PROG) + " " + pi.get(PersonInfo.ACAD_PLAN));
        }
        ArrayList<ShibNetidActivationInfo> rows = new ArrayList<ShibNetidActivationInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The provider's id also serves as the PeopleSoft external_system code. distinct
            // collapses repeated id and provider pairs, so only different external ids count as
            // several.
            ps = prepare("select distinct b.external_system_id, v.id, v.entity_ID, v.activateURL "
                    + "from ps_external_system b, shib_netid_activ_vendor v where b.emplid = ? "
                    + "and b.external_system = v.id and v.state = ? order by b.external_system_id",
                    pi.getEmplid(), "A");
            rs = ps.executeQuery();
            while (rs.next()) {
                ShibNetidActivationInfo info = new ShibNetidActivationInfo();
                info.setEmplid(pi.getEmplid());
                // created is never set on these objects, unlike those read from shib_netid_activ.
                info.setNetid(pi.getNetid());
                info.setAdmitTerm(admitTerm);
                info.setExternalId(rs.getString(1));
                info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(2), rs.getString(3),
                        rs.getString(4)));
                rows.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        // Exactly one row is required: none raises NotFoundException, and two or more raise
        // MultipleRecordsException with the count.
        if (rows.isEmpty()) {
            throw new NotFoundException("No shibboleth activation external id in PeopleSoft for emplid "
                    + pi.getEmplid());
        }
        if (rows.size() > 1) {
            throw new MultipleRecordsException(rows.size() + " shibboleth activation external ids in"
                    + " PeopleSoft for emplid "
                    + pi.getEmplid());
        }
        return rows.get(0);
    }

    /**
     * Makes the netid eligible for activation with the applicant id. Enabling the same netid and
     * applicant id again (for another admit term) updates that one row.
     */
    public void enableForApplidNetidActivation(String netid, String emplid,
            String applid, String admitTerm) throws Exception {
        String method = programName + ".enableForApplidNetidActivation: ";
        // A row is identified by netid and applicant id. Refreshing created resets the activation
        // reference, as in enableForShibNetidActivation.
        int rows = write("update applid_netid_activ set emplid = ?, admit_term = ?, created = ? "
                + "where netid = ? and applid = ?", emplid, admitTerm, now(), netid, applid);
        if (rows == 0) {
            write("insert into applid_netid_activ (netid, emplid, applid, "
                    + "admit_term, created) values (?, ?, ?, ?, ?)", netid, emplid, applid, admitTerm, now());
        }
        logger.info(method + netid + " enabled for activation with applicant id " + applid);
    }

    /**
     * @throws NotFoundException no netid is enabled for this applicant id
     * @throws AlreadyActivatedException the netid was activated after it was enabled
     */
    public String lookupNetidByApplidForActivation(String applid)
            throws NotFoundException, AlreadyActivatedException, Exception {
        // Several netids under one applicant id are not rejected here; the netid of the latest
        // enablement is checked and returned.
        ArrayList<ApplidNetidActivationInfo> rows = lookupApplidInfos(APPLID_INFO_SELECT
                + "where applid = ? order by created", applid);
        if (rows.isEmpty()) {
            throw new NotFoundException("No netid enabled for activation with applicant id " + applid);
        }
        ApplidNetidActivationInfo info = rows.get(rows.size() - 1);
        if (hasActivatedNetidSince(info.getNetid(), info.getCreated())) {
            throw new AlreadyActivatedException(info.getNetid() + " was activated after being enabled on "
                    + info.getCreated());
        }
        return info.getNetid();
    }

    /**
     * @throws NotFoundException the netid is not enabled
     * @throws AlreadyActivatedException it was activated after it was enabled
     */
    public ApplidNetidActivationInfo lookupApplidActivationEligibilityByNetid(String netid)
            throws NotFoundException, AlreadyActivatedException, Exception {
        // Oldest first, so the last row is the netid's most recent enablement across applicant
        // ids.
        ArrayList<ApplidNetidActivationInfo> rows = lookupApplidInfos(APPLID_INFO_SELECT
                + "where netid = ? order by created", netid);
        if (rows.isEmpty()) {
            throw new NotFoundException(netid + " is not enabled for applicant id activation");
        }
        ApplidNetidActivationInfo info = rows.get(rows.size() - 1);
        if (hasActivatedNetidSince(netid, info.getCreated())) {
            throw new AlreadyActivatedException(netid + " was activated after being enabled on " + info.getCreated());
        }
        return info;
    }

    public List<ApplidNetidActivationInfo> lookupApplidInfoOfStudentsWhoHaventActivatedProvdForTermSince(
            String term, Date enabledOnOrBefore) throws Exception {
        // APPLID_INFO_SELECT ends with the table name and a space, so the "a" added here becomes
        // the alias the subquery refers to.
        return lookupApplidInfos(APPLID_INFO_SELECT + "a where a.admit_term = ? and a.created <= ? "
                + "and not exists (select 1 from netid_activation_log l where l.netid = a.netid "
                + "and l.effdt >= a.created) order by a.netid", term, enabledOnOrBefore);
    }

    public void recordApplidNetidAuthentcation(String netid, String applid) throws Exception {
        // created is now(); this only records the authentication and changes no eligibility.
        write("insert into applid_netid_activ_authns (netid, applid, created) "
                + "values (?, ?, ?)", netid, applid, now());
    }

    /**
     * @return the netid's authentications, oldest first; empty when there are none
     */
    public List<ApplidNetidAcAuthenticationInfo> lookupApplidNetidAcAuthenticationHistory(String netid)
            throws Exception {
        ArrayList<ApplidNetidAcAuthenticationInfo> list = new ArrayList<ApplidNetidAcAuthenticationInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select netid, applid, created from applid_netid_activ_authns where netid = ?"
                    + " order by created", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                ApplidNetidAcAuthenticationInfo info = new ApplidNetidAcAuthenticationInfo();
                info.setNetid(rs.getString(1));
                info.setApplid(rs.getString(2));
                info.setCreated(toJavaUtilDate(rs.getTimestamp(3)));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * Ends with a space and has no where clause, so callers append theirs. The left join leaves
     * entity ID and URL null for vendor ids with no vendor row.
     */
    private static final String SHIB_INFO_SELECT = "select a.netid, a.emplid, a.external_shib_id, "
            + "a.admit_term, a.created, a.vendor_id, v.entity_ID, v.activateURL from shib_netid_activ a "
            + "left join shib_netid_activ_vendor v on v.id = a.vendor_id ";

    private ArrayList<ShibNetidActivationInfo> lookupShibInfos(String sql, Object... values) throws Exception {
        ArrayList<ShibNetidActivationInfo> list = new ArrayList<ShibNetidActivationInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // prepare binds values in order, so the placeholders in the appended clause must match
            // them one for one.
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                ShibNetidActivationInfo info = new ShibNetidActivationInfo();
                info.setNetid(rs.getString(1));
                info.setEmplid(rs.getString(2));
                info.setExternalId(rs.getString(3));
                info.setAdmitTerm(rs.getString(4));
                info.setCreated(toJavaUtilDate(rs.getTimestamp(5)));
                info.setVendor(new ShibNetidActivationIdentityProvider(rs.getString(6), rs.getString(7),
                        rs.getString(8)));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    private static final String APPLID_INFO_SELECT =
            "select netid, emplid, applid, admit_term, created from applid_netid_activ ";

    private ArrayList<ApplidNetidActivationInfo> lookupApplidInfos(String sql, Object... values) throws Exception {
        ArrayList<ApplidNetidActivationInfo> list = new ArrayList<ApplidNetidActivationInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                ApplidNetidActivationInfo info = new ApplidNetidActivationInfo();
                info.setNetid(rs.getString(1));
                info.setEmplid(rs.getString(2));
                info.setApplid(rs.getString(3));
                info.setAdmitTerm(rs.getString(4));
                info.setCreated(toJavaUtilDate(rs.getTimestamp(5)));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * @param appIdOnly true when the netid exists only as the applicant's placeholder
     */
    public void createAppIdMapEntry(String appId, String empId, String netId,
            boolean appIdOnly) throws Exception {
        // seq_num comes from applid_map_seq inside the SQL. create_ts and update_ts both start at
        // now(), and appIdOnly is stored as "Y" or "N".
        write("insert into applid_map (seq_num, create_ts, appid, emplid, netid, "
                + "appid_only, update_ts) values (applid_map_seq.nextval, ?, ?, ?, ?, ?, ?)",
                now(), appId, empId, netId, appIdOnly ? "Y" : "N", now());
    }

    /**
     * @throws NotFoundException the applicant id is not in the map
     */
    public AppIdMapInfo lookupAppIdMapInfoByAppId(String appId) throws NotFoundException, Exception {
        // seq_num desc puts the newest entry first when an applicant id was mapped more than once.
        ArrayList<AppIdMapInfo> rows = lookupAppIdMapInfos(APPID_MAP_SELECT + "where appid = ? "
                + "order by seq_num desc", appId);
        if (rows.isEmpty()) {
            throw new NotFoundException("Applicant id " + appId + " not found in the applicant id map");
        }
        return rows.get(0);
    }

    /**
     * @throws NotFoundException the netid is not in the map
     */
    public AppIdMapInfo lookupAppIdMapInfoByNetId(String netId) throws NotFoundException, Exception {
        ArrayList<AppIdMapInfo> rows = lookupAppIdMapInfos(APPID_MAP_SELECT + "where netid = ? "
                + "order by seq_num desc", netId);
        if (rows.isEmpty()) {
            throw new NotFoundException("NetID " + netId + " not found in the applicant id map");
        }
        return rows.get(0);
    }

    /** Marks the applicant id's entry as a permanent netid (no longer applicant-id only). */
    public void updateAppIdMapByAppId(String appId) throws Exception {
        // Every entry with the applicant id is changed. The count is not checked, so an unknown id
        // changes nothing and raises nothing.
        write("update applid_map set appid_only = ?, update_ts = ? where appid = ?",
                "N", now(), appId);
    }

    /**
     * Marks the netid's entry as a permanent netid (no longer applicant-id only).
     * @return the number of entries updated
     */
    public int updateAppIdMapByNetId(String netId) throws Exception {
        // Returns the count so the caller can tell whether the netid was in the map at all.
        return write("update applid_map set appid_only = ?, update_ts = ? where netid = ?",
                "N", now(), netId);
    }

    /** Undoes updateAppIdMapByNetId: the netid's entry is applicant-id only again. */
    public void resetAppIdMapByNetId(String netId) throws Exception {
        // Touches every entry of the netid, as updateAppIdMapByNetId does, and stamps update_ts.
        write("update applid_map set appid_only = ?, update_ts = ? where netid = ?",
                "Y", now(), netId);
    }

    /** Deletes the map entries of the netid. */
    public void deleteAppMapIdEntry(String netId) throws Exception {
        write("delete from applid_map where netid = ?", netId);
    }

    public void createAppIdHistoryEntry(String appId, String empId, String email,
            String netIdMakingThisRequest) throws Exception {
        // created is now(); lookupAppIdHistoryTs and lookupAppIdByEmail read these rows.
        write("insert into applidadm_history (applid, emplid, email, admin_netid, created) "
                + "values (?, ?, ?, ?, ?)", appId, empId, email, netIdMakingThisRequest, now());
    }

    public void deleteAppIdHistoryEntries(String appId) throws Exception {
        write("delete from applidadm_history where applid = ?", appId);
    }

    /** @return when the applicant id was last provisioned, or null if never */
    public Timestamp lookupAppIdHistoryTs(String appId) throws Exception {
        // max over no rows is one null row, so the result is null when the id was never
        // provisioned.
        return queryTimestamp("select max(created) from applidadm_history where applid = ?", appId);
    }

    public void createAppIdActivationHistoryEntry(String appId) throws Exception {
        // Each activation adds a row, and lookupAppIdActivationTs reads the latest.
        write("insert into applid_activation_history (applid, activated) values (?, ?)", appId, now());
    }

    /** @return when the applicant id was last activated, or null if never */
    public Timestamp lookupAppIdActivationTs(String appId) throws Exception {
        return queryTimestamp("select max(activated) from applid_activation_history where applid = ?", appId);
    }

    /**
     * @return the applicant id most recently provisioned with this e-mail address
     * @throws NotFoundException none was
     */
    public String lookupAppIdByEmail(String email) throws NotFoundException, Exception {
        // lower on both sides makes the e-mail match case-insensitive, and created desc picks the
        // latest provisioning.
        ArrayList<String> rows = queryStrings("select applid from applidadm_history "
                + "where lower(email) = lower(?) order by created desc", email);
        if (rows.isEmpty()) {
            throw new NotFoundException("No applicant id provisioned with e-mail " + email);
        }
        return rows.get(0);
    }

    /**
     * @return the applicant id (PeopleSoft external system "AD") of the person with this e-mail
     * @throws NotFoundException PeopleSoft has none
     */
    public String lookupAppIdByEmailPs(String email) throws NotFoundException, Exception {
        // The external system code "AD" selects applicant ids. If there are several, the lowest
        // external_system_id in sort order is returned.
        ArrayList<String> rows = queryStrings("select b.external_system_id "
                + "from ps_email_addresses a, ps_external_system b where lower(a.email_addr) = lower(?) "
                + "and b.emplid = a.emplid and b.external_system = ? order by b.external_system_id", email, "AD");
        if (rows.isEmpty()) {
            throw new NotFoundException("No applicant id in PeopleSoft for e-mail " + email);
        }
        return rows.get(0);
    }

    private static final String APPID_MAP_SELECT =
            "select seq_num, create_ts, appid, emplid, netid, appid_only, update_ts from applid_map ";

    private ArrayList<AppIdMapInfo> lookupAppIdMapInfos(String sql, Object... values) throws Exception {
        ArrayList<AppIdMapInfo> list = new ArrayList<AppIdMapInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                AppIdMapInfo info = new AppIdMapInfo();
                // getInt turns a null seq_num into 0, and appid_only keeps its "Y" or "N" text.
                info.setSeqNum(rs.getInt(1));
                info.setCreateTs(rs.getTimestamp(2));
                info.setAppId(rs.getString(3));
                info.setEmpId(rs.getString(4));
                info.setNetId(rs.getString(5));
                info.setAppIdOnly(rs.getString(6));
                info.setUpdateTs(rs.getTimestamp(7));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * @return emplids of students admitted for the term with an active program who have not been
     *         provisioned for it yet (no emplid_provisioned_for_term row)
     */
    public ArrayList<String> lookupNewStudentList(String term) throws Exception {
        // term is bound twice, once for admit_term and once for the provisioned-for-term check, so
        // an emplid provisioned only for another term still qualifies.
        return queryStrings("select distinct emplid from ps_acad_prog p where admit_term = ? "
                + "and prog_status = ? and not exists (select 1 from emplid_provisioned_for_term e "
                + "where e.emplid = p.emplid and e.term = ?) order by emplid", term, "AC", term);
    }

    /** @return every term (strm) with its label */
    public HashMap<String, String> lookupTerms() throws Exception {
        HashMap<String, String> terms = new HashMap<String, String>();
        // Grouped by strm, so each term appears once, and max(descr) picks one label when rows
        // disagree. The HashMap has no order, and the begin and end dates are read but not kept.
        for (TermInfo term : lookupTermInfos("select strm, max(descr), min(term_begin_dt), "
                + "max(term_end_dt) from ps_term_tbl group by strm")) {
            terms.put(term.getStrm(), term.getLabel());
        }
        return terms;
    }

    /** @return the terms that ended within the last year or begin within the next, by strm */
    public ArrayList<TermInfo> lookupRecentTermList() throws Exception {
        long now = System.currentTimeMillis();
        // 365L keeps the product long: 365 days is 31,536,000,000 ms. A term is kept when it ends
        // on or after a year ago and begins on or before a year from now, so running terms and
        // terms starting within the year all count.
        long year = 365L * DAY_MILLIS;
        return lookupTermInfos("select strm, max(descr), min(term_begin_dt), max(term_end_dt) "
                + "from ps_term_tbl group by strm having max(term_end_dt) >= ? and min(term_begin_dt) <= ? "
                + "order by strm", new Date(now - year), new Date(now + year));
    }

    /**
     * @return the admit type of the person's latest undergraduate application
     * @throws NotFoundException the person has no undergraduate application
     */
    public String lookupUndergradAdmitTypeByEmplid(String emplid) throws NotFoundException, Exception {
        // adm_appl_nbr desc takes the highest application number as the latest. A null admit_type
        // is dropped by queryStrings, so an older application's type can come back instead.
        ArrayList<String> rows = queryStrings("select admit_type from ps_adm_appl_data "
                + "where emplid = ? and acad_career = ? order by adm_appl_nbr desc", emplid, "UG");
        if (rows.isEmpty()) {
            throw new NotFoundException("No undergraduate application for emplid " + emplid);
        }
        return rows.get(0);
    }

    public void createEmpIdProvForTermEntry(String emplid, String term, String netid) throws Exception {
        // created is now(); lookupNewStudentList skips emplids that have a row for the term.
        write("insert into emplid_provisioned_for_term (emplid, term, netid, created) "
                + "values (?, ?, ?, ?)", emplid, term, netid, now());
    }

    /** @return the term the netid was last provisioned for; term and date are "" if never */
    public ProvTermInfo lookupEmpIdProvForTermEntry(String netid) throws Exception {
        ProvTermInfo info = new ProvTermInfo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // created desc puts the newest row first, and only that row is read.
            ps = prepare("select term, created from emplid_provisioned_for_term where netid = ?"
                    + " order by created desc", netid);
            rs = ps.executeQuery();
            if (rs.next()) {
                info.setTerm(rs.getString(1));
                // String.valueOf uses the Timestamp's own toString form, with fractional seconds,
                // not PM_DATE_FORMAT.
                info.setDate(String.valueOf(rs.getTimestamp(2)));
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return info;
    }

    public void deleteEmpIdProvForTermEntries(String netid) throws Exception {
        write("delete from emplid_provisioned_for_term where netid = ?", netid);
    }

    /**
     * Reloads alumni_ps with everyone PeopleSoft shows with a conferred degree.
     * @return the number of alumni now in the table
     */
    public int refreshAlumniPS() throws Exception {
        // The table is emptied first, so emplids no longer found in ps_acad_degr drop out of it.
        write("delete from alumni_ps");
        write("insert into alumni_ps (emplid) select distinct emplid from ps_acad_degr");
        // count(*) always returns exactly one row, so get(0) exists. The count comes back as text
        // and is parsed.
        return Integer.parseInt(queryStrings("select count(*) from alumni_ps").get(0));
    }

    /**
     * Reloads students_curr_ps with everyone PeopleSoft shows in an active program.
     * @return the number of students now in the table
     */
    public int refreshStudentsCurrentPS() throws Exception {
        write("delete from students_curr_ps");
        // Same reload pattern as refreshAlumniPS, keeping only emplids with a program status of
        // "AC".
        write("insert into students_curr_ps (emplid) select distinct emplid "
                + "from ps_acad_prog where prog_status = ?", "AC");
        return Integer.parseInt(queryStrings("select count(*) from students_curr_ps").get(0));
    }

    /** @return emplids of associates whose netid has not been activated */
    public ArrayList<String> lookupNewAssociateList() throws Exception {
        // Associates are recognized by dir_type alone, and a null activated_dt marks a netid that
        // was never activated.
        return queryStrings("select emplid from provisioning_master where dir_type = ? "
                + "and activated_dt is null order by emplid", Common.TYPE_ASSOCIATE);
    }

    /** @return emplids of all associates */
    public ArrayList<String> lookupAssociatesAll() throws Exception {
        return queryStrings("select emplid from provisioning_master where dir_type = ? order by emplid",
                Common.TYPE_ASSOCIATE);
    }

    /**
     * @return students given text-message activation ten to eleven days ago who have not
     *         activated since
     */
    public Set<String> lookupTenDayFolksFromTmDb() throws Exception {
        long now = System.currentTimeMillis();
        // The window is (now - 11 days, now - 10 days]. A message created exactly ten days ago
        // counts, one created exactly eleven days ago does not. A netid activated at or after its
        // message's created time is left out.
        return new HashSet<String>(queryStrings("select distinct t.netid from text_message t "
                + "where t.phone_type = ? and t.created > ? and t.created <= ? and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                TextMessageDB.STUDENT_PHONE_CODE, new Date(now - 11 * DAY_MILLIS), new Date(now - 10 * DAY_MILLIS)));
    }

    /**
     * @return students provisioned for the term who were sent text messages at an Indian (+91)
     *         number and have not activated since
     */
    public Set<String> lookupStudentsWithIndianPhoneNumbersWhoFailedToTmActivateByTerm(String term) throws Exception {
        // The stored number must match one of the two LIKE prefix patterns. The history table is
        // joined by netid only, not to a particular message, so any stored number of the netid can
        // qualify it.
        return new HashSet<String>(queryStrings("select distinct t.netid from text_message t, "
                + "emplid_provisioned_for_term e, text_message_history h where e.term = ? "
                + "and t.netid = e.netid and t.phone_type = ? and h.netid = t.netid "
                + "and (h.phone_num like ? or h.phone_num like ?) and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                term, TextMessageDB.STUDENT_PHONE_CODE, "+91%", "91 %"));
    }

    private ArrayList<TermInfo> lookupTermInfos(String sql, Object... values) throws Exception {
        ArrayList<TermInfo> list = new ArrayList<TermInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                TermInfo term = new TermInfo();
                // The label is the grouped max(descr), and the dates are the earliest begin and
                // latest end of the strm.
                term.setStrm(rs.getString(1));
                term.setLabel(rs.getString(2));
                term.setBeginDate(rs.getTimestamp(3));
                term.setEndDate(rs.getTimestamp(4));
                list.add(term);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** @param postalHistoryType FB, SF, BA or MQ */
    public void createStudentPostalQEntry(String netid, String term,
            String postalHistoryType, String netidMakingThisRequest) throws Exception {
        // Student entries carry a term and no letter name; employee and sponsored-NetID entries
        // carry a letter name and no term.
        createPostalQEntry(programName + ".createStudentPostalQEntry: ", netid, term, null,
                postalHistoryType, PROV_AS_STUDENT, netidMakingThisRequest);
    }

    public void createEmployeePostalQEntry(String netid, String whichLetter,
            String postalHistoryType, String netidMakingThisRequest) throws Exception {
        createPostalQEntry(programName + ".createEmployeePostalQEntry: ", netid, null, whichLetter,
                postalHistoryType, PROV_AS_EMPLOYEE, netidMakingThisRequest);
    }

    public void createSponsoredNetidPostalQEntry(String netid, String postalHistoryType,
            String netidMakingThisRequest) throws Exception {
        createPostalQEntry(programName + ".createSponsoredNetidPostalQEntry: ", netid, null,
                SPONSORED_NETID_LETTER, postalHistoryType, PROV_AS_SPONSORED_NETID,
                netidMakingThisRequest);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQAll() throws Exception {
        // Every student entry, processed or not, ordered by POSTAL_Q_ORDER.
        return lookupPostalQInfos(POSTAL_Q_SELECT + "where prov_as = ?" + POSTAL_Q_ORDER, PROV_AS_STUDENT);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQAllByNetId(String netid) throws Exception {
        return lookupPostalQInfos(POSTAL_Q_SELECT + "where prov_as = ? and netid = ?" + POSTAL_Q_ORDER,
                PROV_AS_STUDENT, netid);
    }

    public ArrayList<PostalQInfo> lookupStudentPostalQUnProcessedByTerm(String term) throws Exception {
        return lookupPostalQInfos(POSTAL_Q_SELECT + "where prov_as = ? and processed = ? and term = ?"
                + POSTAL_Q_ORDER, PROV_AS_STUDENT, "N", term);
    }

    public ArrayList<PostalQInfo> lookupEmployeePostalQUnProcessed() throws Exception {
        return lookupPostalQInfos(POSTAL_Q_SELECT + "where prov_as = ? and processed = ?" + POSTAL_Q_ORDER,
                PROV_AS_EMPLOYEE, "N");
    }

    public ArrayList<PostalQInfo> lookupEmployeeAndSponsoredNetidPostalQUnProcessed() throws Exception {
        return lookupPostalQInfos(POSTAL_Q_SELECT + "where prov_as in (?, ?) and processed = ?"
                + POSTAL_Q_ORDER, PROV_AS_EMPLOYEE, PROV_AS_SPONSORED_NETID, "N");
    }

    public void markStudentProcessedInPostalQ(String netid) throws Exception {
        // Only unprocessed entries are changed, so entries processed earlier keep their
        // processed_time.
        write("update ns_postal_q set processed = ?, processed_time = ? "
                + "where netid = ? and prov_as = ? and processed = ?",
                "Y", now(), netid, PROV_AS_STUDENT, "N");
    }

    /** Marks the netid's employee and sponsored-netid entries processed. */
    public void markEmployeeProcessedInPostalQ(String netid) throws Exception {
        write("update ns_postal_q set processed = ?, processed_time = ? "
                + "where netid = ? and prov_as in (?, ?) and processed = ?",
                "Y", now(), netid, PROV_AS_EMPLOYEE, PROV_AS_SPONSORED_NETID, "N");
    }

    public void deletePostalQEntryForNetId(String netid) throws Exception {
        write("delete from ns_postal_q where netid = ?", netid);
    }

    /** @return true if an entry of the netid was processed within the last 30 days */
    public boolean userWasRecentlyProcessedFromPostalQueue(String netid) throws Exception {
        // 30 days in milliseconds is 2,592,000,000, beyond int range, which is why both factors
        // are long. A processed entry of any prov_as type counts.
        return !queryStrings("select netid from ns_postal_q where netid = ? and processed = ? "
                + "and processed_time >= ?", netid, "Y",
                new Date(System.currentTimeMillis() - POSTAL_FALLBACK_WINDOW_DAYS * DAY_MILLIS)).isEmpty();
    }

    /**
     * @return employees sent a text-message activation 10 to 30 days ago who have not activated
     *         since, and so are due a fallback letter
     */
    public Set<String> lookupEmployeePostalFallbackPeople() throws Exception {
        long now = System.currentTimeMillis();
        // The window is (now - 30 days, now - 10 days] on the employee phone code. An activation
        // at or after the message leaves the netid out.
        return new HashSet<String>(queryStrings("select distinct t.netid from text_message t "
                + "where t.phone_type = ? and t.created > ? and t.created <= ? and not exists "
                + "(select 1 from netid_activation_log l where l.netid = t.netid and l.effdt >= t.created)",
                TextMessageDB.EMPLOYEE_PHONE_CODE, new Date(now - POSTAL_FALLBACK_WINDOW_DAYS * DAY_MILLIS),
                new Date(now - 10 * DAY_MILLIS)));
    }

    /**
     * Records the letter sent to the student's admissions activation address.
     * @throws NotFoundException the person has no such address
     */
    public void createStudentPostalHistoryEntry(PersonInfo pi, String term,
            String type, String whichLetter, String netidMakingThisRequest) throws NotFoundException, Exception {
        createPostalHistoryEntry(programName + ".createStudentPostalHistoryEntry: ", pi.getNetid(),
                pi.getAdmissionsNetidAcPostal(), type, term, whichLetter, PROV_AS_STUDENT,
                netidMakingThisRequest);
    }

    public void createEmployeePostalHistoryEntry(String netid, Address address,
            String type, String whichLetter, String netidMakingThisRequest,
            boolean sponsoredNetid) throws Exception {
        // sponsoredNetid only chooses the prov_as value; the letter name and type are stored as
        // given.
        createPostalHistoryEntry(programName + ".createEmployeePostalHistoryEntry: ", netid, address,
                type, null, whichLetter, sponsoredNetid ? PROV_AS_SPONSORED_NETID : PROV_AS_EMPLOYEE,
                netidMakingThisRequest);
    }

    public ArrayList<PostalHistoryInfo> lookupPostalHistory(String netid) throws Exception {
        ArrayList<PostalHistoryInfo> list = new ArrayList<PostalHistoryInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select netid, created, type, term, address1, address2, address3, address4,"
                    + " city, state, postal, country, admin_netid, prov_as, which_letter from"
                    + " ns_postal_history where netid = ? order by created", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                PostalHistoryInfo info = new PostalHistoryInfo();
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
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** @return netids sent a letter after the given time */
    public Set<String> lookupPostalHistorySince(Date since) throws Exception {
        // Strictly after since, with each netid once.
        return new HashSet<String>(queryStrings("select distinct netid from ns_postal_history "
                + "where created > ?", since));
    }

    public void deleteAllPostalHistoryEntriesForNetId(String netid) throws Exception {
        write("delete from ns_postal_history where netid = ?", netid);
    }

    public void createPostalFallbackHistoryEntry(String netid, String term) throws Exception {
        write("insert into ns_postal_fallback_history (netid, term, created) "
                + "values (?, ?, ?)", netid, term, now());
    }

    public HashSet<String> lookupPostalFallbackHistoryAll() throws SQLException, Exception {
        // Every netid that ever got a fallback entry, whatever the term.
        return new HashSet<String>(queryStrings("select distinct netid from ns_postal_fallback_history"));
    }

    /**
     * prov_as values used by the postal queue and by both the postal and e-mail histories.
     */
    private static final String PROV_AS_STUDENT = "STUDENT";
    private static final String PROV_AS_EMPLOYEE = "EMPLOYEE";
    private static final String PROV_AS_SPONSORED_NETID = "SPONSORED_NETID";
    /** The letter for sponsored netids; the employee letters are named "employee-...". */
    private static final String SPONSORED_NETID_LETTER = "sponsored-netid";
    /**
     * Milliseconds in a day, 86,400,000, held as a long so that multiples such as 30 days cannot
     * overflow an int.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /** Days after a text message within which a fallback letter is sent, and not sent twice. */
    private static final long POSTAL_FALLBACK_WINDOW_DAYS = 30L;

    private static final String POSTAL_Q_SELECT = "select netid, term, created, processed, "
            + "processed_time, admin_netid, prov_as, which_letter, postal_history_type from ns_postal_q ";
    /**
     * netid, prov_as, which_letter and postal_history_type break ties between equal created times,
     * so the order is repeatable.
     */
    private static final String POSTAL_Q_ORDER =
            " order by created, netid, prov_as, which_letter, postal_history_type";

    private void createPostalQEntry(String method, String netid, String term,
            String whichLetter, String postalHistoryType, String provAs,
            String netidMakingThisRequest) throws Exception {
        // processed starts as "N", and processed_time stays unset until one of the mark methods
        // above flips the entry.
        write("insert into ns_postal_q (netid, term, created, processed, admin_netid, "
                + "prov_as, which_letter, postal_history_type) values (?, ?, ?, ?, ?, ?, ?, ?)",
                netid, term, now(), "N", netidMakingThisRequest, provAs, whichLetter, postalHistoryType);
        logger.info(method + netid + " queued (" + provAs + ", " + postalHistoryType + ")");
    }

    private ArrayList<PostalQInfo> lookupPostalQInfos(String sql, Object... values) throws Exception {
        ArrayList<PostalQInfo> list = new ArrayList<PostalQInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                PostalQInfo info = new PostalQInfo();
                info.setNetId(rs.getString(1));
                info.setTerm(rs.getString(2));
                info.setCreateTime(rs.getTimestamp(3));
                info.setProcessed(rs.getString(4));
                info.setProcessedTime(rs.getTimestamp(5));
                info.setAdminNetId(rs.getString(6));
                info.setProvAsType(rs.getString(7));
                info.setWhichLetter(rs.getString(8));
                info.setPostalHistoryType(rs.getString(9));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    private void createPostalHistoryEntry(String method, String netid, Address address,
            String type, String term, String whichLetter, String provAs,
            String netidMakingThisRequest) throws Exception {
        // address must not be null, because its four lines, city, state, postal code and country
        // are read unconditionally. term is null for employee and sponsored-NetID rows.
        write("insert into ns_postal_history (netid, created, type, term, address1, "
                + "address2, address3, address4, city, state, postal, country, admin_netid, prov_as, "
                + "which_letter) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                netid, now(), type, term, address.getAddrLineNumber(1), address.getAddrLineNumber(2),
                address.getAddrLineNumber(3), address.getAddrLineNumber(4), address.getCity(),
                address.getState(), address.getPostal(), address.getCountry(), netidMakingThisRequest, provAs,
                whichLetter);
    }

    /** @param type TM, PO, SH or AP */
    public void createStudentEmailHistoryEntry(String netid, String email, String type,
            String term, String netidMakingThisRequest) throws Exception {
        createEmailHistoryEntry(programName + ".createStudentEmailHistoryEntry: ", netid, email, type,
                term, PROV_AS_STUDENT, netidMakingThisRequest);
    }

    /** @param type EO, TM, PO or EA */
    public void createEmployeeEmailHistoryEntry(String netid, String email, String type,
            String netidMakingThisRequest) throws Exception {
        createEmailHistoryEntry(programName + ".createEmployeeEmailHistoryEntry: ", netid, email, type,
                null, PROV_AS_EMPLOYEE, netidMakingThisRequest);
    }

    /** @param type TM or PO */
    public void createSponsoredNetidEmailHistoryEntry(String netid, String email,
            String type, String netidMakingThisRequest) throws Exception {
        createEmailHistoryEntry(programName + ".createSponsoredNetidEmailHistoryEntry: ", netid, email,
                type, null, PROV_AS_SPONSORED_NETID, netidMakingThisRequest);
    }

    /** @return the e-mails sent to the netid, oldest first */
    public ArrayList<EmailHistoryInfo> lookupEmailHistory(String netid) throws Exception {
        ArrayList<EmailHistoryInfo> list = new ArrayList<EmailHistoryInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select netid, created, type, term, email, admin_netid from ns_email_history"
                    + " where netid = ? order by created", netid);
            rs = ps.executeQuery();
            while (rs.next()) {
                EmailHistoryInfo info = new EmailHistoryInfo();
                info.setNetId(rs.getString(1));
                info.setCreateTime(rs.getTimestamp(2));
                info.setType(rs.getString(3));
                info.setTerm(rs.getString(4));
                info.setEmail(rs.getString(5));
                info.setAdminNetId(rs.getString(6));
                list.add(info);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    public void deleteAllEmailHistoryEntries(String netid) throws Exception {
        write("delete from ns_email_history where netid = ?", netid);
    }

    private void createEmailHistoryEntry(String method, String netid, String email,
            String type, String term, String provAs, String netidMakingThisRequest) throws Exception {
        // created is now(), the current second. term is null for employee and sponsored-NetID
        // rows.
        write("insert into ns_email_history (netid, email, type, term, admin_netid, "
                + "prov_as, created) values (?, ?, ?, ?, ?, ?, ?)",
                netid, email, type, term, netidMakingThisRequest, provAs, now());
    }

    /** @return ids of the forms whose NetID has not been provisioned yet, oldest first */
    public List<Integer> lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // form_id is read as text and parsed. A null provisioned marks a form that has no NetID
        // yet; updateSponsoredNetidAppDbWithNetid fills it in.
        for (String id : queryStrings("select form_id from sponsored_netid_form where provisioned is null"
                + " order by form_id")) {
            ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    /**
     * @return the form as a person: netid and emplid if known, legal name, sponsor, renewal date,
     *         requested activation method and the activation e-mail, phone and postal address
     * @throws NotFoundException there is no such form
     */
    public PersonInfo lookupSponsoredNetidAppDbInfoByFormId(int formId) throws NotFoundException, Exception {
        // formId autoboxes to Integer, which prepare binds with setInt.
        ArrayList<PersonInfo> rows = lookupSponsoredForms(SPONSORED_FORM_SELECT + "where form_id = ?", formId);
        if (rows.isEmpty()) {
            throw new NotFoundException("No sponsored NetID form " + formId);
        }
        return rows.get(0);
    }

    /**
     * @return the netid's latest form as a person, as lookupSponsoredNetidAppDbInfoByFormId
     * @throws NotFoundException no form names the netid
     */
    public PersonInfo lookupSponsoredNetidAppDbInfoByNetid(String netid) throws NotFoundException, Exception {
        // form_id desc puts the netid's latest form first.
        ArrayList<PersonInfo> rows = lookupSponsoredForms(SPONSORED_FORM_SELECT + "where netid = ? "
                + "order by form_id desc", netid);
        if (rows.isEmpty()) {
            throw new NotFoundException("No sponsored NetID form for netid " + netid);
        }
        return rows.get(0);
    }

    /**
     * Writes the provisioned netid to the form and marks it provisioned.
     * @throws NotFoundException there is no such form
     */
    public void updateSponsoredNetidAppDbWithNetid(int formId, String netid) throws NotFoundException, Exception {
        // Setting provisioned to now() takes the form off the list of forms needing provisioning.
        // A count of 0 means there is no such form.
        if (write("update sponsored_netid_form set netid = ?, provisioned = ? where form_id = ?",
                netid, now(), formId) == 0) {
            throw new NotFoundException("No sponsored NetID form " + formId);
        }
    }

    /**
     * @return the activation postal address on the netid's latest form
     * @throws NotFoundException no form names the netid, or its address is blank
     */
    public Address lookupSponsoredNetidAcPostalByNetid(String netid) throws NotFoundException, Exception {
        return lookupSponsoredNetidAppDbInfoByNetid(netid).getSponsoredNetidAcPostal();
    }

    private static final String SPONSORED_FORM_SELECT = "select form_id, netid, emplid, first_name, "
            + "middle_name, last_name, suffix, sponsor_netid, renewal_date, activation_method, ac_email, "
            + "ac_phone, ac_address1, ac_address2, ac_address3, ac_address4, ac_city, ac_state, ac_postal, "
            + "ac_country from sponsored_netid_form ";

    private ArrayList<PersonInfo> lookupSponsoredForms(String sql, Object... values) throws Exception {
        ArrayList<PersonInfo> list = new ArrayList<PersonInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                PersonInfo pi = new PersonInfo();
                // Columns are read by position in SPONSORED_FORM_SELECT, and form_id, column 1, is
                // selected but not stored. Netid and emplid pass through Common.noNulls.
                pi.put(PersonInfo.NETID, Common.noNulls(rs.getString(2)));
                pi.put(PersonInfo.EMPLID, Common.noNulls(rs.getString(3)));
                Name name = new Name(Common.noNulls(rs.getString(4)), Common.noNulls(rs.getString(5)),
                        Common.noNulls(rs.getString(6)), Common.noNulls(rs.getString(7)));
                // The name from the form is flagged as the legal name.
                name.setLegalNameFlag(true);
                pi.addName(name);
                // Sponsor, e-mail and phone are added only when their column is not null, so a
                // form without them yields a person without those entries.
                if (rs.getString(8) != null) {
                    pi.put(PersonInfo.EXCEPTION_SPONSOR_NETID, rs.getString(8));
                }
                pi.putDate(PersonInfo.EXCEPTION_RENEWAL_DATE, toJavaUtilDate(rs.getTimestamp(9)));
                pi.put(PersonInfo.SPONSORED_NETID_ACTIVATION_METHOD, Common.noNulls(rs.getString(10)));
                if (rs.getString(11) != null) {
                    EmailAddress email = new EmailAddress(rs.getString(11));
                    email.putBoolean(EmailAddress.SPONSNETID_ACTIVATION_FLAG, true);
                    pi.addEmail(email);
                }
                if (rs.getString(12) != null) {
                    // The phone is typed "mobile" and flagged both as mobile and for
                    // sponsored-NetID activation.
                    PhoneNumber phone = new PhoneNumber(rs.getString(12), "mobile");
                    phone.putBoolean(PhoneNumber.MOBILE_FLAG, true);
                    phone.putBoolean(PhoneNumber.SPONSNETID_ACTIVATION_FLAG, true);
                    pi.addPhone(phone);
                }
                Address address = new Address();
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
                // The address is attached only when Address.isBlank says it is not blank, so a
                // form without postal data adds no address.
                if (!address.isBlank()) {
                    pi.addAddress(address);
                }
                list.add(pi);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /**
     * @return the netid's override in effect now
     * @throws NotFoundException none is in effect
     */
    public Name lookupPriNameOverride(String netid) throws NotFoundException, Exception {
        // now is bound twice. effective_dt <= now is inclusive and expiration_dt > now exclusive,
        // so an override expiring at this instant is no longer in effect.
        Date now = new Date();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select prefix, first_name, middle_name, last_name, suffix, full_name, legal_flag"
                    + " from pri_name_override where netid = ? and effective_dt <= ?"
                    + " and (expiration_dt is null or expiration_dt > ?) order by effective_dt desc", netid,
                    now, now);
            rs = ps.executeQuery();
            // With several overrides in effect, the one with the latest effective_dt wins, and
            // only it is read.
            if (rs.next()) {
                // Columns 2 to 6 go to the constructor in select order, and prefix, column 1, is
                // put separately. Only legal_flag "Y" sets the legal flag.
                Name name = new Name(Common.noNulls(rs.getString(2)), Common.noNulls(rs.getString(3)),
                        Common.noNulls(rs.getString(4)), Common.noNulls(rs.getString(5)),
                        Common.noNulls(rs.getString(6)));
                name.put(Name.PREFIX, Common.noNulls(rs.getString(1)));
                name.setLegalNameFlag("Y".equals(rs.getString(7)));
                return name;
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        throw new NotFoundException("No primary name override in effect for " + netid);
    }

    /**
     * @param expirationDate null for an override that stays until expired or deleted
     */
    public void addPriNameOverride(String netid, String emplid, Name name,
            String approver, String reason, Date effectiveDate, Date expirationDate,
            String netidMakingThisRequest) throws Exception {
        String method = programName + ".addPriNameOverride: ";
        // 15 columns. created is now(), legal_flag is "Y" or "N", and a null expirationDate binds
        // as null.
        write("insert into pri_name_override (netid, emplid, prefix, first_name, "
                + "middle_name, last_name, suffix, full_name, legal_flag, approver, reason, effective_dt, "
                + "expiration_dt, requester, created) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                netid, emplid, name.get(Name.PREFIX), name.get(Name.FIRST), name.get(Name.MIDDLE),
                name.get(Name.LAST), name.get(Name.SUFFIX), name.get(Name.FULL), name.isLegalName() ? "Y" : "N",
                approver, reason, effectiveDate, expirationDate, netidMakingThisRequest, now());
        logger.info(method + netid + " primary name override [" + name + "] added by " + netidMakingThisRequest);
    }

    /**
     * Ends the netid's override in effect now.
     * @throws NotFoundException none is in effect
     */
    public void expirePriNameOverride(String netid, String netidMakingThisRequest)
            throws NotFoundException, Exception {
        // Setting expiration_dt to now ends the override at once, because lookupPriNameOverride
        // requires expiration_dt > now. Every override in effect is ended, not only the latest,
        // and expired_by records who ended it.
        Date now = new Date();
        if (write("update pri_name_override set expiration_dt = ?, expired_by = ? "
                + "where netid = ? and effective_dt <= ? and (expiration_dt is null or expiration_dt > ?)",
                now, netidMakingThisRequest, netid, now, now) == 0) {
            throw new NotFoundException("No primary name override in effect for " + netid);
        }
    }

    /**
     * Deletes all the netid's overrides, past, present and future.
     * @throws NotFoundException it had none
     */
    public void deletePriNameOverride(String netid) throws NotFoundException, Exception {
        // Unlike expirePriNameOverride, this removes the rows and their history, including future
        // overrides.
        if (write("delete from pri_name_override where netid = ?", netid) == 0) {
            throw new NotFoundException("No primary name override for " + netid);
        }
    }

    /**
     * @return the application's job control; currentTime is the time now
     * @throws NotFoundException the application has no job control
     */
    public JobControl getJobControl(String app) throws NotFoundException, Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare("select app, job_control, message, run_time from job_control where app = ?", app);
            rs = ps.executeQuery();
            if (rs.next()) {
                // run_time is read as text and passed along with the current job-control
                // timestamp; job_control and message pass through Common.noNulls.
                return new JobControl(rs.getString(1), Common.noNulls(rs.getString(2)),
                        Common.noNulls(rs.getString(3)),
                        rs.getString(4), JobControl.getJobControlTimestamp());
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        throw new NotFoundException("No job control for application " + app);
    }

    /** Stores the job control of its application, adding it if it is new. */
    public void writeJobControl(JobControl jobControl) throws Exception {
        String method = programName + ".writeJobControl: ";
        // Updates by app first and inserts only when no row has it, then logs the whole object.
        if (write("update job_control set job_control = ?, message = ?, run_time = ? "
                + "where app = ?", jobControl.getJobControl(), jobControl.getMessage(),
                jobControl.getRunTime(), jobControl.getApp()) == 0) {
            write("insert into job_control (app, job_control, message, run_time) "
                    + "values (?, ?, ?, ?)", jobControl.getApp(), jobControl.getJobControl(),
                    jobControl.getMessage(), jobControl.getRunTime());
        }
        logger.info(method + jobControl);
    }

    /** Leaves persistent-connection mode and closes the connection. */
    public void finish() {
        // persistentClose is IdMgtDBConnection's; after finish, a later call would have to connect
        // again through prepare.
        persistentClose();
    }

    /**
     * Connects and prepares the statement, binding each value to its parameter in order: a
     * java.util.Date as a Timestamp, an Integer as an int, anything else (null included) as a String.
     */
    private PreparedStatement prepare(String sql, Object... values) throws Exception {
        // connect() runs on every prepare, so callers never need to connect first.
        connect();
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // instanceof Date also matches java.sql.Date and Timestamp, which are Date subclasses,
            // so they too bind through toJavaSqlTimestamp.
            if (values[i] instanceof Date) {
                ps.setTimestamp(i + 1, toJavaSqlTimestamp((Date) values[i]));
            } else if (values[i] instanceof Integer) {
                ps.setInt(i + 1, (Integer) values[i]);
            } else {
                // Anything else is cast to String. null binds as a null string, while a Long or
                // Boolean would throw ClassCastException, which is why callers pass Long.toString
                // and yn results.
                ps.setString(i + 1, (String) values[i]);
            }
        }
        return ps;
    }

    /** The time now to the second, as the database's sysdate gives it. */
    private static Date now() {
        // Integer division drops the milliseconds: 1,234,567 ms becomes 1,234,000.
        return new Date(System.currentTimeMillis() / 1000L * 1000L);
    }

    /** @return the number of rows the statement changed */
    private int write(String sql, Object... values) throws Exception {
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, values);
            // executeUpdate returns the number of rows changed, which the upsert methods test for
            // zero.
            return ps.executeUpdate();
        } finally {
            closeAllForWrite(ps);
        }
    }

    /** @return the first column of every row of the query, nulls left out */
    private ArrayList<String> queryStrings(String sql, Object... values) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            while (rs.next()) {
                // getString is called twice per row, once to test and once to add, and a null
                // first column is skipped.
                if (rs.getString(1) != null) {
                    list.add(rs.getString(1));
                }
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return list;
    }

    /** @return the first column of the first row of the query as a Timestamp, or null */
    private Timestamp queryTimestamp(String sql, Object... values) throws Exception {
        Timestamp ts = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, values);
            rs = ps.executeQuery();
            // Only the first row is read. Aggregates such as max return exactly one row, null when
            // nothing matched.
            if (rs.next()) {
                ts = rs.getTimestamp(1);
            }
        } finally {
            closeAllForQuery(ps, rs);
        }
        return ts;
    }
}
