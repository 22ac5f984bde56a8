package edu.nornedor.cit.idm.data;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Iterates over the children of an Attribute, giving the child attributes (the values of its
 * name to attribute entries).
 */
public class AttributeIterator implements Iterator<Attribute> {

	private final Iterator<Entry<String, Attribute>> entries;

	public AttributeIterator(Iterator<Entry<String, Attribute>> entries) {
		this.entries = entries;
	}

	public boolean hasNext() {
		return entries.hasNext();
	}

	public Attribute next() {
		return entries.next().getValue();
	}

	public void remove() {
		entries.remove();
	}
}
