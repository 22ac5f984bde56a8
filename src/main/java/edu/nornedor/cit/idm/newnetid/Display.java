/*
 * Looks up one person or a group of new students across many identity stores and writes what it
 * finds to the log. Those stores are PeopleSoft, the identity-management DB and the DBs that share
 * its connection, the directory server, Active Directory, the KDC, Google Apps and the
 * security-questions DB. The constructor builds every client from one Config, and the display
 * methods then only read through them. Each source in the per-person displays has its own try
 * block, so a failing source logs an error and the later sections still print. The prescan reports
 * take a list of emplids, look each one up, pick an activation method, tally counts in sorted
 * maps, and then log the totals and a table with one row per emplid.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.ActivationCodeInfo;
import edu.nornedor.cit.idm.data.ActiveDirectoryInfo;
import edu.nornedor.cit.idm.data.AliasInfo;
import edu.nornedor.cit.idm.data.AppIdMapInfo;
import edu.nornedor.cit.idm.data.DirectoryServerInfo;
import edu.nornedor.cit.idm.data.EmailHistoryInfo;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PostalHistoryInfo;
import edu.nornedor.cit.idm.data.ProvTermInfo;
import edu.nornedor.cit.idm.data.ShibNetidActivationInfo;
import edu.nornedor.cit.idm.data.TextMessageHistoryInfo;
import edu.nornedor.cit.idm.data.TextMessageInfo;
import edu.nornedor.cit.idm.datastore.ActivationCodeDB;
import edu.nornedor.cit.idm.datastore.ActiveDirectory;
import edu.nornedor.cit.idm.datastore.AliasDB;
import edu.nornedor.cit.idm.datastore.DirectoryServer;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.datastore.MitKdc;
import edu.nornedor.cit.idm.datastore.MitKdcInterface;
import edu.nornedor.cit.idm.datastore.MitKdcMock;
import edu.nornedor.cit.idm.datastore.PeopleSoft;
import edu.nornedor.cit.idm.datastore.ProvisioningMaster;
import edu.nornedor.cit.idm.datastore.SecurityQuestionsDB;
import edu.nornedor.cit.idm.datastore.TextMessageDB;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides utils for displaying info by emplid, netid
 * 
 *
 */
public class Display {

	// not sure that we need our usual set of interfaces ...
	protected PeopleSoft ps 		= null;
	/**
	 * The text message, activation code and alias DBs load their settings from this instance, and
	 * the ProvisioningMaster is given it too, so it is the shared source of the
	 * identity-management connection.
	 */
	protected IdMgtDB idm 			= null;
	protected DirectoryServer ds 	= null;
	protected AliasDB al 			= null;
	protected ActiveDirectory ad 	= null;
	/**
	 * Held as the interface so the constructor can put in either the real KDC client or the mock.
	 */
	protected MitKdcInterface mit	= null;
	protected TextMessageDB tm		= null;
	protected GoogleApps ga			= null;
	protected SecurityQuestionsDB sq = null;
	protected ProvisioningMaster provMaster = null;
	protected ActivationCodeDB ac 	= null;

	/**
	 * Built from getClass(), so a subclass logs under its own class name.
	 */
	protected final Log l = LogFactory.getLog(getClass());

	/**
	 * Builds every store client once, and the display methods depend on all of them. An exception
	 * from any client setup propagates, and no Display is created.
	 */
	public Display (String sPropertiesFile) throws Exception {

		// initialize servers and dao's etc.
		// ahh but maybe instead of maintaining all these identical sets 
		// of properties etc, we create some singleton pattern ...
		Config c = new Config(sPropertiesFile);
		// The raw Properties go to GoogleApps and IdMgtDB, while the other server clients take the
		// Config itself.
		Properties p = c.getProperties();
		
		boolean useMockServers = c.getUseMockServers();
		if (useMockServers) l.info("useMockServers is true; not talking to all servers!");

		ps = new PeopleSoft (c);
		ds = new DirectoryServer (c); 
		ad = new ActiveDirectory(c);
		ga = new GoogleApps (p);
		
		idm = new IdMgtDB();
		// idm gets its properties here, before it is passed to the three DBs below that load their
		// connection settings from it.
		idm.setProperties(p);
		
		tm = new TextMessageDB();
		tm.loadPropertiesFromOtherIdmDbConnection(idm);

		ac = new ActivationCodeDB();
		ac.loadPropertiesFromOtherIdmDbConnection(idm);
	
		al = new AliasDB();
		al.loadPropertiesFromOtherIdmDbConnection(idm);
		
		sq = new SecurityQuestionsDB();
		// The security-questions DB does not share the idm connection. Its URL and admin
		// credentials come straight from the Config.
		sq.setUrl( c.getSqUrl() );
		sq.setUser( c.getSqAdminId() );
		sq.setPassword( c.getSqAdminPwd() );
		
		provMaster = new ProvisioningMaster();
		provMaster.setIdmDb(idm);
		
		mit = useMockServers ? new MitKdcMock() : new MitKdc(c);
		


	} // constructor sets up properties from config
	
	
	/**
	 * Finds all "activation" students for a given term
	 * and reports on them. 
	 * @param sTerm
	 * @throws Exception
	 */
	public void prescanReport(String sTerm) throws Exception {
		
		l.info(" ");
		l.info("Prescan Report for : "+sTerm);
		l.info( "----------------------------");
		
		// The term's new-student emplids come from the identity-management DB and are then handed
		// to the list-based report.
		ArrayList<String> alEmpId = idm.lookupNewStudentList( sTerm );
		
		prescanReport(alEmpId, sTerm);

		
	}
	
	
	/**
	 * @param emplids is a list of emplids to report on (i.e. new results)
	 * @param term
	 */
	public void prescanReport(List<String> emplids, String term) 
		throws Exception
	{
		// hmm need to figure out which info we want to extract 
		// and display about the emplids
		
		int iNewStudents = emplids.size();
		// An empty list still produces every section header, with a total of 0 and no rows.
		l.info("Total New: "+iNewStudents);
		// Maps each emplid to its admissions text phone with country code, only when one was
		// found. All maps here are TreeMaps, so every section prints sorted by key.
		Map<String,String> mAdtx = new TreeMap<String,String>();
		Map<String,ShibNetidActivationInfo> mShibInfo = new TreeMap<String, ShibNetidActivationInfo>();
		Map<String,String> emplidToNetid = new TreeMap<String,String>();
		Map<String,String> emplidToAcadCareerInfo = new TreeMap<String,String>();
		Map<String,StudentProvisioningNotificationDecider.Method> emplidToActivationMethod = 
			new TreeMap<String,StudentProvisioningNotificationDecider.Method>();
		// Counts students per "career,program,plan" string.
		Map<String,Integer> acadCareerInfoCount = new TreeMap<String,Integer>();
		// Counts per "career,program,method", for example "UG,AS,EMAIL" (the method part is shown
		// only as an illustration).
		Map<String,Integer> acadCareerInfoMethodCount = new TreeMap<String,Integer>();
		// Counts per "career,program,plan,method", the finest of the three groupings.
		Map<String,Integer> moreAcadCareerInfoMethodCount = new TreeMap<String,Integer>();
		
		
		// Both connections stay open across every lookup in the loop and are closed after it.
		ps.persistentConnect();
		idm.persistentConnect();

		for (String emplid : emplids) {
			// A failure for one emplid is logged and the loop moves on. That emplid can still be
			// partly recorded: if the decider throws, its netid and academic info are already
			// stored, so it shows in the final table with a null method.
			try {
			
				PersonInfo psInfo = ps.lookupFullInfoByEmplid(emplid);
				emplidToNetid.put(emplid, psInfo.getNetid());
				// A missing field becomes the text "null" through string concatenation, so such
				// students are counted under a key such as "UG,null,null".
				String acadCareerInfoString = psInfo.get("Academic Career")+","
									+psInfo.get("Academic Program")+","
									+psInfo.get("Academic Plan");
				emplidToAcadCareerInfo.put( emplid, acadCareerInfoString);
				// Adds one to the count, or starts it at 1. For example, a second student with
				// "UG,AS,BIO" raises that entry from 1 to 2.
				acadCareerInfoCount.put( acadCareerInfoString, acadCareerInfoCount.containsKey(acadCareerInfoString)?acadCareerInfoCount.get(acadCareerInfoString)+1:1);
				
				ShibNetidActivationInfo shibInfo = null;
				try {
					// Only NotFoundException is absorbed here, which leaves shibInfo null. Any
					// other exception goes to the outer catch and skips the rest of this student's
					// steps.
					shibInfo = idm.lookupShibNetidActivtionInfoFromPeoplesoft(psInfo, term);
					mShibInfo.put( emplid, shibInfo);
					
				} catch (NotFoundException e) {
					// no shib info; decider gets null
				}
				
				
				// A fresh decider is made for each student, so no state carries over from one
				// student to the next.
				StudentProvisioningNotificationDecider decider = new StudentProvisioningNotificationDecider();
				decider.set(psInfo,shibInfo);
				StudentProvisioningNotificationDecider.Method method = decider.getActivationMethod();
				emplidToActivationMethod.put(emplid,method);
				
				// This drops the plan, so "UG,AS,BIO" with method M counts under "UG,AS,M".
				String acadPlusMethodString = psInfo.get("Academic Career")+","
				+psInfo.get("Academic Program")+","
				+method;
				acadCareerInfoMethodCount.put( acadPlusMethodString, 
					acadCareerInfoMethodCount.containsKey(acadPlusMethodString)?acadCareerInfoMethodCount.get(acadPlusMethodString)+1:1);
				
				String moreAcadPlusMethodString = acadCareerInfoString+","
				+method;
				moreAcadCareerInfoMethodCount.put( moreAcadPlusMethodString, 
					moreAcadCareerInfoMethodCount.containsKey(moreAcadPlusMethodString)?moreAcadCareerInfoMethodCount.get(moreAcadPlusMethodString)+1:1);
					
					
				String sAdtx = null;
				try {
					// With no admissions text phone, the emplid is left out of mAdtx, and its
					// phone column prints as null in the table.
					sAdtx = psInfo.getAdmissionsNetidAcTxtPhone().getNumberWithCountryCode();
					
					mAdtx.put(emplid, sAdtx);
					
				} catch (NotFoundException e) {
					// not a problem, just don't record it
				}
				
				
				
			} catch (Exception ex) {
				l.error(emplid+" -- "+ex, ex);
			} 
		}
		
		
		ps.persistentClose();
		idm.persistentClose();
		
		
		l.info(" ");
		l.info("Totals by acad info:");
		l.info( "----------------------------");
		// Keys come out in sorted string order, so the same career, program and plan combinations
		// are listed together.
		for (Map.Entry<String,Integer> acadCount : acadCareerInfoCount.entrySet()) {
			l.info(acadCount.getKey()+": "+acadCount.getValue());
		}
		
		
		
		l.info(" ");
		l.info("Totals by acad info and activation method:");
		l.info("----------------------------");
		for (Map.Entry<String,Integer> acadMethodCount : acadCareerInfoMethodCount.entrySet()) {
			l.info(acadMethodCount.getKey()+": "+acadMethodCount.getValue());
		}
		
		
		
		l.info( " ");
		l.info("Totals by more acad info and activation method:");
		l.info( "----------------------------");
		for (Map.Entry<String,Integer> acadMethodCount : moreAcadCareerInfoMethodCount.entrySet()) {
			l.info(acadMethodCount.getKey()+": "+acadMethodCount.getValue());
		}
		
	
		l.info(" ");
		l.info("Emplids + info:");
		l.info( "----------------------------");
		for (Map.Entry<String,String> info : emplidToAcadCareerInfo.entrySet()) {
			
			String emplid = info.getKey();
			String netid = emplidToNetid.get(emplid);
			String acadInfo = info.getValue();
			StudentProvisioningNotificationDecider.Method method = emplidToActivationMethod.get(emplid);
			String adtx = mAdtx.get(emplid);
			
			// Columns, tab-separated: emplid, method, academic info, text phone, shib info, netid.
			// A missing value prints as null.
			l.info(emplid+"\t"+method+"\t"+acadInfo+"\t"+adtx+"\t"+mShibInfo.get(emplid)+"\t"+netid);
		}
		
	}
	
		
	/**
	 * Logs each new applicant's info, full name and first email address. The finally block closes
	 * the PeopleSoft connection even when the loop throws.
	 */
	public void prescanApplidList() throws Exception {
		try {
		ps.persistentConnect();
		ArrayList<String> emplidList = ps.lookupNewApplicantListSp();
		l.info("lookupNewApplicantListSp(): "+emplidList.size());
		
		for (String emplid : emplidList) {
			PersonInfo info = ps.lookupInfoAppIdByEmpId(emplid);
			// There is no per-emplid catch, so one failed lookup here ends the whole listing,
			// unlike prescanReport.
			String sEmailAddr = info.getEmails().get(0).toString();
			l.info(info+" ; "+info.getName().getFullName()+" ; "+sEmailAddr);
		
		}
		
		} finally {
			ps.persistentClose();
		}
	}

	
	
	////////////////////////////////////////////////////////////////
	
	// Display Methods 
	
	/**
	 * Lookup and display info from all data sources
	 * @param sNetId NetId
	 */
	public void displayByNetId(String sNetId) {
		
		boolean bReturn = false;
		
		// PeopleSoft
		l.info(" ");
		l.info("PeopleSoft - "+sNetId);
		l.info("---------------------------");
		PersonInfo psi = null;
		try {
			psi = ps.lookupFullInfoByNetid(sNetId);
			psi.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		
		// Alias Db
		l.info(" ");
		l.info("AliasDB - "+sNetId);
		l.info("---------------------------");
		try {
			AliasInfo ai = al.lookupInfoEnabledByNetid(sNetId);
			ai.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// Directory Server
		l.info(" ");
		l.info("Directory Server - "+sNetId);
		l.info("---------------------------");
		try {
			DirectoryServerInfo dsi = ds.getDsInfoNetId(sNetId);
			dsi.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// MIT KDC
		l.info(" ");
		l.info("MIT KDC - "+sNetId);
		l.info("---------------------------");
		try {
			String sInfo = mit.listInfoForPrinc(sNetId);
			l.info(sInfo);
		} catch (Exception e) {
			l.error(e);
		}
		
		// Active Directory
		l.info(" ");
		l.info("Active Directory - "+sNetId);
		l.info("---------------------------");
		try {
			ActiveDirectoryInfo adi = ad.getAdInfo(sNetId);
			adi.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// all DoC Accounts
		l.info(" ");
		l.info("DoC Accounts - "+sNetId);
		l.info("---------------------------");
		try {
			int iPass = 0;
			ArrayList<ActiveDirectoryInfo> alAdi = ad.lookupDocAccountsAllByNetId(sNetId);
			
			for (ActiveDirectoryInfo adi : alAdi) {
				// The blank line goes between accounts only, not before the first one.
				if (iPass>0) l.info(" ");
				adi.dump();
				iPass++;
			}
			
		} catch (Exception e) {
			l.error(e);
		}
		
		// groups
		l.info(" ");
		l.info("Groups - "+sNetId);
		l.info("---------------------------");
		try {
			ArrayList<String> arGroups  = ad.listGroupsByNetId(sNetId);
			// The sort happens in place on the returned list before it is logged.
			Collections.sort(arGroups);
			for (Iterator<String> it = arGroups.iterator(); it.hasNext();) {
				l.info( it.next() );
			}
		} catch (Exception e) {
			l.error(e);
		}
		
		// does user have exchange mailbox?
		l.info(" ");
		l.info("Exchange - "+sNetId);
		l.info("---------------------------");
		try {
			boolean bHasExchange = provMaster.hasExchangeMailbox(sNetId);
			l.info(bHasExchange);
		} catch (Exception e) {
			l.error(e);
		}
		
		
		// google apps
		l.info(" ");
		l.info("Google Apps - "+sNetId);
		l.info("---------------------------");
		try {
			bReturn = ga.accountExists(sNetId);
		}
		catch (Exception e) {
			l.error(e);
		}
		l.info("Is provisioned for Google Apps: "+bReturn);
		
		// The detail lookup runs even when the existence check failed or returned false, so it may
		// log its own error.
		try {
			String sInfo = ga.lookupInfoForUser(sNetId);
			l.info("Account Detail ...");
			l.info(sInfo);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		// security questions
		l.info(" ");
		l.info("Security Questions - "+sNetId);
		l.info("---------------------------");
		try {
			bReturn = sq.hasSecurityQuestions(sNetId);
			l.info("Has security questions: "+bReturn);
		}
		catch (Exception e) {
			l.error(e);
		}
		
		
		// activation code
		l.info(" ");
		l.info("Activation Code - "+sNetId);
		l.info("---------------------------");
		try {
			ActivationCodeInfo aci = ac.lookupActivationCodeMostRecent(sNetId);
			aci.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		
	
		// text message db
		l.info(" ");
		l.info("Tm Db - "+sNetId);
		l.info("---------------------------");
		try {
			ArrayList<TextMessageInfo> alTmi = tm.lookupByNetId(sNetId);
			for (Iterator<TextMessageInfo> it = alTmi.iterator(); it.hasNext();) {
				TextMessageInfo tmi = it.next();
				tmi.dump();
			}
		} catch (Exception e) {
			l.error(e);
		}
		
		
		
		// appid map
		l.info(" ");
		l.info("AppID Map - "+sNetId );
		l.info("---------------------------");
		try {
			AppIdMapInfo ami = idm.lookupAppIdMapInfoByNetId(sNetId);
			ami.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// nadm history
		l.info(" ");
		l.info("Nadm History - "+sNetId );
		l.info("---------------------------");
		try {
			String sDate = idm.lookupNetIdHistoryEntry(sNetId);
			l.info(sDate);
		} catch (Exception e) {
			l.error(e);
		}
		
		
		// empid prov for term
		l.info(" ");
		l.info("EmpID Prov for Term - "+sNetId );
		l.info("-------------------------------------------");
		try {
			ProvTermInfo pti = idm.lookupEmpIdProvForTermEntry(sNetId);
			pti.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// text message history
		l.info(" ");
		l.info("Text Message History - "+sNetId );
		l.info("-------------------------------------------");
		try {
			ArrayList<TextMessageHistoryInfo> alTmhi = tm.lookupHistory(sNetId);
			for (Iterator<TextMessageHistoryInfo> it = alTmhi.iterator(); it.hasNext();) {
				TextMessageHistoryInfo tmi = it.next();
				tmi.dump();
			}
		} catch (Exception e) {
			l.error(e);
		}
		
		// postal history
		l.info(" ");
		l.info("Postal History - "+sNetId );
		l.info("-------------------------------------------");
		try {
			ArrayList<PostalHistoryInfo> alPhi = idm.lookupPostalHistory(sNetId);
			for (Iterator<PostalHistoryInfo> it = alPhi.iterator(); it.hasNext();) {
				PostalHistoryInfo phi = it.next();
				phi.dump();
			}
		} catch (Exception e) {
			l.error(e);
		}
		
		// email history
		l.info(" ");
		l.info("Email History - "+sNetId );
		l.info("-------------------------------------------");
		try {
			ArrayList<EmailHistoryInfo> alEhi = idm.lookupEmailHistory(sNetId);
			for (Iterator<EmailHistoryInfo> it = alEhi.iterator(); it.hasNext();) {
				EmailHistoryInfo ehi = it.next();
				ehi.dump();
			}
		} catch (Exception e) {
			l.error(e);
		}
		
		
		// last activation date
		l.info(" ");
		l.info("Last Activation Date - "+sNetId );
		l.info("-------------------------------------------");
		try {
			String sDate = idm.lookupActivationDate(sNetId);
			l.info(sDate);
		} catch (Exception e) {
			l.error(e);
		}
		
	}
	
	
	
	
	/**
	 * Display PeopleSoft (as well as aliasdb) info for an emplid
	 * @param sEmpId
	 */
	public void displayPsInfoByEmpId(String sEmpId) {
		
		String sAppId = "";
		
		l.info(" ");
		l.info("PS Info for EmpID: "+sEmpId);
		l.info("--------------------------");
		try {
			PersonInfo psi = ps.lookupFullInfoByEmplid(sEmpId);
			sAppId = psi.getApplid();
			psi.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// Alias Db
		l.info(" ");
		l.info("AliasDB - "+sEmpId);
		l.info("---------------------------");
		try {
			AliasInfo ai = al.lookupInfoEnabledByEmplid(sEmpId);
			ai.dump();
		} catch (Exception e) {
			l.error(e);
		}
		
		// The AppID map is only consulted when PeopleSoft supplied a non-empty appid.
		if (sAppId.length()>0) {
			// appid map
			l.info(" ");
			l.info("AppID Map - "+sEmpId+" "+sAppId);
			l.info("---------------------------");
			try {
				AppIdMapInfo ami = idm.lookupAppIdMapInfoByAppId(sAppId);
				ami.dump();
			} catch (Exception e) {
				l.error(e);
			}
			
		}
		
		l.info(" ");
	}
	
	
	
	/**
	 * Display Directory Server info for a netid
	 * @param netid
	 */
	public void displayDsInfoByNetid(String netid) {
	
		l.info(" ");
		l.info("Ds Info for netid: "+netid);
		l.info("--------------------------");
		try {
			// The directory-server record comes back as a PersonInfo and is dumped through the
			// same method as the PeopleSoft data.
			PersonInfo dsi = ds.lookupByNetid(netid);
			dsi.dump();
		} catch (Exception e) {
			l.error(e);
		}
		l.info(" ");
		
	}

	/**
	 * Display all new student lists for all terms in the IdMgtDb
	 */
	public void displayAllNewStudentsForAllTerms() {
		
		HashMap<String, String> hmTerms = null;
		
			// lookupTerms also logs every term. It returns null when the identity-management
			// lookup throws, and in that case nothing more is printed.
			hmTerms = lookupTerms();		
			if (hmTerms == null) return;
			
			// hmTerms is a HashMap, so the terms are not processed in any set order.
			for (Iterator<String> it = hmTerms.keySet().iterator(); it.hasNext();) {
				
				String sKey = it.next();
				String sLabel = hmTerms.get(sKey);
				
				// Each term gets its own lookup with its own try block, so one failing term does
				// not stop the others.
				displayNewStudentListForTerm( sKey, sLabel );
			}
			
			
		
	}
	
	
	
	/**
	 * Find and display all new students in IdMgtDb for a term 
	 */
	public void displayNewStudentListForTerm(String sTerm, String sLabel) {
	
		l.info(" ");
		l.info("Lookup All New Students for: "+sTerm+", ("+sLabel+")" );
		l.info("-------------------------------------");
		try {
			ArrayList<String>alEmpId = idm.lookupNewStudentList(sTerm);
			// The total is logged after the emplids, not before them.
			int iNewStudents = alEmpId.size();
			
			for (Iterator<String> it = alEmpId.iterator(); it.hasNext();) {
				String sEmpId = it.next();
				l.info(sEmpId);
			}
			
			l.info("Number of new students: "+iNewStudents);
			
		} catch (Exception e) {
			l.error(e);
		}
	}
	
	
	/**
	 * Display PS phone info for an emplid
	 * @param sEmpId
	 */
	public void displayPsPhoneInfo(String sEmpId) {
		
		
		l.info(" ");
		l.info("PS Phone Info for EmpID: "+sEmpId);
		l.info("-----------------------------------");
		try {
			// This lookup fills in only phone data, so the dump shows phones without the other
			// PeopleSoft fields.
			PersonInfo phonesOnly = ps.lookupPhonesByEmpId(sEmpId);
			phonesOnly.dump();
			
		} catch (Exception e) {
			l.error(e);
		}
	}
	
	
	/**
	 * Retrieve and return valid Peoplesoft terms from IdMgmtDb 
	 */
	public HashMap<String,String> lookupTerms() {
		
		l.info(" ");
		l.info("Valid PS terms");
		l.info("-----------------");
		HashMap<String,String> hmTerms = null;
		try {
			// If this throws, the catch leaves hmTerms null, which callers take as "no terms".
			hmTerms = idm.lookupTerms();
			for (Iterator<String> it = hmTerms.keySet().iterator(); it.hasNext();) {
				String sKey = it.next();
				l.info("Term: "+sKey+", Label: "+hmTerms.get(sKey));
			}
		} 
		catch (Exception e) {
			l.error(e);
		}
		// A failure during logging can still return the map; otherwise the result is null on
		// error.
		return hmTerms;
	}

	
	/**
	 * Writes a tab-separated table to standard output instead of the log. An exception for any
	 * netid propagates and stops the rows that remain.
	 */
	public void printSecurityQuestionsList(ArrayList<String> netids) throws Exception{
		System.out.print("NetID\tHasSecurityQuestions?\n");
		for (String this_netid : netids) {
			boolean has_security_questions = sq.hasSecurityQuestions(this_netid);
			// The char '\t' joins onto the String as text, so each row reads netid, tab, true or
			// false, newline.
			System.out.print(this_netid + '\t' + has_security_questions + '\n');
		}
		
		
	}

}
