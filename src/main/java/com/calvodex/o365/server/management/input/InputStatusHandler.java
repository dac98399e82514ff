package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.management.TaskStatus;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the result of each object of a run in O365MgmtTaskInputVsObjs.
 */
public class InputStatusHandler {

	private final JSONObject taskProps;

	public InputStatusHandler(JSONObject taskProps, Long userId) {
		this.taskProps = taskProps;
	}

	/**
	 * The object's name, its status (code and text key), whether it failed, and in
	 * EXTENDED_PROPERTIES the task's operation details [{TASK_ID, DETAILS}].
	 */
	public void addInputStatus(Object objectGenerationId, Hashtable resultAttributes, JSONObject input, Integer status, ArrayList attributes, String correlationId, Object uiElements)
			throws Exception {
		JSONObject values = new JSONObject().put("STATUS_CODE", status).put("STATUS", TaskStatus.getMessage(status))
				.put("HAS_ERROR", status != TaskStatus.getStatusCode(TaskStatus.SUCCESS)).putOpt("OBJECT_NAME", input.opt("OBJECT_NAME")).putOpt("CORRELATION_ID", correlationId)
				.put("EXTENDED_PROPERTIES", new JSONArray().put(new JSONObject().put("TASK_ID", taskProps.getLong("TASK_ID")).put("DETAILS", new JSONArray(attributes))));
		CommonUtil.updateRow("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskProps.getLong("TASK_INPUT_ID"), QueryConstants.EQUAL)
				.and(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), objectGenerationId, QueryConstants.EQUAL), values);
	}
}
