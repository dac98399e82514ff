/*
 * Runs an audit-log report: it starts the report's audit profiles, waits for them to leave the
 * account's profile queue, then reads the query profile's output and stores each row through
 * updateData. The two email-activity titles are summarized one UTC day at a time, from the latest
 * stored summary date up to today. Every other title is read in a single pass. Errors from the
 * search-engine check, the profile start, the profiles or the data read are gathered into one
 * error object. That object decides whether processing runs at all, and is recorded against the
 * generation after completeReport.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.dataprocessor.DataProcessorUtil;
import com.calvodex.o365.server.dataprocessor.Processor;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsReportListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void run() {
        try {
            reportJob.setRunning(true);
            // auditProps is filled by startAuditProfiles and later supplies the started profile
            // IDs and any per-profile error messages.
            JSONArray profileIds = reportProps.getJSONArray("PROFILE_ID_LIST");
            ArrayList<JSONObject> auditProps = new ArrayList<JSONObject>();

            JSONObject error = new JSONObject();
            HashSet<Long> redirectedProfileIds=new HashSet<Long>();
            HashMap<Long, HashSet<Long>> profileQueue = null;
            boolean isProfilesRunning = true;

            // A non-null message from the search-engine check skips profile start entirely, and
            // becomes the report error at the else branch below.
            String esErrorMessage = ProductHandler.checkForESProcess();
            if (esErrorMessage == null) {
                // Retry the audit profiles until the cache has been loaded or the report is stopped
                while (!isStopInvoked) {
                    AuditHandler.startAuditProfiles(profileIds, accountId, auditProps, error);
                    // Only the cache-not-loaded error is retried. Any other error, or none, ends
                    // the loop and is kept in error.
                    if (!error.isEmpty() && error.has("NATIVE_ERROR_MESSAGE") && ((String) error.get("NATIVE_ERROR_MESSAGE")).equalsIgnoreCase("o365.report.cache_is_not_loaded_to_compute_report")) {
                        logger.log(Level.INFO,"Profile is interrupted by Cache,Waiting to complete the Cache collection");
                        sleep(10000);
                        logger.log(Level.INFO, "Going to execute the profiles after 10 sec");
                        // The message is removed before retrying so the next attempt starts with
                        // an empty error object and a successful run can pass the isEmpty checks
                        // that follow.
                        error.remove("NATIVE_ERROR_MESSAGE");
                    } else {
                        break;
                    }
                }
                for(JSONObject auditProp:auditProps) {
                    redirectedProfileIds.add(auditProp.getLong("PROFILE_ID"));
                }
            }else{
                // Putting the message here leaves error non-empty, so the wait loop and the data
                // read are skipped. completeReport and setErrorMessage still run.
                error.put("NATIVE_ERROR_MESSAGE", esErrorMessage);
            }


            // Wait while any of the started profiles is still queued for this account
            while (error.isEmpty() && isProfilesRunning && !isStopInvoked) {
                sleep(10000);
                profileQueue = com.calvodex.o365.server.profiles.listener.AbstractListener.getProfilesInQueue();
                for(int itr=0;itr<redirectedProfileIds.size();itr++){
                    if(profileQueue.containsKey(accountId)&&profileQueue.get(accountId).contains(redirectedProfileIds.toArray()[itr])){
                        isProfilesRunning=true;
                        break;
                    }
                    isProfilesRunning=false;
                }
            }

            // Only the first profile that reports a failure supplies the report error. Later ones
            // are ignored.
            for(JSONObject auditProp:auditProps) {
                if (auditProp.has("NATIVE_ERROR_MESSAGE")) {
                    error.put("NATIVE_ERROR_MESSAGE",auditProp.optString("NATIVE_ERROR_MESSAGE",null));
                    break;
                }
            }


            if (error.isEmpty()) {
                if (reportProps.has("QUERY_PROFILE_ID") && !isStopInvoked) {
                    // skipHashIDGeneration is true only for the USER_MAIL_ACTIVITY_SUMMARY object
                    // type. Other types leave it false.
                    skipHashIDGeneration = reportProps.getString("OBJECT_TYPE_DETAILS").equalsIgnoreCase("USER_MAIL_ACTIVITY_SUMMARY");
                    jsonTransformer = ReportHandler.getJSONTransformer(reportId);

                    // These two titles have per-day summary tables, so they are processed in daily
                    // batches over the period from getSummarizationPeriod. If that lookup throws,
                    // the outer catch takes over and completeReport and setErrorMessage are not
                    // reached.
                    if (title.equalsIgnoreCase("USER_EMAIL_ACTIVITY") || title.equalsIgnoreCase("USER_TO_USER_EMAIL_ACTIVITY")) {
                        JSONObject timePeriod = getSummarizationPeriod();
                        Long startTime = timePeriod.getLong("START_DATE");
                        Long endTime = timePeriod.getLong("END_DATE");
                        String batchKey = title + "_" + accountId + "_" + System.currentTimeMillis();
                        processData(batchKey, startTime, endTime, error);
                    } else {
                        JSONObject params = new JSONObject();
                        params.put("O365_ACCOUNT_ID", accountId);
                        params.put("USER_ID", reportProps.getLong("USER_ID"));
                        params.put("REPORT_ID", reportProps.getLong("REPORT_ID"));
                        CacheReader reader = null;
                        Processor processor = DataProcessorUtil.getProcessor(reportProps.getLong("QUERY_PROFILE_ID"), params, CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
                        try {
                            jsonTransformer = ReportHandler.getJSONTransformer(reportId);
                            // The processor runs the query profile into an indexed disk cache, and
                            // the reader walks that cache. A stop request ends the walk early,
                            // keeping the rows already stored.
                            reader = processor.processAndReturnData();
                            while (reader.hasNext() && !isStopInvoked) {
                                IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) reader.next();
                                updateData(valueMap.getAsJSON());
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Unexpected error :: " + e.getMessage(), e);
                            // When the exception has no message, a fixed message key is stored
                            // instead, so the error object is never left empty after a failure.
                            error.put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.reports.unexpected_error_while_processing_report");
                        } finally {
                            if (reader != null) {
                                try {
                                    // Closing the reader clears the disk cache. A failure while
                                    // closing is only logged, so it does not replace the error
                                    // recorded above.
                                    reader.clearAndClose();
                                } catch (Exception e) {
                                    logger.log(Level.INFO, e.getMessage(), e);
                                }
                            }
                        }
                    }
                }
            }
            completeReport();
            // A null argument marks the generation as having no error.
            setErrorMessage(generationId, error.isEmpty() ? null : error);
        } catch (Exception e) {
	    logger.log(Level.INFO,e.getMessage(), e);
        } finally {
            // These steps run even when an exception escaped above, so the session, the tracking
            // update and the running-report entry are handled on every exit.
            if(sessionInfo != null) {
                sessionInfo.releaseSession();
            }
            updateMETrack(reportId, reportJob);
            removeRunningReport();
            logger.log(Level.FINEST, "DEBUG_DP:: Returned to LogsReportListener : " + System.currentTimeMillis());
        }
    }

    /**
     * Runs the query profile once per day, with START_DATE and END_DATE set on the same params
     * object. Each batch spans 24 hours from its start. For example, if startTime is midnight
     * three days ago and endTime is midnight today, batches start at day −3, −2, −1 and 0, giving
     * four batches, because the loop condition uses <=.
     */
    private void processData(String batchKey, Long startTime, Long endTime, JSONObject error) throws Exception {
        JSONObject params = new JSONObject();
        params.put("O365_ACCOUNT_ID", accountId);
        params.put("USER_ID", reportProps.getLong("USER_ID"));
        params.put("REPORT_ID", reportProps.getLong("REPORT_ID"));
        Long DPStartTime = System.currentTimeMillis();

        Long perDay = 24*60*60*1000L;
        Long batchStartTime, batchEndTime;
        Long batchProcessStartTime, batchProcessEndTime;

        CommonConstants.logger.log(Level.INFO, "Going to summarize data for " + title + " from " + new Date(startTime) + " to " + new Date(endTime));
        // Summarize one day per batch until the end date or the first error
        batchStartTime = startTime;
        // The loop ends at the end date or after the first batch that records an error.
        // isStopInvoked is checked only while a batch is being read, so a stop ends the current
        // batch's read, not the day loop.
        while (batchStartTime <= endTime && !(error.has("NATIVE_ERROR_MESSAGE"))) {
            batchProcessStartTime = System.currentTimeMillis();
            batchEndTime = batchStartTime + perDay;
            CommonConstants.logger.log(Level.INFO, "Going to summarize data in batch for "+title+" by User from "+new Date(batchStartTime)+" to "+new Date(batchEndTime));
            params.put("START_DATE", batchStartTime);
            params.put("END_DATE", batchEndTime);
            Processor processor = DataProcessorUtil.getProcessor(reportProps.getLong("QUERY_PROFILE_ID"), params, CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
            CacheReader reader = null;
            try {
                reader = processor.processAndReturnData();
                while (reader.hasNext() && !isStopInvoked) {
                    IndexedDiskCacheObject valueMap = (IndexedDiskCacheObject) reader.next();
                    updateData(valueMap.getAsJSON());
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Unexpected error :: " + e.getMessage(), e);
                // Recording the error here ends the day loop at its next condition check. Days
                // already processed keep their stored rows.
                error.put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.reports.unexpected_error_while_processing_report");
            } finally {
                if (reader != null) {
                    try {
                        reader.clearAndClose();
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                }
            }
            batchProcessEndTime = System.currentTimeMillis();
            CommonConstants.logger.log(Level.INFO, "Time taken for summarizing data in batch for " + title + " from " + new Date(batchStartTime) + " to " + new Date(batchEndTime) + " is " + CommonUtil.getReadableTimeFormat((batchProcessEndTime - batchProcessStartTime)));
            batchStartTime += perDay;
        }
        Long DPEndTime = System.currentTimeMillis();
        CommonConstants.logger.log(Level.INFO, "Time taken for summarizing data in batch for " + title + " from " + new Date(startTime) + " to " + new Date(endTime) + " is " + CommonUtil.getReadableTimeFormat((DPEndTime - DPStartTime)));
    }

    /**
     * Finds the newest DATE stored for this account in the title's summary table. Any title other
     * than USER_EMAIL_ACTIVITY uses the user-to-user table. The period runs from that day up to
     * midnight UTC today, so the newest stored day is summarized again.
     */
    private JSONObject getSummarizationPeriod() throws Exception {
        JSONObject timePeriod = new JSONObject();
        try {
            String tableName = title.equalsIgnoreCase("USER_EMAIL_ACTIVITY") ? "O365UserEmailActivity" : "O365UserToUserEmailActivity";
            ReportQuery query = QueryUtil.getReportQuery(true);
            query.setBaseTable(tableName);
            query.setCriteria(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            DBColumn dbColumn = new DBColumn(Column.getColumn(tableName, "DATE"));
            dbColumn.setSortAsc(false);
            query.addSortColumn(dbColumn);

            // Only the latest summarized row is needed
            query.setRange(0, 1);
            QueryResult result = query.execute();
            Date latestDate;
            if (result.next()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Parsing in GMT gives midnight UTC of that day, the same boundary getDateBefore
                // produces, so the daily batches in processData line up on whole UTC days.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                latestDate = sdf.parse((String) result.getValue("DATE"));
            } else {
                int defaultStartDayBefore = 7;
                // With no stored rows, summarizing starts at midnight UTC seven days ago. For
                // example, seven batches before today plus today's batch, eight in total.
                latestDate = getDateBefore(defaultStartDayBefore);
                logger.log(Level.INFO, "getSummarizationPeriod : No rows found in " + tableName +". Setting default start date before "+defaultStartDayBefore+"days.");
            }

            Long startDate = latestDate.getTime();
            Long endDate = getDateBefore(0).getTime();

            timePeriod.put("START_DATE", startDate);
            timePeriod.put("END_DATE", endDate);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching summarization time period for " + title, e);
            // The exception is logged here and rethrown to run, whose outer catch handles it.
            throw e;
        }
        return timePeriod;
    }

    /**
     * Returns midnight UTC of the day that lies before days in the past. Zero or a negative value
     * gives midnight UTC today, because the subtraction is skipped. For example, 7 gives midnight
     * UTC seven days ago.
     */
    public static Date getDateBefore(int before) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(before > 0) {
            cal.add(Calendar.DATE, -before);
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

}
