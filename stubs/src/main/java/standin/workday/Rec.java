// Part of the Workday stand-in (see WorkdayStandin): one record of its worker data file, an XML
// element with its attributes as named fields and its child elements as named lists of records.

package standin.workday;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class Rec {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final Map<String, List<Rec>> children = new LinkedHashMap<String, List<Rec>>();

	/** The field's text, or null when the record does not have it (an empty value counts as absent). */
	public String get(String name) {
		String value = fields.get(name);
		return (value == null || value.isEmpty()) ? null : value;
	}

	public void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	/** "true"/"false" fields; null when absent. */
	public Boolean bool(String name) {
		String value = get(name);
		return value == null ? null : Boolean.valueOf(value);
	}

	/** xsd date or dateTime fields ("2024-01-31", "2024-01-31T08:00:00"); null when absent. */
	public XMLGregorianCalendar cal(String name) {
		String value = get(name);
		return value == null ? null : datatypes().newXMLGregorianCalendar(value);
	}

	/** Like cal(), as a Date; a value without time zone is read in the local zone. */
	public Date date(String name) {
		XMLGregorianCalendar c = cal(name);
		return c == null ? null : c.toGregorianCalendar().getTime();
	}

	/** The child records of the given element name, in file order; a live list. */
	public List<Rec> list(String kind) {
		List<Rec> list = children.get(kind);
		if (list == null) {
			list = new ArrayList<Rec>();
			children.put(kind, list);
		}
		return list;
	}

	/** Appends a new, empty child record of the given element name. */
	public Rec add(String kind) {
		Rec child = new Rec();
		list(kind).add(child);
		return child;
	}

	/** The lexical xsd:dateTime form of a moment, as the date fields hold it. */
	public static String lexical(Date when) {
		java.util.GregorianCalendar g = new java.util.GregorianCalendar();
		g.setTime(when);
		return datatypes().newXMLGregorianCalendar(g).toXMLFormat();
	}

	static DatatypeFactory datatypes() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return fields + (children.isEmpty() ? "" : " " + children);
	}
}
