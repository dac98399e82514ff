package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskImpl;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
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
		return getTask(taskId);
	}

	public static JSONObject getTask(long taskId) throws DataAccessException {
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
	 * The task's operations by OPERATION_ORDER, each with its form parameters in PARAMETERS and
	 * its sub-operations in SUB_OPERATIONS.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId) throws DataAccessException {
		DataObject data = CommonUtil.getPersistenceLite().get(List.of("O365MgmtTaskOperations", "O365MgmtOperationParams", "O365MgmtSubOperations"),
				List.of("O365MgmtOperationParams", "O365MgmtSubOperations"), new Criteria(Column.getColumn("O365MgmtTaskOperations", "TASK_ID"), taskId, QueryConstants.EQUAL));
		data.sortRows("O365MgmtTaskOperations", new SortColumn[]{new SortColumn("O365MgmtTaskOperations", "OPERATION_ORDER", true)});
		JSONArray operations = new JSONArray();
		for (Iterator<Row> rows = data.getRows("O365MgmtTaskOperations"); rows.hasNext();) {
			Row row = rows.next();
			JSONArray parameters = new JSONArray();
			data.getRows("O365MgmtOperationParams", new Criteria(Column.getColumn("O365MgmtOperationParams", "OPERATION_ID"), row.get("OPERATION_ID"), QueryConstants.EQUAL))
					.forEachRemaining(parameter -> parameters.put(ReportHandler.withValues(parameter)));
			JSONArray subOperations = new JSONArray();
			data.getRows("O365MgmtSubOperations", new Criteria(Column.getColumn("O365MgmtSubOperations", "OPERATION_ID"), row.get("OPERATION_ID"), QueryConstants.EQUAL))
					.forEachRemaining(subOperation -> subOperations.put(ReportHandler.withValues(subOperation)));
			operations.put(ReportHandler.withValues(row).put("PARAMETERS", parameters).put("SUB_OPERATIONS", subOperations));
		}
		return operations;
	}

	public static JSONArray getOperationDetailsForTask(long taskId, Long accountId, long userId) throws DataAccessException {
		return getOperationDetailsForTask(Long.valueOf(taskId), accountId);
	}

	/**
	 * The session types (MODULE) the operations' sub-operations run in.
	 */
	public static Set<SessionType> getModules(JSONArray operations) {
		Set<SessionType> modules = EnumSet.noneOf(SessionType.class);
		for (int i = 0; i < operations.length(); i++) {
			JSONArray subOperations = operations.getJSONObject(i).getJSONArray("SUB_OPERATIONS");
			for (int j = 0; j < subOperations.length(); j++) {
				modules.add(SessionType.getSessionType(subOperations.getJSONObject(j).getInt("MODULE")));
			}
		}
		return modules;
	}

	/**
	 * The modules that need a PowerShell session: Graph calls take none.
	 */
	public static Set<SessionType> getRequiredModules(Set<SessionType> modules) {
		Set<SessionType> required = EnumSet.copyOf(modules);
		required.remove(SessionType.RESTAPI);
		return required;
	}

	/**
	 * The modules as the queue asks for them; the credential's sessions serve each.
	 */
	public static SessionType[] getRequiredSessions(Set<SessionType> modules, O365CredentialProvider.O365Credential credential) {
		return modules.toArray(new SessionType[0]);
	}

	/**
	 * Builds the task's sub-operations by their CLASS_NAME: a Graph one (MODULE RESTAPI) with the
	 * request of its COMMAND below the account's Graph endpoint, a cmdlet one with the run's
	 * sessions. Each gets its JSON with the operation's PARAMETERS, whose DEFAULT_VALUE and
	 * VALUE_DISPLAY_NAME are the run's form value where it has one.
	 */
	public static TaskInterface getTaskObject(JSONObject taskProps, UIInputHandler uiInputHandler, O365SessionHandler.SessionInfo sessionInfo) throws Exception {
		Long accountId = taskProps.getLong("O365_ACCOUNT_ID");
		String graph = Environment.getEnvironmentName(Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null)).msGraph();
		JSONArray operationDetails = taskProps.getJSONArray("OPERATION_DETAILS");
		List<String> titles = new ArrayList<>();
		List<List<OperationInterface>> operations = new ArrayList<>();
		for (int i = 0; i < operationDetails.length(); i++) {
			JSONObject operation = operationDetails.getJSONObject(i);
			JSONArray parameters = operation.getJSONArray("PARAMETERS");
			for (JSONObject formValue : uiInputHandler.getUIElements()) {
				for (int j = 0; j < parameters.length(); j++) {
					if (parameters.getJSONObject(j).getString("PARAM_NAME").equals(formValue.getString("PARAM_NAME"))) {
						parameters.getJSONObject(j).put("DEFAULT_VALUE", formValue.opt("PARAM_VALUE")).put("VALUE_DISPLAY_NAME", formValue.opt("PARAM_DISPLAY_VALUE"));
					}
				}
			}
			List<OperationInterface> subOperations = new ArrayList<>();
			JSONArray subOperationDetails = operation.getJSONArray("SUB_OPERATIONS");
			for (int j = 0; j < subOperationDetails.length(); j++) {
				JSONObject subOperation = subOperationDetails.getJSONObject(j);
				String json = new JSONObject(subOperation.toMap()).put("PARAMETERS", parameters).put("O365_ACCOUNT_ID", accountId).toString();
				Class<?> implementation = Class.forName(subOperation.getString("CLASS_NAME"));
				Long terminalId = subOperation.getLong("SUB_OPERATION_ID");
				String command = subOperation.getString("COMMAND");
				if (SessionType.getSessionType(subOperation.getInt("MODULE")) == SessionType.RESTAPI) {
					String[] methodAndPath = command.split(" ", 2);
					RestAPIRequest request = new RestAPIRequest(graph, graph + methodAndPath[1]);
					request.setType(RestMethod.valueOf(methodAndPath[0]));
					subOperations.add((OperationInterface) implementation.getConstructor(Long.class, RestAPIRequest.class, String.class).newInstance(terminalId, request, json));
				} else {
					subOperations.add((OperationInterface) implementation.getConstructor(Long.class, String.class, O365SessionHandler.SessionInfo.class, Boolean.class)
							.newInstance(terminalId, json, sessionInfo, command.contains("{")));
				}
			}
			titles.add(operation.optString("OPERATION_TITLE", null));
			operations.add(subOperations);
		}
		return new TaskImpl(taskProps, titles, operations);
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
		Row row = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)).getFirstRow(table);
		return row == null ? null : ReportHandler.withValues(row);
	}
}
