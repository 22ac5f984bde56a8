/*
 * Deletes Kerberos principals from an MIT KDC, one per line of a tab-separated input file, taking
 * the first field of each line as the principal name. main builds the object, init runs the
 * inherited setup and then opens the input file, and process reads the file to its end, calling
 * mitKdc.deletePrinc for each line and counting deletions and failures. The reader in inFile is
 * shared between these steps, so process must only run after init has returned true. process
 * closes the file when it finishes.
 */
package edu.nornedor.cit.idm.deprovisioning;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/* This class takes as input a file with existing MIT KDC principals
 * It will attempt to delete each principal listed in the file.
 */

public class DeleteMITPrincsFromFile extends Deprovision {
	
	public static final boolean DEBUG = true;
	public static final String TAB = "\t";

	private String inFileName = "input.txt";
	/**
	 * Null until openFiles succeeds, and set back to null by closeFiles; openFiles uses this to
	 * tell whether a reader is already open.
	 */
	private BufferedReader inFile = null;

	public DeleteMITPrincsFromFile(String inputFileName) {
		super("Deprovisioning.properties");
		setApplicationCode("DD");
		inFileName = inputFileName;
	}
	
	public DeleteMITPrincsFromFile(String inputFileName, String propertiesFileName) {
		super(propertiesFileName);
		setApplicationCode("DD");
		inFileName = inputFileName;
	}

	/**
	 * If the inherited init fails, this returns false without opening the input file.
	 */
	public boolean init() {
		String method = programName + ".init: ";
		boolean ok = true;
		ok = super.init();
		if (ok) {
			ok = openFiles();
		}
		return ok;
	}

	private boolean openFiles() {
		String method = programName + ".openFiles: ";
		boolean ok = true;
		// An already open reader is kept as is, so a second init call neither reopens the file nor
		// restarts reading.
		if (inFile != null) {
			logger.info(method + "Input file is open");
		} else {
			logger.info(method + "Opening file " + inFileName + " for input");
			try {
				inFile = new BufferedReader(new FileReader(inFileName));
			} catch (IOException ioe) {
				ok = false;
				logger.error("Error opening input file " + inFileName, ioe);
			}
		}
		return ok;
	}

	private void closeFiles() {
		String method = programName + ".closeFiles: ";
		if (inFile != null) {
			try {
				inFile.close();
			} catch (IOException e) {
				logger.error(method + "Failed to close input file "
						+ inFileName, e);
			}
			inFile = null;
		}
	}
	
	/**
	 * Splits a line on tabs and trims each field, and a trailing tab yields a final empty field:
	 * "a\tb\t" gives ["a", "b", ""], while an empty line gives a zero-length array.
	 */
	public String[] parse(String inLine) {
		ArrayList<String> al = new ArrayList<String>();
		int start = 0;
		int end = inLine.length();
		int increment = 1;
		int i = inLine.indexOf(TAB);
		while (i > -1) {
			al.add(inLine.substring(start, i).trim());
			start = i + increment;
			i = inLine.indexOf(TAB, start);
		}
		// start equals end only when the line is empty or ends in a tab; in the second case the
		// empty field after the last tab is kept.
		if (start < end) {
			al.add(inLine.substring(start).trim());
		} else if (start == end && start > 0 && inLine.substring(start-1).equals(TAB)) {
			al.add("");
		}
		return al.toArray(new String[al.size()]);
	}
	
	public boolean process( ) {
		String method = programName + ".process: ";
		boolean ok = true;
		int lineNumber = 0;
		int deleteCnt = 0;
		int errCnt = 0;
		String line = null;
		String[] tokens;
		String principal = null;
		try {
			line = inFile.readLine();
		} catch (IOException ioe) {
			logger.error(method + "Read failure reading first line from input file", ioe);
			System.err.println(method + "Read failure reading first line from input file - see log");
			ioe.printStackTrace();
			closeFiles();
			// A failure on the first read ends the JVM with status 16 instead of returning false.
			System.exit(16);
		}
		while (line != null) {
			lineNumber++;
			tokens = parse( line );
			// Only an empty line yields zero tokens, and it ends the whole run with status 16, so
			// the summary is not logged.
			if (tokens.length < 1) {
				System.err.println("Invalid format at line " + lineNumber + ": " + line);
				closeFiles();
				System.exit(16);
			}
			principal = tokens[0];
			try {
				mitKdc.deletePrinc(principal);
				logger.info(method + principal + " deleted");
				deleteCnt++;
			} catch (Exception e) {
				logger.error(method + "Failed to delete principal " + principal + " at line " + lineNumber, e);
				errCnt++;
				if (errCnt > 50 || (lineNumber > 10 && errCnt == lineNumber)) {
					logger.error(method + "Stopping after " + errCnt + " errors");
					System.err.println(method + "Stopping after " + errCnt + " errors - see log");
					ok = false;
					break;
				}
			}
			try {
				line = inFile.readLine();
			} catch (IOException ioe) {
				System.err.println("Read failure on input file after line " + lineNumber);
				ioe.printStackTrace();
				ok = false;
				// Setting line to null ends the loop, so the totals are still logged and the file
				// is closed.
				line = null;
			}
		}
		logger.info(method + "Total input lines read=" + lineNumber);
		logger.info(method + "Total principals deleted=" + deleteCnt);
		logger.info(method + "Total number of errors=" + errCnt);
		closeFiles();
		return ok;
	}

	public static void main( String[] args ) {
		boolean ok = true;
		DeleteMITPrincsFromFile me = null;
		// With one argument the default properties file is used, and with two the second names the
		// properties file. Any other count exits with status 16.
		if (args.length == 1) {
			me = new DeleteMITPrincsFromFile(args[0]);
		} else if (args.length == 2) {
			me = new DeleteMITPrincsFromFile(args[0], args[1]);
		}
		else {
			System.err.println("Usage: DeleteMITPrincsFromFile inputfile outputfile kadmin-class-name");
			System.exit( 16 );
		}
		ok = me.init( );
		if (ok) {
			ok = me.process( );
		} else {
			System.err.println("Instantiation of DeleteMITPrincsFromFile failed, terminating");
			System.exit( 16 );
		}
		System.out.println("All done, ok=" + ok);
	}
}
