/*
 * Loads the special-case job-code table into a map keyed by job code and hands it to Job as a
 * time-limited cache. lastLoadedMs and cacheLifetimeMs are static, so all loaders share one load
 * time and one lifetime. Either lazy entry point reloads only when Job has no map yet or the last
 * load is older than the lifetime.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.Job;
import edu.nornedor.cit.idm.data.SpecialCaseJobInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpecialCaseJobTableLoader {

	private IdMgtDBConnection db = null;

    protected final Log l = LogFactory.getLog(getClass());


	private static long lastLoadedMs = 0;
	// default: 8hr cache time
	private static long cacheLifetimeMs = 1000*60*60*8;

	public SpecialCaseJobTableLoader(IdMgtDBConnection db) {
		this.setIdMgtDBConnection(db);
	}

	public void setIdMgtDBConnection(IdMgtDBConnection db) {
		this.db = db;
	}

	public Map<String, SpecialCaseJobInfo> lookupSpecialCaseJobs() throws Exception {

		Map<String,SpecialCaseJobInfo> map = new HashMap<String,SpecialCaseJobInfo>();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			this.db.connect();
			// Keys are the trimmed job codes. If two rows trim to the same code, the later row
			// replaces the earlier one.
			ps = db.getConnection().prepareStatement("select jobcode , hide_in_directory , idm_ignores , dont_send_hire_notifications , treat_as_affil from prov_jobcode_special_cases");
			rs = ps.executeQuery();
			while (rs.next()){
				String jobCode = DatabaseConnection.noNullAndTrim(rs.getString(1));
				boolean hideInDirectory = DatabaseConnection.ynToBoolean(rs.getString(2));
				boolean idmIgnores= DatabaseConnection.ynToBoolean(rs.getString(3));
				boolean dontSendHireNotifications = DatabaseConnection.ynToBoolean(rs.getString(4));
				String grantsAffiliation = DatabaseConnection.noNullAndTrim(rs.getString(5));
				SpecialCaseJobInfo info = new SpecialCaseJobInfo(jobCode, hideInDirectory, idmIgnores, dontSendHireNotifications, grantsAffiliation);
				map.put(jobCode, info);
			}
			// Fewer than two rows counts as a failed load. Because the exception is thrown here,
			// Job's existing map and lastLoadedMs stay as they were.
			if (map.size()<2) { throw new Exception("failed to initialize specialCaseJobs from db. table empty?"); }
		}
		finally {
			db.closeAllForQuery(ps, rs);
		}


		return map;

	}

	public void lazyInitializeSpecialCaseJobCodes() throws Exception {
		long now = (new java.util.Date()).getTime();
		// lastLoadedMs starts at 0, so the first call always loads. After that, a load happens
		// only when Job's map is null or more than cacheLifetimeMs has passed.
		if (Job.getSpecialCaseJobs()==null || now-lastLoadedMs > cacheLifetimeMs) {
			l.info("loading special-case job table...");
			Map<String, SpecialCaseJobInfo> map = this.lookupSpecialCaseJobs();
			Job.setSpecialCaseJobs(map);
			lastLoadedMs = now;
		}
		return;
	}

	public static void lazyInitializeSpecialCaseJobCodesFromIdMgtDBConnection(IdMgtDBConnection idm) throws Exception {
		long now = (new java.util.Date()).getTime();
		// This repeats the check before building a loader, so no object is created when the cache
		// is still fresh.
		if (Job.getSpecialCaseJobs()==null || now-lastLoadedMs > cacheLifetimeMs) {
			SpecialCaseJobTableLoader me = new SpecialCaseJobTableLoader(idm);
			me.lazyInitializeSpecialCaseJobCodes();
		}
		return;
	}

	/**
	 * The field is static, so calling this on any loader changes the lifetime for all of them.
	 */
	public void setCacheLifetimeMs(long newMs) {
		cacheLifetimeMs = newMs;
	}

	public long getCacheLifetimeMs() {
		return cacheLifetimeMs;
	}

}
