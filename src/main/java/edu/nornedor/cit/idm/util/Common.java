package edu.nornedor.cit.idm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Some common static values used in the IDM system. Also some commonly used
 * static methods. Placing them in one place helps to ensure that any changes
 * will be to one consistent implementation.
 */
public class Common
	{

	/**
	 * Keys for Properties.getKey() values
	 */
	public static final String KEY_CONFIG = "config";
	public static final String KEY_DEBUG = "debug";

	//Whether to use mocks instead of actual connections
	public static final String KEY_USEMOCKS = "build.with.mock.servers";

    //Workday environment properties
    public static final String KEY_WD_DOMAIN = "wd.domain";
    public static final String KEY_WD_TENANT = "wd.tenant";    
    public static final String KEY_WD_USERNAME = "wd.username";
    public static final String KEY_WD_PASSWORD = "wd.password";
	public static final String KEY_WD_API_VERSION = "wd.api_version";

	//Workday web service endpoints
    public static final String KEY_WD_WORKERDATA_ENDPOINT = "wd.workerdata.endpoint_soap";
    public static final String KEY_WD_HR_ENDPOINT = "wd.hr.endpoint_soap";
    public static final String KEY_WD_SUPERVISORYORG_ENDPOINT = "wd.supervisoryorg.endpoint_soap";
    public static final String KEY_WD_WORKERDATACHANGES_ENDPOINT = "wd.workerdata_changes.endpoint_soap";
    public static final String KEY_WD_WORKEREMPLIDCHANGES_ENDPOINT = "wd.emplid_changes.endpoint_soap";
	
	//IDM Information
	public static final String KEY_IDMGT_URL = "IdmgtUrl";
	public static final String KEY_IDMGT_PRINCIPAL = "IdmgtPrincipal";
	public static final String KEY_IDMGT_CREDENTIAL = "IdmgtCredential";

	//Workday org info
	public static final String KEY_DEPTTREE_URL = "DepttreetblUrl";
	public static final String KEY_DEPTTREE_PRINCIPAL = "DepttreetblPrincipal";
	public static final String KEY_DEPTTREE_CREDENTIAL = "DepttreetblCredential";

    //LDAP information
    public static final String KEY_LDAPURL = "LdapURL";
    public static final String KEY_LDAPPRINCIPAL = "LdapPrincipal";
    public static final String KEY_LDAPCREDENTIAL = "LdapCredential";

    //Active Directory information
    public static final String KEY_ADURL = "ADURL";
    public static final String KEY_ADPRINCIPAL = "ADPrincipal";
    public static final String KEY_ADCREDENTIAL = "ADCredential";

    //Google information
    public static final String KEY_GOOGLE_SERVICE = "google.service";
    public static final String KEY_GOOGLE_ADMIN_ID = "google.adminid";
    public static final String KEY_GOOGLE_ADMIN_PWD = "google.adminpwd";
    public static final String KEY_GOOGLE_DOMAIN = "google.domain";
    public static final String KEY_GOOGLE_VERSION = "google.version";
    public static final String KEY_GOOGLE_URL = "google.url";

    //CNAME servers
    public static final String KEY_CNAME_SERVER = "cname.server";
    public static final String KEY_CNAME_PORT = "cname.port";
    
    //miscellaneous things
    public static final String KEY_NOTIFICATION_EMAIL = "NotificationEmail";
    
    //Kerberos information
    public static final String KEY_KERBEROS_SCRIPTS_DIR = "kerberos.scripts.dir";
    public static final String KEY_KERBEROS_GETPRINC_SCRIPT = "kerberos.getprinc.script";
    public static final String KEY_KERBEROS_CREATEPRINC_SCRIPT = "kerberos.createprinc.script";

    //Domain related information 
    public static final String KEY_CORNELL_MAIL_SUFFIX = "cornell.mail.suffix";
    public static final String KEY_CORNELL_MAILENABLED_SUFFIX = "cornell.mailenabled.suffix";
    public static final String KEY_CORNELL_MAILROUTING_SUFFIX = "cornell.mailrouting.suffix";
    
    //Admin email
    public static final String KEY_ADMIN_EMAIL = "admin.email";
    
    public static final String KEY_APPCODE = "idm.appcode";
    
    public static final String KEY_HR_MAILTO_UNCONTACTABLE_EMPLOYEE = "idm.hr_mailto_on_uncontactable_employee";
    public static final String KEY_HR_MAILTO_CC_NEW_HIRE = "idm.hr_mailto_cc_new_hire_emails";
     
    //Determines if all Workday errors should be ignored or not during provisioning
    public static final String KEY_IGNORE_WORKDAY_ERRORS_DURING_NETID_PROV = "idm.prov.ignore_workday_errors_during_netid_prov";
    
    //HR onboarding mailbox
    public static final String KEY_HR_ONBOARDING_EMAIL = "idm.hr_onboarding_email";
    
    //Encryption / Postal file related
    public static final String KEY_ENCRYPTED_POSTAL_FILE_MAILTO = "idm.encyrypted_postal_file_mailto";
    public static final String KEY_DISABLE_SHIB_NETIDAC_PROV = "idm.student_prov.disable_shib_prov";
    public static final String KEY_ENCRYPTION_PASSWORD = "encryption.password";
    
    //Directory for monitoring
    public static final String KEY_MONITOR_DIRECTORY = "monitor.directory";

    //Applies to operations where IDM searches for external data (PeopleSoft/Workday). 
    //Refers to the data_of_record_lookup table.
    public static final String KEY_MAINTAIN_LOCAL_CACHE_OF_EXTERNAL_DATA = "idm.data_of_record_lookup.maintain_local_cache";
    
    //CMail domain to use when creating cmail mailboxes
    public static final String KEY_CMAIL_DOMAIN = "cmail_domain";

	/**
	 * Log names used for Log4j logging by IDM.
	 */
	public static final String LOGNAME_LOG = "LOG";
	public static final String LOGNAME_TIMER = "TIMER";
	public static final String LOGNAME_HISTORY = "HISTORY";
	public static final String LOGNAME_BATCH = "BATCH";

	/**
	 * The application field.
	 */
	public static final String	APPLICATION_PS_FEED				= "PS";
	public static final String	APPLICATION_DIR_FEED			= "DF";
	public static final String	APPLICATION_DIR_UPDATE			= "DU";
	public static final String	APPLICATION_AD					= "AD";
	public static final String	APPLICATION_AD_UPDATE			= "AU";
	public static final String	APPLICATION_EXCHANGE_PERMIT		= "EP";
	public static final String	APPLICATION_BUILD_HRTREE_FEED	= "TR";
	public static final String	APPLICATION_REFERENCE_GROUPS_FEED		= "RG";
	public static final String	APPLICATION_VER_REFERENCE_GROUPS_FEED	= "VR";
	public static final String	APPLICATION_REFERENCE_GROUPS_ALUM_FEED	= "AG";
	public static final String	APPLICATION_REFERENCE_GROUPS_UGRAD_FEED	= "UG";
	public static final String	APPLICATION_REFERENCE_GROUPS_GRAD_FEED	= "GG";
	public static final String	APPLICATION_GROUPACCOUNTS_FEED			= "GA";
	public static final String	APPLICATION_DEPT_WEB_TREE_PAGE			= "WT";

	/**
	 * Known directory/source dmain_cdNs
	 */
	public static final String	SOURCE_PS = "P";
	public static final String	SOURCE_PS_DROPPED = "1";
	public static final String	SOURCE_WD = "W";
	public static final String	SOURCE_IDM_OVERRIDE = "O";
	public static final String	SOURCE_DIR = "D";
	public static final String	SOURCE_DIR_DROPPED	= "2";
	public static final String	SOURCE_EXCEPTIONS	= "E";

	/**
	 * ebs/peoplesoft affiliation codes
	 */
	public static final String	TYPE_STUDENT				= "student";
	public static final String	TYPE_AFFILIATE				= "affiliate";
	public static final String	AFFILIATE_ALUMNI_MAG		= "affiliate - Cornell Alumni Magazine";
	public static final String	TYPE_EXCEPTION				= "exception";
	public static final String	TYPE_EXCEPTION_WITH_SPONSOR	= "exception - w/sponsor";
	public static final String  TYPE_ALUMNI                 = "alumni";
	public static final String  TYPE_FORMER_POSTDOC         = "former postdoc";
	public static final String  TYPE_ASSOCIATE              = "associate";
	public static final String	TYPE_ACADEMIC				= "academic";
	public static final String	TYPE_EMERITUS				= "emeritus";
	public static final String	TYPE_FACULTY				= "faculty";
	public static final String 	TYPE_RETIRED_FACULTY		= "retired faculty";
	public static final String	TYPE_RETIREE				= "retiree";
	public static final String	TYPE_STAFF					= "staff";
	public static final String	TYPE_TEMPORARY				= "temporary";

	/**
	 * Matched after lowercasing the input, so entries must stay lowercase. Includes retirees;
	 * TYPES_ACTIVE_EMPLOYEE is the same set without TYPE_RETIREE.
	 */
	public static final String[] TYPES_EMPLOYEE = {
		TYPE_ACADEMIC,
		TYPE_EMERITUS,
		TYPE_FACULTY,
		TYPE_STAFF,
		TYPE_TEMPORARY,
		TYPE_RETIREE,
		TYPE_RETIRED_FACULTY
		};

	public static final String[] TYPES_ACTIVE_EMPLOYEE = {
		TYPE_ACADEMIC,
		TYPE_EMERITUS,
		TYPE_FACULTY,
		TYPE_STAFF,
		TYPE_TEMPORARY,
		TYPE_RETIRED_FACULTY
	};

	public static final String	SPECIAL						= "special";
	public static final String	ELIST                       = "emaillist";

	/**
	 * Allowed values of state (mark as unusable) field
	 */
	public static final String	STATE_ACTIVE	= "A";
	public static final String	STATE_INACTIVE	= "I";
 	public static final String	STATE_DISABLE	= "D";
 	public static final String	STATE_REMOVE    = "R";

	/**
	 * Constants for the action field
	 */
	public static final String	ACTION_ADD 		= "A";
	public static final String	ACTION_MODIFY	= "M";
	public static final String	ACTION_DEPROVISION	= "D";

	/**
	 * Constants for the PS feed action
	 */
	public static final String	PSFEED_INSERT	= "I";
	public static final String	PSFEED_UPDATE	= "U";
	public static final String	PSFEED_DELETE	= "D";

	/**
	 * Constants for the exchange_state field
	 */
	public static final String EXCHANGE_STATE_NOTMAILENABLED = "NO";
	public static final String EXCHANGE_STATE_MAILENABLED    = "ME";
	public static final String EXCHANGE_STATE_MAILBOX        = "MB";
   
	/** Service transfer entitlements */
	public static final String ENTITLEMENT_CMAIL          = "cmail";
	public static final String ENTITLEMENT_EXCHANGE       = "exchange";
	public static final String ENTITLEMENT_LYNC           = "lync";
	public static final String ENTITLEMENT_MAILFORWARDING = "mailforwarding";
	public static final String ENTITLEMENT_SHAREPOINT     = "sharepoint";

	/** ad groups */
	public static final String DENY_ADFS_GROUP = "CIT-IDM-DeprovisionStaging";

	/** Types of mail */
	public static final String	MAIL_EXCHANGE = "exchange";
	public static final String	MAIL_CMAIL = "cmail";
	public static final String MAIL_FORWARDING = "mailforwarding";
	public static final String MAIL_PROTOCOL = "smtp";
	
	/** Types of person */
	public static final String PERSONTYPE_EMPLOYEE = "E";
	public static final String PERSONTYPE_STUDENT  = "S";

	/**
	 * idm_proxy_address  proxyAddress types
	 */
	public static final String	PROXYADDRESS_TYPE_NETID = "N";
	public static final String	PROXYADDRESS_TYPE_COEA = "C";

	/**
	 * "Special" return codes used when no string value is returned.
	 * These are internal values -- they are not to/from DB or external systems.
	 */
	public static final int RETC_NOTFOUND = 20000;
	public static final int RETC_MULTIPLE = 20002;

	/**
	 * Used in messaging to indicate level of status or error condition.
	 */
	public static final int ERRLEVEL_SUCCESS  = 0;
	public static final int ERRLEVEL_NOTFOUND = 1;
	public static final int ERRLEVEL_INFO     = 2;
	public static final int ERRLEVEL_WARN     = 3;
	public static final int ERRLEVEL_ERROR    = 4;

    public static final String HRTREE_ROOT = "cuniv";

	/**
	 * Indexed by the ERRLEVEL_* values 0 to 4, so the order must stay in step with those
	 * constants.
	 */
	public static final String [] ERRMESSAGE = { "Success", "Not Found", "Info", "Warning", "Error" };

	public static final String TIMESTAMP_FORMAT           = "yyyyMMdd HH:mm:ss";
	public static final String JOBCONTROL_TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss";
	public static final String DIRECTORY_IN_TIMESTAMP_FORMAT  = "yyyyMMddHHmmss";
	static public final SimpleDateFormat DIRECTORY_IN_TIME_FORMATTER = new SimpleDateFormat(DIRECTORY_IN_TIMESTAMP_FORMAT);
	public static final String DIRECTORY_OUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss'Z'";
	static public final SimpleDateFormat DIRECTORY_OUT_TIME_FORMATTER = new SimpleDateFormat(DIRECTORY_OUT_TIMESTAMP_FORMAT);
	static {
		// Both shared formatters read and write in GMT, so directory timestamps do not depend on
		// the server's zone. The literal 'Z' in the out format is correct only because of this
		// setting.
		DIRECTORY_IN_TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
		DIRECTORY_OUT_TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static final String DB_TIMESTAMP_FMT           = "yyyy/MM/dd:HH:mm:ss";

	public static final String YYYYMMDD_FORMAT            = "yyyyMMdd";

	//Student status from PeopleSoft
	public static final String STUDENT_STATUS_ACTIVE      = "AC";
	public static final String STUDENT_STATUS_ADMITTED    = "AD";
	public static final String STUDENT_STATUS_LEAVE       = "LA";


	//Student statuses considered active, including leave of absence
	public static final String [] ACTIVE_STUDENT_STATUS_CODES = { STUDENT_STATUS_ACTIVE, STUDENT_STATUS_ADMITTED, STUDENT_STATUS_LEAVE };


	//Job status codes from Workday (via PeopleSoft)
	public static final String EMPL_STATUS_ACTIVE        = "A";
	public static final String EMPL_STATUS_LEAVE         = "L";
	public static final String EMPL_STATUS_LAYOFF        = "S";
	public static final String EMPL_STATUS_RETIRED       = "R";
	public static final String EMPL_STATUS_PAIDLEAVE     = "P";
	public static final String EMPL_STATUS_DECEASED      = "D";
	public static final String EMPL_STATUS_TERMINATED    = "T"; //Not a valid PeopleSoft job status, used internally

	/**
	 * Together with INACTIVE_JOBSTATUS_CODES this covers every EMPL_STATUS_* value exactly once. A
	 * new status needs to go in one of the two lists.
	 */
	public static final String[] ACTIVE_JOBSTATUS_CODES = { EMPL_STATUS_ACTIVE, EMPL_STATUS_LEAVE, EMPL_STATUS_LAYOFF, EMPL_STATUS_RETIRED, EMPL_STATUS_PAIDLEAVE };
	public static final String[] INACTIVE_JOBSTATUS_CODES = { EMPL_STATUS_DECEASED, EMPL_STATUS_TERMINATED };


	/**
	 * Same strings as EXCHANGE_STATE_NOTMAILENABLED and EXCHANGE_STATE_MAILENABLED.
	 */
	public static final String MAIL_ENABLE_FALSE = "NO";
	public static final String MAIL_ENABLE_TRUE  = "ME";

	/** Private constructor, this is a static class */
	private Common() {}

	/**
	 * Determine if test is a staff type or not.
	 * @param t string to test
	 */
	public static boolean isStaffType(String t)
	{
		// Lowercases before the exact match, so TYPES_EMPLOYEE entries must stay lowercase. A null
		// t throws NullPointerException, unlike isAlumniType and the other prefix checks, which
		// return false.
		return isIn(t.toLowerCase(), TYPES_EMPLOYEE);
	}

	/**
	 * Determine if test is an employee type or not.
	 * @param t string to test
	 */
	public static boolean isEmployeeType(String t)
	{
		return isIn(t.toLowerCase(), TYPES_EMPLOYEE);
	}
	
	public static boolean isActiveEmployeeType(String t)
	{
		// Same test as isEmployeeType, except that TYPES_ACTIVE_EMPLOYEE leaves out "retiree".
		return isIn(t.toLowerCase(), TYPES_ACTIVE_EMPLOYEE);
	}

	/**
	 * Determine if test is an alumni type or not.
	 * @param t string to test
	 */
	public static boolean isAlumniType(String t)
	{
		if (t == null)
			return false;
		// Case-insensitive prefix match, so any value starting with "alumni" counts.
		return t.toLowerCase().startsWith("alumni");
	}

	/**
	 * Determine if test is an affilate type or not.
	 * @param t string to test
	 */
	public static boolean isAffilateType(String t)
	{
		if (t == null)
			return false;
		// Prefix match, so AFFILIATE_ALUMNI_MAG counts as an affiliate type too.
		return t.toLowerCase().startsWith("affiliate");
	}

	/**
	 * Determine if test is a student type or not.
	 * @param t string to test
	 */
	public static boolean isStudentType(String t)
	{
		if (t == null)
			return false;		
		return t.toLowerCase().startsWith("student");
	}

	/**
	 * Determine if Student Status is Active or not.
	 * @param status string to test 
	 */
	public static boolean isActiveStudentStatus(String status)
	{
		// Trims but does not change case, so "ac" is not an active status. A null status throws
		// NullPointerException.
		return isIn(status.trim(), ACTIVE_STUDENT_STATUS_CODES);
	}

	/**
	 * Return parts as String array.
	 * @param al List of String
	 */
	public static String [] listToStringArray(List<String> al)
	{
		String [] ret = null;
		// A null list gives an empty array, never null.
		if (al != null)
		{
			ret = new String[al.size()];
			int i=0;
			for (Iterator<String> it = al.listIterator(); it.hasNext(); i++)
			{
				ret[i] = it.next();
			}
		}
		else
			ret = new String[0];
		return ret;
	}

	/**
	 * Concatenate list elements into one string
	 * @param al List of String
	 */
	public static String listToString(List<String> al)
	{
		String ret = "";
		// A null list gives "".
		if (al != null)
		{
			StringBuffer sb = new StringBuffer(128);
			for (Iterator<String> it = al.iterator(); it.hasNext(); )
			{
				// The separator test looks at the buffer, not the position. Leading empty elements
				// add no space while later ones do, so "", "a", "", "b" becomes "a  b".
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(it.next());
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Concatenate array elements into one string with spaces.
	 * @param array String[]
	 */
	public static String arrayToString(String [] array)
	{
		String ret = "";
		if (array != null)
		{
			StringBuffer sb = new StringBuffer(128);
			for (int i=0; i < array.length; i++)
			{
				if (sb.length() >  0)
					sb.append(" ");
				sb.append(array[i]);
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * De-duplicate the elements in the list, dropping empty strings
	 * @param in ArrayList of Strings
	 */
	public static ArrayList<String> dedup(ArrayList<String> in)
	{
		ArrayList<String> ret = new ArrayList<String>();
		for (Iterator<String> it = in.iterator(); it.hasNext(); )
		{
			String value = it.next();
			// Keeps the first occurrence of each value in input order, dropping empty strings. The
			// contains check makes this quadratic in the list size. A null element throws
			// NullPointerException.
			if (value.length() > 0 && ret.contains(value) == false)
				ret.add(value);
		}
		return ret;
	}

	public static String toCommaDelimitedList(Iterable<String> list)
	{
		return toDelimitedList(list, ",");
	}

	public static String toDelimitedList(Iterable<String> list, String delimiter)
	{
		StringBuffer aggregater = new StringBuffer("");
		for (String thisOne : list)
		{
			// Same buffer-length test as listToString. Elements that trim to empty at the start
			// leave no delimiter, while later ones leave an empty field, so " ", "a", " ", "b"
			// becomes "a,,b". A null element throws NullPointerException.
			if (aggregater.length() > 0)
			{
				aggregater.append(delimiter);
			}
			aggregater.append(thisOne.trim());
		}
		return aggregater.toString();
	}

	public static boolean areListsEqual(List<String> list1, List<String> list2)
	{
		boolean same = true;
		if (list1.size() != list2.size())
		{
			same = false;
		}
		else
		{
			// Containment is checked both ways after the size check. Order is ignored and
			// multiplicity is not compared: "a","a","b" and "a","b","b" count as equal.
			if (list1.containsAll(list2) == false)
			{
				same = false;
			}
			else
			{
				if (list2.containsAll(list1) == false)
				{
					same = false;
				}
			}
		}
		return same;
	}



	/**
	 * Check a string for null and handle it. If there is no data just return ""
	 * (empty).
	 * @param s String to check
	 */
	public static String noNulls(String s)
	{
		String ret = null;
		// Non-null input is trimmed as well, so callers get "" for both null and blank strings.
		if (s == null) ret = ""; else ret = s.trim();
		return ret;
	}

	/**
	 * Truncate a string to a specified max length, similar to substring(), however this is non-intrusive
	 * if the string is already <= max length.
	 * @param s String to truncate
	 * @param max max length to allow, if negative or zero zero length string is returned.
    */
    public static String truncateString(String s, int max)
	{
		if(s == null || max < 0)
			return "";
		// A string already within max comes back as the same object. Null input or a negative max
		// gives "", and max 0 gives "" through substring. "something" with 4 gives "some", and
		// with 12 it is unchanged.
		if (s.length() <= max)
			return s;
		else
		{
			if (max > s.length())
				max = s.length();
			return s.substring(0,max);
		}
	}

	/**
	 * IsIn -- check if string is in array of strings (does exact match)
	 *
	 * @param s the string to check for
	 * @param sa the array of Strings to check against
	 *
	 * returns true if s is found in the array, false otherwise
	 */
	public static boolean isIn(String s, String [] sa)
	{
		boolean found = false;
		// Only s is trimmed. Array entries are compared as they stand and case-sensitively. A null
		// s throws NullPointerException.
		String work = s.trim();
		for (int i=0; i < sa.length; i++)
		{
			if (work.equals(sa[i]))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * startsWithIgnoreCase -- comparison method that is similar to String.startsWith but ignores case using regionMatches
	 *
	 * @param str String value to be checked
	 * @param prefix String value that will be checked within str, ignoring case
	 *
	 * returns true if str starts with prefix, ignoring the case of both, false otherwise
	 */
	public static boolean startsWithIgnoreCase(String str, String prefix)
	{
		
		//handle nulls
		if (str == null || prefix == null)
		{
			// Two nulls count as a match; one null alone does not. An empty prefix matches any
			// non-null str.
			if (str == null && prefix == null)
				return true;
			else
				return false; 
		}
		
		//don't check if the string being checked is shorter than the string being looked for
		if (prefix.length() > str.length())
		{
			return false;
		}
		else 
		{
			//test the strings
			return str.regionMatches(true, 0, prefix, 0, prefix.length());
		}	
	}

	/**
	 * Check a date string to see that it is a legal date and return a flag.
	 * @param date date string in YYYYMMDD format
	 */
	public static boolean isValidDate(String date)
	{
		if (date == null)
			return false;

		// A fresh formatter per call means no SimpleDateFormat parse state is shared between
		// callers.
		SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
		Date testDate = null;
		try
		{
			testDate = sdf.parse(date);
		}
		catch (ParseException e)
		{
			return false;
		}
		// Formatting the parsed date back and comparing it with the input rejects what lenient
		// parsing accepts. A 30th of February rolls over into March and formats differently.
		// Characters after the eight digits are ignored by parse but make the strings differ.
		if (!sdf.format(testDate).equals(date))
		{
			return false;
		}
		return true;
	}

	/**
	 * Check a date string to see if it represents a valid date, and is within 3 years from today .
	 * @param date date string in YYYYMMDD format
	 */
	public static boolean isDateWithin3Years(String date)
	{
		if (date == null)
			return false;

		SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
		Date inputDate = null;
		try
		{
			inputDate = sdf.parse(date);
		}
		catch (ParseException e)
		{
			return false;
		}
		// Same round-trip check as isValidDate(String), so only exact, real yyyyMMdd dates reach
		// the range test.
		if (!sdf.format(inputDate).equals(date))
		{
			return false;
		}

		// date is valid
		// return a flag indicating if it's within the last three years

		Date oldDate = new Date();
		oldDate.setYear(oldDate.getYear() - 3); //deprecated, but still works
		// The input is midnight local time and the cutoff keeps the current time of day. So the
		// day exactly three years back fails and the day after it passes. There is no upper bound:
		// any future date returns true.
		if (inputDate.after(oldDate))
			return true;
		else
			return false;
	}

	/**
	 * Check whether a date is within 1 year from today.
	 * @param inputDate the date to check
	 */
	public static boolean isDateWithin1Year(Date inputDate)
	{
		//return a flag indicating if it's within the last year

		Date oldDate = new Date();
		oldDate.setYear(oldDate.getYear() - 1); //deprecated, but still works
		// A null inputDate throws NullPointerException instead of returning false. Future dates
		// return true.
		if (inputDate.after(oldDate))
			return true;
		else
			return false;
	}

	/**
	 * Check a date string to see if it represents a valid date, and is within the last 30 days from today .
	 * @param date date string in YYYYMMDD format
	 */
	public static boolean isDateWithin30Days(String date)
	{
		if (date == null)
			return false;

		SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
		Date inputDate = null;
		try
		{
			inputDate = sdf.parse(date);
		}
		catch (ParseException e)
		{
			return false;
		}
		if (!sdf.format(inputDate).equals(date))
		{
			return false;
		}

		// date is valid
		// return a flag indicating if it's within the last 30 days
		
        Date oldDate = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(oldDate);
        cal.add(Calendar.DAY_OF_MONTH, -30);
        oldDate = cal.getTime();
        
		// The cutoff is now minus 30 calendar days, keeping the current time of day. Future dates
		// also return true.
		if (inputDate.after(oldDate))
			return true;
		else
			return false;
	}

	/**
	 * Check a date given as separate year, month and day parts.
	 * @param year String four digit yyyy format
	 * @param month String two digit mm format
	 * @param day String two digit dd format
	 */
	public static boolean isValidDate(String year, String month, String day)
	{
		// Each part is trimmed and must then be exactly four, two and two characters long. A
		// one-digit month such as "1" fails before any parsing.
		if (year == null || year.trim().length() != 4 ||
			month == null || month.trim().length() != 2 ||
			day == null || day.trim().length() != 2)
		{
			return false;
		}
		String date = year.trim() + month.trim() + day.trim();

		SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
		Date testDate = null;
		try
		{
			testDate = sdf.parse(date);
		}
		catch (ParseException e)
		{
			return false;
		}
		// The round trip, as in isValidDate(String), rejects days that roll over into the next
		// month.
		if (!sdf.format(testDate).equals(date))
		{
			return false;
		}
		return true;
	}

	/**
	 * Is the date valid and not before now?
	 * @param date String format yyyyMMdd
	 */
	public static boolean isCurrentDate(String date)
	{
		if (date == null || date.trim().length() == 0)
			return false;

		SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
		Date testDate = null;
		try
		{
			testDate = sdf.parse(date);
		}
		catch (ParseException e)
		{
			return false;
		}

		if (!sdf.format(testDate).equals(date))
		{
			return false;
		}

		if (testDate.before(new Date()) == true)
		{
			return false;
		}
		return true;
	}

	/**
	 * Is the date in the current date range (i.e. not before now)
	 * @param date
	 */
	public static boolean isCurrentDate(Date date)
	{
		if (date == null) return false;
		if (date.before(new Date()) == true)
		{
			return false;
		}
		return true;
	}

	/**
	 * The opposite of isCurrentDate().
	 *
	 * isPastDate === !isCurrentDate
	 *
	 * @param date
	 */
	public static boolean isPastDate(Date date)
	{
		// A null date returns false here, as in isCurrentDate. An instant equal to now counts as
		// both current and past.
		if (date == null) return false;
		if (date.after(new Date()) == true)
		{
			return false;
		}
		return true;
	}

	/**
	 * Return whether the date is in the future.
	 *
	 * @param date the date to check
	 */
	public static boolean isFutureDate(Date date)
	{
		if (date == null) return false;
		// For non-null dates this is exactly the negation of isPastDate.
		if (date.after(new Date()) == true)
		{
			return true;
		}
		return false;
	}

	/**
	 * Strip off some Oracle prefix suff
	 */
	public static String oracleMessage(String msg)
	{
		String ret = msg;
		// Only messages that begin with "ORA-" and contain a colon are changed. The +2 skips the
		// colon and the space after it. Any later "ORA-" part is cut along with the one character
		// before it, so "ORA-20001: Bad value\nORA-06512: at line 5" becomes "Bad value". A null
		// msg throws NullPointerException.
		if (ret.startsWith("ORA-") && ret.indexOf(":") > 0)
		{
			ret = ret.substring(ret.indexOf(":") + 2);
			if (ret.indexOf("ORA-") > 0)
			{
				ret = ret.substring(0, ret.indexOf("ORA-") -1 );
			}
		}
		return ret;
	}

	/**
	 * Return a string with single quotes escaped.
	 * @param s String to check
	 */
	public static String escapeDBQuotes(String s)
	{
		return Escaper.escapeDBQuotes(s);
	}

	/**
	 * Return a string with all quotes removed.
	 * @param s String to check
	 */
	public static String noQuotes(String s)
	{
		return Escaper.noQuotes(s);
	}

    /**
     * Pads a String (to the right) where the strings length is less than the size.
     * 
     * @param s the string to pad
     * @param n - target length of the string
     * @param c the padding character
     */
    public static String padString(String s, int n, char c) {
    	return padString(s, n, c, false);
    }
    
    public static String padString(String s, int n) {
    	return padString(s, n, ' ', false);
    }


    public static String padString(String s, int n, char c, boolean paddingLeft) {

            StringBuffer str = new StringBuffer(s);
            int strLength = str.length();
            // A string already n long or longer comes back unchanged and is never truncated. The
            // loop adds n minus length characters on the chosen side: "ab" padded to 5 with '0' on
            // the left gives "000ab". A null s throws NullPointerException.
            if (n > 0 && n > strLength) {
                for (int i = 0; i <= n; i++){
                	if (paddingLeft) {
                        if (i < (n - strLength)) {
                            str.insert(0, c);
                        }
                	} else {
	                    if (i > strLength) {
	                        str.append(c);
	                    }
                	}	
                }
            }
            return str.toString();
     }

	/**
	 * Parse a String into its individual parts using a delimiter and return the parts in an List.
	 * @param s String to parse
	 * @param delimiter String to use as delimiter, maybe more than one char long
	 */
	public static List<String> parseDelimitedStringToList(String s, String delimiter)
	{
		ArrayList<String> al = new ArrayList<String>();
		//delimiter can be > 1 char, so this does not look a single char at a time like parseTokens()
		int start = 0;
		int end = s.length();
		int increment = Math.max(delimiter.length(), 1);
		// Each match adds the text since the previous delimiter, trimmed, and the next search
		// starts just past the whole delimiter, which may be several characters long. For
		// "dadbdcddedf" split on "d" the result is "", "a", "b", "c", "", "e", "f": a leading
		// delimiter and two adjacent ones each yield an empty element.
		for (int i = s.indexOf(delimiter); i > -1; i = s.indexOf(delimiter, start))
		{
			al.add(s.substring(start,i).trim());
			start = i + increment;
		}
		// Text after the last delimiter becomes the final element. When the string ends in the
		// delimiter, the else branch adds one trailing empty element, so "a,b," gives "a", "b",
		// "". An empty input yields an empty list, not a list holding one empty string.
		if (start < end)
		{
			al.add(s.substring(start).trim());
		}
		else if (start == end && start > 0 && s.substring(start-increment).equals(delimiter))
		{
			al.add("");
		}
		return al;
	}

	/**
	 * Parse a String into its individual parts using a delimiter and return the parts in an array.
	 * @param s String to parse
	 * @param delimiter String to use as delimiter, maybe more than one char long
	 */
	public static String [] parseDelimitedStringToArray(String s, String delimiter)
	{
		List<String> al = parseDelimitedStringToList(s, delimiter);
		return al.toArray(new String [al.size()]);
	}

	/**
	 * @return a timestamp using the directory attribute format yyyyMMddHHmmss
	 */
	public static String getDirectoryAttributeTimeStamp()
	{
		// Builds its own formatter, so the result is in the JVM's default zone, not the GMT of
		// DIRECTORY_IN_TIME_FORMATTER.
		SimpleDateFormat sdf = new SimpleDateFormat(DIRECTORY_IN_TIMESTAMP_FORMAT);
		return sdf.format(new Date());
	}

	/**
	 * @return a timestamp of the current time using format from static TIMESTAMP_FORMAT
	 */
	public static String getTimeStamp()
	{
		return getTimeStamp(new Date());
	}

	/**
	 * getTimeStamp -- returns a timestamp based on the specified date and the pre-defined timestamp format
	 *
	 * @param d the Date object to use
	 */
	public static String getTimeStamp(Date d)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
		return sdf.format(d);
	}

	/**
	 * @param time a time, usually returned from currentTimeMillis()
	 * @return a timestamp of the given time using format from static TIMESTAMP_FORMAT
	 */
	public static String getTimeStamp(long time)
	{
		// time is in milliseconds since the epoch, as returned by System.currentTimeMillis().
		Date d = new Date(time);
		return getTimeStamp(d);
	}

	/**
	 * @return a timestamp that can be used as part of a file name that
	 * contains only numeric characters
	 */
	public static String getFileTime()
	{
		// Minute resolution: two calls within the same minute return the same string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		return sdf.format(new Date());
	}

	/**
	 * toYYYYMMDD - turn a date into a string in the format yyyyMMdd
	 *
	 * @param d the date to convert
	 * @return the resulting string or empty if d was null
	 */
	public static String toYYYYMMDD(Date d)
	{
		// A null date gives "" and never throws.
		String ret = "";
		if (d != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD_FORMAT);
			ret = sdf.format(d);
		}
		return ret;
	}

	/**
	 * formatTime for JobControl timestamp into our format
	 *
	 * @param JobControlTime jobcontrol time in the format yyyy/MM/dd HH:mm:ss
	 * @return converted timestamp in TIMESTAMP_FORMAT
	 */
	public static String convertJobcontrolTime(String JobControlTime) throws ParseException
	{
		SimpleDateFormat sdfJob = new SimpleDateFormat(JOBCONTROL_TIMESTAMP_FORMAT);
		// Parse and format both use the default zone, so only the layout changes, from yyyy/MM/dd
		// HH:mm:ss to yyyyMMdd HH:mm:ss. Malformed input throws ParseException, while trailing
		// text after a valid timestamp is ignored.
		Date d = sdfJob.parse(JobControlTime);
		SimpleDateFormat sdfNormal = new SimpleDateFormat(TIMESTAMP_FORMAT);
		return sdfNormal.format(d);
	}

	/**
	 * Get a timestamp using the current time, that can be used with JobControl.
	 * @return a String timestamp
	 */
	public static String getJobControlTimestamp()
	{
		return getJobControlTimestamp(new Date());
	}

	/**
	 * Get a timestamp using the date argument, that can be used with JobControl.
	 *
	 * @param date the Date to create a timestamp from
	 * @return a String timestamp
	 */
	public static String getJobControlTimestamp(Date date)
	{
		SimpleDateFormat sdfJob = new SimpleDateFormat(JOBCONTROL_TIMESTAMP_FORMAT);
		return sdfJob.format(date);
	}

	/**
	 * Get a java Date object from the provided jobcontrol timestamp string. A bad jcTimestamp
	 * results in a ParseException.
	 *
	 * @param jcTimestamp the jobcontrol timestamp string to interpret
	 * @return the java date object represented by the input String
	 */
	public static Date getJobControlDate(String jcTimestamp) throws ParseException
	{
		SimpleDateFormat sdfJob = new SimpleDateFormat(JOBCONTROL_TIMESTAMP_FORMAT);
		// Parsing is lenient, so out-of-range fields such as month 13 roll over into the next year
		// instead of failing.
		return sdfJob.parse(jcTimestamp);

	}

	/**
	 * Strip accents from a string of text, mapping accented Latin-1 letters
	 * to plain ones.
	 *
	 * The string to remove accents from. If null, then null is returned.
	 */
	public static String stripAccents(String s)
	{
		System.out.println("stripAccents(" + s + ")");
		// Null in gives null out.
		if (s == null)
			return null;

		System.out.println("String length is " + s.length());

		final StringBuilder sb = new StringBuilder();
		final int n = s.length();
		// Each listed character becomes one or two ASCII characters (Æ and æ become two), so the
		// result can be longer than the input. Characters not listed pass through unchanged.
		for (int i = 0; i < n; ++i) {
			final char ch = s.charAt(i);
			System.out.println("ch[" + i + "]=" + ch + ", int value=" + (int)ch + ", Character.getNumericValue=" + Character.getNumericValue(ch));
			switch (ch) {
			case '\u00C0': // À  [LATIN CAPITAL LETTER A WITH GRAVE]
			case '\u00C1': // Á  [LATIN CAPITAL LETTER A WITH ACUTE]
			case '\u00C2': // Â  [LATIN CAPITAL LETTER A WITH CIRCUMFLEX]
			case '\u00C3': // Ã  [LATIN CAPITAL LETTER A WITH TILDE]
			case '\u00C4': // Ä  [LATIN CAPITAL LETTER A WITH DIAERESIS]
			case '\u00C5': // Å  [LATIN CAPITAL LETTER A WITH RING ABOVE]
				sb.append('A');
				break;
			case '\u00C6': // Æ  [LATIN CAPITAL LETTER AE]
				sb.append("AE");
				break;
			case '\u00C7': // Ç  [LATIN CAPITAL LETTER C WITH CEDILLA]
				sb.append('C');
				break;
			case '\u00C8': // È  [LATIN CAPITAL LETTER E WITH GRAVE]
			case '\u00C9': // É  [LATIN CAPITAL LETTER E WITH ACUTE]
			case '\u00CA': // Ê  [LATIN CAPITAL LETTER E WITH CIRCUMFLEX]
			case '\u00CB': // Ë  [LATIN CAPITAL LETTER E WITH DIAERESIS]
				sb.append('E');
				break;
			case '\u00CC': // Ì  [LATIN CAPITAL LETTER I WITH GRAVE]
			case '\u00CD': // Í  [LATIN CAPITAL LETTER I WITH ACUTE]
			case '\u00CE': // Î  [LATIN CAPITAL LETTER I WITH CIRCUMFLEX]
			case '\u00CF': // Ï  [LATIN CAPITAL LETTER I WITH DIAERESIS]
				sb.append('I');
				break;
			case '\u00D0': // Ð  [LATIN CAPITAL LETTER ETH]
				sb.append('D');
				break;
			case '\u00D1': // Ñ  [LATIN CAPITAL LETTER N WITH TILDE]
				sb.append('N');
				break;
			case '\u00D2': // Ò  [LATIN CAPITAL LETTER O WITH GRAVE]
			case '\u00D3': // Ó  [LATIN CAPITAL LETTER O WITH ACUTE]
			case '\u00D4': // Ô  [LATIN CAPITAL LETTER O WITH CIRCUMFLEX]
			case '\u00D5': // Õ  [LATIN CAPITAL LETTER O WITH TILDE]
			case '\u00D6': // Ö  [LATIN CAPITAL LETTER O WITH DIAERESIS]
			case '\u00D8': // Ø  [LATIN CAPITAL LETTER O WITH STROKE]
				sb.append('O');
				break;
			case '\u00D7':
				sb.append('x');
				break;
			case '\u00D9': // Ù  [LATIN CAPITAL LETTER U WITH GRAVE]
			case '\u00DA': // Ú  [LATIN CAPITAL LETTER U WITH ACUTE]
			case '\u00DB': // Û  [LATIN CAPITAL LETTER U WITH CIRCUMFLEX]
			case '\u00DC': // Ü  [LATIN CAPITAL LETTER U WITH DIAERESIS]
				sb.append('U');
				break;
			case '\u00DD': // Ý  [LATIN CAPITAL LETTER Y WITH ACUTE]
				sb.append('Y');
				break;
			case '\u00DE': // Þ  [LATIN CAPITAL LETTER THORN]
			case '\u00FE': // þ  [LATIN SMALL LETTER THORN]
				sb.append('p');
				break;
			case '\u00DF': // ß  [LATIN SMALL LETTER SHARP S]
				sb.append('B');
				break;
			case '\u00E0': // à  [LATIN SMALL LETTER A WITH GRAVE]
			case '\u00E1': // á  [LATIN SMALL LETTER A WITH ACUTE]
			case '\u00E2': // â  [LATIN SMALL LETTER A WITH CIRCUMFLEX]
			case '\u00E3': // ã  [LATIN SMALL LETTER A WITH TILDE]
			case '\u00E4': // ä  [LATIN SMALL LETTER A WITH DIAERESIS]
			case '\u00E5': // å  [LATIN SMALL LETTER A WITH RING ABOVE]
				sb.append('a');
				break;
			case '\u00E6': // æ  [LATIN SMALL LETTER AE]
				sb.append("ae");
				break;
			case '\u00E7': // ç  [LATIN SMALL LETTER C WITH CEDILLA]
				sb.append('c');
				break;
			case '\u00E8': // è  [LATIN SMALL LETTER E WITH GRAVE]
			case '\u00E9': // é  [LATIN SMALL LETTER E WITH ACUTE]
			case '\u00EA': // ê  [LATIN SMALL LETTER E WITH CIRCUMFLEX]
			case '\u00EB': // ë  [LATIN SMALL LETTER E WITH DIAERESIS]
				sb.append('e');
				break;
			case '\u00EC': // ì  [LATIN SMALL LETTER I WITH GRAVE]
			case '\u00ED': // í  [LATIN SMALL LETTER I WITH ACUTE]
			case '\u00EE': // î  [LATIN SMALL LETTER I WITH CIRCUMFLEX]
			case '\u00EF': // ï  [LATIN SMALL LETTER I WITH DIAERESIS]
				sb.append('i');
				break;
			case '\u00F0': // ð  [LATIN SMALL LETTER ETH]
			case '\u00F2': // ò  [LATIN SMALL LETTER O WITH GRAVE]
			case '\u00F3': // ó  [LATIN SMALL LETTER O WITH ACUTE]
			case '\u00F4': // ô  [LATIN SMALL LETTER O WITH CIRCUMFLEX]
			case '\u00F5': // õ  [LATIN SMALL LETTER O WITH TILDE]
			case '\u00F6': // ö  [LATIN SMALL LETTER O WITH DIAERESIS]
			case '\u00F8': // ø  [LATIN SMALL LETTER O WITH STROKE]
				sb.append('o');
				break;
			case '\u00F1': // ñ  [LATIN SMALL LETTER N WITH TILDE]
				sb.append('n');
				break;
			case '\u00F9': // ù  [LATIN SMALL LETTER U WITH GRAVE]
			case '\u00FA': // ú  [LATIN SMALL LETTER U WITH ACUTE]
			case '\u00FB': // û  [LATIN SMALL LETTER U WITH CIRCUMFLEX]
			case '\u00FC': // ü  [LATIN SMALL LETTER U WITH DIAERESIS]
				sb.append('u');
				break;
			case '\u00FD': // ý  [LATIN SMALL LETTER Y WITH ACUTE]
			case '\u00FF': // ÿ  [LATIN SMALL LETTER Y WITH DIAERESIS]
				sb.append('y');
				break;
			default:
				sb.append(ch);
				break;
			}
		}
		return sb.toString();
	}

	/** for testing those static methods ... */
	public static void main(String [] args)
	{
		// Expected: the first four calls print "", then "some", then "something".
		System.out.println("truncateString(null,0) returns \"" + truncateString(null, 0) +"\"");
		System.out.println("truncateString(\"\",0) returns \"" + truncateString("", 0) +"\"");
		System.out.println("truncateString(\"something\",-1) returns \"" + truncateString("something", -1) +"\"");
		System.out.println("truncateString(\"something\",0) returns \"" + truncateString("something", 0) +"\"");
		System.out.println("truncateString(\"something\",4) returns \"" + truncateString("something", 4) +"\"");
		System.out.println("truncateString(\"something\",12) returns \"" + truncateString("something", 12) +"\"");

		System.out.println("");

		String delimitedString = "dadbdcddedf";

		// Prints "a b c  e f". The leading empty element adds no space, and the one between c and
		// e adds an extra space.
		System.out.println("parseDelimitedStringToList(\"" + delimitedString + "\") returns \""
				+ listToString(parseDelimitedStringToList(delimitedString, "d")) + "\"");

		System.out.println("parseDelimitedStringToArray(\"" + delimitedString + "\") returns \""
				+ arrayToString(parseDelimitedStringToArray(delimitedString, "d")) + "\"");

	}

}
