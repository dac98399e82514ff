package com.calvodex.o365.server.management.input;

import com.calvodex.o365.server.management.TaskInterceptor;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

/**
 * Makes an input row ready to run.
 */
public class TaskInputPreprocessor {

	/**
	 * Adds the run's form values the row has no value for and, if asked, a new Password, then
	 * lets the task's interceptors change the row (when applyInterceptors).
	 */
	public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject row, boolean generatePwd, TaskInterceptor.Executor executor, boolean applyInterceptors)
			throws Exception {
		for (JSONObject formValue : uiInputHandler.getUIElements()) {
			if (!row.has(formValue.getString("PARAM_NAME"))) {
				row.putOpt(formValue.getString("PARAM_NAME"), formValue.opt("PARAM_VALUE"));
			}
		}
		if (generatePwd && !row.has("Password")) {
			row.put("Password", RandomStringUtils.randomAlphanumeric(12) + "#1a");
		}
		if (applyInterceptors) {
			executor.modifyCmdletParamsForExecution(row);
		}
		return row;
	}
}
