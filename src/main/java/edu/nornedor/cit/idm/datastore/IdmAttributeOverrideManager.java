package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages primary (legal) name overrides kept in the IdM database.
 */
public class IdmAttributeOverrideManager {
    /**
     * Starts as null and every method dereferences it, so setIdmDb must be called before any other
     * method.
     */
    private IdMgtDB db = null;
    protected static final Log l = LogFactory.getLog(IdmAttributeOverrideManager.class);

    /**
     * The result holds only the primary name override. NotFoundException propagates when there is
     * none.
     */
    public PersonInfo lookupOverridesForNetid(String netid) throws NotFoundException, Exception {
        Name priName = db.lookupPriNameOverride(netid);
        PersonInfo overrides = new PersonInfo();
        overrides.addName(priName);
        return overrides;
    }

    /**
     * Replaces any existing primary name override for the netid with a new legal name override.
     *
     * @param overrideName - Name POJO. Be sure to set all fields before calling this method.
     * @param netid - account name of override recipient
     * @param emplid - employee ID
     * @param overrideApprover  - the user approving the override
     * @param overrideReason  - reason for the override
     * @param expirationDate  - the date that this override expires
     * @param netidMakingThisRequest - the logged-in user who is making this request
     * @throws Exception
     */
    public void overridePriNameByNetid(Name overrideName, String netid, String emplid, String overrideApprover,
            String overrideReason, Date expirationDate, String netidMakingThisRequest)  throws Exception {
        // This is the moment of the call, and it is stored as the new override's start time.
        Date now = new Date();
        Name existingPriNameOverride = null;
        // When there is no existing override, NotFoundException skips the log line and the expiry,
        // and the new override is added anyway.
        try {
            existingPriNameOverride =  db.lookupPriNameOverride(netid);
            l.info(netid+" replacing previous primary name override ["+existingPriNameOverride+"] with new override ["+overrideName+"] per request of ["+netidMakingThisRequest+"]");
            db.expirePriNameOverride(netid, netidMakingThisRequest);
        } catch (NotFoundException ignored) {
        }
        // Every override created here is flagged as a legal name.
        overrideName.putBoolean("Legal Name", true);
        l.info(netid+" adding legal name override ["+overrideName+"] requester:"+netidMakingThisRequest+"; approver:"+overrideApprover+"; reason:"+overrideReason+"; expirationDate:"+expirationDate);
        db.addPriNameOverride(netid, emplid, overrideName, overrideApprover, overrideReason, now, expirationDate, netidMakingThisRequest);
    }

    /**
     * If no override exists, the call returns quietly, but the log line has already been written.
     */
    public void expireOverridesForNetid(String netid, String netidMakingThisRequest)
            throws Exception {
        l.info(netid+" expiring primary name override per request of "+netidMakingThisRequest);
        try {
            db.expirePriNameOverride(netid, netidMakingThisRequest);
        } catch (NotFoundException ignored) {
        }
    }

    /**
     * Removes the override outright instead of expiring it. A missing override is ignored.
     */
    public void deleteOverridesForNetid(String netid, String netidMakingThisRequest)
            throws Exception {
        l.info(netid+" deleting primary name override per request of "+netidMakingThisRequest);
        try {
            db.deletePriNameOverride(netid);
        } catch (NotFoundException ignored) {
        }
    }

    public void setIdmDb(IdMgtDB newDb) {
        db = newDb;
    }

    public IdMgtDB getIdmDb() {
        return db;
    }


}
