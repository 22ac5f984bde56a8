package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

/**
 * This data object provides the fields and accessor methods for a record extracted from the view exposed by the provisioning daemon.
 *
 */
public class ProvisioningRecord {

    /**
     * Every String field starts as "" rather than null, so a new record returns "" from these
     * getters until a setter runs.
     */
    private String netID = "";
    private String emplID = "";
    private String pri_first_name = "";
    private String pri_middle_name = "";
    private String pri_last_name = "";
    private String pri_suffix = "";
    private String pri_name = "";
    private String pref_first_name = "";
    private String pref_middle_name = "";
    private String pref_last_name = "";
    private String pref_suffix = "";
    private String pref_name = "";
    private String person_type = ""; //I|E|S|P
    private String home_addr1 = "";
    private String home_addr2 = "";
    private String home_city = "";
    private String home_state = "";
    private String home_postal = "";
    private String home_phone = "";
    private String home_country = "";
    private String suppress_addr = "";
    /*Start employer fields*/
    private String pri_employee_type = "";
    private String pri_job_status = "";
    private String pri_job_title = "";	
    private String pri_working_title = "";
    private String pri_dept_name_long = "";
    private String pri_jobcode = "";
    private String pri_post_nbr = "";
    private String pri_deptid = "";
    private String pri_effdt = "";
    private String sec_employee_type = "";
    private String sec_job_status = "";
    private String sec_job_title = "";
    private String sec_working_title = "";
    private String sec_dept_name_long = "";
    private String sec_jobcode = "";
    private String sec_post_nbr = "";
    private String sec_deptid = "";
    private String sec_effdt = "";
    /*End employer fields*/
    private String local_addr1 = "";
    private String local_addr2 = "";
    private String local_city = "";
    private String local_state = "";
    private String local_postal = "";
    private String local_phone = "";
    private String student_college_code = "";
    private String student_college_name = "";
    private String student_status = "";
    private String student_status_date = "";
    private String student_suppress_flag = "";
    private String local_contact_name = "";
    private String local_contact_relationship = "";
    private String local_contact_phone = "";
    private String other_contact_name = "";
    private String other_contact_relationship = "";
    private String other_contact_phone = "";
    private String private_work_phone = "";
    private String work_phone1 = "";
    private String work_phone2 = "";
    private String cell_phone = "";
    private String pager = "";
    private String fax1 = "";
    private String fax2 = "";
    private String pri_dept_node4 = "";
    private String sec_dept_node4 = "";
    private String alumni = "";
    private String other_person_type = "";
    private String state = "";
    private String exchange_state = "";
    private String last_update = "";
    private String update_user = "";
    private String update_app = "";
    private String source = "";
    private String feedAction = "";
    private String description = "";
    private String campusAddress = "";
    private String campusPhone = "";
    private String proxy = "";
    private String hideLocalAddress = "";
    private String hideHomeAddress = "";
    private String hideName = "";
    private String dirRecordStatus = "";
    private String labeledUri = "";
    private String mailRouting = "";
    private String mailAlternate = "";
    private String mailAux = "";
    private String mailPublished = "";
    private String mailNickname = "";
    private String dir_type = "";
    private String dir_primary_aff = "";
    private String dir_local_addr = "";
    private String dir_home_addr = "";
    /**
     * Boolean flags start false. The String setter forms turn only "Y" in any case into true.
     */
    private boolean employee = false;
    private boolean activeEmployee = false;
    private boolean staff = false;
    private boolean academic = false;
    private boolean emeritus = false;
    private boolean retired = false;
    private boolean onLeave = false;
    private boolean terminated = false;
    
    private Date proxy_renewal_date = null;      // Date proxy offer should be renewed
    private Date hire_date = null;               // Hire date from SoR
    private Date date_of_death = null;
    private boolean hide_mobile = false;
    
    private String campus_building_name = "";
    private String campus_building_code = "";
    private String campus_room = "";
    
    private boolean spam_optout = false;
    
    private String dir_nickname = "";
    private String emn_voice = "";
    private String emn_text = "";
    
    private boolean faculty = false;
    
    private boolean affiliate = false;
    private boolean student = false;
    private boolean activeStudent = false;
    private boolean priJobHidden = false;
    
    /**
     * Date fields stay null until a setter is called. Nothing in this class, including
     * parseLineIntoRecord, fills them.
     */
    private Date entitlements_dt = null;
    private Date entitlements_optin_dt = null;
    private Date mailrouting_dt = null;
    private Date activated_dt = null;
    private Date unaffiliated_dt = null;
    
    private Date termination_dt = null;
    
    private boolean retired_faculty = false;

    /**
     * Constructor
     */
    public ProvisioningRecord() {

    }


    /* Accessor methods*/

    /**
     * Get the Cornell NetID
     * @return String: netID
     */
    public String getNetID() {
        return netID;
    }

    
    /**
     * Get emplID
     * @return String emplID
     */
    public String getEmplID() {
        return emplID;
    }


    /**
     * Get pri_first_name
     * @return String pri_first_name
     */
    public String getPri_first_name() {
        return pri_first_name;
    }


    /**
     * Get pri_middle_name
     * @return String pri_middle_name
     */
    public String getPri_middle_name() {
        return pri_middle_name;
    }


    /**
     * Get pri_last_name
     * @return String pri_last_name
     */
    public String getPri_last_name() {
        return pri_last_name;
    }


    /**
     * Get pri_suffix
     * @return String pri_suffix
     */
    public String getPri_suffix() {
        return pri_suffix;
    }


    /**
     * Get pri_name:  The primary name of the person represented by this record.
     * @return String pri_name
     */
    public String getPri_name() {
        // Example: with pri_name "  ", first " Ann", middle "", last "Lee" and suffix "Jr", the
        // result is "Ann Lee Jr". A pri_name made only of spaces counts as unset.
        String pn = "";
        // If the pri_name string is set (from the prov view), then just return that.
        // It comes from a single column on the view and would have been compiled from the individual name part columns.
        if (pri_name.trim().length() > 0) {
            // The stored value is returned untrimmed. Only the emptiness test trims it.
            pn = pri_name;
        } else {
            // If pri_name is not set, build it from the individual parts.
            pn = pri_first_name.trim();
            // Each later part is added only when it is non-blank, and a single space goes before
            // it only when something precedes it. This means no leading or doubled spaces appear,
            // and all-blank parts give "".
            if (pri_middle_name.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pri_middle_name.trim();
                } else {
                    pn = pri_middle_name.trim();
                }
            }
            if (pri_last_name.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pri_last_name.trim();
                } else {
                    pn = pri_last_name.trim();
                }
            }
            if (pri_suffix.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pri_suffix.trim();
                } else {
                    pn = pri_suffix.trim();
                }
            }
        }
        return pn;
    }


    /**
     * Get pref_first_name
     * @return String pref_first_name
     */
    public String getPref_first_name() {
        return pref_first_name;
    }


    /**
     * Get pref_middle_name
     * @return String pref_middle_name
     */
    public String getPref_middle_name() {
        return pref_middle_name;
    }


    /**
     * Get pref_last_name
     * @return String pref_last_name
     */
    public String getPref_last_name() {
        return pref_last_name;
    }


    /**
     * Get pref_suffix
     * @return String pref_suffix
     */
    public String getPref_suffix() {
        return pref_suffix;
    }


    /**
     * Get pref_name
     * @return String pref_name
     */
    public String getPref_name() {
        // Follows the same rules as getPri_name, but over the pref_ fields only. It never falls
        // back to the primary name parts, so a record with no preferred name data returns "".
        String pn = "";
        // If the pref_name string is set (from the prov view), then just return that.
        // It comes from a single column on the view and would have been compiled from the individual name part columns.
        if (pref_name.trim().length() > 0) {
            // The stored value is returned untrimmed. Only the emptiness test trims it.
            pn = pref_name;
        } else {
            // If pref_name is not set, build it from the individual parts.
            pn = pref_first_name.trim();
            if (pref_middle_name.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pref_middle_name.trim();
                } else {
                    pn = pref_middle_name.trim();
                }
            }
            if (pref_last_name.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pref_last_name.trim();
                } else {
                    pn = pref_last_name.trim();
                }
            }
            if (pref_suffix.trim().length() > 0) {
                if (pn.length() > 0) {
                    pn = pn + " " + pref_suffix.trim();
                } else {
                    pn = pref_suffix.trim();
                }
            }
        }
        return pn;
    }


    /**
     * Get person_type
     * <br>I=Incomplete Record (a person who has no connection to Cornell other than their record being found in an authoritative source
     * <br>E=Employee
     * <br>S=Student
     * <br>P=Provisional (an affiliate) 
     * @return String person_type
     */
    public String getPerson_type() {
        return person_type;
    }


    /**
     * Get home_addr1
     * @return String home_addr1
     */
    public String getHome_addr1() {
        return home_addr1;
    }


    /**
     * Get home_addr2
     * @return String home_addr2
     */
    public String getHome_addr2() {
        return home_addr2;
    }


    /**
     * Get home_city
     * @return String home_city
     */
    public String getHome_city() {
        return home_city;
    }


    /**
     * Get home_state
     * @return String home_state
     */
    public String getHome_state() {
        return home_state;
    }


    /**
     * Get home_postal
     * @return String home_postal
     */
    public String getHome_postal() {
        return home_postal;
    }


    /**
     * Get home_phone
     * @return String home_phone
     */
    public String getHome_phone() {
        return home_phone;
    }


    /**
     * Get home_country
     * @return String home_country
     */
    public String getHome_country() {
        return home_country;
    }


    /**
     * Get suppress_addr
     * @return String suppress_addr
     */
    public String getSuppress_addr() {
        return suppress_addr;
    }


    /**
     * Get pri_employee_type
     * @return String pri_employee_type
     */
    public String getPri_employee_type() {
        return pri_employee_type;
    }


    /**
     * Get pri_job_status
     * @return String pri_job_status
     */
    public String getPri_job_status() {
        return pri_job_status;
    }


    /**
     * Get pri_job_title
     * @return String pri_job_title
     */
    public String getPri_job_title() {
        return pri_job_title;
    }


    /**
     * Get pri_working_title
     * @return String pri_working_title
     */
    public String getPri_working_title() {
        return pri_working_title;
    }


    /**
     * Get pri_dept_name_long
     * @return String pri_dept_name_long
     */
    public String getPri_dept_name_long() {
        return pri_dept_name_long;
    }


    /**
     * Get pri_jobcode
     * @return String pri_jobcode
     */
    public String getPri_jobcode() {
        return pri_jobcode;
    }


    /**
     * Get pri_post_nbr
     * @return String pri_post_nbr
     */
    public String getPri_post_nbr() {
        return pri_post_nbr;
    }


    /**
     * Get pri_deptid
     * @return String pri_deptid
     */
    public String getPri_deptid() {
        return pri_deptid;
    }


    /**
     * Get pri_effdt
     * @return String pri_effdt
     */
    public String getPri_effdt() {
        return pri_effdt;
    }


    /**
     * Get sec_employee_type
     * @return String sec_employee_type
     */
    public String getSec_employee_type() {
        return sec_employee_type;
    }


    /**
     * Get sec_job_status
     * @return String sec_job_status
     */
    public String getSec_job_status() {
        return sec_job_status;
    }


    /**
     * Get sec_job_title
     * @return String sec_job_title
     */
    public String getSec_job_title() {
        return sec_job_title;
    }


    /**
     * Get sec_working_title
     * @return String sec_working_title
     */
    public String getSec_working_title() {
        return sec_working_title;
    }


    /**
     * Get sec_dept_name_long
     * @return String sec_dept_name_long
     */
    public String getSec_dept_name_long() {
        return sec_dept_name_long;
    }


    /**
     * Get sec_jobcode
     * @return String sec_jobcode
     */
    public String getSec_jobcode() {
        return sec_jobcode;
    }


    /**
     * Get sec_post_nbr
     * @return String sec_post_nbr
     */
    public String getSec_post_nbr() {
        return sec_post_nbr;
    }


    /**
     * Get sec_deptid
     * @return String sec_deptid
     */
    public String getSec_deptid() {
        return sec_deptid;
    }


    /**
     * Get sec_effdt
     * @return String sec_effdt
     */
    public String getSec_effdt() {
        return sec_effdt;
    }


    /**
     * Get local_addr1
     * @return String local_addr1
     */
    public String getLocal_addr1() {
        return local_addr1;
    }


    /**
     * Get local_addr2
     * @return String local_addr2
     */
    public String getLocal_addr2() {
        return local_addr2;
    }


    /**
     * Get local_city
     * @return String local_city
     */
    public String getLocal_city() {
        return local_city;
    }


    /**
     * Get local_state
     * @return String local_state
     */
    public String getLocal_state() {
        return local_state;
    }


    /**
     * Get local_postal
     * @return String local_postal
     */
    public String getLocal_postal() {
        return local_postal;
    }


    /**
     * Get local_phone
     * @return String local_phone
     */
    public String getLocal_phone() {
        return local_phone;
    }


    /**
     * Get student_college_code
     * @return String student_college_code
     */
    public String getStudent_college_code() {
        return student_college_code;
    }


    /**
     * Get student_college_name
     * @return String student_college_name
     */
    public String getStudent_college_name() {
        return student_college_name;
    }


    /**
     * Get student_status
     * @return String student_status
     */
    public String getStudent_status() {
        return student_status;
    }


    /**
     * Get student_status_date
     * @return String student_status_date
     */
    public String getStudent_status_date() {
        return student_status_date;
    }


    /**
     * Get student_suppress_flag
     * @return String student_suppress_flag
     */
    public String getStudent_suppress_flag() {
        return student_suppress_flag;
    }


    /**
     * Get local_contact_name
     * @return String local_contact_name
     */
    public String getLocal_contact_name() {
        return local_contact_name;
    }


    /**
     * Get local_contact_relationship
     * @return String local_contact_relationship
     */
    public String getLocal_contact_relationship() {
        return local_contact_relationship;
    }


    /**
     * Get local_contact_phone
     * @return String local_contact_phone
     */
    public String getLocal_contact_phone() {
        return local_contact_phone;
    }


    /**
     * Get other_contact_name
     * @return String other_contact_name
     */
    public String getOther_contact_name() {
        return other_contact_name;
    }


    /**
     * Get other_contact_relationship
     * @return String other_contact_relationship
     */
    public String getOther_contact_relationship() {
        return other_contact_relationship;
    }


    /**
     * Get other_contact_phone
     * @return String other_contact_phone
     */
    public String getOther_contact_phone() {
        return other_contact_phone;
    }


    /**
     * Get private_work_phone
     * @return String private_work_phone
     */
    public String getPrivate_work_phone() {
        return private_work_phone;
    }


    /**
     * Get work_phone1
     * @return String work_phone1
     */
    public String getWork_phone1() {
        return work_phone1;
    }


    /**
     * Get work_phone2
     * @return String work_phone2
     */
    public String getWork_phone2() {
        return work_phone2;
    }


    /**
     * Get cell_phone
     * @return String cell_phone
     */
    public String getCell_phone() {
        return cell_phone;
    }


    /**
     * Get pager
     * @return String pager
     */
    public String getPager() {
        return pager;
    }


    /**
     * Get fax1
     * @return String fax1
     */
    public String getFax1() {
        return fax1;
    }


    /**
     * Get fax2
     * @return String fax2
     */
    public String getFax2() {
        return fax2;
    }


    /**
     * Get pri_dept_node4
     * @return String pri_dept_node4
     */
    public String getPri_dept_node4() {
        return pri_dept_node4;
    }


    /**
     * Get sec_dept_node4
     * @return String sec_dept_node4
     */
    public String getSec_dept_node4() {
        return sec_dept_node4;
    }


    /**
     * Get alumni
     * <br>A=Alumni
     * <br>N=Not Alumni
     * @return String alumni
     */
    public String getAlumni() {
        return alumni;
    }


    /**
     * Get other_person_type
     * <br>N = None
     * <br>S = Student
     * <br>E = Employee
     * <br>A = Alumni
     * <br>P = Student & Employee
     * <br>L = Student & Alumni
     * <br>K = Employee & Alumni
     * <br>J = Student & Employee & Alumni
     * <br>X = Former Student
     * <br>Z = Leave/Change of College
     * <br>Y = Student or Alumni
     * <br>B = Student or Employee
     * <br>M = Employee or Alumni
     * <br>F = Faculty
     * <br>C = Contractor
     * <br>T = Temporarily Limited
     * <br>D = Applicant
     * <br>R = Responsibility Center, Department, or Related Account
     * <br>O = Organization
     * <br>U = Group
     * <br>G = Role
     * @return String other_person_type
     */
    public String getOther_person_type() {
        return other_person_type;
    }


    /**
     * Get state
     * <br>A = Activate
     * <br>M = Modify
     * <br>D = Deactivate
     * @return String state
     */
    public String getState() {
        return state;
    }


    /**
     * Get exchange_state
     * <br>New
     * <br>Updated
     * <br>Terminated
     * <br>Inactive
     * <br>Active
     * <br>Bypass
     * @return String exchange_state
     */
    public String getExchange_state() {
        return exchange_state;
    }


    /**
     * Get last_update date
     * @return String last_update
     */
    public String getLast_update() {
        return last_update;
    }

    
    /**
     * Get source
     * <br>M = Manual
     * <br>S = Snapshot
     * <br>J = Job Code
     * <br>D = Default
     * @return String source
     */
    public String getSource() {
        return source;
    }


    /**
     * Set netID
     * @param netid
     */
    public void setNetID(String netid) {
        netID = Common.noNulls(netid);
    }


    /**
     * Set emplID
     * @param emplid
     */
    public void setEmplID(String emplid) {
        emplID = Common.noNulls(emplid);
    }



    /* The following are mutator methods. Use with caution.*/

    /**
     * Set pri_first_name
     * @param pri_first_name
     */
    public void setPri_first_name(String pri_first_name) {
        this.pri_first_name = Common.noNulls(pri_first_name);
    }


    /**
     * Set pri_middle_name
     * @param pri_middle_name
     */
    public void setPri_middle_name(String pri_middle_name) {
        this.pri_middle_name = Common.noNulls(pri_middle_name);
    }


    /**
     * Set pri_last_name
     * @param pri_last_name
     */
    public void setPri_last_name(String pri_last_name) {
        this.pri_last_name = Common.noNulls(pri_last_name);
    }


    /**
     * Set pri_suffix
     * @param pri_suffix
     */
    public void setPri_suffix(String pri_suffix) {
        this.pri_suffix = Common.noNulls(pri_suffix);
    }


    /**
     * Set pri_name
     * @param pri_name
     */
    public void setPri_name(String pri_name) {
        this.pri_name = Common.noNulls(pri_name);
    }


    /**
     * Set pref_first_name
     * @param pref_first_name
     */
    public void setPref_first_name(String pref_first_name) {
        this.pref_first_name = Common.noNulls(pref_first_name);
    }


    /**
     * Set pref_middle_name
     * @param pref_middle_name
     */
    public void setPref_middle_name(String pref_middle_name) {
        this.pref_middle_name = Common.noNulls(pref_middle_name);
    }


    /**
     * Set pref_last_name
     * @param pref_last_name
     */
    public void setPref_last_name(String pref_last_name) {
        this.pref_last_name = Common.noNulls(pref_last_name);
    }


    /**
     * Set pref_suffix
     * @param pref_suffix
     */
    public void setPref_suffix(String pref_suffix) {
        this.pref_suffix = Common.noNulls(pref_suffix);
    }


    /**
     * Set pref_name
     * @param pref_name
     */
    public void setPref_name(String pref_name) {
        this.pref_name = Common.noNulls(pref_name);
    }


    /**
     * Set person_type
     * @param person_type
     */
    public void setPerson_type(String person_type) {
        // parseLineIntoRecord fills this with a single trimmed character, so it holds either one
        // character or "".
        this.person_type = Common.noNulls(person_type);
    }


    /**
     * Set home_addr1
     * @param home_addr1
     */
    public void setHome_addr1(String home_addr1) {
        this.home_addr1 = Common.noNulls(home_addr1);
    }


    /**
     * Set home_addr2
     * @param home_addr2
     */
    public void setHome_addr2(String home_addr2) {
        this.home_addr2 = Common.noNulls(home_addr2);
    }


    /**
     * Set home_city
     * @param home_city
     */
    public void setHome_city(String home_city) {
        this.home_city = Common.noNulls(home_city);
    }


    /**
     * Set home_state
     * @param home_state
     */
    public void setHome_state(String home_state) {
        this.home_state = Common.noNulls(home_state);
    }


    /**
     * Set home_postal
     * @param home_postal
     */
    public void setHome_postal(String home_postal) {
        this.home_postal = Common.noNulls(home_postal);
    }


    /**
     * Set home_phone
     * @param home_phone
     */
    public void setHome_phone(String home_phone) {
        this.home_phone = Common.noNulls(home_phone);
    }


    /**
     * Set home_country
     * @param home_country
     */
    public void setHome_country(String home_country) {
        this.home_country = Common.noNulls(home_country);
    }


    /**
     * Set suppress_addr
     * @param suppress_addr
     */
    public void setSuppress_addr(String suppress_addr) {
        this.suppress_addr = Common.noNulls(suppress_addr);
    }


    /**
     * Set pri_employee_type
     * @param pri_employee_type
     */
    public void setPri_employee_type(String pri_employee_type) {
        this.pri_employee_type = Common.noNulls(pri_employee_type);
    }


    /**
     * Set pri_job_status
     * @param pri_job_status
     */
    public void setPri_job_status(String pri_job_status) {
        this.pri_job_status = Common.noNulls(pri_job_status);
    }


    /**
     * Set pri_job_title
     * @param pri_job_title
     */
    public void setPri_job_title(String pri_job_title) {
        this.pri_job_title = Common.noNulls(pri_job_title);
    }


    /**
     * Set pri_working_title
     * @param pri_working_title
     */
    public void setPri_working_title(String pri_working_title) {
        this.pri_working_title = Common.noNulls(pri_working_title);
    }


    /**
     * Set pri_dept_name_long
     * @param pri_dept_name_long
     */
    public void setPri_dept_name_long(String pri_dept_name_long) {
        this.pri_dept_name_long = Common.noNulls(pri_dept_name_long);
    }


    /**
     * Set pri_jobcode
     * @param pri_jobcode
     */
    public void setPri_jobcode(String pri_jobcode) {
        this.pri_jobcode = Common.noNulls(pri_jobcode);
    }


    /**
     * Set pri_post_nbr
     * @param pri_post_nbr
     */
    public void setPri_post_nbr(String pri_post_nbr) {
        this.pri_post_nbr = Common.noNulls(pri_post_nbr);
    }


    /**
     * Set pri_deptid
     * @param pri_deptid
     */
    public void setPri_deptid(String pri_deptid) {
        this.pri_deptid = Common.noNulls(pri_deptid);
    }


    /**
     * Set pri_effdt
     * @param pri_effdt
     */
    public void setPri_effdt(String pri_effdt) {
        this.pri_effdt = Common.noNulls(pri_effdt);
    }


    /**
     * Set sec_employee_type
     * @param sec_employee_type
     */
    public void setSec_employee_type(String sec_employee_type) {
        this.sec_employee_type = Common.noNulls(sec_employee_type);
    }


    /**
     * Set sec_job_status
     * @param sec_job_status
     */
    public void setSec_job_status(String sec_job_status) {
        this.sec_job_status = Common.noNulls(sec_job_status);
    }


    /**
     * Set sec_job_title
     * @param sec_job_title
     */
    public void setSec_job_title(String sec_job_title) {
        this.sec_job_title = Common.noNulls(sec_job_title);
    }


    /**
     * Set sec_working_title
     * @param sec_working_title
     */
    public void setSec_working_title(String sec_working_title) {
        this.sec_working_title = Common.noNulls(sec_working_title);
    }


    /**
     * Set sec_dept_name_long
     * @param sec_dept_name_long
     */
    public void setSec_dept_name_long(String sec_dept_name_long) {
        this.sec_dept_name_long = Common.noNulls(sec_dept_name_long);
    }


    /**
     * Set sec_jobcode
     * @param sec_jobcode
     */
    public void setSec_jobcode(String sec_jobcode) {
        this.sec_jobcode = Common.noNulls(sec_jobcode);
    }


    /**
     * Set sec_post_nbr
     * @param sec_post_nbr
     */
    public void setSec_post_nbr(String sec_post_nbr) {
        this.sec_post_nbr = Common.noNulls(sec_post_nbr);
    }


    /**
     * Set sec_deptid 
     * @param sec_deptid
     */
    public void setSec_deptid(String sec_deptid) {
        this.sec_deptid = Common.noNulls(sec_deptid);
    }


    /**
     * Set sec_effdt
     * @param sec_effdt
     */
    public void setSec_effdt(String sec_effdt) {
        this.sec_effdt = Common.noNulls(sec_effdt);
    }


    /**
     * Set local_addr1
     * @param local_addr1
     */
    public void setLocal_addr1(String local_addr1) {
        this.local_addr1 = Common.noNulls(local_addr1);
    }


    /**
     * Set local_addr2
     * @param local_addr2
     */
    public void setLocal_addr2(String local_addr2) {
        this.local_addr2 = Common.noNulls(local_addr2);
    }


    /**
     * Set local_city
     * @param local_city
     */
    public void setLocal_city(String local_city) {
        this.local_city = Common.noNulls(local_city);
    }


    /**
     * Set local_state
     * @param local_state
     */
    public void setLocal_state(String local_state) {
        this.local_state = Common.noNulls(local_state);
    }


    /**
     * Set local_postal
     * @param local_postal
     */
    public void setLocal_postal(String local_postal) {
        this.local_postal = Common.noNulls(local_postal);
    }


    /**
     * Set local_phone
     * @param local_phone
     */
    public void setLocal_phone(String local_phone) {
        this.local_phone = Common.noNulls(local_phone);
    }


    /**
     * Set student_college_code
     * @param student_college_code
     */
    public void setStudent_college_code(String student_college_code) {
        this.student_college_code = Common.noNulls(student_college_code);
    }


    /**
     * Set student_college_name
     * @param student_college_name
     */
    public void setStudent_college_name(String student_college_name) {
        this.student_college_name = Common.noNulls(student_college_name);
    }


    /**
     * Set student_status
     * @param student_status
     */
    public void setStudent_status(String student_status) {
        this.student_status = Common.noNulls(student_status);
    }


    /**
     * Set student_status_date
     * @param student_status_date
     */
    public void setStudent_status_date(String student_status_date) {
        this.student_status_date = Common.noNulls(student_status_date);
    }


    /**
     * Set student_suppress_flag
     * @param student_suppress_flag
     */
    public void setStudent_suppress_flag(String student_suppress_flag) {
        this.student_suppress_flag = Common.noNulls(student_suppress_flag);
    }


    /**
     * Set local_contact_name
     * @param local_contact_name
     */
    public void setLocal_contact_name(String local_contact_name) {
        this.local_contact_name = Common.noNulls(local_contact_name);
    }


    /**
     * Set local_contact_relationship
     * @param local_contact_relationship
     */
    public void setLocal_contact_relationship(String local_contact_relationship) {
        this.local_contact_relationship = Common.noNulls(local_contact_relationship);
    }


    /**
     * Set local_contact_phone
     * @param local_contact_phone
     */
    public void setLocal_contact_phone(String local_contact_phone) {
        this.local_contact_phone = Common.noNulls(local_contact_phone);
    }


    /**
     * Set other_contact_name
     * @param other_contact_name
     */
    public void setOther_contact_name(String other_contact_name) {
        this.other_contact_name = Common.noNulls(other_contact_name);
    }


    /**
     * Set other_contact_relationship
     * @param other_contact_relationship
     */
    public void setOther_contact_relationship(String other_contact_relationship) {
        this.other_contact_relationship = Common.noNulls(other_contact_relationship);
    }


    /**
     * Set other_contact_phone
     * @param other_contact_phone
     */
    public void setOther_contact_phone(String other_contact_phone) {
        this.other_contact_phone = Common.noNulls(other_contact_phone);
    }


    /**
     * Set private_work_phone
     * @param private_work_phone
     */
    public void setPrivate_work_phone(String private_work_phone) {
        this.private_work_phone = Common.noNulls(private_work_phone);
    }


    /**
     * Set work_phone1
     * @param work_phone1
     */
    public void setWork_phone1(String work_phone1) {
        this.work_phone1 = Common.noNulls(work_phone1);
    }


    /**
     * Set work_phone2
     * @param work_phone2
     */
    public void setWork_phone2(String work_phone2) {
        this.work_phone2 = Common.noNulls(work_phone2);
    }


    /**
     * Set cell_phone
     * @param cell_phone
     */
    public void setCell_phone(String cell_phone) {
        this.cell_phone = Common.noNulls(cell_phone);
    }


    /**
     * Set pager
     * @param pager
     */
    public void setPager(String pager) {
        this.pager = Common.noNulls(pager);
    }


    /**
     * Set fax1
     * @param fax1
     */
    public void setFax1(String fax1) {
        this.fax1 = Common.noNulls(fax1);
    }


    /**
     * Set fax2
     * @param fax2
     */
    public void setFax2(String fax2) {
        this.fax2 = Common.noNulls(fax2);
    }


    /**
     * Set pri_dept_node4
     * @param pri_dept_node4
     */
    public void setPri_dept_node4(String pri_dept_node4) {
        this.pri_dept_node4 = Common.noNulls(pri_dept_node4);
    }


    /**
     * Set sec_dept_node4
     * @param sec_dept_node4
     */
    public void setSec_dept_node4(String sec_dept_node4) {
        this.sec_dept_node4 = Common.noNulls(sec_dept_node4);
    }


    /**
     * Set alumni
     * @param alumni
     */
    public void setAlumni(String alumni) {
        this.alumni = Common.noNulls(alumni);
    }


    /**
     * Set other_person_type
     * @param other_person_type
     */
    public void setOther_person_type(String other_person_type) {
        this.other_person_type = Common.noNulls(other_person_type);
    }


    /**
     * Set state
     * @param state
     */
    public void setState(String state) {
        this.state = Common.noNulls(state);
    }


    /**
     * Set exchange_state
     * @param exchange_state
     */
    public void setExchange_state(String exchange_state) {
        this.exchange_state = Common.noNulls(exchange_state);
    }


    /**
     * Set last_update
     * @param last_update
     */
    public void setLast_update(String last_update) {
        this.last_update = Common.noNulls(last_update);
    }


    /**
     * Set source
     * @param source
     */
    public void setSource(String source) {
        this.source = Common.noNulls(source);
    }



    /**
     * Get update_user value
     * @return the update_user
     */
    public String getUpdate_user() {
        return update_user;
    }


    /**
     * Get update_app value
     * @return the update_app
     */
    public String getUpdate_app() {
        return update_app;
    }


    /**
     * Set update_user value
     * @param update_user
     */
    public void setUpdate_user(String update_user) {
        this.update_user = Common.noNulls(update_user);
    }


    /**
     * Set update_app
     * @param update_app
     */
    public void setUpdate_app(String update_app) {
        this.update_app = Common.noNulls(update_app);
    }


    /**
     * Set feed indicator
     */
    public void setFeedAction(String s) {
        // Unlike most String setters here, this stores the argument as given, with no
        // Common.noNulls and no trim.
        feedAction = s;
    }

    
    /**
     * Get feed indicator
     */
    public String getFeedAction() {
        // May return an untrimmed single character from the feed, or null if null was passed to
        // setFeedAction.
        return feedAction;
    }


    /**
     * Parse each line of the feed into fields
     * @param line
     * @return ProvisioningRecord
     */
    public static ProvisioningRecord parseLineIntoRecord(String line) {
        // Builds a record from one fixed-width feed line. The line must not be null and must be at
        // least 1492 characters long, because every field up to fax2 is read without a length
        // check. A null line throws NullPointerException, and a shorter line makes substring throw
        // StringIndexOutOfBoundsException.
        ProvisioningRecord record = new ProvisioningRecord();

        // Offsets are zero-based, and the end index is exclusive. For example, netID takes
        // characters 0 to 19 (20 wide) and emplID takes 20 to 30 (11 wide). Each value is trimmed
        // before it is stored, so padding is dropped and an all-blank column becomes "".
        record.setNetID(line.substring(0, 20).trim());
        record.setEmplID(line.substring(20, 31).trim());
        record.setPri_first_name(line.substring(31, 61).trim());
        record.setPri_middle_name(line.substring(61, 91).trim());
        record.setPri_last_name(line.substring(91, 121).trim());
        record.setPri_suffix(line.substring(121, 136).trim());
        record.setPri_name(line.substring(136, 186).trim());
        record.setPref_first_name(line.substring(186, 216).trim());
        record.setPref_middle_name(line.substring(216, 246).trim());
        record.setPref_last_name(line.substring(246, 276).trim());
        record.setPref_suffix(line.substring(276, 291).trim());
        record.setPref_name(line.substring(291, 341).trim());
        // person_type is a single character at index 341. A blank column stores "".
        record.setPerson_type(line.substring(341, 342).trim());
        record.setHome_addr1(line.substring(342, 397).trim());
        record.setHome_addr2(line.substring(397, 452).trim());
        record.setHome_city(line.substring(452, 482).trim());
        record.setHome_state(line.substring(482, 488).trim());
        record.setHome_postal(line.substring(488, 500).trim());
        record.setHome_phone(line.substring(500, 520).trim());
        record.setHome_country(line.substring(520, 550).trim());
        // suppress_addr is one character wide, at index 550.
        record.setSuppress_addr(line.substring(550, 551).trim());
        record.setPri_employee_type(line.substring(551, 561).trim());
        // pri_job_status is one character wide, at index 561.
        record.setPri_job_status(line.substring(561, 562).trim());
        record.setPri_job_title(line.substring(562, 592).trim());
        record.setPri_working_title(line.substring(592, 622).trim());
        record.setPri_dept_name_long(line.substring(622, 652).trim());
        // Columns 652, 659 to 664 and 673 to 675 lie between fields and are never read.
        // pri_jobcode is 6 wide (653 to 658), pri_post_nbr is 8 wide (665 to 672) and pri_deptid
        // is 10 wide (676 to 685).
        record.setPri_jobcode(line.substring(653, 659).trim());
        record.setPri_post_nbr(line.substring(665, 673).trim());
        record.setPri_deptid(line.substring(676, 686).trim());
        record.setPri_effdt(line.substring(686, 694).trim());
        // The secondary job block repeats the primary layout 143 columns further on. For example,
        // 551 + 143 = 694 and 653 + 143 = 796. The same unread gaps recur at 795, 802 to 807 and
        // 816 to 818.
        record.setSec_employee_type(line.substring(694, 704).trim());
        record.setSec_job_status(line.substring(704, 705).trim());
        record.setSec_job_title(line.substring(705, 735).trim());
        record.setSec_working_title(line.substring(735, 765).trim());
        record.setSec_dept_name_long(line.substring(765, 795).trim());
        record.setSec_jobcode(line.substring(796, 802).trim());
        record.setSec_post_nbr(line.substring(808, 816).trim());
        record.setSec_deptid(line.substring(819, 829).trim());
        record.setSec_effdt(line.substring(829, 837).trim());
        // Columns 837 to 842 are skipped before local_addr1 starts.
        record.setLocal_addr1(line.substring(843, 898).trim());
        record.setLocal_addr2(line.substring(898, 953).trim());
        record.setLocal_city(line.substring(953, 983).trim());
        record.setLocal_state(line.substring(983, 989).trim());
        record.setLocal_postal(line.substring(989, 1001).trim());
        record.setLocal_phone(line.substring(1001, 1021).trim());
        record.setStudent_college_code(line.substring(1021, 1025).trim());
        record.setStudent_college_name(line.substring(1025, 1055).trim());
        record.setStudent_status(line.substring(1055, 1059).trim());
        record.setStudent_status_date(line.substring(1059, 1067).trim());
        record.setStudent_suppress_flag(line.substring(1067, 1068).trim());
        // emn_text is read before emn_voice, and each is 24 wide. Their setters do not go through
        // Common.noNulls, but a trimmed substring is never null, so they hold strings here.
        record.setEmn_text(line.substring(1068, 1092).trim());
        record.setEmn_voice(line.substring(1092, 1116).trim());
        record.setLocal_contact_name(line.substring(1116, 1166).trim());
        record.setLocal_contact_relationship(line.substring(1166, 1196).trim());
        record.setLocal_contact_phone(line.substring(1196, 1220).trim());
        record.setOther_contact_name(line.substring(1220, 1270).trim());
        record.setOther_contact_relationship(line.substring(1270, 1300).trim());
        record.setOther_contact_phone(line.substring(1300, 1324).trim());
        record.setPrivate_work_phone(line.substring(1324, 1348).trim());
        record.setWork_phone1(line.substring(1348, 1372).trim());
        record.setWork_phone2(line.substring(1372, 1396).trim());
        record.setCell_phone(line.substring(1396, 1420).trim());
        record.setPager(line.substring(1420, 1444).trim());
        record.setFax1(line.substring(1444, 1468).trim());
        record.setFax2(line.substring(1468, 1492).trim());
        // pri_dept_node4 is read from 1522 to 1531 and sec_dept_node4 from 1612 to 1621. Both are
        // read only when the line is longer than 1494 characters; otherwise they keep "". Columns
        // from 1492 up to those positions are not read.
        if (line.length() > 1494) {
            record.setPri_dept_node4(line.substring(Math.min(1522, line.length()), Math.min(1532, line.length())).trim());
            record.setSec_dept_node4(line.substring(Math.min(1612, line.length()), Math.min(1622, line.length())).trim());
        }

        // The feed action is the single character at index 1673. It is read only when the line has
        // at least 1674 characters, and otherwise feedAction stays "".
        if (line.length() > 1673) {
            // This value is not trimmed, so a blank column stores " " rather than "".
            record.setFeedAction(line.substring(1673, 1674));
        }

        // Fields that are not part of the line layout keep their defaults. These include alumni,
        // other_person_type, state, exchange_state, all boolean flags, all Date fields and the
        // directory and mail fields.
        return record;
    }

    /* Debugging method */

    /** 
     * toString()
     * @return a pipe-delimited summary of the record
     */
    @Override
    public String toString() {
        // 100 is only the starting capacity, and the buffer grows as needed.
        StringBuffer sb = new StringBuffer(100);

        // The output order is fixed: netID, emplID, pri_name, person_type, activeEmployee,
        // activeStudent, alumni, other_person_type, state, exchange_state. Values are appended as
        // they are, with no escaping of "|".
        sb.append(getNetID());
        sb.append("|");
        sb.append(getEmplID());
        sb.append("|");
        // This goes through getPri_name, so a blank pri_name shows the name built from its parts.
        sb.append(getPri_name());
        sb.append("|");
        sb.append(getPerson_type());
        sb.append("|");
        // Boolean flags are shown as "Y" or "N", the same letters the String flag setters accept.
        sb.append(isActiveEmployee()?"Y":"N");
        sb.append("|");
        sb.append(isActiveStudent()?"Y":"N");
        sb.append("|");
        sb.append(getAlumni());
        sb.append("|");
        sb.append(getOther_person_type());
        sb.append("|");
        sb.append(getState());
        sb.append("|");
        sb.append(getExchange_state());
        return sb.toString();
    }

    
    /**
     * getDescription
     * @return the description
     */
    public String getDescription() {
        return description;
    }



    /**
     * getCampusAddress
     * @return the campusAddress
     */
    public String getCampusAddress() {
        return campusAddress;
    }


    /**
     * getCampusPhone
     * @return the campusPhone
     */
    public String getCampusPhone() {
        return campusPhone;
    }


    /**
     * getProxy
     * @return the proxy
     */
    public String getProxy() {
        return proxy;
    }



    /**
     * getHideLocalAddress
     * @return the hideLocalAddress
     */
    public String getHideLocalAddress() {
        return hideLocalAddress;
    }


    /**
     * getHideHomeAddress
     * @return the hideHomeAddress
     */
    public String getHideHomeAddress() {
        return hideHomeAddress;
    }


    /**
     * getHideName
     * @return the hideName
     */
    public String getHideName() {
        return hideName;
    }


    /**
     * getDirRecordStatus
     * @return the dirRecordStatus
     */
    public String getDirRecordStatus() {
        return dirRecordStatus;
    }


    /**
     * getLabeledUri
     * @return the labeledUri
     */
    public String getLabeledUri() {
        return labeledUri;
    }


    /**
     * getMailRouting
     * @return the mailRouting
     */
    public String getMailRouting() {
        return mailRouting;
    }


    /**
     * getMailAlternate
     * @return the mailAlternate
     */
    public String getMailAlternate() {
        return mailAlternate;
    }


    /**
     * getMailAux
     * @return the mailAux
     */
    public String getMailAux() {
        return mailAux;
    }


    /**
     * getMailPublished
     * @return the mailPublished
     */
    public String getMailPublished() {
        return mailPublished;
    }


    /**
     * getMailNickname
     * @return the mailNickname
     */
    public String getMailNickname() {
        return mailNickname;
    }



    /**
     * setDescription
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = Common.noNulls(description);
    }



    /**
     * setCampusAddress
     * @param campusAddress the campusAddress to set
     */
    public void setCampusAddress(String campusAddress) {
        this.campusAddress = Common.noNulls(campusAddress);
    }


    /**
     * setCampusPhone
     * @param campusPhone the campusPhone to set
     */
    public void setCampusPhone(String campusPhone) {
        this.campusPhone = Common.noNulls(campusPhone);
    }


    /**
     * setProxy
     * @param proxy the proxy to set
     */
    public void setProxy(String proxy) {
        this.proxy = Common.noNulls(proxy);
    }



    /**
     * setHideLocalAddress
     * @param hideLocalAddress the hideLocalAddress to set
     */
    public void setHideLocalAddress(String hideLocalAddress) {
        this.hideLocalAddress = Common.noNulls(hideLocalAddress);
    }


    /**
     * setHideHomeAddress
     * @param hideHomeAddress the hideHomeAddress to set
     */
    public void setHideHomeAddress(String hideHomeAddress) {
        this.hideHomeAddress = Common.noNulls(hideHomeAddress);
    }


    /**
     * setHideName
     * @param hideName the hideName to set
     */
    public void setHideName(String hideName) {
        this.hideName = Common.noNulls(hideName);
    }


    /**
     * setDirRecordStatus
     * @param dirRecordStatus the dirRecordStatus to set
     */
    public void setDirRecordStatus(String dirRecordStatus) {
        this.dirRecordStatus = Common.noNulls(dirRecordStatus);
    }


    /**
     * setLabeledUri
     * @param labeledUri the labeledUri to set
     */
    public void setLabeledUri(String labeledUri) {
        this.labeledUri = Common.noNulls(labeledUri);
    }


    /**
     * setMailRouting
     * @param mailRouting the mailRouting to set
     */
    public void setMailRouting(String mailRouting) {
        this.mailRouting = Common.noNulls(mailRouting);
    }


    /**
     * setMailAlternate
     * @param mailAlternate the mailAlternate to set
     */
    public void setMailAlternate(String mailAlternate) {
        this.mailAlternate = Common.noNulls(mailAlternate);
    }


    /**
     * setMailAux
     * @param mailAux the mailAux to set
     */
    public void setMailAux(String mailAux) {
        this.mailAux = Common.noNulls(mailAux);
    }


    /**
     * setMailPublished
     * @param mailPublished the mailPublished to set
     */
    public void setMailPublished(String mailPublished) {
        this.mailPublished = Common.noNulls(mailPublished);
    }


    /**
     * setMailNickname
     * @param mailNickname the mailNickname to set
     */
    public void setMailNickname(String mailNickname) {
        this.mailNickname = Common.noNulls(mailNickname);
    }



    /**
     * getDir_local_addr
     * @return the dir_local_addr
     */
    public String getDir_local_addr() {
        return dir_local_addr;
    }


    /**
     * getDir_home_addr
     * @return the dir_home_addr
     */
    public String getDir_home_addr() {
        return dir_home_addr;
    }


    /**
     * isEmployee
     * @return the employee
     */
    public boolean isEmployee() {
        return employee;
    }


    /**
     * isActiveEmployee
     * @return the activeEmployee flag
     */
    public boolean isActiveEmployee() {
        // toString shows this flag as "Y" or "N".
        return activeEmployee;
    }


    /**
     * isStaff
     * @return the staff
     */
    public boolean isStaff() {
        return staff;
    }


    /**
     * isAcademic
     * @return the academic
     */
    public boolean isAcademic() {
        return academic;
    }


    /**
     * isEmeritus
     * @return the emeritus
     */
    public boolean isEmeritus() {
        return emeritus;
    }

    public boolean isFaculty() {
        return faculty;
    }

    public boolean isAffiliate() {
        return affiliate;
    }

    /**
     * isRetired
     * @return the retired
     */
    public boolean isRetired() {
        return retired;
    }


    /**
     * isOnLeave
     * @return the onLeave
     */
    public boolean isOnLeave() {
        return onLeave;
    }


    /**
     * isTerminated
     * @return the terminated
     */
    public boolean isTerminated() {
        return terminated;
    }



    /**
     * setDir_local_addr
     * @param dir_local_addr the dir_local_addr to set
     */
    public void setDir_local_addr(String dir_local_addr) {
        // Unlike most String setters here, this stores the argument without Common.noNulls, so the
        // field can hold null.
        this.dir_local_addr = dir_local_addr;
    }


    /**
     * setDir_home_addr
     * @param dir_home_addr the dir_home_addr to set
     */
    public void setDir_home_addr(String dir_home_addr) {
        // Stores the argument without Common.noNulls, so the field can hold null.
        this.dir_home_addr = dir_home_addr;
    }


    /**
     * setEmployee
     * @param emp the flag to set
     */
    public void setEmployee(String emp) {
        // String form of the flag setter. It goes through stringFlagToBoolean, so any input other
        // than "Y" or "y" clears the flag.
        this.employee = stringFlagToBoolean(emp);
    }


    /**
     * setActiveEmployee
     * @param active the flag to set
     */
    public void setActiveEmployee(String active) {
        this.activeEmployee = stringFlagToBoolean(active);
    }


    /**
     * setStaff
     * @param staff the flag to set
     */
    public void setStaff(String staff) {
        this.staff = stringFlagToBoolean(staff);
    }


    /**
     * setAcademic
     * @param academic the flag to set
     */
    public void setAcademic(String academic) {
        this.academic = stringFlagToBoolean(academic);
    }


    /**
     * setEmeritus
     * @param emeritus the flag to set
     */
    public void setEmeritus(String emeritus) {
        this.emeritus = stringFlagToBoolean(emeritus);
    }


    /**
     * String form of setFaculty(boolean). Only "Y" in any case sets the flag.
     */
    public void setFaculty(String faculty) {
        this.faculty = stringFlagToBoolean(faculty);
    }

    /**
     * String form paired with setAffiliate(boolean). Only "Y" in any case sets the affiliate flag.
     */
    public void setAffilate(String affiliate) {
        this.affiliate = stringFlagToBoolean(affiliate);
    }

    /**
     * setRetired
     * @param retired the flag to set
     */
    public void setRetired(String retired) {
        this.retired = stringFlagToBoolean(retired);
    }


    /**
     * setOnLeave
     * @param onLeave the flag to set
     */
    public void setOnLeave(String onLeave) {
        this.onLeave = stringFlagToBoolean(onLeave);
    }


    /**
     * setTerminated
     * @param terminated the flag to set
     */
    public void setTerminated(String terminated) {
        this.terminated = stringFlagToBoolean(terminated);
    }


    /**
     * setEmployee
     * @param b the flag to set
     */
    public void setEmployee(boolean b) {
        // Boolean overload. It stores the value directly, without the "Y" test.
        employee = b;
    }


    /**
     * setActiveEmployee
     * @param b the flag to set
     */
    public void setActiveEmployee(boolean b) {
        activeEmployee = b;
    }


    /**
     * setStaff
     * @param b the flag to set
     */
    public void setStaff(boolean b) {
        staff = b;
    }


    /**
     * setAcademic
     * @param b the flag to set
     */
    public void setAcademic(boolean b) {
        academic = b;
    }


    /**
     * setEmeritus
     * @param b the flag to set
     */
    public void setEmeritus(boolean b) {
        emeritus = b;
    }


    /**
     * setRetired
     * @param b the flag to set
     */
    public void setRetired(boolean b) {
        retired = b;
    }


    /**
     * setOnLeave
     * @param b the flag to set
     */
    public void setOnLeave(boolean b) {
        onLeave = b;
    }


    /**
     * setTerminated
     * @param b the flag to set
     */
    public void setTerminated(boolean b) {
        terminated = b;
    }



    /**
     * Only "Y" in any letter case yields true. null, "", "N", "yes" and " Y" all yield false, and
     * "y" yields true.
     */
    private boolean stringFlagToBoolean(String s) {
        boolean ret = false;
        if (s != null && s.equalsIgnoreCase("Y")) {
            ret = true;
        }
        return ret;
    }


    /**
     * Maps true to "Y" and false to "N", the two values stringFlagToBoolean reads back unchanged.
     */
    private String booleanFlagToString(boolean b) {
        if (b) {
            return "Y";
        } else {
            return "N";
        }
    }


    /**
     * Clears only the seven home address and phone fields. suppress_addr, hideHomeAddress and
     * dir_home_addr are left unchanged.
     */
    public void clearHomeAddress() {
        home_addr1 = "";
        home_addr2 = "";
        home_city = "";
        home_state = "";
        home_postal = "";
        home_phone = "";
        home_country = "";
    }


    /**
     * Clears only the six local address and phone fields. hideLocalAddress and dir_local_addr are
     * left unchanged.
     */
    public void clearLocalAddress() {
        local_addr1 = "";
        local_addr2 = "";
        local_city = "";
        local_state = "";
        local_postal = "";
        local_phone = "";
    }


    /**
     * Resets both job blocks, both node4 fields, priJobHidden and the employee flags listed below.
     * terminated, faculty, affiliate, retired_faculty, hire_date and termination_dt are not
     * touched and keep whatever they held.
     */
    public void clearEmployeeInfo() {
        // The test is exact and case-sensitive, so a person_type of "e" is left as it is.
        if (person_type.equals("E")) {  // No other person types involve employee status at a primary level.
            person_type = "";
        }
        pri_employee_type = "";
        pri_job_status = "";
        pri_job_title = "";	
        pri_working_title = "";
        pri_dept_name_long = "";
        pri_jobcode = "";
        pri_post_nbr = "";
        pri_deptid = "";
        pri_effdt = "";
        sec_employee_type = "";
        sec_job_status = "";
        sec_job_title = "";
        sec_working_title = "";
        sec_dept_name_long = "";
        sec_jobcode = "";
        sec_post_nbr = "";
        sec_deptid = "";
        sec_effdt = "";
        pri_dept_node4 = "";
        sec_dept_node4 = "";
        employee = false;
        activeEmployee = false;
        staff = false;
        academic = false;
        emeritus = false;
        retired = false;
        onLeave = false;
        priJobHidden = false;
    }


    /**
     * Resets only the four college and status fields and, when it matches, person_type.
     * student_suppress_flag and the student and activeStudent flags keep their values.
     */
    public void clearStudentInfo() {
        // The test is exact and case-sensitive, so a person_type of "s" is left as it is.
        if (person_type.equals("S")) {  // No other person types involve student status at a primary level.
            person_type = "";
        }
        student_college_code = "";
        student_college_name = "";
        student_status = "";
        student_status_date = "";
    }


    /**
     * @return the dir_type
     */
    public String getDir_type() {
        return dir_type;
    }


    /**
     * @return the dir_primary_aff
     */
    public String getDir_primary_aff() {
        return dir_primary_aff;
    }


    /**
     * @param dir_type the dir_type to set
     */
    public void setDir_type(String dir_type) {
        this.dir_type = Common.noNulls(dir_type);
    }


    /**
     * @param dir_primary_aff the dir_primary_aff to set
     */
    public void setDir_primary_aff(String dir_primary_aff) {
        this.dir_primary_aff = Common.noNulls(dir_primary_aff);
    }

    /** Getters and setters for
     * hire_date
     * date_of_death
     * proxy_renewal_date
     */


    /**
     * @return the proxy_renewal_date
     */
    public Date getProxy_renewal_date() {
        // Returns the stored Date object itself. A caller who changes it changes this record.
        return proxy_renewal_date;
    }
    
    /**
     * @return the hire_date
     */
    public Date getHire_date() {
        return hire_date;
    }
    
    /**
     * @return the date_of_death
     */
    public Date getDate_of_death() {
        return date_of_death;
    }
 

    /**
     * @param proxy_renewal_date the proxy_renewal_date to set
     */
    public void setProxy_renewal_date(Date proxy_renewal_date) {
        // Keeps the caller's Date reference, not a copy, so later changes to that object show up
        // here. The same holds for the other Date setters.
        this.proxy_renewal_date = proxy_renewal_date;
    }
    
    /**
     * @param hire_date the hire_date to set
     */
    public void setHire_date(Date hire_date) {
        this.hire_date = hire_date;
    }
    
    
    /**
     * @param date_of_death the date_of_death to set
     */
    public void setDate_of_death(Date date_of_death) {
        this.date_of_death = date_of_death;
    }

    /**
     * @param hide_mobile the hide_mobile to set
     */
    public void setHide_mobile(boolean hide_mobile) {
        this.hide_mobile = hide_mobile;
    }

    /**
     * @return the hide_mobile
     */
    public boolean getHide_mobile() {
        // The boolean getter here is named getHide_mobile rather than isHide_mobile.
        return hide_mobile;
    }


    public String getCampus_building_name() {
        return campus_building_name;
    }


    public void setCampus_building_name(String campus_building_name) {
        // The campus building and room setters store their argument without Common.noNulls, so
        // these fields can hold null.
        this.campus_building_name = campus_building_name;
    }


    public String getCampus_building_code() {
        return campus_building_code;
    }


    public void setCampus_building_code(String campus_building_code) {
        this.campus_building_code = campus_building_code;
    }


    public String getCampus_room() {
        return campus_room;
    }


    public void setCampus_room(String campus_room) {
        this.campus_room = campus_room;
    }

    /**
     * @return the spam_optout
     */
    public boolean isSpam_optout() {
        return spam_optout;
    }


    /**
     * @param spam_optout the spam_optout to set
     */
    public void setSpam_optout(boolean spam_optout) {
        this.spam_optout = spam_optout;
    }


    public String getDir_nickname() {
        return dir_nickname;
    }


    public void setDir_nickname(String dir_nickname) {
        // Stores the argument without Common.noNulls, so the field can hold null.
        this.dir_nickname = dir_nickname;
    }


    public String getEmn_voice() {
        return emn_voice;
    }


    public String getEmn_text() {
        return emn_text;
    }


    public void setEmn_voice(String emn_voice) {
        // The emn setters store their argument without Common.noNulls. parseLineIntoRecord always
        // passes them a non-null trimmed substring.
        this.emn_voice = emn_voice;
    }


    public void setEmn_text(String emn_text) {
        this.emn_text = emn_text;
    }

    
    public boolean isStudent() {
        return student;
    }


    public boolean isActiveStudent() {
        return activeStudent;
    }


    
    public boolean isPriJobHidden() {
        return priJobHidden;
    }


    public Date getEntitlements_dt() {
        return entitlements_dt;
    }


    public Date getEntitlements_optin_dt() {
        return entitlements_optin_dt;
    }


    public Date getMailrouting_dt() {
        return mailrouting_dt;
    }


    public Date getActivated_dt() {
        return activated_dt;
    }


    public Date getUnaffiliated_dt() {
        return unaffiliated_dt;
    }


    /**
     * student and activeStudent have only boolean setters, with no "Y"/"N" String form, and
     * parseLineIntoRecord does not set them.
     */
    public void setStudent(boolean student) {
        this.student = student;
    }


    public void setActiveStudent(boolean activeStudent) {
        this.activeStudent = activeStudent;
    }


    
    /**
     * clearEmployeeInfo sets this back to false.
     */
    public void setPriJobHidden(boolean priJobHidden) {
        this.priJobHidden = priJobHidden;
    }


    public void setEntitlements_dt(Date entitlements_dt) {
        this.entitlements_dt = entitlements_dt;
    }


    public void setEntitlements_optin_dt(Date entitlements_optin_dt) {
        this.entitlements_optin_dt = entitlements_optin_dt;
    }


    public void setMailrouting_dt(Date mailrouting_dt) {
        this.mailrouting_dt = mailrouting_dt;
    }


    public void setActivated_dt(Date activated_dt) {
        this.activated_dt = activated_dt;
    }


    public void setUnaffiliated_dt(Date unaffiliated_dt) {
        this.unaffiliated_dt = unaffiliated_dt;
    }


    /**
     * @param faculty the faculty to set
     */
    public void setFaculty(boolean faculty) {
        this.faculty = faculty;
    }


    /**
     * @param affiliate the affiliate to set
     */
    public void setAffiliate(boolean affiliate) {
        this.affiliate = affiliate;
    }


    public Date getTermination_dt() {
        return termination_dt;
    }


    public void setTermination_dt(Date termination_dt) {
        this.termination_dt = termination_dt;
    }
    
    /**
     * isRetiredFaculty
     * @return the Faculty Retired status
     */
    public boolean isRetiredFaculty() {
        return retired_faculty;
    }

    /**
     * setRetiredFaculty
     * @param rf the Retired Faculty flag to set from a String (Y or N).
     */
    public void setRetiredFaculty(String rf) {
        // Any value other than "Y" or "y", including "N" and null, sets retired_faculty to false.
        this.retired_faculty = stringFlagToBoolean(rf);
    }

    /**
     * setRetiredFaculty
     * @param rf the Retired Faculty flag to set from a boolean.
     */
    public void setRetiredFaculty(boolean rf) {
        retired_faculty = rf;
    }

}
