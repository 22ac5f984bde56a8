/*
 * Looks up one worker record as of a given date and prints all of it. main checks the id and the
 * optional date, then gets a Workday object from getWorkdayInstance, which also sets up
 * Affiliation's factory from the same Config properties. It then prints allToString of the result.
 * Exit codes are 1 for a wrong argument count, 2 for not found, 3 for any other failure and 0 for
 * success.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * call a Workday worker lookup and dump the info.
 *
 */
public class LookupWorkdayRecord {
	
	public static void main(final String[] args) {
		if(args.length != 1 && args.length != 2) {
			System.err.println("error: unexpected number of arguments.\n"+
			" usage: LookupWorkdayRecord <emplid> [<YYYY-MM-DD>]");
			System.exit(1);
		}
		
		try {
			// Trimming and upper-casing come before the pattern check, so " w123 " becomes "W123"
			// and passes, while "W" alone or "12a" fail, since one or more digits, and nothing
			// else, must follow the optional W.
			final String emplid = args[0].toUpperCase().trim();
			if(!emplid.matches("^W?[0-9]+$")) {
				throw new Exception("lookup value ["+ emplid +"] "+
					"doesn't look like an emplid");
			}
			Date effdt = new Date();
			if(args.length > 1) {
				final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
				final String dateAsString = args[1];
				try {
					effdt = parser.parse(dateAsString);
				}
				catch (final ParseException pe) {
					throw new Exception("Failed to parse YYYY-MM-DD date from argument ["+
						dateAsString +"]: "+ pe);
				}
			}
			
			final Workday w = getWorkdayInstance();
			final PersonInfo data = w.lookupWorkerData(emplid, effdt);
			System.out.println(data.allToString());
		}
		catch(final NotFoundException nfe) {
			System.err.println("warn: person not found - "+ nfe);
			System.exit(2);
		}
		catch(final Exception e) {
			System.err.println("ERROR: "+ e);
			e.printStackTrace();
			System.exit(3);
		}
		
		System.exit(0);
	}
	
	private static Workday getWorkdayInstance() throws Exception {
		final Config c = new Config("/unit-test.properties");
		final Workday wd = new Workday(c);
		Affiliation.lazyInitAffiliationFactoryFromProperties(c.getProperties());
		return wd;
	}
}
