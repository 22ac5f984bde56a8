// Stand-in for the IdM database's PL/SQL package cu_provisioning_types (the person-type catalogue,
// tables provisioning_types, provisioning_type_permits, provisioning_type_usedby), see
// StandinDriver.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CuProvisioningTypes extends OraclePackage {
	public CuProvisioningTypes(Connection c) {
		super(c);
	}

	public ResultSet getTypes() throws SQLException {
		return cursor("select type, primary_affiliation, priority, exchange_state, cmail, cname, sponsored,"
				+ " ac_lifetime_hours, staff, student from provisioning_types order by priority");
	}

	/** (type, permitted type) of the types the type permits */
	public ResultSet getTypePermits(String type) throws SQLException {
		return cursor("select type, permitted_type from provisioning_type_permits where type = ? order by permitted_type", type);
	}

	/** the types that use others */
	public ResultSet getUsedbyTypes() throws SQLException {
		return cursor("select distinct user_type from provisioning_type_usedby order by user_type");
	}

	/** (user type, type) of the types the user type uses */
	public ResultSet getUsedbyTypes(String userType) throws SQLException {
		return cursor("select user_type, type from provisioning_type_usedby where user_type = ? order by type", userType);
	}
}
