/*
 * Rebuilds the preliminary student cleanup list as a chain of database steps: refresh the alumni
 * and current-student tables, build the list, exclude newly provisioned and future-term students,
 * then mark alumni. Each step runs only while ok is still true, so the first failure skips every
 * later step and process returns false. generateStudentCleanupList is a directory-driven way to
 * fill the same list, adding each directory student entry whose employee ID is not an active
 * student. main must call init and pass isValid before process runs.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * StudentCleanupPrelim is used to prepare for running StudentCleanupFinal.
 * It builds the preliminary student cleanup list.
 * @see StudentCleanupFinal
 */
public class StudentCleanupPrelim extends Deprovision {

	/**
	 * Construct the object.
	 */
	public StudentCleanupPrelim() {
		super("Deprovisioning.properties");
		this.applicationCode     = "DE";
		this.deprovisioningType  = "student";
	}

	/**
	 * Process the request to cleanup student entries in IDM.
	 * @return boolean true=success, false=error occurred
	 */
	public boolean process() {
		// Prefix for every log line written by this method.
		final String method = this.programName + ".process: ";
		boolean ok = true;
		long startTime = System.currentTimeMillis();
		
		// The 17-digit stamp runs from year down to milliseconds and is only printed to standard
		// output, not stored.
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
		Date d = new Date();
		System.out.println("Current timestamp is " + format.format(d));
		
		//
		// Refresh the alumni and current student tables.
		//
		if (ok) {
			// The list is built only after both refreshes succeed, so a failed refresh leaves the
			// cleanup list untouched by this run.
			logger.info(method + "Calling IdMgtDB.refreshAlumniPS");
			try {
				int total = idMgtDB.refreshAlumniPS();
				logger.info(method + "There are " + total + " alumni in table alumni_ps");
			} catch (Exception e) {
				logger.error(method + "Exception from idMgtDB.refreshAlumniPS", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Calling IdMgtDB.refreshStudentsCurrentPS");
			try {
				int total = idMgtDB.refreshStudentsCurrentPS();
				logger.info(method + "There are " + total + " current students in table students_curr_ps");
			} catch (Exception e) {
				logger.error(method + "Exception from idMgtDB.refreshStudentsCurrPS", e);
				ok = false;
			}
		}

		//
		// Build the preliminary cleanup list and apply exclusions.
		//

		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.prelimStudentCleanupList");
			try {
				// ok takes the returned value, so a false result stops the chain without an error
				// being logged here.
				ok = deprovisioningDB.prelimStudentCleanupList();
			} catch (Exception e) {
				logger.error(method + "Exception from DeprovisioningDB.prelimStudentCleanupList", e);
				ok = false;
			}
		}
		
		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.exclude_new_student");
			try {
				// The exclusions below work on the list just built; any exception stops the
				// remaining steps.
				int total = deprovisioningDB.excludeNewStudents();
				logger.info(method + "Newly provisioned students excluded: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.exclude_new_student threw Exception", e);
				ok = false;
			}
		}

		if (ok) {
			logger.info(method + "Calling DeprovisioningDB.exclude_future_term");
			try {
				int total = deprovisioningDB.excludeStudentsFutureTerm();
				logger.info(method + "Future term students excluded: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.exclude_future_term threw Exception", e);
				ok = false;
			}
		}

		if (ok) {
			// Alumni marking comes last here, after both exclusions.
			logger.info(method + "Calling DeprovisioningDB.markAlumni(" + deprovisioningType + ")");
			try {
				int total = deprovisioningDB.markAlumni(deprovisioningType);
				logger.info(method + "Marked as alumni: " + total);
			} catch (Exception e) {
				logger.error(method + "DeprovisioningDB.markAlumni(" + deprovisioningType + ") threw Exception", e);
				ok = false;
			}
		}

		// Elapsed time is logged whether or not the steps succeeded.
		logger.info(method + "Elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
		
		return ok;
	}
	
	/**
	 * Add the student entries found in the Directory that are not active
	 * students to the student cleanup list.
	 * 
	 * @param queryDate date of the query against the directory (used to date the records)
	 * 
	 * @return true on success, false on error
	 */
	protected boolean generateStudentCleanupList(String queryDate) {
		final String method = programName + ".generateStudentCleanupList: ";
		int entryCnt = 0;
		int activeCnt = 0;
		int inactiveCnt = 0;
		int cleanupCnt = 0;
		boolean cleanupThisRecord = false;
		boolean ok = true;
		
		// search filter
		String filter = "(&(cornelledutype=student*)(!(cornelledurecordstatus=CS)))";	
		// The filter matches entries whose type begins with "student" and leaves out entries whose
		// record status is CS.
		System.out.println("Searching the Directory using filter " + filter);

		String netID = "";
		String first_name = "";
		String middle_name = "";
		String last_name = "";
		String stustatus = "";
		String stustatusdt = "";
		String mailrouting = "";
		String emplID = "";
		String college = "";
		String sponsor = "";
		String renewal_dt = "";

		SearchResult entry = null;
		Attributes attrs = null;
		NamingEnumeration<SearchResult> nenum = null;
		try {
			// Default SearchControls use one-level scope under the people OU and return all
			// attributes.
			SearchControls ctls = new SearchControls();
			
			// actual search on previously connected directory context
			nenum = ldapDB.search(DirectoryAttributes.getPeopleOU(), filter, ctls);
			// search through entries
			while (nenum.hasMore() && ok) {
				// The while condition also checks ok, so the first failed lookup or insert ends
				// the scan after that entry.
				entry = nenum.next();
				cleanupThisRecord = false;
				entryCnt++;

				attrs = entry.getAttributes();
				
				netID = ldapDB.getAttributeValue(attrs, "uid");
				emplID = ldapDB.getAttributeValue(attrs, "cornelleduemplid");
				// Only the name fields are escaped for database quoting; the other attributes are
				// passed on as read.
				first_name = Common.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "givenName"));
				last_name = Common.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "sn"));
				middle_name = Common.escapeDBQuotes(ldapDB.getAttributeValue(attrs, "cornelledumiddlename"));
				stustatus = ldapDB.getAttributeValue(attrs, "cornelledustustatus");
				stustatusdt = ldapDB.getAttributeValue(attrs, "cornelledustustatusdt");
				mailrouting = ldapDB.getAttributeValue(attrs, "mailRoutingAddress");
				college = ldapDB.getAttributeValue(attrs, "cornelleduacadcollege");
				sponsor = ldapDB.getAttributeValue(attrs, "cornelleduproxy");
				renewal_dt = ldapDB.getAttributeValue(attrs, "cornelledurenewaldt");

				// Entries that are not active students get cleaned up
				try {
					// If the lookup throws, cleanupThisRecord stays false and ok turns false, so
					// the entry is not inserted and the scan stops.
					cleanupThisRecord = !deprovisioningDB.isActiveStudent(emplID);
				} catch (Exception sqle) {
					logger.error(method + "DeprovisioningDB.isActiveStudent(" + emplID + ") error", sqle);
					ok = false;
				}

				if (ok && cleanupThisRecord) {
					// cleanupCnt is raised before the insert, so a failed insert is still counted.
					cleanupCnt++;
					try {
						// Every row written in one run carries the same queryDate.
						deprovisioningDB.addToStudentCleanupList(
								netID, emplID, first_name, middle_name, last_name,
								stustatus, stustatusdt, college, mailrouting, sponsor, renewal_dt, queryDate);
					} catch (Exception e) {
						logger.error(method + "Failed to insert row into cleanup_list", e);
						ok = false;
					}
				}
			}
		} catch (Exception e) {
			// catch any exception that is generated but continue by not returning
			logger.error(method + "Exception while processing records from the Directory", e);
			// Any directory error ends processing; the counts below still report what was seen so
			// far.
			ok = false;
		} finally {
			// Closing in finally releases the search results even after a failure; a close error
			// is only logged and does not change ok.
			if (nenum != null) {
				try {
					nenum.close();
				} catch (Exception ce) {
					logger.error(method + "Exception while closing the Directory search results", ce);
				}
			}
		}			
		logger.info(method + "Number of entries found: " + entryCnt);
		logger.info(method + "Number of active entries found: " + activeCnt);
		logger.info(method + "Number of inactive entries found: " + inactiveCnt);
		logger.info(method + "Number of entries to be cleaned up: " + cleanupCnt);			
		return ok;
	}

	/**
	 * Main is just a test driver -- initialize and call process
	 * @param args  command line arguments
	 */
	public static void main(String[] args) {
		// Exit code 16 means the object was invalid after init or process returned false; 0 means
		// every step succeeded.
		StudentCleanupPrelim me = new StudentCleanupPrelim();		
		me.init();
		if (! me.isValid()) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}
			
		boolean success = me.process();
		System.out.println("All done, success=" + success);
		if (success) {
			System.exit(0);
		} else {
			System.exit(16);
		}
	}
}
