/*
 * Abstract base for command-line batch jobs: it holds the properties, loggers and validity flag
 * that subclasses share, and offers helpers for reading identifier lists, writing a monitor file
 * and sending failure email. A subclass is built with a properties file name or a ready Properties
 * object, then calls init, which loads properties once and demands a non-empty "config" value,
 * before its own process runs. The list helpers read whitespace-separated tokens from the
 * classpath, a file or standard input and can filter them through netID or emplID patterns.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.LoadProperties;
import edu.nornedor.cit.idm.util.Mailer;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class BatchJob {
   /*
    * Provides some structure for batch-type jobs, handles initialization of logging
    * and property handling.
    * Subclasses should include subclass processing logic.
    */

   public static final String DEFAULT_PROPERTIESFILE = "Provisioning.properties";

   protected String programName = "";
   protected String propertiesFileName = "";
   protected Properties myProperties = new Properties();
   protected String config = "";
   protected String monitorDirectory = "";
   protected String applicationCode = "";

   /**
    * Named after the runtime subclass, so each job's main, history and timer output can be routed
    * separately in the logging configuration.
    */
   protected Logger logger = Logger.getLogger(this.getClass().getName());
   protected Logger historyLogger = Logger.getLogger(this.getClass().getName()+".history");
   protected Logger timerLogger = Logger.getLogger(this.getClass().getName()+".timer");

   /**
    * valid holds the outcome of the first init; objectInitialized makes every later init call
    * return that same result without reloading.
    */
   protected boolean valid = false;
   protected boolean objectInitialized = false;

   public BatchJob() {
      // use the default fileName
      this(DEFAULT_PROPERTIESFILE);
   }

   public BatchJob(String propertiesFileName) {
      this.propertiesFileName = propertiesFileName;
      this.programName = this.getClass().getSimpleName();
      logger.info("Using properties file: " + this.propertiesFileName);
   }

   /**
    * Leaves propertiesFileName empty; init then uses these properties as long as they hold at
    * least one entry.
    */
   public BatchJob(Properties properties) {
      this.myProperties = properties;
      this.programName = this.getClass().getSimpleName();
   }

   public boolean isValid() {
      return this.valid;
   }

   public Properties getProperties() {
      return this.myProperties;
   }

   public void setPropertiesFile(String propertiesFile) {
      this.propertiesFileName = propertiesFile;
   }

   public void setProperties(Properties properties) {
      this.myProperties = properties;
   }

   public String getApplicationCode() {
      return this.applicationCode;
   }

   protected void setApplicationCode(String applicationCode) {
      this.applicationCode = applicationCode;
   }

   public String getConfig() {
      return this.config;
   }

   /**
    * Example: monitor.directory "mon" and subclass AuditGroupMembership give
    * "mon/AuditGroupMembership"; with no directory the bare program name is used, relative to the
    * working directory.
    */
   public String getMonitorFilePath() {
      StringBuffer sb = new StringBuffer(this.monitorDirectory);
      if (sb.length() > 0 && !this.monitorDirectory.endsWith("/")) {
            sb.append("/");
         }
      sb.append(this.programName);
      return sb.toString();
   }

   public boolean init() {
      String method = this.programName + ".init: ";

      if (this.objectInitialized) {
         this.logger.warn(method + "Object has already been initialized");
         return this.valid;
      }

      boolean ok = true;
      try {
         // An empty set means no properties were handed to the constructor, so they are loaded
         // from propertiesFileName; a non-empty set passed in skips the file entirely.
         if (this.myProperties.size() == 0) {	// properties have not been passed to constructor
            LoadProperties loadProperties = new LoadProperties();
            loadProperties.setPropertiesFileName(this.propertiesFileName);
            this.myProperties = loadProperties.getProperties();
            loadProperties.logProperties();
         }
         this.config = this.myProperties.getProperty("config");
         this.monitorDirectory = this.myProperties.getProperty("monitor.directory", "");
         this.logger.info(method + "Properties successfully loaded at " +
                       Common.getTimeStamp(new Date()) + " for config=" + this.config);
      } catch (Exception e) {
         this.logger.error(method + "Failed to load properties from properties file "
               + this.propertiesFileName);
         ok = false;
      }

      // Checked even after a load failure; if loading threw before config was read, config keeps
      // its earlier value, which starts empty.
      if (this.config == null || this.config.length() == 0) {
         this.logger.error(method + "Properties file does not contain a value for property "
               + "config");
         ok = false;
      }

      // Marked initialized even when ok is false, so a failed init is not retried by later calls.
      this.objectInitialized = true;
      this.valid = ok;

      return ok;
   }

   protected abstract boolean process();

   public boolean finish() {
      // default implementation
      return true;
   }

   /**
    * The body starts with program name, time and config; the caller's text follows after a blank
    * line only when it is non-empty, and a null message would throw on the length check.
    */
   protected void sendEmail(String message) {
      String subject = "Batch job failure";
      StringBuffer body = new StringBuffer();
      body.append(this.programName + " Job failed at " + Common.getTimeStamp(new Date())
            + " for config=" + this.config);
      if (message.length() > 0) {
         body.append("\n\n");
         body.append(message);
      }
      sendEmail(subject, body.toString());
   }

   protected void sendEmail(String subject, String message) {
      String notificationEmail = this.myProperties.getProperty("NotificationEmail");
      if (notificationEmail != null) {
         // mailer.host, when set, replaces Mailer's fixed host.
         Mailer.HOST = this.myProperties.getProperty("mailer.host", Mailer.HOST);
         // NotificationEmail is a comma-separated list; each recipient gets a separate message,
         // and a failure for one is logged without stopping the rest. Without the property nothing
         // is sent.
         StringTokenizer st  = new StringTokenizer(notificationEmail, ",");
         while (st.hasMoreTokens()) {
            String to = st.nextToken();
            try {
               Mailer.sendMail(to, subject, message);
            } catch (Exception e) {
               this.logger.error("Mailer.sendMail("+to+","+subject+","+message+") threw Exception", e);
                  }
         }
      }
   }

   public static List<String> parseListOfStringsFromFile(String fileName) throws FileNotFoundException, Exception {

      InputStream is = null;

      // try to get it from the classpath, then from the filepath.  filepath will throw if it doesn't exist.
      is = BatchJob.class.getResourceAsStream("/"+fileName);
      // The leading "/" resolves fileName from the classpath root; only when no such resource
      // exists is it opened as a file path, which throws FileNotFoundException if missing.
      if (is == null) {
         is = new FileInputStream(fileName);
      }

      // finally closes the stream even when parsing throws.
      try {
         return parseListOfStringsFromIstream(is);
      } finally {
         is.close();
      }
   }

   public static List<String> parseListOfStringsFromStdin() throws Exception {
     List<String> list = parseListOfStringsFromIstream(new BufferedInputStream(System.in));
     // Empty standard input is an error here, whereas the file reader returns an empty list.
     if (list.size() == 0) {
       throw new Exception("we didn't load anything from stdin! (list.size() == 0)");
     }
     return list;
   }

   public static List<String> parseListOfStringsFromIstream(InputStream in) throws Exception {
      Scanner scanner = new Scanner(in);
      List<String> list = new ArrayList<String>();

      String token;

      // Scanner splits on whitespace, so one line may hold several ids and no token contains
      // spaces; the isEmpty check keeps blank entries out of the list.
      while (scanner.hasNext()) {
         token = scanner.next();
         if ( !token.isEmpty()) {
            list.add(token);
         }
      }

      return list;
   }

   public List<String> filterOutMalformedNetids(List<String> in) {
     List<String> out = new ArrayList<String>();
     // One to three letters then one to four digits: "ab123" passes, while "ab12345" and "123ab"
     // are skipped with a warning.
     String plausibleNetidPattern = "^[a-zA-Z]{1,3}[0-9]{1,4}$";
     for (String thisIn : in) {
       if (thisIn != null && thisIn.matches(plausibleNetidPattern)) {
         out.add(thisIn);
       } else {
         logger.warn("skipping malformed-looking netid: "+thisIn);
       }
     }
     return out;
   }

   public List<String> filterOutMalformedEmplids(List<String> in) {
     List<String> out = new ArrayList<String>();
     // Exactly seven digits: "1234567" passes, "123456" and "12345678" are skipped.
     String plausibleEmplidPattern = "^[0-9]{7}$";
     for (String thisIn : in) {
       if (thisIn != null && thisIn.matches(plausibleEmplidPattern)) {
         out.add(thisIn);
       } else {
         logger.warn("skipping malformed-looking emplid: "+thisIn);
       }
     }
     return out;
   }

   public List<String> parseListOfNetidsFromStdin() throws Exception {
     return filterOutMalformedNetids(parseListOfStringsFromStdin());
   }

   public List<String> parseListOfEmplidsFromStdin() throws Exception {
     return filterOutMalformedEmplids(parseListOfStringsFromStdin());
   }

   public List<String> parseListOfNetidsFromFile(String fileName) throws Exception {
     return filterOutMalformedNetids(parseListOfStringsFromFile(fileName));
   }

   public List<String> parseListOfEmplidsFromFile(String fileName) throws Exception {
     return filterOutMalformedEmplids(parseListOfStringsFromFile(fileName));
   }

   /**
    * Appends the message as one line, opening and closing the file on each call; an IOException is
    * logged and then rethrown to the caller.
    */
   public void writeMonitorFile(String message) throws Exception {
      String method = this.programName+".writeMonitorFile: ";
      this.logger.info(method + "Opening file " + getMonitorFilePath() + " for output");

      try {
         PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(getMonitorFilePath(), true)));
         outFile.println(message);
         outFile.flush();
         outFile.close();

      } catch (IOException ioe) {
         logger.error(method + "Error opening/writing output file " + getMonitorFilePath(), ioe);
         throw ioe;
      }
   }

   // just as sample:
   public static void main(String[] args) {
     // The anonymous subclass only fills in the abstract process method so the inherited helpers
     // can be called.
     BatchJob me = new BatchJob() {

           @Override
           protected boolean process() {
             return true;
           }
     };

     String filePath = "";

     // With no argument it logs and prints the message, hands it to sendEmail and exits with
     // status 2000; init is never called here, so sendEmail reads an empty myProperties.
     if (args.length == 0) {
       String message = me.programName + ": No input file specified, terminating";
       me.logger.error(message);
       System.err.println(message);
       me.sendEmail(message);
       System.exit(2000);
     } else {
       filePath = args[0];
     }

     System.out.println("All done. Filepath was "+filePath);
   }
}
