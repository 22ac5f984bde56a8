/*
 * Produces a tab-separated audit report of provisioning data for every member of an Active
 * Directory group, including members reached through nested groups. main picks the properties file
 * from the arguments. init loads properties, opens the identity-management database and a
 * persistent directory connection, fetches the member set and opens the report file with a header
 * row. process then writes one row per member and closes the file, and it relies on init having
 * returned true, since it uses the member set, database handle and open writer that init prepares.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Input: Active Directory group name
 * Processing: for each member of the AD group, retrieve provisioning data
 * Output: tab-separated text file
 */
public class AuditGroupMembership extends BatchJob {

	public static final String TAB = "\t";
	public static final String NOVALUE = "QQ";

	protected IdMgtDB idMgtDB;
	protected ActiveDirectory activeDirectory;

	private String outFileName = "";
	private PrintWriter outFile = null;
	private int outLineNumber = 0;

	private String groupName = "";
	/**
	 * Starts empty and is replaced by the set returned from the directory lookup in init.
	 */
	Set<String> groupMembers = new TreeSet<String>();

	private String timestamp= "";

	public AuditGroupMembership() {
		super("Deprovisioning.properties");
		applicationCode = "DE";

	}

	public AuditGroupMembership(String propertiesFile) {
		super(propertiesFile);
		applicationCode = "DE";
	}

	public boolean init(String groupName) {
		String method = programName + ".init: ";

		// Taken once and reused in the output file name, so a run at a later time writes a new
		// report file rather than adding to an earlier one.
		timestamp = Common.getFileTime();
		System.out.println("Current time is " + timestamp);

		this.groupName = groupName;
		System.out.println("Group being audited is " + this.groupName);

		// Must succeed first, because the database and directory objects below are built from
		// myProperties, which the base init loads.
		boolean ok = super.init(); //this reads and echoes properties

		if (ok) {
			this.idMgtDB = new IdMgtDB(applicationCode);
			idMgtDB.setProperties(myProperties);
			if (!idMgtDB.isValid()) {
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
				ok = false;
			}
		}

		// Each stage runs only while ok is still true, so the first failure skips all later stages
		// and init returns false.
		if (ok) {
			// connect to AD
			try {
				activeDirectory = new ActiveDirectory(myProperties);
				activeDirectory.persistentConnect();
			} catch (BadConfigException bce) {
				logger.error(method + "Exception from ActiveDirectory constructor", bce);
				ok = false;
			} catch (Exception e) {
				logger.error(method + "Exception connecting to Active Directory", e);
				ok = false;
			}
		}

		if (ok) {
			try {
				System.out.println(method + "Calling activeDirectory.lookupGroupMembershipIncludingNestedGroups(" + this.groupName + ")");
				groupMembers = activeDirectory.lookupGroupMembershipIncludingNestedGroups(this.groupName);
				System.out.println(method + "Group " + this.groupName + " has " + groupMembers.size() + " members");
			}
			catch (NotFoundException nfe) {
				ok = false;
				System.err.println(method + "Group " + groupName + " not found in Active Directory");
			}
			catch (Exception e) {
				ok = false;
				System.err.println(method + "Looking up members of group " + groupName + " failed");
				e.printStackTrace();
			}
		}

		if (ok) {
			// an empty group is an error; otherwise open the report file
			if (groupMembers.size() == 0) {
				System.err.println(method + "Group " + groupName + " exists but has no members");
				ok = false;
			} else {
				logger.info(method + "Group " + groupName + " contains " + groupMembers.size() + " members");
				// Joins the group name, "-audit-" and the timestamp: group staff with timestamp T
				// gives staff-audit-T.txt in the working directory.
				outFileName = this.groupName + "-audit-" + timestamp + ".txt";
				ok = openFile(outFileName);
			}
		}

		return ok;
	}

	private boolean openFile(String outFileName) {
		boolean ok = true;

		System.out.println("Opening file " + outFileName + " for output");
		try {
			// Append mode: if a file with this name already exists, a second header and the new
			// rows follow its existing content.
			outFile = new PrintWriter(new BufferedWriter(new FileWriter(outFileName, true)));
			String outLine = "NetID\tEmplID\tPrimary Name\tDir type\tDir primary affiliation\tDir record status" +
				"\tisEmployee\tisActiveEmployee\tPri job status\tPri DeptID\tPri Dept Node4" +
				"\tisActiveStudent\tisStudent\tStudent status\tStudent college code" +
				"\tisRetired\tisTerminated" +
				"\tProxy\tProxy renewal date" +
				"\tExchange state";
			// Column names here must stay in the same order as the fields built per member in
			// process.
			outFile.println(outLine);

		} catch (IOException ioe) { 
			ok = false;
			System.err.println("Error opening output file " + outFileName);
			ioe.printStackTrace();
		} 

		return ok;
	}

	private void closeFile() {
		if (outFile != null) {
			System.out.println("Closing output file");
			outFile.flush();
			outFile.close();
			// Clearing the writer makes a second call print the "null" message instead of closing
			// the same writer again.
			outFile = null;
		} else {
			System.err.println("Output file is null");
		}
	}


	@Override
	public boolean process() {
		String method = programName + ".process: ";
		boolean ok = true;

		System.out.println("Producing audit report for " + groupName);

		Iterator<String> it = groupMembers.iterator();
		while (it.hasNext()) {
			String netID = it.next();
			// An admin account such as "ab12/admin" is cut at the first slash and looked up as
			// "ab12", so its row shows the base person's record.
			if (netID.endsWith("/admin")) {
				String newNetID = netID.substring(0, netID.indexOf("/"));
				System.out.println("Member is " + netID + ", looking up " + newNetID);
				netID = newNetID;
			}			
			ProvisioningRecord rec = null;
			try {
				rec = idMgtDB.getProvisioningRecord(netID);

			} catch (Exception e) {
				System.err.println(method + "Provisioning record lookup failed for " + netID);
				rec = new ProvisioningRecord();
				rec.setNetID(netID);
			}

			// Field order follows the header from openFile; boolean flags are written as Y or N.
			String outLine =  rec.getNetID() + TAB
					+ rec.getEmplID() + TAB
					+ rec.getPri_name() + TAB
					+ rec.getDir_type() + TAB
					+ rec.getDir_primary_aff() + TAB
					+ rec.getDirRecordStatus() + TAB

					+ (rec.isEmployee() ? "Y" : "N") + TAB
					+ (rec.isActiveEmployee() ? "Y" : "N") + TAB
					+ rec.getPri_job_status() + TAB
					+ rec.getPri_deptid() + TAB
					+ rec.getPri_dept_node4() + TAB

					+ (rec.isActiveStudent() ? "Y" : "N") + TAB
					+ (rec.isStudent() ? "Y" : "N") + TAB
					+ rec.getStudent_status() + TAB
					+ rec.getStudent_college_code() + TAB

					+ (rec.isRetired() ? "Y" : "N") + TAB
					+ (rec.isTerminated() ? "Y" : "N") + TAB

					+ rec.getProxy() + TAB
					+ rec.getProxy_renewal_date() + TAB
					+ rec.getExchange_state() + TAB;

			System.out.println(outLine);
			outFile.println(outLine);
			outLineNumber++;
		}

		System.out.println(method + outLineNumber + " lines were written to output file");
		closeFile();

		// ok is never set to false in this method; lookup failures for single members only show on
		// standard error.
		return ok;
	}

	public static void main(String[] args) {
		AuditGroupMembership me = null;

		String groupName = "";

		// One argument uses the default properties file; two arguments take the properties file as
		// the second; any other count exits with status 16.
		if (args.length == 1) {
			groupName = args[0];
			System.out.println("Instantiating object with default propertiesFileName");
			me = new AuditGroupMembership();
		} else if (args.length == 2) {
			groupName = args[0];
			String propertiesFileName = args[1];
			System.out.println("Instantiating object with propertiesFileName=" + propertiesFileName);
			me = new AuditGroupMembership(propertiesFileName);
		} else {
			System.err.println("Args are groupName, optional propertiesFileName");
			System.exit(16);
		}

		boolean ok = me.init(groupName);
		// valid is set by the base init, so this catches property-loading failures; failures in
		// the later init stages come back through ok and skip process.
		if (!me.valid) {
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}

		if (ok) {
			ok = me.process();
		}

		System.out.println("All done, ok=" + ok);
	}
}
