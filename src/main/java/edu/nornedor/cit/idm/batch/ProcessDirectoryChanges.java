/*
 * Finds directory entries changed since the last successful run and records each as a row in a
 * provisioning-changes table. It also brings the matching provisioning record and its mail contact
 * records into line with the entry's mail routing. init() opens two database stores, an LDAP
 * context and GMT timestamp formats. process() calls init(), reads the previous start time from
 * the job-control record, searches ou=People for entries modified at or after it, and handles each
 * entry in turn. Only when the whole run succeeds does it store this run's start time as the next
 * lower bound. On success it writes a monitor file; otherwise it sends an email.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ContactRecord;
import edu.nornedor.cit.idm.data.JobControl;
import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.DirectoryAttributes;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A BatchJob whose main() calls process(), which runs init() itself, and then finish(); the
 * counters and fields below belong to that single run.
 */
public class ProcessDirectoryChanges extends BatchJob {

	/**
	 * Read from the job-control record in process(); it is the lower bound in the search filter
	 * and also appears in failure messages.
	 */
	protected String lastStartTime = "";
	/**
	 * This run's start time in OUTPUT_TIMESTAMP_FORMAT: fourteen digits followed by a literal Z.
	 * It becomes the next job-control value only if the run succeeds.
	 */
	protected String startTimeGMT = "";
	protected Date startTime = null;
	protected SimpleDateFormat sdfIn = null;
	public static final String INPUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	protected SimpleDateFormat sdfOut = null;
	public static final String OUTPUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss'Z'";
	protected IdMgtDB idMgtDB;
	protected ChangesDB changesDB;
	protected JobControl jobControl = null;

	protected static final String CONTEXT_FACTORY_CLASS = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Opened in init() and used once in process() for the ou=People search.
	 */
	protected DirContext dirContext = null;

	/**
	 * Default value, replaced by the matching property when it is present; routing addresses
	 * ending with it are treated as local and get no contact record.
	 */
	protected String cornellMailSuffix = "@exchange.university.example";
	/**
	 * Loaded from IdMgtDB in init(); a contact target is built as netID + "@" + cmailDomain when
	 * the entry's mail delivery includes "cmail".
	 */
	protected String cmailDomain = "";
	/**
	 * Entries whose modifiersName equals this bind DN, ignoring case, are skipped and counted in
	 * skipCnt.
	 */
	protected String syncBindID = "uid=provsync,ou=directory administrators,o=example university,c=us";


	/**
	 * Per-run counters that are all logged at the end of process(). A non-zero errCnt by itself
	 * forces the run to fail, while changeErrCnt and contactErrCnt only get logged.
	 */
	protected int inCnt = 0;
	protected int changeWriteAttemptCnt = 0;
	protected int changeWriteCnt = 0;
	protected int changeErrCnt = 0;
	protected int errCnt = 0;
	protected int contactCnt = 0;
	protected int contactErrCnt = 0;
	protected int recordCnt = 0;
	protected int recordErrCnt = 0;
	protected int recordUpdateCnt = 0;
	protected int recordUpdateErrCnt = 0;
	protected int skipCnt = 0;
	/**
	 * When true, uids starting with "test" or "upor" are skipped.
	 */
	protected boolean isTest = false;

	/**
	 * Both constructors set applicationCode to "DU". That code tags the database stores, the
	 * change rows' create app and the job-control record.
	 */
	public ProcessDirectoryChanges() {
		super("ProcessDirectoryChanges.properties");
		applicationCode = "DU";
	}

	public ProcessDirectoryChanges(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "DU";
	}

	/**
	 * Builds an LDAP filter that selects entries modified at or after the given time; for a value
	 * T the result is (modifyTimeStamp>=T).
	 */
	protected String getSearchFilter(String lastStartTime) {
		logger.info("ProcessDirectoryChanges.getSearchFilter: ");
		String filter = new StringBuilder("(modifyTimeStamp>=")
				.append(lastStartTime)
				.append(")")
				.toString();

		logger.info("ProcessDirectoryChanges.getSearchFilter: returning " + filter);
		return filter;
	}


	@Override
	public boolean init() {
		boolean ok = true;
		String method = programName + ".init: ";

		// Do the initialization in the superclass.
		ok = super.init();

		// Retrieve the mail suffix from the properties file
		if (ok && myProperties.containsKey("cornell.mail.suffix")) {
			// The property overrides the default suffix only after the superclass init has
			// succeeded.
			cornellMailSuffix = myProperties.getProperty("cornell.mail.suffix");
		}
		logger.info(method + "cornell.mail.suffix" + "=" + cornellMailSuffix);

		// Instantiate an IdMgtDB, validate it and set the CMailDomain
		if (ok) {
			// The store gets the same properties as this job, and init fails if isValid() reports
			// false.
			idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			ok = idMgtDB.isValid();
			if (!ok) {
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
			} else {
				//Now get the CMailDomain from the database.
				try {
					// Any exception while reading the domain fails init, because contact targets
					// depend on this value.
					cmailDomain = idMgtDB.lookupCmailDomain();
					logger.info(method + "Cmail domain from IdMgtDB is " + cmailDomain);
				} catch (Exception e) {
					logger.error(method + "Unable to retrieve cmail domain setting from IdMgtDB", e);
					ok = false;
				}
			}
		}

		// Instantiate a ChangesDB
		if (ok) {
			changesDB = new ChangesDB(applicationCode);
			changesDB.setProperties(myProperties);
			if (!changesDB.isValid()) {
				logger.error(method + "Instantiating and initializing ChangesDB failed");
				ok = false;
			} else {
				try {
					// The ping confirms the changes store can be reached before any directory work
					// starts; its elapsed time is only logged.
					int result = changesDB.ping();
					logger.info(method + "ChangesDB.ping elapsed time is " + result);
				} catch (Exception e) {
					logger.error(method + "Exception from ChangesDB.ping", e);
					ok = false;
				}
			}
		}

		// Construct a directory context
		if (ok) {
			// LDAP connection over SSL with a simple bind. URL, principal and credential come from
			// properties, each with an empty default.
			Properties ldapEnv = new Properties();
			ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_CLASS);
			ldapEnv.put(Context.PROVIDER_URL, getProperties().getProperty("LdapURL", ""));
			ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
			ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
			ldapEnv.put(Context.SECURITY_PRINCIPAL, getProperties().getProperty("LdapPrincipal", ""));
			ldapEnv.put(Context.SECURITY_CREDENTIALS, getProperties().getProperty("LdapCredential", ""));
			try {
				// A NamingException thrown while the context is built fails init.
				dirContext = new InitialDirContext(ldapEnv);
			} catch (NamingException e) {
				logger.error(method + "instantiating the DirContext threw Exception", e);
				ok = false;
			}
		}

		// Initialize date-time formats for Directory.
		sdfIn = new SimpleDateFormat(INPUT_TIMESTAMP_FORMAT);
		// Both formats are built outside the ok checks because process() formats the start time
		// with sdfOut even when init has failed.
		sdfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdfOut = new SimpleDateFormat(OUTPUT_TIMESTAMP_FORMAT);
		sdfOut.setTimeZone(TimeZone.getTimeZone("GMT"));
		// false when any step above failed; the steps after the first failure are skipped, apart
		// from setting up the formats.
		return ok;
	}

	/**
	 * 
	 * @return true if successful, false if processing failed
	 */
	@Override
	public boolean process() {

		String message = new String();
		String method = programName + ".process: ";

		// Limits the attributes the search returns. The loop reads uid, modifiersName,
		// cornelleduemplid, cornelledumaildelivery and mailRoutingAddress from them.
		String[] attrsToReturn = { 
				"cornelleduemailaux",
				"cornelleduemplid",
				"cornelledurecordstatus",
				"cornelledutype",
				"cornelleduprimaryaffiliation",
				"mail",
				"mailAlternateAddress",
				"mailRoutingAddress",
				"cornelledumaildelivery",
				"uid",
				"createTimestamp",
				"modifiersName",
				"modifyTimeStamp"
		};

		// Initialize
		boolean ok = init();

		// Get current time
		Calendar cal = new GregorianCalendar();
		// The start time is taken before the search. Entries modified during the run have
		// timestamps at or after it, so the >= filter picks them up again on the next run.
		startTime = cal.getTime();
		startTimeGMT = sdfOut.format(startTime);
		logger.info(programName + ": Current time is " + startTime + " = " + startTimeGMT + " GMT");
		logger.info(method + "Current GMT time is " + startTimeGMT + " GMT");

		if (ok) {
			logger.info(method + "Initialization succeessful, constructing job control information");

			//construct the last start time from the JobControl record.
			try {
				// The job-control key is the literal "DU", which matches applicationCode.
				JobControl jc = idMgtDB.getJobControl("DU"); 
				// Parsing the value next means a malformed stored time fails the run through the
				// ParseException branch before any search happens.
				lastStartTime = jc.getJobControl();
				logger.info(method + "lastStartTime from JobControl record is " + lastStartTime);
				// Validate the last start time by parsing it.
				Common.DIRECTORY_IN_TIME_FORMATTER.parse(lastStartTime);

			} catch (ParseException e) {
				logger.error(method + "lastStartTime from JobControl record is invalid: " + lastStartTime, e);
				message = method + "lastStartTime from JobControl record is invalid: " + lastStartTime + e.getMessage();
				ok = false;
			} catch (Exception e) {
				logger.error(method + "Error retrieving JobControl record", e);
				message = method + "Error retrieving JobControl record: " + lastStartTime + e.getMessage();
				ok = false;
			}
		}

		// Query the Directory for the users whose records have been updated.
		// For each directory entry found:
		//	Update the provisioning and contact records for mail routing changes.
		//	Add a record to the ProvisioningChanges table.
		// If no errors, then update the job control table.

		if (ok) {
			// Construct the search filter
			String filter = getSearchFilter(lastStartTime);
			// The search controls set only the returned attributes; the search scope is left at
			// its default.
			SearchControls ctls = new SearchControls();
			ctls.setReturningAttributes(attrsToReturn);

			logger.info(method + "Searching the Directory using filter " + filter);

			//search the directory (ou=People) with the filter, processing the results
			SearchResult entry = null;
			Attributes attrs = null;
			Attribute attr = null;
			try {
				// Search directory tree using the filter to select entries of interest
				NamingEnumeration<SearchResult> nenum = dirContext.search("ou=People", filter, ctls);

				// Process search results
				logger.debug(method + "Processing search results");
				// Each entry is handled in full: skip checks, provisioning record read and update,
				// contact records, then the change row.
				while (nenum.hasMore()) {
					entry = nenum.next();
					attrs = entry.getAttributes();
					// Counts every entry returned, including those skipped later.
					inCnt++;

					String netID = null;
					String emplID = null;
					String modifier = null;
					// A missing uid marks the run as failed and raises errCnt, but the entry is
					// still processed.
					attr = attrs.get("uid");
					if (attr != null) {
						netID = (String) attr.get();
					} else {
						logger.error("Null NetID for record " + inCnt);
						errCnt++;
						ok = false;
					}
					// Defaults to an empty string, so an entry with no modifiersName never matches
					// syncBindID.
					modifier = DirectoryAttributes.getAttributeValue(attrs, "modifiersName", "");

					//Skip test entries when running as test.
					if (isTest && (netID.startsWith("test") || netID.startsWith("upor"))) {
						logger.debug(method + "Skipping uid " + netID + " because config is test");
						skipCnt++;
						continue;
					}

					//Skip entries last modified by the sync user.
					if (syncBindID.equalsIgnoreCase(modifier)) {
						logger.info(method + "Skipping uid " + netID + " because modifier is " + modifier);
						skipCnt++;
						continue;
					}

					attr = attrs.get("cornelleduemplid");
					if (attr != null) {
						// emplID stays null when the attribute is absent, and the change row then
						// carries that null.
						emplID = Common.noNulls((String) attr.get());
					}

					ProvisioningRecord record = null;
					boolean recordExists = false;
					try {
						// Retrieve provisioning record from database
						record = idMgtDB.getProvisioningRecord(netID);
						// Reaching this line means the read succeeded, so recordExists is set and
						// the mail-routing sync below runs.
						logger.debug(method + "Record exists for NetID " + record.getNetID() + " with source " + record.getSource());
						recordCnt++;
						recordExists = true;
					} catch (SQLException e) {
						// Only error code 20000 is treated as "no record" and logged at info
						// level. Any other code fails the run, and in both cases the change row is
						// still written.
						int retc = e.getErrorCode();
						// 20000 means no record was found
						if (retc == 20000) {
							logger.info(method + "No record in database for " + netID);							
						} else {
							logger.error(method + "Error " + retc + " retrieving Provisioning Record for " + netID, e);
							recordErrCnt++;
							ok = false;
						}
					} catch (Exception e) {
						logger.error(method + "Error retrieving Provisioning Record for " + netID, e);
						recordErrCnt++;
						ok = false;
					}

					// Mail-routing sync runs only for entries that have a provisioning record.
					if (recordExists) {

						// Is there a provisioning record? Handle cornellEduMailDelivery and mailRouting
						boolean recordChanged = false;
						String value = "";
						// All values of the delivery attribute, so that "cmail" can be looked for
						// among them.
						ArrayList<String> mailDelivery = DirectoryAttributes.getAttributeValues(attrs, "cornelledumaildelivery");
						attr = attrs.get("mailRoutingAddress");
						if (attr != null) {
							String mailRouting = (String)attr.get();
							if (mailRouting != null) {
								// All whitespace is removed. For example, two addresses separated
								// by ", " become one string with only a comma between them, and a
								// null value is treated as empty.
								mailRouting = mailRouting.replaceAll("\\s+","");
							} else {
								mailRouting = "";
							}
							
							//Mail-enable if routing is set and the record is not mail-enabled.
							if (mailRouting.length() > 0 && record.getExchange_state().equals("NO")) {
								// Any non-empty routing moves a record in state "NO" to "ME", even
								// when the routing itself has not changed.
								record.setExchange_state("ME");
								recordChanged = true;
							} 

							// Check to see if re-routing has changed.
							if (!mailRouting.equals(record.getMailRouting())) {
								// MailRouting changed; delete any existing contact references.
								try {
									// Existing contact references are deleted before the new set
									// is written. A failed delete is counted in contactErrCnt and
									// processing goes on.
									idMgtDB.deleteContactRefs(record.getNetID());
									historyLogger.info("Deleted contact references for NetID " + record.getNetID());
								} catch (Exception e) {
									contactErrCnt++;
									historyLogger.error("Failed to delete contact references for NetID " + record.getNetID(), e);
								}

								// See if a contact record is needed for cmail
								if (mailDelivery.contains("cmail")) {
									// The cmail contact is hidden from address lists and not a
									// list; it is written only when the delivery values include
									// "cmail".
									ContactRecord cr = new ContactRecord();
									cr.setTargetAddress(record.getNetID() + "@" + cmailDomain);
									cr.setNetID(record.getNetID());
									cr.setHideFromAddressLists("Y");
									cr.setList("N");
									try {
										idMgtDB.writeContactRecord(cr);
										contactCnt++;
										historyLogger.info("Successfully wrote contact record for " 
												+ cr.getTargetAddress() + " for NetID " + record.getNetID());
									} catch (Exception e) {
										contactErrCnt++;
										historyLogger.error("Failed to write contact record for " 
												+ cr.getTargetAddress() + " for NetID " + record.getNetID(), e);
									}
								}

								// Write contact records for non-local addresses
								if (mailRouting.trim().length() > 0) {
									// Splitting on commas gives one candidate per address; empty
									// pieces, for example from a trailing comma, fail the length
									// check.
									String[] mailAddresses = mailRouting.split(",");
									for (int i=0; i<mailAddresses.length; i++) {
										String addr = mailAddresses[i];
										// Addresses with the listed local suffixes, the configured
										// mail suffix, or "@postoffice" within that domain get no
										// contact. The test suffix is excluded only when config is
										// "test".
										if (addr != null && addr.length() > 0 
												&& !addr.endsWith("@university.example") 
												&& !addr.endsWith("@exchange.mail.university.example")
												&& !(config.equalsIgnoreCase("test") && addr.endsWith("@exchtest.mail.university.example"))
												&& !addr.endsWith(cornellMailSuffix)
												&& !(addr.contains("@postoffice") && addr.endsWith("university.example"))) {
											ContactRecord cr = new ContactRecord();
											cr.setTargetAddress(addr);
											cr.setNetID(record.getNetID());
											cr.setHideFromAddressLists("Y");
											cr.setList("N");
											try {
												idMgtDB.writeContactRecord(cr);
												contactCnt++;
												historyLogger.info("Successfully wrote contact record for " 
														+ cr.getTargetAddress() + " for NetID " + record.getNetID());
											} catch (Exception e) {
												contactErrCnt++;
												historyLogger.error("Failed to write contact record for " 
														+ cr.getTargetAddress() + " for NetID " + record.getNetID(), e);
											}
										}
									}
								}
								// Change mailRouting in the provisioning record
								record.setMailRouting(mailRouting);
								// Marks the record for rewriting because its stored routing now
								// matches the directory.
								recordChanged = true;
							}
						} else {
							// No mailRoutingAddress attribute.
							// If we had one before, we need to delete contact references.
							if (record.getMailRouting().trim().length() > 0) {
								// The attribute is absent but the record still holds routing, so
								// the old contacts are removed and the stored routing is cleared.
								try {
									idMgtDB.deleteContactRefs(record.getNetID());
									contactCnt++;
									historyLogger.info("Deleted contact references for NetID " + record.getNetID());
								} catch (Exception e) {
									contactErrCnt++;
									historyLogger.error("Failed to delete contact references for NetID " + record.getNetID(), e);
								}							
								// Put the cmail contact record back if mailDelivery contains cmail.
								if (mailDelivery.contains("cmail")) {
									ContactRecord cr = new ContactRecord();
									cr.setTargetAddress(record.getNetID() + "@" + cmailDomain);
									cr.setNetID(record.getNetID());
									cr.setHideFromAddressLists("Y");
									cr.setList("N");
									try {
										idMgtDB.writeContactRecord(cr);
										contactCnt++;
										historyLogger.info("Successfully wrote contact record for " 
												+ cr.getTargetAddress() + " for NetID " + record.getNetID());
									} catch (Exception e) {
										contactErrCnt++;
										historyLogger.error("Failed to write contact record for " 
												+ cr.getTargetAddress() + " for NetID " + record.getNetID(), e);
									}
								}
								// Clearing the stored routing means a later run without the
								// attribute skips this block.
								record.setMailRouting("");
								recordChanged = true;
							}
							// With no routing attribute, a mail-enabled record goes back to "NO".
							// This check runs whether or not routing was previously stored.
							if (record.getExchange_state().equals("ME")) {
								record.setExchange_state("NO");
								recordChanged = true;
								historyLogger.info("No mailrouting so mailEnabled changed to notMailEnabled for NetID " 
										+ record.getNetID());
							}

						}
						if (recordChanged) {
							try {
								// The record is stamped with update app "DU". A write failure
								// raises errCnt, which fails the whole run at the end.
								record.setUpdate_app("DU");
								idMgtDB.writeProvisioningRecord(record);
								recordUpdateCnt++;
							} catch (Exception e) {
								logger.error(method + "Failed to write Provisioning_record for NetID " + record.getNetID(), e);
								errCnt++;
							} 
						} 

					}

					// Construct the provisioning_changes entry.
					ProvisioningChange change = new ProvisioningChange();
					// A change row is built for every entry that was not skipped, whether or not a
					// provisioning record was found or could be read.
					change.setEmplID(emplID);
					change.setNetID(netID);
					change.setCreateApp(applicationCode);
					change.setSource("D");
					changeWriteAttemptCnt++;

					// Try to write the provisioning_changes entry.
					try {
						// A failure here is counted only in changeErrCnt, so by itself it does not
						// stop the job-control update.
						changesDB.tryToAddChange(change,applicationCode);
						changeWriteCnt++;
						historyLogger.info("Created/Updated record in provisioning_changes record: " + change.toString());
					} catch (Exception e) {
						logger.error("Failed to write provisioning_changes record for " + emplID, e);
						changeErrCnt++;
					}

				} // end of WHILE loop over search results
			} catch (NamingException ne) {
				// A NamingException ends the loop, so any entries not yet read are left
				// unprocessed and the run fails.
				logger.error(method + "NamingException while processing records from the Directory", ne);
				ne.printStackTrace(System.err);
				errCnt++;
				ok = false;
			} catch (Exception e) {
				// Any other exception also ends the loop and fails the run, but errCnt is not
				// raised.
				logger.error(method + "Exception while searching for records from the Directory", e);
				e.printStackTrace(System.err);
				ok = false;
			}
			logger.debug(method + "Finished rocessing search results");

		} else {
			// Reached when init or the job-control read failed; no search is made.
			logger.error(method + "Unable to prepare date selection criteria, batch will not be processed");
			ok = false;
		} 

		// Print out critical information about the progress of the batch job
		if (errCnt > 0) {
			// A uid missing on any entry, or a failed provisioning write, fails the run even when
			// the loop completed.
			ok = false;
		}
		logger.info(method + "Changed records read from the Directory=" + inCnt);
		logger.info(method + "Records skipped (test or last updated by sync)=" + skipCnt);
		logger.info(method + "Provisioning records read=" + recordCnt);
		logger.info(method + "Provisioning record read failures=" + recordErrCnt);
		logger.info(method + "Provisioning records updated=" + recordUpdateCnt);
		logger.info(method + "Provisioning record write failures=" + recordUpdateErrCnt);
		logger.info(method + "Writes to change table attempted=" + changeWriteAttemptCnt);
		logger.info(method + "Writes to change table=" + changeWriteCnt);
		logger.info(method + "Errors writing to change table=" + changeErrCnt);
		logger.info(method + "Writes to contact table=" + contactCnt);
		logger.info(method + "Errors writing to contact table=" + contactErrCnt);
		logger.info(method + "Directory read errors=" + errCnt);

		if (ok) {
			logger.info(method + "updating JobControl");
			//create a Job control record, update JobControl table
			JobControl jobControl = new JobControl();
			jobControl.setApp(applicationCode);
			// Run time is taken from the same startTime, converted by JobControl's own formatter.
			jobControl.setRunTime(JobControl.getJobControlTimestamp(startTime));
			jobControl.setJobControl(startTimeGMT);
			jobControl.setMessage(Common.ERRMESSAGE[0]);
			try {
				// A failure here fails the run, and the stored lower bound stays where it was, so
				// the next run repeats this window.
				idMgtDB.writeJobControl(jobControl);
				logger.info(method + "JobControl successfully updated for application code " + applicationCode);   
			} catch (Exception e) {
				logger.error(method + "Failed to update JobControl", e);
				message = method + "Failed to update JobControl: " + lastStartTime + e.getMessage();
				ok = false;
			}
		} else {
			logger.info(method + " Processing failed, JobControl not updated");
		}

		if (ok) {
			logger.info(method + "Successfully completed");
			//Write monitor file for surveillance program
			try {
				// Written only after a successful job-control update; a failure here still fails
				// the run and triggers the email.
				writeMonitorFile(programName + " successfully completed at " + Common.getTimeStamp());
			} catch (Exception e) {
				logger.error(method + "Exception attempting to write monitor file", e);
				ok = false;
			}
		} 

		if (!ok) {
			logger.info(method + "Failed, sending Email notification");
			// The email text holds the method prefix and the previous start time.
			message = method + "Failed  " + lastStartTime;
			sendEmail(message);
		}

		//we return ok which is processing success true/false. 
		return ok;
	}

	public static void main(String[] args) {

		// Runs one batch and releases resources through finish() before exiting.
		ProcessDirectoryChanges me = new ProcessDirectoryChanges();
		boolean ok = me.process();
		me.finish();
		System.out.println("All done, ok=" + ok);
		if (ok) {
			System.exit(0);
		} else {
			// A non-zero exit status tells the caller the run failed.
			System.exit(2000);
		}
	}
}
