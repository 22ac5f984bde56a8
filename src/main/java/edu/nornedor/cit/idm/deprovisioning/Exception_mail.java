/*
 * Sends the yearly warning and final notices for sponsored NetIDs, then mails the owners and their
 * sponsors and copies one sample to an admin address. main checks the two arguments, init() loads
 * settings, and process() first loads the NetIDs the online sponsorship app already mailed, so
 * that every send method can skip them. The warning path mails owners, then sponsors, then hands
 * the full NetID list on. The final path looks up the cleanup date, then mails owners and
 * sponsors. The message texts are static fields whose placeholders are overwritten in place during
 * the run, so the first fill of each placeholder is the one that stays.
 */
package edu.nornedor.cit.idm.deprovisioning;

import edu.nornedor.cit.idm.data.CleanupCandidate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class Exception_mail extends DeprovisionWithEmail{
	
	// ----- Email notification text - persisted only for the duration of this execution
	private static String sponsor_warning_body1 = 
		  "Dear Cornell NetID sponsor:\n\nAccording to our records, you are the designated sponsor"
		+" of a NetID for the following individual(s):\n\n";
			
	/**
	 * The <MONTH> and <NEXTMONTH> placeholders are replaced with replaceAll, and the result is
	 * stored back into this static field. Whichever method fills them first fixes the month names
	 * for every later message in the same run.
	 */
	private static String sponsor_warning_body2 = 
		  "\nIn support of University Policy 5.8, Authentication of Information Technologies Resources"
		+" (http://policy.example/authentication.cfm)"
		+" and as part of good IT security practice on campus, we are making a periodic check"
		+" of all sponsored NetIDs currently in use at Cornell."
		+"\n\nAccording to our records this individual's NetID is due to expire by the end of <MONTH>."
		+" If there is a need for continued NetID privileges please renew your sponsorship by"
		+" the last business day of <MONTH>. If you do nothing you will receive a final notification"
		+" in <NEXTMONTH> and the NetID will expire within two weeks of the notification."		

	    +"\n\nTo continue your sponsorship, you should have someone who reports to you and is"
	    +" a manager in Workday use the Sponsored NetID online application at"
	    +" https://sponsorship.example. This application can be used by any Cornell"
	    +" employee who is a manager (has at least one non-student direct report) in Workday."
	    +" The person who enters the request is the initiator, and the initiator's manager is the"
	    +" sponsor. If you use the application yourself, you will become the initiator and your"
	    +" manager will become the sponsor. Details of these roles are included in the Help pages"
	    +" of the Sponsored NetID online application."
	    +"The individual listed above has been notified as part of this process and will be required"
	    +" to seek alternate sponsorship, if you do NOT wish to continue your sponsorship."
	    
		+"\n\nPlease contact CIT Customer Service via account-help@campus.example if you have questions."

	    +"\n\nThanks,\n\nCIT Customer Service\nComputer Access Administration"
	    +"\n100 Main Hall\nAnytown, NY  00000\ne-mail: account-help@campus.example"

		+"\n\n**This email has been verified by the Cornell IT Security Office. See a copy on the Verified Communications page https://security.example/verified.cfm (CUWebLogin required).\n\n"
		+"CORNELL LINK SAFETY TIP: In many email programs and browsers, hovering over a "
		+"link *without* clicking lets you see the real destination for the link, often "
		+"displayed in the bottom corner. You can trust links where campus.example appears "
		+"right before the FIRST slash (/). Check all others closely, and confirm the source"
		+" before you click. Never give away your NetID password - not in email, not on "
		+"the phone, not in person.";

	private static String exception_warning_subject = "Exception w/Sponsor NetID deprovisioning";
			
	/**
	 * <MONTH> is filled with the next month's name. The text ends in "Your sponsor is: ", so the
	 * sponsor's NetID and name are appended directly after it.
	 */
	private static String owner_warning_body1 = 
		  "Dear Cornell Network ID (NetID) Owner:\n\nOur records indicate that you are "
		+"currently the owner of a sponsored NetID. Sponsored NetIDs are granted to those "
		+"who are not entitled to receive a NetID through formal affiliation with Cornell University"
		+" (e.g. student, staff or faculty) and yet require a NetID to conduct university business."
		+" All sponsored NetIDs require a named University official as sponsor and an expiration date."
		+" The list of sponsored NetIDs is periodically checked for accuracy and continued eligibility."
		+" The following message has been sent to the sponsor of your Cornell NetID for the purpose of"
		+" reviewing your sponsorship and continuance of your NetID. If sponsorship is not renewed,"
		+" your NetID will be discontinued on the 11th business day of <MONTH>."
		+"\n\nYour sponsor is: ";
	
	/**
	 * Separates the owner's own text from the copy of the sponsor warning that follows it in the
	 * owner's message.
	 */
	private static String owner_warning_body2 = "\n\n-------------------------------------------\n";
	

	private static String exception_final_subject = "Exception w/Sponsor NetID deprovisioning final notice";		
	/**
	 * Owner final notice: <DATE> is filled with cleanupDate, and the sponsor's NetID and name
	 * follow "Your sponsor is: ".
	 */
	private static String owner_final_body1 = 
		  "Dear Cornell Network ID (NetID) Owner:\n\nAccording to our records, your sponsored"
		+" NetID has expired. Based on this information, your Cornell NetID will be deprovisioned on <DATE>."
		+"\n\nYour sponsor is: "; 			
	private static String owner_final_body2 = 
		  "\n\nThis is the second and final notification you will receive.\n\nWhen"
		+" your Cornell NetID is deprovisioned, it will remain in the university system,"
		+" but it can no longer be used to access university resources associated only with"
		+" your sponsored role. Your entry in the Cornell Directory will either be deleted or,"
		+" if you have another relationship with the university (for example, alumnus/a, retiree,"
		+" or student), modified to reflect that."
		+"\n\nYou can obtain more information about NetID deprovisioning and what it means"
		+" for you at http://help.example/leave/."
		+" If you have another relationship"
		+" with Cornell this page also explains which university resources you will still be able to use."
		+"\n\nIf you believe our records are incorrect, or have other questions or concerns,"
		+" please contact CIT Customer Service at account-help@campus.example."
		+"\n\nThank you."
		+"\n\nCIT Customer Service\nComputer Access Administration"
		+"\n100 Main Hall\nAnytown, NY  00000\ne-mail: account-help@campus.example"
		+"\n\n**This email has been verified by the Cornell IT Security Office. See a copy on the Verified Communications page https://security.example/verified.cfm (CUWebLogin required).\n\n"
		+"CORNELL LINK SAFETY TIP: In many email programs and browsers, hovering over a "
		+"link *without* clicking lets you see the real destination for the link, often "
		+"displayed in the bottom corner. You can trust links where campus.example appears "
		+"right before the FIRST slash (/). Check all others closely, and confirm the source"
		+" before you click. Never give away your NetID password — not in email, not on "
		+"the phone, not in person.";
	 			
	/**
	 * Opening of the sponsor final notice. The expired owners are listed after it, one "NetID
	 * Name" per line.
	 */
	private static String sponsor_final_body1 = 
		  "Dear Cornell Network ID (NetID) Sponsor:\n\nAccording to our records, you are the designated sponsor of "
		+"a NetID that has expired for the following individual(s):\n\n";
	
	/**
	 * <DATE> is filled with cleanupDate. The closing divider leads into the quoted copy of last
	 * month's warning, which sendExceptionSponsorFinalMail appends.
	 */
	private static String sponsor_final_body2 = 
		  "\nBased on this information, the NetID(s) will be deprovisioned on <DATE>.\n\nThis"
		+" is the second and final notification you will receive.\n\nWhen"
		+" the Cornell NetID is deprovisioned, it will remain in the university system,"
		+" but it can no longer be used to access university resources associated only with"
		+" the sponsored role. The entry in the Cornell Directory will either be deleted or,"
		+" if the individual has another relationship with the university (for example, alumnus/a,"
		+" retiree, or student), modified to reflect that."
		+"\n\n The text of the warning notification sent last month is included below."
		+"\n\nIf you believe our records are incorrect, or have other questions or concerns,"
		+" please contact CIT Customer Service at account-help@campus.example."
		+"\n\nThank you."
		+"\n\nCIT Customer Service\nComputer Access Administration"
		+"\n100 Main Hall\nAnytown, NY  00000\ne-mail: account-help@campus.example"
		+"\n\n==========================================================\n";
		
	/**
	 * process() takes the warning path only when this is exactly "warning". Any other value,
	 * including the empty default, takes the final path.
	 */
	protected String noticeType = "";
	/**
	 * Candidates whose type matches this value, ignoring case, are the only ones mailed. Other
	 * directory types are logged and skipped.
	 */
	protected static final String dirTypeException="exception - w/sponsor";
	/**
	 * Filled by process(). Until then it is empty, so a send method called on its own treats no
	 * NetID as already mailed by the app.
	 */
	protected ArrayList<String> netIDsWebappMailed = new ArrayList<String>();
	
	// Default constructor
	public Exception_mail() {
		// Passes the settings file name to the base class, which loads it later in init().
		super("Deprovisioning.properties");

		applicationCode = "DE";
	    deprovisioningType = "exception";		
	}
		
	
	/**
	 * Called from main with the first argument, before process().
	 */
	protected void setNoticeType(String s){
		noticeType = s;
	}

	/**
	 * Calendar.add rolls the year over and clamps the day. Adding one month to January 31 gives
	 * the last day of February, so the result is "February", and adding one to December gives
	 * "January". SimpleDateFormat with "MMMM" uses the default locale's full month name.
	 */
	public String getNextMonth(){
		// get next month
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, 1);
		String nextMonthAsString = df.format(cal.getTime());
		return nextMonthAsString;
	}
	/**
	 * Gives the full month name of the current date in the default locale. It is used as <MONTH>
	 * in warnings and as <NEXTMONTH> when last month's warning is rebuilt.
	 */
	public String getCurrentMonth(){
		// get current month
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		
		String monthAsString = df.format(cal.getTime());
		return monthAsString;
	}

	/**
	 * Subtracting one month from January gives December of the previous year.
	 */
	public String getPrevMonth(){
		// get previous month
		Calendar cal = GregorianCalendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -1);
		String monthAsString = df.format(cal.getTime());
		return monthAsString;
	}

	/**
	 * Loads the list of app-mailed NetIDs before anything is sent. If that fails, no notice of
	 * either kind goes out and false is returned.
	 */
	@Override
	protected boolean process(){
		String method = programName+".process: ";
		logger.info(method+"action="+action+" config="+config
				+" noticeType="+noticeType);
		boolean ok = true;
		
		logger.info(method+"Retrieving list of NetIDs emailed by online Sponsored NetID app");
		try{
			netIDsWebappMailed = deprovisioningDB.getExceptionsWebappMailed();
			logger.info(method+"Number of exceptions Web app is "+netIDsWebappMailed.size());			
		}catch (Exception e){
			logger.error(method+"Failed to retrieve list of exceptions Web app has mailed",e);
			ok = false;
		}
		
		if (ok){
			// This comparison is case-sensitive. main already limits the value to "warning" or
			// "final".
			if (noticeType.equals("warning")){
				logger.info(method+"Sending warning notices");
				ok=send_warning();
			}else{
				logger.info(method+"Sending final notices");
				ok=send_final();
			}
		}
		
		return ok;
	}
	
	/**
	 * An exact, case-sensitive String.equals match against the list loaded in process().
	 */
	public boolean didWebappMail(String netID){
		String method = programName+".didWebappMail: ";
		boolean ret = false;
		
		// test if netID is in the list of netIDs mailed by the Web app
		ret = netIDsWebappMailed.contains(netID);
		
		return ret;
	}
	
	/**
	 * Owner warnings, then sponsor warnings, then the hand-off of the NetID list. Each step runs
	 * only if every earlier step succeeded, so one failed owner mail stops the sponsor mails.
	 */
	public boolean send_warning(){
		String method = programName+".send_warning: ";
		logger.info(method+"action="+action+" config="+config);			
        boolean ok = true;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		
		// -------------- Get the exception notification list ---------------
		try{        
			// The same candidate list drives both the owner mails and the final hand-off.
			candidates = deprovisioningDB.getExceptionList("warning");
			logger.info(method+"Number of exceptions: "+candidates.size());
		}catch (Exception e){
			logger.error(method+"Failed to retrieve list of candidates for warning notices",e);
			ok = false;
		}
        if (ok){	
			// -------------- owner warnings -------------------
			try{
				logger.info(method+"Sending exception owner warning notices");
				ok = sendExceptionOwnerWarningMail(candidates);				
				if ( !ok ){
					logger.error(method+"Sending exception owner warning notices failed");
				}
			}catch (Exception e){
				logger.error(method+"Sending warning messages threw Exception",e);
				ok = false;
			}
        }
        
        if (ok){
			// -------------- sponsor warnings -------------------
			logger.info(method+"Sending exception sponsors warning notice");
			// The sponsor step gets its candidates from the database again, per sponsor, instead
			// of using the list above.
			ok=sendExceptionSponsorWarningMail();
			if (ok==false){
				logger.error(method+"Sending exception owner final notices failed");
			}    		
    	}
        
    	// Every candidate's NetID is passed on, including other directory types, app-mailed owners
    	// and owners without mail routing. action and config are passed along as well.
    	if (ok){
	    	//-----------------------------------------------------------
			// Pass the NetIDs of all candidates on as the warning list
    		//-----------------------------------------------------------
    		ArrayList<String> candidateNetIDs = new ArrayList<String>();
    		Iterator<CleanupCandidate> it = candidates.iterator();
			while (it.hasNext()){
				CleanupCandidate cc = it.next();
				candidateNetIDs.add(cc.getNetID());
			}
			communication.sendExceptionWarningList(candidateNetIDs,action,adminEmail,config);
    	}
        
		return ok;
	}
	
	/**
	 * Looks up the cleanup date first, because both final methods put it into their text. Then it
	 * mails owners, then sponsors, and each step runs only if the one before it succeeded.
	 */
	public boolean send_final(){
		String method = programName+".send_final: ";
		
		boolean ok = true;
		
		//------------ Prepare the Queries and determine the cleanup date -----------
		try{
			// Element 0 is the query date and element 1 the cleanup date. Both are read before
			// either is changed.
			String[] requestedDt = deprovisioningDB.getQueryCleanupDate(deprovisioningType);
			queryDate = requestedDt[0];
			cleanupDate = requestedDt[1];
			logger.info("QueryDate="+queryDate+"  cleanupDate="+cleanupDate);
						
			// Keeps the first character and lowercases the rest, so "ABC DEF" becomes "Abc def".
			// An empty string throws here and is caught below, which sets ok to false.
			queryDate = queryDate.substring(0,1)+queryDate.substring(1).toLowerCase();
			cleanupDate = cleanupDate.substring(0,1)+cleanupDate.substring(1).toLowerCase();
			logger.info("QueryDate="+queryDate+"  cleanupDate="+cleanupDate);		
			
		}catch (Exception e){
			logger.error(method+"Preparing cleanup date threw Exception",e);
			ok = false;
		}
		// A failed lookup sends nothing; a null date would also fail removeExtraSpace below.
		if (!ok) return ok;
		// removeExtraSpace runs on both dates before they are put into any message text.
		queryDate=communication.removeExtraSpace(queryDate);
		cleanupDate=communication.removeExtraSpace(cleanupDate);

		try{
	       	// -------------- owner final notices -------------------
			ArrayList<CleanupCandidate> candidates = deprovisioningDB.getExceptionList("final");
			logger.info(method+"Number of exceptions: "+candidates.size());			
	        // An empty list skips only the owner mails. ok stays true, so the sponsor step below
	        // still runs.
	        if ( candidates.size() > 0 ){
	        	logger.info("Sending exception owner final notices");
				ok = sendExceptionOwnerFinalMail(candidates);				
				if ( !ok ){
					logger.error(method+"Sending exception owner final notices failed");
				}
			}    		
		}catch (Exception e){
			logger.error(method+"Retrieving final exception cleanup list threw Exception",e);
			ok = false;
		}
		
        if (ok){
			// -------------- sponsor final notices -------------------
			logger.info(method+"Sending exception sponsors final notices");
			ok=sendExceptionSponsorFinalMail();
			if (ok==false){
				logger.error(method+"Sending exception sponsors final notices failed");
			}
		}    		

		return ok;
	}
	
	/**
	 * Builds each owner's message from the owner text, the sponsor's NetID and name, and a full
	 * copy of the sponsor warning naming that owner. It returns false if any real send failed, but
	 * it keeps going through the remaining candidates.
	 */
	public boolean sendExceptionOwnerWarningMail(ArrayList<CleanupCandidate> candidates){
		String method = programName+".sendExceptionOwnerWarningMail: ";
		logger.info(method+"action="+action+" config="+config);			
	    String body = "";
	    boolean ok = true;
	    boolean adminMessageSent=false;
	    int currentExceptionCnt=0;
	    int webAppCnt=0;
	    int totalSent=0;
	    
	    String nextMonth=getNextMonth();
	    String to[]={""};
	           
	    // The placeholders are filled in the static fields themselves. Because this runs before
	    // sendExceptionSponsorWarningMail, its own later replaceAll calls find nothing left to
	    // replace.
	    owner_warning_body1 = owner_warning_body1.replaceAll("<MONTH>",nextMonth);
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<MONTH>",getCurrentMonth());
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<NEXTMONTH>",getNextMonth());
	    	
		logger.info(method+"Checking "+candidates.size()+" candidates for warning notice");
		for (CleanupCandidate cc : candidates){

			// Only send email to candidates exceptions in the active directory, not other
			// exceptions that are in the directory such as affiliates or empl-ex
			if ( cc.getType().equalsIgnoreCase(dirTypeException)){
				currentExceptionCnt++;
				
				if (didWebappMail(cc.getNetID())){
					logger.info(method+"Owner "+cc.getNetID()+" is being emailed by Web app so no message sent");					
					webAppCnt++;
				}else if(cc.getMailRouting().length()>0) {   // no mail-routing -> no message
					body = owner_warning_body1+cc.getSponsor()+" "+cc.getSponsorName()+owner_warning_body2
							+sponsor_warning_body1
							+cc.getNetID()+" "+cc.getName()+sponsor_warning_body2;					
								
					// Real mail goes out only when action is "execute" and config is "prod", both
					// ignoring case. Otherwise the owner is only logged.
					if ( action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){					
						to[0]=cc.getNetID()+"@campus.example";
						boolean sent = communication.sendMail(to,"account-help@campus.example",exception_warning_subject,body);	
						if (sent){
							logger.info(method+"Mail sent to owner "+to[0]);	
							totalSent++;
						}else {
							logger.error(method+"Mail sending FAILED to owner "+to[0]);
							// A failure sets ok to false but does not stop the loop, so later
							// owners are still mailed.
							ok = sent;
						}								
					}else{
						logger.info("Running as test - no email sent to owner "+cc.getNetID());
					}
				}else{
					logger.info(method+"No mailrouting for owner "+cc.getNetID()+" so no message sent");					
				}
			}else{
				logger.info(method+"Owner "+cc.getNetID()+" has Directory type "+cc.getType()
						+" so no message sent");				
			}						
			
			// Only send one message (not one to each candidate) to admin address
			if(adminMessageSent==false){
				body = owner_warning_body1+cc.getSponsor()+" "+cc.getSponsorName()+owner_warning_body2
						+sponsor_warning_body1
						+cc.getNetID()+" "+cc.getName()+sponsor_warning_body2;
				to[0]=adminEmail;
				communication.sendMail(to,cc.getNetID()+"@campus.example", exception_warning_subject, body);
				adminMessageSent=true;
			}
		}
	    logger.info(method+"Total candidates for warning messages: "+candidates.size());	    
	    logger.info(method+"Candidates receiving mail from Web app: "+webAppCnt);
	    logger.info(method+"Warning mail sent to "+totalSent
	    				+" Exception W/Sponsor Owners.");
	    
	    return ok;
	}

	/**
	 * Mirrors the owner warning method but uses the final texts. The body is just the final owner
	 * text around the sponsor's NetID and name, with no sponsor text included.
	 */
	public boolean sendExceptionOwnerFinalMail(ArrayList<CleanupCandidate> candidates){
		String method = programName+".sendExceptionOwnerFinalMail: ";
		logger.info(method+"action="+action+" config="+config);			
	    String body = "";
	    boolean ok = true;
	    boolean adminMessageSent = false;
	    int currentExceptionCnt=0;
	    int webAppCnt=0;
	    int totalSent=0;
	    String to[] = {""};
      
	    // cleanupDate must already be set by send_final. Once this first fill is stored in the
	    // static field, later calls have no <DATE> left to replace.
	    owner_final_body1 = owner_final_body1.replaceAll("<DATE>",cleanupDate);
	    
	    logger.info(method+"Sending final notice to "+candidates.size()+" Exception W/Sponsor Owners.");
		for (CleanupCandidate cc : candidates){
			// Built before the type check, so the admin copy below always carries the first
			// candidate's message, even when that candidate is skipped.
			body = owner_final_body1+cc.getSponsor()+" "+cc.getSponsorName()+owner_final_body2
					+"";
			// Only send email to candidates exceptions in the active directory, not other
			// exceptions that are in the directory such as affiliates or empl-ex
			if ( cc.getType().equalsIgnoreCase(dirTypeException)){
				currentExceptionCnt++;
				
				if (didWebappMail(cc.getNetID())){
					logger.info(method+"Owner "+cc.getNetID()+" is being emailed by Web app so no message sent");					
					webAppCnt++;
				}else if(cc.getMailRouting().length()>0) {   // no mail-routing -> no message	
					if ( action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){					
						to[0]=cc.getNetID()+"@campus.example";
						boolean sent = communication.sendMail(to,"account-help@campus.example",exception_final_subject,body);	
						if (sent){
							logger.info(method+"Mail sent to owner "+to[0]);	
							totalSent++;
						}else {
							logger.error(method+"Mail sending FAILED to owners "+to[0]);
							ok = sent;
						}		
					}else{
						logger.info("Running as test - no email sent to owner "+cc.getNetID());
					}
				}else{					
					logger.info(method+"No mailrouting for owner "+cc.getNetID()+" so no message sent");					
				}				
			}else{
				logger.info(method+"Owner "+cc.getNetID()+" has Directory type "+cc.getType()
						+" so no message sent");
				
			}						
			
			// As in the warning method, only one copy goes to the admin address, for the first
			// candidate, in every mode, and its result is ignored.
			if(adminMessageSent==false){
				to[0]=adminEmail;
				communication.sendMail(to,cc.getNetID()+"@campus.example", exception_final_subject, body);
				adminMessageSent=true;
			}		}
	    logger.info(method+"Final notice sent to "+totalSent+" Exception W/Sponsor Owners.");
	    
		return ok;
	}
	
	/**
	 * Sends each sponsor one warning listing their owners who have the exception type and were not
	 * mailed by the app. A sponsor with no such owners gets nothing.
	 */
	public boolean sendExceptionSponsorWarningMail(){
		String method = programName+".sendExceptionSponsorWarningMail: ";
		logger.info(method+"action="+action+" config="+config);			
 		int webAppCnt=0;
 		int totalSent=0;
		String body="";
		boolean ok = true;
		ArrayList<String> sponsorList = new ArrayList<String>();
		String to[] = {""};		
		
	    // When called from send_warning, the owner method has already filled these placeholders,
	    // so these calls change nothing. They take effect only if this method runs first.
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<MONTH>",getCurrentMonth());
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<NEXTMONTH>",getNextMonth());
		
 		// Generate list of Sponsors of exceptions that are due to expire
		try{ 
			// Returns sponsor NetIDs. A failure here sends nothing and returns false.
			sponsorList = deprovisioningDB.getExceptionSponsorList("warning");
			logger.info(method+"Generating email for "+sponsorList.size()+" sponsors");			
		}catch(Exception e){
			ok = false;
			logger.error(method+"Mail sending FAILED",e);	

		}    				
		
		if ( ok ){
			//-----------------------------------------------------------------------------------
			// Prepare message for each sponsor
			//-----------------------------------------------------------------------------------
			String sponsor = "";
			ArrayList<CleanupCandidate> candidates;
			CleanupCandidate cc = null;
			Iterator<CleanupCandidate> it;
			boolean sendSponsorMessage;
			boolean adminEmailSent=false;
			Iterator<String> sponsorIt = sponsorList.iterator();
			// This outer loop does not check ok. After a failed send, the inner loop below adds no
			// owners, so no later sponsor gets a message either.
			while (sponsorIt.hasNext()){
				sponsor = sponsorIt.next();
				sendSponsorMessage = false;
				body = sponsor_warning_body1;
				
				try{
					// A failed lookup stops the loop for all remaining sponsors.
					candidates = deprovisioningDB.getSponsoredNetids(sponsor,"warning");
				}catch (Exception e){
					logger.error(method+"Lookup of sponsored NetIDs for "+sponsor+" failed",e);
					ok = false;
					break;
				}
				logger.info(method+"Preparing message for sponsor "+sponsor);
				
				// Prepare message to the sponsor
				it = candidates.iterator();				
				while (ok && it.hasNext() ){
					cc = it.next();
					
	                // App-mailed owners are left out of the sponsor's list. If every owner is
	                // app-mailed, sendSponsorMessage stays false and the sponsor gets no mail.
	                if (didWebappMail(cc.getNetID())){
	        			logger.info(method+"Owner "+cc.getNetID()+" is being emailed by Web app so no message sent");					
	        			webAppCnt++;
	        			continue;  // out of loop for this candidate
					}

					// add candidate to the sponsor's email message, if they are type exception
					if ( cc.getType().equalsIgnoreCase(dirTypeException)){
						sendSponsorMessage = true;					
						body = body + cc.getNetID() + " " + cc.getName() + "\n";
						logger.info(method+" owner "+cc.getNetID());
					}else{
						logger.info(method+" owner "+cc.getNetID()+" is type "+cc.getType()+" so sponsor not notified");
					}
				}  // end while										
				
				// Send message to the sponsor
				if (sendSponsorMessage){
					logger.debug(method+"Sponsor "+sponsor+" has candidates of type exception who are expired - sending notice");									
					body = body + sponsor_warning_body2;
					
					if ( action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){					
						to[0]=sponsor+"@campus.example";					
						boolean sent = communication.sendMail(to,"account-help@campus.example",exception_warning_subject,body);	
						if (sent){
							logger.info(method+"Mail sent to sponsor "+to[0]);	
							totalSent++;
						}else {
							ok = sent;
							logger.error(method+"Mail sending FAILED to sponsor "+to[0]);
						}				
					}else{
						logger.info("Running as test - no email sent to sponsor "+sponsor);
					}
					
					if (adminEmailSent==false){
						to[0]=adminEmail;
						// adminEmailSent takes the result of sendMail. A failed admin copy is
						// therefore tried again with the next sponsor who has a message, and it is
						// sent in every mode.
						adminEmailSent=communication.sendMail(to,sponsor+"@campus.example", exception_warning_subject, body);
					}
				}
				
			} // end while
		}
	    logger.info(method+"Total notices sent to sponsors: "+totalSent);
	    		
		return ok;
	}
	
	/**
	 * Sends each sponsor a final notice listing their expired exception-type owners, followed by a
	 * rebuilt copy of last month's warning. It stops at the first failed lookup or send.
	 */
	public boolean sendExceptionSponsorFinalMail(){
		String method = programName+".sendExceptionSponsorFinalMail: ";
		logger.info(method+"action="+action+" config="+config);			
		int webAppCnt=0;
		int totalSent=0;
		String body = "";
		boolean ok = true;
		ArrayList<CleanupCandidate> candidates = new ArrayList<CleanupCandidate>();
		ArrayList<String> sponsorList = new ArrayList<String>();
		String to[] = {""};	
		    
	    // Fill in the dates of the final notice and of last month's warning text
	    sponsor_final_body2 = sponsor_final_body2.replaceAll("<DATE>",cleanupDate);
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<MONTH>",getPrevMonth());
	    sponsor_warning_body2 = sponsor_warning_body2.replaceAll("<NEXTMONTH>",getCurrentMonth());
		    
		// Generate list of Sponsors of exceptions that exceeded warning attempts
		try{ 
			// Returns the sponsors of owners who reached the final stage. A failure sends nothing
			// and returns false.
			sponsorList = deprovisioningDB.getExceptionSponsorList("final");
			logger.info(method+"Generating email for "+sponsorList.size()+" sponsors");			
		}catch(Exception e){
			ok = false;
			logger.error(method+"Retrieving final exception list thew Exception",e);	

		}    				
		
		if ( ok ){
			//-----------------------------------------------------------------------------------
			// Prepare message for each expired sponsored netid
			//-----------------------------------------------------------------------------------
			boolean adminEmailSent=false;
			Iterator<String> sponsorIt = sponsorList.iterator();
			// ok is checked on each pass, so a failed lookup or send ends the loop before the next
			// sponsor.
			while (ok && sponsorIt.hasNext()){
				String sponsor = sponsorIt.next();
				logger.info(method+"Preparing message for sponsor "+sponsor);
				
				// Get all candidates for the current sponsor
				boolean sendSponsorMessage = false;
				body = sponsor_final_body1;
				try{
					candidates = deprovisioningDB.getSponsoredNetids(sponsor,"final");
				}catch (Exception e){
					ok = false;
					logger.error(method+"Retrieving final exception list for sponsor "+sponsor+" thew Exception",e);
				}
				
				if ( ok ){
					// First pass: builds the expired list, skipping app-mailed owners and other
					// types.
					Iterator it = candidates.iterator();
					CleanupCandidate cc;
					while (it.hasNext()){
						cc = (CleanupCandidate)it.next();
						
	                    if (didWebappMail(cc.getNetID())){
		        			logger.info(method+"Owner "+cc.getNetID()+" is being emailed by Web app so no message sent");					
		        			webAppCnt++;
		        			continue;  // out of loop for this candidate
						}

						// add candidate to the sponsor's email message, if they are type exception
						if ( cc.getType().equalsIgnoreCase(dirTypeException)){
							sendSponsorMessage = true;				
							body = body + cc.getNetID() + " " + cc.getName() + "\n";
							logger.info(method+"  Owner "+cc.getNetID());										
						}else{
							logger.info(method+"  Owner "+cc.getNetID()+" is type "+cc.getType()+" so sponsor not notified");
						}										
					}  // end while										
					
					// Send message to the sponsor
					if (sendSponsorMessage){
						logger.debug(method+"Sponsor "+sponsor+" has candidates of type exception who are expired - sending notice");									
						// Appends the final closing text, then the opening of the warning, so the
						// quoted copy starts right after the divider.
						body = body+sponsor_final_body2+sponsor_warning_body1;
						// Second pass, for the quoted warning: it lists every exception-type
						// owner, including those the app mailed, since it does not call
						// didWebappMail.
						it = candidates.iterator();
						while ( it.hasNext()){
							cc = (CleanupCandidate)it.next();				
							if(cc.getType().equalsIgnoreCase(dirTypeException)){
								body = body + cc.getNetID() + " " + cc.getName() + "\n";
							}
						}
						body = body+ sponsor_warning_body2;
	
						if ( action.equalsIgnoreCase("execute") && config.equalsIgnoreCase("prod")){					
							to[0]=sponsor+"@campus.example";							
							boolean sent = communication.sendMail(to,"account-help@campus.example",exception_final_subject,body);	
							if (sent){
								logger.info(method+"Mail sent to sponsor "+to[0]);	
								totalSent++;
							}else {
								ok = sent;
								logger.error(method+"Mail sending FAILED to sponsor "+to[0]);
							}		
	
						}else{
							logger.info("Running as test - no email sent to sponsor "+sponsor);
						}
						// Unlike the warning method, the admin copy is tried only while ok is
						// true. As there, a failed copy is retried with the next sponsor.
						if (ok && adminEmailSent==false){
							to[0]=adminEmail;
							adminEmailSent=communication.sendMail(to,sponsor+"@campus.example",exception_final_subject,body);
						}						
					}
				}									
				
			} // end while
		} 
	    logger.info(method+"Total emails sent to sponsors: "+totalSent);
	    	
		return ok;
	}
		
	/**
	 * Exits with status 16 on bad arguments or an invalid object. Otherwise it prints the result
	 * of process() without setting an exit status from it.
	 */
	public static void main(String[] args){
		
		boolean success = false;
		String action = "none";
		String noticeType = "";
		// Exactly two arguments are needed: the notice type, then the action.
		if ( args.length == 2){
			noticeType = args[0];
			action = args[1];
			// This check is case-sensitive, so "Warning" is rejected.
			if(!noticeType.equals("warning") && !noticeType.equals("final")){
				System.err.println("Provided notice deprovisioningType was \""+noticeType+"\", must be \"warning\" or \"final\"");
				System.exit(16);
			}			
			// Only "execute", ignoring case, is kept. Any other value is replaced by "none", so no
			// owner or sponsor mail is sent.
			if (action.equalsIgnoreCase("execute")){
				System.out.println("Provided action was "+action+", email will be sent");
			}else{
				System.out.println("Provided action was "+action+", using \"none\"");						
				action = "none";
			}
		}else{
			System.err.println("Need to provide 2 arguments: warning/final, execute/none");
			System.exit(16);
		}
		
		// init() must run before valid is read. The action and notice type are set only after that
		// check and before process().
		Exception_mail me = new Exception_mail();
		me.init();
		
		// Stop if the object is not valid
		if (!me.valid){
			System.err.println("Terminating because object is not valid");
			System.exit(16);
		}			
		
		me.setAction(action);
		me.setNoticeType(noticeType);
		
		System.out.println("About to process with action="+me.action+", noticeType="+me.noticeType);
		success = me.process();
		System.out.println("All done, success="+success);
		
	}

}
