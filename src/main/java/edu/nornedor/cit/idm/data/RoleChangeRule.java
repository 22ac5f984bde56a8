/*
 * Holds one role-change rule as plain state: the group whose users it covers, the Condition that
 * triggers it and the Action to take. It also keeps an owner, an admin group, three timestamps and
 * a notification address. Nothing here evaluates or runs the rule: callers fill it through setters
 * and read it back through getters. toString renders the whole rule on one line for logging. The
 * three Date fields, the group, the condition, the action and noLongerReportsToValue start as null
 * and stay null until set.
 */
package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.util.Common;

import java.util.Date;

public class RoleChangeRule {
    /**
     * Only stored in takeThisAction; no method in this class branches on it.
     */
    public enum Action {
        REMOVE_FROM_GROUP_AND_NOTIFY,
        NOTIFY
    };
    
    /**
     * Only stored in onThisCondition; the class does not check that a condition and
     * noLongerReportsToValue are set together.
     */
    public enum Condition {
        OU_CHANGE,
        ORG_CHANGE,
        POSITION_CHANGE,
        AFFILIATION_CHANGE,
        NO_LONGER_REPORTS_TO_POSITION,
        NO_LONGER_REPORTS_TO_OU,
        NO_LONGER_REPORTS_TO_DEPTID,
        NO_LONGER_EMPLOYEE,
        NO_LONGER_AFFILIATED
    }

    /**
     * Owner, admin group and notification address start as empty strings, and their setters pass
     * every value through Common.noNulls; the remaining fields have no such step.
     */
    private String ruleOwner = "";
    private String ruleAdminGroup = "";
    private Date ruleCreated = null;
    private Date ruleLastModified = null;
    private Date ruleLastTriggered = null;
    private String forUsersInGroup = null;
    private Condition onThisCondition = null;
    private Action takeThisAction = null;
    private String notificationEmailAddress = "";
    private String noLongerReportsToValue = null;

    public String getRuleOwner() {
        return ruleOwner;
    }
    
    public void setRuleOwner(String ruleOwner) {
        this.ruleOwner = Common.noNulls(ruleOwner);
    }
    
    public String getRuleAdminGroup() {
        return ruleAdminGroup;
    }

    public void setRuleAdminGroup(String ruleAdminGroup) {
        this.ruleAdminGroup = Common.noNulls(ruleAdminGroup);
    }

    public Date getRuleCreated() {
        return ruleCreated;
    }

    /**
     * The Date is kept by reference, so later changes to the caller's Date object show up in this
     * rule.
     */
    public void setRuleCreated(Date ruleCreated) {
        this.ruleCreated = ruleCreated;
    }

    public Date getRuleLastModified() {
        return ruleLastModified;
    }
    
    public void setRuleLastModified(Date ruleLastModified) {
        this.ruleLastModified = ruleLastModified;        
    }

    public Date getRuleLastTriggered() {
        return ruleLastTriggered;
    }
    
    public void setRuleLastTriggered(Date ruleLastTriggered) {
        this.ruleLastTriggered = ruleLastTriggered;
    }

    public String getForUsersInGroup() {
        return forUsersInGroup;
    }
    
    public void setForUsersInGroup(String forUsersInGroup) {
        this.forUsersInGroup = forUsersInGroup;
    }

    public Condition getOnThisCondition() {
        return onThisCondition;
    }
    
    public void setOnThisCondition(Condition onThisCondition) {
        this.onThisCondition = onThisCondition;
    }
    
    public Action getTakeThisAction() {
        return takeThisAction;
    }
    
    public void setTakeThisAction(Action takeThisAction) {
        this.takeThisAction = takeThisAction;
    }

    public String getNotificationEmailAddress() {
        return notificationEmailAddress;
    }
    
    public void setNotificationEmailAddress(String notificationEmailAddress) {
        this.notificationEmailAddress = Common.noNulls(notificationEmailAddress);
    }

    
    public String getNoLongerReportsToValue() {
        return noLongerReportsToValue;
    }

    
    public void setNoLongerReportsToValue(String noLongerReportsToValue) {
        this.noLongerReportsToValue = noLongerReportsToValue;
    }
    
    /**
     * Unset fields appear as the text null. After onThisCondition the separator switches from "; "
     * to ": ", so anything splitting this line must accept both.
     */
    public String toString() {
        return new StringBuilder("RoleChangeRule: owner:")
                .append(ruleOwner)
                .append("; admin:")
                .append(ruleAdminGroup)
                .append("; created:")
                .append(ruleCreated)
                .append("; lastModified:")
                .append(ruleLastModified)
                .append("; lastTriggered:")
                .append(ruleLastTriggered)
                .append("; forUsersInGroup:")
                .append(forUsersInGroup)
                .append("; onThisCondition:")
                .append(onThisCondition)
                .append(": noLongerReportsToValue:")
                .append(noLongerReportsToValue)
                .append(": takeThisAction:")
                .append(takeThisAction)
                .append(": notificationEmailAddress:")
                .append(notificationEmailAddress)
        .toString();       
    }
}
