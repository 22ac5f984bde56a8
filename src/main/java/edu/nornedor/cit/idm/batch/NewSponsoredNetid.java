/*
 * Provisions NetIDs for sponsored-NetID form entries as a batch job. It loads the form IDs still
 * needing a NetID and builds a person record for each, from the directory when a NetID already
 * exists or from the form data otherwise. It then provisions a skeletal NetID, writes a history
 * entry, and optionally starts activation by text message or postal letter. Finally it stores the
 * NetID on the form and POSTs the result to a web service. init must succeed first, since it
 * builds the provisioner, database, mailer and endpoint settings. process then runs the whole pass
 * inside one persistent connection, and all methods update the shared counters.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.datastore.IdMgtDB;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.util.Common;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Email;
import edu.nornedor.cit.idm.util.Escaper;
import edu.nornedor.cit.idm.util.Messages;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewSponsoredNetid extends BatchJob
{
/**
 * Property keys that init reads to set the completion web service's endpoint URL and the key sent
 * with each call.
 */
public static final String  SPONSORED_NETID_PROVISIONED_WEBSERVICE_ENDPOINT	= "idm.sponsnetid.provisioned.ws.endpoint";
public static final String  SPONSORED_NETID_PROVISIONED_WEBSERVICE_KEY			= "idm.sponsnetid.provisioned.ws.key";
private static final Log    log																							= LogFactory.getLog(NewSponsoredNetid.class);
private IdMgtDB							  idm																								= null;
private Email								  eml																								= null;
private Provisioner 				  prov 																						= null;
private Messages						  em 																							= null;
/**
 * Stays true unless init finds a "prod" build config; in test mode every email goes to the admin
 * address.
 */
private boolean								  testMode																					= true;
private Affiliation 				  sponsoredNetidAffiliation 												= null;
/**
 * Replaced wholesale by loadSponsoredNetidsInNeedOfProv; the empty list only matters if process is
 * never run.
 */
private List<Integer>				  formIdsNeedingProvisioning												= new ArrayList<>();
private int 								  numTextMessage   																  = 0;
private int 								  numPostal																					= 0;
private int									  numProvisioned																    = 0;
private int										numAttempts																						= 0;
private int										numErrors																							= 0;
private String				  sponsoredNetidProvisionedWebServiceEndpoint											= "";
private String				  sponsoredNetidProvisionedWebServiceKey													= "";

// Getter methods
//--------------------------------------------------------------------------------------------------
public List<Integer> getFormIdsNeedingProvisioning()																			{return formIdsNeedingProvisioning;}
public int 					 getNumPostal()																												{return numPostal;}
public int 					 getNumTextMessage()																									{return numTextMessage;}
public int 					 getNumProvisioned()																									{return numProvisioned;}
public int 					 getNumErrors()																												{return numErrors;}
public int 					 getNumAttempts()																											{return numAttempts;}
/**
 * Set when the object is constructed, so the elapsed time in the monitor message includes init,
 * not just process.
 */
public Date          startTime      																											= new Date();


// Actually do the work
//--------------------------------------------------------------------------------------------------
@Override
protected boolean process()  // need to return true or false so keep all exception handling inside
{
		// Stays false on any exception and also when any single form failed, even though the other
		// forms were still processed.
		boolean success = false;

	  try
	  {
	  	// Opened before any lookup; the finally block closes it on every path, including
	  	// exceptions.
	  	persistentConnect();
	    loadSponsoredNetidsInNeedOfProv();
	    log.info("loaded sponsored netids in need of provisioning: " + formIdsNeedingProvisioning.size());
	    provisionEverybodyInList();
	    if (getNumErrors() == 0) {success = true;} // only set success if there were no non-fatal errors either
      reportToLog();

  		// MonitorFile
  		Date endTime = new Date();
  		// Long divided by int truncates, e.g. 125,900 ms is reported as 125 seconds.
  		Long timeInMiliseconds = (endTime.getTime() - startTime.getTime());
  		String msg = endTime + " " + this.getClass().getSimpleName() + " : successfully completed, provisioned " + getNumProvisioned() + " sponsored netids out of " + getNumAttempts() + " attempted, with " + getNumErrors() + " non-fatal errors, in " + (timeInMiliseconds / 1000) + " seconds.";
  		writeMonitorFile(msg);
	  }
	  catch (Exception ex)
	  {
	  	// Reached only for failures outside the per-form loop (connect, load, logging), so no
	  	// monitor file is written in that case.
	  	log.error("unhandled error in process() " + ex, ex);
	  	numErrors++;
	  }
	  finally
	  {
	  	persistentClose();
	  }
  return success;
}




public void loadSponsoredNetidsInNeedOfProv() throws Exception
{
	formIdsNeedingProvisioning = idm.lookupSponsoredNetidFormIdsWhoNeedNetidProvisioning();
}



/**
 * Counts the attempt before any lookup, so forms whose lookup throws still count toward attempts.
 * When the form already carries a NetID, the directory record is used instead, with the sponsor,
 * renewal date, activation method and activation contacts copied in from the form. Otherwise the
 * form record itself is returned.
 */
public PersonInfo lookupPersonInfoByFormId(int formId) throws NotFoundException, Exception
{
	numAttempts++;
	log.debug("Begin provisioning for form_id: " + formId);
	PersonInfo spDbInfo = idm.lookupSponsoredNetidAppDbInfoByFormId(formId);
	
	// search for existing netid
	String existingNetid = spDbInfo.getNetid();
	// A NetID made only of whitespace counts as none, so the form record is used.
	boolean personAlreadyHasANetid = (existingNetid != null && existingNetid.trim().length() > 0);
	PersonInfo info = null;
	if(personAlreadyHasANetid)
	{
			info = prov.getLookup().lookupPersonInfoByNetid(existingNetid);
			info.put("Exception Sponsor's Netid", spDbInfo.get("Exception Sponsor's Netid"));
			info.putDate("Exception Renewal Date", spDbInfo.getDate("Exception Renewal Date"));
			info.put("Sponsored NetID Activation Method", spDbInfo.get("Sponsored NetID Activation Method"));
			
			// Each missing activation contact is skipped on its own; the others are still copied.
			try{info.addPhone(spDbInfo.getSponsoredNetidAcPhone());}catch(NotFoundException nfe){}
			try{info.addEmail(spDbInfo.getSponsoredNetidAcEmail());}catch(NotFoundException nfe){}
			try{info.addAddress(spDbInfo.getSponsoredNetidAcPostal());}catch(NotFoundException nfe){}
	}
	else
	{
		info = spDbInfo;
	}
	
	return info;
}




public void provisionEverybodyInList()
{
	// Each form is tried independently; an exception is counted and logged and the loop moves on,
	// so no NetID is stored or reported for that form.
	for (Integer sponsNetidDbformId : formIdsNeedingProvisioning)
	{
		try
		{
			provisionNetidFor(sponsNetidDbformId);
		}
		catch (Exception ex)
		{
			numErrors++;
			log.error(sponsNetidDbformId + " error provisioning: " + ex, ex);
		}
	}
}


// This does all the work for one single sponsored netid entry
public void provisionNetidFor(int sponsNetidDbformId) throws NotFoundException, Exception
{
	// look up everything needed
	PersonInfo provMe = lookupPersonInfoByFormId(sponsNetidDbformId);
		
	// give them a netid, do the provisioning monitor stuff, etc
	provisionNetidFor(provMe);
	
	// update to say provisioned
	idm.updateSponsoredNetidAppDbWithNetid(sponsNetidDbformId, provMe.getNetid());
	
	// invoke web service to report the completed provisioning
	invokeSponsoredNetidProvisioningCompletedWebService(sponsNetidDbformId, provMe.getNetid());
}


/**
 * Requires a sponsor NetID, which is recorded as the requester everywhere below. A person who
 * already had a NetID is provisioned and gets a history entry but never receives activation
 * instructions. A new NetID gets instructions through text message or postal, whichever the
 * activation method requests. A failed contact attempt is counted as an error but not rethrown, so
 * the caller still stores the NetID and calls the web service.
 */
public void provisionNetidFor(PersonInfo provMe) throws Exception
{
	String netidMakingThisRequest = provMe.get("Exception Sponsor's Netid");
	if(netidMakingThisRequest == null){throw new Exception("require a sponsor");}
	String existingNetidIfAny = provMe.getNetid();
	boolean alreadyHadNetid = !Common.noNulls(existingNetidIfAny).trim().isEmpty();

	// look up history if they already have a netid
	Date mostRecentNetidAdmHistory = null;
	if(alreadyHadNetid)
	{
		// Read before this run writes its own history entry, so the date reflects only earlier
		// provisioning.
		mostRecentNetidAdmHistory = idm.lookupMostRecentNetidAdmHistoryByNetid(existingNetidIfAny);
	}
	
	
	// provision
	NetidProvResult provResult = prov.provisionSkeletalNetid(provMe, sponsoredNetidAffiliation, netidMakingThisRequest);
	// Counted as soon as provisioning returns, even if later steps for this form fail.
	numProvisioned++;
	
	// netidadm history provisioning entry
	idm.createNetIdHistoryEntry(provResult, netidMakingThisRequest); // NOTE that if they already had a netid, then all the postal and email stuff is skipped
	
	// if prev provisioning entry exists, and too recent, stop here
	if(mostRecentNetidAdmHistory != null)
	{
		// 1000×60×60×24×7 = 604,800,000 ms. An entry from 3 days ago is after this cutoff, so
		// communications are skipped; one from 10 days ago is not.
		Date xDaysAgo = new Date((new Date().getTime()) - (1000L*60L*60L*24L*7L)); //  last 7 days
		if(mostRecentNetidAdmHistory.after(xDaysAgo)) // ie if still within the last 7 days
		{
			log.warn(provMe + "already has a recent netidadm history provisioning entry (" + mostRecentNetidAdmHistory + "); skipping the communications.");
			return;
		}
	}
	
	// if they had a netid before -stop here-
	if(alreadyHadNetid)
	{
		// Reached when there is no recent history entry but a NetID existed; activation codes are
		// only for new NetIDs.
		log.warn(provMe + "netid already existed; skipping activation code stuff");
		return;
	}
	
	// what activation method/channel did they ask for?
	boolean tryTextMessageActivation = false;
	boolean tryPostalActivation = false;
	// Case-insensitive substring match. Text message is checked first, so a value mentioning both
	// channels gets text message, and any other value gets no automated contact.
	String requestedActivationMethod = (Common.noNulls(provMe.get("Sponsored NetID Activation Method"))).toLowerCase();
	log.info(provMe + "requested activation method: " + requestedActivationMethod);
	if (requestedActivationMethod.contains("text message")) {tryTextMessageActivation = true;}
	else if (requestedActivationMethod.contains("postal")) {tryPostalActivation = true;}	
	
	// for only the new skeletal netids, try to communicate with them about netid activation
	boolean contactedPersonWithActivationInstructions = false;
	// An exception here means the person was not contacted. It is swallowed after counting, so the
	// form is still marked provisioned.
	try
	{
		if(tryTextMessageActivation)
		{
			provForTextMessageActivation(provMe, netidMakingThisRequest);
			contactedPersonWithActivationInstructions = true;
		}
		else	if(tryPostalActivation)
		{
			provForPostalActivation(provMe, netidMakingThisRequest);
			contactedPersonWithActivationInstructions = true;
		}
	}
	catch(Exception ex)
	{
		log.error(provMe + " - failed to contact the person with netid activation instructions... " + ex, ex);
		numErrors++;
	}
	
	// For misc log attention monitoring, some sort of terminator statement
	if(!contactedPersonWithActivationInstructions)
	{
		// Separates a failed attempt (warn) from a method that asks for no automated contact
		// (info).
		if(tryTextMessageActivation || tryPostalActivation)
		{
			log.warn(provMe + "we were supposed to contact the person about netid activation, but failed to do so");
		}
		else
		{
			log.info(provMe + "no attempt by automation to contact the person about netid activation");				
		}
	}
}


/**
 * Reads the activation email and phone first, so a missing one throws before any activation-code
 * or text-message entry exists. A random UUID token is stored with code "SPTX" and emailed to the
 * person. The counter rises only after the email call returns.
 */
public void provForTextMessageActivation(PersonInfo info, String netidMakingThisRequest) throws NotFoundException, Exception
{
	String netid = info.getNetid();
	String netidAcEmail = info.getSponsoredNetidAcEmail().get("Email");
	info.getSponsoredNetidAcPhone().getNumberWithCountryCode(); // called only for its checks on the activation phone
	
	// acdb entry
	prov.getAcdbForTesting().createEntry(netid, sponsoredNetidAffiliation);
	
	// tmdb entry
	UUID tokenForTextMessageApp = UUID.randomUUID();
	String tokenStr = tokenForTextMessageApp.toString();
	prov.getTmdbForTesting().createEntry(netid, tokenStr, "SPTX");
	log.info(info + "New entry in Tm Db: "+ tokenStr);

	// email
	sendTextMessageActivationEmail(netidAcEmail, netid, tokenStr, netidMakingThisRequest);
	numTextMessage++;
}


/**
 * The postal queue entry (code "BA") is required and counted. The notification email is optional:
 * a missing activation email is silently skipped, but a send failure still propagates.
 */
public void provForPostalActivation(PersonInfo info, String netidMakingThisRequest) throws NotFoundException, Exception
{
	info.getSponsoredNetidAcPostal(); // called only for its checks on the postal address
	
	//Queue entry - EntryCode is BA
	idm.createSponsoredNetidPostalQEntry(info.getNetid(), "BA", netidMakingThisRequest);
	numPostal++;
	try
	{
		String email = info.getSponsoredNetidAcEmail().getAddress();
		sendPostalActivationEmail(email, info.getNetid(), netidMakingThisRequest);
	}
	catch(NotFoundException nfe){}
}




/**
 * History type "TM" is written only after the send call returns, so a failed send leaves no
 * history entry.
 */
public void sendTextMessageActivationEmail(String toAddress, String netid, String token, String netidMakingThisRequest) throws Exception
{
		String emailText = em.getEmailTextMessageSponsoredNetid(netid, token);
		String subject = "Important Information About Your Cornell NetID";
		String fromEmail =  "noreply-netid@university.example";
		eml.sendEmail(toAddress, subject, emailText, fromEmail);
		idm.createSponsoredNetidEmailHistoryEntry(netid, toAddress, "TM", netidMakingThisRequest);
		log.info(netid + " text message activation email sent to: " + toAddress);
}


/**
 * Same pattern as the text-message email, with history type "PO" and a message that has no
 * NetID-specific content.
 */
public void sendPostalActivationEmail(String toAddress, String netid, String netidMakingThisRequest) throws Exception
{
		String sEmailMessage = em.getEmailPostalLetterSponsoredNetid();
		String EmailSubject = "Important Information About Your Cornell NetID";
		String fromEmail =  "noreply-netid@university.example";
		eml.sendEmail(toAddress, EmailSubject, sEmailMessage, fromEmail);
		log.info(netid + " postal acivation email to: " + toAddress);
		idm.createSponsoredNetidEmailHistoryEntry(netid, toAddress, "PO", netidMakingThisRequest);

}



















/**
 * Runs the steps in order and turns any exception into false, so process must not be called after
 * a false return. The database, message texts and mailer all come from the Provisioner built here.
 */
@Override
public boolean init()
{
	try
	{
		if (!super.init()) {throw new Exception("super.init(): returned false");}
		
		Config c = new Config(myProperties);
		String sBuildConfig = c.getBuildConfig();
		log.info("Build Config: " + sBuildConfig);
		// Only a case-insensitive "prod" disables test mode; any other build config keeps it on.
		if (sBuildConfig.equalsIgnoreCase("prod"))       		    {testMode = false;} // prod build
		log.info("Test mode: " + testMode);
		
		// init provisioner
		prov = new Provisioner(myProperties); 
		
		idm = prov.getIdmDbForTestingOnly();
		
		if (!idm.isValid()) {throw new Exception("IdMgtDB reports invalid!");}
		sponsoredNetidAffiliation = Affiliation.getAffiliationFactory().createFromDirectoryType("exception - w/sponsor"); 
		em = prov.getMessageTexts();
		
		// sponsored netid provisioned - after completion, invoke a web service
		sponsoredNetidProvisionedWebServiceEndpoint =  c.getProperty(SPONSORED_NETID_PROVISIONED_WEBSERVICE_ENDPOINT);
		sponsoredNetidProvisionedWebServiceKey      =  c.getProperty(SPONSORED_NETID_PROVISIONED_WEBSERVICE_KEY);
		
		// for emails
		String sSmtpHost = c.getSmtpHost();
		log.info("Smtp host: " + sSmtpHost);
		eml = new Email(sSmtpHost, false);
		eml.setSendAllEmailToTestEmailAddress(testMode);
		log.info("Email test mode: " + eml.isSendAllEmailToTestEmailAddress());
		// The admin address receives all outgoing email in test mode.
		if (testMode) 
		{
			String sTestEmailAddress = c.getAdminEmail();
			eml.setTestEmailAdress(sTestEmailAddress);
			log.info("Test email address: " + eml.getTestEmailAdress());
		}
	}
	catch (Exception e)
	{
		log.error("Exception during initialization: " + e, e);
		return false;
	}
	return true;
}


/**
 * Returns the sum of the values reported by the provisioner and the database; either one throwing
 * aborts the ping.
 */
public int ping() throws Exception
{
  int ms = prov.ping();
  ms += idm.ping();
  log.info("All data stores responding");
  return ms;
}


/**
 * Sends a form-encoded POST of formId, netId and key, with netId and key URL-encoded. The cast
 * requires an https endpoint. The call succeeds only if the response body contains "success=true";
 * any other body throws, so the caller counts the form as an error after the form was already
 * updated. An error status also throws, when the input stream is read.
 */
public void invokeSponsoredNetidProvisioningCompletedWebService(int formId, String netid) throws Exception
{
  String urlstr = sponsoredNetidProvisionedWebServiceEndpoint;
  String payload = "formId=" + formId + "&netId=" + Escaper.urlEncode(netid) + "&key=" + Escaper.urlEncode(sponsoredNetidProvisionedWebServiceKey);

	URL url = new URL(urlstr);
	BufferedReader in = null;
	DataOutputStream out = null;
	try
  {
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		//connection settings
		conn.setReadTimeout(60000); // millis
		conn.setConnectTimeout(60000); // millis
		conn.setAllowUserInteraction(false);
		conn.setUseCaches(false);
		
		//request method
		conn.setRequestMethod("POST");
		
		//request headers
		conn.setRequestProperty("Content-length", String.valueOf(payload.length()));
		// Content-length uses the character count, which matches the bytes written because
		// writeBytes writes one byte per character.
		conn.setRequestProperty("Content-Type" , "application/x-www-form-urlencoded"); 
		conn.setDoOutput(true);
		conn.setDoInput(true);
		out = new DataOutputStream(conn.getOutputStream());
		
		//write request to stream
		out.writeBytes (payload);
		out.close();
		// Nulled after closing so the finally block does not close the stream a second time.
		out = null;
		
		//get response code
		int responseCode = conn.getResponseCode();
		
		// read response
		in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuffer buf = new StringBuffer("");
		String thisLine = null;

		// Lines are joined without separators, so the success test looks at one continuous string.
		while((thisLine= in.readLine()) != null)
		{
			buf.append(thisLine);
		}
		
		// grab response
		String response = buf.toString();

		// Success means only a body containing "success=true". Anything else is logged, then
		// thrown so the form loop counts and logs it too.
		if (!response.contains("success=true")) {log.error(netid + " " + formId + " - unsuccessful/unrecognized sponsored netid app web service: " + " endpoint:" + sponsoredNetidProvisionedWebServiceEndpoint + " ;" + " ; response-code:" + responseCode + " ; response: " + response);throw new Exception("sponsored netid web service failed to return successful result");}
		else                                    {log.info(netid + " " + formId + " - successful sponsored netid app web service response");}
  }

  finally
  {
		// Close failures are only logged, so they never hide an earlier exception or the result.
		try {if (in != null) {in.close();}} catch (Exception ex) {log.error("error closing input stream during web service call, ignoring...");}
		try {if (out != null) {out.close();}} catch (Exception ex) {log.error("error closing output stream during web service call, ignoring...");}
  }
	return;
}


/**
 * Writes the final counters; the total is the size of the loaded list, which can exceed attempts
 * only if the loop stopped early.
 */
public void reportToLog()
{
	log.info("Total in list: " + formIdsNeedingProvisioning.size());
	log.info("Provisioned: " + getNumProvisioned());
	log.info("Postal: " + getNumPostal());
	log.info("Text Message: " + getNumTextMessage());
	log.info("Errors: " + getNumErrors());
}

/**
 * Both delegate to the provisioner's shared connection; process pairs them around all database
 * work.
 */
public void persistentConnect() throws Exception {prov.persistentConnect();}
public void persistentClose() {prov.persistentClose();}





/**
 * Exits with status -2 if init or process returns false or throws; otherwise returns normally.
 */
public static void main(String[] args)
{
	String usage = "";
	try
	{
		NewSponsoredNetid me = new NewSponsoredNetid();

		// read properties. If property file is provided read the property file; if not then use the default property file
		String propertyFileName = "/NewSponsoredNetid.properties";
		// Only exactly one argument is taken as the property file; no arguments or several fall
		// back to the default resource.
		if (args.length == 1) {propertyFileName = args[0];}
		Config c = new Config(propertyFileName);
		me.setProperties(c.getProperties());
		
		if (!me.init()) {throw new Exception("init() returned false");} 
		if (!me.process()) {throw new Exception("process() returned false!");}
	}
	catch (Exception e)
	{
		log.error("Unhandled exception: " + e, e);
		log.error(usage);
		System.exit(-2);
	}
 }




}
