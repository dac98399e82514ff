package com.calvodex.o365.server.management;

import org.json.JSONObject;

/**
 * A run of a task for an automation policy: the policy's details (those of executeTask with
 * IS_AUTOMATION) are completed as executeTask completes them.
 */
public class AutomationMgmtTask extends ManagementTask {

	public AutomationMgmtTask(JSONObject details) throws Exception {
		super(details.has("TASK_EXECUTION_ID") ? details : ManagementTaskHandler.getTaskDetails(details));
	}
}
