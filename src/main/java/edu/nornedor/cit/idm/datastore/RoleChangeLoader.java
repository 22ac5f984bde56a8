/*
 * Gathers role changes for a date range from two change tables, using the IdMgtDBConnection passed
 * to the constructor or setter. Position changes describe roles by position and supervisory org,
 * while master changes describe them by directory type and primary department node. The two public
 * range lookups join both lists, position changes first. One of them keeps only the listed netids,
 * and both then sort by date. Each query method connects, reads every row into a RoleChangeInfo,
 * and closes the statement and result set in finally.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.RoleChangeInfo;
import edu.nornedor.cit.idm.util.Common;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will return a list of all role changes.
 */
public class RoleChangeLoader {

    protected final Log log = LogFactory.getLog( getClass() );
	
	/**
	 * Must be set through the constructor or the setter before any lookup, because every query
	 * calls db.connect on it.
	 */
	private IdMgtDBConnection db = null;
	
	/**
	 * This returns a list of all role changes within a date range limited to netids specified by caller.
	 */
	public List<RoleChangeInfo> lookupRoleChangesByDateRange( Collection<String> listOfNetids ,  Date from, Date to ) throws Exception {
		
		/*
		 * There may be duplicate changes among the two result lists.
		 */
		List<RoleChangeInfo> listAll = lookupSignificantProvPositionChangesByDateRange( from, to );
		// Rows from both tables are kept side by side, and the same change can appear once from
		// each.
		listAll.addAll( lookupSignificantProvMasterChangesByDateRange( from, to ) ); 
		
		List<RoleChangeInfo> list = new ArrayList<RoleChangeInfo>();
		for( RoleChangeInfo checkMe : listAll ){
			// Filtering happens after both full queries, so every change in the range is read even
			// when only a few netids are wanted. The cost of contains depends on the collection
			// passed in.
			if ( listOfNetids.contains( checkMe.getNetid() )  ) {
				list.add( checkMe );
			}
		}
		
		// Collections.sort is stable, so changes with the same date keep the position-then-master
		// order.
		sortByDate( list );
		
		return list;
	}
	
	/**
	 * This returns a list of all role changes within a date range.
	 */
	public List<RoleChangeInfo> lookupRoleChangesByDateRange( Date from, Date to ) throws Exception {
		
		/*
		 * There may be duplicate changes among the two result lists.
		 */
		List<RoleChangeInfo> list = lookupSignificantProvPositionChangesByDateRange( from, to );
		// Same combining as the filtered overload, without the netid filter.
		list.addAll( lookupSignificantProvMasterChangesByDateRange( from, to ) ); 
		
		sortByDate( list );
		
		return list;
	}
	
	
			
	/*
	 * Returns position changes that add or remove a position or change its supervisory org.
	 */				
	public List<RoleChangeInfo> lookupSignificantProvPositionChangesByDateRange ( Date from, Date to ) throws Exception {
		
		List<RoleChangeInfo> list = new ArrayList<RoleChangeInfo>();
		
		PreparedStatement ps = null ;
		ResultSet rs = null; 
		try {
			// Each query connects on its own, so calling the public lookups runs connect twice.
			db.connect();
			
			
			// Add only significant changes, such as:
			// add a role, remove a role, change dept/unit/office of role
			ps = db.getConnection().prepareStatement( "select netid , emplid , action_date "
					
					+ "  , action , position "
					+ "  , old_supervisory_org_refid , supervisory_org_refid "
					
					+ " from netidmgr.provisioning_position_changes "
					+ "\twhere action_date >= ?"
					+ "\t\tand action_date <= ? "
					+ "\t\tand ( (action in ('A','D') ) " 
					+ "\t\t\tor (decode(old_supervisory_org_refid, supervisory_org_refid, 0, 1) = 1 ) "
					+ "\t\t\t ) "
					+ " order by action_date " 
			);
			
			// Both bounds are inclusive, matching the >= and <= in the query.
			ps.setTimestamp( 1 , DatabaseConnection.toJavaSqlTimestamp( from ) );
			ps.setTimestamp( 2 , DatabaseConnection.toJavaSqlTimestamp( to ) );
			
			rs = ps.executeQuery();

			while ( rs.next() ) {
				
				RoleChangeInfo info = new RoleChangeInfo() ;

				info.setNetid( rs.getString( 1 ) );
				info.setEmplid( rs.getString( 2 ) );
				info.setDate( DatabaseConnection.toJavaUtilDate( rs.getTimestamp( 3 ) ) );
				
				String actionCode			= Common.noNulls( rs.getString( 4 ) );
				String position 			= Common.noNulls( rs.getString( 5 ) );
				String oldRefid 			= Common.noNulls( rs.getString( 6 ) );
				String newRefid 			= Common.noNulls( rs.getString( 7 ) );
				
				
				String oldPosition = ""; 
				String newPosition = "";
				// A maps the position to the new side only and D to the old side only. Any other
				// code, which the query returns only when the org changed, keeps the same position
				// on both sides.
				if ( "A".equals( actionCode ) ) {
					oldPosition = "";
					newPosition = position;
				} else if ( "D".equals( actionCode ) ) {
					oldPosition = position;
					newPosition = "";
				} else {
					oldPosition = position;
					newPosition = position;
				}
				
				// When the position and the refid are both empty strings, no old role is set. For
				// example, A with position P1 leaves the old side unset.
				if ( !((oldPosition) + (oldRefid)).isEmpty() ) {
					info.setOldRole( "" , "" , oldPosition , oldRefid );
				}
				if ( !((newPosition) + (newRefid)).isEmpty() ) {
					info.setNewRole( "" , "" , newPosition , newRefid );
				}
				
				list.add( info );
			}
			
			
		} finally {
			
			db.closeAllForQuery( ps , rs );
			
		}		
		
		return list;
	}
	
	
	
	/*
	 * Returns master changes where the directory type or primary department changed.
	 */				
	public List<RoleChangeInfo> lookupSignificantProvMasterChangesByDateRange ( Date from, Date to ) throws Exception {
		
		List<RoleChangeInfo> list = new ArrayList<RoleChangeInfo>();
		
		PreparedStatement ps = null ;
		ResultSet rs = null; 
		try {
			db.connect();

			
			// Add only significant changes, such as:
			// add a role, remove a role, change dept/unit/office of role
			ps = db.getConnection().prepareStatement( "select netid , emplid , action_date "
					
					+ "  , old_dir_type , dir_type "
					+ "  , old_pri_dept_node4 , pri_dept_node4 "
					
					+ " from netidmgr.provisioning_master_changes " 
					+ "\twhere action_date >= ?"
					+ "\t\tand action_date <= ? "
					+ "\t\tand ( (decode(old_dir_type, dir_type, 0, 1) = 1 ) " 
					+ "\t\t\tor (decode(old_pri_dept_node4, pri_dept_node4, 0, 1) = 1 ) "
					+ "\t\t\t ) "
					+ " order by action_date " 
			);
			ps.setTimestamp( 1 , DatabaseConnection.toJavaSqlTimestamp( from ) );
			ps.setTimestamp( 2 , DatabaseConnection.toJavaSqlTimestamp( to ) );
			
			rs = ps.executeQuery();

			while ( rs.next() ) {
				
				RoleChangeInfo info = new RoleChangeInfo() ;

				info.setNetid(  rs.getString( 1 )  );
				info.setEmplid(  rs.getString( 2 )  );
				info.setDate( DatabaseConnection.toJavaUtilDate( rs.getTimestamp(3) ) );
				
				// Master roles fill the first two role slots, with affiliation and department
				// node, and leave the position slots empty. This is the reverse of the position
				// query.
				String oldAffil 			= Common.noNulls( rs.getString( 4 ) ); 
				String newAffil 			= Common.noNulls( rs.getString( 5 ) );
				String oldOu 				= Common.noNulls( rs.getString( 6 ) );
				String newOu 				= Common.noNulls( rs.getString( 7 ) );
				
				if  ( !((oldAffil) + (oldOu)).isEmpty() ) { 
					info.setOldRole( oldAffil , oldOu , "" , "" );
				}
				
				if  ( !((newAffil) + (newOu)).isEmpty() ) { 
					info.setNewRole(  newAffil , newOu , "" , "" );
				}
				
				list.add( info );
			}
			
			
			
		} finally {
			
			db.closeAllForQuery( ps , rs );
			
		}	
		
		return list;
	}
	
	
	
	private void sortByDate ( List<RoleChangeInfo> willBeSortedInSitu ) {
		
		class CompareByDate implements Comparator<RoleChangeInfo> {
			 public int compare( RoleChangeInfo first, RoleChangeInfo second ) {
			       // Orders by ascending date, earliest first.
			       return first.getDate().compareTo( second.getDate() );
			 }
		}
		
		Collections.sort( willBeSortedInSitu , new CompareByDate() );
		
		return;
	}

	/**
	 * The connection passed here is shared and reused by all queries, and it can be replaced later
	 * with setIdMgtDBConnection.
	 */
	public RoleChangeLoader( IdMgtDBConnection db ) {
		setIdMgtDBConnection( db );
	}
	
	public void setIdMgtDBConnection( IdMgtDBConnection db ) { this.db = db ; }
	public IdMgtDBConnection getIdMgtDBConnection() { return db; }
	
}
