/*
 * Keeps a boolean in its own field, so get(), getBoolean() and XML reading and writing all go
 * through these overrides.
 */
package edu.nornedor.cit.idm.data;

/** 
 * Attribute holding a boolean value.
 */
public class BooleanAttribute extends Attribute {
	/**
	 * Hides the inherited value field, which keeps its empty-string default.
	 */
	protected boolean value = false;
	
	public BooleanAttribute() {
		super();
		value = false;
	}
	
	public BooleanAttribute(Object value) {
		super();
		set(value);
	}
	
	
	public BooleanAttribute(boolean value) {
		super();
		set(value);
	}
	
	@Override
	public void set(Object value) {
		// Null becomes false; any non-Boolean object fails the cast.
		this.value = (value==null) ? false : (Boolean) value;
	}
	
	@Override
	public String get() {
		return new Boolean(value).toString();
	}
	
	public boolean getBoolean() {
		return value;
	}

	@Override
	protected String valueToStringForXml() {
		return get(); // uses the override above to write the boolean value
	}

	@Override
	protected void valueFromStringForXml(String xmlValue) {
		if (xmlValue != null) {
			// Any text other than "true", ignoring case, yields false.
			value = new Boolean(xmlValue);
		}
	}
}
