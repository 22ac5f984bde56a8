/*
 * Reads a tab-separated file of NetIDs and, for each one, rebuilds the directory entry's
 * affiliation, mail routing, mail delivery, entitlement and published-email attributes from the
 * entry itself and the provisioning database, then strips a fixed set of attributes. main builds
 * the job and calls process, which calls init to open the input file and both stores, then loops
 * line by line: parse takes the first token, the entry and database record are read, and an
 * LdapModifications is filled and written only when it holds changes. The three get helpers turn
 * an intermediate affiliation list into the mapped, scoped and primary values. A naming error, a
 * later read error or a provisioning lookup error other than code 20000 clears ok and stops the
 * loop; an empty line or a failed first read ends the JVM with status 16.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.ProvisioningRecord;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.LdapDB;
import edu.nornedor.cit.idm.servers.UserInputValidationException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.EmailAddressValidator;
import edu.nornedor.cit.idm.util.LdapModifications;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapAttributeConversion extends BatchJob {

	public static final String DATE_FORMAT = "yyyyMMdd";
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";
	public static final String DEFAULT_DATE = "20140101";
	/**
	 * DEFAULT_TIME is written as both the routing time and the opt-in time whenever those lists
	 * are non-empty, and DEFAULT_DATE stands in for an unknown activation date when an entry has
	 * mail routing.
	 */
	public static final String DEFAULT_TIME = "20140101120000";
	public static final String TAB = "\t";
	
	/**
	 * Both stores are set only in init and stay null until it succeeds, so process must go through
	 * init before touching them.
	 */
	protected IdMgtDB idMgtDB;
	protected LdapDB ldapDB;
	protected EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
	
	private ArrayList singleValueAttributes = null;
	private String inFileName = "input.txt";
	private BufferedReader inFile = null;
	/**
	 * Counts every line read, including the one that stops the run; it drives the progress message
	 * every 100 lines and the final summary.
	 */
	private int lineNumber = 0;
	private int updateCnt = 0;
	/**
	 * Incremented whenever the provisioning or isCoeaUser lookup throws, including when the record
	 * was read before the second call failed.
	 */
	private int noProvRecCnt = 0;
	
	/**********************************/
	public LdapAttributeConversion(String inFile) {
		
		// The properties file name goes to the base job; applicationCode is later handed to
		// IdMgtDB in init.
		super("ProcessDirectoryChanges.properties");
		applicationCode="CV";
		inFileName = inFile;
		System.out.println("Input file name=" + this.inFileName);
		
	}

	/********************************/

	public boolean init () {
		
		String method = programName + ".init: ";
		
		// Each later step runs only if every earlier one succeeded, so a failure leaves the later
		// stores null; process then closes the file and returns false.
		boolean ok = super.init();
		
		if (ok) {
			System.out.println("Opening file " + this.inFileName + " for input");
			try {
				// The reader stays open across the whole of process and is released only by
				// closeFiles.
				this.inFile = new BufferedReader(new FileReader(this.inFileName));
			}
			catch (IOException ioe) {
				ok = false;
				logger.error(method + "Error opening input file " + this.inFileName, ioe);
			}
		}
		
		if (ok) {
			// Built from the properties held by the base job; failure is reported through isValid
			// rather than an exception, so the flag must be checked here.
			this.ldapDB = new LdapDB(this.myProperties);
			
			if (! ldapDB.isValid()) {
				logger.error(method + "Instantiation of LdapDB failed");
				ok = false;
			}
		}
		
		if (ok) {
			this.idMgtDB = new IdMgtDB(this.applicationCode);
			this.idMgtDB.setProperties(this.myProperties);
			if (! idMgtDB.isValid()) {
				logger.error(method + "Instantiating and initializing IdMgtDB failed");
				ok = false;
			}
		}
		
		return ok;
	}
	/**
	 * Sets inFile to null after closing so a second call does nothing; a close failure is only
	 * printed and does not change the result of process.
	 */
	private void closeFiles() {
		if (this.inFile != null) {
			try {
				this.inFile.close();
			}
			catch (IOException e) {
				System.err.println("Failed to close input file " + this.inFileName);
				e.printStackTrace();
			}
			this.inFile = null;
		}
		
	}
	
	public boolean process() {
		
		String method = programName + ".process: ";
		
		// dateSDF is also reused inside the loop to format activation dates as yyyyMMdd.
		SimpleDateFormat dateSDF = new SimpleDateFormat(LdapAttributeConversion.DATE_FORMAT);
		Calendar cal = new GregorianCalendar();
		String today = dateSDF.format(cal.getTime());
		SimpleDateFormat timeSDF = new SimpleDateFormat(LdapAttributeConversion.TIME_FORMAT);
		String runTime = timeSDF.format(cal.getTime());
		System.out.println("Starting processing at timestamp " + runTime);
		logger.info("Starting processing at timestamp " + runTime);

		
		String netID = "";
		boolean ok = true;
		// init is called here, so callers run process alone; calling init first would open the
		// input file a second time.
		ok = init();
		if (! ok) {
			System.err.println("Initialization failed - ending process method");
			logger.error("Initialization failed - ending process method");
			this.closeFiles();
			return ok;
		}
		
		if (ok) {
			String[] tokens;
			Attributes attrs;
			LdapModifications mods;
			String ldapKey;
			ProvisioningRecord dbRec = null;
			String line = null;
			boolean hasMailrouting = false;
			boolean isCoeaUser = false;
			String cornelledutype = "";
			String edupersonprimaryaffiliation = "";
			String cornelledurecordstatus = "";
			String activated_dt = "";
			
		
			try {
				line = this.inFile.readLine();
			}
			catch (IOException ioe) {
				System.err.println("Read failure reading first line from input file");
				logger.error("Read failure reading first line from input file", ioe);
				ioe.printStackTrace();
				this.closeFiles();
				// A failed first read exits with status 16 before any summary is printed.
				System.exit(16);
			}
			// ok is checked only between lines, so the line that clears it still runs to the end,
			// skipping only the directory write.
			while ((line != null) && ok) {
				++this.lineNumber;
				if ((this.lineNumber % 100 ) == 0) {
					System.out.println("Processing line " + this.lineNumber);
				}
				// split input line on tabs; the first value is the NetID
				tokens = this.parse(line);
				// parse returns an empty array only for an empty line (a line of spaces still
				// yields one empty token), so a blank line in the input ends the whole run with
				// status 16.
				if (tokens.length < 1) {
					System.err.println("Line " + lineNumber + " has less than 1 tokens - terminating");
					System.err.println("Line=" + line);
					logger.error("Line " + this.lineNumber + " has less than 1 tokens - terminating");
					this.closeFiles();
					System.exit(16);
				}
				// Only the first column is used; any further tab-separated columns are ignored.
				netID = tokens[0]; 

				ldapKey = ldapDB.generateUIDKey(netID);
				// All per-entry values are reset on each pass so nothing from the previous NetID
				// carries over.
				dbRec = null;
				hasMailrouting = false;
				isCoeaUser = false;
				cornelledutype = "";
				edupersonprimaryaffiliation = "";
				cornelledurecordstatus = "";
				activated_dt = "";
					
				try {
					// A failure to read the entry surfaces as a NamingException, caught at the
					// bottom of the loop, which stops the run.
					attrs = ldapDB.getEntry(ldapKey);
					Attribute attr = attrs.get("cornelledurecordstatus");
					if (attr != null) {
						// Attribute.get returns a single value even for a multi-valued attribute;
						// a null is turned into "" so the equals checks below cannot throw.
						cornelledurecordstatus = (String)attr.get();
						if (cornelledurecordstatus == null) {
							cornelledurecordstatus = "";
						}
					}
					try {
						// If getProvisioningRecord throws a SQLException with code 20000, an empty
						// ProvisioningRecord holding only the NetID is built so the rules below
						// still run; for any other error the same empty record is built but ok is
						// cleared, so nothing is written and the loop stops.
						dbRec = this.idMgtDB.getProvisioningRecord(netID);
						isCoeaUser = this.idMgtDB.isCoeaUser(netID);
					}
					catch (Exception e) {
						logger.warn(method + "Error doing DB lookup for " + netID, e);
						// Only a missing row (error 20000) goes on with an empty record; any other
						// error from getProvisioningRecord ends the run before a write.
						if (dbRec == null && !(e instanceof SQLException && ((SQLException) e).getErrorCode() == 20000)) {
							ok = false;
						}
						this.noProvRecCnt++;
						if (dbRec == null) {
							dbRec = new ProvisioningRecord();
							dbRec.setNetID(netID);
						}
					}
					try {
						// Activation lookup failures are only logged; the date stays empty unless
						// mail routing later supplies the default.
						Date activated = this.idMgtDB.lookupNetidActivation(netID);
						if (activated != null) {
							activated_dt = dateSDF.format(activated);
						}
					}
					catch (Exception e) {
						logger.warn("Exception looking up activation date for " + netID, e);
					}
					// Changes are only collected here against the entry as read; nothing reaches
					// the directory until update at the end of the try block.
					mods = new LdapModifications(attrs);
					ArrayList<String> cornelledumaildelivery = new ArrayList<String>();
					ArrayList<String> cornelleduentitlementsoptin = new ArrayList<String>();
					ArrayList<String> edupersonaffiliation = new ArrayList<String>();
					ArrayList<String> cornelleduaffiliation = new ArrayList<String>();
					attr = attrs.get("edupersonprimaryaffiliation");
					if (attr != null) {
						edupersonprimaryaffiliation = (String)attr.get();
					if ((edupersonprimaryaffiliation != null) && (edupersonprimaryaffiliation.length() > 0)) {
						// The existing primary value is copied to cornelleduprimaryaffiliation
						// before edupersonprimaryaffiliation is recomputed below, so the copy
						// keeps the value as read from the entry; it also seeds the intermediate
						// list.
						mods.setModification("cornelleduprimaryaffiliation", edupersonprimaryaffiliation);
						edupersonaffiliation.add(edupersonprimaryaffiliation);}
					}
					attr = attrs.get("cornelledutype");
					if (attr != null) {
						cornelledutype = (String)attr.get();
						if ((cornelledutype != null) && (cornelledutype.length() > 0)) {
							// cornelledutype goes into cornelleduaffiliation unchanged, while only
							// the retiree, trustee and affiliate cases add to the intermediate
							// list; a retiree whose record is emeritus adds "emeritus", otherwise
							// "retiree".
							cornelleduaffiliation.add(cornelledutype);
	 						if (cornelledutype.equals("retiree")) {
	 							if (dbRec.isEmeritus()) {
	 								if (! edupersonaffiliation.contains("emeritus")) {
	 									edupersonaffiliation.add("emeritus");
	 								}
	 							}
	 							else {
	 								if (! edupersonaffiliation.contains(cornelledutype)) {
	 									edupersonaffiliation.add(cornelledutype);
	 								}
	 							}
	 						}
	 						else if (cornelledutype.equals("exception - trustee")) {
	 							if (! edupersonaffiliation.contains("trustee")) {
	 								edupersonaffiliation.add("trustee");
	 							}
	 						}
	 						else if (cornelledutype.startsWith("affiliate")) {
	 							if (! edupersonaffiliation.contains(cornelledutype)) {
	 								edupersonaffiliation.add(cornelledutype);
	 							}
							}
	 					}
					}
					// add alumni affiliation
					if (dbRec.getAlumni().equalsIgnoreCase("Y") ||
							(cornelledutype.contains("alumni") && (! cornelledurecordstatus.equals("CS")))) {
						// Alumni is added when the provisioning alumni flag is "Y", or when
						// cornelledutype contains "alumni" and record status is not "CS"; the
						// student and employee rules below both skip a type of exactly "alumni"
						// and any "CS" status.
						if (! cornelleduaffiliation.contains("alumni")) {
							cornelleduaffiliation.add("alumni");
						}
						if (! edupersonaffiliation.contains("alum")) {
							edupersonaffiliation.add("alum");
						}
					}
					// add student affiliation
					if (dbRec.isActiveStudent() && (! cornelledutype.equals("alumni")) && (! cornelledurecordstatus.equals("CS"))) {
						if (! cornelleduaffiliation.contains("student")) {
							cornelleduaffiliation.add("student");
						}
						if (! edupersonaffiliation.contains("student")) {
							edupersonaffiliation.add("student");
						}
						
					}
					// add employee affiliation
					if (dbRec.isActiveEmployee() && (! cornelledutype.equals("alumni")) && (! cornelledurecordstatus.equals("CS"))) {
						if (! edupersonaffiliation.contains("employee")) {
							edupersonaffiliation.add("employee");
						}
					}
					// add exception affiliation
					if ((dbRec.getProxy().length() > 0) && Common.isFutureDate(dbRec.getProxy_renewal_date())) {
						if (! cornelleduaffiliation.contains("Exception - w/sponsor")) {
							cornelleduaffiliation.add("exception - w/sponsor");
						}
						if (! edupersonaffiliation.contains("exception")) {
							edupersonaffiliation.add("exception");
						}
					}
					// cornelleduaffiliation is stored both in the entry and, through
					// addAffiliations, in the database; a database failure there is only logged
					// and the directory write still goes ahead.
					cornelleduaffiliation = Common.dedup(cornelleduaffiliation);
					mods.setModification("cornelleduaffiliation", cornelleduaffiliation, true);
					try {
						this.idMgtDB.addAffiliations(netID, cornelleduaffiliation);
					}
					catch (Exception e) {
						logger.error("Failed to add affiliations to DB", e);
					}
					//now add edupersonaffiliation
					edupersonaffiliation = this.getEdupersonaffiliation(edupersonaffiliation);
					edupersonaffiliation = Common.dedup(edupersonaffiliation);
					// Example: primary "staff" with type "retiree" on an emeritus record gives the
					// intermediate list [staff, emeritus], which maps to staff, employee, member
					// and faculty; each scoped value gets the domain suffix and the primary
					// becomes "faculty".
					mods.setModification("edupersonaffiliation", edupersonaffiliation, true);
					// add edupersonscopedaffiliation
					mods.setModification("edupersonscopedaffiliation", this.getEdupersonscopedaffiliation(edupersonaffiliation), true);
					// set edupersonprimaryaffiliation
					mods.setModification("edupersonprimaryaffiliation", this.getEdupersonprimaryaffiliation(edupersonaffiliation));
					
					
					// The routing value is reduced to outside forwarding addresses: whitespace is
					// removed, the value is split on commas and each part is matched against the
					// NetID at the known hosts.
					attr = attrs.get("mailRoutingAddress");
					if (attr != null) {
						String mailRouting = (String)attr.get();
						StringBuffer newmailrouting = new StringBuffer();
						if (mailRouting != null) {
							// strip whitespace
							mailRouting = mailRouting.replaceAll("\\s+", "");
						}
						else {
							mailRouting = "";
						}
						if (mailRouting.trim().length() > 0) {
							// hasMailrouting is set only for a non-empty routing value; it later
							// decides whether mail is reset to a NetID address or emptied.
							hasMailrouting = true;
							logger.debug("NetID " + netID + " has initital mailroutingaddress of " + mailRouting);
							// An entry with routing but no known activation date gets DEFAULT_DATE
							// so cornelleduactivateddt is still written.
							if (activated_dt.length() == 0) {
								activated_dt = DEFAULT_DATE;
							}
							String[] mailAddresses = mailRouting.split(",");
							for (int i = 0; i < mailAddresses.length; i++){
								String addr = mailAddresses[i]; //input attribute: mailrouting address
								if ((addr != null) && (addr.length() > 0)) {
									// Matches are exact apart from case: the address must be this
									// NetID at one of the listed hosts, so another user's address
									// at the same host falls through to forwarding.
									if (addr.equalsIgnoreCase(netID+"@exchange.university.example") || 
									  addr.equalsIgnoreCase(netID+"@exchange.mail.university.example") || 
									  addr.equalsIgnoreCase(netID+"@exchtest.university.example")) {
									  	// Exchange routing address: drop it from mail routing,
									  	// mark mail delivery and entitlement opt-in as exchange
									  	cornelledumaildelivery.add("exchange");
									  	cornelleduentitlementsoptin.add("exchange");
									}
									else if (addr.equalsIgnoreCase(netID + "@cmail.university.example")) {
										cornelledumaildelivery.add("cmail");
										cornelleduentitlementsoptin.add("cmail");
									}
									else if (addr.equalsIgnoreCase(netID + "@university.example") ||
									  addr.equalsIgnoreCase(netID + "@mail.university.example") || 
									  addr.equalsIgnoreCase(netID + "@test.mail.university.example")) {
										// primary domain address: dropped from mail routing
									}
									else {
											// leave address in mailroutingaddress attribute,
											// mark cornelleduentitlementsoptin as mailforwarding
										  	cornelleduentitlementsoptin.add("mailforwarding");
										  	// Example: routing "A,B" where A is the NetID at an
										  	// exchange host and B is an outside address gives
										  	// delivery [exchange, mailforwarding], opt-in exchange
										  	// plus mailforwarding twice before dedup, and new
										  	// routing "B".
										  	if (newmailrouting.length() > 0) {
										  		newmailrouting.append(",");
										  	}
										  	newmailrouting.append(addr);
									}
								}
							}
							String newmailroutingaddress = newmailrouting.toString();
							if (newmailroutingaddress.length() > 0) {
								cornelleduentitlementsoptin.add("mailforwarding");
								cornelledumaildelivery.add("mailforwarding");
							}
							// The attribute is rewritten only when the filtered list differs from
							// the whitespace-stripped value; if every address was dropped it is
							// set to an empty value.
							if (! mailRouting.equals(newmailroutingaddress)) {
								mods.setModification("mailRoutingAddress", newmailroutingaddress, false);
								logger.info("NetID: " + netID + ": Replacing old mailrouting " + mailRouting + " with new mailrouting " + newmailroutingaddress);
							}
						}
					}

					// Dedup is needed because the loop adds one value per matching address, so two
					// exchange-host addresses give "exchange" twice.
					cornelledumaildelivery = Common.dedup(cornelledumaildelivery);
					logger.debug("Updating cornelledumaildelivery for NetID " + netID);
					mods.setModification("cornelledumaildelivery", cornelledumaildelivery, false);
					if (cornelledumaildelivery.size() > 0) {
						// set the mailroutingtime date to Jan 01 2014 12:00 hrs
						mods.setModification("cornelledumailroutingtime", DEFAULT_TIME, false);
					}
					cornelleduentitlementsoptin = Common.dedup(cornelleduentitlementsoptin);
					logger.debug("Updating cornelleduentitlementsoptin for NetID " + netID);
					mods.setModification("cornelleduentitlementsoptin", cornelleduentitlementsoptin, false);
					if (cornelleduentitlementsoptin.size() > 0) {
						// set the opttime date to Jan 01 2014 12:00 hrs
						mods.setModification("cornelleduentitlementsoptintime", DEFAULT_TIME, false);
					}
					// copy a valid mail value to the published email, then reset mail from the mail routing state
					attr = attrs.get("mail");
					// mail is handled only when the entry has it; a value failing the validator
					// becomes an empty published email instead of stopping the entry.
					if (attr != null) {
						boolean badMail = false;
						String value = (String)attr.get();
						if (value != null) {
							try {
								this.emailAddressValidator.assertValid(value);
							}
							catch (UserInputValidationException e) {
								value = ""; 
								badMail = true;
							}
							// set published email attribute
							mods.setModification("cornelledupublishedemail", value);
						}
						// With routing, mail becomes the NetID at the primary domain, or the
						// record's mail alternate at that domain when isCoeaUser is true and an
						// alternate exists; without routing mail is emptied.
						if (hasMailrouting) {
							if (isCoeaUser && dbRec.getMailAlternate().length() > 0) {
								mods.setModification("mail", dbRec.getMailAlternate() + "@university.example");
							}
							else {
								mods.setModification("mail", netID + "@university.example");
							}
						}
						else {
							mods.setModification("mail", "");
						}
					}
					// add activation date when known
					if (activated_dt.length() > 0) {
						// Written only when the database gave a date or mail routing supplied the
						// default.
						mods.setModification("cornelleduactivateddt", activated_dt, false);
					}
					// now repopulate the entitlements
					ArrayList<String> entitlements = new ArrayList<String>();
					// Entitlements are rebuilt from scratch: exchange from an exchange state of
					// "MB", cmail from an active non-alumni non-CS student or a cmail opt-in,
					// mailforwarding from the record's own status and primary affiliation.
					if (dbRec.getExchange_state().equals("MB")) {
						entitlements.add("exchange");
					}
					if ((dbRec.isActiveStudent() && (! cornelledutype.equals("alumni")) && (! cornelledurecordstatus.equals("CS"))) ||
					(cornelleduentitlementsoptin.contains("cmail"))) {
						entitlements.add("cmail");
					}
					if ((! dbRec.getDirRecordStatus().equals("CS")) && (dbRec.getDir_primary_aff().length() > 0) &&
					(! dbRec.getDir_primary_aff().equals("associate"))) {
						// mailforwarding entitlement unless CS record status or associate primary affiliation
						entitlements.add("mailforwarding");
					}
					entitlements = Common.dedup(entitlements);
					mods.setModification("cornelleduentitlements", entitlements, true);
					
					
					// remove jpegphoto, photo
					attr = attrs.get("photo");
					// Each removal below is queued only when the entry carries the attribute, so
					// absent ones add nothing to the modification count.
					if (attr != null) {
						mods.removeAttribute("photo");
					}
					attr = attrs.get("jpegPhoto");
					if (attr != null) {
						mods.removeAttribute("jpegPhoto");
					}
					// remove cornelleduPolicyAgreement
					attr = attrs.get("cornelleduPolicyAgreement");
					if (attr != null) {
						mods.removeAttribute("cornelleduPolicyAgreement");
					}
					// remove cornelleduTARmessage
					attr = attrs.get("cornelleduTARmessage");
					if (attr != null) {
						mods.removeAttribute("cornelleduTARmessage");
					}
					// remove cornelleduTARreturndt
					attr = attrs.get("cornelleduTARreturndt");
					if (attr != null) {
						mods.removeAttribute("cornelleduTARreturndt");
					}
					// remove cornelleduacctdept1
					attr = attrs.get("cornelleduacctdept1");
					if (attr != null) {
						mods.removeAttribute("cornelleduacctdept1");
					}
					// remove cornelleduacctdept2
					attr = attrs.get("cornelleduacctdept2");
					if (attr != null) {
						mods.removeAttribute("cornelleduacctdept2");
					}
					// remove cornelleduactionreason1
					attr = attrs.get("cornelleduactionreason1");
					if (attr != null) {
						mods.removeAttribute("cornelleduactionreason1");
					}
					// remove cornelleduactionreason2
					attr = attrs.get("cornelleduactionreason2");
					if (attr != null) {
						mods.removeAttribute("cornelleduactionreason2");
					}
					// remove cornelleduaffilstatus
					attr = attrs.get("cornelleduaffilstatus");
					if (attr != null) {
						mods.removeAttribute("cornelleduaffilstatus");
					}
					// remove cornelleduaffilstatusdt
					attr = attrs.get("cornelleduaffilstatusdt");
					if (attr != null) {
						mods.removeAttribute("cornelleduaffilstatusdt");
					}
					// remove cornelledualumstatus
					attr = attrs.get("cornelledualumstatus");
					if (attr != null) {
						mods.removeAttribute("cornelledualumstatus");
					}
					// remove cornelledudefaultpo
					attr = attrs.get("cornelledudefaultpo");
					if (attr != null) {
						mods.removeAttribute("cornelledudefaultpo");
					}
					// remove cornelledudeptdn1
					attr = attrs.get("cornelledudeptdn1");
					if (attr != null) {
						mods.removeAttribute("cornelledudeptdn1");
					}
					// remove cornelledudeptdn2
					attr = attrs.get("cornelledudeptdn2");
					if (attr != null) {
						mods.removeAttribute("cornelledudeptdn2");
					}
					// remove cornelleduemplclass1
					attr = attrs.get("cornelleduemplclass1");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplclass1");
					}
					// remove cornelleduemplclass2
					attr = attrs.get("cornelleduemplclass2");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplclass2");
					}
					// remove cornelleduemplrcdn1
					attr = attrs.get("cornelleduemplrcdn1");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplrcdn1");
					}
					// remove cornelleduemplrcdn2
					attr = attrs.get("cornelleduemplrcdn2");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplrcdn2");
					}
					// remove cornelleduemplstatus1
					attr = attrs.get("cornelleduemplstatus1");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplstatus1");
					}
					// remove cornelleduemplstatus2
					attr = attrs.get("cornelleduemplstatus2");
					if (attr != null) {
						mods.removeAttribute("cornelleduemplstatus2");
					}
					// remove cornelledunamedtitle1
					attr = attrs.get("cornelledunamedtitle1");
					if (attr != null) {
						mods.removeAttribute("cornelledunamedtitle1");
					}
					// remove cornelledunamedtitle2
					attr = attrs.get("cornelledunamedtitle2");
					if (attr != null) {
						mods.removeAttribute("cornelledunamedtitle2");
					}
					// remove cornelledunamesuffixprofnl
					attr = attrs.get("cornelledunamesuffixprofnl");
					if (attr != null) {
						mods.removeAttribute("cornelledunamesuffixprofnl");
					}
					// remove cornelledushowphoto
					attr = attrs.get("cornelledushowphoto");
					if (attr != null) {
						mods.removeAttribute("cornelledushowphoto");
					}
					// remove cornelledushowphotodept
					attr = attrs.get("cornelledushowphotodept");
					if (attr != null) {
						mods.removeAttribute("cornelledushowphotodept");
					}
					// remove cornelleduslip
					attr = attrs.get("cornelleduslip");
					if (attr != null) {
						mods.removeAttribute("cornelleduslip");
					}
					// remove cornelledusoftfield1
					attr = attrs.get("cornelledusoftfield1");
					if (attr != null) {
						mods.removeAttribute("cornelledusoftfield1");
					}
					// remove cornelledusrrsid
					attr = attrs.get("cornelledusrrsid");
					if (attr != null) {
						mods.removeAttribute("cornelledusrrsid");
					}
					// remove cornelledussn
					attr = attrs.get("cornelledussn");
					if (attr != null) {
						mods.removeAttribute("cornelledussn");
					}
					// remove cornelledutext
					attr = attrs.get("cornelledutext");
					if (attr != null) {
						mods.removeAttribute("cornelledutext");
					}
					
					// The write happens only while ok is still true, so an entry whose
					// provisioning lookup failed with an unexpected error is never updated; all
					// collected changes go in one update call.
					if (ok && mods.getModCount() > 0) {
						// we have something to do
						logger.info("Updating " + mods.getModCount() + " attributes for NetID: " + netID);
						ldapDB.update(ldapKey, mods.packModifications());
						this.updateCnt++;
		
					}
				}
				catch (NamingException ne) {
					// A NamingException from reading or writing this entry stops the run after
					// this line; entries already updated keep their changes.
					System.err.println("NamingException while processing record from the Directory for NetID " + netID);
					logger.error("NamingException while processing record from the Directory for NetID " + netID);
					ne.printStackTrace(System.err);
					ok = false;
				}

				// A read failure here ends the loop normally, so the summary is still printed,
				// unlike a failure on the first read.
				try {
					line = this.inFile.readLine(); // read next line of input
				}
				catch (IOException ioe) {
					System.err.println("Read failure on input file after line " + this.lineNumber);
					ioe.printStackTrace();
					line = null;
					ok = false;
				}

			}
		}
		// The file is closed on every path that reaches here, after success or after ok was
		// cleared.
		this.closeFiles();

		cal = new GregorianCalendar();
		runTime = timeSDF.format(cal.getTime());
		System.out.println("Finished processing at timestamp " + runTime);
		System.out.println("Number of input file lines read: " + this.lineNumber);
		System.out.println("Number of records updated: " + this.updateCnt);
		System.out.println("Number of records with no provisioning_master record: " + this.noProvRecCnt);
		logger.info("Finished processing at timestamp " + runTime);

		return ok;

	}
	/**
	 * Splits on tabs and trims each token; a trailing tab yields a final empty token, so
	 * "ab\tcd\t" gives ["ab","cd",""], while an empty line gives a zero-length array.
	 */
	public String[] parse(String s){
	String sep = TAB;
	ArrayList al = new ArrayList();
	/* evaluate and store each tab delimited token */
		int 	start 		= 0;
		int 	end 	= s.length();
		int		increment	= 1;
		// start moves one past each tab, so adjacent tabs give an empty token between them:
		// "a\t\tb" gives ["a","","b"].
		for (int i = s.indexOf(sep); i > -1; i = s.indexOf(sep,start)){ 
			al.add( s.substring(start,i).trim());
			start = i + increment;
		}
		// After the loop start is one past the last tab, and any remaining text forms the final
		// token.
		if (start < end) 
			al.add( s.substring(start).trim());

		else if (start == end && start > 0 && s.substring(start-increment).equals(sep))
			al.add("");
		/* if nothing to return, return a zero element array */
		String[] returnArray = (String [])al.toArray(new String[al.size()]);
		return returnArray;
		}
	/**
	 * Prefix tests ignore case, and one value can trigger several blocks; "trustee" hits both the
	 * staff block and the trustee block, adding staff twice, so the final dedup leaves staff,
	 * employee and member. Values matching no block are dropped.
	 */
	public ArrayList<String> getEdupersonaffiliation(ArrayList<String> affiliations) {
		
		ArrayList<String> edupersonvalues = new ArrayList<String>();
		String affiliation;
		for (Iterator<String> it = affiliations.iterator(); it.hasNext();) {
			affiliation = it.next();
			if (affiliation.toLowerCase().startsWith("faculty") || 
					affiliation.toLowerCase().startsWith("academic")) {
				edupersonvalues.add("faculty");
				if (! edupersonvalues.contains("employee")) {
					edupersonvalues.add("employee");
				}
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			// Emeritus adds faculty and member but not employee, unlike the faculty and academic
			// case above.
			if (affiliation.toLowerCase().startsWith("emeritus")) {
				edupersonvalues.add("faculty");
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().startsWith("staff") ||
					affiliation.toLowerCase().startsWith("temporary") ||
					affiliation.toLowerCase().contains("trustee")){
				edupersonvalues.add("staff");
				if (! edupersonvalues.contains("employee")) {
					edupersonvalues.add("employee");
				}
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().contains("trustee")) {
				edupersonvalues.add("staff");
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().startsWith("retiree")) {
				edupersonvalues.add("staff");
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().startsWith("student")) {
				edupersonvalues.add("student");
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().startsWith("exception")) {
				edupersonvalues.add("staff");
			if (! edupersonvalues.contains("member")) {
				edupersonvalues.add("member");
			}
			}
			if (affiliation.toLowerCase().startsWith("employee")) {
				if (! edupersonvalues.contains("employee")) {
					edupersonvalues.add("employee");
				}
				if (! edupersonvalues.contains("member")) {
					edupersonvalues.add("member");
				}
			}
			if (affiliation.toLowerCase().startsWith("affiliate")) {
				edupersonvalues.add("affiliate");
			}
			if (affiliation.toLowerCase().startsWith("alum")) {
				edupersonvalues.add("alum");
			}
		}
		//assemble unique list of edupersonaffiliation values
		return Common.dedup(edupersonvalues);
		
	}
	/**
	 * Appends the fixed scope domain to each value in order; an empty list gives an empty list.
	 */
	public ArrayList<String> getEdupersonscopedaffiliation(ArrayList<String> edupersonaffiliation) {
		
		ArrayList<String> values = new ArrayList<String>();
		String aff;
		for (Iterator<String> i = edupersonaffiliation.iterator(); i.hasNext();) {
			aff = i.next();
			values.add(aff + "@university.example");
		}
		return values;
		
	}
	/**
	 * Returns the first of faculty, staff, trustee, student, affiliate and alum that is present,
	 * so [student, member, alum] gives "student"; an empty list gives "".
	 */
	public String getEdupersonprimaryaffiliation(ArrayList<String> edupersonaffiliation) {
		
		String primary = "";

		if (edupersonaffiliation.contains("faculty")) {
			primary = "faculty";
		}
		else if (edupersonaffiliation.contains("staff")) {
			primary = "staff";
		}
		else if (edupersonaffiliation.contains("trustee")) {
			primary = "trustee";
		}
		else if (edupersonaffiliation.contains("student")) {
			primary = "student";
		}
		else if (edupersonaffiliation.contains("affiliate")) {
			primary = "affiliate";
		}
		else if (edupersonaffiliation.contains("alum")) {
			primary = "alum";
		}

		return primary;
		
	}
	/**
	 * Exactly one argument is required; a missing argument or a false result from process exits
	 * with status 16.
	 */
	public static void main (String args[]) {
		
		// file of netIDs to be processed
		String inFileName = "";
		
		if (args.length == 1) {
			inFileName = args[0];
		}
		else {
			System.err.println("Need to provide argument of fully-qualified input file");
			System.exit(16);
		}
		System.out.println("LdapUpdateFromFile using file=" + inFileName);
		
		LdapAttributeConversion me = new LdapAttributeConversion(inFileName);
		
		boolean success = me.process();
		
		System.out.println("All done, success=" + success);
		if (! success) {
			System.exit(16);
		}
		
	}
	

}
