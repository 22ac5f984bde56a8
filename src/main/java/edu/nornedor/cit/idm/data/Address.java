/*
 * Models a postal address as an Attribute tree whose children are keyed by the constants below:
 * string parts, a multi-valued address-lines child, boolean flags and an effective date. Getters
 * read children by key, and getCountry falls back from the country name to the country code; the
 * formatting and validity checks build on that fallback. isValid and isUnitedStatesAddress apply
 * US-specific rules, treating a missing country as US.
 */
package edu.nornedor.cit.idm.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Address extends Attribute {

    /**
     * Keys of the child attributes that make up an address.
     */
    public final static String ADDR_LINES = "Address lines";
    public final static String CITY = "City";
    public final static String STATE = "State";
    public final static String POSTAL_CODE = "Postal Code";
    public final static String COUNTRY = "Country";
    public final static String COUNTRY_CODE = "Country Code";
    public final static String TYPE = "Type";

    public final static String PRIMARY_FLAG = "Primary";
    public final static String VISIBLE_FLAG = "Visible";
    public final static String LOCAL_FLAG = "Local";
    public final static String HOME_FLAG = "Home";
    public final static String WORK_FLAG = "Work";
    public final static String ADMISSIONS_ACTIVATION_FLAG = "Admissions NetID Activation";
    public final static String HR_ACTIVATION_FLAG = "HR NetID Activation";
    public final static String SPONSNETID_ACTIVATION_FLAG = "Sponsored NetID Activation";
    public final static String EFFDT = "Effective Date";

    /**
     * Seeds every string part with "", the Primary, Visible, Home and both HR and Admissions
     * activation flags with false, and the date with an empty DateAttribute. The Local, Work and
     * Sponsored activation flags are not seeded here.
     */
    public Address() {
        lazyInitChildren();
        put(ADDR_LINES, "");
        put(CITY, "");
        put(STATE, "");
        put(POSTAL_CODE, "");
        put(COUNTRY, "");
        put(COUNTRY_CODE, "");
        put(TYPE, "");
        putBoolean(PRIMARY_FLAG, false);
        putBoolean(VISIBLE_FLAG, false);
        putBoolean(HOME_FLAG, false);
        putBoolean(ADMISSIONS_ACTIVATION_FLAG, false);
        putBoolean(HR_ACTIVATION_FLAG, false);
        put(EFFDT, new DateAttribute());
    }

    public boolean isBlank() {
        // Only the address lines and the five place fields count; TYPE, the flags and the date are
        // ignored, so an address with only a type set is still blank.
        if (getChild(ADDR_LINES).getNumChildren() == 0 && get(CITY).isEmpty() && get(STATE).isEmpty()
                && get(POSTAL_CODE).isEmpty() && get(COUNTRY).isEmpty() && get(COUNTRY_CODE).isEmpty()) {
            return true;
        }
        return false;
    }

    public void addAddrLine(String newLine) {
        // Null or whitespace-only lines are dropped and others stored trimmed, so "  Apt 2 " is
        // kept as "Apt 2".
        if (newLine != null && !newLine.trim().isEmpty()) {
            getChild(ADDR_LINES).add(newLine.trim());
        }
    }

    public String getAddrLinesAsString() {
        String s = "";
        for (Attribute thisLine : getChild(ADDR_LINES)) {
            if (!thisLine.isEmpty()) {
                // Each kept line ends with "\n", so lines "1 Main St" and "Apt 2" give "1 Main
                // St\nApt 2\n"; toAddressFormat relies on that trailing newline.
                s += thisLine.get() + "\n";
            }
        }
        return s;
    }

    public List<String> getAddrLines() {
        List<String> lines = new ArrayList<String>();
        for (Attribute thisLine : getChild(ADDR_LINES)) {
            if (!thisLine.isEmpty()) {
                lines.add(thisLine.get());
            }
        }
        return lines;
    }
    
    public String toAddressFormat(){
    	StringBuffer addr = new StringBuffer("");
    	
    	//addr lines
    	addr.append(getAddrLinesAsString());
    	
    	//city, state and postal
    	addr.append(get(CITY)+", "+get(STATE)+" "+get(POSTAL_CODE));
    	
    	//if there is a country and it is not "US", then print the value after adding a newline
    	String country = getCountry();
    	// Only the exact code "US" (any case) is suppressed, so a country of "USA" or a full name
    	// is still appended on its own line.
    	if(!country.isEmpty() && !country.equalsIgnoreCase("US")){
    		addr.append("\n"+country);
    	}
    	return addr.toString();
    }

    public String getAddrLineNumber(int lineNumStartCountingAtOne) {
        // Counts children while walking the lines, because the child collection is only iterated
        // here, not indexed. Empty lines are counted too, unlike getAddrLines.
        int thisIsPrettyClunky = 0;
        int sz = getChild(ADDR_LINES).getNumChildren();
        int index = lineNumStartCountingAtOne - 1;
        // Out-of-range requests, including 0 or a number past the last line, return "" rather than
        // throwing.
        if (index >= 0 && index < sz) {
            for (Attribute thisAddrLineAttr : getChild(ADDR_LINES)) {
                if (thisIsPrettyClunky++ == index) {
                    return thisAddrLineAttr.get();
                }
            }
        }
        return "";
    }

    public String getAddr1() {
        return getAddrLineNumber(1);
    }

    public String getAddr2() {
        return getAddrLineNumber(2);
    }

    public boolean isValid() {
        boolean bReturn = false;
        if (getAddrLinesAsString().trim().length() > 0) {
            // A US address must have a city; a foreign one may omit it. Example: lines present,
            // country "France", no city gives not-US, so the city test passes, and the country is
            // non-empty, so the result is true.
            if (!isUnitedStatesAddress() || !get(CITY).isEmpty()) {
                if (!get(STATE).isEmpty() || !getCountry().isEmpty()) {
                    bReturn = true;
                }
            }
        }
        return bReturn;
    }

    public boolean isUnitedStatesAddress() {
        boolean isUs = false;
        // Assume US if none given
        if (this.getCountry().isEmpty() || this.getCountry().equalsIgnoreCase("US")
                || this.getCountry().equalsIgnoreCase("USA") || this.getCountry().equalsIgnoreCase("United States of America")
                || this.getCountry().equalsIgnoreCase("United States")) {
            isUs = true;
        }
        return isUs;
    }

    public boolean isHome() {
        return getBoolean(HOME_FLAG);
    }

    public boolean isWork() {
        return getBoolean(WORK_FLAG);
    }

    public boolean isLocal() {
        return getBoolean(LOCAL_FLAG);
    }

    public boolean isAdmissionsNetidAc() {
        return getBoolean(ADMISSIONS_ACTIVATION_FLAG);
    }

    public boolean isHrNetidAc() {
        return getBoolean(HR_ACTIVATION_FLAG);
    }

    public boolean isSponsoredNetidAc() {
        return getBoolean(SPONSNETID_ACTIVATION_FLAG);
    }

    public Date getEffdt() {
        return getDate(EFFDT);
    }

    public void setEffdt(Date effdt) {
        putDate(EFFDT, effdt);
    }

    public boolean isPrimary() {
        return getBoolean(PRIMARY_FLAG);
    }

    public void setPrimary(Boolean primary) {
        putBoolean(PRIMARY_FLAG, primary);
    }

    public boolean isVisible() {
        return getBoolean(VISIBLE_FLAG);
    }

    public void setVisible(Boolean visible) {
        putBoolean(VISIBLE_FLAG, visible);
    }

    public String getCity() {
        return get(CITY);
    }

    public String getState() {
        return get(STATE);
    }

    public String getPostal() {
        return get(POSTAL_CODE);
    }

    /**
     * @return country or country-code (in that order) or empty string ("") if neither present
     */
    public String getCountry() {
        String country = get(COUNTRY);
        if (country.isEmpty()) {
            country = get(COUNTRY_CODE);
        }
        return country;
    }

    public Address copyWithoutTypeFlags() {
        Address copy = new Address();

        // Only these string parts and the non-empty address lines are copied; every flag and the
        // effective date keep the defaults set by the new Address constructor.
        String[] keysToCopy = { CITY, STATE, POSTAL_CODE, COUNTRY, COUNTRY_CODE, TYPE };
        for (String key : keysToCopy) {
            copy.put(key, getChild(key).value);
        }

        for (String addrLine : getAddrLines()) {
            copy.addAddrLine(addrLine);
        }

        return copy;
    }

    public String toString() {
        return getAddr1() + "," + get(CITY) + "," + get(STATE) + " [" + get(TYPE) + "]";
    }

}
