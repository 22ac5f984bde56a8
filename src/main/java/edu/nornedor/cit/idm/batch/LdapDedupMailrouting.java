package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Process records from a tab-delimited input file whose first column is a
 * NetID. For each record in the file, retrieve the corresponding directory
 * record and remove duplicate addresses from its mailRoutingAddress value,
 * updating the record if any duplicates were found.
 */
public class LdapDedupMailrouting extends BatchJob {

	// Constants to define date and time formats
	public static final String DATE_FORMAT = "yyyyMMdd";
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";
	// Constant to define a tab
	public static final String TAB = "\t";

	// Resource for accessing LDAP
	protected LdapDB ldapDB;

	// File for input
	private String inFileName = "input.txt";
	private BufferedReader inFile = null;

	private int lineNumber = 0;

	private int updateCnt = 0;
	private int notFoundCnt = 0;
	private int updateFailedCnt = 0;

	/**
	 * Constructor - pass in the name of the input file. Also set application
	 * code - in this case "CV".
	 *
	 * @see edu.nornedor.cit.idm.batch.BatchJob
	 *
	 */
	public LdapDedupMailrouting(String inFile) {
		super("LdapAttributeUpdateFromDB.properties");
		applicationCode = "CV";
		inFileName = inFile;
		System.out.println("Input file name=" + inFileName);
	}

	/**
	 * Override init to open the input file, and instantiate LDAP access.
	 *
	 * @see edu.nornedor.cit.idm.batch.BatchJob
	 *
	 * @return true if inited OK, false if not.
	 */
	@Override
	public boolean init() {

		// Prefix for log messages, built from programName set by the superclass.
		String method = programName + ".init: ";

		// Do the init from the super class
		boolean ok = super.init();

		if (ok) {
			// Open the input file
			System.out.println("Opening file " + inFileName + " for input");
			try {
				// FileReader decodes the file with the platform default character set.
				inFile = new BufferedReader(new FileReader(inFileName));
			} catch (IOException ioe) {
				ok = false;
				logger.error(method + "Error opening input file " + inFileName, ioe);
			}
		}

		if (ok) {
			// Open the Ldap connection
			ldapDB = new LdapDB(myProperties);
			if (!ldapDB.isValid()) {
				logger.error(method + "Instantiation of LdapDB failed");
				ok = false;
			}
		}

		return ok;

	}

	private void printCounts() {

		// Report the time
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
		String runTime = timeSDF.format(cal.getTime());
		System.out.println("Finished processing at timestamp " + runTime);

		System.out.println("Number of lines read from input file: " + lineNumber);
		System.out.println("Number of Directory records not found: " + notFoundCnt);
		System.out.println("Number of Directory records updated: " + updateCnt);
		System.out.println("Number of Directory records update failures: " + updateFailedCnt);

		logger.info(programName + " finished processing at timestamp " + runTime);
		logger.info("Number of lines read from input file: " + lineNumber);
		logger.info("Number of Directory records not found: " + notFoundCnt);
		logger.info("Number of Directory records updated: " + updateCnt);
		logger.info("Number of Directory records update failures: " + updateFailedCnt);

	}

	private void closeFiles() {

		if (inFile != null) {
			try {
				inFile.close();
			} catch (IOException e) {
				System.err.println("Failed to close input file " + inFileName);
				e.printStackTrace();
			}
			// Cleared so a second call does not close the reader again.
			inFile = null;
		}

	}

	/**
	 * Overrides the process method in the super class. This process will be
	 * called to handle the data.
	 *
	 * @return true if process ran OK, false if not.
	 */
	@Override
	public boolean process() {

		// Simple prefix to be in front of all log messages
		String method = programName + ".process: ";

		// Report the time
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
		String runTime = timeSDF.format(cal.getTime());
		System.out.println("Starting processing at timestamp " + runTime);
		logger.info(method + "Starting processing at timestamp " + runTime);

		// Infer success
		boolean ok = true;

		// Do the init
		ok = init();
		// process calls init itself, so the input file and LDAP connection are opened here and not
		// by the caller.
		if (!ok) {
			System.err.println("Initialization failed - ending process method");
			logger.error(method + "Initialization failed - ending process method");
			closeFiles();
			return ok;
		}

		if (ok) {

			// Read the first line
			String line = null;
			try {
				line = inFile.readLine();
			} catch (IOException ioe) {
				System.err.println("Read failure reading first line from input file");
				ioe.printStackTrace();
				logger.error(method + "Read failure reading first line from input file", ioe);
				closeFiles();
				// Exits before any line is counted and without printing counts.
				System.exit(16);
			}

			// The loop stops on the first failed retrieval, modification or update, so later lines
			// in the file are never processed.
			while ((line != null) && ok) {
				lineNumber++;

				// Progress goes to standard output every 100 lines. For example, line 300 prints
				// "Processing line 300".
				if (lineNumber % 100 == 0) {
					System.out.println("Processing line " + lineNumber);
				}

				// Separate the fields into a list on tab character
				String[] tokens = parse(line);
				// A line with no characters yields zero tokens and ends the whole run with exit
				// code 16 after printing counts. A line of only spaces still yields one empty
				// token.
				if (tokens.length < 1) {
					System.err.println("Line " + lineNumber + " has no tokens - terminating");
					System.err.println("Line=" + line);
					logger.error(method + "Line " + lineNumber + " has no tokens - terminating");
					printCounts();
					closeFiles();
					System.exit(16);
				}

				// Get the fields
				String netID = tokens[0];

				// Get the Ldap key by building the DN
				String ldapKey = ldapDB.generateUIDKey(netID);
				logger.debug(method + "Line " + lineNumber + " has NetID " + netID + " producing key " + ldapKey);

				// Determine if need to update this record
				boolean updateThisRecord = false;
				// Current parameters
				String mailRouting = "";
				// New parameters
				String newMailRouting = "";
				// Contents of the return or attributes to be updated
				Attributes attrs = null;
				Attribute attr = null;
				LdapModifications mods = null;

				// Get the record from LDAP and its current mail routing value
				try {
					attrs = ldapDB.getEntry(ldapKey);
					attr = attrs.get("mailRoutingAddress");
					if (attr != null) {
						// Attribute.get() returns only the first value, so only that value is
						// deduplicated. Further values of a multi-valued attribute are left
						// untouched.
						mailRouting = (String) attr.get();
						if (mailRouting == null) {
							mailRouting = "";
						}
					}
					// Create a modifications object and set the attrs object
					// into it.
					// Via the attributes, the modifications object now has the
					// current LDAP entry, and its associated entry id.
					mods = new LdapModifications(attrs);
				} catch (Exception e) {
					System.err.println("Exception while retrieving record for NetID " + netID);
					e.printStackTrace(System.err);
					logger.error(method + "Exception while retrieving record from the Directory for NetID " + netID, e);
					ok = false;
					// Any exception while reading the entry is counted as not found, including one
					// from an entry with no attributes returned.
					notFoundCnt++;
				}

				if (ok) {
					// Split the comma-separated mail routing addresses and
					// remove duplicates.
					if (mailRouting.trim().length() > 0) {
						// Addresses are split on bare commas and not trimmed. "a, a" gives "a" and
						// " a", which differ. Trailing empty fields are dropped by split, so
						// "a,b," gives two addresses.
						String[] mailAddresses = (mailRouting.trim().split(","));
						ArrayList<String> oldAddrs = new ArrayList<String>();
						for (String addr : mailAddresses) {
							oldAddrs.add(addr);
						}
						ArrayList<String> newAddrs = Common.dedup(oldAddrs);
						// An update is triggered only when dedup shrinks the list. For "a,b,a", 3
						// old entries against 2 new ones rebuilds the value as the new entries
						// joined with commas.
						if (oldAddrs.size() > newAddrs.size()) {
							// Duplicates found - rebuild the comma-separated value.
							updateThisRecord = true;
							StringBuffer sb = new StringBuffer();
							for (String newAddr : newAddrs) {
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append(newAddr);
							}
							newMailRouting = sb.toString();
							logger.info("NetID " + netID + " old mailrouting was \"" + mailRouting + "\", new mailrouting is \"" + newMailRouting + "\"");
							try {
								mods.setModification("mailRoutingAddress", newMailRouting);
							} catch (NamingException e) {
								System.err.println("Exception setting modifications for NetID " + netID);
								e.printStackTrace(System.err);
								logger.error(method + "Exception setting modifications for NetID " + netID, e);
								ok = false;
							}

						} else {
							// No update needed
							logger.info("NetID " + netID + " has no changes");
						}
					}
				}

				// The check on ok must come first because mods stays null when retrieval threw.
				// Short-circuit evaluation prevents calling getModCount on null.
				if (ok && (mods.getModCount() > 0)) {
					// Update this record
					logger.info("Updating " + mods.getModCount() + " attributes for NetID " + netID);
					try {
						ldapDB.update(ldapKey, mods.packModifications());
						updateCnt++;
					} catch (Exception e) {
						System.err.println("Exception while updating record for NetID " + netID);
						e.printStackTrace(System.err);
						logger.error(method + "Exception while updating record NetID " + netID, e);
						updateFailedCnt++;
						ok = false;
					}
				}

				// Read the next line
				try {
					line = inFile.readLine();
				} catch (IOException ioe) {
					System.err.println("Read failure on input file after line " + lineNumber);
					ioe.printStackTrace();
					logger.error(method + "Read failure on input file after line " + lineNumber, ioe);
					// A read failure is treated as end of input. The run then ends with counts
					// printed and ok set to false.
					line = null;
					ok = false;
				}

			}

		}

		// Log some counts
		printCounts();
		closeFiles();

		return ok;

	}

	/**
	 * Separate the input string into tokens, and return those tokens in an
	 * array.
	 * <p/>
	 * The tokens are determined by the TAB character.
	 *
	 * @param s
	 *            the line to be parsed
	 * @return an array of String the tokens found in the line
	 */
	public String[] parse(String s) {

		// Hold the result
		ArrayList<String> al = new ArrayList<String>();

		int start = 0;
		int end = s.length();
		// Length of TAB, so the next token starts just past the separator. For "a\t\tb" this gives
		// ["a", "", "b"].
		int increment = 1;
		int i = s.indexOf(TAB);
		while (i > -1) {
			al.add(s.substring(start, i).trim());
			start = i + increment;
			i = s.indexOf(TAB, start);
		}

		// Add the last token
		if (start < end) {
			// Usual case - trim whitespace off element
			al.add(s.substring(start).trim());
		} else if ((start == end) && (start > 0) && s.substring(start - 1).equals("\t")) {
			// Pick up case where the last one is empty
			al.add("");
		}

		return al.toArray(new String[al.size()]);

	}

	public static void main(String[] args) {
		System.out.println("LdapDedupMailrouting");
		String inFileName = "";

		// Name of input file should be passed as first argument
		if (args.length == 1) {
			// Exactly one argument is accepted. Zero or several end the program with exit code 16.
			inFileName = args[0];
		} else {
			System.err.println("Need to provide argument of fully-qualified input file");
			System.exit(16);
		}
		System.out.println("LdapDedupMailrouting using file=" + inFileName);

		// Instantiate itself
		LdapDedupMailrouting me = new LdapDedupMailrouting(inFileName);

		// Process the data
		// This will open the input file, and read it line by line
		// For each line, it will read the Ldap record
		// If the mail routing value has duplicate addresses, it will produce
		// a modification with the duplicates removed
		// and it will do a Ldap modify to apply the changes.
		boolean success = me.process();

		System.out.println("All done, success=" + success);
		System.out.println("All done, success=" + success);
		if (!success) {
			System.exit(16);
		}
	}
}
