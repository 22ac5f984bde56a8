package edu.nornedor.cit.idm.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Used to locate and load the properties file configuring associated with the 
 * specific service and location thereof from Class.getResourceAsStream or 
 * instantiation of FileInputStream
 *  
 */
public class LoadProperties
{
    //
    // Properties in and related to the properties file
    //
	
	/**
	 * The location on the filesystem where properties files should reside.
	 */
	 public String FILEPATH = "/";
	
    public String           IDMGT_URL = null;

    public boolean          DEBUG = false;

    /**
     * Set to the name of the configuration object for this property list.
     * May be set directly.
     */
    public String           CONFIG = "Not specified";


    /*=================================*
     *          Object state           *
     *=================================*/

    /** A Logger for this module*/
    private Logger          logger;

    /** The properties file name */
    private String          propertiesFileName = "";

    private Properties      myProperties = new Properties();
    private boolean         propertiesLoaded = false;


    //===============================================================================================================//
    //                                                Constructor                                                    //
    //===============================================================================================================//

    public LoadProperties()
    {
        logger = Logger.getLogger(this.getClass().getName());
    }

    /**
     * Returns a Java.util.Properties object with the requested properties, or throws an exception if this fails 
     * @param propertiesFileName
     *          The name of the property file, required, for example LoadProperties.properties (no leading "/")
     */
    public Properties setPropertiesFileName(String propertiesFileName) throws Exception
    {
         String method = "LoadProperties.setPropertiesFileName: ";
         logger.info(method + "propertiesFile=" + propertiesFileName);

        // Skip if we are already loaded and the filename is unchanged
        if (propertiesLoaded && this.propertiesFileName.equals(propertiesFileName)) {
            // Returns the same object as before, not a reload from disk.
            logger.info(method + "Properties file already loaded");
            return myProperties;
        }

        this.propertiesFileName  = propertiesFileName;

        // A fresh object, so keys from a previously loaded file do not carry over into this one.
        myProperties = new Properties();
        // Lookup order is the classpath root, then the name as given, then FILEPATH plus the name.
        // The first source that opens wins.
        InputStream inputStream = null;

        // --- Obtain InputStream ---
        inputStream = this.getClass().getResourceAsStream("/" + propertiesFileName);
        if (inputStream != null) {
            logger.debug(method + "Obtained an InputStream from Class.getResourceAsStream for " +
                               propertiesFileName + " with " + inputStream.available() + " bytes");
        }
        if (inputStream == null) {
            try {
                // A relative name resolves against the process working directory.
                inputStream = new FileInputStream(propertiesFileName);
                if (inputStream != null) {
                    logger.info(method + "Obtained a FileInputStream for " +
                            propertiesFileName + " with " + inputStream.available() + " bytes");
                }
            }
            catch (FileNotFoundException e) {
                logger.info(method + "Settings.loadSettings: File " +
                        propertiesFileName + " not found" + e);
            }
            catch (IOException e) {
                logger.info(method + "Failed to obtain FileInputStream for " + propertiesFileName);
            }
        }
        if (inputStream == null) {
            System.out.println(method + "Attempting to obtain FileInputStream from modified path");
            // FILEPATH is prefixed as-is, so it must end with a separator. With the default "/",
            // "x.properties" becomes "/x.properties".
            String path = FILEPATH + propertiesFileName;
            try {
                inputStream = new FileInputStream(path);
                if (inputStream != null) {
                    System.out.println("Obtained a FileInputStream for " +
                            path + " with " + inputStream.available() + " bytes");
                }
            }
            catch (FileNotFoundException e) {
                logger.info(method + "File " + path + " not found" + e);
            }
            catch (IOException e) {
                logger.info(method + "Failed to obtain FileInputStream for " + path);
            }
        }

        //
        // --- Load the settings from the InputStream ---
        if (inputStream != null) {
            // Load the Properties from the inputStream
            logger.info(method + "About to load properties from InputStream");
            try {
                myProperties.load(inputStream);
                logger.info(method + "Successfully loaded properties");
                // Set only after a full load succeeds, so a failed attempt is retried on the next
                // call with the same name.
                propertiesLoaded = true;
            }
            catch (IOException e1) {
                // A read error is logged, not thrown. The caller gets whatever keys were read
                // before it.
                logger.error(method + "Exception loading properties from file " + propertiesFileName);
            }
            finally {
                try { inputStream.close(); } catch (IOException e2) { logger.debug(method + "Failed to close InputStream"); }
                inputStream = null;
            }
        }
        else {
            logger.error(method + "Unable to obtain InputStream for file " + propertiesFileName);
            // Thrown only when none of the three locations could be opened.
            throw new Exception(method + "Unable to load properties " + propertiesFileName);
        }
        return myProperties;
    }

    /**
     * Used for debugging - logs all the key/value pairs.
     */
    public void logProperties()
    {
        logger.info("List of properties in " + propertiesFileName);
        for (Enumeration en = myProperties.propertyNames(); en.hasMoreElements(); ) {
            String key   = (String) en.nextElement();
            String value = myProperties.getProperty(key);
            // Case-sensitive substring match on the key. Matching values are replaced in the log
            // by a fixed note.
            if (key.contains("Credential") ||
                key.contains("password") || key.contains("Password") || key.contains("pwd")) {
                logger.info(value == null ? "null" : key + "=<Credential value exists but not logged>");
            }
            else {
                logger.info(key + "=" + value);
            }
        }
    }

    /**
     * Get the loaded Properties object.
     * @return
     *          a Properties object
     */
    public Properties getProperties()
    {
        // Returns the live object. A later load with a different name replaces it, so references
        // returned earlier keep the old contents.
        return myProperties;
    }

    /*=================================================================================*
     *                                >>> main <<<                                     *
     *=================================================================================*/

    public static void main(String[] args)
    {
        if (args.length < 1) {
            System.err.println("Required arg is properties file name");
            // Exits with status 16 when no file name is given.
            System.exit(16);
        }
        String propertiesFileName = args[0];
        System.out.println("PropertiesLoading: Arg is " + propertiesFileName);

        LoadProperties me = new LoadProperties();
        try
        {
            me.setPropertiesFileName(propertiesFileName);
            me.logProperties();

            Properties p = me.getProperties();
            p.list(System.out);
        }
        catch (Exception e)
        {
            System.err.println("loadSettings threw Exception");
            e.printStackTrace();
        }
        System.out.println("All done.");
    }
}
