/*
 * Logs, section by section, what each store holds for one applicant id or one emplid, and changes
 * nothing. Each section has its own try block, so a missing record or a failure is logged as an
 * error and the next section still runs. In the applicant id path, the emplid from the first
 * lookup feeds the later email lookup.
 */
package edu.nornedor.cit.idm.newappid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.DirectoryServerInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.util.BadConfigException;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Display all info in each directory by AppId or EmpId
// Use Delete.java to whack records.

public class Display extends Servers {
	/**
	 * Declared here, so it hides the inherited l that Delete uses. Log lines are filed under the
	 * runtime class name.
	 */
	private final Log			l = LogFactory.getLog(this.getClass());
	
	// Constructor
	public Display(String sPropertiesFile) throws BadConfigException {
		super(sPropertiesFile);
	}
	
	// Display everything by AppId
	public void displayByAppId(String sAppId) {
		// Same derivation as in Delete: the first six characters are dropped, and an id shorter
		// than six throws before any section is logged.
		String		sNetId = sAppId.substring(6);
		// Stays empty if the first lookup fails, and the email section then queries with the empty
		// string.
		String		sEmpId = "";
		
		l.info(" ");
		l.info("PeopleSoft - " + sAppId);
		l.info("---------------------------");
		try {
			PersonInfo si = ps.lookupInfoAppIdByAppId(sAppId);
			sEmpId = si.getEmplid();
			si.dump();
		}
		catch (Exception e) {
			l.error(e);
		}


		l.info(" ");
		l.info("AliasDB - " + sNetId);
		l.info("---------------------------");
		try {
			AliasInfo ai = al.lookupInfoByNetId(sNetId);
			ai.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("Email Address");
		l.info("---------------------------");
		try {
			PersonInfo alPse = ps.lookupEmailAddrsByEmpId(sEmpId);
			alPse.dump();
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("Directory Server - " + sAppId);
		l.info("---------------------------");
		try {
			DirectoryServerInfo dsi = ds.getDsInfoAppId(sAppId);
			dsi.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("Active Directory - " + sAppId);
		l.info("---------------------------");
		try {
			ActiveDirectoryInfo adi = ad.getAdInfo(sAppId);
			adi.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("cu.applicant - " + sAppId);
		l.info("---------------------------");
		try {
			// Logs only true or false for the permit instead of dumping a record.
			boolean bIsAssigned = ad.isPermitAssigned(sAppId, "cu.applicant");
			l.info("cu.applicant assigned: " + bIsAssigned);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("Activation Code - " + sAppId);
		l.info("---------------------------");
		try {
			// most recent only
			ActivationCodeInfo aci = ac.lookupActivationCodeMostRecent(sAppId);
			aci.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AppID Map - " + sAppId);
		l.info("---------------------------");
		try {
			AppIdMapInfo ami = idm.lookupAppIdMapInfoByAppId(sAppId);
			ami.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("Admss - " + sAppId);
		l.info("---------------------------");
		try {
			// Reads the emplid back from a second store, so it can be compared by eye with the one
			// shown in the first section.
			String sEmpIdFromAdmss = adm.lookupEmpIdByAppId(sAppId);
			l.info("EmpId is: " + sEmpIdFromAdmss);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AppID Adm History - " + sAppId);
		l.info("---------------------------");
		try {
			// The Timestamp is logged through its toString, and a null result is logged as "null".
			Timestamp ts = idm.lookupAppIdHistoryTs(sAppId);
			l.info(ts);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AppID Activation - " + sAppId);
		l.info("---------------------------");
		try {
			Timestamp ts = idm.lookupAppIdActivationTs(sAppId);
			l.info(ts);
		}
		catch (Exception e) {
			l.error(e);
		}
	}

	// Display everything by EmpId
	public void displayInfoByEmpId(String sEmpId) {
		// Runs four sections keyed by emplid only. No applicant id is derived here, so the
		// directory, permit, code, map and history sections are not shown.
		l.info(" ");
		l.info("PS Info for EmpID: " + sEmpId);
		l.info("--------------------------");
		try {
			PersonInfo si = ps.lookupInfoAppIdByEmpId(sEmpId);
			si.dump();
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("Email Address");
		l.info("---------------------------");
		try {
			PersonInfo alPse = ps.lookupEmailAddrsByEmpId(sEmpId);
			alPse.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("Admss - " + sEmpId);
		l.info("---------------------------");
		try {
			String sAppId = adm.lookupAppIdByEmpId(sEmpId);
			l.info("AppId is: " + sAppId);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AliasDB - " + sEmpId);
		l.info("---------------------------");
		try {
			AliasInfo ai = al.lookupInfoByEmpId(sEmpId);
			ai.dump();
		}
		catch (Exception e) {
			l.error(e);
		}
	}
}
