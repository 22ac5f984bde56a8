/*
 * Reads and writes new-hire rows in two tables, new_hires and new_hires_txtmsg, through the
 * connection inherited from DatabaseConnection. Each lookup selects the row with the latest date
 * for a given email or netid and maps its columns onto an HrNewHireInfo or HrNewHireTxtMsgInfo.
 * Each update or delete first runs one of those lookups to get the row id, then changes that row
 * by id. Every method calls connect() before preparing its statement and releases it through
 * closeAllForQuery or closeAllForWrite. An update therefore performs two connect and close rounds,
 * one inside the lookup and one for the write.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.HrNewHireInfo;
import edu.nornedor.cit.idm.data.HrNewHireTxtMsgInfo;
import edu.nornedor.cit.idm.servers.MultipleRecordsException;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class HrDB extends DatabaseConnection {

    /**
     * Resets netid, uuid and netid_updated to empty strings on the latest txtmsg row for the
     * netid. The lookup throws NotFoundException or MultipleRecordsException before any update
     * runs, so nothing changes when the netid has no unique latest row. After this call the same
     * netid no longer finds the row.
     */
    public void whackUpdatedFieldsByNetIdTxtMsg(String sNetId) throws Exception {
        HrNewHireTxtMsgInfo nhTmi = lookupByNetIdTxtMsg(sNetId);
        String sSql="update new_hires_txtmsg set netid='', uuid='', netid_updated='' where id=?";
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setInt(1,nhTmi.getId());
            ps.executeUpdate();
        }
        finally {closeAllForWrite(ps);}
    }       
    
    /**
     * Stamps the netid and uuid onto the latest txtmsg row for the email, with netid_updated taken
     * from the JVM clock at call time rather than the database clock.
     */
    public void udpateNetIdByEmailTxtMsg(String sNetId, String sUuid, String sEmail) throws Exception {
        HrNewHireTxtMsgInfo nhTmi = lookupByEmailTxtMsg(sEmail);
        long lTimeMillis = System.currentTimeMillis();
        Timestamp tsUpdate = new Timestamp(lTimeMillis);
        String sSql="update new_hires_txtmsg set netid=?, uuid=?, netid_updated=? where id=?";
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setString(1,sNetId);
            ps.setString(2,sUuid);
            ps.setTimestamp(3,tsUpdate);
            ps.setInt(4,nhTmi.getId());
            ps.executeUpdate();
        }
        finally {closeAllForWrite(ps);}
    }
    
    /**
     * Matches only rows whose created equals the newest created for that netid. Example: rows
     * created at t1 and t2, with t1 < t2, yield only the t2 row. Two rows both created at t2 cause
     * a second loop pass, iRecords becomes 2 and MultipleRecordsException is thrown.
     */
    public HrNewHireTxtMsgInfo lookupByNetIdTxtMsg(String sNetId) throws Exception {
        String sSql = "select id, preferred_email, uuid, netid, netid_updated, status,"
                + "email_sent, first_name, last_name, created from new_hires_txtmsg where "
                + "netid = ? and created = (select max(created) from new_hires_txtmsg where netid = ?)";
        int iRecords=0;
        HrNewHireTxtMsgInfo nhTmi = new HrNewHireTxtMsgInfo();

        PreparedStatement ps = null;
        ResultSet rs = null;
        // connect() sits outside the try, so if it throws, the finally close is not reached; ps
        // and rs are still null at that point.
        connect();
        try {
            ps = connection.prepareStatement(sSql);
            ps.setString(1, sNetId);
            ps.setString(2, sNetId);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (++iRecords != 1) {
                    throw new MultipleRecordsException("Multiple records found for " + sNetId);
                }
                nhTmi.setId(rs.getInt(1));
                nhTmi.setPreferredEmail(rs.getString(2));
                nhTmi.setUuid(rs.getString(3));
                nhTmi.setNetId(rs.getString(4));
                nhTmi.setNetIdUpdated(rs.getTimestamp(5));
                nhTmi.setStatus(rs.getString(6));
                nhTmi.setEmailSent(rs.getTimestamp(7));
                nhTmi.setFirstName(rs.getString(8));
                nhTmi.setLastName(rs.getString(9));
                nhTmi.setCreated(rs.getTimestamp(10));
            }
            // An empty result leaves iRecords at 0; the NotFoundException thrown here still passes
            // through the finally, so the statement and result set are closed.
            if (iRecords == 0) {
                throw new NotFoundException("No record found in new_hires_txtmsg with preferred email: " + sNetId);
            }
        }
        finally {
            closeAllForQuery(ps,rs);
        }
        return nhTmi;
    }    
    
    /**
     * Same query shape and duplicate rule as lookupByNetIdTxtMsg, keyed on preferred_email instead
     * of netid.
     */
    public HrNewHireTxtMsgInfo lookupByEmailTxtMsg(String sEmail) throws Exception {
        String sSql = "select id, preferred_email, uuid, netid, netid_updated, status,"
                + "email_sent, first_name, last_name, created from new_hires_txtmsg where "
                + "preferred_email = ? and created = (select max(created) from new_hires_txtmsg where preferred_email = ?)";
        int iRecords=0;
        HrNewHireTxtMsgInfo nhTmi = new HrNewHireTxtMsgInfo();

        PreparedStatement ps = null;
        ResultSet rs = null;
        connect();
        try {
            ps = connection.prepareStatement(sSql);
            ps.setString(1, sEmail);
            ps.setString(2, sEmail);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (++iRecords != 1) {
                    throw new MultipleRecordsException("Multiple records found for " + sEmail);
                }
                nhTmi.setId(rs.getInt(1));
                nhTmi.setPreferredEmail(rs.getString(2));
                nhTmi.setUuid(rs.getString(3));
                nhTmi.setNetId(rs.getString(4));
                nhTmi.setNetIdUpdated(rs.getTimestamp(5));
                nhTmi.setStatus(rs.getString(6));
                nhTmi.setEmailSent(rs.getTimestamp(7));
                nhTmi.setFirstName(rs.getString(8));
                nhTmi.setLastName(rs.getString(9));
                nhTmi.setCreated(rs.getTimestamp(10));
            }
            if (iRecords == 0) {
                throw new NotFoundException("No record found in new_hires_txtmsg with preferred email: " + sEmail);
            }
        }
        finally {
            closeAllForQuery(ps,rs);
        }
        return nhTmi;
    }    

    /**
     * The id comes from the caller rather than the database, status is always inserted as
     * 'pending', and created is the JVM time at the call. netid, uuid and netid_updated stay unset
     * until udpateNetIdByEmailTxtMsg fills them.
     */
    public void createEntryTxtMsg(int iId, String sPrefEmail, 
            String sFirstName, String sLastName) 
        throws Exception {
        String sSql = "INSERT into new_hires_txtmsg (id, preferred_email, first_name, last_name, status, created) "
                + "VALUES (?, ?, ?, ?, 'pending', ? )";
        long lTimeMillis = System.currentTimeMillis();
        Timestamp tsCreated = new Timestamp(lTimeMillis);
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setInt(1, iId);
            ps.setString(2, sPrefEmail);
            ps.setString(3,sFirstName);
            ps.setString(4,sLastName);
            ps.setTimestamp(5,tsCreated);
            ps.executeUpdate();
        }
        finally {
            closeAllForWrite(ps);
        }
    }   
    
    public void createEntry(HrNewHireInfo nh) 
        throws Exception {
        // eff_dt is filled by the database's SYSDATE, unlike the txtmsg insert, which sends a Java
        // timestamp. The lookups below pick the row with the greatest eff_dt, so a new insert for
        // an existing email becomes the row they return unless another row ties with it or is
        // later.
        String sSql = "INSERT into new_hires (id, first_name, last_name, taleo_user_name, candidate_id, preferred_email, eff_dt, status) "
                + "VALUES (?, ?, ?, ?, ?, ?, SYSDATE, 'pending')";
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setInt(1, nh.getId());
            ps.setString(2,nh.getFirstName());
            ps.setString(3,nh.getLastName());
            ps.setString(4,nh.getTaleoUserName());
            ps.setInt(5,nh.getCandidateId());
            ps.setString(6,nh.getPreferredEmail());
            ps.executeUpdate();
        }
        finally {
            closeAllForWrite(ps);
        }
        // Runs only after the insert and close succeed, since any exception skips it.
        logger.info("createEntry");
    }    
    
    /**
     * Picks the row with the newest eff_dt for the email. Unlike the txtmsg lookups, ties are not
     * rejected: if several rows share that eff_dt, only the first one the driver returns is
     * mapped.
     */
    public HrNewHireInfo lookupByEmail(String sEmail) 
        throws Exception {
        String sSql = "select id, first_name, last_name, taleo_user_name, candidate_id, "
                + "preferred_email, eff_dt, netid, status, netid_updated, netid_activated from new_hires where "
                + "preferred_email = ? and eff_dt = (select max(eff_dt) from new_hires where preferred_email = ?)";
        HrNewHireInfo nh = new HrNewHireInfo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        connect();
        try {
            ps = connection.prepareStatement(sSql);
            ps.setString(1, sEmail);
            ps.setString(2, sEmail);
            rs = ps.executeQuery();
            if (rs.next()) {
                nh.setId(rs.getInt(1));
                nh.setFirstName(rs.getString(2));
                nh.setLastName(rs.getString(3));
                nh.setTaleoUserName(rs.getString(4));
                nh.setCandidateId(rs.getInt(5));
                nh.setPreferredEmail(rs.getString(6));
                nh.setEffectiveDate(rs.getDate(7));
                nh.setNetId(rs.getString(8));
                nh.setStatus(rs.getString(9));
                nh.setNetIdUpdatedTs(rs.getTimestamp(10));
                nh.setNetIdActivatedTs(rs.getTimestamp(11));
            } else {
                throw new NotFoundException("No record found with preferred email: " + sEmail);
            }
        }
        finally {
            closeAllForQuery(ps,rs);
        }
        return nh;
    }
    
    /**
     * Same selection as lookupByEmail, keyed on netid; it supplies the row id for the delete and
     * the netid updates below.
     */
    public HrNewHireInfo lookupByNetId(String sNetId) 
            throws Exception {
        String sSql = "select id, first_name, last_name, taleo_user_name, candidate_id, "
                + "preferred_email, eff_dt, netid, status, netid_updated, netid_activated from new_hires where "
                + "netid = ? and eff_dt = (select max(eff_dt) from new_hires where netid = ?)";
            HrNewHireInfo nh = new HrNewHireInfo();
            PreparedStatement ps = null;
            ResultSet rs = null;
            connect();
            try {
                ps = connection.prepareStatement(sSql);
                ps.setString(1, sNetId);
                ps.setString(2, sNetId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    nh.setId(rs.getInt(1));
                    nh.setFirstName(rs.getString(2));
                    nh.setLastName(rs.getString(3));
                    nh.setTaleoUserName(rs.getString(4));
                    nh.setCandidateId(rs.getInt(5));
                    nh.setPreferredEmail(rs.getString(6));
                    nh.setEffectiveDate(rs.getDate(7));
                    nh.setNetId(rs.getString(8));
                    nh.setStatus(rs.getString(9));
                    nh.setNetIdUpdatedTs(rs.getTimestamp(10));
                    nh.setNetIdActivatedTs(rs.getTimestamp(11));
                } else {
                    throw new NotFoundException("No record found with NetID: " + sNetId);
                }
            }
            finally {
                closeAllForQuery(ps,rs);
            }
            return nh;
        }    
    
    public void deleteLatestEntryByNetId(String sNetId) 
            throws Exception {
            HrNewHireInfo nh = null;
            // A NotFoundException here propagates before the delete is prepared.
            nh = lookupByNetId(sNetId);
            nh.dump();
            // Deletes by id, so every new_hires row carrying the latest row's id is removed, not
            // only that row.
            String sSql="delete from new_hires where id=?";
            PreparedStatement ps = null;
            try {
                connect();
                ps = connection.prepareStatement(sSql);
                ps.setInt(1,nh.getId());
                ps.executeUpdate();
            }
            finally {closeAllForWrite(ps);}
        }
    
    public void udpateNetIdByEmail(String sNetId, String sEmail) 
        throws Exception {
        HrNewHireInfo nh = null;
        // The netid is attached to whichever row lookupByEmail picks, the one with the newest
        // eff_dt.
        nh = lookupByEmail(sEmail);
        long lTimeMillis = System.currentTimeMillis();
        Timestamp tsUpdate = new Timestamp(lTimeMillis); 
        String sSql="update new_hires set netid=?, netid_updated=? where id=?";
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setString(1, sNetId);
            ps.setTimestamp(2, tsUpdate);
            ps.setInt(3, nh.getId());
            ps.executeUpdate();
        }
        finally {closeAllForWrite(ps);}
    }    

    /**
     * Records the activation time on the newest row for the netid. It needs udpateNetIdByEmail to
     * have set that netid first; otherwise the lookup throws NotFoundException.
     */
    public void udpateActivatedByNetId(String sNetId) 
        throws Exception {
        HrNewHireInfo nh = null;
        nh = lookupByNetId(sNetId);
        long lTimeMillis = System.currentTimeMillis();
        Timestamp tsActivated = new Timestamp(lTimeMillis); 
        String sSql="update new_hires set netid_activated=? where id=?";
        PreparedStatement ps = null;
        try {
            connect();
            ps = connection.prepareStatement(sSql);
            ps.setTimestamp(1, tsActivated);
            ps.setInt(2, nh.getId());
            ps.executeUpdate();
        }
        finally {closeAllForWrite(ps);}
    }
    
    /**
     * Clears netid and both timestamps on the newest row for the netid by setting them to empty
     * strings. Afterwards lookupByNetId for that netid no longer sees this row and may find an
     * older one instead.
     */
    public void whackUpdatedAndActivatedByNetId(String sNetId) 
            throws Exception {
            HrNewHireInfo nh = null;
            nh = lookupByNetId(sNetId);
            String sSql="update new_hires set netid='', netid_updated='', netid_activated='' where id=?";
            PreparedStatement ps = null;
            try {
                connect();
                ps = connection.prepareStatement(sSql);
                ps.setInt(1,nh.getId());
                ps.executeUpdate();
            }
            finally {closeAllForWrite(ps);}
        }
}
