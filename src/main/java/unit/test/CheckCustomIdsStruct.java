/*
 * Holds one emplid/netid pair with its change time, which is parsed from a "yyyy-MM-dd HH:mm:ss"
 * string.
 */
package unit.test;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CheckCustomIdsStruct {
	
	public Date whenChanged;
	public String emplid;
	public String netid;
	private final DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public CheckCustomIdsStruct(String dateAsString, String emplid, String netid) throws ParseException {
		// Input in any other form makes parse throw ParseException, and no object is built.
		this.whenChanged = parser.parse(dateAsString);
		this.emplid = emplid;
		this.netid = netid;
	}
	
	@Override
	public String toString() {
		return "" + whenChanged + " " + emplid + " " + netid + " ";
	}
}
