/*
 * Reads and updates rows of the email_netid_activ table, which track each netid's email activation
 * from PENDING to COMPLETED or CANCELLED. Every public method runs the same cycle on the shared db
 * object: connect, prepare and run one statement, then in a finally block hand the statement (and
 * any result set) back to db for closing. Lookups turn rows into EmailActivationInfo objects
 * through one shared mapper, and every update matches only rows still marked PENDING. setIdmDb
 * must be called before any other method, because db starts out null.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.EmailActivationInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailActivationDb {
	//
	// data members
	//
	// database connection
	private IdMgtDBConnection db = null;
	//
	// standard logger from commons logging
	//
	private static final Log log = LogFactory.getLog(EmailActivationDb.class);
	//
	// constants
	//
	private static final String FIELDS_FOR_LOOKUP = " netid , provisioning_date , job_start_date "
			+ ", affiliation , status , last_modified "
			+ ", netid_ac_emails_attempted , netid_disa_emails_attempted ";
	//
	// public methods for accessing records
	//
	public List<EmailActivationInfo> lookupAllPendingEmailActivationRecords() throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			db.connect();
			// Only PENDING rows come back, oldest provisioning date first; when none are pending
			// the result is an empty list, not an exception.
			ps = db.getConnection().prepareStatement(
					" select " + FIELDS_FOR_LOOKUP + " from email_netid_activ "
					+ " where status = '" +  EmailActivationInfo.Status.PENDING + "' "
					+ " order by provisioning_date asc "
					);
			rs = ps.executeQuery();
			List<EmailActivationInfo> list = new ArrayList<EmailActivationInfo>();
			while (rs.next()) {
				EmailActivationInfo info = new EmailActivationInfo();
				mapResultSetIntoEmailActivationInfo(rs, info);
				list.add(info);
			}
			return list;
		} finally {
			// This runs on success and on failure, so the statement and result set are released
			// even when the query or the row mapping throws.
			db.closeAllForQuery(ps, rs);
		}
	}
	public EmailActivationInfo lookupPendingEmailActivationRecordByNetid(String netid)
	throws NotFoundException, Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			db.connect();
			ps = db.getConnection().prepareStatement(
					" select " + FIELDS_FOR_LOOKUP + " from email_netid_activ "
					+ " where netid = ? "
					+ "\tand status = '" + EmailActivationInfo.Status.PENDING + "' "
					+ " order by provisioning_date asc "
					);
			// The netid is bound as a parameter, while the PENDING status is spliced into the SQL
			// text from the enum's string form.
			ps.setString(1, netid);
			rs = ps.executeQuery();
			// Only the first row is read, so if a netid has several pending rows, the one with the
			// earliest provisioning date is returned and the rest are ignored.
			if (rs.next()) {
				EmailActivationInfo info = new EmailActivationInfo();
				mapResultSetIntoEmailActivationInfo(rs, info);
				return info;
			} else {
				// A missing pending row is signalled by exception rather than null, so callers
				// must catch NotFoundException to tell absence from a real record.
				throw new NotFoundException("No pending email activation records found for netid: " + netid);
			}
		} finally {
			db.closeAllForQuery(ps, rs);
		}
	}
	public void createEmailActivationRecord(String netid, Affiliation affiliation,
			Date wdHireDate) throws Exception {
		PreparedStatement ps = null;
		try {
			db.connect();
			// New rows start as PENDING, and both provisioning_date and last_modified take the
			// database clock through SYSDATE, not the caller's clock.
			ps = db.getConnection().prepareStatement(
					" insert into email_netid_activ ( " + 
					"  netid , affiliation , status , job_start_date "
					+ ", provisioning_date , last_modified " +
					" ) values ( "
					+ "? , ? , '" + EmailActivationInfo.Status.PENDING + "' , ? , SYSDATE , SYSDATE ) "
					);
			ps.setString(1, netid);
			// A null affiliation is stored as SQL NULL; otherwise its type string is stored, which
			// the mapper later passes back through createFromDirectoryType.
			ps.setString(2, affiliation == null ? null : affiliation.getType());
			// toJavaSqlDate returns null for a null hire date, so job_start_date is then stored as
			// NULL.
			ps.setDate(3, DatabaseConnection.toJavaSqlDate(wdHireDate));
			ps.executeUpdate();
					
			log.info(netid + " created pending email activation record");
		} finally {
			db.closeAllForWrite(ps);
		}
	}
	/**
	 * writeStatusByNetid matches only rows still PENDING, so cancelling a record that is already
	 * completed or cancelled changes nothing.
	 */
	public void markCancelledByNetid(String netid) throws Exception  {
		writeStatusByNetid(netid, EmailActivationInfo.Status.CANCELLED);
	}
	public void markCompletedByNetid(String netid) throws Exception  {
		writeStatusByNetid(netid, EmailActivationInfo.Status.COMPLETED);
	}
	public List<EmailActivationInfo> lookupEmailActivationHistoryByNetid(String netid)
	throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			db.connect();
			// Unlike the pending lookups there is no status filter: every row for the netid, in
			// any status, oldest first.
			ps = db.getConnection().prepareStatement(
					" select " + FIELDS_FOR_LOOKUP + " from email_netid_activ "
					+ " where netid = ? "
					+ " order by provisioning_date asc "
					);
			ps.setString(1, netid);
			rs = ps.executeQuery();
			List<EmailActivationInfo> list = new ArrayList<EmailActivationInfo>();
			while (rs.next()) {
				EmailActivationInfo info = new EmailActivationInfo();
				mapResultSetIntoEmailActivationInfo(rs, info);
				list.add(info);
			}
			return list;
		} finally {
			db.closeAllForQuery(ps, rs);
		}		
	}
	public void incrementNetidNotActivatedYetRemindersAttemptedByNetid(
	String netid) throws Exception {
		PreparedStatement ps = null;
		try {
			db.connect();
			// The counter is raised inside the SQL (column+1) in one statement rather than read
			// and written back; a counter holding NULL stays NULL, because NULL+1 is NULL.
			ps = db.getConnection().prepareStatement(
					" update email_netid_activ "
					+ " set netid_ac_emails_attempted = netid_ac_emails_attempted+1 "
					+ "    , last_modified = SYSDATE "
					+ " where netid = ? "
					+ "   and status = '" + EmailActivationInfo.Status.PENDING + "' "
					);
			ps.setString(1, netid);
			// If the netid has no PENDING row, nothing changes and the update count is not
			// checked, so the log line below is still written.
			ps.executeUpdate();
					
			log.info(netid + " incremented number of netid activation reminders attempted");
		} finally {
			db.closeAllForWrite(ps);
		}
	}  
	public void incrementNetidDisableWarningsAttemptedByNetid(
	String netid) throws Exception {
		PreparedStatement ps = null;
		try {
			db.connect();
			// Same pattern as the reminder counter above, but for the disable-warning column.
			ps = db.getConnection().prepareStatement(
					" update email_netid_activ "
					+ " set netid_disa_emails_attempted = netid_disa_emails_attempted+1 "
					+ "    , last_modified = SYSDATE "
					+ " where netid = ? "
					+ "   and status = '" + EmailActivationInfo.Status.PENDING + "' "
					);
			ps.setString(1, netid);
			ps.executeUpdate();
					
			log.info(netid + " incremented number of netid disable warnings attempted");
		} finally {
			db.closeAllForWrite(ps);
		}		
	}
	public void updateJobStartDateByNetid(String netid, Date newStartDate)
			throws Exception {
		PreparedStatement ps = null;
		try {
			db.connect();
			ps = db.getConnection().prepareStatement(
					" update email_netid_activ "
					+ " set job_start_date = ? "
					+ "    , last_modified = SYSDATE "
					+ " where netid = ? "
					+ "   and status = '" + EmailActivationInfo.Status.PENDING + "' "
					);
			// Parameters are numbered by their place in the SQL, so the new date is 1 and the
			// netid is 2.
			ps.setDate(1, DatabaseConnection.toJavaSqlDate(newStartDate));
			ps.setString(2, netid);
			ps.executeUpdate();
					
			log.info(netid + " changed job start date: " + newStartDate);
		} finally {
			db.closeAllForWrite(ps);
		}
	}
	//
	// support methods
	//
	private void writeStatusByNetid(String netid, EmailActivationInfo.Status status) throws Exception  {
		PreparedStatement ps = null;
		try {
			db.connect();
			ps = db.getConnection().prepareStatement(
					" update email_netid_activ "
					+ " set status = ? "
					+ "    , last_modified = SYSDATE "
					+ " where netid = ? "
					+ "   and status = '" + EmailActivationInfo.Status.PENDING + "' "
					);
			// The status is written with toString() and read back by the mapper with
			// Status.valueOf, so both forms must match for a round trip to work.
			ps.setString(1, status.toString());
			ps.setString(2, netid);
			ps.executeUpdate();
					
			log.info(netid + " set email activation record status: " + status);
		} finally {
			db.closeAllForWrite(ps);
		}
	}
	private void mapResultSetIntoEmailActivationInfo(ResultSet rs,			
			EmailActivationInfo info) throws Exception {
		// netid
		// provisioning_date
		// job_start_date
		// affiliation
		// status
		// last_modified
		// netid_ac_emails_attempted , netid_disa_emails_attempted
		int col = 1;
		// Column positions follow FIELDS_FOR_LOOKUP exactly, 1 for netid through 8 for
		// netid_disa_emails_attempted; reordering that constant without this method breaks every
		// lookup.
		info.setNetid(rs.getString(col++));
		// The dates are read as timestamps so the time of day is kept; toJavaUtilDate turns a SQL
		// NULL into null.
		info.setProvisioningDate(DatabaseConnection.toJavaUtilDate(rs.getTimestamp(col++)));
		info.setJobStartDate(DatabaseConnection.toJavaUtilDate(rs.getTimestamp(col++)));
		String affiliationAsString = rs.getString(col++);
		Affiliation affil = Affiliation.getAffiliationFactory()
				.createFromDirectoryType(affiliationAsString);
		info.setAffiliation(affil);
		String statusAsString = rs.getString(col++);
		// valueOf throws if the stored text is NULL or names no Status constant, which aborts the
		// whole lookup, not just this row.
		EmailActivationInfo.Status status = EmailActivationInfo.Status.valueOf(statusAsString);
		info.setStatus(status);
		info.setLastModifiedDate(DatabaseConnection.toJavaUtilDate(rs.getTimestamp(col++)));
		// getInt yields 0 for a SQL NULL counter.
		info.setNetidAcRemindersSent(rs.getInt(col++));
		info.setNetidDisableWarningsSent(rs.getInt(col++));
	}
	//
	// accessors
	//
	public void setIdmDb (IdMgtDBConnection newDb) {
		// Every lookup and update dereferences db, so this must run first.
		db = newDb;
		Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(db);
	}
	public IdMgtDBConnection getIdmDb () {
		return db;
	}
}
