/*
 * Carries one recently provisioned staff member's identity, employee type and key dates, and
 * derives display strings from them: a Yes/No for mail setup, a temporary-employee test, and dates
 * rendered as MM/dd/yyyy. Setters store values as given, so the text fields start as "" but can
 * later be set to null. The date fields stay null until set, and the formatted getters and
 * isMailSetup read them directly.
 */
package edu.nornedor.cit.idm.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bean class to hold the data for staff who were recently provisioned.
 */
public class RecentlyProvisionedStaffInfo extends Info {
    /**
     * Each instance builds its own formatter, which the three *Formatted getters use to print
     * month, day and four-digit year.
     */
    private final DateFormat dateOnly = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * These start empty rather than null, but the plain setters below can still put null in them.
     */
    private String netid = "";
    private String emplid = "";
    private String firstName = "";
    private String lastName = "";
    private Date mailRoutingDt = null;
    private String employeeType = "";
    private Date provDate = null;
    private Date activationDate = null;
    private Date hireEffectiveDate = null;

    public String getNetid() {
        return netid;
    }

    public void setNetid(String netid) {
        this.netid = netid;
    }

    public String getEmplid() {
        return emplid;
    }

    public void setEmplid(String emplid) {
        this.emplid = emplid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getMailRoutingDt() {
        return mailRoutingDt;
    }

    public void setMailRoutingDt(Date mailRoutingDt) {
        this.mailRoutingDt = mailRoutingDt;
    }

    /**
     * Is mail set up for this person, i.e. is a mail routing date present?
     */
    public boolean isMailSetup() {
        if (mailRoutingDt != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getMailSetupYesOrNo() {
        return isMailSetup() ? "Yes" : "No";  // should not be used to test logic
    }

    public String getEmployeeType() {
        return employeeType;
    }

    public void setEmployeeType(String employeeType) {
        this.employeeType = employeeType;
    }

    /**
     * Exact, case-sensitive comparison with "temporary"; a null employeeType gives false.
     */
    public boolean isTemp() {
        return "temporary".equals(this.employeeType);
    }

    public Date getProvDate() {
        return provDate;
    }

    public void setProvDate(Date provDate) {
        this.provDate = provDate;
    }

    public String getProvDateFormatted() {
        return dateOnly.format(this.provDate);
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    /**
     * A missing activation date is shown as the word NEVER, while a missing hire date below gives
     * an empty string.
     */
    public String getActivationDateFormatted() {
        return this.activationDate == null ? "NEVER" : dateOnly.format(this.activationDate);
    }

    public Date getHireEffectiveDate() {
        return hireEffectiveDate;
    }

    public void setHireEffectiveDate(Date hireEffectiveDate) {
        this.hireEffectiveDate = hireEffectiveDate;
    }

    public String getHireEffectiveDateFormatted() {
        return this.hireEffectiveDate == null ? "" : dateOnly.format(this.hireEffectiveDate);
    }

    /**
     * Dates here go through Date.toString rather than the MM/dd/yyyy formatter, and mailSetup
     * prints as true or false.
     */
    public String toString() {
        String d = "|";
        return netid + d + emplid + d + firstName + d + lastName + d
                + "employeeType:" + employeeType + d
                + "prov:" + provDate + d
                + "act:" + activationDate + d
                + "mailSetup:" + isMailSetup() + d
                + "hire:" + hireEffectiveDate;
    }
}
