/*
 * Static entry points for starting, stopping and reporting on management task executions.
 * executeTask records a new execution, merges request values into the stored task definition and
 * queues the result. stopTask and updateStoppedGenerationForUnprocessedObjects serve the stop path
 * used by ManagementTask. getTaskExecutionDetails rebuilds request-style properties from a stored
 * execution, and getExecutionSummaryByStatus groups an input's objects by localized status for
 * display.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementTaskHandler {

    public static Logger logger = Logger.getLogger("O365Logger");

    public static ManagementTask executeTask(JSONObject requetobj) throws Exception {
        // The cast assumes the pool builds a ManagementTask from these task details.
        return (ManagementTask) ManagementThreadPool.addTaskToQueue(getTaskDetails(requetobj));
    }

    static JSONObject getTaskDetails(JSONObject requetobj) throws Exception {
        // addTaskToList runs first because the new execution's TASK_EXECUTION_ID and
        // TECHNICIAN_NAME come from its result. Request values overwrite same-named keys of the
        // stored task. TASK_ID, O365_ACCOUNT_ID, USER_ID, VTENANT_ID and TASK_INPUT_ID are
        // required, while VALUE_MAP_ID and TEMPLATE_ID use opt. org.json's put drops a key whose
        // value is null, so ManagementTask's has() checks see those keys as absent.
        JSONObject execution = TaskStatusHandler.addTaskToList(requetobj);
        Long accId = requetobj.getLong("O365_ACCOUNT_ID");
        JSONObject taskDetails = TaskUtils.getTask(requetobj.getLong("TASK_ID"));
        taskDetails.put("OPERATION_DETAILS",TaskUtils.getOperationDetailsForTask(taskDetails.getLong("TASK_ID"),accId, requetobj.getLong("USER_ID")));
        taskDetails.put("O365_ACCOUNT_ID",accId);
        taskDetails.put("VTENANT_ID", requetobj.getLong("VTENANT_ID"));
        taskDetails.put("USER_ID", requetobj.getLong("USER_ID"));
        taskDetails.put("TECHNICIAN_NAME",execution.optString("TECHNICIAN_NAME",null));
        taskDetails.put("TASK_EXECUTION_ID", execution.getLong("TASK_EXECUTION_ID"));
        taskDetails.put("VALUE_MAP_ID", requetobj.opt("VALUE_MAP_ID"));
        taskDetails.put("TASK_INPUT_ID", requetobj.getLong("TASK_INPUT_ID"));
        taskDetails.put("TEMPLATE_ID", requetobj.opt("TEMPLATE_ID"));
        // optLong gives 0 when TASK_EXECUTION_ID is absent from the execution result.
        taskDetails.put("CLIENT_IP", TaskStatusHandler.getClientIP(execution.optLong("TASK_EXECUTION_ID")));
        taskDetails.put("IS_AUTOMATION",requetobj.optBoolean("IS_AUTOMATION"));
        return taskDetails;
    }

    public static AutomationMgmtTask executePolicy(JSONObject details) throws Exception {
        // The details are queued as given, without getTaskDetails, so the caller supplies every
        // property the queued task needs.
        return (AutomationMgmtTask) ManagementThreadPool.addTaskToQueue(details);
    }

    /**
     * Returns null both when no row matches and when the lookup fails, so callers cannot tell the
     * two apart; only the first matching row is read.
     */
    public static JSONObject getTaskExecutionDetails(Long taskExecutionId) {
        Criteria taskExecutionIdCrit = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
        try {
            final DataObject taskDetails = CommonUtil.getPersistenceLite().get("O365TaskExecutionDetails", taskExecutionIdCrit);
            if(taskDetails.isEmpty()){
                logger.log(Level.INFO, new StringBuilder().append("No rows found for task execution id - ").append(taskExecutionId).append(" in ").append("O365TaskExecutionDetails").toString());
                return null;
            }
            final Row taskRow = taskDetails.getFirstRow("O365TaskExecutionDetails");
            JSONObject task = new JSONObject();
            task.put("TASK_ID",taskRow.get("TASK_ID"));
            task.put("O365_ACCOUNT_ID",taskRow.get("O365_ACCOUNT_ID"));
            task.put("USER_ID",taskRow.get("USER_ID"));
            task.put("TASK_EXECUTION_ID",taskExecutionId);
            // A null stored value makes put drop the key, so VALUE_MAP_ID or TEMPLATE_ID may be
            // missing from the result.
            task.put("VALUE_MAP_ID",taskRow.get("VALUE_MAP_ID"));
            task.put("TASK_INPUT_ID", taskRow.get("TASK_INPUT_ID"));
            task.put("TEMPLATE_ID", taskRow.get("TEMPLATE_ID"));
            return task;
        }catch (Exception e){
            logger.log(Level.SEVERE,"TASK_EXECUTION_ID=" + taskExecutionId +" Exception Message="+e.getMessage(),e);
            return null;
        }

    }

    public static void stopTask(long taskExecutionId) {
        // Removal is keyed by execution ID, not by task ID.
        ManagementThreadPool.removeTaskFromQueue(taskExecutionId);
    }

    /**
     * Groups the input's objects by localized status message. For example, rows (A,x), (A,y),
     * (B,z) give [{STATUS:A,COUNT:2,OBJECTS:[x,y]},{STATUS:B,COUNT:1,OBJECTS:[z]}]. A query or
     * lookup error is thrown.
     */
    public static JSONObject getExecutionSummaryByStatus(JSONObject executionDetails, Long userId, Long accountId) throws Exception {
        DataSet ds = null;
        Connection con = null;
        JSONObject result = new JSONObject();
        JSONArray details = new JSONArray();
        try {
            Long taskInputId = executionDetails.getLong("TASK_INPUT_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
            sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
            sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
            sq.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
            RelationalAPI relApi = RelationalAPI.getInstance();
            con = relApi.getConnection();
            ds = relApi.executeQuery(sq, con);
            JSONObject status = new JSONObject();
            JSONObject indx = new JSONObject();
            // indx maps each message to its position in details and i is the next free position,
            // so groups appear in the order their message first occurs in the dataset.
            int i = 0;
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            while (ds.next()) {
                int statusCode = (Integer) ds.getValue("STATUS_CODE");
                    // Grouping is by translated text, so two status codes with the same message
                    // share one group.
                    String o = rb.getString(TaskStatus.getMessage(statusCode));
                    if (indx.has(o)) {
                        int in = indx.getInt(o);
                        JSONObject s = (JSONObject) details.get(in);
                        JSONArray objects = s.getJSONArray("OBJECTS");
                        objects.put(ds.getValue("OBJECT_NAME"));
                        Long c = s.getLong("COUNT") + 1L;
                        s.put("COUNT", c);
                    } else {
                        JSONObject s = new JSONObject();
                        JSONArray objects = new JSONArray();
                        objects.put(ds.getValue("OBJECT_NAME"));
                        s.put("OBJECTS", objects);
                        s.put("COUNT", 1);
                        s.put("STATUS", o);
                        details.put(i, s);
                        indx.put(o, i);
                        i++;
                    }
            }

            // With no rows, a single entry holds only the no-objects STATUS, with no COUNT or
            // OBJECTS.
            if(details.length() == 0){
                JSONObject notProcessed = new JSONObject();
                notProcessed.put("STATUS",rb.getString("o365.mgmt.message.no_objects_available_to_process"));
                details.put(notProcessed);
            }
            result.put("ERRORS", details);
            result.put("STATUS", status);
            // TASK_SUMMARY is added only when an execution ID is given and the export returns at
            // least one entry.
            if (executionDetails.has("TASK_EXECUTION_ID")) {
                ArrayList<JSONObject> taskSummary = ManagementExportHandler.getUIInputsForExport(executionDetails.getLong("TASK_EXECUTION_ID"),null,userId);
                if(taskSummary.size() > 0){
                    result.put("TASK_SUMMARY",CollectionUtil.listToJsonArray(taskSummary));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
            throw e;
        } finally {
            // Closes the connection and dataset on both success and failure.
            DBUtil.safeClose(con, ds);
        }
        return result;
    }

    public static void updateStoppedGenerationForUnprocessedObjects(Long taskInputId) {
        // Only rows of this input still marked unprocessed change, and setting IS_PROCESSED true
        // keeps a second call from changing them again. Errors are logged and not thrown, so a
        // stop continues even when this update fails.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), Boolean.valueOf(false), QueryConstants.EQUAL)));
            int code = TaskStatus.getStatusCode(TaskStatus.STOPPED);
            updateQuery.setUpdateColumn("STATUS_CODE", code);
            updateQuery.setUpdateColumn("STATUS", TaskStatus.getMessage(code));
            updateQuery.setUpdateColumn("IS_PROCESSED", true);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            CommonConstants.logger.log(Level.WARNING, "Exception while updating stopped status for input objects in management task. TASK_INPUT_ID =" + taskInputId, e);
        }
    }
}
