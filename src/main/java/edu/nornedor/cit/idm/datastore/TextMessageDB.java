/*
 * Reads and writes the text_message table, with one row per uuid holding a netid, send count,
 * creation and last-visit times and phone type, and the text_message_history table of sends per
 * netid, using JDBC prepared statements. Every method calls the inherited connect(), works through
 * the inherited connection field, and releases its statement and any result set in a finally
 * block, so cleanup runs even when a lookup throws. Lookups report "nothing found" by throwing an
 * exception rather than returning null or an empty list. createEntry starts each row with a zero
 * send count, writeSmsSentNum later overwrites that count, and lookupByUuidAndWriteLastVisit
 * stamps the visit time.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.TextMessageHistoryInfo;
import edu.nornedor.cit.idm.data.TextMessageInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.TextMessageException;
import edu.nornedor.cit.idm.servers.TextMessageNotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class TextMessageDB extends IdMgtDBConnection {
	
	/**
	 * Phone type codes for callers to use; createEntry and createHistoryEntry store whatever phone
	 * type string they are given without checking it against these.
	 */
	public static final String EMPLOYEE_PHONE_CODE = "TEXT";
	public static final String STUDENT_PHONE_CODE = "ADTX";
	public static final String SPONSORED_NETID_PHONE_CODE = "SPTX";
	
	/**
	 * Overwrites the stored count rather than adding to it, and uses the update count to check
	 * that the uuid exists and is unique. Both exceptions are thrown inside the try block, so
	 * closeAllForWrite still runs.
	 */
	public void writeSmsSentNum(String sUuid, int iSent) throws Exception {

		String sSql = "UPDATE text_message SET sms_sent_num=? WHERE uuid=?";
		PreparedStatement ps = null;

		try {
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setInt(1, iSent);
			ps.setString(2,sUuid);
			int iRowCount = ps.executeUpdate();
			if (iRowCount == 0) {
				throw new TextMessageNotFoundException(
						"No record found for uuid: " + sUuid);
			} else if (iRowCount > 1) {
				throw new TextMessageException(
						"Multiple rows updated for uuid: " + sUuid);
				// should never happen - catastrophe - need to rollback?
			}

		} finally {
			closeAllForWrite(ps);
		}
	}
	
	/**
	 * Returns how many rows were removed, which is 0 when the netid has no entries; no exception
	 * is thrown for that case.
	 */
	public int deleteAllEntriesForNetId(String sNetId) throws Exception {
		
		int iDeleted = 0;
		String sSql = "DELETE FROM text_message WHERE netid = ?";
		PreparedStatement ps = null;
		
		try {
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);

		    iDeleted = ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}

		return iDeleted;
		
	} //end deleteAllEntriesForNetId()
	
	/**
	 * The update count is ignored, so deleting a uuid that does not exist does nothing and raises
	 * no error.
	 */
	public void deleteEntry(String sUuid) throws Exception {
		
		String sSql = "DELETE FROM text_message WHERE uuid = ?";
		PreparedStatement ps = null;
		
		try {
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sUuid);
			ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}
	} //end deleteEntry()
	
	/**
	 * Returns every entry for the netid, in whatever order the database returns them, and throws
	 * TextMessageNotFoundException instead of returning an empty list.
	 */
	public ArrayList<TextMessageInfo> lookupByNetId(String sNetId)
		throws Exception {
		
		String sQry = "SELECT uuid, last_visit, sms_sent_num, created, phone_type FROM text_message WHERE netid = ?";

		boolean bHasRecords = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		ArrayList<TextMessageInfo> alTmi = new ArrayList<TextMessageInfo>();
		
		try {
			connect();
			
			ps = connection.prepareStatement(sQry);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();

			while (rs.next()) {
				TextMessageInfo tmi = new TextMessageInfo();
				tmi.setUuid(rs.getString(1));
				// The netid is copied from the argument rather than selected, because the query
				// already filters on it.
				tmi.setNetId(sNetId);
				tmi.setLastVisitTs(rs.getTimestamp(2));
				tmi.setSmsSentNum(rs.getInt(3));
				tmi.setCreatedTs(rs.getTimestamp(4));
				tmi.setPhoneType(rs.getString(5));

				alTmi.add(tmi);
				bHasRecords = true;
			}

			// The throw happens inside try, so the finally block closes the statement and result
			// set first.
			if (!bHasRecords) {
				throw new TextMessageNotFoundException(
						"No record found for NetId: " + sNetId);
			}
		} finally {
			closeAllForQuery(ps, rs);
		}
		return alTmi;		
	}
	
	/**
	 * Only the first matching row is read. If the same uuid appears on more than one row, the
	 * extra rows are ignored, and a NULL sms_sent_num comes back as 0 from getInt.
	 */
	public TextMessageInfo lookupByUuid(String sUuid) throws Exception {
		
		String sQry = "SELECT netid, last_visit, sms_sent_num, created, phone_type FROM text_message WHERE uuid = ?";

		TextMessageInfo tmi = new TextMessageInfo();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connect();
			
			ps = connection.prepareStatement(sQry);
			ps.setString(1, sUuid);
			rs = ps.executeQuery();

			if (!rs.next()) {
				throw new TextMessageNotFoundException(
						"No record found for uuid: " + sUuid);
			}

			tmi.setUuid(sUuid);
			tmi.setNetId(rs.getString(1));
			tmi.setLastVisitTs(rs.getTimestamp(2));
			tmi.setSmsSentNum(rs.getInt(3));
			tmi.setCreatedTs(rs.getTimestamp(4));
			tmi.setPhoneType(rs.getString(5));
		} finally {
			closeAllForQuery(ps, rs);
		}
		return tmi;
	}
	
	//Looks up the entry and records the current time as its last visit
	public TextMessageInfo lookupByUuidAndWriteLastVisit(String sUuid) throws Exception {

		String sQry = "SELECT netid, last_visit, sms_sent_num, created, phone_type FROM text_message WHERE uuid = ?";
		// The visit time comes from this JVM's clock and is taken before connecting, not from the
		// database server.
		Timestamp tsCurrent = new Timestamp(System.currentTimeMillis());

		TextMessageInfo tmi = new TextMessageInfo();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connect();
			
			// An updatable, forward-only result set lets the same cursor write last_visit back
			// with updateRow, with no separate UPDATE statement. The driver must support
			// CONCUR_UPDATABLE for this select.
			ps = connection.prepareStatement(sQry, ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_UPDATABLE);
			ps.setString(1, sUuid);
			rs = ps.executeQuery();

			if (!rs.next()) {
				throw new TextMessageNotFoundException(
						"No record found for uuid: " + sUuid);
			}

			// All fields are copied before the update, so the returned object holds the previous
			// last_visit, which is null on a first visit if the column has no default, and not the
			// time written below.
			tmi.setUuid(sUuid);
			tmi.setNetId(rs.getString(1));
			tmi.setLastVisitTs(rs.getTimestamp(2));
			tmi.setSmsSentNum(rs.getInt(3));
			tmi.setCreatedTs(rs.getTimestamp(4));
			tmi.setPhoneType(rs.getString(5));

			// Column 2 of the select list is last_visit, and updateRow must run before the finally
			// block closes the result set.
			rs.updateTimestamp(2, tsCurrent);
			rs.updateRow();
		} finally {
			closeAllForQuery(ps, rs);
		}
		return tmi;
		
	} //end lookupByUuidAndWriteLastVisit()

	/**
	 * Inserts a new row with sms_sent_num set to 0 and created set to now. last_visit is not in
	 * the column list, so it takes whatever default the table defines.
	 */
	public void createEntry(String sNetId, String sUuid, String sPhoneType)
			throws Exception {

		long lTimeMillis = System.currentTimeMillis();
		Timestamp tsCurrent = new Timestamp(lTimeMillis);

		String sFields = "uuid, netid, sms_sent_num, created, phone_type";
		
		String sValues = "?, ?, ?, ?, ?";
		// Only constant text is joined into the SQL, and the three caller values are bound as
		// parameters.
		String sSql = "insert into " + "text_message" + "(" + sFields
				+ ") values(" + sValues + ")";

		PreparedStatement ps = null;

		try {
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sUuid);
			ps.setString(2, sNetId);
			ps.setInt(3, 0);
			ps.setTimestamp(4, tsCurrent);
			ps.setString(5,sPhoneType);
			ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}

	} //end createEntry()
	
	public ArrayList<TextMessageHistoryInfo> lookupHistory(String sNetId) throws Exception {
		
		//Newest entries first
		String sSql = "select netid, sent, type, phone_type, phone_num, admin_netid from text_message_history where netid=? order by sent desc";		
		ArrayList<TextMessageHistoryInfo> alEhi = new ArrayList<TextMessageHistoryInfo>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		boolean bFound = false;

		try {
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sNetId);
			rs = ps.executeQuery();
			while (rs.next() ) {
				bFound = true;
				TextMessageHistoryInfo tmhi = new TextMessageHistoryInfo();
				tmhi.setNetId(rs.getString(1));
				tmhi.setSentTime(rs.getTimestamp(2));
				tmhi.setType(rs.getString(3));
				tmhi.setPhoneType(rs.getString(4));
				tmhi.setPhoneNumber(rs.getString(5));
				tmhi.setAdminNetId(rs.getString(6));
				alEhi.add(tmhi);
			}
			

		} finally {
			closeAllForQuery(ps, rs);
		}

		// The empty check runs after the finally block, so resources are already closed. It throws
		// the general NotFoundException rather than TextMessageNotFoundException.
		if (!bFound) {
			throw new NotFoundException("No records found");
		}

		return alEhi;

	} //end lookupHistory()

	/**
	 * Appends one history row stamped with the current time. The last argument is stored in
	 * admin_netid.
	 */
	public void createHistoryEntry(String sNetId, String sType, String sPhoneType,
			String sPhoneNum, String sNetIdMakingThisRequest) throws Exception {

		String sSql = "INSERT into text_message_history (netid, sent, type, phone_type, phone_num, admin_netid) VALUES (?, ?, ?, ?, ?, ?)";

		long lTimeMillis = System.currentTimeMillis();
		Timestamp tsCreate = new Timestamp(lTimeMillis);

		PreparedStatement ps = null;

		try {
			connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);
			ps.setTimestamp(2, tsCreate);
			ps.setString(3, sType);
			ps.setString(4, sPhoneType);
			ps.setString(5, sPhoneNum);
			ps.setString(6, sNetIdMakingThisRequest);

			ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}

	} //end createHistoryEntry()

	/**
	 * Removes the netid's history rows without reporting a count, and does nothing if there are
	 * none.
	 */
	public void deleteAllHistory(String sNetId) throws Exception {

		String sSql = "delete from text_message_history where netid=?";

		PreparedStatement ps = null;

		try {
			connect();
			ps = connection.prepareStatement(sSql);

			ps.setString(1, sNetId);
			ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}

	} //end deleteAllHistory()
	
	/**
	 * Lists the netid of every text_message row whose send count is still 0. A netid with two such
	 * rows appears twice, and an empty result is thrown as NotFoundException.
	 */
	public ArrayList<String> lookupAllNoSmsSent() throws Exception {

		String sSql = "select netid from text_message where sms_sent_num=0";

		ArrayList<String> alNetId = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sNetId = null;

		boolean bFound = false;

		try {
			connect();
			ps = connection.prepareStatement(sSql);
			rs = ps.executeQuery();
			while (rs.next()) {
				bFound = true;
				sNetId = rs.getString(1);
				alNetId.add(sNetId);
			} 

		} finally {
			closeAllForQuery(ps, rs);
		}

		if (bFound) {
			return alNetId;
		} else {
			throw new NotFoundException("No records found");
		}

	} //end lookupAllNoSmsSent()


}
