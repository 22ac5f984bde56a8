package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.CrazyStatsInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Count queries for provisioning and activation statistics. Each lookup supplies SQL to a private
 * runner, which returns 0 when the query returns no row.
 */
public class CrazyStatsDB extends IdMgtDBConnection {

	/**
	 * Given a term, how many postal-Q's have been activated?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2102).
	 * @return How many postal-Q's have been activated, if any.
	 */
	public int lookupPostalQForTermActivated(String sTerm) throws Exception {
		int iReturn = 0;
		// Keeps only each netid's latest activation log row (max effdt) and requires it on or
		// after the history row's effdt. count(*) counts joined rows, so a netid with several
		// history rows is counted once per row.
		String sSql = "select count(*) from netidadm_history a, netid_activation_log b, ns_postal_q c where c.term = ? " +
				"and c.netid = b.netid and b.netid = a.netid and " +
				"(b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				"and b.effdt >= a.effdt";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	/**
	 * Given a term, how many postal-Q have been created?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2102).
	 * @return How many postal-Q's have been created, if any.
	 */
	public int lookupPostalQForTerm(String sTerm) throws Exception {
		int iReturn = 0;
		// count(*) counts every 'MQ' row, so a netid with several rows adds more than once.
		String sSql = " select count(*) from ns_postal_q where term = ? and postal_history_type='MQ' ";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	/**
	 * Given a term, how many PostalFallback's have been activated?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2102).
	 * @return How many post fallback have been activated, if any.
	 */
	public int lookupPostalFallbackForTermActivated(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(*) from netidadm_history a, netid_activation_log b, ns_postal_fallback_history c where c.term = ? " +
				"and c.netid = b.netid and b.netid = a.netid and " +
				"(b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				"and b.effdt >= a.effdt";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	/**
	 * Given a term, how many PostalFallback's have been created?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2102).
	 * @return How many post fallback's have been created, if any.
	 */
	public int lookupPostalFallbackForTerm(String sTerm) throws Exception {
		int iReturn = 0;
		// Counts distinct netids, so repeated 'FB' rows for one netid add only 1.
		String sSql = "select count(distinct netid) from netidmgr.ns_postal_history where term = ? and type='FB' ";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	/**
	 * Given a term, how many ShibPostalFallback's have been created?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2102).
	 * @return How many ShibPostalFallback's have been created, if any.
	 */
	public int lookupShibPostalFallbackForTerm(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from netidmgr.ns_postal_history where term = ? and type='SF' ";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	/**
	 * Given a term, how many SentSecondShibEmail's have been created?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2012).
	 * @return How many SentSecondShibEmail's have been created, if any.
	 */
	public int lookupSentSecondShibEmailForTerm(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from " + 
				"(" +
				"\tselect netid from netidmgr.ns_email_history where term = ? and type='SH' group by netid having count(*)>=2 " +
				")";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	/**
	 * Given a term, how many SentSecondApplidEmail's have been created?
	 *
	 * @param sTerm A 4-digit academic term number (e.g., 2012).
	 * @return How many SentSecondApplidEmail's have been created, if any.
	 */
	public int lookupSentSecondApplidEmailForTerm(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from " + 
				"(" +
				"\tselect netid from netidmgr.ns_email_history where term = ? and type='AP' group by netid having count(*)>=2 " +
				")";

		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	/**
	 * How many people been provisioned for ADTX?
	 * (based on a special set of providioning rules issued on this date).
	 *
	 * @return How many provisioned, if any.
	 */
	public int lookupPrivisionedForAdtxButHaveNotVisitedTmaAndAreNotNew() throws Exception {
		int iReturn = 0;
		// Only 'AC' history rows with effdt strictly after the fixed date count, one per joined
		// text_message row.
		String sSql = "select count(*) " +
				"from text_message, netidadm_history " +
				"where netidadm_history.netid = text_message.netid " +
				"and netidadm_history.effdt > to_date('2010/04/04', 'yyyy/mm/dd') and netidadm_history.action_code = 'AC'";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}
	
	/**
	 * How many people provisioned for TM have not visited the TMA?
	 *
	 * @return How many people provisioned for TM have not visited the TMA?
	 */
	public int lookupPrivisionedForAdtxButHaveNotVisitedTma() throws Exception {
		int iReturn = 0;
		String sSql = "select count(*) from text_message where last_visit is null";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}
	
	/**
	 * How many people visited TMA but not been sent TM?
	 *
	 * @return How many people visited TMA but not been sent TM?
	 */
	public int lookupTmaVisitedButNoTmSent() throws Exception {
		int iReturn = 0;
		String sSql = "select count(*) from text_message where last_visit is not null and sms_sent_num = 0";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}
	
	/**
	 * How many people been sent at least iNumSent TMs?
	 *
	 * @param iNumSent Minimum number of TMs sent.
	 * @return How many people been sent at least iNumSent TMs?
	 */
	public int lookupSentAtLeastXTmAll(int iNumSent) throws Exception {
		int iReturn = 0;
		// The comparison is >=, so passing 0 counts every text_message row.
		String sSql = "select count(*) from text_message where sms_sent_num >= ?";
		
		iReturn = lookupCrazyStatWithNumber(sSql, iNumSent);
		return iReturn;
	}

	/**
	 * How many appIds been activated?
	 *
	 * @return How many appIds been activated, if any.
	 */
	public int lookupAppIdsActivated() throws Exception {
		int iReturn = 0;
		// Keeps only each ApplID's latest activation row. count(*) counts joined history rows, not
		// distinct ApplIDs.
		String sSql = "select count(*)  from applidadm_history a, applid_activation_history b " +
				"where b.ApplID = a.ApplID " +
				"and (b.activated = (select max(b1.activated) from applid_activation_history b1 where b1.ApplID = b.ApplID)) ";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}
	
	/**
	 * How many AppIds been provisioned?
	 *
	 * @return How many applIds been provisioned, if any.
	 */
	public int lookupAppIdsProvisioned() throws Exception {
		int iReturn = 0;
		String sSql = "select count(*) from applidadm_history";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}

	/**
	 * How many people who have been sent TMs have ever visited the TMA?
	 *
	 * @return How many people who have been sent TMs have ever visited the TMA?
	 */
	public int lookupTmaVisitedAll() throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from text_message where last_visit is not null";
		
		iReturn = lookupCrazyStat(sSql);
		return iReturn;
	}
	
	/**
	 * Uses the same latest-activation rule as the postal queries but counts distinct netids,
	 * limited to rows with prov_for_tm = 'Y'.
	 */
	public int lookupActivatedForTermAdtx(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct b.netid) from netidadm_history a, netid_activation_log b where a.term = ? " +
				"and b.netid = a.netid and " +
				"(b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				"and b.effdt >= a.effdt and a.prov_for_tm = 'Y'";
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupActivatedForTermPostal(String sTerm) throws Exception {
		int iReturn = 0;
		// A postal activation is a history row for the term with no Shib activation and no applid
		// activation for the same admit term. It also needs no text_message created on or after
		// the day before effdt; each outer join paired with IS NULL drops matches. For example,
		// with effdt Jan 10, a message created Jan 9 satisfies Jan 9 <= Jan 9, so the netid is
		// excluded.
		String sSql = "" +
				"select count(distinct b.netid) " +
				"from  netidadm_history a " +
				" inner join netid_activation_log b on a.netid=b.netid " +
				" left outer join shib_netid_activ nas on a.netid=nas.netid and a.term=nas.admit_term " +
				" left outer join applid_netid_activ naa on a.netid=naa.netid and a.term=naa.admit_term " +
				" left outer join netidmgr.text_message tm on a.netid=tm.netid and a.effdt-1<=tm.created " +
				"where a.term = ? " +
				" and b.netid = a.netid " +
				" and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				" and b.effdt >= a.effdt " +
				" and nas.external_shib_id is null and naa.applid is null and tm.created is null" ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupProvisionedForTermAdtx(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from netidadm_history where prov_for_tm = 'Y' and term = ? ";
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	public int lookupProvisionedForTermPostal(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "" +
				"select count(distinct a.netid) " +
				"from  netidadm_history a " +
				" left outer join shib_netid_activ nas on a.netid=nas.netid and a.term=nas.admit_term " +
				" left outer join applid_netid_activ naa on a.netid=naa.netid and a.term=naa.admit_term " +
				" left outer join netidmgr.text_message tm on a.netid=tm.netid and a.effdt-1<=tm.created " +
				"where a.term = ? " +
				" and nas.external_shib_id is null and naa.applid is null and tm.created is null " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupProvisionedForTermApplid(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from applid_netid_activ where admit_term = ? ";
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupProvisionedForTermShib(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from shib_netid_activ where admit_term = ? ";
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupActivatedForTermShib(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "" +
				"select count(distinct b.netid) " +
				"from  netidadm_history a " +
				" inner join netid_activation_log b on a.netid=b.netid " +
				" inner join shib_netid_activ nas on a.netid=nas.netid and a.term=nas.admit_term " +
				"where a.term = ? " +
				" and b.netid = a.netid " +
				" and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				" and b.effdt >= a.effdt " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	public int lookupActivatedForTermApplid(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "" +
				"select count(distinct b.netid) " +
				"from  netidadm_history a " +
				" inner join netid_activation_log b on a.netid=b.netid " +
				" inner join applid_netid_activ naa on a.netid=naa.netid and a.term=naa.admit_term " +
				"where a.term = ? " +
				" and b.netid = a.netid " +
				" and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				" and b.effdt >= a.effdt " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupProvisionedForTermAdtxNeverVisited(String sTerm) throws Exception {
		int iReturn = 0;
		// The inner join requires a text_message row created no earlier than one day before the
		// history effdt.
		String sSql = "" +
				" select count(distinct a.netid) " +
				"from  netidadm_history a " +
				" inner join netidmgr.text_message tm on a.netid=tm.netid and a.effdt-1<=tm.created " +
				" where a.term = ? " +
				" and tm.last_visit is null " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	public int lookupProvisionedForTermShibNeverVisited(String sTerm) throws Exception {
		int iReturn = 0;
		// Never visited means no authn row is created strictly after provisioning. An authn with
		// the same timestamp as provisioning does not count as a visit.
		String sSql = "" +
				" select count(distinct p.netid) " +
				"from  shib_netid_activ p " +
				" left outer join shib_netid_activ_authns a on p.netid=a.netid and p.created<a.created " +
				" where p.admit_term = ? " +
				" and a.created is null " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}

	public int lookupProvisionedForTermApplidNeverVisited(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "" +
				" select count(distinct p.netid) " +
				"from  applid_netid_activ p " +
				" left outer join applid_netid_activ_authns a on p.netid=a.netid and p.created<a.created " +
				" where p.admit_term = ? " +
				" and a.created is null " ;
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	
	public int lookupProvisionedForTermAll(String sTerm) throws Exception {
		int iReturn = 0;
		String sSql = "select count(distinct netid) from netidadm_history where term = ? ";
		
		iReturn = lookupCrazyStatByTerm(sSql, sTerm);
		return iReturn;
	}
	

	/**
	 * Shared runner for queries with exactly one '?' placeholder, bound to the term as a string.
	 * Returns the first column of the first row, or 0 when there is no row. A failure while
	 * closing the statement is logged rather than thrown, and the connection is still closed.
	 */
	private int lookupCrazyStatByTerm(String sSql, String sTerm) throws Exception {
		int iReturn = 0;
		PreparedStatement ps = null;
		
		try {
			this.connect();
	
			ps = this.connection.prepareStatement(sSql);
			ps.setString(1, sTerm);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				iReturn = rs.getInt(1);
			}
		} finally {
			if (ps != null) try { ps.close(); } catch(Exception e) { logger.error(e); }
			this.close();
		}

		return iReturn;
	}
	
	/**
	 * Same as the term runner, but binds an int and closes both statement and result set.
	 */
	private int lookupCrazyStatWithNumber(String sSql, int iNum) throws Exception {
		int iReturn = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			this.connect();
	
			ps = this.connection.prepareStatement(sSql);
			ps.setInt(1, iNum);
			rs = ps.executeQuery();
			if (rs.next()) {
				iReturn = rs.getInt(1);
			}
		} finally {
			this.closeAllForQuery(ps, rs);
		}

		return iReturn;
	}

	
	/**
	 * Runs a query with no placeholders and returns the first column of the first row, or 0 when
	 * there is no row.
	 */
	private int lookupCrazyStat(String sSql) throws Exception {
		int iReturn = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			this.connect();
	
			ps = this.connection.prepareStatement(sSql);
			rs = ps.executeQuery();
			if (rs.next()) {
				iReturn = rs.getInt(1);
			}
		} finally {
			this.closeAllForQuery(ps, rs);
		}

		return iReturn;
	}
	
	/**
	 * Return a CrazyStatsInfo object that tells you 
	 * how many new and existing netIds have been provisioned
	 * for the given term.
	 *
	 * @param sTerm Term of interest (e.g., 1112).
	 * @param sAcadProgram The academic program (e.g., "CO160").
	 * @return A CrazyStatsInfo object.
	 */
	public CrazyStatsInfo lookupCollegeStats(String sTerm, String sAcadProgram) throws Exception {
		// When validation fails the exception propagates and this object is never returned.
		CrazyStatsInfo csi = new CrazyStatsInfo();
		csi.setAcadProgram(sAcadProgram);
		
		// Both values are concatenated into the SQL below, so restrict them to safe characters
		if (!sTerm.matches("^[0-9]+$")) {
			throw new Exception("Malformed term (expected integer, got [" + sTerm + "]).");
		}
		if (!sAcadProgram.matches("^[a-zA-Z0-9]+$")) {
			throw new Exception("Malformed term (expected alphanumeric, got [" + sAcadProgram + "]).");
		}
		
		String sSql = null;

		// These four programs filter on acad_career. Every other value filters on acad_prog.
		if (sAcadProgram.equals("GR") || sAcadProgram.equals("GM") || sAcadProgram.equals("VM") || sAcadProgram.equals("LA")) {

			// Four scalar subqueries selected from dual give exactly one row of four counts. Their
			// order must match the getInt indexes below. Term and program are concatenated into
			// the text, so they must pass the checks above.
			sSql = 
				"select (select count(*) from netidadm_history a, emplid_provisioned_for_term c " +
				"where a.action_code = 'C' and a.emplid = c.emplid and a.term = c.term and a.term = '" + sTerm + "' " + 				
				"and a.acad_career = '" + sAcadProgram + "') netids_created, " +
				"(select count(*) " +
				"from netidadm_history a, emplid_provisioned_for_term c " +
				"where a.action_code = 'AC' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_career = '" + sAcadProgram + "') activation_codes, " +
				"(select count(*)  " +
				"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
				"where a.action_code = 'C' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_career = '" + sAcadProgram + "' " +
				"and b.netid = a.netid " +
				"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 " +
				"where b1.NETID = b.netid)) " +
				" and b.effdt >= a.effdt) created_activated, " +
				"(select count(*)  " +
				"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
				"where a.action_code = 'AC' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_career = '" + sAcadProgram + "' " +
				"and b.netid = a.netid " +
				"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid)) " +
				" and b.effdt >= a.effdt) activated_activated " +
				"from dual";

		} else {
			
			sSql = 
				"select (select count(*) from netidadm_history a, emplid_provisioned_for_term c " +
				"where a.action_code = 'C' and a.emplid = c.emplid and a.term = c.term and a.term = '" + sTerm + "' " + 				
				"and a.acad_prog = '" + sAcadProgram + "') netids_created, " +
				"(select count(*) " +
				"from netidadm_history a, emplid_provisioned_for_term c " +
				"where a.action_code = 'AC' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_prog = '" + sAcadProgram + "') activation_codes, " +
				"(select count(*)  " +
				"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
				"where a.action_code = 'C' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_prog = '" + sAcadProgram + "' " +
				"and b.netid = a.netid " +
				"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 " +
				"where b1.NETID = b.netid)) " +
				"and b.effdt >= a.effdt) created_activated, " +
				"(select count(*)  " +
				"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
				"where a.action_code = 'AC' " +
				"and a.emplid = c.emplid " +
				"and a.term = c.term " +
				"and a.term = '" + sTerm + "' " +
				"and a.acad_prog = '" + sAcadProgram + "' " +
				"and b.netid = a.netid " +
				"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 " +
				"where b1.NETID = b.netid)) " +
				"and b.effdt >= a.effdt) activated_activated " +
				"from dual";

		}
			
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			this.connect();
			
			ps = connection.prepareStatement(sSql);
			rs = ps.executeQuery();
			if (rs.next()) {
				// Counts for action_code 'C' go to the "new" fields and counts for 'AC' go to the
				// "existing" fields.
				csi.setNetIdsNew(rs.getInt(1));
				csi.setNetIdsExisting(rs.getInt(2));
				csi.setNetIdsNewActivated(rs.getInt(3));
				csi.setNetIdsExistingActivated(rs.getInt(4));
			}
		} finally {
			this.closeAllForQuery(ps, rs);
		}
	
		return csi;
	}
	
	/**
	 * Return a CrazyStatsInfo object that tells you 
	 * how many new and existing netIds have been provisioned
	 * for the given term.
	 *
	 * @param sTerm Term of interest (e.g., 1112).
	 * @return A CrazyStatsInfo object.
	 */
	public CrazyStatsInfo lookupNewAndExistingStats(String sTerm) throws Exception {
		CrazyStatsInfo csi = new CrazyStatsInfo();
		String sSql = null;
			
		// These are the same four counts as the college query, with no program filter. Each
		// subquery has its own placeholder.
		sSql = 
			"select (select count(*) from netidadm_history a, emplid_provisioned_for_term c " +
			"where a.action_code = 'C' and a.emplid = c.emplid and a.term = c.term and a.term = ?) netids_created, " +
			"(select count(*) " +
			"from netidadm_history a, emplid_provisioned_for_term c " +
			"where a.action_code = 'AC' " +
			"and a.emplid = c.emplid " +
			"and a.term = c.term " +
			"and a.term = ?) activation_codes, " +
			"(select count(*)  " +
			"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
			"where a.action_code = 'C' " +
			"and a.emplid = c.emplid " +
			"and a.term = c.term " +
			"and a.term = ? " +
			"and b.netid = a.netid " +
			"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid))" +
			"and b.effdt >= a.effdt) created_activated, " +
			"(select count(*)  " +
			"from netidadm_history a, netid_activation_log b, emplid_provisioned_for_term c " +
			"where a.action_code = 'AC' " +
			"and a.emplid = c.emplid " +
			"and a.term = c.term " +
			"and a.term = ? " +
			"and b.netid = a.netid " +
			"and (b.effdt = (select max(b1.effdt) from netid_activation_log b1 where b1.NETID = b.netid))" +
			"and b.effdt >= a.effdt) activated_activated " +
			"from dual";

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			this.connect();
	
			ps = connection.prepareStatement(sSql);
			// There is one binding per subquery, all with the same term, in placeholder order.
			ps.setString(1, sTerm);
			ps.setString(2, sTerm);
			ps.setString(3, sTerm);
			ps.setString(4, sTerm);
			rs = ps.executeQuery();
			if (rs.next()) {
				csi.setNetIdsNew(rs.getInt(1));
				csi.setNetIdsExisting(rs.getInt(2));
				csi.setNetIdsNewActivated(rs.getInt(3));
				csi.setNetIdsExistingActivated(rs.getInt(4));
			}
		} finally {
			this.closeAllForQuery(ps, rs);
		}
	
		return csi;
	}	

}
