/*
 * Pairs a slash-separated path with an Attribute value and converts between the DataType enum,
 * Attribute class names and strings. A row is built either from an existing Attribute or from a
 * DataType and a string. In the second case the class is created by reflection and filled through
 * valueFromStringForXml. CreateFromCrummyInternalCsvFormatCsvLine turns a "TYPE,path,value" line
 * into such a row. getKey and getPathToParent split the path on '/', and getDataType maps the
 * value's runtime class back to its enum constant.
 */
package edu.nornedor.cit.idm.data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The path to and value of an Attribute within a PersonInfo.
 */
public class PersonInfoFieldRow
{
    public enum DataType { STRING,DATE,BOOLEAN,NAME,JOB,PHONE,ADDRESS,ADDRESS_WD,EMAIL,AFFILIATION,PERSONINFO };

    /**
     * Each enum constant maps to exactly one class name; a null type throws NullPointerException
     * from the switch before the default is reached.
     */
    public static String toClassName(DataType type) throws IllegalArgumentException
    {
        switch (type) {
            case STRING:
                return Attribute.class.getName();
            case DATE:
                return DateAttribute.class.getName();
            case BOOLEAN:
                return BooleanAttribute.class.getName();
            case NAME:
                return Name.class.getName();
            case JOB:
                return Job.class.getName();
            case PHONE:
                return PhoneNumber.class.getName();
            case ADDRESS:
                return Address.class.getName();
            case ADDRESS_WD:
                return WdAddress.class.getName();
            case EMAIL:
                return EmailAddress.class.getName();
            case AFFILIATION:
                return AffiliationAttribute.class.getName();
            case PERSONINFO:
                return PersonInfo.class.getName();
            default:
                throw new IllegalArgumentException("Unrecognized PersonInfoFieldRow.DataType for translation into classname: " + type);
        }
    }

    /**
     * A linear scan that compares exact class names. A value whose runtime class is not among the
     * listed classes, such as an unlisted subclass, throws here, so getDataType and toString throw
     * for it too.
     */
    public static DataType classNameToDataType(String className) throws IllegalArgumentException
    {
        for (DataType tryIt : DataType.values()) {
            if (toClassName(tryIt).equals(className)) {
                return tryIt;
            }
        }
        throw new IllegalArgumentException("Unrecognized classname for translation into PersonInfoFieldRow.DataType: " + className);
    }

    public static DataType dataTypeStringToDataType(String dataTypeName) throws IllegalArgumentException
    {
        // Takes the exact constant name, such as "DATE"; other casing or an unknown name throws
        // IllegalArgumentException.
        return DataType.valueOf(dataTypeName);
    }

    private String pathToAttr;
    private Attribute valueAttr;

    public PersonInfoFieldRow(String pathToAttr, Attribute value) {
        this.pathToAttr = pathToAttr;
        this.valueAttr = value;
    }

    public PersonInfoFieldRow(DataType dt, String pathToAttr, String valueAsString) throws ParseException {
        this.pathToAttr = pathToAttr;
        try {
            // Needs a public no-argument constructor; any reflection failure is rethrown as a
            // ParseException with offset -1.
            this.valueAttr = (Attribute) Class.forName(toClassName(dt)).newInstance();
        }
        catch (Exception e) {
            throw new ParseException("failed to load, expected datatype representing Attribute-derived class, got ["+dt+"]: "+e, -1);
        }
        try {
            // A value that the Attribute rejects is likewise rethrown as a ParseException carrying
            // the input string and the type.
            valueAttr.valueFromStringForXml(valueAsString);
        }
        catch (Exception e) {
            throw new ParseException("failed to load, failed to set value ["+valueAsString+"] for Attribute type ["+dt+"]: "+e, -1);
        }
    }

    public Attribute getValueAsAttribute() { return valueAttr; }

    public String getValueAsString() { return valueAttr.valueToStringForXml(); }

    public String getKey() {
        // Takes the last segment: "a/b/c" gives "c" and "a/b/" gives "". An empty path splits into
        // no parts, so get(-1) throws.
        List<String> pathParts = splitDelimitedStringIntoArray(pathToAttr,'/');
        return pathParts.get(pathParts.size()-1);
    }

    public String getPathToParent() {
        // Joins every segment but the last: "a/b/c" gives "a/b". A one-segment path "c" skips the
        // loop and returns "c" itself.
        List<String> pathParts = splitDelimitedStringIntoArray(pathToAttr,'/');
        String pathToParent = pathParts.get(0);
        for ( int i = 1 ; i < pathParts.size()-1 ; ++i ) {
            pathToParent += "/" + pathParts.get(i);
        }
        return pathToParent;
    }

    public String getPath() { return pathToAttr; }

    /**
     * Derived from the value's runtime class on every call, not stored.
     */
    public DataType getDataType() { return classNameToDataType(valueAttr.getClass().getName()); }

    public String getDataTypeAsString() { return this.getDataType().toString(); }

    @Override
    public String toString() {
        return pathToAttr + " : " + getDataType() + " : " + valueAttr;
    }

    public static PersonInfoFieldRow CreateFromCrummyInternalCsvFormatCsvLine(String csvLine, int lineNumber) throws ParseException {
        List<String> csvFields = splitDelimitedStringIntoArray(csvLine,',');
        // Fewer than three fields raises a ParseException that carries the line number.
        if ( csvFields.size() < 3 ) { 
            throw new ParseException("failed to parse crummyInternalCsvFormat at line "+lineNumber+" -- expected at least 3 comma-delimited fields, got: "+csvFields, lineNumber);
        }
        // An unknown type name throws IllegalArgumentException here, not ParseException.
        // "STRING,x/y,a,b" gives path "x/y" and value "a,b", so a path cannot contain a comma.
        DataType dataType = DataType.valueOf(csvFields.get(0));
        String attrPath = csvFields.get(1);
        String attrValueString = csvFields.get(2);
        // fields past the third belong to the value, which may itself contain commas
        for ( int i = 3 ; i < csvFields.size() ; ++i ) {
            attrValueString += ","+csvFields.get(i);
        }
        return new PersonInfoFieldRow(dataType,attrPath,attrValueString);
    }

    /**
     * Adjacent delimiters yield empty fields, so "a,,b" gives [a, "", b]. A leading delimiter
     * gives a leading "", and "" gives an empty list. For "a," the loop adds "a" and stops at
     * index 2, and the trailing check then adds "".
     */
    private static List<String> splitDelimitedStringIntoArray(String str, char delim)
    {
        List<String> substrs = new ArrayList<String>();
        int lastAt = 0;
        while ( lastAt < str.length() ) {
            int nextDelim = lastAt;
            while ( nextDelim < str.length() && str.charAt(nextDelim) != delim ) ++nextDelim;
            substrs.add(str.substring(lastAt, nextDelim));
            lastAt = nextDelim + 1;
        }
        // a trailing delimiter ends with an empty field
        if ( !str.isEmpty() && str.charAt(str.length()-1) == delim ) {
            substrs.add("");
        }
        return substrs;
    }
}
