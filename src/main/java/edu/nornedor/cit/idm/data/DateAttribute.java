/*
 * Wraps a single Date value for the Attribute base class, converting it to and from the
 * "yyyy-MM-dd HH:mm:ss" text used for XML.
 */
package edu.nornedor.cit.idm.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uses java.util.Date.
 */
public class DateAttribute extends Attribute {
    
    protected Date value = null;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    
    public DateAttribute() {
        this.value = null;
    }
    
    
    public DateAttribute(Object value) {
        this.set(value);
    }
    
    
    /**
     * Uses Date.toString(), not the XML pattern, so this text differs from valueToStringForXml.
     */
    public String get() {
        return value==null ? null : value.toString();
    }
    
    
    /**
     * Casts directly, so a non-Date argument throws ClassCastException; null is accepted.
     */
    public void set(Object value) {
        this.value = (Date) value;
    }


    public Date getDate() {
        return value;
    }


    protected String valueToStringForXml() {
        return value==null ? "" : formatter.format(value);
    }

    
    protected void valueFromStringForXml(String xmlValue) throws Exception {
        if (xmlValue==null || xmlValue.isEmpty())
            value = null;
        else
            value = formatter.parse(xmlValue);
    }
    
    
}
