package com.calvodex.o365.server.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's JSON helpers.
 */
public class JSONUtil {

	/**
	 * Null for a null or blank text; a text that is not a JSON object throws JSONException.
	 */
	public static JSONObject parseToJSONObject(String text) {
		return text == null || text.isBlank() ? null : new JSONObject(text);
	}

	/**
	 * Null for a null or blank text; a text that is not a JSON array throws JSONException.
	 */
	public static JSONArray parseToJSONArray(String text) {
		return text == null || text.isBlank() ? null : new JSONArray(text);
	}

	/**
	 * Appends the items of add to base and returns base.
	 */
	public static JSONArray appendJSONArray(JSONArray base, JSONArray add) {
		for (int i = 0; i < add.length(); i++) {
			base.put(add.get(i));
		}
		return base;
	}

	/**
	 * A deep copy of the object.
	 */
	public static JSONObject clone(JSONObject object) {
		return new JSONObject(object.toString());
	}
}
