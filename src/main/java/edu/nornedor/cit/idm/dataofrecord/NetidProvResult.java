package edu.nornedor.cit.idm.dataofrecord;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Affiliation;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutable holder for the outcome of provisioning one netid. Every field is set and read through
 * plain accessors that do no checking.
 */
public class NetidProvResult {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Log l = LogFactory.getLog(this.getClass());

	/**
	 * Strings start as "" and object fields start as null. Setters store whatever they are given,
	 * including null, so a getter can still return null.
	 */
	private String netid = "";
	private String emplid = "";
	private Affiliation primaryAffiliation = null;
	private String userNetid = "";
	private boolean batch = false;
	private String actionCode = "";
	private String term = "";
	private String acadCareer = "";
	private String acadProg = "";
	private String acadPlan = "";
	private boolean emailSent = false; 
	private String emailAddress = "";
	private boolean postalSent = false; 
	private Address address = null;
	private boolean provForTm = false;
	private String adtx = "";
	private boolean provForEmailAc = false;
	private boolean failedToNotifyAboutAc = false;
	private boolean newActivationCode = false;

	private Date lastLogin = null;
	private Date futureHireDate = null;
	private boolean failedToWriteWorkdayNetid = false;		// true if we were unable to write the netid to Workday
	
	/**
	 * @return the netid
	 */
	public String getNetid() {
		return netid;
	}

	/**
	 * @param netid the netid to set
	 */
	public void setNetid(String netid) {
		this.netid = netid;
	}

	public String getEmplid() {
		return this.emplid;
	}

	public void setEmplid(String emplid) {
		this.emplid = emplid;
	}

	
	public Affiliation getPrimaryAffiliation() {
		return this.primaryAffiliation;
	}
	
	public void setPrimaryAffiliation(Affiliation primaryAffiliation) {
		this.primaryAffiliation = primaryAffiliation;
	}

	/**
	 * @return the userNetid
	 */
	public String getUserNetid() {
		return this.userNetid;
	}
	
	/**
	 * @param userNetid the userNetid to set
	 */
	public void setUserNetid(String userNetid) {
		this.userNetid = userNetid;
	}


	/** @return the batch */
	public boolean isBatch() {
		return batch;
	}

	/** @param batch the batch to set */
	public void setBatch(boolean batch) {
		this.batch = batch;
	}

	/**
	 * @return the actionCode
	 */
	public String getActionCode() {
		return actionCode;
	}

	/**
	 * @param actionCode the actionCode to set
	 */
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	
	/**
	 * @return the term
	 */
	public String getTerm() {
		return term;
	}

	/**
	 * @param term the term to set
	 */
	public void setTerm(String term) {
		this.term = term;
	}

	/**
	 * @return the acadCareer
	 */
	public String getAcadCareer() {
		return acadCareer;
	}

	/**
	 * @param acadCareer the acadCareer to set
	 */
	public void setAcadCareer(String acadCareer) {
		this.acadCareer = acadCareer;
	}

	/**
	 * @return the acadProg
	 */
	public String getAcadProg() {
		return acadProg;
	}

	/**
	 * @param acadProg the acadProg to set
	 */
	public void setAcadProg(String acadProg) {
		this.acadProg = acadProg;
	}

	/**
	 * @return the acadPlan
	 */
	public String getAcadPlan() {
		return acadPlan;
	}

	/**
	 * @param acadPlan the acadPlan to set
	 */
	public void setAcadPlan(String acadPlan) {
		this.acadPlan = acadPlan;
	}

	/**
	 * @return the emailSent
	 */
	public boolean isEmailSent() {
		return emailSent;
	}

	/**
	 * @param emailSent the emailSent to set
	 */
	public void setEmailSent(boolean emailSent) {
		this.emailSent = emailSent;
	}

	/** @return the postalSent */
	public boolean isPostalSent() {
		return postalSent;
	}

	/** @param postalSent the postalSent to set */
	public void setPostalSent(boolean postalSent) {
		this.postalSent = postalSent;
	}

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}
	
	public boolean isProvForTm() {
		return this.provForTm;
	}

	/**
	 * Whatever is passed as isOkToPropagate is stored as provForTm unchanged.
	 */
	public void setProvForTm(boolean isOkToPropagate) {
		this.provForTm = isOkToPropagate;
	}

	/**
	 * Was this record provisioned in EmailAc?
	 * 
	 * @return true = provisioned
	 */
	public boolean isProvForEmailActivation() {
		return this.provForEmailAc;
	}

	/**
	 * Writes provForEmailAc, the same field that isProvForEmailActivation reads. The method names
	 * differ from the field name.
	 */
	public void setProvForEmailActivation(boolean isProvisioned) {
		this.provForEmailAc = isProvisioned;		
	}

	public String getAdtx() {
		return this.adtx;
	}
	
	public void setAdtx(String adtx) {
		this.adtx = adtx;
	}

	/**
	 * isNewActivationCode getter 
	 * 
	 * @return the newActivationCode
	 */
	public boolean isNewActivationCode() {
		return newActivationCode;
	}

	/**
	 * newActivationCode setter
	 * 
	 * @param newActivationCode the newActivationCode to set
	 */
	public void setNewActivationCode(boolean newActivationCode) {
		this.newActivationCode = newActivationCode;
	}

	/**
	 * Returns the stored Date itself, and Date is mutable, so a caller changing it changes this
	 * record. The same holds for getFutureHireDate and for the Dates passed to the setters.
	 */
	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public Date getFutureHireDate() {
		return futureHireDate;
	}
	public void setFutureHireDate(Date futureHireDate) {
		this.futureHireDate = futureHireDate;
	}

	public void setFailedToNotifyAboutAc(boolean failed) {
		failedToNotifyAboutAc = failed;
	}
	public boolean isFailedToNotifyAboutAc() {
		return failedToNotifyAboutAc;
	}

	public void setFailedToWriteWorkdayNetid(boolean failed) {
		failedToWriteWorkdayNetid = failed;
	}
	public boolean isFailedToWriteWorkdayNetid() {
		return failedToWriteWorkdayNetid;
	}

	/**
	 * Logs one field per line at info level. futureHireDate, failedToNotifyAboutAc and
	 * failedToWriteWorkdayNetid are not logged. The address is dumped through its own dump method,
	 * and only when it is non-null.
	 */
	public void dump() {
		l.info("netid: " + netid);
		l.info("emplid: " + emplid);
		l.info("primaryAffiliation: " + primaryAffiliation);
		l.info("userNetid: " + userNetid);
		l.info("batch: " + batch);
		l.info("actionCode: " + actionCode);
		l.info("term: " + term);
		l.info("acadCareer: " + acadCareer);
		l.info("acadProg: " + acadProg);
		l.info("acadPlan: " + acadPlan);
		l.info("emailSent: " + emailSent);
		l.info("emailAddress: " + emailAddress);
		l.info("postalSent: " + postalSent);
		if (address != null)
			address.dump();
		l.info("provForTm: " + provForTm);
		l.info("adtx: " + adtx);
		l.info("provForEmailAc: " + provForEmailAc);
		l.info("newActivationCode: " + newActivationCode);
		l.info("lastLogin: " + lastLogin);
	}
}
