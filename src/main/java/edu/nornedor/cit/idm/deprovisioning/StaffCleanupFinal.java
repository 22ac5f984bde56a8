/*
 * Builds the final employee cleanup list by running a fixed series of database steps that drop
 * netids from the candidate list, then checking each remaining candidate against trustees, death
 * date, current affiliations and worker data 90 days ahead. init must run first: it configures and
 * pings the `workday` web-service client and loads `trustees`, and it caches its result in
 * `objectInitialized` and `valid`. process runs each stage only while `process_ok` is still true,
 * so the first failing stage skips every stage after it. markSponsorChanges copies sponsor and
 * renewal-date changes from the provisioning record into the cleanup list. markDirectoryChanges
 * does the same from directory entries and also excludes netids whose directory type has changed.
 * main runs init and then process, and turns the result into exit code 0 or 16.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AffiliationRecord;
import edu.nornedor.cit.idm.data.CleanupCandidate;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.WebServiceException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Adds an employee-specific cleanup pass to Deprovision, using the inherited `deprovisioningDB`,
 * `idMgtDB`, `ldapDB`, `logger` and `myProperties`.
 */
public class StaffCleanupFinal extends Deprovision {

    /**
     * Worker-data client. It is null until init reaches the configuration step, and process uses
     * it to look up each candidate as of 90 days ahead.
     */
    protected WorkdayInterface workday;
    
    /**
     * Uses the default properties file. `deprovisioningType` is passed to most of the database
     * calls below to select the employee rows.
     */
    public StaffCleanupFinal() {

    	super("Deprovisioning.properties");
    	
        applicationCode = "DE";
        deprovisioningType = "employee";
    }

    /**
     * Same setup as the default constructor, but with a caller-chosen properties file.
     */
    public StaffCleanupFinal(String propertiesFile) {

    	super(propertiesFile);

        applicationCode = "DE";
        deprovisioningType = "employee";
    }

    @Override
    public boolean init() {
        // Runs its body only once per object. Later calls return the cached `valid` flag without
        // building a new client or reloading trustees.
        String method = programName + ".init: ";
        boolean init_ok = true;

        if (!objectInitialized) {
        	// The client is configured only if the superclass init succeeded, because its settings
        	// are read from `myProperties`.
        	init_ok = super.init();

            if (init_ok) {
                logger.info(method + "Instantiating Workday object");
                workday = new Workday();
                workday.setDomain(myProperties.getProperty("wd.domain"));
                workday.setTenant(myProperties.getProperty("wd.tenant"));
                workday.setApiVersion(myProperties.getProperty("wd.api_version"));
                workday.setWorkerDataEndpoint(myProperties.getProperty("wd.workerdata.endpoint_soap"));
                // The login name is the configured user name joined to the tenant, so user "svc"
                // and tenant "t1" give "svc@t1".
                workday.setUsername(myProperties.getProperty("wd.username") + "@" + myProperties.getProperty("wd.tenant"));
                workday.setPassword(myProperties.getProperty("wd.password"));

                int result = 0;
                logger.info(method + "Invoking Workday.ping()");
                try {
                    // A ping that throws marks init as failed. A ping that returns only has its
                    // elapsed time logged.
                    result = workday.ping();
                    logger.info(method + "Workday.ping elapsed time is " + result);
                } catch (Exception e) {
                    logger.error(method + "Exception from Workday.ping", e);
                    init_ok = false;
                } // try
            } // if

            if (init_ok) {
            	try {
                    // An empty trustee set is treated as fatal, because process excludes trustees
                    // only by checking membership in this collection.
                    trustees = getTrustees();
                    if (trustees.size() == 0) {
                    	logger.error(method + "Looking up trustees returned none - aborting");
                    	init_ok = false;
                    }
            	} catch (Exception e) {
                	logger.error(method + "Looking up trustees threw Exception", e);
                	init_ok = false;
            	}
            }
            
            // The outcome is cached even when init fails, so a repeated call also returns false.
            valid = init_ok;
            objectInitialized=true;
        } // if
        else {
            init_ok = valid;
        }
        return (init_ok);
    } // init

    @Override
    public boolean process() {
        String method = programName +".process: ";
        long startTime = System.currentTimeMillis();
        // The pattern gives a 17-digit stamp running from year to millisecond, used only for the
        // log line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        logger.info(method + "Current timestamp is " + sdf.format(date));

        int recordCnt = 0,
        	totalCleanupCandidates = 0,
        	total = 0,
        	finalCnt = 0;
        CleanupCandidate candidate;
        	
    	PersonInfo info = null;
    	List<Affiliation> affils = null;
    	// Replaced with each candidate's own list inside the loop. Entries are removed from it as
    	// future positions are found.
    	List<String> affilsToRemove = new ArrayList<String>();

        boolean process_ok = true,
        	    hasCurrentEmployeeAffiliation,
        		cleanupThisRecord;

        try {
            // If this count fails, the log line below still reports 0, and every later stage is
            // skipped.
            totalCleanupCandidates = deprovisioningDB.getCandidateCount(deprovisioningType);
        } catch (Exception e) {
        	logger.error(method + "Exception from deprovisioningDB.getCandidateCount", e);
        	process_ok = false;
        }
       	logger.info(method + "Going to validate " + totalCleanupCandidates + " records in cleanup_list table");

       	if (process_ok) {
        	logger.info(method + "Excluding netids where affiliation to remove is now current");
        	try {
        		// This exclusion and the next one run before the cleanup list is read for the
        		// per-candidate checks below.
        		total = deprovisioningDB.excludeCurrentAffiliations();
        		logger.info(method + "Excluded current affiliations: " + total);
        	} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.excludeCurrentAffiliations", e);
        		process_ok = false;
        	}
       	}
       	
       	if (process_ok) {
       	    logger.info(method + "Excluding netids in cleanup_exception_list");
       	    try {
        		total = deprovisioningDB.excludeExceptions();
        		logger.info(method + "Excluded exceptions: " + total);
        	} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.excludeExceptions", e);
        		process_ok = false;
        	}
       	}
       	
       	if (process_ok) {
       		logger.info(method + "Refreshing Alumni_PS table");
       		try {
       			// The alumni table is refreshed just before markAlumni runs, which is the next
       			// stage.
       			total = idMgtDB.refreshAlumniPS();
       			logger.info(method + "There are " + total + " alumni in table Alumni_PS");
       		} catch (Exception e) {
        		logger.error(method + "Exception from idMgtDB.refreshAlumniPS", e);
        		process_ok = false;
        	}
       	}
       	
       	if (process_ok) {
       		logger.info(method + "Marking alumni");
       		try {
       			total = deprovisioningDB.markAlumni(deprovisioningType);
       			logger.info(method + "Marked as alumni: " + total);
       		} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.markAlumni", e);
        		process_ok = false;
        	}
       	}
       	
       	if (process_ok) {
       		logger.info(method + "Marking students");
       		try {
       			total = deprovisioningDB.markStudents(deprovisioningType);
       			logger.info(method + "Marked as student: " + total);
       		} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.markStudents", e);
        		process_ok = false;
        	}
       	}
       	
       	if (process_ok) {
          	logger.info(method + "Marking netids with sponsor changes");
          	// markSponsorChanges reads the cleanup list itself and returns false on its first
          	// update failure.
          	process_ok = markSponsorChanges();
       	}
       	
       	if (process_ok) {
       		logger.info(method + "Excluding netids with future effective dated positions");
       		
       		// Starts as an empty list, so the iterator below is valid even if getCleanupList
       		// throws. The loop is also guarded by `process_ok`.
       		ArrayList<CleanupCandidate>candidates = new ArrayList<CleanupCandidate>();
       		
       		try {
       			candidates = deprovisioningDB.getCleanupList();
       			logger.info(method + "There are " + candidates.size() + " candidates to check");
       		} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.getCleanupList", e);
        		process_ok = false;
        	}
       		
       		Iterator<CleanupCandidate>it = candidates.iterator();

       		Calendar calendar = Calendar.getInstance();
       		// Computed once for the whole run. Run on day D, every lookup is made as of D+90, so a
       		// position starting within 90 days counts as present.
       		calendar.add(Calendar.DATE, 90);
            Date todayPlus90 = calendar.getTime();
       		
       		while (process_ok && it.hasNext()) {
       			candidate = it.next();
       			logger.info(method + "Checking candidate " + candidate.getNetID());
       			recordCnt++;
       			if (recordCnt % 100 == 0) {
       				// Progress goes to standard output every 100 rows, for example after rows 100,
       				// 200 and so on.
       				System.out.println("Processing row " + recordCnt + " of " + candidates.size());
       			}
       			// Each candidate starts as kept on the list. Every check below can only clear this
       			// flag.
       			cleanupThisRecord = true;

       			if (trustees.contains(candidate.getNetID())) {
       				// Trustees skip every other check and are excluded outright.
       				cleanupThisRecord = false;
       				logger.info(method + "Excluding " + candidate.getNetID() + " who is a trustee");
       			} else if (candidate.getDateOfDeath() == null  ||  Common.isDateWithin1Year(candidate.getDateOfDeath())) {

       				try {
       					// This branch covers living candidates and those deceased within one year.
       					// A candidate deceased more than a year ago keeps the flag true and stays
       					// on the list.
       					affilsToRemove = deprovisioningDB.getAffiliationsToRemove(candidate.getNetID());
       				} catch (Exception e) {
       					logger.error(method + "Failed to retrieve affiliations to remove for " + candidate.getNetID(), e);
       					process_ok = false;
       				}

       				// Reset for each candidate, because it decides whether a future employee
       				// affiliation in the worker data defers cleanup.
       				hasCurrentEmployeeAffiliation = false;

       				ArrayList<AffiliationRecord>currentAffils = new ArrayList<AffiliationRecord>();
       				try {
       					// If this lookup throws, `currentAffils` stays empty, `process_ok` turns
       					// false, and the loop stops after this candidate.
       					currentAffils = idMgtDB.lookupCurrentAffiliations(candidate.getNetID());
       				} catch (Exception e) {
       					logger.error(method + "Error attempting to look up current affiliations for " + candidate.getNetID(), e);
       					process_ok = false;
       				}

       				// Cycle through current affiliations
       				for (AffiliationRecord affRec : currentAffils) {
       					// If we find a current employee affiliation, set flag
       					if (Common.isActiveEmployeeType(affRec.getAffiliation())) {
       						hasCurrentEmployeeAffiliation=true;
       					}
       				}

       				if (process_ok) {
       					// A candidate with nothing left to remove is excluded rather than looked
       					// up.
       					if (affilsToRemove.size() > 0) {
       						try {
       							logger.info(method + "Looking up " + candidate.getNetID() + " in Workday as of " + todayPlus90);
       							// The lookup uses the employee ID, not the netid, and is made as
       							// of the date 90 days ahead.
       							info = workday.lookupWorkerData(candidate.getEmplID(), todayPlus90);

       							// Cycle through affiliations in Workday
       							affils = info.getAffiliations();
       							for (Affiliation affil : affils) {
       								// Only a candidate with no current employee affiliation is
       								// deferred when the future data shows an active employee type.
       								// Such a candidate is excluded entirely.
       								if (!hasCurrentEmployeeAffiliation) {
       									if (Common.isActiveEmployeeType(affil.getType())) {
       										logger.info(method + candidate.getNetID() + " has no current employee affiliation but has future affiliation " + affil.getType() + " - deferring cleanup");
       										cleanupThisRecord = false;
       									}
       								}
       								// An affiliation to remove that still appears in the future
       								// data is excluded in the database and dropped from the local
       								// list. For example, [A, B] with a future position of type A
       								// leaves [B], and the record stays on the list.
       								if (affilsToRemove.contains(affil.getType())) {
       									logger.info(method + candidate.getNetID() + " has position with affilation " + affil.getType() + " in Workday as of " + todayPlus90 + " - excluding that affiliation from cleanup");
       									try {
       										deprovisioningDB.excludeAffiliationToRemove(candidate.getNetID(), affil.getType());
       									} catch (Exception e) {
       										logger.error(method + "Error attempting to exclude affiliation to remove " + affil.getType() + " for " + candidate.getNetID(), e);
       										process_ok = false;
       									} 
       									// This changes `affilsToRemove`, not the list being
       									// iterated, so the loop over `affils` is unaffected.
       									affilsToRemove.remove(affil.getType());
       								} 
       							} //For
       						} catch (NotFoundException nfe) {
       							// A worker missing from the web service is only logged. The
       							// candidate's affiliations to remove are left unchanged.
       							logger.info(method + candidate.getNetID() + " not found in Workday as of " + todayPlus90, nfe);
       						} catch (WebServiceException e) {
       							// Any other web-service error stops processing after this
       							// candidate.
       							logger.error(method + "Error attempting to look up " + candidate.getNetID() + "/" + candidate.getEmplID() + " in Workday as of " + todayPlus90, e);
       							process_ok = false;
       						}
       					} else {
       						cleanupThisRecord = false;
       					}
       				}

       				// If every affiliation was excluded, as with [A] and a future position of type
       				// A, nothing remains to remove and the whole netid is excluded.
       				if (affilsToRemove.size()==0) {
       					cleanupThisRecord = false;
       				}
       			} else {
       				// The flag stays true, so this candidate remains on the cleanup list.
       				logger.info(method + candidate.getNetID() + " is deceased more than one year - no further checking");
       			}

       			if (process_ok) {			
       				if (!cleanupThisRecord) {
       					try {
       						// The type is passed as the literal "employee", which equals the
       						// `deprovisioningType` set in both constructors.
       						deprovisioningDB.excludeNetid(candidate.getNetID(), "employee");
       						logger.info(method + "Excluded " + candidate.getNetID() + " from cleanup list");
       					} catch (Exception e) {
       						logger.error(method + "Error attempting to exclude " + candidate.getNetID() + " from cleanup list", e);
       						process_ok = false;
       					}
       				} else {
       					logger.info(method + candidate.getNetID() + " remains on cleanup list");
       				}
       			}
       		} // While
       	} // if process_ok
       	
        if (process_ok) {
        	logger.info(method + "Recalculating new_role column in cleanup_list");
        	try {
        		// Roles are recalculated only after all per-candidate exclusions have been
        		// written.
        		deprovisioningDB.calculateNewRoles();
        	} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.calculateNewRoles", e);
        		process_ok = false;
        	}
        }
       	
       	if (process_ok) {
       		logger.info(method + "Marking cleanup_list as final");
       		try {
       			// Returns the number of rows it updated, which is logged below.
       			finalCnt = deprovisioningDB.markCleanupListFinal(deprovisioningType);
       			logger.info(method + "Updated " + finalCnt + " rows in cleanup_list as final");
       		} catch (Exception e) {
        		logger.error(method + "Exception from deprovisioningDB.markCleanupListFinal", e);
        		process_ok = false;
        	}
       	}
       	
       	// Elapsed time is logged whether or not any stage failed.
       	logger.info(method + "Method completed, elapsed time: " + (System.currentTimeMillis() - startTime) + " ms.");
       	
    	return process_ok;
    } // process
    
    /**
     * Compares each candidate's stored sponsor and renewal date with its provisioning record and
     * writes the current values when they differ. Read failures are counted and skipped. An update
     * that fails or throws ends the loop, and the method then returns false.
     */
    public boolean markSponsorChanges() {
        String method = programName + ".markSponsorChanges: ";

        boolean ok = true;

        int provMasterReadFailures = 0,
        	totalSponsorUpdate = 0;

        ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();

        try {
        	// A failed list read returns false before any candidate is examined.
        	candidates = deprovisioningDB.getCleanupList();
            logger.info(method + "Number of cleanup candidates: " + candidates.size());
        } catch (Exception e) {
        	ok = false;
            logger.error(method + "Get cleanup list failed.", e);
            return ok;
        }

        for (CleanupCandidate cc : candidates) {
            String currentType = "",
            currentSponsor = "",
            currentRenewalDt = "";

            ProvisioningRecord provRec = null;

            try {
                // A null renewal date leaves `currentRenewalDt` empty. Otherwise the date is
                // converted with Common.toYYYYMMDD so it can be compared with the stored string.
                provRec = idMgtDB.getProvisioningRecord(cc.getNetID());
                if (provRec.getProxy_renewal_date() != null) {
                    currentRenewalDt = Common.toYYYYMMDD(provRec.getProxy_renewal_date());
                }
                currentSponsor = Common.noNulls(provRec.getProxy());
                currentType = Common.noNulls(provRec.getDir_type());
            } catch (Exception e) {
                // The candidate is counted and skipped. Its stored sponsor data is left as it is.
                logger.error(method + cc.getNetID() + " is in the candidate list but read from Provisioning_master failed", e);
                provMasterReadFailures++;
                continue;
            }

            // The values differ when one side is empty and the other is not, or when both are
            // non-empty and unequal ignoring case. For example, stored "abc1" against current
            // "ABC1" is no change, while stored "" against current "abc1" triggers an update. Two
            // empty values never trigger one.
            if (currentRenewalDt.length() > 0  &&  cc.getRenewalDt().length() == 0
            || (currentRenewalDt.length() == 0  &&  cc.getRenewalDt().length() > 0)
            || (currentRenewalDt.length() > 0  &&  cc.getRenewalDt().length() > 0  &&  (!currentRenewalDt.equalsIgnoreCase(cc.getRenewalDt())))
            || (currentSponsor.length() > 0  &&  cc.getSponsor().length() == 0)
            || (currentSponsor.length() == 0  &&  cc.getSponsor().length() > 0)
            || (currentSponsor.length() > 0  &&  cc.getSponsor().length() > 0  &&  (!currentSponsor.equalsIgnoreCase(cc.getSponsor())))) {
                totalSponsorUpdate++;
                logger.info(method + "Updating sponsor info for " + cc.getNetID() + " New sponsor:" + currentSponsor + " New renewalDt:" + currentRenewalDt);
                try {
                    // A false return and a thrown exception both count as failure.
                    if (!deprovisioningDB.updateSponsorInfo(cc.getNetID(), currentSponsor, currentRenewalDt, deprovisioningType, "")) {
                        logger.error(method + "Update sponsor info failed for netid " + cc.getNetID());
                        ok = false;
                    }
                } catch (Exception e) {
                    logger.error(method + "updateSponsorInfo(" + cc.getNetID() + ") failed.", e);
                    ok = false;
                }
            }

            // Stops at the first failed update. Candidates not yet examined keep their stored
            // values.
            if (!ok) {
                break;
            }
        } // For
        logger.info(method + "Number of Provisioning_master read failures (likely manual terminate/deletes): " + provMasterReadFailures);
        logger.info(method + "Number of records updated because of sponsor info changes: " + totalSponsorUpdate);
        return ok;
    } // markSponsorChanges()

    /**
     * Pings the directory and reconnects once if needed, then reads each candidate's entry.
     * Candidates whose primary affiliation has changed to one of five listed types are excluded.
     * Otherwise sponsor data is synced using the same comparison as markSponsorChanges.
     */
    public boolean markDirectoryChanges() {
        String method = programName + ".markDirectoryChanges: ";

        boolean ok = true;

        int dirReadFailures = 0,
        	consecutiveDirReadFailures = 0,
        	totalTypeChanged = 0,
        	totalSponsorUpdate = 0,
        	totalMailroutingChanged = 0;

        ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();

        // First, ping the Directory.  If it fails, try to reconnect, then retry ping
        try {
            // If the first ping throws, the connection is closed and reopened once, and a second
            // ping is made. If that also fails, the method returns false before reading the list.
            int time = ldapDB.ping();
            logger.info(method + "LdapDB ping time is " + time);
        } catch (Exception e) {
            logger.warn(method + "LdapDB.ping threw Exception, will attempt to reconnect ", e);
            try {
                ldapDB.persistentClose();
                ldapDB.persistentConnect();
                int time = ldapDB.ping();
                logger.info(method + "LdapDB ping time is " + time);
            } catch (Exception e2) {
                logger.error(method + "Exception re-connecting with LdapDB", e2);
                ok = false;
                return ok;
            } // try
        }

        try {
        	candidates = deprovisioningDB.getCleanupList();
            logger.info(method + "Number of cleanup candidates: " + candidates.size());
        } catch (Exception e) {
        	ok = false;
            logger.error(method + "Get cleanup list failed.", e);
            return ok;
        }
        
        for (CleanupCandidate cc : candidates) {
            String currentType = "",
                    currentSponsor = "",
                    currentRenewalDt = "",
                    currentMailRouting = "";

            Attributes attrs = null;

            try {
                attrs = ldapDB.getEntry(ldapDB.generateUIDKey(cc.getNetID()));
                // A successful read resets the consecutive count. Three failures in a row are
                // tolerated, and a fourth makes the count 4, which exceeds 3 and ends the loop
                // with false.
                consecutiveDirReadFailures = 0;
            } catch (NamingException e) {
                logger.error(method + "Failed to retrieve Directory entry for " + cc.getNetID());
                dirReadFailures++;
                consecutiveDirReadFailures++;
            } // try
            if (consecutiveDirReadFailures > 3) {
                logger.error(method + " More than 3 consecutive Directory read failures - connection lost?");
                ok = false;
                break;
            }
            // A failed read leaves `attrs` null, so the candidate is skipped after the failure
            // counters are updated.
            if (attrs == null) {
                continue;
            }

            currentType = ldapDB.getAttributeValue(attrs, "edupersonprimaryaffiliation");
            currentSponsor = ldapDB.getAttributeValue(attrs, "cornelleduproxy");
            currentRenewalDt = ldapDB.getAttributeValue(attrs, "cornelledurenewaldt");
            currentMailRouting = ldapDB.getAttributeValue(attrs, "mailRoutingAddress");

            // Excludes when the directory type differs from the cleanup type, ignoring case, and
            // is one of the five listed types. For example, cleanup type "employee" with directory
            // type "student" is excluded.
            if (!cc.getType().equalsIgnoreCase(currentType) && (currentType.equalsIgnoreCase("student") || currentType.equalsIgnoreCase("exception") || currentType.equalsIgnoreCase("affiliate") || currentType.equalsIgnoreCase("retiree") || currentType.equalsIgnoreCase("alumni"))) {
                logger.info(method + "Excluding " + cc.getNetID() + " current dirType=" + currentType + " typeInCleanup=" + cc.getType());
                try {
                    // A false return is only logged, while an exception fails the run.
                    // `totalTypeChanged` is incremented even when the call returns false.
                    if (!deprovisioningDB.excludeNetid(cc.getNetID(), deprovisioningType)) {
                        logger.error(method + "excludeNetid(" + cc.getNetID() + ") failed.");
                    }
                    totalTypeChanged++;
                } catch (Exception e) {
                    logger.error(method + "Exclude netid " + cc.getNetID() + " failed.", e);
                    ok = false;
                }
            } else if ((currentRenewalDt.length() > 0  &&  cc.getRenewalDt().length() == 0)
                    || (currentRenewalDt.length() == 0  &&  cc.getRenewalDt().length() > 0)
                    || (currentSponsor.length() > 0  &&  cc.getSponsor().length() == 0)
                    || (currentSponsor.length() == 0  &&  cc.getSponsor().length() > 0)
                    || (currentRenewalDt.length() > 0  &&  cc.getRenewalDt().length() > 0  &&  (!currentRenewalDt.equalsIgnoreCase(cc.getRenewalDt())))
                    || (currentSponsor.length() > 0  &&  cc.getSponsor().length() > 0  &&  (!currentSponsor.equalsIgnoreCase(cc.getSponsor())))) {
                // Reached only when the type check did not exclude the candidate. It uses the same
                // six empty-or-different tests as markSponsorChanges.
                totalSponsorUpdate++;
                logger.info(method + "Updating sponsor info for " + cc.getNetID() + " sponsor:" + currentSponsor + " renewalDt:" + currentRenewalDt);
                try {
                    if (!deprovisioningDB.updateSponsorInfo(cc.getNetID(), currentSponsor, currentRenewalDt, deprovisioningType, "")) {
                        logger.error(method + "Update sponsor info failed for netid " + cc.getNetID());
                        ok = false;
                    }
                } catch (Exception e) {
                    logger.error(method + "updateSponsorInfo(" + cc.getNetID() + ") failed.", e);
                    ok = false;
                }
            }

            // Any failed exclusion or update ends the loop, and the method returns false.
            if (!ok) {
                break;
            }
        } // For
        logger.info(method + "Number of Directory read failures (likely manual terminate/deletes): " + dirReadFailures);
        logger.info(method + "Number of records excluded because of Directory type changes: " + totalTypeChanged);
        logger.info(method + "Number of records updated because of sponsor info changes: " + totalSponsorUpdate);
        logger.info(method + "Number of records with changed mailrouting: " + totalMailroutingChanged);
        return ok;
    }
    
    /**
     * Runs init and then process, and exits with 16 on either failure or 0 on success.
     */
    public static void main(String[] args) {
        System.out.println("Start time: " + new Date());

        StaffCleanupFinal me = new StaffCleanupFinal();
        // A failed init exits at once, so process never runs without a configured client and a
        // trustee set.
        boolean ok = me.init();
        if (!ok) {
            System.err.println("Terminating because initialization failed - see log");
            System.exit(16);
        }

        ok = me.process();

        System.out.println("End time: " + new Date());
        System.out.println("All done, ok=" + ok);
        if (ok) {
            System.exit(0);
        }
        else {
        	System.exit(16);
        }
    }
}
