package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import org.json.JSONObject;

/**
 * A sub-operation that runs a PowerShell cmdlet (COMMAND) with the parameters that have a value,
 * in a session of the run.
 */
public abstract class CmdletImpl extends SubOperationImpl {

	private final O365SessionHandler.SessionInfo sessionInfo;
	private final boolean containsMacro;

	/**
	 * containsMacro: COMMAND holds {Param} macros to fill in.
	 */
	public CmdletImpl(Long terminalId, String operation, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(terminalId, operation);
		this.sessionInfo = sessionInfo;
		this.containsMacro = Boolean.TRUE.equals(containsMacro);
	}

	public O365SessionHandler.SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	/**
	 * COMMAND, then " -Name 'value'" for each parameter that is not ignored and has a value; a
	 * boolean parameter as $true or $false.
	 */
	public String constructCmdlet(JSONObject inputObject, JSONObject operationJSON) {
		String command = subOperation.getString("COMMAND");
		StringBuilder cmdlet = new StringBuilder(containsMacro ? fillMacros(command, inputObject, value -> value.replace("'", "''")) : command);
		for (Parameter parameter : getParameterList()) {
			Object value = getValue(inputObject, parameter);
			if (!parameter.isIgnored() && value != null) {
				boolean isBoolean = parameter.getDataType() != null && parameter.getDataType().isBooleanColumn();
				cmdlet.append(" -").append(parameter.getName()).append(' ')
						.append(isBoolean ? "$" + Boolean.parseBoolean(value.toString()) : "'" + value.toString().replace("'", "''") + "'");
			}
		}
		return cmdlet.toString();
	}

	/**
	 * The output columns to read (OUTPUT_PARAMS, comma-separated); null for all.
	 */
	public String[] getOutputParamsAsArray() {
		return subOperation.has("OUTPUT_PARAMS") ? subOperation.getString("OUTPUT_PARAMS").split(",") : null;
	}

	/**
	 * The cmdlet's error as the message; else success, its output columns put in the input row.
	 */
	public void updateResult(JSONObject output, NativeException ne, JSONObject operationJSON, JSONObject inputObject) {
		if (ne.getErrors() != null) {
			updateResult(operationJSON, ne.getErrorMessage().optString("NATIVE_ERROR_MESSAGE"), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
			return;
		}
		if (output != null && getOutputParamsAsArray() != null) {
			for (String param : getOutputParamsAsArray()) {
				inputObject.putOpt(param, output.opt(param));
			}
		}
		updateResult(operationJSON, "o365.mgmt.common.success", TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
	}

	public void updateErrorResult(JSONObject operationJSON, String rbKey) {
		updateResult(operationJSON, rbKey, TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
	}
}
