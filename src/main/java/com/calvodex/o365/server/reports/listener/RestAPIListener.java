/*
 * Runs a report whose data comes from a REST API. run prepares the request through
 * getPreProcessedRequest, which calls initRestApi; that in turn calls init and executeTask to set
 * the account, report, license flag and data handler. run then waits until the job may resume and
 * hands the request to processRequest, which issues one or more collectData calls with this
 * listener as the callback. The collector calls processResponse for each returned record: the
 * record is merged with its parent result, checked against the request's rule, stored through
 * updateData, and used to fill in and send any child request. Failures are turned into the job's
 * error and the generation's error message before the running report is removed.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.rules.Rule;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIListener extends AbstractListener implements RestAPILifeCycleListener {

    public RestAPIListener() {
    }

    @Override
    public Thread.State getReportStatus() {
        return this.getState();
    }

    @Override
    public void setProps(JSONObject prop) {
        reportProps = prop;
    }

    @Override
    public void executeTask(JSONObject prop) {
        try {
            reportProps = prop;
            setPostDBUpdation();
            accountId = prop.getLong("O365_ACCOUNT_ID");
            reportId = prop.getLong("REPORT_ID");
            sessionType = O365SessionHandler.SessionType.RESTAPI;
            isGraph = prop.getBoolean("IS_GRAPH");
            setName("RId : " + reportId + " :" + title + " SId :" + sessionInfo);
            // The unlimited-license flag needs both an unlimited user license count (-1) and the
            // account's LICENSE_MANAGED parameter reading "false". When the parameter is missing
            // it defaults to "false".
            isUnlimitedLicenseApplicable = LicenseHandler.getUserLicenseCount() == -1 && ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false").equals("false");
            // The data handler targets the search-engine index only when the report has a result
            // index name and the search engine is enabled.
            dataHandler = new RestAPIDataHandler(accountId, prop.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled);
        } catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private RestAPIRequest getPreProcessedRequest() throws Exception {
        // This is set before initRestApi so that init, which receives this same reportProps
        // object, sees the Graph attribute column name.
        reportProps.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME");
        initRestApi(reportProps);
        reportJob.setRunning(true);
        List<String> baseTables = ReportHandler.baseTableList.get(accountId);
        // Waits in 5-second steps while the account's base-table list holds this report's base
        // table. Per the log message, duplicate handling of that table must finish before
        // collection starts.
        while (baseTables != null && baseTables.contains(baseTableName.toLowerCase())) {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                reportLogger.log(Level.FINE, "Exception in RestAPIListener :: run() -> while waiting for duplicate handling operation to be completed :: ", e);
            }
        }
        jsonTransformer = ReportHandler.getJSONTransformer(reportId);
        RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
        String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
        reportProps.put("AZURE_ENVIRONMENT", env);
        // Point Graph requests at the endpoint of the account's Azure environment
        if(restApi.getName().equalsIgnoreCase("GRAPH_API")) {
            // The Graph endpoint comes from the account's Azure environment, and a trailing slash
            // is added if missing. The request URL's public Graph host is then replaced with this
            // endpoint.
            String endpoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).optString("GRAPH_ENDPOINT", null);
            if(!endpoint.endsWith("/"))
                endpoint += "/";
            restApi.setEndpoint(endpoint);
            String modUrl = restApi.getUrl().replace("https://graph.microsoft.com", restApi.getEndpoint());
            String objectType = reportProps.optString("OBJECT_TYPE");
            // For the China cloud, MS_GRAPH_REPORT requests switch from the v1.0 path to beta.
            if("AzureChinaCloud".equalsIgnoreCase(env) && "MS_GRAPH_REPORT".equalsIgnoreCase(objectType))
                modUrl = modUrl.replace("v1.0", "beta");
            restApi.setUrl(modUrl);
        }
        return restApi;
    }

    @Override
    public void run() {

        MSRestAPIException me = null;
        try {
            try {
                reportLogger.log(Level.INFO, "Using Rest API");
                RestAPIRequest restApi = getPreProcessedRequest();
                // Polls every 10 seconds until the job allows resuming. An error already set on
                // the job is then raised and handled by the generic catch below.
                while (!reportJob.canResume()) {
                    sleep(10000);
                }
                if (reportJob.isHasError()) {
                    throw new Exception(reportJob.getMessage());
                }
                reportLogger.log(Level.INFO, "Collecting data for report-" + title + " REPORT_ID:" + reportId + " ACCOUNT_ID " + accountId);
                try {
                    restApi.setHeader("BEARER_TOKEN", restApi.getToken());
                    processRequest(restApi);
                } catch (RestAPIException e) {
                    // An API error is kept in me for the generation's error message, but it does
                    // not set the job error. The IO and data-access branches set both.
                    me = new MSRestAPIException(e);
                    reportLogger.log(Level.INFO, "Status Code:{0} {1} {2}", new String[]{String.valueOf(me.getStatusCode()), me.getErrorMessage(), me.getMessage()});
                }
            } catch (IOException h) {
                reportLogger.log(Level.INFO, h.getMessage(), h);
                me = new MSRestAPIException(-1, h.getMessage(), h);
                reportJob.setError(me.getCustomMessage(), true);
            } catch (DataAccessException d) {
                reportLogger.log(Level.INFO, d.getMessage(), d);
                me = new MSRestAPIException(-1, d.getMessage(), d);
                reportJob.setError(me.getCustomMessage(), true);
            } catch (Exception e) {
                reportLogger.log(Level.INFO, e.getMessage(), e);
                reportJob.setError(e.getMessage(), true);
            }
            completeReport();
            // Generic exceptions set only the job error. me stays null, so the generation's error
            // message is cleared.
            if (me != null) {
                setErrorMessage(generationId, me.getError());
            } else {
                setErrorMessage(generationId, null);
            }
        } finally {
            updateMETrack(reportId, reportJob);
            removeRunningReport();
        }
    }


    void processRequest(RestAPIRequest restApi) throws Exception {
        // A date_value URL is sent once per day, from 10 days ago down to 2 days ago, which makes
        // nine requests. Each day is formatted as a UTC yyyy-MM-dd date from the current time. A
        // stop is checked before each request, and there is a 10-second pause after each one.
        if(restApi.getUrl().contains("date_value")) {
            // One request per day, from 10 days ago up to 2 days ago
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Long millis = System.currentTimeMillis();
            for(long i = 10; i >= 2 && !isStopped(); i -= 1) {
                Date today = new Date(millis - (i * 24L * 60L * 60L * 1000L));
                restApi.setPathValue("{date_value}", formatter.format(today));
                MSRestAPIDataCollector.collectData(restApi, this, null);
                Thread.sleep(10000);
            }
        }
        else if(restApi.getUrl().contains("period_value")) {
            // The loop runs from index 3 down to 0, so periods are requested in the order D180,
            // D90, D30, D7, with a 5-second pause after each.
            String[] d = new String[] {"D7", "D30", "D90", "D180"};
            for(int i = 3; i >= 0 && !isStopped(); i--) {
                restApi.setPathValue("{period_value}", d[i]);
                MSRestAPIDataCollector.collectData(restApi, this, null);
                Thread.sleep(5000);
            }
        }
        else {
            MSRestAPIDataCollector.collectData(restApi, this, null);
        }
    }

    /**
     * The setters run before init, and executeTask then reassigns reportProps to this request. In
     * run's path both are the same object.
     */
    public void initRestApi(JSONObject request) throws Exception {
        setGenerationId(request.getLong("GENERATION_ID"));
        setAccountId(request.getLong("O365_ACCOUNT_ID"));
        setLoginId(request.getLong("USER_ID"));
        setReportJob((ReportsJob) request.get("JOB"));
        init(reportProps);
        executeTask(request);
    }


    @Override
    public void onError() {
    }


    @Override
    public void onComplete() {
    }


    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        boolean processed = false;
        for(int i = 0; i < values.length(); i++) {
            // Every record is processed. The result is true if at least one record was stored or
            // led to a child request.
            processed = processResponse(request, previousResult, values.optJSONObject(i)) || processed;
        }
        boolean updateParentResult = (ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType()) == ReportHandler.RelationShipType.OPTIONAL_SIBLING);
        // For an optional-sibling relationship, if no record was used, the parent result is stored
        // by itself, so the parent row still appears.
        if(!processed && updateParentResult) {
            updateData(previousResult);
        }
    }
    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        // A top-level record is used as is. A child record is appended to its parent's result, so
        // the stored row carries the parent's fields.
        JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        Rule rule = request.getRule();
        if (rule != null && !rule.validate(currentResult)) {
            LOGGER.finest("Rule validation failed : \n\tRule -> " + rule.toString() + "\n\tData -> " + currentResult);
            return false;
        } else if (currentResult == null || isStopped()) {
            return false;
        } else {
            ReportHandler.RelationShipType type = ReportHandler.RelationShipType.getRelationShipType(request.getRelationShipType());
            // A request without a child stores its records. A request with a child stores them
            // only for UPDATE_AND_PROCEED; otherwise only the child's merged records are stored.
            if (request.getChildRequest() == null || type == ReportHandler.RelationShipType.UPDATE_AND_PROCEED) {
                updateData(currentResult);
            }
            // Follow the child request using values from the current result
            if (request.getChildRequest() != null) {
                // The child request is cloned so that the path values, query values and token
                // filled in from this record do not change the shared child definition used for
                // other records.
                RestAPIRequest leadingRequest = request.getChildRequest().clone();
                if(leadingRequest.getJsonTransformer() != null)
                    leadingRequest.getJsonTransformer().transformInOld(currentResult);
                leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
                leadingRequest.updatePathValues(currentResult);
                leadingRequest.updateQueryMap(currentResult);
                // currentResult is passed as the parent, so the collector calls processResponse
                // again with it, and each nested level merges its records onto this one.
                MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
            }
            return true;
        }
    }

}
