/*
 * executeOperation takes a snapshot of the input row, checks the task's interceptors, and then
 * runs each operation's sub-operations in list order on that same row object. Each sub-operation's
 * status is gathered into the per-operation details, and all the status levels are folded into a
 * single code. Comparing the row with its snapshot afterwards gives the values the run added or
 * changed.
 */
package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A task as TaskUtils builds it: its operations in order, each with its sub-operations. An input
 * row the interceptors do not authorize is not run.
 */
public class TaskImpl implements TaskInterface {

	private final JSONObject taskProps;
	/**
	 * Matched to operations by index, so it needs at least as many entries as operations has.
	 */
	private final List<String> operationTitles;
	private final List<List<OperationInterface>> operations;
	private final TaskInterceptor.Executor executor;

	public TaskImpl(JSONObject taskProps, List<String> operationTitles, List<List<OperationInterface>> operations) {
		this.taskProps = taskProps;
		this.operationTitles = operationTitles;
		this.operations = operations;
		this.executor = new TaskInterceptor.Executor(taskProps.getLong("TASK_ID"));
	}

	/**
	 * A sub-operation that throws fails with its message: the keys of a broken rule
	 * (RULE_VALIDATION), else the exception's text. The row's STATUS folds those of all
	 * sub-operations.
	 */
	@Override
	public Hashtable executeOperation(JSONObject input) throws Exception {
		JSONObject row = input.getJSONObject("INPUT_ROW");
		// toMap copies the row into new maps, so later changes to the row do not alter this
		// snapshot.
		Map<String, Object> before = row.toMap();
		Hashtable result = new Hashtable();
		ArrayList<JSONObject> details = new ArrayList<>();
		int status;
		// When the row is not authorized, no sub-operation runs and ATTRIBUTES stays empty. STATUS
		// is then DELEGATION_ERROR.
		if (!executor.isAuthorized(row, taskProps.getLong("TASK_ID"), taskProps.getLong("USER_ID"), taskProps.getLong("O365_ACCOUNT_ID"), taskProps.optString("OBJECT_TYPE", null))) {
			status = TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR);
		} else {
			List<TaskStatus> levels = new ArrayList<>();
			for (int i = 0; i < operations.size(); i++) {
				JSONArray statuses = new JSONArray();
				for (OperationInterface subOperation : operations.get(i)) {
					// The object is created before the try, so a catch can still record the
					// failure on it. If the sub-operation throws, this empty object is the one
					// recorded.
					JSONObject operationJSON = new JSONObject();
					try {
						// Every sub-operation gets the same row, so it sees the values that
						// earlier ones put there.
						operationJSON = subOperation.executeOperation(row, operationJSON);
					} catch (SubOperationImpl.TaskRuleValidationException e) {
						SubOperationImpl.updateResult(operationJSON, new JSONArray(e.getMessage()), TaskStatus.FAILURE, TaskStatus.MessageType.RULE_VALIDATION.getMessageType());
					} catch (Exception e) {
						SubOperationImpl.updateResult(operationJSON, String.valueOf(e.getMessage()), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
					}
					// Every sub-operation, and each catch above, must set STATUS_LEVEL through
					// updateResult; otherwise get throws.
					levels.add((TaskStatus) operationJSON.get("STATUS_LEVEL"));
					statuses.put(operationJSON.getJSONObject("STATUS").putOpt("ATTRIBUTES", operationJSON.opt("ATTRIBUTES")));
				}
				details.add(new JSONObject().put("OPERATION_TITLE", operationTitles.get(i)).put("STATUS", statuses));
			}
			status = TaskStatus.getStatusCode(TaskStatus.getTaskStatus(levels));
		}
		Hashtable<String, Object> resultAttributes = new Hashtable<>();
		Map<String, Object> after = row.toMap();
		// Only keys present after the run are compared, so a key that a sub-operation removed is
		// not reported. For example, {A:1} becoming {A:3, B:2} gives {A:3, B:2}.
		for (String key : after.keySet()) {
			if (!Objects.equals(before.get(key), after.get(key))) {
				resultAttributes.put(key, row.get(key));
			}
		}
		result.put("STATUS", status);
		// JOB_ERROR is true for any status other than SUCCESS, DELEGATION_ERROR included.
		result.put("JOB_ERROR", status != TaskStatus.getStatusCode(TaskStatus.SUCCESS));
		result.put("RESULT_ATTRIBUTES", resultAttributes);
		result.put("ATTRIBUTES", details);
		return result;
	}
}
