/*
 * Maps between employee ids and applicant ids in the admss.application_status table: one method
 * writes the applicant id for an employee, and two lookups share a helper that requires exactly
 * one matching row.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AdmSsDB extends DatabaseConnection
{
	public AdmSsDB() { }

	/**
	 * Returns the number of rows updated, which is 0 when no row has that employee id rather than
	 * an exception.
	 */
	public int writeAppIdByEmpId(String sAppId, String sEmpId)
			throws Exception
	{
		String sSql = "UPDATE admss.application_status set applicant_id = ? where emplid = ?";
		int iUpdated = 0;
		PreparedStatement ps = null;
		
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sAppId);
			ps.setString(2, sEmpId);
			iUpdated = ps.executeUpdate();
		}
		finally
		{
			closeAllForWrite(ps);
		}
		
		return iUpdated;
	}

	
	public String lookupAppIdByEmpId(String sEmpId)
			throws Exception
	{
		String sSql = "select applicant_id from admss.application_status where emplid = ?";
		String sAppId = lookupXbyY(sSql, sEmpId);
		return sAppId;
	}

	
	public String lookupEmpIdByAppId(String sAppId)
			throws Exception
	{
		String sSql = "select emplid from admss.application_status where applicant_id = ?";
		String sEmpId = lookupXbyY(sSql, sAppId);
		return sEmpId;
	}

	
	/**
	 * The query must bind one parameter and select one column. A second row raises
	 * MultipleRecordsException and no row raises NotFoundException, so a result is returned only
	 * for exactly one match.
	 */
	private String lookupXbyY(String sSql, String sId)
			throws Exception
	{
		String sAppId = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try
		{
			connect();
			ps = connection.prepareStatement(sSql);
			ps.setString(1, sId);
			rs = ps.executeQuery();
			
			boolean bGotOne = false;
			
			while ( rs.next() )
			{
				if ( bGotOne )
				{
					throw new MultipleRecordsException("Multiple records found in admss.ipnow for: " + sId);
				}

				sAppId = noNullAndTrim(rs.getString(1));
				bGotOne = true;
			}

			if ( !bGotOne )
			{
				throw new NotFoundException("No record in admss.ipnow for: " + sId);
			}
		}
		finally
		{
			closeAllForQuery(ps, rs);
		}
		
		return sAppId;
	}
}
