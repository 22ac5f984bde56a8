package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.OrgTable;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.RefGroupUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class ProcessWDRefGroups extends BatchJob {

    public static final String DEFAULT_PROPERTIESFILE = "ProcessRefGroupJobFeed.properties";

    protected Date lastRun;
    protected Date startTime = null;

    private OrgDB orgdb = null;
    private IdMgtDB idMgtDB = null;

    private OrgTable orgTable = new OrgTable();
    /**
     * 1000*60*60*8 = 28,800,000 ms, which is 8 hours.
     */
    private long orgTableCacheLifetimeMs = 1000*60*60*8;
    private long orgTableLastLoadedCacheTs = 0;

    /**
     * A set, so each netid is processed at most once per run.
     */
    private Set<String> netidsToProcess = new HashSet<String>();

    protected int attemptCnt = 0; // total netids that we attempted to update ref groups for
    protected int changeCnt  = 0;
    protected int writeCnt   = 0;
    protected int skipCnt    = 0;
    protected int errCnt     = 0;
    private int aderrcount = 0;
    private ActiveDirectory ad = null;

    private static String EMPLOYEE = "employee";
    private static String RETIREE = "retiree";
    private static String EMERITUS = "emeritus";
    private static String PREARRIVAL = "pre-arrival";
    private static String OUTBOUND = "outbound";
    private static String REFGRPPREFIX = "rg."; 
    private static String TOP_LEVEL_EMPLOYEE_REFGROUP = REFGRPPREFIX +"cuniv"+"." + EMPLOYEE;  
    
    /**
     * Instantiate an instance with the default properties
     */
    public ProcessWDRefGroups() {
        super(DEFAULT_PROPERTIESFILE);
        setApplicationCode("RG");
    }

    /**
     * Instantiate an instance with the specified properties file.
     */
    public ProcessWDRefGroups(String propertiesFileName) {
        super(propertiesFileName);
        setApplicationCode("RG");
    }

    /**
     * Instantiate an instance using the specified properties
     */
    public ProcessWDRefGroups(Properties properties) {
        super(properties);
        setApplicationCode("RG");
    }

    /**
     * Implement abstract init method
     */
    @Override
    public boolean init() {

        String methodName = programName+".init: ";
        startTime = new Date();

        boolean ok = super.init();

        if (ok) {
            // OrgDB orgdb
            // close connections left open by an earlier init
            if (orgdb != null) {
                finish();
                ad = null;
            }
            orgdb = new OrgDB();
            try {
                orgdb.setProperties(myProperties);
            } catch (Exception e) {
                logger.error(methodName + "Failed orgdb.setproperties" + e.getMessage());
            }
            // A setProperties failure is only logged. isValid() decides whether init fails.
            if (!orgdb.isValid()) {
                logger.error(methodName + "orgInfoDB instantiation failed");
                ok = false;
            }

            // OrgTable orgTable
            try {
                checkOrgTableCacheAndMaybeReload();
            } catch (Exception e) {
                logger.error(methodName + "Failed to load orgInfoTable: " +  e.getMessage());
                ok = false;
            }
            
            //Idmgtdb
            idMgtDB = new IdMgtDB(applicationCode);
            idMgtDB.setProperties(myProperties);
            if (!idMgtDB.isValid()) {
                logger.error(methodName + "IdMgtDB instantiation failed");
                ok = false;
            }
            try {
                SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idMgtDB);
            } catch (Exception e) {
                logger.error(methodName + "Failed to load the special-case job codes: " + e);
                ok = false;
            }
            //AD
            try
            {
            	ad = new ActiveDirectory(this.myProperties);
            } catch (BadConfigException e)
            {
            	logger.error("failed to initialize ActiveDirectory object: " + e);
            	ok = false;
            }
            
            // open new connection to AD with the acctID and password
            if (ad != null) {
            logger.debug("ad connect as:" + ad.getBindId() + ":" + ad.getUrl() + ":" + ad.getBase() + ":" + ad.getUpnSuffix());
			try
			{
				// A failed persistent AD connection is only logged and does not make init return
				// false.
				ad.persistentConnect();
			} catch (Exception e)
			{
				logger.error("error establishing persistent connection to AD " + e);
			}
            }
            
            
            
        } // if ok
        
        valid = ok;

        return ok;
    }
    
    /**
     * Check if orgTable is cached and if we should reload it.
     * If it's not cached, or it's too old, loads from database.
     * @throws Exception if fails to load or reload, or if it looks like the root node is missing
     */
    
    
    public void checkOrgTableCacheAndMaybeReload() throws Exception {
        final long currentTimeMs = new Date().getTime();
        final boolean needToLoadFirstTime = orgTable == null;
        // The cached timestamp starts at 0, so the first call always loads the table. After that
        // it reloads once more than orgTableCacheLifetimeMs has passed since the last good load.
        final boolean shouldReLoad = (currentTimeMs - orgTableLastLoadedCacheTs) > orgTableCacheLifetimeMs;
        if (needToLoadFirstTime || shouldReLoad) {
            logger.info("loading OrgTable ..");
            orgTable = orgdb.getOrgTable();
            if (orgTable.get("cuniv") == null) {
                throw new Exception("loaded orgTable with [" + orgTable.size() + "] records, but it's missing the root node [" + "cuniv" + "]!"); 
            }
            else {
            	// The timestamp advances only when the root node "cuniv" is present. After a load
            	// without it, the exception propagates and the next call tries again.
            	orgTableLastLoadedCacheTs = currentTimeMs;
            }
        }

    }

    /**
     * Overrides abstract method. Syncs the employee ref groups of all netids for a full sync.
     *
     * @return true if process completed without any unhandled exceptions and with a zero error count
     */
    @Override
    public boolean process() {
      
        boolean ok = false;

        // make sure everything is initialized properly.
        try {
            // process() always calls init() itself, which builds new OrgDB, IdMgtDB and
            // ActiveDirectory objects on every call.
            if (!init()) {
                throw new Exception("init() returned false, aborting!");
            }
            if (!isValid()) {
                throw new Exception("isValid() returned false, aborting!");
            }

            // The set is cleared first so a repeated process() call does not carry over netids
            // from an earlier run.
            netidsToProcess.clear();
            attemptCnt = 0;
            changeCnt = 0;
            writeCnt = 0;
            skipCnt = 0;
            errCnt = 0;
            loadAllNetidsForFullSync();
            // iterate through netids, sync their ref groups.
            this.processNetids();

            logger.info("number of netids in queue: " + netidsToProcess.size());
            logger.info("number of netids attempted to be processed: " +attemptCnt);
            logger.info("number skipped (due to missing emplid or something): " + skipCnt);
            logger.info("number of errors: " + errCnt);

            if (errCnt == 0) {
                ok = true;
            }
            else {
                ok = false;
            }
        } catch (Exception e) {
            logger.error("aborting due to unhandled exception: " + e, e);
            ok = false;
        }

        return ok;
    }

    public void processNetids() throws Exception {
        int consecutiveErrors = 0;
        int maxConsecutiveErrors = 5;
        
        // Each netid counts as one attempt. A false return from updateRefGroupsForNetid is turned
        // into an exception, so a netid skipped for a missing emplid also lands in this catch.
        for (String netid : netidsToProcess) {
            attemptCnt++;
            int errsBefore = errCnt;
            int skipsBefore = skipCnt;
            try {
                // FIXME XXX TODO maybe do some timer/logging for each emplid's ref group
                if (!this.updateRefGroupsForNetid(netid)) {
                    throw new Exception("updateRefGroupsForNetid() returned false");
                }
                consecutiveErrors = 0;
            }
            catch (Exception e) {
                // failures already counted by the update methods are not counted again
                if (errCnt == errsBefore && skipCnt == skipsBefore) {
                    errCnt++;
                }
                consecutiveErrors++;
                logger.error(netid + " - error processing: " + e, e);
                // The check uses ">", so the run aborts on the sixth failure in a row, for example
                // six netids in a row with no emplid. Any success resets the run of failures to
                // zero.
                if (consecutiveErrors > maxConsecutiveErrors) {
                    throw new Exception("aborting because maximum number of consecutive errors (" + maxConsecutiveErrors + ") was reached.");
                }
            }
        }
    }
    
    public boolean updateRefGroupsForEmplid(String emplid) {
        // A null or empty emplid is logged and reported as success without touching any counter.
        if (emplid == null || emplid.isEmpty()) {
            logger.info("skipping employee ref group update for null emplid");
            return true;
        }

        boolean result = false;

        try {
            String netid = idMgtDB.lookupNetidByEmplid(emplid);
            result = this.updateRefGroupsForEmplidAndNetid(emplid, netid);
        }
        catch (NotFoundException nfe) {
            logger.warn("missing netid? " + nfe);
            skipCnt++;
        }
        catch (Exception e) {
            logger.error("while looking up netid for emplid " + emplid + ": " + e);
            errCnt++;
        }

        return result;
    }

    public boolean updateRefGroupsForNetid(String netid) {
        boolean result = false;

        try {
            String emplid = idMgtDB.lookupEmplidByNetid(netid);
            result = this.updateRefGroupsForEmplidAndNetid(emplid, netid);
        }
        catch (NotFoundException nfe) {
            logger.warn("missing emplid? " + nfe);
            skipCnt++;
        }
        catch (Exception e) {
            logger.error("while looking up emplid for netid " + netid + ": " + e);
            errCnt++;
        }

        return result;
    }

    public boolean updateRefGroupsForEmplidAndNetid(String emplid, String netid) {
        boolean result = false;

        try {
            syncEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
            result = true;
        }
        catch (Exception ex) {
            logger.error(netid + " " + emplid + " failed to sync employee ref groups: " +  ex, ex);
        }

        // Callers do not count the same failure again.
        if (!result) {
            errCnt++;
        }

        return result;
    }
    
    
    
    
    public boolean deleteRefGroups(String emplid) {
        boolean result = false;

        try {
            String netid = idMgtDB.lookupNetidByEmplid(emplid);
            result = this.deleteRefGroupsByEmplidAndNetid(emplid, netid);
        }
        catch (NotFoundException nfe) {
            logger.warn("missing netid? " + nfe);
        }
        catch (Exception e) {
            logger.error("while looking up netid for emplid " + emplid + ": " + e);
            errCnt++;
        }

        return result;
    }
    
    public boolean deleteRefGroupsByEmplidAndNetid(String emplid,String netid) {
    	String method = programName + ".deleteRefGroups: ";
    	boolean result = true;
    	ArrayList<String> groups = new ArrayList<String>();
		logger.debug(method+"emplid: "+emplid);
		try {
			int[] errs = {0};
			groups = RefGroupUtils.getADRefGroups(ad,netid,errs);
			errCnt += errs[0];
			logger.debug(method+"netid: " +netid + "found groups in AD: " + groups);
		} catch (Exception e1) {
			logger.error(method+"exception at getNetid or lookuprefgrouprecords  netid: " + netid +e1.getMessage());
			return false;					
		}
		ArrayList<String> groupstodel = new ArrayList<String>();
		for (String group: groups) {
			
			logger.debug(method+"looking for " + netid +" " + group.substring(0,group.indexOf(".")));
			// The suffixes match anywhere in the name. "rg.x.employee.staff" contains ".employee"
			// and is deleted. Any group holding one of the five suffixes is removed, not only
			// groups this class built.
			if (group.contains("."+EMPLOYEE) || group.contains("."+OUTBOUND)|| group.contains("."+RETIREE) || group.contains("."+EMERITUS)|| group.contains("."+PREARRIVAL)) {
				groupstodel.add(group);
				logger.debug(method+"confirmed ref group to delete : " + group + " netid: " + netid);
				}
		}		
		
		try{
		// remove the matched groups from AD
			result = RefGroupUtils.deleteADGroups(netid,groupstodel, ad,aderrcount);	
		}
		 catch (Exception e1) {
			 logger.error(method+"exception at delRefGroupRecords netid: " + netid  +e1.getMessage());
			return false;
		}
					
		return result;
    }	
    
    
    
    public boolean addRefGroups(String emplid) {
        boolean result = false;

        try {
            String netid = idMgtDB.lookupNetidByEmplid(emplid);
            result = this.addRefGroupsByEmplidAndNetid(emplid, netid);
        }
        catch (NotFoundException nfe) {
            logger.warn("missing netid? " + nfe);
        }
        catch (Exception e) {
            logger.error("while looking up netid for emplid " + emplid + ": " + e);
            errCnt++;
        }

        return result;
    }
	
    
    
    
    public boolean addRefGroupsByEmplidAndNetid(String emplid,String netid) {
    	String method = programName + ".addRefGroups: ";
    	boolean result = true;
    	ArrayList<RefGroupRecord> refgroups;
    	try {
    		refgroups = calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
    		// An empty calculated list writes nothing and still returns true.
    		if (!refgroups.isEmpty()) {
				logger.debug(method +"refgroups for netid: " + netid + ": " + refgroups.toString());
				result = RefGroupUtils.writeADGroups(netid, refgroups, ad, aderrcount);
			}
    		
    	}catch (Exception e1) {
			 logger.error(method+"exception at addrefgroups netid: " + netid  +" - "+e1,e1);
			return false;
		}
    	
    	return result;
    }
    
    public boolean syncEmployeeRefGroupsByEmplidAndNetid(String emplid,String netid) throws NotFoundException, Exception {
    	//calculate employee ref group netid should have
    	ArrayList<RefGroupRecord> refgroups = calculateEmployeeRefGroupsByEmplidAndNetid(emplid, netid);
    	
    	// load a list of ref groups that they have from AD
    	Set<String> currentlyHasTheseAdGroupDnsLowercase = ad.lookupEmployeeRefGroupDnsByNetid(netid);
		Set<String> shouldHaveTheseAdGroupDnsLowercase = new TreeSet<String>();
		for (RefGroupRecord rgr : refgroups) {
			String rgDn = ad.refGroupCnToDn(rgr.getRefgroupid());
			shouldHaveTheseAdGroupDnsLowercase.add(rgDn.toLowerCase());
		}
		
		// figure out what changes need to be made
		boolean changedAnything = false;
		
		
		// The netid's DN is looked up only when the two sets differ. A person already in sync
		// costs no extra AD lookup and returns false.
		if ( ! currentlyHasTheseAdGroupDnsLowercase.equals(shouldHaveTheseAdGroupDnsLowercase)) {
			String netidDn = ad.lookupDnByNetid(netid);
		    // if they don't have groups they should have, add them
			for (String addMeDn : shouldHaveTheseAdGroupDnsLowercase) {
				if ( ! currentlyHasTheseAdGroupDnsLowercase.contains(addMeDn)) {
					logger.info(netid + " " + emplid + " adding employee ref group: " + addMeDn);
					try {
					    ad.addNetidDnToGroupDn(netidDn, addMeDn);
					}
					catch (NotFoundException groupDoesntExist) {
						logger.info(netid + " " + emplid + " ref group doesn't exist, creating it: " + addMeDn);
						for (RefGroupRecord rgr : refgroups) {
							String rgDn = ad.refGroupCnToDn(rgr.getRefgroupid());
							if (rgDn.equalsIgnoreCase(addMeDn)) {
								ad.createEntryGroup(rgr.getRefgroupid(), rgr.getDesc(), rgr.getDisplayname(), RefGroupUtils.refGroupBase);
								break;
							}
						}
						ad.addNetidDnToGroupDn(netidDn, addMeDn);
					}
					changedAnything = true;
				}
			}
			// if they have groups they should not have, remove them
			for (String removeMeDn : currentlyHasTheseAdGroupDnsLowercase) {
				if ( ! shouldHaveTheseAdGroupDnsLowercase.contains(removeMeDn)) {
					logger.info(netid + " " + emplid + " removing employee ref group: " + removeMeDn);
					ad.removeNetidDnFromGroupDn(netidDn, removeMeDn);
					changedAnything = true;
				}
			}

			// Returns true if at least one group was added or removed.
			return changedAnything;
		} else
		{	
			return changedAnything;
		}	
		
	
		
    }
    
    
    
    public ArrayList<RefGroupRecord> calculateEmployeeRefGroupsByEmplidAndNetid(String emplid,String netid) throws NotFoundException, Exception {
    	//always sync the in-memory OrgTable before processing the netid
        checkOrgTableCacheAndMaybeReload();
        ArrayList<RefGroupRecord> refgroups = new ArrayList<RefGroupRecord>();
        //for each orgmember Record of the person
        ArrayList<OrgMemberRecord> omrs = orgdb.getOrgMemberRecs(emplid);
        // A person with no org member records still goes on to the retiree/emeritus check below.
        // Such a person can end up with only those groups, or with none.
        if (!omrs.isEmpty()) {
        // netid has an orgmember record which may have  refgroups associated with it.
	        //get provisioning positions for netid to get grouper refgroups
	        ArrayList<Job> jobs = idMgtDB.getProvisioningPositions(netid);
	        logger.debug(jobs.size() +" jobs found for netid: " + netid );
	        for (OrgMemberRecord omr2 : omrs){
	        	//for each orgmember record
	        	boolean foundOne = false;
		        for (Job j : jobs) {
		        	//getpositionID
		        	if (j.get("Position ID").equalsIgnoreCase(omr2.getPosition())) {
		        			logger.debug(netid + " " + emplid + " found position id match in provisioning_position table for this job: " +netid +" " + j.get("Position ID"));
		        			refgroups.addAll(getRefGroupsForJob(netid,j,omr2));
		        			foundOne = true;
		        			
		        	}
		        } // loop through jobs
		        
		        // if we somehow didn't find a match between providsion position and the org table, FIXME / TODO maybe this code never even gets hit
		        if (!foundOne){
		        	 // get org id
		        	// then org has a reference group
		        	// then find that position in the provision date
		        	//and build ref groups set to add to group
		        	logger.debug(netid + " " + emplid+" did not find a match between org members and position, based on position ID. Let's try doing a second look by org?");
		        	// The fallback runs only when no position matched for this org member record.
		        	// It matches the job's Org ID against the record's refid.
		        	for (Job j : jobs) {
		        		if (j.get("Org ID").equalsIgnoreCase(omr2.getRefid())) {
		        			logger.info(netid + " " + emplid+" after failing to match by position, found org refid match: "+netid +" "+ j +" "+omr2);
		        			refgroups.addAll(getRefGroupsForJob(netid,j,omr2));
		        			foundOne = true;
		        		}         		
		        	}			            
		            
		        }
	        }
        } else {
        	logger.debug("no orgmemberrecs found for " + netid +" " + emplid);
        }
        // if member record is retiree or emeritus add retiree or emeritus group
		ArrayList<RefGroupRecord> groups = retireeOrEmeritus(netid);
		if (!groups.isEmpty())  {
			refgroups.addAll(groups);
		}
		Set<String> refGroupNamesForDebugLog = new TreeSet<String>();
		for (RefGroupRecord foo : refgroups) {
			refGroupNamesForDebugLog.add(foo.getRefgroupid());
		}
		logger.debug(netid + " " + emplid+" - calculated should have employee ref groups: " + refGroupNamesForDebugLog);
		
		// return results
        return refgroups;
    }

    public ArrayList<RefGroupRecord> getRefGroupsForJob(String netid, Job j,OrgMemberRecord omr){
    	String method = programName + "getRefGroupsForJob: ";
    	ArrayList<RefGroupRecord> groups = new ArrayList<RefGroupRecord>();
    	// if the jobcode is in the top level list, add the top level employee group
    	// if the jobcode is in the excluded list, add no group
    	//else  get the orgmember record's orgid 
    	// find org id/description in org table
    	
    	String jobcode = j.get("Job Code");
    	logger.debug(method+"Jobcode for " +netid + " is " + jobcode);
    	// A job code in this list gets only the top-level group rg.cuniv.employee, named after the
    	// root org's description. No org hierarchy groups are built for it.
    	if (jobcode.equalsIgnoreCase("10103") || jobcode.equalsIgnoreCase("10827") || jobcode.equalsIgnoreCase("11208")  || jobcode.equalsIgnoreCase("10829")  || jobcode.equalsIgnoreCase("11394") || jobcode.equalsIgnoreCase("11082")  || jobcode.equalsIgnoreCase("11083") || jobcode.equalsIgnoreCase("11159") ){
    		//jobcode in the list; add jobcode header group to refgroups and return
    		RefGroupRecord rginfo = new RefGroupRecord();
    		rginfo.setRefgroupid(REFGRPPREFIX + "cuniv"+"." + EMPLOYEE);
    		rginfo.setDisplayname(orgTable.get("cuniv").getDescription());
    		rginfo.setDesc(orgTable.get("cuniv").getDescription());
    		groups.add(rginfo);
    		return groups;
    	}
    	// A job code in this list adds no group at all for this job.
    	if (jobcode.equalsIgnoreCase("11119") || jobcode.equalsIgnoreCase("11209") || jobcode.equalsIgnoreCase("10239")) {
    		//jobcode in the list get rid of refgroup
    		return groups;
    	} 
        //jobcode not in list
    	//then get jobcode record reference group
   
    	groups = refgrouphierarchy(j,omr, netid);
    	return groups;
    }
    
    public ArrayList<RefGroupRecord> refgrouphierarchy(Job j, OrgMemberRecord omr,String netid) {
    	ArrayList<String> supers = new ArrayList<String>();
    	ArrayList<RefGroupRecord> refgroups = new ArrayList<RefGroupRecord>();
    	//use refid get supers/parents. 
    	// iterate over the org and its supers, building ref groups for each that has a ref group id
    	String refid = omr.getRefid();
    	String method = programName + ".refgrouphierarchy: ";
    	if (refid != null) {
    		// getSuperiorOrgs fills supers. The org itself is added last, so groups are built for
    		// the superiors first and then for the org.
    		orgTable.getSuperiorOrgs(refid, supers);
    		supers.add(omr.getRefid());
    		logger.debug(method+"supers: " + supers);
    		Iterator<String> superit = supers.iterator();
    		while (superit.hasNext()) {
    			String org = superit.next();
    			OrgRecord or = orgTable.get(org);
    			// skip if no ref group id
    			if (or.getRefgroup_id() != null && !or.getRefgroup_id().equals("")) {
    				logger.debug(method+"building refgroups for " + netid + " type " + omr.getType() + " refgroupid " + or.getRefgroup_id());
    				// description is the dotted path of ref group ids from the top down to this org
    				String description = or.getRefgroup_id().toLowerCase();
    				// The loop walks up parent links until a parent is null or empty. Parents
    				// without a ref group id are left out of the path. Example: the org has id
    				// "c", its parent has none, and the grandparent has "a". The description is
    				// then "a.c".
    				for (OrgRecord ancestor = or; ancestor.getParent() != null && !ancestor.getParent().isEmpty(); ancestor = orgTable.get(ancestor.getParent())) {
    					if (orgTable.get(ancestor.getParent()).getRefgroup_id() != null && orgTable.get(ancestor.getParent()).getRefgroup_id().length() > 0) {
    						description = orgTable.get(ancestor.getParent()).getRefgroup_id().toLowerCase() + "." + description;
    					}
    				}
    				buildGroups(or, j.getAssociatedPersonType(), refgroups, description, j.isFacultyJob());
    			}
    		}
    	} 
    	
    	
    	
    	return refgroups;
    }    

    
    /**
     * Both flags can be set, which gives both the retiree and the emeritus group. An SQL error
     * other than the no-record code is thrown. Any other failure is only logged and returns
     * whatever groups were built before it, usually an empty list.
     */
    public ArrayList<RefGroupRecord> retireeOrEmeritus(String netid) {
    	String method =  programName+"retireeOrEmeritus";
    	ArrayList<RefGroupRecord> groups = new ArrayList<RefGroupRecord>();
    	try {
			ProvisioningRecord pr = idMgtDB.getProvisioningRecord(netid);
            if (pr.isRetired()) {
	    		// add retiree group
            	 RefGroupRecord rgr = new RefGroupRecord();
                 rgr.setRefgroupid(REFGRPPREFIX + "cuniv" + "." + RETIREE);
                 rgr.setDisplayname(orgTable.get("cuniv").getDescription() + "." + RETIREE);
                 rgr.setDesc(orgTable.get("cuniv").getDescription() + "." + RETIREE);
                 groups.add(rgr); 
                 logger.debug("found retiree: " + netid);
                
            }      
            if (pr.isEmeritus()) {
	    		// add emeritus group
            	 RefGroupRecord rgr = new RefGroupRecord();
                 rgr.setRefgroupid(REFGRPPREFIX + "cuniv" + "." + EMERITUS);
                 rgr.setDisplayname(orgTable.get("cuniv").getDescription() + "." + EMERITUS);
                 rgr.setDesc(orgTable.get("cuniv").getDescription() + "." + EMERITUS);
                 groups.add(rgr);
                 logger.debug("found emeritus: " + netid);
                
            }
		} catch (SQLException sqle) {
            int retc = sqle.getErrorCode();
            // Error code 20000 is treated as having no provisioning record for this netid.
            if (retc == 20000) {
            	logger.error(method+"No record in provisioningmaster database for " + netid);
            	return groups;
            }
            else {
            	logger.error(method + "SQL error from provisioningmaster database for " + netid + " ", sqle);
            	throw new RuntimeException(method + "SQL error from provisioningmaster database for " + netid, sqle);
            }
            
		} catch (Exception e) {
		
	    	logger.error(method + "Exception trying to read provisioning record: ",e);
		}
        
		return groups;
		
    	
    }
  
    /** Builds the typed and the untyped ref group record for an org and adds them to refgroups.
     *
     * @param or           org record to build groups for
     * @param type         person type of the job
     * @param refgroups    list the built records are added to
     * @param description  dotted ref group path of the org
     * @param facultyFlag  true if the job is a faculty job
     *
     * @return      true/false
     */
    public boolean buildGroups(OrgRecord or, String type, ArrayList<RefGroupRecord> refgroups, String description, boolean facultyFlag) {
    	String method = programName+".buildGroups: ";
    	String refid=or.getRefid();
    	String refgroup=or.getRefgroup_id().toLowerCase();
    	int level = or.getLevel_from_top();
    	boolean ok=true;
    	
    	logger.debug(method+" processing: refid, refgroup,  type,  level, description " + refid + " " +refgroup + " " + type + " "  + level + " " + description);
    	// A job of person type retiree adds no org groups. Retirees get the rg.cuniv.retiree group
    	// only from retireeOrEmeritus.
    	if (type.equals(RETIREE)){	    		
		    logger.debug(method+"retiree at level: " + level+" not added to group");
		    return ok;
        }
	    if (type.equals(EMERITUS)){	    		
		    logger.debug(method+"emeritus at level: " + level+" translated to faculty group");
		    // this may be wrong, just unknown! do emeritus people get faculty refgroup?
		    facultyFlag = true;
        }
	    RefGroupRecord rginfo= new RefGroupRecord();
	    // For each qualifying org, two records are added: a typed one and an untyped one. Example:
	    // refgroup "abc" with type "staff" gives rg.abc.employee.staff and rg.abc.employee. For a
	    // faculty job, the typed one is rg.abc.employee.faculty whatever the person type.
	    if (type != "" && refgroup != null && refgroup != ""){
	    	// with type appended ad ref gp added should have suffix .orgtype and rbl group should have no suffix
	    	// suffix should be .emplyee.orgtype
	    	// type is something like staff/academic (just one type), faculty jobs use the faculty type
	    	if (facultyFlag) {
	    		type = ".faculty";
	    	} else {
	    		type ="."+type;
	    	}
			refgroup = refgroup.toLowerCase();
			rginfo = buildRefGroupRecord(or, refid, refgroup, type.toLowerCase(), description);
			refgroups.add(rginfo);
    		logger.debug(method+" added group record: " + rginfo.toString());			
			
    		type ="";
	    	rginfo = buildRefGroupRecord(or, refid, refgroup, type.toLowerCase(), description);
    		refgroups.add(rginfo);
    		logger.debug(method+" added group record: " + rginfo.toString());    		

		}
	    
    	
    	
		return ok;
    }

    public RefGroupRecord buildRefGroupRecord(OrgRecord or, String refid, String refgroup,String type, String description){
    	String method = programName + ".buildRefGroupRecord: ";
    	logger.debug(method + " refid, refgroup, type, description:" + refid + " " + refgroup + ", " + type + ", " + description);
    	RefGroupRecord rginfo =new RefGroupRecord();
	    // type must be "" or start with ".". With ".staff" and refgroup "abc" the id is
	    // "rg.abc.employee.staff".
	    rginfo.setRefgroupid(REFGRPPREFIX + refgroup + "."+EMPLOYEE + type);
	    // From here on the type carries a leading space, for example " .staff".
	    if (!type.equals("")) {
	    	type = " "+type;
	    }
            	
	    String dispName = or.getName();	
	    // A name that starts with the unit code and " - " has that prefix removed. Example: name
	    // "ABC - Finance", unit code "ABC" and type ".staff" give the display name "Finance
	    // employee staff".
	    String unitPrefix = or.getUnit_code() + " - ";
	    if (dispName.startsWith(unitPrefix)) {
	    	dispName = dispName.substring(unitPrefix.length());
	    }
	    dispName = dispName + " " + EMPLOYEE;
	    if (!type.isEmpty()) {
	    	dispName = dispName + type.replaceFirst("\\.", "");  // this has a leading period in there, it's silly
	    }
	    rginfo.setDisplayname(dispName);
	    
	    // The description keeps the period. Path "a.b" with type ".staff" gives "a.b employee
	    // .staff".
	    rginfo.setDesc(description + " " +EMPLOYEE + type);
	    
	    logger.debug(method + " refgroup info record: " + rginfo.toString());
 		return rginfo;    	
    	
    }    

    @Override
    public boolean finish() {
        String method = programName + ".finish: ";
        boolean ok = true;

        //closeDatastores
        if (ad!=null) {
            // A failure to close AD is logged, marked as not ok, and does not stop the database
            // connections from being closed.
            try {
                ad.close();
            }
            catch (Exception e) {
                logger.error(method + "Failed to close ad connection " + "", e);
                ok = false;
            }
        }

        try {
            idMgtDB.finish();
            orgdb.close();
        } catch (Exception e) {
             logger.error(method + "error closing db connection" + e.getMessage());
             return false;
        }

        logger.debug(method);

        return ok;
    }
    
    public void persistentConnect() throws Exception {
    	idMgtDB.persistentConnect();
    	orgdb.persistentConnect();
    	ad.persistentConnect();
    	
    }
    
    public void persistentClose()  {
    	idMgtDB.persistentClose();
    	orgdb.persistentClose();
    	if (ad != null) {
    		ad.persistentClose();
    	}
    	
    	
    }    
    
    
    public void resyncDisplayNameFor(String refGroupId) throws NotFoundException, Exception {
    	// load all org records and look the org up by refgroup id
    	
    	OrgTable orgTable = orgdb.getOrgTable();

    	for (Map.Entry<String, OrgRecord> pair : orgTable.entrySet())
		{
			// Only the first org whose ref group id matches, ignoring case, is resynced.
			if (pair.getValue().getRefgroup_id() != null && pair.getValue().getRefgroup_id().equalsIgnoreCase(refGroupId)) {
				resyncDisplayNameFor(pair.getValue());
				return;
			}
		}
    	
    	throw new NotFoundException("ref group id not found: " + refGroupId);
    }
    
    /**
     * Rewrites the AD displayName of the org's ref groups (untyped and each type) if it differs from the calculated one.
     * @param orgRec
     * @throws NotFoundException if refgroupid was not found
     * @throws Exception if AD query or write fails
     */
    public void resyncDisplayNameFor(OrgRecord orgRec) throws NotFoundException, Exception {
     	// construct a refgroup record for each type and resync the display name to be the same if it's wrong
    	String[] types = { "", ".staff", ".academic", ".temporary", ".faculty"};
    	for (String type : types) {
    		try {
	    		// refid and description are passed as null and "". buildRefGroupRecord only logs
	    		// refid, and only the display name is compared here.
	    		RefGroupRecord refGroupRec = buildRefGroupRecord(orgRec, null, orgRec.getRefgroup_id().toLowerCase(), type, ""); 
    			String displayNameShouldBe = refGroupRec.getDisplayname();
	    		String adDnShouldBe = ad.refGroupCnToDn(refGroupRec.getRefgroupid());
	    		String adDisplayName = "";
	    		Attributes adAttrs = ad.lookupAttributesByDn(adDnShouldBe);
	    		if (adAttrs != null) {
	    			Attribute adDisplayNameAttr = adAttrs.get("displayName");
	    			if (adDisplayNameAttr != null) {
	    				adDisplayName = Common.noNulls((String)adDisplayNameAttr.get());
	    			}
	    		}
	    		// The AD value is written only when it differs, so a run where everything is in
	    		// sync writes nothing.
	    		if ( ! adDisplayName.equals(displayNameShouldBe)) {
	    			logger.info(orgRec + " -- display name out of sync, writing [" + displayNameShouldBe + "] over top of [" + adDisplayName + "].");
	    			ad.update(adDnShouldBe, "displayName", displayNameShouldBe);
	    		}
	    	} catch (NotFoundException nfe) {
	    		// the None type should only ever trigger NotFoundException if the refgroup itself is not found.  If any type is missing, the whole thing must be missing
	    		if (type.isEmpty()) {
	    			throw nfe;
	    		} else {
	    			logger.info("skipping displayName resync for nonexistant type ref group (" + type + ") for org: " + orgRec);
	    		}
	    	}
    	}
    	
    }    
    
    
    /**
     * Get the netids of all the people we may process
     * @return all netids we may process
     */
    public Set<String> getNetidsToProcess() {
        return netidsToProcess;
    }
    
    /**
     * Replace netids we may process with the given collection
     * @param newSet netids we may process
     */
    public void setNetidsToProcess(Collection<String> newSet) {
        // The given collection is copied into a new set, so duplicates collapse. Later changes to
        // the caller's collection do not affect this job.
        this.netidsToProcess = new HashSet<String>(newSet);
        logger.info("set " + newSet.size() + " netids; total distinct netids in there is now: " + this.netidsToProcess.size());
    }
    
    /**
     * Clear netids we may process
     */
    public void clearNetidsToProcess() {
        this.netidsToProcess.clear();
    }
    
    /**
     * Load netids from org member table
     */
    
    
    public void loadAllNetidsFromOrgMembers() throws Exception {
    	Set<String> netidsFromOrgMembers = idMgtDB.lookupAllNetidsOfPeopleInOrgMembers();
    	this.netidsToProcess.addAll(netidsFromOrgMembers);
    	logger.info("loaded " + netidsFromOrgMembers.size() + " netids from org members into netidsToProcess; total distinct netids in there is now: " + this.netidsToProcess.size());
    }   
    
    /**
     * Load netids from provisioning positions table
     */
    
    public void loadAllNetidsFromProvisioningPosition() throws Exception {
    	Set<String> netidsFromOrgMembers = idMgtDB.lookupAllNetidsOfPeopleInProvisioningPosition();
    	this.netidsToProcess.addAll(netidsFromOrgMembers);
    	logger.info("loaded " + netidsFromOrgMembers.size() + " netids from provisioning_position into netidsToProcess; total distinct netids in there is now: " + this.netidsToProcess.size());
    }    
    
    
    /**
     * Load netids that currently have employee ref groups.  Used for full sync to figure out who needs to be removed
     * from the group.
     */
    
    
    public void loadAllNetidsFromEmployeeRefGroup() throws Exception {
    	// Current members of rg.cuniv.employee are included so that people no longer in org
    	// members are also visited, and have their employee groups removed.
    	Set<String> netidsFromEmployeeRefGroup = ad.lookupMembersOfRefGroupByCn(TOP_LEVEL_EMPLOYEE_REFGROUP);
    	this.netidsToProcess.addAll(netidsFromEmployeeRefGroup);
    	logger.info("loaded " + netidsFromEmployeeRefGroup.size() + " netids from top level employee reference group (" + TOP_LEVEL_EMPLOYEE_REFGROUP + ") into netidsToProcess; total distinct netids in there is now: " + this.netidsToProcess.size());
    }
    
    /**
     * Load netids from org members and netids that should have employee ref grpups.  Used for full sync to figure out who needs to be added
     * and who needs to be removed from the group
     */    
    public void loadAllNetidsForFullSync() throws Exception {
    	  
    	// Both sources go into the same set, so a netid found in both is processed once.
    	loadAllNetidsFromOrgMembers();
    	loadAllNetidsFromEmployeeRefGroup();
    }
    
    public void setOrgTableCacheLifetimeMs(long ms) {
        this.orgTableCacheLifetimeMs = ms;
    }
    
    public long getOrgTableCacheLifetimeMs() {
        return this.orgTableCacheLifetimeMs;
    }
    
    public ActiveDirectory getActiveDirectory() {
    	return ad;
    }
    
    
    public IdMgtDB getIdmDb() {
		return idMgtDB;
	}


	public OrgDB getOrgDb() {
		return orgdb;
	}

    /**
     * Run from command line, does a single full sync of employee ref groups
     * @param args N/A
     */
    public static void main(String[] args) {
        ProcessWDRefGroups me = new ProcessWDRefGroups();
        me.process();
        System.out.println("ProcessWDRefGroups All done.");
    }
    
    
    
}
