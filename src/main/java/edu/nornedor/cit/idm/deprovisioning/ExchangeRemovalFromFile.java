package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.util.Common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class reads a file one line at a time and attempts to remove all Exchange resources for that user.
 */
public class ExchangeRemovalFromFile extends ExchangeRemoval {

	// Constants
	public static final String TAB = "\t";

	// Instance variables
	private String inFileName = "input.txt";
	/**
	 * Stays null until openFile succeeds; closeFile sets it back to null so a second close does
	 * nothing.
	 */
	private BufferedReader inFile = null;

	/**
	 * Constructor
	 */
	public ExchangeRemovalFromFile() {
		super("Deprovisioning.properties", "MANUAL LIST");
	}

	/**
	 * Constructor that accepts a special properties file name
	 * 
	 * @param propertiesFile
	 */
	public ExchangeRemovalFromFile(String propertiesFile) {
		super(propertiesFile, "MANUAL LIST");
	}

	/**
	 * Initialize the class variables.
	 * 
	 * @param fileName
	 * @return true if successful, otherwise false.
	 */
	public boolean init(String fileName) {
		String method = programName + ".init: ";
		logger.debug(method + "Calling super.init()");
		boolean ok = super.init();

		if(ok) {
			inFileName = fileName;
			ok = openFile();

			// Set super.valid to false to prevent further processing
			if (!ok) {
				// main checks valid rather than this return value, so the flag must be cleared
				// when the file cannot be opened.
				valid = false;
			}
		}
		return ok;
	}

	/**
	 * Carry out the business logic
	 * 
	 * @return true if successful, otherwise false.
	 */
	@Override
	public boolean process() {
		String method = programName + ".process: ";

		List<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		String line = null;
		String[] tokens;
		boolean ok = true;

		// Read the first line of the input file
		logger.info(method + "Reading input file " + inFileName);
		try {
			line = inFile.readLine();
		} catch (IOException ioe) {
			System.err.println(method + "Read failure reading first line from input file " + inFileName);
			ioe.printStackTrace();
			logger.error(method + "Read failure reading first line from input file " + inFileName, ioe);
			closeFile();
			// The exit code 16 is shared by every fatal path in this class; the JVM ends here and
			// nothing is processed.
			System.exit(16);
		}
		int lineNumber = 0;

		// Main loop for lines of input data
		while (line != null) {
			lineNumber++;

			// Extract the NetID from the line
			tokens = Common.parseDelimitedStringToArray(line, TAB);

			// Verify that the line is not empty
			if (tokens.length >= 1) {

				// Build the CleanupCandidate record and add it to the List
				CleanupCandidate candidate = new CleanupCandidate();
				candidate.setNetID(tokens[0]);
				candidates.add(candidate);
			} else {
				// The whole file is read before any candidate is processed, so one bad line means
				// no one is deprovisioned.
				ok = false;
				System.err.println(method + "Line " + lineNumber + " has no tokens - terminating");
				System.err.println(method + "Line=\"" + line + "\"");
				logger.error(method + "Line " + lineNumber + " has no tokens - terminating");
				closeFile();
				System.exit(16);
			}
			// Read the next line
			try {
				line = inFile.readLine();
			} catch (IOException ioe) {
				ok = false;
				System.err.println(method + "Read failure on input file after line " + lineNumber);
				ioe.printStackTrace();
				logger.error(method + "Read failure on input file after line " + lineNumber, ioe);
				// Setting line to null leaves the loop; ok being false then keeps the partial list
				// from being processed.
				line = null;
			}
		}
		System.out.println(method + "Total input lines read=" + lineNumber);
		logger.info(method + "Total input lines read=" + lineNumber);
		// The file is closed before processing starts, so the input is not held open during the
		// directory and database work.
		closeFile();

		if(ok) {
			// OK so far so call the superclass to process the candidates
			logger.info(method + "Number of candidates is "+candidates.size() +", proceeding to remove Exchange");
			ok = super.process(candidates);
		}

		if(!ok) {
			logger.error(method + "Terminated due to errors");
		}

		return ok;
	}

	/**
	 * Open input file.
	 * 
	 * @return true if successful, otherwise false
	 */
	private boolean openFile() {
		String method = programName + ".openFile: ";
		boolean ok = true;

		// Open input file
		System.out.println(method + "Opening file " + inFileName + " for input");
		logger.info(method + "Opening file " + inFileName + " for input");
		try {
			inFile = new BufferedReader(new FileReader(inFileName));
		} catch (IOException ioe) {
			ok = false;
			System.err.println(method + "Error opening input file " + inFileName);
			ioe.printStackTrace();
			logger.error(method + "Error opening input file " + inFileName, ioe);
		}

		return ok;
	}

	/**
	 * Close input file if it's open
	 */
	private void closeFile() {
		String method = programName + ".closeFile: ";

		if (inFile != null) {
			try {
				inFile.close();
			} catch (IOException e) {
				System.err.println(method + "Failed to close input file " + inFileName);
				e.printStackTrace();
				logger.error(method + "Failed to close input file " + inFileName, e);
			}
			inFile = null;
		}
	}

	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String inputFile = "";
		String propertiesFile = "";
		ExchangeRemovalFromFile me = null;

		// Retrieve input file name and optional properties file name from command-line args
		if (args.length == 1) {
			inputFile = args[0];
		} else if (args.length == 2) {
			inputFile = args[0];
			propertiesFile = args[1];
		} else {
			System.err.println("Arguments: (1) Fully-qualified input file name, (2) optional properties file name");
			System.exit(16);
		}
		System.out.println("Input file=" + inputFile + "  propertiesFile=" + propertiesFile);

		// Build object to process the requested file
		if (propertiesFile.length() > 0) {
			me = new ExchangeRemovalFromFile(propertiesFile);
		} else {
			me = new ExchangeRemovalFromFile();
		}
		// The return value of init is not used; validity is judged from the valid flag instead.
		me.init(inputFile);
		if (!me.valid) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
		boolean success = me.process();
		System.out.println("All done, success=" + success);
	}

}
