/*
 * Holds the fields of one job-control record as plain strings and converts between Date and the
 * timestamp text pattern below. The getters and setters carry the record, getRunTimeDate parses
 * its run time, and the static helpers format a given or current Date and parse timestamp text.
 */
package edu.nornedor.cit.idm.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * wrapper class for a workday jobcontrol record
 */
public class JobControl {

  /**
   * The formatting and parsing methods all use this one pattern, so a timestamp they produce
   * parses back to the same second.
   */
  public static final String TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss";
  
  
  private String app = "";
  private String jobControl = "";
  private String message = "";
  /**
   * Unlike the three empty-string fields, both times default to null; getRunTimeDate checks for
   * that.
   */
  private String runTime = null;
  private String currentTime = null;

  public JobControl() {}
  
  public JobControl(String app,String jobControl,String message,String runTime,String currentTime) {
    this.app = app;
    this.jobControl = jobControl;
    this.message = message;
    this.runTime = runTime;
    this.currentTime = currentTime;
  }
  
  public String getApp() {
    return app;
  }
  public String getJobControl() {
    return jobControl;
  }
  public String getMessage() {
    return message;
  }
  public String getRunTime() {
    return runTime;
  }
  public String getCurrentTime() {
    return currentTime;
  }

  public void setApp(String app) {
    this.app = app;
  }
  public void setJobControl(String jobControl) {
    this.jobControl = jobControl;
  }
  public void setMessage(String message) {
    this.message = message;
  }
  public void setRunTime(String runTime) {
    this.runTime = runTime;
  }
  public void setCurrentTime(String currentTime) {
    this.currentTime = currentTime;
  }
  
  public Date getRunTimeDate() {
    Date ret = null;
    if (this.getRunTime() != null) {
      // Each call builds its own SimpleDateFormat because that class is not thread-safe.
      SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
      try {
        ret = sdf.parse(this.getRunTime());
      } catch (ParseException e) { } // do nothing
    }
    // Null when runTime is null or unparseable; getJobControlDate throws ParseException instead.
    return ret;
  }

  public static String getJobControlTimestamp() {
    return getJobControlTimestamp(new Date());
  }
  public static String getJobControlTimestamp(Date date) {
    SimpleDateFormat sdfJob = new SimpleDateFormat(TIMESTAMP_FORMAT);
    return sdfJob.format(date);
  }

  public static Date getJobControlDate(String jcTimestamp) throws ParseException {
    SimpleDateFormat sdfJob = new SimpleDateFormat(TIMESTAMP_FORMAT);
    return sdfJob.parse(jcTimestamp);
  }
  
  /**
   * currentTime is left out of this text.
   */
  public String toString() {
    return getApp() + "|" + getRunTime() + "|" + getJobControl() + "|" + getMessage();
  }
}
