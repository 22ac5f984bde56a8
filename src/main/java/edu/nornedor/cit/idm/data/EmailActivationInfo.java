/*
 * Decides, from stored dates and sent-message counters, when activation reminders, I9 warnings and
 * a password scramble are due for one netid. A caller sets the dates and counters, then queries
 * the isTimeTo methods. Those methods read the clock through getCurrentDate, which a test date can
 * override. Counters are never advanced here, so a due message keeps reporting as due until the
 * caller stores the new count.
 */
package edu.nornedor.cit.idm.data;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/******************************************************************************
*
* File:      EmailActivationInfo.java
*
* Comments:  Bean for email activation info
*
******************************************************************************/

public class EmailActivationInfo {
   public static enum Status{ PENDING, COMPLETED, CANCELLED }
   private static final Log l = LogFactory.getLog(EmailActivationInfo.class);
   /**
    * The deadline is computed in int milliseconds: 14 days is 1,209,600,000 ms, and any value
    * above 24 days would overflow int.
    */
   public static final int DAYS_UNTIL_SCRAMBLE = 14;
   public static final int AC_LIFETIME_HOURS = 24*5;
   private String netid = "";
   private Date provisioningDate = null;
   private Date jobStartDate = null;
   private Status  status = null;
   private Date lastModifiedDate = null;
   private Date currentDateForTestingPurposes = null;
   /**
    * Counts of messages already sent; the decision methods compare them with 1, 2 and 3, and only
    * the setters change them.
    */
   private int netidAcRemindersSent = 0;
   private int netidDisableWarningsSent = 0;
   private Affiliation affiliation = null;

   public EmailActivationInfo() {}

   public void setNetid(String n) { this.netid = n; }
   public String getNetid() { return netid; }

   public void setProvisioningDate(Date d) { this.provisioningDate = d; }
   public Date getProvisioningDate() { return provisioningDate; }

   public void setStatus(Status s) { this.status = s; }
   public Status getStatus() { return status; }

   public void setAffiliation(Affiliation a) { this.affiliation = a; }
   public Affiliation getAffiliation() { return affiliation; }

   /**
    * Throws NullPointerException when both the job start and provisioning dates are null, because
    * the start date is then null.
    */
   public Date getDateOnWhichWillScrableIfI9NotDone() {
      Date startsTickingOn = getJobStartOrProvisioningWhicheverIsLater();
      return new Date(startsTickingOn.getTime() + (1000*60*60*24*DAYS_UNTIL_SCRAMBLE));
   }

   public void setLastModifiedDate(Date d) { this.lastModifiedDate = d; }
   public Date getLastModifiedDate() { return lastModifiedDate; }

   public void setJobStartDate(Date d) { this.jobStartDate = d; }
   public Date getJobStartDate() { return jobStartDate; }

   public void setNetidAcRemindersSent(int i) { this.netidAcRemindersSent = i; }
   public int getNetidAcRemindersSent () { return netidAcRemindersSent; } 
   public void setNetidDisableWarningsSent(int i) { this.netidDisableWarningsSent = i; }
   public int getNetidDisableWarningsSent () { return netidDisableWarningsSent; } 

   public boolean isPending() { return Status.PENDING.equals(status); }

   public int getDaysSinceProvisioning() { return DaysBetween(provisioningDate, getCurrentDate()); }
   public int getBusinessDaysSinceProvisioning() { return BusinessDaysBetween(provisioningDate, getCurrentDate()); }

   public int getDaysSinceJobStartOrProvisioningWhicheverIsLater() { 
      return DaysBetween(getJobStartOrProvisioningWhicheverIsLater(), getCurrentDate()); 
   } 
   public int getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater() { 
      return BusinessDaysBetween(getJobStartOrProvisioningWhicheverIsLater(), getCurrentDate()); 
   } 

   public int getDaysUntilScramble() { 
      return DaysBetween(getCurrentDate(), getDateOnWhichWillScrableIfI9NotDone()); 
   }

   // Send after 3,5,9 business days since provisioning, never on a weekend
   public boolean isTimeToSendEmployeeNetidActivatedReminder() {
      int businessDaysSinceProvisioning = getBusinessDaysSinceProvisioning();
      if (isTodayAWeekend()) return false;
      // The checks are cumulative rather than exact-day matches. With 9 business days elapsed and
      // only one reminder recorded, the second rule still returns true, so a skipped run still
      // sends the overdue reminder.
      if (businessDaysSinceProvisioning>=3 && netidAcRemindersSent<1) return true;
      if (businessDaysSinceProvisioning>=5 && netidAcRemindersSent<2) return true;
      if (businessDaysSinceProvisioning>=9 && netidAcRemindersSent<3) return true;
      return false;
   }

   /**
    * Only the first warning waits for a weekday; the 5-day and 2-day warnings can fire on any day.
    * Example: 4 days left with 1 warning sent returns true. Past the deadline daysUntilScramble
    * goes negative, which still meets both limits.
    */
   public boolean isTimeToSendI9Reminder() {
      int businessDaysSinceJobStart = getBusinessDaysSinceJobStartOrProvisioningWhicheverIsLater();
      int daysUntilScramble = getDaysUntilScramble();

      // Send 1st warning once 3 business days have passed since job start or
      // provisioning (whichever is later), but not on a weekend.
      if (businessDaysSinceJobStart>=3 && netidDisableWarningsSent<1) {
         if (!isTodayAWeekend()) return true;
      }

      // Send 2nd warning 5 days before the password will be scrambled.
      if (daysUntilScramble<=5 && netidDisableWarningsSent<2) return true;

      // Send 3rd and final warning 2 days before the password will be scrambled.
      if (daysUntilScramble<=2 && netidDisableWarningsSent<3) return true;
      return false;
   }

   public boolean isTimeToScramblePassword() {
      if (getCurrentDate().after(getDateOnWhichWillScrableIfI9NotDone())) return true;
      return false;
   }
      

   /**
    * Returns jobStartDate whenever it is set, unless it falls more than one day before
    * provisioningDate. A job start later than provisioning, or up to one day earlier, is returned
    * unchanged. The method falls back to provisioningDate when the job start is null, and returns
    * null if both are null.
    */
   public Date getJobStartOrProvisioningWhicheverIsLater() {
      Date laterDate = jobStartDate;
      if (laterDate==null) laterDate = provisioningDate;

      if (this.jobStartDate!=null && this.provisioningDate!=null)
         if (jobStartDate.before(provisioningDate)) {
            int daysBefore = DaysBetween(jobStartDate, provisioningDate);
            // DaysBetween rounds, so a gap of 1.95 days or more counts as 2 and switches to the
            // provisioning date, while a gap of 1.5 days counts as 1 and keeps the job start.
            if (daysBefore>1) {
               l.warn(netid +" job start date ["+ jobStartDate +"] is significantly before provisioning date ["+ provisioningDate +"]; using provisioning date as the start for the scramble deadline...");
               laterDate = provisioningDate;
            }
         }
      return laterDate;

   }


   public static int DaysBetween(Date earlier, Date later) {
      int sign = earlier.after(later) ? -1 : 1;
      long msDelta = Math.abs(later.getTime() - earlier.getTime());
      // Adds 0.05 day (72 minutes) before truncating, so a 23-hour daylight-saving day still
      // counts as 1: 23/24 is 0.958, plus 0.05 gives 1.008, which truncates to 1.
      int daysDelta = (int) ((msDelta / (1000*60*60*24d)) + 0.05d);
      return sign*daysDelta;
   }

   /**
    * Counts Monday-to-Friday days after earlier, up to and including later. Full weeks add 5 each,
    * and only the leftover days are walked. Example: Friday to the next Wednesday is 5 days and 0
    * weeks, and walking Sat, Sun, Mon, Tue, Wed gives 3. Monday plus 10 days gives 5 for the full
    * week, plus Tue, Wed and Thu, which makes 8.
    */
   public static int BusinessDaysBetween(Date earlier, Date later) {
      int daysDelta = DaysBetween(earlier, later);

      int weeks = daysDelta/7;
      int leftoverDays = daysDelta%7;

      int businessDaysDelta = 5*weeks;
		
		// Now add days one at a time...
      Calendar javaDatesAreAwesome = Calendar.getInstance(); 
      javaDatesAreAwesome.setTime(earlier);
      // For a negative span, weeks and leftoverDays are both negative, so the loop is skipped and
      // the result is just 5 times the negative week count.
      while (leftoverDays>0) {
         javaDatesAreAwesome.add(Calendar.DATE, 1);
         int whichDay = javaDatesAreAwesome.get(Calendar.DAY_OF_WEEK);
         if (whichDay!=Calendar.SUNDAY && whichDay!=Calendar.SATURDAY) businessDaysDelta++;
         leftoverDays--;
      }
      return businessDaysDelta;
   }

   public boolean isTodayAWeekend() {
      return isDateAWeekend(getCurrentDate());
   }

   public boolean isDateAWeekend(Date d) {
      Calendar javaDatesAreAwesome = Calendar.getInstance();
      javaDatesAreAwesome.setTime(d);
      int whichDay = javaDatesAreAwesome.get(Calendar.DAY_OF_WEEK);
      if (whichDay==Calendar.SUNDAY || whichDay==Calendar.SATURDAY) return true;
      return false;
   }

   public void setCurrentDateForTestingPurposes(Date d) { 
      this.currentDateForTestingPurposes = d; 
   }

   public Date getCurrentDate() { 
      if (currentDateForTestingPurposes!=null) return currentDateForTestingPurposes;
      return new Date();
   }

   public String toString () {
     return netid +":prov "+ provisioningDate +":jobStart "+ jobStartDate +":"+ status +":"+ ((affiliation==null) ? null : affiliation.getType()) +":reminders "+ netidAcRemindersSent +":warnings "+ netidDisableWarningsSent;
   }
}
