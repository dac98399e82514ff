package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.db.ColumnDataType;

import org.json.JSONObject;

/**
 * A parameter of a sub-operation, from its operation's O365MgmtOperationParams row; its
 * DEFAULT_VALUE and VALUE_DISPLAY_NAME are the run's form value where there is one.
 */
public class Parameter {

	private final JSONObject parameter;
	private boolean ignored;

	public Parameter(JSONObject parameter) {
		this.parameter = parameter;
	}

	public String getName() {
		return parameter.getString("PARAM_NAME");
	}

	public boolean isIdentity() {
		return parameter.optBoolean("IS_IDENTITY");
	}

	public boolean isMandatory() {
		return parameter.optBoolean("IS_MANDATORY");
	}

	/**
	 * An ignored parameter is neither sent nor validated.
	 */
	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Null for a parameter without a data type or with an unknown one.
	 */
	public ColumnDataType getDataType() {
		return parameter.has("DATA_TYPE") ? ColumnDataType.getColumnDataType(parameter.getInt("DATA_TYPE")) : null;
	}

	public Object getDefaultValue() {
		return parameter.opt("DEFAULT_VALUE");
	}

	public String getDefaultValueAsString() {
		return parameter.optString("DEFAULT_VALUE", null);
	}

	/**
	 * The names of the default value's items, comma-separated; else the value itself.
	 */
	public String getValueDisplayName() {
		return parameter.optString("VALUE_DISPLAY_NAME", getDefaultValueAsString());
	}
}
