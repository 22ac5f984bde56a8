package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.ShibNetidActivationIdentityProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShibNetidActivationIdpDB extends IdMgtDBConnection {

	public static final int IDP_NOT_FOUND = 999;

	private final Log l = LogFactory.getLog(ShibNetidActivationIdpDB.class);

	/**
	 * Static, so it is shared by every instance; the first constructor to run creates it as an
	 * empty map.
	 */
	private static TreeMap<String, ShibNetidActivationIdentityProvider> idpDB;

	/**
	 * Static, shared by every instance, and set only when loadIdp runs the query.
	 */
	private static int totalIDP = 0;

	/**
	 * Static: once any instance has loaded, loadIdp on any instance returns the shared
	 * totalIDP without querying.
	 */
	private static boolean alreadyLoaded = false;

	public ShibNetidActivationIdpDB(String url, String principal, String credential, String applicationCode) {
		super(url, principal, credential, applicationCode);

		if (idpDB == null) idpDB = new TreeMap<String, ShibNetidActivationIdentityProvider>();
	}

	public ShibNetidActivationIdpDB(){
		if (idpDB == null) idpDB = new TreeMap<String, ShibNetidActivationIdentityProvider>();
	}

	public ShibNetidActivationIdpDB(String applicationCode){
		this();
		setApplicationCode(applicationCode);
	}

	// Loads the active identity providers once; later calls return the stored count
	public int loadIdp() throws Exception {

		String sSql = "select id, entity_ID, activateURL from shib_netid_activ_vendor a where state = 'A' ";

		PreparedStatement ps = null;
		ResultSet rs = null;

		int total = 0;

		if (this.alreadyLoaded){
			return this.totalIDP;
		}

		try {
			this.l.debug("Loading IDP DB");

			this.connect();

			ps = connection.prepareStatement(sSql);
			rs = ps.executeQuery();

			while(rs.next()){

				// Counts rows, not map entries; a repeated id overwrites its entry, so the count
				// can exceed the map size.
				total++;
				ShibNetidActivationIdentityProvider idp = new ShibNetidActivationIdentityProvider();

				String idpID = rs.getString(1);
				idp.setId(idpID);
				idp.setEntityID(rs.getString(2));
				idp.setActivationURL(rs.getString(3));

				idpDB.put(idpID, idp);
			}

			this.alreadyLoaded = true;
			this.totalIDP = total;

		} finally {
			closeAllForQuery(ps, rs);
		}
		return total;
	}

    /////////////////////////////////////////////////////////////////////
    ///// Implementation accessor methods
    /////////////////////////////////////////////////////////////////////

	public ShibNetidActivationIdentityProvider getIdpByEntityID(String entityID) {

		// Returns null until loadIdp has filled totalIDP.
		if (this.totalIDP == 0) {
			return null;
		}

		Iterator it = this.idpDB.entrySet().iterator();

		while (it.hasNext()){

			Map.Entry<String, ShibNetidActivationIdentityProvider> entry = (Map.Entry<String, ShibNetidActivationIdentityProvider>) it.next();
			ShibNetidActivationIdentityProvider idp = entry.getValue();

			// A case-insensitive linear scan; the first match in id order wins.
			if (idp.getEntityID().equalsIgnoreCase(entityID)){
				return idp;
			}
		}
		return null;
	}

	public ShibNetidActivationIdentityProvider getIdpByID(String idpID) {
	   // Exact, case-sensitive id match; null when absent.
	   return idpDB.get(idpID);
	}

    public void dump(){

		Iterator it = this.idpDB.entrySet().iterator();

		while (it.hasNext()){

			Map.Entry<String, ShibNetidActivationIdentityProvider> entry = (Map.Entry<String, ShibNetidActivationIdentityProvider>) it.next();
			ShibNetidActivationIdentityProvider idp = entry.getValue();
			this.l.debug("IDP: " +
					     idp.getId() +
					     " EntityID: " +
					     idp.getEntityID() +
					     " ActivateURL: " +
					     idp.getActivationURL());

		}
	}

}
