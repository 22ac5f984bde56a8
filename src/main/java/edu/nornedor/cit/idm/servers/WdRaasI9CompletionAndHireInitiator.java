package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.I9CompletionAndHireInitiatorInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;
import edu.nornedor.cit.idm.util.Stopwatch;

import java.util.Date;
import java.util.List;

import report.workday.com.crint148w_final.ReportEntryType;
import report.workday.com.crint148w_final.ReportParametersType;
import report.workday.com.crint148w_final.ReportPort;
import report.workday.com.crint148w_final.WorkerType;

/**
 * Client for the per-employee report of I9 completion and hire initiator.
 */
public class WdRaasI9CompletionAndHireInitiator extends WdSoapWebService {

	public WdRaasI9CompletionAndHireInitiator() {
		setNamespace("urn:com.workday.report/CRINT148W_Final");
		setServiceName("ReportService");
		// 30000 ms is 30 seconds, for a single-employee lookup.
		setTimeoutInMillis(30000);
	}

	/**
	 * Merges all entries for the emplid. Throws NotFoundException when there are none, and
	 * WebServiceException when the usable entries disagree on the I9 flag or none is usable.
	 */
	public I9CompletionAndHireInitiatorInfo lookupI9CompletedForEmplid(String emplid) throws NotFoundException, WebServiceException {
		try {
			ReportPort r = getPort(ReportPort.class);

			ReportParametersType params = new ReportParametersType();
			params.setEmployeeID(emplid);

			// set default values in case we have truly awful results
			boolean i9IsOk = false;
			Date mostRecentI9WasDoneOn = null;
			String mostRecentHireInitiatorNetid = null;
			Date mostRecentHireInitiatorDate = null;
			
			List<ReportEntryType> results = r.executeReport(params, null);
			// An empty result means "not found". That exception is rethrown unwrapped by the first
			// catch below.
			if (results == null || results.size() == 0) {
				// no results.  hm...
				l.warn(emplid + " - no results for this emplid in the workday I9 web service."
						+ " Interpreting that to mean the record doesn't exist.");
				throw new NotFoundException("Emplid not found in workday I9 web service: " + emplid);
			}

			if (results.size() > 1) {
				// more than one result.  hm...
				l.warn(emplid + " - more than one (" + results.size() + ") results found for this emplid."
						+ " Expected exactly one result."
						+ " I guess we will proceed as long as there are no conflicting answers.");
				// I guess examine each record...
			}


			/// examine each record
			// unwrap all results.
			// (or throw error now, or later, depending on consistency of results).
			boolean weGotOne = false;
			
			// Entries with no worker or a null blank flag are skipped. They neither count as
			// usable nor can they cause a conflict.
			for (ReportEntryType parse : results) {
				WorkerType thisWorker = parse.getWorker();
				if (thisWorker == null) {
					// no worker data.  hm...
					l.warn(emplid + " - null received when expected WorkerType");
					continue;
				}
				Boolean i9Blank = thisWorker.isI9IsBlank();
				if (i9Blank == null) {
					// null value.  hm...
					l.warn(emplid + " - null received when we expected true or false.");
					continue;
				}
				//else:
				boolean newAnswer = !i9Blank;
				// Every usable entry must match the first usable answer; a single disagreement
				// aborts the whole lookup.
				if (weGotOne) {
					// uh oh. multiple results, and this is not the first.
					// this had better agree with earlier values...
					if (newAnswer != i9IsOk) {
						l.error(emplid + " - expected exactly one response, but we got more than one."
								+ " Previous response was " + i9IsOk + "; new response differs: " + newAnswer
								+ " -- aborting!");
						throw new WebServiceException("Received multiple simultaneous contradictory answers from Workday I9 web service for emplid: " + emplid);
					} else {
						// they agree. great!
						l.debug(emplid + " - expected exactly one response, but we got more than one."
								+ " Responses agree though, so we are proceeding with this warning.");
					}
				}

				// now deal with actual data here, now that we know it is at least parseable,
				i9IsOk = newAnswer;
				
				// check to see if I9 was done more recently than any previous I9. always use the most recent date.
				Date i9WasDoneOn = DateFormatConverter.toDateTime(thisWorker.getElectronicI9EmployeeSignatureDate());
				// The signature date and the hire date are each the maximum across entries, chosen
				// independently, so the two can come from different entries. A null date never
				// replaces a value.
				if (i9WasDoneOn != null && (mostRecentI9WasDoneOn == null || mostRecentI9WasDoneOn.before(i9WasDoneOn))) {
					mostRecentI9WasDoneOn = i9WasDoneOn;
				}
				
				// check to see if the Hire that created this worker was the most recent hire.
				// we only care about hire initiators.
				String thisHireInitiator = parse.getInitiatorNetID();
				Date thisHireDate = DateFormatConverter.toDateTime(parse.getEffectiveDate()); // this might be null.
				// Strict before(): on equal hire dates the earlier entry wins. The initiator netid
				// kept with the date may itself be null.
				if ((thisHireDate != null) && (mostRecentHireInitiatorDate == null || mostRecentHireInitiatorDate.before(thisHireDate))) {
					l.debug(emplid + " found more recent hire initiator (" + thisHireInitiator + ":" + thisHireDate + "); replacing previous most recent (" + mostRecentHireInitiatorNetid + ":" + mostRecentHireInitiatorDate + ")...");
					mostRecentHireInitiatorNetid = thisHireInitiator;
					mostRecentHireInitiatorDate = thisHireDate;
				}

				weGotOne = true;
			}

			if (!weGotOne) {
				// none of the results had a usable answer
				l.error(emplid + " - received "  + results.size() + " answer(s) from Workday I9 web service, but none of them were true or false? aborting...");
				throw new WebServiceException("Received unintelligible response from Workday I9 web service for emplid: " + emplid);
			}


			// return our chosen settings for this set of answers
			I9CompletionAndHireInitiatorInfo answer = new I9CompletionAndHireInitiatorInfo();

			answer.setCompleted(i9IsOk);
			answer.setEmplid(emplid);
			answer.setCompletionDate(mostRecentI9WasDoneOn);
			answer.setHireEffectiveDate(mostRecentHireInitiatorDate);
			answer.setHireInitiatorNetid(mostRecentHireInitiatorNetid);

			return answer;
		}
		catch (NotFoundException nfe) {
			throw nfe;
		}
		catch (Exception e) {
			WebServiceException wse = new  WebServiceException(e);
			wse.setStackTrace(e.getStackTrace());
			throw wse;
		}
	}

	public int ping() throws WebServiceException, NotFoundException {
		Stopwatch timer = new Stopwatch();
		timer.tic();

		// Uses a fixed emplid. A NotFoundException propagates if that record is absent from the
		// report.
		lookupI9CompletedForEmplid("1026737");

		int elapsed = timer.toc();
		return elapsed;
	}
}
