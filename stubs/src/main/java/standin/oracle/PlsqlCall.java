// Part of the Oracle stand-in (see StandinDriver): one stored-program call the code sends
// ("begin ? := pkg.fn(?,?); end;", "begin pkg.proc(?); end;"), run as the method of the stand-in
// package class. Package cu_wd_orgs is class CuWdOrgs, function get_org is its method getOrg
// (matched without '_' and case, and by the number of arguments); the method takes the values
// bound to the call, converted to its parameter types, and returns the function's value (a
// ResultSet for a REF CURSOR). The statement answers only the calls the project's code makes on
// it; any other throws.
package standin.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import org.h2.tools.SimpleResultSet;

class PlsqlCall {
	private static final Pattern BLOCK = Pattern.compile(
			"(?is)\\s*begin\\s+(?:(\\?|:\\w+)\\s*:=\\s*)?([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*");
	// marks an argument bound with ? or :n
	private static final Object PLACEHOLDER = new Object();

	final String packageName;
	final String programName;
	final boolean function;
	// per argument: PLACEHOLDER or the literal value
	final List<Object> arguments = new ArrayList<>();

	private PlsqlCall(String qualifiedName, boolean function, String args) throws SQLException {
		String[] parts = qualifiedName.split("\\.");
		if (parts.length < 2)
			throw new SQLException("stand-in: no package in call of " + qualifiedName);
		this.packageName = parts[parts.length - 2];
		this.programName = parts[parts.length - 1];
		this.function = function;
		if (args != null && !args.isBlank())
			for (String a : splitArguments(args))
				arguments.add(literal(a.trim()));
	}

	/** the call in sql, or null when sql is no PL/SQL block */
	static PlsqlCall parse(String sql) throws SQLException {
		Matcher m = BLOCK.matcher(sql);
		if (!m.matches())
			return null;
		return new PlsqlCall(m.group(2), m.group(1) != null, m.group(3));
	}

	private static List<String> splitArguments(String args) {
		List<String> list = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char ch : args.toCharArray()) {
			if (ch == '\'')
				quoted = !quoted;
			if (ch == ',' && !quoted) {
				list.add(sb.toString());
				sb.setLength(0);
			} else
				sb.append(ch);
		}
		list.add(sb.toString());
		return list;
	}

	private static Object literal(String a) throws SQLException {
		if (a.equals("?") || a.matches(":\\w+"))
			return PLACEHOLDER;
		if (a.length() >= 2 && a.startsWith("'") && a.endsWith("'")) {
			String s = a.substring(1, a.length() - 1).replace("''", "'");
			// in Oracle the empty string is NULL
			return s.isEmpty() ? null : s;
		}
		if (a.equalsIgnoreCase("null"))
			return null;
		try {
			return new BigDecimal(a);
		} catch (NumberFormatException e) {
			throw new SQLException("stand-in: unsupported argument " + a);
		}
	}

	/** a CallableStatement that runs this call on the H2 connection */
	CallableStatement statement(Connection h2) {
		State state = new State(h2);
		return (CallableStatement) Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
				new Class<?>[] { OracleCallableStatement.class }, (proxy, m, args) -> state.invoke(proxy, m, args));
	}

	/** one statement's bound values and out values */
	private class State {
		final Connection h2;
		final Map<Integer, Object> in = new HashMap<>();
		final Map<Integer, Object> out = new HashMap<>();
		boolean closed;

		State(Connection h2) {
			this.h2 = h2;
		}

		Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			boolean indexed = args != null && args[0] instanceof Integer;
			switch (name) {
			case "setString":
			case "setInt":
			case "setLong":
			case "setDate":
			case "setARRAY":
				if (!indexed)
					break;
				in.put((Integer) args[0], args[1]);
				return null;
			case "getObject":
			case "getInt":
				if (!indexed || args.length > 1)
					break;
				return convert(out.get(args[0]), m.getReturnType());
			case "registerOutParameter":
				return null;
			case "execute":
				run();
				return false;
			case "executeQuery":
				run();
				return new SimpleResultSet();
			case "close":
				closed = true;
				return null;
			case "toString":
				return "stand-in call " + packageName + "." + programName;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			}
			throw new SQLFeatureNotSupportedException("stand-in call: " + name + " not supported");
		}

		void run() throws SQLException {
			if (closed)
				throw new SQLException("stand-in call: statement closed");
			int index = 1;
			if (function)
				index++;
			List<Object> values = new ArrayList<>();
			for (Object a : arguments)
				values.add(a == PLACEHOLDER ? in.get(index++) : a);
			out.put(1, invokePackage(h2, values));
		}
	}

	private Object invokePackage(Connection h2, List<Object> values) throws SQLException {
		String className = PlsqlCall.class.getPackageName() + "." + camel(packageName);
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new SQLException("ORA-06550: stand-in has no package " + packageName, "65000", 6550);
		}
		String wanted = programName.replace("_", "");
		for (Method m : cls.getMethods()) {
			if (!m.getName().equalsIgnoreCase(wanted) || m.getParameterCount() != values.size()
					|| m.getDeclaringClass() == Object.class)
				continue;
			Object[] args = new Object[values.size()];
			Class<?>[] types = m.getParameterTypes();
			for (int i = 0; i < args.length; i++)
				args[i] = convert(values.get(i), types[i]);
			try {
				Object pkg = cls.getConstructor(Connection.class).newInstance(h2);
				return m.invoke(pkg, args);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof SQLException)
					throw (SQLException) e.getCause();
				throw new SQLException("stand-in " + packageName + "." + programName + ": " + e.getCause(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new SQLException(e);
			}
		}
		throw new SQLException("ORA-06550: PLS-00306: stand-in " + packageName + " has no " + programName
				+ " with " + values.size() + " arguments", "65000", 6550);
	}

	static String camel(String sqlName) {
		StringBuilder sb = new StringBuilder();
		for (String part : sqlName.toLowerCase().split("_"))
			if (!part.isEmpty())
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		return sb.toString();
	}

	/** v as the type a getter returns or a package method takes */
	static Object convert(Object v, Class<?> type) throws SQLException {
		if (type == int.class || type == Integer.class) {
			if (v == null)
				return type == int.class ? 0 : null;
			return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
		}
		if (type == long.class || type == Long.class) {
			if (v == null)
				return type == long.class ? 0L : null;
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
		}
		if (v == null)
			return null;
		if (type == String.class)
			return v instanceof String ? v : v.toString();
		if (type == java.sql.Date.class) {
			if (v instanceof java.util.Date)
				return new java.sql.Date(((java.util.Date) v).getTime());
			return java.sql.Date.valueOf(v.toString().substring(0, 10));
		}
		if (type == ResultSet.class && !(v instanceof ResultSet))
			throw new SQLException("stand-in call: value is no cursor");
		return v;
	}
}
