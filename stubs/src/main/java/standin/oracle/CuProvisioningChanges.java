// Stand-in for the IdM database's PL/SQL package cu_provisioning_changes (the queue of people to
// resynchronize, table provisioning_changes), see StandinDriver. A change is due when its
// effdt has come and it is not processed yet. The update functions answer with a (return code,
// message) cursor: 20000 nothing found, 20015 unknown business-process type, 20016 a type IdM
// does not use, 20030 the same change is already queued.
package standin.oracle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the provisioning_changes queue with SQL. The get functions list due changes as
 * of a given date, or today when no date is passed. The set functions stamp the matching
 * unprocessed changes dated up to now, by change key, emplid or NetID. Adding a change first looks
 * for an unprocessed one with the same effdt and keys; decode counts two nulls as equal there. The
 * Workday variant first requires the business-process type to be flagged Y.
 */
public class CuProvisioningChanges extends OraclePackage {
	private static final String CHANGES = "select change_key, emplid, effdt, source, create_app, create_date,"
			+ " provisioning_action, netid from provisioning_changes";
	private static final String WD_CHANGES = "select change_key, emplid, effdt, business_process_type, bp_reason,"
			+ " bp_reason_category, date_completed, source, create_app, create_date, provisioning_action, netid"
			+ " from provisioning_changes";
	private static final String DUE = " where processed_date is null and effdt <= ? order by change_key";

	public CuProvisioningChanges(Connection c) {
		super(c);
	}

	public ResultSet getChanges() throws SQLException {
		return getChanges(new Date(System.currentTimeMillis()));
	}

	public ResultSet getChanges(Date effdt) throws SQLException {
		return cursor(CHANGES + DUE, effdt);
	}

	public ResultSet getWdChanges() throws SQLException {
		return getWdChanges(new Date(System.currentTimeMillis()));
	}

	public ResultSet getWdChanges(Date effdt) throws SQLException {
		return cursor(WD_CHANGES + DUE, effdt);
	}

	public ResultSet setChangeProcessed(long changeKey, String app) throws SQLException {
		return processed("change_key = ?", changeKey, app);
	}

	public ResultSet setChangesProcessed(String emplid, String app) throws SQLException {
		return processed("emplid = ?", emplid, app);
	}

	public ResultSet setChangesProcNetid(String netid, String app) throws SQLException {
		return processed("netid = ?", netid, app);
	}

	private ResultSet processed(String where, Object key, String app) throws SQLException {
		int n = update("update provisioning_changes set processed_date = sysdate, processed_app = ?"
				+ " where processed_date is null and effdt <= sysdate and " + where, app, key);
		return n == 0 ? rcMsg(20000, "no change to process for " + key) : rcMsg(0, n + " changes processed");
	}

	public ResultSet addChange(String emplid, Date effdt, String source, String app) throws SQLException {
		return add(emplid, null, effdt, null, null, null, null, null, source, app);
	}

	public ResultSet addChangeNetid(String netid, Date effdt, String source, String app) throws SQLException {
		return add(null, netid, effdt, null, null, null, null, null, source, app);
	}

	public ResultSet addChange(String emplid, Date effdt, String bpType, String wid, String bpReason,
			String bpReasonCategory, Date completed, String source, String app) throws SQLException {
		Object uses = value("select idmgmt_uses from wd_business_process_types where business_process_type = ?", bpType);
		if (uses == null)
			return rcMsg(20015, "unknown business process type " + bpType);
		if (!"Y".equals(uses))
			return rcMsg(20016, "business process type " + bpType + " is not used by IdM");
		return add(emplid, null, effdt, bpType, wid, bpReason, bpReasonCategory, completed, source, app);
	}

	private ResultSet add(String emplid, String netid, Date effdt, String bpType, String wid, String bpReason,
			String bpReasonCategory, Date completed, String source, String app) throws SQLException {
		if (count("select change_key from provisioning_changes where processed_date is null and effdt = ?"
				+ " and decode(emplid, ?, 1, 0) = 1 and decode(netid, ?, 1, 0) = 1"
				+ " and decode(business_process_type, ?, 1, 0) = 1 and decode(workday_event_wid, ?, 1, 0) = 1",
				effdt, emplid, netid, bpType, wid) > 0)
			return rcMsg(20030, "change already queued");
		update("insert into provisioning_changes (change_key, emplid, netid, effdt, business_process_type,"
				+ " workday_event_wid, bp_reason, bp_reason_category, date_completed, source, create_app, create_date)"
				+ " values (provisioning_changes_seq.nextval, ?,?,?,?,?,?,?,?,?,?, sysdate)",
				emplid, netid, effdt, bpType, wid, bpReason, bpReasonCategory, completed, source, app);
		return rcMsg(0, "change added");
	}

	/** drops the unprocessed changes of a Workday event that was rescinded */
	public ResultSet rescindChangeByWid(String wid, String app) throws SQLException {
		int n = update("delete from provisioning_changes where workday_event_wid = ? and processed_date is null", wid);
		return n == 0 ? rcMsg(20000, "no change for event " + wid) : rcMsg(0, n + " changes rescinded");
	}
}
