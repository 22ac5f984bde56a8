// Part of the Workday stand-in (see WorkdayStandin): the worker data it answers from, read at
// start from an XML file (stubs/data/workday-workers.xml describes the fields) and kept in memory,
// with what the HR calls write. Service implementations synchronize on this object per call.

package standin.workday;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WorkerData {
	private final Rec root;
	private int lastRefid = 0;

	public WorkerData(Rec root) {
		this.root = root;
	}

	/** Reads a worker data file: a root element holding &lt;worker&gt; and &lt;org&gt; elements. */
	public static WorkerData load(File file) throws Exception {
		Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		return new WorkerData(toRec(top));
	}

	private static Rec toRec(Element e) {
		Rec rec = new Rec();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			rec.set(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				rec.list(n.getNodeName()).add(toRec((Element) n));
			}
		}
		return rec;
	}

	public List<Rec> workers() {
		return root.list("worker");
	}

	/** The worker with this EmployeeID, or null. */
	public Rec worker(String emplid) {
		return find(workers(), "EmployeeID", emplid);
	}

	public List<Rec> orgs() {
		return root.list("org");
	}

	/** The supervisory organization with this RefID, or null. */
	public Rec org(String refid) {
		return find(orgs(), "RefID", refid);
	}

	/** The worker's custom IDs of the given type in force at the moment (all of them while not deleted). */
	public static List<Rec> customIds(Rec worker, String type, Date asOf) {
		List<Rec> list = new ArrayList<Rec>();
		for (Rec id : worker.list("customId")) {
			boolean added = id.date("Added") == null || !id.date("Added").after(asOf);
			boolean deleted = id.date("Deleted") != null && !id.date("Deleted").after(asOf);
			if ((type == null || type.equalsIgnoreCase(id.get("Type"))) && added && !deleted) {
				list.add(id);
			}
		}
		return list;
	}

	/** The worker's NetID custom ID now, or null. */
	public static String netid(Rec worker) {
		List<Rec> ids = customIds(worker, "NetID", new Date());
		return ids.isEmpty() ? null : ids.get(ids.size() - 1).get("ID");
	}

	/** A new Custom_Identifier_Reference_ID, unused in the data. */
	public String newCustomIdRefid() {
		String refid;
		do {
			refid = "CUSTOM_IDENTIFIER_REFERENCE_ID-" + (++lastRefid);
		} while (refidInUse(refid));
		return refid;
	}

	private boolean refidInUse(String refid) {
		for (Rec w : workers()) {
			if (find(w.list("customId"), "RefID", refid) != null) {
				return true;
			}
		}
		return false;
	}

	static Rec find(List<Rec> list, String field, String value) {
		for (Rec r : list) {
			if (value != null && value.equals(r.get(field))) {
				return r;
			}
		}
		return null;
	}
}
