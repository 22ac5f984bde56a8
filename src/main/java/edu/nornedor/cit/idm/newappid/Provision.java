package edu.nornedor.cit.idm.newappid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Provision people with an ApplicantID.

public class Provision extends Servers {
	private final Log			l = LogFactory.getLog(this.getClass());
	/**
	 * Stays null until setApplidPrefix is called. provisionAppId refuses to run while it is unset.
	 */
	private String 				applidPrefix = null;
	
	// Constructor
	public Provision(String sPropertiesFile) throws BadConfigException {
		super(sPropertiesFile);
	}
	
	// Returns ArrayList of EmpIds of people who need an ApplicantID.
	public ArrayList<String> lookupAllAppIdsForProvisioning() throws Exception {
		ArrayList<String> alEmpId = ps.lookupNewApplicantListSp();
		
		return alEmpId;
	}
	
	// whether empid is already in admss
	public boolean isInAdmss(String sEmpId) throws Exception {
		// More than one Admss record also counts as present. Only NotFoundException gives false,
		// and any other failure propagates.
		boolean bReturn = false;
		
		try {
			adm.lookupAppIdByEmpId(sEmpId);
			bReturn = true;
		}
		catch (NotFoundException e) {
			
		}
		catch (MultipleRecordsException mre) {
			bReturn = true;
		}
		
		return bReturn;
	}
	
	// Inserts ApplicantID into each directory server by EmpID.
	public NewAppIdInfo provisionAppId(String sEmpId, String sNetIdMakingThisRequest, boolean bTestMode, String sTestEmailAddress) throws Exception {		
		String	sSubject = "Example College ApplicantID Created";
		String	sReturnAddr = "applicantid-distribution@college.example";
		
		if (applidPrefix == null) {
			throw new Exception("Internal error. (Applid prefix unset.)");
		}

		boolean		bAppIdAlreadyExistsInPs = false;
		String		sNetIdAlias = "";
		String		sAppId = "";
		NewAppIdInfo nai = new NewAppIdInfo();
		
		l.info("Starting: " + sEmpId);

		// check alias
		boolean bNetIdAlreadyExistsInAlias = false;
		try {
			// Only AliasNotFoundException is absorbed. Any other lookup failure aborts
			// provisioning before anything is written.
			sNetIdAlias = al.lookupNetIdByEmpIdEnabled(sEmpId);
			bNetIdAlreadyExistsInAlias = true;
		}
		catch (AliasNotFoundException e) {
			// not in alias; an entry is created below
		}


		// PSOFT: Check business rule for email or postal addresses
		PersonInfo si = ps.lookupInfoAppIdByEmpId(sEmpId);
		Name name = si.getName();
		// The name must support a NetId only when a new alias entry will be created from it.
		if (! bNetIdAlreadyExistsInAlias) {
			name.assertCanMakeNetidFromName();
		}
		l.info(sEmpId + " Name: " + name.getFullName());
		// get postal address, if any
		boolean bHasPostal = false;
		Address postal = null;
		// Only the first address and the first email address are considered.
		if (si.getAddresses().size() > 0) {
			postal = si.getAddresses().get(0);
		}
		if (postal != null && postal.isValid()) {
			bHasPostal = true;
		}
		// get email address, if any
		boolean bHasEmail = false;
		String sEmailAddr = null;
		if (si.getEmails().size() > 0) {
			sEmailAddr = ((EmailAddress)si.getEmails().get(0)).get("Email");
		}
		if (isEmailAddrValid(sEmailAddr)) {
			bHasEmail = true;
			l.info(sEmpId + " Email: " + sEmailAddr);
		}
		// Needs at least one contact route. Throwing here happens before any store is changed.
		if (bHasEmail || bHasPostal) {
			// is valid
		}
		else {
			throw new Exception("Not provisioned. No Valid email or postal address. EmpID: " + sEmpId);
		}
		

		// PSOFT: Handle previously existing ApplicantID which is no good
		sAppId = si.getApplid();
		// An existing AppID with the current prefix but no alias entry is not kept. A new AppID is
		// built from the new alias below.
		if (sAppId.length() > 0) {
			if (sAppId.startsWith(applidPrefix)) {
				// ApplicantID exists in PS. Do NetIds match in PS, Alias?
				if (bNetIdAlreadyExistsInAlias) {
					// Get NetId from Alias to create AppId
					String sAppIdCompare = applidPrefix + sNetIdAlias;
					// Case-insensitive comparison with prefix plus alias NetId, e.g. "abc-" +
					// "xy12" must equal "ABC-XY12" ignoring case.
					if (sAppId.equalsIgnoreCase(sAppIdCompare)) {
						// AppIds match
						bAppIdAlreadyExistsInPs = true;
						
						// check ps ext sys netid, if any.
						String sNetIdFromPs = si.getNetid();
						// An empty NetId in PeopleSoft skips the check. Only a differing non-empty
						// one aborts.
						if (sNetIdFromPs.length() > 0) {
							if (! sNetIdFromPs.equalsIgnoreCase(sNetIdAlias)) {
								throw new Exception(sEmpId + " " + "Existing Ps Ext Sys NetId: " + sNetIdFromPs + ", but AliasDB says : " + sNetIdAlias);
							}
						}
					}
					else {
						// existing AppID does not match the AliasDB NetId
						throw new Exception(sEmpId + " " + "Existing AppID: " + sAppId + ", but AliasDB says : " + sNetIdAlias);
					}
				}
				else {
					// no alias entry to compare against
				}
			}
			else {
				// Existing AppID has an old prefix; remove it from PS.
				l.info(sEmpId + " Existing AppID: " + sAppId + ", but it is old");
				// The stale AppID is removed and a new one is built from scratch below.
				ps.deleteAppIdFromExtSysTable(sEmpId, sAppId);

				// Fall thru to create stuff from scratch.
			}
		}
		


		
		// AliasDB: Create new Alias if one doesn't exist
		if (! bNetIdAlreadyExistsInAlias) {
			// Create new alias entry
			sNetIdAlias = al.createEntryNetId(si, sNetIdMakingThisRequest);
			
			l.info(sEmpId + " " + sNetIdAlias + " New AliasDB");
		}
		else {
			l.info(sEmpId + " " + sNetIdAlias + " AliasDB exists");
		}


		
		// PSOFT: Create new AppId if one doesn't exist
		if (! bAppIdAlreadyExistsInPs) {
			// Write AppId to person info
			sAppId = applidPrefix + sNetIdAlias;
			// Must be set before the Directory Server entry is created from this same PersonInfo.
			si.put("Applid",  sAppId);
			
			l.info(sEmpId + " " + sAppId + " New AppID");
		}
		else {
			l.info(sEmpId + " " + sAppId + " AppID exists");
		}


		
		// IDM: Create IDM entry if one does not exist
		try {
			// test for it
			boolean bAppIdMapEntryOk = false;
			// Only NotFoundException leads to creation. Other lookup failures propagate.
			AppIdMapInfo ami = idm.lookupAppIdMapInfoByAppId(sAppId);

			l.info(sEmpId + " " + sAppId + " Existing AppID Map");
			
			String sAmiEmpId = ami.getEmpId();
			String sAmiAppId = ami.getAppId();
			String sAmiNetId = ami.getNetId();

			// is the data valid ?
			if (sAmiEmpId.equalsIgnoreCase(sEmpId) && sAmiAppId.equalsIgnoreCase(sAppId)) {
				if (sAmiNetId.equalsIgnoreCase(sNetIdAlias)) {
					bAppIdMapEntryOk = true;
				}
			}
			
			if (! bAppIdMapEntryOk) {
				throw new Exception("Existing AppID Map is invalid: " + sAppId);
			}
		}
		catch (NotFoundException nfe) {
			// The last argument is true when the alias entry was created in this run.
			idm.createAppIdMapEntry(sAppId, sEmpId, sNetIdAlias, ! bNetIdAlreadyExistsInAlias);
			
			l.info(sEmpId + " " + sAppId + " New AppID Map");
		}



		
		// DS: Create new DS record if one does not exist
		boolean bExists = ds.entryExistAppId(sAppId);
		if (! bExists) {
			ds.createEntryApplicant(si);
			
			l.info(sEmpId + " " + sAppId + " New Ds");
		}
		else {
			l.info(sEmpId + " " + sAppId + " Existing Ds");
		}

		
		
		// AD: Create new AD entry and assign permit
		bExists = ad.accountExist(sAppId);
		if (! bExists) {
			ad.createEntryAppId(sAppId, name.get("First"), name.get("Last"));
			
			l.info(sEmpId + " " + sAppId + " New AD");
		}
		else {
			l.info(sEmpId + " " + sAppId + " Existing AD");
		}
		
		// The permit is assigned whether the AD account is new or already existed.
		ad.addNetIdToPermit(sAppId, "cu.applicant");
		
		l.info(sEmpId + " " + sAppId + " Assign cu.applicant");



		
		// AC : Create new activation code
		ActivationCodeInfo aci = ac.createEntry(sAppId, 720);
		String sAc = aci.getActivationCode();		
		String sExpiration = aci.getExpireTsAsString();
		
		l.info(sEmpId + " " + sAppId + " New Ac");
		
		
		
		// Insert record into AppId History
		idm.createAppIdHistoryEntry(sAppId, sEmpId, sEmailAddr, sNetIdMakingThisRequest);
		
		l.info(sEmpId + " " + sAppId + " Insert AppID History");



		
		// Write ApplicantID into Admss
		int iUpdated = adm.writeAppIdByEmpId(sAppId, sEmpId);
		
		l.info(sEmpId + " " + sAppId + " Admss: " + iUpdated + " Records Updated");
		
		
		
		
		// PSOFT: Add AppId to external system table
		if (! bAppIdAlreadyExistsInPs) {
			ps.addAppIdToExtSysTable(sEmpId, sAppId);

			l.info(sEmpId + " " + sAppId + " Add to Ps ext sys table");
		}
		else {
			l.info(sEmpId + " " + sAppId + " already in PS Ext table");
		}
		

		// Send email, up to three attempts
		if (bHasEmail) {
			String sSmptHost = c.getSmtpHost();
			int iRetry = 1;
			// Up to three attempts. The first two failures are logged at debug level and the third
			// throws with the EmpId and AppId. All stores have already been written by this point.
			while (iRetry < 4) {
				try {
					Email em = new Email(sSmptHost, false);
					em.setTestEmailAdress(sTestEmailAddress);
					em.setSendAllEmailToTestEmailAddress(bTestMode);

					Messages msgs = new Messages();
					String sMsg = msgs.getEmailMessageAppId(sAppId, name.get("First"), sAc, sExpiration, bTestMode);
					em.sendEmail(sEmailAddr, sSubject, sMsg, sReturnAddr);
					break;
				}
				catch (Exception e) {
					if (iRetry > 2) {
						String sErrorMsg = sEmpId + ", " + sAppId + ", Exception message: " + e.getMessage();
						throw new Exception(sErrorMsg);
					}
					else {
						l.debug("Retry sending email to " + sEmailAddr);
					}
					iRetry++;
				}
			}
			
			// Reached only after a successful send, because the third failure throws.
			l.info(sEmpId + " " + sAppId + " Sent email to: " + sEmailAddr);
		}
		
		
		
		// Write results into info object and return it
		nai.setPersonInfo(si);
		nai.setAci(aci);
		nai.setEmailEnabled(bHasEmail);
		
		
		
		return nai;
	}
	
	
	
	
	
	
	
	
	
	// Get best email address for this person.
	public String getEmailAddress(String sEmpId) throws Exception {
		// Order: Admin, Home, Preferred
		String[] saType = {"ADML", "HOME", "PREF"};
		
		boolean					bGotOne = false;
		String					sEmailAddr = "";
		// Preference order is admin, then home, then preferred. The first type with a valid
		// address wins, and NotFoundException is thrown if none match.
		PersonInfo				alPse = ps.lookupEmailAddrsByEmpId(sEmpId);
		
		for (int i = 0; i < saType.length; i++) {
			try {
				sEmailAddr = getEmailByType(alPse, saType[i]);
				bGotOne = true;
				break;
			}
			catch (NotFoundException e) {
				// get next
			}
		}
		
		if (! bGotOne) {
			throw new NotFoundException("No email address found");
		}
		
		return sEmailAddr;
	}
	
	
	// get valid email address of given type.
	private String getEmailByType(PersonInfo alPse, String sType) throws Exception {
		boolean				bGotIt = false;
		String				sEmail = "";
		String				sItType = "";

		Iterator<EmailAddress> iter = alPse.getEmails().iterator();
		while (iter.hasNext()) {
			EmailAddress pse = iter.next();
			sItType = pse.get("Type");
			
			// The type match ignores case. Within a type, the first valid entry is used.
			if (sItType.equalsIgnoreCase(sType) && pse.isValid()) {
				sEmail = pse.get("Email");
				bGotIt = true;
				break;
			}
		}
		
		if (! bGotIt) {
			throw new NotFoundException(sType + " not found");
		}
		
		return sEmail;
	}
	
	
	// Returns true if email address is valid.
	public boolean isEmailAddrValid(String sAddr) {
		boolean bReturn = false;
		
		if (sAddr != null) {
			int iLen = sAddr.length();
			if (iLen > 5 && iLen < 59) {
				if (sAddr.contains("@")) {
					if (sAddr.contains(".")) {
						bReturn = true;
					}
				}
			}
		}
		
		return bReturn;
	}
	
	// Getters for testing
	public PeopleSoft getPsForTestingPurposes() {
		return ps;
	}
	public ActivationCodeDB getAcForTestingPurposes() {
		return ac;
	}
	
	public AliasDB getAlias() {
		return al;
	}
	
	
	// Sets the applid prefix, appending '-' if missing
	public void setApplidPrefix(String s) {
		// A null argument throws at endsWith. "abc" becomes "abc-", while "abc-" is kept as is.
		this.applidPrefix = s;
		
		if (! applidPrefix.endsWith("-")) {
			applidPrefix = applidPrefix + "-";
		}
		
		l.info("set applid prefix: " + applidPrefix);
	}
	
	public String getApplidPrefix() {
		return applidPrefix;
	}
}
