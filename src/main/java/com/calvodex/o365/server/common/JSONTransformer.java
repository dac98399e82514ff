package com.calvodex.o365.server.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * Renames the attributes of a REST row to the names the older collections used, so that both
 * fill the same report columns.
 */
public class JSONTransformer {

	private final Map<String, String> newVsOldNames;

	public JSONTransformer(Map<String, String> newVsOldNames) {
		this.newVsOldNames = newVsOldNames;
	}

	/**
	 * Adds each mapped attribute under its old name too, in place; a name that is a JSON pointer,
	 * such as /list/template, is a value inside the row's objects.
	 */
	public void transformInOld(JSONObject row) {
		for (Map.Entry<String, String> names : newVsOldNames.entrySet()) {
			Object value = names.getKey().startsWith("/") ? row.optQuery(names.getKey()) : row.opt(names.getKey());
			if (value != null) {
				row.put(names.getValue(), value);
			}
		}
	}
}
