/*
 * A plain bean pairing a NetID with one address and a primary flag; toString writes the three
 * pipe-separated with the flag as Y or N, for example "n|a|N".
 */
package edu.nornedor.cit.idm.data;

public class ProxyAddress {

    private String netID = "";
    private String address = "";
    private boolean primary = false;

    public ProxyAddress() {
    }

    public String getNetID() {
        return netID;
    }

    public String getAddress() {
        return address;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setNetID(String netID) {
       this.netID = netID;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String toString() {
      return (netID + "|" + address + "|" + (isPrimary() ? "Y" : "N"));
    }

    /**
     * Two objects are equal when the flags match and each string pair is the same reference, both
     * null, or equal by equals. Because the setters store input unchanged, a field can be null,
     * and a null on only one side makes the objects unequal.
     */
    public boolean equals(Object o) {
        if (this == o) return true; // object is itself - by identity
        if (o == null) return false; // object is null
        if (!(o instanceof ProxyAddress)) return false; // Object o is not of type ProxyAddress

        ProxyAddress obj = (ProxyAddress) o;

        // If all the fields are equal, then return true

        boolean eq = true;

        eq = (primary == obj.primary);

        if( eq ) {
            eq = ((netID == obj.netID) || ((netID != null) && (obj.netID != null) &&
                                                    netID.equals(obj.netID)));
        }

        if( eq ) {
            eq = ((address == obj.address) || ((address != null) && (obj.address != null) &&
                                                    address.equals(obj.address)));
        }

        if( eq ) {
            eq = (primary == obj.primary);
        }

        return (eq);
    }

}
