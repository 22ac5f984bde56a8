package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.OrganizationalUnit;
import edu.nornedor.cit.idm.data.ServiceGroupNetidInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OracleTypes;

/**
 * <p>
 * Looks up IT service group information through stored procedures
 * in the data store
 * </p>
 *
 */
public class ServiceGroupDB extends IdMgtDBConnection {

    public ServiceGroupDB() {
        super();
    }

    /**
     * Uses the no-argument setup first, then sets the application code.
     */
    public ServiceGroupDB(String applicationCode){
        this();
        setApplicationCode(applicationCode);
    }

    public ServiceGroupDB(String url,
            String principal,
            String credential,
            String applicationCode) {
        super(url, principal, credential, applicationCode);
    }

    /**
     * <p>Looks up a <b>single</b> IT Service Group in the data store</p>
     *
     * @param netid the netid of interest
     *
     * @return the {@link ServiceGroupNetidInfo} of interest
     *
     * @throws NotFoundException when the netid can not be found
     *
     *
     * @see ServiceGroupNetidInfo which the service returns
     */
    public ServiceGroupNetidInfo lookupItServiceGroupInfoNetid(String netid) throws NotFoundException, Exception {
        // prepare a statement
        // USE THE STORED PROCEDURE IN THE DATABank

        CallableStatement cs = null;
        ResultSet rs = null;
        try {
            this.connect();

            // The function returns a REF CURSOR, bound as out parameter 1 and read back as a
            // ResultSet below.
            cs = this.connection.prepareCall("begin ? := cu_servicegroups.get_servicegroup(?); end;");
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, netid);

            // execute the statement and get the result set
            cs.execute();
            rs = (ResultSet) cs.getObject(1);

            // process the result set
            if (!rs.next()) {
                throw new NotFoundException("ITSG not found for netid: " + netid);
            }

            ServiceGroupNetidInfo ans = new ServiceGroupNetidInfo();

            // Only the first row is mapped; any further rows are ignored.
            mapResultSetIntoServiceGroupInfo(rs, ans);

            return ans;
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 20000) { // not-found error from the stored procedure
                throw new NotFoundException(sqle.getMessage());
            } else {
                throw sqle;
            }
        } finally {
            // Runs on every path, including the NotFoundException thrown above.
            this.closeAllForQuery(cs, rs);
        }
    }

    /**
     * <p>
     * Returns a list of all IT service groups that have changed since the given
     * time
     * </p>
     *
     * @param sinceWhen the time to compare
     *
     * @return list of {@link ServiceGroupNetidInfo} that have changed in the datastore.
     *
     * @throws Exception if any error occurs
     */
    public List<ServiceGroupNetidInfo> lookupItsgChangesSince(Date sinceWhen)
            throws Exception {

        // Returns an empty list when nothing changed; no NotFoundException is thrown, unlike the
        // single lookup.
        List<ServiceGroupNetidInfo> answer = new ArrayList<ServiceGroupNetidInfo>();

        // prepare a statement
        // USE THE STORED PROCEDURE IN THE DATABank

        CallableStatement cs = null;
        ResultSet rs = null;
        try {
            this.connect();

            cs = this.connection
                    .prepareCall("begin ? := cu_servicegroups.get_servicegroup_changes(?); end;");
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setDate(2, toJavaSqlDate(sinceWhen));

            // execute the statement and get the result set
            cs.execute();
            rs = (ResultSet) cs.getObject(1);

            // process the result set
            while (rs.next()) {
                ServiceGroupNetidInfo foo = new ServiceGroupNetidInfo();

                mapResultSetIntoServiceGroupInfo(rs, foo);

                answer.add(foo);
            } // end while
        } finally {
            this.closeAllForQuery(cs, rs);
        }
        return answer;
    }

    /**
     * <p>retrieves all of the {@link ServiceGroupNetidInfo}
     * that can be found</p>
     *
     * @return list of all {@link ServiceGroupNetidInfo} objects
     *
     * @throws Exception exceptions thrown by JDBC
     *
     * @see ServiceGroupNetidInfo which the service returns
     *
     */
    public List<ServiceGroupNetidInfo> lookupAllItsgs() throws Exception {

        // May return an empty list; no NotFoundException is thrown here.
        List<ServiceGroupNetidInfo> answer = new ArrayList<ServiceGroupNetidInfo>();

        // prepare a statement
        // USE THE STORED PROCEDURE IN THE DATABank

        CallableStatement cs = null;
        ResultSet rs = null;
        try {
            this.connect();

            cs = this.connection.prepareCall("begin ? := cu_servicegroups.get_servicegroups(); end;");
            cs.registerOutParameter(1, OracleTypes.CURSOR);

            // execute the statement and get the result set
            cs.execute();
            rs = (ResultSet) cs.getObject(1);

            // process the result set
            while (rs.next()) {
                ServiceGroupNetidInfo foo = new ServiceGroupNetidInfo();

                mapResultSetIntoServiceGroupInfo(rs, foo);

                answer.add(foo);
            } // end while
        } finally {
            this.closeAllForQuery(cs, rs);
        }

        return answer;
    }

    /**
     * Reads columns 1 to 21 by position. All three stored-procedure cursors must return this same
     * column order.
     */
    private void mapResultSetIntoServiceGroupInfo(final ResultSet rs,
        ServiceGroupNetidInfo outParam) throws SQLException {

        outParam.setNetid(rs.getString(1));

        // add an organizational unit
        OrganizationalUnit ou = new OrganizationalUnit();
        // Each row gets its own OrganizationalUnit built from columns 2 and 3.
        ou.setCode(rs.getString(2));
        ou.setName(rs.getString(3));
        outParam.setOrganizationalUnit(ou);

        outParam.setServiceGroup(rs.getString(4));

        // first, middle, last
        outParam.setFirstName(rs.getString(5));
        outParam.setMiddleName(rs.getString(6));
        outParam.setLastName(rs.getString(7));

        // directory type
        outParam.setDirType(rs.getString(8));

        // primary working title, nick name, campus phone
        outParam.setPrimaryWorkingTitle(rs.getString(9));
        outParam.setNickname(rs.getString(10));
        outParam.setCampusPhone(rs.getString(11));

        // published mail, cell phone, fax, pager
        outParam.setMailPublished(rs.getString(12));
        outParam.setCellPhone(rs.getString(13));
        outParam.setFax1(rs.getString(14));
        outParam.setPager(rs.getString(15));

        // building room, building name
        outParam.setCampusBuildingRoom(rs.getString(16));
        outParam.setCampusBuildingName(rs.getString(17));

        // primary email, HR org, manager
        outParam.setPrimaryEmail(rs.getString(18));
        outParam.setHrOrgCode(rs.getString(19));
        outParam.setHrOrgName(rs.getString(20));
        outParam.setManagerNetid(rs.getString(21));
    }

    public String lookupManagerNetidByEmployeeNetid(String netid)
            throws NotFoundException, Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        // If several rows match, only the first is used.
        String sql = " select manager_netid from netidmgr.managers_by_netid where netid=? ";
        String managerNetid = null;

        try {
            this.connect();

            ps = this.connection.prepareStatement(sql);

            ps.setString(1, netid);
            rs = ps.executeQuery();
            if (rs.next()) {
                managerNetid = rs.getString(1);
            }

            // A missing row, a null value and an empty string all count as not found.
            if (null == managerNetid || managerNetid.isEmpty()) {
                throw new NotFoundException("Manager netid not found for employee netid: " + netid);
            }

            return managerNetid;

        } finally {
            closeAllForQuery(ps, rs);
        }
    }

}
