/*
 * Holds a phone number as named child values of an Attribute: country code, area code, number,
 * extension, type, device and boolean flags. The constructors seed each part with an empty string
 * and then split a free-form string into parts using one of three patterns. The getters rebuild
 * those parts into display forms such as "345/432-5421" or "44 345/432-5421 x12". getLeftSide
 * builds on getRightSide, so together the two pieces cover the whole number, and isValid only
 * counts its digits.
 */
package edu.nornedor.cit.idm.data;

/**
 * Represents a phone number, including country code, extension, and everything else...
 */
public class PhoneNumber extends Attribute
{
    // child names:
    
    // phone parts:
    public static final String COUNTRY_CODE = "Country Code";
    public static final String AREA_CODE = "Area Code";
    public static final String NUMBER = "Number";
    public static final String EXTENSION = "Extension";
    
    // meta-data:
    public static final String TYPE = "Type"; // unitary for now
    public static final String DEVICE = "Device"; // for example:  "deskphone", "mobile", "smartphone"

    // flags:
    public static final String PRIMARY_FLAG = "Primary";
    public static final String VISIBLE_FLAG = "Visible";
    public static final String CAMPUS_FLAG = "Campus";
    public static final String LOCAL_FLAG = "Local";
    public static final String FAX_FLAG = "Fax";
    public static final String MOBILE_FLAG = "Mobile";
    public static final String PAGER_FLAG = "Pager";
    
    public static final String HOME_FLAG = "Home";
    public static final String WORK_FLAG = "Work";

    // activation flags
    public static final String ADMISSIONS_ACTIVATION_FLAG = "Admissions NetID Activation";
    public static final String SPONSNETID_ACTIVATION_FLAG = "Sponsored NetID Activation";
    public static final String HR_ACTIVATION_FLAG = "HR NetID Activation";

    public PhoneNumber() {
        init();
    }

    /**
     * Seeds the four number parts, type and device with "" so that getNumber and getFullNumber,
     * which call isEmpty on these values, see an empty string for any part the parser did not
     * fill. Primary and visible each get a fresh BooleanAttribute; the other flags are not seeded
     * here.
     */
    private void init() {
        lazyInitChildren();
        put(COUNTRY_CODE, "");
        put(AREA_CODE, "");
        put(NUMBER, "");
        put(EXTENSION, "");
        put(TYPE, "");
        put(DEVICE,"");
        put(PRIMARY_FLAG, new BooleanAttribute());
        put(VISIBLE_FLAG, new BooleanAttribute());
    }
    
    /**
     * Type is stored before parsing. Parsing only overwrites the parts its chosen pattern
     * captured, so the other parts keep the "" from init.
     */
    public PhoneNumber(String numberAsString, String type) {
        init();
        put(TYPE, type);
        loadFromPhoneNumberString(numberAsString);
    }

    public PhoneNumber(String numberAsString, String type, boolean visible) {
        init();
        put(TYPE, type);
        putBoolean(VISIBLE_FLAG, visible);
        loadFromPhoneNumberString(numberAsString);
    }

    /**
     * Picks the first branch that fits: the parenthesised pattern, then the country pattern (more
     * than 10 digits), then the area pattern (more than 7 digits), otherwise the whole trimmed
     * string as the number.
     */
    private void loadFromPhoneNumberString(String numberAsString) {

        // people enter phones in the following forms
        // 1 (345) 432-5421
        // 1 345 432-5421
        // 345/432-5421
        // 345-7654
        String RegExPat1 =  "^ *([0-9]* +)?\\(([0-9]+)\\) *(.*)$"; // 1 (345) 345-6423
        String RegExPat2 =  "^ *([0-9]* +)?([0-9]+ *)[^0-9](.*)$" ; // 345/1234-5678 or 1 345 234-4562
        String RegExPat2v1 =  "^ *([0-9]+ *)[^0-9](.*)$" ; // 345/3456476    

        // The digit count, ignoring every separator, decides between the patterns. For example,
        // "345/432-5421" has exactly 10 digits, so it skips the country pattern and falls to the
        // area pattern.
        String digitsOnly = numberAsString.replaceAll("[^0-9]", ""); 
        int iNumDigits = digitsOnly.length();

        // "1 (345) 432-5421" gives country "1", area "345" and number "432-5421". The country
        // group is optional, so "(345) 432-5421" leaves the country empty.
        if (numberAsString.matches(RegExPat1)) {
            put(COUNTRY_CODE, numberAsString.replaceFirst(RegExPat1, "$1").trim());
            put(AREA_CODE, numberAsString.replaceFirst(RegExPat1, "$2").trim());
            put(NUMBER, numberAsString.replaceFirst(RegExPat1, "$3").trim());
        } else if (iNumDigits > 10 && numberAsString.matches(RegExPat2)) {
            // With "1 345 432-5421" (11 digits), the first spaces end the country code and the
            // area digits stop at the next non-digit, giving "1", "345" and "432-5421".
            put(COUNTRY_CODE, numberAsString.replaceFirst(RegExPat2, "$1").trim());
            put(AREA_CODE, numberAsString.replaceFirst(RegExPat2, "$2").trim());
            put(NUMBER, numberAsString.replaceFirst(RegExPat2, "$3").trim());
        } else if (iNumDigits > 7 && numberAsString.matches(RegExPat2v1)) {
            // With "345/432-5421", the digits before the first non-digit become the area code, and
            // everything after that single separator becomes the number.
            put(AREA_CODE, numberAsString.replaceFirst(RegExPat2v1, "$1").trim());
            put(NUMBER, numberAsString.replaceFirst(RegExPat2v1, "$2").trim());
        } else {
            // Seven digits or fewer, for example "345-7654", is kept whole as the number with no
            // area or country code.
            put(NUMBER, numberAsString.trim());
        }
    }

    /**
     * Joins area code and number with '/': "345" and "432-5421" give "345/432-5421". With no area
     * code, only the number is returned. The other formatters and the digit helpers all start from
     * this string.
     */
    public String getNumber() {
        String number = get(AREA_CODE);
        if (!number.isEmpty()) {
            number += '/';
        }
        number += get(NUMBER);
        return number;
    }

    /**
     * Unlike getFullNumber, this keeps a country code of "1" and leaves out the extension, for
     * example "1 345/432-5421".
     */
    public String getNumberWithCountryCode() {

        StringBuffer fullNumber = new StringBuffer("");
        
        if (!(get(COUNTRY_CODE)).isEmpty()) {
            fullNumber.append(get(COUNTRY_CODE) + " ");
        }
        fullNumber.append(getNumber());
        return fullNumber.toString();
    }

    /**
     * Country "44", area "345", number "432-5421" and extension "12" give "44 345/432-5421 x12".
     * With country "1", the result starts at "345/".
     */
    public String getFullNumber() {
        String countryCode = get(COUNTRY_CODE);
        String fullNumber = "";
        
        // Don't show the US country code (1) to save space.
        if (countryCode != null && !countryCode.isEmpty() && !countryCode.trim().equals("1")) {
            fullNumber += countryCode + " ";
        }
        
        fullNumber += getNumber();

        if (!get(EXTENSION).isEmpty()) {
            fullNumber += " x" + get(EXTENSION);
        }
        
        return fullNumber;
    }

    /**
     * @return digits of this phone number, excluding country code
     */
    public String getDigitsNoCc() {
        return getNumber().replaceAll("[^0-9]", "");
    }

    /**
     * getRightSide()
     * Return the last 7 characters of the number if available.
     * Return the whole number if that is shorter than 7 characters.
     * @return last 7 characters of this phone number
     */
    public String getRightSide() {
        String sLast7 = "";
        int iStart=0;
        
        // isolate the right side of the number
        String number = getNumber();
        int iLen = number.length();
        boolean bDash = false;
        
        // look for a '-' among the last six characters
        iStart = 0;
        // For "345/432-5421" (length 12), the last six characters "2-5421" hold a dash, so the
        // start moves from 5 to 4 and the result is "432-5421". "3454325421" has no dash and gives
        // "4325421". A number of seven characters or fewer is returned whole.
        if (iLen > 6) {
            String sTemp = number.substring(iLen - 6);
            bDash = sTemp.contains("-");
            iStart = iLen - 7;
        }
        
        // widen the slice by one character if it contains a '-'
        if (bDash && iStart > 0) {
            // Widening by one keeps seven digits when a dash sits among the last characters.
            iStart--;
        }
        
        sLast7 = number.substring(iStart, iLen);
        return sLast7;
    }

    /**
     * getLeftSide()
     * Return the left side including dashes
     * The left side is everything before the right side
     * @return left side of this phone number, prefixed by the country code if any
     */
    public String getLeftSide() {
        
        String sLeftSide = "";
        String number = getNumber();
        String countryCode = get(COUNTRY_CODE);
        
        // isolate the left side of the number, including country code
        int iLen = number.length();
        // The left side is whatever getRightSide did not take. "345/432-5421" leaves "345/", which
        // becomes "1 345/" with country code "1"; a country code of "1" is kept here.
        String sRightSide = getRightSide();
        int iLenRight = sRightSide.length();
        
        // compute character index end for left side substring
        int iEnd = iLen - iLenRight;

        // slice out the left side
        sLeftSide = number.substring(0, iEnd);
        
        if (countryCode.length() > 0) {
            sLeftSide = countryCode + " " + sLeftSide;
        }
        return sLeftSide;
    }

    public boolean isPrimary() {
        return getBoolean(PRIMARY_FLAG);
    }

    public void setPrimary(Boolean primary) {
        put(PRIMARY_FLAG, primary);
    }

    public boolean isVisible() {
        return getBoolean(VISIBLE_FLAG);
    }

    public void setVisible(Boolean visible) {
        put(VISIBLE_FLAG, visible);
    }

    public String getTypeForDisplay() {
        // Type "Work" with device "mobile" gives "Work (mobile)". With no device, only the type is
        // shown.
        String typeString = noNull(get(TYPE));
        String deviceString = noNull(get(DEVICE));
        if (!deviceString.isEmpty()) {
            typeString += " (" + deviceString + ")";
        }
        return typeString;
    }

    /**
     * The attribute's own value is the formatted number from getFullNumber, which is the same text
     * toString shows before its type suffix.
     */
    @Override
    public String get() {
        return getFullNumber();
    }

    public boolean isDevice(String otherDev) {
        // The comparison ignores case, so "Mobile" matches a stored "mobile".
        return ((get(DEVICE)).equalsIgnoreCase(otherDev));
    }

    public boolean isHome() {
        return getBoolean(HOME_FLAG);
    }
    
    public boolean isWork() {
        return getBoolean(WORK_FLAG);
    }
    
    public boolean isHrTxt() {
        return getBoolean(HR_ACTIVATION_FLAG);
    }
    
    public boolean isAdmissionsTxt() {
        return getBoolean(ADMISSIONS_ACTIVATION_FLAG);
    }
    
    public boolean isSponsoredNetidAc() {
        return getBoolean(SPONSNETID_ACTIVATION_FLAG);
    }
    
    public boolean isCampus() {
        return getBoolean(CAMPUS_FLAG);
    }
    
    public boolean isLocal() {
        return getBoolean(LOCAL_FLAG);
    }
    
    public boolean isFax() {
        return getBoolean(FAX_FLAG);
    }
    
    public boolean isMobile() {
        return getBoolean(MOBILE_FLAG);
    }

    public boolean isPager() {
        return getBoolean(PAGER_FLAG);
    }
    
    
    /**
     * Very basic validation for now.  Just check number of digits.
     * @return false if definitely invalid
     */
    public boolean isValid() {
        boolean valid = false;
        // Counts digits including the country code, and at least seven are needed. "345-7654"
        // passes, while "432-54" with five digits fails. Nothing else about the digits is checked.
        String digitsOnly = getNumberWithCountryCode().replaceAll("[^0-9]", "");
        if (digitsOnly.length() > 6) {
            valid = true;
        } 
        if (!valid) {
            l.debug("PhoneNumber::isValid(): Phone number determined to be invalid: " + get());
        }
        
        return valid;
    }

    public String getType() {
        return get(TYPE);
    }

    public PhoneNumber copyWithoutTypeFlags() {
        // Starts from a fresh PhoneNumber, so primary and visible are the init defaults. Only the
        // six part and meta-data children are carried across; the flags are left behind.
        PhoneNumber copy = new PhoneNumber();
        for (String field : new String[] {AREA_CODE,
                                          NUMBER,
                                          COUNTRY_CODE,
                                          EXTENSION,
                                          DEVICE,
                                          TYPE}) {
            copy.put(field, getChild(field));
        }
        return copy;
    }
    
    @Override
    public String toString() {
        return getFullNumber() + " - " + getTypeForDisplay();
    }    
}
