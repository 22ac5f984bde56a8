/*
 * Provisions student NetIDs in bulk from a file of emplids and writes one printable HTML sheet per
 * student showing the NetID and activation code. main parses -term, -emplidfile and an optional
 * -propertyfile, loads properties, then calls init, ping and process in that order. init builds
 * the StudentProvisioner that ping and process depend on. process reads the emplid file into a
 * sorted set and takes each emplid through lookup, the plan check, the skeletal NetID, the
 * activation code, the term record in the idm database and finally the HTML file. A failing emplid
 * is counted in numErrors rather than stopping the run, and any count above zero makes process
 * return false.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.newnetid.StudentProvisioner;
import edu.nornedor.cit.idm.util.ArgParse;
import edu.nornedor.cit.idm.util.Config;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// ---------------------------------------------------------------------
// IdM project
// ---------------------------------------------------------------------

/** One-off provisioning of a bunch of Qatar Students, writing output to an HTML file for each.
 * 
 * Reads a file of emplids, takes a parameter setting the appropriate
 * peoplesoft term number, and writes out HTML files containing the Activation Code and 
 * NetID information, suitable for printing and then handing to the students.
 */

public class ProvisionBulkQatarStudents extends BatchJob
{

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------

	private Provisioner prov = null;
	/**
	 * Only logged and stored with each term entry in the idm database; nothing here checks its
	 * format.
	 */
	private String sTerm = ""; // peoplesoft term that cohorts are generated from

	/**
	 * Counts failed emplids, plus one for a failed connect; process turns any nonzero value into a
	 * false result.
	 */
	private int numErrors = 0;
	/**
	 * Built once in init and used both for the skeletal NetID and for the activation code.
	 */
	private Affiliation studentAffil = null;

	/**
	 * Passed as the requester on every skeletal NetID provisioning call.
	 */
	private String sNetIdMakingThisRequest = "zz99"; // netid recorded as making these requests
	/**
	 * A TreeSet, so emplids run in string order and a duplicate line in the input file is
	 * provisioned only once.
	 */
	private Set<String> emplidsToProcess = new TreeSet<String>();  // emplid
	/**
	 * Path of the emplid file; it must be set before process, which reads it.
	 */
	private String loadFromFile = null;

	private static final Log log = LogFactory.getLog(ProvisionBulkQatarStudents.class);

	
	  // -----------------------------------
	 // CLI invocation & argument handling 
	// -----------------------------------
	
	public static void main(String[] args)
	{
		// Declared outside the try so the catch block can log it; it stays empty if the
		// constructor throws.
		String usage = "";
		try {
			ProvisionBulkQatarStudents me = new ProvisionBulkQatarStudents();
			usage =
					"Usage: ProvisionBulkQatarStudents " +
					"[-propertyfile <filename>="+"NewStudentNetid.properties"+"] " +
					"-term <strm> "+
					"-emplidfile <filename>"
					;
			// Default property file name; a -propertyfile value replaces the whole string, leading
			// slash included.
			String propertyFileName = "/"+"NewStudentNetid.properties";

			log.info(" ");
			if (args.length == 0) {
				throw new Exception("No arguments?");
			}

			// No flags and only the three named options are passed as the accepted sets.
			ArgParse ap = new ArgParse(args);
			ap.throwIfUnrecognizedFlagOrOption(
				new ArrayList<String>() ,
				Arrays.asList(new String[] { "propertyfile","term","emplidfile" })
			);

			if (!ap.isOptSet("term")){
				throw new Exception(
					"argument '-term' is required (peoplesoft term number, e.g. '-term 2538')"
					);
			}
			// The term is stored before init; init reassigns the same value, so it survives
			// initialization.
			me.setTerm(ap.getArgForOpt("term"));

			if (ap.isOptSet("propertyfile")) {
				propertyFileName = ap.getArgForOpt("propertyfile");
			}

			if (!ap.isOptSet("emplidfile")){
				throw new Exception(
					"argument '-emplidfile' is required (file of emplids, e.g. '-emplidfile emplids.txt')"
					);
			}
			me.setLoadFromFile(ap.getArgForOpt("emplidfile"));


			// Properties must be set before init, because init builds the StudentProvisioner from
			// them.
			Config c = new Config(propertyFileName);
			me.setProperties(c.getProperties());

			if (!me.init()) {throw new Exception("init() returned false!");}
			// If ping throws, process is skipped and control goes to the catch below.
			me.ping();
			if (!me.process()) {throw new Exception("process() returned false!");}

		} catch (Exception e) {
			log.error("Unhandled exception: "+e,e);
			log.error(usage);
			// Any failure in argument handling, init, ping or process exits with status -2; a run
			// that reaches the end returns normally.
			System.exit(-2);
		}
	}


		// -------------------------------------------------------
	  // Initialization and core logic - main driver of the class
	 // -------------------------------------------------------


	@Override
	public boolean init()
	{
		try
		{
			// Discards emplids added earlier; process refills the set from the file afterwards.
			emplidsToProcess = new TreeSet<String>();
			prov = new StudentProvisioner(myProperties);
			studentAffil = Affiliation.getAffiliationFactory().createFromDirectoryType("student");
			numErrors = 0;
			setTerm(sTerm);
			return true;

		} catch (Exception e) {
			log.error("Exception during initialization: "+e,e);
			return false;
		}
	}
	
	public int ping() throws Exception
	{
		int ms = prov.ping();
		log.info("All data stores responding");
		return ms;
	}

	@Override
	public boolean process()
	{
		try {
			log.info("Loading emplids from file: "+loadFromFile+" ... ");
			// parseListOfEmplidsFromFile is inherited; its result replaces the whole set through
			// setEmplidsToProcess.
			setEmplidsToProcess(parseListOfEmplidsFromFile(loadFromFile));
			
			processEmplidsInQueue();
			
			if (numErrors > 0) {
				// Thrown only to reach the catch below, which logs the count and returns false.
				throw new Exception("Completed with errors: "+numErrors);
			}
			return true;
		} catch (Exception e) {
			log.error("error during process(): "+e, e);
			return false;
		}
	}
	
	
	  // ------------------
	 // Core logic methods
	// ------------------
	
	/** processes a single emplid */
	public void processEmplid(String emplid)
	throws Exception
	{
		// Lookup failures propagate to the per-emplid catch in processEmplidsInQueue.
		PersonInfo pi = prov.getLookup().lookupPersonInfoByEmplid(emplid);
		processPersonInfo(pi);
	}


	/** processes a single record of student data */
	public void processPersonInfo(PersonInfo si)
	throws Exception
	{
		log.info(" ");
		log.info(si + " Term: "+sTerm);
		
		// Compares the exact string QATAR, so a missing or differently cased plan throws before
		// anything is provisioned, and the queue loop counts it as an error.
		if (! "QATAR".equals(si.get("Academic Plan"))) {
			throw new Exception("not a QATAR student: "+si);
		}
		
		// create or augment the skeletal netid
		prov.provisionSkeletalNetid(si, studentAffil, sNetIdMakingThisRequest);
		// netid and emplid are read from the record after provisioning, for the activation code,
		// the term entry and the file name.
		String netid = si.getNetid();
		String emplid = si.getEmplid();

		// create activation code
		ActivationCodeInfo aci = prov.getAcdbForTesting().createEntry(netid, studentAffil);
		
		//write idmdb entry to keep track of student and term:
		prov.getIdmDbForTestingOnly().createEmpIdProvForTermEntry(emplid, sTerm, netid);

		// Written last, so a failure in any earlier step leaves no sheet for that student.
		printAcFile(si, aci);
	}


	public void processEmplidsInQueue()
	{
		try {
			log.info("Number of new students: "+emplidsToProcess.size());

			// Database setup
			prov.persistentConnect();

			// Each emplid has its own try, so a failure increments numErrors and the loop moves on
			// to the next.
			for (String emplid : emplidsToProcess) {
				try {
					processEmplid(emplid);
				} catch (Exception e) {
					numErrors++;
					log.error("EmpID: "+emplid+", "+e);
				}
			}

		} catch (Exception e) {
			// Reached mainly when persistentConnect fails; this counts as one error however many
			// emplids were queued.
			numErrors++;
			log.error(e);

		} finally {
			//Database cleanup
			prov.persistentClose();
		}
	}


	
	/**
	 * Writes to a relative path, so the sheet lands in the working directory and an existing file
	 * of the same name is replaced.
	 */
	private void printAcFile(PersonInfo si, ActivationCodeInfo aci) throws Exception {
		
		String netid = si.getNetid();
    String emplid = si.getEmplid();
	    // Emplid, a dash, then the preferred last name with every non-letter removed: emplid
	    // 1234567 with last name O'Neil-Ruiz gives 1234567-ONeilRuiz.html.
	    String filename = emplid + "-" + si.getPreferredName().get("Last").replaceAll("[^a-zA-Z]", "") + ".html";
	    // The UTF-8 charset is named explicitly, so non-ASCII names encode the same way on any
	    // platform.
	    PrintWriter writer = new PrintWriter(filename, "UTF-8");
	    
			writer.println("<html><body><center>");
			writer.println("<p>Name: "+si.getPreferredName().getFullName()+"</p>");
			writer.println("<p>NetID: <b>"+netid+"</b></p>");
			writer.println("<p>Activation Code: <b>"+aci.getActivationCode()+"</b></p>");
			writer.println("<p>Expires: <b>"+aci.getExpireTsAsString()+"</b></p>");
			writer.println("<p><b>KEEP THIS PAPER SECURE, AS IT ALLOWS YOUR PASSWORD TO BE SET.</b></p>");
			writer.println("<p>To activate your NetID or reset your password, go to <br/>" +
									 "https://netid.example<br/>" +
									 " and click the \"Activate your NetID\" link.</p>");
			writer.println("</center></body></html>");
			
	    writer.close();
	}

    public String getTerm()
    {
        return sTerm;
    }

    public void setTerm(String newTerm)
    {
        sTerm = newTerm;
    }
    
    	public Set<String> getEmplidsToProcess()
    	{
    		return emplidsToProcess;
    	}

    	public void clearEmplidsToProcess()
    	{
    		emplidsToProcess.clear();
    	}

    	public void setEmplidsToProcess(Collection<String> newSet)
    	{
    		// Copies into a new TreeSet, so later changes to the caller's collection do not reach
    		// the queue and duplicates collapse.
    		emplidsToProcess = new TreeSet<String>(newSet);
    	}

    	public void addEmplidsToProcess(Collection<String> newSet)
    	{
    		// Both init and process replace the set, so emplids added before either call are not
    		// processed.
    		emplidsToProcess.addAll(newSet);
    	}

        public void setLoadFromFile(String filename)
        {
                loadFromFile = filename;
        }

    	public int getNumErrors()
    	{
        	return numErrors;
    	}

}
