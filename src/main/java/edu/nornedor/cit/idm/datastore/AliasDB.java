package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.AliasDisabledException;
import edu.nornedor.cit.idm.servers.AliasException;
import edu.nornedor.cit.idm.servers.AliasNotFoundException;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.util.Config;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.jdbc.OracleTypes;

/**
 * Data access for the ALIAS table. Updates go through cu_alias stored procedures that return a
 * cursor whose first column is a return code. A few methods read or update the table directly with
 * plain SQL.
 */
public class AliasDB extends 
IdMgtDBConnection implements AliasDbInterface {
	
	public AliasDB () {
		super();
		programName = this.getClass().getSimpleName();
	}

	public AliasDB (Config c) {
		super();
		setUrl(c.getAliasUrl());
		setUser(c.getAliasAdminId());
		setPassword(c.getAliasAdminPwd());
	}

	/**
	 * Reads the row with plain SQL instead of the cu_alias lookup, and is the only lookup here
	 * that fills the last MIT login timestamp. All rows are counted before deciding: zero gives
	 * NotFoundException, more than one gives MultipleRecordsException.
	 */
	public AliasInfo lookupInfoByNetIdByPassSp(String sNetId) throws Exception {
		String sSql = "SELECT netid, emplid, state, owner, last_mit_login FROM alias WHERE netid=?";
		AliasInfo ai = new AliasInfo();
		PreparedStatement ps=null;
		ResultSet rs=null;
		int iRecordsFound = 0;

		try {
			connect();
			ps=connection.prepareStatement(sSql);
			ps.setString(1,sNetId);

			rs=ps.executeQuery();
			while(rs.next()) {
				ai.setNetId(rs.getString(1));
				ai.setEmpId(rs.getString(2));
				ai.setState(rs.getString(3));
				ai.setOwner(rs.getString(4));
				ai.setTsLastMitLogin(rs.getTimestamp(5));
				++iRecordsFound;
			}

		} finally {
			closeAllForQuery(ps,rs);
		}
		if(iRecordsFound==0) {
			throw new NotFoundException("No record in ALIAS for NetID: "+sNetId);
		}
		if(iRecordsFound>1) {
			throw new MultipleRecordsException("Multiple records in ALIAS for NetID: "+sNetId);
		}
		return ai;
	}

	/**
	 * Returns null when the row exists but last_mit_login is null; a missing row still throws from
	 * the lookup.
	 */
	public Date lookupLastMitLoginDateByNetid(String netid) throws NotFoundException, Exception {
		AliasInfo info = lookupInfoByNetIdByPassSp(netid);
		Timestamp mitLastLoginTimestamp = info.getTsLastMitLogin();
		if (mitLastLoginTimestamp != null) {
			return new Date(mitLastLoginTimestamp.getTime());
		}
		return null;
	}
	
	/**
	 * update alias record's last_mit_login given netid.
	 *  BY-PASSES Stored Procs.
	 *
	 * @param sNetId
	 * @param ts
	 * @throws Exception
	 */
	public void udpateLastLoginByNetId(String sNetId, Timestamp ts) throws Exception {
		String sSql = "UPDATE alias SET last_mit_login=? WHERE netid=?";
		PreparedStatement ps=null;
		int iRowCount = 0;

		try {
			connect();
			ps=connection.prepareStatement(sSql);
			ps.setTimestamp(1, ts);				
			ps.setString(2,sNetId);

			iRowCount = ps.executeUpdate();

		} finally {
			closeAllForWrite(ps);
		}
		// Zero and several updated rows both raise NotFoundException; only the message tells them
		// apart.
		if(iRowCount==0) {
			throw new NotFoundException("No record in ALIAS for NetID: "+sNetId);
		}
		if(iRowCount>1) {
			throw new NotFoundException("Multiple records in ALIAS for NetID: "+sNetId);
		}
	}
	
	
	/**
	 * Updates the owner of the alias entry with the given netid.
	 *
	 * @param sNetId
	 * @param sOwner
	 * @param sNetIdMakingThisRequest
	 * @throws Exception
	 */
	public void updateOwner(String sNetId, String sOwner, String sNetIdMakingThisRequest) throws Exception {
		// Bind 1 is the returned cursor, so the three inputs fill binds 2 to 4 in array order.
		String sCall = "begin :1 := cu_alias.alias_update_owner( :2 , :3 , :4 ); end;";

		String sa[] = new String[3];
		sa[0] = sNetId;
		sa[1] = sOwner;
		sa[2] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}

	/**
	 * The eight values fill binds 2 to 9 in this order, so the array order must match the
	 * procedure's parameter order.
	 */
	public void createEntrySpecialMbox(String sMbox, String sFirst, String sMiddle, String sLast, String sSuffix
			, String sOwner, String sNotes, String sNetIdMakingThisRequest) throws Exception {
		String sCall = "begin :1 := cu_alias.alias_create_special( :2 , :3 , :4 , :5 , :6 , :7 , :8 , :9 ); end;";

		String sa[] = new String[8];
		sa[0] = sMbox;
		sa[1] = sFirst;
		sa[2] = sMiddle;
		sa[3] = sLast;
		sa[4] = sSuffix;
		sa[5] = sOwner;
		sa[6] = sNotes;
		sa[7] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}

	/**
	 * Sets the emplid of the alias entry with the given netid.
	 *
	 * @param sNetId
	 * @param sEmpId
	 * @param sNetIdMakingThisRequest
	 * @throws Exception
	 */
	public void updateEmpIdByNetId(String sNetId, String sEmpId, String sNetIdMakingThisRequest) throws Exception {
		// The key and field names are literals in the call, so only binds 2 to 4 come from the
		// array.
		String sCall = "begin :1 := cu_alias.alias_update( 'NETID', :2 , 'EMPLID' , :3 , :4 ); end;";

		String sa[] = new String[3];
		sa[0] = sNetId;
		sa[1] = sEmpId;
		sa[2] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}

	/**
	 * Enables the given netid.
	 *
	 * @param sNetId
	 * @param sNetIdMakingThisRequest
	 * @throws Exception
	 */
	public void enableNetId(String sNetId, String sNetIdMakingThisRequest) throws Exception {
		String sCall = "begin :1 := cu_alias.alias_enable_netid( :2 , :3 ); end;";

		String sa[] = new String[2];
		sa[0] = sNetId;
		sa[1] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}

	/**
	 * Disables the given netid.
	 *
	 * @param sNetId
	 * @param sNetIdMakingThisRequest
	 * @throws Exception
	 */
	public void disableNetId(String sNetId, String sNetIdMakingThisRequest) throws Exception {
		String sCall = "begin :1 := cu_alias.alias_disable_netid( :2 , :3 ); end;";

		String sa[] = new String[2];
		sa[0] = sNetId;
		sa[1] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}
	
	/**
	 * Just restricted to netid!!
	 *
	 * @param sNetId
	 * @param sNetIdMakingThisRequest
	 * @throws Exception
	 */
	@Override
	public void deleteEntry(String sNetId, String sNetIdMakingThisRequest) throws Exception {
		String sCall = "begin :1 := cu_alias.alias_delete_netid( :2 , :3 ); end;";

		String sa[] = new String[2];
		sa[0] = sNetId;
		sa[1] = sNetIdMakingThisRequest;
		fabulouslyHandy(sCall, sa);
	}

	/**
	 * All of the "fancy" options code that is the same in the methods that update the database is moved in here.
	 *  This code obtains a connection, prepares a call, populates the input fields.  Then it executes the
	 *  statement and checks the return code in the result.  Code 20000 means the alias wasn't found, and any
	 *  other non-zero code gets thrown as an AliasException.
	 *
	 * @param sCall
	 * @param sa
	 * @throws Exception
	 */
	private void fabulouslyHandy(String sCall, String[] sa) throws Exception {
		// this spot used by all update methods
		String sErrorMsg = "";
		// connect() runs before the try, so a connection failure leaves nothing to close.
		connect();
		CallableStatement cs=null;
		ResultSet rs=null;

		try {
			cs=connection.prepareCall(sCall);
			cs.registerOutParameter(1,OracleTypes.CURSOR);							// oracle
			// Element p goes to bind 2+p because bind 1 is the out cursor; a 3-element array fills
			// binds 2, 3 and 4.
			for(int p=0;p<sa.length;p++) {
				cs.setString(2+p, sa[p]);
			}
			cs.execute();
			rs=(ResultSet)cs.getObject(1);
			// Only the first row is read; a zero code in it means success and any further rows are
			// ignored.
			if(rs.next()) {
				int iReturn = rs.getInt(1);
				if(iReturn!=0) {
					sErrorMsg = rs.getString(2);				// 2 from sproc is varchar2, the "error message"
					// 20000 maps to AliasNotFoundException; every other non-zero code becomes
					// AliasException carrying the procedure's message from column 2.
					if (iReturn == 20000) {
						throw new AliasNotFoundException(sErrorMsg);
					} else {
						throw new AliasException(sErrorMsg);
					}
				} 
				// only valid return: a single row with a zero return code
			} else {
				// An empty cursor is treated as an error because no return code came back.
				throw new AliasException("Result set error");	// shouldn't happen
			}
		} finally {
			closeAllForQuery(cs,rs);
		}
	}

	/**
	 * Creates a new netid for the given person.
	 *
	 * @param pi
	 * @param sNetIdMakingThisRequest
	 * @return the new netid
	 * @throws NotProvisionableException if no netid can be made from the person's name
	 * @throws Exception
	 */
	@Override
	public String createEntryNetId(PersonInfo pi, String sNetIdMakingThisRequest) throws NotProvisionableException, Exception {
		Name theName = null;
		try {
			// A NotFoundException from the name check becomes NotProvisionableException, so
			// callers can tell an unusable name from other failures.
			theName = pi.getName();
			theName.assertCanMakeNetidFromName();					// may throw NotFound exception
		} catch (NotFoundException nfe) {
			throw new NotProvisionableException(nfe.getMessage());
		}
		
		// The SSN slot is always sent as an empty string.
		String sNewNetId = createEntryNetId(
				pi.getEmplid(),
				"",
				theName.getNoNull("First"), theName.getNoNull("Middle"),  
				theName.getNoNull("Last"), theName.getNoNull("Suffix"), 
				pi.getDept(),
				pi.getNoNull("Academic Career"), pi.getNoNull("Academic Program"),
				pi.getNoNull("Exception Sponsor's Netid"),
				sNetIdMakingThisRequest);
		return sNewNetId;
	}
	
	/**
	 * sSsnNoLongerUsed is ignored. Binds 2 to 12 follow the procedure's parameter order.
	 */
	public String createEntryNetId(String sEmpId, String sSsnNoLongerUsed, String sFirst, String sMiddle, String sLast, String sSuffix,
			String sDept,
			String sAcadCareer, String sAcadProgram, String sSponsor, String sNetIdMakingThisRequest
			) throws Exception {
		String sNewNetId="";
		String sErrorMsg = "";
		
		String sCall = "begin ? := cu_alias.alias_create(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); end; ";

		CallableStatement cs=null;
		ResultSet rs=null;

		try {
			connect();
			cs=connection.prepareCall(sCall);
			cs.registerOutParameter(1,OracleTypes.CURSOR);							// oracle
			// ix starts at 2 because bind 1 is the out cursor; the 11 inputs end at bind 12.
			int ix = 2;
			
			cs.setString(ix++, sEmpId);
			cs.setString(ix++, "");	// no longer using ssn
			cs.setString(ix++, sFirst);
			cs.setString(ix++, sMiddle);
			cs.setString(ix++, sLast);
			cs.setString(ix++, sSuffix);
			cs.setString(ix++, sDept);
			cs.setString(ix++, sAcadCareer);
			cs.setString(ix++, sAcadProgram);
			cs.setString(ix++, sSponsor);
			cs.setString(ix++, sNetIdMakingThisRequest);
			
			cs.execute();
			rs=(ResultSet)cs.getObject(1);
			if(rs.next()) {
				int iReturn = rs.getInt(1);
				if(iReturn==0) {					// 1 from sproc is returncode, zero means no error
					sNewNetId = rs.getString(2);	// 2 from sproc is varchar2, the "new netid"
				} else {
					// Unlike fabulouslyHandy, this procedure puts the new netid in column 2 and
					// the message in column 3, and code 20000 gets no separate exception.
					sErrorMsg = rs.getString(3);	// 3 from sproc is varchar2, the "error message"
					throw new AliasException(sErrorMsg);
				}
			} else {
				throw new AliasException("Result set error");	// shouldn't happen
			}
		} finally {
			closeAllForQuery(cs,rs);
		}
		return sNewNetId;
	}
	
	// 
	// lookups, querys
	//
	public AliasInfo lookupInfoByEmpId(String sEmpId) throws Exception {
		AliasInfo ai = lookupInfo("EMPLID", sEmpId);
		return ai;
	}
	
	public AliasInfo lookupInfoByNetId(String sNetId) throws Exception {
		AliasInfo ai = lookupInfo("NETID", sNetId);
		return ai;
	}
	
	/**
	 * Shared by the EMPLID and NETID lookups. Cursor column 3 is skipped; state is column 4 and
	 * owner column 5. With no rows, an AliasInfo with no fields set is returned instead of an
	 * exception.
	 */
	private AliasInfo lookupInfo(String sKeyType, String sKeyValue) throws AliasNotFoundException, Exception {
		String sCall = "begin :1 := cu_alias.alias_lookup_all( :2 , :3 ); end;";
		ResultSet rs=null;
		CallableStatement cs=null;
		AliasInfo ai = new AliasInfo();
	
		connect();
		try {
			cs=connection.prepareCall(sCall);
			cs.registerOutParameter(1,OracleTypes.CURSOR);
			cs.setString(2, sKeyType);
			cs.setString(3, sKeyValue);
			cs.execute();
			rs=(ResultSet)cs.getObject(1);

			int iNumRecords = 0;
			while(rs.next()) {								// better be only one
				// Throws on the second row whatever its state, so a match must be unique.
				if(++iNumRecords!=1) {
					throw new AliasException("Multiple records found: "+iNumRecords);
				}
				ai.setNetId(rs.getString(1));
				ai.setEmpId(rs.getString(2));
				ai.setState(rs.getString(4));
				ai.setOwner(rs.getString(5));
			}
			return ai;
		} catch (SQLException sqle) {
			// The connection is closed on any SQL error. Oracle error code 20000 raised by the
			// procedure means the key was not found.
			close();
			if (20000 == sqle.getErrorCode()) {		// key not found
				throw new AliasNotFoundException(sKeyType+" "+sKeyValue+" not found in AliasDB");
			} else {
				throw sqle;
			}
		} finally {
			closeAllForQuery(cs,rs);
		}
	}
	
	private AliasInfo lookupInfoEnabled(String sKeyType, String sKeyValue) throws AliasNotFoundException, Exception {
		String sCall = "begin :1 := cu_alias.alias_lookup_all( :2 , :3 ); end;";
		ResultSet rs=null;
		CallableStatement cs=null;
		AliasInfo ai = new AliasInfo();
	
		connect();
		try {
			cs=connection.prepareCall(sCall);
			cs.registerOutParameter(1,OracleTypes.CURSOR);
			cs.setString(2, sKeyType);
			cs.setString(3, sKeyValue);
			cs.execute();
			rs=(ResultSet)cs.getObject(1);

			int iNumRecords = 0;
			while(rs.next()) {								// better be only one enabled
				String state = rs.getString(4);
				// Only rows with state "A" are counted. Disabled rows next to one enabled row
				// still succeed; no enabled row gives AliasNotFoundException.
				if ("A".equals(state)) {
					if(++iNumRecords!=1) {
						throw new AliasException("Multiple records found: "+iNumRecords);
					}
					ai.setNetId(rs.getString(1));
					ai.setEmpId(rs.getString(2));
					ai.setState(state);
					ai.setOwner(rs.getString(5));
				}
			}
			if (iNumRecords==0) {
				throw new AliasNotFoundException("no enabled netids for "+sKeyType+" "+sKeyValue+" found in AliasDB");
			}
			return ai;
		} catch (SQLException sqle) {
			close();
			if (20000 == sqle.getErrorCode()) {		// key not found
				throw new AliasNotFoundException(sKeyType+" "+sKeyValue+" not found in AliasDB");
			} else {
				throw sqle;
			}
		} finally {
			closeAllForQuery(cs,rs);
		}
	}

	// should refactor so that existsNetId calls lookupNetIdBy
	public boolean existsNetId(String sNetId) throws Exception {
		// Any exception other than AliasNotFoundException propagates instead of returning false.
		boolean bReturn = true;
		try {
			lookupInfo("NETID", sNetId);
		} catch (AliasNotFoundException anfe) {
			bReturn = false;
		}
		return bReturn;
	}
	
	/**
	 * Will throw AliasDisabledException if netid in Alias table is not enabled.
	 * @param sNetId
	 * @return
	 * @throws Exception
	 */
	public String lookupEmpIdByNetId(String sNetId) throws Exception {
		// Fails on several matching rows even if only one is enabled. A unique but disabled match
		// gives AliasDisabledException.
		AliasInfo ai = lookupInfo("NETID", sNetId);
		if(!ai.isEnabled()) {
			throw new AliasDisabledException();
		}
		return ai.getEmpId();
	}
	
	@Override
	public AliasInfo lookupInfoEnabledByNetid(String netid) throws AliasNotFoundException, Exception {
		return lookupInfoEnabled("NETID", netid);
	}
	
	@Override
	public AliasInfo lookupInfoEnabledByEmplid(String emplid) throws AliasNotFoundException, Exception {
		return lookupInfoEnabled("EMPLID", emplid);
	}
	
	
	
	public String lookupNetIdByEmpIdEnabled(String sEmpId) throws AliasNotFoundException, Exception {
		AliasInfo ai = lookupInfoEnabledByEmplid(sEmpId);
		return ai.getNetId();
	}
	
	/**
	 * Will throw AliasNotFoundException if no enabled entry matches the empid,
	 * and AliasException if empid is found for multiple enabled netids.
	 * @param sEmpId
	 * @return
	 * @throws Exception
	 */
	public String lookupNetIdByEmpIdEnabledOld(String sEmpId) throws Exception {
		// The state filter is in the SQL. The count is checked after the statement is closed: zero
		// gives AliasNotFoundException, several give AliasException.
		String sSql = "select netid from alias where emplid=? and state='A'";
		PreparedStatement ps=null;
		ResultSet rs=null;
		int iNumRecords = 0;
		String sNetId = null;
		try {
			connect();
			ps=connection.prepareStatement(sSql);
			ps.setString(1,sEmpId);
			rs=ps.executeQuery();
		
			while(rs.next()) {
				++iNumRecords;
				sNetId = rs.getString(1);
			}
		} finally {
			closeAllForQuery(ps,rs);
		}
		if (iNumRecords == 0) {
			throw new AliasNotFoundException("No record found for EmpId: "+sEmpId);
		}
		if (iNumRecords > 1) {
			throw new AliasException("Multiple enabled records found for EmpId: "+sEmpId);
		}
		return sNetId;
	}

	/**
	 * Will throw AliasDisabledException if the matching entry is not enabled.
	 * @param sEmpId
	 * @return
	 * @throws Exception
	 * @throws AliasDisabledException 
	 * @throws AliasNotFoundException 
	 */
	public String lookupNetIdByEmpId(String sEmpId) throws AliasNotFoundException, AliasDisabledException, Exception {
		// Same rules as lookupEmpIdByNetId, keyed on emplid.
		AliasInfo ai = lookupInfo("EMPLID", sEmpId);
		if(!ai.isEnabled()) {
			throw new AliasDisabledException();
		}
		return ai.getNetId();
	}
	
}
