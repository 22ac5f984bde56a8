// Stand-in for the IdM database's PL/SQL package cu_deprovisioning (the monthly clean-up lists of
// employees, students, exceptions and affiliates), see StandinDriver. The lists live in
// deprov_cleanup (list_type E, S, X, A) and deprov_affils_to_remove; candidates come from
// provisioning_master, prov_affiliations, alumni_ps and students_curr_ps. A row is open until it
// is processed; excluded rows stay out of every list.
package standin.oracle;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.h2.tools.SimpleResultSet;

public class CuDeprovisioning extends OraclePackage {
	private static final String E = "E", S = "S", X = "X", A = "A";
	private static final String OPEN = " from deprov_cleanup c where list_type = ? and processed_dt is null";
	private static final String LIVE = OPEN + " and excluded = 'N'";
	private static final String TODAY = "to_char(sysdate, 'yyyymmdd')";
	// what a student or exception candidate becomes; employees get new_role from calculate_new_roles
	private static final String ROLE_S = "case when sponsor is not null and renewal_dt >= " + TODAY
			+ " then 'exception' when alumni = 'Y' then 'alumni' when lower(type) like '%postdoc%' then 'former postdoc'"
			+ " else 'unaffiliated' end";
	private static final String ROLE_X = "case when student = 'Y' then 'student' when alumni = 'Y' then 'alumni'"
			+ " when lower(type) like '%postdoc%' then 'former postdoc' else 'unaffiliated' end";
	private static final String REMAINING = "select a.affiliation from prov_affiliations a where a.netid = c.netid"
			+ " and a.affiliation not in (select r.affiliation from deprov_affils_to_remove r where r.netid = c.netid"
			+ " and r.excluded = 'N')";
	private static final String PM_COLUMNS = "pm.employee, pm.retired, pm.emeritus, pm.student, pm.alumni, pm.dir_type,"
			+ " pm.dir_record_status, pm.dir_primary_aff, pm.mailrouting, pm.hire_date, pm.termination_dt";
	private static final String EXCEPTION_COLUMNS = "select netid, emplid, name, sponsor,"
			+ " (select max(pri_name) from provisioning_master s where s.netid = c.sponsor), renewal_dt, alumni, student,"
			+ " mail_routing, employee, retiree, emeritus, type, dir_status, primary_aff, hire_date, termination_date,"
			+ " date_of_death";

	public CuDeprovisioning(Connection c) {
		super(c);
	}

	// ---- starting a list: drop the open rows of the last run

	public ResultSet prepareCleanuplist() throws SQLException {
		update("delete from deprov_affils_to_remove where netid in (select netid" + OPEN + ")", E);
		return rcMsg(0, update("delete" + OPEN, E) + " open employee candidates dropped");
	}

	public ResultSet prepareStudentCleanuplist() throws SQLException {
		return rcMsg(0, update("delete" + OPEN, S) + " open student candidates dropped");
	}

	public ResultSet prepareAffiliate() throws SQLException {
		return rcMsg(0, update("delete" + OPEN, A) + " open affiliate candidates dropped");
	}

	public ResultSet prepareExceptionWarn() throws SQLException {
		return rcMsg(0, update("delete" + OPEN + " and status = 'P'", X) + " exception warnings dropped");
	}

	// ---- candidates from the IdM tables

	/** employees without an active job, one row per staff affiliation they hold */
	public ResultSet getPrelimEmpCleanupList() throws SQLException {
		return cursor("select pm.netid, pm.emplid, pm.pri_name, pm.proxy, pm.proxy_renewal_date, pm.alumni, pm.student,"
				+ " pm.retired, pm.dir_type, pm.dir_record_status, pm.dir_primary_aff, pm.mailrouting, pm.hire_date,"
				+ " pm.termination_dt, pm.date_of_death, a.affiliation, pm.emeritus"
				+ " from provisioning_master pm join prov_affiliations a on a.netid = pm.netid"
				+ " where a.affiliation in (select type from provisioning_types where staff = 'Y')"
				+ " and nvl(pm.active_employee, 'N') <> 'Y' order by pm.netid, a.affiliation");
	}

	/** exceptions whose sponsorship is missing or ends within 30 days */
	public ResultSet getPrelimExceptionWarn() throws SQLException {
		return cursor("select pm.netid, pm.emplid, pm.pri_name, pm.proxy, pm.proxy_renewal_date, " + PM_COLUMNS
				+ ", pm.date_of_death from provisioning_master pm where lower(pm.dir_type) like 'exception%'"
				+ " and (pm.proxy_renewal_date is null or pm.proxy_renewal_date <= sysdate + 30) order by pm.netid");
	}

	/** people with a date of death whose NetID is not disabled (state 'D') */
	public ResultSet getDeceasedNotDisabled() throws SQLException {
		return cursor("select pm.netid, pm.emplid, pm.pri_name, pm.date_of_death, pm.proxy, pm.proxy_renewal_date, "
				+ PM_COLUMNS + " from provisioning_master pm where pm.date_of_death is not null"
				+ " and nvl(pm.state, ' ') <> 'D' order by pm.netid");
	}

	/** students (student affiliation) who are no current students any more, into the student list */
	public ResultSet prelimStudentCleanuplist() throws SQLException {
		int n = update("insert into deprov_cleanup (list_type, netid, emplid, name, first_name, middle_name, last_name,"
				+ " type, mail_routing, sponsor, renewal_dt, query_date, created)"
				+ " select 'S', pm.netid, pm.emplid, pm.pri_name, pm.pri_first_name, pm.pri_middle_name, pm.pri_last_name,"
				+ " pm.dir_type, pm.mailrouting, pm.proxy, to_char(pm.proxy_renewal_date, 'yyyymmdd'), " + TODAY + ", sysdate"
				+ " from provisioning_master pm where exists (select 1 from prov_affiliations a where a.netid = pm.netid"
				+ " and a.affiliation = 'student') and pm.emplid not in (select emplid from students_curr_ps)"
				+ " and pm.netid not in (select netid" + OPEN + ")", S);
		return rcMsg(0, n + " student candidates added");
	}

	// ---- adding to the lists

	/** an employee candidate and the affiliations (NETIDMGR.VARCHAR_ARRAY) it is to lose */
	public String addToCleanup(String netid, String emplid, String name, String first, String type, String primaryAff,
			String primaryDept, String mailrouting, String sponsor, String renewalDt, String queryDate,
			String cleanupDate, Array affiliations) throws SQLException {
		update("insert into deprov_cleanup (list_type, netid, emplid, name, first_name, type, primary_aff, primary_dept,"
				+ " mail_routing, sponsor, renewal_dt, query_date, cleanup_date, employee, retiree, emeritus, hire_date,"
				+ " termination_date, date_of_death, created) select 'E',?,?,?,?,?,?,?,?,?,?,?,?, nvl(max(employee), 'N'),"
				+ " nvl(max(retired), 'N'), nvl(max(emeritus), 'N'), max(hire_date), max(termination_dt), max(date_of_death),"
				+ " sysdate from provisioning_master where netid = ?", netid, emplid, name, first, type, primaryAff,
				primaryDept, mailrouting, sponsor, renewalDt, queryDate, cleanupDate, netid);
		for (Object affiliation : (Object[]) affiliations.getArray())
			update("insert into deprov_affils_to_remove (netid, affiliation) values (?,?)", netid, affiliation);
		return "OK";
	}

	public String addToStudentCleanup(String netid, String emplid, String first, String middle, String last,
			String stustatus, String stustatusdt, String college, String mailrouting, String sponsor, String renewalDt,
			String queryDate) throws SQLException {
		update("insert into deprov_cleanup (list_type, netid, emplid, first_name, middle_name, last_name, stustatus,"
				+ " stustatusdt, college, mail_routing, sponsor, renewal_dt, query_date, created)"
				+ " values ('S',?,?,?,?,?,?,?,?,?,?,?,?, sysdate)", netid, emplid, first, middle, last, stustatus,
				stustatusdt, college, mailrouting, sponsor, renewalDt, queryDate);
		return "OK";
	}

	public String addToExceptionCleanup(String netid, String emplid, String name, String first, String middle,
			String last, String mailrouting, String sponsor, String renewalDt, String queryDate, String cleanupDate)
			throws SQLException {
		update("insert into deprov_cleanup (list_type, netid, emplid, name, first_name, middle_name, last_name,"
				+ " mail_routing, sponsor, renewal_dt, query_date, cleanup_date, type, primary_aff, dir_status, employee,"
				+ " retiree, emeritus, hire_date, termination_date, date_of_death, created) select 'X',?,?,?,?,?,?,?,?,?,?,?,"
				+ " max(dir_type), max(dir_primary_aff), max(dir_record_status), nvl(max(employee), 'N'),"
				+ " nvl(max(retired), 'N'), nvl(max(emeritus), 'N'), max(hire_date), max(termination_dt), max(date_of_death),"
				+ " sysdate from provisioning_master where netid = ?", netid, emplid, name, first, middle, last,
				mailrouting, sponsor, renewalDt, queryDate, cleanupDate, netid);
		return "OK";
	}

	public String addToAffiliateCleanup(String netid, String emplid, String name, String first, String middle,
			String last, String mailrouting, String sponsor, String renewalDt, String dirType, String outGroup,
			String queryDate, String cleanupDate) throws SQLException {
		update("insert into deprov_cleanup (list_type, netid, emplid, name, first_name, middle_name, last_name,"
				+ " mail_routing, sponsor, renewal_dt, type, out_group, query_date, cleanup_date, created)"
				+ " values ('A',?,?,?,?,?,?,?,?,?,?,?,?,?, sysdate)", netid, emplid, name, first, middle, last,
				mailrouting, sponsor, renewalDt, dirType, outGroup, queryDate, cleanupDate);
		return "OK";
	}

	// ---- narrowing and marking the employee list

	public int addFormerDept() throws SQLException {
		return update("update deprov_cleanup c set former_dept = (select pm.pri_deptid from provisioning_master pm"
				+ " where pm.netid = c.netid) where list_type = ? and processed_dt is null and former_dept is null", E);
	}

	/** keeps the affiliations the person still holds; candidates left with none drop out */
	public int excludeCurrentAffiliations() throws SQLException {
		update("update deprov_affils_to_remove r set excluded = 'Y' where exists (select 1 from prov_affiliations_current"
				+ " p where p.netid = r.netid and p.affiliation = r.affiliation)");
		return update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null"
				+ " and excluded = 'N' and not exists (select 1 from deprov_affils_to_remove r where r.netid = c.netid"
				+ " and r.excluded = 'N')", E);
	}

	/** exceptions are handled by their own list */
	public int excludeExceptions() throws SQLException {
		return update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null"
				+ " and excluded = 'N' and (c.netid in (select netid from provisioning_master where lower(dir_type) like"
				+ " 'exception%') or c.netid in (select netid from deprov_cleanup where list_type = 'X'"
				+ " and processed_dt is null))", E);
	}

	public int markAlumni() throws SQLException {
		return markFrom(E, "alumni", "alumni_ps");
	}

	public int markAlumniForStudent() throws SQLException {
		return markFrom(S, "alumni", "alumni_ps");
	}

	public int markAlumniForException() throws SQLException {
		return markFrom(X, "alumni", "alumni_ps");
	}

	public int markAlumniForAffiliate() throws SQLException {
		return markFrom(A, "alumni", "alumni_ps", "A");
	}

	public int markStudents() throws SQLException {
		return markFrom(E, "student", "students_curr_ps");
	}

	public int markStudentsForException() throws SQLException {
		return markFrom(X, "student", "students_curr_ps");
	}

	public int markStudentsForAffiliate() throws SQLException {
		return markFrom(A, "student", "students_curr_ps", "S");
	}

	private int markFrom(String list, String flag, String table) throws SQLException {
		return markFrom(list, flag, table, "Y");
	}

	/** the affiliate list marks alumni 'A' and students 'S' (AffiliateCleanupExecute reads those) */
	private int markFrom(String list, String flag, String table, String mark) throws SQLException {
		return update("update deprov_cleanup c set " + flag + " = ? where list_type = ? and processed_dt is null"
				+ " and emplid in (select emplid from " + table + ")", mark, list);
	}

	public int markEmployeeForAffiliate() throws SQLException {
		return update("update deprov_cleanup c set employee = 'Y' where list_type = ? and processed_dt is null"
				+ " and netid in (select netid from provisioning_master where active_employee = 'Y')", A);
	}

	/** what each employee candidate becomes once the affiliations are removed */
	public void calculateNewRoles() throws SQLException {
		update("update deprov_cleanup c set new_role = case when student = 'Y' then 'student'"
				+ " when sponsor is not null and renewal_dt >= " + TODAY + " then 'exception'"
				+ " when emeritus = 'Y' or retired_faculty = 'Y' or exists (" + REMAINING
				+ " and a.affiliation in (select type from provisioning_types where staff = 'Y')) then 'employee'"
				+ " when retiree = 'Y' then 'retiree'"
				+ " when exists (" + REMAINING + " and a.affiliation like 'affiliate%') then 'affiliate'"
				+ " when alumni = 'Y' then 'alumni' when lower(type) like '%postdoc%' then 'former postdoc'"
				+ " else 'unaffiliated' end where list_type = ? and processed_dt is null and excluded = 'N'", E);
	}

	public ResultSet getAffilsToRemove(String netid) throws SQLException {
		return cursor("select netid, 'E', affiliation from deprov_affils_to_remove where netid = ? and excluded = 'N'"
				+ " order by affiliation", netid);
	}

	public int excludeAffilToRemove(String netid, String affiliation) throws SQLException {
		int n = update("update deprov_affils_to_remove set excluded = 'Y' where netid = ? and affiliation = ?",
				netid, affiliation);
		update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null and netid = ?"
				+ " and not exists (select 1 from deprov_affils_to_remove r where r.netid = c.netid and r.excluded = 'N')",
				E, netid);
		return n;
	}

	// ---- narrowing the student list

	/** NetIDs provisioned for a term within the last year */
	public int excludeNewStudentNetids() throws SQLException {
		return update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null"
				+ " and netid in (select netid from emplid_provisioned_for_term where created > sysdate - 365)", S);
	}

	public int excludeStudentsCurrent() throws SQLException {
		return update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null"
				+ " and emplid in (select emplid from students_curr_ps)", S);
	}

	/** students provisioned for a term that has not begun */
	public int excludeFutureTerm() throws SQLException {
		return update("update deprov_cleanup c set excluded = 'Y' where list_type = ? and processed_dt is null"
				+ " and emplid in (select t.emplid from emplid_provisioned_for_term t join ps_term_tbl p on p.strm = t.term"
				+ " where p.term_begin_dt > sysdate)", S);
	}

	public int isActiveStudent(String emplid) throws SQLException {
		return count("select emplid from students_curr_ps where emplid = ?", emplid);
	}

	// ---- exceptions

	/** warnings of people already on the final exception list go */
	public int removeFinalException() throws SQLException {
		return update("delete from deprov_cleanup c where list_type = ? and processed_dt is null and status = 'P'"
				+ " and netid in (select netid from deprov_cleanup where list_type = 'X' and processed_dt is null"
				+ " and status = 'F')", X);
	}

	public int markExceptionFinal(String cleanupDate) throws SQLException {
		return update("update deprov_cleanup c set status = 'F', cleanup_date = ? where list_type = ?"
				+ " and processed_dt is null and excluded = 'N' and status = 'P'", cleanupDate, X);
	}

	public int markExceptionHistorical() throws SQLException {
		return update("update deprov_cleanup set historical = 'Y' where list_type = ? and processed_dt is not null"
				+ " and historical = 'N'", X);
	}

	public ResultSet getExceptionCleanupList() throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " order by netid", X);
	}

	public ResultSet getExceptionNoRenewaldt() throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " and status = 'P' and renewal_dt is null order by netid", X);
	}

	public ResultSet getExceptionWarning() throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " and status = 'P' order by netid", X);
	}

	public ResultSet getExceptionExpired() throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " and status = 'F' order by netid", X);
	}

	public ResultSet getSponsorWarning() throws SQLException {
		return cursor("select distinct sponsor" + LIVE + " and status = 'P' and sponsor is not null order by sponsor", X);
	}

	public ResultSet getSponsorExpired() throws SQLException {
		return cursor("select distinct sponsor" + LIVE + " and status = 'F' and sponsor is not null order by sponsor", X);
	}

	public ResultSet getSponsoredidWarning(String sponsor) throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " and status = 'P' and sponsor = ? order by netid", X, sponsor);
	}

	public ResultSet getSponsoredidExpired(String sponsor) throws SQLException {
		return cursor(EXCEPTION_COLUMNS + LIVE + " and status = 'F' and sponsor = ? order by netid", X, sponsor);
	}

	/** owners the exception web application has already mailed */
	public ResultSet getExceptionsWebappMailed() throws SQLException {
		return cursor("select netid" + LIVE + " and webapp_mailed = 'Y' order by netid", X);
	}

	// ---- reading the lists

	public ResultSet getCleanupList() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, student, type, employee, retiree, hire_date,"
				+ " termination_date, date_of_death, emeritus, new_role, retired_faculty" + LIVE + " order by netid", E);
	}

	public ResultSet getStudentCleanupList() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, mail_routing, type" + LIVE + " order by netid", S);
	}

	public ResultSet getAffiliateCleanupList() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, student, type, out_group" + LIVE
				+ " order by netid", A);
	}

	public ResultSet getBulkMailList() throws SQLException {
		return netids(E, null);
	}

	public ResultSet getStudentBulkMailList() throws SQLException {
		return netids(S, null);
	}

	public ResultSet getAffiliateBulkMailList() throws SQLException {
		return netids(A, null);
	}

	public ResultSet getQueryCleanupDate() throws SQLException {
		return dates(E);
	}

	public ResultSet getStudentQueryCleanupDate() throws SQLException {
		return dates(S);
	}

	public ResultSet getExceptionCleanupDate() throws SQLException {
		return dates(X);
	}

	public ResultSet getAffiliateCleanupDate() throws SQLException {
		return dates(A);
	}

	/**
	 * the list's query date and clean-up date as TO_CHAR(d, 'MONTH DD, YYYY') gives them; lists
	 * stored without a clean-up date (employees, students) are cleaned up on the first business day
	 * of next month; no row while the list is empty
	 */
	private ResultSet dates(String list) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("QUERY_DATE", Types.VARCHAR, 30, 0);
		rs.addColumn("CLEANUP_DATE", Types.VARCHAR, 30, 0);
		Object query = value("select max(query_date)" + LIVE, list), cleanup = value("select max(cleanup_date)" + LIVE, list);
		if (query != null)
			rs.addRow(SqlFunctions.format(LocalDate.parse(query.toString(), DateTimeFormatter.BASIC_ISO_DATE)),
					cleanup != null ? cleanup : SqlFunctions.firstBusinessDayNextMonth());
		return rs;
	}

	public int getCandidateCount() throws SQLException {
		return count("select netid" + LIVE, E);
	}

	public int getStudentCandidateCount() throws SQLException {
		return count("select netid" + LIVE, S);
	}

	public int getAffiliateCandidateCount() throws SQLException {
		return count("select netid" + LIVE, A);
	}

	public ResultSet getCleanedupLastmonth() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, student, type, employee, retiree, hire_date,"
				+ " termination_date, date_of_death, emeritus, new_role, processed_dt, historical, excluded"
				+ " from deprov_cleanup where list_type = ? and processed_dt >= add_months(sysdate, -1) order by netid", E);
	}

	/** the students processed on the last day any were */
	public ResultSet getStudentsCleanedupLast() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, mail_routing, type, processed_dt"
				+ " from deprov_cleanup where list_type = ? and trunc(processed_dt) = (select trunc(max(processed_dt))"
				+ " from deprov_cleanup where list_type = 'S') order by netid", S);
	}

	public ResultSet getExcCleanedupLastmonth() throws SQLException {
		return cursor("select netid, emplid, sponsor, renewal_dt, alumni, student, primary_aff, employee, retiree,"
				+ " hire_date, termination_date, date_of_death, emeritus, processed_dt, historical, excluded"
				+ " from deprov_cleanup where list_type = ? and processed_dt >= add_months(sysdate, -1) order by netid", X);
	}

	// ---- what the candidates become

	public ResultSet getCandidatesToHide() throws SQLException {
		return netids(E, "new_role = 'unaffiliated'");
	}

	public ResultSet getStudentToHide() throws SQLException {
		return netids(S, ROLE_S + " = 'unaffiliated'");
	}

	public ResultSet getExceptionToHide() throws SQLException {
		return netids(X, ROLE_X + " = 'unaffiliated'");
	}

	public ResultSet getCandidatesToAlumni() throws SQLException {
		return netids(E, "new_role = 'alumni'");
	}

	public ResultSet getStudentToAlumni() throws SQLException {
		return netids(S, ROLE_S + " = 'alumni'");
	}

	public ResultSet getExceptionToAlumni() throws SQLException {
		return netids(X, ROLE_X + " = 'alumni'");
	}

	public ResultSet getCandidatesToFormPostdoc() throws SQLException {
		return netids(E, "new_role = 'former postdoc'");
	}

	public ResultSet getStudentToFormPostdoc() throws SQLException {
		return netids(S, ROLE_S + " = 'former postdoc'");
	}

	public ResultSet getExceptionToFormPostdoc() throws SQLException {
		return netids(X, ROLE_X + " = 'former postdoc'");
	}

	public ResultSet getCandidatesToStudent() throws SQLException {
		return netids(E, "new_role = 'student'");
	}

	public ResultSet getExceptionToStudent() throws SQLException {
		return netids(X, ROLE_X + " = 'student'");
	}

	public ResultSet getCandidatesToAffiliate() throws SQLException {
		return netids(E, "new_role = 'affiliate'");
	}

	public ResultSet getCandidatesToException() throws SQLException {
		return netids(E, "new_role = 'exception'");
	}

	public ResultSet getStudentToException() throws SQLException {
		return netids(S, ROLE_S + " = 'exception'");
	}

	public ResultSet getCandidatesRetired() throws SQLException {
		return netids(E, "new_role = 'retiree'");
	}

	/** employees who keep an employee, emeritus or retired-faculty role */
	public ResultSet getCandidatesLosingAffils() throws SQLException {
		return netids(E, "new_role = 'employee'");
	}

	private ResultSet netids(String list, String condition) throws SQLException {
		return cursor("select netid" + LIVE + (condition == null ? "" : " and " + condition) + " order by netid", list);
	}

	// ---- changes to single candidates

	public String excludeNetid(String netid) throws SQLException {
		return exclude(E, netid);
	}

	public String excludeStudentNetid(String netid) throws SQLException {
		return exclude(S, netid);
	}

	public String excludeExceptionNetid(String netid) throws SQLException {
		return exclude(X, netid);
	}

	public String excludeAffiliateNetid(String netid) throws SQLException {
		return exclude(A, netid);
	}

	private String exclude(String list, String netid) throws SQLException {
		return set(list, netid, "excluded = 'Y'");
	}

	public String updateSponsor(String netid, String sponsor, String renewalDt) throws SQLException {
		return set(E, netid, "sponsor = ?, renewal_dt = ?", sponsor, renewalDt);
	}

	public String updateStudentSponsor(String netid, String sponsor, String renewalDt) throws SQLException {
		return set(S, netid, "sponsor = ?, renewal_dt = ?", sponsor, renewalDt);
	}

	public String updateExceptionSponsor(String netid, String sponsor, String renewalDt, String mailrouting)
			throws SQLException {
		return set(X, netid, "sponsor = ?, renewal_dt = ?, mail_routing = ?", sponsor, renewalDt, mailrouting);
	}

	public String updateMailrouting(String netid, String mailrouting) throws SQLException {
		return set(E, netid, "mail_routing = ?", mailrouting);
	}

	public String updateStudentMailrouting(String netid, String mailrouting) throws SQLException {
		return set(S, netid, "mail_routing = ?", mailrouting);
	}

	public String updateAffiliateInfo(String netid, String sponsor, String renewalDt, String type) throws SQLException {
		return set(A, netid, "sponsor = ?, renewal_dt = ?, type = ?", sponsor, renewalDt, type);
	}

	private String set(String list, String netid, String assignments, Object... values) throws SQLException {
		Object[] args = new Object[values.length + 2];
		System.arraycopy(values, 0, args, 0, values.length);
		args[values.length] = list;
		args[values.length + 1] = netid;
		int n = update("update deprov_cleanup set " + assignments + " where list_type = ? and processed_dt is null"
				+ " and netid = ?", args);
		return n == 0 ? "NOT FOUND" : "OK";
	}

	public int markCleanupListFinal() throws SQLException {
		return markFinal(E);
	}

	public int markStudentCleanupFinal() throws SQLException {
		return markFinal(S);
	}

	public int markAffiliateCleanupFinal() throws SQLException {
		return markFinal(A);
	}

	private int markFinal(String list) throws SQLException {
		return update("update deprov_cleanup set status = 'F' where list_type = ? and processed_dt is null"
				+ " and excluded = 'N' and status = 'P'", list);
	}

	public int markCleanupProcessed(String netid) throws SQLException {
		return processed(E, netid);
	}

	public int markStudentCleanupProcessed(String netid) throws SQLException {
		return processed(S, netid);
	}

	public int markExceptionProcessed(String netid) throws SQLException {
		return processed(X, netid);
	}

	public int markAffiliateProcessed(String netid) throws SQLException {
		return processed(A, netid);
	}

	private int processed(String list, String netid) throws SQLException {
		return update("update deprov_cleanup set processed_dt = sysdate where list_type = ? and processed_dt is null"
				+ " and netid = ?", list, netid);
	}

	// ---- entitlements

	public ResultSet getCurrEntitlements(String netid) throws SQLException {
		return cursor("select netid, 'E', entitlement from prov_entitlements where netid = ? order by entitlement", netid);
	}

	/** the entitlements become those the NetID's affiliations grant, plus its extra ones in effect; opt-ins to
	 * entitlements no longer held go */
	public void recalculateEntitlements(String netid) throws SQLException {
		update("delete from prov_entitlements where netid = ?", netid);
		update("insert into prov_entitlements (netid, entitlement) select distinct ?, entitlement from"
				+ " (select e.entitlement from affiliation_entitlements e join prov_affiliations a"
				+ " on a.affiliation = e.affiliation where a.netid = ? union select x.entitlement from extra_entitlements x"
				+ " where x.netid = ? and nvl(x.effective_date, sysdate) <= sysdate"
				+ " and (x.expiration_date is null or x.expiration_date > sysdate))", netid, netid, netid);
		update("delete from prov_entitlements_optin o where netid = ? and entitlement not in"
				+ " (select entitlement from prov_entitlements e where e.netid = o.netid)", netid);
	}

	/** as recalculate_entitlements */
	public void recalculateEntitlementsFinal(String netid) throws SQLException {
		recalculateEntitlements(netid);
	}
}
