/*
 * Holds an email address as keyed entries on its Attribute base: text under EMAIL and TYPE, and
 * boolean flags under the flag keys, read back through typed helpers. The class adds an
 * equality-style comparison, a rough validity test and a copy that keeps only the address and
 * type.
 */
package edu.nornedor.cit.idm.data;

public class EmailAddress extends Attribute {
   public static final String TYPE = "Type";
   public static final String EMAIL = "Email";
   public static final String PRIMARY_FLAG = "Primary";
   public static final String VISIBLE_FLAG = "Visible";
   public static final String HOME_FLAG = "Home";
   public static final String CUAS_FLAG = "Cornell-Assigned";
   public static final String ADMISSIONS_ACTIVATION_FLAG = "Admissions Netid Activation";
   public static final String SPONSNETID_ACTIVATION_FLAG = "Sponsored Netid Activation";
   public static final String HR_ACTIVATION_FLAG = "HR Netid Activation";

   /**
    * Seeds the address and type with empty strings and the primary and visible flags with fresh
    * BooleanAttribute entries; the other flag keys are not seeded here.
    */
   public EmailAddress() {
      put(EMAIL, "");
      put(TYPE, "");
      put(PRIMARY_FLAG, new BooleanAttribute());
      put(VISIBLE_FLAG, new BooleanAttribute());
   }

   public EmailAddress(String addr) {
      put(EMAIL, addr);
      put(TYPE, "");
      put(PRIMARY_FLAG, new BooleanAttribute());
      put(VISIBLE_FLAG, new BooleanAttribute());
   }

   public boolean isPrimary() { return getBoolean(PRIMARY_FLAG); }
   public void setPrimary(Boolean b) { put(PRIMARY_FLAG, b); }

   public boolean isVisible() { return getBoolean(VISIBLE_FLAG); }
   public void setVisible(Boolean b) { put(VISIBLE_FLAG, b); }

   /**
    * True only when the addresses and types match ignoring case and both the primary and visible
    * flags are equal; the home and activation flags do not affect the result.
    */
   public boolean jerryThinksMayBeSameAs(EmailAddress that) {
      if (this.get(EMAIL).equalsIgnoreCase(that.get(EMAIL)) &&
          this.get(TYPE).equalsIgnoreCase(that.get(TYPE)) &&
          this.isPrimary() == that.isPrimary() &&
          this.isVisible() == that.isVisible()
      ) return true;
      return false;
   }

   public boolean isHome() { return getBoolean(HOME_FLAG); }
   public boolean isCuas() { return getBoolean(CUAS_FLAG); }
   public boolean isAdmissionsNetidAc() { return getBoolean(ADMISSIONS_ACTIVATION_FLAG); }
   public boolean isSponsoredNetidAc() { return getBoolean(SPONSNETID_ACTIVATION_FLAG); }
   public boolean isHrNetidAc() { return getBoolean(HR_ACTIVATION_FLAG); }

   public String getAddress() { return get(EMAIL); }
   public String getType() { return get(TYPE); }

   public String get() { return get(EMAIL); }

   public void dump() {
      l.info("EmailAddress: "+ this.toString());
   }

   public String toString () {
      return this.get(EMAIL) +" ["+this.get(TYPE) +"]; visible:"+ this.isVisible() +"; primary:"+ this.isPrimary();
   }

   /**
    * A loose check: the address must be under 60 characters and contain "@" and "." anywhere. So
    * "a.b@c" passes, while a 60-character address fails.
    */
   public boolean isValid() {
      boolean bReturn = false;
      String address = get(EMAIL);
      int iLen = address.length();
      if (
         iLen < 60 &&
         address.contains("@") &&
         address.contains(".")
      ) {
         bReturn = true;
      }
      return bReturn;
   }

   /**
    * The copy starts from the no-argument constructor, so its primary and visible flags are fresh
    * defaults and no other flag is carried over; only the EMAIL and TYPE values are copied.
    */
   public EmailAddress copyWithoutTypeFlags() {
      EmailAddress copy = new EmailAddress();
      for(String key: new String[]{EMAIL,TYPE}) {
         copy.put(key, ((Attribute) this.getChild(key)).value);
      }
      return copy;
   }

}
