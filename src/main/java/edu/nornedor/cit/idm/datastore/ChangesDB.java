/*
 * Reads and writes provisioning change records in an Oracle database, mostly through stored
 * functions in the cu_provisioning_changes package. Each such function returns a ref cursor: reads
 * map its rows by column position into ProvisioningChange or WDChange lists, and writes take the
 * first or last row's error level and message into a Result. The tryTo wrappers turn those error
 * levels into outcomes. A zero level does nothing, codes on the ignore list are only logged, 20000
 * counts as not found, and anything else is thrown. The rescind and correction handlers build on
 * these wrappers, so a rescind that finds no row can queue a fresh change for the next day. Every
 * database method connects first and closes its statement and cursor in a finally block.
 */
package edu.nornedor.cit.idm.datastore;

import edu.nornedor.cit.idm.data.ProvisioningChange;
import edu.nornedor.cit.idm.data.WDChange;
import edu.nornedor.cit.idm.data.WorkdayEventCorrectionInfo;
import edu.nornedor.cit.idm.data.WorkdayEventRescindInfo;
import edu.nornedor.cit.idm.newnetid.WorkdayProvisioningChangeEnqueuer;
import edu.nornedor.cit.idm.servers.NotFoundException;
import edu.nornedor.cit.idm.servers.UnrecognizedBPTypeException;
import edu.nornedor.cit.idm.util.Result;

import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChangesDB extends IdMgtDBConnection
{
    public ChangesDB()
    {
        super();
        // Set from the runtime class, so a subclass's log messages carry the subclass name; every
        // method's log prefix starts with it.
        programName = this.getClass().getSimpleName();
    }

    public ChangesDB(final String applicationCode)
    {
        super(applicationCode);
        programName = this.getClass().getSimpleName();
    }

    // return codes from the cu_provisioning_changes.* sql stored procs that are probably safe to ignore
    public static final int sqlReturnCodesItsProbablySafeToIgnore[] = new int[]{
            20012,
            20016,
            20030,
    };
    /**
     * Linear scan of the list above; any code not listed, including 0, returns false, so callers
     * test for 0 before calling this.
     */
    public static final boolean isItProbablySafeToIgnoreThisSqlReturnCode(final int code) {
        for(int compareTo : sqlReturnCodesItsProbablySafeToIgnore)
            if(code == compareTo)
                return true;
        return false;
    }

    /**
     * Not on the ignore list, so tryToAddChange(WDChange) reaches its own branch and throws
     * UnrecognizedBPTypeException instead of a plain Exception.
     */
    public static final int unrecognizedBpCode = 20015;

    /**
     * Returns every row of the get_changes cursor as a ProvisioningChange; an empty cursor gives
     * an empty list, never null.
     */
    public ArrayList<ProvisioningChange> getChanges() throws SQLException, Exception
    {
        final String method = programName + ".getChanges: ";

        final ArrayList<ProvisioningChange> ret = new ArrayList<ProvisioningChange>();
        final String spCall = "begin ? := cu_provisioning_changes.get_changes; end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            // Must run before prepareCall, which uses the inherited connection field.
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            // Slot 1 is the function's return value, an Oracle ref cursor, read back with
            // getObject after execute.
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                final ProvisioningChange change = new ProvisioningChange();
                // Columns are read by position, so this order must match the select list of the
                // stored function's cursor.
                change.setChangeKey(resultSet.getLong(1));
                change.setEmplID(resultSet.getString(2));
                change.setEffdt(toJavaUtilDate(resultSet.getDate(3)));
                change.setSource(resultSet.getString(4));
                change.setCreateApp(resultSet.getString(5));
                change.setCreateDate(toJavaUtilDate(resultSet.getDate(6)));
                change.setProvisioningAction(resultSet.getString(7));
                change.setNetID(resultSet.getString(8));
                ret.add(change);
            }
        } catch( final SQLException sqle ) {
            // SQLException must be caught before Exception; it is logged at debug only and
            // rethrown unchanged so callers can inspect the error code.
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace an exception already in flight
            // or discard the list being returned.
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Same flow as getChanges, but the cursor has twelve columns, adding the business process
     * type, reason, reason category and completion date.
     */
    public ArrayList<WDChange> getWDChanges() throws SQLException, Exception
    {
        final String method = programName + ".getWDChanges: ";

        final ArrayList<WDChange> ret = new ArrayList<WDChange>();
        final String spCall = "begin ? := cu_provisioning_changes.get_wd_changes; end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                final WDChange change = new WDChange();
                change.setChangeKey(resultSet.getLong(1));
                change.setEmplID(resultSet.getString(2));
                change.setEffdt(toJavaUtilDate(resultSet.getDate(3)));
                change.setBusinessProcessType(resultSet.getString(4));
                change.setBusinessProcessReason(resultSet.getString(5));
                change.setBusinessProcessReasonCategory(resultSet.getString(6));
                change.setDateCompleted(toJavaUtilDate(resultSet.getDate(7)));
                change.setSource(resultSet.getString(8));
                change.setCreateApp(resultSet.getString(9));
                change.setCreateDate(toJavaUtilDate(resultSet.getDate(10)));
                change.setProvisioningAction(resultSet.getString(11));
                change.setNetID(resultSet.getString(12));
                ret.add(change);
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Passes effdt to the stored function as a java.sql.Date. A null effdt raises
     * NullPointerException at getTime inside the try, which the generic catch logs and rethrows.
     */
    public ArrayList<ProvisioningChange> getChanges(final Date effdt) throws SQLException, Exception
    {
        final String method = programName + ".getChanges: ";

        final ArrayList<ProvisioningChange> ret = new ArrayList<ProvisioningChange>();
        final String spCall = "begin ? := cu_provisioning_changes.get_changes(?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setDate(2, new java.sql.Date(effdt.getTime()));

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                final ProvisioningChange change = new ProvisioningChange();
                change.setChangeKey(resultSet.getLong(1));
                change.setEmplID(resultSet.getString(2));
                change.setEffdt(toJavaUtilDate(resultSet.getDate(3)));
                change.setSource(resultSet.getString(4));
                change.setCreateApp(resultSet.getString(5));
                change.setCreateDate(toJavaUtilDate(resultSet.getDate(6)));
                change.setProvisioningAction(resultSet.getString(7));
                change.setNetID(resultSet.getString(8));
                ret.add(change);
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Date-filtered version of getWDChanges. The twelve-column mapping below must stay in step
     * with the no-argument version.
     */
    public ArrayList<WDChange> getWDChanges(final Date effdt) throws SQLException, Exception
    {
        final String method = programName + ".getWDChanges(effdt): ";

        final ArrayList<WDChange> ret = new ArrayList<WDChange>();
        final String spCall = "begin ? := cu_provisioning_changes.get_wd_changes(?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setDate(2, new java.sql.Date(effdt.getTime()));

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                final WDChange change = new WDChange();
                change.setChangeKey(resultSet.getLong(1));
                change.setEmplID(resultSet.getString(2));
                change.setEffdt(toJavaUtilDate(resultSet.getDate(3)));
                change.setBusinessProcessType(resultSet.getString(4));
                change.setBusinessProcessReason(resultSet.getString(5));
                change.setBusinessProcessReasonCategory(resultSet.getString(6));
                change.setDateCompleted(toJavaUtilDate(resultSet.getDate(7)));
                change.setSource(resultSet.getString(8));
                change.setCreateApp(resultSet.getString(9));
                change.setCreateDate(toJavaUtilDate(resultSet.getDate(10)));
                change.setProvisioningAction(resultSet.getString(11));
                change.setNetID(resultSet.getString(12));
                ret.add(change);
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Marks one change processed by its key. Only the first cursor row is read, and if the cursor
     * is empty the Result stays as constructed.
     */
    public Result setChangeProcessed(final ProvisioningChange change, final String application) throws SQLException, Exception
    {
        final Result ret = new Result();
        final String method = programName + ".setChangeProcessed: ";
        final String spCall = "begin ? := cu_provisioning_changes.set_change_processed(?,?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setLong(2, change.getChangeKey());
            callableStatement.setString(3, application);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            if( resultSet.next() )
            {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Marks all changes for an emplid processed. Unlike setChangeProcessed, this loops over every
     * row, so the last row's level and message win.
     */
    public Result setChangesProcessed(final String emplid, final String application) throws SQLException, Exception
    {
        final Result ret = new Result();
        final String method = programName + ".setChangesProcessed("+emplid+","+application+"): ";
        final String spCall = "begin ? := cu_provisioning_changes.set_changes_processed(?,?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, emplid);
            callableStatement.setString(3, application);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Same as setChangesProcessed but keyed by netID through set_changes_proc_netid; again the
     * last cursor row wins.
     */
    public Result setChangesProcessedForNetid(final String netID, final String application) throws SQLException, Exception
    {
        final Result ret = new Result();
        final String method = programName + ".setChangesProcessedNetID("+netID+","+application+"): ";
        final String spCall = "begin ? := cu_provisioning_changes.set_changes_proc_netid(?,?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, netID);
            callableStatement.setString(3, application);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            while( resultSet.next() )
            {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Level 0 does nothing and 20000 is only logged at info. The else pairs with the inner if, so
     * any other nonzero level throws. The ignore list is not consulted here.
     */
    public void tryToSetChangesProcessedForEmplid(final String emplid, final String application) throws Exception
    {
        final Result ret = setChangesProcessed(emplid, application);
        final int errorCode = ret.getErrLevel();
        if(errorCode != 0)
            if(errorCode == 20000)
                logger.info("while trying to mark changes processed for "+emplid+": "+ret);
            else
                throw new Exception("failed to mark changed process: "+ret);
    }
    /**
     * Uses the connection's own application code as the marking application.
     */
    public void tryToSetChangesProcessedForEmplid(final String emplid) throws Exception
        { tryToSetChangesProcessedForEmplid(emplid, getApplicationCode()); }
    /**
     * Same outcome rules as the emplid version: 0 silent, 20000 logged, anything else thrown.
     */
    public void tryToSetChangesProcessedForNetid(final String netid, final String application) throws Exception
    {
        final Result ret = setChangesProcessedForNetid(netid, application);
        final int errorCode = ret.getErrLevel();
        if(errorCode != 0)
            if(errorCode == 20000)
                logger.info("while trying to mark changes processed for "+netid+": "+ret);
            else
                throw new Exception("failed to mark changed process: "+ret);
    }
    public void tryToSetChangesProcessedForNetid(final String netid) throws Exception
        { tryToSetChangesProcessedForNetid(netid, getApplicationCode()); }

    /**
     * Picks the stored function from which identifier is present. A non-empty emplID always wins;
     * for example, emplID "" and netID "ab12" calls add_change_netid with "ab12". Both empty
     * throws before connecting, and a null emplID fails at length() outside the try, so it is not
     * logged.
     */
    public Result addChange(final ProvisioningChange change, final String application) throws SQLException, Exception
    {
        final Result ret = new Result();
        final String method = programName + ".addChange: ";
        String spCall = null;

        boolean useEmplID = true;
        if(change.getEmplID().length() > 0)
        {
            spCall = "begin ? := cu_provisioning_changes.add_change(?,?,?,?); end;";
            useEmplID = true;
        }
        else if(change.getNetID().length() > 0)
        {
            spCall = "begin ? := cu_provisioning_changes.add_change_netid(?,?,?,?); end;";
            useEmplID = false;
        }
        else
            throw new Exception("Change record has neither EmplID nor NetID");

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            Date effectiveDate = change.getEffdt();
            // A change with no effdt is recorded as effective now.
            if(effectiveDate == null) effectiveDate = new Date();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            // Slot 2 carries whichever identifier chose the stored function above, so the two must
            // stay in step.
            callableStatement.setString(2, (useEmplID) ? change.getEmplID() : change.getNetID());
            callableStatement.setDate(3, new java.sql.Date(effectiveDate.getTime()));
            callableStatement.setString(4, change.getSource());
            callableStatement.setString(5, application);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            // Only the first result row is used.
            if( resultSet.next() )
            {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Turns the Result into an outcome. For example, level 16 on the list such as 20016 is only
     * logged at info, while 20015 throws a plain Exception here because this overload does not map
     * it.
     */
    public void tryToAddChange(final ProvisioningChange change, final String application) throws Exception
    {
        final Result res = addChange(change, application);
        final int errorCode = res.getErrLevel();
        if(errorCode != 0) {
            if(!isItProbablySafeToIgnoreThisSqlReturnCode(errorCode)) {
                logger.error("unrecognized sql error code while trying add WDChange [" + change + "]: " + res);
                throw new Exception("Failed to add change: " + res.getErrLevel() + " - " + res.getMessage());
            } else {
                logger.info("sql says this while trying add WDChange [" + change + "]: " + res);
            }
        }
    }
    /**
     * Uses the connection's application code.
     */
    public void tryToAddChange(final ProvisioningChange change) throws Exception
        { tryToAddChange(change, getApplicationCode()); }

    /**
     * Binds nine inputs in the order the stored function expects; reordering these setters
     * silently stores values in the wrong columns.
     */
    public Result addChange(final WDChange change, final String application) throws SQLException, Exception
    {
        final Result ret = new Result();
        final String method = programName + ".addChange: ";
        final String spCall = "begin ? := cu_provisioning_changes.add_change(?,?,?,?,?,?,?,?,?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            final Date completedDate = change.getDateCompleted();
            Date effectiveDate = change.getEffdt();
            if(effectiveDate == null) effectiveDate = completedDate; // fall back to the completion date when no effdt was supplied

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, change.getEmplID());
            // effectiveDate may still be null here if both effdt and completion date are null;
            // toJavaSqlDate receives whatever is left.
            callableStatement.setDate(3, toJavaSqlDate(effectiveDate));
            callableStatement.setString(4, change.getBusinessProcessType());
            callableStatement.setString(5, change.getWorkdayEventWid());
            callableStatement.setString(6, change.getBusinessProcessReason());
            callableStatement.setString(7, change.getBusinessProcessReasonCategory());
            callableStatement.setDate(8, toJavaSqlDate(completedDate));
            callableStatement.setString(9, change.getSource());
            callableStatement.setString(10, application);

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            if( resultSet.next() )
            {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
        } catch( final SQLException sqle ) {
            logger.debug(method+"SQLException with error code "+sqle.getErrorCode(), sqle);
            throw sqle;
        } catch( final Exception e ) {
            logger.error(method+"Exception reading values from database", e);
            throw e;
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
        return ret;
    }

    /**
     * Level 0 does nothing and listed codes are logged. 20015 becomes UnrecognizedBPTypeException
     * so callers can catch it separately; any other code is logged at error and thrown as
     * Exception.
     */
    public void tryToAddChange(final WDChange change, final String application) throws Exception
    {
        final Result res = addChange(change, application);
        final int errorCode = res.getErrLevel();
        if(errorCode != 0) {
            if(!isItProbablySafeToIgnoreThisSqlReturnCode(errorCode)) {
                if(errorCode == unrecognizedBpCode)
                    throw new UnrecognizedBPTypeException("Failed to add change: " + res.getErrLevel() + " - " + res.getMessage());
                else {
                    logger.error("unrecognized sql error code while trying add WDChange [" + change + "]: " + res);
                    throw new Exception("Failed to add change: " + res.getErrLevel() + " - " + res.getMessage());
                }
            } else {
                logger.info("sql says this while trying add WDChange [" + change + "]: " + res);
            }
        }
    }
    public void tryToAddChange(final WDChange change) throws Exception
        { tryToAddChange(change, getApplicationCode()); }

    /**
     * Swallows only UnrecognizedBPTypeException; every other failure from tryToAddChange still
     * propagates. Always uses the connection's application code.
     */
    public void tryToAddChangeIgnoreUnknownBPTypes(final WDChange change) throws Exception
    {
        try
            { tryToAddChange(change, getApplicationCode()); }
        catch( final UnrecognizedBPTypeException e)
            { logger.info("unrecognized BP type, but that is OK since we don't want it anyway: "+e); }
    }

    /**
     * A rescind that finds nothing to remove queues a plain change for the employee, effective
     * tomorrow midnight. This happens only when the emplid is exactly seven digits: "1234567"
     * qualifies, "123456" or "12345678" do not. Exceptions other than NotFoundException propagate
     * untouched.
     */
    public void applyWorkdayRescind(final WorkdayEventRescindInfo rescind) throws Exception {
        try {
            rescindChangeByWid(rescind.getEventWid());
        } catch(NotFoundException nfe) {
            logger.info("while rescinding change ["+rescind+"], the change being rescinded wasn't in our db: "+nfe);
            final String emplid = rescind.getEmplid();
            if(emplid != null && !emplid.isEmpty() && emplid.matches("^[0-9]{7}$")) {
                // Only emplID and effdt are set, so addChange takes the add_change branch keyed by
                // emplid.
                final ProvisioningChange recyncMeTomorrow = new ProvisioningChange();
                recyncMeTomorrow.setEmplID(emplid);
                recyncMeTomorrow.setEffdt(makeTomorrowAtMidnight());
                tryToAddChange(recyncMeTomorrow);
            }
        }
    }

    /**
     * Truncates the current local time to midnight, then adds one day. Calendar rolls over month
     * and year, so Jan 31 15:20 becomes Feb 1 00:00. Truncating first keeps the result exactly at
     * midnight.
     */
    private java.util.Date makeTomorrowAtMidnight() {
        final Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Copies the correction's fields into a new WDChange with source "W", which later replaces the
     * rescinded row.
     */
    public void applyWorkdayCorrection(final WorkdayEventCorrectionInfo correction) throws Exception {
        final WDChange changeWithNewestEffdt = new WDChange();
        changeWithNewestEffdt.setBusinessProcessType(correction.getBusinessProcessType());
        changeWithNewestEffdt.setEmplID(correction.getEmplid());
        changeWithNewestEffdt.setDateCompleted(correction.getDateTimeCompleted());
        changeWithNewestEffdt.setEffdt(correction.getEffdt());
        changeWithNewestEffdt.setWorkdayEventWid(correction.getEventWid());
        changeWithNewestEffdt.setSource("W");

        // rescind the corrected change, then add the corrected data as a new change
        try {
            // rescindChangeByWid also throws NotFoundException for a null or empty wid, so a
            // correction without a wid still goes on to add the new data.
            rescindChangeByWid(correction.getEventWid());
        } catch(final NotFoundException nfe) {
            logger.warn("while processing correction ["+correction+"], the change being corrected wasn't in our db: "+nfe);
        }

        // The trimmed value only decides whether to add; the change itself keeps the emplID as
        // copied from the correction.
        final String emplid = noNullAndTrim(changeWithNewestEffdt.getEmplID());
        if(!emplid.isEmpty()) {
            // The stored effdt is whatever figureRealEffdtFor returns for this business process
            // type and effdt, replacing the correction's own value.
            final Date maybeAdjustedEffdt = WorkdayProvisioningChangeEnqueuer.figureRealEffdtFor(
                    changeWithNewestEffdt.getBusinessProcessType(), changeWithNewestEffdt.getEffdt());
            changeWithNewestEffdt.setEffdt(maybeAdjustedEffdt);
            // An unrecognized business process type is logged and dropped here rather than failing
            // the correction.
            tryToAddChangeIgnoreUnknownBPTypes(changeWithNewestEffdt);
        }
    }

    /**
     * Marks the change with this event wid as rescinded. Has no catch blocks, so SQLExceptions
     * propagate without logging, but the finally still closes resources.
     */
    public void rescindChangeByWid(final String wid) throws NotFoundException, Exception {
        // A missing wid is reported as not found without touching the database, so callers handle
        // it the same way as an absent row.
        if(wid == null || wid.isEmpty()) {
            logger.warn("i was asked to rescind by wid, but wid is missing or null: "+wid);
            throw new NotFoundException("cannot rescind null wid");
        }
        final String spCall = "begin ? := cu_provisioning_changes.rescind_change_by_wid(?,?); end;";

        CallableStatement callableStatement = null;
        ResultSet resultSet = null;
        try {
            persistentConnect();

            callableStatement = connection.prepareCall(spCall);
            callableStatement.registerOutParameter(1, OracleTypes.CURSOR);
            callableStatement.setString(2, wid);
            callableStatement.setString(3, getApplicationCode());

            callableStatement.execute();
            resultSet = (ResultSet)callableStatement.getObject(1);
            final Result ret = new Result();
            // Every row overwrites the Result, so the last row's level decides the outcome below.
            while(resultSet.next()) {
                ret.setErrLevel(resultSet.getInt(1));
                ret.setMessage(resultSet.getString(2));
            }
            int errorCode = ret.getErrLevel();
            if(errorCode != 0) {
                // 20000 is the only code turned into NotFoundException, which is what
                // applyWorkdayRescind and applyWorkdayCorrection catch.
                if(errorCode == 20000)
                    throw new NotFoundException(ret.getMessage());
                else if(isItProbablySafeToIgnoreThisSqlReturnCode(errorCode)) {
                    logger.info("sql says this while trying to mark a workday change as rescinded by wid["+wid+"] (this is ok): "+ret);
                } else {
                    logger.error("unrecognized sql error code while trying to mark a workday change as rescinded by wid["+wid+"]"+ret);
                    throw new Exception("error rescinding: "+ret.getMessage());
                }
            }
        } finally {
            try { closeAllForQuery(callableStatement, resultSet); } catch( final Exception ignored ) {}
        }
    }

    /**
     * Inserts one business process type flagged 'Y' in idmgmt_uses, with effdt taken from the
     * database clock by SYSDATE.
     */
    public void addNewBusinessProcessType(final String newBusinessType) throws Exception {

        PreparedStatement ps = null;

        logger.info("adding newly detected business process type: "+newBusinessType);

        try {


            // Uses connect rather than persistentConnect, and releases with closeAllForWrite
            // instead of closeAllForQuery.
            connect();
            final String sSql = " insert into netidmgr.wd_business_process_types"+
                                " ( business_process_type, idmgmt_uses, effdt )"+
                                " values ( ?, 'Y', SYSDATE ) ";
            // The type is bound as a parameter rather than concatenated into the SQL text.
            ps = connection.prepareStatement(sSql);
            ps.setString(1, newBusinessType);
            ps.executeUpdate();
        } finally { closeAllForWrite(ps); }
    }
}
