/*
 * Maps directory type strings to Affiliation objects using the type data loaded by the inherited
 * database class. Loading runs once, on the first call to either public method, and listAllTypes
 * caches its result after the first call.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Affiliation;
import edu.nornedor.cit.idm.servers.UnrecognizedAffiliationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AffiliationFactory extends PersonTypesDB {
	
	private boolean alreadyInited = false;
	private List<Affiliation> list = null;
	

	public AffiliationFactory() {
		
	}
	
	public AffiliationFactory(Properties properties) {
		this.setProperties(properties);
	}
	
	/**
	 * Matching of the prefix is case-insensitive: "Student - Graduate" is looked up as "student";
	 * an unknown type raises UnrecognizedAffiliationException.
	 */
	public Affiliation createFromDirectoryType(String directoryType) throws UnrecognizedAffiliationException, Exception {
		lazyInit();
		if (directoryType.toLowerCase().startsWith("student -")) {
			// all "student - ..." subtypes map to the generic student type
			directoryType = "student";
		}
		Affiliation lookup = this.getAffiliationForType(directoryType);
		if (lookup==null) throw new UnrecognizedAffiliationException("Unrecognized directory type string: "+directoryType);

		return lookup;
	}

	
	public List<Affiliation> listAllTypes() throws Exception {
		lazyInit();
		// Built on the first call only; later calls return the same list even if the underlying
		// types change.
		if (list == null) {
			List<String> typeNamesList = this.getTypes();
			list = new ArrayList<Affiliation>();
			for (String thisTypeNameString : typeNamesList) {
				list.add(this.getAffiliationForType(thisTypeNameString));
			}
		}
		return list;
	}

	
	private void lazyInit() throws Exception {
		if (!alreadyInited) {
		    if (!init()) throw new Exception("init() returned false! aborting."); 
		    if (!isValid()) throw new Exception("isValid() returned false! aborting."); 
		    // The flag is set only after both checks pass, so a failed load is attempted again on
		    // the next call.
		    alreadyInited = true;
		}
	}
}
