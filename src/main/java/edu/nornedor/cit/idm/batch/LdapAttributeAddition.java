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

/**
 * Class to take an input file and process Directory records listed in that file.
 */
public class LdapAttributeAddition extends BatchJob {

    /* Constants */
    // Formats for displaying dates and times
    public static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Activation dates are formatted with DATE_FORMAT, for example 20140101.
     */
    public static final String TIME_FORMAT = "yyyyMMddHHmmss";
    // Fake dates for time certain values
    public static final String DEFAULT_DATE = "20140101";
    /**
     * Written as the mail routing and opt-in time for every entry with routing addresses.
     */
    public static final String DEFAULT_TIME = "20140101120000";
    // Delimiter for data in a line
    public static final String TAB = "\t";

    
    /* Instance members */
    // Database interface objects we'll need
    protected IdMgtDB idMgtDB;  // database of info about a person
    protected LdapDB ldapDB;	// LDAP database
    protected EmailAddressValidator emailAddressValidator = new EmailAddressValidator();  // validate email values

    // Lists to hold various kinds of attributes we want to process
    private ArrayList singleValueAttributes = null;


    // Input file name and objects
    private String inFileName = "input.txt";
    private BufferedReader inFile = null;
    
    private int lineNumber = 0;
    /**
     * Reported at the end of process along with the line count.
     */
    private int updateCnt = 0;
    /**
     * Counts lines whose provisioning or CoEA lookup threw, not only missing records.
     */
    private int noProvRecCnt = 0;    

    /**
     * Constructor - set up object for processing of a given input file
     * @param inFile - name of input file
     */
    public LdapAttributeAddition(String inFile) {
        super("ProcessDirectoryChanges.properties");
        // This code is handed to IdMgtDB in init.
        applicationCode = "CV";
        inFileName = inFile;
        System.out.println("Input file name=" + inFileName);
    }

    /**
     * Perform initialization
     * @return true if successful, false on error
     */
    @Override
    public boolean init() {
        String method = programName + ".init: ";
        // Each step runs only if all earlier ones succeeded: input file, then LDAP access, then
        // the IdMgt database.
        boolean ok = super.init();
        if (ok) {
            System.out.println("Opening file " + inFileName + " for input");
            try {
                inFile = new BufferedReader(new FileReader(inFileName));
            } catch (IOException ioe) {
                ok = false;
                logger.error(method + "Error opening input file " + inFileName,ioe);
            }
        }
        if (ok) {
            ldapDB = new LdapDB(myProperties);   // get database access object
            if (!ldapDB.isValid()) {
                logger.error(method + "Instantiation of LdapDB failed");
                ok = false;         
            }
        }
        if (ok) {
            // The IdMgt database is opened with the application code set in the constructor and
            // the properties loaded by the base class.
            idMgtDB = new IdMgtDB(applicationCode);
            idMgtDB.setProperties(myProperties);
            if (!idMgtDB.isValid()) {
                logger.error(method + "Instantiating and initializing IdMgtDB failed");
                ok = false;
            }
        }
        return ok;

    }
    
    /**
     * Close any open files
     */
    private void closeFiles() {
        if (inFile != null) {
            try {
                inFile.close();
            } catch (IOException e) {
                System.err.println("Failed to close input file " + inFileName);
                e.printStackTrace();
            }
            inFile = null;
        }
    }


    /**
     * Main method that reads the input file and does the work
     * @return true if all is successful, false on error
     */
    @Override
    public boolean process() {
        String method = programName + ".process: ";
        SimpleDateFormat dateSDF = new SimpleDateFormat(DATE_FORMAT);
        Calendar cal;
        cal = new GregorianCalendar();
        String runTime = dateSDF.format(cal.getTime());

        // Set up for processing
        SimpleDateFormat timeSDF = new SimpleDateFormat(TIME_FORMAT);
        runTime = timeSDF.format(cal.getTime());
        System.out.println("Starting processing at timestamp " + runTime);                
        logger.info("Starting processing at timestamp " + runTime);                
        
        String line, netID="";
        boolean ok = true;

        ok = init();
        if (!ok) {
            System.err.println("Initialization failed - ending process method");
            logger.error("Initialization failed - ending process method");
            closeFiles();
            return ok;
        }

        // Priming read of input file
        if (ok) {
            line = null;
            try {
                line = inFile.readLine();
            } catch (IOException ioe) {
                System.err.println("Read failure reading first line from input file");
                ioe.printStackTrace();
                logger.error("Read failure reading first line from input file",ioe);
                closeFiles();
                // An unreadable first line ends the program with status 16 instead of returning
                // false.
                System.exit(16);
            }
    
            // Main loop that processes file records
            String[] tokens = null;                
            while (line != null && ok) {
                lineNumber++;
                if (lineNumber % 100 == 0)
                    System.out.println("Processing line " + lineNumber);
                tokens = parse(line);
                // A blank line parses to zero tokens, so one blank line anywhere ends the whole
                // run with exit status 16. A whitespace-only line gives one empty token and is
                // processed with netID "".
                if (tokens.length < 1) {
                    System.err.println("Line " + lineNumber + " has less than 1 tokens - terminating");
                    System.err.println("Line=" + line);
                    logger.error("Line " + lineNumber + " has less than 1 tokens - terminating");
                    closeFiles();
                    System.exit(16);
                }
                // Only the first field is used as the netID; further fields on the line are
                // ignored.
                netID = tokens[0];
                // Lookup Directory (LDAP) record for netID
                String ldapKey = ldapDB.generateUIDKey(netID);
                ProvisioningRecord dbRec = null;
                boolean hasMailrouting = false; // whether mailrouting attribute was present
                boolean isCoeaUser = false; // whether user is in a CoEA department
                String cornelledutype = "";                  
                String edupersonprimaryaffiliation = "";                  
                String cornelledurecordstatus = "";
                String activated_dt = "";
    
                try {
                    Attributes attrs = ldapDB.getEntry(ldapKey);  // get LDAP account to check for existence
                    // Remember the record status; a Confidential (CS) status suppresses some affiliations
                    Attribute attr = attrs.get("cornelledurecordstatus");
                    if (attr != null) {
                        // Attribute.get() returns a single value, so only one value of a
                        // multi-valued attribute is examined.
                        cornelledurecordstatus = (String) attr.get();  // get the value of attribute
                        if (cornelledurecordstatus == null) {
                            // flag custom attribute present but no value at all
                            cornelledurecordstatus = "";
                        }
                    }
                    // If either lookup throws, the line counts toward noProvRecCnt. When
                    // getProvisioningRecord finds no row (error 20000), dbRec is replaced by an
                    // empty record holding only the netID, and later rules then read that empty
                    // record's flags. Any other error from it ends the run before a write.
                    try {
                        // Get the provisioning master record
                        dbRec = idMgtDB.getProvisioningRecord(netID);
                        isCoeaUser = idMgtDB.isCoeaUser(netID);
                    } catch (Exception e) {
                        logger.error(method + "Error doing DB lookup for " + netID,e);
                        if (dbRec == null && !(e instanceof SQLException && ((SQLException) e).getErrorCode() == 20000)) {
                            throw e;
                        }
                        noProvRecCnt++;
                        if (dbRec == null) {
                            dbRec = new ProvisioningRecord();
                            dbRec.setNetID(netID);
                        }
                    }
                    // Get the activation date from the IdMgt database
                    try {
                        Date activated = idMgtDB.lookupNetidActivation(netID);
                        // When the lookup fails or returns null, activated_dt stays empty.
                        // cornelleduactivateddt is then written only if the mail routing step
                        // supplies the placeholder date.
                        if (activated != null) {
                            activated_dt = dateSDF.format(activated);
                        }
                    } catch (Exception e) {
                        logger.warn("Exception looking up activation date for " + netID,e);
                    }
                    
                    // At this point, we can start to compute all the sets of internal values
                    // and apply them to the Directory record as we compute them.
                    // We'll use a LdapModifications object for tracking changes.
                    LdapModifications mods = new LdapModifications(attrs);                    
                    // These lists collect values for the current entry only and start empty on
                    // every line.
                    ArrayList<String> cornelledumaildelivery = new ArrayList<String>();                    
                    ArrayList<String> cornelleduentitlementsoptin = new ArrayList<String>();                    
                    ArrayList<String> edupersonaffiliation = new ArrayList<String>();                    
                    ArrayList<String> cornelleduaffiliation = new ArrayList<String>();     
                    
                    // edupersonprimaryaffiliation gets copied to the internal structure unchanged
                    attr = attrs.get("edupersonprimaryaffiliation");
                    if (attr != null) {
                        edupersonprimaryaffiliation = (String) attr.get();
                        if (edupersonprimaryaffiliation != null && edupersonprimaryaffiliation.length() > 0) {
                            mods.setModification("cornelleduprimaryaffiliation", edupersonprimaryaffiliation);

                            // Seeding the list with the primary affiliation lets
                            // getEdupersonaffiliation map it alongside the other values.
                            edupersonaffiliation.add(edupersonprimaryaffiliation);
                        }
                    }
                    // get existing cornelledutype value
                    attr = attrs.get("cornelledutype");
                    if (attr != null) {
                        cornelledutype = (String) attr.get();
                        if (cornelledutype != null && cornelledutype.length() > 0) {
                            cornelleduaffiliation.add(cornelledutype);
    
                            // A retiree flagged emeritus contributes "emeritus", which maps to
                            // faculty and member but not employee. Other retirees map to staff and
                            // member.
                            if (cornelledutype.equals("retiree")) {
                                if (dbRec.isEmeritus()) {
                                    if (!edupersonaffiliation.contains("emeritus"))
                                        edupersonaffiliation.add("emeritus");
                                } else {
                                    if (!edupersonaffiliation.contains(cornelledutype))
                                        edupersonaffiliation.add(cornelledutype);
                                }
                            } else if (cornelledutype.equals("exception - trustee")) {
                                // "trustee" later maps to staff, employee and member because that
                                // mapping matches "trustee" anywhere in a value.
                                if (!edupersonaffiliation.contains("trustee"))
                                    edupersonaffiliation.add("trustee");
                            } else if (cornelledutype.startsWith("affiliate")) {
                                if (!edupersonaffiliation.contains(cornelledutype))
                                    edupersonaffiliation.add(cornelledutype);
                            }
                        }
                    }
                    
                    // Add any missing affiliations
                    if (dbRec.getAlumni().equalsIgnoreCase("Y") || cornelledutype.contains("alumni")) {
                        if (!cornelledurecordstatus.equals("CS")) {
                        	if (!cornelleduaffiliation.contains("alumni")) {
                        		cornelleduaffiliation.add("alumni");
                        	}
                        	if (!edupersonaffiliation.contains("alum")) {
                        		edupersonaffiliation.add("alum");
                        	}
                        }
                    }
                    if (dbRec.isActiveStudent() && !cornelledutype.equals("alumni") && !cornelledurecordstatus.equals("CS")) {
                    	if (!cornelleduaffiliation.contains("student")) { 
                    		cornelleduaffiliation.add("student");
                    	}
                    	if (!edupersonaffiliation.contains("student")) {
                    		edupersonaffiliation.add("student");
                    	}
                    }
                    if (dbRec.isActiveEmployee() && !cornelledutype.equals("alumni") && !cornelledurecordstatus.equals("CS")) {
                    	if (!edupersonaffiliation.contains("employee")) {
                    		edupersonaffiliation.add("employee");
                    	}
                    }
                    // The sponsor exception applies only while the proxy renewal date lies in the
                    // future.
                    if (dbRec.getProxy().length() > 0) {
                        if (Common.isFutureDate(dbRec.getProxy_renewal_date())) {
                        	if (!cornelleduaffiliation.contains("exception - w/sponsor")) { 
                        		cornelleduaffiliation.add("exception - w/sponsor");
                        	}
                        	if (!edupersonaffiliation.contains("exception")) { 
                        		edupersonaffiliation.add("exception");
                        	}
                        }
                    }
                    
                    // Remove any duplicate values from the cornelleduaffiliation values
                    cornelleduaffiliation = Common.dedup(cornelleduaffiliation);
                    // Set as a modification
                    mods.setModification("cornelleduaffiliation", cornelleduaffiliation, true);

                    // Get edupersonaffiliation from the collected affiliation values, then remove duplicates
                    edupersonaffiliation = getEdupersonaffiliation(edupersonaffiliation);
                    edupersonaffiliation = Common.dedup(edupersonaffiliation);
                    mods.setModification("edupersonaffiliation", edupersonaffiliation, true);

                    // Get edupersonscopedaffiliation from edupersonaffiliation values
                    mods.setModification("edupersonscopedaffiliation", getEdupersonscopedaffiliation(edupersonaffiliation), true);

                    // get existing mail value
                    attr = attrs.get("mail");
                    if (attr != null) {
                        String value = (String) attr.get();
                        if (value != null) {
                            // validate the mail value before putting it in cornelledupublishedemail
                            try {
                                emailAddressValidator.assertValid(value);
                            } catch (UserInputValidationException e) {
                                // An invalid mail value is published as an empty string rather
                                // than skipped. A missing or null mail leaves
                                // cornelledupublishedemail unchanged.
                                value = "";
                            }
                            mods.setModification("cornelledupublishedemail", value);
                        }

                    }
                    // get existing mailrouting value and modify it to compute new values                    
                    attr = attrs.get("mailRoutingAddress");
                    if (attr != null) {
                        String mailRouting = (String) attr.get();
                        StringBuffer newmailrouting = new StringBuffer();
                        if (mailRouting != null) {
                            // All whitespace is removed, so spaces after commas do not end up in
                            // the split addresses.
                            mailRouting = mailRouting.replaceAll("\\s+", "");

                        } else {
                            mailRouting = "";
                        }

                        if (mailRouting.trim().length() > 0) {
                            if (activated_dt.length() == 0) {
                                // The placeholder date is set only when routing addresses exist.
                                // It is then also written as cornelleduactivateddt further down,
                                // even though no activation date was found.
                                activated_dt = DEFAULT_DATE;  // need a date for some values - use placeholder one
                            }
                            // Whitespace was already stripped, so splitting on commas yields bare
                            // addresses. Empty pieces from doubled or trailing commas are skipped
                            // below.
                            String[] mailAddresses = mailRouting.split(",");
                            for (int i = 0; i < mailAddresses.length; i++) {
                                String addr = mailAddresses[i];
                                if (addr != null && addr.length() > 0) {
                                    // check for exchange addresses
                                    if (addr.equalsIgnoreCase(netID + "@exchange.campus.example")
                                            || addr.equalsIgnoreCase(netID + "@exchange.mail.campus.example")
                                            || addr.equalsIgnoreCase(netID + "@exchtest.campus.example")
                                            || addr.equalsIgnoreCase(netID + "@exchtest.mail.campus.example")) {

                                        cornelledumaildelivery.add("exchange");
                                        cornelleduentitlementsoptin.add("exchange");  
                                    } else
                                    // check for cmail addresses
                                    if (addr.equalsIgnoreCase(netID + "@cmail.campus.example")) {

                                        cornelledumaildelivery.add("cmail");
                                        cornelleduentitlementsoptin.add("cmail");

                                    } else {
                                        // Rebuild the mailRoutingAddress with any non-exchange addresses
                                        if (newmailrouting.length() > 0)
                                            newmailrouting.append(",");
                                        newmailrouting.append(addr);
                                    }
                                }
                            }
                            // The rebuilt list is used only to decide whether forwarding applies;
                            // the mailRoutingAddress attribute itself is never modified here. For
                            // example, a routing value holding the person's own cmail address plus
                            // one outside address gives maildelivery [cmail, mailforwarding].
                            String newmailroutingaddress = newmailrouting.toString();
                            if (newmailroutingaddress.length() > 0) {

                                cornelleduentitlementsoptin.add("mailforwarding");

                                cornelledumaildelivery.add("mailforwarding");

                            }
                                                                                    
                            // Remove duplicates from cornelledumaildelivery
                            cornelledumaildelivery = Common.dedup(cornelledumaildelivery);
                            mods.setModification("cornelledumaildelivery", cornelledumaildelivery, false);                            
                            // The routing and opt-in timestamps always use the fixed DEFAULT_TIME,
                            // not the run time.
                            mods.setModification("cornelledumailroutingtime", DEFAULT_TIME,false);
                            // Remove duplicates from cornelleduentitlementsoptin
                            cornelleduentitlementsoptin = Common.dedup(cornelleduentitlementsoptin);
                            mods.setModification("cornelleduentitlementsoptin", cornelleduentitlementsoptin, false);                            
                            mods.setModification("cornelleduentitlementsoptintime", DEFAULT_TIME, false);                            
                        }
                    }

                    if (activated_dt.length() > 0) {
                        mods.setModification("cornelleduactivateddt", activated_dt,false);                        
                    }


                    // Generate a set of new entitlements,
                    // replacing any existing values for this attribute
                    ArrayList<String> entitlements = new ArrayList<String>();
                    // Exchange rights depend on the provisioning record's exchange state
                    if (dbRec.getExchange_state().equals("MB")) {
                        entitlements.add("exchange");
                    }
                    // Student rights for making Student-related resources available to people
                    if ((dbRec.isActiveStudent() && !cornelledutype.equals("alumni") && !cornelledurecordstatus.equals("CS")) ||
                            cornelleduentitlementsoptin.contains("cmail")) {
                        entitlements.add("cmail");
                    }
                    // Mailforwarding rights
                    if (!dbRec.getDirRecordStatus().equals("CS") && 
                    	dbRec.getDir_primary_aff().length() > 0 &&
                        !dbRec.getDir_primary_aff().equals("associate")) {
                    	entitlements.add("mailforwarding");
                    }
                            
                    // Remove duplicates from entitlements
                    entitlements = Common.dedup(entitlements);
                    // Update the existing Entitlements attribute with new values, turning on "replace" flag
                    mods.setModification("cornelleduentitlements", entitlements, true);   

                    
                    // Nothing is written when no attribute differs. updateCnt counts entries
                    // written, not attributes.
                    if (mods.getModCount() > 0) {
                        logger.info("Updating " + mods.getModCount() + " attributes for NetID: " + netID);
                        ldapDB.update(ldapKey, mods.packModifications());
                        updateCnt++;
                    }
                } catch (NamingException ne) {
                    System.err.println(
                        "NamingException while processing record from the Directory for NetID " + netID);
                    logger.error(
                            "NamingException while processing record from the Directory for NetID " + netID,ne);
                    ne.printStackTrace(System.err);
                    // One failing entry sets ok to false. The loop then stops after the next read,
                    // so the remaining lines are not processed, but the totals are still reported.
                    ok = false;
                } catch (Exception e) {
                    System.err.println("Exception while processing record for NetID " + netID);
                    e.printStackTrace(System.err);
                    logger.error(
                            "Exception while processing record from the Directory for NetID " + netID,e);
                    ok = false;
                }
    
                try {
                    line = inFile.readLine();
                } catch (IOException ioe) {
                    System.err.println("Read failure on input file after line " + lineNumber);
                    ioe.printStackTrace();
                    logger.error("Read failure on input file after line " + lineNumber, ioe);
                    // A read failure here sets ok to false, so process reports failure with
                    // lines left unread.
                    ok = false;
                    line = null;  // throw us out of the while() loop
                }
            } // end of while loop doing reads from the input file
        } // end of if()

        // Clean up and get out
        closeFiles();
        cal = new GregorianCalendar();
        runTime = timeSDF.format(cal.getTime());
        System.out.println("Finished processing at timestamp " + runTime);
        System.out.println("Number of input file lines read: " + lineNumber);
        System.out.println("Number of records updated: " + updateCnt);
        System.out.println("Number of records with no provisioning_master record: " + noProvRecCnt);
        logger.info("Finished processing at timestamp " + runTime);
        logger.info("Number of input file lines read: " + lineNumber);
        logger.info("Number of records updated: " + updateCnt);
        logger.info("Number of records with no provisioning_master record: " + noProvRecCnt);
        return ok;
    }
    
    
    /**
     * Parse a line of tab-delimited data.  
     * Leading and trailing whitespace of each token is stripped.       
     * @param s - String to parse
     * @return String array with tokens
     */
    public String[] parse(String s) {
        ArrayList<String> al = new ArrayList<String>();
        int start = 0;
        int end = s.length();
        // The step past a delimiter equals the length of TAB.
        int increment = 1;

        // Each tab ends a token, so empty fields are kept. For example "a\t\tb" gives ["a", "",
        // "b"], "a\tb\t" gives ["a", "b", ""], and "" gives an empty array.
        for (int i = s.indexOf(TAB); i > -1; i = s.indexOf(TAB, start)) {
            al.add(s.substring(start,i).trim());
            start = i + increment;
        }
        if (start < end) {
            al.add(s.substring(start).trim());
        } else if (start == end && start > 0) {
            // start equals end only after the last character was a tab, so a trailing delimiter
            // produces a final empty token.
            if (s.substring(start-1).equals(TAB))
                al.add("");   // add empty token if string ends with delimiter
        }
        return al.toArray(new String[al.size()]);
    }
    


    /**
     * Return the edupersonaffiliation subproperty
     * @param affiliations
     * @return ArrayList of String containing edupersonaffiliation strings
     */
    public ArrayList<String> getEdupersonaffiliation(ArrayList<String> affiliations) {
        // Mapping is by case-insensitive prefix, except that "trustee" may appear anywhere in the
        // value. One input can add several outputs. Inputs matching no branch add nothing. For
        // example ["staff", "alumni"] gives [staff, employee, member, alum].
        ArrayList<String> edupersonvalues = new ArrayList<String>();
        Iterator<String> it = affiliations.iterator();
        while (it.hasNext()) {
            String affiliation = it.next();
            if (affiliation.toLowerCase().startsWith("faculty") || 
                affiliation.toLowerCase().startsWith("academic")) {
                edupersonvalues.add("faculty");
                if (!edupersonvalues.contains("employee")) {
                    edupersonvalues.add("employee");                
                }
                if (!edupersonvalues.contains("member")) {
                    edupersonvalues.add("member");
                }                    
            }
            // Emeritus faculty count as faculty and member, but not employee
            if (affiliation.toLowerCase().startsWith("emeritus")) {
                edupersonvalues.add("faculty");
                if (!edupersonvalues.contains("member")) {
                    edupersonvalues.add("member");
                }
            }
            if (affiliation.toLowerCase().startsWith("staff") || 
                affiliation.toLowerCase().startsWith("temporary") ||
                affiliation.toLowerCase().contains("trustee")) {
                edupersonvalues.add("staff");
                if (!edupersonvalues.contains("employee")) {
                    edupersonvalues.add("employee");                
                }
                if (!edupersonvalues.contains("member")) {
                    edupersonvalues.add("member");
                }                    
            }
            if (affiliation.toLowerCase().startsWith("retiree")) {                    
                edupersonvalues.add("staff");                    
                if (!edupersonvalues.contains("member")) {
                    edupersonvalues.add("member");
                }                    
            }
            if (affiliation.toLowerCase().startsWith("employee")) {
                if (!edupersonvalues.contains("employee")) {
                    edupersonvalues.add("employee");
                }
                if (!edupersonvalues.contains("member")) {
                    edupersonvalues.add("member");
                }
            }
            if (affiliation.toLowerCase().startsWith("student")) {
                edupersonvalues.add("student");
                if (!edupersonvalues.contains("member")) {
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
        return Common.dedup(edupersonvalues);
    }

    /**
     * Return the edupersonscopedaffiliation subproperty (just transfer
     * edupersonaffiliation values to the new property, with the scope domain appended)
     * @param edupersonaffiliation
     * @return ArrayList of String containing edupersonscopedaffiliation strings
     */
    public ArrayList<String> getEdupersonscopedaffiliation(ArrayList<String> edupersonaffiliation) {
        ArrayList<String> values = new ArrayList<String>();
        String aff;
        Iterator<String> it = edupersonaffiliation.iterator();
        while (it.hasNext()) {
            aff = it.next();
            // Every value gets the scope suffix with no check for one already present. An empty
            // list gives an empty list.
            values.add(aff + "@campus.example");
        }
        return values;

    }
    
    /**
     * Return an appropriate edupersonprimaryaffiliation value given the edupersonaffiliation value
     * @param edupersonaffiliation
     * @return the primary affiliation, or an empty string if none applies
     */
    public String getEdupersonprimaryaffiliation(ArrayList<String> edupersonaffiliation) {
        // The earlier branches take precedence: faculty over staff, over trustee, over student,
        // over affiliate, over alum. The result is empty when none is present.
        String primary = "";
        if (edupersonaffiliation.contains("faculty")) {
            primary = "faculty";
        } else if (edupersonaffiliation.contains("staff")) {
            primary = "staff";
        } else if (edupersonaffiliation.contains("trustee")) {
            primary = "trustee";
        } else if (edupersonaffiliation.contains("student")) {
            primary = "student";
        } else if (edupersonaffiliation.contains("affiliate")) {
            primary = "affiliate";
        } else if (edupersonaffiliation.contains("alum")) {
            primary = "alum";
        }            
        return primary;
    }

    
    public static void main(String[] args) {
        // Set default file name when not provided on command line
        // For testing
        String inFileName = "/Users/example/Projects/Directory/input.txt";
        // Require one argument naming the input file
        if (args.length == 1) {
            inFileName = args[0];
        } else {
            System.err.println("Need to provide argument of fully-qualified input file");
            System.exit(16);            
        }

        System.out.println("LdapAttributeAddition using file=" + inFileName);
        LdapAttributeAddition me = new LdapAttributeAddition(inFileName);        
        // process calls init itself, so no separate initialization call is needed here.
        boolean success = me.process();            
        System.out.println("All done, success=" + success);
        if (!success) {
            System.exit(16);
        }
    }

}
