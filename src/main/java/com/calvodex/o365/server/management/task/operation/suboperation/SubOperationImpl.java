package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One sub-operation of a task's operation (a row of O365MgmtSubOperations), built from its JSON:
 * the row with the operation's PARAMETERS and the account's O365_ACCOUNT_ID.
 */
public abstract class SubOperationImpl implements OperationInterface {

	/**
	 * What a sub-operation does to its object (SUB_OPERATION_TYPE, and the task's TASK_TYPE).
	 */
	public enum Type {
		CREATE(1), MODIFY(2), ADD(3), REMOVE(4);

		final int type;

		Type(int type) {
			this.type = type;
		}

		/**
		 * Null for an unknown number.
		 */
		public static Type get(int type) {
			for (Type value : values()) {
				if (value.type == type) {
					return value;
				}
			}
			return null;
		}

		public static boolean isCreateType(int type) {
			return get(type) == CREATE;
		}
	}

	/**
	 * A rule of the sub-operation that the input breaks: the message is a JSON array of text keys;
	 * the rule type is 0 for a mandatory attribute that is missing.
	 */
	public static class TaskRuleValidationException extends Exception {

		public TaskRuleValidationException(String jsonErrorKeys, int ruleType) {
			super(jsonErrorKeys);
		}
	}

	protected final Long terminalId;
	protected final JSONObject subOperation;
	private final List<Parameter> parameters = new ArrayList<>();

	protected SubOperationImpl(Long terminalId, String subOperation) {
		this.terminalId = terminalId;
		this.subOperation = new JSONObject(subOperation);
		JSONArray parameters = this.subOperation.optJSONArray("PARAMETERS", new JSONArray());
		for (int i = 0; i < parameters.length(); i++) {
			this.parameters.add(new Parameter(parameters.getJSONObject(i)));
		}
	}

	public List<Parameter> getParameterList() {
		return parameters;
	}

	public int getSubOperationType() {
		return subOperation.getInt("SUB_OPERATION_TYPE");
	}

	/**
	 * The parameter's value in the input, else its default; null if it has neither.
	 */
	protected static Object getValue(JSONObject inputObject, Parameter parameter) {
		return inputObject.has(parameter.getName()) ? inputObject.get(parameter.getName()) : parameter.getDefaultValue();
	}

	/**
	 * Every mandatory parameter that is not ignored needs a value.
	 */
	public void validate(JSONObject inputObject, JSONObject operationJSON) throws TaskRuleValidationException {
		for (Parameter parameter : parameters) {
			if (parameter.isMandatory() && !parameter.isIgnored() && getValue(inputObject, parameter) == null) {
				throw new TaskRuleValidationException(new JSONArray().put("o365.mgmt.error_msg.error.mandatory_attib_missing").toString(), 0);
			}
		}
	}

	public abstract JSONObject executeOperationWithOutValidation(JSONObject inputObject, JSONObject operationJSON) throws Exception;

	/**
	 * The text with each {Param} replaced by the parameter's value, escaped (empty when it has
	 * none or is ignored).
	 */
	protected String fillMacros(String text, JSONObject inputObject, UnaryOperator<String> escape) {
		for (Parameter parameter : parameters) {
			Object value = parameter.isIgnored() ? null : getValue(inputObject, parameter);
			text = text.replace("{" + parameter.getName() + "}", escape.apply(value == null ? "" : value.toString()));
		}
		return text;
	}

	/**
	 * Sets the operation's STATUS_LEVEL and its STATUS: the message (a text key, a text, or an
	 * array of them as msgType tells) and its TaskStatus.MessageType number.
	 */
	public static void updateResult(JSONObject operationJSON, Object statusVal, TaskStatus level, int msgType) {
		operationJSON.put("STATUS_LEVEL", level);
		operationJSON.put("STATUS", new JSONObject().put("MESSAGE", statusVal).put("STATUS_TYPE", msgType));
	}
}
