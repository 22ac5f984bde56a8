/*
 * Reads constituent names and mailing addresses from a data mart through the inherited connection
 * and returns them as CrDataMartInfo objects. The one query method connects, runs a fixed SQL
 * statement with no parameters, copies each row into a new object by column position, and passes
 * the statement and result set to closeAllForQuery in a finally block.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.CrDataMartInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class CrDataMartDB extends DatabaseConnection {
	
	public ArrayList<CrDataMartInfo> lookupChsAffiliatesInNeedOfProv() throws Exception {
		ArrayList<CrDataMartInfo> alCrDmi = new ArrayList<CrDataMartInfo>();
		// DISTINCT drops duplicate rows from the join. Oracle's || treats a null part as empty, so
		// first name Ann, last name Lee and no middle name or suffix gives "Ann  Lee ".
		String sSql = "" +
				"SELECT DISTINCT " +
				"al10.common_id, " +
				"al10.preferred_first_name " +
				"|| ' ' || al10.preferred_middle_name " +
				"|| ' ' || al10.preferred_last_name " +
				"|| ' ' || al10.preferred_suffix, " +
				"al10.best_address1, " +
				"al10.best_address2, " +
				"al10.best_address3, " +
				"al10.best_address4, " +
				"al10.best_city, " +
				"al10.best_state, " +
				"al10.best_postal, " +
				"al10.best_country_ldesc " +
				"FROM " +
				"psprod.cr_initiative_fact al1, " +
				"psprod.cr_constituent_dim al10, " +
				"psprod.cr_audience_dim al23 " +
				"WHERE (al23.audience_sid(+) = al1.audience_sid " +
				"AND al1.constituent_sid(+) = al10.constituent_sid) " +
				"AND ((al23.av_audience IN ('091001', 'DU550H') " +
				"AND al10.mailable_living = 'Y' " +
				"AND al10.netid IS NULL " +
				"AND al10.primary_constituent_type IN " +
					"('Friend', " +
					"'Grandparent', " +
					"'Non-Alum Spouse of Alumni', " +
					"'Parent')))"; 
		
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			this.connect();
			ps = connection.prepareStatement(sSql);
			rs = ps.executeQuery();
			while (rs.next()) {
				CrDataMartInfo crDmi = new CrDataMartInfo();
				// The indexes follow the select list order, so column 1, common_id, is stored as
				// the employee id.
				crDmi.setEmpId(rs.getString(1));
				crDmi.setPrefFullName(rs.getString(2));
				crDmi.setAddr1(rs.getString(3));
				crDmi.setAddr2(rs.getString(4));
				crDmi.setAddr3(rs.getString(5));
				crDmi.setAddr4(rs.getString(6));
				crDmi.setCity(rs.getString(7));
				crDmi.setState(rs.getString(8));
				crDmi.setPostal(rs.getString(9));
				crDmi.setCountry(rs.getString(10)); 
				alCrDmi.add(crDmi);
			}
			// No matching rows gives an empty list, not null.
			return alCrDmi;
		} finally {
			// Runs on success or failure, when ps and rs may still be null.
			this.closeAllForQuery(ps, rs);
		}
	}
	
}
