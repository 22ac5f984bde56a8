/*
 * Holds directory attribute names, fixed values and search-base builders, plus static helpers that
 * read values from a JNDI Attributes set, format dates for attribute values, log a whole attribute
 * set and ask a server schema which attributes are single-valued. The read helpers never throw
 * NamingException: a missing attribute or a lookup error gives an empty string or empty list, and
 * the overloads that take a default replace that empty result with the caller's default. logAttrs
 * relies on padString to line values up in columns. getSingleValueAttributes checks each name from
 * allAttributeNames against the schema of a DirContext the caller supplies. No state is kept
 * between calls, and each date formatter is created inside the call that uses it.
 */
package edu.nornedor.cit.idm.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * name and never instantiated.
 */
public class DirectoryAttributes {
	//attribute names
	public static final String ATTR_C = "c";
	/**
	 * Each ATTR_ constant holds the attribute id exactly as it is written in requests, so callers
	 * pass these constants instead of retyping the literals.
	 */
	public static final String ATTR_CN = "cn";
	public static final String ATTR_CORNELLEDUACADCOLLEGE = "cornelleduacadcollege";
	public static final String ATTR_CORNELLEDUACCTDEPT1 = "cornelleduacctdept1";
	public static final String ATTR_CORNELLEDUACCTDEPT2 = "cornelleduacctdept2";
	public static final String ATTR_CORNELLEDUACTIONREASON1 = "cornelleduactionreason1";
	public static final String ATTR_CORNELLEDUACTIONREASON2 = "cornelleduactionreason2";
	public static final String ATTR_CORNELLEDUACTIVATEDDT = "cornelleduactivateddt";
	public static final String ATTR_CORNELLEDUAFFILIATION = "cornelleduaffiliation";
	public static final String ATTR_CORNELLEDUAFFILSTATUS = "cornelleduaffilstatus";
	public static final String ATTR_CORNELLEDUAFFILSTATUSDT = "cornelleduaffilstatusdt";
	public static final String ATTR_CORNELLEDUALUMSTATUS = "cornelledualumstatus";
	public static final String ATTR_CORNELLEDUALUMSTATUSDT = "cornelledualumstatusdt";
	public static final String ATTR_CORNELLEDUCAMPUSADDRESS = "cornelleducampusaddress";
	public static final String ATTR_CORNELLEDUCAMPUSADDRESSROOM = "cornelleducampusaddressroom";
	public static final String ATTR_CORNELLEDUCAMPUSPHONE = "cornelleducampusphone";
	public static final String ATTR_CORNELLEDUCONFIDENTIALWORKPHONE = "cornelleduconfidentialworkphone";
	public static final String ATTR_CORNELLEDUDEFAULTPO = "cornelledudefaultpo";
	public static final String ATTR_CORNELLEDUDEPTDN1 = "cornelledudeptdn1";
	public static final String ATTR_CORNELLEDUDEPTDN2 = "cornelledudeptdn2";
	public static final String ATTR_CORNELLEDUDEPTID1 = "cornelledudeptid1";
	public static final String ATTR_CORNELLEDUDEPTID2 = "cornelledudeptid2";
	public static final String ATTR_CORNELLEDUDEPTID3 = "cornelledudeptid3";
	public static final String ATTR_CORNELLEDUDEPTID4 = "cornelledudeptid4";
	public static final String ATTR_CORNELLEDUDEPTID5 = "cornelledudeptid5";
	public static final String ATTR_CORNELLEDUDEPTID6 = "cornelledudeptid6";
	public static final String ATTR_CORNELLEDUDEPTID7 = "cornelledudeptid7";
	public static final String ATTR_CORNELLEDUDEPTNAME1 = "cornelledudeptname1";
	public static final String ATTR_CORNELLEDUDEPTNAME2 = "cornelledudeptname2";
	public static final String ATTR_CORNELLEDUDEPTNAME3 = "cornelledudeptname3";
	public static final String ATTR_CORNELLEDUDEPTNAME4 = "cornelledudeptname4";
	public static final String ATTR_CORNELLEDUDEPTNAME5 = "cornelledudeptname5";
	public static final String ATTR_CORNELLEDUDEPTNAME6 = "cornelledudeptname6";
	public static final String ATTR_CORNELLEDUDEPTNAME7 = "cornelledudeptname7";
	public static final String ATTR_CORNELLEDUEESTATUS = "cornelledueestatus";
	public static final String ATTR_CORNELLEDUEESTATUSDT = "cornelledueestatusdt";
	public static final String ATTR_CORNELLEDUEFFDT1 = "cornelledueffdt1";
	public static final String ATTR_CORNELLEDUEFFDT2 = "cornelledueffdt2";
	public static final String ATTR_CORNELLEDUEFFDT3 = "cornelledueffdt3";
	public static final String ATTR_CORNELLEDUEFFDT4 = "cornelledueffdt4";
	public static final String ATTR_CORNELLEDUEFFDT5 = "cornelledueffdt5";
	public static final String ATTR_CORNELLEDUEFFDT6 = "cornelledueffdt6";
	public static final String ATTR_CORNELLEDUEFFDT7 = "cornelledueffdt7";
	public static final String ATTR_CORNELLEDUEMAILAUX = "cornelleduemailaux";
	public static final String ATTR_CORNELLEDUEMERGENCYLOCALCNTCTNAME = "cornelleduemergencylocalcntctname";
	public static final String ATTR_CORNELLEDUEMERGENCYLOCALCNTCTPHONE = "cornelleduemergencylocalcntctphone";
	public static final String ATTR_CORNELLEDUEMERGENCYLOCALCNTCTRELATION = "cornelleduemergencylocalcntctrelation";
	public static final String ATTR_CORNELLEDUEMERGENCYREMOTECNTCTNAME = "cornelleduemergencyremotecntctname";
	public static final String ATTR_CORNELLEDUEMERGENCYREMOTECNTCTPHONE = "cornelleduemergencyremotecntctphone";
	public static final String ATTR_CORNELLEDUEMERGENCYREMOTECNTCTRELATION = "cornelleduemergencyremotecntctrelation";
	public static final String ATTR_CORNELLEDUEMPLCLASS1 = "cornelleduemplclass1";
	public static final String ATTR_CORNELLEDUEMPLCLASS2 = "cornelleduemplclass2";
	public static final String ATTR_CORNELLEDUEMPLID = "cornelleduemplid";
	public static final String ATTR_CORNELLEDUEMPLRCDN1 = "cornelleduemplrcdn1";
	public static final String ATTR_CORNELLEDUEMPLRCDN2 = "cornelleduemplrcdn2";
	public static final String ATTR_CORNELLEDUEMPLSTATUS1 = "cornelleduemplstatus1";
	public static final String ATTR_CORNELLEDUEMPLSTATUS2 = "cornelleduemplstatus2";
	public static final String ATTR_CORNELLEDUENTITLEMENTS = "cornelleduentitlements";
	public static final String ATTR_CORNELLEDUENTITLEMENTSOPTIN = "cornelleduentitlementsoptin";
	public static final String ATTR_CORNELLEDUENTITLEMENTSOPTINTIME = "cornelleduentitlementsoptintime";
	public static final String ATTR_CORNELLEDUENTITLEMENTSTIME = "cornelleduentitlementstime";
	public static final String ATTR_CORNELLEDUFACILITYCD = "cornelledufacilitycd";
	public static final String ATTR_CORNELLEDUFERPAELECT = "cornelleduferpaelect";
	public static final String ATTR_CORNELLEDUFERPAELECTDT = "cornelleduferpaelectdt";
	public static final String ATTR_CORNELLEDUHIDECAMPUSADDRESS = "cornelleduhidecampusaddress";
	public static final String ATTR_CORNELLEDUHIDEHOMEADDRESS = "cornelleduhidehomeaddress";
	public static final String ATTR_CORNELLEDUHIDELOCALADDRESS = "cornelleduhidelocaladdress";
	public static final String ATTR_CORNELLEDUHIDEMOBILE = "cornelleduhidemobile";
	public static final String ATTR_CORNELLEDUHIDENAME = "cornelleduhidename";
	public static final String ATTR_CORNELLEDUJOBCODE1 = "cornelledujobcode1";
	public static final String ATTR_CORNELLEDUJOBCODE2 = "cornelledujobcode2";
	public static final String ATTR_CORNELLEDUJOBCODE3 = "cornelledujobcode3";
	public static final String ATTR_CORNELLEDUJOBCODE4 = "cornelledujobcode4";
	public static final String ATTR_CORNELLEDUJOBCODE5 = "cornelledujobcode5";
	public static final String ATTR_CORNELLEDUJOBCODE6 = "cornelledujobcode6";
	public static final String ATTR_CORNELLEDUJOBCODE7 = "cornelledujobcode7";
	public static final String ATTR_CORNELLEDULEGALNAME = "cornelledulegalname";
	public static final String ATTR_CORNELLEDULOCALADDRESS = "cornelledulocaladdress";
	public static final String ATTR_CORNELLEDULOCALPHONE = "cornelledulocalphone";
	public static final String ATTR_CORNELLEDUMAILDELIVERY = "cornelledumaildelivery";
	public static final String ATTR_CORNELLEDUMAILROUTINGTIME = "cornelledumailroutingtime";
	public static final String ATTR_CORNELLEDUMASSNOTIFICATIONTEXTENABLED = "cornelledumassnotificationtextenabled";
	public static final String ATTR_CORNELLEDUMASSNOTIFICATIONVOICE = "cornelledumassnotificationvoice";
	public static final String ATTR_CORNELLEDUMIDDLENAME = "cornelledumiddlename";
	public static final String ATTR_CORNELLEDUNAMESUFFIX = "cornelledunamesuffix";
	public static final String ATTR_CORNELLEDUNAMESUFFIXPROFNL = "cornelledunamesuffixprofnl";
	public static final String ATTR_CORNELLEDUNETID = "cornelledunetid";
	public static final String ATTR_CORNELLEDUNVHOMEADDRESS = "cornelledunvhomeaddress";
	public static final String ATTR_CORNELLEDUNVLOCALADDRESS = "cornelledunvlocaladdress";
	/**
	 * These ids keep mixed case as written; any comparison that respects case must use these exact
	 * spellings.
	 */
	public static final String ATTR_CORNELLEDUPIN = "cornelleduPIN";
	public static final String ATTR_CORNELLEDUPINCREATIONDT = "cornelleduPINCreationDt";
	public static final String ATTR_CORNELLEDUPINSTATUS = "cornelleduPINstatus";
	public static final String ATTR_CORNELLEDUPOLICYAGREEMENT = "cornelleduPolicyAgreement";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER1 = "cornelledupositionnumber1";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER2 = "cornelledupositionnumber2";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER3 = "cornelledupositionnumber3";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER4 = "cornelledupositionnumber4";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER5 = "cornelledupositionnumber5";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER6 = "cornelledupositionnumber6";
	public static final String ATTR_CORNELLEDUPOSITIONNUMBER7 = "cornelledupositionnumber7";
	public static final String ATTR_CORNELLEDUPREFGIVENNAME = "cornelleduprefgivenname";
	public static final String ATTR_CORNELLEDUPREFMIDDLENAME = "cornelleduprefmiddlename";
	public static final String ATTR_CORNELLEDUPREFSN = "cornelleduprefsn";
	public static final String ATTR_CORNELLEDUPREFNAMESUFFIX = "cornelleduprefnamesuffix";
	public static final String ATTR_CORNELLEDUPRIMARYAFFILIATION = "cornelleduprimaryaffiliation";
	public static final String ATTR_CORNELLEDUPRIMARYEMAIL = "cornelleduprimaryemail";
	public static final String ATTR_CORNELLEDUPROXY = "cornelleduproxy";
	public static final String ATTR_CORNELLEDUPUBLISHEDEMAIL = "cornelledupublishedemail";
	public static final String ATTR_CORNELLEDURECORDSTATUS = "cornelledurecordstatus";
	public static final String ATTR_CORNELLEDURECORDSTATUSDT = "cornelledurecordstatusdt";
	public static final String ATTR_CORNELLEDUREGTEMP1 = "cornelleduregtemp1";
	public static final String ATTR_CORNELLEDUREGTEMP2 = "cornelleduregtemp2";
	public static final String ATTR_CORNELLEDURENEWALDT = "cornelledurenewaldt";
	public static final String ATTR_CORNELLEDUSHOWPHOTO = "cornelledushowphoto";
	public static final String ATTR_CORNELLEDUSHOWPHOTODEPT = "cornelledushowphotodept";
	public static final String ATTR_CORNELLEDUSLIP = "cornelleduslip";
	public static final String ATTR_CORNELLEDUSOFTFIELD1 = "cornelledusoftfield1";
	public static final String ATTR_CORNELLEDUSPAMOVERNINETYOPTOUT = "cornelleduspamoverninetyoptout";
	public static final String ATTR_CORNELLEDUSRRSID = "cornelledusrrsid";
	public static final String ATTR_CORNELLEDUSSN = "cornelledussn";
	public static final String ATTR_CORNELLEDUSTUSTATUS = "cornelledustustatus";
	public static final String ATTR_CORNELLEDUSTUSTATUSDT = "cornelledustustatusdt";
	public static final String ATTR_CORNELLEDUSUPPRESS = "cornelledusuppress";
	public static final String ATTR_CORNELLEDUTARMESSAGE = "cornelleduTARmessage";
	public static final String ATTR_CORNELLEDUTARRETURNDT = "cornelleduTARreturndt";
	public static final String ATTR_CORNELLEDUTEXT = "cornelledutext";
	public static final String ATTR_CORNELLEDUTYPE = "cornelledutype";
	public static final String ATTR_CORNELLEDUUNAFFILIATEDDT = "cornelleduunaffiliateddt";
	public static final String ATTR_CORNELLEDUUNIVTITLE1 = "cornelleduunivtitle1";
	public static final String ATTR_CORNELLEDUUNIVTITLE2 = "cornelleduunivtitle2";
	public static final String ATTR_CORNELLEDUUNIVTITLE3 = "cornelleduunivtitle3";
	public static final String ATTR_CORNELLEDUUNIVTITLE4 = "cornelleduunivtitle4";
	public static final String ATTR_CORNELLEDUUNIVTITLE5 = "cornelleduunivtitle5";
	public static final String ATTR_CORNELLEDUUNIVTITLE6 = "cornelleduunivtitle6";
	public static final String ATTR_CORNELLEDUUNIVTITLE7 = "cornelleduunivtitle7";
	public static final String ATTR_CORNELLEDUWORKCELL = "cornelleduworkcell";	
	public static final String ATTR_CORNELLEDUWRKNGTITLE1 = "cornelleduwrkngtitle1";
	public static final String ATTR_CORNELLEDUWRKNGTITLE2 = "cornelleduwrkngtitle2";
	public static final String ATTR_CORNELLEDUWRKNGTITLE3 = "cornelleduwrkngtitle3";
	public static final String ATTR_CORNELLEDUWRKNGTITLE4 = "cornelleduwrkngtitle4";
	public static final String ATTR_CORNELLEDUWRKNGTITLE5 = "cornelleduwrkngtitle5";
	public static final String ATTR_CORNELLEDUWRKNGTITLE6 = "cornelleduwrkngtitle6";
	public static final String ATTR_CORNELLEDUWRKNGTITLE7 = "cornelleduwrkngtitle7";
	/**
	 * The operational and standard ids from here on also keep their mixed case, which logAttrs
	 * matches with equalsIgnoreCase for the two timestamp ids.
	 */
	public static final String ATTR_CREATETIMESTAMP = "createTimestamp";
	public static final String ATTR_CREATORSNAME = "creatorsName";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_DISPLAYNAME = "displayName";
	public static final String ATTR_DN = "dn";
	public static final String ATTR_EDUPERSONAFFILIATION = "edupersonaffiliation";
	public static final String ATTR_EDUPERSONNICKNAME = "edupersonnickname";
	public static final String ATTR_EDUPERSONORGDN = "eduPersonOrgDN";
	public static final String ATTR_EDUPERSONPRIMARYAFFILIATION = "edupersonprimaryaffiliation";
	public static final String ATTR_EDUPERSONPRINCIPALNAME = "eduPersonPrincipalName";
	public static final String ATTR_EDUPERSONSCOPEDAFFILIATION = "edupersonscopedaffiliation";
	public static final String ATTR_FACSIMILETELEPHONENUMBER = "facsimileTelephoneNumber";
	public static final String ATTR_GIVENNAME = "givenName";
	public static final String ATTR_HOMEPHONE = "homePhone";
	public static final String ATTR_HOMEPOSTALADDRESS = "homePostalAddress";
	public static final String ATTR_JPEGPHOTO = "jpegPhoto";
	public static final String ATTR_LABELEDURI = "labeledUri";
	public static final String ATTR_MAIL = "mail";
	public static final String ATTR_MAILALTERNATEADDRESS = "mailAlternateAddress";
	public static final String ATTR_MAILROUTINGADDRESS = "mailRoutingAddress";
	public static final String ATTR_MOBILE = "mobile";
	public static final String ATTR_MODIFIERSNAME = "modifiersName";
	public static final String ATTR_MODIFYTIMESTAMP = "modifyTimeStamp";
	public static final String ATTR_O = "o";
	public static final String ATTR_OBJECTCLASS = "objectClass";
	public static final String ATTR_PAGER = "pager";
	public static final String ATTR_PHOTO = "photo";
	public static final String ATTR_SN = "sn";
	public static final String ATTR_UID = "uid";


	public static final String ATTR_EDUPERSONORCID = "edupersonorcid";


	// schema attrs
	public static final String ATTR_ATTRSCHEMA_NAME = "NAME";
	/**
	 * Together with the NAME and SINGLE-VALUE ids, this names an attribute inside a schema
	 * attribute definition, not an attribute of a directory entry.
	 */
	public static final String ATTR_ATTR_ATTRSCHEMA_DESC = "DESC";
	/**
	 * getSingleValueAttributes counts an attribute as single-valued when its definition has this
	 * attribute at all; the attribute's value is never read.
	 */
	public static final String ATTR_ATTRSCHEMA_SINGLEVALUE = "SINGLE-VALUE";
	public static final String VALUE_ATTRSCHEMA_SINGLEVALUE = "true";
	/**
	 * Joined directly to an attribute id to form the name looked up under the schema root, for
	 * example "AttributeDefinition/mail" for ATTR_MAIL.
	 */
	public static final String VALUE_ATTRIBUTEDEFINITION = "AttributeDefinition/";
	

	public static final String ATTR_PROXYADDRESSES="proxyAddresses";
	
	public static final String ATTR_TARGETADDRESS="targetAddress";
	
	// VALUES
	public static final String VALUE_C = "US";
	public static final String VALUE_O = "Cornell University";
	public static final String VALUE_OBJCLASS_TOP = "top";
	public static final String VALUE_OBJCLASS_PERSON = "person";
	public static final String VALUE_OBJCLASS_ORGANIZATIONALPERSON = "organizationalperson";
	public static final String VALUE_OBJCLASS_INETORGPERSON = "inetOrgPerson";
	public static final String VALUE_OBJCLASS_MAILRECIPIENT = "mailrecipient";
	public static final String VALUE_OBJCLASS_EDUPERSON = "eduperson";
	public static final String VALUE_OBJCLASS_MAILGROUP = "mailgroup";
	public static final String VALUE_OBJCLASS_CORNELLEDUPERSON = "cornelleduperson";
	public static final String VALUE_OBJCLASS_CORNELLEDUSPECIALMAILBOX = "cornelleduspecialmailbox";
	public static final String VALUE_OBJCLASS_MAILUSER = "mailuser";
	public static final String VALUE_PEOPLE_OU = "People";
	public static final String VALUE_APPLICANTS_OU = "Applicants";
	public static final String VALUE_SPECIALMAILBOXES_OU = "cuEmailSpecialMailboxes";
	public static final String VALUE_EMAILLISTS_OU = "cuemaillists";
	public static final String VALUE_TYPE_SPECIAL="special";
	/**
	 * Built from VALUE_C, so changing the country value also changes this DN's trailing "c=" part.
	 */
	public static final String VALUE_EDUPERSONORGDN = "o=Cornell University,c="+VALUE_C;
	public static final String VALUE_CORNELLEDUPINSTATUS = "0,0";
	
	// DN'S
	public static String getPeopleOU() { return "ou=" + VALUE_PEOPLE_OU; }
	public static String getSpecialOU() { return "ou=" + VALUE_SPECIALMAILBOXES_OU; }
	public static String getApplicantsOU() { return "ou=" + VALUE_APPLICANTS_OU; }
	public static String getEmaillistsOU() { return "ou=" + VALUE_EMAILLISTS_OU; }
	/**
	 * Appends the organization and country parts to the OU, giving "ou=People,o=" followed by
	 * VALUE_O and then ",c=US"; the other three search bases follow the same pattern with their
	 * own OU.
	 */
	public static String getPeopleSearchBase() {
		return getPeopleOU() + "," + ATTR_O + "=" + VALUE_O + "," + ATTR_C + "=" + VALUE_C;
	}
	/**
	 * Same layout as the people base, with the special-mailbox OU in front.
	 */
	public static String getSpecialSearchBase() {
		return getSpecialOU() + "," + ATTR_O + "=" + VALUE_O + "," + ATTR_C + "=" + VALUE_C;
	}
	/**
	 * Same layout as the people base, with the applicants OU in front.
	 */
	public static String getApplicantsSearchBase() {
		return getApplicantsOU() + "," + ATTR_O + "=" + VALUE_O + "," + ATTR_C + "=" + VALUE_C;
	}
	/**
	 * Same layout as the people base, with the email-lists OU in front.
	 */
	public static String getEmaillistsSearchBase() {
		return getEmaillistsOU() + "," + ATTR_O + "=" + VALUE_O + "," + ATTR_C + "=" + VALUE_C;
	}

	public static final boolean ATTRIBUTES_IGNORE_CASE = false;
	public static final boolean ATTRIBUTES_RESPECT_CASE = true;

	/**
	 * Fourteen digits: four-digit year, two-digit month, day, hour on a 0–23 clock, minute and
	 * second, with no separators and no zone marker.
	 */
	public static final String ATTRIBUTE_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Only the first eight digits of the timestamp layout: year, month and day.
	 */
	public static final String ATTRIBUTE_DATESTAMP_FORMAT = "yyyyMMdd";
	/**
	 * The same pattern that logAttrs hard-codes locally for parsing timestamps read from the
	 * directory.
	 */
	public static final String DIRECTORY_IN_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Private so the class cannot be instantiated.
	 */
	private DirectoryAttributes() { }

	/**
	 * The list is written out as literals, not built from the constants above, so a new ATTR_
	 * constant is returned here only if it is also added to this array; getSingleValueAttributes
	 * asks the schema about exactly these names.
	 */
	public static String[] allAttributeNames() {

		// A new array is built on every call, so a caller may change the returned array without
		// affecting later calls.
		String[] ret = new String[] {
				"c",
				"cn",
				"cornelleduacadcollege",
				"cornelleduactivateddt",
				"cornelleduaffiliation",
				"cornelleducampusaddress",
				"cornelleducampusaddressroom",
				"cornelleducampusphone",
				"cornelleduconfidentialworkphone",
				"cornelledudeptid1",
				"cornelledudeptid2",
				"cornelledudeptid3",
				"cornelledudeptid4",
				"cornelledudeptid5",
				"cornelledudeptid6",
				"cornelledudeptid7",
				"cornelledudeptname1",
				"cornelledudeptname2",
				"cornelledudeptname3",
				"cornelledudeptname4",
				"cornelledudeptname5",
				"cornelledudeptname6",
				"cornelledudeptname7",
				"cornelledueestatus",
				"cornelledueestatusdt",
				"cornelledueffdt1",
				"cornelledueffdt2",
				"cornelledueffdt3",
				"cornelledueffdt4",
				"cornelledueffdt5",
				"cornelledueffdt6",
				"cornelledueffdt7",
				"cornelleduemailaux",
				"cornelleduemergencylocalcntctname",
				"cornelleduemergencylocalcntctphone",
				"cornelleduemergencylocalcntctrelation",
				"cornelleduemergencyremotecntctname",
				"cornelleduemergencyremotecntctphone",
				"cornelleduemergencyremotecntctrelation",
				"cornelleduemplid",
				"cornelleduentitlements",
				"cornelleduentitlementsoptin",
				"cornelleduentitlementsoptintime",
				"cornelleduentitlementstime",
				"cornelledufacilitycd",
				"cornelleduferpaelect",
				"cornelleduferpaelectdt",
				"cornelleduhidecampusaddress",
				"cornelleduhidehomeaddress",
				"cornelleduhidelocaladdress",
				"cornelleduhidemobile",
				"cornelleduhidename",
				"cornelledujobcode1",
				"cornelledujobcode2",
				"cornelledujobcode3",
				"cornelledujobcode4",
				"cornelledujobcode5",
				"cornelledujobcode6",
				"cornelledujobcode7",
				"cornelledulegalname",
				"cornelledulocaladdress",
				"cornelledulocalphone",
				"cornelledumaildelivery",
				"cornelledumailroutingtime",
				"cornelledumassnotificationtextenabled",
				"cornelledumassnotificationvoice",
				"cornelledumiddlename",
				"cornelledunamesuffix",
				"cornelledunetid",
				"cornelleduPIN",
				"cornelleduPINCreationDt",
				"cornelleduPINstatus",
				"cornelledupositionnumber1",
				"cornelledupositionnumber2",
				"cornelledupositionnumber3",
				"cornelledupositionnumber4",
				"cornelledupositionnumber5",
				"cornelledupositionnumber6",
				"cornelledupositionnumber7",
				"cornelleduprefgivenname",
				"cornelleduprefmiddlename",
				"cornelleduprefnamesuffix",
				"cornelleduprefsn",
				"cornelleduprimaryaffiliation",
				"cornelleduprimaryemail",
				"cornelleduproxy",
				"cornelledupublishedemail",
				"cornelledurecordstatus",
				"cornelledurecordstatusdt",
				"cornelleduregtemp1",
				"cornelleduregtemp2",
				"cornelledurenewaldt",
				"cornelleduspamoverninetyoptout",
				"cornelledustustatus",
				"cornelledustustatusdt",
				"cornelledutype",
				"cornelleduunaffiliateddt",
				"cornelleduunivtitle1",
				"cornelleduunivtitle2",
				"cornelleduunivtitle3",
				"cornelleduunivtitle4",
				"cornelleduunivtitle5",
				"cornelleduunivtitle6",
				"cornelleduunivtitle7",
				"cornelledunvhomeaddress",
				"cornelledunvlocaladdress",
				"cornelleduwrkngtitle1",
				"cornelleduwrkngtitle2",
				"cornelleduwrkngtitle3",
				"cornelleduwrkngtitle4",
				"cornelleduwrkngtitle5",
				"cornelleduwrkngtitle6",
				"cornelleduwrkngtitle7",
				"createTimestamp",
				"creatorsName",
				"description",
				"displayName",
				"dn",
				"edupersonaffiliation",
				"edupersonnickname",
				"eduPersonOrgDN",
				"edupersonprimaryaffiliation",
				"eduPersonPrincipalName",
				"edupersonscopedaffiliation",
				"facsimileTelephoneNumber",
				"givenName",
				"homePhone",
				"homePostalAddress",
				"labeledUri",
				"mail",
				"mailAlternateAddress",
				"mailRoutingAddress",
				"mobile",
				"modifiersName",
				"modifyTimeStamp",
				"o",
				"objectClass",
				"pager",
				"sn",
				"uid",
		};
		return ret;
	}

	//*** attribute utility methods
	public static String getAttributeValue(Attributes attrs,String attrName) {
		// Starting with the empty string means a missing attribute returns "" and not null.
		String ret = "";
		try {
			// Attributes.get finds the attribute by id; whether the id's case matters depends on
			// how the Attributes set was built.
			Attribute attr = attrs.get(attrName);

			if(attr != null) {
				// Only the first value is returned, even for a multi-valued attribute, and the
				// cast requires a String value: a binary value throws ClassCastException, which is
				// not caught here.
				ret = (String)attr.get();
			}
			// A stored null value is also turned into "", so callers can call length() on the
			// result without a null check.
			if(ret == null) { ret = ""; }
		} catch(NamingException e) { }
		// A NamingException is swallowed above, so an error and an absent attribute both return ""
		// and cannot be told apart.
		return ret;
	}

	/**
	 * Builds on the one-value reader, so it also reads only the first value.
	 */
	public static String getAttributeValue(Attributes attrs,String attrName,String defaultValue) {
		String ret = getAttributeValue(attrs,attrName);
		// The default replaces both a missing attribute and a present but empty value; for
		// example, a stored "" returns defaultValue.
		if(ret.length() == 0) { ret = defaultValue; }
		return ret;
	}

	/**
	 * Always returns a list that is never null; it is empty when the attribute is absent.
	 */
	public static ArrayList<String> getAttributeValues(Attributes attrs,String attrName) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			Attribute attr = attrs.get(attrName);

			if(attr != null) {
				// Walks every value in the order the attribute enumerates them, and each value
				// must be a String for the cast to succeed.
				NamingEnumeration e = attr.getAll();
				while(e.hasMore()) {
					ret.add((String)e.next());
				}
				// If a NamingException arrives partway through the enumeration, the values read so
				// far are returned and the rest are dropped.
				return ret;
			}
		} catch(NamingException e) { }
		return ret;
	}

	/**
	 * The list comes back from the plain overload as a fresh list, so adding the default changes
	 * only this result.
	 */
	public static ArrayList<String> getAttributeValues(Attributes attrs,String attrName,String defaultValue) {
		ArrayList<String> ret = getAttributeValues(attrs,attrName);
		// The default is added only when no values were found, so the result has at least one
		// element; a null default gives a one-element list holding null.
		if(ret.size() == 0) { ret.add(defaultValue); }
		return ret;
	}

	/**
	 * Joins all values of one attribute into one string, for example the values "a" and "b" give
	 * "a,b"; a missing attribute or a lookup error gives "".
	 */
	public static String concatAttributeValues(Attributes attrs,String attrName) {
		StringBuffer sb = new StringBuffer();
		try {
			Attribute attr = attrs.get(attrName);
			if(attr != null) {
				NamingEnumeration e = attr.getAll();
				while(e.hasMore()) {
					// The comma goes in before every value except the first, so the result has no
					// leading or trailing comma; commas inside a value are not escaped.
					if(sb.length() > 0) { sb.append(","); }
					// Values are appended through toString, so unlike the getters this does not
					// need String values.
					sb.append(e.next());
				}
			}
		} catch(NamingException e) { }
		return sb.toString();
	}

	// Logs all attributes sorted by id; timestamp attributes also get their parsed date.
	public static void logAttrs(Attributes attrs, Logger logger) {
		// NEWLINE puts each extra value of an attribute on its own line inside the same log entry.
		char NEWLINE = '\n';
		String blanks = "                                               ";
		String INPUT_TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
		// GMT is set so that timestamps read from the directory are parsed as UTC, not in the
		// JVM's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(INPUT_TIMESTAMP_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String id;
		Attribute attr = null;
		// A null set and an empty set both log the same single line and nothing else.
		if((attrs == null) || (attrs.size() == 0)) {
			logger.info("No attributes");
		}
		else {
			logger.info("Attributes (" + attrs.getClass().getName() + "):");

			// keys is sized from size(), and the loop below fills one slot for each attribute that
			// getAll returns.
			String[] keys = new String[attrs.size()];
			int keyIndex = 0;
			int valueCount = 0;
			String modifyTimeStamp;
			id="";

			// The longest id decides the column width, so every first value starts at the same
			// column.
			int maxidlength = 0;
			StringBuffer line = new StringBuffer(100);

			try {
				NamingEnumeration ae = attrs.getAll();

				while(ae.hasMore()) {
					attr = (Attribute)ae.next();
					id = attr.getID();
					keys[keyIndex] = id;
					if(id.length() > maxidlength) { maxidlength = id.length(); }
					keyIndex++;
				}
				// Sorting the ids makes the output order stable whatever order the Attributes set
				// enumerates in.
				Arrays.sort(keys);
				for(int i=0; i<keys.length; i++) {
					line.setLength(0);
					// Each attribute is fetched again by its id so that it is visited in sorted
					// order, not enumeration order.
					attr = attrs.get(keys[i]);
					// Padding to one more than the longest id leaves at least one space between an
					// id and its first value.
					line.append(padString(attr.getID(),maxidlength+1));
					NamingEnumeration e = attr.getAll();
					valueCount=0;
					while(e.hasMore()) {
						valueCount++;
						// The second and later values start a new line padded with blanks, so they
						// line up under the first value.
						if(valueCount > 1) {
							line.append(NEWLINE);
							line.append(padString("",maxidlength+1));
						}
						line.append("value[" + valueCount + "]: " + e.next());
						// For the two timestamp ids, the parsed date is appended after the raw
						// value.
						if(attr.getID().equalsIgnoreCase(ATTR_CREATETIMESTAMP) || attr.getID().equalsIgnoreCase(ATTR_MODIFYTIMESTAMP)) { 
							line.append(" = ");
							// The attribute's first value, not the current one, is cut at its
							// first "Z" and parsed; the ParsePosition overload returns null when
							// parsing fails, so a bad value shows as "null" and does not end the
							// loop.
							line.append(sdf.parse(((String)attr.get()).substring(0,((String)attr.get()).indexOf("Z")),new ParsePosition(0)));
						}
					}
					logger.info(line);
				}
				// After the sorted listing, the modify timestamp is logged again on its own lines,
				// raw with a " GMT" suffix and then as a parsed date.
				modifyTimeStamp = "";
				attr = attrs.get(ATTR_MODIFYTIMESTAMP);
				if(attr != null) {
					modifyTimeStamp = (String)attrs.get(ATTR_MODIFYTIMESTAMP).get();
					logger.info(ATTR_MODIFYTIMESTAMP+"=" + modifyTimeStamp + " GMT");
					String work = null;
					// A value such as fourteen digits followed by "Z" is cut before the "Z"; a
					// value with no "Z" is parsed whole.
					if(modifyTimeStamp.indexOf("Z")>0) {
						work = modifyTimeStamp.substring(0,modifyTimeStamp.indexOf("Z"));
					} else { 
						work = modifyTimeStamp;
					}
					try {
						// This parse overload throws on bad input, and the catch below logs that
						// error without stopping the method.
						logger.info("Formatted for output=" + sdf.parse(work));
					} catch (ParseException e)
					{
						logger.error(e);
					}	
				} else {
					logger.info(ATTR_MODIFYTIMESTAMP+" is null");
				}
			} catch(NamingException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Uses the JVM's default time zone, unlike logAttrs, which parses in GMT.
	 */
	public static String getAttributeDateStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(ATTRIBUTE_DATESTAMP_FORMAT);
		return sdf.format((new java.util.Date()));
	}

	/**
	 * A null date is treated as the current time, so this never returns an empty string.
	 */
	public static String getAttributeDateStamp(Date d) {
		String ret = "";
		SimpleDateFormat sdf = new SimpleDateFormat(ATTRIBUTE_DATESTAMP_FORMAT);
		if(d == null) {
			ret = sdf.format((new java.util.Date()));
		}
		else {
			ret = sdf.format(d);
		}
		return ret;
	}

	/**
	 * Gives the current moment in the fourteen-digit timestamp layout, in the JVM's default time
	 * zone.
	 */
	public static String getAttributeTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat(ATTRIBUTE_TIMESTAMP_FORMAT);
		return sdf.format((new java.util.Date()));
	}

	/**
	 * A null date formats the current time, the same as the no-argument overload.
	 */
	public static String getAttributeTimeStamp(Date d) {
		String ret = "";
		// A new SimpleDateFormat is made on each call because instances of that class are not safe
		// to share between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(ATTRIBUTE_TIMESTAMP_FORMAT);
		if(d == null) {
			ret = sdf.format((new java.util.Date()));
		}
		else {
			ret = sdf.format(d);
		}
		return ret;
	}
	
	/**
	 * Pads on the right with the given character.
	 */
	public static String padString(String s,int n,char c) {
		return padString(s,n,c,false);
	}

	/**
	 * Pads on the right with spaces; logAttrs uses this to build its aligned columns.
	 */
	public static String padString(String s,int n) {
		return padString(s,n,' ',false);
	}
	
	/**
	 * Returns s widened to exactly n characters with c, or s unchanged when it is already n or
	 * longer or when n is 0 or less.
	 */
	public static String padString(String s,int n,char c,boolean paddingLeft) {
		StringBuffer str = new StringBuffer(s);
		int strLength = str.length();
		// When this test fails, no padding is done at all, so longer strings are never cut short.
		if (n > 0 && n>strLength) {
			// The loop runs n+1 times, and each branch below pads only on some of those passes, so
			// exactly n minus the string's length characters are added.
			for (int i = 0; i <= n; i++)  { 
				if(paddingLeft) {
					// Inserts at the front on the first n - strLength passes; for example "ab"
					// with n=5 gets three characters on passes 0, 1 and 2, giving a string of
					// length 5.
					if(i < (n - strLength)) { str.insert(0,c); }
				}
				else {
					// Appends only on passes after strLength; for "ab" with n=5 that is passes 3,
					// 4 and 5, giving "ab" followed by three pad characters.
					if(i > strLength) { str.append(c); }
				}
			}
		}
		return str.toString();
	}
	
	/**
	 * Asks the directory schema about every name from allAttributeNames and returns the ones whose
	 * definition is marked SINGLE-VALUE, in the same order as that list.
	 */
	public static ArrayList<String> getSingleValueAttributes(DirContext ctx) throws NamingException {
		ArrayList<String> singleValueAttributes = new ArrayList();
		// The empty name asks for the schema of the context's root, and attribute definitions are
		// looked up under it.
		DirContext schema = ctx.getSchema("");
		DirContext attrDn;
		Attributes attrDnAttrs;
		Attribute singleValueAttr;
		String[] allAttrs = allAttributeNames();
		String attrID = "";
		for(int i=0;i<allAttrs.length;i++) {
			attrID=allAttrs[i];
			// The entry name is not a schema attribute and has no definition to look up.
			if(attrID.equalsIgnoreCase(ATTR_DN)) { continue; }
			// A name with no schema definition makes lookup throw NamingException, which this
			// method does not catch, so one unknown name ends the whole call with no partial
			// result.
			attrDn = (DirContext)schema.lookup(VALUE_ATTRIBUTEDEFINITION + attrID);
			attrDnAttrs = attrDn.getAttributes("");
			if(attrDnAttrs != null) {
				// Only the presence of the SINGLE-VALUE attribute is tested; a definition without
				// it is treated as multi-valued and left out.
				singleValueAttr = attrDnAttrs.get(ATTR_ATTRSCHEMA_SINGLEVALUE);
				if(singleValueAttr != null) {
					singleValueAttributes.add(attrID);
				}
			}
		}    
		// The result is a new list owned by the caller; an empty list means no listed attribute is
		// marked single-valued.
		return singleValueAttributes;
	}
	
}
