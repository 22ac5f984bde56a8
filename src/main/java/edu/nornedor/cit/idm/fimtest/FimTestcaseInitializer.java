/*
 * Reads comma-separated "code, name, value" lines and creates records in up to three stores: a
 * provisioning record in the identity database, a new Active Directory entry and a new
 * directory-server entry. The constructor builds all three store clients from one set of
 * properties and caches the application code used to stamp provisioning writes. process first
 * parses the whole stream into three per-store collections. It then writes the provisioning
 * record, then AD, then the directory server, in that order, so a parse error anywhere throws
 * before any store is written.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *     Reads from an inputstream a list of attributes with values.
 *     Each field is preceded by a code that tells which datastore
 *     to write it to:
 *     AD = Active Direcotry
 *     DS = SunOne
 *     PM = Provisioning Master
 * 
 *     New AD records need a distinguishedName attribute and new
 *     SunOne records need a uid attribute.
 * 
 */
public class FimTestcaseInitializer 
{
    private ActiveDirectory ad = null;
    private IdMgtDB idm = null;
    private DirectoryServer ds = null;
    private String appCode = null;
    /**
     * Defaults to standard input; call setInputStream before process to read from somewhere else.
     */
    private InputStream inputStream = System.in;
    private final Log log    = LogFactory.getLog(getClass());

    /**
     * Matched case-sensitively, after trimming, against the first field of each line; any other
     * code rejects the whole input.
     */
    public static final String PROV_MASTER     = "PM";
    public static final String ACTIVE_DIRECTORY = "AD";
    public static final String SUNONE          = "DS";
    
    
    public FimTestcaseInitializer(Properties properties) throws BadConfigException
    {
        idm = new IdMgtDB();
        idm.setProperties(properties);
        ad = new ActiveDirectory(properties);
        ds = new DirectoryServer(properties);
        // Read once here and set as update_app on the provisioning record that process writes.
        appCode = idm.getApplicationCode();
    }

    public void setInputStream(InputStream newIn)
    {
        inputStream = newIn;
    }
    
    /**
     *    Reads from an inputStream (defaults to stdin) and writes
     *    changes accordingly.
     */
    public void process() throws Exception
    {
        // A TreeMap keeps one value per name, so a repeated PM name overwrites its earlier value,
        // while repeated AD or DS names collect all their values.
        Map<String,String> pmAttrs = new TreeMap<String,String>();
        // Because names are matched ignoring case, lines for "Mail" and "mail" merge into one
        // multi-valued attribute.
        Attributes adAttrs = new BasicAttributes(true); // ignore case when getting
        Attributes dsAttrs = new BasicAttributes(true); // ignore case when getting

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        int linesRead = 0;
        int lineNumber = 0;
        while (  (line = reader.readLine()) != null ) {
            lineNumber++;
            if ( line.trim().isEmpty() ) continue;    // allow empty lines
            // Only the first two commas split the line, so a value may itself contain commas: "AD,
            // description, a, b" gives code AD, name description and value "a, b".
            int firstDelim = line.indexOf(',');
            int secondDelim = line.indexOf(',', firstDelim + 1);
            // lineNumber also counts blank lines, so the number in the message matches the line's
            // position in the input.
            if ( firstDelim < 0 || secondDelim < 0 ) 
                throw new Exception("failed to parse line, expected two comma delimiters, at line " + lineNumber + ": " + line);
            String datastoreCode = line.substring(0,firstDelim).trim();
            String fieldName = line.substring(firstDelim + 1, secondDelim).trim();
            String fieldValue = line.substring(secondDelim + 1).trim();
            if ( PROV_MASTER.equals(datastoreCode) )
            {
                pmAttrs.put(fieldName, fieldValue);
            }
            else if ( ACTIVE_DIRECTORY.equals(datastoreCode) )
            {
                Attribute existingAttr = adAttrs.get(fieldName);
                if ( null == existingAttr ) 
                    adAttrs.put(fieldName, fieldValue);
                else
                    existingAttr.add(fieldValue); // allows for multiple values for same name
            } else if ( SUNONE.equals(datastoreCode) ) 
            {
                Attribute existingAttr = dsAttrs.get(fieldName);
                if ( null == existingAttr ) 
                    dsAttrs.put(fieldName, fieldValue);
                else
                    existingAttr.add(fieldValue); // allows for multiple values for same name
            } else {
                throw new Exception("failed to parse line, expected first field to be a datastore code, at line " + lineNumber + ": " + line);
            }
            // Only non-blank lines that parsed are counted.
            linesRead++;
        }
        // Input that is empty or holds only blank lines is rejected before any store is touched.
        if ( linesRead == 0 ) {
            throw new Exception("no lines read from stdin!");
        }
        if ( pmAttrs.size() > 0 ) 
        {
            ProvisioningRecord pr = ProvisioningMaster.mapNameValuePairsToProvisioningRecord(pmAttrs);
            // Only the application code is added to the mapped record; the netid in the log
            // message comes from the mapped record itself.
            pr.setUpdate_app(appCode);
            idm.writeProvisioningRecord(pr);
            log.info("wrote provisioning_master record with " + pmAttrs.size() + " attributes for netid [" + pr.getNetID() +"]");
        }
        if ( adAttrs.size() > 0 ) 
        {
            String dn = null;
            try {
                // If no distinguishedName line was given, get returns null and the dereference is
                // caught and rethrown with this message. With several values, only the first is
                // used as the DN, and the attribute still goes to AD with all the others.
                dn = (String) adAttrs.get("distinguishedName").get();
            } catch ( Exception e ) {
                throw new Exception("error: supposed to create a new AD record, but we didn't have a " +
                                    "distinguishedName, need one! - " + e);
            }
            ad.createRecordWithTheseAttributesAndDn(adAttrs, dn);
            log.info("wrote active directory record with " + adAttrs.size() + " attributes for distinguishedName [" + dn +"]");
        }
        if ( dsAttrs.size() > 0 ) 
        {
            String dn = null;
            try {
                // The DN is "uid=" plus the first uid value plus a fixed people-branch suffix;
                // e.g. uid ab1 gives "uid=ab1,ou=people,..." followed by the rest of that suffix.
                String uid = (String) dsAttrs.get("uid").get();
                dn = "uid="+ uid + "," + "ou=people,o=cornell university,c=us";
            } catch ( Exception e ) {
                throw new Exception("error: supposed to create a new SunOne record, but we didn't have a " +
                                    "uid; we need one! - " + e);
            }
            ds.createRecordWithTheseAttributesAndDn(dsAttrs, dn);
            log.info("wrote sunone record with " + dsAttrs.size() + " attributes for dn [" + dn +"]");
        }
    }
    
    public static void main(String[] argv) {
        final String USAGE = FimTestcaseInitializer.class.getSimpleName() + " <properties-file> < attributes";
        // Exit codes are 1 for a wrong argument count, 0 on success, and 2 for any exception.
        if ( argv.length != 1 ) {
            System.err.println(USAGE);
            System.exit(1);
        }
        try {
            String propertiesFileName = argv[0];
            LoadProperties loader = 
                    new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            FimTestcaseInitializer me = new FimTestcaseInitializer(loader.getProperties());
            me.setInputStream(System.in);
            me.process();
            System.exit(0);                
        } catch (Exception e) {
            System.err.println("Error: unhandled exception: " + e);
            e.printStackTrace();
            System.exit(2);
        }
    }
}
