/*
 * Creates a fixed set of mail-routing test accounts and logs each account's netid, password and
 * description. After setProperties() and init(), createAllTestCases() builds PersonInfo records
 * for every affiliation crossed with every non-empty mix of exchange, cmail and external routing.
 * It also builds six staff accounts, three of which forward to the other three. Each record goes
 * through provisionThisGuy(), which provisions a netid via the shared Provisioner, adds mailboxes
 * and routing, and sets one random password in AD and GoogleApps. Results are stored in sorted
 * maps that dumpResultsToLog() prints, and one persistent connection spans the batch.
 */
package edu.nornedor.cit.idm.batch;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.dataofrecord.NetidProvResult;
import edu.nornedor.cit.idm.newnetid.Provisioner;
import edu.nornedor.cit.idm.servers.GoogleApps;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.RandomPasswordGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This provisions a set of email test cases for the mail team.
 * The netids, passwords and descriptions of the created test accounts are written to the log.
 */
public class MailTeamTestAccountProvisioner {
	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Netid recorded as the requester and exception sponsor on every account created.
	 */
	protected final String netidMakingThisRequest = "xyz99";
	/**
	 * Domain appended to a netid to form the forwarding address of the forward-from accounts.
	 */
	protected final String atTestMailDomain = "@test.mail.university.example";
	
	protected Provisioner prov = null;
	/**
	 * Both maps are keyed by the assigned netid and are TreeMaps, so the log lists accounts in
	 * netid order, and they stay null until init().
	 */
	protected Map<String, PersonInfo> netidResults = null;
	protected Map<String, String> passwords = null;
	
	/**
	 * init() sets these to empty strings, and createAllTestCases() fills them with the assigned
	 * netids.
	 */
	protected String forwardToMeNetid1 = null;
	protected String forwardToMeNetid2 = null;
	protected String forwardToMeNetid3 = null;
	protected String forwardFromMeNetid1 = null;
	protected String forwardFromMeNetid2 = null;
	protected String forwardFromMeNetid3 = null;
	
	protected Properties properties = null;

	public void setProperties(Properties p) {
		properties=p;
	}
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Must run after setProperties(), since the Provisioner is built from those properties, and
	 * before createAllTestCases(), which uses prov and the maps.
	 */
	public void init() throws Exception {
		netidResults = new TreeMap<String, PersonInfo>(); 
		passwords = new TreeMap<String, String>();
		
		forwardToMeNetid1 = "";
		forwardToMeNetid2 = "";
		forwardToMeNetid3 = "";
		forwardFromMeNetid1 = "";
		forwardFromMeNetid2 = "";
		forwardFromMeNetid3 = "";
		
		prov = new Provisioner(properties);
	}

	/** @return a List of PersonInfo populated with as many different test cases as we can think of */
	public List<PersonInfo> makeMostMailTestcases() throws Exception{
		// Seven affiliations times seven routing mixes give 49 cases, one for each non-empty
		// subset of exchange, cmail and external, with the mix named in the description.
		List<PersonInfo> r = new ArrayList<PersonInfo>();
		for (String affilString : Arrays.asList("staff", "student", "academic", "affiliate", "exception", "alumni", "retiree") ) {
			r.add(makePersonInfo(affilString+" route to exchange", affilString, false, true, ""));
			r.add(makePersonInfo(affilString+" route to cmail", affilString, true, false, ""));
			r.add(makePersonInfo(affilString+" route to external", affilString, false, false, affilToExternalAddress(affilString)));
			r.add(makePersonInfo(affilString+" route to exchange,cmail", affilString, true, true, ""));
			r.add(makePersonInfo(affilString+" route to exchange,external", affilString, false, true, affilToExternalAddress(affilString)));
			r.add(makePersonInfo(affilString+" route to cmail,external", affilString, true, false, affilToExternalAddress(affilString)));
			r.add(makePersonInfo(affilString+" route to exchange,cmail,external", affilString, true, true, affilToExternalAddress(affilString)));
		}
		return r;
	}
	
	/** Creates testcases then calls dumpResultsToLog(); */ 
	public void createAllTestCases() throws Exception{
		try {
			// The finally block closes the connection even when a case throws, but such an
			// exception stops the remaining cases and no results are logged.
			prov.persistentConnect();
			for(PersonInfo pi : makeMostMailTestcases()){
				provisionThisGuy(pi);
			}
			// accounts that forward to one another
			String affilString = "staff";
			// The three forward-to accounts must exist first, because their assigned netids are
			// embedded in the forward-from accounts' descriptions and addresses.
			forwardToMeNetid1 = provisionThisGuy(makePersonInfo("forwardToMe, route to exchange", affilString, false, true, ""));
			forwardToMeNetid2 = provisionThisGuy(makePersonInfo("forwardToMe, route to cmail", affilString, true, false, ""));
			forwardToMeNetid3 = provisionThisGuy(makePersonInfo("forwardToMe, route to external", affilString, false, false, affilToExternalAddress(affilString)));
			forwardFromMeNetid1 = provisionThisGuy(makePersonInfo("forwardFromMeTo:" + forwardToMeNetid1 + ", route to exchange", affilString, false, false, forwardToMeNetid1+atTestMailDomain));
			forwardFromMeNetid2 = provisionThisGuy(makePersonInfo("forwardFromMeTo:" + forwardToMeNetid2 + ", route to cmail", affilString, false, false, forwardToMeNetid2+atTestMailDomain));
			forwardFromMeNetid3 = provisionThisGuy(makePersonInfo("forwardFromMeTo:" + forwardToMeNetid3 + ", route to external", affilString, false, false, forwardToMeNetid3+atTestMailDomain));
			dumpResultsToLog();
		} finally{
			prov.persistentClose();			
		}
	}
	/** report what provisioned results */
	public void dumpResultsToLog(){
		// Each line holds the netid, its password and the Project description set by
		// makePersonInfo().
		for(String netid : netidResults.keySet()){
			log.info(netid + " " + passwords.get(netid) + " " + netidResults.get(netid).get("Project"));
		}
		log.info(forwardFromMeNetid1 + " forwarding to " + forwardToMeNetid1);
		log.info(forwardFromMeNetid2 + " forwarding to " + forwardToMeNetid2);
		log.info(forwardFromMeNetid3 + " forwarding to " + forwardToMeNetid3);
	}
	/** provision, generate password, write to network dbs
	 * @param pi - PersonInfo for this person
	 * @return assigned netid
	 */
	protected String provisionThisGuy(PersonInfo pi) throws Exception{
		log.info("provisioning: " + pi);
		// The netid is stored in netidResults right after creation, before any mailbox or routing
		// step runs.
		NetidProvResult result = prov.provisionSkeletalNetid(pi, pi.getPrimaryAffiliation(), netidMakingThisRequest);
		String netid = result.getNetid();
		log.info(pi + "netid created: " + netid + " for: " + pi.get("Project") );
		netidResults.put(netid, pi);
		// This 20-character password is the one set in AD, synced to GoogleApps and logged.
		String password = RandomPasswordGenerator.generateRandomPasswordString(20);
		
		// exchange mailbox			
		if(pi.getMailDeliveryOptions().contains("exchange")){
			// An exchange mailbox is added only when the primary affiliation's exchange state is
			// not MB.
			if(  ! ("MB".equals(pi.getPrimaryAffiliation().getExchangeState())) ) {
				prov.getPmForTestingOnly().addExchangeMailbox(netid, netidMakingThisRequest);
			}
		}
		// google mailbox
		if(pi.getMailDeliveryOptions().contains("cmail")){
			// The Google account is first created with a separate 30-character password, which the
			// AD password replaces further down, so both systems end with the same password.
			prov.getIdmDbForTestingOnly().addEntitlements(netid, pi.getCornellEntitlements());
			((GoogleApps)prov.getGoogleApps()).createNewAccount(netid, pi.getName().get("First"), pi.getName().get("Last"),
					RandomPasswordGenerator.generateRandomPasswordString(30));
		}
			
		// write to mail routing
		prov.writeMailRoutingByNetid(netid, pi.getMailDeliveryOptions(), pi.get("Email Routing"), netid, true);
			
		// write to AD
		prov.getAdForTestingOnly().setPwdAndCheckActivation(netid, password);

		// sync password to google
		if(pi.getMailDeliveryOptions().contains("cmail")){
			((GoogleApps)prov.getGoogleApps()).setPassword(netid, password);
		}
		// The password is recorded only after every provisioning step returned without an
		// exception.
		passwords.put(netid, password);
		return netid;
	}
	
	/** @return partly populated PersonInfo
	 * @param descr - human readable desription of this test case
	 * @param directoryType an affiliation such as "student", "staff", "alumni", "retiree" ... "exception"
	 * @param routeToCmail - should mail be routed to google
	 * @param routeToExchange - should mail be routed to exchange
	 * @param externalRouting - external address or emtpy */
	public PersonInfo makePersonInfo(String descr, String directoryType, boolean routeToCmail, boolean routeToExchange, String externalRouting) 	throws UnrecognizedAffiliationException, Exception {
		// Each routing flag adds the same name as entitlement, opt-in and delivery option.
		// External routing uses mailforwarding and also sets the Email Routing address, which
		// otherwise stays empty.
		PersonInfo pi = new PersonInfo();
		pi.addName(new Name("Mail", "Routing", "TestUser") );
		Affiliation affil = Affiliation.getAffiliationFactory().createFromDirectoryType(directoryType);
		pi.addAffiliation(affil);
		pi.put( "Project", "email test account - " + descr );
		pi.put( "Exception Sponsor's Netid", netidMakingThisRequest );
		pi.put( "Provisioning Master source", "M" );
		String mailRoutingAddress = "";
		if(routeToCmail){
			pi.addCornellEntitlement("cmail");
			pi.addCornellEntitlementOptin("cmail");
			pi.addMailDeliveryOption("cmail");
		}
		if(routeToExchange) {
			pi.addCornellEntitlement("exchange");		
			pi.addCornellEntitlementOptin("exchange");
			pi.addMailDeliveryOption("exchange");
		}
		// externalRouting must be non-null, and an empty string means no forwarding.
		if( ! externalRouting.isEmpty() ) {
			pi.addCornellEntitlement("mailforwarding");		
			pi.addCornellEntitlementOptin("mailforwarding");
			pi.addMailDeliveryOption("mailforwarding");
			mailRoutingAddress = externalRouting;
		}
		pi.put("Email Routing", mailRoutingAddress );
		return pi;
	}
	
	private String affilToExternalAddress(String affilString){
		// Maps affiliations to three test addresses: student and academic share one, staff and
		// affiliate another, and every other affiliation gets the third.
		if("student".equals(affilString) || "academic".equals(affilString) ){
			return "mailtest1@provider-a.example"; 
		}else if("staff".equals(affilString) || "affiliate".equals(affilString) ){
			return "mailtest2@provider-b.example"; 
		}else {
			return "mailtest3@provider-c.example";
		}		
	}
	
	public static void main(String[] args) throws Exception {
		// Exactly one argument, the properties file name, is required.
		if (args.length != 1) throw new Exception("missing argument 1 (properties file name)");
		Config c = new Config(args[0]);
		MailTeamTestAccountProvisioner me = new MailTeamTestAccountProvisioner();
		me.setProperties(c.getProperties());
		me.init();
		me.createAllTestCases();
	}

}
