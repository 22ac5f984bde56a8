package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.batch.ProcessWDRefGroups;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Entitlement;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.datastore.SpecialCaseJobTableLoader;
import edu.nornedor.cit.idm.servers.ActiveDirectoryAccountNotFoundException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class fills in some useful logic for the IDM subsystems in respect to
 * keeping them properly synced to one another.
 */
public class IdmDatastoreSyncer {
	
	protected Config config = null;
	
	protected DirectoryServer ds  = null;
	protected IdMgtDB idm = null;
	protected ProvisioningMaster provMaster = null;
	protected ProcessWDRefGroups refGroups = null;
	protected ActiveDirectory ad = null;
	protected boolean ignoreAdAccountNotFoundErrorsDuringSync = false;
    protected String applicationCode = "NewNetID";

	protected final Log l = LogFactory.getLog(getClass());
    public static final String PROP_IGNRORE_MISSING_AD_ACCOUNTS  = "idm.syncer.ignore_missing_ad_accounts";
	
	/**
	 * Runs no init; the datastores stay null until the setters are called.
	 */
	public IdmDatastoreSyncer() {
		
	}
	
	public IdmDatastoreSyncer(String sPropertiesFile) throws Exception {
		this(new Config(sPropertiesFile));
	}
	
	public IdmDatastoreSyncer(Config c) throws Exception {
		this(c.getProperties());
	}
	
	public IdmDatastoreSyncer(Properties p) throws Exception {
		config = new Config(p);
		init();
	}
	
	/**
	 * Only replaces the config; init is not run again, so existing datastores keep their old
	 * settings.
	 */
	public void setProperties(Properties p) {
		config = new Config(p);
	}
	
	public Properties getProperties() {
		return ( config == null ? null : config.getProperties() );
	}
	
	/**
	 * @return the IdMgtDB object used by this instance
	 */
	public IdMgtDB getIdmDbForTestingOnly() {
		return idm;
	}
	
	public ProvisioningMaster getPmForTestingOnly() {
		return provMaster;
	}
	
	public DirectoryServer getDsForTestingOnly() {
		return ds;
	}
	
	public ActiveDirectory getAdForTestingOnly() {
		return ad;
	}
	/**
	 * @param newDs - replace the DirectoryServer object in this instance with newDs
	 * 
	 */
	public void setDs(DirectoryServer newDs) {
		this.ds = newDs;
	}
	
	/**
	 * <p>Sets the IdMgtDB object in this instance to the one passed here as newIdm,
	 * and updates any other objects in this instance that also need access to that
	 * database.
	 * 
	 * @param newIdm - IdMgtDB object to use for all database access in this instance.
	 * @throws Exception
	 */
	public void setIdm(IdMgtDB newIdm) throws Exception {
		this.idm = newIdm;
		
		// use the IdMgtDB's application code when it has one
		String idmAppCodeFromProperties = idm.getApplicationCode();
		if (!(idmAppCodeFromProperties == null || idmAppCodeFromProperties.isEmpty()))
			this.applicationCode = idmAppCodeFromProperties;
		
		// The provisioning master is created lazily and always points at the latest database.
		if (provMaster==null) provMaster = new ProvisioningMaster();
		
		provMaster.setIdmDb(idm);
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
		SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
	}
	
	/**
	 * @param newAd - replace the ActiveDirectory object in this instance with newAd
	 * 
	 */
	public void setAd(ActiveDirectory newAd) {
		this.ad = newAd;
	}
	
	/**
	 * If pi has a primary affiliation but is cleaned up (CS) in the directory, clears the CS status.
	 * If the primary affiliation differs from the directory type and the old directory type does not
	 * take precedence over it (or both are staff types), sets it as pi's directory type.
	 * Only the pi object is updated.
	 * 
	 * @param pi - PersonInfo object to update to the new type
	 * @return boolean: whether CS cleanup tag was removed from the PersonInfo
	 */
	public boolean updateToReflectNewTypeIfNecessaryWithoutDemoting(PersonInfo pi) {
		boolean weUnCleanedUpSomebody = false;
		Affiliation primaryAffil = pi.getPrimaryAffiliation();
		Affiliation oldDirectoryType = pi.getDirectoryType();
		String directoryStatus = pi.get("Directory record status");
		if ( primaryAffil != null && "CS".equals(directoryStatus)) {
			// cleaned up in the directory, but there is an affiliation of record again
			l.warn(pi + " - is cleaned up (CS) in directory, but has a data of record affiliation: " +
					primaryAffil + " - we are un-CSing this person but may need to send him a communication about how" +
							" to set up his mail routing and such.");
			pi.put("Directory record status", "");
			weUnCleanedUpSomebody = true;
		}
		
		boolean needToChangeDirectoryType = false;
		if (primaryAffil != null && !primaryAffil.isSameAs(oldDirectoryType)) {
			boolean oldTypeOverridesNew = false; //same rank means do update
			if ( oldDirectoryType != null && (primaryAffil == null || oldDirectoryType.takesPrecedenceOver(primaryAffil)) )
				oldTypeOverridesNew = true;
			// Two staff types never block each other: the newer primary affiliation always
			// replaces the old one, even when the old one ranks higher.
			if ( oldTypeOverridesNew && (primaryAffil != null && primaryAffil.isStaffType())
					&& oldDirectoryType.isStaffType() ) // but if we have 2 staff types, always get the new one
				oldTypeOverridesNew = false;
			if (!oldTypeOverridesNew) needToChangeDirectoryType = true;
		
			if (needToChangeDirectoryType) {
				l.info(pi + " - as part of sync, changing directory type from " + oldDirectoryType + " to " + primaryAffil);
				pi.setDirectoryType(primaryAffil);
			}
		}
		return weUnCleanedUpSomebody;
	}
	
	/**
	 * Additively syncs the provisioning master, entitlements, directory, AD permits and
	 * workday reference groups for pi, without demoting the directory type or deleting the mailbox.
	 * Sets default mail routing if the record was un-cleaned-up, and removes pi from the
	 * ADFS deny group if pi should have exchange.
	 * 
	 * @param pi
	 * @param netidMakingThisRequest
	 * @throws NotProvisionableException if pi has no netid
	 * @throws Exception
	 */
	public void additiveSyncIdmDataStores(PersonInfo pi, String netidMakingThisRequest) throws NotProvisionableException, Exception {
		l.info(pi + " sync info");
		String netid = pi.getNetid();
		
		if (netid==null || netid.isEmpty()) {
			l.warn(getClass() + ".additiveSyncIdmDataStores():" + " i was invoked with a null netid for: " +
					pi + "; aborting..."
				);
			throw new NotProvisionableException(
					"cannot synchronize record that doesn't have a netid; create first.");
		}
		
		// Runs before any datastore write so the synchronizers receive pi with the updated
		// directory type and the CS status already cleared; the returned flag drives the default
		// mail routing step below.
		boolean unCleanedUp = updateToReflectNewTypeIfNecessaryWithoutDemoting(pi);
		provMaster.synchronizeWithoutDeletingMailbox(pi, netidMakingThisRequest);
		additiveSyncEntitlements(pi, netidMakingThisRequest);
		ds.synchronizeWithoutDemotingDirectoryType(pi, netidMakingThisRequest);
		// A missing AD account aborts the sync unless the ignore flag is set, and init only sets
		// it when the build config is "test".
		try {
			ad.checkAndMaybeAddCentrallyManagedPermits(pi);
		} catch (ActiveDirectoryAccountNotFoundException adnfe) {
			if (!ignoreAdAccountNotFoundErrorsDuringSync) throw adnfe;
			l.warn(pi +	" ignore AD-account-doesnt-exist error in (presumably) un-sync'd test environment: " + adnfe);
		}
		// Reference group failures are logged and swallowed so they never abort the remaining sync
		// steps.
		try {
			String emplid = pi.getEmplid();
			if ( emplid != null && !emplid.isEmpty() ) {
				boolean refGroupsResult = refGroups.updateRefGroupsForEmplidAndNetid(emplid, netid);
				if (refGroupsResult) 
					l.info(pi + "refGroups.updateRefGroupsForEmplid(): " + refGroupsResult);
				else
					l.error(pi + "refGroups.updateRefGroupsForEmplid(): " + refGroupsResult);
			} else {
				l.info(pi + "skipping workday ref groups sync since this person doesn't have an emplid.");
			}
		} catch (Exception e) {
			l.warn(pi +	"failed to update orgMembers or reference groups: " + e, e);
		}
		
		// Default routing is set only for a record that was just un-cleaned-up; any failure here
		// is logged and the sync continues.
		try {
			if (unCleanedUp) {
				DefaultEmailRoutingDecider defaultMailDecider = new DefaultEmailRoutingDecider();
				defaultMailDecider.set(pi);
				if (defaultMailDecider.needToSetDefaultRouting()) {
					List<String> mailDeliveryOptions =
							Arrays.asList(new String[]{defaultMailDecider.getDefaultRouting()});
					l.info(pi +
							"setting default email delivery for un-cleaned-up record: " + mailDeliveryOptions);
		            writeMailRoutingByNetid(netid, mailDeliveryOptions,
		                    "", netidMakingThisRequest, defaultMailDecider.needToSetEntitlementOptin());
				}
			}
		} catch (Exception ex) {
			l.error(pi + 
					"failed to set default mail routing for un-cleaned-up record: " + ex, ex);
		}
		
		// Runs last, so an exception from an earlier step leaves pi in the ADFS deny group.
		checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi);
	}
	
    public void syncEntitlementsWithRemovalAndMailboxDeletion(PersonInfo pi, String netidMakingThisRequest)
            throws NotProvisionableException, Exception {
    	
        String oldExchangeState = pi.get("Provisioning Master exchange state");
        String newExchangeStateShouldBe = pi.calculateExchangeState();
        // The exchange state is written only when it differs from the calculated one.
        if (!newExchangeStateShouldBe.equals(oldExchangeState)) {
            provMaster.writeExchangeStateByNetid(
                    pi.getNetid(), newExchangeStateShouldBe, netidMakingThisRequest);
        } else
            l.debug(pi + "exchange state already correct, not changing: " + oldExchangeState);
        
        String netid = pi.getNetid();
        // Entitlements held but no longer conveyed by the affiliations are removed; the TreeSet
        // keeps them sorted and unique.
        ArrayList<String> doesHave =
                Entitlement.getEntitlementList( idm.lookupEntitlements(netid) );
        Set<String> shouldHave = lookupEntitlementsShouldHave(pi);
        Set<String> needToRemove = new TreeSet<String>();
        for (String checkIt : doesHave) {
            if (!shouldHave.contains(checkIt)) needToRemove.add(checkIt);
        }
        if (needToRemove.size() > 0) {
            l.info(pi + "removing entitlement(s) [" + needToRemove + "]");
            idm.removeEntitlements(netid, new ArrayList<String>(needToRemove));
        }
        
        // replace pi's entitlements with the calculated ones
        pi.put("Cornell Entitlements", "");
        for (String ent : shouldHave)
            pi.addCornellEntitlement(ent);
        
        // drop mail delivery options whose entitlements were removed, and the external
        //   routing if mailforwarding was removed
        boolean mailChanged = false;
        Set<String> newMailDelivery = new TreeSet<String>();
        String oldMailRouting = pi.get("Email Routing");
        // A delivery option is dropped when an entitlement of the same name was removed; for
        // example, removing mailforwarding turns [cmail, mailforwarding] into [cmail] and clears
        // the external routing.
        for (String oldMail : pi.getMailDeliveryOptions()) {
            if (needToRemove.contains(oldMail))
                mailChanged = true;
            else
                newMailDelivery.add(oldMail);
        }
        String newMailRouting = oldMailRouting;
        if (needToRemove.contains("mailforwarding")) {
            newMailRouting = "";
            if (!newMailRouting.equals(oldMailRouting)) mailChanged = true;
        }
        if (mailChanged) {
            // Only written when something actually changed.
            writeMailRoutingByNetid(netid, newMailDelivery, newMailRouting,
                    netidMakingThisRequest, false /* this decides for the user; not the user doing it */
                    );
        }
    } // end syncEntitlementsWithRemovalAndMailboxDeletion()

	/**
	 * uses the affiliations in pi to add any missing entitlements to the database and to pi.
	 * does additive changes only; use syncEntitlementsWithRemovalAndMailboxDeletion() for
	 * removing entitlements no longer conveyed by pi's affiliations.
	 * 
	 * @param pi
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void additiveSyncEntitlements(PersonInfo pi, String netidMakingThisRequest)
			throws NotFoundException, Exception {
		
		String netid = pi.getNetid();
		ArrayList<String> doesHave =
			Entitlement.getEntitlementList( idm.lookupEntitlements(netid) );
		Set<String> shouldHave = lookupEntitlementsShouldHave(pi);
		Set<String> needToAdd = new TreeSet<String>();
		for (String checkIt : shouldHave) {
			if ( !doesHave.contains(checkIt) )
				{ needToAdd.add(checkIt); pi.putDate("Entitlements date", new Date()); }
			
			if ( !pi.getCornellEntitlements().contains(checkIt) )
				{ pi.addCornellEntitlement(checkIt); pi.putDate("Entitlements date", new Date()); }
		}
		if (needToAdd.size() > 0) {
			l.info(pi + "adding (missing) entitlement(s) [" + needToAdd +
					"] conveyed by one of the affiliations [" + pi.getAffiliations() + "]");
			// The full list, existing plus missing, is passed to addEntitlements, not just the new
			// ones.
			doesHave.addAll(needToAdd);
			idm.addEntitlements(netid,doesHave);
		}
	} // end additiveSyncEntitlements()
	
	public Set<String> lookupEntitlementsShouldHave(PersonInfo pi) throws NotFoundException, Exception {
		return pi.getEntitlementsShouldHaveAccordingToAffiliations();
	}

	/**
	 * if pi is in the ADFS deny group but should have the exchange entitlement, removes pi
	 * from that group.
	 * 
	 * @param pi
	 * @throws Exception
	 */
	public void checkForExchangeEntitledButInAdfsDenyGroupAndRemove(PersonInfo pi) throws Exception {
		checkForExchangeEntitledButInAdfsDenyGroupAndRemove(pi, null);
	}
	
	public void checkForExchangeEntitledButInAdfsDenyGroupAndRemove(PersonInfo pi, Affiliation newRole) throws Exception {
		if (pi.isInAdfsDenyDeprovisioningGroup()) {
			boolean shouldHaveExchange = false;
			if (newRole!=null && newRole.getEntitlements().contains("exchange")) {
				shouldHaveExchange = true;
			} else if (lookupEntitlementsShouldHave(pi).contains("exchange")) {
				shouldHaveExchange = true;
			}
			if (shouldHaveExchange) {
				l.info(pi + "Removing from denyADFS group");
				ad.removeFromAdfsDeny(pi.getNetid());
			}
		}
	}

	public void writeNetidAdmHistoryEntry(NetidProvResult info, String netidMakingThisRequest)
        throws Exception {
    	idm.createNetIdHistoryEntry(info, netidMakingThisRequest);
    }
	
    public void writeMailRoutingByNetid(String netid, Collection<String> mailDeliveryOptions,
            Collection<String> externalRouting, String netidMakingThisRequest,
            boolean userDidThisToSelf)
            throws NotFoundException, Exception {
        writeMailRoutingByNetid(netid, mailDeliveryOptions,
                Common.toCommaDelimitedList(externalRouting), 
                netidMakingThisRequest, userDidThisToSelf
                );
    }
    
	public void writeMailRoutingByNetid(String netid, Collection<String> mailDeliveryOptionsArg,
	        String externalRoutingStr, String netidMakingThisRequest, boolean userDidThisToSelf)
            throws NotFoundException, Exception {
	    // The argument is copied because the add and remove calls below would fail on a fixed-size
	    // list such as the Arrays.asList one built in additiveSyncIdmDataStores, and would
	    // otherwise change the caller's collection.
	    List<String> mailDeliveryOptions = new ArrayList<String>(mailDeliveryOptionsArg);
	    	// needs to be ArrayList due to the .add/.remove used below
		ProvisioningRecord pr = provMaster.lookupProvisioningRecordByNetid(netid);
		
		String oldMailRouting = pr.getMailRouting();
		String oldMailPublished = pr.getMailPublished();
		String oldExchangeState = pr.getExchange_state();
		String netidAtCmail = netid + "@cmail.university.example";
		if (this.config != null) {
			if ("test".equals(config.getBuildConfig())) {
				netidAtCmail = netid + "@gmailtest.university.example";
			} else {
				netidAtCmail = netid + "@cmail.university.example";
			}
		}

		if (mailDeliveryOptions.contains("cmail")) {
			// check that cmail in forwarding address if any; if not put there
			if (!externalRoutingStr.contains(netidAtCmail)) {
				if (!externalRoutingStr.isEmpty())
					externalRoutingStr = (externalRoutingStr + ",");
				externalRoutingStr = (externalRoutingStr + netidAtCmail);
			}
		}
		else if (externalRoutingStr.contains(netidAtCmail) && !mailDeliveryOptions.contains("cmail")) {
		// cmail address is in the forwarding address, so add cmail to the delivery options
			mailDeliveryOptions.add("cmail");
		}
		
		// now either way, if there is something forwarding that is not netidAtCmail, set mailforwarding;
		// if not, don't.
		boolean needToSetMaildeliveryToMailforwarding = false;
		// Exact match only. Forwarding to just the cmail address does not count as mailforwarding
		// and leaves the exchange state untouched; a routing string of only spaces and commas
		// counts as empty.
		boolean forwardingOnlyToCmail = externalRoutingStr.equals(netidAtCmail);
		if (
		    externalRoutingStr != null
		    && !externalRoutingStr.replaceAll("[ ,]","").isEmpty()
		    && !forwardingOnlyToCmail
		    ) 
			needToSetMaildeliveryToMailforwarding = true;
		
		if (needToSetMaildeliveryToMailforwarding) {
			if (!mailDeliveryOptions.contains("mailforwarding")) {
				mailDeliveryOptions.add("mailforwarding");
			}
			// Exchange state moves NO to ME when real forwarding exists, and ME to NO when there
			// is no forwarding at all; any other state is kept.
			if ("NO".equals(oldExchangeState))
				pr.setExchange_state("ME");
		} 
		else {
			if (mailDeliveryOptions.contains("mailforwarding")) {
				mailDeliveryOptions.remove("mailforwarding");
			}
			
			if (!forwardingOnlyToCmail
					&& "ME".equals(oldExchangeState)) {
				pr.setExchange_state("NO");
			}
		}
		
		String mailPublished = oldMailPublished;
		if (!oldMailPublished.contains("@")) // no published address yet, so use the default one
			mailPublished = netid + "@campus.example";
		if (mailDeliveryOptions.size() == 0)
			mailPublished = "";
		l.info("writing mail delivery" + " [" + mailDeliveryOptions +
		        "] and ext email routing [" + externalRoutingStr +
				"] (old: " + oldMailRouting +
				") for netid [" + netid +
				"] per request by [" + netidMakingThisRequest + 
			    "]");
		// The directory is written first, then the provisioning record, then the database; an
		// exception from an earlier write leaves the later stores unchanged.
		ds.writeMailAndRoutingAttrs(netid, mailDeliveryOptions, externalRoutingStr, mailPublished, userDidThisToSelf);
		pr.setMailPublished(mailPublished);
		pr.setMailRouting(externalRoutingStr);
		// Opt-in timestamps and the opt-in rows are written only for changes made by the user,
		// never for automatic syncs.
		if (userDidThisToSelf) {
		    pr.setMailrouting_dt(new Date());
		    pr.setEntitlements_optin_dt(new Date());
		}
		
		provMaster.writeProvisioningRecord(pr, netidMakingThisRequest);
		idm.writeMailDelivery(netid, mailDeliveryOptions);
		if(userDidThisToSelf)
		    idm.writeEmailRelatedEntitlementsOptin(netid, mailDeliveryOptions);
	}
	
    public void writeEmailRelatedEntitlements(String netid,
            Collection<String> emailRelatedEntitlements)
            throws NotFoundException, Exception {
        List<Entitlement> oldEntitlements = idm.lookupEntitlements(netid);
        
        // Email-related entitlements are replaced by the given ones while all others are kept; for
        // example, old {a, mailX} plus new {mailY} gives {a, mailY} when only mailX is email
        // related.
        Set<String> entitlementsToWrite = new TreeSet<String>(emailRelatedEntitlements);
        for (Entitlement checkIt : oldEntitlements) {
            if (!checkIt.isEmailRelated())
                entitlementsToWrite.add(checkIt.getEntitlement());
        }
        idm.writeEntitlements(netid, entitlementsToWrite);
        ds.writeEntitlements(netid,entitlementsToWrite);
    }

    /**
     * marks the activated_dt in provisioningMaster for the user with netid netid, with
     * the current date time; also logs the activation and writes the activation date
     * to the directory.
     * 
     * @param netid
     * @param seqQuestionsSet
     * @param activationMethod
     * @throws NotFoundException
     * @throws Exception
     */
    public void logNetidActivation(String netid, boolean seqQuestionsSet, IdMgtDB.NetidActivationMethod activationMethod)
            throws NotFoundException, Exception {
        l.info("logging netid activation for netid [" + netid +
                "] (seqQuestionsSet:" + seqQuestionsSet + ")" +
                " (method:" + activationMethod + ")");
        // One Date is shared so the provisioning record and the directory get the same activation
        // time.
        Date d = new Date();
        ProvisioningRecord pr = provMaster.lookupProvisioningRecordByNetid(netid);
        pr.setActivated_dt(d);
        // The activating netid itself is recorded as the requester.
        provMaster.writeProvisioningRecord(pr, netid);
        idm.createNetIdActivationLogEntry(netid, seqQuestionsSet, activationMethod);
        ds.writeActivatedDtByNetid(netid, d);
    }
    
	/**
	 * writes the directory type newAffil for netid to the directory and to the
	 * provisioning record.
	 *
	 * @param netid
	 * @param newAffil
	 * @param netidMakingThisRequest
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void writeDirectoryTypeByNetid(String netid,
			Affiliation newAffil, String netidMakingThisRequest)
			throws NotFoundException, Exception {
		l.info("writing affiliation" + " [" + newAffil + "] for netid [" + netid +
				"] per request by [" + netidMakingThisRequest + "]");
		
		// The provisioning record is read before the directory is changed; both stores are then
		// written with the same type and primary affiliation.
		ProvisioningRecord pr = provMaster.lookupProvisioningRecordByNetid(netid);
		ds.writeDirectoryTypeByNetid(netid,newAffil,netidMakingThisRequest);
		
		pr.setDir_type(newAffil.getType()); // this makes the pr values in provisioning master match the values in the directory
		pr.setDir_primary_aff(newAffil.getCornellEduPrimaryAffiliation());
		provMaster.writeProvisioningRecord(pr,netidMakingThisRequest);
	}

	/**
	 * cleans up the directory record, clears the directory type and primary affiliation
	 * in the provisioning record and sets its dir record status to "CS" (cleaned up).
	 *
	 * @param netid
	 * @param netidMakingThisRequest
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void setCleanupStatusByNetid(String netid, String netidMakingThisRequest)
			throws NotFoundException, Exception {
		l.info("setting cleaned-up status" + " for netid [" + netid +
				"] per request by [" + netidMakingThisRequest + "]");
		
		ProvisioningRecord pr = provMaster.lookupProvisioningRecordByNetid(netid);
		ds.cleanUpRecordByNetid(netid, netidMakingThisRequest);
		pr.setDir_type("");
		pr.setDir_primary_aff("");
		pr.setDirRecordStatus("CS"); // cleaned-up status
		provMaster.writeProvisioningRecord(pr,netidMakingThisRequest);
	}

	/**
	 * clears the mail delivery options, the external mail routing and the email-related
	 * entitlement opt-ins for netid; used during clean-up.
	 * 
	 * @param netid
	 * @param netidMakingThisRequest
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void removeMailRoutingByNetid(String netid, String netidMakingThisRequest)
			throws NotFoundException, Exception {
		// An empty option list clears the published address too; userDidThisToSelf is false, so
		// the opt-ins are cleared explicitly on the next line.
		writeMailRoutingByNetid(netid, new ArrayList(), "", netidMakingThisRequest, false);
		idm.writeEmailRelatedEntitlementsOptin(netid, new ArrayList<>());
	}

	/**
	 * Removes affilToRemove from pi and from the database, syncs entitlements and the other
	 * datastores, removes AD permits no longer needed, and then either cleans up the directory
	 * record (no affiliation left) or updates the directory type to the new primary affiliation.
	 *
	 * @param pi - PersonInfo to remove a role from
	 * @param affilToRemove - affiliation being removed
	 * @param netidMakingThisRequest
	 * @throws Exception
	 */
	public void removeAffiliation(PersonInfo pi, Affiliation affilToRemove, String netidMakingThisRequest) throws Exception {
		// oldType is read before the directory type is reset, so it still holds the pre-removal
		// type used for the comparison below; dataOfRecordType is read after
		// the removal.
		pi.removeAffiliation(affilToRemove);
		Affiliation dataOfRecordType = pi.getPrimaryAffiliation();
		Affiliation oldType = pi.getDirectoryType();
		String dirRecordStatus = pi.get("Directory record status");
		// If the removed affiliation was the directory type, it is replaced with the new primary
		// (possibly null) so the non-demoting sync below does not keep the removed type.
		if (affilToRemove.isSameAs(oldType))
		    pi.setDirectoryType(pi.getPrimaryAffiliation());
		
		idm.removeAffiliation(pi.getNetid(), affilToRemove);
		
		// Removal runs before the additive sync so entitlements and mail options no longer
		// conveyed are dropped before the remaining ones are re-added.
		syncEntitlementsWithRemovalAndMailboxDeletion(pi, netidMakingThisRequest);
		
		additiveSyncIdmDataStores(pi, netidMakingThisRequest); //update per the new max rank affil
		
		// removes the permits of the removed affiliation unless the remaining roles need them
		ad.removePermitsForRoleUnlessExistingRolesNeedThem(pi, affilToRemove, netidMakingThisRequest);
		
		// update or clear directory type, setting it to pi's new highest-ranking affiliation type
		//   or cleaning it up
		if (dataOfRecordType == null) {
			boolean alreadyCleanedUp = "CS".equals(dirRecordStatus);
			if (oldType==null && alreadyCleanedUp) // oldType and dataOfRecordType null -> there was previous cleanup
				l.debug(pi + "already cleaned up, skipping");
			else {
				l.info(pi + "cleaning up in directory; for posterity, mailRoutingAddress was: " +
						pi.get("Email Routing") + "; mailDelivery was: " +
				        pi.getMailDeliveryOptions());
				// Cleanup status is written first, then mail routing and opt-ins are cleared.
				setCleanupStatusByNetid(pi.getNetid(), netidMakingThisRequest);
				removeMailRoutingByNetid(pi.getNetid(), netidMakingThisRequest);
			}
		}
		else if (!dataOfRecordType.isSameAs(oldType)) {
			writeDirectoryTypeByNetid(pi.getNetid(), dataOfRecordType, netidMakingThisRequest);
		}
		else
			l.debug(pi + "directory type already correct, not changing: " + oldType);
	} // removeAffiliation()
	
	/**
	 * deletes the directory entry and the provisioning record associated with netid.
	 * 
	 * @param netid
	 * @param netidMakingThisRequest
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void deleteDirectoryRecordByNetid(String netid, String netidMakingThisRequest)
			throws NotFoundException, Exception {
		l.info("deleting directory record for netid [" + netid +
				"] per request by [" + netidMakingThisRequest + "]");
		// make sure there is a provisioning record before deleting anything
		provMaster.lookupProvisioningRecordByNetid(netid);
		
		ds.deleteEntryNetId(netid);
		provMaster.deleteByNetid(netid, netidMakingThisRequest);
	}
	
    /**
     * Order matters: reference groups must init and be valid before AD and the database come from
     * them, and setIdm also creates the provisioning master. Any failure throws, so a constructed
     * instance has every datastore set.
     */
    protected void init() throws Exception {
    	
    	setDs(new DirectoryServer(config));
    	
    	refGroups = new ProcessWDRefGroups();
    	refGroups.setProperties(config.getProperties());
    	if ( refGroups.init() && refGroups.isValid() ) {
    		ad = refGroups.getActiveDirectory();
    		setIdm(refGroups.getIdmDb());
    		
    		// Ignoring missing AD accounts is only allowed in the "test" build; any other build
    		// config is rejected as bad configuration.
    		if ( config.getOptionalBooleanPropertyWithDefault(PROP_IGNRORE_MISSING_AD_ACCOUNTS,false) ) {
    			if (!"test".equals(config.getBuildConfig())) {
    				throw new BadConfigException("build config was not test, yet " + PROP_IGNRORE_MISSING_AD_ACCOUNTS +
    						" was set! aborting...");
    			}
    			else {
    				l.warn("Test mode, setting ignoreAdAccountNotFoundErrorsDuringSync true");
    				ignoreAdAccountNotFoundErrorsDuringSync = true;
    			}
    		}
    	} else
    		throw new Exception("ProcessWDRefGroups reports false, aborting...");
    }

    /**
     * Connects in a fixed order; if one throws, the later ones are not attempted.
     */
    public void persistentConnect() throws Exception {
    	idm.persistentConnect();
    	ds.persistentConnect();
    	provMaster.persistentConnect();
    	refGroups.persistentConnect();
    	ad.persistentConnect();
    }
    
    public void persistentClose() {
    	idm.persistentClose();
    	ds.persistentClose();
    	provMaster.persistentClose();
    	refGroups.persistentClose();
    	ad.persistentClose();
    }
    
    /**
     * pings each datastore, checks that the reference groups are valid, and returns the
     * sum of the ping results
     * 
     * @return
     * @throws Exception
     */
    public int ping() throws Exception {
    	int iIdm = idm.ping();
    	l.info("IdM Db is alive: " + iIdm);
    	int iDs = ds.ping();
    	l.info("Ds is alive: " + iDs);
    	int iProvMaster = provMaster.ping();
    	l.info("Provisioning Master is alive: " +
    			iProvMaster);
		// Invalid reference groups throw here instead of adding to the sum.
		if ( !refGroups.isValid() )
			throw new Exception("refGroups.isValid(): reports false!");
    	int iAd = ad.ping();
    	l.info("Active Directory is alive: " + iAd);
    	// The sum of the four ping results.
    	return iIdm+iDs+iProvMaster+iAd;
    }
    
    /**
     * Requires idm and provMaster to be set, so call it only after init or setIdm.
     */
    public void setApplicationCode(String code) {
        this.applicationCode = code;
        this.idm.setApplicationCode(this.applicationCode);
        this.provMaster.setApplicationCode(this.applicationCode);
    }
    
    public String getApplicationCode() {
        return this.applicationCode;
    }

}
