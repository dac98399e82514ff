/*
 * Collects directory data through OData delta queries, keeping one delta link per account and
 * report in O365DeltaQueryDetails. processRequest either resumes from the stored link or, on a
 * first or forced full run, fetches a fresh latest link and reads the full listing. postRequest
 * stages the new link in deltaQueryDetails, and run writes it only after the whole job finished
 * without error. Records marked removed are diverted from normal processing into removedObjects
 * and flushed as deleted-flag updates in batches of 50, with the remainder flushed in
 * completeReport.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.RestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaSyncRestAPIListener extends RestAPIListener {

    /**
     * Set by postRequest once a link is staged; run persists only when it is true.
     */
    boolean persistDeltaUrl = false;
    /**
     * Either the stored delta row for this account and report, or an empty WritableDataObject
     * after a forced full sync; postRequest adds or updates the row here.
     */
    DataObject deltaQueryDetails = null;
    /**
     * Ids of removed records not yet flagged in the database; cleared only after a flush on the
     * base table.
     */
    List removedObjects = new ArrayList();
    boolean isPartialUpdation = false;
    String critCol;

    @Override
    public void init(JSONObject r) {
        super.init(r);
        // A null critCol, for any unmapped table, turns off removal handling in updateData.
        critCol = getCritColForDelHand(baseTableName);
    }

    /**
     * Maps a table to the column matched against removed record ids, e.g. O365Mailboxes uses
     * EXT_OBJECT_ID; any other table yields null.
     */
    public static String getCritColForDelHand(String tableName) {
        switch (tableName) {
            case "O365Users":
            case "O365ServiceLicenseVsUsers":
            case "O365UserLicenseAssignmentDetails":
            case "O365Contacts":
            case "O365GroupMembers":
                return "OBJECT_ID";
            case "O365Mailboxes":
                return "EXT_OBJECT_ID";
            case "O365Groups":
                return "GROUP_ID";
        }
        return null;
    }

    /**
     * Names the boolean deleted-flag column per table; O365Mailboxes alone uses DELETED.
     */
    private static String getDelColForDelHand(String tableName) {
        switch (tableName) {
            case "O365Users":
            case "O365ServiceLicenseVsUsers":
            case "O365UserLicenseAssignmentDetails":
            case "O365Contacts":
            case "O365Groups":
            case "O365GroupMembers":
                return "IS_DELETED";
            case "O365Mailboxes":
                return "DELETED";
        }
        return null;
    }

    @Override
    public void completeReport() {
        // Flushes ids left below the batch size before the base report completes.
        if(removedObjects.size() > 0) {
            updateDeletedObjects(critCol, baseTableName, true);
        }
        super.completeReport();
    }

    @Override
    void processRequest(RestAPIRequest restApi) throws Exception {
        boolean isInitialQuery;
        Row deltaQueryRow = null;
        Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

        // A forced full sync drops the stored delta row and starts from an empty object, so
        // postRequest will insert a fresh row.
        if(isForceFullSync()) {
            CommonUtil.getPersistenceLite().delete(deltaQueryCrit);
            isInitialQuery = true;
            deltaQueryDetails = new WritableDataObject();
        } else {
            deltaQueryDetails = CommonUtil.getPersistenceLite().get("O365DeltaQueryDetails", deltaQueryCrit);
            isInitialQuery = deltaQueryDetails.isEmpty();
            deltaQueryRow = deltaQueryDetails.getRow("O365DeltaQueryDetails");
        }
        String latestDelta = null;
        if(!isInitialQuery) {
            reportLogger.info("Using delta query to fetch only incremental changes.");
            // An incremental run requests the stored link unchanged, returning only changes since
            // it was issued.
            restApi.setUrl((String) deltaQueryRow.get("DELTALINK_URL"));
            setPartialUpdation(true);
        } else {
            // The latest link is taken from the raw URL before modifyRequest strips "/delta" for
            // the full read, e.g. a raw URL ending users/delta is read as users.
            latestDelta = getLatestDeltaUrl(restApi);
            restApi = modifyRequest(restApi);
        }

        JSONObject result = MSRestAPIDataCollector.collectData(restApi,this, null);

        // When the collector signals a full sync, the generation is retyped to 1 and
        // processRequest runs again as a forced full sync, storing its own link; this call then
        // still continues below with its own result.
        if(result.has("INITIATE_FULL_SYNC")) {
            updateGenerationType();
            setForceFullSync(true);
            processRequest(restApi);
        }
        // putOpt adds nothing when latestDelta is null, so on an incremental run postRequest sees
        // only a DELTA_LINK the collector put in the result.
        result.putOpt("DELTA_LINK", latestDelta);
        postRequest(result);
    }

    @Deprecated
    String urlToFetchLatestDeltaToken(RestAPIRequest r) {
        String url = r.getUrl();
        if(url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        url = url + "?$deltaToken=latest";
        if(r.getQueryMap().containsKey("$select")){
            url = url + "&$select=" + r.getQueryMap().get("$select");
        }
        return url;
    }

    void updateGenerationType() {
        // Failures are logged and not rethrown, so the full sync that follows still runs.
        try {
            reportLogger.log(Level.INFO, "DELTA_LINK_EXPIRY :: INITIATE_FULL_SYNC :: Updating generation type to NORMAL(1).");
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("GENERATION_TYPE", 1);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Exception while updating generation type.");
        }
    }

    private RestAPIRequest modifyRequest(RestAPIRequest restApi) {
        restApi.setUrl(restApi.getRawUrl().replace("/delta", ""));
        return restApi;
    }

    public void setPartialUpdation(boolean b) {
        this.isPartialUpdation = b;
    }

    protected void updateDeletedObjects(String critCol, String tableName) {
        updateDeletedObjects(critCol, tableName, false);
    }

    /**
     * Flushes only at exactly 50 ids or when completed is true; because updateData checks after
     * every add, a batch is flushed as soon as it reaches 50. Matching rows for this account get
     * the deleted flag and the current generationId. For O365Users the removedObjects list is also
     * applied to O365Mailboxes and O365GroupMembers; clearing happens only afterwards and only for
     * the base table, so those cascaded updates still see every id. Exceptions are logged and not
     * rethrown.
     */
    protected void updateDeletedObjects(String critCol, String tableName, boolean completed, List objects) {
        try {
            if(objects.size() == 50 || completed) {
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setUpdateColumn(getDelColForDelHand(tableName), true);
                updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                Criteria updateCriteria = new Criteria(Column.getColumn(tableName, critCol),  objects.toArray(), QueryConstants.IN);
                updateQuery.setCriteria(DBUtil.andCriteria(new Criteria[]{updateCriteria, new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)}));
                CommonUtil.getPersistenceLite().update(updateQuery);
                if(tableName.equals("O365Users")) {
                    //MailBox
                    updateDeletedObjects(getCritColForDelHand("O365Mailboxes"), "O365Mailboxes", completed);
                    updateDeletedObjects(getCritColForDelHand("O365GroupMembers"), "O365GroupMembers", completed);
                }
                if(baseTableName.equals(tableName)) {
                    objects.clear();
                }
            }
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Exception while updating deleted flag in o365groupmembers", e);
        }
    }

    protected void updateDeletedObjects(String critCol, String tableName, boolean completed) {
        updateDeletedObjects(critCol, tableName, completed, removedObjects);
    }


    @Override
    public void updateData(JSONObject data) {
        // For this report title, missing passwordPolicies and assignedLicenses get defaults before
        // storing.
        if("O365_ALL_USERS_PROXY_REPORT".equals(title) ) {
            if(!data.has("passwordPolicies")) {
                data.put("passwordPolicies", "DisableStrongPassword");
            }
            if(!data.has("assignedLicenses")) {
                data.put("assignedLicenses", new JSONArray());
            }
        }

        if(critCol != null) {
            String id = data.getString("id");
            // A record with @removed or without displayName counts as deleted: its id is queued
            // and it never reaches super.updateData. getString throws if the record has no id.
            if(!data.has("displayName") || data.has("@removed")) {
                //Object deleted
                removedObjects.add(id);
                updateDeletedObjects(critCol, baseTableName);
                return;
            }
        }
        super.updateData(data);
    }

    @Override
    public void run() {
        super.run();
        try {
            // Writing only after the whole run, and only without errors, means a failed run
            // resumes next time from the previously stored link.
            if(!reportJob.isHasError() && persistDeltaUrl) {
                CommonUtil.getPersistenceLite().update(deltaQueryDetails);
            }
        } catch(Exception e) {
            reportLogger.info("Exception while persisting delta url.");
        }
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        for(int i=0; i < values.length(); i++)
        {
            JSONObject r = values.optJSONObject(i);
            // optString yields the JSON text of a members@delta array, so the substring test finds
            // any member entry carrying @removed. Such records pass through updateData first;
            // fully removed ones stop there, others lose members@delta and continue on the normal
            // path.
            if(r != null && (r.has("@removed") || r.optString("members@delta", "").contains("@removed"))) {
                updateData(r);
                if(r.has("@removed")) {
                    continue;
                } else {
                    r.remove("members@delta");
                }
            }
            processResponse(request, previousResult, r);
        }
    }

    private void postRequest(JSONObject result) throws Exception {
        Row deltaQueryRow = null;
        List<String> licenseDepReports = new ArrayList<>();
        licenseDepReports.add("USER");
        licenseDepReports.add("GROUP");
        // For USER and GROUP reports no link is staged while the data handler has no license
        // details.
        boolean restrictDeltaUrlUpdation = ((RestAPIDataHandler) dataHandler).getLicenseDetails() == null && licenseDepReports.contains(reportProps.getString("OBJECT_TYPE_DETAILS"));
        if(!restrictDeltaUrlUpdation && result.has("DELTA_LINK")) {
            String deltaUrl = result.getString("DELTA_LINK");
            // Only the in-memory object changes here; run performs the database write.
            if(deltaQueryDetails.isEmpty()){
                deltaQueryRow = new Row("O365DeltaQueryDetails");
                deltaQueryRow.set("O365_ACCOUNT_ID", accountId);
                deltaQueryRow.set("REPORT_ID", reportId);
                deltaQueryRow.set("DELTALINK_URL", deltaUrl);
                deltaQueryDetails.addRow(deltaQueryRow);
            } else {
                deltaQueryRow = deltaQueryDetails.getRow("O365DeltaQueryDetails");
                deltaQueryRow.set("DELTALINK_URL", deltaUrl);
                deltaQueryDetails.updateRow(deltaQueryRow);
            }
            persistDeltaUrl = true;
        }
    }

    private String getLatestDeltaUrl(RestAPIRequest restApi) {
        String deltaUrl = null;
        try {
            RestAPIRequest request = new RestAPIRequest(restApi.getEndpoint(), restApi.getRawUrl());
            request.setQuery("$deltaToken", "latest");
            if(restApi.getQueryMap().containsKey("$select")){
                request.setQuery("$select", restApi.getQueryMap().get("$select"));
            }
            JSONObject resultObj = new JSONObject();
            RestAPIUtil.makeRestCall(restApi.getToken(), resultObj, request, accountId);
            deltaUrl = resultObj.getString("@odata.deltaLink");
        } catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Exception while getting latest delta token/url.", e);
        }
        return deltaUrl;
    }
}
