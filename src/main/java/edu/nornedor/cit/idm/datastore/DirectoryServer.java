/*
 * Moves person data between the identity-management model (PersonInfo, Affiliation, Name,
 * PhoneNumber, Address, Job) and LDAP entries, using the inherited LdapDB search, create, update
 * and delete calls. Entries are addressed as uid=<escaped id>,<base>, with one base for netids,
 * one for applicant ids and one for service ids. Reads search by uid and turn the attributes into
 * a DirectoryServerInfo or PersonInfo through the mapResults overloads and
 * mapDsAttributesIntoPersonInfo. Writes either send a few REPLACE items directly, or go through
 * synchronizeWithoutDemotingDirectoryType: find or create the entry, decide whether the stored
 * directory type persists, build a full attribute set with mapPersonInfoToLdapAttributes, diff it
 * against the entry, and send the differences with writeModificationsForNetid. The static field
 * sets decide which attributes missing from the new set get blanked during that diff.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.DirectoryServerInfo;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.dataofrecord.Provisionable;
import edu.nornedor.cit.idm.servers.DateFormatException;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.NotProvisionableException;
import edu.nornedor.cit.idm.util.BadConfigException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Escaper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

public class DirectoryServer extends LdapDB implements Provisionable
    {
    /**
     * Base DNs for the three entry trees. Every DN built here is "uid=" plus the escaped id, a
     * comma, and one of these bases. baseNetId also serves as the inherited search base, which is
     * why setBaseNetId updates both.
     */
    private String baseNetId = "ou=people,o=cornell university,c=us";
    private String baseAppId = "ou=Applicants,o=cornell university,c=us";
    private String baseServiceId = "ou=serviceids,dc=authz,dc=cornell,dc=edu";

    /**
     * Internal entry kinds that only createEntry reads. They choose the DN base, the
     * principal-name suffix, the type strings and which placeholder attributes get written.
     */
    private final int typeStudent = 0;
    private final int typeAlumniAssociate = 1;
    private final int typeApplicant = 2;

    /**
     * Instance formatters for directory date values. dateFormat both formats and parses
     * (dateToDsDateString, dsDateStringToDate), and dateTimeFormat adds hours, minutes and seconds
     * for the *time attributes. A null Date is turned into "" by the helper methods before it ever
     * reaches these formatters.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Format of the PIN creation timestamp: year, month, day, hour, minute, second and millisecond
     * run together, giving 4+2+2+2+2+2+3 = 17 digits. It is public and static, so any class
     * formats against the same pattern.
     */
    public static final SimpleDateFormat pinCreationDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");


    /**
     * Lower-cased names of the attributes that a sync may blank when the newly built attribute set
     * no longer contains them. newAndOldAttributesToModificationItems looks names up here after
     * calling toLowerCase.
     */
    public static final Set<String> fieldsWeModifyViaNormalSyncProcesses;
    /**
     * Attributes that hold several values. When the new set has no values for one of these, the
     * diff sends an empty multi-valued REPLACE rather than a single "" value.
     */
    public static final Set<String> multiValuedFields;
    /**
     * Lower-cased names that the diff leaves untouched when they are missing from the new
     * attribute set. The set only governs missing keys: a key that is present in the new set is
     * still written even if it appears here.
     */
    public static final Set<String> fieldsWeDontModifyViaNormalSyncProcesses;

    static
    {
	// Names may be in mixed case or repeated here. They are lower-cased into a HashSet below, so a
	// repeated name collapses into one entry.
	String[] fields = new String[]{"cornelleduacadcollege", "cornelledueestatus", "cornelledumiddlename", "cornelledunamesuffix", "cornelleduproxy", "cornelledurenewaldt",
		"cornelledurecordstatus", "cornelledutype", "displayName", "edupersonprimaryaffiliation", "edupersonaffiliation", "edupersonscopedaffiliation",
		"cornelleduprimaryaffiliation", "cornelleduaffiliation", "cornelleduentitlements", "cornelleduentitlementsoptin", "cornelledumaildelivery",
		"givenName", "sn", "mail", "mailRoutingAddress", "mailAlternateAddress", "cornelleduemailaux", "cornelledustustatus", "cornelleduhidename",
		"cornelleducampusphone", "homePostalAddress", "cornelledunvhomeaddress", "homePhone", "facsimileTelephoneNumber", "pager", "mobile",
		"cornelledulocaladdress", "cornelledunvlocaladdress", "cornelleducampusaddress", "cornelledufacilitycd", "cornelleducampusaddressroom",
		"cornelledulocalphone", "cornelleduhidelocaladdress", "cornelleduhidehomeaddress", "cornelleduhidemobile", "cornelleduconfidentialworkphone",
		"cornelleduferpaelect", "cornelleduemergencylocalcntctname", "cornelleduemergencylocalcntctphone", "cornelleduemergencylocalcntctrelation",
		"cornelleduemergencyremotecntctname", "cornelleduemergencyremotecntctphone", "cornelleduemergencyremotecntctrelation",
		"cornelleduactivateddt", "cornelleduunaffiliateddt", "cornelledumailroutingtime", "cornelleduentitlementstime", "cornelleduentitlementsoptintime",
		"cornelledulegalname", "cornelleduprefgivenname", "cornelleduprefmiddlename", "cornelleduprefsn", "cornelleduprefnamesuffix",
		"cornelledulegalname"};
	
	Set<String> temp = new HashSet<String>();
	for (String attrName : fields) { temp.add(attrName.toLowerCase()); }
	// Adds the seven numbered job slots for each job attribute. For example, i=3 adds
	// cornelledudeptid3 through cornelleduwrkngtitle3, so 7 slots times 7 prefixes gives 49 names.
	// These match the slots written by mapPersonInfoToLdapAttributes and blanked by clearJobInfo.
	for (int i=1; i<=7; ++i)
	    {
	    temp.add("cornelledudeptid"+i);
	    temp.add("cornelledudeptname"+i);
	    temp.add("cornelledueffdt"+i);
	    temp.add("cornelledujobcode"+i);
	    temp.add("cornelledupositionnumber"+i);
	    temp.add("cornelleduunivtitle"+i);
	    temp.add("cornelleduwrkngtitle"+i);
	    }
	// Wrapped as unmodifiable so other classes can read this public set but cannot add or remove
	// names.
	fieldsWeModifyViaNormalSyncProcesses = Collections.unmodifiableSet(temp);
	
	//the following are the multivalued fields that these directory syncs may write
	Set<String> temp1 = new HashSet<String>();
	// These names are already lower case, and the diff checks membership with the key exactly as
	// the directory returned it.
	temp1.addAll(Arrays.asList("cornelleduentitlements", "cornelleduentitlementsoptin", "cornelledumaildelivery", "cornelleduaffiliation", "edupersonaffiliation", "edupersonscopedaffiliation"));
	multiValuedFields = Collections.unmodifiableSet(temp1);
	
	String[] fieldsNotModified = new String[]{
	    	"c", "cn", "o", "objectClass", "eduPersonOrgDN", "edupersonnickname", "cornelledumassnotificationvoice",
	    	"cornelledumassnotificationtextenabled", "cornelledussn", "cornelledushowphotodept", 
		"cornelledushowphoto", "cornelleduPINCreationDt", "cornelleduPIN", "cornelleduPINstatus", "photo", "jpegPhoto", 
		"cornelleduhidecampusaddress", "description", "labeledUri", "cornelleduspamoverninetyoptout",
		"cornelleduPolicyAgreement", "cornelledudefaultpo", "cornelleduTARreturndt", "cornelledusrrsid",
		"cornelleduslip", "cornelleduemplstatus1", "cornelleduemplstatus2", "cornelleduacctdept1", "cornelleduacctdept2",
		"cornelleduactionreason1", "cornelleduactionreason2", "cornelleduregtemp1", "cornelleduregtemp2",
		"cornelleduemplrcdn1", "cornelleduemplrcdn2", "cornelleduemplclass1", "cornelleduemplclass2",
		"cornelledunamesuffixprofnl", "cornelleduprimaryemail","cornelledueestatusdt",
		"cornelledurecordstatusdt","cornelleduferpaelectdt"};
	// Lower-cases the mixed-case names above, for example cornelleduPIN becomes cornelledupin, so
	// that the toLowerCase lookup in the diff matches them.
	Set<String> temp2 = new HashSet<String>();
	for (String attrName : fieldsNotModified) { temp2.add(attrName.toLowerCase()); }
	fieldsWeDontModifyViaNormalSyncProcesses = Collections.unmodifiableSet(temp2);
	}

    public DirectoryServer()
	{
	// Turns on the inherited modification-logging flag for every instance. The Properties
	// constructor calls this first through this().
	setLoggingModifications(true);
	}

    /**
     * Reads the LDAP URL, principal and credential from the properties. It then uses the same
     * properties to initialize the static affiliation factory and the special-case job table.
     * mapResults needs the factory through Affiliation.getAffiliationFactory(), so a failure here
     * stops construction with BadConfigException instead of failing later during mapping.
     */
    public DirectoryServer(Properties p) throws BadConfigException
		{
		this();
		setLdapURL(p.getProperty("LdapURL"));
		setLdapPrincipal(p.getProperty("LdapPrincipal"));
		setLdapCredential(p.getProperty("LdapCredential"));
		
		// init affiliation factory for creating Affiliation objects out of IDM data:
		IdMgtDBConnection idm = new IdMgtDBConnection();
		idm.setProperties(p);
		try
			{
			Affiliation.lazyInitAffiliationFactoryFromOtherIdmDbConnection(idm);
			}
		catch (Exception e) { throw new BadConfigException("failed to initialize affiliation factory: " + e); }
		try
			{
			SpecialCaseJobTableLoader.lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(idm);
			}
		catch (Exception e) { throw new BadConfigException("failed to initialize special case job table: " + e); }
		// Points the inherited search base at the netid tree, so inherited searches start there
		// unless setBaseNetId changes it later.
		setSearchBase(baseNetId);
		}

    public DirectoryServer(Config c) throws BadConfigException
	{
	// Same as the Properties constructor, using the properties held by the Config.
	this(c.getProperties());
	}

    public String getBaseNetId()
	{
	return baseNetId;
	}

    public void setBaseNetId(String baseNetId)
	{
	this.baseNetId = baseNetId;
	// Keeps the inherited search base in step with the DN base for netids.
	setSearchBase(baseNetId);
	}

    public String getBaseAppId()
	{
	return baseAppId;
	}

    public void setBaseAppId(String baseAppId)
	{
	// Changes only the DN base used for applicant entries; the inherited search base stays as it
	// is.
	this.baseAppId = baseAppId;
	}

    public String getBaseServiceId()
	{
	return baseServiceId;
	}

    public void setBaseServiceId(String baseServiceId)
	{
	// Changes the base that lookupServiceIdOwner searches under.
	this.baseServiceId = baseServiceId;
	}

    /**
     * Looks up the owner netid of a service id, appending the default realm if the id has none.
     */
	public String lookupServiceIdOwner(String serviceIdUsername) throws NotFoundException, Exception
		{
		String ownerAttribute = "cornelleduserviceidowner";
		String sFilter;
		String serviceIdUsernameWithRealm = serviceIdUsername;
		// An id without "@" gets a fixed default realm appended before the search, so "svc1" is
		// searched as "svc1@" plus that realm. An id that already has a realm is used unchanged.
		if (!serviceIdUsername.contains("@")) {
			logger.debug("appending @CIT.CORNELL.EDU to @-less serviceid: " + serviceIdUsername);
			serviceIdUsernameWithRealm += "@CIT.CORNELL.EDU";
			}
		// The id is escaped before it goes into the filter, so filter characters inside the id
		// match literally and cannot change the filter's structure.
		sFilter = "uid=" + Escaper.escapeForFilter(serviceIdUsernameWithRealm);
		String ownerNetid = null;
		try
			{
			String[] attrs = new String[] {"cornelleduserviceidowner"};
			// Asks for only the owner attribute. Two cases leave ownerNetid null: no entry found
			// (the NotFoundException is caught and logged), and an entry that lacks the attribute.
			// Both end in the NotFoundException below, which names the realm-qualified id. Only
			// the first value of the attribute is read.
			SearchResult sr = searchReturnSingleResult(this.baseServiceId, sFilter, attrs);
			if ((sr.getAttributes() != null) && (sr.getAttributes().get("cornelleduserviceidowner") != null)) {
				ownerNetid = (String) sr.getAttributes().get("cornelleduserviceidowner").get();
				}
			}
		catch (NotFoundException nfe)
			{
			logger.debug(nfe);
			}
		if (ownerNetid == null)
			{
			throw new NotFoundException("No directory entry found for ServiceID: " + serviceIdUsernameWithRealm);
			}
		return ownerNetid;
		}
    public void deleteEntryNetId(String sNetId) throws Exception
	{
	// Removes the whole netid entry, built as uid=<escaped netid>,baseNetId. backOutAddRole uses
	// this.
	String sDn = "uid=" + escapeForDn(sNetId) + "," + baseNetId;
	delete(sDn);
	}
    public void deleteEntryAppId(String sAppId) throws Exception
	{
	// Same as deleteEntryNetId, but under the applicant base.
	String sDn = "uid=" + escapeForDn(sAppId) + "," + baseAppId;
	delete(sDn);
	}

    /**
     * Creates a minimal netid entry so that a sync has something to diff against.
     * synchronizeWithoutDemotingDirectoryType calls this when the lookup fails and then reads the
     * new entry back. A missing netid is rejected before any DN is built, and a missing preferred
     * or legal name is replaced by a blank Name so creation still goes ahead.
     */
    public void createSkeletalEntryForNetid(PersonInfo personInfo, String netidMakingThisRequest) throws Exception
	{
	String sNetId = personInfo.getNetid();
	
	if ((sNetId == null)||(sNetId.isEmpty()))
	    {
	    throw new NotProvisionableException(personInfo + "null netid, can't get DN so can't create skeletal directory record.");
	    }
	
	String sDn = "uid=" + escapeForDn(sNetId) + "," + baseNetId;
	
	// Same objectClass list as createEntry. The classes set which attribute names the server
	// accepts on the entry.
	Attribute attrObc = new BasicAttribute("objectClass");
	Attributes attrs = new BasicAttributes(true);

	// Create required Attributes
	attrObc.add("top");
	attrObc.add("person");
	attrObc.add("organizationalperson");
	attrObc.add("inetOrgPerson");
	attrObc.add("mailrecipient");
	attrObc.add("eduperson");
	attrObc.add("cornelleduperson");
	attrObc.add("mailgroup");
	attrs.put(attrObc);

	
	// uid and cornelledunetid both carry the netid, and the principal name below is the netid plus
	// the fixed institutional suffix.
	attrs.put("uid", sNetId);
	attrs.put("cornelledunetid", sNetId);
	attrs.put("cornelleduemplid", personInfo.getEmplid());
	
	String sSuffix = "@nornedor.edu";

	attrs.put("eduPersonPrincipalName", sNetId + sSuffix);

	// Multi-valued/optional attributes
	Name prefName = null;
	Name priName = null;
	// NotFoundException from either name lookup is logged and replaced by a blank Name. The null
	// checks below cover a lookup that returns null instead of throwing.
	try 
		{
		prefName = personInfo.getPreferredName();
		}
	catch (NotFoundException noPrefName) 
		{ 
		logger.warn(personInfo + " - no name found, will use blank: " + noPrefName); 
		prefName = new Name();
		}
	try 
		{
		priName = personInfo.getLegalName();
		}
	catch (NotFoundException noPriName) 
		{ 
		logger.warn(personInfo + " - no primary name found: " + noPriName); 
		priName = new Name();
		}
	if(prefName != null) {
		attrs.put("givenName", prefName.get("First"));
		attrs.put("cornelledumiddlename", prefName.get("Middle"));
		attrs.put("sn", prefName.get("Last"));
		attrs.put("cornelledunamesuffix", prefName.get("Suffix"));
		attrs.put("cn", prefName.getFullName());
		attrs.put("displayName", prefName.getFullName());
	}

	if(priName != null) {
		attrs.put("cornelledulegalname", priName.getFullName());
	}
	
	// Type, primary affiliation, record status, description and PIN fields start with an empty
	// value. attrToListOfStrings drops blanks, so a later diff reads these as having no values.
	attrs.put("cornelledutype", "" );
	attrs.put("edupersonprimaryaffiliation", "" );

	attrs.put("c", "US");
	attrs.put("o", "Cornell University");
	attrs.put("eduPersonOrgDN", "o=Cornell University, c=US");

	attrs.put("cornelledurecordstatus","");
	attrs.put("cornelledurecordstatusdt","");
	attrs.put("description","");

	//PIN related		
	attrs.put("cornelleduPIN", "");
	attrs.put("cornelleduPINstatus", "");
	attrs.put("cornelleduPINCreationDt", "");
	
	// Sends the add through the inherited create. The argument netidMakingThisRequest is not used
	// in this method.
	create(sDn, attrs);
	
	}

	/**
	 * Creates a directory entry for someone who has a person type of Alumni or Associate.
	 * @param pi
	 * @throws Exception
	 */

    public void createEntryAlumniAssociate (PersonInfo pi) throws Exception
	{
	// Creates an entry of the alumni/associate kind under the netid base.
	createEntry(pi, typeAlumniAssociate);
	}

    public void createEntryApplicant (PersonInfo pi) throws Exception
	{
	// Creates an entry of the applicant kind under the applicant base, keyed by the "Applid" field
	// rather than the netid.
	createEntry(pi, typeApplicant);
	}

    private void createEntry (PersonInfo pi, int iType) throws Exception
	{
	// The netid DN is built first and then replaced for applicants. Since sNetId itself is
	// reassigned, uid, cornelledunetid and the principal name all carry the applicant id for
	// applicants.
	String sNetId = pi.getNetid();
	String sDn = "uid=" + escapeForDn(sNetId) + "," + baseNetId;
	if (iType == typeApplicant)
	    {
	    sNetId = pi.get("Applid");
	    sDn = "uid=" + escapeForDn(sNetId) + "," + baseAppId;
	    }
	Attribute attrObc = new BasicAttribute("objectClass");
	Attributes attrs = new BasicAttributes(true);

	// Create required Attributes
	attrObc.add("top");
	attrObc.add("person");
	attrObc.add("organizationalperson");
	attrObc.add("inetOrgPerson");
	attrObc.add("mailrecipient");
	attrObc.add("eduperson");
	attrObc.add("cornelleduperson");
	attrObc.add("mailgroup");
	attrs.put(attrObc);

	
	attrs.put("uid", sNetId);
	attrs.put("cornelledunetid", sNetId);
	attrs.put("cornelleduemplid", pi.getEmplid());
	// applicants get the guest suffix
	String sSuffix = "@nornedor.edu";
	// Applicants get a guest subdomain in eduPersonPrincipalName. The other kinds get the plain
	// institutional suffix.
	if (iType == typeApplicant)
	    {
	    sSuffix = "@guest.nornedor.edu";
	    }
	attrs.put("eduPersonPrincipalName", sNetId + sSuffix);

	// Multi-valued/optional attributes
	Name someName = pi.getPreferredName();
	
	attrs.put("givenName", someName.get("First"));
	attrs.put("cornelledumiddlename", someName.get("Middle"));
	attrs.put("sn", someName.get("Last"));
	attrs.put("cornelledunamesuffix", someName.get("Suffix"));
	attrs.put("cn", someName.getFullName());
	attrs.put("displayName", someName.getFullName());

	// Type strings: alumni/associate becomes "associate" and also gets hide-name "y", applicant
	// becomes "applicant", and the student kind keeps "student". Applicants get cornelledutype but
	// no edupersonprimaryaffiliation.
	String sType = "student";
	if (iType == typeAlumniAssociate)
	    {
	    sType = "associate";
	    attrs.put("cornelleduhidename", "y");
	    }
	else if (iType == typeApplicant)
	    {
	    sType = "applicant";
	    }
	attrs.put("cornelledutype", sType);
	if (iType != typeApplicant)
	    {
	    attrs.put("edupersonprimaryaffiliation", sType);
	    }
	if (iType == typeStudent)
	    {
	    // For the student kind, a trimmed "UG" career is replaced by the "Academic Program" value,
	    // and any other career is stored as it is. So "UG" stores the program, "GR" stores "GR",
	    // and a null career stores "".
	    String sAcadCareer = pi.get("Academic Career");
	    if (sAcadCareer == null)
		{
		sAcadCareer = "";
		}
	    sAcadCareer = sAcadCareer.trim();
	    if ((sAcadCareer.length() > 0) && (sAcadCareer.equals("UG")))
		{
		sAcadCareer = pi.get("Academic Program");
		}
	    attrs.put("cornelleduacadcollege", sAcadCareer);
	    }
	if (iType == typeStudent)
	    {
	    // The student kind gets a fixed display text in mail and an empty routing address.
	    String sDisplayMailAttr = "address not available here";
	    String sMailRoutingAddr = "";
	    attrs.put("mailRoutingAddress", sMailRoutingAddr);
	    attrs.put("mail", sDisplayMailAttr);
	    }
	else if (iType == typeApplicant)
	    {
	    // Applicants publish the first address from getEmails(). With no addresses, mail is
	    // written as "".
	    EmailAddress applEmail = null;
	    List <EmailAddress> allEmails = pi.getEmails();
	    if (allEmails.size() > 0)
		{
		applEmail = allEmails.get(0);
		}
	    attrs.put("mail", (applEmail == null) ? "" : applEmail.get("Email"));
	    }
	attrs.put("c", "US");
	attrs.put("o", "Cornell University");
	attrs.put("eduPersonOrgDN", "o=Cornell University, c=US");

	attrs.put("cornelledurecordstatus", "");
	attrs.put("cornelledurecordstatusdt", "");
	attrs.put("description", "");

	// Only non-applicants get the empty PIN placeholders, which writeActivationCode later
	// replaces.
	if (iType != typeApplicant)
	    {
	    attrs.put("cornelleduPIN", "");
	    attrs.put("cornelleduPINstatus", "");
	    attrs.put("cornelleduPINCreationDt", "");
	    }
	create(sDn, attrs);
	}

    public boolean entryExistAppId(String sAppId) throws Exception
	{
	// True when the applicant base has an entry for the id. Any error other than not-found still
	// propagates.
	boolean bReturn = entryExist(sAppId, baseAppId);
	return bReturn;
	}
    public boolean entryExistNetId(String sNetId) throws Exception
	{
	boolean bReturn = entryExist(sNetId, baseNetId);
	return bReturn;
	}
    /**
     * Existence is decided by getDsInfo. Its NotFoundException, which also covers a missing base,
     * becomes false, and any other exception reaches the caller.
     */
    private boolean entryExist(String sNetId, String sBase) throws Exception
	{
	boolean bReturn = false;
	try
	    {
	    getDsInfo(sNetId, sBase);
	    bReturn = true;
	    }
	catch(NotFoundException e)
	    {
	    bReturn = false;
	    }
	return bReturn;
	}

    public void writeActivationCodeNetId (String sNetId, String sAc) throws Exception
	{
	// Stores the code on the netid entry.
	writeActivationCode(sNetId, sAc, baseNetId);
	}
    public void writeActivationCodeAppId (String sAppId, String sAc) throws Exception
	{
	// Stores the code on the applicant entry.
	writeActivationCode(sAppId, sAc, baseAppId);
	}

    private void writeActivationCode (String sNetId, String sPin, String sBase) throws Exception
	{
	/* Create the modification items array */
	ModificationItem[] miArray = new ModificationItem[3];

	// cornelleduPIN attribute
	Attribute attrPin = new BasicAttribute("cornelleduPIN", sPin);
	miArray[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute) attrPin );

	// cornelleduPINCreationDt attribute
	Date today = new Date();
	String sTs = pinCreationDateFormat.format(today);
	Attribute attrTs = new BasicAttribute("cornelleduPINCreationDt", sTs);
	miArray[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute) attrTs );

	// cornelleduPINstatus attribute
	Attribute attrStatus = new BasicAttribute("cornelleduPINstatus", "0,0");
	miArray[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute) attrStatus );

	String sDn = "uid=" + escapeForDn(sNetId) + "," + sBase;
	update(sDn, miArray);
	logger.info("Stored activation code in SunOne for: " + sNetId);
	}

    public DirectoryServerInfo getDsInfoNetId (String sNetId) throws Exception
	{
	// Reads the netid entry into a DirectoryServerInfo, or throws NotFoundException.
	DirectoryServerInfo dsi = getDsInfo(sNetId, baseNetId);
	return dsi;
	}

    public DirectoryServerInfo getDsInfoAppId (String sAppId) throws Exception
	{
	// Same as getDsInfoNetId, under the applicant base.
	DirectoryServerInfo dsi = getDsInfo(sAppId, baseAppId);
	return dsi;
	}

    public ArrayList<String> lookupAppIds (String sUidFilter) throws Exception
	{
	ArrayList<String> alUids = new ArrayList<String>();
	String saAttrsToReturn[] =
	    {
	    "uid"
	    };
	NamingEnumeration<SearchResult> neResp = search(baseAppId, sUidFilter, saAttrsToReturn);
	while (neResp.hasMoreElements() == true)
	    {
	    SearchResult sr = neResp.next();
	    Attributes attrs = sr.getAttributes();
	    Attribute attr = attrs.get("uid");
	    String sUid = null;
	    if (attr != null)
		{
		sUid = (String) attr.get();
		alUids.add(sUid);
		}
	    }
	return alUids;
	}

    private DirectoryServerInfo getDsInfo(String sNetId, String sBase) throws Exception
	{
	// Searches under the given base, maps only the first result, and turns "no results" and
	// NameNotFoundException (for example a base that does not exist) into the same
	// NotFoundException.
	DirectoryServerInfo dsi = new DirectoryServerInfo();
	boolean bAccountFound = false;
	try
	    {
	    String sFilter = "uid=" + Escaper.escapeForFilter(sNetId);
	    NamingEnumeration<SearchResult> neResp = search(sBase, sFilter);
	    if (neResp.hasMoreElements())
		{
		// only the first entry is used
		bAccountFound = true;
		SearchResult sr = neResp.next(); 
		
		mapResults(sr, dsi);
		}
	    }
	catch (NameNotFoundException e)
	    {
	    }
	if (bAccountFound == false)
	    {
	    throw new NotFoundException("No directory entry found for: " + sNetId);
	    }
	return dsi;
	}
	
	public PersonInfo lookupByNetid(String netid) throws NotFoundException, Exception
		{
		// Full read of a netid entry. The DN goes in under the "DN" key first, and then mapResults
		// builds the derived keys and copies every raw attribute whose key is not already taken.
		PersonInfo info = new PersonInfo();
		SearchResult sr = lookupByNetidToDirectorySearchResult(netid);
		
		String sDn = sr.getNameInNamespace();
			if (sDn != null)
				{
				info.put("DN", sDn);
				}
			Attributes attrs = sr.getAttributes();
			mapResults(attrs, info);
		return info;
		}

	/**
	 * Returns information about a user in the directory.  This may be different than
	 * Laredo's view of the user.  PersonInfo objects should only be used by IdMgt and
	 * not directly to implement a user interface. These may be mapped into a new
	 * class of object that is used to implement the user interface.
	 * @param netid
	 * @return
	 * @throws NotFoundException
	 */
	public PersonInfo lookupSunOneAttributesByNetid(String netid) throws NotFoundException, Exception
		{
		PersonInfo info = new PersonInfo();
		SearchResult sr = lookupByNetidToDirectorySearchResult(netid);

		String sDn = sr.getNameInNamespace();
		if (sDn != null)
			{
			info.put("DN", sDn);
			}
		Attributes attrs = sr.getAttributes();
		
		// Only the raw copy is done here, with no derived names, phones, addresses, jobs or
		// affiliations. Each key in the PersonInfo is therefore an attribute name from the
		// directory, apart from "DN".
		mapDsAttributesIntoPersonInfo(attrs, info);
		return info;
		}
		
	public SearchResult lookupByNetidToDirectorySearchResult(String netid)
			throws NotFoundException, Exception
		{
		// Exact-uid match under baseNetId, with the netid escaped for the filter. Unlike
		// getDsInfo, this uses the inherited single-result search.
		return searchReturnSingleResult(baseNetId, "uid=" + Escaper.escapeForFilter(netid));
		}

    /**
     * Copies a fixed set of attributes into DirectoryServerInfo setters, taking the first value of
     * each. An attribute that is absent leaves its field unchanged. Each value is cast to String,
     * so a binary value would throw ClassCastException. Used by getDsInfo for entries in both
     * trees.
     */
    public void mapResults (SearchResult sr, DirectoryServerInfo dsi) throws Exception
	{
	// DN
	String sDn = sr.getNameInNamespace();
	if (sDn != null)
	    {
	    dsi.setDn(sDn);
	    }
	Attributes attrs = sr.getAttributes();
	// uid
	Attribute attr = attrs.get("uid");
	if (attr != null)
	    {
	    dsi.setUid((String) attr.get());
	    }

	// cornelledunetid
	attr = attrs.get("cornelledunetid");
	if (attr != null)
	    {
	    dsi.setCornelledunetid((String) attr.get());
	    }

	// cornelleduemplid
	attr = attrs.get("cornelleduemplid");
	if (attr != null)
	    {
	    dsi.setCornelleduemplid((String) attr.get());
	    }

	// givenName
	attr = attrs.get("givenName");
	if (attr != null)
	    {
	    dsi.setGivenName((String) attr.get());
	    }

	// cornelledumiddlename
	attr = attrs.get("cornelledumiddlename");
	if (attr != null)
	    {
	    dsi.setCornelledumiddlename((String) attr.get());
	    }

	// sn
	attr = attrs.get("sn");
	if (attr != null)
	    {
	    dsi.setSn((String) attr.get());
	    }
	// cornelledunamesuffix
	attr = attrs.get("cornelledunamesuffix");
	if (attr != null)
	    {
	    dsi.setCornelledunamesuffix((String) attr.get());
	    }
	// cn
	attr = attrs.get("cn");
	if (attr != null)
	    {
	    dsi.setCn((String) attr.get());
	    }
	// displayName
	attr = attrs.get("displayName");
	if (attr != null)
	    {
	    dsi.setDisplayName((String) attr.get());
	    }
	// cornelledutype
	attr = attrs.get("cornelledutype");
	if (attr != null)
	    {
	    dsi.setCornelledutype((String) attr.get());
	    }
	// edupersonprimaryaffiliation
	attr = attrs.get("edupersonprimaryaffiliation");
	if (attr != null)
	    {
	    dsi.setEdupersonprimaryaffiliation((String) attr.get());
	    }
	// cornelleduacadcollege
	attr = attrs.get("cornelleduacadcollege");
	if (attr != null)
	    {
	    dsi.setCornelleduacadcollege((String) attr.get());
	    }
	// cornelleduPIN
	attr = attrs.get("cornelleduPIN");
	if (attr != null)
	    {
	    dsi.setCornelleduPIN((String) attr.get());
	    }
	// cornelleduPINstatus
	attr = attrs.get("cornelleduPINstatus");
	if (attr != null)
	    {
	    dsi.setCornelleduPINstatus((String) attr.get());
	    }
	// cornelleduPINCreationDt
	attr = attrs.get("cornelleduPINCreationDt");
	if (attr != null)
	    {
	    dsi.setCornelleduPINCreationDt((String) attr.get());
	    }
	// c
	attr = attrs.get("c");
	if (attr != null)
	    {
	    dsi.setC((String) attr.get());
	    }
	// o
	attr = attrs.get("o");
	if (attr != null)
	    {
	    dsi.setO((String) attr.get());
	    }
	// mailRoutingAddress
	attr = attrs.get("mailRoutingAddress");
	if (attr != null)
	    {
	    dsi.setMailroutingaddress((String) attr.get());
	    }
	// mail
	attr = attrs.get("mail");
	if (attr != null)
	    {
	    dsi.setMail((String) attr.get());
	    }
	// description
	attr = attrs.get("description");
	if (attr != null)
	    {
	    dsi.setDescription((String) attr.get());
	    }
	// cornelledutype
	attr = attrs.get("cornelledutype");
	if (attr != null)
	    {
	    dsi.setCornelledutype((String) attr.get());
	    }
	// eduPersonOrgDN
	attr = attrs.get("eduPersonOrgDN");
	if (attr != null)
	    {
	    dsi.setEduPersonOrgDn((String) attr.get());
	    }
	// cornelledurecordstatus
	attr = attrs.get("cornelledurecordstatus");
    if (attr != null)
	{
	dsi.setCornelledurecordstatus((String) attr.get());
	}
    // cornelledurecordstatusdt
    attr = attrs.get("cornelledurecordstatusdt");
    if (attr != null)
	{
	dsi.setCornelledurecordstatusdt((String) attr.get());
	}
	// cornelledueestatus
	attr = attrs.get("cornelledueestatus");
    if (attr != null)
	{
	dsi.setCornelledueestatus((String) attr.get());
	}
    // cornelledueestatusdt
    attr = attrs.get("cornelledueestatusdt");
    if (attr != null)
	{
	dsi.setCornelledueestatusdt((String) attr.get());
	}
	// cornelledustustatus
	attr = attrs.get("cornelledustustatus");
    if (attr != null)
	{
	dsi.setCornelledustustatus((String) attr.get());
	}
    // cornelledustustatusdt
    attr = attrs.get("cornelledustustatusdt");
    if (attr != null)
	{
	dsi.setCornelledustustatusdt((String) attr.get());
	}
	// cornelleduhidename
	attr = attrs.get("cornelleduhidename");
    if (attr != null)
	{
	dsi.setCornelleduhidename((String) attr.get());
	}
	// cornelleducampusphone
	attr = attrs.get("cornelleducampusphone");
    if (attr != null)
	{
	dsi.setCornelleducampusphone((String) attr.get());
	}
	// cornelledudeptname1
	attr = attrs.get("cornelledudeptname1");
    if (attr != null)
	{
	dsi.setCornelledudeptname1((String) attr.get());
	}
	// cornelleduproxy
	attr = attrs.get("cornelleduproxy");
	if (attr != null)
	    {
	    dsi.setCornelleduproxy((String) attr.get());
	    }
	// cornelledurenewaldt
	attr = attrs.get("cornelledurenewaldt");
	if (attr != null)
	    {
	    dsi.setCornelledurenewaldt((String) attr.get());
	    }

	// cornelledudeptid1
	attr = attrs.get("cornelledudeptid1");
    if (attr != null)
	{
	dsi.setCornelledudeptid1((String) attr.get());
	}
	}
	
	/**
	 * Returns the trimmed first value, or "" when attrs is null, the attribute is missing, it has
	 * no values, or the value is null. For example, "  abc " gives "abc". A non-String value
	 * throws IllegalArgumentException naming the attribute, which the diff catches so it can skip
	 * that attribute.
	 */
	private String tryToExtractStringValueFromAttributeNoNulls(Attributes attrs, String attributeName) 
		throws NamingException, IllegalArgumentException {
		String s = "";
		if (attrs != null) {
			Attribute attr = attrs.get(attributeName);
			if (attr != null) {
				if (attr.size() > 0) {
					Object value = attr.get();
					if (value == null) {
						s = "";
						}
					else {
						if (value instanceof String) {
							s = ((String)value).trim();
							}
						else {
							throw new IllegalArgumentException(attributeName + ": Value not a string");
							}
						}
					}
				}
			}
		return (s == null ? "" : s);
		}
		
	/**
	 * Never returns null. A non-String value becomes the marker "[NOT A STRING]", and a naming
	 * error is logged and becomes "". This lets mapResults read dozens of attributes without
	 * handling exceptions one by one.
	 */
	public String attrToStringNoNull(Attributes attrs, String attributeName) {
		String s = "";
		try {
			s = tryToExtractStringValueFromAttributeNoNulls(attrs, attributeName);
			}
		catch (IllegalArgumentException e) {
			s = "[NOT A STRING]";
			}
		catch (NamingException e) {
			logger.warn("while extracting attribute ["+attributeName+"]: "+e+" -- returning empty string");
			s = "";
			}
		return s;
		}

		
	/**
	 * Returns every value trimmed, in stored order, with null and blank values dropped, so ["a ",
	 * "", "b"] gives ["a", "b"]. Non-String values are skipped, and the warning is left out for
	 * photo attributes. A naming error on one value skips only that value. attrs must not be null,
	 * because get is called on it directly.
	 */
	public List<String> attrToListOfStrings(Attributes attrs, String attributeName) {
		List<String> values = new ArrayList<String>();
		Attribute attr = attrs.get(attributeName);
		if (attr != null) {
			String s;
			for (int i=0; i < attr.size(); i++) {
				try {
					Object value = attr.get(i);
					if (value != null) {
						if (value instanceof String) {
							s = ((String)value).trim();
							if (!s.isEmpty()) {
								values.add(s);
								}
							}
						else {
							if ("photo".equals(attributeName) || "jpegPhoto".equals(attributeName)) {
								// binary photo values are skipped silently
								}
							else {
								logger.warn("while extracting attribute ["+attributeName+"]: Value not a string");
								}
							}
						}
					}
				catch (NamingException e) {
					logger.warn("while extracting attribute ["+attributeName+"]: "+e);
					}
				}
			}
		return values;
		}

	/**
	 * True only when the first value equals "Y" or "y". A missing attribute, a non-String value or
	 * a naming error gives false.
	 */
	private boolean attrToBoolean(Attributes attrs, String attributeName) {
		boolean b = false;
		try {
			String s = "";
			Attribute attr = attrs.get(attributeName);
			if (attr != null) {
				Object value = attr.get();
				if (value instanceof String) {
					s = (String)value;
					}
				else {
					logger.warn("expected flag/boolean directory attribute ["+attributeName+"] is not a string");
					}
				b = (s != null && s.equalsIgnoreCase("Y"));
				}
			}
		catch (NamingException e) {
			logger.warn("while extracting attribute ["+attributeName+"]: "+e+" -- returning false");
			}
		return b;
		}

    
    /**
     * Builds derived PersonInfo keys and objects from an entry's attributes. In order: record
     * status and ids, the stored directory type, sticky and sponsor affiliations, flags and email,
     * phones, fax, postal addresses, emergency contacts, jobs, and multi-valued lists. It ends
     * with the raw copy, which skips keys already set here. mapPersonInfoToLdapAttributes reads
     * many of these same keys back, so their spelling must stay in step on both sides.
     */
    public void mapResults (Attributes attrs, PersonInfo pi) throws Exception
    	{
		String directoryRecordStatus = attrToStringNoNull(attrs,"cornelledurecordstatus");
		pi.put("Directory record status", directoryRecordStatus); // put this even if it is "CS" or something "bad" like that
		
		pi.put("Netid", attrToStringNoNull(attrs,"uid"));
		pi.put("Emplid", attrToStringNoNull(attrs,"cornelleduemplid"));
		
		Affiliation directoryTypeAffil = null; // NOT TO BE CONFUSED WITH directoryPriAffString!
		
		String directoryTypeString = attrToStringNoNull(attrs,"cornelledutype");
		String directoryPriAffString = attrToStringNoNull(attrs,"cornelleduprimaryaffiliation");
		try {
			// The stored type is recognized only when the record status is empty. For example,
			// status "CS" with type "staff" leaves directoryTypeAffil null. An unknown type string
			// becomes a bare Affiliation that carries the raw type and primary affiliation, so the
			// strings can still be logged and written back.
			if (!directoryTypeString.isEmpty() && directoryRecordStatus.isEmpty()) { // if there is a directoryrecordstatus, we don't care about the existing directorytype
				directoryTypeAffil = Affiliation.getAffiliationFactory().createFromDirectoryType(directoryTypeString);
				}
			}
		catch (Exception e) {
			logger.warn(pi+"unrecognized directory type: " + e);
			// do something inelegant so we can still log it:
			directoryTypeAffil = new Affiliation();
			directoryTypeAffil.setType(directoryTypeString);
			directoryTypeAffil.setCornellPrimaryAffiliation(directoryPriAffString);
			}
		// we always want to stick a directoryTypeAffil in PI, even if it is null, so it can be reapplied to the DS.  not for provisioning, just for persistence.
		pi.setDirectoryType(directoryTypeAffil);
		
		
		// if it's an Affiliate, we can show it in the person info as an override working title
		if (directoryTypeAffil != null && directoryTypeAffil.isAffiliate()) { 
			pi.put("Working Title (override)", attrToStringNoNull(attrs,"cornelleduwrkngtitle1"));
			}
		
		// Parsed once and used in two places: the sponsor check below and the "Exception Renewal
		// Date" key. A blank or unparseable value gives null.
		Date exceptionRenewalDate = dsDateStringToDate(attrToStringNoNull(attrs,"cornelledurenewaldt"));
		
		// add multi-valued affiliations sticky affiliations
		if (!"CS".equals(directoryRecordStatus)) { // only process multi-valued attributes if not closed-and-sealed
			List<String> multiValuedAffilStrs = attrToListOfStrings(attrs,"cornelleduaffiliation");
			if (directoryTypeAffil != null && !multiValuedAffilStrs.contains(directoryTypeAffil.getType())) { multiValuedAffilStrs.add(directoryTypeAffil.getType()); }
			for (String affilStr : multiValuedAffilStrs) {
				try { 
					directoryTypeAffil = Affiliation.getAffiliationFactory().createFromDirectoryType(affilStr);
					boolean isExceptionWithSponsor = false;
					boolean isSomeOtherException = false;
					if (directoryTypeAffil != null && directoryTypeAffil.isException() && !directoryTypeAffil.isExceptionWithSponsor()) {
						isSomeOtherException = true; // a non-sponsored exception is pretty much what we think of as a "sticky affil"
						}
					else {
						if (directoryTypeAffil != null && exceptionRenewalDate != null && exceptionRenewalDate.after(new Date())) {
							isExceptionWithSponsor = true;
							}
						}
					
					if (isExceptionWithSponsor) {
						pi.addAffiliation(Affiliation.getAffiliationFactory().createFromDirectoryType("exception - w/sponsor"));
						}
					else if (isSomeOtherException) {
						pi.addAffiliation(directoryTypeAffil);
						}
					}
				catch (Exception ex) {
					logger.warn(pi+"unrecognized directory type in multivalued affiliations: " + ex.toString());
					}
				}
			}
		
		
		// Hide flags become booleans through attrToBoolean, so only "Y" or "y" counts as true.
		pi.putBoolean("Hide local address",attrToBoolean(attrs,"cornelleduhidelocaladdress"));
		pi.putBoolean("Hide home address",attrToBoolean(attrs,"cornelleduhidehomeaddress"));
		pi.putBoolean("Hide name",attrToBoolean(attrs,"cornelleduhidename"));
		
		pi.put("Labeled URI",attrToStringNoNull(attrs,"labeledUri"));
		pi.put("Email alternate", attrToStringNoNull(attrs,"mailAlternateAddress"));
		pi.put("Email aux", attrToStringNoNull(attrs,"cornelleduemailaux"));
		pi.put("Email published", attrToStringNoNull(attrs,"mail"));
		pi.putDate("Exception Renewal Date", exceptionRenewalDate);
		pi.put("Exception Sponsor's Netid", attrToStringNoNull(attrs,"cornelleduproxy"));
		pi.put("Email Routing", attrToStringNoNull(attrs,"mailRoutingAddress"));
		
		// The single Name built here comes from the displayed name attributes (givenName,
		// cornelledumiddlename, sn, cornelledunamesuffix), not from cornelledulegalname.
		Name name = new Name();
		name.put("First", attrToStringNoNull(attrs,"givenName"));
		name.put("Middle",attrToStringNoNull(attrs,"cornelledumiddlename"));
		name.put("Last", attrToStringNoNull(attrs,"sn"));
		name.put("Suffix", attrToStringNoNull(attrs,"cornelledunamesuffix"));
		pi.addName(name);

		// A non-empty published mail becomes an EmailAddress with Type "mail", besides the "Email
		// published" string key set above.
		String emailAsString = attrToStringNoNull(attrs,"mail");
		if (!emailAsString.isEmpty()) {
			EmailAddress thisEmail = new EmailAddress(emailAsString);
			thisEmail.put("Type", "mail");
			pi.addEmail(thisEmail);
			}
		
		// Each non-empty phone attribute becomes a PhoneNumber whose Type is the attribute name.
		// Campus and pager numbers are visible, local, mobile and home numbers are visible unless
		// their hide flag is "Y", and the confidential work number is never visible.
		String[] phoneFields = new String[]{"homePhone", "cornelleducampusphone", "cornelledulocalphone", "mobile", "pager", "cornelleduconfidentialworkphone"};
		for (String thisPhoneField : phoneFields) {
			String thisPhoneAsString = attrToStringNoNull(attrs,thisPhoneField);
			if (!thisPhoneAsString.isEmpty()) {
				PhoneNumber thisPhone = new PhoneNumber();
				thisPhone.put("Type", thisPhoneField);
				thisPhone.put("Number", thisPhoneAsString);
				if (thisPhoneField.equalsIgnoreCase("cornelleducampusphone")) { 
					thisPhone.putBoolean("Campus", true);
					thisPhone.setVisible(true);
					}
				else if (thisPhoneField.equalsIgnoreCase("cornelledulocalphone")) {
					thisPhone.putBoolean("Local", true);
					thisPhone.setVisible(!attrToBoolean(attrs, "cornelleduhidelocaladdress"));
					}
				else if (thisPhoneField.equalsIgnoreCase("mobile")) {
					thisPhone.putBoolean("Mobile", true);
					thisPhone.setVisible(!attrToBoolean(attrs, "cornelleduhidemobile"));
					}
				else if (thisPhoneField.equalsIgnoreCase("pager")) {
					thisPhone.putBoolean("Pager", true);
					thisPhone.setVisible(true);
					}
				else if (thisPhoneField.equalsIgnoreCase("homePhone")) {
					thisPhone.putBoolean("Home", true);
					thisPhone.setVisible(!attrToBoolean(attrs, "cornelleduhidehomeaddress"));
					}
				else if (thisPhoneField.equalsIgnoreCase("cornelleduconfidentialworkphone")) {
					thisPhone.putBoolean("Work", true);
					// confidential work phone is never visible
					thisPhone.setVisible(false);
					}
				pi.addPhone(thisPhone);
				}
			}

		// special case: fax numbers are comma delimited in the underlying string, all should go into PI as separate PhoneNumber objects:
		String zeroOrMoreFaxNumbersSeparatedByCommas = attrToStringNoNull(attrs,"facsimileTelephoneNumber").trim();
		if (!zeroOrMoreFaxNumbersSeparatedByCommas.isEmpty()) {
			String[] faxNumbers = zeroOrMoreFaxNumbersSeparatedByCommas.split(",");
			for (String thisFax : faxNumbers) {
				PhoneNumber thisPhone = new PhoneNumber();
				thisPhone.put("Type", "facsimileTelephoneNumber");
				thisPhone.put("Number", thisFax);
				thisPhone.setVisible(true); // fax numbers are always visible
				thisPhone.putBoolean("Fax", true);
				pi.addPhone(thisPhone);
				}
			}
		
		pi.put("Local Emergency Contact Name", attrToStringNoNull(attrs,"cornelleduemergencylocalcntctname"));
		pi.put("Local Emergency Contact Relation", attrToStringNoNull(attrs,"cornelleduemergencylocalcntctrelation"));
		pi.put("Local Emergency Contact Phone Number", attrToStringNoNull(attrs,"cornelleduemergencylocalcntctphone"));
		
		pi.put("Remote Emergency Contact Name", attrToStringNoNull(attrs,"cornelleduemergencyremotecntctname"));
		pi.put("Remote Emergency Contact Relation", attrToStringNoNull(attrs,"cornelleduemergencyremotecntctrelation"));
		pi.put("Remote Emergency Contact Phone Number", attrToStringNoNull(attrs,"cornelleduemergencyremotecntctphone"));
		
		pi.put("Emergency mass notification text phone", attrToStringNoNull(attrs, "cornelledumassnotificationtextenabled"));
		pi.put("Emergency mass notification voice phone", attrToStringNoNull(attrs, "cornelledumassnotificationvoice"));
		
		// The local address is "!"-delimited: address lines, then city, state and postal code,
		// with an optional phone last. The markers "!!!" and "!!!!" count as empty. String.split
		// drops trailing empty pieces, so "L1!C!S!P!" splits into 4 parts and takes the branch
		// without a phone. "L1!L2!C!S!P!T" gives the phone T, postal code P, state S, city C and
		// lines L1 and L2.
		String thisPostalAsString = attrToStringNoNull(attrs, "cornelledunvlocaladdress");
		if (!thisPostalAsString.isEmpty() && !thisPostalAsString.trim().equals("!!!") && !thisPostalAsString.trim().equals("!!!!")) { // without the trims, we will interpret that \n or other whitespace as not being "nothing"
			Address thisAddr = new Address();
			thisAddr.put("Type", "cornelledunvlocaladdress");
			String[] addrLines = thisPostalAsString.split("!");
			String localPhoneAsString;
			// With five or more parts, the last is the phone. It becomes its own PhoneNumber,
			// hidden when the local-address flag is set.
			if (addrLines.length>=5) {
				localPhoneAsString = addrLines[addrLines.length-1];
				if (localPhoneAsString != null && !localPhoneAsString.isEmpty()) {
					PhoneNumber localPhone = new PhoneNumber(localPhoneAsString, "cornelledunvlocaladdress");
					localPhone.putBoolean("Visible", !attrToBoolean(attrs,"cornelleduhidelocaladdress"));
					pi.addPhone(localPhone);
					}
				thisAddr.put("Postal Code", addrLines[addrLines.length-2]);
				thisAddr.put("State", addrLines[addrLines.length-3]);
				thisAddr.put("City", addrLines[addrLines.length-4]);
				for (int i=0; i<addrLines.length-4; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			else if (addrLines.length>=4) {
				thisAddr.put("Postal Code", addrLines[addrLines.length-1]);
				thisAddr.put("State", addrLines[addrLines.length-2]);
				thisAddr.put("City", addrLines[addrLines.length-3]);
				for (int i=0; i<addrLines.length-3; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			else {
				// Fewer than four parts cannot name city, state and postal code, so every part is
				// kept as an address line and a warning is logged.
				logger.warn(""+pi+"malformed "+"cornelledunvlocaladdress"+": "+thisPostalAsString+" "+addrLines.length);
				for (int i=0; i<addrLines.length; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			thisAddr.putBoolean("Visible", !attrToBoolean(attrs,"cornelleduhidelocaladdress"));
			thisAddr.putBoolean("Local", true);
			pi.addAddress(thisAddr);
			}
		
		// The home address uses the same layout plus a country before the optional phone. Six or
		// more parts include the phone, and five mean there is no phone. The blank markers are
		// "!!!!!" and "!!!!".
		thisPostalAsString = attrToStringNoNull(attrs, "cornelledunvhomeaddress");
		if (!thisPostalAsString.isEmpty() && !thisPostalAsString.trim().equals("!!!!!") && !thisPostalAsString.trim().equals("!!!!")) { // without the trims, we will interpret that \n or other whitespace as not being "nothing"
			Address thisAddr = new Address();
			thisAddr.put("Type", "cornelledunvhomeaddress");
			String[] addrLines = thisPostalAsString.split("!");
			String homePhoneAsString;
			if (addrLines.length>=6) {
				homePhoneAsString = addrLines[addrLines.length-1];
				if (homePhoneAsString != null && !homePhoneAsString.isEmpty()) {
					PhoneNumber homePhone = new PhoneNumber(homePhoneAsString, "cornelledunvhomeaddress");
					homePhone.putBoolean("Visible", !attrToBoolean(attrs,"cornelleduhidehomeaddress"));
					pi.addPhone(homePhone);				
				}
				thisAddr.put("Country", addrLines[addrLines.length-2]);
				thisAddr.put("Postal Code", addrLines[addrLines.length-3]);
				thisAddr.put("State", addrLines[addrLines.length-4]);
				thisAddr.put("City", addrLines[addrLines.length-5]);
				for (int i=0; i<addrLines.length-5; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			else if (addrLines.length>=5) {
				thisAddr.put("Country", addrLines[addrLines.length-1]);
				thisAddr.put("Postal Code", addrLines[addrLines.length-2]);
				thisAddr.put("State", addrLines[addrLines.length-3]);
				thisAddr.put("City", addrLines[addrLines.length-4]);
				for (int i=0; i<addrLines.length-4; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			else {
				logger.warn(""+pi+"malformed "+"cornelledunvhomeaddress"+": "+thisPostalAsString+" "+addrLines.length);
				for (int i=0; i<addrLines.length; i++) {
					thisAddr.addAddrLine(addrLines[i]);
					}
				}
			thisAddr.putBoolean("Visible", !attrToBoolean(attrs,"cornelleduhidehomeaddress"));
			thisAddr.putBoolean("Home", true);
			pi.addAddress(thisAddr);
			}
			
		// The misspelled keys "Campus Adress Room" and "Campus Adress Facility Code" are also used
		// by mapPersonInfoToLdapAttributes. Changing the spelling on one side only would break the
		// round trip.
		pi.put("Campus address", attrToStringNoNull(attrs,"cornelleducampusaddress"));
		pi.put("Campus Adress Room", attrToStringNoNull(attrs,"cornelleducampusaddressroom"));
		pi.put("Campus Adress Facility Code", attrToStringNoNull(attrs,"cornelledufacilitycd"));
		
		pi.put("Project", attrToStringNoNull(attrs,"description"));
		pi.put("Directory Nickname", attrToStringNoNull(attrs,"edupersonnickname"));
		pi.putBoolean("Spam filtering out-out", attrToBoolean(attrs,"cornelleduspamoverninetyoptout"));
		
		

		// Reads job slots 1 to 7, skipping any slot whose university title is blank. Slot 1 is
		// marked primary only when it is filled. For example, with slots 1 and 3 filled there are
		// two jobs, and the job from slot 1 is primary.
		for (int j=1; j<=7; j++)
			{
			String univTitle = attrToStringNoNull(attrs,"cornelleduunivtitle"+j);
			if (univTitle.isEmpty()) continue;
			Job thisJob = new Job();
			thisJob.put("Position Title", attrToStringNoNull(attrs,"cornelleduunivtitle"+j));
			thisJob.put("Business Title", attrToStringNoNull(attrs,"cornelleduwrkngtitle"+j));
			thisJob.put("Org Code", attrToStringNoNull(attrs,"cornelledudeptid"+j));
			thisJob.put("Org Name", attrToStringNoNull(attrs,"cornelledudeptname"+j));
			thisJob.put("Job Code", attrToStringNoNull(attrs,"cornelledujobcode"+j));
			thisJob.put("Position ID", attrToStringNoNull(attrs,"cornelledupositionnumber"+j));
			thisJob.setPrimary((j==1));
			pi.addJob(thisJob);
			}
		
		// Multi-valued lists come from attrToListOfStrings, so blank values are dropped and the
		// stored order is kept.
		for (String thisOne : attrToListOfStrings(attrs,"cornelledumaildelivery"))
			pi.addMailDeliveryOption(thisOne);
		
		for (String thisOne : attrToListOfStrings(attrs,"cornelleduentitlements"))
			pi.addCornellEntitlement(thisOne);
		
		for (String thisOne : attrToListOfStrings(attrs,"cornelleduentitlementsoptin"))
			pi.addCornellEntitlementOptin(thisOne);

		// Runs last so that the derived keys above keep their values. Raw attributes whose name
		// matches a key that is already set are skipped.
		mapDsAttributesIntoPersonInfo(attrs, pi);
    	}
    
    /**
     * Copies each attribute under its directory name, unless PersonInfo already has that key.
     * cornelleduPIN and cornelledussn are stored as Attribute objects with the flag true. Any
     * other attribute with at most one non-blank value becomes a trimmed string ("" when empty).
     * With several values, the key gets "" and each value is added as a child:
     * cornelleduaffiliation ["a","b"] gives the key with children a and b.
     */
    public void mapDsAttributesIntoPersonInfo (Attributes attrs, PersonInfo pi) throws Exception
	{
    	NamingEnumeration<String> allAttrs = attrs.getIDs();
    	
    	while (allAttrs.hasMore())
	    {
    		String thisKey = allAttrs.next();
    		if (pi.containsKey(thisKey))
			{
    			logger.warn(this.getClass()+".mapDsAttributesIntoPersonInfo(): wanted to create key ["+thisKey+"] in personInfo, but it already has one. Skipping...");
    			}
    		else {
    			if (thisKey.equals("cornelleduPIN") || thisKey.equals("cornelledussn")) {
    				pi.put(thisKey, new edu.nornedor.cit.idm.data.Attribute(attrToStringNoNull(attrs,thisKey),true)); // keep these as Attribute objects so we don't bother comparing them later (?)
    				}
    			else {
        			String thisValue;
        			List<String> values = attrToListOfStrings(attrs,thisKey);
        			if (values.size() <= 1) {
        				thisValue = attrToStringNoNull(attrs,thisKey);
        				pi.put(thisKey, thisValue);
        				}
        			else {
        				pi.put(thisKey, "");
        				for (String val : values) {
        					pi.getChild(thisKey).add(val);
        					}
        				}
    				}
    			}
	    }
	}
	
	public void writeMailAndRoutingAttrs (String netid, Collection<String> mailDeliveryOptions, Collection<String> externalRouting, String sMail, boolean userDidThisToSelf) throws Exception
		{
		// Joins the routing collection into one comma-separated string with
		// Common.toCommaDelimitedList and writes it through the String overload.
		writeMailAndRoutingAttrs(netid, mailDeliveryOptions, Common.toCommaDelimitedList(externalRouting), sMail, userDidThisToSelf);
		}

	public void writeMailAndRoutingAttrs (String netid, Collection<String> mailDeliveryOptions, String externalRoutingString, String sMail, boolean userDidThisToSelf) throws Exception
		{
	    // Builds REPLACE items for mail, routing and delivery options, and sends them in a single
	    // update to the netid entry. When the user made the change, it also stamps the routing
	    // time and copies the delivery options into the opt-in entitlements, with their own
	    // timestamp.
	    ArrayList<ModificationItem> modItemArrayList  = new ArrayList<ModificationItem>();

	    setSingleValAttr(modItemArrayList, "mail", sMail);
	    setSingleValAttr(modItemArrayList, "mailRoutingAddress", externalRoutingString);	
	    setMultiValAttr(modItemArrayList, "cornelledumaildelivery", mailDeliveryOptions);
	    
	    if (userDidThisToSelf)
	    	{
    		setSingleValAttr(modItemArrayList, "cornelledumailroutingtime", dateToDsDateTimeString(new Date()));
    		setMultiValAttr(modItemArrayList, "cornelleduentitlementsoptin", mailDeliveryOptions);  // email OptIn option
    		setSingleValAttr(modItemArrayList, "cornelleduentitlementsoptintime", dateToDsDateTimeString(new Date()));
	    	}

	    writeModificationsForNetid(modItemArrayList, netid);
		}

	
	public void writeEntitlements (String netid, Collection<String> entitlements) throws Exception
		{
	    // Replaces the whole entitlement list. Blank values are dropped, and an empty collection
	    // gives a REPLACE with no values, which removes the attribute.
	    ArrayList<ModificationItem> modItemArrayList  = new ArrayList<ModificationItem>();

	    setMultiValAttr(modItemArrayList, "cornelleduentitlements", entitlements);
	    writeModificationsForNetid(modItemArrayList, netid);
		}
	
    /**
     * Builds the complete attribute set that a sync wants the entry to have. BasicAttributes(true)
     * ignores case, and put replaces any attribute of the same name. Later puts therefore win, and
     * the clear* calls at the end rely on this to overwrite values set earlier. Attributes left
     * out of the set are handled later by the diff's blanking rules.
     */
    public Attributes mapPersonInfoToLdapAttributes(PersonInfo pi, boolean persistDirTypeInfo)
    	{
    	Attributes attrs = new BasicAttributes(true);
    	
		String netid = pi.getNetid();
		// With no netid, the identity attributes are set to "" instead of being left out, so the
		// diff compares them as blank.
		if ((netid != null)&&!(netid.isEmpty()))
			{
			attrs.put("eduPersonPrincipalName", netid + "@nornedor.edu"); // force cornell.edu so we don't try to write guest.nornedor.edu accidentally
			attrs.put("uid", netid);
			attrs.put("cornelledunetid", netid);
			}
		else
			{
			attrs.put("eduPersonPrincipalName", "");
			attrs.put("uid", "");
			attrs.put("cornelledunetid", "");
			logger.warn(pi + "no netid? is it an applicant or something? blanking out the edupersonprincipalname.");
			}
	    
	    Affiliation affil = pi.getPrimaryAffiliation();
		Affiliation dirType = pi.getDirectoryType();

		// When persistDirTypeInfo is true, the type attributes come from the stored directory
		// type, otherwise from the computed primary affiliation.
		// synchronizeWithoutDemotingDirectoryType sets the flag when the stored type takes
		// precedence.
		Affiliation whichAffilToUseForDirTypeInfo = (persistDirTypeInfo ? dirType : affil);
	    
		// With no affiliation to write, the record status becomes "CS", the type strings are
		// blanked, and the three affiliation attributes are put with no values. The later put of
		// the built affiliation attributes replaces these empty ones.
		if (whichAffilToUseForDirTypeInfo == null)
			{
			// no affiliation: mark the record closed-and-sealed and blank out the type info
			attrs.put("cornelledurecordstatus", "CS");
			attrs.put("cornelledutype", "");
			attrs.put("cornelleduprimaryaffiliation", "");
			attrs.put("edupersonprimaryaffiliation", "");
			attrs.put(new BasicAttribute("cornelleduaffiliation")); // blank it out entirely with no values
			attrs.put(new BasicAttribute("edupersonaffiliation")); // blank it out entirely with no values
			attrs.put(new BasicAttribute("edupersonscopedaffiliation")); // blank it out entirely with no values
			}
		else
			{
			attrs.put("cornelledurecordstatus", ""); // clean it out, otherwise a sealed record would stay sealed
			attrs.put("cornelledutype", whichAffilToUseForDirTypeInfo.getType());
			attrs.put("cornelleduprimaryaffiliation", whichAffilToUseForDirTypeInfo.getCornellEduPrimaryAffiliation());

			String eppa = whichAffilToUseForDirTypeInfo.getEduPersonPrimaryAffiliation();
			// A faculty person gets "faculty" as eduPerson primary affiliation, whatever the
			// chosen affiliation reports.
			if (pi.isFaculty()) {
				eppa = "faculty"; // internal override
				}
			
			attrs.put("edupersonprimaryaffiliation", eppa);
			}
		
		// Employee status "A" is set only for staff-type primaries. When this block does not set
		// it, the diff below may turn a previously stored status into "I".
		if (affil != null) {
			if (affil.isStaffType()) {
				attrs.put("cornelledueestatus", "A");
				}
			if (affil.isStudentType()) {
				attrs.put("cornelleduhidehomeaddress", boolToDsBoolString(true));
				}
				
			}

		Attribute cornellEduAffils = new BasicAttribute("cornelleduaffiliation");
		Attribute eduPersonAffils = new BasicAttribute("edupersonaffiliation");
		Attribute eduPersonScopedAffils = new BasicAttribute("edupersonscopedaffiliation");
		
		// A TreeSet removes duplicate eduPerson affiliations and sorts them, so the written order
		// is stable and the list diff does not see a reordering as a change. For example, faculty
		// plus EPAs ["staff","member","staff"] gives [faculty, member, staff].
		Set<String> lameEpaDeDuplicatorAndSorter = new TreeSet<String>();
		if (pi.isFaculty()) {
			// a primaryEPA of staff will leave the person stripped of faculty in the EPAs.
			// we will stamp an override with faculty if we know they're faculty:
			lameEpaDeDuplicatorAndSorter.add("faculty");
			}
		else if (pi.isAcademic()) {
			lameEpaDeDuplicatorAndSorter.add("staff");
			}
		
		// first get the sticky affiliations' Type into cornelleduaffiliation
		// and their epa's into a set so they don't get duplicated across different affils:
		for (Affiliation thisAffil : pi.getStickyAffiliations()) {
			cornellEduAffils.add(thisAffil.getType());
			
			for (String epa : thisAffil.getEduPersonAffiliations()) {
				lameEpaDeDuplicatorAndSorter.add(epa);
				}
			}
		
		// then the regular affiliations, skipping types already added
		for (Affiliation thisAffil : pi.getAffiliations()) {
			if (!cornellEduAffils.contains(thisAffil.getType())) {
				cornellEduAffils.add(thisAffil.getType());
				}
			
			for (String epa : thisAffil.getEduPersonAffiliations()) {
				lameEpaDeDuplicatorAndSorter.add(epa);
				}
			}
		
		// lameEpaDeDuplicatorAndSorter is now a de-duplicated, sorted set of edupersonaffil strings.
		
		for (String epa : lameEpaDeDuplicatorAndSorter) {
			eduPersonAffils.add(epa);
			eduPersonScopedAffils.add(epa + "@nornedor.edu");
			}

		attrs.put(cornellEduAffils);
		attrs.put(eduPersonAffils);
		attrs.put(eduPersonScopedAffils);
		
		
		// Fills slots 1 to 7 from the ranked non-student jobs, skipping jobs hidden in the
		// directory. For example, [A visible, B hidden, C visible] fills slot 1 with A and slot 2
		// with C. Unfilled slots are left out, and because job attributes are in
		// fieldsWeModifyViaNormalSyncProcesses, the diff blanks any old values in them. A job
		// beyond the seventh visible one is not written.
		List<Job> jobs = pi.getNonStudentJobsInRankedOrder();
		Iterator<Job> jobIt = jobs.iterator();
		for (int i=1; i<8; i++)
			{
			Job thisJob = null;
			boolean foundOne = false;
			while (jobIt.hasNext() && !foundOne)
				{
				thisJob = jobIt.next();
				if (!thisJob.isHiddenInDirectory()) {
					foundOne = true;
					}
				}
			if (foundOne) {
				attrs.put("cornelledudeptid"+i, thisJob.get("Org Code"));
				attrs.put("cornelledudeptname"+i, thisJob.get("Org Name"));
				attrs.put("cornelledueffdt"+i, dateToDsDateString(thisJob.getDate("Effective Date")));
				attrs.put("cornelledujobcode"+i, thisJob.get("Job Code"));
				attrs.put("cornelledupositionnumber"+i, thisJob.get("Position ID"));
				attrs.put("cornelleduunivtitle"+i, thisJob.get("Position Title"));
				attrs.put("cornelleduwrkngtitle"+i, thisJob.get("Business Title"));
				}
			}
			
		// Writes the override title kept by mapResults only when there are no jobs at all and the
		// person is an affiliate or emeritus.
		if (jobs.size() == 0 && (pi.isAffiliate() || pi.isEmeritus())) {
			attrs.put("cornelleduwrkngtitle1", pi.get("Working Title (override)"));
			}
		
		// Each phone writes to every attribute whose flag it has, and a later phone with the same
		// flag overwrites an earlier one. Fax numbers are the exception: they are joined with
		// commas, so fax phones "a" and "b" give "a,b". The fax attribute is always put, as ""
		// when there are none.
		String facsimileTelephoneNumber = "";
		for (PhoneNumber thisPhone : pi.getPhones())
			{
			String ph = thisPhone.getFullNumber();
			if (thisPhone.isHome())
				{
				attrs.put("homePhone", ph);
				}
			if (thisPhone.isLocal())
				{
				attrs.put("cornelledulocalphone", ph);
				}
			
			if (thisPhone.isCampus())
				{
				attrs.put("cornelleducampusphone", ph);
				}
			if (thisPhone.isWork() && !thisPhone.isVisible())
				{
				attrs.put("cornelleduconfidentialworkphone", ph);
				}
			if (thisPhone.isFax()) { // this one is a little bit different... a comma-delimited list
				if (facsimileTelephoneNumber.isEmpty()) {
					facsimileTelephoneNumber = "";
					}
				else {
					facsimileTelephoneNumber += ",";
					}
				facsimileTelephoneNumber += ph;
				}
			if (thisPhone.isPager())
				{
				attrs.put("pager", ph);
				}
			if (thisPhone.isMobile())
				{
				attrs.put("mobile", ph);
				}
			}
		
		attrs.put("facsimileTelephoneNumber", facsimileTelephoneNumber);

		// Missing legal or preferred names become blank Names, so the name attributes are still
		// written, as blanks, instead of failing the sync.
		Name priName = new Name(); // blank name, populate below if possible
		try {
			priName = pi.getLegalName();
		} catch (NotFoundException nfe) {
			// we want to write even if there is no primary name
			logger.warn(pi+"no Primary Name found, primary name fields will be blank");
			}
		
		Name prefName = new Name(); // blank name, populate below if possible
		try {
			prefName = pi.getPreferredName();
		} catch (NotFoundException nfe) {
			// we want to write even if there is no preferred name
			logger.warn(pi+"no Name found, pref name fields will be blank");
			}

		attrs.put("cornelledulegalname", priName.getFullName());

		// cn and displayName both use the preferred full name. The preferred-name parts go into
		// both the display attributes and the cornelledupref* attributes.
		attrs.put("cn", prefName.getFullName());
		attrs.put("displayName", prefName.getFullName());
		
		attrs.put("givenName", prefName.get("First"));
		attrs.put("cornelledumiddlename", prefName.get("Middle"));
		attrs.put("sn", prefName.get("Last"));
		attrs.put("cornelledunamesuffix", prefName.get("Suffix"));
		
		attrs.put("cornelleduprefgivenname", prefName.get("First"));
		attrs.put("cornelleduprefmiddlename", prefName.get("Middle"));
		attrs.put("cornelleduprefsn", prefName.get("Last"));
		attrs.put("cornelleduprefnamesuffix", prefName.get("Suffix"));
		
		attrs.put("cornelleduhidename", boolToDsBoolString(pi.getBoolean("Hide name")));

		attrs.put("cornelleduemplid", pi.getEmplid());
		attrs.put("cornelledunetid", netid);
		attrs.put("uid", netid);
		
		attrs.put("cornelleducampusaddress", pi.get("Campus address"));
		attrs.put("cornelleducampusaddressroom", pi.get("Campus Adress Room"));
		attrs.put("cornelledufacilitycd", pi.get("Campus Adress Facility Code"));
		
		attrs.put("cornelledustustatus", pi.get("Student status"));
		
		// Dates are written as yyyyMMdd through dateToDsDateString, and a null date becomes "".
		attrs.put("cornelledustustatusdt", dateToDsDateString(pi.getDate("Student status date")));

		attrs.put("cornelleduacadcollege", pi.getAcadCollege());
		
		attrs.put("cornelleduferpaelect", boolToDsBoolString(pi.getBoolean("Student suppression flag")));
		
		attrs.put("cornelleduemergencylocalcntctname", pi.get("Local Emergency Contact Name"));
		attrs.put("cornelleduemergencylocalcntctrelation", pi.get("Local Emergency Contact Relation"));
		attrs.put("cornelleduemergencylocalcntctphone", pi.get("Local Emergency Contact Phone Number"));
		
		attrs.put("cornelleduemergencyremotecntctname", pi.get("Remote Emergency Contact Name"));
		attrs.put("cornelleduemergencyremotecntctrelation", pi.get("Remote Emergency Contact Relation"));
		attrs.put("cornelleduemergencyremotecntctphone", pi.get("Remote Emergency Contact Phone Number"));
		
		attrs.put("cornelledumassnotificationtextenabled", pi.get("Emergency mass notification text phone"));
		attrs.put("cornelledumassnotificationvoice", pi.get("Emergency mass notification voice phone"));
		
		attrs.put("homePostalAddress", pi.getHomePostalAddrAsString());
		attrs.put("cornelleduhidehomeaddress", boolToDsBoolString(pi.getBoolean("Hide home address")));
		
		// home address with phone, "!"-delimited
		attrs.put("cornelledunvhomeaddress", pi.getNvHomeAddrAsString());
		
		attrs.put("cornelledulocaladdress", pi.getLocalAddrAsString());
		
		// local address with phone, "!"-delimited
		attrs.put("cornelledunvlocaladdress", pi.getNvLocalAddrAsString());
		
		attrs.put("cornelleduproxy", pi.get("Exception Sponsor's Netid"));
		attrs.put("cornelledurenewaldt", dateToDsDateString(pi.getExceptionRenewalDate()));
		
		attrs.put("mailRoutingAddress", pi.get("Email Routing"));
		attrs.put("mail", pi.get("Email published"));
		attrs.put("mailAlternateAddress", pi.get("Email alternate"));
		attrs.put("cornelleduemailaux", pi.get("Email aux"));
		
		
		attrs.put("cornelleduhidename", boolToDsBoolString(pi.getBoolean("Hide name")));
		attrs.put("cornelleduhidelocaladdress", boolToDsBoolString(pi.getBoolean("Hide local address")));
		attrs.put("cornelleduhidemobile", boolToDsBoolString(pi.getBoolean("Hide mobile")));
		
		attrs.put("labeledUri", pi.get("Labeled URI"));
		attrs.put("cornelleduspamoverninetyoptout", boolToDsBoolString(pi.getBoolean("Spam filtering out-out")));
		attrs.put("description", pi.get("Project"));
		attrs.put("edupersonnickname", pi.get("Directory Nickname"));
		
		attrs.put(stringListToMultiValuedAttribute("cornelledumaildelivery", pi.getMailDeliveryOptions()));
		attrs.put(stringListToMultiValuedAttribute("cornelleduentitlements", pi.getCornellEntitlements()));
		attrs.put(stringListToMultiValuedAttribute("cornelleduentitlementsoptin", pi.getCornellEntitlementsOptin()));

		
		// dates:
		attrs.put("cornelleduactivateddt", dateToDsDateString(pi.getDate("NetID activation date")));
		attrs.put("cornelleduunaffiliateddt", dateToDsDateString(pi.getDate("Unaffiliated date")));
		attrs.put("cornelledumailroutingtime", dateToDsDateTimeString(pi.getDate("Mailrouting date")));
		attrs.put("cornelleduentitlementstime", dateToDsDateTimeString(pi.getDate("Entitlements date")));
		attrs.put("cornelleduentitlementsoptintime", dateToDsDateTimeString(pi.getDate("Entitlements Optin date")));
		

		// only clear out contact info when there is no affiliation or only alumni
		if (affil == null || affil.getType().equals("alumni")) { // ok to clear
			// but don't overwrite what we're trying to preserve for unrecognized
			// or pending-deprovisioning directory types with a whole bunch of blanks.
			
			boolean hasUnrecognizedType = false;
			boolean hasPendingDeprovDirectoryType = false;
			
			if (pi.getDirectoryType() == null) {
				String oldType = pi.get("cornelledutype"); // get it so we can check it against personTypesDb 
				if (oldType != null && !oldType.isEmpty()) {
					hasUnrecognizedType = true;
					logger.warn(""+pi+"existing directory type ["+oldType+"] is not in PersonTypesDB (?); do not blank conact info from directory.");
					}
				}
			else if (!pi.getDirectoryType().isSameAs(affil)) {
				hasPendingDeprovDirectoryType = true;
				}
				
			if (!hasUnrecognizedType && !hasPendingDeprovDirectoryType) {
				clearJobInfo(attrs);
				clearContactInfo(attrs);
				clearStudentInfo(attrs);
				clearSponsoredNetidInfo(attrs);
				}
			}
		
		return (attrs);
    	}

    /**
	 * blanks out job info.
	 * @param hmAttrs
	 */
    private void clearJobInfo (Attributes hmAttrs)
	    {
	    // Blanks all seven job slots and the employee status fields.
	    // newAndOldAttributesToModificationItems then changes a blanked status into "I" when the
	    // entry had one before.
	    for (int i = 1; i<8; i++) {
		hmAttrs.put("cornelledudeptid"+i, "");
		hmAttrs.put("cornelledudeptname"+i, "");
		hmAttrs.put("cornelledueffdt"+i, "");
		hmAttrs.put("cornelledujobcode"+i, "");
		hmAttrs.put("cornelledupositionnumber"+i, "");
		hmAttrs.put("cornelleduunivtitle"+i, "");
		hmAttrs.put("cornelleduwrkngtitle"+i, "");
	    }
	    hmAttrs.put("cornelledueestatus", "");
	    hmAttrs.put("cornelledueestatusdt", "");
	    }
	    
	/**
	 * blanks out contact info.
	 * @param hmAttrs
	 */
    private void clearContactInfo (Attributes hmAttrs)
	    {
	    // Blanks addresses, phones, description and URI, and also the SSN and PIN fields. Those
	    // are in fieldsWeDontModifyViaNormalSyncProcesses, but that set only applies to missing
	    // keys, so the blanks put here are still written.
	    hmAttrs.put("cornelledunvhomeaddress", "");
	    hmAttrs.put("cornelledunvlocaladdress", "");
	    hmAttrs.put("homePostalAddress", "");
	    hmAttrs.put("cornelledulocaladdress", "");
	    hmAttrs.put("cornelleducampusaddress", "");
	    hmAttrs.put("cornelleducampusaddressroom", "");
	    hmAttrs.put("cornelledufacilitycd", "");
	    hmAttrs.put("cornelledulocalphone", "");
	    hmAttrs.put("cornelleducampusphone", "");
	    hmAttrs.put("homePhone", "");
	    hmAttrs.put("facsimileTelephoneNumber", "");
	    hmAttrs.put("pager", "");
	    hmAttrs.put("mobile", "");
	    hmAttrs.put("description", "");
	    hmAttrs.put("labeledUri", "");
	    hmAttrs.put("cornelledussn", "");
	    hmAttrs.put("cornelleduPIN", "");
	    hmAttrs.put("cornelleduPINCreationDt", "");
	    }
    
    /**
	 * blanks out student info.
	 * @param hmAttrs
	 */
	 private void clearStudentInfo (Attributes hmAttrs)
	    {
	    // Blanks student status, its date and the academic college.
	    hmAttrs.put("cornelledustustatus", "");
	    hmAttrs.put("cornelledustustatusdt", "");
	    hmAttrs.put("cornelleduacadcollege", "");
	    }
	    
	/**
	 * blanks out sponsor and renewal date of sponsored netids.
	 * 
	 * @param hmAttrs
	 */
	 private void clearSponsoredNetidInfo (Attributes hmAttrs)
	    {
	    // Blanks the sponsor netid and the renewal date. With the renewal date blank, mapResults
	    // finds no future date and adds no sponsor affiliation on the next read.
	    hmAttrs.put("cornelleduproxy", "");
	    hmAttrs.put("cornelledurenewaldt", "");
	    }
	 
	public void setCornelledurenewaldtAttr (String sNetId, String sRenewalDt) throws Exception
		{
		// The trimmed value must be eight digits: first digit 1 or 2, month tens digit 0 or 1, day
		// tens digit 0 to 3. A value such as "2024-01-31" fails with DateFormatException, and a
		// value that passes is stored trimmed.
		String trimmed = sRenewalDt.trim();
		// regex to validate as date in format YYYYMMDD
		if (!trimmed.matches("^[1-2][0-9]{3}[0-1][0-9][0-3][0-9]$")) {
			throw new DateFormatException("Renewal date should be in format: YYYYMMDD (got: ["+sRenewalDt+"])");
		}
		setSingleAttr(sNetId, "cornelledurenewaldt", trimmed);
		}

	public void setCornelledurenewaldtAttr (String sNetId, Date dRenewalDt) throws Exception
		{
		// A null Date formats to "", which fails the pattern check, so a null renewal date throws
		// DateFormatException instead of clearing the attribute.
		setCornelledurenewaldtAttr(sNetId, dateToDsDateString(dRenewalDt));
		}

	/**
	 * converts a date to a string to be persisted as a directory attribute. most methods
	 * here concerned with directory attributes should use this method or dateToDsDateTimeString()
	 * @param d
	 * @return string suitable for persistence
	 */
	public String dateToDsDateString (Date d) {
		// A null date returns "" instead of throwing, so callers can write the result straight
		// into an attribute to blank it.
		String s = "";
		if (d != null) {
			s = dateFormat.format(d);
			}
		return s;
		}

	/**
	 * converts a date and time to a string to be persisted as a directory attribute. most methods
	 * here concerned with directory attributes should use this method or dateToDsDateString()
	 * @param d
	 * @return string suitable for persistence
	 */
	public String dateToDsDateTimeString (Date d) {
		// Same as dateToDsDateString, with hours, minutes and seconds added, and "" for null.
		String s = "";
		if (d != null) {
			s = dateTimeFormat.format(d);
			}
		return s;
		}
	
	public Date dsDateStringToDate (String dateInStringFormat) {
		// Null or empty input gives null. A string that does not parse as yyyyMMdd is logged and
		// also gives null, so callers cannot tell it apart from a missing date.
		Date d = null;
		if (dateInStringFormat != null && !dateInStringFormat.isEmpty()) {
			try {
				d = dateFormat.parse(dateInStringFormat);
				}
			catch (ParseException pe) {
				logger.warn("failed to parse directory date string ["+dateInStringFormat+"] into a date ... expected format ["+dateFormat.toPattern()+"]; returning null...");
				}
			}
		return d;
	}
	
	/**
	 * returns Y or N
	 * @param b bool that will be converted from true/false to Y/N.
	 * @return Y or N
	 */
	private String boolToDsBoolString (boolean b) {
		// Inverse of attrToBoolean, which accepts "Y" in either case.
		return (b ? "Y" : "N");
		}
	
    public void setCornelleduproxyAttr (String sNetId, String sCornelleduproxy) throws Exception
	{
	// Replaces the sponsor netid on the netid entry with one REPLACE item.
	setSingleAttr(sNetId, "cornelleduproxy", sCornelleduproxy);
	}
    
    public void setMailAttr (String sNetId, String sMail) throws Exception
	{
	// Replaces only the published mail attribute, leaving the routing address as it is.
	setSingleAttr(sNetId, "mail", sMail);
	}

    /**
	 * Sets the type of a directory entry without changing any other information there.
	 * This should only be used in dire or testing situations.
	 * @param sNetId
	 * @param sType
	 * @throws Exception
	 */
    public void setTypeForTestingOnlyDontUseThis(String sNetId, String sType) throws Exception {
    	// Overwrites only cornelledutype, leaving the related affiliation attributes as they are,
    	// unlike writeDirectoryTypeByNetid.
    	setSingleAttr(sNetId, "cornelledutype", sType);
    	}
    
    /**
     * Simply turns on the hide-name flag for someone in the directory.
     * @param sNetId
     * @throws Exception
     */
	public void hideNameByNetid (String sNetId) throws Exception {
		// Sets the hide-name flag to "Y" on the netid entry.
		setSingleAttr(sNetId, "cornelleduhidename", boolToDsBoolString(true));
		}
	
	public void setSingleAttr (String sNetId, String sAttribute, String sValue) throws Exception
	    {
	    // Create the modification attribute
        Attribute attr = new BasicAttribute(sAttribute, sValue);
 
        // Create the modification item
        ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);

        // Create the modification items array
        ModificationItem[] miArray = new ModificationItem[1];
        miArray[0] = mi;

        // Modify the attribute
		String sDn = "uid="+ escapeForDn(sNetId) + "," + baseNetId;
		update(sDn, miArray);
		logger.info("Updated Directory: " + sDn + " : " + sAttribute + "=" + sValue);
	    }
	
	public void setSingleAttr (String sNetId, String sAttribute, Iterable<String> sValues) throws Exception
	    {
	    // Create the modification attribute
        Attribute attr = stringListToMultiValuedAttribute(sAttribute, sValues);
         
        // Create the modification item
        ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);

        // Create the modification items array
        ModificationItem[] miArray = new ModificationItem[1];
        miArray[0] = mi;

        // Modify the attribute
		String sDn = "uid="+ escapeForDn(sNetId) + "," + baseNetId;
		update(sDn, miArray);
		logger.info("Updated Directory: " + sDn + " : " + attr);
	    }

	private void setSingleValAttr(ArrayList<ModificationItem> addToThis, String attribute, String newValue)
		{
		// Trims the value before queuing a REPLACE, so " x " is written as "x". A null value is
		// passed to BasicAttribute as it is.
		if (newValue != null)
			{
			newValue = newValue.trim();
			}
		Attribute attr = new BasicAttribute(attribute, newValue);
        ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
        addToThis.add(mi);
		}

	private void setMultiValAttr(ArrayList<ModificationItem> addToThis, String attribute, Iterable<String> newValues)
		{
		// Queues a REPLACE that holds every non-blank value. With no values left, the REPLACE
		// removes the attribute.
		Attribute attr = stringListToMultiValuedAttribute(attribute, newValues);
		ModificationItem mi = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
		addToThis.add(mi);
		}

	private Attribute stringListToMultiValuedAttribute(String attribute, Iterable<String> newValues) {
		// Drops null and empty strings, but whitespace-only strings are kept because nothing is
		// trimmed here. Values are added in iteration order.
		Attribute attr = new BasicAttribute(attribute);
		for (String val : newValues) {
			if (val != null && !val.isEmpty()) {
				attr.add(val);
				}
			}
		return attr;
		}

	/**
	 * Compares the new attributes with the existing ones and builds the modification items
	 * needed to bring the directory entry in line with the new attributes.
	 * 
	 * Attributes that exist only in the old set are blanked if they belong to the fields
	 * this sync is allowed to modify; all others are left alone.
	 * 
	 * @param newAttrs brand new attrs
	 * @param oldAttrs existing attrs in the directory
	 * @return the modification items to write
	 * @throws NamingException
	 */
	public ModificationItem[] newAndOldAttributesToModificationItems(Attributes newAttrs, Attributes oldAttrs) throws NamingException {
		
		// Collects the REPLACE items needed to turn oldAttrs into newAttrs. newAttrs may be
		// changed in place, because an employee status that has disappeared is rewritten to "I".
		ArrayList<ModificationItem> modItemArrayList  = new ArrayList<ModificationItem>();
		String thisKey;
		List<String> oldValues;
		List<String> newValues;
		
		try {
			// If the new employee status is blank but the entry had one, newAttrs gets "I" instead
			// of a blank. For example, old "A" with new "" writes "I", and the status date is
			// stamped in the loop below.
			String newCornellEduEEStatus = tryToExtractStringValueFromAttributeNoNulls(newAttrs,"cornelledueestatus");
			if (newCornellEduEEStatus.isEmpty()) {
				// if there was an eestatus before and none now, mark it inactive instead of blanking it
				String oldCornellEduEEStatus = tryToExtractStringValueFromAttributeNoNulls(oldAttrs,"cornelledueestatus");
				if (!oldCornellEduEEStatus.isEmpty()) {
					newAttrs.put("cornelledueestatus", "I");
					}
				}
			}
		catch (IllegalArgumentException e) {
			logger.warn("got non-string for string attribute [cornelledueestatus] during directory update: "+e);
			}
		
		// loop over everything in new attrs
		NamingEnumeration<String> attrList = newAttrs.getIDs();
		while (attrList.hasMoreElements())
			{
			thisKey = attrList.next();
			
			try {
				// these only return non-null, non-blank elements
				oldValues = attrToListOfStrings(oldAttrs, thisKey);
				newValues = attrToListOfStrings(newAttrs, thisKey);
				
				boolean needToChange = !(newValues.equals(oldValues));

				if (needToChange) {
					// No new values gives an empty multi-valued REPLACE for known multi-valued
					// fields and a single "" for the rest. One value is written as a single value,
					// and several as a multi-valued REPLACE.
					if (newValues.size() == 0)
					{
						if (multiValuedFields.contains(thisKey)) {
							setMultiValAttr(modItemArrayList, thisKey, new ArrayList<String>());
							}
						else {
							setSingleValAttr(modItemArrayList, thisKey, "");
						}
					}
					else if (newValues.size() == 1) {
						setSingleValAttr(modItemArrayList, thisKey, Common.noNulls(newValues.get(0)));		
					}
					else {
						setMultiValAttr(modItemArrayList, thisKey, newValues);
					}
					
					// various date updates that occur inside loop over newAttrs:
					if (thisKey.equalsIgnoreCase("cornelledurecordstatus")) {
						setSingleValAttr(modItemArrayList, "cornelledurecordstatusdt", dateToDsDateString(new Date()));
					}
					else if (thisKey.equalsIgnoreCase("cornelledueestatus")) {
						setSingleValAttr(modItemArrayList, "cornelledueestatusdt", dateToDsDateString(new Date()));
					}
					else {
						if (thisKey.equalsIgnoreCase("cornelleduferpaelect")) {
							setSingleValAttr(modItemArrayList, "cornelleduferpaelectdt", dateToDsDateString(new Date()));
							}
						}
					}
				}
			catch (IllegalArgumentException e) {
				logger.warn("skipping non-string attribute ["+thisKey+"] during directory update: "+e);
				}
			}

		// blank out attributes in oldAttrs not found in newAttrs, if we are allowed to modify them.
		attrList = oldAttrs.getIDs();
		while (attrList.hasMoreElements())
			{
			thisKey = attrList.next();
			if (newAttrs.get(thisKey) == null)
				{
				if (fieldsWeModifyViaNormalSyncProcesses.contains(thisKey.toLowerCase()))
					{
					try {
						String oldValue = tryToExtractStringValueFromAttributeNoNulls(oldAttrs, thisKey);
						if (!oldValue.isEmpty()) {
							// only blank it if the prior value wasn't already blank
							logger.debug("directory field ["+thisKey+"] wasn't in the PersonInfo, blanking it.");
							setSingleValAttr(modItemArrayList, thisKey,"");
							}
						}
					catch (IllegalArgumentException e) {
						logger.warn("skipping non-string attribute ["+thisKey+"] during directory update. "+e);
						}
					}
				else if (fieldsWeDontModifyViaNormalSyncProcesses.contains(thisKey.toLowerCase()))
					{
					// do nothing if you expect not to write this attr at all
					}
				else
					{
					logger.debug("directory field ["+thisKey+"] wasn't in the PersonInfo, but i'm not supposed to edit it; skipping...");
					}
				}
			}
		
		// An empty array means the entry already matches. writeModificationsForNetid sends nothing
		// in that case.
		ModificationItem[] modItemArray = new ModificationItem[modItemArrayList.size()];
		modItemArray = (ModificationItem[]) modItemArrayList.toArray(modItemArray);
		return (modItemArray);
		}
	
	/**
	 * writes the directory type and the affiliation attributes derived from it.
	 * @param netid
	 * @param newType
	 * @param netidMakingThisRequest
	 * @throws Exception
	 */
	public void writeDirectoryTypeByNetid(String netid, Affiliation newType, String netidMakingThisRequest) throws NotFoundException, Exception {
		
		// Replaces the type, both primary affiliations and the three affiliation attributes with
		// values taken from newType alone. cornelleduaffiliation ends up holding only the new
		// type, so any sticky types stored there are lost.
		ArrayList<ModificationItem> modItemArrayList = new ArrayList<ModificationItem>();
		setSingleValAttr(modItemArrayList, "cornelledutype", newType.getType());
		setSingleValAttr(modItemArrayList, "cornelleduprimaryaffiliation", newType.getCornellEduPrimaryAffiliation());
		setSingleValAttr(modItemArrayList, "edupersonprimaryaffiliation", newType.getEduPersonPrimaryAffiliation());
		// cornelleduaffiliation gets only the directory type, replacing any sticky or other
		// values stored there.
		setMultiValAttr(modItemArrayList, "cornelleduaffiliation", Arrays.asList(newType.getType()));
		setMultiValAttr(modItemArrayList, "edupersonaffiliation", newType.getEduPersonAffiliations());
		
		// The scoped list is the eduPerson affiliation list with the institutional scope suffix
		// added to each value.
		List<String> epsa = new ArrayList<String>();
		for (String epa : newType.getEduPersonAffiliations()) {
			epsa.add(epa+"@nornedor.edu");
			}
		setMultiValAttr(modItemArrayList, "edupersonscopedaffiliation", epsa);
		
		ModificationItem[] modItemArray = new ModificationItem[modItemArrayList.size()];
		modItemArray = (ModificationItem[]) modItemArrayList.toArray(modItemArray);
		
		if (modItemArray.length > 0) {
			writeModificationsForNetid(modItemArray, netid);
			logger.debug(netid+" type changed to ["+newType+"] by "+netidMakingThisRequest);
			}
		}
	
	/**
	 * sets cornelleduactivateddt to the provided date.
	 * 
	 * @param netid
	 * @param dt
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void writeActivatedDtByNetid(String netid, Date dt) throws NotFoundException, Exception {
		// A null date formats to "", so the activation date is blanked.
		setSingleAttr(netid, "cornelleduactivateddt", this.dateToDsDateString(dt));
		}
	
	/**
	 * removes a person from the directory in the Cornell sense, by
	 * blanking out their types/affils and setting cornelledurecordstatus to "CS".
	 * @param netid
	 * @param netidMakingThisRequest
	 * @throws NotFoundException
	 * @throws Exception
	 */
	public void cleanUpRecordByNetid(String netid, String netidMakingThisRequest) throws NotFoundException, Exception {
		
		// Marks the record closed-and-sealed: type and primary affiliations become "", status
		// becomes "CS" with today's date, and the three affiliation attributes are removed with
		// empty REPLACEs. mapResults skips the multi-valued affiliations of a "CS" record, and
		// mapPersonInfoToLdapAttributes writes the same "CS" state when there is no affiliation.
		ArrayList<ModificationItem> modItemArrayList = new ArrayList<ModificationItem>();
		setSingleValAttr(modItemArrayList, "cornelledutype", "");
		setSingleValAttr(modItemArrayList, "cornelleduprimaryaffiliation", "");
		setSingleValAttr(modItemArrayList, "edupersonprimaryaffiliation", "");
		
		setSingleValAttr(modItemArrayList, "cornelledurecordstatus", "CS");
		setSingleValAttr(modItemArrayList, "cornelledurecordstatusdt", this.dateToDsDateString(new Date()));
		
		setMultiValAttr(modItemArrayList, "cornelleduaffiliation", new ArrayList<String>());
		setMultiValAttr(modItemArrayList, "edupersonaffiliation", new ArrayList<String>());
		setMultiValAttr(modItemArrayList, "edupersonscopedaffiliation", new ArrayList<String>());
		
		ModificationItem[] modItemArray = new ModificationItem[modItemArrayList.size()];
		modItemArray = (ModificationItem[]) modItemArrayList.toArray(modItemArray);
		
		if (modItemArray.length > 0) {
			writeModificationsForNetid(modItemArray, netid);
			logger.debug(netid+" cleanup status set by "+netidMakingThisRequest);
			}
	}

	    /**
		 * <p>Synchronize a person in the directory with the new affiliation of an updated PersonInfo object,
		 * creating a skeletal record first if none exists.
		 * <b>This is NOT designed to demote a person if he or she has a better assigned directory type.</b></p>
		 * 
		 * @param pi
		 * @param netidMakingThisRequest
		 * @return true if a new record was created
		 * @throws Exception
		 */
		public boolean synchronizeWithoutDemotingDirectoryType (PersonInfo pi, String netidMakingThisRequest)
			throws Exception
			{
			// Reads the existing entry, or creates a skeletal one and reads it back, so the diff
			// always has old attributes to compare against. The attributes read here are used only
			// for the diff: the stored type comes from pi.getDirectoryType(), so the caller must
			// have filled pi from the directory, for example through lookupByNetid.
			String netid = pi.getNetid();
			Attributes existingInfo = null;
			boolean createdNewRecord = false;
			try
			    {
			    SearchResult sr = lookupByNetidToDirectorySearchResult(netid);
			    existingInfo = sr.getAttributes();
	    		logger.info(pi + "Exists in SunOne directory");
			    }
			catch (NotFoundException nfe)
			    {
			    createSkeletalEntryForNetid(pi, netidMakingThisRequest);
			    logger.info(pi + "Creating skeletal record in SunOne directory");
			    SearchResult sr = lookupByNetidToDirectorySearchResult(netid);
			    existingInfo = sr.getAttributes();
			    createdNewRecord = true;
			    }
			
			Affiliation oldDirectoryType = pi.getDirectoryType();
			Affiliation newPrimaryAffiliation = pi.getPrimaryAffiliation();
			
			boolean oldTypeOverridesNew = false;
			
			// The stored type wins when there is no new primary affiliation or when it takes
			// precedence over the new one. For example, stored "affiliate" with new null keeps
			// "affiliate" instead of writing the "CS" state.
			if (oldDirectoryType != null && (newPrimaryAffiliation == null || oldDirectoryType.takesPrecedenceOver(newPrimaryAffiliation))) {
				oldTypeOverridesNew = true;
				}
				
			// When both the stored type and the new primary are staff types, the new one is
			// applied even if the stored one has higher precedence.
			if (oldTypeOverridesNew && newPrimaryAffiliation != null && newPrimaryAffiliation.isStaffType() && oldDirectoryType.isStaffType()) {
				// both are staff types: let the new one apply
				oldTypeOverridesNew = false;
				}

			// if the incumbent type has higher precedence than the newly calculated primary, don't
			// overwrite anything about type:
			boolean persistDirectoryTypeInfo = false;
			// When the stored type wins, the type attributes are rebuilt from it. Every other
			// attribute is still rebuilt from pi's current data.
			if (oldTypeOverridesNew) {
				logger.info(pi+"Data of record affiliation ["+newPrimaryAffiliation+"] has lower priority than existing directory type [" +
					oldDirectoryType + " / " + oldDirectoryType + " ]; we're letting the old one persist until deprovisioning.");
				persistDirectoryTypeInfo = true;
				}
			else if ((newPrimaryAffiliation == null && oldDirectoryType != null) || (newPrimaryAffiliation != null && !newPrimaryAffiliation.isSameAs(oldDirectoryType))) {
				logger.info(pi+"Type change from ["+oldDirectoryType+"] to ["+newPrimaryAffiliation+"]");
				}
			
			// The map, diff and write steps run in this order. The diff needs the full new set and
			// the attributes read back above.
			Attributes newAttrs = mapPersonInfoToLdapAttributes(pi, persistDirectoryTypeInfo);

			// May change newAttrs (employee status "I") before the items are built.
			ModificationItem[] modItemArray = newAndOldAttributesToModificationItems(newAttrs, existingInfo);
			
			// now write the changes:
			if (modItemArray.length > 0) {
				writeModificationsForNetid(modItemArray, netid);
		    	logger.info(pi + "Updated Directory (" + netid + ") : " + modItemArray.length + " attributes updated by "+netidMakingThisRequest);
		    	}
			
			return createdNewRecord;
			}
		
		/**
		 * takes an array of modificationitem objects and writes them to the directory for a given netid,
		 * whose entry is below baseNetId.
		 * 
		 * @param modItemArray Array of ModificationItem objects to be sent to update().
		 * @param netid
		 * @throws Exception
		 */
		public void writeModificationsForNetid (ModificationItem[] modItemArray, String netid) throws Exception {
			
			// An empty array sends no update at all. The DN is always under baseNetId.
			if (modItemArray.length > 0) {
				String sDn = "uid="+ escapeForDn(netid) + "," + baseNetId;
				update(sDn, modItemArray);
				}
			}
		
		/**
		 * takes a list of modificationitem objects and writes them to the directory for a given netid,
		 * whose entry is below baseNetId.
		 * 
		 * @param modItemArrayList List of ModificationItem objects to be sent to update().
		 * @param netid
		 * @throws Exception
		 */
		public void writeModificationsForNetid (List<ModificationItem> modItemArrayList, String netid) throws Exception {
			// Converts the list to an array and sends it through the array overload, so an empty
			// list also sends nothing.
			ModificationItem[] modItemArray = new ModificationItem[modItemArrayList.size()];
			 modItemArray = (ModificationItem[]) modItemArrayList.toArray(modItemArray);
			writeModificationsForNetid(modItemArray, netid);
			}
		
		/**
		 * synchronizes the person into the directory without demoting the directory type.
		 * @param pi
		 * @param roleToAdd
		 * @param netidMakingThisRequest
		 * @return true if a new record was created
		 * @throws Exception 
		 * @throws NotProvisionableException 
		 * @throws NotFoundException 
		 */
		@Override
		public boolean addRole(PersonInfo pi, Affiliation roleToAdd, String netidMakingThisRequest)
			throws NotFoundException, NotProvisionableException, Exception
			{
			// A null role logs a warning and returns false without touching the directory. Any
			// other role is not inspected: the whole person is synchronized.
			if (roleToAdd == null) {
				logger.warn(this.getClass()+".addRole(): i was invoked with null roleToAdd for: "+pi);
				return false;
				}

			return synchronizeWithoutDemotingDirectoryType(pi, netidMakingThisRequest);
			}
		
		/**
		 * currently just taking a PI and calling deleteEntryNetId() on it.
		 * @param pi
		 * @param roleToBackOut
		 * @throws Exception 
		 */
		@Override
		public void backOutAddRole(PersonInfo pi, Affiliation roleToBackOut, String netidMakingThisRequest)
			throws Exception
			{
			// Deletes the entire netid entry whatever role is given. roleToBackOut and
			// netidMakingThisRequest are not used.
			deleteEntryNetId(pi.getNetid());
			logger.info(pi + "Backed out from SunOne directory");
			}
	    }
