package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads the PS flat file feed and updates the provisioning_master table.  
 * Records with disabled NetIDs are collected and not written.
 * Writes a change record to the provisioning changes table for each database write.  
 */
public class ProcessPSFeed extends BatchJob {
	public static final String DEFAULT_PROPERTIESFILE = "ProcessPSFeed.properties";
	public static final String FEED_ADD = "I";
	public static final String FEED_UPDATE = "U";
	public static final String FEED_DELETE = "D";

	private String inFileName = "input.txt";
	private BufferedReader inFile = null;
	private int lineNumber = 0;
	private int writeAttemptCnt = 0;
	private int writeCnt = 0;
	private int newCnt = 0;
	private int updCnt = 0;
	private int dropCnt = 0;
	private int errCnt = 0;
	private IdMgtDB idMgtDB = null;
	private ChangesDB changesDB;
	
	//This is a map of inactive netIDs (to emplIDs) that were updated by the feed
	//It will cue up an email notification to notify someone that 
	//the netid needs to get reinstated
	private TreeMap<String,String> inactiveNetIDs = new TreeMap<String,String>();  
	
	//Property file needs to know which appcode to use 
	public ProcessPSFeed(String inFileName) {
		super(DEFAULT_PROPERTIESFILE);
		this.inFileName = inFileName;
		// applicationCode must be set before init, which passes it to IdMgtDB and ChangesDB.
		this.applicationCode="PS";
	}
	public ProcessPSFeed(String inFileName,String propertiesFileName) {
		super(propertiesFileName);
		this.inFileName = inFileName;
		this.applicationCode="PS";
	}
	
	/**
	 * Initialize this object instance, open files, initialize database connections.
	 * @return true if successfully initialized environment, false on other problems.
	 */
	@Override
	public boolean init() { 
		String methodName = programName+".init: ";

		// process calls init, so a second call returns the earlier result without reopening files
		// or connections.
		if (valid) {
			logger.warn(methodName+"Object has already been initialized");
			return valid;
		}

		boolean ok = super.init();

		//see if we got our idMgtDB
		if (ok) {
			logger.debug(methodName + "instantiating idMgtDB");
			idMgtDB = new IdMgtDB(applicationCode);
			try {
				// A setProperties failure is only logged. isValid on the next check decides
				// whether init fails.
				idMgtDB.setProperties(getProperties());
			} catch (Exception e) {
				logger.error(methodName+"Failed idMgtDB.setProperties"+e.getMessage());
			}
			if (!idMgtDB.isValid()){
				logger.error(methodName+"IdMgtDB instantiation failed");
				ok = false;
			}
		}
		//Get changesDB - we're going to be putting write records in that table
		if (ok) {
			logger.debug(methodName + "instantiating changesDB");
			changesDB = new ChangesDB(applicationCode);
			try {
				changesDB.setProperties(getProperties());
			} catch (Exception e) {
				logger.error(methodName+"Failed changesDB.setProperties"+e.getMessage());
			}
			if (!changesDB.isValid()){
				ok=false;
				logger.error(methodName+"ChangesDB instantiation failed");
				
			}
		}

		
		// open input file, if any.
		logger.info(methodName+"Opening file "+inFileName+" for input");
		// The file is opened even when a database step failed. valid is true only if every step
		// succeeded.
		try {
			inFile = new BufferedReader(new FileReader(inFileName));
			logger.info("Opened input file "+inFileName);
		} catch (IOException ioe) {
			ok = false;
			logger.error(methodName+"Error opening input file "+inFileName,ioe);
		}
		logger.debug(methodName+"ok is " + ok);
		valid=ok;
		return ok;

	}

	/**
	 * Processes the flat file feed
	 */
	@Override
	public boolean process() { 
		String method = programName+".process: ";
		logger.debug(programName+" begin");
		boolean ok;
		String line; // feed input record


		ArrayList<String> disables =new ArrayList<String>();
		logger.info(method+"Started processing file "+inFileName+" at "+Common.getTimeStamp());

		// open files and connections
		ok=init();

		// bail if we weren't able to open required files or db connection
		if (!ok) {
			logger.error(method+"Initialization failed - processing terminated");
		}
		
		// start to process the feed
		if (ok) {

			//Make sure inFile can be read.
			try {
				logger.debug(programName+"reading infile");
				// If the first read fails, the loop is skipped and lineNumber stays 0. That
				// triggers the job-failed email below.
				line = inFile.readLine();
			} catch (IOException ioe) {
				logger.error(method+"Read failure reading first line from input file");
				ioe.printStackTrace();
				line = null;

			}

			// Here is where we handle one input record
			while (line != null) {

				//These are reset for every row in the feed
				boolean isnew=false;
				boolean dontwrite=false;

				lineNumber++;
				logger.debug("processing lineNumber: "+lineNumber);
				ProvisioningRecord dbRecord = null;
				
				// get key netid and emplyeeid from data string 
				String netID = line.substring(0, Math.min(20, line.length())).trim();
				String emplID = line.substring(Math.min(20, line.length()), Math.min(31, line.length())).trim();

				// Get action type - Insert, Update, or Delete
				String feedaction = GetFeedAction(line);
				
				//Only do work if this line isn't disabling a NetID. 
				if (line.length() < 31) {
					logger.warn(method + "Line " + lineNumber + " is too short to hold a netID and emplID, skipping");
					if (line.trim().length() > 0) errCnt++;
				}
				else if (! Common.startsWithIgnoreCase(netID,"disab")) {
					
					try {

						// get provisioning record from db
						dbRecord = idMgtDB.getProvisioningRecord(netID);
						logger.debug("Current provisioning_master record for netid: "+dbRecord.toString());

					} catch (SQLException e) {
						int retc = e.getErrorCode();
						// Error code 20000 means no row exists, so the line is treated as a new
						// record.
						if (retc == 20000) {
							// 20000 error from db means no record, we are creating new
							isnew = true;
						} else 	if (retc == 20002) {
							ok = false;
							dontwrite = true;
							// more than one provisioning records for this netid.  Should not be possible.					
							logger.info(method + "Multiple provisioning_master records for netid:  " + netID);
							sendEmail("Possible error in provisioning_master table: Multiple provisioning_master records for netid:  " + netID);
						} else {
							// otherwise it is some kind of unexpected error, bail.
							ok = false;
							dontwrite = true;
							logger.error(method + "Error retrieving Provisioning Record for " + netID, e);
						}	
					}  catch (Exception e) {
						logger.error(method + "Error retrieving Provisioning Record for " + netID, e);
						ok=false;
						dontwrite = true;
					}

					
					//Process changes for NEW/UPDATE records 
					if ((feedaction.equals(FEED_ADD)) || (feedaction.equals(FEED_UPDATE))){
						
						updCnt++;
						// dbRecord is also null after a 20002 or any other lookup error, so those
						// lines get a fresh record too, which is not written.
						if ((dbRecord == null) || (isnew)){
							dbRecord = NewProvRecord(netID,emplID);
							logger.info(method + "No record in database for "+ netID +", creating");			
						}
						//At this point there should be a valid dbRecord

						//look at PS columns in line and put them in dbRecord
						try {
							parseLineIntoRecord(line,dbRecord);
						} catch (StringIndexOutOfBoundsException e) {
							logger.error(method + "Line " + lineNumber + " for " + netID + " is too short to parse, not writing it", e);
							errCnt++;
							dontwrite = true;
						}
						//Tell prov master who's making the update 
						dbRecord.setUpdate_app("PS");
						dbRecord.setUpdate_user("wrt1");
						//records from PS always get the source "P"
						dbRecord.setSource("P");
						
						//Set state properly
						if ((dbRecord.getState()==null) || ("".equals(dbRecord.getState())))
							if ((Common.isActiveStudentStatus(dbRecord.getStudent_status())))
								dbRecord.setState("A");
							else
								dbRecord.setState("I");
						
					}		
					
					//Process changes for DELETE records:
					// 1) set the source to 1 (directory feed)
					// 2) clear the student information.
					//Rows that are not already in provisioning_master are not added.
					else if (feedaction.equals(FEED_DELETE)) {
						dropCnt++;
						// Deletes change only rows that already exist. They are still written,
						// with source "1" and the student fields blanked.
						if ((dbRecord != null) && (! isnew)){
							dbRecord.setSource("1");
							ClearFeedInfo(dbRecord);
							historyLogger.info(method + "NetID "+ dbRecord.getNetID() +" is being dropped from PS feed, student  information being cleared");
							logger.info(method + "NetID "+ dbRecord.getNetID() +" is being dropped from PS feed, student information being cleared");

						}else{
							String logme = method + "NetID "+ netID +" is being dropped from PS feed, row already" +
							" missing from prov master, so we will refrain from adding it.";
							historyLogger.info(logme);
							logger.info(logme);
							//Don't add a new row for this one.  If it doesn't exist, this is a delete.
							dontwrite = true;
						}	
					}
					else {
						// With an unknown action, nothing in dbRecord is changed, yet an existing
						// record is still written below.
						logger.info(method + "Error unknown feed action for "+ netID+" : "+feedaction);
						if (dbRecord == null) dontwrite = true;
						logger.debug(method + "Error unknown feed action for "+ netID+" : "+feedaction);

					}

					logger.debug(method+"line from file: "+line);
					logger.debug(method+"parsed into provisioning record: "+dbRecord);
					logger.debug(method+"record is action type: "+feedaction+", writing to provisioning_master");

					//Do database writes
					if (!dontwrite) {
						// ok stays false once any write fails.
						ok = WriteProvisioningRecord(dbRecord) && ok;
						// The change record carries only the emplID, so it is keyed by person, not
						// by netID.
						ok = WriteChangeRecord(emplID) && ok;
					}
				}
				else {
					disables.add(netID);
				}
					
				
				//Bail cause we know this isn't working
				if (((lineNumber >=5) && (errCnt == lineNumber)) || 
				 	((writeAttemptCnt >=5) && (errCnt == writeAttemptCnt))) {
						StringBuffer body = new StringBuffer();
						body.append("Number of lines read="+ lineNumber);
						body.append("\n\n");
						body.append("Number of write attempts="+ writeAttemptCnt);
						body.append("\n\n");
						body.append("Number of errors="+ errCnt);
						sendEmail(body.toString());
						line = null;
				}else {
					//Get next line of input
					try {
						line = inFile.readLine();
					} catch (IOException ioe) {
						System.err.println("Read failure on input file after line " + lineNumber);
						ok = false;
						ioe.printStackTrace();
						line = null;
					}
				}
			} // get another line of input data from file
			//Process disables collected during main loop.  
			ProcessDisables(disables);

			// An empty file, or one where errors equal lines read, sends a failure email. ok is
			// not changed here.
			if ((lineNumber == 0) || (errCnt == lineNumber)){

				String body = new String();
				body = body + programName + ": Job failed at " + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName;
				body = body + "\n\n";
				body = body +"Number of lines read=" + lineNumber;
				body = body + "\n\n";
				body = body +"Number of errors=" + errCnt;
				sendEmail(body);

			}

			logger.info("Total input lines read="+lineNumber);
			logger.info("Total output rows written="+writeCnt);
			logger.info("Total errors="+errCnt);
			logger.info("Number of records that were adds or udpates="+updCnt);
			logger.info("Number of records that are being dropped from PS feed="+dropCnt);
			logger.info(method + "Finished at " + Common.getTimeStamp(new Date()));
			logger.info(method + "Batch completed at " + Common.getTimeStamp(new Date()) + ", " +
					lineNumber + " records read, " + writeCnt + " records written with " +
					errCnt + " errors");

			// if we had any errors, say so!
			if (errCnt>0 ||  // send an e-mail if we had errors writing
				    inactiveNetIDs.size()>0) { //or if we got an inactive NetID.  
				String body = new String();
				body = body + programName + ": Job completed at " + Common.getTimeStamp(new Date()) + " for config=" + propertiesFileName;
				body = body + "\n\n";
				body = body +"Number of lines read=" + lineNumber;
				body = body + "\n\n";
				body = body +"Number of errors=" + errCnt;
				if (inactiveNetIDs.size()>0) {
					body = body + "\n\n";
					body = body +"The following records are inactive in the Directory but were updated by the feed, so the netID needs to be reinstated:";
					Set<String> netIDs = inactiveNetIDs.keySet();
					Iterator<String> it = netIDs.iterator();
					while (it.hasNext()) {
						String n=it.next();
						body = body + "\n";
						body = body + "NetID: ";
						body = body+n;
						body = body+"    EmplID:";
						body = body+inactiveNetIDs.get(n);
					}
				}
				sendEmail(body.toString());
			}

		} // end of if for productive execution when the init was successful

		// clean up
		finish();  

		// handle final logging and exceptions
		if (ok) { // we completed successfully
			logger.info(method+"Successfully completed");

			// create successful completion file
			try {
				// The monitor file is written only when ok is still true here. A failure to write
				// it turns the run into a failure.
				writeMonitorFile(programName + " successfully completed at "+Common.getTimeStamp());
			} catch (Exception e) {
				logger.error(method+"Exception attempting to write monitor file",e);
				ok = false;
			}
		}

		// didn't complete
		if (!ok) { // we had errors
			// notify the team that we had errors
			logger.info(method + "Failed, sending Email notification");
			String message = method + "Failed  at " + Common.getTimeStamp();
			sendEmail(message);
		}
		return ok;
	}

	@Override
	public boolean finish() {
		String method = programName+".finish: ";
		boolean ok = true;
		// close idmgt prov database connection
		if (idMgtDB != null) idMgtDB.finish();
		idMgtDB=null;
		//close prov changes database connection
		if (changesDB != null) changesDB.close();
		changesDB=null;
		
		// close input file, if any.
		if (inFile != null) {
			try {
				inFile.close();
			} catch (IOException e) {
				logger.error(method+"Failed to close input file "+inFileName,e);
				ok = false;
			}
		}
		inFile = null;
		return ok;
	}
	
	/**
	 * Sets up a mostly empty provisioning record.
	 * @param netID - needed to create the record
	 * @param emplID- needed to create the record
	 * @return provisioning record object
	 */
	public ProvisioningRecord NewProvRecord(String netID, String emplID){
		String method = programName+".newprovrecord";
		ProvisioningRecord dbRecord = new ProvisioningRecord();
		dbRecord.setNetID(netID);
		dbRecord.setEmplID(emplID);
		dbRecord.setUpdate_app(applicationCode);
		dbRecord.setExchange_state("NO");
		logger.debug(method+"Set up new provisioning record for netid: "+dbRecord.toString());

		return dbRecord;
	}
	
	/**
	 * Writes a record in the provisioning changes table
	 * @param emplID- so it can get synched over to the client db
	 * @return true for succesful write, false for exception
	 */
	public boolean WriteChangeRecord(String emplID){
		
		boolean success = true;
		//Create a Change Record
		ProvisioningChange change = new ProvisioningChange();
		change.setEmplID(emplID);
		change.setCreateApp(applicationCode);

		//Write change record to the provisioning changes table
		writeAttemptCnt++;
		try {
			changesDB.tryToAddChange(change,applicationCode);
			historyLogger.info("Created/Updated record in provisioning_changes table: " + change.toString());

		} catch (Exception e1) {
			logger.error("Failed to write wd change record for " + emplID, e1);
			errCnt++;
			success = false;
		}
		return success;
	}

	/**
	 * Wites to the provisioning table
	 * @return true for successful write, false for exception
	 */
	public boolean WriteProvisioningRecord(ProvisioningRecord dbRecord){
		boolean success=true;//Write updated record to the provisioning table
		// writeCnt counts only successful provisioning writes. Change-record writes are not
		// included.
		writeAttemptCnt++;
		try {
			idMgtDB.writeProvisioningRecord(dbRecord);					
			writeCnt++;
			historyLogger.info("Created/Updated record in provisioning table: " + dbRecord.toString());

		} catch (Exception e1) {
			logger.error("Failed to write provisioning record for " + dbRecord.getNetID(), e1);
			errCnt++;
			success = false;
		}
		return success;
	}
	
	/**
	 * Handles NetID disables found in the feed; currently no action is taken.
	 * @param disables
	 * @return true for successful completion.  This return code is not current used.
	 */
	public boolean ProcessDisables (ArrayList<String> disables){
		boolean success= true;
		return success;
	}

	
	/**
	 * Wipes out the students sections of a provisioning record 
	 * when the record is dropped from the feed.  
	 * @param record
	 */
	public void ClearFeedInfo(ProvisioningRecord record){
		
		//Wipe out student folder stuff.  
		record.setStudent_college_code("");
		record.setStudent_college_name("");
		record.setStudent_status("");
		record.setStudent_status_date("");
		record.setStudent_suppress_flag("");

		//Wipe out Local Emergency Info
		record.setLocal_contact_name("");
		record.setLocal_contact_relationship("");
		record.setLocal_contact_phone("");

		//Wipe out Other Emergency Info
		record.setOther_contact_name("");
		record.setOther_contact_relationship("");
		record.setOther_contact_phone("");
		
	}
	
	
	/**
	 * Gets student information from input line and places it into a provisioning_master record
	 * @param line - a line from the feed input file
	 * @param record - an provisioning record to fill in.
	 */
	public static void parseLineIntoRecord(String line, ProvisioningRecord record) {

		//Student Feed Service Info
		record.setStudent_college_code(line.substring(1021, 1025).trim());
		record.setStudent_college_name(line.substring(1025, 1055).trim());
		record.setStudent_status(line.substring(1055, 1059).trim());
		record.setStudent_status_date(line.substring(1059, 1067).trim());
		record.setStudent_suppress_flag(line.substring(1067, 1068).trim());

		//Emergency Contact
		record.setLocal_contact_name(line.substring(1116,	1166	).trim());
		record.setLocal_contact_relationship(line.substring(1166,	1196	).trim());
		record.setLocal_contact_phone(line.substring(1196,	1220	).trim());

		record.setOther_contact_name(line.substring(1220,	1270	).trim());
		record.setOther_contact_relationship(line.substring(1270,	1300	).trim());
		record.setOther_contact_phone(line.substring(1300,	1324	).trim());

	}
	
	/**
	 * Verifies that a feed action exists at the appropriate position in the input record
	 *  
	 * @param line - a line read from the feed data file
	 * @return feedAction value if it exists, default to "U" if not
	 */
	private String GetFeedAction(String line){
		//Action Type is the character at position 1673
		if (line.length() > 1673){
			return line.substring(1673, 1674).trim();
		}
		else {
			return FEED_UPDATE;
		}

	}
	
	/**
	 * Runs the process.
	 * @param args - name of input file
	 */
	public static void main(String[] args) {

		// The empty path is used only to build an instance for logging and email before exit.
		String filePath="";

		if (args.length == 0) { // are we missing the required argument?
			String message = "ProcessPSFeed: No input file specified, terminating";
			ProcessPSFeed me = new ProcessPSFeed(filePath);
			me.logger.error(message);
			me.sendEmail(message);
			System.err.println(message);
			// On Unix-like systems only the low 8 bits of the exit status are kept, so 2000 is
			// seen as 208.
			System.exit(2000);
		}
		else {
			filePath = args[0]; // get filename from the parameter string
		}


		//new up our batch process
		ProcessPSFeed me = new ProcessPSFeed(filePath);

		// The result of process is not used. A failed run still exits normally and is reported
		// only by log and email.
		me.process();

		System.out.println("ProcessPSFeed All done.");

	}

}
