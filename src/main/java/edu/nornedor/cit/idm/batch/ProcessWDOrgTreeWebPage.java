package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.OrgRecord;
import edu.nornedor.cit.idm.data.OrgTable;
import edu.nornedor.cit.idm.datastore.OrgDB;
import edu.nornedor.cit.idm.util.Common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Batch job program - write the organization tree to a file as a nested HTML list.
 */
public class ProcessWDOrgTreeWebPage extends BatchJob
{
  public static final String DEFAULT_PROPERTIESFILE = "ProcessWebTree.properties";

  protected String programName = this.getClass().getSimpleName();
  private String outFileName = "output.txt";
  private BufferedWriter outFile = null;

  /** database reader of OrgInfo */
  private OrgDB orgdb = null;

  /** table representation of OrgInfo  */
  private OrgTable orgTable = new OrgTable();

  /**
   * constructor of class needs outfile
   * @param outFileName
   */
  public ProcessWDOrgTreeWebPage(String outFileName)
  {
    super();
    this.outFileName = outFileName;
  }

  public ProcessWDOrgTreeWebPage(String outFileName, String propertiesFileName)
  {
    super(propertiesFileName);
    this.outFileName = outFileName;
  }

  /**
   * Initialization steps: load the org table and open the output file
   * @return boolean true if success
   */
  public boolean init()
  {
    String methodName = programName + ".init: ";
    boolean ok = super.init();
    if(ok)
    {
      // connections
      orgdb = new OrgDB();
      orgdb.setProperties(this.myProperties);

      // if broke, message
      if (!orgdb.isValid())
      {
        logger.error(methodName + "orgInfoDB instantiation failed");
        ok = false;
      }
      try
      {
        // A load failure is logged and marks initialization as failed.
        orgTable = orgdb.getOrgTable();
      }catch(Exception e) {
        logger.error(methodName + "Failed to load orgInfoTable" + e.getMessage());
        ok = false;
      }
    } else
    {
      ok = false;
    }

    // Open data output file for writing
    if(ok)
    {
      logger.info(methodName + "Opening file " + outFileName + " for output");
      try
      {
        // This runs only when the steps above succeeded, so a failed run leaves the output file
        // untouched.
        this.outFile = new BufferedWriter(new FileWriter(outFileName));
      } catch (IOException ioe)
      {
        ok = false;
        logger.error("Error opening output file " + outFileName, ioe);
      }
    }

    valid = ok;
    return ok;
  }

  /**
   * Cleanup method
   *
   * @return boolean true if ok
   */
  public boolean finish()
  {
    String method = programName + ".finish";
    logger.debug(method);

    boolean ok = true;

    // Close the output file and drop the database reference.
    if (this.outFile != null)
    {
      try
      {
        this.outFile.close();
      } catch (IOException ioe)
      {
        logger.error(method + " error closing output file " + outFileName, ioe);
      }
      this.outFile = null;
    }
    this.orgdb = null;

    return ok;
  }

  /**
   * Given table of children, output list to file using given root
   * @param webTree table of children by superior
   * @param rootrefid root of list
   */
  protected void genDeptTree(HashMap<String, ArrayList<String>> webTree, String rootrefid)
  {
    logger.info(programName + "genDeptTree Opening file " + outFileName + " for output");

    BufferedWriter out = null;
    try
    {
      // Create file
      FileWriter fstream = new FileWriter(outFileName);
      out = new BufferedWriter(fstream);

      // open the tree list with the root
      out.write("<ul id=\"tree\">");
      out.write("<li>" + rootrefid);

      // execute recursion call
      this.recurseList(webTree, rootrefid, out);

      // close the tree list
      out.write("</li></ul>");

      // Close the output stream
      out.close();

    } catch (Exception e)
    { // Catch exception if any
      System.err.println("Error: " + e.getMessage());
      valid = false;
    } finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        } catch (IOException ioe)
        {
          valid = false;
        }
      }
    }
  }

  /**
   * recurse through children lists and print names
   * @param webTree table of children by superior
   * @param node
   * @param out
   * @return always true
   */
  private boolean recurseList(HashMap<String, ArrayList<String>> webTree, String node,
      BufferedWriter out)
  {
    String method = programName + ".recurseList";
    logger.debug(method);

    try
    {
      /** display format:
      * name (refid, refgroup) subtype: subtype
      */
      // display immediate lower level nodes in specified format
      out.write("<ul>");
      // The root always gets a <ul>, even an empty one. Other nodes recurse only when they have
      // children, so leaves get none.
      if(webTree.get(node) != null)
      {
        ArrayList<String> more = webTree.get(node);

        Iterator<String> it = more.iterator();
        while(it.hasNext())
        {
          String outit = "";
          String next = it.next();
          // A child refid with no record in orgTable throws here. The catch below then drops the
          // rest of this level and its closing tags.
          outit += "<li>" + orgTable.get(next).getName() + " (" + next;

          if(orgTable.get(next).getRefgroup_id() != null && !orgTable.get(next).getRefgroup_id().isEmpty())
          {
            outit += ", " + orgTable.get(next).getRefgroup_id();
          }
          outit += ")";
          // out subtype
          outit += " subtype: " + orgTable.get(next).getSubtype();
          out.write(outit);
          out.newLine();

          // recursion call
          if(webTree.get(next) != null)
          {
            this.recurseList(webTree, next, out);
          }
          // go to next line
          out.write("</li>");
          out.newLine();
        }
      }
      out.write("</ul>");
      out.newLine();


    } catch (Exception e)
    { // Catch exception if any
      System.err.println("Error: " + e.getMessage());
    }

    return true;
  }


  /**
   * Main process
   *
   * @return success or fail
   */
  public boolean process()
  {
    Map<String, ArrayList<String>> webTree = new TreeMap<String, ArrayList<String>>();
    String method = programName + ".process: ";
    logger.info(method + "Started writing file " + outFileName + " at " +
            Common.getTimeStamp(new Date()) + " for config=" + this.config);

    // initialization, return false if failed
    boolean ok = this.init();
    if(!ok)
    {
      logger.error(method + "Initialization failed - processing terminated");
    }

    logger.debug(method + "init ok" + ok);

    // execute the traversal recursion
    if(ok)
    {
      // find the root of the organizational tree
      String rootrefid = orgTable.getRoot();

      // find the ref group id of the root
      String rootname = orgTable.get(rootrefid).getRefgroup_id();

      logger.debug(method+ "root is: " + rootrefid + " name: " + rootname);

      // build the map of parent refid -> list of children refids
      HashMap<String, ArrayList<String>> childrentable = new HashMap<String, ArrayList<String>>();
      // Sibling order follows orgTable's key iteration order.
      childrentable = convertOrgTableToChildren();

      // write the tree to the output file
      this.genDeptTree(childrentable, rootrefid);
      ok = valid;

      // clean up
      this.finish();

    }


    logger.info("WebTree created with webTree size = " + webTree.size());
    logger.info(method + "Finished at " + Common.getTimeStamp(new Date()));
    return ok;
  }

  /**
   * converts OrgTable data into a hashmap of String -> ArrayList<String> -
   * superior -> ArrayList of child nodes
   * @return HashMap&lt;String, ArrayList&lt;String&gt;&gt;
   */
  public HashMap<String, ArrayList<String>> convertOrgTableToChildren()
  {
    String method = programName + ".convertOrgInfoTable: ";
    HashMap<String, ArrayList<String>> otbysuperior =
      new HashMap<String, ArrayList<String>>();

    logger.debug(method + "begin");

    for(String key : orgTable.keySet())
    {
      OrgRecord or = orgTable.get(key);
      // Records with no superior refid, such as the root, never appear as a child. For example, A
      // and B both under R gives {R:[A,B]}.
      if(or.getSuperior_refid() != null && or.getSuperior_refid().length() > 0)
      {
        String superior = or.getSuperior_refid();

        // look for existing children if adding more to the otby
        ArrayList<String> children = new ArrayList<String>();
        if(otbysuperior.get(superior) != null)
        {
          children = otbysuperior.get(superior);
        }
        children.add(key);
        otbysuperior.put(superior, children);
      }
    }

    logger.debug(method + " orgtable by superior " + otbysuperior.toString());
    logger.debug(method + "finished");
    return otbysuperior;
  }

  /**
   * Entry point
   * @param args Read the outfile name off the command line
   */
  public static void main(String[] args)
  {
    String filePath = "";

    if (args.length == 0)
    {
      String message = "ProcessWebTree: No output file specified, terminating";
      Logger logger = Logger.getRootLogger();
      logger.error(message);
      System.err.println(message);
      System.exit(2000);
    } else
    {
      filePath = args[0];
    }
    // "All done" prints even on failure; the exit status reports the process() result.
    ProcessWDOrgTreeWebPage me = new ProcessWDOrgTreeWebPage(filePath);
    boolean ok = me.process();
    System.out.println("ProcessWDOrgTreeWebPage All done.");
    if (!ok)
    {
      System.exit(1);
    }
  }

}
