/*
 * Wraps one Affiliation as an attribute value. The string views (get and XML output) expose only
 * its type, while set(String) and the XML reader rebuild a full Affiliation through the shared
 * factory held statically on Affiliation. That factory must therefore be set before those calls.
 */
package edu.nornedor.cit.idm.data;

public class AffiliationAttribute extends Attribute {

	protected Affiliation value = null;
	
	public AffiliationAttribute() {
		super();
		value = null;
	}

	public AffiliationAttribute(Affiliation value) {
		super();
		set(value);
	}
	
	public AffiliationAttribute(String directoryType) {
		super();
		set(directoryType);
	}

	public String get() {
		return value == null ? null : value.getType();
	}
	/**
	 * A String passed with static type Object reaches this overload rather than set(String), and
	 * the cast then throws ClassCastException.
	 */
	public void set(Object value) {
		this.value = (Affiliation)value;
	}
	public void set(String directoryType) {
		try {
			// If no factory was set, this call throws NullPointerException; the catch turns any
			// failure into a null value plus a log line instead of an exception.
			value = Affiliation.getAffiliationFactory().createFromDirectoryType(directoryType);
		} catch (Exception e) {
			value = null;
			l.error( this.getClass()+": error while trying to create affiliation from directory type \"" + directoryType + "\"; setting to null." + e );
		}
	}
	
	public Affiliation getAffiliation() {
		return value;
	}

	@Override
	protected String valueToStringForXml() {
		return ( value == null ? "" : value.getType() );
	}

	@Override
	protected void valueFromStringForXml(String xmlValue) throws Exception {
		// Null or empty input clears the value without touching the factory; unlike set(String),
		// factory failures here propagate to the caller.
		if (xmlValue == null || xmlValue.isEmpty())
			value = null;
		else
			value = Affiliation.getAffiliationFactory().createFromDirectoryType(xmlValue);
	}
	
}
