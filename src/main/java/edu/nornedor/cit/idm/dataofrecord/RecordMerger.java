package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.EmailAddress;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PhoneNumber;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecordMerger {

  protected static final Log l = LogFactory.getLog(RecordMerger.class);

  /** Merges the per-system lookups in the bundle into one PersonInfo, picking the source
   * of each field by the person's primary affiliation.
   * @param bundle the lookup results from each system
   * @return the merged person
   */
  public static PersonInfo dataToPersonInfo(LookupResultBundle bundle) {

    PersonInfo info = new PersonInfo();
    // important PersonInfo objects to consider bringing attributes over from
    PersonInfo idmDbInfo = bundle.idmDbInfo;
    PersonInfo workerInfo = bundle.workdayInfo;
    PersonInfo psInfo = bundle.psInfo;
    PersonInfo dirInfo = bundle.dirInfo;
    PersonInfo provMasterInfo = bundle.provMasterInfo;
    PersonInfo overrideInfo = bundle.idmOverrideInfo;

    // these fields always come from the IdM DB
    String[] alwaysIdmFields = {
      "Netid",
      "COEA",
      "Alias State"
    };
    // Each fixed-source group copies only keys present in that source, so a missing key leaves the
    // field unset. Later steps overwrite some of these keys: "Hide home address", "Email
    // nickname", "Working Title (override)" and "Email Routing".
    if (idmDbInfo != null) {
      for (String key : alwaysIdmFields) {
        if (idmDbInfo.getChild(key) != null)
          info.put(key, idmDbInfo.getChild(key));
      }
    }

    // second, init the primary affiliation
    for (Affiliation aff : dataToAffiliationList(bundle)) {
      info.addAffiliation(aff);
    }
    // we need the user's primary affiliation to help us figure out who
    // to grab bio/demo and contact data from.
    Affiliation affil = dataToPrimaryAffiliation(bundle);


    // these fields always come from workday regardless of the person's affil:
    String[] alwaysWdFields = {
      "Jobs",
      "Active Employee",
      "On-Leave Employee",
      "Terminated Employee",
      "Retired Employee",
      "Termination Category",
      "Termination Reason",
      "Termination Date",
      "Emeritus",
      "Workday lookup effective date",
      "Workday Hire Date",
      "Workday Original Hire Date",
      "Workday Benefits Date",
      "Deceased(WD)"
    };
    if (workerInfo!=null) {
      for (String key : alwaysWdFields) {
        if (workerInfo.getChild(key) != null)
          info.put(key, workerInfo.getChild(key));
      }
    }

    // these fields always come from peoplesoft regardless of the person's affil:
    String[] alwaysPsFields = {
      "Emplid",
      "Academic Career",
      "Academic Plan",
      "Academic Program",
      "Admit Term",
      "Admit Term Description",
      "Applid",
      "Applicant",
      "Admitted Student",
      "Active Student"
    };
    if (psInfo!=null) {
      for (String key : alwaysPsFields) {
        if (psInfo.getChild(key) != null)
          info.put(key, psInfo.getChild(key));
      }
    }
    // these fields always come from SunOne regardless of the person's affil:
    String[] alwaysDsFields = {
      "Exception Sponsor's Netid",
      "Exception Renewal Date",
      "Directory Type",
      "Email Routing",
      "Directory record status",
      "Hide local address",
      "Hide home address",
      "Hide name",
      "Labeled URI",
      "Email alternate",
      "Email aux",
      "Email published",
      "Campus address",
      "Campus Adress Room",
      "Campus Adress Facility Code",
      "Working Title (override)",
      "homePostalAddress",
      "cornelledulocaladdress",
      "Directory Nickname",
      "Project",
      "Spam filtering out-out",
    };
    if (dirInfo!=null) {
      for (String key : alwaysDsFields) {
        if (dirInfo.getChild(key) != null)
          info.put(key, dirInfo.getChild(key));
      }
    }

    // these fields always come from provisioning_master
    // regardless of the person's affil:
    String[] alwaysProvMasterFields = {
      "Student status",
      "Student status date",
      "Student suppression flag",
      "Suppress address",
      "Provisioning Master exchange state",
      "Provisioning Master person type",
      "College name",
      "Provisioning Master college code",
      "Provisioning Master state",
      "Email nickname",
      "Provisioning Master last-update app",
      "Provisioning Master last-update user",
      "Provisioning Master last-update date",
      "Provisioning Master Primary Dept Node4",
      "Provisioning Master Secondary Dept Node4",
      "Campus Adress Building Name",
      "Cornell Entitlements",
      "Cornell Entitlement Opt-Ins",
      "Mail Delivery Options",
      "NetID activation date",
      "Unaffiliated date",
      "Mailrouting date",
      "Entitlements date",
      "Entitlements Optin date",
      "Sticky Affiliations"
    };
    if (provMasterInfo!=null) {
      for (String key : alwaysProvMasterFields) {
        if (provMasterInfo.getChild(key) != null)
          info.put(key, provMasterInfo.getChild(key));
      }
    }

    if (bundle.adInfo != null)
      for (String key : new String[]{"In ADFS-deny group"})
        if (bundle.adInfo.getChild(key) != null)
          info.put(key, bundle.adInfo.getChild(key));

    // Each of these calls recomputes the primary affiliation from the bundle. None of them reads
    // info, so the fields copied above do not influence them.
    info.put("Names", dataToNameList(bundle));
    info.put("Phones", dataToPhoneList(bundle));
    info.put("Addresses", dataToAddressList(bundle));
    info.put("Emails", dataToEmailList(bundle));

    // hide mobile if any mobile phone is not visible
    boolean hideMobile = false;
    // One hidden mobile phone hides all of them, and with no mobile phone the flag is false. This
    // must run after "Phones" is put, because it reads the merged list including override phones.
    for (PhoneNumber ph : info.getPhones()) {
      if (ph.isMobile())
        hideMobile |= !ph.isVisible();
    }
    info.putBoolean("Hide mobile", hideMobile);

    // these fields may come from one of multiple workflows
    // and are set below, depending on the person's affil:
    Boolean hideHomeAddress=null;
    boolean gotBioDemo = false;
    String provMasterSourceCode = null; // P=PS, W=Workday, D=Directory, A=AliasDB

    String[] bioDemoFields = new String[]{
      "Date of Birth",
      "Date of Death"
    };
    if (affil != null) {
      if (affil.isStaffType()) {
        if (workerInfo != null) {
          // workdayinfo bio/demo exists, so prefer it for employees
          for (String thisKey : bioDemoFields) {
            if (workerInfo.containsKey(thisKey))
              info.put(thisKey, workerInfo.getChild(thisKey));
          }
          // Only the first home address in the merged list decides, and that list already includes
          // override addresses. With no home address, hideHomeAddress stays null here and is set
          // to true just below.
          for (Address thisAddr : info.getAddresses()) {
            if (thisAddr.isHome()) {
              hideHomeAddress = !thisAddr.isVisible();
              break;
            }
          }

          gotBioDemo = true;
          provMasterSourceCode = "W";
        } else {
          l.warn(info + " - is stafflike [" + affil + "], but did not find him in workday for bio/demo of record lookup.");
        }
        if (hideHomeAddress==null)
          hideHomeAddress = true;
      } else if (affil.isStudentType()) {
        if (psInfo != null) {
          // ps bio/demo exists, so prefer it for students
          for (String thisKey : bioDemoFields) {
            if (psInfo.containsKey(thisKey))
              info.put(thisKey, psInfo.getChild(thisKey));
          }
          // students always have their home address hidden
          hideHomeAddress = true;
          // For students this does not depend on any address's visibility.
          gotBioDemo = true;
          provMasterSourceCode = "P";
        } else {
          l.warn(info + " - is studentlike [" + affil + "], but did not find him in peoplesoft for bio/demo of record lookup.");
        }
      } else if (affil.getCornellEduPrimaryAffiliation().equals("alumni")) {
        if (psInfo != null) {
          // ps bio/demo exists, so prefer it for alumni
          for (String thisKey : bioDemoFields) {
            if (psInfo.containsKey(thisKey))
              info.put(thisKey, psInfo.getChild(thisKey));
          }
          // For alumni and associates hideHomeAddress is left null. It is later taken from the
          // directory's "Hide home address" when present, and otherwise set to true.
          gotBioDemo = true;
          provMasterSourceCode = "P";
        } else {
          l.warn(info + " - is alumni [" + affil + "], but did not find him in peoplesoft for bio/demo of record lookup.");
        }
      } else if (affil.getCornellEduPrimaryAffiliation().equals("associate")) {
        if (psInfo != null) {
          // ps bio/demo exists, so prefer it for associates
          for (String thisKey : bioDemoFields) {
            if (psInfo.containsKey(thisKey))
              info.put(thisKey, psInfo.getChild(thisKey));
          }
          gotBioDemo = true;
          provMasterSourceCode = "P";
        } else {
          l.warn(info + " - is associate [" + affil + "], but did not find him in peoplesoft for bio/demo of record lookup.");
        }
      } else if (workerInfo != null && workerInfo.hasNonStudentJob()) {
        // This is reached only for affiliations not matched above whose worker record has a
        // non-student job. It follows the same rules as the staff branch.
        for (String thisKey : bioDemoFields) {
          if (workerInfo.containsKey(thisKey))
            info.put(thisKey, workerInfo.getChild(thisKey));
        }
        for (Address thisAddr : info.getAddresses()) {
          if (thisAddr.isHome()) {
            hideHomeAddress = !thisAddr.isVisible();
            break;
          }
        }
        gotBioDemo = true;
        provMasterSourceCode = "W";
        if (hideHomeAddress==null)
          hideHomeAddress = true;
      }
    }

    // if we didn't get bio/demo from Workday or Peoplesoft,
    // we will get it from directory data, if it exists at all.
    if (!gotBioDemo) {
      if (dirInfo != null) {
        for (String thisKey : bioDemoFields) {
          if (dirInfo.containsKey(thisKey))
            info.put(thisKey, dirInfo.getChild(thisKey));
        }
        gotBioDemo = true;
        // A staff member with no workerInfo also reaches this fallback. The hideHomeAddress of
        // true set for staff above is then replaced by the directory's own setting.
        hideHomeAddress = dirInfo.getBoolean("Hide home address");
        provMasterSourceCode = "D";
      }
    }

    // An affiliated person with no bio/demo source aborts the whole merge with
    // IllegalStateException. A person with no affiliation continues, and the source code falls
    // back to "A" below.
    if (!gotBioDemo) {
      if (affil != null) {
        // an affiliated person must be found in some system of record
        String errorMessage = info + " - has an affiliation [" + affil + "], but did not find him in "
                + "any system (workday, ps, directory) for bio/demo of record lookup. Aborting!";
        l.error(errorMessage);
        throw new IllegalStateException(errorMessage);
      }
    }
    // This is reached only when affil is null, because an affiliated person without a source has
    // already thrown above.
    if (provMasterSourceCode == null) {
      if (affil == null)
        l.warn(info + " unable to determine what the provisioning_master \"source\" should be, but it's sort of OK because the guy doesn't have an affiliation. Setting it to AliasDB.");
      else
        l.warn(info + " unable to determine what the provisioning_master \"source\" should be! Setting it to AliasDB.");
      provMasterSourceCode = "A";
    }
    info.put("Provisioning Master source", provMasterSourceCode);

    // fall back to the directory setting, otherwise hide the home address
    if (hideHomeAddress==null) { // could not determine it from the data of record
      // This fails closed: with no signal from any source, the home address is hidden.
      if (dirInfo != null && dirInfo.containsKey("Hide home address"))
        hideHomeAddress = dirInfo.getBoolean("Hide home address");
      else {
        l.info(info + "couldn't determine hideHomeAddress from data of record for this person. Failing closed (i.e. default to true)");
        hideHomeAddress = true;
      }
    }
    info.putBoolean("Hide home address", hideHomeAddress);
    // apply the visibility to any existing home address
    for (Address thisAddr : info.getAddresses()) {
      // Writes the final decision back onto every home address in the merged list, so the "Hide
      // home address" flag and the address visibility agree.
      if (thisAddr.isHome()) {
        boolean origValue = thisAddr.isVisible();
        boolean newValue = !hideHomeAddress;
        if (origValue != newValue)
          thisAddr.setVisible(newValue);
      }
    }

    String netid = info.getNetid();
    if (netid != null && !netid.isEmpty()) {
      // This overwrites the "Email nickname" copied from provMasterInfo. With a null or empty
      // netid the copied value is kept.
      info.put("Email nickname", netid);
      // COEA users get their email alternate as nickname
      if (info.getBoolean("COEA")) {
        String alt = info.get("Email alternate");
        if (alt != null && !alt.isEmpty()) {
          info.put("Email nickname", alt);
        } else {
          l.warn(info + "IdM DB indicates this person is a COEA user, but i did not find an emailAlternate to use! defaulting to netid.");
        }
      }
    }

    // emergency contact info comes from provisioning master for students,
    // from the directory for other non-staff people.
    String[] emergContactInfoFields = new String[]{
      "Local Emergency Contact Name",
      "Local Emergency Contact Relation",
      "Local Emergency Contact Phone Number",
      "Remote Emergency Contact Name",
      "Remote Emergency Contact Relation",
      "Remote Emergency Contact Phone Number"
    };
    // A student whose provMasterInfo is missing is not staff, so that student falls through to the
    // directory branch below.
    if (provMasterInfo != null && affil != null && affil.isStudentType()) {
      for (String key : emergContactInfoFields) {
        if (provMasterInfo.getChild(key) != null)
          info.put(key, provMasterInfo.getChild(key));
      }
    } else if (dirInfo != null && (affil == null || (affil != null && !affil.isStaffType()))) {
      for (String key : emergContactInfoFields) {
        if (dirInfo.getChild(key) != null)
          info.put(key, dirInfo.getChild(key));
      }
    }

    String[] emergMassNotificationInfoFields = new String[]{
      "Emergency mass notification text phone",
      "Emergency mass notification voice phone"
    };
    if (dirInfo != null && (affil == null || affil.isException() || affil.isAffiliate())) {
      // only for people without an affiliation, exceptions and affiliates
      for (String key : emergMassNotificationInfoFields) {
        if (dirInfo.getChild(key) != null)
          info.put(key, dirInfo.getChild(key));
      }
    }

    // if emeritus and no jobs, make "Prof Emeritus" their working title
    if (info.isEmeritus() && info.getJobs().size() == 0)
      info.put("Working Title (override)", "Prof Emeritus");


    // take a date of death from another source if the data of record has none
    for (PersonInfo maybeInHere : Arrays.asList(provMasterInfo, psInfo, workerInfo)) {
      // The date is checked again on every pass, so the first source with a date wins, in the
      // order provMasterInfo, psInfo, workerInfo. This runs before the deceased check, so a date
      // found here can clear the affiliations.
      if (info.getDate("Date of Death")==null 
              && maybeInHere != null 
              && maybeInHere.getDate("Date of Death") != null) {
        l.warn(info + " - data of record date of death is null, but found a date in another datastore; using that value. ");
        info.putDate("Date of Death",maybeInHere.getDate("Date of Death"));
      }
    }

    // if deceased, clear the affiliations
    if (info.isDeceased()) {
      // This runs after every affiliation-based choice above has been made. Bio/demo, contact and
      // emergency sources still follow the person's affiliation; only the stored list is emptied.
      l.info(info + "deceased, no data of record affiliations");
      info.put("Affiliations",new Attribute());
    }
    
    // This runs after the deceased check. A deceased person keeps any "Unaffiliated date" copied
    // from provMasterInfo, while anyone still affiliated has it removed.
    if (info.getAffiliations().size() > 0)
      // affiliated people have no unaffiliated date
      info.putDate("Unaffiliated date",null);

    // put the @cmail or @gmailtest addresses back in mailrouting:
    if (info.getMailDeliveryOptions().contains("cmail")) {
      String mailRouting = info.get("Email Routing");
      if (mailRouting == null || !(mailRouting.contains("@cmail.university.example") || mailRouting.contains("@gmailtest.university.example"))) {
        l.warn(info + "user has cmail maildelivery option, but mailRouting does not contain netid@cmail.university.example ... adding it. (mailrouting: " + mailRouting + ")");
        // The existing routing is kept and the cmail address for the netid is appended after a
        // comma, so a one-address routing becomes two. An existing cmail or gmailtest address in
        // the routing prevents the append.
        if (mailRouting != null && !mailRouting.isEmpty())
          mailRouting = mailRouting + "," + info.getNetid() + "@cmail.university.example";
        else
          mailRouting = info.getNetid() + "@cmail.university.example";
        info.put("Email Routing", mailRouting);
      }
    }

    // apply IdM overrides for non-list attributes;
    // names, addresses, affiliations, phones and emails are handled separately
    if (overrideInfo != null) {
      // Overrides run last so that any scalar key they hold replaces everything set above,
      // including the derived "Hide home address", "Email nickname", "Email Routing" and
      // "Provisioning Master source". List keys are skipped because each dataTo*List method has
      // already merged override items one by one. Copying them here would throw away those merged
      // lists.
      for (Map.Entry<String, Attribute> pair : overrideInfo.getChildrenEntrySet()) {
        String key = pair.getKey();
        Attribute value = pair.getValue();
        if (value != null 
                && !"Names".equals(key) 
                && !"Addresses".equals(key) 
                && !"Affiliations".equals(key) 
                && !"Phones".equals(key) 
                && !"Emails".equals(key)) {
          l.debug(info + "applying override for key " + key + ": " 
                  + info.get(key) 
                  + " -> " 
                  + overrideInfo.get(key));
          info.put(key, overrideInfo.getChild(key));
        }
      }
    }
    return info;
  }

  public static List<Affiliation> dataToAffiliationList(LookupResultBundle bundle) {
    // Affiliations are appended in the order workday, ps, directory, AD, override, provisioning
    // master, without de-duplication. The same affiliation from two sources appears twice, and a
    // bundle with no sources gives an empty list.
    List<Affiliation> list = new ArrayList<Affiliation>();
    // collect the affiliations from every available source

    if (bundle.workdayInfo != null)
      list.addAll(bundle.workdayInfo.getAffiliations());
    if (bundle.psInfo != null)
      list.addAll(bundle.psInfo.getAffiliations());
    if (bundle.dirInfo != null)
      list.addAll(bundle.dirInfo.getAffiliations());
    if (bundle.adInfo != null)
      list.addAll(bundle.adInfo.getAffiliations());
    if (bundle.idmOverrideInfo != null)
      list.addAll(bundle.idmOverrideInfo.getAffiliations());
    if (bundle.provMasterInfo != null)
      list.addAll(bundle.provMasterInfo.getAffiliations());

    return list;
  }

  public static Attribute dataToPhoneList(LookupResultBundle bundle) {
    Attribute list = new Attribute();
    Affiliation affil = dataToPrimaryAffiliation(bundle);
    // where to grab these from depends on the user's affil.
    PersonInfo sourceOfHomeWorkFaxMobile = null;
    PersonInfo sourceOfLocal = null;
    PersonInfo sourceOfCampus = null;
    // Branch order matters. A staff affiliation with no worker record, or a student with no ps
    // record, drops to a later branch, and if none matches, to the directory fallback. With no
    // affiliation all sources stay null, so only activation, pager and untyped fill-in phones are
    // added.
    if (affil != null && affil.isStaffType() && bundle.workdayInfo != null) {
      sourceOfHomeWorkFaxMobile = bundle.workdayInfo;
      sourceOfLocal = bundle.workdayInfo;
      sourceOfCampus = bundle.workdayInfo;
    } else if (affil != null && affil.isStudentType() && bundle.psInfo != null) {
      sourceOfHomeWorkFaxMobile = bundle.psInfo;
      sourceOfLocal = bundle.psInfo;
      sourceOfCampus = null;
    } else if (affil != null && (affil.isAffiliate() || affil.isException()) && bundle.dirInfo != null) {
      sourceOfHomeWorkFaxMobile = bundle.dirInfo;
      sourceOfCampus = bundle.dirInfo;
      sourceOfLocal = bundle.dirInfo;
    } else if (affil != null && affil.isAlumni() && bundle.psInfo != null) {
      // Alumni keep no typed phones, but their psInfo and workerInfo phones still come in below as
      // untyped copies.
      sourceOfHomeWorkFaxMobile = null; // do not keep
      sourceOfCampus = null;
      sourceOfLocal = null;
    } else if (affil != null) {
      // no data of record source for this affiliation; fall back to the directory
      l.warn(bundle.dirInfo + "looking in SunOne for contact info for person of affiliation " + affil + " (missing entry in data of record location?)");
      sourceOfHomeWorkFaxMobile = bundle.dirInfo;
      sourceOfCampus = bundle.dirInfo;
      sourceOfLocal = bundle.dirInfo;
    }

    // once we know where we're keeping local, home, mobile, etc. data, grab that data:
    // home: Home, Work, Fax, Mobile
    if (sourceOfHomeWorkFaxMobile != null) {
      for (PhoneNumber thisPhone : sourceOfHomeWorkFaxMobile.getPhones()) {
        if (thisPhone.isHome() || thisPhone.isWork() || thisPhone.isFax() || thisPhone.isMobile())
          list.add(thisPhone);
      }
    }
    // campus: Campus
    if (sourceOfCampus != null) {
      for (PhoneNumber thisPhone : sourceOfCampus.getPhones())
        if (thisPhone.isCampus())
          list.add(thisPhone);
    }
    // local: local
    if (sourceOfLocal != null) {
      for (PhoneNumber thisPhone : sourceOfLocal.getPhones())
        if (thisPhone.isLocal())
          list.add(thisPhone);
    }

    // NetID Activation from Workday if it's present
    if (bundle.workdayInfo != null) {
      // A missing activation value shows up as NotFoundException, and nothing is added.
      try {
        PhoneNumber hrNetidAc = bundle.workdayInfo.getHrNetidAcTxtPhone().copyWithoutTypeFlags();
        hrNetidAc.putBoolean("HR NetID Activation", true);
        list.add(hrNetidAc);
      } catch (NotFoundException e) {
      }
    }
    // NetID Activation from Peoplesoft if it's present
    if (bundle.psInfo != null) {
      try {
        PhoneNumber admNetidAc = bundle.psInfo.getAdmissionsNetidAcTxtPhone().copyWithoutTypeFlags();
        admNetidAc.putBoolean("Admissions NetID Activation", true);
        list.add(admNetidAc);
      } catch (NotFoundException e) {
      }
    }

    // Pager from directory is okay if it's present
    if (bundle.dirInfo != null) {
      for (PhoneNumber thisPhone : bundle.dirInfo.getPhones()) {
        if (thisPhone.isPager())
          list.add(thisPhone);
      }
    }

    // add the remaining PS and Workday phones we don't have yet, without type flags:
    PersonInfo[] getPhonesFromHere = new PersonInfo[]{bundle.psInfo, bundle.workdayInfo};
    // Duplicates are found by digits without country code, checked against everything already
    // collected, including pager, activation and earlier fill-in entries. psInfo is checked before
    // workerInfo, so its copy wins. Copies lose their type flags, so an override never replaces
    // them.
    for (PersonInfo pi : getPhonesFromHere) {
      if (pi != null) {
        for (PhoneNumber thisPhone : pi.getPhones()) {
          String thisPhoneDigits = thisPhone.getDigitsNoCc();
          boolean haveItAlready = false;
          for (Attribute checkingAttr : list) {
            PhoneNumber checkingPhone = (PhoneNumber) checkingAttr;
            String checkingDigits = checkingPhone.getDigitsNoCc();
            if (checkingDigits.equals(thisPhoneDigits)) {
              haveItAlready = true;
              break;
            }
          }
          if (!haveItAlready) {
            PhoneNumber addMe = thisPhone.copyWithoutTypeFlags();
            list.add(addMe);
          }
        }
      }
    }
    if (bundle.idmOverrideInfo != null) {
      for (PhoneNumber thisOverridePhone : bundle.idmOverrideInfo.getPhones()) {
        // try to replace or just-add:
        boolean foundIt = false;
        // An override replaces every entry that shares any one type with it, not just the first,
        // and the entry keeps its key. An override that matches no type is appended.
        for (Map.Entry<String, Attribute> checkMePair : list.getChildrenEntrySet()) {
          PhoneNumber checkMe = (PhoneNumber) checkMePair.getValue();
          if ((thisOverridePhone.isAdmissionsTxt() && checkMe.isAdmissionsTxt())
                  || (thisOverridePhone.isCampus() && checkMe.isCampus())
                  || (thisOverridePhone.isFax() && checkMe.isFax())
                  || (thisOverridePhone.isHome() && checkMe.isHome())
                  || (thisOverridePhone.isHrTxt() && checkMe.isHrTxt())
                  || (thisOverridePhone.isLocal() && checkMe.isLocal())
                  || (thisOverridePhone.isMobile() && checkMe.isMobile())
                  || (thisOverridePhone.isWork() && checkMe.isWork())
                  || (thisOverridePhone.isPager() && checkMe.isPager())) {
            list.put(checkMePair.getKey(), thisOverridePhone);
            foundIt = true;
          }
        }
        if (!foundIt) {
          list.add(thisOverridePhone);
        }
        l.debug(bundle + " applying override for phone (replacing?" + foundIt + "): " + thisOverridePhone);
      }
    }
    return list;
  }

  public static Attribute dataToNameList(LookupResultBundle bundle) {
    Attribute list = new Attribute();
    Affiliation affil = dataToPrimaryAffiliation(bundle);
    // where to grab these from depends on the user's affil.
    PersonInfo sourceOfNames = null;
    // A staff member with psInfo but no worker record takes names from psInfo through the later
    // staff branch, unless an earlier branch matches first.
    if (affil != null && affil.isStaffType() && bundle.workdayInfo != null) {
      sourceOfNames = bundle.workdayInfo;
    } else if (affil != null && affil.isStudentType() && bundle.psInfo != null) {
      sourceOfNames = bundle.psInfo;
    } else if (affil != null && (affil.isAffiliate() || affil.isException()) && bundle.dirInfo != null) {
      sourceOfNames = bundle.dirInfo;
    } else if (affil != null && affil.isAlumni() && bundle.psInfo != null) {
      sourceOfNames = bundle.psInfo;
    } else if (affil != null && affil.isStaffType() && bundle.psInfo != null) {
      // staff without a workday record
      sourceOfNames = bundle.psInfo;
    } else if (affil != null) {
      l.warn(bundle.dirInfo + "looking in SunOne for contact info for person of affiliation " + affil + " (missing entry in data of record location?)");
      sourceOfNames = bundle.dirInfo;
    }
    if (sourceOfNames != null) {
      for (Attribute thisName : sourceOfNames.getNames()) {
        list.add(thisName);
      }
    }

    // fill in from remaining available sources
    PersonInfo[] getNamesFromHere = new PersonInfo[]{bundle.workdayInfo, bundle.psInfo, bundle.dirInfo};
    // The same full name counts as a duplicate whatever source it came from. The first one is
    // kept, in the order primary source, workday, ps, directory.
    for (PersonInfo pi : getNamesFromHere) {
      if (pi != null) {
        for (Name thisName : pi.getNames()) {
          String thisFullName = thisName.getFullName();
          boolean haveItAlready = false;
          for (Attribute checkingAttr : list) {
            Name checkingName = (Name) checkingAttr;
            String checkingFullName = checkingName.getFullName();
            if (checkingFullName.equals(thisFullName)) {
              haveItAlready = true;
              break;
            }
          }
          if (!haveItAlready) {
            // This applies only when a primary source was chosen; otherwise every source's names
            // keep their own flags and several legal names can coexist. The flags are set on the
            // name object itself, not on a copy.
            if (sourceOfNames != null) {
              // explicitly mark names from other sources as neither legal nor preferred
              // (in case the sources have different opinions on what the legal name is)
              thisName.putBoolean("Legal Name", false);
              thisName.putBoolean("Preferred Name", false);
            }
            list.add(thisName);
          }
        }
      }
    }

    if (bundle.idmOverrideInfo != null) {
      for (Name thisOverride : bundle.idmOverrideInfo.getNames()) {
        // try to replace or just-add:
        boolean foundIt = false;
        // A legal override replaces every legal entry, and a preferred override replaces every
        // preferred entry. A name that is both replaces both kinds.
        for (Map.Entry<String, Attribute> checkMePair : list.getChildrenEntrySet()) {
          Name checkMe = (Name) checkMePair.getValue();
          if (thisOverride.isLegalName() && checkMe.isLegalName()
                  || (thisOverride.isPreferredName() && checkMe.isPreferredName())) {
            list.put(checkMePair.getKey(), thisOverride);
            foundIt = true;
          }
        }
        if (!foundIt) {
          list.add(thisOverride);
        }
        l.debug(bundle + " applying override for name: " + thisOverride);
      }
    }
    return list;
  }

  public static Attribute dataToAddressList(LookupResultBundle bundle) {
    Attribute list = new Attribute();
    Affiliation affil = dataToPrimaryAffiliation(bundle);
    // where to grab these from depends on the user's affil.
    PersonInfo sourceOfHomeWork = null;
    PersonInfo sourceOfLocal = null;
    // Unlike phones and names, addresses have no directory fallback branch. An affiliation not
    // matched here keeps only activation addresses and untyped fill-in addresses.
    if (bundle.workdayInfo != null && affil != null && affil.isStaffType()) {
      sourceOfHomeWork = bundle.workdayInfo;
      // For staff the local address comes from dirInfo, not workerInfo. If dirInfo is null, no
      // typed local address is kept.
      sourceOfLocal = bundle.dirInfo;
    } else if (bundle.psInfo != null && affil != null && affil.isStudentType()) {
      sourceOfHomeWork = bundle.psInfo;
      sourceOfLocal = bundle.psInfo;
    } else if (affil != null && (affil.isAffiliate() || affil.isException()) && bundle.dirInfo != null) {
      sourceOfHomeWork = bundle.dirInfo;
      sourceOfLocal = bundle.dirInfo;
    } else if (affil != null && affil.isAlumni() && bundle.psInfo != null) {
      sourceOfHomeWork = null; // do not keep
      sourceOfLocal = null;
    }

    // once we know where we're keeping home, local, etc. address data, grab that data:
    // home: Home, Work
    if (sourceOfHomeWork != null) {
      for (Address thisAddress : sourceOfHomeWork.getAddresses()) {
        if (thisAddress.isHome() || thisAddress.isWork()) {
          list.add(thisAddress);
        }
      }
    }
    // for staff, local addresses come from the directory
    // Local: Local
    if (sourceOfLocal != null) {
      for (Address thisAddress : sourceOfLocal.getAddresses()) {
        if (thisAddress.isLocal()) {
          list.add(thisAddress);
        }
      }
    }

    // NetId Activation from Workday if it's present
    if (bundle.workdayInfo != null) {
      try {
        Address hrNetidAc = bundle.workdayInfo.getHrNetidAcPostal().copyWithoutTypeFlags();
        hrNetidAc.putBoolean("HR NetID Activation", true);
        list.add(hrNetidAc);
      } catch (NotFoundException e) {
      }
    }
    // NetId Activation from Peoplesoft if it's present
    if (bundle.psInfo != null) {
      try {
        Address admNetidAc = bundle.psInfo.getAdmissionsNetidAcPostal().copyWithoutTypeFlags();
        admNetidAc.putBoolean("Admissions NetID Activation", true);
        list.add(admNetidAc);
      } catch (NotFoundException e) {
      }
    }

    // fill in from remaining available sources, without type flags
    PersonInfo[] getAddrsFromHere = new PersonInfo[]{bundle.workdayInfo, bundle.psInfo, bundle.dirInfo};
    // Duplicates are found by comparing toAddressFormat text. Activation entries were added first,
    // so a source address with the same text as one of them is skipped.
    for (PersonInfo pi : getAddrsFromHere) {
      if (pi != null) {
        for (Address thisAddr : pi.getAddresses()) {
          String thisFullAddr = thisAddr.toAddressFormat();
          boolean haveItAlready = false;
          for (Attribute checkingAttr : list) {
            Address checkingName = (Address) checkingAttr;
            String checkingFullAddr = checkingName.toAddressFormat();
            if (checkingFullAddr.equals(thisFullAddr)) {
              haveItAlready = true;
              break;
            }
          }
          if (!haveItAlready) {
            list.add(thisAddr.copyWithoutTypeFlags());
          }
        }
      }
    }
    if (bundle.idmOverrideInfo != null) {
      for (Address thisOverride : bundle.idmOverrideInfo.getAddresses()) {
        boolean foundIt = false;
        // Overrides follow the same replace rule as phones, applied to the home, work, local and
        // both activation kinds.
        for (Map.Entry<String, Attribute> checkMePair : list.getChildrenEntrySet()) {
          Address checkMe = (Address) checkMePair.getValue();
          if (thisOverride.isAdmissionsNetidAc() && checkMe.isAdmissionsNetidAc()
                  || (thisOverride.isHome() && checkMe.isHome())
                  || (thisOverride.isHrNetidAc() && checkMe.isHrNetidAc())
                  || (thisOverride.isLocal() && checkMe.isLocal())
                  || (thisOverride.isWork() && checkMe.isWork())) {
            list.put(checkMePair.getKey(), thisOverride);
            foundIt = true;
          }
        }
        if (!foundIt) {
          list.add(thisOverride);
        }
        l.debug(bundle + " applying override for address: " + thisOverride);
      }
    }
    return list;
  }

  public static Attribute dataToEmailList(LookupResultBundle bundle) {
    Attribute list = new Attribute();
    Affiliation affil = dataToPrimaryAffiliation(bundle);
    // Emails are not de-duplicated. Both sources are kept in full, except the home and CUAS
    // entries of the source that does not match the affiliation. At most one of these flags is
    // ever set.
    boolean ignorePsWorkAndHome = false;
    boolean ignoreWdWorkAndHome = false;
    // where to grab these from depends on the user's affil. either set:
    if (bundle.workdayInfo != null && (affil != null && affil.isStaffType())) {
      // staff: skip the PS home and CUAS addresses
      ignorePsWorkAndHome = true;
    } else if (bundle.psInfo != null && affil != null && affil.isStudentType()) {
      // students: skip the Workday home and CUAS addresses
      ignoreWdWorkAndHome = true;
    }

    if (bundle.workdayInfo != null) {
      for (EmailAddress thisWdEmail : bundle.workdayInfo.getEmails()) {
        if (ignoreWdWorkAndHome && (thisWdEmail.isHome() || thisWdEmail.isCuas())) {
          // nothing - skip it 
        } else {
          list.add(thisWdEmail);
        }
      }
    }
    if (bundle.psInfo != null) {
      for (EmailAddress thisPsEmail : bundle.psInfo.getEmails()) {
        if (ignorePsWorkAndHome && (thisPsEmail.isHome() || thisPsEmail.isCuas())) {
          // nothing - skip it 
        } else {
          list.add(thisPsEmail);
        }
      }
    }

    // NetID Activation emails, if present
    if (bundle.workdayInfo != null) {
      try {
        EmailAddress hrNetidAc = bundle.workdayInfo.getHrNetidAcEmail().copyWithoutTypeFlags();
        hrNetidAc.putBoolean("HR Netid Activation", true);
        list.add(hrNetidAc);
      } catch (NotFoundException e) {
      }
    }
    if (bundle.psInfo != null) {
      try {
        EmailAddress admNetidAc = bundle.psInfo.getAdmissionsNetidAcEmail().copyWithoutTypeFlags();
        admNetidAc.putBoolean("Admissions Netid Activation", true);
        list.add(admNetidAc);
      } catch (NotFoundException e) {
      }
    }

    // individual emails from override:
    if (bundle.idmOverrideInfo != null) {
      for (EmailAddress thisOverride : bundle.idmOverrideInfo.getEmails()) {
        // try to replace or just-add:
        boolean foundIt = false;
        // Only home, CUAS and activation types can replace an existing entry. An override of any
        // other type is always appended.
        for (Map.Entry<String, Attribute> checkMePair : list.getChildrenEntrySet()) {
          EmailAddress checkMe = (EmailAddress) checkMePair.getValue();
          if (thisOverride.isAdmissionsNetidAc() && checkMe.isAdmissionsNetidAc()
                  || (thisOverride.isHome() && checkMe.isHome())
                  || (thisOverride.isHrNetidAc() && checkMe.isHrNetidAc())
                  || (thisOverride.isCuas() && checkMe.isCuas())) {
            list.put(checkMePair.getKey(), thisOverride);
            foundIt = true;
          }
        }
        if (!foundIt) {
          list.add(thisOverride);
        }
        l.debug(bundle + " applying override for email address: " + thisOverride);
      }
    }

    return list;
  }

  public static Affiliation dataToPrimaryAffiliation(LookupResultBundle bundle) {
    // A throwaway PersonInfo is built here only to reuse its primary-affiliation ranking. It is
    // rebuilt on every call, and one dataToPersonInfo run calls this five times.
    List<Affiliation> affiliationList = dataToAffiliationList(bundle);
    PersonInfo info = new PersonInfo();
    for (Affiliation aff : affiliationList)
      info.addAffiliation(aff);
    Affiliation affil = info.getPrimaryAffiliation();
    // the directory type counts unless the directory record status is "CS"
    Affiliation directoryType = null;
    if (bundle.dirInfo != null) {
      String directoryCleanupStatus = bundle.dirInfo.get("cornelledurecordstatus");
      // The directory type is ignored when "cornelledurecordstatus" equals "CS" in any letter
      // case. A missing status does not block it.
      if (bundle.dirInfo.getDirectoryType() != null && !"CS".equalsIgnoreCase(directoryCleanupStatus)) {
        directoryType = bundle.dirInfo.getDirectoryType();
      }
    }

    // if the directory type is not null, we look to see how the directory type
    // ranks against the datastore-derived affiliation.
    // if directory is preferred, we use that instead.
    // else, the datastore affiliation is still the winner
    if (directoryType != null && directoryType.takesPrecedenceOver(affil)) {
      // The directory type replaces the derived affiliation only when takesPrecedenceOver ranks it
      // higher; otherwise the data-of-record affiliation stands.
      l.info(bundle.dirInfo + "directory type higher priority than data of record affiliation, using directory type (perhaps pending-deprov or pre-provisioned): " + directoryType + " > " + affil);
      affil = directoryType;
    }
    return affil;
  }
}
