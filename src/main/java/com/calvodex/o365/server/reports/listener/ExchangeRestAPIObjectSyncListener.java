/*
 * Runs one Exchange object sync report. It checks that the token holds any roles the report
 * requires, builds the data handler and an authorized request for the tenant, and waits until the
 * job may resume. On an incremental sync it adds a change-time filter, then passes the request to
 * ExchangeRestAPICollector, which splits it by object id and sends all results to this listener.
 * Any failure becomes an MSRestAPIException whose error is saved for the generation, and the
 * finally block completes and deregisters the report on both paths.
 */
package com.calvodex.o365.server.reports.listener;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ExchangeRestAPIObjectSyncListener extends RestAPIListener {

    public ExchangeRestAPIObjectSyncListener() {
        super();
        // ExchangeRestAPICollector calls back into this listener from up to six pool threads.
        isMultiThreadCollection = true;
    }

    @Override
    public void run() {

        MSRestAPIException me = null;
        try {
            initRestApi(reportProps);
            RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            // The check runs only when EXTENDED_PROPERTIES lists REQUIRED_M365_ROLES; a missing
            // role aborts with REQUIRED_ROLES_NOT_PRESENT, which becomes the saved error.
            if (reportProps.has("EXTENDED_PROPERTIES") && reportProps.getJSONObject("EXTENDED_PROPERTIES").has("REQUIRED_M365_ROLES")) {
                List<Object> requiredRoles = reportProps.getJSONObject("EXTENDED_PROPERTIES").getJSONArray("REQUIRED_M365_ROLES").toList();
                if (!RestAPIUtil.hasTokenContainRoles(token, requiredRoles, false)) {
                    throw new Exception("REQUIRED_ROLES_NOT_PRESENT");
                }
            }
            dataHandler = new ExchangeRestAPIDataHandler(accountId,(reportProps.has("RESULT_TABLE_INDEX_NAME")&& ProductHandler.isESEnabled));
            reportProps.put("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
            reportJob.setRunning(true);
            jsonTransformer = ReportHandler.getJSONTransformer(reportId);
            JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
            restApi.setHeader("Authorization", "Bearer " + token);
            restApi.updateURLPathByValue("{tenant}", accountsCache.getString("O365_ACCOUNT"));
            // Polls every ten seconds with no time limit, so a job that never becomes resumable
            // keeps this thread here.
            while (!reportJob.canResume()) {
                Thread.sleep(10000);
            }
            // The URL suffix decides whether the clause uses cmdlet or OData syntax.
            String timeFilter = ExchangeRestAPICollector.getTimeFilter(reportId, accountId, isForceFullSync(), restApi.getUrl().endsWith("/InvokeCommand"), "WhenChangedUTC");
            if (timeFilter != null) {
                JsonObject restApiPayload = restApi.getPayload();
                // A non-empty payload means a cmdlet request; otherwise the clause goes into
                // $filter, where the collector later ANDs the partition clause onto it.
                if (restApiPayload.size() > 0) {
                    CommandHandler.addPayloadParameter(restApiPayload, "Filter", timeFilter);
                } else {
                    restApi.getQueryMap().put("$filter", timeFilter);
                }
            }
            // Replaces the report-level transformer loaded earlier with the one attached to the
            // request.
            jsonTransformer = restApi.getJsonTransformer();

            ExchangeRestAPICollector collector = new ExchangeRestAPICollector();
            reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId);
            collector.collectWithObjectIdFilter(restApi, this);
        } catch (Exception h) {
            reportLogger.log(Level.INFO, h.getMessage(), h);
            // Status -1 marks a failure with no HTTP status; the error is saved in the finally
            // block.
            me = new MSRestAPIException(-1, h.getMessage(), h);
        } finally {
            completeReport();
            // On success the saved error is null.
            setErrorMessage(generationId, (me != null) ? me.getError() : null);
            removeRunningReport();
            updateMETrack(reportId, reportJob);
        }
    }

}
