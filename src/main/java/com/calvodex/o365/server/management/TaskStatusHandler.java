/*
 * Records task runs in two places: rows of O365TaskExecutionDetails in the database, and an
 * in-memory map of JSON records keyed by user, task and account. addTaskToList inserts a WAITING
 * row and caches a copy with the client IP. updateTaskGenerationDetails writes later status
 * changes to the row and to the cached copy, and drops the cached entry once the status is STOPPED
 * or FINISHED or the row cannot be found. addInputProcessedList caches a record that has no
 * database row, which removeInputProcessed or removeRunningTaskDetailsForUser clear later. Changes
 * to the map are made under LOCK_OBJ, while isTaskRunning and getClientIP scan it without the
 * lock.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskStatusHandler {

    /**
     * Values this class writes to STATUS_CODE, both in the row and in the cached records.
     */
    public static final Long WAITING = 0L;
    public static final Long RUNNING = 1L;
    public static final Long PROCESSED_INPUT = 2L;
    public static final Long FINISHED = 3L;
    public static final Long STOPPED = 4L;
    private static final Object LOCK_OBJ = new Object();
    /**
     * Keyed by getKey, so a user running the same task on the same account holds a single entry,
     * and a newer put replaces the older one.
     */
    private static ConcurrentHashMap<String, JSONObject> runningTaskDetails = new ConcurrentHashMap<>();
    private static Logger logger = Logger.getLogger("O365Logger");

    public static void updateTaskGenerationDetails(Long executionId, Long status, String msg) {
        updateTaskGenerationDetails(executionId, status, msg, null);
    }

    /**
     * The whole read-then-write sequence runs under LOCK_OBJ, so two updates cannot interleave
     * between reading the row and changing the cache. Any exception is logged and swallowed, so
     * callers never learn that an update failed.
     */
    public static void updateTaskGenerationDetails(Long executionId, Long status, String msg, JSONObject csvOptions) {
        synchronized (LOCK_OBJ) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId, QueryConstants.EQUAL);
                DataObject genDetails = CommonUtil.getPersistenceLite().get("O365TaskExecutionDetails", criteria);
                // With no row for this ID there is nothing left to update, so only the first
                // cached entry carrying the ID is removed.
                if (genDetails.isEmpty()) {
                    for (Map.Entry<String, JSONObject> taskStatus : runningTaskDetails.entrySet()) {
                        if (taskStatus.getValue().optLong("TASK_EXECUTION_ID", -1) == executionId) {
                            runningTaskDetails.remove(taskStatus.getKey());
                            break;
                        }
                    }
                } else {
                    Row row = genDetails.getFirstRow("O365TaskExecutionDetails");
                    row.set("STATUS_CODE", status);
                    row.set("STATUS_MSG", msg);
                    // A null csvOptions leaves the stored CSV_OPTIONS as it was.
                    if (csvOptions != null) {
                        row.set("CSV_OPTIONS", csvOptions);
                    }
                    logger.log(Level.FINE, "Status row" + row.getAsJSON());
                    genDetails.updateRow(row);
                    CommonUtil.getPersistenceLite().update(genDetails);
                    // The cache changes only after the database update succeeds; if that update
                    // throws, the cached entry keeps its old status.
                    if (status.equals(STOPPED) || status.equals(FINISHED)) {
                        for (Map.Entry<String, JSONObject> taskStatus : runningTaskDetails.entrySet()) {
                            if (taskStatus.getValue().optLong("TASK_EXECUTION_ID", -1) == executionId) {
                                runningTaskDetails.remove(taskStatus.getKey());
                                break;
                            }
                        }
                    } else {
                        // Unlike the removal loops, this loop does not stop at the first match, so
                        // every cached record with this ID gets the new status.
                        for (JSONObject taskDetail : runningTaskDetails.values()) {
                            if (taskDetail.optLong("TASK_EXECUTION_ID", -1) == executionId) {
                                taskDetail.put("STATUS_CODE", status);
                                taskDetail.put("STATUS_MSG", msg);
                                logger.log(Level.FINE, "updated status in local object");
                            }
                        }
                        logger.log(Level.INFO, "Task status updated to ::" + status + "gen id ::" + executionId);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "TASK_EXECUTION_ID=" + executionId + " Exception Message=" + e.getMessage(), e);
            }
        }
    }

    public static void stopTask(Long genId) {
        TaskStatusHandler.updateTaskGenerationDetails(genId, STOPPED, "Task Stopped");
    }

    public static JSONObject addTaskToList(JSONObject taskProps) {
        try {
            DataObject object = new WritableDataObject();
            Row row = new Row("O365TaskExecutionDetails");
            row.set("TASK_ID", taskProps.getLong("TASK_ID"));
            row.set("USER_ID", taskProps.getLong("USER_ID"));
            row.set("VALUE_MAP_ID", taskProps.opt("VALUE_MAP_ID"));
            row.set("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            row.set("TEMPLATE_ID", taskProps.opt("TEMPLATE_ID"));
            row.set("TECHNICIAN_NAME", UserHandler.getUserCache(taskProps.getLong("USER_ID")));
            row.set("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            row.set("GENERATION_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            row.set("STATUS_CODE", WAITING);
            object.addRow(row);
            // If the insert throws, nothing is cached and null is returned.
            CommonUtil.getPersistenceLite().add(object);
            JSONObject taskDetail;
            synchronized (LOCK_OBJ) {
                taskDetail = DBUtil.rowToJson(row);
                // CLIENT_IP is kept only in the cached copy, not in the database row, which is why
                // getClientIP reads the map.
                taskDetail.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
                runningTaskDetails.put(TaskStatusHandler.getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }
            return taskDetail;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    public static JSONObject addInputProcessedList(JSONObject taskProps) {
        try {
            // This record has no TASK_EXECUTION_ID, so the searches by execution ID read -1 for it
            // and match it only when they are given -1.
            JSONObject taskDetail = new JSONObject();
            taskDetail.put("TASK_ID", taskProps.getLong("TASK_ID"));
            taskDetail.put("USER_ID", taskProps.getLong("USER_ID"));
            taskDetail.put("VALUE_MAP_ID", taskProps.opt("VALUE_MAP_ID"));
            taskDetail.put("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            taskDetail.put("TEMPLATE_ID", taskProps.opt("TEMPLATE_ID"));
            taskDetail.put("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            taskDetail.put("GENERATION_TIME", new java.sql.Date(System.currentTimeMillis()));
            taskDetail.put("STATUS_CODE", PROCESSED_INPUT);
            synchronized (LOCK_OBJ) {
                runningTaskDetails.put(TaskStatusHandler.getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }
            return taskDetail;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    public static void removeInputProcessed(JSONObject taskProps) {
        try {
            synchronized (LOCK_OBJ) {
                runningTaskDetails.remove(TaskStatusHandler.getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Removes only entries whose STATUS_CODE is PROCESSED_INPUT and leaves entries with any other
     * status cached. The prefix test is the user ID followed by an underscore, so "5_" does not
     * match a key of user 51.
     */
    public static void removeRunningTaskDetailsForUser(List<Long> userIds) {
        try {
            synchronized (LOCK_OBJ) {
                Enumeration<String> keys = runningTaskDetails.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    Iterator<Long> userIdItr = userIds.iterator();
                    while (userIdItr.hasNext()) {
                        Long userId = userIdItr.next();
                        if (key.startsWith(userId + "_") && TaskStatusHandler.PROCESSED_INPUT.equals(runningTaskDetails.get(key).getLong("STATUS_CODE"))) {
                            runningTaskDetails.remove(key);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

    /**
     * Returns the cached object itself, so a caller that changes it also changes what other
     * readers of the map see.
     */
    public static JSONObject getTaskStatusForUser(Long userId, Long taskId, Long accountId) throws Exception {
        synchronized (LOCK_OBJ) {
            return runningTaskDetails.get(TaskStatusHandler.getKey(userId, taskId, accountId));
        }
    }

    /**
     * A linear scan of every cached record, returning true at the first match.
     */
    public static boolean isTaskRunning(Long taskExecutionId) {
        for (JSONObject json : runningTaskDetails.values()) {
            if (json.optLong("TASK_EXECUTION_ID", -1) == taskExecutionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the empty string both when no record matches and when the matching record has no
     * CLIENT_IP, as with records made by addInputProcessedList.
     */
    public static String getClientIP(Long taskExecutionId) {
        for (JSONObject json : runningTaskDetails.values()) {
            if (json.optLong("TASK_EXECUTION_ID", -1) == taskExecutionId) {
                return json.optString("CLIENT_IP");
            }
        }
        return "";
    }

    /**
     * For user 5, task 12 and account 3 the key is "5__12_3"; removeRunningTaskDetailsForUser
     * relies on the user ID coming first, followed by an underscore.
     */
    private static String getKey(Long userId, Long taskId, Long accountId) {
        return userId + "__" + taskId + "_" + accountId;
    }

}
