package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.DirectoryServerInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.util.Config;

import java.util.Properties;

/**
 * Provisions NetIDs for associates, looked up by emplid, who do not yet have a NetID.
 */
public class AsoProvisioner extends Provisioner {

	public AsoProvisioner(String sPropertiesFile) throws Exception {
		super(sPropertiesFile);
	}

	public AsoProvisioner(Config c) throws Exception {
		super(c);
	}

	public AsoProvisioner(Properties p) throws Exception {
		super(p);
	}

	public NewAsoInfo provisionAso(String sEmpId, String sNetIdMakingThisRequest)
			throws Exception {
		// The directory type returned and the affiliation used for provisioning are both
		// "associate", so change them together.
		String sDsType = "associate";
		Affiliation asoAffil = Affiliation.getAffiliationFactory()
				.createFromDirectoryType("associate");
		l.info(sEmpId + " Starting");

		PersonInfo info = lookup.lookupPersonInfoByEmplid(sEmpId);

		Name name = info.getName();
		l.info(sEmpId + " Name: " + name.getFullName());

		// for an Aso, make sure he doesn't have a netid
		String sNetId = info.getNetid();

		// An empty NetID means none is assigned. Anyone who already has one is refused rather than
		// reused.
		if (sNetId.length() > 0) {
			throw new Exception(sEmpId + " Existing NetID: " + sNetId
					+ " Not provisoined.");
		}

		// make sure we can make a netid for this guy
		name.assertCanMakeNetidFromName();

		NetidProvResult netidProvResult = provisionSkeletalNetid(info, asoAffil,
				sNetIdMakingThisRequest);
		// From here on sNetId holds the newly provisioned NetID, not the empty one read above.
		sNetId = netidProvResult.getNetid();

		// assign sNetId to info object for later use
		info.put("Netid", sNetId);

		ds.hideNameByNetid(sNetId);

		ActivationCodeInfo aci = ac.createEntry(sNetId, asoAffil);
		// The flag is set before the history entry is written, since that call receives
		// netidProvResult.
		netidProvResult.setNewActivationCode(true);

		l.info(sEmpId + " New AC: " + sNetId);

		idm.createNetIdHistoryEntry(netidProvResult,
				sNetIdMakingThisRequest);

		l.info(sEmpId + " Insert Nadm history: " + sNetId);

		NewAsoInfo nai = new NewAsoInfo();
		nai.setNetId(sNetId);
		nai.setAci(aci);
		nai.setDirectoryType(sDsType);

		return nai;
	}

	/**
	 * Returns true if the employee id of the DsInfo matches the empId passed
	 * in. If it's null or not a match, returns false.
	 */
	private boolean isDsEmpIdMatch(DirectoryServerInfo dsi, String sEmpId)
			throws Exception {
		// Only the directory value is trimmed. sEmpId is compared as passed, ignoring case.
		boolean bReturn = false;
		String sDsEmpId = dsi.getCornelleduemplid();
		if (sDsEmpId != null) {
			sDsEmpId = sDsEmpId.trim();
			if (sDsEmpId.equalsIgnoreCase(sEmpId)) {
				bReturn = true;
			}
		}
		return bReturn;
	}
	/**
	 * Returns true if the first name and last name on the adInfo match the name
	 * passed in. They must both be a match.
	 */
	private boolean isAdNameMatch(ActiveDirectoryInfo adi, Name name) {

		boolean bReturn = false;
		boolean bLastMatch = false;
		boolean bFirstMatch = false;

		// check last name
		String sAdLastName = adi.getLastName();
		if (sAdLastName == null) {
			// A missing AD name counts as empty, so it matches only an empty Name part.
			sAdLastName = "";
		}
		sAdLastName = sAdLastName.trim();
		if (sAdLastName.equalsIgnoreCase(name.get("Last"))) {
			bLastMatch = true;
		}

		// check first name
		String sAdFirstName = adi.getFirstName();
		if (sAdFirstName == null) {
			sAdFirstName = "";
		}
		// The first name is compared untrimmed, so surrounding spaces in AD prevent a match.
		if (sAdFirstName.equalsIgnoreCase(name.get("First"))) {
			bFirstMatch = true;
		}

		// if we all match, then return true
		if (bFirstMatch && bLastMatch) {
			bReturn = true;
		}

		return bReturn;
	}

}
