/*
 * Builds one person's record by asking many sources: the alias DB, the IdM DB, PeopleSoft,
 * Workday, the directory server, Active Directory, the provisioning master and the attribute
 * overrides. A lookup can be keyed by netid or by emplid. Every public lookup goes through
 * internalLookupFaultTolerant, which works out the missing identifier, queries each source and
 * stores most per-source failures in the LookupResultBundle rather than throwing. internalLookup
 * then rethrows one of those stored failures. PeopleSoft and Workday reads can be served from, and
 * written back to, a PersonInfoStorer cache under four config flags. setIdm connects the shared
 * IdMgtDB to the helper objects, so it must run before any lookup; the Config constructor calls
 * it.
 */
package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.IdmAttributeOverrideManager;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.datastore.MitKdcInterface;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.datastore.PersonInfoStorer;
import edu.nornedor.cit.idm.datastore.PersonInfoStorer.DataSource;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.PersonInfoStorerCacheMissException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.servers.WorkdayInterface;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersonDataOfRecordLookup implements Lookupable {

    /**
     * Opens persistent connections on the six clients that support them, skipping any still null,
     * as they are after the no-arg constructor. The Workday, MIT KDC, OrgDB, storer and overrider
     * clients are not touched.
     */
    @Override
    public void persistentConnect() throws Exception {
        if (alias != null) alias.persistentConnect();
        if (idm != null) idm.persistentConnect();
        if (provMaster != null) provMaster.persistentConnect();
        if (ps != null) ps.persistentConnect();
        if (ds != null) ds.persistentConnect();
        if (ad != null) ad.persistentConnect();
    }

    /**
     * Closes the same six clients in the same order as persistentConnect, again skipping nulls.
     */
    @Override
    public void persistentClose() {
        if (alias != null) alias.persistentClose();
        if (idm != null) idm.persistentClose();
        if (provMaster != null) provMaster.persistentClose();
        if (ps != null) ps.persistentClose();
        if (ds != null) ds.persistentClose();
        if (ad != null) ad.persistentClose();
    }

    /**
     * Keyed on the runtime class, so a subclass logs under its own name.
     */
    protected final Log l = LogFactory.getLog(getClass());

    /**
     * The data-source clients stay null until the Config constructor or the setters below fill
     * them in; lookups dereference them without null checks.
     */
    private AliasDB alias = null;
    private IdMgtDB idm = null;
    private PeopleSoft ps = null;
    private WorkdayInterface wd = null;
    private DirectoryServer ds = null;
    private ActiveDirectory ad = null;
    private MitKdcInterface mit = null;
    private ProvisioningMaster provMaster = null;
    private IdmAttributeOverrideManager overrider = null;
    private PersonInfoStorer storer = null;

    /**
     * The caching flags write live PeopleSoft and Workday results into the storer. The usingCached
     * flags read from the storer before the live source is asked.
     */
    private boolean cachingWorkdayInfoToDb = false;
    private boolean cachingPeoplesoftInfoToDb = false;
    private boolean usingCachedWdLookup = false;
    private boolean usingCachedPsLookup = false;

    private OrgDB orgDB = null;
    /**
     * Workday org reference id to org code. It is fetched from orgDB on the first lookup and then
     * reused for as long as it is non-null.
     */
    private Map<String,String> wdOrgRefidToOrgCode = null;


    /**
     * Property keys read by the Config constructor; each defaults to false when absent.
     */
    public static final String PROP_CACHE_WORKDAY_LOOKUPS = "idm.dor_lookup.cache_workday_lookups";
    public static final String PROP_CACHE_PEOPLESOFT_LOOKUPS = "idm.dor_lookup.cache_peoplesoft_lookups";
    public static final String PROP_READ_PEOPLESOFT_FROM_CACHE = "idm.dor_lookup.read_peoplesoft_from_cache";
    public static final String PROP_READ_WORKDAY_FROM_CACHE = "idm.dor_lookup.read_workday_from_cache";


    /**
     * Leaves every client null. The caller must install the clients through the setters, and
     * setIdm must come first because it creates orgDB, provMaster, storer and overrider.
     */
    public PersonDataOfRecordLookup() {
    }

    /**
     * A complicated constructor which sets up the clients for all the data sources.  You must provide a Config with all of the needed drivers, passwords, etc.
     * @param config A Config with all the properties necessary to connect to the data sources.
     * @throws BadConfigException if the config does not have all that is necessary.
     */
    public PersonDataOfRecordLookup(Config config) throws BadConfigException {
        // The mock flag only swaps the MIT KDC client for a mock; every other client below is
        // built as the real one.
        boolean useMockServers = config.getUseMockServers();
        if (useMockServers) l.info("useMockServers is true; not talking to all servers!");
        Properties p = config.getProperties();

        ps = new PeopleSoft(config);

        alias = new AliasDB();
        alias.setProperties(p);

        // The IdMgtDB is checked for validity before setIdm, because setIdm hands it to several
        // helpers and loads tables through it.
        IdMgtDB newIdm = new IdMgtDB();
        newIdm.setProperties(p);
        if (! newIdm.isValid())
            throw new BadConfigException("IdMgtDB reports invalid, aborting...");

        try {
            // This method call also loads special case tables from the IdMgt database.
            setIdm(newIdm);
        } catch (Exception ex) {
            l.error("error setting idmdb: " + ex, ex);
            throw new BadConfigException("error setting idmdb: " + ex);
        }

        mit = useMockServers ? new MitKdcMock() : new MitKdc(config);

        ds = new DirectoryServer(config);
        ad = new ActiveDirectory(config);
        wd = new Workday(config);
        // Replaces the OrgDB that setIdm created, so the OrgDB used for the org-code mapping is
        // the one configured from these properties.
        orgDB = new OrgDB();
        orgDB.setProperties(p);

        // The flags are applied through the setters so that each chosen value is logged.
        setCachingPeoplesoftInfoToDb(config.getOptionalBooleanPropertyWithDefault(PROP_CACHE_PEOPLESOFT_LOOKUPS, false));
        setCachingWorkdayInfoToDb(config.getOptionalBooleanPropertyWithDefault(PROP_CACHE_WORKDAY_LOOKUPS, false));
        setUsingCachedPsLookup(config.getOptionalBooleanPropertyWithDefault(PROP_READ_PEOPLESOFT_FROM_CACHE, false));
        setUsingCachedWdLookup(config.getOptionalBooleanPropertyWithDefault(PROP_READ_WORKDAY_FROM_CACHE, false));

        try {
            // Any failure here is wrapped in BadConfigException, so a caller only has to handle
            // the one exception type.
            Affiliation.lazyInitAffiliationFactoryFromProperties(config.getProperties());
        } catch (Exception e) {
            throw new BadConfigException("failed to initialize affiliation factory: " + e);
        }
    }

    /**
     * A complicated constructor which sets up the clients for all the data sources.  You must provide a Properties object with all of the needed drivers, passwords, etc.
     * @param p A Properties object with all the properties necessary to connect to the data sources.
     * @throws BadConfigException if the Properties does not have all the config that is necessary.
     */
    public PersonDataOfRecordLookup(Properties p) throws BadConfigException {
        // Wraps the Properties in a Config and runs the full constructor, so both constructors
        // throw the same exceptions.
        this(new Config(p));
    }

    @Override
    public PersonInfo lookupPersonInfoByEmplid(String emplid) throws NotFoundException, Exception {
        // Uses the throwing variant, so the PersonInfo is merged only when no source recorded a
        // failure.
        LookupResultBundle bundle = internalLookup(LookupByWhat.EMPLID, emplid, false);
        return RecordMerger.dataToPersonInfo(bundle);
    }

    public Affiliation lookupPrimaryAffiliationByNetid(String netid) throws NotFoundException, Exception {
        // Throws like lookupPersonInfoByNetid; RecordMerger picks the primary affiliation from the
        // complete bundle.
        LookupResultBundle bundle = internalLookup(LookupByWhat.NETID, netid, false);
        return RecordMerger.dataToPrimaryAffiliation(bundle);
    }

    @Override
    public PersonInfo lookupPersonInfoByNetid(String netid) throws NotFoundException, Exception {
        LookupResultBundle bundle = internalLookup(LookupByWhat.NETID, netid, false);
        return RecordMerger.dataToPersonInfo(bundle);
    }

    // TODO move to PersonInfoStorer; this doesn't query LDAP, and maybe it is not about data of record.  Better for storer or some new interface
    public PhoneNumber lookupHrNetidAcTxtPhoneByEmplid(String emplid) throws NotFoundException, Exception {
        // Calls Workday, or its cache, directly with the emplid and a null netid, so a cache read
        // goes by emplid. An empty emplid yields NotFoundException.
        PersonInfo workerInfo = doWdLookupAndMaybeCache(emplid, null);
        return workerInfo.getHrNetidAcTxtPhone();
    }

    // TODO move to PersonInfoStorer; this doesn't query LDAP, and maybe it is not about data of record.  Better for storer or some new interface
    public PhoneNumber lookupAdmissionsNetidAcTxtPhoneByEmplid(String emplid) throws NotFoundException, Exception {
        // PeopleSoft lookup keyed by emplid; a NotFoundException from the lookup reaches the
        // caller.
        PersonInfo pi = doPsLookupAndMaybeCache(emplid,null);
        return pi.getAdmissionsNetidAcTxtPhone();
    }


    /**
     * Returns the later of two dates: the last MIT login recorded in the alias DB and the netid
     * activation date in the IdM DB. For example, if the login is later than the activation, the
     * login date is returned. A source reporting not found is skipped; a null or empty netid, or
     * both sources missing, gives null.
     */
    @Override
    public Date lookupLastUserActivityDateByNetid(String netid) throws Exception {
        Date lastActivity = null;
        Date lastNetidActivation = null;
        Date lastMitLoginFromAlias = null;
        if (netid != null && ! netid.isEmpty()) {
            try {
                lastMitLoginFromAlias = alias.lookupLastMitLoginDateByNetid(netid);
                // lastActivity is still null at this point, so any non-null login date is taken.
                if (lastMitLoginFromAlias != null)
                    if (lastActivity == null || lastActivity.before(lastMitLoginFromAlias))
                        lastActivity = lastMitLoginFromAlias;
            } catch (NotFoundException e) {
                // Don't need to log it, since we will next check the IdMgtDB and possibly we will find it there.
            }
            try {
                lastNetidActivation = idm.lookupActivationDateAsDate(netid);
                if (lastNetidActivation != null)
                    if (lastActivity == null || lastActivity.before(lastNetidActivation))
                        lastActivity = lastNetidActivation;
            } catch (NotFoundException e) {
                // Don't need to log it.
            }
        }
        return lastActivity;
    }

    @Override
    public LookupResultBundle lookupBundleByEmplid(String emplid) throws NotFoundException, Exception {
        // Source failures are recorded in the bundle rather than thrown, but an unknown or
        // inactive netid and errors outside the guarded sources still throw.
        return internalLookupFaultTolerant(LookupByWhat.EMPLID, emplid, false);
    }

    public LookupResultBundle lookupBundleByNetid(String netid) throws NotFoundException, Exception {
        return internalLookupFaultTolerant(LookupByWhat.NETID, netid, false);
    }

    /**
     * Passes true, which uses the alias lookup that does not filter on enabled and skips the "not
     * active in Alias" check.
     */
    public LookupResultBundle lookupBundleByNetidIncludingDisabledInAlias(String netid) throws NotFoundException, Exception {
        return internalLookupFaultTolerant(LookupByWhat.NETID, netid, true);
    }

    @Override
    public LookupResultBundle lookupBundleByEmplidThrowOnError(String emplid) throws NotFoundException, Exception {
        // Same as lookupBundleByEmplid, except that any recorded source failure is thrown.
        return internalLookup(LookupByWhat.EMPLID, emplid, false);
    }

    /**
     * Runs the tolerant lookup and then rethrows a recorded failure. The checks run in a fixed
     * order and each overwrites the last, so when several sources failed, the one checked last
     * wins. For example, if both PeopleSoft and Workday failed, the Workday exception is thrown.
     * The earlier failures were already logged by the tolerant lookup.
     */
    private LookupResultBundle internalLookup(LookupByWhat lookupField, String lookupValue, boolean netidDisabledInAliasIsOk) throws NotFoundException, Exception {
        LookupResultBundle bundle = internalLookupFaultTolerant(lookupField, lookupValue, netidDisabledInAliasIsOk);
        Exception exceptionToThrow = null;

        if (bundle.psLookupFailedWithThisException != null) {
            exceptionToThrow = bundle.psLookupFailedWithThisException;
        }
        if (bundle.dirLookupFailedWithThisException != null) {
            exceptionToThrow = bundle.dirLookupFailedWithThisException;
        }
        if (bundle.adLookupFailedWithThisException != null) {
            exceptionToThrow = bundle.adLookupFailedWithThisException;
        }

        if (bundle.workdayLookupFailedWithThisException != null) {
            exceptionToThrow = bundle.workdayLookupFailedWithThisException;
        }

        if (bundle.idmOverrideLookupFailedWithThisException != null) {
            exceptionToThrow = bundle.idmOverrideLookupFailedWithThisException;
        }

        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }
        return bundle;
    }

    private enum LookupByWhat { NETID, EMPLID };

    /**
     * Fills a bundle from every source. For a netid lookup it resolves the emplid through
     * PeopleSoft, then the provisioning master, then the alias record. For an emplid lookup it
     * takes the netid from the enabled alias record. Lookups that need a netid are skipped when
     * none is known. Most failures are stored in the bundle's fields, while NotFoundException is
     * thrown for an unknown, applicant-only or inactive netid.
     */
    private LookupResultBundle internalLookupFaultTolerant(LookupByWhat lookupField, String lookupValue, boolean disabledNetidIsOk) throws NotFoundException, Exception {
        LookupResultBundle ans = new LookupResultBundle();

        // Loaded lazily here rather than in the constructor, so a mapping that came back null is
        // fetched again on the next lookup.
        if (wdOrgRefidToOrgCode == null) {
            wdOrgRefidToOrgCode = orgDB.getWorkdayRefidToOrgCodeMapping();
        }
        
        AppIdMapInfo appIdMapInfo = null;
        AliasInfo aliasInfo = null;
        String netid = null;
        String emplid = null;
        switch (lookupField) {
        case NETID:
            netid = lookupValue;
            try {
                // Without the flag, only enabled alias records count. A missing alias record makes
                // a netid lookup fail as not found.
                if (! disabledNetidIsOk) {
                    aliasInfo = alias.lookupInfoEnabledByNetid(netid);
                } else {
                    aliasInfo = alias.lookupInfoByNetId(netid);
                }
            } catch (AliasNotFoundException anfe) {
                throw new NotFoundException("NetID ["+lookupValue+"] not found.");
            }
            try {
                appIdMapInfo = idm.lookupAppIdMapInfoByNetId(netid);
            } catch (NotFoundException nfe) {
                // Not all netids have mapping info
            }
            // A netid that exists only as an applicant-id placeholder is reported as not found,
            // and the message names the applicant id.
            if (appIdMapInfo != null && appIdMapInfo.isAppIdOnly())
                throw new NotFoundException("NetID ["+lookupValue+"] not found (note: ApplicantID " + appIdMapInfo.getAppId() + " does exist).");

            try {
                // emplid is still null here, so this PeopleSoft call is keyed by netid. Not being
                // in PeopleSoft is tolerated, while other errors are recorded.
                ans.psInfo = doPsLookupAndMaybeCache(emplid, netid);
            } catch (NotFoundException nfe) {
                // It is ok to not be in peoplesoft
            } catch (Exception e) {
                ans.psLookupFailedWithThisException = e;
            }

            //see if we have the emplid...
            if (emplid == null) {
                // emplid is always null on entry to this block. The order of preference is the
                // PeopleSoft record, then the provisioning master record, then the alias record's
                // emplid.
                if (ans.psInfo != null)
                    emplid = ans.psInfo.getEmplid();
                else {
                    // Peoplesoft lookup failed, so fallback and check it against the provisioning master cache
                    try {
                        ProvisioningRecord rec = provMaster.lookupProvisioningRecordByNetid(netid);
                        emplid = rec.getEmplID();
                    } catch (NotFoundException nfe) {
                        emplid = aliasInfo.getEmpId();
                    }
                }
            }
            // If we didn't find the person in peoplesoft the first time, but we figured out the emplid; then do the ps lookup using that...
            if (ans.psInfo == null && emplid != null && ! emplid.isEmpty()) {
                try {
                    ans.psInfo = doPsLookupAndMaybeCache(emplid, netid);
                    l.info(emplid+" "+netid+" PS lookup by netid failed, but we found someone while doing a PS lookup by emplid with the emplid found in IdM db for that netid.");
                    String psNetid = ans.psInfo.getNetid();
                    if (psNetid != null && ! psNetid.isEmpty() && ! netid.equals(psNetid)) {
                        l.warn(emplid+" "+netid+" netid in peoplesoft ("+psNetid+") doesn't match netid associated with same emplid ("+emplid+") in idmdb ("+netid+").");
                    }
                } catch (NotFoundException nfe) {
                    l.warn(emplid+" "+netid+" PS lookup by netid failed, we found an emplid for that netid in idmdb, but that emplid isn't in peoplesoft.");
                } catch (Exception e) {
                    // When both PeopleSoft attempts fail, the first failure stays in the bundle
                    // and the second is only logged.
                    if (ans.psLookupFailedWithThisException == null) {
                        ans.psLookupFailedWithThisException = e;
                    } else {
                       // keep the original failure; only log the second one
                       l.error("PS lookup by emplid failed with ["+e+"] -- but the original PS lookup by netid already failed with ["+ans.psLookupFailedWithThisException+"], so we are just reporting the original, not the second.");
                    }
                }
            }

            // got an emplid from ps or prov_master; compare it to alias db
            if (aliasInfo != null && ! aliasInfo.getEmpId().equals(emplid)) {
                l.warn(emplid+" "+netid+" alias emplid ["+aliasInfo.getEmpId()+"] does not match emplid from ps or prov_master ["+emplid+"]");
                //fix issues of the alias record since we know it better...
                if (aliasInfo.getEmpId().isEmpty() && emplid != null && ! emplid.isEmpty()) {
                    l.info(emplid+" "+netid+" alias emplid was null, storing emplid from lookup: "+ emplid);
                    try {
                        alias.updateEmpIdByNetId(netid, emplid, this.getIdm().getApplicationCode());
                    } catch (Exception ex) {
                        l.error(emplid+" "+netid+" while attempting to store emplid in alias: "+ex, ex);
                    }
                }
            }
            break;

        case EMPLID:
            emplid = lookupValue;
            // This call is not wrapped, so for an emplid lookup a NotFoundException or any other
            // PeopleSoft error escapes the method instead of being recorded in
            // psLookupFailedWithThisException.
            ans.psInfo = doPsLookupAndMaybeCache(emplid, netid);

            try {
                // A missing enabled alias record is tolerated, which leaves netid null and skips
                // every netid-keyed source below.
                aliasInfo = alias.lookupInfoEnabledByEmplid(emplid);
                netid = aliasInfo.getNetId();
            } catch (AliasNotFoundException e) {
                // netid and aliasInfo are already null
            }
            break;

        default:
            // Only reachable if LookupByWhat gains a constant that this switch does not handle.
            throw new IllegalStateException(this.getClass() + ".internalLookup(): bad value for enum LookupByWhat: " + lookupField);
        }

        // Look up appIdMapInfo by netid.
        try {
            // For emplid lookups this is the first applicant-id check. An applicant-only netid is
            // nulled here, which skips the directory, AD, provisioning master and override
            // lookups.
            if (netid != null && ! netid.isEmpty()) {
                appIdMapInfo = idm.lookupAppIdMapInfoByNetId(netid);
                if (appIdMapInfo.isAppIdOnly()) {
                    l.info("netid ["+netid+"] exists only as an applid placeholder, nulling netid field");
                    netid = null;
                }
            }
        } catch (NotFoundException nfe) {
            // Not all netid's have appIdMapInfo
        }

        // Null when there is no alias record; the active check below is then skipped.
        ans.idmDbInfo = mapAliasAndAppIdMapToPersonInfo(aliasInfo, appIdMapInfo);

        if (netid != null && ! netid.isEmpty()) {
            ans.idmDbInfo.putBoolean("COEA", idm.isCoeaUser(netid));
        }

        // The active check reads the alias state mapped above; it is bypassed only when disabled
        // netids were explicitly allowed.
        if (! disabledNetidIsOk && ans.idmDbInfo != null && ! ans.idmDbInfo.isNetidActiveInAlias())
            throw new NotFoundException("NetID not active in Alias: " + ans.idmDbInfo.getNetid());

        try {
            // Workday is keyed by emplid, so with no emplid this throws NotFoundException, which
            // is tolerated like any Workday miss.
            ans.workdayInfo = doWdLookupAndMaybeCache(emplid, netid);

            // Each non-student job whose "Org ID" is a key in the mapping gets an "Org Code". A
            // key that maps to null or empty is still written, with a warning. Org IDs not in the
            // mapping leave the job unchanged.
            for (Job job : ans.workdayInfo.getJobs()) {
                if (!job.isStudentJob()) {
                    String workdayOrgRefId = job.get("Org ID");
                    if (workdayOrgRefId != null && wdOrgRefidToOrgCode.containsKey(workdayOrgRefId)) {
                        String orgCode = wdOrgRefidToOrgCode.get(workdayOrgRefId);
                        if (orgCode == null || orgCode.isEmpty()) {
                            l.warn(ans.workdayInfo + " for job: " + job + " with orgRefId: " + workdayOrgRefId + " -- orgCode is null.");
                        }
                        job.put("Org Code", orgCode);
                    }
                }
            }
        } catch (NotFoundException nfe) {
            // It is ok to not be in workday
        } catch (Exception e) {
            ans.workdayLookupFailedWithThisException = e;
        }

        try {
            if (netid != null && ! netid.isEmpty()) {
                // The directory and AD lookups need a netid. AD signals a miss with its own
                // exception type, and only that type is tolerated there.
                ans.dirInfo = ds.lookupByNetid(netid);
            }
        } catch (NotFoundException nfe) {
            // It is ok to not be in ldap
        } catch (Exception e) {
            ans.dirLookupFailedWithThisException = e;
        }

        try {
            if (netid != null && ! netid.isEmpty()) {
                ans.adInfo = ad.lookupAffiliationsByNetid(netid);
            }
        } catch (ActiveDirectoryAccountNotFoundException nfe) {
            // It is ok to not be in ActiveDirectory
        } catch (Exception e) {
            ans.adLookupFailedWithThisException = e;
        }

        try {
            // There is no failure field for the provisioning master, so any exception other than
            // NotFoundException propagates out of this method.
            if (ans.provMasterInfo == null && netid != null && ! netid.isEmpty()) {
                ans.provMasterInfo = provMaster.lookupByNetid(netid);
            }
        } catch (NotFoundException nfe) {
            // It is ok to not be in prov master
        }

        try {
          if (ans.idmOverrideInfo == null && netid != null && ! netid.isEmpty()) {
              ans.idmOverrideInfo = overrider.lookupOverridesForNetid(netid);
          }
      } catch (NotFoundException nfe) {
          // It is ok to not be in Idm attribute overrides
      } catch (Exception e) {
          ans.idmOverrideLookupFailedWithThisException = e;
      }


        // Log any failures...
        String prefix = emplid+" "+netid+" - ";
        // Failures are logged here so that fault-tolerant callers, who never see them thrown,
        // still leave a trace.
        if (ans.psLookupFailedWithThisException != null) {
            l.error(prefix+"peoplesoft lookup failed: "+ans.psLookupFailedWithThisException, ans.psLookupFailedWithThisException);
        }
        if (ans.dirLookupFailedWithThisException != null) {
            l.error(prefix+"sunone lookup failed: "+ans.dirLookupFailedWithThisException, ans.dirLookupFailedWithThisException);
        }
        if (ans.adLookupFailedWithThisException != null) {
          l.error(prefix+"activedirectory lookup failed: "+ans.adLookupFailedWithThisException, ans.adLookupFailedWithThisException);
        }
        if (ans.workdayLookupFailedWithThisException != null) {
            l.error(prefix+"workday lookup failed: "+ans.workdayLookupFailedWithThisException, ans.workdayLookupFailedWithThisException);
        }
        if (ans.idmOverrideLookupFailedWithThisException != null) {
          l.error(prefix+"idm override lookup failed: "+ans.idmOverrideLookupFailedWithThisException, ans.idmOverrideLookupFailedWithThisException);
        }

        return ans;
    }

    /** Looks the person up in peoplesoft (or the cache, if enabled), by emplid if given, otherwise by netid.
     * @throws NotFoundException if the person is not in peoplesoft
     * @throws Exception on lookup errors */
    private PersonInfo doPsLookupAndMaybeCache(String emplid, String netid) throws NotFoundException, Exception {
        PersonInfo info = null;

        // A cache read prefers the netid, but the live lookup below prefers the emplid. A cache
        // hit is returned as is; with both keys empty it is "not found". A cached "not
        // found" is rethrown without asking PeopleSoft. Any other cache error is logged and the
        // live lookup is used.
        if (usingCachedPsLookup) {
            try {
                if (netid != null && ! netid.isEmpty()) {
                    info = storer.lookupPersonInfoByNetidAndDatasource(netid, DataSource.PEOPLESOFT);
                } else if (emplid != null && ! emplid.isEmpty() ) {
                    info = storer.lookupPersonInfoByEmplidAndDatasource(emplid, DataSource.PEOPLESOFT);
                } else {
                    throw new NotFoundException("Record with no emplid or netid cannot be found in peoplesoft");
                }
                return info;
            } catch (PersonInfoStorerCacheMissException e) {
                // ok
            } catch (NotFoundException nfe) {
                throw nfe;
            } catch (Exception ex) {
                l.error(netid+" "+emplid+" error during cached peoplesoft lookup, ignoring cache and proceeding: "+ex, ex);
            }
        }

        try {
            // The live lookup prefers the emplid, the opposite of the cache read above; with
            // neither key it throws NotFoundException.
            if (emplid != null && ! emplid.isEmpty()) {
                info = ps.lookupFullInfoByEmplid(emplid);
                if (netid == null) netid = info.getNetid();
            } else if (netid != null && ! netid.isEmpty()) {
                info = ps.lookupFullInfoByNetid(netid);
            } else {
                throw new NotFoundException("Record with no emplid or netid cannot be found in peoplesoft");
            }
            // Only records with a netid are written to the cache. A failed cache write is logged
            // and the live result is still returned.
            if (cachingPeoplesoftInfoToDb && info.getNetid() != null && ! info.getNetid().isEmpty()) {
                try {
                    storer.storePersonInfoFromDatasource(DataSource.PEOPLESOFT, info);
                } catch (Exception ex) {
                    l.error(info+"error caching peoplesoft record, skipping the cache write and proceeding: "+ ex, ex);
                }
            }
            return info;
        } catch (NotFoundException nfe) {
            // The "does not exist" marker is keyed by netid, so a miss keyed only by emplid
            // records nothing. An error while writing the marker propagates in place of the
            // NotFoundException.
            if (cachingPeoplesoftInfoToDb && netid != null && ! netid.isEmpty()) {
                storer.recordThatPersonDoesntExistInDatasource(DataSource.PEOPLESOFT, netid);
            }
            throw nfe; //not logging, caller should log and display differently
        }
    }

    /** Looks the person up in workday (or the cache, if enabled) by emplid.
     * @throws NotFoundException if the person is not in workday or has no emplid
     * @throws Exception on lookup errors */
    private PersonInfo doWdLookupAndMaybeCache(String emplid, String netid) throws NotFoundException, Exception {
        PersonInfo info = null;

        // The cache read works as in doPsLookupAndMaybeCache: it prefers the netid, returns a hit
        // as is, rethrows a cached "not found", and falls through to the live lookup on a cache
        // miss or other error.
        if (usingCachedWdLookup) {
            try {
                if (netid != null && ! netid.isEmpty()) {
                    info= storer.lookupPersonInfoByNetidAndDatasource(netid, DataSource.WORKDAY);
                } else if (emplid != null && ! emplid.isEmpty()) {
                    info = storer.lookupPersonInfoByEmplidAndDatasource(emplid, DataSource.WORKDAY);
                } else {
                    throw new NotFoundException("Record with no emplid cannot be in workday: "+netid);
                }
                return info;
            } catch (PersonInfoStorerCacheMissException e) {
                // nothing to do...
            } catch (NotFoundException nfe) {
                throw nfe;
            } catch (Exception ex) {
                l.error(netid+" "+emplid+" error during cached workday lookup, ignoring cache and proceeding: "+ex, ex);
            }
        }

        try {
            if (emplid != null && ! emplid.isEmpty()) {
                info = wd.lookupWorkerData(emplid);
                if (netid == null)
                    netid = info.getNetid();
            } else {
                // workday is keyed by emplid, so without one the person cannot be found there
                throw new NotFoundException("Record with no emplid cannot be in workday: "+netid);
            }

            // As with PeopleSoft, only records with a netid are cached, and a failed cache write
            // does not fail the lookup.
            if (cachingWorkdayInfoToDb && info.getNetid() != null && ! info.getNetid().isEmpty()) {
                try {
                    storer.storePersonInfoFromDatasource(DataSource.WORKDAY, info);
                } catch (Exception ex) {
                    l.error(info+"error caching workday record, skipping the cache write and proceeding: "+ ex, ex);
                }
            }
            return info;
        } catch (NotFoundException nfe) {
            // The negative entry is keyed by netid, so an emplid-less miss with a known netid is
            // still recorded as absent from Workday.
            if (cachingWorkdayInfoToDb && netid != null && ! netid.isEmpty()) {
                storer.recordThatPersonDoesntExistInDatasource(DataSource.WORKDAY, netid);
            }
            throw nfe; // not logging, caller should log and display differently
        }
    }


    /**
     * This maps the "alias" database info into a PersonInfo object.
     * It maps the following keys: Netid (unless app-id only), Applid, Emplid, Alias State, AliasDB Owner (the Owner field of alias table)
     *
     * If you give it a null alias info, gives you a null back.
     */
    private PersonInfo mapAliasAndAppIdMapToPersonInfo(AliasInfo aliasInfo, AppIdMapInfo appIdMapInfo) {
        PersonInfo pi = null;
        // The applicant-only flag comes from the app-id mapping, not the alias record, so the
        // netid is dropped when the mapping marks it as a placeholder.
        boolean isAppIdOnly = (appIdMapInfo != null && appIdMapInfo.isAppIdOnly());

        if (aliasInfo != null) {
            pi = new PersonInfo();
            if (!isAppIdOnly) pi.put("Netid", aliasInfo.getNetId());
            if (appIdMapInfo != null) pi.put("Applid", appIdMapInfo.getAppId());
            pi.put("Emplid", aliasInfo.getEmpId());
            pi.put("Alias State", aliasInfo.getState());
            pi.put("AliasDB Owner", aliasInfo.getOwner());
        }
        return pi;
    }

    @Override
    public PersonInfo tryToFigureOutFutureJobInfoForPerson(PersonInfo dataOfRecordWithNoJobInfo) throws NotFoundException, Exception {
        // Passes straight to the Workday client; no other source is consulted.
        return wd.tryToFigureOutFutureJobInfoForPerson(dataOfRecordWithNoJobInfo);
    }

    @Override
    public int ping() throws Exception {
        // Adds up the values returned by each client's ping. The first exception stops the sum and
        // propagates. provMaster, orgDB, storer and overrider are not pinged.
        int totalMillis = 0;

        totalMillis += alias.ping();
        totalMillis += idm.ping();
        totalMillis += ds.ping();
        totalMillis += mit.ping();
        totalMillis += ps.ping();
        totalMillis += ad.ping();
        totalMillis += wd.ping();

        return totalMillis;
    }

    /**
     * Each setter below logs the new flag value and takes effect on the next lookup.
     */
    public void setCachingPeoplesoftInfoToDb(boolean enabled) {
        cachingPeoplesoftInfoToDb = enabled;
        l.info("cachingPeoplesoftInfoToDb: "+cachingPeoplesoftInfoToDb);
    }

    public boolean isCachingPeoplesoftInfoToDb() {
        return cachingPeoplesoftInfoToDb;
    }

    public void setCachingWorkdayInfoToDb(boolean enabled) {
        cachingWorkdayInfoToDb = enabled;
        l.info("cachingWorkdayInfoToDb: "+cachingWorkdayInfoToDb);
    }

    public boolean isCachingWorkdayInfoToDb() {
        return cachingWorkdayInfoToDb;
    }

    public void setUsingCachedPsLookup(boolean enabled) {
        usingCachedPsLookup = enabled;
        l.info("usingCachedPsLookup: "+usingCachedPsLookup);
    }

    public boolean isUsingCachedPsLookup() {
        return usingCachedPsLookup;
    }

    public void setUsingCachedWdLookup(boolean enabled) {
        usingCachedWdLookup = enabled;
        l.info("usingCachedWdLookup: "+usingCachedWdLookup);
    }

    public boolean isUsingCachedWdLookup() {
        return usingCachedWdLookup;
    }

    public WorkdayInterface getWorkday() { return wd; }
    /**
     * Replaces the Workday client used by lookups, ping and future-job inference.
     */
    public void setWorkday(WorkdayInterface wd) { this.wd = wd; }

    public PeopleSoft getPeopleSoft() { return ps; }
    public void setPeopleSoft(PeopleSoft ps) { this.ps = ps; }

    public DirectoryServer getDirectoryServer() { return ds; }
    public void setDirectoryServer(DirectoryServer ds) { this.ds = ds; }

    public ActiveDirectory getActiveDirectory() { return ad; }
    public void setActiveDirectory(ActiveDirectory ad) { this.ad = ad; }

    public AliasDB getAlias() { return alias; }
    public void setAlias(AliasDB alias) { this.alias = alias; }

    public IdMgtDB getIdm() { return idm; }
    /**
     * Points every IdM-backed helper at this connection, creating each helper if absent. Existing
     * helper instances are kept and rewired, so calling this again switches all of them together.
     * Exceptions propagate; the Config constructor wraps them in BadConfigException.
     */
    public void setIdm(IdMgtDB idm) throws Exception {
        this.idm = idm;
        if (orgDB == null) {
            orgDB = new OrgDB();
        }

        // The OrgDB created or kept here takes its connection settings from the IdMgtDB.
        orgDB.loadPropertiesFromOtherIdmDbConnection(idm);
        if (provMaster == null) {
            provMaster = new ProvisioningMaster();
        }
        provMaster.setIdmDb(idm);
        if (storer == null) {
            storer = new PersonInfoStorer();
        }
        storer.setIdmDb(idm);
        if (overrider == null) {
            overrider = new IdmAttributeOverrideManager();
        }
        overrider.setIdmDb(idm);
        // Also triggers the affiliation factory and the special-case job code tables to load from
        // this IdMgtDB connection.
        Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
        SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
    }

    public ProvisioningMaster getProvMaster() { return provMaster; }
    public OrgDB getOrgDB() {return orgDB;}

    public MitKdcInterface getMitKdc() { return mit; }
    /** Can be used to install an MitKdcMock, e.g. for unit testing */
    public void setMitKdc(MitKdcInterface mit) { this.mit = mit; }
}
