/*
 * Reads and writes reference group rows through stored procedures, on the connection inherited
 * from IdMgtDBConnection. Each data method calls persistentConnect, prepares one callable
 * statement, registers position 1 as a cursor out parameter, binds its inputs from position 2 on,
 * executes, and reads the cursor that comes back. Write and delete read a status code from cursor
 * column 1, where 0 means success, and a message from column 2. Lookup results go into the
 * caller's list, and member queries return a map. Connection settings come from setPropertiesFile
 * or setProperties, which must leave URL, user and password set before isValid passes.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.DeptInfoTable;
import edu.nornedor.cit.idm.data.RefGroupRecord;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import oracle.jdbc.OracleTypes;

public class RefgroupDB extends IdMgtDBConnection {
	/**
	 * Used as the log prefix only by the two property methods; the data methods use fixed
	 * "IdMgtDB." prefixes instead.
	 */
	private String programName = this.getClass().getSimpleName();
	/**
	 * Seven placeholders: the result cursor at 1 and six inputs, which writeRefGroups binds at
	 * positions 2 through 7.
	 */
	private final static String REFERENCE_GROUP_INSERT_SPCALL_ALT =
            "begin ? := cu_provisioning_refgroup.set_refgroup(?,?,?,?,?,?); end;";
	private final static String REFERENCE_GROUP_LOOKUP_SPCALL =
            "begin ? := cu_provisioning_refgroup.lookup_refgroups(?); end;";
	private final static String REFERENCE_GROUP_GET_SPCALL =
            "begin ? := cu_provisioning_refgroup.get_refgroup_members(?); end;";
	
	private final static String REFERENCE_GROUP_GET_SPCALL_ALT =
            "begin ? := cu_provisioning_refgroup.get_refgroup_membersnotwrittenyet(?); end;";
	
	private final static String REFERENCE_GROUP_DELETE_SPCALL =
            "begin ? := cu_provisioning_refgroup.delete_refgroup(?,?); end;";
	
	public RefgroupDB(String appCode) {
		super(appCode);
	}

	@Override
	public void setPropertiesFile( String propertiesFile ) throws Exception {
		String method = programName + ".setPropertiesFile: ";
		LoadProperties lp = new LoadProperties();
		try {			
			lp.setPropertiesFileName(propertiesFile);
			setProperties(lp.getProperties());
			if(!isValid()) {
				logger.error(method+
					    "Failed to read database properties from properties file");
				throw new Exception(method+
					    "Failed to read database properties from properties file");
			}
			logger.info(method+
				    "Successfully read database properties from properties file");
		}
		catch (Exception e) {
			logger.error(
					method+ 
				    "Exception reading values from database", e);
			throw e;
		}
		return;
	}

	@Override
	public void setProperties(Properties props) {
		String method = programName + ".setProperties: ";
		String value;
		
		value = props.getProperty("IdmgtUrl");
		if(value != null) {
			setUrl(value);
		}
		
		value = props.getProperty("IdmgtPrincipal");
		if(value != null) {
			setUser(value);	
		}
		
		value = props.getProperty("IdmgtCredential");
		if(value != null) {
			setPassword(value);		
		}
		
		if(isValid()) {
			logger.info(method+ "Successfully read database properties from properties object");
		}
		else {
			logger.error(method+ "Failed to read database properties from properties object");
		}
	}

	/**
	 * @return a boolean
	 * This method writes reference group records for a user
	 */
	public boolean writeRefGroupRecords (ArrayList<String> groups, 
			                      String netid,
			                      String emplid,
			                      String jobType,
			                      DeptInfoTable dit) 
		throws SQLException, Exception {
		boolean ok = false;
		try{
			// Turns each group id into a record whose display name and description are looked up
			// in dit by that same id.
			ArrayList<RefGroupRecord> records = new ArrayList<RefGroupRecord>();
			for (String group : groups) {
				RefGroupRecord rgr = new RefGroupRecord();
				rgr.setRefgroupid(group);
				rgr.setDisplayname(dit.getInfo(group).getDisplayname());
				rgr.setDesc(dit.getInfo(group).getDescription());
				records.add(rgr);
			}
			ok=writeRefGroups(records, netid, emplid);
		}catch(SQLException e){
			// Only SQLException is absorbed here, which leaves ok false. Any other exception from
			// writeRefGroups reaches the caller.
			logger.error("writeRefGroupRecordsSQLException with error code " + e.getErrorCode(), e);
		}
		return ok;
		
	}
     
	/**
	 * @return a boolean
	 * This method writes reference group records for a user
	 */
	public boolean writeRefGroups (ArrayList<RefGroupRecord> groups, 
			                       String netid,
			                       String emplid) 
		throws SQLException, Exception {		
		// A nonzero retc or a SQLException for one record is logged and sets ok to false, and the
		// loop moves on to the next record. Only a failure to connect or prepare the call reaches
		// the caller as an exception.
		boolean ok = true;

		// The elapsed time goes to timerLogger, not to the main logger.
		long startTime = System.currentTimeMillis();
		String method = "IdMgtDB.writeRefGroups: ";

		logger.debug(
				method +
			    groups.size() + " records to write");

		CallableStatement	callableStatement = null;
		ResultSet resultSet = null;
		int rowCnt = 0;
		int updateCnt = 0;
		int errorCnt = 0;

		try {			
			persistentConnect();
			// The statement is prepared once and reused for every record, with only the bound
			// values changing between executions.
			callableStatement = connection.prepareCall(REFERENCE_GROUP_INSERT_SPCALL_ALT);	
		}
		catch (Exception e) {
			logger.error(
					method +
			        "Exception attempting to get connection and prepare call", e);
			throw e;
		}
		// An empty list executes nothing and returns true.
		Iterator<RefGroupRecord>  recIt = groups.iterator();
		while( recIt.hasNext() ) {
			RefGroupRecord refgroup = recIt.next();
				
			rowCnt++;
			callableStatement.setString(2, netid );	
			callableStatement.setString(3,emplid );
			callableStatement.setString(4, refgroup.getRefgroupid());
			callableStatement.setString(5, refgroup.getDisplayname());
			callableStatement.setString(6, refgroup.getDesc());
			// Every record is written with the fixed value "NO" as the sixth input.
			callableStatement.setString(7, "NO");
			try{		
				// The cursor out parameter is registered again before each execute on the reused
				// statement.
				callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
				callableStatement.execute();
				resultSet = (ResultSet)callableStatement.getObject(1);			

				logger.debug(
						method +
					    "Obtained ResultSet from database");

				// Each cursor row is counted on its own, so a call that returns two rows with retc
				// 0 adds 2 to updateCnt for a single record.
				while(resultSet.next()) {						
				    int retc = resultSet.getInt(1);
				    String msg = resultSet.getString(2);		
				   
				    if(retc==0){
				    	updateCnt++;
				    }
				    else {	
				    	logger.error(
							    method +
							    "Failed to update request " +
							    
								": retc=" + retc +
								", msg=" + msg);
				    	errorCnt++;
				    	ok = false;
				    }				    
				}	
			} catch (SQLException e) {
				logger.error(
						method +
						"SQLException with error code " + e.getErrorCode(), e);
				ok = false;
			}finally {
				// The cursor of each record is closed here before the next record is executed.
				if (resultSet != null) {
					resultSet.close();
				}
			}			
		}
		try {
			// Failures while closing are ignored, so they never change the returned value.
			closeAllForQuery(callableStatement, resultSet);
		}
		catch (Exception e) {};	
		if(logger.isDebugEnabled()) {
		logger.debug(
				method +
		        "Processed " + rowCnt + " records, " + updateCnt + " writes were successful");
		}
		
	    long diff = (System.currentTimeMillis() - startTime);
	    timerLogger.info(method+diff+" ms");
		
		return ok;
	}
	
	/**
	 * removes refgroup records that are no longer needed
	 * @return true, this still throws
	 */
	public boolean delRefGroupRecords (ArrayList<RefGroupRecord> groups, 
            String netid) 
			throws SQLException, Exception {
		
		// Collects only the group ids and hands them to delRefGroups.
		ArrayList<String> g = new ArrayList<String>();
		Iterator<RefGroupRecord > it = groups.iterator();
		while(it.hasNext()){
			g.add(it.next().getRefgroupid());
		}
		boolean ok = delRefGroups(g,netid);
		return ok;
	}

	
	/**
	 * removes refgroup records that are no longer needed
	 * @return true, this still throws
	 */
	public boolean delRefGroups (ArrayList<String> groups, 
			                         String netid) 
		throws SQLException, Exception {
		// Nothing below sets ok to false. A failed delete is only logged, and a SQLException ends
		// the method by being thrown.
		boolean ok = true;
		long startTime = System.currentTimeMillis();
		String method = "IdMgtDB.delRefGroupRecords(without jobtype): ";
		logger.debug(
                   method +
			       netid);
		
		CallableStatement callableStatement = null;
		ResultSet	resultSet = null;
		int delCnt=0;
		int rowCnt=0;
		
		try {
			persistentConnect();			
			// The call takes netid at position 2 and the group id at position 3.
			callableStatement = connection.prepareCall(REFERENCE_GROUP_DELETE_SPCALL);
		}
		catch (Exception e) {
			logger.error(
					method +
					"Exception attempting to get connection and prepare call", e);
			throw e;
		}
			
		logger.debug(
                method +
			    "deleting records in ref group table for: "
			    + netid + " groups: " + groups);
		Iterator<String> recIt = groups.iterator();
		while( recIt.hasNext() ) {
			String deptID = recIt.next();
			logger.debug(
	                method +
				    "deleting record in ref group table for: "
				    + netid + " group: " + deptID);
			try{
				rowCnt++;
				callableStatement.registerOutParameter(1, OracleTypes.CURSOR);	
				callableStatement.setString(2, netid);
				callableStatement.setString(3, deptID);	
				callableStatement.execute();
				resultSet = (ResultSet)callableStatement.getObject(1);			

				while(resultSet.next()) {						
				    int retc = resultSet.getInt(1);
				    String msg = resultSet.getString(2);		
				   
				    if(retc==0){
				    	delCnt++;
				    	logger.debug(
				    			method + 
							    msg); 
				    }
				    else {			    	
				    	// A nonzero retc does not stop the loop, and the remaining groups are
				    	// still deleted.
				    	logger.error(
								method +
				                "Failed to delete reference group  " + deptID +
				                "for " + netid +
								": retc=" + retc +
								", msg=" + msg);
				    }				    
				}	
			} catch (SQLException e) {
				// Unlike writeRefGroups, the first SQLException closes the statement and rethrows,
				// so the groups after it are not processed.
				logger.error(
					        method +
		                    "SQLException with error code " + e.getErrorCode(), e);
				try {
					closeAllForQuery(callableStatement, resultSet);
				}
				catch (Exception ce) {};
				throw e;
			} finally {
				if (resultSet != null) {
					resultSet.close();
				}
			}
		
		}
		// This close is not guarded, so an exception here reaches the caller after all the deletes
		// have run.
		closeAllForQuery(callableStatement, resultSet);	
		if(logger.isDebugEnabled()) {
		logger.debug(
				method +
		        "Processed " + rowCnt + " records, " + delCnt + " deletes were successful");	
		}
        long diff = (System.currentTimeMillis() - startTime);
        timerLogger.info(method+diff+" ms");
		return ok;
	}

	/**
	 * @return a boolean
	 * This method get the reference groups for a user		 
	 */
	public boolean lookupRefGroupRecords (String netid, 
			                              ArrayList<String> groups ) 
	throws SQLException, Exception {				
		// Returns true whenever it returns at all. Results are appended to the groups list passed
		// in, which is not cleared first.
		boolean ok = true;
		long startTime = System.currentTimeMillis();
		String method = "IdMgtDB.lookupRefGroupRecords: ";
		logger.debug(
				   method +
				   netid);
		CallableStatement callableStatement = null;
		ResultSet	resultSet = null;
		int rowCnt=0;
		
		try {
			persistentConnect();	
			callableStatement = connection.prepareCall(REFERENCE_GROUP_LOOKUP_SPCALL);
		}
		catch (SQLException e) {
			logger.error(
					method +
			        "Exception attempting to get connection and prepare call", e);
			throw e;
		}					
		
		logger.debug(
                "reading records in ref group table for: "
                + netid);
		try{
			rowCnt++;
			callableStatement.registerOutParameter(1, OracleTypes.CURSOR);	
			callableStatement.setString(2, netid);	
			callableStatement.execute();				
			resultSet = (ResultSet)callableStatement.getObject(1);
			logger.debug(
					   method + 
					   "Obtained ResultSet from database");
			
			// Column 2 of each row is appended, so repeated values appear more than once in the
			// list.
			while(resultSet.next()) {						
				groups.add(resultSet.getString(2));
				logger.debug(
						   method + 
						   "Added a group to the array: " +
						   resultSet.getString(2));
			    			    
			}	
		} catch (SQLException e) {
			logger.error(
				        method + 
	                    "SQLException with error code " + e.getErrorCode(), e);
			throw e;
		}
		catch (Exception e) {
			logger.error(
					method +
					"SQLException with error code ", e);
			throw e;
		}
		finally {
			// The statement and cursor are closed whether the query succeeded or threw.
			try {
				closeAllForQuery(callableStatement, resultSet);
			}
			catch (Exception e) {};		
		}
		
		long diff = (System.currentTimeMillis() - startTime);
		timerLogger.info(method+diff+" ms");
		return ok;
	}
	/**
	 * @return members of a refgroup
	 * This method gets members of a refgroup		 
	 */
	public HashMap<String,String> getRefGroupMembers (String refgroup ) 
	throws SQLException, Exception {				
		// Maps cursor column 1 to column 2. An empty cursor returns an empty map.
		HashMap<String,String> members = new HashMap<String,String>();
		long startTime = System.currentTimeMillis();
		String method = "IdMgtDB.getrefgroupmembers: ";
		logger.debug(
				method + ": for" +
				refgroup);
		CallableStatement callableStatement = null;
		ResultSet	resultSet = null;
		int rowCnt=0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(REFERENCE_GROUP_GET_SPCALL);
			{						

				rowCnt++;
				callableStatement.registerOutParameter(1, OracleTypes.CURSOR);	
				callableStatement.setString(2,  refgroup);	
				callableStatement.execute();				
				resultSet = (ResultSet)callableStatement.getObject(1);
				
				logger.debug(
						method + 
				      "Obtained ResultSet from database");
				
				while(resultSet.next()) {				
                    // When a key appears twice, the later row overwrites the earlier value.
                    members.put(resultSet.getString(1),resultSet.getString(2));
					logger.debug(
							method + 
					      "Added a group to the array: ");	
				}	
			}
		} catch (SQLException e) {
			logger.error(
					method + 
                    "SQLException with error code " + e.getErrorCode(), e);
		throw e;
		}
		catch (Exception e) {
			logger.error(
					method +
					"Exception attempting to get connection and prepare call", e);
			throw e;
		}finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			}
			catch (Exception e) {};		
		}
		
		long diff = (System.currentTimeMillis() - startTime);
		timerLogger.info(method+diff+" ms");
		
		return members;
	}
	
	/**
	 * Same flow as getRefGroupMembers, but it calls the get_refgroup_membersnotwrittenyet
	 * procedure. It shares that method's log prefix, so the log does not tell the two apart.
	 */
	public HashMap<String,String> getRefGroupMembersEmpls (String refgroup ) 
	throws SQLException, Exception {				
		HashMap<String,String> members = new HashMap<String,String>();
		long startTime = System.currentTimeMillis();
		String method = "IdMgtDB.getrefgroupmembers: ";
		logger.debug(
				method + ": for" +
				refgroup);
		CallableStatement callableStatement = null;
		ResultSet	resultSet = null;
		int rowCnt=0;
		
		try {
			persistentConnect();
			callableStatement = connection.prepareCall(REFERENCE_GROUP_GET_SPCALL_ALT);

			callableStatement.registerOutParameter(1, OracleTypes.CURSOR);	
			callableStatement.setString(2,  refgroup);	
			callableStatement.execute();				
			resultSet = (ResultSet)callableStatement.getObject(1);
			
			logger.debug(
					method + 
			      "Obtained ResultSet from database");
			
			while(resultSet.next()) {				
                // Duplicate keys keep the value from the last row read.
                members.put(resultSet.getString(1),resultSet.getString(2));
				logger.debug(
						method + 
				      "Added a group to the array: ");	
			}	
			
		} catch (SQLException e) {
			logger.error(
					method + 
                    "SQLException with error code " + e.getErrorCode(), e);
		throw e;
		}
		catch (Exception e) {
			logger.error(
					method +
					"Exception attempting to get connection and prepare call", e);
			throw e;
		}finally {
			try {
				closeAllForQuery(callableStatement, resultSet);
			}
			catch (Exception e) {};		
		}
		
		long diff = (System.currentTimeMillis() - startTime);
		timerLogger.info(method+diff+" ms");
		
		return members;
	}


}
