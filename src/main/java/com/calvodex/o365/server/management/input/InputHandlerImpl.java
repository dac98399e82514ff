package com.calvodex.o365.server.management.input;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The form values of a task run and the texts of its results.
 */
public class InputHandlerImpl {

	/**
	 * The run's form values, those of its template first: items with PARAM_NAME,
	 * PARAM_DISPLAY_NAME (a text key), PARAM_VALUE and PARAM_DISPLAY_VALUE. Empty when the run
	 * can't be read.
	 */
	public static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId, boolean forExport) {
		try {
			JSONObject execution = TaskUtils.getTaskExecutionDetail(taskExecutionId);
			if (execution != null) {
				return new UIInputHandler(execution.optLongObject("VALUE_MAP_ID", null), execution.optLongObject("TEMPLATE_ID", null), userId).getUIElements();
			}
		} catch (Exception e) {
			TaskUtils.logger.log(Level.INFO, "Form values of task run " + taskExecutionId + " not read", e);
		}
		return new ArrayList<>();
	}

	/**
	 * The text of a result message by its TaskStatus.MessageType: for STRING the text of the key
	 * msg with rbParams ({0}, {1}...) filled in; for the array types a JSON array of texts, each
	 * a key's text, or for ARRAY_OF_OBJECTS each [name, key] pair as "name - text".
	 */
	public static String constructMessage(Object msg, int statusType, ADSResourceBundle rb, Object rbParams) {
		TaskStatus.MessageType type = TaskStatus.MessageType.getMessageType(statusType);
		if (!type.isArrayType()) {
			if (rbParams == null || rbParams == JSONObject.NULL) {
				return rb.getString(msg.toString());
			}
			JSONArray params = rbParams instanceof JSONArray ? (JSONArray) rbParams : new JSONArray(rbParams.toString());
			String[] args = new String[params.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = params.get(i).toString();
			}
			return rb.handleGetObject(msg.toString(), args);
		}
		JSONArray texts = new JSONArray();
		for (Object item : msg instanceof JSONArray ? (JSONArray) msg : new JSONArray(msg.toString())) {
			if (type == TaskStatus.MessageType.ARRAY_OF_OBJECTS) {
				JSONArray pair = (JSONArray) item;
				texts.put(pair.get(0) + " - " + rb.getString(pair.getString(1)));
			} else {
				texts.put(rb.getString(item.toString()));
			}
		}
		return texts.toString();
	}
}
