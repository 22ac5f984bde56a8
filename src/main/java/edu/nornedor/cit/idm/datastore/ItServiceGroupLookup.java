/*
 * Forwards lookups to two stores: OU queries go to an IdMgtDB and IT service group queries go to a
 * ServiceGroupDB. Both must be set, by setProperties or the setters, before any other call,
 * because the no-argument constructor leaves them null.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.OrganizationalUnit;
import edu.nornedor.cit.idm.data.ServiceGroupNetidInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ItServiceGroupLookup {

    private IdMgtDB idmDb = null;
    private ServiceGroupDB itsgDb = null;
    protected final Logger l = Logger.getLogger(getClass().getName());

    public ItServiceGroupLookup() {
    }

    public ItServiceGroupLookup(Properties p) {
        setProperties(p);
    }

    public ServiceGroupNetidInfo lookupItServiceGroupInfoNetid(String netid)
            throws NotFoundException, Exception {
        return itsgDb.lookupItServiceGroupInfoNetid(netid);
    }

    public List<OrganizationalUnit> lookupOusAddedSince(Date d) throws Exception {
        return idmDb.lookupOusAddedSince(d);
    }

    public List<ServiceGroupNetidInfo> lookupAllItsgs() throws Exception {
        return itsgDb.lookupAllItsgs();
    }

    public List<ServiceGroupNetidInfo> lookupItsgInfoChangesSince(Date sinceWhen) throws Exception {
        return itsgDb.lookupItsgChangesSince(sinceWhen);
    }

    public void setProperties(Properties p) {
        // Both stores are built from the same Properties object, replacing any set earlier through
        // setIdmDb or setItsgDb.
        idmDb = new IdMgtDB();
        idmDb.setProperties(p);
        itsgDb = new ServiceGroupDB();
        itsgDb.setProperties(p);
    }

    public void setIdmDb(IdMgtDB db) {
        this.idmDb = db;
    }

    public void setItsgDb(ServiceGroupDB db) {
        this.itsgDb = db;
    }

    public void persistentConnect() throws Exception {
        // If the IdM connect throws, the service group store is never connected.
        idmDb.persistentConnect();
        itsgDb.persistentConnect();
    }

    public void persistentClose() {
        idmDb.persistentClose();
        itsgDb.persistentClose();
    }

    public int ping() throws Exception {
        // ping more than one db
        return idmDb.ping() + itsgDb.ping();
    }
}
