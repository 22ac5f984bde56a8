package edu.nornedor.cit.idm.data;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a tree of values, each child stored under a key.
 */
public class Attribute implements Iterable<Attribute> {
	
	private boolean sensitive = false;

	/**
	 * Marks this Attribute as sensitive, so its value is redacted when logged.
	 */
	public final void setSensitive(boolean s) {
		sensitive = s;
	}
	
	public final boolean isSensitive() {
		return sensitive;
	}

	/**
	 * Starts as an empty string rather than null, so a new Attribute has get() returning "" and
	 * isEmpty() returning true.
	 */
	protected Object value = "";
	
	/**
	 * Stays null until something is stored. Most readers treat null and an empty map alike, but
	 * logDiff() counts them as different.
	 */
	protected LinkedHashMap<String,Attribute> children = null;
	
	/**
	 * Shared by every instance and returned by getChildrenEntrySet() when there are no children,
	 * so callers must only read it.
	 */
	protected final static Set<Entry<String,Attribute>> emptySet = new TreeSet<Entry<String,Attribute>>();
	
	protected final Log l = LogFactory.getLog(getClass());
	
	private long nextIdCounter = 0; // used by add()
	/**
	 * The check uses the old count but the new count is returned, so the first key is _noname_1,
	 * then _noname_2. Removing or replacing children never resets the counter.
	 */
	protected final long nextId() {
		return (nextIdCounter++ < 0) ? 0 : nextIdCounter;
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// constructors
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	public Attribute() { 
		;
	}

	public Attribute(String value) {
		this.value = noNull(value);
	}
	
	public Attribute(Object value) {
		this.value = value;
	}
	
	public Attribute(String value, boolean sensitive) {
		this.value = noNull(value);
		setSensitive(sensitive);
	}


	///////////////////////////////////////////////////////////////////////////////////
	//
	// basic operations
	//
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns this Attribute's String value, or null if it has no value.
	 */
	public String get() {
		return value == null ? null : value.toString();
	}

	public boolean isEmpty() {
		if ((get() == null) || get().isEmpty()) {
			return true;
		}
		return false;
	}

	public void set(String value) {
		this.value = noNull(value);
	}
	
	public void set(Object value) {
		this.value = value;
	}
	
	public int getNumChildren() {
		return (children == null) ? 0 : children.size();
	}

	public boolean hasChildren() {
		return (((children == null) || (children.size() <= 0)) ? false : true);
	}
	
	/**
	 * Drops every existing child, but the counter keeps running. After two calls with three values
	 * each, the keys are _noname_4 to _noname_6.
	 */
	public void setChildren(Iterable<String> values) {
		children = null;
		lazyInitChildren();
		for(String val:values) {
			add(val);
		}
	}
	
	/**
	 * Returns what we consider an "empty set" if we have no children and the real set of children if we have them.
	 */
	public Set<Entry<String,Attribute>> getChildrenEntrySet() {
		return children == null ? emptySet : children.entrySet();
	}

	@Override
	public Iterator<Attribute> iterator() {
		return new AttributeIterator(getChildrenEntrySet().iterator());
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// map operations - child elements by key
	//
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns child Attribute associated with input key, or null if that child does not exist or we have no children. 
	 * 
	 * @param key
	 * @return
	 */
	public Attribute getChild(String key) {
		return children == null ? null : children.get(key);
	}

	/**
	 * Gets child Attribute associated with input key, creating an empty child with that name if we don't have one already, of course  
	 */
	protected Attribute lazyInitAndGetChild(String key) {
		lazyInitChildren();
		if (children.get(key) == null) {
			put(key,new Attribute());
		}
		return getChild(key);
	}

	
	public Attribute getFirstChild() {
		if (!hasChildren()) return null;
		// LinkedHashMap keeps insertion order, so this is the earliest child still present.
		return children.entrySet().iterator().next().getValue();
	}
	
	/**
	 * For the child Attribute associated with input key, returns 
	 * 		null      if we have no such Attribute
	 * 		string    the String value of that Attribute if we have it
	 * Will never throw. 
	 */
	public String get(String key) {
		if (children == null) return null;
		Attribute thisChild = children.get(key);
		if (thisChild == null) return null;
		return thisChild.get();
	}
	
	public String getNoNull(String key) {
		return noNull(get(key));
	}
	
	/**
	 * Returns the <b>boolean</b> value of whatever Attribute (which should be of type BooleanAttribute) lives at
	 * the child Attribute associated with input key, or false if such a key does not exist.
	 */
	public boolean getBoolean(String key) {
		boolean answer = false;
		if ( (children != null) && (children.get(key) != null) ) {
			// The child must be a BooleanAttribute; any other child type throws ClassCastException
			// here.
			answer = ((BooleanAttribute) children.get(key)).getBoolean();
		}
		return answer;
	}
	
	public void putBoolean(String key,boolean b) {
		lazyInitChildren();
		// An existing BooleanAttribute is updated in place and keeps its children and sensitive
		// flag. Any other child under this key is replaced, and its subtree is lost.
		if (children.containsKey(key)) {
			if (getChild(key) instanceof BooleanAttribute) {
				getChild(key).set(b);
			} else {
				l.warn("putBoolean(): wrote boolean over top of existing non-BooleanAttribute. Key is: " + key);
				children.put(key,new BooleanAttribute(b));
			}
		} else {
			children.put(key,new BooleanAttribute(b));
		}
	}

	public Date getDate(String key) {
		Date answer = null;
		if ( (children != null) && (children.get(key) != null) ) {
			// The child must be a DateAttribute; any other child type throws ClassCastException
			// here.
			answer = ((DateAttribute) children.get(key)).getDate();
		}
		return answer;
	}
	
	public void putDate(String key,Date d) {
		lazyInitChildren();
		// An existing DateAttribute is updated in place. Any other child under this key is
		// replaced, and its subtree is lost.
		if (children.containsKey(key)) {
			if (getChild(key) instanceof DateAttribute) {
				getChild(key).set(d);
			} else {
				l.warn("putDate(): wrote date over top of existing non-DateAttribute. Key is: " + key);
				children.put(key,new DateAttribute(d));
			}
		} else {
			children.put(key,new DateAttribute(d));
		}
	}
	
	public boolean containsKey(String key) {
		return (children == null) ? false : children.containsKey(key);
	}
	
	//
	// modifiers
	//
	
	/**
	 * Puts child Attribute into map under key. 
	 */
	public void put(String key, Attribute attr) {
		// A null attr is skipped, but the map is still created. hasChildren() stays false, while
		// getChildrenEntrySet() now returns the live map.
		lazyInitChildren();
		if (attr != null) {
			children.put(key,attr);
		}
	}

	/**
	 * If key exists in this Attribute, sets corresponding child Attribute to value. 
	 * Otherwise, puts a new Attribute holding value into the map.
	 */
	public void put(String key, String value) {
		lazyInitChildren();
		// An existing child keeps its class, sensitive flag and children; only its value changes.
		if (children.containsKey(key)) {
			getChild(key).set(value);
		} else {
			children.put(key,new Attribute(value));
		}
	}
	
	public void put(String key, Object value) {
		lazyInitChildren();
		if (children.containsKey(key)) {
			getChild(key).set(value);
		} else {
			children.put(key,new Attribute(value));
		}
	}

	/**
	 * Add a value to our list of children by putting it in the map under a key of "_noname_n".
	 */
	public void add(Attribute attr) {
		lazyInitChildren();
		if (attr != null) {
			children.put("_noname_"+nextId(),attr);
		} else {
			l.debug("asked to add null attribute");
		}
	}
	
	/**
	 * Wraps input String in a new Attribute and puts it in the map under a key of "_noname_n".
	 */
	public void add(String value) {
		lazyInitChildren();
		// Unlike add(Attribute), a null here is stored as an Attribute holding an empty string.
		children.put("_noname_"+nextId(),new Attribute(value));
	}

	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// tree operations - print, unparse, compare, copy, etc.
	//
	///////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Returns an indented, readable rendering of this Attribute and its children.
	 * Sensitive values are redacted. This is called on the root of the tree.
	 */
	public final String allToString() {
		return allToString(0);
	}
	
	
	/**
	 * Serializes this Attribute to a CSV string, one line per field: data type, path, value.
	 */
	public String toCrummyInternalCsvFormat() {
		// Rows come from toFieldList(), so the root is the first line and every child follows its
		// parent.
		StringBuffer s = new StringBuffer("");
		List<PersonInfoFieldRow> fieldList = toFieldList();
		for(PersonInfoFieldRow row:fieldList) {
			s.append(row.getDataTypeAsString()+","+row.getPath()+","+row.getValueAsString()+"\n");
		}
		return s.toString();
	}
	

	/**
	 * Parses a CSV string emitted by toCrummyInternalCsvFormat() and recreates the Attribute tree.
	 * Returns the root Attribute. 
	 */
	public static Attribute createFromCrummyInternalCsvFormat(String csv) throws ParseException {
		// Accepts both LF and CRLF line endings. Each row parser is given the zero-based line
		// index.
		String[] csvLines = csv.split("(\r)?\n");
		List<PersonInfoFieldRow> fieldList = new ArrayList<PersonInfoFieldRow>();
		for (int lineNumber=0;lineNumber<csvLines.length;lineNumber++) {
			fieldList.add(PersonInfoFieldRow.CreateFromCrummyInternalCsvFormatCsvLine(csvLines[lineNumber],lineNumber));
		}
		if (fieldList.size() < 1) {
			throw new ParseException("failed to load, expected at least one line of csv",0);
		}
		Attribute root = createFromFieldList(fieldList);
		return root;
	}

	public static Attribute createFromFieldList(List<PersonInfoFieldRow> fieldList) throws ParseException {
		if (fieldList.size() < 1) {
			throw new ParseException("failed to load, need at least one row in the fieldList",0);
		}
		// Rows whose parent path is _ROOT_ become direct children. Deeper rows attach through
		// loadFromFieldList().
		Attribute root = fieldList.get(0).getValueAsAttribute(); // the first row is the root
		root.loadFromFieldList(fieldList,1,"_ROOT_");
		return root;
	}	

	public List<PersonInfoFieldRow> toFieldList() {
		// Paths take the form _ROOT_/key/childKey, for example _ROOT_/phones/_noname_1.
		return toFieldList("","_ROOT_");
	}

	public void dump() {
		l.info(allToString());
	}

	public Attribute makeACopy() throws Exception {
		// Deep copy by XML round trip. This class, every child class and every value class must be
		// rebuildable by loadFromXml().
		Attribute theCopy = (Attribute) getClass().newInstance();
		theCopy.loadFromXml(toXml());
		return theCopy;
	}

	//
	// xml operations
	//
	
	public Document toXml() throws ParserConfigurationException {
		Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		xmlDoc.appendChild(toXml(xmlDoc));
		return xmlDoc;
	}
	
	protected Element toXml(Document xmlDoc) { // also called by self to serialize nested Attributes/children
		
		Element thisAttribute = xmlDoc.createElement("Attribute");
		
		// The class name lets loadFromXml() rebuild the same subclass. The counter lets it keep
		// issuing unused _noname_ keys.
		thisAttribute.setAttribute("class"			,getClass().getName());
		thisAttribute.setAttribute("sensitive"		,new Boolean(sensitive).toString());
		thisAttribute.setAttribute("nextIdCounter"	,new Long(nextIdCounter).toString());

		Element thisValue = xmlDoc.createElement("value");
		// A null value is written as an empty String, so on reload it comes back as empty text,
		// not null.
		if (value != null) {
			thisValue.setAttribute("class",value.getClass().getName());
		} else {
			thisValue.setAttribute("class",String.class.getCanonicalName());
		}
		thisValue.appendChild(xmlDoc.createTextNode(valueToStringForXml()));
		thisAttribute.appendChild(thisValue);
		
		for(Entry<String,Attribute> thisEntry:getChildrenEntrySet()) {
			
			Element thisChild = xmlDoc.createElement("child");
			thisChild.setAttribute("key",thisEntry.getKey());
			
			thisChild.appendChild(thisEntry.getValue().toXml(xmlDoc));
			
			thisAttribute.appendChild(thisChild);
		}
		return thisAttribute;
	}
	
	public void loadFromXml(Document xmlDoc) throws Exception {
		// The document's first child is taken to be the root Attribute element written by toXml().
		loadFromXml((Element) xmlDoc.getFirstChild());
	}
	
	protected void loadFromXml(Element xmlElem) throws Exception {
		NodeList childNodeList = xmlElem.getChildNodes();
		
		// A missing attribute reads as an empty string. For sensitive that gives false, while for
		// nextIdCounter it throws NumberFormatException.
		sensitive		= new Boolean( xmlElem.getAttribute("sensitive") );
		nextIdCounter	= new Long( xmlElem.getAttribute("nextIdCounter") );
		
		for (int i=0;i<childNodeList.getLength();i++) {
			Node thisChildNode = childNodeList.item(i);
			
			if (thisChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Element thisChildElement = (Element) childNodeList.item(i);
				
				if (thisChildElement.getNodeName().equalsIgnoreCase("value")) {
					String thisChildNodeValue = thisChildElement.getTextContent();
					if (thisChildNodeValue == null) {
						value = null;
					} else {
						String className = thisChildElement.getAttribute("class");
						try {
							// The no-arg instance fixes the value's type only until
							// valueFromStringForXml() replaces or parses it.
							value = Class.forName(className).newInstance();
							valueFromStringForXml(thisChildNodeValue);
						} catch (InstantiationException ie) { // assume this is because there is no args constructor
							l.info("exception attempting to copy " + className + ", assuming it means no no-args constructor, which we can fix presently: " + ie);
							Constructor<?> ctor = Class.forName(className).getConstructor(String.class);
							value = ctor.newInstance(thisChildNodeValue);
						}
					}
				} else if (thisChildElement.getNodeName().equalsIgnoreCase("child")) {
					String thisChildKey = thisChildElement.getAttribute("key");
					Element thisChildsAttributeElement = (Element) xmlGetChildNodeNamed(thisChildElement,"Attribute");
					String className = thisChildsAttributeElement.getAttribute("class");
					// The class attribute must name an Attribute subclass with a no-arg
					// constructor. The child is stored before it loads its own subtree.
					Attribute newAttr = (Attribute) Class.forName(className).newInstance();
					put(thisChildKey,newAttr);
					newAttr.loadFromXml(thisChildsAttributeElement);
				} else if (thisChildElement.getNodeName().equalsIgnoreCase("nextIdCounter")) {
					long nextIdCounterFromXml = Long.parseLong(thisChildElement.getTextContent());
					// Only ever raises the counter, so keys already issued are not handed out
					// again.
					if (nextIdCounterFromXml > nextIdCounter) nextIdCounter = nextIdCounterFromXml;
				} else {
					l.warn(getClass().getName() + ".loadFromXml(): unrecognized node name [" + thisChildElement.getNodeName() + "]");
				}				
			} else {
				// Whitespace-only text between elements, as in indented XML, is ignored without a
				// warning.
				if ( (thisChildNode.getNodeType() != Node.TEXT_NODE) || (!thisChildNode.getNodeValue().trim().isEmpty()) ) {
					l.warn(getClass().getName() + ".loadFromXml(): non-element type node: " + thisChildNode.getNodeType() + " - " + thisChildNode.getNodeValue());				
				}
			}
		}
	}
	
	protected String valueToStringForXml() {
		return (value == null ? "" : value.toString()); // can be overridden for classes that can't just toString() their data 
	}
	
	protected void valueFromStringForXml(String xmlValue) throws Exception {
		set(xmlValue); // can be overridden for classes that can't just toString() their data
	}
	
	public static String xmlDocumentToString(Document xmlDoc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
		return writer.toString();			
	}

	public static Node xmlGetChildNodeNamed(Element parentXmlElement, String childNodeName) throws Exception {
		NodeList childNodeList = parentXmlElement.getChildNodes();
		for (int i=0;i<childNodeList.getLength();i++) {
			Node thisChild = childNodeList.item(i);
			// Matches case-insensitively and returns the first hit; throws if nothing matches.
			if (thisChild.getNodeName().equalsIgnoreCase(childNodeName)) {
				return thisChild;
			}
		}
		throw new Exception("child node [" + childNodeName + "] not found for parent node [" + parentXmlElement.getNodeName() + "]");
	}

	
	//
	// end of xml ops
	//
	
	public int logDiff(Attribute thatConfig) {
		return logDiffIgnoringSomeAttributes(thatConfig,new HashSet<String>()); 
	}
	
	public int logDiffIgnoringSomeAttributes(Attribute thatConfig, Set<String> namesOfAttributesToIgnore) {
		return logDiff(thatConfig, 0, "", "" /* the root has no attribute name */, namesOfAttributesToIgnore);
	}

	/**
	 * Logs differences between this Attribute tree and that one, prefixing each mismatch with its xpath.
	 * Differences under names in namesOfAttributesToIgnore are logged at debug level and not counted.
	 * 
	 * @return the number of differences that were not ignored
	 */
	protected int logDiff(Attribute thatConfig, int depth, String xpathToThisElement, String thisAttributeName, Set<String> namesOfAttributesToIgnore) {
		
		int numDiffs = 0;
		
		String  indent	= xpathToThisElement+": ";
		
		if (thatConfig == null) {
			l.info(indent + "One attribute is null and the other isn't");
			numDiffs++;
			return numDiffs;
		}
		
		// The ignore set holds key names, not paths, so a listed name is ignored at every depth.
		boolean	ignoreThisAttributeDifferences = namesOfAttributesToIgnore.contains(thisAttributeName);
		
		String thisClass = getClass().getCanonicalName();
		String thatClass = thatConfig.getClass().getCanonicalName();
		
		if (!thisClass.equals(thatClass)) {
			if (ignoreThisAttributeDifferences) {
				l.debug(indent + "Attribute classes don't match: " + thisClass + " vs " + thatClass + ", but we're ignoring that because namesOfAttributesToIgnore.contains(thisAttributeName)");
			} else {
				l.info(indent + "Attribute classes don't match: " + thisClass + " vs " + thatClass);
				numDiffs++;
			}
		}
		
		if (value != null) {
			if (thatConfig.value != null) {
				thisClass = value.getClass().getCanonicalName();
				thatClass = thatConfig.value.getClass().getCanonicalName();
				if (!thisClass.equals(thatClass)) {
					if (ignoreThisAttributeDifferences) {
						l.debug(indent + "value classes don't match: " + thisClass + " vs " + thatClass + ", but we're ignoring that because namesOfAttributesToIgnore.contains(thisAttributeName)");
					} else {
						l.info(indent + "value classes don't match: " + thisClass + " vs " + thatClass);
						numDiffs++;
					}
				} else {
					// Values are compared by their XML text. Sensitive values are still compared
					// but shown as [REDACTED] in the log.
					String thisValue = valueToStringForXml();
					String thatValue = thatConfig.valueToStringForXml();
					String thisLogSafeValue = this.isSensitive() ? "[REDACTED]" : thisValue;
					String thatLogSafeValue = thatConfig.isSensitive() ? "[REDACTED]" : thatValue;
					if ( (thisValue != null) && (!thisValue.equals(thatValue)) ||
							(thisValue == null) && (thatValue != null) ) {
						if (ignoreThisAttributeDifferences) {
							l.debug(indent + "values don't match: " + thisLogSafeValue + " vs " + thatLogSafeValue + ", but we're ignoring that because namesOfAttributesToIgnore.contains(thisAttributeName)");
						} else {
							l.info(indent + "values don't match: " + thisLogSafeValue + " vs " + thatLogSafeValue);
							numDiffs++;
						}
					}
				}
			} else {
				if (ignoreThisAttributeDifferences) {
					l.debug(indent + "this Attribute has a value, but that one does not, but we're ignoring that because namesOfAttributesToIgnore.contains(thisAttributeName)");
				} else {
					l.info(indent + "this Attribute has a value, but that one does not.");
					numDiffs++;
				}
			}
		} else {
			if (thatConfig.value != null) {
				if (ignoreThisAttributeDifferences) {
					l.debug(indent + "this Attribute has no value, but that one does, but we're ignoring that because namesOfAttributesToIgnore.contains(thisAttributeName)");
				} else {
					l.info(indent + "this Attribute has no value, but that one does.");
					numDiffs++;
				}
			}
		}
		
		// Keys are compared only when both sides have a children map. A null map against an empty
		// one still counts as one difference, and that count ignores namesOfAttributesToIgnore.
		if (children != null) {
			if (thatConfig.children != null) {
				for(Entry<String,Attribute> thisChild:children.entrySet()) {
					String		thisChildKey 				= thisChild.getKey();
					Attribute	thisChildAttr				= thisChild.getValue();
					boolean		ignoreChildKeyDiffs		= namesOfAttributesToIgnore.contains(thisChildKey);
					if (thatConfig.containsKey(thisChildKey)) {
						String childXpath = xpathToThisElement+"/"+thisChildKey;
						// Keys present on both sides recurse, and the child's own key decides
						// whether its differences are ignored.
						numDiffs += thisChildAttr.logDiff(thatConfig.getChild(thisChildKey),depth+1,childXpath,thisChildKey,namesOfAttributesToIgnore);
					} else {
						if (ignoreChildKeyDiffs) {
							l.debug(indent + "this Attribute contains key named [" + thisChildKey + "] but that one does not, but we're ignoring that because namesOfAttributesToIgnore.contains(thisChildKey)");
						} else if (ignoreMissingKeyWhenDiffing(thisChildKey)) {
							l.debug(indent + "this Attribute contains key named [" + thisChildKey + "] but that one does not, but we're ignoring that because ignoreMissingKeyWhenDiffing(thisChildKey)");
						} else {
							l.info(indent + "this Attribute contains key named [" + thisChildKey + "] but that one does not.");
							numDiffs++;
						}
					}
				}
				// This pass only reports keys missing from this side; keys both sides share were
				// compared above.
				for(Entry<String,Attribute> thatChild:thatConfig.children.entrySet()) {
					String		thatChildKey 				= thatChild.getKey();
					boolean		ignoreChildKeyDiffs		= namesOfAttributesToIgnore.contains(thatChildKey);
					if (!containsKey(thatChildKey)) {
						if (ignoreChildKeyDiffs) {
							l.debug(indent + "that Attribute contains key named [" + thatChildKey + "] but this one does not, but we're ignoring that because namesOfAttributesToIgnore.contains(thisChildKey)");
						} else if (ignoreMissingKeyWhenDiffing(thatChildKey)) {
							l.debug(indent + "that Attribute contains key named [" + thatChildKey + "] but this one does not, but we're ignoring that because ignoreMissingKeyWhenDiffing(thisChildKey)");
						} else {
							l.info(indent + "that Attribute contains key named [" + thatChildKey + "] but this one does not.");
							numDiffs++;
						}
					}
				}
			} else {
				l.info(indent + "this Attribute has children, but that one does not.");
				numDiffs++;
			}
		} else {
			if (thatConfig.children != null) {
				l.info(indent + "this Attribute has no children, but that one does.");
				numDiffs++;
			}
		}
		return numDiffs;
	}

	/**
	 * Returns false if both Attributes need to contain identical keys for the purposes of logDiff()
	 * Returns true if -- for a given key -- it's okay if one Attribute contains that key and the other doesn't.   
	 */
	protected boolean ignoreMissingKeyWhenDiffing(String thisChildKey) {
		return false;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// private methods for supporting our public methods
	//
	///////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Recursive inner method for allToString()
	 */
	protected String allToString(int depth) {
		
		StringBuffer s;
		
		// Redaction covers only this node's value. Children are still rendered and follow their
		// own sensitive flag.
		if (this.isSensitive()) {
			s = new StringBuffer("[REDACTED]\n");
		} else {
			// A null value prints as the text null.
			s = new StringBuffer(get()+'\n');
		}

		if (children != null) {
			String indent = indentLevel(depth);
			for(Entry<String,Attribute> thisChild:children.entrySet()) {
				String thisChildKey = thisChild.getKey()+": ";
				// Generated keys get no label, so list-like children print as bare values.
				if (thisChildKey.startsWith("_noname_")) thisChildKey = "";
				String thisChildValue = thisChild.getValue().allToString(depth+1);
				// Children whose whole rendering is blank are left out.
				if (!thisChildValue.trim().isEmpty()) {
					s.append(indent + thisChildKey + thisChildValue);
				}
			}
		}					

		return s.toString();
	}
	
	protected List<PersonInfoFieldRow> toFieldList(String parentPath,String keyName) {
		String pathToMe = keyName;
		if (!parentPath.isEmpty()) {
			pathToMe = parentPath + "/" + pathToMe;
		}
		List<PersonInfoFieldRow> fieldList = new ArrayList<PersonInfoFieldRow>();
		fieldList.add(new PersonInfoFieldRow(pathToMe,this));
		if (children != null) {
			for(Entry<String,Attribute> thisChild:children.entrySet()) {
				String thisChildKey = thisChild.getKey();
				fieldList.addAll(thisChild.getValue().toFieldList(pathToMe,thisChildKey));
			}
		}
		return fieldList;
	}
	
	protected void loadFromFieldList(List<PersonInfoFieldRow> fieldList,int startAtLineNumber,String startAtParentPath) {
		for(int i=startAtLineNumber;i<fieldList.size();i++) {
			PersonInfoFieldRow thisLineParse = fieldList.get(i);
			// Scans every later row for direct children of startAtParentPath, recursing from the
			// row after each match. If two rows share a path, the later one replaces the earlier
			// under that key.
			if (thisLineParse.getPathToParent().equals(startAtParentPath)) {
				put(thisLineParse.getKey(),thisLineParse.getValueAsAttribute());
				getChild(thisLineParse.getKey()).loadFromFieldList(fieldList,i+1,thisLineParse.getPath());
			}
		}
	}
	
	

	/**
	 * Two spaces per level; depth 3 gives six spaces, and the root's direct children get none.
	 */
	protected String indentLevel(int n) {
		String indent = "  ";
		StringBuffer s = new StringBuffer("");
		while(n-- > 0) {
			s.append("  ");
		}
		return s.toString();
	}

	
	/**
	 * Initializes children to an empty map if we have none yet.
	 */
	protected void lazyInitChildren() {
		if (children == null) children = new LinkedHashMap<String,Attribute>();
	}
	
	protected static String noNullAndTrim(String s) { return s==null?"":s.trim(); }
	protected static String noNull(String s) 		{ return s==null?"":s; }
	protected static boolean noNull(Boolean b) 		{ return b==null?false:b; }
}
