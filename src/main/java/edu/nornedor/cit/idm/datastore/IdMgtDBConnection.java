/*
 * Configures a DatabaseConnection for the IdM database with a URL, user, password and application
 * code. These come from constructor arguments, a Properties object, a properties file or another
 * instance. The constructors chain, so each one sets programName and requires an encrypted
 * connection before applying its own arguments. setPropertiesFile loads the file and hands its
 * Properties to setProperties, and both check the result through isValid.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.util.Properties;

public class IdMgtDBConnection extends DatabaseConnection {
    
    /**
     * Starts empty rather than null so setProperties can test its length before any code has been
     * set.
     */
    protected String applicationCode = "";
    public IdMgtDBConnection() {
        super();
        programName = this.getClass().getSimpleName();
        setEncryptedConnectionRequired(true);
    }

    public IdMgtDBConnection(String applicationCode) {
        this();
        setApplicationCode(applicationCode);
    }

    public IdMgtDBConnection(String url, String principal, String credential, String applicationCode) {
        this(applicationCode);
        setUrl(url);
        setUser(principal);
        setPassword(credential);
    }

    public void setPropertiesFile(String propertiesFile) throws Exception {
        String method = programName + ".setPropertiesFile: ";
        LoadProperties lp = new LoadProperties();
        try {
            lp.setPropertiesFileName(propertiesFile);
            setProperties(lp.getProperties());
            if (isValid()) {
                logger.info(method+"Successfully read database properties from properties file");
            } else {
                logger.error(method+"Failed to read database properties from properties file");
                // This throw is caught by the catch below, which logs it again and rethrows it
                // unchanged.
                throw new Exception(method+"Failed to read database properties from properties file");
            }
        } catch (Exception e) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        }
    }

    public void setProperties(Properties p) {
        String method = programName+".setProperties: ";
        String value;
        // Only keys that are present overwrite settings, so values given to a constructor survive
        // when the properties lack them.
        if ((value = (String) p.getProperty("IdmgtUrl")) != null) {
            setUrl(value);
        }
        if ((value = (String) p.getProperty("IdmgtPrincipal")) != null) {
            setUser(value);
        }
        if ((value = (String) p.getProperty("IdmgtCredential")) != null) {
            setPassword(value);
        }
        // A code already set, for example by the four-argument constructor, wins over idm.appcode
        // in the properties.
        if (applicationCode.length()==0 && p.containsKey("idm.appcode")) 
            setApplicationCode(p.getProperty("idm.appcode"));
        // Unlike setPropertiesFile, an invalid result here is only logged, not thrown.
        if (this.isValid()) {
            logger.info(method+"Successfully read database properties from properties object");
        } else {
            logger.error(method+"Failed to read database properties from properties object");
        }
    }
    
    /**
     * Copies the url, user, password and application code from another connection.
     * @param other connection to copy the settings from
     */
    public void loadPropertiesFromOtherIdmDbConnection(IdMgtDBConnection other) {
        setUrl(other.getUrl());
        setUser(other.getUser());
        setPassword(other.getPassword());
        setApplicationCode(other.getApplicationCode());
    }

    /**
     * Set the application code for use with the IdM database.  The value is trimmed, and a warning is
     * logged if it is longer than two characters.
     * @param applicationCode Application code
     */
    public void setApplicationCode(String applicationCode) {
        this.applicationCode = Common.noNulls(applicationCode).trim();
        // Example: " AB " is stored as "AB" with no warning, while "ABC" has length 3 and is
        // logged.
        if (this.applicationCode != null && this.applicationCode.length() > 2) {
            logger.warn(getClass() + ": IdM app code may be too long: [" + this.applicationCode + "]");
        }
    }

    public String getApplicationCode() {
        return applicationCode;
    }
}
