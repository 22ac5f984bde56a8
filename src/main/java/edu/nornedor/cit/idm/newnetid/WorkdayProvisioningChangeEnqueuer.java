/*
 * Pulls worker data changes, emplid changes, rescinds and corrections from Workday for a date
 * range into in-memory lists, then writes them to the changes database. The expected order is
 * construction (which builds both clients), then loadChangesFromWorkdayByDateRange or the list
 * setters, then process(). process() turns each change into a WDChange, lets tryToAddChange map
 * the database result code to enqueued, skipped, retried or failed, and applies rescinds and
 * corrections only after every change has been tried. The counters are reset on each process()
 * call, while the set of unseen business process types is never cleared and keeps growing on the
 * same instance.
 */
package edu.nornedor.cit.idm.newnetid;

import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.data.WorkerDataChangeInfo;
import edu.nornedor.cit.idm.datastore.ChangesDB;
import edu.nornedor.cit.idm.servers.UnrecognizedBPTypeException;
import edu.nornedor.cit.idm.servers.Workday;
import edu.nornedor.cit.idm.util.Config;
import edu.nornedor.cit.idm.util.Result;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkdayProvisioningChangeEnqueuer
{

	/**
	 * Emplid changes from lookupEmplidChanges are given this type before they are queued alongside
	 * ordinary business process changes.
	 */
	public static final String EMPLID_CHANGE_FAUX_BUSINESS_TYPE = "IdM EmplID Change";
	
	private Workday workday = null;
	private ChangesDB changesDb = null;
	private String idmAppCode = "";
	
	private Stopwatch timer = new Stopwatch();
	
	private List<WorkerDataChangeInfo> changesToEnqueue = new ArrayList<WorkerDataChangeInfo>();
	private List<WorkdayEventRescindInfo> rescindsToProcess = new ArrayList<WorkdayEventRescindInfo>();
	private List<WorkdayEventCorrectionInfo> correctionsToProcess = new ArrayList<WorkdayEventCorrectionInfo>();
	/**
	 * Holds every type for which addChange returned code 20015, gathered across all process()
	 * calls on this instance.
	 */
	private Set<String> hithertoUnseenBusinessProcessTypes = new HashSet<String>();
	
	private int numEnqueued = 0;
	/**
	 * Counts every change looked at, including those skipped for a malformed emplid, so it equals
	 * the size of the change list at the end of a successful run.
	 */
	private int numAttempts = 0;
	private int numSkipped = 0;
	private int numRescinds = 0;
	private int numCorrections = 0;

	private final Log l = LogFactory.getLog(getClass());

	public WorkdayProvisioningChangeEnqueuer(Config c) throws Exception
	{
		setProperties(c.getProperties());
	}
	
	public WorkdayProvisioningChangeEnqueuer(Properties p) throws Exception
	{
		setProperties(p);
	}
	
	/**
	 * Builds a new database client and a new Workday client from the same properties. idmAppCode
	 * is read from the database and is later passed to addChange and stamped as the create app of
	 * every change.
	 */
	public void setProperties(Properties p)
	throws Exception
	{
		changesDb = new ChangesDB();
		changesDb.setProperties(p);
		workday = new Workday(p);
		idmAppCode = changesDb.getApplicationCode();
	}
	
	public ChangesDB getChangesDb()
	{
		return changesDb;
	}
	
	public Workday getWorkday()
	{
		return workday;
	}
	
	public int getNumEnqueued() 
	{
		return numEnqueued;
	}
	
	public int getNumAttempts()
	{
		return numAttempts;
	}
	
	public int getNumSkipped()
	{
		return numSkipped;
	}
	
	public int getNumRescinds()
	{
		return numRescinds;
	}
	
	public int getNumCorrections()
	{
		return numCorrections;
	}
	
	public Set<String> getHithertoUnseenBusinessProcessTypes()
	{
		return hithertoUnseenBusinessProcessTypes;
	}
	
	public void setChangesToProcess(List<WorkerDataChangeInfo> changes)
	{
		changesToEnqueue = changes;
	}
	
	public List<WorkerDataChangeInfo> getChangesToProcess()
	{
		return changesToEnqueue;
	}
	
	public void setRescindsToProcess(List<WorkdayEventRescindInfo> rescinds)
	{
		rescindsToProcess = rescinds;
	}
	
	public List<WorkdayEventRescindInfo> getRescindsToProcess()
	{
		return rescindsToProcess;
	}
	
	public void setCorrectionsToProcess(List<WorkdayEventCorrectionInfo> corrections)
	{
		correctionsToProcess = corrections;
	}
	
	public List<WorkdayEventCorrectionInfo> getCorrectionsToProcess()
	{
		return correctionsToProcess;
	}
	
	// query Workday, adding what we find to the interally-managed lists of changes, rescinds, and corrections
	public void loadChangesFromWorkdayByDateRange(Date fromDate, Date toDate)
	throws Exception
	{
		// One timestamp is shared by all emplid changes in this load and serves as both their
		// effdt and their completion time.
		Date lookupDate = new Date();

		timer.tic();
		List<WorkerDataChangeInfo> emplidChanges = workday.lookupEmplidChanges(fromDate, toDate);
		l.info("Found emplid changes in ("+fromDate+","+toDate+") in "+timer.toc()+" ms: "+emplidChanges.size());
		
		for (WorkerDataChangeInfo emplidChange : emplidChanges)
		{
			emplidChange.setEffdt(lookupDate); // pick a realistic effdt
			emplidChange.setBusinessProcessType(EMPLID_CHANGE_FAUX_BUSINESS_TYPE);
			emplidChange.setBusinessProcessReason("");
			emplidChange.setBusinessProcessReasonCategory("");
			emplidChange.setDateTimeCompleted(lookupDate); // we need a realistic date_time_completed
			// Changes are appended, so calling this method twice adds to the list of changes
			// already loaded.
			changesToEnqueue.add(emplidChange);
		}

		timer.tic();
		List<WorkerDataChangeInfo> bpChanges = workday.lookupWorkerDataChanges(fromDate, toDate);
		l.info("Found worker data changes in ("+fromDate+","+toDate+") in "+timer.toc()+" ms: "+bpChanges.size());
		changesToEnqueue.addAll(bpChanges);
		
		timer.tic();
		// Unlike the change list, the rescind and correction lists are replaced, not extended.
		// Rescinds are looked up by fromDate alone.
		rescindsToProcess = workday.lookupRescinds(fromDate);
		l.info("Found rescinds on ("+fromDate+") in "+timer.toc()+" ms: "+rescindsToProcess.size());

		timer.tic();
		correctionsToProcess = workday.lookupCorrections(fromDate, toDate);
		l.info("Found corrections in ("+fromDate+","+toDate+") in "+timer.toc()+" ms: "+correctionsToProcess.size());
	}
		
	// process begins where loadChangesfromWorkdayByDateRange left off
	public void process()
	throws Exception
	{
		WDChange idmChange;
		// Used as the create date of every change in this run and in the start and finish log
		// lines.
		Date startTime = new Date();
		numEnqueued = 0;
		numAttempts = 0;
		numSkipped = 0;
		numRescinds = 0;
		numCorrections = 0;
		
		l.info("begin enqueueing "+changesToEnqueue.size()+" changes at "+startTime);
		try
		{
			// The connection is opened once for the whole run and is closed in the finally block,
			// whether the run succeeds or fails.
			persistentConnect();
			changesDb.ping();
			
			for (WorkerDataChangeInfo wdChange : changesToEnqueue)
			{
				numAttempts++;
				
				String emplid = wdChange.getEmplid();
				// A change whose emplid is not exactly seven digits is counted as skipped and
				// never reaches the database; for example, "123456" and "12345678" are both
				// skipped.
				if (isObviouslyNotAnEmplid(emplid))
				{
					l.info("skipping malformed emplid ["+emplid+"]");
					numSkipped++;
					continue;
				}
				
				idmChange = new WDChange();
				idmChange.setEmplID(wdChange.getEmplid());
				String bpType = wdChange.getBusinessProcessType();
				idmChange.setBusinessProcessType(bpType);
				// Terminations and ended additional jobs get their effdt moved forward one day;
				// every other type keeps the Workday value.
				Date effdt = figureRealEffdtFor(bpType,wdChange.getEffdt());
				idmChange.setEffdt(effdt);
				idmChange.setBusinessProcessReason(wdChange.getBusinessProcessReason());
				idmChange.setWorkdayEventWid(wdChange.getEventWid());
				idmChange.setBusinessProcessReasonCategory(wdChange.getBusinessProcessReasonCategory());
				idmChange.setDateCompleted(wdChange.getDateTimeCompleted());
				idmChange.setSource("W");
				idmChange.setCreateApp(idmAppCode);
				idmChange.setCreateDate(startTime);
								
				try
				{
					tryToAddChange(idmChange,idmAppCode);
				}
				catch (UnrecognizedBPTypeException e)
				{
					// The new type is recorded and added to the database, and then the same change
					// is tried once more. If that second try throws, the exception leaves the loop
					// and ends the whole run.
					hithertoUnseenBusinessProcessTypes.add(idmChange.getBusinessProcessType());
					l.warn("Hitherto unseen business process type detected: "+idmChange.getBusinessProcessType());
					changesDb.addNewBusinessProcessType(idmChange.getBusinessProcessType()); // add to db to prevent flagging it the next time we see it
					tryToAddChange(idmChange,idmAppCode);
				}
			}	

			// apply rescind and corrections
			for (WorkdayEventRescindInfo rescind : rescindsToProcess)
			{
				// Runs only after every change in the list has been tried; a failure here also
				// ends the run, with the counters showing how far it got.
				l.info("apply rescind: "+rescind);
				changesDb.applyWorkdayRescind(rescind);
				numRescinds++;
			}
			
			for (WorkdayEventCorrectionInfo correction : correctionsToProcess)
			{
				l.info("apply correction: "+correction);
				changesDb.applyWorkdayCorrection(correction);
				numCorrections++;
			}
			
			Date finishTime = new Date();
			l.info("finished enqueueing "+changesToEnqueue.size()+" changes at "+finishTime);
			l.info("  num attempts: "+numAttempts);
			l.info("  num enqueued: "+numEnqueued);
			l.info("  num skipped: "+numSkipped);
			l.info("  num rescinds: "+numRescinds);
			l.info("  num corrections: "+numCorrections);
			// The new-type summary reports the whole accumulated set, which may include types
			// found in earlier runs on this instance.
			if (hithertoUnseenBusinessProcessTypes.size() > 0)
			{
				l.info("  num new business process types: "+hithertoUnseenBusinessProcessTypes.size());
				String newTypes = hithertoUnseenBusinessProcessTypes.size()+": ";
				for (String newType : hithertoUnseenBusinessProcessTypes)
					newTypes += " "+newType+" ";
				l.warn(" ** New business process types detected! ** "+newTypes);
			}
		}
		catch (Exception e)
		{
			l.error("unhandled exception: "+e);
			// Logged and rethrown so the caller sees the failure, and the connection is still
			// closed by the finally block.
			throw e;
		}
		finally
		{
			persistentClose();
		}
	}

	// for both terminations and "End Additional Jobs", Workday seems to use the _last day worked_ as the effective date.
	// That's not the date we want to use.  We want the date the job _ends_ -- which is one day later.  
	// Therefore, we should add one day to the actual effective date before enqueueing it for IdM processing.
	public static Date figureRealEffdtFor(String bpType, Date effdt)
	{
		// A null type or a null date returns effdt unchanged. Otherwise the two matching types get
		// 86,400,000 ms added (1000*60*60*24, which fits in an int), so an effdt at midnight on
		// one day becomes midnight on the next.
		if (effdt != null && bpType != null)
			if (bpType.equals("Terminate Employee") || bpType.equals("End Additional Job"))
				effdt = new Date(effdt.getTime()+(1000*60*60*24));

		return effdt;
	}
	
	// throw exception if there's a problem enqueing this change.
	// Skip changes IdM doesn't need to process and duplicate changes.
	public void tryToAddChange(WDChange idmChange, String idmAppCode)
	throws UnrecognizedBPTypeException,Exception
	{
		try
		{
			// Code 0 counts as enqueued. 20015 is raised as UnrecognizedBPTypeException so that
			// process() can register the type and retry. Codes 20016 and 20030 count as skipped.
			// Any other code becomes a plain Exception that ends the run.
			Result result = changesDb.addChange(idmChange, idmAppCode);
			switch (result.getErrLevel())
			{
			case 0: // success
				l.info("Successfully enqueued change ["+idmChange+"]");
				numEnqueued++;
				break;
				
			case 20015: // unknown business process
				throw new UnrecognizedBPTypeException(result.toString());
			
			case 20016: // business process not processed by IdM
				l.info("Skipping change (type IdM doesn't need to process) ["+idmChange+"]");
				numSkipped++;
				break;
				
			case 20030: // duplicate change
				l.info("Skipping change (already have an identical change in the queue) ["+idmChange+"]");
				numSkipped++;
				break;
				
			default:
				throw new Exception("addChange() returned result: "+result);
			}
		}
		catch (Exception e)
		{
			// The UnrecognizedBPTypeException thrown inside the try also passes through here: it
			// is logged and rethrown as is, so the caller's catch for that type still matches.
			l.info("Failed to enqueue workday change ["+idmChange+"]: "+e);
			throw e;
		}
	}

	public void persistentConnect()
	throws Exception
	{
		changesDb.persistentConnect();
	}
	
	public void persistentClose()
	{
		// Close failures are only logged as a warning, so the finally block in process() never
		// replaces the exception that ended the run.
		try
		{
			changesDb.persistentClose();
		}
		catch (Exception e)
		{
			l.warn("While persistentClose()ing wdChanges: "+e);
		}
	}
	
	public int ping()
	throws Exception
	{
		return changesDb.ping();
	}
	
	private final boolean isObviouslyNotAnEmplid(String emplid)
	{
		// The pattern must match the whole string: exactly seven ASCII digits and nothing else.
		return !emplid.matches("^[0-9]{7}$");
	}
	
}
