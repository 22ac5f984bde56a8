/*
 * Pairs a job code with three display and notification flags and a person type, set through the
 * constructor but left as public mutable fields.
 */
package edu.nornedor.cit.idm.data;

public class SpecialCaseJobInfo {
    public String jobCode = "";
    public boolean hideInDirectory = false;
    public boolean hideInProvMaster = false;
    public boolean dontSendNotifications = false;
    public String personType = "";
    
    /**
     * Callers must pass the three booleans in the order hideInDirectory, hideInProvMaster,
     * dontSendNotifications; a swapped pair still compiles because all three are plain booleans.
     */
    public SpecialCaseJobInfo(String jobCode, boolean hideInDir, boolean hideInPm, boolean noNotify, String type) {
        this.jobCode = jobCode;
        this.hideInDirectory = hideInDir;
        this.hideInProvMaster = hideInPm;
        this.personType = type;
        this.dontSendNotifications = noNotify;
    }
    
    public String toString() {
        return jobCode + ": hideInDirectory=" + hideInDirectory +
                            "; hideInProvMaster=" + hideInProvMaster +
                            "; dontSendNotifications=" + dontSendNotifications +
                            "; personType=" + personType;
    }
}
