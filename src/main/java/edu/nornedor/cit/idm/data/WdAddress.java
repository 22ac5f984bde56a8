/*
 * Formats and copies an address kept in the inherited Address store, and adds keys for city and
 * region subdivisions. toAddressFormat joins the address lines, an optional region line, the city
 * line and, outside the United States, the country. copyWithoutTypeFlags copies a fixed set of
 * keys plus the address lines into a new WdAddress.
 */
package edu.nornedor.cit.idm.data;

public class WdAddress extends Address 
{	
	public static final String CITY_SUB1 = "City Subdivision 1";
	public static final String CITY_SUB2 = "City Subdivision 2";
	public static final String REGION = "Region";
	public static final String REGION_SUB1 = "Region Subdivision 1";
	public static final String REGION_SUB2 = "Region Subdivision 2";
	
	@Override
	public String toAddressFormat()
	{
		// Each subdivision is appended after a space and skipped when noNull gives an empty value;
		// e.g. City "Paris" with CITY_SUB1 "8e" gives "Paris 8e".
		String city = get("City");
		if (!noNull(get(CITY_SUB1)).isEmpty())
			city += " " + get(CITY_SUB1);
		if (!noNull(get(CITY_SUB2)).isEmpty())
			city += " " + get(CITY_SUB2);
		
		// Region parts are used only outside the United States, and each starts with a space, so
		// the region line keeps a leading blank, e.g. " IDF".
		String region = "";
		if (! isUnitedStatesAddress() ) {
			if (!noNull(get(REGION)).isEmpty())
				region += " " + get(REGION);
			if (!noNull(get(REGION_SUB1)).isEmpty())
				region += " " + get(REGION_SUB1);
			if (!noNull(get(REGION_SUB2)).isEmpty())
				region += " " + get(REGION_SUB2);
		}
		
		StringBuffer addr = new StringBuffer("");
		for (String addrLine : getAddrLines())
			addr.append(addrLine + "\n");
		if (!region.isEmpty())
			addr.append(region + "\n");
		addr.append(city + ", " + get("State") + ' ' + get("Postal Code"));
		if (!isUnitedStatesAddress())
			addr.append("\n" + getCountry());
		return addr.toString();
	}
	
	//special stripped down copy: only the listed keys and the address lines
	@Override
	public Address copyWithoutTypeFlags()
	{
		Address copy = new WdAddress();
		
		String[] keysToCopy = new String[] { "City", "State", "Postal Code", "Country", 
				"Country Code", "Type", CITY_SUB1, CITY_SUB2, REGION, REGION_SUB1, REGION_SUB2 };
		// A key with no child is skipped, so the copy has no entry for it.
		for (String key : keysToCopy)
			if (getChild(key)!=null)
				copy.put(key, ((Attribute) getChild(key)).value);
		
		for (String addrLine : getAddrLines())
			copy.addAddrLine(addrLine);
		
		return copy;
	}
}
