package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.datastore.AffiliationFactory;
import edu.nornedor.cit.idm.datastore.IdMgtDBConnection;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Represents a particular affiliation for a particular user.
 * 
 * The fields here are denormalized, i.e. the mail and cname flags are stored directly on the affiliation.
 */
public class Affiliation implements Comparable<Affiliation>
{
	/**
	 * Shared AffiliationFactory used with this data class.
	 */
	private static AffiliationFactory affiliationFactory = null;
	/**
	 * The factory is one static instance shared by every Affiliation and by AffiliationAttribute.
	 * It stays null until one of the setters below runs, and this reports whether that has
	 * happened.
	 */
	public static boolean isAffiliationFactoryValid() { if ( affiliationFactory != null ) return true; else return false; }
	
	public static AffiliationFactory getAffiliationFactory() { return affiliationFactory; }
	public static void setAffiliationFactory(AffiliationFactory f) { affiliationFactory = f; }
	public static void setAffiliationFactoryFromProperties(Properties p) throws Exception {
		affiliationFactory = new AffiliationFactory(p);
	}
	/**
	 * Builds a factory only when none is set, so an existing factory is kept.
	 * setAffiliationFactoryFromProperties, by contrast, always replaces it.
	 */
	public static void lazyInitAffiliationFactoryFromProperties(Properties p) throws Exception {
		if ( !isAffiliationFactoryValid() )
			setAffiliationFactoryFromProperties(p);
	}
	public static void lazyInitAffiliationFactoryFromOtherIdmDbConnection(IdMgtDBConnection other) {
		if ( !isAffiliationFactoryValid() )
			setAffiliationFactoryFromOtherIdmDbConnection(other);
	}
	/**
	 * Always replaces the shared factory. It is built empty, then its properties are loaded from
	 * the given connection.
	 */
	public static void setAffiliationFactoryFromOtherIdmDbConnection(IdMgtDBConnection other) {
		affiliationFactory = new AffiliationFactory();
		affiliationFactory.loadPropertiesFromOtherIdmDbConnection(other);
	}
	
	/// FIELDS
	/**
	 * Contains a human-readable description of the affiliation type.
	 */
	private String type			= "";
	/**
	 * Contains the human-readable version of the cornellEduPrimaryAffiliation attribute.  
	 * This is different from the homeDepartment, which is
	 * where the user works, but not how they're affiliated with the University.
	 */
	private String cornellPrimaryAffiliation= "";
	/**
	 * The eduPersonPrimaryAffiliation, a single value.
	 */
	private String eduPersonPrimaryAffiliation = "";
	/**
	 * Indicates whether email for this user is provided by Cornell.
	 */
	private boolean cmail	= false;
	/**
	 * Indicates whether Cornell provides a centralized name entry for the user which should be used to display their name in most applications.
	 */
	private boolean cname	= false;
	/**
	 * Indicates whether someone has entered an explicit sponsor for this record.
	 */
	private boolean sponsored = false;
	/**
	 * Exchange state of the affiliation.
	 */
	private String exchangeState ="";
	
	/**
	 * A list of permissions... Access Controls... that are attributed to the user
	 * because of this affiliation. 
	 */
	private ArrayList<String>permits=new ArrayList<String>();
	/**
	 * A list of entitlements the User has because of this affiliation. 
	 */
	private ArrayList<String>entitlements=new ArrayList<String>();
	/**
	 * A list of String representing the affiliations from the point of view of the eduPersonAffiliation
	 */
	private ArrayList<String> eduPersonAffiliations = new ArrayList<String>();
	

	/**
	 * A human-readible (and manipulatable) way of saving the "precedence" of the affiliation.
	 * This will only effect users who do have multiple affiliations.
	 */
	private int priority		= 0;

	/**
	 * The number of days after which service affiliation will expire 
	 * for users associated with this type.
	 */
	private int aclifetime=0;
	
	/**
	 * Indicates that this Affiliation-Type is a Staff type
	 */
	private boolean staffType= false;
	/**
	 * Indicates that this Affiliation-Type is a Student type
	 */
	private boolean studentType = false;
	
	
	/// CONSTANTS
	public static final String ALUMNI			= "alumni";
	public static final String AFFILIATE		= "affiliate";
	/**
	 * This begins with AFFILIATE, so isAffiliate() is true for this type as well.
	 */
	public static final String AFFILIATE_ALUMNI_MAG	= "affiliate - Cornell Alumni Magazine";
	public static final String ACADEMIC	= "academic";
	public static final String ASSOCIATE		= "associate";
	public static final String STUDENT		= "student";
	public static final String STAFF			= "staff";
	public static final String RETIREE      = "retiree";
	public static final String TEMPORARY		= "temporary";
	public static final String EXCEPTION		= "exception";
	public static final String EMERITUS		= "emeritus";
	public static final String FACULTY		= "faculty";
	public static final String RETIRED_FACULTY = "retired faculty";
	/**
	 * This begins with EXCEPTION, so an affiliation of this type answers true to both
	 * isException() and isExceptionWithSponsor().
	 */
	public static final String EXCEPTION_WITH_SPONSOR	= "exception - w/sponsor";
	public static final String SPECIAL	= "special";
	public static final String ELIST	= "emaillist";
	public static final String FORMER_POSTDOC	= "former postdoc";

	
	/// GETTERS
	public String getType()							{return type;	}
	public String getCornellEduPrimaryAffiliation()	{return cornellPrimaryAffiliation;	}
	public boolean isCmail()						{return cmail;	}
	public boolean isCname()						{return cname;	}
	public boolean isSponsored()					{return sponsored;	}
	public String getExchangeState()  				{ return exchangeState; }
	/**
	 * Returns the held list itself, so changes made by the caller change this affiliation's
	 * permits.
	 */
	public ArrayList<String> getPermits()           { return permits; }
	public int getPriority()						{return priority; }
	public int getAclifetime()                         {return aclifetime; }
		

	
	/// SETTERS
	public void setType( String type)				{this.type = type; }
	public void setCornellPrimaryAffiliation( String primaryAffiliation)	{this.cornellPrimaryAffiliation = primaryAffiliation; }
	public void setCmail(boolean cmail)				{this.cmail = cmail; }
	public void setCname( boolean cname)			{this.cname = cname;}
	public void setSponsored(boolean sponsored)		{this.sponsored = sponsored; }
	public void setExchangeState ( String exchangeState )	{ this.exchangeState = exchangeState; }
	/**
	 * Stores the caller's list reference rather than a copy.
	 */
	public void setPermits(ArrayList<String> permits)   { this.permits = permits; }
	public void setPriority( int priority)	{this.priority = priority; }
	public void setAclifetime (int aclifetime)         {this.aclifetime = aclifetime;}
	public boolean isStaffType() {
		return staffType;
	}
	public boolean isStudentType() {
		return studentType;
	}
	public void setStaffType(boolean staffType) {
		this.staffType = staffType;
	}
	public void setStudentType(boolean studentType) {
		this.studentType = studentType;
	}
	public ArrayList<String> getEntitlements() {
		return entitlements;
	}
	public void setEntitlements(ArrayList<String> entitlements) {
		this.entitlements = entitlements;
	}
	public ArrayList<String> getEduPersonAffiliations()
	{
		return eduPersonAffiliations;
	}
	public void setEduPersonAffiliations(ArrayList<String> eduPersonAffiliations)
	{
		this.eduPersonAffiliations = eduPersonAffiliations;
	}
	public String getEduPersonPrimaryAffiliation()
	{
		return eduPersonPrimaryAffiliation;
	}
	public void setEduPersonPrimaryAffiliation( String eppa )
	{
		this.eduPersonPrimaryAffiliation = eppa;
	}
	
	
	/// OTHER METHODS
	public boolean isTemp( ) { return TEMPORARY.equals( this.type); }
	/**
	 * Exact, case-sensitive match, unlike the prefix checks in isAffiliate and isException.
	 */
	public boolean isRetiree( ) { return RETIREE.equals( this.type); }
	/**
	 * Lower-cases the type and tests its prefix, so "Affiliate - Other" counts. A null type
	 * answers false.
	 */
	public boolean isAffiliate() { 
		if ( type != null && type.toLowerCase().startsWith(AFFILIATE))
			return true;
		return false;
	}
	public boolean isException( ) { 
		if ( type != null && type.toLowerCase().startsWith( EXCEPTION ))
			return true;
		return false;
	}
	public boolean isExceptionWithSponsor( ) { 
		if ( type != null && type.toLowerCase().startsWith( EXCEPTION_WITH_SPONSOR ) )
			return true;
		return false;
	}
	public boolean isAlumni( ) { return ALUMNI.equals( this.type); }
	/**
	 * It's illegal to have multiple affiliations with the same type-- this method identifies such issues.
	 */
	public boolean isSameAs(Affiliation that) {
		// Compares type only, case-sensitively, and ignores priority. A null argument gives false.
		// A null type on this object throws NullPointerException.
		if ( that != null && this.type.equals(that.type) )
			return true;
		return false;
	}
	
	/**
	 * Indicates whether this affiliation takes precedence over the given affiliation. (so the given affiliation does not take precedence over this affiliation)
	 */
	public boolean takesPrecedenceOver(Affiliation that) {
		// Priority 0 means unranked. Any affiliation beats an unranked one; an unranked one loses
		// to any ranked one; otherwise the lower number wins. Examples: 1 beats 3; 2 beats 0; 3 vs
		// 3 is false.
		if ( that == null || that.priority == 0 )
			return true;
		if ( this.priority == 0 )
			return false;
		if ( this.priority < that.priority )
			return true;
		return false;
	}
	
	/**
	 * An Affiliation fits isSameAs and takesPrecedenceOver into the model of compareTo.
	 */
	public int compareTo(Affiliation that) {
		// Returns 1 when this affiliation wins, so an ascending sort puts the winning affiliation
		// last. The same type gives 0 whatever the priorities.
		if ( this.isSameAs(that) )
			return 0;
		else if ( that != null && this.takesPrecedenceOver(that) == that.takesPrecedenceOver(this) )
			return this.type.compareTo(that.type);		//neither takes precedence over the other, so the type decides
		else if ( this.takesPrecedenceOver(that) )
			return 1;		//this takes precedence over that
		else
			return -1;		//that takes precedence over this
	}
	
	
	/**
	 * For development
	 */
	@Override public String toString() {
		// Writes the scalar fields joined by "|". Permits, entitlements and eduPerson values are
		// left out.
		String delim = "|";
		StringBuffer sb = new StringBuffer();
		sb.append(getType());
		sb.append(delim);
		sb.append(getCornellEduPrimaryAffiliation());
		sb.append(delim);
		sb.append("ExchangeState:");
		sb.append(getExchangeState());
		sb.append(delim);
		sb.append("ACLifetime:");
		sb.append(getAclifetime());
		sb.append(delim);
		sb.append("Cmail:");
		sb.append(isCmail()?"Y":"N");
		sb.append(delim);
		sb.append("Cname:");
		sb.append(isCname()?"Y":"N");
		sb.append(delim);
		sb.append("isStaffType:");
		sb.append(isStaffType()?"Y":"N");
		sb.append(delim);
		sb.append("isStudentType:");
		sb.append(isStudentType()?"Y":"N");
		return sb.toString();
	}
	
}
