package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.datastore.HousingDB;
import edu.nornedor.cit.idm.datastore.HousingDBInterface;
import edu.nornedor.cit.idm.datastore.HousingDBMock;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.Properties;
import java.util.UUID;

/***************************************************************************************************
 * This class contains methods specific to provisioning students: besides the<br>
 * skeletal netid it decides how the student is notified and records the<br>
 * housing entry for new netids.
 *
 */
public class StudentProvisioner extends Provisioner {

	/**
	 * This is a mock when useMockServers is set, and otherwise the real database configured from
	 * the housing properties.
	 */
	protected HousingDBInterface hs;
	protected boolean disableShibMethod = false;
	
    public StudentProvisioner(String sPropertiesFile) throws Exception {
        this(new Config(sPropertiesFile));
    }

    public StudentProvisioner(Config conf) throws Exception {
        this(conf.getProperties());
    }

	public StudentProvisioner(Properties props) throws Exception {
		super(props);

		if(useMockServers){
			hs = new HousingDBMock();
		} else {
			hs = new HousingDB();
			hs.setUrl(config.getHousingUrl());
			hs.setUser(config.getHousingAdminId());
			hs.setPassword(config.getHousingAdminPwd());
			hs.setTable(config.getHousingTable());
		}
		
		// A missing property means false. A value Config.stringToBool rejects aborts construction
		// instead of falling back to the default.
		String disableProp = "idm.student_prov.disable_shib_prov";
		if(props.containsKey(disableProp)){
			try {
				disableShibMethod = Config.stringToBool((String)props.get(disableProp));
				l.info("property [" + disableProp + "] set to: " + disableShibMethod);
			} catch (Exception e) {
				throw new Exception("failed to convert key [" + disableProp + "] to a boolean; string value " + 
						"was [" + props.get(disableProp) + "] -- " + e);
			} 
		} else {
			disableShibMethod = false;
			l.info("property [" + disableProp + "] is missing, defaulting to: " + disableShibMethod);
		}
		

	}
	
	/**
	 * In addition to the parent's connections, connects the housing database.
	 * @throws Exception
	 */
	@Override
	public void persistentConnect() throws Exception {
		// The parent connects first; if it throws, the housing database is never connected.
		super.persistentConnect();

		hs.persistentConnect();
	}
	
	/**
	 * Closes the parent's connections and the housing database connection.
	 */
	@Override
	public void persistentClose(){
		super.persistentClose();
		hs.persistentClose();
	}


	/**
	 * This workflow concludes provisioning a student. If this is a new<br>
	 * netid, then a skeletal netid is created. Regardless, notification<br>
	 * information are determined and the records are created.
	 * @param sNetIdMakingThisRequest netid of the requester
	 */
	public NewNetIdInfo provisionStudent(PersonInfo pi,
			 String sTerm,
			 String sNetIdMakingThisRequest) throws Exception {

		String sNetId = null;
		String sAppId = null; //student's applicant id, if applicable

		// Stays "student" when the person has no primary affiliation.
		String sDsType = "student"; //directory type for notification purposes

		boolean bNewNetId = false; //if new then create skeletal netid

		//directory type for the skeletal netid if required:
		Affiliation studentAffil = Affiliation.getAffiliationFactory().
				createFromDirectoryType("student");

		String sEmpId = pi.getEmplid();
		Name  name = pi.getName();
		
		Affiliation primAffil = pi.getPrimaryAffiliation();
		if (primAffil != null)
			sDsType = primAffil.getType();

		// This runs before anything is written, so a name that cannot make a netid aborts with
		// nothing created.
		name.assertCanMakeNetidFromName();

		l.info( sEmpId + " Name: " + name.getFullName() );
		// This must be read before provisionSkeletalNetid and the later pi.put("Netid"), which
		// fill in the netid. The flag decides whether a housing entry is made.
		if (pi.getNetid().isEmpty())
			bNewNetId = true;

		sAppId = pi.getApplid();

		if (sAppId.length() > 0)
			l.info( sEmpId + " AppID: " + sAppId );

		ShibNetidActivationInfo shibInfo = null;
		
		if (disableShibMethod != true){
			try {
				// A NotFoundException leaves shibInfo null, which keeps the decider from choosing
				// SHIB.
				shibInfo = idm.lookupShibNetidActivtionInfoFromPeoplesoft(pi, sTerm);
			} catch (NotFoundException ex) {
				//no shib info available
			}
		} else {
			l.debug(pi +
					"disableShibMethod is true, skipping shib check...");
		}
		
		//calculate how to notify:
		StudentProvisioningNotificationDecider notifDecider = new StudentProvisioningNotificationDecider();
		notifDecider.set(pi, shibInfo);
		l.info(notifDecider);
		// The method is taken once, before any netid exists or is stored in pi. isApplidEnabled
		// only accepts a person whose netid is still empty.
		StudentProvisioningNotificationDecider.Method notificationMethod = notifDecider.getActivationMethod();
		// Aborting here, before provisionSkeletalNetid, means a student with no usable channel
		// gets no netid and no records at all.
		if(notificationMethod == null){
			throw new Exception(pi +
				" (" + pi.getAcadCollege() + ") " +
				"Needs activation code, but no notification method, aborting!");			
		}
		
		NetidProvResult result = provisionSkeletalNetid(pi, studentAffil, sNetIdMakingThisRequest);
		sNetId = result.getNetid();
		pi.put("Netid", sNetId);	
				
		result.setAcadCareer(pi.get("Academic Career"));
		result.setAcadPlan(pi.get("Academic Plan"));
		result.setAcadProg(pi.get("Academic Program"));
	 		
		NewNetIdInfo ni = new NewNetIdInfo();

		ActivationCodeInfo aci = null;
		String sEmailAddr = null;
		String sAdTx = null;
		Address postal =  null;
		
		//set up activation code if required:
		if(notifDecider.needsActivationCode()){
			aci = ac.createEntry(sNetId, studentAffil);
			l.info(pi + " New activation code created");
			result.setNewActivationCode(true);
		} else {
			l.info(pi + " No AC created.");
		}
		
		//notify:
		switch (notificationMethod){
		case UNNECESSARY: { //nothing to do, they're employees
			break;
		} case SHIB: {
			sEmailAddr = pi.getAdmissionsNetidAcEmail().get("Email");
			// shibInfo cannot be null here, because the decider only picks SHIB when it was given
			// shib info.
			shibInfo.setNetid(sNetId);
			idm.enableForShibNetidActivation(
					sNetId, sEmpId, shibInfo.getExternalId(), shibInfo.getVendor(), sTerm
			);
			ni.setShibEnabled(true);
			ni.setShibIdp(shibInfo.getVendor());
			l.info(pi + "enabled for shib activation: " + shibInfo);
			result.setEmailSent(true);
			break;
		} case SMS: {
			//pick phone and email from the admissions data:
			sEmailAddr = pi.getAdmissionsNetidAcEmail().get("Email");
			sAdTx = pi.getAdmissionsNetidAcTxtPhone().getNumberWithCountryCode();
			// Generate UUID
			UUID uuidRockOn = UUID.randomUUID();
			// The random UUID is both the Tm key and the value handed back through ni.setUuid,
			// which links the two.
			String sUuid = uuidRockOn.toString();
			//Insert Tm record:
			tm.createEntry(sNetId, sUuid, "ADTX");
			ni.setUuid(sUuid);
			result.setProvForTm(true);
			l.info(pi + "New entry in Tm Db: " + sUuid);
			result.setEmailSent(true);
			break;
		} case POSTAL: {
			postal = pi.getAdmissionsNetidAcPostal();
			// Postal delivery can still carry an email; emailSent is set only when an address
			// exists.
			if(notifDecider.isEmailEnabled()){
				sEmailAddr = pi.getAdmissionsNetidAcEmail().get("Email");
				result.setEmailSent(true);
			}
			break;
		} case APPLICANTID: {
			sEmailAddr = pi.getAdmissionsNetidAcEmail().get("Email");
			//Insert Idm.applid record
			idm.enableForApplidNetidActivation(sNetId, sEmpId, pi.getApplid(), sTerm);
			
			ni.setDeliverAcViaApplidEnabled(true);
			result.setEmailSent(true);
			break;
		} default: { //somehow got past above check:
			throw new Exception(pi + "unrecognized notification method in switch " +
					"(" + notificationMethod + ").");
		}
		}
		result.setAddress(postal);
		result.setAdtx(sAdTx);
		result.setBatch(true);
		result.setEmailAddress(sEmailAddr);
		result.setEmplid(sEmpId);
		result.setNetid(sNetId);
		result.setPrimaryAffiliation(pi.getPrimaryAffiliation());
		result.setTerm(sTerm);
		result.setActionCode(result.getActionCode());
		result.setUserNetid("newnetid");
		// Insert NADM history
		idm.createNetIdHistoryEntry(result,"newnetid");
		l.info(pi + "Insert Nadm History");
	
		//update refrencing business records:
		if (sAppId.length() > 0)
		{
			int iRecordsUpdated = idm.updateAppIdMapByNetId(sNetId);
			l.info(pi + "Applid_map: " + iRecordsUpdated + " record(s) udpated.");
		}

		//housing entry only if new netid:
		if(bNewNetId){
			hs.createHousingEntry(sEmpId, sNetId);
			l.info(pi + "Insert into housing DB");
		}
	
		// Insert EmpID for Term record:
		idm.createEmpIdProvForTermEntry(sEmpId, sTerm, sNetId);
		l.info(pi + "Insert EmpID for term");

		// "notify" NewNetID by returning a NewNetIdInfo object
		ni.setNewNetId(bNewNetId);
		ni.setDsType(sDsType);
		// This is not taken from the chosen method: it is true for every non-employee, whatever
		// the channel.
		ni.setNotify(notifDecider.needsActivationAndNotification());
		ni.setActivationCodeInfo(aci);
		ni.setTmEnabled(notifDecider.isAdtxEnabled());
		ni.setEmailEnabled(notifDecider.isEmailEnabled());
		ni.setEmailAddr(sEmailAddr);
		ni.setPersonInfo(pi);

		return ni;
	}



	/**
	 * @param sNetId Id of netid in question
	 */
	public NewNetIdInfo  lookupPostalOverrideInfo(String sNetId) throws Exception {

		NewNetIdInfo nni = new NewNetIdInfo();

		// Lookup common student info
		PersonInfo si = lookup.lookupPersonInfoByNetid(sNetId);

		//create a new activation code
		ActivationCodeInfo aci = ac.createEntry(sNetId, 2160);
 
 		// Stays empty when the person has no directory type.
 		String dirType = "";
		Affiliation affilDirType = si.getDirectoryType();
		if (affilDirType != null)
			dirType = affilDirType.getType();

		nni.setPersonInfo(si);
		nni.setActivationCodeInfo(aci);
  		nni.setDsType(dirType);

		return nni;
	}

	@Override
	public int ping() throws Exception {
		int parentPing = super.ping();
		int iHousing = hs.ping();
		l.info("HousingDB Db is alive: " + iHousing);
		// The parent and housing ping results are added together, so the caller sees one combined
		// count.
		return parentPing + iHousing;
	}

	public boolean isShibMethodDisabled() {
		return disableShibMethod;
	}
}
