/*
 * Reads a fixed-width alum group feed line by line and fills the inherited
 * groupMembershipsInFeedFile map. Each group name, lowercased, is mapped to the set of lowercased
 * NetIDs listed for it. Lines whose NetID starts with "disable" are skipped. main sets the file
 * name before calling the inherited process(), and finish closes the reader after the base class's
 * own finish.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.RefGroupAlumRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class ProcessRefGroupAlumFeed extends ProcessRefGroupFeedFileBase {
	private String inFileName = "input.txt";
	private java.io.BufferedReader inFile = null;

	
	public ProcessRefGroupAlumFeed() {
		super("ProcessRefGroup.properties");
		setApplicationCode("AG");
	}

	/**
	 * Calls the base class's no-argument constructor, so no properties file name is passed here.
	 */
	public ProcessRefGroupAlumFeed(String inFileName) {
		this.inFileName = inFileName;
		setApplicationCode("AG");
	}
	
	public ProcessRefGroupAlumFeed(String inFileName,String propertiesFileName) {
		super(propertiesFileName);
		this.inFileName = inFileName;
		setApplicationCode("AG");
	}

	public String getInFileName() {
		return inFileName;
	}

	public void setInFileName(String inFileName) {
		this.inFileName = inFileName;
	}

	@Override
	public void parseFeedFile() throws Exception {
		

		try {
			
		logger.info("Opening file " + inFileName + " for input");
		inFile = new BufferedReader(new FileReader(inFileName));
		
		String line = inFile.readLine();

		while (line != null) {

			// lineNumber is inherited and never reset here, so it keeps counting across calls; the
			// error log reports the last line reached.
			lineNumber++;

			// parse the line into a record
			RefGroupAlumRecord record = new RefGroupAlumRecord();
			
			// A line shorter than 72 characters throws StringIndexOutOfBoundsException. It is
			// logged and rethrown below, which stops parsing, but groups already added stay in the
			// map.
			parseLineIntoRecord(line, record);

			// skip disabled records
			if (record.getNetID().toLowerCase().startsWith("disable")) {
				logger.debug("skipping disabled netid record: " + record);
			}
			
			else {
				
				String groupName = record.getGroupName().toLowerCase();
				// Lowercased keys and a set of members merge case variants and drop duplicate
				// NetIDs.
				if (! groupMembershipsInFeedFile.containsKey(groupName)) {
					groupMembershipsInFeedFile.put(groupName, new HashSet<String>());
				}
				
				groupMembershipsInFeedFile.get(groupName).add(record.getNetID().toLowerCase());
			}
			
			line = inFile.readLine();
		}

		} 
		catch (Exception e) {
			logger.error("error while reading feed file " + inFileName + ", at line " + lineNumber
					+ " -- " + e);
			throw e;
		}
	}
	
	public void parseLineIntoRecord(String line, RefGroupAlumRecord record) {
		/* Feed record format (0-based character positions)
		 
		0-20     NetID
		20-31    EmplID
		31-61    Type
		62-72    AS code
		
		*/ 
		record.setNetID(line.substring(0,20).trim().toLowerCase());
		record.setEmplID(line.substring(20,31).trim());
		record.setType(line.substring(31,61).trim().toLowerCase());
		// Character 61, between Type and AS code, is never read.
		record.setAscode(line.substring(62,72).trim().toLowerCase());
		
		// Runs after lowercasing, so a type of "Alumni Board" becomes "alumni-board".
		if (record.getType().contains(" ")){
			String noSpace = record.getType().replace(' ', '-');
			record.setType(noSpace);
		}
		
	}

	

	@Override
	public boolean finish() {
		
		super.finish();
		
		// close input file, if any.
		if (inFile != null) {
			try {
				inFile.close();
			} catch (IOException e) {
				logger.error("Failed to close input file " + inFileName, e);
			} finally {
				// Nulling the reader in finally makes a repeat call to finish skip the close.
				inFile = null;
			}
		}
		return true;
		
	}

	public static void main(String[] args) {

		ProcessRefGroupAlumFeed me = new ProcessRefGroupAlumFeed();

		// The instance is built before the check so its logger can report the missing argument.
		if (args.length == 0) { // are we missing the required argument?
			String message = "ProcessRefGroupAlumFeed: No input file specified, terminating";
			me.logger.error(message);
			System.err.println(message);

			System.exit(2000);
		} else {
			me.setInFileName(args[0]); // get filename from the parameter string
		}

		me.process();

		System.out.println("ProcessRefGroupAlum All done.");

	}

}
