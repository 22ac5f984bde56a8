package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *    This is only used for testing.
 *    Reads from an inputstream a list of field-value-pairs, in the format
 *       fieldName, value
 *    (one per line) and writes them to the mail-routing records specified by
 *    edu.nornedor.cit.idm.newnetid.IdmDatastoreSyncer.writeMailRoutingByNetid.
 *    It calls writeMailRoutingByNetid with true as its last argument.
 * 
 */
public class MailRoutingChanger 
{
    private IdmDatastoreSyncer syncer = null;
    /**
     * This is passed as the requesting netid on every write.
     */
    private static final String netidMakingThisRequest = "fimtestharn";
    
    private InputStream inputStream = System.in;
    /**
     * Must be set before process, since it is passed unchanged to the write and the log lines.
     */
    private String netid = null;
    private static final String EXTERNAL_ADDRESS = "externalAddress";
    private static final String MAIL_DELIVERY_OPTION = "mailDelivery";
    
    private final Log log    = LogFactory.getLog(getClass());
    
    
    public MailRoutingChanger(Properties properties) throws Exception
    {
        syncer = new IdmDatastoreSyncer(properties);
    }

    public void setInputStream(InputStream newIn)
    {
        inputStream = newIn;
    }
    
    public void setNetid(String newNetid)
    {
        netid = newNetid;
    }
    
    /**
     *    Reads from an inputStream (defaults to stdin) and writes
     *    changes accordingly.
     */
    public void process() throws Exception
    {
        // two types of lines we need to read-in, and two lists to store them.
        //  before writing to destination, empty values are ignored.
        List<String> mailDelivery = new ArrayList<String>();
        // Each list keeps input order. Either list may be empty when no lines of that kind appear.
        List<String> externalAddresses = new ArrayList<String>();
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        int linesRead = 0;
        while (  (line = reader.readLine()) != null ) {
            linesRead++;  // count every line, so messages give the real line number
            if ( line.trim().isEmpty() ) continue;    // allow empty lines
            int firstDelim = line.indexOf(',');
            // Everything after the first comma is the value, so "externalAddress, a,b" keeps
            // "a,b".
            if ( firstDelim < 0 )
                throw new Exception("failed to parse line, expected one comma delimiter, at line " + linesRead + ": " + line);
            // Field names are compared exactly and case matters: "mailDelivery" is accepted, but
            // "maildelivery" is not.
            String fieldName = line.substring(0,firstDelim).trim();
            String fieldValue = line.substring(firstDelim + 1).trim();
            // This check comes before the key check, so a line with an unknown field name and a
            // blank value is skipped rather than rejected.
            if ( fieldValue.trim().isEmpty() ) {
                log.info(netid + "found " + fieldName + " with null value, skipping");
                continue;
            }
            // this is the part that sorts the fieldValues into the right list
            if ( fieldName.equals(EXTERNAL_ADDRESS) ) {
               externalAddresses.add(fieldValue);
            } else if ( fieldName.equals(MAIL_DELIVERY_OPTION) ) {
               mailDelivery.add(fieldValue);
            } else {
               throw new Exception("unrecognized key [" + fieldName + "], " +
                    "expected something in {"+EXTERNAL_ADDRESS+","+MAIL_DELIVERY_OPTION+"}, at line " + linesRead + ": " + line);
            }
        }
        log.info("writing mailrouting for netid: " + netid + " -- " + mailDelivery + " -- " + externalAddresses);
        // This runs even when no lines were used, in which case both lists are empty.
        syncer.writeMailRoutingByNetid(netid, mailDelivery, externalAddresses, netidMakingThisRequest, true);
    }
    
    public IdmDatastoreSyncer getSyncer()
    {
        return syncer;
    }
    
    public static void main(String[] argv) {
        final String USAGE = MailRoutingChanger.class.getSimpleName() + 
                " <properties-file> <netid> < list_of_attribute_value_pairs";
        // Exit codes are 1 for usage and 2 for any failure.
        if ( argv.length != 2 ) {
            System.err.println(USAGE);
            System.exit(1);
        }
        try {
            String propertiesFileName = argv[0];
            String netid = argv[1];
            LoadProperties loader = 
                    new LoadProperties();
            loader.setPropertiesFileName(propertiesFileName);
            MailRoutingChanger me = new MailRoutingChanger(loader.getProperties());
            me.setNetid(netid);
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
