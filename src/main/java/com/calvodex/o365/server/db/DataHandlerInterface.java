package com.calvodex.o365.server.db;

import org.json.JSONObject;

/**
 * Turns the value of an attribute in a collected row into the value stored for a column of that
 * type.
 */
public interface DataHandlerInterface {

	/**
	 * cache holds what the report run has read for the whole run (its account, domains…).
	 */
	Object getDBCustomizedValues(String attribute, ColumnDataType columnDataType, JSONObject row, JSONObject cache);
}
