/*
 * Command-line helper that prints every contact target address stored for one netid. Each address
 * goes out as one "netid:address" line on a settable stream, which starts as standard output.
 * Configuration reaches the database helper only through setProperties, so call it, or
 * setPropertiesFile, before dumpByNetid.
 */
package edu.nornedor.cit.idm.fimtest;

import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.LoadProperties;

import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

/**
 *   Dump contact target addresses to an output stream
 *   given one netid.
 */
public class ContactDumper
{
    private IdMgtDB idm = new IdMgtDB();
    /**
     * Replaceable through setStream, for example to collect output in a test instead of printing
     * it.
     */
    private PrintStream dumpToWhat = System.out;
    
    public void setStream(PrintStream stream) {
        dumpToWhat = stream;
    }
    
    public PrintStream getStream() {
        return dumpToWhat;
    }
    public void setProperties(Properties properties)
    {
        idm.setProperties(properties);
    }
    public void setPropertiesFile(String filename) throws Exception
    {
        LoadProperties loader = new LoadProperties();
        loader.setPropertiesFileName(filename);
        setProperties(loader.getProperties());
    }
    public void dumpByNetid(String netid) throws NotFoundException, Exception
    {
        // An empty list prints nothing and returns normally; e.g. netid ab1 with addresses x and y
        // prints "ab1:x" then "ab1:y".
        List<String> list = idm.lookupContactTargetAddressesByNetid(netid);
        for ( String targetAddr : list ) 
        {
            dumpToWhat.println(netid + ":" + targetAddr);
        } 
    }
    
    public static final String USAGE = 
        ContactDumper.class.getSimpleName() +" <poperties file> <netid to dump>";
    
    public static void main(String[] argv)
    {
      // Exit codes are 1 for a wrong argument count, 0 on success, and 3 for any exception while
      // loading properties or dumping.
      if ( argv.length  != 2 ) 
      {
          System.err.println(USAGE);
          System.exit(1);
      }
      
      try 
      {
          ContactDumper me = new ContactDumper();
          me.setPropertiesFile(argv[0]);
          me.dumpByNetid(argv[1]);
          System.exit(0);
      }
      catch ( Exception e ) 
      {
          System.err.println("Error: " + e);
          System.exit(3);
      }
    }
}
