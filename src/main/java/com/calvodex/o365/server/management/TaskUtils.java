package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the management tasks: the task definitions, their runs and inputs.
 */
public class TaskUtils {

	public static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * How a run's input is previewed; with the summary table the form values are not listed.
	 */
	public enum TaskInputPreviewOption {
		SHOW_PREVIEW(0),
		SHOW_PREVIEW_USING_SUMMARY_TABLE(1);

		final long option;

		TaskInputPreviewOption(long option) {
			this.option = option;
		}

		/**
		 * Null for an unknown number.
		 */
		public static TaskInputPreviewOption getPreviewOption(long option) {
			for (TaskInputPreviewOption value : values()) {
				if (value.option == option) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * The task's row (O365MgmtTasks), with its unset columns left out; null when there is none.
	 */
	public static JSONObject getTask(long taskId, long accountId) throws DataAccessException {
		return getRow("O365MgmtTasks", "TASK_ID", taskId);
	}

	/**
	 * The run's row (O365TaskExecutionDetails) with GENERATION_TIME as "yyyy-MM-dd HH:mm:ss"; null
	 * when there is none.
	 */
	public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws DataAccessException {
		JSONObject execution = getRow("O365TaskExecutionDetails", "TASK_EXECUTION_ID", taskExecutionId);
		if (execution != null && execution.has("GENERATION_TIME")) {
			execution.put("GENERATION_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(execution.get("GENERATION_TIME")));
		}
		return execution;
	}

	/**
	 * The input's row (O365MgmtTaskInput): DATA_COLUMNS and IGNORED_ATTRIBUTES are JSON array texts.
	 */
	public static JSONObject getTaskInputDetail(Long taskInputId) throws DataAccessException {
		return getRow("O365MgmtTaskInput", "TASK_INPUT_ID", taskInputId);
	}

	/**
	 * The parameters the input leaves out.
	 */
	public static Set<String> getIgnoredAttributes(Long taskInputId) throws DataAccessException {
		Set<String> ignored = new HashSet<>();
		JSONObject input = getTaskInputDetail(taskInputId);
		if (input != null && input.has("IGNORED_ATTRIBUTES")) {
			new JSONArray(input.getString("IGNORED_ATTRIBUTES")).forEach(attribute -> ignored.add(attribute.toString()));
		}
		return ignored;
	}

	/**
	 * The task's operations by OPERATION_ORDER, each with its form parameters in PARAMETERS.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId) throws DataAccessException {
		DataObject data = CommonUtil.getPersistenceLite().get(List.of("O365MgmtTaskOperations", "O365MgmtOperationParams"), List.of("O365MgmtOperationParams"),
				new Criteria(Column.getColumn("O365MgmtTaskOperations", "TASK_ID"), taskId, 0));
		data.sortRows("O365MgmtTaskOperations", new SortColumn[]{new SortColumn("O365MgmtTaskOperations", "OPERATION_ORDER", true)});
		JSONArray operations = new JSONArray();
		for (Iterator<Row> rows = data.getRows("O365MgmtTaskOperations"); rows.hasNext();) {
			Row row = rows.next();
			JSONArray parameters = new JSONArray();
			data.getRows("O365MgmtOperationParams", new Criteria(Column.getColumn("O365MgmtOperationParams", "OPERATION_ID"), row.get("OPERATION_ID"), 0))
					.forEachRemaining(parameter -> parameters.put(toJson(parameter)));
			operations.put(toJson(row).put("PARAMETERS", parameters));
		}
		return operations;
	}

	/**
	 * DATA_COLUMN to DISPLAY_NAME (a text key) of the operations' parameters that have a data
	 * column.
	 */
	public static HashMap<String, String> getDataColDisplayNameMap(JSONArray operations) {
		HashMap<String, String> displayNames = new HashMap<>();
		for (int i = 0; i < operations.length(); i++) {
			JSONArray parameters = operations.getJSONObject(i).getJSONArray("PARAMETERS");
			for (int j = 0; j < parameters.length(); j++) {
				JSONObject parameter = parameters.getJSONObject(j);
				if (parameter.has("DATA_COLUMN")) {
					displayNames.put(parameter.getString("DATA_COLUMN"), parameter.optString("DISPLAY_NAME", null));
				}
			}
		}
		return displayNames;
	}

	static JSONObject getRow(String table, String column, Object value) throws DataAccessException {
		Row row = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
		return row == null ? null : toJson(row);
	}

	/**
	 * The row's set columns.
	 */
	public static JSONObject toJson(Row row) {
		JSONObject json = new JSONObject();
		for (String column : row.getColumns()) {
			json.putOpt(column, row.get(column));
		}
		return json;
	}
}
