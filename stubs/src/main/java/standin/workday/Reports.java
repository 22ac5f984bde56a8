// Part of the Workday stand-in (see WorkdayStandin): what the report (RaaS) services share, building
// report entries from the worker data: copying a record's fields into the entry's setters of the
// same name, Workday object references (an ID of a type), dates and the worker's organization.

package standin.workday;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

final class Reports {
	private Reports() {
	}

	/**
	 * Sets each String, Boolean, date or number property of the entry from the record's field of the
	 * same name, or of that name without the prefix (setPhoneNumber from "Number" with prefix "Phone").
	 */
	static <T> T fill(T entry, Rec rec, String prefix) {
		for (Method setter : entry.getClass().getMethods()) {
			if (!setter.getName().startsWith("set") || setter.getParameterTypes().length != 1) {
				continue;
			}
			String name = setter.getName().substring(3);
			if (rec.get(name) == null && name.startsWith(prefix)) {
				name = name.substring(prefix.length());
			}
			if (rec.get(name) == null) {
				continue;
			}
			Class<?> type = setter.getParameterTypes()[0];
			Object value = type == String.class ? rec.get(name)
				: type == Boolean.class ? rec.bool(name)
				: type == XMLGregorianCalendar.class ? rec.cal(name)
				: type == BigDecimal.class ? new BigDecimal(rec.get(name)) : null;
			if (value != null) {
				try {
					setter.invoke(entry, value);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return entry;
	}

	/** A Workday object reference (XObjectType) holding one ID (XObjectIDType) of the type; null for a null value. */
	@SuppressWarnings("unchecked")
	static <T> T ref(Class<T> objectType, String type, String value) {
		if (value == null) {
			return null;
		}
		try {
			T object = objectType.getConstructor().newInstance();
			Class<?> idType = Class.forName(objectType.getName().replace("ObjectType", "ObjectIDType"));
			Object id = idType.getConstructor().newInstance();
			idType.getMethod("setType", String.class).invoke(id, type);
			idType.getMethod("setValue", String.class).invoke(id, value);
			((List<Object>) objectType.getMethod("getID").invoke(object)).add(id);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of the first ID of the type in a list of IDs (XObjectIDType), or null. */
	static String id(List<?> ids, String type) {
		for (Object id : ids) {
			try {
				if (type.equalsIgnoreCase((String) id.getClass().getMethod("getType").invoke(id))) {
					return (String) id.getClass().getMethod("getValue").invoke(id);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	static Date date(XMLGregorianCalendar c) {
		return c == null ? null : c.toGregorianCalendar().getTime();
	}

	/** Whether the moment lies in [from, through]; an absent bound does not limit. */
	static boolean within(Date when, Date from, Date through) {
		return when != null && (from == null || !when.before(from)) && (through == null || !when.after(through));
	}

	/** Whether both moments fall on the same (local) day. */
	static boolean sameDay(Date a, Date b) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		return a != null && b != null && day.format(a).equals(day.format(b));
	}

	/** Whether the position is held at the moment: started, and not ended before that day. */
	static boolean held(Rec position, Date when) {
		Date start = position.date("EffectiveDate") == null ? position.date("StartDate") : position.date("EffectiveDate");
		Date end = position.date("AssignmentEndDate");
		return (start == null || !start.after(when)) && (end == null || end.getTime() + 24L * 3600 * 1000 > when.getTime());
	}

	/** The worker's primary position, else the first; null when none. */
	static Rec primaryPosition(Rec worker) {
		for (Rec position : worker.list("position")) {
			if (Boolean.TRUE.equals(position.bool("IsPrimaryJob"))) {
				return position;
			}
		}
		return worker.list("position").isEmpty() ? null : worker.list("position").get(0);
	}

	/** The Organization_Reference_ID of the worker's primary position's supervisory organization, or null. */
	static String orgRefid(Rec worker) {
		Rec position = primaryPosition(worker);
		return position == null ? null : position.get("SupervisoryOrgRefID");
	}

	/** The org's name, or null when the data does not hold it. */
	static String orgName(WorkerData data, String refid) {
		Rec org = data.org(refid);
		return org == null ? null : org.get("Name");
	}

	/** The worker's name as Workday shows it: preferred first name (else legal) and legal last name. */
	static String name(Rec worker) {
		String first = worker.get("PreferredFirstName") == null ? worker.get("LegalFirstName") : worker.get("PreferredFirstName");
		String last = worker.get("PreferredLastName") == null ? worker.get("LegalLastName") : worker.get("PreferredLastName");
		return (first == null ? "" : first + " ") + (last == null ? "" : last);
	}
}
