/*
 * Holds one directory-server entry as plain string attributes that a caller fills in through
 * setters after a query, with no validation or conversion on the way in. Only the renewal date is
 * interpreted: getRenewalDateAsDate parses it from yyyyMMdd text, and getFormattedRenewalDate
 * builds on that to render it as M/d/yyyy or "(none)". The dump method writes the stored values to
 * the instance logger one per line for diagnosis, masking the PIN. No setter depends on another,
 * so fields can be set in any order and any of them may stay null.
 */
package edu.nornedor.cit.idm.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/******************************************************************************
*
* File:      DirectoryServerInfo.java
*
* Comments:  Class containing all attributes from the CIT Directory
*            Server that will be returned as a result of a query against
*            it.
*
******************************************************************************/

public class DirectoryServerInfo 
{
   /**
    * Distinguished name of the entry; like the other attribute fields it starts null and stays
    * null unless its setter is called.
    */
   private String dn;

   /**
    * Identity and name attributes, each kept exactly as given; uid is also what the renewal-date
    * parse warning reports, through getUid.
    */
   private String uid;
   private String cornelledunetid;
   private String cornelleduemplid;
   private String givenName;
   private String cornelledumiddlename;
   private String sn;
   private String cornelledunamesuffix;
   private String cn;
   private String displayName;
   private String cornelledutype;
   private String edupersonprimaryaffiliation;
   private String cornelleduacadcollege;

   /**
    * The PIN is held here in raw form; its getter returns it unmasked, and only dump hides it.
    */
   private String edupersonprincipalname;
   private String cornelleduPolicyAgreement;
   private String cornelleduPIN;
   private String cornelleduPINstatus;
   /**
    * Date-like values here and in the *dt fields below are kept as unparsed strings; only
    * cornelledurenewaldt is ever turned into a Date by this class.
    */
   private String cornelleduPINCreationDt;
   private String C;
   private String O;
   private String cornelledudefaultpo;
   private String mailroutingaddress;
   private String mail;
   private String description;
   private String eduPersonOrgDn;
   private String cornelledurecordstatus;
   private String cornelledurecordstatusdt;
   private String cornelledueestatus;
   private String cornelledueestatusdt;
   private String cornelledustustatus;
   private String cornelledustustatusdt;
   private String cornelleduhidename;
   private String cornelledudeptname1;
   private String cornelleducampusphone;
   private String cornelleduproxy;
   /**
    * Renewal date text, expected as yyyyMMdd by getRenewalDateAsDate; any other form still stores
    * fine but reads back as no date.
    */
   private String cornelledurenewaldt;
   private String cornelledudeptid1;

   /**
    * Instance logger named after the runtime class, used by dump and by the renewal-date warning;
    * final, so it is set once at construction.
    */
   private final Log l = LogFactory.getLog (this.getClass());

   /**
    * No-argument constructor, so the object starts empty and is populated afterwards through the
    * setters.
    */
   public DirectoryServerInfo () { }

   public String getDn() {
      return dn;
   }

   public void setDn(String dn) {
      this.dn = dn;
   }

   public String getUid() {
      return uid;
   }

   public void setUid(String uid) {
      this.uid = uid;
   }

   public String getCornelledunetid() {
      return cornelledunetid;
   }

   public void setCornelledunetid(String cornelledunetid) {
      this.cornelledunetid = cornelledunetid;
   }

   public String getCornelleduemplid() {
      return cornelleduemplid;
   }

   public void setCornelleduemplid(String cornelleduemplid) {
      this.cornelleduemplid = cornelleduemplid;
   }

   public String getGivenName() {
      return givenName;
   }

   public void setGivenName(String givenName) {
      this.givenName = givenName;
   }

   public String getCornelledumiddlename() {
      return cornelledumiddlename;
   }

   public void setCornelledumiddlename(String cornelledumiddlename) {
      this.cornelledumiddlename = cornelledumiddlename;
   }

   public String getSn() {
      return sn;
   }

   public void setSn(String sn) {
      this.sn = sn;
   }

   public String getCornelledunamesuffix() {
      return cornelledunamesuffix;
   }

   public void setCornelledunamesuffix(String cornelledunamesuffix) {
      this.cornelledunamesuffix = cornelledunamesuffix;
   }

   public String getCn() {
      return cn;
   }

   public void setCn(String cn) {
      this.cn = cn;
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getCornelledutype() {
      return cornelledutype;
   }

   public void setCornelledutype(String cornelledutype) {
      this.cornelledutype = cornelledutype;
   }

   public String getEdupersonprimaryaffiliation() {
      return edupersonprimaryaffiliation;
   }

   public void setEdupersonprimaryaffiliation(String edupersonprimaryaffiliation) {
      this.edupersonprimaryaffiliation = edupersonprimaryaffiliation;
   }

   public String getCornelleduacadcollege() {
      return cornelleduacadcollege;
   }

   public void setCornelleduacadcollege(String cornelleduacadcollege) {
      this.cornelleduacadcollege = cornelleduacadcollege;
   }

   /**
    * Returns the PIN unmasked, unlike dump; callers that log or display it must hide it
    * themselves.
    */
   public String getCornelleduPIN() {
      return cornelleduPIN;
   }

   public void setCornelleduPIN(String cornelleduPIN) {
      this.cornelleduPIN = cornelleduPIN;
   }

   public String getCornelleduPINstatus() {
      return cornelleduPINstatus;
   }

   public void setCornelleduPINstatus(String cornelleduPINstatus) {
      this.cornelleduPINstatus = cornelleduPINstatus;
   }

   public String getCornelleduPINCreationDt() { 
      return cornelleduPINCreationDt; 
   }
   
   /**
    * Stores the creation date exactly as given; no format is checked or assumed.
    */
   public void setCornelleduPINCreationDt(String dt) {
      this.cornelleduPINCreationDt = dt;
   }

   public String getC() {
      return C;
   }

   public void setC(String c) {
      C = c;
   }

   public String getO() {
      return O;
   }

   public void setO(String o) {
      O = o;
   }

   public String getCornelledudefaultpo() {
      return cornelledudefaultpo;
   }

   public void setCornelledudefaultpo(String cornelledudefaultpo) {
      this.cornelledudefaultpo = cornelledudefaultpo;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getMailroutingaddress() {
      return mailroutingaddress;
   }

   public void setMailroutingaddress(String mailroutingaddress) {
      this.mailroutingaddress = mailroutingaddress;
   }

   public String getMail() {
      return mail;
   }

   public void setMail(String mail) {
      this.mail = mail;
   }

   public String getEduPersonOrgDn() {
      return eduPersonOrgDn;
   }

   public void setEduPersonOrgDn(String eduPersonOrgDn) {
      this.eduPersonOrgDn = eduPersonOrgDn;
   }

   public String getCornelledurecordstatus() {
      return cornelledurecordstatus;
   }

   public void setCornelledurecordstatus(String cornelledurecordstatus) {
      this.cornelledurecordstatus = cornelledurecordstatus;
   }

   public String getCornelledurecordstatusdt() {
      return cornelledurecordstatusdt;
   }

   public void setCornelledurecordstatusdt(String cornelledurecordstatusdt) {
      this.cornelledurecordstatusdt = cornelledurecordstatusdt;
   }

   public String getEdupersonprincipalname() {
      return edupersonprincipalname;
   }

   public void setEdupersonprincipalname(String edupersonprincipalname) {
      this.edupersonprincipalname = edupersonprincipalname;
   }

   public String getCornelleduPolicyAgreement() {
      return cornelleduPolicyAgreement;
   }

   public void setCornelleduPolicyAgreement(String cornelleduPolicyAgreement) {
      this.cornelleduPolicyAgreement = cornelleduPolicyAgreement;
   }

   public String getCornelledueestatus() {
      return cornelledueestatus;
   }

   public void setCornelledueestatus(String cornelledueestatus) {
      this.cornelledueestatus = cornelledueestatus;
   }

   public String getCornelledueestatusdt() {
      return cornelledueestatusdt;
   }

   public void setCornelledueestatusdt(String cornelledueestatusdt) {
      this.cornelledueestatusdt = cornelledueestatusdt;
   }

   public String getCornelledustustatus() {
      return cornelledustustatus;
   }

   public void setCornelledustustatus(String cornelledustustatus) {
      this.cornelledustustatus = cornelledustustatus;
   }

   public String getCornelledustustatusdt() {
      return cornelledustustatusdt;
   }

   public void setCornelledustustatusdt(String cornelledustustatusdt) {
      this.cornelledustustatusdt = cornelledustustatusdt;
   }

   public String getCornelleduhidename() {
      return cornelleduhidename;
   }

   public void setCornelleduhidename(String cornelleduhidename) {
      this.cornelleduhidename = cornelleduhidename;
   }

   public String getCornelleducampusphone() {
      return cornelleducampusphone;
   }

   public void setCornelleducampusphone(String cornelleducampusphone) {
      this.cornelleducampusphone = cornelleducampusphone;
   }

   public String getCornelledudeptname1() {
      return cornelledudeptname1;
   }

   public void setCornelledudeptname1(String cornelledudeptname1) {
      this.cornelledudeptname1 = cornelledudeptname1;
   }

   public String getCornelleduproxy() {
      return cornelleduproxy;
   }

   public void setCornelleduproxy(String cornelleduproxy) {
      this.cornelleduproxy = cornelleduproxy;
   }

   public String getCornelledurenewaldt() {
      return cornelledurenewaldt;
   }

   /**
    * Accepts any string, including null or empty; the format is only checked later, when
    * getRenewalDateAsDate reads it.
    */
   public void setCornelledurenewaldt(String d) {
      this.cornelledurenewaldt = d;
   }

   /**
    * Returns null rather than throwing whenever the renewal date is absent, empty or unparsable,
    * so callers must null-check the result.
    */
   public Date getRenewalDateAsDate() {
      Date d = null;
      // Null and empty text both mean no date and return null silently, with no warning logged.
      if (cornelledurenewaldt!=null && !cornelledurenewaldt.isEmpty()) {
         // A new formatter is built on each call, so no SimpleDateFormat instance is shared
         // between calls or threads. The parsed result is midnight of that day in the JVM default
         // time zone.
         SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
         try {
            // DateFormat.parse reads from the start of the string and ignores trailing characters,
            // and the formatter is lenient by default, so a month of 13 rolls into the next year
            // instead of failing.
            d = formatter.parse(cornelledurenewaldt);
         } catch (ParseException e) {
            // A parse failure is logged with the uid and the raw value, then swallowed, so d stays
            // null.
            l.warn ("DirectoryServerInfo for [" + getUid() + "]: un-parsable renewal date (expected yyyyMMdd) ["+ cornelledurenewaldt + "]: " + e);
         }
      }
      return d;
   }

   /**
    * Renders the renewal date for display with no leading zeros on month or day: stored month 03
    * and day 05 come out as 3/5 followed by the four-digit year.
    */
   public String getFormattedRenewalDate () throws Exception {
      // Null text short-circuits to "(none)" before any parsing is attempted.
      if (cornelledurenewaldt==null) return "(none)";
      Date renewalDate = getRenewalDateAsDate();
      // Empty or unparsable text also yields "(none)", the unparsable case only after a warning
      // has been logged.
      if (renewalDate==null) return "(none)";
      SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");
      return formatter.format(renewalDate);
   }

   public String getCornelledudeptid1() {
      return cornelledudeptid1;
   }

   public void setCornelledudeptid1(String cornelledudeptid1) {
      this.cornelledudeptid1 = cornelledudeptid1;
   }

   /**
    * Writes the stored values to the info log, one line each, grouped by blank lines; it changes
    * no state and prints null for unset fields.
    */
   public void dump() {
      l.info("dn = "+ dn);
      l.info("uid = "+ uid);
      l.info("cornelledunetid = "+ cornelledunetid);
      l.info("cornelleduemplid = "+ cornelleduemplid);
      l.info(" ");

      l.info("cornelledutype = "+ cornelledutype);
      l.info("edupersonprimaryaffiliation = "+ edupersonprimaryaffiliation);
      l.info(" ");

      l.info("givenName = "+ givenName);
      l.info("cornelledumiddlename = "+ cornelledumiddlename);
      l.info("sn = "+ sn);
      l.info("cornelledunamesuffix = "+ cornelledunamesuffix);
      l.info("cn = "+ cn);
      l.info("displayName = "+ displayName);
      l.info(" ");

      l.info("mailRoutingAddress = "+ mailroutingaddress);
      l.info("mail = "+ mail);
      l.info("cornelleduacadcollege = "+ cornelleduacadcollege);
      l.info(" ");

      l.info("cornelledueestatus = "+ cornelledueestatus);
      l.info("cornelledueestatusdt = "+ cornelledueestatusdt);
      l.info("cornelledustustatus = "+ cornelledustustatus);
      l.info("cornelledustustatusdt = "+ cornelledustustatusdt);
      l.info(" ");

      l.info("c = "+ C);
      l.info("o = "+ O);
      l.info("eduPersonOrgDN = "+ eduPersonOrgDn);
      l.info("cornelledudefaultpo = "+ cornelledudefaultpo);
      // the PIN itself is never written to the log
      l.info("cornelleduPIN = "+ (cornelleduPIN==null ? null : "[hidden]"));
      l.info("cornelleduPINstatus = "+ cornelleduPINstatus);
      l.info("cornelleduPINCreationDt = "+ cornelleduPINCreationDt);
      l.info("cornelleduPolicyAgreement = "+ cornelleduPolicyAgreement);
      l.info("description = "+ description);

      l.info("cornelledurecordstatus = "+ cornelledurecordstatus);
      l.info("cornelledurecordstatusdt = "+ cornelledurecordstatusdt);

      l.info("cornelleduhidename = "+ cornelleduhidename);
      l.info("cornelleducampusphone "+ cornelleducampusphone);
      l.info("cornelledudeptname1 "+ cornelledudeptname1);

      l.info("cornelleduproxy = "+ cornelleduproxy);

      // The renewal date is logged as the raw stored string, not in its parsed or formatted form.
      l.info("cornelledurenewaldt = "+ cornelledurenewaldt);
      l.info("cornelledudeptid1 = "+ cornelledudeptid1);
   }

}
