/*
 * Reads and writes organization, org membership and org role data in an Oracle database. Most of
 * it calls functions in the cu_wd_orgs and cu_wd_orgs_update packages, and the rest uses plain SQL
 * on netidmgr tables. Each package call has the same shape: connect, prepare an anonymous PL/SQL
 * block whose first placeholder is registered as a cursor, execute, read that cursor as a
 * ResultSet, then close the statement and cursor in finally. Read methods map rows through
 * mapResultSetValuesForOrg or mapResultSetValuesForMember, so every org or member query shares one
 * column order, and write methods turn a status cursor of code and message into a Result. The org
 * role methods come together in syncOrgRoleMembershipsForOrgRole, which checks the role, reads the
 * current rows, inserts missing ones and deletes stale ones.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.OrgMemberRecord;
import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.OrgTable;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.WdOrgRoleInfo;
import edu.nornedor.cit.idm.data.WdRoleBasedGroupRecord;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Result;

import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OrgDB - call the database package functions to get and write orgs
 *
 */
public class OrgDB extends IdMgtDBConnection {

	
    public OrgDB() {
    }

    /**
     * Chains to the no-argument constructor and then records the application code, which
     * insertOrgRoleMembership later writes into the update_app column through getApplicationCode.
     */
    public OrgDB(String applicationCode) {
        this();
        setApplicationCode(applicationCode);
    }
      
    /**
     * Passes URL, principal, credential and application code straight to the parent; no statement
     * is prepared here, since every data method connects on its own before preparing its call.
     */
    public OrgDB(String url, String principal, String credential, String applicationCode) {
    	super(url, principal, credential, applicationCode);
    }
    
    /**
     * Returns every org from cu_wd_orgs.get_orgs keyed by refid. If the cursor yields two rows
     * with the same refid, the later row replaces the earlier one without a warning, unlike the
     * mapping methods further down. An empty cursor gives an empty map, never null.
     */
    public HashMap<String,OrgRecord> getOrgs() throws SQLException, Exception {
        String method = programName + ".getOrgs: ";

        String spcall = "begin ? := cu_wd_orgs.get_orgs(); end;";
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        HashMap<String,OrgRecord> ret = new HashMap<String,OrgRecord>();
        OrgRecord org;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	// Slot 1 is the function's return value; registering it as an Oracle cursor is what
        	// lets getObject(1) below be cast to a ResultSet.
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		org = mapResultSetValuesForOrg(rs);
        		// The isDebugEnabled guard avoids building org.toString() for every row when debug
        		// logging is off, which matters on a full-table read.
        		if (logger.isDebugEnabled())
        			logger.debug(method + "rs.next is org of: " + org.toString());
        		ret.put(org.getRefid(),org);
        	}

        	return ret;
        	
        } catch (SQLException sqle) {

            // SQL errors are logged only at debug level and rethrown unchanged, so callers still
            // see the driver's error code; other exceptions are logged at error level before being
            // rethrown.
            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            // Close failures are swallowed so that they never replace the exception or return
            // value already leaving the try block.
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Same query and row mapping as getOrgs, but collects into an OrgTable through its put(refid,
     * record) method, and no per-row debug logging is done.
     */
    public OrgTable getOrgTable() throws SQLException, Exception {
        String method = programName + ".getOrgTable: ";

        String spcall = "begin ? := cu_wd_orgs.get_orgs(); end;";
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgTable oit = new OrgTable();
        OrgRecord oir;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		oir = mapResultSetValuesForOrg(rs);
        		oit.put(oir.getRefid(),oir);
        	}

        	return oit;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Returns the org for one refid. When the cursor is empty the result is a fresh OrgRecord with
     * unset fields rather than null, so a miss cannot be detected by a null check; when several
     * rows come back, the last one wins.
     */
    public OrgRecord getOrg(String refid) throws SQLException, Exception {
        String method = programName + ".getOrg: ";

        String spcall = "begin ? := cu_wd_orgs.get_org(?); end;";
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgRecord or = new OrgRecord();
        OrgRecord oir;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setString(2, refid);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		oir = mapResultSetValuesForOrg(rs);
        		logger.debug(method + "rs.next is oir of: " + oir.toString());
        		or = oir;
        	}
        	
        	return or;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Retrieves the orgs created since the given date in form of an <code>OrgRecord</code> list
     * 
     * @param createdSince Date limiting the query to creation date later than this date
     * @return list of <code>OrgRecord</code>
     * @throws Exception
     */
	public List<OrgRecord> lookupOrgsCreatedSince(
			final Date createdSince) throws Exception {
		
		CallableStatement cs = null;
		ResultSet rs = null;
		List<OrgRecord> list = new ArrayList<OrgRecord>();
		
		try {
			// Unlike the methods above, this one calls connect() and has no catch block:
			// exceptions propagate unlogged, and a failure inside closeAllForQuery is not
			// swallowed and leaves from the finally block.
			this.connect();

			String sql = "begin ? := cu_wd_orgs.get_orgs_created_since(?); end;";
			cs = this.connection.prepareCall(sql);
		
			cs.registerOutParameter(1, OracleTypes.CURSOR);
			// The java.util.Date is converted by the toJavaSqlDate helper before binding; the
			// function compares creation dates against this value.
			cs.setDate(2, this.toJavaSqlDate(createdSince));
			cs.execute();
		
			rs = (ResultSet) cs.getObject(1);
			while (rs.next()) {
				list.add(mapResultSetValuesForOrg(rs));
			}
		
		} finally {
			this.closeAllForQuery(cs, rs);
		}
		
		return list;
	}

    /**
     * Lists the orgs that cu_wd_orgs.get_worker_orgs returns for an emplid, in cursor order;
     * duplicates are kept since the result is a list, and an emplid with no rows yields an empty
     * list. The or and oir locals only pass each mapped record on to ort.
     */
    public ArrayList<OrgRecord> getWorkerOrgs(String emplid) throws SQLException, Exception {
        String method = programName + ".getWorkerOrgs: ";

        String spcall = "begin ? := cu_wd_orgs.get_worker_orgs(?); end;";
        ArrayList<OrgRecord> ort = new ArrayList<OrgRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgRecord or = new OrgRecord();
        OrgRecord oir;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setString(2, emplid);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		oir = mapResultSetValuesForOrg(rs);
        		logger.debug(method + "rs.next is oir of: " + oir.toString());
        		or = oir;
        		ort.add(or);
        	}
        	
        	return ort;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Same flow as getWorkerOrgs but against cu_wd_orgs.get_manager_orgs; rows go through the
     * shared org column layout, so that function must return the same fifteen columns.
     */
    public ArrayList<OrgRecord> getManagerOrgs(String emplid) throws SQLException, Exception {
        String method = programName + ".getManagerOrgs: ";

        String spcall = "begin ? := cu_wd_orgs.get_manager_orgs(?); end;";
        ArrayList<OrgRecord> ort = new ArrayList<OrgRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgRecord or = new OrgRecord();
        OrgRecord oir;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setString(2, emplid);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		oir = mapResultSetValuesForOrg(rs);
        		logger.debug(method + "rs.next is oir of: " + oir.toString());
        		or = oir;
        		ort.add(or);
        	}
        	
        	return ort;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Returns the member rows of one org refid from get_org_members, mapped through
     * mapResultSetValuesForMember; the OrgMemberRecord created up front is replaced on the first
     * row and never returned on its own.
     */
    public ArrayList<OrgMemberRecord> getOrgMembers(String refid) throws SQLException, Exception {
        String method = programName + ".getOrgMembers: ";

        String spcall = "begin ? := cu_wd_orgs.get_org_members(?); end;";
        ArrayList<OrgMemberRecord> omt = new ArrayList<OrgMemberRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgMemberRecord omr = new OrgMemberRecord();

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setString(2, refid);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		omr = mapResultSetValuesForMember(rs);
        		logger.debug(method + "rs.next is omr of: " + omr.toString());
        		omt.add(omr);
        	}
        	
        	return omt;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Overload with no refid: reads every membership across all orgs through get_org_members_all,
     * without per-row logging, since the list covers the whole table.
     */
    public ArrayList<OrgMemberRecord> getOrgMembers() throws SQLException, Exception {
        String method = programName + ".getOrgMembers: ";

        String spcall = "begin ? := cu_wd_orgs.get_org_members_all(); end;";
        ArrayList<OrgMemberRecord> omt = new ArrayList<OrgMemberRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgMemberRecord omr = new OrgMemberRecord();

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		omr = mapResultSetValuesForMember(rs);
        		omt.add(omr);
        	}
        	
        	return omt;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Returns the membership rows for one emplid from get_org_member. A database error with code
     * 20000 ends in a normal return of the list gathered so far, which is empty when the error is
     * raised by execute; any other SQL error is logged at error level, not debug as elsewhere, and
     * rethrown.
     */
    public ArrayList<OrgMemberRecord> getOrgMemberRecs(String emplid) throws SQLException, Exception {
        String method = programName + ".getOrgMembersRecs: ";

        String spcall = "begin ? := cu_wd_orgs.get_org_member(?); end;";
        ArrayList<OrgMemberRecord> omt = new ArrayList<OrgMemberRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgMemberRecord omr = new OrgMemberRecord();

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setString(2, emplid);
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		omr = mapResultSetValuesForMember(rs);
        		omt.add(omr);
        	}
        	
        	return omt;
        	
        } catch (SQLException sqle) {
        	if (sqle.getErrorCode() == 20000)  // Not an exception...
        		return omt;    // the array will have 0 members
        	else {
        		logger.error(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
        		throw (sqle);
        	}
        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Lists orgs changed since lastrun through get_updated_orgs. The java.util.Date is wrapped in
     * a java.sql.Date carrying the same millisecond value before binding.
     */
    public ArrayList<OrgRecord> getUpdatedOrgs(Date lastrun) throws SQLException, Exception {
        String method = programName + ".getUpdatedOrgs: ";

        String spcall = "begin ? := cu_wd_orgs.get_updated_orgs(?); end;";
        ArrayList<OrgRecord> ors = new ArrayList<OrgRecord>();
        CallableStatement callableStatement = null;
        ResultSet rs = null;

        OrgRecord or = new OrgRecord();
        OrgRecord oir;

        logger.debug(method);
        
        try {
        	persistentConnect();
        	callableStatement = this.connection.prepareCall(spcall);
        	callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        	callableStatement.setDate(2, new java.sql.Date(lastrun.getTime()));
        	callableStatement.execute();

        	rs = (ResultSet) callableStatement.getObject(1);

        	while (rs.next()) {
        		oir = mapResultSetValuesForOrg(rs);
        		logger.debug(method + "rs.next is or of: " + oir.toString());
        		or = oir;
        		ors.add(or);
        	}
        	
        	return ors;
        	
        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception reading values from database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, rs);
            } catch (Exception f) {
                // eat this exception...
            }
        }
        
    }

    /**
     * Builds an OrgRecord from the current row by position, so every cursor passed here must
     * return these fifteen columns in this order: refid, manager emplid, manager position, name,
     * description, subtype, state, unit code, level, superior refid, refgroup id, organization
     * code, initial org code, update app and update time. Adding or reordering a column in any
     * org-returning package function shifts every field after it.
     */
    public OrgRecord mapResultSetValuesForOrg(ResultSet resultSet) throws SQLException {
		OrgRecord record = new OrgRecord();

		record.setRefid(resultSet.getString(1));
		record.setManager_emplid(resultSet.getString(2));
		record.setManager_position(resultSet.getString(3));
		record.setName(resultSet.getString(4));
		record.setDescription(resultSet.getString(5));
		record.setSubtype(resultSet.getString(6));
		record.setState(resultSet.getString(7));
		record.setUnit_code(resultSet.getString(8));
		// getInt yields 0 for a SQL NULL, so an org with no level reads as level 0.
		record.setLevel_from_top(resultSet.getInt(9));
		record.setSuperior_refid(resultSet.getString(10));
		record.setRefgroup_id(resultSet.getString(11));
		record.setOrganization_code(resultSet.getString(12));
		record.setInit_org_code(resultSet.getString(13));
		record.setUpdate_app(resultSet.getString(14));
		record.setUpdate_time(resultSet.getDate(15));

		return record;
    }

    /**
     * Maps a membership row by position: refid, emplid, position, name, type, update app, update
     * time. All member-returning cursors used above must share this seven-column order.
     */
    public OrgMemberRecord mapResultSetValuesForMember(ResultSet resultSet) throws SQLException {
		OrgMemberRecord record = new OrgMemberRecord();

		record.setRefid(resultSet.getString(1));
		record.setEmplid(resultSet.getString(2));
		record.setPosition(resultSet.getString(3));
		record.setName(resultSet.getString(4));
		record.setType(resultSet.getString(5));
		record.setUpdate_app(resultSet.getString(6));
		// The timestamp is read only when column 7 is non-null, because getTimestamp returns null
		// for SQL NULL and getTime on it would fail; otherwise update_time stays unset. The
		// Timestamp is copied into a plain java.util.Date with the same milliseconds.
		if (resultSet.getString(7) != null)
			record.setUpdate_time(new Date(resultSet.getTimestamp(7).getTime()));

		return record;
    }

    /**
     * Inserts an org through cu_wd_orgs_update.create_org and reports the outcome as a Result.
     * Parameters 2 to 12 carry the record's fields in the read layout's order, minus refgroup id,
     * initial org code and update time, and app is bound last. The refgroup id is written
     * separately by setOrgRefgroup.
     */
    public Result createOrg(OrgRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".createOrg: ";
        String spCall = "begin ? := cu_wd_orgs_update.create_org(?,?,?,?,?,?,?,?,?,?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getManager_emplid());
            callableStatement.setString(4, or.getManager_position());
            callableStatement.setString(5, or.getName());
            callableStatement.setString(6, or.getDescription());
            callableStatement.setString(7, or.getSubtype());
            callableStatement.setString(8, or.getState());
            callableStatement.setString(9, or.getUnit_code());
            callableStatement.setInt(10, or.getLevel_from_top());
            callableStatement.setString(11, or.getSuperior_refid());
            callableStatement.setString(12, or.getOrganization_code());
            callableStatement.setString(13,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            // The returned cursor holds status rows: column 1 is a return code where 0 means
            // success, column 2 a message. A non-zero code becomes error level 4 with that
            // message, each row is applied in turn, and an empty cursor leaves the Result as
            // constructed.
            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0)
             		ret.setError(4, resultSet.getString(2));
            	else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
       
        }
    }

    /**
     * Updates an existing org through update_org with the same twelve-argument binding as
     * createOrg, so the two parameter lists must change together; the refgroup id is again left to
     * setOrgRefgroup.
     */
    public Result updateOrg(OrgRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".updateOrg: ";
        String spCall = "begin ? := cu_wd_orgs_update.update_org(?,?,?,?,?,?,?,?,?,?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getManager_emplid());
            callableStatement.setString(4, or.getManager_position());
            callableStatement.setString(5, or.getName());
            callableStatement.setString(6, or.getDescription());
            callableStatement.setString(7, or.getSubtype());
            callableStatement.setString(8, or.getState());
            callableStatement.setString(9, or.getUnit_code());
            callableStatement.setInt(10, or.getLevel_from_top());
            callableStatement.setString(11, or.getSuperior_refid());
            callableStatement.setString(12, or.getOrganization_code());
            callableStatement.setString(13,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
            	
             	if (resultSet.getInt(1) != 0)
             		ret.setError(4, resultSet.getString(2));
            	else
            		ret.setSuccess(true);
             	
            }
            
            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /**
     * Writes the refgroup id of one org through set_org_refgroup. A status code of 20000 sets only
     * error level 1 with no message, any other non-zero code sets error level 4 with the message,
     * and 0 marks success.
     */
    public Result setOrgRefgroup(String refid, String refgroup_id, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".setOrgRefgroup: ";
        String spCall = "begin ? := cu_wd_orgs_update.set_org_refgroup(?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, refid);
            callableStatement.setString(3, refgroup_id);
            callableStatement.setString(4,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0) {
             		if (resultSet.getInt(1) == 20000)
             			ret.setErrLevel(1);
             		else
             			ret.setError(4, resultSet.getString(2));
             	} else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /**
     * Deletes one org by refid through delete_org, with the same three-way status handling as
     * setOrgRefgroup: 0 success, 20000 error level 1, anything else error level 4 plus message.
     */
    public Result deleteOrg(String refid) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".deleteOrg: ";
        String spCall = "begin ? := cu_wd_orgs_update.delete_org(?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, refid);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0) {
             		if (resultSet.getInt(1) == 20000)
             			ret.setErrLevel(1);
             		else
             			ret.setError(4, resultSet.getString(2));
             	} else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /**
     * Adds an org member, choosing between two add_org_member signatures by whether the record has
     * a position. With a non-null, non-empty position the six-argument form sends refid, emplid,
     * position, name, type and app; otherwise the four-argument form sends refid, emplid, name and
     * app, and the record's type is not sent. For example, a record whose position is the empty
     * string takes the four-argument path.
     */
    public Result addOrgMember(OrgMemberRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".addOrgMember: ";
        String spCall_pos = "begin ? := cu_wd_orgs_update.add_org_member(?,?,?,?,?,?); end;";
        String spCall_nopos = "begin ? := cu_wd_orgs_update.add_org_member(?,?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
        	if (or.getPosition() != null && or.getPosition().length() != 0) {
        		callableStatement = this.connection.prepareCall(spCall_pos);
        		callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        		callableStatement.setString(2, or.getRefid());
        		callableStatement.setString(3, or.getEmplid());
        		callableStatement.setString(4, or.getPosition());
        		callableStatement.setString(5, or.getName());
        		callableStatement.setString(6, or.getType());
        		callableStatement.setString(7, app);
        	} else {
        		callableStatement = this.connection.prepareCall(spCall_nopos);
        		callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
        		callableStatement.setString(2, or.getRefid());
        		callableStatement.setString(3, or.getEmplid());
        		callableStatement.setString(4, or.getName());
        		callableStatement.setString(5,app);
        	}
        	callableStatement.execute();

        	resultSet = (ResultSet) callableStatement.getObject(1);

        	// Only the first status row is read. Code 20015 maps to error level 3 and any other
        	// non-zero code to level 4, each followed by the message; code 0 marks success.
        	if (resultSet.next()) {
        		int retc = resultSet.getInt(1);
        		String msg = resultSet.getString(2);
        		if (retc != 0) { // error
        			if (retc == 20015)
        				ret.setErrLevel(3);
        			else
        				ret.setErrLevel(4);
        			ret.setMessage(msg);
        		} else {
        			ret.setSuccess(true);
        		}
        	}

        } catch (SQLException sqle) {

        	logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
        	throw (sqle);

        } catch (Exception e) {

        	logger.error(method + "Exception writing values to database", e);
        	throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
       
        // The return sits after the finally block, so the Result is returned whether or not the
        // cursor had a row; exceptions still leave before reaching it.
        return ret;
    }

    /**
     * Updates a member's position and type through update_org_member, keyed by refid and emplid;
     * the member's name is not sent. Status handling matches addOrgMember: 20015 gives error level
     * 3, other non-zero codes level 4, each with the message.
     */
    public Result updateOrgMember(OrgMemberRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".updateOrgMember: ";
        String spCall = "begin ? := cu_wd_orgs_update.update_org_member(?,?,?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        int retc;
        String msg;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getEmplid());
            callableStatement.setString(4, or.getPosition());
            callableStatement.setString(5, or.getType());
            callableStatement.setString(6,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

        	if (resultSet.next()) {
        		retc = resultSet.getInt(1);
        		msg = resultSet.getString(2);
        		if (retc != 0) { // error
        			if (retc == 20015)
        				ret.setErrLevel(3);
        			else
        				ret.setErrLevel(4);
        			ret.setMessage(msg);
        		} else {
        			ret.setSuccess(true);
        		}
        	}

        } catch (SQLException sqle) {

        	logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
        	throw (sqle);

        } catch (Exception e) {

        	logger.error(method + "Exception writing values to database", e);
        	throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
       
        return ret;
    }

    /**
     * Removes one membership by refid and emplid through delete_org_member; the record's other
     * fields are not sent. Status 20000 gives error level 1, other non-zero codes error level 4
     * with the message, and 0 success.
     */
    public Result deleteOrgMember(OrgMemberRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".deleteOrgMember: ";
        String spCall = "begin ? := cu_wd_orgs_update.delete_org_member(?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getEmplid());
            callableStatement.setString(4,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0) {
             		if (resultSet.getInt(1) == 20000)
             			ret.setErrLevel(1);
             		else
             			ret.setError(4, resultSet.getString(2));
             	} else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /**
     * Adds an org owner with refid, emplid and name through add_org_owner. No status code is
     * singled out here: any non-zero code becomes error level 4 with the message.
     */
    public Result addOrgOwner(OrgMemberRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".addOrgOwner: ";
        String spCall = "begin ? := cu_wd_orgs_update.add_org_owner(?,?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getEmplid());
            callableStatement.setString(4, or.getName());
            callableStatement.setString(5, app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0)
             		ret.setError(4, resultSet.getString(2));
            	else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /**
     * Removes an owner by refid and emplid through delete_org_owner, with the same
     * 20000-to-level-1 handling as deleteOrg and deleteOrgMember.
     */
    public Result deleteOrgOwner(OrgMemberRecord or, String app) throws SQLException, Exception {
        Result ret = new Result();

        String method = programName + ".deleteOrgOwner: ";
        String spCall = "begin ? := cu_wd_orgs_update.delete_org_owner(?,?,?); end;";
        CallableStatement callableStatement = null;
        ResultSet resultSet = null;

        try {
        	persistentConnect();
            callableStatement = this.connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, or.getRefid());
            callableStatement.setString(3, or.getEmplid());
            callableStatement.setString(4,app);
            callableStatement.execute();

            resultSet = (ResultSet) callableStatement.getObject(1);

            while (resultSet.next()) {
             	if (resultSet.getInt(1) != 0) {
             		if (resultSet.getInt(1) == 20000)
             			ret.setErrLevel(1);
             		else
             			ret.setError(4, resultSet.getString(2));
             	} else
            		ret.setSuccess(true);
            }

            return ret;

        } catch (SQLException sqle) {

            logger.debug(method + "SQLException with error code " + sqle.getErrorCode(), sqle);
            throw (sqle);

        } catch (Exception e) {

            logger.error(method + "Exception writing values to database", e);
            throw (e);

        } finally {
            try {
            	closeAllForQuery(callableStatement, resultSet);
            } catch (Exception f) {
                // eat this exception...
            }
        }
    }

    /** Builds the refid-to-refgroup_id mapping from the org table.
     * If a refid is seen with differing refgroup_ids, a warning is logged
     * and the later value overwrites the earlier one. */
	public Map<String, String> getWorkdayRefidToIdmRefGroupIdMapping() throws SQLException, Exception {
	
		Map<String,String> workdayToIdm = new HashMap<String,String>();
		
		CallableStatement cs = null;
		ResultSet rs = null;
		
		try {
			// Reuses the full get_orgs cursor and the shared mapper, then keeps two fields per
			// row. This path calls connect() and has no catch, so errors propagate unlogged.
			this.connect();
			
			String sql = "begin ? := cu_wd_orgs.get_orgs(); end;";
			cs = this.connection.prepareCall(sql);
			cs.registerOutParameter(1, OracleTypes.CURSOR);
			cs.execute();
			
			rs = (ResultSet) cs.getObject(1);
			
			while (rs.next()) {
				OrgRecord org = mapResultSetValuesForOrg(rs);	// the database call pulls the entire OrgRecord
				String workdayRefId = org.getRefid();
				String idmRefGroupId = org.getRefgroup_id();	// we want to maintain the refid-->refgroup_id mapping
				
				// The conditional expression handles null on either side: a null new value differs
				// only when the stored value is non-null, and a non-null new value differs when
				// equals fails. For example, a stored null followed by a new "G1" logs the
				// warning, while two nulls do not.
				if ( workdayToIdm.containsKey(workdayRefId)){
					// overwrite the existing entry with each subsequent non-identical entry.
					if( idmRefGroupId == null ? workdayToIdm.get(workdayRefId) != null : ! idmRefGroupId.equals(   workdayToIdm.get(workdayRefId))){
						logger.warn("Refid - refGroupID map not unique! for wdRefId [" 
					+workdayRefId+"], new idmRefGroupId [" + idmRefGroupId + "] overwriting existing [" +
					workdayToIdm.get(workdayRefId)+"]");	
					}
				}
				
				// The put runs for every row, warned or not, so the last row seen for a refid
				// decides the final value.
				workdayToIdm.put(org.getRefid(),idmRefGroupId);	
			}

	
		} finally {
			this.closeAllForQuery(cs, rs);
		}
	
		return workdayToIdm;
	}


	/** Builds the refid-to-orgCode mapping from the org table.
	* If a refid is seen with differing orgCodes, a warning is logged
	* and the later value overwrites the earlier one.
	* */
	public Map<String, String> getWorkdayRefidToOrgCodeMapping() throws SQLException, Exception {
	
		Map<String,String> refidToCode = new HashMap<String,String>();
		
		CallableStatement cs = null;
		ResultSet rs = null;
		
		try {
			this.connect();
			
			String sql = "begin ? := cu_wd_orgs.get_orgs(); end;";
			cs = this.connection.prepareCall(sql);
			cs.registerOutParameter(1, OracleTypes.CURSOR);
			cs.execute();
			
			rs = (ResultSet) cs.getObject(1);
			
			while (rs.next()) {
				OrgRecord org = mapResultSetValuesForOrg(rs);	// the database call pulls the entire OrgRecord
				String workdayRefId = org.getRefid();
				String orgCode = org.getOrganization_code();	// we want to maintain the refid-->orgCode mapping
				
				// The new orgCode is compared with equals against the stored value; with "A1"
				// stored and "B2" arriving, the warning is logged and the put below keeps "B2".
				if ( refidToCode.containsKey(workdayRefId)){
					// overwrite the existing entry with each subsequent non-identical entry.
					if(  ! orgCode.equals(   refidToCode.get(workdayRefId))){
						logger.warn("Refid - orgCode map not unique! for wdRefId [" 
					+workdayRefId+"], new orgCode [" + orgCode + "] overwriting existing [" +
					refidToCode.get(workdayRefId)+"]");	
					}
				}
				
				refidToCode.put(org.getRefid(),orgCode);	
			}

	
		} finally {
			this.closeAllForQuery(cs, rs);
		}
	
		return refidToCode;
	}

	
	/*
	 * Looks up the OU for a position id and emplid via cu_wd_orgs.get_ou.
	 * A missing row or a null/empty OU is reported as NotFoundException.
	 * */
	public String lookupOuByPositionId (String positionID, String emplID) throws NotFoundException, Exception {
		CallableStatement cs = null;
		ResultSet rs = null;
	
		try{
			this.connect();
		
			String sql = "begin ? := cu_wd_orgs.get_ou(?,?); end;";
		
			cs = this.connection.prepareCall(sql);
			cs.registerOutParameter(1, OracleTypes.CURSOR);
			cs.setString(2, positionID);
			cs.setString(3, emplID);
			cs.execute();
		
			rs = (ResultSet) cs.getObject(1);
		
			// Only the first row is read and its first column taken as the OU; any further rows
			// are ignored.
			if (rs.next()){
				String ou =  rs.getString(1);
				
				if (ou == null || ou.isEmpty()){
					// treated as "not found", since no meaningful OU came back. Log a warning.
					logger.warn("cu_wd_orgs.get_ou("+positionID+","+emplID+") returned null, which is unexpected.");
					throw new NotFoundException("Null or missing OU for position id ["+positionID+"] emplid ["+emplID+"]");
				}else{
					return ou;
				}
			}else{
				throw new NotFoundException("OU not found for position id ["+positionID+"] emplid ["+emplID+"]");
			}
		}catch(SQLException sqle){
			if  ( sqle.getErrorCode() == 20000 ){
			
			// error 20000 raised by the db package is treated as NotFound, passing on its message.
			
				throw new NotFoundException( sqle.getMessage() );
			}
			// Any other SQL error is rethrown as is; a NotFoundException thrown inside the try is
			// not an SQLException and passes through this catch untouched.
			throw sqle;
		}finally{
	
			this.closeAllForQuery(cs, rs);
		}
	
	}

	/**
	 * Checks that orgRoleId appears exactly once in org_roles_to_group before reading its members,
	 * so an unknown role raises NotFoundException and a duplicated one a plain Exception instead
	 * of an empty list coming back.
	 */
	public List<WdOrgRoleInfo> lookupOrgRoleMembersByRole (String orgRoleId) throws NotFoundException, Exception{

		verifyOrgRoleIdRecognized(orgRoleId);

		return lookupOrgRoleMembersByRoleNoRecognitionCheck(orgRoleId);
	}

	/**
	 * Reads every org_roles row for the role with plain SQL, copying role, emplid, refid and netid
	 * into WdOrgRoleInfo objects. Without the recognition check, an unknown role simply yields an
	 * empty list.
	 */
	public List<WdOrgRoleInfo> lookupOrgRoleMembersByRoleNoRecognitionCheck(
			String orgRoleId) throws Exception {
	
		List<WdOrgRoleInfo> list = new ArrayList<WdOrgRoleInfo>();
	
		PreparedStatement getMembersPs = null;
		ResultSet getMembersResultSet = null;
		
		try{
			connect();
			
			// The filter is on role alone, so rows for that role across all orgs are returned.
			getMembersPs = this.getConnection().prepareStatement(" SELECT role,emplid,refid,netid FROM netidmgr.org_roles WHERE role = ? ");
			getMembersPs.setString(1, orgRoleId);
			
			getMembersResultSet = getMembersPs.executeQuery();
			
			while(getMembersResultSet.next()){
			
				WdOrgRoleInfo tuple = new WdOrgRoleInfo();
			
				tuple.setOrgRoleId ( getMembersResultSet.getString( 1 ) );
				tuple.setEmplid    ( getMembersResultSet.getString( 2 ) );
				tuple.setOrgRefId  ( getMembersResultSet.getString( 3 ) );
				tuple.setNetid     ( getMembersResultSet.getString( 4 ) );
				
				list.add(tuple);
			
			}
			
			return list;
		}finally{
			closeAllForQuery(getMembersPs, getMembersResultSet);
		}
	
	}

	/**
	 * Inserts one org_roles row. The netid is checked against active alias rows first, so an
	 * unknown or inactive netid throws NotFoundException before any insert; update_app comes from
	 * the application code and update_time from the database clock through SYSDATE.
	 */
	public void insertOrgRoleMembership(WdOrgRoleInfo info) throws Exception{
	
		PreparedStatement ps = null;
		
		try{
	
			final String netid = info.getNetid();
		
			ensureNetidExists(netid);
		
			connect();
		
			ps = this.getConnection().prepareStatement(" INSERT INTO netidmgr.org_roles (" +
			                                                "     emplid " +
			                                                ", netid " +
			                                                ", refid " +
			                                                ", role " +
			                                                ", update_app " +
			                                                ", update_time " +
			                                                " ) VALUES ( " +
			                                                "? , ? , ? , ? , ? , SYSDATE " +
			                                                ") ");
		
			ps.setString(1, info.getEmplid());
			ps.setString(2, netid);
			ps.setString(3, info.getOrgRefId());
			ps.setString(4, info.getOrgRoleId());
			ps.setString(5, this.getApplicationCode());

			// A constraint violation surfaces from execute as an SQLException;
			// syncOrgRoleMembershipsForOrgRole catches the integrity-violation subclass and lets
			// error code 2291 through as a warning.
			ps.execute();

		}finally{
			closeAllForWrite(ps);
		}
	
	}


	/**
	 * Throws NotFoundException unless at least one alias row has this netid with state 'A';
	 * several matching rows are accepted. It prepares and closes its own statement, so
	 * insertOrgRoleMembership connects again afterwards before preparing the insert.
	 */
	private void ensureNetidExists(String netid) throws Exception{
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
	
			this.connect();
			
			ps = this.getConnection().prepareStatement(" select netid from alias where netid = ? and state='A' ");
			
			ps.setString(1, netid);
			
			rs = ps.executeQuery();
			
			if(!rs.next()){
				throw new NotFoundException("netid not found: " + netid);
			}
	
		}finally{
	
			this.closeAllForQuery(ps, rs);
	
		}
	
	}

	/**
	 * Deletes org_roles rows matching all four keys, emplid, netid, refid and role, which are the
	 * same fields theseTwoWdOrgRoleInfosAreIndistinguishable compares, so every row equal to the
	 * given membership goes, duplicates included. Zero rows deleted is not treated as an error.
	 */
	public void removeOrgRoleMembership(WdOrgRoleInfo info) throws Exception {
	
		PreparedStatement ps = null;

		try{
	
			connect();
			
			ps = this
					.getConnection()
					.prepareStatement(
							"DELETE FROM netidmgr.org_roles WHERE emplid=? AND netid=? AND refid=? AND role=?");

			ps.setString(1, info.getEmplid());
			ps.setString(2, info.getNetid());
			ps.setString(3, info.getOrgRefId());
			ps.setString(4, info.getOrgRoleId());

			ps.execute();
		
		}finally{
	
			closeAllForWrite(ps);
	
		}

	}

	/**
	 * Reads the whole role-to-group table: each row pairs a role and org refid with a group, and
	 * the ignore_org column is turned by ynToBoolean into the flag stored by
	 * setOrgIrrelevantForThisGroup.
	 */
	public List<WdRoleBasedGroupRecord> lookupWorkdayRolesForMappingToGroups() throws Exception{
	
		List<WdRoleBasedGroupRecord> list = new ArrayList<WdRoleBasedGroupRecord>();
	
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		try{
	
			connect();
	
			ps = this.getConnection().prepareStatement(" SELECT role , group_name , refid , ignore_org FROM netidmgr.org_roles_to_group ");
	
			rs = ps.executeQuery();
	
			while(rs.next()){
	
				WdRoleBasedGroupRecord info = new WdRoleBasedGroupRecord();
				info.setWorkdayRole			(rs.getString(1));
				// The group_name column is stored as the record's refgroupid.
				info.setRefgroupid			(rs.getString(2));
				info.setOrgRefId			(rs.getString(3));
				info.setOrgIrrelevantForThisGroup (ynToBoolean(rs.getString(4)));
				
				list.add(info);
			
			}
		
		}finally{
			this.closeAllForQuery(ps, rs);
		}
	
		return list;
	
	}

	/**
	 * Syncs the netidmgr.org_roles table for the given org role with the
	 * Workday-derived memberships: adds the memberships missing from the IdM table,
	 * then removes the IdM memberships that are not in the Workday-derived list.
	 * 
	 * @param workdayOrgRoleMemberships
	 * @param orgRoleId
	 * @throws Exception 
	 * @throws NotFoundException 
	 */
	public void syncOrgRoleMembershipsForOrgRole (List<WdOrgRoleInfo> workdayOrgRoleMemberships, String orgRoleId)
					throws NotFoundException, Exception{
		
		// The IdM rows are read once, before any change, and loop 2 walks that same list, so rows
		// inserted by loop 1 are never removal candidates in the same run. This call also verifies
		// the role, so an unrecognized role aborts the sync before anything is written.
		List<WdOrgRoleInfo> existingIdmTableOrgRoleMemberships = lookupOrgRoleMembersByRole(orgRoleId);
		
		logger.debug("Existing IdM org_roles table for ["+orgRoleId+"] has tuples: "+existingIdmTableOrgRoleMemberships.size());
	
		int numExistingMembershipsVerifiedOneWay = 0;
		int numExistingMembershipsVerifiedTheOtherWay = 0;
		int numMembershipsAdded = 0;
 		int numMembershipsRemoved = 0;
		
		// LOOP 1.
	
		// FIRST LOOP checks if each workday-derived membership is already
		// known by idm, and adds it if not.
	
		for(final WdOrgRoleInfo wdInfo : workdayOrgRoleMemberships){
	        
			// An entry for another role is logged and never inserted. Loop 2 still matches against
			// the full list, but such an entry cannot equal any IdM row here, because every IdM
			// row carries orgRoleId and the comparison includes the role.
			if( ! orgRoleId.equals(wdInfo.getOrgRoleId())){
				logger.error("while syncing org role memberships for role ["+orgRoleId+"], a WdOrgRoleInfo in the list ["+wdInfo+"] did not match that org! skipping...");
				continue;
			}
			boolean alreadyInIdm = false;
	        
			// Matching is a nested linear scan, so its cost is the product of the list sizes; 200
			// Workday entries against 200 IdM rows means up to 40,000 comparisons for one role.
			for(final WdOrgRoleInfo idmInfo : existingIdmTableOrgRoleMemberships){
				if (theseTwoWdOrgRoleInfosAreIndistinguishable(wdInfo, idmInfo)){
					logger.debug("org role membership already exists in idm db: "+wdInfo);
					alreadyInIdm = true;
					numExistingMembershipsVerifiedOneWay++;
					break;
				}
			}

			if(!alreadyInIdm){
				logger.info("adding org role membership: "+wdInfo);
				
				try{
					// A NotFoundException from the netid check only skips this entry without
					// counting it as added, and the rest of the list is still processed.
					insertOrgRoleMembership(wdInfo);
					numMembershipsAdded++;
				}catch(NotFoundException nfe){
					logger.warn("skipping unrecognized netid while inserting org_role_membership: "+wdInfo);
				}catch( SQLIntegrityConstraintViolationException sqle ){
					if (sqle.getErrorCode() == 2291){  // ORA-02291: integrity constraint violated - parent key not found
						logger.warn("SQL constraint error while trying to insert this org role membership ["+wdInfo+"]" +
								" - it probably just means that the org in question is a 'dummy' org that we are not tracking in org_master." +
								" -- " + sqle
								);
					}else{
						// Any other constraint violation, like any SQLException not caught here,
						// ends the sync at this entry; inserts already made in this run are not
						// undone by this method.
						throw sqle;
					}
				}
			}
		}

		// LOOP 2. SECOND LOOP removes the idm memberships no longer present in workday.

		for(final WdOrgRoleInfo idmInfo : existingIdmTableOrgRoleMemberships){
		    
			// Each IdM row with no equal Workday entry is deleted through removeOrgRoleMembership,
			// which removes every row sharing its four keys.
			boolean stillThereInWorkday = false;  

			for(final WdOrgRoleInfo wdInfo : workdayOrgRoleMemberships){
				if (theseTwoWdOrgRoleInfosAreIndistinguishable(wdInfo, idmInfo)){
					logger.debug("org role membership still exists in workday: "+wdInfo);
					stillThereInWorkday = true;
					numExistingMembershipsVerifiedTheOtherWay++;
					break;
				}
			}

			if(!stillThereInWorkday){
				logger.info("removing org role membership: "+idmInfo);
				removeOrgRoleMembership(idmInfo);
				numMembershipsRemoved++;
			}
		}

		// Each counter tallies matched pairs seen from one side. They agree when neither list
		// holds duplicates, but two identical Workday entries matching one IdM row give 2 one way
		// and 1 the other, and the exception is thrown. It is raised only after all inserts and
		// removals above have run.
		if( numExistingMembershipsVerifiedOneWay != numExistingMembershipsVerifiedTheOtherWay ){
			throw new Exception("for org: ["+orgRoleId+"] - numExistingMembershipsVerifiedOneWay:"+ 
					numExistingMembershipsVerifiedOneWay +" but numExistingMembershipsVerifiedTheOtherWay:"+
					numExistingMembershipsVerifiedTheOtherWay +" -- they should be equal!");
		}

	}

	/**
	 * Checks whether netid holds orgRoleId at orgRefId or at any org above it, by scanning the
	 * rows from lookupOrgRoleMembersByRoleAndOrgRefId; the netid comparison is exact and
	 * case-sensitive, and the scan stops at the first match.
	 */
	public boolean lookupIfNetidIsInWorkdayRoleForOrgRefid(
			String netid, String orgRefId, String orgRoleId)
			throws Exception {
	
		boolean isMember = false;
	
		List<WdOrgRoleInfo> roleMembersForThisRefid = lookupOrgRoleMembersByRoleAndOrgRefId(orgRoleId, orgRefId);
	
		for(final WdOrgRoleInfo checkMe : roleMembersForThisRefid){
			
			if (netid.equals(checkMe.getNetid())){
				isMember = true;
				break;
			}
		
		}
		
		return isMember;
	}

	/**
	 * Tries each of the person's jobs in order, taking the org refid from the job's "Org ID"
	 * entry, and returns true at the first org whose hierarchy holds the role for netid. Each job
	 * costs one hierarchical query, so a person with three jobs and no match runs three queries,
	 * and a person with no jobs gets false.
	 */
	public boolean lookupIfNetidIsInWorkdayRoleForAnyOfPersonsWorkdayOrgs(String netid, PersonInfo personBeingLookedUp, String orgRoleId) throws Exception {
	
		boolean isMember = false;
		
		for(final Job personsJob : personBeingLookedUp.getJobs()){
		    final String orgRefId = personsJob.get("Org ID");
		    if ( lookupIfNetidIsInWorkdayRoleForOrgRefid( netid, orgRefId, orgRoleId)){
				isMember = true;
				break;
			}
		}
	
		return isMember;
	}

	/**
	 * Returns role members attached to orgRefId or to any org above it. The CONNECT BY subquery
	 * starts at the given refid and follows superior_refid upward, so for org A under B under C
	 * the rollup holds A, B and C, and a role row at C is returned for a query on A. Name,
	 * refgroup id and level are selected in the rollup but not read. These table names carry no
	 * schema prefix, unlike the netidmgr ones above, so they resolve through the session's schema
	 * or synonyms.
	 */
	public List<WdOrgRoleInfo> lookupOrgRoleMembersByRoleAndOrgRefId(
			String orgRoleId, String orgRefId) throws Exception {

		List<WdOrgRoleInfo> list = new ArrayList<WdOrgRoleInfo>();
	
		PreparedStatement getMembersPs = null;
		ResultSet getMembersResultSet = null;
	
		try{
			connect();
			
			// role members of the given org and of every org above it in the hierarchy
			getMembersPs = this.getConnection().prepareStatement("select   r.role   , r.emplid   , r.refid   , r.netid from   org_roles r" +
                                                                 "   inner join ( select       org.refid       , org.refgroup_id       , org.name       , level as level_from_queried_org     from       org_master org" +
                                                                 "       start with org.refid = ?" +
                                                                 "       connect by prior superior_refid = refid   )  org_rollup     on r.refid = org_rollup.refid" +
                                                                 " where   r.role = ? ");
			
			getMembersPs.setString(1, orgRefId);
			getMembersPs.setString(2, orgRoleId);
			
			getMembersResultSet = getMembersPs.executeQuery();
			
			while(getMembersResultSet.next()){
			
				WdOrgRoleInfo tuple = new WdOrgRoleInfo();
			
				tuple.setOrgRoleId ( getMembersResultSet.getString( 1 ) );
				tuple.setEmplid    ( getMembersResultSet.getString( 2 ) );
				tuple.setOrgRefId  ( getMembersResultSet.getString( 3 ) );
				tuple.setNetid     ( getMembersResultSet.getString( 4 ) );
		
				list.add(tuple);
			
			}
		
			return list;
	
		}finally{
			closeAllForQuery(getMembersPs, getMembersResultSet);
		}
	
	}

	/**
	 * Two memberships count as equal when emplid, netid, org refid and role all match by
	 * String.equals, so case and surrounding spaces matter. The first argument's four getters are
	 * dereferenced directly and must be non-null; nulls in the second argument simply make the
	 * match fail.
	 */
	public boolean theseTwoWdOrgRoleInfosAreIndistinguishable (WdOrgRoleInfo wdInfo, WdOrgRoleInfo idmInfo){
	
		if (     wdInfo.getEmplid().equals(idmInfo.getEmplid())
		      && wdInfo.getNetid().equals(idmInfo.getNetid())
		      && wdInfo.getOrgRefId().equals(idmInfo.getOrgRefId())
		      && wdInfo.getOrgRoleId().equals(idmInfo.getOrgRoleId())
		    ){
			return true;
		}
	
		return false;
	}


	/**
	 * Counts rows in org_roles_to_group for the role: none raises NotFoundException and more than
	 * one a plain Exception, so lookupOrgRoleMembersByRole goes on only when the role appears
	 * exactly once.
	 */
	private void verifyOrgRoleIdRecognized (String orgRoleId) throws NotFoundException, Exception{
		
		PreparedStatement checkRolePs = null;
		ResultSet  checkRoleResultSet = null;

		try{
    
			connect();
	
			checkRolePs = this.getConnection().prepareStatement(" SELECT role FROM netidmgr.org_roles_to_group WHERE role = ? ");
			checkRolePs.setString(1, orgRoleId);
			
			checkRoleResultSet = checkRolePs.executeQuery();
			
			String roleFromIdmDb = "";
			int  numRolesWithThisId = 0;
			while(checkRoleResultSet.next()){
				roleFromIdmDb = checkRoleResultSet.getString(1);
				numRolesWithThisId++;
			}

			if(numRolesWithThisId==0){
				throw new NotFoundException("Role was not found in IdM table (unrecognized) for org role id: " + orgRoleId);
			}

			if(numRolesWithThisId>1){
				throw new Exception("Multiple rows found in IdM table for org role id: " + orgRoleId);
			}

		}finally{
			closeAllForQuery(checkRolePs, checkRoleResultSet);
		}
	
	}

}
