package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides if someone needs a default email route set or not,
 * and which one.
 * 
 * Students get CMail unless they are JGSM residential.
 * Everyone else gets Exchange when possible, CMail otherwise.
 * 
 * The decider works on a copy of the PersonInfo passed in.
 */
public class DefaultEmailRoutingDecider {
	
	/**
	 * Holds a copy of the PersonInfo object
	 * passed into the constructor. 
	 * 
	 * null if parameter was null.
	 */
	private PersonInfo pi;
	
	private final Log l = LogFactory.getLog(getClass());	
	
	/**
	 * Creates new EmailRoutingDecider with no PersonInfo.
	 * Call set() before asking for email routing info.
	 */
	public DefaultEmailRoutingDecider(){
		reset(); // sets to null
	}
	
	
	/**
	 * Creates new EmailRoutingDecider and does the work so that
	 * client can ask for email routing info.
	 * 
	 * @param newPi PersonInfo you want to do logic on.
	 * @throws Exception 
	 * 
	 */
	public DefaultEmailRoutingDecider(PersonInfo newPi) throws Exception{
		set(newPi);
	}
	/**
	 * Resets all properties to default values.
	 * You must call set() or use the parameterized
	 * constructor in order to analyze a PersonInfo.
	 */
	public void reset(){
		pi = null;
	}
	
	/**
	 * Sets the new PersonInfo object for analysis.  Always
	 * resets the state of the class, then initializes with a copy
	 * of the passed in PersonInfo.
	 * 
	 * @param newPi PersonInfo object to decide on.
	 * 
	 * @throws Exception 
	 */
	public void set(PersonInfo newPi) throws Exception{
		reset(); // get rid of internal variables
		if (newPi != null){
			// Copying keeps later changes to the caller's object out of the decision. With null,
			// pi stays null and every query method below fails on it.
			pi = (PersonInfo) newPi.makeACopy();
		}	
	}
	/**
	 * Call this method to find out if you need
	 * to set the entitlement optin.
	 * 
	 * Only JGSM students who need a default email route get this entitlement.
	 * 
	 * @return true if needed, false otherwise
	 */
	public boolean needToSetEntitlementOptin(){
		// Short-circuit order: the student and JGSM checks run only when default routing is
		// needed.
		if((needToSetDefaultRouting()) && (pi.getPrimaryAffiliation().isStudentType()) && (pi.isJgsm())){ 
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * Call this method to figure out
	 * if there is no explicit mailbox set and there
	 * needs to be one.  You still have to set the
	 * preference - this method doesn't do it for you.
	 * 
	 * @return true if needed, false otherwise
	 */
	public boolean needToSetDefaultRouting(){
		// Routing is needed only when the person qualifies for some Cornell mailbox and has none
		// set yet.
		if(couldBeCornellMailboxUser() && !alreadyHasSomeRouting()){
			return true;
		}
			return false;
	}
	
	/**
	 * If no explicit mailbox is set then determine what the default should
	 * automatically be set to. Returns "exchange" or "cmail", or null
	 * if no default routing is needed or none of the options can be used.
	 */
	public String getDefaultRouting() {
		if (!needToSetDefaultRouting()) {
			return null;
		} else {
			// This is checked before Exchange, so students other than JGSM residential get "cmail"
			// even when Exchange is possible. CMail eligibility is not checked here, so a student
			// qualifying only for Exchange also gets "cmail".
			if (pi.getPrimaryAffiliation().isStudentType() && !pi.isJgsmResidential()) {
				return "cmail";
			} else if (couldUseExchange()) {
				return "exchange";
			} else if (couldUseCmail()) {
				return "cmail";
			} else {
				l.error(pi
						+ " - error trying to figure out default routing; he needs it but can't use any of the options? returning null.");
				return null;
			}
		}
	}
	
	/**
	 * Returns true if the pi object has some routing set.
	 * @return
	 */
	private boolean alreadyHasSomeRouting(){
		return pi.hasEmailRouting();
	}

	/**
	 * @return true if this person could potentially have a cornell mailbox.
	 *         Could be either Exchange or Cmail
	 */
	private boolean couldBeCornellMailboxUser(){
		if(couldUseCmail() || couldUseExchange()){
			return true;
		}
		return false;	
	}
	
	/**
	 * @return true if any of the user's affiliations or the directory type
	 *         could use CMAIL
	 */
	private boolean couldUseCmail() {
		// Affiliations are checked first. The directory type may be null and is then ignored.
		Iterator it = pi.getAffiliations().iterator();
		while (it.hasNext()) {
			Affiliation affil = (Affiliation) it.next();
			if (affil.isCmail()) {
				return true;
			}
		}
		if (pi.getDirectoryType() != null && pi.getDirectoryType().isCmail()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if any of the user's affiliations or the directory type
	 *         have the Exchange state "MB"
	 */
	// This only looks at the affiliations and directory type and does NOT look
	// at an email router list.
	private boolean couldUseExchange() {
		Iterator it = pi.getAffiliations().iterator();
		while (it.hasNext()) {
			Affiliation affil = (Affiliation) it.next();
			// Every affiliation's Exchange state must be non-null, or this comparison throws.
			if (affil.getExchangeState().equals("MB")) {
				return true;
			}
		}
		if (pi.getDirectoryType() != null && pi.getDirectoryType().getExchangeState().equals("MB")) {
			return true;
		} else {
			return false;
		}
	}
}
