/*
 * Removes one applicant id from a series of stores in a fixed order. Each step sits in its own try
 * block, so a failure is logged and the remaining steps still run. The netid form of the id is
 * used only for the optional alias step and the map step; every other step uses the full id.
 */
package edu.nornedor.cit.idm.newappid;

import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.util.BadConfigException;

// Delete elements in all directories by given AppId.

public class Delete extends Servers {
	// Constructor
	public Delete(String sPropertiesFile) throws BadConfigException {
		super(sPropertiesFile);
	}
	
	// Delete elements in all directories. Nuke 'em all.
	// whackAlias parameter should be true to whack or false to leave Alias alone.
	public void deleteAllByAppId(String sAppId, boolean bWhackAlias) {
		// substring(6) drops the first six characters, so "xxxxxxjd42" gives "jd42". An id shorter
		// than six characters throws here, before any deletion runs.
		String		sNetId = sAppId.substring(6);
		
		l.info(" ");
		l.info("PeopleSoft NetId - " + sAppId);
		l.info("---------------------------");
		try {
			// The emplid from this lookup is needed to address the row to delete. If the lookup
			// fails, the delete is skipped and only the error is logged.
			PersonInfo si = ps.lookupInfoAppIdByAppId(sAppId);
			String sEmpId = si.getEmplid();
			ps.deleteAppIdFromExtSysTable(sEmpId, sAppId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}


		// When false, the alias store is left alone, but the map entry further down is still
		// removed by netid.
		if (bWhackAlias) {
			l.info(" ");
			l.info("AliasDB - " + sNetId);
			l.info("---------------------------");
			try {
				al.deleteEntry(sNetId, "se10");
				l.info("Whacked!");
			}
			catch (Exception e) {
				l.error(e);
			}
		}
		
		l.info(" ");
		l.info("Directory Server - " + sAppId);
		l.info("---------------------------");
		try {
			ds.deleteEntryAppId(sAppId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("cu.applicant - " + sAppId);
		l.info("---------------------------");
		try {
			ad.removeNetIdFromPermit(sAppId, "cu.applicant");
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("Active Directory - " + sAppId);
		l.info("---------------------------");
		try {
			ad.deleteEntry(sAppId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AppId Map - " + sAppId);
		l.info("---------------------------");
		try {
			// Keyed by the netid rather than the full applicant id.
			idm.deleteAppMapIdEntry(sNetId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("AC - " + sAppId);
		l.info("---------------------------");
		try {
			ac.deleteAllAcsForNetId(sAppId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}

		l.info(" ");
		l.info("Admss - " + sAppId);
		l.info("---------------------------");
		try {
			// Blanks the stored id by writing an empty string instead of removing the row. The row
			// is found by the emplid looked up just before, from the same store.
			String sEmpId = adm.lookupEmpIdByAppId(sAppId);
			adm.writeAppIdByEmpId("", sEmpId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}
		
		l.info(" ");
		l.info("AppId History - " + sAppId);
		l.info("---------------------------");
		try {
			idm.deleteAppIdHistoryEntries(sAppId);
			l.info("Whacked!");
		}
		catch (Exception e) {
			l.error(e);
		}
	}
}
