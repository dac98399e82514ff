/*
 * Produces the license report using up to three attempts in turn: a REST request, then a cmdlet
 * over the PowerShell session, then REST again. The last REST attempt is skipped for
 * SOON_TO_EXPIRE_LICENSE_USER. If the first attempt got as far as loading restApi, the third
 * reuses it as a basic-details request: the child request is dropped and two date columns are no
 * longer written. Each attempt rebuilds the data handler and updaters and clears errorMessage, so
 * the value saved in finally comes from the last attempt. Records arrive through processResponse,
 * which follows child requests for each record, and updateData, which applies childTransFormer
 * before the base handling.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseReportListener  extends AbstractListener {

    /**
     * Kept across attempts; a non-null value when executeRestApi starts is what marks the
     * basic-details attempt.
     */
    RestAPIRequest restApi;
    /**
     * Cleared by each init method, set by a failing attempt, and saved for the generation in
     * run()'s finally block.
     */
    JSONObject errorMessage = null;
    /**
     * Applied to each record in updateData; set from the report's transformer for the cmdlet
     * attempt, and from the child request's transformer for the basic-details attempt.
     */
    JSONTransformer childTransFormer = null;

    @Override
    public void run() {
        try {
            reportLogger.info("LicenseReportListener : 1 : Trying RestAPI with license subscription details.");
            try {
                executeRestApi();
            } catch (Exception e) {
                reportLogger.log(Level.FINEST, "LicenseReportListener : 1 : Failed." + e.getMessage());

                reportLogger.info("LicenseReportListener : 2 : Trying cmdlet with license subscription details.");
                try {
                    executeCmdlet();
                } catch (Exception e2) {
                    reportLogger.log(Level.FINEST, "LicenseReportListener : 2 : Failed." + e2.getMessage());

                    // For this object type the chain ends after the cmdlet attempt fails.
                    if (!"SOON_TO_EXPIRE_LICENSE_USER".equals(reportProps.optString("OBJECT_TYPE_DETAILS"))) {
                        reportLogger.info("LicenseReportListener : 3 : Trying RestAPI with basic license details.");
                        try {
                            executeRestApi();
                        } catch (Exception e3) {
                            reportLogger.log(Level.SEVERE, "LicenseReportListener : 3 : Failed." + e3.getMessage());
                        }
                    }
                }
            }
        } finally {
            completeReport();
            setErrorMessage(generationId, errorMessage);
            updateMETrack(reportId, reportJob);
            removeRunningReport();
        }
    }

    /**
     * Closes the updaters left by an earlier attempt before init builds new ones with Graph
     * attribute names.
     */
    public void initRestApi(JSONObject request) throws Exception {
        errorMessage = null;
        dataHandler = new RestAPIDataHandler(accountId,reportProps.has("RESULT_TABLE_INDEX_NAME")&&ProductHandler.isESEnabled);

        if (tables != null) {
            closeUpdaters();
        }

        // JSONObject.put returns the same object, so reportProps itself now carries this
        // ATTRIB_COLUMN_NAME until the next init call overwrites it.
        init(request.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME"));

        jsonTransformer = ReportHandler.getJSONTransformer(reportId);
    }

    public void initCmdlet(JSONObject request) {
        errorMessage = null;
        dataHandler = new DataHandler(accountId,(reportProps.has("RESULT_TABLE_INDEX_NAME")&&ProductHandler.isESEnabled));
        // Cleared so cmdlet output is not run through the REST transformer; executeCmdlet sets
        // childTransFormer instead.
        jsonTransformer = null;
        closeUpdaters();
        init(request.put("ATTRIB_COLUMN_NAME", "ATTRIB_NAME"));
    }

    public void executeCmdlet() throws Exception {

        // Without a session this attempt fails at once and run() moves to the next fallback.
        if (sessionInfo == null) {
            throw new Exception("No MSOnline module session.");
        }
        initCmdlet(reportProps);

        String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
        childTransFormer = ReportHandler.getJSONTransformer(reportId);
        reportLogger.log(Level.FINEST, "Cmdlet -> " + command);
        NativeException ne = new NativeException();
        // Results come back to this listener; errors are collected in ne and read right after the
        // call.
        PSNativeHandler.executeCommandAsync(command, CommandHandler.getColumns(reportId), sessionInfo, sessionType, ne, this);

        errorMessage = ne.getErrorMessage();

        if (errorMessage != null) {
            throw new Exception(errorMessage.toString());
        }
    }

    public void executeRestApi() throws Exception {

        MSRestAPIException me = null;
        // True only on an attempt after restApi was loaded; only then does a failure complete the
        // job with an error.
        Boolean isBasicDetailsAPI = restApi != null;
        try {
            initRestApi(reportProps);
            reportJob.setRunning(true);
            if (restApi == null) {
                restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            } else {
                // With the child request removed, processResponse stores each record directly
                // instead of issuing a follow-up call for it.
                childTransFormer = restApi.getChildRequest().getJsonTransformer();
                restApi.setChildRequest(null);
                // Stops NEXT_LIFECYCLE_DATE and DATE_CREATED from being written during the
                // basic-details attempt.
                for (int i = 0; i < tables.size(); i++) {
                    DBTable dbTable = tables.get(i);
                    List<DBTable.DBTableColumn> dbTableUpdatingColumns = dbTable.getUpdatingColumns();
                    Iterator<DBTable.DBTableColumn> itr = dbTableUpdatingColumns.iterator();
                    while (itr.hasNext()) {
                        String name = itr.next().getName();
                        if ("NEXT_LIFECYCLE_DATE".equals(name)) {
                          itr.remove();
                        } else if ("DATE_CREATED".equals(name)) {
                            itr.remove();
                        }
                    }
                }
            }

            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
            // For Graph requests the endpoint comes from the account's Azure environment, with a
            // trailing slash ensured, and replaces the public Graph host in the URL.
            if (restApi.getName().equalsIgnoreCase("GRAPH_API")) {
                final String endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).optString("GRAPH_ENDPOINT", null);
                restApi.setEndpoint(endpoint.endsWith("/") ? endpoint : (endpoint + "/"));
                String modUrl = restApi.getUrl().replace("https://graph.microsoft.com", restApi.getEndpoint());
                restApi.setUrl(modUrl);
            }
            try {
                restApi.setHeader("BEARER_TOKEN", restApi.getToken());
                MSRestAPIDataCollector.collectData(restApi, this, null);
            } catch (RestAPIException e) {
                me = new MSRestAPIException(e);
                reportLogger.log(Level.FINEST, "Status Code:{0} {1} {2}", new String[]{String.valueOf(me.getStatusCode()), me.getErrorMessage(), me.getMessage()});
            }
        } catch (IOException h) {
            reportLogger.log(Level.FINEST, h.getMessage(), h);
            me = new MSRestAPIException(-1, h.getMessage(), h);
            if (isBasicDetailsAPI) {
                reportJob.completeJobWithError(me.getCustomMessage(), true);
            }
        } catch (JSONException e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            reportLogger.log(Level.FINEST, "LicenseReportListener : " + e.getMessage());
            // As for an I/O error, the attempt fails so that run() tries the next fallback.
            me = new MSRestAPIException(-1, e.getMessage(), e);
            if (isBasicDetailsAPI) {
                reportJob.completeJobWithError(e.getMessage(), true);
            }
        }
        // run() sees only the thrown exception: a 403 becomes "Forbidden" and every other failure
        // "RestAPI Exception".
        if (me != null) {
            errorMessage = me.getError();
            if (me.getStatusCode() == 403) {
                throw new Exception("Forbidden");
            } else {
                throw new Exception("RestAPI Exception");
            }
        }
    }

    @Override
    public void executeTask(JSONObject prop) {
        try {
            reportProps = prop;
            accountId = prop.getLong("O365_ACCOUNT_ID");
            reportId = prop.getLong("REPORT_ID");
            if(prop.has("SESSION_INFO")){
                sessionInfo = (O365SessionHandler.SessionInfo) prop.get("SESSION_INFO");
            }
            if(prop.has("SESSION_TYPE")){
                sessionType = (O365SessionHandler.SessionType) prop.get("SESSION_TYPE");
            }
            isGraph = prop.getBoolean("IS_GRAPH");
            setName("RId : " + reportId + " :" + title + " SId :" + sessionInfo);
            reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId);
            start();
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void updateData(JSONObject data) {
        try {
            try {
                // A transformer failure is logged and the record still goes to the base handler.
                if (childTransFormer != null) {
                    childTransFormer.transformInOld(data);
                }
            } catch (Exception e) {
                reportLogger.log(Level.SEVERE, "", e);
            }
            super.updateData(data);
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            processResponse(request, previousResult, values.optJSONObject(i));
        }
    }

    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        final JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        Rule rule = request.getRule();
        if (rule != null && !rule.validate(currentResult)) {
            LOGGER.info("Rule validation failed : \n\tRule -> " + rule.toString() + "\n\tData -> " + currentResult);
        } else if (currentResult != null && !this.isStopped()) {
            if (request.getChildRequest() == null) {
                updateData(currentResult);
            }
            if (request.getChildRequest() != null) {
                // Each record works on its own clone of the child template, whose path and query
                // values are filled from that record.
                RestAPIRequest leadingRequest = request.getChildRequest().clone();
                if (leadingRequest.getJsonTransformer() != null) {
                    leadingRequest.getJsonTransformer().transformInOld(currentResult);
                }
                leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
                leadingRequest.updatePathValues(currentResult);
                leadingRequest.updateQueryMap(currentResult);
                // Passing currentResult as the previous result makes each child record merge with
                // its parent's fields when it comes back through this method.
                MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
            }
            return true;
        }
        return false;
    }

    @Override
    public void init(JSONObject r) {
        // Only a call on the running thread, as from run(), does full initialization; an earlier
        // call, such as from init before start(), only records the report title.
        if (getState() == Thread.State.RUNNABLE) {
            super.init(r);
        } else {
            title = r.optString("REPORT_NAME", null);
        }
    }
}
