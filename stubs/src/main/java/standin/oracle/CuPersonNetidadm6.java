// Stand-in for the PeopleSoft database's PL/SQL package cu_person_netidadm_6 (person lookups for
// NetID administration, and the NetID and applicant id kept as external-system ids), see
// StandinDriver. The lookups raise ORA-20000 when nobody has the key and ORA-20002 when
// several people do.
package standin.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs person queries as SQL over ps_netidadm_person, ps_external_system and the e-mail, address
 * and phone tables. The person and applicant lookups share one key check: the key type, matched
 * case-insensitively, picks a where clause, and an unknown type raises 20001. Matches are then
 * counted, and a cursor is opened only when exactly one person matches. A NetID or applicant-id
 * write first removes that person's row for the same system, then inserts the new id dated today.
 * A delete answers NOT FOUND unless a row matched the person, the system and the id.
 */
public class CuPersonNetidadm6 extends OraclePackage {
	private static final String NETID = "(select max(external_system_id) from ps_external_system x"
			+ " where x.emplid = p.emplid and x.external_system = 'NETID')";
	private static final String NETID_EFFDT = "(select to_char(max(effdt), 'yyyy-mm-dd') from ps_external_system x"
			+ " where x.emplid = p.emplid and x.external_system = 'NETID')";
	private static final String APPLID = "(select max(external_system_id) from ps_external_system x"
			+ " where x.emplid = p.emplid and x.external_system = 'AD')";
	// the 45 columns in the positions the callers read
	private static final String PERSON = "select p.emplid, p.name_type, p.last_name, p.first_name, p.middle_name,"
			+ " p.name_suffix, p.national_id, p.national_id_country, p.ext_sys_key, " + NETID + ", " + NETID_EFFDT + ","
			+ " p.sid, p.srrs_id, p.campus_id, p.sex, to_char(p.lastupddttm, 'yyyy-mm-dd hh24:mi:ss'), p.alumni_flag,"
			+ " p.alumni_type, p.pref_last_name, p.pref_first_name, p.pref_middle_name, p.pref_name_suffix,"
			+ " p.duplicate_emplid, p.applicant_flag, " + APPLID + ", p.admitted_flag, p.active_student_flag,"
			+ " p.admit_term, p.admit_term_descr, p.acad_career, p.acad_prog, p.acad_plan, p.address1, p.address2,"
			+ " p.address3, p.address4, p.city, p.state, p.postal, p.country, p.address_type, p.phone, p.associate_flag,"
			+ " p.email_addr, to_char(p.birthdate, 'yyyy/mm/dd') from ps_netidadm_person p where 1 = 1";
	private static final String APPLICANT = "select p.emplid, p.name_type, p.last_name, p.first_name, p.middle_name,"
			+ " p.name_suffix, p.appl_code, " + APPLID + ", " + NETID + ", p.email_addr, p.address1, p.address2, p.city,"
			+ " p.state, p.postal, p.country, to_char(p.lastupddttm, 'yyyy-mm-dd hh24:mi:ss') from ps_netidadm_person p"
			+ " where p.appl_code is not null";

	public CuPersonNetidadm6(Connection c) {
		super(c);
	}

	/** keyType NETID, EMPLID or SSN */
	public ResultSet lookup(String keyType, String value) throws SQLException {
		return one(PERSON, keyType, value);
	}

	/** keyType APPLID or EMPLID; no rows for a person who has no application */
	public ResultSet lookupApplicant(String keyType, String value) throws SQLException {
		return one(APPLICANT, keyType, value);
	}

	private ResultSet one(String select, String keyType, String value) throws SQLException {
		String where = " and ";
		switch (String.valueOf(keyType).toUpperCase()) {
		case "EMPLID": where += "p.emplid = ?"; break;
		case "SSN": where += "p.national_id = ?"; break;
		case "NETID": where += NETID + " = ?"; break;
		case "APPLID": where += APPLID + " = ?"; break;
		default: throw error(20001, "unknown key type " + keyType);
		}
		int n = count(PERSON + where, value);
		if (n == 0)
			throw error(20000, keyType + " " + value + " not found");
		if (n > 1)
			throw error(20002, n + " people with " + keyType + " " + value);
		return cursor(select + where, value);
	}

	/** applicants who have no applicant id yet */
	public ResultSet findApplicantsNoapplid() throws SQLException {
		return cursor("select p.emplid from ps_netidadm_person p where p.appl_code is not null and "
				+ APPLID + " is null order by p.emplid");
	}

	public String insertApplid(String emplid, String applid) throws SQLException {
		return insertExternal(emplid, "AD", applid);
	}

	public String deleteApplid(String emplid, String applid) throws SQLException {
		return deleteExternal(emplid, "AD", applid);
	}

	public String insertNetid(String emplid, String netid) throws SQLException {
		return insertExternal(emplid, "NETID", netid);
	}

	public String deleteNetid(String emplid, String netid) throws SQLException {
		return deleteExternal(emplid, "NETID", netid);
	}

	private String insertExternal(String emplid, String system, String id) throws SQLException {
		update("delete from ps_external_system where emplid = ? and external_system = ?", emplid, system);
		update("insert into ps_external_system (emplid, external_system, effdt, external_system_id)"
				+ " values (?, ?, trunc(sysdate), ?)", emplid, system, id);
		return "OK";
	}

	private String deleteExternal(String emplid, String system, String id) throws SQLException {
		int n = update("delete from ps_external_system where emplid = ? and external_system = ?"
				+ " and external_system_id = ?", emplid, system, id);
		return n == 0 ? "NOT FOUND" : "OK";
	}

	/** (emplid, type, address, preferred Y/N) */
	public ResultSet lookupEmail(String emplid) throws SQLException {
		return cursor("select emplid, e_addr_type, email_addr, pref_email_flag from ps_email_addresses"
				+ " where emplid = ? order by e_addr_type", emplid);
	}

	/** (emplid, type, effdt, 4 lines, city, state, postal, country) */
	public ResultSet lookupAddresses(String emplid) throws SQLException {
		return cursor("select emplid, address_type, effdt, address1, address2, address3, address4, city, state,"
				+ " postal, country from ps_addresses where emplid = ? order by address_type", emplid);
	}

	/** (emplid, type, country code, number, extension, preferred Y/N) */
	public ResultSet lookupPhones(String emplid) throws SQLException {
		return cursor("select emplid, phone_type, country_code, phone, extension, pref_phone_flag from ps_personal_phone"
				+ " where emplid = ? order by phone_type", emplid);
	}
}
