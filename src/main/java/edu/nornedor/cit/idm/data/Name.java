package edu.nornedor.cit.idm.data;

import edu.nornedor.cit.idm.servers.NotProvisionableException;

public class Name extends Attribute {
  public static final String PREFIX = "Prefix";
  public static final String FIRST = "First";
  public static final String MIDDLE = "Middle";
  public static final String LAST = "Last";
  public static final String SUFFIX = "Suffix";
  public static final String FULL = "Full";
  public static final String LEGAL_FLAG = "Legal Name";
  public static final String PREF_FLAG = "Preferred Name";

  public Name() {
    // Every part starts as "" so the trim and length calls in getFullName and the netid checks
    // work on an empty name.
    put(PREFIX, "");
    put(FIRST, "");
    put(MIDDLE, "");
    put(LAST, "");
    put(SUFFIX, "");
    put(FULL, "");
    put(Name.LEGAL_FLAG, new BooleanAttribute());
    put(Name.PREF_FLAG, new BooleanAttribute());
  }

  public Name(String first, String middle, String last) {
    this();
    put(FIRST, first);
    put(MIDDLE, middle);
    put(LAST, last);
  }

  public Name(String first, String middle, String last, String suffix) {
    this();
    put(FIRST, first);
    put(MIDDLE, middle);
    put(LAST, last);
    put(SUFFIX, suffix);
  }

  public Name(String first, String middle, String last, String suffix, String full) {
    this();
    put(FIRST, first);
    put(MIDDLE, middle);
    put(LAST, last);
    put(SUFFIX, suffix);
    put(FULL, full);
  }

  
  
  public String getFullName() {
    String fullName = get(FULL).trim();
    // Example: prefix "Dr", first "Jo", middle "", last "Li", suffix "III" gives "Dr Jo Li, III".
    // An empty first name leaves a leading space that the final trim removes.
    if (fullName.isEmpty()) {  // if full name is not set, construct from individual name parts
      if(!get(PREFIX).trim().isEmpty()) {
        fullName += get(PREFIX) + ' ';
      }
      fullName += get(FIRST) + ' ';
      if(!get(MIDDLE).trim().isEmpty()) {
        fullName += get(MIDDLE) + ' ';
      }

      fullName += get(LAST);

      if(!get(SUFFIX).trim().isEmpty()) {
        fullName += (", " + get(SUFFIX));
      }
    }
    return fullName.trim();
  }
  
  /**
   * throws NotProvisionableException if name is not suitable for use in base-netid construction:
   *  - first name should start with a letter
   *  - middle name, if present, should start with a letter
   *  - last name should start with a letter and be at least two characters long
   * @throws NotProvisionableException 
   */
  public void assertCanMakeNetidFromName() throws NotProvisionableException {
    // First and last names are checked untrimmed, so a leading space fails the letter test.
    // Character.isLetter also accepts non-ASCII letters.
    if (get(Name.FIRST).length() < 1) {
      throw new NotProvisionableException("First name is empty");
    }
    if (!Character.isLetter(get(Name.FIRST).charAt(0))) {
      throw new NotProvisionableException("First name does not start with a letter: " + get(Name.FIRST));
    }
    if (!get(Name.MIDDLE).trim().isEmpty()) {
      // The blank check trims but the letter test does not, so a middle name with leading spaces
      // is rejected.
      if (!Character.isLetter(get(Name.MIDDLE).charAt(0))) {
        throw new NotProvisionableException("Middle name does not start with a letter: " + get(Name.MIDDLE));
      }
    }
    // A one-letter last name fails here even though it starts with a letter.
    if (get(Name.LAST).length() < 2) {
      throw new NotProvisionableException("Last name is less than 2 characters: " + get(Name.LAST));
    }
    if (!Character.isLetter(get(Name.LAST).charAt(0))) {
      throw new NotProvisionableException("Last name does not start with a letter: " + get(Name.LAST));
    }
  }

  /**
   * name is suitable for use in base-netid construction?
   *  - first name should start with a letter
   *  - last name should start with a letter and be at least two characters long
   */
  public boolean canMakeNetidFromName() {
    // This also applies the middle-name rule from assertCanMakeNetidFromName.
    boolean ok = false;
    try {
      this.assertCanMakeNetidFromName();
      ok = true;
    } catch (NotProvisionableException npe) {
      ok = false;
    }
    return ok;
  }
  

  public void setLegalNameFlag(Boolean f) {
    put(LEGAL_FLAG, f);
  }

  public void setPreferredNameFlag(Boolean f) {
    put(PREF_FLAG, f);
  }

  public boolean isLegalName() {
    return getBoolean(LEGAL_FLAG);
  }

  public boolean isPreferredName() {
    return getBoolean(PREF_FLAG);
  }

  @Override
  public String get() {
    return this.getFullName();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("First: ");
    sb.append(get(FIRST));
    sb.append(" Middle: ");
    sb.append(get(MIDDLE));
    sb.append(" Last: ");
    sb.append(get(LAST));
    sb.append(" Suffix: ");
    sb.append(get(SUFFIX));
    sb.append(" Full: ");
    sb.append(this.getFullName());
    sb.append(" Type: ");
    // Shows "Preferred" whenever the legal flag is false, even if the preferred flag is false too.
    sb.append(isLegalName() ? "Legal" : "Preferred");
    return sb.toString();
  }
}
