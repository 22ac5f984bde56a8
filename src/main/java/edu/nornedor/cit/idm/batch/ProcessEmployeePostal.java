/*
 * Runs a batch that turns queued postal-letter requests for employees and sponsored netids into
 * one PGP-encrypted mailing file. main first enqueues fallback letters under history code FB for
 * people the IdM store reports as needing one, then walks the unprocessed queue, re-checks each
 * person, picks an address and activation code, writes a data-file line and records postal
 * history. onPostalDataFile then encrypts the file, emails it outside test mode and moves both
 * files into archive folders. The static handles are set in main and read by the helpers, so the
 * helpers work only after main has built them.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalQInfo;
import edu.nornedor.cit.idm.dataofrecord.PersonDataOfRecordLookup;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.StaffProvisioningNotificationDecider;
import edu.nornedor.cit.idm.servers.ActivationCodeNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableAsEmployeeException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.PgpEncrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessEmployeePostal {
	/**
	 * Shared handles, all null until main builds them; onPostalDataFile and
	 * onFailedToContactEmployee read eml and lookup, so calling them before main has set these up
	 * fails.
	 */
	private static IdMgtDB idm = null;
	private static ActivationCodeDB ac = null;
	private static Email eml = null;
	private static PersonDataOfRecordLookup lookup = null;
	/**
	 * Default HR recipient, replaced in main only when the properties contain
	 * idm.hr_mailto_on_uncontactable_employee; also the fallback passed to the per-person HR
	 * address lookup.
	 */
	private static String hrEmailForCaseWhereWeFailedToContactAnEmployee = "identity@university.example";
	/**
	 * Overwritten unconditionally in main from idm.encyrypted_postal_file_mailto, so this initial
	 * value matters only if onPostalDataFile runs without main.
	 */
	private static String mailEncryptedActivationCodeFileWhere = "identity@university.example";

	private static final Log l = LogFactory.getLog(ProcessEmployeePostal.class);

	public static void main(final String[] args) {
		// Caps how many queue entries one run attempts; every entry taken from the iterator
		// counts, including ones skipped or failed, so with 250 unprocessed entries only the first
		// 100 are touched and the rest stay queued for a later run.
		final int limit = 100; //MAGIC NUMBER: default to reasonably safe poss.
		// Recorded as the requester on every queue and history entry this batch creates.
		final String netidMakingThisRequest = "EM";
		boolean testMode = true; // by default, run in test mode
		// Set to 0 after the queue loop completes and to 1 if an exception escapes main's body;
		// that value is passed to System.exit.
		int exitStatus = 2;
        int numPostals   = 0;
        int numErrors    = 0;
        int numAttempts  = 0;
        int numFallbacks = 0;
        // A TreeMap so the per-letter totals in the stats section print sorted by letter name.
        Map<String, Integer> whichLetterCount = new TreeMap<String, Integer>();

		String propertiesFileName = "/employeepostal.properties";
		// The first argument, when given, replaces the default properties path.
		if (args.length > 0) {
			propertiesFileName = args[0];
		}

		try {
			/*
			 * Set up Config obj, Properties obj, test mode, properties cache.
			 */
			final Config c = new Config(propertiesFileName);
			final Properties p = c.getProperties();
			// The HR address keeps its default when the key is absent; only the missing key is
			// logged.
			if (p.containsKey("idm.hr_mailto_on_uncontactable_employee")) {
				hrEmailForCaseWhereWeFailedToContactAnEmployee = p.getProperty("idm.hr_mailto_on_uncontactable_employee");
			} else {
				l.info(new StringBuilder().append("missing key [idm.hr_mailto_on_uncontactable_employee], ")
						.append("defaulting to [").append(hrEmailForCaseWhereWeFailedToContactAnEmployee)
						.append("] ... ").toString());
			}
			mailEncryptedActivationCodeFileWhere = c.getProperty("idm.encyrypted_postal_file_mailto");

			// Run in test mode unless running on prod
			final String buildConfig = c.getBuildConfig();
			l.info(new StringBuilder().append("Build Config: ").append(buildConfig).toString());
			// Test mode is left on for every build config except prod, compared without regard to
			// case; it controls email redirection and whether the data file is emailed.
			if (buildConfig.equalsIgnoreCase("prod")) {
				testMode = false;
			}
			l.info(new StringBuilder().append("Test mode: ").append(testMode).toString());

			/*
			 * DB Conn, set properties
			 */
			ac = new ActivationCodeDB();
			ac.setProperties(c.getProperties());

			lookup = new PersonDataOfRecordLookup(c);
			idm = lookup.getIdm();

			// Both stores hold persistent connections for the whole run; the finally block below
			// closes them whichever way main exits.
			ac.persistentConnect();
			lookup.persistentConnect();

			l.info(new StringBuilder().append("PersonDataOfRecord total ping (ms): ").append(lookup.ping()).toString());
			l.info(new StringBuilder().append("ActivationCodeDB ping (ms): ").append(ac.ping()).toString());

		    // email connection
			final String sSmtpHost = c.getSmtpHost();
			l.info(new StringBuilder().append("Smtp host: ").append(sSmtpHost).toString());
			eml = new Email(sSmtpHost, false);
			// In test mode every outgoing message, both HR notices and the data-file email, goes
			// to the admin address set just below instead of its real recipient.
			eml.setSendAllEmailToTestEmailAddress(testMode);
			l.info(new StringBuilder().append("Email test mode: ").append(eml.isSendAllEmailToTestEmailAddress()).toString());
			if (testMode) {
				final String sTestEmailAddress = c.getAdminEmail();
				eml.setTestEmailAdress(sTestEmailAddress);
				l.info(new StringBuilder().append("Test email address: ").append(eml.getTestEmailAdress()).toString());
			}

			/*
			 * Prepare other details and dependencies
			 */

			final EmployeeDataFile fData = new EmployeeDataFile();
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm");
			// The file name carries the run's minute-level timestamp from the pattern above, so
			// runs in different minutes write different files; onPostalDataFile looks for this
			// same name under its base directory.
			String postalFileName = new StringBuilder().append("employees-").append(sdf.format(new Date())).append(".txt").toString();
			fData.setFileName(postalFileName);

			l.info(" ");
			l.info(new StringBuilder().append("New Run - Limit: ").append(String.valueOf(limit)).toString());
			l.info("______________________________________________");
			l.info(new StringBuilder().append("Data file name: ").append(postalFileName).toString());

			/*
			 * In the phone being off the network scenario, we'd continue trying
			 * to send texts, for X days. After that, it's assumed they've
			 * misplaced or somehow can't get to their messages, so, we send
			 * them a "fallback" letter. We maintain a "transient" mail queue
			 * for this, tracking with code 'FB'.
			 */
			/*
			 * In order to make sure not to queue duplicate letters,
			 * need to make a list, and then de-dupe it one more time below.
			 * Todo: consider turning entire queue into a double-set of netid, could still track codes.
			 */
			final Set<String> fallbackNetids = idm.lookupEmployeePostalFallbackPeople();
			final Set<String> netidsAlreadyInPostalQueue = new HashSet<String>();
			final List<PostalQInfo> existingEmployeePostalQueue = idm.lookupEmployeePostalQUnProcessed();
			for (final PostalQInfo already : existingEmployeePostalQueue) {
				netidsAlreadyInPostalQueue.add(already.getNetId());
			}
			numFallbacks = fallbackNetids.size();
			l.info(new StringBuilder().append("Possible postal Fallbacks: ").append(numFallbacks).toString());
			// Each candidate is skipped if already queued or recently processed from the queue;
			// otherwise the decider picks the letter text and an FB entry is queued, which the
			// processing phase below then picks up in the same run.
			for (final String thisFallbackNetid : fallbackNetids) {
				// skip if already queued
				if (netidsAlreadyInPostalQueue.contains(thisFallbackNetid)) {
					l.info(new StringBuilder().append("Skipping postal fallback enqueue because he's already in the queue: ").append(thisFallbackNetid).toString());
					continue;
				}
				// skip if recently processed
				if (idm.userWasRecentlyProcessedFromPostalQueue(thisFallbackNetid)) {
					l.warn(new StringBuilder().append("Skipping postal fallback enqueue because he already has recent queue activity: ").append(thisFallbackNetid).toString());
					continue;
				}
				try {
					final PersonInfo currentInfo = lookup.lookupPersonInfoByNetid(thisFallbackNetid);
					PersonInfo futureJobInfo = null;
					// if we find a future hire, then do an extra lookup
					if (currentInfo.hasFutureEffectiveHire()) {
						futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(currentInfo);
					}
					try {
						final StaffProvisioningNotificationDecider decider = new StaffProvisioningNotificationDecider(currentInfo, futureJobInfo, null, null);
						// The queued letter name is the decider's text prefixed with employee-,
						// and that name is what the stats later group by.
						final String whichLetter = new StringBuilder().append("employee-").append(decider.getWhichPostalTextAssumingWeNeededToSendALetter()).toString();
						l.info(new StringBuilder().append("Queueing postal fallback: ").append(thisFallbackNetid).append(" - ").append(whichLetter).toString());
						idm.createEmployeePostalQEntry(thisFallbackNetid, whichLetter, "FB", netidMakingThisRequest);
					} catch (final NotProvisionableAsEmployeeException notEmpEx) {
						l.info(new StringBuilder().append(currentInfo).append("not an employee, so, skipping postal fallback - ").append(notEmpEx).toString());
					}
				} catch (final NotFoundException nfe) {
					l.warn(new StringBuilder().append(thisFallbackNetid).append(" - netid not found? possibly de-duped? skipping. ").append(nfe).toString());
				} catch (final Exception ex) {
					l.error(new StringBuilder().append(thisFallbackNetid).append(" - unhandled error: ").append(ex).toString(), ex);
				}
			}

			/*
			 * Process Employee Postal Queue (including just queued Fallback letters)
			 */
            final int acLifetimeHours = Affiliation.getAffiliationFactory().createFromDirectoryType("staff").getAclifetime();
            final List<PostalQInfo> unprocessedPostalQueueEntries = idm.lookupEmployeeAndSponsoredNetidPostalQUnProcessed();
			l.info(new StringBuilder().append("Unprocessed postal queue entries: ").append(unprocessedPostalQueueEntries.size()).toString());
			final Iterator<PostalQInfo> pqit = unprocessedPostalQueueEntries.iterator();
			// Both conditions are checked before taking the next entry, so the loop stops at the
			// limit even with entries left.
			while (pqit.hasNext() && (numAttempts < limit)) {
				numAttempts++;
				final PostalQInfo pqi = pqit.next();
				final String netid = pqi.getNetId();
				try {
					final String whichLetter = pqi.getWhichLetter();
					final String postalHistoryType = pqi.getPostalHistoryType();
                    final Date postalQdate = pqi.getCreateTime();

					final PersonInfo personInfo = lookup.lookupPersonInfoByNetid(netid);

					if (pqi.isProvAsEmployee()) {
						// An employee entry without an emplid is treated as bad data: the
						// exception is counted as an error and the entry is not marked processed,
						// so it stays queued.
						if ((personInfo.getEmplid() == null) || personInfo.getEmplid().isEmpty()) {
							throw new Exception(new StringBuilder().append(personInfo).append(" - in employee postal queue but no emplid? something weird going on, aborting ... ").toString());
						}
						// MQ entries skip this eligibility re-check; every other letter type is
						// re-decided against current HR data before sending.
						if (!"MQ".equals(postalHistoryType)) { // for letters other than MQ, re-check that the person still warrants a notification
							PersonInfo futureJobInfo = null;
							if (personInfo.hasFutureEffectiveHire()) {
								futureJobInfo = lookup.tryToFigureOutFutureJobInfoForPerson(personInfo);
							}
							try {
								final StaffProvisioningNotificationDecider decider = new StaffProvisioningNotificationDecider(personInfo, futureJobInfo, null, null);
								// Removing the entry without a letter: it is marked processed so
								// later runs do not retry it, and it is not counted as an error.
								if (!decider.hasJobWhichMightPossiblyNeedNewHireNotification()) {
									// no job permits notification: take them out of the queue without sending a letter
									l.warn(new StringBuilder().append(personInfo).append("in queue for employee letter, and is provisionable as employee, but does not have any jobs which permit notification; so, skipping postal letter, marking processed in postal queue.").toString());
									idm.markEmployeeProcessedInPostalQ(netid);
									continue;
								}

							} catch (final NotProvisionableAsEmployeeException notEmpEx) {
								l.warn(new StringBuilder().append(personInfo).append("in queue for employee letter, but no longer an employee; so, skipping postal letter, marking processed in postal queue - ").append(notEmpEx).toString());
								idm.markEmployeeProcessedInPostalQ(netid);
								continue;
							}
						}
					} else if (!pqi.isProvAsSponsoredNetid()) { // employeePostalQ contents should only ever have employees or sponsored netids, so, flag this entry as an error if weird data found
						throw new Exception(new StringBuilder().append("person [").append(personInfo).append("] was in the employee postal queue, but is neither employee nor sponsored netid.").toString());
					}

					// A null or empty letter name is also an error that leaves the entry in the
					// queue.
					if (((whichLetter == null) || whichLetter.isEmpty())) {
						throw new Exception(new StringBuilder().append("person [").append(personInfo).append("] was in the employee postal queue, but without a letter specified.").toString());
					} else {
						// they may have already activated, in which case, NOT send them a postal letter, and mark as processed in PQ
                        // note: this currently gets called regardless of letter type.
                        final boolean haveNullCreationDate = (postalQdate == null);
                        // The activation check runs only when the entry has a creation time; with
                        // a null time the error is logged but the letter still goes out.
                        final boolean userActivatedMoreRecently = (!haveNullCreationDate && idm.hasActivatedNetidSince(netid, postalQdate));

                        if (haveNullCreationDate) {
                            l.error(new StringBuilder().append("postal queue entry has null creation/enqueue date: ").append(pqi).toString());
                        }
                        // Someone who activated after the entry was queued is marked processed and
                        // gets no letter and no new code.
                        if (userActivatedMoreRecently) {
                            l.info(new StringBuilder().append("person has activated netid since queue entry was made, skipping ... ").append(pqi).toString());
                            idm.markEmployeeProcessedInPostalQ(netid);
                        } else {

                            Address addr = null;
                            // Sponsored netids take their address from the IdM store and add it to
                            // the person record; a missing address just closes the entry, with no
                            // HR notice.
                            if (pqi.isProvAsSponsoredNetid()) {
                                try {
                                    addr = idm.lookupSponsoredNetidAcPostalByNetid(netid);
                                    personInfo.addAddress(addr);
                                } catch (final NotFoundException nfe) {
                                    l.warn(new StringBuilder().append(personInfo).append(" (sponsored netid) no postal address: ").append(nfe).toString());
                                    idm.markEmployeeProcessedInPostalQ(personInfo.getNetid());
                                    continue;
                                }
                            } else { // employee
                                try {
                                    // For employees the HR postal address is used; when it is
                                    // missing HR is emailed and the entry is closed, so the person
                                    // is not retried automatically.
                                    addr = personInfo.getHrNetidAcPostal();
                                } catch (final NotFoundException nfe) {
                                    l.warn(new StringBuilder().append(personInfo).append(" (employee) no postal address: ").append(nfe).toString());
                                    onFailedToContactEmployee(personInfo);
                                    idm.markEmployeeProcessedInPostalQ(personInfo.getNetid());
                                    continue;
                                }
                            }

                            ActivationCodeInfo aci;
                            boolean madeNewAc = false;
                            // Fallback letters always get a fresh code; other letters reuse the
                            // most recent existing code and create one only when none is found.
                            if (postalHistoryType.equals("FB")) { // need code for fallback letter. (Don't use previous ac, doesn't matter - just make a new one)
                                aci = ac.createEntry(netid, acLifetimeHours);
                                madeNewAc = true;
                            } else { // need code for regular ntwkchng letter or mobile change letter.
                                try {
                                    aci = ac.lookupActivationCodeMostRecent(netid);
                                } catch (final ActivationCodeNotFoundException nfe) {
                                    l.info(new StringBuilder().append(personInfo).append("expected that he would have an AC, but did not find one. Creating a new one.").toString());
                                    aci = ac.createEntry(netid, acLifetimeHours);
                                    madeNewAc = true;
                                }
                            }

                            l.info(new StringBuilder().append(personInfo).append("Processing ").append(pqi).append(madeNewAc ? " (created new AC)" : "").toString());
                            // The data-file line is written first, then history is recorded, then
                            // the entry is closed; if writing the line throws, the entry stays
                            // queued and is retried on a later run.
                            fData.writeLine(personInfo, addr, aci.getActivationCode(), whichLetter);
                            idm.createEmployeePostalHistoryEntry(netid, addr, postalHistoryType, whichLetter, netidMakingThisRequest, pqi.isProvAsSponsoredNetid());
                            idm.markEmployeeProcessedInPostalQ(netid);
                            numPostals++;
                            // Per-letter tally, e.g. three sends of the same letter leave that key
                            // at 3 after starting from 1.
                            final Integer numThisLetterType = whichLetterCount.get(whichLetter);
                            if (numThisLetterType == null) {
                                whichLetterCount.put(whichLetter, 1);
                            } else {
                                whichLetterCount.put(whichLetter, numThisLetterType + 1);
                            }
                        }
					}
				} catch (final Exception e) {
					l.error(new StringBuilder().append("While processing [").append(netid).append("]: ").append(e).toString(), e);
					numErrors++;
				}
			}

			/*
			 * Set log status, and information notice
			 */
			exitStatus = 0;
			l.info(" ");
			l.info(" -- Stats -- ");
			l.info(new StringBuilder().append("Total to process: ").append(String.valueOf(unprocessedPostalQueueEntries.size())).toString());
			l.info(new StringBuilder().append("Total attempts made: ").append(String.valueOf(numAttempts)).toString());
			l.info(new StringBuilder().append("Postals: ").append(String.valueOf(numPostals)).toString());
			l.info(new StringBuilder().append("Errors: ").append(String.valueOf(numErrors)).toString());
			for (final Map.Entry<String, Integer> thisEntry : whichLetterCount.entrySet()) {
				l.info(new StringBuilder().append("Sent for letter type: ").append(thisEntry.getKey()).append(" : ").append(thisEntry.getValue()).toString());
			}
			l.info(" ");

			/*
			 * If there's a data file, email it and we're done.
			 */

			onPostalDataFile(postalFileName, !testMode, "./");

		} catch (final Exception e) {
			// This also catches the RuntimeException thrown by onPostalDataFile on encryption or
			// email failure, turning it into exit status 1.
			l.error(new StringBuilder().append("Unhandled exception: ").append(e).toString());
			exitStatus = 1;
		} finally {
			if (lookup != null) {
				lookup.persistentClose();
			}
			if (ac != null) {
				ac.persistentClose();
			}
		}
		System.exit(exitStatus);
	} // end main()

	/**
	 * Looks for the plaintext data file at base plus name; if present it encrypts it, counts its
	 * lines, optionally emails the encrypted copy and archives both files, and if absent it only
	 * logs. Encryption or email failure throws a RuntimeException before archiving, so the files
	 * stay in the base directory.
	 */
	public static void onPostalDataFile(final String sPostalFileName, final boolean bSendDataFile, final String sAppBase) {
		final String sPostalFullPathSpec = new StringBuilder().append(sAppBase).append(sPostalFileName).toString();
		boolean bHasPostalFile = false;
		try {
			final File fPostal = new File(sPostalFullPathSpec);
			// When the file is absent no encryption, email or archiving happens, only the log
			// lines in the else branch.
			bHasPostalFile = fPostal.exists();
		} catch (final Exception e) {
			l.error(e);
		}
		if (bHasPostalFile) {
			l.info(" ");
			l.info(new StringBuilder().append("We got us a postal data file: ").append(sPostalFullPathSpec).toString());
			l.info(" ");
			// encrypt it with mailing services public key
			l.info(new StringBuilder().append("Encrypting ").append(sPostalFileName).append(" for Mailing Services").toString());
			final String sPublicKeyRing = new StringBuilder().append(sAppBase).append("pubring.gpg").toString();
			final long lKeyId = 6416804136580646518L;
			try {
				final PgpEncrypt enc = new PgpEncrypt();
				// Encrypts with the public key of the given id taken from pubring.gpg in the base
				// directory; the attachment path below expects the output at the plaintext path
				// plus .pgp.
				enc.encryptYeFile(sPostalFullPathSpec, sPublicKeyRing, lKeyId);
			} catch (final Exception e) {
				l.error(e);
				throw new RuntimeException(e);
			}

			// count the number of lines in the data file so we can include that in the email
			int iRecords = 0;
			try {
				final BufferedReader rData = new BufferedReader(new FileReader(sPostalFullPathSpec));
				while (rData.readLine() != null) {
					iRecords++;
				}
				rData.close();
			} catch (final Exception e) {
				l.error(e);
			}

			// email the pgp encrypted file as an attachment
			final String sPgpFileName = new StringBuilder().append(sPostalFileName).append(".pgp").toString();
			// Built from the same name with .pgp appended, and used both as the attachment path
			// and as the source for archiving.
			final String sPgpFullPathSpec = new StringBuilder().append(sAppBase).append(sPgpFileName).toString();
			if (bSendDataFile) {
				// Read from the shared field, which main sets from the properties before this
				// method runs.
				final String sToAddr = mailEncryptedActivationCodeFileWhere;
				l.info(new StringBuilder().append("Email to ").append(sToAddr).toString());
				final Date dtShort = new Date();
				final SimpleDateFormat sdfShort = new SimpleDateFormat("MMMM d, yyyy");
				final String sDateShort = sdfShort.format(dtShort);
				try {
					final String sSubject = new StringBuilder().append("New Employee Data File for ").append(sDateShort).toString();
					final String sMsg = new StringBuilder().append("Attached is the new employee data file for ").append(sDateShort).append(".\n\n").append(sPgpFileName).append(" - ").append(iRecords).append(" records\n\n").toString();
					final String sFromAddress = "identity@university.example";
					final String sAttachmentName = sPgpFileName;
					eml.sendEmailWithAttachment(sToAddr, sSubject, sMsg, sFromAddress, sPgpFullPathSpec, sAttachmentName);
				} catch (final Exception e) {
					l.error(e);
					throw new RuntimeException(e);
				}
			}

			// housekeeping - move the files to the archive directories
			l.info("Move files to archive");
			final String sPostalArchiveDir = new StringBuilder().append(sAppBase).append("postal_archive").toString();
			final String sPgpArchiveDir    = new StringBuilder().append(sAppBase).append("pgp_archive").toString();
			try {
				// The postal file goes to postal_archive and the encrypted file to pgp_archive
				// under the base; if the first move fails the second is not tried, and either
				// failure is only logged.
				moveFileToArchive(sPostalFullPathSpec, sPostalArchiveDir);
				moveFileToArchive(sPgpFullPathSpec, sPgpArchiveDir);
			} catch (final Exception e) {
				l.error(e);
			}

		} else {
			l.info("No postal data file.");
		}
		l.info("We are done.");
		l.info(" ");
	}



	/**
	 * Emails HR that an employee could not be reached because no postal address was found; the
	 * recipient comes from the lookup's HR routing with the shared default as fallback. A missing
	 * preferred name falls back to a placeholder with the emplid, and a send failure is only
	 * logged so the caller carries on.
	 */
	private static void onFailedToContactEmployee(final PersonInfo pi) {
		final String hrSupportEmail = lookup.getWorkday().figureOutHrAddressToSendFailedToContactEmployeeErrorsWithDefault(pi, hrEmailForCaseWhereWeFailedToContactAnEmployee);
		// Placeholder kept when the preferred-name lookup throws NotFoundException.
		String name = new StringBuilder().append("(").append(pi.getEmplid()).append(" - name missing)").toString();
		try {
			name = pi.getPreferredName().getFullName();
		} catch (final NotFoundException e) {}
		String subject = new StringBuilder().append("[netidprov] ").append(name).append(" (").append(pi.getEmplid()).append(") - missing postal address").toString();
		String body  = new StringBuilder().append("While performing an employee NetID provisioning check for the user: ").append(name).append(" (emplid: ").append(pi.getEmplid()).append(", netid: ").append(pi.getNetid()).append("), ").toString();
			body += new StringBuilder().append("we failed to contact the employee because the text-message activation process was unsuccessful ").toString();
			body += new StringBuilder().append("for more than a few days and we could not find the home postal address to mail a \"fallback\" letter.\n\n").toString();
			body += new StringBuilder().append("We generated a NetID activation code but were unable to send it to the person. ").toString();
			body += new StringBuilder().append("As such, the user may not be able to activate the NetID. Please contact the user and provide the activation code.\n\n").toString();
			body += new StringBuilder().append("If you have any questions or concerns, please contact the IT Service Desk (servicedesk@university.example), ").toString();
			body += new StringBuilder().append("HR Onboarding (hr@university.example), or Identity Management (identity@university.example).\n\n").toString();
			body += new StringBuilder().append("Thank you,\n").toString();
			body += new StringBuilder().append("Identity Management, CIT\n").toString();
	  // A failed send does not propagate, so the caller still marks the queue entry processed.
	  try {
		eml.sendEmail(hrSupportEmail, subject, body, "identity@university.example");
		l.info(new StringBuilder().append(pi).append("sent missing-contact-info notification email to HR: ").append(hrSupportEmail).append(" - ").append(subject).toString());
	} catch (final Exception e) {
		l.error(new StringBuilder().append(pi).append("failed to send missing-contact-info notification email to HR: ").append(hrSupportEmail).append(" - ").append(subject).toString());
	}
	}



	/**
	 * Moves the file into the archive directory under its own name via File.renameTo; a false
	 * return becomes an exception with both paths in its message.
	 */
	private static void moveFileToArchive(final String sFile, final String sArchiveDir) throws Exception {
		final File fFile = new File(sFile);
		final File fArchiveDir = new File(sArchiveDir);
		if (!fFile.renameTo(new File(fArchiveDir, fFile.getName()))) {
			throw new Exception(new StringBuilder().append("Could not move ").append(sFile).append(" to ").append(sArchiveDir).toString());
		}
	}

}
