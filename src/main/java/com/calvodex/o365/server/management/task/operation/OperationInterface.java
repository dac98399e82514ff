package com.calvodex.o365.server.management.task.operation;

import org.json.JSONObject;

/**
 * One step of a task's operation, run on an input row.
 */
public interface OperationInterface {

	/**
	 * Runs the step on the input row and returns the operation JSON with its STATUS_LEVEL (a
	 * TaskStatus) and STATUS {MESSAGE, STATUS_TYPE}.
	 */
	JSONObject executeOperation(JSONObject inputObject, JSONObject operationJSON) throws Exception;
}
