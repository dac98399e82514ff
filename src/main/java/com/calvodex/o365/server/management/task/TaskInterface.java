package com.calvodex.o365.server.management.task;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A management task as it runs on one input object.
 */
public interface TaskInterface {

	/**
	 * Runs the task's operations on the input's INPUT_ROW. The result holds STATUS (a TaskStatus
	 * code), JOB_ERROR, RESULT_ATTRIBUTES (the values the run put in the row) and ATTRIBUTES (each
	 * operation's OPERATION_TITLE and the STATUS of its sub-operations).
	 */
	Hashtable executeOperation(JSONObject input) throws Exception;
}
