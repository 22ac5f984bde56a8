/*
 * Wraps a java.util.Properties table, either loaded from a classpath resource or passed in
 * directly, and exposes it through many typed getters. Most getters pass a fixed key to
 * getSetting. getSetting calls getProperty to check the key name and look it up. On a missing key
 * it logs a warning and returns the text "No_value_found" instead of throwing. getProperty and the
 * two getOptional...WithDefault methods throw BadConfigException instead, so callers choose
 * between a sentinel string, an exception and a default. The int getters parse what getSetting
 * returns, and getUseMockServers catches the exception and falls back to false.
 */
package edu.nornedor.cit.idm.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * holds config stuff.
 */
public class Config {
	
	/**
	 * Resource path used for loading and quoted in missing-property messages. It stays null when
	 * the Properties constructor is used, so those messages then end in [null].
	 */
	private String propertiesFile;
	/**
	 * Shared by every lookup. The constructors and setProperties replace it outright rather than
	 * merging into it.
	 */
	private Properties prop = new Properties();
	
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Log l = LogFactory.getLog(getClass());

	/**
	 * 
	 * @param sPropertiesFile - path to properties file
	 */
	public Config(String sPropertiesFile) {
		propertiesFile = sPropertiesFile;
		prop = new Properties();
		// Resolved by Class.getResourceAsStream on the runtime class. A name without a leading
		// slash is relative to that class's package, and one with a leading slash starts at the
		// classpath root.
		InputStream settings = getClass().getResourceAsStream(propertiesFile);
		// A missing resource is only logged here. The null stream then makes load throw, and the
		// catch below logs that too. The object is still built, with an empty table, and every
		// getter falls back to its missing-key handling.
		if (settings == null)
			l.error("Null settings file stream: " + propertiesFile);
		try {
			prop.load(settings);
		} catch (Exception e) {
			l.error(e);
		} finally {
			// Closes the stream whether or not load succeeded; a failure to close is only logged.
			if (settings != null) {
				try {
					settings.close();
				} catch (Exception e) {
					l.error(e);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param p - Properties object
	 */
	public Config(Properties p) {
		// The table is used as given, without copying, so later changes to p are seen here;
		// propertiesFile stays null.
		prop = p;
	}
	
	/**
	 * @return Properties object
	 */
	public Properties getProperties() {
		return prop;
	}
	
	/**
	 * 
	 * @param p - Properties object to set
	 */
	public void setProperties(Properties p) {
		prop = p;
	}
	
	/**
	 * Converts "true" or "false" to its boolean equivalent.
	 * 
	 * @param s - String to convert
	 * @return converted boolean
	 * @throws IllegalArgumentException 
	 */
	public static boolean stringToBool(String s) throws IllegalArgumentException {
		
		// Exact, case-sensitive match: "True" or " true" throw. A null s fails both checks and
		// throws as well.
		if ("true".equals(s)) {
			return true;
		}
		
		if ("false".equals(s)) {
			return false;
		}
		
		throw new IllegalArgumentException("failed to convert string [" + s + "] to boolean; expected 'true' or 'false'.");
	}

	/**
	 * 
	 * @return the path to the datafile
	 */
	public String getDataFile()
	{
		return getSetting("data.file");
	}
	
	/**
	 * 
	 * @return the LDAP URL
	 */
	public String getDsUrl()
	{
		return getSetting("LdapURL");
	}
	
	/**
	 * 
	 * @return the LDAP principal
	 */
	public String getDsBindId()
	{
		return getSetting("LdapPrincipal");
	}
	
	/**
	 * 
	 * @return the LDAP password
	 */
	public String getDsPwd()
	{
		return getSetting("LdapCredential");
	}

	/**
	 * 
	 * @return the IDM DB URL
	 */
	public String getIdmDbUrl()
	{
		return getSetting("IdmgtUrl");
	}

	public String getIdmDbAdminId()
	{
		return getSetting("IdmgtPrincipal");
	}
	
	public String getIdmDbAdminPwd()
	{
		return getSetting("IdmgtCredential");
	}
	
	public String getIdmDbDriver()
	{
		return getSetting("idmdb.driver");
	}

	public String getDeprovUrl()
	{
		return getSetting("deprov.url");
	}
	
	public String getDeprovAdminId()
	{
		return getSetting("deprov.adminid");
	}
	
	public String getDeprovAdminPwd()
	{
		return getSetting("deprov.adminpwd");
	}
	
	public String getGetK5TgtPathSpec()
	{
		return getSetting("getk5tgt.path");
	}

	public String getGoogleService()
	{
		return getSetting("google.service");
	}
	
	public String getGoogleAdminID()
	{
		return getSetting("google.adminid");
	}
	
	public String getGoogleAdminPwd()
	{
		return getSetting("google.adminpwd");
	}
	
	public String getGoogleDomain()
	{
		return getSetting("google.domain");
	}
	
	public String getGoogleVersion()
	{
		return getSetting("google.version");
	}
	
	public String getGoogleURL()
	{
		return getSetting("google.url");
	}
	
	public String getAdUrl()
	{
		return getSetting("ad.url");
	}
	
	public String getAdBindId()
	{
		return getSetting("ad.bindid");
	}
	
	public String getAdPwd()
	{
		return getSetting("ad.password");
	}
	
	public String getAdBase()
	{
		return getSetting("ad.base");
	}
	
	public String getAdUpnSuffix()
	{
		return getSetting("ad.upnsuffix");
	}
	
	public String getPsUrl()
	{
		return getSetting("ps.url");
	}
	
	public String getPsAdminId()
	{
		return getSetting("ps.adminid");
	}
	
	public String getPsAdminPwd()
	{
		return getSetting("ps.adminpwd");
	}
	
	public String getSrvTabFile()
	{
		return getSetting("srvtab.file");
	}
	
	public String getCnameServer()
	{
		return getSetting("cname.server");
	}
	
	public int getCnamePort()
	{
		// A missing key reaches parseInt as "No_value_found" and throws NumberFormatException. So
		// this getter does not quietly return a sentinel the way the String getters do.
		String sPort = getSetting("cname.port");
		int iPort = Integer.parseInt(sPort);
		return iPort;
	}
	
	public int getMinPasswordLength()
	{
		// Parsed the same way as getCnamePort: "8" gives 8, while a missing or non-numeric value
		// throws NumberFormatException to the caller.
		String sMinLen = getSetting("min.password.length");
		int iMinLen = Integer.parseInt(sMinLen);
		return iMinLen;
	}
	
	public String getAliasUrl()
	{
		return getSetting("alias.url");
	}
	
	public String getAliasAdminId()
	{
		return getSetting("alias.adminid");
	}
	
	public String getAliasAdminPwd()
	{
		return getSetting("alias.adminpwd");
	}

	public String getAcUrl()
	{
		return getSetting("ac.url");
	}
	
	public String getAcAdminId()
	{
		return getSetting("ac.adminid");
	}
	
	public String getAcAdminPwd()
	{
		return getSetting("ac.adminpwd");
	}
	
	public String getEncryptionPwd()
	{
		return getSetting("encryption.password");
	}
	
	public String getTmdbUrl()
	{
		return getSetting("tmdb.url");
	}
	
	public String getTmdbAdminId()
	{
		return getSetting("tmdb.adminid");
	}
	
	public String getTmdbAdminPwd()
	{
		return getSetting("tmdb.adminpwd");
	}
	
	public String getPropertiesFile()
	{
		return propertiesFile;
	}
		
	public String getSmsUrl() 
	{
		return getSetting("sms.url");
	}
	
	public String getSmsAdminId()
	{
		return getSetting("sms.adminid");
	}
	
	public String getSmsAdminPwd()
	{
		return getSetting("sms.adminpwd");
	}


	public String getMitGetPrincScript() {
		return getSetting("mit.get");
	}
	
	public String getMitCreatePrincScript() {
		return getSetting("mit.create");
	}

	public String getMitDeletePrincScript() {
		return getSetting("mit.delete");
	}

	public String getMitExpirePrincScript() {
		return getSetting("mit.expire");
	}
	
	public String getMitChangePwdScript() {
		return getSetting("mit.change");
	}

	public String getMitSetPwdScript() {
		return getSetting("mit.set");
	}
	
	public String getPermitListScript() {
		return getSetting("permit.list");
	}
	
	public String getPermitAddScript() {
		return getSetting("permit.add");
	}
	
	public String getPermitRemoveScript() {
		return getSetting("permit.remove");
	}
	
	public String getSqUrl() {
		return getSetting("sq.url");
	}
	
	public String getSqAdminId() {
		return getSetting("sq.adminid");
	}
	
	public String getSqAdminPwd() {
		return getSetting("sq.adminpwd");
	}
	
	public String getHousingUrl() {
		return getSetting("housing.url");
	}
	
	public String getHousingAdminId() {
		return getSetting("housing.adminid");
	}
	
	public String getHousingAdminPwd() {
		return getSetting("housing.adminpwd");
	}
	
	public String getHousingTable() {
		return getSetting("housing.table");
	}
	
	public String getKrb5Conf() {
		return getSetting("krb5.conf");
	}
	
	public String getBuildConfig() {
		return getSetting("build.config");
	}
	
	public String getSmtpHost() {
		return getSetting("smtp.host");
	}
	
	public String getAdmSsUrl() {
		return getSetting("admss.url");
	}
	
	public String getAdmSsAdminId() {
		return getSetting("admss.adminid");
	}
	
	public String getAdmSsAdminPwd() {
		return getSetting("admss.adminpwd");
	}

	public String getHrUrl() {
		return getSetting("hr.url");
	}

	public String getHrAdminId() {
		return getSetting("hr.adminid");
	}

	public String getHrAdminPwd() {
		return getSetting("hr.adminpwd");
	}

	public String getCrDmUrl() {
		return getSetting("crdm.url");
	}

	public String getCrDmAdminId() {
		return getSetting("crdm.adminid");
	}

	public String getCrDmAdminPwd() {
		return getSetting("crdm.adminpwd");
	}
	
	public String getAdminEmail() {
		return getSetting("admin.email");
	}
	
	public String getDictionaryPath() {
		return getSetting("dictionary.path");
	}
	
	public String getSendDataFile() {
		return getSetting("send.datafile");
	}
	
	public String getAppBase() {
		return getSetting("app.base");
	}

	public String getNetidManUrl() {
		return getSetting("netidman.url");
	}
	
	public String getTmaBaseUrl() {
		return getSetting("tma.base.url");
	}

	public String getNetidAcBaseUrl() {
		return getSetting("netidac.base.url");
	}
	
	public String getMockAffiliationFile() {
		return getSetting("mock.affiliations_file");
	}
	
	public String getFlatFileAuthn() {
		String rawParse = getSetting("flatfileauth");		
		// Maps getSetting's missing-key sentinel back to null so callers can test for absence. A
		// property literally set to "No_value_found" also becomes null.
		if(rawParse.equals("No_value_found")) rawParse = null;		
		return rawParse;
	}
	
	/**
	 * Returns whether to use mock servers or real ones, as set in the
	 * property file. The default is false.
	 * 
	 * @return boolean
	 */
	public boolean getUseMockServers() {
		String path = "build.with.mock.servers";
		String sUseMockServers = null;
		boolean bUseMockServers = false;

		try {
			// attempts to get property from property file. if not found, BadConfigException
			sUseMockServers = getProperty(path);
			
			// Case-sensitive: "TRUE" matches neither branch, so it takes the warning branch and
			// yields false. A missing key goes straight to the empty catch and also yields false.
			if (sUseMockServers.equals("true")) {
				bUseMockServers = true;
			} else if (sUseMockServers.equals("false")) {
				;
			} else {
				l.warn("unrecognized option for config [" + path + "] - defaulting to false.");
			}
			
		} catch (BadConfigException e) {
		}

		return bUseMockServers;
	}

	/**
	 * 
	 * @param property - property to find
	 * @return property
	 * @throws BadConfigException
	 */
	public String getProperty(String property) throws BadConfigException {

		// Key names must be one or more letters, digits, dots, underscores or hyphens. "ad.url"
		// passes, while "ad url" or "" is rejected before the table is read. A null name throws
		// NullPointerException from matches.
		if (!property.matches("^[a-zA-Z0-9\\._-]+$")) {
			throw new BadConfigException("Invalid property name [" + property + "]");
		}
		
		String foo = prop.getProperty(property);
		// An empty value, as from a line "ad.url=", is returned as "" and not treated as missing.
		if (foo == null) {
			throw new BadConfigException("Missing property [" + property + "] - not found in [" + propertiesFile + "]");
		}
		
		return foo;
		
	}
	
	/**
	 * 
	 * @param property - property to find
	 * @param defaultInt - default value if property not found
	 * @return property int
	 * @throws BadConfigException
	 */
	public int getOptionalIntegerPropertyWithDefault(String property, int defaultInt) throws BadConfigException {

		// Same key-name check as getProperty.
		if (!property.matches("^[a-zA-Z0-9\\._-]+$")) {
			throw new BadConfigException("Invalid property name [" + property + "]");
		}
		
		String foo = prop.getProperty(property);
		// Only an absent key gets the default. A present but non-numeric value such as "ten"
		// throws BadConfigException rather than falling back.
		if (foo == null) {
			return defaultInt;
		} else {
			try {
				return Integer.parseInt(foo);
			} catch (NumberFormatException fmte) {
				throw new BadConfigException("Malformed property [" + property + "] - expected an integer, got [" + foo + "]");
			}
		}
	}	

	/**
	 * 
	 * @param property - property to find
	 * @param defaultBool - default value if property not found
	 * @return property boolean
	 * @throws BadConfigException
	 */
	public boolean getOptionalBooleanPropertyWithDefault(String property, boolean defaultBool) throws BadConfigException {

		if (!property.matches("^[a-zA-Z0-9\\._-]+$")) {
			throw new BadConfigException("Invalid property name [" + property + "]");
		}
		
		String foo = prop.getProperty(property);
		if (foo == null) {
			return defaultBool;
		} else {
			// Boolean.parseBoolean ignores case and never throws: "TRUE" gives true, while "yes"
			// or "" gives false. stringToBool, by contrast, throws on both.
			return Boolean.parseBoolean(foo);
		}
	}	
	
	/**
	 * Looks up a property, returning "No_value_found" when it is missing.
	 * 
	 * @param sProperty - property to find
	 * @return property value
	 */
	protected String getSetting(String sProperty)
	{
		String setting = null;
		try {
			setting = getProperty(sProperty);
			// Flags values that still look like build placeholders; the pattern must match the
			// whole value. "${ad.url}", "{ad.url}" or "@AD_URL@" cause a warning, while "x${a}"
			// does not. The value is returned unchanged either way.
			if (setting.matches("\\$?\\{[a-zA-Z0-9_\\.]+\\}") || setting.matches("@[A-Z_]+@")) {
				 l.warn("setting looks like it didn't get text substituted: " + sProperty + ":" + setting);
			}
		} catch (BadConfigException e) {
			// The sentinel lets the String getters return without throwing. getFlatFileAuthn maps
			// it back to null, and the int getters fail when they parse it.
			setting = "No_value_found";
			l.warn(e);
		}
		return setting;
	}

	
}
