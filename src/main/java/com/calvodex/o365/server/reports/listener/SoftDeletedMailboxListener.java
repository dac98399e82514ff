/*
 * Marks Office 365 mailboxes as deleted in the O365Mailboxes table during a REST collection run.
 * run builds an authorized request and hands this listener to ExchangeRestAPICollector. Each
 * record passed to updateData adds its Guid to a shared buffer. Every 5000 GUIDs, and once more at
 * the end of run, updateDeletedMailbox flags the buffered mailboxes of this account as DELETED.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class SoftDeletedMailboxListener extends RestAPIListener {
    public SoftDeletedMailboxListener(){
        this.isMultiThreadCollection=true;
    }
    /**
     * Buffer of GUIDs waiting to be flagged. It is synchronized because collection is
     * multi-threaded, and updateData clears it each time it reaches 5000 entries.
     */
    List<String> softDeletedGUIDs = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void run() {
        MSRestAPIException me = null;
        try {
            initRestApi(this.reportProps);
            int currentGenerationType = reportProps.optInt("CURRENT_GENERATION_TYPE", 1);
            // Only generation type 2 collects. Any other value, including the default 1 when the
            // property is absent, goes straight to the finally block.
            if(currentGenerationType==2){
                // Polls until the job may resume. A job already marked with an error then ends
                // this run through the catch block, carrying the job's own message.
                while (!reportJob.canResume()) {
                    sleep(10000L);
                }

                if (reportJob.isHasError()) {
                    throw new Exception(reportJob.getMessage());
                }
                reportJob.setRunning(true);

                RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
                String token = restApi.getTokenClass().getToken(restApi.getEndpoint());

                dataHandler = new ExchangeRestAPIDataHandler(accountId, reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled);
                reportProps.put("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
                jsonTransformer = ReportHandler.getJSONTransformer(reportId);
                JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
                restApi.setHeader("Authorization", "Bearer " + token);
                restApi.updateURLPathByValue("{tenant}", accountsCache.getString("O365_ACCOUNT"));
                // A null filter means no filter is applied. Otherwise it goes into the body as a
                // Filter parameter when a payload exists, or into the $filter query parameter when
                // there is none.
                String timeFilter = ExchangeRestAPICollector.getTimeFilter(reportId, accountId, isForceFullSync(), restApi.getUrl().endsWith("/InvokeCommand"), "DesiredMailboxWorkloadsModified");
                if (timeFilter != null) {
                    JsonObject restApiPayload = restApi.getPayload();
                    if(restApiPayload.size()>0){
                        CommandHandler.addPayloadParameter(restApiPayload, "Filter", timeFilter);
                    }else{
                        restApi.getQueryMap().put("$filter", timeFilter);
                    }
                }
                this.jsonTransformer = restApi.getJsonTransformer();
                ExchangeRestAPICollector collector=new ExchangeRestAPICollector();
                reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + this.reportId + " ACCOUNT_ID " + accountId);
                collector.collectWithObjectIdFilter(restApi, this);
                // GUIDs still buffered below the 5000 threshold after collection are written here.
                if (softDeletedGUIDs.size() > 0){
                    updateDeletedMailbox();
                }
            }
        } catch (Exception ex) {
            reportLogger.log(Level.INFO,ex.getMessage(),ex);
            me = new MSRestAPIException(-1, ex.getMessage(), ex);
        } finally {
            // Runs after success, failure or skipped collection, so the report is completed, its
            // error text is stored (null on success) and it is removed from the running set in
            // each case.
            completeReport();
            setErrorMessage(generationId, me != null ? me.getError() : null);
            removeRunningReport();
            updateMETrack(reportId, reportJob);
        }
    }
    @Override
    public void updateData(JSONObject data){
        // The lock keeps the add, size check, flush and clear together, so two collector threads
        // cannot flush the same batch or lose a GUID added between the write and the clear.
        synchronized (this) {
            reportJob.increaseCount();
            softDeletedGUIDs.add(data.optString("Guid"));
            // Example: the 5000th record triggers one update with 5000 GUIDs in its IN list, then
            // the buffer empties and record 5001 starts the next batch. updateDeletedMailbox
            // catches its own errors, so the clear happens whether or not the write succeeded.
            if ( softDeletedGUIDs.size() >= 5000) {
                updateDeletedMailbox();
                softDeletedGUIDs.clear();
            }
        }
    }

    private void updateDeletedMailbox() {
        try {
            // Sets DELETED to true only on rows of this account whose GUID is in the buffer at
            // this moment.
            UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
            Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GUID"), softDeletedGUIDs.toArray(), QueryConstants.IN));
            updateQuery.setUpdateColumn("DELETED", Boolean.TRUE);
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "Exception while updating Deleted Mailbox to DB",e);
        }
    }
}
