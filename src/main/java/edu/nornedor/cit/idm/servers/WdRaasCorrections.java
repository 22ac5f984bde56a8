/*
 * Runs a Workday report over a date range and turns each report entry into one
 * WorkdayEventCorrectionInfo for each correction the entry lists. lookupCorrections builds the
 * date parameters and calls the report port. For each entry it takes the employee ID, and the
 * event WID and business process type through the parse helpers. It then picks an effective date
 * and copies these shared fields into a record per correction, along with that correction's joined
 * comments and timestamp. Entries whose status is rescinded are skipped, and ping times a lookup
 * over the current instant.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.util.DateFormatConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import report.workday.com.crint148q.BusinessProcessTypeObjectIDType;
import report.workday.com.crint148q.BusinessProcessTypeObjectType;
import report.workday.com.crint148q.CommentObjectType;
import report.workday.com.crint148q.CorrectionType;
import report.workday.com.crint148q.EventObjectIDType;
import report.workday.com.crint148q.EventObjectType;
import report.workday.com.crint148q.ReportEntryType;
import report.workday.com.crint148q.ReportParametersType;
import report.workday.com.crint148q.ReportPort;

public class WdRaasCorrections extends WdSoapWebService {
    // known statuses of events -- not exhaustive
    public static final String STATUS_RESCINDED = "Rescinded";
    /**
     * Statuses treated as expected; any other status, null included, is only logged at info level
     * and never filters an entry out.
     */
    private static final Set<String> statusesThatJerryKnowsAbout;
    static {
        String[] tmpArray = {"Successfully Completed"};
        statusesThatJerryKnowsAbout = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(tmpArray)));
    }

    public WdRaasCorrections() {
        setNamespace("urn:com.workday.report/CRINT148Q");
        setServiceName("ReportService");
        // 1,800,000 milliseconds is 30 minutes.
        setTimeoutInMillis(1800000);
    }

    /**
     * web service for getting the list of corrected business process events in the given date range.
     *
     * @param fromDate
     * @param toDate
     * @return list of WorkdayEventCorrectionInfo records, or empty list
     * @throws edu.nornedor.cit.idm.servers.WebServiceException
     */
    public List<WorkdayEventCorrectionInfo> lookupCorrections(Date fromDate, Date toDate) throws WebServiceException {
        // Returned empty when the report has no entries, or when every entry is rescinded or has
        // no corrections.
        List<WorkdayEventCorrectionInfo> corrections = new ArrayList<WorkdayEventCorrectionInfo>();

        // Both bounds are required; a null for either throws here, outside the try, before any
        // web-service call.
        if ((fromDate == null) || (toDate == null)) {
            throw new WebServiceException("Rescinded-on date (required field) was missing!");
        }

        try {
            ReportPort r = getPort(ReportPort.class);
            ReportParametersType params = new ReportParametersType();
            params.setFromDateTime(DateFormatConverter.toXmlGregorianCalendar(fromDate));
            params.setThroughDateTime(DateFormatConverter.toXmlGregorianCalendar(toDate));

            List<ReportEntryType> results = r.executeReport(params, null);

            for (ReportEntryType result : results) {
                //for each result/entry, we have general info like emplid and wid, and we
                //have a list of corrections.
                WorkdayEventCorrectionInfo correctionInfo;

                // Defaults to an empty string when the entry has no worker; it can still be null
                // if the worker carries no employee ID, which the check after each record reports.
                String emplid = "";
                if (result.getWorker() != null) {
                    emplid = result.getWorker().getEmployeeID();
                }
                String eventWid = parseEventWid(result.getBusinessProcessEvent());
                String bpType = parseBusinessProcessType(result.getBusinessProcessType());
                Date statusDateTime = DateFormatConverter.toDateTime(result.getStatusDateTimeStamp());


                // Calling equalsIgnoreCase on the constant means a null status fails this test
                // instead of throwing; a rescinded entry yields no records, whatever corrections
                // it holds.
                if (STATUS_RESCINDED.equalsIgnoreCase(result.getStatus())) {
                    // this is a record of a rescinded event, so don't do anything with it
                    // (but log it so i know it happened)
                    l.warn("we got a rescind (according to status) in the corrections web service! that's weird." +
                            " Additional info: wid:" + eventWid +
                            " emplid:" + emplid +
                            " bpType:" + bpType +
                            " statusDateTime:" + statusDateTime +
                            " status:" + result.getStatus());
                    continue;
                }

                // Only logs; the entry is still processed.
                if (!statusesThatJerryKnowsAbout.contains(result.getStatus())) {
                    // log any status we've never seen before
                    l.info("hitherto unseen event 'Status': " + result.getStatus());
                }

                // The effective date is chosen in priority order: the staffing process's effective
                // date, then a copy of the status timestamp, then the current time. For example,
                // an entry with no staffing process but a status timestamp gets that timestamp as
                // its effective date.
                Date effdt = null;
                if (result.getStaffingBusinessProcess() != null) {
                    effdt = DateFormatConverter.toDate(result.getStaffingBusinessProcess().getEffectiveDate());
                } else if (statusDateTime != null) {
                    // no staffing business process, so use statusDateTime as effdt
                    effdt = new Date(statusDateTime.getTime());
                    l.debug("null StaffingBusinessProcess in this event/result, so I cannot extract effective date for this correction - using statusDateTime instead."
                            + " Additional info: emplid:" + emplid + " bpType:" + bpType + " eventWid:" + eventWid + " statusDt:" + statusDateTime + " status:" + result.getStatus());
                } else {
                    // the caller still needs an effdt in order to proceed,
                    // so default to the current time.
                    effdt = new Date();
                    l.warn("null StaffingBusinessProcess and also null StatusDateTime in this event/result, so I cannot extract effective date for this correction. Defaulting to current time."
                            + " Additional info: emplid:" + emplid + " bpType:" + bpType + " eventWid:" + eventWid + " statusDt:" + statusDateTime + " status:" + result.getStatus());
                }


                List<CorrectionType> correctionsList = result.getCorrection();
                // An entry with no corrections is logged as an error and produces no record; the
                // loop moves on to the next entry.
                if ((correctionsList == null) || ((correctionsList.size() == 0))) {
                    // this is a serious anomaly.
                    l.error("Some kind of misparse - i expected this to be one or more corrections, but the list of corrections is null or zero-size!"
                            + " Additional info: emplid:" + emplid + " bpType:" + bpType + " eventWid:" + eventWid + " statusDt:" + statusDateTime + " status:" + result.getStatus());
                } else {
                    // normal data
                    for (CorrectionType corr : result.getCorrection()) {
                        //for each correction, package up the data
                        correctionInfo = new WorkdayEventCorrectionInfo();
                        correctionInfo.setEmplid(emplid);
                        correctionInfo.setBusinessProcessType(bpType);
                        correctionInfo.setEventWid(eventWid);
                        correctionInfo.setEffdt(effdt);
                        correctionInfo.setCorrectorComments(parseComments(corr));
                        correctionInfo.setDateTimeCompleted(DateFormatConverter.toDateTime(corr.getCorrectedDateTimeStamp()));
                        corrections.add(correctionInfo);

                        // The record is already added, so an empty or null emplid is reported but
                        // not filtered out.
                        if ((emplid == null) || emplid.isEmpty()) {
                            l.warn("correction event with empty emplid (i think this will cause an error): " + correctionInfo);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure inside the try, conversion and null-pointer errors included, is rethrown
            // as WebServiceException, and copying the stack trace makes the wrapper point at the
            // original failure.
            WebServiceException wse = new WebServiceException(e);
            wse.setStackTrace(e.getStackTrace());
            throw wse;
        }
        return corrections;
    }


    /**
     * Returns the value of the first non-null ID whose type equals WID, ignoring case. The result
     * is null if the event object is null (no warning) or if no ID matches (with a warning).
     */
    private String parseEventWid(EventObjectType o) {
        String targetType = "WID";
        String value = null;
        boolean found = false;
        if (o != null) {
            List<EventObjectIDType> ids = o.getID();

            // for all EventObjectIDs associated w/ this event, look for a record w/ Type== "WID"
            for (EventObjectIDType id : ids) {
                if ((id != null) && (id.getType().equalsIgnoreCase(targetType))) {
                    value = id.getValue();
                    found = true;
                    break;
                }
            }
            if (!found) {
                l.warn("Never found targetType [" + targetType + "] in list of Business Process Event IDs. Defaulting to null.");
            }
        }
        return value;
    }

    /**
     * Same first-match search as parseEventWid, keyed on Business_Process_Type.
     */
    private String parseBusinessProcessType(BusinessProcessTypeObjectType o) {
        String targetType = "Business_Process_Type";
        String value = null;
        boolean found = false;

        if (o != null) {
            List<BusinessProcessTypeObjectIDType> ids = o.getID();
            for (BusinessProcessTypeObjectIDType id : ids) {
                if ((id != null) && (id.getType().equalsIgnoreCase(targetType))) {
                    value = id.getValue();
                    found = true;
                    break;
                }
            }
            if (!found) {
                l.warn("Never found targetType [" + targetType + "] in list of Business Process Types. Defaulting to null.");
            }
        }
        return value;
    }

    /**
     * Joins every comment descriptor, each followed by a separator; for example, descriptors A and
     * B give "A; B; " with the trailing separator kept. A null correction or an empty comment list
     * gives an empty string.
     */
    private String parseComments(CorrectionType corr) {
        String allComments = "";
        if (corr != null) {
            List<CommentObjectType> comments = corr.getComments();

            //concatenate all comments into one big string.
            for (CommentObjectType comment : comments) {
                allComments += comment.getDescriptor() + "; ";
            }
        }
        return allComments;
    }

    /**
     * Times a full lookupCorrections with the current instant as both bounds and returns the
     * elapsed milliseconds. The results are discarded, and any failure propagates as
     * WebServiceException.
     */
    public int ping() throws WebServiceException {
        // ping by doing a date range lookup of today to today
        long start = System.currentTimeMillis();
        l.debug(getClass() + " ping ...");

        lookupCorrections(new Date(), new Date());

        long done = System.currentTimeMillis();
        long lElapsed = done - start;
        int iElapsed = (int) lElapsed;
        l.debug(getClass() + " ping : " + iElapsed + "ms");
        return iElapsed;
    }
}
