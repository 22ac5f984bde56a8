package edu.nornedor.cit.idm.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class contains information about the various 'types' or categories of
 * person that we deal with.  It manages any information about these types,
 * such as what priority the type has when being used to compute the person's
 * "top ranking type".  This information is read from an xml configuration file
 * and made available to calling code. 
 * This class is a singleton.
 */

public class PersonTypes {
	
	/**
	 * Returned for types with no usable priority. getRankingType also starts its search at 999, so
	 * such types never win a ranking.
	 */
	public static final int TYPE_NOT_FOUND = 999;

	/**
	 * Created by the first getPersonTypes call. Later calls return the same object, whatever file
	 * they name.
	 */
	private static PersonTypes me = null;
	
	private static String defaultConfigFile = "types.xml";
	
	private static Logger logger = Logger.getLogger(PersonTypes.class);
	
	/**
	 * Keys are type names and values are unused. TreeMap keeps the keys in natural String order,
	 * so getTypes lists them sorted.
	 */
	private TreeMap types = null; // database of known types
	private Hashtable priorities = null; // for each known type this table tells its (read-only) priority
	private Hashtable primaries = null; // for each known type this tells its 'primary' value
	private Hashtable mailEnabledSettings = null;
	private Hashtable exchangeMailboxSettings = null;
	private Hashtable sponsoredSettings = null;
	private String currentTypeValue = null; // used during SAX parsing
	private boolean valid = false;
	 
	// CONSTRUCTORS
	
	/**
	 * Standard method of getting this singleton using default config file
	 * @return the singleton we're looking for
	 */

	public static PersonTypes getPersonTypes() {
		if (me == null) {
			me = new PersonTypes();
		}
		return me;
	}

	/**
	 * Alternate method; can be used in tests for example
	 */
	
	public static PersonTypes getPersonTypes(String configFile) {
		// If the singleton already exists, configFile is ignored and the earlier configuration is
		// returned.
		if (me == null) {
			me = new PersonTypes(configFile);
		}
		return me;
	}

	/*
	 *  Instantiate this class using the default config file
	 */
	
	private PersonTypes() {
		this(defaultConfigFile);
	}

	/*
	 * Instantiate this class using a specific configuration file.
	 * If the config file is not found, we will be in an invalid state
	 * and every query will return a 'not found' value.
	 */	

	private PersonTypes(String configFile) {
		
		// initialize members

		logger.info("PersonTypes instantiated with config file " + configFile);
		// All maps are created before the file check, so queries on an invalid instance find
		// nothing instead of throwing.
		types = new TreeMap();
		primaries = new Hashtable();
		priorities = new Hashtable();
		mailEnabledSettings = new Hashtable();
		exchangeMailboxSettings = new Hashtable();
		sponsoredSettings = new Hashtable();

		File file = new File(configFile);
		
		// check if file exists
		
		if (file.exists()) {
			
			// configure sax parser
			
			try {			
				// The entity features must be set on the factory before newSAXParser, since the
				// parser takes its settings when it is created.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sax = factory.newSAXParser();
				DefaultHandler dh = new TypeDataSaxHandler();
				// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
				// which ends up in the SAXException catch below.
				sax.getXMLReader().setErrorHandler(dh);
			    sax.parse(file, dh);
			    // Only meaningful while parsing, so it is cleared once the load ends.
			    currentTypeValue = null;
			    sax = null;
				dh = null;
			    // Reached only when the whole file parsed. A failure part-way leaves valid false
			    // but keeps whatever types were stored before the error.
			    valid = true;
			} catch (SAXException e) {
				logger.error("PersonTypes: SAXException loading config file " + configFile + "\n" + e);
			} catch (IOException e) {
				logger.error("PersonTypes: IOException loading config file " + configFile + "\n" + e);
			} catch (ParserConfigurationException e) {
				logger.error("PersonTypes: ParserConfigurationException loading config file " + configFile + "\n" + e);
			}
				
		} else {
			logger.error("PersonTypes: Unable to locate configuration file " + configFile);
		}
	}

	// METHODS


	
	/**
	 * Check if this object is in a valid state, for example the configuration may not have loaded.
	 * @return true if it's OK to query this object; false otherwise
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Call this to check if a given type exists.
	 * @param type the type to check
	 * @return true if the type is 'known' by the system
	 */
	public boolean typeExists(String type) {
		return types.containsKey(type);
	}

	/**
	 * Get all the known types
	 * @return an Arraylist of Strings representing the types
	 */
	public ArrayList getTypes() {
		return new ArrayList(types.keySet());
	}

	/**
	 * Get the numeric priority for a type
	 * @param type (a String)
	 * @return an int representing the priority; a 'not found' number will be returned 
	 * if the type is not found or it is otherwise impossible to compute
	 */
	public int getPriorityForType(String type) {
		int ret = TYPE_NOT_FOUND;
		// Null for an unknown type or for one whose priority attribute did not parse.
		Integer  i = (Integer) priorities.get(type);
		if (i != null) {
			ret = i.intValue();
		}
		return ret;
	}

	/**
	 * Get the 'primary' for a type
	 * @param type (a String)
	 * @return a String representing the primary for the type
	 */
	public String getPrimaryForType(String type) {
		String s = null;
		s = (String) primaries.get(type);
		// Unknown types yield "" rather than null.
		if (s == null) {
			s = "";
		}
		return s;
	}

	/**
	 * Get the EXCHANGE MAILBOX setting for the given type.
	 * @param type a String
	 * @return true if this type is to be used to determine whether or not a person should have an Exchange email box
	 */
	public boolean getExchangeMailboxSettingForType(String type) {
		boolean ret = false;
		String s = null;
		s = (String) exchangeMailboxSettings.get(type);
		if (s != null) {
			// Only "yes", in any case, counts. A missing attribute or any other value gives false.
			if (s.equalsIgnoreCase("yes")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Get the MAIL ENABLED setting for the given type.
	 * @param type a String
	 * @return true if this type is to be used to determine whether or not a person should be 'mail enabled'
	 */
	public boolean getMailEnabledSettingForType(String type) {
		boolean ret = false;
		String s = null;
		s = (String) mailEnabledSettings.get(type);
		if (s != null) {
			if (s.equalsIgnoreCase("yes")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Get the SPONSORED setting for the given type.
	 * @param type a String
	 * @return true if this type is to be used to determine whether or not a person has a 'sponsor'
	 */
	public boolean isSponsoredType(String type) {
		boolean ret = false;
		String s = null;
		s = (String) sponsoredSettings.get(type);
		if (s != null) {
			if (s.equalsIgnoreCase("yes")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Given a list of types, this method will choose the 'top ranking' 
	 * (i.e. the highest priority) one and return it as a string.  
	 * This ranking is based on priority mappings managed by this class
	 * @return a String representing the top ranking value.  This string can be empty (not null) in the case that
	 * an empty list is passed or the methods that compute rank return unexpected information. 
	 */
	public String getRankingType(ArrayList types) {
		// find highest ordered
		String ret = "";
		// The lowest number wins. Starting at 999 skips unknown types and any priority of 999 or
		// more. Ties keep the earlier entry, and an empty list returns "". Example: a=5, b=2, c
		// unknown gives "b".
		int rank = TYPE_NOT_FOUND;
		Iterator it = types.iterator();
		while (it.hasNext()) {
			String type = (String) it.next();
			if (this.getPriorityForType(type) < rank) {
				ret = type;
				rank = this.getPriorityForType(type);
			}
		}
		
		return ret;
	}

	/**
	 * This inner class handles the SAX parsing from the underlying configuration file
	 */

	private class TypeDataSaxHandler extends DefaultHandler {
		
		public static final String ELEMENT_TYPE = "type";
		public static final String ELEMENT_VALUE = "value";
		public static final String ELEMENT_PRIORITY = "priority";
		public static final String ELEMENT_PRIMARY = "primary";
		public static final String ELEMENT_EXCHANGEMAILBOX = "exchangeMailbox";
		public static final String ELEMENT_MAILENABLED = "mailEnabled";
		public static final String ELEMENT_SPONSORED = "sponsored";
		
		/**
		 * Constructor for this class
		 */
		public TypeDataSaxHandler() {
			super();
		}

		/**
		 * Handle an XML start tag.
		 * All of the information will be captured in the element tags (no character data) 
		 */
		@Override
		public void startElement(String uri, String localName, 
				String elementName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, elementName, attributes);
			elementName.intern();
			if (elementName.equals(ELEMENT_TYPE)) {
				// Every type element needs a value attribute. Hashtable rejects null keys, so a
				// missing value throws NullPointerException, which the constructor does not catch.
				// Missing primary, mailEnabled, exchangeMailbox or sponsored attributes are not stored.
				String type = attributes.getValue(ELEMENT_VALUE);
				currentTypeValue = type;
				String priority = attributes.getValue(ELEMENT_PRIORITY);
				try {
					// A missing or non-numeric priority throws NumberFormatException. It is logged
					// and the type gets no priority, but its other settings are still stored
					// below.
					Integer i = new Integer(priority);
					priorities.put(type,i);
				} catch (NumberFormatException nfe) {
					logger.error("PersonTypes: NumberFormatException on priority " + priority + " for type " + currentTypeValue);
				}
				String primary = attributes.getValue(ELEMENT_PRIMARY);
				if (primary != null) { primaries.put(type, primary); }
				String mailEnabled = attributes.getValue(ELEMENT_MAILENABLED);
				if (mailEnabled != null) { mailEnabledSettings.put(type, mailEnabled); }
				String exchangeMailbox = attributes.getValue(ELEMENT_EXCHANGEMAILBOX);
				if (exchangeMailbox != null) { exchangeMailboxSettings.put(type, exchangeMailbox); }
				String sponsored = attributes.getValue(ELEMENT_SPONSORED);
				if (sponsored != null) { sponsoredSettings.put(type, sponsored); }
			}
		}

		/**
		 * Handle an XML end tag.
		 * Nothing much to do here except save up a 'summary' of the type that's just been noted 
		 */
		@Override
		public void endElement(String uri, String localName, String elementName) 
			throws SAXException {
			elementName.intern();
			if (elementName.equals(ELEMENT_TYPE)) {
				// A type joins the known set only at its closing tag, using the value saved from
				// the matching start tag, while its settings were stored at the start tag.
				types.put(currentTypeValue,"");
			}
		}
	}

/**
 * Standalone test method
 * @param argv
 */
	public static void main(String[] argv) {
		// The test reads resources/types.xml, not the default file. Only the first getPersonTypes
		// call decides which file is used.
		PersonTypes me = PersonTypes.getPersonTypes("resources/types.xml");
		String type = "";
		String permit = "";
		ArrayList types = me.getTypes();
		System.out.println("There are " + types.size() + " types:");
		Iterator typeIterator = me.getTypes().iterator();
		while (typeIterator.hasNext()) {
			type = (String) typeIterator.next();
			System.out.println(type);
		}

		System.out.println("");
		typeIterator = me.getTypes().iterator();
		while (typeIterator.hasNext()) {
			type = (String) typeIterator.next();
			System.out.println("Type " + type + " is of priority " + me.getPriorityForType(type) + " with primary " + me.getPrimaryForType(type) + " with mailEnabledSetting " + me.getMailEnabledSettingForType(type) + " and exchangeMailboxSetting " + me.getExchangeMailboxSettingForType(type) + " and sponsoredSetting " + me.isSponsoredType(type));
		}
		
		System.out.println("Type with top priority is " + me.getRankingType(types));
		
		type = "XXX";
		System.out.println("typeExists(" + type + ")=" + me.typeExists(type));
		
		
	}
}
