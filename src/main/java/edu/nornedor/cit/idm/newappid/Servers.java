package edu.nornedor.cit.idm.newappid;

import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AdmSsDB;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for classes that work with every data store. All clients are built from one properties file
 * in the constructor and shared through the protected fields.
 */
public abstract class Servers {
	Config c = null;
	protected PeopleSoft ps;
	protected AliasDB al;
	protected DirectoryServer ds;
	protected IdMgtDB idm;
	protected ActiveDirectory ad;
	protected ActivationCodeDB ac;
	protected AdmSsDB adm;
	
	protected final Log l = LogFactory.getLog(this.getClass());
	
	public Servers(String sPropertiesFile) throws BadConfigException{
		c =  new Config(sPropertiesFile);
		ps= new PeopleSoft(c);
		al = new AliasDB(c);
		idm =new IdMgtDB();
		// IdMgtDB and ActivationCodeDB take the raw Properties rather than the Config. AdmSsDB
		// gets its URL and credentials one by one.
		idm.setProperties(c.getProperties());
		ds = new DirectoryServer(c);
		ad = new ActiveDirectory(c);
		ac = new ActivationCodeDB();
		ac.setProperties(c.getProperties());
		adm = new AdmSsDB();
		adm.setUrl(c.getAdmSsUrl());
		adm.setUser(c.getAdmSsAdminId());
		adm.setPassword(c.getAdmSsAdminPwd());
	}
	
	
	/**
	 * Opens persistent connections
	 * to the PeopleSoft, alias, IdM, activation code
	 * and AdmSs data sources.
	 * @throws Exception
	 */
	public void persistentConnect() throws Exception{
			// Connections open in this order. If one throws, the later ones stay unopened and the
			// earlier ones stay open, so persistentClose must still run. AD and Ds are not opened
			// here.
			ps.persistentConnect();
			al.persistentConnect();
			idm.persistentConnect();
			ac.persistentConnect();
			adm.persistentConnect();
	}
	
	
	/**
	 * Closes all persistent connections opened
	 * via the persistentConnect() call.
	 * Always call this in a 'finally' block.
	 *
	 */
	public void persistentClose(){
		ps.persistentClose();
		al.persistentClose();
		idm.persistentClose();
		ac.persistentClose();
		adm.persistentClose();
	}

	
	/**
	 * Pings PeopleSoft, IdM, AD, Ds and AdmSs and returns
	 * the sum of their ping results.
	 * @return
	 * @throws Exception
	 */
	public int pingAll() throws Exception{
		int iPs = ps.ping();
		l.info("PeopleSoft is alive: " + iPs);
		
		int iIdm = idm.ping();
		l.info("IdM Db is alive: " + iIdm);
		
		int iAd = ad.ping();
		l.info("AD is alive: " + iAd);
		
		int iDs = ds.ping();
		l.info("Ds is alive: " + iDs);
		
		int iAdmSs = adm.ping();
		l.info("AdmSsDB is alive: " + iAdmSs);
		
		// A single total cannot show which store answered what; the separate results are only in
		// the log. A ping that throws stops the remaining pings.
		int iTotal = iPs + iIdm + iAd + iDs + iAdmSs;
		
		return iTotal;
		
	}
	
	public IdMgtDB getIdm() {
		return idm;
	}
}
